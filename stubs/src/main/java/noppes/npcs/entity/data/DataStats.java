// Stand-in for CustomNPCs' DataStats: a plain replacement so this mod runs here; not CustomNPCs' code.
package noppes.npcs.entity.data;

import net.minecraft.nbt.CompoundTag;
import noppes.npcs.entity.EntityNPCInterface;

/** An NPC's fighting stats. */
public class DataStats {
    public final DataMelee melee = new DataMelee();
    public final DataRanged ranged;
    public int maxHealth = 20;
    public int aggroRange = 16;
    public int healthRegen;
    public int combatRegen;
    public int respawnTime = 20;
    public int creatureType;
    public boolean immuneToFire;
    public boolean canDrown;
    public boolean noFallDamage;
    public boolean potionImmune;
    public boolean burnInSun;
    public boolean ignoreCobweb;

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
