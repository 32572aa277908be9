/*
 * Keeps per-entity NPC model settings and timed animation signals sent by the server, and on each
 * client tick drives every loaded living entity from its active signal or, failing that, from a
 * binding picked by its current behavior. Only the "entity" provider is played here, through
 * ModdedEntityAnimationSupport on the entity's model proxy; other providers are just recorded.
 * register adds the tick listener once and bootstraps NpcModelClientState and GeckoLibCompat, and
 * the receive methods fill the maps and forward data to those two classes. ACTIVE remembers what
 * was last applied so a clip restarts only on change. Reflection lookups are cached per class,
 * misses included.
 */
package net.lorvifen.gameeditor.client.npcmodel;

import com.google.gson.JsonParser;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.lorvifen.gameeditor.npcmodel.ModdedEntityAnimationSupport;
import net.lorvifen.gameeditor.npcmodel.NpcAnimationBinding;
import net.lorvifen.gameeditor.npcmodel.NpcAnimationDiagnostics;
import net.lorvifen.gameeditor.npcmodel.NpcModelSettings;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Client-only multi-compat NPC animation driver and GeckoLib asset cache inbox. */
public final class NpcAnimationClientRuntime {

    /**
     * Parsed settings per entity id; an entry is removed when its JSON fails to parse, or on a
     * 200-tick boundary when the entity is not a loaded living entity.
     */
    private static final Map<Integer, NpcModelSettings> SETTINGS = new HashMap<>();
    /**
     * Server-pushed clips per entity id, valid until expiresAt in client game time; while present
     * they override behavior-based bindings.
     */
    private static final Map<Integer, Signal> SIGNALS = new HashMap<>();
    /**
     * Last provider, clip and signature applied per entity, compared in apply to decide whether to
     * start the clip again.
     */
    private static final Map<Integer, Active> ACTIVE = new HashMap<>();
    /**
     * Replaced as a whole, never mutated, so assetList callers can hold the returned list safely
     * across updates.
     */
    private static List<String> ASSET_LIST = List.of();
    /**
     * Reflection caches keyed by class (or class and name); an empty Optional records a failed
     * lookup so it is not retried each tick.
     */
    private static final Map<Class<?>, Optional<Field>> MODEL_DATA_FIELDS = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Optional<Method>> MODEL_ENTITY_METHODS = new ConcurrentHashMap<>();
    private static final Map<MethodKey, Optional<Method>> BOOLEAN_METHODS = new ConcurrentHashMap<>();
    private static boolean registered;

    private NpcAnimationClientRuntime() {}

    /**
     * The synchronized flag check makes repeated calls add the tick listener and bootstrap only
     * once.
     */
    public static synchronized void register() {
        if (registered) return;
        registered = true;
        NeoForge.EVENT_BUS.addListener(NpcAnimationClientRuntime::onClientTick);
        NpcModelClientState.bootstrap();
        GeckoLibCompat.bootstrap();
    }

    /**
     * A parse failure removes any earlier settings for this entity instead of leaving stale ones;
     * the raw JSON is forwarded to NpcModelClientState either way.
     */
    public static void receiveSettings(int entityId, String json) {
        try {
            SETTINGS.put(entityId, NpcModelSettings.fromJson(JsonParser.parseString(json).getAsJsonObject()));
        } catch (RuntimeException ignored) {
            SETTINGS.remove(entityId);
        }
        NpcModelClientState.receive(entityId, json);
    }

    /**
     * A null list becomes empty; otherwise an unmodifiable copy is kept, so later changes to the
     * caller's list have no effect.
     */
    public static void receiveAssetList(List<String> ids) { ASSET_LIST = ids == null ? List.of() : List.copyOf(ids); }
    public static List<String> assetList() { return ASSET_LIST; }
    public static void receiveAssetData(String id, String json) { GeckoLibCompat.receiveAsset(id, json); }
    public static void receiveAssetUnavailable(String id, int retryAfterMs) { GeckoLibCompat.receiveAssetUnavailable(id, retryAfterMs); }

    /**
     * Defaults playback to "once".
     */
    public static void receivePlay(int entityId, String provider, String animationId, double speed, int fade) {
        receivePlay(entityId, provider, animationId, "once", speed, fade);
    }

