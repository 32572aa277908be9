/*
 * After keyboard input is read, clears it whenever the scene runtime locks input, so the inherited
 * Input state keeps none of the player's key presses.
 */
package net.lorvifen.gameeditor.mixin.client;

import net.lorvifen.gameeditor.client.SceneClientRuntime;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.KeyboardInput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = KeyboardInput.class, remap = false)
abstract class SceneInputMixin extends Input {

    @Inject(method = "m_214106_", at = @At("RETURN"))
    private void lorvifen$sceneInput(boolean slowDown, float slowDownFactor, CallbackInfo ci) {
        if (!SceneClientRuntime.locksInput())
            return;
        // Two float fields go to zero and six boolean fields to false.
        f_108567_ = 0f;
        f_108566_ = 0f;
        f_108572_ = false;
        f_108573_ = false;
        f_108568_ = false;
        f_108569_ = false;
        f_108570_ = false;
        f_108571_ = false;
    }
}
