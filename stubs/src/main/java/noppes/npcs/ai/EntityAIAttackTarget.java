// Stand-in for CustomNPCs' melee attack goal: a plain replacement so this mod runs here; not CustomNPCs' code.
package noppes.npcs.ai;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import noppes.npcs.entity.EntityNPCInterface;

/**
 * Melee: runs while the NPC has a living target and no projectile to shoot. Each tick the cooldown
 * counts down; in reach and off cooldown the NPC hits and the cooldown is set to the melee delay.
 */
public class EntityAIAttackTarget extends Goal {
    private EntityNPCInterface npc;
    private int attackTick;

    public EntityAIAttackTarget(EntityNPCInterface npc) {
        this.npc = npc;
    }

    @Override
    public boolean canUse() {
        LivingEntity target = npc.getTarget();
        if (target == null || !target.isAlive()) return false;
        return npc.inventory.getProjectile() == null;
    }

    @Override
    public boolean canContinueToUse() {
        LivingEntity target = npc.getTarget();
        return target != null && target.isAlive() && target.level() == npc.level();
    }

    @Override
    public void start() {
        attackTick = 0;
    }

    @Override
    public void tick() {
        LivingEntity target = npc.getTarget();
        if (target == null) return;
        attackTick = Math.max(attackTick - 1, 0);
        float range = npc.stats.melee.getRange();
        double reach = (double) range * range + target.getBbWidth();
        if (attackTick <= 0 && npc.distanceToSqr(target) <= reach && npc.canNpcSee(target)) {
            attackTick = npc.stats.melee.getDelay();
            npc.swing(InteractionHand.MAIN_HAND);
            if (npc.level() instanceof ServerLevel level) {
                npc.doHurtTarget(level, target);
            }
        }
    }
}
