/*
 * Works out a barter payment against copies of a player's main (non-equipment) and offhand item
 * lists. plan first removes every cost from the copies, taking costs with NBT before those
 * without, and then, when coinCost is positive, adds that many outputItem units to the first 36
 * main slots. It returns null when anything cannot be paid or placed. Plan.commit checks the live
 * lists against the before snapshots, writes the after lists, rolls back on a runtime exception
 * and syncs the player's inventory only on success.
 */
package net.lorvifen.gameeditor.shop;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.lorvifen.gameeditor.compat.DrmInventory;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** Prepares a shop barter payment on inventory copies and applies it only if the inventory is unchanged. */
public final class ShopBarterService {

    /**
     * The four lists are index-aligned with the inventory lists they were copied from. The before
     * lists serve both the change check and rollback.
     */
    public record Plan(List<ItemStack> beforeMain, List<ItemStack> beforeOffhand,
                       List<ItemStack> afterMain, List<ItemStack> afterOffhand) {

        public boolean commit(ServerPlayer player) {
            List<ItemStack> main = player.getInventory().getNonEquipmentItems();
            List<ItemStack> offhand = DrmInventory.offhand(player.getInventory());
            if (!commit(main, offhand)) {
                return false;
            }
            ShopInventoryService.syncPlayerInventory(player);
            return true;
        }

        /**
         * Sizes line up because unchanged demands that the live and before lists have equal
         * length, and the after lists are copies of the same lists. On a RuntimeException, every
         * slot is restored from the before lists, so a half-written inventory is undone.
         */
        public boolean commit(List<ItemStack> main, List<ItemStack> offhand) {
            if (!unchanged(main, beforeMain) || !unchanged(offhand, beforeOffhand)) {
                return false;
            }
            try {
                for (int index = 0; index < main.size(); index++) {
                    main.set(index, afterMain.get(index).copy());
                }
                for (int index = 0; index < offhand.size(); index++) {
                    offhand.set(index, afterOffhand.get(index).copy());
                }
                return true;
            } catch (RuntimeException failure) {
                for (int index = 0; index < main.size(); index++) {
                    main.set(index, beforeMain.get(index).copy());
                }
                for (int index = 0; index < offhand.size(); index++) {
                    offhand.set(index, beforeOffhand.get(index).copy());
                }
                return false;
            }
        }
    }

    private ShopBarterService() {
    }

    /**
     * Gives null for a null player; costs are parsed from the product JSON by
     * ShopBarterCosts.read.
     */
    public static Plan prepare(ServerPlayer player, JsonObject product, int quantity, ItemStack outputItem,
                               long coinCost) {
        return player == null ? null : plan(player.getInventory().getNonEquipmentItems(),
            DrmInventory.offhand(player.getInventory()), ShopBarterCosts.read(product), quantity, outputItem, coinCost);
    }

