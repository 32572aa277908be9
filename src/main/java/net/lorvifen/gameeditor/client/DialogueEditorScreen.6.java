package net.lorvifen.gameeditor.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.api.client.ServerJsonClientReceiver;
import net.lorvifen.gameeditor.dialogue.DialogueDocument;
import net.lorvifen.gameeditor.dialogue.DialogueListSelection;
import net.lorvifen.gameeditor.layout.EditorControlStyle;
import net.lorvifen.gameeditor.teleporter.TeleporterDocument;
import net.lorvifen.gameeditor.text.TextBoxAlignment;
import net.minecraft.client.gui.components.Button;

/**
 * Every page is built into the labels and styledButtons lists. Each handler calls
 * syncVisibleFields before it changes the node and reopen(page) after.
 */
final class DialogueEditorScreen extends LorvifenEditorScreen implements ServerJsonClientReceiver {
    // Labels and controls built for each list row, keyed by the row object's identity.
    private final java.util.Map<Object, List<Label>> declaredRowLabels = new java.util.IdentityHashMap<>();
    private final Map<Object, List<StyledButton>> declaredRowControls = new IdentityHashMap<>();
    /**
     * These are the values offered for a route's "mode", which defaults to "and".
     */
    private static final String[] LOGIC_MODES = {"and", "or"};

    /**
     * A text label. Its colour defaults to 0xD8DDE8 and its width and height to 1000 by 10.
     */
    private static final class Label {
        int x;
        int y;
        String text;
        final int color;
        int width = 1000;
        int height = 10;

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
    private final EditorFormStyle.Roles<StyledButton> formStyles = new EditorFormStyle.Roles<>();
    private final List<StyledButton> styledButtons = new ArrayList<>();
    private final DialogueListSelection checkedRows = new DialogueListSelection();
    private final List<RouteRow> routeRows = new ArrayList<>();
    private String dynamicTextHelp = "";
    private int dynamicTextHelpX;
    private int dynamicTextHelpColor = 0xAEB7C5;
    private final EditorTextAlignmentControl textAlignment = new EditorTextAlignmentControl();
    private int page;
    private int nodeConditionIndex;
    private int routeIndex;
    private int routeConditionIndex;
    private final EditorUndoHistory undoHistory = new EditorUndoHistory(80);
    private static final class RouteRow {
        int x;
        int y;
        int width;
        int height;
        final int index;
        final boolean active;

        RouteRow(int x, int y, int width, int height, int index, boolean active) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.index = index;
            this.active = active;
        }

        boolean contains(double mouseX, double mouseY) {
            // All four edges are inclusive.
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }

