/*
 * Keeps client-side editor UI preferences (render style, atlas variant, UI sounds, text colour and
 * shadow, tooltip options) in a JSON file in the editor settings directory, and caches them in
 * static volatile fields. The getters load lazily from the game directory on first use. load
 * rereads the disk only when the resolved file path differs from the last one loaded, so later
 * edits on disk stay unseen until a save or a different path. The shorter save overloads load
 * first, fill their missing arguments from the cache and pass down to the nine-argument save,
 * which writes the file and then refreshes the cache.
 */
package net.lorvifen.gameeditor.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

import net.lorvifen.gameeditor.LorvifenEditorPaths;
import net.lorvifen.gameeditor.layout.UiRenderStyle;
import net.minecraft.client.Minecraft;

public final class ClientUiStyleSettings {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String FILE_NAME = "client_ui.json";
    /**
     * The alpha byte is zero, and every stored colour is masked to 24 bits, so the cached value is
     * always plain RGB.
     */
    public static final int DEFAULT_EDITOR_TEXT_COLOR = 0x00D8DDE8;
    /**
     * Null means nothing has been loaded yet; otherwise it is the cache key compared in load. It
     * is written after the other fields, so a thread that sees it non-null also sees the values
     * from that load or save.
     */
    private static volatile Path loadedFile;
    private static volatile UiRenderStyle editorUiStyle = UiRenderStyle.TEXTURE;
    private static volatile ClientUiAtlasVariant editorUiAtlas = ClientUiAtlasVariant.DEFAULT;
    private static volatile boolean uiSoundsEnabled = true;
    private static volatile int editorTextColor = DEFAULT_EDITOR_TEXT_COLOR;
    private static volatile boolean editorTextShadowEnabled = false;
    private static volatile boolean tooltipAppearanceOverride = false;
    private static volatile boolean globalTooltipEnabled = false;
    private static volatile String globalTooltipTemplateId = "default_tooltip";

    private ClientUiStyleSettings() {
    }

    /**
     * Returns load's result directly, so the first call needs no second read of the field.
     */
    public static UiRenderStyle current() {
        if (loadedFile != null) {
            return editorUiStyle;
        }
        return load(gameDirectory());
    }

    /**
     * These getters are not synchronized. Two threads may both see null and call load, which is
     * harmless because load is synchronized and the second call hits the path-equality cache.
     */
    public static boolean soundsEnabled() {
        if (loadedFile == null) {
            load(gameDirectory());
        }
        return uiSoundsEnabled;
    }

    public static ClientUiAtlasVariant atlasVariant() {
        if (loadedFile == null) {
            load(gameDirectory());
        }
        return editorUiAtlas;
    }

    public static int textColorRgb() {
        if (loadedFile == null) {
            load(gameDirectory());
        }
        return editorTextColor;
    }

    public static boolean textShadowEnabled() {
        if (loadedFile == null) {
            load(gameDirectory());
        }
        return editorTextShadowEnabled;
    }

    public static boolean tooltipAppearanceOverride() {
        if (loadedFile == null) {
            load(gameDirectory());
        }
        return tooltipAppearanceOverride;
    }

    public static boolean globalTooltipEnabled() {
        if (loadedFile == null) {
            load(gameDirectory());
        }
        return globalTooltipEnabled;
    }

    public static String globalTooltipTemplateId() {
        if (loadedFile == null) {
            load(gameDirectory());
        }
        return globalTooltipTemplateId;
    }

