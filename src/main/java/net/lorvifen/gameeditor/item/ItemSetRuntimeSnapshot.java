package net.lorvifen.gameeditor.item;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Immutable set progress for one player. */
public record ItemSetRuntimeSnapshot(Map<String, Integer> pieceCounts, Map<String, Integer> statBonuses, List<ActiveTier> activeTiers) {
    public static final ItemSetRuntimeSnapshot EMPTY = new ItemSetRuntimeSnapshot(Map.of(), Map.of(), List.of());
    public ItemSetRuntimeSnapshot {
        pieceCounts = Map.copyOf(pieceCounts == null ? Map.of() : pieceCounts);
        statBonuses = Map.copyOf(statBonuses == null ? Map.of() : statBonuses);
        activeTiers = List.copyOf(activeTiers == null ? List.of() : activeTiers);
    }
    public int pieceCount(String setId) { return pieceCounts.getOrDefault(normalize(setId), 0); }
    public int statBonus(String statSet, String statId) { return statBonuses.getOrDefault(statKey(statSet, statId), 0); }
    static String statKey(String statSet, String statId) { return normalize(statSet) + "\u0000" + normalize(statId); }
    private static String normalize(String value) { return value == null ? "" : value.trim().toLowerCase(Locale.ROOT); }
    public record ActiveTier(ItemSetDefinition definition, int pieces, JsonObject tier) {
        public ActiveTier { tier = tier == null ? new JsonObject() : tier.deepCopy(); }
    }
}
