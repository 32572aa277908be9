/*
 * Hooks Screen.renderWithTooltip at its start and at its return, and Screen.removed at its start,
 * passing the current screen (and, for rendering, the GuiGraphics) to DrmTextureGuiFrameCache. The
 * cache decides at the start of each render whether the frame is drawn at all, and it is told when
 * the screen is closed.
 */
package net.lorvifen.gameeditor.mixin;

import net.lorvifen.gameeditor.client.DrmTextureGuiFrameCache;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Screen.class)
abstract class ScreenRenderCacheMixin {
    @Inject(method = "renderWithTooltip", at = @At("HEAD"), cancellable = true)
    private void lorvifen_rpg_maker$reuseTextureFrame(
            GuiGraphics graphics,
            int mouseX,
            int mouseY,
            float partialTick,
            CallbackInfo callback
    ) {
        // When beforeRender returns true, renderWithTooltip is cancelled before its body runs, so
        // the screen does not draw that frame. Otherwise rendering proceeds and afterRender
        // receives the same graphics object at the return.
        if (DrmTextureGuiFrameCache.beforeRender((Screen) (Object) this, graphics)) {
            callback.cancel();
        }
    }

    @Inject(method = "renderWithTooltip", at = @At("RETURN"))
    private void lorvifen_rpg_maker$captureTextureFrame(
            GuiGraphics graphics,
            int mouseX,
            int mouseY,
            float partialTick,
            CallbackInfo callback
    ) {
        DrmTextureGuiFrameCache.afterRender((Screen) (Object) this, graphics);
    }

    @Inject(method = "removed", at = @At("HEAD"))
    private void lorvifen_rpg_maker$releaseTextureFrame(CallbackInfo callback) {
        DrmTextureGuiFrameCache.onScreenClosing((Screen) (Object) this);
    }
}
