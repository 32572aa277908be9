/*
 * Resolves which node, choice or condition the editor works on inside a DialogueDocument, adding
 * or replacing JSON entries when what is asked for is absent or not an object. currentName reads
 * the root's "current" node name, falls back to the first node name and writes that back to the
 * root, and currentNode then looks the name up. The array accessors clamp the index and insert a
 * fallback object into an empty array or a non-object slot, so the returned object is part of the
 * document unless the array itself is null.
 */
package net.lorvifen.gameeditor.dialogue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public final class DialogueDocumentService {

    private DialogueDocumentService() {
    }

    public static JsonObject currentNode(DialogueDocument document) {
        return nodeByName(document, currentName(document));
    }

    /**
     * A null document gives a detached empty object. A missing or non-object node is handed to
     * DialogueDocument.object under the given name, with "start" used for a null or blank name.
     */
    public static JsonObject nodeByName(DialogueDocument document, String name) {
        if (document == null) {
            return new JsonObject();
        }
        JsonObject nodes = document.nodes();
        JsonElement element = nodes.get(name);
        if (element != null && element.isJsonObject()) {
            return element.getAsJsonObject();
        }
        return DialogueDocument.object(nodes, name == null || name.isBlank() ? "start" : name);
    }

    /**
     * Reading has a side effect: when "current" is blank or names no node, the chosen name is
     * written into the root, which changes the document's JSON and so its snapshot.
     */
    public static String currentName(DialogueDocument document) {
        if (document == null) {
            return "start";
        }
        JsonObject root = document.root();
        String current = DialogueDocument.string(root, "current", "");
        if (!current.isBlank() && document.nodes().has(current)) {
            return current;
        }
        // Gson's JsonObject keeps insertion order, so the fallback is the first node inserted, or
        // "start" when there are none.
        List<String> names = nodeNames(document);
        String first = names.isEmpty() ? "start" : names.get(0);
        root.addProperty("current", first);
        return first;
    }

    public static List<String> nodeNames(DialogueDocument document) {
        if (document == null) {
            return List.of();
        }
        // A copy, so callers can change the list without touching the document's keys.
        return new ArrayList<>(document.nodes().keySet());
    }

    /**
     * The index is clamped here against the array size and again inside objectAt. A fresh default
     * choice is built on every call even when an object already exists.
     */
    public static JsonObject choiceAt(JsonArray choices, int index) {
        return objectAt(choices, DialogueEditorSelection.clampIndex(index, size(choices)), DialogueDocument.defaultChoice(""));
    }

    public static JsonObject conditionAt(JsonArray conditions, int index) {
        return objectAt(conditions, DialogueEditorSelection.clampIndex(index, size(conditions)), DialogueDocument.defaultCondition());
    }

    /**
     * The fallback object itself is stored in the array, so edits to the returned value reach the
     * document. An empty array gets the fallback appended at index 0 whatever index was asked for.
     * A slot holding a non-object, such as [1, {...}] at index 0, is overwritten with the
     * fallback.
     */
    public static JsonObject objectAt(JsonArray array, int index, JsonObject fallback) {
        if (array == null) {
            return fallback == null ? new JsonObject() : fallback;
        }
        if (array.size() == 0) {
            JsonObject value = fallback == null ? new JsonObject() : fallback;
            array.add(value);
            return value;
        }
        int safeIndex = DialogueEditorSelection.clampIndex(index, array.size());
        JsonElement element = array.get(safeIndex);
        if (element != null && element.isJsonObject()) {
            return element.getAsJsonObject();
        }
        JsonObject value = fallback == null ? new JsonObject() : fallback;
        array.set(safeIndex, value);
        return value;
    }

    private static int size(JsonArray array) {
        return array == null ? 0 : array.size();
    }
}
