package net.lorvifen.gameeditor.fabricnet.client;

/** Client-side network bootstrap; initializing more than once has no effect. */
public final class LorvifenNetworkClientAdapter {
    private static boolean initialized;

    private LorvifenNetworkClientAdapter() {}

    /**
     * Synchronized on the class so concurrent first calls set the flag only once.
     */
    public static synchronized void initialize() {
        if (initialized) {
            return;
        }
        // No client receivers are installed here.
        initialized = true;
    }
}
