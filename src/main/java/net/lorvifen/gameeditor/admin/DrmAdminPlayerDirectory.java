/*
 * Keeps the admin player list in DrmAdminSavedData filled from three sources. Every refresh
 * records all online players. At most once per 30 seconds per server, it also reads names from the
 * server's usercache.json and UUIDs from the UUID-named files in the world's player data folder.
 * Read or parse failures in either disk source are ignored, leaving what was already recorded.
 */
package net.lorvifen.gameeditor.admin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

public final class DrmAdminPlayerDirectory {
    private static final Pattern PLAYER_FILE = Pattern.compile("^([0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12})\\.dat$");
    private static final long MAX_USER_CACHE_BYTES = 4L * 1024L * 1024L;
    private static final Map<MinecraftServer, Long> LAST_SCAN = new WeakHashMap<>();
    private DrmAdminPlayerDirectory() { }

    public static void refresh(MinecraftServer server, DrmAdminSavedData data) {
        if (server == null || data == null) return;
        for (ServerPlayer online : server.getPlayerList().getPlayers()) data.upsert(online.getUUID(), online.getName().getString(), 0L);
        // Online players are recorded before the throttle, so they stay current; only the disk
        // scans are skipped. The timestamp is stored before scanning, so a failed scan still waits
        // 30 s.
        final long now = System.nanoTime(); final Long last = LAST_SCAN.get(server); if (last != null && now - last < TimeUnit.SECONDS.toNanos(30)) return;
        LAST_SCAN.put(server, now);
        readUserCache(server, data); scanPlayerData(server, data);
    }

    public static ServerPlayer online(MinecraftServer server, UUID id) { return server == null || id == null ? null : server.getPlayerList().getPlayer(id); }

    private static void readUserCache(MinecraftServer server, DrmAdminSavedData data) {
        final Path path = server.getServerDirectory().resolve("usercache.json").normalize();
        try {
            // A missing file, or one over 4 MiB, is skipped without reading.
            if (!Files.isRegularFile(path) || Files.size(path) > MAX_USER_CACHE_BYTES) return;
            final JsonElement parsed = JsonParser.parseString(Files.readString(path, StandardCharsets.UTF_8));
            if (!parsed.isJsonArray()) return;
            for (JsonElement value : parsed.getAsJsonArray()) {
                if (!value.isJsonObject()) continue; final JsonObject entry = value.getAsJsonObject();
                // An entry with a missing or malformed uuid fails UUID.fromString and is skipped
                // on its own.
                try { data.upsert(UUID.fromString(string(entry, "uuid")), string(entry, "name"), 0L); }
                catch (IllegalArgumentException ignored) { }
            }
        } catch (IOException | RuntimeException ignored) { }
    }

    private static void scanPlayerData(MinecraftServer server, DrmAdminSavedData data) {
        try {
            final Path folder = server.getWorldPath(LevelResource.PLAYER_DATA_DIR).normalize();
            if (!Files.isDirectory(folder)) return;
            try (Stream<Path> files = Files.list(folder)) { files.filter(Files::isRegularFile).forEach(path -> {
                final Matcher matcher = PLAYER_FILE.matcher(path.getFileName().toString());
                if (!matcher.matches()) return;
                // Only file names made of a UUID plus .dat count. The name is not known here, so
                // it is passed as empty.
                try { data.upsert(UUID.fromString(matcher.group(1)), "", 0L); }
                catch (IllegalArgumentException ignored) { }
            }); }
        } catch (IOException | RuntimeException ignored) { }
    }
    /**
     * Returns the trimmed text of a member, or empty when it is absent, JSON null, or not readable
     * as a string.
     */
    private static String string(JsonObject object, String key) {
        final JsonElement value = object == null ? null : object.get(key);
        try { return value == null || value.isJsonNull() ? "" : value.getAsString().trim(); } catch (RuntimeException ignored) { return ""; }
    }
}
