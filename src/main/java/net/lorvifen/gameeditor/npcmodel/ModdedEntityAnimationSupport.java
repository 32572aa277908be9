/*
 * Finds, starts and keeps running animations on arbitrary entity objects through reflection alone,
 * so no animation library has to be present when this compiles. collect gathers candidate IDs from
 * name-returning methods, setter-compatible fields, AnimationState fields, GeckoLib RawAnimation
 * fields, controller trigger maps and abilities. play tries a fixed chain of strategies and stops
 * at the first that succeeds; maintain re-applies a looping or holding playback without restarting
 * it, and tick advances animation states and an integer animation tick. Per-entity fractional tick
 * progress lives in TICK_REMAINDERS and is reset on every successful play. Reflective failures
 * never propagate: they become false, null or a skipped candidate.
 */
package net.lorvifen.gameeditor.npcmodel;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.lorvifen.gameeditor.LorvifenGameEditorMod;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

/**
 * Runtime bridge for Minecraft animation states, GeckoLib controller clips and triggers,
 * string animation methods and object-field animation setters (Lionfish/LLibrary style).
 */
public final class ModdedEntityAnimationSupport {
    private static final String MINECRAFT_ANIMATION_STATE = "net.minecraft.world.entity.AnimationState";
    private static final String GECKOLIB_RAW_ANIMATION = "software.bernie.geckolib.animation.RawAnimation";
    /**
     * Weak keys let an entity's leftover fraction vanish once the entity is garbage collected;
     * read-modify-write sequences still lock the map explicitly, because the synchronized wrapper
     * only makes single calls atomic.
     */
    private static final Map<Object, Double> TICK_REMAINDERS = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Holds "entityClass|animation" keys so each unsupported request is logged at most once.
     */
    private static final Set<String> REPORTED_FAILURES = ConcurrentHashMap.newKeySet();
    /**
     * Caps how many distinct failure keys are recorded, which bounds the log output and the set's
     * memory.
     */
    private static final int MAX_REPORTED_FAILURES = 256;

    private ModdedEntityAnimationSupport() {}

    /**
     * A null entity yields an empty list; otherwise duplicates are dropped by the set and the
     * result is sorted case-insensitively, so "Walk" and "walk" both survive but sit next to each
     * other.
     */
    public static List<String> animations(Object entity) {
        if (entity == null) {
            return List.of();
        }
        Set<String> result = new LinkedHashSet<>();
        collect(entity, result);
        List<String> sorted = new ArrayList<>(result);
        sorted.sort(java.lang.String.CASE_INSENSITIVE_ORDER);
        return List.copyOf(sorted);
    }

    /**
     * Appends to the caller's set rather than replacing it, and the final filter also removes any
     * unusable entries the caller put in beforehand.
     */
    public static void collect(Object entity, Set<String> output) {
        if (entity == null || output == null) {
            return;
        }
        // Each of the three public no-argument methods is tried separately, so an exception from
        // one name does not stop the others.
        for (String methodName : new String[] {"getAnimationNames", "getAnimations", "animations"}) {
            try {
                Method method = entity.getClass().getMethod(methodName);
                if (method.getParameterCount() != 0) {
                    continue;
                }
                Object value = method.invoke(entity);
                // Only Iterable or array results are read; any other return value is ignored.
                if (value instanceof Iterable<?> iterable) {
                    for (Object item : iterable) addValueName(entity, item, output);
                } else if (value != null && value.getClass().isArray()) {
                    for (int i = 0; i < Array.getLength(value); i++) {
                        addValueName(entity, Array.get(value, i), output);
                    }
                }
            } catch (ReflectiveOperationException | RuntimeException ignored) {}
        }
        // Every field whose type fits a public single-argument, non-String setAnimation
        // contributes its normalized name, e.g. field IDLE_ANIMATION gives "idle_animation";
        // repeated setters add the same names again, which the set absorbs.
        for (Method setter : animationSetters(entity.getClass())) {
            Class<?> animationType = setter.getParameterTypes()[0];
            for (Field field : fields(entity.getClass())) {
                if (!animationType.isAssignableFrom(field.getType())) continue;
                String name = stableFieldName(field);
                if (!name.isBlank()) output.add(name);
            }
        }
        collectAnimationStates(entity, output);
        collectRawAnimations(entity, output);
        collectGeckoTriggers(entity, output);
        collectAbilities(entity, output);
        // Runs last so every source, including ability and trigger IDs, passes the same whitespace
        // and object-identity filter.
        output.removeIf(id -> !isUsableAnimationId(id));
    }

