// Stand-in for Minecraft's Mob: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    protected final GoalSelector goalSelector = new GoalSelector();
    protected final GoalSelector targetSelector = new GoalSelector();
    private LivingEntity target;
    private boolean noAi;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        if (level != null && !level.isClientSide()) registerGoals();
    }

    protected void registerGoals() {
    }

    @Override
    public void tick() {
        super.tick();
        if (!noAi && level() != null && !level().isClientSide()) {
            targetSelector.tick();
            goalSelector.tick();
        }
    }

    /** Melee hit with the attack damage attribute. */
    public boolean doHurtTarget(ServerLevel level, Entity target) {
        // Only the attribute counts, without the game's enchantment bonus or knockback; at the
        // default of 2 the target takes 2.
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        return target.hurtServer(level, damageSources().mobAttack(this), damage);
    }

    public LivingEntity getTarget() {
        return target;
    }

    public void setTarget(LivingEntity target) {
        this.target = target;
    }

    public boolean isNoAi() {
        return noAi;
    }

    public void setNoAi(boolean noAi) {
        this.noAi = noAi;
    }
}
