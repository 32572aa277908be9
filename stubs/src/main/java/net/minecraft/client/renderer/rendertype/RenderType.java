// Stand-in for Minecraft's RenderType: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.client.renderer.rendertype;

import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;

/** A named way of drawing geometry, with its primitive topology. */
public record RenderType(String name, PrimitiveTopology primitiveTopology) {
}
