// Stand-in for Minecraft's GuiEntityRenderState: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.client.renderer.state.gui.pip;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.entity.state.EntityRenderState;

import org.joml.Matrix3x2fc;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** An entity shown in a GUI rectangle. */
public record GuiEntityRenderState(EntityRenderState renderState, Vector3f translation, Quaternionf rotation,
        Quaternionf overrideCameraAngle, int x0, int y0, int x1, int y1, float scale, Matrix3x2fc pose,
        ScreenRectangle scissorArea, ScreenRectangle bounds) implements PictureInPictureRenderState {
}
