package net.lorvifen.gameeditor.remnant;

import java.util.Locale;

import net.lorvifen.gameeditor.dialogue.DialogueEditorSelection;
import net.lorvifen.gameeditor.dialogue.DialogueStorageAdapter;

/**
 * File-name and selection helpers shared by the Remnant_Msg editor, its storage adapter and its
 * mapper.
 */
public final class RemnantMsgEditorController {
    private RemnantMsgEditorController() {
    }

    /**
     * Trims and drops one ".json" suffix in any case: " Intro.JSON " gives "Intro". Null gives "".
     */
    public static String stripJson(String value) {
        String clean = value == null ? "" : value.trim();
        return clean.toLowerCase(Locale.ROOT).endsWith(".json") ? clean.substring(0, clean.length() - 5) : clean;
    }

    /**
     * Same rule as dialogue files: backslashes become slashes, ".json" is appended when missing,
     * and blank input stays "".
     */
    public static String ensureJson(String value) {
        return DialogueStorageAdapter.ensureJson(value);
    }

    /** Clamps a list selection into 0..count-1, and gives 0 for an empty list. */
    public static int clampIndex(int index, int count) {
        return DialogueEditorSelection.clampIndex(index, count);
    }
}
