/*
 * After each key-bind list entry is constructed, the entry's label is rebuilt if
 * DrmKeybindSettings reports its key as disabled. The new label is the translated key name, a
 * space, and then a red translated suffix. Entries for other keys keep the label that the
 * constructor set.
 */
package net.lorvifen.gameeditor.mixin.client;

import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.client.DrmKeybindSettings;
import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.screens.options.controls.KeyBindsList;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(KeyBindsList.KeyEntry.class)
public abstract class DrmKeyBindsListEntryMixin {
    @Shadow @Final private KeyMapping key;
    @Shadow @Final @Mutable private Component name;

    /**
     * 無効化されたキーの Keybind GUI ラベルに無効表示を付ける。
     *
     * @param owner KeyBindsList
     * @param key KeyMapping
     * @param originalName 元のラベル（未使用）
     * @param ci CallbackInfo
     */
    @Inject(method = "<init>", at = @At("TAIL"))
    private void drm$markConfigDisabled(KeyBindsList owner, KeyMapping key, Component originalName, CallbackInfo ci) {
        // The lookup uses the shadowed field's name, which is the mapping's translation key
        // string. The constructor's key parameter and the original label are not consulted.
        if (!DrmKeybindSettings.isDisabledKey(this.key.getName())) return;
        // The key's name is passed both as the key to translate and as the fallback text, and a
        // trailing space separates it from the suffix.
        MutableComponent base = LorvifenGameEditorText.literal(LorvifenGameEditorText.translateOrFallback(this.key.getName(), this.key.getName()) + " ");
        MutableComponent suffix = LorvifenGameEditorText.formatted(LorvifenGameEditorText.translatable("lorvifen.keybind.config_disabled"), ChatFormatting.RED);
        this.name = LorvifenGameEditorText.append(base, suffix);
    }
}
