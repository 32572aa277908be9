/*
 * Keeps a client-side cache of NPC model settings and custom animation signals, keyed by entity ID
 * and scoped to one level. Settings come from server packets, synced entity data, actor registry
 * extensions, preview overrides or the settings store. settings(LivingEntity) resolves these
 * sources in that priority and caches both active results and inactive misses. Animation signals
 * get start and end ticks aligned to the server's start time, and they expire lazily when read. A
 * tick listener registered by bootstrap drops all state on a level change and prunes entries for
 * vanished entities every 100 ticks.
 */
package net.lorvifen.gameeditor.client.npcmodel;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.lorvifen.gameeditor.api.npc.NpcActorRegistry;
import net.lorvifen.gameeditor.npcmodel.NpcAnimationBinding;
import net.lorvifen.gameeditor.npcmodel.NpcAnimationDiagnostics;
import net.lorvifen.gameeditor.npcmodel.NpcModelSettings;
import net.lorvifen.gameeditor.npcmodel.NpcModelSettingsStore;
import net.lorvifen.gameeditor.npcmodel.NpcModelSyncedData;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Client-only mirror of NPC model settings and currently playing custom animations.
 */
public final class NpcModelClientState {
    /**
     * Active settings per entity ID; every path that writes here first checks
     * hasRuntimeIntegration, so inactive settings are never stored.
     */
    private static final Map<Integer, NpcModelSettings> SETTINGS = new HashMap<>();
    /**
     * Weak keys let a discarded preview actor drop out without an explicit clear; entries are
     * keyed by the actor object rather than by ID.
     */
    private static final Map<LivingEntity, NpcModelSettings> PREVIEW_SETTINGS = new WeakHashMap<>();
    /**
     * Last synced-data JSON parsed for each entity, compared on lookup so unchanged JSON is not
     * parsed again.
     */
    private static final Map<Integer, String> SYNCED_SETTINGS_JSON = new HashMap<>();
    /**
     * At most one current signal per entity; storing a new one replaces the old.
     */
    private static final Map<Integer, AnimationSignal> ANIMATIONS = new HashMap<>();
    /**
     * Negative cache of entity IDs known to have no active settings, so lookups skip the settings
     * store.
     */
    private static final Set<Integer> INACTIVE_SETTINGS = new HashSet<>();
    /**
     * Sequence numbers of signals a GeckoLib controller has reported seeing; each is removed when
     * its signal leaves ANIMATIONS, so logs can say whether it was ever observed.
     */
    private static final Set<Long> GECKO_CONTROLLER_OBSERVED = new HashSet<>();
    /**
     * Compared by identity in switchLevel; any different object, including null, counts as a level
     * change.
     */
    private static Object activeLevel;
    /**
     * Counts client ticks toward the next prune pass, which runs at 100.
     */
    private static int pruneCountdown;
    private static boolean registered;
    /**
     * Incremented before each signal is stored, so every stored signal gets a unique sequence that
     * grows over time.
     */
    private static long animationSequence;

    private NpcModelClientState() {
    }

    /**
     * Synchronized with the registered flag so repeated calls add the tick listener only once.
     */
    public static synchronized void bootstrap() {
        if (registered) {
            return;
        }

        registered = true;

        NeoForge.EVENT_BUS.addListener(NpcModelClientState::onClientTick);
    }

    /**
     * Applies settings pushed for an entity ID. Calling switchLevel first makes sure the write
     * lands in the current level's caches and is not wiped by a level change detected later.
     */
    public static void receive(int entityId, String json) {
        Minecraft minecraft = Minecraft.getInstance();
        Object level = minecraft == null ? null : minecraft.level;
        if (level != null) {
            switchLevel(level);
        }

        // Dropping the cached JSON means the next lookup for a synced-data entity parses its JSON
        // again, instead of returning these pushed settings as its cached result.
        SYNCED_SETTINGS_JSON.remove(entityId);
        INACTIVE_SETTINGS.remove(entityId);

        NpcModelSettings settings = parse(json);
        if (!settings.hasRuntimeIntegration()) {
            SETTINGS.remove(entityId);
            // Keep the inactive sentinel without caching the submitted JSON.
            INACTIVE_SETTINGS.add(entityId);
            return;
        }

        SETTINGS.put(entityId, settings);

        if (settings.usesGeckoLib()) {
            // Called only when settings are stored and use GeckoLib.
            GeckoLibCompat.requestSettings(settings);
        }
    }

