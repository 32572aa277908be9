/*
 * On the client, relabels a key-binding list entry whose mapping DrmKeybindSettings reports as
 * disabled. After the entry is built, its display name becomes the mapping's translated name, a
 * space, and a styled "config disabled" tag.
 */
package net.lorvifen.gameeditor.mixin;

import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.client.DrmKeybindSettings;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_459;
import net.minecraft.class_5250;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_459.class_462.class)
public abstract class DrmKeyBindsListEntryMixin {
	@Shadow @Final private class_304 field_2740;
	/**
	 * Mutable lets the constructor hook overwrite this final name field after the original
	 * constructor has set it.
	 */
	@Shadow @Final @Mutable private class_2561 field_2741;

	@Inject(method = "<init>", at = @At("TAIL"))
	private void drm$markConfigDisabled(
			class_459 parent,
			class_304 binding,
			class_2561 name,
			CallbackInfo callback
	) {
		// Enabled mappings keep the name the constructor already assigned.
		if (!DrmKeybindSettings.isDisabledKey(field_2740.method_1431())) {
			return;
		}
		// The key name is passed as both key and fallback, so an untranslated key shows its raw
		// name.
		class_5250 disabledName = LorvifenGameEditorText.literal(
				LorvifenGameEditorText.translateOrFallback(field_2740.method_1431(), field_2740.method_1431()) + " ");
		field_2741 = disabledName.method_10852(LorvifenGameEditorText.translatable("lorvifen.keybind.config_disabled")
				.method_27692(class_124.field_1061));
	}
}
