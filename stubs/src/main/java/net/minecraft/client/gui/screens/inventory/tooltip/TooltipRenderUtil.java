// Stand-in for Minecraft's TooltipRenderUtil: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.client.gui.screens.inventory.tooltip;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

/** Draws the box behind a tooltip. */
public class TooltipRenderUtil {
    private static final int PADDING = 3;

    public static void extractTooltipBackground(GuiGraphicsExtractor graphics, int x, int y, int width, int height, Identifier style) {
        graphics.fill(x - PADDING, y - PADDING, x + width + PADDING, y + height + PADDING, 0xF0100010);
        graphics.outline(x - PADDING, y - PADDING, width + 2 * PADDING, height + 2 * PADDING, 0x505000FF);
    }
}
