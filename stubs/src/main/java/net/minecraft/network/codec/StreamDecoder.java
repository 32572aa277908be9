// Stand-in for Minecraft's StreamDecoder: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamDecoder<I, T> {
    T decode(I buffer);
}
