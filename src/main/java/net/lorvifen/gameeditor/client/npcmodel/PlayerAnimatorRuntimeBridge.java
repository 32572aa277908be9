/*
 * Plays mob NPC animations through a dedicated layer that is added once to each mob's animation
 * stack. apply() finds the mob's layer, creating it on first use, then resolves the clip. For
 * provider "better_combat" it looks the clip up reflectively in Better Combat and falls back to
 * PAL resources; otherwise it uses PAL resources only. It triggers the clip on the layer's
 * controller only when the combined signature changes or nothing is playing. The layer map is
 * keyed by entity id, and stop, prune and clear keep it in step with the world. Every failure path
 * logs once per failure key and then returns quietly.
 */
package net.lorvifen.gameeditor.client.npcmodel;

import com.zigythebird.playeranim.animation.PlayerAnimResources;
import com.zigythebird.playeranimcore.animation.Animation;
import com.zigythebird.playeranimcore.animation.HumanoidAnimationController;
import com.zigythebird.playeranimcore.animation.layered.AnimationStack;
import com.zigythebird.playeranimcore.enums.PlayState;
import com.zigythebird.playeranimcore.molang.MolangLoader;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.lorvifen.gameeditor.LorvifenGameEditorMod;
import net.lorvifen.gameeditor.api.client.NpcActorClientRegistry;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;

public final class PlayerAnimatorRuntimeBridge implements PlayerAnimatorCompat.RuntimeBridge {
    /**
     * Priority passed to addAnimLayer for every layer this bridge creates.
     */
    private static final int DRM_LAYER_PRIORITY = 4_500;
    /**
     * Static and concurrent, so a failure key logged by any instance is never logged again for the
     * rest of the process.
     */
    private static final Set<String> REPORTED_FAILURES = ConcurrentHashMap.newKeySet();

    /**
     * One entry per entity id that has a live layer; entries leave only through prune, clear, or a
     * failed creation.
     */
    private final Map<Integer, LayerState> layers = new HashMap<>();

    @Override
    public void apply(LivingEntity entity, String provider, String animationId, double speed, String signature) {
        if (!(entity instanceof Mob mob)) {
            reportFailure("not_mob|" + entity.getClass().getName(),
                    "Player Animator target is not a Mob: " + entity.getClass().getName(), null);
            return;
        }
        // If createLayer fails it returns null, and computeIfAbsent then records nothing, so the
        // next apply for this entity tries the creation again.
        LayerState state = layers.computeIfAbsent(entity.getId(), ignored -> createLayer(mob));
        if (state == null) {
            layers.remove(entity.getId());
            return;
        }
        String resolvedAnimationId = animationId;
        Animation animation;
        // This path may replace a blank or "equipped_weapon" id with the current weapon's combo
        // step, so the id that was actually resolved is carried forward.
        if ("better_combat".equals(provider)) {
            ResolvedAnimation resolved = resolveBetterCombat(entity, state, animationId, signature);
            resolvedAnimationId = resolved.id();
            animation = resolved.animation();
        } else {
            animation = resolvePlayerAnimation(animationId);
        }
        if (animation == null) {
            reportFailure("missing_animation|" + provider + "|" + animationId,
                    "Animation was not found: provider=" + provider + " animation=" + animationId
                            + " entity=" + entity.getClass().getName(), null);
            // Stopping also clears the signature, so a later successful resolve triggers the clip
            // even when the caller's signature is unchanged.
            state.stop();
            return;
        }
        // Appending the resolved id restarts playback when the combo step changes under the same
        // caller signature, for example "s|attack_a" becoming "s|attack_b".
        String resolvedSignature = signature + "|" + resolvedAnimationId;
        // Speed is refreshed on every call, even when the running clip is kept.
        state.controller.speed = (float) clampSpeed(speed);
        // A changed signature restarts the animation.
        if (!resolvedSignature.equals(state.signature) || state.controller.getCurrentAnimation() == null) {
            // This also triggers when the controller reports no current animation.
            state.controller.triggerAnimation(animation);
            state.signature = resolvedSignature;
        }
    }