    public static Plan plan(List<ItemStack> main, List<ItemStack> offhand, List<ShopBarterCosts.Cost> costs,
                            int quantity, ItemStack outputItem, long coinCost) {
        // Rejects a quantity below 1, an empty cost list or one over 1024 entries, and a negative
        // coin cost.
        if (quantity < 1 || costs.isEmpty() || costs.size() > 1024 || coinCost < 0L) {
            return null;
        }
        List<ItemStack> beforeMain = copy(main);
        List<ItemStack> beforeOffhand = copy(offhand);
        List<ItemStack> afterMain = copy(main);
        List<ItemStack> afterOffhand = copy(offhand);
        List<ShopBarterCosts.Cost> sortedCosts = new ArrayList<>(costs);
        // Costs with exact NBT are taken first so that loose costs cannot use up their stacks.
        sortedCosts.sort(Comparator.comparing(cost -> cost.nbt().isBlank()));
        for (ShopBarterCosts.Cost cost : sortedCosts) {
            // A cost with an unusable item or a count below 1 aborts the whole plan, not just that
            // cost.
            ItemStack prototype = ShopItemFactory.currencyStack(cost.item(), cost.nbt());
            if (prototype.isEmpty() || cost.count() < 1) {
                return null;
            }
            long remaining = cost.amount(quantity);
            // Main slots are drained before the offhand. For example, with 10 needed and 6 in
            // main, the offhand supplies 4; any shortfall gives null.
            remaining = consume(afterMain, prototype, !cost.nbt().isBlank(), remaining);
            remaining = consume(afterOffhand, prototype, !cost.nbt().isBlank(), remaining);
            if (remaining > 0L) {
                return null;
            }
        }
        // coinCost counts outputItem units added to the player, not removed. For example, with 100
        // units, a max stack of 64 and a matching stack of 50, pass one adds 14. Pass two then
        // puts 64 and 22 into two empty slots.
        if (coinCost > 0L) {
            if (outputItem == null || outputItem.isEmpty()) {
                return null;
            }
            long remaining = coinCost;
            // First pass tops up matching stacks, second pass fills empty slots.
            for (int pass = 0; pass < 2 && remaining > 0L; pass++) {
                for (int index = 0; index < Math.min(36, afterMain.size()) && remaining > 0L; index++) {
                    ItemStack stack = afterMain.get(index);
                    boolean candidate = pass == 0
                        ? !stack.isEmpty() && ShopInventoryService.matchesItemCurrency(stack, outputItem, true)
                        : stack.isEmpty();
                    if (!candidate) {
                        continue;
                    }
                    // Capacity is capped at 64 even when the item's max stack size is larger.
                    int capacity = Math.min(64, outputItem.getMaxStackSize()) - (stack.isEmpty() ? 0 : stack.getCount());
                    if (capacity <= 0) {
                        continue;
                    }
                    int accepted = (int) Math.min(remaining, capacity);
                    // An empty slot receives a copy of outputItem whose count is set to the
                    // accepted amount.
                    ItemStack replacement = stack.isEmpty() ? outputItem.copy() : stack.copy();
                    replacement.setCount((stack.isEmpty() ? 0 : stack.getCount()) + accepted);
                    afterMain.set(index, replacement);
                    remaining -= accepted;
                }
            }
            if (remaining > 0L) {
                return null;
            }
        }
        return new Plan(beforeMain, beforeOffhand, afterMain, afterOffhand);
    }

    /**
     * Shrinks the stacks in place, so callers must pass copies; exact is forwarded to
     * matchesItemCurrency. The int cast cannot overflow because taken is at most one stack's
     * count.
     */
    private static long consume(List<ItemStack> stacks, ItemStack prototype, boolean exact, long remaining) {
        for (ItemStack stack : stacks) {
            if (remaining == 0L) {
                break;
            }
            if (ShopInventoryService.matchesItemCurrency(stack, prototype, exact)) {
                int taken = (int) Math.min(remaining, stack.getCount());
                stack.shrink(taken);
                remaining -= taken;
            }
        }
        return remaining;
    }

    private static List<ItemStack> copy(List<ItemStack> stacks) {
        List<ItemStack> copy = new ArrayList<>();
        for (ItemStack stack : stacks) {
            copy.add(stack.copy());
        }
        return copy;
    }

    /**
     * Empty slots match each other; all other slots must agree on count and exact currency match.
     */
    private static boolean unchanged(List<ItemStack> actual, List<ItemStack> expected) {
        if (actual.size() != expected.size()) {
            return false;
        }
        for (int index = 0; index < actual.size(); index++) {
            ItemStack current = actual.get(index);
            ItemStack previous = expected.get(index);
            if (current.isEmpty() && previous.isEmpty()) {
                continue;
            }
            if (current.getCount() != previous.getCount()
                || !ShopInventoryService.matchesItemCurrency(current, previous, true)) {
                return false;
            }
        }
        return true;
    }
}
