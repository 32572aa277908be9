package net.lorvifen.gameeditor.api.client;

/**
 * A resolved texture: its resource id and pixel size. An empty id with 0x0 means nothing was
 * found.
 */
public record TextureAssetReference(String textureId, int width, int height) {
}
