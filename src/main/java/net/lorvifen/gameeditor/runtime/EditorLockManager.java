/*
 * Tracks which player is editing each NPC in a shared concurrent map keyed by the NPC's UUID. Each
 * lock expires five minutes after it was last taken or refreshed. acquire grants or takes over a
 * lock, owns checks and extends it, release and releaseAll drop a player's locks, and ownerName
 * reports the holder. Expired locks are purged at the start of acquire, owns and ownerName.
 */
package net.lorvifen.gameeditor.runtime;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Runtime editor lock registry keyed by entity UUID.
 */
public final class EditorLockManager {
    private static final long LOCK_TTL_MILLIS = 5L * 60L * 1000L;
    private static final Map<UUID, Lock> LOCKS = new ConcurrentHashMap<>();

    private EditorLockManager() {
    }

    public static boolean acquire(LivingEntity npc, ServerPlayer player) {
        if (npc == null || player == null) {
            return false;
        }
        purgeExpired();
        UUID npcId = npc.getUUID();
        UUID playerId = player.getUUID();
        long now = System.currentTimeMillis();
        Lock existing = LOCKS.get(npcId);
        // Re-acquiring by the same player, or by anyone once the lock has expired, replaces the
        // entry with a fresh expiry.
        if (existing != null && !existing.playerId.equals(playerId) && !existing.expired(now)) {
            return false;
        }
        LOCKS.put(npcId, new Lock(playerId, player.getName().getString(), now + LOCK_TTL_MILLIS));
        return true;
    }

    /**
     * Refreshes an already-owned editor lock and rejects every other player.
     */
    public static boolean owns(LivingEntity npc, ServerPlayer player) {
        if (npc == null || player == null) {
            return false;
        }
        purgeExpired();
        Lock existing = LOCKS.get(npc.getUUID());
        // owns never creates a lock, so a player with no entry must call acquire first.
        if (existing == null || !existing.playerId.equals(player.getUUID())) {
            return false;
        }
        existing.expiresAt = System.currentTimeMillis() + LOCK_TTL_MILLIS;
        return true;
    }

    public static void release(LivingEntity npc, ServerPlayer player) {
        if (npc == null || player == null) {
            return;
        }
        UUID npcId = npc.getUUID();
        UUID playerId = player.getUUID();
        // The entry is removed only when the caller holds it; returning the existing lock leaves
        // another player's lock untouched.
        LOCKS.computeIfPresent(npcId, (ignored, existing) -> existing.playerId.equals(playerId) ? null : existing);
    }

    public static void releaseAll(ServerPlayer player) {
        if (player == null) {
            return;
        }
        releaseAll(player.getUUID());
    }

    public static void releaseAll(UUID playerId) {
        if (playerId == null) {
            return;
        }
        // Removal through the entry-set iterator deletes from the map itself, dropping this
        // player's live and expired locks alike.
        Iterator<Map.Entry<UUID, Lock>> iterator = LOCKS.entrySet().iterator();
        while (iterator.hasNext()) {
            if (playerId.equals(iterator.next().getValue().playerId)) {
                iterator.remove();
            }
        }
    }

    public static String ownerName(LivingEntity npc) {
        if (npc == null) {
            return "";
        }
        purgeExpired();
        Lock existing = LOCKS.get(npc.getUUID());
        return existing == null ? "" : existing.playerName;
    }

    private static void purgeExpired() {
        long now = System.currentTimeMillis();
        LOCKS.entrySet().removeIf(entry -> entry.getValue().expired(now));
    }

    private static final class Lock {
        final java.util.UUID playerId;
        final String playerName;
        /**
         * volatile because owns rewrites it in place while other threads may read it through
         * expired.
         */
        volatile long expiresAt;

        Lock(java.util.UUID playerId, String playerName, long expiresAt) {
            this.playerId = playerId;
            // A null or blank name falls back to the UUID string, so ownerName never gives an
            // empty name for a held lock.
            this.playerName = playerName == null || playerName.isBlank() ? playerId.toString() : playerName;
            this.expiresAt = expiresAt;
        }

        /**
         * The comparison is strict, so a lock is still live at exactly its expiry millisecond.
         */
        boolean expired(long now) {
            return now > expiresAt;
        }
    }
}
