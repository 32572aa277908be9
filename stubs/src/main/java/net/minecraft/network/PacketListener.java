// Stand-in for Minecraft's PacketListener: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.network;

/** The side that handles received packets. */
public interface PacketListener {
}
