package net.lorvifen.gameeditor.client;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.api.client.EditorHoverTextController;
import net.lorvifen.gameeditor.api.client.ServerJsonClientReceiver;
import net.lorvifen.gameeditor.dialogue.DialogueDocument;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.MultilineTextField;

/**
 * Dialogue editor screen. Row lists are rebuilt from layout and hit-tested by mouse. The text
 * style menu works on a draft that is written back only on Apply.
 */
final class DialogueEditorScreen extends LorvifenEditorScreen implements ServerJsonClientReceiver {
    /**
     * Keyed by list type ("route", "choice", "condition", "action"). Pages look their primary list
     * up by these keys.
     */
    private final Map<String, FlowList> completeLists = new LinkedHashMap<>();
    private final List<NodeRow> nodeRows = new ArrayList<>();
    private final List<RouteRow> routeRows = new ArrayList<>();
    private final List<ChoiceRow> choiceRows = new ArrayList<>();
    private final List<ConditionRow> conditionRows = new ArrayList<>();
    private final List<ActionRow> actionRows = new ArrayList<>();
    private final List<BlueprintRect> sectionRules = new ArrayList<>();
    private final Map<String, MultiLineEditBox> multilineBoxes = new HashMap<>();
    private final EditorTextAlignmentControl textAlignment = new EditorTextAlignmentControl();
    private final EditorHoverTextController hoverText = new EditorHoverTextController();
    private BlueprintRect textStyleRect;
    /**
     * Half-open selection range [start, end) in the node text. It is set only when the menu opens
     * with a non-empty selection.
     */
    private int textStyleStart = -1;
    private int textStyleEnd = -1;
    /**
     * Draft colour channels, each 0..255. They reset to white whenever the menu opens.
     */
    private int textStyleR = 0xFF;
    private int textStyleG = 0xFF;
    private int textStyleB = 0xFF;
    /**
     * Set by Clear and cancelled by any later draft edit. While set, Apply removes styling instead
     * of writing the draft.
     */
    private boolean textStyleClearPending;
    private boolean draggingNodeTextSelection;
    /**
     * Page 0 uses the condition list, 2 the route list and 3 the choice list. Page 1 holds the
     * node text box. Any other page falls back to the action list.
     */
    private int page;
    /**
     * A blank type means no list drag is in progress.
     */
    private String draggingListType = "";
    /**
     * Read only for condition rows, whose indexes repeat across owners.
     */
    private String draggingListOwner = "";
    private int draggingListFromIndex = -1;
    private double draggingListGrabOffsetX;
    private double draggingListGrabOffsetY;
    private int draggingListWidth;
    private int draggingListHeight;
    /**
     * The ghost card is drawn only once this is set.
     */
    private boolean draggingListMoved;

