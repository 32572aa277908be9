// Stand-in for Minecraft's MouseHandler: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.client;

/** Where the pointer is, in window pixels. */
public class MouseHandler {
    private double xpos;
    private double ypos;

    public double xpos() { return xpos; }
    public double ypos() { return ypos; }

    public void setPosition(double x, double y) {
        xpos = x;
        ypos = y;
    }
}
