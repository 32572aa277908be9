/*
 * Holds a head-image rectangle in frame pixels, reads and writes it as a JSON object with x, y, w
 * and h keys, and maps it onto a rendered area. from reads the "headBounds" child of an element.
 * resolve clamps the rectangle to an outer frame and scales it to the rendered size. Drag turns
 * the mouse offset since a press into a moved or resized layout that stays inside the frame.
 */
package net.lorvifen.gameeditor.hud;

import com.google.gson.JsonObject;

public record PlayerHeadLayout(int x, int y, int width, int height) {
    public static PlayerHeadLayout from(JsonObject element) {
        // A null element, a missing key or a non-object value becomes an empty object, so every
        // field falls back to 0.
        JsonObject bounds = element != null && element.has("headBounds") && element.get("headBounds").isJsonObject()
                ? element.getAsJsonObject("headBounds") : new JsonObject();
        return new PlayerHeadLayout(read(bounds, "x", 0), read(bounds, "y", 0),
                read(bounds, "w", 0), read(bounds, "h", 0));
    }

    public JsonObject toJson() {
        JsonObject bounds = new JsonObject();
        // Negative values are written as 0, matching what read clamps them to on load.
        bounds.addProperty("x", Math.max(0, x)); bounds.addProperty("y", Math.max(0, y));
        bounds.addProperty("w", Math.max(0, width)); bounds.addProperty("h", Math.max(0, height)); return bounds;
    }

    public Rect resolve(int outerW, int outerH, int renderedW, int renderedH) {
        outerW = Math.max(1, outerW); outerH = Math.max(1, outerH);
        int left = Math.min(Math.max(0, x), outerW - 1); int top = Math.min(Math.max(0, y), outerH - 1);
        // A width of zero or less fills from left to the right edge, and any width is capped at
        // that edge; for example, outerW 100, x 90 and width 0 give w 10.
        int w = Math.min(width <= 0 ? outerW - left : width, outerW - left);
        int h = Math.min(height <= 0 ? outerH - top : height, outerH - top);
        // Each edge is scaled on its own and sizes are taken as differences, so shared edges round
        // alike; for example, left 10, w 20, outerW 100 and renderedW 50 give rx 5 and rw
        // round(15) - 5 = 10.
        int rx = Math.round((float) (left * renderedW) / outerW); int ry = Math.round((float) (top * renderedH) / outerH);
        int rw = Math.round((float) ((left + w) * renderedW) / outerW) - rx;
        int rh = Math.round((float) ((top + h) * renderedH) / outerH) - ry;
        return new Rect(rx, ry, Math.max(0, rw), Math.max(0, rh));
    }

    private static int read(JsonObject object, String key, int fallback) {
        // A value that is not a number falls back through the caught exception, and negatives
        // clamp to 0.
        try { return object.has(key) ? Math.max(0, object.get(key).getAsInt()) : fallback; }
        catch (RuntimeException ignored) { return fallback; }
    }

    public record Rect(int x, int y, int width, int height) {}
    /**
     * startX and startY are the press position and bounds is the rectangle at press time, so each
     * call applies the total offset since the press, not a step.
     */
    public record Drag(int startX, int startY, Rect bounds, boolean resize) {
        public PlayerHeadLayout at(int mouseX, int mouseY, int frameW, int frameH) {
            frameW = Math.max(1, frameW); frameH = Math.max(1, frameH);
            // The starting rectangle is first fitted inside the frame, so the offset applies to a
            // valid rectangle even if the frame has shrunk.
            int w = Math.max(1, Math.min(bounds.width(), frameW)); int h = Math.max(1, Math.min(bounds.height(), frameH));
            int x = Math.max(0, Math.min(bounds.x(), frameW - w)); int y = Math.max(0, Math.min(bounds.y(), frameH - h));
            if (resize) {
                // Resizing keeps the top-left corner fixed; the size stays at least 1 and never
                // passes the frame edge.
                w = Math.max(1, Math.min(w + mouseX - startX, frameW - x));
                h = Math.max(1, Math.min(h + mouseY - startY, frameH - y));
            } else {
                x = Math.max(0, Math.min(x + mouseX - startX, frameW - w));
                y = Math.max(0, Math.min(y + mouseY - startY, frameH - h));
            }
            return new PlayerHeadLayout(x, y, w, h);
        }
    }
}
