/*
 * A modal item picker that builds a searchable grid of item stacks and passes the chosen Selection
 * to a callback. The catalog is filled 128 item ids at a time, first in the constructor and then
 * on each tick. Each batch ends in filter(), which rebuilds the visible results from the search
 * query, the All/Inventory source toggle and the chosen creative tab. Drawing and mouse handling
 * share one fixed 600x380 layout: screen coordinates are divided by scale() and shifted by the
 * offsets before any hit test. Apply returns to the owner screen and then calls the callback,
 * while cancel and close only return to the owner.
 */
package net.lorvifen.gameeditor.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.LorvifenItemStackCompat;
import net.lorvifen.gameeditor.api.client.DrmCustomBackgroundScreen;
import net.lorvifen.gameeditor.api.client.EditorControlUi;
import net.lorvifen.gameeditor.api.client.EditorFlyoutUi;
import net.lorvifen.gameeditor.api.client.EditorHoverTextUi;
import net.lorvifen.gameeditor.client.compat.DrmTextColor;
import net.lorvifen.gameeditor.shop.ShopItemFactory;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;

public final class EditorItemPickerScreen extends DrmCustomBackgroundScreen {
    /**
     * Selected item identifier plus its stack data string and count.
     * The data may be empty for default items.
     */
    public record Selection(String itemId, String nbt, int count) {}

    /**
     * Pairs a Selection with the stack that is drawn and a lowercase search key made of the item
     * id and display name, for example "minecraft:apple apple" for id "minecraft:apple" shown as
     * "Apple".
     */
    private record Entry(Selection selection, ItemStack stack, String search) {}

    private final Screen owner;
    private final Consumer<Selection> choose;
    private final boolean allowEmpty;
    private final List<Entry> catalog = new ArrayList<>();
    private final List<Entry> inventory = new ArrayList<>();
    private final List<Entry> results = new ArrayList<>();
    /**
     * Item ids walked in order by index(), with indexed as the cursor.
     */
    private final String[] ids = EditorValueProvider.itemIds();
    /**
     * Count of ids already turned into catalog entries; tick() keeps indexing until this reaches
     * ids.length.
     */
    private int indexed;
    /**
     * First visible grid row, kept between 0 and maxScroll().
     */
    private int scroll;
    /**
     * Distance from the thumb top to the pointer when a scrollbar drag starts, so the thumb keeps
     * its place under the pointer while dragging.
     */
    private int scrollGrab;
    private boolean inventorySource;
    private boolean dragging;
    private String query = "";
    private Selection selected;
    private EditorTextField search;
    private Button applyButton;
    private final List<CreativeModeTab> creativeTabs = EditorCreativeCatalog.tabs();
    private final List<CreativeTabButton> creativeButtons = new ArrayList<>();
    private final Map<String, List<ItemStack>> creativeItems = EditorCreativeCatalog.stacksByItem(creativeTabs);
    /**
     * When a creative tab is chosen, filter() keeps only catalog entries whose stack this set
     * contains.
     */
    private Set<ItemStack> categoryItems = Set.of();
    /**
     * -1 means the "all" tab and no category filter; otherwise an index into creativeTabs.
     */
    private int creativeIndex = -1;
    /**
     * Button index shown first in the creative tab strip.
     */
    private int creativeOffset;
    private Button previousCreative;
    private Button nextCreative;

    private static final int CREATIVE_Y = 64;
    private static final int CREATIVE_SLOT = 24;
    /**
     * 21 buttons of 24 px starting at x 48 span 504 px, so the strip ends at x 552.
     */
    private static final int CREATIVE_VISIBLE = 21;
    private static final int CREATIVE_START = 48;
    private static final int CREATIVE_ARROW = 24;

    /**
     * The grid is 18 columns by 6 rows of 30 px slots, which is 540x180 px starting at panel point
     * (18, 138).
     */
    private static final int COLS = 18;
    private static final int ROWS = 6;
    private static final int SLOT = 30;
    private static final int GRID_X = 18;
    private static final int GRID_Y = 138;
    private static final int GRID_W = COLS * SLOT;
    private static final int GRID_H = ROWS * SLOT;
    private static final int SLOT_FRAME = 28;
    private static final int ICON_SIZE = 24;
    /**
     * (28 - 24) / 2 = 2 px, which centres the 24 px icon in its 28 px frame.
     */
    private static final int ICON_INSET = (SLOT_FRAME - ICON_SIZE) / 2;

