// Stand-in for the render API's GpuSampler: a plain replacement so this mod runs here; not Minecraft's code.
package com.mojang.renderpearl.api.textures;

public record GpuSampler(FilterMode filter, boolean clampToEdge) {
}
