/*
 * Keeps one static ItemEditorSettings loaded from items/editor_settings.json under the editor
 * root, starting from the defaults and falling back to them.
 */
package net.lorvifen.gameeditor.item;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.lorvifen.gameeditor.LorvifenEditorPaths;

public final class ItemEditorSettingsIndex {
  private static ItemEditorSettings current = ItemEditorSettings.defaults();
  private static long revision;

  private ItemEditorSettingsIndex() {}

  public static synchronized boolean reload() {
    Path file = file();
    try {
      ItemEditorSettings loaded = Files.isRegularFile(file)
          ? ItemEditorSettings.fromJson(Files.readString(file, StandardCharsets.UTF_8)) : null;
      // A missing, unparsable or non-object file installs defaults and returns false; revision
      // still rises so readers see the change.
      current = loaded == null ? ItemEditorSettings.defaults() : loaded;
      revision++;
      return loaded != null;
    } catch (IOException | RuntimeException ignored) {
      current = ItemEditorSettings.defaults();
      revision++;
      return false;
    }
  }

  public static synchronized ItemEditorSettings current() {
    // Round-tripping through JSON hands each caller a separate copy, so their edits do not reach
    // the shared instance.
    return ItemEditorSettings.fromJson(current.toJson());
  }

  public static synchronized long revision() {
    return revision;
  }

  private static Path file() {
    return LorvifenEditorPaths.editorRoot().resolve("items").resolve(ItemEditorSettings.FILE_NAME).normalize();
  }
}