    public static void open(Screen owner, String initial, Consumer<Selection> choose) {
        // A null or blank id opens with nothing selected; any other id becomes a Selection with
        // empty data and count 1.
        open(owner, initial == null || initial.isBlank() ? null : new Selection(initial, "", 1), choose);
    }

    public static void open(Screen owner, Selection initial, Consumer<Selection> choose) {
        open(owner, initial, false, choose);
    }

    public static void open(Screen owner, Selection initial, boolean allowEmpty, Consumer<Selection> choose) {
        // The owner screen is kept so apply and close can switch back to it.
        Minecraft.getInstance().gui.setScreen(
                new EditorItemPickerScreen(owner, initial, allowEmpty, choose));
    }

    private EditorItemPickerScreen(Screen owner, Selection initial, boolean allowEmpty,
            Consumer<Selection> choose) {
        super(Component.translatable("lorvifen.item_picker.title"));
        this.owner = owner;
        this.choose = choose;
        this.allowEmpty = allowEmpty;
        this.selected = initial;
        // Inventory entries are built once; the stack count is raised to at least 1, while the
        // Selection keeps the raw count.
        for (EditorValueProvider.InventoryItemEntry entry : EditorValueProvider.inventoryCurrencyItems()) {
            ItemStack stack = ShopItemFactory.currencyStack(entry.itemId(), entry.nbt());
            stack.setCount(Math.max(1, entry.count()));
            inventory.add(entry(new Selection(entry.itemId(), entry.nbt(), entry.count()),
                    stack, entry.displayName()));
        }
        // The first batch of up to 128 ids is indexed before the first tick, so the grid has
        // entries on the first frame.
        index();
    }

    private static Entry entry(Selection selection, ItemStack stack, String name) {
        return new Entry(selection, stack, (selection.itemId() + " " + name)
                .toLowerCase(Locale.ROOT));
    }

    private static String t(String key) {
        return LorvifenGameEditorText.translate("lorvifen.item_picker." + key);
    }

    /**
     * Never above 1, so the panel is only shrunk to fit a 620x400 area. A 496x300 window gives
     * min(0.8, 0.75) = 0.75.
     */
    private double scale() {
        return Math.min(1.0D, Math.min((double) width / 620, (double) height / 400));
    }

    private double offsetX() {
        // Centres the 600-wide panel in the scaled width: a width of 496 at scale 0.75 gives
        // (661.3 - 600) / 2 ≈ 30.7.
        return (width / scale() - 600) / 2D;
    }

    private double offsetY() {
        return (height / scale() - 380) / 2D;
    }

    private void index() {
        // Handles at most 128 ids per call. An id with creative variants adds one entry per copied
        // variant, with its own data string and count. Any other id adds one default stack, and
        // only if that stack is not empty. filter() runs at the end so entries indexed later show
        // up under the current query.
        int end = Math.min(ids.length, indexed + 128);
        while (indexed < end) {
            String id = ids[indexed];
            List<ItemStack> variants = creativeItems.get(id);
            if (variants != null) {
                for (ItemStack variant : variants) {
                    ItemStack stack = variant.copy();
                    String data = LorvifenItemStackCompat.stackDataString(stack);
                    Selection selection = new Selection(id, data, stack.getCount());
                    catalog.add(entry(selection, stack, ShopItemFactory.displayName(stack, id)));
                }
            } else {
                ItemStack stack = ShopItemFactory.currencyStack(id, "");
                if (!stack.isEmpty()) {
                    catalog.add(entry(new Selection(id, "", 1), stack,
                            ShopItemFactory.displayName(stack, id)));
                }
            }
            indexed++;
        }
        filter();
    }

    @Override
    public void tick() {
        if (indexed < ids.length) {
            index();
        }
    }

    private void filter() {
        // An empty needle matches every entry, because every string contains "".
        String needle = query.toLowerCase(Locale.ROOT).trim();
        results.clear();
        for (Entry entry : inventorySource ? inventory : catalog) {
            // The creative tab filter applies only to the catalog and never to the inventory list.
            if (!inventorySource && creativeIndex >= 0
                    && !categoryItems.contains(entry.stack)) {
                continue;
            }
            if (entry.search.contains(needle)) {
                results.add(entry);
            }
        }
        // Pulls the scroll back when fewer results leave fewer rows.
        scroll = Math.min(scroll, maxScroll());
    }

