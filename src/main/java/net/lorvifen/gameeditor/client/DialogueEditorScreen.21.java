package net.lorvifen.gameeditor.client;

import com.google.gson.JsonArray;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import net.lorvifen.gameeditor.api.client.EditorJsonViewer;
import net.lorvifen.gameeditor.api.client.ServerJsonClientReceiver;
import net.lorvifen.gameeditor.dialogue.DialogueDocument;
import net.lorvifen.gameeditor.dialogue.DialogueListSelection;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Editor screen for dialogue documents. Row and card lists hold hit boxes for the current layout,
 * and drawing re-checks each index against the live JSON.
 */
final class DialogueEditorScreen extends LorvifenEditorScreen implements ServerJsonClientReceiver {
    /**
     * Hit box for one entry of the current node's "choice" array. Position can change after
     * construction, but the index and active flag cannot.
     */
    private static final class ChoiceRow {
        int x;
        int y;
        int width;
        int height;
        final int index;
        final boolean active;

        ChoiceRow(int x, int y, int width, int height, int index, boolean active) {
            this.x = x; this.y = y; this.width = width; this.height = height; this.index = index; this.active = active;
        }
        /**
         * Edges are inclusive, so two rows sharing a border both match a point on it.
         */
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }
        /**
         * The delete button is a 16x16 box inset 6px from the right and 5px from the top. At width
         * 200 it spans x+178..x+194 and y+5..y+21.
         */
        boolean deleteContains(double mouseX, double mouseY) {
            return mouseX >= x + width - 22 && mouseX <= x + width - 6
                && mouseY >= y + 5 && mouseY <= y + 21;
        }
    }

    /**
     * Like ChoiceRow, but the index is only meaningful together with owner, because each owner has
     * its own conditions array.
     */
    private static final class ConditionRow {
        int x;
        int y;
        int width;
        int height;
        final String owner;
        final int index;
        final boolean active;

        ConditionRow(int x, int y, int width, int height, String owner, int index, boolean active) {
            this.x = x; this.y = y; this.width = width; this.height = height; this.owner = owner; this.index = index; this.active = active;
        }
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }
        boolean deleteContains(double mouseX, double mouseY) {
            return mouseX >= x + width - 22 && mouseX <= x + width - 6
                && mouseY >= y + 5 && mouseY <= y + 21;
        }
    }

    /**
     * Maps the pointer's Y to a scroll offset while the file flyout scrollbar is dragged. If the
     * flyout is gone or not listing, the drag is cancelled.
     */
    private void updateFileFlyoutScrollbarDrag(double mouseY) {
        if (fileFlyoutRect == null || !isFileFlyoutListMode()) {
            draggingFileFlyoutScrollbar = false;
            return;
        }
        // The search text is synced first so the entry count below matches the filtered list on
        // screen.
        if ("import".equals(fileFlyoutMode) || "guiSearch".equals(fileFlyoutMode)) selectFlyoutSearch = fieldOr("fileFlyoutSearch", selectFlyoutSearch);
        List<ImportEntry> entries = fileFlyoutEntries();
        if (fileFlyoutUsesJsonViewer()) {
            // Import and guiSearch lists use the JSON viewer layout, so the scroll comes from that
            // helper and the local math below is skipped.
            fileFlyoutScroll = EditorJsonViewer.scrollFromMouse(EditorJsonViewer.layout(editorWidth(), editorHeight()), entries.size(), mouseY, fileFlyoutScrollbarGrabOffsetY);
            refreshCurrentScreenFocus(isFileFlyoutSearchFocused() ? "fileFlyoutSearch" : "");
            return;
        }
        int visible = fileFlyoutVisibleRows(entries.size());
        int maxScroll = Math.max(0, entries.size() - visible);
        // When every entry fits, scroll is pinned to 0 so a shrunken list does not stay scrolled
        // past its end.
        if (maxScroll <= 0) {
            fileFlyoutScroll = 0;
            refreshCurrentScreenFocus(("import".equals(fileFlyoutMode) || "guiSearch".equals(fileFlyoutMode)) && isFileFlyoutSearchFocused() ? "fileFlyoutSearch" : "");
            return;
        }
        int rowY = fileFlyoutRowY();
        int listH = fileFlyoutListHeight(entries.size());
        // Thumb size is proportional to visible/total, with a minimum of 18px. For 6 visible rows
        // of 20 entries in a 144px list, thumbH = 144*6/20 = 43.
        int thumbH = Math.max(18, listH * Math.max(1, visible) / Math.max(visible + maxScroll, 1));
        // At least 1, so the division below cannot be by zero when the thumb fills the track.
        int travel = Math.max(1, listH - thumbH);
        // The grab offset is subtracted so the thumb keeps its position under the cursor instead
        // of jumping its top edge to it.
        int relative = clamp((int) Math.round(mouseY) - rowY - clamp(fileFlyoutScrollbarGrabOffsetY, 0, thumbH), 0, travel);
        // Pixels map linearly to rows. With travel 101 and maxScroll 14, a relative of 50 gives
        // round(700/101) = 7.
        fileFlyoutScroll = clamp(Math.round((float) (relative * maxScroll) / travel), 0, maxScroll);
        refreshCurrentScreenFocus(("import".equals(fileFlyoutMode) || "guiSearch".equals(fileFlyoutMode)) && isFileFlyoutSearchFocused() ? "fileFlyoutSearch" : "");
    }

    /**
     * Distance from the thumb's top to the pointer, recorded when a drag starts. It is 0 when
     * there is nothing to scroll.
     */
    private int fileFlyoutScrollbarGrabOffset(double mouseY) {
        if (fileFlyoutRect == null || !isFileFlyoutListMode()) return 0;
        List<ImportEntry> entries = fileFlyoutEntries();
        if (fileFlyoutUsesJsonViewer()) {
            return EditorJsonViewer.scrollbar(EditorJsonViewer.layout(editorWidth(), editorHeight()), entries.size(), fileFlyoutScroll).grabOffset(mouseY);
        }
        int visible = fileFlyoutVisibleRows(entries.size());
        int maxScroll = Math.max(0, entries.size() - visible);
        if (maxScroll <= 0) return 0;
        int rowY = fileFlyoutRowY();
        int listH = fileFlyoutListHeight(entries.size());
        return listScrollbarGrabOffset(fileFlyoutScroll, rowY, listH, entries.size(), visible, mouseY);
    }

    private int fileFlyoutVisibleRows(int entryCount) {
        if (fileFlyoutUsesJsonViewer()) return EditorJsonViewer.visibleRows(EditorJsonViewer.layout(editorWidth(), editorHeight()));
        // Shows at most 6 rows, and never fewer than 1, even for an empty list.
        return Math.max(1, Math.min(6, entryCount));
    }

    private int fileFlyoutListHeight(int entryCount) {
        if (fileFlyoutUsesJsonViewer()) return EditorJsonViewer.layout(editorWidth(), editorHeight()).listHeight();
        // Rows are 24px tall. The minimum of 24 keeps an empty list one row high.
        return Math.max(24, fileFlyoutVisibleRows(entryCount) * 24);
    }

    private int fileFlyoutRowY() {
        if (fileFlyoutRect == null) return 0;
        // Import and guiSearch take the list top from the viewer layout. Other modes offset from
        // the flyout's top edge.
        if ("import".equals(fileFlyoutMode) || "guiSearch".equals(fileFlyoutMode)) return EditorJsonViewer.layout(editorWidth(), editorHeight()).listY();
        if ("export".equals(fileFlyoutMode)) return fileFlyoutRect.y + 68;
        return fileFlyoutRect.y + 62;
    }

    private boolean fileFlyoutUsesJsonViewer() {
        return "import".equals(fileFlyoutMode) || "guiSearch".equals(fileFlyoutMode);
    }

    private boolean importCardSelected(ImportEntryCard card) {
        // Matches on the path's string form. A null card or path is never selected.
        return card != null && card.path != null && card.path.toString().equals(importSelectedPath);
    }

    private void drawSelectEntryCards(GuiGraphics graphics) {
        for (SelectEntryCard card : selectEntryCards) {
            // Unclipping in finally keeps a failed draw from leaving the clip active for later
            // cards.
            int clip = completeClip(graphics, card);
            try {
                int fill = card.selected ? 0xEE233758 : 0xEE1B222D;
                int border = card.selected ? 0xFF9DC5FF : 0xFF3A3F4A;
                // A false return means the skin did not draw the card, so a flat fill and outline
                // are drawn instead.
                if (!DrmUiSkinRenderer.drawClientListCard(graphics, card.x, card.y, card.width, card.height, card.selected, false)) {
                    graphics.fill(card.x, card.y, card.x + card.width, card.y + card.height, fill);
                    graphics.renderOutline(card.x, card.y, card.width, card.height, border);
                }
                if (isItemSelectKey(selectFlyoutKey)) {
                    DrmUiSkinRenderer.drawClientItemSlot(graphics, card.x + 7, card.y + 4, 18, 18);
                    renderItemIcon(graphics, card.value, card.x + 8, card.y + 5);
                }
                if (isSoundSelectKey(selectFlyoutKey) && soundNamespaceListOpen) {
                    EditorFormStyle.draw(graphics, font, card.x + 4, card.y + 4, 20, 20, "", EditorFormStyle.Role.CHECKBOX, selectedSoundNamespaces.contains(card.value), true, false);
                }
                // The extra selection outline is drawn only when the texture style is off.
                if (card.selected && !ClientUiStyleSettings.current().texture()) graphics.renderOutline(card.x - 2, card.y - 2, card.width + 4, card.height + 4, 0xFF4E8DFF);
            } finally {
                completeUnclip(graphics, clip);
            }
        }
    }

    private void drawSelectFlyoutScrollBar(GuiGraphics graphics) {
    }

    private boolean selectFlyoutScrollbarContains(double mouseX, double mouseY) {
        return false;
    }

    /**
     * Same mapping as the file flyout drag, but over the filtered select values.
     */
    private void updateSelectFlyoutScrollbarDrag(double mouseY) {
        if (selectFlyoutRect == null || selectFlyoutKey == null || selectFlyoutKey.isBlank()) {
            draggingSelectScrollbar = false;
            return;
        }
        // Syncs the search field first so the filtered length matches what is shown.
        syncSelectSearchField();
        String[] values = filteredSelectValues(selectValues(selectFlyoutKey));
        int visible = selectFlyoutVisibleRows(values.length);
        int maxScroll = Math.max(0, values.length - visible);
        if (maxScroll <= 0) {
            selectFlyoutScroll = 0;
            refreshCurrentScreenFocus(isSelectSearchFocused() ? "selectSearch" : "");
            return;
        }
        int rowY = selectFlyoutRowY();
        int listH = selectFlyoutListHeight(values.length);
        int thumbH = Math.max(18, listH * Math.max(1, visible) / Math.max(visible + maxScroll, 1));
        int travel = Math.max(1, listH - thumbH);
        int relative = clamp((int) Math.round(mouseY) - rowY - clamp(selectScrollbarGrabOffsetY, 0, thumbH), 0, travel);
        selectFlyoutScroll = clamp(Math.round((float) (relative * maxScroll) / travel), 0, maxScroll);
        refreshCurrentScreenFocus(isSelectSearchFocused() ? "selectSearch" : "");
    }

    private int selectFlyoutScrollbarGrabOffset(double mouseY) {
        if (selectFlyoutRect == null || selectFlyoutKey == null || selectFlyoutKey.isBlank()) return 0;
        String[] values = filteredSelectValues(selectValues(selectFlyoutKey));
        int visible = selectFlyoutVisibleRows(values.length);
        int maxScroll = Math.max(0, values.length - visible);
        if (maxScroll <= 0) return 0;
        int rowY = selectFlyoutRowY();
        int listH = selectFlyoutListHeight(values.length);
        return listScrollbarGrabOffset(selectFlyoutScroll, rowY, listH, values.length, visible, mouseY);
    }

    /**
     * Computes where the thumb sits for the given scroll and clamps the pointer's offset into it.
     * A press above the thumb gives 0, and one below gives thumbH.
     */
    private int listScrollbarGrabOffset(int scroll, int rowY, int listH, int total, int visible, double mouseY) {
        // Visible is floored at 1 here, so a zero count cannot make maxScroll equal total.
        int maxScroll = Math.max(0, total - Math.max(1, visible));
        if (maxScroll <= 0) return 0;
        int thumbH = Math.max(18, listH * Math.max(1, visible) / Math.max(visible + maxScroll, 1));
        // For scroll 7 of 14, listH 144 and thumbH 43, the thumb top is rowY + 101*7/14 = rowY +
        // 50.
        int thumbY = rowY + (listH - thumbH) * clamp(scroll, 0, maxScroll) / Math.max(1, maxScroll);
        return clamp((int) Math.round(mouseY) - thumbY, 0, thumbH);
    }

    private int selectFlyoutVisibleRows(int valueCount) {
        return Math.max(1, Math.min(6, valueCount));
    }

    private int selectFlyoutRowHeight() {
        return selectFlyoutRowHeight(selectFlyoutKey);
    }

    private int selectFlyoutRowHeight(String key) {
        // Item rows are 30px tall to fit the 18px slot drawn at y+4. Other rows are 24px.
        return isItemSelectKey(key) ? 30 : 24;
    }

    private int selectFlyoutRowY() {
        // Sound lists start lower than other select lists.
        return selectFlyoutRect.y + (isSoundSelectKey(selectFlyoutKey) ? 108 : 66);
    }

    private int selectFlyoutListHeight(int valueCount) {
        // Never less than one row height, even with no values.
        return Math.max(selectFlyoutRowHeight(), selectFlyoutVisibleRows(valueCount) * selectFlyoutRowHeight());
    }

    private void renderItemIcon(GuiGraphics graphics, String itemId, int x, int y) {
        try {
            // tryParse returns null for malformed ids. Unknown ids draw nothing, and runtime
            // errors are swallowed so one bad id cannot break the frame.
            ResourceLocation id = ResourceLocation.tryParse(itemId);
            Item item = id == null ? null : BuiltInRegistries.ITEM.getOptional(id).orElse(null);
            if (item == null) return;
            graphics.renderItem(new ItemStack(item), x, y);
        } catch (RuntimeException ignored) {
        }
    }

    private void drawChoiceRows(GuiGraphics graphics) {
        for (ChoiceRow row : choiceRows) {
            // The live array is read on every draw. Rows whose index has fallen out of range after
            // an edit are skipped rather than throwing.
            JsonArray liveRows = DialogueDocument.array(currentNode(), "choice");
            if (row.index < 0 || row.index >= liveRows.size()) continue;
            int clip = completeClip(graphics, row);
            try {
                int fill = row.active ? 0xEE233758 : 0xCC20242C;
                int border = row.active ? 0xFF9DC5FF : 0xFF3A3F4A;
                if (!DrmUiSkinRenderer.drawClientListCard(graphics, row.x, row.y, row.width, row.height, row.active, false)) {
                    graphics.fill(row.x, row.y, row.x + row.width, row.y + row.height, fill);
                    graphics.renderOutline(row.x, row.y, row.width, row.height, border);
                }
                // The checked state is looked up by the live JSON element, not by the row index.
                EditorFormStyle.draw(graphics, font, row.x + 4, row.y + 4, 20, 20, "", EditorFormStyle.Role.CHECKBOX, checkedRows.contains(liveRows.get(row.index)), true, false);
                if (row.active) graphics.renderOutline(row.x - 2, row.y - 2, row.width + 4, row.height + 4, 0xFF4E8DFF);
            } finally {
                completeUnclip(graphics, clip);
            }
        }
    }

    private void drawRouteRows(GuiGraphics graphics) {
        for (RouteRow row : routeRows) {
            JsonArray liveRows = DialogueDocument.array(currentNode(), "routes");
            if (row.index < 0 || row.index >= liveRows.size()) continue;
            int clip = completeClip(graphics, row);
            try {
                int fill = row.active ? 0xEE233758 : 0xCC20242C;
                int border = row.active ? 0xFF9DC5FF : 0xFF3A3F4A;
                if (!DrmUiSkinRenderer.drawClientListCard(graphics, row.x, row.y, row.width, row.height, row.active, false)) {
                    graphics.fill(row.x, row.y, row.x + row.width, row.y + row.height, fill);
                    graphics.renderOutline(row.x, row.y, row.width, row.height, border);
                }
                EditorFormStyle.draw(graphics, font, row.x + 4, row.y + 4, 20, 20, "", EditorFormStyle.Role.CHECKBOX, checkedRows.contains(liveRows.get(row.index)), true, false);
                if (row.active) graphics.renderOutline(row.x - 2, row.y - 2, row.width + 4, row.height + 4, 0xFF4E8DFF);
            } finally {
                completeUnclip(graphics, clip);
            }
        }
    }

    private void drawConditionRows(GuiGraphics graphics) {
        for (ConditionRow row : conditionRows) {
            // Each row reads the conditions of its own owner, so equal indices from different
            // owners point to different arrays.
            JsonArray liveRows = conditionsForOwner(row.owner);
            if (row.index < 0 || row.index >= liveRows.size()) continue;
            int clip = completeClip(graphics, row);
            try {
                int fill = row.active ? 0xEE233758 : 0xCC1B2028;
                int border = row.active ? 0xFFA7FF70 : 0xFF3A3F4A;
                if (!DrmUiSkinRenderer.drawClientListCard(graphics, row.x, row.y, row.width, row.height, row.active, false)) {
                    graphics.fill(row.x, row.y, row.x + row.width, row.y + row.height, fill);
                    graphics.renderOutline(row.x, row.y, row.width, row.height, border);
                }
                EditorFormStyle.draw(graphics, font, row.x + 4, row.y + 4, 20, 20, "", EditorFormStyle.Role.CHECKBOX, checkedRows.contains(liveRows.get(row.index)), true, false);
                if (row.active) graphics.renderOutline(row.x - 2, row.y - 2, row.width + 4, row.height + 4, 0xFF4E8DFF);
            } finally {
                completeUnclip(graphics, clip);
            }
        }
    }

    private void drawActionRows(GuiGraphics graphics) {
        for (ActionRow row : actionRows) {
            // Actions belong to the selected choice, not to the node.
            JsonArray liveRows = DialogueDocument.array(selectedChoice(), "actions");
            if (row.index < 0 || row.index >= liveRows.size()) continue;
            int clip = completeClip(graphics, row);
            try {
                int fill = row.active ? 0xEE233758 : 0xCC1B2028;
                int border = row.active ? 0xFFA7FF70 : 0xFF3A3F4A;
                if (!DrmUiSkinRenderer.drawClientListCard(graphics, row.x, row.y, row.width, row.height, row.active, false)) {
                    graphics.fill(row.x, row.y, row.x + row.width, row.y + row.height, fill);
                    graphics.renderOutline(row.x, row.y, row.width, row.height, border);
                }
                EditorFormStyle.draw(graphics, font, row.x + 4, row.y + 4, 20, 20, "", EditorFormStyle.Role.CHECKBOX, checkedRows.contains(liveRows.get(row.index)), true, false);
                if (row.active) graphics.renderOutline(row.x - 2, row.y - 2, row.width + 4, row.height + 4, 0xFF4E8DFF);
            } finally {
                completeUnclip(graphics, clip);
            }
        }
    }

    private void drawNodeListDragMarker(GuiGraphics graphics) {
        // A marker appears only once the pointer has moved during a node drag. The first matching
        // row gets it.
        if (!draggingListMoved || !"node".equals(draggingListType)) return;
        for (NodeRow row : nodeRows) {
            if (row.index != draggingListTargetIndex) continue;
            int clip = completeClip(graphics, row);
            try {
                drawListDragMarker(graphics, row.x, row.y, row.width, row.height);
            } finally {
                completeUnclip(graphics, clip);
            }
            return;
        }
    }

    private void drawContentListDragMarker(GuiGraphics graphics) {
        if (!draggingListMoved) return;
        if ("route".equals(draggingListType)) {
            for (RouteRow row : routeRows) {
                if (row.index != draggingListTargetIndex) continue;
                int clip = completeClip(graphics, row);
                try {
                    drawListDragMarker(graphics, row.x, row.y, row.width, row.height);
                } finally {
                    completeUnclip(graphics, clip);
                }
                return;
            }
        } else if ("choice".equals(draggingListType)) {
            for (ChoiceRow row : choiceRows) {
                if (row.index != draggingListTargetIndex) continue;
                int clip = completeClip(graphics, row);
                try {
                    drawListDragMarker(graphics, row.x, row.y, row.width, row.height);
                } finally {
                    completeUnclip(graphics, clip);
                }
                return;
            }
        } else if ("condition".equals(draggingListType)) {
            for (ConditionRow row : conditionRows) {
                // Index alone is ambiguous across owners, so the owner must match as well.
                if (!row.owner.equals(draggingListOwner) || row.index != draggingListTargetIndex) continue;
                int clip = completeClip(graphics, row);
                try {
                    drawListDragMarker(graphics, row.x, row.y, row.width, row.height);
                } finally {
                    completeUnclip(graphics, clip);
                }
                return;
            }
        } else if ("action".equals(draggingListType)) {
            for (ActionRow row : actionRows) {
                if (row.index != draggingListTargetIndex) continue;
                int clip = completeClip(graphics, row);
                try {
                    drawListDragMarker(graphics, row.x, row.y, row.width, row.height);
                } finally {
                    completeUnclip(graphics, clip);
                }
                return;
            }
        }
    }

    private void drawListDragMarker(GuiGraphics graphics, int x, int y, int width, int height) {
        // When moving down, the marker goes below the target row, and otherwise above it. Dragging
        // from 2 to 5 marks the bottom edge of row 5.
        int markerY = draggingListTargetIndex > draggingListFromIndex ? y + height : y;
        EditorListDragUi.drawInsertionMarker(graphics, x, markerY, width);
    }

    private static final class RouteRow {
        int x;
        int y;
        int width;
        int height;
        final int index;
        final boolean active;

        RouteRow(int x, int y, int width, int height, int index, boolean active) {
            this.x = x; this.y = y; this.width = width; this.height = height; this.index = index; this.active = active;
        }
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }

        /**
         * Route rows never report a delete hit.
         */
        boolean deleteContains(double mouseX, double mouseY) {
            return false;
        }
    }

    private static final class SelectEntryCard {
        int x;
        int y;
        int width;
        int height;
        final String value;
        final String display;
        final boolean selected;

        SelectEntryCard(int x, int y, int width, int height, String value, String display, boolean selected) {
            // A null value becomes "", and a null or blank display falls back to the value.
            this.x = x; this.y = y; this.width = width; this.height = height; this.value = value == null ? "" : value; this.display = display == null || display.isBlank() ? this.value : display; this.selected = selected;
        }
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }
    }

    private static final class ImportEntry {
        final String name;
        final Path path;

        ImportEntry(String name, Path path) {
            this.name = name;
            this.path = path;
        }
    }

    private static final class ImportEntryCard {
        int x;
        int y;
        int width;
        int height;
        final String name;
        final Path path;
        final boolean selected;

        ImportEntryCard(int x, int y, int width, int height, String name, Path path, boolean selected) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.name = name;
            this.path = path;
            this.selected = selected;
        }

        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }

        boolean deleteContains(double mouseX, double mouseY) {
            return mouseX >= x + width - 22 && mouseX <= x + width - 6
                && mouseY >= y + 5 && mouseY <= y + 21;
        }
    }

    private BlueprintRect fileFlyoutRect;
    private BlueprintRect selectFlyoutRect;
    private String fileFlyoutMode;
    private int fileFlyoutScroll;
    private String importSelectedPath;
    private String selectFlyoutKey;
    private int selectFlyoutScroll;
    private boolean draggingSelectScrollbar;
    private boolean draggingFileFlyoutScrollbar;
    private int selectScrollbarGrabOffsetY;
    private int fileFlyoutScrollbarGrabOffsetY;
    private String selectFlyoutSearch;
    /**
     * Insertion order is kept.
     */
    private final Set<String> selectedSoundNamespaces = new LinkedHashSet<>();
    private boolean soundNamespaceListOpen;
    /**
     * An empty type and -1 indices mean no list drag is in progress.
     */
    private String draggingListType = "";
    private String draggingListOwner = "";
    private int draggingListFromIndex = -1;
    private int draggingListTargetIndex = -1;
    /**
     * Stays false until the pointer moves, so a plain click shows no insertion marker.
     */
    private boolean draggingListMoved;
    private final List<SelectEntryCard> selectEntryCards = new ArrayList<>();
    private final List<NodeRow> nodeRows = new ArrayList<>();
    private final DialogueListSelection checkedRows = new DialogueListSelection();
    private final List<RouteRow> routeRows = new ArrayList<>();
    private final List<ChoiceRow> choiceRows = new ArrayList<>();
    private final List<ConditionRow> conditionRows = new ArrayList<>();
    private final List<ActionRow> actionRows = new ArrayList<>();
}
