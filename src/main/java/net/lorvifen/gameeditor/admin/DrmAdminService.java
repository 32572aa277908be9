/*
 * Applies queued mutations to online players gradually, and only while DrmAdminConfig reports the
 * feature as enabled. On login, or when the policy changes, it copies the ids of the player's
 * pending mutations into a per-server job queue. Each tick takes the first player's job, applies
 * one mutation through DrmAdminMutationService and writes an audit entry; on success it removes
 * the mutation from DrmAdminSavedData and increments the player's revision. Logout drops the
 * player's job. register hooks the login and logout events and must run before any of this happens
 * automatically.
 */
package net.lorvifen.gameeditor.admin;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public final class DrmAdminService {
    private static boolean registered;

    private DrmAdminService() {
    }

    /**
     * The synchronized flag makes repeated calls add the listeners only once.
     */
    public static synchronized void register() {
        if (registered) return;
        registered = true;
        NeoForge.EVENT_BUS.addListener(DrmAdminService::onPlayerLoggedIn);
        NeoForge.EVENT_BUS.addListener(DrmAdminService::onPlayerLoggedOut);
    }

    public static void policyChanged(MinecraftServer server) {
        // Discards every job for the server, then rebuilds a job for each online player from saved
        // data if the feature is still enabled.
        JOBS.remove(server);
        if (DrmAdminConfig.get(server).enabled()) {
            for (ServerPlayer player : server.getPlayerList().getPlayers()) onPlayerLogin(player);
        }
    }

    public static void onPlayerLogin(ServerPlayer player) {
        if (player == null || player.level().getServer() == null) return;
        MinecraftServer server = player.level().getServer();
        if (!DrmAdminConfig.get(server).enabled()) return;
        DrmAdminSavedData data = DrmAdminSavedData.get(server);
        ArrayDeque<UUID> ids = new ArrayDeque<>();
        // The ids are copied at this moment; mutations queued later join a job only when it is
        // rebuilt by a later login or by policyChanged.
        for (DrmAdminSavedData.PendingMutation mutation : data.pending(player.getUUID())) ids.add(mutation.id());
        // This replaces any existing job for the player, so a second login restarts the player's
        // queue.
        if (!ids.isEmpty()) JOBS.computeIfAbsent(server, ignored -> new LinkedHashMap<>())
                .put(player.getUUID(), ids);
    }

    public static void onPlayerLogout(ServerPlayer player) {
        if (player == null || player.level().getServer() == null) return;
        LinkedHashMap<UUID, ArrayDeque<UUID>> jobs = JOBS.get(player.level().getServer());
        if (jobs != null) jobs.remove(player.getUUID());
        DrmAdminNetwork.disconnected(player);
    }

    private static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) onPlayerLogin(player);
    }

    private static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            onPlayerLogout(player);
            DrmAdminNetwork.disconnected(player);
        }
    }
    /**
     * Weak keys let a stopped server's entry be collected, and the insertion-ordered map gives the
     * per-player round-robin.
     */
    private static final Map<MinecraftServer, LinkedHashMap<UUID, ArrayDeque<UUID>>> JOBS = new WeakHashMap<>();

    public static void tick(MinecraftServer server) {
        LinkedHashMap<UUID, ArrayDeque<UUID>> jobs = JOBS.get(server);
        if (jobs == null || jobs.isEmpty()) return;
        if (!DrmAdminConfig.get(server).enabled()) {
            JOBS.remove(server);
            return;
        }
        // Applies one pending mutation per tick, rotating the player to the back of the queue.
        Iterator<Map.Entry<UUID, ArrayDeque<UUID>>> iterator = jobs.entrySet().iterator();
        Map.Entry<UUID, ArrayDeque<UUID>> job = iterator.next();
        // The job is taken off before the online check, so a player who is offline loses the whole
        // job until the next rebuild.
        iterator.remove();
        ServerPlayer target = DrmAdminPlayerDirectory.online(server, job.getKey());
        if (target == null) return;
        DrmAdminSavedData data = DrmAdminSavedData.get(server);
        UUID mutationId = job.getValue().poll();
        // The id is looked up again in current saved data, so a mutation cancelled in the meantime
        // is skipped.
        DrmAdminSavedData.PendingMutation pending = data.pending(job.getKey()).stream()
                .filter(value -> value.id().equals(mutationId)).findFirst().orElse(null);
        // A mutation whose section the policy does not allow is skipped for this job but stays in
        // saved data.
        if (pending != null && DrmAdminConfig.get(server).allows(pending.section())) {
            DrmAdminMutationService.Result result = DrmAdminMutationService.applyPending(target, pending);
            DrmAdminAuditLog.write(server, pending.actor(), pending.actorName(), target.getUUID(),
                    target.getName().getString(), pending.section(), pending.action(), "key=" + pending.key(),
                    "stored_data".equals(pending.section()) ? "<redacted>" : pending.value(), result.code(), true);
            // A failed mutation stays pending and is retried only after the job is rebuilt.
            if (result.success()) {
                data.removePending(target.getUUID(), pending.id());
                data.incrementRevision(target.getUUID());
            }
        }
        // Re-adding the job moves it to the back. With A holding [1, 2] and B holding [3], the
        // ticks apply A1, then B3 (B is then dropped), then A2.
        if (!job.getValue().isEmpty()) jobs.put(job.getKey(), job.getValue());
    }

}
