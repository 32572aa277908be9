/*
 * Delays a CustomNPC's melee or ranged hit until the configured tick of its attack animation clip.
 * deferMelee and deferRanged call begin, which records one PendingAttack per NPC UUID in a shared
 * map, swings the arm and sends the clip to play. tick, called repeatedly, fires the hit at
 * hitTick and drops the entry at endTick. While execute runs the real attack, a thread-local holds
 * the NPC's UUID, so hooks re-entered from doHurtTarget or performRangedAttack can tell through
 * isExecuting that this is the delayed call.
 */
package net.lorvifen.gameeditor.npccombat;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.lorvifen.gameeditor.npcmodel.NpcAnimationBinding;
import net.lorvifen.gameeditor.npcmodel.NpcAnimationSpeed;
import net.lorvifen.gameeditor.npcmodel.NpcAttackTiming;
import net.lorvifen.gameeditor.npcmodel.NpcModelNetwork;
import net.lorvifen.gameeditor.npcmodel.NpcModelSettings;
import net.lorvifen.gameeditor.npcmodel.NpcModelSettingsStore;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;

import noppes.npcs.entity.EntityNPCInterface;

/**
 * サーバ側で攻撃クリップとダメージ発生タイミングを同期するスケジューラ。
 * 遅延した攻撃の実行中は isExecuting で再入を判別できる。
 */
public final class NpcAttackTimelineService {

    /**
     * Keyed by NPC UUID, so each NPC has at most one pending attack; it is a plain HashMap with no
     * locking.
     */
    private static final Map<UUID, PendingAttack> ACTIVE = new HashMap<>();
    /**
     * Set only inside execute's try block and cleared in finally, so it is non-null only while a
     * deferred attack runs on this thread.
     */
    private static final ThreadLocal<UUID> EXECUTING = new ThreadLocal<>();

    private NpcAttackTimelineService() {}

    /**
     * True tells the caller to skip its own immediate attack; false means attack normally, because
     * the object is not a CustomNPC, timing is off, the call is re-entrant or the hit lands at
     * tick 0.
     */
    public static boolean deferMelee(Object npcObject, LivingEntity target) {
        return npcObject instanceof EntityNPCInterface npc
            && begin(npc, target, AttackKind.MELEE, 0.0F);
    }

    public static boolean deferRanged(Object npcObject, LivingEntity target, float power) {
        return npcObject instanceof EntityNPCInterface npc
            && begin(npc, target, AttackKind.RANGED, power);
    }

    public static boolean isExecuting(Object npcObject) {
        return npcObject instanceof LivingEntity npc && npc.getUUID().equals(EXECUTING.get());
    }

    public static boolean ownsActive(Object npcObject) {
        return npcObject instanceof LivingEntity npc && ACTIVE.containsKey(npc.getUUID());
    }

    public static int attackInterval(Object npcObject, int vanillaTicks) {
        if (!(npcObject instanceof EntityNPCInterface npc)) return vanillaTicks;
        NpcAnimationBinding binding = attackBinding(npc);
        if (!timed(binding)) return vanillaTicks;
        // タイミング有効時は攻撃クリップの長さを攻撃間隔にする。
        return binding.attackTiming.durationTicks;
    }

    /**
     * An explicit iterator allows removal during the loop; the isExecuting check in begin keeps a
     * re-entered defer for the same NPC from touching ACTIVE while it is iterated.
     */
    public static void tick() {
        Iterator<Map.Entry<UUID, PendingAttack>> iterator = ACTIVE.entrySet().iterator();
        while (iterator.hasNext()) {
            PendingAttack pending = iterator.next().getValue();
            EntityNPCInterface npc = pending.npc;
            long now = gameTime(npc);
            // A negative time comes from gameTime when there is no level; such entries, and those
            // whose NPC died or was removed, are dropped without firing.
            if (now < 0L || !npc.isAlive() || npc.isRemoved()) {
                iterator.remove();
                continue;
            }
            // executed makes the hit fire once while the entry lingers; e.g. start 100, hitTick 6,
            // duration 20 fires at 106 and removes at 120.
            if (!pending.executed && now >= pending.hitTick) {
                pending.executed = true;
                execute(pending);
            }
            // Checked after firing, so a hit scheduled on the end tick still fires before removal.
            if (now >= pending.endTick) iterator.remove();
        }
    }

    static void clearForTests() {
        ACTIVE.clear();
        EXECUTING.remove();
    }

