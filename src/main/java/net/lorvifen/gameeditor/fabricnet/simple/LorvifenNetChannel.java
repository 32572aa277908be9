/*
 * Carries typed packet objects over NeoForge custom payloads, one payload type per registered
 * message class. Each class is registered with an id, encoder, decoder, handler and direction, and
 * registerPayloads then hands every spec to the NeoForge registrar for the registration event.
 * Outgoing packets are looked up by runtime class, wrapped in a Payload, and written as a protocol
 * string followed by the packet body. Incoming bytes must pass the accepted-version predicate for
 * their direction, decode to the registered class and use up the whole buffer. Serverbound packets
 * also draw from a per-player budget before their handler runs, and every handler must mark its
 * context handled.
 */
package net.lorvifen.gameeditor.fabricnet.simple;

import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.lorvifen.gameeditor.fabricnet.LorvifenNetworkDirection;
import net.lorvifen.gameeditor.fabricnet.LorvifenPlayerPackets;
import net.lorvifen.gameeditor.fabricnet.NetworkEvent;
import net.lorvifen.gameeditor.network.ServerRequestBudget;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * DRM transport layer on top of NeoForge payload registration.
 *
 * <p>Every registered packet gets its own {@link CustomPacketPayload.Type}, wrapped in a shared
 * {@link Payload} class, and packets encode directly into NeoForge's registry-aware buffers
 * after a protocol version prefix.</p>
 */
public final class LorvifenNetChannel {
    /**
     * Cap on the protocol string, used both when validating the local value and as the limit for
     * writeUtf and readUtf, so a peer's prefix is bounded by the same number.
     */
    private static final int MAX_PROTOCOL_LENGTH = 64;
    /**
     * 5_000_000_000 nanoseconds is five seconds, passed as the budget's window length.
     */
    private static final long SERVERBOUND_WINDOW_NANOS = 5_000_000_000L;

    private final Identifier baseId;
    private final String protocol;
    /**
     * Tests the protocol string read from clientbound payloads, while serverAccepted tests the one
     * read from serverbound payloads; decodePayload picks between them by the spec's direction.
     */
    private final Predicate<String> clientAccepted;
    private final Predicate<String> serverAccepted;
    /**
     * Keyed by exact runtime class: specFor uses getClass, so an instance of a subclass of a
     * registered class is not found here.
     */
    private final Map<Class<?>, PacketSpec<?>> byClass = new HashMap<>();
    /**
     * Insertion order is kept, so registerPayloads hands specs to NeoForge in the order
     * registerMessage was called.
     */
    private final Map<Integer, PacketSpec<?>> byPacketId = new LinkedHashMap<>();
    /**
     * One budget for the whole channel; handleServerbound keys it by player UUID and draws one
     * unit per packet.
     */
    private final ServerRequestBudget serverboundBudget = new ServerRequestBudget(
            SERVERBOUND_WINDOW_NANOS,
            120,
            120L,
            256);
    /**
     * Set by sealPacketRegistrations and never cleared, after which registerMessage always throws.
     */
    private boolean packetRegistrationsSealed;

    public LorvifenNetChannel(
            Identifier baseId,
            String protocol,
            Predicate<String> clientAccepted,
            Predicate<String> serverAccepted
    ) {
        this.baseId = Objects.requireNonNull(baseId, "baseId");
        // The stored protocol is the trimmed value, and it is both written on the wire and used as
        // the registrar version.
        this.protocol = validateProtocol(protocol);
        this.clientAccepted = Objects.requireNonNull(clientAccepted, "clientAccepted");
        this.serverAccepted = Objects.requireNonNull(serverAccepted, "serverAccepted");
    }

