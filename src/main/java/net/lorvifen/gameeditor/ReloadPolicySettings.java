/*
 * Reads and writes a small JSON settings file that holds two boolean reload flags. Parsed content
 * is cached per absolute path and reused only while the file's modification time, size and file
 * key match the stamp taken when it was read. loadOrCreate parses, normalizes and caches the file,
 * and writes defaults when nothing usable was read. save normalizes the tree and writes it,
 * dropping the cache entry. All cache access happens under one lock, and callers always receive
 * deep copies, so the cached tree is never mutated.
 */
package net.lorvifen.gameeditor;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public final class ReloadPolicySettings {
    public static final String FILE_NAME = "reload_policy.json";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Object CACHE_LOCK = new Object();
    /**
     * Guarded by CACHE_LOCK; each entry pairs a normalized tree with the stamp observed before it
     * was read.
     */
    private static final Map<Path, CacheEntry> CACHE = new HashMap<>();

    private ReloadPolicySettings() {
    }

    /**
     * Each call goes through loadOrCreate, so the file is stat'ed on every query; a missing or
     * unreadable flag counts as true.
     */
    public static boolean reloadOnTrigger() {
        return boolValue(loadOrCreate(), "reloadOnTrigger", true);
    }

    public static boolean manualReloadEnabled() {
        return boolValue(loadOrCreate(), "manualReloadCommand", true);
    }

    public static JsonObject loadOrCreate() {
        return loadOrCreate(null);
    }

    /**
     * Makes up to two read attempts. If the stamp taken after a read differs from the one taken
     * before it, the result is not cached and the read is retried against the new stamp.
     */
    public static JsonObject loadOrCreate(Path gameRoot) {
        Path file = cacheKey(gameRoot);
        synchronized (CACHE_LOCK) {
            FileStamp stamp = stamp(file);
            JsonObject lastRead = null;
            for (int attempt = 0; stamp != null && attempt < 2; attempt++) {
                CacheEntry cached = CACHE.get(file);
                if (cached != null && cached.stamp().equals(stamp)) {
                    return cached.root().deepCopy();
                }
                try {
                    JsonElement parsed = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
                    // A parse yielding an array or primitive is replaced by the default settings.
                    JsonObject root = parsed != null && parsed.isJsonObject() ? parsed.getAsJsonObject() : defaults();
                    normalize(root);
                    lastRead = root;
                    FileStamp current = stamp(file);
                    // Caching only when the file did not change during the read keeps a stamp from
                    // being paired with stale content.
                    if (stamp.equals(current)) {
                        CACHE.put(file, new CacheEntry(stamp, root.deepCopy()));
                        return root.deepCopy();
                    }
                    CACHE.remove(file);
                    stamp = current;
                } catch (IOException | RuntimeException ignored) {
                    CACHE.remove(file);
                    // A missing file, non-regular path, or read or parse failure ends the loop
                    // with nothing read, which leads to defaults being written over the path.
                    stamp = null;
                }
            }
            // The file changed during both attempts, so the latest parse is returned without
            // caching it.
            if (lastRead != null) return lastRead.deepCopy();
            JsonObject defaults = defaults();
            try {
                // A failed write is ignored, and the defaults are still returned.
                writeAndInvalidate(file, defaults);
            } catch (IOException ignored) {
            }
            return defaults.deepCopy();
        }
    }

    public static void save(Path gameRoot, JsonObject root) throws IOException {
        // A null root saves defaults; copying first keeps the caller's object from being
        // normalized in place.
        JsonObject value = root == null ? defaults() : root.deepCopy();
        normalize(value);
        Path file = cacheKey(gameRoot);
        synchronized (CACHE_LOCK) {
            writeAndInvalidate(file, value);
        }
    }

    public static void save(Path gameRoot, boolean reloadOnTrigger, boolean manualReloadCommand) throws IOException {
        JsonObject root = defaults();
        root.addProperty("reloadOnTrigger", reloadOnTrigger);
        root.addProperty("manualReloadCommand", manualReloadCommand);
        save(gameRoot, root);
    }

    public static Path file(Path gameRoot) {
        // A null game root resolves against the default settings directory.
        Path settings = gameRoot == null ? LorvifenEditorPaths.settings() : LorvifenEditorPaths.settings(gameRoot);
        return settings.resolve(FILE_NAME).normalize();
    }

    private static Path cacheKey(Path gameRoot) {
        // Absolute, normalized keys make relative and absolute spellings of one path share a cache
        // entry.
        return file(gameRoot).toAbsolutePath().normalize();
    }

    private static FileStamp stamp(Path file) {
        try {
            BasicFileAttributes attributes = Files.readAttributes(file, BasicFileAttributes.class);
            // Directories and other non-regular paths are treated like a missing file.
            if (!attributes.isRegularFile()) return null;
            return new FileStamp(attributes.lastModifiedTime(), attributes.size(), attributes.fileKey());
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    private static void writeAndInvalidate(Path file, JsonObject root) throws IOException {
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, GSON.toJson(root), StandardCharsets.UTF_8);
        } finally {
            // Runs even when the write throws, so the next load re-reads from disk instead of
            // trusting an old entry.
            CACHE.remove(file);
        }
    }

    private static JsonObject defaults() {
        JsonObject root = new JsonObject();
        root.addProperty("type", "reload_policy");
        root.addProperty("version", 1);
        root.addProperty("reloadOnTrigger", true);
        root.addProperty("manualReloadCommand", true);
        return root;
    }

    /**
     * Forces type and version, coerces both flags to booleans with true as the fallback, and drops
     * two other keys.
     */
    private static void normalize(JsonObject root) {
        if (root == null) return;
        root.addProperty("type", "reload_policy");
        root.addProperty("version", 1);
        root.addProperty("reloadOnTrigger", boolValue(root, "reloadOnTrigger", true));
        root.addProperty("manualReloadCommand", boolValue(root, "manualReloadCommand", true));
        root.remove("editorGuiScaleAssist");
        root.remove("editorGuiScaleAccepted");
    }

    private static boolean boolValue(JsonObject object, String key, boolean fallback) {
        JsonElement value = object == null ? null : object.get(key);
        if (value == null || value.isJsonNull()) return fallback;
        try {
            // Values Gson cannot convert to a boolean throw here and yield the fallback.
            return value.getAsBoolean();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Record equality compares all three components, and a null file key is permitted.
     */
    private record FileStamp(FileTime lastModifiedTime, long size, Object fileKey) {
        private FileStamp {
            Objects.requireNonNull(lastModifiedTime, "lastModifiedTime");
        }
    }

    private record CacheEntry(FileStamp stamp, JsonObject root) {
        private CacheEntry {
            Objects.requireNonNull(stamp, "stamp");
            Objects.requireNonNull(root, "root");
        }
    }
}
