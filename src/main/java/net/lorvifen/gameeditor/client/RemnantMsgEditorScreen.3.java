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
import net.lorvifen.gameeditor.api.client.LorvifenRpgMakerClientApi;
import net.lorvifen.gameeditor.api.client.DrmCustomBackgroundScreen;
import net.lorvifen.gameeditor.api.client.EditorFlyoutUi;
import net.lorvifen.gameeditor.api.client.EditorJsonViewer;
import net.lorvifen.gameeditor.api.client.QuestCompatClientService;
import net.lorvifen.gameeditor.api.client.ServerJsonClientReceiver;
import net.lorvifen.gameeditor.dialogue.DialogueConditionPanel;
import net.lorvifen.gameeditor.layout.EditorControlStyle;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;

public final class RemnantMsgEditorScreen extends DrmCustomBackgroundScreen implements ServerJsonClientReceiver {
    /**
     * Trigger ids offered in the dropdown; "every_view" is used when none is stored.
     */
    private static final String[] VIEW_TRIGGERS = {"every_view", "once_per_player"};
    private final EditorOwnerTextFlow popupLabels = new EditorOwnerTextFlow();
    private final List<SelectRow> selectRows = new ArrayList<>();
    private EditBox saveAsBox;
    private EditBox loadSearchBox;
    private EditBox guiFindSearchBox;
    private EditBox selectSearchBox;
    private EditBox commandInputBox;
    private String loadedFile = "sample_message.json";
    private String page = "message";
    private String status = "";
    private String selectFlyoutKey = "";
    private String selectFlyoutSearch = "";
    private QuestCompatClientService.SearchMode ftbQuestSearchMode = QuestCompatClientService.SearchMode.NAME;
    private boolean loadOpen;
    private String loadSearch = "";
    private boolean loadScrollbarDragging;
    private String guiFindSearch = "";
    private boolean saveAsOpen;
    /**
     * Gson JsonElement equality compares contents, so an identity-backed set is used; two actions
     * with identical fields can then be checked independently, and only the exact checked
     * instances are matched.
     */
    private final Set<JsonElement> checkedRules = Collections.newSetFromMap(new IdentityHashMap<>());
    private int selectedMessageAction;
    private int selectFlyoutX;
    private int selectFlyoutY;
    private int selectFlyoutWidth;
    private int selectFlyoutScroll;
    private BlueprintRect selectFlyoutRect;

    /**
     * Column bounds for the screen: vertical extent, then x and width of the left, main and right
     * columns.
     */
    private record RemnantLayout(int top, int bottom, int leftX, int leftW, int mainX, int mainW, int rightX,
            int rightW) {}

    /**
     * Hit-test rectangle in editor coordinates.
     */
    private record BlueprintRect(int x, int y, int width, int height) {
        boolean contains(double mouseX, double mouseY) {
            return inside(mouseX, mouseY, x, y, width, height);
        }
    }

