package net.lorvifen.gameeditor.quest;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.lorvifen.gameeditor.LorvifenRegistryUtil;
import net.lorvifen.gameeditor.compat.DrmInventory;
import net.lorvifen.gameeditor.compat.DrmMinecraft;
import net.lorvifen.gameeditor.shop.ShopInventoryService;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Counts, takes and gives items by registry id for item objectives, deliveries and item rewards.
 * Stacks match by item alone, whatever their components, across the main slots, the offhand and
 * the armor.
 */
public final class QuestItemService {
    private QuestItemService() {
    }

    /** Item id to the total held, for every item the player holds. */
    public static Map<String, Integer> snapshot(ServerPlayer player) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        if (player == null) return counts;
        for (ItemStack stack : stacks(player.getInventory())) {
            if (stack == null || stack.isEmpty()) continue;
            Identifier id = LorvifenRegistryUtil.itemId(stack.getItem());
            if (id != null) counts.merge(id.toString(), stack.getCount(), QuestItemService::saturatedAdd);
        }
        return counts;
    }

    /** An unknown or blank id counts 0. */
    public static int count(ServerPlayer player, String itemId) {
        Item item = item(itemId);
        if (player == null || item == null) return 0;
        int count = 0;
        for (ItemStack stack : stacks(player.getInventory())) {
            if (matches(stack, item)) count = saturatedAdd(count, stack.getCount());
        }
        return count;
    }

    /**
     * All or nothing: nothing is removed unless the whole amount is held. Main slots are drained
     * first, then the offhand, then the armor.
     */
    public static boolean take(ServerPlayer player, String itemId, int amount) {
        Item item = item(itemId);
        if (player == null || item == null || amount <= 0 || count(player, itemId) < amount) return false;
        int remaining = amount;
        for (ItemStack stack : stacks(player.getInventory())) {
            if (remaining <= 0) break;
            if (!matches(stack, item)) continue;
            int take = Math.min(stack.getCount(), remaining);
            stack.shrink(take);
            remaining -= take;
        }
        ShopInventoryService.syncPlayerInventory(player);
        return true;
    }

    /**
     * Gives the amount in stacks of the item's stack size. What does not fit in the inventory is
     * dropped at the player, so a full inventory never loses a reward.
     */
    public static boolean give(ServerPlayer player, String itemId, int amount) {
        Item item = item(itemId);
        if (player == null || item == null || amount <= 0) return false;
        int remaining = amount;
        while (remaining > 0) {
            ItemStack stack = new ItemStack(item);
            int size = Math.min(remaining, Math.max(1, stack.getMaxStackSize()));
            stack.setCount(size);
            remaining -= size;
            if (!player.getInventory().add(stack) && !stack.isEmpty()) DrmMinecraft.drop(player, stack, false);
        }
        ShopInventoryService.syncPlayerInventory(player);
        return true;
    }

    /** The first non-blank of source.item, target.item and target.id, trimmed; "" when none. */
    public static String itemId(QuestDefinition.Objective objective) {
        if (objective == null) return "";
        for (String value : new String[] {QuestJson.string(objective.source(), "item", ""),
                QuestJson.string(objective.target(), "item", ""), QuestJson.string(objective.target(), "id", "")}) {
            if (value != null && !value.isBlank()) return value.trim();
        }
        return "";
    }

    private static List<ItemStack> stacks(Inventory inventory) {
        List<ItemStack> stacks = new ArrayList<>(inventory.getNonEquipmentItems());
        stacks.addAll(DrmInventory.offhand(inventory));
        stacks.addAll(DrmInventory.armor(inventory));
        return stacks;
    }

    private static boolean matches(ItemStack stack, Item item) {
        return stack != null && !stack.isEmpty() && stack.getItem() == item;
    }

    private static Item item(String itemId) {
        String clean = itemId == null ? "" : itemId.trim();
        return clean.isBlank() ? null : LorvifenRegistryUtil.item(Identifier.tryParse(clean));
    }

    private static int saturatedAdd(int left, int right) {
        return (int) Math.min(Integer.MAX_VALUE, (long) left + right);
    }
}
