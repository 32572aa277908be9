// Stand-in for CustomNPCs' DataRanged: a plain replacement so this mod runs here; not CustomNPCs' code.
package noppes.npcs.entity.data;

import net.minecraft.nbt.CompoundTag;
import noppes.npcs.entity.EntityNPCInterface;

/**
 * How an NPC shoots: damage, range, the random delay between shots, bursts and fire type (2 fires
 * without needing sight of the target).
 */
public class DataRanged {
    private final EntityNPCInterface npc;
    private int strength = 5;
    private int range = 15;
    private int minDelay = 20;
    private int maxDelay = 40;
    private int burstCount = 1;
    private int burstDelay = 5;
    private int fireType;
    public int speed = 10;
    public int accuracy = 60;
    public int shotCount = 1;
    public boolean aimAnimation;

    public DataRanged(EntityNPCInterface npc) {
        this.npc = npc;
    }

    public int getStrength() { return strength; }
    public void setStrength(int strength) { this.strength = strength; }
    public int getRange() { return range; }
    public void setRange(int range) { this.range = range; }
    public int getBurst() { return burstCount; }
    public void setBurst(int count) { this.burstCount = count; }
    public int getBurstDelay() { return burstDelay; }
    public void setBurstDelay(int ticks) { this.burstDelay = ticks; }
    public int getFireType() { return fireType; }
    public void setFireType(int fireType) { this.fireType = fireType; }

    public void setDelay(int min, int max) {
        minDelay = Math.min(min, max);
        maxDelay = Math.max(min, max);
    }

    /** A delay drawn between the minimum and maximum delay, in ticks. */
    public int getDelayRNG() {
        return minDelay + npc.getRandom().nextInt(maxDelay - minDelay + 1);
    }

    public void save(CompoundTag tag) {
        tag.putInt("RangedStrength", strength);
        tag.putInt("RangedRange", range);
        tag.putInt("MinDelay", minDelay);
        tag.putInt("MaxDelay", maxDelay);
        tag.putInt("BurstCount", burstCount);
        tag.putInt("BurstDelay", burstDelay);
        tag.putInt("FireType", fireType);
    }

    public void load(CompoundTag tag) {
        strength = tag.getIntOr("RangedStrength", strength);
        range = tag.getIntOr("RangedRange", range);
        setDelay(tag.getIntOr("MinDelay", minDelay), tag.getIntOr("MaxDelay", maxDelay));
        burstCount = tag.getIntOr("BurstCount", burstCount);
        burstDelay = tag.getIntOr("BurstDelay", burstDelay);
        fireType = tag.getIntOr("FireType", fireType);
    }
}