    /**
     * Only client-side actors with negative IDs are accepted, which keeps preview entries from
     * clashing with real entity IDs. A null settings value removes the override. Storing a copy
     * means later edits to the caller's object do not change the preview.
     */
    public static void previewSettings(LivingEntity npc, NpcModelSettings settings) {
        if (npc == null || !npc.level().isClientSide() || npc.getId() >= 0) {
            throw new IllegalArgumentException("Only detached client preview actors may override model settings");
        }
        switchLevel(npc.level());
        if (settings == null) {
            PREVIEW_SETTINGS.remove(npc);
        } else {
            PREVIEW_SETTINGS.put(npc, settings.copy());
        }
    }

    public static void clearPreviewSettings(LivingEntity npc) {
        PREVIEW_SETTINGS.remove(npc);
    }

    /**
     * Linear scan of the preview actors; used by pruning so that cached entries for preview
     * actors, which are never in the level, are kept.
     */
    private static boolean detachedPreview(int entityId) {
        return entityId < 0 && PREVIEW_SETTINGS.keySet().stream().anyMatch(npc -> npc.getId() == entityId);
    }

    /**
     * Raw cache read with no resolution or parsing; returns null for entities that have not been
     * resolved yet.
     */
    public static NpcModelSettings settings(int entityId) {
        return SETTINGS.get(entityId);
    }

    /**
     * Whether the actor's effective model settings render through GeckoLib.
     */
    public static boolean usesGeckoModel(LivingEntity npc) {
        NpcModelSettings settings = settings(npc);
        return settings != null && settings.usesGeckoLib();
    }

    /**
     * Resolves settings in this order: preview override, registry extension, synced-data JSON,
     * cached settings, negative cache, then the explicit settings store. The first four sources
     * return their value directly, or null when it has no runtime integration. Later sources fill
     * SETTINGS or INACTIVE_SETTINGS, so repeated calls are cheap.
     */
    public static NpcModelSettings settings(LivingEntity npc) {
        if (npc == null) {
            return null;
        }
        switchLevel(npc.level());
        NpcModelSettings preview = PREVIEW_SETTINGS.get(npc);
        if (preview != null) {
            return preview.hasRuntimeIntegration() ? preview : null;
        }
        NpcModelSettings owned = NpcActorRegistry.extension(npc)
                .flatMap(actor -> actor.access().modelSettings()).orElse(null);
        if (owned != null) {
            return owned.hasRuntimeIntegration() ? owned : null;
        }
        int entityId = npc.getId();
        if (npc instanceof NpcModelSyncedData synced) {
            String json = synced.lorvifenRpgMaker$getModelSettingsJson();

            // Non-blank synced JSON always decides the result. Unchanged JSON returns the cached
            // value, which is null if the JSON was inactive.
            if (json != null && !json.isBlank()) {
                if (json.equals(SYNCED_SETTINGS_JSON.get(entityId))) {
                    return SETTINGS.get(entityId);
                }

                NpcModelSettings parsed = parse(json);
                SYNCED_SETTINGS_JSON.put(entityId, json);
                if (!parsed.hasRuntimeIntegration()) {
                    SETTINGS.remove(entityId);
                    INACTIVE_SETTINGS.add(entityId);
                    return null;
                }
                INACTIVE_SETTINGS.remove(entityId);
                SETTINGS.put(entityId, parsed);
                if (parsed.usesGeckoLib()) {
                    GeckoLibCompat.requestSettings(parsed);
                }
                return parsed;
            }

            // Synced JSON became blank after being set, so the state derived from it is dropped
            // and resolution falls through to the store.
            if (SYNCED_SETTINGS_JSON.remove(entityId) != null) {
                SETTINGS.remove(entityId);
                INACTIVE_SETTINGS.remove(entityId);
            }
        }

        NpcModelSettings settings = SETTINGS.get(entityId);
        if (settings != null) {
            return settings;
        }

        if (INACTIVE_SETTINGS.contains(entityId)) {
            return null;
        }

        // An entity with no explicit stored settings is marked inactive at once, so the store is
        // asked only once per entity until pruning or a level change.
        if (!NpcModelSettingsStore.hasExplicit(npc)) {
            INACTIVE_SETTINGS.add(entityId);
            return null;
        }

        settings = NpcModelSettingsStore.loadExplicit(npc);
        if (!settings.hasRuntimeIntegration()) {
            INACTIVE_SETTINGS.add(entityId);
            return null;
        }

        INACTIVE_SETTINGS.remove(entityId);
        SETTINGS.put(entityId, settings);

        if (settings.usesGeckoLib()) {
            GeckoLibCompat.requestSettings(settings);
        }

        return settings;
    }

