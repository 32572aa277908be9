/*
 * Copies selected layout drafts by index and pastes them back as new drafts with shifted positions
 * and numbered ids. Both methods return new lists and leave the input lists unmodified.
 */
package net.lorvifen.gameeditor.layout;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class LayoutClipboardService {
    private LayoutClipboardService() {
    }

    public static List<LayoutElementDraft> copy(
            List<LayoutElementDraft> elements,
            Set<Integer> selection
    ) {
        List<LayoutElementDraft> out = new ArrayList<>();
        if (elements == null || elements.isEmpty()) {
            return out;
        }
        // With no selection, the first element is copied so that copying always yields something
        // from a non-empty list.
        if (selection == null || selection.isEmpty()) {
            out.add(elements.get(0));
            return out;
        }
        // Output order follows the Set's iteration order. Null and out-of-range indices are
        // skipped.
        for (Integer index : selection) {
            if (index != null && index >= 0 && index < elements.size()) {
                out.add(elements.get(index));
            }
        }
        return out;
    }

    public static List<LayoutElementDraft> paste(
            List<LayoutElementDraft> elements,
            List<LayoutElementDraft> clipboard,
            int offset
    ) {
        List<LayoutElementDraft> out = new ArrayList<>();
        if (elements != null) {
            out.addAll(elements);
        }
        if (clipboard == null || clipboard.isEmpty()) {
            return out;
        }

        // Numbering starts after the current count and advances once per non-null clipboard entry.
        // The same number is used as the id suffix and as the seventh constructor argument.
        // Example: with 3 existing elements, pasting a and b gives a_copy_4 and b_copy_5. A
        // negative offset is treated as 0.
        int index = out.size() + 1;
        int safeOffset = Math.max(0, offset);
        for (LayoutElementDraft element : clipboard) {
            if (element == null) {
                continue;
            }
            String nextId = element.id() + "_copy_" + index++;
            out.add(new LayoutElementDraft(
                    nextId,
                    element.type(),
                    element.x() + safeOffset,
                    element.y() + safeOffset,
                    element.width(),
                    element.height(),
                    index - 1,
                    element.source()
            ));
        }
        return out;
    }
}
