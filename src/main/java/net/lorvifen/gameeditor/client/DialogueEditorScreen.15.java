package net.lorvifen.gameeditor.client;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.EditorDefaultSettings;
import net.lorvifen.gameeditor.api.client.ServerJsonClientReceiver;
import net.lorvifen.gameeditor.dialogue.DialogueDocument;
import net.lorvifen.gameeditor.dialogue.DialogueEditorDirtyTracker;
import net.lorvifen.gameeditor.dialogue.DialogueListSelection;
import net.lorvifen.gameeditor.dialogue.DialogueNodeCopyService;
import net.lorvifen.gameeditor.layout.EditorControlStyle;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.screens.Screen;

/**
 * Editor screen for one dialogue document. Most layout changes go through reopen, which builds a
 * new instance around the same draft and carries the session state across.
 */
final class DialogueEditorScreen extends LorvifenEditorScreen implements ServerJsonClientReceiver {
    private static final String[] PAGES = {"Info", "Text", "Routes", "Choices", "Actions", "FX/GUI", "Blueprint"};

    private final int entityId;
    private final DialogueDocument draft;
    private final EditorJsonPipeline jsonPipeline;
    private final EditorFormStyle.Roles<StyledButton> formStyles = new EditorFormStyle.Roles<>();
    private final List<StyledButton> styledButtons = new ArrayList<>();
    private JsonObject editorDefaults = EditorDefaultSettings.clientRoot();
    private final List<NodeRow> nodeRows = new ArrayList<>();
    private final DialogueListSelection checkedRows = new DialogueListSelection();
    private final Map<String, EditBox> boxes = new HashMap<>();
    private final Map<String, MultiLineEditBox> multilineBoxes = new HashMap<>();
    private boolean dialogueSetPasteTargetSelected;
    private final LinkedHashSet<String> selectedNodeNames = new LinkedHashSet<>();
    private final LinkedHashSet<String> nodeSelectionDragVisited = new LinkedHashSet<>();
    private boolean draggingNodeSelection;
    private boolean nodeSelectionDragTargetState;
    private final LinkedHashSet<String> recentlyPastedNodeNames = new LinkedHashSet<>();
    private long recentlyPastedUntil;
    private String clipboardList = "";
    private String clipboardOwner = "";
    private int page;
    private int nodeListOffset;
    private int nodeConditionIndex;
    private int routeIndex;
    private int routeConditionIndex;
    private int choiceIndex;
    private int choiceConditionIndex;
    private int actionIndex;
    private boolean setsCollapsed;
    private boolean utilCollapsed;
    private String fileFlyoutMode;
    private int fileFlyoutScroll;
    private String importSelectedPath;
    private String selectFlyoutKey;
    private int selectFlyoutScroll;
    private int selectFlyoutX;
    private int selectFlyoutY;
    private int selectFlyoutWidth;
    private String selectPendingValue;
    private String selectFlyoutSearch;
    private String selectSoundVolume = "1";
    private String selectSoundPitch = "1";
    private String selectSoundNamespaceFilter = "";
    private final Set<String> selectedSoundNamespaces = new LinkedHashSet<>();
    private boolean soundNamespaceListOpen;
    private int pageScroll;
    private boolean choicesFolded;
    private boolean conditionsFolded;
    private boolean actionsFolded;
    private int choiceEditorSection;
    private String savedSnapshot = "";
    private final EditorUndoHistory undoHistory = new EditorUndoHistory(80);
    private boolean restoringUndoSnapshot;
    private boolean closeConfirmOpen;
    private boolean returnToApplyUiPending;

    private boolean serverDefaultsRequested;
    private boolean localDefaultsLoaded;
    private boolean defaultDialogueGuiChecked;
    private boolean forceClosing;
    private long pendingServerSaveRequestId;
    private String pendingServerSaveSnapshot = "";
    private String pendingServerSaveSetName = "";
    private boolean closeAfterPendingSave;

    /**
     * Layout record for each button made by addButton, so the button can be styled after creation.
     * The default height of 20 matches the fixed control height in addButton.
     */
    private static final class StyledButton {
        final Button button;
        int x;
        int y;
        int width;
        int height = 20;
        String label;
        boolean overlay;
        boolean disabled;

        StyledButton(Button button, int x, int y, int width, String label, boolean overlay) {
            this(button, x, y, width, label, overlay, false);
        }