    /**
     * Defaults the playback policy to "once".
     */
    public static boolean play(Object entity, String animation, double speed) {
        return play(entity, animation, "once", speed);
    }

    /**
     * Order of attempts: abilities, vanilla AnimationState fields, GeckoLib controllers with
     * reset, a "controller#trigger" triggerAnim call, string-taking methods, then object-valued
     * fields passed to setAnimation. Speed is applied before any attempt, so it changes even when
     * nothing matches.
     */
    public static boolean play(Object entity, String animation, String playback, double speed) {
        if (entity == null || animation == null || animation.isBlank()) return false;
        applySpeed(entity, speed);
        String requested = animation.trim();
        String policy = normalizePlayback(playback);
        if (playAbility(entity, requested, speed)) {
            // Every success path calls markStarted so the accumulated fractional tick and the
            // entity's animation tick restart from zero.
            markStarted(entity);
            return true;
        }
        if (playAnimationState(entity, requested)) {
            markStarted(entity);
            return true;
        }
        if (playGeckoController(entity, requested, policy, speed, true)) {
            markStarted(entity);
            return true;
        }
        // The '#' must split two non-empty parts: "attack#swing" calls triggerAnim("attack",
        // "swing"), while "#swing" or "attack#" skip this step.
        int separator = requested.indexOf('#');
        if (separator > 0 && separator < requested.length() - 1
                && invoke(entity, "triggerAnim", new Class[] {String.class, String.class},
                requested.substring(0, separator), requested.substring(separator + 1))) {
            markStarted(entity);
            return true;
        }
        // invoke counts a void return or true as success; a false return moves on to the next
        // method name.
        for (String method : new String[] {"playAnimation", "triggerAnimation", "setAnimation", "triggerAnim"}) {
            if (invoke(entity, method, new Class[] {String.class}, requested)) {
                markStarted(entity);
                return true;
            }
        }

        // Matching is on normalized names, so a request "Idle Animation" becomes "idle_animation"
        // and selects a field named IDLE_ANIMATION.
        String normalized = normalizeName(requested);
        for (Method setter : animationSetters(entity.getClass())) {
            Class<?> animationType = setter.getParameterTypes()[0];
            for (Field field : fields(entity.getClass())) {
                if (!animationType.isAssignableFrom(field.getType())
                        || !normalizeName(field.getName()).equals(normalized)) {
                    continue;
                }
                try {
                    // Static fields are read with a null owner; instance fields are read from the
                    // entity.
                    Object owner = Modifier.isStatic(field.getModifiers()) ? null : entity;
                    Object value = field.get(owner);
                    // A null field value is skipped so another matching field or setter can still
                    // succeed.
                    if (value == null) continue;
                    setter.invoke(entity, value);
                    markStarted(entity);
                    return true;
                } catch (ReflectiveOperationException | RuntimeException ignored) {}
            }
        }
        // Reached only after every strategy has failed.
        reportUnsupported(entity, requested);
        return false;
    }

    /**
     * Called repeatedly to keep a non-one-shot animation active; a "once" policy returns false
     * straight away so one-shot clips are never re-applied. markStarted is not called here, so
     * running progress is kept.
     */
    public static boolean maintain(Object entity, String animation, String playback, double speed) {
        if (entity == null || animation == null || animation.isBlank()) return false;
        String policy = normalizePlayback(playback);
        if ("once".equals(policy)) return false;
        applySpeed(entity, speed);
        String requested = animation.trim();
        // AnimationState first, then the getAnimation/setAnimation pair, then GeckoLib without
        // forcing a reset.
        if (maintainAnimationState(entity, requested)) return true;
        if (maintainObjectAnimation(entity, requested, policy)) return true;
        return playGeckoController(entity, requested, policy, speed, false);
    }

