/*
 * Computes new slot rectangles when a selection of tooltip slots is dragged. The strategies are
 * tried in a fixed order: a plain offset move, then restacking a vertical run of rows, then a swap
 * with the target slot, then pushing overlapped slots to free places through
 * TooltipLayoutPolicy.place. The first result that passes valid is returned with accepted true;
 * otherwise the start layout comes back unaccepted. Only slots inside the workspace take part in
 * overlap checks, and the height passes through unchanged.
 */
package net.lorvifen.gameeditor.item;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/** Pure drag policy for direct moves and occupied-slot swaps when no row can be inserted. */
public final class TooltipDragDropPolicy {
    private TooltipDragDropPolicy() {}

    /**
     * accepted false always comes with the caller's start slots; the slot list is copied so the
     * caller cannot modify it later.
     */
    public record Placement(List<TooltipLayoutPolicy.Rect> slots, int height, boolean accepted) {
        public Placement { slots = List.copyOf(slots); }
    }

    public static Placement move(List<TooltipLayoutPolicy.Rect> start, Set<Integer> selected, int active,
            int requestedX, int requestedY, int pointerX, int pointerY, int width, int height) {
        Placement unchanged = new Placement(start, height, false);
        // The active slot must be part of the selection, and every selected index must be in
        // range; otherwise the drag is ignored.
        if (active < 0 || active >= start.size() || !selected.contains(active)
                || selected.stream().anyMatch(index -> index < 0 || index >= start.size())) return unchanged;

        TooltipLayoutPolicy.Rect origin = start.get(active);
        // The delta is measured on the active slot and applied to every selected slot, so the
        // group keeps its relative layout.
        int dx = requestedX - origin.x();
        int dy = requestedY - origin.y();
        int minX = Integer.MIN_VALUE, maxX = Integer.MAX_VALUE;
        int minY = Integer.MIN_VALUE, maxY = Integer.MAX_VALUE;
        // Selected slots may extend at most 512 units beyond the workspace on each side
        for (int index : selected) {
            TooltipLayoutPolicy.Rect rect = start.get(index);
            minX = Math.max(minX, -512 - rect.x());
            // Example: with width 200 and a slot at x 50 with width 40, maxX is 200+512-50-40 =
            // 622, so the slot's right edge can reach 712. Taking min/max over all selected slots
            // lets the most constrained slot limit the whole group.
            maxX = Math.min(maxX, width + 512 - rect.x() - rect.width());
            minY = Math.max(minY, -512 - rect.y());
            maxY = Math.min(maxY, height + 512 - rect.y() - rect.height());
        }
        dx = Math.max(minX, Math.min(maxX, dx));
        dy = Math.max(minY, Math.min(maxY, dy));
        List<TooltipLayoutPolicy.Rect> moved = new ArrayList<>(start);
        for (int index : selected) moved.set(index, offset(start.get(index), dx, dy));
        // A plain move wins whenever it leaves no overlaps inside the workspace.
        if (valid(moved, width, height)) return new Placement(moved, height, true);

        // The target is the unselected slot under the pointer or, failing that, the one the
        // dragged rectangle overlaps most; with no candidate, the drag is rejected.
        int target = target(start, moved.get(active), selected, pointerX, pointerY, width, height);
        if (target < 0) return unchanged;
        List<TooltipLayoutPolicy.Rect> rows = reorderRows(start, selected, target, pointerY, width, height);
        if (rows != null && valid(rows, width, height)) return new Placement(rows, height, true);

        TooltipLayoutPolicy.Rect destination = start.get(target);
        // For the swap, the selection's top-left corner moves onto the destination's corner, and
        // the destination takes that old corner. For example, a selection at (10,40) and a target
        // at (10,80) shift the selection by (0,40) and put the target at (10,40).
        int left = selected.stream().mapToInt(index -> start.get(index).x()).min().orElse(origin.x());
        int top = selected.stream().mapToInt(index -> start.get(index).y()).min().orElse(origin.y());
        List<TooltipLayoutPolicy.Rect> swapped = new ArrayList<>(start);
        for (int index : selected) swapped.set(index, offset(start.get(index),
                destination.x() - left, destination.y() - top));
        swapped.set(target, new TooltipLayoutPolicy.Rect(left, top,
                destination.width(), destination.height()));
        if (valid(swapped, width, height)) return new Placement(swapped, height, true);

        // The last resort keeps the moved selection and reserves its in-workspace rectangles
        // first. Unselected slots are then scanned in index order: each one hitting a reserved
        // rectangle is displaced, and each other one is reserved.
        List<TooltipLayoutPolicy.Rect> occupied = new ArrayList<>();
        for (int index : selected) if (TooltipWorkspacePolicy.contains(moved.get(index), width, height))
            occupied.add(moved.get(index));
        List<Integer> displaced = new ArrayList<>();
        for (int i = 0; i < start.size(); i++) {
            if (selected.contains(i)) continue;
            TooltipLayoutPolicy.Rect rect = start.get(i);
            if (!TooltipWorkspacePolicy.contains(rect, width, height)) continue;
            if (occupied.stream().anyMatch(rect::overlaps)) displaced.add(i);
            else occupied.add(rect);
        }
        for (int index : displaced) {
            TooltipLayoutPolicy.Rect old = start.get(index);
            // A displaced target prefers the selection's old corner; other displaced slots prefer
            // their own position. If any slot finds no free place, the whole move is abandoned.
            TooltipLayoutPolicy.Rect desired = index == target
                    ? new TooltipLayoutPolicy.Rect(left, top, old.width(), old.height()) : old;
            TooltipLayoutPolicy.Rect placed = TooltipLayoutPolicy.place(desired, occupied, width, height);
            if (placed == null) return unchanged;
            moved.set(index, placed);
            occupied.add(placed);
        }
        return valid(moved, width, height) ? new Placement(moved, height, true) : unchanged;
    }

