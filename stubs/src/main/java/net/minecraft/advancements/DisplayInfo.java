// Stand-in for Minecraft's DisplayInfo: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.advancements;

import net.minecraft.network.chat.Component;

/** How an advancement is shown. */
public record DisplayInfo(Component title, Component description) {
}
