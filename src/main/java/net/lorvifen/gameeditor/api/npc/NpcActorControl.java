/*
 * Grants at most one short control lease per NPC entity, only for actors whose provider declares
 * AI_CONTROL. Claims live in a shared map keyed by entity, expire by game time or when the entity
 * dies or is removed, and are purged lazily whenever current reads them. Every public path calls
 * server first, since the unsynchronized map is only touched on the server thread. A Lease keeps a
 * random token, so renew and close act only while its own claim is still live.
 */
package net.lorvifen.gameeditor.api.npc;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;

/** Short, bounded server-side control leases over NPCs. */
public final class NpcActorControl {
    /**
     * until is the game time at which the claim stops counting; a claim with until 1040 is already
     * expired at time 1040.
     */
    private record Claim(String owner, UUID token, long until) {
    }

    /**
     * Weak keys let an entity that is no longer referenced drop its claim without an explicit
     * close.
     */
    private static final Map<LivingEntity, Claim> CLAIMS = new WeakHashMap<>();

    private NpcActorControl() {
    }

    /**
     * Throws for a null entity, a level without a server (client side), or a call off the server
     * thread.
     */
    private static void server(LivingEntity entity) {
        if (entity == null || entity.level().getServer() == null || !entity.level().getServer().isSameThread()) {
            throw new IllegalStateException("npc_server_thread");
        }
    }

    private static Claim current(LivingEntity entity) {
        Claim claim = CLAIMS.get(entity);
        if (claim == null) return null;
        if (claim.until <= entity.level().getGameTime() || !entity.isAlive() || entity.isRemoved()) {
            CLAIMS.remove(entity);
            return null;
        }
        return claim;
    }

    /**
     * Example: at game time 1000 with 40 ticks, the claim lasts until 1040. A second acquire
     * before then gets empty, and so does an entity without an AI_CONTROL provider.
     */
    public static Optional<Lease> acquire(LivingEntity entity, String owner, int durationTicks) {
        server(entity);
        bounds(owner, durationTicks);
        boolean eligible = NpcActorRegistry.find(entity)
                .map(actor -> actor.supports(NpcActorAccess.Capability.AI_CONTROL))
                .orElse(false);
        if (!eligible || current(entity) != null) return Optional.empty();

        UUID token = UUID.randomUUID();
        CLAIMS.put(entity, new Claim(owner, token, entity.level().getGameTime() + durationTicks));
        return Optional.of(new Lease(entity, owner, token));
    }

    public static boolean isControlled(LivingEntity entity) {
        // Null or client-side entities answer false instead of throwing; a server entity still
        // throws off the server thread.
        if (entity == null || entity.level().getServer() == null) return false;
        server(entity);
        return current(entity) != null;
    }

    public static Optional<String> owner(LivingEntity entity) {
        server(entity);
        Claim claim = current(entity);
        return claim == null ? Optional.empty() : Optional.of(claim.owner);
    }

    /**
     * Owner must be a namespaced id like "mod:path", and duration is limited to 1 through 200
     * ticks.
     */
    private static void bounds(String owner, int durationTicks) {
        if (owner == null || !owner.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")
                || durationTicks < 1 || durationTicks > 200) {
            throw new IllegalArgumentException("npc_control_lease");
        }
    }

    public static final class Lease implements AutoCloseable {
        /**
         * Held weakly so an outstanding lease never keeps its entity alive.
         */
        private final WeakReference<LivingEntity> entity;
        private final String owner;
        private final UUID token;

        private Lease(LivingEntity entity, String owner, UUID token) {
            this.entity = new WeakReference<>(entity);
            this.owner = owner;
            this.token = token;
        }

        /**
         * Bounds are checked before the entity lookup, so a bad duration throws even after the
         * entity is gone. The new end counts from the current game time, not the old end, and
         * renewal fails once the claim expired or was replaced.
         */
        public boolean renew(int durationTicks) {
            bounds(owner, durationTicks);
            LivingEntity instance = entity.get();
            if (instance == null) return false;
            server(instance);
            Claim claim = current(instance);
            if (claim == null || !token.equals(claim.token)) return false;
            CLAIMS.put(instance, new Claim(owner, token, instance.level().getGameTime() + durationTicks));
            return true;
        }

        /**
         * Safe to call repeatedly; only removes the claim when it still carries this lease's
         * token.
         */
        @Override
        public void close() {
            LivingEntity instance = entity.get();
            if (instance == null) return;
            server(instance);
            Claim claim = current(instance);
            if (claim != null && token.equals(claim.token)) CLAIMS.remove(instance);
        }
    }
}