    public static synchronized UiRenderStyle load(Path gameDirectory) {
        Path file = settingsFile(gameDirectory);
        // Cache hit: the same normalized path returns cached values without touching the disk.
        if (file.equals(loadedFile)) {
            return editorUiStyle;
        }
        // Results are gathered in locals and only copied into the fields at the end, so readers
        // never see a half-applied load.
        UiRenderStyle loadedStyle = UiRenderStyle.TEXTURE;
        ClientUiAtlasVariant loadedAtlas = ClientUiAtlasVariant.DEFAULT;
        boolean loadedSounds = true;
        int loadedTextColor = DEFAULT_EDITOR_TEXT_COLOR;
        boolean loadedTextShadow = false;
        boolean loadedTooltipOverride = false;
        boolean loadedGlobalTooltipEnabled = false;
        String loadedGlobalTooltipTemplateId = "default_tooltip";
        // A missing file is not an error; the defaults are cached and the path is still recorded
        // as loaded.
        if (Files.isRegularFile(file)) {
            try {
                JsonObject root = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), JsonObject.class);
                // Gson returns null for an empty file, hence the null checks. Each key is
                // optional, and an absent key keeps its default.
                if (root != null && root.has("editorUiStyle")) {
                    loadedStyle = UiRenderStyle.from(root.get("editorUiStyle").getAsString());
                }
                if (root != null && root.has("uiSoundsEnabled")) {
                    loadedSounds = root.get("uiSoundsEnabled").getAsBoolean();
                }
                if (root != null && root.has("editorUiAtlas")) {
                    loadedAtlas = ClientUiAtlasVariant.from(root.get("editorUiAtlas").getAsString());
                }
                if (root != null && root.has("editorTextColor")) {
                    // The colour is stored as a string such as "#D8DDE8" and parsed leniently by
                    // parseRgb.
                    loadedTextColor = parseRgb(root.get("editorTextColor").getAsString(), DEFAULT_EDITOR_TEXT_COLOR);
                }
                if (root != null && root.has("editorTextShadowEnabled")) {
                    loadedTextShadow = root.get("editorTextShadowEnabled").getAsBoolean();
                }
                if (root != null && root.has("tooltipAppearanceOverride")) {
                    loadedTooltipOverride = root.get("tooltipAppearanceOverride").getAsBoolean();
                }
                if (root != null && root.has("globalTooltipEnabled")) {
                    loadedGlobalTooltipEnabled = root.get("globalTooltipEnabled").getAsBoolean();
                }
                if (root != null && root.has("globalTooltipTemplateId")) {
                    loadedGlobalTooltipTemplateId = normalizeTooltipTemplateId(root.get("globalTooltipTemplateId").getAsString());
                }
            } catch (IOException | RuntimeException ignored) {
                // An unreadable or malformed file falls back to the defaults.
                loadedStyle = UiRenderStyle.TEXTURE;
                // Values parsed before the failing key are dropped too. For example, a valid style
                // followed by an object as uiSoundsEnabled yields full defaults, not a mix.
                loadedAtlas = ClientUiAtlasVariant.DEFAULT;
                loadedSounds = true;
                loadedTextColor = DEFAULT_EDITOR_TEXT_COLOR;
                loadedTextShadow = false;
                loadedTooltipOverride = false;
                loadedGlobalTooltipEnabled = false;
                loadedGlobalTooltipTemplateId = "default_tooltip";
            }
        }
        editorUiStyle = loadedStyle;
        editorUiAtlas = loadedAtlas;
        uiSoundsEnabled = loadedSounds;
        editorTextColor = loadedTextColor;
        editorTextShadowEnabled = loadedTextShadow;
        tooltipAppearanceOverride = loadedTooltipOverride;
        globalTooltipEnabled = loadedGlobalTooltipEnabled;
        globalTooltipTemplateId = loadedGlobalTooltipTemplateId;
        // Set last, after every field, so the cache key never points at stale values.
        loadedFile = file;
        return loadedStyle;
    }

    /**
     * Each overload in this chain reloads, so the values it does not take come from the current
     * file and not from a stale cache. It then forwards them to a longer overload, ending at the
     * nine-argument save.
     */
    public static synchronized void save(Path gameDirectory, UiRenderStyle style) throws IOException {
        load(gameDirectory);
        save(gameDirectory, style, uiSoundsEnabled);
    }

    public static synchronized void save(Path gameDirectory, UiRenderStyle style, boolean soundsEnabled) throws IOException {
        load(gameDirectory);
        save(gameDirectory, style, editorUiAtlas, soundsEnabled);
    }

    public static synchronized void save(Path gameDirectory, UiRenderStyle style, ClientUiAtlasVariant atlas, boolean soundsEnabled) throws IOException {
        load(gameDirectory);
        save(gameDirectory, style, atlas, soundsEnabled, editorTextColor);
    }

    public static synchronized void save(Path gameDirectory, UiRenderStyle style, ClientUiAtlasVariant atlas, boolean soundsEnabled, int textColorRgb) throws IOException {
        load(gameDirectory);
        save(gameDirectory, style, atlas, soundsEnabled, textColorRgb, editorTextShadowEnabled);
    }

    public static synchronized void save(Path gameDirectory, UiRenderStyle style, ClientUiAtlasVariant atlas, boolean soundsEnabled, int textColorRgb, boolean textShadowEnabled) throws IOException {
        load(gameDirectory);
        save(gameDirectory, style, atlas, soundsEnabled, textColorRgb, textShadowEnabled, tooltipAppearanceOverride, globalTooltipEnabled, globalTooltipTemplateId);
    }

    public static synchronized void save(Path gameDirectory, UiRenderStyle style, ClientUiAtlasVariant atlas, boolean soundsEnabled, int textColorRgb, boolean textShadowEnabled, boolean overrideTooltipAppearance) throws IOException {
        load(gameDirectory);
        save(gameDirectory, style, atlas, soundsEnabled, textColorRgb, textShadowEnabled, overrideTooltipAppearance, globalTooltipEnabled, globalTooltipTemplateId);
    }

    /**
     * Changes only the two global tooltip settings and rewrites every other setting with its
     * current cached value.
     */
    public static synchronized void saveGlobalTooltip(Path gameDirectory, boolean enabled, String templateId) throws IOException {
        load(gameDirectory);
        save(gameDirectory, editorUiStyle, editorUiAtlas, uiSoundsEnabled, editorTextColor, editorTextShadowEnabled, tooltipAppearanceOverride, enabled, templateId);
    }

    public static synchronized void save(Path gameDirectory, UiRenderStyle style, ClientUiAtlasVariant atlas, boolean soundsEnabled, int textColorRgb, boolean textShadowEnabled, boolean overrideTooltipAppearance, boolean enableGlobalTooltip, String globalTemplateId) throws IOException {
        Path file = settingsFile(gameDirectory);
        // Creates the settings directory on first save; the write below would fail without it.
        Files.createDirectories(file.getParent());
        // A null style or atlas is saved as its default rather than failing.
        UiRenderStyle clean = style == null ? UiRenderStyle.TEXTURE : style;
        ClientUiAtlasVariant cleanAtlas = atlas == null ? ClientUiAtlasVariant.DEFAULT : atlas;
        JsonObject root = new JsonObject();
        root.addProperty("editorUiStyle", clean.serializedName());
        root.addProperty("editorUiAtlas", cleanAtlas.id());
        root.addProperty("uiSoundsEnabled", soundsEnabled);
        // Drops any alpha byte. For example, 0xFF112233 becomes 0x112233 and is written as
        // "#112233".
        int cleanTextColor = textColorRgb & 0x00FFFFFF;
        root.addProperty("editorTextColor", String.format("#%06X", cleanTextColor));
        root.addProperty("editorTextShadowEnabled", textShadowEnabled);
        root.addProperty("tooltipAppearanceOverride", overrideTooltipAppearance);
        String cleanGlobalTemplateId = normalizeTooltipTemplateId(globalTemplateId);
        root.addProperty("globalTooltipEnabled", enableGlobalTooltip);
        root.addProperty("globalTooltipTemplateId", cleanGlobalTemplateId);
        // The temporary file sits beside the target, here client_ui.json.tmp, so the move stays
        // within one directory.
        Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
        Files.writeString(temporary, GSON.toJson(root), StandardCharsets.UTF_8);
        try {
            // An atomic replace means a reader sees either the old file or the new one, never a
            // partly written file. If the file system cannot move atomically, a plain replacing
            // move is used instead.
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
        }
        // The cache is updated only after the file is in place. If writing or moving throws, the
        // fields and loadedFile keep their previous values.
        editorUiStyle = clean;
        editorUiAtlas = cleanAtlas;
        uiSoundsEnabled = soundsEnabled;
        editorTextColor = cleanTextColor;
        editorTextShadowEnabled = textShadowEnabled;
        tooltipAppearanceOverride = overrideTooltipAppearance;
        globalTooltipEnabled = enableGlobalTooltip;
        globalTooltipTemplateId = cleanGlobalTemplateId;
        loadedFile = file;
    }

    public static Path settingsFile(Path gameDirectory) {
        // Normalizing lets load's equals check treat different spellings of the same path, such as
        // ones containing "./", as one file.
        return LorvifenEditorPaths.settings(gameDirectory).resolve(FILE_NAME).normalize();
    }

    private static Path gameDirectory() {
        Minecraft minecraft = Minecraft.getInstance();
        // Without a client instance, the current working directory is used as the game directory.
        return minecraft == null ? Path.of(".") : minecraft.gameDirectory.toPath();
    }

    /**
     * Accepts an optional "#" or "0x"/"0X" prefix. Eight hex digits are read as ARGB and the first
     * two are dropped, so "#FF112233" gives 0x112233. Any other length, such as "#FFF", or any
     * non-hex text returns the masked fallback.
     */
    private static int parseRgb(String value, int fallback) {
        String clean = value == null ? "" : value.trim();
        if (clean.startsWith("#")) {
            clean = clean.substring(1);
        } else if (clean.startsWith("0x") || clean.startsWith("0X")) {
            clean = clean.substring(2);
        }
        if (clean.length() == 8) {
            clean = clean.substring(2);
        }
        if (clean.length() != 6) {
            return fallback & 0x00FFFFFF;
        }
        try {
            return Integer.parseInt(clean, 16) & 0x00FFFFFF;
        } catch (NumberFormatException ignored) {
            return fallback & 0x00FFFFFF;
        }
    }

    /**
     * Reduces any path or file name to a bare id: lowercase, backslashes turned into slashes, only
     * the last path segment kept and a ".json" suffix removed. Characters outside a-z, 0-9,
     * underscore, dot and hyphen become underscores. For example, "Tips\\My Tip.JSON" becomes
     * "my_tip".
     */
    private static String normalizeTooltipTemplateId(String value) {
        String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT).replace('\\', '/');
        int slash = clean.lastIndexOf('/');
        if (slash >= 0) {
            clean = clean.substring(slash + 1);
        }
        if (clean.endsWith(".json")) {
            clean = clean.substring(0, clean.length() - ".json".length());
        }
        clean = clean.replaceAll("[^a-z0-9_.-]", "_");
        // An empty result, for example from null or a value ending in a slash, falls back to
        // "default_tooltip".
        return clean.isBlank() ? "default_tooltip" : clean;
    }
}
