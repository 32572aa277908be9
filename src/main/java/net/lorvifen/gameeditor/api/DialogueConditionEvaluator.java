/*
 * Callback that decides whether a dialogue condition holds for a player and an NPC, given the
 * condition's JSON.
 */
package net.lorvifen.gameeditor.api;

import com.google.gson.JsonObject;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

@FunctionalInterface
public interface DialogueConditionEvaluator {
    boolean test(ServerPlayer player, LivingEntity npc, JsonObject json);
}
