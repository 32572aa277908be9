/*
 * Static rules for whether a quest appears in the journal, whether its details are hidden, and how
 * a JSON entry is blanked when they are. visible and hideDetails only read their inputs, while
 * redact changes the passed entry in place.
 */
package net.lorvifen.gameeditor.quest;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/** Visibility and redaction rules for quest journal entries. */
public final class QuestJournalVisibility {
    private QuestJournalVisibility() {}

    public static boolean visible(JsonObject visibility, QuestState state) {
        // Only mode "hidden" hides a quest, and only while it is LOCKED or AVAILABLE. The default
        // mode, after_dependencies, is always visible.
        return !"hidden".equals(QuestJson.string(visibility, "mode", "after_dependencies"))
                || (state != QuestState.LOCKED && state != QuestState.AVAILABLE);
    }

    public static boolean hideDetails(JsonObject visibility, QuestState state) {
        // Details are hidden when the flag is set and the state is not ACTIVE, READY_TO_TURN_IN or
        // COMPLETED.
        return QuestJson.bool(visibility, "hideDetailsUntilActive", false)
                && state != QuestState.ACTIVE && state != QuestState.READY_TO_TURN_IN
                && state != QuestState.COMPLETED;
    }

    public static void redact(JsonObject entry) {
        // Overwrites keys instead of removing them, so readers still find each field, now empty.
        // Orders become Integer.MAX_VALUE.
        entry.addProperty("title", "???");
        entry.addProperty("description", "");
        entry.add("descriptionStyles", new JsonArray());
        for (String key : new String[] {"packId", "questId", "packTitle", "chapterId", "chapterTitle"}) {
            entry.addProperty(key, "");
        }
        for (String key : new String[] {"packOrder", "chapterOrder", "questOrder"}) {
            entry.addProperty(key, Integer.MAX_VALUE);
        }
        entry.add("objectives", new JsonArray());
        entry.add("rewards", new JsonArray());
        entry.addProperty("tracked", false);
    }
}
