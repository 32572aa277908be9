package net.lorvifen.gameeditor.client;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import net.lorvifen.gameeditor.dialogue.DialogueNodeCopyService;
import net.minecraft.world.level.Level;

/**
 * The dialogue editor's node clipboard. It outlives editor screens but belongs to one world: a
 * different world empties it. Each paste of the same copy into one set is offset one step
 * further, so repeated pastes do not stack on top of each other.
 */
final class DialogueNodeClipboard {
    private static DialogueNodeCopyService.ClipboardData data = DialogueNodeCopyService.ClipboardData.empty();
    private static WeakReference<Level> world = new WeakReference<>(null);
    private static final Map<String, Integer> PASTES = new HashMap<>();

    private DialogueNodeClipboard() {
    }

    /** Empties the clipboard when the level is not the one it was filled in. */
    static void bindWorld(Level level) {
        if (world.get() == level) return;
        world = new WeakReference<>(level);
        data = DialogueNodeCopyService.ClipboardData.empty();
        PASTES.clear();
    }

    /** A new copy starts its paste count afresh. */
    static void set(DialogueNodeCopyService.ClipboardData copied) {
        data = copied == null ? DialogueNodeCopyService.ClipboardData.empty() : copied;
        PASTES.clear();
    }

    static DialogueNodeCopyService.ClipboardData data() {
        return data;
    }

    static boolean isEmpty() {
        return data.isEmpty();
    }

    static int size() {
        return data.size();
    }

    /** 1 for the first paste of the current copy into the set, 2 for the next, and so on. */
    static int nextPasteOrdinal(String setName) {
        return PASTES.merge(setName == null ? "" : setName, 1, Integer::sum);
    }
}
