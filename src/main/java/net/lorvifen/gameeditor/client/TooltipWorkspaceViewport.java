/*
 * Lays out a tooltip canvas inside a scrollable workspace that pads it by 512 on each side,
 * deriving the workspace extent, fitting scale, on-screen origin and a centered scroll offset.
 */
package net.lorvifen.gameeditor.client;

final class TooltipWorkspaceViewport {
    private TooltipWorkspaceViewport() {
    }

    static int extent(int canvasSize) {
        return canvasSize + 1024;
    }

    static double scale(int canvasWidth, int canvasHeight, int viewportWidth, int viewportHeight, double retainedScale) {
        // Fitting uses only a 64-unit margin per side, not the full padding.
        return TooltipCanvasScrollPolicy.fitScale(
                canvasWidth + 128,
                canvasHeight + 128,
                viewportWidth,
                viewportHeight,
                retainedScale);
    }

    static int origin(int viewportOrigin, int viewportSize, int canvasSize, double scale, int scrollY) {
        double content = extent(canvasSize) * scale;
        // With canvas 100, scale 1, viewport 2000 and scroll 0: extent 1124 leaves (2000-1124)/2 =
        // 438, and adding 512 places the canvas at origin+950.
        return viewportOrigin + (int) Math.round(Math.max(0.0, (viewportSize - content) / 2.0)
                + (512 - scrollY) * scale);
    }

    static int centeredScroll(int canvasSize, int viewportSize, double scale) {
        return TooltipCanvasScrollPolicy.maxScrollY(extent(canvasSize), viewportSize, scale) / 2;
    }
}
