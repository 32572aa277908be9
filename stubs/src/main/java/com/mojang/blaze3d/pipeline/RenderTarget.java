// Stand-in for Minecraft's RenderTarget: a plain replacement so this mod runs here; not Minecraft's code.
package com.mojang.blaze3d.pipeline;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

/** Something drawn into: here only its size and colour texture. */
public abstract class RenderTarget {
    public int width;
    public int height;
    protected final String label;
    protected GpuTexture colorTexture;
    protected GpuTextureView colorTextureView;

    protected RenderTarget(String label, int width, int height, GpuFormat format) {
        this.label = label;
        this.width = width;
        this.height = height;
        this.colorTexture = new GpuTexture(label, format, width, height);
        this.colorTextureView = new GpuTextureView(label, format);
    }

    public GpuTexture getColorTexture() { return colorTexture; }

    public GpuTextureView getColorTextureView() { return colorTextureView; }

    public void copyColorFrom(RenderTarget other) {}

    public void destroyBuffers() {}
}
