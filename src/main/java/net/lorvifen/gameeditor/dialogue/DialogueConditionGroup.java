/*
 * Reads and normalizes a condition group object holding an enabled flag, an and/or mode and a
 * conditions array. The readers accept the older keys mode and list as fallbacks. normalizeCopy
 * writes the current keys and drops the old ones on a deep copy, leaving the source unchanged.
 */
package net.lorvifen.gameeditor.dialogue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/** Canonical JSON group helpers with a legacy {@code list} compatibility read path. */
public final class DialogueConditionGroup {
    public static final String ENABLED_KEY = "enabled";
    public static final String MODE_KEY = "conditionMode";
    public static final String CONDITIONS_KEY = "conditions";

    private DialogueConditionGroup() {
    }

    /**
     * Defaults start disabled, whereas enabled() treats a missing flag as enabled.
     */
    public static JsonObject defaults() {
        JsonObject group = new JsonObject();
        group.addProperty(ENABLED_KEY, false);
        group.addProperty(MODE_KEY, "and");
        group.add(CONDITIONS_KEY, new JsonArray());
        return group;
    }

    /** Returns a deep copy with canonical keys and legacy keys removed. */
    public static JsonObject normalizeCopy(JsonObject source) {
        JsonObject input = source == null ? new JsonObject() : source;
        JsonObject normalized = input.deepCopy();
        // Values are read from the untouched input, so a legacy mode or list is carried into the
        // canonical keys before the legacy keys are removed.
        normalized.addProperty(ENABLED_KEY, enabled(input));
        normalized.addProperty(MODE_KEY, mode(input));
        normalized.add(CONDITIONS_KEY, conditionsCopy(input));
        normalized.remove("mode");
        normalized.remove("list");
        return normalized;
    }

    public static boolean enabled(JsonObject group) {
        // A null group or an absent key counts as enabled; only an explicit flag can disable the
        // group.
        return group == null || !group.has(ENABLED_KEY) || DialogueDocument.bool(group, ENABLED_KEY, true);
    }

    public static String mode(JsonObject group) {
        // conditionMode wins over legacy mode. Anything other than "or", ignoring case, becomes
        // "and", so "XOR" gives "and".
        String value = DialogueDocument.string(group, MODE_KEY, DialogueDocument.string(group, "mode", "and"));
        return "or".equalsIgnoreCase(value) ? "or" : "and";
    }

    /** Returns the live canonical array when present, otherwise a live legacy array. */
    public static JsonArray conditions(JsonObject group) {
        // The returned array is live, so adding to it edits the group. The exception is the fresh
        // empty array returned when neither key holds an array.
        if (group == null) return new JsonArray();
        JsonElement canonical = group.get(CONDITIONS_KEY);
        if (canonical != null && canonical.isJsonArray()) return canonical.getAsJsonArray();
        JsonElement legacy = group.get("list");
        if (legacy != null && legacy.isJsonArray()) return legacy.getAsJsonArray();
        return new JsonArray();
    }

    public static JsonArray conditionsCopy(JsonObject group) {
        return conditions(group).deepCopy();
    }
}
