// Stand-in for Minecraft's UVPair: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.client.model.geom.builders;

/** A texture coordinate pair; packed as the float bits of u (high 32 bits) and v (low 32 bits). */
public record UVPair(float u, float v) {
    public static float unpackU(long packed) { return Float.intBitsToFloat((int) (packed >>> 32)); }

    public static float unpackV(long packed) { return Float.intBitsToFloat((int) packed); }
}
