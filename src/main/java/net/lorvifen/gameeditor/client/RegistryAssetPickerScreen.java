/*
 * A modal picker for choosing a registry asset id of a catalog type (default, item, block, and
 * hidden in some modes). The user browses a searchable, paged RegistryAssetCatalog, and the choice
 * goes to a SelectionHandler before control returns to the parent screen. The constructor records
 * the initial type and its id and loads page 0. init builds the tab, search, paging and
 * apply/cancel controls, and on its first run jumps to the page that holds the initial id. A tab
 * switch, search edit or page change resets or moves the page index, re-queries one page of twenty
 * entries and then recomputes which controls are enabled.
 */
package net.lorvifen.gameeditor.client;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.api.client.LorvifenRpgMakerClientApi;
import net.lorvifen.gameeditor.api.client.DrmCustomBackgroundScreen;
import net.lorvifen.gameeditor.api.client.EditorFlyoutUi;
import net.lorvifen.gameeditor.api.client.EditorLabelList;
import net.lorvifen.gameeditor.api.client.EditorLabelUi;
import net.lorvifen.gameeditor.client.compat.DrmTextColor;
import net.lorvifen.gameeditor.client.compat.EditBox;
import net.lorvifen.gameeditor.layout.LabelFlowLayout;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

final class RegistryAssetPickerScreen extends DrmCustomBackgroundScreen {
    /**
     * Card height plus gap (48 px) only decides how many list rows fit in layout(); the list
     * itself is drawn by labelList.
     */
    private static final int CARD_HEIGHT = 42;
    private static final int CARD_GAP = 6;
    /**
     * Entries fetched per catalog query; the query offset is page * PAGE_SIZE, and pageCount
     * divides totalEntries by it.
     */
    private static final int PAGE_SIZE = 20;

    private final Screen parent;
    private final SelectionHandler selectionHandler;
    /**
     * When true, no type tabs are built, selectType ignores every request, the title switches to
     * the item-id key and the current type is printed where the tabs would be.
     */
    private final boolean typeLocked;
    /**
     * Adds the HIDDEN tab; on panels narrower than 410 px that tab wraps to a second row, and
     * layout() pushes the list down 24 px to make room.
     */
    private final boolean allowHidden;
    private final RegistryAssetCatalog catalog = new RegistryAssetCatalog();
    /**
     * One remembered id per type, so moving from ITEM to BLOCK and back keeps the ITEM choice;
     * selectedId() reads the entry for the current type.
     */
    private final Map<RegistryAssetCatalog.Type, String> selectedIds = new EnumMap<>(RegistryAssetCatalog.Type.class);

    private RegistryAssetCatalog.Type type;
    private List<RegistryAssetCatalog.Entry> pageEntries = List.of();
    private int totalEntries;
    private final EditorLabelList labelList = new EditorLabelList().padding(30, 0);
    private final LabelViewportGroup footerLabels = new LabelViewportGroup();
    private String query = "";
    private int page;
    /**
     * True until the first init moves to the page containing the initial id; a search edit or tab
     * switch clears it, so a later re-init (for example a resize) only clamps the page instead of
     * jumping back.
     */
    private boolean initialPagePending = true;

    private EditBox searchBox;
    private Button defaultTab;
    private Button itemTab;
    private Button blockTab;
    private Button hiddenTab;
    private Button previousButton;
    private Button nextButton;
    private Button applyButton;

    private RegistryAssetPickerScreen(
            Screen parent,
            String initialType,
            String initialId,
            SelectionHandler selectionHandler,
            boolean typeLocked,
            boolean allowHidden
    ) {
        super(LorvifenGameEditorText.translatable(typeLocked
                ? "screen.lorvifen.condition_editor.item_id"
                : "screen.lorvifen_rpg_maker.remnant.model"));
        this.parent = parent;
        this.selectionHandler = selectionHandler;
        this.typeLocked = typeLocked;
        this.allowHidden = allowHidden;
        // The initial id is stored trimmed, and null becomes "", so the starting type never has a
        // null selection.
        this.type = RegistryAssetCatalog.Type.fromId(initialType);
        selectedIds.put(type, initialId == null ? "" : initialId.trim());
        // Loads page 0 before any widget exists; init later re-queries once the page index is
        // known.
        refreshPage();
    }

