/*
 * Drives a whole host session from scripted input lines, then checks its captured output, the
 * files it wrote and the state of the client. Most tests pass their lines to HostSession.run.
 * Others use runLive, which hands the host one line only when the host reads it. That lets lines
 * starting with '#' run test code between steps, such as reading the client's visibility cache,
 * setting the server's time of day, running the renderers or loading the add-on. Render, Addon and
 * the registries are loaded by name through Main.loader() and called by reflection rather than
 * directly. NPC UUIDs are taken from the spawn lines in the output with one shared pattern.
 */
package net.lorvifen.host;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.PoseStack;

import net.lorvifen.gameeditor.api.DialogueActionRegistry;
import net.lorvifen.gameeditor.api.DialogueActionType;
import net.lorvifen.gameeditor.api.EditorDescriptor;
import net.lorvifen.gameeditor.api.GuiComponentRegistry;
import net.lorvifen.gameeditor.api.GuiComponentType;
import net.lorvifen.gameeditor.api.LorvifenEditorRegistry;
import net.lorvifen.gameeditor.api.client.LorvifenClientEditorRegistry;
import net.lorvifen.gameeditor.api.npc.NpcActorAccess;
import net.lorvifen.gameeditor.api.npc.NpcActorRegistry;
import net.lorvifen.gameeditor.client.npcmodel.NpcGeckoRenderer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import noppes.npcs.CustomNpcs;
import noppes.npcs.client.renderer.RenderCustomNpc;
import noppes.npcs.entity.EntityCustomNpc;

/** Content jobs on the host: NPC animation and model, popups, scenes, NPC visibility and textures, the add-on API. */
class ContentJobsTest {
    /**
     * Input line that puts the dialogue editor item in hand; tests follow it with "use" or
     * "use-on-entity" to open the editor menu.
     */
    private static final String EDITOR = "hold lorvifen_rpg_maker:dialogue_editor";
    /**
     * find() returns the first match, so both {npc} substitution and npcUuid name the first NPC
     * spawned in a session.
     */
    private static final Pattern NPC_UUID = Pattern.compile("spawned NPC \\S+ id \\d+ uuid ([0-9a-f-]{36})");
    /** A popup layout with the title, subtitle and text elements, as the GUI maker writes one. */
    private static final String POPUP_GUI = "{\"type\":\"popup\",\"stage\":{\"width\":960,\"height\":540},\"elements\":["
            + "{\"id\":\"panel\",\"type\":\"panel\",\"x\":270,\"y\":64,\"w\":420,\"h\":150},"
            + "{\"id\":\"title\",\"type\":\"popup_title\",\"x\":294,\"y\":82,\"w\":372,\"h\":20},"
            + "{\"id\":\"subtitle\",\"type\":\"popup_subtitle\",\"x\":294,\"y\":108,\"w\":372,\"h\":18},"
            + "{\"id\":\"text\",\"type\":\"popup_text\",\"x\":294,\"y\":134,\"w\":372,\"h\":52}]}";
    /** One node whose choice runs the add-on's dialogue action. */
    private static final String ADDON_DIALOGUE = "{\"format\":\"lorvifen_rpg_maker.dialogue_set\",\"version\":1,\"setName\":\"addon_talk\",\"enabled\":true,"
            + "\"current\":\"start\",\"nodes\":{\"start\":{\"type\":\"start\",\"routes\":[{\"mode\":\"and\",\"actionType\":\"goto\",\"goto\":\"one\",\"conditions\":[]}],\"choice\":[]},"
            + "\"one\":{\"type\":\"general\",\"text\":\"Hello from the add-on test.\",\"choice\":["
            + "{\"label\":\"Greet me\",\"conditions\":[],\"actions\":[{\"type\":\"x2addon:greet\"},{\"type\":\"close\"}]}]}}}";

