/*
 * Checks a quest score action's JSON and returns null when it passes, or an Error naming the
 * offending field and a message; a missing scoreSource counts as customnpcs.
 */
package net.lorvifen.gameeditor.quest;

import com.google.gson.JsonObject;

final class QuestScoreActionRules {
    private QuestScoreActionRules() {}

    static Error validate(JsonObject action, boolean legacyFactionsSupported) {
        String source = value(action, "scoreSource", "customnpcs");
        if ("dnpc".equals(source)) {
            String group = value(action, "relationGroup", "");
            // A blank name or one longer than 40 characters fails, so a 40-character name passes
            // and a 41-character one does not.
            return !group.isBlank() && group.length() <= 40 ? null
                    : new Error("relationGroup", "DNPC relation action requires a group name of 1..40 characters.");
        }
        // customnpcs with legacy support off falls through to the scoreSource error, as does any
        // other source string.
        if ("customnpcs".equals(source) && legacyFactionsSupported) {
            return value(action, "faction", "").isBlank()
                    ? new Error("faction", "Faction score action requires a faction id or name.") : null;
        }
        return new Error("scoreSource", "The selected legacy or unknown score source is unsupported on this target.");
    }

    /**
     * A missing key, JSON null, or a value getAsString rejects, such as an array or object, yields
     * the fallback.
     */
    private static String value(JsonObject action, String key, String fallback) {
        try {
            return action.has(key) && !action.get(key).isJsonNull() ? action.get(key).getAsString() : fallback;
        } catch (RuntimeException invalid) {
            return fallback;
        }
    }

    record Error(String field, String message) {}
}
