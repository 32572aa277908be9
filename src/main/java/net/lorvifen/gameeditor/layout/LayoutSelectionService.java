/*
 * Keeps element indices and selection sets within 0 to count - 1. Each helper returns a new value
 * and never modifies the set passed in. A count of zero or less yields index 0 or an empty
 * immutable set.
 */
package net.lorvifen.gameeditor.layout;

import java.util.LinkedHashSet;
import java.util.Set;

/** Small, game-independent index and selection helpers for layout elements. */
public final class LayoutSelectionService {
    private LayoutSelectionService() {
    }

    /**
     * Example: index 7 with count 5 gives 4, and index -3 gives 0.
     */
    public static int clampIndex(int index, int count) {
        if (count <= 0) {
            return 0;
        }
        return Math.max(0, Math.min(index, count - 1));
    }

    public static Set<Integer> selectOnly(int index, int count) {
        if (count <= 0) {
            return Set.of();
        }
        LinkedHashSet<Integer> selected = new LinkedHashSet<>();
        selected.add(clampIndex(index, count));
        return selected;
    }

    /**
     * Existing entries are copied in their order without range checks; only the toggled index is
     * clamped. So index 9 with count 5 toggles 4, and {1, 3} becomes {1, 3, 4}.
     */
    public static Set<Integer> toggle(Set<Integer> current, int index, int count) {
        if (count <= 0) {
            return Set.of();
        }
        int safeIndex = clampIndex(index, count);
        LinkedHashSet<Integer> next = new LinkedHashSet<>();
        if (current != null) {
            next.addAll(current);
        }
        if (!next.remove(safeIndex)) {
            next.add(safeIndex);
        }
        return next;
    }

    /**
     * Null and out-of-range entries are skipped in iteration order. If none fits, the clamped
     * fallback is returned.
     */
    public static int firstSelected(Set<Integer> selection, int fallback, int count) {
        if (selection != null) {
            for (Integer value : selection) {
                if (value != null && value >= 0 && value < count) {
                    return value;
                }
            }
        }
        return clampIndex(fallback, count);
    }
}
