/*
 * Plays economy scripts (quests, shops, currencies, banks, NPC spawners) on a host session, the
 * way a player would. Each test writes any config files it needs under the temporary folder, then
 * runs a script built from the shared snippets EDITORS, NEW_SHOP, BANKER or GUARD_SPAWNER plus its
 * own steps. It asserts on the printed output or on the JSON files the session saved. Sessions
 * started on the same folder see the files earlier ones wrote, which the quest turn-in test relies
 * on.
 */
package net.lorvifen.host;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Quest, shop, currency, bank and NPC spawner jobs, played on the host as a player would. */
class EconomyJobsTest {
    /**
     * Uses the editor item in the air, which opens the editor list that the following "click"
     * lines pick from.
     */
    private static final String EDITORS = "hold lorvifen_rpg_maker:dialogue_editor\nuse\n";
    /**
     * Spawns Bob and opens a brand-new shop for him in the editor, leaving the script on the shop
     * editor.
     */
    private static final String NEW_SHOP = "spawn-npc Bob\nhold lorvifen_rpg_maker:dialogue_editor\nuse-on-entity Bob\nclick Shop\nclick Create new shop\n";

    /** Binds banks/main.json to the first NPC (id 3), Bob, and opens it with an empty hand. */
    private static final String BANKER = """
            spawn-npc Bob
            hold lorvifen_rpg_maker:dialogue_editor
            use-on-entity Bob
            click Bind Bank
            tick 2
            click main.json
            tick 2
            click Close
            hold minecraft:air
            use-on-entity Bob
            tick 2
            """;

    /** Places a spawner, opens it and adds the guard template as a source. */
    private static final String GUARD_SPAWNER = """
            hold lorvifen_rpg_maker:npc_spawner
            use-on-block 2 63 0
            hold minecraft:air
            use-on-block 2 64 0
            click guard
            click Add
            """;

    /**
     * Splits the script at newlines so each line becomes one host command. No config files are
     * prepared here.
     */
    private static String run(Path dir, String lines) throws Exception {
        return HostSession.run(dir, lines.split("\n"));
    }

    /**
     * Writes banks/main.json naming the given GUI layout. BANKER later binds this file to Bob and
     * opens it.
     */
    private static void writeBank(Path dir, String gui) throws Exception {
        Files.createDirectories(dir.resolve("config/lorvifen_rpg_maker/banks"));
        Files.writeString(dir.resolve("config/lorvifen_rpg_maker/banks/main.json"),
                "{\"type\":\"bank\",\"name\":\"Bank\",\"text\":\"Welcome\",\"gui\":\"" + gui + "\"}");
    }

    @Test
    void questEditorPackRunsThroughCommandsJournalItemObjectiveAndTurnIn(@TempDir Path dir) throws Exception {
        // Typing s after End extends the default quest id new_quest to new_quests, which is the
        // file name read back next.
        String editor = run(dir, EDITORS + "click Quest\nclick Open\nclick Add quest\nclick Type: Location\nclick Quest id\npress End\ntype s\nclick Add objective\nclick Save\nscreen");
        assertTrue(editor.contains("\"Saved new_quest_pack\""), editor);
        Path quest = dir.resolve("config/lorvifen_rpg_maker/quests/new_quest_pack/quests/new_quests.json");
        // Edits the saved quest so it completes by turn-in instead of automatically, and rewards 2
        // diamonds plus 50 gold. This depends on the saved JSON holding the exact texts
        // "automatic" and "rewards": []. If either text differs, nothing is replaced and the
        // reward assertions fail.
        Files.writeString(quest, Files.readString(quest).replace("\"automatic\"", "\"turn_in\"").replace("\"rewards\": []", """
                "rewards": [{"id": "gem", "type": "lorvifen_rpg_maker:item", "item": "minecraft:diamond", "amount": 2},
                  {"id": "coins", "type": "lorvifen_rpg_maker:currency", "currency": "gold", "amount": 50}]"""));
        Path root = dir.resolve("config/lorvifen_rpg_maker");
        Files.createDirectories(root.resolve("settings"));
        // Turns on the quest journal key, so the script's key key.lorvifen_rpg_maker.open_quests
        // lines open the journal.
        Files.writeString(root.resolve("settings/keybinds.json"), "{\"openQuestJournal\": true}");
        // Ann's dialogue: one choice that turns the quest in.
        Files.createDirectories(root.resolve("dialogue_sets/turnin"));
        Files.writeString(root.resolve("dialogue_sets/turnin/dialogue_set.json"), """
                {"format":"lorvifen_rpg_maker.dialogue_set","version":1,"setName":"turnin","enabled":true,"current":"start","nodes":{
                "start":{"type":"start","routes":[{"mode":"and","actionType":"goto","goto":"one","conditions":[]}],"choice":[]},
                "one":{"type":"general","text":"Did you bring the stone?","choice":[{"label":"Turn in","conditions":[],
                "actions":[{"type":"quest_turn_in","quest":"new_quest_pack:new_quests"},{"type":"close"}]}]}}}""");

        // Runs in the same folder as the editor session, so the quest pack, keybinds and Ann's
        // dialogue set are on disk. Gold is created before the quest starts, so the currency
        // reward has a target. Holding stone for 40 ticks fills the objective, and the journal is
        // shown before and after. The gold balance is read before Ann's turn-in choice and again
        // after it.
        String output = run(dir, """
                /drm currency create gold Gold
                /drm quest Player new_quest_pack:new_quests start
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
                click 656 480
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
                /drm quest Player new_quest_pack:new_quests reset
                /drm quest Player new_quest_pack:new_quests complete""");

        assertTrue(output.contains("[ ] New Objective  0/1") && output.contains("[X] New Objective  1/1"), output);
        // Gold is still 0 after the objective is done, so the reward waits for the turn-in rather
        // than arriving on completion.
        assertTrue(output.contains("Player gold=0"), output);
        // These match the rewards written into the quest file above: 2 diamonds and 50 gold.
        assertTrue(output.contains("minecraft:diamond x2") && output.contains("Player gold=50"), output);
        assertTrue(output.contains("new_quests reset") && output.contains("new_quests complete"), output);
    }

