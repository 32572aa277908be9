package net.lorvifen.gameeditor.layout;

/**
 * Pure crop-view camera.
 *
 * <p>The image is centered and fitted at {@code zoom=1, offset=0}.
 * Offsets are measured from that fitted center. Wheel zoom keeps the point
 * under the cursor fixed.</p>
 */
public record CropViewport(double zoom, double offsetX, double offsetY) {
    public static CropViewport fitted() { return new CropViewport(1.0, 0.0, 0.0); }

    public CropViewport wheel(double delta, double cursorFromCenterX, double cursorFromCenterY) {
        // Each wheel step multiplies zoom by 1.2, clamped to 0.25..16.
        double next = Math.max(0.25, Math.min(16.0, zoom * Math.pow(1.20, delta)));
        double ratio = next / zoom;
        // Offsets scale about the cursor. For example, doubling zoom with the cursor at 10 and
        // offset 4 gives 10 - 6*2 = -2.
        return new CropViewport(next,
            cursorFromCenterX - (cursorFromCenterX - offsetX) * ratio,
            cursorFromCenterY - (cursorFromCenterY - offsetY) * ratio);
    }
}
