/*
 * Fixed sprite rectangles in the GUI atlas. Each Sprite is an x, y origin plus a width and height
 * in source pixels, and the sprites are grouped into nine-slice frames and a scrollbar skin.
 * separatedNineSlice builds each nine-slice from a top-left origin, three column widths, three row
 * heights and optional gaps of skipped pixels. contiguousNineSlice derives the center from a total
 * size, and separatedNineSliceWithin derives it from inclusive AtlasBounds. Everything is computed
 * once during static initialization, and a failing bounds check there throws
 * IllegalArgumentException, which stops the class from initializing.
 */
package net.lorvifen.gameeditor.client;

/**
 * Source-pixel coordinates of the sprites in the DRM GUI atlas.
 */
final class DrmUiAtlasLayout {
    /**
     * Atlas edge size in pixels; every coordinate below fits within it.
     */
    static final int ATLAS_SIZE = 256;

    /**
     * Four 13-pixel corners tile a 26-pixel square from (6, 6): left corners at x 6, right corners
     * at x 19, top corners at y 6, bottom corners at y 19.
     */
    static final Sprite MAIN_CORNER_TOP_LEFT = new Sprite(6, 6, 13, 13);
    static final Sprite MAIN_CORNER_TOP_RIGHT = new Sprite(19, 6, 13, 13);
    static final Sprite MAIN_CORNER_BOTTOM_LEFT = new Sprite(6, 19, 13, 13);
    static final Sprite MAIN_CORNER_BOTTOM_RIGHT = new Sprite(19, 19, 13, 13);

    static final Sprite PANEL_BACKGROUND = new Sprite(1, 40, 19, 19);
    static final Sprite MAIN_CENTER = PANEL_BACKGROUND;
    static final Sprite MAIN_RIGHT_EDGE = new Sprite(38, 1, 3, 90);
    static final Sprite DIVIDER = new Sprite(1, 38, 36, 1);

    /**
     * With 1-pixel caps on a 19x19 region at (1, 60), the center is 17x17: columns start at x 1, 2
     * and 19, and rows at y 60, 61 and 78.
     */
    static final NineSlice OVERLAY_PANEL = contiguousNineSlice(1, 60, 19, 19, 1, 1);
    static final NineSlice INNER_PANEL = OVERLAY_PANEL;
    /**
     * Hand-placed slices: columns x 1-4, 5-17 and 18-21, rows y 80-83, 84-91 and 92-95, so the
     * card covers 21x16 pixels with no gaps.
     */
    static final NineSlice LIST_CARD = new NineSlice(
            new Sprite(1, 80, 4, 4), new Sprite(5, 80, 13, 4), new Sprite(18, 80, 4, 4),
            new Sprite(1, 84, 4, 8), new Sprite(5, 84, 13, 8), new Sprite(18, 84, 4, 8),
            new Sprite(1, 92, 4, 4), new Sprite(5, 92, 13, 4), new Sprite(18, 92, 4, 4)
    );
    /**
     * Inclusive, so 21x25 pixels; the active variant below is one row taller at 21x26.
     */
    static final AtlasBounds EDITOR_ENTRY_BOUNDS = new AtlasBounds(1, 97, 21, 121);
    static final AtlasBounds EDITOR_ENTRY_ACTIVE_BOUNDS = new AtlasBounds(1, 123, 21, 148);
    /**
     * 21 wide minus 7 + 7 caps leaves a 7-pixel center from x 8, and the right column runs from x
     * 15 to 21. 25 tall minus rows of 4 and 3 leaves a center height of 18, with the bottom row at
     * y 119 ending at 121.
     */
    static final NineSlice EDITOR_ENTRY = separatedNineSliceWithin(EDITOR_ENTRY_BOUNDS,
            7, 7, 4, 3, 0, 0, null);
    /**
     * Same columns; rows of 4 and 4 within 26 pixels leave a center height of 18, with the bottom
     * row at y 145 ending at 148.
     */
    static final NineSlice EDITOR_ENTRY_ACTIVE = separatedNineSliceWithin(EDITOR_ENTRY_ACTIVE_BOUNDS,
            7, 7, 4, 4, 0, 0, null);
    static final AtlasBounds NPC_PREVIEW_BOUNDS = new AtlasBounds(1, 169, 14, 182);
    /**
     * Gaps of 1 skip a pixel between slices: 14 - 4 - 4 - 2 leaves a 4-pixel center at x 6, and
     * the right column runs from x 11 to 14. Rows follow the same pattern from y 169.
     */
    static final NineSlice NPC_PREVIEW = separatedNineSliceWithin(NPC_PREVIEW_BOUNDS,
            4, 4, 4, 4, 1, 1, null);

    /**
     * Icon fields reuse the NPC preview slot.
     */
    static final AtlasBounds ICON_FIELD_BOUNDS = NPC_PREVIEW_BOUNDS;
    static final NineSlice ICON_FIELD = NPC_PREVIEW;

