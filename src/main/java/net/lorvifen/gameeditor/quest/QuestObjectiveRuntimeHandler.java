/*
 * Computes an objective's new progress from player, objective, current value and event.
 */
package net.lorvifen.gameeditor.quest;

import net.minecraft.server.level.ServerPlayer;

@FunctionalInterface
public interface QuestObjectiveRuntimeHandler {
    long update(ServerPlayer player, QuestDefinition.Objective objective, long current, QuestProgressEvent event);
}
