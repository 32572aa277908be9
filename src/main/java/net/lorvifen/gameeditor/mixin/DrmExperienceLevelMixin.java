/*
 * Hides the experience level number drawn through the contextual bar interface by cancelling its
 * static extraction method at the start whenever the HUD override runtime marks the level hidden.
 */
package net.lorvifen.gameeditor.mixin;

import net.lorvifen.gameeditor.client.VanillaHudOverrideRuntime;
import net.minecraft.client.gui.contextualbar.ContextualBar;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ContextualBar.class)
interface DrmExperienceLevelMixin {
    @Inject(method = "extractExperienceLevel", at = @At("HEAD"), cancellable = true)
    private static void drm$level(CallbackInfo ci) {
        if (VanillaHudOverrideRuntime.shouldHide(VanillaHudOverrideRuntime.VanillaElement.EXPERIENCE_LEVEL)) {
            ci.cancel();
        }
    }
}
