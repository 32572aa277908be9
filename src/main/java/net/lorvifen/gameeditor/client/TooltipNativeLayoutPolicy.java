/*
 * Works out where native tooltip content sits among boxes already drawn on a canvas. anchor picks
 * a start point: the topmost, then leftmost, empty section if there is one, otherwise a full-width
 * strip below the lowest non-background box. place then moves that start point downward until it
 * overlaps no solid box, and grows the frame height to fit. hasTitle is a separate check for
 * whether the custom elements already show the item name.
 */
package net.lorvifen.gameeditor.client;

import com.google.gson.JsonObject;

import java.util.Comparator;
import java.util.List;

import net.lorvifen.gameeditor.item.TooltipJson;

final class TooltipNativeLayoutPolicy {
    record Box(int x, int y, int width, int height, boolean emptySection, boolean background) {
        int bottom() {
            return y + height;
        }
    }

    record Anchor(int x, int y, int width) {
    }

    record Placement(int x, int y, int width, int height, int contentHeight) {
    }

    private TooltipNativeLayoutPolicy() {
    }

    /**
     * Only tooltip_text (its text) and tooltip_pair (its left or right side) count, and only when
     * they contain the {item_name} placeholder; all other element types return false.
     */
    static boolean hasTitle(List<JsonObject> elements) {
        return elements.stream().anyMatch(element -> {
            String type = TooltipJson.string(element, "type", "");
            if (type.equals("tooltip_text") && TooltipJson.string(element, "text", "").contains("{item_name}")) {
                return true;
            }
            return type.equals("tooltip_pair")
                    && (TooltipJson.string(element, "left", "").contains("{item_name}")
                    || TooltipJson.string(element, "right", "").contains("{item_name}"));
        });
    }

    /**
     * With no empty section, the anchor goes 4 px below the lowest non-background bottom, with a
     * 10 px side margin: bottoms 30 and 50 on a 200 px screen give x 10, y 54, width 180. An empty
     * list uses bottom 6, so y is 10.
     */
    static Anchor anchor(List<Box> occupied, int screenWidth) {
        Box elastic = occupied.stream().filter(Box::emptySection)
                .min(Comparator.comparingInt(Box::y).thenComparingInt(Box::x)).orElse(null);
        if (elastic != null) return new Anchor(elastic.x(), elastic.y(), elastic.width());
        int top = occupied.stream().filter(box -> !box.background())
                .mapToInt(Box::bottom).max().orElse(6);
        return new Anchor(10, top + 4, Math.max(1, screenWidth - 20));
    }

    static Placement place(Anchor anchor, List<Box> occupied, int contentHeight, int frameHeight) {
        int y = anchor.y();
        boolean collision;
        // One push can move the content onto a box checked earlier in the list, so the scan
        // repeats until a full pass finds no overlap. y only ever grows.
        do {
            collision = false;
            for (Box box : occupied) {
                if (box.emptySection() || box.background()) continue;
                boolean touches = anchor.x() < box.x() + box.width() && anchor.x() + anchor.width() > box.x()
                        && y < box.bottom() && y + contentHeight > box.y();
                if (touches) {
                    y = box.bottom() + 4;
                    collision = true;
                }
            }
        } while (collision);
        // The frame height never shrinks below frameHeight, and it stretches to leave 10 px under
        // the placed content.
        return new Placement(anchor.x(), y, anchor.width(), contentHeight,
                Math.max(frameHeight, y + contentHeight + 10));
    }
}
