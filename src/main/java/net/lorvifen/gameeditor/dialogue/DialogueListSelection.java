/*
 * Tracks which JSON rows the user has checked, by object identity rather than content. Two rows
 * with equal content are checked separately, and a mark applies only to that exact JsonElement
 * instance. Supports toggling one row or a whole list and deleting checked rows while keeping
 * track of the active row. copyTo carries marks over to a deep copy by walking both trees in
 * parallel.
 */
package net.lorvifen.gameeditor.dialogue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

public final class DialogueListSelection {
    /**
     * An identity set because JsonElement.equals compares content, which would merge equal rows.
     */
    private final Set<JsonElement> checked = Collections.newSetFromMap(new IdentityHashMap<>());

    public boolean contains(JsonElement row) {
        return checked.contains(row);
    }

    public void toggle(JsonElement row) {
        if (!checked.add(row)) {
            checked.remove(row);
        }
    }

    public boolean any(JsonArray rows) {
        for (JsonElement row : rows) {
            if (contains(row)) {
                return true;
            }
        }
        return false;
    }

    /**
     * An empty list gives false, so toggleAll on an empty list changes nothing.
     */
    public boolean all(JsonArray rows) {
        if (rows.isEmpty()) {
            return false;
        }
        for (JsonElement row : rows) {
            if (!contains(row)) {
                return false;
            }
        }
        return true;
    }

    /**
     * If every row is checked, all are unchecked; otherwise every row is checked, including those
     * already checked.
     */
    public void toggleAll(JsonArray rows) {
        boolean clear = all(rows);
        for (JsonElement row : rows) {
            if (clear) {
                checked.remove(row);
            } else {
                checked.add(row);
            }
        }
    }

    /**
     * Walks backwards so a removal does not shift rows not yet visited. It returns where the
     * active row now sits, or, if that row was deleted or the index was out of range, the old
     * index clamped to the new size. Example: rows A,B,C,D, active 2 (C), B and C checked, leaves
     * A,D and returns min(2, 1) = 1. If every row goes, max(0, min(i, -1)) gives 0.
     */
    public int delete(JsonArray rows, int activeIndex) {
        JsonElement active = activeIndex >= 0 && activeIndex < rows.size() ? rows.get(activeIndex) : null;
        for (int i = rows.size() - 1; i >= 0; i--) {
            if (checked.remove(rows.get(i))) {
                rows.remove(i);
            }
        }
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i) == active) {
                return i;
            }
        }
        return Math.max(0, Math.min(activeIndex, rows.size() - 1));
    }

    /**
     * Any element checked in this selection marks its counterpart in target; target may be this
     * same selection. Object members are matched by key and array items by position up to the
     * shorter length. Where the shapes differ, descent stops at that point.
     */
    public void copyTo(DialogueListSelection target, JsonElement source, JsonElement copy) {
        if (source == null || copy == null) {
            return;
        }
        if (contains(source)) {
            target.checked.add(copy);
        }
        if (source.isJsonObject() && copy.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : source.getAsJsonObject().entrySet()) {
                copyTo(target, entry.getValue(), copy.getAsJsonObject().get(entry.getKey()));
            }
        } else if (source.isJsonArray() && copy.isJsonArray()) {
            JsonArray from = source.getAsJsonArray();
            JsonArray to = copy.getAsJsonArray();
            for (int i = 0; i < Math.min(from.size(), to.size()); i++) {
                copyTo(target, from.get(i), to.get(i));
            }
        }
    }
}