    /**
     * A GeckoLib model is assigned in the basic editor, saved, and then checked in three ways: in
     * the reopened screen, in the two playani forms, and in what GeckoLib holds after the client's
     * renderer runs.
     */
    @Test
    void playaniOnASpawnedNpcAndAModelAssignedInTheBasicEditorDrawnThroughGeckoLib(@TempDir Path dir) throws Exception {
        // Writes a geometry with one bone and an animation file under mobs/ before the session
        // starts.
        write(dir, "mobs/geometry/default_zombie.geo.json", "{\"minecraft:geometry\":[{\"bones\":[{\"name\":\"body\"}]}]}");
        write(dir, "mobs/animations/default_zombie.animation.json", "{\"animations\":{\"idle\":{\"animation_length\":1.0}}}");
        // runLive is needed here: {npc} can only be filled in after the spawn line has printed the
        // UUID, and #gecko runs the renderers between steps. The first #gecko runs before the
        // ticks and the second after "tick 5".
        String output = runLive(dir, "spawn-npc Bob", "/drm playani geckolib {npc} wave", "/drm playani entity {npc} wave 2.0 40",
                "/drm playani geckolib 00000000-0000-0000-0000-000000000000 wave",
                EDITOR, "use-on-entity Bob", "click NPC Basic", "click Model", "click Renderer: CustomNPCs", "click GeckoLib",
                "click Save", "press Escape", "use-on-entity Bob", "click Model", "screen", "press Escape", "#gecko", "tick 5", "#gecko");

        String uuid = npcUuid(output);
        // With no speed or duration given, the geckolib form reports speed 1.0 and duration 600.
        // The entity form passes 2.0 and 40, and they come back as given.
        assertTrue(output.contains("[drm] playing geckolib:wave on " + uuid + " speed=1.0 duration=600"), output);
        assertTrue(output.contains("[drm] playing entity:wave on " + uuid + " speed=2.0 duration=40"), output);
        // A playani aimed at a UUID that no spawned NPC has must be refused with this message, not
        // played.
        assertTrue(output.contains("[drm] target UUID is not a loaded CustomNPCs NPC: 00000000-0000-0000-0000-000000000000"), output);
        assertTrue(output.contains("NPC basic settings saved."), output);
        // lastIndexOf picks the screen dump taken after the editor was reopened, so these checks
        // see the renderer as loaded back from the server.
        String reopened = output.substring(output.lastIndexOf("> screen"));
        assertTrue(reopened.contains("\"Renderer: GeckoLib\"") && reopened.contains("Loaded from server NPC."), reopened);
        assertTrue(reopened.contains("display.modelRenderer.model"), reopened);
        // The last "[test]" line comes from the second #gecko, after five ticks. It must show the
        // NPC held both after the render state is extracted and after it is submitted.
        assertTrue(output.substring(output.lastIndexOf("[test]")).startsWith("[test] GeckoLib holds the NPC after extract: true, after submit: true"), output);
    }

