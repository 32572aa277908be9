/*
 * Loads item definitions from JSON files under the editor root's items/definitions folder into a
 * static, insertion-ordered map keyed by definition id, then serves lookups, snapshots and
 * set-membership counts from it. reload() rebuilds the map and bumps a revision counter so callers
 * can notice a reload, and every public method synchronizes on the class.
 */
package net.lorvifen.gameeditor.item;

import java.io.IOException;
import java.io.UncheckedIOException;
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

public final class ItemDefinitionIndex {
  private static final Map<String, ItemDefinition> ITEMS = new LinkedHashMap<>();
  private static long revision;

  private ItemDefinitionIndex() {}

  public static synchronized ReloadResult reload() {
    ITEMS.clear();
    int loaded = 0;
    int errors = 0;
    Path folder = folder();
    if (Files.isDirectory(folder)) {
      try (Stream<Path> stream = Files.walk(folder)) {
        for (Path file : stream.filter(Files::isRegularFile)
            .filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".json"))
            .sorted(Comparator.comparing(path -> folder.relativize(path).toString()
                .replace(path.getFileSystem().getSeparator(), "/").toLowerCase(Locale.ROOT)))
            .toList()) {
          try {
            ItemDefinition definition = ItemDefinition.fromJson(Files.readString(file, StandardCharsets.UTF_8));
            if (definition == null || !definition.enabled() || ITEMS.containsKey(definition.id())) {
              errors++;
              continue;
            }
            ITEMS.put(definition.id(), definition);
            loaded++;
          } catch (IOException | RuntimeException ignored) {
            errors++;
          }
        }
      } catch (IOException | UncheckedIOException ignored) {
        errors++;
      }
    }
    revision++;
    return new ReloadResult(loaded, errors);
  }

  public static synchronized ItemDefinition get(String id) {
    // Null looks up the empty key; other ids are trimmed and lowercased first.
    return ITEMS.get((id == null ? "" : id.trim()).toLowerCase(Locale.ROOT));
  }

  public static synchronized Collection<ItemDefinition> all() {
    return List.copyOf(ITEMS.values());
  }

  public static synchronized int countBySet(String setId) {
    String clean = (setId == null ? "" : setId.trim()).toLowerCase(Locale.ROOT);
    // Blank or null set ids count zero.
    if (clean.isBlank()) return 0;
    int count = 0;
    for (ItemDefinition definition : ITEMS.values()) {
      if (clean.equals(definition.setId())) count++;
    }
    return count;
  }

  public static synchronized long revision() {
    return revision;
  }

  public record ReloadResult(int loaded, int errors) {}

  private static Path folder() {
    return LorvifenEditorPaths.editorRoot().resolve("items").resolve("definitions").normalize();
  }
}
