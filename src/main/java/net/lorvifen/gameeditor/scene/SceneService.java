/*
 * Runs server-side scene playback, keeping at most one session per player in a static map keyed by
 * UUID. play checks the scene, resolves its subtitle GUI and overlay placeholders, fixes an
 * anchor, checks the camera path, replaces any current session and sends "prepare". The client
 * answers through request with "ready", which schedules a start 5 ticks ahead and sends "start".
 * From then on tick advances elapsed time, checks each camera position, fires crossed cues, sends
 * "sync" every 20 ticks and completes the scene. stop is the only exit: it removes the session,
 * tells the client and runs the completion callback.
 */
package net.lorvifen.gameeditor.scene;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.lorvifen.gameeditor.LorvifenGameEditorMod;
import net.lorvifen.gameeditor.ServerJsonStorage;
import net.lorvifen.gameeditor.popup.PopupTextPlaceholders;
import net.lorvifen.gameeditor.compat.DrmMinecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;

public final class SceneService {
    /**
     * The chosen value is sent by name in the "stop" message and handed to the session's
     * completion callback.
     */
    public enum Result { COMPLETED, SKIPPED, CANCELLED, FAILED }
    /**
     * Holds one session per player UUID in a plain HashMap; play and stop reject callers that are
     * not on the server thread.
     */
    private static final Map<UUID, Session> ACTIVE = new HashMap<>();
    /**
     * Game time of each player's last accepted "play" request, used for the 20-tick rate limit and
     * dropped on disconnect.
     */
    private static final Map<UUID, Long> LAST_START = new HashMap<>();

    private SceneService() {}

    /**
     * Any load or parse failure is rethrown as an invalid-scene error naming only the path; the
     * cause's message is not carried over.
     */
    public static SceneDocument load(String path) {
        try { return SceneDocument.parse(ServerJsonStorage.load("scene", path)); }
        catch (Exception e) { throw SceneDocument.invalid("load failed: " + path); }
    }

    /**
     * Records the path on the new session after a successful start so stopPath can match it later;
     * the document overload leaves the path as "".
     */
    public static boolean play(ServerPlayer player, LivingEntity npc, String path, Consumer<Result> completion) {
        var started = play(player, npc, load(path), completion);
        if (started) {
            var session = ACTIVE.get(player.getUUID());
            if (session != null) session.path = path;
        }
        return started;
    }

    public static boolean play(ServerPlayer player, LivingEntity npc, SceneDocument scene, Consumer<Result> completion) {
        if (player == null || player.getServer() == null || !player.getServer().isSameThread())
            throw SceneDocument.invalid("server thread required");
        if (!SceneNetwork.supported(player) || !player.isAlive()) return false;
        // A conflict mode of "ignore" keeps the running scene; the default "replace" goes on to
        // cancel it further down.
        if (ACTIVE.containsKey(player.getUUID()) && scene.text("conflict", "replace").equals("ignore")) return false;
        // Each cue type must be registered before anything starts, because tick looks it up with
        // orElseThrow.
        for (var cue : scene.events()) {
            if (SceneEventRegistry.find(cue.type()).isEmpty())
                throw SceneDocument.invalid("event addon unavailable: " + cue.type());
        }
        var presented = scene.json();
        String guiPath = scene.text("gui", "");
        if (!guiPath.isBlank()) {
            try {
                var gui = JsonParser.parseString(ServerJsonStorage.load("gui", guiPath)).getAsJsonObject();
                SceneGuiDefinition.validate(gui);
                presented.add("_gui", gui);
            } catch (Exception e) {
                if (!guiPath.equals("default_scene_gui.json"))
                    throw SceneDocument.invalid("subtitle GUI unavailable: " + guiPath);
                presented.add("_gui", SceneGuiDefinition.defaults());
            }
        } else presented.remove("_gui");
        // Only entries in "overlays" are rewritten, and only their "text" and "speaker" fields;
        // with no NPC, its name and UUID resolve as empty strings.
        for (String key : List.of("overlays")) if (presented.has(key)) for (JsonElement el : presented.getAsJsonArray(key)) {
            var c = el.getAsJsonObject();
            for (String text : List.of("text", "speaker"))
                if (c.has(text)) c.addProperty(text, PopupTextPlaceholders.resolve(c.get(text).getAsString(), player.getName().getString(), player.getUUID().toString(), npc == null ? "" : npc.getName().getString(), npc == null ? "" : npc.getUUID().toString()));
        }
        // Rebuilt so the anchor, path check and serialized payload all see the resolved GUI and
        // text.
        scene = new SceneDocument(presented);
        SceneDocument.Anchor anchor = anchor(player, npc, scene);
        // The path is checked before stopping the old session, so a bad scene throws and leaves
        // the running one untouched.
        validatePath(player, npc, scene, anchor);
        // The previous session's completion callback runs inside this stop and may start another
        // scene for this player; the following check then makes this call give up.
        stop(player, Result.CANCELLED);
        if (ACTIVE.containsKey(player.getUUID())) return false;
        // The creation time drives tick's 200-tick timeout while the client has not yet sent
        // "ready".
        Session session = new Session(player, npc, scene, completion, player.getServer().overworld().getGameTime());
        session.anchor = anchor;
        ACTIVE.put(player.getUUID(), session);
        try { SceneNetwork.send(player, new SceneNetwork.State("prepare", session.id, scene.serialize(), 0)); }
        catch (RuntimeException e) { stop(player, Result.FAILED); throw e; }
        return true;
    }

