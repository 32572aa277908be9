/*
 * Registers three play-to-client packets on one channel and lets server code send a show, stop or
 * clear to a single player. On receipt each handler enqueues a reflective call to a static method
 * of the client runtime class, so this class has no compile-time dependency on client code.
 * register adds the packet types the send methods use, and later calls to it return at once.
 */
package net.lorvifen.gameeditor.popup;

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

/** Server-to-client popup packets; the client runtime is resolved reflectively. */
public final class PopupNetwork {
    private PopupNetwork() {}

    /**
     * The channel's version supplier returns this string and both acceptance predicates test
     * equality against it, so only an identical peer string passes.
     */
    private static final String P = "2";
    /**
     * Length caps passed to writeUtf and readUtf: 1,048,576 characters for JSON payloads and 192
     * for instance keys.
     */
    private static final int MAX_JSON = 1_048_576;
    private static final int MAX_KEY = 192;
    private static final LorvifenNetChannel CHANNEL = LorvifenNetworkRegistry.newLorvifenNetChannel(Identifier.fromNamespaceAndPath("lorvifen_rpg_maker", "popup"), () -> P, P::equals, P::equals);
    /**
     * Guard and id counter, touched only inside the synchronized register.
     */
    private static boolean registered;
    private static int packetId;
    private static final Map<String, Method> CLIENT_METHODS = new ConcurrentHashMap<>();
    private static Class<?> clientClass;

    /**
     * Ids follow call order, 0 for ShowPacket, 1 for StopPacket and 2 for ClearPacket, so
     * reordering these calls renumbers the packets.
     */
    public static synchronized void register() { if (registered) return; registered = true; CHANNEL.registerMessage(packetId++, ShowPacket.class, ShowPacket::encode, ShowPacket::decode, ShowPacket::handle, Optional.of(LorvifenNetworkDirection.PLAY_TO_CLIENT)); CHANNEL.registerMessage(packetId++, StopPacket.class, StopPacket::encode, StopPacket::decode, StopPacket::handle, Optional.of(LorvifenNetworkDirection.PLAY_TO_CLIENT)); CHANNEL.registerMessage(packetId++, ClearPacket.class, ClearPacket::encode, ClearPacket::decode, ClearPacket::handle, Optional.of(LorvifenNetworkDirection.PLAY_TO_CLIENT)); }

    /**
     * Each send targets only the given player.
     */
    static void sendShow(ServerPlayer p, String id, long start, String def, String gui) { CHANNEL.send(LorvifenPlayerPackets.PLAYER.with(() -> p), new ShowPacket(id, start, def, gui)); }

    static void sendStop(ServerPlayer p, String id) { CHANNEL.send(LorvifenPlayerPackets.PLAYER.with(() -> p), new StopPacket(id)); }

    static void sendClear(ServerPlayer p) { CHANNEL.send(LorvifenPlayerPackets.PLAYER.with(() -> p), new ClearPacket()); }

    /**
     * Loads the client class by name on first use and keeps it; a missing class or method, or an
     * exception thrown by the invoked method, is logged rather than thrown out of the queued work.
     */
    private static void invokeClient(String methodName, Class<?>[] parameterTypes, Object... arguments) {
        try {
            Class<?> c = clientClass;
            if (c == null) {
                c = Class.forName("net.lorvifen.gameeditor.client.PopupClientRuntime");
                clientClass = c;
            }
            Class<?> finalClass = c;
            // The cache key is the method name only, so parameterTypes matters only on the first
            // lookup of each name. A failed lookup stores nothing and is retried next time.
            Method m = CLIENT_METHODS.computeIfAbsent(methodName, k -> {
                try {
                    return finalClass.getMethod(k, parameterTypes);
                } catch (ReflectiveOperationException e1) {
                    throw new IllegalStateException(e1);
                }
            });
            // Null receiver because the looked-up methods are invoked as static.
            m.invoke(null, arguments);
        } catch (ReflectiveOperationException | RuntimeException e) {
            LorvifenGameEditorMod.log("popup client dispatch failed: " + e);
        }
    }

    private record ShowPacket(String instance, long start, String definition, String gui) {
        /**
         * Null fields are sent as an empty key or an empty JSON object, so decode yields non-null
         * strings.
         */
        static void encode(ShowPacket m, FriendlyByteBuf b) { b.writeUtf(m.instance == null ? "" : m.instance, MAX_KEY); b.writeLong(m.start); b.writeUtf(m.definition == null ? "{}" : m.definition, MAX_JSON); b.writeUtf(m.gui == null ? "{}" : m.gui, MAX_JSON); }

        static ShowPacket decode(FriendlyByteBuf b) { return new ShowPacket(b.readUtf(MAX_KEY), b.readLong(), b.readUtf(MAX_JSON), b.readUtf(MAX_JSON)); }

        /**
         * The client call is deferred through enqueueWork instead of running inside handle, and
         * the packet is marked handled immediately; the Class array must match the runtime
         * method's signature on its first lookup.
         */
        static void handle(ShowPacket m, Supplier<NetworkEvent.Context> s) { NetworkEvent.Context c = s.get(); c.enqueueWork(() -> PopupNetwork.invokeClient("show", new Class<?>[]{String.class, long.class, String.class, String.class}, m.instance, m.start, m.definition, m.gui)); c.setPacketHandled(true); }
    }

    private record StopPacket(String instance) {
        static void encode(StopPacket m, FriendlyByteBuf b) { b.writeUtf(m.instance == null ? "" : m.instance, MAX_KEY); }

        static StopPacket decode(FriendlyByteBuf b) { return new StopPacket(b.readUtf(MAX_KEY)); }

        static void handle(StopPacket m, Supplier<NetworkEvent.Context> s) { NetworkEvent.Context c = s.get(); c.enqueueWork(() -> PopupNetwork.invokeClient("stop", new Class<?>[]{String.class}, m.instance)); c.setPacketHandled(true); }
    }

    private record ClearPacket() {
        /**
         * No payload: the packet type alone carries the meaning.
         */
        static void encode(ClearPacket m, FriendlyByteBuf b) {}

        static ClearPacket decode(FriendlyByteBuf b) { return new ClearPacket(); }

        static void handle(ClearPacket m, Supplier<NetworkEvent.Context> s) { NetworkEvent.Context c = s.get(); c.enqueueWork(() -> PopupNetwork.invokeClient("clear", new Class<?>[0])); c.setPacketHandled(true); }
    }
}