    public static void receivePlay(
            int entityId,
            String provider,
            String animationId,
            String playback,
            double speed,
            int fade) {
        // Passes -1 as the server start time.
        receivePlay(entityId, provider, animationId, playback, speed, fade, -1L);
    }

    public static void receivePlay(
            int entityId,
            String provider,
            String animationId,
            String playback,
            double speed,
            int fade,
            long serverGameTime) {
        NpcAnimationDiagnostics.log("CLIENT_ENTRY", "entityId=" + entityId
                + " provider=" + provider
                + " clip=" + animationId
                + " playback=" + playback
                + " speed=" + speed
                + " duration=" + fade
                + " serverStart=" + serverGameTime);
        // The fade argument is used as the clip length in ticks throughout, as the "duration"
        // label in the log shows.
        Minecraft minecraft = Minecraft.getInstance();
        long gameTime = minecraft.level == null ? 0L : minecraft.level.getGameTime();
        // Clamped to at least one tick, so a zero or negative value still gives a signal that
        // lasts one tick.
        int knownDuration = Math.max(1, fade);
        int expectedElapsed = NpcModelClientState.synchronizedElapsedTicks(
                minecraft.level == null ? -1L : minecraft.level.getGameTime(),
                serverGameTime,
                knownDuration);
        NpcModelClientState.signalAnimation(
                entityId,
                provider,
                animationId,
                playback,
                speed,
                knownDuration,
                serverGameTime);
        // When the clip would already have finished by now, it is dropped and the client state
        // cleared rather than started late.
        if (expectedElapsed > knownDuration) {
            SIGNALS.remove(entityId);
            NpcModelClientState.clearAnimation(entityId);
            return;
        }
        // Backdates the start by the elapsed ticks so a late packet stays in step; e.g. gameTime
        // 1000, elapsed 30, duration 100 gives startedAt 970 and expiresAt 1070, while a duration
        // of 900 is capped so expiry is at 970 + 600.
        long startedAt = gameTime - expectedElapsed;
        SIGNALS.put(entityId, new Signal(
                provider,
                animationId,
                speed,
                startedAt + Math.min(600, knownDuration),
                startedAt));
    }

    private static void onClientTick(ClientTickEvent.Post ignored) {
        tick(Minecraft.getInstance());
    }