    public static void request(ServerPlayer player, SceneNetwork.Request request) {
        try {
            if (request.operation().equals("catalog")) {
                // Catalog and play requests need permission level 2 and are dropped silently
                // otherwise.
                if (!DrmMinecraft.permission(player, 2)) return;
                JsonArray values = new JsonArray();
                // "type" lists up to 1024 event ids; "gui" lists the default first and then each
                // stored GUI that parses and validates, capped at 1024 entries; any other value
                // sends an empty array.
                if (request.value().equals("type")) SceneEventRegistry.ids().stream().limit(1024).forEach(values::add);
                else if (request.value().equals("gui")) {
                    values.add("default_scene_gui.json");
                    for (String value : ServerJsonStorage.list("gui")) {
                        if (values.size() >= 1024) break;
                        if (value.equals("default_scene_gui.json")) continue;
                        try { SceneGuiDefinition.validate(JsonParser.parseString(ServerJsonStorage.load("gui", value)).getAsJsonObject()); values.add(value); }
                        catch (Exception ignored) {}
                    }
                }
                SceneNetwork.send(player, new SceneNetwork.State("catalog", request.session(), values.toString(), 0));
                return;
            }
            if (request.operation().equals("play")) {
                if (!DrmMinecraft.permission(player, 2)) return;
                long now = player.getServer().overworld().getGameTime();
                // At most one requested start per 20 ticks per player
                if (now - LAST_START.getOrDefault(player.getUUID(), Long.MIN_VALUE / 2) < 20) return;
                // The time is stored before play runs, so a start that fails still counts toward
                // the limit.
                LAST_START.put(player.getUUID(), now);
                play(player, null, request.value(), null); return;
            }
            Session session = ACTIVE.get(player.getUUID());
            // Every remaining operation must name the current session's id; requests for a
            // replaced or stale session are ignored.
            if (session == null || !session.id.equals(request.session())) return;
            switch (request.operation()) {
                case "ready" -> {
                    // A start at or above zero means "ready" was already handled, so a repeated
                    // "ready" is ignored.
                    if (session.start >= 0) return;
                    // Checked again because entities and loaded chunks may have changed while the
                    // client prepared.
                    validatePath(player, session.npc, session.scene, session.anchor);
                    // Starting 5 ticks ahead gives the client a shared game-time tick to begin on.
                    session.start = player.getServer().overworld().getGameTime() + 5;
                    var anchor = new JsonObject();
                    anchor.addProperty("dimension", session.anchor.dimension());
                    anchor.addProperty("x", session.anchor.position().x()); anchor.addProperty("y", session.anchor.position().y()); anchor.addProperty("z", session.anchor.position().z()); anchor.addProperty("yaw", session.anchor.yaw());
                    anchor.addProperty("npc", session.npc == null ? "" : session.npc.getUUID().toString());
                    SceneNetwork.send(player, new SceneNetwork.State("start", session.id, anchor.toString(), session.start));
                }
                // Scenes are skippable unless the document sets "skippable" to false.
                case "skip" -> { if (session.scene.flag("skippable", true)) stop(player, Result.SKIPPED); }
                case "abort" -> stop(player, Result.FAILED);
            }
        } catch (RuntimeException exception) {
            // Failures of other operations end the current session as FAILED; play handles its own
            // cleanup, and the player gets a message capped at 200 characters.
            if (!request.operation().equals("play")) stop(player, Result.FAILED);
            player.sendSystemMessage(Component.translatable("lorvifen.scene.error", safe(exception)));
        }
    }

