package net.lorvifen.gameeditor.client;

import net.minecraft.client.Minecraft;

/** Decides whether editor data should be taken from the server as JSON. */
final class ClientServerContext {
    private ClientServerContext() { }

    /**
     * A selected NPC (id >= 0) always uses server JSON. Otherwise the connection state decides.
     */
    static boolean useServerJson(int selectedNpcEntityId) {
        return selectedNpcEntityId >= 0 || isRemoteServer();
    }

    /** True while the client is connected to a server, local or remote. */
    static boolean hasServerConnection() {
        final Minecraft minecraft = Minecraft.getInstance();
        return minecraft != null && minecraft.getConnection() != null;
    }

    /** True when connected to a non-local server, or to a local one that is not paused. */
    private static boolean isRemoteServer() {
        final Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null) return false;
        try {
            if (minecraft.getConnection() != null && !minecraft.isLocalServer()) return true;
            // A local connection counts only while the game is not paused.
            return minecraft.getConnection() != null && !minecraft.isPaused();
        } catch (RuntimeException ignored) {
            return false;
        }
    }
}
