/*
 * Source of one kind of HudValue, named by getType and computed per player and binding.
 */
package net.lorvifen.gameeditor.hudmaker;

import net.minecraft.client.player.LocalPlayer;

public interface HudValueProvider {
    String getType();

    HudValue getValue(LocalPlayer player, HudBinding binding, HudRenderContext context);
}
