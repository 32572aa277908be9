/*
 * Checks that faction settings load through the server JSON storage under a temporary game root.
 * Before each test the 'faction_settings' domain is registered, the server game root is pointed at
 * a fresh directory, and the storage cache is cleared. Afterward both root and cache are reset, so
 * no test sees another test's cached file or root.
 */
package net.lorvifen.gameeditor.faction;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import net.lorvifen.gameeditor.LorvifenEditorPaths;
import net.lorvifen.gameeditor.ServerJsonStorage;
import net.lorvifen.gameeditor.api.ServerJsonDomain;
import net.lorvifen.gameeditor.api.ServerJsonDomainRegistry;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FactionSettingsStorageTest {
    @TempDir
    Path game;

    @BeforeEach
    void registerDomain() {
        // The domain LorvifenRpgMakerApi.bootstrap registers for the settings file.
        ServerJsonDomainRegistry.register(ServerJsonDomain.singleton("faction_settings", "factions", "settings.json"));
        LorvifenEditorPaths.setServerGameRoot(game);
        // Clearing the cache drops files a previous test may have loaded from another root.
        ServerJsonStorage.clearCache();
    }

    @AfterEach
    void resetRoot() {
        LorvifenEditorPaths.setServerGameRoot(null);
        ServerJsonStorage.clearCache();
    }

    @Test
    void missingOrInvalidFileGivesTheDefaults() throws IOException {
        FactionSettingsStorage.reload();
        assertEquals(FactionSettings.MODE_NATIVE, FactionSettingsStorage.load().mode());
        Path file = LorvifenEditorPaths.editorRoot(game).resolve("factions/settings.json");
        Files.createDirectories(file.getParent());
        // An unknown mode value is not accepted, and the default native mode is used instead.
        Files.writeString(file, "{\"mode\":\"sideways\"}");
        FactionSettingsStorage.reload();
        assertEquals(FactionSettings.MODE_NATIVE, FactionSettingsStorage.load().mode());
    }

    @Test
    void savedSettingsAreReadOnTheNextLoad() throws IOException {
        FactionSettingsStorage.reload();
        // The save is seen by the very next load, without another reload call.
        ServerJsonStorage.save("faction_settings", "settings.json", "{\"mode\":\"custom\",\"revision\":4}");
        FactionSettings settings = FactionSettingsStorage.load();
        assertEquals(FactionSettings.MODE_CUSTOM, settings.mode());
        assertEquals(4L, settings.revision());
    }
}
