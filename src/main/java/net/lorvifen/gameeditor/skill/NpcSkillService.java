/*
 * Turns a script cast request into a NpcSkillResult by checking things in a fixed order: caster,
 * server thread, skill id, provider, definition, target, range, direction, cooldown and options.
 * Each failed check returns a status-coded failure and does not throw. Once the checks pass, the
 * caster is turned towards the aim point or target, and the provider's use runs inside a
 * NpcSkillRuntimeService cast scope. The cooldown is stored only when that call succeeds. Every
 * public and package entry point funnels into dispatch, and only the direction and affectnpcs
 * arguments differ.
 */
package net.lorvifen.gameeditor.skill;

import java.util.LinkedHashMap;
import java.util.Map;

import net.lorvifen.gameeditor.LorvifenGameEditorMod;
import net.lorvifen.gameeditor.LorvifenGameEditorUtil;
import net.lorvifen.gameeditor.api.skill.NpcSkillContext;
import net.lorvifen.gameeditor.api.skill.NpcSkillDefinition;
import net.lorvifen.gameeditor.api.skill.NpcSkillProvider;
import net.lorvifen.gameeditor.api.skill.NpcSkillRegistry;
import net.lorvifen.gameeditor.api.skill.NpcSkillResult;
import net.lorvifen.gameeditor.npcmodel.NpcModelApi;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Validates a cast request, applies cooldowns and delegates playback to its provider. */
public final class NpcSkillService {
    public static final int MAX_OPTIONS_JSON_LENGTH = 2048;
    public static final int MAX_OPTIONS = 32;

    private NpcSkillService() {}

    /** Entry point taking the options as a JSON string. */
    public static NpcSkillResult use(Object casterInput, String namespacedSkillId, Object targetInput, int requestedLevel, String optionsJson) {
        // The cast to Object picks the Object overload below; without it, this method would call
        // itself endlessly.
        return use(casterInput, namespacedSkillId, targetInput, requestedLevel, (Object) optionsJson);
    }

    public static NpcSkillResult use(Object casterInput, String namespacedSkillId, Object targetInput, int requestedLevel, Object options) {
        // A null direction makes this a target cast, and a null override leaves the options map as
        // parsed.
        return dispatch(casterInput, namespacedSkillId, targetInput, requestedLevel, options, null, null);
    }

    /** Variant that overrides the {@code affectnpcs} option. */
    static NpcSkillResult useConfigured(Object casterInput, String namespacedSkillId, Object targetInput, int requestedLevel, Object options, boolean affectNpcs) {
        // The primitive flag is boxed into the Boolean override, so affectnpcs is always written
        // for this entry point.
        return dispatch(casterInput, namespacedSkillId, targetInput, requestedLevel, options, null, affectNpcs);
    }

    /** Casts a skill using an explicit direction instead of the caster's current look vector. */
    public static NpcSkillResult useDirection(Object casterInput, String namespacedSkillId, double directionX, double directionY, double directionZ, int requestedLevel, Object options) {
        return useDirectionConfigured(casterInput, namespacedSkillId, directionX, directionY, directionZ, requestedLevel, options, null);
    }

    /**
     * The Boolean is nullable: null keeps the parsed options, and true or false replaces the
     * affectnpcs option. The target is always null here.
     */
    static NpcSkillResult useDirectionConfigured(Object casterInput, String namespacedSkillId, double directionX, double directionY, double directionZ, int requestedLevel, Object options, Boolean affectNpcs) {
        Vec3 direction = new Vec3(directionX, directionY, directionZ);
        return dispatch(casterInput, namespacedSkillId, null, requestedLevel, options, direction, affectNpcs);
    }

