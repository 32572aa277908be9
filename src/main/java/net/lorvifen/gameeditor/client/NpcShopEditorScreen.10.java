package net.lorvifen.gameeditor.client;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.api.client.LorvifenRpgMakerClientApi;
import net.lorvifen.gameeditor.api.client.EditorFlyoutUi;
import net.lorvifen.gameeditor.api.client.EditorJsonViewer;
import net.lorvifen.gameeditor.api.client.ServerJsonClientReceiver;
import net.lorvifen.gameeditor.client.compat.DrmTextColor;
import net.lorvifen.gameeditor.currency.CurrencyDefinition;
import net.lorvifen.gameeditor.layout.EditorControlStyle;
import net.lorvifen.gameeditor.shop.ShopBarterCosts;
import net.lorvifen.gameeditor.shop.ShopCurrencySpec;
import net.lorvifen.gameeditor.shop.ShopDocument;
import net.lorvifen.gameeditor.shop.ShopItemFactory;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.item.ItemStack;

/**
 * Editor screen for one NPC shop, addressed by entity id, with per-item prices, barter costs and
 * restock settings.
 */
final class NpcShopEditorScreen extends LorvifenEditorScreen implements ServerJsonClientReceiver {
    // Rows are JSON objects, so checked state is tracked by identity rather than equality.
    private final Set<JsonObject> barterChecked = Collections.newSetFromMap(new IdentityHashMap<>());
    private final int entityId;
    private final EditorJsonPipeline jsonPipeline;
    private String currency = "minecraft:emerald";
    private String currencyItemNbt = "";
    private String currencyMode = "item";
    private String currencyId = "";
    private String tradeMode = "buy_only";
    private String itemEditMode = "buy";
    private boolean shopLoadOpen;
    private boolean shopSaveAsOpen;
    private boolean shopGuiPickerOpen;
    private boolean shopPreviewOpen;
    private boolean currencyModeFlyoutOpen;
    private boolean currencyPickerOpen;
    private boolean currencyItemPickerOpen;
    private boolean currencyJsonPickerOpen;
    /**
     * Either "shop" or "item". Any value other than "item" targets the shop.
     */
    private String currencyPickerTarget = "shop";
    private boolean barterOpen;
    private boolean clipboardCostsFocus;
    /**
     * Rows hold "item", optional "nbt" and "count" properties.
     */
    private JsonArray barterDraft = new JsonArray();
    private String barterError = "";
    private String currencyJsonSearch = "";
    private int currencyJsonPickerScroll;
    private int currencyJsonPickerIndex;
    private final List<CurrencyDefinition> currencyPickerEntries = new ArrayList<>();
    private int itemDetailsScroll;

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

    private enum ShopTab {
        SHOP,
        PRODUCT,
        PAYMENT,
        RESTOCK
    }

    private ShopTab shopTab = ShopTab.PRODUCT;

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
                for (int i1 = barterDraft.size() - 1; i1 >= 0; i1--) {
                    if (barterChecked.contains(barterDraft.get(i1).getAsJsonObject())) {
                        barterDraft.remove(i1);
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
                    for (JsonElement row1 : barterDraft) {
                        barterChecked.add(row1.getAsJsonObject());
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
                ItemStack stack1 = ShopItemFactory.currencyStack(
                        ShopDocument.string(row, "item", ""),
                        ShopDocument.string(row, "nbt", "")
                );
                ItemRenderUtil.renderWithCount(graphics, font, stack1, x + 44, yy + 1);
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
}
