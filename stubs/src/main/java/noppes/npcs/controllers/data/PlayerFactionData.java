// Stand-in for CustomNPCs' PlayerFactionData: a plain replacement so this mod runs here; not CustomNPCs' code.
package noppes.npcs.controllers.data;

import java.util.HashMap;
import java.util.Map;

/** A player's points per faction id. */
public class PlayerFactionData {
    public final Map<Integer, Integer> factionData = new HashMap<>();
}
