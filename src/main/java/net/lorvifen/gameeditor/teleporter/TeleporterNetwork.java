/*
 * Sets up the teleporter network channel and its nine message types, and only peers that report
 * version "3" can join it. Client-side calls such as selectDestination or fadeReady send packets
 * to the server, whose handlers hand the sender and fields to TeleporterRuntimeManager.
 * Server-side send methods push packets to one player, and on the client those handlers call
 * static methods of a client class looked up by name through reflection, so this class never links
 * to client code directly. Nothing here enforces an order between messages, because each handler
 * just forwards its fields.
 */
package net.lorvifen.gameeditor.teleporter;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.lorvifen.gameeditor.LorvifenGameEditorMod;
import net.lorvifen.gameeditor.fabricnet.LorvifenNetworkDirection;
import net.lorvifen.gameeditor.fabricnet.LorvifenNetworkRegistry;
import net.lorvifen.gameeditor.fabricnet.LorvifenPlayerPackets;
import net.lorvifen.gameeditor.fabricnet.NetworkEvent;
import net.lorvifen.gameeditor.fabricnet.simple.LorvifenNetChannel;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

public final class TeleporterNetwork {
    /**
     * Both acceptance predicates compare with this exact string, so a peer that reports any other
     * version is refused.
     */
    private static final String PROTOCOL = "3";
    /**
     * Caps the message key in FinishFadePacket, and half of it, 256, caps the sound names in the
     * fade packets.
     */
    private static final int MAX_MESSAGE = 512;
    /**
     * 2 * 1024 * 1024 = 2,097,152 is the length limit for each JSON string in OpenRuntimePacket,
     * and encode and decode must use the same limit.
     */
    private static final int MAX_SNAPSHOT = 2 * 1024 * 1024;
    /**
     * Resolved client methods, keyed by name plus argument count, for example
     * "beginTeleporterFade#5".
     */
    private static final Map<String, Method> CLIENT_METHODS = new ConcurrentHashMap<>();
    private static final LorvifenNetChannel CHANNEL = LorvifenNetworkRegistry.newLorvifenNetChannel(
        Identifier.fromNamespaceAndPath("lorvifen_rpg_maker", "teleporter"), () -> PROTOCOL,
        p -> PROTOCOL.equals(p), p -> PROTOCOL.equals(p));
    /**
     * Discriminators are handed out in registration order, 0 through 8. Since the id picks the
     * packet type on the wire, both sides must register the same packets in the same order.
     */
    private static int packetId;
    private static boolean registered;
    private static Class<?> clientClass;

    private TeleporterNetwork() {}

