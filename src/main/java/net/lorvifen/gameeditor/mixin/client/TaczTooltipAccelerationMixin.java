/*
 * Makes the shouldAccelerate method of the target class return false whenever TooltipModelCapture
 * reports an active capture; outside a capture the method runs and returns its own result.
 */
package net.lorvifen.gameeditor.mixin.client;

import net.lorvifen.gameeditor.client.TooltipModelCapture;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.tacz.guns.compat.ar.ARCompat", remap = false)
public abstract class TaczTooltipAccelerationMixin {

    @Inject(method = "shouldAccelerate", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private static void lorvifen$captureCpuGeometry(CallbackInfoReturnable<Boolean> callbackInfo) {
        if (TooltipModelCapture.active()) {
            callbackInfo.setReturnValue(false);
        }
    }
}
