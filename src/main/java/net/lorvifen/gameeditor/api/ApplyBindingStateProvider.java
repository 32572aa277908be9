/*
 * Supplies Apply binding states for a player and entity id; it may throw, and the registry then
 * skips it.
 */
package net.lorvifen.gameeditor.api;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

@FunctionalInterface
public interface ApplyBindingStateProvider {
    List<ApplyBindingState> snapshot(ServerPlayer player, int entityId) throws Exception;
}
