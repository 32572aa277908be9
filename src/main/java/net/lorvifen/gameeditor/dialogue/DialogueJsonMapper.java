/*
 * Converts dialogue documents to and from JSON text. Both writers clamp the document before
 * serializing, so writing changes the caller's document, and a null document yields the JSON of
 * DialogueDocument.defaults(). readRoot never throws on bad input and returns an empty object
 * instead.
 */
package net.lorvifen.gameeditor.dialogue;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public final class DialogueJsonMapper {

    /**
     * A single shared pretty-printing instance; Gson instances are thread-safe, so reuse across
     * calls is fine.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private DialogueJsonMapper() {
    }

    public static DialogueDocument read(boolean enabled, String json) {
        return DialogueDocument.fromJson(enabled, json);
    }

    /**
     * Blank, malformed or non-object JSON such as "[1,2]" all give a new empty object, so callers
     * cannot tell a parse error from an empty document.
     */
    public static JsonObject readRoot(String json) {
        if (json == null || json.isBlank()) {
            return new JsonObject();
        }
        try {
            JsonElement element = JsonParser.parseString(json);
            return element != null && element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException ignored) {
            return new JsonObject();
        }
    }

    public static String write(DialogueDocument document) {
        if (document == null) {
            return GSON.toJson(DialogueDocument.defaults().root());
        }
        document.clamp();
        return GSON.toJson(document.root());
    }

    /**
     * Single-line counterpart of write, built by the document's own toCompactJson rather than
     * GSON.
     */
    public static String writeCompact(DialogueDocument document) {
        if (document == null) {
            return DialogueDocument.defaults().toCompactJson();
        }
        document.clamp();
        return document.toCompactJson();
    }
}
