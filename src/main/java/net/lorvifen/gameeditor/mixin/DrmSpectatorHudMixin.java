/*
 * Hides parts of the spectator HUD according to the HUD override runtime. The spectator hotbar
 * follows the HOTBAR setting and the action text follows ITEM_NAME, and each is cancelled at the
 * head of its extraction method.
 */
package net.lorvifen.gameeditor.mixin;

import net.lorvifen.gameeditor.client.VanillaHudOverrideRuntime;
import net.minecraft.client.gui.components.spectator.SpectatorGui;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(SpectatorGui.class)
abstract class DrmSpectatorHudMixin {
    @Inject(method = "extractHotbar", at = @At("HEAD"), cancellable = true)
    private void drm$hotbar(CallbackInfo ci) {
        if (VanillaHudOverrideRuntime.shouldHide(VanillaHudOverrideRuntime.VanillaElement.HOTBAR)) {
            ci.cancel();
        }
    }

    /**
     * The action text shares the ITEM_NAME switch, so hiding item names hides this text too.
     */
    @Inject(method = "extractAction", at = @At("HEAD"), cancellable = true)
    private void drm$name(CallbackInfo ci) {
        if (VanillaHudOverrideRuntime.shouldHide(VanillaHudOverrideRuntime.VanillaElement.ITEM_NAME)) {
            ci.cancel();
        }
    }
}
