/*
 * Decides whether a tag operation removes a tag: exact "remove" or "delete" always does, while
 * "toggle" does only when the tag is present.
 */
package net.lorvifen.gameeditor.dialogue;

public final class DialogueTagOperation {
    private DialogueTagOperation() {
    }

    public static boolean removes(String operation, boolean present) {
        return "remove".equals(operation) || "delete".equals(operation) || ("toggle".equals(operation) && present);
    }
}
