package net.lorvifen.gameeditor.client;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.api.DialogueActionJsonPicker;
import net.lorvifen.gameeditor.api.DialogueActionJsonPickerRegistry;
import net.lorvifen.gameeditor.api.client.ServerJsonClientReceiver;
import net.lorvifen.gameeditor.dialogue.DialogueChoiceTextSize;
import net.lorvifen.gameeditor.dialogue.DialogueConditionPanel;
import net.lorvifen.gameeditor.dialogue.DialogueDocument;
import net.lorvifen.gameeditor.dialogue.DialogueQuestAction;
import net.lorvifen.gameeditor.layout.EditorControlStyle;
import net.lorvifen.gameeditor.teleporter.TeleporterDocument;
import net.minecraft.client.gui.components.EditBox;

/**
 * Editor screen for a dialogue draft. Its pages run 0 to 5. The index fields pick which node
 * condition, route, route condition, choice condition and action the visible fields are bound to.
 */
final class DialogueEditorScreen extends LorvifenEditorScreen implements ServerJsonClientReceiver {
    private static final String[] ACTION_TAG_OPS = {"add", "remove"};
    private static final String[] ACTION_ITEM_OPS = {"give", "take", "set"};
    private static final String[] ACTION_FACTION_OPS = {"add", "take", "set"};
    private static final String[] ACTION_ADVANCEMENT_OPS = {"grant", "revoke"};
    private static final String[] ACTION_GECKO_PLAYBACK = {"once", "loop", "hold_last"};
    private final DialogueDocument draft;
    private final List<Label> labels = new ArrayList<>();
    private final Map<String, EditBox> boxes = new HashMap<>();
    private final ApplyManager applyManager = new ApplyManager();
    private int page;
    private int nodeConditionIndex;
    private int routeIndex;
    private int routeConditionIndex;
    private int choiceConditionIndex;
    private int actionIndex;

    private static final class Label {
        int x;
        int y;
        String text;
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

