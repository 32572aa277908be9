/*
 * Keeps per-player bank balances for each currency in the player's persistent NBT as decimal
 * strings, and moves amounts between those and the wallet in CurrencyBalanceStorage. deposit takes
 * money out of the wallet first and refunds it if the bank total would overflow; withdraw checks
 * the bank balance before crediting the wallet. A null player, a target that is not a banker, an
 * unknown currency or a negative amount throws IllegalArgumentException.
 */
package net.lorvifen.gameeditor.currency;

import net.lorvifen.gameeditor.LorvifenPersistentData;
import net.lorvifen.gameeditor.compat.DrmNbt;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public final class BankBalanceStorage {
  private static final String KEY_PREFIX = "lorvifen_rpg_maker.bank.balance.";

  private BankBalanceStorage() {
  }

  public static long getBalance(ServerPlayer player, LivingEntity banker, String currencyId) {
    requireValid(player, banker, currencyId);
    CompoundTag tag = LorvifenPersistentData.get(player);
    String key = key(banker, currencyId);
    // A missing or non-string entry reads as zero.
    if (!DrmNbt.contains(tag, key, Tag.TAG_STRING)) return 0L;
    try {
      // Unparsable text reads as zero, and a negative stored value is clamped, so "-5" reads as 0.
      return Math.max(0L, Long.parseLong(tag.getStringOr(key, "")));
    } catch (NumberFormatException ignored) {
      return 0L;
    }
  }

  public static void deposit(ServerPlayer player, LivingEntity banker, String currencyId, long amount) {
    requireAmount(amount);
    // Validate the banker before taking money out of the wallet.
    requireValid(player, banker, currencyId);
    // remove returns false and changes nothing when the wallet is short.
    if (!CurrencyBalanceStorage.remove(player, currencyId, amount)) {
      throw new IllegalArgumentException("insufficient wallet balance");
    }
    try {
      set(player, banker, currencyId, Math.addExact(getBalance(player, banker, currencyId), amount));
    } catch (ArithmeticException exception) {
      // The refund cannot overflow, since the same amount was just taken out of the wallet.
      CurrencyBalanceStorage.add(player, currencyId, amount);
      throw new IllegalArgumentException("bank balance overflow", exception);
    }
  }

  public static void withdraw(ServerPlayer player, LivingEntity banker, String currencyId, long amount) {
    requireAmount(amount);
    // getBalance validates player, banker and currency, so withdraw needs no separate check.
    long current = getBalance(player, banker, currencyId);
    if (current < amount) throw new IllegalArgumentException("insufficient bank balance");
    // The wallet is credited before the bank is reduced; if add throws on wallet overflow, the
    // bank balance stays as it was.
    CurrencyBalanceStorage.add(player, currencyId, amount);
    set(player, banker, currencyId, current - amount);
  }

  public static void copyBalances(ServerPlayer source, ServerPlayer target) {
    // Copies every key under the prefix, which covers both global and per-banker balances.
    PlayerCurrencyDataCopy.copyStringKeys(source, target, KEY_PREFIX);
  }

  private static void set(ServerPlayer player, LivingEntity banker, String currencyId, long amount) {
    requireValid(player, banker, currencyId);
    requireAmount(amount);
    LorvifenPersistentData.get(player).putString(key(banker, currencyId), Long.toString(amount));
  }

  private static void requireValid(ServerPlayer player, LivingEntity banker, String currencyId) {
    if (player == null) throw new IllegalArgumentException("player is required");
    if (banker == null || !BankerStorage.isBanker(banker)) throw new IllegalArgumentException("target is not a banker");
    if (!CurrencyStorage.isValidCurrencyId(currencyId) || !CurrencyStorage.exists(currencyId)) {
      throw new IllegalArgumentException("unknown currencyId: " + currencyId);
    }
  }

  private static void requireAmount(long amount) {
    if (amount < 0L) throw new IllegalArgumentException("amount cannot be negative");
  }

  private static String key(LivingEntity banker, String currencyId) {
    // mode() never returns null, and any stored mode other than PER_BANKER counts as GLOBAL.
    String mode = BankerStorage.mode(banker);
    // Example: currency "gold" becomes "lorvifen_rpg_maker.bank.balance.global.gold", or the banker
    // UUID in place of "global". Changing a banker's mode switches which balance is read.
    String scope = "PER_BANKER".equals(mode) ? banker.getUUID().toString() : "global";
    return KEY_PREFIX + scope + "." + currencyId;
  }
}
