package net.lorvifen.gameeditor.remnant;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.dialogue.DialogueConditionPanel;
import net.lorvifen.gameeditor.dialogue.DialogueDocument;
import net.lorvifen.gameeditor.runtime.RemnantMsgRuntimeBridge;

/**
 * Condition rules of the Remnant_Msg editor, for use and message conditions alike. Types and
 * operators are the dialogue ones (DialogueConditionPanel); defaults are the runtime's.
 */
public final class RemnantMsgConditionPanel {
    private RemnantMsgConditionPanel() {
    }

    public static String[] typeValues(boolean ftbCompatibilityEnabled) {
        return DialogueConditionPanel.typeValues(ftbCompatibilityEnabled);
    }

    public static JsonObject defaultCondition() {
        return RemnantMsgRuntimeBridge.defaultCondition();
    }

    /** A missing or blank type reads as "tag"; "stored" reads as cnpc_stored_data; lowercased. */
    public static String type(JsonObject condition) {
        String type = DialogueConditionPanel.normalizeType(DialogueDocument.string(condition, "type", "tag")).toLowerCase(Locale.ROOT);
        return type.isBlank() ? "tag" : type;
    }

    public static String op(JsonObject condition) {
        return DialogueDocument.string(condition, "op", defaultOp(type(condition)));
    }

    public static String[] opsFor(String type) {
        return DialogueConditionPanel.opsFor(type);
    }

    /** The first listed operator, or "==" when a type lists none. */
    public static String defaultOp(String type) {
        String[] values = opsFor(type);
        return values.length == 0 ? "==" : values[0];
    }

    /**
     * Fills the keys a condition lacks from the runtime's default condition, writes the type back
     * in canonical form and resets an operator the type does not offer. Existing values are kept.
     */
    public static void applyDefaults(JsonObject condition) {
        if (condition == null) return;
        for (Map.Entry<String, JsonElement> entry : defaultCondition().entrySet()) {
            if (!condition.has(entry.getKey())) condition.add(entry.getKey(), entry.getValue());
        }
        String type = type(condition);
        condition.addProperty("type", type);
        if (!List.of(opsFor(type)).contains(DialogueDocument.string(condition, "op", ""))) {
            condition.addProperty("op", defaultOp(type));
        }
        DialogueConditionPanel.applyTypeDefaults(condition);
    }

    /** The type's own field, shown while the condition has no "key" of its own. */
    public static String defaultKey(JsonObject condition) {
        return switch (type(condition)) {
            case "tag" -> DialogueDocument.string(condition, "tag", "");
            case "faction_score" -> DialogueDocument.string(condition, "faction", "");
            case "scoreboard" -> DialogueDocument.string(condition, "objective", "");
            case "advancement" -> DialogueDocument.string(condition, "advancement", "");
            case "ftb", "ftb_task" -> DialogueDocument.string(condition, "quest", "");
            default -> "";
        };
    }

    /** Shown while the condition has no "value": its amount (ftb_task: its task), else 0. */
    public static String defaultValue(JsonObject condition) {
        if ("ftb_task".equals(type(condition))) return Integer.toString(DialogueDocument.intValue(condition, "task", 0));
        return Integer.toString(DialogueDocument.intValue(condition, "amount", 0));
    }

    /**
     * One caption per detail row of the editor, in the order its widgets are laid out: type, op,
     * then the fields of the type.
     */
    public static String[] detailLabels(JsonObject condition) {
        String type = type(condition);
        List<String> labels = new ArrayList<>(List.of(
                label("screen.lorvifen.condition_editor.type", "Type"),
                label("screen.lorvifen.condition_editor.operator", "Operator")));
        switch (type) {
            case DialogueConditionPanel.CUSTOM_NPC_STORED_DATA -> {
                labels.add(label("screen.lorvifen.condition.scope", "Scope"));
                labels.add(label("screen.lorvifen.condition_editor.key", "Key"));
                if (DialogueConditionPanel.needsValue(type, op(condition))) {
                    labels.add(label("screen.lorvifen.condition.value_type", "Value Type"));
                    labels.add(label("screen.lorvifen.condition_editor.value", "Value"));
                }
            }
            case "item" -> {
                labels.add(label("screen.lorvifen.condition_editor.item_id", "Item ID"));
                labels.add(label("screen.lorvifen.condition_editor.count", "Count"));
            }
            case "faction_score" -> {
                labels.add(label("screen.lorvifen.condition_editor.faction", "Faction"));
                labels.add(label("screen.lorvifen.condition_editor.score", "Score"));
            }
            case "advancement" -> labels.add(label("screen.lorvifen.condition_editor.advancement", "Advancement"));
            case "ftb", "ftb_task" -> labels.add(label("screen.lorvifen.condition_editor.quest", "Quest"));
            default -> {
                labels.add(label("screen.lorvifen.condition_editor.key", "Key"));
                labels.add(label("screen.lorvifen.condition_editor.value", "Value"));
            }
        }
        return labels.toArray(String[]::new);
    }

    /**
     * The key and, when the operator compares one, the value, e.g. "minecraft:stone 3". The
     * editor puts the operator in front.
     */
    public static String summary(JsonObject condition) {
        String type = type(condition);
        String key = DialogueDocument.string(condition, "key", "");
        if (key.isBlank()) key = defaultKey(condition);
        String value = "ftb_task".equals(type) ? defaultValue(condition) : DialogueDocument.string(condition, "value", defaultValue(condition));
        boolean showsValue = "ftb_task".equals(type) || DialogueConditionPanel.needsValue(type, op(condition));
        return (key + (showsValue && !value.isBlank() ? " " + value : "")).trim();
    }

    private static String label(String key, String fallback) {
        return LorvifenGameEditorText.translateOrFallback(key, fallback);
    }
}
