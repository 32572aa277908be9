/*
 * Gives scripts a boolean-returning front end to the skill system: registry queries list and
 * describe skills, and every cast overload ends in safeCall, which runs one NpcSkillService call
 * and keeps its full result in a per-thread slot. After a cast, scripts read the details through
 * lastCode, lastMessage and lastCooldownTicks on the same thread. The cast and castDirection
 * methods are aliases of use and useDirection. The cooldown and cancel helpers go straight to
 * their services and turn runtime or linkage errors into 0 or false.
 */
package net.lorvifen.gameeditor.skill;

import com.google.gson.JsonObject;

import java.util.function.Supplier;

import net.lorvifen.gameeditor.LorvifenGameEditorMod;
import net.lorvifen.gameeditor.api.skill.NpcSkillDefinition;
import net.lorvifen.gameeditor.api.skill.NpcSkillRegistry;
import net.lorvifen.gameeditor.api.skill.NpcSkillResult;
import net.lorvifen.gameeditor.npcmodel.NpcModelApi;
import net.minecraft.world.entity.LivingEntity;

/**
 * DRM-owned CustomNPCs script helper exposed as the global {@code drmSkill}.
 * It forwards script calls to the {@link NpcSkillService}.
 */
public final class NpcSkillScriptApi {
    /**
     * Holds one result per thread, so a call on one thread never overwrites what another thread
     * reads back. Before any call, the getters see a REJECTED result with an empty skill id
     * instead of null.
     */
    private final ThreadLocal<NpcSkillResult> lastResult = ThreadLocal.withInitial(() -> NpcSkillResult.failure(NpcSkillResult.Status.REJECTED, "", "no skill call yet"));

    public String[] providers() { return NpcSkillRegistry.providerIds(true).toArray(String[]::new); }
    /**
     * Gathers the skills of every provider returned by providerIds(true) into one list sorted by
     * id. The single-provider overload below keeps the registry's order and does not sort.
     */
    public String[] skills() { return NpcSkillRegistry.providerIds(true).stream().flatMap(provider -> NpcSkillRegistry.skills(provider).stream()).map(NpcSkillDefinition::id).sorted().toArray(String[]::new); }
    public String[] skills(String providerId) { return NpcSkillRegistry.skills(providerId).stream().map(NpcSkillDefinition::id).toArray(String[]::new); }
    /**
     * Only checks that a definition exists. It does not call NpcSkillRegistry.safelyAvailable, so
     * a true result does not promise that a cast passes the PROVIDER_UNAVAILABLE check in
     * NpcSkillService.
     */
    public boolean available(String skillId) { return NpcSkillRegistry.definition(skillId) != null; }

    /**
     * Returns a compact JSON metadata snapshot for a registered skill, or
     * {@code "{}"} if the skill is unknown.
     */
    public String describe(String skillId) {
        NpcSkillDefinition definition = NpcSkillRegistry.definition(skillId);
        if (definition == null) return "{}";
        JsonObject json = new JsonObject();
        json.addProperty("id", definition.id());
        json.addProperty("label", definition.label());
        json.addProperty("minLevel", definition.minLevel());
        json.addProperty("maxLevel", definition.maxLevel());
        json.addProperty("cooldownTicks", definition.cooldownTicks());
        json.addProperty("maxRange", definition.maxRange());
        json.addProperty("requiresTarget", definition.requiresTarget());
        // Direction casts carry no target, so they only suit skills without a mandatory target.
        json.addProperty("supportsDirection", !definition.requiresTarget());
        return json.toString();
    }

    /**
     * Each call returns a new NpcSkillOptions instance, so options built for one cast are not
     * shared with another.
     */
    public NpcSkillOptions options() { return new NpcSkillOptions(); }

    /**
     * Defaults to no target, level 1 and an empty options string, and reaches the service through
     * the String overload below.
     */
    public boolean use(Object caster, String skillId) { return use(caster, skillId, null, 1, ""); }
    public boolean use(Object caster, String skillId, Object target) { return use(caster, skillId, target, 1, ""); }
    public boolean use(Object caster, String skillId, Object target, int level) { return use(caster, skillId, target, level, ""); }
    public boolean use(Object caster, String skillId, Object target, int level, String optionsJson) {
        // The call is wrapped in a lambda so that it runs inside safeCall's try block; an
        // exception thrown while building arguments would otherwise escape before the guard.
        return safeCall(skillId, level, () -> NpcSkillService.use(caster, skillId, target, level, optionsJson));
    }
    /** Accepts an options object instead of a JSON string. */
    public boolean use(Object caster, String skillId, Object target, int level, Object options) {
        return safeCall(skillId, level, () -> NpcSkillService.use(caster, skillId, target, level, options));
    }
    /**
     * The boolean overloads go through NpcSkillService.useConfigured, which writes affectnpcs into
     * the options and overrides any value the options object carries.
     */
    public boolean use(Object caster, String skillId, Object target, int level, boolean affectNpcs) {
        return use(caster, skillId, target, level, affectNpcs, null);
    }
    public boolean use(Object caster, String skillId, Object target, int level, boolean affectNpcs, Object options) {
        return safeCall(skillId, level, () -> NpcSkillService.useConfigured(caster, skillId, target, level, options, affectNpcs));
    }
    /**
     * Direction casts default to level 1 with no options object and pass no target, so targets are
     * never resolved for them.
     */
    public boolean useDirection(Object caster, String skillId, double dx, double dy, double dz) { return useDirection(caster, skillId, dx, dy, dz, 1, null); }
    public boolean useDirection(Object caster, String skillId, double dx, double dy, double dz, int level) { return useDirection(caster, skillId, dx, dy, dz, level, null); }
    public boolean useDirection(Object caster, String skillId, double dx, double dy, double dz, int level, Object options) {
        return safeCall(skillId, level, () -> NpcSkillService.useDirection(caster, skillId, dx, dy, dz, level, options));
    }
    public boolean useDirection(Object caster, String skillId, double dx, double dy, double dz, int level, boolean affectNpcs) {
        return useDirection(caster, skillId, dx, dy, dz, level, affectNpcs, null);
    }
    public boolean useDirection(Object caster, String skillId, double dx, double dy, double dz, int level, boolean affectNpcs, Object options) {
        return safeCall(skillId, level, () -> NpcSkillService.useDirectionConfigured(caster, skillId, dx, dy, dz, level, options, affectNpcs));
    }

