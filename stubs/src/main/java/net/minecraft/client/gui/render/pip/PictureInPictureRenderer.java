// Stand-in for Minecraft's PictureInPictureRenderer: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.client.gui.render.pip;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

/** Draws one kind of picture-in-picture state into its own texture; the texture is never shown here. */
public abstract class PictureInPictureRenderer<T extends PictureInPictureRenderState> implements AutoCloseable {
    public abstract Class<T> getRenderStateClass();

    protected abstract String getTextureLabel();

    protected float getTranslateY(int height, int guiScale) { return height; }

    protected abstract void renderToTexture(T state, PoseStack pose, SubmitNodeCollector collector);

    @Override
    public void close() {}
}
