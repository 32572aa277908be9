// Stand-in for Minecraft's TextureSetup: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.client.gui.render;

import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

/** The texture (if any) a GUI element is drawn with. */
public record TextureSetup(GpuTextureView texture, GpuSampler sampler) {
    private static final TextureSetup NO_TEXTURE = new TextureSetup(null, null);

    public static TextureSetup noTexture() { return NO_TEXTURE; }

    public static TextureSetup singleTexture(GpuTextureView texture, GpuSampler sampler) {
        return new TextureSetup(texture, sampler);
    }
}
