/*
 * Draws the currency HUD during play and in the editor preview, and reports its scaled pixel size,
 * pulling settings and the render model from a HudOverlayManager. Gameplay rendering uses the
 * manager's own settings and can queue a background load; the preview uses caller-supplied
 * settings. Size comes from the layout stage when a currency HUD layout exists, otherwise from a
 * fixed fallback.
 */
package net.lorvifen.gameeditor.client;

import com.google.gson.JsonObject;

import net.minecraft.client.gui.GuiGraphicsExtractor;

public final class HudOverlayRenderer {
    /**
     * A null manager draws nothing; otherwise a local load is queued if one is needed before the
     * current model is drawn.
     */
    public void render(GuiGraphicsExtractor graphics, boolean inventoryContext, HudOverlayManager manager) {
        if (manager == null) return;
        manager.reloadSettingsIfNeeded();
        CurrencyHudOverlay.renderBalances(graphics, manager.settings(), manager.renderModel(),
                CurrencyHudOverlay.snapshot(), inventoryContext, false);
    }

    public void renderEditorPreview(GuiGraphicsExtractor graphics, CurrencyHudOverlay.HudSettings settings,
                                    HudOverlayManager manager) {
        if (manager == null) return;
        manager.ensureLayoutLoaded();
        CurrencyHudOverlay.renderBalances(graphics,
                settings == null ? CurrencyHudOverlay.HudSettings.defaults() : settings, manager.renderModel(), CurrencyHudOverlay.snapshot(), false, true);
    }

    public int hudPixelWidth(CurrencyHudOverlay.HudSettings settings, HudOverlayManager manager) {
        CurrencyHudOverlay.HudSettings current = settings == null ? CurrencyHudOverlay.HudSettings.defaults() : settings;
        JsonObject layout = layout(manager);
        if (CurrencyHudOverlay.hasCurrencyHudLayout(layout)) {
            return Math.round(CurrencyHudOverlay.layoutStageWidth(layout) * current.scale());
        }
        // Fallback width is 164 px scaled; a scale of 1.5 gives 246.
        return Math.round(164.0F * current.scale());
    }

    public int hudPixelHeight(CurrencyHudOverlay.HudSettings settings, HudOverlayManager manager) {
        CurrencyHudOverlay.HudSettings current = settings == null ? CurrencyHudOverlay.HudSettings.defaults() : settings;
        JsonObject layout = layout(manager);
        if (CurrencyHudOverlay.hasCurrencyHudLayout(layout)) {
            return Math.round(CurrencyHudOverlay.layoutStageHeight(layout) * current.scale());
        }
        // Fallback height is 20 px plus 18 px per row, with 1 to 6 rows taken from the current
        // balances, or from the number of defined currencies when there are none; 3 rows at scale
        // 1 give 74 px, and 10 balances clamp to 6 rows, giving 128.
        int rows = Math.max(1, Math.min(6, CurrencyHudOverlay.snapshot().isEmpty()
                ? Math.max(1, CurrencyHudOverlay.allDefinitions().size()) : CurrencyHudOverlay.snapshot().size()));
        return Math.round((20 + rows * 18) * current.scale());
    }

    /**
     * A null manager falls back to the default layout without loading anything.
     */
    private JsonObject layout(HudOverlayManager manager) {
        if (manager == null) return CurrencyHudOverlay.defaultHudLayout();
        manager.ensureLayoutLoaded();
        return manager.layout();
    }
}
