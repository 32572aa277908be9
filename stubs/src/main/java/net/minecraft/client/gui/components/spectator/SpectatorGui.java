// Stand-in for Minecraft's SpectatorGui: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.client.gui.components.spectator;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** The spectator's hotbar and the name of the chosen action; nothing is chosen here, so nothing is drawn. */
public class SpectatorGui {
    public void extractHotbar(GuiGraphicsExtractor graphics) {}

    public void extractAction(GuiGraphicsExtractor graphics) {}
}
