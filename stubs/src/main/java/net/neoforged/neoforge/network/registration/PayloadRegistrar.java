// Stand-in for NeoForge's PayloadRegistrar: a plain replacement so this mod runs here; not NeoForge's code.
package net.neoforged.neoforge.network.registration;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.InProcessNetwork;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/**
 * Records payload types with their codec and handler. The host's client and server share these
 * registrations, so the version given always matches on both sides.
 */
public class PayloadRegistrar {
    private final String version;

    public PayloadRegistrar(String version) {
        this.version = version;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        InProcessNetwork.register(type, codec, handler, false, version);
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        InProcessNetwork.register(type, codec, handler, true, version);
        return this;
    }
}
