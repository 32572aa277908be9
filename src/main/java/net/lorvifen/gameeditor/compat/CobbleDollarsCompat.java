package net.lorvifen.gameeditor.compat;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigInteger;

import net.lorvifen.gameeditor.LorvifenPlatform;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/// Optional integration with CobbleDollars' player balance API, resolved
/// through reflection so no compile dependency is needed.
public final class CobbleDollarsCompat {
	public static final String MOD_ID = "cobbledollars";
	public static final String BALANCE_ID = "balance";
	public static final String DISPLAY_NAME = "CobbleDollars";
	public static final String UNIT_SYMBOL = "CB";

	private static final Logger LOGGER = LoggerFactory.getLogger("lorvifen_rpg_maker/cobbledollars");
	private static final String PLAYER_EXTENSIONS = "fr.harmex.cobbledollars.common.utils.extensions.PlayerExtensionKt";
	private static final Bridge BRIDGE = new Bridge();

	/// Cannot be instantiated.
	private CobbleDollarsCompat() {
	}

	/// Returns whether Minecraft's mod list contains the companion.
	public static boolean isInstalled() {
		try {
			return LorvifenPlatform.isModLoaded(MOD_ID);
		} catch (RuntimeException ignored) {
			return false;
		}
	}

	/// Returns true only when the installed companion exposes its expected balance API.
	public static boolean isAvailable() {
		return isInstalled() && BRIDGE.available();
	}

	/// Returns a player's current balance clamped to the long range, or 0 when it cannot be read.
	public static boolean canTakeUnused = false;
	public static long balance(Player player) {
		BigInteger value = BRIDGE.get(player);
		// An unreadable or zero balance reads as 0. Anything above Long.MAX_VALUE reads as
		// Long.MAX_VALUE, so 2^63 becomes 9223372036854775807.
		if (value == null || value.signum() <= 0) return 0L;
		BigInteger ceiling = BigInteger.valueOf(Long.MAX_VALUE);
		return value.compareTo(ceiling) > 0 ? Long.MAX_VALUE : value.longValue();
	}

	/// Returns whether a player has enough CobbleDollars for a debit.
	public static boolean canTake(Player player, long amount) {
		// An amount of 0 is allowed here, unlike in take, and any readable balance covers it.
		if (player == null || amount < 0L || !isAvailable()) return false;
		BigInteger current = BRIDGE.get(player);
		return current != null && current.compareTo(BigInteger.valueOf(amount)) >= 0;
	}

	/// Debits a strictly positive amount from a server player's CobbleDollars balance
	/// if the current balance covers it.
	public static boolean take(ServerPlayer player, long amount) {
		if (player == null || amount <= 0L || !isAvailable()) return false;
		BigInteger debit = BigInteger.valueOf(amount);
		// Reading and writing are separate calls. The stored value is current minus debit,
		// computed from this read.
		BigInteger current = BRIDGE.get(player);
		return current != null && current.compareTo(debit) >= 0
				&& BRIDGE.set(player, current.subtract(debit));
	}

	/// Returns whether a server player can receive a strictly positive grant.
	public static boolean canCredit(ServerPlayer player, long amount) {
		return player != null && amount > 0L && isAvailable() && BRIDGE.get(player) != null;
	}

	/// Credits a strictly positive amount to a server player by writing current + amount.
	public static boolean credit(ServerPlayer player, long amount) {
		if (player == null || amount <= 0L || !isAvailable()) return false;
		BigInteger current = BRIDGE.get(player);
		// No upper cap applies, because the sum is a BigInteger.
		return current != null && BRIDGE.set(player, current.add(BigInteger.valueOf(amount)));
	}

	/// Lazily resolves the companion's Kotlin top-level `PlayerExtensionKt` methods,
	/// whose static call signatures are present without a compile dependency.
	private static final class Bridge {
		private Method getter;
		private Method setter;
		private boolean resolved;

		/// Lazily resolves and returns whether both mandatory balance accessors are present.
		synchronized boolean available() {
			resolve();
			return getter != null && setter != null;
		}

		/// Reads a non-negative balance (zero for an unexpected value) or returns null when the call fails.
		BigInteger get(Player player) {
			if (player == null || !available()) return null;
			try {
				Object value = getter.invoke(null, player);
				// Null means the call failed. A non-BigInteger or negative result reads as zero
				// instead.
				return value instanceof BigInteger balance && balance.signum() >= 0 ? balance : BigInteger.ZERO;
			} catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
				LOGGER.warn("Could not read the CobbleDollars balance", exception);
				return null;
			}
		}

		/// Stores a non-negative balance, returning false when resolution or invocation fails.
		boolean set(Player player, BigInteger value) {
			// Negative balances are never written.
			if (player == null || value == null || value.signum() < 0 || !available()) return false;
			try {
				setter.invoke(null, player, value);
				return true;
			} catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
				LOGGER.warn("Could not update the CobbleDollars balance", exception);
				return false;
			}
		}

		private synchronized void resolve() {
			if (resolved) return;
			// Set before the lookup, so resolution runs once. A failure, or an absent mod, leaves
			// both methods null for the life of the class.
			resolved = true;
			if (!isInstalled()) return;
			try {
				// Loaded without running static initializers.
				Class<?> extensions = Class.forName(PLAYER_EXTENSIONS, false, CobbleDollarsCompat.class.getClassLoader());
				for (Method method : extensions.getMethods()) {
					// Kotlin top-level extension functions compile to static methods that take the
					// receiver as their first parameter.
					if (!Modifier.isStatic(method.getModifiers())) continue;
					if ("getCobbleDollars".equals(method.getName()) && method.getParameterCount() == 1
							&& BigInteger.class.isAssignableFrom(method.getReturnType())) {
						getter = method;
					} else if ("setCobbleDollars".equals(method.getName()) && method.getParameterCount() == 2
							&& method.getParameterTypes()[1] == BigInteger.class && method.getReturnType() == void.class) {
						setter = method;
					}
				}
				if (getter == null || setter == null) {
					LOGGER.warn("CobbleDollars is installed, but its balance API is incompatible");
				}
			} catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
				LOGGER.warn("CobbleDollars is installed, but its balance API could not be loaded", exception);
			}
		}
	}
}
