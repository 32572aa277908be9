/*
 * Resolves an attacker and a loose collection of targets, tests each target's axis-aligned
 * bounding box against a yaw-rotated hitbox shape, and applies damage on the server. hit checks
 * the shape name and every numeric argument first, then places the hitbox center from the
 * attacker's position, yaw and local offset, gathers unique living targets, and damages those that
 * overlap. The Shape enum holds the size rules and intersection math for each shape, while
 * worldPoint and localPoint convert between the attacker's local frame and world coordinates. With
 * debug on, the same shape is traced in particles and a summary goes to nearby players and the
 * log. Reflection bridges accessor names for entity wrappers, damage sources, particles and
 * bounding-box fields.
 */
package net.lorvifen.gameeditor.hitbox;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.lorvifen.gameeditor.LorvifenGameEditorMod;
import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.compat.DrmMinecraft;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Computes server-side hitbox hits in the local coordinate space of an attacker.
 * <p>
 * Coordinate convention: +X is the entity's left, +Y is up, and +Z is the entity's forward direction based on
 * Minecraft yaw. Argument values are checked against fixed limits before any target scan or shape math runs.
 */
final class NpcHitboxService {
  /**
   * Upper bound on unique targets gathered per call; collection stops as soon as this many are
   * held, so later elements are never examined.
   */
  private static final int MAX_TARGETS = 256;
  /**
   * Each of the three local offsets must lie within plus or minus 64 blocks of the attacker.
   */
  private static final double MAX_OFFSET = 64.0;
  /**
   * Upper limit for box sizes, radii and heights; the arc's opening angle has its own 0 to 360
   * range instead.
   */
  private static final double MAX_SIZE = 64.0;
  /**
   * Damage must be finite, above zero and at most this value, or the whole call is rejected.
   */
  private static final double MAX_DAMAGE = 2048.0;

  /**
   * Squared so notifyDebug can compare squared distances without a square root; a 64-block radius
   * gives 4096.
   */
  private static final double DEBUG_MESSAGE_RANGE_SQUARED = 64.0 * 64.0;
  /**
   * Corner pairs for the twelve box edges. drawBox fills corners with Y outermost, X next and Z
   * innermost, so index = 4·yBit + 2·xBit + zBit and each pair differs in exactly one bit, e.g.
   * {0, 4} joins the bottom and top of the same vertical edge.
   */
  private static final int[][] BOX_EDGES = new int[][]{{0, 1}, {0, 2}, {1, 3}, {2, 3}, {4, 5}, {4, 6}, {5, 7}, {6, 7}, {0, 4}, {1, 5}, {2, 6}, {3, 7}};
  private static final String DEFAULT_DEBUG_PARTICLE_ID = "minecraft:end_rod";
  /**
   * Resolved once at class load from the first matching public field of ParticleTypes; stays null
   * if neither name exists, in which case debug runs still report but draw nothing.
   */
  private static final ParticleOptions DEFAULT_DEBUG_PARTICLE = resolveParticle("END_ROD", "f_123810_");
  /**
   * Cached field accessor for the target bounding-box class, rebuilt by bounds whenever a box of a
   * different class arrives.
   */
  private static volatile AabbAccess aabbAccess;

  private NpcHitboxService() {
  }

  /**
   * Same as the full overload, using the default debug particle id.
   */
  static int hit(Object attacker, Object targets, String shape, double offsetX, double offsetY, double offsetZ, double sizeX, double sizeY, double sizeZ, double damage, boolean debug) {
    return hit(attacker, targets, shape, offsetX, offsetY, offsetZ, sizeX, sizeY, sizeZ, damage, DEFAULT_DEBUG_PARTICLE_ID, debug);
  }

