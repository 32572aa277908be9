/*
 * On the client, changes key mappings in three ways. The lock-on mapping is moved into the RPG
 * maker category when it is constructed. A disabled mapping never reports a click, and any same()
 * comparison involving a disabled mapping returns false.
 */
package net.lorvifen.gameeditor.mixin;

import net.lorvifen.gameeditor.client.DrmKeybindSettings;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_304;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(class_304.class)
public abstract class DrmKeyMappingConflictMixin {
	@Shadow private int field_1661;
	/**
	 * Mutable lets the category, which is final in the mapping, be reassigned after construction.
	 */
	@Shadow @Final @Mutable private String field_1659;

	/**
	 * Runs at the return of the constructor, after the key name is set. Only the exact lock_on
	 * name is regrouped.
	 */
	@Inject(method = "<init>", at = @At("RETURN"))
	private void drm$groupAddonKey(CallbackInfo callback) {
		class_304 self = (class_304) (Object) this;
		if ("key.lorvifen_battleworks.lock_on".equals(self.method_1431())) {
			field_1659 = "key.categories.lorvifen_rpg_maker";
		}
	}

	@Inject(method = "consumeClick", at = @At("HEAD"), cancellable = true)
	private void drm$ignoreDisabledClick(CallbackInfoReturnable<Boolean> callback) {
		class_304 self = (class_304) (Object) this;
		if (DrmKeybindSettings.isDisabledKey(self.method_1431())) {
			// Resets field_1661 to zero and then cancels with false, so the original consumeClick
			// body never runs for a disabled mapping.
			field_1661 = 0;
			callback.setReturnValue(false);
		}
	}

	@Inject(method = "same", at = @At("HEAD"), cancellable = true)
	private void drm$ignoreDisabledMapping(class_304 other, CallbackInfoReturnable<Boolean> callback) {
		class_304 self = (class_304) (Object) this;
		if (DrmKeybindSettings.isDisabledKey(self.method_1431())
				|| other != null && DrmKeybindSettings.isDisabledKey(other.method_1431())) {
			callback.setReturnValue(false);
		}
	}
}
