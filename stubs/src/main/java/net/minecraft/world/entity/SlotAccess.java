// Stand-in for Minecraft's SlotAccess: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.world.entity;

import net.minecraft.world.item.ItemStack;

public interface SlotAccess {
    ItemStack get();

    boolean set(ItemStack stack);
}
