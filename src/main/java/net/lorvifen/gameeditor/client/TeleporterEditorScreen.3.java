package net.lorvifen.gameeditor.client;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;
import net.lorvifen.gameeditor.api.client.QuestCompatClientService;
import net.lorvifen.gameeditor.api.client.ServerJsonClientReceiver;
import net.lorvifen.gameeditor.dialogue.DialogueConditionGroupEditorModel;
import net.lorvifen.gameeditor.dialogue.DialogueConditionPanel;
import net.lorvifen.gameeditor.dialogue.DialogueDocument;
import net.lorvifen.gameeditor.layout.EditorControlStyle;
import net.lorvifen.gameeditor.teleporter.TeleporterCommandTiming;
import net.lorvifen.gameeditor.teleporter.TeleporterDocument;
import net.lorvifen.gameeditor.teleporter.TeleporterSound;
import net.minecraft.client.gui.components.Button;
import net.neoforged.fml.ModList;

/**
 * Editor screen for a teleporter document. The per-frame lists (labels, separators, styled
 * buttons, hit rows) are filled while widgets are built. Checked-item sets hold the live JSON
 * elements themselves, so entries only match while the same array instances are kept.
 */
final class TeleporterEditorScreen extends LorvifenEditorScreen implements ServerJsonClientReceiver {
    private final EditorFormStyle.Roles<StyledButton> formStyles = new EditorFormStyle.Roles<>();
    private final List<TextLabel> labels = new ArrayList<>();
    private final List<SectionSeparator> separators = new ArrayList<>();
    private final List<StyledButton> styledButtons = new ArrayList<>();
    /**
     * Identity-based so that two commands with equal JSON content still count as separate entries.
     * Gson's equals compares content, so an ordinary set would check both duplicates at once.
     */
    private final java.util.Set<JsonElement> checkedCommands = Collections.newSetFromMap(new IdentityHashMap<>());
    private final List<HitRow> commandRows = new ArrayList<>();
    private final List<ConditionHitRow> conditionRows = new ArrayList<>();
    private String selectedDestination = "";
    private DestinationDetailTab destinationDetailTab = DestinationDetailTab.INFO;
    private int commandScroll;
    /**
     * Identity-based for the same reason as checkedCommands: equal-looking conditions in one list
     * are checked one at a time.
     */
    private final java.util.Set<JsonElement> checkedConditions = Collections.newSetFromMap(new IdentityHashMap<>());
    private ListViewport commandViewport;

    private enum PickerMode {
        NONE,
        GUI,
        GLOBAL_LOCK,
        DESTINATION_LOCK,
        DESTINATION_CATEGORY,
        COMMAND_TIMING,
        SOUND,
        IMPORT_COORDINATE
    }

    private enum SoundSlot {
        DEPARTURE("departureSound"),
        ARRIVAL("arrivalSound");

        private final String jsonKey;

        SoundSlot(String jsonKey) {
            this.jsonKey = jsonKey;
        }

        String jsonKey() {
            return jsonKey;
        }
    }

    private enum ConditionScope {
        INTERACTION,
        DESTINATION
    }

    private enum DestinationDetailTab {
        INFO,
        CONDITIONS,
        COMMANDS
    }

    private record EditorLayout(int top, int bottom, int leftX, int leftW, int middleX, int middleW, int rightX,
            int rightW) {}

    private static final class TextLabel {
        int x;
        int y;
        String text;
        int color;
        int width;

        private TextLabel(int x, int y, String text, int color, int width) {
            this.x = x;
            this.y = y;
            this.text = text;
            this.color = color;
            this.width = width;
        }

        int x() {
            return x;
        }

        int y() {
            return y;
        }

        String text() {
            return text;
        }

        int color() {
            return color;
        }

        int width() {
            return width;
        }

        private TextLabel(int x, int y, String text, int color) {
            this(x, y, text, color, Integer.MAX_VALUE);
        }
    }

