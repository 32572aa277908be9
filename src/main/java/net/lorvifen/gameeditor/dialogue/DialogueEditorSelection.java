/*
 * Immutable record of cursor positions, scroll values and fold flags for the dialogue editor. The
 * compact constructor floors every int at zero, while upper bounds are left to clampIndex against
 * real list sizes. Changes go through withPage and resetNested, which return new instances.
 */
package net.lorvifen.gameeditor.dialogue;

public record DialogueEditorSelection(
        int page,
        int nodeListOffset,
        int nodeConditionIndex,
        int routeIndex,
        int routeConditionIndex,
        int choiceIndex,
        int choiceConditionIndex,
        int actionIndex,
        int pageScroll,
        boolean choicesFolded,
        boolean conditionsFolded,
        boolean actionsFolded) {
    /**
     * Only the lower bound is enforced here, and the three fold flags pass through unchanged.
     */
    public DialogueEditorSelection {
        page = Math.max(0, page);
        nodeListOffset = Math.max(0, nodeListOffset);
        nodeConditionIndex = Math.max(0, nodeConditionIndex);
        routeIndex = Math.max(0, routeIndex);
        routeConditionIndex = Math.max(0, routeConditionIndex);
        choiceIndex = Math.max(0, choiceIndex);
        choiceConditionIndex = Math.max(0, choiceConditionIndex);
        actionIndex = Math.max(0, actionIndex);
        pageScroll = Math.max(0, pageScroll);
    }

    public static DialogueEditorSelection empty() {
        return new DialogueEditorSelection(0, 0, 0, 0, 0, 0, 0, 0, 0, false, false, false);
    }

    /**
     * Keeps page, node list offset, page scroll and folds, and zeroes the six indices into a
     * node's conditions, routes, choices and actions.
     */
    public DialogueEditorSelection resetNested() {
        return new DialogueEditorSelection(page, nodeListOffset, 0, 0, 0, 0, 0, 0, pageScroll, choicesFolded, conditionsFolded, actionsFolded);
    }

    public DialogueEditorSelection withPage(int nextPage) {
        return new DialogueEditorSelection(nextPage, nodeListOffset, nodeConditionIndex, routeIndex, routeConditionIndex, choiceIndex, choiceConditionIndex, actionIndex, pageScroll, choicesFolded, conditionsFolded, actionsFolded);
    }

    /**
     * Examples: index 7 with count 3 gives 2, index -1 gives 0. A count of 0 also gives 0 although
     * no element exists, so callers still have to handle empty lists, as objectAt does by
     * inserting one.
     */
    public static int clampIndex(int index, int count) {
        if (count <= 0) {
            return 0;
        }
        return Math.max(0, Math.min(index, count - 1));
    }
}
