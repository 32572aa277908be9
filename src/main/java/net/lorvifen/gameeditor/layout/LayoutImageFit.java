/*
 * Image fit modes for layout images, each with a JSON value and a display label.
 */
package net.lorvifen.gameeditor.layout;

import java.util.Locale;

public enum LayoutImageFit {
    STRETCH("stretch", "Stretch"),
    CONTAIN("contain", "Contain"),
    TILE("tile", "Tile");

    private final String jsonValue;
    private final String label;

    LayoutImageFit(String jsonValue, String label) {
        this.jsonValue = jsonValue;
        this.label = label;
    }

    public String jsonValue() { return jsonValue; }
    public String label() { return label; }
    /**
     * Cycles in declaration order: STRETCH, then CONTAIN, then TILE, then back to STRETCH.
     */
    public LayoutImageFit toggled() { return values()[(ordinal() + 1) % values().length]; }

    public static LayoutImageFit from(String value) {
        // Matching ignores case and surrounding spaces and accepts several aliases. Null, blank or
        // unknown text becomes STRETCH.
        String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        return switch (clean) {
            case "contain", "keep_ratio", "keep-ratio", "ratio" -> CONTAIN;
            case "tile", "repeat" -> TILE;
            default -> STRETCH;
        };
    }

    /**
     * The string helpers work on raw JSON values, so any unknown value is normalised to "stretch"
     * before it is toggled or labelled.
     */
    public static String normalize(String value) { return from(value).jsonValue(); }

    public static String toggle(String value) { return from(value).toggled().jsonValue(); }

    public static String label(String value) { return from(value).label(); }
}