    /**
     * Must be called before sealing. The direction Optional must be present, and an empty one
     * throws IllegalArgumentException. The payload id is the base path plus "/packet/" and the id,
     * so base "mod:net" with id 3 gives "mod:net/packet/3".
     */
    public synchronized <T> void registerMessage(
            int packetId,
            Class<T> packetClass,
            BiConsumer<T, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, T> decoder,
            BiConsumer<T, Supplier<NetworkEvent.Context>> handler,
            Optional<LorvifenNetworkDirection> direction
    ) {
        if (packetRegistrationsSealed) {
            throw new IllegalStateException("Packet registrations are sealed for " + baseId);
        }
        if (packetId < 0) {
            throw new IllegalArgumentException("Packet id must be non-negative: " + packetId);
        }
        Objects.requireNonNull(packetClass, "packetClass");
        LorvifenNetworkDirection packetDirection = Objects.requireNonNull(direction, "direction")
                .orElseThrow(() -> new IllegalArgumentException(
                        "Explicit packet direction is required for " + packetClass.getName()));
        // Both duplicate checks and the null checks inside the PacketSpec constructor run before
        // either map is written, so a rejected registration leaves byPacketId and byClass
        // unchanged.
        if (byPacketId.containsKey(packetId)) {
            throw new IllegalStateException("Duplicate packet id " + packetId + " on " + baseId);
        }
        if (byClass.containsKey(packetClass)) {
            throw new IllegalStateException("Packet class already registered on " + baseId + ": "
                    + packetClass.getName());
        }

        PacketSpec<T> spec = new PacketSpec<>(
                new CustomPacketPayload.Type<>(childId("packet/" + packetId)),
                packetClass,
                Objects.requireNonNull(encoder, "encoder"),
                Objects.requireNonNull(decoder, "decoder"),
                Objects.requireNonNull(handler, "handler"),
                packetDirection);
        byPacketId.put(packetId, spec);
        byClass.put(packetClass, spec);
    }

    public synchronized void sealPacketRegistrations() {
        packetRegistrationsSealed = true;
    }

    public synchronized void registerPayloads(RegisterPayloadHandlersEvent event) {
        // Sealing first means no message can be added once the registrar has been given the
        // current set.
        sealPacketRegistrations();
        PayloadRegistrar registrar = event.registrar(protocol);
        for (PacketSpec<?> spec : byPacketId.values()) {
            // Any direction other than PLAY_TO_SERVER is registered as clientbound.
            if (spec.direction == LorvifenNetworkDirection.PLAY_TO_SERVER) {
                registerServerbound(registrar, spec);
            } else {
                registerClientbound(registrar, spec);
            }
        }
    }

    private <T> void registerServerbound(PayloadRegistrar registrar, PacketSpec<T> spec) {
        // The codec and the handler both close over this spec, so each payload type only ever
        // encodes, decodes and handles its own class.
        registrar.playToServer(
                spec.type,
                packetCodec(spec),
                (payload, context) -> handleServerbound(spec, (Payload) payload, context));
    }

    private <T> void registerClientbound(PayloadRegistrar registrar, PacketSpec<T> spec) {
        registrar.playToClient(
                spec.type,
                packetCodec(spec),
                (payload, context) -> handleClientbound(spec, (Payload) payload, context));
    }

    /**
     * Throws IllegalArgumentException for an unregistered class or for a packet whose direction is
     * not PLAY_TO_SERVER.
     */
    public void sendToServer(Object packet) {
        PacketSpec<Object> spec = specFor(packet);
        requireDirection(spec, LorvifenNetworkDirection.PLAY_TO_SERVER);
        ClientPacketDistributor.sendToServer(new Payload(spec, packet));
    }

    public void send(LorvifenPlayerPackets.PlayerTarget target, Object packet) {
        Objects.requireNonNull(target, "target");
        send(target.player(), packet);
    }

    public void send(ServerPlayer player, Object packet) {
        Objects.requireNonNull(player, "player");
        PacketSpec<Object> spec = specFor(packet);
        requireDirection(spec, LorvifenNetworkDirection.PLAY_TO_CLIENT);
        PacketDistributor.sendToPlayer(player, new Payload(spec, packet));
    }

    /**
     * includeSelf selects whether the entity itself, when it is a player, also receives the
     * payload besides the players tracking it.
     */
    public void sendTracking(Entity entity, Object packet, boolean includeSelf) {
        Objects.requireNonNull(entity, "entity");
        PacketSpec<Object> spec = specFor(packet);
        requireDirection(spec, LorvifenNetworkDirection.PLAY_TO_CLIENT);
        Payload payload = new Payload(spec, packet);
        if (includeSelf) {
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(entity, payload);
        } else {
            PacketDistributor.sendToPlayersTrackingEntity(entity, payload);
        }
    }

    /**
     * True only when the connection reports every clientbound payload type. With no clientbound
     * specs, allMatch on the empty stream yields true. A null player or connection yields false.
     */
    public boolean hasServerSession(ServerPlayer player) {
        if (player == null || player.connection == null) {
            return false;
        }
        return byPacketId.values().stream()
                .filter(spec -> spec.direction == LorvifenNetworkDirection.PLAY_TO_CLIENT)
                .allMatch(spec -> player.connection.hasChannel(spec.type));
    }