    /**
     * Builds the controls for one action and returns after the branch for its type. A stored type
     * is normalized first. Types with no branch here fall through to a registered addon picker or
     * to help text.
     */
    private void addActionFields(int x, int y, int width, JsonObject action) {
        String type = normalizeActionType(DialogueDocument.string(action, "type", "goto"));
        // A missing type reads as "" here but normalizes from "goto", so an action with no type
        // gets one written in. A type that is already normalized is left untouched.
        if (!type.equals(DialogueDocument.string(action, "type", ""))) {
            action.addProperty("type", type);
        }
        addSelectButton("action.type", x, y - 5, 132,
                LorvifenGameEditorText.translate("screen.lorvifen.condition_editor.type"), action, "type", actionTypeValues(),
                "goto");
        y += 30;
        if (DialogueQuestAction.editable(type)) {
            addQuestActionFields("action", x, y, width, action);
            return;
        }
        if ("goto".equals(type)) {
            labels.add(new Label(x, y, LorvifenGameEditorText.translate("lorvifen.editor.ui.goto_0a9ffc")));
            addSelectButton("action.value", x + 46, y - 5, Math.min(280, Math.max(130, width - 46)),
                    LorvifenGameEditorText.translate("lorvifen.editor.ui.node_260f7a"), action, "value", new String[0], "");
            return;
        }
        if ("gecko_animation".equals(type)) {
            labels.add(new Label(x, y, tr("gecko_clip", "Gecko clip")));
            addBox("action.animation", x + 86, y - 4, Math.min(300, Math.max(130, width - 86)),
                    firstNonBlank(DialogueDocument.string(action, "animation", ""),
                    DialogueDocument.string(action, "clip", ""), DialogueDocument.string(action, "value", "idle")), 160);
            y += 28;
            addSelectButton("action.playback", x, y - 5, 150, tr("gecko_playback", "Playback"), action, "playback",
                    ACTION_GECKO_PLAYBACK, "once");
            labels.add(new Label(x + 168, y, tr("gecko_speed", "Speed")));
            addBox("action.speed", x + 216, y - 4, 72, DialogueDocument.string(action, "speed", "1.0"), 12);
            y += 28;
            labels.add(new Label(x, y, tr("gecko_duration", "Duration ticks")));
            addBox("action.durationTicks", x + 104, y - 4, 84, DialogueDocument.string(action, "durationTicks", "120"),
                    8);
            return;
        }
        if ("go_shop".equals(type)) {
            labels.add(new Label(x, y, LorvifenGameEditorText.translate("lorvifen.editor.ui.shop_55de88")));
            // Older actions kept the shop id in "value". It is copied into "shop" only when "shop"
            // is blank, so the select button always has a stored id to show.
            if (DialogueDocument.string(action, "shop", "").isBlank()) {
                DialogueDocument.putString(action, "shop",
                        firstNonBlank(DialogueDocument.string(action, "value", ""), "bound"));
            }
            addSelectButton("action.shop", x + 46, y - 5, Math.min(320, Math.max(130, width - 46)),
                    LorvifenGameEditorText.translate("lorvifen.editor.ui.shop_55de88"), action, "shop",
                    shopIds("action.shop"), "bound");
            return;
        }
        if ("go_teleporter".equals(type)) {
            labels.add(new Label(x, y, "Teleporter"));
            // Unlike the shop branch, this always rewrites "teleporter" through resolveSetPath, so
            // just opening the fields can change the stored value.
            DialogueDocument.putString(action, "teleporter",
                    TeleporterDocument.resolveSetPath(firstNonBlank(DialogueDocument.string(action, "teleporter", ""),
                    DialogueDocument.string(action, "value", ""))));
            addSelectButton("action.teleporter", x + 72, y - 5, Math.min(320, Math.max(130, width - 72)), "Teleporter",
                    action, "teleporter", teleporterIds("action.teleporter"), "default_teleporter_set.json");
            return;
        }
        if ("close".equals(type)) {
            labels.add(new Label(x, y, "No extra values for " + type + "."));
            return;
        }
        if ("command".equals(type)) {
            labels.add(new Label(x, y, LorvifenGameEditorText.translate("lorvifen.teleporter_editor.command.value")));
            EditBox box = addBox("action.command", x + 72, y - 4, Math.min(520, Math.max(180, width - 72)),
                    firstNonBlank(DialogueDocument.string(action, "command", ""),
                    DialogueDocument.string(action, "value", "")), 512);
            attachCommandSuggestions(box);
            return;
        }
        if ("item".equals(type)) {
            addSelectButton("action.itemOp", x, y - 5, 106,
                    LorvifenGameEditorText.translate("lorvifen.hud_maker.currency.item"), action, "itemOp", ACTION_ITEM_OPS,
                    "give");
            labels.add(new Label(x + 124, y, LorvifenGameEditorText.translate("lorvifen.hud_maker.currency.id")));
            // The id box fills the width left after the op button and label, clamped to 120..300.
            // The picker sits 8 px after the box, which starts at x+150. Example: width 400 gives
            // 172, so the picker sits at x+330.
            int itemBoxW = Math.min(300, Math.max(120, width - 228));
            addBox("action.itemId", x + 150, y - 4, itemBoxW,
                    firstNonBlank(DialogueDocument.string(action, "itemId", ""),
                    DialogueDocument.string(action, "key", ""), "minecraft:stone"), 256);
            addPickerButton("action.itemId", x + 158 + itemBoxW, y - 5, 70,
                    EditorControlStyle.findLabel(LorvifenGameEditorText.translate("screen.lorvifen_rpg_maker.remnant.picker.select")));
            y += 28;
            labels.add(new Label(x, y, LorvifenGameEditorText.translate("lorvifen_rpg_maker.runtime.shop.count")));
            addBox("action.count", x + 54, y - 4, 86, numericText(DialogueDocument.string(action, "count", "1"), "1"),
                    16);
            return;
        }
        if ("faction_score".equals(type)) {
            addSelectButton("action.factionOp", x, y - 5, 126,
                    LorvifenGameEditorText.translate("screen.lorvifen.condition_editor.faction"), action, "factionOp",
                    ACTION_FACTION_OPS, "add");
            labels.add(new Label(x + 146, y, LorvifenGameEditorText.translate("lorvifen.editor.ui.id_name_bcf5c9")));
            addBox("action.faction", x + 206, y - 4, Math.min(260, Math.max(120, width - 206)),
                    firstNonBlank(DialogueDocument.string(action, "faction", ""),
                    DialogueDocument.string(action, "key", "")), 128);
            y += 28;
            labels.add(new Label(x, y, LorvifenGameEditorText.translate("lorvifen_rpg_maker.editor.shop.restock.amount")));
            addBox("action.amount", x + 64, y - 4, 86, numericText(DialogueDocument.string(action, "amount", "0"), "0"),
                    16);
            return;
        }
        if ("tag".equals(type)) {
            addSelectButton("action.op", x, y - 5, 92, LorvifenGameEditorText.translate("lorvifen.editor.ui.op_1e5c03"),
                    action, "op", ACTION_TAG_OPS, "add");
            labels.add(new Label(x + 112, y,
                    LorvifenGameEditorText.translate("lorvifen.teleporter_editor.conditions.key.tag")));
            addBox("action.key", x + 150, y - 4, Math.min(260, Math.max(120, width - 150)),
                    DialogueDocument.string(action, "key", ""), 256);
            return;
        }
        if ("advancement".equals(type)) {
            addSelectButton("action.advancementOp", x, y - 5, 128,
                    LorvifenGameEditorText.translate("lorvifen.editor.ui.adv_9a7699"), action, "advancementOp",
                    ACTION_ADVANCEMENT_OPS, "grant");
            labels.add(new Label(x + 146, y, LorvifenGameEditorText.translate("lorvifen.hud_maker.currency.id")));
            int findW = 58;
            // This is the width minus the label offset, the find button and an 8 px gap, clamped
            // to 120..360. Example: width 500 gives 500-172-58-8 = 262, so the button lands at
            // x+442.
            int boxW = Math.min(360, Math.max(120, width - 172 - findW - 8));
            addBox("action.advancement", x + 172, y - 4, boxW,
                    firstNonBlank(DialogueDocument.string(action, "advancement", ""),
                    DialogueDocument.string(action, "value", "")), 256);
            addPickerButton("action.advancement", x + 180 + boxW, y - 5, findW,
                    EditorControlStyle.findLabel(LorvifenGameEditorText.translate("lorvifen_rpg_maker.editor.shop.item_currency.find")));
            y += 28;
            labels.add(new Label(x, y, LorvifenGameEditorText.translate("screen.lorvifen.quest_editor.actions.criterion")));
            addBox("action.criterion", x + 72, y - 4, Math.min(220, Math.max(100, width - 72)),
                    DialogueDocument.string(action, "criterion", ""), 128);
            return;
        }
        // ftb_task and ftb_complete share the quest box below. Only ftb_task adds the task index
        // box.
        if (!"ftb_task".equals(type) && !"ftb_complete".equals(type)) {
            // Addon action types: use a registered JSON picker if one exists, otherwise show help text.
            if (addAddonActionJsonPicker(x, y, width, action, type, false) >= 0) {
                return;
            }
            labels.add(new Label(x, y, addonActionHelp(type), 0x8DB7FF));
            return;
        }
        labels.add(new Label(x, y, LorvifenGameEditorText.translate("screen.lorvifen.admin.ftb.kind.quest")));
        int findW = 58;
        int questBoxW = Math.min(320, Math.max(120, width - 50 - findW - 8));
        addBox("action.quest", x + 50, y - 4, questBoxW, DialogueDocument.string(action, "quest", ""), 256);
        addPickerButton("action.quest", x + 58 + questBoxW, y - 5, findW,
                EditorControlStyle.findLabel(LorvifenGameEditorText.translate("lorvifen_rpg_maker.editor.shop.item_currency.find")));
        if ("ftb_task".equals(type)) {
            y += 28;
            labels.add(new Label(x, y, LorvifenGameEditorText.translate("screen.lorvifen.admin.ftb.kind.task")));
            addBox("action.task", x + 50, y - 4, 80, DialogueDocument.string(action, "task", "0"), 32);
        }
    }