    /**
     * Builds the message action list controls: enable switch, trigger choice, add and delete
     * buttons, rows, and detail fields for the selected action.
     */
    private void addActionWidgets(RemnantLayout layout) {
        int x = layout.mainX();
        int y = layout.top();
        JsonArray actions = array("messageActions");
        clampSelections();
        addSwitch(x + 204, y + 42, 112, LorvifenGameEditorText.translate("lorvifen.editor.labels.enable_20063a"),
                bool("messageActionsEnabled", false), button -> {
            // syncFields runs before each change, so text typed into boxes is written back before
            // init() rebuilds the widgets.
            syncFields();
            putBool("messageActionsEnabled", !bool("messageActionsEnabled", false));
            init();
        });
        addChoice(x + 324, y + 42, 160, triggerLabel(), button -> {
            syncFields();
            EditorDropdownLayer.open(this, font, button,
                    Arrays.stream(VIEW_TRIGGERS).map(id -> new EditorInlineDropdown.Option(id, triggerLabel(id)))
                    .toList(), string("messageTrigger", "every_view"), editorWidth(), editorHeight(), renderScale(),
                    id -> {
                putString("messageTrigger", id);
                init();
            });
        });
        addButton(x + 16, y + 42, 64, LorvifenGameEditorText.translate("lorvifen.teleporter_editor.conditions.add"),
                button -> {
            syncFields();
            // The array is fetched again at click time instead of reusing the one captured when
            // the widgets were laid out, and only after syncFields has stored the text from the
            // boxes.
            JsonArray liveActions = array("messageActions");
            liveActions.add(defaultAction());
            // Selects the action just appended, which is always the last index; the next call
            // scrolls the edit list so that row is visible.
            selectedMessageAction = liveActions.size() - 1;
            ensureEditSelectionVisible(liveActions.size(), selectedMessageAction);
            status = "Action added.";
            init();
        });
        Button deleteRules = addButton(x + 88, y + 42, 64,
                LorvifenGameEditorText.translate("lorvifen_rpg_maker.editor.dialogue.delete_current"), button -> {
            syncFields();
            JsonArray liveActions = array("messageActions");
            if (liveActions.size() > 0) {
                deleteCheckedRules(liveActions);
                // After deletion the selection is clamped to the new range. Math.max keeps the
                // upper bound at 0 when the list becomes empty, so the index falls to 0 rather
                // than -1.
                selectedMessageAction = clamp(selectedMessageAction, 0, Math.max(0, liveActions.size() - 1));
                clampEditListScroll(liveActions.size());
                status = "Action deleted.";
            }
            init();
        });
        // Delete is enabled only when a checked element is still present in the current actions
        // array. Entries left over from an older array compare by identity and so never count.
        deleteRules.active = actions.asList().stream().anyMatch(checkedRules::contains);
        addRuleSelectionCheck(x + 16, y + 72, actions);
        rebuildEditRows(layout, actions.size());
        JsonObject selected = selectedAction();
        if (selected == null) {
            return;
        }
        int detailX = x + 204;
        int fieldX = detailX + 86;
        // Field width is the space right of fieldX minus a 20 margin, kept between 110 and 360.
        // For example, mainW 600 with fieldX 290 past x gives 290.
        int fieldW = Math.min(360, Math.max(110, layout.mainW() - (fieldX - x) - 20));
        addActionDetailWidgets(selected, fieldX, y + 90, fieldW);
    }

