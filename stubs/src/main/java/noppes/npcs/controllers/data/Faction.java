// Stand-in for CustomNPCs' Faction: a plain replacement so this mod runs here; not CustomNPCs' code.
package noppes.npcs.controllers.data;

import java.util.HashSet;
import java.util.Set;

/** A faction: id, name, colour, the point thresholds and whether players see it. */
public class Faction {
    public int id = -1;
    public String name = "";
    public int color = 0xFFFFFF;
    public int defaultPoints = 1000;
    public int neutralPoints = 500;
    public int friendlyPoints = 1500;
    public boolean hideFaction;
    public boolean attackedByMobs;
    /** Ids of the factions this one is hostile to. */
    public final Set<Integer> hostileIds = new HashSet<>();

    public Faction() {
    }

    public Faction(int id, String name, int color, int defaultPoints) {
        this.id = id;
        this.name = name;
        this.color = color;
        this.defaultPoints = defaultPoints;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getColor() {
        return color;
    }

    public int getDefaultPoints() {
        return defaultPoints;
    }

    public boolean getIsHidden() {
        return hideFaction;
    }
}
