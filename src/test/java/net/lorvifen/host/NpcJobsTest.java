/*
 * Each test plays a player session on the host: it writes JSON under config/lorvifen_rpg_maker,
 * feeds HostSession a script of input lines, and then checks the printed transcript or the files
 * that were saved. Assertions cut the transcript at the echoed "> command" lines with indexOf and
 * lastIndexOf, so each check looks only at the output of a chosen stretch of steps. The
 * ModelEntity and playani helpers run in the host's class loader while the session is live, and
 * they read client-side entity state that the transcript does not show.
 */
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

/** The NPC jobs on the host: banker, the NPC hub, dialogue, NPC basic editor and teleporter. */
class NpcJobsTest {
    /**
     * Holding this item before "use" or "use-on-entity" opens the editor screens; scripts hold
     * minecraft:air to talk to an NPC as a player, then hold this again to edit.
     */
    private static final String EDITOR = "hold lorvifen_rpg_maker:dialogue_editor";
    /**
     * The "gui" value bankgui matches the gui/bankgui.json file that the bank tests write next to
     * it.
     */
    private static final String BANK = "{\"type\":\"bank\",\"name\":\"Bank\",\"text\":\"Welcome\",\"gui\":\"bankgui\"}";
    /**
     * The deposit and withdraw buttons are clicked by their "Deposit" and "Withdraw" labels.
     */
    private static final String BANK_GUI = "{\"guiType\":\"dialogue\",\"elements\":[{\"type\":\"dialog\",\"x\":20,\"y\":20,\"w\":300,\"h\":100},"
            + "{\"type\":\"choice\",\"x\":20,\"y\":130,\"w\":300,\"h\":60},{\"type\":\"bank_deposit_button\",\"x\":20,\"y\":200,\"w\":100,\"h\":20},"
            + "{\"type\":\"bank_withdraw_button\",\"x\":130,\"y\":200,\"w\":100,\"h\":20}]}";
    /**
     * One category and one enabled destination, "spawn", at 0.5, 64, 0.5; the hub test looks for
     * the set's "towns" name on the screen.
     */
    private static final String TELEPORTERS = "{\"schemaVersion\":3,\"setId\":\"towns\",\"displayName\":\"Towns\",\"categories\":[{\"id\":\"towns\",\"name\":\"Towns\"}],"
            + "\"destinations\":[{\"id\":\"spawn\",\"enabled\":true,\"categoryId\":\"towns\",\"name\":\"Spawn\",\"target\":{\"x\":0.5,\"y\":64,\"z\":0.5}}]}";
    /**
     * The stat list is empty; the hub test needs only the file warrior.json and its "warrior"
     * name.
     */
    private static final String STATS = "{\"id\":\"warrior\",\"name\":\"Warrior\",\"stats\":[]}";
    /** start goes to "one"; its choice gives two apples, tags met_ann and goes to "two"; the vip choices are hidden. */
    private static final String DIALOGUE_SET = "{\"format\":\"lorvifen_rpg_maker.dialogue_set\",\"version\":1,\"setName\":\"ann_quest\",\"enabled\":true,\"current\":\"start\",\"nodes\":{"
            + "\"start\":{\"type\":\"start\",\"routes\":[{\"mode\":\"and\",\"actionType\":\"goto\",\"goto\":\"one\",\"conditions\":[]}],\"choice\":[]},"
            + "\"one\":{\"type\":\"general\",\"text\":\"Hello traveller, this is node one.\",\"choice\":["
            + "{\"label\":\"Tell me more\",\"conditions\":[],\"actions\":[{\"type\":\"item\",\"itemOp\":\"give\",\"itemId\":\"minecraft:apple\",\"count\":2},"
            + "{\"type\":\"tag\",\"key\":\"met_ann\",\"value\":\"met_ann\",\"op\":\"add\"},{\"type\":\"goto\",\"value\":\"two\"}]},"
            + "{\"label\":\"Secret door\",\"conditions\":[{\"type\":\"tag\",\"key\":\"vip\",\"op\":\"has\"}],\"actions\":[{\"type\":\"goto\",\"value\":\"two\"}]}]},"
            + "\"two\":{\"type\":\"general\",\"text\":\"This is node two.\",\"choice\":["
            + "{\"label\":\"Welcome back\",\"conditions\":[{\"type\":\"tag\",\"key\":\"met_ann\",\"op\":\"has\"}],\"actions\":[{\"type\":\"close\"}]},"
            + "{\"label\":\"VIP lounge\",\"conditions\":[{\"type\":\"tag\",\"key\":\"vip\",\"op\":\"has\"}],\"actions\":[{\"type\":\"close\"}]},"
            + "{\"label\":\"Bye\",\"conditions\":[],\"actions\":[{\"type\":\"close\"}]}]}}}";

