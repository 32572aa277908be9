/*
 * Lets the player place the camera keyframes ("spots") of one camera clip in a scene document,
 * using a free-flying camera or walking in the world. The constructor sorts the clip's spots by
 * time into a SceneEditHistory draft. Capturing, dragging markers and the context-menu edits all
 * go through that draft, and apply hands its JSON to onCapture. The live camera comes from
 * previewCamera, which this screen supplies as SceneClientRuntime's preview owner. While walking,
 * the screen is parked in a static session and static tick and GUI listeners drive it until it is
 * reopened or the session ends.
 */
package net.lorvifen.gameeditor.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

import net.lorvifen.gameeditor.api.client.DrmCustomBackgroundScreen;
import net.lorvifen.gameeditor.api.client.EditorLabelDocument;
import net.lorvifen.gameeditor.api.client.EditorLabelUi;
import net.lorvifen.gameeditor.layout.LabelFlowLayout;
import net.lorvifen.gameeditor.scene.SceneDocument;
import net.lorvifen.gameeditor.scene.SceneEditHistory;
import net.lorvifen.gameeditor.scene.SceneEditorOperations;
import net.lorvifen.gameeditor.scene.SceneTimeline;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.lwjgl.glfw.GLFW;

/**
 * Acts as the preview owner, so the runtime asks previewCamera for the camera pose while this
 * screen is the preview.
 */
final class ScenePositionScreen extends DrmCustomBackgroundScreen implements SceneClientRuntime.PreviewOwner {
    /**
     * A footer button: its index into the key array in layoutFooter, its translated label, and its
     * last known rectangle, which the footerActions callback replaces.
     */
    private record FooterAction(int index, String label, EditorOwnerFormFlow.Rect rect) {
    }

    /**
     * Holds the screen while walk mode has the UI closed. The tick listener drives it and clears
     * it when the session ends.
     */
    private static ScenePositionScreen playerSession;
    /**
     * Guards register so the two event listeners are added only once per game run.
     */
    private static boolean registered;
    private final Screen parent;
    private final Consumer<JsonObject> onCapture;
    private final SceneEditHistory draft;
    private final String cameraId;
    private final SceneDocument.Anchor anchor;
    /**
     * Index into the clip's time-sorted spots, or -1 when the next capture should add a new spot
     * at the current time.
     */
    private int selected;
    /**
     * Scene time that a new capture uses; the footer shows it divided by 20.
     */
    private double time;
    /**
     * Free-camera speed, passed to motion.step multiplied by 20; mouse scrolling scales it within
     * .01 to 4.
     */
    private double speed = .25;
    private SceneDocument.Pose pose;
    private final SceneCameraMotion motion = new SceneCameraMotion();
    /**
     * System.nanoTime of the last preview frame; 0 makes the next frame's dt zero so there is no
     * jump after init or removal.
     */
    private long frameClock;
    /**
     * Target look angles; previewCamera eases the pose's yaw and pitch toward them each frame.
     */
    private double lookYaw;
    private double lookPitch;
    private SceneClipMenu contextMenu;
    private boolean looking;
    private ScenePointDrag pointDrag;
    /**
     * Uncommitted document shown while a marker is dragged; document() prefers it over the draft
     * until the drag ends.
     */
    private SceneDocument dragPreview;
    private double dragStartX;
    private double dragStartY;
    private SceneDocument.Pose dragPoint;
    private boolean dragMoved;
    /**
     * cachedCamera is rebuilt only when document() returns a different object than cachedInput, by
     * identity.
     */
    private SceneDocument cachedInput;
    private SceneDocument cachedCamera;
    private String status = "";
    private final EditorLabelDocument footerInfo = new EditorLabelDocument();
    private final EditorOwnerFormFlow footerActions = new EditorOwnerFormFlow();
    private final List<FooterAction> footerButtons = new ArrayList<>();
    private int footerTop;
    /**
     * -1 makes the first layoutFooter call always lay out.
     */
    private int footerLayoutWidth = -1;
    private int footerLayoutHeight = -1;

