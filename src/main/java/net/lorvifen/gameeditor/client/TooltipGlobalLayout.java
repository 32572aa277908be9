package net.lorvifen.gameeditor.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import net.lorvifen.gameeditor.LorvifenEditorPaths;
import net.lorvifen.gameeditor.item.TooltipLayoutCompiler;
import net.lorvifen.gameeditor.item.TooltipTemplateDefinition;

/**
 * The tooltip template chosen for all items. The id names a tooltip GUI layout (by its id or its
 * file name) in the GUI folder, searched three levels deep as the template index does, or else a
 * dedicated template file. The result is kept until its file changes; a miss is looked up again
 * after two seconds.
 */
final class TooltipGlobalLayout {
    private static final long MISS_RETRY_MILLIS = 2_000L;
    private static Cached cached;

    private TooltipGlobalLayout() {
    }

    /** The template for the id, enabled or not, or null when none is found. */
    static synchronized TooltipTemplateDefinition current(Path gameDirectory, String templateId) {
        String id = templateId == null ? "" : templateId.trim().toLowerCase(Locale.ROOT);
        Cached entry = cached;
        if (entry != null && entry.gameDirectory.equals(gameDirectory) && entry.id.equals(id) && entry.fresh()) {
            return entry.definition;
        }
        cached = resolve(gameDirectory, id);
        return cached.definition;
    }

    private static Cached resolve(Path gameDirectory, String id) {
        Path guiFolder = LorvifenEditorPaths.gui(gameDirectory);
        if (!id.isBlank() && Files.isDirectory(guiFolder)) {
            try (Stream<Path> stream = Files.walk(guiFolder, 3)) {
                List<Path> files = stream.filter(Files::isRegularFile)
                        .filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".json"))
                        .sorted(Comparator.comparing(path -> guiFolder.relativize(path).toString().toLowerCase(Locale.ROOT)))
                        .toList();
                for (Path file : files) {
                    TooltipTemplateDefinition definition = compile(file);
                    if (definition != null && (id.equals(definition.id()) || id.equals(stem(file)))) {
                        return new Cached(gameDirectory, id, file, lastModified(file), definition, System.currentTimeMillis());
                    }
                }
            } catch (IOException | RuntimeException ignored) {
                // An unreadable folder counts as a miss.
            }
        }
        Path template = LorvifenEditorPaths.itemTooltipTemplates(gameDirectory).resolve(id + ".json").normalize();
        if (!id.isBlank() && Files.isRegularFile(template)) {
            try {
                TooltipTemplateDefinition definition = TooltipTemplateDefinition.fromJson(
                        Files.readString(template, StandardCharsets.UTF_8));
                if (definition != null) {
                    return new Cached(gameDirectory, id, template, lastModified(template), definition, System.currentTimeMillis());
                }
            } catch (IOException ignored) {
                // Falls through to a miss.
            }
        }
        return new Cached(gameDirectory, id, null, 0L, null, System.currentTimeMillis());
    }

    /** The compiled layout, or null when the file is not a tooltip GUI layout. */
    private static TooltipTemplateDefinition compile(Path file) {
        try {
            JsonElement parsed = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
            JsonObject root = parsed != null && parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
            return TooltipLayoutCompiler.isTooltipLayout(root) ? TooltipLayoutCompiler.compile(root) : null;
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    private static String stem(Path file) {
        String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
        return name.substring(0, name.length() - ".json".length());
    }

    private static long lastModified(Path file) {
        try {
            return Files.getLastModifiedTime(file).toMillis();
        } catch (IOException ignored) {
            return -1L;
        }
    }

    private record Cached(Path gameDirectory, String id, Path file, long modified, TooltipTemplateDefinition definition,
            long resolvedAt) {
        boolean fresh() {
            return file == null
                    ? System.currentTimeMillis() - resolvedAt < MISS_RETRY_MILLIS
                    : modified == lastModified(file);
        }
    }
}
