package net.lorvifen.gameeditor.client;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import net.lorvifen.gameeditor.api.client.ServerJsonClientReceiver;
import net.lorvifen.gameeditor.dialogue.DialogueConditionGroupEditorModel;
import net.lorvifen.gameeditor.dialogue.DialogueConditionPanel;
import net.lorvifen.gameeditor.dialogue.DialogueDocument;
import net.lorvifen.gameeditor.layout.LabelFlowLayout;
import net.lorvifen.gameeditor.teleporter.TeleporterCommandTiming;
import net.lorvifen.gameeditor.teleporter.TeleporterDocument;
import net.minecraft.client.gui.GuiGraphics;

final class TeleporterEditorScreen extends LorvifenEditorScreen implements ServerJsonClientReceiver {
    private final Map<String, LabelFlowLayout.Rows> fullRowMetrics = new HashMap<>();
    private enum ScrollTarget { NONE, CATEGORY, DESTINATION, INTERACTION_CONDITIONS, DESTINATION_CONDITIONS, COMMANDS, FILE, PICKER }

    private final List<String> setFiles = new ArrayList<>();
    private final List<String> guiFiles = new ArrayList<>();

    private TeleporterDocument draft = TeleporterDocument.defaults();
    private String selectedCategory = "";
    private String selectedDestination = "";
    private int categoryScroll;
    private int destinationScroll;
    private int interactionConditionScroll;
    private int destinationConditionScroll;
    private int commandScroll;
    private boolean dirty;
    private String fileSearch = "";
    private int fileScroll;
    private String status = "";

    private PickerMode pickerMode = PickerMode.NONE;
    private String pickerSearch = "";
    private final Set<String> pickerNamespaces = new LinkedHashSet<>();
    private int pickerScroll;
    private TeleporterDocument pendingCoordinateImport;

    private ListViewport categoryViewport;
    private ListViewport destinationViewport;
    private ListViewport interactionConditionViewport;
    private ListViewport destinationConditionViewport;
    private DragTarget dragTarget = DragTarget.NONE;
    private String draggedEntryId = "";
    private int draggedConditionIndex = -1;
    private int dragDropIndex = -1;
    private double dragStartX;
    private double dragStartY;
    private double dragGrabOffsetX;
    private double dragGrabOffsetY;
    private int dragSourceWidth;
    private int dragSourceHeight;
    private boolean dragMoved;
    private long lastDragAutoScrollMs;

    private enum ConditionScope { INTERACTION, DESTINATION }

    private enum DragTarget {
        NONE,
        CATEGORY,
        DESTINATION,
        INTERACTION_CONDITION,
        DESTINATION_CONDITION
    }

    private int scrollForTarget(ScrollTarget target) {
        return switch (target) {
            case NONE -> 0;
            case CATEGORY -> categoryScroll;
            case DESTINATION -> destinationScroll;
            case INTERACTION_CONDITIONS -> interactionConditionScroll;
            case DESTINATION_CONDITIONS -> destinationConditionScroll;
            case COMMANDS -> commandScroll;
            case FILE -> fileScroll;
            case PICKER -> pickerScroll;
        };
    }

    /**
     * Negative values are stored as 0. NONE has no scroll field, so writes to it are dropped.
     */
    private void setScrollForTarget(ScrollTarget target, int value) {
        int safe = Math.max(0, value);
        switch (target) {
            case CATEGORY -> categoryScroll = safe;
            case DESTINATION -> destinationScroll = safe;
            case INTERACTION_CONDITIONS -> interactionConditionScroll = safe;
            case DESTINATION_CONDITIONS -> destinationConditionScroll = safe;
            case COMMANDS -> commandScroll = safe;
            case FILE -> fileScroll = safe;
            case PICKER -> pickerScroll = safe;
            case NONE -> { }
        }
    }

    /**
     * dragMoved stays false until movement is detected, so a plain click never reorders anything
     * or draws the ghost. The drop index starts at the source row, never below 0.
     */
    private void beginListDrag(DragTarget target, String entryId, int conditionIndex, double mouseX, double mouseY, int sourceIndex) {
        this.dragTarget = target == null ? DragTarget.NONE : target;
        this.draggedEntryId = entryId == null ? "" : entryId;
        this.draggedConditionIndex = conditionIndex;
        this.dragDropIndex = Math.max(0, sourceIndex);
        this.dragStartX = mouseX;
        this.dragStartY = mouseY;
        captureListDragGeometry(mouseX, mouseY, sourceIndex);
        this.dragMoved = false;
        this.lastDragAutoScrollMs = 0L;
    }

