// Stand-in for CustomNPCs' IContainer: a plain replacement so this mod runs here; not CustomNPCs' code.
package noppes.npcs.api;

import noppes.npcs.api.item.IItemStack;

/** Script-side view of a container. */
public interface IContainer {
    IItemStack[] getItems();
}