    /**
     * Opens with free type switching and no HIDDEN tab.
     */
    static void open(Screen parent, String initialType, String initialId, SelectionHandler selectionHandler) {
        Minecraft.getInstance().gui.setScreen(new RegistryAssetPickerScreen(parent, initialType, initialId, selectionHandler, false, false));
    }

    /**
     * Same as open but also offers the HIDDEN tab.
     */
    static void openMarker(Screen parent, String initialType, String initialId, SelectionHandler selectionHandler) {
        Minecraft.getInstance().gui.setScreen(new RegistryAssetPickerScreen(parent, initialType, initialId, selectionHandler, false, true));
    }

    /**
     * Locks the picker to one type; "item" is handed to the API's item picker, whose single-value
     * callback is adapted by supplying "item" as the type.
     */
    static void openType(Screen parent, String type, String initialId, SelectionHandler selectionHandler) {
        if ("item".equals(type)) {
            LorvifenRpgMakerClientApi.openItemPicker(parent, initialId, pick -> selectionHandler.select("item", pick));
            return;
        }
        Minecraft.getInstance().gui.setScreen(new RegistryAssetPickerScreen(parent, type, initialId, selectionHandler, true, false));
    }

    @Override
    protected void init() {
        // init runs again on every resize, so old widgets are dropped and the tab fields are
        // nulled; otherwise a locked picker would keep stale tab references that updateControls
        // and the tab check in pickerControl compare against.
        clearWidgets();
        Layout layout = layout();
        int tabY = layout.y() + 34;
        defaultTab = null;
        itemTab = null;
        blockTab = null;
        hiddenTab = null;
        // The tabs are 88 px wide at x offsets 16, 110, 204 and 298, which leaves a 6 px gap
        // between them.
        if (!typeLocked) {
            this.defaultTab = addRenderableWidget(pickerControl(
                    typeLabel(RegistryAssetCatalog.Type.DEFAULT),
                    button -> selectType(RegistryAssetCatalog.Type.DEFAULT),
                    layout.x() + 16,
                    tabY,
                    88,
                    20
            ));
            this.itemTab = addRenderableWidget(pickerControl(
                    typeLabel(RegistryAssetCatalog.Type.ITEM),
                    button -> selectType(RegistryAssetCatalog.Type.ITEM),
                    layout.x() + 110,
                    tabY,
                    88,
                    20
            ));
            this.blockTab = addRenderableWidget(pickerControl(
                    typeLabel(RegistryAssetCatalog.Type.BLOCK),
                    button -> selectType(RegistryAssetCatalog.Type.BLOCK),
                    layout.x() + 204,
                    tabY,
                    88,
                    20
            ));
            // With a panel width under 410 the hidden tab moves to x+16 on a second row 24 px
            // lower. For example, a 400 px screen gives a 376 px panel, so the tab wraps and
            // layout() adds the matching 24 px above the list.
            if (allowHidden) {
                this.hiddenTab = addRenderableWidget(pickerControl(
                        typeLabel(RegistryAssetCatalog.Type.HIDDEN),
                        button -> selectType(RegistryAssetCatalog.Type.HIDDEN),
                        layout.x() + (layout.width() < 410 ? 16 : 298),
                        tabY + (layout.width() < 410 ? 24 : 0),
                        88,
                        20
                ));
            }
        }

        searchBox = new EditorTextField(
                font,
                layout.searchX(),
                layout.searchY(),
                layout.searchWidth(),
                24,
                LorvifenGameEditorText.translatable("lorvifen.editor.select.search")
        );
        // The responder is attached only after setValue, so restoring the saved query on re-init
        // does not reset the page.
        searchBox.setMaxLength(96);
        searchBox.setValue(query);
        searchBox.setBordered(false);
        searchBox.setHint(LorvifenGameEditorText.translatable("lorvifen.editor.select.search"));
        // Any edit treats null as "", returns to page 0 and cancels the pending initial jump, then
        // reloads the page and the enablement.
        searchBox.setResponder(value -> {
            query = value == null ? "" : value;
            page = 0;
            initialPagePending = false;
            refreshPage();
            updateControls();
        });
        addRenderableWidget(searchBox);

        // The footer row sits 30 px above the panel's bottom edge; the page counter is drawn
        // between the paging and action buttons at height - 24.
        int footerY = layout.y() + layout.height() - 30;
        previousButton = addRenderableWidget(pickerControl(
                LorvifenGameEditorText.literal("<"),
                button -> changePage(-1),
                layout.x() + 16,
                footerY,
                48,
                20
        ));
        nextButton = addRenderableWidget(pickerControl(
                LorvifenGameEditorText.literal(">"),
                button -> changePage(1),
                layout.x() + 70,
                footerY,
                48,
                20
        ));
        // Apply starts 164 px from the right edge and Cancel 86 px from it; both are 68 px wide,
        // which leaves a 10 px gap and an 18 px right margin.
        applyButton = addRenderableWidget(pickerControl(
                LorvifenGameEditorText.translatable("screen.lorvifen.condition_editor.apply"),
                button -> applySelection(),
                layout.x() + layout.width() - 164,
                footerY,
                68,
                20
        ));
        addRenderableWidget(pickerControl(
                LorvifenGameEditorText.translatable("lorvifen.editor.select.cancel"),
                button -> onClose(),
                layout.x() + layout.width() - 86,
                footerY,
                68,
                20
        ));
        // The first init moves to the page of the initial id; later inits only clamp the current
        // page. Either way the page index may have changed, so the entries are reloaded
        // afterwards.
        if (initialPagePending) {
            positionInitialPage(layout);
            initialPagePending = false;
        } else {
            clampPage(layout);
        }
        refreshPage();
        updateControls();
    }