    /**
     * dragDropIndex is an insertion slot from 0 to total, not a row index: slot total means after
     * the last row.
     */
    private void updateListDrag(double mouseX, double mouseY) {
        ListViewport viewport = viewportForDrag(dragTarget);
        if (viewport == null) return;
        autoScrollListDrag(viewport, mouseY);
        // The viewport is read again because the auto-scroll step can repopulate the rows.
        viewport = viewportForDrag(dragTarget);
        if (viewport == null) return;

        int scroll = scrollForDrag(dragTarget);
        int total = totalForDrag(dragTarget);
        LabelFlowLayout.Rows metrics = fullRowMetrics.get(fullDragKey(dragTarget));
        int row = metrics == null ? -1 : metrics.at(mouseY - viewport.y() + scroll);
        // Outside every row, or with no row metrics, a pointer above the viewport drops at the
        // start and anything else drops at the end.
        int target = row < 0 ? (mouseY < viewport.y() ? 0 : total) : row;
        // Past the middle of the hovered row, drop after it.
        if (row >= 0 && mouseY >= viewport.y() + metrics.top(row) - scroll + metrics.height(row) / 2.0) target++;
        dragDropIndex = clamp(target, 0, total);
    }

    /**
     * Scrolls by 24 pixels while the pointer is within the edge band, at most once every 120 ms.
     * The band is a fifth of the viewport height, kept between 10 and 20 pixels: a viewport 60
     * high gets 12, one 200 high gets 20.
     */
    private void autoScrollListDrag(ListViewport viewport, double mouseY) {
        long now = System.currentTimeMillis();
        int edge = Math.min(20, Math.max(10, viewport.height() / 5));
        int scroll = scrollForDrag(dragTarget);
        int next = scroll;
        if (mouseY < viewport.y() + edge) next -= 24;
        else if (mouseY >= viewport.y() + viewport.height() - edge) next += 24;
        // This clamp guards the unclamped setScrollForDrag against going past either end.
        next = clamp(next, 0, viewport.maxScroll());
        if (next != scroll && now - lastDragAutoScrollMs >= 120L) {
            setScrollForDrag(dragTarget, next);
            lastDragAutoScrollMs = now;
            populateCompleteRows();
        }
    }

    /**
     * The drag state is cleared before init() so that the rebuild sees no active drag. init() runs
     * even when the order did not change.
     */
    private void finishListDrag() {
        DragTarget target = dragTarget;
        boolean changed = false;
        // Reordering happens only if the pointer actually moved and a drop slot was set.
        if (dragMoved && dragDropIndex >= 0) changed = switch (target) {
            case NONE -> false;
            case CATEGORY -> moveFilteredEntry("categories", draggedEntryId, filteredCategories(), dragDropIndex);
            case DESTINATION -> moveFilteredEntry("destinations", draggedEntryId, filteredDestinations(), dragDropIndex);
            case INTERACTION_CONDITION -> moveCondition(ConditionScope.INTERACTION, draggedConditionIndex, dragDropIndex);
            case DESTINATION_CONDITION -> moveCondition(ConditionScope.DESTINATION, draggedConditionIndex, dragDropIndex);
        };
        cancelListDrag();
        if (changed) {
            dirty = true;
            status = tr("lorvifen.teleporter_editor.status.order_changed");
        }
        init();
    }

    private void cancelListDrag() {
        dragTarget = DragTarget.NONE;
        draggedEntryId = "";
        draggedConditionIndex = -1;
        dragDropIndex = -1;
        dragMoved = false;
    }

    private void renderDraggedListCard(GuiGraphics graphics, int mouseX, int mouseY) {
        // The ghost card is drawn only for a real drag with a captured source size above zero.
        if (!dragMoved || dragTarget == DragTarget.NONE || dragSourceWidth <= 0 || dragSourceHeight <= 0) return;

        EditorListDragUi.drawGhost(
                graphics,
                mouseX,
                mouseY,
                dragGrabOffsetX,
                dragGrabOffsetY,
                dragSourceWidth,
                dragSourceHeight,
                editorWidth(),
                editorHeight(),
                rect -> renderDraggedListCardContents(graphics, rect)
        );
    }