    public Identifier baseId() {
        return baseId;
    }

    public String protocol() {
        return protocol;
    }

    /**
     * Checks run in a set order: spec identity, then an authenticated ServerPlayer sender, then
     * the budget, and only then the handler.
     */
    private <T> void handleServerbound(PacketSpec<T> expected, Payload payload, IPayloadContext payloadContext) {
        if (payload.spec != expected) {
            throw new IllegalStateException("Payload/spec mismatch on " + expected.type.id());
        }
        if (!(payloadContext.player() instanceof ServerPlayer player)) {
            throw new IllegalStateException("Missing authenticated sender for " + expected.type.id());
        }
        // A refused budget drops the packet quietly, so neither the handler nor ensureHandled
        // runs.
        if (!serverboundBudget.tryAcquire(player.getUUID(), 1L)) {
            return;
        }
        NetworkEvent.Context context = new NetworkEvent.Context(
                player,
                payloadContext::enqueueWork,
                LorvifenNetworkDirection.PLAY_TO_SERVER);
        expected.handle(payload.message, context);
        // The flag is read as soon as the handler returns, so the handler must mark the context
        // handled before returning.
        ensureHandled(expected, context);
    }

    /**
     * Clientbound handling passes a null player and skips the budget, so a handler may not rely on
     * a sender here.
     */
    private <T> void handleClientbound(PacketSpec<T> expected, Payload payload, IPayloadContext payloadContext) {
        if (payload.spec != expected) {
            throw new IllegalStateException("Payload/spec mismatch on " + expected.type.id());
        }
        NetworkEvent.Context context = new NetworkEvent.Context(
                null,
                payloadContext::enqueueWork,
                LorvifenNetworkDirection.PLAY_TO_CLIENT);
        expected.handle(payload.message, context);
        ensureHandled(expected, context);
    }

    private <T> StreamCodec<RegistryFriendlyByteBuf, Payload> packetCodec(PacketSpec<T> spec) {
        return StreamCodec.of(
                (buffer, payload) -> encodePayload(spec, buffer, payload),
                buffer -> decodePayload(spec, buffer));
    }

    private <T> void encodePayload(PacketSpec<T> expected, RegistryFriendlyByteBuf buffer, Payload payload) {
        if (payload.spec != expected) {
            throw new EncoderException("Attempted to encode payload with the wrong spec for "
                    + expected.type.id());
        }
        // Wire layout: the protocol string, capped at MAX_PROTOCOL_LENGTH, then the message body.
        buffer.writeUtf(protocol, MAX_PROTOCOL_LENGTH);
        try {
            expected.encode(payload.message, buffer);
        } catch (RuntimeException exception) {
            throw new EncoderException("Failed to encode DRM payload " + expected.type.id(), exception);
        }
    }

    private <T> Payload decodePayload(PacketSpec<T> spec, RegistryFriendlyByteBuf buffer) {
        String remoteProtocol = buffer.readUtf(MAX_PROTOCOL_LENGTH);
        // A serverbound payload is checked with serverAccepted and a clientbound one with
        // clientAccepted.
        Predicate<String> acceptance = spec.direction == LorvifenNetworkDirection.PLAY_TO_SERVER
                ? serverAccepted
                : clientAccepted;
        // Accepted-version predicates are treated as untrusted: one that throws
        // rejects the payload instead of propagating its own exception.
        if (!safelyTest(acceptance, remoteProtocol)) {
            throw new DecoderException("DRM protocol mismatch for " + baseId
                    + ": local=" + protocol + ", remote=" + remoteProtocol);
        }

        Object message;
        try {
            message = spec.decoder.apply(buffer);
        } catch (RuntimeException exception) {
            throw new DecoderException("Failed to decode DRM payload " + spec.type.id(), exception);
        }
        // isInstance accepts a subclass of the registered class here, unlike the exact-class
        // lookup in specFor.
        if (message == null || !spec.packetClass.isInstance(message)) {
            throw new DecoderException("Decoder returned an invalid value for " + spec.type.id());
        }
        // Trailing data is rejected; for example, a decoder that reads 8 of 10 body bytes fails
        // with "left 2 unread bytes".
        if (buffer.readableBytes() != 0) {
            throw new DecoderException("DRM payload " + spec.type.id() + " left "
                    + buffer.readableBytes() + " unread bytes");
        }
        return new Payload(spec, message);
    }

