/*
 * Collects the animation ids offered by two optional animation mods by reading their registries
 * through reflection, and reports them to the server through NpcModelNetwork. Each call to
 * available builds a fresh Snapshot, sends it only when its joined signature differs from the last
 * one sent, and then answers from that snapshot. Login and logout listeners, registered once by
 * bootstrap, reset the signature, and login also queues a forced send on the client thread.
 */
package net.lorvifen.gameeditor.client.npcmodel;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.lorvifen.gameeditor.npcmodel.ModdedEntityAnimationSupport;
import net.lorvifen.gameeditor.npcmodel.NpcModelNetwork;
import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Installed animation ids for a connected game, discovered from optional animation mods. */
@SuppressWarnings("null")
public final class ClientAnimationCatalog {
    /**
     * Prevents the login and logout listeners from being registered twice; it is read and written
     * only inside the synchronized bootstrap.
     */
    private static boolean bootstrapped;
    /**
     * The signature of the last catalog sent successfully; it is emptied on login and logout so
     * the first sync of a connection is never skipped as unchanged.
     */
    private static String lastSyncedSignature = "";

    private ClientAnimationCatalog() {
    }

    public static synchronized void bootstrap() {
        if (bootstrapped) {
            return;
        }
        bootstrapped = true;
        NeoForge.EVENT_BUS.addListener(ClientAnimationCatalog::onClientLogin);
        NeoForge.EVENT_BUS.addListener(ClientAnimationCatalog::onClientLogout);
    }

    /**
     * Reflection runs on every call, so an animation registered after startup shows up on the next
     * call; an unknown provider yields an empty list.
     */
    public static List<String> available(String provider) {
        final Snapshot snapshot = snapshot();
        syncIfChanged(snapshot, false);
        return snapshot.available(provider);
    }

    private static void onClientLogin(ClientPlayerNetworkEvent.LoggingIn event) {
        lastSyncedSignature = "";
        final Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null) {
            // The forced send is queued with execute so that it runs on the client thread rather
            // than inside the network event handler.
            minecraft.execute(() -> syncIfChanged(snapshot(), true));
        }
    }

    private static void onClientLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        lastSyncedSignature = "";
    }

    private static void syncIfChanged(Snapshot snapshot, boolean force) {
        final Minecraft minecraft = Minecraft.getInstance();
        // Nothing is sent while there is no server connection, and the signature is left
        // untouched, so the next connected call still sends.
        if (minecraft == null || minecraft.getConnection() == null || snapshot == null) {
            return;
        }
        // Example: player animations [a, b] and combat [equipped_weapon] give
        // "a\nb\0equipped_weapon"; the NUL separator keeps the two lists apart in the comparison.
        final String signature = String.join("\n", snapshot.playerAnimator())
                + "\0" + String.join("\n", snapshot.betterCombat());
        if (!force && signature.equals(lastSyncedSignature)) {
            return;
        }
        try {
            NpcModelNetwork.syncClientAnimationCatalog(snapshot.playerAnimator(), snapshot.betterCombat());
            lastSyncedSignature = signature;
        } catch (final RuntimeException ignored) {
            // The signature stays unchanged, so the next call tries again.
        }
    }

    private static Snapshot snapshot() {
        final Set<String> playerAnimator = new LinkedHashSet<>();
        addMethodMapKeys("com.zigythebird.playeranim.animation.PlayerAnimResources",
                "getAnimations", playerAnimator);
        final Set<String> betterCombat = new LinkedHashSet<>();
        // Seeded before reflection, so the combat list contains equipped_weapon even without that
        // mod, as long as isUsableAnimationId accepts it.
        betterCombat.add("equipped_weapon");
        addFieldMapKeys("net.bettercombat.client.animation.AnimationRegistry", "animations", betterCombat);
        return new Snapshot(sorted(playerAnimator, false), sorted(betterCombat, true));
    }

    private static void addMethodMapKeys(String className, String methodName, Set<String> output) {
        try {
            final Class<?> registry = Class.forName(className);
            // getMethod finds only public methods, and invoke with a null receiver succeeds only
            // on a static one; otherwise it throws, the exception is caught below, and output is
            // left unchanged.
            final Method method = registry.getMethod(methodName);
            addMapKeys(method.invoke(null), output);
        } catch (final ClassNotFoundException ignored) {
            // Provider removed or not loaded; discovery is optional.
        } catch (final ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            // Third-party internal APIs can change; discovery stays optional.
        }
    }

    private static void addFieldMapKeys(String className, String fieldName, Set<String> output) {
        try {
            final Class<?> registry = Class.forName(className);
            final Field field = registry.getField(fieldName);
            addMapKeys(field.get(null), output);
        } catch (final ClassNotFoundException ignored) {
            // Provider removed or not loaded; discovery is optional.
        } catch (final ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            // Third-party internal APIs can change; discovery stays optional.
        }
    }

    private static void addMapKeys(Object value, Set<String> output) {
        // Any value that is not a Map, including null, adds nothing.
        if (!(value instanceof Map<?, ?> map)) {
            return;
        }
        for (final Object key : map.keySet()) {
            // Null keys become an empty string and other keys are trimmed before the usability
            // check.
            final String animation = key == null ? "" : String.valueOf(key).trim();
            if (ModdedEntityAnimationSupport.isUsableAnimationId(animation)) {
                output.add(animation);
            }
        }
    }

    private static List<String> sorted(Set<String> values, boolean equippedWeaponFirst) {
        final List<String> result = new ArrayList<>(values);
        result.removeIf(value -> !ModdedEntityAnimationSupport.isUsableAnimationId(value));
        // Example with the flag set: {Swing, equipped_weapon, attack} sorts to [equipped_weapon,
        // attack, Swing]; without it, equipped_weapon takes its place in the case-insensitive
        // order.
        result.sort((left, right) -> {
            if (equippedWeaponFirst && "equipped_weapon".equals(left)) {
                return "equipped_weapon".equals(right) ? 0 : -1;
            }
            if (equippedWeaponFirst && "equipped_weapon".equals(right)) {
                return 1;
            }
            return String.CASE_INSENSITIVE_ORDER.compare(left, right);
        });
        // Both branches return an immutable list.
        return result.isEmpty() ? List.of() : List.copyOf(result);
    }

    private record Snapshot(List<String> playerAnimator, List<String> betterCombat) {
        private List<String> available(String provider) {
            // Provider names match after trimming and lower-casing, so " Better_Combat " selects
            // the combat list; null or unrecognised names get an empty list.
            final String normalized = provider == null
                    ? ""
                    : provider.trim().toLowerCase(Locale.ROOT);
            if ("player_animator".equals(normalized)) {
                return playerAnimator;
            }
            if ("better_combat".equals(normalized)) {
                return betterCombat;
            }
            return List.of();
        }
    }
}
