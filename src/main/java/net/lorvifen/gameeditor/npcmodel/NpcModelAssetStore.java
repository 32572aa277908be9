/*
 * Keeps the geometry and animation JSON files of NPC models in the editor's mobs folder. list
 * walks the folder into a sorted listing that is reused for five seconds. load confines a
 * requested path to the folder, checks its size, requires a JSON object root and caches the text
 * per path. ensureDefaults creates the folder, copies supported files from the legacy folder and
 * then writes any bundled preset that is absent, so existing files are never replaced. list, load
 * and invalidateCache are synchronized because they share the static listing and asset caches.
 */
package net.lorvifen.gameeditor.npcmodel;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import net.lorvifen.gameeditor.LorvifenEditorPaths;
import net.lorvifen.gameeditor.LorvifenGameEditorMod;
import net.lorvifen.gameeditor.LorvifenSafePaths;

public final class NpcModelAssetStore {
    public static final String ROOT_FOLDER = "mobs";
    public static final String LEGACY_ROOT_FOLDER = "mob_models";
    public static final String GEOMETRY_SUFFIX = ".geo.json";
    public static final String ANIMATION_SUFFIX = ".animation.json";
    public static final String DEFAULT_MODEL_PATH = "geometry/default_zombie.geo.json";
    public static final String DEFAULT_ANIMATION_PATH = "animations/default_zombie.animation.json";
    /**
     * Bytes are checked before reading and characters after decoding, so both limits apply: a
     * 600000-byte ASCII file passes the 1572864-byte limit but fails the 524288-character limit.
     */
    public static final int MAX_JSON_CHARS = 512 * 1024;
    public static final long MAX_JSON_BYTES = 1536L * 1024L;
    /**
     * Files nested deeper than this below the root are neither listed nor migrated.
     */
    private static final int MAX_DEPTH = 8;
    /**
     * Five seconds, compared against System.nanoTime differences.
     */
    private static final long CACHE_NANOS = 5_000_000_000L;

    /**
     * Listing cache, read and written only inside synchronized methods; the root is stored so a
     * changed mobs location forces a rescan.
     */
    private static Path cachedListRoot;
    private static List<String> cachedList = List.of();
    private static long cachedListAt;

