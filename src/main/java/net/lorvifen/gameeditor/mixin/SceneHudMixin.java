/*
 * Draws the scene overlay through SceneClientRuntime.renderUnlocked on the HUD. When the scene
 * hides the HUD, the overlay is drawn at the head and vanilla HUD extraction is cancelled.
 * Otherwise vanilla runs first and the overlay is drawn on top at return.
 */
package net.lorvifen.gameeditor.mixin;

import net.lorvifen.gameeditor.client.SceneClientRuntime;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Hud;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Hud.class)
abstract class SceneHudMixin {
    @Inject(method = "extractRenderState", at = @At("HEAD"), cancellable = true)
    private void lorvifen$sceneHud(GuiGraphicsExtractor g, DeltaTracker delta, CallbackInfo ci) {
        if (SceneClientRuntime.hidesHud()) {
            SceneClientRuntime.renderUnlocked(g, delta.getGameTimeDeltaPartialTick(false));
            ci.cancel();
        }
    }

    @Inject(method = "extractRenderState", at = @At("RETURN"))
    private void lorvifen$sceneOverlay(GuiGraphicsExtractor g, DeltaTracker delta, CallbackInfo ci) {
        // The negated check pairs with the head injection, so one pass does not draw the overlay
        // twice.
        if (!SceneClientRuntime.hidesHud()) {
            SceneClientRuntime.renderUnlocked(g, delta.getGameTimeDeltaPartialTick(false));
        }
    }
}
