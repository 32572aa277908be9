/*
 * Runs host sessions through HostSession.run and checks what the core commands and screens do. The
 * evidence is the session's printed output, including screen, HUD and inventory dumps, and the
 * JSON files saved under the config root. Fixture files are written into the temporary game
 * directory before a session starts, and read back after it ends. STAT_SET defines one stat,
 * "might", with a maximum of 10 and a base cost of 5 gold. KEYS_ON switches on the key bindings
 * for the admin panel and the stat screen.
 */
package net.lorvifen.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The core jobs on the host: start, /drm, currencies, stats, items, the admin panel and the config screens. */
class CoreJobsTest {
    /**
     * A stat set "hero" with one stat "might", capped at 10. Its cost uses the currency provider
     * with currency "gold" and base 5.
     */
    private static final String STAT_SET = "{\"id\":\"hero\",\"name\":\"Hero Stats\",\"stats\":[{\"id\":\"might\",\"name\":\"Might\",\"max\":10,"
            + "\"cost\":{\"provider\":\"currency\",\"currencyId\":\"gold\",\"base\":5}}]}";
    /**
     * Keybind settings that switch on both the admin key and the stats key, which the key lines in
     * the tests use.
     */
    private static final String KEYS_ON = "{\"openAdmin\":true,\"openStats\":true}";

    /**
     * Creates any missing folders under the config root and returns the path written.
     */
    private static Path write(Path dir, String file, String text) throws Exception {
        Path path = dir.resolve("config/lorvifen_rpg_maker").resolve(file);
        Files.createDirectories(path.getParent());
        return Files.writeString(path, text);
    }

    private static String read(Path dir, String file) throws Exception {
        return Files.readString(dir.resolve("config/lorvifen_rpg_maker").resolve(file));
    }

    @Test
    void startRunsEveryPartWithoutFailure(@TempDir Path dir) throws Exception {
        // Sends a key name that is not registered. The run must still finish with "failed" nowhere
        // in the output.
        String output = HostSession.run(dir, "key no.such.key");

        assertFalse(output.contains("failed"), output);
        assertTrue(output.contains("[host] Player joined the game (operator)"), output);
        // The client bootstrap registered its key mappings.
        assertTrue(output.contains("key.lorvifen_rpg_maker.open_stats") && output.contains("key.lorvifen_rpg_maker.open_admin"), output);
    }

    @Test
    void drmReloadLoadsSavedStatSets(@TempDir Path dir) throws Exception {
        write(dir, "stats/sets/hero.json", STAT_SET);
        // Reload runs on a file written before start, and the summary must count one stat set.
        String output = HostSession.run(dir, "/drm reload");

        assertTrue(output.contains("[drm] reload complete.") && output.contains("stats=1/0"), output);
    }

    @Test
    void currencyCommandsChangeDefinitionAndBalance(@TempDir Path dir) throws Exception {
        // Balance trace: give 100 and take 30 leaves 70. Set 7, then take 8 is more than the
        // balance, so it is refused and the second get still reports 7. Reload and list must then
        // show the renamed definition.
        String output = HostSession.run(dir, "/drm currency create gold Gold",
                "/drm currency set-name gold Shiny Gold", "/drm currency set-item-icon gold minecraft:gold_ingot",
                "/drm currency set-format gold {amount} G", "/drm currency set-death-rule gold LOSE 25",
                "/drm currency give Player gold 100", "/drm currency take Player gold 30", "/drm currency get Player gold",
                "/drm currency set Player gold 7", "/drm currency take Player gold 8", "/drm currency get Player gold",
                "/drm currency reload", "/drm currency list");

        assertTrue(output.contains("[drm] currency set-item-icon complete: gold"), output);
        assertTrue(output.contains("[drm] currency balance: Player gold=70"), output);
        // This is the take of 8 from a balance of 7.
        assertTrue(output.contains("[drm] insufficient balance: Player gold"), output);
        assertTrue(output.contains("[drm] currency balance: Player gold=7"), output);
        assertTrue(output.contains("currency reload complete. loaded=1 errors=0") && output.contains("gold(Shiny Gold)"), output);
        // The saved definition must carry the icon, the format, the death rule and the loss
        // percentage as they were set.
        String json = read(dir, "currency/definitions/gold.json");
        assertTrue(json.contains("\"itemIcon\": \"minecraft:gold_ingot\"") && json.contains("\"displayFormat\": \"{amount} G\"")
                && json.contains("\"deathRule\": \"LOSE\"") && json.contains("\"deathLossPercent\": 25"), json);
    }

