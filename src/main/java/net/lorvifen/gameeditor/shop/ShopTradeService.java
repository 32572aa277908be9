/*
 * Handles server-side shop trades: buying an offer with currency or barter, selling a held stack
 * for a payout, and applying due restocks. Each public entry point loads the shop document through
 * ShopRuntimeStore, checks the request against it, and then changes stock, currency and inventory
 * in an order that lets earlier steps be undone when a later one fails. Before payment, stock is
 * reserved and saved from a deep-copied snapshot of the offer, and that snapshot is written back
 * on failure. Callers get ShopRuntimeResult values: ignored, fail with a player message, ok, or
 * okUpdate carrying the changed document and its target.
 */
package net.lorvifen.gameeditor.shop;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.LorvifenRegistryUtil;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Static-only service; the private constructor blocks instantiation.
 */
public final class ShopTradeService {
    private ShopTradeService() {
    }

    /**
     * Returns ignored, with no message, for a null player, a missing bound shop, or an offer index
     * that is out of range or not an object. Other rejections return fail with a reason, and all
     * of them happen before stock or currency is touched.
     */
    public static ShopRuntimeResult buy(ServerPlayer player, int shopEntityId, int buyItemIndex, int requestedBuyCount, String requestedShop) {
        if (player == null) {
            return ShopRuntimeResult.ignored();
        }
        // Read before loading so that, if the document is missing, a bound target is ignored
        // quietly while any other name gets an error naming it.
        boolean wasBoundTarget = ShopRuntimeStore.isBoundShopTarget(requestedShop);
        ShopRuntimeStore.RuntimeShop runtimeShop = ShopRuntimeStore.load(player, shopEntityId, requestedShop);
        if (runtimeShop == null || runtimeShop.document() == null) {
            return wasBoundTarget
                ? ShopRuntimeResult.ignored()
                : ShopRuntimeResult.fail("[system] shop JSON not found: " + requestedShop);
        }
        ShopDocument shop = runtimeShop.document();

        // Due restocks are applied first so the quote sees current stock. If a restock changed the
        // document but could not be saved, the trade stops rather than sell from unsaved stock.
        long now = ShopRuntimeStore.restockTime(player, shop);
        if (ShopRestockService.applyDueRestocks(shop, now) && !runtimeShop.save()) {
            return ShopRuntimeResult.fail("[system] shop restock save failed; trade cancelled.");
        }
        if (!shop.buyEnabled()) {
            return ShopRuntimeResult.fail("[system] this shop does not sell items.");
        }

        // The index comes from the request, so anything out of range or malformed is dropped
        // instead of reported.
        if (buyItemIndex < 0 || buyItemIndex >= shop.items().size() || !shop.items().get(buyItemIndex).isJsonObject()) {
            return ShopRuntimeResult.ignored();
        }
        JsonObject offer = shop.items().get(buyItemIndex).getAsJsonObject();
        ShopPriceCalculator.BuyQuote quote = ShopPriceCalculator.buyQuote(offer, requestedBuyCount);

        // Zero means sold out. Only stock above zero is reserved below, so any other non-zero
        // value leaves the offer's stock field unchanged.
        if (quote.stock() == 0) {
            return ShopRuntimeResult.fail("[system] item is out of stock.");
        }

        // A one-item prototype used for the fit check, the label and insertion, which receives the
        // real count.
        ItemStack outputPrototype = ShopItemFactory.stackFromData(offer, 1);
        if (outputPrototype.isEmpty()) {
            return ShopRuntimeResult.fail("[system] unknown shop item.");
        }
        String itemLabel = ShopItemFactory.displayName(outputPrototype, "item");
        int outputCount = quote.totalCount();
        // Barter offers leave here, before the currency checks, so a shop currency is not needed
        // for them.
        if (ShopBarterCosts.enabled(offer)) {
            return buyWithBarter(player, runtimeShop, shop, offer, buyItemIndex, quote, outputPrototype, itemLabel, now);
        }
        // Checked before stock or payment is touched, so a full inventory fails with nothing to
        // undo.
        if (!ShopInventoryService.canFit(player.getInventory(), outputPrototype, outputCount)) {
            return ShopRuntimeResult.fail("[system] inventory is full.");
        }

        ShopCurrencyService.Payment buyCurrency = ShopCurrencyService.buyCurrency(shop.root(), offer);
        String currencyLabel = ShopCurrencyService.displayName(buyCurrency);
        // Free offers (total price 0) skip currency validation and payment, so a bad currency
        // setting does not block them.
        if (quote.totalPrice() > 0 && !buyCurrency.valid()) {
            return ShopRuntimeResult.fail("[system] invalid shop currency: " + buyCurrency.error() + ".");
        }
        // A pre-check only; take below is still checked because it can fail after stock is
        // reserved.
        if (quote.totalPrice() > 0 && !ShopCurrencyService.canTake(player, buyCurrency, quote.totalPrice())) {
            return ShopRuntimeResult.fail("[system] need " + currencyLabel + " x" + quote.totalPrice() + ".");
        }

        // Reserve stock before taking payment so it can be rolled back on failure.
        JsonObject stockBefore = null;
        // The deep copy also holds any restock schedule fields that scheduleAfterStockChange
        // changes, so a rollback restores both. For example, if the quote reports remainingStock
        // 3, the offer's stock becomes 3 and is saved before any currency is taken.
        if (quote.stock() > 0) {
            stockBefore = offer.deepCopy();
            offer.addProperty("stock", quote.remainingStock());
            ShopRestockService.scheduleAfterStockChange(offer, now);
            if (!runtimeShop.save()) {
                // The save failed, so only the in-memory entry is reverted; nothing new was
                // written.
                shop.items().set(buyItemIndex, stockBefore);
                return ShopRuntimeResult.fail("[system] shop stock save failed; trade cancelled.");
            }
        }

        // Payment failed after the reservation, so the snapshot is put back and saved. The message
        // tells the player to contact an administrator only if that save fails too.
        if (quote.totalPrice() > 0 && !ShopCurrencyService.take(player, buyCurrency, quote.totalPrice())) {
            boolean restored = restoreReservedStock(runtimeShop, shop, buyItemIndex, stockBefore);
            return ShopRuntimeResult.fail(restored
                ? "[system] need " + currencyLabel + " x" + quote.totalPrice() + "."
                : "[system] payment failed and shop stock recovery failed; contact an administrator.");
        }

        // The refund and the stock restore run as separate statements, so the stock restore is
        // tried even when the refund fails. Free offers count as refunded.
        if (!ShopInventoryService.insertStack(player, outputPrototype, outputCount)) {
            boolean refunded = quote.totalPrice() <= 0 || ShopCurrencyService.credit(player, buyCurrency, quote.totalPrice());
            boolean restored = restoreReservedStock(runtimeShop, shop, buyItemIndex, stockBefore);
            return ShopRuntimeResult.fail((refunded && restored)
                ? "[system] inventory is full. Payment and stock were restored."
                : "[system] trade recovery failed; contact an administrator.");
        }
        // okUpdate is used only when stock was counted down, since only then did the document
        // change.
        return quote.stock() > 0
            ? ShopRuntimeResult.okUpdate("[system] received " + itemLabel + " x" + outputCount + ".", shop, runtimeShop.target())
            : ShopRuntimeResult.ok("[system] received " + itemLabel + " x" + outputCount + ".");
    }