    public static void tick(Object entity, double speed) {
        if (entity == null) return;
        // Speed is clamped to 0..32 and a NaN or infinite value falls back to 1.0, the same rule
        // applySpeed uses.
        double clamped = Double.isFinite(speed) ? Math.max(0.0, Math.min(32.0, speed)) : 1.0;
        tickAnimationStates(entity, clamped);
        // AnimationState fields advance even when the entity has no animation-tick accessor pair.
        Method getter = publicMethod(entity.getClass(), "getAnimationTick");
        Method setter = publicMethod(entity.getClass(), "setAnimationTick", int.class);
        if (getter == null || setter == null) return;

        double remainder;
        // The read and the write of the remainder must happen under one lock; the synchronized
        // map's own monitor is the map itself, so this also excludes its other calls.
        synchronized (TICK_REMAINDERS) {
            remainder = TICK_REMAINDERS.getOrDefault(entity, 0.0) + clamped;
            // Only the fractional part is kept: at speed 0.4 the remainders run 0.4, 0.8, then 1.2
            // gives one step and stores 0.2.
            TICK_REMAINDERS.put(entity, remainder - Math.floor(remainder));
        }
        int steps = (int) Math.floor(remainder);
        // At speed 0, or while the fraction is below one, the entity's tick is left alone.
        if (steps <= 0) return;
        try {
            Object value = getter.invoke(entity);
            // A non-Number getter result is ignored rather than converted.
            if (value instanceof Number number) setter.invoke(entity, number.intValue() + steps);
        } catch (ReflectiveOperationException | RuntimeException ignored) {}
    }

    /**
     * Chains getAnimation then getDuration; a missing method or null at either step yields 0, and
     * negative durations are clamped to 0.
     */
    public static int animationDurationTicks(Object entity) {
        Object animation = callNoArg(entity, "getAnimation");
        Object duration = callNoArg(animation, "getDuration");
        return duration instanceof Number number ? Math.max(0, number.intValue()) : 0;
    }

    /**
     * Returns -1 when the entity has no public getAnimationTick or it returns a non-number.
     */
    public static int animationTick(Object entity) {
        Object value = callNoArg(entity, "getAnimationTick");
        return value instanceof Number number ? number.intValue() : -1;
    }

    /**
     * Negative ticks are raised to 0 before the call; the result is false for a null entity or a
     * missing setter.
     */
    public static boolean setAnimationTick(Object entity, int tick) {
        return entity != null && invoke(entity, "setAnimationTick", new Class[] {int.class}, Math.max(0, tick));
    }

    /**
     * The age passed is the entity's tickCount for a Minecraft Entity and 0 otherwise; updateTime
     * is tried first and the second name only if that call fails.
     */
    private static void tickAnimationStates(Object entity, double speed) {
        float age = entity instanceof Entity typed ? typed.tickCount : 0.0F;
        for (Field field : fields(entity.getClass())) {
            if (!MINECRAFT_ANIMATION_STATE.equals(field.getType().getName())) continue;
            try {
                Object state = field.get(Modifier.isStatic(field.getModifiers()) ? null : entity);
                if (state != null) {
                    invokeAny(state, new String[] {"updateTime", "m_216974_"},
                            new Class[] {float.class, float.class}, age, (float) speed);
                }
            } catch (IllegalAccessException | RuntimeException ignored) {}
        }
    }

    /**
     * Rejects null, blank, whitespace-containing strings and strings ending in '@' plus hex
     * digits, such as "Foo@1a2b".
     */
    public static boolean isUsableAnimationId(String value) {
        return value != null && !value.isBlank()
                && !containsWhitespace(value) && !looksLikeObjectIdentity(value);
    }

    /**
     * Text values and Identifiers are added as they are; any other value is named after the entity
     * field that holds that exact instance, and only failing that by its own text.
     */
    private static void addValueName(Object entity, Object value, Set<String> output) {
        if (value == null) return;
        if (value instanceof CharSequence || value instanceof Identifier) {
            output.add(java.lang.String.valueOf(value));
            return;
        }
        // Type compatibility in either direction narrows the fields before any value is read.
        for (Field field : fields(entity.getClass())) {
            if (!field.getType().isAssignableFrom(value.getClass())
                    && !value.getClass().isAssignableFrom(field.getType())) {
                continue;
            }
            try {
                Object owner = Modifier.isStatic(field.getModifiers()) ? null : entity;
                // Identity comparison, so an equal but distinct object does not borrow the field's
                // name.
                if (field.get(owner) != value) continue;
                String name = stableFieldName(field);
                if (!name.isBlank()) output.add(name);
                // Stops at the first holding field even when its name was blanked, so a "none"
                // constant is dropped instead of falling back to its text.
                return;
            } catch (IllegalAccessException | RuntimeException ignored) {}
        }
        // Skip values whose text is only an object identity.
        String text = java.lang.String.valueOf(value);
        if (!looksLikeObjectIdentity(text) && !containsWhitespace(text)) output.add(text);
    }