  /**
   * Returns how many targets actually took damage, which can be lower than the number whose bounds
   * overlapped because hurtServer may refuse the hit. A non-living attacker, a non-server level or
   * any invalid argument returns 0 before targets are even resolved.
   */
  static int hit(Object attacker, Object targets, String shape, double offsetX, double offsetY, double offsetZ, double sizeX, double sizeY, double sizeZ, double damage, String debugParticleId, boolean debug) {
    LivingEntity source = resolveLiving(attacker);
    Shape hitboxShape = Shape.from(shape);
    // The pattern binding also excludes client-side levels; size checking is delegated to the
    // shape, so for SPHERE only sizeX is checked.
    if (source == null || !(source.level() instanceof ServerLevel level) || hitboxShape == null || !validOffset(offsetX) || !validOffset(offsetY) || !validOffset(offsetZ) || !validDamage(damage) || !hitboxShape.valid(sizeX, sizeY, sizeZ)) {
      debugInvalid(source, shape, debug);
      return 0;
    }

    // Minecraft yaw is in degrees; converting once lets every worldPoint and localPoint call share
    // the same radians value.
    double sourceYaw = Math.toRadians(source.getYRot());
    // The hitbox center is the attacker's position shifted by the offset in the attacker's rotated
    // frame; with yaw 0 an offsetZ of 2 lands 2 blocks toward world +Z.
    Point center = worldPoint(source.getX(), source.getY(), source.getZ(), sourceYaw, offsetX, offsetY, offsetZ);
    List<LivingEntity> resolved = resolveTargets(targets);
    List<LivingEntity> hit = new ArrayList<>();
    int matched = 0;
    // One damage source is built per call and reused for every target, so all hits are attributed
    // to the attacker in the same way.
    DamageSource damageSource = damageSource(source);
    if (damageSource == null) {
      LorvifenGameEditorMod.log("[DRM Hitbox] damage source unavailable for " + source.getStringUUID());
      return 0;
    }

    for (LivingEntity target : resolved) {
      // Skips self-hits, targets in another level and dead entities, so they count toward neither
      // matched nor damaged.
      if (target == null || target == source || target.level() != level || !target.isAlive()) {
        continue;
      }
      Bounds bounds = bounds(target);
      if (bounds == null || !hitboxShape.intersects(center, sourceYaw, sizeX, sizeY, sizeZ, bounds)) {
        continue;
      }
      // matched counts overlaps, while hit keeps only targets for which hurtServer reported that
      // damage was applied.
      matched++;
      if (target.hurtServer(level, damageSource, (float) damage)) {
        hit.add(target);
      }
    }

    // Debug output runs after damage so the markers show only targets that were actually damaged.
    if (debug) {
      ParticleSelection particle = resolveDebugParticle(debugParticleId);
      // With no usable particle, the outline and markers are skipped but the chat and log summary
      // is still sent.
      if (particle.options != null) {
        draw(hitboxShape, center, sourceYaw, sizeX, sizeY, sizeZ, (start, end, samples) -> emitLine(level, particle.options, start, end, samples));
        for (LivingEntity target : hit) {
          emitHitMarker(level, particle.options, target);
        }
      }
      notifyDebug(level, source, hitboxShape.id, matched, hit, particle);
    }
    return hit.size();
  }

  /**
   * NaN and infinities fail isFinite, so they are rejected along with offsets beyond MAX_OFFSET in
   * either direction.
   */
  private static boolean validOffset(double value) {
    return Double.isFinite(value) && Math.abs(value) <= MAX_OFFSET;
  }

  private static boolean validDamage(double damage) {
    return Double.isFinite(damage) && damage > 0.0 && damage <= MAX_DAMAGE;
  }

  /**
   * Accepts a living entity directly or any object exposing a public no-argument getMCEntity that
   * returns one; every reflective or runtime failure maps to null rather than propagating.
   */
  private static LivingEntity resolveLiving(Object value) {
    if (value instanceof LivingEntity living) return living;
    if (value == null) return null;
    try {
      Method getter = value.getClass().getMethod("getMCEntity");
      Object inner = getter.invoke(value);
      return inner instanceof LivingEntity living ? living : null;
    } catch (ReflectiveOperationException | RuntimeException ignored) {
      return null;
    }
  }

  /**
   * The UUID-keyed LinkedHashMap drops duplicate entities while keeping first-seen order, and the
   * identity set records containers already walked. The returned list is an immutable copy.
   */
  private static List<LivingEntity> resolveTargets(Object value) {
    Map<UUID, LivingEntity> targets = new LinkedHashMap<>();
    Set<Object> state = Collections.newSetFromMap(new IdentityHashMap<>());
    collectTargets(value, targets, state);
    return List.copyOf(targets.values());
  }

