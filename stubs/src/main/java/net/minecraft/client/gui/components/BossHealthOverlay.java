// Stand-in for Minecraft's BossHealthOverlay: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** The boss bars at the top of the screen; no boss events reach this client, so nothing is drawn. */
public class BossHealthOverlay {
    public void extractRenderState(GuiGraphicsExtractor graphics) {}
}
