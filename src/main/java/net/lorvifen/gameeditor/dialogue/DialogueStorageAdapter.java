/*
 * Normalises dialogue set paths and file names for storage kinds such as "dialogue_set" and "gui".
 */
package net.lorvifen.gameeditor.dialogue;

import java.util.Locale;

public final class DialogueStorageAdapter {
    public static final String DIALOGUE_SET_KIND = "dialogue_set";
    public static final String GUI_KIND = "gui";

    private DialogueStorageAdapter() {
    }

    /**
     * Examples: "\\sets\\town.JSON" becomes "sets/town", "town/dialogue_set.json" becomes "town",
     * and blank input becomes "default_set".
     */
    public static String normalizeSetPath(String raw) {
        String value = raw == null ? "" : raw.trim().replace('\\', '/');
        while (value.startsWith("/")) value = value.substring(1);
        while (value.contains("..")) value = value.replace("..", ".");
        if (value.isBlank()) return "default_set";
        if (value.toLowerCase(Locale.ROOT).endsWith(".json")) value = value.substring(0, value.length() - 5);
        if (value.endsWith("/dialogue_set")) value = value.substring(0, value.length() - "/dialogue_set".length());
        return value.isBlank() ? "default_set" : value;
    }

    /**
     * Blank input gives ""; otherwise ".json" is added unless the name already ends with it in any
     * letter case.
     */
    public static String ensureJson(String raw) {
        String value = raw == null ? "" : raw.trim().replace('\\', '/');
        if (value.isBlank()) return "";
        return value.toLowerCase(Locale.ROOT).endsWith(".json") ? value : value + ".json";
    }
}
