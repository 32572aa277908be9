/*
 * Keeps the state of a condition-group editor without widgets: a normalized private copy of the
 * group and a selected index. The constructor normalizes the keys, applies type defaults to each
 * condition and clamps the selection. Edits change the copy in place, and result hands out a deep
 * copy, so callers never hold the working object. Adding, duplicating and moving keep the
 * selection on the entry that was touched.
 */
package net.lorvifen.gameeditor.dialogue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;

/** Widget-free condition-group editing state. */
public final class DialogueConditionGroupEditorModel {
    /**
     * The cap is checked by add and duplicateSelected; moves and removals cannot grow the list.
     */
    public static final int MAX_CONDITIONS = 128;

    private final JsonObject group;
    /**
     * Can go stale after edits, so the readers clamp it first into 0..size-1, or to 0 when the
     * list is empty.
     */
    private int selectedIndex;

    public DialogueConditionGroupEditorModel(JsonObject source) {
        group = DialogueConditionGroup.normalizeCopy(source);
        normalizeConditionTypes();
        clampSelection();
    }

    public JsonObject result() { return group.deepCopy(); }

    public boolean enabled() { return DialogueConditionGroup.enabled(group); }
    public void setEnabled(boolean enabled) { group.addProperty(DialogueConditionGroup.ENABLED_KEY, enabled); }

    public String mode() { return DialogueConditionGroup.mode(group); }
    public void setMode(String mode) { group.addProperty(DialogueConditionGroup.MODE_KEY, "or".equalsIgnoreCase(mode) ? "or" : "and"); }
    public void toggleMode() { setMode("and".equals(mode()) ? "or" : "and"); }

    /**
     * Relies on normalizeCopy having stored an array under conditions. insert replaces that array,
     * so a reference from an earlier call stops tracking the group after any insert.
     */
    public JsonArray conditions() { return group.getAsJsonArray(DialogueConditionGroup.CONDITIONS_KEY); }
    public int size() { return conditions().size(); }

    public int selectedIndex() {
        clampSelection();
        return selectedIndex;
    }

    public void select(int index) {
        selectedIndex = index;
        clampSelection();
    }

    public JsonObject selected() {
        clampSelection();
        return conditionAt(selectedIndex);
    }

    public JsonObject conditionAt(int index) {
        if (index < 0 || index >= conditions().size()) return null;
        JsonElement element = conditions().get(index);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    public boolean add() {
        if (size() >= MAX_CONDITIONS) return false;
        conditions().add(DialogueDocument.defaultCondition());
        // The selection jumps to the new last entry.
        selectedIndex = size() - 1;
        return true;
    }

    public boolean duplicateSelected() {
        JsonObject selected = selected();
        if (selected == null || size() >= MAX_CONDITIONS) return false;
        // The copy goes right after the original and becomes selected. For example, duplicating
        // index 1 of three entries leaves four entries with index 2 selected.
        insert(selectedIndex + 1, selected.deepCopy());
        selectedIndex++;
        return true;
    }

    public boolean removeSelected() {
        if (size() == 0) return false;
        // The selection is clamped afterwards, so removing the last entry selects the new last
        // one.
        conditions().remove(selectedIndex);
        clampSelection();
        return true;
    }

    public boolean moveSelected(int delta) {
        if (size() < 2 || delta == 0) return false;
        // Only the sign of delta counts, so each call moves one step. At either end the move is
        // refused.
        int next = Math.max(0, Math.min(size() - 1, selectedIndex + Integer.signum(delta)));
        if (next == selectedIndex) return false;
        JsonElement value = conditions().remove(selectedIndex);
        insert(next, value);
        selectedIndex = next;
        return true;
    }

    /** Accept a gap insertion slot and preserve every condition object. */
    public boolean moveSelectedTo(int insertionIndex) {
        if (size() < 2) return false;
        int sourceIndex = selectedIndex();
        // insertionIndex names a gap between entries (0..size). Removing the source shifts later
        // gaps left by one, so targets after it are decremented. For example, moving index 0 to
        // gap 3 of four entries lands it at index 2, between the old third and fourth. Gap 0 or 1
        // for index 0 changes nothing.
        int targetIndex = Math.max(0, Math.min(size(), insertionIndex));
        if (targetIndex > sourceIndex) targetIndex--;
        if (targetIndex == sourceIndex) return false;
        JsonElement value = conditions().remove(sourceIndex);
        insert(targetIndex, value);
        selectedIndex = targetIndex;
        return true;
    }

    public void setSelectedType(String type) {
        JsonObject selected = selected();
        if (selected == null) return;
        // The type is trimmed and lower-cased, and a blank type is stored as tag.
        String clean = type == null ? "" : type.trim().toLowerCase(Locale.ROOT);
        selected.addProperty("type", clean.isBlank() ? "tag" : clean);
        // The current operator is kept if DialogueConditionPanel.opsFor lists it for this type.
        // Otherwise it is replaced by the first listed one, or by == when the list is empty. Type
        // defaults are applied last.
        String[] operators = DialogueConditionPanel.opsFor(clean);
        String current = DialogueDocument.string(selected, "op", "");
        if (!contains(operators, current)) {
            selected.addProperty("op", operators.length == 0 ? "==" : operators[0]);
        }
        DialogueConditionPanel.applyTypeDefaults(selected);
    }

    public void setSelectedOperator(String operator) {
        JsonObject selected = selected();
        if (selected != null) selected.addProperty("op", operator == null ? "" : operator.trim());
    }

    private void clampSelection() {
        // The upper bound is size - 1 but never below 0, so an empty list gives 0 rather than -1.
        selectedIndex = Math.max(0, Math.min(selectedIndex, Math.max(0, size() - 1)));
    }

    private void normalizeConditionTypes() {
        // Runs once at construction so every loaded condition carries its type defaults before any
        // edit.
        for (JsonElement element : conditions()) {
            if (element != null && element.isJsonObject()) {
                DialogueConditionPanel.applyTypeDefaults(element.getAsJsonObject());
            }
        }
    }

    /**
     * Builds a new array and stores it under conditions. value goes before the element at the
     * clamped index, or at the end when the index equals the size.
     */
    private void insert(int index, JsonElement value) {
        JsonArray current = conditions();
        JsonArray rebuilt = new JsonArray();
        int target = Math.max(0, Math.min(index, current.size()));
        for (int i = 0; i <= current.size(); i++) {
            if (i == target) rebuilt.add(value);
            if (i < current.size()) rebuilt.add(current.get(i));
        }
        group.add(DialogueConditionGroup.CONDITIONS_KEY, rebuilt);
    }

    /**
     * Uses an exact, case-sensitive match, and a null array contains nothing.
     */
    private static boolean contains(String[] values, String expected) {
        if (values == null) return false;
        for (String value : values) if (value != null && value.equals(expected)) return true;
        return false;
    }
}