        boolean deleteContains(double mouseX, double mouseY) {
            return false;
        }
    }
    private void buildInfoPage(int x, int y, int width) {
        JsonObject node = currentNode();
        labels.add(new Label(x, y, LorvifenGameEditorText.translate("lorvifen.editor.ui.node_name_924ced")));
        addBox("nodeName", x + 90, y - 4, 190, currentName(), 96);
        addButton(x + 290, y - 5, 70, LorvifenGameEditorText.translate("screen.lorvifen.admin.action.rename"), button -> {
            syncVisibleFields();
            renameCurrentNode(field("nodeName"));
            reopen(page);
        });
        labels.add(new Label(x + 372, y, LorvifenGameEditorText.translate("screen.lorvifen.condition_editor.type")));
        addButton(x + 410, y - 5, 110, nodeTypeLabel(node), button -> {
            syncVisibleFields();
            EditorDropdownLayer.open(this, font, button, List.of(
                            new EditorInlineDropdown.Option("general", LorvifenGameEditorText.translate("lorvifen.dialogue_editor.node_type.general")),
                    new EditorInlineDropdown.Option("start", LorvifenGameEditorText.translate("lorvifen.dialogue_editor.node_type.start"))),
                    nodeType(node), editorWidth(), editorHeight(), renderScale(), type -> {
                        // toggleCurrentNodeType flips the type, so it runs only when a different
                        // type was picked. Choosing the current type would otherwise change it.
                        if (!type.equals(nodeType(node))) {
                            toggleCurrentNodeType();
                        }
                        reopen(page);
                    });
        });
        // This must come directly after the addButton call, because it styles whichever button was
        // appended last to styledButtons.
        formStyles.put(styledButtons.get(styledButtons.size() - 1), new EditorFormStyle.State(EditorFormStyle.Role.CHOICE, false));
        y += 30;
        String speakerMode = speakerMode(node);
        labels.add(new Label(x, y, LorvifenGameEditorText.translate("lorvifen.editor.ui.speaker_7c23b0")));
        addButton(x + 90, y - 5, 150, tr("speaker", "Speaker") + ": " + speakerModeLabel(speakerMode), button -> {
            syncVisibleFields();
            // This reads the node at click time, not the captured speakerMode. Any value other
            // than "npc", including a missing one, becomes "npc".
            node.addProperty("speakerMode", "npc".equals(speakerMode(node)) ? "custom" : "npc");
            reopen(page);
        });
        if ("custom".equals(speakerMode)) {
            labels.add(new Label(x + 252, y, LorvifenGameEditorText.translate("lorvifen.gui_maker.hud.currency.part.title")));
            addBox("nodeTitle", x + 292, y - 4, Math.min(260, Math.max(120, width - 292)), DialogueDocument.string(node, "title", ""), 256);
        } else {
            labels.add(new Label(x + 252, y, LorvifenGameEditorText.translate("lorvifen.editor.ui.uses_current_npc_display_name_d4a32f"), 0xAEB7C5));
        }

        y += 34;
        addSectionRule(x, y - 12, width);
        JsonArray nodeConditions = DialogueDocument.array(node, "conditions");
        labels.add(new Label(x, y, LorvifenGameEditorText.translate("lorvifen.editor.ui.node_conditions_40d766")));
        labels.add(new Label(x + 130, y, nodeConditions.size() + " conditions", 0xD8DDE8));
        addButton(x + 230, y - 5, 70, LorvifenGameEditorText.translate("lorvifen.teleporter_editor.conditions.add"), button -> {
            syncVisibleFields();
            nodeConditions.add(DialogueDocument.defaultCondition());
            // A newly added condition becomes the selected one.
            nodeConditionIndex = nodeConditions.size() - 1;
            reopen(page);
        });
        y += 26;
        if (nodeConditions.size() > 0) {
            // The index is only clamped and the editor only shown when at least one condition
            // exists.
            nodeConditionIndex = clampIndex(nodeConditionIndex, nodeConditions.size());
            addConditionListEditor(x, y, width, nodeConditions, "node");
        }
    }

