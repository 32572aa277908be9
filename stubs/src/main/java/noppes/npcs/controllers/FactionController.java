// Stand-in for CustomNPCs' FactionController: a plain replacement so this mod runs here; not CustomNPCs' code.
package noppes.npcs.controllers;

import java.util.LinkedHashMap;
import java.util.Map;

import noppes.npcs.controllers.data.Faction;

/** All factions, by id. */
public class FactionController {
    public static FactionController instance = new FactionController();

    public final Map<Integer, Faction> factions = new LinkedHashMap<>();

    public Faction getFaction(int id) {
        return factions.get(id);
    }
}