    /**
     * The popup maker is given a custom GUI file and the id suffix "_x2" and saved. The popup is
     * then shown and stopped on the HUD with /drm.
     */
    @Test
    void popupMakerSavesAndPopupShowsAndStopsOnTheHud(@TempDir Path dir) throws Exception {
        write(dir, "gui/x2_popup_gui.json", POPUP_GUI);
        // "press End" moves the cursor past the pre-filled id before typing. The saved id
        // area_title_x2 is the pre-filled text with "_x2" appended.
        List<String> lines = new ArrayList<>(List.of(EDITOR, "use", "click Popup maker", "click Open", "click id", "press End", "type _x2",
                "click gui", "press End"));
        // Sends one Backspace per character of "default_popup_gui.json" (22 in all), which erases
        // the pre-filled GUI name from the end before the new name is typed.
        lines.addAll(Collections.nCopies("default_popup_gui.json".length(), "press Backspace"));
        // After the coordinate click and Escape, the popup is shown with a title, a subtitle and
        // body text. The unquoted words after the subtitle form the body "Body text here".
        lines.addAll(List.of("type x2_popup_gui.json", "click 156 26", "press Escape",
                "/drm popup show @s area_title_x2 content \"Hello X2\" \"Sub line\" Body text here", "tick 5", "hud",
                "/drm popup stop @s", "hud"));
        // Plain HostSession.run is enough here, because no line needs the output of an earlier
        // one.
        String output = HostSession.run(dir, lines.toArray(String[]::new));

        assertTrue(output.contains("[system] server JSON saved: popup_definition/area_title_x2.json"), output);
        // The definition must reference the custom GUI file by its bare file name.
        String saved = Files.readString(dir.resolve("config/lorvifen_rpg_maker/popups/definitions/area_title_x2.json"));
        assertTrue(saved.contains("\"gui\": \"x2_popup_gui.json\""), saved);
        assertTrue(output.contains("[drm] popup show sent to 1 player(s)."), output);
        // This slice runs from the first HUD dump up to the stop command, so it holds only what
        // the HUD drew while the popup was showing.
        String shown = output.substring(output.indexOf("> hud"), output.indexOf("> /drm popup stop"));
        assertTrue(shown.contains("\"Hello X2\"") && shown.contains("\"Sub line\"") && shown.contains("\"Body text here\""), shown);
        assertTrue(output.contains("[drm] popup stop sent to 1 player(s)."), output);
        // The last HUD dump is taken after the stop, so the title must be gone from it.
        assertFalse(output.substring(output.lastIndexOf("> hud")).contains("Hello X2"), output);
    }

    /** On a fresh game the popup maker's pre-filled GUI is the bundled default_popup_gui.json. */
    @Test
    void popupSavedWithThePrefilledDefaultGuiShows(@TempDir Path dir) throws Exception {
        // Same flow as the previous test, but the GUI field is left as pre-filled, so the saved
        // definition uses the bundled default GUI.
        String output = HostSession.run(dir, EDITOR, "use", "click Popup maker", "click Open", "click id", "press End", "type _d",
                "click 156 26", "press Escape", "/drm popup show @s area_title_d content \"Hello D\" \"Sub D\" Body D", "tick 5", "hud");

        assertTrue(output.contains("[system] server JSON saved: popup_definition/area_title_d.json"), output);
        assertTrue(output.contains("[drm] popup show sent to 1 player(s)."), output);
        // The last HUD dump must draw all three strings through that default layout.
        String shown = output.substring(output.lastIndexOf("> hud"));
        assertTrue(shown.contains("\"Hello D\"") && shown.contains("\"Sub D\"") && shown.contains("\"Body D\""), shown);
    }

    /**
     * "/drm scene" without an argument lists the scene files, which must include the new one. The
     * form with an id starts playback, and the screen dump two ticks later must show the playback
     * screen.
     */
    @Test
    void sceneMakerSavesASceneThatDrmScenePlays(@TempDir Path dir) throws Exception {
        // "Create new addon" starts a new scene. "_x2" is appended to the pre-filled id, and the
        // save yields scene_x2.
        String output = HostSession.run(dir, EDITOR, "use", "click Scene maker", "click Create new addon", "click scene_id", "press End",
                "type _x2", "click 156 26", "press Escape", "/drm scene", "/drm scene scene_x2", "tick 2", "screen");

        assertTrue(output.contains("[system] server JSON saved: scene/scene_x2.json"), output);
        assertTrue(Files.isRegularFile(dir.resolve("config/lorvifen_rpg_maker/scene/scene_x2.json")));
        assertTrue(output.contains("Scenes: scene_x2.json"), output);
        assertTrue(output.contains("Started 1"), output);
        assertTrue(output.substring(output.lastIndexOf("> screen")).contains("ScenePlaybackScreen"), output);
    }

