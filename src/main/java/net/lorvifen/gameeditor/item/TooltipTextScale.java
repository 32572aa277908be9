/*
 * Holds the limits and conversions for a tooltip component's text-size percentage. Every method
 * clamps the percent to 50–300 first, so a missing or extreme value never yields a zero or runaway
 * scale. The extent helpers convert between rendered and unscaled sizes, and both keep the result
 * at least 1.
 */
package net.lorvifen.gameeditor.item;

import com.google.gson.JsonObject;

/** Shared bounds and math for optional visual text-size overrides in tooltip components. */
public final class TooltipTextScale {
    public static final int DEFAULT_PERCENT = 100;
    public static final int MIN_PERCENT = 50;
    public static final int MAX_PERCENT = 300;

    private TooltipTextScale() {}

    public static int percent(JsonObject element) {
        return normalize(TooltipJson.integer(element, "textScalePercent", DEFAULT_PERCENT));
    }

    public static int normalize(int percent) {
        return Math.max(MIN_PERCENT, Math.min(MAX_PERCENT, percent));
    }

    public static float factor(int percent) {
        return normalize(percent) / 100.0f;
    }

    /**
     * Rounds down: a rendered 10 at 150% gives floor(10 / 1.5) = 6. Inputs below 1 are treated as
     * 1.
     */
    public static int logicalExtent(int renderedExtent, int percent) {
        return Math.max(1, (int) Math.floor(Math.max(1, renderedExtent) / factor(percent)));
    }

    /**
     * Rounds up, so the rendered size always covers the scaled content: a logical 7 at 150% gives
     * ceil(10.5) = 11.
     */
    public static int renderedExtent(int logicalExtent, int percent) {
        return Math.max(1, (int) Math.ceil(Math.max(1, logicalExtent) * factor(percent)));
    }
}
