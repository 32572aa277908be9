/*
 * Forwards editor events to a provider's access only through extension, so CustomNPCs entities and
 * unregistered entities get the neutral answer (false or no call) without ever reaching the
 * built-in bridge.
 */
package net.lorvifen.gameeditor.api.npc;

import java.util.Optional;

import net.lorvifen.gameeditor.npcmodel.NpcModelSettings;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Server hooks that forward to the registered NPC provider. */
public final class NpcActorHooks {
    private NpcActorHooks() {
    }

    public static boolean ownsInteractionTool(LivingEntity entity, Player player, ItemStack stack) {
        return NpcActorRegistry.extension(entity).map(actor ->
                actor.access().ownsInteractionTool(player, stack)).orElse(false);
    }

    public static void interactionStarted(ServerPlayer player, LivingEntity entity) {
        NpcActorRegistry.extension(entity).ifPresent(actor -> actor.access().interactionStarted(player));
    }

    public static boolean runtimePermitted(ServerPlayer player, LivingEntity entity, String domain) {
        if (player == null || entity == null) return false;
        Optional<NpcActor> actor = NpcActorRegistry.extension(entity);
        // Without a registered provider, runtime use is allowed for non-NPC entities and
        // CustomNPCs entities and denied otherwise.
        if (actor.isEmpty()) return !NpcActorRegistry.isNpc(entity) || NpcActorRegistry.isCustomNpc(entity);
        try {
            // A provider that throws or fails to link denies permission instead of propagating the
            // error.
            return actor.get().access().runtimePermitted(player, domain);
        } catch (RuntimeException | LinkageError exception) {
            return false;
        }
    }

    public static boolean overridesBinding(LivingEntity entity, String targetId) {
        return NpcActorRegistry.extension(entity).map(actor -> actor.access().overridesBinding(targetId)).orElse(false);
    }

    public static void modelSettingsChanged(LivingEntity entity, NpcModelSettings settings) {
        NpcActorRegistry.extension(entity).ifPresent(actor ->
                actor.access().modelSettingsChanged(settings.copy()));
    }
}
