/*
 * Ties the game renderer to scene playback. While a scene is active, hurt bob, view bob and the
 * first-person hand are skipped. Each frame, the scene world preview is captured after the level
 * renders, and retired snapshots are released once the whole frame is done.
 */
package net.lorvifen.gameeditor.mixin;

import net.lorvifen.gameeditor.client.SceneClientRuntime;
import net.lorvifen.gameeditor.client.SceneWorldPreview;
import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GameRenderer.class)
abstract class SceneGameRendererMixin {
    @Inject(method = {"bobHurt", "bobView", "renderItemInHand"}, at = @At("HEAD"), cancellable = true)
    private void lorvifen$sceneSuppressCameraEffects(CallbackInfo ci) {
        if (SceneClientRuntime.active()) {
            ci.cancel();
        }
    }

    @Inject(method = "render", at = @At("TAIL"))
    private void lorvifen$disposeSnapshots(CallbackInfo ci) {
        SceneWorldPreview.releaseRetired();
    }

    @Inject(method = "renderLevel", at = @At("RETURN"))
    private void lorvifen$captureSceneWorld(CallbackInfo ci) {
        SceneWorldPreview.capture();
    }
}
