// Stand-in for Minecraft's PlayerSkin: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.world.entity.player;

import net.minecraft.core.ClientAsset;

/** A player's look: the body texture, and whether it is the slim model. */
public record PlayerSkin(ClientAsset.Texture body, boolean slim) {
}
