// Stand-in for Minecraft's StreamMemberEncoder: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamMemberEncoder<O, T> {
    void encode(T value, O buffer);
}