    private static final class NodeRow {
        int x;
        int y;
        int width;
        int height;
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
         * Both edges are inclusive, so a row of width 100 matches 101 horizontal positions.
         */
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }
    }

    private static final class ChoiceRow {
        int x;
        int y;
        int width;
        int height;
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
         * A 16x16 square matching where drawRowDelete draws. With width 200 it spans x+178..x+194
         * and y+5..y+21.
         */
        boolean deleteContains(double mouseX, double mouseY) {
            return mouseX >= x + width - 22 && mouseX <= x + width - 6 && mouseY >= y + 5 && mouseY <= y + 21;
        }
    }

    private static final class RouteRow {
        int x;
        int y;
        int width;
        int height;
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
        int x;
        int y;
        int width;
        int height;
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
            return mouseX >= x + width - 22 && mouseX <= x + width - 6 && mouseY >= y + 5 && mouseY <= y + 21;
        }
    }

    private static final class ActionRow {
        int x;
        int y;
        int width;
        int height;
        final int index;
        final boolean active;

        ActionRow(int x, int y, int width, int height, int index, boolean active) {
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

        boolean deleteContains(double mouseX, double mouseY) {
            return mouseX >= x + width - 22 && mouseX <= x + width - 6 && mouseY >= y + 5 && mouseY <= y + 21;
        }
    }

    private static final class BlueprintRect {
        int x;
        int y;
        int width;
        int height;

        BlueprintRect(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }
    }

    /**
     * Finds the current layout rect of the dragged row. Returns null when no drag is active or the
     * row is no longer laid out. Conditions must also match the owner.
     */
    private BlueprintRect draggedListSourceRect() {
        if (draggingListType.isBlank() || draggingListFromIndex < 0) {
            return null;
        }
        if ("node".equals(draggingListType)) {
            for (NodeRow row : nodeRows) {
                if (row.index == draggingListFromIndex) {
                    return new BlueprintRect(row.x, row.y, row.width, row.height);
                }
            }
        } else if ("route".equals(draggingListType)) {
            for (RouteRow row : routeRows) {
                if (row.index == draggingListFromIndex) {
                    return new BlueprintRect(row.x, row.y, row.width, row.height);
                }
            }
        } else if ("choice".equals(draggingListType)) {
            for (ChoiceRow row : choiceRows) {
                if (row.index == draggingListFromIndex) {
                    return new BlueprintRect(row.x, row.y, row.width, row.height);
                }
            }
        } else if ("condition".equals(draggingListType)) {
            for (ConditionRow row : conditionRows) {
                if (row.owner.equals(draggingListOwner) && row.index == draggingListFromIndex) {
                    return new BlueprintRect(row.x, row.y, row.width, row.height);
                }
            }
        } else if ("action".equals(draggingListType)) {
            for (ActionRow row : actionRows) {
                if (row.index == draggingListFromIndex) {
                    return new BlueprintRect(row.x, row.y, row.width, row.height);
                }
            }
        }
        return null;
    }

    /**
     * Draws nothing until the pointer has moved and the grabbed row's size is known.
     */
    private void drawDraggedListCard(GuiGraphics graphics, int mouseX, int mouseY) {
        if (!draggingListMoved || draggingListWidth <= 0 || draggingListHeight <= 0) {
            return;
        }
        EditorListDragUi.drawGhost(graphics, mouseX, mouseY, draggingListGrabOffsetX, draggingListGrabOffsetY,
                draggingListWidth, draggingListHeight, editorWidth(), editorHeight(),
                rect -> drawDraggedListCardContents(graphics, rect.x(), rect.y(), rect.width()));
    }

    /**
     * Contents come from the document at the drag's source index. Out-of-range route and action
     * indexes render a default entry. An out-of-range node index renders nothing.
     */
    private void drawDraggedListCardContents(GuiGraphics graphics, int x, int y, int width) {
        int index = draggingListFromIndex;
        if ("node".equals(draggingListType)) {
            List<String> names = nodeNames();
            if (index >= 0 && index < names.size()) {
                String name = names.get(index);
                // "[s]" marks a start node, and every other type shows "[g]".
                String typeLabel = "start".equals(nodeType(nodeByName(name))) ? "[s]" : "[g]";
                graphics.drawString(font, typeLabel, x, y + 6, 0xFFFFFFFF, false);
                graphics.drawString(font, "> " + name, x + 30, y + 6, 0xFFFFFFFF, false);
            }
        } else if ("route".equals(draggingListType)) {
            JsonArray routes = DialogueDocument.array(currentNode(), "routes");
            JsonObject route = objectAt(routes, index, DialogueDocument.defaultRoute(""));
            String type = DialogueDocument.string(route, "actionType", "goto");
            graphics.drawString(font, (index + 1) + " " + type, x + 10, y + 7, 0xFFFFFFFF, false);
            graphics.drawString(font, routeSummary(route), x + 10, y + 21, 0xFFA7FF70, false);
        } else if ("choice".equals(draggingListType)) {
            JsonArray choices = DialogueDocument.array(currentNode(), "choice");
            JsonObject choice = choiceAt(choices, index);
            JsonArray conditions = DialogueDocument.array(choice, "conditions");
            JsonArray actions = DialogueDocument.array(choice, "actions");
            graphics.drawString(font, "Choice " + (index + 1), x + 10, y + 7, 0xFFFFFFFF, false);
            graphics.drawString(font, localizedChoiceLabel(choice, index, "(empty)"), x + 92, y + 7, 0xFFFFFFFF, false);
            graphics.drawString(font, actions.size() + " actions / " + conditions.size() + " conditions",
                    x + 10, y + 21, 0xFFA7FF70, false);
            drawRowDelete(graphics, x + width - 22, y + 5);
        } else if ("condition".equals(draggingListType)) {
            JsonArray conditions = conditionsForOwner(draggingListOwner);
            JsonObject condition = conditionAt(conditions, index);
            String type = DialogueDocument.string(condition, "type", "tag");
            String op = DialogueDocument.string(condition, "op", "==");
            // The label prefers "key", then "tag", then "quest".
            String key = firstNonBlank(DialogueDocument.string(condition, "key", ""),
                    DialogueDocument.string(condition, "tag", ""), DialogueDocument.string(condition, "quest", ""));
            graphics.drawString(font, (index + 1) + " " + type + " " + op, x + 10, y + 7, 0xFFFFFFFF, false);
            graphics.drawString(font, key.isBlank() ? "(empty)" : key, x + 10, y + 21, 0xFFA7FF70, false);
            drawRowDelete(graphics, x + width - 22, y + 5);
        } else if ("action".equals(draggingListType)) {
            JsonObject choice = selectedChoice();
            // With no selected choice, the empty array makes the default action render.
            JsonArray actions = choice == null ? new JsonArray() : DialogueDocument.array(choice, "actions");
            JsonObject action = objectAt(actions, index, DialogueDocument.defaultAction("goto", ""));
            String type = normalizeActionType(DialogueDocument.string(action, "type", "goto"));
            graphics.drawString(font, (index + 1) + " " + type, x + 30, y + 7, 0xFFFFFFFF, false);
            graphics.drawString(font, actionSummary(action), x + 30, y + 21, 0xFFA7FF70, false);
        }
    }

    /**
     * A one-pixel-high rule. Width is at least 1 so a zero or negative width still draws.
     */
    private void addSectionRule(int x, int y, int width) {
        sectionRules.add(new BlueprintRect(x, y, Math.max(1, width), 1));
    }

    private void drawSectionRules(GuiGraphics graphics) {
        for (BlueprintRect rect : sectionRules) {
            // Each rule is clipped separately. The finally block restores the clip even if drawing
            // throws.
            int clip = completeClip(graphics, rect);
            try {
                DrmUiSkinRenderer.drawClientDivider(graphics, rect.x, rect.y, rect.width, 0xFF556172);
            } finally {
                completeUnclip(graphics, clip);
            }
        }
        // The primary list for the current page sets where detail dividers start.
        FlowList primary = completeLists.get(page == 2 ? "route"
                : page == 3 ? "choice" : page == 0 ? "condition" : "action");
        // Detail dividers start 42 px above the primary list on page 0 and 16 px above on other
        // pages, never above the content body. A list at y 200 on page 0 gives 158.
        int detailTop = primary == null ? contentBodyTop(layout()) : Math.max(contentBodyTop(layout()),
                primary.source.y() - (page == 0 ? 42 : 16));
        for (String key : List.of("route", "choice", "condition", "action")) {
            FlowList list = completeLists.get(key);
            if (list == null) {
                continue;
            }
            // The vertical divider sits 8 px right of each list.
            int x = list.actual.x() + list.actual.width() + 8;
            int top = Math.max(detailTop, list.actual.y() - 20);
            int bottom = Math.min(contentPanelBottom(layout()), list.actual.y() + list.actual.height());
            // Skipped when clamping to the panel bottom leaves no height.
            if (bottom > top) {
                DrmUiSkinRenderer.drawClientVerticalDivider(graphics, x, top, bottom - top, 0xFF556172);
            }
        }
    }

    private void drawRowDelete(GuiGraphics graphics, int x, int y) {
        // The skin renderer returns true when it drew the button. Otherwise a plain 16x16 box with
        // an "x" is drawn.
        if (DrmUiSkinRenderer.drawClientRowClose(graphics, x, y, 17, 17, true, false)) {
            return;
        }
        graphics.fill(x, y, x + 16, y + 16, 0xFF2C3440);
        graphics.renderOutline(x, y, 16, 16, 0xFF6A7689);
        graphics.drawString(font, "x", x + 5, y + 4, 0xFFFFA0A0, false);
    }

    private void renderDynamicTextHelp(GuiGraphics graphics) {}

    private void renderNodeTextPlaceholderTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        // The hint is suppressed while the style menu is open or the alignment control is open or
        // hovered.
        if (page != 1 || textStyleRect != null || textAlignment.isOpen() || textAlignment.isButtonHovered(mouseX, mouseY)) {
            return;
        }
        MultiLineEditBox box = multilineBoxes.get("nodeText");
        if (box == null) {
            return;
        }
        int x = widgetX(box, 0);
        int y = widgetY(box, 0);
        int width = widgetWidth(box, 120);
        int height = widgetHeight(box, 48);
        // Regions are cleared each frame so only the box's current rect triggers the hint.
        hoverText.clearRegions();
        hoverText.addRegion(x, y, width, height,
                () -> LorvifenGameEditorText.translateIfKey("lorvifen.editor.hover.dialogue.node_text", true));
        hoverText.render(graphics, font, mouseX, mouseY, editorWidth(), editorHeight(), false);
    }

    /**
     * Hit-testing and placement use the editor coordinates.
     */
    private boolean beginNodeTextSelectionDrag(double rawMouseX, double rawMouseY, double editorMouseX,
                                               double editorMouseY) {
        if (page != 1 || textStyleRect != null) {
            return false;
        }
        MultiLineEditBox box = multilineBoxes.get("nodeText");
        if (box == null) {
            return false;
        }
        int x = widgetX(box, 0);
        int y = widgetY(box, 0);
        int width = widgetWidth(box, 120);
        int height = widgetHeight(box, 48);
        if (!inside(editorMouseX, editorMouseY, x, y, width, height)) {
            return false;
        }
        // The click is forwarded first. The cursor is then placed explicitly and focus forced, so
        // later drag events extend the selection from this point.
        boolean handledByBox = invokeMouseClicked(box, editorMouseX, editorMouseY, 0);
        placeMultilineCursorAt(box, editorMouseX, editorMouseY);
        invokeFocus(box);
        setWidgetFocused(box, true);
        draggingNodeTextSelection = true;
        // Counts as handled if the box consumed the click or ended up focused.
        return handledByBox || isFocusedWidget(box);
    }

    private boolean openNodeTextStyleMenu(double mouseX, double mouseY) {
        if (page != 1 || textStyleRect != null) {
            return false;
        }
        MultiLineEditBox box = multilineBoxes.get("nodeText");
        if (box == null) {
            return false;
        }
        int x = widgetX(box, 0);
        int y = widgetY(box, 0);
        int width = widgetWidth(box, 120);
        int height = widgetHeight(box, 48);
        if (!inside(mouseX, mouseY, x, y, width, height)) {
            return false;
        }
        MultilineTextField textField = multilineTextField(box);
        if (textField == null || !multilineTextHasSelection(textField)) {
            return false;
        }
        Object selection = multilineTextSelection(textField);
        // The selection view may run backwards. Begin 12 and end 5 become start 5 and end 12.
        int start = Math.min(stringViewBegin(selection), stringViewEnd(selection));
        int end = Math.max(stringViewBegin(selection), stringViewEnd(selection));
        String text = multilineTextValue(textField);
        // Clamped so a selection longer than the current text cannot index past it. End is kept at
        // or after start.
        start = clamp(start, 0, text.length());
        end = clamp(end, start, text.length());
        // A collapsed selection opens no menu.
        if (start == end) {
            return false;
        }
        // Runs before the range is stored and the draft is read from the node's stored styles.
        syncVisibleFields();
        textStyleStart = start;
        textStyleEnd = end;
        textStyleClearPending = false;
        initTextStyleDraftFromSelection();
        int menuWidth = 420;
        int menuHeight = 306;
        // The 420x306 menu is kept 4 px inside the editor. In an 800 px wide editor, x is at most
        // 376.
        int menuX = clamp((int) Math.round(mouseX), 4, editorWidth() - menuWidth - 4);
        int menuY = clamp((int) Math.round(mouseY), 4, editorHeight() - menuHeight - 4);
        textStyleRect = new BlueprintRect(menuX, menuY, menuWidth, menuHeight);
        layoutTextStyleMenuRects();
        createTextStyleHexBox();
        return true;
    }

    /**
     * Resets the draft to plain white, then copies the last stored style that overlaps the
     * selection, if any.
     */
    private void initTextStyleDraftFromSelection() {
        textStyleR = 0xFF;
        textStyleG = 0xFF;
        textStyleB = 0xFF;
        textStyleBold = false;
        textStyleItalic = false;
        textStyleUnderline = false;
        textStyleStrike = false;
        JsonObject style = lastOverlappingTextStyle(textStyleStart, textStyleEnd);
        if (style == null) {
            return;
        }
        // An unparseable colour falls back to white. "#FF8000" gives R 255, G 128, B 0.
        int color = parseEditorHexColor(DialogueDocument.string(style, "color", "#FFFFFF"), 0xFFFFFF);
        textStyleR = (color >> 16) & 0xFF;
        textStyleG = (color >> 8) & 0xFF;
        textStyleB = color & 0xFF;
        textStyleBold = DialogueDocument.bool(style, "bold", false);
        textStyleItalic = DialogueDocument.bool(style, "italic", false);
        textStyleUnderline = DialogueDocument.bool(style, "underline", false);
        textStyleStrike = DialogueDocument.bool(style, "strikethrough", false);
    }

    /**
     * Half-open overlap test. A style [3,8) overlaps a selection [7,10), but [8,10) does not. The
     * last match in array order wins. Entries that are not objects, or that lack start and end,
     * never match.
     */
    private JsonObject lastOverlappingTextStyle(int start, int end) {
        JsonObject found = null;
        for (JsonElement element : DialogueDocument.array(currentNode(), "textStyles")) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject style = element.getAsJsonObject();
            int styleStart = DialogueDocument.intValue(style, "start", -1);
            int styleEnd = DialogueDocument.intValue(style, "end", -1);
            if (styleStart < end && styleEnd > start) {
                found = style;
            }
        }
        return found;
    }

    /**
     * All rects are relative to the menu origin. Apply, Clear and Close are anchored to the right
     * edge. At width 420 they start at x+214, x+278 and x+342, leaving a 16 px margin.
     */
    private void layoutTextStyleMenuRects() {
        if (textStyleRect == null) {
            return;
        }
        int x = textStyleRect.x;
        int y = textStyleRect.y;
        textStyleHexRect = new BlueprintRect(x + 16, y + 50, 112, 20);
        textStyleCopyRect = new BlueprintRect(x + 136, y + 49, 58, 22);
        textStylePasteRect = new BlueprintRect(x + 200, y + 49, 58, 22);
        textStylePaletteRect = new BlueprintRect(x + 16, y + 108, textStyleRect.width - 32, 122);
        textStyleBoldRect = new BlueprintRect(x + 16, y + 242, 44, 22);
        textStyleItalicRect = new BlueprintRect(x + 66, y + 242, 44, 22);
        textStyleUnderlineRect = new BlueprintRect(x + 116, y + 242, 44, 22);
        textStyleStrikeRect = new BlueprintRect(x + 166, y + 242, 44, 22);
        textStyleApplyRect = new BlueprintRect(x + textStyleRect.width - 206, y + 242, 58, 22);
        textStyleClearRect = new BlueprintRect(x + textStyleRect.width - 142, y + 242, 58, 22);
        textStyleCloseRect = new BlueprintRect(x + textStyleRect.width - 78, y + 242, 62, 22);
    }

    /**
     * Max length 7 fits "#RRGGBB". The responder updates the draft on every edit, not only on
     * Apply.
     */
    private void createTextStyleHexBox() {
        if (textStyleHexRect == null) {
            return;
        }
        EditBox box = new EditBox(font, textStyleHexRect.x + 6, textStyleHexRect.y + 5,
                Math.max(12, textStyleHexRect.width - 12), 10, LorvifenGameEditorText.literal(tr("text_style_hex", "Hex color")));
        setBoxMaxLength(box, 7);
        setBoxBordered(box, false);
        setBoxValue(box, textStyleHexColor());
        box.setResponder(this::updateTextStyleDraftFromHexInput);
        // Registered under "textStyleHex" so closeTextStyleMenu can remove exactly this box.
        boxes.put("textStyleHex", box);
        addRenderableWidget(box);
        textStyleHexBox = box;
    }

    /**
     * Only some rects are nulled here. The rest are reassigned by layoutTextStyleMenuRects on the
     * next open, and clicks are ignored while textStyleRect is null.
     */
    private void closeTextStyleMenu() {
        textStyleRect = null;
        textStylePaletteRect = null;
        textStyleHexRect = null;
        textStyleCopyRect = null;
        textStylePasteRect = null;
        if (textStyleHexBox != null) {
            removeWidget(textStyleHexBox);
            // Removes the entry only if it still maps to this box.
            boxes.remove("textStyleHex", textStyleHexBox);
            textStyleHexBox = null;
        }
    }

    /**
     * While the menu is open it consumes every click. A non-left button or a click outside closes
     * it. A click inside on no control is swallowed. Controls are tested in the order shown.
     */
    private boolean handleTextStyleMenuClick(double mouseX, double mouseY, int button) {
        if (textStyleRect == null) {
            return false;
        }
        if (button != 0) {
            closeTextStyleMenu();
            return true;
        }
        if (textStyleHexBox != null && textStyleHexRect != null && textStyleHexRect.contains(mouseX, mouseY)) {
            invokeMouseClicked(textStyleHexBox, mouseX, mouseY, button);
            invokeFocus(textStyleHexBox);
            return true;
        }
        if (textStyleCopyRect != null && textStyleCopyRect.contains(mouseX, mouseY)) {
            copyTextStyleColorCode();
            return true;
        }
        if (textStylePasteRect != null && textStylePasteRect.contains(mouseX, mouseY)) {
            pasteTextStyleColorCode();
            return true;
        }
        if (updateTextStylePaletteFromMouse(mouseX, mouseY)) {
            return true;
        }
        if (textStyleBoldRect != null && textStyleBoldRect.contains(mouseX, mouseY)) {
            textStyleBold = !textStyleBold;
            textStyleClearPending = false;
            return true;
        }
        if (textStyleItalicRect != null && textStyleItalicRect.contains(mouseX, mouseY)) {
            textStyleItalic = !textStyleItalic;
            textStyleClearPending = false;
            return true;
        }
        if (textStyleUnderlineRect != null && textStyleUnderlineRect.contains(mouseX, mouseY)) {
            textStyleUnderline = !textStyleUnderline;
            textStyleClearPending = false;
            return true;
        }
        if (textStyleStrikeRect != null && textStyleStrikeRect.contains(mouseX, mouseY)) {
            textStyleStrike = !textStyleStrike;
            textStyleClearPending = false;
            return true;
        }
        if (textStyleApplyRect != null && textStyleApplyRect.contains(mouseX, mouseY)) {
            // A pending clear applies without reading the hex field. Otherwise nothing is applied
            // unless the hex field syncs into the draft. The menu stays open either way.
            if (textStyleClearPending || syncTextStyleDraftFromHexField(true)) {
                applyTextStyleToSelection(textStyleClearPending, true);
            }
            return true;
        }
        if (textStyleClearRect != null && textStyleClearRect.contains(mouseX, mouseY)) {
            // Clear only marks the request. Styling is removed on the next Apply unless a draft
            // edit cancels it first.
            textStyleClearPending = true;
            return true;
        }
        if (textStyleCloseRect != null && textStyleCloseRect.contains(mouseX, mouseY)) {
            closeTextStyleMenu();
            return true;
        }
        if (!textStyleRect.contains(mouseX, mouseY)) {
            closeTextStyleMenu();
            return true;
        }
        return true;
    }

    /**
     * Picks a colour from coordinates relative to the palette origin. The hex box is then
     * rewritten so both inputs show the same colour.
     */
    private boolean updateTextStylePaletteFromMouse(double mouseX, double mouseY) {
        if (textStyleRect == null || textStylePaletteRect == null || !textStylePaletteRect.contains(mouseX, mouseY)) {
            return false;
        }
        int rgb = textStyleColorFromPalette((int) Math.round(mouseX) - textStylePaletteRect.x,
                (int) Math.round(mouseY) - textStylePaletteRect.y,
                textStylePaletteRect.width, textStylePaletteRect.height);
        textStyleR = (rgb >> 16) & 0xFF;
        textStyleG = (rgb >> 8) & 0xFF;
        textStyleB = rgb & 0xFF;
        textStyleClearPending = false;
        if (textStyleHexBox != null) {
            setBoxValue(textStyleHexBox, textStyleHexColor());
        }
        return true;
    }

}
