/*
 * Loads item set definitions from JSON files under items/sets in the editor root into a static map
 * keyed by set id, in the order the files are read. It serves lookups and snapshots from that map.
 * reload() clears and rebuilds the map and bumps a revision counter on every call, and all public
 * methods synchronize on the class.
 */
package net.lorvifen.gameeditor.item;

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

public final class ItemSetDefinitionIndex {
  private static final Map<String, ItemSetDefinition> SETS = new LinkedHashMap<>();
  private static long revision;

  private ItemSetDefinitionIndex() {}

  public static synchronized ReloadResult reload() {
    SETS.clear();
    int loaded = 0;
    int errors = 0;
    Path folder = LorvifenEditorPaths.editorRoot().resolve("items").resolve("sets").normalize();
    if (Files.isDirectory(folder)) {
      try (Stream<Path> stream = Files.walk(folder)) {
        for (Path file : stream.filter(Files::isRegularFile)
            .filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".json"))
            .sorted(Comparator.comparing(path -> folder.relativize(path).toString().toLowerCase(Locale.ROOT)))
            .toList()) {
          try {
            ItemSetDefinition definition = ItemSetDefinition.fromJson(Files.readString(file, StandardCharsets.UTF_8));
            if (definition == null || !definition.enabled() || SETS.containsKey(definition.id())) {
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
        errors++;
      }
    }
    revision++;
    return new ReloadResult(loaded, errors);
  }

  public static synchronized ItemSetDefinition get(String id) {
    // The requested id is trimmed and lowercased; null looks up the empty string.
    return SETS.get(normalize(id));
  }

  public static synchronized Collection<ItemSetDefinition> all() {
    return List.copyOf(SETS.values());
  }

  public static synchronized long revision() {
    return revision;
  }

  private static String normalize(String value) {
    return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
  }

  public record ReloadResult(int loaded, int errors) {}
}