    /** start goes to "hello", whose one choice takes the player to the NPC's bank. */
    private static final String BANK_TALK = "{\"format\":\"lorvifen_rpg_maker.dialogue_set\",\"version\":1,\"setName\":\"bank_talk\",\"enabled\":true,\"current\":\"start\",\"nodes\":{"
            + "\"start\":{\"type\":\"start\",\"routes\":[{\"mode\":\"and\",\"actionType\":\"goto\",\"goto\":\"hello\",\"conditions\":[]}],\"choice\":[]},"
            + "\"hello\":{\"type\":\"general\",\"text\":\"Need the bank?\",\"choice\":[{\"label\":\"Open bank\",\"conditions\":[],\"actions\":[{\"type\":\"go_bank\"}]}]}}}";

    private static void write(Path dir, String file, String text) throws Exception {
        // Paths are relative to the mod's config root; parents are created as needed, and an
        // existing file is overwritten.
        Path path = dir.resolve("config/lorvifen_rpg_maker").resolve(file);
        Files.createDirectories(path.getParent());
        Files.writeString(path, text);
    }

    /** The id of the first NPC spawned in a session: the server's player and the client's player are 1 and 2. */
    private static final int NPC_ID = 3;

    /** Clears a text field: the cursor to its end, then n backspaces. */
    private static List<String> clear(int n) {
        // Pressing End first makes the backspaces delete from the end, wherever the cursor was. n
        // must be at least the current text length: clear(3) empties "Ann", and larger counts such
        // as 20 cover longer defaults.
        List<String> lines = new ArrayList<>(List.of("press End"));
        lines.addAll(Collections.nCopies(n, "press Backspace"));
        return lines;
    }

    /**
     * Covers bank commands with a currency wallet: 10 gold is given, one unit is deposited (wallet
     * 9, bank 1), and it is withdrawn again (wallet 10, bank 0), before and after the NPC is
     * bound.
     */
    @Test
    void bankCommandsAndBankerDepositAndWithdraw(@TempDir Path dir) throws Exception {
        write(dir, "banks/main.json", BANK);
        write(dir, "gui/bankgui.json", BANK_GUI);
        // The /drm bank commands only hit Bob because he is the first NPC spawned in this session.
        int id = NPC_ID;
        String output = HostSession.run(dir, "/drm currency create gold Gold", "/drm currency give Player gold 10", "spawn-npc Bob",
                "/drm bank get " + id, "/drm bank set " + id + " nowhere",
                // Binding the bank through the apply target alone makes Bob a banker.
                EDITOR, "use-on-entity Bob", "click Bind Bank", "tick 2", "click main.json", "tick 2", "click Close", "/drm bank get " + id,
                "hold minecraft:air", "use-on-entity Bob", "tick 2", "screen",
                // A click on text still being typed only reveals it; then one unit goes in, and (the new view revealed) comes out again.
                "click Deposit", "click Deposit", "click Withdraw", "click Withdraw", "press Escape",
                EDITOR, "use-on-entity Bob", "click Unbind Bank", "tick 2", "click Close", "/drm bank get " + id,
                "/drm bank set " + id + " GLOBAL", "/drm bank clear " + id);

        assertTrue(output.contains("[host] spawned NPC Bob id " + id), output);
        // Before any binding, the banker query reports enabled=false with the GLOBAL mode.
        assertTrue(output.contains("[drm] banker: entityId=" + id + " enabled=false mode=GLOBAL"), output);
        assertTrue(output.contains("[drm] invalid bank mode: nowhere (use GLOBAL or PER_BANKER)"), output);
        assertTrue(output.contains("[drm] banker: entityId=" + id + " enabled=true mode=GLOBAL"), output);
        assertTrue(output.contains("DialogueRuntimeScreen") && output.contains("\"Deposit\"") && output.contains("\"Withdraw\""), output);
        assertTrue(output.contains("[system] bank deposit complete. wallet=9 bank=1"), output);
        assertTrue(output.contains("[system] bank withdraw complete. wallet=10 bank=0"), output);
        // The search starts at Unbind Bank because an identical enabled=false line was already
        // printed before the bind.
        String unbound = output.substring(output.indexOf("> click Unbind Bank"));
        assertTrue(unbound.contains("[drm] banker: entityId=" + id + " enabled=false mode=GLOBAL"), unbound);
        assertTrue(output.contains("[drm] banker set: entityId=" + id + " mode=GLOBAL"), output);
        assertTrue(output.contains("[drm] banker cleared: entityId=" + id), output);
    }

