/*
 * Checks that a captured soulstone NPC is saved as a snapshot under the game directory, and can
 * then be resolved or deleted through a source reference. Each test points the FML game directory
 * at a temporary folder and restores the previous one afterward, so snapshot files stay inside the
 * test folder.
 */
package net.lorvifen.gameeditor.spawner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.neoforged.fml.loading.FMLPaths;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NpcSpawnerSnapshotStorageTest {
    @TempDir
    Path game;
    /**
     * The game directory in use before each test, put back in restoreGameDir.
     */
    private Path previousGame;

    @BeforeEach
    void useTempGameDir() {
        previousGame = FMLPaths.GAMEDIR.get();
        FMLPaths.loadAbsolutePaths(game);
    }

    @AfterEach
    void restoreGameDir() {
        FMLPaths.loadAbsolutePaths(previousGame);
    }

    /**
     * A captured template still under the pending source id 'snapshot/pending', with a small
     * entity NBT.
     */
    private static NpcSpawnerTemplate capturedStone() {
        CompoundTag nbt = new CompoundTag();
        nbt.putString("id", "customnpcs:customnpc");
        nbt.putInt("Level", 7);
        return new NpcSpawnerTemplate(1, "snapshot/pending", "soulstone_3", "lorvifen_rpg_maker:npc",
                "customnpcs:customnpc", "1.21.1", List.of("customnpcs"), "snapshot", "Npc", "", 0, 7, nbt);
    }

    @Test
    void savedSnapshotResolvesUnderItsNewId() throws IOException {
        NpcSpawnerTemplate captured = capturedStone();
        String id = NpcSpawnerSnapshotStorage.save(captured);
        // Saving assigns a new id in place of the pending one.
        assertNotEquals("snapshot/pending", id);
        NpcSpawnerTemplate loaded = new NpcSpawnerSourceRef(id, "lorvifen_rpg_maker:npc",
                NpcSpawnerSourceRef.Origin.SOULSTONE_SNAPSHOT).resolve();
        assertEquals(id, loaded.sourceId());
        assertEquals(captured.name(), loaded.name());
        assertEquals(captured.entityType(), loaded.entityType());
        // The loaded template takes the new id and keeps the captured name, entity type and NBT.
        assertEquals(captured.entityNbt(), loaded.entityNbt());
    }

    @Test
    void droppedSourceDeletesItsSnapshot() throws IOException {
        String id = NpcSpawnerSnapshotStorage.save(capturedStone());
        NpcSpawnerSourceRef source = new NpcSpawnerSourceRef(id, "lorvifen_rpg_maker:npc",
                NpcSpawnerSourceRef.Origin.SOULSTONE_SNAPSHOT);
        // Deleting the snapshot this reference owns removes its file, so resolving afterward fails
        // with an IOException.
        source.deleteIfOwnedSnapshot();
        assertThrows(IOException.class, source::resolve);
    }
}
