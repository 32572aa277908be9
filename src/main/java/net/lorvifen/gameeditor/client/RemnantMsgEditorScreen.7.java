package net.lorvifen.gameeditor.client;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.api.client.DrmCustomBackgroundScreen;
import net.lorvifen.gameeditor.api.client.EditorFlyoutUi;
import net.lorvifen.gameeditor.api.client.EditorJsonViewer;
import net.lorvifen.gameeditor.api.client.ServerJsonClientReceiver;
import net.lorvifen.gameeditor.dialogue.DialogueDocument;
import net.lorvifen.gameeditor.remnant.RemnantMsgActionPanel;
import net.lorvifen.gameeditor.remnant.RemnantMsgConditionPanel;
import net.lorvifen.gameeditor.remnant.RemnantMsgDefinition;
import net.lorvifen.gameeditor.remnant.RemnantMsgDocumentService;
import net.lorvifen.gameeditor.remnant.RemnantMsgEditorController;
import net.lorvifen.gameeditor.remnant.RemnantMsgJsonMapper;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;

/**
 * Editor for a Remnant Message JSON document. Rule lists are edited in place inside draftRoot, and
 * init() rebuilds the widgets after each change.
 */
public final class RemnantMsgEditorScreen extends DrmCustomBackgroundScreen implements ServerJsonClientReceiver {
    private final EditorFormStyle.Roles<StyledButton> formStyles = new EditorFormStyle.Roles<>();
    private final EditorTextAlignmentControl textAlignmentControl = new EditorTextAlignmentControl();
    private final List<StyledButton> styledButtons = new ArrayList<>();
    private final List<FieldStyle> fieldStyles = new ArrayList<>();
    private final EditorOwnerTextFlow baseLabels = new EditorOwnerTextFlow();
    private final EditorOwnerTextFlow popupLabels = new EditorOwnerTextFlow();
    private EditorOwnerTextFlow activeLabels = baseLabels;
    /**
     * Text fields owned by the blocking flyout. They are drawn only in the popup pass and skipped
     * in the base pass.
     */
    private final Set<Object> popupNativeKeys =
            Collections.newSetFromMap(new IdentityHashMap<>());
    private final Object alignmentKey = new Object();
    private int completeCaptionSequence;
    private int completeMouseX;
    private int completeMouseY;
    private JsonObject draftRoot = RemnantMsgDefinition.defaults("sample_message");
    private MultiLineEditBox messageBox;
    private boolean awaitingInitialMessage;
    private String loadedFile = "sample_message.json";
    private String page = "message";
    private String status = "";
    private String selectFlyoutKey = "";
    private boolean loadOpen;
    private boolean guiFindOpen;
    private boolean guiFindScrollbarDragging;
    private String requestedGuiPath = "";
    private boolean saveAsOpen;
    /**
     * Identity set, because JsonElement equality is structural. Two rules with equal content must
     * still be checked independently, so membership is tracked per instance.
     */
    private final Set<JsonElement> checkedRules =
            Collections.newSetFromMap(new IdentityHashMap<>());
    private int selectedUseCondition;
    private int selectedMessageCondition;
    private int selectedMessageAction;
    private boolean editListScrollbarDragging;
    private int editListScrollbarGrabOffsetY;
    private boolean draggingMessageTextSelection;
    /**
     * Undo history, reset to the current snapshot whenever a document is received from the server.
     */
    private final EditorUndoHistory undoHistory = new EditorUndoHistory(80);

