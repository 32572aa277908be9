// Stand-in for the render API's BindGroupLayout: a plain replacement so this mod runs here; not Minecraft's code.
package com.mojang.renderpearl.api.pipeline;

public record BindGroupLayout(String name) {
}
