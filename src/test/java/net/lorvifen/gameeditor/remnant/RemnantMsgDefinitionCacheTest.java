/*
 * Checks the cache of remnant message definitions, keyed by message file, under a temporary server
 * game root. A definition once read is served from the cache until its file is invalidated. File
 * names match regardless of case and surrounding space, and a record whose file can't be loaded
 * gets a default definition.
 */
package net.lorvifen.gameeditor.remnant;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Path;
import java.util.UUID;
import net.lorvifen.gameeditor.LorvifenEditorPaths;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RemnantMsgDefinitionCacheTest {
    @TempDir
    Path game;

    @BeforeEach
    void useGameRoot() {
        LorvifenEditorPaths.setServerGameRoot(game);
    }

    @AfterEach
    void resetRoot() {
        // Invalidating note.json keeps this test's cached entry from reaching the next test.
        RemnantMsgDefinitionCache.invalidate("note.json");
        LorvifenEditorPaths.setServerGameRoot(null);
    }

    private static RemnantMarkerRecord record(String messageFile) {
        return new RemnantMarkerRecord(UUID.randomUUID(), Level.OVERWORLD, new BlockPos(1, 65, 1), new BlockPos(1, 64, 1),
                Direction.UP, null, "", messageFile, "default_policy.json", 0L);
    }

    private static void save(String text) throws IOException {
        var root = RemnantMsgDefinition.defaults("note");
        root.addProperty("message", text);
        RemnantMsgStorage.saveMessage("note.json", root);
    }

    @Test
    void savedMessageIsServedFromTheCacheUntilItsFileIsInvalidated() throws IOException {
        save("first\nline");
        // The preview joins the message's lines with a space.
        assertEquals("first line", RemnantMsgDefinitionCache.preview(record("note.json")));

        save("second");
        // The second save is not seen, because 'NOTE.json' hits the entry cached for note.json.
        assertEquals("first\nline", RemnantMsgDefinitionCache.forRecord(record("NOTE.json")).message());

        // The spaced, mixed-case name still clears the note.json entry, so the next read sees the
        // second save.
        RemnantMsgDefinitionCache.invalidate(" Note.JSON ");
        assertEquals("second", RemnantMsgDefinitionCache.forRecord(record("note.json")).message());
    }

    @Test
    void recordWithoutALoadableFileGetsTheDefaultMessage() {
        // An empty file name gives an empty message, and a missing file gives a default whose id
        // is the file name without '.json'.
        assertEquals("", RemnantMsgDefinitionCache.forRecord(record("")).message());
        assertEquals("missing", RemnantMsgDefinitionCache.forRecord(record("missing.json")).id());
    }
}