    // Returns the next free y position, or -1 when no picker is registered for the action type.
    private int addAddonActionJsonPicker(int x, int y, int width, JsonObject owner, String actionType, boolean route) {
        DialogueActionJsonPicker picker = DialogueActionJsonPickerRegistry.find(actionType).orElse(null);
        if (picker == null) {
            return -1;
        }
        String value = firstNonBlank(DialogueDocument.string(owner, picker.property(), ""),
                DialogueDocument.string(owner, "value", ""), picker.defaultValue());
        DialogueDocument.putString(owner, picker.property(), value);
        String label = LorvifenGameEditorText.translateIfKey(picker.label());
        String selectKey = route ? "route.addonJson" : "action.addonJson";
        addSelectButton(selectKey, x, y - 5, Math.min(420, Math.max(130, width)), label, owner, picker.property(),
                addonServerJsonIds(selectKey), picker.defaultValue());
        if ("lorvifen:scene".equals(actionType)) {
            // Scene actions get three continuation boxes. Their responders write into the owner on
            // every edit, so these keys do not depend on the sync pass.
            for (String property : List.of("next", "onSkip", "onFailure")) {
                y += 28;
                labels.add(new Label(x, y, LorvifenGameEditorText.translateIfKey("lorvifen.scene.continue." + property)));
                EditBox continuation = addBox((route ? "route." : "action.") + property, x + 100, y - 4,
                        Math.min(320, Math.max(100, width - 100)), DialogueDocument.string(owner, property, ""), 128);
                continuation.setResponder(valueText -> DialogueDocument.putString(owner, property, valueText));
            }
        }
        // Callers here only test for a result of at least 0 to learn that a picker was shown.
        return y + 32;
    }