    public static void tick(MinecraftServer server) {
        long now = server.overworld().getGameTime();
        // Iterates over a copy because stop and event actions change ACTIVE during the loop.
        for (Session s : List.copyOf(ACTIVE.values())) {
            // Skips sessions that an earlier iteration removed or replaced.
            if (ACTIVE.get(s.player.getUUID()) != s) continue;
            try {
                // Cancels when the player is removed, dead or no longer in the dimension recorded
                // when the session was created.
                if (s.player.isRemoved() || !s.player.isAlive() || !s.dimension.equals(s.player.level().dimension().identifier().toString())) { stop(s.player, Result.CANCELLED); continue; }
                // A session still waiting for "ready" fails once more than 200 ticks have passed
                // since creation.
                if (s.start < 0) { if (now - s.created > 200) stop(s.player, Result.FAILED); continue; }
                if (now < s.start) continue;
                // Elapsed ticks are capped at the scene duration. Example: start 1000, now 1030,
                // duration 25 gives elapsed 25, which completes the scene below.
                double elapsed = Math.min(s.scene.duration(), (double) (now - s.start));
                var camera = SceneTimeline.camera(s.scene, s.anchor, elapsed, id -> target(s.player, s.npc, id));
                // A camera pose that leaves world bounds, the prepared view distance or loaded
                // chunks throws, which fails the session.
                if (camera != null) validatePosition(s.player, camera.position());
                for (var cue : SceneTimeline.crossed(s.scene, s.previous, elapsed)) {
                    // An event action may stop or replace this session, and then the remaining
                    // cues are not fired.
                    if (ACTIVE.get(s.player.getUUID()) != s) break;
                    SceneEventRegistry.find(cue.type()).orElseThrow().execute(s.player, s.npc, cue.data());
                }
                s.previous = elapsed;
                // Completion wins over sync; sync goes out every 20 ticks after the start and
                // carries elapsed truncated to whole ticks.
                if (ACTIVE.get(s.player.getUUID()) == s && elapsed >= s.scene.duration()) stop(s.player, Result.COMPLETED);
                else if (ACTIVE.get(s.player.getUUID()) == s && (now - s.start) % 20 == 0) SceneNetwork.send(s.player, new SceneNetwork.State("sync", s.id, "", (long) elapsed));
            } catch (RuntimeException exception) { LorvifenGameEditorMod.log("Scene playback rejected: " + safe(exception)); stop(s.player, Result.FAILED); }
        }
    }

    public static boolean stopPath(ServerPlayer player, String path) {
        Session session = ACTIVE.get(player.getUUID());
        // Only a session started through the path overload carries a matching path.
        if (session == null || !session.path.equals(path)) return false;
        stop(player, Result.CANCELLED);
        return true;
    }

    public static boolean active(ServerPlayer player) { return ACTIVE.containsKey(player.getUUID()); }

    public static void stop(ServerPlayer player, Result result) {
        if (player == null || player.getServer() == null || !player.getServer().isSameThread())
            throw SceneDocument.invalid("server thread required");
        // The session is removed before the client is notified or the callback runs, so a nested
        // stop from the callback finds nothing to stop.
        Session s = ACTIVE.remove(player.getUUID());
        if (s == null) return;
        try { SceneNetwork.send(player, new SceneNetwork.State("stop", s.id, result.name(), 0)); }
        catch (RuntimeException e) { LorvifenGameEditorMod.log("Scene stop notification: " + safe(e)); }
        if (s.completion != null) try { s.completion.accept(result); } catch (RuntimeException exception) { LorvifenGameEditorMod.log("Scene completion callback failed: " + safe(exception)); }
    }

    public static void disconnect(ServerPlayer player) { stop(player, Result.CANCELLED); LAST_START.remove(player.getUUID()); }
    /**
     * Drops every session without notifying clients or running callbacks.
     */
    public static void clear() { ACTIVE.clear(); LAST_START.clear(); }

    public static SceneDocument.Anchor anchor(ServerPlayer player, LivingEntity npc, SceneDocument scene) {
        scene.requirePlayableAnchor();
        String mode = scene.text("anchor", "player");
        Entity origin = player;
        String dimension = player.level().dimension().identifier().toString();
        String required = scene.text("dimension", "");
        // A non-blank "dimension" setting must equal the player's current dimension.
        if (!required.isBlank() && !required.equals(dimension)) throw SceneDocument.invalid("dimension mismatch");
        if (origin.level() != player.level()) throw SceneDocument.invalid("anchor dimension mismatch");
        // The "position" mode uses a fixed "anchorPosition" and "anchorYaw", the yaw defaulting to
        // 0 and bounded to plus or minus 360000. Any other mode takes the player's x and z, eye
        // height unless "origin" is not "eyes", and the player's yaw.
        var position = mode.equals("position")
            ? SceneDocument.vector(SceneDocument.object(scene.json(), "anchorPosition"), SceneDocument.Vec.ZERO)
            : new SceneDocument.Vec(origin.getX(), scene.text("origin", "eyes").equals("eyes") ? origin.getEyeY() : origin.getY(), origin.getZ());
        double yaw = mode.equals("position") ? SceneDocument.number(scene.json(), "anchorYaw", 0, -360000, 360000) : origin.getYRot();
        return new SceneDocument.Anchor(dimension, position, yaw);
    }

