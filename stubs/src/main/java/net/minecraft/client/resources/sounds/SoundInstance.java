// Stand-in for Minecraft's SoundInstance: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;

/** One playing of a sound. */
public interface SoundInstance {
    Identifier getIdentifier();
    SoundSource getSource();
    float getVolume();
    float getPitch();
    boolean isLooping();
    boolean isRelative();
    Attenuation getAttenuation();

    enum Attenuation {
        NONE, LINEAR
    }
}
