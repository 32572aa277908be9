// Stand-in for Minecraft's Frustum: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.client.renderer.culling;

/** The view volume of a frame; the host draws no world, so it culls nothing. */
public class Frustum {
}