    @SuppressWarnings("unchecked")
    private PacketSpec<Object> specFor(Object packet) {
        Objects.requireNonNull(packet, "packet");
        PacketSpec<?> spec = byClass.get(packet.getClass());
        if (spec == null) {
            throw new IllegalArgumentException("Unregistered packet class on " + baseId + ": "
                    + packet.getClass().getName());
        }
        return (PacketSpec<Object>) spec;
    }

    private static void requireDirection(PacketSpec<?> spec, LorvifenNetworkDirection required) {
        // Compares against the spec's own direction, so a PLAY_TO_CLIENT packet given to
        // sendToServer fails before anything is sent.
        if (spec.direction != required) {
            throw new IllegalArgumentException("Packet " + spec.packetClass.getName()
                    + " is " + spec.direction + " and cannot be sent as " + required);
        }
    }

    private static void ensureHandled(PacketSpec<?> spec, NetworkEvent.Context context) {
        // Raised on the receiving side, so a handler that forgets to set the flag makes NeoForge's
        // handling of that payload fail.
        if (!context.isPacketHandled()) {
            throw new IllegalStateException("DRM packet handler did not mark payload handled: "
                    + spec.type.id());
        }
    }

    private Identifier childId(String childPath) {
        // Keeps the base namespace and appends the child path after a slash.
        return Identifier.fromNamespaceAndPath(
                baseId.getNamespace(),
                baseId.getPath() + "/" + childPath);
    }

    private static String validateProtocol(String value) {
        // Surrounding whitespace is removed first, so "  v1 " is stored as "v1", and a blank
        // string fails as empty. Over 64 characters after trimming is also rejected.
        String checked = Objects.requireNonNull(value, "protocol").trim();
        if (checked.isEmpty() || checked.length() > MAX_PROTOCOL_LENGTH) {
            throw new IllegalArgumentException("Invalid network protocol: " + checked);
        }
        return checked;
    }

    /**
     * Only RuntimeException turns into false, and any Error still propagates.
     */
    private static boolean safelyTest(Predicate<String> predicate, String value) {
        try {
            return predicate.test(value);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Pairs a message with its spec. type() returns the spec's type, so NeoForge routes the
     * payload to the codec registered for that spec. The private constructor means instances come
     * only from send paths and decodePayload.
     */
    public static final class Payload implements CustomPacketPayload {
        private final PacketSpec<?> spec;
        private final Object message;

        private Payload(PacketSpec<?> spec, Object message) {
            this.spec = Objects.requireNonNull(spec, "spec");
            this.message = Objects.requireNonNull(message, "message");
        }

        @Override
        public Type<Payload> type() {
            return spec.type;
        }
    }

    /**
     * Holds everything one registration needs and hides the unchecked generics behind packetClass
     * casts.
     */
    private static final class PacketSpec<T> {
        private final CustomPacketPayload.Type<Payload> type;
        private final Class<T> packetClass;
        private final BiConsumer<T, FriendlyByteBuf> encoder;
        private final Function<FriendlyByteBuf, T> decoder;
        private final BiConsumer<T, Supplier<NetworkEvent.Context>> handler;
        private final LorvifenNetworkDirection direction;

        private PacketSpec(
                CustomPacketPayload.Type<Payload> type,
                Class<T> packetClass,
                BiConsumer<T, FriendlyByteBuf> encoder,
                Function<FriendlyByteBuf, T> decoder,
                BiConsumer<T, Supplier<NetworkEvent.Context>> handler,
                LorvifenNetworkDirection direction
        ) {
            this.type = type;
            this.packetClass = packetClass;
            this.encoder = encoder;
            this.decoder = decoder;
            this.handler = handler;
            this.direction = direction;
        }

        /**
         * packetClass.cast throws ClassCastException for a message of another class, which
         * encodePayload turns into an EncoderException.
         */
        private void encode(Object message, FriendlyByteBuf buffer) {
            encoder.accept(packetClass.cast(message), buffer);
        }

        private void handle(Object message, NetworkEvent.Context context) {
            // The supplier returns the same context object every time, so a flag set by the
            // handler is the one ensureHandled reads.
            handler.accept(packetClass.cast(message), () -> context);
        }
    }
}
