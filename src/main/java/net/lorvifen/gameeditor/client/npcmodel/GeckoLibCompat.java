/*
 * Forwards the mod's GeckoLib preview, world-rendering, asset and settings hooks through static
 * methods to a RuntimeBridge created by reflection when this class is initialised. Each forwarder
 * copies the volatile bridge into a local and returns a neutral result, such as nothing, false,
 * null, an empty list or a fallback clip, when it is null; otherwise it calls the bridge inside a
 * try block. A Throwable from the bridge sets the field to null, and nothing here sets it again.
 * Only the first failure is logged, and extractWorld logs its failures without disabling the
 * bridge.
 */
package net.lorvifen.gameeditor.client.npcmodel;

import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import net.lorvifen.gameeditor.LorvifenGameEditorMod;
import net.lorvifen.gameeditor.npcmodel.NpcModelSettings;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/**
 * Optional entry point for GeckoLib rendering.
 * A small bridge class is instantiated only when GeckoLib is present, allowing normal and GeckoLib-free
 * clients to load the same JAR without touching unavailable classes. Any bridge failure disables it.
 */
public final class GeckoLibCompat {
    /**
     * This class is only probed for presence, without running its initialisers, to decide whether
     * loading the bridge is worthwhile.
     */
    private static final String GECKO_MARKER = "com.geckolib.GeckoLib";
    /**
     * The bridge is named by a string so that this class never links to it directly; it is loaded
     * only after the marker has been found.
     */
    private static final String RUNTIME_BRIDGE =
            "net.lorvifen.gameeditor.client.npcmodel.GeckoLibRuntimeBridge";
    /**
     * Becomes true after the first log line; every later failure, including those after disabling,
     * stays silent.
     */
    private static volatile boolean failureLogged;
    /**
     * Assigned during static initialisation; null means GeckoLib is absent, the bridge failed to
     * construct, or a later call disabled it.
     */
    private static volatile RuntimeBridge bridge = loadBridge();

    private GeckoLibCompat() {
    }

    public static boolean isAvailable() {
        return bridge != null;
    }

    public static void bootstrap() {
        // Reading the field once makes the null check and the call use the same bridge even if
        // another thread disables it meanwhile, so a call already in progress completes on the old
        // bridge.
        final RuntimeBridge current = bridge;
        if (current == null) {
            return;
        }
        try {
            current.bootstrap();
        } catch (final Throwable failure) {
            // Catching Throwable also covers linkage errors caused by missing GeckoLib classes;
            // any failure turns the bridge off.
            disable("bootstrap", failure);
        }
    }

    public static void receiveSettings(int entityId, String json) {
        final RuntimeBridge current = bridge;
        if (current == null) {
            return;
        }
        try {
            current.receiveSettings(entityId, json);
        } catch (final Throwable failure) {
            disable("receive settings", failure);
        }
    }

    public static void receiveAsset(String id, String json) {
        final RuntimeBridge current = bridge;
        if (current == null) {
            return;
        }
        try {
            current.receiveAsset(id, json);
        } catch (final Throwable failure) {
            disable("receive asset", failure);
        }
    }

    public static void receiveAssetUnavailable(String id, int retryAfterMs) {
        final RuntimeBridge current = bridge;
        if (current == null) {
            return;
        }
        try {
            current.receiveAssetUnavailable(id, retryAfterMs);
        } catch (final Throwable failure) {
            disable("receive unavailable asset", failure);
        }
    }

    public static void requestSettings(NpcModelSettings settings) {
        final RuntimeBridge current = bridge;
        if (current == null) {
            return;
        }
        try {
            current.requestSettings(settings);
        } catch (final Throwable failure) {
            disable("request settings", failure);
        }
    }

    public static void reload(String id) {
        final RuntimeBridge current = bridge;
        if (current == null) {
            return;
        }
        try {
            current.reload(id);
        } catch (final Throwable failure) {
            disable("reload asset", failure);
        }
    }

    public static void restartPreview() {
        final RuntimeBridge current = bridge;
        if (current == null) {
            return;
        }
        try {
            current.restartPreview();
        } catch (final Throwable failure) {
            disable("preview restart", failure);
        }
    }

    /**
     * Returns false when there is no bridge or the render failed, so the caller can draw its own
     * fallback.
     */
    public static boolean renderPreview(GuiGraphicsExtractor graphics, NpcModelSettings settings,
                                        LivingEntity source, String texture, int left, int top,
                                        int width, int height, String clip, float yawDegrees) {
        final RuntimeBridge current = bridge;
        if (current == null) {
            return false;
        }
        try {
            return current.renderPreview(graphics, settings, source, texture,
                    left, top, width, height, clip, yawDegrees);
        } catch (final Throwable failure) {
            disable("preview render", failure);
            return false;
        }
    }

