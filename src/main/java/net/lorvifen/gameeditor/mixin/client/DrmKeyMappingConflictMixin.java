/*
 * Changes three KeyMapping behaviours by injecting at the head of each method, and cancels the
 * vanilla body only when its own condition holds. compareTo lets LorvifenKeyCategoryOrder decide
 * category order. consumeClick reports no press for any mapping whose name DrmKeybindSettings
 * marks disabled. same never reports a conflict when either mapping is disabled. In every other
 * case the original KeyMapping logic runs unchanged.
 */
package net.lorvifen.gameeditor.mixin.client;

import net.lorvifen.gameeditor.client.LorvifenKeyCategoryOrder;
import net.lorvifen.gameeditor.client.DrmKeybindSettings;
import net.minecraft.client.KeyMapping;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(KeyMapping.class)
public abstract class DrmKeyMappingConflictMixin {

    /**
     * Shadow of the mapping's pending-press counter, so the handler can clear it directly.
     */
    @Shadow private int clickCount;

    /**
     * When LorvifenKeyCategoryOrder.compare returns null, the normal KeyMapping ordering runs; any
     * other value replaces it, so categories it knows are placed by its order.
     */
    @Inject(method = "compareTo(Lnet/minecraft/client/KeyMapping;)I", at = @At("HEAD"), cancellable = true)
    private void lorvifen$sortCategories(KeyMapping other, CallbackInfoReturnable<Integer> result) {
        // The cast through Object is needed because the mixin class is not a KeyMapping subtype at
        // compile time.
        KeyMapping self = (KeyMapping) (Object) this;
        Integer order = LorvifenKeyCategoryOrder.compare(
                self.getCategory().id().toString(),
                other.getCategory().id().toString());
        if (order != null) {
            result.setReturnValue(order);
        }
    }

    @Inject(method = "consumeClick", at = @At("HEAD"), cancellable = true)
    private void drm$ignoreDisabledClick(CallbackInfoReturnable<Boolean> result) {
        KeyMapping self = (KeyMapping) (Object) this;
        if (DrmKeybindSettings.isDisabledKey(self.getName())) {
            // Zeroing the counter discards presses queued while disabled, so they are not
            // delivered later.
            clickCount = 0;
            result.setReturnValue(false);
        }
    }

    @Inject(method = "same", at = @At("HEAD"), cancellable = true)
    private void drm$ignoreDisabledMapping(KeyMapping other, CallbackInfoReturnable<Boolean> result) {
        KeyMapping self = (KeyMapping) (Object) this;
        // Only other is null-checked, since self is always this instance; a disabled key on either
        // side makes them non-conflicting.
        if (DrmKeybindSettings.isDisabledKey(self.getName())
                || other != null && DrmKeybindSettings.isDisabledKey(other.getName())) {
            result.setReturnValue(false);
        }
    }
}
