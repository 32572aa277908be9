/*
 * Position, size, scale, rotation and draw order of a HUD element, parsed from JSON and normalized
 * so anchor is never null, width and height are at least 1 and a non-positive scale becomes 1.
 */
package net.lorvifen.gameeditor.hudmaker;

import com.google.gson.JsonObject;

public record HudTransform(
        HudAnchor anchor,
        int x,
        int y,
        int width,
        int height,
        float scale,
        float rotation,
        int zIndex
) {
    public HudTransform {
        anchor = anchor == null ? HudAnchor.TOP_LEFT : anchor;
        width = Math.max(1, width);
        height = Math.max(1, height);
        scale = scale <= 0.0F ? 1.0F : scale;
    }

    public static HudTransform from(JsonObject root) {
        JsonObject object = root == null ? new JsonObject() : root;
        // The long keys width, height and zIndex use the short keys w, h and z as their fallback,
        // and then 1, 1 and 0.
        return new HudTransform(
                HudAnchor.from(JsonUtil.string(object, "anchor", "TOP_LEFT")),
                JsonUtil.intValue(object, "x", 0),
                JsonUtil.intValue(object, "y", 0),
                JsonUtil.intValue(object, "width", JsonUtil.intValue(object, "w", 1)),
                JsonUtil.intValue(object, "height", JsonUtil.intValue(object, "h", 1)),
                JsonUtil.floatValue(object, "scale", 1.0F),
                JsonUtil.floatValue(object, "rotation", 0.0F),
                JsonUtil.intValue(object, "zIndex", JsonUtil.intValue(object, "z", 0))
        );
    }
}
