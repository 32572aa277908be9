package net.lorvifen.gameeditor.client;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.api.client.EditorLabelList;
import net.lorvifen.gameeditor.api.client.EditorLabelUi;
import net.lorvifen.gameeditor.api.client.EditorMultilineScrollbar;
import net.lorvifen.gameeditor.api.client.ServerJsonClientReceiver;
import net.lorvifen.gameeditor.dialogue.DialogueDocument;
import net.lorvifen.gameeditor.layout.EditorViewport;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.MultilineTextField;
import net.minecraft.client.gui.components.events.GuiEventListener;

final class DialogueEditorScreen extends LorvifenEditorScreen implements ServerJsonClientReceiver {
    private final LabelViewportGroup completeLabels = new LabelViewportGroup();
    /**
     * Starts at -1 so the first render always reveals the selected suggestion.
     */
    private int completeCommandSelection = -1;
    private final EditorLabelList completeCommandRows = new EditorLabelList();
    private final DialogueDocument draft;
    private final List<Label> labels = new ArrayList<>();
    private final List<Button> overlayButtons = new ArrayList<>();
    private final List<EditBox> overlayBoxes = new ArrayList<>();
    private final List<NodeRow> nodeRows = new ArrayList<>();

    private final Map<String, EditBox> boxes = new HashMap<>();
    private EditBox commandInputBox;
    private final List<String> commandPreviewSuggestions = new ArrayList<>();
    private int commandPreviewSelectedIndex;
    private BlueprintRect blueprintGraphRect;
    private BlueprintRect dialogueSetCardRect;
    private Button dialogueSetPanelTargetButton;
    private BlueprintRect fileFlyoutRect;
    private BlueprintRect selectFlyoutRect;
    private BlueprintRect textStyleRect;
    private final EditorTextAlignmentControl textAlignment = new EditorTextAlignmentControl();
    private boolean dialogueSetPasteTargetSelected;
    /**
     * Insertion order is kept, so selected names come back in the order they were added.
     */
    private final LinkedHashSet<String> selectedNodeNames = new LinkedHashSet<>();
    private final LinkedHashSet<String> recentlyPastedNodeNames = new LinkedHashSet<>();
    private long recentlyPastedUntil;
    private int page;
    private boolean setsCollapsed;
    private String fileFlyoutMode;
    private int fileFlyoutScroll;
    private int selectFlyoutScroll;
    private String selectFlyoutSearch;
    private double blueprintZoom = 1.0;
    private BlueprintRect closeConfirmRect;
    private BlueprintRect deleteConfirmRect;

    private static final class Layout {
        final int left;
        final int top;
        final int width;
        final int height;
        final int sidebarWidth;
        final int mainX;
        final int mainWidth;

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
            // A null name is stored as empty, so row names are never null.
            this.name = name == null ? "" : name;
            this.active = active;
        }

