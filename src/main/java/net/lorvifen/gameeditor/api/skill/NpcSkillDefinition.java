/*
 * Immutable skill description whose constructor normalizes the id and rejects any id that fails
 * the registry's skill-id pattern, then repairs the other fields. Blank labels fall back to the
 * id, minLevel is at least 1, maxLevel is at least minLevel, and maxRange is kept within 0..128,
 * with NaN or infinity treated as 0.
 */
package net.lorvifen.gameeditor.api.skill;

public record NpcSkillDefinition(String id, String label, int minLevel, int maxLevel,
        int cooldownTicks, double maxRange, boolean requiresTarget) {
    public NpcSkillDefinition {
        id = NpcSkillRegistry.normalizeSkillId(id);
        if (id.isBlank()) {
            throw new IllegalArgumentException("NPC skill id is invalid");
        }
        label = label == null || label.isBlank() ? id : label.trim();
        minLevel = Math.max(1, minLevel);
        maxLevel = Math.max(minLevel, maxLevel);
        cooldownTicks = Math.max(0, cooldownTicks);
        if (!Double.isFinite(maxRange)) {
            maxRange = 0.0;
        }
        maxRange = Math.max(0.0, Math.min(128.0, maxRange));
    }

    public int clampLevel(int requested) {
        return Math.max(minLevel, Math.min(maxLevel, requested));
    }
}
