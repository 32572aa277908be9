// Stand-in for NeoForge's PacketDistributor: a plain replacement so this mod runs here; not NeoForge's code.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** Server-side sending; the host has one client, reached through {@link InProcessNetwork}. */
public final class PacketDistributor {
    private PacketDistributor() {}

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        InProcessNetwork.sendToClient(player, payload);
    }

    /** The connected player tracks every other entity of its own level. */
    public static void sendToPlayersTrackingEntity(Entity entity, CustomPacketPayload payload) {
        ServerPlayer player = InProcessNetwork.connectedPlayer();
        if (player != null && player != entity && player.level() == entity.level()) {
            InProcessNetwork.sendToClient(player, payload);
        }
    }

    public static void sendToPlayersTrackingEntityAndSelf(Entity entity, CustomPacketPayload payload) {
        if (entity instanceof ServerPlayer self) InProcessNetwork.sendToClient(self, payload);
        sendToPlayersTrackingEntity(entity, payload);
    }
}
