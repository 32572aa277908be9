// Stand-in for Minecraft's ServerGamePacketListenerImpl: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

/** The player's connection; packets sent here are kept for the host to hand to its client. */
public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    private final List<Packet<?>> sent = new ArrayList<>();

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    public void send(Packet<?> packet) {
        sent.add(packet);
    }

    /** Packets sent since the last call. */
    public List<Packet<?>> drainSent() {
        List<Packet<?>> out = new ArrayList<>(sent);
        sent.clear();
        return out;
    }

    /** The host's one client runs this same mod, so it has every channel the mod registers. */
    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return true;
    }

    public ServerPlayer getPlayer() {
        return player;
    }
}
