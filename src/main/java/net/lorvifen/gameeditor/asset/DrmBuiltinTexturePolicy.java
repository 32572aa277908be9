package net.lorvifen.gameeditor.asset;

/**
 * Policy for built-in UI textures that are no longer used.
 */
public final class DrmBuiltinTexturePolicy {
    public static final String CURRENT_UI = "lorvifen_rpg_maker:textures/gui/drm_ui_1.png";

    private DrmBuiltinTexturePolicy() {}

    /** Maps the legacy drm_ui texture to the current UI texture; other values are returned unchanged. */
    public static String canonical(String texture) {
        String normalized = normalize(texture);
        // A non-legacy value is returned as given, not in its normalized form.
        return normalized.equals("lorvifen_rpg_maker:textures/gui/drm_ui.png")
                ? CURRENT_UI
                : texture;
    }

    /**
     * True for built-in GUI textures that have been retired.
     */
    public static boolean retired(String texture) {
        String normalized = normalize(texture);
        // Comparison is case-sensitive; normalize only fixes separators and prefixes.
        return normalized.equals("lorvifen_rpg_maker:textures/gui/drm_ui.png")
                || normalized.equals("lorvifen_rpg_maker:textures/gui/lorvifen_rpg_maker.png")
                || normalized.equals("lorvifen_rpg_maker:textures/gui/default_panel.png")
                || normalized.equals("lorvifen_rpg_maker:textures/gui/default_choice.png");
    }

    private static String normalize(String texture) {
        if (texture == null) {
            texture = "";
        }
        // All of these reach the same form, "lorvifen_rpg_maker:textures/gui/x.png":
        // "assets/lorvifen_rpg_maker/textures/gui/x.png", "textures\gui\x.png" and
        // "lorvifen_rpg_maker:gui/x.png".
        String normalized = texture.trim().replace('\\', '/');
        if (normalized.startsWith("assets/lorvifen_rpg_maker/")) {
            normalized = "lorvifen_rpg_maker:"
                    + normalized.substring("assets/lorvifen_rpg_maker/".length());
        } else if (normalized.startsWith("textures/")) {
            normalized = "lorvifen_rpg_maker:" + normalized;
        }
        if (normalized.startsWith("lorvifen_rpg_maker:gui/")) {
            normalized = "lorvifen_rpg_maker:textures/"
                    + normalized.substring("lorvifen_rpg_maker:".length());
        }
        return normalized;
    }
}