    private static void tick(Minecraft minecraft) {
        // With no level loaded, all per-world state, including the asset list, is discarded.
        if (minecraft.level == null) { SETTINGS.clear(); SIGNALS.clear(); ACTIVE.clear(); ASSET_LIST = List.of(); return; }
        long now = minecraft.level.getGameTime();
        // Uses a strict comparison, so a signal still applies on the tick equal to expiresAt.
        SIGNALS.entrySet().removeIf(entry -> entry.getValue().expiresAt < now);
        // An explicit iterator is needed so stale entries can be removed during the loop.
        Iterator<Map.Entry<Integer, NpcModelSettings>> it = SETTINGS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, NpcModelSettings> entry = it.next();
            Entity entity = minecraft.level.getEntity(entry.getKey());
            if (!(entity instanceof LivingEntity living)) {
                // Every 200 ticks, drop settings for entities that are no longer loaded.
                if ((now % 200L) == 0L) { it.remove(); ACTIVE.remove(entry.getKey()); }
                continue;
            }
            // A signal takes priority over behavior; its signature carries startedAt, so a new
            // signal with the same clip still counts as a change and replays.
            Signal signal = SIGNALS.get(entry.getKey());
            if (signal != null) {
                apply(living, entry.getValue(), signal.provider, signal.animation, signal.speed,
                        "signal|" + signal.startedAt);
                continue;
            }
            NpcModelSettings settings = entry.getValue();
            String behavior = behavior(living);
            NpcAnimationBinding binding = settings.resolvedBehavior(behavior);
            // Clearing ACTIVE here makes the next non-empty binding count as changed and start
            // from the beginning.
            if (binding == null || binding.clip.isBlank()) {
                stop(living.getId());
                continue;
            }
            // The signature depends only on behavior and playback, so staying in e.g. "walk" keeps
            // it the same and the clip is not restarted every tick.
            apply(
                    living,
                    settings,
                    binding.resolvedProvider(settings),
                    binding.clip,
                    binding.speedMultiplier,
                    "behavior|" + behavior + "|" + binding.playback);
        }
        // Signals for entities without settings are still played, using default settings.
        for (Map.Entry<Integer, Signal> signal : SIGNALS.entrySet()) {
            if (SETTINGS.containsKey(signal.getKey())) continue;
            Entity entity = minecraft.level.getEntity(signal.getKey());
            if (entity instanceof LivingEntity living) {
                Signal value = signal.getValue();
                apply(
                        living,
                        NpcModelSettings.defaults(),
                        value.provider,
                        value.animation,
                        value.speed,
                        "signal|" + value.startedAt);
            }
        }
    }

    /**
     * A clip counts as changed when nothing is recorded or the signature, provider or clip
     * differs; for "entity" it is started only on change but ticked on every call, and for any
     * other provider only ACTIVE is updated.
     */
    private static void apply(
            LivingEntity npc,
            NpcModelSettings settings,
            String provider,
            String animation,
            double speed,
            String signature) {
        Active active = ACTIVE.get(npc.getId());
        boolean changed = active == null
                || !active.signature.equals(signature)
                || !active.provider.equals(provider)
                || !active.animation.equals(animation);
        if ("entity".equals(provider)) {
            Object modelEntity = modelEntity(npc);
            // Without a reachable model proxy the NPC itself is animated.
            if (modelEntity == null) modelEntity = npc;
            if (changed) ModdedEntityAnimationSupport.play(modelEntity, animation, speed);
            ModdedEntityAnimationSupport.tick(modelEntity, speed);
        }
        ACTIVE.put(npc.getId(), new Active(provider, animation, signature));
    }

    private static void stop(int entityId) {
        ACTIVE.remove(entityId);
    }

    /**
     * Checks run in priority order: death, hurt, attack, movement, idle. A squared horizontal
     * speed above 0.0004 means more than 0.02 blocks per tick.
     */
    private static String behavior(LivingEntity npc) {
        if (npc.isDeadOrDying()) return "death";
        if (npc.hurtTime > 0) return "hurt";
        // Uses a public no-argument isAttacking method if the entity class has one; without it
        // this check is false.
        if (booleanMethod(npc, "isAttacking")) return "attack";
        double horizontal = npc.getDeltaMovement().horizontalDistanceSqr();
        if (horizontal > 0.0004D) return npc.isSprinting() ? "sprint" : "walk";
        return "idle";
    }

    /**
     * Reads a field named modelData from the NPC's class or a superclass, then calls the first
     * public one-argument getEntity on its value with the NPC; any reflection or runtime failure
     * yields null.
     */
    private static Object modelEntity(LivingEntity npc) {
        try {
            Field data = MODEL_DATA_FIELDS.computeIfAbsent(
                    npc.getClass(), type -> Optional.ofNullable(findField(type, "modelData"))).orElse(null);
            Object modelData = data == null ? null : data.get(npc);
            if (modelData == null) return null;
            Method method = MODEL_ENTITY_METHODS.computeIfAbsent(modelData.getClass(), type -> {
                for (Method candidate : type.getMethods()) {
                    if (candidate.getName().equals("getEntity")
                            && candidate.getParameterCount() == 1) return Optional.of(candidate);
                }
                return Optional.empty();
            }).orElse(null);
            return method == null ? null : method.invoke(modelData, npc);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Results that are not Boolean, including null, count as false, as does a missing method or
     * one that throws.
     */
    private static boolean booleanMethod(Object target, String name) {
        try {
            MethodKey key = new MethodKey(target.getClass(), name);
            Method method = BOOLEAN_METHODS.computeIfAbsent(key, candidate -> {
                try { return Optional.of(candidate.type.getMethod(candidate.name)); }
                catch (ReflectiveOperationException | RuntimeException ignored) { return Optional.empty(); }
            }).orElse(null);
            if (method == null) return false;
            Object value = method.invoke(target);
            return value instanceof Boolean bool && bool;
        } catch (ReflectiveOperationException | RuntimeException ignored) { return false; }
    }

    /**
     * Walks up the superclass chain and returns the first declared match made accessible, or null
     * once Object's parent is passed.
     */
    private static Field findField(Class<?> type, String name) {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            try {
                Field field = current.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
            }
        }
        return null;
    }

    /**
     * Both times are client game ticks; startedAt also makes each signal's signature unique.
     */
    private record Signal(String provider, String animation, double speed, long expiresAt, long startedAt) {}
    private record Active(String provider, String animation, String signature) {}
    private record MethodKey(Class<?> type, String name) {}
}
