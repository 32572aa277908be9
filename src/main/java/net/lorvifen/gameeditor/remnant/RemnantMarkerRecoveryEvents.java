/*
 * Moves marker repair from chunk loading to server ticks. onChunkLoad scans each chunk loaded on
 * the server for marker blocks and queues their dimension and position. onServerTick drains up to
 * MAX_REPAIRS_PER_TICK entries per tick and hands each one to
 * RemnantMarkerRemovalService.repairLoadedMarker. A set that mirrors the queue drops duplicate
 * entries; an entry leaves the set when it is polled, so the same position can be queued again
 * after it has been handled. register must run for any of this to happen, and onServerStopped
 * empties both collections.
 */
package net.lorvifen.gameeditor.remnant;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.lorvifen.gameeditor.LorvifenGameEditorBlocks;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class RemnantMarkerRecoveryEvents {
    /**
     * Caps the work done in one tick. Entries beyond the cap wait for later ticks, and skipped
     * entries count toward the cap too.
     */
    private static final int MAX_REPAIRS_PER_TICK = 256;

    /**
     * PENDING keeps the entries in first-in, first-out order. QUEUED holds the same entries for
     * fast duplicate checks, and record equality on dimension and position makes duplicates
     * compare equal.
     */
    private static final ConcurrentLinkedQueue<PendingMarker> PENDING = new ConcurrentLinkedQueue<>();
    private static final Set<PendingMarker> QUEUED = ConcurrentHashMap.newKeySet();
    /**
     * Read and written only inside the synchronized register, so the listeners are attached once
     * even if register is called again.
     */
    private static boolean registered;

    private RemnantMarkerRecoveryEvents() {
    }

    public static synchronized void register() {
        if (registered) {
            return;
        }
        registered = true;
        NeoForge.EVENT_BUS.addListener(RemnantMarkerRecoveryEvents::onChunkLoad);
        NeoForge.EVENT_BUS.addListener(RemnantMarkerRecoveryEvents::onServerTick);
        NeoForge.EVENT_BUS.addListener(RemnantMarkerRecoveryEvents::onServerStopped);
    }

    public static void onChunkLoad(ChunkEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        // Positions are collected during the scan and queued only after findBlocks returns. Each
        // one is copied into a new BlockPos.
        List<BlockPos> markerPositions = new ArrayList<>();
        event.getChunk().findBlocks(
                state -> state != null && state.is(LorvifenGameEditorBlocks.REMNANT_MSG_MARKER.get()),
                (pos, state) -> markerPositions.add(new BlockPos(
                        RemnantMarkerRecord.blockX(pos),
                        RemnantMarkerRecord.blockY(pos),
                        RemnantMarkerRecord.blockZ(pos))));
        markerPositions.forEach(pos -> enqueue(level.dimension(), pos));
    }

    public static void onServerTick(ServerTickEvent.Post event) {
        for (int repaired = 0; repaired < MAX_REPAIRS_PER_TICK; repaired++) {
            PendingMarker pending = PENDING.poll();
            if (pending == null) {
                return;
            }
            // The entry leaves QUEUED before it is repaired, so if the chunk loads again the
            // position can be queued anew.
            QUEUED.remove(pending);
            ServerLevel level = event.getServer().getLevel(pending.dimension());
            // An entry whose level no longer exists or whose chunk has been unloaded since it was
            // queued is dropped and not queued again.
            if (level == null || !level.hasChunkAt(pending.pos())) {
                continue;
            }
            try {
                RemnantMarkerRemovalService.repairLoadedMarker(level, pending.pos());
            } catch (RuntimeException | LinkageError exception) {
                System.err.println("[lorvifen_rpg_maker] Failed deferred remnant marker recovery at "
                        + RemnantMarkerRecord.blockX(pending.pos()) + ","
                        + RemnantMarkerRecord.blockY(pending.pos()) + ","
                        + RemnantMarkerRecord.blockZ(pending.pos()) + ": " + exception);
            }
        }
    }

    public static void onServerStopped(ServerStoppedEvent event) {
        // The static queue outlives the server, so it is emptied here to stop entries from one
        // server session reaching the next in the same process.
        PENDING.clear();
        QUEUED.clear();
    }

    private static void enqueue(ResourceKey<Level> dimension, BlockPos pos) {
        if (dimension == null || pos == null) {
            return;
        }
        PendingMarker pending = new PendingMarker(dimension, pos);
        // Only queues when the set did not already hold this dimension and position.
        if (QUEUED.add(pending)) {
            PENDING.add(pending);
        }
    }

    private record PendingMarker(ResourceKey<Level> dimension, BlockPos pos) {
    }
}
