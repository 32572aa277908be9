/*
 * Reads one value from the CustomNPCs mod's stored data through reflection, so the mod is needed
 * only at run time. Method handles are resolved lazily under a class lock and cached in a volatile
 * record. A failed resolution caches null and is not retried. read picks an owner (the world, a
 * context entity, or by default the player), fetches its stored data and returns a ReadResult
 * whose Status tells apart a found value, a missing key, an absent mod or API, and a failure. Each
 * distinct failure is logged once.
 */
package net.lorvifen.gameeditor.compat;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.lorvifen.gameeditor.LorvifenGameEditorFabric;
import net.lorvifen.gameeditor.LorvifenPlatform;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class CustomNpcStoredDataAccess {
  private static final String CUSTOM_NPCS_MOD_ID = "customnpcs";
  /**
   * Signatures of failures already warned about, so a failure that repeats does not flood the log;
   * entries are never removed.
   */
  private static final Set<String> LOGGED_FAILURES = ConcurrentHashMap.newKeySet();

  private static volatile ReflectionApi reflectionApi;
  /**
   * Written only after reflectionApi in api(), so a caller that sees true also sees the final
   * reflectionApi, where null means the API is unusable.
   */
  private static volatile boolean reflectionResolved;

  private CustomNpcStoredDataAccess() {
  }

  public static boolean available() {
    try {
      // The mod check comes first, so no reflection is attempted when the mod is not loaded.
      return LorvifenPlatform.isModLoaded(CUSTOM_NPCS_MOD_ID) && api() != null;
    } catch (RuntimeException exception) {
      logOnce("availability", exception);
      return false;
    }
  }

  public static ReadResult read(ServerPlayer player, LivingEntity contextEntity, String scope, String key) {
    // Bad input is reported as ERROR, not UNAVAILABLE, and is checked before touching the mod.
    if (player == null || key == null || key.isBlank()) return ReadResult.error();
    try {
      if (!LorvifenPlatform.isModLoaded(CUSTOM_NPCS_MOD_ID)) return ReadResult.unavailable();
      ReflectionApi api = api();
      if (api == null) return ReadResult.unavailable();

      // Instance is static, hence the null receiver.
      Object npcApi = api.instance().invoke(null);
      if (npcApi == null) return ReadResult.unavailable();

      // A null scope becomes "", so null and any unrecognised scope both fall to the default and
      // read the player's own data.
      Object owner = switch (scope == null ? "" : scope) {
        // If the player's level is not a ServerLevel, owner is null and the result is UNAVAILABLE.
        case "world" -> player.level() instanceof ServerLevel level ? api.getIWorld().invoke(npcApi, level) : null;
        case "context_entity" -> contextEntity == null ? null : api.getIEntity().invoke(npcApi, contextEntity);
        default -> api.getIEntity().invoke(npcApi, player);
      };
      // Only a missing context entity counts as an error; scope "context_entity" with
      // contextEntity null gives ERROR, while a null world or player owner gives UNAVAILABLE.
      if (owner == null) return "context_entity".equals(scope) ? ReadResult.error() : ReadResult.unavailable();

      Object data = api.getStoredData(owner);
      if (data == null) return ReadResult.error();
      // Comparing with Boolean.TRUE makes a null or non-Boolean result count as a missing key.
      boolean has = Boolean.TRUE.equals(api.has().invoke(data, key));
      // A present key whose value is null still gives AVAILABLE with a null value.
      return has ? ReadResult.available(api.get().invoke(data, key)) : ReadResult.missing();
    } catch (ReflectiveOperationException | RuntimeException exception) {
      // Exceptions thrown inside the mod arrive wrapped in InvocationTargetException; unwrapping
      // logs the real cause.
      logOnce("read", unwrap(exception));
      return ReadResult.error();
    }
  }

  private static ReflectionApi api() {
    // Fast path without the lock once resolution has happened; the check is repeated inside the
    // lock so only one thread resolves.
    if (reflectionResolved) return reflectionApi;
    synchronized (CustomNpcStoredDataAccess.class) {
      if (reflectionResolved) return reflectionApi;
      try {
        Class<?> apiClass = Class.forName("noppes.npcs.api.NpcAPI");
        Class<?> entityApiClass = Class.forName("noppes.npcs.api.entity.IEntity");
        Class<?> worldApiClass = Class.forName("noppes.npcs.api.IWorld");
        Class<?> dataClass = Class.forName("noppes.npcs.api.entity.data.IData");
        Method instance = apiClass.getMethod("Instance");
        Method isAvailable = apiClass.getMethod("IsAvailable");
        // If the API reports it is not available, null is cached, and because reflectionResolved
        // is then set, later calls do not check again.
        if (!Boolean.TRUE.equals(isAvailable.invoke(null))) {
          reflectionApi = null;
        } else {
          reflectionApi = new ReflectionApi(
              instance,
              apiClass.getMethod("getIEntity", Entity.class),
              apiClass.getMethod("getIWorld", ServerLevel.class),
              entityApiClass.getMethod("getStoreddata"),
              worldApiClass.getMethod("getStoreddata"),
              dataClass.getMethod("has", String.class),
              dataClass.getMethod("get", String.class));
        }
      } catch (ReflectiveOperationException | LinkageError | RuntimeException exception) {
        // LinkageError is caught as well, so classes that are found but fail to link also end as a
        // logged null.
        logOnce("resolve", unwrap(exception));
        reflectionApi = null;
      }
      // Set in both outcomes after reflectionApi has been assigned, which keeps the unlocked fast
      // path consistent.
      reflectionResolved = true;
      return reflectionApi;
    }
  }

  private static void logOnce(String stage, Throwable throwable) {
    String type = throwable == null ? "unknown" : throwable.getClass().getName();
    String message = throwable == null || throwable.getMessage() == null ? "" : throwable.getMessage();
    // For example "read:java.lang.IllegalStateException:boom"; the same exception type with a
    // different message logs again.
    String signature = stage + ":" + type + ":" + message;
    if (LOGGED_FAILURES.add(signature)) {
      LorvifenGameEditorFabric.LOGGER.warn(
          "CustomNPCs Stored Data access failed stage={} error={}{}",
          stage,
          type,
          message.isBlank() ? "" : " message=" + message);
    }
  }

  private static Throwable unwrap(Throwable throwable) {
    // Unwraps one level only, and keeps the wrapper when it has no cause.
    if (throwable instanceof InvocationTargetException invocation && invocation.getCause() != null) {
      return invocation.getCause();
    }
    return throwable;
  }

  public enum Status {
    AVAILABLE,
    MISSING,
    UNAVAILABLE,
    ERROR
  }

  public record ReadResult(Status status, Object value) {
    /**
     * A null status becomes ERROR, so status is never null.
     */
    public ReadResult {
      status = status == null ? Status.ERROR : status;
    }

    public static ReadResult available(Object value) {
      return new ReadResult(Status.AVAILABLE, value);
    }

    public static ReadResult missing() {
      return new ReadResult(Status.MISSING, null);
    }

    public static ReadResult unavailable() {
      return new ReadResult(Status.UNAVAILABLE, null);
    }

    public static ReadResult error() {
      return new ReadResult(Status.ERROR, null);
    }
  }

  private record ReflectionApi(
      Method instance,
      Method getIEntity,
      Method getIWorld,
      Method entityStoredData,
      Method worldStoredData,
      Method has,
      Method get) {
    Object getStoredData(Object owner) throws ReflectiveOperationException {
      // Both the world and entity interfaces expose getStoreddata; an owner of the world
      // interface's type uses the world method, and any other owner uses the entity method.
      Method method = worldStoredData.getDeclaringClass().isInstance(owner)
          ? worldStoredData
          : entityStoredData;
      return method.invoke(owner);
    }
  }
}
