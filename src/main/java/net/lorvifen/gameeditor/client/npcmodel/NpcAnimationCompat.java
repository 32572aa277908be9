/*
 * Each client tick, gathers entities that have settings or a pending animation signal in
 * NpcModelClientState, asks NpcBehaviorResolver for a decision, and routes the chosen binding
 * either to PlayerAnimatorCompat ("player_animator" or "better_combat") or to the NPC's model
 * proxy through ModdedEntityAnimationRegistry ("entity"). EntityPlaybackState, keyed by entity id,
 * holds the signature of the running entity clip so it is started only when that signature or the
 * proxy changes, and is then advanced tick by tick with loop, hold_last or once handling. Entities
 * not handled in a tick are pruned from both this map and PlayerAnimatorCompat.
 */
package net.lorvifen.gameeditor.client.npcmodel;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.lorvifen.gameeditor.api.client.ModdedEntityAnimationRegistry;
import net.lorvifen.gameeditor.npcmodel.ModdedEntityAnimationSupport;
import net.lorvifen.gameeditor.npcmodel.NpcAnimationBinding;
import net.lorvifen.gameeditor.npcmodel.NpcModelSettings;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Small client orchestration layer for the optional animation providers.
 *
 * <p>Each tick, resolves the active binding of every tracked NPC and routes it
 * either to the modded entity model or to PlayerAnimator.
 */
final class NpcAnimationCompat {
    /**
     * Entity-model playback per entity id; only entries for ids handled in the current tick
     * survive the prune at the end of clientTick.
     */
    private static final Map<Integer, EntityPlaybackState> ENTITY_PLAYBACKS = new HashMap<>();

    private NpcAnimationCompat() {}

    /**
     * With no client or level it returns early, so nothing is pruned until a level is back.
     */
    static void clientTick(Minecraft minecraft) {
        if (minecraft == null || minecraft.level == null) {
            return;
        }
        Map<Integer, NpcModelSettings> settingsByEntity = NpcModelClientState.settingsSnapshot();

        // Track entities that have settings or a pending animation signal.
        Set<Integer> trackedEntityIds = new HashSet<>(settingsByEntity.keySet());
        trackedEntityIds.addAll(NpcModelClientState.animationEntityIds());
        // Ids actually handled this tick; both prunes below keep only these.
        Set<Integer> live = new java.util.HashSet<>();
        for (int entityId : trackedEntityIds) {
            Entity value = minecraft.level.getEntity(entityId);
            if (!(value instanceof LivingEntity npc)) continue;
            // The signal is looked up against the NPC's own tickCount.
            NpcModelClientState.AnimationSignal signal =
                    NpcModelClientState.animation(entityId, npc.tickCount);
            NpcModelSettings settings = settingsByEntity.get(entityId);
            // Entities with neither settings nor signal are left out of live, so their playback is
            // pruned.
            if (settings == null && signal == null) continue;
            live.add(entityId);
            if (settings == null) settings = NpcModelSettings.defaults();
            NpcBehaviorResolver.Decision decision =
                    NpcBehaviorResolver.resolve(npc, settings, signal);
            // No decision or binding stops both kinds of playback for this NPC.
            if (decision == null || decision.binding() == null) {
                stopNonGecko(entityId);
                continue;
            }
            net.lorvifen.gameeditor.npcmodel.NpcAnimationBinding binding = decision.binding();
            String provider = binding.resolvedProvider(settings);
            // Any change in behavior, provider, clip, playback, speed or event token makes a new
            // signature, which restarts the clip.
            String signature = decision.behaviorId() + "|" + provider
                    + "|" + binding.clip + "|" + binding.playback + "|" + decision.speed()
                    + "|" + decision.eventToken();
            if ("player_animator".equals(provider) || "better_combat".equals(provider)) {
                // PlayerAnimator owns this NPC; drop any entity-model playback state.
                ENTITY_PLAYBACKS.remove(entityId);
                PlayerAnimatorCompat.apply(npc, provider, binding.clip, decision.speed(), signature);
            } else if ("entity".equals(provider)) {
                // The entity model owns this NPC; stop any PlayerAnimator playback.
                PlayerAnimatorCompat.stop(entityId);
                playEntityAnimation(npc, binding.clip, binding.playback, decision.speed(), signature);
            } else {
                stopNonGecko(entityId);
            }
        }
        ENTITY_PLAYBACKS.keySet().removeIf(id -> !live.contains(id));
        PlayerAnimatorCompat.prune(live);
    }

    /**
     * Drops both entity-model state and PlayerAnimator playback for one entity.
     */
    static void remove(int entityId) {
        ENTITY_PLAYBACKS.remove(entityId);
        PlayerAnimatorCompat.stop(entityId);
    }

    static void clear() {
        ENTITY_PLAYBACKS.clear();
        PlayerAnimatorCompat.clear();
    }

    private static void stopNonGecko(int entityId) {
        ENTITY_PLAYBACKS.remove(entityId);
        PlayerAnimatorCompat.stop(entityId);
    }

