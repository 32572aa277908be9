// Stand-in for Minecraft's ServerGamePacketListenerImpl: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.server.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.InProcessNetwork;

/** The player's connection. Vanilla packets have no client to reach here; the mod's payloads go through NeoForge's in-process network. */
public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    public void send(Packet<?> packet) {
    }

    /** Whether the payload type is registered on the in-process connection. */
    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return InProcessNetwork.hasChannel(type);
    }
}