    private int maxScroll() {
        // Rows needed, rounded up, minus the 6 visible rows. For example, 200 results need 12
        // rows, which gives 6; 108 or fewer results give 0.
        return Math.max(0, (results.size() + COLS - 1) / COLS - ROWS);
    }

    private Button control(int x, int y, String label, ShopEditorControls.Kind kind,
            BooleanSupplier state, Button.OnPress action) {
        // Width comes from the label, plus 14 px for CHOICE controls.
        return addRenderableWidget(ShopEditorControls.create(x, y,
                ShopEditorControls.width(label) + (kind == ShopEditorControls.Kind.CHOICE ? 14 : 0),
                label, kind, state, action));
    }

    @Override
    protected void init() {
        int x = 18;
        // Both source tabs reset the scroll, relayout the creative strip (hidden for the
        // inventory) and refilter.
        Button all = control(x, 36, t("all"), ShopEditorControls.Kind.TAB,
                () -> !inventorySource, b -> {
                    inventorySource = false;
                    scroll = 0;
                    layoutCreativeTabs();
                    filter();
                });
        x += all.getWidth() + 6;
        control(x, 36, t("inventory"), ShopEditorControls.Kind.TAB,
                () -> inventorySource, b -> {
                    inventorySource = true;
                    scroll = 0;
                    layoutCreativeTabs();
                    filter();
                });

        creativeButtons.clear();
        // Runs through size inclusive: button 0 is the "all" tab, and button i stands for
        // creativeTabs.get(i - 1).
        for (int index = 0; index <= creativeTabs.size(); index++) {
            creativeButtons.add(addRenderableWidget(new CreativeTabButton(index)));
        }
        previousCreative = addRenderableWidget(new CreativeArrow(GRID_X, "‹",
                t("previous_categories"), b -> shiftCreative(-1)));
        nextCreative = addRenderableWidget(new CreativeArrow(GRID_X + GRID_W, "›",
                t("next_categories"), b -> shiftCreative(1)));
        // Called after both arrows exist, so their visibility and active state are set along with
        // the tab buttons.
        layoutCreativeTabs();

        search = addRenderableWidget(new EditorTextField(font, 18, 98, 564, 18,
                Component.translatable("lorvifen.editor.select.search")));
        search.limit(96);
        search.value(query);
        search.placeholder(Component.translatable("lorvifen.editor.select.search"));
        // Each edit resets the scroll to the top and refilters.
        search.responder(v -> {
            query = v;
            scroll = 0;
            filter();
        });
        String cancel = LorvifenGameEditorText.translate("lorvifen.controls.cancel");
        String apply = LorvifenGameEditorText.translate("lorvifen.controls.apply");
        // Cancel and apply are right-aligned to x 582 with a 6 px gap between them.
        int cx = 582 - ShopEditorControls.width(cancel);
        int ax = cx - 6 - ShopEditorControls.width(apply);
        applyButton = control(ax, 344, apply, ShopEditorControls.Kind.ACTION,
                () -> false, b -> {
                    // Does nothing without a selection; otherwise it restores the owner before
                    // calling the callback.
                    if (selected != null) {
                        Minecraft.getInstance().gui.setScreen(owner);
                        choose.accept(selected);
                    }
                });
        control(cx, 344, cancel, ShopEditorControls.Kind.ACTION,
                () -> false, b -> onClose());
    }
    @Override
    public void render(GuiGraphicsExtractor g, int mx, int my, float dt) {
        // The owner is drawn behind the panel with the mouse placed far off-screen so it shows no
        // hover state; a flat fill is used when there is no owner.
        EditorFlyoutUi.renderModal(g, width, height, () -> {
            if (owner != null) owner.extractRenderState(g, -10000, -10000, dt);
            else g.fill(0, 0, width, height, 0xFF111820);
        }, () -> renderPicker(g, mx, my, dt));
    }

