/*
 * Serves a texture catalog, full texture images and thumbnails from the server to clients over one
 * versioned channel with seven message types. The client sends a page, texture or thumbnail
 * request, and the server handles it on its main thread. Each request is charged against
 * per-player budgets. Page requests are answered at once. Texture and thumbnail requests read the
 * image on a bounded IO executor, then hop back to the server thread to send it in chunks of at
 * most CHUNK_BYTES, or send a failure with a retry delay. Client-bound messages reach static
 * methods of a client class that is looked up by name through reflection. Every packet constructor
 * clamps or trims its fields, so values are bounded whether a packet is built locally or decoded.
 */
package net.lorvifen.gameeditor.asset;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import net.lorvifen.gameeditor.LorvifenGameEditorMod;
import net.lorvifen.gameeditor.fabricnet.LorvifenNetworkDirection;
import net.lorvifen.gameeditor.fabricnet.LorvifenNetworkRegistry;
import net.lorvifen.gameeditor.fabricnet.LorvifenPlayerPackets;
import net.lorvifen.gameeditor.fabricnet.NetworkEvent;
import net.lorvifen.gameeditor.fabricnet.simple.LorvifenNetChannel;
import net.lorvifen.gameeditor.network.BoundedServerIo;
import net.lorvifen.gameeditor.network.ServerRequestBudget;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class DrmAssetNetwork {
    /**
     * Offered as the channel version and compared by both acceptance checks of CHANNEL, so a peer
     * reporting any other string is refused.
     */
    private static final String PROTOCOL = "6";
    /**
     * Read and write cap for each encoded filter string in page requests and replies.
     */
    private static final int MAX_FILTER_CHARS = 32768;
    /**
     * Each facet string is written and read with this character cap.
     */
    private static final int MAX_FACET_CHARS = 128;
    /**
     * Facet lists keep at most this many distinct, non-blank values.
     */
    private static final int MAX_FACET_ENTRIES = 256;
    /**
     * Upper bound for the requested offset and for the reported total; larger values are clamped
     * when a page packet is built and rejected when a reply is decoded.
     */
    private static final int MAX_CATALOG_OFFSET = 1_000_000;
    /**
     * Largest slice of PNG bytes per chunk packet, also passed to readByteArray when decoding
     * chunks so both sides use one limit; a 50,000-byte PNG becomes chunks of 24,576, 24,576 and
     * 848 bytes.
     */
    public static final int CHUNK_BYTES = 24 * 1024;
    /**
     * Retry delay sent when a budget is exhausted or the IO executor refuses work; read errors use
     * five minutes instead.
     */
    private static final long RETRY_AFTER_MILLIS = 2_000L;
    /**
     * Per-player budgets keyed by UUID. The page budget is charged the clamped limit, the request
     * budgets one unit per request, and the byte budgets the file size on disk before any read
     * happens. Each is built from a duration given in nanoseconds plus three further numbers
     * interpreted by ServerRequestBudget.
     */
    private static final ServerRequestBudget PAGE_REQUESTS = new ServerRequestBudget(
        TimeUnit.SECONDS.toNanos(5L), 12, 240L, 2048);
    private static final ServerRequestBudget TEXTURE_REQUESTS = new ServerRequestBudget(
        TimeUnit.SECONDS.toNanos(10L), 24, 24L, 2048);
    private static final ServerRequestBudget TEXTURE_BYTES = new ServerRequestBudget(
        TimeUnit.SECONDS.toNanos(10L), 24, 33554432L, 2048);
    private static final ServerRequestBudget THUMBNAIL_REQUESTS = new ServerRequestBudget(
        TimeUnit.SECONDS.toNanos(10L), 24, 24L, 2048);
    private static final ServerRequestBudget THUMBNAIL_SOURCE_BYTES = new ServerRequestBudget(
        TimeUnit.SECONDS.toNanos(10L), 24, 33554432L, 2048);
    /**
     * Keyed by method name alone, so the parameter types given on the first call for a name decide
     * which overload is cached.
     */
    private static final Map<String, Method> CLIENT_METHODS = new ConcurrentHashMap<>();
    /**
     * Resolved lazily the first time a client-bound packet is handled, then reused.
     */
    private static Class<?> clientClass;

    /**
     * Each side offers PROTOCOL as its version and accepts the other only when the strings are
     * equal.
     */
    private static final LorvifenNetChannel CHANNEL = LorvifenNetworkRegistry.newLorvifenNetChannel(Identifier.fromNamespaceAndPath("lorvifen_rpg_maker", "texture_assets"), () -> PROTOCOL, PROTOCOL::equals, PROTOCOL::equals);
    /**
     * Next message id; ids follow the order of the registerMessage calls, so reordering them
     * changes the id each message type uses on the wire.
     */
    private static int packetId;
    private static boolean registered;

    private DrmAssetNetwork() {
    }

    /**
     * Synchronized and guarded by registered, so a second call neither registers twice nor
     * advances packetId. The seven messages get ids 0 to 6 in the listed order, each tagged with
     * the side it travels toward.
     */
    public static synchronized void register() {
        if (registered) {
            return;
        }
        registered = true;
        CHANNEL.registerMessage(packetId++, RequestTexturePagePacket.class, RequestTexturePagePacket::encode, RequestTexturePagePacket::decode, RequestTexturePagePacket::handle, Optional.of(LorvifenNetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(packetId++, TexturePagePacket.class, TexturePagePacket::encode, TexturePagePacket::decode, TexturePagePacket::handle, Optional.of(LorvifenNetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(packetId++, RequestTexturePacket.class, RequestTexturePacket::encode, RequestTexturePacket::decode, RequestTexturePacket::handle, Optional.of(LorvifenNetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(packetId++, TextureChunkPacket.class, TextureChunkPacket::encode, TextureChunkPacket::decode, TextureChunkPacket::handle, Optional.of(LorvifenNetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(packetId++, TextureFailurePacket.class, TextureFailurePacket::encode, TextureFailurePacket::decode, TextureFailurePacket::handle, Optional.of(LorvifenNetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(packetId++, RequestThumbnailPacket.class, RequestThumbnailPacket::encode, RequestThumbnailPacket::decode, RequestThumbnailPacket::handle, Optional.of(LorvifenNetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(packetId++, ThumbnailChunkPacket.class, ThumbnailChunkPacket::encode, ThumbnailChunkPacket::decode, ThumbnailChunkPacket::handle, Optional.of(LorvifenNetworkDirection.PLAY_TO_CLIENT));
    }

    /**
     * Unfiltered form: no GUI-only restriction and empty namespace and folder filters.
     */
    public static void requestTexturePage(String query, int offset, int limit) {
        requestTexturePage(query, false, "", "", offset, limit);
    }

    /**
     * Runs on the client; all clamping happens in the packet constructor, so an out-of-range
     * offset or limit is sent already corrected.
     */
    public static void requestTexturePage(String query,
                                          boolean guiTexturesOnly,
                                          String namespaceFilter,
                                          String parentFolderFilter,
                                          int offset,
                                          int limit) {
        CHANNEL.sendToServer(new RequestTexturePagePacket(
            query,
            guiTexturesOnly,
            namespaceFilter,
            parentFolderFilter,
            offset,
            limit));
    }

    /**
     * Normalizes the configured id through the store and sends nothing when the result is blank.
     */
    public static void requestTexture(String configured) {
        String id = DrmTextureAssetStore.normalizeId(configured);
        if (!id.isBlank()) {
            CHANNEL.sendToServer(new RequestTexturePacket(id));
        }
    }

    /**
     * Same gate as requestTexture; the server answers with thumbnail chunks or with a failure
     * flagged as a thumbnail.
     */
    public static void requestThumbnail(String configured) {
        String id = DrmTextureAssetStore.normalizeId(configured);
        if (!id.isBlank()) {
            CHANNEL.sendToServer(new RequestThumbnailPacket(id));
        }
    }

    // Calls a static method of the client entry class by name, caching the lookups.
    private static void client(String methodName, Class<?>[] types, Object... values) {
        // Any throwable is logged and swallowed, so the packet still counts as handled. This
        // covers a missing class, a missing method, or an exception from the target, which invoke
        // wraps.
        try {
            Class<?> client = clientClass;
            if (client == null) {
                // Looked up by name at run time, so this class has no compile-time reference to
                // the client class.
                client = Class.forName("net.lorvifen.gameeditor.client.LorvifenGameEditorClient");
                clientClass = client;
            }
            // A cache hit skips getMethod; the boxed varargs values are unboxed by invoke to match
            // primitive parameters.
            Method method = CLIENT_METHODS.get(methodName);
            if (method == null) {
                method = client.getMethod(methodName, types);
                CLIENT_METHODS.put(methodName, method);
            }
            // Null receiver because the target methods are static.
            method.invoke(null, values);
        } catch (Throwable throwable) {
            LorvifenGameEditorMod.log("DRM texture client dispatch failed for "
                + methodName + ": " + throwable.getClass().getSimpleName()
                + ": " + throwable.getMessage());
        }
    }

    /**
     * Null becomes empty, whitespace is trimmed, then anything past maxChars is cut: safe("
     * abcdef ", 4) returns "abcd".
     */
    private static String safe(String value, int maxChars) {
        String clean = value == null ? "" : value.trim();
        return clean.length() <= maxChars ? clean : clean.substring(0, maxChars);
    }

    /**
     * Client-to-server catalog query; the constructor bounds every field, whether it is called by
     * the sending client or by decode on the server.
     */
    private static final class RequestTexturePagePacket {
        private final String query;
        private final boolean guiTexturesOnly;
        private final String namespaceFilter;
        private final String parentFolderFilter;
        private final int offset;
        private final int limit;

        private RequestTexturePagePacket(String query,
                                         boolean guiTexturesOnly,
                                         String namespaceFilter,
                                         String parentFolderFilter,
                                         int offset,
                                         int limit) {
            // Trimmed and cut to 96 chars before lowercasing, matching the 96-char cap used by
            // encode and decode.
            this.query = safe(query, 96).toLowerCase(Locale.ROOT);
            this.guiTexturesOnly = guiTexturesOnly;
            // Filters pass through canonicalize twice: when built on the client and again when
            // decoded on the server.
            this.namespaceFilter = DrmAssetFilterCodec.canonicalize(namespaceFilter);
            this.parentFolderFilter = DrmAssetFilterCodec.canonicalize(parentFolderFilter);
            // Offset is clamped to 0..1,000,000 and limit to 1..20. An offset of -5 becomes 0, a
            // limit of 0 becomes 1, and a limit of 50 becomes 20.
            this.offset = Math.max(0, Math.min(MAX_CATALOG_OFFSET, offset));
            this.limit = Math.max(1, Math.min(20, limit));
        }

        /**
         * Field order here is the wire format; decode reads in the same order.
         */
        private static void encode(RequestTexturePagePacket packet, FriendlyByteBuf buffer) {
            buffer.writeUtf(packet.query, 96);
            buffer.writeBoolean(packet.guiTexturesOnly);
            buffer.writeUtf(packet.namespaceFilter, MAX_FILTER_CHARS);
            buffer.writeUtf(packet.parentFolderFilter, MAX_FILTER_CHARS);
            buffer.writeInt(packet.offset);
            buffer.writeInt(packet.limit);
        }

        /**
         * Reads fields in the order encode wrote them; the constructor then reapplies every clamp,
         * so decoded values end up in range.
         */
        private static RequestTexturePagePacket decode(FriendlyByteBuf buffer) {
            return new RequestTexturePagePacket(
                buffer.readUtf(96),
                buffer.readBoolean(),
                buffer.readUtf(MAX_FILTER_CHARS),
                buffer.readUtf(MAX_FILTER_CHARS),
                buffer.readInt(),
                buffer.readInt());
        }

        /**
         * Server side: the work runs as a queued main-thread task, and the sender is read inside
         * that task.
         */
        private static void handle(RequestTexturePagePacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> {
                ServerPlayer player = context.getSender();
                // A request with no sender or over the page budget is dropped without a reply. The
                // budget is charged the clamped limit, so asking for 20 entries costs 20 units and
                // asking for 1 costs 1.
                if (player == null || !PAGE_REQUESTS.tryAcquire(player.getUUID(), packet.limit)) {
                    return;
                }
                // The reply takes query, offset, limit and total from the store's page, while the
                // GUI flag and filters are echoed from the request.
                DrmTextureAssetStore.CatalogPage page = DrmTextureAssetStore.page(
                    packet.query,
                    packet.guiTexturesOnly,
                    packet.namespaceFilter,
                    packet.parentFolderFilter,
                    packet.offset,
                    packet.limit);
                // The reply goes only to the requesting player.
                CHANNEL.send(LorvifenPlayerPackets.PLAYER.with(() -> player),
                    new TexturePagePacket(
                        page.query(),
                        packet.guiTexturesOnly,
                        packet.namespaceFilter,
                        packet.parentFolderFilter,
                        page.offset(),
                        page.limit(),
                        page.total(),
                        page.entries(),
                        page.namespaces(),
                        page.parentFolders()));
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Server-to-client catalog page; the constructor applies the request's clamps and also bounds
     * the entry and facet lists.
     */
    private static final class TexturePagePacket {
        private final String query;
        private final boolean guiTexturesOnly;
        private final String namespaceFilter;
        private final String parentFolderFilter;
        private final int offset;
        private final int limit;
        private final int total;
        private final List<String> entries;
        private final List<String> namespaces;
        private final List<String> parentFolders;

        private TexturePagePacket(String query,
                                  boolean guiTexturesOnly,
                                  String namespaceFilter,
                                  String parentFolderFilter,
                                  int offset,
                                  int limit,
                                  int total,
                                  List<String> entries,
                                  List<String> namespaces,
                                  List<String> parentFolders) {
            this.query = safe(query, 96).toLowerCase(Locale.ROOT);
            this.guiTexturesOnly = guiTexturesOnly;
            this.namespaceFilter = DrmAssetFilterCodec.canonicalize(namespaceFilter);
            this.parentFolderFilter = DrmAssetFilterCodec.canonicalize(parentFolderFilter);
            this.offset = Math.max(0, Math.min(MAX_CATALOG_OFFSET, offset));
            this.limit = Math.max(1, Math.min(20, limit));
            // Total is clamped to 0..1,000,000, the same range the decoder enforces.
            this.total = Math.max(0, Math.min(MAX_CATALOG_OFFSET, total));
            // A null list becomes empty, and at most limit entries are kept in an immutable copy,
            // so 30 entries with limit 20 keep the first 20.
            List<String> source = entries == null ? List.of() : entries;
            this.entries = List.copyOf(source.subList(0, Math.min(this.limit, source.size())));
            // Facet lists are normalized, de-duplicated and capped at 256 entries.
            this.namespaces = boundedFacets(namespaces);
            this.parentFolders = boundedFacets(parentFolders);
        }

        private static void encode(TexturePagePacket packet, FriendlyByteBuf buffer) {
            buffer.writeUtf(packet.query, 96);
            buffer.writeBoolean(packet.guiTexturesOnly);
            buffer.writeUtf(packet.namespaceFilter, MAX_FILTER_CHARS);
            buffer.writeUtf(packet.parentFolderFilter, MAX_FILTER_CHARS);
            buffer.writeInt(packet.offset);
            buffer.writeInt(packet.limit);
            buffer.writeInt(packet.total);
            // The constructor already holds entries at or below limit, which is at most 20; this
            // cap keeps the written count inside the range decode accepts. Each entry is trimmed
            // and cut to 512 chars, so it fits writeUtf's 512 cap.
            int count = Math.min(20, packet.entries.size());
            buffer.writeInt(count);
            for (int i = 0; i < count; i++) {
                buffer.writeUtf(safe(packet.entries.get(i), 512), 512);
            }
            writeFacetList(buffer, packet.namespaces);
            writeFacetList(buffer, packet.parentFolders);
        }

        /**
         * Unlike the request decoder, this one rejects out-of-range numbers instead of clamping
         * them.
         */
        private static TexturePagePacket decode(FriendlyByteBuf buffer) {
            String query = buffer.readUtf(96);
            boolean guiTexturesOnly = buffer.readBoolean();
            String namespaceFilter = buffer.readUtf(MAX_FILTER_CHARS);
            String parentFolderFilter = buffer.readUtf(MAX_FILTER_CHARS);
            int offset = buffer.readInt();
            int limit = buffer.readInt();
            int total = buffer.readInt();
            int count = buffer.readInt();
            // All checks run before the entry list is sized or read, so the allocation stays at 20
            // entries or fewer. The count must also not exceed the limit the sender declared.
            if (offset < 0 || offset > MAX_CATALOG_OFFSET
                    || limit < 1 || limit > 20
                    || total < 0 || total > MAX_CATALOG_OFFSET
                    || count < 0 || count > limit) {
                throw new IllegalArgumentException("invalid DRM texture page");
            }
            List<String> entries = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                entries.add(buffer.readUtf(512));
            }
            // The two facet lists are read in the order encode wrote them: namespaces first, then
            // parent folders.
            return new TexturePagePacket(
                query,
                guiTexturesOnly,
                namespaceFilter,
                parentFolderFilter,
                offset,
                limit,
                total,
                entries,
                readFacetList(buffer),
                readFacetList(buffer));
        }

        /**
         * Client side: on the main thread the ten fields are passed to receiveDrmTextureAssetPage.
         * The class array must match that method's parameters exactly; otherwise the lookup fails
         * and is only logged.
         */
        private static void handle(TexturePagePacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> client("receiveDrmTextureAssetPage",
                new Class<?>[]{String.class, boolean.class, String.class, String.class,
                    int.class, int.class,
                    int.class, List.class, List.class, List.class},
                packet.query,
                packet.guiTexturesOnly,
                packet.namespaceFilter,
                packet.parentFolderFilter,
                packet.offset,
                packet.limit,
                packet.total,
                packet.entries,
                packet.namespaces,
                packet.parentFolders));
            context.setPacketHandled(true);
        }
    }

    /**
     * Normalizes each value and skips blanks and repeats; the first occurrence wins and order is
     * kept. Stops after 256 distinct values, and null input gives an empty immutable list. For
     * ["a", "", "a", "b"], where normalization leaves the values unchanged, the result is ["a",
     * "b"].
     */
    private static List<String> boundedFacets(List<String> values) {
        List<String> bounded = new ArrayList<>();
        if (values != null) {
            for (String value : values) {
                String clean = DrmAssetFilterCodec.normalizeValue(value);
                // contains is a linear scan, but the list never grows past 256 entries.
                if (!clean.isBlank() && !bounded.contains(clean)) {
                    bounded.add(clean);
                    if (bounded.size() >= MAX_FACET_ENTRIES) {
                        break;
                    }
                }
            }
        }
        return List.copyOf(bounded);
    }

    /**
     * Writes a count followed by that many strings; bounding here first keeps the count within
     * what readFacetList accepts.
     */
    private static void writeFacetList(FriendlyByteBuf buffer, List<String> values) {
        List<String> bounded = boundedFacets(values);
        buffer.writeInt(bounded.size());
        for (String value : bounded) {
            buffer.writeUtf(value, MAX_FACET_CHARS);
        }
    }

    /**
     * Rejects a negative count or one above 256 before allocating. It then runs the values through
     * boundedFacets again, so the receiver holds normalized, distinct values whatever the sender
     * wrote.
     */
    private static List<String> readFacetList(FriendlyByteBuf buffer) {
        int count = buffer.readInt();
        if (count < 0 || count > MAX_FACET_ENTRIES) {
            throw new IllegalArgumentException("invalid DRM texture facet size: " + count);
        }
        List<String> values = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            values.add(buffer.readUtf(MAX_FACET_CHARS));
        }
        return boundedFacets(values);
    }

    /**
     * Client-to-server request for one full texture; the id is trimmed and cut to 512 chars to fit
     * the wire cap.
     */
    private static final class RequestTexturePacket {
        private final String id;

        private RequestTexturePacket(String id) {
            this.id = safe(id, 512);
        }

        private static void encode(RequestTexturePacket packet, FriendlyByteBuf buffer) {
            buffer.writeUtf(packet.id, 512);
        }

        private static RequestTexturePacket decode(FriendlyByteBuf buffer) {
            return new RequestTexturePacket(buffer.readUtf(512));
        }

        /**
         * Queued to the main thread; a null sender is passed through, and queueTexture treats it
         * as nothing to do.
         */
        private static void handle(RequestTexturePacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> queueTexture(context.getSender(), packet.id));
            context.setPacketHandled(true);
        }
    }

    /**
     * Steps run in a fixed order on the server thread: id check, request budget, size lookup, byte
     * budget, then hand-off to the IO executor. Invalid ids and missing players get no reply,
     * while each later refusal sends a texture failure. Nothing here gives back budget already
     * charged when a later step fails.
     */
    private static void queueTexture(ServerPlayer player, String configured) {
        if (player == null || !DrmTextureAssetStore.isTextureId(configured)) {
            return;
        }
        UUID playerId = player.getUUID();
        if (!TEXTURE_REQUESTS.tryAcquire(playerId, 1L)) {
            sendFailure(player, configured, false, RETRY_AFTER_MILLIS);
            return;
        }
        long expectedBytes;
        try {
            // The size is taken before any read so the byte budget can be charged up front; an
            // error here tells the client to wait five minutes.
            expectedBytes = DrmTextureAssetStore.fileSize(configured);
        } catch (IOException exception) {
            sendFailure(player, configured, false, TimeUnit.MINUTES.toMillis(5L));
            return;
        }
        // Charged with the on-disk size reported by the store, not the length of the bytes later
        // sent.
        if (!TEXTURE_BYTES.tryAcquire(playerId, expectedBytes)) {
            sendFailure(player, configured, false, RETRY_AFTER_MILLIS);
            return;
        }
        MinecraftServer server = player.getServer();
        // A missing server, or an executor that refuses the task, gets the short retry delay. When
        // the task is accepted, the reply comes later from loadTexture.
        if (server == null || !BoundedServerIo.execute(() -> loadTexture(server, playerId, configured))) {
            sendFailure(player, configured, false, RETRY_AFTER_MILLIS);
        }
    }

    /**
     * Runs on the IO executor. The read happens here, but each outcome is posted back with
     * server.execute, so packets go out from the server thread.
     */
    private static void loadTexture(MinecraftServer server, UUID playerId, String configured) {
        try {
            DrmTextureAssetStore.LoadedTexture loaded = DrmTextureAssetStore.load(configured);
            server.execute(() -> {
                // The player is looked up again by UUID because they may have left while the read
                // ran; if they are gone, nothing is sent.
                ServerPlayer player = server.getPlayerList().getPlayer(playerId);
                if (player != null) {
                    sendLoadedTexture(player, loaded);
                }
            });
        } catch (IOException exception) {
            server.execute(() -> {
                ServerPlayer player = server.getPlayerList().getPlayer(playerId);
                if (player != null) {
                    sendFailure(player, configured, false, TimeUnit.MINUTES.toMillis(5L));
                }
            });
        }
    }

    /**
     * Every chunk repeats the id, hash, total length, dimensions, index and count, so each packet
     * describes its own place in the transfer. Animation metadata rides only on chunk 0.
     */
    private static void sendLoadedTexture(ServerPlayer player, DrmTextureAssetStore.LoadedTexture loaded) {
        byte[] png = loaded.pngForTransfer();
        // Integer ceiling division, with Math.max keeping at least one chunk: an empty PNG still
        // sends one zero-byte chunk, and 50,000 bytes give 3.
        int chunks = Math.max(1, (png.length + CHUNK_BYTES - 1) / CHUNK_BYTES);
        for (int index = 0; index < chunks; index++) {
            int offset = index * CHUNK_BYTES;
            // The last chunk takes the remainder: for 50,000 bytes, chunk 2 starts at 49,152 and
            // is 848 bytes long.
            int length = Math.min(CHUNK_BYTES, png.length - offset);
            byte[] part = Arrays.copyOfRange(png, offset, offset + length);
            CHANNEL.send(LorvifenPlayerPackets.PLAYER.with(() -> player),
                new TextureChunkPacket(
                    loaded.id(),
                    loaded.sha256(),
                    png.length,
                    loaded.width(),
                    loaded.height(),
                    index,
                    chunks,
                    index == 0 ? loaded.animationMetadata() : "",
                    part));
        }
    }

    /**
     * A null player is ignored. The thumbnail flag tells the client which kind of request failed,
     * and the packet constructor clamps the delay.
     */
    private static void sendFailure(ServerPlayer player, String configured, boolean thumbnail, long retryAfterMillis) {
        if (player == null) {
            return;
        }
        CHANNEL.send(LorvifenPlayerPackets.PLAYER.with(() -> player),
            new TextureFailurePacket(configured, thumbnail, retryAfterMillis));
    }

    /**
     * Server-to-client slice of a full texture; numbers are carried as given, while strings are
     * trimmed and cut to their wire caps.
     */
    private static final class TextureChunkPacket {
        private final String id;
        private final String sha256;
        private final int totalBytes;
        private final int width;
        private final int height;
        private final int chunkIndex;
        private final int chunkCount;
        private final String animationMetadata;
        private final byte[] bytes;

        private TextureChunkPacket(String id,
                                   String sha256,
                                   int totalBytes,
                                   int width,
                                   int height,
                                   int chunkIndex,
                                   int chunkCount,
                                   String animationMetadata,
                                   byte[] bytes) {
            this.id = safe(id, 512);
            this.sha256 = safe(sha256, 64);
            this.totalBytes = totalBytes;
            this.width = width;
            this.height = height;
            this.chunkIndex = chunkIndex;
            this.chunkCount = chunkCount;
            // Cut to 16,384 chars to match its read and write cap; chunks after the first carry an
            // empty string.
            this.animationMetadata = safe(animationMetadata, 16_384);
            // A null array becomes an empty one, so encode always has something to write.
            this.bytes = bytes == null ? new byte[0] : bytes;
        }

        /**
         * Strings are written with the same caps the constructor enforced, so no value exceeds its
         * writeUtf limit.
         */
        private static void encode(TextureChunkPacket packet, FriendlyByteBuf buffer) {
            buffer.writeUtf(packet.id, 512);
            buffer.writeUtf(packet.sha256, 64);
            buffer.writeInt(packet.totalBytes);
            buffer.writeInt(packet.width);
            buffer.writeInt(packet.height);
            buffer.writeInt(packet.chunkIndex);
            buffer.writeInt(packet.chunkCount);
            buffer.writeUtf(packet.animationMetadata, 16_384);
            buffer.writeByteArray(packet.bytes);
        }

        /**
         * The byte array read is capped at CHUNK_BYTES, matching the largest slice the sender
         * cuts.
         */
        private static TextureChunkPacket decode(FriendlyByteBuf buffer) {
            return new TextureChunkPacket(
                buffer.readUtf(512),
                buffer.readUtf(64),
                buffer.readInt(),
                buffer.readInt(),
                buffer.readInt(),
                buffer.readInt(),
                buffer.readInt(),
                buffer.readUtf(16_384),
                buffer.readByteArray(CHUNK_BYTES));
        }

        /**
         * Client side: forwards the nine fields to receiveDrmTextureAssetChunk on the main thread.
         * This class keeps no per-transfer state, so the receiving method must collect and order
         * the chunks.
         */
        private static void handle(TextureChunkPacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> client("receiveDrmTextureAssetChunk",
                new Class<?>[]{String.class, String.class, int.class, int.class, int.class,
                    int.class, int.class, String.class, byte[].class},
                packet.id,
                packet.sha256,
                packet.totalBytes,
                packet.width,
                packet.height,
                packet.chunkIndex,
                packet.chunkCount,
                packet.animationMetadata,
                packet.bytes));
            context.setPacketHandled(true);
        }
    }

    /**
     * Tells the client that a texture or thumbnail request was refused and how long to wait before
     * asking again.
     */
    private static final class TextureFailurePacket {
        private final String id;
        private final boolean thumbnail;
        private final long retryAfterMillis;

        private TextureFailurePacket(String id, boolean thumbnail, long retryAfterMillis) {
            this.id = safe(id, 512);
            this.thumbnail = thumbnail;
            // The delay is clamped to 250 ms through 10 minutes, both when built and when decoded.
            // 2,000 stays 2,000, five minutes (300,000) stays, and 0 becomes 250.
            this.retryAfterMillis = Math.max(250L,
                Math.min(TimeUnit.MINUTES.toMillis(10L), retryAfterMillis));
        }

        private static void encode(TextureFailurePacket packet, FriendlyByteBuf buffer) {
            buffer.writeUtf(packet.id, 512);
            buffer.writeBoolean(packet.thumbnail);
            buffer.writeLong(packet.retryAfterMillis);
        }

        private static TextureFailurePacket decode(FriendlyByteBuf buffer) {
            return new TextureFailurePacket(buffer.readUtf(512), buffer.readBoolean(), buffer.readLong());
        }

        private static void handle(TextureFailurePacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> client("receiveDrmTextureAssetFailure",
                new Class<?>[]{String.class, boolean.class, long.class},
                packet.id,
                packet.thumbnail,
                packet.retryAfterMillis));
            context.setPacketHandled(true);
        }
    }

    /**
     * Client-to-server thumbnail request; the id gets the same 512-char bound as texture requests.
     */
    private static final class RequestThumbnailPacket {
        private final String id;

        private RequestThumbnailPacket(String id) {
            this.id = safe(id, 512);
        }

        private static void encode(RequestThumbnailPacket packet, FriendlyByteBuf buffer) {
            buffer.writeUtf(packet.id, 512);
        }

        private static RequestThumbnailPacket decode(FriendlyByteBuf buffer) {
            return new RequestThumbnailPacket(buffer.readUtf(512));
        }

        private static void handle(RequestThumbnailPacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> queueThumbnail(context.getSender(), packet.id));
            context.setPacketHandled(true);
        }
    }

    /**
     * Same gate sequence as queueTexture, but against the thumbnail budgets and with failures
     * flagged as thumbnail. The byte budget is charged with the source file's size, not the
     * thumbnail's.
     */
    private static void queueThumbnail(ServerPlayer player, String configured) {
        if (player == null || !DrmTextureAssetStore.isTextureId(configured)) {
            return;
        }
        UUID playerId = player.getUUID();
        if (!THUMBNAIL_REQUESTS.tryAcquire(playerId, 1L)) {
            sendFailure(player, configured, true, RETRY_AFTER_MILLIS);
            return;
        }
        long sourceBytes;
        try {
            sourceBytes = DrmTextureAssetStore.fileSize(configured);
        } catch (IOException exception) {
            sendFailure(player, configured, true, TimeUnit.MINUTES.toMillis(5L));
            return;
        }
        if (!THUMBNAIL_SOURCE_BYTES.tryAcquire(playerId, sourceBytes)) {
            sendFailure(player, configured, true, RETRY_AFTER_MILLIS);
            return;
        }
        MinecraftServer server = player.getServer();
        if (server == null || !BoundedServerIo.execute(() -> loadThumbnail(server, playerId, configured))) {
            sendFailure(player, configured, true, RETRY_AFTER_MILLIS);
        }
    }

    /**
     * Runs on the IO executor like loadTexture but asks the store for the thumbnail form; the send
     * is posted back to the server thread and skipped if the player has gone.
     */
    private static void loadThumbnail(MinecraftServer server, UUID playerId, String configured) {
        try {
            DrmTextureAssetStore.LoadedTexture loaded = DrmTextureAssetStore.loadThumbnail(configured);
            server.execute(() -> {
                ServerPlayer player = server.getPlayerList().getPlayer(playerId);
                if (player != null) {
                    sendLoadedThumbnail(player, loaded);
                }
            });
        } catch (IOException exception) {
            server.execute(() -> {
                ServerPlayer player = server.getPlayerList().getPlayer(playerId);
                if (player != null) {
                    sendFailure(player, configured, true, TimeUnit.MINUTES.toMillis(5L));
                }
            });
        }
    }

    /**
     * Same chunking as sendLoadedTexture without animation metadata: a 24,577-byte thumbnail
     * becomes chunks of 24,576 bytes and 1 byte.
     */
    private static void sendLoadedThumbnail(ServerPlayer player, DrmTextureAssetStore.LoadedTexture loaded) {
        byte[] png = loaded.pngForTransfer();
        int chunks = Math.max(1, (png.length + CHUNK_BYTES - 1) / CHUNK_BYTES);
        for (int index = 0; index < chunks; index++) {
            int offset = index * CHUNK_BYTES;
            int length = Math.min(CHUNK_BYTES, png.length - offset);
            byte[] part = Arrays.copyOfRange(png, offset, offset + length);
            CHANNEL.send(LorvifenPlayerPackets.PLAYER.with(() -> player),
                new ThumbnailChunkPacket(
                    loaded.id(),
                    loaded.sha256(),
                    png.length,
                    loaded.width(),
                    loaded.height(),
                    index,
                    chunks,
                    part));
        }
    }

    /**
     * Server-to-client slice of a thumbnail; the layout matches TextureChunkPacket without the
     * metadata string.
     */
    private static final class ThumbnailChunkPacket {
        private final String id;
        private final String sha256;
        private final int totalBytes;
        private final int width;
        private final int height;
        private final int chunkIndex;
        private final int chunkCount;
        private final byte[] bytes;

        private ThumbnailChunkPacket(String id,
                                      String sha256,
                                      int totalBytes,
                                      int width,
                                      int height,
                                      int chunkIndex,
                                      int chunkCount,
                                      byte[] bytes) {
            this.id = safe(id, 512);
            this.sha256 = safe(sha256, 64);
            this.totalBytes = totalBytes;
            this.width = width;
            this.height = height;
            this.chunkIndex = chunkIndex;
            this.chunkCount = chunkCount;
            this.bytes = bytes == null ? new byte[0] : bytes;
        }

        private static void encode(ThumbnailChunkPacket packet, FriendlyByteBuf buffer) {
            buffer.writeUtf(packet.id, 512);
            buffer.writeUtf(packet.sha256, 64);
            buffer.writeInt(packet.totalBytes);
            buffer.writeInt(packet.width);
            buffer.writeInt(packet.height);
            buffer.writeInt(packet.chunkIndex);
            buffer.writeInt(packet.chunkCount);
            buffer.writeByteArray(packet.bytes);
        }

        /**
         * The byte array read is capped at CHUNK_BYTES, as for texture chunks.
         */
        private static ThumbnailChunkPacket decode(FriendlyByteBuf buffer) {
            return new ThumbnailChunkPacket(
                buffer.readUtf(512),
                buffer.readUtf(64),
                buffer.readInt(),
                buffer.readInt(),
                buffer.readInt(),
                buffer.readInt(),
                buffer.readInt(),
                buffer.readByteArray(CHUNK_BYTES));
        }

        /**
         * Forwards the eight fields to receiveDrmTextureAssetThumbnailChunk on the client's main
         * thread; a lookup or call failure is only logged.
         */
        private static void handle(ThumbnailChunkPacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> client("receiveDrmTextureAssetThumbnailChunk",
                new Class<?>[]{String.class, String.class, int.class, int.class, int.class,
                    int.class, int.class, byte[].class},
                packet.id,
                packet.sha256,
                packet.totalBytes,
                packet.width,
                packet.height,
                packet.chunkIndex,
                packet.chunkCount,
                packet.bytes));
            context.setPacketHandled(true);
        }
    }
}
