/*
 * Keeps a process-wide registry of stat sets read from "stats/sets" under the editor root,
 * together with the active set id, which is stored separately in "stats/active_set.json". reload()
 * rebuilds the registry from disk and then resolves the active id. setActive() writes the choice
 * to disk before changing memory. Every public method synchronizes on the class, so readers never
 * see a half-rebuilt map, and version goes up on each reload or activation so callers can detect
 * changes.
 */
package net.lorvifen.gameeditor.stat;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import net.lorvifen.gameeditor.LorvifenEditorPaths;

/** Loads all stats/sets/*.json files under the editor root and tracks the active saved set. */
public final class StatSetIndex {
    /**
     * Insertion order follows the sorted file names after a reload, which makes the "first loaded
     * set" fallback predictable.
     */
    private static final Map<String, StatSetDefinition> SETS = new LinkedHashMap<>();
    private static String activeSetId = "default_stats";
    private static long version;

    private StatSetIndex() {}

    /**
     * Clears the registry before reading. A missing folder leaves it empty and returns 0 loaded, 0
     * errors.
     */
    public static synchronized ReloadResult reload() {
        SETS.clear();
        int loaded = 0;
        int errors = 0;
        Path folder = folder();
        if (Files.isDirectory(folder)) {
            try (Stream<Path> stream = Files.list(folder)) {
                // Only regular ".json" files, matched case-insensitively and sorted by lowercased
                // name. When two files share an id, the earlier name wins.
                for (Path file : stream.filter(Files::isRegularFile)
                        .filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".json"))
                        .sorted(Comparator.comparing(path -> path.getFileName().toString().toLowerCase(Locale.ROOT)))
                        .toList()) {
                    try {
                        StatSetDefinition definition = StatSetDefinition.fromJson(Files.readString(file, StandardCharsets.UTF_8));
                        // definition.id() is never blank after clamp, so a file with a missing or
                        // invalid id loads as "default_stats" and counts as a duplicate if that id
                        // is already taken.
                        if (definition == null || !StatSetDefinition.isValidId(definition.id()) || SETS.containsKey(definition.id())) {
                            errors++;
                            continue;
                        }
                        SETS.put(definition.id(), definition);
                        loaded++;
                    } catch (IOException | RuntimeException ignored) {
                        errors++;
                    }
                }
            } catch (IOException ignored) {
                // Failing to list the folder counts as a single error.
                errors++;
            }
        }
        // The saved id is tried first, then "default_stats", then the first loaded set. If nothing
        // loaded, the id stays "default_stats" and active() serves built-in defaults.
        activeSetId = readActiveSetId();
        if (!SETS.containsKey(activeSetId)) {
            activeSetId = SETS.containsKey("default_stats")
                ? "default_stats"
                : SETS.keySet().stream().findFirst().orElse("default_stats");
        }
        version++;
        return new ReloadResult(loaded, errors);
    }

    public static synchronized Collection<StatSetDefinition> all() {
        // Returns an immutable snapshot of the list, but its elements are the same live
        // definitions held in the registry.
        return List.copyOf(SETS.values());
    }

    public static synchronized StatSetDefinition get(String id) {
        return SETS.get(StatSetDefinition.normalizeId(id));
    }

    public static synchronized StatSetDefinition active() {
        StatSetDefinition result = SETS.get(activeSetId);
        // When the active id is not loaded, each call builds a new defaults() instance, so edits
        // to the returned set are not kept between calls.
        return result == null ? StatSetDefinition.defaults() : result;
    }

    public static synchronized String activeSetId() { return activeSetId; }
    public static synchronized long version() { return version; }

    public static synchronized void setActive(String id) throws IOException {
        String clean = StatSetDefinition.normalizeId(id);
        // Only loaded sets can be activated, so reload() must run first.
        if (!SETS.containsKey(clean)) throw new IllegalArgumentException("Unknown stat set: " + id);
        Path file = activeFile();
        Files.createDirectories(file.getParent());
        JsonObject root = new JsonObject();
        root.addProperty("format", "lorvifen_rpg_maker.active_stat_set");
        root.addProperty("version", StatSetDefinition.VERSION);
        root.addProperty("activeSet", clean);
        // The new content goes to a sibling ".tmp" file and is then moved over the target. If the
        // atomic move throws, a plain replacing move is tried instead.
        Path temp = file.resolveSibling(file.getFileName().toString() + ".tmp");
        Files.writeString(temp, new GsonBuilder().setPrettyPrinting().create().toJson(root), StandardCharsets.UTF_8);
        try {
            Files.move(temp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException unsupportedAtomicMove) {
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
        }
        // Memory changes only after the file is in place. An IOException above leaves the previous
        // active id unchanged.
        activeSetId = clean;
        version++;
    }

    private static String readActiveSetId() {
        Path file = activeFile();
        // A missing or unreadable file, or one whose top level is not an object, gives
        // "default_stats". An invalid stored id normalizes to "", which reload() then replaces
        // through its fallback chain.
        if (!Files.isRegularFile(file)) return "default_stats";
        try {
            com.google.gson.JsonElement parsed = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
            if (parsed == null || !parsed.isJsonObject()) return "default_stats";
            return StatSetDefinition.normalizeId(StatSetDefinition.string(parsed.getAsJsonObject(), "activeSet", "default_stats"));
        } catch (IOException | RuntimeException ignored) {
            return "default_stats";
        }
    }

    /**
     * Both paths are resolved fresh on each call, so they follow editorRoot() if it changes.
     */
    private static Path folder() { return LorvifenEditorPaths.editorRoot().resolve("stats").resolve("sets").normalize(); }
    private static Path activeFile() { return LorvifenEditorPaths.editorRoot().resolve("stats").resolve("active_set.json").normalize(); }

    public record ReloadResult(int loaded, int errors) {}
}
