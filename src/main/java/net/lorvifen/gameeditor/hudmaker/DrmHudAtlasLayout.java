package net.lorvifen.gameeditor.hudmaker;

/**
 * Pixel layout of the DRM HUD atlas.  Every rectangle is in source
 * atlas pixels (origin top-left).
 */
final class DrmHudAtlasLayout {
    /**
     * The atlas is 256 by 256; every Sprite must fit inside it.
     */
    static final int ATLAS_SIZE = 256;

    /** Player-head source image. */
    static final Sprite PORTRAIT = new Sprite(3, 3, 30, 31);

    /** Whole gauge skin, followed by its parts and the loss bar. */
    static final Sprite GAUGE_TEMPLATE = new Sprite(36, 7, 86, 5);
    /**
     * The parts lie within GAUGE_TEMPLATE: 36 + 86 = 122 matches the right cap's end, 121 + 1.
     */
    static final Sprite GAUGE_LEFT_CAP = new Sprite(36, 7, 7, 5);
    static final Sprite GAUGE_FILL = new Sprite(44, 7, 55, 4);
    static final Sprite GAUGE_TRACK = new Sprite(99, 7, 22, 4);
    static final Sprite GAUGE_BOTTOM_EDGE = new Sprite(43, 11, 77, 1);
    static final Sprite GAUGE_RIGHT_CAP = new Sprite(121, 7, 1, 4);
    static final Sprite GAUGE_LOSS = new Sprite(124, 7, 25, 4);

    /** Currency cap plus the currency body. */
    static final Sprite CURRENCY_LEFT_CAP = new Sprite(3, 40, 12, 11);
    static final Sprite CURRENCY_BODY = new Sprite(16, 41, 44, 9);

    private DrmHudAtlasLayout() { }

    record Sprite(int x, int y, int width, int height) {
        /**
         * An out-of-range constant throws here, so a bad rectangle fails when the class
         * initializes rather than at draw time.
         */
        Sprite {
            if (x < 0 || y < 0 || width < 1 || height < 1
                    || x + width > ATLAS_SIZE || y + height > ATLAS_SIZE) {
                throw new IllegalArgumentException("HUD sprite outside atlas");
            }
        }
    }
}
