/*
 * Immutable description of how a UI is drawn: a style, a normalized sprite-sheet path and an
 * optional sprite policy. from builds it from GUI JSON, and forComponent and atScale derive copies
 * with an adjusted policy. The static helpers write or repair the sprite fields in JSON, and
 * spriteLocation turns the sheet path into a resource identifier.
 */
package net.lorvifen.gameeditor.layout;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;

import net.lorvifen.gameeditor.asset.DrmBuiltinTexturePolicy;
import net.minecraft.resources.Identifier;

public record UiRenderProfile(UiRenderStyle style, String spriteSheet, SpriteRenderPolicy spritePolicy) {
    public static final String DEFAULT_SPRITE_SHEET = "lorvifen_rpg_maker:textures/gui/drm_ui_1.png";
    public static final String DEFAULT_SPRITE_LAYOUT = "drm_v1";

    /**
     * Without a sprite policy, forComponent and atScale return this profile unchanged.
     */
    public UiRenderProfile(UiRenderStyle style, String spriteSheet) {
        this(style, spriteSheet, null);
    }

    /**
     * A null style becomes DRAWING and the sheet is always normalized; spritePolicy may stay null.
     */
    public UiRenderProfile {
        style = style == null ? UiRenderStyle.DRAWING : style;
        spriteSheet = normalizeSpriteSheet(spriteSheet);
    }

    /**
     * The current policy's tile ratios are passed as the legacy value together with the
     * component's JSON, and the resulting ratio is applied to a copy of the policy.
     */
    public UiRenderProfile forComponent(JsonObject source) {
        if (spritePolicy == null) {
            return this;
        }
        ComponentTileRatio legacy = new ComponentTileRatio(
                spritePolicy.tileWidthRatio(), spritePolicy.tileHeightRatio());
        return new UiRenderProfile(style, spriteSheet,
                ComponentTileRatio.from(source, legacy).apply(spritePolicy));
    }

    public UiRenderProfile atScale(double coordinateScale) {
        return spritePolicy == null ? this
                : new UiRenderProfile(style, spriteSheet, spritePolicy.atScale(coordinateScale));
    }

    public static UiRenderProfile drawing() {
        return new UiRenderProfile(UiRenderStyle.DRAWING, DEFAULT_SPRITE_SHEET);
    }

    /**
     * currency_hud GUIs never get a sprite policy. A missing spriteSheet falls back to the default
     * sheet.
     */
    public static UiRenderProfile from(JsonObject root) {
        return new UiRenderProfile(UiRenderStyle.from(root),
                string(root, "spriteSheet", DEFAULT_SPRITE_SHEET),
                "currency_hud".equals(string(root, "guiType", ""))
                        ? null
                        : SpriteRenderPolicy.from(root));
    }

    /**
     * Unlike ensureDefaultSprite, this overwrites all three fields unconditionally.
     */
    public static void applyDefaultSprite(JsonObject root) {
        if (root == null) {
            return;
        }
        root.addProperty("renderStyle", UiRenderStyle.TEXTURE.serializedName());
        root.addProperty("spriteSheet", DEFAULT_SPRITE_SHEET);
        root.addProperty("spriteLayout", DEFAULT_SPRITE_LAYOUT);
    }

    /**
     * Only missing or blank values are filled, and the result reports whether anything changed. A
     * missing renderStyle becomes TEXTURE first, so JSON without one gets all three fields. Sheet
     * and layout are touched only for texture styles, and a retired built-in sheet is also
     * replaced.
     */
    public static boolean ensureDefaultSprite(JsonObject root) {
        if (root == null) {
            return false;
        }
        boolean changed = false;
        if (missingString(root, "renderStyle")) {
            root.addProperty("renderStyle", UiRenderStyle.TEXTURE.serializedName());
            changed = true;
        }
        if (UiRenderStyle.from(root).texture()) {
            if (missingString(root, "spriteSheet")
                    || DrmBuiltinTexturePolicy.retired(string(root, "spriteSheet", ""))) {
                root.addProperty("spriteSheet", DEFAULT_SPRITE_SHEET);
                changed = true;
            }
            if (missingString(root, "spriteLayout")) {
                root.addProperty("spriteLayout", DEFAULT_SPRITE_LAYOUT);
                changed = true;
            }
        }
        return changed;
    }

    public boolean sprite() {
        return style.texture();
    }

    public Identifier spriteLocation() {
        String clean = normalizeSpriteSheet(spriteSheet);
        // Any runtime exception while building the identifier falls back to the default sheet.
        try {
            // For example, "assets/textures/gui/a.png" becomes
            // "lorvifen_rpg_maker:textures/gui/a.png".
            if (clean.startsWith("assets/textures/")) {
                clean = "lorvifen_rpg_maker:" + clean.substring("assets/".length());
            } else if (clean.startsWith("assets/")) {
                // "assets/ns/rest" becomes "ns:rest"; for example, "assets/mymod/textures/a.png"
                // becomes "mymod:textures/a.png". A blank namespace such as "assets//x" is left as
                // is and then hits the no-colon fallback.
                String[] split = clean.split("/", 3);
                if (split.length == 3 && !split[1].isBlank()) {
                    clean = split[1] + ":" + split[2];
                }
            } else if (clean.startsWith("textures/")) {
                // "textures/x" becomes "lorvifen_rpg_maker:textures/x", and ".png" is added below.
                clean = "lorvifen_rpg_maker:" + clean;
            }
            // No colon, a leading colon or a trailing colon gives the default sheet. For example,
            // "gui/a.png" has no colon.
            int separator = clean.indexOf(':');
            if (separator <= 0 || separator >= clean.length() - 1) {
                return Identifier.parse(DEFAULT_SPRITE_SHEET);
            }
            String namespace = clean.substring(0, separator);
            String path = clean.substring(separator + 1);
            // "mymod:gui/a" becomes "mymod:textures/gui/a.png". The ".png" check ignores case, so
            // ".PNG" is kept without a second suffix.
            if (!path.startsWith("textures/")) {
                path = "textures/" + path;
            }
            if (!path.toLowerCase(Locale.ROOT).endsWith(".png")) {
                path = path + ".png";
            }
            return Identifier.fromNamespaceAndPath(namespace, path);
        } catch (RuntimeException ignored) {
            return Identifier.parse(DEFAULT_SPRITE_SHEET);
        }
    }

    /**
     * Backslashes become slashes and whitespace is trimmed. Blank input gives the default sheet;
     * any other value goes through DrmBuiltinTexturePolicy.canonical.
     */
    public static String normalizeSpriteSheet(String raw) {
        String clean = raw == null ? "" : raw.trim().replace('\\', '/');
        return clean.isBlank()
                ? DEFAULT_SPRITE_SHEET
                : DrmBuiltinTexturePolicy.canonical(clean);
    }

    /**
     * A null root, a missing or JSON-null value, or a value that getAsString rejects all give the
     * fallback.
     */
    private static String string(JsonObject root, String key, String fallback) {
        if (root == null) {
            return fallback;
        }
        try {
            JsonElement value = root.get(key);
            return value == null || value.isJsonNull() ? fallback : value.getAsString();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Missing, JSON-null, blank or unreadable values all count as missing. The callers check root
     * for null before calling.
     */
    private static boolean missingString(JsonObject root, String key) {
        try {
            JsonElement value = root.get(key);
            return value == null || value.isJsonNull() || value.getAsString().isBlank();
        } catch (RuntimeException ignored) {
            return true;
        }
    }
}