    /**
     * Uses the same stock reservation and rollback as buy, but the barter plan takes the place of
     * currency payment. The plan is prepared before any reservation, so an invalid or unavailable
     * barter fails with stock untouched. Exceptions from prepare report the barter as invalid, and
     * a null plan reports it as unavailable.
     */
    private static ShopRuntimeResult buyWithBarter(ServerPlayer player, ShopRuntimeStore.RuntimeShop runtimeShop, ShopDocument shop, JsonObject offer, int buyItemIndex, ShopPriceCalculator.BuyQuote quote, ItemStack outputPrototype, String itemLabel, long now) {
        ShopBarterService.Plan plan;
        try {
            plan = ShopBarterService.prepare(player, offer, quote.quantity(), outputPrototype, quote.totalCount());
        } catch (RuntimeException exception) {
            return ShopRuntimeResult.fail(LorvifenGameEditorText.translate("lorvifen_rpg_maker.shop.barter.invalid"));
        }
        if (plan == null) {
            return ShopRuntimeResult.fail(LorvifenGameEditorText.translate("lorvifen_rpg_maker.shop.barter.unavailable"));
        }

        JsonObject stockBefore = null;
        if (quote.stock() > 0) {
            stockBefore = offer.deepCopy();
            offer.addProperty("stock", quote.remainingStock());
            ShopRestockService.scheduleAfterStockChange(offer, now);
            if (!runtimeShop.save()) {
                shop.items().set(buyItemIndex, stockBefore);
                return ShopRuntimeResult.fail("[system] shop stock save failed; trade cancelled.");
            }
        }
        // Only a failed commit triggers the rollback. The player gets the translated unavailable
        // message unless the restore save also failed.
        if (!plan.commit(player)) {
            boolean restored = restoreReservedStock(runtimeShop, shop, buyItemIndex, stockBefore);
            return ShopRuntimeResult.fail(restored
                ? LorvifenGameEditorText.translate("lorvifen_rpg_maker.shop.barter.unavailable")
                : "[system] trade recovery failed; contact an administrator.");
        }
        return quote.stock() > 0
            ? ShopRuntimeResult.okUpdate("[system] received " + itemLabel + " x" + quote.totalCount() + ".", shop, runtimeShop.target())
            : ShopRuntimeResult.ok("[system] received " + itemLabel + " x" + quote.totalCount() + ".");
    }

