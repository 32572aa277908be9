// Stand-in for Minecraft's JumpableVehicleBar: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.client.gui.contextualbar;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/** The jump bar of a ridden horse; nobody rides here, so nothing is drawn. */
public class JumpableVehicleBar implements ContextualBar {
    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {}

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {}
}
