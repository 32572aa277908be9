// Stand-in for Minecraft's TickableTexture: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.client.renderer.texture;

public interface TickableTexture {
    void tick();
}