    /**
     * Applies due restocks and returns an empty message. okUpdate is returned only when a restock
     * changed the document, and it is returned only after a successful save.
     */
    public static ShopRuntimeResult refresh(ServerPlayer player, int shopEntityId, String requestedShop) {
        if (player == null) {
            return ShopRuntimeResult.ignored();
        }
        boolean wasBoundTarget = ShopRuntimeStore.isBoundShopTarget(requestedShop);
        ShopRuntimeStore.RuntimeShop runtimeShop = ShopRuntimeStore.load(player, shopEntityId, requestedShop);
        if (runtimeShop == null || runtimeShop.document() == null) {
            return wasBoundTarget ? ShopRuntimeResult.ignored() : ShopRuntimeResult.fail("[system] shop JSON not found: " + requestedShop);
        }
        ShopDocument shop = runtimeShop.document();
        if (ShopRestockService.applyDueRestocks(shop, ShopRuntimeStore.restockTime(player, shop))) {
            if (!runtimeShop.save()) {
                return ShopRuntimeResult.fail("[system] shop restock save failed; refresh cancelled.");
            }
            return ShopRuntimeResult.okUpdate("", shop, runtimeShop.target());
        }
        return ShopRuntimeResult.ok("");
    }

    /**
     * Unlike buy, a missing shop is always ignored and no restocks are applied. The stack in the
     * given main-inventory slot must match the sell offer chosen by index, so a stale client
     * selection is rejected.
     */
    public static ShopRuntimeResult sell(ServerPlayer player, int shopEntityId, int sellItemIndex, int inventorySlot, int requestedSellUnits, String requestedShop) {
        if (player == null) {
            return ShopRuntimeResult.ignored();
        }
        ShopRuntimeStore.RuntimeShop runtimeShop = ShopRuntimeStore.load(player, shopEntityId, requestedShop);
        if (runtimeShop == null || runtimeShop.document() == null) {
            return ShopRuntimeResult.ignored();
        }
        ShopDocument shop = runtimeShop.document();
        if (!shop.sellEnabled()) {
            return ShopRuntimeResult.fail("[system] this shop does not buy items.");
        }

        ItemStack selected = ShopInventoryService.mainSlot(player.getInventory(), inventorySlot);
        if (selected == null || selected.isEmpty()) {
            return ShopRuntimeResult.ignored();
        }

        Identifier itemId = LorvifenRegistryUtil.itemId(selected.getItem());
        if (itemId == null) {
            return ShopRuntimeResult.ignored();
        }

        String itemNbt = ShopItemFactory.nbtString(selected);
        JsonObject selectedOffer = sellOffer(shop, sellItemIndex);
        if (selectedOffer == null || !sellOfferMatches(selectedOffer, itemId.toString(), itemNbt)) {
            return ShopRuntimeResult.fail("[system] selected sell offer no longer matches this item.");
        }
        // The quote is based on the requested units and the count actually held. A sellCount of
        // zero or less is reported as needing multiples of unitCount.
        ShopPriceCalculator.SellQuote sellQuote = ShopPriceCalculator.sellQuote(selectedOffer, requestedSellUnits, selected.getCount());
        if (sellQuote.priceEach() <= 0) {
            return ShopRuntimeResult.fail("[system] no sell price for this item.");
        }
        if (sellQuote.sellCount() <= 0) {
            return ShopRuntimeResult.fail("[system] this shop buys that item in stacks of " + sellQuote.unitCount() + ".");
        }
        ShopCurrencyService.Payment saleCurrency = ShopCurrencyService.saleCurrency(shop.root());
        if (sellQuote.totalPayout() > 0 && !saleCurrency.valid()) {
            return ShopRuntimeResult.fail("[system] invalid shop currency: " + saleCurrency.error() + ".");
        }
        // The label comes from a fresh stack of the same item, so it is the item's default name,
        // not any name on the held stack.
        String soldLabel = ShopItemFactory.displayName(new ItemStack(selected.getItem()), itemId.toString());

        // With item currency, removing the sold items and inserting the payout happen inside one
        // service call that fails when the full payout cannot fit.
        if (saleCurrency.kind() == ShopCurrencySpec.Kind.ITEM) {
            ItemStack rewardPrototype = ShopItemFactory.currencyStack(saleCurrency.itemId(), saleCurrency.itemNbt());
            if (!ShopInventoryService.exchangeStackForItemCurrency(player, selected, inventorySlot, sellQuote.sellCount(), rewardPrototype, sellQuote.totalPayout())) {
                return ShopRuntimeResult.fail("[system] cannot receive the full sale payout; inventory is full.");
            }
        } else {
            // Checked before the items are removed, so a capped balance fails with the inventory
            // unchanged.
            if (!ShopCurrencyService.canCredit(player, saleCurrency, sellQuote.totalPayout())) {
                return ShopRuntimeResult.fail("[system] cannot receive the sale payout; balance limit reached.");
            }
            ShopInventoryService.shrinkStack(player, selected, sellQuote.sellCount());
            if (!ShopCurrencyService.credit(player, saleCurrency, sellQuote.totalPayout())) {
                // The count is added back on the same stack object that was shrunk, and then
                // syncPlayerInventory is called.
                selected.grow(sellQuote.sellCount());
                ShopInventoryService.syncPlayerInventory(player);
                return ShopRuntimeResult.fail("[system] sale payout failed; sold items were restored.");
            }
        }
        return ShopRuntimeResult.ok("[system] sold " + soldLabel + " x" + sellQuote.sellCount() + ".");
    }

