/*
 * Checks LorvifenSafePaths.resolveUnder, which resolves a relative name beneath a root and refuses
 * any result outside it.
 */
package net.lorvifen.gameeditor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;

class LorvifenSafePathsTest {
    @Test
    void resolveUnderKeepsChildrenInsideAndRefusesClimbingOut() throws IOException {
        Path root = Path.of("/data/editor");
        assertEquals(Path.of("/data/editor/dialogue/a.json"), LorvifenSafePaths.resolveUnder(root, "dialogue/./a.json", "dialogue"));
        // "a/../../x.json" normalizes to "../x.json", above the root; "/database/x" starts with
        // "/data" as text but is not under it as a path; a blank name is refused too.
        assertThrows(IOException.class, () -> LorvifenSafePaths.resolveUnder(root, "a/../../x.json", "dialogue"));
        assertThrows(IOException.class, () -> LorvifenSafePaths.resolveUnder(Path.of("/data"), "/database/x", "dialogue"));
        assertThrows(IOException.class, () -> LorvifenSafePaths.resolveUnder(root, "  ", "dialogue"));
    }
}
