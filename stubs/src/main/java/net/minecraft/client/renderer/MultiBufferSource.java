// Stand-in for Minecraft's MultiBufferSource: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.rendertype.RenderType;

/** Hands out the vertex consumer of each render type. */
public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);
}
