// Stand-in for the render API's PrimitiveTopology: a plain replacement so this mod runs here; not Minecraft's code.
package com.mojang.renderpearl.api.pipeline;

public enum PrimitiveTopology {
    TRIANGLES, TRIANGLE_STRIP, LINES, QUADS
}
