// Stand-in for the render API's GpuFormat: a plain replacement so this mod runs here; not Minecraft's code.
package com.mojang.renderpearl.api;

public enum GpuFormat {
    RGB32_FLOAT, RG32_FLOAT, RGBA8_UNORM, RG16_UINT
}