    public static SceneDocument.Pose target(ServerPlayer viewer, LivingEntity npc, String id) {
        // Resolves "player", "npc", or an entity UUID looked up in the viewer's level; a malformed
        // UUID resolves to no entity.
        Entity entity = switch (id) {
            case "player" -> viewer; case "npc" -> npc;
            default -> { try { yield viewer.level().getEntity(UUID.fromString(id)); } catch (IllegalArgumentException ignored) { yield null; } }
        };
        // Removed entities, dead living entities and entities in another level give null rather
        // than a pose.
        if (entity == null || entity.isRemoved() || entity instanceof LivingEntity living && !living.isAlive() || entity.level() != viewer.level()) return null;
        return new SceneDocument.Pose(new SceneDocument.Vec(entity.getX(), entity.getEyeY(), entity.getZ()), entity.getYRot(), entity.getXRot(), 0, 70);
    }

    /**
     * Rejects a scene when any control point of a camera clip fails validatePosition or any chunk
     * under a clip's x/z bounding box is not loaded.
     */
    private static void validatePath(ServerPlayer player, LivingEntity npc, SceneDocument scene, SceneDocument.Anchor anchor) {
        Set<Long> checked = new HashSet<>();
        for (var clip : scene.cameras()) {
            List<SceneDocument.Vec> points = ScenePathBounds.controls(clip, anchor, id -> target(player, npc, id));
            double minX = Double.POSITIVE_INFINITY, maxX = Double.NEGATIVE_INFINITY, minZ = minX, maxZ = maxX;
            for (var p : points) { validatePosition(player, p); minX = Math.min(minX, p.x()); maxX = Math.max(maxX, p.x()); minZ = Math.min(minZ, p.z()); maxZ = Math.max(maxZ, p.z()); }
            // Block coordinates become chunk coordinates by flooring and shifting right by 4.
            // Example: x 31.5 floors to 31, giving chunk 1; x -0.5 floors to -1, giving chunk -1.
            for (int x = Mth.floor(minX) >> 4; x <= Mth.floor(maxX) >> 4; x++) for (int z = Mth.floor(minZ) >> 4; z <= Mth.floor(maxZ) >> 4; z++) {
                long key = ChunkPos.asLong(x, z);
                // The shared set means a chunk covered by several clips is looked up only once.
                if (checked.add(key) && !player.level().getChunkSource().hasChunk(x, z)) throw SceneDocument.invalid("camera path chunk unavailable");
            }
        }
    }

    private static void validatePosition(ServerPlayer player, SceneDocument.Vec p) {
        if (!Double.isFinite(p.x()) || !Double.isFinite(p.y()) || !Double.isFinite(p.z()) ||
            Math.abs(p.x()) > 29_999_984 || Math.abs(p.z()) > 29_999_984 || Math.abs(p.y()) > 20_000_000)
            throw SceneDocument.invalid("camera world bounds");
        // The view distance in chunks is the smallest of 12, the player's requested distance and
        // the server's distance.
        int view = Math.min(12, Math.min(player.requestedViewDistance(), player.getServer().getPlayerList().getViewDistance()));
        // Two chunks are held back as margin, with a floor of 16 blocks. Example: view 10 gives
        // 128 blocks, the cap of 12 gives 160, and view 2 gives 16.
        int radius = Math.max(16, (view - 2) * 16);
        if (Math.hypot(p.x() - player.getX(), p.z() - player.getZ()) > radius) throw SceneDocument.invalid("camera outside prepared viewing distance");
        if (!player.level().hasChunkAt(BlockPos.containing(p.x(), p.y(), p.z()))) throw SceneDocument.invalid("camera chunk unavailable");
    }

    private static final class Session {
        /**
         * Random per-session id that requests must echo back; start stays -1 until "ready", and
         * previous stays -1 until the first played tick.
         */
        final String id = UUID.randomUUID().toString();
        final ServerPlayer player; final LivingEntity npc; final SceneDocument scene; final Consumer<Result> completion; final long created; final String dimension;
        long start = -1; double previous = -1; SceneDocument.Anchor anchor; String path = "";
        Session(ServerPlayer player, LivingEntity npc, SceneDocument scene, Consumer<Result> completion, long created) { this.player = player; this.npc = npc; this.scene = scene; this.completion = completion; this.created = created; this.dimension = player.level().dimension().identifier().toString(); }
    }
    /**
     * Error text for logs and chat: the message cut to 200 characters, or the exception's simple
     * class name when the message is null.
     */
    private static String safe(Exception e) { String s = e.getMessage(); return s == null ? e.getClass().getSimpleName() : s.substring(0, Math.min(s.length(), 200)); }
}