    /**
     * Names come from the field declarations alone, so states whose field is null are still
     * listed, although play skips them.
     */
    private static void collectAnimationStates(Object entity, Set<String> output) {
        for (Field field : fields(entity.getClass())) {
            if (!MINECRAFT_ANIMATION_STATE.equals(field.getType().getName())) continue;
            String name = animationStateName(field);
            if (!name.isBlank()) output.add(name);
        }
    }

    /**
     * Reads each GeckoLib RawAnimation field and lists the animation names of its stages.
     */
    private static void collectRawAnimations(Object entity, Set<String> output) {
        for (Field field : fields(entity.getClass())) {
            if (!GECKOLIB_RAW_ANIMATION.equals(field.getType().getName())) continue;
            try {
                Object owner = Modifier.isStatic(field.getModifiers()) ? null : entity;
                addRawAnimationNames(field.get(owner), output);
            } catch (IllegalAccessException | RuntimeException ignored) {}
        }
    }

    /**
     * Lists "controllerName#triggerKey" entries from each controller's triggerableAnimations map,
     * found by name anywhere in its class hierarchy; a missing field or non-map value contributes
     * nothing.
     */
    private static void collectGeckoTriggers(Object entity, Set<String> output) {
        for (Map.Entry<String, Object> controller : geckoControllers(entity).entrySet()) {
            Field triggers = findField(controller.getValue().getClass(), "triggerableAnimations");
            if (triggers == null) continue;
            try {
                Object value = triggers.get(controller.getValue());
                if (value instanceof Map<?, ?> map) {
                    for (Object key : map.keySet()) {
                        if (key != null) output.add(controller.getKey() + "#" + key);
                    }
                }
            } catch (IllegalAccessException | RuntimeException ignored) {}
        }
    }

    /**
     * Entries take the form "ability#name"; only the bare name is checked before the prefix is
     * added.
     */
    private static void collectAbilities(Object entity, Set<String> output) {
        Object abilities = callNoArg(entity, "getAbilities");
        if (abilities == null || !abilities.getClass().isArray()) return;
        for (int index = 0; index < Array.getLength(abilities); index++) {
            Object name = callNoArg(Array.get(abilities, index), "getName");
            if (name != null && isUsableAnimationId(java.lang.String.valueOf(name))) {
                output.add("ability#" + name);
            }
        }
    }

    /**
     * A null argument or a non-Iterable stage list ends here because callNoArg returns null or the
     * pattern check fails.
     */
    private static void addRawAnimationNames(Object rawAnimation, Set<String> output) {
        Object stages = callNoArg(rawAnimation, "getAnimationStages");
        if (!(stages instanceof Iterable<?> iterable)) return;
        for (Object stage : iterable) {
            Object name = callNoArg(stage, "animationName");
            if (name != null && isUsableAnimationId(java.lang.String.valueOf(name))) {
                output.add(java.lang.String.valueOf(name));
            }
        }
    }

    /**
     * Matches on the field name with its animation-state suffix stripped and starts the state at
     * the entity's current tickCount.
     */
    private static boolean playAnimationState(Object entity, String requested) {
        String normalized = normalizeName(requested);
        for (Field field : fields(entity.getClass())) {
            if (!MINECRAFT_ANIMATION_STATE.equals(field.getType().getName())
                    || !animationStateName(field).equals(normalized)) continue;
            try {
                Object state = field.get(Modifier.isStatic(field.getModifiers()) ? null : entity);
                if (state == null) continue;
                // The entity's own stopAllAnimationStates runs if it exists; the explicit pass
                // that follows stops every other state field anyway, so either way only the
                // selected state keeps running.
                invoke(entity, "stopAllAnimationStates", new Class[0]);
                stopAnimationStatesExcept(entity, state);
                int tick = entity instanceof Entity typed ? typed.tickCount : 0;
                // If neither start name can be called, the loop moves to the next matching field
                // instead of giving up.
                if (!invokeAny(state, new String[] {"start", "m_216982_"}, new Class[] {int.class}, tick)) {
                    continue;
                }
                return true;
            } catch (IllegalAccessException | RuntimeException ignored) {}
        }
        return false;
    }

