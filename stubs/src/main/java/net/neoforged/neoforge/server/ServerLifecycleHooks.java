// Stand-in for NeoForge's ServerLifecycleHooks: a plain replacement so this mod runs here; not NeoForge's code.
package net.neoforged.neoforge.server;

import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.network.InProcessNetwork;

public final class ServerLifecycleHooks {
    private ServerLifecycleHooks() {}

    /** The server the host is running, or null when none is. */
    public static MinecraftServer getCurrentServer() {
        return InProcessNetwork.server();
    }
}
