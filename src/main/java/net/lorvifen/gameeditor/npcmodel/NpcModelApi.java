/*
 * Entry points for reading, saving and playing NPC model settings and animations. Every write path
 * funnels into saveSettingsChecked: setBehavior, clearBehavior, the use*Model methods, and
 * importSettingsJson through saveSettings. That method validates the settings, switches CustomNPCs
 * renderer fields by reflection, re-reads them to confirm, then persists and syncs, restoring both
 * sides if any step throws. Playback methods only validate their arguments and send a request
 * through NpcModelNetwork, without saving. Targets may be a LivingEntity or a script wrapper
 * exposing getMCEntity.
 */
package net.lorvifen.gameeditor.npcmodel;

import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Objects;

import net.lorvifen.gameeditor.LorvifenGameEditorMod;
import net.lorvifen.gameeditor.LorvifenGameEditorUtil;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;

/** Public facade for NPC model settings and animation playback. */
public final class NpcModelApi {
    /**
     * Inclusive bounds checked by validDuration for both playAnimation and playBehavior.
     */
    public static final int MIN_PLAYBACK_DURATION_TICKS = 1;
    public static final int MAX_PLAYBACK_DURATION_TICKS = 600;

    private NpcModelApi() {
    }

    public static NpcModelSettings settings(LivingEntity npc) {
        return NpcModelSettingsStore.loadExplicit(npc);
    }

    public static boolean hasSettings(LivingEntity npc) {
        return NpcModelSettingsStore.hasExplicit(npc);
    }

    /**
     * Failures are only logged here; callers that need the outcome use saveSettingsChecked.
     */
    public static void saveSettings(LivingEntity npc, NpcModelSettings settings) {
        ApplyResult result = saveSettingsChecked(npc, settings);
        if (!result.success()) {
            logFailure(npc, result.message(), null);
        }
    }

    /** Applies settings only after renderer and persistence both succeed. */
    public static ApplyResult saveSettingsChecked(
            LivingEntity npc, NpcModelSettings settings) {
        if (npc == null || settings == null) {
            return ApplyResult.failure("NPC model target or settings are missing.");
        }
        // Changes below, such as normalizing the model id, go to the value returned by copy(), not
        // to the argument.
        NpcModelSettings effective = settings.copy();
        NpcModelEntityValidator.Validation validation = null;
        // A modded entity model needs a CustomNPCs NPC and a registered living entity type. The
        // model is replaced by the validator's canonical id, e.g. " Minecraft:Zombie " becomes
        // "minecraft:zombie".
        if ("entity".equals(effective.provider)) {
            if (!LorvifenGameEditorUtil.isCustomNpc(npc)) {
                return ApplyResult.failure("Modded entity models require a "
                        + "CustomNPCs NPC.");
            }
            validation = NpcModelEntityValidator.validate(npc.level(), effective.model);
            if (!validation.valid()) {
                logFailure(npc, validation.message(), null);
                return ApplyResult.failure(validation.message());
            }
            effective.model = validation.entityTypeId();
        }
        // The prior stored settings, and whether any existed, are captured so the catch block can
        // put the store back exactly.
        NpcModelSettings previousSettings = NpcModelSettingsStore.loadExplicit(npc);
        boolean hadExplicitSettings = NpcModelSettingsStore.hasExplicit(npc);
        NativeRendererState previousNative = null;
        boolean nativeChanged = false;
        try {
            if (LorvifenGameEditorUtil.isCustomNpc(npc)) {
                previousNative = readCustomNpcNativeRenderer(npc);
                // Any provider other than a modded entity clears the display model (null) and
                // turns simpleRender off.
                String requestedModel = effective.usesModdedEntity()
                        ? effective.model : null;
                // Native simple rendering is used only for a modded entity without a texture
                // override.
                boolean requestedSimpleRender =
                        effective.usesModdedEntity()
                                && !effective.usesEntityTextureOverride();
                if (!setCustomNpcDisplayModel(npc, requestedModel)
                        || !setCustomNpcNativeEntityRenderer(
                        npc, requestedSimpleRender)) {
                    throw new IllegalStateException(
                            "CustomNPCs rejected the renderer transition.");
                }
                // Marks that the renderer fields were written, so only then does the catch block
                // restore them.
                nativeChanged = true;
                // Re-reads the fields because a successful setter does not prove CustomNPCs kept
                // the value; null and blank model ids count as equal.
                NativeRendererState applied =
                        readCustomNpcNativeRenderer(npc);
                if (!sameModel(requestedModel, applied.modelId())
                        || requestedSimpleRender != applied.simpleRender()) {
                    throw new IllegalStateException(
                            "CustomNPCs did not retain the requested renderer state.");
                }
                updateCustomNpc(npc);
            }
            // Persistence and client sync happen only after the renderer state is confirmed; an
            // exception from either also triggers the rollback.
            NpcModelSettingsStore.save(npc, effective);
            NpcModelNetwork.sync(npc);
            return ApplyResult.success(effective);
        } catch (ReflectiveOperationException | RuntimeException exception) {
            // Settings are always restored, while the renderer is restored only if it was changed;
            // the reported message is the deepest cause's.
            if (nativeChanged && previousNative != null) {
                restoreCustomNpcNativeRenderer(npc, previousNative);
            }
            NpcModelSettingsStore.restore(npc, previousSettings, hadExplicitSettings);
            String message = rootMessage(exception,
                    "NPC model renderer transition failed.");
            logFailure(npc, message, exception);
            return ApplyResult.failure(message);
        }
    }

