package net.lorvifen.gameeditor.client;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.RemnantMsgNetwork;
import net.lorvifen.gameeditor.api.client.DrmCustomBackgroundScreen;
import net.lorvifen.gameeditor.api.client.EditorJsonViewer;
import net.lorvifen.gameeditor.api.client.EditorLabelList;
import net.lorvifen.gameeditor.api.client.ServerJsonClientReceiver;
import net.lorvifen.gameeditor.dialogue.DialogueDocument;
import net.lorvifen.gameeditor.layout.EditorControlStyle;
import net.lorvifen.gameeditor.remnant.RemnantMsgDefinition;
import net.lorvifen.gameeditor.text.TextBoxAlignment;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import org.lwjgl.glfw.GLFW;

/**
 * Editor screen for one remnant message. The draft lives in draftRoot as JSON, and most changes
 * call init() to rebuild every widget from it. There are four pages: message, use_conditions,
 * message_conditions and message_actions.
 */
public final class RemnantMsgEditorScreen extends DrmCustomBackgroundScreen implements ServerJsonClientReceiver {
    private final int entityId;
    private final DialogueDocument document;
    private final EditorTextAlignmentControl textAlignmentControl = new EditorTextAlignmentControl();
    private final EditorOwnerTextFlow baseLabels = new EditorOwnerTextFlow();
    private final EditorOwnerTextFlow popupLabels = new EditorOwnerTextFlow();
    private EditorLabelList completeEdit = new EditorLabelList();
    private final EditorLabelList completeLoad = new EditorLabelList();
    private final EditorLabelList completeGui = new EditorLabelList();
    private final EditorLabelList completeSelect = new EditorLabelList();
    /**
     * Widgets that belong to the open select flyout. The set compares by identity, so two
     * listeners that are equal by value still count separately.
     */
    private final Set<Object> popupNativeKeys = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Object alignmentKey = new Object();
    private final List<HitRow> editRows = new ArrayList<>();
    private final List<HitRow> loadRows = new ArrayList<>();
    private final List<HitRow> guiFindRows = new ArrayList<>();
    private JsonObject draftRoot = RemnantMsgDefinition.defaults("sample_message");
    private MultiLineEditBox messageBox;
    private EditBox selectSearchBox;
    private boolean awaitingInitialMessage;
    private String page = "message";
    private String status = "";
    private String selectFlyoutKey = "";
    private boolean loadOpen;
    private String loadSearch = "";
    private int loadScroll;
    private boolean guiFindOpen;
    private String guiFindSearch = "";
    private int guiFindScroll;
    private int selectedGuiFile;
    private boolean saveAsOpen;
    private int selectedFile;
    /**
     * Checked list entries, compared by identity. Gson JsonElement equality compares content, so
     * an equality-based set would treat two identical rules as one and check or uncheck both
     * together.
     */
    private final Set<JsonElement> checkedRules = Collections.newSetFromMap(new IdentityHashMap<>());
    private int selectedUseCondition;
    private int selectedMessageCondition;
    private int selectedMessageAction;
    private BlueprintRect textStyleRect;
    private record RemnantLayout(int top, int bottom, int leftX, int leftW, int mainX, int mainW, int rightX, int rightW) {
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // List copy and paste only runs when no popup or menu is open. Otherwise the shortcut keys
        // go to the overlay's own fields.
        if (!loadOpen && !guiFindOpen && !saveAsOpen && selectFlyoutKey.isBlank() && textStyleRect == null
                && !textAlignmentControl.isOpen() && handleListClipboard(keyCode, modifiers)) {
            return true;
        }
        // The open dropdown gets every key before anything else.
        if (EditorDropdownLayer.key(this, keyCode)) {
            return true;
        }
        // While the alignment flyout is open it takes every key. Escape closes it, and all other
        // keys are dropped.
        if (textAlignmentControl.isOpen()) {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                textAlignmentControl.close();
            }
            return true;
        }
        // The GUI file finder keeps keys to itself. When its search text changes, the list is
        // filtered again and scrolled back to the top.
        if (guiFindOpen) {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                closeGuiFind();
                return true;
            }
            boolean handled = super.keyPressed(keyCode, scanCode, modifiers);
            if (handled) {
                guiFindSearch = rawFieldOr("guiFindSearch", guiFindSearch);
                guiFindScroll = 0;
            }
            return handled;
        }
        // Undo, redo and save run before Escape and before widgets, so a focused field cannot
        // swallow them.
        if (EditorShortcutController.undo(this, keyCode, modifiers, this::undoEditorChange)) return true;
        if (EditorShortcutController.redo(this, keyCode, modifiers, this::redoEditorChange)) return true;
        if (EditorShortcutController.save(this, keyCode, modifiers, this::save)) return true;
        // Escape closes the innermost overlay first: the select flyout, then load or save-as. When
        // nothing is open, Escape falls through to the default handling below.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            if (!selectFlyoutKey.isBlank()) {
                closeSelectFlyout();
                init();
                return true;
            }
            if (loadOpen || saveAsOpen) {
                loadOpen = false;
                saveAsOpen = false;
                init();
                return true;
            }
        }
        if (handleCommandPreviewKey(keyCode)) return true;
        if ((keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER)
                && isFtbQuestSelectKey(selectFlyoutKey) && selectSearchBox != null && isFocusedWidget(selectSearchBox)) {
            commitSelectSearch();
            return true;
        }
        boolean handled = super.keyPressed(keyCode, scanCode, modifiers);
        // Copy the message box text into the draft after any key a widget handled.
        if (handled && messageBox != null) syncMessageBoxText();
        if (handled) {
            if (loadOpen) {
                loadSearch = rawFieldOr("loadSearch", loadSearch);
                loadScroll = 0;
            }
            if (guiFindOpen) {
                guiFindSearch = rawFieldOr("guiFindSearch", guiFindSearch);
                guiFindScroll = 0;
            }
            refreshSelectSearch();
            refreshCommandPreviewSuggestions();
        }
        return handled;
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // The dropdown and the alignment flyout consume typed characters so they never reach
        // fields underneath.
        if (EditorDropdownLayer.character(this)) return true;
        if (textAlignmentControl.isOpen()) return true;
        boolean handled = invokeCharTypedForChildren(codePoint, modifiers);
        if (handled && messageBox != null) syncMessageBoxText();
        if (handled) {
            if (loadOpen) {
                loadSearch = rawFieldOr("loadSearch", loadSearch);
                loadScroll = 0;
            }
            refreshSelectSearch();
            refreshCommandPreviewSuggestions();
        }
        return handled;
    }

    /**
     * The order of checks sets which layer wins a click, from the topmost overlay down to the
     * page. The viewport check uses raw coordinates; everything after it uses editor-space
     * coordinates.
     */
    private boolean handleMouseClicked(double mouseX, double mouseY, int button) {
        double editorMouseX = toEditorMouse(mouseX);
        double editorMouseY = toEditorMouse(mouseY);
        if (GuiComponentLabelViewport.clicked(this, mouseX, mouseY, button)) return true;
        if (textAlignmentControl.isOpen()) {
            // While the alignment flyout is open, its answer is final and no other widget sees the
            // click.
            return textAlignmentControl.clickFlyout(editorMouseX, editorMouseY, button);
        }
        if (guiFindOpen && completeGui.mouseClicked(editorMouseX, editorMouseY, button)) return true;
        if (loadOpen && completeLoad.mouseClicked(editorMouseX, editorMouseY, button)) return true;
        if (!selectFlyoutKey.isBlank() && (completeSelect.mouseClicked(editorMouseX, editorMouseY, button)
                || popupLabels.click(editorMouseX, editorMouseY, button))) {
            return true;
        }
        if (selectFlyoutKey.isBlank() && !loadOpen && !guiFindOpen && !saveAsOpen
                && baseLabels.click(editorMouseX, editorMouseY, button)) {
            return true;
        }
        if (guiFindOpen) {
            if (button == 0) {
                guiFindSearch = rawFieldOr("guiFindSearch", guiFindSearch);
                // Lay out the viewer for the current editor size before the rows are hit-tested.
                EditorJsonViewer.layout(editorWidth(), editorHeight());
                for (HitRow row : guiFindRows) {
                    if (row.contains(editorMouseX, editorMouseY)) {
                        selectedGuiFile = row.index();
                        init();
                        return true;
                    }
                }
            }
            // Clicks that miss every row still reach widgets in the finder.
            return handleChildOrStyledClick(editorMouseX, editorMouseY, button);
        }
        if (handleTextStyleMenuClick(editorMouseX, editorMouseY, button)) return true;
        if (loadOpen) {
            if (button == 0) {
                loadSearch = rawFieldOr("loadSearch", loadSearch);
                EditorJsonViewer.layout(editorWidth(), editorHeight());
                HitRow selected = loadRows.stream().filter(row -> row.contains(editorMouseX, editorMouseY)).findFirst().orElse(null);
                if (selected != null) {
                    selectedFile = selected.index();
                    init();
                    return true;
                }
            }
            return handleChildOrStyledClick(editorMouseX, editorMouseY, button);
        }
        if (saveAsOpen) {
            return handleChildOrStyledClick(editorMouseX, editorMouseY, button);
        }
        // The alignment button only reacts where the label flow leaves it uncovered. Using it
        // closes any open text style menu.
        if (baseLabels.allows(alignmentKey, editorMouseX, editorMouseY)
                && textAlignmentControl.clickButton(
                editorMouseX, editorMouseY, button, editorWidth(), editorHeight())) {
            closeTextStyleMenu();
            return true;
        }
        if (button == 1 && baseLabels.allows(messageBox, editorMouseX, editorMouseY)
                && openMessageTextStyleMenu(editorMouseX, editorMouseY)) {
            return true;
        }
        // The selection drag takes both the raw and the editor-space coordinates.
        if (button == 0 && baseLabels.allows(messageBox, editorMouseX, editorMouseY)
                && beginMessageTextSelectionDrag(mouseX, mouseY, editorMouseX, editorMouseY)) {
            return true;
        }
        // While a select flyout is open, every click is consumed, even one that hits nothing. This
        // keeps page widgets behind the flyout from reacting.
        if (!selectFlyoutKey.isBlank()) {
            if (handleSelectFlyoutClick(editorMouseX, editorMouseY, button)) {
                return true;
            }
            handleChildOrStyledClick(editorMouseX, editorMouseY, button);
            return true;
        }
        if (handleCommandPreviewClick(editorMouseX, editorMouseY, button)) return true;
        if (selectFlyoutKey.isBlank() && baseLabels.allows("edit-list", editorMouseX, editorMouseY)
                && completeEdit.mouseClicked(editorMouseX, editorMouseY, button)) {
            return true;
        }
        if (button == 0) {
            for (HitRow row : editRows) {
                if (selectFlyoutKey.isBlank() && baseLabels.allows("edit-list", editorMouseX, editorMouseY) && row.contains(editorMouseX, editorMouseY)) {
                    // Write field values into the draft before the selection or checks change,
                    // because init() rebuilds the fields from the draft.
                    syncFields();
                    // The leftmost part of a row toggles its check mark; the rest selects it.
                    if (editorMouseX < row.x() + 24) {
                        JsonElement value = editingRules().get(row.index());
                        // add returns false when the entry is already checked, so the second
                        // branch unchecks it.
                        if (!checkedRules.add(value)) {
                            checkedRules.remove(value);
                        }
                    } else {
                        selectEditRow(row.index());
                    }
                    init();
                    return true;
                }
            }
        }
        if (handleChildOrStyledClick(editorMouseX, editorMouseY, button)) {
            return true;
        }
        // An unhandled left click still counts as handled. Other buttons fall through.
        return button == 0;
    }

    private boolean handleChildOrStyledClick(double mouseX, double mouseY, int button) {
        // While a select flyout is open, only its own widgets take clicks.
        for (GuiEventListener listener : children()) {
            if (!selectFlyoutKey.isBlank() && !popupNativeKeys.contains(listener)) {
                continue;
            }
            if (nativeLabels(listener).allows(listener, mouseX, mouseY)
                    && invokeMouseClicked(listener, mouseX, mouseY, button)) {
                // The click may have rebuilt the widget list, so focus only goes to a listener
                // that is still present.
                if (children().contains(listener)) {
                    invokeFocus(listener);
                    nativeLabels(listener).reveal(listener);
                }
                return true;
            }
        }
        if (invokeStyledButtonAt(mouseX, mouseY, button)) {
            return true;
        }
        return false;
    }

    private void addTopbarWidgets() {
        EditorNavigationButtons.add(this, this::addButton, this::syncFields);
        addButton(68, 16, 20, LorvifenGameEditorText.translate("lorvifen.hud_maker.button.editors"), button -> {
            // Save field edits into the draft before leaving for another screen.
            syncFields();
            EditorGuiScaleGuard.openUnscaledScreen(new EditorSelectScreen(entityId, document));
        });
        addButton(94, 16, 20, LorvifenGameEditorText.translate("lorvifen.hud_maker.button.create_new"), button -> createNew());
        addButton(120, 16, 20, LorvifenGameEditorText.translate("lorvifen.hud_maker.button.load"), button -> openLoad());
        addButton(146, 16, 20, LorvifenGameEditorText.translate("lorvifen.hud_maker.button.save"), button -> save());
        addButton(172, 16, 20, LorvifenGameEditorText.translate("lorvifen.hud_maker.button.save_as"), button -> openSaveAs());
        addButton(198, 16, 20, LorvifenGameEditorText.translate("lorvifen.hud_maker.button.reset"), button -> resetDraft());
        addButton(228, 16, 86, LorvifenGameEditorText.translate("lorvifen.editor.ui.world_list_453e7b"), button -> RemnantMsgNetwork.requestWorldList());
        addButton(322, 16, 20, "?", button -> {
            syncFields();
            EditorGuiScaleGuard.openUnscaledScreen(new EditorShortcutHelpScreen(this));
        });
    }

    private void addPageButtons() {
        RemnantLayout layout = remnantLayout();
        // Page buttons stack 28 apart inside the left column with a 16 margin on each side. For
        // example, with top 40 they sit at y 76, 104, 132 and 160.
        int x = layout.leftX() + 16;
        int y = layout.top() + 36;
        int w = layout.leftW() - 32;
        addPage(x, y, w, LorvifenGameEditorText.translate("lorvifen.editor.labels.message_68f414"), "message".equals(page),
                button -> switchPage("message"));
        addPage(x, y + 28, w, LorvifenGameEditorText.translate("lorvifen.editor.labels.interact_conditions_a40bbe"),
                "use_conditions".equals(page), button -> switchPage("use_conditions"));
        addPage(x, y + 56, w, LorvifenGameEditorText.translate("lorvifen.editor.labels.view_conditions_88a786"),
                "message_conditions".equals(page), button -> switchPage("message_conditions"));
        addPage(x, y + 84, w, LorvifenGameEditorText.translate("lorvifen.editor.labels.view_actions_982064"),
                "message_actions".equals(page), button -> switchPage("message_actions"));
    }

    private boolean handleListClipboard(int key, int modifiers) {
        // Returns false on the message page so copy and paste keys reach the text box instead.
        if ("message".equals(page) || !EditorListClipboard.shortcut(this, key, modifiers)) return false;
        syncFields();
        boolean action = "message_actions".equals(page);
        boolean use = "use_conditions".equals(page);
        JsonArray values = array(action ? "messageActions" : use ? "useConditions" : "messageConditions");
        int active = action ? selectedMessageAction : use ? selectedUseCondition : selectedMessageCondition;
        // Both condition pages share one clipboard type, so conditions can be pasted between use
        // and view lists. Actions use their own type.
        String type = action ? "remnant.actions" : "drm.conditions";
        if (key == GLFW.GLFW_KEY_C) {
            // Copies the checked entries, or the active one, as the targets call picks them. Any
            // other shortcut key appends the clipboard contents to the current list.
            EditorListClipboard.copy(type, EditorListClipboard.targets(values, checkedRules, active));
        } else {
            EditorListClipboard.append(values, EditorListClipboard.read(type), checkedRules);
            init();
        }
        return true;
    }

    private void addMessageWidgets(RemnantLayout layout) {
        // No message widgets are built until the first message has arrived.
        if (awaitingInitialMessage) return;
        int x = layout.mainX();
        int y = layout.top();
        int fieldX = x + 112;
        // Fields start 112 right of the column. For example, mainW 400 gives fieldW 258, and the
        // width never drops below 140.
        int fieldW = Math.max(140, layout.mainW() - 142);
        String enabledLabel = LorvifenGameEditorText.translate("lorvifen.editor.labels.enable_20063a");
        addSwitch(fieldX, y + 14, font.width(enabledLabel) + 44, enabledLabel, bool("enabled", true),
                button -> {
                    syncFields();
                    putBool("enabled", !bool("enabled", true));
                    init();
                });
        addBox("name", fieldX, y + 52, Math.min(280, fieldW), string("name", "Remnant Message"), 160);
        int findW = 24;
        // The GUI field leaves room for the 24-wide find button plus an 8 gap. For example, fieldW
        // 258 gives 226, clamped between 72 and 360.
        int guiFieldW = Math.min(360, Math.max(72, fieldW - findW - 8));
        addBox("gui", fieldX, y + 84, guiFieldW, string("gui", "default_remnant_msg_gui.json"), 160);
        addButton(fieldX + guiFieldW + 8, y + 84, findW,
                EditorControlStyle.findLabel(translated("screen.lorvifen_rpg_maker.remnant.picker.find", "Find")),
                button -> openGuiFind());
        int messageY = y + 138;
        // The message box fills down to 30 above the bottom, with a minimum height of 116. For
        // example, top 40 and bottom 400 give y 178 and height 192.
        int messageH = Math.max(116, layout.bottom() - messageY - 30);
        messageBox = new EditorMultilineField(font, fieldX, messageY,
                Math.max(120, fieldW), messageH, LorvifenGameEditorText.literal(LorvifenGameEditorText.translate("lorvifen.editor.labels.message_68f414")),
                LorvifenGameEditorText.literal(""));
        setMultilineMaxLength(messageBox, 4096);
        setMultilineValue(messageBox, string("message", ""));
        // Styles are shifted using the old text from the draft and the new text before the new
        // text is stored. A null value is stored as an empty string.
        setMultilineValueListener(messageBox, next -> {
            String before = string("message", "");
            String after = next == null ? "" : next;
            adjustMessageStylesForEdit(draftRoot, before, after);
            putString("message", after);
        });
        addRenderableWidget(messageBox);
        // The alignment button sits just above the top-right corner of the message box.
        textAlignmentControl.register(TextBoxAlignment.key("message"), translated(
                        "lorvifen.text_alignment.field.remnant_message",
                        LorvifenGameEditorText.translate("lorvifen.editor.labels.message_68f414")),
                TextBoxAlignment.from(draftRoot, TextBoxAlignment.key("message"),
                        TextBoxAlignment.LEFT),
                fieldX + fieldW - EditorTextAlignmentControl.buttonWidth(),
                messageY - EditorTextAlignmentControl.buttonHeight(), next -> {
                    TextBoxAlignment.put(draftRoot, TextBoxAlignment.key("message"), next);
                    status = translated("lorvifen.text_alignment.changed", "Text alignment updated.");
                    init();
                });
    }

    private void addConditionWidgets(RemnantLayout layout, boolean useConditions) {
        int x = layout.mainX(), y = layout.top();
        String enabledKey = useConditions ? "useConditionsEnabled" : "messageConditionsEnabled";
        String modeKey = useConditions ? "useConditionMode" : "messageConditionMode";
        String arrayKey = useConditions ? "useConditions" : "messageConditions";
        JsonArray conditions = array(arrayKey);
        // Selection indexes are clamped before the widgets read them, since the list may have
        // shrunk.
        clampSelections();
        addSwitch(x + 204, y + 42, 104, LorvifenGameEditorText.translate("lorvifen.editor.labels.enable_20063a"),
                bool(enabledKey, false), button -> {
                    syncFields();
                    putBool(enabledKey, !bool(enabledKey, false));
                    init();
                });
        // The combine mode is "and" or "or", and defaults to "and".
        addChoice(x + 316, y + 42, 100, modeLabel(string(modeKey, "and")), button -> {
            syncFields();
            EditorDropdownLayer.open(this, font, button,
                    Arrays.stream(new String[]{"and", "or"})
                            .map(id -> new EditorInlineDropdown.Option(id, modeLabel(id)))
                            .toList(),
                    string(modeKey, "and"), editorWidth(), editorHeight(), renderScale(),
                    id -> {
                putString(modeKey, id);
                        init();
                    });
        });
        addButton(x + 16, y + 42, 64, LorvifenGameEditorText.translate("lorvifen.teleporter_editor.conditions.add"), button -> {
            syncFields();
            // Reads the array at click time rather than the one captured when the widgets were
            // built.
            JsonArray liveConditions = array(arrayKey);
            liveConditions.add(defaultCondition());
            // The new condition becomes the selected one and is scrolled into view.
            setConditionIndex(useConditions, liveConditions.size() - 1);
            ensureEditSelectionVisible(liveConditions.size(), liveConditions.size() - 1);
            status = "Condition added.";
            init();
        });
        Button deleteRules = addButton(x + 88, y + 42, 64,
                LorvifenGameEditorText.translate("lorvifen_rpg_maker.editor.dialogue.delete_current"), button -> {
                    syncFields();
                    deleteSelectedCondition(useConditions);
                    init();
                });
        // Delete is enabled only when a checked entry belongs to this list. The checked set can
        // also hold entries from other pages.
        deleteRules.active = conditions.asList().stream().anyMatch(checkedRules::contains);
        addRuleSelectionCheck(x + 16, y + 72, conditions);
        rebuildEditRows(layout, conditions.size());

        JsonObject selected = selectedCondition(useConditions);
        if (selected == null) return;
        // The detail fields start 290 right of the column. For example, mainW 500 gives fieldW
        // 190, clamped between 110 and 360.
        int fieldX = x + 204 + 86, fieldW = Math.min(360, Math.max(110, layout.mainW() - (fieldX - x) - 20));
        addConditionDetailWidgets(selected, fieldX, y + 90, fieldW, useConditions);
    }

}