    @Test
    void dialogueChoiceGoBankOpensTheBankAndDeposits(@TempDir Path dir) throws Exception {
        // Same setup as the banker test, plus a dialogue set whose only choice is a go_bank
        // action.
        write(dir, "banks/main.json", BANK);
        write(dir, "gui/bankgui.json", BANK_GUI);
        write(dir, "dialogue_sets/bank_talk/dialogue_set.json", BANK_TALK);
        String output = HostSession.run(dir, "/drm currency create gold Gold", "/drm currency give Player gold 10", "spawn-npc Bob",
                EDITOR, "use-on-entity Bob", "click Bind Bank", "tick 2", "click main.json", "tick 2",
                "click Dialogue", "tick 2", "click Load", "tick 2", "click bank_talk", "click 656 480", "tick 2", "click Save", "tick 2", "press Escape",
                "hold minecraft:air", "use-on-entity Bob", "tick 2", "screen",
                // The first click only reveals the typed text; the second picks the choice, then one unit goes in.
                "click Open bank", "click Open bank", "tick 2", "screen", "click Deposit", "click Deposit");

        // The start offset skips the editor's use-on-entity, so this slice is the player's talk up
        // to the first Open bank click.
        String talk = output.substring(output.indexOf("> use-on-entity Bob", output.indexOf("hold minecraft:air")), output.indexOf("> click Open bank"));
        String bank = output.substring(output.indexOf("> click Open bank"));
        assertTrue(talk.contains("DialogueRuntimeScreen") && talk.contains("\"Open bank\""), talk);
        // The bank slice must show the bank name from banks/main.json and both buttons from
        // bankgui.json, which were reached through the dialogue and not by talking to a banker.
        assertTrue(bank.contains("\"Bank\"") && bank.contains("\"Deposit\"") && bank.contains("\"Withdraw\""), bank);
        assertTrue(bank.contains("[system] bank deposit complete. wallet=9 bank=1"), bank);
    }

    @Test
    void npcHubBindsAndUnbindsTeleporterStatSetAndBank(@TempDir Path dir) throws Exception {
        // Three files to pick from in the hub: a teleporter set, a stat set and a bank.
        write(dir, "banks/main.json", BANK);
        write(dir, "teleporters/towns.json", TELEPORTERS);
        write(dir, "stats/sets/warrior.json", STATS);
        String output = HostSession.run(dir, "spawn-npc Tom", EDITOR, "use-on-entity Tom", "screen",
                "click Apply teleporter set", "tick 2", "click towns.json", "tick 2",
                "click Apply stat set", "tick 2", "click warrior.json", "tick 2",
                "click Bind Bank", "tick 2", "click main.json", "tick 2", "screen",
                "click Unbind Teleporter", "tick 2", "click Unbind Stat Builder", "tick 2", "click Unbind Bank", "tick 2", "screen");

        // This slice runs from the last pick (the bank) up to the first unbind, so it shows all
        // three bindings at once.
        String bound = output.substring(output.indexOf("> click main.json"), output.indexOf("> click Unbind Teleporter"));
        // The last screen dump comes after all three unbinds, so none of the three names may
        // appear in it.
        String unbound = output.substring(output.lastIndexOf("> screen"));
        assertTrue(output.contains("NpcApplyTargetScreen") && output.contains("Apply UI - NPC #"), output);
        assertTrue(bound.contains("Binding applied.") && bound.contains("\"towns\"") && bound.contains("\"warrior\"") && bound.contains("\"main\""), bound);
        assertTrue(bound.contains("Unbind Teleporter") && bound.contains("Unbind Stat Builder") && bound.contains("Unbind Bank"), bound);
        assertTrue(unbound.contains("Binding removed."), unbound);
        assertFalse(unbound.contains("\"towns\"") || unbound.contains("\"warrior\"") || unbound.contains("\"main\""), unbound);
    }

