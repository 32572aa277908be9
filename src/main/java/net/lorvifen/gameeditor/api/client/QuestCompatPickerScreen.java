/*
 * Shows a modal picker over the parent screen that lists quest entries from the
 * QuestCompatClientService catalog, filters them by name or by id, and passes the chosen id to a
 * callback. Typing only updates query; the list is rebuilt from submittedQuery, which is copied
 * from query when Enter is pressed in the focused search box or when the mode button is clicked.
 * EditorLabelList does the paging, hit-testing and row drawing, and handlers call clampPage before
 * querying it so its bounds match the current layout. The first init jumps to the page of the
 * preselected id, and later inits keep the current page.
 */
package net.lorvifen.gameeditor.api.client;

import java.util.List;
import java.util.function.Consumer;

import com.mojang.blaze3d.platform.InputConstants;
import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.client.DrmUiSkinRenderer;
import net.lorvifen.gameeditor.client.EditorTextField;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

final class QuestCompatPickerScreen extends DrmCustomBackgroundScreen {
    private static final int ROW_HEIGHT = 40;
    /**
     * Inner margin of the panel, shared by the title, the search row, the list rectangle and the
     * footer buttons.
     */
    private static final int PAD = 16;
    private static final int ROW_GAP = 5;

    private final Screen parent;
    private final Consumer<String> onSelect;
    private final QuestCompatClientService.Catalog catalog;
    private final List<QuestCompatClientService.QuestEntry> entries;

    /**
     * Rows matching submittedQuery under searchMode; its indices line up with the labelList rows
     * because refreshFilter builds both from it.
     */
    private List<QuestCompatClientService.QuestEntry> filtered = List.of();
    private String query = "";
    /**
     * Only this value reaches the filter, so typing in the box leaves the list unchanged until a
     * submit.
     */
    private String submittedQuery = "";
    private QuestCompatClientService.SearchMode searchMode = QuestCompatClientService.SearchMode.NAME;
    /**
     * Trimmed, and empty when none was given; it is compared case-insensitively with entry ids and
     * may name an id that is not in the catalog.
     */
    private String selectedId;
    private final EditorLabelList labelList = new EditorLabelList();
    /**
     * Consumed by the first init to reveal the selected row; a submitted search clears it, so a
     * later init does not jump back.
     */
    private boolean initialPagePending = true;
    private EditorTextField searchBox;
    private Button previousButton;
    private Button nextButton;
    private Button applyButton;

    QuestCompatPickerScreen(Screen parent, String selectedId, Consumer<String> onSelect) {
        super(LorvifenGameEditorText.translatable("screen.lorvifen.condition_editor.quest_picker.title"));
        this.parent = parent;
        // Null becomes empty so later isBlank and equalsIgnoreCase calls need no null checks.
        this.selectedId = selectedId == null ? "" : selectedId.trim();
        this.onSelect = onSelect;
        this.catalog = QuestCompatClientService.catalog();
        this.entries = catalog.entries();
        // Builds filtered and the label rows with the initial empty query, so both exist before
        // init or render runs.
        refreshFilter();
    }

