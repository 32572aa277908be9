/*
 * Lets the scene runtime take over parts of rendering. While it is active, a Double-returning
 * method yields the scene pose's field of view and three other hooked methods are skipped; after
 * one more method returns, the world preview is captured.
 */
package net.lorvifen.gameeditor.mixin.client;

import net.lorvifen.gameeditor.client.SceneClientRuntime;
import net.lorvifen.gameeditor.client.SceneWorldPreview;
import net.lorvifen.gameeditor.scene.SceneDocument;
import net.minecraft.client.Camera;
import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = GameRenderer.class, remap = false)
abstract class SceneGameRendererMixin {

    @Inject(method = "m_109141_", at = @At("RETURN"), cancellable = true)
    private void lorvifen$sceneFov(Camera camera, float partialTick, boolean changingFov, CallbackInfoReturnable<Double> callback) {
        SceneDocument.Pose pose = SceneClientRuntime.lastPose();
        // A leftover last pose is ignored once the runtime is inactive, and an active runtime
        // without a pose keeps the original value.
        if (SceneClientRuntime.active() && pose != null)
            callback.setReturnValue(pose.fov());
    }

    @Inject(method = {
            "m_109117_",
            "m_109138_",
            "m_109120_"
    }, at = @At("HEAD"), cancellable = true)
    private void lorvifen$sceneSuppressCameraEffects(CallbackInfo ci) {
        if (SceneClientRuntime.active())
            ci.cancel();
    }

    @Inject(method = "m_109089_", at = @At("RETURN"))
    private void lorvifen$captureSceneWorld(CallbackInfo ci) {
        // Runs on every return, whether or not a scene is active.
        SceneWorldPreview.capture();
    }
}
