/*
 * Moves item-based shop currency into and out of a server player's inventory, checking space or
 * balance before it changes anything. To credit, it measures capacity, builds a per-slot plan of
 * replacement stacks with planCurrencyCredit, and writes that plan, undoing the written slots if a
 * write throws. To take, it counts matching items and then shrinks stacks in the main list and in
 * the list from DrmInventory.offhand. The Item and ItemStack overloads both reduce the currency to
 * a one-count prototype stack, and each successful change ends with syncPlayerInventory. Capacity
 * and crediting look only at the main list, while counting and taking also include the offhand
 * list.
 */
package net.lorvifen.gameeditor.shop;

import java.util.ArrayList;
import java.util.List;

import net.lorvifen.gameeditor.compat.DrmInventory;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class ShopInventoryService {
    private ShopInventoryService() {
    }

    /**
     * A null stack cannot fit; otherwise the amount checked is the stack's own count.
     */
    public static boolean canFit(Inventory inventory, ItemStack stack) {
        return stack != null && canFit(inventory, stack, stack.getCount());
    }

    /**
     * A zero or negative count never fits. A positive count fits when the free matching space
     * across the main list is at least that count.
     */
    public static boolean canFit(Inventory inventory, ItemStack prototype, long count) {
        return count > 0L && itemCurrencyCapacity(inventory, prototype) >= count;
    }

    public static boolean insertStack(ServerPlayer player, ItemStack stack) {
        if (player == null || stack == null || stack.isEmpty()) {
            return false;
        }
        // The whole stack count is credited. creditItemCurrency works from a copied prototype, so
        // this method leaves the count of the passed stack unchanged.
        return insertStack(player, stack, stack.getCount());
    }

    public static boolean insertStack(ServerPlayer player, ItemStack prototype, long count) {
        return creditItemCurrency(player, prototype, count);
    }

    /**
     * Returns the live stack object held in the list, not a copy, so callers can compare it by
     * identity. A null inventory, or an index outside 0..35 or past the end of the list, gives
     * null.
     */
    public static ItemStack mainSlot(Inventory inventory, int slot) {
        if (inventory == null || slot < 0 || slot >= 36 || slot >= inventory.getNonEquipmentItems().size()) {
            return null;
        }
        return inventory.getNonEquipmentItems().get(slot);
    }

    public static boolean takeItemCurrency(ServerPlayer player, Item item, long amount) {
        return takeItemCurrency(player, currencyPrototype(item), false, amount);
    }

    public static boolean takeItemCurrency(ServerPlayer player, ItemStack prototype, boolean nbt, long amount) {
        if (player == null || prototype == null || prototype.isEmpty() || amount <= 0L) {
            return false;
        }

        Inventory inventory = player.getInventory();
        // The total is checked before any stack is shrunk, so a shortfall leaves the inventory
        // untouched.
        if (countItem(inventory, prototype, nbt) < amount) {
            return false;
        }

        long remaining = amount;
        // The main list is drained first, in list order, and the offhand list covers whatever is
        // left. For example, with 10 wanted, 6 in slot 3 and 8 in slot 5, all 6 are taken from
        // slot 3 and then 4 of the 8 from slot 5.
        remaining = takeFromList(inventory.getNonEquipmentItems(), prototype, nbt, remaining);
        remaining = takeFromList(DrmInventory.offhand(inventory), prototype, nbt, remaining);

        // Because the count check passed, remaining is expected to reach zero here, and only then
        // is the change sent to the client.
        if (remaining <= 0L) {
            syncPlayerInventory(player);
            return true;
        }
        return false;
    }

    public static boolean hasItemCurrency(ServerPlayer player, Item item, long amount) {
        return hasItemCurrency(player, currencyPrototype(item), false, amount);
    }

    public static boolean hasItemCurrency(ServerPlayer player, ItemStack prototype, boolean nbt, long amount) {
        return player != null
                && prototype != null
                && !prototype.isEmpty()
                && amount >= 0L
                && countItem(player.getInventory(), prototype, nbt) >= amount;
    }

    public static long itemCurrencyCount(ServerPlayer player, ItemStack prototype, boolean nbt) {
        if (player == null || prototype == null || prototype.isEmpty()) {
            return 0L;
        }
        return countItem(player.getInventory(), prototype, nbt);
    }

    public static long itemCurrencyCapacity(Inventory inventory, Item item) {
        return itemCurrencyCapacity(inventory, currencyPrototype(item));
    }

    /**
     * Counts how many more items matching the prototype's item and components fit into the main
     * list, ignoring the offhand list. With a maximum stack of 64, one slot holding 60 matching
     * items and two empty slots give 4 + 64 + 64 = 132.
     */
    public static long itemCurrencyCapacity(Inventory inventory, ItemStack currencyStack) {
        ItemStack prototype = currencyPrototype(currencyStack);
        if (inventory == null || prototype == null) {
            return 0L;
        }
        int maximum = prototype.getMaxStackSize();
        long capacity = 0L;
        for (ItemStack slot : inventory.getNonEquipmentItems()) {
            int space = availableCurrencySpace(slot, prototype, maximum);
            if (space > 0) {
                // saturatedAdd clamps the total at Long.MAX_VALUE instead of letting it wrap
                // negative.
                capacity = saturatedAdd(capacity, space);
            }
        }
        return capacity;
    }

    public static boolean canCreditItemCurrency(ServerPlayer player, Item item, long amount) {
        return canCreditItemCurrency(player, currencyPrototype(item), amount);
    }

    public static boolean canCreditItemCurrency(ServerPlayer player, ItemStack prototype, long amount) {
        return player != null
                && amount > 0L
                && itemCurrencyCapacity(player.getInventory(), prototype) >= amount;
    }

    public static boolean canGiveItemCurrency(ServerPlayer player, Item item, long amount) {
        return canCreditItemCurrency(player, item, amount);
    }

    public static boolean canGiveItemCurrency(ServerPlayer player, ItemStack prototype, long amount) {
        return canCreditItemCurrency(player, prototype, amount);
    }

    public static boolean creditItemCurrency(ServerPlayer player, Item item, long amount) {
        return creditItemCurrency(player, currencyPrototype(item), amount);
    }

    public static boolean creditItemCurrency(ServerPlayer player, ItemStack currencyStack, long amount) {
        if (player == null || amount <= 0L) {
            return false;
        }
        Inventory inventory = player.getInventory();
        ItemStack prototype = currencyPrototype(currencyStack);
        // Rejecting amounts that cannot fully fit before any plan is built makes crediting all or
        // nothing.
        if (prototype == null || itemCurrencyCapacity(inventory, prototype) < amount) {
            return false;
        }
        List<SlotCredit> credits = planCurrencyCredit(inventory, prototype, amount);
        if (credits == null || credits.isEmpty()) {
            return false;
        }
        // applied counts the slots already written, so a failure undoes exactly those writes.
        int applied = 0;
        try {
            for (SlotCredit credit : credits) {
                inventory.getNonEquipmentItems().set(credit.slotIndex(), credit.replacement());
                applied++;
            }
        } catch (RuntimeException exception) {
            // The undo runs in reverse order and puts back each slot's original stack object as
            // saved in the plan.
            for (int i = applied - 1; i >= 0; i--) {
                SlotCredit credit = credits.get(i);
                inventory.getNonEquipmentItems().set(credit.slotIndex(), credit.original());
            }
            return false;
        }
        syncPlayerInventory(player);
        return true;
    }

    public static boolean exchangeStackForItemCurrency(
            ServerPlayer player,
            ItemStack soldStack,
            int soldSlot,
            int soldCount,
            Item currencyItem,
            long currencyCount
    ) {
        return exchangeStackForItemCurrency(
                player,
                soldStack,
                soldSlot,
                soldCount,
                currencyPrototype(currencyItem),
                currencyCount
        );
    }

    public static boolean exchangeStackForItemCurrency(
            ServerPlayer player,
            ItemStack soldStack,
            int soldSlot,
            int soldCount,
            ItemStack currencyPrototype,
            long currencyCount
    ) {
        if (player == null
                || soldStack == null
                || soldStack.isEmpty()
                || soldCount <= 0
                || soldStack.getCount() < soldCount
                || currencyPrototype == null
                || currencyPrototype.isEmpty()
                || currencyCount <= 0L) {
            return false;
        }
        // The stack must still be the very object in the given main slot. A stale or moved stack
        // is refused.
        ItemStack current = mainSlot(player.getInventory(), soldSlot);
        if (current != soldStack) {
            return false;
        }
        // Shrinking before crediting lets a slot emptied by the sale receive currency. Selling a
        // full 64-stack frees its slot, so a credit of 64 can land there even when no other slot
        // has room.
        soldStack.shrink(soldCount);
        if (creditItemCurrency(player, currencyPrototype, currencyCount)) {
            return true;
        }
        // When the credit fails, the sold items are put back, so the exchange either completes
        // fully or changes nothing.
        soldStack.grow(soldCount);
        return false;
    }

    /**
     * The boolean result of the credit is dropped, so a credit that does not fit fails silently
     * here.
     */
    public static void giveItemCurrency(ServerPlayer player, Item item, long amount) {
        creditItemCurrency(player, item, amount);
    }

    public static void giveItemCurrency(ServerPlayer player, ItemStack prototype, long amount) {
        creditItemCurrency(player, prototype, amount);
    }

    public static void shrinkStack(ServerPlayer player, ItemStack stack, int amount) {
        if (player == null || stack == null || stack.isEmpty() || amount <= 0) {
            return;
        }
        stack.shrink(amount);
        syncPlayerInventory(player);
    }

    public static void syncPlayerInventory(ServerPlayer player) {
        if (player == null) {
            return;
        }
        // Marks the inventory changed and broadcasts the player's own menu. If a different
        // container menu is open, that menu is broadcast as well, so neither menu is missed and
        // neither is sent twice.
        player.getInventory().setChanged();
        if (player.inventoryMenu != null) {
            player.inventoryMenu.broadcastChanges();
        }
        if (player.containerMenu != null && player.containerMenu != player.inventoryMenu) {
            player.containerMenu.broadcastChanges();
        }
    }

    private static long countItem(Inventory inventory, ItemStack prototype, boolean nbt) {
        long count = 0L;
        count += countInList(inventory.getNonEquipmentItems(), prototype, nbt);
        count += countInList(DrmInventory.offhand(inventory), prototype, nbt);
        return count;
    }

    /**
     * Sums into a long so that many full stacks cannot overflow an int.
     */
    private static long countInList(Iterable<ItemStack> stacks, ItemStack prototype, boolean nbt) {
        long count = 0L;
        for (ItemStack stack : stacks) {
            if (matchesItemCurrency(stack, prototype, nbt)) {
                count += (long) stack.getCount();
            }
        }
        return count;
    }

    /**
     * Returns the amount still owed, and the early return of 0 stops the loop once the amount is
     * met. The int cast is bounded by the stack's own int count.
     */
    private static long takeFromList(Iterable<ItemStack> stacks, ItemStack prototype, boolean nbt, long amount) {
        long remaining = amount;
        for (ItemStack stack : stacks) {
            if (remaining <= 0L) {
                return 0L;
            }
            if (!matchesItemCurrency(stack, prototype, nbt)) {
                continue;
            }
            int take = (int) Math.min((long) stack.getCount(), remaining);
            stack.shrink(take);
            remaining -= (long) take;
        }
        return remaining;
    }

    private static ItemStack currencyPrototype(Item item) {
        if (item == null) {
            return null;
        }
        ItemStack prototype = new ItemStack(item);
        // An item whose stack is empty or whose maximum stack size is not positive gives null, and
        // callers then report zero capacity or failure.
        return !prototype.isEmpty() && prototype.getMaxStackSize() > 0 ? prototype : null;
    }

    private static ItemStack currencyPrototype(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return null;
        }
        // The copy keeps the stack's components, and setting the count to 1 turns it into a pure
        // template.
        ItemStack prototype = stack.copy();
        prototype.setCount(1);
        return !prototype.isEmpty() && prototype.getMaxStackSize() > 0 ? prototype : null;
    }

    public static boolean matchesItemCurrency(ItemStack stack, ItemStack prototype, boolean nbt) {
        if (stack == null
                || stack.isEmpty()
                || prototype == null
                || prototype.isEmpty()
                || stack.getItem() != prototype.getItem()) {
            return false;
        }
        // The item must always be the same. Components are compared only when nbt is true, so with
        // nbt false, stacks of the same item that carry different components also match.
        return !nbt || ItemStack.isSameItemSameComponents(stack, prototype);
    }

    /**
     * An empty slot offers a full stack of room, and a slot with a different item or different
     * components offers none. A matching slot offers the smaller of the two maxima minus its
     * count, floored at 0; for example, 60 held under a maximum of 64 leaves 4.
     */
    private static int availableCurrencySpace(ItemStack slot, ItemStack prototype, int itemMaximumStack) {
        if (slot == null || slot.isEmpty()) {
            return itemMaximumStack;
        }
        if (!ItemStack.isSameItemSameComponents(slot, prototype)) {
            return 0;
        }
        int maximum = Math.min(itemMaximumStack, slot.getMaxStackSize());
        return Math.max(0, maximum - slot.getCount());
    }

    /**
     * Plans the credit without changing the inventory. Each SlotCredit keeps the slot's original
     * stack next to a new replacement, so creditItemCurrency can write the plan and restore it if
     * needed.
     */
    private static List<SlotCredit> planCurrencyCredit(
            Inventory inventory,
            ItemStack prototype,
            long amount
    ) {
        int itemMaximumStack = prototype.getMaxStackSize();
        long remaining = amount;
        List<SlotCredit> credits = new ArrayList<>();

        // The first pass tops up partly filled matching stacks in slot order before any empty slot
        // is used.
        for (int slotIndex = 0;
                slotIndex < inventory.getNonEquipmentItems().size() && remaining > 0L;
                slotIndex++) {
            ItemStack slot = inventory.getNonEquipmentItems().get(slotIndex);
            if (slot == null || slot.isEmpty()) {
                continue;
            }
            int space = availableCurrencySpace(slot, prototype, itemMaximumStack);
            if (space <= 0) {
                continue;
            }
            int credit = (int) Math.min((long) space, remaining);
            ItemStack replacement = slot.copy();
            replacement.grow(credit);
            credits.add(new SlotCredit(slotIndex, slot, replacement));
            remaining -= credit;
        }

        // The second pass fills empty slots with up to one full stack each. To credit 100 with 60
        // already in slot 0 under a maximum of 64: slot 0 gets 4, the first empty slot gets 64,
        // and the next empty slot gets 32.
        for (int slotIndex = 0;
                slotIndex < inventory.getNonEquipmentItems().size() && remaining > 0L;
                slotIndex++) {
            ItemStack slot = inventory.getNonEquipmentItems().get(slotIndex);
            if (slot != null && !slot.isEmpty()) {
                continue;
            }
            int credit = (int) Math.min((long) itemMaximumStack, remaining);
            ItemStack replacement = prototype.copy();
            replacement.setCount(credit);
            // If the prototype copy cannot hold exactly this count, the whole plan is dropped.
            if (replacement.isEmpty() || replacement.getCount() != credit) {
                return null;
            }
            credits.add(new SlotCredit(slotIndex, slot, replacement));
            remaining -= credit;
        }

        // A plan that cannot place everything returns null rather than a partial list.
        return remaining == 0L ? credits : null;
    }

    /**
     * right is a non-negative slot space here. Once left exceeds Long.MAX_VALUE - right, the sum
     * is pinned at Long.MAX_VALUE.
     */
    private static long saturatedAdd(long left, int right) {
        return left > Long.MAX_VALUE - right ? Long.MAX_VALUE : left + right;
    }

    /**
     * Pairs an index in the main list with the stack to restore and the stack to write.
     */
    private record SlotCredit(int slotIndex, ItemStack original, ItemStack replacement) {
    }
}
