// Stand-in for Minecraft's PictureInPictureRenderState: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.client.renderer.state.gui.pip;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.state.gui.GuiRenderState;

import org.joml.Matrix3x2fc;

/** Something drawn into its own texture and shown in a GUI rectangle (items, entities, models). */
public interface PictureInPictureRenderState {
    int x0();
    int y0();
    int x1();
    int y1();
    float scale();
    Matrix3x2fc pose();
    ScreenRectangle scissorArea();
    ScreenRectangle bounds();

    /** The on-screen rectangle after the pose, cut to the scissor; null when nothing is left. */
    static ScreenRectangle getBounds(int x0, int y0, int x1, int y1, Matrix3x2fc pose, ScreenRectangle scissor) {
        return GuiRenderState.bounds(x0, y0, x1, y1, pose, scissor);
    }
}
