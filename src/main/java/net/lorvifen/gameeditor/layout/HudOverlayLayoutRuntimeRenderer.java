/*
 * Singleton runtime renderer that draws layouts on the full viewport. The origin is fixed at 0,0
 * and the coordinate space matches the context's viewport width and height.
 */
package net.lorvifen.gameeditor.layout;

/** 运行时 HUD overlay 使用全屏画布。 */
public final class HudOverlayLayoutRuntimeRenderer extends LayoutRuntimeRenderer {
    public static final HudOverlayLayoutRuntimeRenderer INSTANCE =
            new HudOverlayLayoutRuntimeRenderer();

    private HudOverlayLayoutRuntimeRenderer() {}

    @Override
    protected int originX(LayoutRenderContext context) {
        return 0;
    }

    @Override
    protected int originY(LayoutRenderContext context) {
        return 0;
    }

    @Override
    protected int coordinateSpaceWidth(LayoutRenderContext context) {
        return context.viewportWidth();
    }

    @Override
    protected int coordinateSpaceHeight(LayoutRenderContext context) {
        return context.viewportHeight();
    }
}
