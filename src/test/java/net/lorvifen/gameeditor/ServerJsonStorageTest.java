/*
 * Tests ServerJsonStorage under a temporary game root: plain JSON file kinds, the derived currency
 * index, dialogue sets stored as folders, refusal of paths that leave their folder, and protected
 * default names. The game root and the cache are static, so every test starts from registered
 * domains, a fresh root and an empty cache, and the root is reset afterwards.
 */
package net.lorvifen.gameeditor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.lorvifen.gameeditor.api.ServerJsonDomain;
import net.lorvifen.gameeditor.api.ServerJsonDomainRegistry;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerJsonStorageTest {
    @TempDir
    Path game;

    @BeforeEach
    void registerDomains() {
        // The domains LorvifenRpgMakerApi.bootstrap registers for these kinds.
        ServerJsonDomainRegistry.register(ServerJsonDomain.jsonFiles("gui", "gui", 3, true));
        ServerJsonDomainRegistry.register(ServerJsonDomain.jsonFiles("currency", "currency/definitions", 1, false));
        ServerJsonDomainRegistry.register(ServerJsonDomain.jsonFiles("dialogue_set", "dialogue_sets", 1, false));
        // The root is set before the cache is cleared, so no cached entry from an earlier root can
        // survive into this test.
        LorvifenEditorPaths.setServerGameRoot(game);
        ServerJsonStorage.clearCache();
    }

    @AfterEach
    void resetRoot() {
        // Resetting to null keeps the static root from pointing at a temporary folder that JUnit
        // deletes after the test.
        LorvifenEditorPaths.setServerGameRoot(null);
        ServerJsonStorage.clearCache();
    }

    @Test
    void savedFileIsListedAndLoadedBack() throws IOException {
        String json = "{\"guiType\":\"dialogue\"}";
        // The backslash in "menus\\main" is read as a slash and ".json" is appended, so list and
        // load both use "menus/main.json".
        ServerJsonStorage.save("gui", "menus\\main", json);
        assertEquals(List.of("menus/main.json"), ServerJsonStorage.list("gui"));
        assertEquals(json, ServerJsonStorage.load("gui", "menus/main.json"));
        assertTrue(Files.isRegularFile(LorvifenEditorPaths.gui(game).resolve("menus/main.json")));
    }

    @Test
    void currencyIndexHoldsEveryDefinitionWithItsFileName() throws IOException {
        ServerJsonStorage.save("currency", "gold.json", "{\"id\":\"gold\"}");
        // "currency_index" is not registered above; it is built on load, with an empty name, from
        // the currency definitions as a files array of entries holding file and json.
        JsonObject index = JsonParser.parseString(ServerJsonStorage.load("currency_index", "")).getAsJsonObject();
        JsonObject entry = index.getAsJsonArray("files").get(0).getAsJsonObject();
        assertEquals("gold.json", entry.get("file").getAsString());
        assertEquals("gold", entry.getAsJsonObject("json").get("id").getAsString());
    }

    @Test
    void dialogueSetIsSavedAsAFolderWithAManifestAndOneFilePerNode() throws IOException {
        String payload = "{\"format\":\"lorvifen_rpg_maker.dialogue_set\",\"setName\":\"My_Set\","
                + "\"nodes\":{\"start\":{\"type\":\"start\"},\"talk\":{\"type\":\"general\"}}}";
        // "My Set" is stored in folder "My_Set", with a manifest dialogue_set.json and one file
        // per node such as talk.json; loading rebuilds a payload equal, as JSON, to the one saved.
        ServerJsonStorage.save("dialogue_set", "My Set", payload);
        assertEquals(List.of("My_Set"), ServerJsonStorage.list("dialogue_set"));
        Path folder = LorvifenEditorPaths.dialogueSets(game).resolve("My_Set");
        assertTrue(Files.isRegularFile(folder.resolve("dialogue_set.json")));
        assertTrue(Files.isRegularFile(folder.resolve("talk.json")));
        assertEquals(JsonParser.parseString(payload), JsonParser.parseString(ServerJsonStorage.load("dialogue_set", "My_Set")));
    }

    @Test
    void editedNodeFileOfASavedSetIsWhatLoads() throws IOException {
        ServerJsonStorage.save("dialogue_set", "talk_set", "{\"format\":\"lorvifen_rpg_maker.dialogue_set\",\"setName\":\"talk_set\","
                + "\"current\":\"start\",\"nodes\":{\"start\":{\"type\":\"start\"},\"Greet Node\":{\"type\":\"general\",\"text\":\"Hi\"}}}");
        // Node "Greet Node" is stored as Greet_Node.json; after this file is overwritten, load
        // returns its text under the key "Greet Node" and keeps the saved node order.
        Files.writeString(LorvifenEditorPaths.dialogueSets(game).resolve("talk_set/Greet_Node.json"), "{\"type\":\"general\",\"text\":\"Edited\"}");
        JsonObject nodes = JsonParser.parseString(ServerJsonStorage.load("dialogue_set", "talk_set")).getAsJsonObject().getAsJsonObject("nodes");
        assertEquals(List.of("start", "Greet Node"), List.copyOf(nodes.keySet()));
        assertEquals("Edited", nodes.getAsJsonObject("Greet Node").get("text").getAsString());
    }

    @Test
    void setOfNodeFilesOnlyLoadsAsASetPayload() throws IOException {
        Path folder = LorvifenEditorPaths.dialogueSets(game).resolve("default_set");
        Files.createDirectories(folder);
        // A folder holding only node files still loads as a set: the nodes come out as "2" then
        // "10", not in text order, the first node becomes current, and setName is the folder name.
        Files.writeString(folder.resolve("10.json"), "{\"type\":\"general\"}");
        Files.writeString(folder.resolve("2.json"), "{\"type\":\"start\"}");
        JsonObject payload = JsonParser.parseString(ServerJsonStorage.load("dialogue_set", "default_set")).getAsJsonObject();
        assertEquals(List.of("2", "10"), List.copyOf(payload.getAsJsonObject("nodes").keySet()));
        assertEquals("2", payload.get("current").getAsString());
        assertEquals("default_set", payload.get("setName").getAsString());
    }

    @Test
    void pathThatClimbsOutOfItsFolderIsRefused() {
        // "a/../../settings/defaults.json" normalizes to "../settings/defaults.json"; both names
        // climb out of the gui folder and throw IOException, and nothing is written at the editor
        // root.
        assertThrows(IOException.class, () -> ServerJsonStorage.save("gui", "../outside.json", "{}"));
        assertThrows(IOException.class, () -> ServerJsonStorage.load("gui", "a/../../settings/defaults.json"));
        assertFalse(Files.exists(LorvifenEditorPaths.editorRoot(game).resolve("outside.json")));
    }

    @Test
    void filesRewrittenOnEveryInstallAreProtected() {
        // The "default_set" dialogue set and "Default_Sample_Shop_Npc.json" of npc_shop count as
        // protected defaults, while a user file such as "my_shop.json" does not.
        assertTrue(ServerJsonStorage.isProtectedDefault("dialogue_set", "default_set"));
        assertTrue(ServerJsonStorage.isProtectedDefault("npc_shop", "Default_Sample_Shop_Npc.json"));
        assertFalse(ServerJsonStorage.isProtectedDefault("npc_shop", "my_shop.json"));
    }
}
