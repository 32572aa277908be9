/*
 * Names the states a quest can be in and converts them to and from lower-case text. parse accepts
 * "ready" for READY_TO_TURN_IN and returns the fallback for null, blank or unknown values.
 */
package net.lorvifen.gameeditor.quest;

import java.util.Locale;

public enum QuestState {
    LOCKED, AVAILABLE, ACTIVE, READY_TO_TURN_IN, COMPLETED, FAILED, COOLDOWN;

    public static QuestState parse(String value, QuestState fallback) {
        String clean = value == null ? "" : value.trim().toUpperCase(Locale.ROOT);
        if ("READY".equals(clean)) clean = "READY_TO_TURN_IN";
        try {
            return QuestState.valueOf(clean);
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    public String serialized() {
        return name().toLowerCase(Locale.ROOT);
    }
}