  private static void collectTargets(Object value, Map<UUID, LivingEntity> targets, Set<Object> state) {
    // Stops immediately once the cap is reached, including inside deeper recursion.
    if (value == null || targets.size() >= MAX_TARGETS) return;
    LivingEntity direct = resolveLiving(value);
    if (direct != null) {
      // putIfAbsent keeps the first instance seen for a UUID; entities are not recorded in the
      // identity set because the UUID map already removes repeats.
      targets.putIfAbsent(direct.getUUID(), direct);
      return;
    }
    // Containers are visited at most once by identity, which stops endless recursion when a
    // collection contains itself.
    if (!state.add(value)) return;

    Class<?> type = value.getClass();
    if (type.isArray()) {
      // Only the first MAX_TARGETS slots are read even when the array is longer.
      int length = Math.min(Array.getLength(value), MAX_TARGETS);
      for (int i = 0; i < length && targets.size() < MAX_TARGETS; i++) collectTargets(Array.get(value, i), targets, state);
    } else if (value instanceof Iterable<?> iterable) {
      for (Object element : iterable) {
        collectTargets(element, targets, state);
        if (targets.size() >= MAX_TARGETS) return;
      }
    } else if (value instanceof Map<?, ?> map) {
      // Maps are searched by value only; keys are ignored. Objects that are neither living,
      // arrays, iterables nor maps contribute nothing.
      for (Object element : map.values()) {
        collectTargets(element, targets, state);
        if (targets.size() >= MAX_TARGETS) return;
      }
    }
  }

  /**
   * Looks up the attack-source factory by name on whatever object damageSources returns, trying
   * each name in order, then falls back to a no-argument generic source, and returns null only if
   * none yields a DamageSource.
   */
  private static DamageSource damageSource(LivingEntity attacker) {
    Object damageSources = attacker.damageSources();
    if (damageSources == null) return null;
    String[] names = attacker instanceof Player ? new String[]{"playerAttack", "m_269075_"} : new String[]{"mobAttack", "m_269333_"};
    // getMethod matches the declared parameter type exactly, so players search with Player and
    // other attackers with LivingEntity.
    Class<?> argumentType = attacker instanceof Player ? Player.class : LivingEntity.class;
    for (String name : names) {
      try {
        Method method = damageSources.getClass().getMethod(name, argumentType);
        Object value = method.invoke(damageSources, attacker);
        if (value instanceof DamageSource source) return source;
      } catch (ReflectiveOperationException | RuntimeException ignored) {
      }
    }
    for (String name : new String[]{"generic", "m_269264_"}) {
      try {
        Method method = damageSources.getClass().getMethod(name);
        Object value = method.invoke(damageSources);
        if (value instanceof DamageSource source) return source;
      } catch (ReflectiveOperationException | RuntimeException ignored) {
      }
    }
    return null;
  }

  /**
   * Reads the six bounding-box coordinates through reflected fields and returns null when reading
   * fails or the values are non-finite or inverted, which makes hit skip that target.
   */
  private static Bounds bounds(LivingEntity entity) {
    Object box = entity.getBoundingBox();
    if (box == null) return null;
    try {
      AabbAccess access = aabbAccess;
      // The accessor is rebuilt only when the cache is empty or the box class changed; otherwise
      // the fields found earlier are reused across calls.
      if (access == null || access.type != box.getClass()) {
        access = AabbAccess.create(box.getClass());
        aabbAccess = access;
      }
      Bounds bounds = access.read(box);
      return bounds.valid() ? bounds : null;
    } catch (ReflectiveOperationException | RuntimeException error) {
      LorvifenGameEditorMod.log("[DRM Hitbox] target bounds unavailable: " + error.getClass().getSimpleName() + ": " + error.getMessage());
      return null;
    }
  }

  /**
   * Passes each outline segment to the sink with a particle step count; the size arguments carry
   * the same per-shape meaning as in intersects.
   */
  private static void draw(Shape shape, Point center, double yaw, double sizeX, double sizeY, double sizeZ, LineSink sink) {
    if (sink == null) return;
    switch (shape) {
      case BOX -> drawBox(center, yaw, sizeX, sizeY, sizeZ, sink);
      case SPHERE -> drawSphere(center, yaw, sizeX, sink);
      case CYLINDER -> drawCylinder(center, yaw, sizeX, sizeY, sink);
      case ARC -> drawArc(center, yaw, sizeX, sizeY, sizeZ, sink);
    }
  }

