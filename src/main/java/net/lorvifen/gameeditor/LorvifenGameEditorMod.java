/*
 * Records the running server's directory as the editor's game root and appends timestamped lines
 * to a debug.log file under the editor root. configureServerRoot passes the absolute, normalized
 * server directory first to LorvifenEditorPaths and then to DefaultContentInstaller. log resolves
 * its file through LorvifenEditorPaths.editorRoot() on every call.
 */
package net.lorvifen.gameeditor;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;

import net.minecraft.server.MinecraftServer;

public final class LorvifenGameEditorMod {
    public static final String MODID = "lorvifen_rpg_maker";

    private LorvifenGameEditorMod() {
    }

    public static void configureServerRoot(MinecraftServer server) {
        // A null server is ignored, so no root is set and nothing is installed.
        if (server == null) {
            return;
        }
        Path root = server.getServerDirectory().toAbsolutePath().normalize();
        LorvifenEditorPaths.setServerGameRoot(root);
        // Installation runs after the root is stored and receives the same normalized path.
        DefaultContentInstaller.install(root);
    }

    public static void log(String message) {
        try {
            Path logFile = LorvifenEditorPaths.editorRoot().resolve("debug.log").normalize();
            Files.createDirectories(logFile.getParent());
            // Each entry is one line: the local time in brackets, a space, the message (null
            // becomes empty) and the platform line separator.
            String line = "[" + LocalDateTime.now() + "] "
                    + (message == null ? "" : message)
                    + java.lang.System.lineSeparator();
            // CREATE together with APPEND makes the first call create the file and later calls add
            // to its end without truncating it.
            Files.writeString(logFile, line, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException | RuntimeException exception) {
            // Debug logging must never change gameplay or terminate game processing.
            LorvifenGameEditorFabric.LOGGER.debug("Could not append DRM debug.log", exception);
        }
    }

}
