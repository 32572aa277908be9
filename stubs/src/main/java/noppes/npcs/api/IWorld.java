// Stand-in for CustomNPCs' IWorld: a plain replacement so this mod runs here; not CustomNPCs' code.
package noppes.npcs.api;

import noppes.npcs.api.entity.IEntity;
import noppes.npcs.api.entity.data.IData;

/** Script-side view of a level. */
public interface IWorld {
    /** Spawns the clone saved under this name in this tab at the position; null when there is none. */
    IEntity<?> spawnClone(double x, double y, double z, int tab, String name);

    IData getStoreddata();
}
