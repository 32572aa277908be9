/*
 * Builds the rows for a texture folder browser by combining locally indexed textures with remote
 * catalog pages fetched 20 at a time from `DrmTextureAssetCache`. `refresh` rebuilds the cached
 * snapshot, and `view` returns it only when its arguments equal those of the last refresh; any
 * other request gets an empty, loading view. The remote paging fields persist between refreshes,
 * so each rebuild reads the first page plus at most one further page, and entries build up until
 * the total is reached. At the root, with no query and no parent filter, the view lists namespaces
 * instead of files.
 */
package net.lorvifen.gameeditor.client;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.lorvifen.gameeditor.asset.DrmAssetFilterCodec;

final class TextureFolderCatalog {
    /**
     * The remote query whose pages are gathered in `remote`; setting it to null makes the next
     * `collect` start over.
     */
    private Scope scope;
    private int total;
    private int nextOffset;
    /**
     * The first page's entries when paging last restarted, used to notice that the remote catalog
     * has changed.
     */
    private List<String> head = List.of();
    private final List<String> remote = new ArrayList<>();

    record View(List<EditorFileRows.Row<String>> rows, boolean loading, List<String> namespaces,
        List<String> parents) {
    }

    private record Scope(String query, boolean guiOnly, String namespaces, String parents) {
    }

    private record BrowserKey(String folder, String query, boolean guiOnly, String namespaces,
        String parentFolders) {
    }

    /**
     * Reported as loading, so a caller whose request does not match yet shows a loading state.
     */
    private static final View EMPTY = new View(List.of(), true, List.of(), List.of());
    private BrowserKey browserKey;
    private View snapshot = TextureFolderCatalog.EMPTY;
    private long nextRefresh;

    /**
     * Never fetches; it only hands back the snapshot built by the last `refresh` with identical
     * arguments.
     */
    View view(String folder, String query, boolean guiOnly, String namespaces, String parentFolders) {
        BrowserKey request = new BrowserKey(folder, query, guiOnly, namespaces, parentFolders);
        return request.equals(browserKey) ? snapshot : TextureFolderCatalog.EMPTY;
    }

    void refresh(List<String> pinned, String folder, String query, boolean guiOnly,
        String namespaces, String parentFolders
    ) {
        BrowserKey request = new BrowserKey(folder, query, guiOnly, namespaces, parentFolders);
        long now = System.nanoTime();
        // Rebuilding is skipped only for the same request, once it has finished loading, and
        // within one second of the last rebuild. While the snapshot is still loading, every call
        // rebuilds, which advances remote paging.
        if (request.equals(browserKey) && !snapshot.loading() && now < nextRefresh) return;
        snapshot = browse(pinned, folder, query, guiOnly, namespaces, parentFolders);
        browserKey = request;
        nextRefresh = now + 1_000_000_000L;
    }

