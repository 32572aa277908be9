/*
 * Picks how many units of each denomination to hand over so their value reaches a target. Each
 * method takes parallel arrays, where values[i] is one unit's worth and counts[i] is how many
 * units are on hand, and returns a count array of the same length or null. exact and exactFitting
 * build a Search, which runs a bounded depth-first search from index 0 upward. payment tries exact
 * first and falls back to a greedy pass that may overpay.
 */
package net.lorvifen.gameeditor.currency;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

public final class DenominationMath {
    /**
     * Cap on visit steps for exact, so null can also mean no selection was found within the
     * budget.
     */
    private static final int SEARCH_BUDGET = 60_000;

    private DenominationMath() {
    }

    /**
     * Throws IllegalArgumentException on mismatched lengths, a value of zero or less, or a
     * negative count, and throws ArithmeticException on overflow; values {1,5} with counts {3,2}
     * give 13.
     */
    public static long total(long[] values, long[] counts) {
        if (values.length != counts.length) {
            throw new IllegalArgumentException("counts");
        }
        long result = 0L;
        for (int index = 0; index < values.length; index++) {
            if (values[index] <= 0L || counts[index] < 0L) {
                throw new IllegalArgumentException("denomination");
            }
            result = Math.addExact(result, Math.multiplyExact(values[index], counts[index]));
        }
        return result;
    }

    public static long[] exact(long[] values, long[] counts, long remaining) {
        if (remaining < 0L || values.length != counts.length) {
            return null;
        }
        for (int index = 0; index < values.length; index++) {
            if (values[index] <= 0L || counts[index] < 0L) {
                return null;
            }
        }
        Search search = new Search(values, counts, null, SEARCH_BUDGET);
        if (search.suffix[0] < remaining) {
            return null;
        }
        // The clone keeps the returned array apart from the search's working array; a remaining of
        // 0 returns all zeros.
        return search.visit(0, remaining) ? search.selected.clone() : null;
    }

    /**
     * Finds an exact selection that also satisfies {@code accepts}.
     * Failed search states are not cached while a predicate is present.
     */
    public static long[] exactFitting(long[] values, long[] counts, long remaining,
            Predicate<long[]> accepts) {
        if (remaining < 0L || values.length != counts.length || accepts == null) {
            return null;
        }
        for (int index = 0; index < values.length; index++) {
            if (values[index] <= 0L || counts[index] < 0L) {
                return null;
            }
        }
        // Uses a smaller budget, and Search tests the predicate on at most 128 complete
        // selections.
        Search search = new Search(values, counts, accepts, 8_192);
        if (search.suffix[0] < remaining) {
            return null;
        }
        return search.visit(0, remaining) ? search.selected.clone() : null;
    }

    public static long[] payment(long[] values, long[] counts, long target) {
        // Unlike exact, bad input here makes total throw rather than return null.
        if (target <= 0L || total(values, counts) < target) {
            return null;
        }
        long[] exactSelection = exact(values, counts, target);
        if (exactSelection != null) {
            return exactSelection;
        }
        long[] selected = new long[values.length];
        long remaining = target;
        // Greedy fallback from the last index down takes ceil(remaining / value) units, capped by
        // the count, so the last unit can overshoot. Example: values {5,10}, counts {0,1}, target
        // 7 has no exact match; index 1 takes ceil(7/10)=1, remaining drops to 0, and {0,1} pays
        // 10.
        for (int index = values.length - 1; index >= 0 && remaining > 0L; index--) {
            long needed = remaining / values[index] + (remaining % values[index] == 0L ? 0L : 1L);
            selected[index] = Math.min(counts[index], needed);
            long paid = Math.multiplyExact(selected[index], values[index]);
            remaining = paid >= remaining ? 0L : remaining - paid;
        }
        return remaining == 0L ? selected : null;
    }

    private static final class Search {
        final long[] values;
        final long[] counts;
        final long[] selected;
        final long[] suffix;
        final Set<State> failed = new HashSet<>();
        final Predicate<long[]> accepts;
        int budget;
        int candidates;

        Search(long[] values, long[] counts, Predicate<long[]> accepts, int budget) {
            this.accepts = accepts;
            this.budget = budget;
            this.values = values;
            this.counts = counts;
            selected = new long[values.length];
            suffix = new long[values.length + 1];
            for (int index = values.length - 1; index >= 0; index--) {
                // Saturating sum: if values[index]*counts[index] would not fit beside suffix[index
                // + 1], the entry is pinned to Long.MAX_VALUE.
                long room = Long.MAX_VALUE - suffix[index + 1];
                suffix[index] = counts[index] > room / values[index]
                        ? Long.MAX_VALUE : suffix[index + 1] + values[index] * counts[index];
            }
        }

        boolean visit(int index, long remaining) {
            if (remaining == 0L) {
                // Zeroes the indices not reached on this path so amounts from earlier branches
                // cannot leak into the result.
                Arrays.fill(selected, index, selected.length, 0L);
                // With a predicate, each complete selection uses one of 128 slots and the
                // predicate gets a copy; later hits are all rejected.
                return accepts == null || (++candidates <= 128 && accepts.test(selected.clone()));
            }
            if (index == values.length || remaining > suffix[index] || --budget < 0) {
                return false;
            }
            State state = new State(index, remaining);
            // Failed states are not cached when a predicate is set, since the outcome then also
            // depends on the amounts chosen before index.
            if (accepts == null && failed.contains(state)) {
                return false;
            }
            // Amounts run from max down to min, the fewest units that still let later indices
            // cover the rest. Example: values {5,1}, counts {3,2}, remaining 12: at index 0, max
            // is 2 and uncovered is 10, so min is 2; the remainder of 2 is then covered by two
            // ones, giving {2,2}.
            long max = Math.min(counts[index], remaining / values[index]);
            long uncovered = remaining > suffix[index + 1] ? remaining - suffix[index + 1] : 0L;
            long min = uncovered / values[index] + (uncovered % values[index] == 0L ? 0L : 1L);
            for (long amount = max; amount >= min && budget > 0; amount--) {
                selected[index] = amount;
                // amount * value cannot overflow, because amount is at most remaining / value.
                if (visit(index + 1, remaining - amount * values[index])) {
                    return true;
                }
            }
            selected[index] = 0L;
            if (accepts == null) {
                failed.add(state);
            }
            return false;
        }
    }

    /**
     * Key for the failed set; the record supplies equals and hashCode.
     */
    private record State(int index, long remaining) {
    }
}
