/*
 * Provides Custom NPCs script values, with each instance given its type and storage kind. getValue
 * reads the "key" or "currentKey", "maxKey" and "max" parameters, gets a snapshot from
 * CustomNpcHudValueCache, which also sends throttled requests, and turns current and max into
 * fields, text and a number. The static accept and clearCache methods pass network replies and
 * resets to that shared cache.
 */
package net.lorvifen.gameeditor.hudmaker;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.player.LocalPlayer;

public final class CustomNpcScriptHudValueProvider implements HudValueProvider {
    public static final String TEMPDATA_TYPE = "CUSTOM_NPCS_TEMPDATA";
    public static final String STOREDDATA_TYPE = "CUSTOM_NPCS_STOREDDATA";

    private final String type;
    private final String storage;

    public CustomNpcScriptHudValueProvider(String type, String storage) {
        this.type = type;
        this.storage = storage;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public HudValue getValue(LocalPlayer player, HudBinding binding, HudRenderContext context) {
        HudBinding safe = binding == null ? HudBinding.none() : binding;
        if (player == null) {
            return HudValue.empty();
        }
        // This must run before the lookup, so that values cached for a previous player are not
        // returned.
        CustomNpcHudValueCache.beginPlayer(player.getUUID());
        String key = firstNonBlank(safe.params().get("key"), safe.params().get("currentKey"));
        String maxKey = safe.params().getOrDefault("maxKey", "");
        // A missing, non-numeric or non-positive "max" becomes 100.
        double fallbackMax = positive(safe.params().get("max"), 100.0D);
        CustomNpcHudValueCache.Snapshot snapshot = CustomNpcHudValueCache.value(
                storage, key, maxKey, fallbackMax);
        // Until a reply arrives, the snapshot is unavailable with current 0 and max equal to the
        // fallback, so the ratio is 0.
        return value(safe, snapshot.current(), snapshot.max(), snapshot.available(), Map.of(
                "key", key,
                "maxKey", maxKey
        ));
    }

    public static void accept(String storage, String key, String maxKey, double fallbackMax,
                              boolean available, double current, double max) {
        CustomNpcHudValueCache.accept(storage, key, maxKey, fallbackMax, available, current, max);
    }

    public static void clearCache() {
        CustomNpcHudValueCache.clear();
    }

    private static HudValue value(HudBinding binding, double currentValue, double maxValue,
                                  boolean available, Map<String, String> extraFields) {
        float current = finiteNonNegative(currentValue);
        float max = finiteNonNegative(maxValue);
        // The ratio is clamped to the range 0 to 1; for example, current 150 and max 100 give 1.0,
        // and max 0 gives 0.
        float ratio = max <= 0.0F ? 0.0F : VanillaArmorProvider.clamp(current / max, 0.0F, 1.0F);
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("current", trim(current));
        fields.put("max", trim(max));
        fields.put("ratio", Float.toString(ratio));
        fields.put("formatted", trim(current) + "/" + trim(max));
        fields.put("available", available ? "1" : "0");
        if (extraFields != null) {
            // Extra fields are added last, so they overwrite computed fields of the same name.
            fields.putAll(extraFields);
        }
        HudBinding safe = binding == null ? HudBinding.none() : binding;
        return new HudValue(
                fields,
                VanillaArmorProvider.textFor(safe, fields),
                VanillaArmorProvider.numberFor(safe, fields, ratio)
        );
    }

    /**
     * Values within 0.001 of a whole number print with no decimals; other values print with two
     * decimals and then lose trailing zeros and the dot, so 2.5 gives "2.50" and then "2.5", and
     * 3.0004 gives "3".
     */
    private static String trim(float value) {
        int rounded = Math.round(value);
        if (Math.abs(value - rounded) < 0.001F) {
            return Integer.toString(rounded);
        }
        return String.format(Locale.ROOT, "%.2f", value)
                .replaceAll("0+$", "")
                .replaceAll("\\.$", "");
    }

    private static float finiteNonNegative(double value) {
        if (!Double.isFinite(value)) {
            return 0.0F;
        }
        // The cap at Float.MAX_VALUE keeps the float cast from becoming infinite, and negatives
        // become 0.
        return (float) Math.max(0.0D, Math.min(Float.MAX_VALUE, value));
    }

    private static double positive(String value, double fallback) {
        try {
            double parsed = Double.parseDouble(value == null ? "" : value.trim());
            return Double.isFinite(parsed) && parsed > 0.0D ? parsed : fallback;
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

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
