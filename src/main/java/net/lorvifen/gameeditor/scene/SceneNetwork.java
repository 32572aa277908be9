/*
 * Carries scene traffic between server and client over two custom payloads. State goes from server
 * to client with an operation, session, JSON text and tick; Request goes from client to server
 * with an operation, session and short value. register hooks registerPayloads onto the mod bus,
 * which registers both payloads under version "1". Incoming State packets go to whatever receiver
 * the client installed, while Requests from server players go to SceneService.request.
 */
package net.lorvifen.gameeditor.scene;

import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Server-authoritative scene state and request transport. */
public final class SceneNetwork {
    public record State(String operation, String session, String json, long tick)
            implements CustomPacketPayload {
        public static final Type<State> TYPE = new Type<>(Identifier.fromNamespaceAndPath(
                "lorvifen_rpg_maker", "scene_state"));
        /**
         * The write and read order must match field for field, with the same length caps of 24, 64
         * and 512*1024 on both sides.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, State> CODEC = StreamCodec.of((b, p) -> {
            b.writeUtf(p.operation, 24); b.writeUtf(p.session, 64); b.writeUtf(p.json, 512 * 1024); b.writeLong(p.tick);
        }, b -> new State(b.readUtf(24), b.readUtf(64), b.readUtf(512 * 1024), b.readLong()));
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record Request(String operation, String session, String value) implements CustomPacketPayload {
        public static final Type<Request> TYPE = new Type<>(Identifier.fromNamespaceAndPath(
                "lorvifen_rpg_maker", "scene_request"));
        /**
         * The request value is capped at 256 characters, far below the JSON cap on State.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Request> CODEC = StreamCodec.of((b, p) -> {
            b.writeUtf(p.operation, 24); b.writeUtf(p.session, 64); b.writeUtf(p.value, 256);
        }, b -> new Request(b.readUtf(24), b.readUtf(64), b.readUtf(256)));
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * The no-op default drops State packets until setClientReceiver installs a handler, and a null
     * receiver is rejected.
     */
    private static Consumer<State> clientReceiver = packet -> { };
    private SceneNetwork() { }

    public static void setClientReceiver(Consumer<State> receiver) {
        clientReceiver = Objects.requireNonNull(receiver);
    }

    public static void register(IEventBus modBus) {
        modBus.addListener(SceneNetwork::registerPayloads);
    }

    private static void registerPayloads(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("1");
        registrar.playToClient(State.TYPE, State.CODEC,
                (packet, context) -> clientReceiver.accept(packet));
        registrar.playToServer(Request.TYPE, Request.CODEC, (packet, context) -> {
            // Requests whose context player is not a ServerPlayer are ignored.
            if (context.player() instanceof ServerPlayer player) SceneService.request(player, packet);
        });
    }

    public static void send(ServerPlayer player, State packet) {
        // Players whose connection lacks the State channel are skipped silently; supported lets
        // callers check this beforehand.
        if (player.connection.hasChannel(State.TYPE)) {
            PacketDistributor.sendToPlayer(player, packet);
        }
    }

    public static boolean supported(ServerPlayer player) {
        return player.connection.hasChannel(State.TYPE);
    }
}
