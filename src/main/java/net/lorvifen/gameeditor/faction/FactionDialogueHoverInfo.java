/*
 * Immutable data for the faction hover shown on an NPC in dialogue, built from the NPC's
 * customnpcs faction, the player's recorded points and the relation FactionStateResolver picks for
 * those points.
 */
package net.lorvifen.gameeditor.faction;

import java.util.Locale;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public record FactionDialogueHoverInfo(
        boolean enabled,
        int factionId,
        String factionName,
        String factionColor,
        int points,
        String relationName,
        String relationColor
) {
    /**
     * Colors must be #RRGGBB after trimming and upper-casing, so " #ff8800 " becomes "#FF8800"
     * while "red" falls back. relationColor is checked after factionColor, so an invalid relation
     * color inherits the already cleaned faction color.
     */
    public FactionDialogueHoverInfo {
        factionName = safe(factionName);
        factionColor = safeColor(factionColor, "#FFFFFF");
        relationName = safe(relationName);
        relationColor = safeColor(relationColor, factionColor);
        // A disabled record always reports id -1 and 0 points, whatever was passed in.
        if (!enabled) {
            factionId = -1;
            points = 0;
        }
    }

    /**
     * Settings are reloaded on every call, and a player with no recorded points for the faction is
     * shown its default points.
     */
    public static FactionDialogueHoverInfo create(ServerPlayer player, LivingEntity npc) {
        FactionSettings settings = FactionSettingsStorage.load();
        if (player == null || npc == null || !settings.dialogueNpcFactionHover()) return disabled();
        CustomNpcFactionAdapter.FactionDefinition faction = CustomNpcFactionAdapter.faction(npc);
        if (faction == null || faction.id() < 0) return disabled();
        Map<Integer, Integer> recorded = CustomNpcFactionAdapter.recordedPoints(player);
        int points = recorded.getOrDefault(faction.id(), faction.defaultPoints());
        FactionStateResolver.Result relation = FactionStateResolver.resolve(settings, faction, points);
        return new FactionDialogueHoverInfo(
                true,
                faction.id(),
                faction.name(),
                FactionStateResolver.hexColor(faction.color()),
                points,
                relation.name(),
                relation.color()
        );
    }

    public static FactionDialogueHoverInfo disabled() {
        return new FactionDialogueHoverInfo(false, -1, "", "#FFFFFF", 0, "", "#FFFFFF");
    }

    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }

    private static String safeColor(String value, String fallback) {
        String clean = safe(value).toUpperCase(Locale.ROOT);
        return clean.matches("#[0-9A-F]{6}") ? clean : fallback;
    }
}