    /**
     * Defaults playback to "once" and uses no server start time, so the clip starts at the
     * entity's current tick.
     */
    public static void signalAnimation(int entityId, String provider, String animation, double speed, int durationTicks) {
        signalAnimation(entityId, provider, animation, "once", speed, durationTicks);
    }

    public static void signalAnimation(int entityId, String provider, String animation,
            String playback, double speed, int durationTicks) {
        signalAnimation(entityId, provider, animation, playback, speed, durationTicks, -1L);
    }

    /**
     * Applies one animation clock using the server's explicit start game time when available.
     */
    public static void signalAnimation(int entityId, String provider, String animation,
            String playback, double speed, int durationTicks, long serverStartGameTime) {
        // Null or whitespace clip names are rejected before any state changes, leaving an existing
        // signal for the entity untouched.
        String clean = animation == null ? "" : animation.trim();
        if (clean.isBlank()) {
            NpcAnimationDiagnostics.log("CLIENT_REJECT", "reason=blank_clip entityId=" + entityId
                    + " provider=" + provider + " duration=" + durationTicks
                    + " serverStart=" + serverStartGameTime);
            return;
        }
        NpcAnimationBinding request = NpcAnimationBinding.of(provider, clean, playback, "fixed");
        request.speedMultiplier = speed;
        // clamp runs after the speed is set, so the stored speed is the clamped value.
        request.clamp();

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null && minecraft.level != null) {
            switchLevel(minecraft.level);
        }
        Entity entity = minecraft == null || minecraft.level == null ? null : minecraft.level.getEntity(entityId);
        // With no loaded entity, tick 0 is the reference. Signal ticks are therefore relative to
        // the entity's own tickCount, which animation() callers must also use.
        int tick = entity == null ? 0 : entity.tickCount;
        // A zero or negative duration becomes 1 tick, which keeps endTick after startTick.
        int boundedDuration = Math.max(1, durationTicks);
        long clientGameTime = minecraft == null || minecraft.level == null
                ? -1L : minecraft.level.getGameTime();
        int elapsed = synchronizedElapsedTicks(clientGameTime, serverStartGameTime, boundedDuration);
        NpcModelSettings modelSettings = SETTINGS.get(entityId);
        NpcAnimationDiagnostics.log("CLIENT_TIMING", "entityId=" + entityId + " provider=" + request.provider
                + " clip=" + request.clip + " playback=" + request.playback + " speed=" + request.speedMultiplier
                + " duration=" + boundedDuration + " serverStart=" + serverStartGameTime
                + " clientGameTime=" + clientGameTime + " elapsed=" + elapsed
                + " entity=" + (entity == null ? "missing" : entity.getClass().getName() + "@tick=" + tick)
                + " model=" + describeModel(modelSettings));
        // The event already finished on the server, so any older signal is also removed rather
        // than left playing. With duration 40, server start 1000 and client time 1050, elapsed
        // caps at 41, which is greater than 40, so the signal is dropped.
        if (elapsed > boundedDuration) {
            AnimationSignal previous = ANIMATIONS.remove(entityId);
            if (previous != null) {
                GECKO_CONTROLLER_OBSERVED.remove(previous.sequence());
            }
            NpcAnimationDiagnostics.log("CLIENT_DROP_EXPIRED", "entityId=" + entityId + " clip=" + request.clip
                    + " elapsed=" + elapsed + " duration=" + boundedDuration + " serverStart="
                    + serverStartGameTime + " clientGameTime=" + clientGameTime);
            return;
        }
        // Backdates the start so playback lines up with the server. At entity tick 200 with
        // elapsed 50 and duration 100, startTick is 150 and endTick is 250.
        int startTick = tick - elapsed;
        AnimationSignal signal = new AnimationSignal(request.provider, request.clip,
                request.playback, request.speedMultiplier, startTick,
                startTick + boundedDuration, ++animationSequence);
        AnimationSignal previous = ANIMATIONS.put(entityId, signal);
        if (previous != null) {
            boolean observed = GECKO_CONTROLLER_OBSERVED.remove(previous.sequence());
            NpcAnimationDiagnostics.log("CLIENT_REPLACE", "entityId=" + entityId + " oldClip="
                    + previous.clip() + " oldSequence=" + previous.sequence()
                    + " controllerObserved=" + observed + " newSequence=" + signal.sequence());
        }
        NpcAnimationDiagnostics.log("CLIENT_STORE", "entityId=" + entityId + " clip=" + signal.clip()
                + " sequence=" + signal.sequence() + " startTick=" + signal.startTick()
                + " endTick=" + signal.endTick() + " currentTick=" + tick);
    }

    /**
     * Expires lazily. A signal stays valid through endTick inclusive and is removed on the first
     * read with a later tick.
     */
    public static AnimationSignal animation(int entityId, int tick) {
        AnimationSignal signal = ANIMATIONS.get(entityId);
        if (signal == null) {
            return null;
        }

        if (tick > signal.endTick()) {
            ANIMATIONS.remove(entityId);
            boolean observed = GECKO_CONTROLLER_OBSERVED.remove(signal.sequence());
            NpcAnimationDiagnostics.log("CLIENT_EXPIRE", "entityId=" + entityId + " clip="
                    + signal.clip() + " sequence=" + signal.sequence() + " currentTick=" + tick
                    + " endTick=" + signal.endTick() + " controllerObserved=" + observed);
            return null;
        }

        return signal;
    }

    /**
     * On the tick that detects a level change, the state has just been cleared, so no GeckoLib
     * tick or pruning runs.
     */
    private static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        Object level = minecraft == null ? null : minecraft.level;

        if (switchLevel(level)) {
            return;
        }

        if (level == null) {
            return;
        }

        GeckoLibCompat.clientTick();

        pruneCountdown++;

        // Pruning runs once every 100 client ticks; the GeckoLib tick above runs every tick.
        if (pruneCountdown < 100) {
            return;
        }

        pruneCountdown = 0;

        GeckoLibCompat.pruneRuntimeEntities(minecraft.level);

        Iterator<Integer> iterator = SETTINGS.keySet().iterator();

        while (iterator.hasNext()) {
            int entityId = iterator.next();
            // Preview actors are detached and never found in the level, so their entries must not
            // be pruned here.
            if (detachedPreview(entityId)) {
                continue;
            }

            // Removing through the iterator avoids a ConcurrentModificationException. The other
            // maps for the same ID are cleared in the same step.
            if (minecraft.level.getEntity(entityId) == null) {
                iterator.remove();
                SYNCED_SETTINGS_JSON.remove(entityId);
                logMissingEntityPrune(entityId, ANIMATIONS.remove(entityId));
                INACTIVE_SETTINGS.remove(entityId);
            }
        }

        // A second pass catches signals for entities with no SETTINGS entry, such as entities
        // whose settings were inactive.
        ANIMATIONS.entrySet().removeIf(entry -> {
            if (minecraft.level.getEntity(entry.getKey()) != null) {
                return false;
            }
            logMissingEntityPrune(entry.getKey(), entry.getValue());
            return true;
        });
        INACTIVE_SETTINGS.removeIf(entityId -> !detachedPreview(entityId)
                && minecraft.level.getEntity(entityId) == null);
    }

    /**
     * Returns true only when the level changed and the caches were cleared. Both GeckoLib runtime
     * state and preview overrides are dropped too.
     */
    private static boolean switchLevel(Object level) {
        if (level == activeLevel) {
            return false;
        }

        // Entity IDs are local to a level, so all cached state is dropped on a level change.
        SETTINGS.clear();
        PREVIEW_SETTINGS.clear();
        SYNCED_SETTINGS_JSON.clear();
        if (!ANIMATIONS.isEmpty()) {
            NpcAnimationDiagnostics.log("CLIENT_LEVEL_CLEAR", "signals=" + ANIMATIONS.size());
        }
        ANIMATIONS.clear();
        GECKO_CONTROLLER_OBSERVED.clear();
        INACTIVE_SETTINGS.clear();
        GeckoLibCompat.clearRuntimeState();

        activeLevel = level;
        pruneCountdown = 0;
        return true;
    }

    /**
     * Null JSON is parsed as an empty object. Non-object JSON and parse failures fall back to
     * defaults, so callers always get a non-null settings value.
     */
    private static NpcModelSettings parse(String json) {
        try {
            JsonElement element = JsonParser.parseString(json == null ? "{}" : json);
            return element != null && element.isJsonObject()
                    ? NpcModelSettings.fromJson(element.getAsJsonObject())
                    : NpcModelSettings.defaults();
        } catch (RuntimeException ignored) {
            return NpcModelSettings.defaults();
        }
    }

    public record AnimationSignal(
            String provider,
            String clip,
            String playback,
            double speed,
            int startTick,
            int endTick,
            long sequence
    ) {
        /**
         * Convenience form with startTick 0, so animationTick measures from entity tick 0.
         */
        public AnimationSignal(String provider, String clip, String playback,
                double speed, int endTick, long sequence) {
            this(provider, clip, playback, speed, 0, endTick, sequence);
        }

        /**
         * Clip time is the ticks since start, floored at 0 and scaled by speed. With startTick
         * 150, speed 2 and current tick 160, this gives 20.
         */
        public double animationTick(double currentTick) {
            return Math.max(0.0D, currentTick - startTick) * speed;
        }
    }

    /**
     * Ticks elapsed since the server start time, or 0 when either clock is unknown. The result is
     * capped one past the duration, so a value greater than the duration marks an already-finished event.
     */
    static int synchronizedElapsedTicks(long clientGameTime, long serverStartGameTime, int durationTicks) {
        if (clientGameTime < 0L || serverStartGameTime < 0L) {
            return 0;
        }

        // A client clock behind the server start counts as 0 elapsed. Capping at duration + 1
        // keeps the cast to int in range and gives callers a single value that signals the event
        // has finished.
        long elapsed = Math.max(0L, clientGameTime - serverStartGameTime);
        return (int) Math.min(Math.max(1, durationTicks) + 1L, elapsed);
    }

    /**
     * Immutable copies, so callers cannot change internal state or see later changes.
     */
    static Map<Integer, NpcModelSettings> settingsSnapshot() {
        return Map.copyOf(SETTINGS);
    }

    static Set<Integer> animationEntityIds() {
        return Set.copyOf(ANIMATIONS.keySet());
    }

    public static void clearAnimation(int entityId) {
        AnimationSignal removed = ANIMATIONS.remove(entityId);
        if (removed != null) {
            boolean observed = GECKO_CONTROLLER_OBSERVED.remove(removed.sequence());
            NpcAnimationDiagnostics.log("CLIENT_CLEAR", "entityId=" + entityId + " clip="
                    + removed.clip() + " sequence=" + removed.sequence() + " controllerObserved=" + observed);
        }
    }

    /**
     * Logs only on the first report for a sequence, because add returns false for duplicates. Null
     * signals are ignored.
     */
    static void markGeckoControllerObserved(int entityId, AnimationSignal signal, String decision) {
        if (signal != null && GECKO_CONTROLLER_OBSERVED.add(signal.sequence())) {
            NpcAnimationDiagnostics.log("GECKO_CONTROLLER_OBSERVED", "entityId=" + entityId + " clip="
                    + signal.clip() + " sequence=" + signal.sequence() + " decision="
                    + (decision == null ? "" : decision));
        }
    }

    private static void logMissingEntityPrune(int entityId, AnimationSignal signal) {
        if (signal == null) {
            return;
        }
        boolean observed = GECKO_CONTROLLER_OBSERVED.remove(signal.sequence());
        NpcAnimationDiagnostics.log("CLIENT_PRUNE_ENTITY_MISSING", "entityId=" + entityId
                + " clip=" + signal.clip() + " sequence=" + signal.sequence()
                + " controllerObserved=" + observed);
    }

    private static String describeModel(NpcModelSettings settings) {
        if (settings == null) {
            return "settings_missing";
        }
        return "usesGecko=" + settings.usesGeckoLib()
                + ",provider=" + settings.provider
                + ",model=" + settings.model
                + ",animation=" + settings.animation;
    }
}
