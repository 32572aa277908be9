/*
 * Fills a rectangle with one colour and, for the wood, stone or metal materials, overlays a
 * procedural pattern of 1 px lines and small marks. Each pattern gets lighter and darker shades of
 * the base RGB from shadeRgb. materialColor then gives each shade a fraction of the base alpha, so
 * a translucent base yields a fainter pattern.
 */
package net.lorvifen.gameeditor.client;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Draws a base fill with an optional procedural material pattern on top. */
final class GuiBackgroundRenderer {
    private GuiBackgroundRenderer() {}

    static void drawMaterial(GuiGraphicsExtractor graphics, int x, int y, int width, int height, int baseArgb,
                             String material) {
        // The base fill is drawn for every material. The name is trimmed and lower-cased, and
        // null, none or any unknown name adds nothing.
        if (graphics == null || width <= 0 || height <= 0) return;
        graphics.fill(x, y, x + width, y + height, baseArgb);
        // Pattern alpha is scaled from the base colour's alpha.
        int alpha = (baseArgb >>> 24) & 0xff;
        int baseRgb = baseArgb & 0x00ffffff;
        String clean = material == null ? "none" : material.trim().toLowerCase(Locale.ROOT);
        switch (clean) {
            case "wood" -> drawWood(graphics, x, y, width, height, baseRgb, alpha);
            case "stone" -> drawStone(graphics, x, y, width, height, baseRgb, alpha);
            case "metal" -> drawMetal(graphics, x, y, width, height, baseRgb, alpha);
            default -> {
            }
        }
    }

    private static void drawWood(GuiGraphicsExtractor graphics, int x, int y, int width, int height,
                                 int baseRgb, int alpha) {
        // Planks are 24 px tall with a 1 px seam at the top of each; every other plank shifts its
        // grain 38 px left.
        int plankH = 24;
        int seam = materialColor(shadeRgb(baseRgb, -44), alpha, 0.42D);
        int grain = materialColor(shadeRgb(baseRgb, 32), alpha, 0.22D);
        int darkGrain = materialColor(shadeRgb(baseRgb, -28), alpha, 0.18D);
        for (int row = 0; row < height; row += plankH) {
            graphics.fill(x, y + row, x + width, y + row + 1, seam);
            int offset = ((row / plankH) % 2) == 0 ? 0 : 38;
            for (int gx = -offset; gx < width; gx += 64) {
                // The grain dips 0 to 4 px depending on x. Java division truncates, so gx = -38
                // gives -4, and floorMod(-4, 5) = 1.
                int gy = y + row + 7 + Math.floorMod(gx / 8, 5);
                // Segments are clipped at the left and right edges, and each is drawn only when
                // its line starts above the bottom edge.
                if (gy < y + height) graphics.fill(x + Math.max(0, gx), gy, x + Math.min(width, gx + 42), gy + 1, grain);
                if (gy + 9 < y + height) graphics.fill(x + Math.max(0, gx + 16), gy + 9, x + Math.min(width, gx + 55), gy + 10,
                    darkGrain);
            }
        }
    }

    private static void drawStone(GuiGraphicsExtractor graphics, int x, int y, int width, int height,
                                  int baseRgb, int alpha) {
        // Blocks are 58 by 28 px, and odd rows are offset by half a block (29 px), like brickwork.
        int blockH = 28;
        int blockW = 58;
        int seam = materialColor(shadeRgb(baseRgb, -38), alpha, 0.34D);
        int chip = materialColor(shadeRgb(baseRgb, 34), alpha, 0.18D);
        for (int row = 0; row < height; row += blockH) {
            int offset = ((row / blockH) % 2) == 0 ? 0 : blockW / 2;
            graphics.fill(x, y + row, x + width, y + row + 1, seam);
            for (int col = -offset; col < width; col += blockW) {
                // Vertical seams left of the rectangle are skipped, and each seam stops at the
                // bottom edge.
                if (col >= 0) graphics.fill(x + col, y + row, x + col + 1,
                    y + Math.min(height, row + blockH), seam);
                // Each block gets one 8 by 2 chip, 12 to 31 px from its left edge, drawn only when
                // the chip starts inside the rectangle.
                int cx = x + col + 12 + Math.floorMod(row + col, 20);
                int cy = y + row + 9;
                if (cx >= x && cx < x + width && cy < y + height) graphics.fill(cx, cy,
                    Math.min(x + width, cx + 8), Math.min(y + height, cy + 2), chip);
            }
        }
    }

    private static void drawMetal(GuiGraphicsExtractor graphics, int x, int y, int width, int height,
                                  int baseRgb, int alpha) {
        int line = materialColor(shadeRgb(baseRgb, 44), alpha, 0.24D);
        int shadow = materialColor(shadeRgb(baseRgb, -36), alpha, 0.22D);
        // Draws a highlight line over a shadow line every 32 px from y + 10, then vertical shadow
        // lines every 72 px from x + 18.
        for (int row = 10; row < height; row += 32) {
            graphics.fill(x, y + row, x + width, y + row + 1, line);
            graphics.fill(x, y + row + 1, x + width, y + row + 2, shadow);
        }
        for (int col = 18; col < width; col += 72) {
            graphics.fill(x + col, y, x + col + 1, y + height, shadow);
        }
    }

    private static int materialColor(int rgb, int baseAlpha, double strength) {
        // For base alpha 204 and strength 0.42, round(85.68) gives alpha 86.
        int alpha = clamp((int)Math.round(baseAlpha * strength), 0, 255);
        return (alpha << 24) | (rgb & 0x00ffffff);
    }

    /**
     * Adds delta to each channel and clamps to 0..255, so 0x806040 shaded by -44 becomes 0x543414;
     * any alpha bits are dropped.
     */
    private static int shadeRgb(int rgb, int delta) {
        int red = clamp(((rgb >> 16) & 0xff) + delta, 0, 255);
        int green = clamp(((rgb >> 8) & 0xff) + delta, 0, 255);
        int blue = clamp((rgb & 0xff) + delta, 0, 255);
        return (red << 16) | (green << 8) | blue;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
