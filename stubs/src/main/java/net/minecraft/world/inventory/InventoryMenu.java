// Stand-in for Minecraft's InventoryMenu: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

public class InventoryMenu extends AbstractContainerMenu {
    private final Inventory inventory;

    public InventoryMenu(Inventory inventory) {
        super(0);
        this.inventory = inventory;
    }

    public Inventory getInventory() {
        return inventory;
    }
}