    @Override
    public void receiveServerJsonData(String kind, String path, String json) {
        if ("gui".equals(kind)) {
            String cleanPath = EditorJsonViewer.normalizeRelativeJsonPath(
                    path,
                    "default_remnant_msg_gui.json");
            // Only the reply for the path the picker asked for is accepted (paths compared
            // case-insensitively after normalizing). Unsolicited or stale replies are dropped
            // without touching state.
            if (requestedGuiPath.isBlank() || !requestedGuiPath.equalsIgnoreCase(cleanPath)) {
                return;
            }
            // The request is cleared even on rejection, so a later reply for the same path is
            // ignored until the user picks again.
            if (!EditorJsonViewer.matchesGuiTypeJson(json, "remnant_msg")) {
                requestedGuiPath = "";
                status = translated(
                        "screen.lorvifen_rpg_maker.remnant.picker.gui.invalid",
                        "Selected GUI JSON is not a Remnant Message GUI: ") + cleanPath;
                init();
                return;
            }
            putString("gui", cleanPath);
            requestedGuiPath = "";
            guiFindOpen = false;
            guiFindScrollbarDragging = false;
            status = translated(
                    "screen.lorvifen_rpg_maker.remnant.picker.gui.selected",
                    "Selected Remnant Message GUI: ") + cleanPath;
            init();
            return;
        }
        if (!"remnant_msg".equals(kind)) {
            return;
        }
        awaitingInitialMessage = false;
        // A blank or null path keeps the current file name, which is always given a .json suffix.
        loadedFile = ensureJson(path == null || path.isBlank() ? loadedFile : path);
        try {
            draftRoot = RemnantMsgJsonMapper.readMessageRoot(json, loadedFile);
            EditorSessionMemory.rememberJsonSourceForActive(kind, loadedFile, "");
            status = "";
        } catch (RuntimeException exception) {
            draftRoot = RemnantMsgDefinition.defaults(stripJson(loadedFile));
            status = "Load failed. Reset to defaults.";
        }
        // The undo history is rebased on whatever was loaded, so undo can never step back into the
        // previous document.
        undoHistory.reset(currentUndoSnapshot());
        init();
    }

    @Override
    public void receiveServerJsonLoadResult(
            long requestId,
            String kind,
            String path,
            boolean success,
            String json,
            String message) {
        // This only ends the initial wait on failure. A successful load arrives through
        // receiveServerJsonData instead.
        if (awaitingInitialMessage && "remnant_msg".equals(kind) && !success) {
            awaitingInitialMessage = false;
            status = message == null ? "" : message;
            init();
        }
        // Failure for a GUI request only counts when it names the pending path, using the same
        // normalization as the success branch.
        if (!success && "gui".equals(kind) && !requestedGuiPath.isBlank()) {
            String cleanPath = EditorJsonViewer.normalizeRelativeJsonPath(
                    path,
                    "default_remnant_msg_gui.json");
            if (!requestedGuiPath.equalsIgnoreCase(cleanPath)) {
                return;
            }
            requestedGuiPath = "";
            status = translated(
                    "screen.lorvifen_rpg_maker.remnant.picker.gui.load_failed",
                    "GUI JSON load failed: ") + (message == null ? "" : message);
            init();
        }
    }

    private void switchPage(String nextPage) {
        // Pending field text is saved into the draft before init() rebuilds the widgets. Drag and
        // menu state is dropped so it does not carry over to the new page.
        syncFields();
        closeSelectFlyout();
        closeTextStyleMenu();
        draggingMessageTextSelection = false;
        editListScrollbarDragging = false;
        editListScrollbarGrabOffsetY = 0;
        page = nextPage;
        init();
    }

    private void selectEditRow(int index) {
        if ("use_conditions".equals(page)) {
            selectedUseCondition = index;
        } else if ("message_conditions".equals(page)) {
            selectedMessageCondition = index;
        } else if ("message_actions".equals(page)) {
            selectedMessageAction = index;
        }
    }

    /**
     * Removes the checked rules, not the row at the selected index. The selection is then
     * re-clamped to the shrunken list (0 when it becomes empty).
     */
    private void deleteSelectedCondition(boolean useConditions) {
        JsonArray conditions = array(useConditions ? "useConditions" : "messageConditions");
        if (conditions.size() <= 0) {
            return;
        }
        int index = clamp(conditionIndex(useConditions), 0, conditions.size() - 1);
        deleteCheckedRules(conditions);
        setConditionIndex(useConditions, clamp(index, 0, Math.max(0, conditions.size() - 1)));
        clampEditListScroll(conditions.size());
        status = "Condition deleted.";
    }

