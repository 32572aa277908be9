/*
 * Draws editor overlays: an element's outline, kept at least 1x1, and an 8-unit square resize
 * handle at its bottom-right corner.
 */
package net.lorvifen.gameeditor.layout;

import net.minecraft.client.gui.GuiGraphicsExtractor;

public final class LayoutElementRenderer {
    private LayoutElementRenderer() {
    }

    public static void drawBounds(GuiGraphicsExtractor graphics, int x, int y, int width, int height, int color) {
        graphics.outline(x, y, Math.max(1, width), Math.max(1, height), color);
    }

    public static void drawResizeHandle(GuiGraphicsExtractor graphics, int x, int y, int width, int height, int color) {
        int handle = 8;
        // For elements smaller than the handle, the handle starts at x or y and covers that whole
        // dimension.
        graphics.fill(x + Math.max(0, width - handle), y + Math.max(0, height - handle),
                x + width, y + height, color);
    }
}