  private static void drawBox(Point center, double yaw, double sizeX, double sizeY, double sizeZ, LineSink sink) {
    double halfX = sizeX * 0.5;
    double halfY = sizeY * 0.5;
    double halfZ = sizeZ * 0.5;
    Point[] corners = new Point[8];
    int index = 0;
    // Y varies slowest and Z fastest, giving the corner index order BOX_EDGES relies on.
    for (double y : new double[]{-halfY, halfY}) {
      for (double x : new double[]{-halfX, halfX}) {
        for (double z : new double[]{-halfZ, halfZ}) {
          corners[index++] = worldPoint(center.x, center.y, center.z, yaw, x, y, z);
        }
      }
    }
    // Seven steps emit eight particles per edge, endpoints included.
    for (int[] edge : BOX_EDGES) sink.line(corners[edge[0]], corners[edge[1]], 7);
  }

  /**
   * Draws three great circles through the center: the horizontal X–Z plane, the vertical X–Y plane
   * and the vertical Y–Z plane, each turned by the attacker's yaw.
   */
  private static void drawSphere(Point center, double yaw, double radius, LineSink sink) {
    final int segments = 32;
    for (int plane = 0; plane < 3; plane++) {
      Point previous = null;
      Point first = null;
      for (int i = 0; i < segments; i++) {
        double angle = Math.PI * 2.0 * i / segments;
        double a = Math.cos(angle) * radius;
        double b = Math.sin(angle) * radius;
        Point point = switch (plane) {
          case 0 -> worldPoint(center.x, center.y, center.z, yaw, a, 0.0, b);
          case 1 -> worldPoint(center.x, center.y, center.z, yaw, a, b, 0.0);
          default -> worldPoint(center.x, center.y, center.z, yaw, 0.0, b, a);
        };
        if (first == null) first = point;
        if (previous != null) sink.line(previous, point, 1);
        previous = point;
      }
      // Closes each loop from the 32nd point back to the first; the inner loop only joins
      // consecutive points.
      if (previous != null && first != null) sink.line(previous, first, 1);
    }
  }

  /**
   * Draws rings at minus and plus half the height and eight vertical lines every 45 degrees
   * joining them.
   */
  private static void drawCylinder(Point center, double yaw, double radius, double height, LineSink sink) {
    final int segments = 32;
    double halfHeight = height * 0.5;
    for (double y : new double[]{-halfHeight, halfHeight}) {
      Point previous = null;
      Point first = null;
      for (int i = 0; i < segments; i++) {
        double angle = Math.PI * 2.0 * i / segments;
        Point point = worldPoint(center.x, center.y, center.z, yaw, Math.cos(angle) * radius, y, Math.sin(angle) * radius);
        if (first == null) first = point;
        if (previous != null) sink.line(previous, point, 1);
        previous = point;
      }
      if (previous != null && first != null) sink.line(previous, first, 1);
    }
    for (int i = 0; i < 8; i++) {
      double angle = Math.PI * 2.0 * i / 8.0;
      double x = Math.cos(angle) * radius;
      double z = Math.sin(angle) * radius;
      sink.line(worldPoint(center.x, center.y, center.z, yaw, x, -halfHeight, z), worldPoint(center.x, center.y, center.z, yaw, x, halfHeight, z), 5);
    }
  }

  /**
   * sizeY is the full opening in degrees and sizeZ the height. The segment count grows with the
   * angle but never drops below eight: 90 degrees gives ceil(11.25) = 12, while 30 degrees gives
   * 8.
   */
  private static void drawArc(Point center, double yaw, double radius, double angleDegrees, double height, LineSink sink) {
    double halfAngle = Math.toRadians(angleDegrees * 0.5);
    double halfHeight = height * 0.5;
    int segments = Math.max(8, (int) Math.ceil(angleDegrees / 8.0));
    for (double y : new double[]{-halfHeight, halfHeight}) {
      Point previous = null;
      for (int i = 0; i <= segments; i++) {
        // Angles run from -halfAngle to +halfAngle measured from local +Z, so local X = sin and Z
        // = cos place the arc in front of the attacker.
        double angle = -halfAngle + (halfAngle * 2.0 * i / segments);
        Point point = worldPoint(center.x, center.y, center.z, yaw, Math.sin(angle) * radius, y, Math.cos(angle) * radius);
        if (previous != null) sink.line(previous, point, 1);
        previous = point;
      }
      // These two radial lines join the center to the arc's two ends at each height, closing the
      // sector outline.
      sink.line(worldPoint(center.x, center.y, center.z, yaw, 0.0, y, 0.0), worldPoint(center.x, center.y, center.z, yaw, -Math.sin(halfAngle) * radius, y, Math.cos(halfAngle) * radius), 8);
      sink.line(worldPoint(center.x, center.y, center.z, yaw, 0.0, y, 0.0), worldPoint(center.x, center.y, center.z, yaw, Math.sin(halfAngle) * radius, y, Math.cos(halfAngle) * radius), 8);
    }
  }

