/*
 * Holds the animation settings for tooltip textures and turns them into a per-frame draw state.
 * `normalize` builds a clean settings object with every key clamped. `sample` reads the same keys
 * again with the same bounds, plus the elapsed time, source size, crop and base opacity. From
 * these it returns a `Sample` with the opacity after any fade and the sub-rectangle to draw. Fade
 * mode changes only the opacity and animated mode changes only the rectangle, by stepping through
 * frames laid out along one axis of the source region.
 */
package net.lorvifen.gameeditor.item;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Locale;

/**
 * Shared tooltip texture animation model.
 */
public final class TooltipTextureAnimation {
    public static final String STATIC = "static";
    public static final String FADE_IN_OUT = "fade_in_out";
    public static final String ANIMATED = "animated";
    public static final String HORIZONTAL = "horizontal";
    public static final String VERTICAL = "vertical";
    /**
     * An unknown or missing mode falls back to STATIC, and an unknown axis falls back to VERTICAL.
     */
    public static final List<String> MODES = List.of(STATIC, FADE_IN_OUT, ANIMATED);
    public static final List<String> AXES = List.of(HORIZONTAL, VERTICAL);

    private TooltipTextureAnimation() {}

    /**
     * Builds a new object holding only the animation keys, so other keys in the source are not
     * carried over.
     */
    public static JsonObject normalize(JsonObject source) {
        JsonObject value = new JsonObject();
        value.addProperty("textureAnimationMode", normalizeMode(TooltipJson.string(
                source, "textureAnimationMode", STATIC)));
        value.addProperty("textureDelayMs", clamp(TooltipJson.integer(
                source, "textureDelayMs", 0), 0, 5000));
        value.addProperty("textureDurationMs", clamp(TooltipJson.integer(
                source, "textureDurationMs", 900), 100, 10000));
        value.addProperty("textureMinOpacity", clamp(TooltipJson.integer(
                source, "textureMinOpacity", 0), 0, 100));
        value.addProperty("textureFrameCount", clamp(TooltipJson.integer(
                source, "textureFrameCount", 1), 1, 256));
        value.addProperty("textureFrameDurationMs", clamp(TooltipJson.integer(
                source, "textureFrameDurationMs", 100), 16, 5000));
        value.addProperty("textureFrameAxis", normalizeAxis(TooltipJson.string(
                source, "textureFrameAxis", VERTICAL)));
        value.addProperty("textureLoop", TooltipJson.bool(source, "textureLoop", true));
        return value;
    }

    public static String normalizeMode(String value) {
        String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        return MODES.contains(clean) ? clean : STATIC;
    }

    public static String normalizeAxis(String value) {
        String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        return AXES.contains(clean) ? clean : VERTICAL;
    }