    /**
     * Plays DIALOGUE_SET as a player after the editor has loaded and saved it onto Ann; it also
     * opens Bind Bank once, with no bank file present.
     */
    @Test
    void dialogueSavedToNpcPlaysChoicesActionsAndConditions(@TempDir Path dir) throws Exception {
        write(dir, "dialogue_sets/ann_quest/dialogue_set.json", DIALOGUE_SET);
        // No bank file yet: the Bind Bank list says it is empty once the server's reply is in.
        String output = HostSession.run(dir, "spawn-npc Ann", EDITOR, "use-on-entity Ann", "click Bind Bank", "tick 2", "screen", "press Escape",
                "click Dialogue", "tick 2", "click Load", "tick 2", "click ann_quest", "click 656 480", "tick 2", "click Save", "tick 2", "press Escape",
                "hold minecraft:air", "use-on-entity Ann", "tick 2", "screen",
                "click Tell me more", "click Tell me more", "tick 2", "screen", "inventory");

        assertTrue(output.contains("[chat] Dialogue set saved: ann_quest") && output.contains("Dialogue saved."), output);
        assertTrue(output.contains("Choose bank: Bank") && output.contains("\"No files\""), output);
        // From the player's use-on-entity, after switching to air, up to the first choice click:
        // node one as it is first shown.
        String one = output.substring(output.indexOf("> use-on-entity Ann", output.indexOf("hold minecraft:air")), output.indexOf("> click Tell me more"));
        String two = output.substring(output.lastIndexOf("> screen"));
        // The speaker line shows the NPC's name (the nodes have no title of their own).
        assertTrue(one.contains("DialogueRuntimeScreen") && one.contains("\"Ann\"") && one.contains("\"Tell me more\""), one);
        // Secret door needs the vip tag, which is never given, so the choice must be hidden.
        assertFalse(one.contains("Secret door"), one);
        // Welcome back is shown only because the choice's tag action added met_ann before the goto
        // to node two.
        assertTrue(two.contains("\"Welcome back\"") && two.contains("\"Bye\""), two);
        assertFalse(two.contains("VIP lounge"), two);
        assertTrue(two.contains("minecraft:apple x2"), two);
    }

    @Test
    void dialogueItemGiveDropsWhatTheFullInventoryCannotHold(@TempDir Path dir) throws Exception {
        // 40 stacks of stone for 36 slots, then 4 stacks taken back: the 4 dropped stacks are picked up again.
        write(dir, "dialogue_sets/giver/dialogue_set.json", "{\"format\":\"lorvifen_rpg_maker.dialogue_set\",\"version\":1,\"setName\":\"giver\",\"enabled\":true,\"current\":\"start\",\"nodes\":{"
                + "\"start\":{\"type\":\"start\",\"routes\":[{\"mode\":\"and\",\"actionType\":\"goto\",\"goto\":\"one\",\"conditions\":[]}],\"choice\":[]},"
                + "\"one\":{\"type\":\"general\",\"text\":\"Take these.\",\"choice\":[{\"label\":\"Give\",\"conditions\":[],\"actions\":["
                + "{\"type\":\"item\",\"itemId\":\"minecraft:stone\",\"count\":2560},{\"type\":\"item\",\"itemOp\":\"take\",\"itemId\":\"minecraft:stone\",\"count\":256},{\"type\":\"close\"}]}]}}}");
        // Two clicks on Give, as in the other dialogue tests, then five ticks before the inventory
        // is printed.
        String output = HostSession.run(dir, "spawn-npc Ann", EDITOR, "use-on-entity Ann", "click Dialogue", "tick 2", "click Load", "tick 2",
                "click giver", "click 656 480", "tick 2", "click Save", "tick 2", "press Escape",
                "hold minecraft:air", "use-on-entity Ann", "tick 2", "click Give", "click Give", "tick 5", "inventory");

        String inventory = output.substring(output.lastIndexOf("> inventory"));
        // Splitting with limit -1 keeps trailing empty pieces, so pieces minus one is the number
        // of matches: "a X b X" gives three pieces, two matches. 36 full stacks means every slot
        // is stone.
        assertTrue(inventory.split("minecraft:stone x64", -1).length - 1 == 36, inventory);
    }

