// Stand-in for Minecraft's AbstractTexture: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.client.renderer.texture;

import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

/** A texture; here it only has a view carrying its label. */
public abstract class AbstractTexture implements AutoCloseable {
    protected GpuTextureView textureView;
    protected GpuSampler sampler = new GpuSampler(FilterMode.NEAREST, false);

    protected AbstractTexture(String label) {
        this.textureView = new GpuTextureView(label);
    }

    public GpuTextureView getTextureView() { return textureView; }

    public GpuSampler getSampler() { return sampler; }

    @Override
    public void close() {}
}
