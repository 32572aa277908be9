// Stand-in for Minecraft's GameTestAssertException: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.gametest.framework;

public class GameTestAssertException extends RuntimeException {
    public GameTestAssertException(String message) {
        super(message);
    }
}
