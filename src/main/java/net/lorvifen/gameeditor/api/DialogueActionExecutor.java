/*
 * Callback that runs one dialogue action for a player and an NPC, configured by the action's JSON
 * object.
 */
package net.lorvifen.gameeditor.api;

import com.google.gson.JsonObject;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

@FunctionalInterface
public interface DialogueActionExecutor {
    void execute(ServerPlayer player, LivingEntity npc, JsonObject json);
}
