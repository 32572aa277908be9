// Stand-in for the render API's GpuTexture: a plain replacement so this mod runs here; not Minecraft's code.
package com.mojang.renderpearl.api.textures;

import com.mojang.renderpearl.api.GpuFormat;

/** A texture on the GPU; here only its label, format and size. */
public class GpuTexture {
    private final String label;
    private final GpuFormat format;
    private final int width;
    private final int height;

    public GpuTexture(String label, GpuFormat format, int width, int height) {
        this.label = label;
        this.format = format;
        this.width = width;
        this.height = height;
    }

    public String getLabel() { return label; }
    public GpuFormat getFormat() { return format; }
    public int getWidth(int mipLevel) { return width >> mipLevel; }
    public int getHeight(int mipLevel) { return height >> mipLevel; }
}
