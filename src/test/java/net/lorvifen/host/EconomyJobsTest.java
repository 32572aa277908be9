package net.lorvifen.host;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Quest, shop, currency and NPC spawner jobs, played on the host as a player would. */
class EconomyJobsTest {
    private static final String EDITORS = "hold lorvifen_rpg_maker:dialogue_editor\nuse\n";

    private static String run(Path dir, String lines) throws Exception {
        return HostSession.run(dir, lines.split("\n"));
    }

    @Test
    void questEditorPackRunsThroughCommandsJournalItemObjectiveAndTurnIn(@TempDir Path dir) throws Exception {
        String editor = run(dir, EDITORS + "click Quest\nclick Select open\nclick Add quest\nclick Type: Location\nclick Add objective\nclick Save\nscreen");
        assertTrue(editor.contains("\"Saved new_quest_pack\""), editor);
        Path quest = dir.resolve("config/lorvifen_rpg_maker/quests/new_quest_pack/quests/new_quest.json");
        Files.writeString(quest, Files.readString(quest).replace("\"automatic\"", "\"turn_in\"").replace("\"rewards\": []", """
                "rewards": [{"id": "gem", "type": "lorvifen_rpg_maker:item", "item": "minecraft:diamond", "amount": 2},
                  {"id": "coins", "type": "lorvifen_rpg_maker:currency", "currency": "gold", "amount": 50}]"""));
        Path root = dir.resolve("config/lorvifen_rpg_maker");
        Files.createDirectories(root.resolve("settings"));
        Files.writeString(root.resolve("settings/keybinds.json"), "{\"openQuestJournal\": true}");
        // Ann's dialogue: one choice that turns the quest in.
        Files.createDirectories(root.resolve("dialogue_sets/turnin"));
        Files.writeString(root.resolve("dialogue_sets/turnin/dialogue_set.json"), """
                {"format":"lorvifen_rpg_maker.dialogue_set","version":1,"setName":"turnin","enabled":true,"current":"start","nodes":{
                "start":{"type":"start","routes":[{"mode":"and","actionType":"goto","goto":"one","conditions":[]}],"choice":[]},
                "one":{"type":"general","text":"Did you bring the stone?","choice":[{"label":"Turn in","conditions":[],
                "actions":[{"type":"quest_turn_in","quest":"new_quest_pack:new_quest"},{"type":"close"}]}]}}}""");

        String output = run(dir, """
                /drm currency create gold Gold
                /drm quest Player new_quest_pack:new_quest start
                key key.lorvifen_rpg_maker.open_quests
                screen
                press Escape
                hold minecraft:stone
                tick 40
                key key.lorvifen_rpg_maker.open_quests
                screen
                press Escape
                /drm currency get Player gold
                spawn-npc Ann
                hold lorvifen_rpg_maker:dialogue_editor
                use-on-entity Ann
                click Dialogue
                tick 2
                click Load
                tick 2
                click turnin
                click Load ddcb77
                tick 2
                click Save
                tick 2
                press Escape
                hold minecraft:stone
                use-on-entity Ann
                tick 2
                click Turn in
                click Turn in
                tick 2
                inventory
                /drm currency get Player gold
                /drm quest Player new_quest_pack:new_quest reset
                /drm quest Player new_quest_pack:new_quest complete""");

        assertTrue(output.contains("[ ] New Objective  0/1") && output.contains("[X] New Objective  1/1"), output);
        assertTrue(output.contains("Player gold=0"), output);
        assertTrue(output.contains("minecraft:diamond x2") && output.contains("Player gold=50"), output);
        assertTrue(output.contains("new_quest reset") && output.contains("new_quest complete"), output);
    }

    @Test
    void shopEditorProductIsBoughtWithStockFallingAndSoldBack(@TempDir Path dir) throws Exception {
        String output = run(dir, """
                spawn-npc Bob
                hold lorvifen_rpg_maker:dialogue_editor
                use-on-entity Bob
                click Shop
                click Create new shop
                click lorvifen.shop_editor.add
                click 500 244
                press End
                press Backspace
                press Backspace
                type 5
                click lorvifen.shop_editor.tab.payment
                click 340 202
                press End
                press Backspace
                press Backspace
                type 1
                click lorvifen.shop_editor.sell_items
                click lorvifen.shop_editor.add
                click lorvifen.shop_editor.tab.payment
                click 340 177
                press Backspace
                type 2
                click 450 76
                click 700 300
                scroll -10
                scroll -10
                scroll -10
                click lorvifen.shop_editor.sell
                click Save
                press Escape
                hold minecraft:emerald
                use-on-entity Bob
                screen
                click item.minecraft.stone
                click Buy
                screen
                click Sell
                click item.minecraft.stone
                click 728 403
                screen""");

        assertTrue(output.contains("Shop saved.") && output.contains("NpcShopRuntimeScreen"), output);
        assertTrue(output.contains("\"Stock: 5\"") && output.contains("\"Stock: 4\""), output);
        assertTrue(output.contains("received item.minecraft.stone x1.") && output.contains("\"item.minecraft.emerald: 0\""), output);
        assertTrue(output.contains("sold minecraft:stone x1.") && output.contains("\"item.minecraft.emerald: 2\""), output);
    }

