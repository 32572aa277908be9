package net.lorvifen.gameeditor.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.lorvifen.gameeditor.LorvifenEditorPaths;

/** Dialogue editor layout choices kept between sessions: the width of the dialogue sets sidebar. */
final class DialogueEditorUiState {
    private static final String FILE_NAME = "dialogue_editor_ui.json";
    private static final int MIN_SIDEBAR_WIDTH = 136;
    private static final int MAX_SIDEBAR_WIDTH = 420;

    private DialogueEditorUiState() {
    }

    /** The sidebar width allowed on any screen, 136 to 420. */
    static int clamp(int width) {
        return Math.max(MIN_SIDEBAR_WIDTH, Math.min(MAX_SIDEBAR_WIDTH, width));
    }

    /** The stored width, clamped; the fallback when nothing readable is stored. */
    static int loadSidebarWidth(Path gameDirectory, int fallback) {
        try {
            JsonElement parsed = JsonParser.parseString(Files.readString(file(gameDirectory), StandardCharsets.UTF_8));
            JsonObject root = parsed != null && parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
            return root != null && root.has("sidebarWidth") ? clamp(root.get("sidebarWidth").getAsInt()) : fallback;
        } catch (IOException | RuntimeException ignored) {
            return fallback;
        }
    }

    /** Writes through a temporary file, so a reader never sees a partial file. */
    static void saveSidebarWidth(Path gameDirectory, int width) throws IOException {
        Path file = file(gameDirectory);
        Files.createDirectories(file.getParent());
        JsonObject root = new JsonObject();
        root.addProperty("sidebarWidth", clamp(width));
        Path temporary = file.resolveSibling(FILE_NAME + ".tmp");
        Files.writeString(temporary, root.toString(), StandardCharsets.UTF_8);
        try {
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static Path file(Path gameDirectory) {
        return LorvifenEditorPaths.settings(gameDirectory).resolve(FILE_NAME).normalize();
    }
}
