/*
 * Normalizes a source's page: the limit is held to 1..20 and entries are cut to it, offset is at
 * least 0, and total is at least the entry count.
 */
package net.lorvifen.gameeditor.api.client;

import java.util.List;

/** Immutable, already-sanitized page returned by an item catalog source. */
public record ItemCatalogPage(List<ItemCatalogEntry> entries, int offset, int limit, int total) {
    public ItemCatalogPage {
        int cleanLimit = Math.max(1, Math.min(20, limit));
        List<ItemCatalogEntry> copy = entries == null ? List.of() : List.copyOf(entries);
        // For example, a requested limit of 50 becomes 20, so a source returning 25 entries keeps
        // only its first 20.
        entries = copy.size() <= cleanLimit ? copy : copy.subList(0, cleanLimit);
        offset = Math.max(0, offset);
        limit = cleanLimit;
        total = Math.max(entries.size(), total);
    }

    public static ItemCatalogPage empty(int offset, int limit) {
        return new ItemCatalogPage(List.of(), offset, limit, 0);
    }
}
