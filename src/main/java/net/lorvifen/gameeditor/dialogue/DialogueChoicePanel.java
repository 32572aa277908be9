/*
 * Edits a JSON choice array in place, either removing one entry or moving an entry to a new
 * position. Both indexes first pass through DialogueEditorSelection.clampIndex.
 */
package net.lorvifen.gameeditor.dialogue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

/** Pure choice-list reordering helpers. */
public final class DialogueChoicePanel {
    private DialogueChoicePanel() {
    }

    public static void removeChoice(JsonArray choices, int index) {
        if (choices == null || choices.size() <= 0) {
            return;
        }
        choices.remove(DialogueEditorSelection.clampIndex(index, choices.size()));
    }

    public static void moveChoice(JsonArray choices, int from, int to) {
        // Fewer than two entries means no order can change.
        if (choices == null || choices.size() <= 1) {
            return;
        }
        int safeFrom = DialogueEditorSelection.clampIndex(from, choices.size());
        int safeTo = DialogueEditorSelection.clampIndex(to, choices.size());
        if (safeFrom == safeTo) {
            return;
        }
        // safeTo is a position in the final list: after removal, the element goes before whatever
        // is then at safeTo. For example, moving 0 to 2 in [a,b,c] gives [b,c,a], and moving 2 to
        // 0 gives [c,a,b].
        JsonElement element = choices.remove(safeFrom);
        JsonArray reordered = new JsonArray();
        for (int i = 0; i <= choices.size(); i++) {
            if (i == safeTo) {
                reordered.add(element);
            }
            if (i < choices.size()) {
                reordered.add(choices.get(i));
            }
        }
        // The new order is copied back into the same array object, so callers holding that
        // reference see the change.
        while (choices.size() > 0) {
            choices.remove(0);
        }
        for (JsonElement next : reordered) {
            choices.add(next);
        }
    }
}
