/*
 * Reads and writes a player's allocated points per stat as decimal strings in the player's
 * Lorvifen persistent tag, keyed by prefix, set id and stat id. Every read and write first
 * resolves the stat definition to get its min, max and default. Both paths therefore clamp to the
 * stat's range. An unknown stat reads as 0 and throws on write. The overloads without a set id use
 * the active set.
 */
package net.lorvifen.gameeditor.stat;

import com.google.gson.JsonObject;

import java.util.HashSet;

import net.lorvifen.gameeditor.LorvifenPersistentData;
import net.lorvifen.gameeditor.compat.DrmNbt;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

/** Persists StatBuilder allocations in Lorvifen persistent data. */
public final class StatPlayerData {
    private static final String KEY_PREFIX = "lorvifen_rpg_maker.stat.value.";

    private StatPlayerData() {}

    public static int allocated(ServerPlayer player, String statId) {
        return allocated(player, StatSetIndex.activeSetId(), statId);
    }

    /**
     * A missing or non-numeric stored value yields the stat's default, not 0.
     */
    public static int allocated(ServerPlayer player, String setId, String statId) {
        JsonStat stat = resolve(setId, statId);
        if (player == null || stat == null) return 0;
        CompoundTag data = LorvifenPersistentData.get(player);
        String key = key(stat.setId(), stat.id());
        if (!DrmNbt.contains(data, key, 8)) {
            // Migrate values stored under the legacy key that has no set id.
            String legacyKey = legacyKey(stat.id());
            // Migration only happens for the active set. The legacy string is copied to the new
            // key and left in place. A non-numeric legacy value is still copied but falls through
            // to the default.
            if (stat.setId().equals(StatSetIndex.activeSetId())
                    && DrmNbt.contains(data, legacyKey, 8)) {
                String legacy = data.getStringOr(legacyKey, "");
                data.putString(key, legacy);
                try {
                    return clamp(Integer.parseInt(legacy), stat.min(), stat.max());
                } catch (NumberFormatException ignored) {
                }
            }
            return stat.defaultValue();
        }
        try {
            return clamp(Integer.parseInt(data.getStringOr(key, "")), stat.min(), stat.max());
        } catch (NumberFormatException ignored) {
            return stat.defaultValue();
        }
    }

    public static void setAllocated(ServerPlayer player, String statId, int value) {
        setAllocated(player, StatSetIndex.activeSetId(), statId, value);
    }

    public static void setAllocated(ServerPlayer player, String setId, String statId, int value) {
        JsonStat stat = resolve(setId, statId);
        if (player == null || stat == null) {
            throw new IllegalArgumentException("Unknown stat: " + setId + "/" + statId);
        }
        // The written value is clamped: with min 0 and max 99, setting 150 stores "99".
        LorvifenPersistentData.get(player).putString(key(stat.setId(), stat.id()),
                Integer.toString(clamp(value, stat.min(), stat.max())));
    }

    /**
     * Replaces the target's stat entries with the source's. The target's prefixed keys are removed
     * first, so stats the source lacks do not survive. Legacy keys share the prefix and are copied
     * too. Key sets are copied before looping because the target tag is modified inside the loop.
     */
    public static void copy(ServerPlayer source, ServerPlayer target) {
        if (source == null || target == null) return;
        CompoundTag sourceData = LorvifenPersistentData.get(source);
        CompoundTag targetData = LorvifenPersistentData.get(target);
        for (String key : new HashSet<>(targetData.keySet())) {
            if (key.startsWith(KEY_PREFIX)) targetData.remove(key);
        }
        for (String key : new HashSet<>(sourceData.keySet())) {
            if (key.startsWith(KEY_PREFIX) && DrmNbt.contains(sourceData, key, 8)) {
                targetData.putString(key, sourceData.getStringOr(key, ""));
            }
        }
    }

    /**
     * When the index has no entry for the normalized id but it equals the active id, the active
     * set is used. Max is raised to min and the default is clamped. For example, min 5, max 3 and
     * default 10 give the range 5..5 with default 5.
     */
    private static JsonStat resolve(String rawSet, String statId) {
        String setId = StatSetDefinition.normalizeId(rawSet);
        StatSetDefinition set = StatSetIndex.get(setId);
        if (set == null && setId.equals(StatSetIndex.activeSetId())) set = StatSetIndex.active();
        JsonObject stat = set == null ? null : set.stat(statId);
        if (stat == null) return null;
        int min = StatSetDefinition.integer(stat, "min", 0);
        int max = Math.max(min, StatSetDefinition.integer(stat, "max", 99));
        return new JsonStat(setId, StatSetDefinition.string(stat, "id", ""), min, max,
                clamp(StatSetDefinition.integer(stat, "default", min), min, max));
    }

    private static String key(String setId, String statId) { return KEY_PREFIX + setId + "." + statId; }
    private static String legacyKey(String statId) { return KEY_PREFIX + statId; }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private record JsonStat(String setId, String id, int min, int max, int defaultValue) {
    }
}
