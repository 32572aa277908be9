// Stand-in for Minecraft's KeyEvent: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.client.input;

/** A key press: key code, platform key code and modifier bits (1 shift, 64 control, 256 alt, 1024 super). */
public record KeyEvent(int key, int keycode, int modifiers) {
    public static final int SHIFT = 1, CONTROL = 64, ALT = 256, SUPER = 1024;

    public boolean hasShiftDown() { return (modifiers & SHIFT) != 0; }
    public boolean hasControlDown() { return (modifiers & CONTROL) != 0; }
    public boolean hasControlDownWithQuirk() { return hasControlDown(); }
    public boolean hasAltDown() { return (modifiers & ALT) != 0; }
}
