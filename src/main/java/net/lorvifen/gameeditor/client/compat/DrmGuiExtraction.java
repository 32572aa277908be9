package net.lorvifen.gameeditor.client.compat;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.state.gui.GuiRenderState;

/** Accessor for the GUI extraction state: render state, scissor, tint and tooltip. */
public interface DrmGuiExtraction {
    GuiRenderState drm$guiState();
    /**
     * A null scissor means no clipping, as DrmGuiGeometry.quad treats it.
     */
    ScreenRectangle drm$scissor();
    int drm$tint();
    void drm$tint(int argb);
    Runnable drm$tooltip();
    void drm$tooltip(Runnable tooltip);
}
