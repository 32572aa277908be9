// Stand-in for CustomNPCs' container wrapper: a plain replacement so this mod runs here; not CustomNPCs' code.
package noppes.npcs.api.wrapper;

import net.minecraft.world.Container;
import noppes.npcs.api.IContainer;
import noppes.npcs.api.item.IItemStack;

public class ContainerWrapper implements IContainer {
    private final Container container;

    public ContainerWrapper(Container container) {
        this.container = container;
    }

    @Override
    public IItemStack[] getItems() {
        IItemStack[] items = new IItemStack[container.getContainerSize()];
        for (int i = 0; i < items.length; i++) items[i] = new ItemStackWrapper(container.getItem(i));
        return items;
    }
}
