/*
 * Immutable animation settings read from JSON: a type name normalized to upper snake case and a
 * duration of at least one tick, with smoothValue telling callers whether to interpolate values.
 */
package net.lorvifen.gameeditor.hudmaker;

import com.google.gson.JsonObject;

import java.util.Locale;

public record HudAnimationConfig(
        String type,
        int durationTicks
) {
    private static final HudAnimationConfig NONE = new HudAnimationConfig("NONE", 1);

    /**
     * Every instance passes through here, so "smooth value lerp" becomes SMOOTH_VALUE_LERP and a
     * duration of 0 or less becomes 1.
     */
    public HudAnimationConfig {
        type = normalize(type, "NONE");
        durationTicks = Math.max(1, durationTicks);
    }

    public static HudAnimationConfig none() {
        return NONE;
    }

    public static HudAnimationConfig from(JsonObject root) {
        // A missing or empty object gives the shared NONE, while a present object without
        // durationTicks gets 8.
        if (root == null || root.size() == 0) return none();
        return new HudAnimationConfig(
                JsonUtil.string(root, "type", "NONE"),
                JsonUtil.intValue(root, "durationTicks", 8)
        );
    }

    public boolean smoothValue() {
        return "SMOOTH_VALUE_LERP".equals(type) || "SMOOTH".equals(type);
    }

    private static String normalize(String value, String fallback) {
        String clean = value == null ? "" : value.trim().toUpperCase(Locale.ROOT)
                .replace('-', '_').replace(' ', '_');
        return clean.isBlank() ? fallback : clean;
    }
}
