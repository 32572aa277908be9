// Stand-in for Minecraft's ScoreHolder: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.world.scores;

public interface ScoreHolder {
    String getScoreboardName();
}