    /**
     * The settings are clamped here exactly as in `normalize`, so an object that was never
     * normalized still gives bounded results.
     */
    public static Sample sample(JsonObject source, long elapsedMs, int sourceWidth,
            int sourceHeight, boolean cropEnabled, int cropX, int cropY,
            int cropWidth, int cropHeight, int baseOpacity) {
        String mode = normalizeMode(TooltipJson.string(source, "textureAnimationMode", STATIC));
        int delay = clamp(TooltipJson.integer(source, "textureDelayMs", 0), 0, 5000);
        int duration = clamp(TooltipJson.integer(source, "textureDurationMs", 900), 100, 10000);
        int minimumOpacity = clamp(TooltipJson.integer(
                source, "textureMinOpacity", 0), 0, 100);
        int frameCount = clamp(TooltipJson.integer(source, "textureFrameCount", 1), 1, 256);
        int frameDuration = clamp(TooltipJson.integer(
                source, "textureFrameDurationMs", 100), 16, 5000);
        String axis = normalizeAxis(TooltipJson.string(source, "textureFrameAxis", VERTICAL));
        boolean loop = TooltipJson.bool(source, "textureLoop", true);

        int safeSourceWidth = clamp(sourceWidth, 1, 8192);
        int safeSourceHeight = clamp(sourceHeight, 1, 8192);
        int opacity = clamp(baseOpacity, 0, 100);
        // The animation time starts after the delay, and time inside the delay counts as 0.
        long active = Math.max(0L, elapsedMs - delay);
        if (FADE_IN_OUT.equals(mode)) {
            opacity = Math.round(opacity * fadeMultiplier(
                    duration, minimumOpacity, loop, active));
        }

        int x = 0;
        int y = 0;
        int width = safeSourceWidth;
        int height = safeSourceHeight;
        // A crop is kept only when both sizes are positive. Its origin is pulled inside the source
        // and its size trimmed to the remaining space: in a 32-wide source, x 40 becomes 31 and
        // width 10 becomes 1.
        boolean crop = cropEnabled && cropWidth > 0 && cropHeight > 0;
        if (crop) {
            x = clamp(cropX, 0, safeSourceWidth - 1);
            y = clamp(cropY, 0, safeSourceHeight - 1);
            width = clamp(cropWidth, 1, safeSourceWidth - x);
            height = clamp(cropHeight, 1, safeSourceHeight - y);
        }
        if (!ANIMATED.equals(mode)) {
            return new Sample(opacity, crop, x, y, width, height, 0);
        }

        boolean horizontal = HORIZONTAL.equals(axis);
        int available = horizontal ? width : height;
        // There can be no more frames than pixels along the axis, so a 3-pixel-tall strip allows
        // at most 3 frames.
        frameCount = clamp(frameCount, 1, Math.max(1, available));
        long progress = active / Math.max(16, frameDuration);
        // With looping, frames wrap. Without it, the last frame is held: 4 frames of 100 ms at
        // 1000 ms active give progress 10, so frame 3.
        int frame = loop ? (int) (progress % frameCount) : (int) Math.min(frameCount - 1L, progress);
        if (frameCount <= 1) {
            return new Sample(opacity, crop, x, y, width, height, 0);
        }
        // Example: a 64-pixel-tall region, 4 vertical frames and 250 ms active at 100 ms per frame
        // gives frame 2, frame height 16, y 32 and height 16. Integer division can leave trailing
        // pixels unused: width 10 with 3 frames uses 9.
        if (horizontal) {
            int frameWidth = Math.max(1, width / frameCount);
            x += frame * frameWidth;
            width = Math.min(frameWidth, width - frame * frameWidth);
        } else {
            int frameHeight = Math.max(1, height / frameCount);
            y += frame * frameHeight;
            height = Math.min(frameHeight, height - frame * frameHeight);
        }
        // The crop flag is forced on because a single frame is always a sub-rectangle of the
        // source.
        return new Sample(opacity, true, x, y, width, height, frame);
    }

    /**
     * When looping, the value moves from the minimum up to 1 at the middle of each cycle and back
     * down again. With 900 ms duration, 450 ms active gives progress 0.5 and a multiplier of 1.
     */
    private static float fadeMultiplier(int duration, int minimumOpacity, boolean loop, long active) {
        float minimum = minimumOpacity / 100.0f;
        if (loop) {
            double progress = (active % Math.max(1, duration)) / (double) Math.max(1, duration);
            double curve = progress <= 0.5 ? progress * 2.0 : (1.0 - progress) * 2.0;
            return (float) lerp(minimum, 1.0, smoothstep(curve));
        }
        // Without looping, the value rises from 0 to 1 over the first 40%, falls to the minimum by
        // 70%, returns to 1 by the end and stays at 1 after that.
        double progress = Math.min(1.0, active / (double) Math.max(1, duration));
        if (progress >= 1.0) return 1.0F;
        if (progress < 0.4) return (float) smoothstep(progress / 0.4);
        if (progress < 0.7) {
            return (float) lerp(1.0, minimum, smoothstep((progress - 0.4) / 0.3));
        }
        return (float) lerp(minimum, 1.0, smoothstep((progress - 0.7) / 0.3));
    }

    /**
     * The input is clamped to 0–1 and eased with 3x² − 2x³, so it starts and ends with zero slope.
     */
    private static double smoothstep(double value) {
        double x = Math.max(0.0, Math.min(1.0, value));
        return x * x * (3.0 - 2.0 * x);
    }

    private static double lerp(double start, double end, double amount) {
        return start + (end - start) * amount;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    public record Sample(int opacityPercent, boolean cropEnabled, int cropX,
                         int cropY, int cropWidth, int cropHeight, int frameIndex) {
        /**
         * The compact constructor clamps its values however the record is built: opacity to 0–100,
         * offsets and frame index to at least 0, and sizes to at least 1.
         */
        public Sample {
            opacityPercent = TooltipTextureAnimation.clamp(opacityPercent, 0, 100);
            cropX = Math.max(0, cropX);
            cropY = Math.max(0, cropY);
            cropWidth = Math.max(1, cropWidth);
            cropHeight = Math.max(1, cropHeight);
            frameIndex = Math.max(0, frameIndex);
        }
    }
}
