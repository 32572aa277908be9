/*
 * Supplies the "player" HUD data source. It returns an ordered map of local player stats rendered
 * as integer strings. The map is empty when there is no context, no client instance or no player.
 */
package net.lorvifen.gameeditor.hud;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.player.LocalPlayer;

public final class PlayerHudDataProvider implements HudDataProvider {
    @Override public String id() { return "player"; }

    @Override
    public Map<String, String> snapshot(HudRuntimeContext context) {
        Map<String, String> out = new LinkedHashMap<>();
        LocalPlayer player = context == null || context.minecraft() == null ? null : context.minecraft().player;
        if (player == null) return out;
        // Health is a float rounded to the nearest integer, so 17.5 becomes "18".
        out.put("player.health", Integer.toString(Math.round(player.getHealth())));
        out.put("net.lorvifen.gameeditor.compat.DrmInventory.armor(player)", Integer.toString(player.getArmorValue()));
        out.put("player.food", Integer.toString(player.getFoodData().getFoodLevel()));
        out.put("player.air", Integer.toString(player.getAirSupply()));
        out.put("player.xp_level", Integer.toString(player.experienceLevel));
        return out;
    }
}
