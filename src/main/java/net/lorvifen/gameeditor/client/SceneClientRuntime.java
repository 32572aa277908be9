/*
 * Holds the single client-side scene session in static fields and drives both server-controlled
 * playback and editor previews from it. Server packets arrive through receive: "prepare" parses
 * and stores a scene and answers "ready", "start" fixes the anchor, NPC and start tick, "sync"
 * corrects drift, and "stop" clears everything. Each client tick checks timeouts, world, screen
 * and player state and updates audio, while camera and time are queried per frame with a partial
 * tick. Editor screens use preview, previewNpc and endPreview instead, and preview calls are
 * ignored while a live scene is loaded. Any failure goes through abort, which logs, clears and
 * tells the server only for live scenes.
 */
package net.lorvifen.gameeditor.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.UUID;

import net.lorvifen.gameeditor.LorvifenGameEditorMod;
import net.lorvifen.gameeditor.scene.SceneDocument;
import net.lorvifen.gameeditor.scene.SceneNetwork;
import net.lorvifen.gameeditor.scene.SceneTimeline;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;

public final class SceneClientRuntime {
    private static SceneDocument scene;
    private static SceneDocument.Anchor anchor;
    private static String session = "";
    private static String npc = "";
    private static long startTick = -1;
    private static long deadline;
    private static double previewTime;
    private static Screen owner;
    private static boolean preview, previewPlaying;
    private static SceneDocument.Pose lastPose;
    private static final SceneAudioPlayer AUDIO = new SceneAudioPlayer();

    private SceneClientRuntime() {
    }

