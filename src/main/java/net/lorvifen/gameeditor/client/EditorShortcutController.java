/*
 * Matches raw key codes and modifier bits against save, undo and redo shortcuts, and runs the
 * caller's action when one matches, returning true to mark the key as consumed. Each method checks
 * its own key and modifier combination. Control counts as held when either the modifier bit is set
 * or DrmInput reports it down. Save also keeps a timestamp per owner in a weak map, so that
 * repeated presses inside a short window are consumed without running the action again.
 */
package net.lorvifen.gameeditor.client;

import java.util.Map;
import java.util.WeakHashMap;

import net.lorvifen.gameeditor.client.compat.DrmInput;

final class EditorShortcutController {
    private static final int KEY_S = 83;
    private static final int KEY_Y = 89;
    private static final int KEY_Z = 90;
    private static final int CONTROL_MODIFIER = 1 << 1;
    private static final int SHIFT_MODIFIER = 1 << 0;
    /**
     * 250 ms expressed in nanoseconds. A second save 0.1 s after the first returns true but skips
     * the action, while one at 0.3 s runs it.
     */
    private static final long REPEAT_GUARD_NANOS = 250_000_000L;
    /**
     * Keyed weakly by owner, so an entry does not keep an owner reachable.
     */
    private static final Map<Object, Long> LAST_SAVE_NANOS = new WeakHashMap<>();

    private EditorShortcutController() {}

    static boolean save(Object owner, int keyCode, int modifiers, Runnable saveAction) {
        if (owner == null || saveAction == null || keyCode != KEY_S || !controlDown(modifiers)) {
            return false;
        }
        long now = System.nanoTime();
        Long previous = LAST_SAVE_NANOS.get(owner);
        // Swallow repeated save presses for the same owner within the guard window.
        if (previous != null && now - previous < REPEAT_GUARD_NANOS) {
            return true;
        }
        LAST_SAVE_NANOS.put(owner, now);
        saveAction.run();
        return true;
    }

    static boolean undo(Object owner, int keyCode, int modifiers, Runnable undoAction) {
        // Shift must be up here, so Ctrl+Shift+Z is left for redo.
        if (owner == null || undoAction == null || keyCode != KEY_Z || !controlDown(modifiers) || (modifiers & SHIFT_MODIFIER) != 0) {
            return false;
        }
        undoAction.run();
        return true;
    }

    static boolean redo(Object owner, int keyCode, int modifiers, Runnable redoAction) {
        boolean redoKey = keyCode == KEY_Y || (keyCode == KEY_Z && (modifiers & SHIFT_MODIFIER) != 0);
        if (owner == null || redoAction == null || !redoKey || !controlDown(modifiers)) {
            return false;
        }
        redoAction.run();
        return true;
    }

    private static boolean controlDown(int modifiers) {
        return (modifiers & CONTROL_MODIFIER) != 0 || DrmInput.hasControlDown();
    }
}
