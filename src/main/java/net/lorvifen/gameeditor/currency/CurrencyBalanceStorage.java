/*
 * Stores each player's wallet balance per currency as a decimal string in the player's persistent
 * NBT, one key per currency id. Writes go through set, which rejects a null player, an unknown
 * currency or a negative amount. Reads give zero for absent, unparsable or negative entries. add
 * fails on long overflow, remove returns false instead of going negative, and applyDeathRules
 * takes a rounded-up percentage of each currency whose death rule is LOSE.
 */
package net.lorvifen.gameeditor.currency;

import net.lorvifen.gameeditor.LorvifenPersistentData;
import net.lorvifen.gameeditor.compat.DrmNbt;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;

public final class CurrencyBalanceStorage {
  private static final String KEY_PREFIX = "lorvifen_rpg_maker.currency.balance.";

  private CurrencyBalanceStorage() {
  }

  public static long getBalance(ServerPlayer player, String currencyId) {
    requireValid(player, currencyId);
    CompoundTag tag = LorvifenPersistentData.get(player);
    String key = key(currencyId);
    if (!DrmNbt.contains(tag, key, Tag.TAG_STRING)) return 0L;
    try {
      return Math.max(0L, Long.parseLong(tag.getStringOr(key, "")));
    } catch (NumberFormatException ignored) {
      return 0L;
    }
  }

  public static boolean has(ServerPlayer player, String currencyId, long amount) {
    requireAmount(amount);
    // Because balances read as at least zero, an amount of 0 is always held.
    return getBalance(player, currencyId) >= amount;
  }

  public static void add(ServerPlayer player, String currencyId, long amount) {
    requireAmount(amount);
    long current = getBalance(player, currencyId);
    long next;
    try {
      // Overflow is turned into IllegalArgumentException, and the balance is left unchanged.
      next = Math.addExact(current, amount);
    } catch (ArithmeticException exception) {
      throw new IllegalArgumentException("currency balance overflow: " + currencyId, exception);
    }
    set(player, currencyId, next);
  }

  public static boolean remove(ServerPlayer player, String currencyId, long amount) {
    requireAmount(amount);
    long current = getBalance(player, currencyId);
    // A shortfall leaves the balance untouched.
    if (current < amount) return false;
    set(player, currencyId, current - amount);
    return true;
  }

  public static void set(ServerPlayer player, String currencyId, long amount) {
    requireValid(player, currencyId);
    requireAmount(amount);
    LorvifenPersistentData.get(player).putString(key(currencyId), Long.toString(amount));
  }

  public static void copyBalances(ServerPlayer source, ServerPlayer target) {
    PlayerCurrencyDataCopy.copyStringKeys(source, target, KEY_PREFIX);
  }

  public static boolean applyDeathRules(ServerPlayer player) {
    if (player == null) return false;
    boolean changed = false;
    for (CurrencyDefinition definition : CurrencyStorage.all()) {
      // The rule is matched exactly and case-sensitively.
      if (!"LOSE".equals(definition.deathRule())) continue;
      int percent = definition.deathLossPercent();
      // A percent of zero or below skips the currency.
      if (percent <= 0) continue;
      long current = getBalance(player, definition.id());
      long loss = deathLossAmount(current, percent);
      if (loss > 0L) {
        set(player, definition.id(), current - loss);
        // Set only when an actual loss was applied, so the return tells whether any balance
        // changed.
        changed = true;
      }
    }
    return changed;
  }

  private static long deathLossAmount(long current, int percent) {
    if (current <= 0L || percent <= 0) return 0L;
    // 100 percent or more takes the whole balance.
    if (percent >= 100) return current;
    // The balance is split into hundreds and a remainder so that current * percent is never
    // computed on the full value, which could overflow a long.
    long whole = (current / 100L) * percent;
    // The remainder's share rounds up: with 250 at 10 percent, whole is 20 and remainder is
    // (50*10+99)/100 = 5, a loss of 25; with 5 at 10 percent the loss is 1.
    long remainder = ((current % 100L) * percent + 99L) / 100L;
    // The loss is capped so the balance cannot go below zero.
    return Math.min(current, whole + remainder);
  }

  private static void requireValid(ServerPlayer player, String currencyId) {
    if (player == null) throw new IllegalArgumentException("player is required");
    if (!CurrencyStorage.isValidCurrencyId(currencyId) || !CurrencyStorage.exists(currencyId)) {
      throw new IllegalArgumentException("unknown currencyId: " + currencyId);
    }
  }

  private static void requireAmount(long amount) {
    if (amount < 0L) throw new IllegalArgumentException("amount cannot be negative");
  }

  private static String key(String currencyId) {
    return KEY_PREFIX + currencyId;
  }
}
