package net.lorvifen.gameeditor.client;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import net.lorvifen.gameeditor.api.client.DrmCustomBackgroundScreen;
import net.lorvifen.gameeditor.api.client.ServerJsonClientReceiver;
import net.lorvifen.gameeditor.faction.CustomNpcFactionAdapter;
import net.lorvifen.gameeditor.faction.FactionSettings;
import net.lorvifen.gameeditor.layout.LabelFlowLayout;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.MultilineTextField;
import net.minecraft.client.gui.components.events.GuiEventListener;

final class FactionEditorScreen extends DrmCustomBackgroundScreen implements ServerJsonClientReceiver {

    private final Map<String, LabelFlowLayout.Rows> fullRowMetrics = new HashMap<>();
    private final EditorOwnerFormFlow fullForms = new EditorOwnerFormFlow();
    private JsonObject draft = FactionSettings.defaults().toJson();
    private JsonArray availableFactions = new JsonArray();
    private boolean dirty;

    private enum PickerPurpose { HOSTILE, STATE_SCOPE }

    private int selectedState;
    private int selectedFaction;
    private int factionScroll;
    private int selectedManagedFaction;
    private boolean factionStateScope;
    /**
     * -1 means no faction is chosen for state scope.
     */
    private int selectedStateFactionId = -1;
    private PickerPurpose factionPickerPurpose = PickerPurpose.HOSTILE;
    private String factionPickerSearch = "";
    private int factionPickerScroll;
    private final Set<Integer> factionPickerSelection = new LinkedHashSet<>();
    private boolean factionOrderDragging, factionOrderDragMoved;
    /**
     * -1 means no drag or no drop slot.
     */
    private int draggedFactionId = -1, factionOrderDropIndex = -1;
    private double factionOrderDragStartX, factionOrderDragStartY;
    private double factionOrderGrabOffsetX, factionOrderGrabOffsetY;
    private int factionOrderDragWidth, factionOrderDragHeight;
    private long lastFactionOrderAutoScrollMs;
    private int guiScroll, settingsScroll, guiScrollbarGrabOffsetY, settingsScrollbarGrabOffsetY;
    private int factionPickerScrollbarGrabOffsetY;
    private boolean guiScrollbarDragging, settingsScrollbarDragging, factionPickerScrollbarDragging;
    private String status = "";
    private ListViewport guiViewport;
    private ListViewport settingsViewport;
    private ListViewport factionPickerViewport;
    private ListViewport factionViewport;

    private record ListScrollbar(int x, int y, int width, int height, int thumbY, int thumbHeight,
                                 boolean visible) {

        /**
         * The hit area reaches 6 px past each side of the bar, so a thin bar is easier to grab.
         */
        private boolean contains(double mouseX, double mouseY) {
            return visible && mouseX >= x - 6 && mouseX <= x + width + 6 && mouseY >= y && mouseY <= y + height;
        }

        private boolean thumbContains(double mouseY) {
            return visible && mouseY >= thumbY && mouseY <= thumbY + thumbHeight;
        }

        /**
         * Clamped so the offset stays inside the thumb.
         */
        private int grabOffset(double mouseY) {
            return clamp((int) Math.round(mouseY) - thumbY, 0, thumbHeight);
        }
    }

    private record FactionCatalog(int id, String name, String color, boolean hidden) {}

    private boolean beginGuiScrollbarDrag(double mouseX, double mouseY) {
        if (guiViewport == null) return false;
        ListScrollbar bar = guiViewport.scrollbar(guiScroll);
        if (!bar.contains(mouseX, mouseY)) return false;
        guiScrollbarDragging = true;
        // Grabbing the thumb keeps the pointer's spot on it. Clicking the track centres the thumb
        // on the pointer and jumps there at once.
        guiScrollbarGrabOffsetY = bar.thumbContains(mouseY)
                ? bar.grabOffset(mouseY)
                : bar.thumbHeight() / 2;
        updateGuiScrollFromMouse(mouseY);
        return true;
    }

    private void updateGuiScrollFromMouse(double mouseY) {
        if (guiViewport != null) guiScroll = guiViewport.scrollFromMouse(
                mouseY, guiScrollbarGrabOffsetY);
    }

