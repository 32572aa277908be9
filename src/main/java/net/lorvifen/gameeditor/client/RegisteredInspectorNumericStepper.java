/*
 * Computes the next value of a numeric inspector field while a step control is held, clamps it to
 * the field's range, and shortens the repeat interval as the hold lasts longer.
 */
package net.lorvifen.gameeditor.client;

import java.util.Locale;

final class RegisteredInspectorNumericStepper {
    static final long INITIAL_REPEAT_DELAY_MS = 320L;

    private RegisteredInspectorNumericStepper() {
    }

    static int nextValue(String fieldKey, int current, int min, int max,
                         int direction, long heldMs) {
        // Bounds passed in either order still form a valid range.
        int safeMin = Math.min(min, max);
        int safeMax = Math.max(min, max);
        int sign = direction < 0 ? -1 : 1;
        // Example: key "fadeDelay" held 1300 ms gives a step of 10 × 2 = 20.
        long step = (long) baseStep(fieldKey) * accelerationMultiplier(heldMs);
        // Done in long, so a large step cannot overflow int before clamping.
        long next = current + sign * step;
        return (int) Math.max(safeMin, Math.min(safeMax, next));
    }

    static long repeatIntervalMs(long heldMs) {
        long safeHeld = Math.max(0L, heldMs);
        // Uses the same thresholds as accelerationMultiplier, so steps get larger as repeats get
        // faster.
        if (safeHeld >= 2_500L) return 30L;
        if (safeHeld >= 1_200L) return 55L;
        return 90L;
    }

    // Timing fields (milliseconds, durations, delays) step by 10 instead of 1.
    static int baseStep(String fieldKey) {
        String clean = fieldKey == null ? "" : fieldKey.trim().toLowerCase(Locale.ROOT);
        return clean.endsWith("ms")
                || clean.contains("duration")
                || clean.contains("delay") ? 10 : 1;
    }

    private static int accelerationMultiplier(long heldMs) {
        long safeHeld = Math.max(0L, heldMs);
        if (safeHeld >= 2_500L) return 5;
        if (safeHeld >= 1_200L) return 2;
        return 1;
    }
}