    /** An advancement picked with a route's Find and a teleporter set picked for a choice action are kept and saved. */
    @Test
    void dialogueFlyoutPicksAdvancementAndTeleporterSet(@TempDir Path dir) throws Exception {
        // The start route's advancement action has no value and the choice's go_teleporter has no
        // set, so both pickers start empty; the set button first reads
        // default_teleporter_set.json.
        write(dir, "teleporters/towns.json", TELEPORTERS);
        write(dir, "dialogue_sets/picks/dialogue_set.json", "{\"format\":\"lorvifen_rpg_maker.dialogue_set\",\"version\":1,\"setName\":\"picks\",\"enabled\":true,\"current\":\"start\",\"nodes\":{"
                + "\"start\":{\"type\":\"start\",\"routes\":[{\"mode\":\"and\",\"actionType\":\"advancement\",\"conditions\":[]}],\"choice\":[]},"
                + "\"one\":{\"type\":\"general\",\"text\":\"Hi\",\"choice\":[{\"label\":\"Go\",\"conditions\":[],\"actions\":[{\"type\":\"go_teleporter\"}]}]}}}");
        String output = HostSession.run(dir, "spawn-npc Ann", EDITOR, "use-on-entity Ann", "click Dialogue", "tick 2", "click Load", "tick 2",
                "click picks", "click 656 480", "tick 2", "click Routes", "click Find", "click minecraft:adventure/root",
                "click 80 272", "click Choices", "click Choice actions", "click Teleporter: default_teleporter_set.json", "tick 2",
                "click towns.json", "screen", "click Save", "tick 2");

        // After picking towns.json, the choice action's button label must name the picked set.
        assertTrue(output.substring(output.lastIndexOf("> screen")).contains("\"Teleporter: towns.json\""), output);
        // The saved file is checked with ": " spacing, the format the save writes.
        String saved = Files.readString(dir.resolve("config/lorvifen_rpg_maker/dialogue_sets/picks/dialogue_set.json"));
        assertTrue(saved.contains("\"advancement\": \"minecraft:adventure/root\"") && saved.contains("\"teleporter\": \"towns.json\""), saved);
    }

    /** The Load list stays open on a game with no dialogue sets; the GUI search opened next still gets the GUI files. */
    @Test
    void dialogueEmptyLoadListDoesNotKeepAskingTheServer(@TempDir Path dir) throws Exception {
        // The Load list stays open for 20 ticks on a game with no dialogue sets; after Cancel, the
        // GUI search must still receive its file list.
        String output = HostSession.run(dir, "spawn-npc Ann", EDITOR, "use-on-entity Ann", "click Dialogue", "tick 2", "click Load", "tick 20",
                "click Cancel", "click GUI", "click Search", "tick 2", "screen");

        String search = output.substring(output.lastIndexOf("> screen"));
        // default_popup_gui.json is listed even though the test wrote no GUI file.
        assertTrue(search.contains("Search GUI JSON") && search.contains("\"default_popup_gui.json\""), search);
    }

