// Stand-in for Minecraft's Score: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.world.scores;

public class Score implements ReadOnlyScoreInfo {
    private int value;
    private boolean locked = true;

    @Override
    public int value() {
        return value;
    }

    @Override
    public boolean isLocked() {
        return locked;
    }
}