    /**
     * Adds the type and op selectors, then fields that depend on the condition type, starting two
     * rows (64) below y.
     */
    private void addConditionDetailWidgets(JsonObject selected, int fieldX, int y, int fieldW, boolean useConditions) {
        String type = conditionType(selected);
        addSelectButton("condition.type", fieldX, y, Math.min(180, fieldW),
                LorvifenGameEditorText.translate("screen.lorvifen.condition_editor.type"), type);
        addSelectButton("condition.op", fieldX, y + 32, Math.min(180, fieldW),
                LorvifenGameEditorText.translate("lorvifen.editor.ui.op_1e5c03"), conditionOp(selected));
        int rowY = y + 64;
        // Stored-data conditions return before the switch. Their value type and value rows appear
        // only when the chosen op needs a value.
        if ("cnpc_stored_data".equals(type)) {
            addSelectButton("condition.scope", fieldX, rowY, Math.min(180, fieldW),
                    translated("screen.lorvifen.condition.scope", "Scope"),
                    DialogueConditionPanel.normalizeScope(string(selected, "scope", "player")));
            addBox("condition.key", fieldX, rowY + 32, fieldW, string(selected, "key", ""), 256);
            if (DialogueConditionPanel.needsValue(type, conditionOp(selected))) {
                addSelectButton("condition.valueType", fieldX, rowY + 64, Math.min(180, fieldW),
                        translated("screen.lorvifen.condition.value_type", "Value Type"),
                        DialogueConditionPanel.normalizeValueType(string(selected, "valueType", "auto")));
                addBox("condition.value", fieldX, rowY + 96, fieldW, string(selected, "value", ""), 256);
            }
            return;
        }
        switch (type) {
            case "item" -> {
                // The picker button sits 8 past the box and is 68 wide, so the box gives up 76.
                // With fieldW 290 the box is 214 and the button spans +222 to +290.
                int boxW = Math.max(80, fieldW - 76);
                addBox("condition.key", fieldX, rowY, boxW, string(selected, "key", defaultConditionKey(selected)),
                        160);
                addPickerButton("condition.key", fieldX + boxW + 8, rowY, 68,
                        EditorControlStyle.findLabel(LorvifenGameEditorText.translate("screen.lorvifen_rpg_maker.remnant.picker.select")));
                addBox("condition.value", fieldX, rowY + 32, fieldW,
                        string(selected, "value", defaultConditionValue(selected)), 96);
            }
            case "tag" -> {
                addBox("condition.key", fieldX, rowY, Math.min(240, fieldW),
                        string(selected, "key", defaultConditionKey(selected)), 160);
                addBox("condition.value", fieldX, rowY + 32, Math.min(100, fieldW),
                        string(selected, "value", defaultConditionValue(selected)), 96);
            }
            case "faction_score" -> {
                int boxW = Math.max(80, fieldW - 76);
                // Faction falls back to the generic key field, and at 161 the value falls back to
                // amount and then to "0".
                addBox("condition.faction", fieldX, rowY, boxW,
                        firstNonBlank(string(selected, "faction", ""), string(selected, "key", "")), 128);
                addPickerButton("condition.faction", fieldX + boxW + 8, rowY, 68,
                        EditorControlStyle.findLabel(LorvifenGameEditorText.translate("screen.lorvifen_rpg_maker.remnant.picker.select")));
                addBox("condition.value", fieldX, rowY + 32, fieldW,
                        string(selected, "value", string(selected, "amount", "0")), 96);
            }
            case "advancement" -> {
                int boxW = Math.max(80, fieldW - 76);
                addBox("condition.advancement", fieldX, rowY, boxW,
                        firstNonBlank(string(selected, "advancement", ""), string(selected, "key", "")), 160);
                addPickerButton("condition.advancement", fieldX + boxW + 8, rowY, 68,
                        EditorControlStyle.findLabel(LorvifenGameEditorText.translate("lorvifen_rpg_maker.editor.shop.item_currency.find")));
            }
            case "ftb", "ftb_task" -> {
                int taskW = "ftb_task".equals(type) ? 60 : 0;
                int findW = 58;
                // ftb_task lays out box + 8 + find(58) + 8 + task(60) across fieldW. With fieldW
                // 290 the box gets 156, find starts at +164 and task at +230, ending at 290. Plain
                // ftb has no task box and uses a single 8 gap, so the box gets 224. The floor of
                // 80 takes priority over fitting inside fieldW.
                int boxW = Math.max(80, fieldW - findW - taskW - ("ftb_task".equals(type) ? 16 : 8));
                addBox("condition.quest", fieldX, rowY, boxW, string(selected, "quest", ""), 128);
                addPickerButton("condition.quest", fieldX + boxW + 8, rowY, findW,
                        EditorControlStyle.findLabel(LorvifenGameEditorText.translate("lorvifen_rpg_maker.editor.shop.item_currency.find")));
                if ("ftb_task".equals(type)) {
                    addBox("condition.task", fieldX + boxW + findW + 16, rowY, taskW, string(selected, "task", "0"),
                            32);
                }
            }
            default -> {
                addBox("condition.key", fieldX, rowY, fieldW,
                        string(selected, "key", defaultConditionKey(selected)), 160);
                addBox("condition.value", fieldX, rowY + 32, fieldW,
                        string(selected, "value", defaultConditionValue(selected)), 160);
            }
        }
    }