    @Test
    void journalSearchBoxTakesTypedTextAndListsOnlyTheMatchingQuest(@TempDir Path dir) throws Exception {
        Files.createDirectories(dir.resolve("config/lorvifen_rpg_maker/settings"));
        Files.writeString(dir.resolve("config/lorvifen_rpg_maker/settings/keybinds.json"), "{\"openQuestJournal\": true}");
        // Clicking Title, pressing End and typing Two appends to the second quest's title, giving
        // "New QuestTwo". The search then types Two into the journal.
        String output = run(dir, EDITORS + """
                click Quest
                click Open
                click Add quest
                click Type: Location
                click Add objective
                click Add quest
                click Add objective
                click Title
                press End
                type Two
                click Save
                click Close
                press Escape
                /drm quest Player new_quest_pack:new_quest start
                /drm quest Player new_quest_pack:new_quest_2 start
                key key.lorvifen_rpg_maker.open_quests
                click Search
                type Two
                screen""");

        // Keeps only the last screen dump, taken after the search text was typed.
        String journal = output.substring(output.lastIndexOf("> screen"));
        // The first quest's title, matched with its quotes, must be absent, so only the second
        // quest is listed.
        assertTrue(journal.contains("\"New QuestTwo\"") && !journal.contains("\"New Quest\""), journal);
    }

    @Test
    void questMadeOnlyInTheEditorPaysItsItemRewardForItsItemObjective(@TempDir Path dir) throws Exception {
        // Each click on a Type button names the label the button shows at that moment. The reward
        // clicks therefore walk the button through its types until the item fields appear. The
        // Amount field is cleared by two Backspaces and set to 3.
        String output = run(dir, EDITORS + """
                click Quest
                click Open
                click Add quest
                click Type: Location
                click Add objective
                click Item id
                press End
                press Backspace
                press Backspace
                press Backspace
                press Backspace
                press Backspace
                type emerald
                click Quest id
                press End
                type s
                click Add reward
                click Type: Experience
                click Type: DRM Currency
                click Type: Command
                click Item id
                type minecraft:diamond
                click Amount
                press End
                press Backspace
                press Backspace
                type 3
                click Save
                /drm quest Player new_quest_pack:new_quests start
                hold minecraft:emerald
                tick 40
                inventory""");

        // Three diamonds show that the item reward was paid once holding emeralds met the item
        // objective.
        assertTrue(output.contains("minecraft:diamond x3"), output);
    }

