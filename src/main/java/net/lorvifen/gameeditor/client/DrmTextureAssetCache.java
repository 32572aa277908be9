/*
 * Keeps the client's dynamically loaded textures, asset thumbnails and paged server catalog as
 * static state, all guarded by the class monitor. A texture lookup returns its identifier at once.
 * On a miss it either decodes a file from the game directory (no connection or integrated server)
 * or asks the server, whose replies arrive as fixed-size chunks through receiveChunk and
 * receiveThumbnailChunk. Completed byte arrays are checked against their hash and decoded on two
 * daemon decoder threads, then handed to the client thread, where registerDecoded or
 * registerThumbnail registers them with the texture manager and records their sizes. Request,
 * decode and backoff collections are bounded by evicting their eldest entries, and any failure or
 * invalidation clears the pending markers so a later lookup starts over. bootstrap must run once
 * to hook NPC rendering and to drop state on logout.
 */
package net.lorvifen.gameeditor.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.lorvifen.gameeditor.LorvifenEditorPaths;
import net.lorvifen.gameeditor.LorvifenGameEditorMod;
import net.lorvifen.gameeditor.LorvifenSafePaths;
import net.lorvifen.gameeditor.asset.DrmAssetFilterCodec;
import net.lorvifen.gameeditor.asset.DrmAssetNetwork;
import net.lorvifen.gameeditor.asset.DrmTextureAnimationMetadata;
import net.lorvifen.gameeditor.asset.DrmTextureAssetStore;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.common.NeoForge;

import noppes.npcs.entity.EntityNPCInterface;

/**
 * Every public entry point is synchronized on the class, so the collections below are only touched
 * under that lock; decoder threads come back in only through the synchronized failDecode or
 * through registerDecoded queued on the client thread.
 */
