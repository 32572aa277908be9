/*
 * Builds a preview copy of a dialogue document aimed at a chosen node and reads that node's text,
 * leaving the source document unchanged.
 */
package net.lorvifen.gameeditor.dialogue;

import com.google.gson.JsonObject;

public final class DialoguePreviewService {
    private DialoguePreviewService() {
    }

    public static DialogueDocument previewDocument(DialogueDocument source, String currentNode) {
        DialogueDocument copy = source == null ? DialogueDocument.defaults() : source.copy();
        String selected = currentNode == null ? "" : currentNode.trim();
        // A blank name or one with no node falls back to whatever DialogueDocumentService reports
        // as current for the copy.
        if (selected.isBlank() || !copy.nodes().has(selected)) {
            selected = DialogueDocumentService.currentName(copy);
        }
        copy.root().addProperty("current", selected);
        return copy;
    }

    public static String nodeText(DialogueDocument source, String currentNode, String fallback) {
        DialogueDocument preview = previewDocument(source, currentNode);
        JsonObject node = DialogueDocumentService.currentNode(preview);
        String text = DialogueDocument.string(node, "text", fallback == null ? "" : fallback);
        return text == null ? "" : text;
    }
}