    @Override
    public void stop(int entityId) {
        LayerState state = layers.get(entityId);
        if (state != null) state.stop();
    }

    @Override
    public void prune(Set<Integer> liveEntityIds) {
        layers.entrySet().removeIf(entry -> {
            if (liveEntityIds != null && liveEntityIds.contains(entry.getKey())) return false;
            entry.getValue().detach();
            return true;
        });
    }

    @Override
    public void clear() {
        for (LayerState state : layers.values()) state.detach();
        layers.clear();
    }

    /**
     * Uses the AnimationStack that the NPC provider registered for this mob. Catching LinkageError
     * as well turns a missing or mismatched library class into a logged null instead of a crash.
     */
    private static LayerState createLayer(Mob mob) {
        try {
            Object stackValue = NpcActorClientRegistry.animationStack(mob);
            if (!(stackValue instanceof AnimationStack stack)) {
                throw new IllegalStateException("NPC provider has not registered a PAL animation stack");
            }
            Controller controller = new Controller();
            stack.addAnimLayer(DRM_LAYER_PRIORITY, controller);
            return new LayerState(stack, controller);
        } catch (LinkageError | RuntimeException exception) {
            reportFailure("layer|" + mob.getClass().getName(),
                    "Mob Player Animator layer creation failed for " + mob.getClass().getName(), exception);
            return null;
        }
    }

    /**
     * Blank or null ids yield null. A parse failure or a miss on the exact lookup falls through to
     * a case-insensitive scan of every entry, which matches either the full id or only its path.
     * So "Wave" matches an entry with path "wave" in any namespace, and the first match in map
     * order wins.
     */
    private static Animation resolvePlayerAnimation(String animationId) {
        String clean = animationId == null ? "" : animationId.trim();
        if (clean.isBlank()) return null;
        try {
            Optional<?> exact = PlayerAnimResources.getAnimationOptional(Identifier.parse(clean));
            if (exact.orElse(null) instanceof Animation animation) return animation;
        } catch (RuntimeException ignored) {}
        for (Map.Entry<Identifier, ?> entry : PlayerAnimResources.getAnimations().entrySet()) {
            if (!entry.getKey().toString().equalsIgnoreCase(clean) && !entry.getKey().getPath().equalsIgnoreCase(clean)) continue;
            if (entry.getValue() instanceof Animation animation) return animation;
        }
        return null;
    }

    /**
     * Returns the requested id even when no animation was found, so the caller can report it.
     */
    private static ResolvedAnimation resolveBetterCombat(LivingEntity entity, LayerState state, String animationId, String signature) {
        String requested = animationId == null ? "" : animationId.trim();
        if (requested.isBlank() || "equipped_weapon".equalsIgnoreCase(requested)) {
            requested = equippedWeaponAnimation(entity, state, signature);
        }
        return new ResolvedAnimation(requested, betterCombatAnimation(requested));
    }

    /**
     * Reads the main-hand item's attacks through Better Combat's WeaponRegistry by reflection. Any
     * reflective or runtime failure, or an empty attack list, yields "". The combo index advances
     * once per new signature and wraps. With 3 attacks and index -1, signature "a" gives step 0,
     * repeating "a" stays on 0, then "b" gives 1, "c" gives 2 and "d" gives 0.
     */
    private static String equippedWeaponAnimation(LivingEntity entity, LayerState state, String signature) {
        try {
            Class<?> registryClass = Class.forName("net.bettercombat.logic.WeaponRegistry");
            Method getAttributes = registryClass.getMethod("getAttributes", ItemStack.class);
            Object attributes = getAttributes.invoke(null, entity.getMainHandItem());
            Object attacks = attributes == null ? null : attributes.getClass().getMethod("attacks").invoke(attributes);
            int count = attacks == null ? 0 : Array.getLength(attacks);
            if (count < 1) return "";
            if (!signature.equals(state.comboSignature)) {
                state.comboIndex = Math.floorMod(state.comboIndex + 1, count);
                state.comboSignature = signature;
            }
            // The index is wrapped again because a weapon swap under the same signature can leave
            // it past the new list, for example index 4 with 3 attacks becomes 1.
            Object attack = Array.get(attacks, Math.floorMod(state.comboIndex, count));
            Object animation = attack == null ? null : attack.getClass().getMethod("animation").invoke(attack);
            return animation == null ? "" : String.valueOf(animation);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return "";
        }
    }

