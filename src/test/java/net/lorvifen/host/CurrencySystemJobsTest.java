/*
 * Plays shop scripts on the host session to check that a currency system can price a shop product
 * and that the currency picker lists and filters systems. Both tests start from SYSTEM_PAYMENT and
 * append their own steps, so they share one path into the editor. The run helper writes three
 * currency definitions into the session folder before the script starts. Each test then searches
 * the printed session output for quoted screen texts, chat lines and command results.
 */
package net.lorvifen.host;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Currency systems (item units) in a shop, and the currency picker's search. */
class CurrencySystemJobsTest {
    /** Opens Bob's new shop on the first product's payment tab and picks a currency-system payment. */
    private static final String SYSTEM_PAYMENT = """
            spawn-npc Bob
            hold lorvifen_rpg_maker:dialogue_editor
            use-on-entity Bob
            click Shop
            click Create new shop
            click Add
            click Payment
            click Inherit Shop
            click Currency system
            tick 2
            """;

    /**
     * Writes three definitions before the session starts. Coins has an emerald unit worth 1 and a
     * diamond unit worth 10, with the unit name bits. Shells has a single paper unit. Gems has no
     * units list. The script is then split at newlines into one host command per line.
     */
    private static String run(Path dir, String lines) throws Exception {
        Path definitions = dir.resolve("config/lorvifen_rpg_maker/currency/definitions");
        Files.createDirectories(definitions);
        Files.writeString(definitions.resolve("coins.json"), """
                {"type":"currency","id":"coins","name":"Coins","unitName":"bits","enabled":true,"units":[
                {"itemId":"minecraft:emerald","nbt":"","value":1},{"itemId":"minecraft:diamond","nbt":"","value":10}]}""");
        Files.writeString(definitions.resolve("shells.json"),
                "{\"type\":\"currency\",\"id\":\"shells\",\"name\":\"Shells\",\"enabled\":true,\"units\":[{\"itemId\":\"minecraft:paper\",\"value\":1}]}");
        // Gems is enabled but has no units. The picker test expects it to be left out of the list,
        // so keep its units absent.
        Files.writeString(definitions.resolve("gems.json"), "{\"type\":\"currency\",\"id\":\"gems\",\"name\":\"Gems\",\"enabled\":true}");
        return HostSession.run(dir, lines.split("\n"));
    }

    @Test
    void currencySystemShopQuotesInUnitsAndIsPaidFromTheBalance(@TempDir Path dir) throws Exception {
        String output = run(dir, SYSTEM_PAYMENT + """
                click Select
                click Save
                press Escape
                /drm currency give Player coins 25
                hold minecraft:diamond
                use-on-entity Bob
                tick 2
                click item.minecraft.stone
                click Buy
                tick 2
                screen
                inventory
                /drm currency get Player coins""");

        // The product is quoted in the coins unit name, as "10 bits", which the Count/Total line
        // then repeats for one item.
        assertTrue(output.contains("Shop saved.") && output.contains("\"10 bits\""), output);
        assertTrue(output.contains("\"Count: 1   Total: 10 bits\"") && output.contains("received item.minecraft.stone x1."), output);
        // Payment comes from the balance, not from items: 25 given minus the 10-bit price leaves
        // coins=15. The held diamond, itself worth 10, is still in the inventory.
        assertTrue(output.contains("Player coins=15") && output.contains("minecraft:diamond x1"), output);
    }

    @Test
    void currencyPickerListsOnlySystemsAndFiltersByTypedQuery(@TempDir Path dir) throws Exception {
        String output = run(dir, SYSTEM_PAYMENT + """
                screen
                click Search currencies
                type SHE
                screen
                click Select
                screen""");

        // Splitting on the "[screen] " marker leaves the text before the first dump in screens[0].
        // That makes screens[1] the unfiltered list, screens[2] the list after typing SHE, and
        // screens[3] the payment tab after Select.
        String[] screens = output.split("\\[screen\\] ");
        String all = screens[1], filtered = screens[2];
        assertTrue(all.contains("EditorCurrencyPickerScreen") && all.contains("\"Coins\"") && all.contains("\"Shells\""), output);
        assertFalse(all.contains("\"Gems\""), output);
        // The upper-case query SHE still finds "Shells" and drops "Coins".
        assertTrue(filtered.contains("\"Shells\"") && !filtered.contains("\"Coins\""), output);
        assertTrue(screens[3].contains("\"itemCurrencyId\" at") && screens[3].contains("value \"shells\""), output);
    }
}
