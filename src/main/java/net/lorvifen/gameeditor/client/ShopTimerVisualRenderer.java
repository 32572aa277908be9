/*
 * Stateless helpers that classify timer display-type strings, size a timer token and place it
 * inside an item row, and draw timer visuals. The visuals are a text frame, a fallback clock face
 * with hands, and a progress pie. The pie is either flat-colored or cut from a texture region.
 * Type strings are trimmed and lowercased before comparison. The pie is built from triangle wedges
 * drawn through DrmGuiGeometry.quad.
 */
package net.lorvifen.gameeditor.client;

import java.util.Locale;

import net.lorvifen.gameeditor.client.compat.DrmGuiGeometry;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

/** Pure visual helpers for NPC shop timer tokens. */
final class ShopTimerVisualRenderer {
    private ShopTimerVisualRenderer() {}

    /**
     * Null normalizes to an empty string, so a null type is neither hidden nor simple.
     */
    static boolean hidden(String type) {
        String clean = normalizeType(type);
        return "hidden".equals(clean) || "none".equals(clean);
    }

    static boolean simple(String type) {
        String clean = normalizeType(type);
        return "simple".equals(clean) || "simple_text".equals(clean) || "text".equals(clean);
    }

    /**
     * Sizes below 8 count as 8. Text timers use three times the size clamped to 30..48; size 12
     * gives 36. Other timers use size+46 capped at 72 but never below the size, so size 12 gives
     * 58 and size 80 gives 80.
     */
    static int width(String type, int size) {
        int safeSize = Math.max(8, size);
        return simple(type)
                ? Math.max(30, Math.min(48, safeSize * 3))
                : Math.max(safeSize, Math.min(72, safeSize + 4 + 42));
    }

    /**
     * Places the timer at the right end of the text column, clamped before the quantity lane,
     * and returns the remaining right edge for the item text.
     */
    static TimerPlacement place(int textX, int infoRight, int infoWidth, int quantityX,
                                int timerWidth, int configuredGap) {
        // Worked example: with textX=100, infoRight=300, infoWidth=150, quantityX=280, width 58
        // and gap 2, the slot right edge is min(272, 250) = 250, the timer x is 192 and the text
        // ends at 188. The timer never starts within 24 px of textX, and text keeps at least 12
        // px, even if the timer then overlaps the quantity lane.
        int safeWidth = Math.max(1, timerWidth);
        int safeInfoRight = Math.max(textX + 24, Math.min(infoRight, quantityX - 8));
        int timerGap = Math.max(4, configuredGap);
        int timerSlotRight = Math.min(safeInfoRight,
                textX + Math.max(80, Math.min(192, Math.max(1, infoWidth))));
        int timerX = Math.max(textX + 24, timerSlotRight - safeWidth);
        int textRight = Math.max(textX + 12, timerX - timerGap);
        return new TimerPlacement(timerX, safeWidth, textRight);
    }

    record TimerPlacement(int x, int width, int textRight) {
        int right() { return x + width; }
    }

    /** Frame drawn behind text-only timers. */
    static void drawSimpleFrame(GuiGraphicsExtractor graphics, int x, int y, int width, int height,
                                boolean running, boolean hovered,
                                int runningColor, int readyColor) {
        int fill = hovered ? 0xcc202a36 : 0x99202a36;
        // Because & binds tighter than |, this keeps the chosen color's RGB and forces full alpha.
        int border = 0xff000000 | (running ? runningColor : readyColor) & 0x00ffffff;
        graphics.fill(x, y, x + width, y + height, fill);
        graphics.outline(x, y, width, height, border);
    }

    /** Untextured fallback clock face. */
    static void drawFallbackClockBase(GuiGraphicsExtractor graphics, int x, int y, int size,
                                      boolean running, boolean hovered,
                                      int runningColor, int readyColor) {
        int fill = hovered ? 0xcc141b25 : 0xaa141b25;
        int border = 0xff000000 | (running ? runningColor : readyColor) & 0x00ffffff;
        // Two overlapping fills leave the four corners cut back by 2 px, giving a rounded face.
        graphics.fill(x + 2, y, x + size - 2, y + size, fill);
        graphics.fill(x, y + 2, x + size, y + size - 2, fill);
        graphics.outline(x + 1, y + 1, Math.max(1, size - 2), Math.max(1, size - 2), border);
    }