    private boolean beginFactionPickerScrollbarDrag(double mouseX, double mouseY) {
        if (factionPickerViewport == null) return false;
        ListScrollbar bar = factionPickerViewport.scrollbar(factionPickerScroll);
        if (!bar.contains(mouseX, mouseY)) return false;
        factionPickerScrollbarDragging = true;
        factionPickerScrollbarGrabOffsetY = bar.thumbContains(mouseY)
                ? bar.grabOffset(mouseY)
                : bar.thumbHeight() / 2;
        updateFactionPickerScrollFromMouse(mouseY);
        return true;
    }

    private void updateFactionPickerScrollFromMouse(double mouseY) {
        if (factionPickerViewport != null) factionPickerScroll = factionPickerViewport.scrollFromMouse(
                mouseY, factionPickerScrollbarGrabOffsetY);
    }

    private boolean beginSettingsScrollbarDrag(double mouseX, double mouseY) {
        if (settingsViewport == null) return false;
        ListScrollbar bar = settingsViewport.scrollbar(settingsScroll);
        if (!bar.contains(mouseX, mouseY)) return false;
        settingsScrollbarDragging = true;
        settingsScrollbarGrabOffsetY = bar.thumbContains(mouseY)
                ? bar.grabOffset(mouseY)
                : bar.thumbHeight() / 2;
        updateSettingsScrollFromMouse(mouseY);
        return true;
    }

    private void updateSettingsScrollFromMouse(double mouseY) {
        if (settingsViewport != null) settingsScroll = settingsViewport.scrollFromMouse(
                mouseY, settingsScrollbarGrabOffsetY);
    }

    private GuiEventListener focusedWidget() { return getFocused(); }

    private boolean isFocusedWidget(GuiEventListener listener) { return getFocused() == listener; }

    /**
     * After focus moves, the form flow is asked to reveal the widget.
     */
    private void invokeFocus(GuiEventListener listener) {
        EditorFocusTraversal.focusWidget(this, children(), listener);
        fullForms.reveal(listener);
    }

    private static boolean invokeMouseClicked(GuiEventListener listener, double mouseX, double mouseY, int button) {
        return listener != null && listener.mouseClicked(mouseX, mouseY, button);
    }

    private static boolean invokeKeyPressed(GuiEventListener listener, int keyCode, int scanCode, int modifiers) {
        return listener != null && listener.keyPressed(keyCode, scanCode, modifiers);
    }

    private static boolean invokeCharTyped(GuiEventListener listener, char codePoint, int modifiers) {
        return listener != null && listener.charTyped(codePoint, modifiers);
    }

