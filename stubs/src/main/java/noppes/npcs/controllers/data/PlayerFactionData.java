// Stand-in for CustomNPCs' PlayerFactionData: a plain replacement so this mod runs here; not CustomNPCs' code.
package noppes.npcs.controllers.data;

import java.util.HashMap;
import java.util.Map;

import noppes.npcs.controllers.FactionController;

/** A player's points per faction id; a faction the player has no entry for counts its default points. */
public class PlayerFactionData {
    public final Map<Integer, Integer> factionData = new HashMap<>();

    public int getFactionPoints(int factionId) {
        Integer points = factionData.get(factionId);
        if (points != null) return points;
        Faction faction = FactionController.instance.getFaction(factionId);
        return faction == null ? 0 : faction.defaultPoints;
    }

    public void increasePoints(int factionId, int points) {
        factionData.put(factionId, getFactionPoints(factionId) + points);
    }
}
