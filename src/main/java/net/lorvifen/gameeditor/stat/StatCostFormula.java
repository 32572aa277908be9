/*
 * Totals the cost of adding several points to a stat, pricing each point from a base-plus-step
 * line scaled by a multiplier; it returns -1 on overflow.
 */
package net.lorvifen.gameeditor.stat;

public final class StatCostFormula {
    private StatCostFormula() {
    }

    /**
     * Example: base 10, step 5, multiplier 1.5, current 2, points 2 gives 20×1.5=30, then
     * 25×1.5=37.5 rounded to 38, for a total of 68.
     */
    public static long total(long base, long step, double multiplier, int current, int points) {
        if (points <= 0) {
            return 0L;
        }
        base = Math.max(1L, base);
        step = Math.max(0L, step);
        multiplier = Math.max(0D, multiplier);
        long result = 0L;
        for (int offset = 0; offset < points; offset++) {
            try {
                long linear = Math.addExact(base, Math.multiplyExact(step, (long)current + (long)offset));
                double scaled = linear * multiplier;
                if (scaled >= (double) Long.MAX_VALUE) {
                    return -1L;
                }
                // Every point costs at least 1, so a zero multiplier makes the total equal points.
                long unit = Math.max(1L, Math.round(scaled));
                result = Math.addExact(result, unit);
            } catch (ArithmeticException overflow) {
                return -1L;
            }
        }
        return result;
    }
}