public final class DrmTextureAssetCache {
    /**
     * Ceiling on registered full textures; pruneTextures evicts the least recently looked-up ones
     * beyond 64.
     */
    private static final int MAX_CACHED_TEXTURES = 64;
    /**
     * Bounds both the pending request sets (through prunePendingRequests) and the decoder queue,
     * so at most 64 tasks wait besides the two running.
     */
    private static final int MAX_PENDING_REQUESTS = 64;
    private static final int MAX_FAILURE_BACKOFFS = 256;
    /**
     * Access-ordered: each get in texture() moves the id to the end, so the first key is the least
     * recently used one, which pruneTextures drops.
     */
    private static final Map<String, Identifier> TEXTURES = new LinkedHashMap<>(32, 0.75F, true);
    /**
     * Width and height per registered id; for animated textures this is one frame rather than the
     * whole image.
     */
    private static final Map<String, int[]> SIZES = new HashMap<>();
    /**
     * Animated entries, kept so synchronizeAnimation can seek them by id.
     */
    private static final Map<String, DrmAnimatedDynamicTexture> ANIMATED_TEXTURES = new HashMap<>();
    /**
     * Retry-after times in epoch milliseconds; lookups before that time return the identifier
     * without sending a new request.
     */
    private static final Map<String, Long> FAILED_UNTIL = new LinkedHashMap<>(16, 0.75F, true);
    private static final Map<String, Identifier> THUMBNAILS = new LinkedHashMap<>(32, 0.75F, true);
    private static final Map<String, int[]> THUMBNAIL_SIZES = new HashMap<>();
    /**
     * Partly received thumbnail downloads, replaced whenever a chunk arrives with a different
     * header.
     */
    private static final Map<String, Transfer> THUMBNAIL_TRANSFERS = new HashMap<>();
    /**
     * Insertion-ordered so prunePendingRequests drops the oldest pending thumbnail first.
     */
    private static final Set<String> THUMBNAIL_REQUESTED = new LinkedHashSet<>();
    private static final Set<String> THUMBNAIL_DECODING = new LinkedHashSet<>();
    private static final Map<String, Long> THUMBNAIL_FAILED_UNTIL = new LinkedHashMap<>(16, 0.75F, true);
    private static final int MAX_CACHED_THUMBNAILS = 64;
    /**
     * Partly received full-texture downloads keyed by normalized id.
     */
    private static final Map<String, Transfer> TRANSFERS = new HashMap<>();
    /**
     * Server catalog pages by full query key; once more than 64 are held, the least recently
     * accessed page is evicted on insert.
     */
    private static final Map<CatalogKey, CatalogPage> SERVER_PAGES = new LinkedHashMap<>(32, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<CatalogKey, CatalogPage> eldest) {
            return size() > 64;
        }
    };
    /**
     * Last known total per query scope (the key without offset and limit), used as the total of
     * placeholder pages while a page is loading.
     */
    private static final Map<CatalogScope, Integer> SERVER_TOTALS = new LinkedHashMap<>(16, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<CatalogScope, Integer> eldest) {
            return size() > 32;
        }
    };
    /**
     * Ids with an outstanding network request or local decode; insertion order lets
     * prunePendingRequests drop the oldest.
     */
    private static final Set<String> REQUESTED = new LinkedHashSet<>();
    /**
     * Ids being decoded or waiting for client-thread registration; registerDecoded discards an
     * image whose id has left this set meanwhile, which is how release, refresh and failures
     * cancel work in flight.
     */
    private static final Set<String> DECODING = new LinkedHashSet<>();
    /**
     * Two fixed daemon threads with a bounded queue; AbortPolicy makes execute throw when the
     * queue is full, and submitDecode turns that into false.
     */
    private static final ThreadPoolExecutor DECODER = new ThreadPoolExecutor(2, 2, 0L, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(MAX_PENDING_REQUESTS), runnable -> {
        Thread thread = new Thread(runnable, "drm-texture-decoder");
        thread.setDaemon(true);
        return thread;
    }, new ThreadPoolExecutor.AbortPolicy());
    /**
     * Caps on concurrent full-texture downloads, checked only when a new transfer would start.
     */
    private static final int MAX_ACTIVE_TRANSFERS = 8;
    private static final long MAX_ACTIVE_TRANSFER_BYTES = 32L * 1024L * 1024L;
    /**
     * Server-sourced textures are further capped by count and total pixels in pruneRemoteTextures.
     */
    private static final int MAX_REMOTE_TEXTURES = 32;
    private static final long MAX_REMOTE_PIXELS = 64L * 1024L * 1024L;
    /**
     * Ids of registered textures that came from the server, in registration order; clearRemote
     * releases exactly these.
     */
    private static final Set<String> REMOTE_TEXTURES = new LinkedHashSet<>();
    /**
     * Ids seen in server catalog pages; thumbnail() serves only these.
     */
    private static final Set<String> REMOTE_CATALOG_IDS = new LinkedHashSet<>();
    /**
     * Two seconds; a page request is not sent again within this window.
     */
    private static final long PAGE_REQUEST_RETRY_NANOS = 2_000_000_000L;
    /**
     * System.nanoTime of the last send per page key, removed when the page arrives or the send
     * throws.
     */
    private static final Map<CatalogKey, Long> REQUESTED_PAGES = new HashMap<>();
    /**
     * Cached local listing and the game root it was built for; a different root triggers a
     * rebuild.
     */
    private static List<String> localCatalog = List.of();
    private static Path localCatalogRoot;
    private static boolean bootstrapped;

    private DrmTextureAssetCache() {
    }

    /**
     * Idempotent: the flag turns later calls into no-ops, so each listener is added once. On
     * logout both refreshAll and clearRemote run, dropping every cached texture and all server
     * state.
     */
    public static synchronized void bootstrap() {
        if (bootstrapped) return;
        bootstrapped = true;
        NeoForge.EVENT_BUS.addListener(DrmTextureAssetCache::onNpcRender);
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> refreshAll());
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> clearRemote());
    }

    /**
     * Returns the parsed identifier whether or not it is loaded yet and starts a load on a miss. A
     * cached entry wins; an active backoff returns the identifier without work; otherwise a local
     * file is decoded when not on a remote server, and the server is asked as the fallback. Blank
     * or unparsable ids give null.
     */
    public static synchronized Identifier texture(String configured) {
        String id = DrmTextureAssetStore.normalizeId(configured);
        if (id.isBlank()) return null;
        Identifier location = Identifier.tryParse(id);
        if (location == null) return null;

        Identifier cachedTexture = TEXTURES.get(id);
        if (cachedTexture != null) return cachedTexture;

        long failedUntil = FAILED_UNTIL.getOrDefault(id, 0L);
        if (failedUntil > System.currentTimeMillis()) return location;
        // The backoff has expired or was absent; removing it keeps the failure map small.
        FAILED_UNTIL.remove(id);

        // On a remote server local files are ignored, so the server's copy is used.
        if (!isRemoteServer()) {
            Path local = localFile(id);
            if (local != null && Files.isRegularFile(local)) {
                scheduleLocal(id, local);
                return location;
            }
        }

        // Also reached locally when no file exists, so a missing local file still produces a
        // network request.
        request(id);
        return location;
    }

    /**
     * Null-tolerant overload that goes through the string form.
     */
    public static synchronized Identifier texture(Identifier configured) {
        return configured == null ? null : texture(configured.toString());
    }

    /**
     * Resource pack textures take priority over dynamic ones; blank or unparsable ids yield
     * fallback.
     */
    public static synchronized Identifier textureOrFallback(String configured,
                                                                  Identifier fallback) {
        Identifier packTexture = GuiImageAssetLoader.resourceLocationForImage(configured);
        if (packTexture != null && ClientImageCompat.hasResource(packTexture)) {
            return packTexture;
        }
        String id = DrmTextureAssetStore.normalizeId(configured);
        if (id.isBlank()) return fallback;
        Identifier location = Identifier.tryParse(id);
        if (location == null) return fallback;
        // texture() never adds to TEXTURES itself (only registerDecoded does), so this branch
        // starts the load and returns fallback until a later call finds the registration.
        if (TEXTURES.get(id) == null && !ClientImageCompat.hasResource(location)) {
            texture(id);
            return TEXTURES.get(id) != null ? location : fallback;
        }
        // Already registered, or present as a resource under the same id.
        return location;
    }

    public static synchronized Identifier textureOrFallback(Identifier configured,
                                                                  Identifier fallback) {
        return configured == null ? fallback : textureOrFallback(configured.toString(), fallback);
    }

    /**
     * Returns a copy so callers cannot change the cached array; null until registered. For
     * animations it is the frame size that registerDecoded stored.
     */
    public static synchronized int[] size(String configured) {
        String id = DrmTextureAssetStore.normalizeId(configured);
        int[] size = SIZES.get(id);
        return size == null || size.length < 2 ? null : new int[]{size[0], size[1]};
    }

    /**
     * Seeks a registered animated texture to the given tick; false for null, unknown or
     * non-animated ids lets callers fall back to their own timing.
     */
    public static synchronized boolean synchronizeAnimation(Identifier configured,
                                                            double animationTick) {
        if (configured == null) return false;
        String id = DrmTextureAssetStore.normalizeId(configured.toString());
        DrmAnimatedDynamicTexture texture = ANIMATED_TEXTURES.get(id);
        if (texture == null) return false;
        texture.seek(animationTick);
        return true;
    }

    /**
     * Works only on a remote server and only for ids that arrived in a catalog page; otherwise
     * null. While loading it returns the hashed thumbnail identifier and sends at most one request
     * per id until that request completes, fails or is pruned.
     */
    public static synchronized Identifier thumbnail(String configured) {
        String id = DrmTextureAssetStore.normalizeId(configured);
        if (id.isBlank() || !isRemoteServer() || !REMOTE_CATALOG_IDS.contains(id)) {
            return null;
        }
        Identifier cached = THUMBNAILS.get(id);
        if (cached != null) return cached;
        Identifier location = thumbnailLocation(id);
        long failedUntil = THUMBNAIL_FAILED_UNTIL.getOrDefault(id, 0L);
        if (failedUntil > System.currentTimeMillis()) return location;
        THUMBNAIL_FAILED_UNTIL.remove(id);
        // add returns false while a request is pending, which deduplicates requests.
        if (THUMBNAIL_REQUESTED.add(id)) {
            prunePendingRequests(THUMBNAIL_REQUESTED, THUMBNAIL_DECODING, THUMBNAIL_TRANSFERS);
            try {
                DrmAssetNetwork.requestThumbnail(id);
            } catch (RuntimeException exception) {
                THUMBNAIL_REQUESTED.remove(id);
            }
        }
        return location;
    }

    public static synchronized int[] thumbnailSize(String configured) {
        String id = DrmTextureAssetStore.normalizeId(configured);
        int[] size = THUMBNAIL_SIZES.get(id);
        return size == null || size.length < 2 ? null : new int[]{size[0], size[1]};
    }

    /**
     * Union of local ids and every cached server page, deduplicated, sorted case-insensitively and
     * returned unmodifiable; only pages still held in SERVER_PAGES contribute.
     */
    public static synchronized List<String> assetIds() {
        Set<String> values = new LinkedHashSet<>(localAssetIds());
        for (CatalogPage page : SERVER_PAGES.values()) values.addAll(page.entries());
        List<String> result = new ArrayList<>(values);
        result.sort(String.CASE_INSENSITIVE_ORDER);
        return List.copyOf(result);
    }

    /**
     * Empty on a remote server. The listing is rebuilt only when the game root differs from the
     * cached one; invalidateCatalog nulls the root to force a rebuild.
     */
    public static synchronized List<String> localAssetIds() {
        if (isRemoteServer()) return List.of();
        Path gameRoot = gameDirectory().toAbsolutePath().normalize();
        if (!gameRoot.equals(localCatalogRoot)) {
            localCatalogRoot = gameRoot;
            localCatalog = DrmTextureAssetStore.list(gameRoot);
        }
        return localCatalog;
    }

    /**
     * Warms the first unfiltered page of 20 entries.
     */
    public static synchronized void requestCatalog() {
        requestCatalogPage("", false, "", "", 0, 20);
    }

    public static synchronized CatalogPage catalogPage(String query, int offset, int limit) {
        return catalogPage(query, false, "", "", offset, limit);
    }

    /**
     * Offset is floored at 0 and limit clamped to 1..20 (a limit of 50 gives 20, 0 gives 1).
     * Without a remote server it returns an empty, non-loading page because server paging does not
     * apply.
     */
    public static synchronized CatalogPage catalogPage(String query,
                                                       boolean guiTexturesOnly,
                                                       String namespaceFilter,
                                                       String parentFolderFilter,
                                                       int offset, int limit) {
        String cleanQuery = normalizeQuery(query);
        String cleanNamespaceFilter = normalizeFilter(namespaceFilter);
        String cleanParentFolderFilter = normalizeFilter(parentFolderFilter);
        int cleanOffset = Math.max(0, offset);
        int cleanLimit = Math.max(1, Math.min(20, limit));
        if (!isRemoteServer()) {
            return new CatalogPage(cleanQuery, guiTexturesOnly, cleanNamespaceFilter,
                    cleanParentFolderFilter, cleanOffset, cleanLimit, 0,
                    List.of(), List.of(), List.of(), false);
        }
        // A hit returns the stored page; a miss sends a request and returns a loading placeholder
        // that carries the last total seen for the same query and filters.
        CatalogKey key = new CatalogKey(cleanQuery, guiTexturesOnly, cleanNamespaceFilter,
                cleanParentFolderFilter, cleanOffset, cleanLimit);
        CatalogPage page = SERVER_PAGES.get(key);
        if (page != null) return page;
        requestCatalogPage(cleanQuery, guiTexturesOnly, cleanNamespaceFilter,
                cleanParentFolderFilter, cleanOffset, cleanLimit);
        return new CatalogPage(cleanQuery, guiTexturesOnly, cleanNamespaceFilter,
                cleanParentFolderFilter, cleanOffset, cleanLimit,
                SERVER_TOTALS.getOrDefault(key.scope(), 0),
                List.of(), List.of(), List.of(), true);
    }

    public static synchronized void requestCatalogPage(String query, int offset, int limit) {
        requestCatalogPage(query, false, "", "", offset, limit);
    }

    /**
     * Sends one page request per key, skipping pages already stored and pages requested less than
     * two seconds ago.
     */
    public static synchronized void requestCatalogPage(String query,
                                                       boolean guiTexturesOnly,
                                                       String namespaceFilter,
                                                       String parentFolderFilter,
                                                       int offset, int limit) {
        if (!isRemoteServer()) return;
        CatalogKey key = new CatalogKey(normalizeQuery(query), guiTexturesOnly,
                normalizeFilter(namespaceFilter), normalizeFilter(parentFolderFilter),
                Math.max(0, offset), Math.max(1,
                Math.min(20, limit)));
        // Stored pages are not requested again until invalidated or evicted.
        if (SERVER_PAGES.containsKey(key)) return;
        long now = System.nanoTime();
        Long requestedAt = REQUESTED_PAGES.get(key);
        // Example: a request sent 1.5 s ago counts as in flight, so nothing is sent; after 2 s it
        // is sent again, which covers lost replies.
        if (requestedAt != null && now - requestedAt >= 0L
                && now - requestedAt < PAGE_REQUEST_RETRY_NANOS) return;
        REQUESTED_PAGES.put(key, now);
        try {
            DrmAssetNetwork.requestTexturePage(key.query(), key.guiTexturesOnly(),
                    key.namespaceFilter(), key.parentFolderFilter(),
                    key.offset(), key.limit());
        } catch (RuntimeException exception) {
            // Forgetting the timestamp lets the next call retry at once instead of waiting two
            // seconds.
            REQUESTED_PAGES.remove(key);
        }
    }

    /**
     * Unfiltered overload with no facet lists.
     */
    public static synchronized void receiveCatalogPage(String query, int offset, int limit,
                                                       int total, List<String> entries) {
        receiveCatalogPage(query, false, "", "", offset, limit, total, entries,
                List.of(), List.of());
    }

    /**
     * Stores a server reply under the key rebuilt from its echoed parameters, so catalogPage finds
     * it only if they normalize to the same key as the request.
     */
    public static synchronized void receiveCatalogPage(
            String query, boolean guiTexturesOnly, String namespaceFilter,
            String parentFolderFilter, int offset, int limit,
            int total, List<String> entries, List<String> namespaces,
            List<String> parentFolders) {
        CatalogKey key = new CatalogKey(normalizeQuery(query), guiTexturesOnly,
                normalizeFilter(namespaceFilter), normalizeFilter(parentFolderFilter),
                Math.max(0, offset), Math.max(1,
                Math.min(20, limit)));
        List<String> values = new ArrayList<>();
        if (entries != null) {
            for (String entry : entries) {
                // Entries beyond the key's limit are ignored, so a page never holds more than 20
                // ids.
                if (values.size() >= key.limit()) break;
                String id = DrmTextureAssetStore.normalizeId(entry);
                if (!id.isBlank()) {
                    values.add(id);
                    // Recording the id here is what later lets thumbnail() request it.
                    REMOTE_CATALOG_IDS.add(id);
                }
            }
        }
        SERVER_PAGES.put(key, new CatalogPage(key.query(), key.guiTexturesOnly(),
                key.namespaceFilter(), key.parentFolderFilter(), key.offset(),
                key.limit(), Math.max(0, total), List.copyOf(values),
                normalizeFacets(namespaces), normalizeFacets(parentFolders), false));
        // Shared by every page of this query scope, for placeholder totals.
        SERVER_TOTALS.put(key.scope(), Math.max(0, total));
        // Clears the in-flight marker so the retry window no longer applies to this key.
        REQUESTED_PAGES.remove(key);
    }

    /**
     * Drops server pages, totals, in-flight page markers, the catalog id set and all thumbnails,
     * and forces the local listing to be rebuilt on next use; registered full textures stay.
     */
    public static synchronized void invalidateCatalog() {
        SERVER_PAGES.clear();
        SERVER_TOTALS.clear();
        REQUESTED_PAGES.clear();
        REMOTE_CATALOG_IDS.clear();
        clearThumbnails();
        localCatalog = List.of();
        localCatalogRoot = null;
    }

    /**
     * Releases the id's texture and pending state, then looks it up again, so it is re-read from
     * disk or requested from the server anew.
     */
    public static synchronized void reload(String configured) {
        String id = DrmTextureAssetStore.normalizeId(configured);
        if (id.isBlank()) return;
        release(id);
        texture(id);
    }

    /**
     * Releases every registered texture, then clears pending work, backoffs, thumbnails and
     * catalog state, so each later lookup starts from scratch.
     */
    public static synchronized void refreshAll() {
        for (String id : List.copyOf(TEXTURES.keySet())) release(id);
        REQUESTED.clear();
        DECODING.clear();
        TRANSFERS.clear();
        FAILED_UNTIL.clear();
        clearThumbnails();
        invalidateCatalog();
    }

    /**
     * Accepts one chunk of a server texture. Every chunk re-validates the header: a 64-character
     * lowercase hex SHA-256, 24 to 8388608 bytes, 1..4096 pixels per side and at most 16777216
     * pixels, a chunk count equal to the ceiling of totalBytes / 24576, an index inside it, and at
     * most 16384 characters of animation metadata, sent on chunk 0 only.
     */
    public static synchronized void receiveChunk(String configured, String sha256,
                                                 int totalBytes, int width, int height,
                                                 int chunkIndex, int chunkCount,
                                                 String animationMetadata,
                                                 byte[] bytes) {
        String id = DrmTextureAssetStore.normalizeId(configured);
        String hash = sha256 == null ? "" : sha256.trim().toLowerCase(Locale.ROOT);
        String metadata = animationMetadata == null ? "" : animationMetadata;
        // Ceiling division. Example: totalBytes 50000 gives (50000 + 24575) / 24576 = 3 chunks,
        // the last being 50000 - 2 * 24576 = 848 bytes.
        int expectedChunks = totalBytes < 1 ? 0
                : (totalBytes + 24576 - 1)
                / 24576;
        if (id.isBlank() || !hash.matches("[0-9a-f]{64}")
                || totalBytes < 24 || totalBytes > 8388608
                || width < 1 || height < 1 || width > 4096 || height > 4096
                || (long) width * height > 16777216L
                || chunkCount != expectedChunks || chunkIndex < 0
                || chunkIndex >= chunkCount
                || metadata.length()
                > 16384
                || (chunkIndex != 0 && !metadata.isBlank())
                || bytes == null || bytes.length < 1
                || bytes.length > 24576) {
            // A bad chunk abandons the whole transfer and the pending flag without a backoff, so a
            // later texture() call requests it again.
            TRANSFERS.remove(id);
            REQUESTED.remove(id);
            return;
        }

        Transfer transfer = TRANSFERS.get(id);
        // A header that differs from the stored one starts a fresh transfer and discards the
        // chunks of the old one.
        if (transfer == null || !transfer.matches(hash, totalBytes, width, height, chunkCount)) {
            // Both caps apply only when no transfer exists for the id. Example: with 30 MiB
            // already in flight, a new 4 MiB texture fails because 30 MiB > 32 MiB - 4 MiB, and it
            // gets a two-second backoff.
            if (transfer == null && (TRANSFERS.size() >= MAX_ACTIVE_TRANSFERS
                    || activeTransferBytes(TRANSFERS)
                    > MAX_ACTIVE_TRANSFER_BYTES - totalBytes)) {
                REQUESTED.remove(id);
                rememberFailure(FAILED_UNTIL, id, System.currentTimeMillis() + 2_000L);
                return;
            }
            transfer = new Transfer(hash, totalBytes, width, height, chunkCount);
            TRANSFERS.put(id, transfer);
        }
        // Duplicate or wrongly sized chunks are dropped silently; nothing more happens until every
        // chunk is in.
        if (!transfer.accept(chunkIndex, bytes, metadata) || !transfer.complete()) return;
        // Prevents a second decode of the same id.
        if (!DECODING.add(id)) return;
        // Removing the transfer before submitting leaves the decoder thread as its only user.
        TRANSFERS.remove(id);
        Transfer completed = transfer;
        if (!submitDecode(() -> decodeTransfer(id, hash, completed))) {
            failDecode(id, new IOException("DRM texture decoder queue is full"));
        }
    }

    /**
     * Same chunk protocol as receiveChunk, with thumbnail limits: at most 262144 bytes (so at most
     * 11 chunks), 96 pixels per side and no metadata.
     */
    public static synchronized void receiveThumbnailChunk(
            String configured, String sha256, int totalBytes, int width, int height,
            int chunkIndex, int chunkCount, byte[] bytes) {
        String id = DrmTextureAssetStore.normalizeId(configured);
        String hash = sha256 == null ? "" : sha256.trim().toLowerCase(Locale.ROOT);
        int expectedChunks = totalBytes < 1 ? 0
                : (totalBytes + 24576 - 1)
                / 24576;
        if (id.isBlank() || !hash.matches("[0-9a-f]{64}")
                || totalBytes < 24
                || totalBytes > 262144
                || width < 1 || height < 1
                || width > 96
                || height > 96
                || chunkCount != expectedChunks || chunkIndex < 0
                || chunkIndex >= chunkCount
                || bytes == null || bytes.length < 1
                || bytes.length > 24576) {
            THUMBNAIL_TRANSFERS.remove(id);
            THUMBNAIL_REQUESTED.remove(id);
            return;
        }
        Transfer transfer = THUMBNAIL_TRANSFERS.get(id);
        if (transfer == null || !transfer.matches(hash, totalBytes, width, height, chunkCount)) {
            transfer = new Transfer(hash, totalBytes, width, height, chunkCount);
            THUMBNAIL_TRANSFERS.put(id, transfer);
        }
        if (!transfer.accept(chunkIndex, bytes) || !transfer.complete()) return;
        if (!THUMBNAIL_DECODING.add(id)) return;
        THUMBNAIL_TRANSFERS.remove(id);
        Transfer completed = transfer;
        if (!submitDecode(() -> decodeThumbnailTransfer(id, hash, completed))) {
            failThumbnailDecode(id, new IOException("DRM thumbnail decoder queue is full"));
        }
    }

    /**
     * Releases only textures that came from the server, so locally decoded ones stay registered,
     * and drops all pending, backoff, catalog and thumbnail state.
     */
    public static synchronized void clearRemote() {
        for (String id : List.copyOf(REMOTE_TEXTURES)) release(id);
        REMOTE_TEXTURES.clear();
        SERVER_PAGES.clear();
        SERVER_TOTALS.clear();
        REQUESTED_PAGES.clear();
        REQUESTED.clear();
        DECODING.clear();
        TRANSFERS.clear();
        FAILED_UNTIL.clear();
        clearThumbnails();
        REMOTE_CATALOG_IDS.clear();
    }

    /**
     * Server-reported failure: clears the matching pending state and sets a backoff of
     * retryAfterMillis clamped to 250 ms..10 minutes. Example: 0 gives 250 ms, and one hour gives
     * 600000 ms.
     */
    public static synchronized void receiveFailure(String configured, boolean thumbnail,
                                                   long retryAfterMillis) {
        String id = DrmTextureAssetStore.normalizeId(configured);
        if (id.isBlank()) return;
        long delay = Math.max(250L, Math.min(TimeUnit.MINUTES.toMillis(10L), retryAfterMillis));
        if (thumbnail) {
            THUMBNAIL_REQUESTED.remove(id);
            THUMBNAIL_DECODING.remove(id);
            THUMBNAIL_TRANSFERS.remove(id);
            rememberFailure(THUMBNAIL_FAILED_UNTIL, id, System.currentTimeMillis() + delay);
        } else {
            REQUESTED.remove(id);
            DECODING.remove(id);
            TRANSFERS.remove(id);
            rememberFailure(FAILED_UNTIL, id, System.currentTimeMillis() + delay);
        }
    }

    /**
     * Frees a registered texture and all of its bookkeeping. When the id is not registered, only
     * its request, transfer and remote markers are dropped, and DECODING is left as it is.
     */
    private static void release(String id) {
        if (id == null || !TEXTURES.containsKey(id)) {
            REQUESTED.remove(id);
            TRANSFERS.remove(id);
            REMOTE_TEXTURES.remove(id);
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        Identifier location = Identifier.tryParse(id);
        if (minecraft != null && location != null) {
            // Errors from the texture manager are swallowed so the maps below are still cleared.
            try {
                minecraft.getTextureManager().release(location);
            } catch (RuntimeException ignored) {
            }
        }
        TEXTURES.remove(id);
        SIZES.remove(id);
        ANIMATED_TEXTURES.remove(id);
        REQUESTED.remove(id);
        DECODING.remove(id);
        TRANSFERS.remove(id);
        REMOTE_TEXTURES.remove(id);
    }

    /**
     * REQUESTED.add deduplicates, so a second call while a request is pending sends nothing; a
     * send that throws clears the marker so the next lookup retries.
     */
    private static void request(String id) {
        if (!REQUESTED.add(id)) return;
        prunePendingRequests(REQUESTED, DECODING, TRANSFERS);
        try {
            DrmAssetNetwork.requestTexture(id);
        } catch (RuntimeException exception) {
            REQUESTED.remove(id);
        }
    }

    /**
     * Marks the id both requested and decoding, then reads and decodes the file on a decoder
     * thread; a full queue fails the load with the usual five-minute backoff.
     */
    private static void scheduleLocal(String id, Path file) {
        if (!REQUESTED.add(id)) return;
        prunePendingRequests(REQUESTED, DECODING, TRANSFERS);
        // A decode for this id is already running, so the new request marker is withdrawn.
        if (!DECODING.add(id)) {
            REQUESTED.remove(id);
            return;
        }
        if (!submitDecode(() -> {
            try {
                // Same byte range as the server path, 24 bytes to 8 MiB, checked before anything
                // is read.
                long bytes = Files.size(file);
                if (bytes < 24L || bytes > 8388608L) {
                    throw new IOException("invalid DRM texture byte size: " + bytes);
                }
            } catch (IOException exception) {
                failDecode(id, exception);
                return;
            }
            try (InputStream input = Files.newInputStream(file)) {
                // -1 turns off the dimension match, since a local file has no header to compare
                // against.
                NativeImage image = decode(input, -1, -1);
                // Metadata is read for the decoded size, so it is checked against the real image.
                String animationMetadata = localAnimationMetadata(file,
                        ClientImageCompat.width(image), ClientImageCompat.height(image));
                completeDecoded(id, image, false, animationMetadata);
            } catch (IOException | LinkageError | RuntimeException exception) {
                failDecode(id, exception);
            }
        })) {
            failDecode(id, new IOException("DRM texture decoder queue is full"));
        }
    }

    /**
     * Reads an image and enforces the same size limits as the chunk header; expected sizes above 0
     * must match exactly. A rejected image is closed before throwing because NativeImage holds
     * native memory.
     */
    private static NativeImage decode(InputStream input, int expectedWidth, int expectedHeight)
            throws IOException {
        NativeImage image = ClientImageCompat.read(input);
        int width = ClientImageCompat.width(image);
        int height = ClientImageCompat.height(image);
        if (width < 1 || height < 1 || width > 4096 || height > 4096
                || (long) width * height > 16777216L
                || (expectedWidth > 0 && expectedWidth != width)
                || (expectedHeight > 0 && expectedHeight != height)) {
            image.close();
            throw new IOException("invalid DRM texture dimensions: " + width + "x" + height);
        }
        return image;
    }

    /**
     * Runs on a decoder thread. Checks the joined bytes against the advertised length and SHA-256
     * before decoding with the advertised dimensions; any failure goes to failDecode and its
     * five-minute backoff.
     */
    private static void decodeTransfer(String id, String expectedHash, Transfer transfer) {
        try {
            byte[] png = transfer.join();
            if (png.length != transfer.totalBytes || !expectedHash.equals(sha256(png))) {
                throw new IOException("DRM texture hash or byte count mismatch");
            }
            try (InputStream input = new ByteArrayInputStream(png)) {
                NativeImage image = decode(input, transfer.width, transfer.height);
                completeDecoded(id, image, true, transfer.animationMetadata);
            }
        } catch (IOException | LinkageError | RuntimeException exception) {
            failDecode(id, exception);
        }
    }

    /**
     * Thumbnail counterpart of decodeTransfer, ending in completeThumbnailDecoded or
     * failThumbnailDecode.
     */
    private static void decodeThumbnailTransfer(String id, String expectedHash,
                                                Transfer transfer) {
        try {
            byte[] png = transfer.join();
            if (png.length != transfer.totalBytes || !expectedHash.equals(sha256(png))) {
                throw new IOException("DRM thumbnail hash or byte count mismatch");
            }
            try (InputStream input = new ByteArrayInputStream(png)) {
                NativeImage image = decode(input, transfer.width, transfer.height);
                completeThumbnailDecoded(id, image);
            }
        } catch (IOException | LinkageError | RuntimeException exception) {
            failThumbnailDecode(id, exception);
        }
    }

    /**
     * Runs on a decoder thread; registration is queued on the client thread through
     * minecraft.execute. Without a client the image is closed and the load fails.
     */
    private static void completeDecoded(String id, NativeImage image, boolean remote,
                                        String animationMetadata) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null) {
            image.close();
            failDecode(id, new IOException("Minecraft client is unavailable"));
            return;
        }
        minecraft.execute(() -> registerDecoded(id, image, remote, animationMetadata));
    }

    private static void completeThumbnailDecoded(String id, NativeImage image) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null) {
            image.close();
            failThumbnailDecode(id, new IOException("Minecraft client is unavailable"));
            return;
        }
        minecraft.execute(() -> registerThumbnail(id, image));
    }

    /**
     * Runs on the client thread. Builds a plain or animated texture, registers it under the id's
     * own identifier and records its size and origin, then enforces the cache caps.
     */
    private static synchronized void registerDecoded(String id, NativeImage image,
                                                     boolean remote,
                                                     String animationMetadata) {
        // The id was released, refreshed or failed while decoding, so the stale image is dropped.
        if (!DECODING.contains(id)) {
            image.close();
            return;
        }
        Identifier location = Identifier.tryParse(id);
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || location == null) {
            image.close();
            REQUESTED.remove(id);
            DECODING.remove(id);
            return;
        }
        DynamicTexture texture = null;
        try {
            int width = ClientImageCompat.width(image);
            int height = ClientImageCompat.height(image);
            DrmTextureAnimationMetadata.Spec animation =
                    DrmTextureAnimationMetadata.parse(animationMetadata, width, height);
            // Metadata that parses to an animation spec produces an animated texture; otherwise a
            // plain dynamic texture wraps the image.
            texture = animation == null
                    ? new DynamicTexture(() -> "DRM texture " + id, image)
                    : DrmAnimatedDynamicTexture.create(image, animation);
            minecraft.getTextureManager().register(location, texture);
            TEXTURES.put(id, location);
            if (texture instanceof DrmAnimatedDynamicTexture animated) {
                ANIMATED_TEXTURES.put(id, animated);
            } else {
                ANIMATED_TEXTURES.remove(id);
            }
            // Frame size for animations, so size() and the remote pixel count work with one frame.
            SIZES.put(id, animation == null
                    ? new int[]{width, height}
                    : new int[]{animation.frameWidth(), animation.frameHeight()});
            FAILED_UNTIL.remove(id);
            // Remote textures count toward the remote caps; a locally loaded id leaves the remote
            // set so clearRemote keeps it.
            if (remote) {
                REMOTE_TEXTURES.add(id);
                pruneRemoteTextures();
            } else {
                REMOTE_TEXTURES.remove(id);
            }
            pruneTextures();
        } catch (LinkageError | RuntimeException exception) {
            // Once the texture exists it owns the image, so closing the texture frees it; before
            // that the image is closed directly. No backoff is set on this path.
            if (texture == null) image.close();
            else texture.close();
            LorvifenGameEditorMod.log("DRM texture client registration failed for " + id + ": "
                    + exception.getClass().getSimpleName() + ": " + exception.getMessage());
        } finally {
            // Pending flags are cleared on every path so a later lookup can request again.
            REQUESTED.remove(id);
            DECODING.remove(id);
        }
    }

    /**
     * Client-thread counterpart of registerDecoded for thumbnails, registered under the hashed
     * thumbnail identifier and pruned to 64 entries.
     */
    private static synchronized void registerThumbnail(String id, NativeImage image) {
        if (!THUMBNAIL_DECODING.contains(id)) {
            image.close();
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        Identifier location = thumbnailLocation(id);
        try {
            int width = ClientImageCompat.width(image);
            int height = ClientImageCompat.height(image);
            minecraft.getTextureManager().register(location, new DynamicTexture(() -> "DRM thumbnail " + id, image));
            THUMBNAILS.put(id, location);
            THUMBNAIL_SIZES.put(id, new int[]{width, height});
            THUMBNAIL_FAILED_UNTIL.remove(id);
            pruneThumbnails();
        } catch (LinkageError | RuntimeException exception) {
            image.close();
            // A registration error becomes a five-minute thumbnail backoff.
            failThumbnailDecode(id, exception);
        } finally {
            THUMBNAIL_REQUESTED.remove(id);
            THUMBNAIL_DECODING.remove(id);
        }
    }

    /**
     * Clears pending state and sets a five-minute backoff; synchronized because decoder threads
     * call it directly.
     */
    private static synchronized void failDecode(String id, Throwable throwable) {
        REQUESTED.remove(id);
        DECODING.remove(id);
        TRANSFERS.remove(id);
        rememberFailure(FAILED_UNTIL, id, System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(5L));
        if (throwable != null) {
            LorvifenGameEditorMod.log("DRM texture client load failed for " + id + ": "
                    + throwable.getClass().getSimpleName() + ": " + throwable.getMessage());
        }
    }

    private static synchronized void failThumbnailDecode(String id, Throwable throwable) {
        THUMBNAIL_REQUESTED.remove(id);
        THUMBNAIL_DECODING.remove(id);
        THUMBNAIL_TRANSFERS.remove(id);
        rememberFailure(THUMBNAIL_FAILED_UNTIL, id,
                System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(5L));
        if (throwable != null) {
            LorvifenGameEditorMod.log("DRM texture thumbnail load failed for " + id + ": "
                    + throwable.getClass().getSimpleName() + ": " + throwable.getMessage());
        }
    }

    /**
     * THUMBNAILS is access-ordered, so the first key is the least recently used thumbnail.
     */
    private static void pruneThumbnails() {
        while (THUMBNAILS.size() > MAX_CACHED_THUMBNAILS) {
            String eldest = THUMBNAILS.keySet().iterator().next();
            releaseThumbnail(eldest);
        }
    }

    /**
     * release removes the key each time, so the loop ends once at most 64 textures remain.
     */
    private static void pruneTextures() {
        while (TEXTURES.size() > MAX_CACHED_TEXTURES) {
            release(TEXTURES.keySet().iterator().next());
        }
    }

    /**
     * Drops the oldest pending ids, with their decode markers and partial transfers, until at most
     * 64 remain.
     */
    private static void prunePendingRequests(Set<String> requested,
                                             Set<String> decoding,
                                             Map<String, Transfer> transfers) {
        while (requested.size() > MAX_PENDING_REQUESTS) {
            String eldest = requested.iterator().next();
            requested.remove(eldest);
            decoding.remove(eldest);
            transfers.remove(eldest);
        }
    }

    /**
     * Stores retryAt and then evicts the least recently accessed entries past 256, so the newest
     * failure is kept.
     */
    private static void rememberFailure(Map<String, Long> failures, String id, long retryAt) {
        failures.put(id, retryAt);
        while (failures.size() > MAX_FAILURE_BACKOFFS) {
            failures.remove(failures.keySet().iterator().next());
        }
    }

    /**
     * Releases every thumbnail texture and clears all thumbnail bookkeeping, including backoffs.
     */
    private static void clearThumbnails() {
        for (String id : List.copyOf(THUMBNAILS.keySet())) releaseThumbnail(id);
        THUMBNAILS.clear();
        THUMBNAIL_SIZES.clear();
        THUMBNAIL_TRANSFERS.clear();
        THUMBNAIL_REQUESTED.clear();
        THUMBNAIL_DECODING.clear();
        THUMBNAIL_FAILED_UNTIL.clear();
    }

    /**
     * Removes one thumbnail from the texture manager, swallowing its errors, and clears that id's
     * thumbnail state.
     */
    private static void releaseThumbnail(String id) {
        Identifier location = THUMBNAILS.remove(id);
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null && location != null) {
            try {
                minecraft.getTextureManager().release(location);
            } catch (RuntimeException ignored) {
            }
        }
        THUMBNAIL_SIZES.remove(id);
        THUMBNAIL_TRANSFERS.remove(id);
        THUMBNAIL_REQUESTED.remove(id);
        THUMBNAIL_DECODING.remove(id);
    }

    private static Identifier thumbnailLocation(String id) {
        // Hashing the id gives a 64-character hex path that is a valid Identifier path
        // whatever the id contains. It also keeps thumbnails apart from the full texture
        // registered under the id itself.
        String hash = sha256((id == null ? "" : id).getBytes(StandardCharsets.UTF_8));
        return Identifier.fromNamespaceAndPath("lorvifen_rpg_maker",
                "dynamic/asset_thumbnail/" + hash);
    }

    /**
     * Returns false instead of throwing when the decoder queue is full, so callers can fail the
     * load.
     */
    private static boolean submitDecode(Runnable task) {
        try {
            DECODER.execute(task);
            return true;
        } catch (RejectedExecutionException ignored) {
            return false;
        }
    }

    /**
     * Sums the advertised sizes of transfers in flight, not the bytes received so far.
     */
    private static long activeTransferBytes(Map<String, Transfer> transfers) {
        long total = 0L;
        for (Transfer transfer : transfers.values()) total += transfer.totalBytes;
        return total;
    }

    /**
     * Evicts in registration order until at most 32 remote textures and at most 67108864 pixels
     * remain. Example: four 4096x4096 textures total exactly 67108864 pixels and stay; a fifth
     * pushes the total over and releases the earliest one.
     */
    private static void pruneRemoteTextures() {
        while (REMOTE_TEXTURES.size() > MAX_REMOTE_TEXTURES
                || remotePixels() > MAX_REMOTE_PIXELS) {
            String eldest = REMOTE_TEXTURES.iterator().next();
            release(eldest);
        }
    }

    /**
     * Uses the sizes stored per id, so animated textures count one frame.
     */
    private static long remotePixels() {
        long total = 0L;
        for (String id : REMOTE_TEXTURES) {
            int[] size = SIZES.get(id);
            if (size != null && size.length >= 2) total += (long) size[0] * size[1];
        }
        return total;
    }

    /**
     * Tries the textures directory first. For ids starting with lorvifen_rpg_maker:textures/ it then
     * tries a second root under assets/lorvifen_rpg_maker/textures. Any error yields null, which
     * makes texture() request the file from the server instead.
     */
    private static Path localFile(String id) {
        try {
            Path gameRoot = gameDirectory();
            Path canonical = DrmTextureAssetStore.resolve(
                    LorvifenEditorPaths.textures(gameRoot), id);
            if (Files.isRegularFile(canonical)) return canonical;
            String normalized = DrmTextureAssetStore.normalizeId(id);
            String prefix = "lorvifen_rpg_maker:textures/";
            // Other ids return the canonical path even when it is missing; texture() checks
            // isRegularFile and then asks the server.
            if (!normalized.startsWith(prefix)) return canonical;
            Path legacyRoot = LorvifenEditorPaths.assets(gameRoot)
                    .resolve("lorvifen_rpg_maker").resolve("textures");
            return LorvifenSafePaths.resolveUnder(legacyRoot,
                    normalized.substring(prefix.length()),
                    "assets/lorvifen_rpg_maker/textures");
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Uses whichever of the two texture roots contains the file, so metadata is looked up relative
     * to the root the file came from; files under neither root get none.
     */
    private static String localAnimationMetadata(Path file, int width, int height) {
        if (file == null) return "";
        Path gameRoot = gameDirectory();
        Path normalizedFile = file.toAbsolutePath().normalize();
        List<Path> roots = List.of(
                LorvifenEditorPaths.textures(gameRoot).toAbsolutePath().normalize(),
                LorvifenEditorPaths.assets(gameRoot).resolve("lorvifen_rpg_maker")
                        .resolve("textures").toAbsolutePath().normalize());
        for (Path root : roots) {
            if (normalizedFile.startsWith(root)) {
                return DrmTextureAnimationMetadata.readValidated(
                        root, normalizedFile, width, height);
            }
        }
        return "";
    }

    /**
     * Without a client instance, the working directory stands in as the game root.
     */
    private static Path gameDirectory() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft == null ? Path.of(".") : minecraft.gameDirectory.toPath();
    }

    /**
     * True only with an open connection to a server that is not the integrated one; no client, no
     * connection or a thrown error count as local.
     */
    private static boolean isRemoteServer() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null) return false;
        try {
            return minecraft.getConnection() != null && !minecraft.isLocalServer();
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Trims, lower-cases and cuts to 96 characters, so "  Stone " and "stone" share one key.
     */
    private static String normalizeQuery(String query) {
        String clean = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        return clean.length() <= 96 ? clean : clean.substring(0, 96);
    }

    private static String normalizeFilter(String value) {
        return DrmAssetFilterCodec.canonicalize(value);
    }

    /**
     * Normalizes each value, drops blanks and duplicates while keeping first-seen order, and
     * returns an unmodifiable list.
     */
    private static List<String> normalizeFacets(List<String> values) {
        Set<String> normalized = new LinkedHashSet<>();
        if (values != null) {
            for (String value : values) {
                String clean = DrmAssetFilterCodec.normalizeValue(value);
                if (!clean.isBlank()) normalized.add(clean);
            }
        }
        return List.copyOf(normalized);
    }

    /**
     * Lower-case hex with two digits per byte, 64 characters long, the same form receiveChunk
     * requires in its headers.
     */
    private static String sha256(byte[] bytes) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            StringBuilder result = new StringBuilder(64);
            for (byte value : digest.digest(bytes)) {
                result.append(String.format(Locale.ROOT, "%02x", value & 0xFF));
            }
            return result.toString();
        } catch (NoSuchAlgorithmException impossible) {
            return Integer.toHexString(Arrays.hashCode(bytes));
        }
    }

    /**
     * Reassembly buffer for one chunked download. The slots are indexed by chunk number, and the
     * header fields fix the expected byte count and image size that the decode later checks.
     */
    private static final class Transfer {
        private final String sha256;
        private final int totalBytes;
        private final int width;
        private final int height;
        private final byte[][] chunks;
        private String animationMetadata = "";
        private int receivedChunks;
        private int receivedBytes;

        private Transfer(String sha256, int totalBytes, int width, int height, int chunkCount) {
            this.sha256 = sha256;
            this.totalBytes = totalBytes;
            this.width = width;
            this.height = height;
            chunks = new byte[chunkCount][];
        }

        /**
         * Equality on every header field; any difference makes the callers start a new transfer.
         */
        private boolean matches(String hash, int bytes, int imageWidth, int imageHeight, int chunkCount) {
            return sha256.equals(hash) && totalBytes == bytes && width == imageWidth
                    && height == imageHeight && chunks.length == chunkCount;
        }

        private boolean accept(int index, byte[] bytes) {
            return accept(index, bytes, "");
        }

        /**
         * Stores one chunk if it is new, carries metadata only on index 0 and has the exact
         * expected length; false leaves the state unchanged.
         */
        private boolean accept(int index, byte[] bytes, String metadata) {
            // The first copy of a chunk wins and repeats are refused.
            if (chunks[index] != null) return false;
            String acceptedMetadata = metadata == null ? "" : metadata;
            if (acceptedMetadata.length()
                    > 16384
                    || (index != 0 && !acceptedMetadata.isBlank())) {
                return false;
            }
            // Every chunk except the last is exactly 24576 bytes, and the last holds the
            // remainder, for example 848 bytes for a 50000-byte file.
            int expectedLength = index == chunks.length - 1
                    ? totalBytes - index * 24576
                    : 24576;
            if (bytes.length != expectedLength
                    || receivedBytes + bytes.length > totalBytes) return false;
            if (index == 0) animationMetadata = acceptedMetadata;
            // Cloned so later reuse of the caller's array cannot change the stored data.
            chunks[index] = bytes.clone();
            receivedChunks++;
            receivedBytes += bytes.length;
            return true;
        }

        private boolean complete() {
            return receivedChunks == chunks.length && receivedBytes == totalBytes;
        }

        /**
         * Called only after complete(), when every slot is filled; concatenates the chunks in
         * index order.
         */
        private byte[] join() {
            byte[] result = new byte[totalBytes];
            int offset = 0;
            for (byte[] chunk : chunks) {
                System.arraycopy(chunk, 0, result, offset, chunk.length);
                offset += chunk.length;
            }
            return result;
        }
    }

    /**
     * Unmodifiable page snapshot; loading marks a placeholder still waiting for the server.
     */
    public record CatalogPage(String query, boolean guiTexturesOnly, String namespaceFilter,
                              String parentFolderFilter, int offset, int limit,
                              int total, List<String> entries,
                              List<String> namespaces, List<String> parentFolders,
                              boolean loading) {
        /**
         * Unfiltered form with empty facet lists.
         */
        public CatalogPage(String query, int offset, int limit, int total,
                           List<String> entries, boolean loading) {
            this(query, false, "", "", offset, limit, total, entries,
                    List.of(), List.of(), loading);
        }

        /**
         * Normalizes every text field and copies the lists, so pages built anywhere compare and
         * display the same way and callers cannot change them.
         */
        public CatalogPage {
            query = DrmTextureAssetCache.normalizeQuery(query);
            namespaceFilter = DrmTextureAssetCache.normalizeFilter(namespaceFilter);
            parentFolderFilter = DrmTextureAssetCache.normalizeFilter(parentFolderFilter);
            entries = entries == null ? List.of() : List.copyOf(entries);
            namespaces = DrmTextureAssetCache.normalizeFacets(namespaces);
            parentFolders = DrmTextureAssetCache.normalizeFacets(parentFolders);
        }
    }

    /**
     * Full lookup key for one page; the compact constructor normalizes text so equal requests map
     * to one key.
     */
    private record CatalogKey(String query, boolean guiTexturesOnly,
                              String namespaceFilter,
                              String parentFolderFilter, int offset, int limit) {
        private CatalogKey {
            query = DrmTextureAssetCache.normalizeQuery(query);
            namespaceFilter = DrmTextureAssetCache.normalizeFilter(namespaceFilter);
            parentFolderFilter = DrmTextureAssetCache.normalizeFilter(parentFolderFilter);
        }

        /**
         * Drops offset and limit so all pages of one query share a total.
         */
        private CatalogScope scope() {
            return new CatalogScope(query, guiTexturesOnly, namespaceFilter,
                    parentFolderFilter);
        }
    }

    /**
     * Query and filters without paging; keys SERVER_TOTALS.
     */
    private record CatalogScope(String query, boolean guiTexturesOnly,
                                String namespaceFilter,
                                String parentFolderFilter) {
    }

    /**
     * Runs before each living-entity render and, for NPC entities, looks up skin, overlay and cape
     * so missing ones start loading; cached ids are answered from the map.
     */
    private static void onNpcRender(RenderLivingEvent.Pre<?, ?> event) {
        // Returns before the NPC type check when the customnpcs mod is not loaded.
        if (!ModList.get().isLoaded("customnpcs")) return;
        if (event.getEntity() instanceof EntityNPCInterface npc) {
            texture(npc.display.getSkinTexture());
            texture(npc.display.getOverlayTexture());
            texture(npc.display.getCapeTexture());
        }
    }
}
