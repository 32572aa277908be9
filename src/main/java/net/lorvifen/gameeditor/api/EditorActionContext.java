/*
 * Immutable bundle of player, entity id, editor and action ids and JSON payload given to a
 * handler.
 */
package net.lorvifen.gameeditor.api;

import net.minecraft.server.level.ServerPlayer;

public record EditorActionContext(
        ServerPlayer player,
        int entityId,
        String editorId,
        String actionId,
        String payloadJson
) {
}
