package net.lorvifen.host;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Editor jobs run from the host as a player would: the editor list, GUI/HUD maker, remnant messages, stat builder and item editor. */
class EditorJobsTest {
    private static final String EDITOR_ITEM = "hold lorvifen_rpg_maker:dialogue_editor";

    /** Each registered editor opens from the list the Dialogue Editor item opens in the air (one fresh game per editor). */
    @Test
    void editorListOpensEveryRegisteredEditor(@TempDir Path dir) throws Exception {
        String[][] editors = {
                {"Dialogue", "Create new dialogue", "DialogueEditorScreen"}, {"GUI maker", "Open", "GuiMakerScreen"},
                {"Tooltip maker", "Open", "TooltipMakerScreen"}, {"NPC shop", "Use default shop", "NpcShopEditorScreen"},
                {"Currency", "Create new currency", "CurrencyEditorScreen"}, {"HUD maker", "Open", "GuiMakerScreen"},
                {"Popup maker", "Open", "PopupMakerScreen"}, {"Scene maker", "Create new addon", "SceneMakerScreen"},
                {"Faction", "Open", "FactionEditorScreen"}, {"Quest", "Open", "QuestEditorScreen"},
                {"Teleporter", "Create new teleporter", "TeleporterEditorScreen"}, {"Bank", "Create new addon", "BankScreen"},
                {"Remnant msg", "Open", "RemnantMsgEditorScreen"}, {"Stat builder", "Open", "StatBuilderScreen"},
                {"Item editor", "Open", "ItemEditorScreen"}};
        for (int i = 0; i < editors.length; i++) {
            List<String> lines = new ArrayList<>(List.of(EDITOR_ITEM, "use"));
            // The last five rows sit below the list's viewport: the wheel brings them up first.
            if (i >= 10) lines.addAll(List.of("click 300 400", "scroll -10"));
            lines.addAll(List.of("click " + editors[i][0], "click " + editors[i][1], "screen"));
            String output = HostSession.run(dir.resolve("e" + i), lines.toArray(String[]::new));

            assertTrue(output.contains("[screen] net.lorvifen.gameeditor.client." + editors[i][2] + " "), editors[i][0] + "\n" + output);
            assertFalse(output.matches("(?s).*\\[host] \\S+ failed:.*") || output.contains("no widget"), editors[i][0] + "\n" + output);
        }
    }

    /** An added and moved dialog element is saved and drawn by the runtime dialogue; a HUD maker text element shows on the HUD. */
    @Test
    void guiMakerLayoutReachesDialogueAndHudMakerTextShowsOnHud(@TempDir Path dir) throws Exception {
        List<String> lines = new ArrayList<>(List.of(EDITOR_ITEM, "use", "click GUI maker", "click Open", "click + Dialog",
                "click 867 112", "press End", "press Backspace", "press Backspace", "press Backspace", "type 100", "press Enter",
                "click 867 134", "press End", "press Backspace", "press Backspace", "press Backspace", "type 40", "press Enter",
                "click Save", "click 566 338", "press Escape", "press Escape",
                "spawn-npc Bob", EDITOR_ITEM, "use-on-entity Bob", "click Dialogue", "click GUI", "click 544 230", "press End"));
        lines.addAll(Collections.nCopies(25, "press Backspace"));
        lines.addAll(List.of("type dialogue_gui_layout.json", "click 182 26", "click 520 229", "press End"));
        lines.addAll(Collections.nCopies(11, "press Backspace"));
        lines.addAll(List.of("type bob_set", "click 566 338", "press Escape", "hold minecraft:stone", "use-on-entity Bob", "screen", "press Escape",
                EDITOR_ITEM, "use", "click HUD maker", "click Open", "click 60 88", "scroll -10", "click + CNPC Storeddata",
                "click 867 200", "type Hello HUD", "press Enter", "click Save", "press Escape", "press Escape", "hud"));
        String output = HostSession.run(dir, lines.toArray(String[]::new));

        assertTrue(output.contains("server JSON saved: gui/dialogue_gui_layout.json"), output);
        String layout = Files.readString(dir.resolve("config/lorvifen_rpg_maker/gui/dialogue_gui_layout.json"));
        assertTrue(layout.matches("(?s).*\"type\": \"dialog\",\\s*\"w\": 160,\\s*\"h\": 48,\\s*\"x\": 100,\\s*\"y\": 40,.*"), layout);
        // The runtime dialogue draws the speaker and its text in the added box too (stage 100,40 at 1.2x plus padding).
        assertTrue(output.contains("DialogueRuntimeScreen") && output.matches("(?s).*text 1[23]\\d,[56]\\d \"Bob\"\\s+text 1[23]\\d,[5-9]\\d \"D.*"), output);
        assertTrue(output.contains("server JSON saved: currency_hud_layout/hud_components"), output);
        assertTrue(output.matches("(?s).*\\[hud]\\s+text \\d+,\\d+ \"Hello HUD.*"), output);
    }

