/*
 * Bundles the inputs needed to draw one HUD frame. The compact constructor keeps both screen sizes
 * at 1 or more and puts in a new texture cache when none is given, so renderers never get a null
 * cache.
 */
package net.lorvifen.gameeditor.hudmaker;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;

public record HudRenderContext(
        GuiGraphicsExtractor graphics,
        Minecraft minecraft,
        LocalPlayer player,
        float partialTick,
        int screenWidth,
        int screenHeight,
        HudTextureCache textureCache
) {
    public HudRenderContext {
        screenWidth = Math.max(1, screenWidth);
        screenHeight = Math.max(1, screenHeight);
        textureCache = textureCache == null ? new HudTextureCache() : textureCache;
    }
}
