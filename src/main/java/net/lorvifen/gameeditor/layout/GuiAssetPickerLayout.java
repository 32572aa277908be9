/*
 * Places the asset picker header: a filter field whose width follows the screen, and page controls
 * that start 268 from the right edge, each offset from the one before.
 */
package net.lorvifen.gameeditor.layout;

/** Responsive header geometry for the asset picker. */
public record GuiAssetPickerLayout(int filterWidth, int pageX) {
    /**
     * Width 800 gives (800 - 310) / 2 = 245, which clamps to 220, with pageX 532. The field then
     * sits at 568, go at 620, prev at 670 and next at 726.
     */
    public static GuiAssetPickerLayout forWidth(int width) {
        return new GuiAssetPickerLayout(Math.min(220, Math.max(40, (width - 310) / 2)), width - 268);
    }

    public int fieldX() { return pageX + 36; }
    public int goX() { return fieldX() + 52; }
    public int prevX() { return goX() + 50; }
    public int nextX() { return prevX() + 56; }
}
