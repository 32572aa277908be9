// Stand-in for Minecraft's AdvancementProgress: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.advancements;

import java.util.LinkedHashSet;
import java.util.Set;

/** Which criteria of one advancement a player has completed. */
public class AdvancementProgress {
    private AdvancementRequirements requirements = AdvancementRequirements.EMPTY;
    private final Set<String> completed = new LinkedHashSet<>();

    public AdvancementProgress() {}

    /** Progress on an advancement that needs every one of these criteria. */
    public AdvancementProgress(Set<String> criteria) { update(AdvancementRequirements.allOf(criteria)); }

    /** Takes the advancement's requirements; completions of criteria it no longer has are dropped. */
    public void update(AdvancementRequirements newRequirements) {
        requirements = newRequirements;
        completed.retainAll(newRequirements.names());
    }

    public boolean grantProgress(String criterion) { return requirements.names().contains(criterion) && completed.add(criterion); }

    public boolean revokeProgress(String criterion) { return completed.remove(criterion); }

    public boolean isDone() { return requirements.test(completed::contains); }

    public boolean hasProgress() { return !completed.isEmpty(); }

    public Iterable<String> getCompletedCriteria() { return Set.copyOf(completed); }

    public Iterable<String> getRemainingCriteria() {
        Set<String> remaining = new LinkedHashSet<>(requirements.names());
        remaining.removeAll(completed);
        return remaining;
    }
}