    /**
     * Stops every non-matching state on each call; if several fields match, the last non-null one
     * wins.
     */
    private static boolean maintainAnimationState(Object entity, String requested) {
        String normalized = normalizeName(requested);
        Object selected = null;
        for (Field field : fields(entity.getClass())) {
            if (!MINECRAFT_ANIMATION_STATE.equals(field.getType().getName())) continue;
            try {
                Object state = field.get(Modifier.isStatic(field.getModifiers()) ? null : entity);
                if (state == null) continue;
                if (animationStateName(field).equals(normalized)) selected = state;
                else stopAnimationState(state);
            } catch (IllegalAccessException | RuntimeException ignored) {}
        }
        if (selected == null) return false;
        Object started = callNoArg(selected, "isStarted");
        // Falls back to the second method name when isStarted is missing or returns something
        // other than a Boolean.
        if (!(started instanceof Boolean)) started = callNoArg(selected, "m_216984_");
        // The state is started only when it is not already running, so an ongoing loop keeps its
        // elapsed time.
        if (!Boolean.TRUE.equals(started)) {
            int tick = entity instanceof Entity typed ? typed.tickCount : 0;
            invokeAny(selected, new String[] {"start", "m_216982_"}, new Class[] {int.class}, tick);
        }
        return true;
    }

    /**
     * States are compared by identity, so two fields holding the same state object both spare it.
     */
    private static void stopAnimationStatesExcept(Object entity, Object selected) {
        for (Field field : fields(entity.getClass())) {
            if (!MINECRAFT_ANIMATION_STATE.equals(field.getType().getName())) continue;
            try {
                Object state = field.get(Modifier.isStatic(field.getModifiers()) ? null : entity);
                if (state != null && state != selected) stopAnimationState(state);
            } catch (IllegalAccessException | RuntimeException ignored) {}
        }
    }

