/*
 * Keeps one copy of the game's main framebuffer and draws it letterboxed into Scene preview
 * panels. capture copies the main render target's color into a cached TextureTarget while a
 * preview is active, and replaces that target when the window size changes. draw adds a GUI blit
 * of the copy using a custom pipeline, and returns the rectangle actually covered. Replaced
 * targets are only queued by clear, and their buffers are freed when releaseRetired is called.
 */
package net.lorvifen.gameeditor.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.FilterMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.lorvifen.gameeditor.client.compat.DrmGuiExtraction;
import net.lorvifen.gameeditor.mixin.DrmRenderPipelineAccessor;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.gui.BlitRenderState;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3x2f;

/** One cached game frame, drawn scaled to fit into Scene preview viewports. */
public final class SceneWorldPreview {
    private static TextureTarget frame;
    private static final List<TextureTarget> RETIRED = new ArrayList<>();
    /**
     * Built during class initialization, so calling the empty bootstrap method is enough to create
     * and register the pipeline.
     */
    private static final RenderPipeline PIPELINE = createPipeline();

    private SceneWorldPreview() {}

    public static void bootstrap() {}

    private static RenderPipeline createPipeline() {
        RenderPipeline base = RenderPipelines.GUI_OPAQUE_TEXTURED_BACKGROUND;
        // Takes cull, vertex layout, topology, color target, depth state and bind groups from the
        // opaque GUI background pipeline, swapping only the shaders.
        var builder = RenderPipeline.builder()
                .withLocation(Identifier.fromNamespaceAndPath("lorvifen_rpg_maker", "pipeline/scene_preview"))
                .withVertexShader("core/position_tex_color")
                .withFragmentShader(Identifier.fromNamespaceAndPath("lorvifen_rpg_maker", "core/scene_preview"))
                .withCull(base.isCull())
                .withVertexBinding(0, base.getVertexFormatBinding(0))
                .withPrimitiveTopology(base.getPrimitiveTopology())
                .withColorTargetState(base.getColorTargetStates().getFirst())
                .withDepthStencilState(Optional.ofNullable(base.getDepthStencilState()));
        for (var group : base.getBindGroupLayouts()) builder.withBindGroupLayout(group);
        return DrmRenderPipelineAccessor.drm$register(builder.build());
    }

    public static void capture() {
        if (!SceneClientRuntime.previewActive()) return;
        RenderTarget main = Minecraft.getInstance().gameRenderer.mainRenderTarget();
        if (main.width <= 0 || main.height <= 0) return;
        // A size mismatch retires the old target and creates a matching one, since the copy needs
        // equal dimensions.
        if (frame == null || frame.width != main.width || frame.height != main.height) {
            clear();
            frame = new TextureTarget("DRM scene snapshot", main.width, main.height, main.getColorTexture().getFormat(), null);
        }
        frame.copyColorFrom(main);
    }

    static int[] draw(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        // Without a captured frame nothing is drawn, and the whole viewport is returned unchanged.
        if (frame == null) return new int[]{x, y, w, h};
        // Fits while keeping aspect: a 1920x1080 frame in a 400x300 viewport uses scale 0.208,
        // giving 400x225 offset down by 37.
        double scale = Math.min((double) w / frame.width, (double) h / frame.height);
        int pw = Math.max(1, (int) (frame.width * scale)), ph = Math.max(1, (int) (frame.height * scale));
        int px = x + (w - pw) / 2, py = y + (h - ph) / 2;
        var access = (DrmGuiExtraction) g;
        TextureSetup setup = TextureSetup.singleTexture(frame.getColorTextureView(),
                RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR));
        // Passing v from 1 down to 0 flips the image vertically; color -1 leaves the texture
        // untinted.
        access.drm$guiState().addGuiElement(new BlitRenderState(PIPELINE, setup, new Matrix3x2f(g.pose()),
                px, py, px + pw, py + ph, 0, 1, 1, 0, -1, access.drm$scissor()));
        return new int[]{px, py, pw, ph};
    }

    public static void clear() {
        if (frame != null) {
            // The target is only queued here; its buffers stay alive until releaseRetired destroys
            // them.
            RETIRED.add(frame);
            frame = null;
        }
    }

    public static void releaseRetired() {
        RETIRED.forEach(TextureTarget::destroyBuffers);
        RETIRED.clear();
    }
}
