// Stand-in for Minecraft's RangedAttackMob: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.LivingEntity;

public interface RangedAttackMob {
    void performRangedAttack(LivingEntity target, float power);
}
