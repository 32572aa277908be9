// Stand-in for Minecraft's DebugScreenOverlay: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.client.gui.components;

public class DebugScreenOverlay {
    private boolean shown;

    public boolean showDebugScreen() { return shown; }

    public void toggleOverlay() { shown = !shown; }
}