  /**
   * Emits steps + 1 evenly spaced particles including both endpoints; a step count of zero or less
   * is raised to one, giving just the two ends.
   */
  private static void emitLine(ServerLevel level, ParticleOptions particle, Point start, Point end, int steps) {
    int count = Math.max(1, steps);
    for (int i = 0; i <= count; i++) {
      double t = (double) i / count;
      emit(level, particle, start.x + (end.x - start.x) * t, start.y + (end.y - start.y) * t, start.z + (end.z - start.z) * t);
    }
  }

  private static void emit(ServerLevel level, ParticleOptions particle, double x, double y, double z) {
    // Count 1 with zero spread and zero speed places a single still particle at the exact point.
    level.sendParticles(particle, x, y, z, 1, 0.0, 0.0, 0.0, 0.0);
  }

  private static void emitHitMarker(ServerLevel level, ParticleOptions particle, LivingEntity target) {
    if (particle == null) return;
    // Twelve particles around eye height, spread by 35% of the entity's size with floors of 0.15
    // horizontally and 0.2 vertically; a target 0.6 wide gets 0.21.
    level.sendParticles(particle, target.getX(), target.getEyeY(), target.getZ(), 12, Math.max(0.15, target.getBbWidth() * 0.35), Math.max(0.2, target.getBbHeight() * 0.35), Math.max(0.15, target.getBbWidth() * 0.35), 0.01);
  }

  private static void notifyDebug(ServerLevel level, LivingEntity source, String shape, int matched, List<LivingEntity> hit, ParticleSelection particle) {
    List<ServerPlayer> recipients = new ArrayList<>();
    // A player attacker is told only about its own hit; for other attackers every player in the
    // level within 64 blocks is told.
    if (source instanceof ServerPlayer player) {
      recipients.add(player);
    } else {
      for (ServerPlayer player : level.players()) {
        double dx = player.getX() - source.getX();
        double dy = player.getY() - source.getY();
        double dz = player.getZ() - source.getZ();
        if (dx * dx + dy * dy + dz * dz <= DEBUG_MESSAGE_RANGE_SQUARED) recipients.add(player);
      }
    }
    String message = "[DRM Hitbox] shape=" + shape + " matched=" + matched + " damaged=" + hit.size() + " particle=" + particle.actualId;
    send(recipients, message);
    LorvifenGameEditorMod.log(message + " attacker=" + source.getStringUUID());
    // The fallback notice appears only when the requested particle differed from the default and
    // could not be used.
    if (particle.fallback) {
      String fallbackMessage = "[DRM Hitbox] unsupported debug particle=" + particle.requestedId + " fallback=" + particle.actualId;
      send(recipients, fallbackMessage);
      LorvifenGameEditorMod.log(fallbackMessage);
    }
    for (LivingEntity target : hit) {
      String damageMessage = "[DRM Hitbox] hit " + target.getName().getString() + " (" + target.getUUID() + ")";
      send(recipients, damageMessage);
      LorvifenGameEditorMod.log(damageMessage);
    }
  }

  /**
   * Rejection notices go only to player attackers with debug on; a null or non-player source gets
   * nothing.
   */
  private static void debugInvalid(LivingEntity source, String shape, boolean debug) {
    if (!debug || !(source instanceof ServerPlayer player)) return;
    DrmMinecraft.message(player, LorvifenGameEditorText.literal("[DRM Hitbox] rejected invalid hitbox arguments (shape=" + shape + ")"), false);
  }

  private static void send(List<ServerPlayer> recipients, String message) {
    for (ServerPlayer player : recipients) DrmMinecraft.message(player, LorvifenGameEditorText.literal(message), false);
  }