    private static boolean begin(EntityNPCInterface npc, LivingEntity target, AttackKind kind, float power) {
        // Re-entrant calls, null targets and NPCs not in a ServerLevel get false, so the caller
        // attacks at once.
        if (isExecuting(npc) || target == null || !(npc.level() instanceof ServerLevel)) return false;
        NpcAnimationBinding binding = attackBinding(npc);
        if (!timed(binding)) return false;

        long now = gameTime(npc);
        UUID npcId = npc.getUUID();
        PendingAttack previous = ACTIVE.get(npcId);
        // While an earlier attack is still running, the new one is swallowed rather than queued.
        if (previous != null && now < previous.endTick) return true; // 進行中の攻撃があれば新規に開始しない
        if (previous != null) ACTIVE.remove(npcId);

        NpcAttackTiming timing = binding.attackTiming.copy();
        // hitTick and endTick are absolute game times, computed from the current tick plus the
        // clip offsets.
        PendingAttack pending = new PendingAttack(npc, target, kind, power,
            now + timing.hitTick, now + timing.durationTicks);
        ACTIVE.put(npcId, pending);
        if (!npc.swinging) npc.swing(InteractionHand.MAIN_HAND);

        NpcModelSettings settings = NpcModelSettingsStore.loadExplicit(npc);
        // Falls back to walking speed 5 when the NPC has no AI data.
        int walkingSpeed = npc.ais == null ? 5 : npc.ais.getWalkingSpeed();
        NpcModelNetwork.playAnimation(npc, binding.resolvedProvider(settings), binding.clip, "once",
            NpcAnimationSpeed.resolve(walkingSpeed, binding), timing.durationTicks);
        // With hitTick 0 the entry still blocks overlapping attacks until endTick, and executed =
        // true keeps tick from firing a second hit.
        if (timing.hitTick == 0) {
            pending.executed = true;
            return false; // 即時ヒットは遅延しない。
        }
        return true;
    }

    private static void execute(PendingAttack pending) {
        EntityNPCInterface npc = pending.npc;
        LivingEntity target = pending.target;
        // The target may have died, moved out of range or changed level during the delay.
        if (!valid(npc, target, pending.kind)) return; // 対象が無効なら攻撃を取り消す。

        EXECUTING.set(npc.getUUID());
        try {
            if (pending.kind == AttackKind.MELEE) {
                npc.doHurtTarget((ServerLevel) npc.level(), target);
            } else {
                npc.performRangedAttack(target, pending.power);
            }
        } finally {
            EXECUTING.remove();
        }
    }

    /**
     * Re-checks reach at hit time. For ranged attacks, squared distance is compared with range
     * squared (default 16, so 256), and fire type 2 counts as seeing the target.
     */
    private static boolean valid(EntityNPCInterface npc, LivingEntity target, AttackKind kind) {
        if (npc == null || target == null || !npc.isAlive() || !target.isAlive() || npc.level() != target.level()) {
            return false;
        }
        double distance = npc.distanceToSqr(target);
        if (kind == AttackKind.RANGED) {
            int range = npc.stats != null && npc.stats.ranged != null ? npc.stats.ranged.getRange() : 16;
            boolean lineOfSight = npc.canNpcSee(target)
                || npc.stats != null && npc.stats.ranged != null && npc.stats.ranged.getFireType() == 2;
            return distance <= (double) range * range && lineOfSight;
        }

        // Reach is the larger of range² plus target width and (2 × NPC width)² × 2 plus target
        // width; e.g. range 2 and widths 0.6 give max(4.6, 3.48) = 4.6. Inside closeReach, line of
        // sight is not needed.
        float range = npc.stats != null && npc.stats.melee != null ? npc.stats.melee.getRange() : 2.0F;
        double normalReach = (double) range * range + target.getBbWidth();
        double closeReach = npc.getBbWidth() * 2.0;
        closeReach = closeReach * closeReach * 2.0 + target.getBbWidth();
        double reach = Math.max(normalReach, closeReach);
        return distance <= reach && (npc.canNpcSee(target) || distance < closeReach);
    }

    private static NpcAnimationBinding attackBinding(EntityNPCInterface npc) {
        NpcModelSettings settings = NpcModelSettingsStore.loadExplicit(npc);
        return settings == null ? null : settings.behavior("attack");
    }

    /**
     * Both attackInterval and begin come through here, so clamp is always applied before enabled
     * is read.
     */
    private static boolean timed(NpcAnimationBinding binding) {
        if (binding == null || binding.clip == null || binding.clip.isBlank() || binding.attackTiming == null) {
            return false;
        }
        binding.clamp();
        return binding.attackTiming.enabled;
    }

    /**
     * -1 marks a missing level, and tick drops an entry when it sees a negative time.
     */
    private static long gameTime(EntityNPCInterface npc) {
        return npc == null || npc.level() == null ? -1L : npc.level().getGameTime();
    }

    private enum AttackKind { MELEE, RANGED }

    private static final class PendingAttack {
        private final EntityNPCInterface npc;
        private final LivingEntity target;
        private final AttackKind kind;
        private final float power;
        private final long hitTick;
        private final long endTick;
        /**
         * Set either by begin for an instant hit or by tick when the delayed hit fires.
         */
        private boolean executed;

        private PendingAttack(EntityNPCInterface npc, LivingEntity target, AttackKind kind,
                              float power, long hitTick, long endTick) {
            this.npc = npc;
            this.target = target;
            this.kind = kind;
            this.power = power;
            this.hitTick = hitTick;
            this.endTick = endTick;
        }
    }
}
