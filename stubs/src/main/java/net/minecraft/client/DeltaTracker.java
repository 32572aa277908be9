// Stand-in for Minecraft's DeltaTracker: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.client;

/** How far the frame is between two ticks. */
public interface DeltaTracker {
    DeltaTracker ONE = fixed(1.0F);
    DeltaTracker ZERO = fixed(0.0F);

    float getGameTimeDeltaTicks();

    float getGameTimeDeltaPartialTick(boolean runsNormally);

    static DeltaTracker fixed(float partialTick) {
        return new DeltaTracker() {
            @Override public float getGameTimeDeltaTicks() { return partialTick; }
            @Override public float getGameTimeDeltaPartialTick(boolean runsNormally) { return partialTick; }
        };
    }
}