  /**
   * Rotates a local offset by yaw around the vertical axis and adds it to the origin; Y is never
   * rotated. Example: yaw 90 degrees (sin 1, cos 0) maps local (0, 0, 1) to a world offset of (-1,
   * 0, 0).
   */
  private static Point worldPoint(double originX, double originY, double originZ, double yaw, double localX, double localY, double localZ) {
    double sin = Math.sin(yaw);
    double cos = Math.cos(yaw);
    return new Point(originX + cos * localX - sin * localZ, originY + localY, originZ + sin * localX + cos * localZ);
  }

  /**
   * Inverse of worldPoint: subtracts the center, then rotates by minus yaw. Continuing the
   * example, a world offset of (-1, 0, 0) at yaw 90 degrees comes back as local (0, 0, 1).
   */
  private static Point localPoint(Point center, double yaw, double x, double y, double z) {
    double dx = x - center.x;
    double dz = z - center.z;
    double sin = Math.sin(yaw);
    double cos = Math.cos(yaw);
    return new Point(cos * dx + sin * dz, y - center.y, -sin * dx + cos * dz);
  }

  /**
   * Used by the round shapes and the arc samples to find the point of a target box nearest the
   * hitbox center.
   */
  private static double clamp(double value, double min, double max) {
    return Math.max(min, Math.min(max, value));
  }

  /**
   * Tries each public static field name on ParticleTypes in order and returns the first value that
   * is a ParticleOptions, or null.
   */
  private static ParticleOptions resolveParticle(String... names) {
    for (String name : names) {
      try {
        Object value = ParticleTypes.class.getField(name).get(null);
        if (value instanceof ParticleOptions options) return options;
      } catch (ReflectiveOperationException | RuntimeException ignored) {
      }
    }
    return null;
  }

  /**
   * Normalizes the id (trim, lowercase, blank becomes the default), adds the minecraft namespace
   * when none is given, and uses the registered type only if it is itself a ParticleOptions.
   * Example: "Flame " becomes minecraft:flame.
   */
  private static ParticleSelection resolveDebugParticle(String particleId) {
    String requested = particleId == null ? "" : particleId.trim().toLowerCase(Locale.ROOT);
    if (requested.isBlank()) requested = DEFAULT_DEBUG_PARTICLE_ID;
    try {
      Identifier id = requested.indexOf(':') >= 0 ? Identifier.parse(requested) : Identifier.fromNamespaceAndPath("minecraft", requested);
      ParticleType<?> type = BuiltInRegistries.PARTICLE_TYPE.getValue(id);
      // Types that need extra parameters are not ParticleOptions on their own and fall through to
      // the default.
      if (type instanceof ParticleOptions options) return new ParticleSelection(id.toString(), id.toString(), options, false);
      requested = id.toString();
    } catch (RuntimeException ignored) {
    }
    // A malformed id keeps the normalized text as requestedId. fallback is false when the default
    // itself was asked for, so no fallback notice appears then.
    return new ParticleSelection(requested, DEFAULT_DEBUG_PARTICLE_ID, DEFAULT_DEBUG_PARTICLE, !DEFAULT_DEBUG_PARTICLE_ID.equals(requested));
  }

