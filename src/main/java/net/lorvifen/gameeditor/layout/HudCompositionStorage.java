/*
 * Reads and writes the HUD composition JSON in a "hud" folder under the editor root resolved from
 * the game root. Loading never throws: a missing or unreadable file, or bad JSON, yields defaults.
 * Saving creates the folder, writes pretty-printed JSON, then hands the saved composition to
 * HudCreativeModePolicy.applySaved.
 */
package net.lorvifen.gameeditor.layout;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.lorvifen.gameeditor.LorvifenEditorPaths;

/** JSON IO for {@code hud/hud_composition.json}. */
public final class HudCompositionStorage {
    public static final String FILE_NAME = "hud_composition.json";

    private HudCompositionStorage() {}

    public static Path folder(Path gameRoot) {
        return LorvifenEditorPaths.editorRoot(gameRoot).resolve("hud").normalize();
    }

    public static Path file(Path gameRoot) {
        return folder(gameRoot).resolve(FILE_NAME).normalize();
    }

    public static HudComposition loadOrDefaults(Path gameRoot) {
        Path file = file(gameRoot);
        // A missing path or a directory skips reading and returns defaults.
        if (!Files.isRegularFile(file)) return HudComposition.defaults();
        try {
            return HudComposition.fromJson(Files.readString(file, StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException ignored) {
            return HudComposition.defaults();
        }
    }

    public static void save(Path gameRoot, HudComposition composition) throws IOException {
        // A null composition saves the defaults.
        HudComposition saved = composition == null ? HudComposition.defaults() : composition;
        Files.createDirectories(folder(gameRoot));
        // The file is created or overwritten. An IOException from the write propagates before
        // applySaved runs, so the creative-mode policy only sees compositions that were written.
        Files.writeString(file(gameRoot), saved.toJson(), StandardCharsets.UTF_8);
        HudCreativeModePolicy.applySaved(gameRoot, saved);
    }
}