    private static NpcSkillResult dispatch(
            Object casterInput,
            String namespacedSkillId,
            Object targetInput,
            int requestedLevel,
            Object optionsInput,
            Vec3 requestedDirection,
            Boolean affectNpcsOverride
    ) {
        String skillId = NpcSkillRegistry.normalizeSkillId(namespacedSkillId);
        LivingEntity caster = NpcModelApi.resolveTarget(casterInput);
        // Every check here must pass. The instanceof pattern also binds the server level used for
        // the thread, target-level and context steps below.
        if (caster == null || !LorvifenGameEditorUtil.isCustomNpc(caster) || !caster.isAlive() || caster.isRemoved() || !(caster.level() instanceof ServerLevel level)) {
            return NpcSkillResult.failure(NpcSkillResult.Status.INVALID_CASTER, skillId, "caster must be a live server-side CustomNPC");
        }
        // Compares the current thread with the thread the server reports as running, so calls from
        // other threads stop before any provider or cooldown state is touched.
        if (Thread.currentThread() != level.getServer().getRunningThread()) {
            return NpcSkillResult.failure(NpcSkillResult.Status.REJECTED, skillId, "skill calls must run on the server thread");
        }
        // The blank-id check comes after the caster checks, so a bad caster with a blank id still
        // reports INVALID_CASTER.
        if (skillId.isBlank()) return NpcSkillResult.failure(NpcSkillResult.Status.INVALID_SKILL, "", "invalid skill id");
        NpcSkillProvider provider = NpcSkillRegistry.providerForSkill(skillId);
        if (provider == null) return NpcSkillResult.failure(NpcSkillResult.Status.INVALID_SKILL, skillId, "no provider is registered for this namespace");
        if (!NpcSkillRegistry.safelyAvailable(provider)) return NpcSkillResult.failure(NpcSkillResult.Status.PROVIDER_UNAVAILABLE, skillId, "required mod or compatible provider version is unavailable");

        NpcSkillDefinition definition;
        try {
            // provider.skill is the first call into provider code after the availability check, so
            // it gets its own guard.
            definition = provider.skill(skillId);
        } catch (RuntimeException | LinkageError exception) {
            // Interface-version drift can already appear while resolving
            // metadata; confine the failure to this cast.
            return providerFailure(skillId, exception);
        }
        if (definition == null) return NpcSkillResult.failure(NpcSkillResult.Status.INVALID_SKILL, skillId, "skill is not published by its provider");
        LivingEntity target = NpcModelApi.resolveTarget(targetInput);
        // A null targetInput means "no target"; a non-null input that resolves to no living entity
        // is an error instead of being treated as untargeted.
        if (targetInput != null && target == null) return NpcSkillResult.failure(NpcSkillResult.Status.INVALID_TARGET, skillId, "target is not a living entity");
        boolean directionCast = requestedDirection != null;
        // A direction cast of a skill that needs a target is cancelled silently.
        if (definition.requiresTarget() && target == null && directionCast) {
            return NpcSkillResult.failure(NpcSkillResult.Status.CANCELLED, skillId, "");
        }
        if (definition.requiresTarget() && target == null) {
            return NpcSkillResult.failure(NpcSkillResult.Status.INVALID_TARGET, skillId, "this skill requires a target");
        }
        // A target in another level is rejected even if its coordinates would be in range.
        if (target != null && (!target.isAlive() || target.isRemoved() || target.level() != level)) {
            return NpcSkillResult.failure(NpcSkillResult.Status.INVALID_TARGET, skillId, "target must be alive in the caster's level");
        }
        if (target != null) {
            double range = definition.maxRange();
            // Squared distances avoid a square root. For example, maxRange 10 gives a limit of
            // 100, so a target 11 blocks away (121) fails. A range of 0 or less means no limit.
            if (range > 0.0D && caster.distanceToSqr(target) > range * range) return NpcSkillResult.failure(NpcSkillResult.Status.OUT_OF_RANGE, skillId, "target exceeds the skill range");
        }
        Vec3 explicitAim = null;
        if (directionCast) {
            double x = NpcSkillCoordinates.x(requestedDirection);
            double y = NpcSkillCoordinates.y(requestedDirection);
            double z = NpcSkillCoordinates.z(requestedDirection);
            // The length is used to normalise the direction. For example, (3, 0, 4) gives 5 and
            // the unit vector (0.6, 0, 0.8).
            double length = Math.sqrt(x * x + y * y + z * z);
            // Zero-length and non-finite vectors have no valid view direction.
            if (!Double.isFinite(length) || length < 0.000001D) {
                return NpcSkillResult.failure(NpcSkillResult.Status.REJECTED, skillId, "skill direction must be a non-zero finite vector");
            }
            // A skill without a range still gets a finite aim point 32 blocks ahead.
            double distance = definition.maxRange() > 0.0D ? definition.maxRange() : 32.0D;
            Vec3 eye = caster.getEyePosition(1.0F);
            explicitAim = new Vec3(
                    NpcSkillCoordinates.x(eye) + x / length * distance,
                    NpcSkillCoordinates.y(eye) + y / length * distance,
                    NpcSkillCoordinates.z(eye) + z / length * distance
            );
            // Turn the NPC towards the aim point before the provider runs.
            aimCaster(caster, explicitAim);
        } else if (target != null && target != caster) {
            // Face the selected target before the provider runs.
            aimCaster(caster, target.getEyePosition(1.0F));
        }
        // The cooldown is checked only after aiming, so a caster on cooldown has still been turned
        // by the time this failure returns; the same holds for an options parse failure.
        int remaining = NpcSkillCooldowns.remaining(caster, skillId);
        if (remaining > 0) return NpcSkillResult.cooldown(skillId, remaining);

        Map<String, String> options;
        try {
            // A parse failure comes back as an IllegalArgumentException, and its message is passed
            // to the script as a REJECTED message.
            options = NpcSkillOptions.parse(optionsInput);
        } catch (IllegalArgumentException exception) {
            return NpcSkillResult.failure(NpcSkillResult.Status.REJECTED, skillId, exception.getMessage());
        }
        if (affectNpcsOverride != null) {
            // The parsed map is copied before the put, and Map.copyOf makes the result
            // unmodifiable again before it reaches the context.
            LinkedHashMap<String, String> configured = new LinkedHashMap<>(options);
            configured.put("affectnpcs", Boolean.toString(affectNpcsOverride));
            options = Map.copyOf(configured);
        }
        NpcSkillContext context = new NpcSkillContext(level, caster, target, definition, requestedLevel, options, explicitAim);
        // true is passed as the fallback when the options carry no affectnpcs entry.
        boolean affectNpcs = context.optionBoolean("affectnpcs", true);
        try {
            // The try-with-resources closes the cast scope on every exit from this block,
            // including early returns and exceptions, before the outer catch turns an exception
            // into providerFailure.
            try (var ignored = NpcSkillRuntimeService.beginCast(caster, affectNpcs)) {
                NpcSkillResult result = provider.use(context);
                if (result == null) return NpcSkillResult.failure(NpcSkillResult.Status.ERROR, skillId, "provider returned no result");
                // A failed provider result is passed through unchanged and starts no cooldown.
                if (!result.success()) return result;
                NpcSkillCooldowns.apply(caster, skillId, definition.cooldownTicks());
                // On success, the provider's own result is replaced by a fresh SUCCESS result
                // carrying the definition's cooldown; any message from the provider is dropped.
                return new NpcSkillResult(NpcSkillResult.Status.SUCCESS, skillId, "", definition.cooldownTicks());
            }
        } catch (RuntimeException | LinkageError exception) {
            return providerFailure(skillId, exception);
        }
    }

