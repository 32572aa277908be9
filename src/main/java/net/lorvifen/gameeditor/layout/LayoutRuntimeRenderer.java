/*
 * Maps compiled layout elements from design coordinates to screen rectangles for a render context.
 * rectFor scales each axis by the ratio of the context's coordinate space to the layout's stage
 * size and then by the context scale. It then offsets the result by the origin and by the
 * element's anchor offset. The protected hooks let a subclass replace the origin, the coordinate
 * space or the scaling rules.
 */
package net.lorvifen.gameeditor.layout;

import java.util.List;

import net.lorvifen.gameeditor.hud.CompiledLayout;
import net.lorvifen.gameeditor.hud.CompiledLayoutElement;

/** Shared renderer geometry for compiled layouts. */
public class LayoutRuntimeRenderer {
    /**
     * A null layout or a null element list gives an empty immutable list.
     */
    public List<CompiledLayoutElement> elements(CompiledLayout layout) { return layout == null || layout.elements() == null ? List.of() : layout.elements(); }

    public RuntimeRect rectFor(CompiledLayout layout, CompiledLayoutElement element, LayoutRenderContext context) {
        // With no layout, the context's own stage size serves as the source size, which makes the
        // ratio 1.
        if (element == null || context == null) return RuntimeRect.empty();
        int sourceWidth = layout == null ? context.stageWidth() : layout.stageWidth();
        int sourceHeight = layout == null ? context.stageHeight() : layout.stageHeight();
        int coordinateWidth = coordinateSpaceWidth(context);
        int coordinateHeight = coordinateSpaceHeight(context);
        // Example: an 800-wide layout drawn into a 1600-wide stage at scale 1.0 gives 2.0, so
        // element x 16 lands 32 past the origin plus the anchor offset. A zero layout width falls
        // under 320 and yields 1.0, so it is never divided by.
        double designScaleX = coordinateScale(sourceWidth, coordinateWidth) * context.scale();
        double designScaleY = coordinateScale(sourceHeight, coordinateHeight) * context.scale();
        int x = originX(context) + element.anchorOriginX(coordinateWidth) + (int) Math.round(element.x() * designScaleX);
        int y = originY(context) + element.anchorOriginY(coordinateHeight) + (int) Math.round(element.y() * designScaleY);
        int w = scaledLayoutSize(element.width(), designScaleX);
        int h = scaledLayoutSize(element.height(), designScaleY);
        return new RuntimeRect(x, y, w, h);
    }

    protected int originX(LayoutRenderContext context) { return context.stageX(); }
    protected int originY(LayoutRenderContext context) { return context.stageY(); }
    protected int coordinateSpaceWidth(LayoutRenderContext context) { return context.stageWidth(); }
    protected int coordinateSpaceHeight(LayoutRenderContext context) { return context.stageHeight(); }
    // Layouts narrower than 320 keep their raw coordinates.
    protected double coordinateScale(int layoutSize, int renderSize) { return layoutSize < 320 || renderSize <= 0 ? 1.0d : clamp(renderSize / (double) layoutSize, 0.05d, 4.0d); }
    /**
     * Sizes never drop below 4. Width 0 is first raised to 1, and 1 × 2.0 rounds to 2, which is
     * then raised to 4.
     */
    protected int scaledLayoutSize(int size, double scale) { return Math.max(4, (int) Math.round(Math.max(1, size) * Math.max(0.05d, scale))); }
    private static double clamp(double value, double min, double max) { return Math.max(min, Math.min(max, value)); }

    public record RuntimeRect(int x, int y, int width, int height) {
        public RuntimeRect {
            // Negative sizes collapse to 0; x and y are kept as given.
            width = Math.max(0, width); height = Math.max(0, height);
        }
        public static RuntimeRect empty() { return new RuntimeRect(0, 0, 0, 0); }
    }
}
