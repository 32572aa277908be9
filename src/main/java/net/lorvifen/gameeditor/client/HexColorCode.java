package net.lorvifen.gameeditor.client;

import java.util.Locale;

/** "#RRGGBB" colour codes as typed in editor fields. */
final class HexColorCode {
    private HexColorCode() {
    }

    /**
     * Exactly six hex digits with an optional leading '#', surrounding spaces ignored. Null,
     * short forms such as "#FFF" and other text give null.
     */
    static Integer parseRgb(String value) {
        String clean = value == null ? "" : value.trim();
        if (clean.startsWith("#")) clean = clean.substring(1);
        if (!clean.matches("[0-9A-Fa-f]{6}")) return null;
        return Integer.parseInt(clean, 16);
    }

    /** Upper-case "#RRGGBB"; any alpha byte is dropped. */
    static String formatRgb(int rgb) {
        return String.format(Locale.ROOT, "#%06X", rgb & 0xFFFFFF);
    }
}
