package net.lorvifen.gameeditor.layout;

/** Editor viewport fitting for the shop screen on a 960x540 design canvas. */
public final class ShopEditorViewport {
    /**
     * Fits the fixed 960x540 design canvas into the outer area. All three helpers must use these
     * same dimensions.
     */
    public static double scale(int outerW, int outerH, double userScale) {
        return EditorViewport.scale(outerW, outerH, 960, 540, userScale);
    }

    public static int width(int outerW, double scale) {
        return EditorViewport.width(outerW, scale, 960);
    }

    public static int height(int outerH, double scale) {
        return EditorViewport.height(outerH, scale, 540);
    }

    private ShopEditorViewport() {
    }
}
