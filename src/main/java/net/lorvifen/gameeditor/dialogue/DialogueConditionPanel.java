/*
 * Static helpers that decide, for a dialogue condition's type string, which operators, scopes and
 * value types the editor offers and whether a value field is needed. Every public entry point
 * first passes the type through normalizeType, so a blank type becomes "tag" and "stored" becomes
 * the stored-data id before any switch or comparison. typeValues builds the selectable type list
 * from the condition registry after bootstrapping the API. applyTypeDefaults rewrites a
 * stored-data condition in place so its type, scope, valueType and op hold allowed values.
 */
package net.lorvifen.gameeditor.dialogue;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.lorvifen.gameeditor.api.DialogueConditionRegistry;
import net.lorvifen.gameeditor.api.LorvifenRpgMakerApi;

public final class DialogueConditionPanel {

    /**
     * Being a compile-time constant lets this id serve as a case label in the switches below as
     * well as in equals checks.
     */
    public static final String CUSTOM_NPC_STORED_DATA = "cnpc_stored_data";

    /**
     * Fallback operator set for any type that opsFor does not match by name.
     */
    private static final String[] CONDITION_OPS = {"==", "!=", ">", ">=", "<", "<="};
    private static final String[] CUSTOM_NPC_STORED_DATA_OPS = {"exists", "not_exists", "==", "!=", ">", ">=", "<", "<="};
    private static final String[] CUSTOM_NPC_STORED_DATA_SCOPES = {"player", "context_entity", "world"};
    private static final String[] CUSTOM_NPC_STORED_DATA_VALUE_TYPES = {"auto", "string", "number"};
    private static final String[] TAG_CONDITION_OPS = {"has", "not"};
    private static final String[] ITEM_CONDITION_OPS = {"has", "not", ">=", "<=", "==", "!=", ">", "<"};
    private static final String[] FTB_CONDITION_OPS = {"completed", "started", "not_completed", "not_started"};

    private DialogueConditionPanel() {
    }

    /**
     * Null or blank gives "tag", and "stored" in any case gives the stored-data id. Any other text
     * is only trimmed and keeps its case, so " Item " returns "Item", which the case-sensitive
     * switches here do not treat as "item".
     */
    public static String normalizeType(String type) {
        String clean = type == null ? "" : type.trim();
        if (clean.isBlank()) {
            return "tag";
        }
        if ("stored".equalsIgnoreCase(clean)) {
            return CUSTOM_NPC_STORED_DATA;
        }
        return clean;
    }

    /**
     * Raw ids starting with "ftb" are skipped only when compatibility is off, and the check runs
     * before normalizing. Results keep registry order, drop blanks and drop duplicates after
     * normalizing, so registry ids "stored" and "cnpc_stored_data" yield one entry.
     */
    public static String[] typeValues(boolean ftbCompatibilityEnabled) {
        LorvifenRpgMakerApi.bootstrap();
        List<String> values = new ArrayList<>();
        for (String value : DialogueConditionRegistry.ids()) {
            if (!ftbCompatibilityEnabled && value != null && value.startsWith("ftb")) {
                continue;
            }
            String normalized = normalizeType(value);
            if (!normalized.isBlank() && !values.contains(normalized)) {
                values.add(normalized);
            }
        }
        return values.toArray(String[]::new);
    }

    /**
     * A null condition, or one without a "type", falls back to the tag operators.
     */
    public static String[] opsFor(JsonObject condition) {
        String type = condition == null ? "tag" : normalizeType(DialogueDocument.string(condition, "type", "tag"));
        return opsFor(type);
    }

    /**
     * Returns the shared static arrays themselves, not copies, so writing into the result changes
     * it for every later caller.
     */
    public static String[] opsFor(String type) {
        return switch (normalizeType(type)) {
            case "tag", "advancement" -> TAG_CONDITION_OPS;
            case "item" -> ITEM_CONDITION_OPS;
            case CUSTOM_NPC_STORED_DATA -> CUSTOM_NPC_STORED_DATA_OPS;
            case "ftb", "ftb_task" -> FTB_CONDITION_OPS;
            default -> CONDITION_OPS;
        };
    }

