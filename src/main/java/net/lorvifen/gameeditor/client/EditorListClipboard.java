/*
 * Keeps one static clipboard of JSON rows, tagged with a kind string so that a paste only returns
 * rows copied under the same kind. Screens use shortcut to decide whether Ctrl+C/V acts on rows,
 * then targets and copy to save rows, and read and append to paste them.
 */
package net.lorvifen.gameeditor.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.screens.Screen;
import org.lwjgl.glfw.GLFW;

/** Centralizes editor-list row selection and copy/paste behavior. */
final class EditorListClipboard {
    private static String kind = "";
    private static JsonArray snapshot = new JsonArray();

    static boolean shortcut(Screen owner, int keyCode, int modifiers) {
        // Ctrl+C/V act on rows unless a text field has focus.
        if ((keyCode != GLFW.GLFW_KEY_C && keyCode != GLFW.GLFW_KEY_V)
                || (modifiers & GLFW.GLFW_MOD_CONTROL) == 0) return false;
        Object focused = owner.getFocused();
        return !(focused instanceof EditBox) && !(focused instanceof MultiLineEditBox);
    }

    static void copy(String clipboardKind, Iterable<? extends JsonElement> source) {
        JsonArray next = new JsonArray();
        for (JsonElement element : source) {
            if (element != null) next.add(element.deepCopy());
        }
        // Copying nothing leaves the earlier kind and snapshot in place instead of clearing them.
        if (next.size() > 0) {
            kind = clipboardKind;
            snapshot = next;
        }
    }

    static JsonArray read(String clipboardKind) {
        // The copy keeps later edits to pasted rows from changing the stored snapshot, so repeated
        // pastes stay the same.
        return kind.equals(clipboardKind) ? snapshot.deepCopy() : new JsonArray();
    }

    /** Checked rows, or the row at selectedIndex when none are checked. */
    static List<JsonElement> targets(JsonArray rows, Set<JsonElement> checked, int selectedIndex) {
        List<JsonElement> targets = new ArrayList<>();
        // Targets follow the order of rows, not the iteration order of the checked set.
        for (JsonElement row : rows) if (checked.contains(row)) targets.add(row);
        if (targets.isEmpty() && selectedIndex >= 0 && selectedIndex < rows.size()) {
            targets.add(rows.get(selectedIndex));
        }
        return targets;
    }

    static void append(JsonArray rows, JsonArray clipboard, Set<JsonElement> checked) {
        // After a paste, the checked rows are exactly the rows just added.
        checked.clear();
        for (JsonElement row : clipboard) {
            rows.add(row);
            checked.add(row);
        }
    }

    static void toggleAll(JsonArray rows, Set<JsonElement> checked) {
        // With no rows, all is false and the loops change nothing; with three rows and two
        // checked, all becomes false and all three get checked.
        boolean all = rows.size() > 0;
        for (JsonElement row : rows) all &= checked.contains(row);
        for (JsonElement row : rows) {
            if (all) checked.remove(row);
            else checked.add(row);
        }
    }

    private EditorListClipboard() {}
}
