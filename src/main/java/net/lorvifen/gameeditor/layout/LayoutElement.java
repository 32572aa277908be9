/*
 * Read-only element placement built from one JSON object, with defaults for missing fields.
 */
package net.lorvifen.gameeditor.layout;

import com.google.gson.JsonObject;

import net.lorvifen.gameeditor.dialogue.DialogueDocument;

public record LayoutElement(String id, String type, int x, int y, int width, int height, int z) {
    public static LayoutElement fromJson(JsonObject object, int index) {
        String fallbackType = "element";
        String type = DialogueDocument.string(object, "type", fallbackType);
        // The default id joins the type and an index of at least 1: type "button" at index 3 gives
        // "button_3". Width and height are raised to at least 1, and z defaults to the index.
        return new LayoutElement(DialogueDocument.string(object, "id", type + "_" + Math.max(1, index)), type,
                DialogueDocument.intValue(object, "x", 0), DialogueDocument.intValue(object, "y", 0),
                Math.max(1, DialogueDocument.intValue(object, "w", 1)), Math.max(1, DialogueDocument.intValue(object, "h", 1)),
                DialogueDocument.intValue(object, "z", index));
    }
}
