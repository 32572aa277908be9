package net.lorvifen.host;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** HUD maker jobs on the host: a vanilla replacement hides its bar, switching the active HUD set reaches the player, health lost shows, and a currency gain flashes. */
class HudJobsTest {
    /** A VANILLA_REPLACEMENT definition for HEALTH, saved through the server JSON channel, is drawn and hides the vanilla health bar. */
    @Test
    void vanillaReplacementHidesItsVanillaBar(@TempDir Path dir) throws Exception {
        String definition = "{\"id\":\"hp\",\"name\":\"HP\",\"mode\":\"VANILLA_REPLACEMENT\",\"replaceVanilla\":\"HEALTH\",\"enabled\":true,"
                + "\"elements\":[{\"id\":\"hp_text\",\"type\":\"TEXT\",\"transform\":{\"x\":20,\"y\":30,\"width\":80,\"height\":10},\"renderer\":{\"text\":\"My HP\"}}]}";
        String output = run(dir, "hud", "hud_definition", "vanilla/health_bar.json", definition, "tick 2", "wait 1100", "hud", "wait 300", "hud");

        assertTrue(output.contains("[system] server JSON saved: hud_definition/vanilla/health_bar.json"), output);
        assertTrue(output.contains("[hud]\n  vanilla bars: player_health armor_level food_level air_level"), output);
        String last = output.substring(output.lastIndexOf("[hud]"));
        assertTrue(last.contains("text 20,30 \"My HP\"") && last.contains("  vanilla bars: armor_level food_level air_level\n"), last);
    }

    /** Saving hud/active_set.json through the server JSON channel pushes the newly active set to the player's HUD. */
    @Test
    void switchingActiveHudSetPushesNewSet(@TempDir Path dir) throws Exception {
        Path hud = dir.resolve("config/lorvifen_rpg_maker/hud");
        Files.createDirectories(hud.resolve("sets"));
        Files.writeString(hud.resolve("active_set.json"), "{\"activeSet\":\"a_hud\"}");
        for (String set : List.of("a", "b")) {
            Files.writeString(hud.resolve("sets/" + set + "_hud.json"), "{\"guiType\":\"currency_hud\",\"elements\":[{\"id\":\"rank\",\"type\":\"custom_npcs_storeddata\","
                    + "\"text\":\"Set " + set + "\",\"x\":10,\"y\":10,\"w\":80,\"h\":12,\"binding\":{\"type\":\"CUSTOM_NPCS_STOREDDATA\",\"params\":{\"key\":\"rank\"}}}]}");
        }
        String output = run(dir, "hud", "hud_active_set", "active_set.json", "{\"activeSet\":\"b_hud\"}", "tick 2", "hud");

        assertTrue(output.contains("[system] server JSON saved: hud_active_set/active_set.json"), output);
        assertTrue(output.contains("> hud\n[hud]\n  text 12,12 \"Set a --\""), output);
        String last = output.substring(output.lastIndexOf("[hud]"));
        assertTrue(last.contains("text 12,12 \"Set b --\"") && !last.contains("Set a"), last);
    }

    /** A Health element shows the health the server's player lost. */
    @Test
    void healthElementShowsHealthLostOnTheServer(@TempDir Path dir) throws Exception {
        Path hud = dir.resolve("config/lorvifen_rpg_maker/hud");
        Files.createDirectories(hud.resolve("sets"));
        Files.writeString(hud.resolve("active_set.json"), "{\"activeSet\":\"hp_hud\"}");
        Files.writeString(hud.resolve("sets/hp_hud.json"), "{\"guiType\":\"currency_hud\",\"elements\":[{\"id\":\"hp\",\"type\":\"player_health\",\"x\":10,\"y\":10,\"w\":80,\"h\":12}]}");
        String output = HostSession.run(dir, "hud", "hurt 5", "hud");

        assertTrue(output.contains("> hud\n[hud]\n  text 12,12 \"HP 20/20\""), output);
        assertTrue(output.substring(output.lastIndexOf("[hud]")).contains("text 12,12 \"HP 15/20\""), output);
    }

    /** A currency gain of 15000 flashes on the HUD's currency list as thousands. */
    @Test
    void currencyGainFlashesInThousands(@TempDir Path dir) throws Exception {
        Path root = dir.resolve("config/lorvifen_rpg_maker");
        Files.createDirectories(root.resolve("hud/sets"));
        Files.createDirectories(root.resolve("currency/definitions"));
        Files.writeString(root.resolve("hud/sets/hud_components.json"),
                "{\"guiType\":\"currency_hud\",\"elements\":[{\"id\":\"wallet\",\"type\":\"currency_list\",\"x\":10,\"y\":10,\"w\":200,\"h\":60}]}");
        Files.writeString(root.resolve("currency/definitions/coins.json"), "{\"type\":\"currency\",\"id\":\"coins\",\"name\":\"Coins\",\"enabled\":true}");
        String output = HostSession.run(dir, "/drm currency give Player coins 15000", "tick 2", "hud");

        assertTrue(output.contains("text 79,18 \"15k\"\n  text 79,8 \"+15k\""), output);
    }

    /** Runs the host with the line before, then the player's editor saving kind/path/json on the JSON channel, then the lines after. */
    private static String run(Path dir, String before, String kind, String path, String json, String... after) throws Exception {
        List<Object> steps = new ArrayList<>(List.of(before, (Runnable) () -> HostSession.saveServerJson(kind, path, json)));
        steps.addAll(List.of(after));
        return HostSession.runSteps(dir, steps.toArray());
    }
}