    public static JsonObject exportSettingsJson(LivingEntity npc) {
        return settings(npc).toJson();
    }

    public static void importSettingsJson(LivingEntity npc, JsonObject snapshot) {
        // Null arguments are ignored without logging.
        if (npc != null && snapshot != null) {
            saveSettings(npc, NpcModelSettings.fromJson(snapshot));
        }
    }

    /** Accepts either an asset-store path or a resource identifier. */
    private static boolean validModelPath(String path) {
        return NpcModelAssetStore.isGeometryPath(path)
                || Identifier.tryParse(path) != null;
    }

    private static boolean validAnimationPath(String path) {
        return NpcModelAssetStore.isAnimationPath(path)
                || Identifier.tryParse(path) != null;
    }

    /**
     * The duration is mandatory and must be within 1..600 ticks.
     */
    public static boolean playAnimation(
            Object target, String provider, String animation, double speed,
            int durationTicks) {
        // Defaults to "once" playback.
        return playAnimation(target, provider, animation,
                "once", speed, durationTicks);
    }

    public static boolean playAnimation(
            Object target, String provider, String animation, String playback,
            double speed, int durationTicks) {
        LivingEntity npc = resolveTarget(target);
        // An unrecognized playback name yields null and the request is refused.
        String policy = NpcAnimationBinding.playbackFromName(playback);
        // Speed must be finite and within 0..32 inclusive, so NaN and infinities are rejected.
        if (npc == null || animation == null || animation.isBlank()
                || policy == null
                || !Double.isFinite(speed) || speed < 0.0d || speed > 32.0d
                || !validDuration(durationTicks)) {
            return false;
        }
        NpcAnimationBinding request =
                NpcAnimationBinding.of(provider, animation, policy, speed);
        // The check uses the provider as normalized by NpcAnimationBinding.of, and "model" cannot
        // be played directly.
        if ("model".equals(request.provider)) {
            return false;
        }
        if ("geckolib".equals(request.provider)) {
            // GeckoLib clip names are resolved against the NPC's stored settings before sending.
            request.clip = NpcGeckoAnimationRequest.resolveClip(
                    NpcModelSettingsStore.load(npc), request.clip);
        }
        NpcModelNetwork.playAnimation(npc,
                request.provider, request.clip, request.playback,
                request.speedMultiplier, durationTicks);
        // True means the request was sent, not that the client played it.
        return true;
    }

    public static boolean playBehavior(Object target, String behaviorId, int durationTicks) {
        LivingEntity npc = resolveTarget(target);
        if (npc == null || !validDuration(durationTicks)) {
            return false;
        }
        NpcModelSettings settings = NpcModelSettingsStore.load(npc);
        // The behaviour comes from stored settings, and its provider is resolved against those
        // same settings.
        NpcAnimationBinding binding = settings.resolvedBehavior(behaviorId);
        if (binding == null || binding.clip.isBlank()) {
            return false;
        }
        String provider = binding.resolvedProvider(settings);
        if ("model".equals(provider)) {
            return false;
        }
        NpcModelNetwork.playAnimation(npc, provider, binding.clip,
                binding.playback, binding.speedMultiplier, durationTicks);
        return true;
    }

    public static boolean setBehavior(
            Object target, String behaviorId, String provider, String animation,
            double speed, int playbackMode) {
        LivingEntity npc = resolveTarget(target);
        String behavior = NpcModelSettings.normalizeBehaviorId(behaviorId);
        String playback = NpcAnimationBinding.playbackFromScriptMode(playbackMode);
        // The script's integer playback mode must map to a known policy; an empty normalized
        // behaviour id is refused.
        if (npc == null || behavior.isBlank() || animation == null || animation.isBlank()
                || playback == null
                || !Double.isFinite(speed) || speed < 0.0d || speed > 32.0d) {
            return false;
        }
        NpcAnimationBinding binding =
                NpcAnimationBinding.of(provider, animation, playback, speed);
        if ("model".equals(binding.provider)) {
            return false;
        }
        NpcModelSettings settings = NpcModelSettingsStore.loadExplicit(npc);
        // Replaces any existing binding with the same normalized id; the result is whether the
        // checked save succeeded.
        settings.behaviors.put(behavior, binding);
        return saveSettingsChecked(npc, settings).success();
    }

