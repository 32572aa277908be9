package net.lorvifen.gameeditor.api.skill;

import java.util.Collection;

/** Game-specific bridge for using skills from NPCs. */
public interface NpcSkillProvider {
    /** Stable lowercase provider namespace, also used as the prefix of its skill ids. */
    String id();

    /** True when the concrete game runtime can activate skills right now. */
    boolean available();

    /** Returns the skills this provider can currently advertise. */
    Collection<NpcSkillDefinition> skills();

    /**
     * Scans skills() for the normalized id, skipping null entries, and returns null when none
     * matches. An invalid id normalizes to blank, which no definition can hold.
     */
    default NpcSkillDefinition skill(String skillId) {
        String normalized = NpcSkillRegistry.normalizeSkillId(skillId);
        for (NpcSkillDefinition definition : skills()) {
            if (definition != null && definition.id().equals(normalized)) {
                return definition;
            }
        }
        return null;
    }

    /** Activates one skill use for the given context. */
    NpcSkillResult use(NpcSkillContext context);
}
