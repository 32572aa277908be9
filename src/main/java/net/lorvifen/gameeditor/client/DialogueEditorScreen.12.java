package net.lorvifen.gameeditor.client;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.lorvifen.gameeditor.LorvifenGameEditorNetwork;
import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.api.client.ServerJsonClientReceiver;
import net.lorvifen.gameeditor.dialogue.DialogueActionPanel;
import net.lorvifen.gameeditor.dialogue.DialogueDocument;
import net.lorvifen.gameeditor.dialogue.DialogueQuestAction;
import net.lorvifen.gameeditor.layout.EditorControlStyle;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.util.FormattedCharSequence;

/**
 * Editor screen for dialogue nodes, their routes and actions.
 */
final class DialogueEditorScreen extends LorvifenEditorScreen implements ServerJsonClientReceiver {

    private final int entityId;
    private final DialogueDocument draft;
    private final List<Label> labels = new ArrayList<>();
    private final List<RouteRow> routeRows = new ArrayList<>();
    private final List<ActionRow> actionRows = new ArrayList<>();
    private final Map<String, EditBox> boxes = new HashMap<>();
    private final Map<String, FlowList> completeLists = new LinkedHashMap<>();

    private final class RowPaint {
        final Object value;
        final int sourceX;
        final int sourceY;
        final int sourceW;
        final int sourceH;
        final List<RowText> texts = new ArrayList<>();
        final List<RowControl> controls = new ArrayList<>();
        int height;

        RowPaint(Object value) {
            this.value = value;
            this.sourceX = rowInt(value, "x");
            this.sourceY = rowInt(value, "y");
            this.sourceW = rowInt(value, "width");
            this.sourceH = rowInt(value, "height");
        }
    }

    private static final class Label {
        int x;
        int y;
        String text;
        /**
         * Width and height default to 1000 and 10 unless changed after construction.
         */
        int width = 1000;
        int height = 10;
        final int color;

        Label(int x, int y, String text) {
            this(x, y, text, 0xd8dde8);
        }

        Label(int x, int y, String text, int color) {
            this.x = x;
            this.y = y;
            this.text = text;
            this.color = color;
        }
    }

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