    @Test
    void emptyOrUnknownCurrencyIdIsRefused(@TempDir Path dir) throws Exception {
        // The double space leaves the currency id empty, and "silver" was never created, so both
        // give and set-name name an unknown id.
        String output = HostSession.run(dir, "/drm currency create  Gold", "/drm currency give Player silver 5",
                "/drm currency set-name silver Silver");

        // The empty id is echoed as nothing, so the message ends straight at the newline.
        assertTrue(output.contains("[drm] invalid currencyId: \n"), output);
        // Splitting with limit -1 keeps trailing pieces, so pieces minus one counts the matches;
        // exactly two commands must report silver.
        assertEquals(2, output.split("\\[drm] unknown currencyId: silver", -1).length - 1, output);
        // No file named from the empty id may be written.
        assertFalse(Files.exists(dir.resolve("config/lorvifen_rpg_maker/currency/definitions/.json")));
    }

    @Test
    void statCommandsAndScreenInvestPoints(@TempDir Path dir) throws Exception {
        write(dir, "stats/sets/hero.json", STAT_SET);
        write(dir, "settings/keybinds.json", KEYS_ON);
        // Gold trace: 12 given, and the first invest costs 5, leaving 7 with might at 1. Set 11 is
        // clamped to the maximum of 10, and set 1 goes back. Increase on the stat screen costs 5
        // more, leaving 2 gold and 2 points. The final invest needs 5 with only 2 left, so it
        // fails.
        String output = HostSession.run(dir, "/drm currency create gold Gold", "/drm currency give Player gold 12",
                "/drm stat invest Player might 1", "/drm stat set Player might 11", "/drm stat set Player might 1",
                "/drm stat open Player", "press Escape",
                "key key.lorvifen_rpg_maker.open_stats", "click Increase", "screen", "/drm stat get Player might",
                "/drm currency get Player gold", "/drm stat invest Player might 1");

        assertTrue(output.contains("[drm] stat invest complete: ok value=1 cost=5"), output);
        // Set 11 is above the maximum of 10, and the reported value is clamped to it.
        assertTrue(output.contains("[drm] stat set: Player might=10"), output);
        assertTrue(output.contains("[drm] opened stat allocation for Player"), output);
        assertTrue(output.contains("StatRuntimeScreen") && output.contains("\"Points  2 / 10\"")
                && output.contains("\"Cost 5  |  Balance 2  gold\"") && output.contains("\"Point added.\""), output);
        // Allocated and effective both equal 2, from the command invest plus the screen's
        // Increase.
        assertTrue(output.contains("[drm] stat Player might allocated=2 effective=2"), output);
        assertTrue(output.contains("[drm] stat invest failed: insufficient_currency"), output);
    }