  /**
   * Each constant reads sizeX, sizeY and sizeZ differently: box uses all three as full extents,
   * sphere uses sizeX as radius, cylinder uses radius and height, and arc uses radius, opening
   * angle in degrees and height.
   */
  private enum Shape {
    BOX("box") {
      @Override boolean valid(double sizeX, double sizeY, double sizeZ) {
        return size(sizeX) && size(sizeY) && size(sizeZ);
      }

      // Rejects on height first, then compares the target against the world-aligned bounds of the
      // rotated footprint, then projects the target's four footprint corners into the local frame
      // and compares them with the half extents. Together the world axes and the hitbox axes cover
      // every separating axis of two rectangles, so the footprint test is exact.
      @Override boolean intersects(Point center, double yaw, double sizeX, double sizeY, double sizeZ, Bounds bounds) {
        double halfX = sizeX * 0.5;
        double halfY = sizeY * 0.5;
        double halfZ = sizeZ * 0.5;
        if (bounds.maxY < center.y - halfY || bounds.minY > center.y + halfY) return false;

        double sin = Math.sin(yaw);
        double cos = Math.cos(yaw);
        // Half-widths of the rotated box along world X and Z; at 45 degrees with both half extents
        // 1, each becomes about 1.414.
        double radiusX = Math.abs(cos) * halfX + Math.abs(sin) * halfZ;
        double radiusZ = Math.abs(sin) * halfX + Math.abs(cos) * halfZ;
        if (bounds.maxX < center.x - radiusX || bounds.minX > center.x + radiusX || bounds.maxZ < center.z - radiusZ || bounds.minZ > center.z + radiusZ) return false;

        double minX = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double minZ = Double.POSITIVE_INFINITY;
        double maxZ = Double.NEGATIVE_INFINITY;
        for (double x : new double[]{bounds.minX, bounds.maxX}) {
          for (double z : new double[]{bounds.minZ, bounds.maxZ}) {
            // Only X and Z matter here; passing center.y makes the local Y zero.
            Point local = NpcHitboxService.localPoint(center, yaw, x, center.y, z);
            minX = Math.min(minX, local.x); maxX = Math.max(maxX, local.x);
            minZ = Math.min(minZ, local.z); maxZ = Math.max(maxZ, local.z);
          }
        }
        return maxX >= -halfX && minX <= halfX && maxZ >= -halfZ && minZ <= halfZ;
      }
    },
    SPHERE("sphere") {
      @Override boolean valid(double sizeX, double sizeY, double sizeZ) {
        return size(sizeX);
      }

      // Uses the point of the target box closest to the center; touching at exactly the radius
      // counts as a hit. Example: center at x 0 and a box spanning x 2 to 3 gives distance 2,
      // which hits with radius 2.
      @Override boolean intersects(Point center, double yaw, double radius, double unusedY, double unusedZ, Bounds bounds) {
        double x = NpcHitboxService.clamp(center.x, bounds.minX, bounds.maxX);
        double y = NpcHitboxService.clamp(center.y, bounds.minY, bounds.maxY);
        double z = NpcHitboxService.clamp(center.z, bounds.minZ, bounds.maxZ);
        double dx = x - center.x;
        double dy = y - center.y;
        double dz = z - center.z;
        return dx * dx + dy * dy + dz * dz <= radius * radius;
      }
    },
    CYLINDER("cylinder") {
      @Override boolean valid(double sizeX, double sizeY, double sizeZ) {
        return size(sizeX) && size(sizeY);
      }

      // The cylinder axis stays vertical, so yaw has no effect; only the vertical overlap and the
      // horizontal distance to the nearest footprint point are tested.
      @Override boolean intersects(Point center, double yaw, double radius, double height, double unusedZ, Bounds bounds) {
        double halfHeight = height * 0.5;
        if (bounds.maxY < center.y - halfHeight || bounds.minY > center.y + halfHeight) return false;
        double x = NpcHitboxService.clamp(center.x, bounds.minX, bounds.maxX);
        double z = NpcHitboxService.clamp(center.z, bounds.minZ, bounds.maxZ);
        double dx = x - center.x;
        double dz = z - center.z;
        return dx * dx + dz * dz <= radius * radius;
      }
    },
    ARC("arc") {
      @Override boolean valid(double sizeX, double sizeY, double sizeZ) {
        // The opening angle is bounded to (0, 360] degrees rather than by MAX_SIZE.
        return size(sizeX) && Double.isFinite(sizeY) && sizeY > 0.0 && sizeY <= 360.0 && size(sizeZ);
      }

      // A target counts only if one of the ten sampled footprint points lies within the radius and
      // inside the opening, measured by atan2 of local X over local Z from the forward axis. With
      // a 90-degree arc, a point at local (1, 1) sits at exactly 45 degrees and hits.
      @Override boolean intersects(Point center, double yaw, double radius, double angleDegrees, double height, Bounds bounds) {
        double halfHeight = height * 0.5;
        if (bounds.maxY < center.y - halfHeight || bounds.minY > center.y + halfHeight) return false;
        double middleX = (bounds.minX + bounds.maxX) * 0.5;
        double middleZ = (bounds.minZ + bounds.maxZ) * 0.5;
        // Sample the closest point, corners, edge midpoints and center of the target footprint.
        double[][] samples = new double[][]{
            {NpcHitboxService.clamp(center.x, bounds.minX, bounds.maxX), NpcHitboxService.clamp(center.z, bounds.minZ, bounds.maxZ)},
            {bounds.minX, bounds.minZ}, {bounds.minX, bounds.maxZ}, {bounds.maxX, bounds.minZ}, {bounds.maxX, bounds.maxZ},
            {middleX, bounds.minZ}, {middleX, bounds.maxZ}, {bounds.minX, middleZ}, {bounds.maxX, middleZ}, {middleX, middleZ}
        };
        double halfAngle = Math.toRadians(angleDegrees * 0.5);
        for (double[] sample : samples) {
          Point local = NpcHitboxService.localPoint(center, yaw, sample[0], center.y, sample[1]);
          double distanceSquared = local.x * local.x + local.z * local.z;
          if (distanceSquared > radius * radius) continue;
          // A sample at the center itself has no defined direction, so it is accepted outright.
          if (distanceSquared <= 1.0e-8 || Math.abs(Math.atan2(local.x, local.z)) <= halfAngle) return true;
        }
        return false;
      }
    };

