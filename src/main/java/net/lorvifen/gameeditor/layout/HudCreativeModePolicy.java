/*
 * Caches one HUD composition for the current normalized game root and loads it from storage on a
 * single background worker, so callers get defaults until that load lands. Every method that
 * touches the cached state locks the class monitor. Changing the root, calling applySaved or
 * calling invalidate bumps a generation counter, and completeLoad drops any result whose
 * generation or root no longer matches. applySaved installs a value directly and marks it loaded,
 * so no later background load overwrites it until the root changes or invalidate runs.
 */
package net.lorvifen.gameeditor.layout;

import java.nio.file.Path;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** 创造模式 HUD 开关策略。 */
public final class HudCreativeModePolicy {
    /**
     * One worker thread runs loads one at a time. It is a daemon, so a queued load does not keep
     * the JVM alive.
     */
    private static final ExecutorService COMPOSITION_LOADER = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "drm-hud-composition-loader");
        thread.setDaemon(true);
        return thread;
    });

    private static Path cachedGameRoot;
    private static HudComposition composition = HudComposition.defaults();

    /**
     * The generation identifies the latest request. loadPending stops a second load from queuing
     * while one is outstanding, and loaded means the composition reflects storage or a saved
     * value.
     */
    private static long loadGeneration;
    private static boolean loadPending;
    private static boolean loaded;

    private HudCreativeModePolicy() {
    }

    public static synchronized boolean renderSurvivalHudInCreative(Path gameRoot) {
        return composition(gameRoot).renderSurvivalHudInCreative();
    }

    public static synchronized HudComposition composition(Path gameRoot) {
        Path normalizedRoot = normalize(gameRoot);
        // cachedGameRoot starts as null and normalize never returns null, so the first call always
        // resets the state here.
        if (!normalizedRoot.equals(cachedGameRoot)) {
            cachedGameRoot = normalizedRoot;
            composition = HudComposition.defaults();
            loadGeneration++;
            loadPending = false;
            loaded = false;
        }
        if (!loaded && !loadPending) {
            loadPending = true;
            // The generation is captured under the lock so completeLoad can later tell whether
            // this request is still current.
            long generation = loadGeneration;
            // loadOrDefaults sits inside the lambda, so it runs on the worker thread and not while
            // this lock is held.
            COMPOSITION_LOADER.execute(() -> completeLoad(
                    generation,
                    normalizedRoot,
                    HudCompositionStorage.loadOrDefaults(normalizedRoot)));
        }
        // The first call for a root returns defaults; a later call sees the loaded value.
        return composition;
    }

    public static synchronized void applySaved(Path gameRoot, HudComposition value) {
        cachedGameRoot = normalize(gameRoot);
        composition = value == null ? HudComposition.defaults() : value;
        loadGeneration++;
        loadPending = false;
        loaded = true;
    }

    public static synchronized void invalidate() {
        loadGeneration++;
        cachedGameRoot = null;
        composition = HudComposition.defaults();
        loadPending = false;
        loaded = false;
    }

    private static synchronized void completeLoad(
            long generation, Path gameRoot, HudComposition loadedComposition) {
        // The generation check alone rejects results from before applySaved or invalidate. The
        // root check also covers a root switch.
        if (generation != loadGeneration || !gameRoot.equals(cachedGameRoot)) {
            return;
        }
        composition = loadedComposition == null ? HudComposition.defaults() : loadedComposition;
        loadPending = false;
        loaded = true;
    }

    private static Path normalize(Path gameRoot) {
        // A null root is treated as the current directory, made absolute.
        return (gameRoot == null ? Path.of(".") : gameRoot).toAbsolutePath().normalize();
    }
}
