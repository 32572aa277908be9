package net.lorvifen.gameeditor.client.compat;

/** Text colour helpers. */
public final class DrmTextColor {
    private DrmTextColor() {}
    /** Makes colours whose alpha is nearly zero (such as plain 0xRRGGBB values) fully opaque. */
    public static int legacy(int color) { return (color & 0xFC00_0000) == 0 ? color | 0xFF00_0000 : color; }
}