    private void buildTextPage(int x, int y, int width) {
        JsonObject node = currentNode();
        labels.add(new Label(x, y, LorvifenGameEditorText.translate("lorvifen.editor.ui.dialogue_text_a2193d")));
        y += 18;
        String text = DialogueDocument.string(node, "text", "");
        // This leaves 98 pixels below the text box for the sound section, with a floor of 70. For
        // example, top 20, height 300 and y 60 give 20 + 300 - 60 - 98 = 162.
        int maxHeight = Math.max(70, layout().top + layout().height - y - 98);
        int textHeight = computeMultilineHeight(text, width, maxHeight);
        addMultilineBox("nodeText", x, y, width, textHeight, text, 4096, maxHeight);
        TextBoxAlignment currentAlignment = TextBoxAlignment.from(
                node, TextBoxAlignment.key("text"), TextBoxAlignment.LEFT);
        textAlignment.register("nodeText", LorvifenGameEditorText.translate("lorvifen.text_alignment.field.dialogue_text"), currentAlignment,
                x + width - EditorTextAlignmentControl.buttonWidth(),
                y - EditorTextAlignmentControl.buttonHeight(), next -> {
                    TextBoxAlignment.put(currentNode(), TextBoxAlignment.key("text"), next);
                    // An alignment change records an undo snapshot and rebuilds through init(),
                    // unlike the other handlers, which call reopen(page).
                    undoHistory.record(currentSnapshot());
                    init();
                });
        dynamicTextHelp = "Drag text, then right-click to style it. @playername shows the player's name.";
        dynamicTextHelpX = x;
        dynamicTextHelpColor = 0xAEB7C5;
        y += textHeight + 40;
        addSectionRule(x, y - 12, width);
        JsonObject textFx = textFxObject(node, false);
        boolean soundEnabled = hasTextSoundFx(textFx);
        labels.add(new Label(x, y, LorvifenGameEditorText.translate("lorvifen.editor.ui.open_sound_9115c5"), 0x8DB7FF));
        addButton(x + 94, y - 5, 86, soundEnabled ? "Sound ON" : "Sound OFF", button -> {
            syncVisibleFields();
            // Sound state is checked again at click time instead of using the captured
            // soundEnabled, so the toggle follows the current node.
            if (hasTextSoundFx(textFxObject(node, false))) {
                removeTextSoundFx(node);
            } else {
                firstTextSoundFx(textFxObject(node, true));
            }
            reopen(page);
        });
        if (soundEnabled) {
            JsonObject sound = firstTextSoundFx(textFxObject(node, true));
            y += 28;
            labels.add(new Label(x, y, LorvifenGameEditorText.translate("lorvifen.editor.ui.sound_id_e284f0")));
            // The sound id box is 140 to 320 wide. A width of 500 gives 244, and the picker, play
            // and stop buttons are placed from that width.
            int soundBoxW = Math.min(320, Math.max(140, width - 256));
            addBox("textSoundId", x + 70, y - 4, soundBoxW, DialogueDocument.string(sound, "id", "minecraft:block.note_block.pling"), 256);
            addPickerButton("textSound.id", x + 78 + soundBoxW, y - 5, 72,
                    EditorControlStyle.findLabel(LorvifenGameEditorText.translate("screen.lorvifen_rpg_maker.remnant.picker.select")));
            addButton(x + 108 + soundBoxW, y - 5, 24, "\u25B6", button -> playSoundFromFields("textSoundId", "textSoundVolume", "textSoundPitch"));
            addButton(x + 138 + soundBoxW, y - 5, 24, "\u25A0", button -> stopSoundPreview());
            y += 28;
            labels.add(new Label(x, y, LorvifenGameEditorText.translate("lorvifen.teleporter_editor.sound.volume")));
            addBox("textSoundVolume", x + 58, y - 4, 64, DialogueDocument.string(sound, "vol", "1"), 16);
            labels.add(new Label(x + 142, y, LorvifenGameEditorText.translate("lorvifen.teleporter_editor.field.pitch")));
            addBox("textSoundPitch", x + 184, y - 4, 64, DialogueDocument.string(sound, "pitch", "1"), 16);
            labels.add(new Label(x + 268, y, LorvifenGameEditorText.translate("lorvifen.editor.ui.tick_aeddfe")));
            addBox("textSoundDelay", x + 306, y - 4, 64, DialogueDocument.string(sound, "delay", "0"), 16);
            y += 30;
        } else {
            y += 30;
        }

    }

