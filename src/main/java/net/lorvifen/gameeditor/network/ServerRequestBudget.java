/*
 * Rate-limits each client within a fixed time window, counting both requests and caller-defined
 * units, with every public method synchronized on the instance. A client's Window restarts once
 * its window has elapsed or the clock reads earlier than its start. The map is kept in access
 * order, so the least recently used clients are dropped once more than maxClients are tracked.
 */
package net.lorvifen.gameeditor.network;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * client ごとの固定時間窓 budget。
 *
 * <p>経過時間が負の場合は新しい窓として扱い、上限超過はどちらの
 * budget も消費せず拒否する。</p>
 */
public final class ServerRequestBudget {
    private final long windowNanos;
    private final int maxRequests;
    private final long maxUnits;
    private final int maxClients;
    /**
     * The third argument true selects access order: get and put move a key to the end, so the
     * iterator's first key is the least recently touched client.
     */
    private final Map<UUID, Window> windows = new LinkedHashMap<>(32, 0.75F, true);

    public ServerRequestBudget(long windowNanos, int maxRequests, long maxUnits, int maxClients) {
        if (windowNanos < 1 || maxRequests < 1 || maxUnits < 1 || maxClients < 1) {
            throw new IllegalArgumentException("request budget limits must be positive");
        }
        this.windowNanos = windowNanos;
        this.maxRequests = maxRequests;
        this.maxUnits = maxUnits;
        this.maxClients = maxClients;
    }

    public synchronized boolean tryAcquire(UUID clientId, long units) {
        return tryAcquire(clientId, units, System.nanoTime());
    }

    /** 指定した現在時刻で窓を判定する。 */
    public synchronized boolean tryAcquire(UUID clientId, long units, long nowNanos) {
        // A request larger than maxUnits could never fit in any window, so it is refused before
        // any window is created; negative units are refused too.
        if (clientId == null || units < 0 || units > maxUnits) return false;
        Window window = windows.get(clientId);
        // Comparing by subtraction stays correct when nanoTime wraps; e.g. windowNanos 1000, start
        // 5000, now 6000 gives 1000 >= 1000, so a fresh window starts.
        if (window == null
                || nowNanos - window.startedAt < 0
                || nowNanos - window.startedAt >= windowNanos) {
            window = new Window(nowNanos);
            windows.put(clientId, window);
            trimOldest();
        }

        // 先にunit残量を確認し、部分消費によるrequest/byte枠のずれを作らない。
        if (window.requests >= maxRequests || window.units > maxUnits - units) return false;
        window.requests++;
        window.units += units;
        return true;
    }

    /**
     * The client's next request then starts a fresh window.
     */
    public synchronized void clear(UUID clientId) {
        if (clientId != null) windows.remove(clientId);
    }

    synchronized int trackedClients() {
        return windows.size();
    }

    /**
     * Evicts from the front; the client just put sits at the end, and because maxClients >= 1 it
     * is never the one removed.
     */
    private void trimOldest() {
        while (windows.size() > maxClients) {
            UUID eldest = windows.keySet().iterator().next();
            windows.remove(eldest);
        }
    }

    private static final class Window {
        private final long startedAt;
        private int requests;
        private long units;

        private Window(long startedAt) {
            this.startedAt = startedAt;
        }
    }
}
