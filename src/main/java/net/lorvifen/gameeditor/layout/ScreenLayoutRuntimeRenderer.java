package net.lorvifen.gameeditor.layout;

/** Runtime renderer for editor-style screen layouts. */
public final class ScreenLayoutRuntimeRenderer extends LayoutRuntimeRenderer {
    /**
     * Shared instance; the private constructor prevents any other.
     */
    public static final ScreenLayoutRuntimeRenderer INSTANCE = new ScreenLayoutRuntimeRenderer();

    private ScreenLayoutRuntimeRenderer() {
    }
}
