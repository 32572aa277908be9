/*
 * Turns the local player's health into a HUD value. It reads current, maximum and absorption
 * health, floors each at zero, and stores them as named string fields together with a ratio and a
 * "current/max" label. The binding decides the display text, either by filling a format template
 * or by picking one field, and which field becomes the numeric value.
 */
package net.lorvifen.gameeditor.hudmaker;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.player.LocalPlayer;

public final class VanillaHealthProvider implements HudValueProvider {
    public static final String TYPE = "VANILLA_HEALTH";

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public HudValue getValue(LocalPlayer player, HudBinding binding, HudRenderContext context) {
        if (player == null) {
            return HudValue.empty();
        }
        float health = Math.max(0.0F, player.getHealth());
        float maxHealth = Math.max(0.0F, player.getMaxHealth());
        float absorption = Math.max(0.0F, player.getAbsorptionAmount());
        // A zero maximum gives a ratio of 0, which avoids dividing by zero; 15 of 20 gives 0.75.
        float ratio = maxHealth <= 0.0F ? 0.0F : clamp(health / maxHealth, 0.0F, 1.0F);
        String formatted = Math.round(health) + "/" + Math.round(maxHealth);

        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("current", trimNumber(health));
        fields.put("max", trimNumber(maxHealth));
        fields.put("absorption", trimNumber(absorption));
        fields.put("ratio", Float.toString(ratio));
        fields.put("formatted", formatted);

        HudBinding config = binding == null ? HudBinding.none() : binding;
        // With a blank format, the field is looked up by name, and a blank or unknown name shows
        // "formatted".
        String text = config.format().isBlank()
                ? fields.getOrDefault(firstNonBlank(config.field(), "formatted"), formatted)
                : format(config.format(), fields);
        // A field that can't be parsed, such as "formatted" ("15/20"), falls back to the ratio.
        float numeric = "ratio".equalsIgnoreCase(config.field()) || config.field().isBlank()
                ? ratio
                : parseFloat(fields.get(config.field()), ratio);
        return new HudValue(fields, text, numeric);
    }

    private static String format(String format, Map<String, String> fields) {
        String output = format == null ? "" : format;
        for (Map.Entry<String, String> entry : fields.entrySet()) {
            // Placeholders match case-sensitively, and an unknown placeholder such as {foo} stays
            // in the text.
            output = output.replace("{" + entry.getKey() + "}", entry.getValue());
        }
        return output;
    }

    private static String trimNumber(float value) {
        int rounded = Math.round(value);
        // For example, 20.0 prints as "20", while 7.46 prints as "7.5".
        if (Math.abs(value - rounded) < 0.001F) {
            return Integer.toString(rounded);
        }
        return String.format(java.util.Locale.ROOT, "%.1f", value);
    }

    private static String firstNonBlank(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }

    private static float parseFloat(String value, float fallback) {
        try {
            return Float.parseFloat(value == null ? "" : value.trim());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
