// Stand-in for CustomNPCs' DataAI: a plain replacement so this mod runs here; not CustomNPCs' code.
package noppes.npcs.entity.data;

import net.minecraft.nbt.CompoundTag;

/** How an NPC moves; walking speed runs 1..10, 5 being normal. */
public class DataAI {
    private int walkingSpeed = 5;
    /** Movement (0 standing, 1 wandering, 2 path), idle (0 normal, 1 manual, 2 rotation), pose, reaction to enemies, doors and shelter, as numbered choices. */
    public int wanderingRange = 10;
    public int movingType;
    public int standingType;
    public int animation;
    public int retaliateType;
    public int doorInteract;
    public int sheltersFrom;
    public boolean canSwim;
    public boolean attackLOS;
    public boolean returnsHome;
    public boolean avoidsWater;
    public boolean leapAtTarget;
    public boolean attackInvisible;
    public boolean interactWithNPCs;
    public boolean stopOnInteract;
    public boolean canSprint;
    public boolean avoidsSun;
    public boolean attackHostileFactions;
    public boolean defendFactionMembers;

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
