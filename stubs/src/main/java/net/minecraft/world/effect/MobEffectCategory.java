// Stand-in for Minecraft's MobEffectCategory: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.world.effect;

public enum MobEffectCategory {
    BENEFICIAL,
    HARMFUL,
    NEUTRAL
}
