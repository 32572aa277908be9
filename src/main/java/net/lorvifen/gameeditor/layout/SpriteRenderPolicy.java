package net.lorvifen.gameeditor.layout;

import com.google.gson.JsonObject;

/**
 * Per-layout policy for how a bitmap sprite fills a target frame.
 *
 * <h3>Fields</h3>
 * <ul>
 *   <li>{@code tiled} — {@code true} = repeat/crop; {@code false} = single stretched blit.</li>
 *   <li>{@code scale} — additional user multiplier on top of the design coordinate scale.</li>
 *   <li>{@code coordinateScale} — design→pixel scale (not serialized; set per-frame by runtime renderers).</li>
 *   <li>{@code tileWidthRatio} / {@code tileHeightRatio} — independent per-axis tile size multipliers,
 *       clamped to 0.1..8.0 and defaulting to 1.0. They are read from the root document but never
 *       written back by {@link #write(JsonObject)}.</li>
 * </ul>
 */
public record SpriteRenderPolicy(boolean tiled, double scale, double coordinateScale, double tileWidthRatio, double tileHeightRatio) {

    /**
     * Tile ratios default to 1.0.
     */
    public SpriteRenderPolicy(boolean tiled, double scale, double coordinateScale) {
        this(tiled, scale, coordinateScale, 1.0, 1.0);
    }
    /**
     * Every construction path is clamped here, including the with-methods. Scale is held to
     * 0.5..4.0, coordinateScale to 0.001..64 and ratios to 0.1..8.0, and non-finite values become
     * 1.0. Example: withSpriteScale(10) stores 4.0.
     */
    public SpriteRenderPolicy {
        tileWidthRatio = sanitizeRatio(tileWidthRatio);
        tileHeightRatio = sanitizeRatio(tileHeightRatio);
        scale = Double.isFinite(scale) ? Math.max(0.5, Math.min(4.0, scale)) : 1.0;
        coordinateScale = Double.isFinite(coordinateScale)
                ? Math.max(0.001, Math.min(64.0, coordinateScale)) : 1.0;
    }
    /** Default policy: tiled fill at unit scale. */
    public static SpriteRenderPolicy defaults() {
        return new SpriteRenderPolicy(true, 1.0, 1.0);
    }

    /** Resolve a root document's sprite policy; malformed fields leave the default. */
    public static SpriteRenderPolicy from(JsonObject root) {
        boolean tiled = true;
        double scale = 1.0;
        if (root != null) {
            try {
                // Any value other than "stretch", ignoring case, keeps tiling. A missing key
                // throws inside the try and leaves the default.
                tiled = !"stretch".equalsIgnoreCase(root.get("spriteFillMode").getAsString());
            } catch (RuntimeException ignored) {
            }
            try {
                scale = root.get("spriteScale").getAsDouble();
            } catch (RuntimeException ignored) {
            }
        }
        // coordinateScale starts at 1.0 until a renderer calls atScale.
        return new SpriteRenderPolicy(tiled, scale, 1.0,
                readRatio(root, "tileWidthRatio"), readRatio(root, "tileHeightRatio"));
    }

    /** Combined linear scale to size the destination frame: user {@code scale} × design scale. */
    public double pixelScale() {
        // Example: scale 2.0 with coordinateScale 1.5 gives 3.0.
        return scale * coordinateScale;
    }

    public SpriteRenderPolicy atScale(double nextCoordinateScale) {
        return new SpriteRenderPolicy(tiled, scale, nextCoordinateScale, tileWidthRatio, tileHeightRatio);
    }

    private static double sanitizeRatio(double ratio) {
        return Double.isFinite(ratio) ? Math.max(0.1, Math.min(8.0, ratio)) : 1.0;
    }

    /**
     * A null root, a missing key or a non-numeric value all reach the catch and give 1.0.
     */
    private static double readRatio(JsonObject root, String key) {
        try {
            return sanitizeRatio(root.get(key).getAsDouble());
        } catch (RuntimeException ignored) {
            return 1.0;
        }
    }

    public SpriteRenderPolicy withFill(boolean nextTiled) {
        return new SpriteRenderPolicy(nextTiled, scale, coordinateScale, tileWidthRatio, tileHeightRatio);
    }

    public SpriteRenderPolicy withSpriteScale(double nextScale) {
        return new SpriteRenderPolicy(tiled, nextScale, coordinateScale, tileWidthRatio, tileHeightRatio);
    }

    public SpriteRenderPolicy withTileRatio(double widthRatio, double heightRatio) {
        return new SpriteRenderPolicy(tiled, scale, coordinateScale, widthRatio, heightRatio);
    }

    /** Write the fill mode and sprite scale, and drop any root-level tile ratios. */
    public void write(JsonObject root) {
        root.addProperty("spriteFillMode", tiled ? "tile" : "stretch");
        root.addProperty("spriteScale", scale);
        // After this, a later from(root) reads both ratios as 1.0.
        root.remove("tileWidthRatio");
        root.remove("tileHeightRatio");
    }
}
