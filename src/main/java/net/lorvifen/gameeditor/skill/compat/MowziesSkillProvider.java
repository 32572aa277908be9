/*
 * Turns six effect entities from an optional foreign mod into NPC skills. Every foreign class is
 * built through reflection, so this class links even when that mod is absent. use strips the
 * namespace from the skill id and dispatches to a builder. Each builder looks up the registered
 * entity type, constructs the foreign entity and configures it through reflective calls. use then
 * spawns the entity in the context level and registers it with the runtime service under the
 * caster, and any failure comes back as a failure result instead of an exception.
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
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Optional adapter for Mowzie's Mobs. Its entity classes are reached only through reflection. */
public final class MowziesSkillProvider implements NpcSkillProvider {
  /**
   * Same string as the namespace prepended to each skill id in skill and the mod id passed in
   * available.
   */
  public static final String PROVIDER_ID = "mowziesmobs";
  /**
   * Fully qualified foreign class names, resolved by name only at call time; GEOMANCY_TIER names a
   * nested enum, hence the dollar separator.
   */
  private static final String SUNSTRIKE = "com.bobmowzie.mowziesmobs.server.entity.effects.EntitySunstrike";
  private static final String SOLAR_BEAM = "com.bobmowzie.mowziesmobs.server.entity.effects.EntitySolarBeam";
  private static final String ICE_BREATH = "com.bobmowzie.mowziesmobs.server.entity.effects.EntityIceBreath";
  private static final String BOULDER = "com.bobmowzie.mowziesmobs.server.entity.effects.geomancy.EntityBoulderProjectile";
  private static final String GEOMANCY_TIER = "com.bobmowzie.mowziesmobs.server.entity.effects.geomancy.EntityGeomancyBase$GeomancyTier";
  private static final String AXE_ATTACK = "com.bobmowzie.mowziesmobs.server.entity.effects.EntityAxeAttack";
  /**
   * All six allow levels 1 to 10, the last two values are cooldown and range, and none requires a
   * target because each goes through the short skill overload.
   */
  private static final List<NpcSkillDefinition> SKILLS = List.of(
      skill("sunstrike", "Sunstrike", 1, 10, 40, 64.0),
      skill("solar_beam", "Solar Beam", 1, 10, 120, 64.0),
      skill("ice_breath", "Ice Breath", 1, 10, 100, 32.0),
      skill("boulder_projectile", "Boulder Projectile", 1, 10, 60, 64.0),
      skill("axe_attack", "Axe Attack", 1, 10, 40, 16.0),
      skill("axe_attack_vertical", "Vertical Axe Attack", 1, 10, 60, 16.0));

  @Override public String id() { return PROVIDER_ID; }
  /**
   * Availability rests on one call taking the mod id and the sunstrike class name; the other
   * effect classes are not checked here, so a missing one surfaces later as a caught failure in
   * use.
   */
  @Override public boolean available() { return NpcSkillReflection.modLoaded("mowziesmobs", SUNSTRIKE); }
  /**
   * An unavailable provider exposes an empty list, so callers listing skills see none to offer.
   */
  @Override public Collection<NpcSkillDefinition> skills() { return available() ? SKILLS : List.of(); }

