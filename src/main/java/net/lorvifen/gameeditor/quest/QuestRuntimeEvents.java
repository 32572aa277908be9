/*
 * Turns server events into quest progress events for QuestProgressService: kills credited to a
 * player, items gained in a player's inventory, and periodic poll events. Inventory gains are
 * found by comparing item-count snapshots against a per-player baseline. That baseline is kept
 * only while the progress service reports that the player needs acquire tracking, and it is
 * removed on logout. register wires all listeners, and repeated calls do nothing.
 */
package net.lorvifen.gameeditor.quest;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.lorvifen.gameeditor.quest.compat.CustomNpcQuestEventBridge;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.projectile.Projectile;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Translates Minecraft server callbacks into quest progress events. */
public final class QuestRuntimeEvents {
    /**
     * Maps each tracked player's UUID to their last item-count snapshot. The first snapshot taken
     * after tracking starts produces no events.
     */
    private static final Map<UUID, Map<String, Integer>> INVENTORY_BASELINES = new HashMap<>();
    private static boolean registered;

    private QuestRuntimeEvents() {}

    public static synchronized void register() {
        if (registered) return;
        registered = true;
        QuestProgressService.bootstrap();
        QuestDialogueIntegration.register();
        CustomNpcQuestEventBridge.register();
        NeoForge.EVENT_BUS.addListener(QuestRuntimeEvents::onLivingDeath);
        NeoForge.EVENT_BUS.addListener(QuestRuntimeEvents::onServerTick);
        NeoForge.EVENT_BUS.addListener(QuestRuntimeEvents::onPlayerLogin);
        NeoForge.EVENT_BUS.addListener(QuestRuntimeEvents::onPlayerLogout);
    }

    private static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        updateInventoryTracking(player);
        // A poll runs on login, so quest conditions are evaluated at once instead of at the next
        // poll tick.
        QuestProgressService.processEvent(player, QuestProgressEvent.poll(), null);
    }

    private static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        INVENTORY_BASELINES.remove(player.getUUID());
        QuestNetwork.closeViewer(player);
    }

    private static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Runs every 10 overworld game ticks. Since 20 is a multiple of 10, every poll tick is
        // also an inventory tick, and polling happens every 20 ticks.
        if (server.overworld() == null || server.overworld().getGameTime() % 10L != 0L) return;
        boolean pollTick = server.overworld().getGameTime() % 20L == 0L;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            updateInventoryTracking(player);
            if (pollTick && QuestProgressService.needsPoll(player)) {
                QuestProgressService.processEvent(player, QuestProgressEvent.poll(), null);
            }
        }
    }

    private static void updateInventoryTracking(ServerPlayer player) {
        if (!QuestProgressService.needsInventoryAcquireTracking(player)) {
            INVENTORY_BASELINES.remove(player.getUUID());
            return;
        }
        // With no baseline, the current inventory only becomes the baseline, and gains are
        // reported from the next check on.
        if (!INVENTORY_BASELINES.containsKey(player.getUUID()))
            INVENTORY_BASELINES.put(player.getUUID(), QuestItemService.snapshot(player));
        else detectAcquiredItems(player);
    }

    /** Captures a fresh inventory baseline so only later gains count as acquired items. */
    static void beginInventoryTracking(ServerPlayer player) {
        // Overwrites any existing baseline, so items held or gained before this call never produce
        // acquire events.
        if (player != null && QuestProgressService.needsInventoryAcquireTracking(player))
            INVENTORY_BASELINES.put(player.getUUID(), QuestItemService.snapshot(player));
    }

    private static void detectAcquiredItems(ServerPlayer player) {
        Map<String, Integer> current = QuestItemService.snapshot(player);
        // The baseline is replaced before diffing, so losses are absorbed: dropping from 5 stone
        // to 3 and picking 2 back up reports a gain of 2. For example, previous {stone=3} and
        // current {stone=5, dirt=1} yield events for stone 2 and dirt 1.
        Map<String, Integer> previous = INVENTORY_BASELINES.put(player.getUUID(), current);
        if (previous == null) return;
        for (Map.Entry<String, Integer> entry : current.entrySet()) {
            int gained = entry.getValue() - previous.getOrDefault(entry.getKey(), 0);
            if (gained > 0) QuestProgressService.processEvent(player,
                    QuestProgressEvent.itemAcquire(entry.getKey(), gained), null);
        }
    }

    private static void onLivingDeath(LivingDeathEvent event) {
        LivingEntity target = event.getEntity();
        DamageSource source = event.getSource();
        if (target == null || source == null) return;
        ServerPlayer killer = killer(source, target);
        if (killer != null) QuestProgressService.processEvent(killer,
                QuestProgressEvent.kill(target), target);
    }

    private static ServerPlayer killer(DamageSource damageSource, LivingEntity target) {
        Entity source = damageSource.getEntity();
        Entity direct = damageSource.getDirectEntity();
        // The attacking entity is checked before the direct entity, so a player's pet or
        // projectile is credited to that player.
        ServerPlayer player = owningPlayer(source, target);
        return player != null ? player : owningPlayer(direct, target);
    }

    private static ServerPlayer owningPlayer(Entity source, LivingEntity target) {
        if (source instanceof ServerPlayer player) return player;
        if (source instanceof Projectile projectile) {
            Entity owner = projectile.getOwner();
            if (owner instanceof ServerPlayer ownerPlayer) return ownerPlayer;
            // A projectile whose owner is not a player continues with that owner, so a projectile
            // from a tamed animal credits the animal's owner.
            source = owner;
        }
        if (source instanceof TamableAnimal tamable && tamable.getOwnerUUID() != null
                && target.level() instanceof ServerLevel level) {
            // Returns null when the owner is offline, so such kills credit nobody.
            return level.getServer().getPlayerList().getPlayer(tamable.getOwnerUUID());
        }
        return null;
    }
}
