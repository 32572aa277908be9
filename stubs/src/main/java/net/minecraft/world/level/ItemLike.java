// Stand-in for Minecraft's ItemLike: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

public interface ItemLike {
    Item asItem();
}
