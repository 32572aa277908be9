/*
 * Caches image width and height per instance, keyed by LayoutAssetService.imageKey, so spellings
 * of a path that give the same key share one entry. rememberSize fills the cache, size reads it,
 * and clear empties it.
 */
package net.lorvifen.gameeditor.layout;

import java.util.HashMap;
import java.util.Map;

/**
 * Remembers source-image dimensions for layout rendering.
 */
public final class LayoutTextureResolver {
    private final Map<String, int[]> imageSizes = new HashMap<>();

    public void rememberSize(String imagePath, int width, int height) {
        String key = LayoutAssetService.imageKey(imagePath);
        if (key.isBlank()) {
            return;
        }
        // Each dimension is stored as at least 1, so zero or negative input becomes 1.
        imageSizes.put(key, new int[]{Math.max(1, width), Math.max(1, height)});
    }

    public int[] size(String imagePath) {
        int[] saved = imageSizes.get(LayoutAssetService.imageKey(imagePath));
        if (saved != null && saved.length >= 2) {
            // The caller gets a new array, so it cannot change the cached one; null means no size
            // was remembered.
            return new int[]{saved[0], saved[1]};
        }
        return null;
    }

    public void clear() {
        imageSizes.clear();
    }
}