    /**
     * Logs the exception class and message, and gives scripts only a generic ERROR message.
     */
    private static NpcSkillResult providerFailure(String skillId, Throwable exception) {
        LorvifenGameEditorMod.log("NPC skill provider failure for " + skillId + ": " + exception.getClass().getSimpleName() + ": " + exception.getMessage());
        return NpcSkillResult.failure(NpcSkillResult.Status.ERROR, skillId, "provider compatibility failure; see DRM debug.log");
    }

    private static void aimCaster(LivingEntity caster, Vec3 target) {
        Vec3 eye = caster.getEyePosition(1.0F);
        double dx = NpcSkillCoordinates.x(target) - NpcSkillCoordinates.x(eye);
        double dy = NpcSkillCoordinates.y(target) - NpcSkillCoordinates.y(eye);
        double dz = NpcSkillCoordinates.z(target) - NpcSkillCoordinates.z(eye);
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        // atan2 measures from +X, and the 90 degree offset makes dx 0, dz 1 give yaw 0.
        float yaw = (float) (Math.atan2(dz, dx) * 180.0D / Math.PI) - 90.0F;
        // Negated so that a target above the eye gives a negative pitch; dy 1 with horizontal 1
        // gives -45.
        float pitch = (float) -(Math.atan2(dy, horizontal) * 180.0D / Math.PI);
        caster.setYRot(yaw);
        caster.setXRot(pitch);
        // Body and head rotations get the same yaw as the entity, so all of them face the aim
        // point together.
        caster.yBodyRot = yaw;
        caster.yHeadRot = yaw;
    }
}