    public static void register() {
        SceneNetwork.setClientReceiver(SceneClientRuntime::receive);
        // Logging in and out both wipe state so a scene never carries over between connections.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> clear());
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingIn event) -> clear());
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> tick());
    }

    private static void receive(SceneNetwork.State packet) {
        Minecraft mc = Minecraft.getInstance();
        try {
            if (packet.operation().equals("catalog")) {
                if (mc.gui.screen() instanceof SceneMakerScreen editor) {
                    editor.receiveCatalog(packet.session(), packet.json());
                }
                return;
            }
            if (packet.operation().equals("prepare")) {
                SceneDocument next = SceneDocument.parse(packet.json());
                // Playback needs a world, a player and the player's own camera, otherwise the
                // server is told to abort at once.
                if (mc.level == null || mc.player == null || mc.getCameraEntity() != mc.player) {
                    send("abort", packet.session(), "");
                    return;
                }
                clear();
                scene = next;
                session = packet.session();
                // Gives the server 15 seconds to send "start"; tick aborts with a timeout if the
                // deadline passes first.
                deadline = System.nanoTime() + 15_000_000_000L;
                send("ready", session, "");
                return;
            }
            // Every remaining operation must match the prepared session, so stale packets from an
            // earlier scene are dropped.
            if (!packet.session().equals(session) || scene == null) {
                return;
            }
            switch (packet.operation()) {
                case "start" -> {
                    // A repeated "start" is ignored once the start tick is set.
                    if (startTick >= 0) {
                        return;
                    }
                    JsonObject data = JsonParser.parseString(packet.json()).getAsJsonObject();
                    anchor = new SceneDocument.Anchor(SceneDocument.string(data, "dimension", "", 128),
                            SceneDocument.vector(data, SceneDocument.Vec.ZERO),
                            SceneDocument.number(data, "yaw", 0, -360000, 360000));
                    npc = SceneDocument.string(data, "npc", "", 128);
                    if (mc.level == null || !anchor.dimension().equals(mc.level.dimension().identifier().toString())) {
                        abort("dimension mismatch");
                        return;
                    }
                    startTick = packet.tick();
                    // Duration is in ticks, so it is turned into seconds and given 30 seconds of
                    // grace; a 200-tick scene gets 10 + 30 = 40 seconds.
                    deadline = System.nanoTime() + (long) ((scene.duration() / 20.0 + 30.0) * 1_000_000_000L);
                    // With input locked a playback screen owns the display; otherwise a null
                    // screen is set, which closes any open one.
                    owner = scene.flag("lockInput", true) ? new ScenePlaybackScreen() : null;
                    mc.gui.setScreen(owner);
                }
                case "sync" -> {
                    if (mc.level == null || startTick < 0) {
                        return;
                    }
                    // Game time minus the packet's tick is taken as the expected start tick; with
                    // game time 1000 and tick 100 that is 900, and a stored 894 (off by 6) is
                    // snapped to 900, while a gap of up to 4 is left alone.
                    long expected = mc.level.getGameTime() - packet.tick();
                    if (Math.abs(expected - startTick) > 4) {
                        startTick = expected;
                    }
                }
                case "stop" -> clear();
                default -> {
                }
            }
        } catch (RuntimeException e) {
            abort(e.getMessage());
        }
    }

    public static void preview(SceneDocument document, SceneDocument.Anchor origin, double time, Screen screen,
                               boolean playing) {
        // A live server scene takes precedence, so previews cannot replace it.
        if (scene != null && !preview) {
            return;
        }
        // A new owner screen, or leaving live mode, resets all state first; later calls from the
        // same screen only update document, anchor and time.
        if (owner != screen || !preview) {
            clear();
            preview = true;
            owner = screen;
        }
        scene = document;
        anchor = origin;
        previewTime = time;
        previewPlaying = playing;
        // The NPC id is reset on every call, so previewNpc must follow each preview call to keep
        // one.
        npc = "";
    }

    public static void previewNpc(String id) {
        if (preview) {
            npc = id == null ? "" : id;
        }
    }

    public static void endPreview(Screen screen) {
        if (preview && owner == screen) {
            clear();
        }
    }

    public static boolean active() {
        // A prepared but unstarted live scene has no anchor and start tick, so it does not count
        // as active.
        return scene != null && anchor != null && (preview || startTick >= 0);
    }

    public static boolean hidesHud() {
        return active() && scene.flag("hideHud", true);
    }

    public static boolean locksInput() {
        return active() && !preview && scene.flag("lockInput", true);
    }

    public static boolean previewActive() {
        return active() && preview;
    }

    public static boolean skippable() {
        // With no scene loaded this reports true.
        return scene == null || scene.flag("skippable", true);
    }

    public static SceneDocument document() {
        return scene;
    }

    public static SceneDocument.Anchor origin() {
        return anchor;
    }

    public static SceneDocument.Pose lastPose() {
        return lastPose;
    }

    public static boolean detachedCamera(Entity entity, SceneDocument.Pose pose) {
        // In a position-screen preview the camera counts as detached only when the pose is at
        // least one block from the entity's eyes (squared distance at least 1.0).
        if (preview && owner instanceof ScenePositionScreen) {
            return entity.getEyePosition()
                    .distanceToSqr(pose.position().x(), pose.position().y(), pose.position().z()) >= 1.0;
        }
        return true;
    }

    public static void renderUnlocked(GuiGraphicsExtractor graphics, float partial) {
        // Draws the overlay only for live playback that does not lock input.
        if (!active() || preview || locksInput()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        try {
            SceneOverlayRenderer.render(graphics, scene, time(partial), 0, 0,
                    mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight());
        } catch (RuntimeException e) {
            abort("overlay: " + e.getMessage());
        }
    }

    public static double time(float partial) {
        Minecraft mc = Minecraft.getInstance();
        if (scene == null) {
            return 0.0;
        }
        // Live time is game time minus start tick plus the partial tick, clamped to the scene
        // duration; game time 1050, start 1000 and partial 0.5 give 50.5.
        return SceneTimeline.clamp(preview ? previewTime
                : mc.level == null ? 0.0 : mc.level.getGameTime() - startTick + partial, 0.0, scene.duration());
    }

    public static SceneDocument.Pose camera(float partial) {
        if (!active()) {
            return null;
        }
        Minecraft mc = Minecraft.getInstance();
        try {
            // Losing the world, the player, the player camera or the scene's dimension ends the
            // scene instead of rendering from a wrong context.
            if (mc.level == null || mc.player == null || !mc.player.isAlive()
                    || mc.getCameraEntity() != mc.player
                    || !anchor.dimension().equals(mc.level.dimension().identifier().toString())) {
                abort("camera context changed");
                return null;
            }
            // A preview owner may supply its own camera; a null result falls back to the timeline.
            SceneDocument.Pose pose = preview && owner instanceof PreviewOwner editor
                    ? editor.previewCamera(partial) : null;
            if (pose == null) {
                pose = SceneTimeline.camera(scene, anchor, time(partial), id -> target(id, partial));
            }
            // A pose inside an unloaded chunk aborts the scene.
            if (pose != null && !mc.level.hasChunkAt(BlockPos.containing(
                    pose.position().x(), pose.position().y(), pose.position().z()))) {
                abort("camera chunk unavailable");
                return null;
            }
            // The last valid pose is kept for callers of lastPose.
            lastPose = pose;
            return pose;
        } catch (RuntimeException e) {
            abort(e.getMessage());
            return null;
        }
    }

    public static SceneDocument.Pose target(String id) {
        // Samples with a partial tick of 1.0.
        return target(id, 1.0F);
    }

    public static SceneDocument.Pose target(String id, float partial) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return null;
        }
        Entity target = null;
        if (id.equals("player")) {
            target = mc.player;
        } else {
            // "npc" resolves to the stored NPC id; other ids must be UUIDs, found by a linear scan
            // of rendered entities.
            String key = id.equals("npc") ? npc : id;
            try {
                UUID uuid = UUID.fromString(key);
                for (Entity entity : mc.level.entitiesForRendering()) {
                    if (entity.getUUID().equals(uuid)) {
                        target = entity;
                        break;
                    }
                }
            } catch (IllegalArgumentException ignored) {
                target = null;
            }
        }
        // Removed entities and dead living entities yield no pose.
        if (target == null || target.isRemoved() || target instanceof LivingEntity living && !living.isAlive()) {
            return null;
        }
        return SceneTargetPose.sample(new SceneDocument.Vec(target.xOld, target.yOld, target.zOld),
                new SceneDocument.Vec(target.getX(), target.getY(), target.getZ()), target.getEyeHeight(),
                target.yRotO, target.getYRot(), target.xRotO, target.getXRot(), partial);
    }

    private static void tick() {
        if (scene == null) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null || !mc.player.isAlive()) {
            abort("world closed");
            return;
        }
        // The deadline applies only to live scenes, covering both the wait for "start" and
        // playback itself.
        if (!preview && System.nanoTime() > deadline) {
            abort("playback timeout");
            return;
        }
        // Replacing the owning screen ends the scene.
        if (owner != null && mc.gui.screen() != owner) {
            abort("screen changed");
            return;
        }
        // When live playback has no owning screen, any screen being opened ends it.
        if (!preview && startTick >= 0 && owner == null && mc.gui.screen() != null) {
            abort("screen opened");
            return;
        }
        if (active()) {
            try {
                // Audio is sampled at whole-tick time and plays during live scenes, or in previews
                // only while previewPlaying is set.
                AUDIO.update(scene, time(0.0F), !preview || previewPlaying);
            } catch (RuntimeException e) {
                abort("audio: " + e.getMessage());
            }
        }
    }

    public static void skip() {
        if (!preview && skippable()) {
            send("skip", session, "");
        }
    }

    public static void playSaved(String path) {
        // Sends an empty session id with the saved path as the value.
        send("play", "", path);
    }

    private static void send(String operation, String id, String value) {
        // Requests are dropped silently when there is no connection or the server lacks the scene
        // channel.
        if (Minecraft.getInstance().getConnection() != null
                && Minecraft.getInstance().getConnection().hasChannel(SceneNetwork.Request.TYPE)) {
            ClientPacketDistributor.sendToServer(new SceneNetwork.Request(operation, id, value));
        }
    }

    public static void abort(String reason) {
        // Notify flag and session are captured before clear wipes them; only live scenes report
        // the abort.
        boolean notify = scene != null && !preview;
        String id = session;
        if (scene != null) {
            LorvifenGameEditorMod.log("Scene client stopped: " + reason);
        }
        clear();
        if (notify) {
            send("abort", id, "");
        }
    }

    public static void clear() {
        // Owner and mode are read before the reset, because they decide below whether to close the
        // playback screen.
        Screen previous = owner;
        boolean playback = !preview;
        scene = null;
        anchor = null;
        owner = null;
        session = "";
        npc = "";
        startTick = -1;
        preview = false;
        previewPlaying = false;
        lastPose = null;
        AUDIO.clear();
        // Cleanup failures are only logged so the remaining steps still run.
        try {
            SceneOverlayRenderer.clear();
        } catch (RuntimeException e) {
            LorvifenGameEditorMod.log("Scene overlay cleanup: " + e.getMessage());
        }
        try {
            SceneWorldPreview.clear();
        } catch (RuntimeException e) {
            LorvifenGameEditorMod.log("Scene preview cleanup: " + e.getMessage());
        }
        Minecraft mc = Minecraft.getInstance();
        // Closes the playback screen only if it is still the one displayed.
        if (playback && previous instanceof ScenePlaybackScreen && mc.gui.screen() == previous) {
            mc.gui.setScreen(null);
        }
    }

    /**
     * Screens implement this to take part in preview; the default returns null, which leaves the
     * camera to the timeline.
     */
    public interface PreviewOwner {
        default SceneDocument.Pose previewCamera(float partial) {
            return null;
        }
    }
}
