// Stand-in for Minecraft's KeyboardInput: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.client.player;

import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.Vec2;

/** Movement from the keyboard; no movement keys are bound here, so each tick reads all keys up. */
public class KeyboardInput extends ClientInput {
    @Override
    public void tick() {
        keyPresses = Input.EMPTY;
        moveVector = Vec2.ZERO;
    }
}
