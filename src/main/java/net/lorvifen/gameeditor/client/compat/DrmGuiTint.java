package net.lorvifen.gameeditor.client.compat;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Tint helpers for the GUI extraction state held by {@link DrmGuiExtraction}. */
public final class DrmGuiTint {
    private DrmGuiTint() {}

    /** Sets the colour multiplier that is applied to subsequently drawn GUI quads. */
    public static void set(GuiGraphicsExtractor g, float red, float green, float blue, float alpha) {
        ((DrmGuiExtraction) g).drm$tint(DrmGuiGeometry.color(red, green, blue, alpha));
    }

    public static int multiply(int color, int tint) {
        int result = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            // Per-channel product with rounding, e.g. (200*100 + 127) / 255 = 78. A channel of 255
            // in the tint leaves that channel unchanged.
            int value = (((color >>> shift) & 255) * ((tint >>> shift) & 255) + 127) / 255;
            result |= value << shift;
        }
        return result;
    }
}
