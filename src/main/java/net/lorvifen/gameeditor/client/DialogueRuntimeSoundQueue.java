package net.lorvifen.gameeditor.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

/**
 * The text sounds of a dialogue node (textFx.sound entries with id, vol, pitch and a delay in
 * ticks), played once each as the node is shown.
 */
final class DialogueRuntimeSoundQueue {
    /** One sound; delay counts client ticks from the start. */
    record Cue(String id, float volume, float pitch, int delay) {
    }

    private final List<Cue> cues;
    private boolean started;
    private int elapsedTicks;
    private int nextCue;

    private DialogueRuntimeSoundQueue(List<Cue> cues) {
        this.cues = cues;
    }

    /**
     * Entries that are not objects or have a blank id are skipped. "soundId" and "volume" are
     * read when "id" and "vol" are missing, and a negative delay counts as 0.
     */
    static DialogueRuntimeSoundQueue fromNode(JsonObject node) {
        List<Cue> cues = new ArrayList<>();
        JsonObject textFx = object(node, "textFx");
        JsonElement sounds = textFx == null ? null : textFx.get("sound");
        if (sounds != null && sounds.isJsonArray()) {
            for (JsonElement element : sounds.getAsJsonArray()) {
                if (element == null || !element.isJsonObject()) continue;
                JsonObject sound = element.getAsJsonObject();
                String id = string(sound, "id", string(sound, "soundId", "")).trim();
                if (id.isBlank()) continue;
                cues.add(new Cue(id, number(sound, "vol", number(sound, "volume", 1.0F)), number(sound, "pitch", 1.0F),
                        Math.max(0, (int) number(sound, "delay", 0.0F))));
            }
        }
        cues.sort(Comparator.comparingInt(Cue::delay));
        return new DialogueRuntimeSoundQueue(cues);
    }

    /** Starts the clock and plays the cues with no delay. Later calls, such as on resize, do nothing. */
    void start(Consumer<Cue> player) {
        if (started) return;
        started = true;
        playDue(player);
    }

    /** Advances one tick and plays the cues that became due. */
    void tick(Consumer<Cue> player) {
        if (!started) return;
        elapsedTicks++;
        playDue(player);
    }

    private void playDue(Consumer<Cue> player) {
        while (nextCue < cues.size() && cues.get(nextCue).delay() <= elapsedTicks) {
            player.accept(cues.get(nextCue++));
        }
    }

    private static JsonObject object(JsonObject parent, String key) {
        JsonElement value = parent == null ? null : parent.get(key);
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : null;
    }

    private static String string(JsonObject object, String key, String fallback) {
        try {
            JsonElement value = object.get(key);
            return value == null || value.isJsonNull() ? fallback : value.getAsString();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /** Numbers may be stored as numbers or numeric text; anything else, or a non-finite value, gives the fallback. */
    private static float number(JsonObject object, String key, float fallback) {
        try {
            JsonElement value = object.get(key);
            float parsed = value == null || value.isJsonNull() ? fallback : Float.parseFloat(value.getAsString().trim());
            return Float.isFinite(parsed) ? parsed : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }
}
