/*
 * Picks a display mode for a HUD element, with a field, threshold and duration read from JSON; a
 * missing or empty object yields the shared ALWAYS instance.
 */
package net.lorvifen.gameeditor.hudmaker;

import com.google.gson.JsonObject;

import java.util.Locale;

public record HudVisibilityConfig(
        String mode,
        String field,
        float threshold,
        int durationTicks,
        boolean editorPreviewVisible
) {
    /**
     * Its duration of 0 is raised to 1 by the constructor.
     */
    private static final HudVisibilityConfig ALWAYS = new HudVisibilityConfig("ALWAYS", "", 0.0F, 0, true);

    public HudVisibilityConfig {
        mode = normalize(mode, "ALWAYS");
        field = field == null ? "" : field.trim();
        durationTicks = Math.max(1, durationTicks);
    }

    public static HudVisibilityConfig always() {
        return ALWAYS;
    }

    public static HudVisibilityConfig from(JsonObject root) {
        if (root == null || root.size() == 0) {
            return always();
        }
        // When there is no mode key, a true "hidden" flag selects HIDDEN and otherwise ALWAYS;
        // threshold defaults to 0.25 and duration to 80 ticks.
        return new HudVisibilityConfig(
                JsonUtil.string(root, "mode", JsonUtil.bool(root, "hidden", false) ? "HIDDEN" : "ALWAYS"),
                JsonUtil.string(root, "field", ""),
                JsonUtil.floatValue(root, "threshold", 0.25F),
                JsonUtil.intValue(root, "durationTicks", 80),
                JsonUtil.bool(root, "editorPreviewVisible", true)
        );
    }

    /**
     * True only for the normalized ALWAYS mode, so "always" or " Always " in JSON also counts.
     */
    public boolean alwaysVisible() {
        return "ALWAYS".equals(mode);
    }

    private static String normalize(String value, String fallback) {
        String clean = value == null ? "" : value.trim().toUpperCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
        return clean.isBlank() ? fallback : clean;
    }
}
