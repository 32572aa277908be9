/*
 * Plays a scene's audio clips as sounds while its time advances, and is called with the current
 * time and play state. The active map holds sounds still playing, and the played set holds clips
 * already started. Together they start each clip at most once per continuous run. Pausing, seeking
 * back or jumping forward more than 5 seconds stops everything; clips already under way are then
 * marked as played, so they do not start partway. Each update sets a sound's envelope from
 * SceneTimeline.alpha, and Sound.tick turns it into volume.
 */
package net.lorvifen.gameeditor.client;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.lorvifen.gameeditor.scene.SceneDocument;
import net.lorvifen.gameeditor.scene.SceneTimeline;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

final class SceneAudioPlayer {
    /**
     * Sounds now playing, keyed by clip id.
     */
    private final Map<String, Sound> active = new HashMap<>();
    /**
     * Clip ids already started, or skipped as already under way, since the last reset.
     */
    private final Set<String> played = new HashSet<>();
    /**
     * -1 means no earlier update, so the first forward call does not count as a jump.
     */
    private double previous = -1.0;

    void update(SceneDocument scene, double time, boolean playing) {
        // Example: previous 2.0 and time 8.0 counts as a jump, and so does any time earlier than
        // previous.
        boolean jumped = time < previous || previous >= 0.0 && time - previous > 5.0;
        if (!playing || jumped) {
            clear();
            previous = time;
            // A clip that started before now is marked as played so it is not begun mid-way; a
            // clip starting exactly at time can still start.
            for (SceneDocument.Clip clip : scene.audio()) {
                if (clip.start() < time && clip.active(time)) {
                    played.add(clip.id());
                }
            }
            // While paused, state is reset on every call and no sound starts.
            if (!playing) {
                return;
            }
        }
        for (SceneDocument.Clip clip : scene.audio()) {
            if (!clip.active(time)) {
                continue;
            }
            Sound sound = active.get(clip.id());
            // The id is marked as played even when the resource does not parse, so a bad id is not
            // retried on every update.
            if (sound == null && !played.contains(clip.id())) {
                String raw = SceneDocument.string(clip.data(), "resource", "", 256);
                Identifier id = Identifier.tryParse(raw);
                if (id != null) {
                    sound = new Sound(id, clip);
                    active.put(clip.id(), sound);
                    Minecraft.getInstance().getSoundManager().play(sound);
                }
                played.add(clip.id());
            }
            if (sound != null) {
                // Refreshed each update; the sound applies it on its next tick.
                sound.envelope = (float) SceneTimeline.alpha(clip, time);
            }
        }
        // Stops sounds whose clip is no longer active; their ids stay in played, so they do not
        // restart until a reset.
        Iterator<Map.Entry<String, Sound>> iterator = active.entrySet().iterator();
        while (iterator.hasNext()) {
            Sound sound = iterator.next().getValue();
            if (!sound.clip.active(time)) {
                Minecraft.getInstance().getSoundManager().stop(sound);
                iterator.remove();
            }
        }
        previous = time;
    }

    /**
     * Copies the sounds before clearing so state is reset before any stop call. A RuntimeException
     * from one stop does not prevent the rest from being stopped.
     */
    void clear() {
        List<Sound> sounds = List.copyOf(active.values());
        active.clear();
        played.clear();
        previous = -1.0;
        for (Sound s : sounds) {
            try {
                Minecraft.getInstance().getSoundManager().stop(s);
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * Non-positional sound: relative with no attenuation. It starts at volume 0, and its gain,
     * pitch and loop come from the clip data.
     */
    private static final class Sound extends AbstractTickableSoundInstance {
        final SceneDocument.Clip clip;
        final float gain;
        float envelope = 1.0F;

        Sound(Identifier id, SceneDocument.Clip clip) {
            super(SoundEvent.createVariableRangeEvent(id), SoundSource.MASTER, RandomSource.create());
            this.clip = clip;
            this.gain = (float) SceneDocument.number(clip.data(), "volume", 1.0, 0.0, 4.0);
            this.volume = 0.0F;
            this.pitch = (float) SceneDocument.number(clip.data(), "pitch", 1.0, 0.05, 2.0);
            this.looping = SceneDocument.bool(clip.data(), "loop", false);
            this.delay = 0;
            this.relative = true;
            this.attenuation = SoundInstance.Attenuation.NONE;
        }

        @Override
        public void tick() {
            // Volume is the clip gain times the latest envelope from update.
            this.volume = this.gain * this.envelope;
        }

        /**
         * Lets the sound start even though its first volume is 0.
         */
        @Override
        public boolean canStartSilent() {
            return true;
        }
    }
}