    private static boolean invokeMouseDragged(GuiEventListener listener, double mouseX, double mouseY,
            int button, double dragX, double dragY) {
        return listener != null && listener.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    private static boolean invokeMouseReleased(GuiEventListener listener, double mouseX, double mouseY, int button) {
        return listener != null && listener.mouseReleased(mouseX, mouseY, button);
    }

    private static void setBoxResponder(EditBox box, Consumer<String> responder) {
        box.setResponder(responder);
    }

    private static void setBoxMaxLength(EditBox box, int maxLength) {
        box.setMaxLength(maxLength);
    }

    private static void setBoxBordered(EditBox box, boolean bordered) {
        box.setBordered(bordered);
    }

    /**
     * Null is stored as an empty string.
     */
    private static void setBoxValue(EditBox box, String value) {
        box.setValue(value == null ? "" : value);
    }

    private static String getBoxValue(EditBox box) {
        return box == null ? "" : box.getValue();
    }

    private static void setMultilineMaxLength(MultiLineEditBox box, int maxLength) {
        box.setCharacterLimit(maxLength);
    }

    private static void setMultilineValue(MultiLineEditBox box, String value) {
        box.setValue(value == null ? "" : value);
    }

    private static void setMultilineValueListener(MultiLineEditBox box, Consumer<String> listener) {
        box.setValueListener(listener);
    }

    private static String getMultilineValue(MultiLineEditBox box) {
        return box == null ? "" : box.getValue();
    }

    private static MultilineTextField multilineTextField(MultiLineEditBox box) {
        return MultilineEditBoxAccess.textField(box);
    }

    private static String multilineTextValue(MultilineTextField textField) {
        return textField == null ? "" : textField.value();
    }

    private static Iterable<?> multilineTextLines(MultilineTextField textField) {
        return textField == null ? null : textField.iterateLines();
    }

    private static int multilineTextCursor(MultilineTextField textField) {
        return textField == null ? 0 : textField.cursor();
    }

    private static boolean multilineTextHasSelection(MultilineTextField textField) {
        return textField != null && textField.hasSelection();
    }

    private static Object multilineTextSelection(MultilineTextField textField) {
        return textField == null ? null : textField.getSelected();
    }

    private static double multilineScrollAmount(MultiLineEditBox box) {
        return MultilineEditBoxAccess.scrollAmount(box);
    }

    private static int stringViewBegin(Object view) {
        return MultilineEditBoxAccess.beginIndex(view);
    }

    private static int stringViewEnd(Object view) {
        return MultilineEditBoxAccess.endIndex(view);
    }

    /**
     * Falls back to the global profile when state scope is off, when no faction is chosen, or when
     * the override for that faction is missing or not an object.
     */
    private JsonObject activeStateProfile() {
        if (factionStateScope && selectedStateFactionId >= 0) {
            JsonObject overrides = object(draft, "stateOverrides");
            JsonElement value = overrides.get(Integer.toString(selectedStateFactionId));
            return value != null && value.isJsonObject() ? value.getAsJsonObject() : draft;
        }
        return draft;
    }

    /**
     * Checks only that the key is present, not that its value is an object.
     */
    private boolean hasActiveStateOverride() {
        return factionStateScope && selectedStateFactionId >= 0
                && object(draft, "stateOverrides").has(Integer.toString(selectedStateFactionId));
    }

    private void createStateOverride() {
        if (selectedStateFactionId < 0) {
            status = tr("lorvifen.faction_editor.statuses.select_faction_first");
            return;
        }
        // Pending widget edits are synced into draft before the copy, so the new override starts
        // from what is shown on screen.
        syncActiveTab();
        JsonObject profile = new JsonObject();
        profile.addProperty("mode", string(draft, "mode", "native"));
        // Deep copies, so later edits to the override do not change the global states. An existing
        // override for the same id is replaced.
        profile.add("nativeStates", object(draft, "nativeStates").deepCopy());
        profile.add("states", array(draft, "states").deepCopy());
        JsonObject overrides = object(draft, "stateOverrides");
        overrides.add(Integer.toString(selectedStateFactionId), profile);
        draft.add("stateOverrides", overrides);
        // The state list has just been swapped, so the old index may be out of range. It is reset
        // to 0 and the widgets are rebuilt.
        selectedState = 0;
        dirty = true;
        status = tr("lorvifen.faction_editor.statuses.override_created");
        init();
    }

    private void removeStateOverride() {
        if (selectedStateFactionId < 0) return;
        JsonObject overrides = object(draft, "stateOverrides");
        overrides.remove(Integer.toString(selectedStateFactionId));
        draft.add("stateOverrides", overrides);
        selectedState = 0;
        dirty = true;
        status = tr("lorvifen.faction_editor.statuses.override_removed");
        init();
    }

    /**
     * First id in catalog sort order, or -1 when the list is empty.
     */
    private int firstFactionId() {
        return factionCatalog().stream().mapToInt(FactionCatalog::id).findFirst().orElse(-1);
    }

    private String stateScopeFactionLabel() {
        if (selectedStateFactionId < 0) return tr("lorvifen.faction_editor.statuses.select_faction");
        return factionName(selectedStateFactionId) + "  [#" + selectedStateFactionId + "]";
    }

    private String factionName(int factionId) {
        for (FactionCatalog entry : factionCatalog()) if (entry.id == factionId) return entry.name;
        return "Faction " + factionId;
    }

    /**
     * The point values default to 0, 600 and 800 when the entry lacks them.
     */
    private CustomNpcFactionAdapter.FactionDefinition previewFaction(int factionId) {
        for (JsonElement element : availableFactions) {
            if (element == null || !element.isJsonObject()) continue;
            JsonObject faction = element.getAsJsonObject();
            if (integer(faction, "id", -1) != factionId) continue;
            return new CustomNpcFactionAdapter.FactionDefinition(
                    factionId,
                    string(faction, "name", "Preview"),
                    managedFactionColorValue(faction),
                    integer(faction, "defaultPoints", 0),
                    integer(faction, "neutralPoints", 600),
                    integer(faction, "friendlyPoints", 800),
                    bool(faction, "hidden", false));
        }
        // Used when the id is not in availableFactions: thresholds 0/600/800, not hidden.
        return new CustomNpcFactionAdapter.FactionDefinition(
                factionId, "Preview", 0x8DB7FF, 0, 600, 800, false);
    }

    private JsonObject selectedStateObject() {
        JsonArray states = array(activeStateProfile(), "states");
        // An empty state list gets a default Neutral state at 0 points, so there is always a state
        // to select and the clamp below has a valid range.
        if (states.size() == 0) {
            JsonObject state = new JsonObject();
            state.addProperty("id", "neutral");
            state.addProperty("minPoints", 0);
            state.addProperty("name", "Neutral");
            state.addProperty("color", "#D4D4D4");
            state.addProperty("description", "");
            states.add(state);
        }
        selectedState = clamp(selectedState, 0, states.size() - 1);
        return states.get(selectedState).getAsJsonObject();
    }

    private List<Integer> visibleManagedFactionIndexes() {
        List<Integer> indexes = new ArrayList<>();
        for (int index = 0; index < availableFactions.size(); index++) {
            JsonElement element = availableFactions.get(index);
            if (element != null && element.isJsonObject()
                    && !bool(element.getAsJsonObject(), "delete", false)) {
                indexes.add(index);
            }
        }
        return indexes;
    }

    /**
     * selectedManagedFaction is a position among the non-deleted entries, not a raw index into
     * availableFactions. It is clamped here, and null means nothing is visible.
     */
    private JsonObject selectedManagedFaction() {
        List<Integer> indexes = visibleManagedFactionIndexes();
        if (indexes.isEmpty()) return null;
        selectedManagedFaction = clamp(selectedManagedFaction, 0, indexes.size() - 1);
        JsonElement element = availableFactions.get(indexes.get(selectedManagedFaction));
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    /**
     * Name check ignores case and skips entries marked for deletion.
     */
    private boolean managedFactionNameExists(String name) {
        for (JsonElement element : availableFactions) {
            if (element != null && element.isJsonObject()
                    && !bool(element.getAsJsonObject(), "delete", false)
                    && name.equalsIgnoreCase(string(element.getAsJsonObject(), "name", ""))) return true;
        }
        return false;
    }

    /**
     * Accepts "#RRGGBB" or a plain integer and keeps only the low 24 bits. Example: "#FF8000"
     * gives 0xFF8000. Anything unparsable falls back to white.
     */
    private static int managedFactionColorValue(JsonObject faction) {
        JsonElement value = faction == null ? null : faction.get("color");
        if (value == null || value.isJsonNull()) return 0xFFFFFF;
        try {
            String text = value.getAsString().trim();
            if (text.startsWith("#") && text.length() == 7) return Integer.parseInt(text.substring(1), 16) & 0xFFFFFF;
            return value.getAsInt() & 0xFFFFFF;
        } catch (RuntimeException ignored) {
            return 0xFFFFFF;
        }
    }

    private static String managedFactionColor(JsonObject faction) {
        // Always six upper-case hex digits. Example: 255 becomes "#0000FF".
        return String.format(Locale.ROOT, "#%06X", managedFactionColorValue(faction));
    }

    /**
     * The leading '#' is optional and exactly six hex digits are required. Example: "ff8000" gives
     * 0xFF8000, while "#FFF" or null gives the fallback.
     */
    private static int parseColorValue(String value, int fallback) {
        String clean = value == null ? "" : value.trim();
        try {
            if (clean.startsWith("#")) clean = clean.substring(1);
            return clean.length() == 6 ? Integer.parseInt(clean, 16) & 0xFFFFFF : fallback;
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Entries that are not integers are skipped without any error.
     */
    private static String hostileIdsText(JsonObject faction) {
        List<String> ids = new ArrayList<>();
        for (JsonElement element : array(faction, "hostileIds")) {
            try { ids.add(Integer.toString(element.getAsInt())); } catch (RuntimeException ignored) { }
        }
        return String.join(", ", ids);
    }

    /**
     * Ids that are not in the catalog still show, named "Faction N".
     */
    private String hostileFactionSummary(JsonObject faction) {
        List<String> names = new ArrayList<>();
        for (JsonElement element : array(faction, "hostileIds")) {
            try {
                int id = element.getAsInt();
                names.add(factionName(id) + " [#" + id + "]");
            } catch (RuntimeException ignored) { }
        }
        if (names.isEmpty()) {
            return tr("lorvifen.faction_editor.faction_picker.none_selected");
        }
        return tr("lorvifen.faction_editor.faction_picker.selected_count", names.size(), String.join(", ", names));
    }

    /**
     * For HOSTILE picks the faction being edited is left out, so it cannot be made hostile to
     * itself. Selected ids that are not in the catalog still show as hidden "Missing faction"
     * rows, so they can be deselected.
     */
    private List<FactionCatalog> filteredFactionPickerEntries() {
        Map<Integer, FactionCatalog> entries = new LinkedHashMap<>();
        int excludedId = factionPickerPurpose == PickerPurpose.HOSTILE
                ? integer(selectedManagedFaction(), "id", -1)
                : -1;
        for (FactionCatalog entry : factionCatalog()) {
            if (entry.id != excludedId) entries.put(entry.id, entry);
        }
        for (int id : factionPickerSelection) {
            if (id >= 0 && id != excludedId) {
                entries.putIfAbsent(id, new FactionCatalog(
                        id, "Missing faction " + id, "#6E747D", true));
            }
        }
        String query = factionPickerSearch == null ? "" : factionPickerSearch.trim().toLowerCase(Locale.ROOT);
        // A blank query keeps everything. Otherwise the query matches a substring of the
        // lower-cased name or of the decimal id. This list sorts by name, not by the catalog
        // order.
        return entries.values().stream()
                .filter(entry -> query.isBlank()
                        || entry.name.toLowerCase(Locale.ROOT).contains(query)
                        || Integer.toString(entry.id).contains(query))
                .sorted(Comparator.comparing(
                        (FactionCatalog entry) -> entry.name,
                        String.CASE_INSENSITIVE_ORDER)
                        .thenComparingInt(FactionCatalog::id))
                .toList();
    }

    /**
     * Builds the faction list every other view indexes into. Deleted entries and negative ids are
     * dropped, so selectedFaction and drop indexes refer to positions in this list, not in
     * availableFactions.
     */
    private List<FactionCatalog> factionCatalog() {
        Map<Integer, FactionCatalog> result = new LinkedHashMap<>();
        for (JsonElement element : availableFactions) {
            if (element == null || !element.isJsonObject()) continue;
            JsonObject entry = element.getAsJsonObject();
            int id = integer(entry, "id", -1);
            if (id >= 0 && !bool(entry, "delete", false)) {
                result.put(id, new FactionCatalog(id, string(entry, "name", "Faction " + id),
                        managedFactionColor(entry), bool(entry, "hidden", false)));
            }
        }
        // Ids that appear only in presentation or override keys still get a placeholder entry, so
        // their settings stay reachable. putIfAbsent keeps the real name and color when
        // availableFactions already holds that id.
        for (String key : object(draft, "factions").keySet()) {
            int id = parseInt(key, -1);
            if (id >= 0) result.putIfAbsent(id, new FactionCatalog(id, "Faction " + id, "#FFFFFF", false));
        }
        for (String key : object(draft, "stateOverrides").keySet()) {
            int id = parseInt(key, -1);
            if (id >= 0) result.putIfAbsent(id, new FactionCatalog(id, "Faction " + id, "#FFFFFF", false));
        }
        Map<Integer, Integer> explicitOrder = new LinkedHashMap<>();
        JsonElement orderElement = draft.get("factionOrder");
        if (orderElement != null && orderElement.isJsonArray()) {
            int rank = 0;
            for (JsonElement element : orderElement.getAsJsonArray()) {
                try {
                    int id = element.getAsInt();
                    // rank++ runs even when the id is already present, so a duplicate keeps its
                    // first rank and leaves a gap. Entries that are not integers are skipped
                    // without using a rank.
                    if (id >= 0) explicitOrder.putIfAbsent(id, rank++);
                } catch (RuntimeException ignored) { }
            }
        }
        Map<Integer, Integer> legacyOrder = new LinkedHashMap<>();
        JsonObject presentations = object(draft, "factions");
        for (String key : presentations.keySet()) {
            int id = parseInt(key, -1);
            JsonElement element = presentations.get(key);
            if (id >= 0 && element != null && element.isJsonObject()) {
                legacyOrder.put(id, integer(element.getAsJsonObject(), "sortOrder", 0));
            }
        }
        // Sort order: position in the explicit factionOrder array first, and ids missing from it
        // get Integer.MAX_VALUE so they sort after every listed id. Then the older per-faction
        // sortOrder, then the name ignoring case, then the id, so the result is stable. Only
        // relative ranks matter: gaps from duplicate ids are harmless.
        return result.values().stream()
                .sorted(Comparator.comparingInt(
                        (FactionCatalog entry) -> explicitOrder.getOrDefault(entry.id, Integer.MAX_VALUE))
                        .thenComparingInt(entry -> legacyOrder.getOrDefault(entry.id, 0))
                        .thenComparing(entry -> entry.name, String.CASE_INSENSITIVE_ORDER)
                        .thenComparingInt(entry -> entry.id))
                .toList();
    }

    /**
     * Grab offsets and row size are kept so the dragged row can follow the pointer at the spot
     * where it was picked up. A row outside the catalog cancels the drag.
     */
    private void beginFactionOrderDrag(HitRow row, double mouseX, double mouseY) {
        List<FactionCatalog> catalog = factionCatalog();
        int index = row == null ? -1 : row.index;
        if (index < 0 || index >= catalog.size()) {
            cancelFactionOrderDrag();
            return;
        }
        selectedFaction = index;
        factionOrderDragging = true;
        factionOrderDragMoved = false;
        draggedFactionId = catalog.get(index).id;
        factionOrderDropIndex = index;
        factionOrderDragStartX = mouseX;
        factionOrderDragStartY = mouseY;
        factionOrderGrabOffsetX = mouseX - row.x;
        factionOrderGrabOffsetY = mouseY - row.y;
        factionOrderDragWidth = row.width;
        factionOrderDragHeight = row.height;
        lastFactionOrderAutoScrollMs = 0L;
    }

    private void updateFactionOrderDrag(double mouseX, double mouseY) {
        if (!factionOrderDragging || factionViewport == null) return;
        // Auto-scroll the list while the pointer stays near its top or bottom edge.
        long now = System.currentTimeMillis();
        // The auto-scroll edge band is a fifth of the viewport height, held between 10 and 20 px.
        // Examples: height 60 gives 12, height 300 gives 20, height 30 gives 10.
        int edge = Math.min(20, Math.max(10, factionViewport.height() / 5));
        int nextScroll = factionScroll;
        if (mouseY < factionViewport.y() + edge) nextScroll -= 24;
        else if (mouseY >= factionViewport.y() + factionViewport.height() - edge) nextScroll += 24;
        nextScroll = clamp(nextScroll, 0, factionViewport.maxScroll());
        // Scrolls 24 px at most once every 120 ms, so holding the pointer at an edge scrolls at a
        // steady rate instead of once per mouse event. Rows are rebuilt so the metrics below match
        // the new offset.
        if (nextScroll != factionScroll && now - lastFactionOrderAutoScrollMs >= 120L) {
            factionScroll = nextScroll;
            lastFactionOrderAutoScrollMs = now;
            populateCompleteRows();
        }
        List<FactionCatalog> catalog = factionCatalog();
        if (catalog.isEmpty()) {
            factionOrderDropIndex = -1;
            return;
        }
        LabelFlowLayout.Rows metrics = fullRowMetrics.get("factions");
        // The pointer is converted to content coordinates (viewport-relative y plus scroll) before
        // the row lookup.
        int row = metrics == null ? -1 : metrics.at(mouseY - factionViewport.y() + factionScroll);
        factionOrderDropIndex = clamp(row, 0, catalog.size() - 1);
        // No row under the pointer: above the list drops at the first slot, anywhere else drops at
        // the last.
        if (row < 0) factionOrderDropIndex = mouseY < factionViewport.y() ? 0 : catalog.size() - 1;
    }

    private void finishFactionOrderDrag() {
        List<FactionCatalog> catalog = new ArrayList<>(factionCatalog());
        int source = -1;
        for (int index = 0; index < catalog.size(); index++) {
            if (catalog.get(index).id == draggedFactionId) { source = index; break; }
        }
        int target = clamp(factionOrderDropIndex, 0, Math.max(0, catalog.size() - 1));
        int selectedId = draggedFactionId;
        // A press and release with no movement, or a drop on the same slot, leaves factionOrder
        // untouched.
        boolean changed = factionOrderDragMoved && source >= 0 && target >= 0 && source != target;
        if (changed) {
            // Remove first, then insert at target, so the faction ends up at exactly the target
            // position. Example: [A,B,C,D] moving A from 0 to 2 gives [B,C,D] and then [B,C,A,D].
            // If the dragged id no longer exists, source stays -1 and nothing is written.
            FactionCatalog moved = catalog.remove(source);
            catalog.add(clamp(target, 0, catalog.size()), moved);
            writeFactionOrder(catalog);
            status = tr("lorvifen.faction_editor.status.order_changed");
        }
        cancelFactionOrderDrag();
        // Selection follows the dragged faction by id into its new position, not by its old index.
        for (int index = 0; index < catalog.size(); index++) {
            if (catalog.get(index).id == selectedId) { selectedFaction = index; break; }
        }
        init();
    }

}
