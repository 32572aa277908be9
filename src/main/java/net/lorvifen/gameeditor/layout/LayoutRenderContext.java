package net.lorvifen.gameeditor.layout;

/** Screen-space render target for a layout preview or runtime draw pass. */
public record LayoutRenderContext(int stageX, int stageY, int stageWidth, int stageHeight, int viewportWidth, int viewportHeight, double scale, int cursorX, int cursorY) {
    /**
     * Sizes are floored at 1 and scale at 0.01, so later divisions never see zero. Positions and
     * cursor are not clamped.
     */
    public LayoutRenderContext {
        stageWidth = Math.max(1, stageWidth); stageHeight = Math.max(1, stageHeight);
        viewportWidth = Math.max(1, viewportWidth); viewportHeight = Math.max(1, viewportHeight);
        scale = Math.max(0.01, scale);
    }
}
