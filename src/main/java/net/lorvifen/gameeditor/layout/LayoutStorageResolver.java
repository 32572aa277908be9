/*
 * Answers layout storage questions for a GUI type by delegating to the profile that
 * LayoutModeProfiles returns for it. It also turns a free-form currency HUD layout path into a
 * relative JSON file name. Each GUI-type method looks the profile up again rather than caching it.
 * normalizeHudLayoutPath does the path work, and isDefaultCurrencyHudLayoutPath compares paths
 * only after normalizing them.
 */
package net.lorvifen.gameeditor.layout;

import java.util.Locale;

/**
 * Resolves GUI layout storage names and normalizes HUD layout paths.
 */
public final class LayoutStorageResolver {
    public static final String GUI_STORAGE_KIND = "gui";
    public static final String CURRENCY_HUD_LAYOUT_STORAGE_KIND = "currency_hud_layout";

    private LayoutStorageResolver() {
    }

    public static LayoutModeProfile profileForGuiType(String rawGuiType) {
        return LayoutModeProfiles.forGuiType(rawGuiType);
    }

    public static String normalizeGuiType(String rawGuiType) {
        return LayoutDomain.normalizeGuiType(rawGuiType);
    }

    public static String defaultLayoutId(String rawGuiType) {
        return profileForGuiType(rawGuiType).defaultId();
    }

    public static String defaultFileName(String rawGuiType) {
        return profileForGuiType(rawGuiType).defaultFileName();
    }

    public static String storageKind(String rawGuiType) {
        return profileForGuiType(rawGuiType).storageKind();
    }

    public static String currencyHudLayoutId() {
        return LayoutModeProfiles.CURRENCY_HUD.defaultId();
    }

    public static String currencyHudLayoutFileName() {
        return LayoutModeProfiles.CURRENCY_HUD.defaultFileName();
    }

    /** Historical file name that is mapped onto the current currency HUD layout file. */
    public static String legacyCurrencyHudLayoutFileName() {
        return "client_hud.json";
    }

    public static String normalizeHudLayoutPath(String path) {
        // Null becomes empty, then the value is trimmed and backslashes become slashes; the next
        // step turns any character other than letters, digits, underscore, dot, slash or hyphen
        // into an underscore, e.g. " a b\c.json" becomes "a_b/c.json".
        String p = path == null ? "" : path.trim().replace('\\', '/');
        p = p.replaceAll("[^a-zA-Z0-9_./-]", "_");
        // Leading slashes are stripped so the result stays relative.
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        // This repeats until no ".." is left, because one pass over "..." still leaves "..".
        while (p.contains("..")) {
            p = p.replace("..", ".");
        }
        // Blank input falls back to the default currency HUD id, which then gets the .json suffix
        // below.
        if (p.isBlank()) {
            p = currencyHudLayoutId();
        }
        // Historical names, with or without their folder prefix, map to the current file name; all
        // comparisons here ignore case.
        if (p.equalsIgnoreCase("currency/hud/" + legacyCurrencyHudLayoutFileName())
                || p.equalsIgnoreCase("hud/" + legacyCurrencyHudLayoutFileName())
                || p.equalsIgnoreCase(legacyCurrencyHudLayoutFileName())
                || p.equalsIgnoreCase("client_hud")) {
            p = currencyHudLayoutFileName();
        }
        if (p.equalsIgnoreCase("currency/hud_layouts/" + currencyHudLayoutFileName())
                || p.equalsIgnoreCase("hud_layouts/" + currencyHudLayoutFileName())) {
            p = currencyHudLayoutFileName();
        }
        // The suffix check ignores case, so "Hud.JSON" is kept unchanged.
        if (!p.toLowerCase(Locale.ROOT).endsWith(".json")) {
            p = p + ".json";
        }
        if (p.equalsIgnoreCase(legacyCurrencyHudLayoutFileName())) {
            p = currencyHudLayoutFileName();
        }
        return p;
    }

    public static boolean isDefaultCurrencyHudLayoutPath(String path) {
        return currencyHudLayoutFileName().equalsIgnoreCase(normalizeHudLayoutPath(path));
    }

}
