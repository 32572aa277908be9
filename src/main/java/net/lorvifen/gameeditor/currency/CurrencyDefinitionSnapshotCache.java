/*
 * Caches the JSON text of every indexed definition and rebuilds it lazily when
 * CurrencyDefinitionIndex.version() differs from the cached version. invalidate sets the cached
 * version to -1, so the next snapshot call rebuilds.
 */
package net.lorvifen.gameeditor.currency;

import java.util.ArrayList;
import java.util.List;

public final class CurrencyDefinitionSnapshotCache {
    private static long cachedVersion = -1L;
    private static List<String> cachedDefinitions = List.of();

    private CurrencyDefinitionSnapshotCache() {
    }

    public static synchronized List<String> snapshot() {
        long version = CurrencyDefinitionIndex.version();
        if (cachedVersion != version) {
            List<String> next = new ArrayList<>();
            for (CurrencyDefinition definition : CurrencyDefinitionIndex.all()) {
                next.add(definition.toJson());
            }
            cachedDefinitions = List.copyOf(next);
            cachedVersion = version;
        }
        return cachedDefinitions;
    }

    public static synchronized void invalidate() {
        cachedVersion = -1L;
        cachedDefinitions = List.of();
    }
}
