// Stand-in for Minecraft's SoundManager: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;

/**
 * The known sounds and the ones playing. Nothing is heard: a sound plays until stopped (or, if
 * tickable, until it stops itself), and a listener (the host) hears each play.
 */
public class SoundManager {
    private final Set<Identifier> known = new LinkedHashSet<>();
    private final List<SoundInstance> playing = new ArrayList<>();
    private Consumer<SoundInstance> listener = sound -> {};

    /** Makes a sound known, as loading the sound definitions does. */
    public void register(Identifier sound) { known.add(sound); }

    public WeighedSoundEvents getSoundEvent(Identifier sound) {
        return known.contains(sound) ? new WeighedSoundEvents(sound) : null;
    }

    public Collection<Identifier> getAvailableSounds() { return Collections.unmodifiableSet(known); }

    public void play(SoundInstance sound) {
        playing.add(sound);
        listener.accept(sound);
    }

    public boolean isActive(SoundInstance sound) { return playing.contains(sound); }

    public void stop(SoundInstance sound) { playing.remove(sound); }

    public void stop() { playing.clear(); }

    /** Stops the playing sounds with this location (any, for null) and source (any, for null). */
    public void stop(Identifier sound, SoundSource source) {
        playing.removeIf(s -> (sound == null || sound.equals(s.getIdentifier())) && (source == null || source == s.getSource()));
    }

    public List<SoundInstance> playing() { return Collections.unmodifiableList(playing); }

    /** Ticks the tickable sounds and drops the ones that stopped. */
    public void tick() {
        for (SoundInstance sound : List.copyOf(playing)) {
            if (sound instanceof TickableSoundInstance tickable) {
                tickable.tick();
                if (tickable.isStopped()) playing.remove(sound);
            }
        }
    }

    public void setListener(Consumer<SoundInstance> listener) { this.listener = listener; }
}