    @Test
    void currencyEditorSavesALoseRuleTheHudShowsAndDeathTakes(@TempDir Path dir) throws Exception {
        // The HUD set a HUD maker would save: one currency list.
        Files.createDirectories(dir.resolve("config/lorvifen_rpg_maker/hud/sets"));
        Files.writeString(dir.resolve("config/lorvifen_rpg_maker/hud/sets/hud_components.json"),
                "{\"guiType\":\"currency_hud\",\"elements\":[{\"id\":\"wallet\",\"type\":\"currency_list\",\"x\":10,\"y\":10,\"w\":200,\"h\":60}]}");
        String output = run(dir, EDITORS + """
                click Currency
                click Create new currency
                click 780 160
                click 400 190
                type emerald
                tick 20
                click 212 232
                click 651 434
                click lorvifen.editor.form.currency.keep
                click lorvifen.editor.form.currency.lose
                click 516 336
                press End
                press Backspace
                press Backspace
                press Backspace
                type 50
                click Save
                press Escape
                press Escape
                /drm currency give Player new_currency 100
                tick 2
                hud
                hurt 1000
                /drm currency get Player new_currency
                hud""");

        String saved = Files.readString(dir.resolve("config/lorvifen_rpg_maker/currency/definitions/new_currency.json"));
        assertTrue(saved.contains("\"deathRule\": \"LOSE\"") && saved.contains("\"deathLossPercent\": 50")
                && saved.contains("\"itemIcon\": \"minecraft:emerald\""), saved);
        assertTrue(output.contains("[hud]\n  text 79,18 \"100\""), output);
        assertTrue(output.contains("Currency death-loss rules were applied.") && output.contains("Player new_currency=50"), output);
        assertTrue(output.contains("  text 79,18 \"50\""), output);
    }

    /** A physical currency item the editor issues, thrown and picked up again, turns into its value in the wallet. */
    @Test
    void physicalCurrencyItemDroppedAndPickedUpAddsItsValue(@TempDir Path dir) throws Exception {
        String output = run(dir, EDITORS + """
                click Currency
                click Create new currency
                click 780 160
                click 400 190
                type emerald
                tick 20
                click 212 232
                click 651 434
                click lorvifen.editor.form.currency.physical
                click lorvifen.editor.form.currency.physical_enabled
                click physicalItemId
                type coin
                click physicalItemValue
                press End
                press Backspace
                type 5
                click Save
                click Get Physical Item
                press Escape
                drop 1
                inventory
                /drm currency get Player new_currency""");

        assertTrue(output.contains("[host] dropped lorvifen_rpg_maker:physical_currency x1"), output);
        assertTrue(output.contains("Auto-converted 5 currency item(s)") && output.contains("Player new_currency=5"), output);
        assertFalse(output.substring(output.indexOf("> inventory")).contains("physical_currency"), output);
    }

    @Test
    void placedSpawnerWithATemplateSpawnsAnNpcOnceEnabled(@TempDir Path dir) throws Exception {
        Path template = dir.resolve("config/lorvifen_rpg_maker/npc_spawner/entity_clones/npc/guard.json");
        Files.createDirectories(template.getParent());
        Files.writeString(template, "{\"format\":\"lorvifen_rpg_maker_npc_spawner_template\",\"schemaVersion\":1,\"sourceId\":\"npc/guard\","
                + "\"name\":\"guard\",\"classificationId\":\"lorvifen_rpg_maker:npc\",\"entityType\":\"customnpcs:customnpc\","
                + "\"payloadEncoding\":\"snbt\",\"entityNbt\":\"{id:\\\"customnpcs:customnpc\\\"}\"}");
        String output = run(dir, """
                hold lorvifen_rpg_maker:npc_spawner
                use-on-block 2 63 0
                hold minecraft:air
                use-on-block 2 64 0
                click guard
                click Add
                click Enabled
                screen
                press Escape
                tick 5
                use-on-block 2 64 0
                screen""");

        assertTrue(output.contains("\"Position 2 64 0\"") && output.contains("\"Source added: npc/guard\""), output);
        int enabled = output.indexOf("> click Enabled");
        assertTrue(output.indexOf("\"Active 0\"", enabled) > 0 && output.indexOf("\"Active 1\"", output.indexOf("> tick 5")) > 0, output);
    }

    /** An empty soul stone used on an NPC becomes a filled one, which the spawner lists as a source and spawns from. */
    @Test
    void soulStoneFilledFromAnNpcIsASpawnerSourceThatSpawns(@TempDir Path dir) throws Exception {
        String output = run(dir, """
                hold lorvifen_rpg_maker:npc_spawner
                use-on-block 2 63 0
                spawn-npc Guard
                hold customnpcs:npcsoulstoneempty
                use-on-entity Guard
                use-on-block 2 64 0
                click Guard
                click Add
                click Enabled
                press Escape
                tick 5
                use-on-block 2 64 0
                screen""");

        String after = output.substring(output.indexOf("> tick 5"));
        assertTrue(after.contains("\"Pool summary 1 64\"") && after.contains("\"Active 1\""), after);
    }
}