    @Override
    protected void init() {
        // init runs again on resize and is called directly by the mode button, so every child is
        // removed first to avoid duplicate widgets.
        clearLocalWidgets();
        Layout layout = layout();
        // Sized for the wider of the two mode labels plus 20 px, with a minimum of 48, so the
        // button keeps its width when the mode toggles; labels of 30 and 22 px give 50.
        int modeWidth = Math.max(48, Math.max(
                this.font.width(LorvifenGameEditorText.translate("lorvifen.editor.quest_search.mode.name")),
                this.font.width(LorvifenGameEditorText.translate("lorvifen.editor.quest_search.mode.id"))) + 20);
        int labelWidth = this.font.width(LorvifenGameEditorText.translate("lorvifen.editor.select.search")) + 10;
        // The field takes what is left of the row after both paddings, the label, the mode button
        // and a 6 px gap, and never less than 32; a 560-wide panel with a 40 px label and a 50 px
        // button gives 560-32-40-50-6=432.
        int fieldWidth = Math.max(32, layout.width() - PAD * 2 - labelWidth - modeWidth - 6);
        this.searchBox = new EditorTextField(this.font, layout.x() + PAD + labelWidth, layout.y() + 36,
                fieldWidth, 18, LorvifenGameEditorText.translatable("lorvifen.editor.select.search"));
        this.searchBox.limit(96);
        // Restores the typed but unsubmitted text when init reruns.
        this.searchBox.value(this.query);
        this.searchBox.placeholder(LorvifenGameEditorText.translatable("lorvifen.editor.select.search"));
        this.searchBox.responder(value -> this.query = value == null ? "" : value);
        this.addRenderableWidget(this.searchBox);
        this.addRenderableWidget(EditorControlUi.actionButton(layout.x() + layout.width() - PAD - modeWidth,
                layout.y() + 35, modeWidth, LorvifenGameEditorText.literal(this.searchModeLabel()), button -> {
                    // Toggling the mode also submits whatever is typed, resets paging and rebuilds
                    // the rows, then reruns init so the button shows the new mode label.
                    this.submittedQuery = this.query;
                    this.searchMode = this.searchMode.next();
                    this.labelList.reset();
                    // Keeps the rerun of init from jumping back to the preselected row.
                    this.initialPagePending = false;
                    this.refreshFilter();
                    this.init();
                }));

        int footerY = layout.y() + layout.height() - 30;
        this.previousButton = this.addRenderableWidget(EditorControlUi.actionButton(
                layout.x() + PAD, footerY, 24, LorvifenGameEditorText.literal("<"), button -> this.changePage(-1)));
        this.nextButton = this.addRenderableWidget(EditorControlUi.actionButton(
                layout.x() + PAD + 30, footerY, 24, LorvifenGameEditorText.literal(">"), button -> this.changePage(1)));

        MutableComponent apply = LorvifenGameEditorText.translatable("screen.lorvifen.condition_editor.apply");
        MutableComponent cancel = LorvifenGameEditorText.translatable("lorvifen.editor.select.cancel");
        int cancelWidth = Math.max(48, this.font.width(cancel) + 20);
        int applyWidth = Math.max(48, this.font.width(apply) + 20);
        int cancelX = layout.x() + layout.width() - PAD - cancelWidth;
        // Apply sits 8 px left of Cancel, and both are right-aligned against the right padding.
        this.applyButton = this.addRenderableWidget(EditorControlUi.actionButton(
                cancelX - 8 - applyWidth, footerY, applyWidth, apply, button -> this.applySelection()));
        this.addRenderableWidget(EditorControlUi.actionButton(
                cancelX, footerY, cancelWidth, cancel, button -> this.onClose()));
        // The first init opens the page holding the selection; later inits only reapply bounds, so
        // the current page stays.
        if (initialPagePending) {
            positionSelectedPage(layout);
            initialPagePending = false;
        } else {
            clampPage(layout);
        }
        updateControls();
        // Focusing the box lets typing and Enter work at once, without a click.
        focusSearchBox();
    }

    private void clearLocalWidgets() {
        // Iterates over a copy because removeWidget changes the live children list.
        for (GuiEventListener child : List.copyOf(this.children())) this.removeWidget(child);
    }

