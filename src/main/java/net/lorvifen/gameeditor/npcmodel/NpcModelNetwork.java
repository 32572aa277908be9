/*
 * Carries NPC model data and animation commands between server and client over one channel with
 * eight message types: model settings, asset list and asset data fetches, asset-unavailable
 * notices, animation play commands, and a client-to-server catalog of animation names. Each
 * server-side request is throttled per player, and file work is handed to BoundedServerIo. The
 * reply is then queued back onto the server thread and sent to the player looked up again by UUID.
 * Client-bound handlers reach the client runtime by reflection, so this class names no client type
 * directly. Server-started animations are remembered per entity until they end, so players who
 * begin tracking later receive the running clip.
 */
package net.lorvifen.gameeditor.npcmodel;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import net.lorvifen.gameeditor.LorvifenGameEditorMod;
import net.lorvifen.gameeditor.ServerRequestLimiter;
import net.lorvifen.gameeditor.fabricnet.LorvifenNetworkDirection;
import net.lorvifen.gameeditor.fabricnet.LorvifenNetworkRegistry;
import net.lorvifen.gameeditor.fabricnet.NetworkEvent;
import net.lorvifen.gameeditor.fabricnet.simple.LorvifenNetChannel;
import net.lorvifen.gameeditor.network.BoundedServerIo;
import net.lorvifen.gameeditor.network.ServerRequestBudget;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Synchronizes NPC model settings, model assets and animation playback for a living entity.
 */
public final class NpcModelNetwork {
    /**
     * This value is passed as the version supplier and as both acceptance tests, so changing it
     * changes what each side compares against.
     */
    private static final String PROTOCOL = "7";
    /**
     * AssetListPacket uses this cap in two ways: encoding truncates to it, and decoding rejects
     * any larger count.
     */
    private static final int MAX_LIST_ENTRIES = 2048;
    /**
     * Each asset-list request charges one unit against the sender's UUID; when the charge is
     * refused, the request is dropped without any reply.
     */
    private static final ServerRequestBudget LIST_REQUESTS = new ServerRequestBudget(
            TimeUnit.SECONDS.toNanos(5), 4, 4L, MAX_LIST_ENTRIES);
    /**
     * Each asset-data request that passes the path check and the burst limiter charges one unit
     * here; a refusal is answered with a 750 ms retry notice.
     */
    private static final ServerRequestBudget DATA_REQUESTS = new ServerRequestBudget(
            TimeUnit.SECONDS.toNanos(10), 20, 20L, MAX_LIST_ENTRIES);
    /**
     * Asset-data requests are charged here with the file's size in bytes before loading starts; a
     * refusal is answered with a 5 000 ms retry notice.
     */
    private static final ServerRequestBudget DATA_BYTES = new ServerRequestBudget(
            TimeUnit.SECONDS.toNanos(10), 20, 8L * 1024L * 1024L, MAX_LIST_ENTRIES);
    /**
     * Keyed by method name alone, so each name passed to invokeClient must always be used with the
     * same parameter types.
     */
    private static final Map<String, Method> CLIENT_METHODS = new ConcurrentHashMap<>();
    /**
     * Entries disappear once an entity is no longer strongly referenced. A WeakHashMap is not
     * thread-safe, so every read and write below holds this map's monitor.
     */
    private static final Map<LivingEntity, ActiveAnimation> ACTIVE_ANIMATIONS = new WeakHashMap<>();
    /**
     * Filled on the first client dispatch. Two threads racing here would both receive the same
     * Class object from Class.forName.
     */
    private static Class<?> clientRuntimeClass;

    private static final LorvifenNetChannel CHANNEL = LorvifenNetworkRegistry.newLorvifenNetChannel(
            Identifier.fromNamespaceAndPath("lorvifen_rpg_maker", "npc_model"),
            () -> PROTOCOL, PROTOCOL::equals, PROTOCOL::equals);

    /**
     * Each registerMessage call takes the next id, so registration order decides every message's
     * id. Both sides run this same order.
     */
    private static int packetId;
    private static boolean registered;

    private NpcModelNetwork() {
    }

