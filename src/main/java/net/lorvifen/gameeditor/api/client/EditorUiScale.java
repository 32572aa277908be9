/*
 * Computes a shrink factor for the editor GUI when the real screen is smaller than a minimum size,
 * then maps screen sizes and mouse positions into the larger virtual editor space. Callers get a
 * scale from renderScale or pixelAlignedRenderScale, then pass that same scale to editorWidth,
 * editorHeight and toEditorMouse so layout and input agree. A scale of 1 means no conversion.
 */
package net.lorvifen.gameeditor.api.client;

/** DRMエディタGUIの低解像度フォールバック計算を共通化する。 */
public final class EditorUiScale {
    /** これ未満の実画面ではエディタだけ縮尺変換する。 */
    public static final int DEFAULT_MIN_WIDTH = 960;
    public static final int DEFAULT_MIN_HEIGHT = 540;

    /**
     * Lower bound for every scale this class returns or divides by.
     */
    private static final double MIN_RENDER_SCALE = 0.35D;

    private EditorUiScale() {}

    public static double renderScale(int screenWidth, int screenHeight) {
        return renderScale(screenWidth, screenHeight, DEFAULT_MIN_WIDTH, DEFAULT_MIN_HEIGHT);
    }

    public static double renderScale(int screenWidth, int screenHeight, int minWidth, int minHeight) {
        int width = Math.max(1, screenWidth);
        int height = Math.max(1, screenHeight);
        // The fit ratio is the smaller of the two axis ratios, and inputs below 1 are raised to 1
        // so nothing divides by zero.
        double raw = Math.min(width / (double) Math.max(1, minWidth), height / (double) Math.max(1, minHeight));
        if (raw >= 1.0D) return 1.0D;
        return stableScale(raw);
    }

    /**
     * MinecraftのGUI倍率に合わせてpixel alignedな候補へ寄せたエディタ描画scale。
     * 揃えた値が下限未満の場合は段階的なscaleへ戻す。
     */
    public static double pixelAlignedRenderScale(int screenWidth, int screenHeight, int minWidth, int minHeight,
                                                 double guiScale) {
        int width = Math.max(1, screenWidth);
        int height = Math.max(1, screenHeight);
        double raw = Math.min(width / (double) Math.max(1, minWidth), height / (double) Math.max(1, minHeight));
        if (raw >= 1.0D) return 1.0D;
        double gui = Math.max(1.0D, guiScale);
        // Example: an 800x450 screen against 960x540 gives raw 0.833. At GUI scale 2,
        // floor(1.667)=1 gives 0.5, and at GUI scale 3, floor(2.5)=2 gives about 0.667. The
        // epsilon stops float error from flooring a whole product one step low.
        int exactPixels = (int) Math.floor(raw * gui + 1.0E-6D);
        double exact = exactPixels / gui;
        return exact >= MIN_RENDER_SCALE ? Math.min(1.0D, exact) : stableScale(raw);
    }

    public static int editorWidth(int screenWidth, double renderScale) {
        return editorWidth(screenWidth, renderScale, DEFAULT_MIN_WIDTH);
    }

    public static int editorWidth(int screenWidth, double renderScale, int minWidth) {
        // Dividing by the scale enlarges the layout space, so 800 at 0.75 gives 1067, and the
        // result is never below the minimum.
        return Math.max(minWidth, (int) Math.round(Math.max(1, screenWidth) / safeScale(renderScale)));
    }

    public static int editorHeight(int screenHeight, double renderScale) {
        return editorHeight(screenHeight, renderScale, DEFAULT_MIN_HEIGHT);
    }

    public static int editorHeight(int screenHeight, double renderScale, int minHeight) {
        return Math.max(minHeight, (int) Math.round(Math.max(1, screenHeight) / safeScale(renderScale)));
    }

    public static double toEditorMouse(double screenCoordinate, double renderScale) {
        return screenCoordinate / safeScale(renderScale);
    }

    private static double safeScale(double renderScale) {
        return Math.max(MIN_RENDER_SCALE, renderScale);
    }

    /**
     * Snaps to fixed steps, so 0.833 becomes 0.75 and anything under 0.5 becomes 0.35.
     */
    private static double stableScale(double raw) {
        double value = Math.max(MIN_RENDER_SCALE, Math.min(1.0D, raw));
        if (value >= 0.875D) return 0.875D;
        if (value >= 0.75D) return 0.75D;
        if (value >= 0.625D) return 0.625D;
        if (value >= 0.5D) return 0.5D;
        return MIN_RENDER_SCALE;
    }
}
