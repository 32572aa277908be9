// Stand-in for Minecraft's ScreenRectangle: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.client.gui.navigation;

import org.joml.Matrix3x2fc;
import org.joml.Vector2f;

public record ScreenRectangle(int left, int top, int width, int height) {
    private static final ScreenRectangle EMPTY = new ScreenRectangle(0, 0, 0, 0);

    public static ScreenRectangle empty() { return EMPTY; }

    public int right() { return left + width; }
    public int bottom() { return top + height; }

    public boolean containsPoint(int x, int y) {
        return x >= left && x < right() && y >= top && y < bottom();
    }

    public boolean overlaps(ScreenRectangle other) {
        return left < other.right() && right() > other.left && top < other.bottom() && bottom() > other.top;
    }

    /** The common part of both rectangles, or null when they do not overlap. */
    public ScreenRectangle intersection(ScreenRectangle other) {
        int x0 = Math.max(left, other.left), y0 = Math.max(top, other.top);
        int x1 = Math.min(right(), other.right()), y1 = Math.min(bottom(), other.bottom());
        return x0 < x1 && y0 < y1 ? new ScreenRectangle(x0, y0, x1 - x0, y1 - y0) : null;
    }

    /** The smallest whole-pixel rectangle holding this one after the pose is applied. */
    public ScreenRectangle transformMaxBounds(Matrix3x2fc pose) {
        float minX = Float.POSITIVE_INFINITY, minY = minX, maxX = Float.NEGATIVE_INFINITY, maxY = maxX;
        for (int corner = 0; corner < 4; corner++) {
            Vector2f p = pose.transformPosition((corner & 1) == 0 ? left : right(), (corner & 2) == 0 ? top : bottom(), new Vector2f());
            minX = Math.min(minX, p.x); minY = Math.min(minY, p.y);
            maxX = Math.max(maxX, p.x); maxY = Math.max(maxY, p.y);
        }
        int x0 = (int) Math.floor(minX), y0 = (int) Math.floor(minY);
        return new ScreenRectangle(x0, y0, (int) Math.ceil(maxX) - x0, (int) Math.ceil(maxY) - y0);
    }
}
