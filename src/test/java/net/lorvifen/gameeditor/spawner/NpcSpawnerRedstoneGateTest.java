/*
 * Checks the redstone gate that decides whether a spawner may spawn in a given power state, and
 * that spawner settings carry the gate through their NBT tag.
 */
package net.lorvifen.gameeditor.spawner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class NpcSpawnerRedstoneGateTest {
    @Test
    void gateAllowsSpawningOnlyForItsSignal() {
        // IGNORE allows either state, POWERED allows only a powered one, and UNPOWERED only an
        // unpowered one.
        assertTrue(NpcSpawnerRedstoneGate.IGNORE.allows(false));
        assertTrue(NpcSpawnerRedstoneGate.IGNORE.allows(true));
        assertTrue(NpcSpawnerRedstoneGate.POWERED.allows(true));
        assertFalse(NpcSpawnerRedstoneGate.POWERED.allows(false));
        assertTrue(NpcSpawnerRedstoneGate.UNPOWERED.allows(false));
        assertFalse(NpcSpawnerRedstoneGate.UNPOWERED.allows(true));
    }

    @Test
    void settingsKeepTheGateThroughTheirTag() {
        // Default settings come back through their tag with the gate at IGNORE.
        NpcSpawnerSettings settings = NpcSpawnerSettings.fromTag(NpcSpawnerSettings.DEFAULT.toTag());
        assertEquals(NpcSpawnerRedstoneGate.IGNORE, settings.redstoneGate());
        var tag = NpcSpawnerSettings.DEFAULT.toTag();
        // The 'RedstoneGate' string is trimmed and read regardless of case.
        tag.putString("RedstoneGate", " Powered ");
        assertEquals(NpcSpawnerRedstoneGate.POWERED, NpcSpawnerSettings.fromTag(tag).redstoneGate());
        // An unknown gate name falls back to IGNORE.
        tag.putString("RedstoneGate", "sideways");
        assertEquals(NpcSpawnerRedstoneGate.IGNORE, NpcSpawnerSettings.fromTag(tag).redstoneGate());
    }
}
