/*
 * Records the entities created during NPC skill casts, grouped by caster, and uses that record to
 * decide whether damage to custom NPCs is cancelled. A cast is bracketed by beginCast and closing
 * the returned CastGuard, which sets a thread-local scope. While it is open, entities joining the
 * level on that thread are tracked against the caster with the cast's affectNpcs flag.
 * onLivingHurt cancels hits on custom NPCs coming from a non-affecting cast, from a tracked entity
 * whose policy blocks NPCs, or from a caster owning such a policy. tick prunes removed entities,
 * cancel discards them, and clearAll resets everything.
 */
package net.lorvifen.gameeditor.skill;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.lorvifen.gameeditor.LorvifenGameEditorUtil;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * NPC-wide cleanup registry for skill-owned effect entities and damage attribution.
 */
public final class NpcSkillRuntimeService {
    /**
     * Maps caster UUID to tracked entities. Both maps are changed only inside methods or blocks
     * synchronized on this class.
     */
    private static final Map<UUID, List<Entity>> ACTIVE = new HashMap<>();
    /**
     * Maps tracked entity UUID to its caster and NPC-damage flag; an entry is dropped when tick or
     * cancel drops the entity.
     */
    private static final Map<UUID, DamagePolicy> DAMAGE_POLICIES = new HashMap<>();
    /**
     * The scope is per thread, so only entities joining on the casting thread are attributed to
     * the cast.
     */
    private static final ThreadLocal<CastScope> CURRENT_CAST = new ThreadLocal<>();

    private NpcSkillRuntimeService() {}

    /** Tracks an effect entity for the caster, inheriting the current cast's NPC damage choice. */
    public static synchronized void track(LivingEntity caster, Entity entity) {
        if (caster == null || entity == null) return;
        CastScope scope = CURRENT_CAST.get();
        // Outside a cast by this same caster, the default is to affect NPCs.
        boolean affectNpcs = scope == null || scope.caster != caster || scope.affectNpcs;
        track(caster, entity, affectNpcs);
    }

    /**
     * Callers should close the guard in try-with-resources; closing restores the outer scope, so
     * nested casts unwind correctly.
     */
    static CastGuard beginCast(LivingEntity caster, boolean affectNpcs) {
        CastScope previous = CURRENT_CAST.get();
        CURRENT_CAST.set(new CastScope(caster, affectNpcs));
        return new CastGuard(previous);
    }

    public static void onEntityJoin(EntityJoinLevelEvent event) {
        CastScope scope = CURRENT_CAST.get();
        Entity entity = event == null ? null : event.getEntity();
        // Only entities joining while a cast is open are tracked, and the caster itself is
        // excluded.
        if (scope == null || scope.caster == null || entity == null
                || entity == scope.caster) {
            return;
        }
        synchronized (NpcSkillRuntimeService.class) {
            track(scope.caster, entity, scope.affectNpcs);
        }
    }

    /** Cancels damage to custom NPCs caused by casts that must not affect NPCs. */
    public static void onLivingHurt(LivingIncomingDamageEvent event) {
        if (event == null || !LorvifenGameEditorUtil.isCustomNpc(event.getEntity())) return;
        Object source = event.getSource();
        // Candidate names are tried in order, and the first one returning an Entity wins.
        Entity causing = sourceEntity(source, "m_7639_", "getEntity");
        Entity direct = sourceEntity(source, "m_7640_", "getDirectEntity");
        CastScope scope = CURRENT_CAST.get();
        // Covers hits dealt by the caster itself during its own non-affecting cast.
        boolean direct_current_cast = scope != null && !scope.affectNpcs
                && (causing == scope.caster || direct == scope.caster);
        if (direct_current_cast
                || blocksNpcDamage(direct) || blocksNpcDamage(causing)
                || blocksActiveCasterDamage(causing)) {
            event.setAmount(0.0F);
            event.setCanceled(true);
        }
    }

    public static synchronized int cancel(LivingEntity caster) {
        if (caster == null) return 0;
        // The caster's list is removed first, so a later tick won't see these entities.
        List<Entity> tracked = ACTIVE.remove(caster.getUUID());
        if (tracked == null) return 0;
        int removed = 0;
        for (Entity entity : tracked) {
            // Policies are removed for every entity, but only live ones are discarded and counted;
            // three tracked entities with one already removed return 2.
            if (entity != null) DAMAGE_POLICIES.remove(entity.getUUID());
            if (entity != null && !entity.isRemoved()) {
                entity.discard();
                removed++;
            }
        }
        return removed;
    }

    /** Drops removed effect entities and their damage policies. */
    public static synchronized void tick() {
        Iterator<Map.Entry<UUID, List<Entity>>> owners = ACTIVE.entrySet().iterator();
        while (owners.hasNext()) {
            List<Entity> entities = owners.next().getValue();
            // Null or removed entities are dropped together with their policies, and a caster left
            // with no entities is dropped too.
            entities.removeIf(entity -> {
                boolean removed = entity == null || entity.isRemoved();
                if (removed && entity != null) DAMAGE_POLICIES.remove(entity.getUUID());
                return removed;
            });
            if (entities.isEmpty()) owners.remove();
        }
    }

    /** Clears all bookkeeping without discarding entities. */
    public static synchronized void clearAll() {
        ACTIVE.clear();
        DAMAGE_POLICIES.clear();
        // ThreadLocal.remove clears only the calling thread's scope.
        CURRENT_CAST.remove();
    }

    private static void track(LivingEntity caster, Entity entity, boolean affectNpcs) {
        UUID casterId = caster.getUUID();
        UUID entityId = entity.getUUID();
        List<Entity> entities = ACTIVE.computeIfAbsent(
                casterId, ignored -> new ArrayList<>());
        // Duplicates are detected by UUID and not added again, but the policy is still overwritten
        // with the latest flag.
        boolean alreadyTracked = entities.stream()
                .anyMatch(existing -> existing != null && existing.getUUID().equals(entityId));
        if (!alreadyTracked) entities.add(entity);
        DAMAGE_POLICIES.put(entityId, new DamagePolicy(casterId, affectNpcs));
    }

    private static synchronized boolean blocksNpcDamage(Entity attacker) {
        if (attacker == null) return false;
        DamagePolicy policy = DAMAGE_POLICIES.get(attacker.getUUID());
        return policy != null && !policy.affectNpcs;
    }

    private static synchronized boolean blocksActiveCasterDamage(Entity attacker) {
        if (attacker == null) return false;
        UUID attackerId = attacker.getUUID();
        // Scans every policy, so its cost grows with the number of tracked entities.
        return DAMAGE_POLICIES.values().stream().anyMatch(policy ->
                !policy.affectNpcs && policy.casterId.equals(attackerId));
    }

    private static Entity sourceEntity(Object source, String... methodCandidates) {
        if (source == null) return null;
        for (String methodName : methodCandidates) {
            try {
                Method method = source.getClass().getMethod(methodName);
                Object result = method.invoke(source);
                if (result instanceof Entity entity) return entity;
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // Try the next candidate name.
            }
        }
        return null;
    }

    static final class CastGuard implements AutoCloseable {
        private final CastScope previous;
        private boolean closed;

        private CastGuard(CastScope previous) {
            this.previous = previous;
        }

        @Override
        public void close() {
            // A second close is ignored, so it can't overwrite a scope set after the first close.
            if (closed) return;
            closed = true;
            if (previous == null) CURRENT_CAST.remove();
            else CURRENT_CAST.set(previous);
        }
    }

    private record CastScope(LivingEntity caster, boolean affectNpcs) {}

    private record DamagePolicy(UUID casterId, boolean affectNpcs) {}
}
