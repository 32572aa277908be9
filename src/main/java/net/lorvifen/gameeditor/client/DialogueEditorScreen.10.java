package net.lorvifen.gameeditor.client;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.LorvifenPlatform;
import net.lorvifen.gameeditor.api.client.ServerJsonClientReceiver;
import net.lorvifen.gameeditor.dialogue.DialogueConditionPanel;
import net.lorvifen.gameeditor.dialogue.DialogueDocument;
import net.lorvifen.gameeditor.dialogue.DialogueQuestAction;
import net.lorvifen.gameeditor.layout.EditorControlStyle;
import net.minecraft.client.gui.components.EditBox;

final class DialogueEditorScreen extends LorvifenEditorScreen implements ServerJsonClientReceiver {
    /**
     * Option lists for the action select buttons. The default passed at each call site is the
     * first entry.
     */
    private static final String[] ACTION_TAG_OPS = {"add", "remove"};
    private static final String[] ACTION_ITEM_OPS = {"give", "take", "set"};
    private static final String[] ACTION_FACTION_OPS = {"add", "take", "set"};
    private static final String[] ACTION_ADVANCEMENT_OPS = {"grant", "revoke"};
    private static final String[] ACTION_GECKO_PLAYBACK = {"once", "loop", "hold_last"};

    /**
     * A plain text line drawn on the screen. Labels without a given colour use 0xD8DDE8.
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

    private void addConditionFields(int x, int y, int width, String prefix, com.google.gson.JsonObject condition) {
        // Normalisation has to come first. It may rewrite type, op and key, and the controls below
        // read those values back from the condition.
        normalizeConditionForUi(condition);
        String type = normalizeConditionType(DialogueDocument.string(condition, "type", "tag"));
        String op = DialogueDocument.string(condition, "op", opsForConditionType(condition)[0]);
        addSelectButton(prefix + ".type", x, y - 5, 116, LorvifenGameEditorText.translate("screen.lorvifen.condition_editor.type"), condition, "type", conditionTypeValues(), "tag");
        addSelectButton(prefix + ".op", x + 126, y - 5, 94, LorvifenGameEditorText.translate("lorvifen.editor.ui.op_1e5c03"), condition, "op", opsForConditionType(condition), opsForConditionType(condition)[0]);
        int fieldY = y + 30;
        int right = x + width;
        if ("cnpc_stored_data".equals(type)) {
            labels.add(new Label(x, fieldY, tr("screen.lorvifen.condition.scope", "Scope")));
            addSelectButton(prefix + ".scope", x + 58, fieldY - 5, 154, "", condition, "scope",
                    DialogueConditionPanel.scopeValues(type), "player");
            labels.add(new Label(x, fieldY + 28, tr("screen.lorvifen.condition_editor.key", "Key")));
            // Boxes use min(max, max(min, available)) throughout. The box fills the free width but
            // stays within fixed bounds, e.g. right - x = 300 gives 242, while 100 gives 120.
            addBox(prefix + ".key", x + 58, fieldY + 24, Math.min(360, Math.max(120, right - x - 58)),
                DialogueDocument.string(condition, "key", ""), 256);
            if (conditionNeedsValue(type, op)) {
                labels.add(new Label(x, fieldY + 56, tr("screen.lorvifen.condition.value_type", "Value Type")));
                addSelectButton(prefix + ".valueType", x + 82, fieldY + 51, 138, "", condition, "valueType",
                        DialogueConditionPanel.valueTypeValues(type), "auto");
                int valueX = x + 234;
                String expectedLabel = tr("screen.lorvifen.condition.expected_value", "Expected");
                // The value box starts 8px after the measured label text, so translations of any
                // length do not overlap it.
                int expectedWidth = font.width(expectedLabel) + 8;
                labels.add(new Label(valueX, fieldY + 56, expectedLabel));
                addBox(prefix + ".value", valueX + expectedWidth, fieldY + 52,
                        Math.min(250, Math.max(80, right - valueX - expectedWidth)),
                        DialogueDocument.string(condition, "value", ""), 256);
            } else {
                labels.add(new Label(x, fieldY + 56, tr("screen.lorvifen.condition.presence_only",
                        "This operator only checks whether the key exists.")));
            }
            // Only one warning is shown: missing CustomNPCs takes precedence over the
            // context-entity note.
            if (!LorvifenPlatform.isModLoaded("customnpcs")) {
                labels.add(new Label(x, fieldY + 84, tr("screen.lorvifen.condition.customnpcs_unavailable",
                        "CustomNPCs is unavailable; this condition evaluates false."), 0xFFFFB26B));
            } else if ("context_entity".equals(DialogueConditionPanel.normalizeScope(DialogueDocument.string(condition, "scope", "player")))) {
                labels.add(new Label(x, fieldY + 84, tr("screen.lorvifen.condition.context_entity_required",
                        "Context Entity requires an NPC-driven check."), 0xFFFFB26B));
            }
        } else if ("tag".equals(type)) {
            labels.add(new Label(x, fieldY, LorvifenGameEditorText.translate("lorvifen.teleporter_editor.conditions.key.tag")));
            // The key falls back to the legacy "tag" field when "key" is blank.
            addBox(prefix + ".key", x + 42, fieldY - 4, Math.min(320, Math.max(120, right - x - 42)),
                firstNonBlank(DialogueDocument.string(condition, "key", ""), DialogueDocument.string(condition, "tag", "")), 256);
            labels.add(new Label(x, fieldY + 28, LorvifenGameEditorText.translate("lorvifen.editor.ui.tag_compares_presence_only_2e1bc6")));
        } else if ("item".equals(type)) {
            labels.add(new Label(x, fieldY, LorvifenGameEditorText.translate("screen.lorvifen.condition_editor.item_id")));
            int findW = 58;
            // When an amount is shown, the key box takes half of what is left after 250px is
            // reserved, clamped to 110..210. For example, right - x = 500 gives (500 - 250) / 2 =
            // 125.
            int keyBoxW = conditionNeedsValue(type, op) ? Math.min(210, Math.max(110, (right - x - 250) / 2)) : Math.min(360, Math.max(120, right - x - 58));
            // This caps the box so the 58px find button and its 8px gap still fit, but the box
            // never drops below 100px. It may overflow on narrow screens.
            int actualKeyBoxW = Math.min(keyBoxW, Math.max(100, right - x - 58 - findW - 8));
            addBox(prefix + ".key", x + 58, fieldY - 4, actualKeyBoxW, DialogueDocument.string(condition, "key", ""), 256);
            addPickerButton(prefix + ".key", x + 66 + actualKeyBoxW, fieldY - 5, findW, EditorControlStyle.findLabel(LorvifenGameEditorText.translate("lorvifen_rpg_maker.editor.shop.item_currency.find")));
            if (conditionNeedsValue(type, op)) {
                // The amount starts after the key box, the find button and a 24px gap. That leaves
                // 16px between the end of the button (x + 124 + width) and the amount label.
                int amountX = x + 58 + actualKeyBoxW + findW + 24;
                labels.add(new Label(amountX, fieldY, LorvifenGameEditorText.translate("lorvifen_rpg_maker.editor.shop.restock.amount")));
                addBox(prefix + ".value", amountX + 62, fieldY - 4, Math.min(92, Math.max(56, right - amountX - 62)),
                    numericText(firstNonBlank(DialogueDocument.string(condition, "value", ""), DialogueDocument.string(condition, "amount", "1")), "1"), 16);
            }
        } else if ("faction_score".equals(type)) {
            labels.add(new Label(x, fieldY, LorvifenGameEditorText.translate("screen.lorvifen.condition_editor.faction")));
            int keyBoxW = Math.min(260, Math.max(120, (right - x - 156) / 2));
            addBox(prefix + ".key", x + 68, fieldY - 4, Math.min(keyBoxW, Math.max(100, right - x - 68)),
                firstNonBlank(DialogueDocument.string(condition, "key", ""), DialogueDocument.string(condition, "faction", "")), 128);
            int amountX = x + 68 + keyBoxW + 14;
            labels.add(new Label(amountX, fieldY, LorvifenGameEditorText.translate("lorvifen.editor.ui.points_4b2a6a")));
            addBox(prefix + ".value", amountX + 58, fieldY - 4, Math.min(92, Math.max(56, right - amountX - 58)),
                numericText(DialogueDocument.string(condition, "value", "0"), "0"), 16);
        } else if ("advancement".equals(type)) {
            labels.add(new Label(x, fieldY, LorvifenGameEditorText.translate("screen.lorvifen.condition_editor.advancement")));
            int findW = 58;
            int boxW = Math.min(360, Math.max(120, right - x - 96 - findW - 8));
            addBox(prefix + ".key", x + 96, fieldY - 4, boxW,
                firstNonBlank(DialogueDocument.string(condition, "key", ""), DialogueDocument.string(condition, "advancement", "")), 256);
            addPickerButton(prefix + ".key", x + 104 + boxW, fieldY - 5, findW, EditorControlStyle.findLabel(LorvifenGameEditorText.translate("lorvifen_rpg_maker.editor.shop.item_currency.find")));
            labels.add(new Label(x, fieldY + 28, LorvifenGameEditorText.translate("lorvifen.editor.ui.checks_whether_the_player_has_completed_it_e3d91e")));
        } else if ("ftb".equals(type) || "ftb_task".equals(type)) {
            labels.add(new Label(x, fieldY, LorvifenGameEditorText.translate("screen.lorvifen.condition_editor.quest")));
            int findW = 58;
            int questBoxW = Math.min(360, Math.max(140, right - x - 68 - findW - 8));
            addBox(prefix + ".key", x + 68, fieldY - 4, Math.min(questBoxW, Math.max(100, right - x - 68 - findW - 8)),
                firstNonBlank(DialogueDocument.string(condition, "key", ""), DialogueDocument.string(condition, "quest", "")), 256);
            addPickerButton(prefix + ".key", x + 76 + questBoxW, fieldY - 5, findW, EditorControlStyle.findLabel(LorvifenGameEditorText.translate("lorvifen_rpg_maker.editor.shop.item_currency.find")));
            if ("ftb_task".equals(type)) {
                labels.add(new Label(x, fieldY + 28, LorvifenGameEditorText.translate("screen.lorvifen.admin.ftb.kind.task")));
                addBox(prefix + ".task", x + 68, fieldY + 24, 80, numericText(DialogueDocument.string(condition, "task", "0"), "0"), 16);
            }
        } else {
            labels.add(new Label(x, fieldY, LorvifenGameEditorText.translate("lorvifen.editor.ui.key_id_503589")));
            int keyBoxW = Math.min(280, Math.max(100, (right - x - 140) / 2));
            addBox(prefix + ".key", x + 54, fieldY - 4, keyBoxW, DialogueDocument.string(condition, "key", ""), 256);
            int valueLabelX = x + 54 + keyBoxW + 14;
            labels.add(new Label(valueLabelX, fieldY, LorvifenGameEditorText.translate("screen.lorvifen.condition_editor.value")));
            int valueBoxX = valueLabelX + 50;
            addBox(prefix + ".value", valueBoxX, fieldY - 4, Math.min(260, Math.max(90, right - valueBoxX)), DialogueDocument.string(condition, "value", ""), 512);
        }
    }

    /**
     * Rewrites the condition in place so the stored JSON matches the controls. The order is fixed:
     * type, then type defaults, then the op list, then legacy migrations, then op validation, and
     * finally removal of fields the type does not use.
     */
    private void normalizeConditionForUi(com.google.gson.JsonObject condition) {
        String type = normalizeConditionType(DialogueDocument.string(condition, "type", "tag"));
        if (!type.equals(DialogueDocument.string(condition, "type", ""))) {
            condition.addProperty("type", type);
        }
        DialogueConditionPanel.applyTypeDefaults(condition);
        String[] ops = opsForConditionType(condition);
        String op = DialogueDocument.string(condition, "op", ops.length == 0 ? "" : ops[0]);
        // The legacy "quest" is copied into "key" only when "key" is blank. This copy must come
        // before the removal of "quest" at the end of this method.
        if (("ftb".equals(type) || "ftb_task".equals(type)) && DialogueDocument.string(condition, "key", "").isBlank()
                && !DialogueDocument.string(condition, "quest", "").isBlank()) {
            condition.addProperty("key", DialogueDocument.string(condition, "quest", ""));
        }
        if ("ftb".equals(type) || "ftb_task".equals(type)) {
            // This must run before the op check and before "value" is stripped below, because the
            // old FTB form keeps its boolean in "value". Stripping "value" afterwards also keeps
            // the inversion from running twice: a second pass would flip a negated op back.
            op = normalizeLegacyFtbBooleanCondition(condition, op);
        }
        boolean valid = false;
        for (String candidate : ops) {
            if (candidate.equals(op)) {
                valid = true;
                break;
            }
        }
        // An op not offered for the type falls back to the first entry. With an empty op list, any
        // op, including "", is kept as is.
        if (!valid && ops.length > 0) {
            condition.addProperty("op", ops[0]);
            op = ops[0];
        }
        // && binds tighter than ||, so the operator test applies only to "item". Tag, advancement
        // and FTB conditions always lose "value" and "amount".
        if ("tag".equals(type) || "advancement".equals(type) || "ftb".equals(type) || "ftb_task".equals(type)
                || "item".equals(type) && !conditionNeedsValue(type, op)) {
            condition.remove("value");
            condition.remove("amount");
        }
        // Item ops that need a value get a numeric 1 when the value is blank. Faction scores get 0
        // in the same way.
        if ("item".equals(type) && conditionNeedsValue(type, op) && DialogueDocument.string(condition, "value", "").isBlank()) {
            condition.addProperty("value", 1);
        }
        if ("faction_score".equals(type) && DialogueDocument.string(condition, "value", "").isBlank()) {
            condition.addProperty("value", 0);
        }
        if (!"ftb_task".equals(type)) {
            condition.remove("task");
        }
        if ("ftb".equals(type) || "ftb_task".equals(type)) {
            condition.remove("quest");
        }
    }

