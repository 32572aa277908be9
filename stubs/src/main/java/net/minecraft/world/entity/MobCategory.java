// Stand-in for Minecraft's MobCategory: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.world.entity;

public enum MobCategory {
    MONSTER,
    CREATURE,
    AMBIENT,
    WATER_CREATURE,
    MISC
}