    /**
     * Synchronized together with the flag, so repeated calls register the messages and the
     * listener only once.
     */
    public static synchronized void register() {
        if (registered) {
            return;
        }
        registered = true;
        // The ids come out as follows: settings 0, list request 1, list 2, data request 3, data 4,
        // unavailable 5, play 6, catalog 7. Inserting or moving a line renumbers everything after
        // it.
        CHANNEL.registerMessage(packetId++, SettingsPacket.class, SettingsPacket::encode,
                SettingsPacket::decode, SettingsPacket::handle,
                Optional.of(LorvifenNetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(packetId++, RequestAssetListPacket.class, RequestAssetListPacket::encode,
                RequestAssetListPacket::decode, RequestAssetListPacket::handle,
                Optional.of(LorvifenNetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(packetId++, AssetListPacket.class, AssetListPacket::encode,
                AssetListPacket::decode, AssetListPacket::handle,
                Optional.of(LorvifenNetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(packetId++, RequestAssetDataPacket.class, RequestAssetDataPacket::encode,
                RequestAssetDataPacket::decode, RequestAssetDataPacket::handle,
                Optional.of(LorvifenNetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(packetId++, AssetDataPacket.class, AssetDataPacket::encode,
                AssetDataPacket::decode, AssetDataPacket::handle,
                Optional.of(LorvifenNetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(packetId++, AssetUnavailablePacket.class, AssetUnavailablePacket::encode,
                AssetUnavailablePacket::decode, AssetUnavailablePacket::handle,
                Optional.of(LorvifenNetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(packetId++, PlayPacket.class, PlayPacket::encode,
                PlayPacket::decode, PlayPacket::handle,
                Optional.of(LorvifenNetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(packetId++, SyncClientAnimationCatalogPacket.class, SyncClientAnimationCatalogPacket::encode,
                SyncClientAnimationCatalogPacket::decode, SyncClientAnimationCatalogPacket::handle,
                Optional.of(LorvifenNetworkDirection.PLAY_TO_SERVER));
        // Hooked here so the tracking listener is installed exactly once, alongside the messages.
        NeoForge.EVENT_BUS.addListener(NpcModelNetwork::onStartTracking);
    }

    private static void onStartTracking(PlayerEvent.StartTracking event) {
        if (event.getEntity() instanceof ServerPlayer player
                && event.getTarget() instanceof LivingEntity entity) {
            // A newly tracking player gets the model settings and any still-running animation.
            syncTo(player, entity);
            // activeAnimation may remove an expired entry and return null, in which case only the
            // settings are sent.
            ActiveAnimation active = activeAnimation(entity);
            if (active != null) {
                // The packet is rebuilt with the entity's current id but keeps the original
                // startGameTime and duration.
                PlayPacket packet = active.packet(entity.getId());
                NpcAnimationDiagnostics.log("SERVER_RETRACK_SEND", describe(packet)
                        + " player=" + player.getUUID() + " uuid=" + entity.getUUID());
                CHANNEL.send(player, packet);
            }
        }
    }

    /**
     * Called on the client. The server answers with an AssetListPacket, or says nothing when the
     * request is throttled.
     */
    public static void requestAssetList() {
        CHANNEL.sendToServer(new RequestAssetListPacket());
    }

    /**
     * Paths that isServerPath rejects are never sent. The server repeats the same check on
     * arrival.
     */
    public static void requestAsset(String path) {
        if (NpcModelAssetStore.isServerPath(path)) {
            CHANNEL.sendToServer(new RequestAssetDataPacket(path));
        }
    }

    /**
     * The packet constructor trims, filters and bounds both lists before anything is sent.
     */
    public static void syncClientAnimationCatalog(List<String> playerAnimator, List<String> betterCombat) {
        CHANNEL.sendToServer(new SyncClientAnimationCatalogPacket(playerAnimator, betterCombat));
    }

    /** Sends the entity's stored model settings to all tracking players. */
    public static void sync(LivingEntity npc) {
        // Runs on the server only. The JSON string must stay within the 65536-character limit that
        // SettingsPacket.encode passes to writeUtf.
        if (npc == null || npc.level().isClientSide()) {
            return;
        }
        SettingsPacket packet = new SettingsPacket(npc.getId(),
                NpcModelSettingsStore.loadExplicit(npc).toJson().toString());
        CHANNEL.sendTracking(npc, packet, false);
    }

    /** Sends the entity's stored model settings to a single player. */
    public static void syncTo(ServerPlayer player, LivingEntity npc) {
        if (player == null || npc == null || npc.level().isClientSide()) {
            return;
        }
        CHANNEL.send(player, new SettingsPacket(npc.getId(), NpcModelSettingsStore.loadExplicit(npc).toJson().toString()));
    }

    /** Plays an animation once on all clients tracking the entity. */
    public static void playAnimation(LivingEntity npc, String provider, String animation,
                                     double speed, int durationTicks) {
        // Shorthand that fixes playback to "once".
        playAnimation(npc, provider, animation, "once", speed, durationTicks);
    }

    public static void playAnimation(LivingEntity npc, String provider, String animation,
                                     String playback, double speed, int durationTicks) {
        // Each early return logs a reason, so a missing animation can be traced in diagnostics.
        if (npc == null) {
            NpcAnimationDiagnostics.log("SERVER_REJECT", "reason=null_entity provider=" + provider
                    + " clip=" + animation + " duration=" + durationTicks);
            return;
        }
        if (npc.level() == null || npc.level().isClientSide()) {
            NpcAnimationDiagnostics.log("SERVER_REJECT", "reason=not_server_entity entityId=" + npc.getId()
                    + " uuid=" + npc.getUUID() + " provider=" + provider + " clip=" + animation
                    + " duration=" + durationTicks);
            return;
        }
        // The binding normalizes provider, clip and playback through clamp(). A clip that ends up
        // blank after clamping is refused below.
        NpcAnimationBinding request = NpcAnimationBinding.of(provider, animation, playback, "fixed");
        request.speedMultiplier = speed;
        request.clamp();
        if (request.clip.isBlank()) {
            NpcAnimationDiagnostics.log("SERVER_REJECT", "reason=blank_clip entityId=" + npc.getId()
                    + " uuid=" + npc.getUUID() + " provider=" + request.provider);
            return;
        }
        // The PlayPacket constructor applies clamp() again and bounds the duration to 1..600
        // ticks, so 0 becomes 1 and 1000 becomes 600. The start is the current game time.
        PlayPacket packet = new PlayPacket(npc.getId(), request.provider, request.clip,
                request.playback, request.speedMultiplier, durationTicks, npc.level().getGameTime());
        // Recorded before sending, so an entity that is tracked right after this call is already
        // resent the clip. The stored entry uses the clamped duration.
        synchronized (ACTIVE_ANIMATIONS) {
            ACTIVE_ANIMATIONS.put(npc, ActiveAnimation.from(packet));
        }
        NpcAnimationDiagnostics.log("SERVER_SEND", describe(packet) + " uuid=" + npc.getUUID());
        // A send failure is logged and then rethrown, so the caller still sees the exception.
        try {
            CHANNEL.sendTracking(npc, packet, true);
            NpcAnimationDiagnostics.log("SERVER_QUEUED", describe(packet));
        } catch (RuntimeException exception) {
            NpcAnimationDiagnostics.log("SERVER_SEND_FAILED", describe(packet)
                    + " error=" + exception.getClass().getSimpleName() + ":" + exception.getMessage());
            throw exception;
        }
    }

    /**
     * Resolves the client runtime class and method by reflection on first use and caches both. Two
     * kinds of failure end up in the same place: a missing class or method, and an exception
     * thrown inside the method (wrapped as InvocationTargetException). Both are caught, logged and
     * swallowed.
     */
    private static void invokeClient(String methodName, Class<?>[] parameterTypes, Object... arguments) {
        try {
            Class<?> runtime = clientRuntimeClass;
            if (runtime == null) {
                runtime = Class.forName("net.lorvifen.gameeditor.client.npcmodel.NpcAnimationClientRuntime");
                clientRuntimeClass = runtime;
            }
            // parameterTypes matter only on the first lookup of a name. After that the cached
            // Method is reused.
            Method method = CLIENT_METHODS.get(methodName);
            if (method == null) {
                method = runtime.getMethod(methodName, parameterTypes);
                CLIENT_METHODS.put(methodName, method);
            }
            method.invoke(null, arguments);
        } catch (ReflectiveOperationException | RuntimeException exception) {
            NpcAnimationDiagnostics.log("CLIENT_DISPATCH_FAILED", "method=" + methodName
                    + " error=" + exception.getClass().getSimpleName() + ": " + exception.getMessage());
        }
    }

    public record SettingsPacket(int entityId, String settingsJson) {
        static void encode(SettingsPacket packet, FriendlyByteBuf buffer) {
            buffer.writeVarInt(packet.entityId);
            // The same 65536 limit is used in decode; the two must match.
            buffer.writeUtf(packet.settingsJson, 65536);
        }

        static SettingsPacket decode(FriendlyByteBuf buffer) {
            return new SettingsPacket(buffer.readVarInt(), buffer.readUtf(65536));
        }

        /**
         * enqueueWork defers delivery to the main thread, and the packet is marked handled right
         * away.
         */
        static void handle(SettingsPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> NpcModelNetwork.invokeClient("receiveSettings",
                    new Class<?>[] {int.class, String.class}, packet.entityId, packet.settingsJson));
            context.setPacketHandled(true);
        }
    }

    private record RequestAssetListPacket() {
        static void encode(RequestAssetListPacket packet, FriendlyByteBuf buffer) {
        }

        static RequestAssetListPacket decode(FriendlyByteBuf buffer) {
            return new RequestAssetListPacket();
        }

        static void handle(RequestAssetListPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                // A null sender means no player is attached, and the request is ignored.
                ServerPlayer player = context.getSender();
                if (player == null || !LIST_REQUESTS.tryAcquire(player.getUUID(), 1)) {
                    return;
                }
                MinecraftServer server = player.getServer();
                UUID playerId = player.getUUID();
                // The listing runs on the IO executor, and the reply is queued back onto the
                // server thread. The player is looked up by UUID there, because they may have left
                // in the meantime.
                if (server != null) BoundedServerIo.execute(() -> {
                    List<String> entries = NpcModelAssetStore.list();
                    server.execute(() -> {
                        ServerPlayer live = server.getPlayerList().getPlayer(playerId);
                        if (live != null) CHANNEL.send(live, new AssetListPacket(entries));
                    });
                });
            });
            context.setPacketHandled(true);
        }
    }

    private record AssetListPacket(List<String> entries) {
        AssetListPacket {
            // Turns null into an empty list and makes an immutable copy. List.copyOf throws on
            // null elements.
            entries = entries == null ? List.of() : List.copyOf(entries);
        }

        static void encode(AssetListPacket packet, FriendlyByteBuf buffer) {
            // Truncates silently, so 3000 entries encode as the first 2048. Each entry must fit in
            // 512 characters.
            int count = Math.min(MAX_LIST_ENTRIES, packet.entries.size());
            buffer.writeVarInt(count);
            for (int index = 0; index < count; index++) {
                buffer.writeUtf(packet.entries.get(index), 512);
            }
        }

        static AssetListPacket decode(FriendlyByteBuf buffer) {
            int count = buffer.readVarInt();
            // The count is checked before allocating, so a hostile count cannot size the
            // ArrayList.
            if (count < 0 || count > MAX_LIST_ENTRIES) {
                throw new IllegalArgumentException("Invalid NPC model asset list size: " + count);
            }
            List<String> entries = new ArrayList<>(count);
            for (int index = 0; index < count; index++) {
                entries.add(buffer.readUtf(512));
            }
            return new AssetListPacket(entries);
        }

        static void handle(AssetListPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> NpcModelNetwork.invokeClient("receiveAssetList",
                    new Class<?>[] {List.class}, packet.entries));
            context.setPacketHandled(true);
        }
    }

    private record RequestAssetDataPacket(String path) {
        RequestAssetDataPacket {
            // Trimming and the null-to-empty rule apply both when constructing and when decoding.
            path = path == null ? "" : path.trim();
        }

        static void encode(RequestAssetDataPacket packet, FriendlyByteBuf buffer) {
            buffer.writeUtf(packet.path, 512);
        }

        static RequestAssetDataPacket decode(FriendlyByteBuf buffer) {
            return new RequestAssetDataPacket(buffer.readUtf(512));
        }

        /**
         * The checks run in a fixed order, each with its own retry delay: sender, path validity
         * (30 s), burst limiter and request budget (750 ms), file size (30 s), byte budget (5 s),
         * and IO scheduling (1 s). A charge taken by an earlier step is kept even when a later
         * step refuses.
         */
        static void handle(RequestAssetDataPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer player = context.getSender();
                if (player == null) {
                    return;
                }
                if (!NpcModelAssetStore.isServerPath(packet.path)) {
                    sendAssetUnavailable(player, packet.path, 30_000);
                    return;
                }
                // Because of short-circuiting, DATA_REQUESTS is charged only when allowBurst has
                // already allowed the request.
                if (!ServerRequestLimiter.allowBurst(player, "npc-model-asset-data", 24, 500L)
                        || !DATA_REQUESTS.tryAcquire(player.getUUID(), 1)) {
                    // Throttled requests get a short retry delay instead of a permanent failure.
                    sendAssetUnavailable(player, packet.path, 750);
                    return;
                }
                long bytes;
                try {
                    // This size lookup runs on the server thread inside enqueueWork; only the full
                    // load is moved off-thread.
                    bytes = NpcModelAssetStore.fileSize(packet.path);
                } catch (IOException exception) {
                    sendAssetUnavailable(player, packet.path, 30_000);
                    return;
                }
                if (!DATA_BYTES.tryAcquire(player.getUUID(), bytes)) {
                    sendAssetUnavailable(player, packet.path, 5_000);
                    return;
                }
                MinecraftServer server = player.getServer();
                UUID playerId = player.getUUID();
                // Scheduling is refused either when no server is available or when
                // BoundedServerIo.execute returns false. In both cases the client gets a 1 s
                // retry.
                if (server == null || !BoundedServerIo.execute(() -> loadAsset(server, playerId, packet.path))) {
                    sendAssetUnavailable(player, packet.path, 1_000);
                }
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Runs on the IO executor. Both outcomes are sent from the server thread through
     * server.execute, using the player looked up again by UUID.
     */
    private static void loadAsset(MinecraftServer server, UUID playerId, String path) {
        final String json;
        try {
            json = NpcModelAssetStore.load(path);
        } catch (IOException exception) {
            // The error is only logged on the server; the client is told to retry later.
            LorvifenGameEditorMod.log("NPC model asset load rejected for " + path + ": " + exception.getMessage());
            server.execute(() -> {
                ServerPlayer live = server.getPlayerList().getPlayer(playerId);
                // live is null when the player has left; sendAssetUnavailable then does nothing.
                sendAssetUnavailable(live, path, 30_000);
            });
            return;
        }
        server.execute(() -> {
            ServerPlayer live = server.getPlayerList().getPlayer(playerId);
            if (live != null) CHANNEL.send(live, new AssetDataPacket(path, json));
        });
    }

    private record AssetDataPacket(String path, String json) {
        static void encode(AssetDataPacket packet, FriendlyByteBuf buffer) {
            buffer.writeUtf(packet.path, 512);
            // The JSON limit is 512 * 1024 = 524,288 characters. A longer asset cannot be written
            // into this packet.
            buffer.writeUtf(packet.json, 512 * 1024);
        }

        static AssetDataPacket decode(FriendlyByteBuf buffer) {
            return new AssetDataPacket(buffer.readUtf(512), buffer.readUtf(512 * 1024));
        }

        static void handle(AssetDataPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> NpcModelNetwork.invokeClient("receiveAssetData",
                    new Class<?>[] {String.class, String.class}, packet.path, packet.json));
            context.setPacketHandled(true);
        }
    }

    /**
     * A null player, for example one who has disconnected, is ignored.
     */
    private static void sendAssetUnavailable(ServerPlayer player, String path, int retryAfterMs) {
        if (player != null) {
            CHANNEL.send(player, new AssetUnavailablePacket(path, retryAfterMs));
        }
    }

    private record AssetUnavailablePacket(String path, int retryAfterMs) {
        private AssetUnavailablePacket {
            path = path == null ? "" : path.trim();
            // Bounded to 250..60000 ms, so 100 becomes 250 and 90000 becomes 60000. Decoding goes
            // through this constructor, so received values are bounded as well.
            retryAfterMs = Math.max(250, Math.min(60_000, retryAfterMs));
        }

        private static void encode(AssetUnavailablePacket packet, FriendlyByteBuf buffer) {
            buffer.writeUtf(packet.path, 512);
            buffer.writeVarInt(packet.retryAfterMs);
        }

        private static AssetUnavailablePacket decode(FriendlyByteBuf buffer) {
            return new AssetUnavailablePacket(buffer.readUtf(512), buffer.readVarInt());
        }

        private static void handle(AssetUnavailablePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> NpcModelNetwork.invokeClient("receiveAssetUnavailable",
                    new Class<?>[] {String.class, int.class}, packet.path, packet.retryAfterMs));
            context.setPacketHandled(true);
        }
    }

    public record PlayPacket(int entityId, String provider, String animation, String playback,
                             double speed, int durationTicks, long startGameTime) {
        /**
         * Every construction path — playAnimation, decode and ActiveAnimation.packet — passes
         * through these clamps, so the values on both sides come from the same rules. A negative
         * start time becomes 0.
         */
        public PlayPacket {
            NpcAnimationBinding request = NpcAnimationBinding.of(provider, animation, playback, "fixed");
            request.speedMultiplier = speed;
            request.clamp();
            provider = request.provider;
            animation = request.clip;
            playback = request.playback;
            speed = request.speedMultiplier;
            durationTicks = Math.max(1, Math.min(600, durationTicks));
            startGameTime = Math.max(0L, startGameTime);
        }

        /**
         * Write order must mirror decode exactly. Each string must fit its character limit (32,
         * 256, 24), or the write fails.
         */
        static void encode(PlayPacket packet, FriendlyByteBuf buffer) {
            buffer.writeVarInt(packet.entityId);
            buffer.writeUtf(packet.provider, 32);
            buffer.writeUtf(packet.animation, 256);
            buffer.writeUtf(packet.playback, 24);
            buffer.writeDouble(packet.speed);
            buffer.writeVarInt(packet.durationTicks);
            buffer.writeLong(packet.startGameTime);
        }

        static PlayPacket decode(FriendlyByteBuf buffer) {
            return new PlayPacket(buffer.readVarInt(), buffer.readUtf(32), buffer.readUtf(256),
                    buffer.readUtf(24), buffer.readDouble(), buffer.readVarInt(), buffer.readLong());
        }

        static void handle(PlayPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            // Logged on arrival, before the work is queued, so diagnostics show receipt even if
            // the later reflective dispatch fails.
            NpcAnimationDiagnostics.log("CLIENT_PACKET", NpcModelNetwork.describe(packet));
            context.enqueueWork(() -> NpcModelNetwork.invokeClient("receivePlay", new Class<?>[] {
                    int.class, String.class, String.class, String.class, double.class,
                    int.class, long.class
            }, packet.entityId, packet.provider, packet.animation, packet.playback,
                    packet.speed, packet.durationTicks, packet.startGameTime));
            context.setPacketHandled(true);
        }
    }

    /** Carries the client's known animation names to the server, with bounded list sizes. */
    private record SyncClientAnimationCatalogPacket(List<String> playerAnimator, List<String> betterCombat) {
        /**
         * The compact constructor also runs on decode, so the server reapplies the same filtering
         * to what it receives.
         */
        private SyncClientAnimationCatalogPacket {
            playerAnimator = boundedAnimationList(playerAnimator);
            betterCombat = boundedAnimationList(betterCombat);
        }

        private static void encode(SyncClientAnimationCatalogPacket packet, FriendlyByteBuf buffer) {
            encodeAnimationList(buffer, packet.playerAnimator);
            encodeAnimationList(buffer, packet.betterCombat);
        }

        private static SyncClientAnimationCatalogPacket decode(FriendlyByteBuf buffer) {
            return new SyncClientAnimationCatalogPacket(decodeAnimationList(buffer), decodeAnimationList(buffer));
        }

        private static void handle(SyncClientAnimationCatalogPacket packet,
                                   Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> {
                ServerPlayer player = context.getSender();
                // An update refused by the limiter is dropped, not deferred, and the stored
                // catalog stays as it was.
                if (ServerRequestLimiter.allow(player, "npc-animation-catalog", 2_000L)) {
                    NpcClientAnimationCatalogStore.replace(player, packet.playerAnimator, packet.betterCombat);
                }
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Nulls and blank entries are dropped, and the rest are trimmed and cut to 96 characters. For
     * example, " run " becomes "run" and a 120-character name keeps its first 96. Collection stops
     * at 2048 results.
     */
    private static List<String> boundedAnimationList(List<String> values) {
        if (values == null || values.isEmpty()) {
            return List.of();
        }
        List<String> result = new ArrayList<>(Math.min(values.size(), 2048));
        for (String value : values) {
            String clean = value == null ? "" : value.trim();
            if (!clean.isBlank()) {
                result.add(clean.substring(0, Math.min(clean.length(), 96)));
            }
            // The check comes after adding, so the list stops at exactly 2048 entries.
            if (result.size() >= 2048) {
                break;
            }
        }
        return List.copyOf(result);
    }

    private static void encodeAnimationList(FriendlyByteBuf buffer, List<String> values) {
        // The size is written uncapped. This relies on the list having passed through
        // boundedAnimationList, whose 2048 bound matches decodeAnimationList.
        buffer.writeVarInt(values.size());
        for (String value : values) {
            buffer.writeUtf(value, 96);
        }
    }

    private static List<String> decodeAnimationList(FriendlyByteBuf buffer) {
        int count = buffer.readVarInt();
        // The count is validated before allocating. A larger count makes decode throw instead of
        // reading.
        if (count < 0 || count > 2048) {
            throw new IllegalArgumentException("Invalid client animation catalog size: " + count);
        }
        List<String> result = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            result.add(buffer.readUtf(96));
        }
        return List.copyOf(result);
    }

    /**
     * Expiry is checked lazily, only when this lookup runs; otherwise an entry stays until the
     * next playAnimation replaces it or the entity is collected.
     */
    private static ActiveAnimation activeAnimation(LivingEntity npc) {
        synchronized (ACTIVE_ANIMATIONS) {
            ActiveAnimation active = ACTIVE_ANIMATIONS.get(npc);
            // The test is strictly greater. With start 100 and duration 40, the end is 140: at
            // tick 140 the clip is still active, and at 141 it is removed.
            if (active != null && npc.level().getGameTime() > active.endGameTime()) {
                NpcAnimationDiagnostics.log("SERVER_ACTIVE_EXPIRE", "entityId=" + npc.getId() + " uuid="
                        + npc.getUUID() + " clip=" + active.animation() + " serverGameTime="
                        + npc.level().getGameTime() + " endGameTime=" + active.endGameTime());
                ACTIVE_ANIMATIONS.remove(npc);
                return null;
            }
            return active;
        }
    }

    /**
     * Keeps every PlayPacket field except the entity id, which is supplied again when the packet
     * is rebuilt.
     */
    private record ActiveAnimation(String provider, String animation, String playback, double speed,
                                   int durationTicks, long startGameTime) {
        private static ActiveAnimation from(PlayPacket packet) {
            return new ActiveAnimation(packet.provider, packet.animation, packet.playback,
                    packet.speed, packet.durationTicks, packet.startGameTime);
        }

        private long endGameTime() {
            return startGameTime + durationTicks;
        }

        private PlayPacket packet(int entityId) {
            return new PlayPacket(entityId, provider, animation, playback,
                    speed, durationTicks, startGameTime);
        }
    }

    /**
     * Builds the key=value text shared by all play-related diagnostic log lines.
     */
    private static String describe(PlayPacket packet) {
        return "entityId=" + packet.entityId
                + " provider=" + packet.provider
                + " clip=" + packet.animation
                + " playback=" + packet.playback
                + " speed=" + packet.speed
                + " duration=" + packet.durationTicks
                + " serverStart=" + packet.startGameTime;
    }
}
