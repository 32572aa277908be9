package net.lorvifen.gameeditor.currency;

import java.util.List;

import net.lorvifen.gameeditor.LorvifenItemStackCompat;
import net.lorvifen.gameeditor.LorvifenRegistryUtil;
import net.lorvifen.gameeditor.compat.DrmInventory;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * Counts what a currency system's units in an inventory are worth, in base units.
 */
public final class CurrencySystemInventory {
    private CurrencySystemInventory() {
    }

    /**
     * Sums count times unit value over the main slots and the offhand. A stack matches the unit
     * with its item id and exact NBT first, else a unit of that item without NBT; other stacks
     * count nothing. Without an inventory the value is 0, and the sum stops at Long.MAX_VALUE.
     */
    public static long inventoryValue(Inventory inventory, List<CurrencySystemDefinition.Unit> units) {
        if (inventory == null || units == null || units.isEmpty()) return 0L;
        long total = 0L;
        total = saturatingAdd(total, value(inventory.getNonEquipmentItems(), units));
        total = saturatingAdd(total, value(DrmInventory.offhand(inventory), units));
        return total;
    }

    private static long value(Iterable<ItemStack> stacks, List<CurrencySystemDefinition.Unit> units) {
        long total = 0L;
        for (ItemStack stack : stacks) {
            if (stack == null || stack.isEmpty()) continue;
            long unitValue = unitValue(stack, units);
            if (unitValue <= 0L) continue;
            try {
                total = saturatingAdd(total, Math.multiplyExact((long) stack.getCount(), unitValue));
            } catch (ArithmeticException ignored) {
                return Long.MAX_VALUE;
            }
        }
        return total;
    }

    private static long unitValue(ItemStack stack, List<CurrencySystemDefinition.Unit> units) {
        Identifier key = LorvifenRegistryUtil.itemId(stack.getItem());
        String itemId = key == null ? "" : key.toString();
        String nbt = LorvifenItemStackCompat.legacyTagString(stack);
        long idOnly = 0L;
        for (CurrencySystemDefinition.Unit unit : units) {
            if (unit == null || !unit.itemId().equals(itemId)) continue;
            if (!unit.nbt().isBlank() && unit.nbt().equals(nbt)) return unit.value();
            if (unit.nbt().isBlank() && idOnly == 0L) idOnly = unit.value();
        }
        return idOnly;
    }

    private static long saturatingAdd(long left, long right) {
        try {
            return Math.addExact(left, right);
        } catch (ArithmeticException ignored) {
            return Long.MAX_VALUE;
        }
    }
}
