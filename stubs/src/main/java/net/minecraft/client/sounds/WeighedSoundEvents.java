// Stand-in for Minecraft's WeighedSoundEvents: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.client.sounds;

import net.minecraft.resources.Identifier;

/** A known sound, by its location. */
public record WeighedSoundEvents(Identifier location) {
}
