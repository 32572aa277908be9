/*
 * Builds a non-looping sound at the master source from a text id and hands it to the client sound
 * manager, returning the instance, or null when nothing plays.
 */
package net.lorvifen.gameeditor.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;

/** Plays a sound by id for the local player, without distance attenuation. */
final class TeleporterSoundPlayback {
    private TeleporterSoundPlayback() {
    }

    static SoundInstance play(String rawId, float volume, float pitch) {
        Minecraft minecraft = Minecraft.getInstance();
        // Nothing plays without a local player or with a blank id.
        if (rawId == null
            || rawId.isBlank()
            || minecraft == null
            || minecraft.player == null) {
            return null;
        }
        // An id that fails to parse, or any other runtime failure while building or playing,
        // returns null instead of throwing.
        try {
            SoundInstance sound = new SimpleSoundInstance(
                Identifier.parse(rawId.trim()),
                SoundSource.MASTER,
                Math.max(0f, Math.min(4f, volume)),
                Math.max(0.05f, Math.min(2f, pitch)),
                minecraft.player.getRandom(),
                false,
                0,
                SoundInstance.Attenuation.NONE,
                0.0,
                0.0,
                0.0,
                true
            );
            minecraft.getSoundManager().play(sound);
            return sound;
        } catch (RuntimeException ignored) {
            return null;
        }
    }
}