    private void renderDraggedListCardContents(GuiGraphics graphics, EditorListDragUi.GhostRect rect) {
        if (dragTarget == DragTarget.CATEGORY) {
            JsonObject category = filteredCategories().stream()
                    .filter(value -> draggedEntryId.equals(TeleporterDocument.string(value, "id", "")))
                    .findFirst()
                    .orElse(null);
            if (category != null) {
                String id = TeleporterDocument.string(category, "id", "");
                String name = TeleporterDocument.string(category, "name", id);
                // The label width is rounded down to a multiple of 6. For a 100-wide card, (100 -
                // 12) / 6 = 14, giving 84. The floor is 24 before the outer max of 12.
                boundedLabel(graphics, "teleporter.165462", name, rect.x() + 6, rect.y() + 6, Math.max(12, Math.max(4, (rect.width() - 12) / 6) * 6), 24, 0xFFFFFFFF, false);
            }
            return;
        }

        if (dragTarget == DragTarget.DESTINATION) {
            JsonObject destination = filteredDestinations().stream()
                    .filter(value -> draggedEntryId.equals(TeleporterDocument.string(value, "id", "")))
                    .findFirst()
                    .orElse(null);
            if (destination != null) {
                String id = TeleporterDocument.string(destination, "id", "");
                String name = TeleporterDocument.string(destination, "name", id);
                String category = categoryName(TeleporterDocument.string(destination, "categoryId", ""));
                boundedLabel(graphics, "teleporter.166248", name, rect.x() + 7, rect.y() + 5, Math.max(12, Math.max(4, (rect.width() - 16) / 6) * 6), 24, 0xFFFFFFFF, false);
                boundedLabel(graphics, "teleporter.166413", category, rect.x() + 7, rect.y() + 17, Math.max(12, Math.max(4, (rect.width() - 16) / 6) * 6), 24, 0xFFA7FF70, false);
            }
            return;
        }

        ConditionScope scope = dragTarget == DragTarget.INTERACTION_CONDITION ? ConditionScope.INTERACTION : ConditionScope.DESTINATION;
        DialogueConditionGroupEditorModel model = new DialogueConditionGroupEditorModel(conditionGroup(scope));
        JsonObject condition = model.conditionAt(draggedConditionIndex);
        if (condition == null) return;
        String type = DialogueConditionPanel.normalizeType(DialogueDocument.string(condition, "type", "tag"));
        String op = DialogueDocument.string(condition, "op", "==");
        // The card shows the condition's position counted from 1, not the stored index.
        boundedLabel(graphics, "teleporter.167199", (draggedConditionIndex + 1) + "  " + type + "  " + op, rect.x() + 8, rect.y() + 6, Math.max(12, Math.max(8, (rect.width() - 18) / 6) * 6), 24, 0xFFFFFFFF, false);
        String key = conditionKey(condition);
        boundedLabel(graphics, "teleporter.167451", key.isBlank() ? tr("lorvifen.teleporter_editor.conditions.empty_key") : key, rect.x() + 8, rect.y() + 18, Math.max(12, Math.max(8, (rect.width() - 18) / 6) * 6), 24, 0xFFA7FF70, false);
    }

    private boolean moveFilteredEntry(String key, String sourceId, List<JsonObject> filtered, int insertionIndex) {
        JsonArray source = TeleporterDocument.array(draft.root(), key);
        int sourceRaw = rawIndexById(source, sourceId);
        int sourceVisible = visibleIndexById(filtered, sourceId);
        if (sourceRaw < 0 || sourceVisible < 0) return false;

        List<JsonElement> raw = new ArrayList<>();
        for (JsonElement element : source) raw.add(element);
        JsonElement moved = raw.remove(sourceRaw);

        // Map the insertion index in the filtered view back to a position in the full array.
        List<String> remainingIds = new ArrayList<>();
        for (JsonObject entry : filtered) {
            String id = TeleporterDocument.string(entry, "id", "");
            if (!sourceId.equals(id)) remainingIds.add(id);
        }
        // An insertion slot past the source shifts down by one, because the source has already
        // left the list.
        int adjusted = insertionIndex - (sourceVisible < insertionIndex ? 1 : 0);
        adjusted = clamp(adjusted, 0, remainingIds.size());

        int rawInsertion;
        // When the dragged entry is the only visible one, it keeps its own raw position, so the
        // move below reports no change.
        if (remainingIds.isEmpty()) rawInsertion = clamp(sourceRaw, 0, raw.size());
        else if (adjusted >= remainingIds.size()) rawInsertion = rawIndexById(raw, remainingIds.get(remainingIds.size() - 1)) + 1;
        else rawInsertion = rawIndexById(raw, remainingIds.get(adjusted));
        rawInsertion = clamp(rawInsertion, 0, raw.size());
        // sourceRaw is the position before removal and rawInsertion the position after it. When
        // they are equal, re-adding would rebuild the same array.
        if (sourceRaw == rawInsertion) return false;

        raw.add(rawInsertion, moved);
        JsonArray reordered = new JsonArray();
        raw.forEach(reordered::add);
        draft.root().add(key, reordered);
        return true;
    }

