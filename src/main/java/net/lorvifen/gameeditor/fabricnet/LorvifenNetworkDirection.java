package net.lorvifen.gameeditor.fabricnet;

/** Directions a registered packet may travel. */
public enum LorvifenNetworkDirection {
    /**
     * PLAY_TO_SERVER packets are rate-limited per sender; PLAY_TO_CLIENT packets are not.
     */
    PLAY_TO_SERVER, PLAY_TO_CLIENT
}
