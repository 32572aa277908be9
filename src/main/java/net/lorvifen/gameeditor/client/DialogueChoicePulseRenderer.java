package net.lorvifen.gameeditor.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Draws a choice's highlight pulse: a wash of the pulse colour over the button with a brighter
 * edge, both following the pulse strength scaled by the intensity (0 to 100).
 */
final class DialogueChoicePulseRenderer {
    private DialogueChoicePulseRenderer() {
    }

    /** Nothing is drawn at zero strength or intensity. Strength 1 at intensity 25 gives a wash of alpha 64. */
    static void draw(GuiGraphicsExtractor graphics, int x, int y, int width, int height, int rgb, double strength, int intensity) {
        double amount = Math.max(0.0, Math.min(1.0, strength)) * Math.max(0, Math.min(100, intensity)) / 100.0;
        int alpha = (int) Math.round(255.0 * amount);
        if (alpha <= 0 || width <= 0 || height <= 0) return;
        int color = rgb & 0xFFFFFF;
        graphics.fill(x, y, x + width, y + height, alpha << 24 | color);
        graphics.outline(x, y, width, height, Math.min(255, alpha * 2) << 24 | color);
    }
}
