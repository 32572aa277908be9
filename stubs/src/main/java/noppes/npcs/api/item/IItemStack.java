// Stand-in for CustomNPCs' IItemStack: a plain replacement so this mod runs here; not CustomNPCs' code.
package noppes.npcs.api.item;

import net.minecraft.world.item.ItemStack;

/** Script-side view of an item stack. */
public interface IItemStack {
    ItemStack getMCItemStack();
}