    private View browse(
        List<String> pinned, String folder, String rawQuery, boolean guiOnly,
        String namespaces, String parentFolders
    ) {
        String query = rawQuery.trim().toLowerCase(Locale.ROOT);
        Set<String> selectedNamespaces = DrmAssetFilterCodec.decode(namespaces);
        Set<String> selectedParents = DrmAssetFilterCodec.decode(parentFolders);
        if (!folder.isEmpty()) {
            // A folder narrows the filters to its own namespace and parent. For example,
            // "minecraft/gui/icons" splits into "minecraft", "gui" and "icons". If the user's
            // selected namespaces or parents exclude that folder, an empty, finished view is
            // returned.
            String[] parts = folder.split("/", 3);
            if (!selectedNamespaces.isEmpty() && !selectedNamespaces.contains(parts[0])) {
                return new View(List.of(), false, List.of(), List.of());
            }
            namespaces = DrmAssetFilterCodec.encode(List.of(parts[0]));
            if (parts.length > 1) {
                if (!selectedParents.isEmpty() && !selectedParents.contains(parts[1])) {
                    return new View(List.of(), false, List.of(), List.of());
                }
                parentFolders = DrmAssetFilterCodec.encode(List.of(parts[1]));
            }
        }

        ClientTextureResourceCatalog.CatalogPage local = ClientTextureResourceCatalog.matching(
            pinned, query, guiOnly, namespaces, parentFolders
        );
        // The scope uses the trimmed lower-case query and the narrowed filters, so opening another
        // folder changes the scope and restarts paging.
        Scope remoteScope = new Scope(query, guiOnly, namespaces, parentFolders);
        DrmTextureAssetCache.CatalogPage first = read(remoteScope, 0);
        List<String> namespaceOptions = merge(local.namespaces(), first.namespaces());
        List<String> parentOptions = merge(local.parentFolders(), first.parentFolders());
        // At the root, the rows are the namespaces from both sources, kept to the selected
        // namespaces when any are set and sorted case-insensitively. Only the first remote page is
        // consulted for these rows.
        if (folder.isEmpty() && query.isEmpty() && selectedParents.isEmpty()) {
            Set<String> namespaceSet = new LinkedHashSet<>();
            namespaceSet.addAll(local.namespaces());
            namespaceSet.addAll(first.namespaces());
            if (!selectedNamespaces.isEmpty()) namespaceSet.retainAll(selectedNamespaces);
            return new View(namespaceSet.stream().sorted(String.CASE_INSENSITIVE_ORDER)
                .map(namespace -> new EditorFileRows.Row<String>(namespace, namespace, null)).toList(),
                first.loading() || ClientTextureResourceCatalog.indexLoading(), namespaceOptions, parentOptions);
        }

        // Remote entries come first and local ones are appended. The set drops duplicates, and the
        // view stays loading while remote pages remain.
        collect(remoteScope, first);
        Set<String> assets = new LinkedHashSet<>(remote);
        assets.addAll(local.entries());
        return new View(
            EditorFileRows.browse(new ArrayList<>(assets), TextureFolderCatalog::path,
                name -> "", folder, query), first.loading() || nextOffset < total
                    || ClientTextureResourceCatalog.indexLoading(), namespaceOptions, parentOptions
        );
    }

    /**
     * Union of both lists in case-insensitive order; the stable sort keeps entries that differ
     * only in case in insertion order.
     */
    private static List<String> merge(List<String> left, List<String> right) {
        LinkedHashSet<String> values = new LinkedHashSet<>(left);
        values.addAll(right);
        return values.stream().sorted(String.CASE_INSENSITIVE_ORDER).toList();
    }

    private void collect(Scope request, DrmTextureAssetCache.CatalogPage firstPage) {
        // Paging restarts when the scope changes, when the first page is still loading, or when
        // the remote total or first-page contents differ from what was gathered.
        if (!request.equals(scope) || firstPage.loading() || firstPage.total() != total
            || !firstPage.entries().equals(head)) {
            scope = request;
            head = firstPage.entries();
            remote.clear();
            remote.addAll(head);
            total = firstPage.total();
            nextOffset = head.size();
        }
        if (firstPage.loading() || nextOffset >= total) return;
        DrmTextureAssetCache.CatalogPage page = read(request, nextOffset);
        // A page that is not ready yet is requested again on a later rebuild.
        if (page.loading()) return;
        // A total that changes part-way through paging clears the scope, so the next call discards
        // the gathered entries.
        if (page.total() != total) {
            scope = null;
            return;
        }
        remote.addAll(page.entries());
        // An empty page jumps the offset to the total, which ends paging instead of asking for the
        // same offset forever.
        nextOffset = page.entries().isEmpty() ? total : nextOffset + page.entries().size();
    }

    private static DrmTextureAssetCache.CatalogPage read(Scope request, int offset) {
        return DrmTextureAssetCache.catalogPage(request.query, request.guiOnly,
            request.namespaces, request.parents, offset, 20);
    }

    /**
     * Turns an asset id into a browser path: "minecraft:textures/gui/a.png" becomes
     * "minecraft/gui/a.png". Ids without a colon are placed under lorvifen_rpg_maker.
     */
    static String path(String asset) {
        // Backslashes are normalised first, only the first colon separates the namespace, and only
        // a leading "textures/" is removed.
        String trimmed = asset.trim().replace('\\', '/');
        int separator = trimmed.indexOf(':');
        String namespace = separator < 0 ? "lorvifen_rpg_maker"
            : trimmed.substring(0, separator);
        String value = separator < 0 ? trimmed : trimmed.substring(separator + 1);
        if (value.startsWith("textures/")) value = value.substring("textures/".length());
        return namespace + "/" + value;
    }
}