  @Override
  public NpcSkillResult use(NpcSkillContext context) {
    try {
      // Dispatch uses only the part after the colon, so namespaced and bare ids reach the same
      // builder.
      Entity effect = switch (path(context.skillId())) {
        case "sunstrike" -> sunstrike(context);
        case "solar_beam" -> solarBeam(context);
        case "ice_breath" -> iceBreath(context);
        case "boulder_projectile" -> boulder(context);
        case "axe_attack" -> axeAttack(context, false);
        case "axe_attack_vertical" -> axeAttack(context, true);
        default -> null;
      };
      // Only the default branch yields null; each builder either returns an entity or throws.
      if (effect == null) return NpcSkillResult.failure(NpcSkillResult.Status.INVALID_SKILL,
          context.skillId(), "unsupported Mowzie skill");
      // A false return means the level refused the entity; it is reported as REJECTED and never
      // tracked.
      if (!context.level().addFreshEntity(effect)) {
        return NpcSkillResult.failure(NpcSkillResult.Status.REJECTED, context.skillId(),
            "Mowzie effect entity could not be spawned");
      }
      // Tracking happens only after a successful spawn, tying the effect entity to its caster.
      NpcSkillRuntimeService.track(context.caster(), effect);
      return NpcSkillResult.success(context.skillId());
    } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
      LorvifenGameEditorMod.log("Mowzie NPC skill compatibility failed for " + context.skillId()
          + ": " + exception.getClass().getSimpleName() + ": " + exception.getMessage());
      return NpcSkillResult.failure(NpcSkillResult.Status.ERROR, context.skillId(),
          "Mowzie compatibility failure; see DRM debug.log");
    }
  }

  private static Entity sunstrike(NpcSkillContext context) throws ReflectiveOperationException {
    EntityType<?> type = requiredType("mowziesmobs:sunstrike");
    // Strikes the target's block when there is one, otherwise the position aimPosition gives for
    // 24.0, floored to a block.
    BlockPos pos = context.target() == null ? blockPosition(context.aimPosition(24.0)) : context.target().blockPosition();
    Object value = NpcSkillReflection.construct(SUNSTRIKE, new Class<?>[] {
        EntityType.class, Level.class, LivingEntity.class, int.class, int.class, int.class
    }, type, context.level(), context.caster(), NpcSkillCoordinates.x(pos), NpcSkillCoordinates.y(pos),
        NpcSkillCoordinates.z(pos));
    // onSummon runs on the new entity before it is handed back for spawning.
    NpcSkillReflection.invoke(value, "onSummon", new Class<?>[0]);
    return requireEntity(value);
  }

  private static Entity solarBeam(NpcSkillContext context) throws ReflectiveOperationException {
    EntityType<?> type = requiredType("mowziesmobs:solar_beam");
    LivingEntity caster = context.caster();
    // Default is 30 ticks plus 5 per level, so level 4 gives 50, with 10 and 100 passed as the
    // option's bounds.
    int duration = context.optionInt("durationticks", 30 + context.skillLevel() * 5, 10, 100);
    // Both angles are converted from degrees to radians; yaw is the head rotation offset by 90
    // degrees, and pitch is negated.
    float yaw = (float) ((caster.yHeadRot + 90.0f) * Math.PI / 180.0);
    float pitch = (float) (-caster.getXRot() * Math.PI / 180.0);
    Object value = NpcSkillReflection.construct(SOLAR_BEAM, new Class<?>[] {
        EntityType.class, Level.class, LivingEntity.class, double.class, double.class, double.class,
        float.class, float.class, int.class
    }, type, context.level(), caster, caster.getX(), caster.getY() + 1.2D, caster.getZ(),
        yaw, pitch, duration);
    // Set to false on every beam built here, before it is spawned.
    NpcSkillReflection.invoke(value, "setHasPlayer", new Class<?>[] {boolean.class}, false);
    return requireEntity(value);
  }

  private static Entity iceBreath(NpcSkillContext context) throws ReflectiveOperationException {
    EntityType<?> type = requiredType("mowziesmobs:ice_breath");
    LivingEntity caster = context.caster();
    Entity effect = requireEntity(NpcSkillReflection.construct(ICE_BREATH, new Class<?>[] {
        EntityType.class, Level.class, LivingEntity.class
    }, type, context.level(), caster));
    // The three-argument constructor receives no position, so the entity is placed at the caster's
    // eye height less half a block, facing the caster's body yaw and pitch.
    effect.absSnapTo(caster.getX(), caster.getY() + caster.getEyeHeight() - 0.5D,
        caster.getZ(), caster.getYRot(), caster.getXRot());
    return effect;
  }

  private static Entity boulder(NpcSkillContext context) throws ReflectiveOperationException {
    EntityType<?> type = requiredType("mowziesmobs:boulder_projectile");
    LivingEntity caster = context.caster();
    // The block directly under the caster's feet, floored so negative coordinates round down; its
    // state becomes the boulder's material.
    BlockPos source = new BlockPos((int) Math.floor(caster.getX()),
        (int) Math.floor(caster.getY()) - 1, (int) Math.floor(caster.getZ()));
    BlockState state = context.level().getBlockState(source);
    // An air block is replaced by stone so the boulder is always built with a solid block state.
    if (state.isAir()) state = Blocks.STONE.defaultBlockState();
    // Levels 1 to 3 give SMALL, 4 to 6 MEDIUM, 7 and 8 LARGE, and 9 and up HUGE; for example,
    // level 8 yields LARGE.
    String tierName = context.skillLevel() >= 9 ? "HUGE"
        : context.skillLevel() >= 7 ? "LARGE"
        : context.skillLevel() >= 4 ? "MEDIUM" : "SMALL";
    Object tier = NpcSkillReflection.enumConstant(GEOMANCY_TIER, tierName);
    // The tier parameter type is resolved by name because the enum class cannot be referenced at
    // compile time.
    Object value = NpcSkillReflection.construct(BOULDER, new Class<?>[] {
        EntityType.class, Level.class, LivingEntity.class, BlockState.class,
        BlockPos.class, NpcSkillReflection.type(GEOMANCY_TIER)
    }, type, context.level(), caster, state, source, tier);
    Entity effect = requireEntity(value);
    Vec3 direction = context.direction(32.0D);
    // Offset 1.5 blocks along the horizontal direction components and raised to three quarters of
    // eye height, so the boulder starts beside the caster rather than inside it.
    effect.setPos(caster.getX() + NpcSkillCoordinates.x(direction) * 1.5D,
        caster.getY() + caster.getEyeHeight() * 0.75D, caster.getZ() + NpcSkillCoordinates.z(direction) * 1.5D);
    // Defaults to 3 plus 2 per level, so level 5 gives 13, with 1 and 100 passed as bounds.
    NpcSkillReflection.invoke(value, "setDamage", new Class<?>[] {int.class},
        context.optionInt("damage", 3 + context.skillLevel() * 2, 1, 100));
    // Defaults to 0.9 plus 0.04 per level, so level 10 gives 1.3, with 0.2 and 2.0 as bounds; it
    // scales every direction component of the velocity passed to shoot.
    double speed = context.optionDouble("speed", 0.9D + context.skillLevel() * 0.04D, 0.2D, 2.0D);
    NpcSkillReflection.invoke(value, "shoot", new Class<?>[] {Vec3.class},
        new Vec3(NpcSkillCoordinates.x(direction) * speed, NpcSkillCoordinates.y(direction) * speed,
            NpcSkillCoordinates.z(direction) * speed));
    return effect;
  }

  private static Entity axeAttack(NpcSkillContext context, boolean vertical)
      throws ReflectiveOperationException {
    EntityType<?> type = requiredType("mowziesmobs:axe_attack");
    // A vertical option in the context overrides the variant chosen by the skill id.
    boolean resolvedVertical = context.optionBoolean("vertical", vertical);
    return requireEntity(NpcSkillReflection.construct(AXE_ATTACK, new Class<?>[] {
        EntityType.class, Level.class, LivingEntity.class, boolean.class
    }, type, context.level(), context.caster(), resolvedVertical));
  }

  /**
   * Throws when the id has no registered type, which use turns into an ERROR result.
   */
  private static EntityType<?> requiredType(String id) {
    EntityType<?> type = NpcSkillReflection.entityType(id);
    if (type == null) throw new IllegalStateException("missing foreign entity type " + id);
    return type;
  }

  /**
   * Rejects a constructor result that is not an entity and gives callers a typed reference
   * otherwise.
   */
  private static Entity requireEntity(Object value) {
    if (value instanceof Entity entity) return entity;
    throw new IllegalStateException("foreign constructor did not return an entity");
  }

  /**
   * Floors each component before casting, so -0.5 maps to block -1 where a plain cast would give
   * 0.
   */
  private static BlockPos blockPosition(Vec3 position) {
    return new BlockPos((int) Math.floor(NpcSkillCoordinates.x(position)),
        (int) Math.floor(NpcSkillCoordinates.y(position)),
        (int) Math.floor(NpcSkillCoordinates.z(position)));
  }

  /**
   * Cuts at the first colon: "mowziesmobs:sunstrike" becomes "sunstrike", and an id without a
   * colon comes back unchanged.
   */
  private static String path(String id) {
    int separator = id.indexOf(':');
    return separator < 0 ? id : id.substring(separator + 1);
  }

  /**
   * Shorthand for a skill that needs no target.
   */
  private static NpcSkillDefinition skill(String path, String label, int minimum,
      int maximum, int cooldown, double range) {
    return skill(path, label, minimum, maximum, cooldown, range, false);
  }

  private static NpcSkillDefinition skill(String path, String label, int minimum, int maximum,
      int cooldown, double range, boolean requiresTarget) {
    // Prefixes the path with the provider namespace, so "sunstrike" becomes
    // "mowziesmobs:sunstrike", which path strips again in use.
    return new NpcSkillDefinition("mowziesmobs:" + path, label, minimum, maximum,
        cooldown, range, requiresTarget);
  }
}
