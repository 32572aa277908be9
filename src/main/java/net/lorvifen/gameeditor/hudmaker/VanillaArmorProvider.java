/*
 * Reports armor points on a fixed scale of 20 and also hosts the helpers that every provider here
 * uses to turn a field map into text and a number for a binding.
 */
package net.lorvifen.gameeditor.hudmaker;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.player.LocalPlayer;

public final class VanillaArmorProvider implements HudValueProvider {
    public static final String TYPE = "VANILLA_ARMOR";
    private static final float MAX_ARMOR = 20.0F;

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public HudValue getValue(LocalPlayer player, HudBinding binding, HudRenderContext context) {
        if (player == null) {
            return HudValue.empty();
        }
        float current = Math.max(0.0F, player.getArmorValue());
        // Armor above 20 still reads as a full ratio of 1, while 14 points gives 0.7.
        float ratio = clamp(current / MAX_ARMOR, 0.0F, 1.0F);
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("current", Integer.toString(Math.round(current)));
        fields.put("max", Integer.toString(Math.round(MAX_ARMOR)));
        fields.put("ratio", Float.toString(ratio));
        fields.put("formatted", Math.round(current) + "/" + Math.round(MAX_ARMOR));
        HudBinding safe = binding == null ? HudBinding.none() : binding;
        return new HudValue(fields, textFor(safe, fields), numberFor(safe, fields, ratio));
    }

    /**
     * A non-blank format wins, with each {key} replaced by its field, so "{current} of {max}"
     * becomes "14 of 20"; placeholders with no matching field stay literal. Without a format, the
     * bound field is returned, falling back to formatted when the field is unset or unknown.
     */
    static String textFor(HudBinding binding, Map<String, String> fields) {
        String format = binding == null ? "" : binding.format();
        if (!format.isBlank()) {
            String out = format;
            for (Map.Entry<String, String> entry : fields.entrySet()) {
                out = out.replace("{" + entry.getKey() + "}", entry.getValue());
            }
            return out;
        }
        String field = binding == null || binding.field().isBlank() ? "formatted" : binding.field();
        return fields.getOrDefault(field, fields.getOrDefault("formatted", ""));
    }

    /**
     * Parses the bound field, or ratio when none is set; a missing field, or text such as "14/20",
     * yields the fallback.
     */
    static float numberFor(HudBinding binding, Map<String, String> fields, float fallback) {
        String field = binding == null || binding.field().isBlank() ? "ratio" : binding.field();
        try {
            return Float.parseFloat(fields.getOrDefault(field, Float.toString(fallback)));
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