    private void cycleConditionType(boolean useConditions) {
        // Typed text is saved first because init() below recreates the fields from the draft.
        syncFields();
        JsonObject condition = selectedCondition(useConditions);
        if (condition == null) {
            return;
        }
        put(condition, "type", nextValue(
                RemnantMsgConditionPanel.typeValues(true),
                conditionType(condition),
                "tag"));
        // Defaults are applied after the type changes so that keys the new type expects are filled
        // in.
        applyConditionDefaults(condition);
        init();
    }

    private void cycleConditionOp(boolean useConditions) {
        syncFields();
        JsonObject condition = selectedCondition(useConditions);
        if (condition == null) {
            return;
        }
        put(condition, "op", nextValue(conditionOps(conditionType(condition)), conditionOp(condition), defaultConditionOp(conditionType(condition))));
        init();
    }

    private void cycleActionType() {
        syncFields();
        JsonObject action = selectedAction();
        if (action == null) {
            return;
        }
        put(action, "type", nextValue(
                RemnantMsgActionPanel.typeValues(true),
                actionType(action),
                "command"));
        applyActionDefaults(action);
        init();
    }

    private void cycleActionOp() {
        syncFields();
        JsonObject action = selectedAction();
        if (action == null) {
            return;
        }
        String key = actionOpKey(actionType(action));
        // The op is stored under a key that depends on the action type, so it is looked up per
        // type rather than fixed to "op".
        put(action, key, nextValue(actionOps(actionType(action)), actionOp(action), defaultActionOp(actionType(action))));
        init();
    }

    private void cycleValue(String key, String[] values, String fallback) {
        putString(key, nextValue(values, string(key, fallback), fallback));
    }

    private JsonObject selectedCondition(boolean useConditions) {
        // Returns null for an empty list. Otherwise the stored index is clamped and written back,
        // so later edits use the same row.
        JsonArray conditions = array(useConditions ? "useConditions" : "messageConditions");
        if (conditions.size() == 0) {
            return null;
        }
        int index = clamp(conditionIndex(useConditions), 0, conditions.size() - 1);
        setConditionIndex(useConditions, index);
        JsonElement element = conditions.get(index);
        if (element != null && element.isJsonObject()) {
            return element.getAsJsonObject();
        }
        // A non-object entry is replaced in place by a default condition, so callers always
        // receive an object that lives in the array.
        JsonObject replacement = defaultCondition();
        conditions.set(index, replacement);
        return replacement;
    }

    private JsonObject selectedAction() {
        JsonArray actions = array("messageActions");
        if (actions.size() == 0) {
            return null;
        }
        selectedMessageAction = clamp(selectedMessageAction, 0, actions.size() - 1);
        JsonElement element = actions.get(selectedMessageAction);
        if (element != null && element.isJsonObject()) {
            return element.getAsJsonObject();
        }
        JsonObject replacement = defaultAction();
        actions.set(selectedMessageAction, replacement);
        return replacement;
    }

    private JsonObject defaultCondition() {
        return RemnantMsgConditionPanel.defaultCondition();
    }

    private JsonObject defaultAction() {
        return RemnantMsgActionPanel.defaultAction();
    }

    private void applyConditionDefaults(JsonObject condition) {
        RemnantMsgConditionPanel.applyDefaults(condition);
    }

    private void applyActionDefaults(JsonObject action) {
        RemnantMsgActionPanel.applyDefaults(action);
    }

    /**
     * Normalizing may rebuild the arrays with new element instances, which would orphan
     * identity-based checks. Checked positions are recorded first and re-applied to the new
     * elements at the same indices.
     */
    private void ensureModernSchema() {
        Map<String, List<Integer>> selected = new HashMap<>();
        for (String key : List.of("useConditions", "messageConditions", "messageActions")) {
            JsonArray values = DialogueDocument.array(draftRoot, key);
            List<Integer> indices = new ArrayList<>();
            for (int i = 0; i < values.size(); i++) {
                if (checkedRules.contains(values.get(i))) {
                    indices.add(i);
                }
            }
            selected.put(key, indices);
        }
        draftRoot = RemnantMsgJsonMapper.normalizeMessageRoot(draftRoot, loadedFile);
        checkedRules.clear();
        for (Map.Entry<String, List<Integer>> entry : selected.entrySet()) {
            JsonArray values = DialogueDocument.array(draftRoot, entry.getKey());
            for (int index : entry.getValue()) {
                // Indices past the end of a shortened array are dropped instead of failing.
                if (index < values.size()) {
                    checkedRules.add(values.get(index));
                }
            }
        }
    }

