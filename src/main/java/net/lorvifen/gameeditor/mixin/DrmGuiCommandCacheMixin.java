/*
 * Mirrors calls that change a GuiRenderState into DrmGuiCommandCache. At the head of each of the
 * seven hooked methods, it records a command that repeats the same call on whatever state it is
 * given. Nothing is cancelled, so vanilla still performs each call right after it is recorded, and
 * commands are recorded in the order the calls arrive.
 */
package net.lorvifen.gameeditor.mixin;

import net.lorvifen.gameeditor.client.compat.DrmGuiCommandCache;
import net.minecraft.client.renderer.state.gui.BlitRenderState;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;
import net.minecraft.client.renderer.state.gui.GuiItemRenderState;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.renderer.state.gui.GuiTextRenderState;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GuiRenderState.class)
abstract class DrmGuiCommandCacheMixin {
    @Inject(method = "nextStratum", at = @At("HEAD"))
    private void drm$stratum(CallbackInfo ci) {
        // The first argument is the state being changed. The command takes its target state as a
        // parameter, so it is not bound to this instance.
        DrmGuiCommandCache.record((GuiRenderState) (Object) this, GuiRenderState::nextStratum);
    }

    @Inject(method = "blurBeforeThisStratum", at = @At("HEAD"))
    private void drm$blur(CallbackInfo ci) {
        DrmGuiCommandCache.record((GuiRenderState) (Object) this, GuiRenderState::blurBeforeThisStratum);
    }

    @Inject(method = "addGuiElement", at = @At("HEAD"))
    private void drm$element(GuiElementRenderState value, CallbackInfo ci) {
        // The lambda captures the argument reference, so a repeated call adds the very same
        // element object rather than a copy.
        DrmGuiCommandCache.record((GuiRenderState) (Object) this, state -> state.addGuiElement(value));
    }

    @Inject(method = "addItem", at = @At("HEAD"))
    private void drm$item(GuiItemRenderState value, CallbackInfo ci) {
        DrmGuiCommandCache.record((GuiRenderState) (Object) this, state -> state.addItem(value));
    }

    @Inject(method = "addText", at = @At("HEAD"))
    private void drm$text(GuiTextRenderState value, CallbackInfo ci) {
        DrmGuiCommandCache.record((GuiRenderState) (Object) this, state -> state.addText(value));
    }

    @Inject(method = "addPicturesInPictureState", at = @At("HEAD"))
    private void drm$pip(PictureInPictureRenderState value, CallbackInfo ci) {
        DrmGuiCommandCache.record((GuiRenderState) (Object) this, state -> state.addPicturesInPictureState(value));
    }

    @Inject(method = "addBlitToCurrentLayer", at = @At("HEAD"))
    private void drm$blit(BlitRenderState value, CallbackInfo ci) {
        DrmGuiCommandCache.record((GuiRenderState) (Object) this, state -> state.addBlitToCurrentLayer(value));
    }
}