    @Test
    void shopEditorProductIsBoughtWithStockFallingAndSoldBack(@TempDir Path dir) throws Exception {
        // The value typed at 500 244 is the stock, which reads 5 before the purchase and 4 after
        // it. The values typed on the buy and sell Payment tabs set the emerald prices. The
        // session then opens the shop with an emerald in hand, buys one stone and sells it back.
        String output = run(dir, NEW_SHOP + """
                click Add
                click 500 244
                press End
                press Backspace
                press Backspace
                type 5
                click Payment
                click 340 202
                press End
                press Backspace
                press Backspace
                type 1
                click Sell items
                click Add
                click Payment
                click 340 177
                press Backspace
                type 2
                click Shop
                click 700 300
                scroll -10
                scroll -10
                scroll -10
                click Sell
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
        // After buying, the emerald count reads 0, so the buy price was taken from the held
        // emerald.
        assertTrue(output.contains("received item.minecraft.stone x1.") && output.contains("\"item.minecraft.emerald: 0\""), output);
        // Selling the stone back brings the emerald count to 2, the value typed on the sell
        // product's Payment tab.
        assertTrue(output.contains("sold item.minecraft.stone x1.") && output.contains("\"item.minecraft.emerald: 2\""), output);
    }

    /** Every shop editor tab draws words from the lang file, and a click on the Shop tab opens that tab. */
    @Test
    void shopEditorTabsShowLangWordsAndEachTakesItsOwnClick(@TempDir Path dir) throws Exception {
        String output = run(dir, NEW_SHOP + """
                click Add
                screen
                click Payment
                screen
                click Restock
                screen
                click Shop
                screen""");

        // A raw key starting with lorvifen.shop_editor. or a "no widget" miss would mean a tab
        // drew an untranslated label or a click found nothing.
        assertTrue(!output.contains("lorvifen.shop_editor.") && !output.contains("no widget"), output);
        assertTrue(output.contains("Real ticks") && !output.contains("real_ticks"), output);
        // Only the last dump, taken after clicking Shop, is checked, so the Shop ID field must
        // come from that tab.
        assertTrue(output.substring(output.lastIndexOf("> screen")).contains("\"Shop ID\""), output);
    }

    /** Save As on the Shop tab writes the file under the new name, not the id box's old one. */
    @Test
    void shopEditorSaveAsOnTheShopTabWritesUnderTheNewName(@TempDir Path dir) throws Exception {
        // The x typed into the Save As name box is appended to the existing name. The file is
        // therefore saved as npc_shopx.json, not npc_shop.json.
        String output = run(dir, NEW_SHOP + """
                click Shop
                click Save as
                click shopSaveAsName
                type x
                screen
                click 560 338""");

        assertTrue(output.contains("server JSON saved: npc_shop/npc_shopx.json"), output);
    }

    @Test
    void currencyEditorSavesALoseRuleTheHudShowsAndDeathTakes(@TempDir Path dir) throws Exception {
        // The HUD set a HUD maker would save: one currency list.
        Files.createDirectories(dir.resolve("config/lorvifen_rpg_maker/hud/sets"));
        // Writes a currency HUD set holding one currency_list element, so the hud command has a
        // balance to draw.
        Files.writeString(dir.resolve("config/lorvifen_rpg_maker/hud/sets/hud_components.json"),
                "{\"guiType\":\"currency_hud\",\"elements\":[{\"id\":\"wallet\",\"type\":\"currency_list\",\"x\":10,\"y\":10,\"w\":200,\"h\":60}]}");
        // The editor sets the icon to emerald, switches the death rule from Keep to Lose, and
        // overwrites the loss percent with 50. The player is then given 100, and hurt 1000 kills
        // them.
        String output = run(dir, EDITORS + """
                click Currency
                click Create new currency
                click 780 160
                click 400 190
                type emerald
                tick 20
                click 212 232
                click 678 434
                click Keep
                click Lose
                click 384 336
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
        // The saved definition must carry the Lose rule, the 50 percent loss and the emerald icon.
        assertTrue(saved.contains("\"deathRule\": \"LOSE\"") && saved.contains("\"deathLossPercent\": 50")
                && saved.contains("\"itemIcon\": \"minecraft:emerald\""), saved);
        assertTrue(output.contains("[hud]\n  text 79,18 \"100\""), output);
        // With 100 held and a 50 percent loss, 100 × 50 / 100 leaves 50, both in the currency
        // command and on the HUD below.
        assertTrue(output.contains("Currency death-loss rules were applied.") && output.contains("Player new_currency=50"), output);
        assertTrue(output.contains("  text 79,18 \"50\""), output);
    }

    /**
     * The GUI maker offers both bank buttons; four of them (text: the currency) are saved in a layout, and at the banker
     * each deposit or withdrawal shows the new balances (a click on the retyping view first reveals it).
     */
    @Test
    void bankButtonsMadeInGuiMakerMoveTwoCurrenciesAndUpdateTheView(@TempDir Path dir) throws Exception {
        writeBank(dir, "dialogue_gui_layout");
        // Ruby and gold both start at wallet 3 and bank 0.
        StringBuilder lines = new StringBuilder("/drm currency create ruby Ruby\n/drm currency create gold Gold\n"
                + "/drm currency give Player ruby 3\n/drm currency give Player gold 3\n" + EDITORS + "click GUI maker\nclick Open\n");
        // Each row gives a button's label, its stage x position and the currency typed as its
        // text.
        String[][] buttons = {{"Deposit", "20", "ruby"}, {"Withdraw", "190", "ruby"}, {"Deposit", "360", "gold"}, {"Withdraw", "530", "gold"}};
        for (String[] button : buttons) {
            // For each button: add it, clear three characters of the x field, type the row's x,
            // then type the currency into the text field. Each value is confirmed with Enter.
            lines.append("click + Bank ").append(button[0]).append("\nclick 867 107\npress End\npress Backspace\npress Backspace\npress Backspace\n")
                    .append("type ").append(button[1]).append("\npress Enter\nclick 867 195\ntype ").append(button[2]).append("\npress Enter\n");
        }
        lines.append("click Save\nclick 566 338\npress Escape\npress Escape\n").append(BANKER).append("click 100 270\n");
        // Deposit ruby, deposit gold, withdraw ruby, withdraw gold (the button columns at stage x 20, 190, 360, 530).
        for (int x : new int[] {100, 500, 300, 700}) lines.append("click ").append(x).append(" 270\nclick ").append(x).append(" 270\nscreen\n");
        String output = run(dir, lines.toString());

        assertTrue(output.contains("[system] server JSON saved: gui/dialogue_gui_layout.json"), output);
        // With (?s), the four checks must appear in this order, with each Gold line directly after
        // its Ruby line. Starting from 3/0 for both, the ruby deposit gives 2/1, then the gold
        // deposit gives 2/1 for gold too. The ruby withdrawal returns ruby to 3/0, and the gold
        // withdrawal returns gold to 3/0.
        assertTrue(output.matches("(?s).*deposit complete.*\"Ruby: wallet 2 / bank 1\"\\s+text \\S+ \"Gold: wallet 3 / bank 0\""
                + ".*deposit complete.*\"Ruby: wallet 2 / bank 1\"\\s+text \\S+ \"Gold: wallet 2 / bank 1\""
                + ".*withdraw complete.*\"Ruby: wallet 3 / bank 0\"\\s+text \\S+ \"Gold: wallet 2 / bank 1\""
                + ".*withdraw complete.*\"Ruby: wallet 3 / bank 0\"\\s+text \\S+ \"Gold: wallet 3 / bank 0\".*"), output);
    }

    /** A bank button with no text moves the first currency in the server's order (of sixteen, only c01 has money). */
    @Test
    void blankBankButtonMovesTheServersFirstCurrency(@TempDir Path dir) throws Exception {
        writeBank(dir, "bankgui");
        Files.createDirectories(dir.resolve("config/lorvifen_rpg_maker/gui"));
        // The layout has one bank_deposit_button with no text, so the bank must choose the
        // currency itself.
        Files.writeString(dir.resolve("config/lorvifen_rpg_maker/gui/bankgui.json"), "{\"guiType\":\"dialogue\",\"elements\":["
                + "{\"type\":\"dialog\",\"x\":20,\"y\":20,\"w\":300,\"h\":100},{\"type\":\"choice\",\"x\":20,\"y\":130,\"w\":300,\"h\":60},"
                + "{\"type\":\"bank_deposit_button\",\"x\":20,\"y\":200,\"w\":100,\"h\":20}]}");
        StringBuilder lines = new StringBuilder();
        // Creates c01 through c16. The %02d padding keeps the ids in the same order as they sort
        // as text.
        for (int i = 1; i <= 16; i++) lines.append(String.format("/drm currency create c%02d C%02d\n", i, i));
        String output = run(dir, lines + "/drm currency give Player c01 1\n" + BANKER + "click Deposit\nclick Deposit");

        // Only c01 holds money, so wallet=0 and bank=1 prove the single unit of c01 was moved.
        assertTrue(output.contains("[system] bank deposit complete. wallet=0 bank=1"), output);
    }

    /** A physical currency item the editor issues, thrown and picked up again, turns into its value in the wallet. */
    @Test
    void physicalCurrencyItemDroppedAndPickedUpAddsItsValue(@TempDir Path dir) throws Exception {
        // The physical item is set to coin with a value of 5. Get Physical Item hands one to the
        // player, and drop 1 throws it before the inventory and balance are read.
        String output = run(dir, EDITORS + """
                click Currency
                click Create new currency
                click 780 160
                click 400 190
                type emerald
                tick 20
                click 212 232
                click 678 434
                click Physical
                click Physical enabled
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
        // One converted item of value 5 puts 5 into an empty wallet.
        assertTrue(output.contains("Auto-converted 5 currency item(s)") && output.contains("Player new_currency=5"), output);
        // Searching only from the inventory dump onward shows that no physical currency item was
        // left after the conversion.
        assertFalse(output.substring(output.indexOf("> inventory")).contains("physical_currency"), output);
    }

    @Test
    void placedSpawnerWithATemplateSpawnsAnNpcOnceEnabled(@TempDir Path dir) throws Exception {
        writeGuardTemplate(dir);
        // Enables the spawner, dumps the screen at once, then waits 5 ticks and reopens it to read
        // the active count again.
        String output = run(dir, GUARD_SPAWNER + """
                click Enabled
                screen
                press Escape
                tick 5
                use-on-block 2 64 0
                screen""");

        assertTrue(output.contains("\"Position 2 64 0\"") && output.contains("\"Source added: npc/guard\""), output);
        int enabled = output.indexOf("> click Enabled");
        // The active count is 0 right after enabling and 1 in a dump after the 5 ticks.
        assertTrue(output.indexOf("\"Active 0\"", enabled) > 0 && output.indexOf("\"Active 1\"", output.indexOf("> tick 5")) > 0, output);
    }

    /** The weight typed for a pooled source is applied by the Apply weight button. */
    @Test
    void spawnerApplyWeightSetsThePooledSourcesWeight(@TempDir Path dir) throws Exception {
        writeGuardTemplate(dir);
        // The weight field at 720 455 is cleared of three characters and set to 300. The button at
        // 850 459 then applies it.
        String output = run(dir, GUARD_SPAWNER + """
                click 720 455
                press End
                press Backspace
                press Backspace
                press Backspace
                type 300
                click 850 459
                screen""");

        assertTrue(output.contains("\"Weight updated: npc/guard\"") && output.contains("\"Total weight 300\""), output);
    }

    /** A source that does not load as a CustomNPCs NPC spawns nothing, and the spawner says why in words. */
    @Test
    void spawnerShowsWhyItsSourceFailedToSpawn(@TempDir Path dir) throws Exception {
        writeGuardTemplate(dir);
        Path template = dir.resolve("config/lorvifen_rpg_maker/npc_spawner/entity_clones/npc/guard.json");
        // Turns the saved entity type into a pig, so the source no longer loads as a CustomNPCs
        // NPC.
        Files.writeString(template, Files.readString(template).replace("customnpcs:customnpc", "minecraft:pig"));
        String output = run(dir, GUARD_SPAWNER + """
                click Enabled
                press Escape
                tick 5
                use-on-block 2 64 0
                screen""");

        // The failure reason is shown in words, and nothing was spawned.
        assertTrue(output.contains("\"Last reason The saved entity is not\"") && output.contains("\"Active 0\""), output);
    }

    private static void writeGuardTemplate(Path dir) throws Exception {
        Path template = dir.resolve("config/lorvifen_rpg_maker/npc_spawner/entity_clones/npc/guard.json");
        Files.createDirectories(template.getParent());
        // Writes a spawner template with id npc/guard whose SNBT payload, once the escapes are
        // undone, reads {id:"customnpcs:customnpc"}.
        Files.writeString(template, "{\"format\":\"lorvifen_rpg_maker_npc_spawner_template\",\"schemaVersion\":1,\"sourceId\":\"npc/guard\","
                + "\"name\":\"guard\",\"classificationId\":\"lorvifen_rpg_maker:npc\",\"entityType\":\"customnpcs:customnpc\","
                + "\"payloadEncoding\":\"snbt\",\"entityNbt\":\"{id:\\\"customnpcs:customnpc\\\"}\"}");
    }

    /** An empty soul stone used on an NPC becomes a filled one, which the spawner lists as a source and spawns from. */
    @Test
    void soulStoneFilledFromAnNpcIsASpawnerSourceThatSpawns(@TempDir Path dir) throws Exception {
        // Fills the soul stone from the spawned Guard, then opens the spawner and adds Guard as a
        // source. After enabling it, the script waits 5 ticks before reopening the spawner.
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
        // Only the part after the wait is checked: one source listed and one NPC active.
        assertTrue(after.contains("\"1 of 64 sources\"") && after.contains("\"Active 1\""), after);
    }
}