    static void drawFallbackClockHands(GuiGraphicsExtractor graphics, int x, int y, int size,
                                       boolean running, int runningColor, int readyColor) {
        int color = 0xff000000 | (running ? runningColor : readyColor) & 0x00ffffff;
        int cx = x + size / 2;
        int cy = y + size / 2;
        // The hands run from near the top down to the center and from the center to the right
        // edge, showing a fixed three o'clock face.
        graphics.fill(cx, y + 3, cx + 1, cy + 1, color);
        graphics.fill(cx, cy, x + size - 3, cy + 1, color);
    }

    static void drawRadialColoredFan(GuiGraphicsExtractor graphics, int x, int y, int size,
                                     double progress, int color) {
        // Nothing is drawn when the top (alpha) byte of the color is zero or the progress is not
        // positive; progress above 1 draws a full circle.
        if (size <= 0 || progress <= 0.0 || (color >>> 24 & 0xff) <= 0) return;
        double amount = Math.max(0.0, Math.min(1.0, progress));
        drawFan(graphics, null, x, y, size, amount, 0.0f, 0.0f, 1.0f, 1.0f, color);
    }

    static void drawRadialTexturedFan(GuiGraphicsExtractor graphics, Identifier texture,
                                      int x, int y, int size, double progress,
                                      int sourceX, int sourceY, int sourceW, int sourceH,
                                      int textureW, int textureH) {
        if (texture == null || size <= 0 || progress <= 0.0) return;
        int tw = Math.max(1, textureW);
        int th = Math.max(1, textureH);
        // Clamps the source rectangle inside the texture and divides by the texture size to get
        // UVs from 0 to 1.
        int sx = Math.max(0, Math.min(tw - 1, sourceX));
        int sy = Math.max(0, Math.min(th - 1, sourceY));
        drawFan(graphics, texture, x, y, size, Math.min(1.0, progress),
                sx / (float) tw, sy / (float) th,
                Math.max(1, Math.min(sourceW, tw - sx)) / (float) tw,
                Math.max(1, Math.min(sourceH, th - sy)) / (float) th, -1);
    }

    private static void drawFan(GuiGraphicsExtractor g, Identifier texture, int x, int y,
                                int size, double amount, float u, float v, float uw,
                                float vh, int color) {
        float cx = x + size / 2.0f;
        float cy = y + size / 2.0f;
        // Uses size*4 segments, clamped to 18..72. For example, size 10 gives 40 segments, and
        // progress 0.25 draws ceil(10) = 10 wedges. Angles start at -π/2, which is the top on a
        // y-down screen, and grow clockwise. The min with amount trims the last wedge to end
        // exactly at the progress.
        int segments = Math.max(18, Math.min(72, size * 4));
        int steps = Math.max(1, (int) Math.ceil(segments * amount));
        for (int i = 0; i < steps; i++) {
            double a0 = -Math.PI / 2.0 + Math.min(amount, i / (double) segments) * Math.PI * 2.0;
            double a1 = -Math.PI / 2.0 + Math.min(amount, (i + 1) / (double) segments) * Math.PI * 2.0;
            float dx0 = (float) Math.cos(a0) / 2.0f;
            float dy0 = (float) Math.sin(a0) / 2.0f;
            float dx1 = (float) Math.cos(a1) / 2.0f;
            float dy1 = (float) Math.sin(a1) / 2.0f;
            // Each corner is x, y, u, v: the center, the edge at a1, and the edge at a0 twice. The
            // repeated corner folds the quad into a triangle. UVs use the same offsets from the
            // center as the positions, so the texture region is sampled in the shape of the
            // circle.
            DrmGuiGeometry.quad(g, texture, g.pose(), new float[] {
                    cx, cy, u + uw / 2.0f, v + vh / 2.0f,
                    cx + dx1 * size, cy + dy1 * size,
                    u + (dx1 + 0.5f) * uw, v + (dy1 + 0.5f) * vh,
                    cx + dx0 * size, cy + dy0 * size,
                    u + (dx0 + 0.5f) * uw, v + (dy0 + 0.5f) * vh,
                    cx + dx0 * size, cy + dy0 * size,
                    u + (dx0 + 0.5f) * uw, v + (dy0 + 0.5f) * vh
            }, color);
        }
    }

    private static String normalizeType(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