    private record SectionSeparator(int x, int y, int width, String label) {}

    private static final class StyledButton {
        int x;
        int y;
        int width;
        int height;
        String label;
        boolean active;

        private StyledButton(int x, int y, int width, int height, String label, boolean active) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.label = label;
            this.active = active;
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

        String label() {
            return label;
        }

        boolean active() {
            return active;
        }

        private StyledButton(int x, int y, int width, int height, String label) {
            this(x, y, width, height, label, false);
        }
    }

    private void addDetailTab(int x, int y, int width, DestinationDetailTab tab, String label) {
        // Pressing the already open tab does nothing. Otherwise typed text is synced into the
        // document before the tab changes and the screen is rebuilt.
        Button button = addRenderableWidget(new EditorOwnerFormFlow.Control(x, y, width, 20, pressed -> {
            if (destinationDetailTab != tab) {
                syncFields();
                destinationDetailTab = tab;
                init();
            }
        }));
        styledButtons.add(new StyledButton(x, y, width, 20, label, destinationDetailTab == tab));
        // The page style's selected flag must match the StyledButton's active flag, or the open
        // tab would render as unselected.
        formStyles.put(styledButtons.get(styledButtons.size() - 1), new EditorFormStyle.State(EditorFormStyle.Role.PAGE, destinationDetailTab == tab));
    }

    private void addDestinationCommandEditor(EditorLayout layout, int x, int width, int top, JsonObject destination) {
        JsonArray commands = TeleporterDocument.commands(destination);
        ensureCommandSelection();
        JsonObject selected = selectedCommand();
        // Falls back to AFTER_TELEPORT both when no command is selected and when the selected one
        // has no "timing" value.
        TeleporterCommandTiming timing = selected == null
            ? TeleporterCommandTiming.AFTER_TELEPORT
            : TeleporterCommandTiming.fromId(TeleporterDocument.string(selected, "timing", TeleporterCommandTiming.AFTER_TELEPORT.id()));
        labels.add(new TextLabel(x, top + 48, tr("lorvifen.teleporter_editor.command.section"), 0xFF8DB7FF));
        int buttonY = top + 68;
        // Starts false for an empty array, so the select-all box is never shown checked when there
        // is nothing to select.
        boolean allCommands = commands.size() > 0;
        for (JsonElement value : commands) {
            allCommands &= checkedCommands.contains(value);
        }
        // Copied into a final local because allCommands is reassigned in the loop above and
        // lambdas may only capture effectively final variables.
        boolean clearCommands = allCommands;
        addSelectionCheck(x, buttonY, allCommands, pressed -> {
            syncFields();
            // Walks the destination's command array as it is at press time, after syncing, rather
            // than the array captured while building.
            for (JsonElement commandValue : TeleporterDocument.commands(selectedDestination())) {
                if (clearCommands) {
                    checkedCommands.remove(commandValue);
                } else {
                    checkedCommands.add(commandValue);
                }
            }
            init();
        });
        addButton(x + 30, buttonY, 64, tr("lorvifen.teleporter_editor.command.add"), pressed -> addDestinationCommand());
        // Enabled only while at least one checked element belongs to this destination's array.
        // Checks left over from other destinations don't count.
        addButton(x + 100, buttonY, 72, tr("lorvifen.common.delete"), pressed -> removeDestinationCommand()).active = commands.asList().stream().anyMatch(checkedCommands::contains);
        int timingX = x + 178;
        // Timing picker width never drops below 80; for example, width 240 gives 240 - 178 = 62,
        // which is raised to 80.
        addChoice(timingX, buttonY, Math.max(80, width - 178),
            tr("lorvifen.teleporter_editor.command.timing", tr(timing.translationKey())),
            pressed -> openPicker(PickerMode.COMMAND_TIMING, timingX, buttonY, Math.max(80, width - 178)));
        int listY = top + 98;
        // The editor box sits at least 42 px below the list top and otherwise 116 px above the
        // layout bottom. For example, top 100 and bottom 400 give listY 198, editorY 284, a
        // viewport of 78 and 2 visible rows of 34 px.
        int editorY = Math.max(listY + 42, layout.bottom() - 116);
        int viewportHeight = Math.max(34, editorY - listY - 8);
        int visible = Math.max(1, viewportHeight / 34);
        commandViewport = new ListViewport(x, listY, width, viewportHeight, commands.size(), visible, 34);
        // Leaves 8 px for the scrollbar only when the list can scroll.
        int rowWidth = width - (commandViewport.maxScroll() > 0 ? 8 : 0);
        // Rows begin at the current scroll offset and stop at the last command, so fewer than
        // `visible` rows may be built.
        for (int row = 0; row < visible && commandScroll + row < commands.size(); row++) {
            commandRows.add(new HitRow(x, listY + row * 34, rowWidth, 30, commandScroll + row));
        }
        // With no commands, only the empty hint is shown; the selected-command editor below is
        // built only when at least one command exists.
        if (commands.size() == 0) {
            labels.add(new TextLabel(x + 8, listY + 8, tr("lorvifen.teleporter_editor.command.empty"), DrmUiTextColors.secondary()));
            return;
        }
        separators.add(new SectionSeparator(x, editorY, width, tr("lorvifen.teleporter_editor.command.selected")));
        // The command text is limited to 2048 characters.
        addMultilineBox("destination.command", x, editorY + 20, width, 74, TeleporterDocument.string(selected, "command", ""), 2048);
    }

