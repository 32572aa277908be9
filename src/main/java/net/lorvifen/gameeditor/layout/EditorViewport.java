package net.lorvifen.gameeditor.layout;

/**
 * Editor viewport scaling.
 *
 * <p>Keep the same logical minimum until exact 1:1 fits. On smaller windows use
 * the largest whole Minecraft GUI multiplier whose physical pixel grid fits;
 * exact fractional fitting is only a floor guard when 1:1 cannot fit.</p>
 */
public final class EditorViewport {
    private EditorViewport() {}

    /**
     * Returns 1 whenever the minimum fits. Otherwise it returns whole physical steps over gui,
     * e.g. fit 0.8 at gui 3 gives floor(2.4)=2, so 0.667. It falls to the raw fraction only when
     * fit*gui < 1.
     */
    public static double scale(int width, int height, int minWidth, int minHeight, double guiScale) {
        double fit = Math.min(1.0,
            Math.min(Math.max(1, width) / (double) minWidth,
                Math.max(1, height) / (double) minHeight));
        if (fit >= 1.0) return 1.0;

        double gui = Math.max(1.0, guiScale);
        int physical = (int) Math.floor(fit * gui + 1.0e-6);
        return physical >= 1 ? physical / gui : fit;
    }

    /**
     * Logical size never drops below the minimum, even if rounding would give less.
     */
    public static int width(int width, double scale, int minimum) {
        return Math.max(minimum, (int) Math.round(width / scale));
    }

    public static int height(int height, double scale, int minimum) {
        return Math.max(minimum, (int) Math.round(height / scale));
    }

    /** Stable scale for viewers whose logical size may exceed the window minimum. */
    public static double fixedScale(int width, int height, int minWidth, int minHeight, double guiScale) {
        // Unlike scale(), this is not capped at 1. For example, gui 2, width 500, min 400 gives
        // fit 2.5, floored to 2, so scale 1.0. Below one physical pixel the fraction is kept.
        double gui = Math.max(1.0, guiScale);
        double fit = Math.min(
            Math.max(1, width) * gui / minWidth,
            Math.max(1, height) * gui / minHeight);
        double physical = fit >= 1.0 ? Math.floor(fit + 1.0e-6) : fit;
        return physical / gui;
    }
}
