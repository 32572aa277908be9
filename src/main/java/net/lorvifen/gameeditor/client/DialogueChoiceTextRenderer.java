/*
 * Lays out the label with DialogueChoiceFlowLayout.label, then draws each wrapped line under its
 * own translated and scaled pose.
 */
package net.lorvifen.gameeditor.client;

import net.lorvifen.gameeditor.text.TextBoxAlignment;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Draws a choice button's label: wrapped and scaled to the text size as DialogueChoiceFlowLayout
 * measures it, centred vertically, and placed left, centre or right inside the side insets.
 */
final class DialogueChoiceTextRenderer {
    private DialogueChoiceTextRenderer() {
    }

    static void draw(GuiGraphicsExtractor graphics, Font font, String label, int x, int y, int width, int height, int textSize,
            String align, int color) {
        DialogueChoiceFlowLayout.Label text = DialogueChoiceFlowLayout.label(label, width, height, textSize, font::width);
        TextBoxAlignment alignment = TextBoxAlignment.from(align, TextBoxAlignment.CENTER);
        float scale = text.scale();
        // Half the total side inset goes on each side, and innerWidth is the space left between
        // them, never below 1.
        int inset = DialogueChoiceFlowLayout.INSET_X / 2;
        int innerWidth = Math.max(1, width - DialogueChoiceFlowLayout.INSET_X);
        // Centres the scaled text block; for example, a 20-high button with 9-high text starts 5.5
        // below y.
        float top = y + (height - text.height()) / 2.0F;
        for (int i = 0; i < text.lines().size(); i++) {
            String line = text.lines().get(i);
            // Scaling the measured width lets the alignment place the line by its drawn size.
            int lineWidth = Math.round(font.width(line) * scale);
            int lineX = alignment.x(x + inset, innerWidth, lineWidth);
            // Pushing here and popping in finally keeps each line's translate and scale from
            // carrying over to the next line.
            graphics.pose().pushMatrix();
            try {
                graphics.pose().translate(lineX, top + i * DialogueChoiceFlowLayout.LINE_STEP * scale);
                graphics.pose().scale(scale, scale);
                graphics.text(font, line, 0, 0, color, false);
            } finally {
                graphics.pose().popMatrix();
            }
        }
    }
}
