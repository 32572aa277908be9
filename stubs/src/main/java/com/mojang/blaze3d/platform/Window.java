// Stand-in for Minecraft's Window: a plain replacement so this mod runs here; not Minecraft's code.
package com.mojang.blaze3d.platform;

/** The window's size in pixels and its GUI scale; the GUI-scaled size is the pixel size divided by the scale, rounded up. */
public final class Window {
    private int width;
    private int height;
    private int guiScale;

    public Window(int width, int height, int guiScale) {
        this.width = width;
        this.height = height;
        this.guiScale = Math.max(1, guiScale);
    }

    public long getWindow() { return 0L; }

    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public int getScreenWidth() { return width; }
    public int getScreenHeight() { return height; }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getGuiScale() { return guiScale; }

    public void setGuiScale(int guiScale) { this.guiScale = Math.max(1, guiScale); }

    public int getGuiScaledWidth() { return (width + guiScale - 1) / guiScale; }
    public int getGuiScaledHeight() { return (height + guiScale - 1) / guiScale; }
}
