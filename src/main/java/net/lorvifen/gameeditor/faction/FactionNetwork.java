/*
 * Carries the faction overview between client and server over one channel. The client sends a
 * request packet, and the server handler asks FactionViewTracker to open a view, passing
 * sendOverview as the way to push JSON snapshots back. The client handler hands each snapshot to
 * the client class by reflection. A close packet tells the tracker to drop the player's view, and
 * register() must run before any send so the three packet types have ids.
 */
package net.lorvifen.gameeditor.faction;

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

public final class FactionNetwork {
    private static final String PROTOCOL = "1";
    /**
     * Upper bound in characters for the snapshot string, applied both when writing and when
     * reading it.
     */
    private static final int MAX_JSON = 1_048_576;
    private static final Map<String, Method> CLIENT_METHODS = new ConcurrentHashMap<>();

    /**
     * The version checks accept only a peer whose version string equals PROTOCOL.
     */
    private static final LorvifenNetChannel CHANNEL = LorvifenNetworkRegistry.newLorvifenNetChannel(
            Identifier.fromNamespaceAndPath("lorvifen_rpg_maker", "factions"),
            () -> PROTOCOL,
            PROTOCOL::equals,
            PROTOCOL::equals
    );

    private static boolean registered;
    private static int packetId;
    private static Class<?> clientClass;

    private FactionNetwork() {}

    /**
     * The flag makes repeated calls harmless. Ids are handed out in call order as 0, 1 and 2, so
     * both sides must register the same packets in the same order.
     */
    public static synchronized void register() {
        if (registered) return;
        registered = true;
        CHANNEL.registerMessage(packetId++, RequestOverviewPacket.class, RequestOverviewPacket::encode, RequestOverviewPacket::decode, RequestOverviewPacket::handle, Optional.of(LorvifenNetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(packetId++, OverviewSnapshotPacket.class, OverviewSnapshotPacket::encode, OverviewSnapshotPacket::decode, OverviewSnapshotPacket::handle, Optional.of(LorvifenNetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(packetId++, CloseOverviewPacket.class, CloseOverviewPacket::encode, CloseOverviewPacket::decode, CloseOverviewPacket::handle, Optional.of(LorvifenNetworkDirection.PLAY_TO_SERVER));
    }

    public static void requestOverview() {
        CHANNEL.sendToServer(new RequestOverviewPacket());
    }

    public static void closeOverview() {
        CHANNEL.sendToServer(new CloseOverviewPacket());
    }

    public static void sendOverview(ServerPlayer player, String snapshotJson) {
        // A null player is ignored rather than sent to.
        if (player != null) CHANNEL.send(LorvifenPlayerPackets.PLAYER.with(() -> player), new OverviewSnapshotPacket(snapshotJson));
    }

    /**
     * Looks the client class and method up by name, so this class never links to client-only code
     * directly. The class and the Method are cached after the first success; a failed method
     * lookup is wrapped, logged and not cached, so the next snapshot tries again.
     */
    private static void invokeClient(String snapshotJson) {
        try {
            Class<?> type = clientClass;
            if (type == null) {
                type = Class.forName("net.lorvifen.gameeditor.client.LorvifenGameEditorClient");
                clientClass = type;
            }
            Class<?> resolvedType = type;
            Method method = CLIENT_METHODS.computeIfAbsent("receiveFactionOverview", ignored -> {
                try {
                    return resolvedType.getMethod("receiveFactionOverview", String.class);
                } catch (ReflectiveOperationException ex) {
                    throw new IllegalStateException(ex);
                }
            });
            method.invoke(null, snapshotJson == null ? "" : snapshotJson);
        } catch (ReflectiveOperationException | RuntimeException exception) {
            LorvifenGameEditorMod.log("faction client dispatch failed: " + exception);
        }
    }

    private record RequestOverviewPacket() {
        static void encode(RequestOverviewPacket packet, FriendlyByteBuf buffer) {}

        static RequestOverviewPacket decode(FriendlyByteBuf buffer) {
            return new RequestOverviewPacket();
        }

        static void handle(RequestOverviewPacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            // The tracker call is deferred through enqueueWork, and the sender is read inside the
            // queued task.
            context.enqueueWork(() -> FactionViewTracker.open(context.getSender(), FactionNetwork::sendOverview));
            context.setPacketHandled(true);
        }
    }

    private record OverviewSnapshotPacket(String snapshotJson) {
        OverviewSnapshotPacket {
            // Null is stored as an empty string so encode always has text to write.
            snapshotJson = snapshotJson == null ? "" : snapshotJson;
        }

        static void encode(OverviewSnapshotPacket packet, FriendlyByteBuf buffer) {
            buffer.writeUtf(packet.snapshotJson, MAX_JSON);
        }

        static OverviewSnapshotPacket decode(FriendlyByteBuf buffer) {
            return new OverviewSnapshotPacket(buffer.readUtf(MAX_JSON));
        }

        static void handle(OverviewSnapshotPacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> FactionNetwork.invokeClient(packet.snapshotJson));
            context.setPacketHandled(true);
        }
    }

    private record CloseOverviewPacket() {
        static void encode(CloseOverviewPacket packet, FriendlyByteBuf buffer) {}

        static CloseOverviewPacket decode(FriendlyByteBuf buffer) {
            return new CloseOverviewPacket();
        }

        static void handle(CloseOverviewPacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> FactionViewTracker.close(context.getSender()));
            context.setPacketHandled(true);
        }
    }
}
