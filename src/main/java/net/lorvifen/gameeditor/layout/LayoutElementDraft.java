/*
 * Editable element that keeps its whole source JSON, so keys the editor does not model survive a
 * round trip. fromJson reads the seven modelled fields, toJson writes them back over a copy of the
 * source, and the "with", "moved" and "resized" methods return new drafts through the
 * constructor's normalisation.
 */
package net.lorvifen.gameeditor.layout;

import com.google.gson.JsonObject;

import net.lorvifen.gameeditor.dialogue.DialogueDocument;

public record LayoutElementDraft(String id, String type, int x, int y, int width, int height, int z, JsonObject source) {
    public LayoutElementDraft {
        // A blank id becomes "element" and a blank type becomes "panel". Both are trimmed, and
        // width and height are kept at least 1. x, y and z are not limited here.
        id = id == null || id.isBlank() ? "element" : id.trim();
        type = type == null || type.isBlank() ? "panel" : type.trim();
        width = Math.max(1, width);
        height = Math.max(1, height);
        // The source is deep-copied, so edits to the caller's JsonObject after construction do not
        // leak into this draft.
        source = source == null ? new JsonObject() : source.deepCopy();
    }

    public static LayoutElementDraft fromJson(JsonObject object, int index) {
        String type = DialogueDocument.string(object, "type", "panel");
        return new LayoutElementDraft(DialogueDocument.string(object, "id", type + "_" + Math.max(1, index)), type,
                DialogueDocument.intValue(object, "x", 0), DialogueDocument.intValue(object, "y", 0),
                DialogueDocument.intValue(object, "w", 1), DialogueDocument.intValue(object, "h", 1),
                DialogueDocument.intValue(object, "z", index), object);
    }

    public JsonObject toJson() {
        // Starts from a copy of the source so extra properties are kept, then overwrites id, type,
        // x, y, w, h and z with the draft's values.
        JsonObject object = source.deepCopy();
        object.addProperty("id", id);
        object.addProperty("type", type);
        object.addProperty("x", x);
        object.addProperty("y", y);
        object.addProperty("w", width);
        object.addProperty("h", height);
        object.addProperty("z", z);
        return object;
    }

    public LayoutElementDraft withId(String nextId) { return new LayoutElementDraft(nextId, type, x, y, width, height, z, source); }
    public LayoutElementDraft movedTo(int nextX, int nextY) { return new LayoutElementDraft(id, type, nextX, nextY, width, height, z, source); }
    public LayoutElementDraft resizedTo(int nextWidth, int nextHeight) { return new LayoutElementDraft(id, type, x, y, nextWidth, nextHeight, z, source); }
}
