/*
 * Immutable snapshot of the layout editor's selection and its dirty, drag, resize and clipboard
 * flags. Each "with" method returns a new record that changes one part and keeps the rest, so
 * callers replace their state instead of editing it. orderedSelection turns raw index lists into a
 * set the selection methods can take.
 */
package net.lorvifen.gameeditor.layout;

import java.util.LinkedHashSet;
import java.util.Set;

public record LayoutEditorState(
        int selectedIndex,
        Set<Integer> selectedIndexes,
        boolean dirty,
        boolean dragging,
        boolean resizing,
        boolean clipboardAvailable
) {
    public LayoutEditorState {
        // A null set becomes empty, and anything else is copied into an unmodifiable set, so later
        // changes to the caller's set cannot reach this record. Set.copyOf throws on null
        // elements.
        selectedIndexes = selectedIndexes == null ? Set.of() : Set.copyOf(selectedIndexes);
    }

    public static LayoutEditorState initial() {
        // Starts at index 0 with nothing in the set and every flag false.
        return new LayoutEditorState(0, Set.of(), false, false, false, false);
    }

    public LayoutEditorState withSelection(int index, Set<Integer> indexes) {
        return new LayoutEditorState(index, indexes, dirty, dragging, resizing, clipboardAvailable);
    }

    public LayoutEditorState withDirty(boolean nextDirty) {
        return new LayoutEditorState(selectedIndex, selectedIndexes, nextDirty, dragging, resizing, clipboardAvailable);
    }

    public LayoutEditorState withClipboardAvailable(boolean available) {
        return new LayoutEditorState(selectedIndex, selectedIndexes, dirty, dragging, resizing, available);
    }

    public static Set<Integer> orderedSelection(Iterable<Integer> values) {
        // Drops nulls and negative indexes and keeps the first occurrence of each value in arrival
        // order, so [3, -1, 3, 0] gives [3, 0]. A null input gives an empty set.
        LinkedHashSet<Integer> out = new LinkedHashSet<>();
        if (values != null) for (Integer value : values) if (value != null && value >= 0) out.add(value);
        return out;
    }
}
