/*
 * Builds buy and sell quotes from shop item JSON read through ShopDocument.intValue. Requested
 * quantities are clamped and, on purchase, capped by positive stock. Per-unit counts are kept
 * within 1..64. Totals come from saturating multiplies that return zero for non-positive inputs
 * instead of wrapping.
 */
package net.lorvifen.gameeditor.shop;

import com.google.gson.JsonObject;

/** Pure shop transaction pricing with overflow-safe totals. */
public final class ShopPriceCalculator {
    private static final int MAX_QUANTITY = 999_999;

    private ShopPriceCalculator() {
    }

    /**
     * remainingStock returns stock unchanged when it is zero or negative, such as the -1 default,
     * and otherwise never goes below 0.
     */
    public record BuyQuote(int quantity, int stock, int priceEach, long totalPrice, int countEach, int totalCount) {
        public int remainingStock() {
            return stock > 0 ? Math.max(0, stock - quantity) : stock;
        }
    }

    public record SellQuote(int unitCount, int sellCount, int priceEach, long totalPayout) {
    }

    public static BuyQuote buyQuote(JsonObject itemData, int requestedQuantity) {
        int quantity = clampRequestedQuantity(requestedQuantity);
        int stock = ShopDocument.intValue(itemData, "stock", -1);
        // Stock of 0 or less, including the -1 used when the field is absent, leaves quantity
        // uncapped.
        if (stock > 0) {
            quantity = Math.min(quantity, stock);
        }
        int priceEach = ShopDocument.intValue(itemData, "price", 0);
        // Count is clamped to 1..64, so 100 becomes 64 and 0 becomes 1.
        int countEach = Math.max(1, Math.min(64, ShopDocument.intValue(itemData, "count", 1)));
        return new BuyQuote(
                quantity,
                stock,
                priceEach,
                safeMultiplyLong(priceEach, quantity),
                countEach,
                safeMultiply(countEach, quantity)
        );
    }

    public static SellQuote sellQuote(JsonObject offer, int requestedQuantity, int availableCount) {
        int priceEach = Math.max(0, ShopDocument.intValue(offer, "price", 0));
        int unitCount = Math.max(1, Math.min(64, ShopDocument.intValue(offer, "count", 1)));
        int count = Math.min(clampRequestedQuantity(requestedQuantity), availableCount);
        // Rounds down to whole bundles, so requested 10 with available 10 and unitCount 4 gives
        // count 8 and a payout of priceEach * 2; anything below one bundle sells nothing for 0.
        count = (count / unitCount) * unitCount;
        long total = safeMultiplyLong(priceEach, count / unitCount);
        return new SellQuote(unitCount, count, priceEach, total);
    }

    private static int clampRequestedQuantity(int requestedQuantity) {
        // Zero or negative requests become 1, and large ones stop at 999,999.
        return Math.max(1, Math.min(MAX_QUANTITY, requestedQuantity));
    }

    private static int safeMultiply(int value, int multiplier) {
        // Non-positive price or quantity gives 0, so a negative buy price totals 0 rather than a
        // negative amount.
        if (value <= 0 || multiplier <= 0) {
            return 0;
        }
        long result = (long) value * multiplier;
        // Saturates at Integer.MAX_VALUE instead of wrapping negative.
        return result > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) result;
    }

    private static long safeMultiplyLong(int value, int multiplier) {
        if (value <= 0 || multiplier <= 0) {
            return 0L;
        }
        try {
            return Math.multiplyExact((long) value, multiplier);
        } catch (ArithmeticException ignored) {
            return Long.MAX_VALUE;
        }
    }
}
