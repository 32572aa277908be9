/*
 * Immutable page of texture catalog results whose constructor normalizes every field, so readers
 * never see null, negative counts or more entries than the limit.
 */
package net.lorvifen.gameeditor.api.client;

import java.util.List;

public record TextureAssetPage(
        String query,
        int offset,
        int limit,
        int total,
        List<String> entries,
        boolean loading
) {
    public TextureAssetPage {
        query = query == null ? "" : query;
        offset = Math.max(0, offset);
        // The limit is clamped to 1..PAGE_SIZE, so 50 becomes 20 and 0 becomes 1.
        limit = Math.max(1, Math.min(TextureAssetClient.PAGE_SIZE, limit));
        total = Math.max(0, total);
        // Entries are cut to the limit and copied, so later changes to the caller's list do not
        // show; List.copyOf also rejects null elements.
        entries = entries == null ? List.of() : List.copyOf(entries.subList(0, Math.min(entries.size(), limit)));
    }

    /**
     * A finished page, not loading, with no results and a total of 0.
     */
    public static TextureAssetPage empty(String query, int offset, int limit) {
        return new TextureAssetPage(query, offset, limit, 0, List.of(), false);
    }
}
