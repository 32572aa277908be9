// Stand-in for Minecraft's Packet: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

/** A game packet, handled by the given kind of listener. */
public interface Packet<T extends PacketListener> {
    void handle(T listener);
}
