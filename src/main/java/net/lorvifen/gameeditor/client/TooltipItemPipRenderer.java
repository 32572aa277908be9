/*
 * Shows a captured item mesh inside GUI rendering through the picture-in-picture path. draw builds
 * a square around a center, clips it against the GUI pose and current scissor, and queues a State
 * snapshot. renderToTexture later sets item lighting, turns the axes to model orientation, applies
 * the stored rotation and lets the mesh replay itself fitted to a unit sphere.
 */
package net.lorvifen.gameeditor.client;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;

import net.lorvifen.gameeditor.client.compat.DrmGuiExtraction;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fc;
import org.joml.Quaternionf;

public final class TooltipItemPipRenderer extends PictureInPictureRenderer<TooltipItemPipRenderer.State> {
    public record State(
        int x0, int y0, int x1, int y1, float scale, Matrix3x2fc pose,
        ScreenRectangle scissorArea, ScreenRectangle bounds,
        TooltipItemMesh mesh, Quaternionf rotation
    ) implements PictureInPictureRenderState {}

    static void draw(GuiGraphicsExtractor g, TooltipItemMesh mesh, int centerX, int centerY, int size, Quaternionf rotation) {
        // Half rounds up, so size 15 gives half 8 and a 16-pixel square.
        int half = (size + 1) / 2;
        DrmGuiExtraction access = (DrmGuiExtraction) g;
        // The GUI pose and the rotation are copied so later changes by the caller do not alter the
        // queued state.
        Matrix3x2f pose = new Matrix3x2f(g.pose());
        ScreenRectangle bounds = PictureInPictureRenderState.getBounds(
            centerX - half, centerY - half, centerX + half, centerY + half, pose, access.drm$scissor());
        // A null bounds from getBounds leaves nothing to draw, so no state is queued.
        if (bounds == null) return;
        // The requested size is passed as the state's scale.
        access.drm$guiState().addPicturesInPictureState(new State(
            centerX - half, centerY - half, centerX + half, centerY + half, size,
            pose, access.drm$scissor(), bounds, mesh, new Quaternionf(rotation)));
    }

    public Class<State> getRenderStateClass() { return State.class; }
    protected String getTextureLabel() { return "DRM tooltip item"; }
    /**
     * Moves the origin to mid-height, where the fitted mesh is centered.
     */
    protected float getTranslateY(int height, int guiScale) { return height / 2.0F; }

    @Override
    protected void renderToTexture(State state, PoseStack pose, SubmitNodeCollector collector) {
        // Block-lit items get 3D item lighting, others flat item lighting.
        Minecraft.getInstance().gameRenderer.lighting().setupFor(state.mesh().usesBlockLight()
            ? Lighting.Entry.ITEMS_3D
            : Lighting.Entry.ITEMS_FLAT);
        // Flips Y and Z so GUI coordinates, with y growing downward, match model space before
        // rotating.
        pose.scale(1.0F, -1.0F, -1.0F);
        pose.rotate(state.rotation());
        state.mesh().replay(collector, pose);
    }
}
