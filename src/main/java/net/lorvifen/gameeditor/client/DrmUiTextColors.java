/*
 * Builds opaque ARGB text colors from the RGB in ClientUiStyleSettings: primary uses it unchanged,
 * and secondary scales each channel by its own ratio and rounds.
 */
package net.lorvifen.gameeditor.client;

/**
 * DRM text-role palette exposed as plain ARGB helpers, derived from the
 * configured text color.
 */
public final class DrmUiTextColors {
    private DrmUiTextColors() {
    }

    public static int primary() {
        return 0xFF000000 | ClientUiStyleSettings.textColorRgb();
    }

    /**
     * For white (255 in each channel) the channels become 205, 211 and 217, about 81%, 83% and 85%
     * of primary.
     */
    public static int secondary() {
        int rgb = ClientUiStyleSettings.textColorRgb();
        int red = scale((rgb >> 16) & 0xFF, 174, 216);
        int green = scale((rgb >> 8) & 0xFF, 183, 221);
        int blue = scale(rgb & 0xFF, 197, 232);
        return 0xFF000000 | (red << 16) | (green << 8) | blue;
    }

    public static boolean shadowEnabled() {
        return ClientUiStyleSettings.textShadowEnabled();
    }

    /**
     * Multiplies as int before dividing as float, then rounds and clamps to 0-255.
     */
    private static int scale(int channel, int numerator, int denominator) {
        return Math.max(0, Math.min(255, Math.round((float) (channel * numerator) / denominator)));
    }
}
