/*
 * Keeps tooltip layout elements inside a stage of a given width and height. contains tests one
 * rectangle, and bounds reads a rectangle from an element's JSON. normalize moves in-stage
 * elements through TooltipLayoutPolicy.place so they avoid elements placed before them.
 * savedLayout returns a copy that keeps only fully in-stage elements. Both callers go through
 * bounds then contains, so they share the same size fallbacks.
 */
package net.lorvifen.gameeditor.item;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public final class TooltipWorkspacePolicy {
    public static final int MARGIN = 512;
    private TooltipWorkspacePolicy() {}

    /**
     * A rectangle needs a positive size and a non-negative origin. The right and bottom edges are
     * summed as long so a huge x or y cannot wrap negative and pass. An edge may equal the stage
     * size: x 224 with w 16 fits a 240-wide stage.
     */
    public static boolean contains(TooltipLayoutPolicy.Rect rect, int width, int height) {
        return rect.width() > 0 && rect.height() > 0
            && rect.x() >= 0 && rect.y() >= 0
            && (long) rect.x() + rect.width() <= width
            && (long) rect.y() + rect.height() <= height;
    }

    /**
     * Size prefers "w" over "width" and "h" over "height", using 16 when neither key is present.
     * Position defaults to 0.
     */
    public static TooltipLayoutPolicy.Rect bounds(JsonObject object) {
        return new TooltipLayoutPolicy.Rect(
            TooltipJson.integer(object, "x", 0), TooltipJson.integer(object, "y", 0),
            TooltipJson.integer(object, "w", TooltipJson.integer(object, "width", 16)),
            TooltipJson.integer(object, "h", TooltipJson.integer(object, "height", 16)));
    }


    /**
     * Rewrites x and y on the array's own objects, in array order, so earlier elements claim space
     * first. Elements outside the stage keep their coordinates and are not added to occupied.
     */
    public static void normalize(JsonArray elements, int width, int height) {
        List<TooltipLayoutPolicy.Rect> occupied = new ArrayList<>();
        for (JsonElement entry : elements) {
            if (!entry.isJsonObject()) continue;
            JsonObject object = entry.getAsJsonObject();
            TooltipLayoutPolicy.Rect rect = bounds(object);
            if (!contains(rect,width,height)) continue;
            TooltipLayoutPolicy.Rect placed = TooltipLayoutPolicy.place(rect,occupied,width,height);
            // When place finds no spot, the element is parked 16 past the right edge at its old y
            // and not recorded as occupied. A later savedLayout therefore drops it, because it no
            // longer fits the stage.
            if (placed == null) placed = new TooltipLayoutPolicy.Rect(width + 16,rect.y(),rect.width(),rect.height());
            else occupied.add(placed);
            object.addProperty("x",placed.x());
            object.addProperty("y",placed.y());
        }
    }

    /**
     * Works on a deep copy so the draft is left unchanged. When the stage gives no width or
     * height, 240 and 170 are used.
     */
    public static JsonObject savedLayout(JsonObject draft) {
        JsonObject saved = draft.deepCopy();
        JsonObject stage = TooltipJson.object(saved, "stage");
        int width = TooltipJson.integer(stage, "width", 240);
        int height = TooltipJson.integer(stage, "height", 170);
        JsonArray output = new JsonArray();
        if (saved.has("elements") && saved.get("elements").isJsonArray()) {
            for (JsonElement entry : saved.getAsJsonArray("elements")) {
                if (entry.isJsonObject() && contains(bounds(entry.getAsJsonObject()),width,height)) {
                    output.add(entry);
                }
            }
        }
        // Sets the filtered array even when "elements" was absent or not an array, so the result
        // always carries an elements array, possibly empty.
        saved.add("elements",output);
        return saved;
    }
}
