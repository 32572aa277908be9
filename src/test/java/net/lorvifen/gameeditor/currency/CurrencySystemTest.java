/*
 * Checks which currency definitions count as currency systems and what their units make an
 * inventory worth. The tests suggest a unit needs an item id and a positive value, and an empty
 * nbt string reads the same as none.
 */
package net.lorvifen.gameeditor.currency;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class CurrencySystemTest {
    @Test
    void onlyDefinitionsWithUsableUnitsAreSystems() {
        CurrencyDefinition coins = CurrencyDefinition.fromJson("""
                {"id": "coins", "name": "Coins", "unitName": "copper", "units": [
                  {"itemId": "minecraft:emerald", "value": 1},
                  {"itemId": "minecraft:diamond", "nbt": "", "value": 10},
                  {"itemId": "minecraft:bread", "value": 0},
                  {"itemId": "", "value": 5}]}""");
        // Bread at value 0 and the unit with an empty item id are dropped, leaving emerald and
        // diamond.
        assertTrue(coins.isCurrencySystem());
        assertEquals(List.of(new CurrencySystemDefinition.Unit("minecraft:emerald", "", 1),
                new CurrencySystemDefinition.Unit("minecraft:diamond", "", 10)), CurrencySystemDefinition.units(coins));
        assertEquals("copper", CurrencySystemDefinition.unitName(coins));
        CurrencyDefinition gold = CurrencyDefinition.create("gold", "Gold");
        assertFalse(gold.isCurrencySystem());
        // Without a unit name or units, the unit name falls back to the currency's display name.
        assertEquals("Gold", CurrencySystemDefinition.unitName(gold));
    }

    @Test
    void inventoryValueCountsEachUnitAtItsValue() {
        // A remote player is enough here, since only its inventory and offhand slot are read.
        Player player = new RemotePlayer(null, new GameProfile(UUID.randomUUID(), "banker"));
        Inventory inventory = player.getInventory();
        inventory.setItem(0, new ItemStack(Items.EMERALD, 3));
        inventory.setItem(1, new ItemStack(Items.DIAMOND, 2));
        inventory.setItem(2, new ItemStack(Items.BREAD, 4));
        player.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.DIAMOND, 1));
        List<CurrencySystemDefinition.Unit> units = List.of(
                new CurrencySystemDefinition.Unit("minecraft:emerald", "", 1),
                new CurrencySystemDefinition.Unit("minecraft:diamond", "", 10));
        // Three emeralds at 1, two diamonds at 10 in slot 1 and the offhand diamond at 10 give 3 +
        // 20 + 10 = 33. Bread has no unit and adds nothing, and the offhand is counted with the
        // main slots.
        assertEquals(3 + 20 + 10, CurrencySystemInventory.inventoryValue(inventory, units));
        // A null inventory is worth 0 rather than failing.
        assertEquals(0, CurrencySystemInventory.inventoryValue(null, units));
    }
}
