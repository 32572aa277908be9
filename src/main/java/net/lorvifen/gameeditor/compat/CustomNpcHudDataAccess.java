package net.lorvifen.gameeditor.compat;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.lorvifen.gameeditor.LorvifenGameEditorMod;
import net.lorvifen.gameeditor.LorvifenPlatform;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/// Reads HUD data from the CustomNPCs API through reflection, so no compile
/// dependency is needed. The API methods are resolved only for a real player
/// after the [LorvifenPlatform] mod-list probe succeeds.
public final class CustomNpcHudDataAccess {
	private static final String MOD_ID = "customnpcs";
	/**
	 * Both flags are volatile so the unlocked fast path in api() sees a completed resolution.
	 */
	private static volatile ReflectionApi reflectionApi;
	private static volatile boolean reflectionResolved;
	private static volatile boolean failureLogged;

	private CustomNpcHudDataAccess() {
	}

	/// Reads one numeric data key from the player.
	///
	/// @param player the server player who owns the HUD instance
	/// @param storage `tempdata` for temporary data, anything else for stored data
	/// @param key the data key to read
	/// @return a typed read result
	public static ReadResult readPlayer(ServerPlayer player, String storage, String key) {
		if (player == null || key == null || key.isBlank()) return ReadResult.unavailable();
		try {
			// This check runs before any reflection, so CustomNPCs classes are never looked up
			// when the mod is absent.
			if (!LorvifenPlatform.isModLoaded(MOD_ID)) return ReadResult.unavailable();
			ReflectionApi api = api();
			if (api == null) return ReadResult.unavailable();
			Object npcApi = api.instance().invoke(null);
			Object iPlayer = npcApi == null ? null : api.getIEntity().invoke(npcApi, player);
			if (iPlayer == null) return ReadResult.unavailable();
			// Only the exact string "tempdata" selects temporary data. Null or any other value
			// reads stored data.
			boolean temp = "tempdata".equals(storage);
			Object data = (temp ? api.getTempData() : api.getStoredData()).invoke(iPlayer);
			// has must return exactly Boolean.TRUE. A null data object also counts as missing.
			if (data == null || !Boolean.TRUE.equals(api.has().invoke(data, key))) {
				return ReadResult.missing();
			}
			Object raw = api.get().invoke(data, key);
			Double number = number(raw);
			return number == null ? ReadResult.nonNumeric() : ReadResult.available(number);
		} catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
			logOnce(unwrap(exception));
			return ReadResult.unavailable();
		}
	}

	private static ReflectionApi api() {
		// reflectionApi is written before reflectionResolved, so a reader that sees true also sees
		// the API.
		if (reflectionResolved) return reflectionApi;
		synchronized (CustomNpcHudDataAccess.class) {
			if (!reflectionResolved) {
				try {
					Class<?> apiClass = Class.forName("noppes.npcs.api.NpcAPI");
					Class<?> entityClass = Class.forName("noppes.npcs.api.entity.IEntity");
					Class<?> dataClass = Class.forName("noppes.npcs.api.entity.data.IData");
					Object available = apiClass.getMethod("IsAvailable").invoke(null);
					// If IsAvailable is false on the first call, null is cached for good. Later
					// reads return unavailable without asking again.
					if (Boolean.TRUE.equals(available)) {
						reflectionApi = new ReflectionApi(
								apiClass.getMethod("Instance"),
								apiClass.getMethod("getIEntity", Entity.class),
								entityClass.getMethod("getTempdata"),
								entityClass.getMethod("getStoreddata"),
								dataClass.getMethod("has", String.class),
								dataClass.getMethod("get", String.class));
					}
				} catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
					reflectionApi = null;
					logOnce(unwrap(exception));
				}
				// Set even after a failure, so resolution is attempted only once.
				reflectionResolved = true;
			}
			return reflectionApi;
		}
	}

	private static Double number(Object raw) {
		// Non-finite numbers become null, which reports as NON_NUMERIC.
		if (raw instanceof Number number) {
			double value = number.doubleValue();
			return Double.isFinite(value) ? value : null;
		}
		if (raw instanceof Boolean bool) return bool ? 1D : 0D;
		if (raw != null) {
			try {
				// Text is trimmed and parsed, so " 12.5 " gives 12.5. "NaN" parses but is rejected
				// as non-finite.
				double value = Double.parseDouble(raw.toString().trim());
				return Double.isFinite(value) ? value : null;
			} catch (NumberFormatException ignored) {
				return null;
			}
		}
		return null;
	}

	private static Throwable unwrap(Throwable throwable) {
		// Reflective invoke wraps the target's exception, so the underlying cause is logged
		// instead.
		return throwable instanceof InvocationTargetException invocation && invocation.getCause() != null
				? invocation.getCause() : throwable;
	}

	private static void logOnce(Throwable throwable) {
		// Only the first failure is logged for the life of the class.
		if (!failureLogged) {
			failureLogged = true;
			LorvifenGameEditorMod.log("CustomNPCs HUD data bridge failed: "
					+ throwable.getClass().getSimpleName() + ": " + throwable.getMessage());
		}
	}

	/// Distinguishes absent data/provider failures from non-numeric values.
	public record ReadResult(Status status, double value) {
		/// Creates a finite readable value.
		///
		/// @param value read number
		/// @return success result
		public static ReadResult available(double value) { return new ReadResult(Status.AVAILABLE, value); }
		/// @return the key is absent
		public static ReadResult missing() { return new ReadResult(Status.MISSING, 0D); }
		/// @return value existed but is not numeric
		public static ReadResult nonNumeric() { return new ReadResult(Status.NON_NUMERIC, 0D); }
		/// @return provider/dependency/reflection was unavailable
		public static ReadResult unavailable() { return new ReadResult(Status.UNAVAILABLE, 0D); }
		/// @return true only for [Status.AVAILABLE]
		public boolean available() { return status == Status.AVAILABLE; }
	}

	/// High-level read outcome.
	public enum Status { AVAILABLE, MISSING, NON_NUMERIC, UNAVAILABLE }

	private record ReflectionApi(Method instance, Method getIEntity, Method getTempData,
			Method getStoredData, Method has, Method get) {}
}
