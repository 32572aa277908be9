package net.lorvifen.gameeditor.remnant;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

import net.lorvifen.gameeditor.dialogue.DialogueDocument;
import net.lorvifen.gameeditor.text.RichTextStyleSupport;
import net.lorvifen.gameeditor.text.TextBoxAlignment;

/**
 * Document facade for Remnant_Msg message roots: brings a root to the current shape and owns the
 * legacy key names. RemnantMsgPolicyPanel.modernPolicyRoot is its twin for policies.
 */
public final class RemnantMsgDocumentService {
    /**
     * Legacy key to current key. Messages once kept one text, one condition list and one action
     * list; the current shape names them after the message and splits use from view conditions.
     */
    private static final Map<String, String> LEGACY_MESSAGE_KEYS = new LinkedHashMap<>();

    static {
        LEGACY_MESSAGE_KEYS.put("text", RemnantMsgMessagePanel.FIELD_MESSAGE);
        LEGACY_MESSAGE_KEYS.put("textStyles", RemnantMsgMessagePanel.FIELD_MESSAGE_STYLES);
        LEGACY_MESSAGE_KEYS.put("conditionsEnabled", "messageConditionsEnabled");
        LEGACY_MESSAGE_KEYS.put("conditionMode", "messageConditionMode");
        LEGACY_MESSAGE_KEYS.put("conditions", "messageConditions");
        LEGACY_MESSAGE_KEYS.put("actionsEnabled", "messageActionsEnabled");
        LEGACY_MESSAGE_KEYS.put("actions", "messageActions");
        LEGACY_MESSAGE_KEYS.put("trigger", "messageTrigger");
    }

    private RemnantMsgDocumentService() {
    }

    /**
     * Works on a deep copy, so the caller's object is never changed and the rule arrays are new
     * instances. A null source yields the defaults named after the loaded file. Legacy keys are
     * read only when the current key is absent, and are left in place for
     * removeLegacyMessageKeys.
     */
    public static JsonObject modernMessageRoot(JsonObject source, String loadedFile) {
        JsonObject root = source == null
                ? RemnantMsgDefinition.defaults(RemnantMsgEditorController.stripJson(loadedFile))
                : source.deepCopy();
        for (Map.Entry<String, String> legacy : LEGACY_MESSAGE_KEYS.entrySet()) {
            if (!root.has(legacy.getValue()) && root.has(legacy.getKey())) {
                root.add(legacy.getValue(), root.get(legacy.getKey()).deepCopy());
            }
        }
        if (!root.has("type")) root.addProperty("type", "remnant_msg");
        // The id comes from the root, else from the loaded file. With neither, none is written and
        // RemnantMsgDefinition.id() reads the default, so a later pass with the file name can
        // still name it.
        if (root.has(RemnantMsgMessagePanel.FIELD_ID) || !RemnantMsgEditorController.stripJson(loadedFile).isBlank()) {
            root.addProperty(RemnantMsgMessagePanel.FIELD_ID, RemnantMsgMessagePanel.id(root, loadedFile));
        }
        if (!root.has(RemnantMsgMessagePanel.FIELD_NAME)) root.addProperty(RemnantMsgMessagePanel.FIELD_NAME, "Remnant Message");
        putDefault(root, "enabled", true);
        root.addProperty(RemnantMsgMessagePanel.FIELD_GUI, RemnantMsgMessagePanel.gui(root));
        String message = RemnantMsgMessagePanel.message(root);
        root.addProperty(RemnantMsgMessagePanel.FIELD_MESSAGE, message);
        root.add(RemnantMsgMessagePanel.FIELD_MESSAGE_STYLES, RichTextStyleSupport.normalize(array(root, RemnantMsgMessagePanel.FIELD_MESSAGE_STYLES), message.length()));
        TextBoxAlignment.put(root, TextBoxAlignment.key("message"), TextBoxAlignment.from(root, TextBoxAlignment.key("message"), TextBoxAlignment.LEFT));

        putDefault(root, "useConditionsEnabled", false);
        root.addProperty("useConditionMode", mode(root, "useConditionMode"));
        ensureArray(root, "useConditions");
        putDefault(root, "messageConditionsEnabled", false);
        root.addProperty("messageConditionMode", mode(root, "messageConditionMode"));
        ensureArray(root, "messageConditions");
        putDefault(root, "messageActionsEnabled", false);
        // Only the two triggers the editor offers survive; anything else views every time.
        root.addProperty("messageTrigger", "once_per_player".equalsIgnoreCase(DialogueDocument.string(root, "messageTrigger", "every_view").trim()) ? "once_per_player" : "every_view");
        ensureArray(root, "messageActions");
        return root;
    }

    /** Drops every legacy key; a null root is ignored. */
    public static void removeLegacyMessageKeys(JsonObject root) {
        if (root == null) return;
        for (String legacy : LEGACY_MESSAGE_KEYS.keySet()) {
            root.remove(legacy);
        }
    }

    public static void ensureArray(JsonObject root, String key) {
        array(root, key);
    }

    /**
     * The live array under the key. A missing or non-array value is replaced by a new empty array
     * attached to the root, so edits to the result stay in the document.
     */
    public static JsonArray array(JsonObject root, String key) {
        return DialogueDocument.array(root, key);
    }

    /** "or" in any case stays "or"; everything else combines with "and", as the runtime does. */
    private static String mode(JsonObject root, String key) {
        return "or".equalsIgnoreCase(DialogueDocument.string(root, key, "and").trim()) ? "or" : "and";
    }

    private static void putDefault(JsonObject root, String key, boolean fallback) {
        if (!root.has(key)) root.addProperty(key, fallback);
    }
}
