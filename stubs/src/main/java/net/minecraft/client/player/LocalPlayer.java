// Stand-in for Minecraft's LocalPlayer: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.level.GameType;

/** The client's own player; messages sent to it go to the client's chat, overlay messages above the hotbar. */
public class LocalPlayer extends Player {
    public final ClientPacketListener connection;
    private GameType gameMode = GameType.SURVIVAL;
    private PermissionSet permissions;

    public LocalPlayer(ClientLevel level, GameProfile profile, ClientPacketListener connection, PermissionSet permissions) {
        super(level, profile);
        this.connection = connection;
        this.permissions = permissions;
    }

    public PlayerSkin getSkin() { return DefaultPlayerSkin.get(getUUID()); }

    /** Takes the health down to the value, as a hurt the server reported. */
    public void hurtTo(float health) {
        setHealth(health);
        hurtTime = 10;
    }

    public void setGameMode(GameType gameMode) { this.gameMode = gameMode; }
    public void setPermissions(PermissionSet permissions) { this.permissions = permissions; }

    @Override public boolean isCreative() { return gameMode == GameType.CREATIVE; }
    @Override public boolean isSpectator() { return gameMode == GameType.SPECTATOR; }
    @Override public PermissionSet permissions() { return permissions; }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) { return false; }

    @Override
    public void sendSystemMessage(Component message) {
        Minecraft.getInstance().gui.getChat().addMessage(message);
    }

    @Override
    public void sendOverlayMessage(Component message) {
        Minecraft.getInstance().gui.setOverlayMessage(message);
    }

    public void displayClientMessage(Component message, boolean overlay) {
        if (overlay) sendOverlayMessage(message);
        else sendSystemMessage(message);
    }
}
