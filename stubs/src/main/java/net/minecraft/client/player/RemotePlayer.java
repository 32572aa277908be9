// Stand-in for Minecraft's RemotePlayer: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;

/** Another player as this client sees it. */
public class RemotePlayer extends Player {
    public RemotePlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    @Override public boolean isCreative() { return false; }
    @Override public boolean isSpectator() { return false; }
    @Override public PermissionSet permissions() { return PermissionSet.NO_PERMISSIONS; }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) { return false; }
}
