/*
 * Centres a built-in faction label inside its component rectangle through
 * GuiComponentLabelViewport, with fixed insets.
 */
package net.lorvifen.gameeditor.client;

import java.util.List;

import net.lorvifen.gameeditor.layout.UiRenderProfile;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Draws a built-in {@code faction_*} label centred within its component rectangle.
 */
final class FactionLabelLayout {
    private FactionLabelLayout() {
    }

    /**
     * Uses UiRenderProfile.drawing() as the render profile.
     */
    static void drawCentered(GuiGraphicsExtractor graphics, Font font, String raw, int x, int y, int width, int height,
                             int color, int ignoredMaxLines) {
        drawCentered(graphics, font, raw, x, y, width, height, color, ignoredMaxLines, UiRenderProfile.drawing());
    }

    static void drawCentered(GuiGraphicsExtractor graphics, Font font, String raw, int x, int y, int width, int height,
                             int color, int ignoredMaxLines, UiRenderProfile renderProfile) {
        // Nothing is drawn when graphics or font is missing, or when the rectangle has no area.
        if (graphics == null || font == null || width <= 0 || height <= 0) {
            return;
        }
        // The text box is inset by 4 px left and right and 2 px top and bottom, and is at least 1
        // px wide and tall; a 100 by 20 rectangle gives 92 by 16.
        GuiComponentLabelViewport.draw(graphics, font, List.of("faction-label", x, y, width, height), raw,
            x + 4, y + 2, Math.max(1, width - 8), Math.max(1, height - 4), color, 1.0F, true, renderProfile);
    }
}