    /**
     * Uses the same slot-to-index rule as moveFilteredEntry, over the whole condition array. The
     * moved condition stays selected, and the list scrolls to one row above it, never below 0.
     */
    private boolean moveCondition(ConditionScope scope, int sourceIndex, int insertionIndex) {
        JsonObject group = conditionGroup(scope);
        JsonArray conditions = TeleporterDocument.array(group, "conditions");
        if (sourceIndex < 0 || sourceIndex >= conditions.size()) return false;
        List<JsonElement> values = new ArrayList<>();
        for (JsonElement condition : conditions) values.add(condition);
        JsonElement moved = values.remove(sourceIndex);
        int target = insertionIndex - (sourceIndex < insertionIndex ? 1 : 0);
        target = clamp(target, 0, values.size());
        if (target == sourceIndex) return false;
        values.add(target, moved);
        JsonArray reordered = new JsonArray();
        values.forEach(reordered::add);
        group.add("conditions", reordered);
        setConditionIndex(scope, target);
        setConditionScroll(scope, clamp(target - 1, 0, Math.max(0, reordered.size() - 1)));
        return true;
    }

    /**
     * Entries that are not JSON objects are skipped. Returns -1 when no entry has the id or the
     * array is null.
     */
    private static int rawIndexById(JsonArray values, String id) {
        for (int index = 0; values != null && index < values.size(); index++) {
            JsonElement element = values.get(index);
            if (element != null && element.isJsonObject() && id.equals(TeleporterDocument.string(element.getAsJsonObject(), "id", ""))) return index;
        }
        return -1;
    }

    private static int rawIndexById(List<JsonElement> values, String id) {
        for (int index = 0; values != null && index < values.size(); index++) {
            JsonElement element = values.get(index);
            if (element != null && element.isJsonObject() && id.equals(TeleporterDocument.string(element.getAsJsonObject(), "id", ""))) return index;
        }
        return -1;
    }

    private static int visibleIndexById(List<JsonObject> values, String id) {
        for (int index = 0; values != null && index < values.size(); index++) {
            if (id.equals(TeleporterDocument.string(values.get(index), "id", ""))) return index;
        }
        return -1;
    }

    private ListViewport viewportForDrag(DragTarget target) {
        return switch (target) {
            case NONE -> null;
            case CATEGORY -> categoryViewport;
            case DESTINATION -> destinationViewport;
            case INTERACTION_CONDITION -> interactionConditionViewport;
            case DESTINATION_CONDITION -> destinationConditionViewport;
        };
    }

    private int scrollForDrag(DragTarget target) {
        return switch (target) {
            case NONE -> 0;
            case CATEGORY -> categoryScroll;
            case DESTINATION -> destinationScroll;
            case INTERACTION_CONDITION -> interactionConditionScroll;
            case DESTINATION_CONDITION -> destinationConditionScroll;
        };
    }

    /**
     * Unlike setScrollForTarget this does not clamp, so callers must pass a valid value.
     */
    private void setScrollForDrag(DragTarget target, int value) {
        switch (target) {
            case CATEGORY -> categoryScroll = value;
            case DESTINATION -> destinationScroll = value;
            case INTERACTION_CONDITION -> interactionConditionScroll = value;
            case DESTINATION_CONDITION -> destinationConditionScroll = value;
            case NONE -> { }
        }
    }

    private int totalForDrag(DragTarget target) {
        return switch (target) {
            case NONE -> 0;
            case CATEGORY -> filteredCategories().size();
            case DESTINATION -> filteredDestinations().size();
            case INTERACTION_CONDITION -> new DialogueConditionGroupEditorModel(conditionGroup(ConditionScope.INTERACTION)).size();
            case DESTINATION_CONDITION -> new DialogueConditionGroupEditorModel(conditionGroup(ConditionScope.DESTINATION)).size();
        };
    }

    private JsonObject selectedDestination() { return draft.destination(selectedDestination); }

    private JsonObject selectedCategoryObject() {
        if (selectedCategory == null || selectedCategory.isBlank()) return null;
        for (JsonElement element : draft.categories()) {
            if (element == null || !element.isJsonObject()) continue;
            JsonObject category = element.getAsJsonObject();
            if (selectedCategory.equals(TeleporterDocument.string(category, "id", ""))) return category;
        }
        return null;
    }

    /**
     * Keeps the current destination only while the filter still shows it. Otherwise it falls back
     * to the first filtered entry, or "" when the filter shows none.
     */
    private void ensureSelection() {
        if (selectedDestination() != null && filteredDestinations().contains(selectedDestination())) return;
        List<JsonObject> filtered = filteredDestinations();
        selectedDestination = filtered.isEmpty() ? "" : TeleporterDocument.string(filtered.get(0), "id", "");
    }