    /**
     * Recomputes the footer only when the screen size changes. The footer takes a third of the
     * height, at least 98 and at most height-16; for height 240 that gives available 98, footerTop
     * 134, bodyHeight 43 and actionY 189.
     */
    private void layoutFooter() {
        if (width == footerLayoutWidth && height == footerLayoutHeight) return;
        footerLayoutWidth = width;
        footerLayoutHeight = height;
        footerButtons.clear();
        footerActions.begin("scene-position");
        int available = Math.max(1, Math.min(height - 16, Math.max(98, height / 3)));
        footerTop = height - available - 8;
        int bodyHeight = Math.max(12, available / 2 - 6);
        int actionY = footerTop + bodyHeight + 12;
        footerInfo.bounds(font, 16, footerTop + 8, Math.max(1, width - 36), bodyHeight);
        int actionHeight = Math.max(1, height - 8 - actionY);
        footerActions.region(16, actionY, Math.max(1, width - 38), actionHeight);
        // The order here fixes the button indices that mouseClicked dispatches: 0 capture, 1 new,
        // 2 walk, 3 apply, 4 cancel.
        String[] keys = {"capture","new","walk","apply","cancel"};
        List<String> measured = new ArrayList<>(); for (String key : keys) measured.add(text(key));
        LabelFlowLayout.Flow flow = LabelFlowLayout.actions(measured, 0, 0, Math.max(1, width - 38), 6, 30, 98, font::width);
        for (LabelFlowLayout.Cell cell : flow.cells()) {
            // A new Object per button serves as the footerActions identity key for this layout
            // pass.
            String label = text(keys[cell.index()]); Object key = new Object(); int index = cell.index();
            footerButtons.add(new FooterAction(index, label, new EditorOwnerFormFlow.Rect(16 + cell.x(), actionY + cell.y(), cell.width(), cell.height())));
            footerActions.add(key, 16 + cell.x(), actionY + cell.y(), cell.width(), cell.height(), EditorLabelUi.controlHeight(font, Component.literal(label), cell.width(), 12), label, false, r -> {
                // When footerActions reports the button's final rectangle, the matching entry is
                // swapped so drawing and hit tests use it.
                for (int i = 0; i < footerButtons.size(); i++) if (footerButtons.get(i).index() == index) { footerButtons.set(i,new FooterAction(index,label,r)); break; }
            });
        }
        footerActions.finish(font);
    }
    /**
     * GLFW codes held while the screen is open; previewCamera reads them for movement.
     */
    private final Set<Integer> keys = new HashSet<>();
    /**
     * Keys seen down during walk mode, so a held key fires only on the tick it is first pressed.
     */
    private final Set<Integer> worldKeys = new HashSet<>();

    /**
     * The selected argument indexes the unsorted spots. Its time is remembered, the spots are
     * sorted by time, and the index is found again by equal time. With duplicate times the last
     * match wins.
     */
    ScenePositionScreen(Screen parent, SceneDocument document, String cameraId, int selected, SceneDocument.Anchor anchor, double time, Consumer<JsonObject> onCapture) {
        super(Component.translatable("lorvifen.scene.position"));
        this.parent = parent; this.onCapture = onCapture; this.cameraId = cameraId; this.anchor = anchor; this.time = time;
        JsonObject normalized = document.json(); JsonObject raw = jsonClip(normalized);
        JsonArray source = raw.getAsJsonArray("spots");
        double selectedTime = selected >= 0 ? source.get(selected).getAsJsonObject().get("time").getAsDouble() : -1;
        List<JsonElement> sorted = new ArrayList<>(); source.forEach(sorted::add);
        sorted.sort(Comparator.comparingDouble(e -> e.getAsJsonObject().get("time").getAsDouble()));
        JsonArray array = new JsonArray(); sorted.forEach(array::add); raw.add("spots", array);
        draft = new SceneEditHistory(new SceneDocument(normalized));
        this.selected = -1;
        if (selected >= 0) for (int i = 0; i < sorted.size(); i++) if (sorted.get(i).getAsJsonObject().get("time").getAsDouble() == selectedTime) this.selected = i;
        // The start pose is the camera sampled at the given time, or the player's eye pose when
        // sampling yields null.
        pose = SceneTimeline.camera(cameraDocument(), anchor, time, this::target); if (pose == null) pose = playerPose();
        // Selecting a marker also moves time to that spot's scene time.
        if (this.selected >= 0) selectMarker(this.selected);
        lookYaw = pose.yaw(); lookPitch = pose.pitch();
    }

