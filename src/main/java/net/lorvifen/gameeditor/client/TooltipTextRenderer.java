/*
 * Draws text scaled by a percentage inside a clipped box. draw converts the box into unscaled
 * logical units, splits the text at the logical width and paints lines until the next one would
 * pass the logical height, then restores the pose and clip. pair puts two components on one row:
 * it sizes the right one first, at its natural scaled width but no more than half of what is left
 * after the gap, right-aligns it, and gives the remaining width to the left one. Both sides go
 * through draw without wrapping.
 */
package net.lorvifen.gameeditor.client;

import java.util.List;

import net.lorvifen.gameeditor.client.compat.DrmTextColor;
import net.lorvifen.gameeditor.item.TooltipTextScale;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

final class TooltipTextRenderer {
    private TooltipTextRenderer() {
    }

    static void draw(GuiGraphicsExtractor graphics, Font font, Component text, int left, int top, int boxWidth, int boxHeight,
            int scalePercent, int lineHeight, boolean wrap) {
        // A zero or negative box, or null text, returns before any pose or clip is pushed, so
        // nothing needs undoing.
        if (boxWidth <= 0 || boxHeight <= 0 || text == null) {
            return;
        }
        int logicalWidth = TooltipTextScale.logicalExtent(boxWidth, scalePercent);
        // Dividing by the factor gives the height in unscaled units; for example a 20-pixel box at
        // factor 0.5 holds 40 logical pixels.
        int logicalHeight = (int) Math.floor((double) boxHeight / TooltipTextScale.factor(scalePercent));
        // Rows advance by at least 10 logical pixels, so a smaller lineHeight is raised to 10.
        int rowHeight = Math.max(10, lineHeight);
        GuiPoseScissor.push(graphics, left, top, boxWidth, boxHeight);
        graphics.pose().pushMatrix();
        try {
            graphics.pose().translate(left, top);
            float factor = TooltipTextScale.factor(scalePercent);
            graphics.pose().scale(factor, factor);
            int y = 0;
            for (FormattedCharSequence line : font.split(text, logicalWidth)) {
                // A line is drawn only while 9 logical pixels from y still fit; with a logical
                // height of 25 and rows of 10, lines at y 0 and 10 draw and the one at y 20 stops
                // the loop.
                if (y + 9 > logicalHeight) {
                    break;
                }
                graphics.text(font, line, 0, y, DrmTextColor.legacy(0xFFFFFFFF));
                // Without wrap only the first split line is painted and the rest are dropped.
                if (!wrap) {
                    break;
                }
                y += rowHeight;
            }
        } finally {
            // The finally block ends the stratum, pops the matrix and turns off the scissor even
            // when drawing throws, keeping the pose stack balanced for the caller.
            graphics.nextStratum();
            graphics.pose().popMatrix();
            graphics.disableScissor();
        }
    }

    static void pair(GuiGraphicsExtractor graphics, Font font, Component left, Component right, int x, int y, int width,
            int height, int scalePercent, int minSeparation) {
        float factor = TooltipTextScale.factor(scalePercent);
        // The separation is given in logical units and is converted to screen pixels; a negative
        // value counts as 0, and the gap never exceeds the whole width.
        int minGap = (int) Math.ceil(Math.max(0, minSeparation) * factor);
        int gap = Math.min(width, minGap);
        // For example width 100, gap 4 and a right text 30 pixels wide at factor 1 give min(48,
        // 30) = 30, leaving 66 for the left text.
        int rightRenderedWidth = Math.min(Math.max(0, (width - gap) / 2), (int) Math.ceil(font.width(right) * factor));
        int leftAvailableWidth = Math.max(0, width - gap - rightRenderedWidth);
        draw(graphics, font, left, x, y, leftAvailableWidth, height, scalePercent, 10, false);
        if (rightRenderedWidth <= 0) {
            return;
        }
        List<FormattedCharSequence> rightLines = font.split(right, TooltipTextScale.logicalExtent(rightRenderedWidth, scalePercent));
        // Splitting can yield no lines, for instance for an empty component, and then only the
        // left side is drawn.
        if (rightLines.isEmpty()) {
            return;
        }
        // The first split line can be narrower than the reserved width, so the right box shrinks
        // to it and stays flush with the right edge at x + width.
        int drawnRightWidth = Math.min(rightRenderedWidth, (int) Math.ceil(font.width(rightLines.get(0)) * factor));
        draw(graphics, font, right, x + width - drawnRightWidth, y, drawnRightWidth, height, scalePercent, 10, false);
    }
}
