// Stand-in for CustomNPCs' EntityCustomNpc: a plain replacement so this mod runs here; not CustomNPCs' code.
package noppes.npcs.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;
import noppes.npcs.entity.data.ModelData;

/** The NPC players place: an NPC with model data. */
public class EntityCustomNpc extends EntityNPCInterface {
    public final ModelData modelData = new ModelData();

    public EntityCustomNpc(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }
}