    private JsonArray editingRules() {
        return array("use_conditions".equals(page)
                ? "useConditions"
                : "message_conditions".equals(page)
                        ? "messageConditions"
                        : "messageActions");
    }

    private void deleteCheckedRules(JsonArray values) {
        // Walks backwards so that removing index i never shifts an element that has not been
        // visited yet.
        for (int i = values.size() - 1; i >= 0; i--) {
            if (checkedRules.remove(values.get(i))) {
                values.remove(i);
            }
        }
    }

    private void addRuleSelectionCheck(int x, int y, JsonArray values) {
        // An empty list counts as "not all checked", so the box shows unchecked and a click checks
        // nothing.
        boolean all = values.size() > 0;
        for (JsonElement value : values) {
            all &= checkedRules.contains(value);
        }
        // Effectively final copy for the lambda. The click clears every check if all were checked
        // when drawn, and checks every rule otherwise.
        boolean clear = all;
        addButton(x, y, 20, "", button -> {
            syncFields();
            // The rule list is re-read at click time, in case it changed after the button was
            // built.
            for (JsonElement value : editingRules()) {
                if (clear) {
                    checkedRules.remove(value);
                } else {
                    checkedRules.add(value);
                }
            }
            init();
        });
        // Styles the button just added by addButton, which is the last entry in styledButtons.
        formStyles.put(styledButtons.get(styledButtons.size() - 1),
                new EditorFormStyle.State(EditorFormStyle.Role.CHECKBOX, all));
    }

    private void removeLegacyKeys() {
        RemnantMsgDocumentService.removeLegacyMessageKeys(draftRoot);
    }

    private void ensureArray(String key) {
        RemnantMsgDocumentService.ensureArray(draftRoot, key);
    }

    private JsonArray array(String key) {
        return RemnantMsgDocumentService.array(draftRoot, key);
    }

    private void clampSelections() {
        selectedUseCondition = RemnantMsgEditorController.clampIndex(
                selectedUseCondition,
                array("useConditions").size());
        selectedMessageCondition = RemnantMsgEditorController.clampIndex(
                selectedMessageCondition,
                array("messageConditions").size());
        selectedMessageAction = RemnantMsgEditorController.clampIndex(
                selectedMessageAction,
                array("messageActions").size());
    }

    private int conditionIndex(boolean useConditions) {
        return useConditions ? selectedUseCondition : selectedMessageCondition;
    }

    private void setConditionIndex(boolean useConditions, int index) {
        if (useConditions) {
            selectedUseCondition = index;
        } else {
            selectedMessageCondition = index;
        }
    }

    private String conditionType(JsonObject condition) {
        return RemnantMsgConditionPanel.type(condition);
    }

    private String conditionOp(JsonObject condition) {
        return RemnantMsgConditionPanel.op(condition);
    }

    private String[] conditionOps(String type) {
        return RemnantMsgConditionPanel.opsFor(type);
    }

    private String defaultConditionOp(String type) {
        return RemnantMsgConditionPanel.defaultOp(type);
    }

    private String defaultConditionKey(JsonObject condition) {
        return RemnantMsgConditionPanel.defaultKey(condition);
    }

    private String defaultConditionValue(JsonObject condition) {
        return RemnantMsgConditionPanel.defaultValue(condition);
    }

    private String actionType(JsonObject action) {
        return RemnantMsgActionPanel.type(action);
    }

    private String actionOp(JsonObject action) {
        return RemnantMsgActionPanel.op(action);
    }

    private String actionOpKey(String type) {
        return RemnantMsgActionPanel.opKey(type);
    }

    private String[] actionOps(String type) {
        return RemnantMsgActionPanel.opsFor(type);
    }

