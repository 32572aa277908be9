// Stand-in for Minecraft's Whence: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.client.gui.components;

/** Where a cursor seek counts from. */
public enum Whence {
    ABSOLUTE, RELATIVE, END
}