    /**
     * Returns false when there is no public getAnimation or it throws, leaving the GeckoLib path
     * to try.
     */
    private static boolean maintainObjectAnimation(Object entity, String requested, String playback) {
        Method getter = publicMethod(entity.getClass(), "getAnimation");
        if (getter == null) return false;
        Object current;
        try {
            current = getter.invoke(entity);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
        String normalized = normalizeName(requested);
        for (Method setter : animationSetters(entity.getClass())) {
            Class<?> animationType = setter.getParameterTypes()[0];
            for (Field field : fields(entity.getClass())) {
                if (!animationType.isAssignableFrom(field.getType())
                        || !normalizeName(field.getName()).equals(normalized)) continue;
                try {
                    Object owner = Modifier.isStatic(field.getModifiers()) ? null : entity;
                    Object selected = field.get(owner);
                    if (selected == null) continue;
                    // If the requested value is already current (same instance or equal), nothing
                    // is touched so the animation is not restarted.
                    if (current == selected || selected.equals(current)) return true;
                    setter.invoke(entity, selected);
                    int duration = animationDurationTicks(entity);
                    // hold_last jumps to the final tick, e.g. duration 20 gives tick 19; loop
                    // rewinds to 0; any other policy leaves whatever tick the setter left.
                    if ("hold_last".equals(playback) && duration > 0) {
                        setAnimationTick(entity, duration - 1);
                    } else if ("loop".equals(playback)) {
                        setAnimationTick(entity, 0);
                    }
                    return true;
                } catch (ReflectiveOperationException | RuntimeException ignored) {}
            }
        }
        return false;
    }

    /**
     * Tries stop first and the second name only if that call fails.
     */
    private static void stopAnimationState(Object state) {
        invokeAny(state, new String[] {"stop", "m_216973_"}, new Class[0]);
    }

    private static boolean playAbility(Object entity, String requested, double speed) {
        Object abilities = callNoArg(entity, "getAbilities");
        if (abilities == null || !abilities.getClass().isArray()) return false;
        // Both "ability#roar" and "roar" look up the ability named "roar".
        String name = requested.startsWith("ability#") ? requested.substring("ability#".length()) : requested;
        for (int index = 0; index < Array.getLength(abilities); index++) {
            Object abilityType = Array.get(abilities, index);
            Object abilityName = callNoArg(abilityType, "getName");
            if (abilityName == null || !name.equals(java.lang.String.valueOf(abilityName))) continue;
            Object capability = callNoArg(entity, "getAbilityCapability");
            // activateAbility is found by runtime argument types on whatever getAbilityCapability
            // returns; without a match the method returns false at once, without checking later
            // abilities.
            Method activate = compatibleMethod(capability == null ? null : capability.getClass(),
                    "activateAbility", entity, abilityType);
            if (activate == null) return false;
            try {
                activate.invoke(capability, entity, abilityType);
                // After activation every GeckoLib controller receives the speed.
                for (Object controller : geckoControllers(entity).values()) {
                    invoke(controller, "setAnimationSpeed", new Class[] {double.class}, speed);
                }
                return true;
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                return false;
            }
        }
        return false;
    }

    /**
     * Splits "controller#clip": "attack#swing" targets controller "attack" with clip "swing"; with
     * no '#' every controller is tried with the whole string. "#swing" tries all controllers with
     * clip "#swing", and "attack#" targets "attack" with clip "attack#".
     */
    private static boolean playGeckoController(
            Object entity,
            String requested,
            String playback,
            double speed,
            boolean reset
    ) {
        int separator = requested.indexOf('#');
        String requestedController = separator > 0 ? requested.substring(0, separator) : "";
        String clip = separator > 0 && separator < requested.length() - 1
                ? requested.substring(separator + 1) : requested;
        for (Map.Entry<String, Object> entry : geckoControllers(entity).entrySet()) {
            if (!requestedController.isBlank() && !requestedController.equals(entry.getKey())) continue;
            Object controller = entry.getValue();

            // Named triggers are tried only for one-shot playback with an explicit controller; a
            // rejected trigger falls through to building a raw animation.
            if (separator > 0 && "once".equals(playback)) {
                Object triggered = call(controller, "tryTriggerAnimation", new Class[] {String.class}, clip);
                if (Boolean.TRUE.equals(triggered)) {
                    invoke(controller, "setAnimationSpeed", new Class[] {double.class}, speed);
                    return true;
                }
            }

            Object rawAnimation = rawAnimation(clip, playback);
            // A null raw animation (GeckoLib classes absent or lookup failed) skips to the next
            // controller.
            if (rawAnimation == null) continue;
            // The setter must accept the exact runtime class of the built RawAnimation.
            Method setAnimation = publicMethod(controller.getClass(), "setAnimation", rawAnimation.getClass());
            if (setAnimation == null) continue;
            try {
                // Only play passes reset; maintain leaves the controller's current progress alone.
                if (reset) invoke(controller, "forceAnimationReset", new Class[0]);
                invoke(controller, "setAnimationSpeed", new Class[] {double.class}, speed);
                setAnimation.invoke(controller, rawAnimation);
                return true;
            } catch (ReflectiveOperationException | RuntimeException ignored) {}
        }
        return false;
    }

    /**
     * Controllers are keyed by name in discovery order: a directly exposed getController first,
     * then those from the instance cache manager looked up by entity id (0 for non-Entity
     * objects). putIfAbsent keeps the first controller under a clashing name.
     */
    private static Map<String, Object> geckoControllers(Object entity) {
        Map<String, Object> result = new LinkedHashMap<>();
        Object direct = callNoArg(entity, "getController");
        addController(direct, result);
        Object cache = callNoArg(entity, "getAnimatableInstanceCache");
        if (cache == null) return result;
        long id = entity instanceof Entity typed ? typed.getId() : 0L;
        Object manager = call(cache, "getManagerForId", new Class[] {long.class}, id);
        Object controllers = callNoArg(manager, "getAnimationControllers");
        if (controllers instanceof Map<?, ?> map) {
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    result.putIfAbsent(java.lang.String.valueOf(entry.getKey()), entry.getValue());
                }
            }
        }
        return result;
    }

    private static void addController(Object controller, Map<String, Object> output) {
        if (controller == null) return;
        Object name = callNoArg(controller, "getName");
        // An unnamed direct controller is stored under "controller".
        output.putIfAbsent(name == null ? "controller" : java.lang.String.valueOf(name), controller);
    }

    /**
     * "once" builds then(clip, PLAY_ONCE), "loop" builds thenLoop(clip), and any other policy
     * builds thenPlayAndHold(clip). LinkageError is caught as well, so missing or mismatched
     * library classes also yield null.
     */
    private static Object rawAnimation(String clip, String playback) {
        try {
            Class<?> type = Class.forName(GECKOLIB_RAW_ANIMATION);
            Object raw = type.getMethod("begin").invoke(null);
            if ("once".equals(playback)) {
                Class<?> loopType = Class.forName("software.bernie.geckolib.animation.Animation$LoopType");
                Object playOnce = loopType.getField("PLAY_ONCE").get(null);
                return type.getMethod("then", String.class, loopType).invoke(raw, clip, playOnce);
            }
            String method = "loop".equals(playback) ? "thenLoop" : "thenPlayAndHold";
            return type.getMethod(method, String.class).invoke(raw, clip);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            return null;
        }
    }

    private static String normalizePlayback(String playback) {
        String normalized = NpcAnimationBinding.playbackFromName(playback);
        // A null from the binding lookup is treated as "once".
        return normalized == null ? "once" : normalized;
    }

    /**
     * Normalizes the field name and strips one state suffix: WALK_ANIMATION_STATE becomes
     * "walk_animation_state" and then "walk"; walkAnimationState becomes "walkanimationstate" and
     * then "walk", because camel case is not split.
     */
    private static String animationStateName(Field field) {
        String name = normalizeName(field == null ? "" : field.getName());
        for (String suffix : new String[] {"_animation_state", "_animationstate", "animationstate"}) {
            if (name.endsWith(suffix)) return name.substring(0, name.length() - suffix.length());
        }
        return name;
    }

    /**
     * Collects public single-argument setAnimation overloads that take an object rather than a
     * String; the String form is handled by the string-method strategy in play.
     */
    private static List<Method> animationSetters(Class<?> type) {
        List<Method> result = new ArrayList<>();
        for (Method method : type.getMethods()) {
            if ("setAnimation".equals(method.getName())
                    && method.getParameterCount() == 1
                    && method.getParameterTypes()[0] != String.class) {
                try {
                    method.setAccessible(true);
                    result.add(method);
                } catch (RuntimeException ignored) {}
            }
        }
        return result;
    }

    /**
     * Walks from the given class up to but excluding Object, so subclass fields come first; fields
     * that refuse setAccessible are silently left out.
     */
    private static List<Field> fields(Class<?> type) {
        List<Field> result = new ArrayList<>();
        for (Class<?> current = type; current != null && current != Object.class; current = current.getSuperclass()) {
            for (Field field : current.getDeclaredFields()) {
                try {
                    field.setAccessible(true);
                    result.add(field);
                } catch (RuntimeException ignored) {}
            }
        }
        return result;
    }

    /**
     * Returns the first field with that exact name, so a subclass field hides a superclass field
     * of the same name.
     */
    private static Field findField(Class<?> type, String name) {
        for (Field field : fields(type)) {
            if (field.getName().equals(name)) return field;
        }
        return null;
    }

    private static String stableFieldName(Field field) {
        String name = field == null ? "" : field.getName();
        String normalized = normalizeName(name);
        // Names that normalize to empty, "no_animation" or "none" are reported as blank so callers
        // skip them.
        if (normalized.isBlank() || "no_animation".equals(normalized) || "none".equals(normalized)) {
            return "";
        }
        return normalized;
    }

    /**
     * Lowercases in the root locale and turns each run of non-letter, non-digit characters into
     * one underscore, dropping leading and trailing runs: "__Attack--Big " becomes "attack_big".
     * Underscores in the input count as separators too.
     */
    private static String normalizeName(String value) {
        String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        StringBuilder result = new StringBuilder(clean.length());
        boolean separator = false;
        for (int i = 0; i < clean.length(); i++) {
            char character = clean.charAt(i);
            if (Character.isLetterOrDigit(character)) {
                if (separator && result.length() > 0 && result.charAt(result.length() - 1) != '_') result.append('_');
                result.append(character);
                separator = false;
            } else {
                separator = true;
            }
        }
        return result.toString();
    }

    private static boolean looksLikeObjectIdentity(String value) {
        // Matches strings that end in '@' followed by hex digits, the shape of Object's default
        // toString.
        return value != null && value.matches(".*@[0-9a-fA-F]+$");
    }

    private static boolean containsWhitespace(String value) {
        if (value == null) return false;
        for (int i = 0; i < value.length(); i++) {
            if (Character.isWhitespace(value.charAt(i))) return true;
        }
        return false;
    }

    /**
     * Resets the entity's accumulated fraction to 0 and, when a public setAnimationTick(int)
     * exists, its animation tick to 0 as well.
     */
    private static void markStarted(Object entity) {
        synchronized (TICK_REMAINDERS) {
            TICK_REMAINDERS.put(entity, 0.0);
        }
        Method setter = publicMethod(entity.getClass(), "setAnimationTick", int.class);
        if (setter != null) {
            try {
                setter.invoke(entity, 0);
            } catch (ReflectiveOperationException | RuntimeException ignored) {}
        }
    }

    private static void reportUnsupported(Object entity, String animation) {
        String key = entity.getClass().getName() + "|" + animation;
        // Once 256 distinct keys are stored, new keys are no longer recorded or logged; keys
        // already stored are never logged twice because add returns false.
        if (REPORTED_FAILURES.contains(key) || REPORTED_FAILURES.size() < MAX_REPORTED_FAILURES) {
            if (REPORTED_FAILURES.add(key)) {
                String message = "[DRM NPC animation] No native bridge matched entityClass="
                        + entity.getClass().getName() + " animation=" + animation
                        + " (tried Minecraft AnimationState, GeckoLib controller/trigger, string methods, and Lionfish/LLibrary object setters)";
                LorvifenGameEditorMod.log(message);
                System.err.println(message);
            }
        }
    }

    /**
     * Tries a double overload first and a float one only if the double call fails or returns
     * false.
     */
    private static void applySpeed(Object entity, double speed) {
        double clamped = Double.isFinite(speed) ? Math.max(0.0, Math.min(32.0, speed)) : 1.0;
        if (!invoke(entity, "setAnimationSpeed", new Class[] {double.class}, clamped)) {
            invoke(entity, "setAnimationSpeed", new Class[] {float.class}, (float) clamped);
        }
    }

    /**
     * Looks up public methods only; success means the call completed and did not return Boolean
     * false, so void methods count as success. Any exception, including a null target, yields
     * false.
     */
    private static boolean invoke(Object entity, String name, Class<?>[] types, Object... args) {
        try {
            Method method = entity.getClass().getMethod(name, types);
            Object result = method.invoke(entity, args);
            return !(result instanceof Boolean value) || value;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Stops at the first name whose call succeeds.
     */
    private static boolean invokeAny(Object target, String[] names, Class<?>[] types, Object... args) {
        for (String name : names) if (invoke(target, name, types, args)) return true;
        return false;
    }

    private static Object callNoArg(Object target, String name) {
        return call(target, name, new Class[0]);
    }

    /**
     * A null target returns null, which lets chains of callNoArg stop quietly at the first missing
     * link.
     */
    private static Object call(Object target, String name, Class<?>[] types, Object... args) {
        if (target == null) return null;
        try {
            Method method = target.getClass().getMethod(name, types);
            return method.invoke(target, args);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Requires an exact parameter-type match and returns null when the method is absent.
     */
    private static Method publicMethod(Class<?> type, String name, Class<?>... parameterTypes) {
        try {
            Method method = type.getMethod(name, parameterTypes);
            method.setAccessible(true);
            return method;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Picks the first public method with the right name and arity whose parameters accept each
     * argument's runtime class; null arguments match any parameter, but primitive parameters never
     * accept a boxed argument under isAssignableFrom.
     */
    private static Method compatibleMethod(Class<?> type, String name, Object... arguments) {
        if (type == null) return null;
        for (Method method : type.getMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != arguments.length) continue;
            Class<?>[] parameters = method.getParameterTypes();
            boolean compatible = true;
            for (int index = 0; index < parameters.length; index++) {
                if (arguments[index] != null && !parameters[index].isAssignableFrom(arguments[index].getClass())) {
                    compatible = false;
                    break;
                }
            }
            if (!compatible) continue;
            try {
                method.setAccessible(true);
                return method;
            } catch (RuntimeException ignored) {
                return null;
            }
        }
        return null;
    }
}
