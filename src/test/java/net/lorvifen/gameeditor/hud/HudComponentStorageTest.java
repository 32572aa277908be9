/*
 * Checks where HUD component sets are read and written under an editor root. An active set file
 * names which file under hud/sets loads, and the older currency HUD file still loads as the
 * default set 'hud_components'. Set names are cut to one file-name segment, and a saved root goes
 * to the set named by its id. On the server, the JSON storage serves a set through a 'draft:' key.
 */
package net.lorvifen.gameeditor.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import net.lorvifen.gameeditor.LorvifenEditorPaths;
import net.lorvifen.gameeditor.ServerJsonStorage;
import net.lorvifen.gameeditor.api.ServerJsonDomain;
import net.lorvifen.gameeditor.api.ServerJsonDomainRegistry;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HudComponentStorageTest {
    @TempDir
    Path editorRoot;

    /**
     * Writes a file under the temporary editor root, creating its parent folders first.
     */
    private void write(String path, String json) throws IOException {
        Path file = editorRoot.resolve(path);
        Files.createDirectories(file.getParent());
        Files.writeString(file, json);
    }

    @Test
    void activeSetFileNamesTheSetThatLoads() throws IOException {
        write("hud/active_set.json", "{\"activeSet\": \"pvp\"}");
        write("hud/sets/pvp.json", "{\"hudX\": 3}");
        assertEquals("pvp", HudComponentStorage.activeSetName(editorRoot));
        JsonObject root = HudComponentStorage.loadHudRoot(editorRoot);
        assertEquals(3, root.get("hudX").getAsInt());
        // The loaded root gets the set name as its id even though the file holds none.
        assertEquals("pvp", root.get("id").getAsString());
    }

    @Test
    void legacyCurrencyHudFileIsReadIntoTheDefaultSet() throws IOException {
        write("currency/hud/client_hud.json", "{\"hudY\": 5}");
        JsonObject root = HudComponentStorage.loadHudRoot(editorRoot);
        assertEquals(5, root.get("hudY").getAsInt());
        assertEquals("hud_components", root.get("id").getAsString());
    }

    @Test
    void setNamesAreOneSafeSegment() {
        // Surrounding space is trimmed, inner spaces become underscores, and the '!' and the
        // '.json' suffix are dropped.
        assertEquals("My_Set", HudComponentStorage.sanitizeSetName(" My Set!.json"));
        // A path such as '../x' keeps only its last segment, and an empty name falls back to the
        // default set name.
        assertEquals("x", HudComponentStorage.sanitizeSetName("../x"));
        assertEquals("hud_components", HudComponentStorage.sanitizeSetName(""));
    }

    @Test
    void savedRootGoesToTheSetItNames() throws IOException {
        JsonObject root = new JsonObject();
        root.addProperty("id", "raid");
        root.addProperty("hudVisible", true);
        // The root's id 'raid' picks the target file hud/sets/raid.json.
        HudComponentStorage.saveHudRoot(editorRoot, root);
        JsonObject saved = JsonParser.parseString(Files.readString(editorRoot.resolve("hud/sets/raid.json"))).getAsJsonObject();
        assertTrue(saved.get("hudVisible").getAsBoolean());
    }

    @Test
    void serverLoadOfADraftReadsTheSetAndAMissingSetIsReportedAsSuch(@TempDir Path game) throws IOException {
        // Registers the 'currency_hud_layout' domain over the hud/sets folder so the server
        // storage can serve sets.
        ServerJsonDomainRegistry.register(ServerJsonDomain.jsonFiles("currency_hud_layout", "hud/sets", 2, true));
        LorvifenEditorPaths.setServerGameRoot(game);
        try {
            ServerJsonStorage.save("currency_hud_layout", "pvp", "{\"hudX\": 4}");
            // Saving under 'pvp' and loading 'draft:pvp' reach the same set, and the id is filled
            // in on load.
            JsonObject loaded = JsonParser.parseString(ServerJsonStorage.load("currency_hud_layout", "draft:pvp")).getAsJsonObject();
            assertEquals(4, loaded.get("hudX").getAsInt());
            assertEquals("pvp", loaded.get("id").getAsString());
            IOException missing = assertThrows(IOException.class, () -> ServerJsonStorage.load("currency_hud_layout", "draft:ghost"));
            // An unknown set fails with an IOException whose message names the missing folder.
            assertTrue(missing.getMessage().startsWith("HUD set folder not found:"));
        } finally {
            // The root is reset in finally so that a failed assertion does not leave it pointing
            // at this test's folder.
            LorvifenEditorPaths.setServerGameRoot(null);
        }
    }
}
