/*
 * Draws a divider line centred across the bar, with a three-line grip in the middle and a
 * translucent tint while the bar is hovered or dragged.
 */
package net.lorvifen.gameeditor.api.client;

import net.lorvifen.gameeditor.client.DrmUiSkinRenderer;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Draws a resize bar with grip lines. The divider goes through the skin renderer,
 * while hover and drag feedback colors are fixed.
 */
public final class EditorResizeBarUi {
	private EditorResizeBarUi() {}

	public static void draw(
		GuiGraphicsExtractor graphics,
		int x,
		int y,
		int width,
		int height,
		boolean horizontal,
		boolean hovered,
		boolean dragging
	) {
		if (width <= 0 || height <= 0) {
			return;
		}
		int subtle = 0xFF6A788A;
		int accent = 0xFF8DB7FF;
		int bright = 0xFFA7FF70;
		// Dragging takes precedence over hovering when the colour is chosen.
		int color = dragging ? bright : hovered ? accent : subtle;
		if (hovered || dragging) {
			graphics.fill(x, y, x + width, y + height, dragging ? 0x26A7FF70 : 0x1F8DB7FF);
		}
		int centerX = x + width / 2;
		int centerY = y + height / 2;
		if (horizontal) {
			DrmUiSkinRenderer.drawClientDivider(graphics, x, centerY, width, color);
		} else {
			DrmUiSkinRenderer.drawClientVerticalDivider(graphics, centerX, y, height, color);
		}
		int span = horizontal ? width : height;
		// Bars shorter than 10 px along their length get only the divider and no grip.
		if (span < 10) {
			return;
		}
		// Half-length of the grip lines is at most 8 px: a span of 10 gives (10 - 2) / 2 = 4, so
		// the lines are 8 px long.
		int half = Math.min(8, (span - 2) / 2);
		// Spacing between the grip lines depends on the bar's thickness: thickness 3 gives 1, so
		// the lines sit at -1, 0 and +1. Thickness 1 gives 0, so all three draw on the same row.
		int cross = Math.min(2, ((horizontal ? height : width) - 1) / 2);
		for (int pair : new int[] { -cross, 0, cross }) {
			if (horizontal) {
				graphics.fill(centerX - half, centerY + pair, centerX + half, centerY + pair + 1, color);
			} else {
				graphics.fill(centerX + pair, centerY - half, centerX + pair + 1, centerY + half, color);
			}
		}
	}
}
