// Stand-in for CustomNPCs' DataAI: a plain replacement so this mod runs here; not CustomNPCs' code.
package noppes.npcs.entity.data;

import net.minecraft.nbt.CompoundTag;

/** How an NPC moves; walking speed runs 1..10, 5 being normal. */
public class DataAI {
    private int walkingSpeed = 5;

    public int getWalkingSpeed() {
        return walkingSpeed;
    }

    public void setWalkingSpeed(int speed) {
        walkingSpeed = speed;
    }

    public void save(CompoundTag tag) {
        tag.putInt("MoveSpeed", walkingSpeed);
    }

    public void load(CompoundTag tag) {
        walkingSpeed = tag.getIntOr("MoveSpeed", walkingSpeed);
    }
}