    /** Converts old FTB boolean aliases (`key=<quest>, value=false`) into the current fixed-state operator. */
    private String normalizeLegacyFtbBooleanCondition(com.google.gson.JsonObject condition, String op) {
        String value = DialogueDocument.string(condition, "value", "");
        if (value.isBlank()) {
            return op;
        }
        // "true"/"false" match in any case, but "0" and "1" must match exactly. Any other value
        // leaves the op unchanged.
        boolean falsey = "false".equalsIgnoreCase(value) || "0".equals(value);
        boolean truthy = "true".equalsIgnoreCase(value) || "1".equals(value);
        if (!falsey && !truthy) {
            return op;
        }
        // A truthy value already agrees with the op, so only a falsey value leads to inversion.
        if (!falsey) {
            return op;
        }
        // A falsey value turns the op into its opposite, for example completed with false becomes
        // not_completed. Ops not listed are still written back unchanged.
        String next = switch (op) {
            case "completed" -> "not_completed";
            case "started" -> "not_started";
            case "not_completed" -> "completed";
            case "not_started" -> "started";
            default -> op;
        };
        condition.addProperty("op", next);
        return next;
    }

    private boolean conditionNeedsValue(String type, String op) {
        return DialogueConditionPanel.needsValue(type, op);
    }

