// Stand-in for Minecraft's TickableSoundInstance: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.client.resources.sounds;

public interface TickableSoundInstance extends SoundInstance {
    boolean isStopped();

    void tick();
}
