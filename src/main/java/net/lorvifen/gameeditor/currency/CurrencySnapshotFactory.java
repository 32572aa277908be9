/*
 * Builds the currency sync payload in three shapes: full, balances only, or definitions only. The
 * included flags let a receiver tell a section that was left out from one that is empty.
 */
package net.lorvifen.gameeditor.currency;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;

public final class CurrencySnapshotFactory {
    private CurrencySnapshotFactory() {
    }

    public static Snapshot full(ServerPlayer player, boolean flashChanges) {
        return new Snapshot(CurrencyBalanceSnapshotFactory.snapshot(player), true,
                CurrencyDefinitionSnapshotCache.snapshot(), true, flashChanges);
    }

    public static Snapshot balances(ServerPlayer player, boolean flashChanges) {
        return new Snapshot(CurrencyBalanceSnapshotFactory.snapshot(player), true,
                List.of(), false, flashChanges);
    }

    public static Snapshot definitions(boolean flashChanges) {
        return new Snapshot(Map.of(), false, CurrencyDefinitionSnapshotCache.snapshot(), true, flashChanges);
    }

    public record Snapshot(Map<String, Long> balances, boolean balancesIncluded,
                           List<String> definitions, boolean definitionsIncluded, boolean flashChanges) {
        public Snapshot {
            // Null inputs become empty. Balances are copied into a LinkedHashMap that keeps the
            // source order, and definitions become an immutable List.copyOf copy.
            balances = balances == null ? Map.of() : new LinkedHashMap<>(balances);
            definitions = definitions == null ? List.of() : List.copyOf(definitions);
        }
    }
}
