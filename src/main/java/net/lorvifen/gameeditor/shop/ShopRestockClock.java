/*
 * Picks game time or day time as the restock clock from the document's restockTimeMode field.
 * Whenever that clock base changes, each item's restock nextGameTime is shifted so its remaining
 * wait carries over. prepareJsonRuntime compares the stored restockClock state (mode and time)
 * with the current values and calls rebaseTimers when needed. It then writes the current mode and
 * time back. accountForObservedTime instead shortens deadlines by time elapsed since the
 * document's saved restock time.
 */
package net.lorvifen.gameeditor.shop;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/** Selects which tick counter stamps shop restock deadlines. */
public enum ShopRestockClock {
    REAL_TICKS("real_ticks"),
    WORLD_TICKS("world_ticks");

    /** Document field holding the restock clock mode. */
    public static final String FIELD = "restockTimeMode";

    private final String id;

    ShopRestockClock(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public long select(long gameTime, long dayTime) {
        // Negative clock readings are clamped to 0.
        return Math.max(0L, this == WORLD_TICKS ? dayTime : gameTime);
    }

    public static ShopRestockClock parse(String id) {
        // Null or any unrecognised id falls back to REAL_TICKS.
        return WORLD_TICKS.id.equals(id) ? WORLD_TICKS : REAL_TICKS;
    }

    public static ShopRestockClock of(ShopDocument document) {
        return document == null ? REAL_TICKS
                : parse(ShopDocument.string(document.root(), FIELD, REAL_TICKS.id));
    }

    public static boolean valid(JsonElement value) {
        // An absent value counts as valid; otherwise it must be a JSON string equal to one of the
        // two ids, since && binds tighter than ||.
        return value == null || value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()
                && (REAL_TICKS.id.equals(value.getAsString()) || WORLD_TICKS.id.equals(value.getAsString()));
    }

    /** Active restock deadlines keep their remaining interval when the clock base changes. */
    public static long rebaseDeadline(long next, long previousTime, long now, int interval) {
        // A deadline of 0 or less marks no pending restock and stays 0.
        if (next <= 0L) {
            return 0L;
        }
        // The remaining wait is capped at the interval and floored at 0: next 500, previousTime
        // 300, interval 100 gives min(100, 200) = 100, so now 50 yields 150.
        long remaining = Math.min(Math.max(0L, interval), Math.max(0L, next - Math.max(0L, previousTime)));
        now = Math.max(0L, now);
        // A floor of 1 keeps an active deadline from collapsing into the inactive value 0.
        return Math.max(1L, now > Long.MAX_VALUE - remaining ? Long.MAX_VALUE : now + remaining);
    }

    public static void rebaseTimers(ShopDocument document, long previousTime, long now) {
        for (JsonElement value : document.items()) {
            if (!value.isJsonObject()) {
                continue;
            }
            JsonObject item = value.getAsJsonObject();
            JsonObject restock = ShopRestockService.restock(item);
            // A missing deadline reads as 0, which rebaseDeadline leaves at 0.
            long next = ShopDocument.longValue(restock, "nextGameTime", 0L);
            restock.addProperty("nextGameTime",
                    rebaseDeadline(next, previousTime, now, ShopRestockService.intervalTicks(item)));
        }
        document.markRestockClockChanged(previousTime);
    }

    /** Rebases deadlines by the time observed since the saved restock time. */
    public static void accountForObservedTime(ShopDocument document, long observedTime, long now) {
        long savedTime = document.previousRestockTime();
        // Skips when there is no saved time or the observed time has not moved past it.
        if (savedTime < 0L || observedTime <= savedTime) {
            return;
        }

        long elapsed = observedTime - savedTime;
        // Using now + elapsed as the previous time subtracts elapsed from each wait: saved 1000,
        // observed 1300, now 200 gives 500, so next 600 with a large interval becomes 200 + 100 =
        // 300.
        long adjustedPrevious = now > Long.MAX_VALUE - elapsed ? Long.MAX_VALUE : now + elapsed;
        for (JsonElement value : document.items()) {
            if (!value.isJsonObject()) {
                continue;
            }
            JsonObject item = value.getAsJsonObject();
            JsonObject restock = ShopRestockService.restock(item);
            long next = ShopDocument.longValue(restock, "nextGameTime", 0L);
            restock.addProperty("nextGameTime",
                    rebaseDeadline(next, adjustedPrevious, now, ShopRestockService.intervalTicks(item)));
        }
    }

    /**
     * Records the current clock mode and time, rebasing timers when the mode changes
     * or the stored clock is ahead of the current one.
     */
    public static void prepareJsonRuntime(ShopDocument document, long gameTime, long dayTime) {
        ShopRestockClock mode = of(document);
        // When no state exists, the stored time defaults to the current reading for REAL_TICKS, so
        // only a mode switch can trigger a rebase.
        boolean hadState = document.root().has("restockClock");
        JsonObject state = ShopDocument.object(document.root(), "restockClock");
        ShopRestockClock previousMode = parse(ShopDocument.string(state, "mode", REAL_TICKS.id));
        long previousTime = Math.max(0L, ShopDocument.longValue(state, "time", previousMode.select(gameTime, dayTime)));
        long now = mode.select(gameTime, dayTime);
        // A stored time ahead of now, such as 5000 against 1000 in the same mode, also rebases, so
        // deadlines do not wait for the clock to catch up.
        if (previousMode != mode || (hadState && now < previousTime)) {
            rebaseTimers(document, previousTime, now);
        }
        // Written after any rebase so the next call compares against this mode and time.
        state.addProperty("mode", mode.id);
        state.addProperty("time", now);
    }
}
