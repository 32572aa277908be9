/*
 * Reads opacity from the top byte of a packed ARGB colour and scales it by a clamped multiplier,
 * returning either a 0–1 float or the colour with only its alpha byte replaced.
 */
package net.lorvifen.gameeditor.layout;

public final class UiTextureOpacity {
    private UiTextureOpacity() {
    }

    public static float colorAlpha(int argb) {
        return ((argb >>> 24) & 0xFF) / 255.0F;
    }

    public static float centerAlpha(int drawingFill, float multiplier) {
        return clamp(colorAlpha(drawingFill) * clamp(multiplier));
    }

    public static float frameAlpha(int drawingBorder, float multiplier) {
        return clamp(colorAlpha(drawingBorder) * clamp(multiplier));
    }

    public static int multiplyAlpha(int argb, float multiplier) {
        // Example: alpha 0xFF with multiplier 0.5 gives 127.5, which rounds to 128.
        int alpha = Math.round(((argb >>> 24) & 0xFF) * clamp(multiplier));
        return (argb & 0x00FFFFFF) | (alpha << 24);
    }

    private static float clamp(float value) {
        // A NaN or infinite multiplier acts as 1, so alpha is left unchanged.
        if (!Float.isFinite(value)) {
            return 1.0F;
        }
        return Math.max(0.0F, Math.min(1.0F, value));
    }
}