        /**
         * Edges are inclusive, so a row of width 200 accepts 201 pixel columns.
         */
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }

        boolean deleteContains(double mouseX, double mouseY) {
            return false;
        }
    }

    private static final class ActionRow {
        int x;
        int y;
        int width;
        int height;
        final int index;
        final boolean active;

        ActionRow(int x, int y, int width, int height, int index, boolean active) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.index = index;
            this.active = active;
        }

        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }

        /**
         * A 16 by 16 hit box near the right edge. With x=10 and width=200 it spans x 188..204 and
         * y+5..y+21.
         */
        boolean deleteContains(double mouseX, double mouseY) {
            return mouseX >= x + width - 22 && mouseX <= x + width - 6
                    && mouseY >= y + 5 && mouseY <= y + 21;
        }
    }

    /**
     * Adds the quest id row, an optional objective row and the wrapped help text. Returns the y
     * just below these, plus a 12-pixel gap, for the next control.
     */
    private int addQuestActionFields(
            String prefix,
            int x,
            int y,
            int width,
            JsonObject owner
    ) {
        String questKey = prefix + ".drmQuest";
        String questLabel = tr("lorvifen.dialogue.quest.id", "Quest ID");
        String findLabel = tr("lorvifen.dialogue.quest.find", "Find");
        // The Find button is at least 48 wide, or the label width plus 16. The field takes the
        // remaining width, clamped to 80..320. With width 400 and findWidth 48 the field is 320,
        // and with width 100 it is 80.
        int findWidth = Math.max(48, font.width(findLabel) + 16);

        labels.add(new Label(x, y, questLabel));
        int fieldY = y + 14;
        int fieldWidth = Math.min(320, Math.max(80, width - findWidth - 8));
        EditBox questBox = addBox(questKey, x, fieldY, fieldWidth, DialogueQuestAction.questId(owner), 256);
        // Each keystroke updates the owner and repaints the summary of the active row. Route
        // summaries get row width minus 20, and action summaries minus 42, which keeps clear of
        // the delete box at the right edge.
        questBox.setResponder(value -> {
            DialogueQuestAction.setQuestId(owner, value);
            if (prefix.equals("route")) {
                for (RouteRow row : routeRows) {
                    if (row.active) {
                        updateQuestSummaryLabel(row.x, row.y, row.width - 20, routeSummary(owner));
                    }
                }
            } else {
                for (ActionRow row : actionRows) {
                    if (row.active) {
                        updateQuestSummaryLabel(row.x, row.y, row.width - 42, actionSummary(owner));
                    }
                }
            }
        });
        questBox.setHint(LorvifenGameEditorText.literal("pack_id:quest_id"));

        addButton(
                x + fieldWidth + 8,
                fieldY - 1,
                findWidth,
                EditorControlStyle.findLabel(findLabel),
                button -> {
                    // Runs the same syncVisibleFields step that save() starts with before
                    // switching to the picker. The picker callback sets both the JSON and the box.
                    syncVisibleFields();
                    DrmQuestPickerScreen.open(this, DialogueQuestAction.questId(owner), selected -> {
                        DialogueQuestAction.setQuestId(owner, selected);
                        questBox.setValue(selected);
                    });
                }
        );

        // Routes keep their type under "actionType" and actions under "type".
        String actionType = DialogueDocument.string(owner, prefix.equals("route") ? "actionType" : "type", "");
        String hint = addonActionHelp(actionType);
        int helpY = fieldY + 28;
        if (DialogueQuestAction.objectiveAction(actionType)) {
            labels.add(new Label(
                    x,
                    helpY,
                    tr("lorvifen.dialogue.quest.objective_id", "Objective ID")));
            int objectiveY = helpY + 14;
            EditBox objectiveBox = addBox(
                    prefix + ".drmObjective",
                    x,
                    objectiveY,
                    fieldWidth,
                    DialogueQuestAction.objectiveId(owner),
                    256
            );
            objectiveBox.setResponder(value -> DialogueQuestAction.setObjectiveId(owner, value));
            addButton(
                    x + fieldWidth + 8,
                    objectiveY - 1,
                    findWidth,
                    EditorControlStyle.findLabel(findLabel),
                    button -> {
                        syncVisibleFields();
                        DrmQuestPickerScreen.openObjective(this, DialogueQuestAction.questId(owner),
                                DialogueQuestAction.objectiveId(owner), selected -> {
                                    DialogueQuestAction.setObjectiveId(owner, selected);
                                    objectiveBox.setValue(selected);
                                });
                    }
            );
            helpY = objectiveY + 28;
        }
        // The help text is wrapped to at least 80 pixels. The code points of each line are copied
        // into a plain String because Label holds text only.
        for (FormattedCharSequence hintLine : font.split(LorvifenGameEditorText.literal(hint), Math.max(80, width))) {
            StringBuilder hintText = new StringBuilder();
            hintLine.accept((index, style, codePoint) -> {
                hintText.appendCodePoint(codePoint);
                return true;
            });
            labels.add(new Label(x, helpY, hintText.toString(), 0x8db7ff));
            helpY += font.lineHeight + 2;
        }
        return helpY + 12;
    }

    /**
     * Finds the painted row at exactly this x and y and replaces its last text, which is taken to
     * be the summary. Only the first match changes, and the list is remeasured because the new
     * text may wrap differently.
     */
    private void updateQuestSummaryLabel(int x, int y, int width, String summary) {
        for (FlowList list : completeLists.values()) {
            for (RowPaint paint : list.paints) {
                // Position is re-read from the row value, not from sourceX/sourceY, so the match
                // uses the current layout.
                int paintX = rowInt(paint.value, "x");
                int paintY = rowInt(paint.value, "y");
                if (paintX == x && paintY == y && !paint.texts.isEmpty()) {
                    paint.texts.get(paint.texts.size() - 1).label().text = summary;
                    remeasureCompleteRows(list);
                    return;
                }
            }
        }
    }

    /**
     * Writes the visible route fields back into the route JSON. Each field falls back to the value
     * already stored when no box with that key is on screen.
     */
    private void syncRoute(JsonObject route) {
        // All current values are read before the remove block further down deletes them. Moving
        // these reads below it would reset every field to its default.
        String currentGoto = DialogueDocument.string(route, "goto", "");
        String currentValue = DialogueDocument.string(route, "value", "");
        // A shop falls back from "shop" to the shared "value" and then to "bound". The teleporter
        // path is resolved through resolveSetPath both when read here and when written below.
        String currentShop = firstNonBlank(DialogueDocument.string(route, "shop", ""), currentValue, "bound");
        String currentTeleporter = net.lorvifen.gameeditor.teleporter.TeleporterDocument.resolveSetPath(firstNonBlank(
                DialogueDocument.string(route, "teleporter", ""),
                currentValue));
        String currentCommand = firstNonBlank(DialogueDocument.string(route, "command", ""), currentValue);
        String currentKey = DialogueDocument.string(route, "key", "");
        String currentOp = DialogueDocument.string(route, "op", "add");
        String currentQuest = DialogueDocument.string(route, "quest", "");
        String currentTask = DialogueDocument.string(route, "task", "0");
        String currentItemOp = DialogueDocument.string(route, "itemOp", "give");
        String currentItemId = firstNonBlank(DialogueDocument.string(route, "itemId", ""), currentKey, "minecraft:stone");
        String currentCount = DialogueDocument.string(route, "count", "1");
        String currentFactionOp = DialogueDocument.string(route, "factionOp", "add");
        String currentFaction = firstNonBlank(DialogueDocument.string(route, "faction", ""), currentKey);
        String currentAmount = DialogueDocument.string(route, "amount", "0");
        String currentAdvancementOp = DialogueDocument.string(route, "advancementOp", "grant");
        String currentAdvancement = firstNonBlank(DialogueDocument.string(route, "advancement", ""), currentValue);
        String currentCriterion = DialogueDocument.string(route, "criterion", "");
        String currentAnimation = firstNonBlank(
                DialogueDocument.string(route, "animation", ""),
                DialogueDocument.string(route, "clip", ""),
                firstNonBlank(currentValue, "idle"));
        String currentPlayback = DialogueDocument.string(route, "playback", "once");
        String currentSpeed = DialogueDocument.string(route, "speed", "1.0");
        String currentDuration = DialogueDocument.string(route, "durationTicks", "120");
        String modeValue = fieldOr("route.mode", DialogueDocument.string(route, "mode", "and"));
        String actionType = normalizeActionType(fieldOr("route.actionType", DialogueDocument.string(route, "actionType", "goto")));
        // Any mode other than a case-insensitive "or" is stored as "and", so "OR" becomes "or" and
        // "xor" becomes "and".
        DialogueDocument.putString(route, "mode", "or".equalsIgnoreCase(modeValue) ? "or" : "and");
        DialogueDocument.putString(route, "actionType", actionType);
        // Mode and actionType are already written for every type. Quest types then update only the
        // quest and objective ids and return before any other key is removed.
        if (DialogueQuestAction.editable(actionType)) {
            DialogueQuestAction.setQuestId(route, fieldOr("route.drmQuest", DialogueQuestAction.questId(route)));
            if (DialogueQuestAction.objectiveAction(actionType)) {
                DialogueQuestAction.setObjectiveId(route, fieldOr("route.drmObjective", DialogueQuestAction.objectiveId(route)));
            }
            return;
        }
        // Routes whose type has no built-in editor keep all their other keys as they are.
        if (!DialogueActionPanel.isBuiltInEditorType(actionType)) {
            return;
        }
        // Removes every built-in key so that only the fields of the current type remain after the
        // branch below.
        route.remove("goto");
        route.remove("linkMode");
        route.remove("filePath");
        route.remove("command");
        route.remove("key");
        route.remove("op");
        route.remove("storeOp");
        route.remove("moneyOp");
        route.remove("itemOp");
        route.remove("itemId");
        route.remove("count");
        route.remove("factionOp");
        route.remove("faction");
        route.remove("advancementOp");
        route.remove("advancement");
        route.remove("criterion");
        route.remove("amount");
        route.remove("quest");
        route.remove("task");
        route.remove("scriptCall");
        route.remove("jsSubPath");
        route.remove("jsFileName");
        route.remove("jsPath");
        route.remove("shop");
        route.remove("teleporter");
        route.remove("value");
        route.remove("animation");
        route.remove("clip");
        route.remove("playback");
        route.remove("speed");
        route.remove("durationTicks");
        if ("goto".equals(actionType)) {
            DialogueDocument.putString(route, "linkMode", "internal");
            DialogueDocument.putString(route, "goto", fieldOr("route.goto", currentGoto));
        } else if ("command".equals(actionType)) {
            String command = fieldOr("route.command", currentCommand);
            DialogueDocument.putString(route, "command", command);
            DialogueDocument.putString(route, "value", command);
        } else if ("go_shop".equals(actionType)) {
            // Even an explicitly blank shop box is stored as "bound". The same text goes into
            // "shop" and "value".
            String shop = firstNonBlank(fieldOr("route.shop", currentShop), "bound");
            DialogueDocument.putString(route, "shop", shop);
            DialogueDocument.putString(route, "value", shop);
        } else if ("go_teleporter".equals(actionType)) {
            String teleporter = net.lorvifen.gameeditor.teleporter.TeleporterDocument.resolveSetPath(
                    fieldOr("route.teleporter", currentTeleporter));
            DialogueDocument.putString(route, "teleporter", teleporter);
            DialogueDocument.putString(route, "value", teleporter);
        } else if ("item".equals(actionType)) {
            DialogueDocument.putString(route, "itemOp", fieldOr("route.itemOp", currentItemOp));
            DialogueDocument.putString(route, "itemId", fieldOr("route.itemId", currentItemId));
            putInt(route, "count", fieldOr("route.count", currentCount));
        } else if ("faction_score".equals(actionType)) {
            DialogueDocument.putString(route, "factionOp", fieldOr("route.factionOp", currentFactionOp));
            DialogueDocument.putString(route, "faction", fieldOr("route.faction", currentFaction));
            putInt(route, "amount", fieldOr("route.amount", currentAmount));
        } else if ("tag".equals(actionType)) {
            DialogueDocument.putString(route, "op", fieldOr("route.op", currentOp));
            DialogueDocument.putString(route, "key", fieldOr("route.key", currentKey));
        } else if ("advancement".equals(actionType)) {
            DialogueDocument.putString(route, "advancementOp", fieldOr("route.advancementOp", currentAdvancementOp));
            DialogueDocument.putString(route, "advancement", fieldOr("route.advancement", currentAdvancement));
            DialogueDocument.putString(route, "criterion", fieldOr("route.criterion", currentCriterion));
        } else if ("gecko_animation".equals(actionType)) {
            DialogueDocument.putString(route, "linkMode", "internal");
            DialogueDocument.putString(route, "goto", fieldOr("route.goto", currentGoto));
            DialogueDocument.putString(route, "animation", fieldOr("route.animation", currentAnimation));
            DialogueDocument.putString(route, "playback", fieldOr("route.playback", currentPlayback));
            putNumberOrString(route, "speed", fieldOr("route.speed", currentSpeed));
            putInt(route, "durationTicks", fieldOr("route.durationTicks", currentDuration));
        } else if ("ftb_task".equals(actionType) || "ftb_complete".equals(actionType)) {
            DialogueDocument.putString(route, "quest", fieldOr("route.quest", currentQuest));
            if ("ftb_task".equals(actionType)) {
                putInt(route, "task", fieldOr("route.task", currentTask));
            }
        }
    }

    /**
     * Mirrors syncRoute for an action object. The order is the same: read every current field,
     * handle quest and addon types, clear the built-in keys, then write only the keys the chosen
     * type uses.
     */
    private void syncAction(JsonObject action) {
        // These reads must stay above the remove block below. Once a key is removed, its old value
        // is gone, and the fallbacks would then return only the literal defaults.
        String currentValue = DialogueDocument.string(action, "value", "");
        String currentCommand = firstNonBlank(DialogueDocument.string(action, "command", ""), currentValue);
        String currentShop = firstNonBlank(DialogueDocument.string(action, "shop", ""), currentValue, "bound");
        String currentTeleporter = net.lorvifen.gameeditor.teleporter.TeleporterDocument.resolveSetPath(firstNonBlank(
                DialogueDocument.string(action, "teleporter", ""),
                currentValue));
        String currentKey = DialogueDocument.string(action, "key", "");
        String currentOp = DialogueDocument.string(action, "op", "add");
        String currentQuest = DialogueDocument.string(action, "quest", "");
        String currentTask = DialogueDocument.string(action, "task", "0");
        String currentItemOp = DialogueDocument.string(action, "itemOp", "give");
        // The item id falls back to "key", then to "minecraft:stone". A stored
        // {"key":"minecraft:apple"} with no itemId therefore loads as an apple.
        String currentItemId = firstNonBlank(DialogueDocument.string(action, "itemId", ""), currentKey, "minecraft:stone");
        String currentCount = DialogueDocument.string(action, "count", "1");
        String currentFactionOp = DialogueDocument.string(action, "factionOp", "add");
        String currentFaction = firstNonBlank(DialogueDocument.string(action, "faction", ""), currentKey);
        String currentAmount = DialogueDocument.string(action, "amount", "0");
        String currentAdvancementOp = DialogueDocument.string(action, "advancementOp", "grant");
        String currentAdvancement = firstNonBlank(DialogueDocument.string(action, "advancement", ""), currentValue);
        String currentCriterion = DialogueDocument.string(action, "criterion", "");
        String currentAnimation = firstNonBlank(
                DialogueDocument.string(action, "animation", ""),
                DialogueDocument.string(action, "clip", ""),
                firstNonBlank(currentValue, "idle"));
        String currentPlayback = DialogueDocument.string(action, "playback", "once");
        String currentSpeed = DialogueDocument.string(action, "speed", "1.0");
        String currentDuration = DialogueDocument.string(action, "durationTicks", "120");
        String type = normalizeActionType(fieldOr("action.type", DialogueDocument.string(action, "type", "goto")));
        // Quest actions keep every other key untouched and only take the quest and objective ids
        // from the visible boxes.
        if (DialogueQuestAction.editable(type)) {
            DialogueDocument.putString(action, "type", type);
            DialogueQuestAction.setQuestId(action, fieldOr("action.drmQuest", DialogueQuestAction.questId(action)));
            if (DialogueQuestAction.objectiveAction(type)) {
                DialogueQuestAction.setObjectiveId(action, fieldOr("action.drmObjective", DialogueQuestAction.objectiveId(action)));
            }
            return;
        }
        // For types without a built-in editor, only "type" is rewritten, so any extra keys on the
        // action survive the sync.
        if (!DialogueActionPanel.isBuiltInEditorType(type)) {
            DialogueDocument.putString(action, "type", type);
            return;
        }
        // Clears every key any built-in type may write. Switching from "item" to "tag" therefore
        // leaves no itemId or count behind.
        action.remove("value");
        action.remove("command");
        action.remove("linkMode");
        action.remove("filePath");
        action.remove("key");
        action.remove("op");
        action.remove("storeOp");
        action.remove("moneyOp");
        action.remove("itemOp");
        action.remove("itemId");
        action.remove("count");
        action.remove("factionOp");
        action.remove("faction");
        action.remove("advancementOp");
        action.remove("advancement");
        action.remove("criterion");
        action.remove("amount");
        action.remove("quest");
        action.remove("task");
        action.remove("scriptCall");
        action.remove("jsSubPath");
        action.remove("jsFileName");
        action.remove("jsPath");
        action.remove("shop");
        action.remove("teleporter");
        action.remove("animation");
        action.remove("clip");
        action.remove("playback");
        action.remove("speed");
        action.remove("durationTicks");
        DialogueDocument.putString(action, "type", type);
        if ("goto".equals(type)) {
            DialogueDocument.putString(action, "linkMode", "internal");
            DialogueDocument.putString(action, "value", fieldOr("action.value", currentValue));
        } else if ("command".equals(type)) {
            String command = fieldOr("action.command", currentCommand);
            DialogueDocument.putString(action, "command", command);
            DialogueDocument.putString(action, "value", command);
        } else if ("gecko_animation".equals(type)) {
            DialogueDocument.putString(action, "animation", fieldOr("action.animation", currentAnimation));
            DialogueDocument.putString(action, "playback", fieldOr("action.playback", currentPlayback));
            putNumberOrString(action, "speed", fieldOr("action.speed", currentSpeed));
            putInt(action, "durationTicks", fieldOr("action.durationTicks", currentDuration));
        } else if ("go_shop".equals(type)) {
            String shop = firstNonBlank(fieldOr("action.shop", currentShop), "bound");
            DialogueDocument.putString(action, "shop", shop);
            DialogueDocument.putString(action, "value", shop);
        } else if ("go_teleporter".equals(type)) {
            String teleporter = net.lorvifen.gameeditor.teleporter.TeleporterDocument.resolveSetPath(
                    fieldOr("action.teleporter", currentTeleporter));
            DialogueDocument.putString(action, "teleporter", teleporter);
            DialogueDocument.putString(action, "value", teleporter);
        } else if ("item".equals(type)) {
            DialogueDocument.putString(action, "itemOp", fieldOr("action.itemOp", currentItemOp));
            DialogueDocument.putString(action, "itemId", fieldOr("action.itemId", currentItemId));
            putInt(action, "count", fieldOr("action.count", currentCount));
        } else if ("faction_score".equals(type)) {
            DialogueDocument.putString(action, "factionOp", fieldOr("action.factionOp", currentFactionOp));
            DialogueDocument.putString(action, "faction", fieldOr("action.faction", currentFaction));
            putInt(action, "amount", fieldOr("action.amount", currentAmount));
        } else if ("tag".equals(type)) {
            DialogueDocument.putString(action, "op", fieldOr("action.op", currentOp));
            DialogueDocument.putString(action, "key", fieldOr("action.key", currentKey));
        } else if ("advancement".equals(type)) {
            DialogueDocument.putString(action, "advancementOp", fieldOr("action.advancementOp", currentAdvancementOp));
            DialogueDocument.putString(action, "advancement", fieldOr("action.advancement", currentAdvancement));
            DialogueDocument.putString(action, "criterion", fieldOr("action.criterion", currentCriterion));
        } else if ("gecko_animation".equals(type)) {
            String animation = fieldOr("action.animation", currentAnimation);
            DialogueDocument.putString(action, "animation", animation);
            DialogueDocument.putString(action, "playback", fieldOr("action.playback", currentPlayback));
            putNumberOrString(action, "speed", fieldOr("action.speed", currentSpeed));
            putInt(action, "durationTicks", fieldOr("action.durationTicks", currentDuration));
        } else if ("ftb_task".equals(type) || "ftb_complete".equals(type)) {
            DialogueDocument.putString(action, "quest", fieldOr("action.quest", currentQuest));
            if ("ftb_task".equals(type)) {
                putInt(action, "task", fieldOr("action.task", currentTask));
            }
        }
    }

    /**
     * The order matters. Fields are synced first, then the start node is made unique and the draft
     * clamped, all before it is sent and the screen closes.
     */
    private void save() {
        syncVisibleFields();
        enforceSingleStart();
        draft.clamp();
        LorvifenGameEditorNetwork.saveDialogue(entityId, draft);
        onClose();
    }

    /**
     * Always returns true, so the key press counts as handled even when saving is refused or a
     * rename fails.
     */
    private boolean quickSave() {
        if (currentDialogueSaveProtected()) {
            showStatus(LorvifenGameEditorText.translateOrFallback(
                    "lorvifen_rpg_maker.editor.dialogue.quick_save_protected",
                    "Default dialogue set is read-only. Use Save As with a new ID."
            ));
            return true;
        }
        // The name is captured before the sync so that a rename done during this save can be
        // detected afterwards.
        String nodeNameBeforeSave = currentName();
        syncVisibleFields();
        if (!applyPendingNodeRenameForSave()) {
            return true;
        }
        // Quick save exports the draft into the default set folder and does not close the screen.
        exportDraft(defaultSetFolder());
        if (!nodeNameBeforeSave.equals(currentName())) {
            // The layout is rebuilt only when the node name changed, so the screen shows the new
            // name.
            init();
        }
        return true;
    }

    /**
     * Returns false when the pending name is blank or already used, which stops quick save before
     * exporting. With no name box on screen there is nothing to rename.
     */
    private boolean applyPendingNodeRenameForSave() {
        EditBox nodeNameBox = boxes.get("nodeName");
        if (nodeNameBox == null) {
            return true;
        }
        String rawName = field("nodeName");
        String nextName = sanitizeName(rawName);
        String oldName = currentName();
        if (nextName.equals(oldName)) {
            return true;
        }
        if (nextName.isBlank()) {
            showStatus(LorvifenGameEditorText.translateOrFallback(
                    "lorvifen_rpg_maker.editor.dialogue.node_name_empty",
                    "Node name cannot be empty."
            ));
            return false;
        }
        if (draft.nodes().has(nextName)) {
            showStatus(LorvifenGameEditorText.translateOrFallback(
                    "lorvifen_rpg_maker.editor.dialogue.node_name_exists",
                    "A node with that name already exists."
            ));
            return false;
        }
        // The raw text is passed on, but success is judged against the sanitized name. A rename
        // that ends under a different name counts as failed.
        renameCurrentNode(rawName);
        return nextName.equals(currentName());
    }

}
