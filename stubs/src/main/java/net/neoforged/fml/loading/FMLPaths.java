// Stand-in for FML's FMLPaths: a plain replacement so this mod runs here; not FML's code.
package net.neoforged.fml.loading;

import java.nio.file.Path;

/** The game folder and the folders under it; the host sets the game folder at start. */
public enum FMLPaths {
    GAMEDIR(""),
    CONFIGDIR("config");

    private static volatile Path gameDir = Path.of(".").toAbsolutePath().normalize();
    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public static void loadAbsolutePaths(Path root) {
        gameDir = root.toAbsolutePath().normalize();
    }

    public Path get() {
        return relative.isEmpty() ? gameDir : gameDir.resolve(relative);
    }
}
