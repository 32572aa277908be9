package net.lorvifen.gameeditor.api.client;

/** Item result with a display name; a blank name falls back to the item id. */
public record ItemCatalogEntry(String itemId, String displayName) {
    public ItemCatalogEntry {
        itemId = itemId == null ? "" : itemId.trim();
        // The id is trimmed first, so a blank name falls back to the trimmed id.
        displayName = displayName == null || displayName.isBlank() ? itemId : displayName.trim();
    }
}