    /**
     * Because the Supplier is invoked only inside the try, failures anywhere in the service call
     * are caught here. Only RuntimeException and LinkageError are caught; other errors still reach
     * the script.
     */
    private boolean safeCall(String skillId, int level, Supplier<NpcSkillResult> action) {
        try {
            return finish(action.get());
        } catch (RuntimeException | LinkageError exception) {
            // Defend against ABI/linkage mismatches in optional providers. A
            // broken or incompatible compatibility bridge must reject only this
            // cast, not interrupt the calling script.
            String normalizedSkill = NpcSkillRegistry.normalizeSkillId(skillId);
            NpcSkillResult failure = NpcSkillResult.failure(
                    NpcSkillResult.Status.PROVIDER_UNAVAILABLE,
                    normalizedSkill,
                    "optional skill provider is unavailable"
            );
            // The failure must be stored, or lastCode would still report the previous call's
            // outcome after this false return.
            lastResult.set(failure);
            LorvifenGameEditorMod.log("NPC skill script call safely rejected for " + normalizedSkill
                    + ": " + exception.getClass().getSimpleName() + ": " + exception.getMessage());
            return false;
        }
    }

    private boolean finish(NpcSkillResult result) {
        // A null result is replaced with an ERROR result with an empty skill id, so lastResult
        // never holds null and the getters never dereference null.
        if (result == null) result = NpcSkillResult.failure(NpcSkillResult.Status.ERROR, "", "skill call returned no result");
        lastResult.set(result);
        // Cancelled casts always report false to scripts; the full status stays readable via lastCode().
        if (result.status() == NpcSkillResult.Status.CANCELLED) return false;
        // For every status other than CANCELLED, the boolean is the result's own success flag.
        return result.success();
    }

    /**
     * The cast overloads forward unchanged to the matching use or useDirection overload, so they
     * share the same defaults and error handling.
     */
    public boolean cast(Object caster, String skillId, Object target, int level) { return use(caster, skillId, target, level); }
    public boolean cast(Object caster, String skillId, Object target, int level, String optionsJson) { return use(caster, skillId, target, level, optionsJson); }
    public boolean cast(Object caster, String skillId, Object target, int level, Object options) { return use(caster, skillId, target, level, options); }
    public boolean cast(Object caster, String skillId, Object target, int level, boolean affectNpcs) { return use(caster, skillId, target, level, affectNpcs); }
    public boolean cast(Object caster, String skillId, Object target, int level, boolean affectNpcs, Object options) { return use(caster, skillId, target, level, affectNpcs, options); }
    public boolean castDirection(Object caster, String skillId, double dx, double dy, double dz, int level, Object options) {
        return useDirection(caster, skillId, dx, dy, dz, level, options);
    }
    public boolean castDirection(Object caster, String skillId, double dx, double dy, double dz, int level) { return useDirection(caster, skillId, dx, dy, dz, level); }
    public boolean castDirection(Object caster, String skillId, double dx, double dy, double dz, int level, boolean affectNpcs, Object options) {
        return useDirection(caster, skillId, dx, dy, dz, level, affectNpcs, options);
    }

    /** Diagnostic status id from the last completed call on this script thread. */
    public String lastCode() { return lastResult.get().code(); }
    /**
     * Like lastCode, these read the current thread's stored result, which is the placeholder until
     * this thread makes a cast.
     */
    public String lastMessage() { return lastResult.get().message(); }
    public int lastCooldownTicks() { return lastResult.get().cooldownTicks(); }

    /**
     * Any runtime or linkage failure returns 0, which a script cannot tell apart from "no
     * cooldown".
     */
    public int cooldownRemaining(Object caster, String skillId) {
        try {
            LivingEntity entity = NpcModelApi.resolveTarget(caster);
            return NpcSkillCooldowns.remaining(entity, NpcSkillRegistry.normalizeSkillId(skillId));
        } catch (RuntimeException | LinkageError ignored) {
            return 0;
        }
    }

    /**
     * Failures report false, the same value the script gets when NpcSkillCooldowns.clear itself
     * returns false.
     */
    public boolean clearCooldown(Object caster, String skillId) {
        try {
            LivingEntity entity = NpcModelApi.resolveTarget(caster);
            return NpcSkillCooldowns.clear(entity, NpcSkillRegistry.normalizeSkillId(skillId));
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    /** Cancels the NPC's active skill runtimes. */
    public int cancel(Object caster) {
        // The return value is whatever count NpcSkillRuntimeService.cancel reports. A failure
        // while resolving the caster or cancelling yields 0.
        try { return NpcSkillRuntimeService.cancel(NpcModelApi.resolveTarget(caster)); }
        catch (RuntimeException | LinkageError ignored) { return 0; }
    }
}
