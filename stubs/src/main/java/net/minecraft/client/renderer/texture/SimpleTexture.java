// Stand-in for Minecraft's SimpleTexture: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

/** A texture of the resources, named by its location. */
public class SimpleTexture extends AbstractTexture {
    public SimpleTexture(Identifier location) {
        super(location.toString());
    }
}
