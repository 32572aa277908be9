/*
 * Computes the tiles that fill a frame from a source image and hands each tile's position, size
 * and shown source extent to a caller's TileConsumer. The uniform-scale draw forwards to the
 * per-axis draw. On an axis that is not tiled, one tile spans the whole frame and stretches the
 * source. The tile count is kept under MAX_TILES by enlarging the scale. frameScale separately
 * limits a scale so the scaled source fits in the frame.
 */
package net.lorvifen.gameeditor.layout;

/** Single source of truth for Sprite repeat cadence and safe frame scaling. */
public final class SpriteTiling {
    /** Hard renderer safety, not a user-configurable authoring budget. */
    public static final int MAX_TILES = 65_536;

    private SpriteTiling() {
    }

    @FunctionalInterface
    public interface TileConsumer {
        void draw(double x, double y, double drawWidth, double drawHeight,
                  double uWidth, double uHeight);
    }

    /** A partial edge tile reports only the source fraction it actually displays. */
    public static void draw(double x, double y, double width, double height,
                            double sourceWidth, double sourceHeight, double scale,
                            boolean tileX, boolean tileY, TileConsumer consumer) {
        draw(x, y, width, height, sourceWidth, sourceHeight, scale, scale,
                tileX, tileY, consumer);
    }

    /** Draw with independent per-axis source scale. */
    public static void draw(double x, double y, double width, double height,
                            double sourceWidth, double sourceHeight, double scaleX,
                            double scaleY, boolean tileX, boolean tileY,
                            TileConsumer consumer) {
        // A null consumer, or any non-finite or non-positive size or scale, draws nothing.
        if (consumer == null || !Double.isFinite(x) || !Double.isFinite(y)
                || !Double.isFinite(width) || !Double.isFinite(height)
                || !Double.isFinite(sourceWidth) || !Double.isFinite(sourceHeight)
                || !Double.isFinite(scaleX) || !Double.isFinite(scaleY)
                || width <= 0 || height <= 0 || sourceWidth <= 0
                || sourceHeight <= 0 || scaleX <= 0 || scaleY <= 0) return;
        // Pitch is the on-screen step between tiles: the source size times the scale when tiled,
        // otherwise the whole frame extent.
        double pitchX = tileX ? sourceWidth * scaleX : width;
        double pitchY = tileY ? sourceHeight * scaleY : height;
        if (pitchX <= 0 || pitchY <= 0) return;
        double requested = Math.ceil(width / pitchX) * Math.ceil(height / pitchY);
        // Example: a 1000x1000 frame with a 1x1 source at scale 1 requests 1,000,000 tiles; factor
        // sqrt(1e6/65536) = 3.90625 gives 256 per axis, which is 65,536 tiles and ends the loop.
        // The 1.01 floor forces growth on every pass.
        while (requested > MAX_TILES) {
            // Grow the tile size until the tile count fits under MAX_TILES.
            double factor = tileX && tileY
                    ? Math.max(1.01, Math.sqrt(requested / MAX_TILES))
                    : Math.max(1.01, requested / MAX_TILES);
            scaleX *= factor;
            scaleY *= factor;
            pitchX = tileX ? sourceWidth * scaleX : width;
            pitchY = tileY ? sourceHeight * scaleY : height;
            requested = Math.ceil(width / pitchX) * Math.ceil(height / pitchY);
        }
        int columns = (int) Math.ceil(width / pitchX);
        int rows = (int) Math.ceil(height / pitchY);
        for (int row = 0; row < rows; row++) {
            double y0 = row * pitchY;
            // The last row and column are clipped to the frame, so edge tiles can be partial.
            double h = Math.min(pitchY, height - y0);
            for (int column = 0; column < columns; column++) {
                double x0 = column * pitchX;
                double w = Math.min(pitchX, width - x0);
                if (w <= 0 || h <= 0) continue;
                // A tiled axis reports drawn size divided by scale, so only the shown part of the
                // source is sampled, e.g. at scale 2 a 6-pixel edge tile shows 3 source units; an
                // untiled axis reports the full source.
                consumer.draw(x + x0, y + y0, w, h,
                        tileX ? w / scaleX : sourceWidth,
                        tileY ? h / scaleY : sourceHeight);
            }
        }
    }

    /** Clamp the requested scale so the source fits inside the frame; 0 for invalid input. */
    public static double frameScale(double width, double height, double sourceWidth,
                                    double sourceHeight, double requestedScale) {
        if (!Double.isFinite(width) || !Double.isFinite(height)
                || !Double.isFinite(sourceWidth) || !Double.isFinite(sourceHeight)
                || !Double.isFinite(requestedScale) || width <= 0
                || height <= 0 || sourceWidth <= 0 || sourceHeight <= 0
                || requestedScale <= 0) return 0;
        // This is the largest scale at which the source fits both axes, e.g. frame 100x50, source
        // 20x20 and request 4 give min(4, 2.5) = 2.5.
        double safety = Math.min(width / sourceWidth, height / sourceHeight);
        return Math.min(requestedScale, safety);
    }
}
