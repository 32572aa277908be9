/*
 * Pages texture paths by query and resolves paths to full-size or thumbnail references; close
 * delegates to clear, so try-with-resources runs clear.
 */
package net.lorvifen.gameeditor.api.client;

/** Client-side texture catalog paging and reference resolution. */
public interface TextureAssetClient extends AutoCloseable {
    /**
     * Also the upper bound that TextureAssetPage applies to its limit.
     */
    int PAGE_SIZE = 20;

    TextureAssetPage page(String query, int page, int size);

    TextureAssetReference texture(String path);

    TextureAssetReference thumbnail(String path);

    void clear();

    @Override
    default void close() {
        clear();
    }
}
