/*
 * Reads and writes quest and objective ids on dialogue action JSON, accepting several key names on
 * read and writing one key on write.
 */
package net.lorvifen.gameeditor.dialogue;

import com.google.gson.JsonObject;

/** Reads and writes the quest fields of dialogue actions. */
public final class DialogueQuestAction {
    private DialogueQuestAction() {
    }

    /**
     * True for exactly six type names, including the two objective actions.
     */
    public static boolean editable(String type) {
        return "quest_start".equals(type)
                || "quest_turn_in".equals(type)
                || "quest_complete".equals(type)
                || "quest_reset".equals(type)
                || objectiveAction(type);
    }

    public static boolean objectiveAction(String type) {
        return "quest_objective_complete".equals(type)
                || "quest_objective_reset".equals(type);
    }

    /**
     * The "objective" key is read first, falling back to "objectiveId", and the result is trimmed.
     */
    public static String objectiveId(JsonObject action) {
        return DialogueDocument.string(action, "objective",
                DialogueDocument.string(action, "objectiveId", "")).trim();
    }

    public static void setObjectiveId(JsonObject action, String objectiveId) {
        action.remove("objectiveId");
        action.addProperty("objective", objectiveId == null ? "" : objectiveId.trim());
    }

    /**
     * Returns the first non-blank value among "quest", "questId" and "key", trimmed, so a blank
     * "quest" falls through to the others.
     */
    public static String questId(JsonObject action) {
        for (String key : new String[]{"quest", "questId", "key"}) {
            String value = DialogueDocument.string(action, key, "").trim();
            if (!value.isBlank()) {
                return value;
            }
        }
        return "";
    }

    /**
     * Removes the alternate keys so questId reads back the new value; null is stored as "".
     */
    public static void setQuestId(JsonObject action, String questId) {
        action.remove("questId");
        action.remove("key");
        action.addProperty("quest", questId == null ? "" : questId.trim());
    }
}
