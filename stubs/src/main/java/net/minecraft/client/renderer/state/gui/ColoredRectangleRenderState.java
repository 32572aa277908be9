// Stand-in for Minecraft's ColoredRectangleRenderState: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.client.renderer.state.gui;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;

import org.joml.Matrix3x2fc;

/** A filled rectangle, optionally a vertical gradient from col1 (top) to col2 (bottom). */
public record ColoredRectangleRenderState(RenderPipeline pipeline, TextureSetup textureSetup, Matrix3x2fc pose,
        int x0, int y0, int x1, int y1, int col1, int col2, ScreenRectangle scissorArea, ScreenRectangle bounds)
        implements GuiElementRenderState {
    public ColoredRectangleRenderState(RenderPipeline pipeline, TextureSetup textureSetup, Matrix3x2fc pose,
            int x0, int y0, int x1, int y1, int col1, int col2, ScreenRectangle scissorArea) {
        this(pipeline, textureSetup, pose, x0, y0, x1, y1, col1, col2, scissorArea,
                GuiRenderState.bounds(x0, y0, x1, y1, pose, scissorArea));
    }

    @Override
    public void buildVertices(VertexConsumer output) {
        output.addVertexWith2DPose(pose, x0, y0).setColor(col1);
        output.addVertexWith2DPose(pose, x0, y1).setColor(col2);
        output.addVertexWith2DPose(pose, x1, y1).setColor(col2);
        output.addVertexWith2DPose(pose, x1, y0).setColor(col1);
    }
}
