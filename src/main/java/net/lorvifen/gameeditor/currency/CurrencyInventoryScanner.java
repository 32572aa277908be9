/*
 * Turns items into currency balance for a server player. conversionMatchFor resolves a stack
 * either as a physical currency carrier, valued by its definition's physical item value, or
 * through the index's pickup-conversion rules by registry id and tag string. absorbLooseStack
 * credits a whole stack without touching it. absorbInventory credits and empties matching stacks
 * in the main, armor and offhand slots and marks the inventory changed. syncPlayerInventory pushes
 * the result to the open menus.
 */
package net.lorvifen.gameeditor.currency;

import net.lorvifen.gameeditor.LorvifenItemStackCompat;
import net.lorvifen.gameeditor.LorvifenRegistryUtil;
import net.lorvifen.gameeditor.compat.DrmInventory;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public final class CurrencyInventoryScanner {
    private CurrencyInventoryScanner() {
    }

    public static ScanResult absorbLooseStack(ServerPlayer player, ItemStack stack) {
        // The match is resolved before the null-player check; a null or empty stack gives no
        // match.
        ConversionMatch match = conversionMatchFor(stack);
        if (player == null || match == null) {
            return ScanResult.empty();
        }
        int count = stack.getCount();
        if (count <= 0) {
            return ScanResult.empty();
        }
        // The credit is count times unit value, so 64 items at 5 each add 320; overflow yields -1
        // and nothing is credited.
        long amount = creditAmount(count, match.unitValue());
        if (amount <= 0L || !tryAdd(player, match.definition(), amount)) {
            return ScanResult.empty();
        }
        // The loose stack is not shrunk here; that is left to the caller.
        return new ScanResult(amount);
    }

    public static ScanResult absorbInventory(ServerPlayer player) {
        if (player == null) {
            return ScanResult.empty();
        }
        Inventory inventory = player.getInventory();
        long absorbed = 0L;
        // Each region is credited on its own, and the running sum saturates at Long.MAX_VALUE.
        absorbed += absorbStacks(player, inventory.getNonEquipmentItems());
        absorbed += absorbStacks(player, DrmInventory.armor(inventory));
        absorbed += absorbStacks(player, DrmInventory.offhand(inventory));
        if (absorbed > 0L) {
            inventory.setChanged();
        }
        return new ScanResult(absorbed);
    }

    public static void syncPlayerInventory(ServerPlayer player) {
        if (player == null) {
            return;
        }
        player.getInventory().setChanged();
        if (player.inventoryMenu != null) {
            player.inventoryMenu.broadcastChanges();
        }
        // Broadcasts to an open container only when it is not the inventory menu already updated
        // above.
        if (player.containerMenu != null && player.containerMenu != player.inventoryMenu) {
            player.containerMenu.broadcastChanges();
        }
    }

    public static CurrencyDefinition currencyDefinitionFor(ItemStack stack) {
        ConversionMatch match = conversionMatchFor(stack);
        return match == null ? null : match.definition();
    }

    private static ConversionMatch conversionMatchFor(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return null;
        }
        // Carriers resolve only through their own definition, and only while both the currency and
        // its physical item are enabled; they never fall back to conversion rules.
        if (PhysicalCurrencyItemData.isCarrier(stack)) {
            CurrencyDefinition physical = PhysicalCurrencyItemFactory.definitionFor(stack);
            return physical != null && physical.enabled() && physical.physicalItemEnabled()
                    ? new ConversionMatch(physical, physical.physicalItemValue())
                    : null;
        }
        Identifier key = LorvifenRegistryUtil.itemId(stack.getItem());
        CurrencyDefinitionIndex.ItemConversionMatch match = CurrencyDefinitionIndex.firstByConversionItem(
                key == null ? "" : key.toString(), LorvifenItemStackCompat.legacyTagString(stack));
        return match == null ? null : new ConversionMatch(match.definition(), match.unitValue());
    }

    private static long absorbStacks(ServerPlayer player, Iterable<ItemStack> stacks) {
        long absorbed = 0L;
        for (ItemStack stack : stacks) {
            // Physical currency carriers are never absorbed by the inventory scan.
            if (PhysicalCurrencyItemData.isCarrier(stack)) {
                continue;
            }
            ConversionMatch match = conversionMatchFor(stack);
            if (match == null) {
                continue;
            }
            int count = stack.getCount();
            long amount = creditAmount(count, match.unitValue());
            if (amount <= 0L || !tryAdd(player, match.definition(), amount)) {
                continue;
            }
            // Shrinking happens only after the balance add succeeds, so a refused credit leaves
            // the items in place.
            stack.shrink(count);
            absorbed = saturatingAdd(absorbed, amount);
        }
        return absorbed;
    }

    private static long creditAmount(int count, long unitValue) {
        try {
            // A negative count is treated as zero before multiplying.
            return Math.multiplyExact(Math.max(0, count), unitValue);
        } catch (ArithmeticException ignored) {
            return -1L;
        }
    }

    /**
     * An IllegalArgumentException from the balance storage counts as a refused credit; other
     * exceptions propagate.
     */
    private static boolean tryAdd(ServerPlayer player, CurrencyDefinition definition, long amount) {
        try {
            CurrencyBalanceStorage.add(player, definition.id(), amount);
            return true;
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    private static long saturatingAdd(long left, long right) {
        try {
            return Math.addExact(left, right);
        } catch (ArithmeticException ignored) {
            return Long.MAX_VALUE;
        }
    }

    /**
     * absorbed is the total amount credited, not the number of items removed.
     */
    public record ScanResult(long absorbed) {
        public static ScanResult empty() {
            return new ScanResult(0L);
        }

        public boolean changed() {
            return absorbed > 0L;
        }
    }

    private record ConversionMatch(CurrencyDefinition definition, long unitValue) {
    }
}