    @Test
    void npcBasicEditorSavesNameAndHitboxAndClonesTheNpc(@TempDir Path dir) throws Exception {
        // clear(3) below empties "Ann" before "Annabel" is typed, and four backspaces empty the
        // current hitbox width text.
        List<String> lines = new ArrayList<>(List.of("spawn-npc Ann", EDITOR, "use-on-entity Ann", "click NPC Basic", "tick 2", "click display.name"));
        lines.addAll(clear(3));
        lines.addAll(List.of("type Annabel", "click display.hitboxWidth"));
        lines.addAll(clear(4));
        lines.addAll(List.of("type 1.25", "click Save", "tick 2", "click Clone", "tick 2", "press Escape",
                // Read back: the NPC now answers to its new name, and the editor shows what the server holds.
                "use-on-entity Annabel", "tick 2", "screen",
                // The Modded Entity renderer lists entity types for the NPC the client level holds.
                "click Model", "click Renderer: CustomNPCs", "click Modded Entity", "tick 2", "screen", "press Escape",
                // The Core's block target is where a clone is summoned.
                "use-on-block 5 63 5", "use", "click GUI maker", "click Spawn clone", "tick 2", "press Enter", "tick 2", "screen"));
        // The list is turned into an array to match run's varargs.
        String output = HostSession.run(dir, lines.toArray(String[]::new));

        assertTrue(output.contains("NPC basic settings saved."), output);
        assertTrue(output.contains("CustomNPCs clone saved: Annabel_clone / tab 1"), output);
        // The read-back screen comes from reopening the editor on the renamed NPC, before the
        // Model steps.
        String readBack = output.substring(output.indexOf("> use-on-entity Annabel"), output.indexOf("> click Model"));
        assertTrue(readBack.contains("\"display.name\"") && readBack.contains("value \"Annabel\"") && readBack.contains("value \"1.25\""), readBack);
        // This message would mean the client could not find the target NPC for the editor.
        assertFalse(output.contains("Target NPC is not visible on this client."), output);
        String model = output.substring(output.indexOf("> click Modded Entity"), output.indexOf("> use-on-block"));
        assertTrue(model.contains("Choose modded entity model"), model);
        // The clone slice starts at the Enter that confirms the summon, so it shows the summoned
        // clone's reply and the editor screen it opens.
        String clone = output.substring(output.indexOf("> press Enter"));
        assertTrue(clone.contains("CustomNPCs clone summoned: Annabel_clone / tab 1"), clone);
        assertTrue(clone.contains("NpcBasicEditorScreen") && clone.contains("value \"Annabel\"") && clone.contains("value \"1.25\""), clone);
    }

    @Test
    void teleporterEditorSetMovesThePlayerAfterTheFade(@TempDir Path dir) throws Exception {
        // Builds a new set: a second destination named Far at x 100.5, saved as towns through Save
        // As, then applied to Tom and used as a player.
        List<String> lines = new ArrayList<>(List.of(EDITOR, "use", "click editorSearch", "type Teleporter", "click Teleporter",
                "click Create new teleporter", "click Destinations", "click Add destination", "click destination.name"));
        // Twenty backspaces empty the new destination's name and three empty its x field.
        lines.addAll(clear(20));
        lines.addAll(List.of("type Far", "click destination.x"));
        lines.addAll(clear(3));
        // The Save button of the top bar opens Save As for a new set.
        lines.addAll(List.of("type 100.5", "click 156 26", "click save_as.name"));
        lines.addAll(clear(20));
        lines.addAll(List.of("type towns", "click Save", "tick 2", "press Escape", "tick 2",
                "spawn-npc Tom", EDITOR, "use-on-entity Tom", "click Apply teleporter set", "tick 2", "click towns.json", "tick 2", "screen", "click Close",
                "hold minecraft:air", "use-on-entity Tom", "tick 2", "screen", "click Far", "click Travel", "tick 5", "screen", "where", "tick 40", "where"));
        String output = HostSession.run(dir, lines.toArray(String[]::new));

        // The set is saved under the teleporter_set kind, which lands in teleporters/towns.json.
        assertTrue(output.contains("[system] server JSON saved: teleporter_set/towns.json"), output);
        String saved = Files.readString(dir.resolve("config/lorvifen_rpg_maker/teleporters/towns.json"));
        assertTrue(saved.contains("\"name\": \"Spawn\"") && saved.contains("\"name\": \"Far\"") && saved.contains("\"x\": 100.5"), saved);
        assertTrue(output.contains("TeleporterRuntimeScreen") && output.contains("\"Far\""), output);
        String travel = output.substring(output.indexOf("> click Travel"));
        assertTrue(travel.contains("TeleporterFadeScreen"), travel);
        // Both forms accept the player standing at x 100.5 at the last where. The first allows
        // other output before it and checks that only the stop line follows; the second requires
        // it to come straight after tick 40.
        assertTrue(travel.endsWith("[where] 100.5 64.0 0.5\n[host] stopped\n") || travel.contains("> tick 40\n> where\n[where] 100.5 64.0 0.5"), travel);
    }

