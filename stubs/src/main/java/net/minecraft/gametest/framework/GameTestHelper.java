// Stand-in for Minecraft's GameTestHelper: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.gametest.framework;

import net.minecraft.server.level.ServerLevel;

/** Runs one game test in a level; fails by throwing, passes on succeed(). */
public class GameTestHelper {
    private final ServerLevel level;
    private boolean succeeded;

    public GameTestHelper(ServerLevel level) {
        this.level = level;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public void assertTrue(boolean condition, String message) {
        if (!condition) throw new GameTestAssertException(message);
    }

    public void assertFalse(boolean condition, String message) {
        assertTrue(!condition, message);
    }

    public void fail(String message) {
        throw new GameTestAssertException(message);
    }

    public void succeed() {
        this.succeeded = true;
    }

    public boolean hasSucceeded() {
        return succeeded;
    }
}
