/*
 * Holds the client's current HUD settings and layout, taken from a server-supplied root or the
 * locally saved one; the server root takes precedence while it is set. Every root passes through
 * applyRoot, which normalizes it, skips unchanged JSON unless forced, and updates the settings and
 * the layout cache together. Local files are read on one background daemon thread, and the result
 * is handed back to the client thread. It is applied only if no server root arrived and no save,
 * local apply or clear changed the generation in the meantime. Every method that assigns fields is
 * synchronized or is called only from synchronized methods.
 */
package net.lorvifen.gameeditor.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.lorvifen.gameeditor.hud.CurrencyHudLayoutCache;
import net.lorvifen.gameeditor.hud.CurrencyHudRenderModel;
import net.lorvifen.gameeditor.hud.HudComponentStorage;
import net.minecraft.client.Minecraft;

public final class HudOverlayManager {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * A single thread makes local reads run one at a time in order; the daemon flag keeps it from
     * holding the JVM open.
     */
    private static final ExecutorService LOCAL_LAYOUT_LOADER = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "drm-hud-layout-loader");
        thread.setDaemon(true);
        return thread;
    });

    private final CurrencyHudLayoutService layoutService = new CurrencyHudLayoutService();
    private final CurrencyHudLayoutCache layoutCache = new CurrencyHudLayoutCache();

    private CurrencyHudOverlay.HudSettings settings = CurrencyHudOverlay.HudSettings.defaults();
    private JsonObject serverHudRoot;
    /**
     * Pretty-printed JSON of the last normalized root applied; an empty value guarantees the next
     * root is not skipped.
     */
    private String lastAppliedRootSignature = "";
    /**
     * Incremented whenever a pending background read must be discarded; each load compares this
     * value against the one it captured when it was queued.
     */
    private long localLoadGeneration;
    private boolean localLoadPending;
    private boolean localStateLoaded;

    /**
     * Reapplies the server root on each call, which returns early when its signature is unchanged;
     * without a server root, it reads the local file synchronously once, bypassing the background
     * loader.
     */
    public synchronized CurrencyHudOverlay.HudSettings settingsSnapshot() {
        if (serverHudRoot != null) {
            applyRoot(serverHudRoot, false);
        } else if (!localStateLoaded) {
            applyRoot(layoutService.readHudRoot(), true);
            localStateLoaded = true;
        }
        return settings;
    }

    public synchronized void setSettings(CurrencyHudOverlay.HudSettings value) {
        settings = value == null ? CurrencyHudOverlay.HudSettings.defaults() : value;
    }

    public CurrencyHudOverlay.HudSettings settings() {
        return settings;
    }

    public JsonObject layout() {
        JsonObject source = layoutCache.source();
        return source == null ? CurrencyHudOverlay.defaultHudLayout() : source;
    }

    public CurrencyHudRenderModel renderModel() {
        return layoutCache.renderModel();
    }

    /**
     * A null cache source means no layout has been applied yet, so a background load is requested.
     */
    public void ensureLayoutLoaded() {
        if (layoutCache.source() == null) {
            reloadSettingsIfNeeded();
        }
    }

    /**
     * Returns without queueing if a server root is active, local state is already loaded, or a
     * read is already queued, so repeated per-frame calls queue at most one read.
     */
    public synchronized void reloadSettingsIfNeeded() {
        if (serverHudRoot != null || localStateLoaded || localLoadPending) return;
        localLoadPending = true;
        long generation = localLoadGeneration;
        LOCAL_LAYOUT_LOADER.execute(() -> {
            JsonObject loaded = layoutService.readHudRoot();
            Minecraft minecraft = Minecraft.getInstance();
            Runnable apply = () -> completeLocalLoad(generation, loaded);
            // Without a client instance, the result is applied directly on the loader thread;
            // completeLocalLoad is synchronized, so it still runs one at a time with other
            // changes.
            if (minecraft == null) apply.run();
            else minecraft.execute(apply);
        });
    }

    public JsonObject editorHudLayout() {
        ensureLayoutLoaded();
        JsonObject source = layoutCache.source();
        return source == null ? CurrencyHudOverlay.defaultHudLayout() : source;
    }

    /**
     * Saves first, so if saving throws, in-memory state is untouched; afterwards the local root
     * replaces any server root, and any queued read is discarded so older file contents cannot
     * overwrite it.
     */
    public synchronized void saveHudLayout(JsonObject nextLayout) throws IOException {
        JsonObject root = hudRootForLayout(nextLayout);
        layoutService.saveHudRoot(root);
        serverHudRoot = null;
        invalidatePendingLocalLoad();
        applyRoot(root, true);
        localStateLoaded = true;
    }

    /**
     * Same sequence as saveHudLayout, but for a whole root that is normalized before writing.
     */
    public synchronized void saveHudRoot(JsonObject root) throws IOException {
        JsonObject normalized = CurrencyHudOverlay.normalizeHudRoot(root);
        layoutService.saveHudRoot(normalized);
        serverHudRoot = null;
        invalidatePendingLocalLoad();
        applyRoot(normalized, true);
        localStateLoaded = true;
    }

    public JsonObject hudRootForLayout(JsonObject nextLayout) {
        return layoutService.hudRootForLayout(activeHudRoot(), nextLayout);
    }

    /**
     * Returns an empty name when the root's active flag is false; a missing or unreadable flag
     * counts as active.
     */
    public String activeHudSetName() {
        JsonObject root = activeHudRoot();
        if (!bool(root, "active", true)) return "";
        return HudComponentStorage.sanitizeSetName(string(root, "id"));
    }

    /**
     * If parsing throws, the previous server root and settings remain, though any queued local
     * read has already been discarded.
     */
    public synchronized void applyServerHudJson(String json) {
        try {
            invalidatePendingLocalLoad();
            serverHudRoot = layoutService.parseServerRoot(json);
            applyRoot(serverHudRoot, false);
        } catch (RuntimeException ignored) {
            // Malformed server HUD data is ignored.
        }
    }

    public synchronized void applyLocalHudRoot(JsonObject root) {
        invalidatePendingLocalLoad();
        serverHudRoot = null;
        applyRoot(root, true);
        localStateLoaded = true;
    }

    /**
     * Leaves state so that the next reloadSettingsIfNeeded() queues a local read; the empty
     * signature makes that load apply even if it matches what is shown, and the current settings
     * and layout stay until then.
     */
    public synchronized void clearServerHud() {
        invalidatePendingLocalLoad();
        serverHudRoot = null;
        localStateLoaded = false;
        lastAppliedRootSignature = "";
    }

    /**
     * Reads the local file on every call when no server root is set.
     */
    JsonObject activeHudRoot() {
        return serverHudRoot == null ? layoutService.readHudRoot() : CurrencyHudOverlay.normalizeHudRoot(serverHudRoot);
    }

    /**
     * Drops results from reads that were superseded or that finish after a server root was set;
     * the root is applied unforced, so identical content causes no update.
     */
    private synchronized void completeLocalLoad(long generation, JsonObject root) {
        if (generation != localLoadGeneration || serverHudRoot != null) return;
        localLoadPending = false;
        localStateLoaded = true;
        applyRoot(root, false);
    }

    private void invalidatePendingLocalLoad() {
        localLoadGeneration += 1L;
        localLoadPending = false;
    }

    /**
     * Settings and cache change only when the normalized JSON differs or force is set; the server
     * root that settingsSnapshot() reapplies on each call produces the same signature and returns
     * here.
     */
    private void applyRoot(JsonObject raw, boolean force) {
        JsonObject normalized = CurrencyHudOverlay.normalizeHudRoot(raw);
        String signature = GSON.toJson(normalized);
        if (!force && signature.equals(lastAppliedRootSignature)) return;
        settings = CurrencyHudOverlay.HudSettings.fromRoot(normalized);
        layoutCache.update(CurrencyHudOverlay.layoutFromHudRoot(normalized));
        lastAppliedRootSignature = signature;
    }

    /**
     * A missing key, a value that cannot be read as the requested type, or a null object all yield
     * the fallback instead of throwing.
     */
    private static String string(JsonObject object, String key) {
        try { return object != null && object.has(key) ? object.get(key).getAsString() : ""; }
        catch (RuntimeException ignored) { return ""; }
    }

    private static boolean bool(JsonObject object, String key, boolean fallback) {
        try { return object != null && object.has(key) ? object.get(key).getAsBoolean() : fallback; }
        catch (RuntimeException ignored) { return fallback; }
    }
}
