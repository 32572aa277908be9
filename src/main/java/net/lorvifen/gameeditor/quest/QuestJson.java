package net.lorvifen.gameeditor.quest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;

/** JSON readers and id rules shared by the quest packs, their editor and their runtime. */
public final class QuestJson {
    private static final String NAMESPACE = "lorvifen_rpg_maker";

    private QuestJson() {
    }

    /**
     * These readers never throw: a null object, a missing key, JSON null or a value of the wrong
     * type all give the fallback.
     */
    public static String string(JsonObject object, String key, String fallback) {
        try {
            JsonElement value = object == null ? null : object.get(key);
            return value == null || value.isJsonNull() ? fallback : value.getAsString();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    public static int integer(JsonObject object, String key, int fallback) {
        try {
            JsonElement value = object == null ? null : object.get(key);
            return value == null || value.isJsonNull() ? fallback : value.getAsInt();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    public static long longValue(JsonObject object, String key, long fallback) {
        try {
            JsonElement value = object == null ? null : object.get(key);
            return value == null || value.isJsonNull() ? fallback : value.getAsLong();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    public static boolean bool(JsonObject object, String key, boolean fallback) {
        try {
            JsonElement value = object == null ? null : object.get(key);
            return value == null || value.isJsonNull() ? fallback : value.getAsBoolean();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /** The object stored under key, or a new empty one that is not attached to the parent. */
    public static JsonObject object(JsonObject parent, String key) {
        JsonElement value = parent == null ? null : parent.get(key);
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : new JsonObject();
    }

    /** The array stored under key, or a new empty one that is not attached to the parent. */
    public static JsonArray array(JsonObject parent, String key) {
        JsonElement value = parent == null ? null : parent.get(key);
        return value != null && value.isJsonArray() ? value.getAsJsonArray() : new JsonArray();
    }

    /**
     * A pack, chapter, quest, objective or reward id: trimmed and lower-cased, and blank unless it
     * matches [a-z0-9_.-]+ with at least one character that is not a dot, so it is always one
     * safe folder or file name. "Intro" gives "intro"; "main:intro" and "my quest" give "".
     */
    public static String localId(String value) {
        String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        return clean.matches("[a-z0-9_.-]+") && !clean.matches("\\.+") ? clean : "";
    }

    /**
     * "pack:quest" from a pack and a quest id. An id that already names its pack ("other:quest")
     * keeps that pack. Blank when either part is not a valid local id.
     */
    public static String fullQuestId(String packId, String questId) {
        String clean = questId == null ? "" : questId.trim();
        int separator = clean.indexOf(':');
        String pack = localId(separator >= 0 ? clean.substring(0, separator) : packId);
        String quest = localId(separator >= 0 ? clean.substring(separator + 1) : clean);
        return pack.isBlank() || quest.isBlank() ? "" : pack + ":" + quest;
    }

    /** The quest part of "pack:quest", or of a bare quest id, as a local id. */
    public static String localQuestId(String value) {
        String clean = value == null ? "" : value.trim();
        return localId(clean.substring(clean.indexOf(':') + 1));
    }

    /**
     * An objective or reward type id, trimmed and lower-cased. A bare type gets this mod's
     * namespace: "item" gives "lorvifen_rpg_maker:item". Blank stays blank.
     */
    public static String typeId(String value) {
        String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        if (clean.isBlank()) return "";
        return clean.contains(":") ? clean : NAMESPACE + ":" + clean;
    }

    /**
     * Plain text of a title or description: a string as it is, an array joined, a text component
     * as its "text" (or its "translate" key) followed by its "extra" parts. Blank text gives the
     * fallback.
     */
    public static String plainText(JsonElement value, String fallback) {
        String text = value == null ? "" : flatten(value).trim();
        return text.isBlank() ? fallback : text;
    }

    private static String flatten(JsonElement value) {
        if (value == null || value.isJsonNull()) return "";
        if (value.isJsonPrimitive()) return value.getAsString();
        StringBuilder out = new StringBuilder();
        if (value.isJsonArray()) {
            for (JsonElement part : value.getAsJsonArray()) out.append(flatten(part));
            return out.toString();
        }
        JsonObject object = value.getAsJsonObject();
        JsonElement text = object.has("text") ? object.get("text") : object.get("translate");
        if (text != null && text.isJsonPrimitive()) out.append(text.getAsString());
        out.append(flatten(array(object, "extra")));
        return out.toString();
    }
}
