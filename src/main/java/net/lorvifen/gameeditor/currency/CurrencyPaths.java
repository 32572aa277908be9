/*
 * Builds the currency paths under the editor root, each normalized: currency/definitions for
 * definition files, currency/hud_layouts/currency_hud_layout.json for the HUD layout,
 * currency/hud/client_hud.json for the legacy HUD file, and currency/textures.
 */
package net.lorvifen.gameeditor.currency;

import java.nio.file.Path;

import net.lorvifen.gameeditor.LorvifenEditorPaths;

public final class CurrencyPaths {
    private CurrencyPaths() {
    }

    public static Path editorRoot() {
        return LorvifenEditorPaths.editorRoot();
    }

    public static Path currencyRoot() {
        return editorRoot().resolve("currency").normalize();
    }

    public static Path definitionsFolder() {
        return currencyRoot().resolve("definitions").normalize();
    }

    public static Path hudLayoutFolder() {
        return currencyRoot().resolve("hud_layouts").normalize();
    }

    public static final String HUD_LAYOUT_FILE_NAME = "currency_hud_layout.json";
    public static final String LEGACY_HUD_FILE_NAME = "client_hud.json";

    public static Path hudLayoutFile() {
        return hudLayoutFolder().resolve(HUD_LAYOUT_FILE_NAME).normalize();
    }

    public static Path legacyHudFolder() {
        return currencyRoot().resolve("hud").normalize();
    }

    public static Path legacyHudFile() {
        return legacyHudFolder().resolve(LEGACY_HUD_FILE_NAME).normalize();
    }

    /** @deprecated use {@link #hudLayoutFolder()}. */
    @Deprecated
    public static Path hudFolder() {
        // Points at the current hud_layouts folder, not the legacy hud folder.
        return hudLayoutFolder();
    }

    /** @deprecated use {@link #hudLayoutFile()}. */
    @Deprecated
    public static Path hudFile() {
        // Resolves to currency_hud_layout.json, not the legacy client_hud.json.
        return hudLayoutFile();
    }

    public static Path texturesFolder() {
        return currencyRoot().resolve("textures").normalize();
    }
}
