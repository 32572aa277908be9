/*
 * Wraps a label to fit a display width at a chosen scale and reports the lines and their scaled
 * pixel size; wrapping works in unscaled units, so the width is divided by the scale first.
 */
package net.lorvifen.gameeditor.client;

import java.util.List;
import java.util.function.ToIntFunction;

import net.lorvifen.gameeditor.layout.ShopRowFlow;

/** ラベルを表示幅に合わせて折り返し・拡縮する表示フローの純粋ロジック。 */
final class ShopTextLayout {
    static final float MAX_SCALE = 4.0f;

    private ShopTextLayout() {}

    record Flow(List<String> lines, float scale, int width, int height) {}

    static Flow flow(
            String text,
            int displayWidth,
            float preferredScale,
            ToIntFunction<String> width) {
        // A non-finite scale falls back to 1.
        float scale = Float.isFinite(preferredScale)
                ? clamp(preferredScale, 0.1f, MAX_SCALE)
                : 1.0f;
        // Display 200 at scale 2 wraps at 100; a widest line of 90 then reports width 180, and
        // three lines of 10 units each report height 60.
        int logicalWidth = Math.max(1, (int) Math.floor(Math.max(1, displayWidth) / scale));
        List<String> lines = ShopRowFlow.wrap(text, logicalWidth, width);
        int logicalTextWidth = lines.stream().mapToInt(width).max().orElse(0);
        int visualWidth = (int) Math.ceil(logicalTextWidth * scale);
        int visualHeight = (int) Math.ceil(lines.size() * 10 * scale);
        return new Flow(lines, scale, visualWidth, visualHeight);
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
