/*
 * Works out which item sets a player is wearing and caches the result per player. refresh reads
 * each equipment slot's definition id and passes the ids to evaluate. evaluate groups the equipped
 * definitions by set, counts distinct pieces, and collects every tier those counts reach, along
 * with its summed stat bonuses. snapshot returns the cached result and computes it only when no
 * entry exists. A cached entry stays until refresh replaces it or clear removes it, so callers
 * must refresh after equipment changes.
 */
package net.lorvifen.gameeditor.item;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.lorvifen.gameeditor.stat.StatSetDefinition;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

/** Runtime cache for item set pieces currently equipped by a player. */
public final class ItemSetRuntimeService {
    /**
     * Keyed by player UUID; the concurrent map lets different threads read and replace entries
     * without external locking.
     */
    private static final Map<UUID, ItemSetRuntimeSnapshot> SNAPSHOTS = new ConcurrentHashMap<>();
    private ItemSetRuntimeService() {}

    public static ItemSetRuntimeSnapshot refresh(ServerPlayer player) {
        // A null player gets the shared empty snapshot, and the cache is left untouched.
        if (player == null) return ItemSetRuntimeSnapshot.EMPTY;
        ItemSetRuntimeSnapshot snapshot = evaluate(equippedDefinitionIds(player));
        SNAPSHOTS.put(player.getUUID(), snapshot);
        return snapshot;
    }

    public static ItemSetRuntimeSnapshot snapshot(ServerPlayer player) {
        if (player == null) return ItemSetRuntimeSnapshot.EMPTY;
        ItemSetRuntimeSnapshot current = SNAPSHOTS.get(player.getUUID());
        // Lazy first fill: a miss computes the snapshot and stores it through refresh, and later
        // calls return that entry unchanged.
        return current == null ? refresh(player) : current;
    }

    public static void clear(ServerPlayer player) { if (player != null) SNAPSHOTS.remove(player.getUUID()); }

    static ItemSetRuntimeSnapshot evaluate(Iterable<String> equippedDefinitionIds) {
        Map<String, Set<String>> uniquePieces = new LinkedHashMap<>();
        if (equippedDefinitionIds != null) for (String definitionId : equippedDefinitionIds) {
            ItemDefinition definition = ItemDefinitionIndex.get(definitionId);
            // Pieces are skipped when they have no definition, no set id, or a set id with no
            // registered set definition.
            if (definition == null || definition.setId().isBlank() || ItemSetDefinitionIndex.get(definition.setId()) == null) continue;
            // The per-set LinkedHashSet holds definition ids, so two equipped stacks of the same
            // definition count once: helmet A, helmet A and chest B give a count of 2.
            uniquePieces.computeIfAbsent(definition.setId(), ignored -> new LinkedHashSet<>()).add(definition.id());
        }
        Map<String, Integer> counts = new LinkedHashMap<>();
        Map<String, Integer> statBonuses = new HashMap<>();
        List<ItemSetRuntimeSnapshot.ActiveTier> activeTiers = new ArrayList<>();
        for (ItemSetDefinition definition : ItemSetDefinitionIndex.all()) {
            int count = uniquePieces.getOrDefault(definition.id(), Set.of()).size();
            // Sets with no equipped pieces are left out of counts entirely rather than stored as
            // zero.
            if (count <= 0) continue;
            counts.put(definition.id(), count);
            for (JsonElement value : definition.tiers()) {
                if (!value.isJsonObject()) continue;
                JsonObject tier = value.getAsJsonObject();
                int threshold = StatSetDefinition.integer(tier, "pieces", 1);
                // Every tier whose threshold is at or below the count is active, so tiers
                // accumulate: with tiers at 2 and 4 pieces, a count of 3 activates only the first,
                // and a count of 4 activates both.
                if (count < threshold) continue;
                activeTiers.add(new ItemSetRuntimeSnapshot.ActiveTier(definition, threshold, tier));
                JsonElement bonuses = tier.get("statBonuses");
                // The tier is already recorded as active, even when it has no bonus array or the
                // set names no stat set.
                if (bonuses == null || !bonuses.isJsonArray() || definition.statSet().isBlank()) continue;
                for (JsonElement bonusValue : bonuses.getAsJsonArray()) {
                    if (!bonusValue.isJsonObject()) continue;
                    JsonObject bonus = bonusValue.getAsJsonObject();
                    String statId = StatSetDefinition.string(bonus, "stat", "");
                    if (statId.isBlank()) continue;
                    String key = ItemSetRuntimeSnapshot.statKey(definition.statSet(), statId);
                    // Amounts for the same stat-set/stat key add up across tiers and sets, clamped
                    // by saturatedAdd instead of wrapping.
                    statBonuses.merge(key, StatSetDefinition.integer(bonus, "amount", 0), ItemSetRuntimeService::saturatedAdd);
                }
            }
        }
        return new ItemSetRuntimeSnapshot(counts, statBonuses, activeTiers);
    }

    private static List<String> equippedDefinitionIds(ServerPlayer player) {
        // Holds at most one id per slot; slots whose stack yields a blank id are dropped.
        List<String> result = new ArrayList<>(EquipmentSlot.values().length);
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = player.getItemBySlot(slot);
            String definitionId = DrmItemStackData.definitionId(stack);
            if (!definitionId.isBlank()) result.add(definitionId);
        }
        return result;
    }

    private static int saturatedAdd(int left, int right) {
        // The sum is taken in long arithmetic and clamped into int range, so Integer.MAX_VALUE + 5
        // stays Integer.MAX_VALUE instead of turning negative.
        long sum = (long) left + right;
        return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, sum));
    }
}
