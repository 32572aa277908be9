package net.lorvifen.gameeditor.api.client;

/** Paged item source. It should return at most {@code limit} entries. */
@FunctionalInterface
public interface ItemCatalogPageQueryAction {
    /**
     * The returned page caps itself at 20 entries whatever limit is asked for.
     */
    ItemCatalogPage page(String query, int offset, int limit);
}
