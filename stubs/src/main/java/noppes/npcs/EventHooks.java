// Stand-in for CustomNPCs' EventHooks: a plain replacement so this mod runs here; not CustomNPCs' code.
package noppes.npcs;

import net.minecraft.world.entity.player.Player;
import noppes.npcs.controllers.data.Dialog;
import noppes.npcs.entity.EntityNPCInterface;

/** Where CustomNPCs announces what happens to its NPCs. No scripts run here, so nothing cancels. */
public class EventHooks {
    /** Called when an NPC shows a player a dialog; true would cancel it. */
    public static boolean onNPCDialog(EntityNPCInterface npc, Player player, Dialog dialog) {
        return false;
    }
}
