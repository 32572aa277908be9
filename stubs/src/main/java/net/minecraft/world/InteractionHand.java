// Stand-in for Minecraft's InteractionHand: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND,
    OFF_HAND
}
