/*
 * Reads and writes a dialogue node's "text" string through DialogueDocument's helpers, with "" as
 * the read default, while putText ignores a null node.
 */
package net.lorvifen.gameeditor.dialogue;

import com.google.gson.JsonObject;

public final class DialogueTextPanel {
    private DialogueTextPanel() {
    }

    public static String text(JsonObject node) {
        return DialogueDocument.string(node, "text", "");
    }

    public static void putText(JsonObject node, String text) {
        if (node == null) return;
        DialogueDocument.putString(node, "text", text);
    }
}
