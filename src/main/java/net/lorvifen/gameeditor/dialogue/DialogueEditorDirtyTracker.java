/*
 * Detects unsaved edits by comparing compact JSON strings of the document. snapshot clamps the
 * document before serializing, so taking a snapshot can itself change the document. savedOrCurrent
 * treats a missing saved snapshot as the current state, so there is no difference at first.
 * isDirty treats null and "" as equal.
 */
package net.lorvifen.gameeditor.dialogue;

public final class DialogueEditorDirtyTracker {

    private DialogueEditorDirtyTracker() {
    }

    public static String snapshot(DialogueDocument document) {
        if (document == null) {
            return "";
        }
        document.clamp();
        return document.toCompactJson();
    }

    public static String savedOrCurrent(String savedSnapshot, DialogueDocument document) {
        return savedSnapshot == null || savedSnapshot.isBlank() ? snapshot(document) : savedSnapshot;
    }

    public static boolean isDirty(String savedSnapshot, String currentSnapshot) {
        String saved = savedSnapshot == null ? "" : savedSnapshot;
        String current = currentSnapshot == null ? "" : currentSnapshot;
        return !current.equals(saved);
    }
}
