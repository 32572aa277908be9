// Stand-in for Minecraft's AdvancementProgress: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.advancements;

import java.util.LinkedHashSet;
import java.util.Set;

/** Which criteria of one advancement a player has completed; done when all are. */
public class AdvancementProgress {
    private final Set<String> criteria;
    private final Set<String> completed = new LinkedHashSet<>();

    public AdvancementProgress(Set<String> criteria) { this.criteria = Set.copyOf(criteria); }

    public boolean grantProgress(String criterion) { return criteria.contains(criterion) && completed.add(criterion); }

    public boolean revokeProgress(String criterion) { return completed.remove(criterion); }

    public boolean isDone() { return !criteria.isEmpty() && completed.containsAll(criteria); }

    public boolean hasProgress() { return !completed.isEmpty(); }

    public Iterable<String> getCompletedCriteria() { return Set.copyOf(completed); }

    public Iterable<String> getRemainingCriteria() {
        Set<String> remaining = new LinkedHashSet<>(criteria);
        remaining.removeAll(completed);
        return remaining;
    }
}
