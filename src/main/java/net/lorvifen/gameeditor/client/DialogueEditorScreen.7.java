package net.lorvifen.gameeditor.client;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.api.client.ServerJsonClientReceiver;
import net.lorvifen.gameeditor.dialogue.DialogueChoicePulse;
import net.lorvifen.gameeditor.dialogue.DialogueChoiceTextSize;
import net.lorvifen.gameeditor.dialogue.DialogueDocument;
import net.lorvifen.gameeditor.dialogue.DialogueListSelection;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;

final class DialogueEditorScreen extends LorvifenEditorScreen implements ServerJsonClientReceiver {
    private static final String[] LOGIC_MODES = { "and", "or" };

    /**
     * A clickable row in the choice list. The position and size fields can change after
     * construction, but index and active are fixed.
     */
    private static final class ChoiceRow {
        int x;
        int y;
        int width;
        int height;
        final int index;
        final boolean active;

        ChoiceRow(int x, int y, int width, int height, int index, boolean active) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.index = index;
            this.active = active;
        }

        /**
         * Edges are inclusive, so a point exactly on the right or bottom border still counts as
         * inside.
         */
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }

        /**
         * The delete hit box is 16x16. It sits 6px in from the right edge and 5px down from the
         * top.
         */
        boolean deleteContains(double mouseX, double mouseY) {
            return mouseX >= x + width - 22 && mouseX <= x + width - 6
                    && mouseY >= y + 5 && mouseY <= y + 21;
        }
    }

    private static final class BlueprintRect {
        int x;
        int y;
        int width;
        int height;

        BlueprintRect(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }
    }

    private static final class Label {
        int x;
        int y;
        String text;
        /**
         * By default a label is given a 1000px wide, 10px tall area.
         */
        int width = 1000;
        int height = 10;
        final int color;

        Label(int x, int y, String text) {
            this(x, y, text, 0xD8DDE8);
        }

        Label(int x, int y, String text, int color) {
            this.x = x;
            this.y = y;
            this.text = text;
            this.color = color;
        }
    }

    private final List<Label> labels = new ArrayList<>();
    /**
     * Both maps are keyed by ChoiceRow instance. ChoiceRow does not override equals, so identity
     * keys keep rows with equal bounds separate.
     */
    private final Map<Object, List<Label>> declaredRowLabels = new IdentityHashMap<>();
    private final Map<Object, List<StyledButton>> declaredRowControls = new IdentityHashMap<>();
    private final EditorFormStyle.Roles<StyledButton> formStyles = new EditorFormStyle.Roles<>();
    private final List<StyledButton> styledButtons = new ArrayList<>();
    private final DialogueListSelection checkedRows = new DialogueListSelection();
    private final List<ChoiceRow> choiceRows = new ArrayList<>();
    private final Map<String, EditBox> boxes = new HashMap<>();
    private BlueprintRect choicePulsePaletteRect;
    private BlueprintRect choicePulseSwatchRect;
    private int page;
    private int choiceIndex;
    private int choiceConditionIndex;
    private int actionIndex;
    private boolean conditionsFolded;
    private boolean actionsFolded;
    private int choiceEditorSection;

    private void buildChoicesPage(int x, int y, int width) {
        JsonObject node = currentNode();
        JsonArray choices = DialogueDocument.array(node, "choice");
        // Keep the selected choice inside 0..size before it is used below and in countLabel.
        choiceIndex = clampIndex(choiceIndex, choices.size());
        addButton(x, y - 5, 72, LorvifenGameEditorText.translate("lorvifen.editor.ui.choice_7a3ae6"), button -> {
            // Visible field text is synced before the choice list changes and the page is
            // reopened.
            syncVisibleFields();
            choices.add(DialogueDocument.defaultChoice(""));
            choiceIndex = choices.size() - 1;
            reopen(page);
        });
        Button deleteChoices = addButton(x + 82, y - 5, 62, LorvifenGameEditorText.translate("lorvifen.common.delete"), button -> {
            syncVisibleFields();
            choiceIndex = checkedRows.delete(choices, choiceIndex);
            // The condition and action indexes pointed into the previous selected choice, so they
            // restart at 0.
            choiceConditionIndex = 0;
            actionIndex = 0;
            reopen(page);
        });
        deleteChoices.active = checkedRows.any(choices);
        // This takes the last styledButtons entry to be the delete button just added. No button
        // may be added between addButton and this line.
        styledButtons.get(styledButtons.size() - 1).disabled = !checkedRows.any(choices);
        labels.add(new Label(x + 154, y, countLabel(choiceIndex, choices.size()), 0xD8DDE8));
        boolean revealAfterTyping = DialogueDocument.bool(node, "choiceHideUntilTypingComplete", false);
        String timingLabel = LorvifenGameEditorText.translateOrFallback(
                "lorvifen_rpg_maker.gui_maker.choice.reveal_after_typing", "Reveal after typing");
        int timingWidth = font.width(timingLabel) + 46;
        int timingX = x + 220;
        // If the toggle does not fit to the right of the counter, it moves to the start of the
        // next line. Example: width 300 and a 100px label give timingWidth 146; 220 + 146 > 300,
        // so it wraps by 28px.
        if (timingX + timingWidth > x + width) {
            y += 28;
            timingX = x;
        }
        addButton(timingX, y - 5, timingWidth, timingLabel, button -> {
            syncVisibleFields();
            // This reads currentNode() at click time rather than the captured node, so the toggle
            // flips whatever is stored when the click happens.
            currentNode().addProperty("choiceHideUntilTypingComplete",
                    !DialogueDocument.bool(currentNode(), "choiceHideUntilTypingComplete", false));
            reopen(page);
        });
        formStyles.put(styledButtons.get(styledButtons.size() - 1),
                new EditorFormStyle.State(EditorFormStyle.Role.SWITCH, revealAfterTyping));
        y += 30;
        labels.add(new Label(x, y, LorvifenGameEditorText.translateOrFallback(
                "lorvifen_rpg_maker.dialogue.choice.text_size", "Choice text size (px; 0 = GUI default)")));
        addBox("choiceTextSize", x + 232, y - 4, 48,
                String.valueOf(DialogueChoiceTextSize.override(node)), 2);
        y += 28;

        addSectionRule(x, y - 10, width);
        if (choices.size() == 0) {
            labels.add(new Label(x, y, LorvifenGameEditorText.translate("lorvifen.editor.ui.no_choices_add_one_to_create_a_player_branch_e01c0a")));
            return;
        }

        // The list takes a third of the width, held between 230 and 330. Example: width 900 gives
        // 300.
        int listWidth = Math.min(330, Math.max(230, width / 3));
        int rowHeight = 38;
        // Reserve at least 96px even when the panel bottom is close.
        int availableHeight = Math.max(96, contentPanelBottom(layout()) - y - 16);
        // Rows are 38px apart. Example: 200px available and 12 choices gives 5 visible rows, and
        // at least 1 row is always shown.
        int visible = Math.min(choices.size(), Math.max(1, availableHeight / rowHeight));
        // first is always 0 here, so the range label reads "1-visible".
        int first = 0;
        addSelectionCheck(x, y - 5, choices);
        labels.add(new Label(x + 30, y, LorvifenGameEditorText.translate("lorvifen.editor.ui.choice_list_6cb550"), 0x8DB7FF));
        if (choices.size() > visible) {
            // Example: 12 choices with 5 visible shows "1-5/12".
            labels.add(new Label(x + listWidth - 56, y, (first + 1) + "-" + (first + visible) + "/" + choices.size(), 0xD8DDE8));
        }

        int rowY = y + 16;
        rowViewport("choice", x, rowY, listWidth, Math.max(34, availableHeight), false);
        // Every choice gets a row, not only the visible ones.
        for (int i = 0; i < choices.size(); i++) {
            // Sizes before the row is built, so this row's labels and buttons can be sliced out
            // afterwards.
            int completeLabelStart = labels.size();
            int completeButtonStart = styledButtons.size();
            int index = first + i;
            JsonObject rowChoice = choiceAt(choices, index);
            JsonArray rowConditions = DialogueDocument.array(rowChoice, "conditions");
            JsonArray rowActions = DialogueDocument.array(rowChoice, "actions");
            boolean active = index == choiceIndex;
            int by = rowY + i * rowHeight;
            // Rows are 4px shorter than their 38px step, which leaves a gap between them.
            choiceRows.add(new ChoiceRow(x, by, listWidth, rowHeight - 4, index, active));
            labels.add(new Label(x + 30, by + 7, "Choice " + (index + 1), active ? 0xFFFFFF : 0xD8DDE8));
            labels.add(new Label(x + 112, by + 7, localizedChoiceLabel(rowChoice, i, "(empty)"), active ? 0xFFFFFF : 0xC9D1DF));
            labels.add(new Label(x + 30, by + 21, rowActions.size() + " actions / " + rowConditions.size() + " conditions", active ? 0xA7FF70 : 0xAEB7C5));
            Object completeRow = choiceRows.get(choiceRows.size() - 1);
            // copyOf takes a snapshot. subList is only a view, and it would be disturbed as more
            // labels are appended.
            declaredRowLabels.put(completeRow, List.copyOf(labels.subList(completeLabelStart, labels.size())));
            declaredRowControls.put(completeRow, List.copyOf(styledButtons.subList(completeButtonStart, styledButtons.size())));
        }

        // choices is non-empty here, and choiceIndex was clamped above.
        JsonObject choice = choiceAt(choices, choiceIndex);
        int editorX = x + listWidth + 18;
        // The editor width is never under 120. It is also capped by the remaining width and by the
        // main area's right edge minus 24.
        int editorWidth = Math.max(120, Math.min(width - listWidth - 18, layout().mainX + layout().mainWidth - 24 - editorX));
        labels.add(new Label(editorX, y, LorvifenGameEditorText.translate("lorvifen.editor.ui.selected_choice_84f82f"), 0x8DB7FF));
        labels.add(new Label(editorX, y + 24, LorvifenGameEditorText.translate("lorvifen.editor.ui.label_74341e")));
        addBox("choiceLabel", editorX + 52, y + 20, Math.min(360, Math.max(150, editorWidth - 52)), DialogueDocument.string(choice, "label", ""), 512);

        y += 54;
        addSectionRule(editorX, y - 12, editorWidth);
        y = buildChoicePulseControls(editorX, y, editorWidth, choice);
        addSectionRule(editorX, y - 10, editorWidth);
        y += 6;
        y = buildChoiceCategoryTabs(editorX, y, editorWidth);
        // Section 0 is conditions, 1 is actions and 2 is FX. Any other value falls through to
        // conditions.
        if (choiceEditorSection == 1) {
            buildChoiceActionsInline(editorX, y, editorWidth, choice);
            return;
        }
        if (choiceEditorSection == 2) {
            buildChoiceFxInline(editorX, y, editorWidth, choice);
            return;
        }
        buildChoiceConditionsInline(editorX, y, editorWidth, choice);
    }

    private int buildChoiceCategoryTabs(int x, int y, int width) {
        int gap = 6;
        // Three tabs with two 6px gaps. Example: width 400 gives 129 each. The 72px floor can push
        // tabs past width when space is narrow.
        int tabWidth = Math.max(72, (width - gap * 2) / 3);
        String[] labels = {
                LorvifenGameEditorText.translate("lorvifen.teleporter_editor.conditions.list"),
                LorvifenGameEditorText.translate("lorvifen.editor.ui.choice_actions_084a78"),
                LorvifenGameEditorText.translate("lorvifen.editor.ui.choice_fx_9c9b89")
        };
        for (int i = 0; i < labels.length; i++) {
            // A per-iteration copy, so each lambda captures its own section number.
            int section = i;
            addButton(x + i * (tabWidth + gap), y - 5, tabWidth, labels[i], button -> {
                syncVisibleFields();
                choiceEditorSection = section;
                reopen(page);
            });
            formStyles.put(styledButtons.get(styledButtons.size() - 1),
                    new EditorFormStyle.State(EditorFormStyle.Role.PAGE, choiceEditorSection == i));
        }
        return y + 32;
    }

    private void buildChoiceConditionsInline(int fieldX, int y, int editorWidth, JsonObject choice) {
        // The condition mode cycles through LOGIC_MODES and defaults to "and".
        addSelectButton("choice.conditionMode", fieldX, y - 5, 150, LorvifenGameEditorText.translate("lorvifen.editor.ui.condition_2f4979"), choice, "conditionMode", LOGIC_MODES, "and");
        JsonArray conditions = DialogueDocument.array(choice, "conditions");
        // Keep the condition index inside 0..size before countLabel uses it.
        choiceConditionIndex = clampIndex(choiceConditionIndex, conditions.size());
        addButton(fieldX + 166, y - 5, 68, LorvifenGameEditorText.translate("lorvifen.teleporter_editor.conditions.add"), button -> {
            syncVisibleFields();
            conditions.add(DialogueDocument.defaultCondition());
            choiceConditionIndex = conditions.size() - 1;
            reopen(page);
        });
        Button deleteConditions = addButton(fieldX + 244, y - 5, 62, LorvifenGameEditorText.translate("lorvifen.common.delete"), button -> {
            syncVisibleFields();
            choiceConditionIndex = checkedRows.delete(conditions, choiceConditionIndex);
            reopen(page);
        });
        deleteConditions.active = checkedRows.any(conditions);
        // Same last-entry rule as in buildChoicesPage: nothing may be added between the delete
        // button and this line.
        styledButtons.get(styledButtons.size() - 1).disabled = !checkedRows.any(conditions);
        // "v" shows while folded, "^" while expanded.
        addButton(fieldX + 312, y - 5, 24, conditionsFolded ? "v" : "^", button -> {
            syncVisibleFields();
            conditionsFolded = !conditionsFolded;
            reopen(page);
        });
        labels.add(new Label(fieldX + 344, y, countLabel(choiceConditionIndex, conditions.size()), 0xD8DDE8));
        y += 28;
        if (conditionsFolded) {
            labels.add(new Label(fieldX, y, LorvifenGameEditorText.translate("lorvifen.editor.ui.conditions_folded_e0d70c")));
        } else if (conditions.size() > 0) {
            addConditionListEditor(fieldX, y, editorWidth, conditions, "choice", false);
        } else {
            labels.add(new Label(fieldX, y, LorvifenGameEditorText.translate("lorvifen.editor.ui.no_choice_conditions_this_choice_is_always_visible_ca3dda")));
        }
    }

    private int buildChoicePulseControls(int x, int y, int width, JsonObject choice) {
        // pulse is read once to lay out the controls. The toggle below re-reads the choice at
        // click time, after syncing.
        DialogueChoicePulse pulse = DialogueChoicePulse.read(choice);
        labels.add(new Label(x, y, pulseText("title", "Pulse highlight"), 0x8DB7FF));
        addButton(x + 146, y - 5, 76, pulseText(pulse.enabled() ? "on" : "off", pulse.enabled() ? "ON" : "OFF"), button -> {
            syncVisibleFields();
            DialogueChoicePulse current = DialogueChoicePulse.read(choice);
            new DialogueChoicePulse(!current.enabled(), current.ticks(), current.count(),
                    current.rgb(), current.intensity()).write(choice);
            reopen(page);
        });
        y += 28;
        // When the pulse is off, only the toggle row is built and no pulse boxes are created.
        if (!pulse.enabled()) return y;
        labels.add(new Label(x, y, pulseText("ticks", "Total ticks")));
        // The box limits are 5 characters for ticks, 3 for count, 4 for intensity and 7 for color.
        addBox("choicePulseTicks", x + 130, y - 4, 72, String.valueOf(pulse.ticks()), 5);
        y += 24;
        labels.add(new Label(x, y, pulseText("count", "Pulse count")));
        addBox("choicePulseCount", x + 130, y - 4, 72, String.valueOf(pulse.count()), 3);
        y += 24;
        labels.add(new Label(x, y, pulseText("intensity", "Intensity (0-100)")));
        addButton(x + 130, y - 5, 20, "<", button -> adjustChoicePulseIntensity(-5));
        addBox("choicePulseIntensity", x + 156, y - 4, 48,
                String.valueOf(pulse.intensity()), 4);
        addButton(x + 210, y - 5, 20, ">", button -> adjustChoicePulseIntensity(5));
        y += 24;
        labels.add(new Label(x, y, pulseText("color", "Color (RGB)")));
        addBox("choicePulseColor", x + 130, y - 4, 82, pulse.hex(), 7);
        choicePulseSwatchRect = new BlueprintRect(x + 218, y - 4, 20, 18);
        y += 24;
        // The palette is at most 320px wide and 64px tall. 10px of spacing follows it.
        choicePulsePaletteRect = new BlueprintRect(x, y, Math.min(320, width - 8), 64);
        y += 74;
        labels.add(new Label(x, y, pulseText("hint", "Total duration; 20 ticks = 1 sec."),
                DrmUiTextColors.secondary()));
        return y + 28;
    }

    private static String pulseText(String key, String fallback) {
        return LorvifenGameEditorText.translateOrFallback(
                "lorvifen_rpg_maker.dialogue.choice.pulse." + key, fallback);
    }

    private void syncChoicePulse(JsonObject choice) {
        // The pulse boxes exist only when the pulse was enabled at build time. Without them,
        // nothing is written.
        if (!boxes.containsKey("choicePulseTicks")) return;
        DialogueChoicePulse previous = DialogueChoicePulse.read(choice);
        previous.edit(field("choicePulseTicks"), field("choicePulseCount"), field("choicePulseColor"))
                .withIntensity(field("choicePulseIntensity"))
                .write(choice);
    }

    private void adjustChoicePulseIntensity(int delta) {
        syncVisibleFields();
        JsonObject choice = selectedChoice();
        DialogueChoicePulse current = DialogueChoicePulse.read(choice);
        // Each arrow click steps intensity by 5. The value is written back to the box from next,
        // so the box shows whatever withIntensity produced.
        DialogueChoicePulse next = current.withIntensity(String.valueOf(current.intensity() + delta));
        next.write(choice);
        setBoxValue(boxes.get("choicePulseIntensity"), String.valueOf(next.intensity()));
    }

    private void drawChoicePulsePalette(GuiGraphics graphics) {
        // The palette rect stays null until pulse controls have been built.
        if (choicePulsePaletteRect == null) return;
        BlueprintRect rect = choicePulsePaletteRect;
        EditorRgbPalette.draw(graphics, rect.x, rect.y, rect.width, rect.height);
        BlueprintRect swatch = choicePulseSwatchRect;
        // The swatch follows the box text as typed. The stored colour is passed as the second
        // argument.
        int rgb = DialogueChoicePulse.color(field("choicePulseColor"), DialogueChoicePulse.read(selectedChoice()).rgb());
        // The rgb value carries no alpha byte. OR-ing in 0xff000000 gives fill an opaque ARGB
        // colour.
        graphics.fill(swatch.x, swatch.y, swatch.x + swatch.width, swatch.y + swatch.height, 0xff000000 | rgb);
        graphics.renderOutline(swatch.x, swatch.y, swatch.width, swatch.height, 0xFF9DC5FF);
    }

    private boolean updateChoicePulsePalette(double mouseX, double mouseY) {
        // Clicks are ignored under a modal, outside the content body, or before the palette
        // exists.
        if (hasModalOverlay() || !insideContentBody(mouseX, mouseY, layout())
                || choicePulsePaletteRect == null || !choicePulsePaletteRect.contains(mouseX, mouseY)) {
            return false;
        }
        BlueprintRect rect = choicePulsePaletteRect;
        // The mouse position is converted to palette-local coordinates. The int cast truncates
        // fractional positions.
        int rgb = EditorRgbPalette.colorAt((int) mouseX - rect.x, (int) mouseY - rect.y, rect.width, rect.height);
        setBoxValue(boxes.get("choicePulseColor"), EditorRgbPalette.hex(rgb));
        // The picked colour is written to the choice straight away, without reopening the page.
        syncChoicePulse(selectedChoice());
        return true;
    }

    private void buildActionsPage(int x, int y, int width) {
        JsonObject choice = selectedChoice();
        // With no selected choice there is nothing to edit, so only a hint is shown.
        if (choice == null) {
            labels.add(new Label(x, y, LorvifenGameEditorText.translate("lorvifen.editor.ui.no_selected_choice_add_a_choice_first_1a400b")));
            return;
        }
        JsonArray actions = DialogueDocument.array(choice, "actions");
        actionIndex = clampIndex(actionIndex, actions.size());
        labels.add(new Label(x, y, LorvifenGameEditorText.translate("lorvifen.editor.ui.choice_actions_084a78")));
        addButton(x + 120, y - 5, 72, LorvifenGameEditorText.translate("lorvifen.editor.ui.action_147f41"), button -> {
            syncVisibleFields();
            actions.add(DialogueDocument.defaultAction("goto", ""));
            actionIndex = actions.size() - 1;
            reopen(page);
        });
        Button deleteActions = addButton(x + 202, y - 5, 62, LorvifenGameEditorText.translate("lorvifen.common.delete"), button -> {
            syncVisibleFields();
            actionIndex = checkedRows.delete(actions, actionIndex);
            reopen(page);
        });
        deleteActions.active = checkedRows.any(actions);
        // Same last-entry rule: the delete button must be the most recent styled button.
        styledButtons.get(styledButtons.size() - 1).disabled = !checkedRows.any(actions);
        labels.add(new Label(x + 274, y, countLabel(actionIndex, actions.size()), 0xD8DDE8));
        y += 30;
        if (actions.size() == 0) {
            labels.add(new Label(x, y, LorvifenGameEditorText.translate("lorvifen.editor.ui.no_actions_add_goto_command_item_faction_tag_advancement_close_or_quest_actions_e47460")));
            return;
        }
        addActionListEditor(x, y, width, actions);
    }

    private int buildChoiceActionsInline(int x, int y, int width, JsonObject choice) {
        y += 10;
        addSectionRule(x, y, width);
        y += 16;
        JsonArray actions = DialogueDocument.array(choice, "actions");
        actionIndex = clampIndex(actionIndex, actions.size());
        labels.add(new Label(x, y, LorvifenGameEditorText.translate("lorvifen.editor.ui.choice_actions_084a78"), 0x8DB7FF));
        addButton(x + 112, y - 5, 72, LorvifenGameEditorText.translate("lorvifen.editor.ui.action_147f41"), button -> {
            syncVisibleFields();
            actions.add(DialogueDocument.defaultAction("goto", ""));
            actionIndex = actions.size() - 1;
            reopen(page);
        });
        Button deleteActions = addButton(x + 194, y - 5, 62, LorvifenGameEditorText.translate("lorvifen.common.delete"), button -> {
            syncVisibleFields();
            actionIndex = checkedRows.delete(actions, actionIndex);
            reopen(page);
        });
        deleteActions.active = checkedRows.any(actions);
        styledButtons.get(styledButtons.size() - 1).disabled = !checkedRows.any(actions);
        addButton(x + 262, y - 5, 24, actionsFolded ? "v" : "^", button -> {
            syncVisibleFields();
            actionsFolded = !actionsFolded;
            reopen(page);
        });
        labels.add(new Label(x + 294, y, countLabel(actionIndex, actions.size()), 0xD8DDE8));
        y += 30;
        if (actionsFolded) {
            labels.add(new Label(x, y, LorvifenGameEditorText.translate("lorvifen.editor.ui.actions_folded_470cd0")));
            // Folded and empty states each return 28px below the hint label.
            return y + 28;
        }
        if (actions.size() == 0) {
            labels.add(new Label(x, y, LorvifenGameEditorText.translate("lorvifen.editor.ui.no_actions_for_this_choice_29a35a")));
            return y + 28;
        }
        return addActionListEditor(x, y, width, actions);
    }

}
