/*
 * Computes a player's stat values on the server from two sources: points saved per player and set
 * (read through StatPlayerData), and bonuses from worn items whose definition names the same set.
 * Overloads without a set id use the active set from StatSetIndex. Each item's bonus is scaled by
 * a performance factor that depends on whether its requirements are met by allocated points alone.
 * Every sum saturates at the int limits instead of wrapping.
 */
package net.lorvifen.gameeditor.stat;

import com.google.gson.JsonObject;

import net.lorvifen.gameeditor.item.DrmItemStackData;
import net.lorvifen.gameeditor.item.ItemDefinition;
import net.lorvifen.gameeditor.item.ItemDefinitionIndex;
import net.lorvifen.gameeditor.item.ItemSetRuntimeService;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

/** Server-side API for querying live stat values. */
public final class StatValueService {
    private StatValueService() {}

    public static int allocated(ServerPlayer player, String statId) {
        return allocated(player, StatSetIndex.activeSetId(), statId);
    }

    public static int allocated(ServerPlayer player, String setId, String statId) {
        return StatPlayerData.allocated(player, setId, statId);
    }

    /** Stat bonuses supplied by currently-worn, valid RPG items that belong to the active set. */
    public static int equipmentBonus(ServerPlayer player, String statId) {
        return equipmentBonus(player, StatSetIndex.activeSetId(), statId);
    }

    /** Stat bonuses from RPG items worn in any equipment slot, scaled by performance, plus item set bonuses. */
    public static int equipmentBonus(ServerPlayer player, String setId, String statId) {
        if (player == null) return 0;
        String cleanSet = StatSetDefinition.normalizeId(setId);
        String cleanStat = StatSetDefinition.normalizeId(statId);
        int result = 0;
        // Every equipment slot is scanned, including both hands.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = player.getItemBySlot(slot);
            ItemDefinition definition = serverDefinition(stack);
            // Items tied to a different set add nothing. serverDefinition may also rewrite the
            // stack's cached data here.
            if (definition == null || !cleanSet.equals(definition.statSet())) continue;
            double performance = performanceMultiplier(player, definition);
            for (com.google.gson.JsonElement value : definition.statBonuses()) {
                if (!value.isJsonObject()) continue;
                JsonObject bonus = value.getAsJsonObject();
                if (cleanStat.equals(StatSetDefinition.string(bonus, "stat", ""))) {
                    // Example: amount 5 with multiplier 0.5 gives Math.round(2.5) = 3. With
                    // multiplier 0, the item adds nothing.
                    long scaled = Math.round(StatSetDefinition.integer(bonus, "amount", 0) * performance);
                    result = saturatedAdd(result, (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, scaled)));
                }
            }
        }
        // Item-set bonuses are added once, after all per-item bonuses, and also saturate.
        return saturatedAdd(result, ItemSetRuntimeService.snapshot(player).statBonus(cleanSet, cleanStat));
    }

    /** Saved allocation plus item-provided live bonus. */
    public static int effective(ServerPlayer player, String statId) {
        return effective(player, StatSetIndex.activeSetId(), statId);
    }

    public static int effective(ServerPlayer player, String setId, String statId) {
        // Example: 10 allocated plus a bonus of 3 gives 13. Integer.MAX_VALUE plus 1 stays
        // Integer.MAX_VALUE.
        return saturatedAdd(allocated(player, setId, statId), equipmentBonus(player, setId, statId));
    }

    /** Checks whether a live definition's requirement set is fully satisfied by its own stat set. */
    public static boolean meetsRequirements(ServerPlayer player, ItemDefinition definition) {
        if (player == null || definition == null || !definition.enabled()) return false;
        String setId = definition.statSet();
        // If requirements exist but the set is not loaded, they fail. A definition with no
        // requirements passes as long as it is enabled.
        if (definition.requirements().size() > 0 && StatSetIndex.get(setId) == null) return false;
        for (com.google.gson.JsonElement value : definition.requirements()) {
            if (!value.isJsonObject()) continue;
            JsonObject requirement = value.getAsJsonObject();
            String stat = StatSetDefinition.string(requirement, "stat", "");
            int minimum = StatSetDefinition.integer(requirement, "minimum", 0);
            // Only allocated points count here, so equipment bonuses never help meet a
            // requirement. A missing "minimum" is read as 0.
            if (allocated(player, setId, stat) < minimum) return false;
        }
        return true;
    }

    /**
     * Returns the item's performance scalar: 1 when its requirements are met, the definition's
     * unmet-requirement multiplier otherwise, and 0 for a missing or disabled definition.
     */
    public static double performanceMultiplier(ServerPlayer player, ItemDefinition definition) {
        if (definition == null || !definition.enabled()) return 0.0D;
        // Unmet requirements use the definition's own multiplier. For example, 0.25 turns a +8
        // bonus into +2.
        return meetsRequirements(player, definition) ? 1.0D : definition.unmetRequirementPerformanceMultiplier();
    }

    /** First unmet requirement as a short status string, or empty if the request is satisfied/invalid. */
    public static String firstUnmetRequirement(ServerPlayer player, ItemDefinition definition) {
        // Unlike meetsRequirements, this ignores the enabled flag and whether the set is loaded.
        // It reports the first failing entry, for example "Strength 3/10", and falls back to the
        // raw stat id for the label when the stat is not found.
        if (player == null || definition == null) return "";
        for (com.google.gson.JsonElement value : definition.requirements()) {
            if (!value.isJsonObject()) continue;
            JsonObject requirement = value.getAsJsonObject();
            String stat = StatSetDefinition.string(requirement, "stat", "");
            int minimum = StatSetDefinition.integer(requirement, "minimum", 0);
            int current = allocated(player, definition.statSet(), stat);
            if (current < minimum) {
                StatSetDefinition set = StatSetIndex.get(definition.statSet());
                JsonObject statDefinition = set == null ? null : set.stat(stat);
                String name = statDefinition == null ? stat : StatSetDefinition.string(statDefinition, "name", stat);
                return name + " " + current + "/" + minimum;
            }
        }
        return "";
    }

    public static ItemDefinition serverDefinition(ItemStack stack) {
        // A blank id means the stack carries no RPG definition.
        String id = DrmItemStackData.definitionId(stack);
        if (id.isBlank()) return null;
        ItemDefinition definition = ItemDefinitionIndex.get(id);
        if (definition == null) {
            // For an id with no loaded definition, the stack's cached data is invalidated before
            // returning null.
            DrmItemStackData.invalidateCache(stack);
            return null;
        }
        // Stacks hydrated under an older index revision are refreshed with the current definition,
        // so display data follows reloads.
        if (definition != null && DrmItemStackData.revision(stack) != ItemDefinitionIndex.revision()) {
            DrmItemStackData.hydrate(stack, definition, ItemDefinitionIndex.revision());
        }
        return definition;
    }

    private static int saturatedAdd(int left, int right) {
        // Adding in long cannot overflow, and the result is then pinned to the int range.
        long result = (long) left + right;
        return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, result));
    }
}
