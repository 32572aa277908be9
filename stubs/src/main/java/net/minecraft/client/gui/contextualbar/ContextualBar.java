// Stand-in for Minecraft's ContextualBar: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.client.gui.contextualbar;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/** The bar above the hotbar (experience, or a vehicle's jump). */
public interface ContextualBar {
    void extractBackground(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker);

    void extractRenderState(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker);

    /** The experience level number in the middle of the bar. */
    static void extractExperienceLevel(GuiGraphicsExtractor graphics, Font font, int level) {
        String text = String.valueOf(level);
        graphics.text(font, text, (graphics.guiWidth() - font.width(text)) / 2, graphics.guiHeight() - 35, 0xFF80FF20, false);
    }
}
