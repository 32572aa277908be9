/*
 * Reports the player's level, total experience and progress to the next level. current repeats the
 * level and ratio repeats progress, so generic bindings on those names apply here too.
 */
package net.lorvifen.gameeditor.hudmaker;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.player.LocalPlayer;

public final class VanillaExperienceProvider implements HudValueProvider {
    public static final String TYPE = "VANILLA_EXPERIENCE";

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public HudValue getValue(LocalPlayer player, HudBinding binding, HudRenderContext context) {
        if (player == null) {
            return HudValue.empty();
        }
        int level = Math.max(0, player.experienceLevel);
        int total = Math.max(0, player.totalExperience);
        float progress = VanillaArmorProvider.clamp(player.experienceProgress, 0.0F, 1.0F);
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("level", Integer.toString(level));
        fields.put("current", Integer.toString(level));
        fields.put("total", Integer.toString(total));
        fields.put("progress", Float.toString(progress));
        fields.put("ratio", Float.toString(progress));
        // Text defaults to "Lv 5" for level 5, while the default number is the progress fraction,
        // such as 0.4, not the level.
        fields.put("formatted", "Lv " + level);
        HudBinding safe = binding == null ? HudBinding.none() : binding;
        return new HudValue(fields, VanillaArmorProvider.textFor(safe, fields), VanillaArmorProvider.numberFor(safe, fields, progress));
    }
}
