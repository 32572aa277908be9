/*
 * Computes scrollbar placement for a list once as a Geometry record and uses that same record for
 * drawing, hit tests and converting a thumb drag back into a scroll value. total, visible and
 * scroll share one unit, and the largest scroll is total minus visible. When nothing overflows,
 * the record has maxScroll 0, so visible() is false and both draw and scrollFromMouse do nothing.
 */
package net.lorvifen.gameeditor.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Scrollbar geometry shared by drawing and mouse interaction so track and thumb stay consistent. */
final class EditorListScrollbar {
    private static final int TRACK_WIDTH = 4;
    private static final int MINIMUM_THUMB_HEIGHT = 12;

    private EditorListScrollbar() {}

    static Geometry of(int listX, int listY, int listWidth, int listHeight,
                       int total, int visible, int scroll) {
        // The track sits 2 pixels in from the list's right edge; the Math.max keeps it from
        // starting left of listX when the list is narrow.
        int x = listX + Math.max(0, listWidth - TRACK_WIDTH - 2);
        int y = listY + 2;
        int height = Math.max(1, listHeight - 4);
        // visible is treated as at least 1, so an empty view cannot make the whole total count as
        // scrollable.
        int maximum = Math.max(0, total - Math.max(1, visible));
        if (maximum <= 0) {
            return new Geometry(x, y, TRACK_WIDTH, height, y, height, 0, 0);
        }
        // The thumb is proportional to visible over total, at least 12 pixels, but at most one
        // pixel short of the track so travel stays positive. For a track 100 high with 10 of 40
        // visible, the thumb is 25 and travel is 75; scroll 15 of a maximum of 30 puts thumbY at y
        // plus 37.
        int thumbHeight = clamp(Math.max(MINIMUM_THUMB_HEIGHT, height * Math.max(1, visible) / Math.max(1, total)),
                1, Math.max(1, height - 1));
        int travel = Math.max(1, height - thumbHeight);
        int thumbY = y + travel * clamp(scroll, 0, maximum) / maximum;
        return new Geometry(x, y, TRACK_WIDTH, height, thumbY, thumbHeight, maximum, travel);
    }

    /**
     * Inverts the thumbY mapping. Subtracting the grab offset keeps the thumb under the point
     * where it was grabbed. With travel 75 and maxScroll 30, a local offset of 37 gives
     * round(14.8), which is 15.
     */
    static int scrollFromMouse(Geometry geometry, double mouseY, int grabOffset) {
        if (geometry == null || !geometry.visible()) return 0;
        int clampedGrab = clamp(grabOffset, 0, geometry.thumbHeight());
        int localY = clamp((int) Math.round(mouseY) - geometry.y() - clampedGrab,
                0, geometry.travel());
        return clamp(Math.round(localY * geometry.maxScroll() / (float) geometry.travel()),
                0, geometry.maxScroll());
    }

    static void draw(GuiGraphicsExtractor graphics, Geometry geometry, boolean active) {
        if (geometry == null || !geometry.visible()) return;
        if (DrmUiSkinRenderer.drawClientScrollbar(graphics, geometry.x(), geometry.y(),
                geometry.width(), geometry.height(), geometry.thumbY(), geometry.thumbHeight(), true, active)) return;
        graphics.fill(geometry.x(), geometry.y(), geometry.x() + geometry.width(),
                geometry.y() + geometry.height(), 0x66111820);
        graphics.fill(geometry.x(), geometry.thumbY(), geometry.x() + geometry.width(),
                geometry.thumbY() + geometry.thumbHeight(),
                active ? 0xFFA7FF70 : 0xFF6FA8FF);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    record Geometry(int x, int y, int width, int height, int thumbY, int thumbHeight,
                    int maxScroll, int travel) {
        boolean visible() {
            return maxScroll > 0 && width > 0 && height > 0;
        }
        /**
         * Allows 6 pixels either side of the narrow 4-pixel track horizontally, but nothing extra
         * vertically.
         */
        boolean contains(double mouseX, double mouseY) {
            return visible() && mouseX >= x - 6 && mouseX <= x + width + 6
                    && mouseY >= y && mouseY <= y + height;
        }
        boolean thumbContains(double mouseY) {
            return visible() && mouseY >= thumbY && mouseY <= thumbY + thumbHeight;
        }
        /**
         * When the press lands on the thumb, the offset is measured from the thumb's top.
         * Otherwise it is half the thumb, so a click on the track centres the thumb on the
         * pointer.
         */
        int grabOffset(double mouseY) {
            return thumbContains(mouseY)
                    ? clamp((int) Math.round(mouseY) - thumbY, 0, thumbHeight)
                    : thumbHeight / 2;
        }
    }
}