    /**
     * Button states are stacked 19 pixels apart, with one unused row between each 18-pixel state.
     */
    static final Sprite BUTTON_DISABLED = new Sprite(42, 1, 200, 18);
    static final Sprite BUTTON_DEFAULT = new Sprite(42, 20, 200, 18);
    static final Sprite BUTTON_ACTIVE = new Sprite(42, 39, 200, 18);

    /**
     * A 13x24 handle, with columns 3, 7 and 3 wide from x 56 and rows 4, 17 and 3 tall; the
     * inactive copy sits 25 pixels lower at y 84.
     */
    static final NineSlice SCROLLBAR_HANDLE_ACTIVE = separatedNineSlice(56, 59, 3, 7, 3, 4, 17, 3, 0, 0, null);
    static final NineSlice SCROLLBAR_HANDLE_INACTIVE = separatedNineSlice(56, 84, 3, 7, 3, 4, 17, 3, 0, 0, null);

    static final ScrollbarSkin SCROLLBAR = new ScrollbarSkin(
            new Sprite(42, 58, 13, 9), new Sprite(43, 68, 11, 45), new Sprite(42, 114, 13, 9),
            SCROLLBAR_HANDLE_ACTIVE, SCROLLBAR_HANDLE_INACTIVE
    );

    /**
     * A 74x17 frame with 4-pixel borders and a 66x9 center; the inactive copy is 18 pixels lower.
     */
    static final NineSlice TEXT_FIELD_ACTIVE = separatedNineSlice(70, 59, 4, 66, 4, 4, 9, 4, 0, 0, null);
    static final NineSlice TEXT_FIELD_INACTIVE = separatedNineSlice(70, 77, 4, 66, 4, 4, 9, 4, 0, 0, null);

    /**
     * A 39x15 frame from x 145; the knobs below are 11x11 with 3-pixel borders, with on and off 12
     * pixels apart.
     */
    static final NineSlice SWITCH_FRAME = separatedNineSlice(145, 59, 4, 31, 4, 4, 7, 4, 0, 0, null);
    static final NineSlice SWITCH_FRAME_INACTIVE = separatedNineSlice(145, 75, 4, 31, 4, 4, 7, 4, 0, 0, null);
    static final NineSlice SWITCH_KNOB_ON = separatedNineSlice(185, 59, 3, 5, 3, 3, 5, 3, 0, 0, null);
    static final NineSlice SWITCH_KNOB_OFF = separatedNineSlice(197, 59, 3, 5, 3, 3, 5, 3, 0, 0, null);

    /**
     * Arrow states sit in one row at 17-pixel steps from x 42.
     */
    static final Sprite ARROW_UP_ACTIVE = new Sprite(42, 123, 16, 16);
    static final Sprite ARROW_RIGHT_ACTIVE = new Sprite(59, 123, 16, 16);
    static final Sprite ARROW_UP_INACTIVE = new Sprite(76, 123, 16, 16);
    static final Sprite ARROW_RIGHT_INACTIVE = new Sprite(93, 123, 16, 16);
    static final Sprite ROW_CLOSE_ACTIVE = new Sprite(137, 122, 17, 17);
    static final Sprite ROW_CLOSE_INACTIVE = new Sprite(154, 122, 17, 17);
    static final Sprite LOCKED = new Sprite(42, 140, 20, 20);
    static final Sprite UNLOCKED = new Sprite(63, 140, 20, 20);
    static final Sprite EDITOR_ITEM_SLOT = new Sprite(1, 150, 18, 18);
    static final Sprite CHECKBOX_OFF = new Sprite(111, 124, 12, 12);
    static final Sprite CHECKBOX_ON = new Sprite(124, 124, 12, 12);

    /**
     * Icons run in a row at 19-pixel steps from x 42; the active versions repeat the same columns
     * 19 pixels lower, at y 180.
     */
    static final Sprite SAVE_AS_ICON = new Sprite(42, 161, 18, 18);
    static final Sprite SAVE_ICON = new Sprite(61, 161, 18, 18);
    static final Sprite LOAD_ICON = new Sprite(80, 161, 18, 18);
    static final Sprite CREATE_NEW_ICON = new Sprite(99, 161, 18, 18);
    static final Sprite HELP_ICON = new Sprite(118, 161, 18, 18);
    static final Sprite EDITORS_ICON = new Sprite(137, 161, 18, 18);
    static final Sprite RESET_ICON = new Sprite(156, 161, 18, 18);
    static final Sprite CLONE_ICON = new Sprite(175, 161, 18, 18);
    static final Sprite DELETE_ICON = new Sprite(194, 161, 18, 18);
    static final Sprite APPLY_UI_ICON = new Sprite(213, 161, 18, 18);
    static final Sprite SAVE_AS_ICON_ACTIVE = new Sprite(42, 180, 18, 18);
    static final Sprite SAVE_ICON_ACTIVE = new Sprite(61, 180, 18, 18);
    static final Sprite LOAD_ICON_ACTIVE = new Sprite(80, 180, 18, 18);
    static final Sprite CREATE_NEW_ICON_ACTIVE = new Sprite(99, 180, 18, 18);
    static final Sprite HELP_ICON_ACTIVE = new Sprite(118, 180, 18, 18);
    static final Sprite EDITORS_ICON_ACTIVE = new Sprite(137, 180, 18, 18);
    static final Sprite RESET_ICON_ACTIVE = new Sprite(156, 180, 18, 18);
    static final Sprite CLONE_ICON_ACTIVE = new Sprite(175, 180, 18, 18);
    static final Sprite DELETE_ICON_ACTIVE = new Sprite(194, 180, 18, 18);
    static final Sprite APPLY_UI_ICON_ACTIVE = new Sprite(213, 180, 18, 18);

