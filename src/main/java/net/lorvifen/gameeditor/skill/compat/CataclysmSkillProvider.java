/*
 * Exposes five fixed cataclysm projectile skills to the NPC skill system by building that mod's
 * entity classes through reflection. use strips the namespace from the skill id and dispatches to
 * one builder per skill. It then spawns the returned entity and hands it to NpcSkillRuntimeService
 * for tracking. Builders read tunable options from the context with level-scaled defaults,
 * construct the foreign entity, position it and call its setup methods by name. Any reflection,
 * linkage or runtime failure is logged and turned into an ERROR result instead of propagating to
 * the caller.
 */
package net.lorvifen.gameeditor.skill.compat;

import java.util.Collection;
import java.util.List;

import net.lorvifen.gameeditor.LorvifenGameEditorMod;
import net.lorvifen.gameeditor.api.skill.NpcSkillContext;
import net.lorvifen.gameeditor.api.skill.NpcSkillDefinition;
import net.lorvifen.gameeditor.api.skill.NpcSkillProvider;
import net.lorvifen.gameeditor.api.skill.NpcSkillResult;
import net.lorvifen.gameeditor.skill.NpcSkillCoordinates;
import net.lorvifen.gameeditor.skill.NpcSkillReflection;
import net.lorvifen.gameeditor.skill.NpcSkillRuntimeService;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class CataclysmSkillProvider implements NpcSkillProvider {
    public static final String PROVIDER_ID = "cataclysm";

    /**
     * Fully qualified class names resolved at runtime; VOID_RUNE is also the class name that
     * available passes to the loaded-mod check.
     */
    private static final String VOID_RUNE =
            "com.github.L_Ender.cataclysm.entity.projectile.Void_Rune_Entity";
    private static final String IGNIS_FIREBALL =
            "com.github.L_Ender.cataclysm.entity.projectile.Ignis_Fireball_Entity";
    private static final String ABYSS_FIREBALL =
            "com.github.L_Ender.cataclysm.entity.projectile.Ignis_Abyss_Fireball_Entity";
    private static final String GUARDIAN_BULLET =
            "com.github.L_Ender.cataclysm.entity.projectile.Ender_Guardian_Bullet_Entity";

    /**
     * Each definition gets the id cataclysm:<path>, levels 1 to 10, the given cooldown and range,
     * and no target requirement; each path must match a case label in use or the skill resolves to
     * INVALID_SKILL.
     */
    private static final List<NpcSkillDefinition> SKILLS = List.of(
            skill("void_rune", "Void Rune", 1, 10, 60, 64.0),
            skill("ignis_fireball", "Ignis Fireball", 1, 10, 30, 64.0),
            skill("ignis_soul_fireball", "Ignis Soul Fireball", 1, 10, 50, 64.0),
            skill("ignis_abyss_fireball", "Ignis Abyss Fireball", 1, 10, 80, 64.0),
            skill("ender_guardian_bullet", "Ender Guardian Bullet", 1, 10, 20, 80.0)
    );

    @Override
    public String id() {
        return PROVIDER_ID;
    }

    @Override
    public boolean available() {
        // Passes the mod id and the Void Rune class name to NpcSkillReflection.modLoaded, and is
        // evaluated anew on every call rather than cached.
        return NpcSkillReflection.modLoaded("cataclysm", VOID_RUNE);
    }

    @Override
    public Collection<NpcSkillDefinition> skills() {
        // Returns an empty catalog when the mod is absent, so none of these skills are offered.
        return available() ? SKILLS : List.of();
    }

    @Override
    public NpcSkillResult use(NpcSkillContext context) {
        try {
            // Dispatch uses only the part after the first colon, so cataclysm:ignis_fireball and a
            // bare ignis_fireball reach the same builder; the soul variant reuses the fireball
            // builder with its flag set.
            Entity effect = switch (path(context.skillId())) {
                case "void_rune" -> voidRune(context);
                case "ignis_fireball" -> ignisFireball(context, false);
                case "ignis_soul_fireball" -> ignisFireball(context, true);
                case "ignis_abyss_fireball" -> abyssFireball(context);
                case "ender_guardian_bullet" -> guardianBullet(context);
                default -> null;
            };
            // Only the default branch yields null, because every builder returns requireEntity's
            // result or throws.
            if (effect == null) {
                return NpcSkillResult.failure(NpcSkillResult.Status.INVALID_SKILL,
                        context.skillId(), "unsupported Cataclysm skill");
            }
            if (!context.level().addFreshEntity(effect)) {
                return NpcSkillResult.failure(NpcSkillResult.Status.REJECTED,
                        context.skillId(), "Cataclysm effect entity could not be spawned");
            }
            // Tracking happens only after the level accepted the entity, so a rejected spawn is
            // never tracked.
            NpcSkillRuntimeService.track(context.caster(), effect);
            return NpcSkillResult.success(context.skillId());
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            LorvifenGameEditorMod.log("Cataclysm NPC skill compatibility failed for "
                    + context.skillId() + ": " + exception.getClass().getSimpleName() + ": "
                    + exception.getMessage());
            return NpcSkillResult.failure(NpcSkillResult.Status.ERROR, context.skillId(),
                    "Cataclysm compatibility failure; see DRM debug.log");
        }
    }

    private static Entity voidRune(NpcSkillContext context)
            throws ReflectiveOperationException {
        // With a target the rune is placed at the target's position; without one it goes to
        // aimPosition(16.0).
        Vec3 aim = context.target() == null
                ? context.aimPosition(16.0)
                : new Vec3(context.target().getX(),
                context.target().getY(), context.target().getZ());
        // Default damage scales with level: level 3 gives 6 + 3 × 2 = 12, with 0 and 200 passed as
        // the option bounds.
        float damage = (float) context.optionDouble("damage",
                6.0 + context.skillLevel() * 2.0, 0.0, 200.0);
        int warmup = context.optionInt("warmupticks", 10, 0, 100);
        // Argument order must match the foreign constructor: level, x, y, z, caster yaw, warmup
        // ticks, damage, owner.
        Object value = NpcSkillReflection.construct(VOID_RUNE, new Class<?>[]{
                Level.class, double.class, double.class, double.class,
                float.class, int.class, float.class, LivingEntity.class
        }, context.level(), NpcSkillCoordinates.x(aim), NpcSkillCoordinates.y(aim),
                NpcSkillCoordinates.z(aim), context.caster().getYRot(), warmup, damage,
                context.caster());
        return requireEntity(value);
    }

    private static Entity ignisFireball(NpcSkillContext context, boolean soul)
            throws ReflectiveOperationException {
        Object value = NpcSkillReflection.construct(IGNIS_FIREBALL, new Class<?>[]{
                Level.class, LivingEntity.class
        }, context.level(), context.caster());
        // Default speed at level 10 is 0.25 + 10 × 0.015 = 0.40, with bounds 0.1 and 1.0;
        // positioning and launch happen before the setUp and setSoul calls.
        Entity projectile = prepareProjectile(context, value, context.optionDouble(
                "speed", 0.25 + context.skillLevel() * 0.015, 0.1, 1.0));
        NpcSkillReflection.invoke(value, "setUp", new Class<?>[]{int.class},
                context.optionInt("warmupticks", 0, 0, 100));
        // The soul option overrides the variant flag, so either fireball skill can be switched to
        // the other variant by configuration.
        NpcSkillReflection.invoke(value, "setSoul", new Class<?>[]{boolean.class},
                context.optionBoolean("soul", soul));
        return projectile;
    }

    private static Entity abyssFireball(NpcSkillContext context)
            throws ReflectiveOperationException {
        Object value = NpcSkillReflection.construct(ABYSS_FIREBALL, new Class<?>[]{
                Level.class, LivingEntity.class
        }, context.level(), context.caster());
        // Same flow as ignisFireball but without setSoul; level 10 gives 0.22 + 10 × 0.012 = 0.34,
        // bounded by 0.1 and 0.8.
        Entity projectile = prepareProjectile(context, value, context.optionDouble(
                "speed", 0.22 + context.skillLevel() * 0.012, 0.1, 0.8));
        NpcSkillReflection.invoke(value, "setUp", new Class<?>[]{int.class},
                context.optionInt("warmupticks", 0, 0, 100));
        return projectile;
    }

    private static Entity guardianBullet(NpcSkillContext context)
            throws ReflectiveOperationException {
        // This direction only feeds the constructor; the actual flight path is set later by
        // setUpTowards from the eye position to aimPosition(48.0).
        Vec3 direction = context.direction(48.0);
        Object value = NpcSkillReflection.construct(GUARDIAN_BULLET, new Class<?>[]{
                Level.class, LivingEntity.class, double.class, double.class, double.class
        }, context.level(), context.caster(), NpcSkillCoordinates.x(direction),
                NpcSkillCoordinates.y(direction), NpcSkillCoordinates.z(direction));
        Entity projectile = requireEntity(value);
        Vec3 start = context.caster().getEyePosition(1.0F);
        Vec3 aim = context.aimPosition(48.0);
        // Unlike prepareProjectile, the bullet starts exactly at the caster's eye with no forward
        // offset.
        projectile.setPos(NpcSkillCoordinates.x(start), NpcSkillCoordinates.y(start),
                NpcSkillCoordinates.z(start));
        // Parameters are warmup ticks, start x/y/z, aim x/y/z and speed; default speed at level 10
        // is 0.50 + 10 × 0.04 = 0.90, bounded by 0.1 and 2.0.
        NpcSkillReflection.invoke(value, "setUpTowards", new Class<?>[]{
                int.class, double.class, double.class, double.class,
                double.class, double.class, double.class, double.class
        }, context.optionInt("warmupticks", 0, 0, 100), NpcSkillCoordinates.x(start),
                NpcSkillCoordinates.y(start), NpcSkillCoordinates.z(start),
                NpcSkillCoordinates.x(aim), NpcSkillCoordinates.y(aim),
                NpcSkillCoordinates.z(aim), context.optionDouble("speed",
                        0.50 + context.skillLevel() * 0.04, 0.1, 2.0));
        return projectile;
    }

    private static Entity prepareProjectile(NpcSkillContext context, Object value, double speed)
            throws ReflectiveOperationException {
        Entity projectile = requireEntity(value);
        Vec3 direction = context.direction(48.0);
        Vec3 start = context.caster().getEyePosition(1.0F);
        // The spawn point is the caster's eye shifted by one whole direction vector.
        projectile.setPos(NpcSkillCoordinates.x(start) + NpcSkillCoordinates.x(direction),
                NpcSkillCoordinates.y(start) + NpcSkillCoordinates.y(direction),
                NpcSkillCoordinates.z(start) + NpcSkillCoordinates.z(direction));
        // Called by its runtime name with the direction components, the speed narrowed to float
        // and a final 0.0F.
        NpcSkillReflection.invoke(value, "m_6686_", new Class<?>[]{
                double.class, double.class, double.class, float.class, float.class
        }, NpcSkillCoordinates.x(direction), NpcSkillCoordinates.y(direction),
                NpcSkillCoordinates.z(direction), (float) speed, 0.0F);
        return projectile;
    }

    /**
     * Guards every builder: a null or non-Entity value throws, which use reports as ERROR.
     */
    private static Entity requireEntity(Object value) {
        if (value instanceof Entity entity) {
            return entity;
        }
        throw new IllegalStateException("foreign constructor did not return an entity");
    }

    /**
     * Example: cataclysm:void_rune gives void_rune, while an id with no colon is returned whole.
     */
    private static String path(String id) {
        int separator = id.indexOf(':');
        return separator < 0 ? id : id.substring(separator + 1);
    }

    private static NpcSkillDefinition skill(String path, String label,
            int minimum, int maximum, int cooldown, double range) {
        return skill(path, label, minimum, maximum, cooldown, range, false);
    }

    private static NpcSkillDefinition skill(String path, String label,
            int minimum, int maximum, int cooldown, double range, boolean requiresTarget) {
        // Prefixes the namespace so definition ids read cataclysm:<path>, which path() strips
        // again at dispatch.
        return new NpcSkillDefinition("cataclysm:" + path, label,
                minimum, maximum, cooldown, range, requiresTarget);
    }
}
