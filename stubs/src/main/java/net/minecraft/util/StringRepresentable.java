// Stand-in for Minecraft's StringRepresentable: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.util;

public interface StringRepresentable {
    String getSerializedName();
}