    private DrmUiAtlasLayout() {
    }

    /**
     * Splits the width and height into equal caps and the remaining center, with no gaps. Center
     * sizes are held at 1 or more, so caps wider than half the region still give a center, though
     * the right and bottom slices then reach past the region.
     */
    static NineSlice contiguousNineSlice(int x, int y, int width, int height,
                                         int horizontalCap, int verticalCap) {
        int centerWidth = Math.max(1, width - horizontalCap * 2);
        int centerHeight = Math.max(1, height - verticalCap * 2);
        return separatedNineSlice(x, y, horizontalCap, centerWidth, horizontalCap,
                verticalCap, centerHeight, verticalCap, 0, 0, null);
    }

    /**
     * Lays out the nine sprites from the top-left origin; each column or row starts after the
     * previous one plus the gap. A non-null centerOverride replaces only the middle sprite, and
     * the edge sprites keep their computed positions.
     */
    private static NineSlice separatedNineSlice(int x, int y,
                                                int leftWidth, int centerWidth, int rightWidth,
                                                int topHeight, int centerHeight, int bottomHeight,
                                                int horizontalGap, int verticalGap,
                                                Sprite centerOverride) {
        int centerX = x + leftWidth + horizontalGap;
        int rightX = centerX + centerWidth + horizontalGap;
        int centerY = y + topHeight + verticalGap;
        int bottomY = centerY + centerHeight + verticalGap;
        Sprite center = centerOverride == null ? new Sprite(centerX, centerY, centerWidth, centerHeight) : centerOverride;
        return new NineSlice(
                new Sprite(x, y, leftWidth, topHeight), new Sprite(centerX, y, centerWidth, topHeight), new Sprite(rightX, y, rightWidth, topHeight),
                new Sprite(x, centerY, leftWidth, centerHeight), center, new Sprite(rightX, centerY, rightWidth, centerHeight),
                new Sprite(x, bottomY, leftWidth, bottomHeight), new Sprite(centerX, bottomY, centerWidth, bottomHeight), new Sprite(rightX, bottomY, rightWidth, bottomHeight)
        );
    }

    /**
     * Derives the center sizes from inclusive bounds by removing the caps and both gaps, so
     * callers give only cap sizes. Throws when nothing is left for the center, and checks that the
     * right column ends at maxX and the bottom row at maxY.
     */
    private static NineSlice separatedNineSliceWithin(AtlasBounds bounds,
                                                      int leftWidth, int rightWidth,
                                                      int topHeight, int bottomHeight,
                                                      int horizontalGap, int verticalGap,
                                                      Sprite centerOverride) {
        int centerWidth = bounds.width() - leftWidth - rightWidth - horizontalGap * 2;
        int centerHeight = bounds.height() - topHeight - bottomHeight - verticalGap * 2;
        if (centerWidth <= 0 || centerHeight <= 0) {
            throw new IllegalArgumentException("Invalid separated nine-slice bounds: " + bounds);
        }
        NineSlice result = separatedNineSlice(bounds.minX(), bounds.minY(), leftWidth,
                centerWidth, rightWidth, topHeight, centerHeight, bottomHeight,
                horizontalGap, verticalGap, centerOverride);
        if (result.topRight().x() + result.topRight().width() - 1 != bounds.maxX()
                || result.bottomRight().y() + result.bottomRight().height() - 1 != bounds.maxY()) {
            throw new IllegalArgumentException("Nine-slice does not consume its authored bounds: " + bounds);
        }
        return result;
    }

    /**
     * Width and height are pixel counts, not end coordinates.
     */
    record Sprite(int x, int y, int width, int height) {
    }

    /** Inclusive pixel bounds of a region in the atlas. */
    record AtlasBounds(int minX, int minY, int maxX, int maxY) {
        /**
         * Rejects inverted bounds; equal min and max is a valid one-pixel region.
         */
        AtlasBounds {
            if (maxX < minX || maxY < minY) {
                throw new IllegalArgumentException("Invalid atlas bounds");
            }
        }

        /**
         * Inclusive count: minX 1 and maxX 21 give 21.
         */
        int width() {
            return maxX - minX + 1;
        }

        int height() {
            return maxY - minY + 1;
        }
    }

    /**
     * Slices in row-major order, from top-left to bottom-right.
     */
    record NineSlice(Sprite topLeft, Sprite top, Sprite topRight,
                     Sprite left, Sprite center, Sprite right,
                     Sprite bottomLeft, Sprite bottom, Sprite bottomRight) {
    }

    record ScrollbarSkin(Sprite upButton, Sprite track, Sprite downButton,
                         NineSlice activeHandle, NineSlice inactiveHandle) {
    }
}