    /**
     * A null snapshot means no stock was reserved, which counts as restored. Otherwise the result
     * is whether the rewritten document saved.
     */
    private static boolean restoreReservedStock(ShopRuntimeStore.RuntimeShop runtimeShop, ShopDocument shop, int buyItemIndex, JsonObject stockBefore) {
        if (stockBefore == null) {
            return true;
        }
        if (runtimeShop == null || shop == null || buyItemIndex < 0 || buyItemIndex >= shop.items().size()) {
            return false;
        }
        shop.items().set(buyItemIndex, stockBefore);
        return runtimeShop.save();
    }

    /**
     * Reads sellItems straight from the document root. It returns null for a negative or too-large
     * index and for an entry that is not an object.
     */
    private static JsonObject sellOffer(ShopDocument shop, int sellItemIndex) {
        if (shop == null || sellItemIndex < 0) {
            return null;
        }
        JsonArray sellItems = ShopDocument.array(shop.root(), "sellItems");
        if (sellItemIndex >= sellItems.size()) {
            return null;
        }
        JsonElement element = sellItems.get(sellItemIndex);
        return element == null || !element.isJsonObject() ? null : element.getAsJsonObject();
    }

    /**
     * The item id must match exactly. A blank nbt on the offer accepts any NBT; otherwise the
     * trimmed strings must be equal, so an offer with nbt " {a:1} " matches a held stack with
     * "{a:1}" but not one with no NBT.
     */
    private static boolean sellOfferMatches(JsonObject offer, String itemId, String nbt) {
        if (offer == null || itemId == null || itemId.isBlank()
            || !itemId.equals(ShopDocument.string(offer, "item", ""))) {
            return false;
        }
        String expectedNbt = ShopDocument.string(offer, "nbt", "").trim();
        String actualNbt = nbt == null ? "" : nbt.trim();
        return expectedNbt.isBlank() || expectedNbt.equals(actualNbt);
    }
}
