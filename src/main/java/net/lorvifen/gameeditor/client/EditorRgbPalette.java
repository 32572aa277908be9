package net.lorvifen.gameeditor.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * The colour spectrum of the editor colour pickers: hue runs left to right, and moving down
 * lowers saturation to 0.38 and value to 0.72.
 */
final class EditorRgbPalette {
    private static final int CELL = 3;
    private static final int OUTLINE = 0xFF9DC5FF;

    private EditorRgbPalette() {
    }

    /** Draws the spectrum in 3 px cells, trimmed to the rectangle, with an outline. */
    static void draw(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        for (int py = 0; py < height; py += CELL) {
            for (int px = 0; px < width; px += CELL) {
                graphics.fill(x + px, y + py, x + Math.min(width, px + CELL), y + Math.min(height, py + CELL),
                        0xFF000000 | colorAt(px, py, width, height));
            }
        }
        graphics.outline(x, y, width, height, OUTLINE);
    }

    /**
     * The packed RGB at x, y inside a palette of width by height; points outside are clamped to
     * its edge. The last column is hue 1.0, which is red again.
     */
    static int colorAt(int x, int y, int width, int height) {
        float hue = clamp((float) x / Math.max(1, width - 1));
        float vertical = clamp((float) y / Math.max(1, height - 1));
        return hsvToRgb(hue, 1.0F - vertical * 0.62F, 1.0F - vertical * 0.28F);
    }

    static String hex(int rgb) {
        return HexColorCode.formatRgb(rgb);
    }

    /**
     * Dark text on light colours, white on dark ones, by weighted luminance: yellow (225) gets
     * dark text, pure blue (29) white.
     */
    static int readableTextColor(int rgb) {
        int r = rgb >> 16 & 0xFF;
        int g = rgb >> 8 & 0xFF;
        int b = rgb & 0xFF;
        int luminance = (int) (0.299F * r + 0.587F * g + 0.114F * b);
        return luminance > 150 ? 0xFF101116 : 0xFFFFFFFF;
    }

    private static int hsvToRgb(float hue, float saturation, float value) {
        float h = (hue % 1.0F) * 6.0F;
        int sector = (int) Math.floor(h);
        float fraction = h - sector;
        float p = value * (1.0F - saturation);
        float q = value * (1.0F - fraction * saturation);
        float t = value * (1.0F - (1.0F - fraction) * saturation);
        float r;
        float g;
        float b;
        switch (sector) {
            case 0 -> { r = value; g = t; b = p; }
            case 1 -> { r = q; g = value; b = p; }
            case 2 -> { r = p; g = value; b = t; }
            case 3 -> { r = p; g = q; b = value; }
            case 4 -> { r = t; g = p; b = value; }
            default -> { r = value; g = p; b = q; }
        }
        return channel(r) << 16 | channel(g) << 8 | channel(b);
    }

    private static int channel(float value) {
        return Math.max(0, Math.min(255, Math.round(value * 255.0F)));
    }

    private static float clamp(float value) {
        return Math.max(0.0F, Math.min(1.0F, value));
    }
}
