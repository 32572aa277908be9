// Stand-in for CustomNPCs' IEntity: a plain replacement so this mod runs here; not CustomNPCs' code.
package noppes.npcs.api.entity;

import net.minecraft.world.entity.Entity;
import noppes.npcs.api.entity.data.IData;

/** Script-side view of an entity. */
public interface IEntity<T extends Entity> {
    T getMCEntity();

    /** Data saved with the entity. */
    IData getStoreddata();

    /** Data kept only while the entity is loaded. */
    IData getTempdata();
}
