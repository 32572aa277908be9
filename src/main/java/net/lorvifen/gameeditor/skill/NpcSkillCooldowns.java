/*
 * Keeps skill cooldowns as an absolute game-time expiry, stored as a string in the caster's
 * persistent NBT data with one entry per provider id. apply writes the expiry. remaining reads it
 * back and deletes entries that have expired or can't be parsed. clear deletes the entry outright.
 * Game time comes only from a ServerLevel, so on the client remaining returns 0 and apply writes
 * nothing.
 */
package net.lorvifen.gameeditor.skill;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/** Persistent, game-time based skill cooldowns. */
public final class NpcSkillCooldowns {
    /**
     * The provider id is appended to this prefix, which gives each provider its own key.
     */
    private static final String KEY_PREFIX = "lorvifen_rpg_maker:skill_cooldown/";

    private NpcSkillCooldowns() {}

    public static int remaining(LivingEntity caster, String providerId) {
        if (caster == null || !(caster.level() instanceof ServerLevel level)) return 0;
        String key = key(providerId);
        net.minecraft.nbt.CompoundTag data = caster.getPersistentData();
        String serialized = data.getStringOr(key, "");
        if (serialized.isBlank()) return 0;
        try {
            // A stored value that isn't a valid long falls into the catch, is removed and reads as
            // no cooldown.
            long expires = Long.parseLong(serialized);
            long remaining = expires - level.getGameTime();
            if (remaining <= 0L) {
                data.remove(key);
                return 0;
            }
            // Clamped to the int range; for example, an expiry of 1000 at game time 940 returns
            // 60.
            return (int) Math.min(Integer.MAX_VALUE, remaining);
        } catch (RuntimeException ignored) {
            data.remove(key);
            return 0;
        }
    }

    public static void apply(LivingEntity caster, String providerId, int cooldownTicks) {
        if (caster == null || !(caster.level() instanceof ServerLevel level) || cooldownTicks <= 0) {
            return;
        }
        // Requests are capped at 72000 ticks; at game time 5000, a request of 100000 stores 77000.
        long expires = level.getGameTime()
                + Math.min(72000, cooldownTicks);
        caster.getPersistentData().putString(key(providerId), Long.toString(expires));
    }

    /**
     * Returns true for any non-null caster, whether or not an entry existed, and does not require
     * a server level.
     */
    public static boolean clear(LivingEntity caster, String providerId) {
        if (caster == null) return false;
        caster.getPersistentData().remove(key(providerId));
        return true;
    }

    private static String key(String providerId) {
        // A null id maps to the bare prefix key.
        return KEY_PREFIX + (providerId == null ? "" : providerId);
    }
}