    private void addSoundRow(SoundSlot slot, int x, int y, int width, TeleporterSound sound) {
        // The prefix makes the field keys, such as "sound.departure.volume"; they are separate
        // from the slot's jsonKey.
        String prefix = slot == SoundSlot.DEPARTURE ? "departure" : "arrival";
        labels.add(new TextLabel(x, y, tr(slot == SoundSlot.DEPARTURE
            ? "lorvifen.teleporter_editor.field.departure_sound"
            : "lorvifen.teleporter_editor.field.arrival_sound"), 0xFF8DB7FF));
        int controlY = y + 18;
        // The ID box is held between 170 and 330 px; for example, width 300 gives 300 - 92 = 208.
        int idWidth = Math.min(330, Math.max(170, width - 92));
        addBox("sound." + prefix + ".id", x, controlY, idWidth, sound.id(), 256);
        int selectX = x + idWidth + 8;
        addButton(selectX, controlY - 1, 24, EditorControlStyle.findLabel(tr("lorvifen.teleporter_editor.sound.select")),
            pressed -> openSoundPicker(slot, selectX, controlY - 1, 24));
        addButton(selectX + 30, controlY - 1, 24, "▶", pressed -> {
            // Sync first so the preview uses the ID, volume and pitch just typed, not the stored
            // values.
            syncFields();
            previewStoredSound(slot);
        });
        addButton(selectX + 60, controlY - 1, 24, "■", pressed -> stopSoundPreview());
        int valuesY = controlY + 30;
        labels.add(new TextLabel(x, valuesY + 5, tr("lorvifen.teleporter_editor.sound.volume"), DrmUiTextColors.primary()));
        addBox("sound." + prefix + ".volume", x + 62, valuesY, 64, numberText(sound.volume()), 8);
        labels.add(new TextLabel(x + 150, valuesY + 5, tr("lorvifen.teleporter_editor.sound.pitch"), DrmUiTextColors.primary()));
        addBox("sound." + prefix + ".pitch", x + 198, valuesY, 64, numberText(sound.pitch()), 8);
    }

