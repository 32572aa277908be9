/*
 * Computes the on-screen rectangle and scale for drawing a stage of a given size centred inside a
 * viewport. It leaves a fixed inset on every side unless the frame is hidden. fitInside is the
 * same as fit with the scale capped so the stage cannot grow past the viewport.
 */
package net.lorvifen.gameeditor.client;

/** Screen-pixel fitting policy for placing a GUI/tooltip stage inside a viewport. */
final class GuiStageViewportPolicy {
    /**
     * Pixels reserved on each side for the frame, so 6 pixels come off each viewport dimension.
     */
    static final int FRAME_SCREEN_INSET = 3;

    private GuiStageViewportPolicy() {}

    static Fit fitInside(int viewportX, int viewportY, int viewportWidth, int viewportHeight,
                         int stageWidth, int stageHeight, boolean frameNone,
                         double scaleMultiplier, double maxScale) {
        return fit(viewportX, viewportY, viewportWidth, viewportHeight, stageWidth, stageHeight,
                frameNone, scaleMultiplier, maxScale, true);
    }

    static Fit fit(int viewportX, int viewportY, int viewportWidth, int viewportHeight,
                   int stageWidth, int stageHeight, boolean frameNone, double scaleMultiplier,
                   double maxScale, boolean keepInside) {
        int inset = frameNone ? 0 : FRAME_SCREEN_INSET;
        int availableWidth = Math.max(1, viewportWidth - inset * 2);
        int availableHeight = Math.max(1, viewportHeight - inset * 2);
        // The scale is the smaller axis ratio. For a 200x100 viewport with the frame and a 100x50
        // stage, the available area is 194x94, so fitScale = min(1.94, 1.88) = 1.88.
        double fitScale = Math.min(availableWidth / (double) Math.max(1, stageWidth),
                availableHeight / (double) Math.max(1, stageHeight));
        // The multiplier is floored at 0.05 so zoom-out cannot shrink the stage to nothing.
        double scale = fitScale * Math.max(0.05, scaleMultiplier);
        if (keepInside) scale = Math.min(scale, fitScale);
        // The scale is kept between 0.001 and maxScale, and maxScale itself is floored at 0.001.
        scale = Math.max(0.001, Math.min(Math.max(0.001, maxScale), scale));
        int width = Math.max(1, (int) Math.round(stageWidth * scale));
        int height = Math.max(1, (int) Math.round(stageHeight * scale));
        // Integer division centres the stage. Continuing the example, width is 188, so x =
        // viewportX + 3 + 3 and y = viewportY + 3.
        int x = viewportX + inset + (availableWidth - width) / 2;
        int y = viewportY + inset + (availableHeight - height) / 2;
        return new Fit(x, y, width, height, scale, inset);
    }

    record Fit(int x, int y, int width, int height, double scale, int inset) {}
}
