/*
 * Handles a node's dialogueGuiOverride object. path gives the layout file path when the override
 * is enabled, and parseLayout accepts layout JSON only if it can serve as a dialogue screen.
 */
package net.lorvifen.gameeditor.dialogue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** Per-node dialogue GUI override: reads its layout path and validates layout JSON. */
public final class DialogueNodeGui {
    public static final String KEY = "dialogueGuiOverride";

    private DialogueNodeGui() {}

    /**
     * Returns "" when the element or the override is not an object, or when enabled does not read
     * as true; otherwise it returns the trimmed guiJsonPath, which may itself be empty.
     */
    public static String path(JsonElement element) {
        if (element == null || !element.isJsonObject()) {
            return "";
        }
        JsonElement value = element.getAsJsonObject().get(KEY);
        if (value == null || !value.isJsonObject()) {
            return "";
        }
        JsonObject override = value.getAsJsonObject();
        return DialogueDocument.bool(override, "enabled", false)
                ? DialogueDocument.string(override, "guiJsonPath", "").trim()
                : "";
    }

    /**
     * Returns the parsed object itself, or null when it is not an object, when guiType is set to
     * anything but "dialogue" (in any case), when elements is not an array, or when it lacks
     * either a dialog element or a choice element. Elements without a type count as dialog, and
     * non-object elements are skipped.
     */
    public static JsonObject parseLayout(String text) {
        try {
            JsonElement parsed = JsonParser.parseString(text);
            if (!parsed.isJsonObject()) {
                return null;
            }
            JsonObject object = parsed.getAsJsonObject();
            String type = DialogueDocument.string(object, "guiType", "").trim();
            if (!type.isEmpty() && !"dialogue".equalsIgnoreCase(type)) {
                return null;
            }
            JsonElement elements = object.get("elements");
            if (elements == null || !elements.isJsonArray()) {
                return null;
            }
            boolean hasDialogue = false;
            boolean hasChoices = false;
            for (JsonElement child : elements.getAsJsonArray()) {
                if (child.isJsonObject()) {
                    String kind = DialogueDocument.string(child.getAsJsonObject(), "type", "dialog").trim();
                    hasDialogue |= "dialog".equalsIgnoreCase(kind);
                    hasChoices |= "choice".equalsIgnoreCase(kind);
                }
            }
            return hasDialogue && hasChoices ? object : null;
        } catch (RuntimeException ignored) {
            return null;
        }
    }
}
