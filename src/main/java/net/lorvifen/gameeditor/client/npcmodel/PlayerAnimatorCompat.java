/*
 * Forwards Player Animator calls to a runtime bridge that is loaded only if a Player Animator
 * class can be found. The bridge is created once by reflection during static initialization. Each
 * facade method reads the volatile field once, so a bridge cleared by a concurrent failure is not
 * used halfway through a call. Any failure in a call sets the bridge to null for the rest of the
 * session, and only the first failure across all operations is logged.
 */
package net.lorvifen.gameeditor.client.npcmodel;

import java.lang.reflect.InvocationTargetException;
import java.util.Set;

import net.lorvifen.gameeditor.LorvifenGameEditorMod;
import net.minecraft.world.entity.LivingEntity;

/**
 * Availability-gated facade for Player Animator.
 */
final class PlayerAnimatorCompat {
    /**
     * Checked only for presence, without initializing the class, to decide whether to build the
     * bridge.
     */
    private static final String PLAYER_MARKER = "com.zigythebird.playeranim.animation.PlayerAnimResources";
    private static final String MOB_MARKER = "me.Thelnfamous1.mobplayeranimator.api.MobAnimationAccess";
    /**
     * Loaded by name so this facade has no direct link to Player Animator classes when the library
     * is absent.
     */
    private static final String RUNTIME =
            "net.lorvifen.gameeditor.client.npcmodel.PlayerAnimatorRuntimeBridge";
    private static volatile boolean failureLogged;
    /**
     * Stays null when the library is missing or bridge construction fails, which turns every
     * facade method into a no-op.
     */
    private static volatile RuntimeBridge bridge = loadBridge();

    private PlayerAnimatorCompat() {
    }

    static void apply(LivingEntity entity, String provider, String animation, double speed, String signature) {
        RuntimeBridge current = bridge;
        if (current == null) {
            return;
        }
        try {
            // Throwable is caught, including linkage errors from a mismatched library, so an
            // incompatible install disables the feature instead of crashing the client.
            current.apply(entity, provider, animation, speed, signature);
        } catch (Throwable throwable) {
            disable("animation apply", throwable);
        }
    }

    static void stop(int entityId) {
        RuntimeBridge current = bridge;
        if (current == null) {
            return;
        }
        try {
            current.stop(entityId);
        } catch (Throwable throwable) {
            disable("animation stop", throwable);
        }
    }

    static void prune(java.util.Set<Integer> liveEntityIds) {
        RuntimeBridge current = bridge;
        if (current == null) {
            return;
        }
        try {
            current.prune(liveEntityIds);
        } catch (Throwable throwable) {
            disable("animation prune", throwable);
        }
    }

    static void clear() {
        RuntimeBridge current = bridge;
        if (current == null) {
            return;
        }
        try {
            current.clear();
        } catch (Throwable throwable) {
            disable("animation clear", throwable);
        }
    }

    private static RuntimeBridge loadBridge() {
        if (!classPresent(PLAYER_MARKER)) {
            return null;
        }
        try {
            // Initialization is requested here, unlike the presence probe, because the bridge
            // instance is needed right away.
            return (RuntimeBridge) loadClass(RUNTIME, true)
                    .getDeclaredConstructor()
                    .newInstance();
        } catch (Throwable throwable) {
            logFailure("bridge initialization", unwrap(throwable));
            return null;
        }
    }

    private static void disable(String operation, Throwable throwable) {
        // Drop the optional bridge for the rest of the session and log the first failure.
        bridge = null;
        logFailure(operation, unwrap(throwable));
    }

    /**
     * Checks the volatile flag outside the lock, then again inside it, so concurrent failures
     * produce exactly one log line.
     */
    private static void logFailure(String operation, Throwable cause) {
        if (failureLogged) {
            return;
        }
        synchronized (PlayerAnimatorCompat.class) {
            if (failureLogged) {
                return;
            }
            failureLogged = true;
            LorvifenGameEditorMod.log("Player Animator compatibility disabled during " + operation
                    + ": " + cause.getClass().getSimpleName()
                    + ": " + cause.getMessage());
        }
    }

    /**
     * Reflective construction wraps constructor exceptions in InvocationTargetException; the inner
     * cause is reported because it carries the real error.
     */
    private static Throwable unwrap(Throwable throwable) {
        return throwable instanceof InvocationTargetException invocation && invocation.getCause() != null
                ? invocation.getCause()
                : throwable;
    }

    private static boolean classPresent(String name) {
        try {
            loadClass(name, false);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Tries the thread context class loader first, then this class's own loader. The fallback is
     * skipped when both loaders are the same, so a missing class is not looked up twice.
     */
    private static Class<?> loadClass(String name, boolean initialize) throws ClassNotFoundException {
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        ClassLoader own = PlayerAnimatorCompat.class.getClassLoader();
        if (context != null) {
            try {
                return Class.forName(name, initialize, context);
            } catch (ClassNotFoundException ignored) {
                if (context == own) {
                    throw ignored;
                }
            }
        }
        return Class.forName(name, initialize, own);
    }

    /**
     * Implemented by the class named in RUNTIME, which must have a no-argument constructor.
     */
    interface RuntimeBridge {
        void apply(LivingEntity entity, String provider, String animation, double speed, String signature);

        void stop(int entityId);

        void prune(java.util.Set<Integer> liveEntityIds);

        void clear();
    }
}