    /**
     * Adds the type and op selectors, then fields that depend on the action type, starting two
     * rows below y.
     */
    private void addActionDetailWidgets(JsonObject selected, int fieldX, int y, int fieldW) {
        String type = actionType(selected);
        addSelectButton("action.type", fieldX, y, Math.min(180, fieldW),
                LorvifenGameEditorText.translate("screen.lorvifen.condition_editor.type"), type);
        addSelectButton("action.op", fieldX, y + 32, Math.min(180, fieldW),
                LorvifenGameEditorText.translate("lorvifen.editor.ui.op_1e5c03"), actionOp(selected));
        int rowY = y + 64;
        switch (type) {
            case "command" -> {
                // Command actions show "command" first and fall back to "value", but edits are
                // written back under the action.value key.
                EditBox box = addBox("action.value", fieldX, rowY, fieldW,
                        firstNonBlank(string(selected, "command", ""), string(selected, "value", "")), 512);
                attachCommandPreview(box);
            }
            case "tag" -> addBox("action.key", fieldX, rowY, fieldW, string(selected, "key", ""), 160);
            case "item" -> {
                int boxW = Math.max(80, fieldW - 76);
                addBox("action.itemId", fieldX, rowY, boxW, string(selected, "itemId", ""), 160);
                addPickerButton("action.itemId", fieldX + boxW + 8, rowY, 68,
                        EditorControlStyle.findLabel(LorvifenGameEditorText.translate("screen.lorvifen_rpg_maker.remnant.picker.select")));
                addBox("action.count", fieldX, rowY + 32, fieldW, string(selected, "count", "1"), 32);
            }
            case "faction_score" -> {
                int boxW = Math.max(80, fieldW - 76);
                addBox("action.faction", fieldX, rowY, boxW, string(selected, "faction", ""), 128);
                addPickerButton("action.faction", fieldX + boxW + 8, rowY, 68,
                        EditorControlStyle.findLabel(LorvifenGameEditorText.translate("screen.lorvifen_rpg_maker.remnant.picker.select")));
                addBox("action.amount", fieldX, rowY + 32, fieldW, string(selected, "amount", "0"), 48);
            }
            case "advancement" -> {
                int boxW = Math.max(80, fieldW - 76);
                addBox("action.advancement", fieldX, rowY, boxW, string(selected, "advancement", ""), 160);
                addPickerButton("action.advancement", fieldX + boxW + 8, rowY, 68,
                        EditorControlStyle.findLabel(LorvifenGameEditorText.translate("lorvifen_rpg_maker.editor.shop.item_currency.find")));
            }
            case "ftb_task", "ftb_complete" -> {
                int taskW = "ftb_task".equals(type) ? 60 : 0;
                int findW = 58;
                int boxW = Math.max(80, fieldW - findW - taskW - ("ftb_task".equals(type) ? 16 : 8));
                addBox("action.quest", fieldX, rowY, boxW, string(selected, "quest", ""), 128);
                addPickerButton("action.quest", fieldX + boxW + 8, rowY, findW,
                        EditorControlStyle.findLabel(LorvifenGameEditorText.translate("lorvifen_rpg_maker.editor.shop.item_currency.find")));
                if ("ftb_task".equals(type)) {
                    addBox("action.task", fieldX + boxW + findW + 16, rowY, taskW, string(selected, "task", "0"),
                            32);
                }
            }
            default -> addBox("action.value", fieldX, rowY, fieldW, string(selected, "value", ""), 240);
        }
    }

    private void addLoadOverlayWidgets() {
        EditorFlyoutUi.LoadLayout layout = EditorJsonViewer.layout(editorWidth(), editorHeight());
        loadSearchBox = addBox("loadSearch", layout.searchX(), layout.searchY(), layout.searchWidth(), loadSearch, 96);
        addButton(layout.primaryX(), layout.footerY(), layout.primaryWidth(),
                LorvifenGameEditorText.translate("lorvifen.hud_maker.button.load"), button -> loadSelected());
        addButton(layout.cancelX(), layout.footerY(), layout.cancelWidth(),
                LorvifenGameEditorText.translate("lorvifen.editor.select.cancel"), button -> {
            loadOpen = false;
            loadScrollbarDragging = false;
            init();
        });
    }

