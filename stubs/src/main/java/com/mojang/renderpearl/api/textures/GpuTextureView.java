// Stand-in for the render API's GpuTextureView: a plain replacement so this mod runs here; not Minecraft's code.
package com.mojang.renderpearl.api.textures;

import com.mojang.renderpearl.api.GpuFormat;

/** A view of a texture; here only its label (which texture it shows) and format are kept. */
public class GpuTextureView {
    private final String label;
    private final GpuFormat format;

    public GpuTextureView(String label) { this(label, GpuFormat.RGBA8_UNORM); }
    public GpuTextureView(String label, GpuFormat format) { this.label = label; this.format = format; }

    public String getLabel() { return label; }
    public GpuFormat getFormat() { return format; }

    @Override public String toString() { return label; }
}
