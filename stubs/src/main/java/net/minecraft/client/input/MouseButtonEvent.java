// Stand-in for Minecraft's MouseButtonEvent: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, MouseButtonInfo buttonInfo) {
    public int button() { return buttonInfo.button(); }
    public int modifiers() { return buttonInfo.modifiers(); }
}
