// Stand-in for Minecraft's ServerPlayer: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec2;

/** The server's view of a player; system and overlay messages are printed to standard output. */
public class ServerPlayer extends Player {
    private final MinecraftServer server;
    private final PlayerAdvancements advancements;
    public ServerGamePacketListenerImpl connection;
    private GameType gameMode = GameType.SURVIVAL;
    /**
     * Stays at 10 here because nothing updates it. In Minecraft it follows the view distance the
     * client reports.
     */
    private int requestedViewDistance = 10;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
        this.advancements = new PlayerAdvancements(this);
        this.connection = new ServerGamePacketListenerImpl(this);
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    public MinecraftServer getServer() {
        return server;
    }

    public NameAndId nameAndId() {
        return new NameAndId(getGameProfile());
    }

    @Override
    public PermissionSet permissions() {
        return server.getProfilePermissions(nameAndId());
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(commandSource(), position(), new Vec2(getXRot(), getYRot()), level(), permissions(),
                getName().getString(), getDisplayName(), server, this);
    }

    public CommandSource commandSource() {
        return new CommandSource() {
            @Override
            public void sendSystemMessage(Component message) {
                ServerPlayer.this.sendSystemMessage(message);
            }

            @Override
            public boolean acceptsSuccess() {
                // Always true here. In Minecraft a player's command feedback follows the
                // sendCommandFeedback game rule.
                return true;
            }

            @Override
            public boolean acceptsFailure() {
                return true;
            }

            @Override
            public boolean shouldInformAdmins() {
                return true;
            }
        };
    }

    @Override
    public void sendSystemMessage(Component message) {
        System.out.println(message.getString());
    }

    @Override
    public void sendOverlayMessage(Component message) {
        System.out.println("[overlay] " + message.getString());
    }

    public GameType gameMode() {
        return gameMode;
    }

    public boolean setGameMode(GameType mode) {
        if (mode == gameMode) return false;
        this.gameMode = mode;
        // Only instabuild and mayfly change here. Minecraft's game-mode switch also sets
        // invulnerability, makes spectators fly and tells the client.
        getAbilities().instabuild = mode == GameType.CREATIVE;
        getAbilities().mayfly = mode == GameType.CREATIVE || mode == GameType.SPECTATOR;
        return true;
    }

    @Override
    public boolean isCreative() {
        return gameMode == GameType.CREATIVE;
    }

    @Override
    public boolean isSpectator() {
        return gameMode == GameType.SPECTATOR;
    }

    public PlayerAdvancements getAdvancements() {
        return advancements;
    }

    public int requestedViewDistance() {
        return requestedViewDistance;
    }

    /** Moves the player into the given level, at the given place and facing. */
    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        if (level != level()) {
            level().removeEntity(this);
            level.addFreshEntity(this);
        }
        snapTo(x, y, z, yRot, xRot);
    }
}