    /**
     * No model proxy means no state is kept. The same proxy instance and signature continue the
     * running clip; anything else starts it again and records its duration, with 0 when the start
     * failed.
     */
    private static void playEntityAnimation(
            LivingEntity npc,
            String animation,
            String playback,
            double speed,
            String signature) {
        int entityId = npc.getId();
        LivingEntity modelEntity = modelEntity(npc);
        if (modelEntity == null) {
            ENTITY_PLAYBACKS.remove(entityId);
            return;
        }
        // Keep the model proxy's age in step with the NPC.
        modelEntity.tickCount = npc.tickCount;
        EntityPlaybackState previous = ENTITY_PLAYBACKS.get(entityId);
        if (previous != null
                && previous.modelEntity == modelEntity
                && signature.equals(previous.signature)) {
            // A failed start stays idle until the signature or proxy changes, since nothing here
            // retries it.
            if (previous.started) {
                if (!"once".equals(previous.playback)) {
                    // Looping and held clips are re-asserted every tick.
                    ModdedEntityAnimationRegistry.maintain(
                            npc,
                            previous.modelEntity,
                            previous.animation,
                            previous.playback,
                            speed);
                }
                advanceEntityAnimation(npc, previous, speed);
            }
            return;
        }
        boolean started = ModdedEntityAnimationRegistry.play(
                npc, modelEntity, animation, playback, speed);
        // A duration of 0 disables every end-of-clip check in advanceEntityAnimation.
        int duration = started
                ? ModdedEntityAnimationSupport.animationDurationTicks(modelEntity)
                : 0;
        ENTITY_PLAYBACKS.put(
                entityId,
                new EntityPlaybackState(
                        signature, animation, playback, modelEntity, started, duration));
    }

    /**
     * Checks the clip's position before and after ticking it; a negative tick or no known duration
     * skips the checks. With durationTicks 20: loop restarts at tick 20, hold_last pins tick 19,
     * and once stops ticking at 20 and clamps any overshoot back to 20.
     */
    private static void advanceEntityAnimation(
            LivingEntity npc,
            EntityPlaybackState state,
            double speed) {
        int tick = ModdedEntityAnimationSupport.animationTick(state.modelEntity);
        if (state.durationTicks > 0 && tick >= 0) {
            if ("loop".equals(state.playback) && tick >= state.durationTicks) {
                restartEntityAnimation(npc, state, speed);
                return;
            }
            if ("hold_last".equals(state.playback) && tick >= state.durationTicks - 1) {
                ModdedEntityAnimationSupport.setAnimationTick(
                        state.modelEntity, state.durationTicks - 1);
                return;
            }
            if ("once".equals(state.playback) && tick >= state.durationTicks) return;
        }
        // The tick is read again after advancing, because one step can cross the end.
        ModdedEntityAnimationSupport.tick(state.modelEntity, speed);
        int advanced = ModdedEntityAnimationSupport.animationTick(state.modelEntity);
        if (state.durationTicks <= 0 || advanced < 0) return;
        if ("loop".equals(state.playback) && advanced >= state.durationTicks) {
            restartEntityAnimation(npc, state, speed);
        } else if ("hold_last".equals(state.playback) && advanced >= state.durationTicks - 1) {
            ModdedEntityAnimationSupport.setAnimationTick(
                    state.modelEntity, state.durationTicks - 1);
        } else if ("once".equals(state.playback) && advanced > state.durationTicks) {
            ModdedEntityAnimationSupport.setAnimationTick(
                    state.modelEntity, state.durationTicks);
        }
    }

    /**
     * Replays the clip in place; a non-positive new duration keeps the old one, and a failed play
     * sets started to false so later ticks leave the clip alone.
     */
    private static void restartEntityAnimation(
            LivingEntity npc,
            EntityPlaybackState state,
            double speed) {
        state.started = ModdedEntityAnimationRegistry.play(
                npc, state.modelEntity, state.animation, state.playback, speed);
        if (state.started) {
            int duration = ModdedEntityAnimationSupport.animationDurationTicks(
                    state.modelEntity);
            if (duration > 0) state.durationTicks = duration;
        }
    }

    /**
     * Unlike the lookup in NpcAnimationClientRuntime, nothing is cached, the getEntity parameter
     * must accept the NPC's class, and a result that is not a LivingEntity gives null.
     */
    private static LivingEntity modelEntity(LivingEntity npc) {
        try {
            Field field = findField(npc.getClass(), "modelData");
            Object modelData = field == null ? null : field.get(npc);
            if (modelData == null) return null;
            for (Method method : modelData.getClass().getMethods()) {
                if ("getEntity".equals(method.getName())
                        && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isAssignableFrom(npc.getClass())) {
                    Object value = method.invoke(modelData, npc);
                    return value instanceof LivingEntity living ? living : null;
                }
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // Keep arbitrary model-addon failures local to this one NPC.
        }
        return null;
    }

    /**
     * Walks the superclass chain until a declared field with this name is found, made accessible,
     * or the chain ends.
     */
    private static Field findField(Class<?> type, String name) {
        Class<?> current = type;
        while (current != null) {
            try {
                Field field = current.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            }
        }
        return null;
    }

    /**
     * started and durationTicks are mutable because restartEntityAnimation updates them in place;
     * the other fields identify the playback and are fixed.
     */
    private static final class EntityPlaybackState {
        private final String signature;
        private final String animation;
        private final String playback;
        private final LivingEntity modelEntity;
        private boolean started;
        private int durationTicks;

        private EntityPlaybackState(
                String signature,
                String animation,
                String playback,
                LivingEntity modelEntity,
                boolean started,
                int durationTicks) {
            this.signature = signature;
            this.animation = animation;
            this.playback = playback;
            this.modelEntity = modelEntity;
            this.started = started;
            this.durationTicks = durationTicks;
        }
    }
}