    private void addGuiFindOverlayWidgets() {
        EditorFlyoutUi.LoadLayout layout = EditorJsonViewer.layout(editorWidth(), editorHeight());
        guiFindSearchBox = addBox("guiFindSearch", layout.searchX(), layout.searchY(), layout.searchWidth(),
                guiFindSearch, 160);
        // Placeholder text shown while the search box is empty.
        guiFindSearchBox.setSuggestion(translated("screen.lorvifen_rpg_maker.remnant.picker.search", "Search"));
        addButton(layout.primaryX(), layout.footerY(), layout.primaryWidth(),
                translated("screen.lorvifen_rpg_maker.remnant.picker.select", "Select"), button -> applySelectedGuiJson());
        addButton(layout.cancelX(), layout.footerY(), layout.cancelWidth(),
                translated("screen.lorvifen_rpg_maker.remnant.picker.cancel", "Cancel"), button -> closeGuiFind());
    }

    private void addSaveAsOverlayWidgets() {
        EditorFlyoutUi.SaveAsLayout saveAs = EditorFlyoutUi.jsonSaveAsLayout(editorWidth(), editorHeight());
        saveAsBox = addBox("saveAs", saveAs.nameX(), saveAs.nameY(), saveAs.nameWidth(), stripJson(loadedFile), 96);
        addButton(saveAs.primaryX(), saveAs.footerY(), saveAs.primaryWidth(),
                LorvifenGameEditorText.translate("lorvifen.hud_maker.button.save_as"), button -> saveAs());
        addButton(saveAs.cancelX(), saveAs.footerY(), saveAs.cancelWidth(),
                LorvifenGameEditorText.translate("lorvifen.editor.select.cancel"), button -> {
            saveAsOpen = false;
            init();
        });
    }

    private void addSelectButton(String selectKey, int x, int y, int width, String label, String currentValue) {
        // An empty current value falls back to whatever is stored for the key. The dropdown at 283
        // marks the stored value, not the label text.
        String value = firstNonBlank(currentValue, currentSelectValue(selectKey));
        addChoice(x, y, width, label + ": " + displaySelectValue(selectKey, value), button -> {
            syncFields();
            List<EditorInlineDropdown.Option> options = Arrays.stream(selectValues(selectKey))
                    .map(id -> new EditorInlineDropdown.Option(id, displaySelectValue(selectKey, id))).toList();
            EditorDropdownLayer.open(this, font, button, options, currentSelectValue(selectKey), editorWidth(),
                    editorHeight(), renderScale(), id -> {
                applySelectValue(selectKey, id);
                init();
            });
        });
    }

    private void addPickerButton(String selectKey, int x, int y, int width, String label) {
        addButton(x, y, width, label, button -> {
            syncFields();
            // Picker dispatch: item conditions open the condition item picker, action item ids
            // open the item picker, and every other key opens the select flyout below the button.
            if ("condition.key".equals(selectKey)
                    && "item".equals(conditionType(selectedCondition("use_conditions".equals(page))))) {
                ConditionItemPicker.open(this, currentSelectValue(selectKey), id -> {
                    applySelectValue(selectKey, id);
                    init();
                });
                return;
            }
            if ("action.itemId".equals(selectKey)) {
                LorvifenRpgMakerClientApi.openItemPicker(this, currentSelectValue(selectKey), id -> {
                    applySelectValue(selectKey, id);
                    init();
                });
                return;
            }
            openSelectFlyout(selectKey, x, y + 22, Math.max(260, width * 4));
        });
    }

    private void openSelectFlyout(String key, int x, int y, int width) {
        // A blank key means no flyout is open; the click handler tests for that.
        selectFlyoutKey = key == null ? "" : key;
        selectFlyoutSearch = "";
        selectFlyoutScroll = 0;
        selectFlyoutX = x;
        selectFlyoutY = y;
        selectFlyoutWidth = width;
        init();
    }

    private void closeSelectFlyout() {
        selectFlyoutKey = "";
        selectFlyoutSearch = "";
        selectFlyoutScroll = 0;
        // This only clears state; callers run init() themselves to rebuild the widgets.
        selectFlyoutRect = null;
        selectRows.clear();
    }

