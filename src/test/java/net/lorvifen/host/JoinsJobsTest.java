package net.lorvifen.host;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import net.lorvifen.gameeditor.dialogue.DialogueDocument;
import net.lorvifen.gameeditor.dialogue.DialogueStorage;
import net.lorvifen.gameeditor.runtime.DialogueRuleRuntime;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import noppes.npcs.CustomNpcs;
import noppes.npcs.api.NpcAPI;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs that rest on the joins (script bridges, HUD data providers, conditions, attack timelines, reload forms, stat costs), run on the host from the mod's start. */
class JoinsJobsTest {
    /** One host run serves every job below; steps given as Runnables set up what scripts or older saves would have. */
    private static String hostRun;

    @BeforeAll
    static void runHost(@TempDir Path dir) throws Exception {
        Path root = dir.resolve("config/lorvifen_rpg_maker");
        Files.createDirectories(root.resolve("settings"));
        // With reloading on trigger off, loads are served from the JSON cache until a reload.
        Files.writeString(root.resolve("settings/reload_policy.json"), "{\"reloadOnTrigger\":false,\"manualReloadCommand\":true}");
        Files.createDirectories(root.resolve("hud/sets"));
        Files.writeString(root.resolve("hud/active_set.json"), "{\"activeSet\":\"w_hud\"}");
        Files.writeString(root.resolve("hud/sets/w_hud.json"), "{\"guiType\":\"currency_hud\",\"elements\":[{\"id\":\"rank\",\"type\":\"custom_npcs_storeddata\","
                + "\"x\":10,\"y\":10,\"w\":80,\"h\":12,\"binding\":{\"type\":\"CUSTOM_NPCS_STOREDDATA\",\"params\":{\"key\":\"rank\",\"max\":\"10\"}}}]}");
        Path manifest = root.resolve("dialogue_sets/w_set/dialogue_set.json");
        Runnable state = () -> host("printState", "");
        hostRun = HostSession.runSteps(dir,
                (Runnable) () -> host("bindDialogueSource", manifest.toString()),
                (Runnable) () -> rewrite(manifest, "Default dialogue sample", "Reloaded dialogue sample"),
                state,
                "/drm dialogue reload nearby 8",
                state,
                "/drm dialogue reload all",
                "/drm currency create gold Gold",
                "spawn-npc Cara",
                (Runnable) () -> host("bindCommandDialogue", "drm currency give ${player} gold 5"),
                "hold minecraft:air",
                "use-on-entity Cara",
                "tick 2",
                "/drm currency get Player gold",
                "press Escape",
                (Runnable) () -> host("setLevel", "3"),
                "/drm stat invest Player strength 2",
                (Runnable) () -> host("setLevel", ""),
                "/drm stat invest Player strength 2",
                (Runnable) () -> host("printStoredDataConditions", "rank"),
                "hud",
                "tick 2",
                "hud",
                (Runnable) () -> host("attackWithTimedClip", ""),
                "tick 1",
                (Runnable) () -> host("printHurt", ""),
                "tick 1",
                (Runnable) () -> host("printHurt", ""),
                "tick 1",
                (Runnable) () -> host("printHurt", ""),
                "tick 1",
                (Runnable) () -> host("printHurt", ""));
    }

    @Test
    void scriptApisAreInCustomNpcsGlobalsAfterStart() throws Exception {
        Map<?, ?> globals = (Map<?, ?>) Class.forName("noppes.npcs.controllers.ScriptContainer", true, Main.loader())
                .getField("Data").get(null);
        for (String name : new String[] {"drmAnimation", "drmCombat", "drmHitbox", "drmPopup", "drmSkill", "drmEffect"}) {
            assertTrue(globals.containsKey(name), name + " missing from " + globals.keySet());
        }
    }

    @Test
    void dialogueReloadRereadsTheNpcsSourcePastTheCache() {
        assertTrue(hostRun.contains("[host] loaded: Default inline: Default\n> /drm dialogue reload nearby 8"), hostRun);
        assertTrue(hostRun.contains("[drm] dialogue reload complete. npcs=1 reloaded=1\n[host] loaded: Reloaded inline: Reloaded"), hostRun);
        assertTrue(hostRun.contains("> /drm dialogue reload all\n[drm] dialogue reload complete. npcs=1 reloaded=1"), hostRun);
    }

    @Test
    void dialogueCommandExpandsTheDollarBracePlayerPlaceholder() {
        assertTrue(hostRun.contains("[drm] currency balance: Player gold=5"), hostRun);
    }

    @Test
    void hudElementBoundToStoredDataShowsTheValue() {
        // The first frame asks the server; the reply fills the value for the next frame.
        assertTrue(hostRun.contains("> tick 2\n> hud\n[hud]\n  text 12,12 \"Storeddata 3/10\""), hostRun);
    }

    @Test
    void timedAttackClipDelaysTheMeleeHitToItsHitTick() {
        assertTrue(hostRun.contains("[host] hurt: false\n> tick 1\n[host] hurt: false\n> tick 1\n[host] hurt: false\n> tick 1\n[host] hurt: true"), hostRun);
    }

    @Test
    void cnpcStoredDataConditionComparesThePlayersStoredValue() {
        assertTrue(hostRun.contains("[host] rank>=3: true rank==4: false"), hostRun);
    }

