/*
 * Holds, for each kind, the latest list of strings supplied by the server, in a concurrent map
 * keyed by the trimmed lower-case kind. Each update replaces the whole list for its kind.
 */
package net.lorvifen.gameeditor.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Keeps the latest server-provided string list for each kind. */
final class ClientServerJsonListCache {
    private static final Map<String, List<String>> LISTS = new ConcurrentHashMap<>();

    private ClientServerJsonListCache() { }

    static void update(String kind, List<String> entries) {
        final String key = normalizeKind(kind);
        // Null or blank kinds are ignored.
        if (key.isBlank()) return;
        // Null entries are dropped, and an immutable copy is stored, so later changes to the
        // caller's list have no effect.
        final List<String> safe = new ArrayList<>();
        if (entries != null) {
            for (String entry : entries) {
                if (entry != null) safe.add(entry);
            }
        }
        LISTS.put(key, List.copyOf(safe));
    }

    static List<String> get(String kind) {
        // Returns null, not an empty list, for a kind that was never updated.
        return LISTS.get(normalizeKind(kind));
    }

    static void clear() {
        LISTS.clear();
    }

    private static String normalizeKind(String kind) {
        return kind == null ? "" : kind.trim().toLowerCase(Locale.ROOT);
    }
}
