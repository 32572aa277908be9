/*
 * Short-circuits the target class's endBatch method to return true while TooltipModelCapture is
 * active, so its own body is skipped during a capture and runs unchanged otherwise.
 */
package net.lorvifen.gameeditor.mixin.client;

import net.lorvifen.gameeditor.client.TooltipModelCapture;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.tacz.guns.compat.oculus.OculusCompat", remap = false)
public abstract class TaczTooltipFlushMixin {

    @Inject(method = "endBatch", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private static void lorvifen$deferCapturedBatch(CallbackInfoReturnable<Boolean> callbackInfo) {
        if (TooltipModelCapture.active()) {
            // Setting a return value at HEAD on a cancellable injection ends the call before any
            // of the original method's code runs.
            callbackInfo.setReturnValue(true);
        }
    }
}
