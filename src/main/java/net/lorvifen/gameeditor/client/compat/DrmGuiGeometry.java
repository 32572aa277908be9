/*
 * Builds GUI quads straight into the extraction's render state. A colour packed from float
 * channels is multiplied by the current tint. The four vertices are passed through the pose to get
 * a pixel bounding box, which is clipped by the active scissor. Surviving quads are submitted as
 * render-state elements that write their vertices later. Textured quads resolve the texture
 * through the texture manager and use the textured pipeline; untextured ones use the plain GUI
 * pipeline.
 */
package net.lorvifen.gameeditor.client.compat;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fc;
import org.joml.Vector2f;

/** GUI-space quad helpers. */
public final class DrmGuiGeometry {
    private DrmGuiGeometry() {}

    /**
     * Packs ARGB with alpha in the top byte; (1, 0.5, 0, 1) gives channels 255, 128, 0, 255, which
     * is 0xFFFF8000.
     */
    public static int color(float red, float green, float blue, float alpha) {
        return channel(alpha) << 24 | channel(red) << 16 | channel(green) << 8 | channel(blue);
    }

    private static int channel(float value) {
        // Clamping to 0..1 before scaling keeps each channel within 0..255, so it cannot spill
        // into the neighbouring byte.
        return Math.round(Math.max(0f, Math.min(1f, value)) * 255f);
    }

    /**
     * Appends a quad to the current GUI stratum. {@code xyuv} holds x,y,u,v for each of the four
     * vertices. A null texture draws an untextured quad.
     */
    public static void quad(GuiGraphicsExtractor graphics, Identifier texture,
            Matrix3x2fc pose, float[] xyuv, int argb) {
        if (xyuv.length != 16) throw new IllegalArgumentException("GUI quad requires four xyuv vertices");
        DrmGuiExtraction access = (DrmGuiExtraction) graphics;
        // The tint is folded in at submission time, so changing it later leaves quads already
        // added unaffected.
        argb = DrmGuiTint.multiply(argb, access.drm$tint());
        // The array and the pose are copied so the stored element does not change if the caller
        // reuses them before the frame is drawn.
        float[] vertices = xyuv.clone();
        Matrix3x2f transformed = new Matrix3x2f(pose);
        // Axis-aligned bounds of the transformed corners, which enclose the whole quad even under
        // rotation or shear.
        float minX = Float.POSITIVE_INFINITY, minY = minX, maxX = Float.NEGATIVE_INFINITY, maxY = maxX;
        for (int index = 0; index < 16; index += 4) {
            Vector2f point = transformed.transformPosition(vertices[index], vertices[index + 1], new Vector2f());
            minX = Math.min(minX, point.x);
            minY = Math.min(minY, point.y);
            maxX = Math.max(maxX, point.x);
            maxY = Math.max(maxY, point.y);
        }
        // Flooring the minimum and ceiling the maximum covers partly touched pixels: corners from
        // x 1.5 to 3.2 give x 1 and width 3.
        ScreenRectangle bounds = new ScreenRectangle((int) Math.floor(minX), (int) Math.floor(minY),
                (int) Math.ceil(maxX) - (int) Math.floor(minX), (int) Math.ceil(maxY) - (int) Math.floor(minY));
        ScreenRectangle scissor = access.drm$scissor();
        if (scissor != null) bounds = bounds.intersection(scissor);
        // Quads that are empty, clipped away or fully transparent after tinting are dropped
        // instead of submitted.
        if (bounds == null || bounds.width() == 0 || bounds.height() == 0 || argb >>> 24 == 0) return;
        TextureSetup textureSetup = TextureSetup.noTexture();
        RenderPipeline pipeline = RenderPipelines.GUI;
        if (texture != null) {
            AbstractTexture resolved = Minecraft.getInstance().getTextureManager().getTexture(texture);
            textureSetup = TextureSetup.singleTexture(resolved.getTextureView(), resolved.getSampler());
            pipeline = RenderPipelines.GUI_TEXTURED;
        }
        // The vertices keep their untransformed positions; buildVertices applies the stored pose
        // when writing them.
        access.drm$guiState().addGuiElement(new Quad(transformed, vertices, argb, pipeline, textureSetup, scissor, bounds));
    }

    private record Quad(Matrix3x2f pose, float[] vertices, int color,
                        RenderPipeline pipeline, TextureSetup textureSetup,
                        ScreenRectangle scissorArea, ScreenRectangle bounds)
            implements GuiElementRenderState {
        @Override
        public void buildVertices(VertexConsumer output) {
            for (int index = 0; index < 16; index += 4) {
                var vertex = output.addVertexWith2DPose(pose, vertices[index], vertices[index + 1]);
                // UVs are written only for the textured pipeline; the plain pipeline gets position
                // and colour only.
                if (pipeline == RenderPipelines.GUI_TEXTURED) vertex.setUv(vertices[index + 2], vertices[index + 3]);
                vertex.setColor(color);
            }
        }
    }
}
