// Stand-in for Minecraft's DefaultPlayerSkin: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.client.resources;

import java.util.UUID;

import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerSkin;

/** The skins a player without a skin of their own gets, chosen by their id. */
public final class DefaultPlayerSkin {
    private static final PlayerSkin[] SKINS = {
            skin("entity/player/wide/steve", false),
            skin("entity/player/slim/alex", true)
    };

    private DefaultPlayerSkin() {}

    private static PlayerSkin skin(String path, boolean slim) {
        return new PlayerSkin(new ClientAsset.ResourceTexture(Identifier.withDefaultNamespace(path)), slim);
    }

    public static PlayerSkin get(UUID id) {
        return SKINS[Math.floorMod(id.hashCode(), SKINS.length)];
    }

    public static Identifier getDefaultTexture() {
        return SKINS[0].body().texturePath();
    }

}
