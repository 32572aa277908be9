package net.lorvifen.host;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The faction editor saves its states, the overview key shows the faction's state, a later save refreshes it. */
class FactionJobsTest {
    @Test
    void editorSavesStatesAndTheOverviewShowsAndRefreshesThem(@TempDir Path dir) throws Exception {
        Path config = dir.resolve("config/lorvifen_rpg_maker");
        Files.createDirectories(config.resolve("settings"));
        Files.writeString(config.resolve("settings/keybinds.json"), "{\"openFactions\":true}");
        Path settings = config.resolve("factions/settings.json");
        // Manage tab: add a faction (default 700, neutral 600, friendly 800) and apply it to CustomNPCs; Statuses: all visible; save.
        String editor = lines("hold lorvifen_rpg_maker:dialogue_editor", "use", "click Faction", "click Open", "click Manage", "click Add",
                "click 850 228", "press Backspace", "type 700", "click 700 278", "press Backspace", "type 600",
                "click 850 278", "press Backspace", "type 800", "click 240 26", "click Statuses", "click 450 222", "click 156 26",
                "press Escape", "press Escape", "key key.lorvifen_rpg_maker.open_factions", "tick 2", "screen");
        // With the overview open, the settings are saved again (the editor's save request) with the neutral state renamed.
        Runnable resave = () -> {
            try {
                HostSession.saveServerJson("faction_settings", "settings.json", Files.readString(settings).replaceFirst("\"Neutral\"", "\"Trusted\""));
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        };
        String output = HostSession.runSteps(dir, editor, resave, "tick 2", "screen");

        assertTrue(output.contains("[system] server JSON saved: faction_settings/settings.json"), output);
        assertTrue(Files.readString(settings).contains("\"visibilityMode\": \"all_visible\""), Files.readString(settings));
        String opened = output.substring(output.indexOf("> key key.lorvifen_rpg_maker.open_factions"));
        assertTrue(opened.contains("FactionOverviewScreen") && opened.contains("\"New faction 1\"") && opened.contains("\"Points 700\"")
                && opened.contains("\"Next: Friendly in 100 points\""), opened);
        String refreshed = opened.substring(opened.indexOf("> tick 2", opened.indexOf("> screen")));
        assertTrue(refreshed.contains("\"Trusted\"") && refreshed.contains("\"Points 700\""), refreshed);
    }

    /** Save in an editor whose settings failed to load leaves the server's settings file as it was. */
    @Test
    void saveAfterAFailedLoadKeepsTheSettingsFile(@TempDir Path dir) throws Exception {
        Path settings = dir.resolve("config/lorvifen_rpg_maker/factions/settings.json");
        Files.createDirectories(settings.getParent());
        Files.writeString(settings, "{\"revision\": 3, \"states\": [");
        String output = HostSession.run(dir, "hold lorvifen_rpg_maker:dialogue_editor", "use", "click Faction", "click Open", "click 156 26", "tick 2");

        assertTrue(output.contains("Faction settings JSON is invalid."), output);
        assertTrue(Files.readString(settings).equals("{\"revision\": 3, \"states\": ["), Files.readString(settings));
    }

    private static String lines(String... lines) {
        return String.join("\n", lines);
    }
}