    @Test
    void experienceCostIsTakenInLevels() {
        // The default stat set charges one experience level per point; its runtime view shows the balance in levels.
        assertTrue(hostRun.contains("[drm] stat invest complete: ok value=2 cost=2\n[host] level: 1"), hostRun);
        assertTrue(hostRun.contains("[drm] stat invest failed: insufficient_experience"), hostRun);
    }

    private static void rewrite(Path file, String from, String to) {
        try {
            Files.writeString(file, Files.readString(file).replace(from, to));
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** Calls a HostSide method inside the host's loader, where the running server's classes are. */
    private static void host(String method, String argument) {
        try {
            Class.forName(HostSide.class.getName(), true, Main.loader()).getMethod(method, String.class).invoke(null, argument);
        } catch (ReflectiveOperationException | java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs inside the host's loader: what a CustomNPCs script or an older save would have put on an NPC. */
    public static final class HostSide {
        private static LivingEntity npc;

        /** Spawns an NPC beside the player whose dialogue names a set folder holding the given manifest as its source. */
        public static void bindDialogueSource(String manifest) throws java.io.IOException {
            ServerLevel level = CustomNpcs.Server.overworld();
            npc = (LivingEntity) NpcAPI.Instance().spawnNPC(level, 2, 64, 0).getMCEntity();
            Files.createDirectories(Path.of(manifest).getParent());
            Files.writeString(Path.of(manifest), DialogueDocument.defaults().toJson());
            DialogueStorage.save(npc, DialogueDocument.defaults(), "dialogue_set", "w_set");
            DialogueStorage.load(npc);
        }

        /** Gives the NPC named Cara a dialogue whose start route runs the given command on the way to its one node. */
        public static void bindCommandDialogue(String command) {
            for (net.minecraft.world.entity.Entity entity : CustomNpcs.Server.overworld().getAllEntities()) {
                if (entity.getName().getString().equals("Cara")) DialogueStorage.save((LivingEntity) entity, DialogueDocument.fromJson(true,
                        "{\"current\":\"start\",\"nodes\":{\"start\":{\"type\":\"start\",\"routes\":[{\"mode\":\"and\",\"actionType\":\"goto\",\"goto\":\"hello\","
                        + "\"conditions\":[],\"actions\":[{\"type\":\"command\",\"command\":\"" + command + "\"}]}],\"choice\":[]},"
                        + "\"hello\":{\"type\":\"general\",\"text\":\"Paid.\",\"choice\":[]}}}"));
            }
        }

        /** Sets the player's experience level to the given number, or prints it for a blank argument. */
        public static void setLevel(String level) {
            ServerPlayer player = CustomNpcs.Server.getPlayerList().getPlayers().get(0);
            if (level.isBlank()) System.out.println("[host] level: " + player.experienceLevel);
            else player.experienceLevel = Integer.parseInt(level);
        }

        /** Stores 3 under the key in the player's CustomNPCs stored data, as a script would, and prints two conditions on it. */
        public static void printStoredDataConditions(String key) {
            ServerPlayer player = CustomNpcs.Server.getPlayerList().getPlayers().get(0);
            NpcAPI.Instance().getIEntity(player).getStoreddata().put(key, 3);
            System.out.println("[host] " + key + ">=3: " + DialogueRuleRuntime.conditionPass(player, null, JsonParser.parseString(
                    "{\"type\":\"cnpc_stored_data\",\"key\":\"" + key + "\",\"op\":\">=\",\"value\":\"3\"}").getAsJsonObject())
                    + " " + key + "==4: " + DialogueRuleRuntime.conditionPass(player, null, JsonParser.parseString(
                    "{\"type\":\"cnpc_stored_data\",\"key\":\"" + key + "\",\"op\":\"==\",\"value\":\"4\"}").getAsJsonObject()));
        }

        /** Spawns an NPC beside the player whose attack clip lands its hit 3 ticks in, and sets the player as its target. */
        public static void attackWithTimedClip(String ignored) {
            ServerPlayer player = CustomNpcs.Server.getPlayerList().getPlayers().get(0);
            noppes.npcs.entity.EntityNPCInterface attacker = (noppes.npcs.entity.EntityNPCInterface) NpcAPI.Instance().spawnNPC(player.level(), 1, 64, 0).getMCEntity();
            net.lorvifen.gameeditor.npcmodel.NpcModelSettingsStore.save(attacker, net.lorvifen.gameeditor.npcmodel.NpcModelSettings.fromJson(JsonParser.parseString(
                    "{\"behaviors\":{\"attack\":{\"clip\":\"swing\",\"attackTiming\":{\"enabled\":true,\"hitTick\":3,\"durationTicks\":10}}}}").getAsJsonObject()));
            attacker.setTarget(player);
        }

        /** Prints whether the player has taken damage. */
        public static void printHurt(String ignored) {
            ServerPlayer player = CustomNpcs.Server.getPlayerList().getPlayers().get(0);
            System.out.println("[host] hurt: " + (player.getHealth() < player.getMaxHealth()));
        }

        /** Prints which sample text the NPC's dialogue loads now and which its inline copy holds. */
        public static void printState(String ignored) {
            String inline = net.lorvifen.gameeditor.LorvifenPersistentData.get(npc).getStringOr(DialogueStorage.KEY_JSON, "");
            String loaded = DialogueStorage.load(npc).toJson();
            System.out.println("[host] loaded: " + (loaded.contains("Reloaded dialogue") ? "Reloaded" : "Default")
                    + " inline: " + (inline.contains("Reloaded dialogue") ? "Reloaded" : "Default"));
        }
    }
}
