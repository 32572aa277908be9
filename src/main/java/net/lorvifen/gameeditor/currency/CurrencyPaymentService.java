/*
 * Resolves a payment declaration into a Payment, then checks, reads, takes or credits amounts for
 * a player through one of three backends: the mod's own stored currency balances, the
 * CobbleDollars compat layer, or matching items in the player's inventory. Callers should call
 * resolve first and keep the Payment, because the balance and transfer methods refuse any Payment
 * whose valid() is false. Each of those methods branches on kind() in the same order (DRM
 * currency, then CobbleDollars, then item) and turns any RuntimeException into false or 0. Changes
 * to the mod's own stored balances are followed by a balance sync to the client.
 */
package net.lorvifen.gameeditor.currency;

import net.lorvifen.gameeditor.compat.CobbleDollarsCompat;
import net.lorvifen.gameeditor.shop.ShopInventoryService;
import net.lorvifen.gameeditor.shop.ShopItemFactory;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class CurrencyPaymentService {
    private CurrencyPaymentService() {
    }

    /**
     * The error field is "" on success, and valid() needs it blank, so a Payment built by
     * invalid() is never valid even when its spec is. For DRM currency, itemId and itemNbt hold
     * only the icon used for display; for items they are the paid item; for CobbleDollars they are
     * blank.
     */
    public record Payment(CurrencyPaymentSpec spec, CurrencyDefinition definition, String itemId, String itemNbt,
                          String logicalKey, String error) {
        public boolean valid() {
            return spec != null && spec.valid() && error != null && error.isBlank();
        }

        public CurrencyPaymentSpec.Kind kind() {
            return spec == null ? CurrencyPaymentSpec.Kind.INVALID : spec.kind();
        }

        public String currencyId() {
            // This is the key passed to balance storage; every kind other than DRM currency gets
            // "".
            return kind() == CurrencyPaymentSpec.Kind.DRM_CURRENCY ? spec.id() : "";
        }
    }

    /**
     * Checks, in order, that the spec is valid and then that its backend can serve it. A DRM
     * currency must have a stored definition, CobbleDollars must be available when this runs, and
     * an item must build a non-empty stack other than air.
     */
    public static Payment resolve(CurrencyPaymentSpec spec) {
        if (spec == null || !spec.valid()) {
            return invalid(spec, "missing or invalid payment declaration");
        }
        if (spec.kind() == CurrencyPaymentSpec.Kind.DRM_CURRENCY) {
            CurrencyDefinition definition = CurrencyStorage.get(spec.id());
            if (definition == null) {
                return invalid(spec, "unknown DRM currency id " + spec.id());
            }
            // A blank icon falls back to emerald, and a padded one is trimmed, so "  " gives
            // minecraft:emerald and " minecraft:gold_ingot " gives minecraft:gold_ingot.
            String displayItemId = firstNonBlank(definition.itemIcon(), "minecraft:emerald");
            String displayItemNbt = definition.itemNbt() == null ? "" : definition.itemNbt().trim();
            return new Payment(spec, definition, displayItemId, displayItemNbt, spec.logicalKey(), "");
        }
        if (spec.kind() == CurrencyPaymentSpec.Kind.COBBLEDOLLARS) {
            return CobbleDollarsCompat.isAvailable()
                    ? new Payment(spec, null, "", "", spec.logicalKey(), "")
                    : invalid(spec, "CobbleDollars is not installed or compatible");
        }
        // Only ITEM can reach this point, since valid() already ruled out INVALID and the two
        // other kinds returned above.
        ItemStack prototype = ShopItemFactory.currencyStack(spec.id(), spec.itemNbt());
        if (prototype.isEmpty() || "minecraft:air".equals(spec.id())) {
            return invalid(spec, "unknown item payment " + spec.id());
        }
        return new Payment(spec, null, spec.id(), spec.itemNbt(), spec.logicalKey(), "");
    }

    /**
     * Prefers the definition's name, then its id, then "currency"; CobbleDollars gets a fixed
     * label, and items use the stack's own display name.
     */
    public static String displayName(Payment payment) {
        if (payment == null) {
            return "currency";
        }
        if (payment.definition() != null) {
            return firstNonBlank(payment.definition().name(), payment.definition().id(), "currency");
        }
        if (payment.kind() == CurrencyPaymentSpec.Kind.COBBLEDOLLARS) {
            return "CobbleDollars";
        }
        return ShopItemFactory.displayName(ShopItemFactory.currencyStack(payment.itemId(), payment.itemNbt()), "currency");
    }

    /**
     * A zero amount succeeds without a player and reports only whether the payment is valid.
     * Negative amounts always fail.
     */
    public static boolean canTake(ServerPlayer player, Payment payment, long amount) {
        if (amount == 0L) {
            return payment != null && payment.valid();
        }
        if (player == null || payment == null || amount < 0L || !payment.valid()) {
            return false;
        }
        try {
            if (payment.kind() == CurrencyPaymentSpec.Kind.DRM_CURRENCY) {
                return CurrencyBalanceStorage.has(player, payment.currencyId(), amount);
            }
            if (payment.kind() == CurrencyPaymentSpec.Kind.COBBLEDOLLARS) {
                return CobbleDollarsCompat.canTake(player, amount);
            }
            ItemStack prototype = ShopItemFactory.currencyStack(payment.itemId(), payment.itemNbt());
            // The third argument is true only when the payment declares NBT.
            return ShopInventoryService.hasItemCurrency(player, prototype,
                    !payment.itemNbt().isBlank(), amount);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * DRM and item balances are clamped at 0, but the CobbleDollars value is passed through
     * unchanged. A failure also gives 0, so 0 cannot tell an empty wallet from an error.
     */
    public static long balance(ServerPlayer player, Payment payment) {
        if (player == null || payment == null || !payment.valid()) {
            return 0L;
        }
        try {
            if (payment.kind() == CurrencyPaymentSpec.Kind.DRM_CURRENCY) {
                return Math.max(0L, CurrencyBalanceStorage.getBalance(player, payment.currencyId()));
            }
            if (payment.kind() == CurrencyPaymentSpec.Kind.COBBLEDOLLARS) {
                return CobbleDollarsCompat.balance(player);
            }
            ItemStack prototype = ShopItemFactory.currencyStack(payment.itemId(), payment.itemNbt());
            return Math.max(0L, ShopInventoryService.itemCurrencyCount(player, prototype,
                    !payment.itemNbt().isBlank()));
        } catch (RuntimeException ignored) {
            return 0L;
        }
    }

    /**
     * Unlike canTake, a zero amount is refused here. A balance sync is sent only when the stored
     * DRM balance actually dropped; the other two backends send none from here.
     */
    public static boolean take(ServerPlayer player, Payment payment, long amount) {
        if (player == null || payment == null || amount <= 0L || !payment.valid()) {
            return false;
        }
        try {
            if (payment.kind() == CurrencyPaymentSpec.Kind.DRM_CURRENCY) {
                boolean removed = CurrencyBalanceStorage.remove(player, payment.currencyId(), amount);
                if (removed) {
                    CurrencySyncService.sendBalanceSync(player);
                }
                return removed;
            }
            if (payment.kind() == CurrencyPaymentSpec.Kind.COBBLEDOLLARS) {
                return CobbleDollarsCompat.take(player, amount);
            }
            ItemStack prototype = ShopItemFactory.currencyStack(payment.itemId(), payment.itemNbt());
            return ShopInventoryService.takeItemCurrency(player, prototype,
                    !payment.itemNbt().isBlank(), amount);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    public static boolean canCredit(ServerPlayer player, Payment payment, long amount) {
        if (player == null || payment == null || amount <= 0L || !payment.valid()) {
            return false;
        }
        try {
            if (payment.kind() == CurrencyPaymentSpec.Kind.DRM_CURRENCY) {
                long balance = CurrencyBalanceStorage.getBalance(player, payment.currencyId());
                // This guards against overflow without computing balance + amount. With amount 10
                // and a balance of Long.MAX_VALUE - 5, it returns false. amount is above 0 here,
                // so Long.MAX_VALUE - amount cannot overflow.
                return balance <= Long.MAX_VALUE - amount;
            }
            if (payment.kind() == CurrencyPaymentSpec.Kind.COBBLEDOLLARS) {
                return CobbleDollarsCompat.canCredit(player, amount);
            }
            ItemStack prototype = ShopItemFactory.currencyStack(payment.itemId(), payment.itemNbt());
            return ShopInventoryService.canCreditItemCurrency(player, prototype, amount);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Runs canCredit first, so the overflow guard and validity checks apply to every credit. The
     * DRM branch reports success once add returns, without looking at its result.
     */
    public static boolean credit(ServerPlayer player, Payment payment, long amount) {
        if (!canCredit(player, payment, amount)) {
            return false;
        }
        try {
            if (payment.kind() == CurrencyPaymentSpec.Kind.DRM_CURRENCY) {
                CurrencyBalanceStorage.add(player, payment.currencyId(), amount);
                CurrencySyncService.sendBalanceSync(player);
                return true;
            }
            if (payment.kind() == CurrencyPaymentSpec.Kind.COBBLEDOLLARS) {
                return CobbleDollarsCompat.credit(player, amount);
            }
            ItemStack prototype = ShopItemFactory.currencyStack(payment.itemId(), payment.itemNbt());
            return ShopInventoryService.creditItemCurrency(player, prototype, amount);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * A refund goes through credit unchanged, so it can fail when the wallet is near overflow or
     * the backend is gone.
     */
    public static boolean refund(ServerPlayer player, Payment payment, long amount) {
        return credit(player, payment, amount);
    }

    /**
     * A null spec is replaced by CurrencyPaymentSpec.invalid(), so kind() and similar accessors
     * never see null. A null error becomes a default message, which keeps valid() false.
     */
    private static Payment invalid(CurrencyPaymentSpec spec, String error) {
        return new Payment(spec == null ? CurrencyPaymentSpec.invalid() : spec, null,
                "", "", "", error == null ? "invalid payment declaration" : error);
    }

    /**
     * Returns the first non-null, non-blank value, trimmed. It returns "" when every value is
     * blank or the array is null.
     */
    private static String firstNonBlank(String... values) {
        if (values != null) {
            for (String value : values) {
                if (value != null && !value.isBlank()) {
                    return value.trim();
                }
            }
        }
        return "";
    }
}
