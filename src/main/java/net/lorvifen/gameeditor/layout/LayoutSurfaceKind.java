package net.lorvifen.gameeditor.layout;

/** Broad rendering surface used to avoid implicit screen-size fitting for HUDs. */
public enum LayoutSurfaceKind {
    /** UI follows the screen/game-resolution transform. */
    SCREEN_GUI,
    /** UI is a transparent overlay that must preserve native GUI scale. */
    HUD_OVERLAY;

    /**
     * True only for HUD_OVERLAY, the surface that skips screen-size fitting.
     */
    public boolean hudOverlay() {
        return this == HUD_OVERLAY;
    }
}
