package net.lorvifen.gameeditor.remnant;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;

import net.lorvifen.gameeditor.dialogue.DialogueDocument;
import net.lorvifen.gameeditor.text.RichTextStyleSupport;
import net.lorvifen.gameeditor.text.TextBoxAlignment;

/**
 * Wraps a message root as stored in remnant_msg/messages/&lt;x&gt;.json. from() normalizes it, but
 * the canonical constructor does not, so the getters re-apply defaults.
 */
public record RemnantMsgDefinition(JsonObject root) {
    public static final String DEFAULT_ID = "remnant_msg";
    public static final String DEFAULT_GUI = "default_remnant_msg_gui.json";

    public static RemnantMsgDefinition from(JsonObject root) {
        // A null root yields the defaults; the caller's object is never changed.
        return new RemnantMsgDefinition(RemnantMsgDocumentService.modernMessageRoot(root, ""));
    }

    /**
     * A message that shows nothing and runs nothing: no conditions, no actions, viewed on every
     * use.
     */
    public static JsonObject defaults(String id) {
        JsonObject root = new JsonObject();
        root.addProperty("type", "remnant_msg");
        root.addProperty(RemnantMsgMessagePanel.FIELD_ID, sanitizeId(id));
        root.addProperty(RemnantMsgMessagePanel.FIELD_NAME, "Remnant Message");
        root.addProperty("enabled", true);
        root.addProperty(RemnantMsgMessagePanel.FIELD_GUI, DEFAULT_GUI);
        root.addProperty(RemnantMsgMessagePanel.FIELD_MESSAGE, "");
        root.add(RemnantMsgMessagePanel.FIELD_MESSAGE_STYLES, new JsonArray());
        root.addProperty(TextBoxAlignment.key("message"), TextBoxAlignment.LEFT.serializedName());
        root.addProperty("useConditionsEnabled", false);
        root.addProperty("useConditionMode", "and");
        root.add("useConditions", new JsonArray());
        root.addProperty("messageConditionsEnabled", false);
        root.addProperty("messageConditionMode", "and");
        root.add("messageConditions", new JsonArray());
        root.addProperty("messageActionsEnabled", false);
        root.addProperty("messageTrigger", "every_view");
        root.add("messageActions", new JsonArray());
        return root;
    }

    /**
     * Lowercased and trimmed; every character outside [a-z0-9_.-] becomes "_", so " My Note! "
     * gives "my_note_". Null or blank gives "remnant_msg".
     */
    public static String sanitizeId(String raw) {
        String value = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.-]", "_");
        return value.isBlank() ? DEFAULT_ID : value;
    }

    /** File names of the definition (its gui) follow the editor's rule: ".json" is appended when missing. */
    public static String ensureJson(String value) {
        return RemnantMsgEditorController.ensureJson(value);
    }

    public String id() {
        return RemnantMsgMessagePanel.id(root, "");
    }

    public boolean enabled() {
        return DialogueDocument.bool(root, "enabled", true);
    }

    public String message() {
        return RemnantMsgMessagePanel.message(root);
    }

    /** A fresh array, clamped to the current message length. */
    public JsonArray messageStyles() {
        return RichTextStyleSupport.normalize(read(RemnantMsgMessagePanel.FIELD_MESSAGE_STYLES), message().length());
    }

    public TextBoxAlignment messageAlignment() {
        return TextBoxAlignment.from(root, TextBoxAlignment.key("message"), TextBoxAlignment.LEFT);
    }

    public String gui() {
        return RemnantMsgMessagePanel.gui(root);
    }

    public boolean useConditionsEnabled() {
        return DialogueDocument.bool(root, "useConditionsEnabled", false);
    }

    public JsonArray useConditions() {
        return read("useConditions");
    }

    public String useConditionMode() {
        return DialogueDocument.string(root, "useConditionMode", "and");
    }

    public boolean messageConditionsEnabled() {
        return DialogueDocument.bool(root, "messageConditionsEnabled", false);
    }

    public JsonArray messageConditions() {
        return read("messageConditions");
    }

    public String messageConditionMode() {
        return DialogueDocument.string(root, "messageConditionMode", "and");
    }

    public boolean messageActionsEnabled() {
        return DialogueDocument.bool(root, "messageActionsEnabled", false);
    }

    public JsonArray messageActions() {
        return read("messageActions");
    }

    /** "every_view" or "once_per_player"; the runtime compares it ignoring case. */
    public String messageTrigger() {
        return DialogueDocument.string(root, "messageTrigger", "every_view");
    }

    /** Reads an array without adding it to the root; a missing or non-array value reads as empty. */
    private JsonArray read(String key) {
        JsonElement element = root == null ? null : root.get(key);
        return element != null && element.isJsonArray() ? element.getAsJsonArray() : new JsonArray();
    }
}
