/*
 * Holds a teleporter sound cue, normalized in the canonical constructor so every instance has a
 * lowercase namespaced id or a blank one, and a volume and pitch within fixed bounds. from reads
 * the cue from a string or object form in a JSON settings object, and toJson writes the three
 * fields back.
 */
package net.lorvifen.gameeditor.teleporter;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;

public record TeleporterSound(String id, float volume, float pitch) {
    /**
     * Volume is clamped to 0..4 and pitch to 0.05..2, and NaN or infinite values become 1. For
     * example, a pitch of 3 becomes 2.
     */
    public TeleporterSound {
        id = resourceIdOrBlank(id);
        volume = finite(volume, 1.0F, 0.0F, 4.0F);
        pitch = finite(pitch, 1.0F, 0.05F, 2.0F);
    }

    public static TeleporterSound of(String id) {
        return new TeleporterSound(id, 1.0F, 1.0F);
    }

    /**
     * A string value is the id with default volume and pitch. An object takes "id" or else
     * "soundId", and "volume" or else "vol". Any other form gives a blank id.
     */
    public static TeleporterSound from(JsonObject parent, String key) {
        JsonElement value = parent == null ? null : parent.get(key);
        if (value == null || value.isJsonNull()) return of("");
        try {
            if (value.isJsonPrimitive()) return of(value.getAsString());
            if (value.isJsonObject()) {
                JsonObject sound = value.getAsJsonObject();
                return new TeleporterSound(
                    firstNonBlank(TeleporterDocument.string(sound, "id", ""), TeleporterDocument.string(sound, "soundId", "")),
                    (float) TeleporterDocument.number(sound, "volume", TeleporterDocument.number(sound, "vol", 1.0D)),
                    (float) TeleporterDocument.number(sound, "pitch", 1.0D)
                );
            }
        } catch (RuntimeException ignored) {
            // Malformed sound settings fall back to silence.
        }
        return of("");
    }

    public JsonObject toJson() {
        JsonObject result = new JsonObject();
        result.addProperty("id", id);
        result.addProperty("volume", volume);
        result.addProperty("pitch", pitch);
        return result;
    }

    private static String resourceIdOrBlank(String raw) {
        // Lowercased before matching, so "Minecraft:Block.Note" becomes "minecraft:block.note",
        // while a value without a colon, such as "click", becomes blank.
        String clean = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        return clean.matches("[a-z0-9_.-]+:[a-z0-9_./-]+") ? clean : "";
    }

    private static String firstNonBlank(String first, String second) {
        return first == null || first.isBlank() ? (second == null ? "" : second) : first;
    }

    private static float finite(float value, float fallback, float min, float max) {
        return Float.isFinite(value) ? Math.max(min, Math.min(max, value)) : fallback;
    }
}
