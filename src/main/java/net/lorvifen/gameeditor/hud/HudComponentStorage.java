package net.lorvifen.gameeditor.hud;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Locale;

import net.lorvifen.gameeditor.DialogueSetNamePolicy;
import net.lorvifen.gameeditor.currency.CurrencyPaths;
import net.lorvifen.gameeditor.layout.LayoutStorageResolver;

/**
 * HUD sets under the editor root: hud/active_set.json (server JSON kind "hud_active_set") names
 * the active set, and each set is one HUD root in hud/sets/&lt;name&gt;.json (kind
 * "currency_hud_layout"). A set root carries its name as "id". Before sets existed the currency
 * HUD lived in currency/hud_layouts/currency_hud_layout.json, and before that in
 * currency/hud/client_hud.json; those are read when the active set has no file yet.
 */
public final class HudComponentStorage {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /** The marker the HUD maker puts before a set name so the client does not apply it live. */
    private static final String DRAFT_PREFIX = "draft:";

    private HudComponentStorage() {
    }

    /** The "activeSet" of hud/active_set.json; a missing or unreadable file gives the default set. */
    public static String activeSetName(Path editorRoot) {
        JsonObject active = read(hudFolder(editorRoot).resolve("active_set.json"));
        JsonElement name = active == null ? null : active.get("activeSet");
        try {
            return sanitizeSetName(name == null || name.isJsonNull() ? "" : name.getAsString());
        } catch (RuntimeException ignored) {
            return sanitizeSetName("");
        }
    }

    /**
     * The active set's root, else the newest legacy currency HUD file, with "id" set to the active
     * set's name so a later save lands in the set. Nothing readable gives an empty object.
     */
    public static JsonObject loadHudRoot(Path editorRoot) {
        String name = activeSetName(editorRoot);
        Path currency = editorRoot.resolve("currency");
        for (Path file : List.of(setFile(editorRoot, name),
                currency.resolve("hud_layouts").resolve(CurrencyPaths.HUD_LAYOUT_FILE_NAME),
                currency.resolve("hud").resolve(LayoutStorageResolver.legacyCurrencyHudLayoutFileName()))) {
            JsonObject root = read(file);
            if (root != null) {
                root.addProperty("id", name);
                return root;
            }
        }
        return new JsonObject();
    }

    /**
     * Writes the root into the set its "id" names, or into the active set when it names none.
     * The file is written beside the target and moved over it.
     */
    public static void saveHudRoot(Path editorRoot, JsonObject root) throws IOException {
        JsonObject copy = root == null ? new JsonObject() : root.deepCopy();
        JsonElement id = copy.get("id");
        String named = id != null && id.isJsonPrimitive() ? id.getAsString() : "";
        String name = named.isBlank() ? activeSetName(editorRoot) : sanitizeSetName(named);
        copy.addProperty("id", name);
        Path file = setFile(editorRoot, name);
        Files.createDirectories(file.getParent());
        Path temp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.writeString(temp, GSON.toJson(copy), StandardCharsets.UTF_8);
        Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * The set a server JSON path names, for ServerJsonStorage: a "draft:" prefix names the same
     * set. The root carries the set's name as "id". A set without a file throws the "HUD set
     * folder not found:" error, which the HUD maker takes for a fresh set.
     */
    public static String loadSetJson(Path editorRoot, String path) throws IOException {
        String clean = path == null ? "" : path.trim();
        if (clean.toLowerCase(Locale.ROOT).startsWith(DRAFT_PREFIX)) clean = clean.substring(DRAFT_PREFIX.length());
        String name = sanitizeSetName(clean);
        Path file = setFile(editorRoot, name);
        if (!Files.isRegularFile(file)) throw new IOException("HUD set folder not found: " + name);
        JsonObject root = read(file);
        if (root == null) throw new IOException("invalid HUD set: " + name);
        root.addProperty("id", name);
        return GSON.toJson(root);
    }

    /**
     * One safe file-name segment, as DialogueSetNamePolicy makes it, without a ".json" suffix.
     * Blank results give the default set, "hud_components".
     */
    public static String sanitizeSetName(String raw) {
        String name = DialogueSetNamePolicy.folderName(raw);
        if (name.toLowerCase(Locale.ROOT).endsWith(".json")) name = DialogueSetNamePolicy.folderName(name.substring(0, name.length() - 5));
        return name.isBlank() ? LayoutStorageResolver.currencyHudLayoutId() : name;
    }

    private static Path hudFolder(Path editorRoot) {
        return editorRoot.resolve("hud");
    }

    private static Path setFile(Path editorRoot, String name) {
        return hudFolder(editorRoot).resolve("sets").resolve(name + ".json").normalize();
    }

    /** Null when the file is missing, unreadable or not a JSON object. */
    private static JsonObject read(Path file) {
        try {
            if (!Files.isRegularFile(file)) return null;
            JsonElement parsed = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
            return parsed != null && parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }
}