    public static boolean clearBehavior(Object target, String behaviorId) {
        LivingEntity npc = resolveTarget(target);
        if (npc == null) {
            return false;
        }
        NpcModelSettings settings = NpcModelSettingsStore.loadExplicit(npc);
        // Nothing is saved when no binding had that id.
        if (settings.behaviors.remove(NpcModelSettings.normalizeBehaviorId(behaviorId)) == null) {
            return false;
        }
        return saveSettingsChecked(npc, settings).success();
    }

    public static boolean useModdedEntityModel(Object target, String entityTypeId) {
        LivingEntity npc = resolveTarget(target);
        if (npc == null || !LorvifenGameEditorUtil.isCustomNpc(npc)) return false;
        NpcModelSettings settings = NpcModelSettingsStore.loadExplicit(npc);
        settings.provider = "entity";
        // A null id becomes "", which the entity validator rejects, so the save fails without
        // touching the renderer.
        settings.model = entityTypeId == null ? "" : entityTypeId;
        return saveSettingsChecked(npc, settings).success();
    }

    public static boolean useGeckoLibModel(
            Object target, String modelPath, String animationPath) {
        LivingEntity npc = resolveTarget(target);
        if (npc == null || !LorvifenGameEditorUtil.isCustomNpc(npc)) return false;
        NpcModelSettings settings = NpcModelSettingsStore.loadExplicit(npc);
        settings.provider = "geckolib";
        // Paths are not checked here; they are stored as given, with null becoming "".
        settings.model = modelPath == null ? "" : modelPath;
        settings.animation = animationPath == null ? "" : animationPath;
        return saveSettingsChecked(npc, settings).success();
    }

    public static boolean useCustomNpcModel(Object target) {
        LivingEntity npc = resolveTarget(target);
        if (npc == null || !LorvifenGameEditorUtil.isCustomNpc(npc)) return false;
        NpcModelSettings settings = NpcModelSettingsStore.loadExplicit(npc);
        // Switching back to the CustomNPCs provider makes saveSettingsChecked clear the display
        // model and turn simpleRender off.
        settings.provider = "customnpcs";
        settings.model = "";
        return saveSettingsChecked(npc, settings).success();
    }

