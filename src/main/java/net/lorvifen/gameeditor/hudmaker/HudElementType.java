package net.lorvifen.gameeditor.hudmaker;

import java.util.Locale;

/** What an element draws. NUMBER is drawn like TEXT. */
public enum HudElementType {
    GROUP,
    TEXT,
    NUMBER,
    BAR,
    IMAGE;

    /** Case, hyphens and spaces are ignored. Null, blank or unknown values give GROUP. */
    public static HudElementType from(String value) {
        String clean = value == null ? "" : value.trim().toUpperCase(Locale.ROOT)
                .replace('-', '_').replace(' ', '_');
        for (HudElementType type : values()) if (type.name().equals(clean)) return type;
        return GROUP;
    }
}