    /**
     * Canonical name reported in debug messages, whichever alias was used.
     */
    private final String id;

    Shape(String id) {
      this.id = id;
    }

    abstract boolean valid(double sizeX, double sizeY, double sizeZ);
    abstract boolean intersects(Point center, double yaw, double sizeX, double sizeY, double sizeZ, Bounds bounds);

    /**
     * Trims and lowercases before matching aliases; null or unknown text returns null, which hit
     * treats as invalid arguments.
     */
    static Shape from(String value) {
      String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
      return switch (clean) {
        case "box", "rectangle", "rect" -> BOX;
        case "sphere", "ball" -> SPHERE;
        case "cylinder", "disc", "disk", "circle" -> CYLINDER;
        case "arc", "cone", "sector" -> ARC;
        default -> null;
      };
    }

    static boolean size(double value) {
      return Double.isFinite(value) && value > 0.0 && value <= MAX_SIZE;
    }
  }

  private record Point(double x, double y, double z) {
  }

  private record Bounds(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
    /**
     * Rejects NaN or infinite coordinates and any axis whose minimum exceeds its maximum.
     */
    boolean valid() {
      return Double.isFinite(minX) && Double.isFinite(minY) && Double.isFinite(minZ)
          && Double.isFinite(maxX) && Double.isFinite(maxY) && Double.isFinite(maxZ)
          && minX <= maxX && minY <= maxY && minZ <= maxZ;
    }
  }

  @FunctionalInterface
  private interface LineSink {
    /**
     * steps is the number of gaps between emitted particles, so steps + 1 particles are drawn.
     */
    void line(Point start, Point end, int steps);
  }

  /**
   * requestedId is the normalized request, actualId the id actually drawn with, and fallback marks
   * a substitution to report.
   */
  private record ParticleSelection(String requestedId, String actualId, ParticleOptions options, boolean fallback) {
  }

  /**
   * Holds the resolved coordinate fields together with the box class they belong to, so bounds can
   * tell whether the cache applies.
   */
  private record AabbAccess(Class<?> type, Field minX, Field minY, Field minZ, Field maxX, Field maxY, Field maxZ) {
    static AabbAccess create(Class<?> type) throws NoSuchFieldException {
      return new AabbAccess(type,
          field(type, "minX", "f_82288_"), field(type, "minY", "f_82289_"), field(type, "minZ", "f_82290_"),
          field(type, "maxX", "f_82291_"), field(type, "maxY", "f_82292_"), field(type, "maxZ", "f_82293_"));
    }

    Bounds read(Object box) throws IllegalAccessException {
      // Reads the six fields from the given box in the min-then-max order the Bounds record
      // expects.
      return new Bounds(minX.getDouble(box), minY.getDouble(box), minZ.getDouble(box), maxX.getDouble(box), maxY.getDouble(box), maxZ.getDouble(box));
    }

    /**
     * getField only finds public fields, including inherited ones; each name is tried in order,
     * and the exception lists all names tried when none exists.
     */
    private static Field field(Class<?> type, String... names) throws NoSuchFieldException {
      for (String name : names) {
        try {
          Field field = type.getField(name);
          field.setAccessible(true);
          return field;
        } catch (NoSuchFieldException ignored) {
        }
      }
      throw new NoSuchFieldException(type.getName() + " " + String.join("/", names));
    }
  }
}
