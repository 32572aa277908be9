/*
 * Reports the player's air supply against the player's maximum, with a ratio for bars and
 * formatted text, through the shared VanillaArmorProvider helpers.
 */
package net.lorvifen.gameeditor.hudmaker;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.player.LocalPlayer;

public final class VanillaAirProvider implements HudValueProvider {
    public static final String TYPE = "VANILLA_AIR";

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public HudValue getValue(LocalPlayer player, HudBinding binding, HudRenderContext context) {
        if (player == null) {
            return HudValue.empty();
        }
        // Negative air is clamped to 0 and max is held at 1 or more, so the ratio stays in 0..1
        // and never divides by zero; 150 of 300 gives ratio 0.5 and "150/300".
        float current = Math.max(0.0F, player.getAirSupply());
        float max = Math.max(1.0F, maxAir(player));
        float ratio = VanillaArmorProvider.clamp(current / max, 0.0F, 1.0F);
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("current", Integer.toString(Math.round(current)));
        fields.put("max", Integer.toString(Math.round(max)));
        fields.put("ratio", Float.toString(ratio));
        fields.put("formatted", Math.round(current) + "/" + Math.round(max));
        HudBinding safe = binding == null ? HudBinding.none() : binding;
        return new HudValue(fields, VanillaArmorProvider.textFor(safe, fields), VanillaArmorProvider.numberFor(safe, fields, ratio));
    }

    private static float maxAir(LocalPlayer player) {
        return player == null ? 300.0F : player.getMaxAirSupply();
    }
}