    /** The setter places a marker on a block, its text is read by clicking the marker, and the world list shows and deletes it. */
    @Test
    void remnantMessagePlacedReadListedAndDeleted(@TempDir Path dir) throws Exception {
        String output = HostSession.run(dir, "hold lorvifen_rpg_maker:remnant_msg_setter", "use-on-block 2 63 0",
                "click Message", "type Hello traveler", "click Save",
                EDITOR_ITEM, "use-on-block 2 64 0", "screen", "press Escape",
                "hold lorvifen_rpg_maker:remnant_msg_setter", "use", "screen", "click Delete", "screen");

        assertTrue(output.contains("[system] remnant message saved."), output);
        assertTrue(output.matches("(?s).*RemnantMsgViewScreen.*\"Hello traveler\".*"), output);
        assertTrue(output.matches("(?s).*RemnantMsgWorldListScreen.*\"Position: 2, 64, 0 \\(up\\)\".*\"Hello traveler\".*"
                + "click Delete.*\"No remnant messages.\".*"), output);
        assertFalse(output.contains("failed"), output);
    }

    /** A message file picked in the load dialog that fails to load does not take the save of the message still open. */
    @Test
    void remnantMessageLoadFailureKeepsSavingToTheOpenFile(@TempDir Path dir) throws Exception {
        Path messages = dir.resolve("config/lorvifen_rpg_maker/remnant_msg/messages");
        Files.createDirectories(messages);
        Files.writeString(messages.resolve("alpha.json"), "{\"id\":\"alpha\",\"message\":\"Text alpha\"}");
        Files.writeString(messages.resolve("beta.json"), "{\"id\":\"beta\",\"message\":\"Text beta\"}");
        String output = HostSession.runSteps(dir, EDITOR_ITEM, "use", "click 300 400", "scroll -10", "click Remnant msg", "click Open",
                "click 130 26", "click alpha.json", "click 644 475", "click 130 26",
                (Runnable) () -> messages.resolve("beta.json").toFile().delete(), "click beta.json", "click 644 475", "click 156 26");

        assertTrue(output.contains("server JSON saved: remnant_msg/alpha.json"), output);
        assertFalse(Files.exists(messages.resolve("beta.json")), output);
    }

    /** The stat builder saves a set and makes it active; back in the list (Editors button) the item editor saves an item and its give test gives it. */
    @Test
    void statBuilderActivatesSetAndItemEditorGivesItem(@TempDir Path dir) throws Exception {
        String output = HostSession.run(dir, EDITOR_ITEM, "use", "click 300 400", "scroll -10", "click Stat builder", "click Open",
                "click 156 26", "click 476 26", "click 78 26", "click 300 400", "scroll -10", "click Item editor", "click Open",
                "click 156 26", "click 380 26", "inventory");

        Path root = dir.resolve("config/lorvifen_rpg_maker");
        assertTrue(output.contains("server JSON saved: stat_set/default_stats.json") && output.contains("Active set"), output);
        assertTrue(Files.readString(root.resolve("stats/active_set.json")).contains("\"activeSet\": \"default_stats\""));
        assertTrue(output.contains("server JSON saved: item_definition/training_sword.json") && output.contains("Test given"), output);
        assertTrue(Files.isRegularFile(root.resolve("items/definitions/training_sword.json")));
        assertTrue(output.matches("(?s).*slot \\d+ lorvifen_rpg_maker:database_weapon x1\\s+\"Training Sword\".*"), output);
        assertFalse(output.contains("unknown server JSON kind"), output);
    }