    public static LivingEntity resolveTarget(Object target) {
        // A LivingEntity is used directly; other objects need a public no-argument getMCEntity
        // returning a LivingEntity, and any failure yields null.
        if (target instanceof LivingEntity living) {
            return living;
        }
        if (target == null) {
            return null;
        }
        try {
            Method method = target.getClass().getMethod("getMCEntity");
            Object value = method.invoke(target);
            return value instanceof LivingEntity living ? living : null;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Throws IllegalStateException when the display, modelData or simpleRender field is missing; a
     * blank or non-string model is reported as null.
     */
    private static NativeRendererState readCustomNpcNativeRenderer(LivingEntity npc)
            throws ReflectiveOperationException {
        Field displayField = findField(npc.getClass(), "display");
        Object display = displayField == null ? null : displayField.get(npc);
        Field modelDataField = findField(npc.getClass(), "modelData");
        Object modelData = modelDataField == null
                ? null : modelDataField.get(npc);
        if (display == null || modelData == null) {
            throw new IllegalStateException(
                    "CustomNPCs renderer data is unavailable.");
        }
        Method getModel = display.getClass().getMethod("getModel");
        Object model = getModel.invoke(display);
        Field simpleRenderField = findField(modelData.getClass(), "simpleRender");
        if (simpleRenderField == null) {
            throw new IllegalStateException(
                    "CustomNPCs native renderer flag is unavailable.");
        }
        return new NativeRendererState(
                model instanceof String value && !value.isBlank() ? value : null,
                simpleRenderField.getBoolean(modelData));
    }

    /**
     * Errors are logged and turned into false so the caller decides whether to abort.
     */
    private static boolean setCustomNpcDisplayModel(LivingEntity npc, String modelId) {
        try {
            Field displayField = findField(npc.getClass(), "display");
            Object display = displayField == null ? null : displayField.get(npc);
            if (display == null) {
                return false;
            }
            Method setModel = display.getClass().getMethod("setModel", String.class);
            setModel.invoke(display, modelId);
            return true;
        } catch (ReflectiveOperationException | RuntimeException exception) {
            // A null model id is logged as "<default>".
            logFailure(npc, "CustomNPCs rejected model "
                    + (modelId == null ? "<default>" : modelId), exception);
            return false;
        }
    }

    /**
     * Writes the boolean simpleRender field on modelData, returning false when either field cannot
     * be found.
     */
    private static boolean setCustomNpcNativeEntityRenderer(
            LivingEntity npc, boolean enabled) {
        try {
            Field modelDataField = findField(npc.getClass(), "modelData");
            Object modelData = modelDataField == null
                    ? null : modelDataField.get(npc);
            if (modelData == null) {
                return false;
            }
            Field simpleRenderField = findField(modelData.getClass(), "simpleRender");
            if (simpleRenderField == null) {
                return false;
            }
            simpleRenderField.setBoolean(modelData, enabled);
            return true;
        } catch (IllegalAccessException | RuntimeException exception) {
            logFailure(npc,
                    "CustomNPCs native entity renderer flag could not be changed.",
                    exception);
            return false;
        }
    }

    /**
     * Best effort: both setters are attempted even if the first fails, and the client update is
     * sent either way.
     */
    private static void restoreCustomNpcNativeRenderer(
            LivingEntity npc, NativeRendererState previous) {
        if (npc == null || previous == null) {
            return;
        }
        boolean modelRestored = setCustomNpcDisplayModel(npc, previous.modelId());
        boolean modeRestored = setCustomNpcNativeEntityRenderer(
                npc, previous.simpleRender());
        updateCustomNpc(npc);
        if (!modelRestored || !modeRestored) {
            logFailure(npc, "CustomNPCs renderer rollback was incomplete.", null);
        }
    }

    /**
     * Blank and null mean the same here, e.g. sameModel(null, "") is true, while sameModel("a",
     * "b") is false.
     */
    private static boolean sameModel(String expected, String actual) {
        String expectedValue = expected == null || expected.isBlank()
                ? null : expected;
        String actualValue = actual == null || actual.isBlank()
                ? null : actual;
        return Objects.equals(expectedValue, actualValue);
    }

    /**
     * Walks up the superclass chain because the field may be declared on a parent class; returns
     * null when no class declares it.
     */
    private static Field findField(Class<?> type, String name) {
        Class<?> cursor = type;
        while (cursor != null) {
            try {
                Field field = cursor.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                cursor = cursor.getSuperclass();
            }
        }
        return null;
    }

    private static void updateCustomNpc(LivingEntity npc) {
        try {
            // Pushes the changed NPC state to clients; if the NPC has no public updateClient
            // method, nothing happens.
            npc.getClass().getMethod("updateClient").invoke(npc);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
    }

    private static boolean validDuration(int durationTicks) {
        return durationTicks >= MIN_PLAYBACK_DURATION_TICKS
                && durationTicks <= MAX_PLAYBACK_DURATION_TICKS;
    }

    private static String rootMessage(Throwable throwable, String fallback) {
        Throwable root = throwable;
        // Follows the cause chain to the deepest cause, stopping at a self-referencing cause. For
        // example, an InvocationTargetException wrapping IllegalStateException("x") yields "x". A
        // null or blank message gives the fallback.
        while ((root instanceof InvocationTargetException
                || root.getCause() != null)
                && root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        String message = root == null ? "" : root.getMessage();
        return message == null || message.isBlank() ? fallback : message;
    }

    private static void logFailure(
            LivingEntity npc, String message, Throwable throwable) {
        // The NPC is identified by its UUID string, and only the exception's class name is
        // appended, not its message.
        String target = npc == null ? "unknown" : npc.getStringUUID().toString();
        String detail = message == null || message.isBlank()
                ? "unknown renderer failure" : message;
        String cause = throwable == null ? ""
                : " (" + throwable.getClass().getSimpleName() + ")";
        LorvifenGameEditorMod.log(
                "NPC model transition rejected for " + target + ": "
                        + detail + cause);
    }

    /**
     * Success carries an empty message and a copy of the applied settings; failure carries the
     * message and default settings.
     */
    public record ApplyResult(boolean success, String message, NpcModelSettings settings) {
        private static ApplyResult success(NpcModelSettings settings) {
            return new ApplyResult(true, "",
                    settings == null ? NpcModelSettings.defaults() : settings.copy());
        }

        private static ApplyResult failure(String message) {
            return new ApplyResult(false,
                    message == null ? "NPC model apply failed." : message,
                    NpcModelSettings.defaults());
        }
    }

    /**
     * Snapshot of the CustomNPCs display model and simpleRender flag, used to verify a change and
     * to roll it back.
     */
    private record NativeRendererState(String modelId, boolean simpleRender) {
    }
}
