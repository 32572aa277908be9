// Stand-in for CustomNPCs' ranged attack goal: a plain replacement so this mod runs here; not CustomNPCs' code.
package noppes.npcs.ai;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import noppes.npcs.entity.EntityNPCInterface;
import noppes.npcs.entity.data.DataRanged;

/**
 * Ranged: runs while the NPC has a living target and a projectile. In range (and in sight unless fire
 * type 2) it shoots when the delay runs out; inside a burst the burst delay applies, after it a random
 * delay.
 */
public class EntityAIRangedAttack extends Goal {
    private final EntityNPCInterface npc;
    private int rangedAttackTime;
    private int shotsInBurst;

    public EntityAIRangedAttack(EntityNPCInterface npc) {
        this.npc = npc;
    }

    @Override
    public boolean canUse() {
        LivingEntity target = npc.getTarget();
        return target != null && target.isAlive() && npc.inventory.getProjectile() != null;
    }

    @Override
    public void start() {
        rangedAttackTime = 0;
        shotsInBurst = 0;
    }

    @Override
    public void tick() {
        LivingEntity target = npc.getTarget();
        if (target == null) return;
        if (rangedAttackTime > 0) {
            rangedAttackTime--;
            return;
        }
        DataRanged ranged = npc.stats.ranged;
        double range = ranged.getRange();
        boolean sight = ranged.getFireType() == 2 || npc.canNpcSee(target);
        if (npc.distanceToSqr(target) > range * range || !sight) return;
        npc.performRangedAttack(target, 1.0F);
        if (++shotsInBurst < ranged.getBurst()) {
            rangedAttackTime = ranged.getBurstDelay();
        } else {
            shotsInBurst = 0;
            rangedAttackTime = ranged.getDelayRNG();
        }
    }
}
