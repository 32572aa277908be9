// Stand-in for Minecraft's EntitySelector: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * A parsed target: {@code @s} (the source's entity), {@code @p} (the nearest player in the
 * source's level), {@code @a} (all players), {@code @e} (all entities), a player name or a UUID.
 * It is resolved against the server when the command runs.
 */
public class EntitySelector {
    public enum Kind {
        SELF, NEAREST_PLAYER, ALL_PLAYERS, ALL_ENTITIES, NAME, UUID
    }

    /**
     * These messages are fixed English text; Minecraft builds them from translation keys.
     */
    public static final SimpleCommandExceptionType NO_ENTITIES_FOUND = simple("No entity was found");
    public static final SimpleCommandExceptionType NO_PLAYERS_FOUND = simple("No player was found");
    public static final SimpleCommandExceptionType TOO_MANY_ENTITIES =
            simple("Only one entity is allowed, but the provided selector allows more than one");
    public static final SimpleCommandExceptionType TOO_MANY_PLAYERS =
            simple("Only one player is allowed, but the provided selector allows more than one");

    private final Kind kind;
    private final String name;
    private final UUID uuid;

    public EntitySelector(Kind kind, String name, UUID uuid) {
        this.kind = kind;
        this.name = name;
        this.uuid = uuid;
    }

    private static SimpleCommandExceptionType simple(String text) {
        return new SimpleCommandExceptionType(new LiteralMessage(text));
    }

    public Kind kind() {
        return kind;
    }

    /** True when the selector can stand for more than one target. */
    public boolean allowsMany() {
        return kind == Kind.ALL_PLAYERS || kind == Kind.ALL_ENTITIES;
    }

    /**
     * Resolves with no permission check; Minecraft's selector first throws when a source below
     * permission level 2 uses a selector.
     */
    public List<? extends Entity> findEntities(CommandSourceStack source) {
        MinecraftServer server = source.getServer();
        List<Entity> result = new ArrayList<>();
        switch (kind) {
            case SELF -> {
                if (source.getEntity() != null) {
                    result.add(source.getEntity());
                }
            }
            case ALL_ENTITIES -> {
                for (ServerLevel level : server.getAllLevels()) {
                    for (Entity entity : level.getAllEntities()) {
                        result.add(entity);
                    }
                }
            }
            case UUID -> {
                for (ServerLevel level : server.getAllLevels()) {
                    Entity entity = level.getEntity(uuid);
                    if (entity != null) {
                        result.add(entity);
                        break;
                    }
                }
            }
            default -> result.addAll(findPlayers(source));
        }
        return result;
    }

    public Entity findSingleEntity(CommandSourceStack source) throws CommandSyntaxException {
        List<? extends Entity> entities = findEntities(source);
        if (entities.isEmpty()) {
            throw NO_ENTITIES_FOUND.create();
        }
        if (entities.size() > 1) {
            throw TOO_MANY_ENTITIES.create();
        }
        return entities.get(0);
    }

    public List<ServerPlayer> findPlayers(CommandSourceStack source) {
        MinecraftServer server = source.getServer();
        List<ServerPlayer> result = new ArrayList<>();
        switch (kind) {
            case SELF -> {
                if (source.getEntity() instanceof ServerPlayer player) {
                    result.add(player);
                }
            }
            case NEAREST_PLAYER -> {
                Vec3 position = source.getPosition();
                ServerPlayer nearest = null;
                for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                    if (player.level() != source.getLevel()) {
                        continue;
                    }
                    if (nearest == null || player.distanceToSqr(position) < nearest.distanceToSqr(position)) {
                        nearest = player;
                    }
                }
                if (nearest != null) {
                    result.add(nearest);
                }
            }
            case ALL_PLAYERS, ALL_ENTITIES -> result.addAll(server.getPlayerList().getPlayers());
            case NAME -> {
                ServerPlayer player = server.getPlayerList().getPlayerByName(name);
                if (player != null) {
                    result.add(player);
                }
            }
            case UUID -> {
                ServerPlayer player = server.getPlayerList().getPlayer(uuid);
                if (player != null) {
                    result.add(player);
                }
            }
        }
        return result;
    }

    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> players = findPlayers(source);
        if (players.isEmpty()) {
            throw NO_PLAYERS_FOUND.create();
        }
        if (players.size() > 1) {
            throw TOO_MANY_PLAYERS.create();
        }
        return players.get(0);
    }

    @Override
    public String toString() {
        return switch (kind) {
            case SELF -> "@s";
            case NEAREST_PLAYER -> "@p";
            case ALL_PLAYERS -> "@a";
            case ALL_ENTITIES -> "@e";
            case NAME -> name;
            case UUID -> uuid.toString();
        };
    }
}
