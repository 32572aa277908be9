// Stand-in for CustomNPCs' DataStats: a plain replacement so this mod runs here; not CustomNPCs' code.
package noppes.npcs.entity.data;

import net.minecraft.nbt.CompoundTag;
import noppes.npcs.entity.EntityNPCInterface;

/** An NPC's fighting stats. */
public class DataStats {
    public final DataMelee melee = new DataMelee();
    public final DataRanged ranged;

    public DataStats(EntityNPCInterface npc) {
        ranged = new DataRanged(npc);
    }

    public void save(CompoundTag tag) {
        melee.save(tag);
        ranged.save(tag);
    }

    public void load(CompoundTag tag) {
        melee.load(tag);
        ranged.load(tag);
    }
}