    private void refreshFilter() {
        // Integer.MAX_VALUE asks for every match, because paging is done by labelList and not by
        // the filter.
        filtered = QuestCompatClientService.filter(entries, submittedQuery, searchMode, Integer.MAX_VALUE);
        // Each row has two lines: the display name, then the id, which is prefixed with the
        // context label and a dot separator when that label is not blank, e.g. "Chapter 1  ·
        // abc".
        labelList.entries(filtered.stream()
                .map(entry -> List.of(
                        Component.literal(entry.displayName()),
                        Component.literal(entry.contextLabel().isBlank()
                                ? entry.id()
                                : entry.contextLabel() + "  ·  " + entry.id())))
                .toList());
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Enter submits only while the search box has focus; otherwise the key goes to the default
        // handling.
        if ((keyCode == InputConstants.KEY_RETURN || keyCode == InputConstants.KEY_NUMPADENTER)
                && searchFocused()) {
            submittedQuery = query;
            labelList.reset();
            initialPagePending = false;
            refreshFilter();
            updateControls();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    private void positionSelectedPage(Layout layout) {
        // Bounds are set first so that reveal can work out which page holds the index.
        clampPage(layout);
        for (int index = 0; index < filtered.size(); index++) {
            // The first case-insensitive match is revealed; when nothing matches, paging resets to
            // the start.
            if (selectedId.equalsIgnoreCase(filtered.get(index).id())) {
                labelList.reveal(index);
                return;
            }
        }
        labelList.reset();
    }
    private void changePage(int delta) { clampPage(layout()); labelList.page(delta); updateControls(); }

    private boolean hasSelection() {
        // Checks the whole catalog rather than filtered, so a selection hidden by the current
        // search can still be applied.
        return !selectedId.isBlank() && entries.stream().anyMatch(entry -> selectedId.equalsIgnoreCase(entry.id()));
    }

    private void applySelection() {
        // Does nothing without a valid selection; otherwise it calls the callback and then returns
        // to the parent.
        if (!hasSelection()) return;
        onSelect.accept(selectedId);
        Minecraft.getInstance().setScreen(parent);
    }

    @Override
    public void onClose() {
        // Cancel and Escape return to the parent without calling onSelect.
        Minecraft.getInstance().setScreen(parent);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        clampPage(layout());
        // labelList gets the first chance at a click; only after that does a left click on a row
        // select it, without applying it.
        if (labelList.mouseClicked(mouseX, mouseY, button)) return true;
        if (button == 0) {
            QuestCompatClientService.QuestEntry entry = entryAt(mouseX, mouseY, layout());
            if (entry != null) {
                selectedId = entry.id();
                updateControls();
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        clampPage(layout());
        // A wheel step may change the page, so the button states are refreshed.
        if (labelList.wheel(mouseX, mouseY, scrollY)) {
            updateControls();
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }
    @Override public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        return labelList.mouseDragged(x, y, button) || super.mouseDragged(x, y, button, dx, dy);
    }
    @Override public boolean mouseReleased(double x, double y, int button) {
        return labelList.mouseReleased(button) || super.mouseReleased(x, y, button);
    }
    @Override
    public void render(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        Layout layout = layout();
        // Bounds are reapplied each frame because the screen size can change between frames.
        clampPage(layout);
        EditorFlyoutUi.renderModal(graphics, this.width, this.height,
                () -> renderParent(graphics, mouseX, mouseY, partialTick),
                () -> renderFlyout(graphics, mouseX, mouseY, partialTick, layout));
    }
    private void renderPage(GuiGraphicsExtractor graphics, Layout layout, int mouseX, int mouseY) {
        // The empty-state text depends on why there are no rows, see emptyMessageKey.
        if (filtered.isEmpty()) {
            EditorLabelUi.draw(graphics, this.font,
                    LorvifenGameEditorText.translatable(emptyMessageKey()),
                    layout.listX() + 10, layout.listY() + 12, layout.listWidth() - 20,
                    -5326907, false);
            return;
        }
        // Recomputed each frame; it stays -1 when the selection is filtered out or unknown, so no
        // row is highlighted.
        int selected = -1;
        for (int index = 0; index < filtered.size(); index++)
            if (filtered.get(index).id().equalsIgnoreCase(selectedId)) { selected = index; break; }
        labelList.draw(graphics, this.font, selected, mouseX, mouseY);
    }

    /**
     * Draws nothing; the parent screen is drawn underneath by renderParent instead.
     */
    public void renderBlurredBackground(float partialTick) {
    }

    private String emptyMessageKey() {
        return switch (catalog.state()) {
            case MOD_NOT_LOADED -> "screen.lorvifen.condition_editor.quest_picker.not_loaded";
            case SYNC_UNAVAILABLE -> "screen.lorvifen.condition_editor.quest_picker.sync_unavailable";
            case EMPTY -> "screen.lorvifen.condition_editor.quest_picker.empty";
            // Any other catalog state, such as a loaded catalog with no hits for the query, shows
            // the no-match message.
            default -> "screen.lorvifen.condition_editor.quest_picker.no_match";
        };
    }

    private QuestCompatClientService.QuestEntry entryAt(double mouseX, double mouseY, Layout layout) {
        clampPage(layout);
        int index = labelList.at(mouseX, mouseY);
        // An index outside filtered, including a negative miss from labelList, yields null.
        return index >= 0 && index < filtered.size() ? filtered.get(index) : null;
    }

    private void updateControls() {
        Layout layout = layout();
        clampPage(layout);
        // The buttons are null until init has run once; Previous and Next follow labelList, and
        // Apply follows hasSelection.
        if (previousButton != null) previousButton.active = labelList.previous();
        if (nextButton != null) nextButton.active = labelList.next();
        if (applyButton != null) applyButton.active = hasSelection();
    }

    private void focusSearchBox() {
        if (searchBox == null) return;
        searchBox.setFocused(true);
        this.setFocused(searchBox);
    }

    private boolean searchFocused() {
        return searchBox != null && searchBox.isFocused();
    }

    private String searchModeLabel() {
        // The label names the current mode and falls back to plain text when the key has no
        // translation.
        return searchMode == QuestCompatClientService.SearchMode.ID
                ? LorvifenGameEditorText.translateOrFallback("lorvifen.editor.quest_search.mode.id", "ID")
                : LorvifenGameEditorText.translateOrFallback("lorvifen.editor.quest_search.mode.name", "Name");
    }

    private void clampPage(Layout layout) {
        // This only pushes the current list rectangle and font to labelList; callers run it before
        // asking labelList about pages, rows or clicks.
        labelList.bounds(this.font, layout.listX(), layout.listY(), layout.listWidth(), layout.listHeight());
    }
    private int pageCount(Layout layout) { clampPage(layout); return labelList.pageCount(); }

    private Layout layout() {
        // The panel keeps a 12 px margin per side, clamped to 320–560 wide and 260–420 high, and
        // is centred; a 400x300 screen gives 376x276 at 12,12 with a list 170 high, and screens
        // smaller than the minimum give a negative x or y.
        int width = Math.min(560, Math.max(320, this.width - 24));
        int height = Math.min(420, Math.max(260, this.height - 24));
        int x = (this.width - width) / 2;
        int y = (this.height - height) / 2;
        int listX = x + PAD;
        int listY = y + 66;
        int listWidth = width - PAD * 2;
        // The list starts 66 px below the panel top and leaves 40 px for the footer, with a height
        // of at least 50.
        int listHeight = Math.max(50, height - 106);
        return new Layout(x, y, width, height, listX, listY, listWidth, listHeight);
    }

    private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    private static int clamp(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }
    @Override
    public List<? extends GuiEventListener> children() {
        return super.children();
    }

    /**
     * Returning false keeps the game running while the picker is open.
     */
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Panel and list rectangles in screen pixels, recomputed by layout() on each use.
     */
    private record Layout(int x, int y, int width, int height, int listX, int listY, int listWidth, int listHeight) {}

    private void renderParent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // With no parent, a solid fill stands in as the backdrop.
        if (parent != null) parent.extractRenderState(graphics, mouseX, mouseY, partialTick);
        else graphics.fill(0, 0, this.width, this.height, -15656928);
    }

    private void renderFlyout(
            GuiGraphicsExtractor graphics,
            int mouseX,
            int mouseY,
            float partialTick,
            Layout layout
    ) {
        EditorFlyoutUi.drawPanel(graphics, layout.x(), layout.y(), layout.width(), layout.height());
        graphics.text(this.font,
                LorvifenGameEditorText.translateOrFallback(
                        "screen.lorvifen.condition_editor.quest_picker.title",
                        "FTB Quest Search"),
                layout.x() + PAD,
                layout.y() + 14,
                -5767312,
                false
        );
        graphics.text(this.font,
                LorvifenGameEditorText.translateOrFallback("lorvifen.editor.select.search", "Search"),
                layout.x() + PAD,
                layout.y() + 42,
                -2564632,
                false
        );
        DrmUiSkinRenderer.drawClientPanel(graphics, layout.listX(), layout.listY(), layout.listWidth(), layout.listHeight(),
                -1256250840,
                -12959926);
        renderPage(graphics, layout, mouseX, mouseY);
        // Page numbers are shown 1-based, so index 0 of 3 pages reads "1 / 3".
        String pageText = (labelList.page() + 1) + " / " + pageCount(layout);
        graphics.text(this.font,
                pageText,
                layout.x() + (layout.width() - this.font.width(pageText)) / 2,
                layout.y() + layout.height() - 24,
                -5326907,
                false
        );
        // Refreshing the button states every frame catches page changes made by dragging, and
        // super.render comes last so the widgets draw over the panel.
        updateControls();
        super.render(graphics, mouseX, mouseY, partialTick);
    }

}