    /** A destination search that hides the selected destination shows the new selection's name, and the next sync keeps both names. */
    @Test
    void teleporterDestinationSearchKeepsTheNewlySelectedName(@TempDir Path dir) throws Exception {
        // The destination search is typed while the newly added destination is selected, then a
        // second destination is added and the screen is printed again.
        String output = HostSession.run(dir, EDITOR, "use", "click editorSearch", "type Teleporter", "click Teleporter",
                "click Create new teleporter", "click Destinations", "click Add destination", "click destination.search", "type Spawn",
                "screen", "click Add destination", "screen");

        // The end marker has "\n> screen" after it, which matches the second Add destination and
        // not the first, since a search step follows the first.
        String searched = output.substring(output.indexOf("> type Spawn"), output.indexOf("> click Add destination\n> screen"));
        assertTrue(searched.contains("\"destination.name\" at 592,180 344x20 value \"Spawn\""), searched);
        assertTrue(output.substring(output.lastIndexOf("> screen")).contains("text 246,200 \"Spawn\""), output);
    }

    /** On a fresh game "Use default teleporter" opens the bundled set, which saves and then works at an NPC. */
    @Test
    void defaultTeleporterSetOpensSavesAndTravelsAtAnNpc(@TempDir Path dir) throws Exception {
        // Uses the set the editor installs on a fresh game, saves it with the top bar's Save,
        // binds it to Tom and travels to its Spawn destination.
        String output = HostSession.run(dir, EDITOR, "use", "click editorSearch", "type Teleporter", "click Teleporter",
                "click Use default teleporter", "tick 2", "screen", "click 156 26", "tick 2", "press Escape", "tick 2",
                "spawn-npc Tom", EDITOR, "use-on-entity Tom", "click Apply teleporter set", "tick 2", "click default_teleporter_set.json", "tick 2",
                "click Close", "hold minecraft:air", "use-on-entity Tom", "tick 2", "screen", "click Spawn", "click Travel", "tick 5", "screen");

        // The slice covers only the editor's response to Use default teleporter, before the save
        // click.
        String opened = output.substring(output.indexOf("> click Use default teleporter"), output.indexOf("> click 156 26"));
        assertTrue(opened.contains("Loaded default_teleporter_set.json") && opened.contains("\"Towns\""), opened);
        assertTrue(output.contains("[system] server JSON saved: teleporter_set/default_teleporter_set.json"), output);
        assertTrue(output.contains("TeleporterRuntimeScreen") && output.contains("\"Spawn\""), output);
        assertTrue(output.substring(output.indexOf("> click Travel")).contains("TeleporterFadeScreen"), output);
    }

    /** When the default set cannot be loaded, "Use default teleporter" still builds the editor and says why. */
    @Test
    void defaultTeleporterThatFailsToLoadStillBuildsTheEditor(@TempDir Path dir) throws Exception {
        // A folder in the way: the installer cannot write the default set, so it cannot be loaded.
        Files.createDirectories(dir.resolve("config/lorvifen_rpg_maker/teleporters/default_teleporter_set.json/in_the_way"));
        // Only the editor's first screen is printed; no save is attempted.
        String output = HostSession.run(dir, EDITOR, "use", "click editorSearch", "type Teleporter", "click Teleporter",
                "click Use default teleporter", "tick 2", "screen");

        String opened = output.substring(output.indexOf("> screen"));
        // The status text names the missing set, and the set's display name field still shows that
        // the editor was built.
        assertTrue(opened.contains("\"Load failed not found: teleporter_set/default_teleporter_set.json\"")
                && opened.contains("widget EditorTextField \"set.displayName\""), opened);
    }

