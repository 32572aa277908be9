/*
 * Keeps item-set state and stat effects in step with what each player wears or holds. A refresh
 * runs on the equipment change event, at login and through validateEquipped. tick also compares
 * each online player's slots with a stored snapshot and refreshes only when something differs.
 * Every refresh calls ItemSetRuntimeService.refresh before StatRuntimeService.reapply. The event,
 * tick and login paths then store a new snapshot, so tick does not handle the same change twice.
 * Snapshots live in a concurrent map keyed by player UUID and are removed at logout.
 */
package net.lorvifen.gameeditor.stat;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.lorvifen.gameeditor.item.DrmItemStackData;
import net.lorvifen.gameeditor.item.ItemSetRuntimeService;
import net.lorvifen.gameeditor.compat.DrmInventory;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingEquipmentChangeEvent;

public final class StatEquipmentEvents {
    /**
     * Covers every EquipmentSlot value, and fixes the index order shared by all snapshot arrays.
     */
    private static final EquipmentSlot[] TRACKED_SLOTS = EquipmentSlot.values();
    private static final Map<UUID, EquipmentSnapshot> EQUIPMENT_SNAPSHOTS = new ConcurrentHashMap<>();
    /**
     * Guarded under the class lock, so repeated register calls add the listener only once.
     */
    private static boolean registered;

    private StatEquipmentEvents() {
    }

    public static synchronized void register() {
        if (registered) {
            return;
        }
        registered = true;
        NeoForge.EVENT_BUS.addListener(StatEquipmentEvents::onEquipmentChange);
    }

    private static void onEquipmentChange(LivingEquipmentChangeEvent event) {
        // Ignores entities that are not server-side players.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        ItemSetRuntimeService.refresh(player);
        StatRuntimeService.reapply(player);
        EQUIPMENT_SNAPSHOTS.put(player.getUUID(), EquipmentSnapshot.capture(player));
    }

    /**
     * Catches equipment changes that fire no event. A player with no snapshot yet is always
     * refreshed.
     */
    public static void tick(MinecraftServer server) {
        if (server == null) {
            return;
        }
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            UUID id = player.getUUID();
            EquipmentSnapshot previous = EQUIPMENT_SNAPSHOTS.get(id);
            if (previous != null && previous.matches(player)) {
                continue;
            }
            ItemSetRuntimeService.refresh(player);
            StatRuntimeService.reapply(player);
            EQUIPMENT_SNAPSHOTS.put(id, EquipmentSnapshot.capture(player));
        }
    }

    public static void onLogin(ServerPlayer player) {
        if (player == null) {
            return;
        }
        // Login also refreshes DrmItemStackData on every DRM stack in the main inventory, armor
        // and offhand, before the set and stat refresh.
        refreshInventory(player.getInventory());
        ItemSetRuntimeService.refresh(player);
        StatRuntimeService.reapply(player);
        EQUIPMENT_SNAPSHOTS.put(player.getUUID(), EquipmentSnapshot.capture(player));
    }

    public static void onLogout(ServerPlayer player) {
        if (player != null) {
            EQUIPMENT_SNAPSHOTS.remove(player.getUUID());
            ItemSetRuntimeService.clear(player);
        }
    }

    /**
     * Does not update the snapshot, so tick still compares against the last stored one.
     */
    public static void validateEquipped(ServerPlayer player) {
        if (player == null) {
            return;
        }
        ItemSetRuntimeService.refresh(player);
        StatRuntimeService.reapply(player);
    }

    private static void refreshInventory(Inventory inventory) {
        if (inventory == null) {
            return;
        }
        for (ItemStack stack : inventory.getNonEquipmentItems()) {
            refresh(stack);
        }
        for (ItemStack stack : DrmInventory.armor(inventory)) {
            refresh(stack);
        }
        for (ItemStack stack : DrmInventory.offhand(inventory)) {
            refresh(stack);
        }
    }

    private static void refresh(ItemStack stack) {
        if (DrmItemStackData.isDrmItem(stack)) {
            DrmItemStackData.refresh(stack);
        }
    }

    /**
     * Parallel arrays indexed like TRACKED_SLOTS; an empty slot leaves a null item and definition
     * id and zero count and hash.
     */
    private static final class EquipmentSnapshot {
        private final Item[] items;
        private final int[] counts;
        private final String[] definitionIds;
        private final int[] componentHashes;

        private EquipmentSnapshot(Item[] items, int[] counts, String[] definitionIds, int[] componentHashes) {
            this.items = items;
            this.counts = counts;
            this.definitionIds = definitionIds;
            this.componentHashes = componentHashes;
        }

        private static EquipmentSnapshot capture(ServerPlayer player) {
            Item[] items = new Item[TRACKED_SLOTS.length];
            int[] counts = new int[TRACKED_SLOTS.length];
            String[] definitionIds = new String[TRACKED_SLOTS.length];
            int[] componentHashes = new int[TRACKED_SLOTS.length];
            for (int i = 0; i < TRACKED_SLOTS.length; i++) {
                ItemStack stack = player.getItemBySlot(TRACKED_SLOTS[i]);
                if (stack == null || stack.isEmpty()) {
                    continue;
                }
                items[i] = stack.getItem();
                counts[i] = stack.getCount();
                definitionIds[i] = DrmItemStackData.definitionId(stack);
                // The component patch hash catches data changes, such as durability, that keep the
                // same item and count.
                componentHashes[i] = stack.getComponentsPatch().hashCode();
            }
            return new EquipmentSnapshot(items, counts, definitionIds, componentHashes);
        }

        private boolean matches(ServerPlayer player) {
            for (int i = 0; i < TRACKED_SLOTS.length; i++) {
                ItemStack stack = player.getItemBySlot(TRACKED_SLOTS[i]);
                if (stack == null || stack.isEmpty()) {
                    // An empty slot matches only if the snapshot also recorded it as empty.
                    if (items[i] != null) {
                        return false;
                    }
                    continue;
                }
                // Items are compared by identity, which works because each registered Item is a
                // single shared instance.
                if (items[i] != stack.getItem()
                        || counts[i] != stack.getCount()
                        || componentHashes[i] != stack.getComponentsPatch().hashCode()
                        || !Objects.equals(definitionIds[i], DrmItemStackData.definitionId(stack))) {
                    return false;
                }
            }
            return true;
        }
    }
}
