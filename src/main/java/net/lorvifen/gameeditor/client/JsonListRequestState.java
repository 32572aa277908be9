/*
 * Tracks list requests per normalized kind: up to three sends at least a second apart, then a
 * timeout ten seconds after the last unless the kind was marked complete.
 */
package net.lorvifen.gameeditor.client;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Retry/timeout state for editor list requests. */
final class JsonListRequestState {
    private static final long RETRY_MS = 1000L;
    private static final long FINAL_WAIT_MS = 10000L;
    private static final int MAX_ATTEMPTS = 3;

    private final Map<String, Pending> requests = new HashMap<>();

    /**
     * Returns true when the caller should send now; the first attempt is never throttled, so sends
     * can occur at 0, 1000 and 2000 ms.
     */
    boolean request(String kind, long now) {
        Pending pending = requests.computeIfAbsent(key(kind), ignored -> new Pending());
        if (pending.complete || pending.attempts >= MAX_ATTEMPTS) {
            return false;
        }
        if (pending.attempts > 0 && now - pending.lastSent < RETRY_MS) {
            return false;
        }
        pending.lastSent = now;
        pending.attempts++;
        return true;
    }

    /**
     * With the last send at 2000, this becomes true from 12000.
     */
    boolean timedOut(String kind, long now) {
        Pending pending = requests.get(key(kind));
        return pending != null && !pending.complete
                && pending.attempts >= MAX_ATTEMPTS
                && now - pending.lastSent >= FINAL_WAIT_MS;
    }

    void complete(String kind) {
        // Creating the entry means a completion recorded before any request still blocks later
        // sends.
        requests.computeIfAbsent(key(kind), ignored -> new Pending()).complete = true;
    }

    boolean completed(String kind) {
        Pending pending = requests.get(key(kind));
        return pending != null && pending.complete;
    }

    void reset(String kind) {
        requests.remove(key(kind));
    }

    private static String key(String kind) {
        // Null and blank kinds share one entry; case and surrounding spaces are ignored.
        return kind == null ? "" : kind.trim().toLowerCase(Locale.ROOT);
    }

    private static final class Pending {
        int attempts;
        long lastSent;
        boolean complete;
    }
}
