package net.lorvifen.gameeditor.layout;

/**
 * Applies move, resize and duplicate edits to drafts while keeping each element inside a stage of
 * the given size. Each method returns null for a null element and otherwise returns a new draft.
 */
public final class LayoutElementMutationService {
    private LayoutElementMutationService() {}

    public static LayoutElementDraft move(LayoutElementDraft element, int x, int y, int stageWidth, int stageHeight) {
        if (element == null) return null;
        // The upper bound is the stage size minus the element size: stage 320, width 100 and x 250
        // give x 220. An element wider than the stage is pinned at 0.
        int maxX = Math.max(0, stageWidth - element.width());
        int maxY = Math.max(0, stageHeight - element.height());
        return element.movedTo(clamp(x, 0, maxX), clamp(y, 0, maxY));
    }

    public static LayoutElementDraft resize(LayoutElementDraft element, int width, int height, int stageWidth, int stageHeight) {
        if (element == null) return null;
        // Size is capped by the room left right of and below the current position: stage 320, x
        // 300 and requested width 50 give 20. It is never below 1.
        int maxW = Math.max(1, stageWidth - element.x());
        int maxH = Math.max(1, stageHeight - element.y());
        return element.resizedTo(clamp(width, 1, maxW), clamp(height, 1, maxH));
    }

    public static LayoutElementDraft duplicate(LayoutElementDraft element, String nextId, int offset, int stageWidth, int stageHeight) {
        if (element == null) return null;
        LayoutElementDraft copy = element.withId(nextId == null || nextId.isBlank() ? element.id() + "_copy" : nextId);
        // A negative offset counts as 0. The copy goes through move, so an offset that would push
        // it off the stage is clamped back inside.
        return move(copy, element.x() + Math.max(0, offset), element.y() + Math.max(0, offset), stageWidth, stageHeight);
    }

    private static int clamp(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }
}