    private static int target(List<TooltipLayoutPolicy.Rect> start, TooltipLayoutPolicy.Rect dragged, Set<Integer> selected,
            int x, int y, int width, int height) {
        int best = -1, area = 0;
        for (int i = 0; i < start.size(); i++) {
            if (selected.contains(i)) continue;
            TooltipLayoutPolicy.Rect rect = start.get(i);
            if (!TooltipWorkspacePolicy.contains(rect, width, height)) continue;
            // A pointer hit returns the first matching index immediately, without comparing
            // overlap areas.
            if (x >= rect.x() && x < rect.x() + rect.width() && y >= rect.y() && y < rect.y() + rect.height()) return i;
            // Overlap area is the product of the x and y intersection lengths. For x 0–20 against
            // 10–30 and y 0–10 against 5–15, the area is 10×5 = 50. Ties keep the earlier index.
            int overlap = Math.max(0, Math.min(rect.x() + rect.width(), dragged.x() + dragged.width())
                    - Math.max(rect.x(), dragged.x()))
                    * Math.max(0, Math.min(rect.y() + rect.height(), dragged.y() + dragged.height())
                    - Math.max(rect.y(), dragged.y()));
            if (overlap > area) { area = overlap; best = i; }
        }
        return best;
    }

    private static List<TooltipLayoutPolicy.Rect> reorderRows(List<TooltipLayoutPolicy.Rect> start,
            Set<Integer> selected, int target, int pointerY, int width, int height) {
        // Restacking is only possible when every selected slot starts inside the workspace.
        if (selected.stream().anyMatch(index -> !TooltipWorkspacePolicy.contains(start.get(index), width, height)))
            return null;

        // The band spans from the top of the target and selection down to their bottom. Every
        // in-workspace slot that crosses the band joins the run, including the target and the
        // selection.
        int top = start.get(target).y();
        int bottom = top + start.get(target).height();
        for (int index : selected) {
            TooltipLayoutPolicy.Rect rect = start.get(index);
            top = Math.min(top, rect.y());
            bottom = Math.max(bottom, rect.y() + rect.height());
        }

        List<Integer> run = new ArrayList<>();
        for (int i = 0; i < start.size(); i++) {
            TooltipLayoutPolicy.Rect rect = start.get(i);
            if (TooltipWorkspacePolicy.contains(rect, width, height)
                    && rect.y() < bottom && rect.y() + rect.height() > top) run.add(i);
        }
        run.sort(Comparator.comparingInt(index -> start.get(index).y()));

        List<Integer> gaps = new ArrayList<>();
        for (int i = 1; i < run.size(); i++) {
            TooltipLayoutPolicy.Rect previous = start.get(run.get(i - 1));
            TooltipLayoutPolicy.Rect next = start.get(run.get(i));
            int gap = next.y() - (previous.y() + previous.height());
            // Run members that overlap vertically, such as side-by-side slots on one row, cannot
            // be treated as a stack, so restacking gives up.
            if (gap < 0) return null;
            gaps.add(gap);
        }

        List<Integer> moving = run.stream().filter(selected::contains).toList();
        List<Integer> order = new ArrayList<>(run);
        order.removeAll(moving);
        int insertion = order.indexOf(target);
        TooltipLayoutPolicy.Rect targetRect = start.get(target);
        // Dropping on the lower half of the target inserts after it: for a target at y 40 with
        // height 20, pointerY 50 inserts after and 49 inserts before.
        if (pointerY >= targetRect.y() + targetRect.height() / 2.0) insertion++;
        order.addAll(insertion, moving);

        List<TooltipLayoutPolicy.Rect> result = new ArrayList<>(start);
        // Restacking starts at the topmost run slot and keeps each slot's x. Gaps are reused by
        // position, so gap i follows whichever slot ends up at position i.
        int y = start.get(run.get(0)).y();
        for (int i = 0; i < order.size(); i++) {
            TooltipLayoutPolicy.Rect old = start.get(order.get(i));
            result.set(order.get(i), new TooltipLayoutPolicy.Rect(old.x(), y, old.width(), old.height()));
            y += old.height() + (i < gaps.size() ? gaps.get(i) : 0);
        }
        return result;
    }

    private static TooltipLayoutPolicy.Rect offset(TooltipLayoutPolicy.Rect rect, int dx, int dy) {
        return new TooltipLayoutPolicy.Rect(rect.x() + dx, rect.y() + dy, rect.width(), rect.height());
    }

    private static boolean valid(List<TooltipLayoutPolicy.Rect> slots, int width, int height) {
        for (int i = 0; i < slots.size(); i++) {
            TooltipLayoutPolicy.Rect rect = slots.get(i);
            // A slot with zero or negative size fails validation even when it is outside the
            // workspace.
            if (rect.width() <= 0 || rect.height() <= 0) return false;
            // Slots outside the workspace are never checked for overlap, and in-workspace slots
            // are compared only with other in-workspace slots.
            if (!TooltipWorkspacePolicy.contains(rect, width, height)) continue;
            for (int j = 0; j < i; j++) if (TooltipWorkspacePolicy.contains(slots.get(j), width, height)
                    && rect.overlaps(slots.get(j))) return false;
        }
        return true;
    }
}
