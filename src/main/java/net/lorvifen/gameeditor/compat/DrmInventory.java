/*
 * Presents fixed slot windows of a player inventory as fixed-size lists: armor covers slots 36 to
 * 39 and offhand covers slot 40. Reads and writes go straight through to the inventory, and add or
 * remove throw UnsupportedOperationException as AbstractList defaults.
 */
package net.lorvifen.gameeditor.compat;

import java.util.AbstractList;
import java.util.List;
import java.util.Objects;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public final class DrmInventory {
    private DrmInventory() {}

    public static List<ItemStack> armor(Inventory inventory) {
        return view(inventory, 36, 4);
    }

    public static List<ItemStack> offhand(Inventory inventory) {
        return view(inventory, 40, 1);
    }

    private static List<ItemStack> view(Inventory inventory, int start, int size) {
        return new AbstractList<>() {
            @Override
            public int size() {
                return size;
            }

            @Override
            public ItemStack get(int index) {
                // The index is checked against the window size, so a list cannot reach
                // neighbouring slots.
                Objects.checkIndex(index, size);
                return inventory.getItem(start + index);
            }

            @Override
            public ItemStack set(int index, ItemStack value) {
                ItemStack previous = get(index);
                inventory.setItem(start + index, value);
                return previous;
            }
        };
    }
}
