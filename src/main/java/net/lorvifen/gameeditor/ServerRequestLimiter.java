/*
 * Holds two independent per-player, per-action limiters in static maps, guarded by the class
 * monitor. allow enforces a cooldown by storing the next time each key may pass. allowBurst counts
 * requests in fixed windows. Each map is capped at 4096 keys. A new key arriving at the cap first
 * triggers removal of entries more than five minutes past their time, then eviction of the
 * earliest entry if the map is still full.
 */
package net.lorvifen.gameeditor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/** Small in-memory per-player request limiter. */
public final class ServerRequestLimiter {
    private static final int MAX_ENTRIES = 4096;
    private static final long STALE_AFTER_MS = 5 * 60 * 1000L;
    private static final Map<Key, Long> NEXT_ALLOWED_AT = new HashMap<>();
    private static final Map<Key, BurstWindow> BURST_WINDOWS = new HashMap<>();

    private ServerRequestLimiter() {
    }

    /**
     * Rejected calls leave the stored time unchanged. For example, cooldown 500 at now 1000 stores
     * 1500, so a call at 1499 is refused and one at 1500 passes. A cooldown of zero or below
     * becomes one millisecond.
     */
    public static synchronized boolean allow(ServerPlayer player, String action, long cooldownMs) {
        if (player == null || action == null || action.isBlank()) return false;
        long now = System.currentTimeMillis();
        Key key = new Key(player.getUUID(), action);
        long nextAllowedAt = NEXT_ALLOWED_AT.getOrDefault(key, 0L);
        if (now < nextAllowedAt) return false;
        // The cap is checked only when a new key would be inserted, since an existing key is
        // overwritten in place.
        if (!NEXT_ALLOWED_AT.containsKey(key) && NEXT_ALLOWED_AT.size() >= MAX_ENTRIES) {
            prune(now);
            if (NEXT_ALLOWED_AT.size() >= MAX_ENTRIES) evictOldest();
        }
        NEXT_ALLOWED_AT.put(key, now + Math.max(1L, cooldownMs));
        return true;
    }

    /** Fixed-window limiter allowing up to {@code maxRequests} per window. */
    public static synchronized boolean allowBurst(ServerPlayer player, String action,
                                                  int maxRequests, long windowMs) {
        if (player == null || action == null || action.isBlank()) return false;
        long now = System.currentTimeMillis();
        Key key = new Key(player.getUUID(), action);
        BurstWindow window = BURST_WINDOWS.get(key);
        // A missing or expired window starts a new one that counts this request as the first.
        if (window == null || now >= window.resetAt) {
            // An expired window reuses its existing key, so only brand-new keys need room.
            if (window == null && BURST_WINDOWS.size() >= MAX_ENTRIES) {
                pruneBurst(now);
                if (BURST_WINDOWS.size() >= MAX_ENTRIES) evictOldestBurst();
            }
            BURST_WINDOWS.put(key, new BurstWindow(1, now + Math.max(1L, windowMs)));
            return true;
        }
        // A maxRequests below one acts as one. With max 3 and window 1000 starting at 0, calls at
        // 0, 10 and 20 pass, one at 30 is refused, and a call at 1000 opens a new window.
        if (window.count >= Math.max(1, maxRequests)) return false;
        window.count++;
        return true;
    }

    private static void prune(long now) {
        Iterator<Long> iterator = NEXT_ALLOWED_AT.values().iterator();
        while (iterator.hasNext()) {
            // An entry is stale once its next-allowed time lies more than five minutes in the
            // past.
            if (iterator.next() + STALE_AFTER_MS < now) iterator.remove();
        }
    }

    /**
     * Linear scan that removes the key with the earliest next-allowed time; on ties, the first one
     * met in HashMap iteration order wins.
     */
    private static void evictOldest() {
        Key oldestKey = null;
        long oldest = Long.MAX_VALUE;
        for (Map.Entry<Key, Long> entry : NEXT_ALLOWED_AT.entrySet()) {
            if (entry.getValue() < oldest) {
                oldest = entry.getValue();
                oldestKey = entry.getKey();
            }
        }
        if (oldestKey != null) NEXT_ALLOWED_AT.remove(oldestKey);
    }

    private static void pruneBurst(long now) {
        Iterator<BurstWindow> iterator = BURST_WINDOWS.values().iterator();
        while (iterator.hasNext()) {
            if (iterator.next().resetAt + STALE_AFTER_MS < now) iterator.remove();
        }
    }

    private static void evictOldestBurst() {
        Key oldestKey = null;
        long oldest = Long.MAX_VALUE;
        for (Map.Entry<Key, BurstWindow> entry : BURST_WINDOWS.entrySet()) {
            if (entry.getValue().resetAt < oldest) {
                oldest = entry.getValue().resetAt;
                oldestKey = entry.getKey();
            }
        }
        if (oldestKey != null) BURST_WINDOWS.remove(oldestKey);
    }

    private record Key(UUID playerId, String action) {
    }

    /**
     * The count is mutated in place under the class lock, while the reset time stays fixed for the
     * window's life.
     */
    private static final class BurstWindow {
        private int count;
        private final long resetAt;

        private BurstWindow(int count, long resetAt) {
            this.count = count;
            this.resetAt = resetAt;
        }
    }
}
