// Stand-in for Minecraft's MainTarget: a plain replacement so this mod runs here; not Minecraft's code.
package com.mojang.blaze3d.pipeline;

import com.mojang.renderpearl.api.GpuFormat;

/** The window's own target. */
public class MainTarget extends RenderTarget {
    public MainTarget(int width, int height) {
        super("Main", width, height, GpuFormat.RGBA8_UNORM);
    }
}
