// Stand-in for Minecraft's Hud: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;

/** The in-game overlay (hotbar, health, chat); the parts drawn here are none, mods add theirs through events. */
public class Hud {
    public void extractRenderState(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {}
}
