/*
 * Keeps, for each currency id, a deque of timestamped balance changes, oldest first. record
 * appends an event, merging events that share a millisecond and capping the deque length. active
 * walks back from the newest event and chains earlier events while each gap is shorter than the
 * change duration, which gives one summed burst. pruneHistory runs before every read and on prune;
 * it drops a whole history once its newest event is 60 s old, and otherwise drops the events
 * before the last gap of 60 s or more.
 */
package net.lorvifen.gameeditor.hud;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Currency delta history for the HUD change animation.
 * Deltas that follow each other within the change duration are aggregated
 * into one burst.
 */
public final class CurrencyHudChangeTracker {
    /**
     * When a deque reaches this size, its oldest events are dropped first.
     */
    private static final int MAX_EVENTS_PER_CURRENCY = 4096;
    /**
     * A history whose newest event is at least this old is cleared entirely.
     */
    private static final long MAX_HISTORY_MS = 60_000L;

    private final Map<String, ArrayDeque<ChangeEvent>> histories = new HashMap<>();

    public void record(String currencyId, long delta, long nowMs) {
        String id = currencyId == null ? "" : currencyId.trim();
        // Ids are trimmed, so " gold" and "gold" share one history. A blank id or a zero delta
        // records nothing.
        if (id.isBlank() || delta == 0L) {
            return;
        }

        ArrayDeque<ChangeEvent> history = histories.computeIfAbsent(id, ignored -> new ArrayDeque<>());
        ChangeEvent last = history.peekLast();
        if (last != null && nowMs < last.timeMs()) {
            // The clock went backwards; older events no longer apply.
            history.clear();
        }

        pruneHistory(history, nowMs);
        last = history.peekLast();
        // Two changes in the same millisecond become one event, whose sum is clamped at the long
        // limits instead of overflowing.
        if (last != null && last.timeMs() == nowMs) {
            history.removeLast();
            history.addLast(new ChangeEvent(nowMs, saturatingAdd(last.delta(), delta)));
            return;
        }

        while (history.size() >= MAX_EVENTS_PER_CURRENCY) {
            history.removeFirst();
        }
        history.addLast(new ChangeEvent(nowMs, delta));
    }

    /**
     * Example with changeTicks 10, which gives 500 ms: events at 1000 (+5), 1300 (+3) and 1700
     * (+2), read at now 1800. end is 2200; the gaps 400 and 300 are both under 500, so the burst
     * is 1000..2200 with delta 10. At now 2200 the result is null.
     */
    public ChangeBurst active(String currencyId, long nowMs, int changeTicks) {
        String id = currencyId == null ? "" : currencyId.trim();
        ArrayDeque<ChangeEvent> history = histories.get(id);
        if (id.isBlank() || history == null || history.isEmpty()) {
            return null;
        }

        pruneHistory(history, nowMs);
        if (history.isEmpty()) {
            // Empty histories are removed from the map, so hasActive and prune don't visit them
            // again.
            histories.remove(id);
            return null;
        }

        long duration = durationMs(changeTicks);
        ChangeEvent newest = history.peekLast();
        if (newest == null) {
            return null;
        }
        long end = safeEnd(newest.timeMs(), duration);
        // A newest event later than nowMs means the clock went back since it was recorded; no
        // burst is reported then.
        if (newest.timeMs() > nowMs || end <= nowMs) {
            return null;
        }

        long start = newest.timeMs();
        long delta = newest.delta();
        long next = newest.timeMs();
        Iterator<ChangeEvent> iterator = history.descendingIterator();
        // The newest event is already counted above.
        if (iterator.hasNext()) {
            iterator.next();
        }
        while (iterator.hasNext()) {
            ChangeEvent previous = iterator.next();
            // Each gap is measured between neighbouring events, not from the newest one, so a
            // chain of close events can reach back further than one duration.
            if (next - previous.timeMs() >= duration) {
                break;
            }
            start = previous.timeMs();
            delta = saturatingAdd(previous.delta(), delta);
            next = previous.timeMs();
        }
        return new ChangeBurst(start, end, delta);
    }

    public boolean hasActive(long nowMs, int changeTicks) {
        prune(nowMs);
        // The keys are copied first because active can remove map entries, which would break
        // iteration over the live key set.
        for (String id : new ArrayList<>(histories.keySet())) {
            if (active(id, nowMs, changeTicks) != null) {
                return true;
            }
        }
        return false;
    }

    public void prune(long nowMs) {
        histories.entrySet().removeIf(entry -> {
            pruneHistory(entry.getValue(), nowMs);
            return entry.getValue() == null || entry.getValue().isEmpty();
        });
    }

    public void clear() {
        histories.clear();
    }

    private static void pruneHistory(ArrayDeque<ChangeEvent> history, long nowMs) {
        if (history == null || history.isEmpty()) {
            return;
        }
        ChangeEvent newest = history.peekLast();
        // End of the retention window: newest time plus 60 s, capped at Long.MAX_VALUE.
        long historyEnd = newest == null ? Long.MIN_VALUE : safeEnd(newest.timeMs(), MAX_HISTORY_MS);
        if (newest == null || historyEnd <= nowMs) {
            history.clear();
            return;
        }

        // Keep the contiguous segment ending at the newest event: drop everything
        // before the last gap of MAX_HISTORY_MS or more.
        int discard = 0;
        int index = 0;
        ChangeEvent previous = null;
        // Example: times 0, 70000 and 80000 with now 100000. The 70000 ms gap comes before index
        // 1, so discard is 1 and only the event at 0 is removed.
        for (ChangeEvent event : history) {
            if (previous != null && event.timeMs() - previous.timeMs() >= MAX_HISTORY_MS) {
                discard = index;
            }
            previous = event;
            index++;
        }
        for (int i = 0; i < discard; i++) {
            history.removeFirst();
        }
    }

    private static long durationMs(int ticks) {
        // Ticks are clamped to 1..1200 and multiplied by 50 ms, so 0 ticks give 50 ms, 20 give
        // 1000 ms and 5000 give 60000 ms.
        return Math.max(1, Math.min(1200, ticks)) * 50L;
    }

    private static long safeEnd(long start, long duration) {
        if (start == Long.MIN_VALUE) {
            return Long.MIN_VALUE;
        }
        // Long.MIN_VALUE is passed through unchanged; any other sum that would overflow is capped
        // at Long.MAX_VALUE.
        return start > Long.MAX_VALUE - duration ? Long.MAX_VALUE : start + duration;
    }

    private static long saturatingAdd(long left, long right) {
        // Checks against the limit before adding, so +1 on Long.MAX_VALUE stays Long.MAX_VALUE
        // instead of wrapping to a negative.
        if (right > 0L && left > Long.MAX_VALUE - right) {
            return Long.MAX_VALUE;
        }
        if (right < 0L && left < Long.MIN_VALUE - right) {
            return Long.MIN_VALUE;
        }
        return left + right;
    }

    /**
     * startMs is the oldest event in the chain, endMs is the newest event plus the duration, and
     * delta is the clamped sum.
     */
    public record ChangeBurst(long startMs, long endMs, long delta) {
    }

    private record ChangeEvent(long timeMs, long delta) {
    }
}
