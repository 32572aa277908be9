// Stand-in for Minecraft's StreamEncoder: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamEncoder<O, T> {
    void encode(O buffer, T value);
}
