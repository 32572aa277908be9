// Stand-in for CustomNPCs' item stack wrapper: a plain replacement so this mod runs here; not CustomNPCs' code.
package noppes.npcs.api.wrapper;

import net.minecraft.world.item.ItemStack;
import noppes.npcs.api.item.IItemStack;

public class ItemStackWrapper implements IItemStack {
    private final ItemStack stack;

    public ItemStackWrapper(ItemStack stack) {
        this.stack = stack == null ? ItemStack.EMPTY : stack;
    }

    @Override
    public ItemStack getMCItemStack() {
        return stack;
    }
}
