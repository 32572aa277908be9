package net.lorvifen.gameeditor.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.IntStream;
import net.lorvifen.gameeditor.EditorDefaultSettings;
import net.lorvifen.gameeditor.LorvifenEditorPaths;
import net.lorvifen.gameeditor.LorvifenGameEditorNetwork;
import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.LorvifenItemStackCompat;
import net.lorvifen.gameeditor.LorvifenRegistryUtil;
import net.lorvifen.gameeditor.LorvifenSafePaths;
import net.lorvifen.gameeditor.ServerJsonStorage;
import net.lorvifen.gameeditor.api.client.EditorControlUi;
import net.lorvifen.gameeditor.api.client.EditorFlyoutUi;
import net.lorvifen.gameeditor.api.client.EditorJsonViewer;
import net.lorvifen.gameeditor.api.client.EditorLabelList;
import net.lorvifen.gameeditor.api.client.EditorLabelUi;
import net.lorvifen.gameeditor.api.client.LorvifenRpgMakerClientApi;
import net.lorvifen.gameeditor.api.client.ServerJsonClientReceiver;
import net.lorvifen.gameeditor.client.compat.DrmInput;
import net.lorvifen.gameeditor.client.compat.DrmTextColor;
import net.lorvifen.gameeditor.client.compat.EditBox;
import net.lorvifen.gameeditor.compat.CobbleDollarsCompat;
import net.lorvifen.gameeditor.compat.DrmInventory;
import net.lorvifen.gameeditor.compat.DrmMinecraft;
import net.lorvifen.gameeditor.compat.NumismaticsCompat;
import net.lorvifen.gameeditor.currency.CurrencyDefinition;
import net.lorvifen.gameeditor.currency.CurrencySystemDefinition;
import net.lorvifen.gameeditor.currency.CurrencySystemInventory;
import net.lorvifen.gameeditor.dialogue.DialogueDocument;
import net.lorvifen.gameeditor.layout.EditorControlStyle;
import net.lorvifen.gameeditor.layout.LabelFlowLayout;
import net.lorvifen.gameeditor.layout.ShopEditorViewport;
import net.lorvifen.gameeditor.shop.ShopBarterCosts;
import net.lorvifen.gameeditor.shop.ShopCurrencySpec;
import net.lorvifen.gameeditor.shop.ShopDocument;
import net.lorvifen.gameeditor.shop.ShopInventoryService;
import net.lorvifen.gameeditor.shop.ShopItemFactory;
import net.lorvifen.gameeditor.shop.ShopRestockClock;
import net.lorvifen.gameeditor.shop.ShopRestockService;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import org.lwjgl.glfw.GLFW;

/**
 * Editor screen for one NPC's shop. Every state change calls init(), which clears and rebuilds all
 * widgets and hit lists from the current fields. Mouse input is converted to editor coordinates
 * before any hit test.
 *
 * Editor screen for NPC shop JSON files, built from stacked overlays (load, save-as, GUI picker,
 * preview, currency pickers, barter, delete confirm) whose open flags are reset together by
 * closeShopOverlay.
 *
 * Editor screen for NPC shops. The methods here draw its overlays: currency item picker, Save As,
 * currency mode flyout and shop preview.
 *
 * Shop editor that keeps separate buy and sell item lists, switched by itemEditMode, and supports
 * reordering either list by dragging rows.
 *
 * Editor screen for one NPC shop, addressed by entity id, with per-item prices, barter costs and
 * restock settings.
 *
 * Editor screen for NPC shop JSON. The server answers list, load, save and data requests
 * asynchronously through the ServerJsonClientReceiver callbacks below, so every reply is checked
 * against the request the screen is waiting for.
 */
final class NpcShopEditorScreen extends LorvifenEditorScreen implements ServerJsonClientReceiver {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final int SHOP_EDITOR_MIN_WIDTH = 960;
    private static final int SHOP_EDITOR_MIN_HEIGHT = 540;
    private static final int ITEM_DETAILS_SCROLL_STEP = 24;

    private enum ShopTab { SHOP, PRODUCT, PAYMENT, RESTOCK }

    private record FormLabel(String text, int x, int y, int width, int color) {}
    private record FormCostRow(JsonObject row, int x, int y, int width, int height) {}

    private final List<FormLabel> formLabels = new ArrayList<>();
    private final List<FormCostRow> formCostRows = new ArrayList<>();
    private final List<int[]> formRules = new ArrayList<>();
    /**
     * Identity-based so that two required-item rows with equal contents still count as separate
     * checked rows. JsonObject equality compares contents.
     */
    private final Set<JsonObject> barterChecked = Collections.newSetFromMap(new IdentityHashMap<>());
    private WidgetClip activeWidgetClip;
    private String shopId = "npc_shop", title = "NPC Shop", currency = "minecraft:emerald", currencyItemNbt = "", currencyMode = "item", currencyId = "", tradeMode = "buy_only";
    private ShopRestockClock restockTimeMode = ShopRestockClock.REAL_TICKS;
    private String itemEditMode = "buy", itemListMode = "scroll";
    private boolean itemDescriptionEnabled = true, itemSearchEnabled = true;
    private String shopGuiSource = "default", shopGuiJsonPath = "default_shop_gui.json";
    private ShopTab shopTab = ShopTab.PRODUCT;
    private Button currencyModeAnchor;
    private boolean clipboardCostsFocus;
    /**
     * Rows hold "item", optional "nbt" and "count" properties.
     */
    private JsonArray barterDraft = new JsonArray();
    private String barterError = "";
    private int itemDetailsScroll, itemDetailsContentHeight, itemDetailsViewportY;
    private final EditorFilePathBar filePathBar = new EditorFilePathBar();
    private final LabelViewportGroup completeLabels = new LabelViewportGroup();
    private final Map<String, EditorLabelList> completeLists = new HashMap<>();
    private final List<EditorLabelList> activeCompleteLists = new ArrayList<>();

    private String ui(String key) { return LorvifenGameEditorText.translate("lorvifen.shop_editor." + key); }
    private void rebuildShop() { init(); }

    /**
     * Field edits are synced before the tab changes so that the rebuild does not discard typed
     * values. Scroll resets because each tab has its own content height.
     */
    private void changeTab(ShopTab tab) { syncFields(); shopTab = tab; itemDetailsScroll = 0; init(); }

    private Button control(int x, int y, String label, ShopEditorControls.Kind kind, BooleanSupplier state, Runnable action) {
        // Extra width makes room for each kind's indicator: 28 for a switch, 24 for a checkbox and
        // 14 for a choice.
        int w = ShopEditorControls.width(label) + (kind == ShopEditorControls.Kind.SWITCH ? 28 : kind == ShopEditorControls.Kind.CHECKBOX ? 24 : kind == ShopEditorControls.Kind.CHOICE ? 14 : 0);
        // The clicked button is recorded before the action runs, so flyouts opened by the action
        // can anchor to it.
        Button b = ShopEditorControls.create(x, y, w, label, kind, state, clicked -> { currencyModeAnchor = clicked; action.run(); });
        // ICON controls always show the translated delete label, whatever label is passed in.
        if (kind == ShopEditorControls.Kind.ICON) b.setMessage(LorvifenGameEditorText.literal(ui("delete")));
        // Widgets outside the active clip are created but not added to the screen
        if (activeWidgetClip == null || activeWidgetClip.fullyContains(x, y, w, 20)) addRenderableWidget(b); return b;
    }

    private void buildShopWorkspace() {
        formLabels.clear(); formCostRows.clear(); formRules.clear();
        int x = 24;
        for (String mode : List.of("buy", "sell")) {
            Button tab = control(x, 66, ui(mode + "_items"), ShopEditorControls.Kind.TAB, () -> itemEditMode.equals(mode), () -> { if (!itemEditMode.equals(mode)) toggleItemEditMode(); });
            x += tab.getWidth() + 6;
        }
        Button add = control(24, 94, ui("add"), ShopEditorControls.Kind.ACTION, () -> false, this::addItem), dup = control(24 + add.getWidth() + 6, 94, ui("duplicate"), ShopEditorControls.Kind.ACTION, () -> false, this::duplicateItem);
        control(24 + add.getWidth() + dup.getWidth() + 12, 94, ui("delete"), ShopEditorControls.Kind.ACTION, () -> false, this::deleteItem);
        x = 272;
        for (ShopTab tab : ShopTab.values()) { Button b = control(x, 66, ui("tab." + tab.name().toLowerCase(Locale.ROOT)), ShopEditorControls.Kind.TAB, () -> shopTab == tab, () -> changeTab(tab)); x += b.getWidth() + 6; }
        // The clip must be set before the form builds so that controls scrolled outside the
        // details viewport are not added. finally clears it even if building throws.
        updateItemDetailsViewport(272, editorWidth() - 296, 108, editorHeight() - 24); activeWidgetClip = itemDetailsWidgetClip();
        try {
        // The form starts shifted up by the current scroll, so scrolling moves every control and
        // label together.
        ShopForm f = new ShopForm(288, 112 - itemDetailsScroll, editorWidth() - 326); ShopItem selected = selectedItem();
        // The SHOP tab is checked first because it needs no selected item. The other tabs show the
        // empty message when nothing is selected.
        if (shopTab == ShopTab.SHOP) { f.heading(ui("identity")); f.field("shopId", ui("shop_id"), shopId, 240, 96, null); f.field("title", ui("title"), title, 360, 128, null); f.choice(ui("shop_gui"), ui("gui." + shopGuiSource), this::toggleShopGuiSource); f.field("shopGuiJson", ui("gui_file"), shopGuiJsonPath, 420, 160, this::openShopGuiPicker); f.heading(ui("trade_policy")); f.choice(ui("shop_currency"), "item".equals(currencyMode) ? ui("same_required_items") : currencyModeLabel(), () -> openCurrencyModeFlyout("shop")); if ("item".equals(currencyMode)) { f.field("currency", ui("payment_item"), currency, 360, 160, this::openCurrencyItemPicker); f.multiline("currencyItemNbt", ui("payment_nbt"), currencyItemNbt, 90, 16384); } else if ("currency".equals(currencyMode) || "currency_system".equals(currencyMode)) f.field("currencyId", ui("currency_id"), currencyId, 320, 96, this::openCurrencyPicker); f.checks();
        f.toggle(ui("show_description"), () -> itemDescriptionEnabled, () -> { syncFields(); itemDescriptionEnabled = !itemDescriptionEnabled; init(); });
        f.toggle(ui("show_search"), () -> itemSearchEnabled, () -> { syncFields(); itemSearchEnabled = !itemSearchEnabled; init(); });
        f.choice(ui("item_list"), ui("page".equals(itemListMode) ? "pages" : "scroll"), () -> { syncFields(); itemListMode = "page".equals(itemListMode) ? "scroll" : "page"; init(); }); }
        else if (selected == null) f.text(ui("empty"));
        else if (shopTab == ShopTab.PRODUCT) { f.heading(ui(editingSellItems() ? "sell_product" : "buy_product")); f.field("itemId", ui("item"), selected.itemId, 360, 160, this::openShopItemPicker); f.field("name", ui("name"), selected.name, 360, 160, null); if (editingSellItems()) f.metrics(new String[] { "count" }, new String[] { ui("quantity") }, new String[] { String.valueOf(selected.count) }); else f.metrics(new String[] { "count", "stock", "maxStock" }, new String[] { ui("quantity"), ui("stock"), ui("maximum_stock") }, new String[] { String.valueOf(selected.count), String.valueOf(selected.stock), String.valueOf(selected.maxStock) }); if (!editingSellItems()) f.multiline("description", ui("description"), selected.description, 72, 4096); f.multiline("nbt", ui("item_nbt"), selected.nbt, 108, 16384); }
        else if (shopTab == ShopTab.PAYMENT) { f.heading(ui("payment")); if (editingSellItems()) { f.text(ui("sell_payment")); f.field("price", ui("price"), String.valueOf(selected.price), 110, 24, null); } else { f.choice(ui("payment_method"), ShopBarterCosts.enabled(selected.source) ? ui("required_items") : itemCurrencyModeLabel(selected), () -> openCurrencyModeFlyout("item")); if (ShopBarterCosts.enabled(selected.source)) f.requiredItems(selected); else { f.field("price", ui("price"), String.valueOf(selected.price), 110, 24, null); if (itemCurrencyUsesItem(selected)) { f.field("itemCurrencyItem", ui("payment_item"), selected.currencyItem, 360, 160, this::openItemCurrencyItemPicker); f.multiline("itemCurrencyNbt", ui("payment_nbt"), selected.currencyItemNbt, 90, 16384); } else if (itemCurrencyUsesDefinition(selected)) f.field("itemCurrencyId", ui("currency_id"), selected.currencyId, 320, 96, this::openItemCurrencyPicker); else f.text(effectiveItemCurrencyLabel(selected)); } } }
        else { f.heading(ui("restock")); if (editingSellItems()) f.text(ui("sell_no_restock")); else { f.toggle(ui("enable_restock"), () -> selected.restockEnabled, this::toggleSelectedRestock); f.choice(ui("timer_basis"), shopEditorText("time_mode." + restockTimeMode.id(), restockTimeMode.id()), () -> { syncFields(); restockTimeMode = restockTimeMode == ShopRestockClock.REAL_TICKS ? ShopRestockClock.WORLD_TICKS : ShopRestockClock.REAL_TICKS; init(); }); f.text(shopEditorText("time_mode." + restockTimeMode.id() + ".hint", "")); f.metrics(new String[] { "restockTicks", "restockAmount" }, new String[] { ui("restock_interval"), ui("restock_amount") }, new String[] { String.valueOf(selected.restockIntervalTicks), String.valueOf(selected.restockAmount) }); f.text(ui("restock_hint")); } }
        // Total form height relative to the details viewport, independent of the current scroll
        itemDetailsContentHeight = f.y + itemDetailsScroll - itemDetailsViewportY + 12;
        } finally { activeWidgetClip = null; }
    }

    /**
     * Lays out form rows top to bottom. Each method records labels and widgets at the current y
     * and then advances y past what it added.
     */
    private final class ShopForm {
        private final int x, w; private int y;
        ShopForm(int x, int y, int w) { this.x = x; this.y = y; this.w = w; }
        /**
         * Returns the wrapped height of the text, never less than one line, so callers can stack
         * content below multi-line labels.
         */
        private int label(String text, int xx, int yy, int width, int color) {
            int h = Math.max(font.lineHeight, font.split(LorvifenGameEditorText.literal(text), width).size() * font.lineHeight); formLabels.add(new FormLabel(text, xx, yy, width, color)); return h;
        }
        void heading(String text) { y += label(text, x, y, w, 0xFF8DB7FF) + 12; }
        void text(String text) { y += label(text, x, y, w, DrmUiTextColors.secondary()) + 12; }
        /**
         * Any requested width of 200 or more becomes 360, and the result never exceeds w - 30. For
         * example, width 240 with w = 300 gives min(360, 270) = 270. The find button sits 6 pixels
         * to the right.
         */
        void field(String key, String title, String value, int width, int length, Runnable find) { y += label(title, x, y, w, DrmUiTextColors.primary()) + 5; int fw = Math.min(width >= 200 ? 360 : width, w - 30); addBox(key, x, y, fw, value, length); if (find != null) addButton(x + fw + 6, y, 24, EditorControlStyle.findLabel(title), b -> find.run()); y += 30; }
        void choice(String title, String value, Runnable choose) { y += label(title, x, y, w, DrmUiTextColors.primary()) + 5; control(x, y, value, ShopEditorControls.Kind.CHOICE, () -> false, choose); y += 32; }
        void action(String title, Runnable action) { control(x, y, title, ShopEditorControls.Kind.ACTION, () -> false, action); y += 32; }
        void toggle(String title, BooleanSupplier value, Runnable action) { control(x, y, title, ShopEditorControls.Kind.SWITCH, value, action); y += 30; }
        /**
         * The sell checkbox wraps to a new row when it would run past the form's right edge.
         */
        void checks() { int xx = x; for (boolean buy : new boolean[] { true, false }) { String title = ui(buy ? "buy" : "sell"); int width = ShopEditorControls.width(title) + 24; if (xx + width > x + w) { xx = x; y += 28; } Button b = control(xx, y, title, ShopEditorControls.Kind.CHECKBOX, () -> buy ? ShopDocument.tradeModeBuyEnabled(tradeMode) : ShopDocument.tradeModeSellEnabled(tradeMode), buy ? NpcShopEditorScreen.this::toggleTradeModeBuy : NpcShopEditorScreen.this::toggleTradeModeSell); xx += b.getWidth() + 18; } y += 32; }
        void multiline(String key, String title, String value, int height, int length) { y += label(title, x, y, w, DrmUiTextColors.primary()) + 5; addMultilineBox(key, x, y, Math.min(360, w - 30), height, value, length); y += height + 14; }
        /**
         * The draft is read from the selected product's source on every rebuild. Checked rows that
         * are no longer in it are dropped by reference, so no stale row stays selected.
         */
        void requiredItems(ShopItem product) {
            // Drop checked rows that are no longer part of the draft (identity comparison)
            barterDraft = product.source.getAsJsonArray("requiredItems"); barterChecked.removeIf(row -> { for (JsonElement cost : barterDraft) if (cost == row) return false; return true; }); barterError = barterDraft.isEmpty() || ShopBarterCosts.valid(product.source) ? "" : shopEditorText("barter.invalid", "Invalid required items");
            y += label(ui("required_items"), x, y, w, 0xFF8DB7FF) + 5; formRules.add(new int[] { x, y, w, 1 }); y += 10;
            // A product can hold at most 8 required items. Add is disabled once the draft reaches
            // that size.
            Button add = control(x, y, ui("add"), ShopEditorControls.Kind.ACTION, () -> false, () -> pickRequiredItem(-1)); add.active = barterDraft.size() < 8;
            Button remove = control(x + add.getWidth() + 6, y, ui("delete"), ShopEditorControls.Kind.ACTION, () -> false, () -> removeRequiredItems(null)); remove.active = !barterChecked.isEmpty(); y += 28;
            // Columns are placed from the right edge. For example, with w = 500, countX is x +
            // 358, nameX is x + 62 and nameWidth is 284. Narrow forms never give the name column
            // less than 80.
            int countX = x + w - 142, findX = x + w - 64, deleteX = x + w - 28, nameX = x + 62, nameWidth = Math.max(80, countX - nameX - 12);
            // Select-all clears every row when all rows are checked and otherwise checks every
            // row. An empty draft never shows as all-selected.
            listCheckbox(x, y, ui("select_all"), () -> !barterDraft.isEmpty() && barterChecked.size() == barterDraft.size(), () -> { clipboardCostsFocus = true; if (barterChecked.size() == barterDraft.size()) barterChecked.clear(); else for (JsonElement row : barterDraft) barterChecked.add(row.getAsJsonObject()); syncFields(); init(); });
            label(ui("item"), nameX, y + 6, nameWidth, DrmUiTextColors.primary()); label(ui("quantity"), countX, y + 6, 90, DrmUiTextColors.primary()); y += 24; formRules.add(new int[] { x, y, w, 1 }); y += 4; int top = y;
            for (int i = 0; i < barterDraft.size(); i++) {
                int index = i; JsonObject row = barterDraft.get(i).getAsJsonObject(); String id = ShopDocument.string(row, "item", ""), name = EditorValueProvider.itemDisplayName(id);
                // Each row is at least 36 high and grows with a wrapped name or id.
                int nameH = label(name, nameX, y + 3, nameWidth, DrmUiTextColors.primary()), idH = label(id, nameX, y + nameH + 5, nameWidth, DrmUiTextColors.secondary()), height = Math.max(36, nameH + idH + 10);
                formCostRows.add(new FormCostRow(row, x, y, w, height));
                // remove returns false when the row was unchecked, so this single call toggles the
                // row's checked state.
                listCheckbox(x, y + 4, ui("select_item") + ": " + name, () -> barterChecked.contains(row), () -> { clipboardCostsFocus = true; if (!barterChecked.remove(row)) barterChecked.add(row); syncFields(); init(); });
                // The box key carries the row index, so each count box maps back to its own row
                // when fields are synced.
                addBox("barterCount" + i, countX, y + 6, 64, ShopDocument.string(row, "count", "1"), 10);
                // index is a per-iteration copy so the picker lambda targets this row rather than
                // the final loop value.
                addButton(findX, y + 5, 24, EditorControlStyle.findLabel(ui("item")), b -> pickRequiredItem(index)); control(deleteX, y + 5, "X", ShopEditorControls.Kind.ICON, () -> false, () -> removeRequiredItems(row));
                y += height + 4; formRules.add(new int[] { x, y - 2, w, 1 });
            }
            // The vertical divider before the count column is drawn only when at least one row was
            // laid out.
            if (y > top) formRules.add(new int[] { countX - 8, top, 1, y - top });
            if (barterDraft.isEmpty()) text(ui("required_items_empty")); if (!barterError.isBlank()) y += label(barterError, x, y, w, 0xFFFF7777) + 12;
        }
        /**
         * Cells are 156 wide with 12 between them and wrap when the next cell would overflow. With
         * w = 300 the second cell would end at x + 324, so it wraps. A row's height is its tallest
         * label plus 23 for the box.
         */
        void metrics(String[] ids, String[] titles, String[] values) { int xx = x, rowY = y, rowH = 0; for (int i = 0; i < ids.length; i++) { final int cell = 156; if (xx + cell > x + w) { xx = x; rowY += rowH + 12; rowH = 0; } int h = label(titles[i], xx, rowY, cell, DrmUiTextColors.primary()); addBox(ids[i], xx, rowY + h + 5, 96, values[i], 24); rowH = Math.max(rowH, h + 23); xx += cell + 12; } y = rowY + rowH + 14; }
    }

    private final int entityId;
    private final DialogueDocument document;
    private final EditorJsonPipeline jsonPipeline;
    private final List<ShopItem> items = new ArrayList<>();
    private final List<ShopItem> sellItems = new ArrayList<>();
    private final List<ItemRow> itemRows = new ArrayList<>();
    private final List<InventorySlotHit> inventorySlots = new ArrayList<>();
    private final List<ShopFileRow> shopFileRows = new ArrayList<>();
    private final List<CurrencyRow> currencyRows = new ArrayList<>();
    private final List<PreviewItemRow> previewItemRows = new ArrayList<>();
    private final List<OverlayButton> overlayButtons = new ArrayList<>();
    private final List<StyledButton> styledButtons = new ArrayList<>();
    private final List<FieldStyle> fieldStyles = new ArrayList<>();
    private final Map<String, EditBox> boxes = new HashMap<>();

    private JsonObject sourceRoot = new JsonObject();
    private boolean titleTranslationKey;
    private boolean preserveLegacyRootCurrency;
    private String legacyRootCurrencyId = "";
    private String shopGuiJsonFileName = "default_shop_gui.json";
    private boolean loadedShopSaveProtected;
    private int selectedIndex;
    private int selectedSellIndex;
    private boolean shopLoadOpen;
    private boolean shopSaveAsOpen;
    private boolean shopGuiPickerOpen;
    private boolean shopPreviewOpen;
    private boolean currencyModeFlyoutOpen;
    /**
     * "item" makes the mode flyout edit the selected item's payment. Any other value edits the
     * shop-wide currency.
     */
    private String currencyModeFlyoutTarget = "shop";
    private boolean currencyPickerOpen;
    private boolean currencyItemPickerOpen;
    private boolean currencyJsonPickerOpen;
    /**
     * Either "shop" or "item". Any value other than "item" targets the shop.
     */
    private String currencyPickerTarget = "shop";
    private boolean barterOpen;
    /**
     * -1 means no row is picked.
     */
    private int barterPickerIndex = -1;
    private String shopSaveAsName = "";
    private String shopLoadSearch = "";
    private String shopGuiSearch = "";
    private String currencyItemSearch = "";
    private String currencyJsonSearch = "";
    private String requestedShopGuiJsonPath = "";
    private String requestedCurrencyJsonPath = "";
    /**
     * An empty path means no NPC shop save is waiting for a result. The snapshot holds the exact
     * text that was sent with that save.
     */
    private String pendingJsonSavePath = "";
    private String pendingJsonSaveSnapshot = "";
    private int shopLoadScroll;
    private int shopLoadIndex;
    private boolean shopLoadScrollbarDragging;
    private int shopLoadScrollbarGrabOffsetY;
    private int shopGuiScroll;
    private String shopGuiFolder = "";
    private String shopGuiSelectedPath = "";
    private boolean shopGuiPathChoices;
    private boolean shopGuiScrollbarDragging;
    private int shopGuiScrollbarGrabOffsetY;
    private int currencyPickerScroll;
    private int currencyPickerIndex;
    private int currencyItemPickerScroll;
    private int currencyItemPickerIndex;
    private int currencyJsonPickerScroll;
    private int currencyJsonPickerIndex;
    private int shopPreviewPage;
    private int shopPreviewScroll;
    private int shopPreviewSelectedIndex;
    /**
     * Recomputed from the preview GUI on every preview draw, so this starting value only holds
     * until the first preview.
     */
    private int shopPreviewVisibleRows = 4;
    private boolean shopPreviewScrollbarDragging;
    private int shopPreviewScrollbarX;
    private int shopPreviewScrollbarY;
    private int shopPreviewScrollbarW;
    private int shopPreviewScrollbarH;
    private int shopPreviewScrollbarTotal;
    private int shopPreviewScrollbarVisible;
    private ItemStack shopPreviewTooltipStack = ItemStack.EMPTY;
    private final List<Path> shopLoadFiles = new ArrayList<>();
    private final List<Path> shopGuiFiles = new ArrayList<>();
    private final List<CurrencyDefinition> currencyPickerEntries = new ArrayList<>();
    private final List<InventoryItemEntry> currencyItemPickerEntries = new ArrayList<>();
    private final List<Path> currencyJsonFiles = new ArrayList<>();
    /**
     * A draft counts as unchanged when this equals currentSnapshot().
     */
    private String savedSnapshot = "";
    private final EditorUndoHistory undoHistory = new EditorUndoHistory(80);
    private boolean restoringUndoSnapshot;
    private boolean closeConfirmOpen;
    private boolean returnToApplyUiPending;
    private int closeConfirmX;
    private int closeConfirmY;
    private int closeConfirmW;
    private int closeConfirmH;
    private int closeDiscardX;
    private int closeDiscardY;
    private int closeDiscardW;
    private int closeDiscardH;
    private int closeCancelX;
    private int closeCancelY;
    private int closeCancelW;
    private int closeCancelH;
    private boolean deleteConfirmOpen;
  /**
   * Null whenever the delete confirm dialog is closed.
   */
  private Path deleteConfirmPath;
  /**
   * "shop" or "gui" selects which delete runs when the dialog is confirmed.
   */
  private String deleteConfirmKind = "";
    private String deleteConfirmLabel = "";
    private int deleteConfirmX;
    private int deleteConfirmY;
    private int deleteConfirmW;
    private int deleteConfirmH;
    private int deleteConfirmYesX;
    private int deleteConfirmYesY;
    private int deleteConfirmYesW;
    private int deleteConfirmYesH;
    private int deleteConfirmCancelX;
    private int deleteConfirmCancelY;
    private int deleteConfirmCancelW;
    private int deleteConfirmCancelH;
    private boolean forceClosing;
    private JsonObject editorDefaults = EditorDefaultSettings.clientRoot();
    private boolean serverDefaultsRequested;
    /**
     * Integer.MIN_VALUE means no position has been saved or dragged yet, so the computed default
     * placement is used.
     */
    private int inventoryPanelX = Integer.MIN_VALUE;
    private int inventoryPanelY = Integer.MIN_VALUE;
    private int renderedInventoryPanelX;
    private int renderedInventoryPanelY;
    private int renderedInventoryPanelW;
    private int renderedInventoryPanelH;
    private boolean draggingInventoryPanel;
    private int inventoryDragOffsetX;
    private int inventoryDragOffsetY;
    private boolean draggingShopItem;
    /**
     * Drag state stays at -1 while no drag is active. resetShopItemDrag puts every drag field back
     * to its idle value.
     */
    private int draggedShopItemIndex = -1;
    private int shopItemDropIndex = -1;
    private double shopItemDragStartX;
    private double shopItemDragStartY;
    private double shopItemDragGrabOffsetX;
    private double shopItemDragGrabOffsetY;
    private int shopItemDragWidth;
    private int shopItemDragHeight;
    private boolean shopItemDragMoved;
    private int itemListScroll;
    private boolean itemListScrollbarDragging;
    private int itemDetailsViewportX;
    private int itemDetailsViewportW;
    private int itemDetailsViewportH;
    private boolean itemDetailsScrollbarDragging;
    private int itemDetailsScrollbarGrabOffsetY;
    private final Map<String, EditorMultilineField> multilineBoxes = new HashMap<>();
    private boolean queueScaledTooltip;
    private ItemStack queuedTooltipStack = ItemStack.EMPTY;
    private int queuedTooltipMouseX;
    private int queuedTooltipMouseY;

    NpcShopEditorScreen(int entityId, DialogueDocument document) {
        this(entityId, document, ShopDocument.defaults());
    }

    NpcShopEditorScreen(int entityId, DialogueDocument document, ShopDocument shopDocument) {
        this(entityId, document, shopDocument, "");
    }

    static NpcShopEditorScreen openLoadShop(int entityId, DialogueDocument document,
            ShopDocument shopDocument) {
        NpcShopEditorScreen screen = new NpcShopEditorScreen(entityId, document,
                shopDocument == null ? ShopDocument.defaults() : shopDocument.copy());
        // The file list is refreshed before the load picker is shown. Every other overlay is
        // forced closed, so only the picker is open.
        screen.refreshShopLoadFiles();
        screen.shopLoadOpen = true;
        screen.shopSaveAsOpen = false;
        screen.shopGuiPickerOpen = false;
        screen.shopPreviewOpen = false;
        screen.currencyPickerOpen = false;
        screen.currencyItemPickerOpen = false;
        screen.currencyJsonPickerOpen = false;
        screen.shopLoadScroll = 0;
        screen.shopLoadIndex = 0;
        screen.shopLoadSearch = "";
        return screen;
    }

    static NpcShopEditorScreen openCreateShop(int entityId, DialogueDocument document) {
        NpcShopEditorScreen screen = new NpcShopEditorScreen(entityId, document, ShopDocument.empty());
        // The save-as name starts as the shop id left after loading the empty document.
        screen.shopSaveAsName = screen.shopId;
        return screen;
    }

    private NpcShopEditorScreen(int entityId, DialogueDocument document, ShopDocument shopDocument,
            String savedSnapshot) {
        super(LorvifenGameEditorText.literal("Lorvifen RPG Maker - NPC Shop"));
        this.entityId = entityId;
        jsonPipeline = EditorJsonPipeline.forEditor(entityId, this);
        this.document = document == null ? DialogueDocument.defaults() : document.copy();
        loadShop(shopDocument == null ? ShopDocument.defaults() : shopDocument.copy());
        // Reopens in sell mode when session memory says the last screen for this NPC shop was the
        // sell editor.
        if ("editor_sell".equals(EditorSessionMemory.resumableEditorScreenId("npc_shop", entityId))) {
            itemEditMode = "sell";
        }
        loadInventoryPanelUi();
        // A blank snapshot falls back to the state just loaded, so a freshly opened screen starts
        // with no unsaved changes.
        this.savedSnapshot = savedSnapshot != null && !savedSnapshot.isBlank()
                ? savedSnapshot : currentSnapshot();
        // Undo starts from the loaded state, so the first undo cannot step back before it.
        undoHistory.reset(currentSnapshot());
    }

    private void addMultilineBox(String key, int x, int y, int width, int height,
            String value, int limit) {
        ShopItem product = selectedItem();
        // The description box is styled only while a product is selected. Its styles live in the
        // product's "descriptionStyles".
        EditorMultilineField box = "description".equals(key) && product != null
                ? new EditorStyledMultilineField(font, x, y, width, height,
                LorvifenGameEditorText.literal(ui("description")), limit, value,
                () -> product.source.has("descriptionStyles") && product.source.get("descriptionStyles").isJsonArray()
                        ? product.source.getAsJsonArray("descriptionStyles") : new JsonArray(),
                styles -> product.source.add("descriptionStyles", styles))
                : new EditorMultilineField(font, x, y, width, height,
                LorvifenGameEditorText.literal(key), limit, value);
        // The box is stored even when it is clipped out, so descriptionField() and value syncing
        // still find it.
        multilineBoxes.put(key, box);
        // A widget is added only when it lies wholly inside the active clip. The check counts 8 px
        // beyond the box width, so a box within 8 px of the clip's right edge is also left out. A
        // box that is left out is neither drawn nor given input.
        if (activeWidgetClip == null
                || activeWidgetClip.fullyContains(x, y, width + 8, height)) {
            addRenderableWidget(box);
        }
    }

    private EditorStyledMultilineField descriptionField() {
        // Null when there is no description box or it is the plain field.
        return multilineBoxes.get("description") instanceof EditorStyledMultilineField field
                ? field : null;
    }

    private boolean descriptionStyleOpen() {
        return descriptionField() != null && descriptionField().styleOpen();
    }

    private List<GuiEventListener> visibleEditorFields() {
        List<GuiEventListener> visible = new ArrayList<>(visibleFieldBoxes());
        for (EditorMultilineField box : multilineBoxes.values()) {
            // Only boxes that passed the clip check are in children(), so boxes clipped out are
            // skipped here.
            if (children().contains(box)) visible.add(box);
        }
        return visible;
    }

    private Button listCheckbox(int x, int y, String narration,
            BooleanSupplier value, Runnable action) {
        Button b = ShopEditorControls.create(x, y, 20, narration,
                ShopEditorControls.Kind.ROW_CHECKBOX, value, clicked -> {
                    // The clicked button is recorded before the action runs, so the action sees it
                    // as currencyModeAnchor.
                    currencyModeAnchor = clicked;
                    action.run();
                });
        // Same clip rule as the multiline boxes, using the checkbox's fixed 20x20 size.
        if (activeWidgetClip == null
                || activeWidgetClip.fullyContains(x, y, 20, 20)) addRenderableWidget(b);
        return b;
    }

    private void drawRequiredItemRows(GuiGraphicsExtractor g, int mx, int my) {
        for (FormCostRow r : formCostRows) {
            DrmUiSkinRenderer.drawClientListCard(g, r.x, r.y, r.width, r.height,
                    barterChecked.contains(r.row), inside(mx, my, r.x, r.y, r.width, r.height));
            int x = r.x + 28;
            int y = r.y + 2;
            // Falls back to a plain bordered 28x28 slot when the skin does not draw one.
            if (!DrmUiSkinRenderer.drawClientScaledItemSlot(g, x, y, 28, 28)) {
                g.fill(x, y, x + 28, y + 28, 0xFF17212B);
                g.outline(x, y, 28, 28, 0xFF445264);
            }
            ItemStack stack = ShopItemFactory.currencyStack(
                    ShopDocument.string(r.row, "item", ""),
                    ShopDocument.string(r.row, "nbt", ""));
            // A zero, negative or missing count is shown as 1.
            stack.setCount(Math.max(1, ShopDocument.intValue(r.row, "count", 1)));
            // The 1 px inset clips to the slot's 26x26 interior. At 1.5x scale a 16 px item
            // becomes 24 px. Drawn at +2 it ends at x+26, inside the clip that ends at x+27.
            GuiPoseScissor.push(g, x + 1, y + 1, 26, 26);
            g.pose().pushMatrix();
            try {
                g.pose().translate(x + 2, y + 2);
                g.pose().scale(1.5F, 1.5F);
                ItemRenderUtil.renderWithCount(g, font, stack, 0, 0);
            } finally {
                g.nextStratum();
                g.pose().popMatrix();
                g.disableScissor();
            }
        }
        // Each rule is {x, y, width, height}.
        for (int[] line : formRules) {
            g.fill(line[0], line[1], line[0] + line[2], line[1] + line[3], 0xFF3A4654);
        }
        g.nextStratum();
    }

    /**
     * An empty draft passes only when `emptyAllowed` is true. Otherwise every row must parse and
     * resolve to a non-empty currency stack.
     */
    private boolean validateRequiredItemDraft(boolean emptyAllowed) {
        if (emptyAllowed && barterDraft.isEmpty()) {
            barterError = "";
            return true;
        }
        // Wraps the draft under "requiredItems" so ShopBarterCosts.read can parse it the same way
        // it reads a product.
        JsonObject product = new JsonObject();
        product.add("requiredItems", barterDraft);
        try {
            for (ShopBarterCosts.Cost cost : ShopBarterCosts.read(product)) {
                if (ShopItemFactory.currencyStack(cost.item(), cost.nbt()).isEmpty()) {
                    // An unresolvable item is turned into the same failure path as a parse error.
                    throw new IllegalArgumentException();
                }
            }
            barterError = "";
            return true;
        } catch (RuntimeException invalid) {
            barterError = shopEditorText("barter.invalid", "Invalid required items");
            showStatus(barterError);
            return false;
        }
    }

    private void removeRequiredItems(JsonObject only) {
        syncFields();
        // Rows are removed even while the draft is invalid, so a bad row can still be deleted.
        // Walks backwards so that removing index i does not shift the rows still to be visited.
        for (int i = barterDraft.size() - 1; i >= 0; i--) {
            JsonObject row = barterDraft.get(i).getAsJsonObject();
            // Reads as `only == row || (only == null && checked)`. A non-null `only` removes just
            // that exact row object. A null `only` removes every checked row.
            if (only == row || only == null && barterChecked.contains(row)) {
                barterChecked.remove(row);
                barterDraft.remove(i);
            }
        }
        // Re-runs init so the cost rows and widgets are rebuilt from the shortened draft.
        init();
    }

    private void drawShopWorkspace(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // The hit lists are cleared every frame and refilled while drawing, so clicks test against
        // the latest layout.
        completeLabels.beginFrame();
        activeCompleteLists.clear();
        int sw = editorWidth();
        int sh = editorHeight();
        itemRows.clear();
        inventorySlots.clear();
        renderedInventoryPanelH = 0;
        renderedInventoryPanelW = 0;
        // The preview tooltip is reset each frame and only set again if something is hovered this
        // frame.
        shopPreviewTooltipStack = ItemStack.EMPTY;
        graphics.fill(0, 0, sw, sh, 0xFF111820);
        graphics.nextStratum();
        EditorTopbarLayout.drawDivider(graphics, sw);
        DrmUiSkinRenderer.drawClientMainPanel(graphics, 12, 50, sw - 24, sh - 62, 0xFF181E26, 0xFF3A3F4A);
        DrmUiSkinRenderer.drawClientPanel(graphics, 16, 54, 238, sh - 70, 0xB51F2228, 0xFF3A3F4A);
        DrmUiSkinRenderer.drawClientPanel(graphics, 268, 54, sw - 284, sh - 70, 0xB51F2228, 0xFF3A3F4A);
        DrmUiSkinRenderer.drawClientVerticalDivider(graphics, 260, 64, sh - 88, 0xFF556172);
        graphics.nextStratum();
        drawItemRows(graphics, 24, 124, 224, sh - 154);
        graphics.nextStratum();
        graphics.pose().pushMatrix();
        graphics.pose().translate(0.0F, 0.0F);
        try {
            // Clips cost rows and labels to the details viewport so content scrolled out of view
            // is not drawn over other panels.
            enableEditorScissor(graphics, itemDetailsViewportX, itemDetailsViewportY,
                    itemDetailsViewportX + itemDetailsViewportW, itemDetailsViewportY + itemDetailsViewportH);
            try {
                drawRequiredItemRows(graphics, mouseX, mouseY);
                for (FormLabel label : formLabels) {
                    graphics.textWithWordWrap(font, LorvifenGameEditorText.literal(label.text), label.x, label.y,
                            label.width, DrmTextColor.legacy(label.color));
                }
            } finally {
                disableEditorScissor(graphics);
            }
            drawItemDetailsScrollbar(graphics);
            // While an overlay is open, move the mouse off-screen so underlying widgets show no hover.
            super.render(graphics, shopOverlayOpen() ? -1000 : mouseX,
                    shopOverlayOpen() ? -1000 : mouseY, partialTick);
            drawStyledButtons(graphics, shopOverlayOpen() ? -1000 : mouseX,
                    shopOverlayOpen() ? -1000 : mouseY);
            // No drag ghost is drawn over an open overlay.
            if (!shopOverlayOpen()) {
                drawShopItemDragGhost(graphics, mouseX, mouseY);
            }
        } finally {
            graphics.nextStratum();
            graphics.pose().popMatrix();
        }
        // Overlays are drawn after the pose is popped, above the workspace. The close confirmation
        // comes last, so it sits above any overlay.
        if (shopOverlayOpen()) {
            EditorFlyoutUi.begin(graphics, sw, sh);
            try {
                drawShopOverlay(graphics, mouseX, mouseY, partialTick);
            } finally {
                EditorFlyoutUi.end(graphics);
            }
        }
        if (closeConfirmOpen) {
            EditorFlyoutUi.begin(graphics, sw, sh);
            try {
                drawCloseConfirm(graphics, mouseX, mouseY);
            } finally {
                EditorFlyoutUi.end(graphics);
            }
        }
    }

    private record StyledButton(Button button, int x, int y, int width, int height, String label, boolean disabled) {}

    private record FieldStyle(EditBox box, int x, int y, int width, int height) {}

    /**
     * Screen rectangle of one drawn product row. index is the row's position in the active list.
     */
    private record ItemRow(int x, int y, int width, int height, int index) {
        boolean contains(double mouseX, double mouseY) {
            // Both edges are inclusive, so a point on the shared border of two stacked rows hits
            // the upper row when rows are searched in order.
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }
    }

    private static final class WidgetClip {
        final int x;
        final int y;
        final int width;
        final int height;

        WidgetClip(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            // Width and height are kept at least 1 so containment checks never work against an
            // empty or negative clip.
            this.width = Math.max(1, width);
            this.height = Math.max(1, height);
        }

        /**
         * Zero or negative box sizes count as 1, so even a degenerate widget must lie wholly
         * inside the clip.
         */
        boolean fullyContains(int boxX, int boxY, int boxWidth, int boxHeight) {
            return boxX >= x
                    && boxY >= y
                    && boxX + Math.max(1, boxWidth) <= x + width
                    && boxY + Math.max(1, boxHeight) <= y + height;
        }
    }

    private record InventorySlotHit(int x, int y, int width, int height, int index) {
        boolean contains(double mouseX, double mouseY) {
            // Both edges are inclusive. A slot at x=10 with width 18 accepts 10 through 28, so
            // neighbouring slots share an edge pixel.
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }
    }

    /**
     * Both edges are inclusive, so two rows that share a boundary both match on that pixel.
     */
    private record PreviewItemRow(int x, int y, int width, int height, int index) {
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }
    }

    private record ShopFileRow(int x, int y, int width, int height, int index) {
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }
    }

    private record CurrencyRow(int x, int y, int width, int height, int index) {
        boolean contains(double mouseX, double mouseY) {
            // Inclusive on all four edges, so a point on a shared boundary matches both adjacent
            // rows.
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }
    }

    private record InventoryItemEntry(String itemId, String nbt, int count, String displayName) {}

    private record OverlayButton(int x, int y, int width, int height, String label, Runnable action) {
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }
    }

    @Override
    protected void init() {
        filePathBar.clear();
        // Every rebuild records an undo snapshot, except while a snapshot is being restored, so
        // undo/redo never pushes its own result back onto the history.
        if (!restoringUndoSnapshot) undoHistory.record(currentSnapshot());
        // Remembers buy or sell mode per entity so the editor can reopen on the same tab.
        EditorSessionMemory.rememberActiveEditorScreen("npc_shop", editingSellItems() ? "editor_sell" : "editor_buy", entityId);
        clearScreenWidgets();
        boxes.clear();
        multilineBoxes.clear();
        itemRows.clear();
        inventorySlots.clear();
        shopFileRows.clear();
        currencyRows.clear();
        previewItemRows.clear();
        overlayButtons.clear();
        styledButtons.clear();
        fieldStyles.clear();
        activeWidgetClip = null;

        requestEditorDefaultsIfNeeded();
        EditorNavigationButtons.add(this, this::addButton, this::syncFields);

        addButton(68, 16, 20, LorvifenGameEditorText.translate("lorvifen.hud_maker.button.editors"), button -> {
            syncFields();
            EditorGuiScaleGuard.openUnscaledScreen(new EditorSelectScreen(entityId, document));
        });
        addButton(94, 16, 20, LorvifenGameEditorText.translate("lorvifen.hud_maker.button.create_new"), button -> {
            syncFields();
            EditorSessionMemory.clearJsonSource();
            loadShop(ShopDocument.empty());
            applyDefaultCurrencyToDraft();
            shopLoadOpen = false;
            shopSaveAsOpen = false;
            shopGuiPickerOpen = false;
            shopPreviewOpen = false;
            currencyModeFlyoutOpen = false;
            currencyPickerOpen = false;
            currencyItemPickerOpen = false;
            currencyJsonPickerOpen = false;
            shopSaveAsName = shopId;
            showStatus("Created new blank NPC shop.");
            // Overlay flags are cleared before init() so the rebuild adds no overlay boxes for the
            // new blank shop.
            init();
        });
        addButton(120, 16, 20, LorvifenGameEditorText.translate("lorvifen.hud_maker.button.load"), button -> {
            syncFields();
            refreshShopLoadFiles();
            shopLoadOpen = true;
            shopSaveAsOpen = false;
            shopGuiPickerOpen = false;
            shopPreviewOpen = false;
            currencyModeFlyoutOpen = false;
            currencyPickerOpen = false;
            currencyItemPickerOpen = false;
            currencyJsonPickerOpen = false;
            shopLoadScroll = 0;
            shopLoadIndex = 0;
            shopLoadSearch = "";
            init();
        });
        // Protected shops show a disabled Save; Save As stays available.
        if (currentShopSaveProtected()) {
            addDisabledButton(146, 16, 20, "Save");
        } else {
            addButton(146, 16, 20, LorvifenGameEditorText.translate("lorvifen.hud_maker.button.save"), button -> {
                syncFields();
                saveShop();
            });
        }
        addButton(172, 16, 20, LorvifenGameEditorText.translate("lorvifen.hud_maker.button.save_as"), button -> {
            syncFields();
            // Save As name falls back from the last Save As name to the shop id, then to
            // "npc_shop".
            shopSaveAsName = sanitize(firstNonBlank(shopSaveAsName, shopId, "npc_shop"));
            shopSaveAsOpen = true;
            shopLoadOpen = false;
            shopGuiPickerOpen = false;
            shopPreviewOpen = false;
            currencyModeFlyoutOpen = false;
            currencyPickerOpen = false;
            currencyItemPickerOpen = false;
            currencyJsonPickerOpen = false;
            init();
        });
        addButton(198, 16, 20, LorvifenGameEditorText.translate("lorvifen.hud_maker.button.reset"), button -> resetShopDraft());
        int actionX = 228;
        addButton(actionX, 16, 70, LorvifenGameEditorText.translate("lorvifen.hud_maker.tab.preview"), button -> openShopPreview());
        actionX += 78;
        addButton(actionX, 16, 20, "?", button -> {
            syncFields();
            EditorGuiScaleGuard.openUnscaledScreen(new EditorShortcutHelpScreen(this));
        });
        // Apply UI is offered only when the editor is bound to an entity (non-negative id).
        if (entityId >= 0) {
            actionX += 28;
            addButton(actionX, 16, 78, LorvifenGameEditorText.translateOrFallback("lorvifen.editor.topbar.apply_ui", "Apply UI"), button -> requestApplyUi());
        }

        buildShopWorkspace();
        int screenWidth = editorWidth();
        int screenHeight = editorHeight();
        if (barterOpen) {
            EditorFlyoutUi.LoadLayout layout = EditorJsonViewer.layout(screenWidth, screenHeight);
            for (int i = 0; i < barterDraft.size(); i++) {
                JsonObject row = barterDraft.get(i).getAsJsonObject();
                // Barter rows sit 26 px apart starting 88 px below the flyout top; row 2 is at top
                // + 140. Box keys barterItem{i}/barterCount{i} are read back by index.
                int y = layout.y() + 88 + i * 26;
                addBox("barterItem" + i, layout.x() + 70, y, 390, ShopDocument.string(row, "item", ""), 160);
                addBox("barterCount" + i, layout.x() + 470, y, 64, ShopDocument.string(row, "count", "1"), 10);
            }
        }
        if (shopLoadOpen) {
            EditorFlyoutUi.LoadLayout loadLayout = EditorJsonViewer.layout(screenWidth, screenHeight);
            EditBox search = addBox("shopLoadSearch", loadLayout.searchX(), loadLayout.searchY(), loadLayout.searchWidth(), shopLoadSearch, 96);
            search.setHint(Component.literal(LorvifenGameEditorText.translateOrFallback("lorvifen.editor.select.search", "Search")));
        }
        if (shopSaveAsOpen) {
            EditorFlyoutUi.SaveAsLayout saveAs = EditorFlyoutUi.jsonSaveAsLayout(screenWidth, screenHeight);
            addBox("shopSaveAsName", saveAs.nameX(), saveAs.nameY(), saveAs.nameWidth(), firstNonBlank(shopSaveAsName, shopId, "npc_shop"), 96);
        }
        if (shopGuiPickerOpen) {
            EditorFlyoutUi.LoadLayout layout = EditorJsonViewer.layout(screenWidth, screenHeight);
            EditBox search = addBox("shopGuiSearch", layout.searchX(), layout.searchY(), layout.searchWidth(), shopGuiSearch, 96);
            search.setHint(LorvifenGameEditorText.literal(LorvifenGameEditorText.translateOrFallback("lorvifen.editor.select.search", "Search")));
        }
        if (currencyItemPickerOpen) {
            // Width is screen minus 80, clamped to 320..460, and centered. A 1000 px screen gives
            // w 460 and x 270.
            int w = Math.min(460, Math.max(320, screenWidth - 80));
            int x = (screenWidth - w) / 2;
            int y = 92;
            addBox("currencyItemSearch", x + 92, y + 58, w - 128, currencyItemSearch, 96);
        }
        if (currencyJsonPickerOpen) {
            // Same layout with a 360..620 width range.
            int w = Math.min(620, Math.max(360, screenWidth - 80));
            int x = (screenWidth - w) / 2;
            int y = 92;
            addBox("currencyJsonSearch", x + 92, y + 58, w - 128, currencyJsonSearch, 96);
        }
    }

    @Override
    public void onClose() {
        // A normal close goes through requestClose(). Only a forced close releases the editor hold
        // on the entity and actually closes.
        if (!forceClosing) {
            requestClose();
            return;
        }
        LorvifenGameEditorNetwork.releaseEditor(entityId);
        super.onClose();
    }

    @Override
    public void render(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        renderScaled(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public List<? extends GuiEventListener> children() {
        return super.children();
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The dropdown layer sees clicks before any other handler.
        if (EditorDropdownLayer.click(this, mouseX, mouseY, button)) return true;
        return handleMouseClicked(mouseX, mouseY, button);
    }

    private boolean handleMouseClicked(double mouseX, double mouseY, int button) {
        double editorMouseX = toEditorMouse(mouseX);
        double editorMouseY = toEditorMouse(mouseY);
        // Completion lists take clicks first, except while the close confirmation is open. That
        // confirmation then consumes every click.
        if (!closeConfirmOpen && completeClick(editorMouseX, editorMouseY, button)) return true;
        if (closeConfirmOpen) return handleCloseConfirmClick(editorMouseX, editorMouseY);
        if (shopOverlayOpen()) {
            return handleShopOverlayClick(editorMouseX, editorMouseY, button);
        }
        // A right click on the description field opens its style popup instead of passing through
        // to widgets.
        if (button == 1 && descriptionField() != null && descriptionField().openStyle(editorMouseX, editorMouseY, editorWidth(), editorHeight())) {
            syncFields();
            return true;
        }
        if (button == 0 && beginItemDetailsScrollbarDrag(editorMouseX, editorMouseY)) return true;
        // Iterate over a copy because a listener's click handler may call init(), which clears and
        // refills children() mid-loop.
        for (GuiEventListener listener : List.copyOf(children())) {
            if (invokeMouseClicked(listener, editorMouseX, editorMouseY, button)) {
                // Focus the listener only if it survived that rebuild; otherwise clear focus so no
                // detached widget holds it.
                invokeFocus(children().contains(listener) ? listener : null);
                return true;
            }
        }
        // Everything below reacts to the left button only.
        if (button != 0) return false;
        if (shopItemScrollbarContains(editorMouseX, editorMouseY)) {
            itemListScrollbarDragging = true;
            updateItemListScrollFromMouse(editorMouseY);
            return true;
        }
        for (ItemRow row : itemRows) {
            if (row.contains(editorMouseX, editorMouseY)) {
                syncFields();
                setActiveSelectedIndex(row.index);
                startShopItemDrag(row.index, editorMouseX, editorMouseY);
                init();
                return true;
            }
        }
        for (InventorySlotHit slot : inventorySlots) {
            if (slot.contains(editorMouseX, editorMouseY)) {
                // A filled slot is applied to the selected item. An empty slot acts as a grip for
                // moving the panel.
                if (!inventoryStackAt(slot.index).isEmpty()) {
                    applyInventorySlot(slot.index);
                    return true;
                }
                return startInventoryPanelDrag(editorMouseX, editorMouseY);
            }
        }
        if (startInventoryPanelDrag(editorMouseX, editorMouseY)) return true;
        return false;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (EditorDropdownLayer.drag(this, mouseY)) return true;
        return handleMouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    private boolean handleMouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Drag priority: completion labels, the style popup, multiline boxes, then scrollbars,
        // item drag and panel drag.
        if (completeLabels.dragged(toEditorMouse(mouseX), toEditorMouse(mouseY), button)) return true;
        for (EditorLabelList list : activeCompleteLists) {
            if (list.mouseDragged(toEditorMouse(mouseX), toEditorMouse(mouseY), button)) return true;
        }
        if (descriptionStyleOpen()) return descriptionField().dragStyle(toEditorMouse(mouseX), toEditorMouse(mouseY), button);
        if (!shopOverlayOpen() && !closeConfirmOpen) {
            for (EditorMultilineField box : multilineBoxes.values()) {
                // Only boxes currently registered as children may take the drag.
                if (children().contains(box) && box.drag(toEditorMouse(mouseX), toEditorMouse(mouseY), button, toEditorMouse(dragX), toEditorMouse(dragY))) return true;
            }
        }
        if (itemDetailsScrollbarDragging && button == 0) {
            updateItemDetailsScrollFromMouse(toEditorMouse(mouseY));
            return true;
        }
        if (itemListScrollbarDragging && button == 0) {
            updateItemListScrollFromMouse(toEditorMouse(mouseY));
            return true;
        }
        if (shopPreviewScrollbarDragging && button == 0) {
            updateShopPreviewScrollFromMouse(toEditorMouse(mouseY));
            return true;
        }
        if (shopLoadScrollbarDragging && button == 0) {
            updateShopLoadScrollFromMouse(toEditorMouse(mouseY));
            return true;
        }
        if (shopGuiScrollbarDragging && button == 0) {
            updateShopGuiScrollFromMouse(toEditorMouse(mouseY));
            return true;
        }
        if (draggingShopItem && button == 0) {
            updateShopItemDrag(toEditorMouse(mouseX), toEditorMouse(mouseY));
            return true;
        }
        if (draggingInventoryPanel && button == 0) {
            // Before the panel has been rendered its size is unknown, so 204x104 is used. The
            // max(...) keeps the range non-empty when the panel is larger than the screen. With
            // editorWidth 400 and width 204, x is clamped to 16..180.
            int panelW = renderedInventoryPanelW <= 0 ? 204 : renderedInventoryPanelW;
            int panelH = renderedInventoryPanelH <= 0 ? 104 : renderedInventoryPanelH;
            int maxX = Math.max(16, editorWidth() - panelW - 16);
            int maxY = Math.max(56, editorHeight() - panelH - 16);
            // Subtracting the grab offset keeps the point first clicked under the cursor.
            int nextX = (int) Math.round(toEditorMouse(mouseX)) - inventoryDragOffsetX;
            int nextY = (int) Math.round(toEditorMouse(mouseY)) - inventoryDragOffsetY;
            inventoryPanelX = clamp(nextX, 16, maxX);
            inventoryPanelY = clamp(nextY, 56, maxY);
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (EditorDropdownLayer.release(this)) return true;
        return handleMouseReleased(mouseX, mouseY, button);
    }

    private boolean handleMouseReleased(double mouseX, double mouseY, int button) {
        // Use |= rather than || so every list receives the release, even after one has consumed
        // it.
        boolean completeRelease = completeLabels.released(button);
        for (EditorLabelList list : activeCompleteLists) completeRelease |= list.mouseReleased(button);
        if (completeRelease) return true;
        if (!shopOverlayOpen() && !closeConfirmOpen) {
            // All multiline boxes get the release and it is never consumed here, so a selection
            // drag ends even if the pointer left the box.
            for (EditorMultilineField box : multilineBoxes.values()) box.release(toEditorMouse(mouseX), toEditorMouse(mouseY), button);
        }
        if (itemDetailsScrollbarDragging && button == 0) {
            itemDetailsScrollbarDragging = false;
            return true;
        }
        if (itemListScrollbarDragging && button == 0) {
            itemListScrollbarDragging = false;
            return true;
        }
        if (shopPreviewScrollbarDragging && button == 0) {
            shopPreviewScrollbarDragging = false;
            return true;
        }
        if (shopLoadScrollbarDragging && button == 0) {
            shopLoadScrollbarDragging = false;
            return true;
        }
        if (shopGuiScrollbarDragging && button == 0) {
            shopGuiScrollbarDragging = false;
            return true;
        }
        if (draggingShopItem && button == 0) {
            // Apply the release position once more before finishing, so the drop lands where the
            // button was let go.
            updateShopItemDrag(toEditorMouse(mouseX), toEditorMouse(mouseY));
            finishShopItemDrag();
            return true;
        }
        if (draggingInventoryPanel && button == 0) {
            draggingInventoryPanel = false;
            // Persist the panel position only once the drag ends.
            saveInventoryPanelUi();
            return true;
        }
        return false;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // List clipboard shortcuts are skipped while a dropdown is open, so the dropdown gets
        // those keys.
        if (!EditorDropdownLayer.isOpen(this) && handleListClipboard(keyCode, modifiers)) return true;
        if (EditorDropdownLayer.key(this, keyCode)) return true;
        if (descriptionStyleOpen()) {
            // 256 is the GLFW escape key. While the style popup is open it swallows every key.
            if (keyCode == 256) descriptionField().closeStyle();
            return true;
        }
        if (barterOpen) {
            if (keyCode == 256) {
                closeShopOverlay();
                return true;
            }
            // Tab order runs row by row, item box then count box, matching the keys created in
            // init().
            List<EditBox> fields = new ArrayList<>();
            for (int i = 0; i < barterDraft.size(); i++) {
                fields.add(boxes.get("barterItem" + i));
                fields.add(boxes.get("barterCount" + i));
            }
            if (EditorFocusTraversal.handleTab(this, fields, keyCode, modifiers)) return true;
            return super.keyPressed(keyCode, scanCode, modifiers);
        }
        if (EditorShortcutController.undo(this, keyCode, modifiers, this::undoEditorChange)) return true;
        if (EditorShortcutController.redo(this, keyCode, modifiers, this::redoEditorChange)) return true;
        if (EditorShortcutController.save(this, keyCode, modifiers, () -> {
            // On a protected shop the save shortcut is still consumed but does nothing, matching
            // the disabled Save button.
            if (!currentShopSaveProtected()) {
                syncFields();
                saveShop();
            }
        })) return true;
        if (keyCode == 256) return handleEscapeKey();
        if (EditorFocusTraversal.handleTabWidgets(this, visibleEditorFields(), keyCode, modifiers)) return true;
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * Escape cancels the innermost state first: drags, then the close confirmation, then any
     * overlay, and only then requests closing. It always consumes the key.
     */
    private boolean handleEscapeKey() {
        if (itemDetailsScrollbarDragging) {
            itemDetailsScrollbarDragging = false;
            return true;
        }
        if (draggingShopItem) {
            resetShopItemDrag();
            return true;
        }
        if (itemListScrollbarDragging) {
            itemListScrollbarDragging = false;
            return true;
        }
        if (closeConfirmOpen) {
            closeConfirmOpen = false;
            // Cancelling the confirmation also drops a pending return to Apply UI.
            returnToApplyUiPending = false;
            init();
            return true;
        }
        if (shopOverlayOpen()) {
            closeShopOverlay();
            return true;
        }
        requestClose();
        return true;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double delta) {
        if (EditorDropdownLayer.wheel(this, delta)) return true;
        double editorMouseX = toEditorMouse(mouseX);
        double editorMouseY = toEditorMouse(mouseY);
        if (!closeConfirmOpen && completeWheel(editorMouseX, editorMouseY, delta)) return true;
        if (descriptionStyleOpen()) {
            return true;
        }
        if (barterOpen) {
            return true;
        }
        if (!shopOverlayOpen() && !closeConfirmOpen) {
            for (EditorMultilineField box : multilineBoxes.values()) {
                if (children().contains(box) && box.wheel(editorMouseX, editorMouseY, delta)) return true;
            }
        }
        if (shopPreviewOpen && shopOverlayRectContains(editorMouseX, editorMouseY)) {
            // Wheel down (negative delta) moves the preview forward one step, wheel up moves it
            // back.
            nudgeShopPreview(delta < 0 ? 1 : -1);
            return true;
        }
        if (shopOverlayOpen() && shopOverlayRectContains(editorMouseX, editorMouseY)) {
            if (shopLoadOpen) {
                // Read the typed search text into shopLoadSearch before init(), because init()
                // recreates the search box from this field and would otherwise drop the edit.
                shopLoadSearch = rawFieldOr("shopLoadSearch", shopLoadSearch).trim();
            }
            int visible = activeOverlayVisibleRows();
            // Scroll range is list size minus visible rows, floored at 0. For example, 30 files
            // with 10 visible rows allow scroll 0..20.
            int maxScroll = Math.max(0, activeOverlayListSize() - visible);
            int next = clamp(activeOverlayScroll() + (delta < 0 ? 1 : -1), 0, maxScroll);
            setActiveOverlayScroll(next);
            // The currency item picker is not rebuilt on scroll, so its search box is not
            // recreated.
            if (!currencyItemPickerOpen) init();
            return true;
        }
        if (!shopOverlayOpen() && !closeConfirmOpen && itemDetailsScrollAreaContains(editorMouseX, editorMouseY)) {
            // Each wheel notch moves details by 24 px. Fields are synced before init() because the
            // rebuilt boxes take their text from the draft.
            int next = clamp(itemDetailsScroll + (delta < 0 ? ITEM_DETAILS_SCROLL_STEP : -ITEM_DETAILS_SCROLL_STEP), 0, itemDetailsMaxScroll());
            if (next != itemDetailsScroll) {
                syncFields();
                itemDetailsScroll = next;
                init();
            }
            // Consume the wheel only when the details area can actually scroll.
            return itemDetailsMaxScroll() > 0;
        }
        if (!shopOverlayOpen() && !closeConfirmOpen && inside(editorMouseX, editorMouseY, shopItemListX(), shopItemListY(), shopItemListWidth(), shopItemListHeight())) {
            int visible = visibleShopItemRows();
            int maxScroll = Math.max(0, activeItems().size() - visible);
            // The item list scrolls one row per notch without a rebuild. Any held item drag is
            // reset, since the rows under it have shifted.
            int next = clamp(itemListScroll + (delta < 0 ? 1 : -1), 0, maxScroll);
            if (next != itemListScroll) {
                itemListScroll = next;
                resetShopItemDrag();
                return true;
            }
        }
        return false;
    }

    /**
     * Every click while an overlay is open is consumed, since all paths return true. The order
     * decides who wins. The file path bar, completion and the description style editor come first.
     * Barter text boxes take any mouse button. After that, only the left button reaches the rest.
     */
    private boolean handleShopOverlayClick(double mouseX, double mouseY, int button) {
        if (this.filePathBar.click(mouseX, mouseY, button)) {
            return true;
        }
        if (this.completeClick(mouseX, mouseY, button)) {
            return true;
        }
        if (this.descriptionStyleOpen()) {
            this.descriptionField().clickStyle(mouseX, mouseY, button);
            return true;
        }
        // Barter box keys are indexed by draft entry, so this loop must stay in step with however
        // many "barterItem"/"barterCount" boxes were built for the current draft size.
        if (this.barterOpen) {
            for (int i = 0; i < this.barterDraft.size(); ++i) {
                if (!this.handleOverlayBoxClick("barterItem" + i, mouseX, mouseY, button) && !this.handleOverlayBoxClick("barterCount" + i, mouseX, mouseY, button)) continue;
                return true;
            }
        }
        // Non-left clicks are swallowed here rather than passed through, so a right click never
        // reaches the widgets under the overlay.
        if (button != 0) {
            return true;
        }
        // While the delete confirmation is showing, it alone decides the click. Search boxes,
        // buttons and list rows behind it are skipped.
        if (this.deleteConfirmOpen) {
            return this.handleDeleteConfirmClick(mouseX, mouseY);
        }
        if (this.handleOverlayBoxClick("shopSaveAsName", mouseX, mouseY, button)) {
            return true;
        }
        if (this.handleOverlayBoxClick("shopLoadSearch", mouseX, mouseY, button)) {
            return true;
        }
        if (this.handleOverlayBoxClick("shopGuiSearch", mouseX, mouseY, button)) {
            return true;
        }
        if (this.handleOverlayBoxClick("currencyItemSearch", mouseX, mouseY, button)) {
            return true;
        }
        if (this.handleOverlayBoxClick("currencyJsonSearch", mouseX, mouseY, button)) {
            return true;
        }
        // Overlay buttons and rows are the rects recorded by the last draw, so hit-testing always
        // matches what was on screen in the previous frame.
        for (OverlayButton overlayButton : this.overlayButtons) {
            if (!overlayButton.contains(mouseX, mouseY)) continue;
            overlayButton.action.run();
            return true;
        }
        if (this.shopPreviewOpen) {
            if (this.beginShopPreviewScrollbarDrag(mouseX, mouseY)) {
                return true;
            }
            for (PreviewItemRow row : this.previewItemRows) {
                if (!row.contains(mouseX, mouseY)) continue;
                this.shopPreviewSelectedIndex = row.index();
                // The preview index is kept as clicked, but selectedIndex is clamped into the item
                // list. With an empty list the upper bound is max(0, -1) = 0.
                this.selectedIndex = this.clamp(row.index(), 0, Math.max(0, this.items.size() - 1));
                // Rebuilds the widgets so the editor fields show the newly selected item.
                this.init();
                return true;
            }
        }
        if (this.shopLoadOpen) {
            if (this.beginShopLoadScrollbarDrag(mouseX, mouseY)) {
                return true;
            }
            for (ShopFileRow row : this.shopFileRows) {
                if (!row.contains(mouseX, mouseY)) continue;
                this.shopLoadIndex = row.index();
                return true;
            }
        }
        if (this.shopGuiPickerOpen) {
            if (this.beginShopGuiScrollbarDrag(mouseX, mouseY)) {
                return true;
            }
            // The shop GUI picker and the currency JSON picker reuse shopFileRows. Only one of
            // these lists is drawn at a time, so the same row rects mean different things per open
            // overlay.
            for (ShopFileRow row : this.shopFileRows) {
                if (!row.contains(mouseX, mouseY)) continue;
                this.chooseShopGuiRow(row.index());
                return true;
            }
        }
        if (this.currencyPickerOpen) {
            for (CurrencyRow row : this.currencyRows) {
                if (!row.contains(mouseX, mouseY)) continue;
                this.currencyPickerIndex = row.index();
                return true;
            }
        }
        if (this.currencyJsonPickerOpen) {
            for (ShopFileRow row : this.shopFileRows) {
                if (!row.contains(mouseX, mouseY)) continue;
                this.currencyJsonPickerIndex = row.index();
                return true;
            }
        }
        if (this.currencyItemPickerOpen) {
            // The search text is synced before the row lookup, so this runs on every click while
            // the item picker is open, even one that hits no row.
            this.syncCurrencyItemSearch();
            for (CurrencyRow row : this.currencyRows) {
                if (!row.contains(mouseX, mouseY)) continue;
                this.currencyItemPickerIndex = row.index();
                return true;
            }
        }
        // A left click that hits nothing inside the panel closes the overlay. A click inside empty
        // panel space keeps it open.
        if (!this.shopOverlayRectContains(mouseX, mouseY)) {
            this.closeShopOverlay();
        }
        return true;
    }

    private void renderScaled(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        double scale = this.renderScale();
        int editorMouseX = (int)Math.round(this.toEditorMouse(mouseX));
        int editorMouseY = (int)Math.round(this.toEditorMouse(mouseY));
        // A scale within 0.01 of 1 is treated as unscaled, so no matrix push is needed and
        // tooltips are not queued.
        if (Math.abs(scale - 1.0) < 0.01) {
            this.queueScaledTooltip = false;
            // While a dropdown is open, the screen underneath gets mouse coordinates of -1000.
            // Nothing there shows hover, but the dropdown itself still gets the real position.
            this.renderScreen(graphics, EditorDropdownLayer.isOpen(this) ? -1000 : editorMouseX, EditorDropdownLayer.isOpen(this) ? -1000 : editorMouseY, partialTick);
            EditorDropdownLayer.render(this, graphics, editorMouseX, editorMouseY);
            return;
        }
        // Tooltips requested while scaled are queued and drawn afterwards at unscaled mouse coordinates.
        this.queueScaledTooltip = true;
        // Cleared each frame so that only a tooltip requested during this frame's scaled pass is
        // shown.
        this.queuedTooltipStack = ItemStack.EMPTY;
        this.queuedTooltipMouseX = mouseX;
        this.queuedTooltipMouseY = mouseY;
        graphics.pose().pushMatrix();
        graphics.pose().scale((float)scale, (float)scale);
        this.renderScreen(graphics, EditorDropdownLayer.isOpen(this) ? -1000 : editorMouseX, EditorDropdownLayer.isOpen(this) ? -1000 : editorMouseY, partialTick);
        EditorDropdownLayer.render(this, graphics, editorMouseX, editorMouseY);
        graphics.pose().popMatrix();
        this.queueScaledTooltip = false;
        if (!this.queuedTooltipStack.isEmpty()) {
            // Drawn after popMatrix at the raw mouse position, so the tooltip is neither scaled
            // nor offset by the editor transform.
            graphics.setTooltipForNextFrame(this.font, this.queuedTooltipStack, this.queuedTooltipMouseX, this.queuedTooltipMouseY);
            this.queuedTooltipStack = ItemStack.EMPTY;
        }
    }

    private void renderScreen(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        this.drawShopWorkspace(graphics, mouseX, mouseY, partialTick);
    }

    private void drawShopOverlay(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        if (!this.shopOverlayOpen()) {
            return;
        }
        if (this.descriptionStyleOpen()) {
            this.descriptionField().renderStyle(graphics, mouseX, mouseY);
            return;
        }
        // Button and preview rects are rebuilt from scratch by the draw methods below. The click
        // handler reads whatever this pass leaves behind.
        this.overlayButtons.clear();
        this.previewItemRows.clear();
        if (this.barterOpen) {
            this.drawBarterEditor(graphics, mouseX, mouseY, partialTick);
            return;
        }
        if (this.currencyModeFlyoutOpen) {
            this.drawCurrencyModeFlyout(graphics, mouseX, mouseY);
            return;
        }
        int screenWidth = this.editorWidth();
        int screenHeight = this.editorHeight();
        boolean jsonViewerOpen = this.shopLoadOpen || this.shopGuiPickerOpen;
        EditorFlyoutUi.LoadLayout loadLayout = jsonViewerOpen ? EditorJsonViewer.layout(screenWidth, screenHeight) : null;
        EditorFlyoutUi.SaveAsLayout saveAsLayout = this.shopSaveAsOpen ? EditorFlyoutUi.jsonSaveAsLayout(screenWidth, screenHeight) : null;
        // These size formulas must match shopOverlayRectContains, or outside-click closing will
        // disagree with the drawn panel. Example at width 1000: the preview is min(940, max(620,
        // 920)) = 920 wide at x = 40; other panels are 460 wide at x = 270.
        int w = jsonViewerOpen ? loadLayout.width() : (this.shopSaveAsOpen ? saveAsLayout.width() : (this.shopPreviewOpen ? Math.min(940, Math.max(620, screenWidth - 80)) : Math.min(460, Math.max(320, screenWidth - 80))));
        int x = jsonViewerOpen ? loadLayout.x() : (this.shopSaveAsOpen ? saveAsLayout.x() : (screenWidth - w) / 2);
        // Example at height 600: a list overlay is min(360, max(220, 450)) = 360 tall, drawn at
        // the fixed y of 92. Overlays without a list are a fixed 164 tall.
        int h = jsonViewerOpen ? loadLayout.height() : (this.shopSaveAsOpen ? saveAsLayout.height() : (this.shopPreviewOpen ? Math.min(560, Math.max(360, screenHeight - 100)) : (this.overlayListOpen() ? Math.min(360, Math.max(220, screenHeight - 150)) : 164)));
        int y = jsonViewerOpen ? loadLayout.y() : (this.shopSaveAsOpen ? saveAsLayout.y() : (this.shopPreviewOpen ? Math.max(36, (screenHeight - h) / 2) : 92));
        if (jsonViewerOpen) {
            EditorJsonViewer.drawShell(graphics, loadLayout);
        } else {
            EditorFlyoutUi.drawPanel(graphics, x, y, w, h);
        }
        // Only one body is drawn, in this priority order. If several flags are set, the earlier
        // one wins, even though the panel size came from the chain above.
        if (this.shopPreviewOpen) {
            this.drawShopPreviewOverlay(graphics, x, y, w, h, mouseX, mouseY);
        } else if (this.shopLoadOpen) {
            this.drawShopLoadOverlay(graphics, x, y, w, h, mouseX, mouseY);
        } else if (this.shopSaveAsOpen) {
            this.drawShopSaveAsOverlay(graphics, mouseX, mouseY, partialTick);
        } else if (this.shopGuiPickerOpen) {
            this.drawShopGuiPickerOverlay(graphics, x, y, w, h, mouseX, mouseY);
        } else if (this.currencyPickerOpen) {
            this.drawCurrencyPickerOverlay(graphics, x, y, w, h, mouseX, mouseY);
        } else if (this.currencyJsonPickerOpen) {
            this.drawCurrencyJsonPickerOverlay(graphics, x, y, w, h, mouseX, mouseY);
        } else if (this.currencyItemPickerOpen) {
            this.drawCurrencyItemPickerOverlay(graphics, x, y, w, h, mouseX, mouseY, partialTick);
        }
        // The delete confirmation is drawn last so it sits on top of whichever body is open.
        if (this.deleteConfirmOpen) {
            this.drawDeleteConfirm(graphics, mouseX, mouseY);
        }
    }

    private boolean shopOverlayOpen() {
        if (this.descriptionStyleOpen()) {
            return true;
        }
        // Must list every flag that opens an overlay. A flag missing here would leave its overlay
        // undrawn.
        return this.barterOpen || this.shopLoadOpen || this.shopSaveAsOpen || this.shopGuiPickerOpen || this.shopPreviewOpen || this.currencyModeFlyoutOpen || this.currencyPickerOpen || this.currencyJsonPickerOpen || this.currencyItemPickerOpen || this.deleteConfirmOpen;
    }

    private boolean overlayListOpen() {
        return this.shopLoadOpen || this.shopGuiPickerOpen || this.currencyPickerOpen || this.currencyJsonPickerOpen || this.currencyItemPickerOpen;
    }

    private boolean shopOverlayRectContains(double mouseX, double mouseY) {
        if (this.barterOpen) {
            return EditorJsonViewer.contains(EditorJsonViewer.layout(this.editorWidth(), this.editorHeight()), mouseX, mouseY);
        }
        if (this.currencyModeFlyoutOpen) {
            int x = this.currencyModeFlyoutX();
            int y = this.currencyModeFlyoutY();
            int w = this.currencyModeFlyoutW();
            int h = this.currencyModeFlyoutH();
            return mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h;
        }
        int screenWidth = this.editorWidth();
        int screenHeight = this.editorHeight();
        // The shop load and GUI pickers use the JSON viewer layout. Every other panel falls
        // through to the centred formulas, which mirror drawShopOverlay.
        if (!this.shopLoadOpen && !this.shopGuiPickerOpen) {
            if (this.shopSaveAsOpen) {
                EditorFlyoutUi.SaveAsLayout saveAs = EditorFlyoutUi.jsonSaveAsLayout(screenWidth, screenHeight);
                return mouseX >= saveAs.x() && mouseX <= saveAs.x() + saveAs.width() && mouseY >= saveAs.y() && mouseY <= saveAs.y() + saveAs.height();
            }
            int w = this.shopPreviewOpen ? Math.min(940, Math.max(620, screenWidth - 80)) : Math.min(460, Math.max(320, screenWidth - 80));
            int x = (screenWidth - w) / 2;
            int h = this.shopPreviewOpen ? Math.min(560, Math.max(360, screenHeight - 100)) : (this.overlayListOpen() ? Math.min(360, Math.max(220, screenHeight - 150)) : 164);
            int y = this.shopPreviewOpen ? Math.max(36, (screenHeight - h) / 2) : 92;
            return mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h;
        }
        return EditorJsonViewer.contains(EditorJsonViewer.layout(screenWidth, screenHeight), mouseX, mouseY);
    }

    private int shopListVisibleRows() {
        int h = Math.min(360, Math.max(220, this.editorHeight() - 150));
        // Rows are 26 high after 120 pixels of chrome. At the maximum height of 360 that gives 9
        // rows, at the minimum of 220 it gives 3, and never fewer than 1.
        return Math.max(1, (h - 120) / 26);
    }

    private int shopLoadVisibleRows() {
        return EditorJsonViewer.visibleRows(EditorJsonViewer.layout(this.editorWidth(), this.editorHeight()));
    }

    /**
     * The flags are checked in the same order as activeOverlayScroll and setActiveOverlayScroll,
     * so size, scroll and visible rows all describe the same list.
     */
    private int activeOverlayListSize() {
        if (this.shopLoadOpen) {
            return this.filteredShopLoadIndices().size();
        }
        if (this.shopGuiPickerOpen) {
            return this.shopGuiRows().size();
        }
        if (this.currencyPickerOpen) {
            return this.currencyPickerEntries.size();
        }
        if (this.currencyJsonPickerOpen) {
            return this.filteredCurrencyJsonFiles().size();
        }
        if (this.currencyItemPickerOpen) {
            return this.filteredCurrencyItemEntries().size();
        }
        return 0;
    }

    private int activeOverlayVisibleRows() {
        if (this.shopLoadOpen) {
            return this.shopLoadVisibleRows();
        }
        if (this.currencyItemPickerOpen) {
            int h = Math.min(360, Math.max(220, this.editorHeight() - 150));
            // Item rows are taller, at 42 with 164 pixels of chrome, so a 360-high panel shows 4
            // rows.
            return Math.max(1, (h - 164) / 42);
        }
        if (this.currencyPickerOpen) {
            int h = Math.min(360, Math.max(220, this.editorHeight() - 150));
            // Currency rows are 34 high with 122 pixels of chrome, so a 360-high panel shows 7
            // rows.
            return Math.max(1, (h - 122) / 34);
        }
        if (this.currencyJsonPickerOpen) {
            return this.shopListVisibleRows();
        }
        return this.shopListVisibleRows();
    }

    private int activeOverlayScroll() {
        if (this.shopLoadOpen) {
            return this.shopLoadScroll;
        }
        if (this.shopGuiPickerOpen) {
            return this.shopGuiScroll;
        }
        if (this.currencyPickerOpen) {
            return this.currencyPickerScroll;
        }
        if (this.currencyJsonPickerOpen) {
            return this.currencyJsonPickerScroll;
        }
        if (this.currencyItemPickerOpen) {
            return this.currencyItemPickerScroll;
        }
        return 0;
    }

    private void setActiveOverlayScroll(int value) {
        if (this.shopLoadOpen) {
            this.shopLoadScroll = value;
        } else if (this.shopGuiPickerOpen) {
            this.shopGuiScroll = value;
        } else if (this.currencyPickerOpen) {
            this.currencyPickerScroll = value;
        } else if (this.currencyJsonPickerOpen) {
            this.currencyJsonPickerScroll = value;
        } else if (this.currencyItemPickerOpen) {
            // With no list overlay open, the value is dropped.
            this.currencyItemPickerScroll = value;
        }
    }

    private void addOverlayButtonRect(int x, int y, int width, int height, String label, Runnable action) {
        width = EditorControlStyle.actionWidth(label, width);
        // Buttons are widened to fit their label, with a floor of 24x16 so tiny rects stay
        // clickable. A null label is stored as an empty string so later equals and width calls do
        // not need null checks.
        this.overlayButtons.add(new OverlayButton(x, y, Math.max(24, width), Math.max(16, height), label == null ? "" : label, action));
    }

    private boolean handleOverlayBoxClick(String key, double mouseX, double mouseY, int button) {
        // A key with no box simply reports no hit, so overlays whose boxes were never created can
        // still be probed safely.
        EditBox box = this.boxes.get(key);
        if (box != null && this.invokeMouseClicked(box, mouseX, mouseY, button)) {
            this.invokeFocus(box);
            return true;
        }
        return false;
    }

    private void drawOverlayBox(GuiGraphicsExtractor graphics, String key, int mouseX, int mouseY, float partialTick) {
        FieldStyle field = this.fieldStyleFor(key);
        if (field == null) {
            return;
        }
        boolean focused = this.isFocusedWidget(field.box);
        // The plain fill and outline are only a fallback when the skin renderer reports it drew
        // nothing.
        if (!DrmUiSkinRenderer.drawClientTextField(graphics, field.x, field.y, field.width, field.height, focused)) {
            graphics.fill(field.x, field.y, field.x + field.width, field.y + field.height, focused ? -15325896 : -15459547);
            graphics.outline(field.x, field.y, field.width, field.height, focused ? -6437377 : -10853005);
        }
        field.box.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    private void drawOverlayButtons(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        for (OverlayButton button : this.overlayButtons) {
            // When drawFindAction handles the button, the default drawing is skipped entirely.
            if (EditorControlUi.drawFindAction(graphics, this.font, button.x, button.y, button.width, button.height, button.label, true, this.inside(mouseX, mouseY, button.x, button.y, button.width, button.height), true)) continue;
            boolean hovered = button.contains(mouseX, mouseY);
            // The labels "[x]" and "[ ]" are drawn as a checked or unchecked 20x20 box, whatever
            // the recorded button size. Only the click rect uses the full width and height.
            if (button.label.equals("[x]") || button.label.equals("[ ]")) {
                if (!DrmUiSkinRenderer.drawClientCheckbox(graphics, button.x, button.y, 20, 20, button.label.equals("[x]"))) {
                    graphics.outline(button.x + 4, button.y + 4, 12, 12, -6436157);
                    if (button.label.equals("[x]")) {
                        graphics.fill(button.x + 7, button.y + 7, button.x + 13, button.y + 13, -6436157);
                    }
                }
                continue;
            }
            if (!DrmUiSkinRenderer.drawClientButton(graphics, button.x, button.y, button.width, button.height, true, hovered)) {
                int fill = hovered ? -13880256 : -14670547;
                int border = hovered ? -6437377 : -12037793;
                graphics.fill(button.x, button.y, button.x + button.width, button.y + button.height, fill);
                graphics.fill(button.x + 1, button.y + 1, button.x + button.width - 1, button.y + 4, hovered ? 860786175 : 572480666);
                graphics.outline(button.x, button.y, button.width, button.height, border);
            }
            String text = button.label;
            // The text is centred but starts at least 4 pixels in, so labels wider than the button
            // are left-aligned instead of spilling off the left edge.
            int textX = button.x + Math.max(4, (button.width - this.font.width(text)) / 2);
            graphics.text(this.font, text, textX, button.y + 6, DrmTextColor.legacy(hovered ? -1 : DrmUiTextColors.primary()), DrmUiTextColors.shadowEnabled());
        }
    }

    private void drawCloseConfirm(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        int screenWidth = this.editorWidth();
        int screenHeight = this.editorHeight();
        // The layout is written to fields so the click handling hit-tests the same rects that were
        // drawn. Example at width 1200: the dialog is min(420, max(320, 400)) = 400 wide.
        this.closeConfirmW = Math.min(420, Math.max(320, screenWidth / 3));
        this.closeConfirmH = 128;
        this.closeConfirmX = (screenWidth - this.closeConfirmW) / 2;
        this.closeConfirmY = (screenHeight - this.closeConfirmH) / 2;
        this.closeDiscardW = 92;
        this.closeDiscardH = 20;
        this.closeCancelW = 88;
        this.closeCancelH = 20;
        // Both buttons are anchored to the right edge. Discard spans 206 to 114 pixels from the
        // right, and Cancel spans 106 to 18, leaving an 8-pixel gap and an 18-pixel margin.
        this.closeDiscardX = this.closeConfirmX + this.closeConfirmW - 206;
        this.closeDiscardY = this.closeConfirmY + this.closeConfirmH - 34;
        this.closeCancelX = this.closeConfirmX + this.closeConfirmW - 106;
        this.closeCancelY = this.closeDiscardY;
        EditorFlyoutUi.drawPanel(graphics, this.closeConfirmX, this.closeConfirmY, this.closeConfirmW, this.closeConfirmH);
        graphics.text(this.font, LorvifenGameEditorText.translate("screen.lorvifen_rpg_maker.npc_basic.close.title"), this.closeConfirmX + 18, this.closeConfirmY + 16, DrmTextColor.legacy(-5767312), false);
        graphics.text(this.font, LorvifenGameEditorText.translate("lorvifen.editor.ui.current_npc_shop_has_unsaved_changes_5f68c9"), this.closeConfirmX + 18, this.closeConfirmY + 44, DrmTextColor.legacy(DrmUiTextColors.primary()), DrmUiTextColors.shadowEnabled());
        graphics.text(this.font, this.returnToApplyUiPending ? "Discard changes and return to Apply UI?" : "Discard changes and close?", this.closeConfirmX + 18, this.closeConfirmY + 62, DrmTextColor.legacy(DrmUiTextColors.secondary()), DrmUiTextColors.shadowEnabled());
        this.drawCloseConfirmButton(graphics, this.closeDiscardX, this.closeDiscardY, this.closeDiscardW, this.closeDiscardH, "Discard", mouseX, mouseY, -8766918);
        this.drawCloseConfirmButton(graphics, this.closeCancelX, this.closeCancelY, this.closeCancelW, this.closeCancelH, "Cancel", mouseX, mouseY, -14337190);
    }

  private void drawCloseConfirmButton(GuiGraphicsExtractor graphics,
      int x, int y, int width, int height, String label, int mouseX,
      int mouseY, int activeFill) {
    boolean hovered = inside(mouseX, mouseY, x, y, width, height);

    DrmUiSkinRenderer.drawClientControl(graphics, x, y, width,
        height, true, hovered);

    // Known labels map to translation keys. Any other label is used as its own key and falls back
    // to itself untranslated.
    String s = switch (label) {
      case "Discard" -> "lorvifen.editor.confirm.discard";
      case "Cancel" -> "gui.cancel";
      case "Delete" -> "selectWorld.delete";
      default -> label;
    };

    label = LorvifenGameEditorText.translateOrFallback(s, label);

    // Centred horizontally, but never closer than 4 px to the left edge when the label is wider
    // than the button.
    int textX = x + Math.max(4, (width - font.width(label)) / 2);

    graphics.text(font, label, textX, y + 6, DrmTextColor.legacy(0xFFFFFFFF),
        false);
  }

  private void layoutDeleteConfirm() {
    int screenWidth = editorWidth();

    int screenHeight = editorHeight();

    // A third of the screen, clamped to 340..440. A 1200-wide screen gives 400, 900 gives 340 and
    // 1500 gives 440.
    deleteConfirmW = Math.min(440, Math.max(340, screenWidth / 3));

    deleteConfirmH = 132;

    deleteConfirmX = (screenWidth - deleteConfirmW) / 2;

    deleteConfirmY = (screenHeight - deleteConfirmH) / 2;

    deleteConfirmYesW = 92;
    deleteConfirmYesH = 20;

    deleteConfirmCancelW = 88;

    deleteConfirmCancelH = 20;

    // Cancel ends 18 px from the right edge, matching the 18 px text inset. Yes ends at W-114,
    // leaving an 8 px gap before Cancel at W-106.
    deleteConfirmYesX = deleteConfirmX + deleteConfirmW - 206;

    // A 20 px button 34 px above the bottom leaves a 14 px bottom margin.
    deleteConfirmYesY = deleteConfirmY + deleteConfirmH - 34;

    deleteConfirmCancelX = deleteConfirmX + deleteConfirmW - 106;

    deleteConfirmCancelY = deleteConfirmYesY;
  }

  private void drawDeleteConfirm(GuiGraphicsExtractor graphics,
      int mouseX, int mouseY) {

    // Layout is recomputed on every draw and every click, so hit boxes follow the current screen
    // size without a separate resize step.
    layoutDeleteConfirm();

    EditorFlyoutUi.drawPanel(graphics, deleteConfirmX, deleteConfirmY,
        deleteConfirmW, deleteConfirmH);

    graphics.text(font,
        LorvifenGameEditorText.translate("lorvifen.editor.ui.delete_json_"
            + "dfc79c"),
        deleteConfirmX + 18, deleteConfirmY + 16,
        DrmTextColor.legacy(0xFFFFB070), false);

    completeText(graphics, "delete-target", deleteConfirmLabel,
        deleteConfirmX + 18, deleteConfirmY + 38,
        deleteConfirmW - 36, 22, DrmUiTextColors.primary(),
        false);

    graphics.text(font,
        LorvifenGameEditorText.translate("lorvifen.editor.ui.this_will_"
            + "permanently_delete_the_selected_json_2045f4"),
        deleteConfirmX + 18, deleteConfirmY + 64,
        DrmTextColor.legacy(DrmUiTextColors.secondary()),
        DrmUiTextColors.shadowEnabled());

    drawCloseConfirmButton(graphics, deleteConfirmYesX,
        deleteConfirmYesY, deleteConfirmYesW, deleteConfirmYesH,
        "Delete", mouseX, mouseY, -8_766_918);

    drawCloseConfirmButton(graphics, deleteConfirmCancelX,
        deleteConfirmCancelY, deleteConfirmCancelW,
        deleteConfirmCancelH, "Cancel", mouseX, mouseY,
        -14_337_190);
  }

  // The confirm dialog is modal: it consumes every click.
  private boolean handleDeleteConfirmClick(double mouseX,
      double mouseY) {

    layoutDeleteConfirm();

    if (inside(mouseX, mouseY, deleteConfirmYesX, deleteConfirmYesY,
        deleteConfirmYesW, deleteConfirmYesH)) {
      // Path and kind must be read before clearDeleteConfirm nulls them, or the delete would get a
      // null target.
      Path target = deleteConfirmPath;

      String kind = deleteConfirmKind;

      clearDeleteConfirm();

      // Any other kind just closes the dialog without deleting.
      if ("shop".equals(kind)) {
        deleteSelectedShopJsonConfirmed(target);
      } else if ("gui".equals(kind)) {
        deleteSelectedShopGuiJsonConfirmed(target);
      }

      return true;
    }

    if (inside(mouseX, mouseY, deleteConfirmCancelX,
        deleteConfirmCancelY, deleteConfirmCancelW,
        deleteConfirmCancelH)) {
      clearDeleteConfirm();

      return true;
    }

    return true;
  }

  private void clearDeleteConfirm() {
    deleteConfirmOpen = false;
    deleteConfirmPath = null;
    deleteConfirmKind = "";
    deleteConfirmLabel = "";
  }

  /**
   * Closing is staged. An open description style popup closes alone, and an item picker opened
   * from barter returns to barter. Only otherwise are all overlays torn down.
   */
  private void closeShopOverlay() {
    if (descriptionStyleOpen()) {
      descriptionField().closeStyle();

      return;
    }

    // barterPickerIndex >= 0 marks an item picker opened from the barter panel, so cancelling
    // reopens barter instead of leaving the screen.
    if (currencyItemPickerOpen && barterPickerIndex >= 0) {
      currencyItemPickerOpen = false;
      barterOpen = true;
      barterPickerIndex = -1;
      init();

      return;
    }

    barterOpen = false;
    barterPickerIndex = -1;
    shopLoadOpen = false;
    shopSaveAsOpen = false;
    shopGuiPickerOpen = false;
    shopPreviewOpen = false;
    currencyModeFlyoutOpen = false;
    currencyModeFlyoutTarget = "shop";
    currencyPickerOpen = false;
    currencyJsonPickerOpen = false;
    currencyItemPickerOpen = false;

    clearDeleteConfirm();

    shopFileRows.clear();
    currencyRows.clear();
    previewItemRows.clear();
    overlayButtons.clear();
    shopLoadScrollbarDragging = false;
    shopGuiScrollbarDragging = false;
    requestedShopGuiJsonPath = "";
    requestedCurrencyJsonPath = "";
    // Field text is read back before init() rebuilds the widgets, so typed input survives the
    // rebuild. Search strings are trimmed, but the save-as name is kept as typed.
    shopSaveAsName = rawFieldOr("shopSaveAsName", shopSaveAsName);
    shopLoadSearch = rawFieldOr("shopLoadSearch",
        shopLoadSearch).trim();
    shopGuiSearch = rawFieldOr("shopGuiSearch",
        shopGuiSearch).trim();
    currencyItemSearch = rawFieldOr("currencyItemSearch",
        currencyItemSearch).trim();
    currencyJsonSearch = rawFieldOr("currencyJsonSearch",
        currencyJsonSearch).trim();
    init();
  }

  private List<Component> completeParagraphs(String... text) {
    return Arrays.stream(text)
        .<Component>map(t -> LorvifenGameEditorText.literal(LegacyTextFormatting.render(t)))
        .toList();
  }

  private void completeText(GuiGraphicsExtractor graphics, Object key,
      String text, int x, int y, int width, int height, int color,
      boolean centered) {
    // Text is flowed 10 px narrower than the box (at least 1 px). The drawn height is the measured
    // height capped at the box height, then centred vertically. With box height 22 and measured 9,
    // it draws 9 px high at y + 6. Taller text fills the box from the top.
    int measured = ShopTextLayout.flow(text,
        Math.max(1, width - 10), 1.0F, font::width).height();
    int h = Math.min(Math.max(1, height), Math.max(1, measured));

    completeLabels.drawAligned(graphics, font, key,
        completeParagraphs(text), x,
        y + Math.max(0, (height - h) / 2), Math.max(1, width), h,
        color, centered, false, null, 1.0F);
  }

  private EditorLabelList completeList(GuiGraphicsExtractor graphics,
      String key, List<List<Component>> text, int x, int y,
      int width, int height, int selected, int mouseX, int mouseY,
      int leading) {
    // One list object per key is created once and reused on later frames, with only its entries
    // and bounds refreshed.
    EditorLabelList list = completeLists.computeIfAbsent(key,
        k -> new EditorLabelList());
    list.padding(leading, 0).entries(text);
    list.bounds(font, x, y, width, height);
    list.draw(graphics, font, selected, mouseX, mouseY);
    // Lists are recorded in draw order. Wheel and click handlers walk this backwards so the
    // last-drawn list gets the event first.
    activeCompleteLists.add(list);

    return list;
  }

  private boolean completeWheel(double x, double y,
      double delta) {
    // The label group takes the wheel before any list. The first handler that consumes it stops
    // the search.
    if (completeLabels.wheelOverflow(x, y, delta)) {
      return true;
    }

    for (int i = activeCompleteLists.size() - 1; i >= 0; i--) {
      if (activeCompleteLists.get(i).wheel(x, y, delta)) {
        return true;
      }
    }

    return false;
  }

  private boolean completeClick(double x, double y,
      int button) {
    if (completeLabels.clicked(x, y, button)) {
      return true;
    }

    for (int i = activeCompleteLists.size() - 1; i >= 0; i--) {
      if (activeCompleteLists.get(i).mouseClicked(x, y, button)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Hit rows are clipped to the list viewport, and rows with no visible height are dropped.
   * row.index() is a position in the displayed list and is mapped through source back to the
   * underlying index.
   */
  private void completeFileRows(EditorLabelList list,
      List<Integer> source, int x, int y, int width, int height) {
    shopFileRows.clear();

    for (LabelFlowLayout.Cell row : list.visibleRows()) {
      int top = Math.max(y, row.y());

      int bottom = Math.min(y + height,
          row.y() + row.height());

      if (bottom > top) {
        shopFileRows.add(new ShopFileRow(row.x(), top,
            row.width(), bottom - top,
            source.get(row.index())));
      }
    }
  }

  private void drawShopLoadOverlay(GuiGraphicsExtractor graphics,
      int x, int y, int w, int h, int mouseX, int mouseY) {

    EditorFlyoutUi.LoadLayout layout = EditorJsonViewer
        .layout(editorWidth(), editorHeight());

    graphics.text(font,
        LorvifenGameEditorText.translate("lorvifen.editor.ui.load_"
            + "npc_shop_e87a35"),
        layout.titleX(), layout.titleY(),
        DrmTextColor.legacy(0xFFA7FF70), false);

    graphics.text(font,
        "Choose a shop JSON from "
        + LorvifenEditorPaths.display("npc_shops")
        + ".", layout.extensionX(), layout.extensionY() + 5,
        DrmTextColor.legacy(DrmUiTextColors.secondary()),
        DrmUiTextColors.shadowEnabled());

    drawOverlayBox(graphics, "shopLoadSearch", mouseX, mouseY,
        0.0F);

    // The search is re-read every frame after its box is drawn, so filtering follows typing
    // immediately.
    shopLoadSearch = rawFieldOr("shopLoadSearch",
        shopLoadSearch).trim();

    List<Integer> source = filteredShopLoadIndices();

    // If the current selection is filtered out, the first match becomes selected. An empty result
    // leaves shopLoadIndex unchanged.
    if (!source.isEmpty() && !source.contains(shopLoadIndex)) {
      shopLoadIndex = source.get(0);
    }

    EditorLabelList list = completeList(graphics, "shop-load",
        source.stream()
            .map(i -> {
              Path file = shopLoadFiles.get(i);

              return completeParagraphs(
                  file.getFileName().toString());
            })
            .toList(),
        layout.listX(), layout.listY(),
        layout.listWidth(), layout.listHeight(),
        source.indexOf(shopLoadIndex), mouseX, mouseY, 0);

    completeFileRows(list, source, layout.listX(),
        layout.listY(), layout.listWidth(),
        layout.listHeight());

    if (source.isEmpty()) {
      completeText(graphics, "shop-load-empty",
          LorvifenGameEditorText.translate("lorvifen.editor.ui.no_shop_json_"
              + "files_found_b6a0d7"),
          layout.listX() + 10, layout.listY() + 10,
          layout.listWidth() - 20,
          layout.listHeight() - 20,
          DrmUiTextColors.secondary(), false);
    }

    addOverlayButtonRect(layout.destructiveX(),
        layout.footerY(), layout.destructiveWidth(),
        layout.buttonHeight(), "Delete",
        this::promptDeleteShopJson);

    addOverlayButtonRect(layout.primaryX(), layout.footerY(),
        layout.primaryWidth(), layout.buttonHeight(), "Load",
        this::loadSelectedShopJson);

    addOverlayButtonRect(layout.cancelX(), layout.footerY(),
        layout.cancelWidth(), layout.buttonHeight(), "Cancel",
        this::closeShopOverlay);

    drawOverlayButtons(graphics, mouseX, mouseY);
  }

  private void drawShopGuiPickerOverlay(GuiGraphicsExtractor graphics,
      int x, int y, int w, int h, int mouseX, int mouseY) {

    EditorFlyoutUi.LoadLayout layout = EditorJsonViewer
        .layout(editorWidth(), editorHeight());

    graphics.text(font, LorvifenGameEditorText.translate("lorvifen.editor.ui."
        + "select_shop_gui_6945be"),
        layout.titleX(), layout.titleY(),
        DrmTextColor.legacy(0xFFA7FF70), false);

    syncShopGuiQuery();

    drawShopGuiPathControls(graphics, layout);

    filePathBar.draw(graphics, mouseX, mouseY);

    drawOverlayBox(graphics, "shopGuiSearch", mouseX, mouseY,
        0.0F);

    List<EditorFileRows.Row<Path>> rows = shopGuiRows();

    // Identity indices 0..n-1, so hit rows map straight to positions in rows.
    List<Integer> source = IntStream
        .range(0, rows.size()).boxed().toList();

    EditorLabelList list = completeList(graphics,
        "shop-gui",
        rows.stream()
            .map(row -> completeParagraphs(
                row.item() == null ? row.label() + "/" : row.label()))
            .toList(),
        layout.listX(), layout.listY(),
        layout.listWidth(), layout.listHeight(),
        source.stream()
            .filter(i -> rows.get(i).path()
                .equals(shopGuiSelectedPath))
            .findFirst()
            .orElse(-1),
        mouseX, mouseY, 15);

    list.drawFileIcons(graphics, index -> rows.get(index).item() == null);

    completeFileRows(list, source, layout.listX(),
        layout.listY(), layout.listWidth(),
        layout.listHeight());

    if (source.isEmpty()) {
      completeText(graphics, "shop-gui-empty",
          LorvifenGameEditorText.translate("lorvifen.editor.ui.no_gui_json_"
              + "files_found_3691a5"),
          layout.listX() + 10, layout.listY() + 10,
          layout.listWidth() - 20, layout.listHeight() - 20,
          DrmUiTextColors.secondary(), false);
    }

    addOverlayButtonRect(layout.destructiveX(),
        layout.footerY(), layout.destructiveWidth(),
        layout.buttonHeight(), "Delete",
        this::promptDeleteShopGuiJson);

    addOverlayButtonRect(layout.primaryX(), layout.footerY(),
        layout.primaryWidth(), layout.buttonHeight(), "Select",
        this::applySelectedShopGuiJson);

    addOverlayButtonRect(layout.cancelX(), layout.footerY(),
        layout.cancelWidth(), layout.buttonHeight(), "Cancel",
        this::closeShopOverlay);

    drawOverlayButtons(graphics, mouseX, mouseY);
  }

  private void drawCurrencyPickerOverlay(GuiGraphicsExtractor graphics,
      int x, int y, int w, int h, int mouseX, int mouseY) {

    graphics.text(font, LorvifenGameEditorText.translate("screen.lorvifen."
        + "quest_editor.picker.currency"),
        x + 18, y + 16, DrmTextColor.legacy(0xFFA7FF70), false);

    graphics.text(font, LorvifenGameEditorText.translate("lorvifen.editor.ui."
        + "choose_a_lorvifen_rpg_maker_currency_definition_ef2b52"),
        x + 18, y + 40,
        DrmTextColor.legacy(DrmUiTextColors.secondary()),
        DrmUiTextColors.shadowEnabled());

    int listX = x + 18;
    int listY = y + 66;
    int listW = w - 36;
    // The list runs from y+66 down to y+h-46, leaving room for the footer buttons at y+h-30.
    int listH = h - 112;

    List<CurrencyDefinition> entries = currencyPickerEntries;

    // Clamped into range. An empty list yields 0, so later code must check for entries before
    // using the index.
    currencyPickerIndex = clamp(currencyPickerIndex, 0,
        Math.max(0, entries.size() - 1));

    EditorLabelList list = completeList(graphics, "currency",
        entries.stream()
            .map(e -> completeParagraphs(
                currencyDisplayName(e) + "  [" + e.id() + "]",
                e.itemIcon()))
            .toList(),
        listX, listY, listW, listH,
        currencyPickerIndex, mouseX, mouseY, 0);

    // Currency entries are shown unfiltered, so the row index is already the entry index and needs
    // no source mapping.
    currencyRows.clear();

    for (LabelFlowLayout.Cell row : list.visibleRows()) {
      int top = Math.max(listY, row.y());

      int bottom = Math.min(listY + listH,
          row.y() + row.height());

      if (bottom > top) {
        currencyRows.add(new CurrencyRow(row.x(), top, row.width(),
            bottom - top, row.index()));
      }
    }

    // Same button geometry as the delete dialog: 206 and 106 px from the right edge, 92 and 88 px
    // wide.
    addOverlayButtonRect(x + w - 206, y + h - 30, 92, 20, "Select",
        this::applySelectedCurrency);

    addOverlayButtonRect(x + w - 106, y + h - 30, 88, 20, "Cancel",
        this::closeShopOverlay);

    drawOverlayButtons(graphics, mouseX, mouseY);
  }

  private void drawCurrencyJsonPickerOverlay(GuiGraphicsExtractor graphics,
      int x, int y, int w, int h, int mouseX, int mouseY) {

    graphics.text(font, LorvifenGameEditorText.translate("lorvifen.editor.ui."
        + "select_currency_json_bac6fd"),
        x + 18, y + 16, DrmTextColor.legacy(0xFFA7FF70), false);

    graphics.text(font, LorvifenGameEditorText.translate("lorvifen.editor.ui."
        + "choose_a_currency_json_file_for_this_shop_c24644"),
        x + 18, y + 40,
        DrmTextColor.legacy(DrmUiTextColors.secondary()),
        DrmUiTextColors.shadowEnabled());

    graphics.text(font, LorvifenGameEditorText
        .translate("lorvifen.editor.select.search"), x + 18,
        y + 62, DrmTextColor.legacy(DrmUiTextColors.primary()),
        DrmUiTextColors.shadowEnabled());

    drawOverlayBox(graphics, "currencyJsonSearch", mouseX, mouseY,
        0.0F);

    int listX = x + 18;
    int listY = y + 104;
    int listW = w - 36;
    // The list starts below the search box at y+104 and ends at y+h-46, above the footer.
    int listH = h - 150;

    List<Path> entries = filteredCurrencyJsonFiles();

    currencyJsonPickerIndex = clamp(currencyJsonPickerIndex, 0,
        Math.max(0, entries.size() - 1));

    EditorLabelList list = completeList(graphics, "currency-json",
        entries.stream()
            .map(e -> completeParagraphs(
                e.toString().replace('\\', '/')))
            .toList(),
        listX, listY, listW, listH,
        currencyJsonPickerIndex, mouseX, mouseY, 0);

    // This picker reuses shopFileRows. Indices here point into the filtered currency JSON list,
    // not into shopLoadFiles.
    shopFileRows.clear();

    for (LabelFlowLayout.Cell row : list.visibleRows()) {
      int top = Math.max(listY, row.y());

      int bottom = Math.min(listY + listH,
          row.y() + row.height());

      if (bottom > top) {
        shopFileRows.add(new ShopFileRow(row.x(), top,
            row.width(), bottom - top, row.index()));
      }
    }

    addOverlayButtonRect(x + w - 206, y + h - 30, 92, 20, "Select",
        this::applySelectedCurrencyJson);

    addOverlayButtonRect(x + w - 106, y + h - 30, 88, 20, "Cancel",
        this::closeShopOverlay);

    drawOverlayButtons(graphics, mouseX, mouseY);
  }

    private void drawCurrencyItemPickerOverlay(GuiGraphicsExtractor graphics, int x, int y, int w, int h, int mouseX, int mouseY, float partialTick) {
        graphics.text(font, LorvifenGameEditorText.translate("lorvifen.editor.ui.select_currency_item_589a33"), x + 18, y + 16, DrmTextColor.legacy(0xFFA7FF70), false);
        graphics.text(font, LorvifenGameEditorText.translate("lorvifen.editor.ui.choose_an_item_from_the_player_inventory_ab33b4"), x + 18, y + 40, DrmTextColor.legacy(DrmUiTextColors.secondary()), DrmUiTextColors.shadowEnabled());
        graphics.text(font, LorvifenGameEditorText.translate("lorvifen.editor.select.search"), x + 18, y + 62, DrmTextColor.legacy(DrmUiTextColors.primary()), DrmUiTextColors.shadowEnabled());
        drawOverlayBox(graphics, "currencyItemSearch", mouseX, mouseY, partialTick);
        graphics.text(font, LorvifenGameEditorText.translate("lorvifen.editor.ui.item_name_id_or_nbt_518266"), x + 92, y + 80, DrmTextColor.legacy(DrmUiTextColors.secondary()), DrmUiTextColors.shadowEnabled());
        int listX = x + 18;
        int listY = y + 108;
        int listW = w - 36;
        int listH = h - 154;
        List<InventoryItemEntry> entries = filteredCurrencyItemEntries();
        // Keeps the selection inside the filtered list after the search text changes. With no
        // matches, max(0, -1) gives 0, so the index is 0 even though no entry exists.
        currencyItemPickerIndex = clamp(currencyItemPickerIndex, 0, Math.max(0, entries.size() - 1));
        EditorLabelList list = completeList(graphics, "currency-item", entries.stream()
                .map(e -> completeParagraphs(e.displayName(), e.itemId(), "inventory x" + Math.max(1, e.count())))
                .toList(), listX, listY, listW, listH, currencyItemPickerIndex, mouseX, mouseY, 30);
        // Remember the visible (clipped) row bounds for click hit-testing.
        currencyRows.clear();
        for (LabelFlowLayout.Cell row : list.visibleRows()) {
            int top = Math.max(listY, row.y());
            int bottom = Math.min(listY + listH, row.y() + row.height());
            // Rows scrolled fully outside the viewport clip to zero or negative height and are
            // dropped, so a click cannot select a hidden entry.
            if (bottom > top) {
                currencyRows.add(new CurrencyRow(row.x(), top, row.width(), bottom - top, row.index()));
            }
        }
        GuiPoseScissor.push(graphics, listX, listY, listW, listH);
        try {
            for (LabelFlowLayout.Cell row : list.visibleRows()) {
                // Row indices come from the list built from these same entries, so they index into
                // it directly.
                InventoryItemEntry entry = entries.get(row.index());
                ItemStack stack = stackWithNbt(stackFromItemId(entry.itemId()), entry.nbt());
                if (!stack.isEmpty()) {
                    ItemRenderUtil.renderWithCount(graphics, font, stack, row.x() + 10, row.y() + 6);
                }
            }
        } finally {
            graphics.nextStratum();
            graphics.disableScissor();
        }
        // Applies whatever currencyItemPickerIndex holds at click time, which is the index clamped
        // above.
        addOverlayButtonRect(x + w - 206, y + h - 30, 92, 20, "Select", () -> applySelectedCurrencyItem());
        addOverlayButtonRect(x + w - 106, y + h - 30, 88, 20, "Cancel", this::closeShopOverlay);
        drawOverlayButtons(graphics, mouseX, mouseY);
    }

    private void drawShopSaveAsOverlay(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        EditorFlyoutUi.SaveAsLayout saveAs = EditorFlyoutUi.jsonSaveAsLayout(editorWidth(), editorHeight());
        graphics.text(font, LorvifenGameEditorText.translate("lorvifen.editor.ui.save_npc_shop_as_919e3e"), saveAs.titleX(), saveAs.titleY(), DrmTextColor.legacy(0xFFA7FF70), false);
        graphics.text(font, LorvifenGameEditorText.translate("lorvifen.hud_maker.currency.name"), saveAs.nameLabelX(), saveAs.nameLabelY(), DrmTextColor.legacy(DrmUiTextColors.primary()), DrmUiTextColors.shadowEnabled());
        drawOverlayBox(graphics, "shopSaveAsName", mouseX, mouseY, partialTick);
        // The shown path uses the typed name, then shopSaveAsName, then shopId, then "npc_shop",
        // and sanitizes it before display.
        String folder = LorvifenEditorPaths.display("npc_shops/" + sanitize(rawFieldOr("shopSaveAsName", firstNonBlank(shopSaveAsName, shopId, "npc_shop"))) + ".json");
        graphics.text(font, LorvifenGameEditorText.translate("lorvifen.faction_editor.file.path"), saveAs.pathLabelX(), saveAs.pathLabelY(), DrmTextColor.legacy(DrmUiTextColors.primary()), DrmUiTextColors.shadowEnabled());
        completeText(graphics, "save-folder", folder, saveAs.pathX(), saveAs.pathY(), saveAs.pathWidth(), 16, DrmUiTextColors.secondary(), false);
        addOverlayButtonRect(saveAs.primaryX(), saveAs.footerY(), saveAs.primaryWidth(), saveAs.buttonHeight(), "Save As", () -> saveShopJsonAs(rawFieldOr("shopSaveAsName", shopSaveAsName)));
        addOverlayButtonRect(saveAs.cancelX(), saveAs.footerY(), saveAs.cancelWidth(), saveAs.buttonHeight(), "Cancel", this::closeShopOverlay);
        drawOverlayButtons(graphics, mouseX, mouseY);
    }

    private void drawCurrencyModeFlyout(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        int x = currencyModeFlyoutX();
        int y = currencyModeFlyoutY();
        int w = currencyModeFlyoutW();
        int h = currencyModeFlyoutH();
        EditorFlyoutUi.drawPanel(graphics, x, y, w, h);
        String title = "item".equals(currencyModeFlyoutTarget)
                ? shopEditorText("item_currency.label", "Payment")
                : shopEditorText("shop_currency.label", "Shop Currency");
        graphics.text(font, title, x + 12, y + 10, DrmTextColor.legacy(0xFFA7FF70), false);
        int optionY = y + 30;
        if ("item".equals(currencyModeFlyoutTarget)) {
            // Closes the flyout first so it is not left open behind the barter editor.
            addOverlayButtonRect(x + 12, optionY, w - 24, 20, ui("required_items"), () -> { currencyModeFlyoutOpen = false; openBarterEditor(); });
            optionY += 26;
            addCurrencyModeOption(x + 12, optionY, w - 24, ShopCurrencySpec.Mode.INHERIT, shopEditorText("item_currency.mode.inherit", "Inherit Shop"));
            optionY += 24;
            addCurrencyModeOption(x + 12, optionY, w - 24, ShopCurrencySpec.Mode.ITEM, shopEditorText("item_currency.mode.item", "Override: Item"));
            optionY += 24;
            addCurrencyModeOption(x + 12, optionY, w - 24, ShopCurrencySpec.Mode.CURRENCY, shopEditorText("item_currency.mode.currency", "Override: Currency"));
            optionY += 24;
            // The CobbleDollars option appears only when that mod is installed.
            // currencyModeFlyoutH counts it under the same condition, so both must change
            // together.
            if (CobbleDollarsCompat.isInstalled()) addCurrencyModeOption(x + 12, optionY, w - 24, ShopCurrencySpec.Mode.COBBLEDOLLARS, shopEditorText("item_currency.mode.cobbledollars", "Override: CobbleDollars"));
        } else {
            addCurrencyModeOption(x + 12, optionY, w - 24, ShopCurrencySpec.Mode.ITEM, shopEditorText("shop_currency.mode.item", "Item"));
            optionY += 24;
            addCurrencyModeOption(x + 12, optionY, w - 24, ShopCurrencySpec.Mode.CURRENCY, shopEditorText("shop_currency.mode.currency", "DRM Currency"));
            optionY += 24;
            if (CobbleDollarsCompat.isInstalled()) addCurrencyModeOption(x + 12, optionY, w - 24, ShopCurrencySpec.Mode.COBBLEDOLLARS, shopEditorText("shop_currency.mode.cobbledollars", "CobbleDollars"));
        }
        drawOverlayButtons(graphics, mouseX, mouseY);
    }

    private void addCurrencyModeOption(int x, int y, int width, ShopCurrencySpec.Mode mode, String label) {
        // The active mode is marked with a "* " prefix on its button label.
        boolean active = currentCurrencyModeForFlyout() == mode;
        addOverlayButtonRect(x, y, width, 18, (active ? "* " : "") + label, () -> selectCurrencyMode(mode));
    }

    private ShopCurrencySpec.Mode currentCurrencyModeForFlyout() {
        if ("item".equals(currencyModeFlyoutTarget)) {
            ShopItem selected = selectedItem();
            // A missing selection or a null mode reads as INHERIT.
            ShopCurrencySpec.Mode mode = selected == null || selected.currencyMode == null ? ShopCurrencySpec.Mode.INHERIT : selected.currencyMode;
            // Legacy items are shown as the matching explicit override.
            if (mode == ShopCurrencySpec.Mode.LEGACY) {
                // LEGACY items with kind CURRENCY show as CURRENCY. Every other legacy kind shows
                // as ITEM.
                return selected != null && selected.currencyKind == ShopCurrencySpec.Kind.CURRENCY ? ShopCurrencySpec.Mode.CURRENCY : ShopCurrencySpec.Mode.ITEM;
            }
            return mode;
        }
        // Unknown shop modes fall back to ITEM. CURRENCY_SYSTEM and NUMISMATICS are recognized
        // here but have no option in the flyout, so no option is marked active for them.
        return switch (normalizeCurrencyMode(currencyMode)) {
            case "currency_system" -> ShopCurrencySpec.Mode.CURRENCY_SYSTEM;
            case "numismatics" -> ShopCurrencySpec.Mode.NUMISMATICS;
            case "currency" -> ShopCurrencySpec.Mode.CURRENCY;
            case "cobbledollars" -> ShopCurrencySpec.Mode.COBBLEDOLLARS;
            default -> ShopCurrencySpec.Mode.ITEM;
        };
    }

    /**
     * Centers the flyout. Integer division puts odd leftovers on the right or bottom.
     */
    private int currencyModeFlyoutX() { return (editorWidth() - currencyModeFlyoutW()) / 2; }
    private int currencyModeFlyoutY() { return (editorHeight() - currencyModeFlyoutH()) / 2; }

    private int currencyModeFlyoutW() { return 236; }
    /**
     * Height is 40 plus 24 per option. The item target counts the Required Items button plus three
     * modes. For example, item target with CobbleDollars: 40 + 5 * 24 = 160. Shop target without
     * it: 40 + 2 * 24 = 88.
     */
    private int currencyModeFlyoutH() {
        int options = "item".equals(currencyModeFlyoutTarget) ? 4 : 2;
        if (CobbleDollarsCompat.isInstalled()) options++;
        return 40 + options * 24;
    }

    private void drawShopPreviewOverlay(GuiGraphicsExtractor graphics, int x, int y, int w, int h, int mouseX, int mouseY) {
        ShopDocument preview = toShopDocument();
        PreviewShopGui gui = loadPreviewShopGui(preview);
        JsonArray previewItems = preview.items();
        // Visible rows must be refreshed before normalizing the viewport, because the GUI file
        // decides how many rows fit.
        shopPreviewVisibleRows = previewRowsPerPage(gui);
        boolean pageMode = "page".equals(preview.itemListMode());
        normalizeShopPreviewViewport(previewItems.size(), shopPreviewVisibleRows, pageMode);
        graphics.text(font, LorvifenGameEditorText.translate("lorvifen.editor.ui.npc_shop_preview_e5e022"), x + 18, y + 16, DrmTextColor.legacy(0xFFA7FF70), false);
        completeText(graphics, "preview-source", title + " / " + shopGuiJsonFileName, x + 18, y + 32, w - 36, 24, DrmUiTextColors.secondary(), false);
        // The summary column appears only when the overlay is at least 760 wide. It takes 220 plus
        // a 16 gap from the canvas.
        int summaryW = w >= 760 ? 220 : 0;
        int canvasX = x + 18;
        int canvasY = y + 60;
        int canvasW = w - 36 - (summaryW > 0 ? summaryW + 16 : 0);
        // Leaves 60 above for the heading and source line and room below for the footer buttons at
        // h - 30.
        int canvasH = h - 106;
        drawPanel(graphics, canvasX, canvasY, canvasW, canvasH);
        // A GUI layout is used only if it defines elements. Otherwise the built-in layout is
        // drawn.
        if (gui != null && !gui.elements.isEmpty()) {
            drawShopGuiLayoutPreview(graphics, canvasX + 8, canvasY + 8, canvasW - 16, canvasH - 16, preview, gui, pageMode, mouseX, mouseY);
        } else {
            drawNativeShopPreview(graphics, canvasX + 8, canvasY + 8, canvasW - 16, canvasH - 16, preview, pageMode, mouseX, mouseY);
        }
        if (summaryW > 0) {
            drawShopPreviewSummary(graphics, canvasX + canvasW + 16, canvasY, summaryW, canvasH, preview, pageMode);
        }
        int bottomY = y + h - 30;
        // Paging buttons appear only when there are more items than fit in the visible rows.
        if (previewItems.size() > shopPreviewVisibleRows) {
            addOverlayButtonRect(x + 18, bottomY, 86, 20, pageMode ? "Page -" : "Rows -", () -> nudgeShopPreview(-1));
            addOverlayButtonRect(x + 112, bottomY, 86, 20, pageMode ? "Page +" : "Rows +", () -> nudgeShopPreview(1));
        }
        addOverlayButtonRect(x + w - 106, bottomY, 88, 20, "Close", this::closeShopOverlay);
        drawOverlayButtons(graphics, mouseX, mouseY);
    }

    private void drawShopGuiLayoutPreview(GuiGraphicsExtractor graphics, int x, int y, int width, int height, ShopDocument preview, PreviewShopGui gui, boolean pageMode, int mouseX, int mouseY) {
        graphics.fill(x, y, x + width, y + height, 0xAA000000);
        PreviewFrame frame = gui.frame(x + 8, y + 8, width - 16, height - 16);
        graphics.fill(frame.x, frame.y, frame.x + frame.width, frame.y + frame.height, 0xDD111820);
        boolean drewItems = false;
        boolean drewDescription = false;
        boolean drewCurrency = false;
        boolean drewPage = false;
        for (PreviewGuiElement element : gui.elements) {
            // Skips page selectors outside page mode, and description or search elements the shop
            // has disabled.
            if ((element.pageSelector() && !pageMode) || (element.itemDescription() && !preview.itemDescriptionEnabled()) || (element.searchBar() && !preview.itemSearchBarEnabled())) continue;
            PreviewRect rect = frame.rect(element);
            drawPreviewElementBase(graphics, rect, element);
            if (element.itemSlots()) {
                drawShopPreviewRows(graphics, rect.x, rect.y, rect.w, rect.h, pageMode, true, mouseX, mouseY);
                drewItems = true;
            } else if (element.itemDescription()) {
                drawShopPreviewDescription(graphics, rect.x, rect.y, rect.w, rect.h);
                drewDescription = true;
            } else if (element.pageSelector()) {
                drawShopPreviewPageSelector(graphics, rect.x, rect.y, rect.w, rect.h);
                drewPage = true;
            } else if (element.searchBar()) {
                drawShopPreviewSearchBar(graphics, rect.x, rect.y, rect.w, rect.h);
            } else if (element.quantitySelector()) {
                drawShopPreviewQuantitySelector(graphics, rect.x, rect.y, rect.w, rect.h);
            } else if (element.buyButton()) {
                // Inset by 4 on each side so the button sits inside the element's border.
                drawPreviewButton(graphics, rect.x + 4, rect.y + 4, rect.w - 8, rect.h - 8, previewElementText(element, LorvifenGameEditorText.translate("lorvifen.editor.labels.buy_7ceca5")), true);
            } else if (element.currencyIcon()) {
                drawShopPreviewCurrency(graphics, rect.x, rect.y, rect.w, rect.h, preview);
                drewCurrency = true;
            } else if (element.transactionViewer()) {
                drawShopPreviewTransactionViewer(graphics, rect.x, rect.y, rect.w, rect.h);
            } else if (element.playerInventory()) {
                drawShopPreviewInventory(graphics, rect.x, rect.y, rect.w, rect.h);
            } else if (element.entityPreview()) {
                drawCenteredPreviewText(graphics, "NPC", rect.x, rect.y, rect.w, rect.h, 0xFF8DB7FF);
            } else if (element.panel()) {
                // The key includes the rect position, so several panel elements each get their own
                // text key.
                completeText(graphics, "preview-title:" + rect.x + ":" + rect.y, firstNonBlank(previewTitle(), previewElementText(element, ""), "NPC Shop"), rect.x + 8, rect.y + 6, rect.w - 16, Math.max(1, Math.min(rect.h - 12, 24)), 0xFFA7FF70, false);
            } else if (!previewElementText(element, "").isBlank()) {
                completeText(graphics, "preview-element:" + rect.x + ":" + rect.y, previewElementText(element, ""), rect.x + 8, rect.y + 6, rect.w - 16, rect.h - 12, DrmUiTextColors.secondary(), false);
            }
        }
        // Fall back to default positions for parts the GUI layout does not define.
        if (!drewCurrency) drawShopPreviewCurrency(graphics, frame.x + 18, frame.y + 18, 160, 34, preview);
        // Default item rows are at least 260 by 110, even if the frame is smaller.
        if (!drewItems) drawShopPreviewRows(graphics, frame.x + 24, frame.y + 72, Math.max(260, frame.width - 48), Math.max(110, frame.height - 170), pageMode, true, mouseX, mouseY);
        // The default description and page selector only appear when the shop enables them and the
        // layout lacks them.
        if (!drewDescription && preview.itemDescriptionEnabled()) drawShopPreviewDescription(graphics, frame.x + 24, frame.y + frame.height - 84, Math.max(260, frame.width - 48), 42);
        if (!drewPage && pageMode) drawShopPreviewPageSelector(graphics, frame.x + Math.max(24, frame.width - 176), frame.y + frame.height - 44, 136, 28);
    }

    private void drawNativeShopPreview(GuiGraphicsExtractor graphics, int x, int y, int width, int height, ShopDocument preview, boolean pageMode, int mouseX, int mouseY) {
        graphics.fill(x, y, x + width, y + height, 0xAA000000);
        // The panel is 360 to 768 wide and 300 to 480 tall. On small areas the minimum wins and
        // the panel can overrun the area, while the left and top offsets stay at least 8.
        int panelW = Math.min(768, Math.max(360, width - 48));
        int panelH = Math.min(480, Math.max(300, height - 32));
        int left = x + Math.max(8, (width - panelW) / 2);
        int top = y + Math.max(8, (height - panelH) / 2);
        graphics.fill(left, top, left + panelW, top + panelH, 0xF0181D24);
        graphics.outline(left, top, panelW, panelH, 0xFF6A7689);
        completeText(graphics, "native-preview-title", previewTitle(), left + 18, top + 10, panelW - 36, 16, 0xFFA7FF70, false);
        drawShopPreviewCurrency(graphics, left + 18, top + 28, panelW - 36, 28, preview);
        if (preview.itemSearchBarEnabled()) drawShopPreviewSearchBar(graphics, left + Math.max(180, panelW - 226), top + 52, 180, 20);
        // Reserves 198 below the rows with a description or 150 without, and keeps at least 92.
        // For example, panelH 480 with a description gives 480 - 198 = 282.
        int rowsH = Math.max(92, panelH - (preview.itemDescriptionEnabled() ? 198 : 150));
        drawShopPreviewRows(graphics, left + 18, top + 78, panelW - 36, rowsH, pageMode, false, mouseX, mouseY);
        // Starts 6 below the rows, which begin at top + 78.
        if (preview.itemDescriptionEnabled()) drawShopPreviewDescription(graphics, left + 18, top + 84 + rowsH, panelW - 36, 48);
        // Anchored to the panel bottom rather than following the rows.
        drawShopPreviewTransactionViewer(graphics, left + 18, top + panelH - 104, panelW - 36, 88);
        if (pageMode) drawShopPreviewPageSelector(graphics, left + Math.max(18, panelW - 252), top + panelH - 58, 136, 28);
    }

    private void drawShopPreviewSummary(GuiGraphicsExtractor graphics, int x, int y, int width, int height, ShopDocument preview, boolean pageMode) {
        drawPanel(graphics, x, y, width, height);
        ShopItem selected = previewSelectedItem();
        List<Component> paragraphs = new ArrayList<>(completeParagraphs(LorvifenGameEditorText.translate("lorvifen.editor.ui.shop_55de88"), previewTitle(), "Items " + preview.items().size(), "Mode " + itemListMode, "GUI " + shopGuiJsonFileName));
        if (selected != null) {
            paragraphs.addAll(completeParagraphs(
                    shopItemDisplayName(shopPreviewStack(selected), selected),
                    "x" + selected.count + " / " + previewFullPrice(selected),
                    previewDescription(selected)));
        }
        completeLabels.drawAligned(graphics, font, "preview-summary", paragraphs, x + 10, y + 10, width - 20, height - 20, DrmUiTextColors.primary(), false, false, null, 1.0F);
    }

    private void drawPreviewElementBase(GuiGraphicsExtractor graphics, PreviewRect rect, PreviewGuiElement element) {
        // Fill uses the element's own opacity. The border always passes 100.
        int fill = previewColor(element.fill, 0xAA20242C, element.opacity);
        int border = previewColor(element.border, 0xFF3A3F4A, 100);
        graphics.fill(rect.x, rect.y, rect.x + rect.w, rect.y + rect.h, fill);
        graphics.outline(rect.x, rect.y, rect.w, rect.h, border);
    }

    private String previewFullPrice(ShopItem item) {
        return previewPriceText(item);
    }

    /**
     * Maps GUI-file coordinates onto the on-screen frame by scale. For example, at scale 0.5 an
     * element x of 33 gives round(16.5) = 17 past the frame origin.
     */
    private record PreviewFrame(int x, int y, int width, int height, double scale) {
        PreviewRect rect(PreviewGuiElement element) {
            return new PreviewRect(
                    x + (int) Math.round(element.x * scale),
                    y + (int) Math.round(element.y * scale),
                    Math.max(1, (int) Math.round(element.w * scale)),
                    Math.max(1, (int) Math.round(element.h * scale)));
        }
    }

    private record PreviewRect(int x, int y, int w, int h) {
    }

    private void drawShopPreviewRows(GuiGraphicsExtractor graphics, int x, int y, int width, int height, boolean pageMode,
                                     boolean withHeader, int mouseX, int mouseY) {
        int header = withHeader ? 24 : 0;
        // Row count assumes 34 px per row after the header and 8 px of padding, capped at 1..8.
        // For example, height 200 with a header gives (200 - 24 - 8) / 34 = 4 rows.
        shopPreviewVisibleRows = Math.max(1, Math.min(8, (height - header - 8) / 34));
        normalizeShopPreviewViewport(items.size(), shopPreviewVisibleRows, pageMode);
        // Page mode hands the list only the current page's slice. Scroll mode hands it every item
        // and lets the list scroll itself.
        int first = pageMode ? shopPreviewFirstIndex(true, shopPreviewVisibleRows) : 0;
        int end = pageMode ? Math.min(items.size(), first + shopPreviewVisibleRows) : items.size();
        List<Integer> source = IntStream.range(first, end).boxed().toList();
        if (withHeader) {
            completeText(graphics, "preview-items-header",
                    LorvifenGameEditorText.translate("lorvifen_rpg_maker.runtime.shop.shop_items"), x + 8, y + 4, width - 16, 18,
                    -7489537, false);
        }
        int listY = y + header;
        int listH = Math.max(1, height - header);
        // indexOf gives -1 when the selected item is not in this slice, so no row is highlighted
        // on other pages.
        EditorLabelList list = completeList(graphics, "preview-products", source.stream().map(i -> {
            ShopItem item = items.get(i);
            List<Component> text = new ArrayList<>(completeParagraphs(
                    shopItemDisplayName(shopPreviewStack(item), item),
                    "x" + item.count + "  stock " + stockText(item.stock),
                    previewFullPrice(item)));
            // The two blank paragraphs reserve height for the quantity and buy buttons drawn
            // below. This width test must match the one that draws them, or the buttons overlap
            // the text.
            if (i == shopPreviewSelectedIndex && width >= 430) {
                text.addAll(completeParagraphs(" ", " "));
            }
            return List.copyOf(text);
        }).toList(), x, listY, width, listH, source.indexOf(shopPreviewSelectedIndex), mouseX, mouseY, 46);
        previewItemRows.clear();
        GuiPoseScissor.push(graphics, x, listY, width, listH);
        try {
        for (LabelFlowLayout.Cell row : list.visibleRows()) {
            // row.index() is a position within source, so it is mapped back to the index in items.
            int index = source.get(row.index());
            ShopItem item = items.get(index);
            boolean selected = index == shopPreviewSelectedIndex;
            drawPreviewCheckbox(graphics, row.x() + 6, row.y() + 8, selected);
            ItemStack stack = shopPreviewStack(item);
            if (!stack.isEmpty()) {
                ItemRenderUtil.renderWithCount(graphics, font, stack, row.x() + 26, row.y() + 7);
                if (inside(mouseX, mouseY, row.x() + 26, row.y() + 7, 16, 16) && list.contains(mouseX, mouseY)) {
                    shopPreviewTooltipStack = stack;
                }
            }
            // Hit rectangles are clipped to the list viewport, so a partly scrolled-out row only
            // responds in its visible part. Rows fully outside are skipped.
            int top = Math.max(listY, row.y());
            int bottom = Math.min(listY + listH, row.y() + row.height());
            if (bottom > top) {
                previewItemRows.add(new PreviewItemRow(row.x(), top, row.width(), bottom - top, index));
            }
            if (selected && width >= 430) {
                // Puts the 18 px buttons in the bottom 24 px of the row, inside the space reserved
                // by the blank paragraphs.
                int cy = row.y() + row.height() - 24;
                drawPreviewButton(graphics, row.x() + 50, cy, 26, 18, "-", false);
                drawPreviewButton(graphics, row.x() + 82, cy, 40, 18, "1", false);
                drawPreviewButton(graphics, row.x() + 128, cy, 26, 18, "+", false);
                drawPreviewButton(graphics, row.x() + 160, cy, 64, 18, LorvifenGameEditorText.translate("lorvifen.editor.labels.buy_7ceca5"), true);
            }
        }
        } finally {
            graphics.nextStratum();
            graphics.disableScissor();
        }
        // A zero height turns off the drag hit test in beginShopPreviewScrollbarDrag until
        // drawShopPreviewScrollbar sets the geometry again.
        shopPreviewScrollbarH = 0;
    }

    private void drawShopPreviewDescription(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        graphics.fill(x, y, x + width, y + height, -871229149);
        graphics.outline(x, y, width, height, -11837576);
        ShopItem selected = previewSelectedItem();
        List<Component> text = selected == null
                ? completeParagraphs(LorvifenGameEditorText.translate("lorvifen.editor.ui.no_item_selected_bc2fea"))
                : completeParagraphs(shopItemDisplayName(shopPreviewStack(selected), selected),
                firstNonBlank(previewDescription(selected), previewFullPrice(selected)));
        completeLabels.drawAligned(graphics, font, "preview-description",
                text, x + 8, y + 6, width - 16, height - 12, DrmUiTextColors.primary(), false, false, null, 1.0F);
    }

    private void drawShopPreviewPageSelector(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        int safeH = Math.max(18, height);
        int buttonW = Math.min(28, Math.max(22, width / 5));
        int fieldX = x + buttonW + 6;
        int fieldW = Math.max(28, width - buttonW * 2 - 12);
        // Centers the 20 px buttons vertically. The offset never goes negative when the height is
        // only the 18 px minimum.
        addOverlayButtonRect(x + 2, y + Math.max(0, (safeH - 20) / 2), buttonW - 2, 20, "<",
                () -> nudgeShopPreview(-1));
        addOverlayButtonRect(x + width - buttonW, y + Math.max(0, (safeH - 20) / 2), buttonW - 2, 20, ">",
                () -> nudgeShopPreview(1));
        graphics.fill(fieldX, y + Math.max(2, (safeH - 20) / 2), fieldX + fieldW,
                y + Math.max(2, (safeH - 20) / 2) + 20, -871294944);
        graphics.outline(fieldX, y + Math.max(2, (safeH - 20) / 2), fieldW, 20, -6437377);
        // The stored page is zero-based, so it is shown plus one.
        String page = String.valueOf(shopPreviewPage + 1);
        graphics.text(font, page, fieldX + Math.max(4, (fieldW - font.width(page)) / 2),
                y + Math.max(7, safeH / 2 - 3), DrmTextColor.legacy(-5767312), false);
        // Shows the page count. For example, 10 items at 4 rows gives max page 2, shown as "/3".
        String max = "/" + (maxShopPreviewPage(items.size(), Math.max(1, shopPreviewVisibleRows)) + 1);
        graphics.text(font, max, Math.min(x + width - 34, fieldX + fieldW + 4),
                y + Math.max(7, safeH / 2 - 3), DrmTextColor.legacy(DrmUiTextColors.secondary()), DrmUiTextColors.shadowEnabled());
    }

    private void drawShopPreviewSearchBar(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        int safeH = Math.max(18, height);
        graphics.fill(x, y, x + width, y + safeH, -871294944);
        graphics.outline(x, y, width, safeH, -6437377);
        completeText(graphics, "preview-search", LorvifenGameEditorText.translate("lorvifen.editor.select.search"),
                x + 8, y + 4, width - 16, safeH - 8, DrmUiTextColors.secondary(), false);
    }

    private void drawShopPreviewQuantitySelector(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        int buttonW = Math.min(28, Math.max(18, width / 5));
        int fieldX = x + buttonW + 6;
        int fieldW = Math.max(28, width - buttonW * 2 - 12);
        drawPreviewButton(graphics, x + 2, y + 4, buttonW - 2, Math.max(14, height - 8), "<", false);
        drawPreviewButton(graphics, fieldX, y + 4, fieldW, Math.max(14, height - 8), "1", false);
        drawPreviewButton(graphics, x + width - buttonW, y + 4, buttonW - 2, Math.max(14, height - 8), ">", false);
    }

    private void drawShopPreviewCurrency(GuiGraphicsExtractor graphics, int x, int y, int width, int height, ShopDocument preview) {
        ShopItem selected = previewSelectedItem();
        // A per-item currency replaces the shop currency only when its spec is valid. Otherwise
        // the shop-level settings are used.
        ShopCurrencySpec selectedSpec = selected == null ? null : effectiveItemCurrencySpec(selected);
        boolean useSelected = selectedSpec != null && selectedSpec.valid();
        ItemStack currencyStack = useSelected ? previewCurrencyStack(selected) : previewCurrencyStack();
        boolean numismatics = useSelected ? selectedSpec.kind() == ShopCurrencySpec.Kind.NUMISMATICS : "numismatics".equals(currencyMode);
        int iconX = x + 8;
        int iconY = y + Math.max(4, (height - 16) / 2);
        if (!currencyStack.isEmpty()) {
            if (numismatics) {
                NumismaticsMoneyUi.icon(graphics, iconX, iconY, 16);
            } else {
                ItemRenderUtil.renderWithCount(graphics, font, currencyStack, iconX, iconY);
            }
        }
        CurrencyDefinition definition = useSelected
                ? (selectedSpec.kind() == ShopCurrencySpec.Kind.CURRENCY ? editorCurrencyDefinitionById(selectedSpec.currencyId()) : null)
                : selectedCurrencyDefinition();
        // Icon item fallback order: the currency definition's icon, then the spec's item, then the
        // shop currency, then emerald.
        String itemId = useSelected
                ? firstNonBlank(definition == null ? "" : definition.itemIcon(), selectedSpec.itemId(), currency, "minecraft:emerald")
                : firstNonBlank(ShopDocument.string(preview.root(), "currencyItem", ""), currency, "minecraft:emerald");
        String itemNbt = useSelected
                ? firstNonBlank(definition == null ? "" : definition.itemNbt(), selectedSpec.itemNbt())
                : definition == null ? currencyItemNbt : definition.itemNbt();
        boolean cobbleDollars = useSelected ? selectedSpec.kind() == ShopCurrencySpec.Kind.COBBLEDOLLARS : "cobbledollars".equals(currencyMode);
        if (cobbleDollars && currencyStack.isEmpty()) {
            graphics.text(font, "CB", iconX, iconY + 4, DrmTextColor.legacy(-5767312), false);
        }
        String name = cobbleDollars
                ? "CobbleDollars"
                : useSelected ? previewCurrencyUnit(selected) : previewCurrencyName(definition, itemId);
        net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.getInstance();
        long owned = cobbleDollars
                ? CobbleDollarsCompat.balance(minecraft == null ? null : minecraft.player)
                : previewOwnedCurrency(definition, itemId, itemNbt);
        // Numismatics replaces the name and owned amount computed above, whichever branch produced
        // them.
        if (useSelected ? selectedSpec.kind() == ShopCurrencySpec.Kind.NUMISMATICS : "numismatics".equals(currencyMode)) {
            name = "";
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
            owned = net.lorvifen.gameeditor.currency.CurrencySystemInventory.inventoryValue(
                    mc != null && mc.player != null ? mc.player.getInventory() : null,
                    net.lorvifen.gameeditor.compat.NumismaticsCompat.units());
        }
        String ownedText = fullAmount(owned) + (cobbleDollars ? " CB" : "");
        completeText(graphics, "preview-currency",
                name + " " + LorvifenGameEditorText.translate("lorvifen_rpg_maker.runtime.shop.owned") + " " + ownedText,
                x + 30, y + 4, Math.max(1, width - 34), Math.max(1, height - 8), -5767312, false);
    }

    private void drawShopPreviewInventory(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        graphics.text(font, LorvifenGameEditorText.translate("lorvifen.editor.ui.player_inventory_92352b"), x + 10, y + 8,
                DrmTextColor.legacy(-7489537), false);
        net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.getInstance();
        net.minecraft.world.entity.player.Inventory inventory = minecraft != null && minecraft.player != null
                ? minecraft.player.getInventory()
                : null;
        // The grid is capped at 9 by 4 slots. Slots are filled in inventory order at row * cols +
        // col, so a narrow panel shows fewer slots per row. For example, width 120 gives (120 -
        // 20) / 18 = 5 columns.
        int cols = Math.min(9, Math.max(1, (width - 20) / 18));
        int rows = Math.min(4, Math.max(1, (height - 28) / 18));
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                int index = row * cols + col;
                int slotX = x + 10 + col * 18;
                int slotY = y + 26 + row * 18;
                graphics.fill(slotX, slotY, slotX + 16, slotY + 16, -871689696);
                graphics.outline(slotX, slotY, 16, 16, -11116173);
                // The bounds check leaves slots beyond the non-equipment list, or with no player,
                // empty.
                if (inventory != null && index < inventory.getNonEquipmentItems().size()) {
                    ItemStack stack = inventory.getNonEquipmentItems().get(index);
                    if (stack != null && !stack.isEmpty()) {
                        ItemRenderUtil.renderWithCount(graphics, font, stack, slotX, slotY);
                    }
                }
            }
        }
    }

    private void drawShopPreviewTransactionViewer(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        String title = LorvifenGameEditorText.translate("lorvifen.editor.hover.component.shop_transaction_viewer");
        // The header fits the wrapped title but takes at most a third of the height, and never
        // less than 18 px.
        int header = Math.min(Math.max(18, ShopTextLayout.flow(title, width - 20, 1.0F, font::width).height() + 8), Math.max(18, height / 3));
        completeText(graphics, "preview-transaction-header", title, x + 8, y + 4, width - 16, header - 4, -7489537, false);
        ShopItem selected = previewSelectedItem();
        // Fixed sample rows are shown. With nothing selected the first row uses sample text, and
        // -1 selects no row.
        completeList(graphics, "preview-transaction", List.of(
                completeParagraphs(selected == null ? "Stone x8" : shopItemDisplayName(shopPreviewStack(selected), selected),
                        selected == null ? "80" : previewFullPrice(selected)),
                completeParagraphs("Bread x3", "Receive 12")), x + 4, y + header, width - 8, Math.max(1, height - header - 4), -1, -1, -1, 0);
    }

    private void drawPreviewCheckbox(GuiGraphicsExtractor graphics, int x, int y, boolean checked) {
        DrmUiSkinRenderer.drawClientCheck(graphics, x, y, 14, checked);
    }

    private void drawPreviewButton(GuiGraphicsExtractor graphics, int x, int y, int width, int height, String label, boolean active) {
        DrmUiSkinRenderer.drawClientControl(graphics, x, y, width, height, true, active);
        // The label key includes the position, so each button keeps its own entry in the label
        // cache.
        completeText(graphics, "preview-button:" + x + ":" + y, label, x + 3, y + 3, Math.max(1, width - 6), Math.max(1, height - 6),
                active ? -1 : DrmUiTextColors.primary(), true);
    }

    private void drawCenteredPreviewText(GuiGraphicsExtractor graphics, String text, int x, int y, int width, int height, int color) {
        completeText(graphics, "preview-centered:" + x + ":" + y, text, x + 4, y + 4, Math.max(1, width - 8), Math.max(1, height - 8), color, true);
    }

    private void drawShopPreviewScrollbar(GuiGraphicsExtractor graphics, int x, int y, int width, int height, int total, int visible) {
        shopPreviewScrollbarX = x;
        shopPreviewScrollbarY = y;
        shopPreviewScrollbarW = width;
        shopPreviewScrollbarH = height;
        shopPreviewScrollbarTotal = total;
        shopPreviewScrollbarVisible = visible;
        // Kept at 1 or more so the division below never divides by zero. For example, height 100,
        // visible 4 and total 10 give a thumb of 40, travel of 60, and scroll 3 of 6 puts the
        // thumb at y + 30.
        int maxScroll = Math.max(1, total - visible);
        int thumbH = Math.max(18, height * visible / Math.max(1, total));
        int travel = Math.max(1, height - thumbH);
        int thumbY = y + travel * clamp(shopPreviewScroll, 0, maxScroll) / maxScroll;
        // When the skin renderer draws the scrollbar, the plain fallback fill is skipped.
        if (DrmUiSkinRenderer.drawClientScrollbar(graphics, x, y, width, height, thumbY, thumbH, true, shopPreviewScrollbarDragging)) {
            return;
        }
        graphics.fill(x, y, x + width, y + height, 1713383990);
        graphics.fill(x, thumbY, x + width, thumbY + thumbH, shopPreviewScrollbarDragging ? -5767312 : -9459457);
    }

    private boolean beginShopPreviewScrollbarDrag(double mouseX, double mouseY) {
        // Dragging starts only when content overflows. The hit area is widened 3 px on each side
        // of the bar.
        if (shopPreviewScrollbarH > 0 && shopPreviewScrollbarTotal > shopPreviewScrollbarVisible
                && inside(mouseX, mouseY, shopPreviewScrollbarX - 3, shopPreviewScrollbarY,
                        shopPreviewScrollbarW + 6, shopPreviewScrollbarH)) {
            shopPreviewScrollbarDragging = true;
            updateShopPreviewScrollFromMouse(mouseY);
            return true;
        }
        return false;
    }

    private void updateShopPreviewScrollFromMouse(double mouseY) {
        // Unlike the drawing code, this can be 0. In that case the scroll resets instead of
        // dividing.
        int maxScroll = Math.max(0, shopPreviewScrollbarTotal - shopPreviewScrollbarVisible);
        if (maxScroll <= 0 || shopPreviewScrollbarH <= 0) {
            shopPreviewScroll = 0;
            return;
        }
        int thumbH = Math.max(18, shopPreviewScrollbarH * shopPreviewScrollbarVisible / Math.max(1, shopPreviewScrollbarTotal));
        int travel = Math.max(1, shopPreviewScrollbarH - thumbH);
        // Subtracting half the thumb keeps the thumb centered under the cursor while dragging.
        float relative = (float) clamp((int) Math.round(mouseY) - shopPreviewScrollbarY - thumbH / 2, 0, travel) / travel;
        shopPreviewScroll = clamp(Math.round(relative * maxScroll), 0, maxScroll);
        // The page is derived from the scroll, so a later switch to page mode starts near the same
        // items. init() rebuilds the screen.
        shopPreviewPage = shopPreviewScroll / Math.max(1, shopPreviewScrollbarVisible);
        init();
    }

    /**
     * The 32 px subtraction matches the 24 px header plus 8 px padding used in
     * drawShopPreviewRows, so both give the same row count for the same height.
     */
    private int previewRowsPerPage(PreviewShopGui gui) {
        if (gui != null) {
            for (PreviewGuiElement element : gui.elements) {
                if (element.itemSlots()) {
                    return Math.max(1, Math.min(8, (element.h - 32) / 34));
                }
            }
        }
        return Math.max(1, shopPreviewVisibleRows);
    }

    private void nudgeShopPreview(int delta) {
        boolean pageMode = "page".equals(ShopDocument.normalizeItemListMode(itemListMode));
        int rows = Math.max(1, shopPreviewVisibleRows);
        if (pageMode) {
            shopPreviewPage = clamp(shopPreviewPage + delta, 0, maxShopPreviewPage(items.size(), rows));
            // Keeps the scroll aligned with the page start so the viewport normalization stays
            // consistent.
            shopPreviewScroll = shopPreviewPage * rows;
            EditorLabelList complete = completeLists.get("preview-products");
            if (complete != null) {
                // Reset so the list does not keep a scroll offset from the previous page.
                complete.reset();
            }
            int first = shopPreviewFirstIndex(pageMode, rows);
            if (!items.isEmpty()) {
                // Paging moves the selection to the first item of the new page, and the editor
                // selection follows it.
                shopPreviewSelectedIndex = clamp(first, 0, items.size() - 1);
                selectedIndex = shopPreviewSelectedIndex;
            }
            init();
            return;
        }
        EditorLabelList list = completeLists.get("preview-products");
        if (list != null) {
            // In scroll mode, paging is left to the list itself.
            list.page(delta);
        }
    }

    private void normalizeShopPreviewViewport(int itemCount, int rows, boolean pageMode) {
        int safeRows = Math.max(1, rows);
        // An empty list sets the index to 0, so callers must still check for emptiness before
        // using items.get.
        shopPreviewSelectedIndex = itemCount <= 0 ? 0 : clamp(shopPreviewSelectedIndex, 0, itemCount - 1);
        if (pageMode) {
            shopPreviewPage = clamp(shopPreviewPage, 0, maxShopPreviewPage(itemCount, safeRows));
            shopPreviewScroll = shopPreviewPage * safeRows;
        } else {
            // Scroll stays within 0..itemCount - rows, so the last view is full whenever there are
            // enough items.
            shopPreviewScroll = clamp(shopPreviewScroll, 0, Math.max(0, itemCount - safeRows));
            shopPreviewPage = shopPreviewScroll / safeRows;
        }
    }

    private int shopPreviewFirstIndex(boolean pageMode, int rows) {
        int safeRows = Math.max(1, rows);
        return pageMode ? shopPreviewPage * safeRows : shopPreviewScroll;
    }

    private int maxShopPreviewPage(int itemCount, int rows) {
        int safeRows = Math.max(1, rows);
        // Ceiling division minus one. 0 items gives page 0, and 8 items at 4 rows gives page 1.
        return Math.max(0, (Math.max(0, itemCount) + safeRows - 1) / safeRows - 1);
    }

    private ShopItem previewSelectedItem() {
        if (items.isEmpty()) {
            return null;
        }
        // Writes the clamped index back, so a shrunken item list cannot leave a stale index.
        shopPreviewSelectedIndex = clamp(shopPreviewSelectedIndex, 0, items.size() - 1);
        return items.get(shopPreviewSelectedIndex);
    }

    private String previewTitle() {
        // Falls back to the shop id, then to the fixed name, when the title is blank.
        return firstNonBlank(LorvifenGameEditorText.translateIfKey(title, titleTranslationKey), shopId, "NPC Shop");
    }

    private String previewDescription(ShopItem item) {
        if (item == null) {
            return "";
        }
        // Free text wins over the key. Either one is translated if it is flagged or looks like a
        // translation key.
        String description = firstNonBlank(item.description, item.descriptionKey);
        return LorvifenGameEditorText.translateIfKey(description,
                item.descriptionTranslationKey || LorvifenGameEditorText.looksLikeTranslationKey(description));
    }

    private static String previewElementText(PreviewGuiElement element, String fallback) {
        if (element == null) {
            // With no element the fallback is used as-is, trimmed, and null becomes an empty
            // string.
            return fallback == null ? "" : fallback.trim();
        }
        return firstNonBlank(LorvifenGameEditorText.translateIfKey(element.text, element.textTranslationKey), fallback);
    }

    private PreviewShopGui loadPreviewShopGui(ShopDocument preview) {
        JsonObject gui = ShopDocument.object(preview.root(), "shopDefaultGui");
        JsonObject source = loadPreviewGuiJsonFile(gui);
        // Falls back to the bundled GUI when no file is referenced or the file cannot be loaded.
        if (source == null) {
            source = loadBundledShopGui();
        }
        return PreviewShopGui.fromJson(source, itemEditMode);
    }
    private static final String DEFAULT_SHOP_GUI_FILE_NAME = "shop_gui_default.json";
    private static final String BUNDLED_DEFAULT_SHOP_GUI_FILE_NAME = "default_shop_gui.json";
    private static final String GUI_PREFIX_SLASH = "gui/";

    private JsonObject loadPreviewGuiJsonFile(JsonObject gui) {
        // guiJsonPath takes priority over guiJsonFileName.
        String raw = firstNonBlank(
                ShopDocument.string(gui, "guiJsonPath", ""),
                ShopDocument.string(gui, "guiJsonFileName", ""));
        if (raw.isBlank()) {
            return null;
        }
        // Candidates are tried in order, and the first regular file that parses to an object with
        // "elements" wins. A read or parse failure moves on to the next location instead of
        // failing the preview.
        for (Path candidate : guiFileCandidates(raw)) {
            if (candidate != null && Files.isRegularFile(candidate)) {
                try {
                    JsonObject parsed = GSON.fromJson(Files.readString(candidate, StandardCharsets.UTF_8), JsonObject.class);
                    if (parsed != null && parsed.has("elements")) {
                        return parsed;
                    }
                } catch (IOException | RuntimeException ignored) {
                    // Try the next candidate location.
                }
            }
        }
        return null;
    }

    private List<Path> guiFileCandidates(String raw) {
        List<Path> candidates = new ArrayList<>();
        String clean = ensureJson(raw == null ? "" : raw.trim().replace('\\', '/'));
        if (clean.isBlank()) {
            return candidates;
        }
        // An absolute path is tried first. Relative names are then resolved against the game root,
        // the editor root and the gui folder.
        Path direct = LorvifenSafePaths.absolute(clean);
        if (direct != null) {
            candidates.add(direct);
        }
        Path root = gameDirectory();
        String stripped = stripGuiPrefix(clean);
        LorvifenSafePaths.addResolved(candidates, root, clean);
        LorvifenSafePaths.addResolved(candidates, LorvifenEditorPaths.editorRoot(root), clean);
        LorvifenSafePaths.addResolved(candidates, LorvifenEditorPaths.gui(root), clean);
        // The default shop GUI name also maps to the bundled default file name inside the gui
        // folder.
        if (DEFAULT_SHOP_GUI_FILE_NAME.equalsIgnoreCase(stripped)) {
            LorvifenSafePaths.addResolved(candidates, LorvifenEditorPaths.gui(root), BUNDLED_DEFAULT_SHOP_GUI_FILE_NAME);
        }
        // The name with display, legacy and gui/ prefixes removed is tried only when it differs,
        // so the same lookups are not repeated.
        if (!stripped.equals(clean)) {
            LorvifenSafePaths.addResolved(candidates, LorvifenEditorPaths.editorRoot(root), stripped);
            LorvifenSafePaths.addResolved(candidates, LorvifenEditorPaths.gui(root), stripped);
        }
        LorvifenSafePaths.addResolved(candidates, root.resolve("customnpcs").resolve("dc_data").resolve("dc_gui"), clean);
        return candidates;
    }

    private JsonObject loadBundledShopGui() {
        try (InputStream stream = bundledGuiStream(BUNDLED_DEFAULT_SHOP_GUI_FILE_NAME, DEFAULT_SHOP_GUI_FILE_NAME)) {
            if (stream == null) {
                return null;
            }
            JsonObject parsed = GSON.fromJson(new String(stream.readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
            return parsed != null && parsed.has("elements") ? parsed : null;
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Returns the first bundled resource found among the given names. The caller owns and closes
     * the stream.
     */
    private static InputStream bundledGuiStream(String... fileNames) {
        ClassLoader loader = NpcShopEditorScreen.class.getClassLoader();
        for (String fileName : fileNames) {
            if (fileName == null || fileName.isBlank()) {
                continue;
            }
            InputStream stream = loader.getResourceAsStream("lorvifen_rpg_maker_defaults/gui/" + fileName);
            if (stream != null) {
                return stream;
            }
        }
        return null;
    }

    private ItemStack previewCurrencyStack() {
        if ("numismatics".equals(currencyMode)) {
            return ShopItemFactory.currencyStack("numismatics:spur", "");
        }
        if ("cobbledollars".equals(currencyMode)) {
            return ItemStack.EMPTY;
        }
        CurrencyDefinition definition = selectedCurrencyDefinition();
        String fallback = sanitizeResource(firstNonBlank(currency, "minecraft:emerald"));
        String itemId = definition == null ? fallback : firstNonBlank(definition.itemIcon(), fallback);
        String itemNbt = definition == null ? currencyItemNbt : firstNonBlank(definition.itemNbt(), currencyItemNbt);
        ItemStack stack = stackFromItemId(itemId);
        return stackWithNbt(stack, itemNbt);
    }

    private ItemStack previewCurrencyStack(ShopItem item) {
        // Numismatics is checked before validity, so it always previews as a spur.
        if (effectiveItemCurrencySpec(item).kind() == ShopCurrencySpec.Kind.NUMISMATICS) {
            return ShopItemFactory.currencyStack("numismatics:spur", "");
        }
        ShopCurrencySpec spec = effectiveItemCurrencySpec(item);
        if (spec == null || !spec.valid()) {
            return ItemStack.EMPTY;
        }
        CurrencyDefinition definition = spec.kind() == ShopCurrencySpec.Kind.CURRENCY
                ? editorCurrencyDefinitionById(spec.currencyId())
                : spec.mode() == ShopCurrencySpec.Mode.LEGACY
                ? editorCurrencyDefinitionByItem(spec.itemId(), spec.itemNbt())
                : null;
        // A matching currency definition's icon and NBT override the spec's own item. Blank fields
        // fall back to the spec.
        String itemId = definition == null ? spec.itemId() : firstNonBlank(definition.itemIcon(), spec.itemId());
        String itemNbt = definition == null ? spec.itemNbt() : firstNonBlank(definition.itemNbt(), spec.itemNbt());
        return stackWithNbt(stackFromItemId(itemId), itemNbt);
    }

    private boolean previewUsesCobbleDollars(ShopItem item) {
        ShopCurrencySpec spec = effectiveItemCurrencySpec(item);
        return spec != null && spec.valid() && spec.kind() == ShopCurrencySpec.Kind.COBBLEDOLLARS;
    }

    private String previewPriceText(ShopItem item) {
        String amount = fullAmount(item == null ? 0L : item.price);
        // Amounts are grouped with commas. CobbleDollars prices get a " CB" suffix.
        return previewUsesCobbleDollars(item) ? amount + " CB" : amount;
    }

    private String previewCurrencyUnit(ShopItem item) {
        // Currency systems are checked first and are named by their unit.
        CurrencyDefinition systemDefinition = editorCurrencyDefinitionById(effectiveItemCurrencySpec(item).currencyId());
        if (systemDefinition != null && systemDefinition.isCurrencySystem()) {
            return CurrencySystemDefinition.unitName(systemDefinition);
        }
        if (effectiveItemCurrencySpec(item).kind() == ShopCurrencySpec.Kind.NUMISMATICS) {
            return "Create: Numismatics";
        }
        ShopCurrencySpec spec = effectiveItemCurrencySpec(item);
        if (spec == null || !spec.valid()) {
            return shopEditorText("shop_currency.label", "Shop Currency");
        }
        if (spec.kind() == ShopCurrencySpec.Kind.COBBLEDOLLARS) {
            return "CB";
        }
        CurrencyDefinition definition = spec.kind() == ShopCurrencySpec.Kind.CURRENCY
                ? editorCurrencyDefinitionById(spec.currencyId())
                : spec.mode() == ShopCurrencySpec.Mode.LEGACY
                ? editorCurrencyDefinitionByItem(spec.itemId(), spec.itemNbt())
                : null;
        if (definition != null) {
            return firstNonBlank(currencyDisplayName(definition), definition.id(), shopEditorText("shop_currency.label", "Shop Currency"));
        }
        return displayName(previewCurrencyStack(item), firstNonBlank(spec.itemId(), shopEditorText("shop_currency.label", "Shop Currency")));
    }

    private String previewRootCurrencyUnit() {
        if ("numismatics".equals(currencyMode)) {
            return "Create: Numismatics";
        }
        if ("cobbledollars".equals(currencyMode)) {
            return "CB";
        }
        CurrencyDefinition definition = selectedCurrencyDefinition();
        String itemId = firstNonBlank(currency, "minecraft:emerald");
        return previewCurrencyName(definition, itemId);
    }

    private String previewCurrencyName(CurrencyDefinition definition, String itemId) {
        if (definition != null && definition.isCurrencySystem()) {
            return CurrencySystemDefinition.unitName(definition);
        }
        if (definition == null) {
            definition = CurrencyHudOverlay.definitionForItemIcon(itemId, currencyItemNbt);
        }
        if (definition != null) {
            return firstNonBlank(currencyDisplayName(definition), definition.id(), itemId);
        }
        return displayName(stackWithNbt(stackFromItemId(itemId), currencyItemNbt), itemId);
    }

    private static String currencyDisplayName(CurrencyDefinition definition) {
        if (definition == null) {
            return "";
        }
        String translatedName = LorvifenGameEditorText.translateIfKey(definition.name(), definition.nameTranslationKey());
        return firstNonBlank(translatedName, definition.id());
    }

    private static String shopItemDisplayName(ItemStack stack, ShopItem item) {
        if (item == null) {
            return displayName(stack, "");
        }
        String translatedName = LorvifenGameEditorText.translateIfKey(item.name, item.nameTranslationKey);
        return translatedName.isBlank() ? displayName(stack, item.itemId) : translatedName;
    }

    private long previewOwnedCurrency(CurrencyDefinition definition, String itemId, String itemNbt) {
        // Currency systems sum the value of their units in the inventory. Other definitions read
        // the HUD snapshot. Plain items count matching stacks in the main inventory and offhand.
        // With no player, the result is 0.
        if (definition != null && definition.isCurrencySystem()) {
            Minecraft mc = Minecraft.getInstance();
            return CurrencySystemInventory.inventoryValue(mc == null || mc.player == null ? null : mc.player.getInventory(), CurrencySystemDefinition.units(definition));
        }
        if (definition != null) {
            return CurrencyHudOverlay.snapshot().getOrDefault(definition.id(), 0L);
        }
        ItemStack prototype = ShopItemFactory.currencyStack(itemId, itemNbt);
        Minecraft minecraft = Minecraft.getInstance();
        if (prototype.isEmpty() || minecraft == null || minecraft.player == null) {
            return 0L;
        }
        long count = 0L;
        // NBT is compared only when the currency names some, so a bare item id matches stacks with
        // any data.
        boolean matchNbt = itemNbt != null && !itemNbt.isBlank();
        Inventory inventory = minecraft.player.getInventory();
        for (ItemStack stack : inventory.getNonEquipmentItems()) {
            if (ShopInventoryService.matchesItemCurrency(stack, prototype, matchNbt)) {
                count += stack.getCount();
            }
        }
        for (ItemStack stack : DrmInventory.offhand(inventory)) {
            if (ShopInventoryService.matchesItemCurrency(stack, prototype, matchNbt)) {
                count += stack.getCount();
            }
        }
        return count;
    }

    private ItemStack shopPreviewStack(ShopItem item) {
        return item == null ? ItemStack.EMPTY : stackWithNbt(stackFromItemId(item.itemId, item.count), item.nbt);
    }

    private static String ensureJson(String value) {
        String clean = value == null ? "" : value.trim();
        // The extension check ignores case, so "Shop.JSON" is left as it is.
        if (clean.isBlank() || clean.toLowerCase(Locale.ROOT).endsWith(".json")) {
            return clean;
        }
        return clean + ".json";
    }

    private static String stripGuiPrefix(String value) {
        String clean = value == null ? "" : value.trim().replace('\\', '/');
        // Prefixes are stripped in a fixed order. Example:
        // "./config/lorvifen_rpg_maker/gui/shop.json" becomes "shop.json".
        while (clean.startsWith("./")) {
            clean = clean.substring(2);
        }
        String displayPrefix = "config/lorvifen_rpg_maker/";
        if (clean.startsWith(displayPrefix)) {
            clean = clean.substring(displayPrefix.length());
        }
        String legacyPrefix = "lorvifen_rpg_maker/";
        if (clean.startsWith(legacyPrefix)) {
            clean = clean.substring(legacyPrefix.length());
        }
        if (clean.startsWith(GUI_PREFIX_SLASH)) {
            clean = clean.substring(GUI_PREFIX_SLASH.length());
        }
        return clean;
    }

    private static String translateOrFallback(String key, String fallback) {
        String cleanKey = key == null ? "" : key.trim();
        String cleanFallback = fallback == null ? "" : fallback.trim();
        if (cleanKey.isBlank()) {
            return cleanFallback;
        }
        // The key is checked first, because I18n.get returns the key itself when no translation
        // exists.
        if (!Language.getInstance().has(cleanKey)) {
            return cleanFallback;
        }
        String value = I18n.get(cleanKey);
        return value.isBlank() || value.equals(cleanKey) ? cleanFallback : value;
    }

    private static String fullAmount(long amount) {
        // Negative amounts show as 0. Locale.ROOT keeps the separator a comma in every locale, for
        // example 1234567 becomes "1,234,567".
        return String.format(Locale.ROOT, "%,d", Math.max(0L, amount));
    }

    private static int previewColor(String hex, int fallback, int alphaPercent) {
        String clean = hex == null ? "" : hex.trim();
        if (clean.startsWith("#")) {
            clean = clean.substring(1);
        }
        // Only six-digit RGB is accepted. Three-digit or eight-digit forms return the fallback.
        if (clean.length() != 6) {
            return fallback;
        }
        try {
            int rgb = Integer.parseInt(clean, 16) & 0x00FFFFFF;
            // The alpha percent is clamped to 0–100 and scaled to a byte, for example 50 gives
            // round(127.5) = 128.
            int alpha = clamp(Math.round(255.0F * clamp(alphaPercent, 0, 100) / 100.0F), 0, 255);
            return (alpha << 24) | rgb;
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    private boolean editingSellItems() {
        return "sell".equals(itemEditMode);
    }

    private List<ShopItem> activeItems() {
        return editingSellItems() ? sellItems : items;
    }

    private int activeSelectedIndex() {
        return editingSellItems() ? selectedSellIndex : selectedIndex;
    }

    private void setActiveSelectedIndex(int index) {
        int previous = editingSellItems() ? selectedSellIndex : selectedIndex;
        if (editingSellItems()) {
            selectedSellIndex = index;
        } else {
            selectedIndex = index;
        }
        // Clipboard focus and details scroll reset only when the selection really changes, so
        // reselecting the same row keeps the details position.
        if (previous != index) {
            clipboardCostsFocus = false;
            itemDetailsScroll = 0;
        }
    }

    private void toggleItemEditMode() {
        // Runs before the mode flips, so it still sees the list being left.
        syncFields();
        itemEditMode = editingSellItems() ? "buy" : "sell";
        itemListScroll = 0;
        itemDetailsScroll = 0;
        ensureSelectedItemVisible();
        showStatus(editingSellItems() ? "Editing NPC sell item prices." : "Editing NPC buy items.");
        init();
    }

    private int productRowHeight(ShopItem item) {
        int lines = font.split(LorvifenGameEditorText.literal(shopItemDisplayName(shopPreviewStack(item), item)), 166).size();
        // Names wrap at 166 px, the same width used when drawing them. Example: three wrapped
        // lines at a 9 px line height give 27 + 26 = 53, and any row is at least 36 tall.
        return Math.max(36, lines * font.lineHeight + 26);
    }

    private void drawItemRows(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        List<ShopItem> source = activeItems();
        int visible = visibleShopItemRows();
        // Scroll is clamped so the last page is still full. A list shorter than one page scrolls
        // to 0.
        itemListScroll = clamp(itemListScroll, 0, Math.max(0, source.size() - visible));
        int yy = y + 4;
        enableEditorScissor(graphics, x, y, x + width, y + height);
        try {
            for (int index = itemListScroll; index < source.size(); index++) {
                ShopItem item = source.get(index);
                int rh = productRowHeight(item);
                // The first visible row is always drawn, even if it is taller than the area, so an
                // item with a very long name never leaves the list blank.
                if (yy + rh > y + height && index > itemListScroll) {
                    break;
                }
                boolean selected = index == activeSelectedIndex();
                if (!DrmUiSkinRenderer.drawClientListCard(graphics, x + 4, yy, width - 16, rh - 4, selected, false)) {
                    graphics.fill(x + 4, yy, x + width - 12, yy + rh - 4, selected ? 0xFF233758 : 0xFF202A34);
                }
                ItemStack stack = shopPreviewStack(item);
                ItemRenderUtil.renderWithCount(graphics, font, stack, x + 8, yy + 6);
                String name = shopItemDisplayName(stack, item);
                graphics.textWithWordWrap(
                        font,
                        LorvifenGameEditorText.literal(name),
                        x + 30,
                        yy + 6,
                        166,
                        DrmTextColor.legacy(selected ? -1 : DrmUiTextColors.primary()));
                String detail = ui("quantity") + ": " + item.count;
                graphics.text(font, detail, x + 30, yy + rh - 17, DrmTextColor.legacy(DrmUiTextColors.secondary()), false);
                // The hit box height is clipped to the list bottom, so a partly visible row does
                // not catch clicks below the list.
                itemRows.add(new ItemRow(x + 4, yy, width - 16, Math.min(rh - 4, y + height - yy), index));
                yy += rh;
            }
        } finally {
            disableEditorScissor(graphics);
        }
        drawShopItemDropMarker(graphics, x + 4, y + 4, width - 16, visible);
        drawShopItemScrollbar(graphics, x + width - 6, y + 4, 6, height - 8, source.size(), visible);
    }

    private void startShopItemDrag(int index, double mouseX, double mouseY) {
        List<ShopItem> activeItems = activeItems();
        if (activeItems.isEmpty()) {
            resetShopItemDrag();
            return;
        }
        draggingShopItem = true;
        // The index is clamped so an out-of-range click still drags a real item.
        draggedShopItemIndex = clamp(index, 0, activeItems.size() - 1);
        shopItemDropIndex = draggedShopItemIndex;
        shopItemDragStartX = mouseX;
        shopItemDragStartY = mouseY;
        ItemRow source = itemRows.stream()
                .filter(row -> row.index == draggedShopItemIndex)
                .findFirst()
                .orElse(null);
        // The grab offset is taken relative to the clicked row's corner. When the row was not
        // drawn, the ghost falls back to the list width and a 30 px height.
        shopItemDragGrabOffsetX = source == null ? 0.0 : mouseX - source.x;
        shopItemDragGrabOffsetY = source == null ? 0.0 : mouseY - source.y;
        shopItemDragWidth = source == null ? Math.max(120, shopItemListWidth() - 8) : source.width;
        shopItemDragHeight = source == null ? 30 : source.height;
        shopItemDragMoved = false;
    }

    private void updateShopItemDrag(double mouseX, double mouseY) {
        if (!shopItemDragMoved && EditorListDragUi.activated(shopItemDragStartX, shopItemDragStartY, mouseX, mouseY)) {
            shopItemDragMoved = true;
        }
        // The drop gap is tracked only after the pointer has moved past the activation threshold,
        // so small jitter during a click cannot reorder items.
        if (shopItemDragMoved) {
            updateShopItemDropIndex(mouseY);
        }
    }

    private void updateShopItemDropIndex(double mouseY) {
        if (!draggingShopItem) {
            shopItemDropIndex = -1;
            return;
        }
        // With no row above the pointer, the drop goes to the gap before the first visible row.
        // Each row whose vertical midpoint is above the pointer moves the gap past that row. This
        // relies on itemRows being in ascending row order.
        shopItemDropIndex = itemListScroll;
        for (ItemRow row : itemRows) {
            if (mouseY >= row.y + row.height / 2.0) {
                shopItemDropIndex = row.index + 1;
            }
        }
    }

    private void finishShopItemDrag() {
        // Drag state is copied out first because resetShopItemDrag clears it before the list is
        // changed.
        int source = draggedShopItemIndex;
        int target = shopItemDropIndex;
        boolean dragMoved = shopItemDragMoved;
        resetShopItemDrag();
        List<ShopItem> activeItems = activeItems();
        if (source < 0 || source >= activeItems.size() || target < 0) {
            return;
        }
        // target is an insertion gap counted before the removal. Removing the source shifts every
        // later item down one place. Example: moving item 1 to gap 4 in a five-item list inserts
        // at index 3 after removal.
        int insertIndex = target > source ? target - 1 : target;
        insertIndex = clamp(insertIndex, 0, activeItems.size());
        // Dropping into the gap just above or just below the item leaves the order unchanged. A
        // click that never passed the drag threshold also lands here, because the drop index was
        // seeded with the dragged index, so the click only selects the row.
        if (insertIndex == source) {
            setActiveSelectedIndex(source);
            return;
        }
        ShopItem moved = activeItems.remove(source);
        insertIndex = clamp(insertIndex, 0, activeItems.size());
        activeItems.add(insertIndex, moved);
        setActiveSelectedIndex(insertIndex);
        showStatus("Moved shop item to #" + (insertIndex + 1) + ".");
        init();
    }

    private void resetShopItemDrag() {
        draggingShopItem = false;
        draggedShopItemIndex = -1;
        shopItemDropIndex = -1;
        shopItemDragStartX = 0.0;
        shopItemDragStartY = 0.0;
        shopItemDragGrabOffsetX = 0.0;
        shopItemDragGrabOffsetY = 0.0;
        shopItemDragWidth = 0;
        shopItemDragHeight = 0;
        shopItemDragMoved = false;
    }

    private void drawShopItemDropMarker(GuiGraphicsExtractor graphics, int x, int y, int width, int visible) {
        if (!draggingShopItem || shopItemDropIndex < 0) {
            return;
        }
        // The marker sits at the bottom edge of the last drawn row before the drop gap, or at the
        // list top when the gap comes before every drawn row.
        int yy = y;
        for (ItemRow row : itemRows) {
            if (row.index >= shopItemDropIndex) {
                break;
            }
            yy = row.y + row.height;
        }
        EditorListDragUi.drawInsertionMarker(graphics, x, yy, width);
    }

    private void drawShopItemDragGhost(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        List<ShopItem> source = activeItems();
        // Re-checks the index because the active list can shrink or switch while a drag is held.
        // Nothing is drawn until the pointer has moved.
        if (!draggingShopItem || !shopItemDragMoved || draggedShopItemIndex < 0
                || draggedShopItemIndex >= source.size()) {
            return;
        }
        ShopItem item = source.get(draggedShopItemIndex);
        int width = Math.max(120, shopItemDragWidth);
        int height = Math.max(20, shopItemDragHeight);
        EditorListDragUi.drawGhost(graphics, mouseX, mouseY, shopItemDragGrabOffsetX, shopItemDragGrabOffsetY,
                width, height, editorWidth(), editorHeight(), rect -> {
            ItemStack stack = stackWithNbt(stackFromItemId(item.itemId), item.nbt);
            if (!stack.isEmpty()) {
                ItemRenderUtil.renderWithCount(graphics, font, stack, rect.x() + 7, rect.y() + 7);
            }
            int previewText = -1;
            EditorLabelUi.drawControl(graphics, font,
                    LorvifenGameEditorText.literal(shopItemDisplayName(stack, item)), rect.x() + 30, rect.y() + 2,
                    Math.max(1, rect.width() - 34), Math.max(1, rect.height() - 4), 0, false, previewText, false);
        });
    }

    private int shopItemListX() {
        return 24;
    }

    private int shopItemListY() {
        return 124;
    }

    private int shopItemListContentY() {
        return shopItemListY() + shopItemListPaddingTop();
    }

    private int shopItemListHeight() {
        return editorHeight() - 154;
    }

    private int shopItemListContentHeight() {
        return Math.max(1, shopItemListHeight() - shopItemListPaddingTop() - shopItemListPaddingBottom());
    }

    private int shopItemListWidth() {
        return 224;
    }

    private int shopItemListPaddingLeft() {
        return 4;
    }

    private int shopItemListPaddingRight() {
        return 4;
    }

    private int shopItemListPaddingTop() {
        return 4;
    }

    private int shopItemListPaddingBottom() {
        return 4;
    }

    private int shopItemRowStep() {
        return 34;
    }

    /**
     * Counts how many rows from the current scroll fit the content height, and never returns less
     * than 1. Example: editorHeight 300 gives list height 146 and content 138; 34px rows fit 4
     * (136), and a fifth would need 170.
     */
    private int visibleShopItemRows() {
        int used = 0;
        int count = 0;
        List<ShopItem> source = activeItems();
        // The start is clamped to the last index, so a stale scroll past the end still counts from
        // a real row.
        for (int i = Math.min(itemListScroll, Math.max(0, source.size() - 1)); i < source.size(); i++) {
            int row = productRowHeight(source.get(i));
            // At least one row is always counted, even if it overflows the list.
            if (used + row > shopItemListContentHeight() && count > 0) {
                break;
            }
            used += row;
            count++;
        }
        return Math.max(1, count);
    }

    /**
     * Clamps the selection, writes it back, and scrolls just enough to show it. Example: 4
     * visible, scroll 2, selected 9 gives scroll 6.
     */
    private void ensureSelectedItemVisible() {
        int visible = visibleShopItemRows();
        List<ShopItem> source = activeItems();
        int maxScroll = Math.max(0, source.size() - visible);
        if (source.isEmpty()) {
            itemListScroll = 0;
            return;
        }
        int selected = clamp(activeSelectedIndex(), 0, source.size() - 1);
        setActiveSelectedIndex(selected);
        if (selected < itemListScroll) {
            itemListScroll = selected;
        } else if (selected >= itemListScroll + visible) {
            itemListScroll = selected - visible + 1;
        }
        itemListScroll = clamp(itemListScroll, 0, maxScroll);
    }

    /**
     * The hit area is 12px wide starting 10px in from the right edge, so it reaches 2px past the
     * list. It only exists while items outnumber visible rows.
     */
    private boolean shopItemScrollbarContains(double mouseX, double mouseY) {
        int visible = visibleShopItemRows();
        return activeItems().size() > visible
                && inside(mouseX, mouseY, shopItemListX() + shopItemListWidth() - 10, shopItemListContentY(), 12,
                        shopItemListContentHeight());
    }

    /**
     * Centres the handle on the cursor, using the same handle math as drawShopItemScrollbar so
     * drag and drawing agree. Example: trackH 138, 4 visible of 10 gives handleH 55 and travel 83.
     * Cursor 69px down yields 42/83 ≈ 0.506, times maxScroll 6, rounds to 3.
     */
    private void updateItemListScrollFromMouse(double mouseY) {
        int visible = visibleShopItemRows();
        List<ShopItem> source = activeItems();
        int maxScroll = Math.max(0, source.size() - visible);
        if (maxScroll <= 0) {
            itemListScroll = 0;
            return;
        }
        int trackY = shopItemListContentY();
        int trackH = shopItemListContentHeight();
        int handleH = Math.max(18, trackH * visible / Math.max(1, source.size()));
        // At least 1 to avoid dividing by zero when the handle fills the track.
        int travel = Math.max(1, trackH - handleH);
        float ratio = (float) clamp((int) Math.round(mouseY) - trackY - handleH / 2, 0, travel) / travel;
        itemListScroll = clamp(Math.round(ratio * maxScroll), 0, maxScroll);
    }

    private void drawShopItemScrollbar(GuiGraphicsExtractor graphics, int x, int y, int width, int height, int total,
            int visible) {
        if (total <= visible || visible <= 0) {
            return;
        }
        // At least 1 so the handle position never divides by zero.
        int maxScroll = Math.max(1, total - visible);
        int handleH = Math.max(18, height * visible / Math.max(1, total));
        int travel = Math.max(1, height - handleH);
        int handleY = y + travel * clamp(itemListScroll, 0, maxScroll) / maxScroll;
        if (DrmUiSkinRenderer.drawClientScrollbar(graphics, x, y, width, height, handleY, handleH, true,
                itemListScrollbarDragging)) {
            return;
        }
        graphics.fill(x, y, x + width, y + height, 1713383990);
        graphics.fill(x, handleY, x + width, handleY + handleH,
                itemListScrollbarDragging ? -5767312 : -9459457);
    }

    /**
     * Draws the first 36 non-equipment slots as a 9x4 grid of 18px cells. Each call appends one
     * hit box per slot to inventorySlots. Returns the hovered non-empty stack, or EMPTY.
     */
    private ItemStack drawPlayerInventoryPanel(GuiGraphicsExtractor graphics, int x, int y, int width,
            int mouseX, int mouseY) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.player == null) {
            return ItemStack.EMPTY;
        }
        // 184 wide and 104 tall fit the 10px inset, the 28px header and four 18px rows (28 + 72 =
        // 100).
        int panelW = Math.max(184, width);
        int panelH = 104;
        drawPanel(graphics, x, y, panelW, panelH);
        graphics.text(font, LorvifenGameEditorText.translate("lorvifen.editor.ui.player_inventory_92352b"), x + 10, y + 10, DrmTextColor.legacy(9287679), false);
        Inventory inventory = minecraft.player.getInventory();
        ItemStack hovered = ItemStack.EMPTY;
        int originX = x + 10;
        int originY = y + 28;
        for (int i = 0; i < 36 && i < inventory.getNonEquipmentItems().size(); i++) {
            int col = i % 9;
            int row = i / 9;
            int slotX = originX + col * 18;
            int slotY = originY + row * 18;
            boolean slotHovered = inside(mouseX, mouseY, slotX, slotY, 18, 18);
            if (!DrmUiSkinRenderer.drawClientItemSlot(graphics, slotX, slotY, 18, 18)) {
                graphics.fill(slotX, slotY, slotX + 18, slotY + 18, slotHovered ? -870042032 : -1441654493);
                graphics.outline(slotX, slotY, 18, 18, slotHovered ? -5767312 : -12959926);
            }
            ItemStack stack = inventory.getNonEquipmentItems().get(i);
            if (stack != null && !stack.isEmpty()) {
                ItemRenderUtil.renderWithCount(graphics, font, stack, slotX + 1, slotY + 1);
                if (slotHovered) {
                    hovered = stack;
                }
            }
            inventorySlots.add(new InventorySlotHit(slotX, slotY, 18, 18, i));
        }
        return hovered;
    }

    /**
     * Keeps the grab offset so the panel doesn't jump under the cursor. Copies the rendered
     * position in as the drag start.
     */
    private boolean startInventoryPanelDrag(double mouseX, double mouseY) {
        if (!inside(mouseX, mouseY, renderedInventoryPanelX, renderedInventoryPanelY, renderedInventoryPanelW,
                renderedInventoryPanelH)) {
            return false;
        }
        draggingInventoryPanel = true;
        inventoryDragOffsetX = (int) Math.round(mouseX) - renderedInventoryPanelX;
        inventoryDragOffsetY = (int) Math.round(mouseY) - renderedInventoryPanelY;
        inventoryPanelX = renderedInventoryPanelX;
        inventoryPanelY = renderedInventoryPanelY;
        return true;
    }

    private ItemStack inventoryStackAt(int slotIndex) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.player == null) {
            return ItemStack.EMPTY;
        }
        Inventory inventory = minecraft.player.getInventory();
        if (slotIndex < 0 || slotIndex >= inventory.getNonEquipmentItems().size()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = inventory.getNonEquipmentItems().get(slotIndex);
        return stack == null ? ItemStack.EMPTY : stack;
    }

    /**
     * A syncFields failure is reported instead of aborting the add. Sell and buy entries differ
     * only in the third constructor argument (0 vs 10).
     */
    private void addItem() {
        try {
            syncFields();
        } catch (RuntimeException e) {
            showStatus("Kept existing shop fields while adding item.");
        }
        List<ShopItem> source = activeItems();
        if (editingSellItems()) {
            source.add(new ShopItem("minecraft:stone", 1, 0, -1, ""));
        } else {
            source.add(new ShopItem("minecraft:stone", 1, 10, -1, ""));
        }
        setActiveSelectedIndex(source.size() - 1);
        ensureSelectedItemVisible();
        reopenSelf();
    }

    private void applyInventorySlot(int slotIndex) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.player == null) {
            return;
        }
        Inventory inventory = minecraft.player.getInventory();
        if (slotIndex < 0 || slotIndex >= inventory.getNonEquipmentItems().size()) {
            return;
        }
        ItemStack stack = inventory.getNonEquipmentItems().get(slotIndex);
        if (stack == null || stack.isEmpty()) {
            return;
        }
        // Unlike addItem, an exception here is not caught.
        syncFields();
        ShopItem selected = selectedItem();
        if (selected == null) {
            showStatus("Add a shop item first.");
            return;
        }
        Identifier key = LorvifenRegistryUtil.itemId(stack.getItem());
        if (key == null) {
            return;
        }
        selected.itemId = key.toString();
        // A sell entry keeps its own count (0 or less becomes 1), while a buy entry takes the
        // stack's count. Both are clamped to 1..64.
        selected.count = editingSellItems()
                ? clamp(selected.count <= 0 ? 1 : selected.count, 1, 64)
                : clamp(stack.getCount(), 1, 64);
        selected.nbt = nbtString(stack);
        if (editingSellItems()) {
            showStatus("Selected sell item: " + selected.itemId);
        } else {
            showStatus("Selected inventory item: " + selected.itemId);
        }
        init();
    }

    /**
     * Returning false lets the key go to other handlers. That happens when the shortcut doesn't
     * match, when the close confirmation is showing, or when an overlay is open in the product
     * branch.
     */
    private boolean handleListClipboard(int key, int modifiers) {
        if (!EditorListClipboard.shortcut(this, key, modifiers) || closeConfirmOpen) return false;
        // Products are copied unless the barter editor is open or the focused item's required costs are.
        if (!barterOpen && (shopOverlayOpen() || !clipboardCostsFocus
                || selectedItem() == null || !ShopBarterCosts.enabled(selectedItem().source))) {
            if (shopOverlayOpen()) return false;
            syncFields();
            if (key == GLFW.GLFW_KEY_C) {
                ShopItem selected = selectedItem();
                if (selected != null) EditorListClipboard.copy("shop.products", List.of(GSON.toJsonTree(selected.copy())));
            } else {
                for (JsonElement element : EditorListClipboard.read("shop.products")) {
                    activeItems().add(GSON.fromJson(element, ShopItem.class).copy());
                }
                setActiveSelectedIndex(Math.max(0, activeItems().size() - 1));
                ensureSelectedItemVisible();
                init();
            }
            return true;
        }
        if (barterOpen) syncBarterFields(); else syncFields();
        // A failed validation still consumes the key (returns true), so nothing is copied or
        // pasted.
        if (!validateRequiredItemDraft(true)) return true;
        if (key == GLFW.GLFW_KEY_C) {
            List<JsonElement> copied = new ArrayList<>();
            // Only checked entries are copied, in draft order, matched by object identity.
            for (JsonElement element : barterDraft) if (barterChecked.contains(element)) copied.add(element);
            EditorListClipboard.copy("shop.costs", copied);
        } else {
            for (JsonElement element : EditorListClipboard.read("shop.costs")) {
                // The draft holds at most 8 cost entries, and extra pasted entries are dropped.
                if (barterDraft.size() >= 8) break;
                barterDraft.add(element);
                // Pasted entries start checked. getAsJsonObject throws if the clipboard holds a
                // non-object element.
                barterChecked.add(element.getAsJsonObject());
            }
            init();
        }
        return true;
    }

    private void duplicateItem() {
        syncFields();
        ShopItem selected = selectedItem();
        if (selected == null) {
            return;
        }
        List<ShopItem> source = activeItems();
        // The copy goes at the end of the list, not next to the original.
        source.add(selected.copy());
        setActiveSelectedIndex(source.size() - 1);
        ensureSelectedItemVisible();
        init();
    }

    private void deleteItem() {
        List<ShopItem> source = activeItems();
        if (source.isEmpty()) {
            return;
        }
        syncFields();
        // The removed index is clamped first, so a stale selection still removes a real entry.
        source.remove(clamp(activeSelectedIndex(), 0, source.size() - 1));
        setActiveSelectedIndex(clamp(activeSelectedIndex(), 0, source.size() - 1));
        itemDetailsScroll = 0;
        ensureSelectedItemVisible();
        init();
    }

    /**
     * Returns null on an empty list. It also writes the clamped index back as a side effect.
     */
    private ShopItem selectedItem() {
        List<ShopItem> source = activeItems();
        if (source.isEmpty()) {
            return null;
        }
        int selected = clamp(activeSelectedIndex(), 0, source.size() - 1);
        setActiveSelectedIndex(selected);
        return source.get(selected);
    }

    /**
     * Switching back to default resets the file name and path. Switching to custom keeps the
     * previous values.
     */
    private void toggleShopGuiSource() {
        syncFields();
        shopGuiSource = "custom".equals(shopGuiSource) ? "default" : "custom";
        if ("default".equals(shopGuiSource)) {
            shopGuiJsonFileName = "default_shop_gui.json";
            shopGuiJsonPath = shopGuiJsonFileName;
        }
        showStatus("Shop GUI source: " + shopGuiSource);
        init();
    }

    /**
     * Closes every other overlay so only the picker is open.
     */
    private void openShopGuiPicker() {
        syncFields();
        refreshShopGuiFiles();
        shopGuiPickerOpen = true;
        shopLoadOpen = false;
        shopSaveAsOpen = false;
        shopPreviewOpen = false;
        currencyModeFlyoutOpen = false;
        currencyPickerOpen = false;
        currencyJsonPickerOpen = false;
        currencyItemPickerOpen = false;
        shopGuiScroll = 0;
        shopGuiSearch = "";
        shopGuiSelectedPath = normalizeShopLayout(shopGuiJsonPath);
        int slash = shopGuiSelectedPath.lastIndexOf('/');
        // The folder is the path up to the last slash: "shops/a/b.json" gives "shops/a", and a
        // path with no slash gives "".
        shopGuiFolder = slash < 0 ? "" : shopGuiSelectedPath.substring(0, slash);
        shopGuiPathChoices = false;
        if (completeLists.containsKey("shop-gui")) completeLists.get("shop-gui").reset();
        init();
    }

    private void openCurrencyModeFlyout(String target) {
        syncFields();
        String cleanTarget = "item".equals(target) ? "item" : "shop";
        // This guard also keeps selectedItem() non-null for the "required" check below.
        if ("item".equals(cleanTarget) && (editingSellItems() || selectedItem() == null)) return;
        currencyModeFlyoutTarget = cleanTarget;
        currencyModeFlyoutOpen = false;
        shopLoadOpen = false;
        shopSaveAsOpen = false;
        shopGuiPickerOpen = false;
        shopPreviewOpen = false;
        currencyPickerOpen = false;
        currencyJsonPickerOpen = false;
        currencyItemPickerOpen = false;
        clearDeleteConfirm();
        List<EditorInlineDropdown.Option> options = new ArrayList<>();
        for (ShopCurrencySpec.Mode mode : List.of(ShopCurrencySpec.Mode.INHERIT,
                ShopCurrencySpec.Mode.ITEM, ShopCurrencySpec.Mode.CURRENCY,
                ShopCurrencySpec.Mode.COBBLEDOLLARS, ShopCurrencySpec.Mode.CURRENCY_SYSTEM,
                ShopCurrencySpec.Mode.NUMISMATICS)) {
            // Numismatics stays listed when it is already the current mode, even if the mod is
            // absent, so the current value can still be shown. INHERIT is offered only for a
            // single item.
            if ((mode == ShopCurrencySpec.Mode.NUMISMATICS
                    && !NumismaticsCompat.isInstalled()
                    && currentCurrencyModeForFlyout() != ShopCurrencySpec.Mode.NUMISMATICS)
                    || (mode == ShopCurrencySpec.Mode.COBBLEDOLLARS
                    && !CobbleDollarsCompat.isInstalled())
                    || ("shop".equals(cleanTarget)
                    && mode == ShopCurrencySpec.Mode.INHERIT)) continue;
            String key = ("item".equals(cleanTarget) ? "item_currency.mode." : "shop_currency.mode.")
                    + mode.name().toLowerCase(Locale.ROOT);
            options.add(new EditorInlineDropdown.Option(mode.name(),
                    "shop".equals(cleanTarget) && mode == ShopCurrencySpec.Mode.ITEM
                            ? ui("same_required_items") : shopEditorText(key, mode.name())));
            if ("item".equals(cleanTarget) && mode == ShopCurrencySpec.Mode.INHERIT) {
                options.add(new EditorInlineDropdown.Option("required", ui("required_items")));
            }
            if ("shop".equals(cleanTarget) && mode == ShopCurrencySpec.Mode.ITEM) {
                options.add(new EditorInlineDropdown.Option("individual",
                        ui("individual_required_items")));
            }
        }
        // The flyout marks "required" as current when the item uses its own required costs.
        String current = "item".equals(cleanTarget) && ShopBarterCosts.enabled(selectedItem().source)
                ? "required" : currentCurrencyModeForFlyout().name();
        // The callback sets the target again because it runs later, after selectCurrencyMode may
        // have reset it to "shop". "individual" and "required" are not Mode names, so they must be
        // handled before valueOf, which would throw on them.
        EditorDropdownLayer.open(this, font, currencyModeAnchor, options, current, editorWidth(), editorHeight(),
                renderScale(), id -> { currencyModeFlyoutTarget = cleanTarget; if ("individual".equals(id)) openIndividualRequiredItems(); else if ("required".equals(id)) openBarterEditor(); else selectCurrencyMode(ShopCurrencySpec.Mode.valueOf(id)); });
    }

    private void selectCurrencyMode(ShopCurrencySpec.Mode mode) {
        syncFields();
        if (mode == ShopCurrencySpec.Mode.COBBLEDOLLARS && !CobbleDollarsCompat.isInstalled()) {
            currencyModeFlyoutOpen = false;
            currencyModeFlyoutTarget = "shop";
            init();
            return;
        }
        // Removing "requiredItems" first means the chosen mode replaces any per-item required
        // costs.
        if ("item".equals(currencyModeFlyoutTarget)) {
            if (selectedItem() != null) {
                selectedItem().source.remove("requiredItems");
            }
            applyItemCurrencyMode(mode);
            ShopItem item = selectedItem();
            showStatus(shopEditorText("item_currency.status", "Buy item currency")
                    + ": " + itemCurrencyModeLabel(item));
        } else {
            applyShopCurrencyMode(mode);
            showStatus(shopEditorText("shop_currency.label", "Shop Currency") + ": " + currencyModeLabel());
        }
        currencyModeFlyoutOpen = false;
        currencyModeFlyoutTarget = "shop";
        init();
    }

    /**
     * CURRENCY_SYSTEM and NUMISMATICS clear currencyId. Only CURRENCY_SYSTEM then opens the picker
     * to choose one.
     */
    private void applyShopCurrencyMode(ShopCurrencySpec.Mode mode) {
        if (mode == ShopCurrencySpec.Mode.CURRENCY_SYSTEM || mode == ShopCurrencySpec.Mode.NUMISMATICS) {
            markRootCurrencyExplicit();
            currencyMode = mode.wireName();
            currencyId = "";
            if (mode == ShopCurrencySpec.Mode.CURRENCY_SYSTEM) {
                openCurrencyPicker("shop");
            }
            return;
        }
        markRootCurrencyExplicit();
        if (mode == ShopCurrencySpec.Mode.ITEM) {
            currencyMode = "item";
            currencyId = "";
        } else if (mode == ShopCurrencySpec.Mode.COBBLEDOLLARS) {
            currencyMode = "cobbledollars";
            currencyId = "";
        } else if (mode == ShopCurrencySpec.Mode.CURRENCY) {
            currencyMode = "currency";
            // The index is only requested when no entries are present. If no definition is found
            // below, currencyId, icon and NBT keep their previous values.
            if (currencyPickerEntries.isEmpty()) {
                jsonPipeline.requestLoad("currency_index", "");
            }
            CurrencyDefinition definition = selectedCurrencyDefinition();
            if (definition == null) {
                definition = firstCurrencyDefinition();
            }
            if (definition != null) {
                currencyId = definition.id();
                currency = sanitizeResource(definition.itemIcon());
                currencyItemNbt = ShopCurrencySpec.sanitizeItemNbt(definition.itemNbt());
            }
        }
    }

    /**
     * Does nothing when no item is selected or while sell items are being edited.
     */
    private void applyItemCurrencyMode(ShopCurrencySpec.Mode mode) {
        if (mode == ShopCurrencySpec.Mode.CURRENCY_SYSTEM || mode == ShopCurrencySpec.Mode.NUMISMATICS) {
            ShopItem selected = selectedItem();
            if (selected == null || editingSellItems()) {
                return;
            }
            selected.currencyMode = mode;
            selected.currencyKind = mode == ShopCurrencySpec.Mode.NUMISMATICS
                    ? ShopCurrencySpec.Kind.NUMISMATICS
                    : ShopCurrencySpec.Kind.CURRENCY;
            selected.currencyId = "";
            selected.currencyItem = "";
            selected.currencyItemNbt = "";
            if (mode == ShopCurrencySpec.Mode.CURRENCY_SYSTEM) {
                openCurrencyPicker("item");
            }
            return;
        }
        ShopItem selected = selectedItem();
        if (selected == null || editingSellItems()) {
            return;
        }
        // INHERIT clears every per-item currency field so the item uses the shop currency.
        if (mode == ShopCurrencySpec.Mode.INHERIT) {
            selected.currencyMode = ShopCurrencySpec.Mode.INHERIT;
            selected.currencyKind = ShopCurrencySpec.Kind.NONE;
            selected.currencyItem = "";
            selected.currencyItemNbt = "";
            selected.currencyId = "";
            return;
        }
        if (mode == ShopCurrencySpec.Mode.ITEM) {
            selected.currencyMode = ShopCurrencySpec.Mode.ITEM;
            selected.currencyKind = ShopCurrencySpec.Kind.ITEM;
            // Falls back from the item's own currency item, to the shop currency, to emerald.
            selected.currencyItem = sanitizeResource(firstNonBlank(selected.currencyItem, currency, "minecraft:emerald"));
            selected.currencyItemNbt = ShopCurrencySpec.sanitizeItemNbt(firstNonBlank(
                    selected.currencyItemNbt,
                    currencyItemNbt
            ));
            selected.currencyId = "";
        } else if (mode == ShopCurrencySpec.Mode.COBBLEDOLLARS) {
            selected.currencyMode = ShopCurrencySpec.Mode.COBBLEDOLLARS;
            selected.currencyKind = ShopCurrencySpec.Kind.COBBLEDOLLARS;
            selected.currencyId = "";
            selected.currencyItem = "";
            selected.currencyItemNbt = "";
        } else if (mode == ShopCurrencySpec.Mode.CURRENCY) {
            selected.currencyMode = ShopCurrencySpec.Mode.CURRENCY;
            selected.currencyKind = ShopCurrencySpec.Kind.CURRENCY;
            CurrencyDefinition definition = selectedItemCurrencyDefinition(selected);
            if (definition == null) {
                definition = firstCurrencyDefinition();
            }
            // With no definition available the old id is kept, but the icon and NBT are cleared.
            selected.currencyId = definition == null ? selected.currencyId : definition.id();
            selected.currencyItem = definition == null ? "" : sanitizeResource(definition.itemIcon());
            selected.currencyItemNbt = definition == null
                    ? ""
                    : ShopCurrencySpec.sanitizeItemNbt(definition.itemNbt());
        }
    }

    private void toggleTradeModeBuy() {
        syncFields();
        boolean buy = ShopDocument.tradeModeBuyEnabled(tradeMode);
        boolean sell = ShopDocument.tradeModeSellEnabled(tradeMode);
        // Buy cannot be turned off while it is the only enabled mode.
        if (buy && !sell) {
            showStatus("At least Buy or Sell must stay enabled.");
            return;
        }
        tradeMode = ShopDocument.tradeModeFromBooleans(!buy, sell);
        currencyModeFlyoutOpen = false;
        // !buy is the new buy state after the toggle.
        showStatus("NPC shop buy: " + (!buy ? "enabled." : "disabled."));
        init();
    }

    private void toggleTradeModeSell() {
        syncFields();
        boolean buy = ShopDocument.tradeModeBuyEnabled(tradeMode);
        boolean sell = ShopDocument.tradeModeSellEnabled(tradeMode);
        // Sell cannot be turned off while it is the only enabled mode.
        if (!buy && sell) {
            showStatus("At least Buy or Sell must stay enabled.");
            return;
        }
        tradeMode = ShopDocument.tradeModeFromBooleans(buy, !sell);
        currencyModeFlyoutOpen = false;
        showStatus("NPC shop sell: " + (!sell ? "enabled." : "disabled."));
        init();
    }

    /**
     * Switches to buy items and the Payment tab. The required-items editor only opens when an item
     * is selected after the rebuild.
     */
    private void openIndividualRequiredItems() {
        syncFields();
        itemEditMode = "buy";
        shopTab = ShopTab.PAYMENT;
        itemDetailsScroll = 0;
        init();
        if (selectedItem() != null) {
            openBarterEditor();
        }
    }

    private void openBarterEditor() {
        syncFields();
        ShopItem selected = selectedItem();
        if (selected != null && !editingSellItems()) {
            // Seed the required items from the current item price when barter costs are not set yet.
            if (!ShopBarterCosts.enabled(selected.source)) {
                JsonArray costs = new JsonArray();
                ShopCurrencySpec payment = effectiveItemCurrencySpec(selected);
                if (payment.kind() == ShopCurrencySpec.Kind.ITEM && selected.price > 0) {
                    costs.add(ShopBarterCosts.row(payment.itemId(), payment.itemNbt(), selected.price));
                }
                selected.source.add("requiredItems", costs);
            }
            // Leaves barterOpen false and shows the required items on the Payment tab with the
            // checked rows cleared.
            barterOpen = false;
            barterChecked.clear();
            barterError = "";
            shopTab = ShopTab.PAYMENT;
            itemDetailsScroll = 0;
            init();
        }
    }

    private void syncBarterFields() {
        for (int i = 0; i < barterDraft.size(); i++) {
            JsonObject row = barterDraft.get(i).getAsJsonObject();
            String item = rawFieldOr("barterItem" + i, ShopDocument.string(row, "item", "")).trim();
            // A new item id drops the old nbt, which belonged to the previous item.
            if (!item.equals(ShopDocument.string(row, "item", ""))) {
                row.remove("nbt");
            }
            row.addProperty("item", item);
            String previousCount = ShopDocument.string(row, "count", "1");
            String nextCount = rawFieldOr("barterCount" + i, previousCount).trim();
            // Count is only rewritten when the text changed, so an untouched count keeps its JSON
            // type.
            if (!nextCount.equals(previousCount)) {
                row.addProperty("count", nextCount);
            }
        }
    }

    private void pickRequiredItem(int index) {
        clipboardCostsFocus = true;
        syncFields();
        if (!validateRequiredItemDraft(true)) {
            return;
        }
        ShopItem owner = selectedItem();
        if (owner == null) {
            return;
        }
        // Index -1 appends a new row with count 1. Any other index must be a valid draft row, and
        // only its item and nbt are replaced, so its count stays.
        JsonObject row = index < 0 ? null : barterDraft.get(index).getAsJsonObject();
        LorvifenRpgMakerClientApi.openItemStackPicker(
                this,
                row == null ? "" : ShopDocument.string(row, "item", ""),
                row == null ? "" : ShopDocument.string(row, "nbt", ""),
                row == null ? 1 : ShopDocument.intValue(row, "count", 1),
                pick -> {
                    if (row == null) {
                        barterDraft.add(ShopBarterCosts.row(pick.itemId(), pick.nbt(), 1));
                    } else {
                        row.addProperty("item", pick.itemId());
                        // A blank nbt removes the key rather than storing an empty string.
                        if (pick.nbt().isBlank()) {
                            row.remove("nbt");
                        } else {
                            row.addProperty("nbt", pick.nbt());
                        }
                    }
                    init();
                }
        );
    }

    private void drawBarterEditor(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        EditorFlyoutUi.LoadLayout layout = EditorJsonViewer.layout(editorWidth(), editorHeight());
        int x = layout.x();
        int y = layout.y();
        EditorFlyoutUi.drawPanel(graphics, x, y, layout.width(), layout.height());
        graphics.nextStratum();
        graphics.pose().pushMatrix();
        graphics.pose().translate(0.0F, 0.0F);
        try {
            graphics.text(font, ui("required_items"), x + 18, y + 16, DrmTextColor.legacy(-5767312), false);
            DrmUiSkinRenderer.drawClientVerticalDivider(graphics, x + 465, y + 64, 230, -12958124);
            String add = ui("add");
            int addW = ShopEditorControls.width(add);
            // The Add button is hidden once the draft has 8 rows. The delete button stays.
            if (barterDraft.size() < 8) {
                addOverlayButtonRect(x + 18, y + 38, addW, 20, add, () -> pickRequiredItem(-1));
            }
            addOverlayButtonRect(x + 24 + addW, y + 38, 24, 20, "X", () -> {
                syncBarterFields();
                // Iterates from the end so removing a row never shifts a row that is still to be
                // checked. Text is synced first because the box keys are built from row indexes
                // ("barterItem" + i), which change once rows are removed.
                for (int i = barterDraft.size() - 1; i >= 0; i--) {
                    if (barterChecked.contains(barterDraft.get(i).getAsJsonObject())) {
                        barterDraft.remove(i);
                    }
                }
                barterChecked.clear();
                init();
            });
            // Computed when the overlay is drawn. The toggle below uses that value.
            boolean all = barterDraft.size() > 0 && barterChecked.size() == barterDraft.size();
            addOverlayButtonRect(x + 18, y + 64, 20, 20, all ? "[x]" : "[ ]", () -> {
                if (all) {
                    barterChecked.clear();
                } else {
                    for (JsonElement row : barterDraft) {
                        barterChecked.add(row.getAsJsonObject());
                    }
                }
            });
            graphics.text(font, ui("item"), x + 70, y + 70, DrmTextColor.legacy(DrmUiTextColors.primary()), false);
            graphics.text(font, ui("quantity"), x + 470, y + 70, DrmTextColor.legacy(DrmUiTextColors.primary()), false);
            for (int i = 0; i < barterDraft.size(); i++) {
                int index = i;
                JsonObject row = barterDraft.get(i).getAsJsonObject();
                // Rows are 26 pixels apart from y + 88: row 2 starts at y + 140. The eighth row
                // (index 7) starts at y + 270, above the error text at y + 306.
                int yy = y + 88 + i * 26;
                graphics.fill(x + 18, yy - 3, x + 604, yy - 2, -12958124);
                addOverlayButtonRect(x + 18, yy - 1, 20, 20, barterChecked.contains(row) ? "[x]" : "[ ]", () -> {
                    // remove() returns false when the row was not checked, so one click toggles
                    // the row.
                    if (!barterChecked.remove(row)) {
                        barterChecked.add(row);
                    }
                });
                ItemStack stack = ShopItemFactory.currencyStack(
                        ShopDocument.string(row, "item", ""),
                        ShopDocument.string(row, "nbt", "")
                );
                ItemRenderUtil.renderWithCount(graphics, font, stack, x + 44, yy + 1);
                drawOverlayBox(graphics, "barterItem" + i, mouseX, mouseY, partialTick);
                drawOverlayBox(graphics, "barterCount" + i, mouseX, mouseY, partialTick);
                addOverlayButtonRect(
                        x + 540,
                        yy - 1,
                        24,
                        20,
                        EditorControlStyle.findLabel(ui("item")),
                        () -> pickRequiredItem(index)
                );
                // Syncs before removing, since later rows move up one index and their box keys
                // move with them. The row also leaves the checked set so the set never holds a row
                // that is gone.
                addOverlayButtonRect(x + 570, yy - 1, 20, 20, "X", () -> {
                    syncBarterFields();
                    barterChecked.remove(row);
                    barterDraft.remove(index);
                    init();
                });
            }
            if (!barterError.isBlank()) {
                graphics.textWithWordWrap(
                        font,
                        LorvifenGameEditorText.literal(barterError),
                        x + 18,
                        y + 306,
                        layout.width() - 36,
                        DrmTextColor.legacy(-34953)
                );
            }
            String cancel = LorvifenGameEditorText.translate("lorvifen.controls.cancel");
            String apply = LorvifenGameEditorText.translate("lorvifen.controls.apply");
            int cy = y + layout.height() - 30;
            int cx = x + layout.width() - 18 - ShopEditorControls.width(cancel);
            int ax = cx - 6 - ShopEditorControls.width(apply);
            // The draft is checked through a deep copy, so a failed check leaves both the draft
            // and the item untouched. Any RuntimeException while reading, or a row whose item
            // gives an empty stack, shows the error instead of applying.
            addOverlayButtonRect(ax, cy, ShopEditorControls.width(apply), 20, apply, () -> {
                syncBarterFields();
                JsonObject product = new JsonObject();
                product.add("requiredItems", barterDraft.deepCopy());
                try {
                    for (ShopBarterCosts.Cost cost : ShopBarterCosts.read(product)) {
                        if (ShopItemFactory.currencyStack(cost.item(), cost.nbt()).isEmpty()) {
                            throw new IllegalArgumentException();
                        }
                    }
                    // Stores a second deep copy so later edits to the draft do not change the
                    // saved item.
                    selectedItem().source.add("requiredItems", barterDraft.deepCopy());
                    barterOpen = false;
                    init();
                } catch (RuntimeException invalid) {
                    barterError = shopEditorText("barter.invalid", "Invalid required items");
                }
            });
            addOverlayButtonRect(cx, cy, ShopEditorControls.width(cancel), 20, cancel, this::closeShopOverlay);
            drawOverlayButtons(graphics, mouseX, mouseY);
        } finally {
            graphics.nextStratum();
            graphics.pose().popMatrix();
        }
    }

    private void openShopPreview() {
        // Every flyout and drag is closed before the preview opens. The editor itself is passed to
        // the preview screen.
        syncFields();
        shopLoadOpen = false;
        shopSaveAsOpen = false;
        shopGuiPickerOpen = false;
        shopPreviewOpen = false;
        currencyModeFlyoutOpen = false;
        currencyPickerOpen = false;
        currencyJsonPickerOpen = false;
        currencyItemPickerOpen = false;
        clearDeleteConfirm();
        resetShopItemDrag();
        showStatus("NPC shop preview opened.");
        Minecraft.getInstance().gui.setScreen(
                new NpcShopRuntimeScreen(entityId, toShopDocument(), "editor_preview", true, this)
        );
    }

    private String restockButtonLabel(ShopItem item) {
        return item != null && item.restockEnabled
                ? shopEditorText("restock.button.on", "Restock: ON")
                : shopEditorText("restock.button.off", "Restock: OFF");
    }

    private void toggleSelectedRestock() {
        // The on/off target is read before syncFields. The item is fetched again after the sync
        // and may be null by then.
        ShopItem beforeSync = selectedItem();
        if (beforeSync == null || editingSellItems()) {
            return;
        }
        boolean enable = !beforeSync.restockEnabled;
        syncFields();
        ShopItem selected = selectedItem();
        if (selected == null) {
            return;
        }
        if (!enable) {
            selected.restockEnabled = false;
            selected.nextRestockGameTime = 0L;
            showStatus(shopEditorText("restock.status.disabled", "Restock disabled."));
            init();
            return;
        }
        // Negative stock is rejected before any restock field changes.
        if (selected.stock < 0) {
            showStatus(shopEditorText(
                    "restock.status.requires_finite_stock",
                    "Set Stock to 0 or higher before enabling restock."
            ));
            return;
        }
        // A max of 0 or less counts as unset. The new max is the largest of 1, stock and old max:
        // stock 0 and max 0 give 1; stock 5 and max 3 give 5.
        boolean initializedMax = selected.maxStock <= 0;
        selected.maxStock = Math.max(1, Math.max(selected.stock, selected.maxStock));
        if (selected.restockIntervalTicks <= 0) {
            // Intervals of 0 or less fall back to 24000 ticks.
            selected.restockIntervalTicks = 24000;
        }
        // Amount 0 or less becomes 1, then it is clamped to 1..maxStock: amount 10 with max 5
        // gives 5.
        selected.restockAmount = clamp(selected.restockAmount <= 0 ? 1 : selected.restockAmount, 1, selected.maxStock);
        selected.restockEnabled = true;
        selected.nextRestockGameTime = 0L;
        showStatus(shopEditorText(
                initializedMax ? "restock.status.enabled_initialized" : "restock.status.enabled",
                initializedMax ? "Restock enabled. Max initialized to 1." : "Restock enabled."
        ));
        init();
    }

    private void openCurrencyPicker() {
        openCurrencyPicker("shop");
    }

    private void openShopItemPicker() {
        syncFields();
        ShopItem selected = selectedItem();
        if (selected == null) {
            return;
        }
        LorvifenRpgMakerClientApi.openItemStackPicker(this, selected.itemId, selected.nbt, selected.count, pick -> {
            selected.itemId = pick.itemId();
            selected.nbt = pick.nbt();
            init();
        });
    }

    private void openItemCurrencyPicker() {
        openCurrencyPicker("item");
    }

    private void openCurrencyPicker(String target) {
        syncFields();
        boolean item = "item".equals(target);
        ShopItem selected = item ? selectedItem() : null;
        if (item && (selected == null || editingSellItems())) {
            return;
        }
        // The system flag is fixed when the picker opens, so the chosen id keeps the currency
        // family that was active then.
        boolean system = item
                ? selected.currencyMode == ShopCurrencySpec.Mode.CURRENCY_SYSTEM
                : "currency_system".equals(currencyMode);
        Consumer<String> choose = id -> {
            CurrencyDefinition definition = editorCurrencyDefinitionById(id);
            if (item) {
                selected.currencyMode = system
                        ? ShopCurrencySpec.Mode.CURRENCY_SYSTEM
                        : ShopCurrencySpec.Mode.CURRENCY;
                selected.currencyKind = ShopCurrencySpec.Kind.CURRENCY;
                selected.currencyId = id;
                // An id with no known definition is still stored. The icon and NBT stay as they
                // were.
                if (definition != null) {
                    selected.currencyItem = definition.itemIcon();
                    selected.currencyItemNbt = definition.itemNbt();
                }
            } else {
                markRootCurrencyExplicit();
                currencyMode = system ? "currency_system" : "currency";
                currencyId = id;
                if (definition != null) {
                    currency = definition.itemIcon();
                    currencyItemNbt = definition.itemNbt();
                }
            }
        };
        if (system) {
            EditorCurrencyPickerScreen.openSystems(
                    this,
                    item ? selected.currencyId : currencyId,
                    null,
                    choose
            );
        } else {
            EditorCurrencyPickerScreen.open(this, item ? selected.currencyId : currencyId, null, choose);
        }
    }

    private void openCurrencyJsonPicker() {
        syncFields();
        if ("item".equals(currencyPickerTarget)) {
            ShopItem selected = selectedItem();
            if (selected == null || editingSellItems()) {
                return;
            }
        }
        // Opening this picker closes every other flyout and resets search, scroll and selection.
        refreshCurrencyJsonFiles();
        currencyJsonPickerOpen = true;
        currencyPickerOpen = false;
        currencyItemPickerOpen = false;
        shopLoadOpen = false;
        shopSaveAsOpen = false;
        shopGuiPickerOpen = false;
        shopPreviewOpen = false;
        currencyModeFlyoutOpen = false;
        currencyJsonSearch = "";
        currencyJsonPickerScroll = 0;
        currencyJsonPickerIndex = 0;
        init();
    }

    private void openCurrencyItemPicker() {
        openCurrencyItemPicker("shop");
    }

    private void openItemCurrencyItemPicker() {
        openCurrencyItemPicker("item");
    }

    private void openCurrencyItemPicker(String target) {
        syncFields();
        ShopItem selected = selectedItem();
        boolean item = "item".equals(target);
        // The item target needs a selected item. The shop target works without one.
        if (item && selected == null) {
            return;
        }
        LorvifenRpgMakerClientApi.openItemStackPicker(
                this,
                item ? selected.currencyItem : currency,
                item ? selected.currencyItemNbt : currencyItemNbt,
                1,
                pick -> {
                    if (item) {
                        selected.currencyItem = pick.itemId();
                        selected.currencyItemNbt = pick.nbt();
                    } else {
                        currency = pick.itemId();
                        currencyItemNbt = pick.nbt();
                        markRootCurrencyExplicit();
                    }
                    init();
                }
        );
    }

    private void cycleCurrencyId() {
        syncFields();
        // The root currency is marked explicit even when no definitions are found below.
        markRootCurrencyExplicit();
        if (currencyPickerEntries.isEmpty()) {
            jsonPipeline.requestLoad("currency_index", "");
        }
        List<CurrencyDefinition> definitions = currencyDefinitions();
        if (definitions.isEmpty()) {
            showStatus("No Lorvifen currency definitions found.");
            return;
        }
        // Moves to the definition after the current id and wraps around: with 3 definitions and
        // the current one at index 2, index 0 is chosen. An unknown id starts at the first one.
        int index = 0;
        for (int i = 0; i < definitions.size(); i++) {
            if (definitions.get(i).id().equals(currencyId)) {
                index = (i + 1) % definitions.size();
                break;
            }
        }
        CurrencyDefinition definition = definitions.get(index);
        // Always sets plain "currency" mode, even when currency_system was active.
        currencyMode = "currency";
        currencyId = definition.id();
        currency = sanitizeResource(definition.itemIcon());
        currencyItemNbt = ShopCurrencySpec.sanitizeItemNbt(definition.itemNbt());
        showStatus("NPC shop currency: " + currencyDisplayName(definition));
        init();
    }

/**
 * Compares ids exactly, without the trim and null handling of editorCurrencyDefinitionById.
 */
private CurrencyDefinition selectedCurrencyDefinition() {
	for (CurrencyDefinition candidate : this.currencyPickerEntries) {
		if (candidate.id().equals(this.currencyId)) {
			return candidate;
		}
	}
	return null;
}

private CurrencyDefinition selectedItemCurrencyDefinition(ShopItem item) {
	return item == null ? null : this.editorCurrencyDefinitionById(item.currencyId);
}

private CurrencyDefinition editorCurrencyDefinitionById(String id) {
	String clean = id == null ? "" : id.trim();
	if (clean.isBlank()) return null;
	for (CurrencyDefinition definition : this.currencyPickerEntries) {
		if (definition != null && clean.equals(definition.id())) return definition;
	}
	return null;
}

private CurrencyDefinition editorCurrencyDefinitionByItem(String itemId) {
	return this.editorCurrencyDefinitionByItem(itemId, "");
}

/**
 * An NBT-tagged definition is returned only on an exact NBT match, and that match wins at once.
 * Otherwise the first definition with this icon and no NBT is returned. Tagged definitions whose
 * NBT differs are never used as a fallback. A blank item id gives null.
 */
private CurrencyDefinition editorCurrencyDefinitionByItem(String itemId, String itemNbt) {
	String clean = itemId == null ? "" : itemId.trim();
	String cleanNbt = ShopCurrencySpec.sanitizeItemNbt(itemNbt);
	if (clean.isBlank()) return null;
	CurrencyDefinition idOnlyFallback = null;
	for (CurrencyDefinition definition : this.currencyPickerEntries) {
		if (definition == null || !definition.itemBacked() || !clean.equals(definition.itemIcon())) continue;
		if (!definition.itemNbt().isBlank() && definition.itemNbt().equals(cleanNbt)) return definition;
		if (definition.itemNbt().isBlank() && idOnlyFallback == null) idOnlyFallback = definition;
	}
	return idOnlyFallback;
}

/**
 * Returns true when the shop currency fields changed. Once a definition resolves, the mode is
 * always set to "currency", even if it was "currency_system". In that case changed reflects only
 * id, item and NBT differences.
 */
private boolean refreshLegacyRootCurrencyPresentation() {
	if (!this.preserveLegacyRootCurrency) return false;
	// Resolve an explicit legacy currency id first; otherwise match the compatibility item.
	CurrencyDefinition definition = this.legacyRootCurrencyId.isBlank()
			? this.editorCurrencyDefinitionByItem(this.currency, this.currencyItemNbt)
			: this.editorCurrencyDefinitionById(this.legacyRootCurrencyId);
	if (definition == null) return false;
	String nextItem = sanitizeResource(firstNonBlank(definition.itemIcon(), this.currency, "minecraft:emerald"));
	String nextItemNbt = ShopCurrencySpec.sanitizeItemNbt(definition.itemNbt());
	boolean changed = !"currency".equals(this.currencyMode) && !"currency_system".equals(this.currencyMode)
			|| !definition.id().equals(this.currencyId)
			|| !nextItem.equals(this.currency)
			|| !nextItemNbt.equals(this.currencyItemNbt);
	this.currencyMode = "currency";
	this.currencyId = definition.id();
	this.currency = nextItem;
	this.currencyItemNbt = nextItemNbt;
	return changed;
}

private boolean itemCurrencyUsesItem(ShopItem item) {
	return item != null && (item.currencyMode == ShopCurrencySpec.Mode.ITEM
			|| item.currencyMode == ShopCurrencySpec.Mode.LEGACY && item.currencyKind == ShopCurrencySpec.Kind.ITEM);
}

private boolean itemCurrencyUsesDefinition(ShopItem item) {
	return item != null && (item.currencyMode == ShopCurrencySpec.Mode.CURRENCY
			|| item.currencyMode == ShopCurrencySpec.Mode.CURRENCY_SYSTEM
			|| item.currencyMode == ShopCurrencySpec.Mode.LEGACY
			&& item.currencyKind == ShopCurrencySpec.Kind.CURRENCY);
}

private String itemCurrencyModeLabel(ShopItem item) {
	// Currency-system and Numismatics modes take priority over the barter label. Any other mode on
	// a barter item shows the barter label.
	if (item != null && (item.currencyMode == ShopCurrencySpec.Mode.CURRENCY_SYSTEM || item.currencyMode == ShopCurrencySpec.Mode.NUMISMATICS)) return shopEditorText("item_currency.mode." + item.currencyMode.wireName(), item.currencyMode.wireName());
	if (item != null && ShopBarterCosts.enabled(item.source)) return shopEditorText("barter.edit", "Item trade materials");
	// A null item or null mode is shown as inheriting the shop currency.
	ShopCurrencySpec.Mode mode = item == null || item.currencyMode == null ? ShopCurrencySpec.Mode.INHERIT : item.currencyMode;
	if (mode == ShopCurrencySpec.Mode.ITEM) return shopEditorText("item_currency.mode.item", "Override: Item");
	if (mode == ShopCurrencySpec.Mode.CURRENCY) return shopEditorText("item_currency.mode.currency", "Override: Currency");
	if (mode == ShopCurrencySpec.Mode.COBBLEDOLLARS) return shopEditorText("item_currency.mode.cobbledollars", "Override: CobbleDollars");
	if (mode == ShopCurrencySpec.Mode.LEGACY) return item != null && item.currencyKind == ShopCurrencySpec.Kind.CURRENCY
			? shopEditorText("item_currency.mode.legacy_currency", "Legacy: Currency")
			: shopEditorText("item_currency.mode.legacy_item", "Legacy: Item");
	return shopEditorText("item_currency.mode.inherit", "Inherit Shop");
}

private ShopCurrencySpec effectiveItemCurrencySpec(ShopItem item) {
	JsonObject root = new JsonObject();
	String rootMode = normalizeCurrencyMode(this.currencyMode);
	root.addProperty("currencyItem", sanitizeResource(firstNonBlank(this.currency, "minecraft:emerald")));
	root.addProperty("currency", sanitizeResource(firstNonBlank(this.currency, "minecraft:emerald")));
	if (!this.currencyItemNbt.isBlank()) root.addProperty("currencyItemNbt", this.currencyItemNbt);
	// In legacy mode no currencyType is written, so the root resolves as legacy. A currencyId is
	// added only when a legacy id is known.
	if (this.preserveLegacyRootCurrency) {
		if (!this.legacyRootCurrencyId.isBlank()) root.addProperty("currencyId", this.legacyRootCurrencyId);
	} else {
		root.addProperty("currencyType", rootMode);
	}
	if (!this.preserveLegacyRootCurrency && ("currency".equals(rootMode) || "currency_system".equals(rootMode))) root.addProperty("currencyId", sanitizeCurrencyId(this.currencyId));
	else if (!this.preserveLegacyRootCurrency) root.remove("currencyId");
	JsonObject itemJson = new JsonObject();
	writeItemCurrency(itemJson, item);
	return ShopCurrencySpec.resolve(root, itemJson);
}

private String effectiveItemCurrencyLabel(ShopItem item) {
	// Barter items are labelled before any spec is resolved, so a barter item never shows the
	// invalid-currency label.
	if (item != null && ShopBarterCosts.enabled(item.source)) return shopEditorText("barter.title", "Required items per trade");
	ShopCurrencySpec spec = this.effectiveItemCurrencySpec(item);
	if (spec == null || !spec.valid()) return shopEditorText("item_currency.invalid", "Invalid currency override");
	CurrencyDefinition definition = spec.kind() == ShopCurrencySpec.Kind.CURRENCY
			? this.editorCurrencyDefinitionById(spec.currencyId())
			: spec.mode() == ShopCurrencySpec.Mode.LEGACY
			? this.editorCurrencyDefinitionByItem(spec.itemId(), spec.itemNbt()) : null;
	if (definition != null) return "currency:" + definition.id();
	if (spec.kind() == ShopCurrencySpec.Kind.COBBLEDOLLARS) return "CobbleDollars";
	return spec.kind() == ShopCurrencySpec.Kind.ITEM
			? "item:" + spec.itemId() + (spec.itemNbt().isBlank() ? "" : " [NBT]")
			: "currency:" + spec.currencyId();
}

/**
 * Currency kinds must name a loaded definition, and CobbleDollars needs the compat layer present.
 * Item kinds need valid NBT. A legacy item that matches a definition passes even when the item id
 * does not resolve. Air is always rejected.
 */
private boolean itemCurrencyValid(ShopItem item) {
	ShopCurrencySpec spec = this.effectiveItemCurrencySpec(item);
	if (spec == null || !spec.valid()) return false;
	if (spec.kind() == ShopCurrencySpec.Kind.CURRENCY) return this.editorCurrencyDefinitionById(spec.currencyId()) != null;
	if (spec.kind() == ShopCurrencySpec.Kind.COBBLEDOLLARS) return CobbleDollarsCompat.isAvailable();
	if (!ShopItemFactory.isValidNbt(spec.itemNbt())) return false;
	if (spec.mode() == ShopCurrencySpec.Mode.LEGACY && this.editorCurrencyDefinitionByItem(spec.itemId(), spec.itemNbt()) != null) return true;
	return !"minecraft:air".equals(spec.itemId()) && itemFromId(spec.itemId()) != null;
}

private static String shopEditorText(String suffix, String fallback) {
	return LorvifenGameEditorText.translateOrFallback("lorvifen_rpg_maker.editor.shop." + suffix, fallback);
}

private CurrencyDefinition firstCurrencyDefinition() {
	List<CurrencyDefinition> definitions = this.currencyDefinitions();
	return definitions.isEmpty() ? null : definitions.get(0);
}

/**
 * Returns a copy, so callers cannot change the picker entries.
 */
private List<CurrencyDefinition> currencyDefinitions() {
	return new ArrayList<>(this.currencyPickerEntries);
}

private void refreshCurrencyPickerEntries() {
	this.jsonPipeline.requestLoad("currency_index", "");
}

private void refreshCurrencyJsonFiles() {
	this.currencyJsonFiles.clear();
	this.jsonPipeline.requestList("currency");
	// If requestList fills the list only later, this clamp sees the just-cleared list and resets
	// the index to 0.
	this.currencyJsonPickerIndex = clamp(this.currencyJsonPickerIndex, 0, Math.max(0, this.currencyJsonFiles.size() - 1));
}

private void refreshCurrencyItemPickerEntries() {
	this.currencyItemPickerEntries.clear();
	for (EditorValueProvider.InventoryItemEntry entry : EditorValueProvider.inventoryCurrencyItems()) {
		this.currencyItemPickerEntries.add(new InventoryItemEntry(entry.itemId(), entry.nbt(), entry.count(), entry.displayName()));
	}
	this.currencyItemPickerIndex = clamp(this.currencyItemPickerIndex, 0, Math.max(0, this.currencyItemPickerEntries.size() - 1));
}

private List<InventoryItemEntry> filteredCurrencyItemEntries() {
	// Reads the live text field, so filtering follows what is being typed before the stored search
	// is synced. Id, display name and NBT are all searched.
	String search = this.rawFieldOr("currencyItemSearch", this.currencyItemSearch).toLowerCase(java.util.Locale.ROOT).trim();
	if (search.isBlank()) {
		return new ArrayList<>(this.currencyItemPickerEntries);
	}
	List<InventoryItemEntry> out = new ArrayList<>();
	for (InventoryItemEntry entry : this.currencyItemPickerEntries) {
		String searchable = entry.itemId() + " " + firstNonBlank(entry.displayName(), "") + " " + firstNonBlank(entry.nbt(), "");
		if (searchable.toLowerCase(java.util.Locale.ROOT).contains(search)) {
			out.add(entry);
		}
	}
	return out;
}

private List<Path> filteredCurrencyJsonFiles() {
	String search = this.rawFieldOr("currencyJsonSearch", this.currencyJsonSearch).toLowerCase(java.util.Locale.ROOT).trim();
	if (search.isBlank()) {
		return new ArrayList<>(this.currencyJsonFiles);
	}
	List<Path> out = new ArrayList<>();
	for (Path file : this.currencyJsonFiles) {
		// Backslashes are normalised so a search with '/' also matches Windows paths.
		String label = file.toString().replace('\\', '/').toLowerCase(java.util.Locale.ROOT);
		if (label.contains(search)) {
			out.add(file);
		}
	}
	return out;
}

private void syncCurrencyItemSearch() {
	this.currencyItemSearch = this.rawFieldOr("currencyItemSearch", this.currencyItemSearch).trim();
}

private void syncCurrencyJsonSearch() {
	this.currencyJsonSearch = this.rawFieldOr("currencyJsonSearch", this.currencyJsonSearch).trim();
}

/**
 * An unknown id, or an empty list, gives 0, so the picker opens on the first entry.
 */
private int indexOfCurrency(String id) {
	String clean = id == null ? "" : id.trim();
	for (int i = 0; i < this.currencyPickerEntries.size(); i++) {
		if (this.currencyPickerEntries.get(i).id().equals(clean)) {
			return i;
		}
	}
	return 0;
}

/**
 * Both id and sanitized NBT must match. Otherwise 0 is returned, the same as for indexOfCurrency.
 */
private int indexOfCurrencyItem(String itemId, String itemNbt) {
	String clean = sanitizeResource(firstNonBlank(itemId, ""));
	String cleanNbt = ShopCurrencySpec.sanitizeItemNbt(itemNbt);
	for (int i = 0; i < this.currencyItemPickerEntries.size(); i++) {
		InventoryItemEntry entry = this.currencyItemPickerEntries.get(i);
		if (entry.itemId().equals(clean) && entry.nbt().equals(cleanNbt)) return i;
	}
	return 0;
}

private void applySelectedCurrency() {
	if (this.currencyPickerEntries.isEmpty()) {
		this.showStatus("No Lorvifen currency definitions found.");
		return;
	}
	this.currencyPickerIndex = clamp(this.currencyPickerIndex, 0, this.currencyPickerEntries.size() - 1);
	CurrencyDefinition definition = this.currencyPickerEntries.get(this.currencyPickerIndex);
	// The "item" target applies only to a selected buy item. While sell items are being edited the
	// call returns with the picker still open.
	if ("item".equals(this.currencyPickerTarget)) {
		ShopItem selected = this.selectedItem();
		if (selected == null || this.editingSellItems()) return;
		selected.currencyMode = definition != null && definition.isCurrencySystem() ? ShopCurrencySpec.Mode.CURRENCY_SYSTEM : ShopCurrencySpec.Mode.CURRENCY;
		selected.currencyKind = ShopCurrencySpec.Kind.CURRENCY;
		selected.currencyId = definition.id();
		selected.currencyItem = sanitizeResource(definition.itemIcon());
		selected.currencyItemNbt = ShopCurrencySpec.sanitizeItemNbt(definition.itemNbt());
	} else {
		this.markRootCurrencyExplicit();
		this.currencyMode = definition != null && definition.isCurrencySystem() ? "currency_system" : "currency";
		this.currencyId = definition.id();
		this.currency = sanitizeResource(definition.itemIcon());
		this.currencyItemNbt = ShopCurrencySpec.sanitizeItemNbt(definition.itemNbt());
	}
	this.currencyPickerOpen = false;
	this.currencyJsonPickerOpen = false;
	this.currencyItemPickerOpen = false;
	// The status is built before currencyPickerTarget is reset, because the label depends on the
	// target.
	this.showStatus(("item".equals(this.currencyPickerTarget) ? shopEditorText("item_currency.status", "Buy item currency") : "NPC shop currency") + ": " + currencyDisplayName(definition));
	this.currencyPickerTarget = "shop";
	// Rebuilds the widgets so the closed pickers and the new currency are shown.
	this.init();
}

private void applySelectedCurrencyJson() {
	this.syncCurrencyJsonSearch();
	List<Path> files = this.filteredCurrencyJsonFiles();
	if (files.isEmpty()) {
		this.showStatus(this.currencyJsonFiles.isEmpty() ? "No currency JSON files found." : "No matching currency JSON files.");
		return;
	}
	// The index is clamped against the filtered list that the user sees, not the full file list.
	this.currencyJsonPickerIndex = clamp(this.currencyJsonPickerIndex, 0, files.size() - 1);
	Path file = files.get(this.currencyJsonPickerIndex);
	String path = file.toString().replace('\\', '/');
	// The load result arrives through the pipeline and is applied by applyCurrencyJsonDefinition
	// with this path.
	this.requestedCurrencyJsonPath = path;
	this.showStatus("Loading currency JSON: " + path);
	this.jsonPipeline.requestLoad("currency", path);
}

private void applyCurrencyJsonDefinition(String path, JsonObject root) {
	// The JSON is turned back into text because CurrencyDefinition.fromJson parses a string. A
	// definition without an id is rejected before any field is touched.
	CurrencyDefinition definition = root == null ? null : CurrencyDefinition.fromJson(GSON.toJson(root));
	if (definition == null || definition.id().isBlank()) {
		this.showStatus("Currency JSON load failed: missing currency id.");
		return;
	}
	if ("item".equals(this.currencyPickerTarget)) {
		ShopItem selected = this.selectedItem();
		if (selected == null || this.editingSellItems()) return;
		selected.currencyMode = definition != null && definition.isCurrencySystem() ? ShopCurrencySpec.Mode.CURRENCY_SYSTEM : ShopCurrencySpec.Mode.CURRENCY;
		selected.currencyKind = ShopCurrencySpec.Kind.CURRENCY;
		selected.currencyId = definition.id();
		// An item override falls back straight to emerald. The shop root below keeps its current
		// item before falling back.
		selected.currencyItem = sanitizeResource(firstNonBlank(definition.itemIcon(), "minecraft:emerald"));
		selected.currencyItemNbt = ShopCurrencySpec.sanitizeItemNbt(definition.itemNbt());
	} else {
		this.markRootCurrencyExplicit();
		this.currencyMode = definition != null && definition.isCurrencySystem() ? "currency_system" : "currency";
		this.currencyId = definition.id();
		this.currency = sanitizeResource(firstNonBlank(definition.itemIcon(), this.currency, "minecraft:emerald"));
		this.currencyItemNbt = ShopCurrencySpec.sanitizeItemNbt(definition.itemNbt());
	}
	boolean known = false;
	for (CurrencyDefinition candidate : this.currencyPickerEntries) {
		if (candidate.id().equals(definition.id())) {
			known = true;
			break;
		}
	}
	// A definition loaded from a file is added to the picker entries, kept sorted by id. This lets
	// later id lookups, such as itemCurrencyValid, find it.
	if (!known) {
		this.currencyPickerEntries.add(definition);
		this.currencyPickerEntries.sort((left, right) -> left.id().compareTo(right.id()));
	}
	this.currencyJsonPickerOpen = false;
	this.currencyPickerOpen = false;
	this.currencyItemPickerOpen = false;
	this.requestedCurrencyJsonPath = "";
	this.showStatus(("item".equals(this.currencyPickerTarget) ? shopEditorText("item_currency.status", "Buy item currency") : "NPC shop currency JSON") + ": " + path + " -> " + currencyDisplayName(definition));
	this.currencyPickerTarget = "shop";
	this.init();
}

private void applySelectedCurrencyItem() {
	this.syncCurrencyItemSearch();
	List<InventoryItemEntry> entries = this.filteredCurrencyItemEntries();
	if (entries.isEmpty()) {
		this.showStatus(this.currencyItemPickerEntries.isEmpty() ? "No inventory items." : "No matching inventory items.");
		return;
	}
	this.currencyItemPickerIndex = clamp(this.currencyItemPickerIndex, 0, entries.size() - 1);
	InventoryItemEntry entry = entries.get(this.currencyItemPickerIndex);
	// A non-negative barterPickerIndex means the item picker was opened for a barter row. The pick
	// then goes into that draft row and not into any currency.
	if (this.barterPickerIndex >= 0) {
		JsonObject row = this.barterDraft.get(this.barterPickerIndex).getAsJsonObject();
		row.addProperty("item", entry.itemId());
		// The nbt key is removed when blank so an earlier row NBT does not remain.
		if (entry.nbt().isBlank()) row.remove("nbt"); else row.addProperty("nbt", entry.nbt());
		this.currencyItemPickerOpen = false;
		this.barterOpen = true;
		// currencyPickerTarget is left as it is, because this path never changed it.
		this.barterPickerIndex = -1;
		this.init();
		return;
	}
	if ("item".equals(this.currencyPickerTarget)) {
		ShopItem selected = this.selectedItem();
		if (selected == null || this.editingSellItems()) return;
		selected.currencyMode = ShopCurrencySpec.Mode.ITEM;
		selected.currencyKind = ShopCurrencySpec.Kind.ITEM;
		selected.currencyItem = sanitizeResource(entry.itemId());
		selected.currencyItemNbt = ShopCurrencySpec.sanitizeItemNbt(entry.nbt());
		// An item currency clears currencyId so no stale definition id is saved.
		selected.currencyId = "";
	} else {
		this.markRootCurrencyExplicit();
		this.currencyMode = "item";
		this.currency = sanitizeResource(entry.itemId());
		this.currencyItemNbt = ShopCurrencySpec.sanitizeItemNbt(entry.nbt());
		this.currencyId = "";
	}
	this.currencyItemPickerOpen = false;
	this.showStatus(("item".equals(this.currencyPickerTarget) ? shopEditorText("item_currency.status", "Buy item currency") : "NPC shop currency item") + ": " + entry.itemId());
	this.currencyPickerTarget = "shop";
	this.init();
}

/**
 * Side effect: in currency modes this.currency is overwritten with the definition icon. An unknown
 * definition or blank icon keeps the stored item, or falls back to emerald.
 */
private String resolvedCurrencyItemForSave() {
	if ("currency".equals(normalizeCurrencyMode(this.currencyMode)) || "currency_system".equals(normalizeCurrencyMode(this.currencyMode))) {
		CurrencyDefinition definition = this.selectedCurrencyDefinition();
		if (definition != null && !definition.itemIcon().isBlank()) {
			this.currency = sanitizeResource(definition.itemIcon());
			return this.currency;
		}
	}
	return sanitizeResource(firstNonBlank(this.currency, "minecraft:emerald"));
}

private String resolvedCurrencyItemNbtForSave() {
	if ("currency".equals(normalizeCurrencyMode(this.currencyMode)) || "currency_system".equals(normalizeCurrencyMode(this.currencyMode))) {
		CurrencyDefinition definition = this.selectedCurrencyDefinition();
		// The definition NBT replaces the stored NBT even when it is blank.
		if (definition != null) this.currencyItemNbt = ShopCurrencySpec.sanitizeItemNbt(definition.itemNbt());
	}
	return ShopCurrencySpec.sanitizeItemNbt(this.currencyItemNbt);
}

private void reopenSelf() {
	// savedSnapshot is passed on so unsaved-change detection still compares against the last save.
	// Selection, edit mode, scroll and undo history are copied. Picker state, searches and the
	// barter draft are not copied here.
	NpcShopEditorScreen next = new NpcShopEditorScreen(this.entityId, this.document, this.toShopDocument(), this.savedSnapshot);
	next.selectedIndex = this.selectedIndex;
	next.selectedSellIndex = this.selectedSellIndex;
	next.itemEditMode = this.itemEditMode;
	next.itemListScroll = this.itemListScroll;
	next.undoHistory.copyFrom(this.undoHistory);
	Minecraft.getInstance().gui.setScreen(next);
}

    /**
     * Copies the edit boxes into the model. The order of steps matters: the root currency is
     * captured before it is overwritten, and item fields are read only after the shop-level
     * fields.
     */
    private void syncFields()
    {
        // These are snapshots of the root currency taken before this sync. Without them the
        // legacy-preservation check below could not tell whether anything changed.
        String previousRootCurrency = currency;
        String previousRootCurrencyNbt = currencyItemNbt;
        String previousRootCurrencyId = currencyId;
        boolean wasPreservingLegacyRootCurrency = preserveLegacyRootCurrency;
        shopId = sanitize(firstNonBlank(field("shopId"), shopId, "npc_shop"));
        title = firstNonBlank(field("title"), title, "NPC Shop");
        titleTranslationKey = LorvifenGameEditorText.looksLikeTranslationKey(title);
        shopGuiSource = normalizeShopGuiSource(shopGuiSource);
        shopGuiJsonPath = normalizeShopLayout(firstNonBlank(field("shopGuiJson"), shopGuiJsonPath));
        shopGuiJsonFileName = EditorJsonViewer.fileName(shopGuiJsonPath);
        currencyMode = normalizeCurrencyMode(currencyMode);
        tradeMode = ShopDocument.normalizeTradeMode(tradeMode);
        // In currency modes the shop's payment item and NBT come from the currency definition. If
        // there is no definition, or its icon is blank, the previous item and NBT are kept.
        if ("currency".equals(currencyMode) || "currency_system".equals(currencyMode))
        {
            currencyId = sanitizeCurrencyId(firstNonBlank(field("currencyId"), currencyId));
            CurrencyDefinition currencyDefinition = selectedCurrencyDefinition();
            if (currencyDefinition != null && !currencyDefinition.itemIcon().isBlank())
            {
                currency = sanitizeResource(currencyDefinition.itemIcon());
                currencyItemNbt = ShopCurrencySpec.sanitizeItemNbt(currencyDefinition.itemNbt());
            }
        }
        else if ("item".equals(currencyMode))
        {
            currency = sanitizeResource(firstNonBlank(field("currency"), currency, "minecraft:emerald"));
            currencyItemNbt = ShopCurrencySpec.sanitizeItemNbt(rawFieldOr("currencyItemNbt", currencyItemNbt));
            currencyId = "";
        }
        else
        {
            // In any other mode only the currency id is cleared. The last payment item and NBT
            // stay as they were.
            currencyId = "";
        }
        // The legacy root currency stops being preserved only when item, NBT or id actually
        // changed. A sync that changes nothing leaves it preserved.
        if (wasPreservingLegacyRootCurrency
                && (!currency.equals(previousRootCurrency)
                || !currencyItemNbt.equals(previousRootCurrencyNbt)
                || !currencyId.equals(previousRootCurrencyId)))
        {
            markRootCurrencyExplicit();
        }
        ShopItem item = selectedItem();
        if (item == null)
        {
            return;
        }
        item.itemId = sanitizeResource(firstNonBlank(field("itemId"), item.itemId, "minecraft:stone"));
        item.name = rawFieldOr("name", item.name).trim();
        item.nameTranslationKey = LorvifenGameEditorText.looksLikeTranslationKey(item.name);
        item.price = Math.max(0, parseInt(field("price"), item.price));
        item.nbt = rawFieldOr("nbt", item.nbt).trim();
        // Sell items have no stock, restock or description. Those fields are forced to fixed
        // values, and this return skips the per-item currency and barter sync.
        if (editingSellItems())
        {
            // Clamped to 1..64, so 0 becomes 1 and 100 becomes 64.
            item.count = clamp(parseInt(field("count"), item.count), 1, 64);
            item.stock = -1;
            item.maxStock = -1;
            item.restockEnabled = false;
            item.restockIntervalTicks = 0;
            item.restockAmount = 0;
            item.nextRestockGameTime = 0L;
            item.description = "";
            return;
        }
        syncSelectedItemCurrency(item);
        item.count = clamp(parseInt(field("count"), item.count), 1, 64);
        // -1 is the lowest value allowed here. Any smaller input is raised to -1.
        item.stock = Math.max(-1, parseInt(field("stock"), item.stock));
        item.maxStock = Math.max(-1, parseInt(rawFieldOr("maxStock", String.valueOf(item.maxStock)), item.maxStock));
        item.restockIntervalTicks = Math.max(0, parseInt(rawFieldOr("restockTicks", String.valueOf(item.restockIntervalTicks)), item.restockIntervalTicks));
        item.restockAmount = Math.max(0, parseInt(rawFieldOr("restockAmount", String.valueOf(item.restockAmount)), item.restockAmount));
        // Runs after all the raw restock numbers are parsed, so it sees this sync's values.
        normalizeRestockFields(item);
        String description = rawFieldOr("description", item.description);
        // The description key is dropped only when the text was edited. An unchanged description
        // keeps its key.
        if (!description.equals(item.description))
        {
            item.descriptionKey = "";
            item.descriptionTranslationKey = LorvifenGameEditorText.looksLikeTranslationKey(description);
        }
        item.description = description;
        // Barter fields are synced only while the payment tab is shown and barter is enabled for
        // this item.
        if (shopTab == ShopTab.PAYMENT && ShopBarterCosts.enabled(item.source))
        {
            syncBarterFields();
        }
    }

    /**
     * Brings an item's currency fields into line with its mode. A null mode counts as INHERIT.
     */
    private void syncSelectedItemCurrency(ShopItem item)
    {
        if (item == null)
        {
            return;
        }
        ShopCurrencySpec.Mode mode = item.currencyMode == null ? ShopCurrencySpec.Mode.INHERIT : item.currencyMode;
        if (mode == ShopCurrencySpec.Mode.INHERIT)
        {
            item.currencyKind = ShopCurrencySpec.Kind.NONE;
            item.currencyItem = "";
            item.currencyItemNbt = "";
            item.currencyId = "";
            return;
        }
        if (mode == ShopCurrencySpec.Mode.COBBLEDOLLARS)
        {
            item.currencyKind = ShopCurrencySpec.Kind.COBBLEDOLLARS;
            item.currencyItem = "";
            item.currencyItemNbt = "";
            item.currencyId = "";
            return;
        }
        // A LEGACY item whose kind is not CURRENCY is treated as an item payment. A LEGACY item
        // with kind CURRENCY falls through below.
        if (mode == ShopCurrencySpec.Mode.ITEM || (mode == ShopCurrencySpec.Mode.LEGACY && item.currencyKind != ShopCurrencySpec.Kind.CURRENCY))
        {
            item.currencyKind = ShopCurrencySpec.Kind.ITEM;
            item.currencyItem = ShopCurrencySpec.sanitizeItemId(rawFieldOr("itemCurrencyItem", item.currencyItem));
            item.currencyItemNbt = ShopCurrencySpec.sanitizeItemNbt(rawFieldOr("itemCurrencyNbt", item.currencyItemNbt));
            item.currencyId = "";
            return;
        }
        item.currencyKind = ShopCurrencySpec.Kind.CURRENCY;
        item.currencyId = ShopCurrencySpec.sanitizeCurrencyId(rawFieldOr("itemCurrencyId", item.currencyId));
        // Only CURRENCY mode refreshes the icon and NBT from the definition, and a missing
        // definition blanks them. LEGACY currency items keep their stored icon and NBT.
        if (mode == ShopCurrencySpec.Mode.CURRENCY)
        {
            CurrencyDefinition definition = selectedItemCurrencyDefinition(item);
            item.currencyItem = definition == null ? "" : ShopCurrencySpec.sanitizeItemId(definition.itemIcon());
            item.currencyItemNbt = definition == null ? "" : ShopCurrencySpec.sanitizeItemNbt(definition.itemNbt());
        }
    }

    private String itemListModeLabel()
    {
        return "page".equals(ShopDocument.normalizeItemListMode(itemListMode))
                ? LorvifenGameEditorText.translate("lorvifen.editor.labels.page_fb0627")
                : LorvifenGameEditorText.translate("lorvifen.editor.labels.scroll_090a3c");
    }

    private String tradeModeLabel()
    {
        return switch (ShopDocument.normalizeTradeMode(tradeMode))
        {
            case "sell_only" -> LorvifenGameEditorText.translate("lorvifen.editor.labels.sell_only_982e3a");
            case "buy_sell" -> LorvifenGameEditorText.translate("lorvifen.editor.labels.buy_sell_cc4fbf");
            default -> LorvifenGameEditorText.translate("lorvifen.editor.labels.buy_only_3cd126");
        };
    }

    /**
     * With an entity id of 0 or more, the document goes to that entity over the network and the
     * snapshot is taken at send time. With a negative id, it is written as a JSON file instead.
     */
    private void saveShop()
    {
        if (currentShopSaveProtected())
        {
            showStatus("Default NPC shop JSON is read-only. Use Save As.");
            return;
        }
        // This validation also runs syncFields, so the document is built from the current box
        // values.
        if (!validatePaymentNbt())
        {
            return;
        }
        if (entityId >= 0)
        {
            LorvifenGameEditorNetwork.saveShop(entityId, toShopDocument());
            savedSnapshot = currentSnapshot();
            showStatus("NPC shop save sent.");
        }
        else
        {
            saveShopJson();
        }
    }

    private boolean currentShopSaveProtected()
    {
        // Protected if the loaded file was a protected default, or if the file named by the
        // current shop id is one.
        return loadedShopSaveProtected || ServerJsonStorage.isProtectedDefault("npc_shop", sanitize(shopId) + ".json");
    }

    // A path is protected if either its full relative path or its bare file name is a default shop.
    private boolean protectedShopPath(String path)
    {
        if (path == null || path.isBlank())
        {
            return false;
        }
        String normalized = path.replace('\\', '/');
        int slash = normalized.lastIndexOf('/');
        String fileName = slash >= 0 ? normalized.substring(slash + 1) : normalized;
        return ServerJsonStorage.isProtectedDefault("npc_shop", normalized)
                || ServerJsonStorage.isProtectedDefault("npc_shop", fileName);
    }

    /**
     * Validates again, which re-syncs shopId before the file name is derived from it.
     */
    private void saveShopJson()
    {
        if (!validatePaymentNbt())
        {
            return;
        }
        String file = sanitize(shopId) + ".json";
        if (currentShopSaveProtected() || ServerJsonStorage.isProtectedDefault("npc_shop", file))
        {
            showStatus("Default NPC shop JSON is read-only. Use Save As.");
            return;
        }
        EditorSessionMemory.rememberJsonSourceForActive("npc_shop", file, "");
        pendingJsonSavePath = file;
        // Stored as pending here. savedSnapshot is not touched by this method.
        pendingJsonSaveSnapshot = currentSnapshot();
        showStatus("Saving NPC shop: " + file);
        jsonPipeline.save("npc_shop", file, GSON.toJson(toJson()));
    }

    /**
     * The name falls back in order: argument, Save As box, current id, then "npc_shop".
     */
    private void saveShopJsonAs(String name)
    {
        try
        {
            if (!validatePaymentNbt())
            {
                return;
            }
            shopId = sanitize(firstNonBlank(name, shopSaveAsName, shopId, "npc_shop"));
            shopSaveAsName = shopId;
            EditBox idBox = boxes.get("shopId");
            if (idBox != null) setBoxValue(idBox, shopId);
            // Clears the loaded-file protection so a default can be saved under a new name. A new
            // name that is itself a protected default is still refused in saveShopJson.
            loadedShopSaveProtected = false;
            saveShopJson();
            shopSaveAsOpen = false;
            init();
        }
        catch (RuntimeException ex)
        {
            showStatus("NPC shop Save As failed: " + ex.getMessage());
        }
    }

    /**
     * Syncs first, then checks product NBT and barter, then sell NBT, then shop payment NBT, then
     * per-product payment NBT. It stops at the first failure. Non-blank payment NBT is rewritten
     * in canonical form as a side effect.
     */
    private boolean validatePaymentNbt()
    {
        syncFields();
        for (ShopItem item : items)
        {
            if (!ShopItemFactory.isValidNbt(item.nbt))
            {
                showStatus(shopEditorText("item_currency.invalid_nbt", "Invalid NBT"));
                return false;
            }
            if (ShopBarterCosts.enabled(item.source) && !ShopBarterCosts.valid(item.source))
            {
                showStatus(shopEditorText("barter.invalid", "Invalid required items"));
                return false;
            }
        }
        for (ShopItem item : sellItems)
        {
            if (!ShopItemFactory.isValidNbt(item.nbt))
            {
                showStatus(shopEditorText("item_currency.invalid_nbt", "Invalid NBT"));
                return false;
            }
        }
        if (!ShopItemFactory.isValidNbt(currencyItemNbt))
        {
            showStatus(shopEditorText("item_currency.invalid_nbt", "Invalid payment NBT") + ": shop");
            return false;
        }
        if (!currencyItemNbt.isBlank())
        {
            // Canonicalized only after it passed the validity check above.
            currencyItemNbt = ShopItemFactory.canonicalNbt(currencyItemNbt);
        }
        for (int i = 0; i < items.size(); i++)
        {
            ShopItem item = items.get(i);
            if (item != null && !ShopItemFactory.isValidNbt(item.currencyItemNbt))
            {
                showStatus(shopEditorText("item_currency.invalid_nbt", "Invalid payment NBT")
                        + ": " + firstNonBlank(item.productId, "item_" + (i + 1)));
                return false;
            }
            if (item != null && !item.currencyItemNbt.isBlank())
            {
                item.currencyItemNbt = ShopItemFactory.canonicalNbt(item.currencyItemNbt);
            }
        }
        return true;
    }

    private void refreshShopLoadFiles()
    {
        // The old entries are dropped before the request is made.
        shopLoadFiles.clear();
        jsonPipeline.requestList("npc_shop");
    }

    private void refreshShopGuiFiles()
    {
        shopGuiFiles.clear();
        jsonPipeline.requestList("gui");
    }

    /**
     * null becomes "" and backslashes become slashes. One leading display-gui prefix is stripped,
     * so a prefixed path and a bare relative path normalize alike. "default_shop_gui.json" is
     * passed as the fallback.
     */
    private static String normalizeShopLayout(String raw)
    {
        String value = raw == null ? "" : raw.trim().replace('\\', '/');
        String prefix = LorvifenEditorPaths.display("gui") + "/";
        if (value.startsWith(prefix))
        {
            value = value.substring(prefix.length());
        }
        return EditorJsonViewer.normalizeRelativeJsonPath(value, "default_shop_gui.json");
    }

    private List<EditorFileRows.Row<Path>> shopGuiRows()
    {
        String query = rawFieldOr("shopGuiSearch", shopGuiSearch).trim();
        // With path choices on and no query, the rows are breadcrumbs. Rows with a null item are
        // folders.
        if (shopGuiPathChoices && query.isEmpty())
        {
            return EditorFileRows.crumbs(shopGuiFolder, "gui").stream()
                    .map(crumb -> new EditorFileRows.Row<Path>(crumb.path(), crumb.label(), null))
                    .toList();
        }
        return EditorFileRows.browse(shopGuiFiles, file -> file.toString().replace('\\', '/'), file -> "", shopGuiFolder, query);
    }

    private void syncShopGuiQuery()
    {
        String query = rawFieldOr("shopGuiSearch", shopGuiSearch).trim();
        // Does nothing unless the query changed. A change clears the selection and leaves
        // path-choice mode.
        if (query.equals(shopGuiSearch))
        {
            return;
        }
        shopGuiSearch = query;
        shopGuiPathChoices = false;
        shopGuiSelectedPath = "";
        if (completeLists.containsKey("shop-gui"))
        {
            completeLists.get("shop-gui").reset();
        }
    }

    private void chooseShopGuiRow(int row)
    {
        List<EditorFileRows.Row<Path>> rows = shopGuiRows();
        // Out-of-range rows are ignored. Folder rows navigate; file rows only select.
        if (row < 0 || row >= rows.size())
        {
            return;
        }
        EditorFileRows.Row<Path> selected = rows.get(row);
        if (selected.item() == null)
        {
            navigateShopGuiFolder(selected.path());
        }
        else
        {
            shopGuiSelectedPath = selected.path();
        }
    }

    private Path selectedShopGuiFile()
    {
        // Resolved against the current rows. A selection hidden by the filter yields null.
        return shopGuiRows().stream()
                .filter(row -> row.item() != null && row.path().equals(shopGuiSelectedPath))
                .map(EditorFileRows.Row::item)
                .findFirst()
                .orElse(null);
    }

    private void navigateShopGuiFolder(String folder)
    {
        shopGuiFolder = folder;
        shopGuiPathChoices = false;
        resetShopGuiBrowser();
    }

    private void resetShopGuiBrowser()
    {
        shopGuiSearch = "";
        shopGuiSelectedPath = "";
        shopGuiScroll = 0;

        EditBox filter = boxes.get("shopGuiSearch");
        if (filter != null)
        {
            filter.setValue("");
        }
        if (completeLists.containsKey("shop-gui"))
        {
            completeLists.get("shop-gui").reset();
        }
    }

    private void drawShopGuiPathControls(GuiGraphicsExtractor graphics, EditorFlyoutUi.LoadLayout layout)
    {
        List<EditorFileRows.Crumb> crumbs = EditorFileRows.crumbs(shopGuiFolder, "gui");
        int x = layout.extensionX();
        int y = layout.extensionY();
        String parent = "\u2191 " + LorvifenGameEditorText.translate("screen.lorvifen_rpg_maker.npc_basic.texture_picker.parent");
        // Targets the crumb before the last one, and Math.max keeps index 0 when only one crumb
        // exists. The button is disabled when the folder is already "".
        x = shopGuiPathButton(graphics, x, y, parent, !shopGuiFolder.isEmpty(), () -> navigateShopGuiFolder(crumbs.get(Math.max(0, crumbs.size() - 2)).path()));
        int buttonGap = 4;
        // The path bar takes the width left from x to the right edge of the extension, minus the
        // gap.
        filePathBar.layout(font, x + buttonGap, y, layout.extensionX() + layout.extensionWidth() - x - buttonGap, "gui", shopGuiFolder, this::navigateShopGuiFolder);
    }

    private int shopGuiPathWidth(String label)
    {
        // The width is at least 24, otherwise the text width plus 16.
        return EditorControlStyle.actionWidth(label, Math.max(24, font.width(label) + 16));
    }

    /**
     * An enabled button registers a clickable overlay. A disabled one is only drawn. Either way it
     * returns the next x, leaving a 4-pixel gap.
     */
    private int shopGuiPathButton(GuiGraphicsExtractor graphics, int x, int y, String label, boolean enabled, Runnable action)
    {
        int width = shopGuiPathWidth(label);
        if (enabled)
        {
            addOverlayButtonRect(x, y, width, 20, label, action);
        }
        else
        {
            EditorFormStyle.draw(graphics, font, x, y, width, 20, label, EditorFormStyle.Role.ACTION, false, false, false);
        }
        return x + width + 4;
    }

    /**
     * The match is case-insensitive on the file name or the slash-normalized path, and a blank
     * search matches everything. It returns indices into shopLoadFiles.
     */
    private List<Integer> filteredShopLoadIndices()
    {
        String search = rawFieldOr("shopLoadSearch", shopLoadSearch).trim().toLowerCase(Locale.ROOT);
        List<Integer> indices = new ArrayList<>();
        for (int i = 0; i < shopLoadFiles.size(); i++)
        {
            Path file = shopLoadFiles.get(i);
            // getFileName can be null, and then the whole path string is used.
            String name = file.getFileName() == null ? file.toString() : file.getFileName().toString();
            String path = file.toString().replace('\\', '/');
            if (search.isBlank()
                    || name.toLowerCase(Locale.ROOT).contains(search)
                    || path.toLowerCase(Locale.ROOT).contains(search))
            {
                indices.add(i);
            }
        }
        return indices;
    }

    private boolean beginShopLoadScrollbarDrag(double mouseX, double mouseY)
    {
        if (!shopLoadOpen)
        {
            return false;
        }
        EditorFlyoutUi.LoadLayout layout = EditorJsonViewer.layout(editorWidth(), editorHeight());
        List<Integer> visible = filteredShopLoadIndices();
        // Built from the filtered count so the scrollbar matches what is listed. The grab offset
        // keeps the thumb from jumping under the cursor.
        EditorFlyoutUi.Scrollbar scrollbar = EditorJsonViewer.scrollbar(layout, visible.size(), shopLoadScroll);
        if (!scrollbar.contains(mouseX, mouseY))
        {
            return false;
        }
        shopLoadScrollbarDragging = true;
        shopLoadScrollbarGrabOffsetY = scrollbar.grabOffset(mouseY);
        updateShopLoadScrollFromMouse(mouseY);
        return true;
    }

    private void updateShopLoadScrollFromMouse(double mouseY)
    {
        EditorFlyoutUi.LoadLayout layout = EditorJsonViewer.layout(editorWidth(), editorHeight());
        int visibleCount = filteredShopLoadIndices().size();
        shopLoadScroll = EditorJsonViewer.scrollFromMouse(layout, visibleCount, mouseY, shopLoadScrollbarGrabOffsetY);
    }

    private boolean beginShopGuiScrollbarDrag(double mouseX, double mouseY)
    {
        if (!shopGuiPickerOpen)
        {
            return false;
        }
        EditorFlyoutUi.LoadLayout layout = EditorJsonViewer.layout(editorWidth(), editorHeight());
        int totalItems = shopGuiRows().size();
        EditorFlyoutUi.Scrollbar scrollbar = EditorJsonViewer.scrollbar(layout, totalItems, shopGuiScroll);
        if (!scrollbar.contains(mouseX, mouseY))
        {
            return false;
        }
        shopGuiScrollbarDragging = true;
        shopGuiScrollbarGrabOffsetY = scrollbar.grabOffset(mouseY);
        updateShopGuiScrollFromMouse(mouseY);
        return true;
    }

    private void updateShopGuiScrollFromMouse(double mouseY)
    {
        EditorFlyoutUi.LoadLayout layout = EditorJsonViewer.layout(editorWidth(), editorHeight());
        int totalItems = shopGuiRows().size();
        shopGuiScroll = EditorJsonViewer.scrollFromMouse(layout, totalItems, mouseY, shopGuiScrollbarGrabOffsetY);
    }

    private void loadSelectedShopJson()
    {
        if (shopLoadFiles.isEmpty())
        {
            showStatus("No NPC shop files to load.");
            return;
        }
        // Clamped because the list may have shrunk since the index was set. The index points into
        // shopLoadFiles, not into the filtered list.
        shopLoadIndex = clamp(shopLoadIndex, 0, shopLoadFiles.size() - 1);
        Path file = shopLoadFiles.get(shopLoadIndex);
        jsonPipeline.requestLoad("npc_shop", file.toString().replace('\\', '/'));
    }

    private void deleteSelectedShopJson()
    {
        if (shopLoadFiles.isEmpty())
        {
            showStatus("No NPC shop files to delete.");
            return;
        }
        shopLoadIndex = clamp(shopLoadIndex, 0, shopLoadFiles.size() - 1);
        Path file = shopLoadFiles.get(shopLoadIndex);
        // Only the bare file name is checked against protected defaults here.
        if (ServerJsonStorage.isProtectedDefault("npc_shop", file.getFileName() == null ? file.toString() : file.getFileName().toString()))
        {
            showStatus("Default NPC shop JSON cannot be deleted.");
            return;
        }
        promptDeleteJson(file, "shop");
    }
    private void promptDeleteShopJson() {
        deleteSelectedShopJson();
    }

    /**
     * This only opens the confirmation step and deletes nothing. The label falls back to the whole
     * path when the path has no file-name part.
     */
    private void promptDeleteJson(Path file, String kind) {
        if (file == null) {
            showStatus("No JSON file selected.");
            return;
        }
        deleteConfirmPath = file;
        deleteConfirmKind = kind;
        deleteConfirmLabel = file.getFileName() == null ? file.toString() : file.getFileName().toString();
        deleteConfirmOpen = true;
    }

    private void deleteSelectedShopJsonConfirmed(Path file) {
        if (file == null) {
            showStatus("No NPC shop files to delete.");
            return;
        }
        // Protected defaults are matched by file name only, so the same name in another folder is
        // also refused.
        if (ServerJsonStorage.isProtectedDefault("npc_shop", file.getFileName() == null ? file.toString() : file.getFileName().toString())) {
            showStatus("Default NPC shop JSON cannot be deleted.");
            init();
            return;
        }
        // Paths are sent with forward slashes so Windows separators still match the server's
        // entries.
        this.jsonPipeline.delete("npc_shop", file.toString().replace('\\', '/'));
        // The local list drops the entry at once, before the server confirms the delete.
        shopLoadFiles.removeIf(path -> path.toString().replace('\\', '/').equals(file.toString().replace('\\', '/')));
        // Math.max(0, ...) keeps the upper bound at zero or above, so an emptied list leaves the
        // index at 0.
        shopLoadIndex = clamp(shopLoadIndex, 0, Math.max(0, shopLoadFiles.size() - 1));
        showStatus("NPC shop delete requested: " + file.getFileName());
        init();
    }

    private void applySelectedShopGuiJson() {
        Path file = selectedShopGuiFile();
        if (file == null) {
            return;
        }
        String selectedPath = file.toString().replace('\\', '/');
        // The path is recorded first so that receiveServerJsonData accepts GUI data only for this
        // request. The selection changes only after the file passes the NPC shop GUI type check.
        requestedShopGuiJsonPath = selectedPath;
        showStatus("Validating shop GUI: " + selectedPath);
        this.jsonPipeline.requestLoad("gui", selectedPath);
    }

    private void applyShopGuiSelection(String selectedPath) {
        // Reached only from a validated "gui" reply. Clearing the pending path keeps later GUI
        // data from being applied again.
        shopGuiJsonPath = normalizeShopLayout(selectedPath);
        shopGuiJsonFileName = EditorJsonViewer.fileName(shopGuiJsonPath);
        shopGuiSource = "custom";
        shopGuiPickerOpen = false;
        requestedShopGuiJsonPath = "";
        showStatus("Selected shop GUI: " + shopGuiJsonPath);
        init();
    }

    private void deleteSelectedShopGuiJson() {
        Path file = selectedShopGuiFile();
        if (file == null) {
            return;
        }
        promptDeleteJson(file, "gui");
    }

    private void promptDeleteShopGuiJson() {
        deleteSelectedShopGuiJson();
    }

    private void deleteSelectedShopGuiJsonConfirmed(Path file) {
        if (file == null) {
            showStatus("No GUI JSON files to delete.");
            return;
        }
        this.jsonPipeline.delete("gui", file.toString().replace('\\', '/'));
        shopGuiFiles.removeIf(path -> path.toString().replace('\\', '/').equals(file.toString().replace('\\', '/')));
        showStatus("GUI delete requested: " + file.getFileName());
        init();
    }

    @Override
    public void receiveServerJsonList(String kind, List<String> entries) {
        if (!isServerJsonKind(kind)) {
            return;
        }
        // A null list is treated as empty, which clears the local list.
        List<String> safeEntries = entries == null ? List.of() : entries;
        if ("npc_shop".equals(kind)) {
            shopLoadFiles.clear();
            for (String entry : safeEntries) {
                shopLoadFiles.add(Path.of(entry));
            }
            shopLoadIndex = clamp(shopLoadIndex, 0, Math.max(0, shopLoadFiles.size() - 1));
            // The screen is rebuilt only while the matching picker is open. Otherwise the list is
            // just stored for later.
            if (shopLoadOpen) {
                init();
            }
        } else if ("gui".equals(kind)) {
            shopGuiFiles.clear();
            for (String entry : safeEntries) {
                shopGuiFiles.add(Path.of(entry));
            }
            if (shopGuiPickerOpen) {
                init();
            }
        } else if ("currency".equals(kind)) {
            currencyJsonFiles.clear();
            for (String entry : safeEntries) {
                currencyJsonFiles.add(Path.of(entry));
            }
            // Currency files are sorted case-insensitively. Shop and GUI files keep the order the
            // server sent.
            currencyJsonFiles.sort(Comparator.comparing(path -> path.toString().toLowerCase(Locale.ROOT)));
            currencyJsonPickerIndex = clamp(currencyJsonPickerIndex, 0, Math.max(0, currencyJsonFiles.size() - 1));
            if (currencyJsonPickerOpen) {
                init();
            }
        }
    }

    @Override
    public void receiveServerJsonLoadResult(long requestId, String kind, String path, boolean success, String json,
            String message) {
        // Successful loads are ignored here, because their content arrives through
        // receiveServerJsonData.
        if (!success && ("npc_shop".equals(kind) || "gui".equals(kind) || "currency".equals(kind)
                || "currency_index".equals(kind) || "settings".equals(kind))) {
            // A failed load clears the matching pending request so a later response is not mistaken for it.
            if ("gui".equals(kind)) {
                requestedShopGuiJsonPath = "";
            } else if ("currency".equals(kind)) {
                requestedCurrencyJsonPath = "";
            }
            showStatus("JSON load failed: " + errorDetail(message));
            return;
        }
    }

    @Override
    public void receiveServerJsonSaveResult(long requestId, String kind, String path, boolean success, String message) {
        // A save result is matched by kind and by path, with slashes normalized and case ignored.
        // Results for other paths fall through untouched.
        if ("npc_shop".equals(kind) && (path == null ? "" : path).replace('\\', '/')
                .equalsIgnoreCase(pendingJsonSavePath.replace('\\', '/'))) {
            // Both values are copied before the pending fields are cleared.
            String savedPath = pendingJsonSavePath;
            String snapshot = pendingJsonSaveSnapshot;
            pendingJsonSavePath = "";
            pendingJsonSaveSnapshot = "";
            if (success) {
                // The saved baseline is the text that was sent, not the current draft. Edits made
                // while the save was in flight therefore still show as unsaved.
                savedSnapshot = snapshot;
                showStatus("Saved NPC shop: " + savedPath);
            } else {
                showStatus("NPC shop save failed: " + errorDetail(message));
            }
            return;
        }
    }

    @Override
    public void receiveServerJsonData(String kind, String path, String json) {
        if ("settings".equals(kind)) {
            editorDefaults = EditorDefaultSettings.fromJson(json);
            EditorDefaultSettings.setClientRoot(editorDefaults);
            // Records that server defaults have arrived.
            serverDefaultsRequested = true;
            // Only an untouched new draft picks up the server's default currency.
            if (savedSnapshot.equals(currentSnapshot()) && shopDraftLooksNew()
                    && !"currency_system".equals(currencyMode) && !"numismatics".equals(currencyMode)) {
                applyDefaultCurrencyToDraft();
                // The snapshot is taken again so the applied default currency does not count as an
                // unsaved edit.
                savedSnapshot = currentSnapshot();
                init();
            }
            return;
        }
        if ("npc_shop".equals(kind)) {
            try {
                loadShop(ShopDocument.fromJson(json));
                loadedShopSaveProtected = protectedShopPath(path);
                shopLoadOpen = false;
                // A loaded shop becomes the clean baseline, and the undo history restarts from it.
                savedSnapshot = currentSnapshot();
                undoHistory.reset(savedSnapshot);
                EditorSessionMemory.rememberJsonSourceForActive("npc_shop", path, "");
                showStatus("Loaded server NPC shop: " + path);
                init();
            } catch (RuntimeException e) {
                // Any RuntimeException from parsing or loading is reported only as a status
                // message.
                showStatus("Server NPC shop load failed: " + e.getMessage());
            }
        } else if ("gui".equals(kind)) {
            String cleanPath = path == null ? "" : path.trim().replace('\\', '/');
            // GUI data that does not answer the pending request is dropped.
            if (requestedShopGuiJsonPath.isBlank() || !requestedShopGuiJsonPath.equals(cleanPath)) {
                return;
            }
            if (!EditorJsonViewer.matchesGuiTypeJson(json, "npc_shop")) {
                requestedShopGuiJsonPath = "";
                showStatus("Selected GUI JSON is not an NPC Shop GUI: " + cleanPath);
                return;
            }
            applyShopGuiSelection(cleanPath);
        } else if ("currency".equals(kind)) {
            String cleanPath = path == null ? "" : path.trim().replace('\\', '/');
            // With no pending request, any currency data is accepted. With one pending, only data
            // for that path is accepted.
            if (!requestedCurrencyJsonPath.isBlank() && !requestedCurrencyJsonPath.equals(cleanPath)) {
                return;
            }
            try {
                JsonObject root = GSON.fromJson(json, JsonObject.class);
                applyCurrencyJsonDefinition(cleanPath, root);
            } catch (RuntimeException e) {
                requestedCurrencyJsonPath = "";
                showStatus("Server currency JSON load failed: " + e.getMessage());
            }
        } else if ("currency_index".equals(kind)) {
            // The picker is emptied before parsing, so a parse failure leaves it empty.
            currencyPickerEntries.clear();
            List<String> definitionJsons = new ArrayList<>();
            try {
                JsonObject root = GSON.fromJson(json, JsonObject.class);
                JsonArray files = root == null ? new JsonArray() : ShopDocument.array(root, "files");
                for (JsonElement element : files) {
                    if (element != null && element.isJsonObject()) {
                        JsonObject entry = element.getAsJsonObject();
                        JsonObject definitionJson = ShopDocument.object(entry, "json");
                        String definitionText = GSON.toJson(definitionJson);
                        CurrencyDefinition definition = CurrencyDefinition.fromJson(definitionText);
                        // Entries whose JSON gives no definition are skipped. definitionJsons
                        // holds only the texts of accepted definitions.
                        if (definition != null) {
                            currencyPickerEntries.add(definition);
                            definitionJsons.add(definitionText);
                        }
                    }
                }
                // The overlay gets the definitions in index order. The sort below changes only the
                // picker.
                CurrencyHudOverlay.update(CurrencyHudOverlay.snapshot(), definitionJsons, false);
                currencyPickerEntries.sort(Comparator.comparing(CurrencyDefinition::id));
                currencyPickerIndex = clamp(currencyPickerIndex, 0, Math.max(0, currencyPickerEntries.size() - 1));
                // refreshLegacyRootCurrencyPresentation() is the left operand, so it always runs,
                // even when the picker is already open.
                if (refreshLegacyRootCurrencyPresentation() || currencyPickerOpen) {
                    init();
                }
            } catch (RuntimeException e) {
                showStatus("Server currency list failed: " + e.getMessage());
            }
        }
    }

    private boolean isServerJsonKind(String kind) {
        return "npc_shop".equals(kind) || "gui".equals(kind) || "currency".equals(kind);
    }

    private static String errorDetail(String message) {
        // Null or blank messages become "unknown error".
        return message != null && !message.isBlank() ? message.trim() : "unknown error";
    }

    /**
     * Copies the document so the caller's object is never changed. Null loads the defaults.
     */
    private void loadShop(ShopDocument document) {
        itemDetailsScroll = 0;
        ShopDocument source = document == null ? ShopDocument.defaults() : document.copy();
        JsonObject root = source.root();
        sourceRoot = root.deepCopy();
        // A missing id or title keeps the current value, and falls back to the literal only when
        // that is blank too.
        shopId = firstNonBlank(ShopDocument.string(root, "id", ""), shopId, "npc_shop");
        title = firstNonBlank(ShopDocument.string(root, "title", ""), title, "NPC Shop");
        // A title that looks like a translation key is treated as one even without the flag.
        titleTranslationKey = ShopDocument.boolValue(root, "titleTranslationKey", false)
                || LorvifenGameEditorText.looksLikeTranslationKey(title);
        // currencyItem wins over currency.
        currency = firstNonBlank(ShopDocument.string(root, "currencyItem", ""), ShopDocument.string(root, "currency", ""), currency, "minecraft:emerald");
        JsonObject shopGui = ShopDocument.object(root, "shopDefaultGui");
        shopGuiSource = normalizeShopGuiSource(ShopDocument.string(shopGui, "guiSource", "default"));
        shopGuiJsonPath = normalizeShopLayout(firstNonBlank(
                ShopDocument.string(shopGui, "guiJsonPath", ""),
                ShopDocument.string(shopGui, "guiJsonFileName", "")));
        shopGuiJsonFileName = EditorJsonViewer.fileName(shopGuiJsonPath);
        // An explicit tradeMode wins. Otherwise it is derived from buyEnabled (default true) and
        // sellEnabled (default false).
        tradeMode = ShopDocument.normalizeTradeMode(ShopDocument.string(root, "tradeMode",
                ShopDocument.tradeModeFromBooleans(ShopDocument.boolValue(root, "buyEnabled", true), ShopDocument.boolValue(root, "sellEnabled", false))));
        JsonObject display = ShopDocument.object(root, "display");
        itemDescriptionEnabled = ShopDocument.boolValue(display, "itemDescription", true);
        itemSearchEnabled = ShopDocument.boolValue(display, "itemSearchBar", true);
        itemListMode = ShopDocument.normalizeItemListMode(ShopDocument.string(display, "itemListMode", "scroll"));
        restockTimeMode = ShopRestockClock.of(source);
        ShopCurrencySpec rootCurrency = ShopCurrencySpec.parseRoot(root);
        currencyItemNbt = ShopCurrencySpec.sanitizeItemNbt(rootCurrency.itemNbt());
        preserveLegacyRootCurrency = rootCurrency.mode() == ShopCurrencySpec.Mode.LEGACY;
        legacyRootCurrencyId = preserveLegacyRootCurrency ? rootCurrency.currencyId() : "";
        // The currency index loads asynchronously. On a first load the lookups below may find no
        // definition until the index arrives.
        if (currencyPickerEntries.isEmpty()) {
            this.jsonPipeline.requestLoad("currency_index", "");
        }
        CurrencyDefinition definition = rootCurrency.kind() == ShopCurrencySpec.Kind.CURRENCY
                ? editorCurrencyDefinitionById(rootCurrency.currencyId()) : null;
        if (definition == null && rootCurrency.mode() == ShopCurrencySpec.Mode.LEGACY
                && rootCurrency.kind() == ShopCurrencySpec.Kind.ITEM) {
            definition = editorCurrencyDefinitionByItem(currency, currencyItemNbt);
        }
        // LEGACY mode counts as a virtual currency only when a matching definition was found.
        boolean virtualCurrency = rootCurrency.kind() == ShopCurrencySpec.Kind.CURRENCY
                || (rootCurrency.mode() == ShopCurrencySpec.Mode.LEGACY && definition != null);
        if (rootCurrency.kind() == ShopCurrencySpec.Kind.COBBLEDOLLARS) {
            currencyMode = "cobbledollars";
            currencyId = "";
        } else if (virtualCurrency) {
            currencyMode = "currency";
            currencyId = definition == null
                    ? rootCurrency.currencyId()
                    : definition.id();
            // A definition with an icon replaces the root currency item and NBT for display.
            if (definition != null && !definition.itemIcon().isBlank()) {
                currency = sanitizeResource(definition.itemIcon());
                currencyItemNbt = ShopCurrencySpec.sanitizeItemNbt(definition.itemNbt());
            }
        } else {
            currencyMode = "item";
            currencyId = "";
        }
        // These modes are checked last, so they override the kind-based choice above.
        if (rootCurrency.mode() == ShopCurrencySpec.Mode.CURRENCY_SYSTEM) {
            currencyMode = "currency_system";
            currencyId = rootCurrency.currencyId();
        }
        if (rootCurrency.mode() == ShopCurrencySpec.Mode.NUMISMATICS) {
            currencyMode = "numismatics";
            currencyId = "";
        }

        items.clear();
        JsonArray array = source.items();
        for (int i = 0; i < array.size(); i++) {
            if (array.get(i).isJsonObject()) {
                JsonObject item = array.get(i).getAsJsonObject();
                JsonObject restock = ShopDocument.object(item, "restock");
                // Stock values below -1 are raised to -1. A missing maxStock defaults to this
                // stock.
                int stock = Math.max(-1, ShopDocument.intValue(item, "stock", -1));
                ShopCurrencySpec itemCurrency = ShopCurrencySpec.parseItem(item);
                items.add(new ShopItem(
                        ShopDocument.string(item, "productId", ""),
                        sanitizeResource(ShopDocument.string(item, "item", "minecraft:stone")),
                        clamp(ShopDocument.intValue(item, "count", 1), 1, 64),
                        Math.max(0, ShopDocument.intValue(item, "price", 0)),
                        stock,
                        Math.max(-1, ShopDocument.intValue(item, "maxStock", stock)),
                        ShopDocument.boolValue(restock, "enabled", false),
                        Math.max(0, ShopDocument.intValue(restock, "intervalTicks", 0)),
                        ShopRestockService.restockAmount(item),
                        Math.max(0L, ShopDocument.longValue(restock, "nextGameTime", 0L)),
                        ShopDocument.string(item, "action", ""),
                        ShopDocument.string(item, "nbt", ""),
                        ShopDocument.string(item, "name", ""),
                        ShopDocument.boolValue(item, "nameTranslationKey", false),
                        "",
                        firstNonBlank(
                                ShopDocument.string(item, "descriptionKey", ""),
                                ShopDocument.string(item, "description", ""),
                                ShopDocument.string(item, "text", "")),
                        itemCurrency.mode(), itemCurrency.kind(), itemCurrency.itemId(), itemCurrency.itemNbt(),
                        itemCurrency.currencyId(), item
                ));
            }
        }

        sellItems.clear();
        JsonArray sellArray = source.sellItems();
        for (int i = 0; i < sellArray.size(); i++) {
            if (sellArray.get(i).isJsonObject()) {
                JsonObject item = sellArray.get(i).getAsJsonObject();
                // Sell entries never carry stock, restock, action or description, and they always
                // inherit the shop currency.
                sellItems.add(new ShopItem(
                        ShopDocument.string(item, "productId", ""),
                        sanitizeResource(ShopDocument.string(item, "item", "minecraft:stone")),
                        clamp(ShopDocument.intValue(item, "count", 1), 1, 64),
                        Math.max(0, ShopDocument.intValue(item, "price", 0)),
                        -1,
                        -1,
                        false,
                        0,
                        0,
                        0L,
                        "",
                        ShopDocument.string(item, "nbt", ""),
                        ShopDocument.string(item, "name", ""),
                        ShopDocument.boolValue(item, "nameTranslationKey", false),
                        "",
                        "",
                        ShopCurrencySpec.Mode.INHERIT, ShopCurrencySpec.Kind.NONE, "", "",
                        "", item
                ));
            }
        }
        selectedIndex = clamp(selectedIndex, 0, items.size() - 1);
        selectedSellIndex = clamp(selectedSellIndex, 0, sellItems.size() - 1);
    }

    /**
     * syncFields() runs before the reset overwrites the fields.
     */
    private void resetShopDraft() {
        syncFields();
        loadShop(ShopDocument.defaults());
        // Defaults are not a loaded file, so save protection is lifted.
        loadedShopSaveProtected = false;
        // Applied after loadShop so the configured default currency replaces the built-in one.
        applyDefaultCurrencyToDraft();
        selectedIndex = 0;
        itemListScroll = 0;
        shopLoadOpen = false;
        shopSaveAsOpen = false;
        shopGuiPickerOpen = false;
        shopPreviewOpen = false;
        currencyModeFlyoutOpen = false;
        currencyPickerOpen = false;
        currencyJsonPickerOpen = false;
        currencyItemPickerOpen = false;
        deleteConfirmOpen = false;
        // Save-as is prefilled with the default shop id.
        shopSaveAsName = shopId;
        showStatus("NPC shop draft reset to defaults.");
        init();
    }

    private ShopDocument toShopDocument() {
        // Going through JSON text gives a document that shares no objects with the tree from
        // toJson().
        return ShopDocument.fromJson(GSON.toJson(toJson()));
    }

    private JsonObject toJson() {
        // The copy keeps every key the editor doesn't manage. The fields below overwrite only the
        // keys they own, so the stored source is never mutated.
        JsonObject root = sourceRoot == null ? new JsonObject() : sourceRoot.deepCopy();
        String resolvedCurrency = resolvedCurrencyItemForSave();
        String resolvedCurrencyNbt = resolvedCurrencyItemNbtForSave();
        root.addProperty("type", "npc_shop");
        root.addProperty("schemaVersion", 2);
        root.addProperty("id", sanitize(shopId));
        root.addProperty("title", title);
        root.addProperty("titleTranslationKey", titleTranslationKey || LorvifenGameEditorText.looksLikeTranslationKey(title));
        root.addProperty("currency", resolvedCurrency);
        root.addProperty("currencyItem", resolvedCurrency);
        if (resolvedCurrencyNbt.isBlank()) {
            root.remove("currencyItemNbt");
        } else {
            root.addProperty("currencyItemNbt", resolvedCurrencyNbt);
        }
        // Legacy mode drops currencyType and writes back only the original root currencyId, or
        // removes it when blank.
        if (preserveLegacyRootCurrency) {
            root.remove("currencyType");
            if (legacyRootCurrencyId.isBlank()) {
                root.remove("currencyId");
            } else {
                root.addProperty("currencyId", legacyRootCurrencyId);
            }
        } else {
            root.addProperty("currencyType", normalizeCurrencyMode(currencyMode));
            // Only the two currency-system modes carry an id. Every other mode writes an empty
            // string.
            root.addProperty("currencyId", "currency".equals(currencyMode) || "currency_system".equals(currencyMode) ? currencyId : "");
        }
        // The mode is normalized once, so tradeMode, buyEnabled and sellEnabled always agree with
        // each other.
        String normalizedTradeMode = ShopDocument.normalizeTradeMode(tradeMode);
        root.addProperty("tradeMode", normalizedTradeMode);
        root.addProperty("restockTimeMode", restockTimeMode.id());
        root.addProperty("buyEnabled", ShopDocument.tradeModeBuyEnabled(normalizedTradeMode));
        root.addProperty("sellEnabled", ShopDocument.tradeModeSellEnabled(normalizedTradeMode));
        JsonObject display = ShopDocument.object(root, "display");
        display.addProperty("itemDescription", itemDescriptionEnabled);
        display.addProperty("itemSearchBar", itemSearchEnabled);
        display.addProperty("itemListMode", ShopDocument.normalizeItemListMode(itemListMode));
        // Re-adding makes sure the object is attached to root whether the helper returned an
        // existing child or a new one.
        root.add("display", display);
        JsonObject shopGui = ShopDocument.object(root, "shopDefaultGui");
        shopGui.addProperty("guiSource", normalizeShopGuiSource(shopGuiSource));
        shopGui.addProperty("guiJsonFileName", sanitizeGuiJsonFile(shopGuiJsonFileName));
        shopGui.addProperty("guiJsonPath", normalizeShopLayout(shopGuiJsonPath));
        JsonObject shopGuis = ShopDocument.object(root, "shopGuis");
        updateShopGuiObject(ShopDocument.object(shopGuis, "buy"), shopGui);
        updateShopGuiObject(ShopDocument.object(shopGuis, "sell"), shopGui);
        JsonArray array = new JsonArray();
        Set<String> usedProductIds = new HashSet<>();
        for (int i = 0; i < items.size(); i++) {
            ShopItem item = items.get(i);
            JsonObject object = item.source == null ? new JsonObject() : item.source.deepCopy();
            // Writing the deduplicated id back onto the item means every call renames duplicates
            // in the model. Because hasUnsavedChanges and undo build snapshots through this
            // method, even checking for changes can rename duplicates. For example, three items
            // with id "a" become "a", "a_2" and "a_3".
            item.productId = uniqueProductId(item.productId, i, usedProductIds);
            object.addProperty("productId", item.productId);
            object.addProperty("item", item.itemId);
            object.addProperty("count", item.count);
            object.addProperty("price", item.price);
            // This runs before stock and maxStock are written, so the file gets the normalized
            // values.
            normalizeRestockFields(item);
            object.addProperty("stock", item.stock);
            object.addProperty("maxStock", item.maxStock);
            JsonObject restock = ShopDocument.object(object, "restock");
            restock.addProperty("enabled", item.restockEnabled);
            restock.addProperty("amount", item.restockAmount);
            restock.addProperty("intervalTicks", item.restockIntervalTicks);
            // Runtime restock timers from the source are dropped, so they never reach the saved
            // file or a snapshot comparison.
            restock.remove("nextGameTime");
            object.remove("nextRestockGameTime");
            if (!item.nbt.isBlank()) {
                object.addProperty("nbt", item.nbt);
            } else {
                object.remove("nbt");
            }
            if (!item.name.isBlank()) {
                object.addProperty("name", item.name);
                object.addProperty("nameTranslationKey", item.nameTranslationKey || LorvifenGameEditorText.looksLikeTranslationKey(item.name));
            } else {
                object.remove("name");
                object.remove("nameTranslationKey");
            }
            // The legacy keys descriptionKey and text are always stripped. The description key is
            // the only one written.
            object.remove("descriptionKey");
            object.remove("text");
            if (!item.description.isBlank()) {
                object.addProperty("description", item.description);
                object.addProperty("descriptionTranslationKey", item.descriptionTranslationKey || LorvifenGameEditorText.looksLikeTranslationKey(item.description));
            } else {
                object.remove("description");
                object.remove("descriptionTranslationKey");
            }
            writeItemCurrency(object, item);
            array.add(object);
        }
        root.add("items", array);
        JsonArray sellArray = new JsonArray();
        Set<String> usedSellProductIds = new HashSet<>();
        for (int i = 0; i < sellItems.size(); i++) {
            ShopItem item = sellItems.get(i);
            JsonObject object = item.source == null ? new JsonObject() : item.source.deepCopy();
            // Sell ids use their own set, so a sell entry may share an id with a buy entry. A
            // blank id falls back to "sell_item_N", which is 1-based.
            item.productId = uniqueProductId(firstNonBlank(item.productId, "sell_item_" + (i + 1)), i, usedSellProductIds);
            object.addProperty("productId", item.productId);
            object.addProperty("item", item.itemId);
            // A sell count is held to 1..64 and its price to at least 0. Stock, restock,
            // description and currency are not written here, but copied source keys survive.
            object.addProperty("count", clamp(item.count, 1, 64));
            object.addProperty("price", Math.max(0, item.price));
            if (!item.nbt.isBlank()) {
                object.addProperty("nbt", item.nbt);
            } else {
                object.remove("nbt");
            }
            if (!item.name.isBlank()) {
                object.addProperty("name", item.name);
                object.addProperty("nameTranslationKey", item.nameTranslationKey || LorvifenGameEditorText.looksLikeTranslationKey(item.name));
            } else {
                object.remove("name");
                object.remove("nameTranslationKey");
            }
            sellArray.add(object);
        }
        root.add("sellItems", sellArray);
        return root;
    }

    private static void updateShopGuiObject(JsonObject target, JsonObject source) {
        if (target == null || source == null) {
            return;
        }
        // Missing source keys fall back to the default GUI file and the "default" source.
        target.addProperty("guiSource", ShopDocument.string(source, "guiSource", "default"));
        target.addProperty("guiJsonFileName", ShopDocument.string(source, "guiJsonFileName", "default_shop_gui.json"));
        target.addProperty("guiJsonPath", ShopDocument.string(source, "guiJsonPath", "default_shop_gui.json"));
    }

    private static void writeItemCurrency(JsonObject object, ShopItem item) {
        if (object == null || item == null) {
            return;
        }
        // A null mode is treated as INHERIT. When writeItem doesn't handle the mode, any item
        // override is cleared and only currencyType is written.
        ShopCurrencySpec.Mode mode = item.currencyMode == null ? ShopCurrencySpec.Mode.INHERIT : item.currencyMode;
        if (ShopCurrencySpec.writeItem(object, mode, item.currencyItem, item.currencyItemNbt, item.currencyId)) {
            return;
        }
        ShopCurrencySpec.clearItemOverride(object);
        object.addProperty("currencyType", mode.wireName());
    }

    private static String uniqueProductId(String productId, int index, Set<String> usedProductIds) {
        // The fallback id is 1-based, so index 0 becomes "item_1". The blank check also covers
        // input that sanitizes to nothing.
        String base = sanitizeProductId(firstNonBlank(productId, "item_" + (index + 1)));
        if (base.isBlank()) {
            base = "item_" + (index + 1);
        }
        String value = base;
        int suffix = 2;
        // A null set skips deduplication and returns the base id. Suffixes start at 2 and keep
        // counting until add succeeds. If "a_2" is already taken, a later "a" becomes "a_3".
        while (usedProductIds != null && !usedProductIds.add(value)) {
            value = base + "_" + suffix++;
        }
        return value;
    }

    private static String sanitizeProductId(String value) {
        // The input is trimmed, and every character outside ASCII letters, digits, '_', '-' and
        // '.' becomes '_'. Length is preserved, so "Gold Coin!" becomes "Gold_Coin_". Null or
        // blank input gives "".
        String clean = value == null ? "" : value.trim();
        if (clean.isBlank()) {
            return "";
        }
        StringBuilder out = new StringBuilder(clean.length());
        for (int i = 0; i < clean.length(); i++) {
            char c = clean.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == '-' || c == '.') {
                out.append(c);
            } else {
                out.append('_');
            }
        }
        return out.toString();
    }

    private void requestClose() {
        // Clearing the flag stops an earlier apply request from redirecting a plain close.
        returnToApplyUiPending = false;
        requestLeaveEditor();
    }

    private void requestApplyUi() {
        // A negative entity id leaves no NPC to return to, so the request is ignored.
        if (entityId < 0) {
            return;
        }
        returnToApplyUiPending = true;
        requestLeaveEditor();
    }

    private void requestLeaveEditor() {
        // Text box edits must be pulled into fields first, or unsaved changes typed into a box
        // would go unnoticed.
        syncFields();
        if (hasUnsavedChanges()) {
            closeConfirmOpen = true;
            shopLoadOpen = false;
            shopSaveAsOpen = false;
            shopGuiPickerOpen = false;
            shopPreviewOpen = false;
            currencyModeFlyoutOpen = false;
            currencyPickerOpen = false;
            currencyJsonPickerOpen = false;
            currencyItemPickerOpen = false;
            // Every popup is closed and the widgets are rebuilt, so the confirm dialog is the only
            // interactive layer.
            init();
            return;
        }
        leaveEditorWithoutPrompt();
    }

    private void leaveEditorWithoutPrompt() {
        if (returnToApplyUiPending) {
            // The flag is cleared before navigating, so a later close cannot reuse it.
            returnToApplyUiPending = false;
            closeConfirmOpen = false;
            LorvifenGameEditorClient.returnToNpcApplyScreen(entityId);
            return;
        }
        closeWithoutPrompt();
    }

    private void closeWithoutPrompt() {
        forceClosing = true;
        onClose();
    }

    private boolean hasUnsavedChanges() {
        return !currentSnapshot().equals(savedSnapshot);
    }

    private String currentSnapshot() {
        return GSON.toJson(toJson());
    }

    private void undoEditorChange() {
        syncFields();
        restoreUndoSnapshot(undoHistory.undo(currentSnapshot()));
    }

    private void redoEditorChange() {
        syncFields();
        restoreUndoSnapshot(undoHistory.redo(currentSnapshot()));
    }

    private void restoreUndoSnapshot(String snapshot) {
        // A null or blank snapshot means there is no history entry in that direction.
        if (snapshot == null || snapshot.isBlank()) {
            return;
        }
        try {
            // The flag stays set for the whole load. The finally block clears it even when the
            // snapshot throws.
            restoringUndoSnapshot = true;
            loadShop(ShopDocument.fromJson(snapshot));
            closeConfirmOpen = false;
            deleteConfirmOpen = false;
            shopLoadOpen = false;
            shopSaveAsOpen = false;
            shopGuiPickerOpen = false;
            shopPreviewOpen = false;
            currencyModeFlyoutOpen = false;
            currencyPickerOpen = false;
            currencyItemPickerOpen = false;
            currencyJsonPickerOpen = false;
            init();
        } catch (RuntimeException ignored) {
            // Snapshots that fail to load are ignored.
        } finally {
            restoringUndoSnapshot = false;
        }
    }

    private boolean handleCloseConfirmClick(double mouseX, double mouseY) {
        if (inside(mouseX, mouseY, closeDiscardX, closeDiscardY, closeDiscardW, closeDiscardH)) {
            leaveEditorWithoutPrompt();
            return true;
        }
        if (inside(mouseX, mouseY, closeCancelX, closeCancelY, closeCancelW, closeCancelH)) {
            closeConfirmOpen = false;
            // Cancel also drops a pending apply request, so the next close is a plain close.
            returnToApplyUiPending = false;
            init();
            return true;
        }
        // This always returns true, so while the dialog is open, clicks outside both buttons are
        // swallowed instead of reaching widgets underneath.
        return true;
    }

    private Button addButton(int x, int y, int width, String label, Button.OnPress press) {
        width = EditorControlStyle.actionWidth(label, width);
        // Widths are at least 24 and heights are fixed at 20. A button not fully inside the active
        // clip is not created, and null is returned, so callers must handle null.
        int safeWidth = Math.max(24, width);
        if (activeWidgetClip != null && !activeWidgetClip.fullyContains(x, y, safeWidth, 20)) {
            return null;
        }
        // The widget itself is invisible. Its look comes from the matching StyledButton entry
        // drawn in drawStyledButtons.
        Button button = addRenderableWidget(new InvisibleButton(x, y, safeWidth, 20, press));
        if (EditorControlStyle.isFind(label)) {
            button.setMessage(LorvifenGameEditorText.literal(EditorControlStyle.description(label)));
        }
        button.setMessage(LorvifenGameEditorText.literal(EditorControlStyle.description(label)));
        styledButtons.add(new StyledButton(button, x, y, safeWidth, 20, label == null ? "" : label, false));
        return button;
    }

    private void addDisabledButton(int x, int y, int width, String label) {
        width = EditorControlStyle.actionWidth(label, width);
        if (activeWidgetClip != null && !activeWidgetClip.fullyContains(x, y, Math.max(24, width), 20)) {
            return;
        }
        // Only a style entry is recorded and no widget is created, so a disabled button cannot
        // receive clicks.
        styledButtons.add(new StyledButton(null, x, y, Math.max(24, width), 20, label == null ? "" : label, true));
    }

    private EditBox addBox(String key, int x, int y, int width, String value, int maxLength) {
        int safeWidth = Math.max(24, width);
        EditBox box = new EditorTextField(font, x, y, safeWidth, 18, LorvifenGameEditorText.literal(key));
        setBoxMaxLength(box, maxLength);
        setBoxBordered(box, false);
        setBoxValue(box, value);
        boxes.put(key, box);
        // The box is registered under its key even when clipped, so its value stays readable. It
        // just isn't styled, drawn or focusable.
        if (activeWidgetClip != null && !activeWidgetClip.fullyContains(x, y, safeWidth, 18)) {
            return box;
        }
        fieldStyles.add(new FieldStyle(box, x, y, safeWidth, 18));
        addRenderableWidget(box);
        return box;
    }

    private static int centeredButtonToFieldY(int fieldY) {
        // A 20-high button placed one pixel above an 18-high field sits centered on it.
        return fieldY - 1;
    }

    private List<EditBox> visibleFieldBoxes() {
        List<EditBox> visible = new ArrayList<>();
        for (FieldStyle field : fieldStyles) {
            if (field != null && field.box != null) {
                visible.add(field.box);
            }
        }
        return visible;
    }

    private void drawFieldBackdrops(GuiGraphicsExtractor graphics) {
    }

    private void drawStyledButtons(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        StyledButton hoveredToolbarButton = null;
        for (StyledButton button : styledButtons) {
            // Hover bounds include the right and bottom edges. Disabled buttons never count as
            // hovered.
            boolean hovered = !button.disabled && mouseX >= button.x && mouseX <= button.x + button.width && mouseY >= button.y && mouseY <= button.y + button.height;
            int fill = button.disabled ? -14999771 : (hovered ? -13880256 : -14670547);
            int border = button.disabled ? -13617342 : (hovered ? -6437377 : -12037793);
            // When checkbox content handles the label, the button's background and text are
            // skipped entirely.
            if (DrmUiSkinRenderer.drawClientCheckboxContent(graphics, font, button.x, button.y, button.width, button.height, button.label, DrmUiTextColors.primary())) {
                continue;
            }
            boolean toolbarTextured = DrmUiSkinRenderer.drawClientToolbarButton(
                    graphics,
                    font,
                    button.x,
                    button.y,
                    button.width,
                    button.height,
                    button.label,
                    !button.disabled,
                    hovered,
                    false);
            if (toolbarTextured && hovered) {
                hoveredToolbarButton = button;
            }
            DrmUiSkinRenderer.ArrowDirection arrow = DrmUiSkinRenderer.arrowDirection(button.label);
            boolean arrowTextured = arrow != null
                    && DrmUiSkinRenderer.drawClientArrowButton(graphics, button.x, button.y, button.width, button.height, arrow, !button.disabled);
            // Fallback order is toolbar texture, then arrow texture, then skinned button, then
            // flat fill and outline.
            if (!toolbarTextured && !arrowTextured && !DrmUiSkinRenderer.drawClientButton(graphics, button.x, button.y, button.width, button.height, !button.disabled, hovered)) {
                graphics.fill(button.x, button.y, button.x + button.width, button.y + button.height, fill);
                graphics.fill(button.x + 1, button.y + 1, button.x + button.width - 1, button.y + 4, button.disabled ? 287267994 : (hovered ? 860786175 : 572480666));
                graphics.outline(button.x, button.y, button.width, button.height, border);
            }
            if (!toolbarTextured && !arrowTextured) {
                int color = button.disabled ? -8419178 : (hovered ? -1 : DrmUiTextColors.primary());
                if (!DrmUiSkinRenderer.drawClientCheckboxContent(graphics, font, button.x, button.y, button.width, button.height, button.label, color)) {
                    String text = button.label;
                    // The text is inset at least 4 px, so a label wider than the button starts at
                    // the left edge instead of spilling past it.
                    int textX = button.x + Math.max(4, (button.width - font.width(text)) / 2);
                    graphics.text(font, text, textX, button.y + 6, DrmTextColor.legacy(color), false);
                }
            }
        }
        // The tooltip is drawn after the loop so it sits above every button. If several toolbar
        // buttons report hover, the last one wins.
        if (hoveredToolbarButton != null) {
            DrmUiSkinRenderer.drawClientToolbarTooltip(
                    graphics,
                    font,
                    hoveredToolbarButton.x,
                    hoveredToolbarButton.y,
                    hoveredToolbarButton.width,
                    hoveredToolbarButton.height,
                    hoveredToolbarButton.label,
                    !hoveredToolbarButton.disabled,
                    true);
        }
    }

    private void drawPanel(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        DrmUiSkinRenderer.drawClientPanel(graphics, x, y, width, height, -1256250840, -12959926);
    }

    private void updateItemDetailsViewport(int mainX, int formW, int top, int panelBottom) {
        itemDetailsViewportX = mainX + 8;
        // The viewport top is fixed at 108 whatever top is passed. Width is at least 80 and height
        // at least 24.
        itemDetailsViewportY = 108;
        itemDetailsViewportW = Math.max(80, formW - 20);
        itemDetailsViewportH = Math.max(24, panelBottom - 108);
        // Scroll is clamped after the size changes, so shrinking the viewport cannot leave it past
        // the end.
        itemDetailsScroll = clamp(itemDetailsScroll, 0, itemDetailsMaxScroll());
    }

    private ShopItemFormLayout shopItemFormLayout(int mainX, int formW, int top) {
        // Subtracting the scroll moves every row up together as the details pane scrolls.
        int baseY = shopRootFormLayout(top).itemBaseY() - itemDetailsScroll;
        MetricGrid metrics = metricGrid(mainX, formW);
        if (editingSellItems()) {
            // Sell mode has no payment or restock rows, so those coordinates are -1 and must not
            // be drawn.
            return new ShopItemFormLayout(baseY, baseY + 24, baseY + 54, baseY + 90, baseY + 116, -1, -1, -1, -1, -1, -1, -1, baseY + 154, baseY + 180, -1, itemFormContentHeight(true), metrics);
        }
        return new ShopItemFormLayout(baseY, baseY + 24, baseY + 54, baseY + 90, baseY + 116, baseY + 154, baseY + 180, baseY + 208, baseY + 236, baseY + 268, baseY + 294, baseY + 322, baseY + 360, baseY + 386, baseY + 414, itemFormContentHeight(false), metrics);
    }

    private static int itemFormContentHeight(boolean sellMode) {
        // Each value is the last row's offset plus 28. Sell ends with nbtY at +180, giving 208,
        // and buy ends with descriptionY at +414, giving 442.
        return sellMode ? 208 : 442;
    }

    private static ShopRootFormLayout shopRootFormLayout(int top) {
        return new ShopRootFormLayout(
                top + 12,
                top + 42,
                top + 74,
                top + 106,
                top + 128,
                top + 150,
                top + 176,
                top + 204,
                top + 234,
                top + 266,
                top + 304,
                top + 328,
                top + 334);
    }

    private record ShopRootFormLayout(int identitySectionY, int shopIdY, int titleY, int guiY, int guiPathY,
                                      int tradeSectionY, int currencyY, int currencyDetailY, int tradeModeY, int displayY,
                                      int selectedSectionY, int detailsViewportY, int itemBaseY) {
    }

    private record ShopItemFormLayout(int itemSectionY, int itemIdY, int nameY, int offerSectionY, int metricsY,
                                      int paymentSectionY, int paymentY, int paymentNbtY, int effectiveY,
                                      int restockSectionY, int timeModeY, int restockY, int contentSectionY,
                                      int nbtY, int descriptionY, int contentHeight, MetricGrid metrics) {
    }

    private record MetricGrid(MetricCell count, MetricCell price, MetricCell stock, MetricCell max) {
    }

    private record MetricCell(int labelX, int fieldX, int fieldW) {}

    /** Four equal quads: padding on edges, gap between fields, label + field per cell. */
    private static MetricGrid metricGrid(int mainX, int formW) {
        // Example: formW 600 gives rowW min(520, max(320, 576)) = 520, cellW (520 - 36) / 4 = 121,
        // labelW 40 and fieldX = cellX + 46.
        final int padding = 12;
        final int gap = 12;
        final int labelTrackW = 6;
        int rowX = mainX + padding;
        // The row is held between 320 and 520 wide whatever the form width, so on narrow forms
        // cells can run past the form edge.
        int rowW = Math.min(520, Math.max(320, formW - padding * 2));
        int cellW = Math.max(68, (rowW - gap * 3) / 4);
        MetricCell[] cells = new MetricCell[4];
        for (int i = 0; i < cells.length; i++) {
            int cellX = rowX + i * (cellW + gap);
            int labelW = Math.min(44, Math.max(34, cellW / 3));
            int fieldX = cellX + labelW + labelTrackW;
            // The first cell (count) is capped at 48 wide and the others at 80; with cellW 121
            // that gives 48 and 75.
            int fieldW = Math.min(i == 0 ? 48 : 80, Math.max(24, cellW - labelW - labelTrackW));
            cells[i] = new MetricCell(cellX, fieldX, fieldW);
        }
        return new MetricGrid(cells[0], cells[1], cells[2], cells[3]);
    }

    private WidgetClip itemDetailsWidgetClip() {
        return new WidgetClip(itemDetailsViewportX, itemDetailsViewportY, itemDetailsViewportW, itemDetailsViewportH);
    }

    private int itemDetailsMaxScroll() {
        // Example: content 400 high in a 100-high viewport allows scrolling 0..300; content that
        // fits gives 0.
        return Math.max(0, itemDetailsContentHeight - Math.max(1, itemDetailsViewportH));
    }

    private boolean itemDetailsViewportContains(double mouseX, double mouseY) {
        return inside(mouseX, mouseY, itemDetailsViewportX, itemDetailsViewportY,
                itemDetailsViewportW, itemDetailsViewportH);
    }

    private boolean itemDetailsScrollAreaContains(double mouseX, double mouseY) {
        if (selectedItem() == null) {
            return false;
        }
        // The scrollbar strip only counts as part of the wheel area while there is something to
        // scroll.
        int scrollbarRight = itemDetailsMaxScroll() > 0
                ? itemDetailsScrollbarX() + 6
                : itemDetailsViewportX + itemDetailsViewportW;
        return inside(mouseX, mouseY, itemDetailsViewportX, itemDetailsViewportY,
                Math.max(1, scrollbarRight - itemDetailsViewportX),
                itemDetailsViewportH);
    }

    private int itemDetailsScrollbarX() {
        return itemDetailsViewportX + itemDetailsViewportW + 2;
    }

    private int itemDetailsScrollbarThumbHeight() {
        if (itemDetailsMaxScroll() <= 0 || itemDetailsContentHeight <= 0) {
            return itemDetailsViewportH;
        }
        // The thumb is proportional to the visible share but never under 18 px: viewport 100 over
        // content 400 gives 25.
        return Math.max(18, itemDetailsViewportH * itemDetailsViewportH / itemDetailsContentHeight);
    }

    private int itemDetailsScrollbarThumbY() {
        // Travel is kept at least 1, as is the divisor below, so a full-height thumb or zero max
        // scroll never divides by zero.
        int travel = Math.max(1, itemDetailsViewportH - itemDetailsScrollbarThumbHeight());
        return itemDetailsViewportY + travel * itemDetailsScroll / Math.max(1, itemDetailsMaxScroll());
    }

    private void drawItemDetailsScrollbar(GuiGraphicsExtractor graphics) {
        if (itemDetailsMaxScroll() <= 0) {
            return;
        }
        int x = itemDetailsScrollbarX();
        int thumbY = itemDetailsScrollbarThumbY();
        if (DrmUiSkinRenderer.drawClientScrollbar(graphics, x,
                itemDetailsViewportY, 6, itemDetailsViewportH,
                thumbY, itemDetailsScrollbarThumbHeight(), true,
                itemDetailsScrollbarDragging)) {
            return;
        }
        graphics.fill(x, itemDetailsViewportY, x + 6, itemDetailsViewportY + itemDetailsViewportH,
                0x66111820);
        graphics.fill(x, thumbY, x + 6, thumbY + itemDetailsScrollbarThumbHeight(), 0xFF6FA8FF);
    }

    private boolean beginItemDetailsScrollbarDrag(double mouseX, double mouseY) {
        // The hit zone is 12 px wide, starting 4 px left of the 6 px bar, so it is easier to grab
        // than the drawn bar.
        if (itemDetailsMaxScroll() <= 0
                || !inside(mouseX, mouseY, itemDetailsScrollbarX() - 4, itemDetailsViewportY,
                12, itemDetailsViewportH)) {
            return false;
        }
        int thumbY = itemDetailsScrollbarThumbY();
        int thumbHeight = itemDetailsScrollbarThumbHeight();
        // Grabbing the thumb keeps the cursor at the same point on it; clicking the track
        // elsewhere centers the thumb on the cursor.
        itemDetailsScrollbarGrabOffsetY = mouseY >= thumbY && mouseY <= thumbY + thumbHeight
                ? clamp((int) Math.round(mouseY) - thumbY, 0, thumbHeight)
                : thumbHeight / 2;
        itemDetailsScrollbarDragging = true;
        updateItemDetailsScrollFromMouse(mouseY);
        return true;
    }

    private void updateItemDetailsScrollFromMouse(double mouseY) {
        int maxScroll = itemDetailsMaxScroll();
        if (maxScroll <= 0) {
            itemDetailsScroll = 0;
            return;
        }
        int thumbHeight = itemDetailsScrollbarThumbHeight();
        int travel = Math.max(1, itemDetailsViewportH - thumbHeight);
        int relative = clamp((int) Math.round(mouseY) - itemDetailsViewportY - itemDetailsScrollbarGrabOffsetY, 0,
                travel);
        // The float cast keeps the fraction so rounding, not truncation, picks the nearest scroll
        // step.
        int next = clamp(Math.round((float) (relative * maxScroll) / travel), 0, maxScroll);
        // Leaving early on an unchanged value avoids re-running init() for every drag event that
        // stays on the same step.
        if (next == itemDetailsScroll) {
            return;
        }
        // Field text is synced into the draft before init() lays the screen out again at the new
        // offset.
        syncFields();
        itemDetailsScroll = next;
        init();
    }

    private void enableEditorScissor(GuiGraphicsExtractor graphics, int x1, int y1, int x2, int y2) {
        renderScale();
        graphics.enableScissor(x1, y1, x2, y2);
    }

    private void disableEditorScissor(GuiGraphicsExtractor graphics) {
        graphics.disableScissor();
    }

    private int inventoryPanelWidth(int mainW) {
        // The inventory panel is only shown when the main area is at least 760 wide; otherwise the
        // form takes the full width.
        return mainW >= 760 ? 204 : 0;
    }

    private int formWidth(int mainW) {
        int inventoryW = inventoryPanelWidth(mainW);
        // Example: mainW 800 leaves max(240, 800 - 204 - 24) = 572 for the form.
        return inventoryW > 0 ? Math.max(240, mainW - inventoryW - 24) : mainW;
    }

    private int resolvedInventoryPanelX(int defaultX, int panelW, int screenWidth) {
        int raw = inventoryPanelX == Integer.MIN_VALUE ? defaultX : inventoryPanelX;
        // The panel keeps a 16 px margin; the inner max stops the bounds from inverting when the
        // screen is narrower than the panel.
        return clamp(raw, 16, Math.max(16, screenWidth - panelW - 16));
    }

    private int resolvedInventoryPanelY(int defaultY, int panelH, int screenHeight) {
        int raw = inventoryPanelY == Integer.MIN_VALUE ? defaultY : inventoryPanelY;
        // The top bound of 56 keeps the panel below the header area.
        return clamp(raw, 56, Math.max(56, screenHeight - panelH - 16));
    }

    private String field(String key) {
        EditBox box = boxes.get(key);
        return box == null ? "" : getBoxValue(box).trim();
    }

    private String rawFieldOr(String key, String fallback) {
        // Multiline values are returned untrimmed after pending styles are flushed; single-line
        // values are trimmed.
        if (multilineBoxes.containsKey(key)) {
            EditorMultilineField box = multilineBoxes.get(key);
            if (box instanceof EditorStyledMultilineField styled) {
                styled.flushStyles();
            }
            return box.value();
        }
        EditBox box = boxes.get(key);
        if (box == null) {
            // The fallback is used only when no widget exists for the key, not when the widget is
            // empty.
            return fallback == null ? "" : fallback;
        }
        String value = getBoxValue(box);
        return value == null ? "" : value.trim();
    }

    private FieldStyle fieldStyleFor(String key) {
        EditBox box = boxes.get(key);
        if (box == null) {
            return null;
        }
        for (FieldStyle style : fieldStyles) {
            // Matching is by widget identity, not by key or contents.
            if (style.box == box) {
                return style;
            }
        }
        return null;
    }

    private Path gameDirectory() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft == null ? Path.of(".") : minecraft.gameDirectory.toPath();
    }

    private Path npcShopEditorUiFile() {
        return LorvifenEditorPaths.npcShops(gameDirectory()).resolve("editor_ui.json").normalize();
    }

    private void loadInventoryPanelUi() {
        Path path = npcShopEditorUiFile();
        // A missing file leaves the current positions alone; a read or parse failure resets both
        // to the unset sentinel.
        if (!Files.isRegularFile(path)) {
            return;
        }
        try {
            JsonObject root = GSON.fromJson(Files.readString(path, StandardCharsets.UTF_8), JsonObject.class);
            if (root == null) {
                return;
            }
            inventoryPanelX = jsonInt(root, "inventoryPanelX", Integer.MIN_VALUE);
            inventoryPanelY = jsonInt(root, "inventoryPanelY", Integer.MIN_VALUE);
        } catch (IOException | RuntimeException ignored) {
            inventoryPanelX = Integer.MIN_VALUE;
            inventoryPanelY = Integer.MIN_VALUE;
        }
    }

    private void saveInventoryPanelUi() {
        // Nothing is written until both coordinates have a real value.
        if (inventoryPanelX == Integer.MIN_VALUE || inventoryPanelY == Integer.MIN_VALUE) {
            return;
        }
        try {
            Path path = npcShopEditorUiFile();
            Files.createDirectories(path.getParent());
            JsonObject root = new JsonObject();
            root.addProperty("inventoryPanelX", inventoryPanelX);
            root.addProperty("inventoryPanelY", inventoryPanelY);
            Files.writeString(path, GSON.toJson(root), StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            showStatus("NPC shop inventory panel position save failed: " + e.getMessage());
        }
    }

    private void showStatus(String message) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null && minecraft.player != null) {
            DrmMinecraft.message(minecraft.player,
                LorvifenGameEditorText.literal(message), false);
        }
    }

    private double renderScale() {
        return ShopEditorViewport.scale(width, height,
            Minecraft.getInstance().getWindow().getGuiScale());
    }

    private void requestEditorDefaultsIfNeeded() {
        if (!serverDefaultsRequested) {
            // The flag is set before the request, so defaults are asked for at most once per
            // screen instance, even if the reply never comes.
            serverDefaultsRequested = true;
            jsonPipeline.requestLoad("settings", "defaults.json");
        }
    }

    private void applyDefaultCurrencyToDraft() {
        // Applying defaults drops any preserved legacy root currency, and the GUI defaults are
        // applied along with the currency.
        markRootCurrencyExplicit();
        applyDefaultShopGuiToDraft();
        String defaultCurrencyId = EditorDefaultSettings.defaultCurrencyId(editorDefaults);
        String defaultItem = EditorDefaultSettings.defaultCurrencyItem(editorDefaults);
        // The item falls back from the configured default to the current item, then emerald, and
        // is reset to stone if the result is blank after sanitizing.
        currency = sanitizeResource(firstNonBlank(defaultItem, currency, "minecraft:emerald"));
        currencyItemNbt = "";
        // With the currency system disabled the draft is always forced back to plain item mode,
        // whatever default id is set.
        if (!EditorDefaultSettings.currencyEnabled(editorDefaults)) {
            currencyMode = "item";
            currencyItemNbt = "";
            currencyId = "";
            return;
        }
        if (!defaultCurrencyId.isBlank()) {
            currencyMode = "currency";
            // currencyId must be set before selectedCurrencyDefinition() is called, which reads
            // it.
            currencyId = defaultCurrencyId;
            CurrencyDefinition definition = selectedCurrencyDefinition();
            // A definition icon replaces the item and NBT only when it is non-blank; otherwise the
            // fallback item stays with empty NBT.
            if (definition != null && !definition.itemIcon().isBlank()) {
                currency = sanitizeResource(definition.itemIcon());
                currencyItemNbt = ShopCurrencySpec.sanitizeItemNbt(definition.itemNbt());
            }
            return;
        }
        currencyMode = "item";
        currencyItemNbt = "";
        currencyId = "";
    }

    private void applyDefaultShopGuiToDraft() {
        JsonObject defaults = EditorDefaultSettings.defaultShopGui(editorDefaults);
        shopGuiSource = normalizeShopGuiSource(ShopDocument.string(defaults, "guiSource", "default"));
        shopGuiJsonPath = normalizeShopLayout(firstNonBlank(
                ShopDocument.string(defaults, "guiJsonPath", ""),
                ShopDocument.string(defaults, "guiJsonFileName", "")));
        shopGuiJsonFileName = EditorJsonViewer.fileName(shopGuiJsonPath);
    }

    private boolean shopDraftLooksNew() {
        // A draft counts as new only while both id and title still hold their initial values; the
        // id check ignores case.
        return "npc_shop".equalsIgnoreCase(shopId) && "NPC Shop".equals(title);
    }

    private double toEditorMouse(double rawMouse) {
        return rawMouse / renderScale();
    }

    private int editorWidth() {
        return ShopEditorViewport.width(width, renderScale());
    }

    private int editorHeight() {
        return ShopEditorViewport.height(height, renderScale());
    }

    private static void setBoxMaxLength(EditBox box, int maxLength) {
        box.setMaxLength(maxLength);
    }

    private static void setBoxBordered(EditBox box, boolean bordered) {
        box.setBordered(bordered);
    }

    private static void setBoxValue(EditBox box, String value) {
        box.setValue(value == null ? "" : value);
    }

    private static String getBoxValue(EditBox box) {
        return box == null ? "" : box.getValue();
    }

    private boolean isFocusedWidget(GuiEventListener listener) {
        return getFocused() == listener;
    }

    private static boolean invokeMouseClicked(GuiEventListener listener, double x, double y, int button) {
        return listener != null && DrmInput.mouseClicked(listener, x, y, button);
    }

    private void invokeFocus(GuiEventListener listener) {
        for (GuiEventListener child : children()) {
            child.setFocused(child == listener);
        }
        setFocused(listener);
    }

    /**
     * Returns the first non-blank value trimmed, or "" when every value is null or blank.
     */
    private static String firstNonBlank(String... values) {
        for (String value : values) {
            if (value != null && !value.isBlank()) {
                return value.trim();
            }
        }
        return "";
    }

    private static String sanitize(String input) {
        // Example: "../a b/c" becomes "../a_b/c", then "./a_b/c", then "._a_b_c"; the result never
        // contains "/" or "..".
        String value = input == null ? "" : input.trim().replace('\\', '/');
        value = value.replaceAll("[^a-zA-Z0-9_./-]", "_");
        // ".." is collapsed repeatedly because one pass can leave a new pair, as with "...".
        while (value.contains("..")) {
            value = value.replace("..", ".");
        }
        value = value.replace("/", "_");
        return value.isBlank() ? "npc_shop" : value;
    }

    private static String sanitizeResource(String input) {
        String value = input == null ? "" : input.trim();
        // Colons and slashes are kept so namespaced ids survive; blank input becomes
        // minecraft:stone.
        value = value.replaceAll("[^a-zA-Z0-9_:.\\-/]", "_");
        return value.isBlank() ? "minecraft:stone" : value;
    }

    private static String sanitizeGuiJsonFile(String input) {
        String value = input == null ? "" : input.trim().replace('\\', '/');
        String guiPrefix = LorvifenEditorPaths.display("gui") + "/";
        if (value.startsWith(guiPrefix)) {
            value = value.substring(guiPrefix.length());
        }
        // Only the last path segment is kept, so "a/b/My Shop" yields "My_Shop.json".
        int slash = value.lastIndexOf('/');
        if (slash >= 0) {
            value = value.substring(slash + 1);
        }
        value = value.replaceAll("[^a-zA-Z0-9_.-]", "_");
        while (value.contains("..")) {
            value = value.replace("..", ".");
        }
        if (value.isBlank()) {
            value = "default_shop_gui.json";
        }
        if (!value.toLowerCase(Locale.ROOT).endsWith(".json")) {
            value = value + ".json";
        }
        // The older name shop_gui_default.json, in any case, maps to default_shop_gui.json.
        if ("shop_gui_default.json".equalsIgnoreCase(value)) {
            return "default_shop_gui.json";
        }
        return value;
    }

    private static String sanitizeCurrencyId(String input) {
        String value = input == null ? "" : input.trim();
        return value.replaceAll("[^a-zA-Z0-9_.-]", "_");
    }

    private static String normalizeCurrencyMode(String input) {
        String value = input == null ? "" : input.trim().toLowerCase(Locale.ROOT);
        return switch (value) {
            // Matching is on the trimmed lower-case value; anything unrecognized, including blank
            // or null, becomes "item".
            case "currency", "currency_system", "numismatics", "cobbledollars" -> value;
            default -> "item";
        };
    }

    private void markRootCurrencyExplicit() {
        preserveLegacyRootCurrency = false;
        legacyRootCurrencyId = "";
    }

    private static String normalizeShopGuiSource(String input) {
        String value = input == null ? "" : input.trim();
        return "custom".equalsIgnoreCase(value) ? "custom" : "default";
    }

    private String currencyModeLabel() {
        if ("currency_system".equals(currencyMode) || "numismatics".equals(currencyMode)) {
            return shopEditorText("shop_currency.mode." + currencyMode, currencyMode);
        }
        if ("currency".equals(currencyMode)) {
            return shopEditorText("shop_currency.mode.currency", "DRM Currency");
        }
        if ("cobbledollars".equals(currencyMode)) {
            return shopEditorText("shop_currency.mode.cobbledollars", "CobbleDollars");
        }
        return shopEditorText("shop_currency.mode.item", "Item");
    }

    private String shopGuiSourceLabel() {
        return "custom".equals(shopGuiSource) ? "Custom" : "Default";
    }

    private static int parseInt(String value, int fallback) {
        try {
            // Blank or null input and unparsable text both give the fallback.
            return Integer.parseInt(value == null || value.isBlank() ? String.valueOf(fallback) : value.trim());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    private static int jsonInt(JsonObject root, String key, int fallback) {
        try {
            // A missing key, or a value getAsInt cannot read such as text or an object, gives the
            // fallback.
            return root != null && root.has(key) ? root.get(key).getAsInt() : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * If min exceeds max the result is min.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static boolean inside(double mouseX, double mouseY, int x, int y, int w, int h) {
        // Edges are inclusive, so the hit area is w + 1 by h + 1 pixels.
        return mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h;
    }

    private static Item itemFromId(String id) {
        return LorvifenRegistryUtil.item(Identifier.tryParse(sanitizeResource(id)));
    }

    private static ItemStack stackFromItemId(String id) {
        Item item = itemFromId(id);
        return item == null ? ItemStack.EMPTY : new ItemStack(item);
    }

    private static ItemStack stackFromItemId(String id, int count) {
        Item item = itemFromId(id);
        // Counts are clamped to 1..64, so zero or negative counts still give one item.
        return item == null ? ItemStack.EMPTY : new ItemStack(item, clamp(count, 1, 64));
    }

    private static ItemStack stackWithNbt(ItemStack stack, String nbt) {
        // NBT is never applied to a null or empty stack; otherwise the given stack is changed in
        // place and returned.
        if (stack == null || stack.isEmpty() || nbt == null || nbt.isBlank()) {
            return stack == null ? ItemStack.EMPTY : stack;
        }
        LorvifenItemStackCompat.applyLegacyTag(stack, nbt);
        return stack;
    }

    private static String nbtString(ItemStack stack) {
        return stack == null || stack.isEmpty() ? "" : LorvifenItemStackCompat.stackDataString(stack);
    }

    private static String displayName(ItemStack stack, String fallback) {
        return ItemDisplayNameResolver.displayName(stack, fallback);
    }

    private static String stockText(int stock) {
        // Any negative stock means unlimited.
        return stock < 0 ? LorvifenGameEditorText.translate("lorvifen.editor.shop.unlimited") : String.valueOf(stock);
    }

    /**
     * Keeps restock fields consistent: unlimited stock clears all restock state, and finite stock
     * forces maxStock >= stock and 1 <= restockAmount <= maxStock.
     */
    private static void normalizeRestockFields(ShopItem item) {
        if (item == null) {
            return;
        }
        if (item.stock < 0) {
            item.maxStock = -1;
            item.restockEnabled = false;
            item.restockIntervalTicks = 0;
            item.restockAmount = 0;
            item.nextRestockGameTime = 0L;
            return;
        }
        item.maxStock = Math.max(item.stock, item.maxStock);
        // Example: stock 5, maxStock 3, restockAmount 0 becomes maxStock 5 and restockAmount 1.
        item.restockAmount = item.maxStock <= 0 ? 0 : clamp(item.restockAmount <= 0 ? 1 : item.restockAmount, 1, item.maxStock);
        // Restock is switched off whenever there is no capacity or no positive interval, and the
        // next restock time is cleared whenever restock is off or stock is already full.
        if (item.maxStock <= 0 || item.restockAmount <= 0 || item.restockIntervalTicks <= 0) {
            item.restockEnabled = false;
            item.nextRestockGameTime = 0L;
        } else if (!item.restockEnabled || item.stock >= item.maxStock) {
            item.nextRestockGameTime = 0L;
        }
    }

    private static String compactAmount(int value) {
        // Negative values are shown as 0; the long keeps the unit thresholds in long arithmetic.
        long compactValue = Math.max(0L, value);
        if (compactValue >= 1_000_000_000L) return compactUnit(compactValue, 1_000_000_000L, "b");
        if (compactValue >= 1_000_000L) return compactUnit(compactValue, 1_000_000L, "m");
        if (compactValue >= 1_000L) return compactUnit(compactValue, 1_000L, "k");
        return Long.toString(compactValue);
    }

    @Override
    public boolean charTyped(char c, int modifiers) {
        // An open dropdown gets typed characters first. An open description style popup then
        // swallows them before the focused widget sees them.
        if (EditorDropdownLayer.character(this)) return true;
        if (descriptionStyleOpen()) return true;
        return super.charTyped(c, modifiers);
    }

    /**
     * Dropdowns are closed before the screen is torn down.
     */
    @Override public void removed() { EditorDropdownLayer.close(this); super.removed(); }

    /**
     * Turns value into whole units plus one decimal digit. The digit is cut off, not rounded: 1999
     * with unit 1000 and "k" gives "1.9k". The digit is dropped when it is 0 or when whole is 100
     * or more: 1000 gives "1k", 123456 gives "123k". value * 10 must stay within long range.
     */
    private static String compactUnit(long value, long unit, String suffix) {
        long whole = value / unit;
        long decimal = value * 10L / unit % 10L;
        return whole < 100L && decimal != 0L ? whole + "." + decimal + suffix : whole + suffix;
    }

    private void clearScreenWidgets() {
        clearWidgets();
        // Focus is cleared with the widgets so keys do not go to a widget that is no longer on
        // screen.
        setFocused(null);
    }

    private static final class ShopItem {
        String productId;String itemId; int count; int price; int stock; int maxStock;
        boolean restockEnabled; int restockIntervalTicks; int restockAmount; long nextRestockGameTime;
        String action; String nbt; String name; boolean nameTranslationKey; String descriptionKey; boolean descriptionTranslationKey; String description; ShopCurrencySpec.Mode currencyMode; ShopCurrencySpec.Kind currencyKind; String currencyItem; String currencyItemNbt; String currencyId; JsonObject source;

        /**
         * The short constructors set maxStock to stock and use a 24000-tick restock interval.
         * Restock is on only for a stock of 0 or more. A negative stock gives restock amount 0.
         */
        ShopItem(String itemId, int count, int price, int stock, String action) { this("", itemId, count, price, stock, stock, stock >= 0, 24000, Math.max(0, stock), 0L, action, "", "", false, "", ""); }

        ShopItem(String itemId, int count, int price, int stock, String action, String nbt) { this("", itemId, count, price, stock, stock, stock >= 0, 24000, Math.max(0, stock), 0L, action, nbt, "", false, "", ""); }

        ShopItem(String productId, String itemId, int count, int price, int stock, String action, String nbt) { this(productId, itemId, count, price, stock, stock, stock >= 0, 24000, Math.max(0, stock), 0L, action, nbt, "", false, "", ""); }

        ShopItem(String productId, String itemId, int count, int price, int stock, String action, String nbt, String descriptionKey, String description) { this(productId, itemId, count, price, stock, stock, stock >= 0, 24000, Math.max(0, stock), 0L, action, nbt, "", false, descriptionKey, description); }

        ShopItem(String productId, String itemId, int count, int price, int stock, int maxStock, boolean restockEnabled, int restockIntervalTicks, int restockAmount, long nextRestockGameTime, String action, String nbt, String name, boolean nameTranslationKey, String descriptionKey, String description) {
            this(productId,itemId,count,price,stock,maxStock,restockEnabled,restockIntervalTicks,restockAmount,nextRestockGameTime,action,nbt,name,nameTranslationKey,descriptionKey,description,ShopCurrencySpec.Mode.INHERIT,ShopCurrencySpec.Kind.NONE,"","","",new JsonObject());
        }

        /**
         * Null strings become "", and null currency mode and kind become INHERIT and NONE.
         * normalizeRestockFields runs as soon as the restock fields are set. source is
         * deep-copied, so later edits here do not reach the caller's object. Either translation
         * flag is forced true when the text looks like a key. The description flag is also forced
         * true by a non-blank descriptionKey or a true flag in source.
         */
        ShopItem(String productId, String itemId, int count, int price, int stock, int maxStock, boolean restockEnabled, int restockIntervalTicks, int restockAmount, long nextRestockGameTime, String action, String nbt, String name, boolean nameTranslationKey, String descriptionKey, String description, ShopCurrencySpec.Mode currencyMode, ShopCurrencySpec.Kind currencyKind, String currencyItem, String currencyItemNbt, String currencyId, JsonObject source) { this.productId = productId == null ? "" : productId; this.itemId=itemId; this.count=count; this.price=price; this.stock=stock; this.maxStock=maxStock; this.restockEnabled=restockEnabled; this.restockIntervalTicks=restockIntervalTicks; this.restockAmount=restockAmount; this.nextRestockGameTime=nextRestockGameTime; normalizeRestockFields(this); this.action = action == null ? "" : action; this.nbt = nbt == null ? "" : nbt; this.name = name == null ? "" : name; this.nameTranslationKey = nameTranslationKey || LorvifenGameEditorText.looksLikeTranslationKey(this.name); this.descriptionKey = descriptionKey == null ? "" : descriptionKey; this.description = description == null ? "" : description; this.currencyMode = currencyMode == null ? ShopCurrencySpec.Mode.INHERIT : currencyMode; this.currencyKind = currencyKind == null ? ShopCurrencySpec.Kind.NONE : currencyKind; this.currencyItem = currencyItem == null ? "" : currencyItem; this.currencyItemNbt = currencyItemNbt == null ? "" : currencyItemNbt; this.currencyId = currencyId == null ? "" : currencyId; this.source = source == null ? new JsonObject() : source.deepCopy(); this.descriptionTranslationKey = ShopDocument.boolValue(this.source,"descriptionTranslationKey",false) || !this.descriptionKey.isBlank() || LorvifenGameEditorText.looksLikeTranslationKey(this.description); }

        /**
         * The copy has no identity: productId is blank and "productId" and "id" are removed from
         * its source. The current descriptionTranslationKey is written into the source first
         * because the constructor reads it from there. That way a true flag set after construction
         * survives the copy.
         */
        ShopItem copy(){
            JsonObject copiedSource = source == null ? new JsonObject() : source.deepCopy();
            copiedSource.addProperty("descriptionTranslationKey", descriptionTranslationKey);
            copiedSource.remove("productId"); copiedSource.remove("id");
            return new ShopItem("",itemId,count,price,stock,maxStock,restockEnabled,restockIntervalTicks,restockAmount,nextRestockGameTime,action,nbt,name,nameTranslationKey,descriptionKey,description,currencyMode,currencyKind,currencyItem,currencyItemNbt,currencyId,copiedSource);
        }
    }

    /**
     * Stage size comes from "stage" and defaults to 800x450. Width is clamped to 320-1600 and
     * height to 240-1200. Elements that are not objects are skipped. The rest are sorted by
     * ascending z, and the stable sort keeps file order among equal z.
     */
    private static final class PreviewShopGui {
        private final int stageWidth; private final int stageHeight; private final java.util.List<PreviewGuiElement> elements;
        private PreviewShopGui(int stageWidth,int stageHeight,java.util.List<PreviewGuiElement> elements){this.stageWidth=Math.max(1,stageWidth); this.stageHeight=Math.max(1,stageHeight); this.elements=elements==null?java.util.List.of():java.util.List.copyOf(elements);}
        /**
         * Fits the stage inside the box and centres it. The scale is clamped to 0.05-6.0. Example:
         * an 800x450 stage in a 400x300 box gives scale min(0.5, 0.667) = 0.5, a 400x225 frame,
         * and a y offset of 37.
         */
        private PreviewFrame frame(int x,int y,int width,int height){ double scale=Math.min((double)width/stageWidth,(double)height/stageHeight); scale=Math.max(0.05,Math.min(6.0,scale)); int frameW=Math.max(1,(int)Math.round(stageWidth*scale)); int frameH=Math.max(1,(int)Math.round(stageHeight*scale)); return new PreviewFrame(x+Math.max(0,(width-frameW)/2), y+Math.max(0,(height-frameH)/2), frameW, frameH, scale); }
        // Search bars tagged with a different shop section than the requested mode are left out.
        private static PreviewShopGui fromJson(JsonObject root,String mode){ if(root==null)return null; JsonObject stage=ShopDocument.object(root,"stage"); int stageWidth=NpcShopEditorScreen.clamp(ShopDocument.intValue(stage,"width",800),320,1600); int stageHeight=NpcShopEditorScreen.clamp(ShopDocument.intValue(stage,"height",450),240,1200); java.util.List<PreviewGuiElement>elements=new java.util.ArrayList<>(); for(JsonElement element:ShopDocument.array(root,"elements")){ if(element==null||!element.isJsonObject())continue; JsonObject object=element.getAsJsonObject(); PreviewGuiElement draft=PreviewGuiElement.fromJson(object); String section=ShopDocument.string(object,"shopSection","").trim(); if(draft.searchBar()&&!section.isBlank()&&!section.equalsIgnoreCase(mode))continue; elements.add(draft);} elements.sort(java.util.Comparator.comparingInt(value->((PreviewGuiElement)value).z)); return new PreviewShopGui(stageWidth,stageHeight,elements);}    }

    private record PreviewGuiElement(String id,String type,String role,int x,int y,int w,int h,int z,int opacity,String fill,String border,String text,boolean textTranslationKey){
        /**
         * id, type and role are lower-cased so the role checks below can compare exactly.
         * fillOpacity is read before opacity, defaults to 74 and is clamped to 0-100. Width and
         * height are at least 1.
         */
        private static PreviewGuiElement fromJson(JsonObject object){ String id=ShopDocument.string(object,"id","").toLowerCase(java.util.Locale.ROOT); String type=ShopDocument.string(object,"type","").toLowerCase(java.util.Locale.ROOT); String role=ShopDocument.string(object,"shopRole","").toLowerCase(java.util.Locale.ROOT); int opacity=NpcShopEditorScreen.clamp(ShopDocument.intValue(object,"fillOpacity",ShopDocument.intValue(object,"opacity",74)),0,100); return new PreviewGuiElement(id,type,role,ShopDocument.intValue(object,"x",0),ShopDocument.intValue(object,"y",0),Math.max(1,ShopDocument.intValue(object,"w",80)),Math.max(1,ShopDocument.intValue(object,"h",24)),ShopDocument.intValue(object,"z",0),opacity,NpcShopEditorScreen.firstNonBlank(ShopDocument.string(object,"fillColor",""),ShopDocument.string(object,"fill","")),NpcShopEditorScreen.firstNonBlank(ShopDocument.string(object,"borderColor",""),ShopDocument.string(object,"border","")),ShopDocument.string(object,"text",""),ShopDocument.boolValue(object,"textTranslationKey",false)); }
        /**
         * An item_slot element counts only when its role is blank or item_slots, so a slot given
         * another role is not treated as the item list.
         */
        private boolean itemSlots(){return "item_slots".equals(role)||"shop_rows".equals(id)||("item_slot".equals(type)&&(role.isBlank()||"item_slots".equals(role)));}
        private boolean itemDescription(){return "item_description".equals(role)||"shop_item_description".equals(type)||id.contains("description");}
        private boolean pageSelector(){return "page_selector".equals(role)||"shop_page_selector".equals(type)||id.contains("page_selector")||id.contains("page_nav");}
        /**
         * Any id containing "search" matches, so these checks can mark one element as several
         * kinds.
         */
        private boolean searchBar(){return "search_bar".equals(role)||"shop_search_bar".equals(type)||id.contains("search");}
        private boolean quantitySelector(){return "quantity_selector".equals(role)||id.contains("quantity");}
        /**
         * Besides role, type and id, an element whose text is "buy" in any case also counts as the
         * buy button.
         */
        private boolean buyButton(){return "action_button".equals(role)||"shop_action_button".equals(type)||"buy_button".equals(role)||"shop_buy_button".equals(type)||id.contains("action_button")||id.contains("buy_button")||"buy".equalsIgnoreCase(text);}
        private boolean currencyIcon(){return id.contains("currency")||"currency_icon".equals(role);}    private boolean playerInventory(){return"player_inventory".equals(role)||"player_inventory".equals(type)||id.contains("inventory");} private boolean transactionViewer(){return"transaction_viewer".equals(role)||"shop_transaction_viewer".equals(type)||id.contains("transaction_viewer")||id.contains("trade_preview");} private boolean entityPreview(){return "entity".equals(type)||id.contains("npc_render")||id.contains("entity");} private boolean panel(){return "panel".equals(type);}
    }
}
