/*
 * Read-only accessors for one message root, each reading a single field through DialogueDocument
 * with a fixed fallback and then tidying the value.
 */
package net.lorvifen.gameeditor.remnant;

import com.google.gson.JsonObject;

import net.lorvifen.gameeditor.dialogue.DialogueDocument;

/**
 * Message panel facade for Remnant_Msg.
 *
 * <p>Uses {@code message} as the message text and {@code messageStyles} as a sidecar for its
 * rich text styles.</p>
 */
public final class RemnantMsgMessagePanel {
    public static final String FIELD_ID = "id";
    public static final String FIELD_NAME = "name";
    public static final String FIELD_GUI = "gui";
    public static final String FIELD_MESSAGE = "message";
    public static final String FIELD_MESSAGE_STYLES = "messageStyles";

    private RemnantMsgMessagePanel() {
    }

    public static String id(JsonObject root, String loadedFile) {
        // The fallback id is the loaded file name reduced by stripJson, and both stored and
        // fallback values pass through sanitizeId.
        return RemnantMsgDefinition.sanitizeId(DialogueDocument.string(root, FIELD_ID, RemnantMsgEditorController.stripJson(loadedFile)));
    }

    public static String name(JsonObject root) {
        // Trimmed, so the returned name never has leading or trailing whitespace.
        return DialogueDocument.string(root, FIELD_NAME, "Remnant Message").trim();
    }

    public static String gui(JsonObject root) {
        // Stored and fallback gui names both pass through ensureJson.
        return RemnantMsgDefinition.ensureJson(DialogueDocument.string(root, FIELD_GUI, "default_remnant_msg_gui.json"));
    }

    public static String message(JsonObject root) {
        // Not trimmed, unlike name, so whitespace in the message text is kept.
        return DialogueDocument.string(root, FIELD_MESSAGE, "");
    }
}
