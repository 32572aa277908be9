/*
 * Callback that runs an action for a server player and a living entity from a JSON payload.
 */
package net.lorvifen.gameeditor.api;

import com.google.gson.JsonObject;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

@FunctionalInterface
public interface DialogueFlowActionExecutor {
    DialogueActionOutcome execute(ServerPlayer player, LivingEntity npc, JsonObject payload);
}
