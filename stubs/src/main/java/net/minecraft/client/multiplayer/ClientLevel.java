// Stand-in for Minecraft's ClientLevel: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.scores.Scoreboard;

/** The client's copy of a level. */
public class ClientLevel extends Level {
    private final Scoreboard scoreboard = new Scoreboard();
    private Level serverLevel;

    public ClientLevel(ResourceKey<Level> dimension, RegistryAccess registryAccess) {
        super(dimension, true, registryAccess);
    }

    @Override
    public MinecraftServer getServer() { return null; }

    @Override
    public Scoreboard getScoreboard() { return scoreboard; }

    /** Sets the level's game time, as the server's time updates do. */
    public void setGameTime(long gameTime) { this.gameTime = gameTime; }

    public Iterable<Entity> entitiesForRendering() { return getAllEntities(); }

    /** The integrated server's level of this dimension, whose entities this level shows, as its spawn packets would give them. */
    public void showEntitiesOf(Level serverLevel) { this.serverLevel = serverLevel; }

    /** Its own entities, then the server level's ones it has no copy of (same UUID) itself. */
    @Override
    protected Collection<Entity> entityList() {
        List<Entity> out = new ArrayList<>(super.entityList());
        if (serverLevel == null) return out;
        Set<UUID> own = new HashSet<>();
        for (Entity entity : out) own.add(entity.getUUID());
        for (Entity entity : serverLevel.getAllEntities()) {
            if (!own.contains(entity.getUUID())) out.add(entity);
        }
        return out;
    }

    @Override
    public Entity getEntity(int id) {
        for (Entity entity : entityList()) {
            if (entity.getId() == id) return entity;
        }
        return null;
    }
}
