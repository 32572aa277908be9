/*
 * Supplies currency lists and inventory item entries to editor screens. currencyDefinitions takes
 * its source from the serverJson flag, either the given server entries or the local
 * CurrencyStorage. currencyIds builds on it and puts the current value first.
 * inventoryCurrencyItems reads the local player's inventory into sorted entries.
 */
package net.lorvifen.gameeditor.api.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.lorvifen.gameeditor.currency.CurrencyDefinition;
import net.lorvifen.gameeditor.currency.CurrencyStorage;
import net.minecraft.client.Minecraft;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/**
 * Provides Core-owned currency values for whichever document is being edited.
 */
public final class CurrencyEditorValueProvider {
    private CurrencyEditorValueProvider() {
    }

    public static List<CurrencyDefinition> currencyDefinitions(boolean serverJson,
            List<CurrencyDefinition> serverEntries) {
        // The source is copied into a new list, so the removeIf and sort below never touch the
        // caller's list. A null server list counts as empty.
        List<CurrencyDefinition> definitions = serverJson
                ? new ArrayList<>(serverEntries == null ? List.of() : serverEntries)
                : new ArrayList<>(CurrencyStorage.all());
        definitions.removeIf(definition -> definition == null);
        definitions.sort(Comparator.comparing(CurrencyDefinition::id));
        return definitions;
    }

    public static String[] currencyIds(boolean serverJson,
            List<CurrencyDefinition> serverEntries,
            String current) {
        // Insertion order puts the trimmed current id first, and duplicates are dropped. Given
        // current " gold " and definitions gold and silver, the result is ["gold", "silver"].
        Set<String> ids = new LinkedHashSet<>();
        if (current != null && !current.isBlank()) {
            ids.add(current.trim());
        }
        for (CurrencyDefinition definition : currencyDefinitions(serverJson, serverEntries)) {
            if (definition.id() != null && !definition.id().isBlank()) {
                ids.add(definition.id());
            }
        }
        return ids.toArray(new String[0]);
    }

    public static List<InventoryItemEntry> inventoryCurrencyItems() {
        List<InventoryItemEntry> entries = new ArrayList<>();
        Minecraft minecraft = Minecraft.getInstance();
        // With no client or no player, for example outside a world, the result is an empty list.
        if (minecraft == null || minecraft.player == null) {
            return entries;
        }
        try {
            Inventory inventory = minecraft.player.getInventory();
            // Each slot becomes its own entry, so two stacks of the same item give two entries and
            // their counts are not merged.
            for (int i = 0; i < inventory.getContainerSize(); i++) {
                ItemStack stack = inventory.getItem(i);
                if (stack == null || stack.isEmpty()) {
                    continue;
                }
                // Stacks whose item has no registry key are left out.
                Identifier key = BuiltInRegistries.ITEM.getKey(stack.getItem());
                if (key == null) {
                    continue;
                }
                entries.add(new InventoryItemEntry(key.toString(), nbtString(stack),
                        stack.getCount(), displayName(stack, key.toString())));
            }
        } catch (RuntimeException ignored) {
            // On a failed inventory read, the entries collected so far are kept.
        }
        // Display names are compared case-insensitively, then item id, then custom data, so stacks
        // of one item that differ only in custom data still get a stable order.
        entries.sort(Comparator.comparing(InventoryItemEntry::displayName, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(InventoryItemEntry::itemId)
                .thenComparing(InventoryItemEntry::itemNbt));
        return entries;
    }

    private static String nbtString(ItemStack stack) {
        try {
            CustomData data = stack == null ? null : stack.get(DataComponents.CUSTOM_DATA);
            CompoundTag tag = data == null ? null : data.copyTag();
            // Absent or empty custom data yields "", which is what plain stacks compare by.
            return tag == null || tag.isEmpty() ? "" : tag.toString();
        } catch (RuntimeException ignored) {
            return "";
        }
    }

    private static String displayName(ItemStack stack, String fallback) {
        try {
            String value = stack == null || stack.isEmpty()
                    ? "" : stack.getHoverName().getString();
            // A blank hover name falls back to the item id string.
            return value == null || value.isBlank() ? fallback : value;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    public record InventoryItemEntry(String itemId,
            String itemNbt,
            int count,
            String displayName) {
        /**
         * displayName is assigned after itemId is trimmed, so a null name becomes the trimmed id.
         */
        public InventoryItemEntry {
            itemId = itemId == null ? "" : itemId.trim();
            itemNbt = itemNbt == null ? "" : itemNbt.trim();
            displayName = displayName == null ? itemId : displayName;
        }
    }
}
