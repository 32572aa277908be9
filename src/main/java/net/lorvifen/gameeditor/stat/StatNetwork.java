/*
 * Carries the stat screen between client and server over one versioned channel. The client asks to
 * open the screen or to invest in a stat id. The server answers with a view packet holding
 * snapshot and GUI JSON, the selected stat and a result string, and may separately push a health
 * clamp notice. Client-bound packets reach client classes only through reflection on the work
 * queue, so this class never links to them directly. register must run before any send, and the
 * order of its registerMessage calls fixes the id each packet type gets.
 */
package net.lorvifen.gameeditor.stat;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.lorvifen.gameeditor.LorvifenGameEditorMod;
import net.lorvifen.gameeditor.ServerRequestLimiter;
import net.lorvifen.gameeditor.fabricnet.LorvifenNetworkDirection;
import net.lorvifen.gameeditor.fabricnet.LorvifenNetworkRegistry;
import net.lorvifen.gameeditor.fabricnet.LorvifenPlayerPackets;
import net.lorvifen.gameeditor.fabricnet.NetworkEvent;
import net.lorvifen.gameeditor.fabricnet.simple.LorvifenNetChannel;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundUpdateAttributesPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class StatNetwork {
    /**
     * The same string is offered as the version and required by both acceptance checks, so peers
     * with a different string refuse the channel.
     */
    private static final String PROTOCOL = "2";
    /**
     * Cap of 1,048,576 characters for each JSON string, used by both writeUtf and readUtf in
     * ViewPacket.
     */
    private static final int MAX_JSON = 1024 * 1024;
    /**
     * Cap for the stat id, selected id and result strings.
     */
    private static final int MAX_ID = 160;
    /**
     * Caches reflected client methods by name so the getMethod lookup runs once per name.
     */
    private static final Map<String, Method> CLIENT_METHODS = new ConcurrentHashMap<>();
    private static final LorvifenNetChannel CHANNEL = LorvifenNetworkRegistry.newLorvifenNetChannel(
            Identifier.fromNamespaceAndPath("lorvifen_rpg_maker", "stats"),
            () -> PROTOCOL,
            version -> PROTOCOL.equals(version),
            version -> PROTOCOL.equals(version)
    );
    /**
     * Guards register so the channel is set up only once.
     */
    private static boolean registered;
    /**
     * Next message id; a single register call assigns 0 to ViewPacket, 1 to InvestPacket, 2 to
     * OpenPacket and 3 to HealthClampPacket.
     */
    private static int packetId;
    private static Class<?> clientClass;

    private StatNetwork() {
    }

    /**
     * Synchronized together with the registered flag, so concurrent or repeated calls cannot
     * register twice or shift the ids.
     */
    public static synchronized void register() {
        if (registered) {
            return;
        }
        registered = true;
        CHANNEL.registerMessage(packetId++, ViewPacket.class, ViewPacket::encode, ViewPacket::decode, ViewPacket::handle, Optional.of(LorvifenNetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(packetId++, InvestPacket.class, InvestPacket::encode, InvestPacket::decode, InvestPacket::handle, Optional.of(LorvifenNetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(packetId++, OpenPacket.class, OpenPacket::encode, OpenPacket::decode, OpenPacket::handle, Optional.of(LorvifenNetworkDirection.PLAY_TO_SERVER));
        
        CHANNEL.registerMessage(packetId++, HealthClampPacket.class, HealthClampPacket::encode, HealthClampPacket::decode, HealthClampPacket::handle, Optional.of(LorvifenNetworkDirection.PLAY_TO_CLIENT));
    }

    public static void open() {
        CHANNEL.sendToServer(new OpenPacket());
    }

    public static void invest(String statId) {
        // The id is normalized before it leaves the client.
        CHANNEL.sendToServer(new InvestPacket(StatSetDefinition.normalizeId(statId)));
    }

    /**
     * A null player is ignored rather than sent to.
     */
    static void sendView(ServerPlayer player, String snapshotJson, String guiJson, String selectedStatId, String result) {
        if (player != null) {
            CHANNEL.send(LorvifenPlayerPackets.PLAYER.with(() -> player), new ViewPacket(snapshotJson, guiJson, selectedStatId, result));
        }
    }

    /**
     * Resolves the client class lazily and caches it, then calls its static receiveStatRuntime. A
     * missing class or method, or an exception thrown by the target, is logged and never
     * propagated.
     */
    private static void invokeClient(String snapshot, String gui, String selected, String result) {
        try {
            Class<?> type = clientClass;
            if (type == null) {
                type = Class.forName("net.lorvifen.gameeditor.client.LorvifenGameEditorClient");
                clientClass = type;
            }
            // Effectively final copy so the lambda below can capture it.
            Class<?> resolvedType = type;
            Method method = CLIENT_METHODS.computeIfAbsent("receiveStatRuntime", ignored -> {
                try {
                    return resolvedType.getMethod("receiveStatRuntime", String.class, String.class, String.class, String.class);
                } catch (ReflectiveOperationException exception) {
                    // Wrapped because computeIfAbsent cannot throw a checked exception; the outer
                    // RuntimeException catch logs it.
                    throw new IllegalStateException(exception);
                }
            });
            method.invoke(null, snapshot, gui, selected, result);
        } catch (ReflectiveOperationException | RuntimeException exception) {
            LorvifenGameEditorMod.log("stat client dispatch failed: " + exception);
        }
    }

    private record ViewPacket(String snapshot, String gui, String selected, String result) {
        static void encode(ViewPacket packet, FriendlyByteBuf buffer) {
            // Null fields are written as "{}" or "", so a decoded ViewPacket never holds null
            // strings.
            buffer.writeUtf(packet.snapshot == null ? "{}" : packet.snapshot, MAX_JSON);
            buffer.writeUtf(packet.gui == null ? "{}" : packet.gui, MAX_JSON);
            buffer.writeUtf(packet.selected == null ? "" : packet.selected, MAX_ID);
            buffer.writeUtf(packet.result == null ? "" : packet.result, MAX_ID);
        }

        static ViewPacket decode(FriendlyByteBuf buffer) {
            return new ViewPacket(
                    buffer.readUtf(MAX_JSON), buffer.readUtf(MAX_JSON),
                    buffer.readUtf(MAX_ID), buffer.readUtf(MAX_ID)
            );
        }

        static void handle(ViewPacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            // The work runs later on the queue, while the packet is marked handled straight away.
            context.enqueueWork(() -> StatNetwork.invokeClient(packet.snapshot, packet.gui, packet.selected, packet.result));
            context.setPacketHandled(true);
        }
    }

    private record InvestPacket(String statId) {
        static void encode(InvestPacket packet, FriendlyByteBuf buffer) {
            buffer.writeUtf(packet.statId == null ? "" : packet.statId, MAX_ID);
        }

        static InvestPacket decode(FriendlyByteBuf buffer) {
            return new InvestPacket(buffer.readUtf(MAX_ID));
        }

        static void handle(InvestPacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            // The raw id from the packet is passed on together with the sending player.
            context.enqueueWork(() -> StatRuntimeViewService.invest(context.getSender(), packet.statId));
            context.setPacketHandled(true);
        }
    }

    private record OpenPacket() {
        static void encode(OpenPacket packet, FriendlyByteBuf buffer) {
        }

        static OpenPacket decode(FriendlyByteBuf buffer) {
            return new OpenPacket();
        }

        static void handle(OpenPacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> {
                ServerPlayer player = context.getSender();
                // Throttled per player under the key stat-open with 300L; a refused request is
                // dropped without any reply.
                if (ServerRequestLimiter.allow(player, "stat-open", 300L)) {
                    StatRuntimeViewService.openFromKeybind(player);
                }
            });
            context.setPacketHandled(true);
        }
    }

    static void sendHealthClamp(ServerPlayer player, float beforeClamp, float afterClamp) {
        // Sends only when the clamp really lowered health to a positive value: 30 to 20 sends, 20
        // to 20 and 30 to 0 do not.
        if (player != null && afterClamp > 0.0F && beforeClamp > afterClamp) {
            AttributeInstance maximumHealth = player.getAttribute(Attributes.MAX_HEALTH);
            if (maximumHealth != null) {
                // The current max-health attribute is queued first, so the client holds the new
                // maximum before the clamp notice arrives.
                player.connection.send(new ClientboundUpdateAttributesPacket(player.getId(), List.of(maximumHealth)));
            }
            CHANNEL.send(LorvifenPlayerPackets.PLAYER.with(() -> player),
                    new HealthClampPacket(player.getId(), beforeClamp, afterClamp));
        }
    }

    /**
     * Identifies the clamped entity and its health before and after the clamp.
     */
    private record HealthClampPacket(int entityId, float beforeClamp, float afterClamp) {
        static void encode(HealthClampPacket packet, FriendlyByteBuf buffer) {
            buffer.writeInt(packet.entityId);
            buffer.writeFloat(packet.beforeClamp);
            buffer.writeFloat(packet.afterClamp);
        }

        static HealthClampPacket decode(FriendlyByteBuf buffer) {
            return new HealthClampPacket(buffer.readInt(), buffer.readFloat(), buffer.readFloat());
        }

        static void handle(HealthClampPacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> {
                try {
                    // Unlike invokeClient, the class and method are looked up again on every
                    // packet; any failure is logged.
                    Class.forName("net.lorvifen.gameeditor.client.StatHealthClampClient")
                            .getMethod("receive", int.class, float.class, float.class)
                            .invoke(null, packet.entityId, packet.beforeClamp, packet.afterClamp);
                } catch (ReflectiveOperationException | RuntimeException exception) {
                    LorvifenGameEditorMod.log("stat health clamp client dispatch failed: " + exception);
                }
            });
            context.setPacketHandled(true);
        }
    }
}
