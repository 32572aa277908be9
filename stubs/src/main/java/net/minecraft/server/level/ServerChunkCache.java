// Stand-in for Minecraft's ServerChunkCache: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.server.level;

/** The level keeps every block in memory, so every chunk counts as loaded. */
public class ServerChunkCache {
    public boolean hasChunk(int chunkX, int chunkZ) {
        return true;
    }
}
