package net.lorvifen.gameeditor.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.api.client.EditorLabelList;
import net.lorvifen.gameeditor.api.client.ServerJsonClientReceiver;
import net.lorvifen.gameeditor.layout.EditorControlStyle;
import net.lorvifen.gameeditor.shop.ShopBarterCosts;
import net.lorvifen.gameeditor.shop.ShopDocument;
import net.lorvifen.gameeditor.shop.ShopRestockClock;
import net.minecraft.client.gui.components.Button;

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

}
