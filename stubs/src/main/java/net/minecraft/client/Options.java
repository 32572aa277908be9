// Stand-in for Minecraft's Options: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.client;

public class Options {
    public boolean hideGui;
}
