/*
 * Gates and retimes the Custom NPCs melee attack goal. The goal may not start or continue while
 * NpcAttackLockState disables melee. Its projectile lookup is hidden when ranged attacks are
 * unusable. The cooldown it stores is passed through NpcAttackTimelineService right after it is
 * assigned, and each hit is offered to the timeline service for deferral before it lands.
 */
package net.lorvifen.gameeditor.mixin;

import net.lorvifen.gameeditor.npccombat.NpcAttackLockState;
import net.lorvifen.gameeditor.npccombat.NpcAttackTimelineService;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import noppes.npcs.api.item.IItemStack;
import noppes.npcs.entity.EntityNPCInterface;
import noppes.npcs.entity.data.DataInventory;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "noppes.npcs.ai.EntityAIAttackTarget", remap = false)
public abstract class CustomNpcMeleeAttackGoalMixin {
    @Shadow
    private EntityNPCInterface npc;

    /**
     * Cooldown counter of the goal, overwritten below right after tick() assigns it.
     */
    @Shadow
    private int attackTick;

    @Inject(
            method = "canUse()Z",
            at = @At("HEAD"),
            cancellable = true,
            require = 1,
            remap = false
    )
    private void lorvifenRpgMaker$blockMeleeStart(CallbackInfoReturnable<Boolean> cir) {
        // Checked at HEAD so that a locked NPC never reaches the goal's own start logic.
        if (!NpcAttackLockState.isMeleeAttackEnabled(this.npc)) {
            cir.setReturnValue(false);
        }
    }

    @Inject(
            method = "canContinueToUse()Z",
            at = @At("HEAD"),
            cancellable = true,
            require = 1,
            remap = false
    )
    private void lorvifenRpgMaker$blockMeleeContinuation(CallbackInfoReturnable<Boolean> cir) {
        // Without this, a melee goal that was already running when melee became locked would keep
        // attacking.
        if (!NpcAttackLockState.isMeleeAttackEnabled(this.npc)) {
            cir.setReturnValue(false);
        }
    }

    @Redirect(
            method = "canUse()Z",
            at = @At(
                    value = "INVOKE",
                    target = "Lnoppes/npcs/entity/data/DataInventory;getProjectile()Lnoppes/npcs/api/item/IItemStack;"
            ),
            require = 1,
            remap = false
    )
    private IItemStack lorvifenRpgMaker$projectileOnlyWhenRangedUsable(DataInventory inventory) {
        // While ranged attacks are unusable, canUse sees null instead of the inventory's
        // projectile, so its start decision runs as though no projectile were equipped.
        return NpcAttackLockState.canUseRangedAttack(this.npc)
                ? inventory.getProjectile()
                : null;
    }

    @Inject(
            method = "tick()V",
            at = @At(
                    value = "FIELD",
                    target = "Lnoppes/npcs/ai/EntityAIAttackTarget;attackTick:I",
                    opcode = org.objectweb.asm.Opcodes.PUTFIELD,
                    ordinal = 1,
                    shift = At.Shift.AFTER
            ),
            require = 1,
            remap = false
    )
    private void lorvifenRpgMaker$mapStoredMeleeInterval(CallbackInfo ci) {
        // Ordinal 1 targets the second write to attackTick in tick(), so the interval the goal
        // just stored is handed to the timeline and replaced by the value it returns.
        this.attackTick = NpcAttackTimelineService.attackInterval(this.npc, this.attackTick);
    }

    /**
     * A hit the NPC's attack timeline defers is skipped here and lands later from the timeline's
     * tick.
     */
    @Redirect(
            method = "tick()V",
            at = @At(
                    value = "INVOKE",
                    target = "Lnoppes/npcs/entity/EntityNPCInterface;doHurtTarget(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/entity/Entity;)Z"
            ),
            require = 1,
            remap = false
    )
    private boolean lorvifenRpgMaker$deferMeleeHit(EntityNPCInterface npc, ServerLevel level, Entity target) {
        // Only living targets can be deferred, and a deferred hit reports false to tick() because
        // doHurtTarget did not run.
        if (target instanceof LivingEntity living && NpcAttackTimelineService.deferMelee(npc, living)) return false;
        return npc.doHurtTarget(level, target);
    }
}
