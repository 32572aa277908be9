// Stand-in for Minecraft's TextureManager: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/** The textures by location; an unknown location gets a texture of the resources on first use. */
public class TextureManager {
    private final Map<Identifier, AbstractTexture> textures = new HashMap<>();

    public AbstractTexture getTexture(Identifier location) {
        return textures.computeIfAbsent(location, SimpleTexture::new);
    }

    public void register(Identifier location, AbstractTexture texture) {
        AbstractTexture old = textures.put(location, texture);
        if (old != null && old != texture) old.close();
    }

    public void release(Identifier location) {
        AbstractTexture old = textures.remove(location);
        if (old != null) old.close();
    }

    /** Ticks every texture that animates. */
    public void tick() {
        for (AbstractTexture texture : textures.values()) {
            if (texture instanceof TickableTexture tickable) tickable.tick();
        }
    }
}
