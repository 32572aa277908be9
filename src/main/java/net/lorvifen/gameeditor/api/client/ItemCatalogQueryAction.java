package net.lorvifen.gameeditor.api.client;

import java.util.List;

/** Optional item catalog source searched by a text query. */
@FunctionalInterface
public interface ItemCatalogQueryAction {
    /**
     * Returns every match at once, with no paging.
     */
    List<ItemCatalogEntry> search(String query);
}
