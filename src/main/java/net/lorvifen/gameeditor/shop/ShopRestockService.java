/*
 * Tracks timed restocking for shop items stored as JSON objects, adding stock in whole batches
 * once the game time reaches a stored nextGameTime. applyDueRestocks walks the object entries of a
 * shop's item array and ORs each item's change flag onto the shop's own clock flag, so a true
 * result means something was written. Each item keeps its timer in its restock object: a
 * nextGameTime of 0 means no timer, and a positive value is the tick when the next batch lands.
 * scheduleAfterStockChange starts a timer without moving one that is already running, and the
 * read-only helpers derive remaining ticks and progress from the same fields.
 */
package net.lorvifen.gameeditor.shop;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public final class ShopRestockService {
    /**
     * Used when an item's restock object has no intervalTicks value.
     */
    public static final int DEFAULT_INTERVAL_TICKS = 24000;

    private ShopRestockService() {
    }

    public static boolean applyDueRestocks(ShopDocument shop, long gameTime) {
        if (shop == null) {
            return false;
        }
        shop.clamp();
        // The shop-level flag seeds the result, so true can come from the shop clock alone even
        // when no item changes.
        boolean changed = shop.consumeRestockClockChanged();
        JsonArray items = shop.items();
        for (JsonElement element : items) {
            // Null and non-object entries are skipped.
            if (element != null && element.isJsonObject()) {
                changed |= applyDueRestock(element.getAsJsonObject(), gameTime);
            }
        }
        return changed;
    }

    public static boolean applyDueRestock(JsonObject item, long gameTime) {
        // Dropping any pending timer here means that, once restock is configured again, the
        // next-below-zero branch schedules a fresh interval.
        if (!restockConfigured(item)) {
            return clearNextGameTime(item);
        }
        int stock = stock(item);
        int maxStock = maxStock(item);
        JsonObject restock = restock(item);
        // Negative game times are treated as tick 0.
        long now = Math.max(0L, gameTime);
        long next = Math.max(0L, ShopDocument.longValue(restock, "nextGameTime", 0L));
        // A full item needs no timer, so a pending one is cleared.
        if (stock >= maxStock) {
            return clearNextGameTime(item);
        }
        // The item is below max but has no timer: schedule one interval ahead without adding stock
        // yet.
        if (next <= 0L) {
            long scheduled = saturatedGameTimeAdd(now, intervalTicks(item));
            restock.addProperty("nextGameTime", scheduled);
            return true;
        }
        if (now < next) {
            return false;
        }
        int interval = intervalTicks(item);
        // Counts the batch due at next plus each whole interval since then, for example next 1000,
        // now 3500, interval 1000 gives 1 + 2500/1000 = 3 batches; the max(1) keeps the division
        // defined.
        long dueBatches = 1L + (Math.max(0L, now - next) / Math.max(1L, interval));
        // With amount 2 this restores 6; from stock 1 with maxStock 5, min(5, 7) caps the stock at
        // 5.
        long restored = saturatedMultiply(restockAmount(item), dueBatches);
        int nextStock = (int) Math.min(maxStock, stock + restored);
        item.addProperty("stock", nextStock);
        // Reaching max clears the timer; otherwise the next batch is one interval from now, so in
        // the example the leftover 500 ticks past the last boundary are not carried over.
        restock.addProperty("nextGameTime", nextStock >= maxStock ? 0L : saturatedGameTimeAdd(now, interval));
        return true;
    }

    /**
     * Never adds stock, and leaves a running timer as it is, so repeated stock changes do not push
     * the deadline back.
     */
    public static boolean scheduleAfterStockChange(JsonObject item, long gameTime) {
        if (!restockConfigured(item)) {
            return clearNextGameTime(item);
        }
        int stock = stock(item);
        int maxStock = maxStock(item);
        JsonObject restock = restock(item);
        if (stock >= maxStock) {
            return clearNextGameTime(item);
        }
        long next = Math.max(0L, ShopDocument.longValue(restock, "nextGameTime", 0L));
        if (next > 0L) {
            return false;
        }
        long scheduled = saturatedGameTimeAdd(Math.max(0L, gameTime), intervalTicks(item));
        restock.addProperty("nextGameTime", scheduled);
        return true;
    }

    /**
     * Stock must not be the -1 default, and maxStock, amount and interval must all be positive,
     * with enabled set to true.
     */
    public static boolean restockConfigured(JsonObject item) {
        return item != null
                && stock(item) >= 0
                && maxStock(item) > 0
                && ShopDocument.boolValue(restock(item), "enabled", false)
                && restockAmount(item) > 0
                && intervalTicks(item) > 0;
    }

    public static boolean timerRunning(JsonObject item) {
        return restockConfigured(item)
                && stock(item) < maxStock(item)
                && ShopDocument.longValue(restock(item), "nextGameTime", 0L) > 0L;
    }

    public static long remainingTicks(JsonObject item, long gameTime) {
        if (!timerRunning(item)) {
            return 0L;
        }
        long next = Math.max(0L, ShopDocument.longValue(restock(item), "nextGameTime", 0L));
        return Math.max(0L, next - Math.max(0L, gameTime));
    }

    /**
     * A configured full item reports 1.0, and any other item without a timer reports 0.0;
     * otherwise the elapsed share of one interval, e.g. interval 1000 with 250 remaining gives
     * 0.75.
     */
    public static double progress(JsonObject item, long gameTime) {
        if (!timerRunning(item)) {
            return restockConfigured(item) && stock(item) >= maxStock(item) ? 1.0D : 0.0D;
        }
        int interval = intervalTicks(item);
        if (interval <= 0) {
            return 0.0D;
        }
        long remaining = remainingTicks(item, gameTime);
        // If remaining exceeds the interval, elapsed floors at 0 rather than going negative.
        double elapsed = Math.max(0.0D, interval - remaining);
        return Math.max(0.0D, Math.min(1.0D, elapsed / (double) interval));
    }

    public static int stock(JsonObject item) {
        // A missing stock reads as -1, and lower values are raised to -1.
        return Math.max(-1, ShopDocument.intValue(item, "stock", -1));
    }

    public static int maxStock(JsonObject item) {
        int stock = stock(item);
        // A missing maxStock falls back to the item's stock.
        return Math.max(-1, ShopDocument.intValue(item, "maxStock", stock));
    }

    public static int intervalTicks(JsonObject item) {
        return Math.max(0, ShopDocument.intValue(restock(item), "intervalTicks", DEFAULT_INTERVAL_TICKS));
    }

    public static int restockAmount(JsonObject item) {
        int maxStock = maxStock(item);
        if (maxStock <= 0) {
            return 0;
        }
        int legacyFullAmount = maxStock;
        // A missing amount defaults to maxStock, a full refill per batch, and the result is kept
        // within 0 to maxStock.
        return Math.min(maxStock, Math.max(0, ShopDocument.intValue(restock(item), "amount", legacyFullAmount)));
    }

    public static JsonObject restock(JsonObject item) {
        return ShopDocument.object(item, "restock");
    }

    /**
     * Returns true only when a positive nextGameTime was reset, which keeps callers' change flags
     * accurate.
     */
    private static boolean clearNextGameTime(JsonObject item) {
        if (item == null || !item.has("restock") || !item.get("restock").isJsonObject()) {
            return false;
        }
        JsonObject restock = item.getAsJsonObject("restock");
        long old = Math.max(0L, ShopDocument.longValue(restock, "nextGameTime", 0L));
        if (old <= 0L) {
            return false;
        }
        restock.addProperty("nextGameTime", 0L);
        return true;
    }

    private static long saturatedGameTimeAdd(long gameTime, int intervalTicks) {
        long now = Math.max(0L, gameTime);
        long interval = Math.max(0L, intervalTicks);
        // Caps at Long.MAX_VALUE instead of wrapping negative.
        return now > Long.MAX_VALUE - interval ? Long.MAX_VALUE : now + interval;
    }

    private static long saturatedMultiply(int value, long multiplier) {
        // Non-positive inputs give 0, and overflow saturates to Long.MAX_VALUE.
        if (value <= 0 || multiplier <= 0L) {
            return 0L;
        }
        try {
            return Math.multiplyExact(value, multiplier);
        } catch (ArithmeticException ignored) {
            return Long.MAX_VALUE;
        }
    }
}
