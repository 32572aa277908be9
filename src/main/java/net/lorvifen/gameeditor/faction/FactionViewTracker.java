package net.lorvifen.gameeditor.faction;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import net.minecraft.server.level.ServerPlayer;

/**
 * The players whose faction overview is open. Each is sent a fresh snapshot when it opens and
 * whenever the faction settings or GUIs change.
 */
public final class FactionViewTracker {
    private static final Map<UUID, ServerPlayer> VIEWERS = new ConcurrentHashMap<>();

    private FactionViewTracker() {
    }

    public static void open(ServerPlayer player, BiConsumer<ServerPlayer, String> sender) {
        if (player == null) return;
        VIEWERS.put(player.getUUID(), player);
        send(player, sender);
    }

    public static void close(ServerPlayer player) {
        if (player != null) VIEWERS.remove(player.getUUID());
    }

    public static void refreshAll(BiConsumer<ServerPlayer, String> sender) {
        for (ServerPlayer player : VIEWERS.values()) send(player, sender);
    }

    private static void send(ServerPlayer player, BiConsumer<ServerPlayer, String> sender) {
        sender.accept(player, FactionOverviewFactory.create(player).toJson());
    }
}
