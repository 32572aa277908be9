package net.lorvifen.gameeditor.faction;

import java.io.IOException;

import net.lorvifen.gameeditor.LorvifenGameEditorMod;
import net.lorvifen.gameeditor.ServerJsonStorage;
import net.lorvifen.gameeditor.api.LorvifenRpgMakerApi;

/**
 * The server's faction settings, read from factions/settings.json (the "faction_settings" domain).
 * A missing or invalid file gives FactionSettings.defaults().
 */
public final class FactionSettingsStorage {
    private static FactionSettings settings;
    /**
     * The file text the cached settings were parsed from. The text itself comes through
     * ServerJsonStorage, so it follows that store's reload policy, and a saved file is parsed
     * again on the next load.
     */
    private static String source;

    private FactionSettingsStorage() {
    }

    public static synchronized void reload() {
        settings = null;
        source = null;
        load();
    }

    public static synchronized FactionSettings load() {
        String text;
        try {
            text = ServerJsonStorage.loadFile(LorvifenRpgMakerApi.JSON_FACTION_SETTINGS, "settings.json");
        } catch (IOException | RuntimeException missing) {
            text = "";
        }
        if (settings != null && text.equals(source)) return settings;
        try {
            settings = text.isBlank() ? FactionSettings.defaults() : FactionSettings.parse(text);
        } catch (IllegalArgumentException invalid) {
            LorvifenGameEditorMod.log("faction settings invalid, defaults used: " + invalid.getMessage());
            settings = FactionSettings.defaults();
        }
        source = text;
        return settings;
    }
}