    /**
     * Lays out the controls for the route's action type and returns the next free y. Rows are 28px
     * apart and each branch ends 32px below its last row.
     */
    private int addRouteActionFields(int x, int y, int width, com.google.gson.JsonObject route) {
        String type = normalizeActionType(DialogueDocument.string(route, "actionType", "goto"));
        // The normalised action type is written back so the stored route matches the branch used.
        if (!type.equals(DialogueDocument.string(route, "actionType", ""))) route.addProperty("actionType", type);
        // Quest actions are checked first, so a type DialogueQuestAction accepts never reaches the
        // branches below.
        if (DialogueQuestAction.editable(type)) return addQuestActionFields("route", x, y, width, route);
        if ("command".equals(type)) {
            labels.add(new Label(x, y, "Command"));
            // The command falls back to the generic "value" field when "command" is blank.
            EditBox box = addBox("route.command", x + 72, y - 4, Math.min(520, Math.max(180, width - 72)), firstNonBlank(DialogueDocument.string(route, "command", ""), DialogueDocument.string(route, "value", "")), 512);
            attachCommandSuggestions(box);
            return y + 32;
        } else if ("item".equals(type)) {
            addSelectButton("route.itemOp", x, y - 5, 106, LorvifenGameEditorText.translate("lorvifen.hud_maker.currency.item"), route, "itemOp", ACTION_ITEM_OPS, "give");
            labels.add(new Label(x + 124, y, LorvifenGameEditorText.translate("lorvifen.hud_maker.currency.id")));
            int itemBoxW = Math.min(300, Math.max(120, width - 228));
            // The item id falls back to the generic "key", and to minecraft:stone when both are
            // blank.
            addBox("route.itemId", x + 150, y - 4, itemBoxW, firstNonBlank(DialogueDocument.string(route, "itemId", ""), DialogueDocument.string(route, "key", ""), "minecraft:stone"), 256);
            addPickerButton("route.itemId", x + 158 + itemBoxW, y - 5, 70, EditorControlStyle.findLabel(LorvifenGameEditorText.translate("screen.lorvifen_rpg_maker.remnant.picker.select")));
            y += 28;
            labels.add(new Label(x, y, "Count"));
            addBox("route.count", x + 54, y - 4, 86, numericText(DialogueDocument.string(route, "count", "1"), "1"), 16);
            return y + 32;
        }
        if ("faction_score".equals(type)) {
            addSelectButton("route.factionOp", x, y - 5, 126, LorvifenGameEditorText.translate("screen.lorvifen.condition_editor.faction"), route, "factionOp", ACTION_FACTION_OPS, "add");
            labels.add(new Label(x + 146, y, LorvifenGameEditorText.translate("lorvifen.editor.ui.id_name_bcf5c9")));
            addBox("route.faction", x + 206, y - 4, Math.min(260, Math.max(120, width - 206)), firstNonBlank(DialogueDocument.string(route, "faction", ""), DialogueDocument.string(route, "key", "")), 128);
            y += 28;
            labels.add(new Label(x, y, "Amount"));
            addBox("route.amount", x + 64, y - 4, 86, numericText(DialogueDocument.string(route, "amount", "0"), "0"), 16);
            return y + 32;
        }
        if ("tag".equals(type)) {
            addSelectButton("route.op", x, y - 5, 92, LorvifenGameEditorText.translate("lorvifen.editor.ui.op_1e5c03"), route, "op", ACTION_TAG_OPS, "add");
            labels.add(new Label(x + 112, y, LorvifenGameEditorText.translate("lorvifen.teleporter_editor.conditions.key.tag")));
            addBox("route.key", x + 150, y - 4, Math.min(260, Math.max(120, width - 150)), DialogueDocument.string(route, "key", ""), 256);
            return y + 32;
        }
        if ("advancement".equals(type)) {
            addSelectButton("route.advancementOp", x, y - 5, 128, LorvifenGameEditorText.translate("lorvifen.editor.ui.adv_9a7699"), route, "advancementOp", ACTION_ADVANCEMENT_OPS, "grant");
            labels.add(new Label(x + 146, y, LorvifenGameEditorText.translate("lorvifen.hud_maker.currency.id")));
            int findW = 58;
            int boxW = Math.min(360, Math.max(120, width - 172 - findW - 8));
            addBox("route.advancement", x + 172, y - 4, boxW, firstNonBlank(DialogueDocument.string(route, "advancement", ""), DialogueDocument.string(route, "value", "")), 256);
            addPickerButton("route.advancement", x + 180 + boxW, y - 5, findW, EditorControlStyle.findLabel(LorvifenGameEditorText.translate("lorvifen_rpg_maker.editor.shop.item_currency.find")));
            y += 28;
            labels.add(new Label(x, y, "Criterion"));
            addBox("route.criterion", x + 72, y - 4, Math.min(220, Math.max(100, width - 72)), DialogueDocument.string(route, "criterion", ""), 128);
            return y + 32;
        }
        if ("gecko_animation".equals(type)) {
            labels.add(new Label(x, y, tr("gecko_clip", "Gecko clip")));
            addBox("route.animation", x + 86, y - 4, Math.min(300, Math.max(130, width - 86)),
                    firstNonBlank(DialogueDocument.string(route, "animation", ""),
                            DialogueDocument.string(route, "clip", ""),
                            DialogueDocument.string(route, "value", "idle")), 160);
            y += 28;
            addSelectButton("route.playback", x, y - 5, 150, tr("gecko_playback", "Playback"),
                    route, "playback", ACTION_GECKO_PLAYBACK, "once");
            labels.add(new Label(x + 168, y, tr("gecko_speed", "Speed")));
            addBox("route.speed", x + 216, y - 4, 72,
                    DialogueDocument.string(route, "speed", "1.0"), 12);
            y += 28;
            labels.add(new Label(x, y, tr("gecko_duration", "Duration ticks")));
            addBox("route.durationTicks", x + 104, y - 4, 84,
                    DialogueDocument.string(route, "durationTicks", "120"), 8);
            return y + 32;
        }
        if ("ftb_task".equals(type) || "ftb_complete".equals(type)) {
            labels.add(new Label(x, y, "Quest"));
            int findW = 58;
            int questBoxW = Math.min(320, Math.max(120, width - 50 - findW - 8));
            addBox("route.quest", x + 50, y - 4, questBoxW, DialogueDocument.string(route, "quest", ""), 256);
            addPickerButton("route.quest", x + 58 + questBoxW, y - 5, findW, EditorControlStyle.findLabel(LorvifenGameEditorText.translate("lorvifen_rpg_maker.editor.shop.item_currency.find")));
            if ("ftb_task".equals(type)) {
                y += 28;
                labels.add(new Label(x, y, "Task"));
                addBox("route.task", x + 50, y - 4, 80, DialogueDocument.string(route, "task", "0"), 32);
            }
            return y + 32;
        }
        // A negative result means no addon picker handled this type. The help text is shown
        // instead.
        int addonPickerY = addAddonActionJsonPicker(x, y, width, route, type, true);
        if (addonPickerY >= 0) return addonPickerY;
        labels.add(new Label(x, y, addonActionHelp(type), 0x8DB7FF));
        return y + 32;
    }

}