    /**
     * The tick listener drives walk mode and the GUI listener draws marker labels and help over
     * the world. Both return at once when no session is parked.
     */
    static void register() {
        if (registered) return; registered = true; SceneWorldMarkers.register();
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> {
            Minecraft mc = Minecraft.getInstance(); ScenePositionScreen session = playerSession;
            if (session == null) return;
            if (!session.contextValid()) { playerSession = null; return; }
            // Any screen opening ends the walk session; if it is the pause screen, this editor
            // replaces it.
            if (mc.screen != null) { playerSession = null; if (mc.screen instanceof PauseScreen) mc.setScreen(session); return; }
            long window = mc.getWindow().getWindow();
            // With no screen open there are no key callbacks, so P, N, Enter and Escape are polled
            // from GLFW. P captures the player's pose, N adds a point, and Enter or Escape reopen
            // the editor.
            for (int key : new int[]{GLFW.GLFW_KEY_P, GLFW.GLFW_KEY_N, GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_ESCAPE}) {
                boolean down = GLFW.glfwGetKey(window, key) == GLFW.GLFW_PRESS;
                if (down && session.worldKeys.add(key)) {
                    if (key == GLFW.GLFW_KEY_P) { session.pose = playerPose(); session.capture(); }
                    else if (key == GLFW.GLFW_KEY_N) session.newPoint(); else { playerSession = null; mc.setScreen(session); }
                } else if (!down) session.worldKeys.remove(key);
            }
        });
        NeoForge.EVENT_BUS.addListener((RenderGuiEvent.Post event) -> {
            GuiGraphicsExtractor g = event.getGuiGraphics(); if (playerSession == null) return;
            SceneWorldMarkers.labels(g, Minecraft.getInstance().font);
            EditorLabelUi.draw(g, Minecraft.getInstance().font, Component.translatable("lorvifen.scene.position.walk_help"), 12, 12, Math.max(1, Minecraft.getInstance().getWindow().getGuiScaledWidth() - 24), -1, false);
        });
    }

    /**
     * Returns the open editor if it is this screen, otherwise the walk session, which may be null.
     */
    static ScenePositionScreen active() { Minecraft mc = Minecraft.getInstance(); return mc.screen instanceof ScenePositionScreen s ? s : playerSession; }
    /**
     * Valid only while a level exists, the local player is alive, and the level's dimension id
     * equals the anchor's dimension.
     */
    boolean contextValid() { Minecraft mc = Minecraft.getInstance(); return mc.level != null && mc.player != null && mc.player.isAlive() && mc.level.dimension().identifier().toString().equals(anchor.dimension()); }
    SceneDocument document() { return dragPreview == null ? draft.current() : dragPreview; }
    /**
     * Builds a document whose only camera is an enabled copy of the edited clip, with overlays
     * removed, so timeline sampling sees this clip alone.
     */
    SceneDocument cameraDocument() {
        if (cachedInput != document()) {
            JsonObject root = document().json(); JsonObject camera = jsonClip(root).deepCopy(); camera.addProperty("enabled", true);
            JsonArray cameras = new JsonArray(); cameras.add(camera); root.add("cameras", cameras); root.remove("overlays");
            cachedCamera = new SceneDocument(root); cachedInput = document();
        }
        return cachedCamera;
    }
    void problem(RuntimeException e) { status = Component.translatable("lorvifen.scene.invalid").getString() + " " + e.getMessage(); }
    /**
     * The id "npc" resolves to the parent SceneMakerScreen's entity eye pose (null if the entity
     * is gone). Other ids go to SceneClientRuntime.
     */
    SceneDocument.Pose target(String id) {
        Minecraft mc = Minecraft.getInstance();
        if (id.equals("npc") && parent instanceof SceneMakerScreen editor && mc.level != null) {
            Entity entity = mc.level.getEntity(editor.entityId); if (entity == null) return null;
            return new SceneDocument.Pose(new SceneDocument.Vec(entity.getX(), entity.getEyeY(), entity.getZ()), entity.getYRot(), entity.getXRot(), 0, 70);
        }
        return SceneClientRuntime.target(id);
    }
    /**
     * Spot times are offset by sampleStart: scene time = start + spot time - sampleStart. For
     * start 40, spot 30 and sampleStart 10, the marker is sampled at 60.
     */
    SceneDocument.Pose markerPose(int index) {
        SceneDocument.CameraClip c = clip(); double sample = c.options().has("sampleStart") ? c.options().get("sampleStart").getAsDouble() : 0;
        return SceneTimeline.camera(cameraDocument(), anchor, c.start() + c.spots().get(index).time() - sample, this::target);
    }
    SceneDocument.Anchor origin() { return anchor; }
    SceneDocument.CameraClip clip() { return cameraDocument().cameras().getFirst(); }
    int selection() { return selected; }
    /**
     * Throws IllegalStateException when no camera has cameraId, which callers catch and report as
     * status text.
     */
    private JsonObject jsonClip(JsonObject root) {
        for (JsonElement e : root.getAsJsonArray("cameras")) if (e.getAsJsonObject().get("id").getAsString().equals(cameraId)) return e.getAsJsonObject();
        throw new IllegalStateException("camera");
    }
    /**
     * Roll 0 and FOV 70 are fixed; without a player the pose sits at the origin.
     */
    private static SceneDocument.Pose playerPose() { LocalPlayer p = Minecraft.getInstance().player; return p == null ? new SceneDocument.Pose(SceneDocument.Vec.ZERO, 0, 0, 0, 70) : new SceneDocument.Pose(new SceneDocument.Vec(p.getX(), p.getEyeY(), p.getZ()), p.getYRot(), p.getXRot(), 0, 70); }
    /**
     * Out-of-range indices are ignored so a stale marker hit leaves the selection alone.
     */
    void selectMarker(int index) { SceneDocument.CameraClip c = clip(); if (index < 0 || index >= c.spots().size()) return; selected = index; SceneDocument.Spot key = c.spots().get(index); time = c.start() + key.time() - (c.options().has("sampleStart") ? c.options().get("sampleStart").getAsDouble() : 0); }
    private boolean capture() {
        try {
            // The spot-local time the captured spot will have: the selected spot's own time, or
            // the current time clamped into the clip plus sampleStart. For start 40, end 100, time
            // 130 and sampleStart 10, that is clamp(90, 0, 60) + 10 = 70.
            double keyTime = selected >= 0 ? clip().spots().get(selected).time() : SceneTimeline.clamp(time - clip().start(),0,clip().end()-clip().start()) + (clip().options().has("sampleStart") ? clip().options().get("sampleStart").getAsDouble() : 0);
            draft.edit(root -> SceneEditorOperations.capture(jsonClip(root), selected, time, pose, anchor, target(clip().target())));
            // The edit may re-sort spots, so the selection is found again by time within .001.
            for (int i = 0; i < clip().spots().size(); i++) if (Math.abs(clip().spots().get(i).time() - keyTime) < .001) selected = i;
            status = Component.translatable("lorvifen.scene.position.captured").getString();
            if (clip().mode().equals("orbit")) status += " " + Component.translatable("lorvifen.scene.position.orbit_notice").getString();
            return true;
        } catch (RuntimeException e) { status = Component.translatable("lorvifen.scene.invalid").getString() + " " + e.getMessage(); return false; }
    }
    @Override public boolean isPauseScreen() { return false; }
    /**
     * Runs on open and resize: drops any drag, restarts frame timing, matches the look targets to
     * the pose and pushes a fresh preview.
     */
    @Override protected void init() { finishPointDrag(false); frameClock = 0; lookYaw = pose.yaw(); lookPitch = pose.pitch(); update(); }
    /**
     * Closes the UI entirely instead of returning to the parent once the world or dimension no
     * longer matches.
     */
    @Override public void tick() { if (!contextValid()) { Minecraft.getInstance().setScreen(null); return; } }
    @Override public SceneDocument.Pose previewCamera(float partial) {
        // dt is capped at .1 seconds so a stall does not throw the camera far.
        long now = System.nanoTime(); double dt = frameClock == 0 ? 0 : Math.min(.1, (now - frameClock) / 1_000_000_000D); frameClock = now;
        // The camera freezes while a menu or marker drag owns the mouse.
        if (contextMenu != null || pointDrag != null) { motion.stop(); return pose; }
        // Forward uses yaw with zero pitch, so W and S move level regardless of where the camera
        // looks.
        SceneDocument.Vec movement = SceneDocument.Vec.ZERO; SceneDocument.Vec forward = SceneTimeline.direction(pose.yaw(), 0);
        SceneDocument.Vec right = SceneTimeline.localToWorld(new SceneDocument.Vec(1,0,0), pose.yaw());
        if (keys.contains(GLFW.GLFW_KEY_W)) movement = movement.add(forward); if (keys.contains(GLFW.GLFW_KEY_S)) movement = movement.subtract(forward);
        if (keys.contains(GLFW.GLFW_KEY_D)) movement = movement.add(right); if (keys.contains(GLFW.GLFW_KEY_A)) movement = movement.subtract(right);
        if (keys.contains(GLFW.GLFW_KEY_SPACE)) movement = movement.add(new SceneDocument.Vec(0,1,0)); if (keys.contains(GLFW.GLFW_KEY_LEFT_SHIFT)) movement = movement.add(new SceneDocument.Vec(0,-1,0));
        SceneDocument.Vec next = pose.position().add(motion.step(movement, speed * 20, dt));
        // Keep the free camera inside the world limits and loaded chunks.
        if (Math.abs(next.x()) >= 29_999_984 || Math.abs(next.z()) >= 29_999_984 || Math.abs(next.y()) >= 20_000_000d || !Minecraft.getInstance().level.hasChunkAt(BlockPos.containing(next.x(), next.y(), next.z()))) { next = pose.position(); motion.stop(); }
        // Frame-rate independent easing: at dt .05, blend = 1 - e^-1.2, about .70 of the remaining
        // angle per frame.
        double blend = 1 - Math.exp(-24 * dt);
        pose = new SceneDocument.Pose(next, pose.yaw()+(lookYaw-pose.yaw())*blend, pose.pitch()+(lookPitch-pose.pitch())*blend, pose.roll(), pose.fov());
        return pose;
    }
    /**
     * Previews a throwaway 20-tick scene with one absolute-space clip holding a single spot at the
     * current pose, anchored at the origin in the anchor's dimension, with this screen as owner.
     */
    private void update() {
        if (!contextValid()) return;
        JsonObject root = new JsonObject(); root.addProperty("version",1); root.addProperty("duration",20); root.addProperty("hideHud",true);
        JsonObject clip = new JsonObject(); clip.addProperty("id","position"); clip.addProperty("start",0); clip.addProperty("end",20); clip.addProperty("space","absolute");
        JsonArray spots = new JsonArray(); clip.add("spots", spots); SceneEditorOperations.capture(clip, -1, 0, pose, new SceneDocument.Anchor(anchor.dimension(), SceneDocument.Vec.ZERO, 0));
        JsonArray cameras = new JsonArray(); cameras.add(clip); root.add("cameras", cameras);
        SceneClientRuntime.preview(new SceneDocument(root), anchor, 0, this, false);
    }
    @Override public void render(GuiGraphicsExtractor g, int x, int y, float partial) {
        // Layout runs before drawing so footerTop is current for this frame and for hit tests.
        layoutFooter(); SceneWorldMarkers.labels(g, font); g.fill(8, footerTop, width - 8, height - 8, 0xE0111820);
        // The selection line shows "+" for a new point and the time divided by 20.
        footerInfo.textRetainingScroll(List.of(Component.translatable("lorvifen.scene.position.help"), Component.translatable("lorvifen.scene.position.selection", selected < 0 ? "+" : Integer.toString(selected + 1), String.format(Locale.ROOT, "%.2f", time / 20D)), Component.literal(String.format(Locale.ROOT, "X %.2f  Y %.2f  Z %.2f  | FOV %.1f", pose.position().x(), pose.position().y(), pose.position().z(), pose.fov())), Component.literal(status)));
        footerInfo.draw(g, font, 0xFFFFFFFF, false, false);
        for (FooterAction action : footerButtons) {
            EditorOwnerFormFlow.Rect r = action.rect();
            // Clips each button to the footer's lower half, the same band mouseClicked accepts for
            // button clicks.
            GuiPoseScissor.push(g, 16, footerTop + (height - footerTop - 8) / 2 + 6, Math.max(1, width - 32), Math.max(1, (height - footerTop - 8) / 2 - 6));
            try {
                boolean hovered = r.contains(x, y) && y >= footerTop + (height - footerTop - 8) / 2 + 6 && y < height - 8;
                // A flat fill stands in when the skin renderer reports it drew nothing.
                if (!DrmUiSkinRenderer.drawClientButton(g, r.x(), r.y(), r.width(), r.height(), true, hovered)) g.fill(r.x(), r.y(), r.x() + r.width(), r.y() + r.height(), 0xFF385975);
                EditorLabelUi.drawControl(g, font, Component.literal(action.label()), r.x(), r.y(), r.width(), r.height(), 6, true, 0xFFFFFFFF, false);
            } finally { g.nextStratum(); g.disableScissor(); }
        }
        // The context menu goes last, on a new stratum, so it sits above the footer.
        footerActions.draw(g); renderMenu(g, x, y);
    }
    private void renderMenu(GuiGraphicsExtractor g, int x, int y) {
        if (contextMenu != null) { g.pose().pushMatrix(); g.nextStratum(); contextMenu.render(g, font, x, y); g.pose().popMatrix(); }
    }
    /**
     * The parent screen is set before the draft JSON is delivered.
     */
    private void apply() { Minecraft.getInstance().setScreen(parent); onCapture.accept(draft.current().json()); }
    private void newPoint() {
        // Refuses when time is within .002 of the clip end, since no later point fits.
        double end = clip().end(); if (time >= end - .002) { status = Component.translatable("lorvifen.scene.position.end").getString(); return; }
        double next = Math.min(end, Math.max(clip().start(), time + 20));
        double sample = clip().options().has("sampleStart") ? clip().options().get("sampleStart").getAsDouble() : 0;
        // If a spot already sits at the proposed time, the gap is halved: with time 40 and a spot
        // at 60, next becomes 50.
        for (SceneDocument.Spot key : clip().spots()) if (Math.abs(clip().start()+key.time()-sample-next) < .001) { next = (time + next) / 2; break; }
        // Clearing the selection makes capture add a spot; in walk mode the player's own pose is
        // captured.
        selected = -1; time = next; if (playerSession == this) pose = playerPose(); capture();
    }
    /**
     * Parks this screen and closes the UI so the player can walk; the tick listener takes over
     * input.
     */
    private void walk() { playerSession = this; worldKeys.clear(); Minecraft.getInstance().setScreen(null); }
    @Override public boolean keyPressed(int key, int scan, int modifiers) {
        // A drag or menu swallows every key; only Escape acts, cancelling the drag or closing the
        // menu.
        if (pointDrag != null) { if (key == GLFW.GLFW_KEY_ESCAPE) finishPointDrag(false); return true; }
        if (contextMenu != null) { if (key == GLFW.GLFW_KEY_ESCAPE) contextMenu = null; return true; }
        switch (key) {
            case GLFW.GLFW_KEY_ENTER -> { apply(); return true; }
            case GLFW.GLFW_KEY_ESCAPE -> { onClose(); return true; }
            case GLFW.GLFW_KEY_P -> { capture(); return true; }
            case GLFW.GLFW_KEY_N -> { newPoint(); return true; }
            // Arrows step 20, or 1 with Shift, stay inside the clip and leave selection so the
            // next capture adds a point.
            case GLFW.GLFW_KEY_LEFT -> { selected = -1; time = Math.max(clip().start(), time - (hasShiftDown() ? 1 : 20)); return true; }
            case GLFW.GLFW_KEY_RIGHT -> { selected = -1; time = Math.min(clip().end(), time + (hasShiftDown() ? 1 : 20)); return true; }
            // Without Control, Z is recorded as a held key like any other.
            case GLFW.GLFW_KEY_Z -> { if (hasControlDown()) { draft.undo(); selected = -1; return true; } }
            default -> { }
        }
        // Keys not handled above are held for free-camera movement until released.
        keys.add(key); return true;
    }
    @Override public boolean keyReleased(int key, int scan, int modifiers) { keys.remove(key); return true; }
    /**
     * Priority order: menu, footer widgets, marker drag, then right-button looking at .3 degrees
     * per pixel with pitch held to ±90.
     */
    @Override public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        if (contextMenu != null) { contextMenu.drag(x, y, button); return true; }
        if (footerInfo.mouseDragged(x, y, button) || footerActions.drag(x, y, button)) return true;
        if (pointDrag != null) { if (button == 0) dragPointTo(x, y); return true; }
        if (button == 1 && looking) {
            lookYaw += dx * .3; lookPitch = SceneTimeline.clamp(lookPitch + dy * .3, -90, 90); return true;
        }
        return false;
    }
    @Override public boolean mouseClicked(double x, double y, int button) {
        // During a drag, a right click cancels it and every click is consumed.
        layoutFooter(); if (pointDrag != null) { if (button == 1) finishPointDrag(false); return true; }
        if (contextMenu != null) {
            if (button == 0) { String action = contextMenu.click(x, y); if (!action.isEmpty()) menuAction(action, (int) x, (int) y); }
            return true;
        }
        if (y < footerTop) {
            int hit = SceneWorldMarkers.hit(x, y);
            // On a marker, a right click opens the point menu and a left click starts dragging it.
            if (hit >= 0) { selectMarker(hit); if (button == 1) openPointMenu((int) x, (int) y); else if (button == 0) beginPointDrag(x, y); return true; }
            if (button == 1) {
                int segment = SceneWorldMarkers.hitSegment(x, y);
                // A segment hit selects the spot at the segment's start, which the path edits
                // treat as the outgoing spot.
                if (segment >= 0) { selectMarker(segment); openPathMenu((int) x, (int) y); return true; }
                looking = true; return true;
            }
        }
        if (footerInfo.mouseClicked(x, y, button) || footerActions.click(x, y, button)) return true;
        // Footer buttons respond only to left clicks inside the clipped action band.
        if (button == 0 && y >= footerTop + (height - footerTop - 8) / 2 + 6 && y < height - 8) for (FooterAction action : footerButtons) if (action.rect().contains(x, y)) {
            switch (action.index()) { case 0 -> capture(); case 1 -> newPoint(); case 2 -> walk(); case 3 -> apply(); case 4 -> onClose(); default -> { } }
            return true;
        }
        // Clicks are always consumed so nothing reaches widgets behind the screen.
        return true;
    }
    @Override public boolean mouseReleased(double x, double y, int button) {
        if (contextMenu != null) contextMenu.release(button); footerInfo.mouseReleased(button); footerActions.release(button);
        // Releasing the left button applies the final cursor position before committing the drag.
        if (button == 0 && pointDrag != null) { dragPointTo(x, y); finishPointDrag(true); }
        if (button == 1) looking = false; return true;
    }
    private void beginPointDrag(double x, double y) {
        // Dragging starts only if the marker pose can be sampled and SceneWorldMarkers returns a
        // drag handle.
        dragPoint = markerPose(selected); if (dragPoint == null) return; pointDrag = SceneWorldMarkers.beginDrag(this, dragPoint.position(), x, y);
        if (pointDrag == null) return;
        // Held keys, motion and looking are cleared so the camera stays still while the marker
        // moves.
        dragStartX = x; dragStartY = y; dragMoved = false; dragPreview = null; keys.clear(); motion.stop(); looking = false;
        lookYaw = pose.yaw(); lookPitch = pose.pitch(); status = text("drag_help");
    }
    private void dragPointTo(double x, double y) {
        // A 3-pixel dead zone keeps a plain click from moving the marker.
        if (!dragMoved && Math.hypot(x - dragStartX, y - dragStartY) < 3) return;
        // Cursor positions over the footer or outside the screen are ignored.
        if (x < 0 || x >= width || y < 0 || y >= footerTop) { return; }
        try {
            SceneDocument.Vec next = pointDrag.position(x, y);
            // Positions that are not finite, lie beyond the world limits or fall in an unloaded
            // chunk are rejected, leaving the last preview.
            if (!Double.isFinite(next.x()) || !Double.isFinite(next.y()) || !Double.isFinite(next.z())
                    || Math.abs(next.x()) >= 29_999_984 || Math.abs(next.z()) >= 29_999_984
                    || Math.abs(next.y()) >= 20_000_000d
                    || !Minecraft.getInstance().level.hasChunkAt(BlockPos.containing(next.x(), next.y(), next.z()))) {
                status = text("drag_boundary"); return;
            }
            // Each move starts from the committed draft, not the previous preview.
            JsonObject root = draft.current().json(); JsonObject camera = jsonClip(root);
            JsonObject original = camera.getAsJsonArray("spots").get(selected).getAsJsonObject().deepCopy();
            SceneEditorOperations.capture(camera, selected, time, new SceneDocument.Pose(next, dragPoint.yaw(), dragPoint.pitch(), dragPoint.roll(), dragPoint.fov()), anchor, target(clip().target()));
            JsonObject moved = camera.getAsJsonArray("spots").get(selected).getAsJsonObject();
            // Only the position changes: yaw, pitch, roll and FOV are restored from the original
            // spot, or removed if it lacked them. In orbit mode, yaw and pitch keep what capture
            // computed.
            for (String field : List.of("yaw", "pitch", "roll", "fov")) {
                if (clip().mode().equals("orbit") && (field.equals("yaw") || field.equals("pitch"))) continue;
                if (original.has(field)) moved.add(field, original.get(field).deepCopy()); else moved.remove(field);
            }
            dragPreview = new SceneDocument(root); dragMoved = true; status = text("drag_help");
        } catch (RuntimeException ex) { problem(ex); }
    }
    /**
     * Commits the preview to history only when commit is true and a move happened; Escape, right
     * click, init and removal cancel it.
     */
    private void finishPointDrag(boolean commit) {
        if (pointDrag == null) return;
        boolean changed = dragPreview != null;
        if (commit && changed) draft.replace(dragPreview);
        pointDrag = null; dragPreview = null; dragMoved = false; keys.clear();
        status = text(commit && changed ? "captured" : "drag_cancelled");
        if (commit && changed && clip().mode().equals("orbit")) status += " " + text("orbit_notice");
    }
    private String text(String key) { return Component.translatable("lorvifen.scene.position." + key).getString(); }
    private SceneClipMenu.Entry entry(String action, boolean enabled) { return new SceneClipMenu.Entry(action, text(action), enabled); }
    private void openPointMenu(int x, int y) {
        keys.clear(); motion.stop(); looking = false;
        // Path editing needs a following spot and a non-orbit clip; deleting needs at least two
        // spots so one remains.
        contextMenu = new SceneClipMenu(x, y, width, height, text("point_menu"), List.of(
                entry("tp", true), entry("move_here", true),
                entry("path_menu", selected + 1 < clip().spots().size() && !clip().mode().equals("orbit")),
                entry("delete", clip().spots().size() > 1)), 8);
    }
    private void openPathMenu(int x, int y) {
        keys.clear(); motion.stop(); looking = false;
        boolean editable = selected >= 0 && selected + 1 < clip().spots().size() && !clip().mode().equals("orbit");
        contextMenu = new SceneClipMenu(x, y, width, height, text("path_menu"), List.of(
                entry("linear", editable), entry("smooth", editable), entry("midpoint", editable), entry("bend_here", editable)), 8);
    }
    private void menuAction(String action, int x, int y) {
        // Opening the path submenu replaces the point menu instead of closing it.
        if (action.equals("path_menu")) { openPathMenu(x, y); return; }
        contextMenu = null;
        try { switch (action) {
            // Teleports the free camera to the marker's sampled pose and refreshes the preview.
            case "tp" -> { SceneDocument.Pose marker = markerPose(selected); if (marker != null) { pose = marker; lookYaw = pose.yaw(); lookPitch = pose.pitch(); motion.stop(); update(); } }
            // Recaptures the selected spot from the current camera pose.
            case "move_here" -> capture();
            case "linear", "smooth" -> {
                // The curve property is set on the selected spot, which starts the segment.
                draft.edit(root -> jsonClip(root).getAsJsonArray("spots").get(selected).getAsJsonObject().addProperty("curve", action));
                status = text(action.equals("smooth") ? "smooth_help" : "linear");
            }
            case "midpoint", "bend_here" -> addBetween(action.equals("bend_here"));
            case "delete" -> { if (clip().spots().size() > 1) { draft.edit(root -> jsonClip(root).getAsJsonArray("spots").remove(selected)); selected = -1; } }
            default -> { }
        } } catch (RuntimeException ex) { problem(ex); }
    }
    /**
     * Inserts a spot halfway between the selected spot and the next. For spot times 20 and 60 with
     * start 0 and sampleStart 0, it goes at 40. Bend uses the current camera pose; midpoint uses
     * the pose sampled on the path.
     */
    private void addBetween(boolean here) {
        SceneDocument.CameraClip c = clip(); if (selected < 0 || selected + 1 >= c.spots().size()) return;
        double sample = c.options().has("sampleStart") ? c.options().get("sampleStart").getAsDouble() : 0;
        double sourceTime = (c.spots().get(selected).time() + c.spots().get(selected + 1).time()) / 2;
        double at = c.start() + sourceTime - sample;
        // The midpoint's scene time must lie inside the clip.
        if (at < c.start() || at > c.end()) { status = text("segment_outside"); return; }
        SceneDocument.Pose point = here ? pose : SceneTimeline.camera(cameraDocument(), anchor, at, this::target);
        int outgoing = selected;
        // The outgoing spot and the new spot are both marked smooth, and selection moves to the
        // new spot that now follows the outgoing one.
        draft.edit(root -> { JsonObject camera = jsonClip(root); camera.getAsJsonArray("spots").get(outgoing).getAsJsonObject().addProperty("curve", "smooth"); SceneEditorOperations.capture(camera, -1, at, point, anchor, target(c.target()));
            for (JsonElement e : camera.getAsJsonArray("spots")) if (Math.abs(e.getAsJsonObject().get("time").getAsDouble() - sourceTime) < .001) e.getAsJsonObject().addProperty("curve", "smooth"); });
        selected = outgoing + 1; time = at; status = text("midpoint_help");
    }
    /**
     * Control-scroll changes FOV by 2 per notch within 1 to 170; plain scroll scales speed by 1.2
     * per notch, so .25 becomes .30.
     */
    @Override public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        if (contextMenu != null) { contextMenu.wheel(x, y, vertical); return true; }
        if (pointDrag != null) return true;
        if (footerInfo.wheel(x, y, vertical) || footerActions.wheel(x, y, vertical)) return true;
        // Scrolls over the footer are consumed without changing the camera.
        if (y >= footerTop) return true;
        if (hasControlDown()) pose = new SceneDocument.Pose(pose.position(), pose.yaw(), pose.pitch(), pose.roll(), SceneTimeline.clamp(pose.fov() - vertical * 2, 1, 170));
        else speed = SceneTimeline.clamp(speed * Math.pow(1.2, vertical), .01, 4);
        update(); return true;
    }
    /**
     * Ends any walk session; returns to the parent only while the world context is still valid.
     */
    @Override public void onClose() { playerSession = null; Minecraft.getInstance().setScreen(contextValid() ? parent : null); }
    /**
     * Cancels any drag, clears input and frame timing, and releases preview ownership before the
     * screen goes.
     */
    @Override public void removed() { finishPointDrag(false); keys.clear(); motion.stop(); frameClock = 0; looking = false; contextMenu = null; SceneClientRuntime.endPreview(this); super.removed(); }
}
