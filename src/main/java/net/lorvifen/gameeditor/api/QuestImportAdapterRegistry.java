/*
 * Stores quest import adapters under trimmed, lowercase ids in a static map locked on the class.
 * It looks them up by id and lists them sorted for display.
 */
package net.lorvifen.gameeditor.api;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

public final class QuestImportAdapterRegistry {
    private static final Map<String, QuestImportAdapter> ADAPTERS = new LinkedHashMap<>();

    private QuestImportAdapterRegistry() {
    }

    public static synchronized void register(QuestImportAdapter adapter) {
        // A null adapter, or an id that is blank after trimming, is rejected before anything is
        // stored.
        if (adapter == null || normalize(adapter.id()).isBlank()) {
            throw new IllegalArgumentException("quest import adapter id is empty");
        }
        String id = normalize(adapter.id());
        QuestImportAdapter previous = ADAPTERS.putIfAbsent(id, adapter);
        // 同じインスタンスの再登録は許し、同じIDの別実装のみ拒否する。
        if (previous != null && previous != adapter) {
            throw new IllegalStateException("quest import adapter already registered: " + id);
        }
    }

    public static synchronized Optional<QuestImportAdapter> find(String id) {
        return Optional.ofNullable(ADAPTERS.get(normalize(id)));
    }

    public static synchronized List<QuestImportAdapter> all() {
        List<QuestImportAdapter> values = new ArrayList<>(ADAPTERS.values());
        // Sorts by label ignoring case, then by id, so "alpha" lists before "Beta"; the returned
        // list is an unmodifiable copy.
        values.sort(Comparator.comparing(QuestImportAdapter::label, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(QuestImportAdapter::id));
        return List.copyOf(values);
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
