/*
 * Starts the host on an empty folder with three /drm lines and checks the printed replies and the
 * currency file written under the mod's config folder.
 */
package net.lorvifen.host;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Starts the host on a fresh folder and runs the /drm commands a player types. */
class HostStartTest {
    @Test
    void drmCurrencyCreateWritesTheDefinition(@TempDir Path dir) throws Exception {
        // The bare "/drm" is there to get the usage reply checked by the first assertion.
        String output = HostSession.run(dir, "/drm", "/drm currency create gold Gold", "/drm currency list");

        assertTrue(output.contains("[drm] usage: /drm reload"), output);
        assertTrue(output.contains("[drm] currency create complete: gold"), output);
        assertTrue(output.contains("gold(Gold)"), output);
        assertTrue(Files.isRegularFile(dir.resolve("config/lorvifen_rpg_maker/currency/definitions/gold.json")));
    }
}
