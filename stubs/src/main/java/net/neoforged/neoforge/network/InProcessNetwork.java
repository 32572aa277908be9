// Stand-in for NeoForge's payload network: a plain replacement so this mod runs here; not NeoForge's code.
package net.neoforged.neoforge.network;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderException;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/**
 * The one connection of the host, between its client and its integrated server. A sent payload is
 * encoded with its registered codec; the bytes are decoded on the other side and handed to the
 * handler when the host runs that side's queue, where the handler's enqueued work runs as well.
 * The host sets the server and the connected player pair, and runs both queues each tick.
 */
public final class InProcessNetwork {
    private record Registration<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, boolean toServer,
            String version) {
    }

    private record Context(Player player, Queue<Runnable> queue) implements IPayloadContext {
        @Override
        public void enqueueWork(Runnable task) {
            queue.add(task);
        }
    }

    private static final Map<Identifier, Registration<?>> REGISTRATIONS = new ConcurrentHashMap<>();
    private static final Queue<Runnable> SERVER_QUEUE = new ConcurrentLinkedQueue<>();
    private static final Queue<Runnable> CLIENT_QUEUE = new ConcurrentLinkedQueue<>();
    private static volatile MinecraftServer server;
    private static volatile ServerPlayer serverPlayer;
    private static volatile Player clientPlayer;

    private InProcessNetwork() {}

    public static <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, boolean toServer,
            String version) {
        if (REGISTRATIONS.putIfAbsent(type.id(), new Registration<>(type, codec, handler, toServer, version)) != null) {
            throw new IllegalStateException("Payload type registered twice: " + type.id());
        }
    }

    /** True when the payload type is registered, so the host's client accepts it. */
    public static boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return REGISTRATIONS.containsKey(type.id());
    }

    public static void setServer(MinecraftServer current) {
        server = current;
    }

    public static MinecraftServer server() {
        return server;
    }

    /** Connects the server's player entity with the client's player entity of the same player. */
    public static void connect(ServerPlayer serverSide, Player clientSide) {
        serverPlayer = serverSide;
        clientPlayer = clientSide;
    }

    public static void disconnect() {
        serverPlayer = null;
        clientPlayer = null;
        SERVER_QUEUE.clear();
        CLIENT_QUEUE.clear();
    }

    public static ServerPlayer connectedPlayer() {
        return serverPlayer;
    }

    /** Runs everything queued on the server side until the queue is empty; returns how many ran. */
    public static int runServerQueue() {
        return run(SERVER_QUEUE);
    }

    /** Runs everything queued on the client side until the queue is empty; returns how many ran. */
    public static int runClientQueue() {
        return run(CLIENT_QUEUE);
    }

    private static int run(Queue<Runnable> queue) {
        int count = 0;
        for (Runnable task; (task = queue.poll()) != null; count++) {
            task.run();
        }
        return count;
    }

    /** Sends to the client when the target is the connected player; other players are not connected here. */
    public static void sendToClient(ServerPlayer target, CustomPacketPayload payload) {
        ServerPlayer connected = serverPlayer;
        if (connected == null || !connected.getUUID().equals(target.getUUID())) return;
        deliver(payload, false, CLIENT_QUEUE);
    }

    public static void sendToServer(CustomPacketPayload payload) {
        if (serverPlayer == null) throw new IllegalStateException("Not connected to a server");
        deliver(payload, true, SERVER_QUEUE);
    }

    private static void deliver(CustomPacketPayload payload, boolean toServer, Queue<Runnable> queue) {
        Registration<?> registration = REGISTRATIONS.get(payload.type().id());
        if (registration == null || registration.toServer() != toServer) {
            throw new IllegalStateException("Payload " + payload.type().id() + " is not registered to be sent "
                    + (toServer ? "to the server" : "to the client"));
        }
        byte[] bytes = encode(registration, payload);
        queue.add(() -> receive(registration, bytes, toServer, queue));
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> byte[] encode(Registration<T> registration, CustomPacketPayload payload) {
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), registryAccess());
        try {
            registration.codec().encode(buffer, (T) payload);
            byte[] bytes = new byte[buffer.readableBytes()];
            buffer.readBytes(bytes);
            return bytes;
        } finally {
            buffer.release();
        }
    }

    private static <T extends CustomPacketPayload> void receive(Registration<T> registration, byte[] bytes,
            boolean toServer, Queue<Runnable> queue) {
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(bytes), registryAccess());
        T payload;
        try {
            payload = registration.codec().decode(buffer);
            if (buffer.readableBytes() > 0) {
                throw new DecoderException("Payload " + registration.type().id() + " was larger than expected, found "
                        + buffer.readableBytes() + " bytes extra");
            }
        } finally {
            buffer.release();
        }
        Player player = toServer ? serverPlayer : clientPlayer;
        registration.handler().handle(payload, new Context(player, queue));
    }

    private static RegistryAccess registryAccess() {
        MinecraftServer current = server;
        return current == null ? null : current.registryAccess();
    }
}