    /** A vanilla mob typed as the Modded Entity model: the clip Find lists its animations, and /drm playani starts that mob's animation state on the client's model entity. */
    @Test
    void playaniStartsTheAnimationStateOfAModdedEntityModel(@TempDir Path dir) throws Exception {
        // The bridge messages checked below go to System.err, so the test captures it here and
        // restores it in the finally block.
        java.io.ByteArrayOutputStream err = new java.io.ByteArrayOutputStream();
        java.io.PrintStream previous = System.err;
        System.setErr(new java.io.PrintStream(err, true, java.nio.charset.StandardCharsets.UTF_8));
        // Filled during the run by the Runnables in the steps, each taking a snapshot of the
        // camel's animation states.
        List<String> states = new ArrayList<>();
        String output;
        try {
            // runSteps is needed because the steps include Runnables and playani objects, which
            // run takes as plain strings.
            output = HostSession.runSteps(dir, "spawn-npc Ann", EDITOR, "use-on-entity Ann", "click NPC Basic", "tick 2", "click Model",
                    "click Renderer: CustomNPCs", "click Modded Entity", "tick 2", "click Close", "click Model",
                    "click display.modelRenderer.model", "type minecraft:camel",
                    "click 720 258", "screen", "click Close", // the clip Find lists the mob's animations
                    // Save applies the typed entity type.
                    "click Save", "tick 2",
                    playani("dash"), "tick 3", (Runnable) () -> states.add(ModelEntity.call("started")), playani("gallop"), "tick 3",
                    // An unknown entity type is not applied: the NPC is still drawn as the camel.
                    "click display.modelRenderer.model", "press End", String.join("\n", java.util.Collections.nCopies(15, "press Backspace")),
                    "type minecraft:no_such_mob", "click Save", "tick 2",
                    (Runnable) () -> states.add(ModelEntity.call("started")));
        } finally {
            System.setErr(previous);
        }

        // The slice starts at the Clips heading that the clip Find printed, so only the listed
        // clip names are checked.
        String clips = output.substring(output.indexOf("\"Clips\""));
        assertTrue(clips.contains("\"dash\"") && clips.contains("\"idle\"") && clips.contains("\"sit\""), clips);
        // Both snapshots are the same: dash started and nothing else. gallop has no bridge and
        // changes nothing, and the second snapshot can only be read because started() can still
        // cast the drawn entity to Camel after the unknown type was saved.
        assertTrue(states.equals(List.of("idle=false sit=false dash=true", "idle=false sit=false dash=true")), states.toString());
        String log = err.toString(java.nio.charset.StandardCharsets.UTF_8);
        // The unmatched clip is logged with the entity class and animation name.
        assertTrue(log.contains("No native bridge matched entityClass=net.minecraft.world.entity.animal.camel.Camel animation=gallop"), log);
        // dash is handled by the bridge, so it is never logged as unmatched.
        assertFalse(log.contains("animation=dash"), log);
    }

    /** The playani command line for the spawned NPC, made when the host reads it. */
    private static Object playani(String clip) {
        // toString runs only when HostSession's stream takes this step, so the UUID lookup happens
        // after the NPC exists on the client. Building the string when the list is made would run
        // before spawn-npc.
        return new Object() {
            @Override
            public String toString() {
                return "/drm playani entity " + ModelEntity.call("npc") + " " + clip;
            }
        };
    }

    /** The client's copy of the NPC and the entity it is drawn as, read inside the host's loader. */
    public static final class ModelEntity {
        public static String npc() {
            // The client copy's UUID is used in the playani command line.
            return clientNpc().getUUID().toString();
        }

        public static String started() {
            // started() reads the entity that the NPC's model data draws it as; the cast fails if
            // that entity is not a camel.
            noppes.npcs.entity.EntityCustomNpc npc = clientNpc();
            net.minecraft.world.entity.animal.camel.Camel camel = (net.minecraft.world.entity.animal.camel.Camel) npc.modelData.getEntity(npc);
            return "idle=" + camel.idleAnimationState.isStarted() + " sit=" + camel.sitAnimationState.isStarted()
                    + " dash=" + camel.dashAnimationState.isStarted();
        }

        private static noppes.npcs.entity.EntityCustomNpc clientNpc() {
            // The first EntityCustomNpc in the client level's render list is taken, so a session
            // with several NPCs gets whichever one comes first.
            for (net.minecraft.world.entity.Entity entity : net.minecraft.client.Minecraft.getInstance().level.entitiesForRendering()) {
                if (entity instanceof noppes.npcs.entity.EntityCustomNpc npc) return npc;
            }
            throw new IllegalStateException("the client level holds no NPC");
        }

        static String call(String method) {
            try {
                // The class is loaded through Main.loader() so that Minecraft.getInstance() and
                // the CustomNPCs classes are the running host's. The method called must be public,
                // static, take no arguments and return a String.
                return (String) Class.forName(ModelEntity.class.getName(), true, Main.loader()).getMethod(method).invoke(null);
            } catch (ReflectiveOperationException | java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
