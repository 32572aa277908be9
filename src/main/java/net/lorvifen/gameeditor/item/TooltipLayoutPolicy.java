/*
 * Packs rectangles into a bounded area without overlap. normalize walks the JSON elements in array
 * order, derives each requested rectangle, asks place for a free spot among those already placed,
 * and grows the working height as needed up to MAX_SIZE. place keeps the requested spot when it is
 * free and otherwise picks the nearest free position aligned with an area edge or an occupied
 * rectangle's edge.
 */
package net.lorvifen.gameeditor.item;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public final class TooltipLayoutPolicy {
    public static final int MAX_SIZE = 512;

    private TooltipLayoutPolicy() {
    }

    public record Rect(int x, int y, int width, int height) {
        /**
         * Edges are half-open, so rectangles that only touch, such as x 0 width 10 and x 10, do
         * not overlap.
         */
        public boolean overlaps(Rect other) {
            return x < other.x + other.width && x + width > other.x
                    && y < other.y + other.height && y + height > other.y;
        }
    }

    /**
     * The size is clamped to the area before the position, so the result always fits; null means
     * no candidate was free.
     */
    public static Rect place(Rect requested, List<Rect> occupied, int width, int height) {
        int w = Math.max(1, Math.min(width, requested.width));
        int h = Math.max(1, Math.min(height, requested.height));
        int x = Math.max(0, Math.min(width - w, requested.x));
        int y = Math.max(0, Math.min(height - h, requested.y));
        Rect desired = new Rect(x, y, w, h);
        if (free(desired, occupied)) return desired;

        // Candidate positions sit against the edges of occupied rectangles; pick the free one nearest the request.
        TreeSet<Integer> xs = new TreeSet<>(List.of(0, x, width - w));
        TreeSet<Integer> ys = new TreeSet<>(List.of(0, y, height - h));
        for (Rect rect : occupied) {
            xs.add(rect.x + rect.width);
            xs.add(rect.x - w);
            ys.add(rect.y + rect.height);
            ys.add(rect.y - h);
        }
        Rect best = null;
        long distance = Long.MAX_VALUE;
        // Candidates are scanned by ascending y then x and accepted only when strictly closer, so
        // ties keep the upper, then left spot. With (0,0,40,10) occupied in a 100x50 area, a
        // request at (10,0,20,10) moves to (10,10), distance 100, rather than (40,0), distance
        // 900.
        for (int cy : ys) {
            if (cy < 0 || cy + h > height) continue;
            for (int cx : xs) {
                if (cx < 0 || cx + w > width) continue;
                long next = (long) (cx - x) * (cx - x) + (long) (cy - y) * (cy - y);
                // The distance test precedes the overlap test, skipping overlap checks for
                // candidates that could not win.
                if (next >= distance) continue;
                Rect candidate = new Rect(cx, cy, w, h);
                if (!free(candidate, occupied)) continue;
                best = candidate;
                distance = next;
            }
        }
        return best;
    }

    private static boolean free(Rect rect, List<Rect> occupied) {
        for (Rect other : occupied) if (rect.overlaps(other)) return false;
        return true;
    }

    public static int normalize(JsonArray elements, int width, int height) {
        width = Math.max(1, Math.min(MAX_SIZE, width));
        int resolvedHeight = Math.max(1, Math.min(MAX_SIZE, height));
        List<Rect> occupied = new ArrayList<>();
        List<JsonObject> objects = new ArrayList<>();
        List<Rect> placements = new ArrayList<>();
        for (JsonElement entry : elements) {
            if (!entry.isJsonObject()) continue;
            JsonObject object = entry.getAsJsonObject();
            Rect requested = new Rect(
                    number(object, "x", 0),
                    number(object, "y", 0),
                    number(object, "w", 16),
                    number(object, "h", 16)
            );
            String type = TooltipJson.string(object, "type", "");
            // Text types get at least the extent TooltipTextScale reports for their text scale, so
            // their height never falls below it.
            if (type.equals("tooltip_text")
                    || type.equals("tooltip_pair")
                    || type.equals("tooltip_section")) {
                requested = new Rect(
                        requested.x,
                        requested.y,
                        requested.width,
                        Math.max(requested.height, TooltipTextScale.renderedExtent(9, TooltipTextScale.percent(object)))
                );
            }
            // The working height grows to the tallest request seen so far, capped at MAX_SIZE.
            resolvedHeight = Math.max(resolvedHeight, Math.min(MAX_SIZE, Math.max(1, requested.height)));
            Rect placed = place(requested, occupied, width, resolvedHeight);
            // When the current height has no free spot, the search is retried over the full
            // MAX_SIZE height, and the placed bottom edge then raises resolvedHeight.
            if (placed == null) {
                placed = place(requested, occupied, width, MAX_SIZE);
            }
            if (placed == null) {
                throw new IllegalArgumentException("Tooltip content exceeds available slots");
            }
            resolvedHeight = Math.max(resolvedHeight, placed.y + placed.height);
            occupied.add(placed);
            objects.add(object);
            placements.add(placed);
        }
        // Positions are written back only after all placements succeed, so the exception above
        // leaves every element unmodified.
        for (int i = 0; i < objects.size(); i++) {
            JsonObject object = objects.get(i);
            Rect rect = placements.get(i);
            object.addProperty("x", rect.x);
            object.addProperty("y", rect.y);
            object.addProperty("w", rect.width);
            object.addProperty("h", rect.height);
        }
        // The returned height covers every placed rectangle and is never below the clamped input
        // height.
        return resolvedHeight;
    }

    private static int number(JsonObject object, String key, int fallback) {
        return TooltipJson.integer(object, key, fallback);
    }
}
