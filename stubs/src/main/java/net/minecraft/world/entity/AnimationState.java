// Stand-in for Minecraft's AnimationState: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.world.entity;

public class AnimationState {
    private static final int STOPPED = Integer.MIN_VALUE;
    private int startTick = STOPPED;

    public void start(int tick) {
        this.startTick = tick;
    }

    public void stop() {
        this.startTick = STOPPED;
    }

    public boolean isStarted() {
        return startTick != STOPPED;
    }

    public long getTimeInMillis(float age) {
        return (long) ((age - startTick) * 50.0F);
    }
}
