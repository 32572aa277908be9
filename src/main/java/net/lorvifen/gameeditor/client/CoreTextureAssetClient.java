/*
 * Serves texture lookups and paged texture listings to one addon, loading images through a
 * GuiImageAssetLoader scoped to addon/ plus the sanitized owner id. Listings put the remote DRM
 * asset catalog first and continue into local pack textures from ClientTextureResourceCatalog.
 * Instances sit in a weak set, so once bootstrap has registered the login and logout listeners,
 * each session change clears every live client's loader and invalidates the shared catalog.
 */
package net.lorvifen.gameeditor.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.WeakHashMap;

import net.lorvifen.gameeditor.api.client.TextureAssetClient;
import net.lorvifen.gameeditor.api.client.TextureAssetPage;
import net.lorvifen.gameeditor.api.client.TextureAssetReference;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;

final class CoreTextureAssetClient implements TextureAssetClient {
    /**
     * Weak keys let unreferenced clients be collected without deregistering; access goes through
     * the class lock.
     */
    private static final Set<CoreTextureAssetClient> CLIENTS = Collections.newSetFromMap(new WeakHashMap<>());
    private static boolean bootstrapped;
    private final GuiImageAssetLoader imageLoader;

    CoreTextureAssetClient(String ownerId) {
        this.imageLoader = new GuiImageAssetLoader("addon/" + sanitize(ownerId));
        synchronized (CoreTextureAssetClient.class) { CLIENTS.add(this); }
    }

    /**
     * Only the first call registers the two event listeners; later calls return at once.
     */
    static synchronized void bootstrap() {
        if (bootstrapped) return; bootstrapped = true;
        NeoForge.EVENT_BUS.addListener(CoreTextureAssetClient::onLogin);
        NeoForge.EVENT_BUS.addListener(CoreTextureAssetClient::onLogout);
    }

    private static void onLogin(ClientPlayerNetworkEvent.LoggingIn event) { clearAll(); }
    private static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) { clearAll(); }

    private static synchronized void clearAll() {
        // Iterates a copy so the weak set is not walked while it may change.
        for (CoreTextureAssetClient client : List.copyOf(CLIENTS)) if (client != null) client.clear();
        ClientTextureResourceCatalog.invalidate();
    }

    @Override
    public TextureAssetPage page(String query, int offset, int limit) {
        String cleanQuery = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        int cleanOffset = Math.max(0, offset), cleanLimit = Math.max(1, Math.min(20, limit));
        // Only the local catalog's total is needed here, so a one-entry page is requested.
        int localTotal = ClientTextureResourceCatalog.page(List.of(), cleanQuery, 0, 1).total();
        DrmTextureAssetCache.CatalogPage remote = DrmTextureAssetCache.catalogPage(cleanQuery, cleanOffset, cleanLimit);
        int remoteTotal = remote.total();
        // While the remote catalog loads, pages inside its range, or the first page when its total
        // is still 0, come back empty and flagged loading; limit 10, remoteTotal 0 and offset 0 is
        // such a case.
        if (remote.loading() && cleanOffset < Math.max(cleanLimit, remoteTotal)) {
            return new TextureAssetPage(cleanQuery, cleanOffset, cleanLimit, remoteTotal + localTotal, List.of(), true);
        }
        List<String> entries = new ArrayList<>(cleanLimit);
        // Remote ids come first; for example, remoteTotal 25, limit 10 and offset 20 take 5 remote
        // ids then the first 5 local ones, and offset 30 continues the local list from 5.
        if (cleanOffset < remoteTotal) {
            entries.addAll(remote.entries());
            if (entries.size() < cleanLimit && cleanOffset + entries.size() >= remoteTotal) {
                entries.addAll(ClientTextureResourceCatalog.page(List.of(), cleanQuery, 0, cleanLimit - entries.size()).entries());
            }
        } else entries.addAll(ClientTextureResourceCatalog.page(List.of(), cleanQuery, Math.max(0, cleanOffset - remoteTotal), cleanLimit).entries());
        return new TextureAssetPage(cleanQuery, cleanOffset, cleanLimit, remoteTotal + localTotal, entries, remote.loading());
    }

    @Override
    public TextureAssetReference texture(String configuredId) {
        Identifier texture = imageLoader.texture(configuredId);
        return reference(texture, imageLoader.size(configuredId));
    }

    @Override
    public TextureAssetReference thumbnail(String configuredId) {
        // Prefers the cached thumbnail and falls back to the full image from this client's loader.
        Identifier texture = DrmTextureAssetCache.thumbnail(configuredId);
        int[] size = DrmTextureAssetCache.thumbnailSize(configuredId);
        if (texture == null) {
            texture = imageLoader.texture(configuredId);
            size = imageLoader.size(configuredId);
        }
        return reference(texture, size);
    }

    @Override
    public void clear() { imageLoader.clear(); }

    /**
     * A missing texture gives an empty id with size 0x0, and a size array holding fewer than two
     * values also gives 0x0.
     */
    private static TextureAssetReference reference(Identifier texture, int[] size) {
        return texture == null
                ? new TextureAssetReference("", 0, 0)
                : new TextureAssetReference(texture.toString(),
                size == null || size.length < 2 ? 0 : size[0],
                size == null || size.length < 2 ? 0 : size[1]);
    }

    /**
     * Lowercases the id and turns characters outside a-z, 0-9, _, ., / and - into _; My Addon!
     * becomes my_addon_, and null gives addon.
     */
    private static String sanitize(String value) {
        String clean = value == null ? "addon" : value.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_./-]", "_");
        return clean.isBlank() ? "addon" : clean;
    }
}
