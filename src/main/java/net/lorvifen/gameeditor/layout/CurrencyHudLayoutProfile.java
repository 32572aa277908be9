/*
 * Holds the fixed LayoutModeProfile for the currency HUD overlay, together with the legacy
 * client_hud.json file name.
 */
package net.lorvifen.gameeditor.layout;

/** Currency HUD component layout profile. */
public final class CurrencyHudLayoutProfile {
    public static final LayoutModeProfile PROFILE = new LayoutModeProfile(
        LayoutSurfaceKind.HUD_OVERLAY, LayoutDomain.CURRENCY,
        "currency_hud", "hud_components", "hud_components.json",
        "currency_hud_layout", "hud/sets");
    public static final String LEGACY_FILE_NAME = "client_hud.json";

    private CurrencyHudLayoutProfile() {}
}
