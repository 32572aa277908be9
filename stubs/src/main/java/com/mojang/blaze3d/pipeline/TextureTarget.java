// Stand-in for Minecraft's TextureTarget: a plain replacement so this mod runs here; not Minecraft's code.
package com.mojang.blaze3d.pipeline;

import com.mojang.renderpearl.api.GpuFormat;

public class TextureTarget extends RenderTarget {
    public TextureTarget(String label, int width, int height, GpuFormat colorFormat, GpuFormat depthFormat) {
        super(label, width, height, colorFormat == null ? GpuFormat.RGBA8_UNORM : colorFormat);
    }
}