    /**
     * One session covers both the Night render visibility, seen from the client at day and at
     * night, and the texture browser listing and previewing a PNG placed under assets.
     */
    @Test
    void nightVisibilityHidesTheNpcByDayOnTheClientAndTheTextureBrowserListsAPng(@TempDir Path dir) throws Exception {
        // The PNG goes where the texture browser's lorvifen_rpg_maker/npc/ folder reads from, and
        // it is written before the session starts.
        Path png = dir.resolve("config/lorvifen_rpg_maker/assets/textures/npc/x2_skin.png");
        Files.createDirectories(png.getParent());
        Files.write(png, java.util.Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg=="));
        // #visibility runs before the Render button is clicked and again after Save and 20 ticks.
        // Each of #day and #night is followed by one tick, so the client level catches up before
        // #shown asks the renderer.
        String output = runLive(dir, "spawn-npc Bob", EDITOR, "use-on-entity Bob", "click NPC Basic", "#visibility",
                "click Render: Always", "click Night", "click Save", "tick 20", "#visibility", "#day", "tick 1", "#shown", "#night", "tick 1", "#shown",
                "click Select", "click lorvifen_rpg_maker/", "click npc/", "screen", "click x2_skin.png", "screen");

        // The slice ends at the Render button click, so it holds only the first cache print. That
        // print must be an empty map.
        String before = output.substring(output.indexOf("[test] client visibility"), output.indexOf("> click Render: Always"));
        // The last cache print, after Save, must hold the NPC with mode 1 (the Night choice) and
        // inverted=false.
        String after = output.substring(output.lastIndexOf("[test] client visibility"));
        assertTrue(before.contains("{}"), before);
        assertTrue(after.contains("uuid=" + npcUuid(output) + ", mode=1, inverted=false"), after);
        // The server's time of day reaches the client level (one tick on from the time set).
        assertTrue(output.contains("[test] client draws the NPC at 1001: false") && output.contains("[test] client draws the NPC at 13001: true"), output);
        // This slice holds the screen dump of the npc/ folder, taken before the file is clicked.
        String browser = output.substring(output.indexOf("> click npc/"), output.indexOf("> click x2_skin.png"));
        assertTrue(browser.contains("\"x2_skin.png\""), browser);
        assertTrue(output.contains("Previewing lorvifen_rpg_maker:textures/npc/x2_skin.png"), output);
    }

    /**
     * Checks four things: that the add-on's editor, dialogue action and actor provider all take
     * effect in the running game, that the expected script globals exist in the host's loader, and
     * that the GUI component can be found by its id.
     */
    @Test
    void addonRegistrationsTakeEffectAndScriptGlobalsArePresent(@TempDir Path dir) throws Exception {
        // The dialogue set's only choice runs the add-on action "x2addon:greet" and then closes.
        write(dir, "dialogue_sets/addon_talk/dialogue_set.json", ADDON_DIALOGUE);
        // "#addon" is the first line, so register runs as soon as the host asks for input. "#addon
        // actors" runs only after the dialogue part, just before the editor is opened on a second
        // NPC whose basic screen should show the provider's data. "Greet me" is clicked twice.
        String output = runLive(dir, "#addon", EDITOR, "use", "click editorSearch", "type X2", "screen", "click X2 Notes", "click Open",
                "spawn-npc Ann", "use-on-entity Ann", "click Dialogue", "tick 2", "click Load", "tick 2", "click addon_talk", "click 656 480", "tick 2",
                "click Save", "tick 2", "press Escape", "hold minecraft:air", "use-on-entity Ann", "tick 2", "screen", "click Greet me", "click Greet me", "tick 2",
                "#addon actors", EDITOR, "spawn-npc Bob", "use-on-entity Bob", "click Apply ui", "click NPC Basic", "screen");

        assertTrue(output.contains("\"X2 Notes\""), output);
        assertTrue(output.contains("[chat] X2 Notes editor opened"), output);
        // This value comes from the actor access that registerActors installs; its basicData
        // supplies the display name.
        assertTrue(output.contains("value \"X2 provider actor\""), output);
        assertTrue(output.contains("X2 add-on greets Player"), output);
        // The static Data map of the CustomNPCs script container is read from the class as loaded
        // by Main.loader(). Each global the mod adds for scripts must be a key of it.
        Map<?, ?> globals = (Map<?, ?>) Class.forName("noppes.npcs.controllers.ScriptContainer", true, Main.loader()).getField("Data").get(null);
        for (String name : List.of("drmScene", "drmPopup", "drmAnimation", "drmCombat", "drmHitbox", "drmSkill", "drmEffect")) {
            assertTrue(globals.containsKey(name), name + " missing from " + globals.keySet());
        }
        // The registry is looked up by name through Main.loader(), the same loader Addon is loaded
        // with. The id, space included, must match the registered id exactly.
        Object questLog = Class.forName(GuiComponentRegistry.class.getName(), true, Main.loader()).getMethod("get", String.class).invoke(null, "x2addon:quest log");
        assertTrue(((Optional<?>) questLog).isPresent(), "add-on GUI component not found by the id it was registered with");
    }

    /** An add-on as another mod writes it; the session loads it with the mod's own loader once the game has started (#addon). */
    public static final class Addon {
        /**
         * Registers a dialogue action type together with an executor under the same id, an editor
         * with its client-side opener, and a GUI component. Only the actor provider is left to
         * registerActors.
         */
        public static void register() {
            DialogueActionRegistry.register(new DialogueActionType("x2addon:greet", "X2 greet", "Greets the player."));
            // The executor's chat line, "X2 add-on greets " plus the player's name, is the
            // evidence that the action ran.
            DialogueActionRegistry.registerExecutor("x2addon:greet",
                    (player, npc, json) -> player.sendSystemMessage(Component.literal("X2 add-on greets " + player.getName().getString())));
            // The editor's id "x2addon:notes" is also the key of the client opener below. Opening
            // the editor therefore adds "X2 Notes editor opened" to the chat.
            LorvifenEditorRegistry.register("x2addon", new EditorDescriptor("x2addon:notes", "X2 Notes", 9000, false));
            // The id keeps its space; the registry lookup in the test must use the same text.
            GuiComponentRegistry.register(new GuiComponentType("x2addon:quest log", "popup", "X2 Quest Log", "The add-on's quest log.", 9000));
            LorvifenClientEditorRegistry.register("x2addon:notes",
                    (entityId, document) -> Minecraft.getInstance().gui.getChat().addMessage(Component.literal("X2 Notes editor opened")));
        }

        /**
         * Kept apart from register so that the session can install it at a later step, with
         * "#addon actors".
         */
        public static void registerActors() {
            NpcActorRegistry.register("x2addon:npc", EntityCustomNpc.class, npc -> new NpcActorAccess() {
                @Override
                public JsonObject basicData() {
                    JsonObject display = new JsonObject();
                    display.addProperty("name", "X2 provider actor");
                    JsonObject root = new JsonObject();
                    // The data carries the NPC's entity id along with the display name it
                    // supplies.
                    root.addProperty("entityId", npc.getId());
                    root.add("display", display);
                    return root;
                }
            });
        }
    }

    /** Runs the host like HostSession, but writes each line only when the host asks for it: {npc} is the UUID of the NPC spawned, #visibility prints the client's render visibility cache, #day and #night set the server's time of day, #shown and #gecko run the client's renderers, #addon and #addon actors load the add-on. */
    private static String runLive(Path dir, String... lines) throws Exception {
        // Collects everything the host prints. The input stream also rereads it each time it
        // serves a line, to find the spawned NPC's UUID.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream capture = new PrintStream(bytes, true, StandardCharsets.UTF_8);
        Iterator<String> next = new ArrayList<>(Arrays.asList(lines)).iterator();
        // Serves exactly one script line per fetch and only when the host reads past the previous
        // one. Each hook therefore runs at the moment the host is ready for that line, not before
        // the session starts.
        InputStream in = new InputStream() {
            // Bytes of the line being served, with its newline. It starts empty, so the first read
            // fetches the first script line.
            private byte[] line = new byte[0];
            // Read position in line; a new line is fetched only once it equals line.length.
            private int at;
            // Set once "quit" has been served, whether it came from the script or was added after
            // the last line. Reads after it return -1.
            private boolean quit;

            @Override
            public int read() {
                byte[] one = new byte[1];
                // A short read means end of input, giving -1. Otherwise the byte is masked to the
                // 0 to 255 range that read() must return.
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
            }

            @Override
            public int read(byte[] buffer, int offset, int length) {
                // A zero-length request returns at once without pulling the next line, as
                // InputStream requires.
                if (length == 0) return 0;
                if (at == line.length) {
                    if (quit) return -1;
                    // When the script runs out, "quit" is served once so that the session ends.
                    String text = next.hasNext() ? next.next() : "quit";
                    quit = text.equals("quit");
                    Matcher uuid = NPC_UUID.matcher(bytes.toString(StandardCharsets.UTF_8));
                    // If no NPC has spawned yet, {npc} is left in the line unchanged.
                    if (uuid.find()) text = text.replace("{npc}", uuid.group(1));
                    // Hook results are printed to the capture before the hook line itself is
                    // served. The host still receives the '#' text as its input.
                    if (text.equals("#visibility")) capture.println("[test] client visibility " + clientVisibility());
                    if (text.startsWith("#addon")) addon(text.equals("#addon") ? "register" : "registerActors");
                    // The '#' is dropped to get the Render method name, so "#day" calls
                    // Render.day.
                    if (List.of("#day", "#night", "#shown", "#gecko").contains(text)) capture.println("[test] " + render(text.substring(1)));
                    line = (text + "\n").getBytes(StandardCharsets.UTF_8);
                    at = 0;
                }
                // A read may take only part of a line; the rest is served on the next call,
                // because at stays short of line.length.
                int count = Math.min(length, line.length - at);
                System.arraycopy(line, at, buffer, offset, count);
                at += count;
                return count;
            }
        };
        PrintStream previous = System.out;
        // Host code that prints to System.out also lands in bytes. The finally block restores the
        // previous stream even when the session throws.
        System.setOut(capture);
        try {
            Main.run(new String[] {"--dir", dir.toString()}, in, capture);
        } finally {
            System.setOut(previous);
        }
        return bytes.toString(StandardCharsets.UTF_8);
    }

    /** The client's renderers at work on the spawned NPC, and the server's time of day, run inside the host's loader by #shown, #gecko, #day and #night. */
    public static final class Render {
        /** Sets the server level's time of day (as a time command would); the host carries it to the client level on the next tick. */
        public static String day() throws ReflectiveOperationException {
            return setDayTime(1000L);
        }

        /**
         * Sets 13000. Shown later reports 13001 for it, one tick on, and must draw the NPC then.
         */
        public static String night() throws ReflectiveOperationException {
            return setDayTime(13000L);
        }

        private static String setDayTime(long time) throws ReflectiveOperationException {
            // dayTime is a private field on Level and is written directly on the server's
            // overworld through reflection.
            Field dayTime = Level.class.getDeclaredField("dayTime");
            dayTime.setAccessible(true);
            dayTime.setLong(CustomNpcs.Server.overworld(), time);
            return "server day time set to " + time;
        }

        /** Whether the client's entity render dispatcher draws the NPC at the time of day the client level keeps. */
        public static String shown() {
            // The answer is the render dispatcher's shouldRender for the client NPC, given a new
            // Frustum and a camera at 0, 0, 0. The client's current day time is printed next to
            // it.
            Minecraft minecraft = Minecraft.getInstance();
            return "client draws the NPC at " + minecraft.level.getDayTime() + ": "
                    + minecraft.getEntityRenderDispatcher().shouldRender(clientNpc(), new Frustum(), 0, 0, 0);
        }

        /**
         * Extracts and submits the render state of the client level's copy of the NPC with CustomNPCs' renderer and tells whether the
         * mod's GeckoLib renderer holds the NPC after each.
         */
        public static String gecko() throws ReflectiveOperationException {
            // The static ACTORS map of NpcGeckoRenderer is read by reflection. Whether it contains
            // the NPC as a key is taken as "GeckoLib holds the NPC".
            EntityCustomNpc npc = clientNpc();
            Field actorsField = NpcGeckoRenderer.class.getDeclaredField("ACTORS");
            actorsField.setAccessible(true);
            Map<?, ?> actors = (Map<?, ?>) actorsField.get(null);
            RenderCustomNpc<EntityCustomNpc> renderer = new RenderCustomNpc<>(
                    new EntityRendererProvider.Context(Minecraft.getInstance().getEntityRenderDispatcher()));
            // The map is cleared before each phase, so containsKey reflects only that phase: first
            // createRenderState, then submit.
            NpcGeckoRenderer.clearRuntimeEntities();
            // Builds the render state with a partial tick of 1.0.
            RenderCustomNpc.State state = renderer.createRenderState(npc, 1.0F);
            boolean extracted = actors.containsKey(npc);
            NpcGeckoRenderer.clearRuntimeEntities();
            renderer.submit(state, new PoseStack(), new SubmitNodeStorage(), new CameraRenderState());
            return "GeckoLib holds the NPC after extract: " + extracted + ", after submit: " + actors.containsKey(npc);
        }

        /**
         * Returns the first CustomNPCs entity in the client level's render list. A level with no
         * NPC ends the step with IllegalStateException.
         */
        private static EntityCustomNpc clientNpc() {
            for (Entity entity : Minecraft.getInstance().level.entitiesForRendering()) {
                if (entity instanceof EntityCustomNpc npc) return npc;
            }
            throw new IllegalStateException("the client level holds no NPC");
        }
    }

    /**
     * Calls a no-argument static method of Render as loaded through Main.loader(). Any failure is
     * rethrown unchecked, because the caller is the input stream's read, which declares no checked
     * exceptions here.
     */
    private static String render(String method) {
        try {
            return (String) Class.forName(Render.class.getName(), true, Main.loader()).getMethod(method).invoke(null);
        } catch (ReflectiveOperationException | java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The method is "register" for "#addon" and "registerActors" for "#addon actors". Failures are
     * wrapped unchecked for the same reason as in render.
     */
    private static void addon(String method) {
        try {
            Class.forName(Addon.class.getName(), true, Main.loader()).getMethod(method).invoke(null);
        } catch (ReflectiveOperationException | java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** What the server has told the client about each NPC's render visibility (the cache the renderer consults). */
    private static Object clientVisibility() {
        try {
            // The visibility client class is loaded by name through Main.loader(), and its private
            // static STATES field is read. The printed result is that value's string form, which
            // is "{}" before any state has arrived.
            var states = Class.forName("net.lorvifen.gameeditor.client.NpcRenderVisibilityClient", true, Main.loader()).getDeclaredField("STATES");
            states.setAccessible(true);
            return states.get(null);
        } catch (ReflectiveOperationException | java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Fails the test with the full output if no spawn line is present; otherwise it returns the
     * first UUID.
     */
    private static String npcUuid(String output) {
        Matcher matcher = NPC_UUID.matcher(output);
        assertTrue(matcher.find(), output);
        return matcher.group(1);
    }

    private static void write(Path dir, String file, String text) throws Exception {
        // Every path is relative to the mod's config root inside the temporary game directory.
        // Missing parent folders are created first.
        Path path = dir.resolve("config/lorvifen_rpg_maker").resolve(file);
        Files.createDirectories(path.getParent());
        Files.writeString(path, text);
    }
}
