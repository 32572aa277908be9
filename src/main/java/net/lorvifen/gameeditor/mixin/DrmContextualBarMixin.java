/*
 * Hides the experience bar and the jumpable-vehicle bar. One injection, shared by both classes,
 * cancels their background and render-state extraction when the HUD override runtime hides the
 * matching element.
 */
package net.lorvifen.gameeditor.mixin;

import net.lorvifen.gameeditor.client.VanillaHudOverrideRuntime;
import net.minecraft.client.gui.contextualbar.ExperienceBar;
import net.minecraft.client.gui.contextualbar.JumpableVehicleBar;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin({ExperienceBar.class, JumpableVehicleBar.class})
abstract class DrmContextualBarMixin {
    @Inject(method = {"extractBackground", "extractRenderState"}, at = @At("HEAD"), cancellable = true)
    private void drm$bar(CallbackInfo ci) {
        // The shared handler tells the two targets apart by runtime type, and anything that is not
        // an ExperienceBar is treated as the jump bar.
        VanillaHudOverrideRuntime.VanillaElement element = (Object) this instanceof ExperienceBar
                ? VanillaHudOverrideRuntime.VanillaElement.EXPERIENCE_BAR
                : VanillaHudOverrideRuntime.VanillaElement.JUMP_BAR;
        if (VanillaHudOverrideRuntime.shouldHide(element)) {
            ci.cancel();
        }
    }
}