    private void buildRoutesPage(int x, int y, int width) {
        JsonObject node = currentNode();
        // Routes apply only to start nodes. Other node types get a notice and no route controls.
        if (!"start".equals(nodeType(node))) {
            labels.add(new Label(x, y, LorvifenGameEditorText.translate("lorvifen.editor.ui.routes_are_active_only_on_start_nodes_be7f29")));
            return;
        }
        JsonArray routes = DialogueDocument.array(node, "routes");
        // The index is clamped before the count label and objectAt use it, because deletions can
        // leave it past the end.
        routeIndex = clampIndex(routeIndex, routes.size());
        labels.add(new Label(x, y, LorvifenGameEditorText.translate("lorvifen.editor.ui.start_routes_01674c")));
        addButton(x + 110, y - 5, 68, LorvifenGameEditorText.translate("lorvifen.editor.ui.route_4101fa"), button -> {
            syncVisibleFields();
            routes.add(DialogueDocument.defaultRoute(""));
            routeIndex = routes.size() - 1;
            reopen(page);
        });
        // Deletes every checked route row at once; disabled while none is checked.
        Button deleteRoutes = addButton(x + 184, y - 5, 62,
                LorvifenGameEditorText.translate("lorvifen.common.delete"), button -> {
                    syncVisibleFields();
                    // delete returns the routeIndex to use after the checked rows are removed.
                    routeIndex = checkedRows.delete(routes, routeIndex);
                    reopen(page);
                });
        // The vanilla active flag and the styled disabled flag are set together, so the button
        // looks and behaves disabled while no route is checked.
        deleteRoutes.active = checkedRows.any(routes);
        styledButtons.get(styledButtons.size() - 1).disabled = !checkedRows.any(routes);
        labels.add(new Label(x + 258, y, countLabel(routeIndex, routes.size()), 0xD8DDE8));
        y += 30;
        addSectionRule(x, y - 12, width);
        if (routes.size() == 0) {
            labels.add(new Label(x, y, LorvifenGameEditorText.translate("lorvifen.editor.ui.no_routes_add_a_route_to_select_the_first_dialogue_node_a31a02")));
            return;
        }
        // The route list takes a third of the width, clamped to 210..300. A width of 900 gives
        // 300, and 600 gives 210.
        int listWidth = Math.min(300, Math.max(210, width / 3));
        int rowHeight = 38;
        int availableHeight = Math.max(96, contentPanelBottom(layout()) - y - 16);
        Math.min(routes.size(), Math.max(1, availableHeight / rowHeight));
        int first = 0;
        addSelectionCheck(x, y - 5, routes);
        labels.add(new Label(x + 28, y, LorvifenGameEditorText.translate("lorvifen.editor.ui.route_list_e694ff"), 0x8DB7FF));
        int rowY = y + 16;
        rowViewport("route", x, rowY, listWidth, Math.max(34, availableHeight), false);
        for (int i = 0; i < routes.size(); i++) {
            // These list sizes, taken before the row is built, mark where this row's labels and
            // buttons begin, so lines 251-252 can attach only this row's entries.
            int completeLabelStart = labels.size();
            int completeButtonStart = styledButtons.size();
            int index = first + i;
            JsonObject rowRoute = objectAt(routes, index, DialogueDocument.defaultRoute(""));
            boolean active = index == routeIndex;
            // Rows are 38 pixels apart, but each hit box is 34 high, which leaves a 4 pixel gap
            // between rows.
            int by = rowY + i * rowHeight;
            routeRows.add(new RouteRow(x, by, listWidth, rowHeight - 4, index, active));
            String actionType = DialogueDocument.string(rowRoute, "actionType", "goto");
            String target = routeSummary(rowRoute);
            labels.add(new Label(x + 30, by + 7, (index + 1) + " " + displaySelectValue("route.actionType", actionType), active ? 0xFFFFFF : 0xD8DDE8));
            labels.add(new Label(x + 30, by + 21, target, active ? 0xA7FF70 : 0xAEB7C5));
            Object completeRow = routeRows.get(routeRows.size() - 1);
            // subList is only a view over lists that keep growing, so each row stores a copy of
            // exactly the labels and buttons added since its start marks.
            declaredRowLabels.put(completeRow, List.copyOf(labels.subList(completeLabelStart, labels.size())));
            declaredRowControls.put(completeRow, List.copyOf(styledButtons.subList(completeButtonStart, styledButtons.size())));
        }

        // Routes is non-empty here and routeIndex is clamped, so the default route is only a
        // fallback.
        JsonObject route = objectAt(routes, routeIndex, DialogueDocument.defaultRoute(""));
        int editorX = x + listWidth + 16;
        // The route editor is at least 120 wide and stops 24 pixels short of the main area's right
        // edge.
        int editorWidth = Math.max(120, Math.min(width - listWidth - 16, layout().mainX + layout().mainWidth - 24 - editorX));
        labels.add(new Label(editorX, y, LorvifenGameEditorText.translate("lorvifen.editor.ui.selected_route_4756fa"), 0x8DB7FF));
        y += 28;
        addSelectButton("route.mode", editorX, y - 5, 112, LorvifenGameEditorText.translate("lorvifen.hud_maker.currency.mode"), route, "mode", LOGIC_MODES, "and");
        addSelectButton("route.actionType", editorX + 122, y - 5, 146, LorvifenGameEditorText.translate("screen.lorvifen.quest_editor.inspector.action"), route, "actionType", routeActionTypeValues(), "goto");
        String routeAction = DialogueDocument.string(route, "actionType", "goto");
        int nextY = y + 36;
        if ("goto".equals(routeAction)) {
            addSelectButton("route.goto", editorX + 278, y - 5, Math.min(260, Math.max(120, editorWidth - 278)), LorvifenGameEditorText.translate("lorvifen.editor.ui.goto_0a9ffc"), route, "goto", new String[0], "");
        } else if ("gecko_animation".equals(routeAction)) {
            addSelectButton("route.goto", editorX + 278, y - 5, Math.min(260, Math.max(120, editorWidth - 278)), LorvifenGameEditorText.translate("lorvifen.editor.ui.goto_0a9ffc"), route, "goto", new String[0], "");
            nextY = addRouteActionFields(editorX, y + 36, editorWidth, route);
        } else if ("go_shop".equals(routeAction)) {
            // Building this page writes into the route: a blank "shop" is filled from "value", or
            // "bound" when both are blank.
            if (DialogueDocument.string(route, "shop", "").isBlank()) {
                DialogueDocument.putString(route, "shop", firstNonBlank(DialogueDocument.string(route, "value", ""), "bound"));
            }
            addSelectButton("route.shop", editorX + 278, y - 5, Math.min(260, Math.max(120, editorWidth - 278)), LorvifenGameEditorText.translate("lorvifen.editor.ui.shop_55de88"), route, "shop", shopIds("route.shop"), "bound");
        } else if ("go_teleporter".equals(routeAction)) {
            // The teleporter path is rewritten on every build. It comes from resolveSetPath of
            // "teleporter", or of "value" when that is blank.
            DialogueDocument.putString(route, "teleporter",
                    TeleporterDocument.resolveSetPath(firstNonBlank(
                            DialogueDocument.string(route, "teleporter", ""),
                            DialogueDocument.string(route, "value", ""))));
            addSelectButton("route.teleporter", editorX + 278, y - 5,
                    Math.min(260, Math.max(120, editorWidth - 278)),
                    "Teleporter", route, "teleporter", teleporterIds("route.teleporter"),
                    "default_teleporter_set.json");
        } else if ("close".equals(routeAction)) {
            labels.add(new Label(editorX + 278, y, LorvifenGameEditorText.translate("lorvifen.editor.ui.close_dialogue_after_route_conditions_pass_2c6147")));
        } else {
            // Action types not matched above get the generic action fields.
            nextY = addRouteActionFields(editorX, y + 36, editorWidth, route);
        }

        // nextY stays at y + 36 unless the action type added extra fields below the selectors.
        y = nextY;
        addSectionRule(editorX, y - 12, editorWidth);
        JsonArray conditions = DialogueDocument.array(route, "conditions");
        // This keeps the selected route condition in range after the route changes or conditions
        // are removed.
        routeConditionIndex = clampIndex(routeConditionIndex, conditions.size());
        labels.add(new Label(editorX, y, LorvifenGameEditorText.translate("lorvifen.editor.ui.route_conditions_ae1962")));
        addButton(editorX + 136, y - 5, 68, LorvifenGameEditorText.translate("lorvifen.teleporter_editor.conditions.add"), button -> {
            syncVisibleFields();
            conditions.add(DialogueDocument.defaultCondition());
            routeConditionIndex = conditions.size() - 1;
            reopen(page);
        });
        labels.add(new Label(editorX + 214, y, countLabel(routeConditionIndex, conditions.size()), 0xD8DDE8));
        y += 28;
        if (conditions.size() > 0) {
            addConditionListEditor(editorX, y, editorWidth, conditions, "route");
        }
    }

}
