/*
 * Holds two permission-style checks: isCustomNpc delegates to NpcActorRegistry, and canEdit admits
 * a non-null player who passes DrmMinecraft.permission with level 2, is in creative mode or has
 * instant-build abilities.
 */
package net.lorvifen.gameeditor;

import net.lorvifen.gameeditor.api.npc.NpcActorRegistry;
import net.lorvifen.gameeditor.compat.DrmMinecraft;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class LorvifenGameEditorUtil {
    private LorvifenGameEditorUtil() {
    }

    public static boolean isCustomNpc(LivingEntity entity) {
        return NpcActorRegistry.isNpc(entity);
    }

    public static boolean canEdit(Player player) {
        return player != null && (DrmMinecraft.permission(player, 2) || player.isCreative() || player.getAbilities().instabuild);
    }
}
