// Stand-in for the render API's DepthStencilState: a plain replacement so this mod runs here; not Minecraft's code.
package com.mojang.renderpearl.api.pipeline;

public record DepthStencilState(boolean depthTest, boolean depthWrite) {
}