    private void renderPicker(GuiGraphicsExtractor g, int mx, int my, float dt) {
        float z = (float) scale();
        // The mouse position in panel coordinates, using the same transform as the mouse handlers.
        int px = (int) (mx / z - offsetX());
        int py = (int) (my / z - offsetY());
        // The picker is laid out in fixed 600x380 coordinates, scaled down and centred.
        g.pose().pushMatrix();
        g.pose().scale(z, z);
        g.pose().translate((float) offsetX(), (float) offsetY());
        try {
            EditorFlyoutUi.drawPanel(g, 0, 0, 600, 380);
        g.nextStratum();
        g.pose().translate(0, 0);
        g.text(font, title, 18, 16, DrmTextColor.legacy(0xFFA7FF70), false);
        g.text(font, inventorySource ? t("inventory") : t("all"),
                18, 123, DrmTextColor.legacy(DrmUiTextColors.secondary()), false);
        // Cell i shows result scroll * 18 + i; cells past the end of the results are skipped and
        // stay blank.
        for (int i = 0; i < COLS * ROWS; i++) {
            int x = GRID_X + i % COLS * SLOT;
            int y = GRID_Y + i / COLS * SLOT;
            int index = scroll * COLS + i;
            if (index >= results.size()) continue;
            // Falls back to a plain fill and outline when the skin renderer returns false.
            if (!DrmUiSkinRenderer.drawClientScaledItemSlot(g, x, y,
                    SLOT_FRAME, SLOT_FRAME)) {
                g.fill(x, y, x + SLOT_FRAME, y + SLOT_FRAME, 0xFF17212B);
                g.outline(x, y, SLOT_FRAME, SLOT_FRAME, 0xFF445264);
            }
            Entry e = results.get(index);
            // The highlight compares the whole Selection record, so id, data and count must all
            // match.
            boolean on = e.selection.equals(selected);
            if (on) g.outline(x, y, SLOT_FRAME, SLOT_FRAME, 0xFFA7FF70);
            ItemStack stack = e.stack;
            // Clip the enlarged item icon to the inside of its slot.
            GuiPoseScissor.push(g, x + 1, y + 1, SLOT_FRAME - 2, SLOT_FRAME - 2);
            g.pose().pushMatrix();
            try {
                g.pose().translate(x + ICON_INSET, y + ICON_INSET);
                // 24 / 16 = 1.5 enlarges the 16 px item render to fill the icon area.
                g.pose().scale(ICON_SIZE / 16F, ICON_SIZE / 16F);
                ItemRenderUtil.renderWithCount(g, font, stack, 0, 0);
            } finally {
                // Restores the pose and scissor even if the item render throws.
                g.nextStratum();
                g.pose().popMatrix();
                g.disableScissor();
            }
        }
        // The scrollbar is drawn only when the results run past one page.
        if (maxScroll() > 0) {
            PickerScrollbar bar = scrollbar();
            // The skin renderer is given the right half of the 16 px bar.
            if (!DrmUiSkinRenderer.drawClientScrollbar(g, bar.x() + bar.width() / 2,
                    bar.y(), bar.width() / 2, bar.height(), bar.thumbY(),
                    bar.thumbHeight(), true, dragging)) {
                g.fill(bar.x(), bar.y(), bar.x() + bar.width(), bar.y() + bar.height(), 0xFF26323C);
                g.fill(bar.x(), bar.thumbY(), bar.x() + bar.width(),
                        bar.thumbY() + bar.thumbHeight(), 0xFF9DCAC3);
            }
        }
        if (results.isEmpty()) {
            g.text(font, t("empty"), GRID_X, GRID_Y + 20,
                    DrmTextColor.legacy(DrmUiTextColors.secondary()), false);
        }
        // Recomputed every frame: apply stays inactive unless the selection's id and data build a
        // non-empty stack. This overrides the true set when a cell is clicked.
        applyButton.active = selected != null
                && !ShopItemFactory.currencyStack(selected.itemId, selected.nbt).isEmpty();
        // Widgets get panel-space mouse coordinates so they hover-test in the space they are laid
        // out in.
        super.render(g, px, py, dt);
        for (CreativeTabButton tab : creativeButtons) {
            if (tab.visible && tab.isHoveredOrFocused()) {
                // The hovered tab's name is drawn under it, with the panel's 600x380 size passed
                // along.
                EditorHoverTextUi.drawBelow(g, font, tab.getMessage().getString(),
                        tab.getX(), tab.getY(), CREATIVE_SLOT - 2, CREATIVE_SLOT, 600, 380);
            }
        }
        // Shows the stack tooltip for the hovered grid cell.
        int index = at(px, py);
        if (index >= 0) {
            Entry e = results.get(index);
            g.setTooltipForNextFrame(font, e.stack, px, py);
        }
        } finally {
            g.nextStratum();
            g.pose().popMatrix();
        }
    }