    private void addConditionEditor(ConditionScope scope, int x, int y, int width, int height) {
        DialogueConditionGroupEditorModel model = new DialogueConditionGroupEditorModel(conditionGroup(scope));
        // Writes back the index the model actually selected, keeping the stored index in step with
        // the model.
        model.select(conditionIndex(scope));
        setConditionIndex(scope, model.selectedIndex());
        separators.add(new SectionSeparator(x, y, width, tr("lorvifen.teleporter_editor.conditions.editor")));
        int buttonY = y + 18;
        addToggle(x, buttonY, 104, tr("lorvifen.editor.form.enabled"), model.enabled(),
            pressed -> mutateConditionGroup(scope, next -> next.setEnabled(!next.enabled())));
        addChoice(x + 112, buttonY, 88, tr("lorvifen.teleporter_editor.conditions.mode", model.mode().toUpperCase(Locale.ROOT)), pressed -> {
            syncFields();
            EditorDropdownLayer.open(this, font, pressed,
                java.util.Arrays.stream(new String[] {"and", "or"}).map(id -> new EditorInlineDropdown.Option(id, id.toUpperCase(Locale.ROOT))).toList(),
                model.mode(), editorWidth(), editorHeight(), renderScale(), id -> mutateConditionGroup(scope, next -> next.setMode(id)));
        });
        addButton(x + 208, buttonY, 64, tr("lorvifen.teleporter_editor.conditions.add"),
            pressed -> mutateConditionGroup(scope, DialogueConditionGroupEditorModel::add));
        Button deleteConditions = addButton(x + 280, buttonY, 58, tr("lorvifen.common.delete"), pressed -> removeCheckedConditions(scope));
        // As with commands, only checks on this scope's live conditions enable Delete.
        deleteConditions.active = conditionValues(scope).asList().stream().anyMatch(checkedConditions::contains);
        separators.add(new SectionSeparator(x, y + 46, width, ""));
        int contentY = y + 58;
        // The list takes a third of the width, held between 184 and 250 px; for example, width 600
        // gives 200.
        int listWidth = Math.min(250, Math.max(184, width / 3));
        JsonArray liveConditions = conditionValues(scope);
        // An empty list shows the select-all box unchecked.
        boolean allChecked = !liveConditions.isEmpty() && liveConditions.asList().stream()
            .allMatch(checkedConditions::contains);
        addSelectionCheck(x, contentY - 4, allChecked, pressed -> {
            syncFields();
            for (JsonElement value : conditionValues(scope)) {
                if (allChecked) {
                    checkedConditions.remove(value);
                } else {
                    checkedConditions.add(value);
                }
            }
            init();
        });
        labels.add(new TextLabel(x + 30, contentY, tr("lorvifen.teleporter_editor.conditions.list"), DrmUiTextColors.primary()));
        int rowY = contentY + 22;
        // At least 30 px high, so one row is always built, even in a short area.
        int viewportHeight = Math.max(30, height - (rowY - y) - 8);
        int visible = Math.max(1, viewportHeight / 34);
        int first = 0;
        ListViewport viewport = new ListViewport(x, rowY, listWidth, viewportHeight, model.size(), visible, 34);
        setConditionViewport(scope, viewport);
        int conditionRowWidth = listWidth - (viewport.maxScroll() > 0 ? 8 : 0);
        for (int row = 0; row < visible && first + row < model.size(); row++) {
            int index = first + row;
            model.conditionAt(index);
            conditionRows.add(new ConditionHitRow(x, rowY + row * 34, conditionRowWidth, 30, scope, index, index == model.selectedIndex()));
        }
        if (model.size() == 0) {
            labels.add(new TextLabel(x + 8, rowY + 8, tr("lorvifen.teleporter_editor.conditions.empty"), DrmUiTextColors.secondary()));
            return;
        }
        int editorX = x + listWidth + 16;
        int editorWidth = Math.max(120, width - listWidth - 16);
        // The type picker takes half the editor width minus the gap, held between 80 and 132 px;
        // for example, editorWidth 300 gives 146, capped to 132.
        int typeWidth = Math.min(132, Math.max(80, (editorWidth - 8) / 2));
        JsonObject condition = model.selected();
        // A condition without "type" is treated as "tag"; the type is normalized before choosing
        // operators.
        String type = DialogueConditionPanel.normalizeType(DialogueDocument.string(condition, "type", "tag"));
        String[] operators = DialogueConditionPanel.opsFor(type);
        // The default operator is the first one the type allows, or "==" when the type lists none.
        String operator = DialogueDocument.string(condition, "op", operators.length == 0 ? "==" : operators[0]);
        // Shown 1-based, for example "1 / 3" for the first of three.
        labels.add(new TextLabel(editorX, contentY, tr("lorvifen.teleporter_editor.conditions.selected", model.selectedIndex() + 1, model.size()), DrmUiTextColors.primary()));
        addChoice(editorX, contentY + 18, typeWidth, tr("lorvifen.teleporter_editor.conditions.type", type), pressed -> {
            syncFields();
            List<EditorInlineDropdown.Option> options = java.util.Arrays.stream(DialogueConditionPanel.typeValues(true))
                .map(id -> new EditorInlineDropdown.Option(id, id)).toList();
            EditorDropdownLayer.open(this, font, pressed, options, type, editorWidth(), editorHeight(), renderScale(),
                id -> mutateConditionGroup(scope, next -> next.setSelectedType(id)));
        });
        addChoice(editorX + typeWidth + 8, contentY + 18, Math.min(106, editorWidth - typeWidth - 8),
            tr("lorvifen.teleporter_editor.conditions.operator", operator), pressed -> openConditionValueDropdown(pressed, scope, "op", operators, operator));
        int fieldY = contentY + 58;
        // Stored-data conditions use their own layout with scope and value-type rows, and return
        // before the generic key/value form.
        if ("cnpc_stored_data".equals(type)) {
            String scopeLabel = tr("screen.lorvifen.condition.scope");
            labels.add(new TextLabel(editorX, fieldY + 5, scopeLabel, DrmUiTextColors.primary()));
            int profileLabelWidth = Math.max(64, Math.min(96, font.width(scopeLabel) + 12));
            addChoice(editorX + profileLabelWidth, fieldY, 154, tr("screen.lorvifen.condition.scope."
                + DialogueConditionPanel.normalizeScope(DialogueDocument.string(condition, "scope", "player"))),
                pressed -> openConditionValueDropdown(pressed, scope, "scope", DialogueConditionPanel.scopeValues(type), "player"));
            int keyY = fieldY + 32;
            String keyLabel = conditionKeyLabel(type);
            labels.add(new TextLabel(editorX, keyY + 5, keyLabel, DrmUiTextColors.primary()));
            int keyLabelWidth = Math.max(64, Math.min(96, font.width(keyLabel) + 12));
            int keyWidth = Math.min(340, Math.max(110, editorWidth - keyLabelWidth - 8));
            addBox("condition." + scope.name().toLowerCase(Locale.ROOT) + ".key", editorX + keyLabelWidth, keyY,
                keyWidth, conditionKey(condition), 256, value -> updateConditionField(scope, "key", value));
            if (DialogueConditionPanel.needsValue(type, operator)) {
                int valueTypeY = keyY + 32;
                String valueTypeLabel = tr("screen.lorvifen.condition.value_type");
                labels.add(new TextLabel(editorX, valueTypeY + 5, valueTypeLabel, DrmUiTextColors.primary()));
                addButton(editorX + profileLabelWidth, valueTypeY, 154, tr("screen.lorvifen.condition.value_type."
                    + DialogueConditionPanel.normalizeValueType(DialogueDocument.string(condition, "valueType", "auto"))),
                    pressed -> openConditionValueDropdown(pressed, scope, "valueType", DialogueConditionPanel.valueTypeValues(type), "auto"));
                int valueY = valueTypeY + 32;
                String valueLabel = tr("screen.lorvifen.condition.expected_value");
                labels.add(new TextLabel(editorX, valueY + 5, valueLabel, DrmUiTextColors.primary()));
                addBox("condition." + scope.name().toLowerCase(Locale.ROOT) + ".value", editorX + keyLabelWidth, valueY,
                    Math.min(220, keyWidth), conditionValue(condition), 256, value -> updateConditionField(scope, "value", value));
            } else {
                labels.add(new TextLabel(editorX, keyY + 34, tr("screen.lorvifen.condition.presence_only"), DrmUiTextColors.secondary()));
            }
            // A missing customnpcs mod takes priority over the context-entity hint. A blank string
            // means no warning is shown.
            String warning = !ModList.get().isLoaded("customnpcs")
                ? tr("screen.lorvifen.condition.customnpcs_unavailable")
                : "context_entity".equals(DialogueConditionPanel.normalizeScope(DialogueDocument.string(condition, "scope", "player")))
                ? tr("screen.lorvifen.condition.context_entity_required") : "";
            if (!warning.isBlank()) {
                // Placed below the expected-value box when value rows exist (keyY + 132),
                // otherwise below the presence-only hint (keyY + 58).
                labels.add(new TextLabel(editorX, keyY + (DialogueConditionPanel.needsValue(type, operator) ? 132 : 58), warning, 0xFFFFB26B));
            }
            return;
        }
        String keyLabel = conditionKeyLabel(type);
        labels.add(new TextLabel(editorX, fieldY + 5, keyLabel, DrmUiTextColors.primary()));
        int labelWidth = Math.max(64, Math.min(96, font.width(keyLabel) + 12));
        boolean itemKey = "item".equals(type);
        boolean questKey = "ftb".equals(type) || "ftb_task".equals(type);
        // Reserves 38 px for the find button on item and quest keys, and 8 px otherwise.
        int keyWidth = Math.min(340, Math.max(80, editorWidth - labelWidth - (itemKey || questKey ? 38 : 8)));
        addBox("condition." + scope.name().toLowerCase(Locale.ROOT) + ".key", editorX + labelWidth, fieldY,
            keyWidth, conditionKey(condition), 256, value -> updateConditionField(scope, "key", value));
        if (itemKey || questKey) {
            addButton(editorX + labelWidth + keyWidth + 6, fieldY, 24, EditorControlStyle.findLabel(tr("screen.lorvifen.condition_editor.find")), pressed -> {
                syncFields();
                // Reads the condition from the live array after syncing, so the picker starts from
                // the key as it stands now.
                String current = conditionKey(conditionValues(scope).get(conditionIndex(scope)).getAsJsonObject());
                // The picked ID replaces the key, and the screen is rebuilt to show it.
                Consumer<String> accept = registryId -> {
                    updateConditionField(scope, "key", registryId);
                    init();
                };
                // Both quest types use the quest picker; item keys use the item picker.
                if (questKey) {
                    QuestCompatClientService.openQuestPicker(this, current, accept);
                } else {
                    ConditionItemPicker.open(this, current, accept);
                }
            });
        }
        if (DialogueConditionPanel.needsValue(type, operator)) {
            int valueY = fieldY + 32;
            String valueLabel = tr("lorvifen.teleporter_editor.conditions.value");
            labels.add(new TextLabel(editorX, valueY + 5, valueLabel, DrmUiTextColors.primary()));
            addBox("condition." + scope.name().toLowerCase(Locale.ROOT) + ".value", editorX + labelWidth, valueY,
                Math.min(96, keyWidth), conditionValue(condition), 32, value -> updateConditionField(scope, "value", value));
        } else {
            labels.add(new TextLabel(editorX, fieldY + 34, tr("lorvifen.teleporter_editor.conditions.presence_help"), DrmUiTextColors.secondary()));
        }
    }
}