    /**
     * Same fallback as ensureSelection, applied to categories.
     */
    private void ensureCategorySelection() {
        JsonObject selected = selectedCategoryObject();
        List<JsonObject> filtered = filteredCategories();
        if (selected != null && filtered.contains(selected)) return;
        selectedCategory = filtered.isEmpty() ? "" : TeleporterDocument.string(filtered.get(0), "id", "");
    }

    /**
     * Matches a case-insensitive substring with Locale.ROOT. A blank search returns every file.
     */
    private List<String> filteredFiles() {
        String needle = fileSearch == null ? "" : fileSearch.trim().toLowerCase(Locale.ROOT);
        return setFiles.stream()
                .filter(path -> needle.isBlank() || path.toLowerCase(Locale.ROOT).contains(needle))
                .toList();
    }

    private record PickerEntry(String value, String label) { }

    /**
     * The search matches labels only, not values. The fixed entries, such as "uncategorized" and
     * "none", are filtered like the rest.
     */
    private List<PickerEntry> pickerEntries() {
        String needle = pickerSearch == null ? "" : pickerSearch.trim().toLowerCase(Locale.ROOT);
        List<PickerEntry> result = new ArrayList<>();
        switch (pickerMode) {
            case GUI -> guiFiles.forEach(path -> result.add(new PickerEntry(path, path)));
            case GLOBAL_LOCK -> addLockEntries(result, false);
            case DESTINATION_LOCK -> addLockEntries(result, true);
            case DESTINATION_CATEGORY -> {
                result.add(new PickerEntry("", tr("lorvifen.teleporter_editor.category_uncategorized")));
                for (JsonElement element : draft.categories()) {
                    if (element == null || !element.isJsonObject()) continue;
                    JsonObject category = element.getAsJsonObject();
                    result.add(new PickerEntry(TeleporterDocument.string(category, "id", ""), TeleporterDocument.string(category, "name", "Category")));
                }
            }
            case COMMAND_TIMING -> {
                for (TeleporterCommandTiming timing : TeleporterCommandTiming.values()) {
                    result.add(new PickerEntry(timing.id(), tr(timing.translationKey())));
                }
            }
            case SOUND -> {
                result.add(new PickerEntry("", tr("lorvifen.teleporter_editor.sound.none")));
                List<String> sounds = new ArrayList<>();
                for (String id : soundIds()) {
                    int separator = id.indexOf(':');
                    // An id with no colon, or one that starts with a colon, counts as the
                    // "minecraft" namespace.
                    String namespace = separator > 0 ? id.substring(0, separator) : "minecraft";
                    // An empty namespace set means every namespace is shown.
                    if (!pickerNamespaces.isEmpty() && !pickerNamespaces.contains(namespace)) continue;
                    sounds.add(id);
                }
                // Sounds are sorted by id. The "none" entry was added first and stays at the top.
                sounds.sort(String.CASE_INSENSITIVE_ORDER);
                sounds.forEach(id -> result.add(new PickerEntry(id, id)));
            }
            case IMPORT_COORDINATE -> {
                if (pendingCoordinateImport != null) {
                    for (JsonElement element : pendingCoordinateImport.destinations()) {
                        if (element == null || !element.isJsonObject()) continue;
                        JsonObject destination = element.getAsJsonObject();
                        result.add(new PickerEntry(TeleporterDocument.string(destination, "id", ""), TeleporterDocument.string(destination, "name", "Destination")));
                    }
                }
            }
            default -> {
            }
        }
        if (needle.isBlank()) return result;
        return result.stream().filter(entry -> entry.label().toLowerCase(Locale.ROOT).contains(needle)).toList();
    }

    private void addLockEntries(List<PickerEntry> entries, boolean includeInherit) {
        // Only destinations get "inherit"; the global lock has nothing to inherit from.
        if (includeInherit) entries.add(new PickerEntry("inherit", tr("lorvifen.teleporter_editor.lock.inherit")));
        entries.add(new PickerEntry("visible", tr("lorvifen.teleporter_editor.lock.visible")));
        entries.add(new PickerEntry("dimmed", tr("lorvifen.teleporter_editor.lock.dimmed")));
        entries.add(new PickerEntry("hidden", tr("lorvifen.teleporter_editor.lock.hidden")));
        entries.add(new PickerEntry("unknown", tr("lorvifen.teleporter_editor.lock.unknown")));
        entries.add(new PickerEntry("custom", tr("lorvifen.teleporter_editor.lock.custom")));
    }
}