    public static String resolvePreviewClip(NpcModelSettings settings, String requested) {
        final RuntimeBridge current = bridge;
        // The fallback is "idle" when settings is null, and otherwise whatever
        // settings.clip("idle") returns.
        final String fallback = settings == null ? "idle" : settings.clip("idle");
        if (current == null || settings == null) {
            // Without a bridge or settings the request is only cleaned: "  walk " becomes "walk",
            // and null or blank gives the fallback.
            return requested == null || requested.isBlank() ? fallback : requested.trim();
        }
        try {
            return current.resolvePreviewClip(settings, requested);
        } catch (final Throwable failure) {
            disable("preview clip validation", failure);
            // After a bridge failure the fallback is returned, not the requested clip.
            return fallback;
        }
    }

    public static List<String> animationNames(NpcModelSettings settings) {
        final RuntimeBridge current = bridge;
        if (current == null || settings == null) {
            return List.of();
        }
        try {
            return current.animationNames(settings);
        } catch (final Throwable failure) {
            disable("animation name listing", failure);
            return List.of();
        }
    }

    /**
     * Unlike the other forwarders, this one catches only RuntimeException and LinkageError and
     * keeps the bridge enabled; a failure is logged at most once and yields null, and other Errors
     * propagate.
     */
    public static WorldRenderState extractWorld(LivingEntity entity, NpcModelSettings settings,
                                                Identifier skinTexture, float entityYaw,
                                                float partialTicks, int packedLight,
                                                BoneRenderer equipmentRenderer) {
        final RuntimeBridge current = bridge;
        if (current == null) {
            return null;
        }
        try {
            return current.extractWorld(entity, settings, skinTexture, entityYaw,
                    partialTicks, packedLight, equipmentRenderer);
        } catch (final RuntimeException | LinkageError failure) {
            logFailure("world render extraction", failure);
            return null;
        }
    }

    public static boolean renderWorld(LivingEntity entity, Identifier skinTexture, float entityYaw,
                                      float partialTicks, PoseStack poseStack,
                                      SubmitNodeCollector collector, CameraRenderState cameraState,
                                      int packedLight) {
        final RuntimeBridge current = bridge;
        if (current == null) {
            return false;
        }
        try {
            return current.renderWorld(entity, skinTexture, entityYaw, partialTicks,
                    poseStack, collector, cameraState, packedLight);
        } catch (final Throwable failure) {
            disable("world render", failure);
            return false;
        }
    }

    public static boolean isWorldRenderActive(LivingEntity entity) {
        final RuntimeBridge current = bridge;
        if (current == null) {
            return false;
        }
        try {
            return current.isWorldRenderActive(entity);
        } catch (final Throwable failure) {
            disable("world render activation", failure);
            return false;
        }
    }

    /**
     * These package-private lifecycle hooks become no-ops once the bridge is gone.
     */
    static void clientTick() {
        final RuntimeBridge current = bridge;
        if (current == null) {
            return;
        }
        try {
            current.clientTick();
        } catch (final Throwable failure) {
            disable("client tick", failure);
        }
    }

    static void pruneRuntimeEntities(Level level) {
        final RuntimeBridge current = bridge;
        if (current == null) {
            return;
        }
        try {
            current.pruneRuntimeEntities(level);
        } catch (final Throwable failure) {
            disable("prune runtime entities", failure);
        }
    }

    static void clearRuntimeState() {
        final RuntimeBridge current = bridge;
        if (current == null) {
            return;
        }
        try {
            current.clearRuntimeState();
        } catch (final Throwable failure) {
            disable("runtime state clear", failure);
        }
    }

    /**
     * A constructor that throws is wrapped in InvocationTargetException, which unwrap strips off
     * so that the log names the real cause.
     */
    private static RuntimeBridge loadBridge() {
        if (!classPresent(GECKO_MARKER)) {
            return null;
        }
        try {
            return (RuntimeBridge) loadClass(RUNTIME_BRIDGE, true).getDeclaredConstructor().newInstance();
        } catch (final Throwable failure) {
            logFailure("bridge initialization", unwrap(failure));
            return null;
        }
    }

    private static void disable(String operation, Throwable failure) {
        // The field is cleared before logging, so every later call sees null and returns its
        // neutral value.
        bridge = null;
        logFailure(operation, unwrap(failure));
    }

    private static void logFailure(String operation, Throwable failure) {
        if (failureLogged) {
            return;
        }
        // Double-checked on the volatile flag: the unlocked test avoids the lock in the common
        // case, and the locked test ensures only one log line when two threads fail together.
        synchronized (GeckoLibCompat.class) {
            if (failureLogged) {
                return;
            }
            failureLogged = true;
            LorvifenGameEditorMod.log("GeckoLib compatibility disabled during " + operation + ": "
                    + failure.getClass().getSimpleName() + ": " + failure.getMessage());
        }
    }