    /**
     * Tries an exact key in Better Combat's animation map, then a case-insensitive key match. It
     * falls back to PAL resources when the registry cannot be reached or holds no match.
     */
    private static Animation betterCombatAnimation(String animationId) {
        if (animationId == null || animationId.isBlank()) return null;
        try {
            Class<?> registryClass = Class.forName("net.bettercombat.client.animation.AnimationRegistry");
            Field animationsField = registryClass.getField("animations");
            Object value = animationsField.get(null);
            if (value instanceof Map<?, ?> animations) {
                Object directValue = animations.get(animationId);
                if (directValue instanceof Animation animation) return animation;
                for (Map.Entry<?, ?> entry : animations.entrySet()) {
                    if (String.valueOf(entry.getKey()).equalsIgnoreCase(animationId)
                            && entry.getValue() instanceof Animation animation) return animation;
                }
            } else {
                return null;
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // Better Combat is optional; PAL resources remain the fallback source.
        }
        return resolvePlayerAnimation(animationId);
    }

    /**
     * Limits speed to the range 0 to 32, and NaN or infinite speeds become 1.0. For example, 40
     * becomes 32 and -2 becomes 0.
     */
    private static double clampSpeed(double value) {
        return Double.isFinite(value) ? Math.max(0.0, Math.min(32.0, value)) : 1.0;
    }

    /**
     * Set.add returns false for a key already seen, which keeps each key to a single log line.
     * When an exception is given, its simple class name and message are appended.
     */
    private static void reportFailure(String key, String message, Throwable throwable) {
        if (!REPORTED_FAILURES.add(key)) return;
        String detail = throwable == null ? "" : " (" + throwable.getClass().getSimpleName()
                + ": " + throwable.getMessage() + ")";
        LorvifenGameEditorMod.log("[DRM NPC animation] " + message + detail);
    }

    /**
     * Per-entity state; signature is the last triggered key, and an empty signature means nothing
     * was triggered since the last stop.
     */
    private static final class LayerState {
        private final AnimationStack stack;
        private final Controller controller;
        private String signature = "";
        private String comboSignature = "";
        /**
         * Starting at -1 makes the first advance land on attack 0.
         */
        private int comboIndex = -1;

        private LayerState(AnimationStack stack, Controller controller) {
            this.stack = stack;
            this.controller = controller;
        }

        /**
         * Combo progress is kept, so a stopped mob resumes its combo where it left off.
         */
        private void stop() {
            controller.stop();
            signature = "";
        }

        /**
         * Callers drop the state from the map right after detaching, because its controller is no
         * longer in the stack.
         */
        private void detach() {
            stop();
            stack.removeLayer(controller);
        }
    }

    /**
     * The speed field is written by apply, and getAnimationSpeed exposes it.
     */
    private static final class Controller extends HumanoidAnimationController {
        float speed = 1.0F;

        Controller() {
            // The state handler returns PlayState.STOP on every call; in this bridge, playback is
            // started only through triggerAnimation in apply.
            super((controller, animationTime, animatable) -> PlayState.STOP, MolangLoader::createNewEngine);
        }

        public float getAnimationSpeed() { return speed; }
    }

    /**
     * The animation may be null while id still holds the requested or derived id.
     */
    private record ResolvedAnimation(String id, Animation animation) {}
}
