/*
 * Outcome of one skill use, pairing a status with the skill id, a message and a remaining
 * cooldown. The constructor turns a null status into ERROR, null strings into "" and negative
 * cooldowns into 0, so status, skillId and message are never null.
 */
package net.lorvifen.gameeditor.api.skill;

import java.util.Locale;

public record NpcSkillResult(NpcSkillResult.Status status, String skillId, String message, int cooldownTicks) {
    public NpcSkillResult {
        status = status == null ? Status.ERROR : status;
        skillId = skillId == null ? "" : skillId;
        message = message == null ? "" : message;
        cooldownTicks = Math.max(0, cooldownTicks);
    }

    public static NpcSkillResult success(String skillId) {
        return new NpcSkillResult(Status.SUCCESS, skillId, "", 0);
    }

    public static NpcSkillResult failure(Status status, String skillId, String message) {
        return new NpcSkillResult(status, skillId, message, 0);
    }

    /**
     * Only this factory carries a nonzero cooldown; success and failure always pass 0.
     */
    public static NpcSkillResult cooldown(String skillId, int remainingTicks) {
        return new NpcSkillResult(Status.COOLDOWN, skillId, "skill is on cooldown", remainingTicks);
    }

    public boolean success() {
        return status == Status.SUCCESS;
    }

    public String code() {
        // Returns the lowercased enum name, for example OUT_OF_RANGE gives "out_of_range".
        return status.name().toLowerCase(Locale.ROOT);
    }

    public enum Status {
        SUCCESS,
        INVALID_CASTER,
        INVALID_SKILL,
        PROVIDER_UNAVAILABLE,
        INVALID_TARGET,
        OUT_OF_RANGE,
        COOLDOWN,
        CANCELLED,
        REJECTED,
        ERROR
    }
}