    /**
     * Rebuilds the flyout from the filtered values for the current key and recreates only the rows
     * in the scrolled window.
     */
    private void addSelectFlyoutWidgets() {
        String[] values = filteredSelectValues(selectValues(selectFlyoutKey));
        int rowH = selectRowHeight(selectFlyoutKey);
        remnantLayout();
        int width = Math.min(420, editorWidth() - 32);
        int maxHeight = Math.min(360, editorHeight() - 32);
        // Keeps the flyout at least 16 from every edge. When the editor is narrower than the
        // flyout plus 32, the left margin of 16 wins.
        int x = Math.max(16, Math.min(editorWidth() - width - 16, selectFlyoutX));
        int y = Math.max(16, Math.min(editorHeight() - maxHeight - 16, selectFlyoutY));
        // Visible rows are limited to 1..6. With maxHeight 360 and rowH 24, (360-90)/24 = 11,
        // which is capped to 6.
        int viewportRows = Math.max(1, Math.min(6, Math.max(1, (maxHeight - 90) / rowH)));
        int visible = Math.min(viewportRows, values.length);
        // Header 72, rows, footer 18: six rows of 24 give 234, never more than maxHeight.
        int height = Math.min(maxHeight, 72 + viewportRows * rowH + 18);
        selectFlyoutRect = new BlueprintRect(x, y, width, height);
        boolean ftbPicker = isFtbQuestSelectKey(selectFlyoutKey);
        int searchW = Math.max(72, width - (ftbPicker ? 210 : 120));
        selectSearchBox = addBox("selectSearch", x + 62, y + 38, searchW, selectFlyoutSearch, 96);
        if (ftbPicker) {
            addButton(x + 70 + searchW, y + 38, 82, ftbQuestSearchModeLabel(), button -> {
                // The typed search text is saved before the rebuild replaces the box. Focus is
                // restored afterwards on the new box.
                selectFlyoutSearch = getBoxValue(selectSearchBox);
                ftbQuestSearchMode = ftbQuestSearchMode.next();
                selectFlyoutScroll = 0;
                init();
                focusSelectSearchBox();
            });
        }
        addButton(x + width - 52, y + 38, 44, LorvifenGameEditorText.translate("lorvifen.hud_maker.button.close"),
                button -> {
            closeSelectFlyout();
            init();
        });
        // Scroll is clamped again on every rebuild, because filtering can shrink the list. Ten
        // values with six visible allow a scroll of 0..4.
        int maxScroll = Math.max(0, values.length - visible);
        selectFlyoutScroll = clamp(selectFlyoutScroll, 0, maxScroll);
        int rowX = x + 8;
        int rowY = selectRowY();
        int rowW = width - 16;
        selectRows.clear();
        int end = Math.min(values.length, selectFlyoutScroll + visible);
        for (int i = selectFlyoutScroll; i < end; i++) {
            // Rows are 4 shorter than their spacing, leaving a gap between clickable areas.
            selectRows.add(new SelectRow(rowX, rowY + (i - selectFlyoutScroll) * rowH, rowW, rowH - 4, values[i]));
        }
    }

    /**
     * Keeps the box so preview suggestions follow its text.
     */
    private void attachCommandPreview(EditBox box) {
        commandInputBox = box;
        refreshCommandPreviewSuggestions();
    }

    private boolean handleSelectFlyoutClick(double mouseX, double mouseY, int button) {
        // Only a left click is handled, and only while a flyout is open.
        if (!selectFlyoutKey.isBlank() && button == 0) {
            for (SelectRow row : selectRows) {
                // A row counts only where popupLabels allows the select-list region at that point.
                if (popupLabels.allows("select-list", mouseX, mouseY) && row.contains(mouseX, mouseY)) {
                    applySelectValue(selectFlyoutKey, row.value());
                    closeSelectFlyout();
                    init();
                    return true;
                }
            }
            // A click outside the flyout closes it and is consumed. A click inside that misses
            // every row returns false, so other widgets such as the search box still receive it.
            if (selectFlyoutRect != null && !selectFlyoutRect.contains(mouseX, mouseY)) {
                closeSelectFlyout();
                init();
                return true;
            }
            return false;
        }
        return false;
    }

}