    /**
     * Access order (the true flag) moves each hit to the end, so once more than 64 paths are
     * cached the least recently used one is evicted; keys are normalized relative paths.
     */
    private static final Map<String, CachedAsset> ASSET_CACHE = new LinkedHashMap<>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CachedAsset> eldest) {
            return size() > 64;
        }
    };

    private NpcModelAssetStore() {
    }

    public static Path root() {
        return LorvifenEditorPaths.mobs().toAbsolutePath().normalize();
    }

    public static synchronized List<String> list() {
        Path root = root();
        long now = System.nanoTime();
        // A listing made at time t is returned again up to t plus just under 5 s; from 5 s on, or
        // for another root, the folder is scanned again.
        if (root.equals(cachedListRoot) && now - cachedListAt >= 0L && now - cachedListAt < CACHE_NANOS) return cachedList;
        // A missing folder yields an empty result without touching the cache, so the next call
        // checks again.
        if (!Files.isDirectory(root)) return List.of();
        List<String> entries = new ArrayList<>();
        try {
            // Real paths resolve symbolic links, so a link pointing outside the root is dropped by
            // the inside filter below.
            Path realRoot = root.toRealPath();
            try (Stream<Path> stream = Files.walk(root, MAX_DEPTH)) {
                stream.filter(Files::isRegularFile)
                    .filter(path -> isSupportedPath(path.getFileName() == null ? "" : path.getFileName().toString()))
                    .filter(path -> inside(realRoot, path))
                    .map(path -> root.relativize(path).toString().replace('\\', '/'))
                    .filter(path -> !NpcBundledModelCatalog.isHiddenLegacyAssetPath(path))
                    .forEach(entries::add);
            }
        } catch (IOException | UncheckedIOException ignored) {
            // Any walk failure returns an empty list without caching it, so the next call retries
            // instead of reusing the failure.
            return List.of();
        }
        // Case-insensitive order keeps "Wolf" and "wolf" next to each other; List.copyOf then
        // makes the cached list immutable for callers.
        entries.sort(String.CASE_INSENSITIVE_ORDER);
        cachedListRoot = root;
        cachedList = List.copyOf(entries);
        cachedListAt = now;
        return cachedList;
    }

    public static synchronized String load(String pathText) throws IOException {
        String clean = normalizeRelativePath(pathText);
        if (!isSupportedPath(clean)) throw new IOException("unsupported NPC model JSON path");
        Path root = root();
        // The relative path is resolved under the root before any file access; the real-path check
        // after it also catches links inside the folder that lead out of it.
        Path file = LorvifenSafePaths.resolveUnder(root, clean, "mobs");
        if (!Files.isRegularFile(file)) throw new IOException("NPC model JSON not found: " + clean);
        Path realRoot = root.toRealPath();
        Path realFile = file.toRealPath();
        if (!realFile.startsWith(realRoot)) throw new IOException("NPC model JSON path outside mobs");
        long bytes = Files.size(realFile);
        // Empty files and files over 1.5 MiB are rejected before any read or cache lookup.
        if (bytes < 1L || bytes > MAX_JSON_BYTES) throw new IOException("NPC model JSON size is invalid: " + bytes);
        long modified = Files.getLastModifiedTime(realFile).toMillis();
        CachedAsset cached = ASSET_CACHE.get(clean);
        // A cached entry is reused only while both the byte size and the millisecond modification
        // time match; an edit that keeps both unchanged is served from cache until
        // invalidateCache.
        if (cached != null && cached.bytes == bytes && cached.modified == modified) return cached.json;
        String json = Files.readString(realFile, StandardCharsets.UTF_8);
        if (json.length() > MAX_JSON_CHARS) throw new IOException("NPC model JSON exceeds character limit");
        validateJsonObject(json);
        // Only text that passed both limits and the object check is cached.
        ASSET_CACHE.put(clean, new CachedAsset(bytes, modified, json));
        return json;
    }

    /**
     * Runs the same path and size checks as load but reads no content; it touches no shared cache,
     * so it is not synchronized.
     */
    public static long fileSize(String pathText) throws IOException {
        String clean = normalizeRelativePath(pathText);
        if (!isSupportedPath(clean)) throw new IOException("unsupported NPC model JSON path");
        Path root = root();
        Path file = LorvifenSafePaths.resolveUnder(root, clean, "mobs");
        if (!Files.isRegularFile(file)) throw new IOException("NPC model JSON not found: " + clean);
        Path realRoot = root.toRealPath();
        Path realFile = file.toRealPath();
        if (!realFile.startsWith(realRoot)) throw new IOException("NPC model JSON path outside mobs");
        long bytes = Files.size(realFile);
        if (bytes < 1L || bytes > MAX_JSON_BYTES) throw new IOException("NPC model JSON size is invalid: " + bytes);
        return bytes;
    }

    public static synchronized void invalidateCache() {
        cachedListRoot = null;
        cachedList = List.of();
        cachedListAt = 0L;
        ASSET_CACHE.clear();
    }

    /**
     * prepareRoot runs first, so migrated legacy files already exist and the bundled copies skip
     * them; a failing preset is logged and the rest are still installed.
     */
    public static void ensureDefaults() {
        prepareRoot();
        for (NpcBundledModelCatalog.Preset preset : NpcBundledModelCatalog.all()) {
            try {
                writeBundledDefault(preset.modelPath(), preset.geometryResource());
                writeBundledDefault(preset.animationPath(), preset.animationResource());
            } catch (IOException exception) {
                LorvifenGameEditorMod.log("failed to install bundled NPC model '" + preset.id() + "': " + exception.getMessage());
            }
        }
    }

    /**
     * Failures are logged rather than thrown, so ensureDefaults still attempts the bundled files.
     */
    private static void prepareRoot() {
        Path targetRoot = root();
        try {
            Files.createDirectories(targetRoot);
            migrateLegacyAssets(LorvifenEditorPaths.legacyMobModels().toAbsolutePath().normalize(), targetRoot);
        } catch (IOException exception) {
            LorvifenGameEditorMod.log("failed to prepare NPC model folder 'mobs': " + exception.getMessage());
        }
    }

    /**
     * Legacy files are copied, not moved; a target that already exists is kept, and
     * COPY_ATTRIBUTES carries the modification time over.
     */
    private static void migrateLegacyAssets(Path legacyRoot, Path targetRoot) throws IOException {
        if (legacyRoot == null || targetRoot == null || legacyRoot.equals(targetRoot) || !Files.isDirectory(legacyRoot)) return;
        Path normalizedLegacy = legacyRoot.toAbsolutePath().normalize();
        Path normalizedTarget = targetRoot.toAbsolutePath().normalize();
        try (Stream<Path> stream = Files.walk(normalizedLegacy, MAX_DEPTH)) {
            // The walk is collected into a list before copying begins, so no files are created
            // while the stream is still open.
            for (Path source : stream.filter(Files::isRegularFile).toList()) {
                String relative = normalizedLegacy.relativize(source).toString().replace('\\', '/');
                if (!isSupportedPath(relative)) continue;
                Path target = LorvifenSafePaths.resolveUnder(normalizedTarget, relative, "mobs");
                if (Files.isRegularFile(target)) continue;
                Files.createDirectories(target.getParent());
                Files.copy(source, target, StandardCopyOption.COPY_ATTRIBUTES);
            }
        }
    }

    /**
     * "geometry/wolf.geo.json" and "geo/wolf.geo.json" both give "animations/wolf.animation.json";
     * another prefix keeps its folder, so "custom/a.geo.json" gives "custom/a.animation.json". A
     * path that fails the checks gives "".
     */
    public static String companionAnimationPath(String modelPath) {
        if (!isServerPath(modelPath) || !isGeometryPath(modelPath)) return "";
        try {
            String clean = normalizeRelativePath(modelPath);
            String lower = clean.toLowerCase(Locale.ROOT);
            // The prefix is matched on the lowercased copy but cut from the original, so the case
            // of the stem is kept.
            String stem = clean.substring(0, clean.length() - GEOMETRY_SUFFIX.length());
            if (lower.startsWith("geometry/")) stem = "animations/" + stem.substring("geometry/".length());
            else if (lower.startsWith("geo/")) stem = "animations/" + stem.substring("geo/".length());
            return stem + ANIMATION_SUFFIX;
        } catch (IOException ignored) {
            return "";
        }
    }

    /**
     * Only the suffix is compared, ignoring case and backslashes; no path validation happens here.
     */
    public static boolean isGeometryPath(String pathText) {
        return checked(pathText).endsWith(GEOMETRY_SUFFIX);
    }

    public static boolean isAnimationPath(String pathText) {
        return checked(pathText).endsWith(ANIMATION_SUFFIX);
    }

    public static boolean isSupportedPath(String pathText) {
        String clean = checked(pathText);
        return clean.endsWith(GEOMETRY_SUFFIX) || clean.endsWith(ANIMATION_SUFFIX);
    }

    /**
     * Requires both a successful normalization and a supported suffix; any rejection becomes false
     * instead of an exception.
     */
    public static boolean isServerPath(String pathText) {
        String clean = pathText == null ? "" : pathText.trim();
        // A colon rules out drive letters and namespaced ids such as "lorvifen_rpg_maker:geo/...".
        if (clean.isBlank() || clean.length() > 512 || clean.indexOf(':') >= 0) return false;
        try {
            normalizeRelativePath(clean);
            return isSupportedPath(clean);
        } catch (IOException ignored) {
            return false;
        }
    }

    public static boolean isDefaultZombieModel(String pathText) {
        String clean = pathText == null ? "" : pathText.trim().replace('\\', '/');
        return DEFAULT_MODEL_PATH.equalsIgnoreCase(clean)
            || "lorvifen_rpg_maker:geo/default_zombie.geo.json".equalsIgnoreCase(clean);
    }

    /**
     * A leading slash and doubled separators are removed first, so " \geometry//a.geo.json"
     * becomes "geometry/a.geo.json" before resolving.
     */
    public static String normalizeRelativePath(String pathText) throws IOException {
        String clean = pathText == null ? "" : pathText.trim().replace('\\', '/');
        while (clean.startsWith("/")) clean = clean.substring(1);
        while (clean.contains("//")) clean = clean.replace("//", "/");
        // Colons are refused, which blocks drive letters and namespaced ids; 512 characters is the
        // upper bound.
        if (clean.isBlank() || clean.length() > 512 || clean.indexOf(':') >= 0) throw new IOException("invalid NPC model JSON path");
        Path root = root();
        Path resolved = LorvifenSafePaths.resolveUnder(root, clean, "mobs");
        return root.relativize(resolved).toString().replace('\\', '/');
    }

    /**
     * Lowercased for suffix comparisons only; callers never use this value as a file path.
     */
    private static String checked(String pathText) {
        return pathText == null ? "" : pathText.trim().replace('\\', '/').toLowerCase(Locale.ROOT);
    }

    /**
     * Files whose real path cannot be resolved, such as broken links, count as outside.
     */
    private static boolean inside(Path root, Path path) {
        try {
            return path.toRealPath().startsWith(root);
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Gson reports malformed text with runtime exceptions, which are wrapped here; the IOException
     * for a non-object root is not a RuntimeException and passes through unwrapped.
     */
    private static void validateJsonObject(String json) throws IOException {
        try {
            JsonElement element = JsonParser.parseString(json);
            if (element == null || !element.isJsonObject()) throw new IOException("NPC model JSON root must be an object");
        } catch (RuntimeException exception) {
            throw new IOException("invalid NPC model JSON", exception);
        }
    }

    /**
     * An existing target is never overwritten, so files edited by the user survive every
     * ensureDefaults call.
     */
    private static void writeBundledDefault(String relativePath, String resourcePath) throws IOException {
        Path root = root();
        String clean = normalizeRelativePath(relativePath);
        Path target = LorvifenSafePaths.resolveUnder(root, clean, "mobs");
        if (Files.isRegularFile(target)) return;
        String json;
        try (InputStream stream = NpcModelAssetStore.class.getResourceAsStream(resourcePath)) {
            if (stream == null) throw new IOException("bundled resource missing: " + resourcePath);
            json = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
        validateJsonObject(json);
        Files.createDirectories(target.getParent());
        // The temporary file sits in the target directory so the rename stays on one file system;
        // its ".tmp" ending keeps it out of list while it exists.
        Path temporary = Files.createTempFile(target.getParent(), "." + target.getFileName() + ".", ".tmp");
        try {
            Files.writeString(temporary, json, StandardCharsets.UTF_8);
            try {
                Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ignored) {
                Files.move(temporary, target);
            } catch (FileAlreadyExistsException ignored) {
                // The target appeared in the meantime; the existing file is kept.
            }
        } finally {
            // After a successful move the temporary file is gone and this does nothing; it removes
            // the leftover only when the move did not happen.
            Files.deleteIfExists(temporary);
        }
    }

    private record CachedAsset(long bytes, long modified, String json) {
    }
}
