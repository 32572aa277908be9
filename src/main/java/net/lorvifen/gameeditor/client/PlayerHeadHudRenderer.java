/*
 * Draws the local player's face from their skin texture into a HUD box at a given opacity. The
 * face is a centred square the size of the box's shorter side; the 64x64 skin's base head front is
 * drawn first, then its outer-layer region on top.
 */
package net.lorvifen.gameeditor.client;

import net.lorvifen.gameeditor.client.compat.DrmGuiTint;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

final class PlayerHeadHudRenderer {
	private PlayerHeadHudRenderer() {}

	static void draw(GuiGraphicsExtractor graphics, int x, int y, int width, int height, float alpha) {
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft == null || minecraft.player == null || width <= 0 || height <= 0 || alpha <= 0.0F)
			return;

		Identifier skin = minecraft.player.getSkin().body().texturePath();
		int size = Math.min(width, height);
		int left = x + (width - size) / 2;
		int top = y + (height - size) / 2;

		// Alpha above 1 is capped; the finally block resets the tint to opaque white so later GUI
		// drawing is not left faded.
		DrmGuiTint.set(graphics, 1.0F, 1.0F, 1.0F, Math.min(1.0F, alpha));
		try {
			graphics.blit(RenderPipelines.GUI_TEXTURED, skin, left, top, 8.0F, 8.0F, size, size, 8, 8, 64, 64);
			graphics.blit(RenderPipelines.GUI_TEXTURED, skin, left, top, 40.0F, 8.0F, size, size, 8, 8, 64, 64);
		} finally {
			DrmGuiTint.set(graphics, 1.0F, 1.0F, 1.0F, 1.0F);
		}
	}
}
