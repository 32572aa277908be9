// Stand-in for Minecraft's Unit: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.util;

public enum Unit {
    INSTANCE
}