        StyledButton(Button button, int x, int y, int width, String label, boolean overlay, boolean disabled) {
            this.button = button;
            this.x = x;
            this.y = y;
            this.width = width;
            this.label = label;
            this.overlay = overlay;
            this.disabled = disabled;
        }
    }

    /**
     * Hit area of one visible node-list row. A null name is stored as "", so selection sets never
     * hold null.
     */
    private static final class NodeRow {
        int x;
        int y;
        int width;
        int height;
        final int index;
        final String name;
        final boolean active;

        NodeRow(int x, int y, int width, int height, int index, String name, boolean active) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.index = index;
            this.name = name == null ? "" : name;
            this.active = active;
        }

        /**
         * Edges are inclusive, so a point on the border between two touching rows matches both.
         * Callers take the first match in list order.
         */
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }
    }

    /**
     * Rewrites "goto" targets inside the imported nodes only, using the old-to-new name map. Route
     * "goto" fields and choice actions of type "goto" are rewritten. Targets not in the map and
     * other action types stay as they are.
     */
    private void updateImportedReferences(Map<String, String> renameMap, List<String> importedNames) {
        if (renameMap.isEmpty()) {
            return;
        }
        for (String nodeName : importedNames) {
            JsonObject node = nodeByName(nodeName);
            for (JsonElement routeElement : DialogueDocument.array(node, "routes")) {
                if (routeElement.isJsonObject()) {
                    JsonObject route = routeElement.getAsJsonObject();
                    String target = DialogueDocument.string(route, "goto", "");
                    if (renameMap.containsKey(target)) {
                        route.addProperty("goto", renameMap.get(target));
                    }
                }
            }
            for (JsonElement choiceElement : DialogueDocument.array(node, "choice")) {
                if (!choiceElement.isJsonObject()) {
                    continue;
                }
                for (JsonElement actionElement : DialogueDocument.array(choiceElement.getAsJsonObject(), "actions")) {
                    if (actionElement.isJsonObject()) {
                        JsonObject action = actionElement.getAsJsonObject();
                        String target = DialogueDocument.string(action, "value", "");
                        if ("goto".equals(DialogueDocument.string(action, "type", "")) && renameMap.containsKey(target)) {
                            action.addProperty("value", renameMap.get(target));
                        }
                    }
                }
            }
        }
    }

    private Path gameDirectory() {
        Minecraft minecraft = Minecraft.getInstance();
        // With no client instance, paths resolve against the working directory.
        return minecraft == null ? Path.of(".") : minecraft.gameDirectory.toPath();
    }

    /**
     * The server defaults are requested once per editor session, because the flag is carried
     * through reopen. The default dialogue GUI is filled in only while the draft still equals the
     * saved snapshot. Resetting savedSnapshot and the undo history afterwards keeps that fill-in
     * from counting as an unsaved or undoable edit.
     */
    private void requestEditorDefaultsIfNeeded() {
        if (!serverDefaultsRequested) {
            serverDefaultsRequested = true;
            jsonPipeline.requestLoad("settings", "defaults.json");
        }
        if (!defaultDialogueGuiChecked) {
            defaultDialogueGuiChecked = true;
            if (savedSnapshot.equals(currentSnapshot()) && dialogueGuiLooksUnset()) {
                EditorDefaultSettings.applyDefaultDialogueGui(draft.root());
                savedSnapshot = currentSnapshot();
                undoHistory.reset(savedSnapshot);
            }
        }
    }

    private void setCurrentDialogueGuiAsDefault() {
        // Flush typed field values into the draft before its GUI object is copied.
        syncVisibleFields();
        JsonObject gui = DialogueDocument.object(draft.root(), "dialogueDefaultGui");
        editorDefaults = EditorDefaultSettings.withDefaultDialogueGui(editorDefaults, gui);
        EditorDefaultSettings.setClientRoot(editorDefaults);
        // The status line names guiJsonPath when set, otherwise the file name, otherwise the
        // built-in default name.
        String selected = firstNonBlank(DialogueDocument.string(gui, "guiJsonPath", ""),
                DialogueDocument.string(gui, "guiJsonFileName", "default_dialogue_gui.json"));
        jsonPipeline.save("settings", "defaults.json", EditorDefaultSettings.toJson(editorDefaults));
        showStatus("[system] saving default dialogue GUI: " + selected);
        reopen(page);
    }

    private boolean dialogueGuiLooksUnset() {
        JsonObject gui = DialogueDocument.object(draft.root(), "dialogueDefaultGui");
        String path = firstNonBlank(DialogueDocument.string(gui, "guiJsonPath", ""), DialogueDocument.string(gui, "guiJsonFileName", ""));
        // A blank path or either built-in file name (any case) counts as unset.
        return path.isBlank() || "default_dialogue_gui.json".equalsIgnoreCase(path) || "sample_gui.json".equalsIgnoreCase(path);
    }

    private void showStatus(String message) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null && minecraft.player != null) {
            minecraft.player.displayClientMessage(LorvifenGameEditorText.literal(message), false);
        }
    }

    /**
     * Keys already starting with "screen." or "lorvifen." are used as given. Anything else is looked
     * up under the dialogue editor prefix. A null suffix becomes the bare prefix.
     */
    private String tr(String suffix, String fallback) {
        String key = suffix == null ? "" : suffix.trim();
        if (key.startsWith("screen.") || key.startsWith("lorvifen.")) {
            return LorvifenGameEditorText.translateOrFallback(key, fallback);
        }
        return LorvifenGameEditorText.translateOrFallback("lorvifen_rpg_maker.editor.dialogue." + key, fallback);
    }

    private void selectDialogueSetPanelPasteTarget() {
        // Paste target selection is ignored on the Blueprint page (index 6) and when already
        // selected, which avoids a needless reopen.
        if (hasModalOverlay() || setsCollapsed || page == 6 || dialogueSetPasteTargetSelected) {
            return;
        }
        dialogueSetPasteTargetSelected = true;
        showStatus(tr("paste_target_selected", "Dialogue Sets panel selected as paste target.") + " " + currentSetName());
        reopen(page);
    }

    private void selectAllNodes() {
        selectedNodeNames.clear();
        selectedNodeNames.addAll(nodeNames());
        showStatus(tr("selected_nodes", "Selected nodes:") + " " + selectedNodeNames.size());
        reopen(page);
    }

    private void clearNodeSelection() {
        selectedNodeNames.clear();
        showStatus(tr("selection_cleared", "Node selection cleared."));
        reopen(page);
    }

    private void copySelectedNodes() {
        syncVisibleFields();
        // Copy order follows the node list, not the order in which nodes were clicked.
        List<String> ordered = orderedNodeNamesForCopy();
        DialogueNodeCopyService.ClipboardData copied = DialogueNodeCopyService.capture(draft, ordered, currentSetName(), blueprintPositions());
        if (copied.isEmpty()) {
            showStatus(tr("copy_empty", "Add a dialogue node before copying."));
            return;
        }
        DialogueNodeClipboard.set(copied);
        showStatus(tr("copied_nodes", "Copied nodes:") + " " + copied.size());
        reopen(page);
    }

    private void pasteCopiedNodes() {
        if (!dialogueSetPasteTargetSelected) {
            showStatus(tr("select_paste_target", "Click inside the Dialogue Sets panel to select the paste target."));
            return;
        }
        if (DialogueNodeClipboard.isEmpty()) {
            showStatus(tr("clipboard_empty", "No copied dialogue nodes to paste."));
            return;
        }
        syncVisibleFields();
        // Recorded before pasting, so one undo returns to the pre-paste document.
        undoHistory.record(currentSnapshot());
        DialogueNodeCopyService.PasteResult result = DialogueNodeCopyService.paste(
                draft,
                DialogueNodeClipboard.data(),
                currentSetName(),
                blueprintPositions(),
                DialogueNodeClipboard.nextPasteOrdinal(currentSetName())
        );
        if (result.isEmpty()) {
            showStatus(tr("clipboard_empty", "No copied dialogue nodes to paste."));
            return;
        }
        String first = result.pastedNames().get(0);
        // The first pasted node becomes current. enforceSingleStart and clamp then run against the
        // new current node.
        draft.root().addProperty("current", first);
        enforceSingleStart();
        draft.clamp();
        resetNestedSelection();
        selectedNodeNames.clear();
        recentlyPastedNodeNames.clear();
        recentlyPastedNodeNames.addAll(result.pastedNames());
        // Pasted rows stay marked for 2500 ms after the paste.
        recentlyPastedUntil = System.currentTimeMillis() + 2500L;
        // Scroll the node list so the first pasted node is at the top.
        int firstIndex = nodeNames().indexOf(first);
        if (firstIndex >= 0) {
            nodeListOffset = firstIndex;
        }
        showStatus(tr("pasted_nodes", "Pasted nodes; save to apply at runtime:") + " " + result.pastedNames().size());
        reopen(page);
    }

    /**
     * Selected names in list order, falling back to the current node when nothing is selected. For
     * the list [a, b, c] with c then a selected, the result is [a, c]. It is empty only when the
     * current name is not in the list.
     */
    private List<String> orderedNodeNamesForCopy() {
        List<String> names = nodeNames();
        List<String> ordered = new ArrayList<>();
        for (String name : names) {
            if (selectedNodeNames.contains(name)) {
                ordered.add(name);
            }
        }
        if (ordered.isEmpty()) {
            String current = currentName();
            if (names.contains(current)) {
                ordered.add(current);
            }
        }
        return ordered;
    }

    /**
     * Drops selections and paste highlights for nodes that no longer exist in the draft.
     */
    private void pruneNodeSelection() {
        selectedNodeNames.retainAll(new LinkedHashSet<>(nodeNames()));
        recentlyPastedNodeNames.retainAll(new LinkedHashSet<>(nodeNames()));
    }

    /**
     * Shift-drag over node rows. The first row decides the direction: if it was unselected, the
     * whole drag selects, otherwise it deselects.
     */
    private boolean beginNodeSelectionDrag(double mouseX, double mouseY) {
        if (!Screen.hasShiftDown() || setsCollapsed || hasModalOverlay()) {
            return false;
        }
        for (NodeRow row : nodeRows) {
            if (completeAllows(row, mouseX, mouseY) && row.contains(mouseX, mouseY)) {
                nodeSelectionDragTargetState = !selectedNodeNames.contains(row.name);
                nodeSelectionDragVisited.clear();
                draggingNodeSelection = true;
                applyNodeSelectionRow(row);
                return true;
            }
        }
        return false;
    }

    private void updateNodeSelectionDrag(double mouseX, double mouseY) {
        for (NodeRow row : nodeRows) {
            if (completeAllows(row, mouseX, mouseY) && row.contains(mouseX, mouseY)) {
                applyNodeSelectionRow(row);
                return;
            }
        }
    }

    private void applyNodeSelectionRow(NodeRow row) {
        // Each row is applied at most once per drag, so hovering over a row or re-entering it does
        // not flip it back.
        if (row == null || !nodeSelectionDragVisited.add(row.name)) {
            return;
        }
        if (nodeSelectionDragTargetState) {
            selectedNodeNames.add(row.name);
        } else {
            selectedNodeNames.remove(row.name);
        }
    }

    private void finishNodeSelectionDrag() {
        draggingNodeSelection = false;
        nodeSelectionDragVisited.clear();
        reopen(page);
    }

    private boolean handleNodeClipboardShortcut(int keyCode, int modifiers) {
        // A list clipboard that is armed takes precedence over node copy and paste.
        if (handleListClipboard(keyCode, modifiers)) {
            return true;
        }
        // Ctrl modifier bit; key codes 67 and 86 are C and V.
        if ((modifiers & 2) == 0 || anyEditorFieldFocused() || hasModalOverlay()) {
            return false;
        }
        if (keyCode == 67) {
            copySelectedNodes();
            return true;
        }
        if (keyCode == 86) {
            pasteCopiedNodes();
            return true;
        }
        return false;
    }

    /**
     * Copies or pastes rows of the armed list (choices, routes, conditions or actions), but only
     * on the page that shows that list. Conditions use the Info page for the "node" owner, Routes
     * for "route" and Choices for any other owner.
     */
    private boolean handleListClipboard(int key, int modifiers) {
        if (clipboardList.isBlank() || anyEditorFieldFocused() || hasModalOverlay()
                || !EditorListClipboard.shortcut(this, key, modifiers) || currentNode() == null) {
            return false;
        }
        syncVisibleFields();
        JsonArray values;
        int active;
        String type;
        switch (clipboardList) {
            case "choice":
                if (page != 3) return false;
                values = DialogueDocument.array(currentNode(), "choice");
                active = choiceIndex;
                type = "dialogue.choice";
                break;
            case "route":
                if (page != 2) return false;
                values = DialogueDocument.array(currentNode(), "routes");
                active = routeIndex;
                type = "dialogue.route";
                break;
            case "condition":
                if (page != (clipboardOwner.equals("node") ? 0 : clipboardOwner.equals("route") ? 2 : 3)) return false;
                values = conditionsForOwner(clipboardOwner);
                active = conditionIndex(clipboardOwner);
                type = "drm.conditions";
                break;
            case "action":
                if (page != 3 || selectedChoice() == null) return false;
                values = DialogueDocument.array(selectedChoice(), "actions");
                active = actionIndex;
                type = "dialogue.action";
                break;
            default:
                return false;
        }
        // An identity set is used because Gson elements compare by value. Two identical rows must
        // stay distinct checks.
        Set<JsonElement> checks = Collections.newSetFromMap(new IdentityHashMap<>());
        for (JsonElement value : values) if (checkedRows.contains(value)) checks.add(value);
        // Key 67 (C) copies the checked rows. Any other key accepted by the shortcut appends the
        // clipboard rows to the list.
        if (key == 67) {
            EditorListClipboard.copy(type, EditorListClipboard.targets(values, checks, active));
        } else {
            JsonArray copied = EditorListClipboard.read(type);
            for (JsonElement value : copied) { values.add(value); checkedRows.toggle(value); }
            reopen(page);
        }
        return true;
    }

    private boolean anyEditorFieldFocused() {
        for (EditBox box : boxes.values()) {
            if (isFocusedWidget(box)) {
                return true;
            }
        }
        for (MultiLineEditBox box : multilineBoxes.values()) {
            if (isFocusedWidget(box)) {
                return true;
            }
        }
        return false;
    }

    private void requestClose() {
        returnToApplyUiPending = false;
        requestLeaveEditor();
    }

    private void requestApplyUi() {
        // A negative entityId makes this a no-op.
        if (entityId < 0) {
            return;
        }
        returnToApplyUiPending = true;
        requestLeaveEditor();
    }

    private void requestLeaveEditor() {
        syncVisibleFields();
        String snapshot = currentSnapshot();
        // If a server save is already in flight for exactly this content, the close waits for that
        // save instead of prompting.
        if (pendingServerSaveRequestId > 0L && !pendingServerSaveSnapshot.isBlank() && snapshot.equals(pendingServerSaveSnapshot)) {
            closeAfterPendingSave = true;
            return;
        }
        // Unsaved changes open the confirm dialog and close both flyouts. init rebuilds the screen
        // in place, without reopen.
        if (DialogueEditorDirtyTracker.isDirty(savedSnapshot, snapshot)) {
            closeConfirmOpen = true;
            fileFlyoutMode = "";
            selectFlyoutKey = "";
            init();
            return;
        }
        leaveEditorWithoutPrompt();
    }

    private void leaveEditorWithoutPrompt() {
        if (returnToApplyUiPending) {
            returnToApplyUiPending = false;
            closeConfirmOpen = false;
            LorvifenGameEditorClient.returnToNpcApplyScreen(entityId);
            return;
        }
        closeWithoutPrompt();
    }

    private void closeWithoutPrompt() {
        forceClosing = true;
        onClose();
    }

    private boolean hasUnsavedChanges() {
        return DialogueEditorDirtyTracker.isDirty(savedSnapshot, currentSnapshot());
    }

    /**
     * This also normalizes the draft itself (clamp, single set, single start) before serializing.
     * Every snapshot compared against savedSnapshot therefore goes through the same normalization.
     */
    private String currentSnapshot() {
        draft.clamp();
        normalizeSingleSet();
        enforceSingleStart();
        return DialogueEditorDirtyTracker.snapshot(draft);
    }

    private void undoEditorChange() {
        syncVisibleFields();
        restoreUndoSnapshot(undoHistory.undo(currentSnapshot()));
    }

    private void redoEditorChange() {
        syncVisibleFields();
        restoreUndoSnapshot(undoHistory.redo(currentSnapshot()));
    }

    private void restoreUndoSnapshot(String snapshot) {
        // A null or blank result means there is no undo or redo step to apply.
        if (snapshot == null || snapshot.isBlank()) {
            return;
        }
        try {
            restoringUndoSnapshot = true;
            draft.replaceJson(snapshot);
            draft.clamp();
            normalizeSingleSet();
            enforceSingleStart();
            closeConfirmOpen = false;
            fileFlyoutMode = "";
            selectFlyoutKey = "";
            clearListDrag();
            init();
        } catch (RuntimeException ignored) {
        } finally {
            // The flag is cleared even when loading the snapshot throws.
            restoringUndoSnapshot = false;
        }
    }

    /**
     * init replaces every widget, so the old box instance is gone. Focus is moved to the new box
     * registered under the same key.
     */
    private void relayoutMultilineField(String key) {
        init();
        MultiLineEditBox next = multilineBoxes.get(key);
        if (next != null) {
            invokeFocus(next);
            next.setFocused(true);
        }
    }

    private void clearScreenWidgets() {
        clearWidgets();
        setFocused(null);
    }

    /**
     * Any new per-session field must be passed to the constructor or copied below. Otherwise it
     * resets on every page switch or relayout.
     */
    private void reopen(int nextPage) {
        EditorSessionMemory.rememberDialoguePage(clamp(nextPage, 0, PAGES.length - 1));
        DialogueEditorScreen next = new DialogueEditorScreen(entityId, draft, nextPage, nodeListOffset,
                nodeConditionIndex, routeIndex, routeConditionIndex, choiceIndex, choiceConditionIndex, actionIndex,
                setsCollapsed, utilCollapsed, fileFlyoutMode, fileFlyoutScroll, importSelectedPath,
                selectFlyoutKey, selectFlyoutScroll, selectFlyoutX, selectFlyoutY, selectFlyoutWidth,
                selectPendingValue, selectFlyoutSearch, pageScroll, choicesFolded, conditionsFolded,
                actionsFolded, savedSnapshot, closeConfirmOpen);
        checkedRows.copyTo(next.checkedRows, draft.root(), next.draft.root());
        next.clipboardList = clipboardList;
        next.clipboardOwner = clipboardOwner;
        next.pendingServerSaveRequestId = pendingServerSaveRequestId;
        next.pendingServerSaveSnapshot = pendingServerSaveSnapshot;
        next.pendingServerSaveSetName = pendingServerSaveSetName;
        next.dialogueSetPasteTargetSelected = dialogueSetPasteTargetSelected;
        next.selectedNodeNames.addAll(selectedNodeNames);
        next.recentlyPastedNodeNames.addAll(recentlyPastedNodeNames);
        next.recentlyPastedUntil = recentlyPastedUntil;
        next.serverDefaultsRequested = serverDefaultsRequested;
        next.localDefaultsLoaded = localDefaultsLoaded;
        next.defaultDialogueGuiChecked = defaultDialogueGuiChecked;
        // A deep copy keeps the old and new screens from sharing one defaults object.
        next.editorDefaults = editorDefaults == null ? EditorDefaultSettings.clientRoot() : editorDefaults.deepCopy();
        next.selectSoundVolume = selectSoundVolume;
        next.selectSoundPitch = selectSoundPitch;
        next.selectSoundNamespaceFilter = selectSoundNamespaceFilter;
        next.selectedSoundNamespaces.addAll(selectedSoundNamespaces);
        next.soundNamespaceListOpen = soundNamespaceListOpen;
        next.choiceEditorSection = choiceEditorSection;
        next.undoHistory.copyFrom(undoHistory);
        EditorGuiScaleGuard.openEditorScreen(next);
    }

    private void addSelectionCheck(int x, int y, JsonArray rows) {
        Button button = addButton(x, y, 24, "", clicked -> {
            syncVisibleFields();
            checkedRows.toggleAll(rows);
            init();
        });
        button.setMessage(LorvifenGameEditorText.translatable("lorvifen_rpg_maker.editor.dialogue.select_all"));
        // This relies on addButton having just appended this button as the last entry of
        // styledButtons. The checkbox shows checked only when every row is checked.
        formStyles.put(styledButtons.get(styledButtons.size() - 1), new EditorFormStyle.State(EditorFormStyle.Role.CHECKBOX, checkedRows.all(rows)));
    }

    private Button addButton(int x, int y, int width, String label, Button.OnPress press) {
        // The width is first adjusted for the label, then raised to at least 24. The height is
        // always 20.
        width = EditorControlStyle.actionWidth(label, width);
        int safeWidth = Math.max(24, width);
        Button button = addRenderableWidget(new EditorOwnerFormFlow.Control(x, y, safeWidth, 20, press));
        // Find-style labels show their description text instead of the label itself.
        if (EditorControlStyle.isFind(label)) {
            button.setMessage(LorvifenGameEditorText.literal(EditorControlStyle.description(label)));
        }
        if (!EditorControlStyle.isFind(label)) {
            setButtonMessage(button, label);
        }
        // A null label is stored as "".
        styledButtons.add(new StyledButton(button, x, y, safeWidth, label == null ? "" : label, false));
        EditorSoundPreviewUi.narrate(button, label);
        return button;
    }

}