    /**
     * Being synchronized and guarded by the registered flag, repeated calls do nothing, so ids are
     * never handed out twice or shifted.
     */
    public static synchronized void register() {
        if (registered) return;
        registered = true;
        CHANNEL.registerMessage(packetId++, OpenRuntimePacket.class, OpenRuntimePacket::encode, OpenRuntimePacket::decode, OpenRuntimePacket::handle, Optional.of(LorvifenNetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(packetId++, SelectDestinationPacket.class, SelectDestinationPacket::encode, SelectDestinationPacket::decode, SelectDestinationPacket::handle, Optional.of(LorvifenNetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(packetId++, SelectionRejectedPacket.class, SelectionRejectedPacket::encode, SelectionRejectedPacket::decode, SelectionRejectedPacket::handle, Optional.of(LorvifenNetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(packetId++, BeginFadePacket.class, BeginFadePacket::encode, BeginFadePacket::decode, BeginFadePacket::handle, Optional.of(LorvifenNetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(packetId++, FadePhasePacket.class, FadePhasePacket::encode, FadePhasePacket::decode, FadePhasePacket::handle, Optional.of(LorvifenNetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(packetId++, FadeReadyPacket.class, FadeReadyPacket::encode, FadeReadyPacket::decode, FadeReadyPacket::handle, Optional.of(LorvifenNetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(packetId++, FinishFadePacket.class, FinishFadePacket::encode, FinishFadePacket::decode, FinishFadePacket::handle, Optional.of(LorvifenNetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(packetId++, FadeCompletePacket.class, FadeCompletePacket::encode, FadeCompletePacket::decode, FadeCompletePacket::handle, Optional.of(LorvifenNetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(packetId++, CloseRuntimePacket.class, CloseRuntimePacket::encode, CloseRuntimePacket::decode, CloseRuntimePacket::handle, Optional.of(LorvifenNetworkDirection.PLAY_TO_SERVER));
    }

    /**
     * Client-side senders: each one wraps its arguments in a packet addressed to the server.
     */
    public static void selectDestination(long sessionId, String destinationId) {
        CHANNEL.sendToServer(new SelectDestinationPacket(sessionId, destinationId));
    }

    public static void fadeReady(long transitionId) {
        CHANNEL.sendToServer(new FadeReadyPacket(transitionId));
    }

    /**
     * A null timing sends nothing; otherwise the timing's id string goes out, cut off on the wire
     * at 32 characters.
     */
    public static void fadePhase(long transitionId, TeleporterCommandTiming timing) {
        if (timing != null) CHANNEL.sendToServer(new FadePhasePacket(transitionId, timing.id()));
    }

    public static void fadeComplete(long transitionId) {
        CHANNEL.sendToServer(new FadeCompletePacket(transitionId));
    }

    public static void closeRuntime(long sessionId) {
        CHANNEL.sendToServer(new CloseRuntimePacket(sessionId));
    }

    /**
     * Server-side senders aim each packet at a single player, and a null player is skipped without
     * error.
     */
    static void sendOpen(ServerPlayer player, long sessionId, String snapshotJson, String guiJson) {
        if (player != null) CHANNEL.send(LorvifenPlayerPackets.PLAYER.with(() -> player), new OpenRuntimePacket(sessionId, snapshotJson, guiJson));
    }

    static void sendBeginFade(ServerPlayer player, long transitionId, int fadeOutTicks, String departureSound, float volume, float pitch) {
        if (player != null) CHANNEL.send(LorvifenPlayerPackets.PLAYER.with(() -> player), new BeginFadePacket(transitionId, fadeOutTicks, departureSound, volume, pitch));
    }

    static void sendSelectionRejected(ServerPlayer player, long sessionId) {
        if (player != null) CHANNEL.send(LorvifenPlayerPackets.PLAYER.with(() -> player), new SelectionRejectedPacket(sessionId));
    }

    static void sendFinishFade(ServerPlayer player, long transitionId, int fadeInTicks, String arrivalSound, float volume, float pitch, boolean success, String messageKey) {
        if (player != null) CHANNEL.send(LorvifenPlayerPackets.PLAYER.with(() -> player), new FinishFadePacket(transitionId, fadeInTicks, arrivalSound, volume, pitch, success, messageKey));
    }

    /**
     * Returns the cached method when there is one. Otherwise it loads the client class by name
     * once, keeps it in clientClass, and looks the method up with getMethod, which only finds
     * public methods.
     */
    private static Method clientMethod(String name, Class<?>... args) throws ReflectiveOperationException {
        String key = name + "#" + args.length;
        Method cached = CLIENT_METHODS.get(key);
        if (cached != null) return cached;
        Class<?> type = clientClass;
        if (type == null) {
            type = Class.forName("net.lorvifen.gameeditor.client.LorvifenGameEditorClient");
            clientClass = type;
        }
        Method method = type.getMethod(name, args);
        CLIENT_METHODS.put(key, method);
        return method;
    }

    /**
     * Calls the method statically with a null target. Reflection failures, including
     * InvocationTargetException for exceptions thrown inside the client method, and runtime errors
     * are logged and not rethrown, so the packet is still marked handled.
     */
    private static void invokeClient(String method, Class<?>[] types, Object... args) {
        try {
            clientMethod(method, types).invoke(null, args);
        } catch (ReflectiveOperationException | RuntimeException e) {
            LorvifenGameEditorMod.log("teleporter client dispatch failed: " + method + ": " + e);
        }
    }

    /**
     * Null JSON strings are written as "{}", so the receiving side always decodes non-null text.
     * Each encode in these records must write fields in the same order that its decode reads them.
     */
    private record OpenRuntimePacket(long sessionId, String snapshotJson, String guiJson) {
        static void encode(OpenRuntimePacket m, FriendlyByteBuf b) { b.writeLong(m.sessionId); b.writeUtf(m.snapshotJson == null ? "{}" : m.snapshotJson, MAX_SNAPSHOT); b.writeUtf(m.guiJson == null ? "{}" : m.guiJson, MAX_SNAPSHOT); }
        static OpenRuntimePacket decode(FriendlyByteBuf b) { return new OpenRuntimePacket(b.readLong(), b.readUtf(MAX_SNAPSHOT), b.readUtf(MAX_SNAPSHOT)); }
        static void handle(OpenRuntimePacket m, Supplier<NetworkEvent.Context> s) { NetworkEvent.Context c = s.get(); c.enqueueWork(() -> invokeClient("openTeleporterRuntime", new Class<?>[]{long.class, String.class, String.class}, m.sessionId, m.snapshotJson, m.guiJson)); c.setPacketHandled(true); }
    }
    /**
     * A null destination id is sent as "", and the id is limited to 160 characters in both
     * directions.
     */
    private record SelectDestinationPacket(long sessionId, String destinationId) {
        static void encode(SelectDestinationPacket m, FriendlyByteBuf b) { b.writeLong(m.sessionId); b.writeUtf(m.destinationId == null ? "" : m.destinationId, 160); }
        static SelectDestinationPacket decode(FriendlyByteBuf b) { return new SelectDestinationPacket(b.readLong(), b.readUtf(160)); }
        /**
         * The selection runs as queued work with the sending player, not inline while the packet
         * is read.
         */
        static void handle(SelectDestinationPacket m, Supplier<NetworkEvent.Context> s) { NetworkEvent.Context c = s.get(); c.enqueueWork(() -> TeleporterRuntimeManager.select(c.getSender(), m.sessionId, m.destinationId)); c.setPacketHandled(true); }
    }
    /**
     * Tells the client that its chosen destination for this session was not accepted.
     */
    private record SelectionRejectedPacket(long sessionId) {
        static void encode(SelectionRejectedPacket m, FriendlyByteBuf b) { b.writeLong(m.sessionId); }
        static SelectionRejectedPacket decode(FriendlyByteBuf b) { return new SelectionRejectedPacket(b.readLong()); }
        static void handle(SelectionRejectedPacket m, Supplier<NetworkEvent.Context> s) { NetworkEvent.Context c = s.get(); c.enqueueWork(() -> invokeClient("rejectTeleporterSelection", new Class<?>[]{long.class}, m.sessionId)); c.setPacketHandled(true); }
    }
    /**
     * Carries the fade-out length in ticks together with the departure sound, its volume and its
     * pitch. A null sound is sent as "" and limited to 256 characters.
     */
    private record BeginFadePacket(long transitionId, int fadeOutTicks, String departureSound, float volume, float pitch) {
        static void encode(BeginFadePacket m, FriendlyByteBuf b) { b.writeLong(m.transitionId); b.writeInt(m.fadeOutTicks); b.writeUtf(m.departureSound == null ? "" : m.departureSound, MAX_MESSAGE / 2); b.writeFloat(m.volume); b.writeFloat(m.pitch); }
        static BeginFadePacket decode(FriendlyByteBuf b) { return new BeginFadePacket(b.readLong(), b.readInt(), b.readUtf(MAX_MESSAGE / 2), b.readFloat(), b.readFloat()); }
        static void handle(BeginFadePacket m, Supplier<NetworkEvent.Context> s) { NetworkEvent.Context c = s.get(); c.enqueueWork(() -> invokeClient("beginTeleporterFade", new Class<?>[]{long.class, int.class, String.class, float.class, float.class}, m.transitionId, m.fadeOutTicks, m.departureSound, m.volume, m.pitch)); c.setPacketHandled(true); }
    }
    /**
     * Reports that the client is ready for the given transition, and is passed on to
     * TeleporterRuntimeManager.ready.
     */
    private record FadeReadyPacket(long transitionId) {
        static void encode(FadeReadyPacket m, FriendlyByteBuf b) { b.writeLong(m.transitionId); }
        static FadeReadyPacket decode(FriendlyByteBuf b) { return new FadeReadyPacket(b.readLong()); }
        static void handle(FadeReadyPacket m, Supplier<NetworkEvent.Context> s) { NetworkEvent.Context c = s.get(); c.enqueueWork(() -> TeleporterRuntimeManager.ready(c.getSender(), m.transitionId)); c.setPacketHandled(true); }
    }
    /**
     * Carries a timing id string of up to 32 characters. A null timing is sent as "", and the
     * string goes to TeleporterRuntimeManager.phase without further checks here.
     */
    private record FadePhasePacket(long transitionId, String timing) {
        static void encode(FadePhasePacket m, FriendlyByteBuf b) { b.writeLong(m.transitionId); b.writeUtf(m.timing == null ? "" : m.timing, 32); }
        static FadePhasePacket decode(FriendlyByteBuf b) { return new FadePhasePacket(b.readLong(), b.readUtf(32)); }
        static void handle(FadePhasePacket m, Supplier<NetworkEvent.Context> s) { NetworkEvent.Context c = s.get(); c.enqueueWork(() -> TeleporterRuntimeManager.phase(c.getSender(), m.transitionId, m.timing)); c.setPacketHandled(true); }
    }
    /**
     * Closes a transition on the client with the fade-in length, the arrival sound, a success flag
     * and a message key of up to 512 characters. Null strings are sent as "".
     */
    private record FinishFadePacket(long transitionId, int fadeInTicks, String arrivalSound, float volume, float pitch, boolean success, String messageKey) {
        static void encode(FinishFadePacket m, FriendlyByteBuf b) { b.writeLong(m.transitionId); b.writeInt(m.fadeInTicks); b.writeUtf(m.arrivalSound == null ? "" : m.arrivalSound, MAX_MESSAGE / 2); b.writeFloat(m.volume); b.writeFloat(m.pitch); b.writeBoolean(m.success); b.writeUtf(m.messageKey == null ? "" : m.messageKey, MAX_MESSAGE); }
        static FinishFadePacket decode(FriendlyByteBuf b) { return new FinishFadePacket(b.readLong(), b.readInt(), b.readUtf(MAX_MESSAGE / 2), b.readFloat(), b.readFloat(), b.readBoolean(), b.readUtf(MAX_MESSAGE)); }
        static void handle(FinishFadePacket m, Supplier<NetworkEvent.Context> s) { NetworkEvent.Context c = s.get(); c.enqueueWork(() -> invokeClient("finishTeleporterFade", new Class<?>[]{long.class, int.class, String.class, float.class, float.class, boolean.class, String.class}, m.transitionId, m.fadeInTicks, m.arrivalSound, m.volume, m.pitch, m.success, m.messageKey)); c.setPacketHandled(true); }
    }
    /**
     * Tells the server that the client finished the fade for this transition.
     */
    private record FadeCompletePacket(long transitionId) {
        static void encode(FadeCompletePacket m, FriendlyByteBuf b) { b.writeLong(m.transitionId); }
        static FadeCompletePacket decode(FriendlyByteBuf b) { return new FadeCompletePacket(b.readLong()); }
        static void handle(FadeCompletePacket m, Supplier<NetworkEvent.Context> s) { NetworkEvent.Context c = s.get(); c.enqueueWork(() -> TeleporterRuntimeManager.complete(c.getSender(), m.transitionId)); c.setPacketHandled(true); }
    }
    /**
     * Asks the server to close the runtime session with this id, and is passed on to
     * TeleporterRuntimeManager.close.
     */
    private record CloseRuntimePacket(long sessionId) {
        static void encode(CloseRuntimePacket m, FriendlyByteBuf b) { b.writeLong(m.sessionId); }
        static CloseRuntimePacket decode(FriendlyByteBuf b) { return new CloseRuntimePacket(b.readLong()); }
        static void handle(CloseRuntimePacket m, Supplier<NetworkEvent.Context> s) { NetworkEvent.Context c = s.get(); c.enqueueWork(() -> TeleporterRuntimeManager.close(c.getSender(), m.sessionId)); c.setPacketHandled(true); }
    }
}
