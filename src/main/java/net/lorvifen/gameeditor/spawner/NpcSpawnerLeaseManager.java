/*
 * Defers discarding spawner-leased entities until the retirement guards allow it. releaseLater
 * marks the entity and queues its UUID with its level, and onEntityJoin re-queues marked entities
 * when they join a server level. Every 20 ticks the queue is scanned: missing entities are
 * dropped, deferred ones wait, and the rest are discarded. register must run before any of this
 * happens.
 */
package net.lorvifen.gameeditor.spawner;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.lorvifen.gameeditor.api.SpawnerEntityRetirementGuard;
import net.lorvifen.gameeditor.api.SpawnerEntityRetirementRegistry;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class NpcSpawnerLeaseManager {
    /**
     * Maps entity UUID to the level used to look it up again; the concurrent map lets tick remove
     * entries while iterating.
     */
    private static final Map<UUID, ServerLevel> PENDING_RELEASE = new ConcurrentHashMap<>();
    private static boolean registered;

    private NpcSpawnerLeaseManager() {
    }

    public static synchronized void register() {
        if (registered) {
            return;
        }
        registered = true;
        NeoForge.EVENT_BUS.addListener(NpcSpawnerLeaseManager::onEntityJoin);
        NeoForge.EVENT_BUS.addListener(NpcSpawnerLeaseManager::onServerTick);
        NeoForge.EVENT_BUS.addListener(NpcSpawnerLeaseManager::onServerStopping);
    }

    public static void releaseLater(ServerLevel level, Entity entity) {
        // The mark lets onEntityJoin queue the entity again when it joins a level.
        NpcSpawnerLeaseData.markReleaseWhenSafe(entity);
        PENDING_RELEASE.put(entity.getUUID(), level);
    }

    private static void onEntityJoin(EntityJoinLevelEvent event) {
        if (event.getLevel() instanceof ServerLevel level && NpcSpawnerLeaseData.releaseWhenSafe(event.getEntity())) {
            PENDING_RELEASE.put(event.getEntity().getUUID(), level);
        }
    }

    private static void onServerTick(ServerTickEvent.Post event) { tick(event.getServer()); }

    /**
     * Clearing stops queued level references from outliving the server.
     */
    private static void onServerStopping(ServerStoppingEvent event) { PENDING_RELEASE.clear(); }

    // Processes pending releases every 20 server ticks.
    private static void tick(MinecraftServer server) {
        // For example, tick 40 scans and tick 41 returns at once.
        if (server.getTickCount() % 20 != 0) {
            return;
        }
        for (Map.Entry<UUID, ServerLevel> entry : PENDING_RELEASE.entrySet()) {
            UUID uuid = entry.getKey();
            ServerLevel level = entry.getValue();
            Entity entity = level.getEntity(uuid);
            if (entity == null || entity.isRemoved()) {
                // The two-argument remove keeps an entry that was re-queued with a different
                // level.
                PENDING_RELEASE.remove(uuid, level);
                continue;
            }
            if (SpawnerEntityRetirementRegistry.shouldDefer(level, entity, SpawnerEntityRetirementGuard.Reason.BLOCK_REMOVED)) {
                // A deferred entry stays queued and is retried on the next scan.
                continue;
            }
            entity.discard();
            PENDING_RELEASE.remove(uuid, level);
        }
    }
}
