// Stand-in for Minecraft's RenderSystem: a plain replacement so this mod runs here; not Minecraft's code.
package com.mojang.blaze3d.systems;

import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;

public final class RenderSystem {
    private static final SamplerCache SAMPLER_CACHE = new SamplerCache();

    private RenderSystem() {}

    public static SamplerCache getSamplerCache() { return SAMPLER_CACHE; }

    public static final class SamplerCache {
        public GpuSampler getClampToEdge(FilterMode filter) { return new GpuSampler(filter, true); }

        public GpuSampler getRepeat(FilterMode filter) { return new GpuSampler(filter, false); }
    }
}
