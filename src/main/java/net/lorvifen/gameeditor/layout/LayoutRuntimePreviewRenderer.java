/*
 * Computes a preview scale that fits the stage inside the available area, then applies zoom.
 */
package net.lorvifen.gameeditor.layout;

/** Shared runtime-preview geometry helpers. */
public final class LayoutRuntimePreviewRenderer {
    private LayoutRuntimePreviewRenderer() {}

    /**
     * Example: a 400×300 area and an 800×450 stage give min(0.5, 0.67) = 0.5, and zoom 2 makes
     * that 1.0. Sizes are clamped to at least 1, and zoom and the result to at least 0.01.
     */
    public static double fitScale(int availableWidth, int availableHeight, int stageWidth, int stageHeight, double zoom) {
        double fit = Math.min(Math.max(1, availableWidth) / (double) Math.max(1, stageWidth), Math.max(1, availableHeight) / (double) Math.max(1, stageHeight));
        return Math.max(0.01d, fit * Math.max(0.01d, zoom));
    }
}