    private String defaultActionOp(String type) {
        return RemnantMsgActionPanel.defaultOp(type);
    }

    private void renderScaled(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        GuiComponentLabelViewport.beginFrame(this);
        double scale = renderScale();
        // Mouse coordinates are converted into unscaled editor space before any hit-testing or
        // hover.
        int editorMouseX = (int) Math.round(toEditorMouse(mouseX));
        int editorMouseY = (int) Math.round(toEditorMouse(mouseY));
        // While a dropdown is open the screen below gets an off-screen mouse so nothing shows hover.
        if (Math.abs(scale - 1.0) < 0.01) {
            renderScreen(graphics, EditorDropdownLayer.isOpen(this) ? -1000 : editorMouseX, EditorDropdownLayer.isOpen(this) ? -1000 : editorMouseY, partialTick);
            EditorDropdownLayer.render(this, graphics, editorMouseX, editorMouseY);
            return;
        }
        graphics.pose().pushPose();
        graphics.pose().scale((float) scale, (float) scale, 1.0F);
        renderScreen(graphics, EditorDropdownLayer.isOpen(this) ? -1000 : editorMouseX, EditorDropdownLayer.isOpen(this) ? -1000 : editorMouseY, partialTick);
        // The dropdown layer gets the real mouse position and is drawn inside the same scaled
        // pose.
        EditorDropdownLayer.render(this, graphics, editorMouseX, editorMouseY);
        graphics.pose().popPose();
    }

    private void renderScreen(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Per-frame state is reset here. Caption sequencing and the stored mouse position start
        // fresh each frame.
        baseLabels.beginFrame();
        popupLabels.beginFrame();
        activeLabels = baseLabels;
        completeCaptionSequence = 0;
        completeMouseX = mouseX;
        completeMouseY = mouseY;
        int screenWidth = editorWidth();
        int screenHeight = editorHeight();
        RemnantLayout layout = remnantLayout();
        graphics.fill(0, 0, screenWidth, screenHeight, 0xEE111820);
        DrmUiSkinRenderer.drawClientMainPanel(graphics, 12,
                50, screenWidth - 24, screenHeight - 62, 0xB51F2228,
                0xFF3A3F4A);
        EditorTopbarLayout.drawDivider(graphics, screenWidth);
        int panelRight = layout.rightX() + layout.rightW();
        drawPanel(graphics, layout.leftX(), layout.top(), panelRight - layout.leftX(),
                layout.bottom() - layout.top());
        int dividerHeight = layout.bottom() - layout.top();
        // The divider sits midway in the gap between the left and main panels, and at least 1 px
        // past the left panel. For example, leftX 20, leftW 100 and mainX 130 leave a 10 px gap,
        // giving x = 125.
        int leftDividerX = layout.leftX() + layout.leftW()
                + Math.max(1, (layout.mainX() - layout.leftX() - layout.leftW()) / 2);
        int rightDividerX = layout.mainX() + layout.mainW()
                + Math.max(1, (layout.rightX() - layout.mainX() - layout.mainW()) / 2);
        DrmUiSkinRenderer.drawClientVerticalDivider(graphics, leftDividerX, layout.top(),
                dividerHeight, 0xFF556172);
        drawLeftPanel(graphics, layout);
        drawMainPanel(graphics, layout, mouseX, mouseY);
        baseLabels.draw(graphics, font);
        drawRulePanelBoundaries(graphics, layout);
        // A load, save-as or GUI-find overlay hides the normal controls. They are drawn obscured,
        // and only the overlay's own widgets stay live.
        boolean blockingFlyout = guiFindOpen || loadOpen || saveAsOpen;
        if (!blockingFlyout) {
            drawFieldBackdrops(graphics);
            renderRegisteredWidgets(graphics, mouseX, mouseY, partialTick);
            drawStyledButtons(graphics, mouseX, mouseY);
            // The alignment buttons are clipped by the base label flow under the shared
            // alignmentKey.
            boolean alignmentClip = baseLabels.clip(graphics, alignmentKey);
            try {
                textAlignmentControl.renderButtons(graphics, font, mouseX, mouseY);
            } finally {
                baseLabels.unclip(graphics, alignmentClip);
            }
            drawCommandPreviewSuggestions(graphics, mouseX, mouseY);
            if (!selectFlyoutKey.isBlank()) {
                drawSelectFlyout(graphics, mouseX, mouseY);
            }
            drawTextStyleMenu(graphics, mouseX, mouseY);
        }
        if (!status.isBlank()) {
            // The width is a multiple of 6 and at least 144. For example, screenWidth 400 gives
            // (328 / 6) * 6 = 324.
            remnantCaption(graphics, status, 36, screenHeight - 18,
                    Math.max(12, Math.max(24, (screenWidth - 72) / 6) * 6), 0xFFA7FF70,
                    false);
        }
        if (blockingFlyout) {
            renderObscuredControls(graphics, mouseX, mouseY, partialTick);
            // Switching to popupLabels here routes overlay text and widget clipping into the popup
            // flow for the rest of the frame.
            activeLabels = popupLabels;
            EditorFlyoutUi.begin(graphics, screenWidth, screenHeight);
            try {
                if (guiFindOpen) {
                    drawGuiFindOverlay(graphics);
                } else if (loadOpen) {
                    drawLoadOverlay(graphics);
                } else {
                    drawSaveAsOverlay(graphics);
                }
                popupLabels.draw(graphics, font);
                // Field backdrops and widgets are drawn again, this time for popup-owned fields
                // only, on top of the overlay.
                drawFieldBackdrops(graphics);
                renderRegisteredWidgets(graphics, mouseX, mouseY, partialTick);
                drawStyledButtons(graphics, mouseX, mouseY);
            } finally {
                EditorFlyoutUi.end(graphics);
            }
        } else if (textAlignmentControl.isOpen()) {
            EditorFlyoutUi.begin(graphics, screenWidth, screenHeight);
            try {
                textAlignmentControl.renderFlyout(
                        graphics, font, mouseX, mouseY, textAlignmentLabels());
            } finally {
                EditorFlyoutUi.end(graphics);
            }
        }
    }

