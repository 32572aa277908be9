/*
 * Normalizes a sound reference and its playback settings. The constructor lowercases and checks
 * the id and clamps volume and pitch. from reads a bare id string or an object form from JSON and
 * falls back to silence on absent or unreadable data. toJson writes the normalized values under
 * keys that from reads back.
 */
package net.lorvifen.gameeditor.popup;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;

/**
 * A popup sound given by resource id. Empty means silent.
 */
public record PopupSound(String id, float volume, float pitch) {
    public PopupSound {
        // After trimming and lowercasing, an id must look like namespace:path: "
        // Minecraft:Block.Note " becomes "minecraft:block.note", while a value without a colon
        // becomes blank.
        id = resourceIdOrBlank(id);
        // Volume is kept within 0 to 4 and pitch within 0.05 to 2, so a volume of 7.5 stores 4.0;
        // NaN or infinity becomes 1.0.
        volume = finite(volume, 1.0f, 0.0f, 4.0f);
        pitch = finite(pitch, 1.0f, 0.05f, 2.0f);
    }

    public static PopupSound silent() {
        return new PopupSound("", 1.0f, 1.0f);
    }

    public static PopupSound from(JsonObject parent, String key) {
        JsonElement value = parent == null ? null : parent.get(key);
        if (value == null || value.isJsonNull()) {
            return silent();
        }
        try {
            if (value.isJsonPrimitive()) {
                // A number primitive becomes its string form, which fails the id pattern and gives
                // a silent sound.
                return new PopupSound(value.getAsString(), 1.0f, 1.0f);
            }
            if (value.isJsonObject()) {
                JsonObject sound = value.getAsJsonObject();
                // The object form accepts id or soundId, preferring a non-blank id, and volume or
                // vol, preferring volume; an array value falls through to silence.
                return new PopupSound(
                        firstNonBlank(PopupDefinition.string(sound, "id", ""),
                                PopupDefinition.string(sound, "soundId", "")),
                        decimal(sound, "volume", decimal(sound, "vol", 1.0f)),
                        decimal(sound, "pitch", 1.0f));
            }
        } catch (RuntimeException ignored) {
            // Invalid sound data disables the optional sound but does not invalidate the popup.
        }
        return silent();
    }

    public JsonObject toJson() {
        JsonObject sound = new JsonObject();
        sound.addProperty("id", id);
        sound.addProperty("volume", volume);
        sound.addProperty("pitch", pitch);
        return sound;
    }

    private static float decimal(JsonObject root, String key, float fallback) {
        try {
            JsonElement value = root == null ? null : root.get(key);
            // A non-numeric value or a JSON null makes getAsFloat throw, which returns the
            // fallback.
            return value == null ? fallback : value.getAsFloat();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static String resourceIdOrBlank(String raw) {
        String clean = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        return clean.matches("[a-z0-9_.-]+:[a-z0-9_./-]+") ? clean : "";
    }

    private static String firstNonBlank(String first, String second) {
        return first != null && !first.isBlank() ? first : second == null ? "" : second;
    }

    private static float finite(float value, float fallback, float min, float max) {
        return Float.isFinite(value) ? Math.max(min, Math.min(max, value)) : fallback;
    }
}
