// Stand-in for Minecraft's AbstractContainerMenu: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.world.inventory;

public abstract class AbstractContainerMenu {
    public final int containerId;
    private int stateId;

    protected AbstractContainerMenu(int containerId) {
        this.containerId = containerId;
    }

    /** Sends changed slots to the client; here the client reads the same objects, so only the state id moves on. */
    public void broadcastChanges() {
        stateId++;
    }
}
