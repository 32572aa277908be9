/*
 * Client-side cache of script values, keyed by storage mode, key, max key and fallback max, held
 * in static state behind synchronized methods. value returns the last known snapshot at once and
 * sends a request through HudDataNetwork at most once per 500 ms per key, and accept stores the
 * replies. A new player id in beginPlayer, or a call to clear, drops every entry. Once 128 keys
 * are held, new keys read as unavailable and replies for them are dropped.
 */
package net.lorvifen.gameeditor.hudmaker;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

final class CustomNpcHudValueCache {
    private static final long REQUEST_INTERVAL_MS = 500L;
    private static final int MAX_BINDINGS = 128;
    /**
     * Kept in insertion order; entries are never evicted one by one, only cleared together.
     */
    private static final Map<RequestKey, CacheEntry> VALUES = new LinkedHashMap<>();
    private static UUID currentPlayer;

    private CustomNpcHudValueCache() {
    }

    static synchronized void beginPlayer(UUID playerId) {
        // A null id or the same id keeps the cache, so calling this on every frame costs little.
        if (playerId != null && !playerId.equals(currentPlayer)) {
            currentPlayer = playerId;
            VALUES.clear();
        }
    }

    static synchronized void clear() {
        currentPlayer = null;
        VALUES.clear();
    }

    static synchronized Snapshot value(String storage, String key, String maxKey, double fallbackMax) {
        RequestKey request = RequestKey.of(storage, key, maxKey, fallbackMax);
        // A blank key is never cached or sent.
        if (request.key().isBlank()) {
            return Snapshot.unavailable(request.fallbackMax());
        }
        CacheEntry entry = VALUES.get(request);
        if (entry == null) {
            if (VALUES.size() >= MAX_BINDINGS) {
                return Snapshot.unavailable(request.fallbackMax());
            }
            // A lastRequestAt of 0 makes the request below fire on the first lookup.
            entry = new CacheEntry(Snapshot.unavailable(request.fallbackMax()), 0L);
            VALUES.put(request, entry);
        }
        long now = System.currentTimeMillis();
        if (now - entry.lastRequestAt() >= REQUEST_INTERVAL_MS) {
            // The timestamp is stored before sending, so a slow reply cannot cause repeat requests
            // within the interval.
            VALUES.put(request, new CacheEntry(entry.snapshot(), now));
            HudDataNetwork.requestScriptValue(
                    request.storage(),
                    request.key(),
                    request.maxKey(),
                    request.fallbackMax()
            );
        }
        // Returns the snapshot from before any request made now; a reply shows on a later call,
        // after accept has stored it.
        return entry.snapshot();
    }

    static synchronized void accept(String storage, String key, String maxKey, double fallbackMax,
                                    boolean available, double current, double max) {
        RequestKey request = RequestKey.of(storage, key, maxKey, fallbackMax);
        CacheEntry existing = VALUES.get(request);
        if (existing == null && VALUES.size() >= MAX_BINDINGS) {
            return;
        }
        // An existing entry keeps its request time, so a reply does not reset the throttle; a
        // reply for a new key counts as just requested, which delays its own first request by 500
        // ms.
        long requestedAt = existing == null ? System.currentTimeMillis()
                : existing.lastRequestAt();
        VALUES.put(request, new CacheEntry(new Snapshot(available, current, max), requestedAt));
    }

    record Snapshot(boolean available, double current, double max) {
        static Snapshot unavailable(double fallbackMax) {
            // The 0.001 floor keeps max positive even when fallbackMax is 0 or negative.
            return new Snapshot(false, 0.0D, Math.max(0.001D, fallbackMax));
        }
    }

    private record CacheEntry(Snapshot snapshot, long lastRequestAt) {
    }

    private record RequestKey(String storage, String key, String maxKey, double fallbackMax) {
        static RequestKey of(String storage, String key, String maxKey, double fallbackMax) {
            // Any storage other than a trimmed, case-insensitive "tempdata", null included, maps
            // to "storeddata", so equal spellings share one entry.
            String mode = "tempdata".equalsIgnoreCase(storage == null ? "" : storage.trim())
                    ? "tempdata"
                    : "storeddata";
            String currentKey = clean(key);
            String maximumKey = clean(maxKey);
            // A NaN, infinite, zero or negative fallback becomes 100.
            double maximum = Double.isFinite(fallbackMax) && fallbackMax > 0.0D
                    ? fallbackMax
                    : 100.0D;
            return new RequestKey(mode, currentKey, maximumKey, maximum);
        }

        private static String clean(String value) {
            String clean = value == null ? "" : value.trim();
            // Keys are cut to 128 characters, so two keys that agree in their first 128 characters
            // share one entry.
            return clean.length() <= 128
                    ? clean
                    : clean.substring(0, 128);
        }
    }
}
