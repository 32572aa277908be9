/*
 * Holds the client's latest view of which NPC entities have their rendering controlled by the
 * server, and decides per frame whether such an NPC is drawn. apply() takes entries from
 * NpcRenderVisibilityNetwork and stores or drops a State per entity id. shouldRender() and
 * isManaged() read that state, and only trust it when the stored UUID matches the entity's current
 * UUID. register() hooks login and logout so the map is emptied between connections.
 */
package net.lorvifen.gameeditor.client;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.lorvifen.gameeditor.visibility.NpcRenderVisibilityNetwork;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Client side confirmed render visibility state, keyed by entity id. */
public final class NpcRenderVisibilityClient {
    /**
     * Concurrent map, so packet handling and render-thread reads can touch it at different times;
     * keyed by network entity id, which can be reused, hence the UUID kept in each State.
     */
    private static final Map<Integer, State> STATES = new ConcurrentHashMap<>();
    private static boolean registered;

    private NpcRenderVisibilityClient() {}

    /**
     * Synchronized together with the flag, so calling it repeatedly adds each listener only once.
     */
    public static synchronized void register() {
        if (registered) return;
        registered = true;
        NeoForge.EVENT_BUS.addListener(NpcRenderVisibilityClient::onLogin);
        NeoForge.EVENT_BUS.addListener(NpcRenderVisibilityClient::onLogout);
    }

    private static void onLogin(final ClientPlayerNetworkEvent.LoggingIn event) {
        clear();
    }

    private static void onLogout(final ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    public static void apply(final List<NpcRenderVisibilityNetwork.Entry> entries) {
        if (entries == null) return;
        for (NpcRenderVisibilityNetwork.Entry entry : entries) {
            if (entry == null) continue;
            if (!entry.managed()) {
                State current = STATES.get(entry.entityId());
                // An unmanaged entry removes the state only if that state belongs to the same
                // UUID, so a reused id holding another entity's state is left alone; with no state
                // the removal does nothing.
                if (current == null || current.uuid.equals(entry.entityUuid())) {
                    STATES.remove(entry.entityId());
                }
                continue;
            }
            STATES.put(entry.entityId(), new State(entry.entityUuid(), entry.mode(),
                    entry.inverted(), entry.conditionVisible(), entry.revision()));
        }
    }

    public static boolean isManaged(final int entityId, final UUID uuid) {
        State state = STATES.get(entityId);
        return state != null && state.uuid.equals(uuid);
    }

    /**
     * An NPC with no matching state is drawn, which is also the result for null arguments.
     */
    public static boolean shouldRender(final LivingEntity npc, final Player localPlayer) {
        if (npc == null || localPlayer == null) return true;
        final State state = STATES.get(npc.getId());
        if (state == null || !state.uuid.equals(npc.getUUID())) return true;
        // The time of day is wrapped into 0..23999, for example 36500 becomes 12500, which is
        // visible under mode 1 and hidden under mode 2; exactly 12000 passes both modes.
        boolean modeVisible = switch (state.mode) {
            case 1 -> dayTime(localPlayer) >= 12000L;
            case 2 -> dayTime(localPlayer) <= 12000L;
            case 3 -> state.conditionVisible;
            default -> true;
        };
        // Inversion flips the mode result.
        return state.inverted ? !modeVisible : modeVisible;
    }

    public static void clear() {
        STATES.clear();
    }

    private static long dayTime(final Player player) {
        return Math.floorMod(player.level().getDayTime(), 24000L);
    }

    private record State(UUID uuid, int mode, boolean inverted, boolean conditionVisible,
                         long revision) {
    }
}
