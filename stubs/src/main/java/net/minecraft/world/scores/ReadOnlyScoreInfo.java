// Stand-in for Minecraft's ReadOnlyScoreInfo: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.world.scores;

public interface ReadOnlyScoreInfo {
    int value();

    boolean isLocked();
}
