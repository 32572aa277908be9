// Stand-in for Minecraft's Pose: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.world.entity;

public enum Pose {
    STANDING,
    CROUCHING,
    SLEEPING,
    SWIMMING,
    DYING
}
