/*
 * Blocks player keyboard input during scenes. After each keyboard input tick, if the scene runtime
 * locks input, the key state and the movement vector inherited from ClientInput are reset to empty
 * and zero.
 */
package net.lorvifen.gameeditor.mixin;

import net.lorvifen.gameeditor.client.SceneClientRuntime;
import net.minecraft.client.player.ClientInput;
import net.minecraft.client.player.KeyboardInput;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.Vec2;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(KeyboardInput.class)
abstract class SceneInputMixin extends ClientInput {
    @Inject(method = "tick", at = @At("RETURN"))
    private void lorvifen$sceneInput(CallbackInfo ci) {
        if (SceneClientRuntime.locksInput()) {
            // Runs at return, so it overwrites whatever the tick just read from the keys.
            keyPresses = Input.EMPTY;
            moveVector = Vec2.ZERO;
        }
    }
}
