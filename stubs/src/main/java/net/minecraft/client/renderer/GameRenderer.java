// Stand-in for Minecraft's GameRenderer: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.MainTarget;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Lighting;

/** Draws the world each frame; here a frame only runs its steps, which draw nothing. */
public class GameRenderer {
    private final Lighting lighting = new Lighting();
    private final RenderTarget mainRenderTarget = new MainTarget(1920, 1080);

    public Lighting lighting() { return lighting; }

    public RenderTarget mainRenderTarget() { return mainRenderTarget; }

    /** One frame: the level, then the hand. */
    public void render(float partialTick) {
        renderLevel(partialTick);
    }

    public void renderLevel(float partialTick) {
        bobHurt(partialTick);
        bobView(partialTick);
        renderItemInHand(partialTick);
    }

    private void bobHurt(float partialTick) {}

    private void bobView(float partialTick) {}

    private void renderItemInHand(float partialTick) {}
}