    private int at(double x, double y) {
        // Maps a panel point to a result index. For example, at scroll 2 the point (80, 170) is
        // row (170 - 138) / 30 = 1 and column (80 - 18) / 30 = 2, giving 36 + 18 + 2 = 56, or -1
        // if there are 56 or fewer results.
        if (x < GRID_X || x >= GRID_X + GRID_W || y < GRID_Y || y >= GRID_Y + GRID_H) {
            return -1;
        }
        int index = scroll * COLS + ((int) y - GRID_Y) / SLOT * COLS + ((int) x - GRID_X) / SLOT;
        return index < results.size() ? index : -1;
    }


    private record PickerScrollbar(int x, int y, int width, int height, int thumbY,
                                   int thumbHeight, int maximum) {
        boolean contains(double px, double py) {
            // Never true when there is nothing to scroll.
            return maximum > 0 && px >= x && px < x + width && py >= y && py < y + height;
        }

        int grab(double py) {
            // Pressing on the thumb keeps the pointer's offset within it; pressing elsewhere on
            // the track centres the thumb under the pointer.
            return py >= thumbY && py < thumbY + thumbHeight
                    ? (int) py - thumbY : thumbHeight / 2;
        }

        int offset(double py, int grab) {
            // Maps pointer travel over the track minus the thumb onto 0..maximum, rounded and
            // clamped. For example, height 180, thumb 90 and maximum 6 with 45 px of travel give
            // 45 * 6 / 90 = 3.
            return Math.max(0, Math.min(maximum,
                    (int) Math.round((py - y - grab) * maximum / Math.max(1, height - thumbHeight))));
        }
    }

    private PickerScrollbar scrollbar() {
        int max = maxScroll();
        // The thumb height is the share of visible rows, with at least 18 px and at most the grid
        // height. For example, maxScroll 6 gives 180 * 6 / 12 = 90, and at scroll 3 the thumb top
        // is 138 + 90 * 3 / 6 = 183.
        int thumb = Math.min(GRID_H, Math.max(18, GRID_H * ROWS / (max + ROWS)));
        return new PickerScrollbar(GRID_X + GRID_W + 8, GRID_Y, 16, GRID_H,
                GRID_Y + (GRID_H - thumb) * scroll / Math.max(1, max), thumb, max);
    }

    private void drag(double y) {
        scroll = scrollbar().offset(y, scrollGrab);
    }

    @Override
    public boolean mouseClicked(double x, double y, int button) {
        // Converts to panel coordinates first; super also gets the converted values so widget hits
        // match the layout.
        x = x / scale() - offsetX();
        y = y / scale() - offsetY();
        PickerScrollbar bar = scrollbar();
        // A left press anywhere on the bar starts a drag and jumps the scroll at once.
        if (button == 0 && bar.contains(x, y)) {
            dragging = true;
            scrollGrab = bar.grab(y);
            drag(y);
            return true;
        }
        int i = at(x, y);
        // A left click on a cell selects it and takes focus off the search field.
        if (i >= 0 && button == 0) {
            selected = results.get(i).selection;
            applyButton.active = true;
            search.setFocused(false);
            return true;
        }
        return super.mouseClicked(x, y, button);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double dx, double dy) {
        x = x / scale() - offsetX();
        y = y / scale() - offsetY();
        // The wheel over the creative strip, which is present only in catalog mode, moves it one
        // tab; wheel up (dy > 0) moves it left.
        if (!inventorySource && x >= GRID_X && x < 582
                && y >= CREATIVE_Y && y < CREATIVE_Y + CREATIVE_SLOT) {
            shiftCreative(-(int) Math.signum(dy));
            return true;
        }
        // Over the grid or its scrollbar, each wheel notch scrolls 3 rows, clamped to the valid
        // range.
        if (x >= GRID_X && x < scrollbar().x() + scrollbar().width()
                && y >= GRID_Y && y < GRID_Y + GRID_H) {
            scroll = Math.max(0, Math.min(maxScroll(), scroll - (int) Math.signum(dy) * 3));
            return true;
        }
        // The wheel elsewhere is not passed to super.
        return false;
    }

