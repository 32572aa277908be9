// Stand-in for Minecraft's ExperienceBar: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.client.gui.contextualbar;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public class ExperienceBar implements ContextualBar {
    private final Minecraft minecraft;

    public ExperienceBar(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        if (minecraft.player == null) return;
        int x = graphics.guiWidth() / 2 - 91, y = graphics.guiHeight() - 29;
        // Flat colour rectangles are drawn here, where Minecraft draws the bar from its sprites.
        graphics.fill(x, y, x + 182, y + 5, 0xFF202020);
        graphics.fill(x, y, x + (int) (minecraft.player.experienceProgress * 183), y + 5, 0xFF80FF20);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {}
}
