/*
 * Keeps each player's client informed about the render visibility of the custom NPCs that player
 * tracks. TRACKED maps a player UUID to entity ids and their TrackedNpc records. Tracking-start
 * events fill it; tracking-stop, logout and server stopping empty it. Tracking start and
 * invalidate send a summary unconditionally. Every REFRESH_INTERVAL_TICKS ticks, tick recomputes
 * each summary through changedEntry and batches only those that differ from the last state sent,
 * plus removal entries for NPCs that vanished. A failed send clears the remembered state so a
 * later pass resends.
 */
package net.lorvifen.gameeditor.visibility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.lorvifen.gameeditor.LorvifenGameEditorMod;
import net.lorvifen.gameeditor.api.CustomNpcVisibilityService;
import net.lorvifen.gameeditor.runtime.DialogueRuleRuntime;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Server-side render visibility cadence and receiver state cache.
 *
 * <p>NeoForge tracking events identify the nearby players. Every
 * {@value #REFRESH_INTERVAL_TICKS} server ticks the profile summary is compared
 * against the last value sent to that receiver and only changes are sent.</p>
 */
public final class NpcRenderVisibilityServer {

    /**
     * With the tick-count modulo check this makes refreshes run on ticks 0, 20, 40 and so on.
     */
    private static final int REFRESH_INTERVAL_TICKS = 20;
    /**
     * Outer key is the player UUID and inner key the entity id. TrackedNpc also keeps the NPC UUID
     * so a record can be matched against whatever entity now holds that id.
     */
    private static final Map<UUID, Map<Integer, TrackedNpc>> TRACKED = new HashMap<>();
    private static boolean registered;

    private NpcRenderVisibilityServer() { }

    /**
     * Also registers the network message before the six listeners, so packets can be sent as soon
     * as tracking events arrive.
     */
    public static synchronized void register() {
        if (registered) return;
        registered = true;
        NpcRenderVisibilityNetwork.register();
        NeoForge.EVENT_BUS.addListener(NpcRenderVisibilityServer::onEntityJoin);
        NeoForge.EVENT_BUS.addListener(NpcRenderVisibilityServer::onStartTracking);
        NeoForge.EVENT_BUS.addListener(NpcRenderVisibilityServer::onStopTracking);
        NeoForge.EVENT_BUS.addListener(NpcRenderVisibilityServer::onServerTick);
        NeoForge.EVENT_BUS.addListener(NpcRenderVisibilityServer::onPlayerLogout);
        NeoForge.EVENT_BUS.addListener(NpcRenderVisibilityServer::onServerStopping);
    }

    /**
     * Forces a fresh summary to every player tracking this NPC by clearing lastState and sending
     * with force. Does nothing for null or an entity whose level has no server. Offline players
     * are skipped here; tick removes their map later.
     */
    public static void invalidate(LivingEntity npc) {
        MinecraftServer server = npc == null ? null : npc.level().getServer();
        if (server == null) return;

        for (Map.Entry<UUID, Map<Integer, TrackedNpc>> playerEntry : TRACKED.entrySet()) {
            TrackedNpc tracked = playerEntry.getValue().get(npc.getId());
            // A record under this id but with another UUID belongs to a different entity and is
            // skipped.
            if (tracked == null || !tracked.uuid.equals(npc.getUUID())) continue;
            tracked.lastState = null;
            ServerPlayer player = server.getPlayerList().getPlayer(playerEntry.getKey());
            if (player != null) {
                sendIfChanged(player, npc, tracked, true);
            }
        }
    }

    private static void migrateLegacy(Entity entity) {
        if (!(entity instanceof LivingEntity living) || !CustomNpcVisibilityService.isCustomNpc(entity)) {
            return;
        }
        NpcRenderVisibilityProfile.migrateLegacyIfRequired(living);
    }

    private static void onEntityJoin(EntityJoinLevelEvent event) {
        // Join events on client levels are ignored; migration writes persistent data on the server
        // side only.
        if (event.getLevel() instanceof ServerLevel) {
            migrateLegacy(event.getEntity());
        }
    }

    private static void onStartTracking(PlayerEvent.StartTracking event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            startTracking(event.getTarget(), player);
        }
    }

    private static void onStopTracking(PlayerEvent.StopTracking event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            stopTracking(event.getTarget(), player);
        }
    }

    private static void onServerTick(ServerTickEvent.Post event) {
        tick(event.getServer());
    }

    private static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        TRACKED.remove(event.getEntity().getUUID());
    }

    private static void onServerStopping(ServerStoppingEvent event) {
        TRACKED.clear();
    }

    /**
     * Migration runs first, so the first summary already reflects the stored managed profile. A
     * new TrackedNpc replaces any record under the same id, and the forced send goes out even if
     * an identical state was sent before.
     */
    private static void startTracking(Entity entity, ServerPlayer player) {
        if (!(entity instanceof LivingEntity living) || !CustomNpcVisibilityService.isCustomNpc(entity)) {
            return;
        }
        NpcRenderVisibilityProfile.migrateLegacyIfRequired(living);
        TrackedNpc tracked = new TrackedNpc(entity.getUUID());
        TRACKED.computeIfAbsent(player.getUUID(), ignored -> new HashMap<>())
                .put(entity.getId(), tracked);
        sendIfChanged(player, living, tracked, true);
    }

    /**
     * Empty per-player maps are removed. The removal entry uses the UUID stored at tracking time
     * and is sent only if a record existed.
     */
    private static void stopTracking(Entity entity, ServerPlayer player) {
        Map<Integer, TrackedNpc> entries = TRACKED.get(player.getUUID());
        if (entries == null) return;
        TrackedNpc removed = entries.remove(entity.getId());
        if (entries.isEmpty()) {
            TRACKED.remove(player.getUUID());
        }
        if (removed != null) {
            NpcRenderVisibilityNetwork.send(player, List.of(
                    NpcRenderVisibilityNetwork.Entry.removed(entity.getId(), removed.uuid)));
        }
    }

    /**
     * Offline players are dropped. Tracked NPCs that are missing, now hold a different UUID, or
     * are no longer custom NPCs get a removal entry and are dropped from tracking. The rest
     * contribute an entry only when their state changed.
     */
    private static void tick(MinecraftServer server) {
        if (server.getTickCount() % REFRESH_INTERVAL_TICKS != 0) return;

        Iterator<Map.Entry<UUID, Map<Integer, TrackedNpc>>> players =
                TRACKED.entrySet().iterator();
        while (players.hasNext()) {
            Map.Entry<UUID, Map<Integer, TrackedNpc>> playerEntry = players.next();
            ServerPlayer player = server.getPlayerList().getPlayer(playerEntry.getKey());
            if (player == null) {
                players.remove();
                continue;
            }

            List<NpcRenderVisibilityNetwork.Entry> changed = new ArrayList<>();
            Iterator<Map.Entry<Integer, TrackedNpc>> npcs =
                    playerEntry.getValue().entrySet().iterator();
            while (npcs.hasNext()) {
                Map.Entry<Integer, TrackedNpc> npcEntry = npcs.next();
                Entity entity = player.level().getEntity(npcEntry.getKey());
                TrackedNpc tracked = npcEntry.getValue();
                if (!(entity instanceof LivingEntity living)
                        || !entity.getUUID().equals(tracked.uuid)
                        || !CustomNpcVisibilityService.isCustomNpc(entity)) {
                    changed.add(NpcRenderVisibilityNetwork.Entry.removed(npcEntry.getKey(), tracked.uuid));
                    npcs.remove();
                    continue;
                }
                NpcRenderVisibilityNetwork.Entry update = changedEntry(player, living, tracked, false);
                if (update != null) changed.add(update);
            }

            // send returns true for an empty batch. It returns false when the player has no
            // session, and then every remaining state is cleared so the next refresh resends all
            // of them. Removal entries are not retried because their records are already gone.
            boolean sent = NpcRenderVisibilityNetwork.send(player, changed);
            if (!sent) {
                for (TrackedNpc tracked : playerEntry.getValue().values()) {
                    tracked.lastState = null;
                }
            }
            if (playerEntry.getValue().isEmpty()) {
                players.remove();
            }
        }
    }

    /**
     * lastState is recorded by changedEntry before sending, so it is reset here when send fails.
     */
    private static void sendIfChanged(ServerPlayer player, LivingEntity npc,
                                      TrackedNpc tracked, boolean force) {
        NpcRenderVisibilityNetwork.Entry entry = changedEntry(player, npc, tracked, force);
        if (entry != null && !NpcRenderVisibilityNetwork.send(player, List.of(entry))) {
            tracked.lastState = null;
        }
    }

    /**
     * Conditions are evaluated per viewing player, and only for a managed profile in
     * MODE_CONDITIONS; otherwise conditionVisible stays true. An evaluation exception is logged
     * and counts as not visible. Returns null when not forced and the state equals the last one
     * sent. Otherwise it records the new state as sent and builds the entry.
     */
    private static NpcRenderVisibilityNetwork.Entry changedEntry(ServerPlayer player, LivingEntity npc,
                                                                 TrackedNpc tracked, boolean force) {
        NpcRenderVisibilityProfile profile = NpcRenderVisibilityProfile.read(npc);
        boolean conditionVisible = true;
        if (profile.managed() && profile.mode() == NpcRenderVisibilityProfile.MODE_CONDITIONS) {
            try {
                conditionVisible = DialogueRuleRuntime.conditionsPass(player, npc, profile.conditionGroup());
            } catch (RuntimeException ex) {
                LorvifenGameEditorMod.log("NPC render visibility evaluation failed for "
                        + npc.getUUID() + " / " + player.getUUID() + ": " + ex.getMessage());
                conditionVisible = false;
            }
        }
        SentState state = new SentState(
                profile.managed(), profile.mode(), profile.inverted(),
                conditionVisible, profile.revision());
        if (!force && state.equals(tracked.lastState)) {
            return null;
        }
        tracked.lastState = state;
        return new NpcRenderVisibilityNetwork.Entry(
                npc.getId(), npc.getUUID(), state.managed, state.mode,
                state.inverted, state.conditionVisible, state.revision);
    }

    /**
     * Per player and NPC record: the UUID seen at tracking start and the last state sent, or null
     * when the next check must send.
     */
    private static final class TrackedNpc {
        private final UUID uuid;
        private SentState lastState;

        private TrackedNpc(UUID uuid) {
            this.uuid = uuid;
        }
    }

    /**
     * Record equality compares all five fields, so a change in revision alone is enough to trigger
     * a resend.
     */
    private record SentState(boolean managed, int mode, boolean inverted,
                             boolean conditionVisible, long revision) { }
}
