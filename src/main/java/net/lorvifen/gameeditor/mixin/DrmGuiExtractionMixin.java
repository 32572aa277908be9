/*
 * Lets outside code, through DrmGuiExtraction, read the extractor's render state, current scissor
 * and tint, and read or replace its deferred tooltip. Scissors are tracked on a private stack that
 * is pushed and popped after enableScissor and disableScissor. Each entry is transformed by the
 * pose and clipped to its parent or to the whole GUI. Plain and tiled blits have their color
 * argument multiplied by the tint before the original code uses it.
 */
package net.lorvifen.gameeditor.mixin;

import java.util.ArrayDeque;
import java.util.Deque;

import net.lorvifen.gameeditor.client.compat.DrmGuiExtraction;
import net.lorvifen.gameeditor.client.compat.DrmGuiTint;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.state.gui.GuiRenderState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GuiGraphicsExtractor.class)
abstract class DrmGuiExtractionMixin implements DrmGuiExtraction {
    @Shadow
    @Final
    private GuiRenderState guiRenderState;

    @Shadow
    private Runnable deferredTooltip;

    @Unique
    private final Deque<ScreenRectangle> drm$scissors = new ArrayDeque<>();

    /**
     * Starts at -1, with every bit set, which read as ARGB is opaque white.
     */
    @Unique
    private int drm$tint = -1;

    @Override
    public GuiRenderState drm$guiState() {
        return guiRenderState;
    }

    @Override
    public ScreenRectangle drm$scissor() {
        // Null when no scissor is active, since peekLast returns null on an empty deque.
        return drm$scissors.peekLast();
    }

    @Override
    public int drm$tint() {
        return drm$tint;
    }

    @Override
    public void drm$tint(int color) {
        drm$tint = color;
    }

    @Override
    public Runnable drm$tooltip() {
        return deferredTooltip;
    }

    @Override
    public void drm$tooltip(Runnable tooltip) {
        deferredTooltip = tooltip;
    }

    /**
     * Ordinal 4 is the fifth int in the descriptor, the one after the four floats.
     */
    @ModifyVariable(
            method = "innerBlit(Lcom/mojang/renderpearl/api/pipeline/RenderPipeline;Lcom/mojang/renderpearl/api/textures/GpuTextureView;Lcom/mojang/renderpearl/api/textures/GpuSampler;IIIIFFFFI)V",
            at = @At("HEAD"),
            argsOnly = true,
            ordinal = 4
    )
    private int drm$tintBlit(int color) {
        return DrmGuiTint.multiply(color, drm$tint);
    }

    @ModifyVariable(
            method = "innerTiledBlit",
            at = @At("HEAD"),
            argsOnly = true,
            ordinal = 6
    )
    private int drm$tintTiles(int color) {
        return DrmGuiTint.multiply(color, drm$tint);
    }

    @Inject(method = "enableScissor", at = @At("TAIL"))
    private void drm$pushScissor(int x0, int y0, int x1, int y1, CallbackInfo ci) {
        GuiGraphicsExtractor graphics = (GuiGraphicsExtractor) (Object) this;
        // Sizes clamp at zero, so x1=5 with x0=10 gives width 0 rather than -5.
        ScreenRectangle rectangle = new ScreenRectangle(x0, y0, Math.max(0, x1 - x0), Math.max(0, y1 - y0))
                .transformMaxBounds(graphics.pose());
        ScreenRectangle parent = drm$scissors.peekLast();
        if (parent == null) {
            parent = new ScreenRectangle(0, 0, graphics.guiWidth(), graphics.guiHeight());
        }
        ScreenRectangle clipped = rectangle.intersection(parent);
        // Disjoint rectangles push an empty box instead of null, which keeps one entry for each
        // enableScissor call.
        drm$scissors.addLast(clipped == null ? ScreenRectangle.empty() : clipped);
    }

    @Inject(method = "disableScissor", at = @At("TAIL"))
    private void drm$popScissor(CallbackInfo ci) {
        // Pops the matching enableScissor entry. On an empty stack, removeLast throws
        // NoSuchElementException.
        drm$scissors.removeLast();
    }
}