    private static Throwable unwrap(Throwable failure) {
        // Only an InvocationTargetException that has a cause is replaced; any other Throwable is
        // returned as given.
        return failure instanceof InvocationTargetException invocation && invocation.getCause() != null
                ? invocation.getCause()
                : failure;
    }

    private static boolean classPresent(String className) {
        try {
            // Passing false loads the class without initialising it; any Throwable counts as the
            // class being absent.
            loadClass(className, false);
            return true;
        } catch (final Throwable ignored) {
            return false;
        }
    }

    private static Class<?> loadClass(String className, boolean initialize)
            throws ClassNotFoundException {
        // The thread's context loader is tried first and this class's own loader second; when both
        // are the same loader, the failure is rethrown at once instead of repeating the same
        // search.
        final ClassLoader context = Thread.currentThread().getContextClassLoader();
        final ClassLoader own = GeckoLibCompat.class.getClassLoader();
        if (context != null) {
            try {
                return Class.forName(className, initialize, context);
            } catch (final ClassNotFoundException ignored) {
                if (context == own) {
                    throw ignored;
                }
            }
        }
        return Class.forName(className, initialize, own);
    }

    /**
     * Returned by extractWorld and later asked to submit its drawing with the pose, collector and
     * camera of the render pass.
     */
    public interface WorldRenderState {
        void submit(PoseStack poseStack, SubmitNodeCollector collector,
                    CameraRenderState cameraState);
    }

    @FunctionalInterface
    public interface BoneRenderer {
        void submit(String boneName, PoseStack poseStack, SubmitNodeCollector collector,
                    int lightCoords, int overlayCoords);
    }

    /**
     * Contract for the class named in RUNTIME_BRIDGE, which loadBridge builds through its
     * no-argument constructor; each forwarding method here maps to one of these calls.
     */
    interface RuntimeBridge {
        void bootstrap();

        void receiveSettings(int entityId, String json);

        void receiveAsset(String id, String json);

        void receiveAssetUnavailable(String id, int retryAfterMs);

        void requestSettings(NpcModelSettings settings);

        void reload(String id);

        void restartPreview();

        boolean renderPreview(GuiGraphicsExtractor graphics, NpcModelSettings settings,
                              LivingEntity source, String texture, int left, int top,
                              int width, int height, String clip, float yawDegrees);

        String resolvePreviewClip(NpcModelSettings settings, String requested);

        void scenePreviewTime(LivingEntity preview, String clip, String token, double tick);

        boolean renderScenePreview(LivingEntity preview, NpcModelSettings settings,
                                   Identifier skinTexture, float entityYaw, PoseStack poseStack,
                                   SubmitNodeCollector collector, CameraRenderState camera,
                                   int packedLight);

        void releaseScenePreview(LivingEntity preview);

        List<String> animationNames(NpcModelSettings settings);

        WorldRenderState extractWorld(LivingEntity entity, NpcModelSettings settings,
                                      Identifier skinTexture, float entityYaw,
                                      float partialTicks, int packedLight,
                                      BoneRenderer equipmentRenderer);

        boolean renderWorld(LivingEntity entity, Identifier skinTexture, float entityYaw,
                            float partialTicks, PoseStack poseStack, SubmitNodeCollector collector,
                            CameraRenderState camera, int packedLight);

        boolean isWorldRenderActive(LivingEntity entity);

        void clientTick();

        /**
         * The empty default means an implementation does not have to support pruning.
         */
        default void pruneRuntimeEntities(Level level) {
        }

        void clearRuntimeState();
    }

    /**
     * The scene-preview forwarders follow the same pattern: without a bridge they do nothing or
     * return false, and any failure disables the bridge.
     */
    public static void scenePreviewTime(LivingEntity owner, String clip, String token, double tick) {
        var current = bridge;
        if (current == null) return;
        try {
            current.scenePreviewTime(owner, clip, token, tick);
        } catch (Throwable failure) {
            disable("scene preview time", failure);
        }
    }

    public static boolean renderScenePreview(LivingEntity owner,
                                             NpcModelSettings settings,
                                             Identifier texture,
                                             float yaw,
                                             PoseStack pose,
                                             SubmitNodeCollector buffer,
                                             CameraRenderState camera,
                                             int light) {
        var current = bridge;
        if (current == null) return false;
        try {
            return current.renderScenePreview(owner, settings, texture, yaw, pose, buffer, camera, light);
        } catch (Throwable failure) {
            disable("scene preview render", failure);
            return false;
        }
    }

    public static void releaseScenePreview(LivingEntity owner) {
        var current = bridge;
        if (current == null) return;
        try {
            current.releaseScenePreview(owner);
        } catch (Throwable failure) {
            disable("scene preview release", failure);
        }
    }
}
