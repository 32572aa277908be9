/*
 * Reports mana from an external gauge bridge through the shared value() builder, which other
 * gauges in this package can call with their own extra fields.
 */
package net.lorvifen.gameeditor.hudmaker;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.player.LocalPlayer;

public final class IronsManaHudValueProvider implements HudValueProvider {
    public static final String TYPE = "IRONS_SPELLBOOKS_MANA";

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public HudValue getValue(LocalPlayer player, HudBinding binding, HudRenderContext context) {
        ExternalGaugeValueBridge.GaugeSnapshot snapshot = ExternalGaugeValueBridge.ironsMana(player);
        return value(binding, snapshot.current(), snapshot.max(), snapshot.available(), Map.of());
    }

    /**
     * NaN, infinite and negative inputs become 0, and ratio is 0 when max is 0, else current/max
     * clamped to 0..1: 37.5 of 100 gives current "37.5", max "100", ratio "0.375" and formatted
     * "37.5/100".
     */
    static HudValue value(HudBinding binding, double rawCurrent, double rawMax, boolean available, Map<String, String> extraFields) {
        float current = finiteNonNegative(rawCurrent);
        float max = finiteNonNegative(rawMax);
        float ratio = max <= 0.0F ? 0.0F : VanillaArmorProvider.clamp(current / max, 0.0F, 1.0F);
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("current", trim(current));
        fields.put("max", trim(max));
        fields.put("ratio", Float.toString(ratio));
        fields.put("formatted", trim(current) + "/" + trim(max));
        fields.put("available", available ? "1" : "0");
        // Added last, so an extra field with the same key replaces the computed one.
        if (extraFields != null) {
            fields.putAll(extraFields);
        }
        HudBinding safe = binding == null ? HudBinding.none() : binding;
        return new HudValue(fields, VanillaArmorProvider.textFor(safe, fields), VanillaArmorProvider.numberFor(safe, fields, ratio));
    }

    /**
     * A value within 0.001 of a whole number prints as an integer; otherwise it gets two decimals
     * with trailing zeros and a lone dot removed, so 0.10 gives "0.1" and 10.004 gives "10".
     * Locale.ROOT keeps the dot as the decimal separator, so the regexes match.
     */
    static String trim(float value) {
        int rounded = Math.round(value);
        if (Math.abs(value - rounded) < 0.001F) {
            return Integer.toString(rounded);
        }
        return String.format(Locale.ROOT, "%.2f", value).replaceAll("0+$", "").replaceAll("\\.$", "");
    }

    private static float finiteNonNegative(double value) {
        if (!Double.isFinite(value)) {
            return 0.0F;
        }
        return (float) Math.max(0.0D, Math.min(Float.MAX_VALUE, value));
    }
}
