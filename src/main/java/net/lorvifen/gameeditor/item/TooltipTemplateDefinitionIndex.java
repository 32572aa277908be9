/*
 * Keeps a process-wide registry of tooltip templates keyed by id, rebuilt by `reload()` from two
 * trees under the editor root. Dedicated JSON files under items/tooltip_templates load first. GUI
 * scene files that `TooltipLayoutCompiler` recognises as tooltip layouts load second. A parallel
 * map records where each id came from, and that origin decides which duplicate wins. Every method
 * is synchronized on the class, so readers wait while a reload replaces the maps, and a revision
 * counter lets callers notice each rebuild.
 */
package net.lorvifen.gameeditor.item;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import net.lorvifen.gameeditor.LorvifenEditorPaths;

/** Loads dedicated tooltip templates and GUI scenes that contain a template definition. */
public final class TooltipTemplateDefinitionIndex {
    /**
     * Maps each template id to its definition in load order. It is cleared and refilled on each
     * reload.
     */
    private static final Map<String, TooltipTemplateDefinition> TEMPLATES = new LinkedHashMap<>();
    /**
     * Holds "" for templates from the dedicated folder and the slash-separated path relative to
     * the gui folder for templates compiled from scenes.
     */
    private static final Map<String, String> SOURCE_PATHS = new LinkedHashMap<>();
    /**
     * Counts completed reloads and starts at 0.
     */
    private static long revision;

    private TooltipTemplateDefinitionIndex() {}

    public static synchronized ReloadResult reload() {
        TEMPLATES.clear();
        SOURCE_PATHS.clear();
        int loaded = 0;
        int errors = 0;
        Path folder = LorvifenEditorPaths.editorRoot()
                .resolve("items").resolve("tooltip_templates").normalize();
        if (Files.isDirectory(folder)) {
            try (Stream<Path> stream = Files.walk(folder)) {
                // Sorting by the lowercased relative path makes the load order, and with it which
                // duplicate id wins, the same on every platform.
                List<Path> files = stream.filter(Files::isRegularFile)
                        .filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".json"))
                        .sorted(Comparator.comparing(path -> folder.relativize(path).toString().toLowerCase(Locale.ROOT)))
                        .toList();
                for (Path file : files) {
                    try {
                        TooltipTemplateDefinition definition = TooltipTemplateDefinition.fromJson(
                                Files.readString(file, StandardCharsets.UTF_8));
                        // For a duplicate id the first file in sorted order wins: if "a.json" and
                        // "b/c.json" both declare "sword", "a.json" is kept and "b/c.json" counts
                        // as an error. Disabled or unparseable templates count as errors too.
                        if (definition == null || !definition.enabled() || TEMPLATES.containsKey(definition.id())) {
                            errors++;
                            continue;
                        }
                        TEMPLATES.put(definition.id(), definition);
                        SOURCE_PATHS.put(definition.id(), "");
                        loaded++;
                    } catch (IOException | RuntimeException exception) {
                        errors++;
                    }
                }
            } catch (IOException exception) {
                errors++;
            }
        }

        Path guiFolder = LorvifenEditorPaths.editorRoot().resolve("gui").normalize();
        if (Files.isDirectory(guiFolder)) {
            // The walk goes at most three levels below the gui folder.
            try (Stream<Path> stream = Files.walk(guiFolder, 3)) {
                List<Path> files = stream.filter(Files::isRegularFile)
                        .filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".json"))
                        .sorted(Comparator.comparing(path -> guiFolder.relativize(path).toString().toLowerCase(Locale.ROOT)))
                        .toList();
                for (Path file : files) {
                    try {
                        JsonElement parsed = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
                        JsonObject root = parsed != null && parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
                        // A scene that is not a tooltip layout is skipped without counting as an
                        // error.
                        if (!TooltipLayoutCompiler.isTooltipLayout(root)) continue;
                        TooltipTemplateDefinition definition = TooltipLayoutCompiler.compile(root);
                        // A scene may replace a template with the same id from the dedicated
                        // folder, whose source path is blank, but not one from an earlier scene.
                        // So a scene overrides items/tooltip_templates/x.json, while a second
                        // scene with id "x" counts as an error.
                        if (definition == null || !definition.enabled() || (TEMPLATES.containsKey(definition.id()) &&
                                !SOURCE_PATHS.getOrDefault(definition.id(), "").isBlank())) {
                            errors++;
                            continue;
                        }
                        TEMPLATES.put(definition.id(), definition);
                        // Backslashes are turned into slashes so the recorded path looks the same
                        // on every platform.
                        SOURCE_PATHS.put(definition.id(), guiFolder.relativize(file).toString().replace('\\', '/'));
                        loaded++;
                    } catch (IOException | RuntimeException exception) {
                        errors++;
                    }
                }
            } catch (IOException exception) {
                errors++;
            }
        }
        // The counter goes up even when a reload ends with errors or loads nothing.
        revision++;
        return new ReloadResult(loaded, errors);
    }

    public static synchronized TooltipTemplateDefinition get(String id) {
        // The argument is trimmed and lowercased before the lookup, and null looks up "".
        return TEMPLATES.get(id == null ? "" : id.trim().toLowerCase(Locale.ROOT));
    }

    /**
     * Returns an immutable snapshot, so a later reload does not change a list already handed out.
     */
    public static synchronized Collection<TooltipTemplateDefinition> all() { return List.copyOf(TEMPLATES.values()); }
    public static synchronized long revision() { return revision; }

    public static synchronized String sourcePath(String id) {
        return SOURCE_PATHS.getOrDefault(id == null ? "" : id.trim().toLowerCase(Locale.ROOT), "");
    }

    /**
     * Sorted by display name ignoring case, with the id breaking ties between equal names.
     */
    public static synchronized List<Summary> summaries() {
        return TEMPLATES.values().stream()
                .map(value -> new Summary(value.id(), value.displayName(),
                        SOURCE_PATHS.getOrDefault(value.id(), "")))
                .sorted(Comparator.comparing(Summary::displayName, String.CASE_INSENSITIVE_ORDER)
                        .thenComparing(Summary::id))
                .toList();
    }

    public record ReloadResult(int loaded, int errors) {}

    public record Summary(String id, String displayName, String sourcePath) {}
}