    private static EditorTextAlignmentControl.Labels textAlignmentLabels() {
        return new EditorTextAlignmentControl.Labels(
                LorvifenGameEditorText.translateOrFallback(
                        "lorvifen.text_alignment.title", "Text alignment"),
                LorvifenGameEditorText.translateOrFallback("lorvifen.text_alignment.left", "Left"),
                LorvifenGameEditorText.translateOrFallback("lorvifen.text_alignment.center", "Center"),
                LorvifenGameEditorText.translateOrFallback("lorvifen.text_alignment.right", "Right"));
    }

    private void renderRegisteredWidgets(
            GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (FieldStyle field : fieldStyles) {
            // A field is drawn only in the pass that matches its owner: popup fields in the popup
            // pass, all others in the base pass.
            if ((activeLabels == popupLabels)
                    != popupNativeKeys.contains(field.box)) {
                continue;
            }
            boolean clip = activeLabels.clip(graphics, field.box);
            try {
                field.box.render(graphics, mouseX, mouseY, partialTick);
            } finally {
                activeLabels.unclip(graphics, clip);
            }
        }
        // The multi-line message box is drawn through renderMessageBoxText, and only in the base
        // pass.
        if (activeLabels == baseLabels && messageBox != null) {
            boolean clip = baseLabels.clip(graphics, messageBox);
            try {
                renderMessageBoxText(graphics);
            } finally {
                baseLabels.unclip(graphics, clip);
            }
        }
    }

    private record RemnantLayout(int top, int bottom, int leftX, int leftW,
                                 int mainX, int mainW, int rightX, int rightW) {
    }

    /**
     * Mutable per-field record pairing an edit box with the position and size it was laid out at.
     */
    private static final class FieldStyle {
        EditBox box;
        int x;
        int y;
        int width;
        int height;

        private FieldStyle(EditBox box, int x, int y, int width, int height) {
            this.box = box;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        EditBox box() {
            return box;
        }

        int x() {
            return x;
        }

        int y() {
            return y;
        }

        int width() {
            return width;
        }

        int height() {
            return height;
        }
    }
}
