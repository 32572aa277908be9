// Stand-in for Minecraft's ClientGamePacketListener: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

/** The client's handler of game packets. */
public interface ClientGamePacketListener extends PacketListener {
    void handleUpdateAttributes(ClientboundUpdateAttributesPacket packet);
}
