/*
 * Holds NPC tool descriptors in one map keyed by lowercase id. Every public method is synchronized
 * on the class. Lookups return Optional, and listings return a sorted snapshot.
 */
package net.lorvifen.gameeditor.api.client;

import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/** Client-side extension point for NPC-appropriate third-party modifier buttons. */
public final class NpcToolRegistry {
    /**
     * Insertion order is kept, but all() re-sorts, so callers do not see that order.
     */
    private static final Map<String, NpcToolDescriptor> TOOLS = new LinkedHashMap<>();

    private NpcToolRegistry() {
    }

    public static synchronized void register(NpcToolDescriptor descriptor) {
        if (descriptor == null) {
            throw new IllegalArgumentException("NPC tool descriptor is null");
        }
        // A later descriptor with the same id replaces the earlier one.
        TOOLS.put(normalize(descriptor.id()), descriptor);
    }

    public static synchronized Optional<NpcToolDescriptor> get(String id) {
        // Lookup only trims and lowercases. "My_Tool" finds "my_tool", but "My Tool" does not, and
        // null maps to "".
        return Optional.ofNullable(TOOLS.get(normalize(id)));
    }

    /** All tools sorted by sort order, then id. */
    public static synchronized List<NpcToolDescriptor> all() {
        // For example, sortOrder 0 comes before 10, and ties are ordered by id. The returned list
        // is unmodifiable.
        return sortedCopy(TOOLS.values());
    }

    private static List<NpcToolDescriptor> sortedCopy(
            Collection<NpcToolDescriptor> tools) {
        return tools.stream()
                .sorted(Comparator.comparingInt(NpcToolDescriptor::sortOrder)
                        .thenComparing(NpcToolDescriptor::id))
                .toList();
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
