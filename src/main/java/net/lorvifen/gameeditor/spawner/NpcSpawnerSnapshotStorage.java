package net.lorvifen.gameeditor.spawner;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.lorvifen.gameeditor.LorvifenPlatform;

/**
 * Soul stone snapshots: templates captured for one spawner source and owned by it. Each save gets
 * a fresh "snapshot/<uuid>" id; the spawner deletes the file when it drops the source.
 */
public final class NpcSpawnerSnapshotStorage {
    private NpcSpawnerSnapshotStorage() {
    }

    /**
     * The template is stored under a new id, which is written into the file as its sourceId and
     * returned.
     */
    public static synchronized String save(NpcSpawnerTemplate template) throws IOException {
        String sourceId = "snapshot/" + UUID.randomUUID();
        NpcSpawnerTemplate stored = new NpcSpawnerTemplate(
                template.schemaVersion(),
                sourceId,
                template.name(),
                template.classificationId(),
                template.entityType(),
                template.minecraftVersion(),
                template.requiredMods(),
                template.bindingPolicy(),
                template.displayName(),
                template.subject(),
                template.partySize(),
                template.level(),
                template.entityNbt());
        Path path = pathFor(sourceId);
        Files.createDirectories(path.getParent());
        Files.writeString(path, NpcSpawnerTemplateCodec.encode(stored), StandardCharsets.UTF_8);
        return sourceId;
    }

    public static synchronized NpcSpawnerTemplate load(String sourceId) throws IOException {
        Path path = pathFor(sourceId);
        if (!Files.isRegularFile(path)) {
            throw new IOException("Spawner snapshot not found: " + sourceId);
        }
        if (Files.size(path) > (long) NpcSpawnerTemplateStorage.MAX_JSON_CHARS * 4L) {
            throw new IOException("Spawner snapshot is too large");
        }
        String json = Files.readString(path, StandardCharsets.UTF_8);
        if (json.length() > NpcSpawnerTemplateStorage.MAX_JSON_CHARS) {
            throw new IOException("Spawner snapshot is too large");
        }
        NpcSpawnerTemplate template = NpcSpawnerTemplateCodec.decode(json);
        if (!sourceId.equals(template.sourceId())) {
            throw new IOException("Spawner snapshot identity mismatch");
        }
        return template;
    }

    /**
     * A missing file or an invalid id is ignored: the snapshot is gone either way.
     */
    public static synchronized void delete(String sourceId) {
        try {
            Files.deleteIfExists(pathFor(sourceId));
        } catch (IOException ignored) {
            // Nothing left to delete.
        }
    }

    /**
     * An id must be exactly "segment/segment", as in NpcSpawnerTemplateStorage.
     */
    private static Path pathFor(String sourceId) throws IOException {
        String normalized = sourceId == null ? "" : sourceId.replace('\\', '/').strip();
        String[] parts = normalized.split("/", -1);
        if (parts.length != 2 || !safeSegment(parts[0]) || !safeSegment(parts[1])) {
            throw new IOException("Invalid spawner snapshot id");
        }
        Path absoluteRoot = root().toAbsolutePath().normalize();
        Path result = absoluteRoot.resolve(parts[0]).resolve(parts[1] + ".json").normalize();
        if (!result.startsWith(absoluteRoot)) {
            throw new IOException("Spawner snapshot path escapes storage");
        }
        return result;
    }

    private static boolean safeSegment(String value) {
        return value != null
                && !value.isBlank()
                && value.length() <= 64
                && value.matches("[a-z0-9._-]+");
    }

    private static Path root() {
        return LorvifenPlatform.configDir().resolve("lorvifen_rpg_maker/npc_spawner/soulstone_snapshots");
    }
}
