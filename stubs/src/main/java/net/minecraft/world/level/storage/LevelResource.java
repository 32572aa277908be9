// Stand-in for Minecraft's LevelResource: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.world.level.storage;

public final class LevelResource {
    public static final LevelResource ROOT = new LevelResource(".");
    public static final LevelResource PLAYER_DATA_DIR = new LevelResource("players");
    public static final LevelResource DATA = new LevelResource("data");

    private final String id;

    public LevelResource(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    @Override
    public String toString() {
        return "/" + id;
    }
}
