/*
 * Builds a map of every indexed currency's wallet balance, keeping the index's order; a null
 * player gives an empty map.
 */
package net.lorvifen.gameeditor.currency;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;

public final class CurrencyBalanceSnapshotFactory {
  private CurrencyBalanceSnapshotFactory() {
  }

  public static Map<String, Long> snapshot(ServerPlayer player) {
    Map<String, Long> balances = new LinkedHashMap<>();
    if (player == null) return balances;
    for (CurrencyDefinition definition : CurrencyDefinitionIndex.all()) {
      balances.put(definition.id(), CurrencyBalanceStorage.getBalance(player, definition.id()));
    }
    return balances;
  }
}