        boolean contains(double mouseX, double mouseY) {
            // Both edges are inclusive, so a point at x + width or y + height still counts as
            // inside.
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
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

    private static final class Label {
        int x;
        int y;
        String text;
        int width = 1000;
        int height = 10;
        final int color;

        Label(int x, int y, String text) {
            this(x, y, text, 14212584);
        }

        Label(int x, int y, String text, int color) {
            this.x = x;
            this.y = y;
            this.text = text;
            this.color = color;
        }
    }

    /**
     * Returns true when the handled input went to one of the two flyout search fields. In that
     * case the filter is updated, the list scroll reset and the screen rebuilt. Otherwise the
     * incoming flag is passed through.
     */
    private boolean handleSearchInputRefresh(boolean handled) {
        EditBox fileSearch = boxes.get("fileFlyoutSearch");
        if (handled && fileFlyoutRect != null
            && ("import".equals(fileFlyoutMode) || "guiSearch".equals(fileFlyoutMode))
            && fileSearch != null && isFocusedWidget(fileSearch)) {
            // Both the import and guiSearch file flyout modes write their text into
            // selectFlyoutSearch, trimmed, with blank treated as empty.
            selectFlyoutSearch = firstNonBlank(fieldOr("fileFlyoutSearch", selectFlyoutSearch), "").trim();
            // Scroll resets to the top so a narrowed result list is not shown from a stale offset.
            fileFlyoutScroll = 0;
            refreshCurrentScreenFocus("fileFlyoutSearch");
            return true;
        }
        EditBox search = boxes.get("selectSearch");
        if (handled && selectFlyoutRect != null && search != null && isFocusedWidget(search)) {
            syncSelectSearchField();
            selectFlyoutScroll = 0;
            refreshCurrentScreenFocus("selectSearch");
            return true;
        }
        return handled;
    }

    private void refreshCurrentScreenFocus(String focusedBoxKey) {
        // init() rebuilds the widgets, so any held EditBox reference is stale afterwards. The box
        // is looked up again by key before focus is restored.
        init();
        EditBox next = boxes.get(focusedBoxKey);
        if (next != null) {
            invokeFocus(next);
            next.setFocused(true);
        }
    }

    private boolean isSelectSearchFocused() {
        EditBox search = boxes.get("selectSearch");
        return search != null && isFocusedWidget(search);
    }

    private boolean isFileFlyoutSearchFocused() {
        EditBox search = boxes.get("fileFlyoutSearch");
        return search != null && isFocusedWidget(search);
    }

    private boolean isFocusedBox(String key) {
        EditBox box = boxes.get(key);
        return box != null && isFocusedWidget(box);
    }

    private boolean scrollPageContent(double mouseX, double mouseY, double delta) {
        return false;
    }

    private boolean scrollBlueprintZoom(double mouseX, double mouseY, double delta) {
        // Zoom only applies on page 6 with the pointer inside the graph rect. Otherwise the scroll
        // is left unhandled.
        if (page == 6 && blueprintGraphRect != null && blueprintGraphRect.contains(mouseX, mouseY)) {
            // Each wheel step multiplies zoom by 1.1 or 0.9, kept within 0.60 to 1.60. The steps
            // are not inverses: 1.0 up then down gives 0.99.
            blueprintZoom = clampDouble(blueprintZoom * (delta > 0 ? 1.1 : 0.9), 0.60, 1.60);
            // Zoom is stored in the draft as a whole percent. For example, 1.21 is stored as 121.
            draft.root().addProperty("blueprintZoom", (int) Math.round(blueprintZoom * 100));
            // The screen is rebuilt so widgets and rects take the new zoom.
            init();
            return true;
        }
        return false;
    }

    private boolean scrollChoiceRows(double mouseX, double mouseY, double delta) {
        return false;
    }

    private boolean scrollRouteRows(double mouseX, double mouseY, double delta) {
        return false;
    }

    private boolean scrollConditionRows(double mouseX, double mouseY, double delta) {
        return false;
    }

    private boolean scrollActionRows(double mouseX, double mouseY, double delta) {
        return false;
    }

    private boolean scrollFileFlyout(double mouseX, double mouseY, double delta) {
        return false;
    }

    private boolean scrollSelectFlyout(double mouseX, double mouseY, double delta) {
        return false;
    }

    private void renderScaled(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        double scale = renderScale();
        // The mouse is turned into editor units before anything uses it. At scale 2.0, a pointer
        // at 400 becomes 200.
        mouseX = (int) Math.round(toEditorMouse(mouseX));
        mouseY = (int) Math.round(toEditorMouse(mouseY));
        // At a scale within 0.01 of 1 the pose push and scale are skipped. The same two layers are
        // drawn either way.
        if (Math.abs(scale - 1.0D) < 0.01D) {
            // While a dropdown is open, the screen beneath gets mouse coordinates of -1000 so
            // nothing under it shows hover. Only the dropdown layer gets the real position.
            this.renderScreen(graphics, EditorDropdownLayer.isOpen(this) ? -1000 : mouseX, EditorDropdownLayer.isOpen(this) ? -1000 : mouseY, partialTick);
            EditorDropdownLayer.render(this, graphics, mouseX, mouseY);
            return;
        }
        graphics.pose().pushPose();
        graphics.pose().scale((float) scale, (float) scale, 1.0F);
        this.renderScreen(graphics, EditorDropdownLayer.isOpen(this) ? -1000 : mouseX, EditorDropdownLayer.isOpen(this) ? -1000 : mouseY, partialTick);
        EditorDropdownLayer.render(this, graphics, mouseX, mouseY);
        graphics.pose().popPose();
    }

    private double toEditorMouse(double value) {
        return value / renderScale();
    }

    private int editorWidth() {
        return EditorViewport.width(width, renderScale(), 960);
    }

    private int editorHeight() {
        return EditorViewport.height(height, renderScale(), 540);
    }

    private double renderScale() {
        return EditorViewport.scale(width, height, 960, 540, Minecraft.getInstance().getWindow().getGuiScale());
    }

    private void renderScreen(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        completeLabels.beginFrame();
        Layout l = layout();
        int screenWidth = editorWidth();
        int screenHeight = editorHeight();
        // While a blocking flyout or confirm is open, ordinary widgets are not drawn and the
        // overlays are drawn over the panels.
        boolean modalOpen = hasBlockingOverlay();
        graphics.fill(0, 0, screenWidth, screenHeight, -804253418);
        DrmUiSkinRenderer.drawClientMainPanel(graphics, l.left, l.top, l.width, l.height, -266855132, -9800055);
        EditorTopbarLayout.drawDivider(graphics, screenWidth);
        // Page 6 has its own full-width blueprint layout and returns early. The sidebar, set panel
        // and content rows are never drawn there.
        if (page == 6) {
            drawBlueprintPanel(graphics, l.left + 12, l.top + 50, l.width - 24, l.height - 62);
            drawBlueprintArtwork(graphics);
            for (Label label : labels) drawCompleteCaption(graphics, label);
            updateStreamingButtons();
            if (!modalOpen) {
                for (GuiEventListener child : children()) renderChildWidget(child, graphics, mouseX, mouseY, partialTick);
                drawStyledButtons(graphics, mouseX, mouseY, false);
                drawButtonHighlights(graphics);
            }
            drawCompleteBars(graphics, false);
            renderOverlays(graphics, mouseX, mouseY, partialTick);
            return;
        }
        drawPanel(graphics, l.left + 8, l.top + 50, l.sidebarWidth, l.height - 62);
        drawDialogueSetTargetPanel(graphics, l, mouseX, mouseY);
        drawSidebarResizeBar(graphics, l, mouseX, mouseY);
        // Header panel above the content area.
        drawPanel(graphics, l.mainX, l.top + 50, l.mainWidth, contentOriginTop(l) - l.top - 56);
        // Content panel.
        drawPanel(graphics, l.mainX, contentOriginTop(l), l.mainWidth, contentPanelBottom(l) - contentOriginTop(l));
        DrmUiSkinRenderer.drawClientDivider(graphics, l.mainX, contentOriginTop(l) - 3, l.mainWidth, -11181710);
        // Scrollable widgets are skipped here and drawn later inside the content scissor. Overlay
        // widgets are left to renderOverlays.
        if (!modalOpen) for (GuiEventListener listener : children()) {
            if (isScrollableWidget(listener, l)) continue;
            if (overlayButtons.contains(listener) || overlayBoxes.contains(listener)) continue;
            renderChildWidget(listener, graphics, mouseX, mouseY, partialTick);
        }
        drawDialogueSetCard(graphics);
        drawFixedLabels(graphics, l);
        updateStreamingButtons();
        drawStyledButtons(graphics, mouseX, mouseY, false, l, false);
        drawButtonHighlights(graphics, l, false);
        drawNodeSelectionHighlights(graphics);
        drawNodeListDragMarker(graphics);
        // Everything until disableEditorScissor is clipped to the content body. The scrollbar,
        // dragged card and overlays come after it so they are not clipped.
        enableEditorScissor(graphics, l.mainX + 1, contentBodyTop(l), l.mainX + l.mainWidth - 1, contentPanelBottom(l));
        drawRouteRows(graphics);
        drawChoiceRows(graphics);
        drawConditionRows(graphics);
        drawActionRows(graphics);
        drawContentListDragMarker(graphics);
        drawSectionRules(graphics);
        drawFieldBackdrops(graphics, l, true);
        drawContentLabels(graphics, l);
        drawChoicePulsePalette(graphics);
        if (!modalOpen) {
            // Within the clip, single-line widgets come first, then the command suggestion list,
            // then multiline backdrops and text. After those come the late styled buttons, help
            // and alignment buttons.
            renderWidgetsExceptMultiline(graphics, mouseX, mouseY, partialTick);
            renderCommandSuggestions(graphics, mouseX, mouseY);
            drawMultilineFieldBackdrops(graphics, l);
            renderMultilineWidgets(graphics, mouseX, mouseY, partialTick);
            drawStyledButtons(graphics, mouseX, mouseY, false, l, true);
            renderDynamicTextHelp(graphics);
            textAlignment.renderButtons(graphics, font, mouseX, mouseY);
            drawButtonHighlights(graphics, l, true);
        }
        disableEditorScissor(graphics);
        drawPageScrollbar(graphics, l);
        drawDraggedListCard(graphics, mouseX, mouseY);
        drawCompleteBars(graphics, false);
        renderOverlays(graphics, mouseX, mouseY, partialTick);
        // The placeholder tooltip is drawn last so it sits above everything else.
        if (!modalOpen) renderNodeTextPlaceholderTooltip(graphics, mouseX, mouseY);
    }

    // Like hasBlockingOverlay, but an open text alignment menu also counts.
    private boolean hasModalOverlay() {
        return fileFlyoutRect != null
            || selectFlyoutRect != null
            || closeConfirmRect != null
            || deleteConfirmRect != null
            || textStyleRect != null
            || textAlignment.isOpen();
    }

    /**
     * The alignment menu is left out here, so widgets keep rendering while it is open, unlike
     * hasModalOverlay.
     */
    private boolean hasBlockingOverlay() {
        return fileFlyoutRect != null
            || selectFlyoutRect != null
            || closeConfirmRect != null
            || deleteConfirmRect != null
            || textStyleRect != null;
    }

    private void drawDialogueSetCard(GuiGraphics graphics) {
        if (dialogueSetCardRect == null) return;
        // When the skin does not draw the card, a plain fill and outline are drawn instead.
        if (!DrmUiSkinRenderer.drawClientLabelCard(graphics, dialogueSetCardRect.x, dialogueSetCardRect.y, dialogueSetCardRect.width, dialogueSetCardRect.height)) {
            graphics.fill(dialogueSetCardRect.x, dialogueSetCardRect.y, dialogueSetCardRect.x + dialogueSetCardRect.width, dialogueSetCardRect.y + dialogueSetCardRect.height, -299883476);
            graphics.renderOutline(dialogueSetCardRect.x, dialogueSetCardRect.y, dialogueSetCardRect.width, dialogueSetCardRect.height, -11116173);
        }
        int clip = completeClip(graphics, dialogueSetCardRect);
        // Unclip runs in finally so the clip stack stays balanced even if drawing throws.
        try {
            EditorLabelUi.draw(graphics, font, LorvifenGameEditorText.literal(currentSetName()), dialogueSetCardRect.x + 12, dialogueSetCardRect.y + 8, Math.max(1, dialogueSetCardRect.width - 24), 0xFFFFFFFF, false);
        } finally {
            completeUnclip(graphics, clip);
        }
    }

    private void drawDialogueSetTargetPanel(GuiGraphics graphics, Layout l, int mouseX, int mouseY) {
        if (dialogueSetPanelTargetButton == null || setsCollapsed || page == 6) return;
        BlueprintRect panel = dialogueSetsPanelRect(l);
        // Hover is ignored while any overlay, including the alignment menu, is open.
        boolean hovered = !hasModalOverlay() && panel.contains(mouseX, mouseY);
        // The outline shows only while the panel is the selected paste target or hovered.
        if (!dialogueSetPasteTargetSelected && !hovered) return;
        final int outer = dialogueSetPasteTargetSelected ? -5767312 : -7489537;
        graphics.renderOutline(panel.x - 2, panel.y - 2, panel.width + 4, panel.height + 4, outer);
        if (dialogueSetPasteTargetSelected) graphics.renderOutline(panel.x + 2, panel.y + 2, panel.width - 4, panel.height - 4, -7489537);
        // The badge is drawn only when the panel is at least 190 px wide, so it does not overlap
        // the panel's own content.
        if (dialogueSetPasteTargetSelected && panel.width >= 190) graphics.drawString(font, tr("paste_target_badge", "TARGET"), panel.x + 112, panel.y + 8, -5767312, false);
    }

    private void drawNodeSelectionHighlights(GuiGraphics graphics) {
        // Recently pasted rows are highlighted only until recentlyPastedUntil. A selected row
        // always gets the selection style instead.
        boolean showRecent = System.currentTimeMillis() <= recentlyPastedUntil;
        for (NodeRow row : nodeRows) {
            int clip = completeClip(graphics, row);
            try {
                if (selectedNodeNames.contains(row.name)) {
                    graphics.renderOutline(row.x, row.y, row.width, row.height, -5767312);
                    graphics.fill(row.x + 1, row.y + 2, row.x + 4, row.y + row.height - 2, -5767312);
                } else if (showRecent && recentlyPastedNodeNames.contains(row.name)) {
                    graphics.renderOutline(row.x, row.y, row.width, row.height, -14249);
                    graphics.fill(row.x + 1, row.y + 2, row.x + 4, row.y + row.height - 2, -14249);
                }
            } finally {
                completeUnclip(graphics, clip);
            }
        }
    }

    private BlueprintRect commandPreviewRect;

    private boolean commandPreviewGuideOnly;

    private void renderCommandSuggestions(GuiGraphics graphics, int mouseX, int mouseY) {
        if (!isCommandInputFocused()) return;
        renderCommandPreviewSuggestions(graphics, mouseX, mouseY);
    }

    private void renderCommandPreviewSuggestions(GuiGraphics graphics, int mouseX, int mouseY) {
        // The rect is cleared when nothing is shown, so later hit tests do not use last frame's
        // bounds.
        if (commandInputBox == null || commandPreviewSuggestions.isEmpty()) {
            commandPreviewRect = null;
            return;
        }
        int x = Math.max(8, widgetX(commandInputBox, 8));
        int y = widgetY(commandInputBox, 0) + widgetHeight(commandInputBox, 18) + 4;
        int w = Math.max(180, widgetWidth(commandInputBox, 180));
        String header = commandPreviewGuideOnly
                ? LorvifenGameEditorText.translateOrFallback("lorvifen_rpg_maker.editor.command_guide", "Command guide - @s = current player")
                : LorvifenGameEditorText.translateOrFallback("lorvifen_rpg_maker.editor.command_preview", "Command preview - @s = current player");
        // The rows start below the wrapped header plus 8 px of padding.
        int hh = EditorLabelUi.height(font, LorvifenGameEditorText.literal(header), w - 20) + 8;
        // Height is the space left down to the content bottom, kept within 48 to 200. For example,
        // y 400 with bottom 500 gives 100.
        int h = Math.max(48, Math.min(200, contentPanelBottom(layout()) - y));
        // Flip the list above the input when it would run past the content panel.
        if (y + h > contentPanelBottom(layout()))
            y = Math.max(contentBodyTop(layout()), widgetY(commandInputBox, 0) - h - 4);
        commandPreviewRect = new BlueprintRect(x, y, w, h);
        graphics.fill(x, y, x + w, y + h, -267382506);
        graphics.renderOutline(x, y, w, h, -9789953);
        EditorLabelUi.draw(graphics, font, LorvifenGameEditorText.literal(header), x + 8, y + 4, w - 20, -7489537, false);
        completeCommandRows.entries(commandPreviewSuggestions.stream().map(t -> List.of(LorvifenGameEditorText.literal(t))).toList());
        completeCommandRows.bounds(font, x + 2, y + hh, w - 4, Math.max(20, h - hh - 2));
        // The list scrolls to the selected row only when the selection changes. This way a manual
        // scroll of the list is not undone every frame.
        if (completeCommandSelection != commandPreviewSelectedIndex) {
            completeCommandRows.reveal(commandPreviewSelectedIndex);
            completeCommandSelection = commandPreviewSelectedIndex;
        }
        completeCommandRows.draw(graphics, font, commandPreviewSelectedIndex, mouseX, mouseY);
    }

    private void renderWidgetsExceptMultiline(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (GuiEventListener listener : children()) {
            if (!isScrollableWidget(listener, layout())) continue;
            if (overlayButtons.contains(listener) || overlayBoxes.contains(listener)) continue;
            if (listener instanceof MultiLineEditBox) continue;
            renderChildWidget(listener, graphics, mouseX, mouseY, partialTick);
        }
    }

    private void renderMultilineWidgets(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (GuiEventListener listener : children()) {
            if (!(listener instanceof MultiLineEditBox box)) continue;
            int clip = completeClip(graphics, listener);
            try {
                renderMultilineWidgetText(graphics, box);
            } finally {
                completeUnclip(graphics, clip);
            }
        }
    }

    // Draws the visible lines of a multiline box with styling, selection highlight and a blinking cursor.
    private void renderMultilineWidgetText(GuiGraphics graphics, MultiLineEditBox box) {
        MultilineTextField textField = multilineTextField(box);
        String value = multilineTextValue(textField);
        Iterable<?> lines = multilineTextLines(textField);
        // Nothing is drawn, not even the scrollbar, when the text field or its lines are
        // unavailable.
        if (textField == null || lines == null) return;
        int x = widgetX(box, 0) + 4;
        int y = widgetY(box, 0) + 4;
        int width = Math.max(1, widgetWidth(box, 120) - 8);
        int height = Math.max(1, widgetHeight(box, 48) - 8);
        int scroll = (int) Math.round(multilineScrollAmount(box));
        int cursor = multilineTextCursor(textField);
        boolean focused = isFocusedWidget(box);
        // The cursor blinks in 300 ms phases: on while the elapsed 300 ms count is even, off while
        // it is odd, and only in the focused box.
        boolean showCursor = focused && (System.currentTimeMillis() / 300L % 2L == 0L);
        Object selection = multilineTextHasSelection(textField) ? multilineTextSelection(textField) : null;
        int selectionStart = selection == null ? -1 : stringViewBegin(selection);
        int selectionEnd = selection == null ? -1 : stringViewEnd(selection);
        int lineIndex = 0;
        boolean cursorDrawn = false;
        for (Object line : lines) {
            int begin = stringViewBegin(line);
            int end = stringViewEnd(line);
            // Row position comes from the line's index among all lines, not among visible ones, so
            // the scroll offset stays correct. For example, line 5 with scroll 27 sits 45 - 27 =
            // 18 px below the top inset.
            int lineY = y + lineIndex * 9 - scroll;
            // The index advances before the visibility test, so skipped lines still take up their
            // 9 px row.
            lineIndex++;
            // Lines that fall wholly above or below the inner area are skipped. Partly visible
            // lines are still drawn and left to the clip.
            if (lineY + 9 < y || lineY > y + height) continue;
            // Begin and end are clamped into the text, with end never below begin, so the
            // substring calls below cannot throw on out-of-range views.
            begin = clamp(begin, 0, value.length());
            end = clamp(end, begin, value.length());
            if (selection != null) {
                // The highlight is the overlap of the selection with this line. An empty overlap
                // draws nothing.
                int highlightStart = Math.max(begin, selectionStart);
                int highlightEnd = Math.min(end, selectionEnd);
                if (highlightStart < highlightEnd) {
                    int highlightX1 = x + font.width(value.substring(begin, highlightStart));
                    int highlightX2 = x + font.width(value.substring(begin, highlightEnd));
                    graphics.fill(highlightX1, lineY - 1, highlightX2, lineY + 9, -1724220417);
                }
            }
            String lineText = value.substring(begin, end);
            if (!lineText.isEmpty()) drawStyledEditorTextRange(graphics, value, begin, end, x, lineY, 0xFFE0E0E0);
            cursor = clamp(cursor, 0, value.length());
            // A cursor at a wrap point equals both the end of one line and the begin of the next.
            // The flag makes only the first such line draw it.
            if (!cursorDrawn && showCursor && cursor >= begin && cursor <= end) {
                int cursorX = x + font.width(value.substring(begin, cursor));
                // The cursor is kept inside the box's inner width so it never draws past the right
                // edge.
                cursorX = Math.min(x + width - 1, Math.max(x, cursorX));
                graphics.fill(cursorX, lineY - 1, cursorX + 1, lineY + 10, 0xFFFFFFFF);
                cursorDrawn = true;
            }
        }
        EditorMultilineScrollbar.draw(graphics, box);
    }

}
