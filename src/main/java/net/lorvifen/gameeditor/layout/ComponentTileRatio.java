/*
 * Holds a tile width and height ratio that is read from and written to the tileWidthRatio and
 * tileHeightRatio JSON keys and applied to a SpriteRenderPolicy. Every value passes through the
 * compact constructor, so stored ratios stay between 0.1 and 8.0.
 */
package net.lorvifen.gameeditor.layout;

import com.google.gson.JsonObject;

/** Per-layer tile width/height ratio, clamped to a safe range. */
public record ComponentTileRatio(double width, double height) {
    public ComponentTileRatio {
        width = sanitize(width);
        height = sanitize(height);
    }

    /**
     * Values that are not finite (NaN or infinity) become 1.0, and finite ones are clamped. For
     * example, 12.5 becomes 8.0 and 0.0 becomes 0.1.
     */
    private static double sanitize(double value) {
        return Double.isFinite(value) ? Math.max(0.1, Math.min(8.0, value)) : 1.0;
    }

    public static ComponentTileRatio defaults() { return new ComponentTileRatio(1.0, 1.0); }

    public static ComponentTileRatio from(JsonObject source) {
        return from(source, defaults());
    }

    public static ComponentTileRatio from(JsonObject source, ComponentTileRatio fallback) {
        // A null fallback means 1.0 by 1.0. Fallback values are clamped again by the constructor.
        ComponentTileRatio safe = fallback == null ? defaults() : fallback;
        return new ComponentTileRatio(
            read(source, "tileWidthRatio", safe.width),
            read(source, "tileHeightRatio", safe.height));
    }

    /**
     * Each key falls back on its own when the source is null, the key is missing (get returns
     * null) or the value is not numeric, since all of these throw and are caught.
     */
    private static double read(JsonObject source, String key, double fallback) {
        try { return source.get(key).getAsDouble(); } catch (RuntimeException ignored) { return fallback; }
    }

    public void write(JsonObject source) {
        source.addProperty("tileWidthRatio", width);
        source.addProperty("tileHeightRatio", height);
    }

    /**
     * A null profile starts from SpriteRenderPolicy.defaults() before the ratio is applied.
     */
    public SpriteRenderPolicy apply(SpriteRenderPolicy profile) {
        return (profile == null ? SpriteRenderPolicy.defaults() : profile).withTileRatio(width, height);
    }
}
