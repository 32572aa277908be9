/*
 * Keeps a linear undo/redo list of whole-document text snapshots, with `index` as the cursor on
 * the current state. `record` drops any redo entries above the cursor and then either appends a
 * snapshot or overwrites the cursor entry when edits of the same group arrive within 0.7 seconds.
 * `undo` and `redo` first reconcile the caller's live snapshot with the cursor and only then move
 * it. `reset` or a first `record` must seed the list before undo can do anything.
 */
package net.lorvifen.gameeditor.client;

import java.util.ArrayList;
import java.util.List;

final class EditorUndoHistory {
    private static final long COALESCE_NANOS = 700_000_000L;

    private final int limit;
    private final List<String> states = new ArrayList<>();
    private int index = -1;
    private String lastGroup = "";
    private long lastRecordNanos;

    EditorUndoHistory(int limit) {
        // The limit is never below 8, so a limit of 3 still keeps 8 snapshots.
        this.limit = Math.max(8, limit);
    }

    void reset(String snapshot) {
        states.clear();
        states.add(clean(snapshot));
        index = 0;
        lastGroup = "";
        lastRecordNanos = 0L;
    }

    void record(String snapshot) {
        record(snapshot, "");
    }

    void record(String snapshot, String coalesceGroup) {
        String next = clean(snapshot);
        // With no base state yet, the first snapshot becomes the only entry and nothing is
        // undoable.
        if (index < 0) {
            reset(next);
            return;
        }

        String current = states.get(index);
        if (current.equals(next)) {
            return;
        }

        // Recording a new state discards every redo entry above the cursor.
        while (states.size() > index + 1) {
            states.remove(states.size() - 1);
        }

        long now = System.nanoTime();
        String group = clean(coalesceGroup);
        // A blank group never merges. `index > 0` keeps the base snapshot from being overwritten.
        // Example: two "typing" records 300 ms apart replace one entry, while a gap of 800 ms adds
        // a new one.
        boolean coalesce = !group.isBlank()
                && group.equals(lastGroup)
                && now - lastRecordNanos <= COALESCE_NANOS
                && index > 0;
        if (coalesce) {
            states.set(index, next);
        } else {
            states.add(next);
            index++;
            // `trimToLimit` runs only on append, because coalescing never grows the list.
            trimToLimit();
        }
        lastGroup = group;
        lastRecordNanos = now;
    }

    String undo(String currentSnapshot) {
        // The live state is saved first, so an unsaved edit becomes the step that undo returns
        // from.
        record(currentSnapshot);
        if (!canUndo()) {
            return null;
        }
        index--;
        // Clearing the group stops the next edit from merging into a state reached by undo.
        lastGroup = "";
        return states.get(index);
    }

    String redo(String currentSnapshot) {
        String current = clean(currentSnapshot);
        if (index < 0) {
            reset(current);
            return null;
        }
        // If the live text differs from the cursor, it is recorded instead, which clears the redo
        // entries, and redo returns nothing.
        if (!states.get(index).equals(current)) {
            record(current);
            return null;
        }
        if (!canRedo()) {
            return null;
        }
        index++;
        lastGroup = "";
        return states.get(index);
    }

    boolean canUndo() {
        return index > 0;
    }

    boolean canRedo() {
        return index >= 0 && index + 1 < states.size();
    }

    void copyFrom(EditorUndoHistory source) {
        // An empty or missing source leaves this history unchanged.
        if (source == null || source.index < 0) {
            return;
        }
        states.clear();
        states.addAll(source.states);
        index = source.index;
        lastGroup = source.lastGroup;
        lastRecordNanos = source.lastRecordNanos;
        // The source may hold more snapshots than this history's limit. Redo entries above the
        // cursor are dropped first so the cursor snapshot is kept.
        while (states.size() > limit && states.size() > index + 1) {
            states.remove(states.size() - 1);
        }
        trimToLimit();
    }

    private void trimToLimit() {
        while (states.size() > limit) {
            // Oldest snapshots go first, and the cursor shifts down to keep pointing at the same
            // snapshot.
            states.remove(0);
            index--;
        }
    }

    private static String clean(String value) {
        return value == null ? "" : value;
    }
}
