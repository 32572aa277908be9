/*
 * Immutable UI state for the dialogue editor: the current selection plus file flyout, select
 * flyout, import and collapse settings. The compact constructor replaces a null selection with the
 * empty one and null strings with "". It floors both scroll values and the flyout width at zero,
 * while flyout X and Y are kept as given and may be negative.
 */
package net.lorvifen.gameeditor.dialogue;

public record DialogueEditorState(
        DialogueEditorSelection selection,
        String fileFlyoutMode,
        int fileFlyoutScroll,
        String importSelectedPath,
        String selectFlyoutKey,
        int selectFlyoutScroll,
        int selectFlyoutX,
        int selectFlyoutY,
        int selectFlyoutWidth,
        String selectPendingValue,
        String selectFlyoutSearch,
        boolean setsCollapsed,
        boolean utilCollapsed,
        boolean closeConfirmOpen) {
    public DialogueEditorState {
        selection = selection == null ? DialogueEditorSelection.empty() : selection;
        fileFlyoutMode = clean(fileFlyoutMode);
        fileFlyoutScroll = Math.max(0, fileFlyoutScroll);
        importSelectedPath = clean(importSelectedPath);
        selectFlyoutKey = clean(selectFlyoutKey);
        selectFlyoutScroll = Math.max(0, selectFlyoutScroll);
        selectFlyoutWidth = Math.max(0, selectFlyoutWidth);
        selectPendingValue = clean(selectPendingValue);
        selectFlyoutSearch = clean(selectFlyoutSearch);
    }

    public static DialogueEditorState empty() {
        return new DialogueEditorState(DialogueEditorSelection.empty(), "", 0, "", "", 0, 0, 0, 0, "", "", false, false, false);
    }

    /**
     * Only the file flyout mode and select flyout key are cleared. Scroll positions, position,
     * width, pending value, search text and import path are kept as they were.
     */
    public DialogueEditorState closeFlyouts() {
        return new DialogueEditorState(selection, "", fileFlyoutScroll, importSelectedPath, "", selectFlyoutScroll, selectFlyoutX, selectFlyoutY, selectFlyoutWidth, selectPendingValue, selectFlyoutSearch, setsCollapsed, utilCollapsed, closeConfirmOpen);
    }

    /**
     * Maps null to "" but, unlike DialogueFilePanel.cleanFlyoutMode, does not trim.
     */
    private static String clean(String value) {
        return value == null ? "" : value;
    }
}