    /** A scaling entry takes its stat and then its attribute from the pickers and is saved with both. */
    @Test
    void itemEditorScalingKeepsStatWhenAttributeIsPicked(@TempDir Path dir) throws Exception {
        Path items = dir.resolve("config/lorvifen_rpg_maker/items/definitions");
        Files.createDirectories(items);
        Files.writeString(items.resolve("blade.json"), "{\"id\":\"blade\",\"displayName\":\"Blade\",\"statSet\":\"default_stats\"}");
        String output = HostSession.run(dir, EDITOR_ITEM, "use", "click 300 400", "scroll -10", "click Stat builder", "click Open",
                "click 156 26", "click 78 26", "click 300 400", "scroll -10", "click Item editor", "click Open", "click 130 26",
                "click blade.json", "click Attributes", "click 730 181", "click Strength", "click 730 211", "click minecraft:attack_speed", "click 156 26");

        assertTrue(output.contains("server JSON saved: item_definition/blade.json"), output);
        assertTrue(Files.readString(items.resolve("blade.json")).matches(
                "(?s).*\"scaling\": \\[\\s*\\{\\s*\"stat\": \"strength\",\\s*\"attribute\": \"minecraft:attack_speed\".*"), output);
    }

    /** After the Bank editor is opened from the list and closed, the Dialogue Editor item opens the list again, not the bank. */
    @Test
    void bankOpenedFromTheListIsNotReopenedByTheEditorItem(@TempDir Path dir) throws Exception {
        String output = HostSession.run(dir, EDITOR_ITEM, "use", "click 300 400", "scroll -10", "click Bank", "click Create new addon",
                "press Escape", "use", "screen");

        assertTrue(output.matches("(?s).*> screen\\s+\\[screen] net\\.lorvifen\\.gameeditor\\.client\\.EditorSelectScreen .*"), output);
    }

    /** On a fresh game the dialogue editor asks once for the missing settings/defaults.json, however often it rebuilds. */
    @Test
    void dialogueEditorAsksForMissingDefaultsOnce(@TempDir Path dir) throws Exception {
        String output = HostSession.run(dir, EDITOR_ITEM, "use", "click Dialogue", "click Create new dialogue", "click Create 6e157c",
                "click Text", "click Info", "click Text");

        assertTrue(output.split("server JSON load failed: not found: settings/defaults.json", -1).length == 2, output);
    }

    /** A Default configs GUI path box takes typing once clicked. */
    @Test
    void defaultConfigsPathBoxTakesTypingOnceClicked(@TempDir Path dir) throws Exception {
        String output = HostSession.run(dir, EDITOR_ITEM, "use", "click Default configs", "click shopGuiPath", "press End", "type _x", "screen");

        assertTrue(output.contains("widget EditBox \"shopGuiPath\" at 270,198 338x10 value \"default_shop_gui.json_x\""), output);
    }

    /** A new session's Default configs screen shows the default currency that defaults.json holds. */
    @Test
    void defaultConfigsShowTheStoredDefaultCurrency(@TempDir Path dir) throws Exception {
        Path root = dir.resolve("config/lorvifen_rpg_maker");
        Files.createDirectories(root.resolve("currency/definitions"));
        Files.writeString(root.resolve("currency/definitions/gems.json"),
                "{\"type\":\"currency\",\"id\":\"gems\",\"name\":\"Gems\",\"enabled\":true,\"itemIcon\":\"minecraft:emerald\"}");
        Files.createDirectories(root.resolve("settings"));
        Files.writeString(root.resolve("settings/defaults.json"), "{\"defaultCurrencyId\":\"gems\",\"currencyEnabled\":true}");
        String output = HostSession.run(dir, EDITOR_ITEM, "use", "click Default configs", "screen");

        assertTrue(output.contains("widget EditBox \"currencyIdView\" at 270,283 318x10 value \"gems\""), output);
    }
}
