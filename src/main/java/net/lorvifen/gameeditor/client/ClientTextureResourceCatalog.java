/*
 * Builds and serves a searchable list of texture ids for the client's asset picker. pngTextures
 * scans the active resource manager's PNG textures on a background daemon thread. It installs the
 * sorted snapshot on the client thread only if no invalidate or manager change happened meanwhile,
 * then wakes callbacks queued through requestIndex. page merges pinned ids, locally cached DRM
 * assets and that index, and filters them by query, GUI path, namespace and top folder. It keeps
 * each full result in a small LRU cache so later offsets only slice it, and the class lock guards
 * all shared state.
 */
package net.lorvifen.gameeditor.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import net.lorvifen.gameeditor.asset.DrmAssetFilterCodec;
import net.lorvifen.gameeditor.asset.DrmBuiltinTexturePolicy;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

final class ClientTextureResourceCatalog {
    /**
     * The scan keeps at most this many ids, taking the first ones in identifier string order.
     */
    private static final int MAX_TEXTURES = 6000;
    private static final int MAX_QUERY_CATALOGS = 64;
    /**
     * Resource manager that cachedTextures came from; compared by identity, so a reloaded or
     * replaced manager forces a rescan.
     */
    private static Object cachedManager;
    private static List<Identifier> cachedTextures = List.of();
    /**
     * stringSource and stringIds memoize the string form of the index, keyed by the identity of
     * the list pngTextures returned.
     */
    private static List<Identifier> stringSource = List.of();
    private static List<String> stringIds = List.of();
    /**
     * Inputs FILTER_CACHE was built from; page clears the cache when local or active is a
     * different list instance or the pinned ids differ by equality.
     */
    private static List<String> filterLocal = List.of();
    private static List<String> filterActive = List.of();
    private static List<String> filterPinned = List.of();
    private record FilterKey(String query, boolean gui, String namespace, String folder) {
    }
    /**
     * Access-ordered LinkedHashMap that drops its eldest entry past 16 entries, making it a
     * least-recently-used cache of full filtered results.
     */
    private static final Map<FilterKey, CatalogPage> FILTER_CACHE =
            new LinkedHashMap<>(16, 0.75F, true) {
                @Override protected boolean removeEldestEntry(Map.Entry<FilterKey, CatalogPage> entry)
                { return size() > 16; }
            };
    /**
     * Least-recently-used map capped at MAX_QUERY_CATALOGS entries; it is cleared whenever a new
     * index is installed and on invalidate.
     */
    private static final Map<QueryKey, List<String>> QUERY_CATALOGS =
            new LinkedHashMap<>(16, 0.75F, true) {
                @Override protected boolean removeEldestEntry(Map.Entry<QueryKey, List<String>> eldest) {
                    return size() > MAX_QUERY_CATALOGS;
                }
            };
    /**
     * Stays true until a scan for the current generation is installed; it starts true so the first
     * pngTextures call schedules a scan.
     */
    private static boolean invalidated = true;
    private static long indexGeneration;
    /**
     * requestedManager and requestedGeneration record the scan already scheduled, so repeated
     * calls during loading queue no duplicates; -1 never equals a real generation, which starts at
     * 0.
     */
    private static long requestedGeneration = -1L;
    private static Object requestedManager;
    private static boolean indexLoading;
    private static final int MAX_INDEX_LISTENERS = 64;
    /**
     * Callbacks waiting for the running scan; requestIndex drops any beyond MAX_INDEX_LISTENERS.
     */
    private static final List<Runnable> INDEX_LISTENERS = new ArrayList<>();
    /**
     * A single daemon thread, so scans run one after another and never keep the JVM alive.
     */
    private static final Executor INDEX_WORKER = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "drm-client-texture-index"); thread.setDaemon(true); return thread;
    });

    private ClientTextureResourceCatalog() {
    }

    /**
     * Returns the installed index when it is current; otherwise it schedules a scan if none is
     * pending for this manager and generation.
     */
    static synchronized List<Identifier> pngTextures() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null) {
            return List.of();
        }
        ResourceManager manager = minecraft.getResourceManager();
        if (!invalidated && manager == cachedManager) {
            return cachedTextures;
        }
        // Captured so the client-thread step can tell whether invalidate ran while the scan was in
        // flight.
        long generation = indexGeneration;
        if (requestedManager != manager || requestedGeneration != generation) {
            requestedManager = manager;
            requestedGeneration = generation;
            indexLoading = true;
            INDEX_WORKER.execute(() -> {
                List<Identifier> values = new ArrayList<>();
                try {
                    Map<Identifier, ?> resources = manager.listResources("textures", ClientTextureResourceCatalog::isPngTexture);
                    // Keep large packs isolated from the render thread; generation checks discard stale work.
                    resources.keySet().stream()
                            .filter(ClientTextureResourceCatalog::isPngTexture)
                            .sorted(Comparator.comparing(Identifier::toString))
                            .limit(MAX_TEXTURES)
                            .forEach(values::add);
                } catch (LinkageError | RuntimeException ignored) {
                    // A failed listing still installs, as an empty snapshot, which stays until the
                    // next invalidate or manager change.
                    values.clear();
                }
                List<Identifier> snapshot = List.copyOf(values);
                // Installing on the client thread under the class lock keeps this step in order
                // with the synchronized readers.
                minecraft.execute(() -> {
                    synchronized (ClientTextureResourceCatalog.class) {
                        // Stale work is dropped; for example, a scan started at generation 3 is
                        // discarded if invalidate has raised it to 4, and a later pngTextures call
                        // schedules a fresh scan.
                        if (generation != indexGeneration || manager != minecraft.getResourceManager()) return;
                        cachedManager = manager;
                        cachedTextures = snapshot;
                        QUERY_CATALOGS.clear();
                        invalidated = false;
                        indexLoading = false;
                        // Listeners are copied before the clear, and each is posted to the client
                        // thread so it runs after this lock is released.
                        List<Runnable> listeners = List.copyOf(INDEX_LISTENERS);
                        INDEX_LISTENERS.clear();
                        listeners.forEach(minecraft::execute);
                    }
                });
            });
        }
        // After invalidate, cachedManager is null, so callers get an empty list until the new scan
        // lands rather than stale ids.
        return manager == cachedManager ? cachedTextures : List.of();
    }

    static synchronized boolean indexLoading() { return indexLoading; }

    /**
     * pngTextures returns the same list instance until a new index is installed, so the string
     * conversion runs once per index.
     */
    static synchronized List<String> pngTextureIds() {
        List<Identifier> source = pngTextures();
        if (source != stringSource) {
            stringSource = source;
            stringIds = source.stream().map(Identifier::toString).toList();
        }
        return stringIds;
    }

    /**
     * Returns the full, unsliced filtered list with facets: page with limit 1 fills FILTER_CACHE,
     * then the entry is read back; as the newest entry, the 16-entry limit cannot evict it first.
     */
    static synchronized CatalogPage matching(
            List<String> pinned, String query, boolean guiOnly, String namespaces, String parents
    ) {
        page(pinned, query, guiOnly, namespaces, parents, 0, 1);
        // The cache is keyed by the normalized query used in page().
        String cleanQuery = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        return FILTER_CACHE.get(new FilterKey(cleanQuery, guiOnly, namespaces, parents));
    }

    static synchronized CatalogPage page(
            List<String> pinned,
            String query,
            int offset,
            int limit
    ) { return page(pinned, query, false, "", "", offset, limit); }

    static synchronized CatalogPage page(
            List<String> pinned, String query, boolean guiTexturesOnly,
            String namespaceFilter, String parentFolderFilter, int offset, int limit
    ) {
        String cleanQuery = query == null ? "" : query.trim().toLowerCase(java.util.Locale.ROOT);
        // Negative offsets become 0 and the limit is kept within 1 to 20; for example, limit 50
        // gives 20 and limit 0 gives 1.
        int safeOffset = Math.max(0, offset), safeLimit = Math.max(1, Math.min(20, limit));
        List<String> local = DrmTextureAssetCache.localAssetIds(), active = pngTextureIds();
        List<String> pins = pinned == null ? List.of() : pinned;
        if (local != filterLocal || active != filterActive || !pins.equals(filterPinned)) {
            FILTER_CACHE.clear(); filterLocal = local; filterActive = active; filterPinned = List.copyOf(pins);
        }
        FilterKey cacheKey = new FilterKey(cleanQuery, guiTexturesOnly, namespaceFilter, parentFolderFilter);
        CatalogPage cached = FILTER_CACHE.get(cacheKey);
        if (cached != null) {
            // A cache hit only slices; for example, total 45, offset 40 and limit 20 give entries
            // 40 to 44, while offset 100 clamps both ends to 45 and yields an empty page.
            int start = Math.min(cached.total(), safeOffset), end = Math.min(cached.total(), start + safeLimit);
            return new CatalogPage(cached.total(), cached.entries().subList(start, end),
                    cached.namespaces(), cached.parentFolders());
        }
        Set<String> selectedNamespaces = DrmAssetFilterCodec.decode(namespaceFilter);
        Set<String> selectedParentFolders = DrmAssetFilterCodec.decode(parentFolderFilter);
        // The LinkedHashSet drops duplicates across pinned, local and pack ids.
        Set<String> merged = new LinkedHashSet<>(pinned == null ? List.of() : pinned);
        // DRM asset identifiers intentionally precede pack textures.
        merged.addAll(local);
        merged.addAll(active);
        Set<String> namespaces = new LinkedHashSet<>(), parentFolders = new LinkedHashSet<>();
        List<String> filtered = new ArrayList<>();
        for (String value : merged) {
            if (!matchesBase(value, cleanQuery, guiTexturesOnly)) continue;
            // Namespace facets are gathered before the namespace filter, so every namespace
            // matching the query stays selectable; folder facets are gathered after it, so they
            // reflect only the chosen namespaces.
            String namespace = namespaceOf(value); if (!namespace.isBlank()) namespaces.add(namespace);
            if (!selectedNamespaces.isEmpty() && !selectedNamespaces.contains(namespace)) continue;
            String parentFolder = parentFolderOf(value); if (!parentFolder.isBlank()) parentFolders.add(parentFolder);
            if (!selectedParentFolders.isEmpty() && !selectedParentFolders.contains(parentFolder)) continue;
            filtered.add(value);
        }
        // The case-insensitive sort means merge order affects only deduplication, not the order
        // shown.
        filtered.sort(String.CASE_INSENSITIVE_ORDER);
        // The full list goes into the cache, while the caller gets a copied slice.
        FILTER_CACHE.put(cacheKey, new CatalogPage(filtered.size(), filtered,
                sortedFacets(namespaces), sortedFacets(parentFolders)));
        int start = Math.min(filtered.size(), safeOffset), end = Math.min(filtered.size(), start + safeLimit);
        return new CatalogPage(filtered.size(), List.copyOf(filtered.subList(start, end)),
                sortedFacets(namespaces), sortedFacets(parentFolders));
    }

    /**
     * Bumping indexGeneration makes any in-flight scan discard its result, and invalidated makes
     * the next pngTextures call schedule a new one.
     */
    static synchronized void invalidate() {
        indexGeneration++; cachedManager = null; cachedTextures = List.of(); FILTER_CACHE.clear();
        QUERY_CATALOGS.clear(); invalidated = true;
    }

    /**
     * Serves both as the listResources filter and as a check on the returned keys; the path test
     * ignores case and excludes retired built-in textures.
     */
    private static boolean isPngTexture(Identifier location) {
        if (location == null) return false;
        String path = location.getPath().toLowerCase(java.util.Locale.ROOT);
        return path.startsWith("textures/") && path.endsWith(".png")
                && !DrmBuiltinTexturePolicy.retired(location.toString());
    }

    /**
     * The query arrives already trimmed and lowercased by page; with guiTexturesOnly,
     * mymod:textures/gui/icon.png passes but mymod:textures/item/a.png does not, and an id without
     * a colon is all path.
     */
    private static boolean matchesBase(String asset, String query, boolean guiTexturesOnly) {
        if (asset == null || asset.isBlank() || DrmBuiltinTexturePolicy.retired(asset)) return false;
        String normalized = asset.replace('\\', '/').toLowerCase(java.util.Locale.ROOT);
        if (!query.isBlank() && !normalized.contains(query)) return false;
        if (!guiTexturesOnly) return true;
        int separator = normalized.indexOf(':');
        String path = separator >= 0 ? normalized.substring(separator + 1) : normalized;
        return path.startsWith("textures/gui/") && path.endsWith(".png");
    }

    /**
     * Ids with no colon, or a colon at index 0, count as minecraft; both textures/a.png and :x
     * give minecraft.
     */
    private static String namespaceOf(String asset) {
        String normalized = asset == null ? "" : asset.replace('\\', '/').toLowerCase(java.util.Locale.ROOT);
        int separator = normalized.indexOf(':');
        return separator > 0 ? normalized.substring(0, separator) : "minecraft";
    }

    /**
     * Gives the first folder under textures/, so minecraft:textures/block/stone.png gives block,
     * while textures/stone.png or a path outside textures/ gives an empty string, which page
     * leaves out of the facets.
     */
    private static String parentFolderOf(String asset) {
        String normalized = asset == null ? "" : asset.replace('\\', '/').toLowerCase(java.util.Locale.ROOT);
        int separator = normalized.indexOf(':');
        String path = separator >= 0 ? normalized.substring(separator + 1) : normalized;
        if (!path.startsWith("textures/")) return "";
        String remainder = path.substring("textures/".length());
        int slash = remainder.indexOf('/');
        return slash > 0 ? remainder.substring(0, slash) : "";
    }

    private static List<String> sortedFacets(Set<String> values) {
        List<String> sorted = new ArrayList<>(values);
        sorted.sort(String.CASE_INSENSITIVE_ORDER);
        return List.copyOf(sorted);
    }

    record CatalogPage(
            int total,
            List<String> entries,
            List<String> namespaces,
            List<String> parentFolders
    ) {
        CatalogPage(int total, List<String> entries) {
            this(total, entries, List.of(), List.of());
        }

        /**
         * Null lists become empty and each list is copied, so a page never shares the cached list
         * or the caller's.
         */
        CatalogPage {
            entries = entries == null ? List.of() : List.copyOf(entries);
            namespaces = namespaces == null ? List.of() : List.copyOf(namespaces);
            parentFolders = parentFolders == null ? List.of() : List.copyOf(parentFolders);
        }
    }

    private record QueryKey(List<String> pinned, String query) {
    }

    /**
     * Starts a scan if needed; onReady is posted to the client thread once the index is installed,
     * or at once when no scan is loading.
     */
    static synchronized void requestIndex(Runnable onReady) {
        pngTextures(); if (onReady == null) return;
        if (indexLoading) {
            if (INDEX_LISTENERS.size() < MAX_INDEX_LISTENERS) INDEX_LISTENERS.add(onReady);
        } else Minecraft.getInstance().execute(onReady);
    }
}
