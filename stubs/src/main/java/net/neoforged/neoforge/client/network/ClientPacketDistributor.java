// Stand-in for NeoForge's ClientPacketDistributor: a plain replacement so this mod runs here; not NeoForge's code.
package net.neoforged.neoforge.client.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.InProcessNetwork;

/** Client-side sending to the host's integrated server. */
public final class ClientPacketDistributor {
    private ClientPacketDistributor() {}

    public static void sendToServer(CustomPacketPayload payload) {
        InProcessNetwork.sendToServer(payload);
    }
}
