/*
 * Turns a shop's currency declaration into a Payment and runs balance and inventory operations
 * with it on the server. buyCurrency and saleCurrency parse a ShopCurrencySpec from the shop JSON,
 * and resolvePayment hands it to ShopCurrencyResolver with server currency lookups and an item
 * check. The resolver's result is copied into Payment unchanged. Each take, check, credit or
 * refund call first converts the Payment through corePayment, then delegates to
 * CurrencyPaymentService. A null or invalid Payment still reaches the service as an invalid spec,
 * so no exception is thrown here.
 */
package net.lorvifen.gameeditor.shop;

import com.google.gson.JsonObject;

import net.lorvifen.gameeditor.currency.CurrencyDefinition;
import net.lorvifen.gameeditor.currency.CurrencyPaymentService;
import net.lorvifen.gameeditor.currency.CurrencyPaymentSpec;
import net.lorvifen.gameeditor.currency.CurrencyStorage;
import net.minecraft.server.level.ServerPlayer;

/** サーバー内でショップ通貨宣言とDRM定義を解決する。 */
public final class ShopCurrencyService {
    /**
     * Adapter that lets the resolver find currency definitions either by id or by the item and NBT
     * used as their icon, both read from CurrencyStorage.
     */
    private static final ShopCurrencyResolver.DefinitionLookup SERVER_DEFINITIONS =
        new ShopCurrencyResolver.DefinitionLookup() {
            @Override
            public CurrencyDefinition byId(String currencyId) {
                return CurrencyStorage.get(currencyId);
            }

            @Override
            public CurrencyDefinition byItemIcon(String itemId, String itemNbt) {
                return CurrencyStorage.firstByItemIcon(itemId, itemNbt);
            }
        };

    /** 解決済みの実際の支払い方法。kindに応じて1つの方法だけを使う。 */
    public record Payment(
        ShopCurrencySpec.Kind kind,
        CurrencyDefinition definition,
        String itemId,
        String itemNbt,
        String currencyId,
        String logicalKey,
        String error
    ) {
        /**
         * A null error also counts as invalid; only a blank error with a kind other than NONE
         * passes.
         */
        public boolean valid() {
            return this.kind != null && this.kind != ShopCurrencySpec.Kind.NONE
                && this.error != null && this.error.isBlank();
        }
    }

    private ShopCurrencyService() {
    }

    /**
     * Resolves the currency for one product, with itemData able to override the root declaration,
     * and keeps a legacy item declaration as written.
     */
    public static Payment buyCurrency(JsonObject root, JsonObject itemData) {
        ShopCurrencySpec spec = ShopCurrencySpec.resolve(root, itemData);
        boolean legacyRecipe = spec.mode() == ShopCurrencySpec.Mode.LEGACY
            && spec.kind() == ShopCurrencySpec.Kind.ITEM;
        return resolvePayment(spec, legacyRecipe);
    }

    /**
     * Reads only the root declaration, so one currency applies to the whole sale side.
     */
    public static Payment saleCurrency(JsonObject root) {
        ShopCurrencySpec spec = ShopCurrencySpec.parseRoot(root);
        boolean legacySale = spec.mode() == ShopCurrencySpec.Mode.LEGACY
            && spec.kind() == ShopCurrencySpec.Kind.ITEM;
        return resolvePayment(spec, legacySale);
    }

    /**
     * The legacy rewrite runs only when the caller passes false for a legacy ITEM spec; it drops
     * the NBT so no currency definition is inferred from the item.
     */
    private static Payment resolvePayment(ShopCurrencySpec spec, boolean preserveLegacyRecipe) {
        ShopCurrencySpec interpreted = spec;
        if (!preserveLegacyRecipe
            && spec != null
            && spec.mode() == ShopCurrencySpec.Mode.LEGACY
            && spec.kind() == ShopCurrencySpec.Kind.ITEM) {
            // 通貨定義を推論せず、アイテムIDだけの通常アイテム通貨として扱う。
            interpreted = ShopCurrencySpec.item(spec.itemId());
        }
        // The item check rejects air and anything ShopItemFactory cannot build into a non-empty
        // stack.
        ShopCurrencyResolver.Resolved resolved = ShopCurrencyResolver.resolve(
            interpreted, SERVER_DEFINITIONS, ShopCurrencyService::validCurrencyItem);
        return new Payment(resolved.kind(), resolved.definition(), resolved.itemId(),
            resolved.itemNbt(), resolved.currencyId(), resolved.logicalKey(), resolved.error());
    }

    public static String displayName(Payment payment) {
        return CurrencyPaymentService.displayName(corePayment(payment));
    }

    /** 指定数量を支払いとして差し引く。 */
    public static boolean take(ServerPlayer player, Payment payment, long amount) {
        return CurrencyPaymentService.take(player, corePayment(payment), amount);
    }

    /** 実際の残高・在庫を変更せず、現在あるだけで数量を払えるかを確認する。 */
    public static boolean canTake(ServerPlayer player, Payment payment, long amount) {
        return CurrencyPaymentService.canTake(player, corePayment(payment), amount);
    }

    /** 実際の残高・在庫を変更せず、数量を受け取れるかを確認する。 */
    public static boolean canCredit(ServerPlayer player, Payment payment, long amount) {
        return CurrencyPaymentService.canCredit(player, corePayment(payment), amount);
    }

    /** 実際の残高・在庫に数量を加算する。 */
    public static boolean credit(ServerPlayer player, Payment payment, long amount) {
        return CurrencyPaymentService.credit(player, corePayment(payment), amount);
    }

    public static void refund(ServerPlayer player, Payment payment, long amount) {
        CurrencyPaymentService.refund(player, corePayment(payment), amount);
    }

    /**
     * The boolean from credit is discarded, so callers of give cannot tell whether the amount was
     * added.
     */
    public static void give(ServerPlayer player, Payment payment, long amount) {
        credit(player, payment, amount);
    }

    /**
     * Maps each kind to the matching core spec; CURRENCY uses the DRM id, while ITEM and
     * NUMISMATICS both pay in the resolved item and NBT.
     */
    private static CurrencyPaymentService.Payment corePayment(Payment payment) {
        if (payment == null || !payment.valid()) {
            return CurrencyPaymentService.resolve(CurrencyPaymentSpec.invalid());
        }
        CurrencyPaymentSpec spec = switch (payment.kind()) {
            case CURRENCY -> CurrencyPaymentSpec.drmCurrency(payment.currencyId());
            case ITEM -> CurrencyPaymentSpec.item(payment.itemId(), payment.itemNbt());
            case COBBLEDOLLARS -> CurrencyPaymentSpec.cobbleDollars();
            // Numismatics resolves to its base coin (value 1), so the price is paid in that coin.
            case NUMISMATICS -> CurrencyPaymentSpec.item(payment.itemId(), payment.itemNbt());
            case NONE -> CurrencyPaymentSpec.invalid();
        };
        return CurrencyPaymentService.resolve(spec);
    }

    /**
     * An itemId of "minecraft:air" fails before any stack is built.
     */
    private static boolean validCurrencyItem(String itemId, String itemNbt) {
        return !"minecraft:air".equals(itemId)
            && !ShopItemFactory.currencyStack(itemId, itemNbt).isEmpty();
    }

    /**
     * Returns the first argument that is neither null nor blank, trimmed, or an empty string when
     * there is none.
     */
    private static String firstNonBlank(String... values) {
        for (String value : values) {
            if (value != null && !value.isBlank()) return value.trim();
        }
        return "";
    }
}
