/*
 * Lets callers log at most once per thirty-second window, and the window is shared across threads.
 */
package net.lorvifen.gameeditor.logging;

import java.util.concurrent.atomic.AtomicReference;

public final class LogCooldown {
    private static final long INTERVAL_NANOS = 30_000_000_000L;

    private final AtomicReference<Long> lastLogNanos = new AtomicReference<>();

    public boolean tryAcquire() {
        Long lastValue = lastLogNanos.get();
        long now = System.nanoTime();
        if (lastValue != null && now - lastValue < INTERVAL_NANOS) {
            return false;
        }
        // If another thread stamped a time first, the swap fails and this caller is refused.
        return lastLogNanos.compareAndSet(lastValue, now);
    }
}
