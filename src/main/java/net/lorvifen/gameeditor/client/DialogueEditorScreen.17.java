package net.lorvifen.gameeditor.client;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.api.client.EditorMultilineScrollbar;
import net.lorvifen.gameeditor.api.client.ServerJsonClientReceiver;
import net.lorvifen.gameeditor.dialogue.DialogueDocument;
import net.lorvifen.gameeditor.dialogue.DialogueListSelection;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;

final class DialogueEditorScreen extends LorvifenEditorScreen implements ServerJsonClientReceiver {
    private final DialogueDocument draft;
    private final List<NodeRow> nodeRows = new ArrayList<>();
    private final DialogueListSelection checkedRows = new DialogueListSelection();
    private final List<RouteRow> routeRows = new ArrayList<>();
    private final List<ChoiceRow> choiceRows = new ArrayList<>();
    private final List<ConditionRow> conditionRows = new ArrayList<>();
    private final List<ActionRow> actionRows = new ArrayList<>();
    private final Map<String, MultiLineEditBox> multilineBoxes = new HashMap<>();
    private final EditorTextAlignmentControl textAlignment = new EditorTextAlignmentControl();
    private boolean draggingChoicePulsePalette;
    private boolean draggingNodeTextSelection;
    private final LinkedHashSet<String> selectedNodeNames = new LinkedHashSet<>();
    private boolean draggingNodeSelection;
    private String clipboardList = "";
    private String clipboardOwner = "";
    private int page;
    private int routeIndex;
    private int choiceIndex;
    private int actionIndex;
    private boolean setsCollapsed;
    private boolean draggingSelectScrollbar;
    private boolean draggingFileFlyoutScrollbar;
    private int selectScrollbarGrabOffsetY;
    private int fileFlyoutScrollbarGrabOffsetY;
    private String draggingBlueprintName = "";
    private boolean blueprintDragMoved;
    private String draggingListType = "";
    private String draggingListOwner = "";
    private int draggingListFromIndex = -1;
    private int draggingListTargetIndex = -1;
    private double draggingListStartX;
    private double draggingListStartY;
    private double draggingListGrabOffsetX;
    private double draggingListGrabOffsetY;
    private boolean draggingPageScrollbar;
    private int pageScrollbarGrabOffsetY;
    private int sidebarWidthPreference;
    private boolean draggingSidebarResize;
    private int sidebarResizeGrabOffsetX;
    private boolean sidebarResizeHasPendingNodeName;
    private String sidebarResizePendingNodeName = "";

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (EditorDropdownLayer.release(this)) return true;
        return handleMouseReleased(mouseX, mouseY, button);
    }

    private boolean handleMouseReleased(double mouseX, double mouseY, int button) {
        boolean releasedField = false;
        // Every box is released, not just the first that reports a hit; `|=` does not
        // short-circuit, so each box can end its own scrollbar drag.
        for (MultiLineEditBox box : multilineBoxes.values()) {
            releasedField |= EditorMultilineScrollbar.released(box, button);
        }
        if (releasedField) return true;
        if (button == 0 && draggingChoicePulsePalette) {
            draggingChoicePulsePalette = false;
            return true;
        }
        // The checks above don't use the pointer, so raw coordinates are fine there; everything
        // below works in editor coordinates.
        mouseX = toEditorMouse(mouseX);
        mouseY = toEditorMouse(mouseY);
        if (textAlignment.releaseFlyout(button)) return true;
        if (completeRelease(button)) return true;
        // Ending a resize takes one last update at the release position, then clears the drag
        // state before saving. A failed save only shows a status; the drag still ends and the
        // release is consumed.
        if (button == 0 && draggingSidebarResize) {
            updateSidebarResize(mouseX, true);
            draggingSidebarResize = false;
            sidebarResizeGrabOffsetX = 0;
            sidebarResizeHasPendingNodeName = false;
            sidebarResizePendingNodeName = "";
            try {
                DialogueEditorUiState.saveSidebarWidth(gameDirectory(), sidebarWidthPreference);
            } catch (IOException e) {
                showStatus(LorvifenGameEditorText.translateOrFallback(
                        "lorvifen_rpg_maker.editor.dialogue.sidebar_save_failed",
                        "Could not save dialogue sidebar width."));
            }
            return true;
        }
        // The release position is applied before finishing, so the final pointer move counts
        // toward the selection.
        if (button == 0 && draggingNodeSelection) {
            updateNodeSelectionDrag(mouseX, mouseY);
            finishNodeSelectionDrag();
            return true;
        }
        // An active list drag is marked only by a non-blank type, which `clearListDrag` resets to
        // "".
        if (button == 0 && !draggingListType.isBlank()) {
            updateListDrag(mouseX, mouseY);
            finishListDrag();
            return true;
        }
        // Whenever the node text box exists, the release is consumed even if the box ignores it,
        // so it does not reach other widgets.
        if (button == 0 && draggingNodeTextSelection) {
            MultiLineEditBox box = multilineBoxes.get("nodeText");
            boolean handledByBox = box != null && invokeMouseReleased(box, mouseX, mouseY, button);
            draggingNodeTextSelection = false;
            return handledByBox || box != null;
        }
        if (button == 0 && draggingSelectScrollbar) {
            draggingSelectScrollbar = false;
            selectScrollbarGrabOffsetY = 0;
            return true;
        }
        if (button == 0 && draggingFileFlyoutScrollbar) {
            draggingFileFlyoutScrollbar = false;
            fileFlyoutScrollbarGrabOffsetY = 0;
            return true;
        }
        if (button == 0 && draggingPageScrollbar) {
            draggingPageScrollbar = false;
            pageScrollbarGrabOffsetY = 0;
            return true;
        }
        // Blueprint drags exist only on page 6, and the page is rebuilt whether or not the node
        // moved.
        if (button == 0 && page == 6 && !draggingBlueprintName.isBlank()) {
            String releasedNode = draggingBlueprintName;
            draggingBlueprintName = "";
            // A click without dragging selects the node.
            if (!blueprintDragMoved) {
                draft.root().addProperty("current", releasedNode);
            }
            blueprintDragMoved = false;
            reopen(6);
            return true;
        }
        Layout l = layout();
        boolean inContentBody = insideContentBody(mouseX, mouseY, l);
        // Scrollable widgets get the release only while the pointer is inside the content body.
        // The first widget that handles it wins.
        for (GuiEventListener listener : children()) {
            if (isScrollableWidget(listener, l) && !inContentBody
                    || !invokeMouseReleased(listener, mouseX, mouseY, button)) continue;
            return true;
        }
        return false;
    }

    /**
     * Ignored while sets are collapsed or a modal overlay is open. The press that selects a node
     * also starts a possible reorder drag of that row.
     */
    private boolean handleNodeRowClick(double mouseX, double mouseY) {
        if (setsCollapsed || hasModalOverlay()) return false;
        for (NodeRow row : nodeRows) {
            if (!completeAllows(row, mouseX, mouseY) || !row.contains(mouseX, mouseY)) continue;
            // Runs before "current" changes, while the visible fields still belong to the
            // previously selected node.
            syncVisibleFields();
            selectedNodeNames.clear();
            draft.root().addProperty("current", row.name);
            resetNestedSelection();
            beginListDrag("node", "", row.index, mouseX, mouseY);
            init();
            return true;
        }
        return false;
    }

    private boolean handleChoiceRowClick(double mouseX, double mouseY) {
        if (page != 3) return false;
        if (!insideContentBody(mouseX, mouseY, layout())) return false;
        for (ChoiceRow row : choiceRows) {
            if (!completeAllows(row, mouseX, mouseY) || !row.contains(mouseX, mouseY)) continue;
            clipboardList = "choice";
            syncVisibleFields();
            // The leftmost strip of a row toggles its checkbox.
            if (mouseX < row.x + 28) {
                // The toggled key is the JSON element itself, not its index.
                checkedRows.toggle(DialogueDocument.array(currentNode(), "choice").get(row.index));
                init();
                return true;
            }
            // Selecting a row does not rebuild the screen; the rebuild comes from `finishListDrag`
            // on release.
            choiceIndex = row.index;
            beginListDrag("choice", "", row.index, mouseX, mouseY);
            return true;
        }
        return false;
    }

    private boolean handleRouteRowClick(double mouseX, double mouseY) {
        if (page != 2) return false;
        if (!insideContentBody(mouseX, mouseY, layout())) return false;
        for (RouteRow row : routeRows) {
            if (!completeAllows(row, mouseX, mouseY) || !row.contains(mouseX, mouseY)) continue;
            clipboardList = "route";
            syncVisibleFields();
            // The same 28-pixel checkbox strip as choice rows.
            if (mouseX < row.x + 28) {
                checkedRows.toggle(DialogueDocument.array(currentNode(), "routes").get(row.index));
                init();
                return true;
            }
            routeIndex = row.index;
            beginListDrag("route", "", row.index, mouseX, mouseY);
            return true;
        }
        return false;
    }

    private boolean handleConditionRowClick(double mouseX, double mouseY) {
        if (!insideContentBody(mouseX, mouseY, layout())) return false;
        for (ConditionRow row : conditionRows) {
            if (!completeAllows(row, mouseX, mouseY) || !row.contains(mouseX, mouseY)) continue;
            clipboardList = "condition";
            // Condition lists are kept per owner, so the owner is recorded along with the list
            // type.
            clipboardOwner = row.owner;
            syncVisibleFields();
            if (mouseX < row.x + 28) {
                checkedRows.toggle(conditionsForOwner(row.owner).get(row.index));
                init();
                return true;
            }
            setConditionIndex(row.owner, row.index);
            beginListDrag("condition", row.owner, row.index, mouseX, mouseY);
            return true;
        }
        return false;
    }

    private boolean handleActionRowClick(double mouseX, double mouseY) {
        if (actionRows.isEmpty()) return false;
        if (!insideContentBody(mouseX, mouseY, layout())) return false;
        JsonObject choice = selectedChoice();
        // Without a selected choice there is no action list, so action clicks pass through.
        if (choice == null) return false;
        JsonArray actions = DialogueDocument.array(choice, "actions");
        for (ActionRow row : actionRows) {
            if (!completeAllows(row, mouseX, mouseY) || !row.contains(mouseX, mouseY)) continue;
            clipboardList = "action";
            syncVisibleFields();
            if (mouseX < row.x + 28) {
                checkedRows.toggle(actions.get(row.index));
                init();
                return true;
            }
            actionIndex = row.index;
            beginListDrag("action", "", row.index, mouseX, mouseY);
            return true;
        }
        return false;
    }

    /**
     * Null type or owner becomes "" and negative indexes become 0. The start point feeds the
     * activation threshold in `updateListDrag`. The grab offset keeps the dragged row at the same
     * spot under the pointer. Without a source rectangle the ghost falls back to 120 by 30.
     */
    private void beginListDrag(String type, String owner, int index, double mouseX, double mouseY) {
        draggingListType = type == null ? "" : type;
        draggingListOwner = owner == null ? "" : owner;
        draggingListFromIndex = Math.max(0, index);
        draggingListTargetIndex = Math.max(0, index);
        draggingListStartX = mouseX;
        draggingListStartY = mouseY;
        BlueprintRect source = draggedListSourceRect();
        draggingListGrabOffsetX = source == null ? 0.0 : mouseX - source.x;
        draggingListGrabOffsetY = source == null ? 0.0 : mouseY - source.y;
        draggingListWidth = source == null ? 120 : source.width;
        draggingListHeight = source == null ? 30 : source.height;
        draggingListMoved = false;
    }

    private void updateListDrag(double mouseX, double mouseY) {
        // Nothing moves until the pointer passes the activation threshold. Once passed, the drag
        // stays moved even if the pointer returns.
        if (!draggingListMoved && EditorListDragUi.activated(
                draggingListStartX, draggingListStartY, mouseX, mouseY)) {
            draggingListMoved = true;
        }
        if (!draggingListMoved) return;
        String listKey = "condition".equals(draggingListType) ? "condition" : draggingListType;
        FlowList list = completeLists.get(listKey);
        if (list != null) {
            // Auto-scroll the list while the pointer is near its top or bottom edge.
            int top = list.actual.y(), bottom = top + list.actual.height();
            // Within 12 pixels of the list's top edge the list scrolls by +0.5, and near the
            // bottom edge by -0.5. The wheel position is clamped into rows top..bottom-1 so the
            // event lands inside the list.
            if (mouseY < top + 12 || mouseY > bottom - 12) {
                list.rows.wheel(list.actual.x() + 8,
                        Math.max(top, Math.min(bottom - 1, mouseY)),
                        mouseY < top + 12 ? 0.5 : -0.5);
                list.update();
            }
        }
        int target = switch (draggingListType) {
            case "node" -> nodeDropTarget(mouseY);
            case "route" -> routeDropTarget(mouseY);
            case "choice" -> choiceDropTarget(mouseY);
            case "condition" -> conditionDropTarget(mouseY, draggingListOwner);
            case "action" -> actionDropTarget(mouseY);
            default -> -1;
        };
        // A result of -1 (no visible row) keeps the previous target instead of resetting it.
        if (target >= 0) draggingListTargetIndex = target;
    }

    private void finishListDrag() {
        // State is copied and cleared before the move, so the rebuild in `reopen` sees no active
        // drag.
        String type = draggingListType;
        String owner = draggingListOwner;
        int from = draggingListFromIndex;
        int target = draggingListTargetIndex;
        // A drag that never passed the threshold, or that ends on its start row, changes nothing
        // but still rebuilds the page.
        boolean moved = draggingListMoved && from != target;
        clearListDrag();
        if (moved) {
            switch (type) {
                case "node" -> moveNode(from, target);
                case "route" -> {
                    JsonArray routes = DialogueDocument.array(currentNode(), "routes");
                    moveJsonArrayElement(routes, from, target);
                    // The selection follows the moved element to its new index.
                    routeIndex = clampIndex(target, routes.size());
                }
                case "choice" -> {
                    JsonArray choices = DialogueDocument.array(currentNode(), "choice");
                    moveJsonArrayElement(choices, from, target);
                    choiceIndex = clampIndex(target, choices.size());
                }
                case "condition" -> {
                    JsonArray conditions = conditionsForOwner(owner);
                    moveJsonArrayElement(conditions, from, target);
                    setConditionIndex(owner, clampIndex(target, conditions.size()));
                }
                case "action" -> {
                    JsonObject choice = selectedChoice();
                    if (choice != null) {
                        JsonArray actions = DialogueDocument.array(choice, "actions");
                        moveJsonArrayElement(actions, from, target);
                        actionIndex = clampIndex(target, actions.size());
                    }
                }
                default -> {
                }
            }
        }
        reopen(page);
    }

    private void clearListDrag() {
        draggingListType = "";
        draggingListOwner = "";
        draggingListFromIndex = -1;
        draggingListTargetIndex = -1;
        draggingListStartX = 0.0;
        draggingListStartY = 0.0;
        draggingListGrabOffsetX = 0.0;
        draggingListGrabOffsetY = 0.0;
        draggingListWidth = 0;
        draggingListHeight = 0;
        draggingListMoved = false;
    }

    /**
     * Does nothing for an out-of-range source or fewer than two nodes. The target is clamped after
     * removal. Example: [a,b,c], from 0 to 2: removing a gives [b,c], the target stays 2, and the
     * result is [b,c,a].
     */
    private void moveNode(int from, int target) {
        List<String> names = new ArrayList<>(nodeNames());
        if (from < 0 || from >= names.size() || names.size() < 2) return;
        String movedName = names.remove(from);
        int destination = clamp(target, 0, names.size());
        names.add(destination, movedName);
        // Rebuild the nodes object so its key order follows the new order.
        JsonObject existing = draft.nodes();
        JsonObject ordered = new JsonObject();
        for (String name : names) {
            JsonElement value = existing.get(name);
            if (value != null) ordered.add(name, value);
        }
        draft.root().add("nodes", ordered);
        draft.root().addProperty("current", movedName);
    }

    /**
     * Reorders the same array in place rather than replacing it, so any other reference to this
     * array sees the new order. Example: [x,y,z], from 2 to 0 gives [z,x,y].
     */
    private void moveJsonArrayElement(JsonArray array, int from, int target) {
        if (array == null || from < 0 || from >= array.size() || array.size() < 2) return;
        List<JsonElement> values = new ArrayList<>(array.size());
        for (JsonElement value : array) values.add(value);
        JsonElement moved = values.remove(from);
        values.add(clamp(target, 0, values.size()), moved);
        while (array.size() > 0) array.remove(array.size() - 1);
        for (JsonElement value : values) array.add(value);
    }

    /**
     * Rows scrolled fully outside their list viewport are skipped. The first visible row is the
     * default target, and each later row whose midpoint is at or above the pointer replaces it.
     * Example: rows at y 0, 30, 60 with height 30 and pointer y 50: the target goes 0, then 1
     * (midpoint 45), and stays 1 (midpoint 75).
     */
    private int nodeDropTarget(double mouseY) {
        int target = -1;
        for (NodeRow row : nodeRows) {
            FlowList viewport = rowOwners.get(row);
            if (viewport != null && (row.y + row.height <= viewport.actual.y()
                    || row.y >= viewport.actual.y() + viewport.actual.height())) continue;
            if (target >= 0 && !(mouseY >= row.y + row.height / 2.0)) continue;
            target = row.index;
        }
        return target;
    }

    private int routeDropTarget(double mouseY) {
        int target = -1;
        for (RouteRow row : routeRows) {
            FlowList viewport = rowOwners.get(row);
            if (viewport != null && (row.y + row.height <= viewport.actual.y()
                    || row.y >= viewport.actual.y() + viewport.actual.height())) continue;
            if (target >= 0 && !(mouseY >= row.y + row.height / 2.0)) continue;
            target = row.index;
        }
        return target;
    }

    private int choiceDropTarget(double mouseY) {
        int target = -1;
        for (ChoiceRow row : choiceRows) {
            FlowList viewport = rowOwners.get(row);
            if (viewport != null && (row.y + row.height <= viewport.actual.y()
                    || row.y >= viewport.actual.y() + viewport.actual.height())) continue;
            if (target >= 0 && !(mouseY >= row.y + row.height / 2.0)) continue;
            target = row.index;
        }
        return target;
    }

    /**
     * Only rows of the dragged owner count, so a condition cannot be dropped into another owner's
     * list.
     */
    private int conditionDropTarget(double mouseY, String owner) {
        int target = -1;
        for (ConditionRow row : conditionRows) {
            FlowList viewport = rowOwners.get(row);
            if (viewport != null && (row.y + row.height <= viewport.actual.y()
                    || row.y >= viewport.actual.y() + viewport.actual.height()) || !row.owner.equals(owner)) continue;
            if (target >= 0 && !(mouseY >= row.y + row.height / 2.0)) continue;
            target = row.index;
        }
        return target;
    }

    private int actionDropTarget(double mouseY) {
        int target = -1;
        for (ActionRow row : actionRows) {
            FlowList viewport = rowOwners.get(row);
            if (viewport != null && (row.y + row.height <= viewport.actual.y()
                    || row.y >= viewport.actual.y() + viewport.actual.height())) continue;
            if (target >= 0 && !(mouseY >= row.y + row.height / 2.0)) continue;
            target = row.index;
        }
        return target;
    }

    private static final class Layout {
        final int left, top, width, height, sidebarWidth, mainX, mainWidth;

        Layout(int left, int top, int width, int height, int sidebarWidth, int mainX, int mainWidth) {
            this.left = left;
            this.top = top;
            this.width = width;
            this.height = height;
            this.sidebarWidth = sidebarWidth;
            this.mainX = mainX;
            this.mainWidth = mainWidth;
        }
    }

    /**
     * Position and size are mutable, while `index` is the row's fixed position in its JSON list.
     */
    private static final class NodeRow {
        int x, y, width, height;
        final int index;
        final String name;
        final boolean active;

        NodeRow(int x, int y, int width, int height, int index, String name, boolean active) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.index = index;
            this.name = name == null ? "" : name;
            this.active = active;
        }

        /**
         * Both edges are inclusive, so a row covers width + 1 pixels across.
         */
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }
    }

    private static final class ChoiceRow {
        int x, y, width, height;
        final int index;
        final boolean active;

        ChoiceRow(int x, int y, int width, int height, int index, boolean active) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.index = index;
            this.active = active;
        }

        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }

        /**
         * The delete button is the 16 by 16 square from width-22 to width-6 and y+5 to y+21,
         * inclusive.
         */
        boolean deleteContains(double mouseX, double mouseY) {
            return mouseX >= x + width - 22 && mouseX <= x + width - 6
                    && mouseY >= y + 5 && mouseY <= y + 21;
        }
    }

    private static final class RouteRow {
        int x, y, width, height;
        final int index;
        final boolean active;

        RouteRow(int x, int y, int width, int height, int index, boolean active) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.index = index;
            this.active = active;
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

    private static final class ConditionRow {
        int x, y, width, height;
        final String owner;
        final int index;
        final boolean active;

        ConditionRow(int x, int y, int width, int height, String owner, int index, boolean active) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.owner = owner;
            this.index = index;
            this.active = active;
        }

        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }

        boolean deleteContains(double mouseX, double mouseY) {
            return mouseX >= x + width - 22 && mouseX <= x + width - 6
                    && mouseY >= y + 5 && mouseY <= y + 21;
        }
    }
}
