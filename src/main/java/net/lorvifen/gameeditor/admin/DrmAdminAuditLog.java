package net.lorvifen.gameeditor.admin;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.UUID;

import net.lorvifen.gameeditor.LorvifenEditorPaths;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Appends one JSON line per admin mutation (applied, queued, cancelled or refused) to
 * admin_audit.log under the editor root. Callers redact what must not be logged.
 */
public final class DrmAdminAuditLog {
    public static final String FILE_NAME = "admin_audit.log";
    private static final Logger LOGGER = LoggerFactory.getLogger("lorvifen_rpg_maker");

    private DrmAdminAuditLog() {
    }

    /** A failed write is logged and never fails the mutation it records. */
    public static synchronized void write(MinecraftServer server, UUID actor, String actorName, UUID target,
                                          String targetName, String section, String action, String key,
                                          String value, String result, boolean pending) {
        JsonObject entry = new JsonObject();
        entry.addProperty("time", Instant.now().toString());
        entry.addProperty("actor", actor == null ? "" : actor.toString());
        entry.addProperty("actorName", actorName == null ? "" : actorName);
        entry.addProperty("target", target == null ? "" : target.toString());
        entry.addProperty("targetName", targetName == null ? "" : targetName);
        entry.addProperty("section", section == null ? "" : section);
        entry.addProperty("action", action == null ? "" : action);
        entry.addProperty("key", key == null ? "" : key);
        entry.addProperty("value", value == null ? "" : value);
        entry.addProperty("result", result == null ? "" : result);
        entry.addProperty("pending", pending);
        Path root = server == null ? LorvifenEditorPaths.editorRoot() : LorvifenEditorPaths.editorRoot(server.getServerDirectory());
        Path file = root.resolve(FILE_NAME).normalize();
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, entry + System.lineSeparator(), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException | RuntimeException exception) {
            LOGGER.warn("Could not append the admin audit log", exception);
        }
    }
}
