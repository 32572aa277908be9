/*
 * Clamps the frame tick to a finite, non-negative value, treats a non-finite partial tick as zero,
 * then subtracts it.
 */
package net.lorvifen.gameeditor.client.npcmodel;

/** Converts editor preview time into GeckoLib's partial-tick domain. */
public final class NpcGeckoPreviewClock {
    private NpcGeckoPreviewClock() {
    }

    public static double animationTick(double frameTick, float partialTick) {
        double tick = Double.isFinite(frameTick) ? Math.max(0.0d, frameTick) : 0.0d;
        float partial = Float.isFinite(partialTick) ? partialTick : 0.0f;
        // For example, frameTick 10.0 and partialTick 0.25 give 9.75.
        return tick - partial;
    }
}
