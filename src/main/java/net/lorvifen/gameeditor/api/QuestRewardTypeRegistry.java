/*
 * Keeps quest reward types in a static map locked on the class. Re-registering an equal type is
 * allowed and a conflicting one is rejected. Lookups normalize the requested id to a namespaced
 * lowercase form, and all() lists the types sorted.
 */
package net.lorvifen.gameeditor.api;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

public final class QuestRewardTypeRegistry {
    private static final Map<String, QuestRewardType> TYPES = new LinkedHashMap<>();

    private QuestRewardTypeRegistry() {
    }

    public static synchronized void register(QuestRewardType type) {
        if (type == null) {
            throw new IllegalArgumentException("quest reward type is null");
        }
        // The key is type.id() exactly as returned, without normalize, so find reaches a type only
        // when its id is already trimmed, lowercase and contains ':'.
        QuestRewardType previous = TYPES.putIfAbsent(type.id(), type);
        // Re-registering an equal type is ignored; an unequal type under the same id throws.
        if (previous != null && !previous.equals(type)) {
            throw new IllegalStateException("quest reward type already registered: " + type.id());
        }
    }

    /**
     * Lookup trims, lowercases and adds "lorvifen_rpg_maker:" when there is no ':'. For example,
     * "Gold" looks up "lorvifen_rpg_maker:gold".
     */
    public static synchronized Optional<QuestRewardType> find(String id) {
        return Optional.ofNullable(TYPES.get(normalize(id)));
    }

    /**
     * Sorted by sortOrder, then by id, as an unmodifiable list.
     */
    public static synchronized List<QuestRewardType> all() {
        return TYPES.values().stream()
            .sorted(Comparator.comparingInt(QuestRewardType::sortOrder).thenComparing(QuestRewardType::id))
            .toList();
    }

    private static String normalize(String value) {
        String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        return clean.contains(":") ? clean : "lorvifen_rpg_maker:" + clean;
    }
}