    /**
     * Builds an InvisibleButton that draws itself through EditorFormStyle. Tabs use the PAGE role
     * and actions the ACTION role; a tab's flags follow whether it is the current type (inactive),
     * while an action button's flags follow its active state.
     */
    private Button pickerControl(Component label, Button.OnPress press, int x, int y, int width, int height) {
        return new InvisibleButton(x, y, width, height, press) {
            {
                setMessage(label);
            }

            @Override
            protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
                // Identity checks against the tab fields; these are null when no tabs were built,
                // so every button then draws as an action.
                boolean tab = this == defaultTab
                        || this == itemTab
                        || this == blockTab
                        || this == hiddenTab;
                EditorFormStyle.draw(graphics, font, getX(), getY(), getWidth(), getHeight(),
                        getMessage().getString(), tab ? EditorFormStyle.Role.PAGE : EditorFormStyle.Role.ACTION,
                        tab && !active, active || tab, isHoveredOrFocused());
            }

            @Override
            public void playDownSound(SoundManager sounds) {
                DrmUiSkinRenderer.playClientButtonClick(sounds);
            }
        };
    }

    /**
     * Ignored when the type is locked, null or already current. Otherwise the page returns to 0
     * and the entries reload; the per-type selection in selectedIds is left untouched.
     */
    private void selectType(RegistryAssetCatalog.Type nextType) {
        if (typeLocked || nextType == null || type == nextType) {
            return;
        }
        type = nextType;
        page = 0;
        initialPagePending = false;
        refreshPage();
        updateControls();
    }

    private void refreshPage() {
        // Page 2 queries offset 40 for up to 20 entries, and total feeds pageCount. Each entry
        // becomes two label lines, display name then id, in pageEntries order, which renderPage
        // and entryAt rely on when they index by row.
        RegistryAssetCatalog.Page result = catalog.page(type, query, page * PAGE_SIZE, PAGE_SIZE);
        this.pageEntries = result.entries();
        this.totalEntries = result.total();
        this.labelList.entries(pageEntries.stream()
                .map(entry -> List.<Component>of(
                        LorvifenGameEditorText.literal(entry.displayName()),
                        LorvifenGameEditorText.literal(entry.id())))
                .toList());
    }

    /**
     * Finds the selected id's position in the filtered results. Index 45 gives page 2 (45 / 20),
     * while a blank id or a missing id (-1) gives page 0.
     */
    private void positionInitialPage(Layout layout) {
        String selectedId = selectedId();
        if (selectedId.isBlank()) {
            page = 0;
            return;
        }
        int index = catalog.indexOf(type, query, selectedId);
        if (index >= 0) {
            page = index / PAGE_SIZE;
        } else {
            page = 0;
        }
    }

    /**
     * Clamps to [0, pageCount - 1] using the total from the last query, and resets the label list
     * before loading the new entries.
     */
    private void changePage(int delta) {
        Layout layout = layout();
        page = clamp(page + delta, 0, Math.max(0, pageCount(layout) - 1));
        labelList.reset();
        refreshPage();
        updateControls();
    }

    /**
     * DEFAULT and HIDDEN always apply and report an empty id; other types need a non-blank
     * selection, or nothing happens. The Apply button's enablement in updateControls follows the
     * same rule.
     */
    private void applySelection() {
        String id = selectedId();
        if (type != RegistryAssetCatalog.Type.DEFAULT
                && type != RegistryAssetCatalog.Type.HIDDEN
                && id.isBlank()) {
            return;
        }
        selectionHandler.select(type.id(), type == RegistryAssetCatalog.Type.DEFAULT
                || type == RegistryAssetCatalog.Type.HIDDEN ? "" : id);
        Minecraft.getInstance().gui.setScreen(parent);
    }

    /**
     * Returns to the parent without calling the selection handler.
     */
    @Override
    public void onClose() {
        Minecraft.getInstance().gui.setScreen(parent);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The list bounds are refreshed first because hit-testing depends on the current layout. A
        // row is stored as the selection only when neither the footer labels nor the list consumed
        // the click.
        var layout = layout();
        labelList.bounds(font, layout.listX(), layout.listY(), layout.listWidth(), layout.listHeight());
        if (footerLabels.clicked(mouseX, mouseY, button)
                || labelList.mouseClicked(mouseX, mouseY, button)) return true;
        if (button == 0) {
            RegistryAssetCatalog.Entry entry = entryAt(mouseX, mouseY, layout());
            if (entry != null) {
                selectedIds.put(type, entry.id());
                updateControls();
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Wheel input goes to the footer labels, then the list, and reaches the screen only if
        // neither uses it.
        var layout = layout();
        labelList.bounds(font, layout.listX(), layout.listY(), layout.listWidth(), layout.listHeight());
        if (footerLabels.wheel(mouseX, mouseY, scrollY)
                || labelList.wheel(mouseX, mouseY, scrollY)) return true;
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public void render(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        Layout layout = layout();
        // Clamped every frame so a stale page index never outruns the current page count.
        clampPage(layout);
        EditorFlyoutUi.renderModal(graphics, width, height,
                () -> renderParent(graphics, mouseX, mouseY, partialTick),
                () -> renderFlyout(graphics, mouseX, mouseY, partialTick, layout));
    }

    private void renderParent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        if (parent != null) {
            parent.extractRenderState(graphics, mouseX, mouseY, partialTick);
        } else {
            // Without a parent, an opaque dark fill stands in behind the modal.
            graphics.fill(0, 0, width, height, 0xFF111820);
        }
    }

    private void renderFlyout(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick, Layout layout) {
        // Footer label state is started fresh before this frame's draw calls; clicks, wheel, drag
        // and release are then resolved against it.
        footerLabels.beginFrame();
        EditorFlyoutUi.drawPanel(graphics, layout.x(), layout.y(), layout.width(), layout.height());
        graphics.text(font, title, layout.x() + 16, layout.y() + 14, DrmTextColor.legacy(0xFFA7FF70), false);
        // A locked picker has no tabs, so it prints the current type's label at the tab row height
        // instead.
        if (typeLocked) {
            graphics.text(font, typeLabel(type), layout.x() + 16, layout.y() + 42, DrmTextColor.legacy(0xFF8DB7FF), false);
        }
        graphics.text(font, LorvifenGameEditorText.translateOrFallback("lorvifen.editor.select.search", "Search"),
                layout.x() + 16, layout.searchY() + 8, DrmTextColor.legacy(DrmUiTextColors.primary()),
                DrmUiTextColors.shadowEnabled());
        layout.searchX();
        layout.searchY();
        layout.searchWidth();
        DrmUiSkinRenderer.drawClientPanel(graphics, layout.listX(), layout.listY(), layout.listWidth(), layout.listHeight(), 0xCC111720, 0xFF3A3F4A);
        renderPage(graphics, layout, mouseX, mouseY);

        int pages = pageCount(layout);
        // The page is shown 1-based: page 0 of 3 reads "1 / 3".
        String pageText = page + 1 + " / " + pages;
        graphics.centeredText(font, pageText, layout.x() + layout.width() / 2,
                layout.y() + layout.height() - 24, DrmTextColor.legacy(DrmUiTextColors.secondary()));
        String selected = selectedId();
        // The selection line is drawn just under the list only when the current type has a
        // non-blank id, using the catalog's display name for it.
        if (!selected.isBlank()) {
            footerLabels.draw(graphics, font, "selected", catalog.displayName(type, selected),
                    layout.listX(), layout.listY() + layout.listHeight() + 4, layout.listWidth(),
                    18, 0xFF8DB7FF, false, false, null);
        }
        // Recomputed every frame so enablement follows changes such as a row click or a resize,
        // even though those also call it elsewhere.
        updateControls();
        RemnantScreenRenderHelper.renderWidgets(this, graphics, mouseX, mouseY, partialTick);
    }

    private void renderPage(GuiGraphicsExtractor graphics, Layout layout, int mouseX, int mouseY) {
        labelList.bounds(font, layout.listX(), layout.listY(), layout.listWidth(), layout.listHeight());
        // Finds the selected entry's position on this page for highlighting; -1 means the
        // selection is on another page or absent.
        int selected = -1;
        for (int i = 0; i < pageEntries.size(); i++) {
            if (pageEntries.get(i).id().equals(selectedId())) { selected = i; break; }
        }
        labelList.draw(graphics, font, selected, mouseX, mouseY);

        // Item previews are scissored to the list area and drawn 4 px into each visible row at 24
        // px. The finally block always ends the stratum and scissor, even if an icon render
        // throws.
        GuiPoseScissor.push(graphics, layout.listX(), layout.listY(), layout.listWidth(), layout.listHeight());
        try {
            for (LabelFlowLayout.Cell row : labelList.visibleRows()) {
                // row.index() indexes pageEntries directly, which holds because labelList was
                // filled from this same list in refreshPage.
                RegistryAssetCatalog.Entry entry = pageEntries.get(row.index());
                ItemStack preview = RegistryAssetCatalog.previewStack(entry);
                if (!preview.isEmpty()) {
                    ItemRenderUtil.renderScaled(graphics, preview, row.x() + 4, row.y() + 4, 24);
                }
            }
        } finally {
            graphics.nextStratum();
            graphics.disableScissor();
        }
        if (pageEntries.isEmpty()) {
            EditorLabelUi.draw(graphics, font,
                    LorvifenGameEditorText.translatable("screen.lorvifen_rpg_maker.remnant.model_picker.empty"),
                    layout.listX() + 8, layout.listY() + 12,
                    layout.listWidth() - 16, DrmUiTextColors.secondary(), false);
        }
    }

    /**
     * Returns the page entry under the mouse, or null when the list reports no row or an index
     * past this page's entries.
     */
    private RegistryAssetCatalog.Entry entryAt(double mouseX, double mouseY, Layout layout) {
        labelList.bounds(font, layout.listX(), layout.listY(), layout.listWidth(), layout.listHeight());
        int index = labelList.at(mouseX, mouseY);
        return index >= 0 && index < pageEntries.size()
                ? pageEntries.get(index) : null;
    }

    private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    /**
     * Tabs are enabled except the current type's; the search box is off for DEFAULT and HIDDEN;
     * paging follows the page range; Apply mirrors applySelection's rule. Null checks cover
     * widgets not yet built or never built for a locked or non-hidden picker.
     */
    private void updateControls() {
        Layout layout = layout();
        clampPage(layout);
        if (defaultTab != null) defaultTab.active = type != RegistryAssetCatalog.Type.DEFAULT;
        if (itemTab != null) itemTab.active = type != RegistryAssetCatalog.Type.ITEM;
        if (blockTab != null) blockTab.active = type != RegistryAssetCatalog.Type.BLOCK;
        if (searchBox != null) searchBox.active = type != RegistryAssetCatalog.Type.DEFAULT
                && type != RegistryAssetCatalog.Type.HIDDEN;
        if (hiddenTab != null) hiddenTab.active = type != RegistryAssetCatalog.Type.HIDDEN;
        if (previousButton != null) previousButton.active = page > 0;
        if (nextButton != null) nextButton.active = page + 1 < pageCount(layout);
        if (applyButton != null) applyButton.active = type == RegistryAssetCatalog.Type.DEFAULT
                || type == RegistryAssetCatalog.Type.HIDDEN || !selectedId().isBlank();
    }

    private void clampPage(Layout layout) {
        page = clamp(page, 0, Math.max(0, pageCount(layout) - 1));
    }

    /**
     * Ceiling division with a floor of 1: 41 entries give (41 + 19) / 20 = 3 pages, and 0 entries
     * still give 1 page.
     */
    private int pageCount(Layout layout) {
        return Math.max(1, (totalEntries + PAGE_SIZE - 1) / PAGE_SIZE);
    }

    /**
     * Types that were never selected yield "", so callers can test isBlank without a null check.
     */
    private String selectedId() {
        return selectedIds.getOrDefault(type, "");
    }

    /**
     * Computes a panel centred on screen, 320 to 640 px wide and 260 to 400 px tall. An 854x480
     * screen gives 640x400 at (107, 40), with a list height of 400 - 150 = 250, rows = (250 - 8) /
     * 48 = 5 and columns = ceil(20 / 5) = 4.
     */
    private Layout layout() {
        int width = Math.min(640, Math.max(320, this.width - 24));
        int height = Math.min(400, Math.max(260, this.height - 24));
        int x = (this.width - width) / 2;
        int y = (this.height - height) / 2;
        int listX = x + 16;
        int extraTabHeight = allowHidden && width < 410 ? 24 : 0;
        int listY = y + 90 + extraTabHeight;
        int listWidth = width - 32;
        int listHeight = Math.max(50, height - 150 - extraTabHeight);
        int rows = Math.max(1, (listHeight - 8) / (CARD_HEIGHT + CARD_GAP));
        int columns = Math.max(1, (PAGE_SIZE + rows - 1) / rows);
        return new Layout(x, y, width, height, listX, listY, listWidth, listHeight, columns, rows);
    }

    /**
     * DEFAULT and any other unmatched type use the default label key.
     */
    private Component typeLabel(RegistryAssetCatalog.Type value) {
        String key = switch (value) {
            case ITEM -> "screen.lorvifen_rpg_maker.remnant.model.item";
            case BLOCK -> "screen.lorvifen_rpg_maker.remnant.model.block";
            case HIDDEN -> "screen.lorvifen_rpg_maker.remnant.model.hidden";
            default -> "screen.lorvifen_rpg_maker.remnant.model.default";
        };
        return LorvifenGameEditorText.translatable(key);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    @Override
    public List<? extends GuiEventListener> children() {
        return super.children();
    }

    @Override
    public boolean isPauseScreen() { return false; }

    /**
     * The footer labels get the drag first, then the list; the screen's own handling is not
     * consulted.
     */
    @Override
    public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        return footerLabels.dragged(x, y, button)
                || labelList.mouseDragged(x, y, button);
    }
    /**
     * A non-short-circuit | so both the footer labels and the list always see the release and end
     * any drag they hold.
     */
    @Override public boolean mouseReleased(double x, double y, int button) {
        return footerLabels.released(button)
                | labelList.mouseReleased(button);
    }

    /**
     * Receives the type id and the chosen id; the id is "" for DEFAULT and HIDDEN. The item route
     * of openType passes "item" itself.
     */
    @FunctionalInterface
    interface SelectionHandler {
        void select(String type, String id);
    }

    private record Layout(
            int x,
            int y,
            int width,
            int height,
            int listX,
            int listY,
            int listWidth,
            int listHeight,
            int columns,
            int rows
    ) {
        /**
         * The search box starts 72 px in, after the "Search" label drawn at x + 16, sits 30 px
         * above the list and ends 14 px before the panel's right edge.
         */
        int searchX() { return x + 72; }
        int searchY() { return listY - 30; }
        int searchWidth() { return width - 86; }
    }

    private record Card(int x, int y, int width, int height) {
    }
}
