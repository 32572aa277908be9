/*
 * Cancels calls to the target's enableItemEntityStencilTest and disableItemEntityStencilTest while
 * TooltipModelCapture is active, so neither method body runs during a capture; outside a capture
 * both behave as before.
 */
package net.lorvifen.gameeditor.mixin.client;

import net.lorvifen.gameeditor.client.TooltipModelCapture;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.tacz.guns.util.RenderHelper", remap = false)
public abstract class TaczTooltipStencilMixin {

    /**
     * One handler serves both methods; they return nothing, so a plain CallbackInfo suffices, and
     * require = 0 tolerates either method being absent.
     */
    @Inject(
            method = {"enableItemEntityStencilTest", "disableItemEntityStencilTest"},
            at = @At("HEAD"),
            cancellable = true,
            remap = false,
            require = 0
    )
    private static void lorvifen$leaveGuiStencilAlone(CallbackInfo callbackInfo) {
        if (TooltipModelCapture.active()) {
            callbackInfo.cancel();
        }
    }
}
