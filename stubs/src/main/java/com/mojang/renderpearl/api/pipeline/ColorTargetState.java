// Stand-in for the render API's ColorTargetState: a plain replacement so this mod runs here; not Minecraft's code.
package com.mojang.renderpearl.api.pipeline;

public record ColorTargetState(boolean blend) {
}
