/*
 * Builds a HUD value for one currency balance from the overlay's balance snapshot. The id comes
 * from the binding's "id" or "currency" parameter, and the display name comes from the currency
 * definition when it has a non-blank one. The text is the binding's template from
 * VanillaArmorProvider.textFor, or the compact formatted amount when that is blank.
 */
package net.lorvifen.gameeditor.hudmaker;

import java.util.LinkedHashMap;
import java.util.Map;

import net.lorvifen.gameeditor.client.CurrencyHudOverlay;
import net.lorvifen.gameeditor.currency.CurrencyDefinition;
import net.lorvifen.gameeditor.currency.CurrencyDisplayFormatter;
import net.minecraft.client.player.LocalPlayer;

public final class CurrencyHudValueProvider implements HudValueProvider {
    public static final String TYPE = "DRM_CURRENCY";

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public HudValue getValue(LocalPlayer player, HudBinding binding, HudRenderContext context) {
        Map<String, Long> balances = CurrencyHudOverlay.snapshot();
        HudBinding safe = binding == null ? HudBinding.none() : binding;
        String id = firstNonBlank(safe.params().get("id"), safe.params().get("currency"));
        // With no id set, the first key in the snapshot map's iteration order is used.
        if (id.isBlank() && !balances.isEmpty()) {
            id = balances.keySet().iterator().next();
        }
        // An unknown or blank id reads as 0, and negative balances are shown as 0.
        long amount = id.isBlank() ? 0L : Math.max(0L, balances.getOrDefault(id, 0L));
        CurrencyDefinition definition = id.isBlank() ? null : CurrencyHudOverlay.definitionForId(id);
        String name = definition != null && !definition.name().isBlank() ? definition.name() : id;
        String formatted = format(definition, amount);
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("id", id);
        fields.put("name", name);
        fields.put("amount", Long.toString(amount));
        fields.put("formatted", formatted);
        // The ratio is a presence flag rather than a fraction: 1 for any positive balance and 0
        // otherwise, and the returned number mirrors it.
        fields.put("ratio", amount > 0L ? "1.0" : "0.0");
        String text = VanillaArmorProvider.textFor(safe, fields);
        if (text.isBlank()) {
            text = formatted;
        }
        return new HudValue(fields, text, amount > 0L ? 1.0F : 0.0F);
    }

    private static String format(CurrencyDefinition definition, long amount) {
        return CurrencyDisplayFormatter.format(definition, amount, "compact", "");
    }

    /**
     * Returns the first non-null, non-blank value trimmed, or "" if there is none.
     */
    private static String firstNonBlank(String... values) {
        if (values == null) {
            return "";
        }
        for (String value : values) {
            if (value != null && !value.isBlank()) {
                return value.trim();
            }
        }
        return "";
    }
}