    /**
     * Does nothing unless the size box is on screen. Text that is not an integer leaves the stored
     * override as it was.
     */
    private void syncChoiceTextSize() {
        if (!boxes.containsKey("choiceTextSize")) {
            return;
        }

        try {
            DialogueChoiceTextSize.putOverride(currentNode(), Integer.parseInt(field("choiceTextSize").trim()));
        } catch (NumberFormatException ignored) {
            // Keep the previous valid value while the user types.
        }
    }

    private void syncVisibleFields() {
        applyManager.syncVisibleFields();
    }

    /**
     * Copies only the current page's fields into the draft. Only the entry at the current index of
     * each list is synced, and an empty list is skipped. clamp runs after every page.
     */
    private void applyVisibleFieldsDirect() {
        if (page == 0) {
            JsonObject node = currentNode();
            JsonObject meta = DialogueDocument.object(node, "meta");
            // Page 0 always marks the node's meta as a set and makes sure the named set exists.
            DialogueDocument.putString(meta, "kind", "set");
            String setName = currentSetName();
            DialogueDocument.putString(meta, "setName", setName);
            ensureSet(setName);
            syncSpeakerFields(node);
            JsonArray conditions = DialogueDocument.array(node, "conditions");
            if (conditions.size() > 0) {
                syncCondition(conditionAt(conditions, nodeConditionIndex), "nodeCond");
            }
        } else if (page == 1) {
            DialogueDocument.putString(currentNode(), "text", field("nodeText"));
            syncTextFx(currentNode());
        } else if (page == 2) {
            JsonArray routes = DialogueDocument.array(currentNode(), "routes");
            if (routes.size() > 0) {
                JsonObject route = objectAt(routes, routeIndex, DialogueDocument.defaultRoute(""));
                syncRoute(route);
                JsonArray conditions = DialogueDocument.array(route, "conditions");
                if (conditions.size() > 0) {
                    syncCondition(conditionAt(conditions, routeConditionIndex), "routeCond");
                }
            }
        } else if (page == 3) {
            syncChoiceTextSize();
            JsonObject choice = selectedChoice();
            if (choice != null) {
                DialogueDocument.putString(choice, "label", field("choiceLabel"));
                syncChoicePulse(choice);
                String mode = fieldOr("choiceConditionMode", DialogueDocument.string(choice, "conditionMode", "and"));
                // Any mode other than "or", in any case, is stored as "and".
                choice.addProperty("conditionMode", "or".equalsIgnoreCase(mode) ? "or" : "and");
                JsonArray conditions = DialogueDocument.array(choice, "conditions");
                if (conditions.size() > 0) {
                    syncCondition(conditionAt(conditions, choiceConditionIndex), "choiceCond");
                }
                JsonArray actions = DialogueDocument.array(choice, "actions");
                if (actions.size() > 0) {
                    syncAction(objectAt(actions, actionIndex, DialogueDocument.defaultAction("goto", "")));
                }
                syncChoiceFx(choice);
            }
        } else if (page == 4) {
            JsonObject choice = selectedChoice();
            if (choice != null) {
                JsonArray actions = DialogueDocument.array(choice, "actions");
                if (actions.size() > 0) {
                    syncAction(objectAt(actions, actionIndex, DialogueDocument.defaultAction("goto", "")));
                }
            }
        } else if (page == 5) {
            JsonObject root = draft.root();
            JsonObject gui = DialogueDocument.object(root, "dialogueDefaultGui");
            syncDialogueGuiFields(gui);
        }
        draft.clamp();
    }

