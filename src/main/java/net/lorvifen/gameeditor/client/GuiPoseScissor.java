package net.lorvifen.gameeditor.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;

import org.joml.Matrix3x2fc;

/**
 * Scissors for rectangles given in the current pose's coordinates. The caller disables the
 * scissor again with GuiGraphicsExtractor.disableScissor.
 */
public final class GuiPoseScissor {
    private GuiPoseScissor() {
    }

    /** Clips to x, y, width, height as drawn under the current pose; a negative size clips everything. */
    public static void push(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        graphics.enableScissor(x, y, x + Math.max(0, width), y + Math.max(0, height));
    }

    /**
     * The screen rectangle covered by x, y, width, height under the pose, as {left, top, right,
     * bottom}, widened to whole pixels.
     */
    public static int[] bounds(Matrix3x2fc pose, int x, int y, int width, int height) {
        ScreenRectangle rect = new ScreenRectangle(x, y, Math.max(0, width), Math.max(0, height)).transformMaxBounds(pose);
        return new int[] {rect.left(), rect.top(), rect.right(), rect.bottom()};
    }
}
