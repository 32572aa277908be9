/*
 * Static settings for one layout mode: the surface it draws on, its domain, its gui type, and
 * default ids, file names and storage paths.
 */
package net.lorvifen.gameeditor.layout;

public record LayoutModeProfile(
        LayoutSurfaceKind surfaceKind,
        LayoutDomain domain,
        String guiType,
        String defaultId,
        String defaultFileName,
        String storageKind,
        String displayRoot
) {
    /**
     * The two helpers test the surface kind.
     */
    public boolean hudOverlay() {
        return surfaceKind == LayoutSurfaceKind.HUD_OVERLAY;
    }

    public boolean screenGui() {
        return surfaceKind == LayoutSurfaceKind.SCREEN_GUI;
    }
}