    @Override
    public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        // While dragging only the converted y is used, so horizontal movement is ignored.
        if (dragging) {
            drag(y / scale() - offsetY());
            return true;
        }
        return super.mouseDragged(x / scale() - offsetX(), y / scale() - offsetY(),
                button, dx / scale(), dy / scale());
    }

    @Override
    public boolean mouseReleased(double x, double y,
            int button) {
        // Any release ends a scrollbar drag.
        dragging = false;
        return super.mouseReleased(x / scale() - offsetX(), y / scale() - offsetY(), button);
    }

    @Override
    public void onClose() {
        // Returns to the owner without calling the callback.
        Minecraft.getInstance().gui.setScreen(owner);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    private void chooseCreative(int index) {
        // Button index minus one: the "all" button gives -1 and items(null). Any choice resets the
        // scroll.
        creativeIndex = index - 1;
        categoryItems = EditorCreativeCatalog.items(
                creativeIndex < 0 ? null : creativeTabs.get(creativeIndex));
        scroll = 0;
        filter();
    }

    private void shiftCreative(int direction) {
        // Clamped to 0..(tabs + 1 - 21). For example, 25 tabs make 26 buttons, so the offset
        // ranges over 0..5.
        creativeOffset = Math.max(0, Math.min(Math.max(0, creativeTabs.size() + 1 - CREATIVE_VISIBLE),
                creativeOffset + direction));
        layoutCreativeTabs();
    }

    private void layoutCreativeTabs() {
        for (CreativeTabButton button : creativeButtons) {
            // A button shows only in catalog mode and inside the 21-button window; its x is set
            // relative to the offset even while hidden.
            button.visible = !inventorySource
                    && button.index >= creativeOffset
                    && button.index < creativeOffset + CREATIVE_VISIBLE;
            button.setX(CREATIVE_START + (button.index - creativeOffset) * CREATIVE_SLOT);
        }
        if (previousCreative != null) {
            previousCreative.visible = nextCreative.visible = !inventorySource;
            previousCreative.active = creativeOffset > 0;
            // Next is active while buttons remain past the window.
            nextCreative.active = creativeOffset + CREATIVE_VISIBLE < creativeTabs.size() + 1;
        }
    }

    /**
     * A square button on the creative strip row that draws its arrow glyph; its label is used only
     * for narration.
     */
    private final class CreativeArrow extends Button {
        private final String glyph;

        CreativeArrow(int x, String glyph, String label, Button.OnPress press) {
            super(x, CREATIVE_Y, CREATIVE_ARROW, CREATIVE_ARROW,
                    LorvifenGameEditorText.literal(label), press, Button.DEFAULT_NARRATION);
            this.glyph = glyph;
        }

        @Override
        public void playDownSound(SoundManager sounds) {
            DrmUiSkinRenderer.playClientButtonClick(sounds);
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor g, int mx, int my, float dt) {
            EditorControlUi.drawIconAction(g, Minecraft.getInstance().font, getX(), getY(),
                    getWidth(), getHeight(), glyph, active, isHoveredOrFocused());
        }
    }

    private final class CreativeTabButton extends Button {
        private final int index;

        @Override
        public void playDownSound(SoundManager sounds) {
            DrmUiSkinRenderer.playClientButtonClick(sounds);
        }

        CreativeTabButton(int index) {
            // 22 px wide in a 24 px slot, which leaves a 2 px gap; the message is the tab name
            // shown on hover.
            super(GRID_X, CREATIVE_Y, CREATIVE_SLOT - 2, CREATIVE_SLOT,
                    index == 0 ? LorvifenGameEditorText.literal(t("all"))
                            : creativeTabs.get(index - 1).getDisplayName(),
                    b -> chooseCreative(index), Button.DEFAULT_NARRATION);
            this.index = index;
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor g, int mx, int my, float dt) {
            // Drawn as selected when creativeIndex equals this button's index minus one.
            EditorFormStyle.draw(g, Minecraft.getInstance().font, getX(), getY(),
                    getWidth(), getHeight(), "", EditorFormStyle.Role.PAGE,
                    creativeIndex == index - 1, active, isHoveredOrFocused());
            // Index 0 is the "all" tab and shows a compass icon.
            g.item(index == 0 ? ShopItemFactory.currencyStack("minecraft:compass", "")
                            : creativeTabs.get(index - 1).getIconItem(),
                    getX() + 3, getY() + 4);
        }
    }
}
