/*
 * Immutable crop rectangle that also records the source image size it was bounded against. It
 * converts to and from JSON under the keys enabled, x, y, w, h, sourceW and sourceH. A width or
 * height of zero means the crop extends to the source edge once bounded.
 */
package net.lorvifen.gameeditor.layout;

import com.google.gson.JsonObject;

import net.lorvifen.gameeditor.dialogue.DialogueDocument;

public record LayoutCrop(boolean enabled, int x, int y, int width, int height,
                         int sourceWidth, int sourceHeight) {
    public static LayoutCrop none() {
        return new LayoutCrop(false, 0, 0, 0, 0, 0, 0);
    }

    public static LayoutCrop of(boolean enabled, int x, int y, int width, int height) {
        // Negative values are clamped to 0. The source size stays 0 until bounded is called.
        return new LayoutCrop(enabled, Math.max(0, x), Math.max(0, y),
                Math.max(0, width), Math.max(0, height), 0, 0);
    }

    /**
     * The origin is clamped inside the source and the size is clipped to the remaining space.
     * Example: a source 100 wide with x 90 and width 0 gives width 10, while x 150 becomes 99 with
     * width 1.
     */
    public LayoutCrop bounded(int sourceW, int sourceH) {
        int sw = Math.max(1, sourceW), sh = Math.max(1, sourceH);
        int cx = Math.max(0, Math.min(sw - 1, x));
        int cy = Math.max(0, Math.min(sh - 1, y));
        return new LayoutCrop(enabled, cx, cy,
                width <= 0 ? sw - cx : Math.min(width, sw - cx),
                height <= 0 ? sh - cy : Math.min(height, sh - cy), sw, sh);
    }

    public static LayoutCrop fromJson(JsonObject object) {
        if (object == null) {
            return none();
        }
        // Negative stored values are clamped to 0 on read, so a round trip through toJson never
        // yields negatives.
        return new LayoutCrop(
                DialogueDocument.bool(object, "enabled", false),
                Math.max(0, DialogueDocument.intValue(object, "x", 0)),
                Math.max(0, DialogueDocument.intValue(object, "y", 0)),
                Math.max(0, DialogueDocument.intValue(object, "w", 0)),
                Math.max(0, DialogueDocument.intValue(object, "h", 0)),
                Math.max(0, DialogueDocument.intValue(object, "sourceW", 0)),
                Math.max(0, DialogueDocument.intValue(object, "sourceH", 0))
        );
    }

    public JsonObject toJson() {
        JsonObject crop = new JsonObject();
        crop.addProperty("enabled", enabled);
        crop.addProperty("x", Math.max(0, x));
        crop.addProperty("y", Math.max(0, y));
        crop.addProperty("w", Math.max(0, width));
        crop.addProperty("h", Math.max(0, height));
        crop.addProperty("sourceW", Math.max(0, sourceWidth));
        crop.addProperty("sourceH", Math.max(0, sourceHeight));
        return crop;
    }

    public String summary() {
        // Reports "none" when the crop is disabled or has no area.
        return enabled && width > 0 && height > 0
                ? x + "," + y + " " + width + "x" + height : "none";
    }
}
