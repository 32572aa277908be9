// Stand-in for CustomNPCs' DataMelee: a plain replacement so this mod runs here; not CustomNPCs' code.
package noppes.npcs.entity.data;

import net.minecraft.nbt.CompoundTag;

/** How an NPC fights up close: damage, reach in blocks and ticks between hits. */
public class DataMelee {
    private int strength = 5;
    private int range = 2;
    private int delay = 20;
    public int knockback;

    public int getStrength() { return strength; }
    public void setStrength(int strength) { this.strength = strength; }
    public int getRange() { return range; }
    public void setRange(int range) { this.range = range; }
    public int getDelay() { return delay; }
    public void setDelay(int delay) { this.delay = delay; }

    public void save(CompoundTag tag) {
        tag.putInt("MeleeStrength", strength);
        tag.putInt("MeleeRange", range);
        tag.putInt("MeleeSpeed", delay);
    }

    public void load(CompoundTag tag) {
        strength = tag.getIntOr("MeleeStrength", strength);
        range = tag.getIntOr("MeleeRange", range);
        delay = tag.getIntOr("MeleeSpeed", delay);
    }
}
