/*
 * Loads the enabled HUD definitions from a game root's vanilla and custom definition folders and
 * keeps the result in static fields shared by every caller. load first hashes each folder's .json
 * file names, sizes and modification times. If the root and hash match the previous call, it
 * returns the cached list; otherwise loadFolder reads every file through loadFile and
 * HudDefinition.from and replaces the cache. invalidate clears the cache so the next load
 * reparses. Both methods are synchronized because they share that state.
 */
package net.lorvifen.gameeditor.hudmaker;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.lorvifen.gameeditor.LorvifenEditorPaths;
import net.lorvifen.gameeditor.LorvifenGameEditorFabric;

public final class HudDefinitionLoader {
    public static final String DEFAULT_HEALTH_RESOURCE =
            "lorvifen_rpg_maker_defaults/hud/definitions/vanilla/health_bar.json";

    private static Path cachedGameRoot;
    private static long cachedSignature = Long.MIN_VALUE;
    private static List<HudDefinition> cachedDefinitions = List.of();

    private HudDefinitionLoader() {}

    public static synchronized List<HudDefinition> load(Path gameRoot) {
        // A null root means the working directory; making the path absolute and normalized lets
        // "x/../game" and "game" hit the same cache entry.
        Path root = (gameRoot == null ? Path.of(".") : gameRoot).toAbsolutePath().normalize();
        Path vanillaFolder = LorvifenEditorPaths.hudVanillaDefinitions(root);
        Path customFolder = LorvifenEditorPaths.hudCustomDefinitions(root);
        // Both folders feed one value, so a change in either folder misses the cache.
        long signature = folderSignature(vanillaFolder) * 31L + folderSignature(customFolder);
        if (root.equals(cachedGameRoot) && signature == cachedSignature) return cachedDefinitions;

        List<HudDefinition> definitions = new ArrayList<>();
        // Vanilla definitions come before custom ones in the result, and each folder's files are
        // in file-name order.
        loadFolder(vanillaFolder, definitions);
        loadFolder(customFolder, definitions);
        cachedGameRoot = root;
        cachedSignature = signature;
        // The cache holds an unmodifiable copy, so every call that hits the cache returns that
        // same list instance.
        cachedDefinitions = List.copyOf(definitions);
        return cachedDefinitions;
    }

    public static synchronized void invalidate() {
        cachedGameRoot = null;
        cachedSignature = Long.MIN_VALUE;
        cachedDefinitions = List.of();
    }

    private static void loadFolder(Path folder, List<HudDefinition> out) {
        // A missing folder adds nothing and is not treated as an error.
        if (folder == null || !Files.isDirectory(folder)) return;
        try (var stream = Files.list(folder)) {
            List<Path> files = stream
                    .filter(path -> path != null && Files.isRegularFile(path))
                    .filter(path -> path.getFileName() != null && path.getFileName().toString().endsWith(".json"))
                    .sorted(Comparator.comparing(path -> path.getFileName().toString()))
                    .toList();

            for (Path file : files) {
                HudDefinition definition = loadFile(file);
                // Files that fail to parse, are not JSON objects or have "enabled": false are left
                // out, and one bad file does not stop the rest.
                if (definition != null && definition.enabled()) out.add(definition);
            }
        } catch (RuntimeException | IOException exception) {
            LorvifenGameEditorFabric.LOGGER.warn("HUD Maker definition folder load failed: {}", exception.getMessage());
        }
    }

    private static HudDefinition loadFile(Path file) {
        try {
            JsonElement parsed = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
            if (parsed == null || !parsed.isJsonObject()) return null;
            return HudDefinition.from(parsed.getAsJsonObject());
        } catch (RuntimeException | IOException exception) {
            LorvifenGameEditorFabric.LOGGER.warn("HUD Maker definition load failed: {} / {}", file, exception.getMessage());
            return null;
        }
    }

    private static long folderSignature(Path folder) {
        // A missing folder hashes to 0, so creating or deleting the folder changes the signature.
        if (folder == null || !Files.isDirectory(folder)) return 0L;
        long hash = 1L;
        try (var stream = Files.list(folder)) {
            List<Path> files = stream
                    .filter(Files::isRegularFile)
                    .filter(path -> path.getFileName() != null && path.getFileName().toString().endsWith(".json"))
                    .sorted(Comparator.comparing(path -> path.getFileName().toString()))
                    .toList();
            for (Path file : files) {
                // Each file mixes in its name, byte size and last-modified time in name order, so
                // adding, removing, renaming, resizing or touching a .json file changes the hash.
                hash = 31L * hash + file.getFileName().toString().hashCode();
                hash = 31L * hash + Files.size(file);
                hash = 31L * hash + Files.getLastModifiedTime(file).toMillis();
            }
        } catch (IOException ignored) {
            // If listing a folder or reading a file's attributes fails, this folder's part of the
            // signature is Long.MIN_VALUE.
            return Long.MIN_VALUE;
        }
        return hash;
    }
}
