// Stand-in for Minecraft's ClientLevel: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.client.multiplayer;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.scores.Scoreboard;

/** The client's copy of a level. */
public class ClientLevel extends Level {
    private final Scoreboard scoreboard = new Scoreboard();

    public ClientLevel(ResourceKey<Level> dimension, RegistryAccess registryAccess) {
        super(dimension, true, registryAccess);
    }

    @Override
    public MinecraftServer getServer() { return null; }

    @Override
    public Scoreboard getScoreboard() { return scoreboard; }

    /** Sets the level's game time, as the server's time updates do. */
    public void setGameTime(long gameTime) { this.gameTime = gameTime; }

    /** Sets the level's time of day, as the server's time updates do. */
    public void setDayTime(long dayTime) { this.dayTime = dayTime; }

    public Iterable<Entity> entitiesForRendering() { return getAllEntities(); }
}