    /**
     * Rebuilds four stored keys from one path so that guiJsonPath, guiJsonSubPath and
     * guiJsonFileName always agree.
     */
    private void syncDialogueGuiFields(JsonObject gui) {
        if (gui == null) {
            return;
        }
        String source = fieldOr("guiSource", DialogueDocument.string(gui, "guiSource", "default")).trim();
        if (source.isBlank()) {
            source = "default";
        }
        String rawFile = fieldOr("guiFileName", DialogueDocument.string(gui, "guiJsonFileName", "default_dialogue_gui.json")).trim().replace('\\', '/');
        // The current path comes from guiJsonPath, else subpath plus file name, else the file name
        // alone.
        String existingPath = firstNonBlank(
                DialogueDocument.string(gui, "guiJsonPath", ""),
                joinGuiPath(DialogueDocument.string(gui, "guiJsonSubPath", ""), DialogueDocument.string(gui, "guiJsonFileName", "")),
                DialogueDocument.string(gui, "guiJsonFileName", "")
        );
        String normalizedFile = normalizeGuiJsonPath(rawFile);
        String existingFile = guiFileName(existingPath);
        // A bare file name that matches the current file keeps the current folder. Example: stored
        // "menus/default_dialogue_gui.json" and typed "default_dialogue_gui" keep "menus/...". Any
        // other bare name drops the folder.
        String path = !rawFile.contains("/") && !existingPath.isBlank() && normalizedFile.equals(existingFile)
                ? normalizeGuiJsonPath(existingPath)
                : normalizedFile;
        String fileName = guiFileName(path);
        String subPath = guiSubPath(path);
        DialogueDocument.putString(gui, "guiSource", source);
        DialogueDocument.putString(gui, "guiJsonSubPath", subPath);
        DialogueDocument.putString(gui, "guiJsonFileName", fileName);
        DialogueDocument.putString(gui, "guiJsonPath", path);
    }

    /**
     * Turns backslashes into slashes, strips leading slashes and collapses repeated ones, then
     * adds ".json" if it is missing. Blank input becomes "default_dialogue_gui.json". The blank
     * check comes before the suffix so "" never becomes ".json". Example: " \a//b " gives
     * "a/b.json".
     */
    private static String normalizeGuiJsonPath(String raw) {
        String value = raw == null ? "" : raw.trim().replace('\\', '/');
        while (value.startsWith("/")) {
            value = value.substring(1);
        }
        // One replace pass can leave "//" behind: "a///b" becomes "a//b". The loop repeats until
        // none are left.
        while (value.contains("//")) {
            value = value.replace("//", "/");
        }
        if (value.isBlank()) {
            value = "default_dialogue_gui.json";
        }
        if (!value.toLowerCase(Locale.ROOT).endsWith(".json")) {
            value = value + ".json";
        }
        // This name is always mapped to the default GUI file.
        if ("sample_gui.json".equalsIgnoreCase(value)) {
            return "default_dialogue_gui.json";
        }
        return value;
    }

    /**
     * Normalizes before splitting, so a blank path yields the default file name.
     */
    private static String guiFileName(String path) {
        String value = normalizeGuiJsonPath(path);
        int slash = value.lastIndexOf('/');
        return slash < 0 ? value : value.substring(slash + 1);
    }

    /**
     * The folder is everything before the last slash, or "" when there is no slash.
     */
    private static String guiSubPath(String path) {
        String value = normalizeGuiJsonPath(path);
        int slash = value.lastIndexOf('/');
        return slash < 0 ? "" : value.substring(0, slash);
    }

    /**
     * Joins without normalizing. Slashes at the seam are trimmed, and a blank side returns the
     * other side as is.
     */
    private static String joinGuiPath(String folder, String file) {
        String cleanFolder = folder == null ? "" : folder.trim().replace('\\', '/');
        String cleanFile = file == null ? "" : file.trim().replace('\\', '/');
        while (cleanFolder.endsWith("/")) {
            cleanFolder = cleanFolder.substring(0, cleanFolder.length() - 1);
        }
        while (cleanFile.startsWith("/")) {
            cleanFile = cleanFile.substring(1);
        }
        if (cleanFolder.isBlank()) {
            return cleanFile;
        }
        if (cleanFile.isBlank()) {
            return cleanFolder;
        }
        return cleanFolder + "/" + cleanFile;
    }

