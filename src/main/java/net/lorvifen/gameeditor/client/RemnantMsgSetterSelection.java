/*
 * Pulls the message text, its style runs and its alignment out of a remnant message JSON string.
 * The root is normalized through RemnantMsgJsonMapper with the file name, and the three values are
 * read off the resulting RemnantMsgDefinition. Unlike the layout parser, it throws on malformed
 * JSON or a non-object root.
 */
package net.lorvifen.gameeditor.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.lorvifen.gameeditor.remnant.RemnantMsgDefinition;
import net.lorvifen.gameeditor.remnant.RemnantMsgJsonMapper;
import net.lorvifen.gameeditor.text.TextBoxAlignment;

final class RemnantMsgSetterSelection {
    private RemnantMsgSetterSelection() {
    }

    static String messageFromJson(String messageJson, String file) {
        return selectionFromJson(messageJson, file).message();
    }

    static Selection selectionFromJson(String messageJson, String file) {
        // Null is passed to Gson as "", and malformed text makes Gson throw.
        JsonElement parsed = JsonParser.parseString(messageJson == null ? "" : messageJson);
        if (parsed == null || !parsed.isJsonObject()) {
            throw new IllegalArgumentException("Remnant message JSON root must be an object");
        }
        JsonObject root = RemnantMsgJsonMapper.normalizeMessageRoot(parsed.getAsJsonObject(), file == null ? "" : file);
        RemnantMsgDefinition definition = RemnantMsgDefinition.from(root);
        return new Selection(definition.message(), definition.messageStyles(), definition.messageAlignment());
    }

    record Selection(String message, JsonArray messageStyles, TextBoxAlignment messageAlignment) {
        /**
         * Null message becomes "" and null alignment becomes LEFT. Styles are deep-copied so a
         * Selection never shares its array with the definition.
         */
        Selection {
            message = message == null ? "" : message;
            messageStyles = messageStyles == null ? new JsonArray() : messageStyles.deepCopy();
            messageAlignment = messageAlignment == null ? TextBoxAlignment.LEFT : messageAlignment;
        }
    }
}
