/*
 * Checks how item objectives read their item, and how the quest item service counts, takes and
 * gives items on a server player. Before each test the game registries are bootstrapped and a
 * server and overworld level are built in a temporary directory. A fresh player then gets five
 * diamonds in slot 3 and three in the offhand, eight in all.
 */
package net.lorvifen.gameeditor.quest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import java.nio.file.Path;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class QuestItemServiceTest {
    private ServerPlayer player;

    @BeforeEach
    void holdEightDiamonds(@TempDir Path dir) {
        // The registries are bootstrapped before any item, server or level is built.
        Bootstrap.bootStrap();
        MinecraftServer server = new MinecraftServer(dir, false, RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY), new Commands());
        ServerLevel level = server.createLevel(Level.OVERWORLD);
        player = new ServerPlayer(server, level, new GameProfile(UUID.randomUUID(), "Tester"));
        player.getInventory().setItem(3, new ItemStack(Items.DIAMOND, 5));
        player.getInventory().setItem(Inventory.SLOT_OFFHAND, new ItemStack(Items.DIAMOND, 3));
    }

    @Test
    void itemObjectiveCountsEveryStackOfItsItem() {
        QuestDefinition.Objective objective = QuestDefinition.Objective.compile(JsonParser.parseString(
                "{\"id\":\"gems\",\"type\":\"item\",\"target\":{\"item\":\" minecraft:diamond \"},\"required\":10}").getAsJsonObject(), "o", false);
        assertEquals("minecraft:diamond", QuestItemService.itemId(objective));
        // Count and snapshot both add the main slot and the offhand: 5 + 3 = 8.
        assertEquals(8, QuestItemService.count(player, QuestItemService.itemId(objective)));
        assertEquals(8, QuestItemService.snapshot(player).get("minecraft:diamond"));
    }

    @Test
    void deliveryTakesAllOrNothing() {
        // Asking for 9 of the 8 takes nothing and leaves all 8, while asking for 6 succeeds and
        // leaves 2.
        assertFalse(QuestItemService.take(player, "minecraft:diamond", 9));
        assertEquals(8, QuestItemService.count(player, "minecraft:diamond"));
        assertTrue(QuestItemService.take(player, "minecraft:diamond", 6));
        assertEquals(2, QuestItemService.count(player, "minecraft:diamond"));
    }

    @Test
    void rewardGivesInStacksAndRefusesUnknownItems() {
        // 130 diamonds are given in stacks and bring the total to 8 + 130 = 138. An unknown item
        // id gives nothing and returns false.
        assertTrue(QuestItemService.give(player, "minecraft:diamond", 130));
        assertEquals(138, QuestItemService.count(player, "minecraft:diamond"));
        assertFalse(QuestItemService.give(player, "minecraft:no_such_item", 1));
    }
}
