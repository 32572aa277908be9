/*
 * Reports the food level out of a fixed 20 plus saturation, building fields the same way as the
 * other vanilla providers and resolving text and number through VanillaArmorProvider.
 */
package net.lorvifen.gameeditor.hudmaker;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.player.LocalPlayer;

public final class VanillaFoodProvider implements HudValueProvider {
    public static final String TYPE = "VANILLA_FOOD";
    private static final float MAX_FOOD = 20.0F;

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public HudValue getValue(LocalPlayer player, HudBinding binding, HudRenderContext context) {
        if (player == null || player.getFoodData() == null) {
            return HudValue.empty();
        }
        float current = Math.max(0.0F, player.getFoodData().getFoodLevel());
        float saturation = Math.max(0.0F, player.getFoodData().getSaturationLevel());
        // Only the food level drives the ratio, so 15 gives 0.75; saturation is exposed only as a
        // text field.
        float ratio = VanillaArmorProvider.clamp(current / MAX_FOOD, 0.0F, 1.0F);
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("current", Integer.toString(Math.round(current)));
        fields.put("max", Integer.toString(Math.round(MAX_FOOD)));
        fields.put("saturation", trimNumber(saturation));
        fields.put("ratio", Float.toString(ratio));
        fields.put("formatted", Math.round(current) + "/" + Math.round(MAX_FOOD));
        HudBinding safe = binding == null ? HudBinding.none() : binding;
        return new HudValue(fields, VanillaArmorProvider.textFor(safe, fields), VanillaArmorProvider.numberFor(safe, fields, ratio));
    }

    /**
     * Whole numbers within 0.001 print bare and others get one decimal, so 5.0 gives "5" and 4.8
     * gives "4.8"; unlike the mana formatter, a trailing zero is not stripped.
     */
    private static String trimNumber(float value) {
        int rounded = Math.round(value);
        if (Math.abs(value - rounded) < 0.001F) {
            return Integer.toString(rounded);
        }
        return String.format(Locale.ROOT, "%.1f", value);
    }
}
