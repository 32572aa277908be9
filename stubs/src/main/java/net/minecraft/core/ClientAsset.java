// Stand-in for Minecraft's ClientAsset: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.core;

import net.minecraft.resources.Identifier;

/** Something the client loads by id, such as a texture. */
public interface ClientAsset {
    Identifier id();

    interface Texture extends ClientAsset {
        Identifier texturePath();
    }

    /** A texture of the resources: id ns:path is the file ns:textures/path.png. */
    record ResourceTexture(Identifier id, Identifier texturePath) implements Texture {
        public ResourceTexture(Identifier id) {
            this(id, id.withPath("textures/" + id.getPath() + ".png"));
        }
    }
}