    /**
     * A null op counts as "". For stored data a value is needed unless op is exists or not_exists.
     * Otherwise faction_score and scoreboard always need one, item needs one only for comparison
     * ops (">=" true, "has" false), and tag, advancement, ftb and ftb_task never do. Any other
     * type, such as a registry id not named here, always needs a value whatever the op.
     */
    public static boolean needsValue(String type, String op) {
        String cleanType = normalizeType(type);
        String cleanOp = op == null ? "" : op.trim();
        if (CUSTOM_NPC_STORED_DATA.equals(cleanType)) {
            return !"exists".equals(cleanOp) && !"not_exists".equals(cleanOp);
        }
        return "faction_score".equals(cleanType) || "scoreboard".equals(cleanType)
                || ("item".equals(cleanType) && !"has".equals(cleanOp) && !"not".equals(cleanOp))
                || (!"tag".equals(cleanType) && !"advancement".equals(cleanType) && !"ftb".equals(cleanType) && !"ftb_task".equals(cleanType) && !"item".equals(cleanType));
    }

    /**
     * Since the type is normalized first, "stored" and a blank type both count as built-in.
     */
    public static boolean isBuiltInEditorType(String type) {
        return switch (normalizeType(type)) {
            case "tag", "item", "faction_score", "scoreboard", "advancement", "ftb", "ftb_task", CUSTOM_NPC_STORED_DATA -> true;
            default -> false;
        };
    }

    public static boolean needsScope(String type) {
        return CUSTOM_NPC_STORED_DATA.equals(normalizeType(type));
    }

    /**
     * True only for stored-data conditions whose op takes a value, e.g. "==" gives true and
     * "exists" gives false.
     */
    public static boolean needsValueType(String type, String op) {
        return CUSTOM_NPC_STORED_DATA.equals(normalizeType(type)) && needsValue(type, op);
    }

    /**
     * The clone keeps callers from altering the static array, and any other type gets an empty
     * array.
     */
    public static String[] scopeValues(String type) {
        return needsScope(type) ? CUSTOM_NPC_STORED_DATA_SCOPES.clone() : new String[0];
    }

    public static String[] valueTypeValues(String type) {
        return CUSTOM_NPC_STORED_DATA.equals(normalizeType(type)) ? CUSTOM_NPC_STORED_DATA_VALUE_TYPES.clone() : new String[0];
    }

    /**
     * Lowercasing with Locale.ROOT turns " WORLD " into "world". Null, blank or unknown text
     * becomes "player".
     */
    public static String normalizeScope(String value) {
        String clean = value == null ? "" : value.trim().toLowerCase(java.util.Locale.ROOT);
        return contains(CUSTOM_NPC_STORED_DATA_SCOPES, clean) ? clean : "player";
    }

    /**
     * Same rule as normalizeScope, with "auto" as the fallback for anything not listed.
     */
    public static String normalizeValueType(String value) {
        String clean = value == null ? "" : value.trim().toLowerCase(java.util.Locale.ROOT);
        return contains(CUSTOM_NPC_STORED_DATA_VALUE_TYPES, clean) ? clean : "auto";
    }

    /**
     * Only stored-data conditions are changed. A condition typed "stored" is rewritten to the full
     * id, and scope and valueType are normalized and written back even if they were already valid.
     * The op is checked exactly as read, without trimming or lowercasing, so "EXISTS" is replaced
     * by "exists".
     */
    public static void applyTypeDefaults(JsonObject condition) {
        if (condition == null) {
            return;
        }
        String type = normalizeType(DialogueDocument.string(condition, "type", "tag"));
        if (!CUSTOM_NPC_STORED_DATA.equals(type)) {
            return;
        }
        condition.addProperty("type", CUSTOM_NPC_STORED_DATA);
        condition.addProperty("scope", normalizeScope(DialogueDocument.string(condition, "scope", "player")));
        condition.addProperty("valueType", normalizeValueType(DialogueDocument.string(condition, "valueType", "auto")));
        String op = DialogueDocument.string(condition, "op", "exists");
        if (!contains(CUSTOM_NPC_STORED_DATA_OPS, op)) {
            condition.addProperty("op", "exists");
        }
    }

    /**
     * Exact, case-sensitive match, so callers lowercase their input first where case should not
     * matter.
     */
    private static boolean contains(String[] values, String expected) {
        for (String value : values) {
            if (value.equals(expected)) {
                return true;
            }
        }
        return false;
    }
}
