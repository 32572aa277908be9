package net.lorvifen.gameeditor.hudmaker;

import java.util.Locale;

/** The vanilla HUD parts a VANILLA_REPLACEMENT definition can take over. */
public enum VanillaHudSlot {
    HEALTH,
    ARMOR,
    FOOD,
    AIR,
    EXPERIENCE;

    /**
     * Case, hyphens and spaces are ignored. Null, blank or unknown values give null, so a
     * definition without a slot replaces nothing.
     */
    public static VanillaHudSlot from(String value) {
        String clean = value == null ? "" : value.trim().toUpperCase(Locale.ROOT)
                .replace('-', '_').replace(' ', '_');
        for (VanillaHudSlot slot : values()) if (slot.name().equals(clean)) return slot;
        return null;
    }
}