    @Test
    void itemGiveCarriesDefinitionAndTooltip(@TempDir Path dir) throws Exception {
        // With a maximum stack size of 16, the two rings fit in one stack, shown as " x2".
        write(dir, "items/definitions/ruby_ring.json", "{\"id\":\"ruby_ring\",\"displayName\":\"Ruby Ring\",\"maxStackSize\":16,"
                + "\"lore\":[{\"text\":\"A warm red stone.\"}],\"statBonuses\":[{\"stat\":\"strength\",\"amount\":2}]}");
        // A weapon stacks to one, so three are given as three stacks.
        write(dir, "items/definitions/sword.json", "{\"id\":\"sword\",\"displayName\":\"Sword\",\"carrier\":\"weapon\",\"maxStackSize\":1}");
        // An item with a tooltip template: its tooltip draws the template's text and pair in place of the marker line.
        write(dir, "items/definitions/guild_badge.json", "{\"id\":\"guild_badge\",\"displayName\":\"Guild Badge\",\"tooltip\":{\"templateId\":\"guild\"}}");
        write(dir, "items/tooltip_templates/guild.json", "{\"id\":\"guild\",\"components\":[{\"type\":\"text\",\"text\":\"Crafted by the guild\"},"
                + "{\"type\":\"pair\",\"left\":\"Power\",\"right\":\"+5\"}]}");
        // The last give names an undefined item and passes no count; it must fail with the
        // unknown-definition message.
        String output = HostSession.run(dir, "/drm item give Player ruby_ring 2", "/drm item give Player sword 3", "/drm item give Player guild_badge 1", "inventory",
                "/drm item give Player nosuch");

        assertTrue(output.contains("[drm] gave DRM item ruby_ring x2 to Player"), output);
        // The inventory dump lists the name first, then the stat bonus line, then the lore.
        assertTrue(output.contains(" x2\n    \"Ruby Ring\"\n    \"strength: +2\"\n    \"A warm red stone.\""), output);
        // Counting with split shows three separate sword stacks of one each.
        assertEquals(3, output.split("lorvifen_rpg_maker:database_weapon x1\n    \"Sword\"", -1).length - 1, output);
        assertTrue(output.contains(" x1\n    \"Guild Badge\"\n    \"Crafted by the guild\"\n    \"Power\"\n    \"+5\""), output);
        assertTrue(output.contains("[drm] unknown DRM item definition: nosuch"), output);
    }

    @Test
    void adminPanelShowsPlayerAndMutatesBalance(@TempDir Path dir) throws Exception {
        write(dir, "settings/keybinds.json", KEYS_ON);
        // The panel is opened with the admin key, the currency page is selected, and Add is
        // clicked after a wait. The balance is then read back with /drm.
        String output = HostSession.run(dir, "/drm currency create gold Gold", "/drm currency give Player gold 50",
                "key key.lorvifen_rpg_maker.open_admin", "screen", "click Currency", "click Select filtered · 0",
                "wait 600", "click Add", "wait 200", "/drm currency get Player gold");

        assertTrue(output.contains("DrmAdminScreen") && output.contains("\"[o] Player\"") && output.contains("\"Available\""), output);
        // Gold goes from the 50 given by command to 100 after the panel's Add.
        assertTrue(output.contains("[drm] currency balance: Player gold=100"), output);
    }

    @Test
    void configAndDefaultConfigsScreensSave(@TempDir Path dir) throws Exception {
        // Clicking "Open stats" under Keybinds and saving writes the keybind file. Pressing that
        // key afterwards must open the stat screen. Then Default currency is set to Gold in
        // Default configs.
        String output = HostSession.run(dir, "mod-config lorvifen_rpg_maker", "click Keybinds", "click Open stats", "click Save",
                "screen", "click Close", "key key.lorvifen_rpg_maker.open_stats", "screen", "press Escape",
                "/drm currency create gold Gold", "hold lorvifen_rpg_maker:dialogue_editor", "use", "click Default configs",
                "click Default currency", "click Gold", "click Save");

        assertTrue(output.contains("\"Client keybind settings saved.\"") && output.contains("StatRuntimeScreen"), output);
        // The saved keybind file must now have openStats switched on.
        assertTrue(read(dir, "settings/keybinds.json").contains("\"openStats\": true"));
        assertTrue(output.contains("[system] server JSON saved: settings/defaults.json"), output);
        // A missing defaults.json is reported once, not requested again and again.
        assertTrue(output.split("not found: settings/defaults.json", -1).length <= 3, output);
        // The saved defaults must name "gold" as the default currency.
        assertTrue(read(dir, "settings/defaults.json").contains("\"defaultCurrencyId\": \"gold\""));
    }
}
