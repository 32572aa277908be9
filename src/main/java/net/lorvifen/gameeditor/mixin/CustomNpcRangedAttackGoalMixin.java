/*
 * Gates and retimes the Custom NPCs ranged attack goal. The goal cannot start while
 * NpcAttackLockState forbids ranged attacks. Both the randomised shot delay and the burst delay
 * read in tick() are passed through NpcAttackTimelineService, and each shot is offered to the
 * timeline service for deferral before it is fired.
 */
package net.lorvifen.gameeditor.mixin;

import net.lorvifen.gameeditor.npccombat.NpcAttackLockState;
import net.lorvifen.gameeditor.npccombat.NpcAttackTimelineService;

import net.minecraft.world.entity.LivingEntity;

import noppes.npcs.entity.EntityNPCInterface;
import noppes.npcs.entity.data.DataRanged;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "noppes.npcs.ai.EntityAIRangedAttack", remap = false)
public abstract class CustomNpcRangedAttackGoalMixin {
    @Shadow
    @Final
    private EntityNPCInterface npc;

    @Inject(
            method = "canUse()Z",
            at = @At("HEAD"),
            cancellable = true,
            require = 1,
            remap = false
    )
    private void lorvifenRpgMaker$blockRangedStart(CallbackInfoReturnable<Boolean> cir) {
        // Unlike the melee goal mixin, only the start check is hooked, so a ranged goal that is
        // already running is not stopped here.
        if (!NpcAttackLockState.canUseRangedAttack(this.npc)) {
            cir.setReturnValue(false);
        }
    }

    @Redirect(
            method = "tick()V",
            at = @At(
                    value = "INVOKE",
                    target = "Lnoppes/npcs/entity/data/DataRanged;getDelayRNG()I"
            ),
            require = 1,
            remap = false
    )
    private int lorvifenRpgMaker$mappedRangedInterval(DataRanged ranged) {
        // The random delay is drawn first and then handed to the timeline, and the value the
        // timeline returns is the delay tick() uses.
        return NpcAttackTimelineService.attackInterval(this.npc, ranged.getDelayRNG());
    }

    @Redirect(
            method = "tick()V",
            at = @At(
                    value = "INVOKE",
                    target = "Lnoppes/npcs/entity/data/DataRanged;getBurstDelay()I"
            ),
            require = 1,
            remap = false
    )
    private int lorvifenRpgMaker$mappedBurstInterval(DataRanged ranged) {
        // The gap between shots of a burst gets the same mapping, so both delays follow the NPC's
        // timeline.
        return NpcAttackTimelineService.attackInterval(this.npc, ranged.getBurstDelay());
    }

    /**
     * A shot the NPC's attack timeline defers is skipped here and fired later from the timeline's
     * tick.
     */
    @Redirect(
            method = "tick()V",
            at = @At(
                    value = "INVOKE",
                    target = "Lnoppes/npcs/entity/EntityNPCInterface;performRangedAttack(Lnet/minecraft/world/entity/LivingEntity;F)V"
            ),
            require = 1,
            remap = false
    )
    private void lorvifenRpgMaker$deferRangedShot(EntityNPCInterface npc, LivingEntity target, float power) {
        // When deferRanged returns true, the original performRangedAttack call is dropped and the
        // same target and power go to the timeline instead.
        if (!NpcAttackTimelineService.deferRanged(npc, target, power)) npc.performRangedAttack(target, power);
    }
}
