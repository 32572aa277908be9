// Stand-in for CustomNPCs' item quest: a plain replacement so this mod runs here; not CustomNPCs' code.
package noppes.npcs.quests;

import net.minecraft.world.SimpleContainer;

/** Bring these items; with leaveItems the player keeps them. */
public class QuestItem extends QuestInterface {
    public final SimpleContainer items = new SimpleContainer(9);
    public boolean leaveItems;
}
