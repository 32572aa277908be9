package net.lorvifen.gameeditor.remnant;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.dialogue.DialogueActionPanel;
import net.lorvifen.gameeditor.dialogue.DialogueDocument;
import net.lorvifen.gameeditor.runtime.RemnantMsgRuntimeBridge;

/**
 * Message action rules of the Remnant_Msg editor. Actions run through the dialogue side-effect
 * path with no dialogue and no NPC, so only the types that act there are offered.
 */
public final class RemnantMsgActionPanel {
    /** Dialogue navigation, which does nothing outside a dialogue. */
    private static final Set<String> DIALOGUE_ONLY_TYPES = Set.of("goto", "close", "go_shop", "go_bank", "go_teleporter");
    private static final String[] TAG_OPS = {"add", "remove"};
    private static final String[] ITEM_OPS = {"give", "take", "set"};
    private static final String[] FACTION_OPS = {"add", "take", "set"};
    private static final String[] ADVANCEMENT_OPS = {"grant", "revoke"};
    private static final String[] RUN_OPS = {"run"};

    private RemnantMsgActionPanel() {
    }

    /** The dialogue action types minus navigation and GeckoLib animation (there is no NPC to play it on). */
    public static String[] typeValues(boolean ftbCompatibilityEnabled) {
        List<String> values = new ArrayList<>();
        for (String value : DialogueActionPanel.typeValues(ftbCompatibilityEnabled, false)) {
            if (!DIALOGUE_ONLY_TYPES.contains(value)) values.add(value);
        }
        return values.toArray(String[]::new);
    }

    /** The runtime's default action (a command), with its op set for that type. */
    public static JsonObject defaultAction() {
        JsonObject action = RemnantMsgRuntimeBridge.defaultAction();
        applyDefaults(action);
        return action;
    }

    /** A missing or blank type reads as "command"; other names are normalized as dialogue actions are. */
    public static String type(JsonObject action) {
        String clean = DialogueDocument.string(action, "type", "command").trim();
        return clean.isBlank() ? "command" : DialogueActionPanel.normalizeType(clean);
    }

    public static String op(JsonObject action) {
        String type = type(action);
        return DialogueDocument.string(action, opKey(type), defaultOp(type));
    }

    /** The field holding the op, the one the runtime reads for that type. */
    public static String opKey(String type) {
        return switch (type == null ? "" : type) {
            case "item" -> "itemOp";
            case "faction_score" -> "factionOp";
            case "advancement" -> "advancementOp";
            default -> "op";
        };
    }

    /** Types without a choice of op just run. */
    public static String[] opsFor(String type) {
        return switch (type == null ? "" : type) {
            case "tag" -> TAG_OPS.clone();
            case "item" -> ITEM_OPS.clone();
            case "faction_score" -> FACTION_OPS.clone();
            case "advancement" -> ADVANCEMENT_OPS.clone();
            default -> RUN_OPS.clone();
        };
    }

    public static String defaultOp(String type) {
        return opsFor(type)[0];
    }

    /**
     * Fills the keys an action lacks from the runtime's default action, writes the type back
     * normalized and resets an op the type does not offer. Existing values are kept.
     */
    public static void applyDefaults(JsonObject action) {
        if (action == null) return;
        for (Map.Entry<String, JsonElement> entry : RemnantMsgRuntimeBridge.defaultAction().entrySet()) {
            if (!action.has(entry.getKey())) action.add(entry.getKey(), entry.getValue());
        }
        String type = type(action);
        action.addProperty("type", type);
        String key = opKey(type);
        if (!List.of(opsFor(type)).contains(DialogueDocument.string(action, key, ""))) {
            action.addProperty(key, defaultOp(type));
        }
    }

    /**
     * One caption per detail row of the editor, in the order its widgets are laid out: type, op,
     * then the fields of the type.
     */
    public static String[] detailLabels(JsonObject action) {
        List<String> labels = new ArrayList<>(List.of(
                label("screen.lorvifen.condition_editor.type", "Type"),
                label("screen.lorvifen.condition_editor.operator", "Operator")));
        switch (type(action)) {
            case "command" -> labels.add(label("lorvifen.popup_policy.section.command", "Command"));
            case "tag" -> labels.add(label("screen.lorvifen.admin.tag", "Tag"));
            case "item" -> {
                labels.add(label("screen.lorvifen.condition_editor.item_id", "Item ID"));
                labels.add(label("screen.lorvifen.condition_editor.count", "Count"));
            }
            case "faction_score" -> {
                labels.add(label("screen.lorvifen.condition_editor.faction", "Faction"));
                labels.add(label("lorvifen.common.amount", "Amount"));
            }
            case "advancement" -> labels.add(label("screen.lorvifen.condition_editor.advancement", "Advancement"));
            case "ftb_task", "ftb_complete" -> labels.add(label("screen.lorvifen.condition_editor.quest", "Quest"));
            default -> labels.add(label("screen.lorvifen.condition_editor.value", "Value"));
        }
        return labels.toArray(String[]::new);
    }

    /** What the action does, e.g. "give minecraft:stone x1"; the editor shows the type beside it. */
    public static String summary(JsonObject action) {
        String type = type(action);
        String op = op(action);
        return switch (type) {
            case "command" -> firstNonBlank(DialogueDocument.string(action, "command", ""), DialogueDocument.string(action, "value", ""), "(empty)");
            case "tag" -> op + " " + firstNonBlank(DialogueDocument.string(action, "key", ""), "(tag)");
            case "item" -> op + " " + firstNonBlank(DialogueDocument.string(action, "itemId", ""), "minecraft:stone") + " x" + DialogueDocument.string(action, "count", "1");
            case "faction_score" -> op + " " + firstNonBlank(DialogueDocument.string(action, "faction", ""), "(faction)") + " " + DialogueDocument.string(action, "amount", "0");
            case "advancement" -> op + " " + firstNonBlank(DialogueDocument.string(action, "advancement", ""), "(id)");
            case "ftb_task", "ftb_complete" -> firstNonBlank(DialogueDocument.string(action, "quest", ""), "(quest)");
            default -> DialogueDocument.string(action, "value", "");
        };
    }

    private static String label(String key, String fallback) {
        return LorvifenGameEditorText.translateOrFallback(key, fallback);
    }

    private static String firstNonBlank(String... values) {
        for (String value : values) {
            if (value != null && !value.isBlank()) return value.trim();
        }
        return "";
    }
}
