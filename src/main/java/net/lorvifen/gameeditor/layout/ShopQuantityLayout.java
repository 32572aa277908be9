/*
 * Splits one row width into a minus button, a centered value field and a plus button, shrinking
 * the preferred sizes to fit.
 */
package net.lorvifen.gameeditor.layout;

/** Width policy for the shop quantity controls. */
public final class ShopQuantityLayout {
    private ShopQuantityLayout() {
    }

    public record Parts(int buttonWidth, int gap, int fieldOffset, int fieldWidth, int plusOffset) {}

    /** Fit -, value, and + inside the outer area. */
    public static Parts fit(int outerWidth, int preferredButtonWidth, int gap,
                            int preferredFieldWidth) {
        // A width of at least 3 leaves room for a 1-pixel button on each side and a 1-pixel field.
        int total = Math.max(3, outerWidth);
        int minimumField = Math.min(24, total - 2);
        int buttonWidth = Math.min(Math.max(1, preferredButtonWidth),
                Math.max(1, (total - minimumField) / 2));
        int clampedGap = Math.min(Math.max(0, gap),
                Math.max(0, (total - buttonWidth * 2 - minimumField) / 2));
        int available = Math.max(1, total - 2 * buttonWidth - 2 * clampedGap);
        int fieldWidth = preferredFieldWidth > 0
                ? Math.min(preferredFieldWidth, available) : available;
        int fieldOffset = buttonWidth + clampedGap + (available - fieldWidth) / 2;
        return new Parts(buttonWidth, clampedGap, fieldOffset, fieldWidth,
                total - buttonWidth);
    }
}
