// Stand-in for Minecraft's RenderTypes: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.client.renderer.rendertype;

import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;

public final class RenderTypes {
    private static final RenderType DEBUG_QUADS = new RenderType("debug_quads", PrimitiveTopology.QUADS);

    private RenderTypes() {}

    public static RenderType debugQuads() { return DEBUG_QUADS; }
}
