/*
 * Resolves sprite settings for currency HUD layout JSON and moves missing or older sheet and
 * layout values onto the bundled HUD atlas. ensureCurrencyHudSprite edits the object in place and
 * reports whether anything changed. The two from methods and spriteLayout first deep-copy their
 * input, so the caller's JSON is never altered. Roots whose guiType is not currency_hud pass
 * through ensureCurrencyHudSprite unchanged.
 */
package net.lorvifen.gameeditor.layout;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;

/** HUD 布局默认绘制到 drm_hud.png。 */
public final class HudRenderProfile {
    public static final String DEFAULT_SPRITE_SHEET = "lorvifen_rpg_maker:textures/gui/drm_hud.png";
    public static final String DEFAULT_SPRITE_LAYOUT = "drm_hud_v1";

    private HudRenderProfile() {
    }

    /**
     * Overwrites all three properties with no guiType check, replacing whatever values were
     * already there.
     */
    public static void applyDefaultSprite(JsonObject root) {
        if (root == null) {
            return;
        }
        root.addProperty("renderStyle", UiRenderStyle.TEXTURE.serializedName());
        root.addProperty("spriteSheet", DEFAULT_SPRITE_SHEET);
        root.addProperty("spriteLayout", DEFAULT_SPRITE_LAYOUT);
    }

    public static UiRenderProfile from(JsonObject root) {
        if (root == null) {
            // A null root resolves straight to texture style on the bundled HUD sheet.
            return new UiRenderProfile(UiRenderStyle.TEXTURE, DEFAULT_SPRITE_SHEET);
        }
        JsonObject resolved = root.deepCopy();
        ensureCurrencyHudSprite(resolved);
        return UiRenderProfile.from(resolved);
    }

    public static UiRenderProfile from(UiRenderStyle style, String spriteSheet, String spriteLayout) {
        JsonObject root = new JsonObject();
        // guiType is forced to currency_hud so that from(root) applies the HUD sprite upgrade. A
        // blank sheet or layout is left out so the upgrade fills in defaults.
        root.addProperty("guiType", "currency_hud");
        root.addProperty("renderStyle", (style == null ? UiRenderStyle.TEXTURE : style).serializedName());
        if (spriteSheet != null && !spriteSheet.isBlank()) {
            root.addProperty("spriteSheet", spriteSheet);
        }
        if (spriteLayout != null && !spriteLayout.isBlank()) {
            root.addProperty("spriteLayout", spriteLayout);
        }
        return from(root);
    }

    public static boolean ensureCurrencyHudSprite(JsonObject root) {
        if (!isCurrencyHud(root)) {
            return false;
        }
        // The change flag from the generic default step is kept even when the HUD-specific steps
        // below change nothing. Styles other than texture stop right after it.
        boolean changed = UiRenderProfile.ensureDefaultSprite(root);
        if (!UiRenderStyle.from(root).texture()) {
            return changed;
        }
        String rawSheet = string(root, "spriteSheet", "");
        String rawLayout = string(root, "spriteLayout", "");
        boolean missingSheet = rawSheet.isBlank();
        boolean legacySheet = "lorvifen_rpg_maker:textures/gui/drm_ui_1.png"
                .equals(UiRenderProfile.normalizeSpriteSheet(rawSheet));
        boolean missingLayout = rawLayout.isBlank();
        boolean legacyLayout = "drm_v1".equals(rawLayout);
        boolean bundledHud = DEFAULT_SPRITE_SHEET
                .equals(UiRenderProfile.normalizeSpriteSheet(rawSheet));
        // Because && binds tighter than ||, a blank sheet always resets both values. The legacy
        // sheet is replaced only when its layout is blank or "drm_v1"; for example, the legacy
        // sheet with layout "custom" is left alone.
        if (missingSheet || legacySheet && (missingLayout || legacyLayout)) {
            root.addProperty("spriteSheet", DEFAULT_SPRITE_SHEET);
            root.addProperty("spriteLayout", DEFAULT_SPRITE_LAYOUT);
            return true;
        }
        // The bundled sheet with any other layout name, such as "drm_v1", gets its layout forced
        // to drm_hud_v1.
        if (bundledHud && !DEFAULT_SPRITE_LAYOUT.equals(rawLayout)) {
            root.addProperty("spriteLayout", DEFAULT_SPRITE_LAYOUT);
            changed = true;
        }
        return changed;
    }

    public static String spriteLayout(JsonObject root) {
        if (root == null) {
            return DEFAULT_SPRITE_LAYOUT;
        }
        JsonObject resolved = root.deepCopy();
        ensureCurrencyHudSprite(resolved);
        String value = string(resolved, "spriteLayout", "");
        // A layout that is still blank after resolution, such as one for a non-HUD root without
        // that key, falls back to the default.
        return value.isBlank() ? DEFAULT_SPRITE_LAYOUT : value;
    }

    public static boolean usesBundledHudAtlas(UiRenderProfile profile) {
        return profile != null && profile.sprite()
                && DEFAULT_SPRITE_SHEET.equals(
                        UiRenderProfile.normalizeSpriteSheet(profile.spriteSheet()));
    }

    private static boolean isCurrencyHud(JsonObject root) {
        // guiType is matched after trimming and lowercasing, so " Currency_HUD " counts.
        return "currency_hud".equals(string(root, "guiType", "").trim().toLowerCase(Locale.ROOT));
    }

    /**
     * Returns the fallback for a null root, a missing key, JSON null, or any value that
     * getAsString rejects with a runtime exception.
     */
    private static String string(JsonObject root, String key, String fallback) {
        try {
            JsonElement value = root == null ? null : root.get(key);
            return value == null || value.isJsonNull() ? fallback : value.getAsString();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }
}
