package net.lorvifen.gameeditor.admin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.WeakHashMap;

import net.lorvifen.gameeditor.LorvifenEditorPaths;
import net.minecraft.server.MinecraftServer;

/**
 * The server's admin policy: whether the admin tool is on, which player-data sections it may show
 * and change, and whether online players' data is cached for offline viewing. It lives in
 * settings/admin_policy.json under the editor root and is read once per server. Every save raises
 * the revision, so a client saving over a policy it has not seen is refused.
 */
public final class DrmAdminConfig {
    public static final String FILE_NAME = "admin_policy.json";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /** Weak keys let a stopped server's policy be collected. */
    private static final Map<MinecraftServer, Stored> STORED = new WeakHashMap<>();

    private DrmAdminConfig() {
    }

    public record Settings(boolean enabled, boolean ftbQuests, boolean storedData, boolean advancements,
                           boolean factions, boolean cacheOfflineSnapshots) {
        public static final Settings DEFAULTS = new Settings(true, true, true, true, true, true);

        /**
         * Nothing is allowed while the tool is off. The advancements, ftb_quests, stored_data and
         * factions sections also need their own flag; every other section only needs enabled.
         */
        public boolean allows(String section) {
            if (!enabled) return false;
            return switch (section == null ? "" : section) {
                case "advancements" -> advancements;
                case "ftb_quests" -> ftbQuests;
                case "stored_data" -> storedData;
                case "factions" -> factions;
                default -> true;
            };
        }
    }

    private record Stored(long revision, Settings settings) {
    }

    public static synchronized Settings get(MinecraftServer server) {
        return stored(server).settings();
    }

    public static synchronized long revision(MinecraftServer server) {
        return stored(server).revision();
    }

    /**
     * Reads the flags the admin config tab sends. A missing flag keeps its default; a flag that is
     * not a JSON boolean throws, so the request fails as invalid_policy.
     */
    public static Settings parse(JsonObject json) {
        Settings d = Settings.DEFAULTS;
        return new Settings(flag(json, "enabled", d.enabled()), flag(json, "ftbQuests", d.ftbQuests()),
                flag(json, "storedData", d.storedData()), flag(json, "advancements", d.advancements()),
                flag(json, "factions", d.factions()), flag(json, "cacheOfflineSnapshots", d.cacheOfflineSnapshots()));
    }

    /** Every flag, as the admin config tab reads them. */
    public static JsonObject json(Settings settings) {
        JsonObject out = new JsonObject();
        out.addProperty("enabled", settings.enabled());
        out.addProperty("ftbQuests", settings.ftbQuests());
        out.addProperty("storedData", settings.storedData());
        out.addProperty("advancements", settings.advancements());
        out.addProperty("factions", settings.factions());
        out.addProperty("cacheOfflineSnapshots", settings.cacheOfflineSnapshots());
        return out;
    }

    /** Writes the policy with the next revision; the stored one changes only once the file is written. */
    public static synchronized void save(MinecraftServer server, Settings settings) throws IOException {
        Stored next = new Stored(stored(server).revision() + 1L, settings == null ? Settings.DEFAULTS : settings);
        JsonObject root = json(next.settings());
        root.addProperty("revision", next.revision());
        Path file = file(server);
        Files.createDirectories(file.getParent());
        Files.writeString(file, GSON.toJson(root), StandardCharsets.UTF_8);
        STORED.put(server, next);
    }

    private static Stored stored(MinecraftServer server) {
        Stored stored = STORED.get(server);
        if (stored == null) {
            stored = read(file(server));
            STORED.put(server, stored);
        }
        return stored;
    }

    /** A missing or unreadable file gives the defaults at revision 0. */
    private static Stored read(Path file) {
        try {
            if (!Files.isRegularFile(file)) return new Stored(0L, Settings.DEFAULTS);
            JsonObject root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonElement revision = root.get("revision");
            return new Stored(revision == null ? 0L : Math.max(0L, revision.getAsLong()), parse(root));
        } catch (IOException | RuntimeException ignored) {
            return new Stored(0L, Settings.DEFAULTS);
        }
    }

    private static boolean flag(JsonObject json, String key, boolean fallback) {
        JsonElement value = json == null ? null : json.get(key);
        if (value == null) return fallback;
        if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isBoolean()) {
            throw new IllegalArgumentException("policy flag " + key + " is not a boolean");
        }
        return value.getAsBoolean();
    }

    private static Path file(MinecraftServer server) {
        Path settings = server == null ? LorvifenEditorPaths.settings() : LorvifenEditorPaths.settings(server.getServerDirectory());
        return settings.resolve(FILE_NAME).normalize();
    }
}
