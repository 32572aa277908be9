/*
 * Walks the GUI, currency HUD layout and hud/sets folders for JSON files holding a GUI layout, and
 * lets UiRenderProfile.ensureDefaultSprite update each layout. migrate picks the three roots,
 * migrateTree lists candidate files, migrateFile parses a file and picks its layout object, and
 * writeAtomically stores the result through a temporary file. Failures on any folder or file are
 * swallowed.
 */
package net.lorvifen.gameeditor;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Comparator;
import java.util.Locale;
import java.util.stream.Stream;

import net.lorvifen.gameeditor.layout.UiRenderProfile;

/**
 * Adds the default sprite UI profile to discovered GUI layout files, keeping a backup of each changed file.
 */
final class DefaultGuiSpriteProfileMigrator {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Appended to the full file name, for example shop.json.before_sprite_ui; isJson rejects such
     * names, so backups are never migrated themselves.
     */
    private static final String BACKUP_SUFFIX = ".before_sprite_ui";

    private DefaultGuiSpriteProfileMigrator() {
    }

    static void migrate(Path gameRoot) {
        Path safeRoot = (gameRoot == null ? Path.of(".") : gameRoot).toAbsolutePath().normalize();
        migrateTree(LorvifenEditorPaths.gui(safeRoot));
        migrateTree(LorvifenEditorPaths.currencyHudLayouts(safeRoot));
        migrateTree(LorvifenEditorPaths.hud(safeRoot).resolve("sets"));
    }

    private static void migrateTree(Path root) {
        Path safeRoot = root == null ? null : root.toAbsolutePath().normalize();
        // Symbolic links are not followed, neither for this root nor for files below it, and a
        // missing folder is skipped.
        if (safeRoot == null || !Files.isDirectory(safeRoot, LinkOption.NOFOLLOW_LINKS)) return;
        try (Stream<Path> stream = Files.walk(safeRoot)) {
            // Sorting by path string gives a fixed order of rewrites, and the startsWith check
            // below limits writes to files under the normalized root.
            for (Path file : stream
                    .filter(path -> Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS))
                    .filter(DefaultGuiSpriteProfileMigrator::isJson)
                    .sorted(Comparator.comparing(Path::toString))
                    .toList()) {
                Path safeFile = file.toAbsolutePath().normalize();
                if (safeFile.startsWith(safeRoot)) migrateFile(safeFile);
            }
        } catch (IOException | RuntimeException ignored) {
        }
    }

    private static void migrateFile(Path file) {
        try {
            JsonElement parsed = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
            if (parsed == null || !parsed.isJsonObject()) return;
            JsonObject root = parsed.getAsJsonObject();
            JsonObject layout = layoutObject(root);
            // Nothing is written when no layout object is found or when ensureDefaultSprite
            // returns false.
            if (layout == null || !UiRenderProfile.ensureDefaultSprite(layout)) return;
            Path backup = file.resolveSibling(file.getFileName() + BACKUP_SUFFIX);
            // The backup is made only once, so it keeps the content from before the first change
            // and later runs never replace it.
            if (!Files.exists(backup, LinkOption.NOFOLLOW_LINKS)) Files.copy(file, backup);
            // The whole root object is written back pretty-printed, not just the layout, which
            // also reformats the rest of the file.
            writeAtomically(file, GSON.toJson(root) + System.lineSeparator());
        } catch (IOException | RuntimeException ignored) {
        }
    }

    /**
     * Prefers a nested "layout" object that itself looks like a GUI layout, then falls back to the
     * root; for example {"layout":{"guiType":"shop","elements":[]}} yields the inner object.
     */
    private static JsonObject layoutObject(JsonObject root) {
        JsonElement nested = root.get("layout");
        if (nested != null && nested.isJsonObject() && isGuiLayout(nested.getAsJsonObject())) {
            return nested.getAsJsonObject();
        }
        return isGuiLayout(root) ? root : null;
    }

    /**
     * A layout needs a guiType key and either elements or stage.
     */
    private static boolean isGuiLayout(JsonObject object) {
        return object != null && object.has("guiType")
                && (object.has("elements") || object.has("stage"));
    }

    /**
     * Case-insensitive, so PANEL.JSON counts; temporary and backup names end in other suffixes and
     * are left out.
     */
    private static boolean isJson(Path path) {
        String name = path == null || path.getFileName() == null ? ""
                : path.getFileName().toString().toLowerCase(Locale.ROOT);
        return name.endsWith(".json");
    }

    /**
     * Writes to a sibling .sprite_ui.tmp file, then moves it over the target, atomically where the
     * file system allows and otherwise with a plain replacing move.
     */
    private static void writeAtomically(Path target, String content) throws IOException {
        Path temporary = target.resolveSibling(target.getFileName() + ".sprite_ui.tmp");
        Files.writeString(
                temporary,
                content,
                StandardCharsets.UTF_8,
                StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING,
                StandardOpenOption.WRITE
        );
        try {
            Files.move(
                    temporary,
                    target,
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING
            );
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
