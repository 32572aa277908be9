/*
 * Delegates the node list panel's queries, node names and current node name, to
 * DialogueDocumentService.
 */
package net.lorvifen.gameeditor.dialogue;

import java.util.List;

public final class DialogueNodeListPanel {
    private DialogueNodeListPanel() {
    }

    public static List<String> nodeNames(DialogueDocument document) {
        return DialogueDocumentService.nodeNames(document);
    }

    public static String currentName(DialogueDocument document) {
        return DialogueDocumentService.currentName(document);
    }
}
