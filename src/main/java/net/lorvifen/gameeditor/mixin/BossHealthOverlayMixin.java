/*
 * Hides the vanilla boss bar: when the overlay's render-state extraction starts, this asks the HUD
 * override runtime and cancels the call if the boss bar is marked hidden.
 */
package net.lorvifen.gameeditor.mixin;

import net.lorvifen.gameeditor.client.VanillaHudOverrideRuntime;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.BossHealthOverlay;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(BossHealthOverlay.class)
abstract class BossHealthOverlayMixin {
    @Inject(method = "extractRenderState", at = @At("HEAD"), cancellable = true)
    private void lorvifen_rpg_maker$hideBossBar(GuiGraphicsExtractor graphics, CallbackInfo callback) {
        if (VanillaHudOverrideRuntime.shouldHide(VanillaHudOverrideRuntime.VanillaElement.BOSS_BAR)) {
            // Cancelling here skips the whole method body for this frame.
            callback.cancel();
        }
    }
}
