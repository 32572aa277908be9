/*
 * Draws a rectangle that repeats a source region of a texture a whole or fractional number of
 * times, through a custom render pipeline derived from the standard textured GUI pipeline. draw
 * checks the sizes, snapshots the current pose, clips the screen bounds against the active scissor
 * and queues a Tile on the GUI render state. Tile emits one quad whose first texture coordinate
 * runs from 0 to the repeat count, while the second and third carry the source rectangle unchanged
 * on every vertex for the gui_tile shader program.
 */
package net.lorvifen.gameeditor.client;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.vertex.VertexFormat;

import java.util.Optional;

import net.lorvifen.gameeditor.client.compat.DrmGuiExtraction;
import net.lorvifen.gameeditor.mixin.DrmRenderPipelineAccessor;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3x2f;

/** Exact tiling renderer for the editor GUI. */
final class GuiTiledTextureRenderer {
    private static final Identifier PROGRAM = Identifier.fromNamespaceAndPath(
            "lorvifen_rpg_maker",
            "core/gui_tile"
    );
    /**
     * UV1 and UV2 are unsigned 16-bit pairs, so sx, sy, sw and sh must lie within 0..65535.
     */
    private static final VertexFormat FORMAT = VertexFormat.builder(0)
            .addAttribute("Position", GpuFormat.RGB32_FLOAT)
            .addAttribute("UV0", GpuFormat.RG32_FLOAT)
            .addAttribute("Color", GpuFormat.RGBA8_UNORM)
            .addAttribute("UV1", GpuFormat.RG16_UINT)
            .addAttribute("UV2", GpuFormat.RG16_UINT)
            .build();
    /**
     * Built and registered once, during class initialization.
     */
    private static final RenderPipeline PIPELINE = createPipeline();

    private GuiTiledTextureRenderer() {
    }

    /**
     * The body is empty; calling it triggers class initialization, which builds and registers
     * PIPELINE.
     */
    static void bootstrap() {
    }

    private static RenderPipeline createPipeline() {
        // Copies cull mode, topology, the first color target, the depth-stencil state and the bind
        // group layouts from the textured GUI pipeline, so only the shaders and the vertex format
        // differ.
        RenderPipeline base = RenderPipelines.GUI_TEXTURED;
        RenderPipeline.Builder builder = RenderPipeline.builder()
                .withLocation(Identifier.fromNamespaceAndPath(
                        "lorvifen_rpg_maker",
                        "pipeline/gui_tile"
                ))
                .withVertexShader(PROGRAM)
                .withFragmentShader(PROGRAM)
                .withCull(base.isCull())
                .withVertexBinding(0, FORMAT)
                .withPrimitiveTopology(base.getPrimitiveTopology())
                .withColorTargetState(base.getColorTargetStates().getFirst())
                .withDepthStencilState(Optional.ofNullable(base.getDepthStencilState()));
        for (BindGroupLayout group : base.getBindGroupLayouts()) builder.withBindGroupLayout(group);
        // The value returned by the accessor's drm$register becomes PIPELINE.
        return DrmRenderPipelineAccessor.drm$register(builder.build());
    }

    static void draw(
            GuiGraphicsExtractor g,
            Identifier texture,
            int x,
            int y,
            int width,
            int height,
            int sx,
            int sy,
            int sw,
            int sh,
            int textureWidth,
            int textureHeight,
            double scaleX,
            double scaleY
    ) {
        // Empty target or source areas and non-positive scales draw nothing; the scale check also
        // keeps the repeat division below from dividing by zero.
        if (width <= 0 || height <= 0 || sw <= 0 || sh <= 0
                || scaleX <= 0.0 || scaleY <= 0.0) {
            return;
        }
        // The graphics object must implement DrmGuiExtraction, or this cast throws
        // ClassCastException.
        DrmGuiExtraction access = (DrmGuiExtraction) g;
        // Copies the pose so later changes to the graphics pose stack do not alter the queued
        // element.
        Matrix3x2f pose = new Matrix3x2f(g.pose());
        ScreenRectangle bounds = new ScreenRectangle(x, y, width, height)
                .transformMaxBounds(pose);
        ScreenRectangle scissor = access.drm$scissor();
        if (scissor != null) {
            bounds = bounds.intersection(scissor);
        }
        // A null result means the rectangle lies entirely outside the scissor, so nothing is
        // queued.
        if (bounds == null) return;
        AbstractTexture resolved = Minecraft.getInstance().getTextureManager().getTexture(texture);
        TextureSetup setup = TextureSetup.singleTexture(
                resolved.getTextureView(),
                resolved.getSampler()
        );
        // Each repeat count is the target size over the scaled source size: width 64, sw 16,
        // scaleX 2 gives 64 / 32 = 2 repeats. The current tint becomes the vertex color.
        access.drm$guiState().addGuiElement(new Tile(
                pose,
                x,
                y,
                width,
                height,
                sx,
                sy,
                sw,
                sh,
                (float) (width / (sw * scaleX)),
                (float) (height / (sh * scaleY)),
                access.drm$tint(),
                setup,
                scissor,
                bounds
        ));
    }

    private record Tile(
            Matrix3x2f pose,
            int x,
            int y,
            int w,
            int h,
            int sx,
            int sy,
            int sw,
            int sh,
            float repeatX,
            float repeatY,
            int color,
            TextureSetup textureSetup,
            ScreenRectangle scissorArea,
            ScreenRectangle bounds
    ) implements GuiElementRenderState {
        @Override
        public RenderPipeline pipeline() {
            return PIPELINE;
        }

        @Override
        public void buildVertices(VertexConsumer output) {
            // Corners run bottom-left, bottom-right, top-right, top-left; v is 0 along the top
            // edge and repeatY along the bottom, and u is 0 on the left and repeatX on the right.
            vertex(output, x, y + h, 0.0F, repeatY);
            vertex(output, x + w, y + h, repeatX, repeatY);
            vertex(output, x + w, y, repeatX, 0.0F);
            vertex(output, x, y, 0.0F, 0.0F);
        }

        private void vertex(
                VertexConsumer output,
                float px,
                float py,
                float u,
                float v
        ) {
            // Positions are transformed by the snapshotted pose.
            output.addVertexWith2DPose(pose, px, py)
                    .setUv(u, v)
                    .setColor(color)
                    .setUv1(sx, sy)
                    .setUv2(sw, sh);
        }
    }
}
