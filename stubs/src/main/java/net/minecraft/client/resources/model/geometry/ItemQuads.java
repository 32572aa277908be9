// Stand-in for Minecraft's ItemQuads: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.client.resources.model.geometry;

import java.util.List;

/** The faces of an item model. */
public record ItemQuads(List<BakedQuad> all) {
}
