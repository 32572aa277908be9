/*
 * Draws the floating copy of a list row being dragged and the marker showing where it would drop,
 * and decides when a press has moved far enough to count as a drag. Callers check activated before
 * drawing anything. drawGhost places the card at the pointer minus the grab offset and keeps it on
 * screen. It draws a shadow and a card, then passes the final GhostRect to the caller's renderer
 * so row contents line up with the card.
 */
package net.lorvifen.gameeditor.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Drawing helpers for the dragged row ghost and the insertion marker of editor lists. */
final class EditorListDragUi {
    /**
     * Squared pixel distance, so a drag starts once the pointer is 4 pixels from the press point;
     * dx 3 and dy 3 give 18, which activates.
     */
    static final double ACTIVATION_DISTANCE_SQUARED = 16.0;
    /** Z offset that lifts the ghost above the rest of the editor. */
    static final double GHOST_LAYER_Z = 700.0;

    private EditorListDragUi() {
    }

    /**
     * Compares squared distances so no square root is needed; exactly 4 pixels away counts as
     * activated.
     */
    static boolean activated(double startX, double startY, double mouseX, double mouseY) {
        double dx = mouseX - startX;
        double dy = mouseY - startY;
        return dx * dx + dy * dy >= ACTIVATION_DISTANCE_SQUARED;
    }

    static void drawGhost(GuiGraphicsExtractor graphics, double mouseX, double mouseY,
                          double grabOffsetX, double grabOffsetY,
                          int width, int height, int screenWidth, int screenHeight,
                          java.util.function.Consumer<GhostRect> contentRenderer) {
        if (graphics == null || width <= 0 || height <= 0) return;
        // Keeps a 2-pixel margin from the screen edges. The Math.max stops the upper bound falling
        // below 2: a ghost 120 wide on a 100-wide screen gives max(2, -22), so it is pinned at x
        // 2.
        int ghostX = clamp((int) Math.round(mouseX - grabOffsetX), 2, Math.max(2, screenWidth - width - 2));
        int ghostY = clamp((int) Math.round(mouseY - grabOffsetY), 2, Math.max(2, screenHeight - height - 2));
        GhostRect rect = new GhostRect(ghostX, ghostY, width, height);
        graphics.pose().pushMatrix();
        graphics.nextStratum();
        // The translucent shadow is offset 3 pixels down and right and drawn before the card, so
        // it shows only along two edges.
        graphics.fill(ghostX + 3, ghostY + 3, ghostX + width + 3, ghostY + height + 3, 0x66000000);
        // A flat fill and outline are used only when the skin renderer reports that it drew no
        // card.
        if (!DrmUiSkinRenderer.drawClientListCard(graphics, ghostX, ghostY, width, height, true, true)) {
            graphics.fill(ghostX, ghostY, ghostX + width, ghostY + height, 0xF0233758);
            graphics.outline(ghostX, ghostY, width, height, 0xFF9DC5FF);
        }
        if (contentRenderer != null) contentRenderer.accept(rect);
        graphics.pose().popMatrix();
    }

    /**
     * Draws a 2-pixel line centred on markerY, with 4-by-6 end caps flush with both ends of the
     * line.
     */
    static void drawInsertionMarker(GuiGraphicsExtractor graphics, int x, int markerY, int width) {
        if (graphics == null || width <= 0) return;
        graphics.fill(x, markerY - 1, x + width, markerY + 1, 0xFFA7FF70);
        graphics.fill(x, markerY - 3, x + 4, markerY + 3, 0xFFA7FF70);
        graphics.fill(x + width - 4, markerY - 3, x + width, markerY + 3, 0xFFA7FF70);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    record GhostRect(int x, int y, int width, int height) {
    }
}
