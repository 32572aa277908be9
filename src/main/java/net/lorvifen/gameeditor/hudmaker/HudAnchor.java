/*
 * Nine anchor points, each storing a column mode and a row mode from 0 to 2 (start, middle, end),
 * which baseX and baseY turn into a base point inside a container rectangle; from parses anchor
 * names from text and falls back to TOP_LEFT.
 */
package net.lorvifen.gameeditor.hudmaker;

import java.util.Locale;

/** Anchor points within a container rectangle. */
public enum HudAnchor {
    TOP_LEFT(0, 0),
    TOP_CENTER(1, 0),
    TOP_RIGHT(2, 0),
    CENTER_LEFT(0, 1),
    CENTER(1, 1),
    CENTER_RIGHT(2, 1),
    BOTTOM_LEFT(0, 2),
    BOTTOM_CENTER(1, 2),
    BOTTOM_RIGHT(2, 2);

    private final int xMode;
    private final int yMode;

    HudAnchor(int xMode, int yMode) { this.xMode = xMode; this.yMode = yMode; }

    /**
     * Mode 1 gives the midpoint with integer division, so x=10 and width=101 yields 10+50=60; a
     * negative width is clamped to 0, collapsing every mode to containerX.
     */
    public int baseX(int containerX, int containerWidth) {
        return switch (xMode) {
            case 1 -> containerX + Math.max(0, containerWidth) / 2;
            case 2 -> containerX + Math.max(0, containerWidth);
            default -> containerX;
        };
    }

    public int baseY(int containerY, int containerHeight) {
        return switch (yMode) {
            case 1 -> containerY + Math.max(0, containerHeight) / 2;
            case 2 -> containerY + Math.max(0, containerHeight);
            default -> containerY;
        };
    }

    public static HudAnchor from(String value) {
        // A null value becomes an empty string, which matches no constant, so it ends at the
        // TOP_LEFT fallback; "middle-left" becomes MIDDLE_LEFT, then CENTER_LEFT.
        String clean = value == null ? "" : value.trim().toUpperCase(Locale.ROOT)
                .replace('-', '_').replace(' ', '_');
        if ("MIDDLE_LEFT".equals(clean)) clean = "CENTER_LEFT";
        else if ("MIDDLE_RIGHT".equals(clean)) clean = "CENTER_RIGHT";
        for (HudAnchor anchor : values()) if (anchor.name().equals(clean)) return anchor;
        // Unknown names return TOP_LEFT instead of throwing.
        return TOP_LEFT;
    }
}
