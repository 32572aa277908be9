/*
 * Tracks each player's open teleporter menu and the fade-out, teleport and fade-in exchange with
 * the client, using three static maps keyed by player UUID. open loads a set, filters its
 * destinations into a snapshot, records a Session and sends the snapshot with a GUI layout. select
 * checks the session and destination, stores a TransitionState and starts the fade. phase runs the
 * mid-fade commands, and ready re-checks everything, teleports, moves the state to the completing
 * map and finishes the fade. complete runs the final commands, tick expires stale entries by game
 * time, and releaseAll drops everything for a player.
 */
package net.lorvifen.gameeditor.teleporter;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.ServerJsonStorage;
import net.lorvifen.gameeditor.api.npc.NpcActorHooks;
import net.lorvifen.gameeditor.dialogue.DialogueConditionGroup;
import net.lorvifen.gameeditor.runtime.ContextCommandRuntime;
import net.lorvifen.gameeditor.runtime.DialogueRuleRuntime;
import net.lorvifen.gameeditor.text.RichTextStyleSupport;
import net.lorvifen.gameeditor.compat.DrmMinecraft;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public final class TeleporterRuntimeManager {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * Counters are shared by all players and pass through positiveId, so issued ids stay above
     * zero.
     */
    private static final AtomicLong SESSION_IDS = new AtomicLong();
    private static final AtomicLong TRANSITION_IDS = new AtomicLong();
    /**
     * Holds the open menu for each player.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    /**
     * Holds a selection from the start of fade-out until ready consumes it.
     */
    private static final Map<UUID, TransitionState> TRANSITIONS = new HashMap<>();
    /**
     * Holds a transition after the teleport until complete consumes it or it times out.
     */
    private static final Map<UUID, TransitionState> COMPLETING_TRANSITIONS = new HashMap<>();
    /**
     * Measured in game ticks: 20 * 60 = 1200 ticks is one minute at 20 ticks per second, and
     * transitions get 600 ticks.
     */
    private static final long SESSION_TTL = 20L * 60L;
    private static final long TRANSITION_TTL = 20L * 30L;
    /**
     * Compared against squared distance, so 144 means 12 blocks.
     */
    private static final double MAX_DISTANCE_SQR = 12.0 * 12.0;

    private TeleporterRuntimeManager() {
    }

    /**
     * Opens whatever set is bound to the NPC.
     */
    public static boolean open(ServerPlayer player, LivingEntity npc) {
        return open(player, npc, "bound");
    }

    public static boolean open(ServerPlayer player, LivingEntity npc, String targetSet) {
        if (player == null || npc == null) return false;
        String requested = targetSet == null ? "" : targetSet.trim();
        // A blank request or "bound" in any case uses the NPC's binding; any other text is
        // normalized and used as a set path.
        boolean bound = requested.isBlank() || "bound".equalsIgnoreCase(requested);
        String setPath = bound ? TeleporterBindingStorage.path(npc) : TeleporterBindingStorage.normalize(requested);
        TeleporterDocument document = load(setPath);
        if (document == null) {
            fail(player, "message.lorvifen.teleporter.invalid_set");
            return false;
        }
        if (!DialogueRuleRuntime.conditionsPass(player, npc, document.interactionConditions())) {
            fail(player, "message.lorvifen.teleporter.interaction_locked");
            return false;
        }
        JsonObject snapshot = snapshot(player, npc, document);
        // Only enabled destinations that are not hidden reach the snapshot, so a set whose locked
        // entries are all hidden fails here.
        if (TeleporterDocument.array(snapshot, "destinations").size() == 0) {
            fail(player, "message.lorvifen.teleporter.no_destinations");
            return false;
        }
        long sessionId = positiveId(SESSION_IDS);
        long now = player.level().getGameTime();
        // put replaces any earlier session. Removing the transitions then cancels an in-flight
        // teleport, so later ready or complete calls for it find nothing.
        SESSIONS.put(player.getUUID(), new Session(sessionId, npc, setPath, bound, now));
        TRANSITIONS.remove(player.getUUID());
        COMPLETING_TRANSITIONS.remove(player.getUUID());
        // The set's "gui" entry names a layout file; loadGui falls back to the default layout when
        // that entry is missing or unreadable.
        String guiJson = loadGui(TeleporterDocument.string(document.root(), "gui", "default_teleporter_gui.json"));
        TeleporterNetwork.sendOpen(player, sessionId, GSON.toJson(snapshot), guiJson);
        return true;
    }

    public static void select(ServerPlayer player, long sessionId, String destinationId) {
        Session session = validSession(player, sessionId);
        if (session == null) {
            rejectSelection(player, sessionId, "message.lorvifen.teleporter.session_expired");
            return;
        }
        TeleporterDocument document = load(session.setPath());
        // A null document gives a null destination, which available rejects, so document.root()
        // below is never reached with a null document.
        JsonObject destination = document == null ? null : document.destination(destinationId);
        if (!available(player, session.npc(), destination)) {
            rejectSelection(player, sessionId, "message.lorvifen.teleporter.destination_locked");
            return;
        }
        // Resolved here only for the fade-out values; ready resolves it again for the arrival
        // sound and fade-in length.
        JsonObject transition = TeleporterDocument.effectiveTransition(document.root(), destination);
        long transitionId = positiveId(TRANSITION_IDS);
        long now = player.level().getGameTime();
        // The transition keeps its own deep copy of the command list from this load.
        TransitionState pending = new TransitionState(
            transitionId, session, TeleporterDocument.string(destination, "id", ""), TeleporterDocument.commands(destination).deepCopy(), now
        );
        // Replaces any earlier pending selection. Clearing the completing entry stops a previous
        // teleport's AFTER_FADE_IN from running later.
        TRANSITIONS.put(player.getUUID(), pending);
        COMPLETING_TRANSITIONS.remove(player.getUUID());
        // Runs on the server before the client is told to start fading.
        executeCommands(player, pending, TeleporterCommandTiming.BEFORE_FADE_OUT);
        TeleporterSound departure = TeleporterSound.from(transition, "departureSound");
        TeleporterNetwork.sendBeginFade(
            player,
            transitionId,
            TeleporterDocument.integer(transition, "fadeOutTicks", 10),
            departure.id(),
            departure.volume(),
            departure.pitch()
        );
    }

    /**
     * Only the two DURING timings are accepted, and each is looked up in the map that holds the
     * transition during that phase. The id check ignores late messages for a replaced transition,
     * and executeCommands keeps each timing from running twice.
     */
    public static void phase(ServerPlayer player, long transitionId, String timingId) {
        if (player == null) return;
        TeleporterCommandTiming timing = TeleporterCommandTiming.fromId(timingId);
        TransitionState transition = switch (timing) {
            case DURING_FADE_OUT -> TRANSITIONS.get(player.getUUID());
            case DURING_FADE_IN -> COMPLETING_TRANSITIONS.get(player.getUUID());
            default -> null;
        };
        if (transition != null && transition.transitionId == transitionId) {
            executeCommands(player, transition, timing);
        }
    }

    public static void ready(ServerPlayer player, long transitionId) {
        if (player == null) return;
        // The pending state is removed before any check, so a repeated or mismatched ready can
        // never teleport twice. Each failure ends the client fade over 8 ticks with no sound, a
        // false success flag and a message key.
        TransitionState pending = TRANSITIONS.remove(player.getUUID());
        // Re-checked because the player may have moved away, or the NPC may have died or been
        // rebound, during the fade-out.
        if (pending == null || pending.transitionId != transitionId || !sessionStillValid(player, pending.session)) {
            TeleporterNetwork.sendFinishFade(player, transitionId, 8, "", 1.0F, 1.0F, false, "message.lorvifen.teleporter.session_expired");
            return;
        }
        TeleporterDocument document = load(pending.session.setPath());
        JsonObject destination = document == null ? null : document.destination(pending.destinationId);
        if (!available(player, pending.session.npc(), destination)) {
            TeleporterNetwork.sendFinishFade(player, transitionId, 8, "", 1.0F, 1.0F, false, "message.lorvifen.teleporter.destination_locked");
            return;
        }
        JsonObject target = TeleporterDocument.object(destination, "target");
        // The target is always in the player's current level.
        ServerLevel targetLevel = player.level();
        if (targetLevel == null) {
            TeleporterNetwork.sendFinishFade(player, transitionId, 8, "", 1.0F, 1.0F, false, "message.lorvifen.teleporter.invalid_destination");
            return;
        }
        // A missing coordinate or angle keeps the player's current value. For example, a target of
        // {"y":80} moves the player straight up or down to y 80 and keeps x, z and facing.
        double x = TeleporterDocument.number(target, "x", player.getX());
        double y = TeleporterDocument.number(target, "y", player.getY());
        double z = TeleporterDocument.number(target, "z", player.getZ());
        float yaw = (float) TeleporterDocument.number(target, "yaw", player.getYRot());
        float pitch = (float) TeleporterDocument.number(target, "pitch", player.getXRot());
        // If teleportTo throws, AFTER_TELEPORT never runs and the state never enters the
        // completing map.
        executeCommands(player, pending, TeleporterCommandTiming.BEFORE_TELEPORT);
        try {
            player.teleportTo(targetLevel, x, y, z, yaw, pitch);
        } catch (RuntimeException exception) {
            TeleporterNetwork.sendFinishFade(player, transitionId, 8, "", 1.0F, 1.0F, false, "message.lorvifen.teleporter.teleport_failed");
            return;
        }
        executeCommands(player, pending, TeleporterCommandTiming.AFTER_TELEPORT);
        JsonObject transition = TeleporterDocument.effectiveTransition(document.root(), destination);
        TeleporterSound arrival = TeleporterSound.from(transition, "arrivalSound");
        // Resetting the tick makes the completing timeout count from arrival instead of from
        // selection.
        pending.phaseTick = player.level().getGameTime();
        COMPLETING_TRANSITIONS.put(player.getUUID(), pending);
        TeleporterNetwork.sendFinishFade(
            player,
            transitionId,
            TeleporterDocument.integer(transition, "fadeInTicks", 10),
            arrival.id(),
            arrival.volume(),
            arrival.pitch(),
            true,
            ""
        );
        // Ending the session only after success means another select with this session id is
        // rejected. The failure paths above leave the session in place.
        SESSIONS.remove(player.getUUID());
    }

    public static void complete(ServerPlayer player, long transitionId) {
        if (player == null) return;
        // The entry is removed even when the id does not match.
        TransitionState transition = COMPLETING_TRANSITIONS.remove(player.getUUID());
        if (transition != null && transition.transitionId == transitionId) {
            executeCommands(player, transition, TeleporterCommandTiming.AFTER_FADE_IN);
        }
    }

    public static void close(ServerPlayer player, long sessionId) {
        if (player == null) return;
        Session current = SESSIONS.get(player.getUUID());
        // The id must match, so a stale close from an older menu cannot end a newer session.
        if (current != null && current.sessionId() == sessionId) {
            SESSIONS.remove(player.getUUID());
        }
    }

    public static void releaseAll(ServerPlayer player) {
        if (player == null) return;
        SESSIONS.remove(player.getUUID());
        TRANSITIONS.remove(player.getUUID());
        COMPLETING_TRANSITIONS.remove(player.getUUID());
    }

    /**
     * Sessions expire SESSION_TTL ticks after open or when their NPC is gone; pending transitions
     * expire TRANSITION_TTL ticks after selection or when their NPC is gone. Completing ones
     * expire on time alone, because the teleport is already done. Iterator.remove allows deletion
     * while iterating.
     */
    public static void tick(long gameTime) {
        Iterator<Map.Entry<UUID, Session>> sessions = SESSIONS.entrySet().iterator();
        while (sessions.hasNext()) {
            Session session = sessions.next().getValue();
            // For example, a session created at tick 1000 survives tick 2200 (difference 1200) and
            // is removed at tick 2201 (1201 > 1200).
            if (gameTime - session.createdTick() > SESSION_TTL || !npcAlive(session.npc())) sessions.remove();
        }
        Iterator<Map.Entry<UUID, TransitionState>> transitions = TRANSITIONS.entrySet().iterator();
        while (transitions.hasNext()) {
            TransitionState pending = transitions.next().getValue();
            if (gameTime - pending.phaseTick > TRANSITION_TTL || !npcAlive(pending.session.npc())) transitions.remove();
        }
        Iterator<Map.Entry<UUID, TransitionState>> completing = COMPLETING_TRANSITIONS.entrySet().iterator();
        while (completing.hasNext()) {
            TransitionState pending = completing.next().getValue();
            if (gameTime - pending.phaseTick > TRANSITION_TTL) completing.remove();
        }
    }

    /**
     * The mutable state of one selection: phaseTick moves from selection to arrival, and executed
     * records which timings have already run.
     */
    private static final class TransitionState {
        private final long transitionId;
        private final Session session;
        private final String destinationId;
        private final JsonArray commands;
        private long phaseTick;
        private final EnumSet<TeleporterCommandTiming> executed = EnumSet.noneOf(TeleporterCommandTiming.class);

        private TransitionState(long transitionId, Session session, String destinationId, JsonArray commands, long createdTick) {
            this.transitionId = transitionId;
            this.session = session;
            this.destinationId = destinationId == null ? "" : destinationId;
            this.commands = commands == null ? new JsonArray() : commands;
            this.phaseTick = createdTick;
        }
    }

    private static void executeCommands(ServerPlayer player, TransitionState transition, TeleporterCommandTiming timing) {
        // EnumSet.add returns false when the timing is already recorded, so each timing runs at
        // most once per transition, even if no entry matched it.
        if (player == null || transition == null || timing == null || !transition.executed.add(timing)) return;
        for (JsonElement element : transition.commands) {
            if (element == null || !element.isJsonObject()) continue;
            JsonObject entry = element.getAsJsonObject();
            // Commands run in array order, and only entries whose timing equals the requested one
            // run. Each runs with the NPC as context and a label naming the destination and
            // timing.
            if (TeleporterCommandTiming.fromId(TeleporterDocument.string(entry, "timing", "")) != timing) continue;
            String command = TeleporterDocument.string(entry, "command", "").trim();
            if (!command.isBlank()) {
                ContextCommandRuntime.execute(
                    player,
                    transition.session.npc(),
                    command,
                    "Teleporter[" + transition.destinationId + "/" + timing.id() + "]"
                );
            }
        }
    }

    /**
     * Builds the client payload from the set's name, categories and destinations. Disabled
     * destinations are skipped, and locked ones follow their locked mode: "hidden" is left out,
     * "unknown" is sent with "???" text and no styles or icon, and any other mode shows the real
     * details with available set to false.
     */
    private static JsonObject snapshot(ServerPlayer player, LivingEntity npc, TeleporterDocument document) {
        JsonObject result = new JsonObject();
        result.addProperty("setId", TeleporterDocument.string(document.root(), "setId", "teleporter_set"));
        result.addProperty("displayName", TeleporterDocument.string(document.root(), "displayName", "Teleporter"));
        result.add("categories", document.categories().deepCopy());
        JsonArray visible = new JsonArray();
        for (JsonElement element : document.destinations()) {
            if (element == null || !element.isJsonObject()) continue;
            JsonObject destination = element.getAsJsonObject();
            if (!TeleporterDocument.bool(destination, "enabled", true)) continue;
            boolean available = available(player, npc, destination);
            String lockedMode = available ? "available"
                : TeleporterDocument.effectiveLockedMode(document.root(), destination);
            if (!available && "hidden".equals(lockedMode)) continue;
            JsonObject entry = new JsonObject();
            entry.addProperty("id", TeleporterDocument.string(destination, "id", ""));
            entry.addProperty("categoryId", TeleporterDocument.string(destination, "categoryId", ""));
            entry.addProperty("available", available);
            entry.addProperty("lockedMode", lockedMode);
            boolean unknown = !available && "unknown".equals(lockedMode);
            entry.addProperty("name", unknown ? "???" : TeleporterDocument.string(destination, "name", ""));
            String description = unknown ? "???" : TeleporterDocument.string(destination, "description", "");
            entry.addProperty("description", description);
            entry.add("descriptionStyles", unknown
                ? new JsonArray()
                : RichTextStyleSupport.normalize(TeleporterDocument.array(destination, "descriptionStyles"), description.length()));
            entry.add("iconMedia", unknown
                ? TeleporterMedia.empty().toJson()
                : TeleporterMedia.from(destination, "iconMedia", "icon").toJson());
            visible.add(entry);
        }
        result.add("destinations", visible);
        return result;
    }

    private static boolean available(ServerPlayer player, LivingEntity npc, JsonObject destination) {
        if (player == null || npc == null || destination == null || !TeleporterDocument.bool(destination, "enabled", true)) return false;
        JsonElement conditions = destination.get("accessConditions");
        // A missing or non-object accessConditions value uses the default condition group.
        JsonObject group = conditions != null && conditions.isJsonObject()
            ? conditions.getAsJsonObject()
            : DialogueConditionGroup.defaults();
        return DialogueRuleRuntime.conditionsPass(player, npc, group);
    }

    private static Session validSession(ServerPlayer player, long sessionId) {
        if (player == null) return null;
        Session session = SESSIONS.get(player.getUUID());
        if (session == null || session.sessionId() != sessionId) return null;
        // An invalid session is also removed, so later calls for it fail at the map lookup.
        if (!sessionStillValid(player, session)) {
            SESSIONS.remove(player.getUUID());
            return null;
        }
        return session;
    }

    /**
     * All of the following must hold: the NPC is alive, the runtime permits "teleporter" for this
     * pair, both share a level, they are within 12 blocks, and, for bound sessions, the NPC's
     * binding still points at the opened set. npcAlive rejects null first, so npc.level() is never
     * reached on a null NPC.
     */
    private static boolean sessionStillValid(ServerPlayer player, Session session) {
        LivingEntity npc = session == null ? null : session.npc();
        return player != null
            && npcAlive(npc)
            && NpcActorHooks.runtimePermitted(player, npc, "teleporter")
            && player.level() == npc.level()
            && player.distanceToSqr(npc) <= MAX_DISTANCE_SQR
            && (!session.boundToNpc() || session.setPath().equals(TeleporterBindingStorage.path(npc)));
    }

    private static boolean npcAlive(LivingEntity npc) {
        return npc != null && npc.isAlive() && !npc.isRemoved();
    }

    /**
     * A blank path, an I/O error or any runtime failure all give null, which callers treat as a
     * missing or invalid set.
     */
    private static TeleporterDocument load(String path) {
        String clean = TeleporterBindingStorage.normalize(path);
        if (clean.isBlank()) return null;
        try {
            return TeleporterDocument.fromRuntimeJson(ServerJsonStorage.load("teleporter_set", clean));
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * A blank path uses the default layout. A failed custom layout falls back to the default once,
     * and if that also fails the result is "{}".
     */
    private static String loadGui(String path) {
        String clean = path == null || path.isBlank() ? "default_teleporter_gui.json" : path;
        try {
            return ServerJsonStorage.load("gui", clean);
        } catch (IOException | RuntimeException ignored) {
            if (!"default_teleporter_gui.json".equals(clean)) {
                try {
                    return ServerJsonStorage.load("gui", "default_teleporter_gui.json");
                } catch (IOException | RuntimeException fallbackIgnored) {
                    return "{}";
                }
            }
            return "{}";
        }
    }

    private record Session(long sessionId, LivingEntity npc, String setPath, boolean boundToNpc, long createdTick) {
    }

    private static void fail(ServerPlayer player, String translationKey) {
        if (player != null) DrmMinecraft.message(player, LorvifenGameEditorText.translatable(translationKey), false);
    }

    /**
     * Tells the player why and lets the client know this session's selection was refused.
     */
    private static void rejectSelection(ServerPlayer player, long sessionId, String translationKey) {
        fail(player, translationKey);
        TeleporterNetwork.sendSelectionRejected(player, sessionId);
    }

    /**
     * Once the counter wraps past Long.MAX_VALUE to a negative value, it is reset so the next id
     * is 1.
     */
    private static long positiveId(AtomicLong counter) {
        long value = counter.incrementAndGet();
        if (value > 0L) return value;
        counter.set(1L);
        return 1L;
    }
}