    /**
     * Strips leading "./" pieces, then at most one each of the config prefix, the
     * "lorvifen_rpg_maker/" prefix and "gui/", in that order. Example:
     * "./config/lorvifen_rpg_maker/gui/x.json" gives "x.json".
     */
    private static String stripGuiPrefix(String value) {
        String clean = value == null ? "" : value.trim().replace('\\', '/');
        while (clean.startsWith("./")) {
            clean = clean.substring(2);
        }
        String displayPrefix = "config/lorvifen_rpg_maker/";
        if (clean.startsWith(displayPrefix)) {
            clean = clean.substring(displayPrefix.length());
        }
        String legacyPrefix = "lorvifen_rpg_maker/";
        if (clean.startsWith(legacyPrefix)) {
            clean = clean.substring(legacyPrefix.length());
        }
        if (clean.startsWith("gui/")) {
            clean = clean.substring("gui/".length());
        }
        return clean;
    }

    /**
     * Writes the condition fields named by prefix into the condition.
     */
    private void syncCondition(JsonObject condition, String prefix) {
        // The older key and value are read before any removal below, with "tag"/"quest" and
        // "amount" as fallbacks, so values stored under those names carry over.
        String oldKey = firstNonBlank(DialogueDocument.string(condition, "key", ""), DialogueDocument.string(condition, "tag", ""), DialogueDocument.string(condition, "quest", ""));
        String oldValue = firstNonBlank(DialogueDocument.string(condition, "value", ""), DialogueDocument.string(condition, "amount", ""));
        String oldTask = DialogueDocument.string(condition, "task", "0");
        String oldScope = DialogueConditionPanel.normalizeScope(fieldOr(prefix + ".scope", DialogueDocument.string(condition, "scope", "player")));
        String oldValueType = DialogueConditionPanel.normalizeValueType(fieldOr(prefix + ".valueType", DialogueDocument.string(condition, "valueType", "auto")));
        String type = normalizeConditionType(fieldOr(prefix + ".type", DialogueDocument.string(condition, "type", "tag")));
        // The default op comes from the type still stored on the condition, not from the newly
        // chosen one.
        String op = fieldOr(prefix + ".op", DialogueDocument.string(condition, "op", opsForConditionType(condition)[0]));
        // Types the built-in editor does not handle keep their other properties. Only type, op,
        // key and a needed value are written.
        if (!DialogueConditionPanel.isBuiltInEditorType(type)) {
            DialogueDocument.putString(condition, "type", type);
            DialogueDocument.putString(condition, "op", op);
            DialogueDocument.putString(condition, "key", fieldOr(prefix + ".key", oldKey));
            if (conditionNeedsValue(type, op)) {
                DialogueDocument.putString(condition, "value", fieldOr(prefix + ".value", oldValue));
            }
            return;
        }
        // Built-in types are rebuilt from scratch, so stale keys from an earlier type do not stay
        // behind.
        condition.remove("key");
        condition.remove("value");
        condition.remove("tag");
        condition.remove("quest");
        condition.remove("task");
        condition.remove("amount");
        DialogueDocument.putString(condition, "type", type);
        DialogueDocument.putString(condition, "op", op);
        DialogueDocument.putString(condition, "key", fieldOr(prefix + ".key", oldKey));
        if (conditionNeedsValue(type, op)) {
            if ("cnpc_stored_data".equals(type)) {
                DialogueDocument.putString(condition, "value", fieldOr(prefix + ".value", oldValue));
            } else if ("item".equals(type)) {
                // Item counts and faction scores are stored as integers. Other numeric comparisons
                // keep a number as text.
                putInt(condition, "value", numericText(fieldOr(prefix + ".value", firstNonBlank(oldValue, "1")), "1"));
            } else if ("faction_score".equals(type)) {
                putInt(condition, "value", numericText(fieldOr(prefix + ".value", firstNonBlank(oldValue, "0")), "0"));
            } else if (isNumericComparison(op)) {
                DialogueDocument.putString(condition, "value", numberText(fieldOr(prefix + ".value", oldValue), "0"));
            } else {
                DialogueDocument.putString(condition, "value", fieldOr(prefix + ".value", oldValue));
            }
        } else {
            condition.remove("value");
        }
        // scope and valueType are kept only for cnpc_stored_data. The task index is kept only for
        // ftb_task.
        if ("cnpc_stored_data".equals(type)) {
            DialogueDocument.putString(condition, "scope", oldScope);
            DialogueDocument.putString(condition, "valueType", oldValueType);
        } else {
            condition.remove("scope");
            condition.remove("valueType");
        }
        if ("ftb_task".equals(type)) {
            putInt(condition, "task", numericText(fieldOr(prefix + ".task", oldTask), "0"));
        }
        normalizeConditionForUi(condition);
    }
}
