package net.lorvifen.gameeditor.hudmaker;

import java.util.Locale;

/** A definition either draws on top of the vanilla HUD or replaces one vanilla part. */
public enum HudMode {
    CUSTOM_OVERLAY,
    VANILLA_REPLACEMENT;

    /** Case, hyphens and spaces are ignored. Null, blank or unknown values give CUSTOM_OVERLAY. */
    public static HudMode from(String value) {
        String clean = value == null ? "" : value.trim().toUpperCase(Locale.ROOT)
                .replace('-', '_').replace(' ', '_');
        for (HudMode mode : values()) if (mode.name().equals(clean)) return mode;
        return CUSTOM_OVERLAY;
    }
}
