/*
 * Edits a cinematic scene held as JSON, with camera, overlay, audio and event clips placed on
 * numbered tracks of a timeline measured in ticks (20 per second). Every change to the document
 * goes through SceneEditHistory, usually via edit(), so undo and redo cover it. The inspector
 * shows schema fields for the selected clip or camera spot and buffers typed text in
 * inspectorValues; applyInspector commits that buffer and runs before most other actions so
 * pending text is not lost. Mouse handlers select, move, resize and retime clips, showing a
 * preview time while dragging and writing the result on release. Each tick and each frame,
 * updatePreview advances the playhead and sends the document with a captured anchor to
 * SceneClientRuntime.
 */
package net.lorvifen.gameeditor.client;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.IntStream;

import net.lorvifen.gameeditor.api.client.LorvifenClientEditorRegistry;
import net.lorvifen.gameeditor.api.client.EditorResizeBarUi;
import net.lorvifen.gameeditor.api.client.GuiMakerOpenRequest;
import net.lorvifen.gameeditor.dialogue.DialogueDocument;
import net.lorvifen.gameeditor.scene.SceneClipEditing;
import net.lorvifen.gameeditor.scene.SceneDocument;
import net.lorvifen.gameeditor.scene.SceneEditHistory;
import net.lorvifen.gameeditor.scene.SceneEditorOperations;
import net.lorvifen.gameeditor.scene.SceneEventRegistry;
import net.lorvifen.gameeditor.scene.SceneGuiDefinition;
import net.lorvifen.gameeditor.scene.SceneNetwork;
import net.lorvifen.gameeditor.scene.SceneTimeline;
import net.lorvifen.gameeditor.scene.SceneTimelinePanelLayout;
import net.lorvifen.gameeditor.scene.SceneTracks;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.lorvifen.gameeditor.client.compat.EditBox;
import net.lorvifen.gameeditor.client.compat.MultiLineEditBox;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import org.lwjgl.glfw.GLFW;

/**
 * Screen that SceneClientRuntime identifies as the preview owner through endPreview(this) and
 * preview(..., this, ...); the base class supplies the file flyouts, the widget helpers and the
 * status line.
 */
final class SceneMakerScreen extends DatabaseJsonEditorScreen implements SceneClientRuntime.PreviewOwner {
    /**
     * Holds the current document and its undo stack. Code that changes the document goes through
     * history.edit, history.replace or history.undo/redo so that the current document is swapped
     * rather than mutated in place.
     */
    private SceneEditHistory history = new SceneEditHistory(new SceneDocument(SceneDocument.defaults()));
    /**
     * selectedKind is "scene" or the name of a root array ("cameras", "overlays", "audio",
     * "events"); selectedSpot indexes a camera's "spots" array, and -1 means the whole clip.
     * selectedIds keeps the multi-selection in insertion order and selectedId is its primary
     * member.
     */
    private String selectedId="", selectedKind="scene"; private int selectedSpot=-1, inspectorScroll, trackScroll, timelineHeight=164; private final LinkedHashSet<String> selectedIds=new LinkedHashSet<>();
    /**
     * Track locks and hidden tracks are editor-only row indices and are never written to the
     * document. playhead, loopIn, loopOut and windowStart are in ticks; zoom divides the scene
     * duration to get the visible span.
     */
    private final Set<Integer> lockedTracks=new HashSet<>(), hiddenTracks=new HashSet<>(); private double playhead, zoom=1, windowStart, loopIn, loopOut=200; private boolean playing, looping, validFields=true;
    /**
     * During a drag, dragOriginalTime is the key, start or end time at press, dragStartTime is the
     * mouse time at press and dragPreviewTime is the snapped target. resizeEdge is -1 for the left
     * edge, 1 for the right edge and 0 for a move.
     */
    private boolean draggingCursor, draggingKey, draggingClip; private double dragOriginalTime, dragStartTime, dragPreviewTime; private int resizeEdge; private SceneColorPicker colorPicker; private boolean renderingCompleteInspector; private SceneClipMenu clipMenu;
    /**
     * contextTime and contextHits keep the right-click time and the overlapping clips so the clip
     * menu can act on them later; the grab values are the mouse offsets inside a scrollbar thumb.
     */
    private double contextTime; private double scrollGrab; private boolean draggingScroll, draggingTrackScroll; private double trackScrollGrab; private List<String[]> contextHits=List.of();
    /**
     * The lastEmpty fields detect a double click on empty track space. catalogRequest is the id of
     * the outstanding server catalog request, and clipboard entries are {kind, clip} pairs. clock
     * is the nanoTime of the last preview update.
     */
    private boolean draggingTimelineResize; private String colorKey=""; private String catalogRequest=""; private Consumer<String> catalogHandler; private long lastEmptyClick; private double lastEmptyX; private int lastEmptyRow=-1; private long clock=System.nanoTime(); private SceneDocument.Anchor anchor; private List<JsonObject> clipboard=List.of();
    /**
     * Besides field text keyed by field key, inspectorValues also holds "_loaded:" and "_initial:"
     * marker entries. savedSnapshot is the serialized document at the last save or load and drives
     * the dirty marker.
     */
    private final Map<String,String> inspectorValues=new LinkedHashMap<>(); private List<SceneInspectorSchema.Field> inspectorFields=List.of(); private String savedSnapshot=""; private boolean pendingLoad;
    /**
     * previewDocument is a cached copy of the current document with the loaded GUI definition
     * injected; previewBase is the document it was built from and guiRequested is the GUI path
     * last requested.
     */
    private JsonObject previewGui; private String guiRequested=""; private SceneDocument previewBase, previewDocument;

    /**
     * Captures an anchor at once so the preview can start on the first tick without waiting for an
     * explicit re-anchor.
     */
    SceneMakerScreen(int entityId, DialogueDocument document) {
        super(entityId, document, "lorvifen.scene.title");
        captureAnchor();
    }

    /**
     * Registers the plain open and the source open under the same editor id. The "load_existing"
     * mode only sets pendingLoad, so the load flyout opens on the first tick once the screen is on
     * screen.
     */
    static void register() {
        SceneOverlayRenderer.register();
        ScenePositionScreen.register();
        LorvifenClientEditorRegistry.register("scene_maker", (id, doc) -> EditorGuiScaleGuard.openEditorScreen(new SceneMakerScreen(id, doc)));
        LorvifenClientEditorRegistry.registerSource("scene_maker", (id, doc, mode) -> {
            SceneMakerScreen screen=new SceneMakerScreen(id, doc);
            screen.pendingLoad=mode.equals("load_existing");
            EditorGuiScaleGuard.openEditorScreen(screen);
        });
    }

    @Override protected String jsonKind() { return "scene"; }
    @Override protected String titleText() { return tr("lorvifen.scene.title"); }
    /**
     * Appends " *" whenever the current serialization differs from the snapshot taken at the last
     * save or load.
     */
    @Override protected String subtitleText() { return (loadedPath.isBlank() ? tr("lorvifen.scene.unsaved") : loadedPath) + (history.current().serialize().equals(savedSnapshot) ? "" : " *"); }
    @Override protected boolean supportsSaveShortcut() { return true; }
    @Override protected String currentJson() { return new GsonBuilder().setPrettyPrinting().create().toJson(history.current().json()); }
    @Override protected String suggestedFileName() { return sanitizeFile(history.current().text("id", "scene"), "scene"); }
    /**
     * Restores a fresh default document and clears every selection, view and playback field, then
     * re-captures the anchor because the default anchor settings may differ from the previous
     * draft.
     */
    @Override protected void resetDraft() { history.replace(new SceneDocument(SceneDocument.defaults())); selectedIds.clear(); selectedId=""; selectedKind="scene"; lockedTracks.clear(); hiddenTracks.clear(); windowStart=0; zoom=1; trackScroll=0; selectedSpot=-1; inspectorScroll=0; playhead=0; playing=false; loopOut=200; inspectorValues.clear(); captureAnchor(); }

    /**
     * Commits buffered inspector text without rebuilding widgets; the base class calls this before
     * saving.
     */
    @Override protected void syncDraft() { applyInspector(false); }
    @Override protected boolean canSaveDraft() {
        return validFields && supportedAnchor();
    }

    /**
     * Besides answering, this disables playback when the document's anchor is unsupported: it
     * stops playing, drops the anchor and ends the preview. Because it runs from updatePreview
     * every frame, the status message is re-set for as long as the anchor stays unsupported.
     */
    private boolean supportedAnchor() {
        if (history.current().hasSupportedAnchor()) return true;
        status=tr("lorvifen.scene.anchor_required");
        playing=false;
        anchor=null;
        SceneClientRuntime.endPreview(this);
        return false;
    }
    /**
     * Records what was saved so the subtitle star disappears and "Run saved" accepts the file.
     */
    @Override protected void afterSuccessfulSave() { savedSnapshot=history.current().serialize(); }

    /**
     * On a parse failure only the status changes and the current draft is kept. On success the
     * view is reset and the loop end follows the loaded scene's duration.
     */
    @Override
    protected void applyLoadedJson(String path, String json) {
        try {
            SceneDocument loaded=SceneDocument.parse(json);
            history.replace(loaded); savedSnapshot=loaded.serialize();
            lockedTracks.clear(); hiddenTracks.clear(); windowStart=0; zoom=1; trackScroll=0; playing=false;
            select("scene", "", -1, false);
            playhead=0; loopOut=loaded.duration(); captureAnchor();
        } catch (RuntimeException e) { status=tr("lorvifen.scene.invalid")+" "+e.getMessage(); }
    }

    /**
     * GUI replies are accepted only for the path this screen last asked for, so a late reply for
     * an older path is dropped. If that load fails, the default GUI path falls back to built-in
     * defaults and any other path leaves no GUI. Clearing previewBase forces previewDocument to
     * rebuild with the new GUI.
     */
    @Override
    public void receiveServerJsonLoadResult(long requestId, String kind, String path, boolean success, String json, String message) {
        if (kind.equals("gui")) {
            if (!path.equals(guiRequested)) return;
            try {
                if (!success) throw new IllegalArgumentException(message);
                JsonObject gui=JsonParser.parseString(json).getAsJsonObject();
                SceneGuiDefinition.validate(gui);
                previewGui=gui;
            } catch (RuntimeException e) {
                previewGui=path.equals("default_scene_gui.json") ? SceneGuiDefinition.defaults() : null;
                status=tr("lorvifen.scene.invalid")+" "+e.getMessage();
            }
            previewBase=null;
            return;
        }
        // Scene JSON is parsed here first, so a malformed file only sets the status and never
        // reaches the base handler.
        if (kind.equals(jsonKind()) && success) {
            try { SceneDocument.parse(json); } catch (RuntimeException e) {
                status=tr("lorvifen.scene.invalid")+" "+e.getMessage();
                return;
            }
        }
        super.receiveServerJsonLoadResult(requestId, kind, path, success, json, message);
    }

    /**
     * The inspector column is 250 px wide and sits 24 px in from the right edge.
     */
    private int inspectorX() { return editorWidth()-274; }
    /**
     * Clamping writes back to the field, so a smaller window permanently shrinks the stored
     * height.
     */
    private int timelineHeight() { timelineHeight=SceneTimelinePanelLayout.clampHeight(timelineHeight, editorHeight(), viewY()); return timelineHeight; }
    private int timelineY() { return editorHeight()-20 - timelineHeight(); }
    private int timelineX() { return 176; }
    private int timelineWidth() { return editorWidth()-212; }
    private int viewX() { return 190; }
    private int viewY() { return 112; }
    private int viewW() { return inspectorX()-viewX()-14; }
    /**
     * The preview area stops 40 px above the timeline to leave the row of playback controls at
     * timelineY()-28.
     */
    private int viewH() { return timelineY()-viewY()-40; }
    private int visibleTrackRows() { return SceneTimelinePanelLayout.visibleRows(timelineHeight()); }
    private int trackRowsBottom() { return timelineY() + timelineHeight() - 22; }
    private int trackScrollbarX() { return 34; }
    private SceneTimelinePanelLayout.Scrollbar trackScrollbar() {
        // The track scrollbar starts below the 32 px ruler header and stops above the footer
        // buttons.
        return SceneTimelinePanelLayout.scrollbar(timelineY()+32, Math.max(1, timelineHeight()-54), SceneTracks.count(history.current().json()), visibleTrackRows(), trackScroll);
    }
    private void clampTrackScroll() { trackScroll=SceneTimelinePanelLayout.clampScroll(trackScroll, SceneTracks.count(history.current().json()), visibleTrackRows()); }
    /**
     * Ticks shown across the timeline, never below 10. For example, duration 200 at zoom 4 gives
     * 50, and duration 30 at zoom 8 gives 3.75, raised to 10.
     */
    private double visibleTime() { return Math.max(10, history.current().duration()/zoom); }
    /**
     * Linear map from ticks to screen x. With windowStart 50, visibleTime 100 and width 700, t=100
     * maps to 176+350=526.
     */
    private int timeX(double t) { return timelineX()+(int)Math.round((t-windowStart)/visibleTime()*timelineWidth()); }
    /**
     * Inverse of timeX, clamped to the scene, so clicks past either end land on 0 or on the
     * duration.
     */
    private double mouseTime(double x) { return SceneTimeline.clamp(windowStart+(x-timelineX())/timelineWidth()*visibleTime(), 0, history.current().duration()); }
    /**
     * Snaps to whole ticks unless Shift is held; Math.rint sends exact halves to the even
     * neighbour, so 2.5 becomes 2.
     */
    private double snap(double t) { return hasShiftDown() ? t : Math.rint(t); }

    @Override
    protected void addTopbarActions(int startX) {
        addButton(startX, 16, 64, tr("lorvifen.scene.undo"), b -> undo());
        addButton(startX+70, 16, 64, tr("lorvifen.scene.redo"), b -> redo());
        // Runs the saved file only when the draft has a path and matches the last save; otherwise
        // it asks the user to save first. The live preview ends before the saved run starts.
        addButton(startX+140, 16, 98, tr("lorvifen.scene.run_saved"), b -> { syncDraft(); if (!validFields) return; if (!loadedPath.isBlank() && history.current().serialize().equals(savedSnapshot)) { SceneClientRuntime.endPreview(this); SceneClientRuntime.playSaved(loadedPath); } else status=tr("lorvifen.scene.save_first"); });
        // Playback stops and a GUI path is guaranteed before the GUI maker opens. When the path is
        // blank, the default path is written through edit, so that change is undoable.
        addButton(startX+244, 16, 80, tr("lorvifen.scene.gui_title"), b -> { if (!applyInspector(false)) return; playing=false; String path=history.current().text("gui", ""); if (path.isBlank()) { path="default_scene_gui.json"; edit(root -> root.addProperty("gui", "default_scene_gui.json")); } EditorGuiScaleGuard.openEditorScreen(new GuiMakerScreen(new GuiMakerOpenRequest(entityId, document, "scene", path, this))); });
        // Re-reads the player position or the configured anchor position; anchor stays null when
        // no player or level exists.
        addButton(startX+330, 16, 80, tr("lorvifen.scene.reanchor"), b -> { captureAnchor(); if (anchor != null) status=tr("lorvifen.scene.anchor_captured"); });
    }

    @Override
    protected void buildContentWidgets() {
        // Buttons stack down the left column. The settings button first commits pending inspector
        // text, then selects the scene root and rebuilds.
        int x=36, y=112; addButton(x,y,140,tr("lorvifen.scene.settings"), b -> { if (applyInspector(false)) { select("scene", "", -1, false); init(); } }); y+=26;
        for (String type : List.of("camera", "subtitle", "fade", "letterbox", "image", "sound", "shake", "event")) {
            // An add button is disabled when its type's default track is locked. The probe object
            // carries only "type", which is enough for SceneTracks to pick the row a new clip of
            // that type would get.
            Button addControl=addButton(x,y,140,tr("lorvifen.scene.add."+type), b -> add(type)); JsonObject probe=new JsonObject(); probe.addProperty("type", type); addControl.active=!lockedTracks.contains(track(SceneEditorOperations.kind(type), probe)); y+=24; }
        // Toggling play resets clock so the first delta does not include the time spent paused.
        int controls=timelineY()-28; addButton(viewX(), controls, 60, tr(playing ? "lorvifen.scene.pause" : "lorvifen.scene.play"), b -> { if (applyInspector(false) && supportedAnchor()) { playing=!playing; clock=System.nanoTime(); init(); } });
        // Stop rewinds to the loop start when looping is on, otherwise to zero.
        addButton(viewX()+66, controls, 52, tr("lorvifen.scene.stop"), b -> { playing=false; playhead=looping ? loopIn : 0; clock=System.nanoTime(); init(); });
        addButton(viewX()+124, controls, 76, tr("lorvifen.scene.position"), b -> position());
        addSwitch(viewX()+206, controls, 98, tr("lorvifen.scene.loop"), looping, b -> { looping=!looping; init(); });
        // Zoom steps by a factor of 1.5 and stays within 1 to 128; clampWindow keeps the visible
        // window inside the scene after the span changes.
        addButton(editorWidth()-108, timelineY(), 30, "−", b -> { zoom=Math.max(1, zoom/1.5); clampWindow(); }); addButton(editorWidth()-72, timelineY(), 30, "+", b -> { zoom=Math.min(128, zoom*1.5); clampWindow(); });
        int timelineFooter=timelineY()+timelineHeight()-21;
        // The new track's number is the old count minus 4, so with the five built-in rows it
        // becomes "Custom 1". Scrolling to the old count brings the new row into view. The button
        // is disabled at 64 tracks.
        addButton(46, timelineFooter, 72, tr("lorvifen.scene.track.new"), b -> { if (!applyInspector(false)) return; int row=SceneTracks.count(history.current().json()); if (edit(root -> SceneTracks.add(root, tr("lorvifen.scene.track.custom")+" "+(row-4)))) { trackScroll=SceneTimelinePanelLayout.clampScroll(row, SceneTracks.count(history.current().json()), visibleTrackRows()); init(); } }).active=SceneTracks.count(history.current().json()) < 64;
        addButton(122, timelineFooter, 20, "↑", b -> { trackScroll=Math.max(0, trackScroll-1); init(); });
        addButton(146, timelineFooter, 20, "↓", b -> { trackScroll=SceneTimelinePanelLayout.clampScroll(trackScroll+1, SceneTracks.count(history.current().json()), visibleTrackRows()); init(); });
        buildInspector();
    }

    /**
     * The selection may no longer exist, for example after undo removes the clip, so it falls back
     * to the scene root before fields are read.
     */
    private void buildInspector() {
        JsonObject value=selectedObject(history.current().json());
        if (value == null) {
            select("scene", "", -1, false);
            value=history.current().json();
        }
        // The schema depends on the kind, on whether a spot is selected and on the object's
        // current values.
        inspectorFields=SceneInspectorSchema.fields(selectedKind, selectedSpot >= 0, value);
        int visibleRows=Math.max(1, (timelineY()-150)/28);
        // Every rebuild returns the inspector to its first row.
        inspectorScroll=0;
        for (int i=0;i<inspectorFields.size();i++) {
            SceneInspectorSchema.Field field=inspectorFields.get(i);
            // Rows are 28 px apart. Values are read through a dotted path, and the schema fallback
            // is used when the path is missing.
            int y=128+i*28; JsonElement fieldValue=fieldValue(value, field.key()); String initial=fieldValue != null ? fieldValue.getAsString() : field.fallback();
            // A spot without its own "space" shows its camera's space, or "local" when the camera
            // has none.
            if (selectedSpot >= 0 && field.key().equals("space") && !value.has("space")) { JsonObject camera=findClip(history.current().json(), selectedId); initial=camera != null && camera.has("space") ? camera.get("space").getAsString() : "local"; }
            // Seconds fields are stored in ticks and shown in seconds, so 40 displays as "2";
            // non-numeric text is left as it is.
            if (field.seconds()) { try { initial=format(Double.parseDouble(initial)/20.0); } catch (NumberFormatException ignored) {} }
            // The entry is created empty if absent; the "_loaded:" marker then tells whether that
            // emptiness is a first visit or text the user cleared.
            String current=inspectorValues.computeIfAbsent(field.key(), k -> "");
            // First visit: seed with the document value and store it as the "_initial:" baseline.
            // Later rebuilds keep whatever the user typed, and applyInspector compares against the
            // baseline to find changed fields.
            if (current.isEmpty() && !inspectorValues.containsKey("_loaded:"+field.key())) { current=initial; inspectorValues.put(field.key(), current); inspectorValues.put("_loaded:"+field.key(), "1"); inspectorValues.put("_initial:"+field.key(), initial); }
            // The track button lists only unlocked lanes. Choosing one writes "track" at once
            // through edit and scrolls that lane into view; the button is inactive while the
            // selection is on a locked track.
            if (field.key().equals("track")) { int row=track(selectedKind, value); addButton(inspectorX()+106,y,132,trackLabel(row), b -> { if (selectionLocked() || !applyInspector(false)) return; openChoice(tr(field.label()), "", Integer.toString(row), IntStream.range(0, SceneTracks.count(history.current().json())).filter(lane -> !lockedTracks.contains(lane)).mapToObj(lane -> choice(Integer.toString(lane), trackLabel(lane), "")).toList(), chosenLane -> { int target=Integer.parseInt(chosenLane); if (edit(root -> selectedObject(root).addProperty("track", target))) { trackScroll=SceneTimelinePanelLayout.clampScroll(target, SceneTracks.count(history.current().json()), visibleTrackRows()); init(); } }); }).active=!selectionLocked(); }
            else if (field.options().equals("true,false")) { boolean enabled=Boolean.parseBoolean(current); addSwitch(inspectorX()+106,y,132,tr("lorvifen.scene.value."+enabled),enabled,b -> { if (!applyInspector(false)) return; chooseValue(field.key(), Boolean.toString(!enabled)); }).active=!selectionLocked(); }
            else if (!field.options().isBlank()) { String displayed=current; addButton(inspectorX()+106,y,132,tr(field.key().equals("anchor") && displayed.equals("npc") ? "lorvifen.scene.anchor_choose" : "lorvifen.scene.value."+displayed),b -> { if (!applyInspector(false)) return; playing=false; openChoice(tr(field.label()), "", displayed, Arrays.stream(field.options().split(",")).map(v -> choice(v, tr("lorvifen.scene.value."+v), "")).toList(), v -> chooseValue(field.key(), v)); }); }
            else if (field.key().equals("color") || field.key().equals("backgroundColor")) {
                // Captured now so the picker opens on the value shown when the row was built.
                String chosen=current;
                // Only opens the picker; the chosen colour is written in handleContentOverlayClick
                // under the key remembered in colorKey.
                addButton(inspectorX()+106,y,132,tr("lorvifen.scene.color.choose"),b -> { if (selectionLocked()) { status=tr("lorvifen.scene.track_locked"); return; } if (!applyInspector(false)) return; playing=false; colorKey=field.key(); colorPicker=new SceneColorPicker(chosen); });
            }
            else if (Set.of("gui", "dimension", "target", "type", "resource").contains(field.key())) { String chosen=current; String label=field.key().equals("dimension") ? dimensionLabel(current) : current.isBlank() ? tr("lorvifen.scene.choose") : current; addButton(inspectorX()+106,y,132,label,b -> openFieldPicker(field.key(), chosen)); }
            else if (field.key().equals("text")) {
                // Text is edited in a separate screen. It is seeded from the document, capped at
                // 8192 characters, rather than from inspectorValues, and the callback commits
                // through edit.
                addButton(inspectorX()+106,y,132,tr("lorvifen.scene.edit_text"),b -> {
                    if (!applyInspector(false)) return;
                    playing=false;
                    String initialText=SceneDocument.string(selectedObject(history.current().json()), "text", "", 8192);
                    Minecraft.getInstance().setScreen(new SceneTextScreen(this, initialText, text -> edit(root -> selectedObject(root).addProperty("text", text))));
                });
            }
            else { String key=field.key(); addBox("scene_"+key,inspectorX()+106,y,132,current,key.equals("text") ? 8192 : 256, changed -> inspectorValues.put(key, changed)); }
        }
        // Commits with rebuild = true, which also reports success in the status line.
        addButton(inspectorX()+12, timelineY()-28, 108, tr("lorvifen.scene.apply_fields"), b -> applyInspector(true));
        // Leaves spot editing for the owning clip by dropping the spot index and the buffered
        // text.
        addButton(inspectorX()+126, timelineY()-28, 112, tr("lorvifen.scene.clip_properties"), b -> { selectedSpot=-1; inspectorValues.clear(); inspectorScroll=0; init(); });
    }

    /**
     * Returns true when there is nothing to commit. It returns false when the selection is locked
     * or a value fails to parse; in that case validFields is cleared, which blocks saving.
     */
    private boolean applyInspector(boolean rebuild) {
        if (inspectorValues.isEmpty()) {
            validFields=true;
            return true;
        }
        // A field counts as modified only when its text differs from the baseline recorded in
        // buildInspector.
        boolean modified=inspectorFields.stream().anyMatch(f -> inspectorValues.containsKey(f.key()) && !Objects.equals(inspectorValues.get(f.key()), inspectorValues.get("_initial:"+f.key())));
        if (!modified) {
            validFields=true;
            return true;
        }
        if (selectionLocked()) {
            status=tr("lorvifen.scene.track_locked");
            return false;
        }
        try {
            String oldId=selectedId;
            // All changed fields are written in one history.edit call. Any exception thrown inside
            // it lands in the catch below.
            history.edit(root -> {
            JsonObject value=selectedObject(root);
            if (value == null) return;
            // Remembers a camera clip's length, with defaults of 0 for start and 200 for end, so
            // its spots can be rescaled if start or end change.
            double oldLength=selectedKind.equals("cameras") && selectedSpot < 0 ? num(value, "end", 200) - num(value, "start", 0) : 0;
            for (var field : inspectorFields) {
                if (!inspectorValues.containsKey(field.key())) continue;
                String input=inspectorValues.get(field.key());
                // Unchanged fields are skipped because the displayed text can be lossy: seconds
                // are formatted to two decimals, so rewriting untouched values could alter them.
                if (Objects.equals(input, inspectorValues.get("_initial:"+field.key()))) continue;
                // For a spot, an inherited space is first made explicit so SceneClipEditing.space
                // converts from a known space with the current anchor. For a camera clip, each
                // spot is converted the same way before the clip's own space is set.
                if (field.key().equals("space")) { if (selectedSpot >= 0) { if (!value.has("space")) value.addProperty("space", SceneDocument.string(findClip(root, selectedId), "space", "local", 16)); SceneClipEditing.space(value, input, anchor); } else if (value.has("spots")) { String inherited=SceneDocument.string(value, "space", "local", 16); for (JsonElement element : value.getAsJsonArray("spots")) { JsonObject key=element.getAsJsonObject(); if (!key.has("space")) key.addProperty("space", inherited); SceneClipEditing.space(key, input, anchor); } value.addProperty("space", input); } continue; }
                // Dotted keys write into a nested object, created if missing, under the last path
                // segment.
                JsonObject owner=fieldOwner(value, field.key());
                String key=field.key().substring(field.key().lastIndexOf('.')+1);
                // Numbers must be finite; "NaN" or "Infinity" throw with the field key as the
                // message. Seconds fields are stored ×20, so "1.5" becomes 30.
                if (field.number()) { double number=Double.parseDouble(input); if (!Double.isFinite(number)) throw new IllegalArgumentException(field.key()); owner.addProperty(key, field.seconds() ? number*20 : number); }
                else if (field.options().equals("true,false")) owner.addProperty(key, Boolean.parseBoolean(input));
                else owner.addProperty(key, input);
            }
            // Spot times, sourceDuration and sampleStart scale with the clip length. Example: a
            // clip from 0 to 200 shortened to 0 to 100 moves a spot at 50 to 25.
            if (oldLength > 0) { double length=num(value, "end", 200) - num(value, "start", 0); if (length != oldLength) for (JsonElement element : value.getAsJsonArray("spots")) { JsonObject spot=element.getAsJsonObject(); spot.addProperty("time", num(spot, "time", 0) * length / oldLength); } if (length != oldLength) { if (value.has("sourceDuration")) value.addProperty("sourceDuration", num(value, "sourceDuration", oldLength) * length / oldLength); if (value.has("sampleStart")) value.addProperty("sampleStart", num(value, "sampleStart", 0) * length / oldLength); } }
        });
            // When the id field was edited, the selection follows the renamed clip.
            if (selectedSpot < 0 && !selectedKind.equals("scene") && inspectorValues.containsKey("id")) { selectedId=inspectorValues.get("id"); selectedIds.remove(oldId); selectedIds.add(selectedId); }
            // Scene settings may change the anchor mode or position, so the anchor is re-read.
            if (selectedKind.equals("scene")) captureAnchor();
            // Keeps the loop end and the playhead inside a possibly shorter scene, and empties the
            // buffer so the next build reseeds from the document.
            validFields=true; loopOut=Math.min(loopOut, history.current().duration()); playhead=Math.min(playhead, history.current().duration()); inspectorValues.clear();
            if (rebuild) { init(); status=tr("lorvifen.scene.applied"); }
            return true;
        } catch (RuntimeException e) { validFields=false; status=tr("lorvifen.scene.invalid")+" "+e.getMessage(); return false; }
    }

    /**
     * Returns the root for scene selection, the clip with selectedId in the selectedKind array, or
     * one of its spots. It returns null when the array or id is missing or the spot index is past
     * the end; a clip without "spots" is returned even when a spot index is set.
     */
    private JsonObject selectedObject(JsonObject root) {
        if (selectedKind.equals("scene")) return root;
        JsonArray array=root.has(selectedKind) ? root.getAsJsonArray(selectedKind) : new JsonArray();
        for (JsonElement e:array) { JsonObject value=e.getAsJsonObject(); if (value.get("id").getAsString().equals(selectedId)) { if (selectedSpot >= 0 && value.has("spots")) { JsonArray spots=value.getAsJsonArray("spots"); return selectedSpot < spots.size() ? spots.get(selectedSpot).getAsJsonObject() : null; } return value; } }
        return null;
    }
    /**
     * With append false the multi-selection is replaced; a blank id is not added. Buffered
     * inspector text is discarded, so callers that need it commit before selecting.
     */
    private void select(String kind,String id,int spot,boolean append) { selectedKind=kind; selectedId=id; selectedSpot=spot; if (!append) selectedIds.clear(); if (!id.isBlank()) selectedIds.add(id); inspectorValues.clear(); inspectorScroll=0; validFields=true; }
    /**
     * Common commit path. On success it clears buffered text and the status, re-reads the anchor
     * when the scene is selected, rebuilds the widgets and returns true. On an exception only the
     * status is set and it returns false.
     */
    private boolean edit(Consumer<JsonObject> operation) {
        try { history.edit(operation); inspectorValues.clear(); validFields=true; status=""; if (selectedKind.equals("scene")) captureAnchor(); init(); return true; }
        catch (RuntimeException e) { status=tr("lorvifen.scene.invalid")+" "+e.getMessage(); return false; }
    }
    private void add(String type) { add(type, playhead); }
    private void add(String type,double at) { add(type, at, -1); }
    /**
     * Without an explicit track the type's default row is used, and locked rows are refused. The
     * id is the type plus 8 characters of a random UUID. After adding, the row is unhidden and
     * scrolled into view, the clip is selected and the loop end extends to the new duration.
     * windowStart moves to the playhead, limited by the scene end: duration 400, visible 100 and
     * playhead 350 give 300.
     */
    private void add(String type,double at,int targetTrack) { if (!applyInspector(false)) return; String kind=SceneEditorOperations.kind(type); JsonObject probe=new JsonObject(); probe.addProperty("type", type); int row=targetTrack >= 0 ? targetTrack : track(kind, probe); if (lockedTracks.contains(row)) { status=tr("lorvifen.scene.track_locked"); return; } String id=type+"_"+UUID.randomUUID().toString().substring(0,8); if (!edit(root -> { SceneEditorOperations.add(root, type, id, snap(at), tr("lorvifen.scene.sample_text")); findClip(root, id).addProperty("track", row); })) return; trackScroll=SceneTimelinePanelLayout.clampScroll(row, SceneTracks.count(history.current().json()), visibleTrackRows()); hiddenTracks.remove(row); select(kind,id,-1,false); loopOut=history.current().duration(); windowStart=Math.min(playhead, Math.max(0, history.current().duration()-visibleTime())); init(); }

    /**
     * Stops playback and any drag before the choice opens, so the picked clip is added at the
     * given time.
     */
    private void trackPicker(int row,double time) {
        if (!applyInspector(false)) return; if (lockedTracks.contains(row)) { status=tr("lorvifen.scene.track_locked"); return; } playing=false; draggingCursor=draggingClip=draggingKey=false;
        // The five built-in rows each accept only their own types; custom rows accept every type.
        List<String> types=switch (row) { case 0 -> List.of("camera"); case 1 -> List.of("subtitle"); case 2 -> List.of("fade","letterbox","image","shake"); case 3 -> List.of("sound"); case 4 -> List.of("event"); default -> List.of("camera","subtitle","fade","letterbox","image","shake","sound","event"); };
        openChoice(tr("lorvifen.scene.track.add"), "", "", types.stream().map(t -> choice(t, tr("lorvifen.scene.add."+t), "")).toList(), t -> add(t, time, row));
    }
    /**
     * Space changes go through applyInspector so the spot conversion runs. Other values are
     * written at once; switching mode away from "path" with a blank target sets the target to
     * "player", and fields whose options are "true,false" are stored as JSON booleans.
     */
    private void chooseValue(String key,String value) { if (selectionLocked()) { status=tr("lorvifen.scene.track_locked"); return; } if (key.equals("space")) { inspectorValues.put(key, value); applyInspector(true); return; } edit(root -> { JsonObject selected=selectedObject(root); if (key.equals("mode") && !value.equals("path") && SceneDocument.string(selected, "target", "", 128).isBlank()) selected.addProperty("target", "player"); JsonObject owner=fieldOwner(selected, key); String name=key.substring(key.lastIndexOf('.')+1); Optional<SceneInspectorSchema.Field> field=inspectorFields.stream().filter(f -> f.key().equals(key)).findFirst(); if (field.isPresent() && field.get().options().equals("true,false")) owner.addProperty(name, Boolean.parseBoolean(value)); else owner.addProperty(name, value); }); }
    /**
     * A blank dimension id means the player's current dimension.
     */
    private String dimensionLabel(String id) { return switch (id) { case "" -> tr("lorvifen.scene.value.current"); case "minecraft:overworld" -> tr("lorvifen.scene.dimension.overworld"); case "minecraft:the_nether" -> tr("lorvifen.scene.dimension.nether"); case "minecraft:the_end" -> tr("lorvifen.scene.dimension.end"); default -> id; }; }
    /**
     * Clearing catalogRequest first makes any reply to an earlier catalog request ignored.
     */
    private void openFieldPicker(String key,String current) {
        catalogRequest="";
        if (!applyInspector(false)) return; playing=false;
        Consumer<String> chosen=v -> chooseValue(key, v);
        if (key.equals("gui") || key.equals("type")) {
            // GUI and type lists come from the server: the choice opens empty with a loading
            // caption, and receiveCatalog fills it if this request id is still current.
            catalogRequest=UUID.randomUUID().toString(); catalogHandler=chosen; openChoice(tr("lorvifen.scene."+"field."+key), tr("lorvifen.database_editor.status.loading"), current, List.of(), chosen);
            ClientPacketDistributor.sendToServer(new SceneNetwork.Request("catalog", catalogRequest, key));
            return;
        }
        List<ChoiceEntry> entries=new ArrayList<>(); Minecraft mc=Minecraft.getInstance();
        if (key.equals("resource")) {
            // Audio resources list registered sound events; other kinds list PNG files under
            // textures. Both lists are sorted by id text.
            if (selectedKind.equals("audio")) BuiltInRegistries.SOUND_EVENT.keySet().stream().sorted(Comparator.comparing(Object::toString)).forEach(id -> entries.add(choice(id.toString(), id.toString(), "")));
            else mc.getResourceManager().listResources("textures", id -> id.getPath().endsWith(".png")).keySet().stream().sorted(Comparator.comparing(Object::toString)).forEach(id -> entries.add(choice(id.toString(), id.toString(), "")));
        } else if (key.equals("target")) {
            entries.add(choice("", tr("lorvifen.scene.value.none"), ""));
            entries.add(choice("player", tr("lorvifen.scene.value.player"), ""));
            entries.add(choice("npc", tr("lorvifen.scene.value.npc"), ""));
            // Rendered entities are offered by UUID, with their display name as the label.
            if (mc.level != null) for (Entity e : mc.level.entitiesForRendering()) entries.add(choice(e.getUUID().toString(), e.getName().getString(), e.getUUID().toString()));
        } else if (key.equals("dimension")) {
            String currentId=mc.level == null ? "" : mc.level.dimension().identifier().toString();
            entries.add(choice("", tr("lorvifen.scene.value.current") + (currentId.isBlank() ? "" : " ("+currentId+")"), ""));
            // Dimension ids come from the client connection's level list; readable names get the
            // raw id appended in parentheses.
            if (mc.getConnection() != null) mc.getConnection().levels().stream().sorted(Comparator.comparing(k -> k.identifier().toString())).forEach(k -> entries.add(choice(k.identifier().toString(), dimensionLabel(k.identifier().toString()) + (dimensionLabel(k.identifier().toString()).equals(k.identifier().toString()) ? "" : " ("+k.identifier()+")"), "")));
        } else SceneEventRegistry.ids().forEach(id -> entries.add(choice(id, id, "")));
        // A current value missing from the list is appended so it stays selectable.
        if (!current.isBlank() && entries.stream().noneMatch(e -> e.value().equals(current))) entries.add(choice(current, current, ""));
        openChoice(tr("lorvifen.scene.field."+key), "", current, entries, chosen);
    }
    /**
     * Ignored when the id does not match or the flyout has been closed. Clearing the id makes a
     * duplicate reply a no-op.
     */
    void receiveCatalog(String request,String json) { if (request.equals(catalogRequest) && fileFlyoutOpen()) { catalogRequest=""; List<ChoiceEntry> entries=new ArrayList<>(); for (JsonElement e:JsonParser.parseString(json).getAsJsonArray()) { String value=e.getAsString(); entries.add(choice(value,value,"")); } updateChoiceEntries(catalogHandler, entries, ""); } }
    @Override protected boolean contentOverlayOpen() { return colorPicker != null || clipMenu != null; }
    /**
     * The clip menu takes priority when both overlays exist.
     */
    @Override protected void renderContentOverlay(GuiGraphicsExtractor g, int x, int y, float partial) { if (clipMenu != null) clipMenu.render(g, font, x, y); else if (colorPicker != null) colorPicker.render(g, font, editorWidth(), editorHeight()); }
    @Override protected boolean closeContentOverlay() { colorPicker=null; clipMenu=null; return true; }
    /**
     * Every path returns true, so clicks never fall through to the content while an overlay is
     * open.
     */
    @Override protected boolean handleContentOverlayClick(double x, double y, int button) {
        if (clipMenu != null) {
            // Any button other than the left one only closes the menu.
            if (button != 0) { clipMenu=null; return true; }
            String action=clipMenu.click(x, y);
            // A blank action means the click hit no enabled entry, and the menu stays open.
            if (action.isBlank()) return true;
            // The position is saved before the menu is cleared so that "pick" can reopen the menu
            // in the same place for the chosen clip.
            int menuX=clipMenu.x, menuY=clipMenu.y;
            clipMenu=null;
            switch (action) {
                case "split" -> splitAt(contextTime);
                case "delete" -> delete();
                case "copy" -> copy();
                case "pick" -> openChoice(tr("lorvifen.scene.card.pick"), "", selectedId, contextHits.stream().map(hit -> choice(hit[1], hit[1], "")).toList(), id -> { for (String[] hit: contextHits) if (hit[1].equals(id)) { select(hit[0], id, -1, false); init(); openClipMenu(menuX, menuY, contextTime, contextHits); break; } });
            }
            return true;
        }
        if (button == 0 && colorPicker != null) {
            int action=colorPicker.click(x,y,editorWidth(),editorHeight());
            // Action 1 applies the colour through edit and action 2 cancels; other values leave
            // the picker open.
            if (action == 1) { String color=colorPicker.hex(); colorPicker=null; String key=colorKey; edit(root -> selectedObject(root).addProperty(key, color)); }
            else if (action == 2) colorPicker=null;
            return true;
        }
        return true;
    }
    /**
     * Scroll and release are swallowed while any overlay is open, even when the menu does not use
     * them.
     */
    @Override protected boolean handleContentOverlayScroll(double x, double y, double delta) { return (clipMenu != null && clipMenu.wheel(x,y,delta)) || contentOverlayOpen(); }
    @Override protected boolean handleContentOverlayRelease(double x, double y, int button) { return (clipMenu != null && clipMenu.release(button)) || contentOverlayOpen(); }
    @Override protected boolean handleContentOverlayDrag(double x, double y, int button, double dx, double dy) { if (clipMenu != null && clipMenu.drag(x,y,button)) return true; if (button == 0 && colorPicker != null) colorPicker.drag(x,y,editorWidth(),editorHeight()); return true; }

    /**
     * Refused when any selected clip sits on a locked track.
     */
    private void delete() {
        if (selectionLocked()) { status=tr("lorvifen.scene.track_locked"); return; }
        if (selectedKind.equals("scene")) return;
        // A selected spot is removed from its camera's spots by index, and the clip itself is
        // kept.
        if (selectedSpot >= 0) {
            int index=selectedSpot;
            edit(root -> { JsonObject camera=findClip(root, selectedId); camera.getAsJsonArray("spots").remove(index); });
            selectedSpot=-1; inspectorValues.clear(); init(); return;
        }
        Set<String> ids=Set.copyOf(selectedIds);
        // Otherwise every selected id is removed from all four clip arrays by rebuilding each
        // array without those ids; the selection then returns to the scene.
        edit(root -> { for (String kind: List.of("cameras","overlays","audio","events")) if (root.has(kind)) { JsonArray kept=new JsonArray(); for (JsonElement e:root.getAsJsonArray(kind)) if (!ids.contains(e.getAsJsonObject().get("id").getAsString())) kept.add(e); root.add(kind, kept); } });
        select("scene", "", -1, false); init();
    }
    /**
     * Stores deep copies tagged with their root array name. Lock state is not checked because
     * copying leaves the document unchanged.
     */
    private void copy() { List<JsonObject> values=new ArrayList<>(); JsonObject root=history.current().json(); for (String kind: List.of("cameras","overlays","audio","events")) if (root.has(kind)) for (JsonElement e:root.getAsJsonArray(kind)) if (selectedIds.contains(e.getAsJsonObject().get("id").getAsString())) { JsonObject value=new JsonObject(); value.addProperty("kind",kind); value.add("clip",e.deepCopy()); values.add(value);} clipboard=List.copyOf(values); status=tr("lorvifen.scene.copied"); }
    /**
     * Refused if any copied clip's track is locked. Clips shift so the earliest start or time
     * lands on the snapped playhead: copies at 40 and 60 pasted at 100 land at 100 and 120. Each
     * copy gets a fresh id of its kind plus 8 UUID characters.
     */
    private void paste() { if (clipboard.isEmpty()) return; for (JsonObject entry : clipboard) if (lockedTracks.contains(track(entry.get("kind").getAsString(), entry.getAsJsonObject("clip")))) { status=tr("lorvifen.scene.track_locked"); return; } double earliest=clipboard.stream().mapToDouble(e -> { JsonObject c=e.getAsJsonObject("clip"); return num(c,c.has("time") ? "time" : "start",0); }).min().orElse(0); edit(root -> { for (JsonObject entry:clipboard) { JsonObject c=entry.getAsJsonObject("clip").deepCopy(); String kind=entry.get("kind").getAsString(); c.addProperty("id",kind+"_"+UUID.randomUUID().toString().substring(0,8)); double offset=snap(playhead)-earliest; if (c.has("time")) c.addProperty("time",num(c,"time",0)+offset); else { c.addProperty("start",num(c,"start",0)+offset); c.addProperty("end",num(c,"end",0)+offset);} if (!root.has(kind)) root.add(kind,new JsonArray()); root.getAsJsonArray(kind).add(c);} }); }
    private void split() { splitAt(playhead); }
    /**
     * Scene and event selections cannot be split. The spot selection is dropped first because the
     * split may change the camera's spots.
     */
    private void splitAt(double time) { if (selectionLocked()) { status=tr("lorvifen.scene.track_locked"); return; } if (selectedKind.equals("scene") || selectedKind.equals("events")) return; if (!applyInspector(false)) return; selectedSpot=-1; edit(root -> SceneClipEditing.split(root, selectedKind, selectedId, snap(time), "split_"+UUID.randomUUID().toString().substring(0,8))); }
    /**
     * Needs a supported anchor and a camera clip with spots. The position screen edits a copy; its
     * callback replaces the whole cameras array with the returned one in a single edit.
     */
    private void position() { if (!supportedAnchor()) return; if (selectionLocked()) { status=tr("lorvifen.scene.track_locked"); return; } if (!applyInspector(false)) return; JsonObject camera=findClip(history.current().json(),selectedId); if (camera != null && camera.has("spots")) { playing=false; String cameraId=selectedId; try { Minecraft.getInstance().setScreen(new ScenePositionScreen(this, history.current(), cameraId, selectedSpot, anchor, playhead, root -> { if (edit(target -> target.add("cameras", root.getAsJsonArray("cameras").deepCopy()))) { selectedSpot=-1; init(); } })); } catch (RuntimeException e) { status=tr("lorvifen.scene.invalid")+" "+e.getMessage(); } return; } status=tr("lorvifen.scene.select_camera"); }
    /**
     * Searches the four arrays in a fixed order and returns the first clip whose id matches.
     */
    private static JsonObject findClip(JsonObject root,String id) { for (String kind:List.of("cameras","overlays","audio","events")) if (root.has(kind)) for (JsonElement e:root.getAsJsonArray(kind)) if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject(); return null; }

    /**
     * Requires a player and level. In "position" mode the anchor uses anchorPosition and
     * anchorYaw; otherwise the player's eye or foot position, chosen by "origin", and the player's
     * yaw. The dimension is always the current level's.
     */
    private void captureAnchor() { Minecraft mc=Minecraft.getInstance(); if (mc.player == null || mc.level == null) return; if (!supportedAnchor()) return; SceneDocument scene=history.current(); Entity origin=mc.player; SceneDocument.Vec p=new SceneDocument.Vec(origin.getX(), scene.text("origin","eyes").equals("eyes") ? origin.getEyeY() : origin.getY(), origin.getZ()); if (scene.text("anchor","player").equals("position")) p=SceneDocument.vector(SceneDocument.object(scene.json(),"anchorPosition"), SceneDocument.Vec.ZERO); anchor=new SceneDocument.Anchor(mc.level.dimension().identifier().toString(), p, scene.text("anchor","player").equals("position") ? num(scene.json(),"anchorYaw",0) : origin.getYRot()); }

    /**
     * pendingLoad is consumed on the first tick so the load flyout opens over a screen that is
     * already shown.
     */
    @Override public void tick() { super.tick(); if (pendingLoad) { pendingLoad=false; openLoad(); } updatePreview(); }
    /**
     * Runs from both tick and renderContent. delta is elapsed seconds ×20 ticks, capped at 5 so a
     * stall does not jump the playhead. Playback pauses while a flyout or overlay is open. When
     * looping, overflow wraps: loopIn 20, loopOut 60 and playhead 65 give 20+45%40=25. Without a
     * valid loop range the playhead stops at the end.
     */
    private void updatePreview() { if (!supportedAnchor()) return; if (anchor == null) captureAnchor(); long now=System.nanoTime(); double delta=Math.min(5,(now-clock)/1_000_000_000d*20d); clock=now; if (playing && !fileFlyoutOpen() && !contentOverlayOpen()) { playhead+=delta; double end=looping ? loopOut : history.current().duration(); if (playhead>=end) { if (looping && loopOut>loopIn) playhead=loopIn+((playhead-loopIn)%(loopOut-loopIn)); else { playhead=end; playing=false; } } } if (anchor != null) { SceneClientRuntime.preview(history.current(), anchor, playhead, this, playing && !fileFlyoutOpen() && !contentOverlayOpen()); Entity entity = Minecraft.getInstance().level == null ? null : Minecraft.getInstance().level.getEntity(entityId); SceneClientRuntime.previewNpc(entity == null ? "" : entity.getUUID().toString()); } }

    /**
     * The left column of add buttons (x 36, width 140) and the inspector controls (x
     * inspectorX()+106, width 132) are matched by exact position and width.
     */
    @Override

    protected boolean completeNativeFlowAt(int x, int y, int width, int height) { return (x == 36 && width == 140) || (x == inspectorX()+106 && width == 132) || completeFlowAt(x,y); }
    /**
     * Text on or below the timeline uses 10 px lines, elsewhere 18.
     */
    @Override protected int completeAuthoredTextHeight(int x,int y) { return y >= timelineY() ? 10 : 18; }

    /**
     * Set only while renderContent draws the inspector labels, so those labels count as caption
     * flow.
     */
    @Override

    protected boolean completeCaptionFlowAt(int x, int y) { return renderingCompleteInspector || super.completeCaptionFlowAt(x,y); }

    /**
     * Covers the left column and the inspector, down to the playback control row.
     */
    @Override
    protected boolean completeFlowAt(int x, int y) { return (x >= inspectorX() || x < viewX()) && y < timelineY()-28; }

    @Override

    protected void renderContent(GuiGraphicsExtractor g,int mouseX,int mouseY,float partial) {
        // Runs clampWindow and updatePreview every frame, so wheel zoom and other changes that
        // skip clampWindow are corrected before drawing.
        clampWindow(); updatePreview(); completeRegion(32,106,148,Math.max(24,timelineY()-140));
        drawPanel(g,viewX(),viewY(),viewW(),Math.max(30,viewH()));
        int[] viewport=SceneWorldPreview.draw(g,viewX()+2,viewY()+2,viewW()-4,Math.max(26,viewH()-4));
        // Overlays are drawn over the world viewport at the playhead. A rendering error stops
        // playback and shows the message instead of failing the frame.
        try { SceneOverlayRenderer.render(g,previewDocument(),playhead,viewport[0],viewport[1],viewport[2],viewport[3]); } catch (RuntimeException e) { playing=false; status=tr("lorvifen.scene.invalid")+" "+e.getMessage(); }
        drawPanel(g,inspectorX(),106,250,timelineY()-140);
        renderingCompleteInspector=true;
        drawTextWithinWidth(g,tr(selectedSpot>=0?"lorvifen.scene.spot":"lorvifen.scene.properties"),inspectorX()+12,112,226,0xffa7ff70,false);
        int visibleRows=Math.max(1,(timelineY()-150)/28);
        for (int i=0;i<inspectorFields.size();i++) {
            // Labels sit 6 px lower than the widget rows built at 128+i*28, so they line up with
            // the controls.
            SceneInspectorSchema.Field field=inspectorFields.get(i); int y=134+i*28; boolean color=field.key().equals("color") || field.key().equals("backgroundColor");
            drawTextWithinWidth(g,tr(field.label()),inspectorX()+12,y,color ? 64 : 90,0xffcccccc,false);
            if (color) {
                // The swatch shows the typed value, or the schema fallback when nothing is typed;
                // unparsable text draws black.
                Integer rgb=HexColorCode.parseRgb(inspectorValues.getOrDefault(field.key(), field.fallback()));
                labelContent("scene.swatch:" + field.key(),inspectorX()+80,y-2,18,12,r -> { g.fill(r.x(),r.y(),r.x()+r.width(),r.y()+r.height(),0xff000000 | (rgb==null?0:rgb)); g.outline(r.x(),r.y(),r.width(),r.height(),0xffaaaaaa); });
            }
        }
        renderingCompleteInspector=false; timeline(g,mouseX,mouseY);
    }

    /**
     * Shows the dimension id as a tooltip over the scene's dimension control; a blank value shows
     * the current level's id.
     */
    @Override
    protected void renderContentForeground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partial) {
        if (!selectedKind.equals("scene")) return;
        int index=-1;
        for (int i=0;i<inspectorFields.size();i++) {
            if (inspectorFields.get(i).key().equals("dimension")) index=i;
        }
        if (index >= 0 && sourceControlContains(inspectorX()+106,128+index*28,mouseX,mouseY)) {
            String id=inspectorValues.getOrDefault("dimension","");
            if (id.isBlank() && Minecraft.getInstance().level != null) id=Minecraft.getInstance().level.dimension().identifier().toString();
            if (!id.isBlank()) g.setTooltipForNextFrame(font, Component.literal(id), mouseX, mouseY);
        }
    }

    /**
     * Draws, in order: the panel with a resize bar on its top edge, the time readout, the scroll
     * track, the row headers, the ruler, the clips, the loop band and the playhead cursor.
     */
    private void timeline(GuiGraphicsExtractor g,int mouseX,int mouseY) {
        int y=timelineY(), panelHeight=timelineHeight(); drawPanel(g,30,y,editorWidth()-60,panelHeight);
        boolean resizeHover=mouseY >= y-3 && mouseY <= y+4 && mouseX >= 30 && mouseX <= editorWidth()-30;
        EditorResizeBarUi.draw(g,30,y-3,editorWidth()-60,7,true,resizeHover,draggingTimelineResize);
        g.text(font,format(playhead/20)+" / "+format(history.current().duration()/20)+" s",42,y+7,0xffa7ff70,false);
        drawTextWithinWidth(g,tr("lorvifen.scene.timeline_help"),200,y+7,editorWidth()-320,0xffaaaaaa,false);
        drawTimelineScroll(g, mouseX, mouseY);
        clampTrackScroll();
        // Each row is 22 px and has a label, a lock icon (filled when unlocked) and an eye icon
        // (crossed when hidden); hidden rows get a dimmer background.
        int visibleRows=visibleTrackRows(); for (int row=trackScroll;row<Math.min(SceneTracks.count(history.current().json()), trackScroll+visibleRows);row++) { int yy=y+32+(row-trackScroll)*22; drawTextWithinWidth(g,trackLabel(row),48,yy+4,74,0xffcccccc,false); int lockColor=lockedTracks.contains(row)?0xffffaa55:0xffaaaaaa; g.outline(128,yy+8,10,8,lockColor); g.outline(130,yy+3,6,7,lockColor); if (!lockedTracks.contains(row)) g.fill(130,yy+5,132,yy+9,0xff18212c); g.outline(148,yy+6,14,8,hiddenTracks.contains(row)?0xffffaa55:0xffaaaaaa); if (!hiddenTracks.contains(row)) g.fill(153,yy+8,157,yy+12,0xffddffff); else for (int i=0;i<14;i++) g.fill(148+i,yy+14-i/2,149+i,yy+15-i/2,0xffffaa55); g.fill(timelineX(),yy,editorWidth()-36,yy+20,hiddenTracks.contains(row)?0x33202020:0xaa111820); }
        // Ruler ticks aim for about eight steps across the visible span, rounded by niceStep.
        double step=niceStep(visibleTime()/8); int right=editorWidth()-36; int lastLabelRight=timelineX()-4;
        // The scissor works in physical pixels, so coordinates are scaled by the render scale. A
        // label is skipped when it would start within 4 px of the previous one. The small epsilon
        // keeps the final tick despite floating-point accumulation.
        double scale=EditorScale.renderScale(width,height,960,540); g.enableScissor((int)Math.floor(timelineX()*scale),(int)Math.floor((y+21)*scale),(int)Math.ceil(right*scale),(int)Math.ceil(trackRowsBottom()*scale)); try { for (double t=Math.ceil(windowStart/step)*step;t <= Math.min(history.current().duration(), windowStart+visibleTime())+1e-7;t+=step) { int xx=timeX(t); g.fill(xx,y+31,xx+1,trackRowsBottom(),0x443a5265); String label=format(t/20); int labelX=Math.max(timelineX()+2,Math.min(xx+2,right-font.width(label)-2)); if (labelX >= lastLabelRight+4) { g.text(font,label,labelX,y+22,0xffbbbbbb,false); lastLabelRight=labelX+font.width(label); } } } finally { g.disableScissor(); }
        JsonObject root=history.current().json();
        // Events draw as a diamond at their time; other clips draw as bars clipped to the panel.
        // Camera spots sit at start + spot time − sampleStart and are drawn only inside the clip;
        // the selected spot is highlighted.
        for (String kind:List.of("cameras","overlays","audio","events")) if (root.has(kind)) for (JsonElement e:root.getAsJsonArray(kind)) { JsonObject c=e.getAsJsonObject(); int row=track(kind,c); if (hiddenTracks.contains(row) || row < trackScroll || row >= trackScroll+visibleRows) continue; double start=num(c,kind.equals("events")?"time":"start",0),end=num(c,"end",start); int yy=y+32+(row-trackScroll)*22,sx=Math.max(timelineX(),timeX(start)),ex=Math.min(editorWidth()-36,timeX(end)); String id=c.get("id").getAsString(); boolean selected=selectedIds.contains(id); int color=selected?0xffb89538:0xff385975; if (kind.equals("events")) { if (timeX(start)>=timelineX()&&timeX(start)<=editorWidth()-36) diamond(g,timeX(start),yy+10,color); continue; } if (ex<=sx) continue; g.fill(sx,yy+2,ex,yy+18,color); drawTextWithinWidth(g,id,sx+4,yy+6,Math.max(1,ex-sx-8),0xffffffff,false); if (kind.equals("cameras")) { int index=0; for (JsonElement key:c.getAsJsonArray("spots")) { double time=start+num(key.getAsJsonObject(),"time",0)-num(c,"sampleStart",0); int xx=timeX(time); if (time>=start&&time<=end&&xx>=timelineX()&&xx<=editorWidth()-36) diamond(g,xx,yy+10,id.equals(selectedId)&&index==selectedSpot?0xffffff55:0xffddffff); index++; } } }
        // The loop band appears only when its clipped ends leave a positive width.
        if (looping) { int a=Math.max(timelineX(),timeX(loopIn)),b=Math.min(editorWidth()-36,timeX(loopOut)); if (b>a) g.fill(a,y+27,b,y+30,0xff71c478); }
        // During a key or clip drag the cursor shows the drop target rather than the playhead.
        int cursor=timeX(!draggingKey && !draggingClip ? playhead : dragPreviewTime); if (cursor>=timelineX()&&cursor<=editorWidth()-36) { g.fill(cursor,y+26,cursor+1,trackRowsBottom()+2,0xffff6666); diamond(g,cursor,y+24,0xffff6666); g.fill(cursor-5,y+18,cursor+6,y+23,0xffff6666); } drawTrackScrollbar(g, mouseX, mouseY);
    }
    private static int track(String kind,JsonObject c) { return SceneTracks.row(kind, c); }
    /**
     * Rows 0 to 4 have built-in labels; higher rows read the document's "tracks" array offset by
     * 5.
     */
    private String trackLabel(int row) { String[] labels={"camera","subtitle","effects","sound","event"}; return row < labels.length ? tr("lorvifen.scene.track."+labels[row]) : history.current().json().getAsJsonArray("tracks").get(row-labels.length).getAsString(); }
    /**
     * Draws a 9-row diamond whose row widths grow from 1 to 9 px and shrink back.
     */
    private static void diamond(GuiGraphicsExtractor g,int x,int y,int color) { for (int i=-4;i<=4;i++) g.fill(x-(4-Math.abs(i)),y+i,x+(4-Math.abs(i))+1,y+i+1,color); }
    /**
     * The thumb width is proportional to the visible share, at least 32 px. Example: width 700,
     * duration 400 and visible 100 give 175 px; windowStart 150 of the 300 maximum puts the thumb
     * at 176+263. scrollTo inverts this, keeping the grab offset.
     */
    private int scrollY() { return timelineY()+timelineHeight()-17; } private int scrollWidth() { return Math.min(timelineWidth(), Math.max(32, (int)Math.round(timelineWidth()*Math.min(1, visibleTime()/history.current().duration())))); } private int scrollX() { double max=Math.max(0,history.current().duration()-visibleTime()); return timelineX()+(max==0?0:(int)Math.round(windowStart/max*(timelineWidth()-scrollWidth()))); } private void scrollTo(double x) { int travel=timelineWidth()-scrollWidth(); windowStart=travel <= 0 ? 0 : ((x-timelineX()-scrollGrab)/travel*Math.max(0, history.current().duration()-visibleTime())); clampWindow(); }
    private void drawTimelineScroll(GuiGraphicsExtractor g, int mouseX, int mouseY) { int y=scrollY(), x=scrollX(), width=scrollWidth(); boolean hover=mouseX >= x && mouseX < x+width && mouseY >= y && mouseY < y+11; DrmUiSkinRenderer.drawClientScrollTrack(g,true,timelineX(),y+3,timelineWidth(),5,x,width,draggingScroll || hover); }
    private void drawTrackScrollbar(GuiGraphicsExtractor g, int mouseX, int mouseY) { SceneTimelinePanelLayout.Scrollbar bar=trackScrollbar(); if (!bar.visible()) return; boolean hover=mouseX >= trackScrollbarX() && mouseX < trackScrollbarX()+8 && mouseY >= bar.trackY() && mouseY < bar.trackY()+bar.trackHeight(); DrmUiSkinRenderer.drawClientScrollbar(g,trackScrollbarX(),bar.trackY(),8,bar.trackHeight(),bar.thumbY(),bar.thumbHeight(),hover,draggingTrackScroll); }
    /**
     * Split is offered only for one unlocked, non-audio, non-event clip when the time lies
     * strictly between its start and end. Delete needs an unlocked selection, and "pick" appears
     * only when clips overlap under the click.
     */
    private void openClipMenu(int x,int y,double time,List<String[]> hits) { draggingCursor=draggingKey=draggingClip=draggingScroll=false; playing=false; contextTime=time; contextHits=List.copyOf(hits); JsonObject c=selectedObject(history.current().json()); boolean unlocked=!selectionLocked(), split=unlocked && selectedIds.size()==1 && !Set.of("audio","events").contains(selectedKind) && c != null && time>num(c,"start",0) && time<num(c,"end",0); List<SceneClipMenu.Entry> items=new ArrayList<>(); items.add(new SceneClipMenu.Entry("split", tr("lorvifen.scene.split")+" · "+format(time/20)+" s", split)); items.add(new SceneClipMenu.Entry("delete", tr("lorvifen.scene.delete"), unlocked)); items.add(new SceneClipMenu.Entry("copy", tr("lorvifen.scene.card.copy"), true)); if (hits.size()>1) items.add(new SceneClipMenu.Entry("pick", tr("lorvifen.scene.card.pick"), true)); clipMenu=new SceneClipMenu(x,y,editorWidth(),editorHeight(), selectedIds.size()>1 ? tr("lorvifen.scene.card.selected")+" "+selectedIds.size() : selectedId, items); }
    /**
     * Checks in order: the resize bar, the track scrollbar, the horizontal scrollbar, the row
     * headers (lock at x 124–145, hide from 146, label opens the type picker), the ruler (moves
     * the playhead), then the clips. Pending inspector text is committed before any clip is
     * hit-tested.
     */
    @Override
    protected boolean handleContentClick(double x,double y,int button) { if (button == 0 && x>=30 && x<=editorWidth()-30 && y>=timelineY()-4 && y<=timelineY()+5) { draggingTimelineResize=true; draggingTrackScroll=draggingScroll=draggingCursor=draggingKey=draggingClip=false; return true; } if (y<timelineY() || y>timelineY()+timelineHeight()) return false; SceneTimelinePanelLayout.Scrollbar trackBar=trackScrollbar(); if (x >= trackScrollbarX() && x < trackScrollbarX()+8 && y >= trackBar.trackY() && y < trackBar.trackY()+trackBar.trackHeight()) { if (button == 0 && trackBar.visible()) { trackScrollGrab=trackBar.thumbContains(y) ? y-trackBar.thumbY() : trackBar.thumbHeight()/2.0; draggingTrackScroll=true; draggingScroll=draggingCursor=draggingKey=draggingClip=false; trackScroll=trackBar.scrollFromMouse(y, trackScrollGrab); init(); } return true; } if (y>=scrollY() && y<scrollY()+11 && x>=timelineX() && x<=editorWidth()-36) { if (button==0 && visibleTime()<history.current().duration()) { scrollGrab=x>=scrollX()&&x<scrollX()+scrollWidth()?x-scrollX():scrollWidth()/2.0; draggingScroll=true; draggingCursor=draggingKey=draggingClip=false; scrollTo(x); } return true; } int row=trackScroll+(int)((y-timelineY()-32)/22); if (x>=42&&x<timelineX()&&y>=timelineY()+32&&row>=trackScroll&&row<trackScroll+visibleTrackRows()&&y<trackRowsBottom()) { if (button!=0) return true; if (x>=124) { Set<Integer> target=x<146 ? lockedTracks : hiddenTracks; if (!target.remove(row)) target.add(row); init(); } else trackPicker(row,playhead); return true; } if (x<timelineX() || x>editorWidth()-36) return false; if (button==0 && y<timelineY()+32) { draggingCursor=true; draggingKey=draggingClip=false; playhead=snap(mouseTime(x)); playing=false; return true; } if (!applyInspector(false)) return true; if (y<timelineY()+32 || row<trackScroll || row>=trackScroll+visibleTrackRows() || y>=trackRowsBottom() || hiddenTracks.contains(row)) return true; JsonObject root=history.current().json();
        // On a right click the already selected clip is preferred among the hits, otherwise the
        // last one, which is drawn on top. Keeping append true for an already selected clip
        // preserves the multi-selection.
        if (button==1) { List<String[]> hits=new ArrayList<>(); for (String kind:List.of("cameras","overlays","audio","events")) if (root.has(kind)) for (JsonElement e:root.getAsJsonArray(kind)) { JsonObject c=e.getAsJsonObject(); double start=num(c,c.has("time")?"time":"start",0),end=num(c,"end",start); if (track(kind,c)==row&&(c.has("time")&&Math.abs(x-timeX(start))<7||x>=timeX(start)&&x<timeX(end))) hits.add(new String[]{kind,c.get("id").getAsString()}); } if (!hits.isEmpty()) { String[] hit=hits.getLast(); for (String[] candidate:hits) if (candidate[1].equals(selectedId)) { hit=candidate; break; } select(hit[0], hit[1], -1, selectedIds.contains(hit[1])); init(); openClipMenu((int)x,(int)y,snap(mouseTime(x)),hits); return true; } }
        // Locked rows still allow right-click menus but not selection or dragging.
        if (lockedTracks.contains(row)) return true;
        for (String kind:List.of("cameras","overlays","audio","events")) if (root.has(kind)) for (JsonElement e:root.getAsJsonArray(kind)) { JsonObject c=e.getAsJsonObject(); if (track(kind,c)!=row) continue; String id=c.get("id").getAsString(); double start=num(c,kind.equals("events")?"time":"start",0),end=num(c,"end",start);
            // A spot is hit within 6 px horizontally and 5 px of the row centre (row top + 10).
            // Ctrl adds to the selection, and only the left button starts a drag.
            if (kind.equals("cameras")) for (int i=0;i<c.getAsJsonArray("spots").size();i++) { double key=start+num(c.getAsJsonArray("spots").get(i).getAsJsonObject(),"time",0)-num(c,"sampleStart",0); if (key<start||key>end||Math.abs(x-timeX(key))>6||Math.abs(y-(timelineY()+42+(row-trackScroll)*22))>5) continue; select(kind,id,i,hasControlDown()); draggingKey=button==0; dragOriginalTime=key; dragStartTime=mouseTime(x); dragPreviewTime=key; playing=false; init(); return true; }
            // Events are hit within 7 px of their time; other clips anywhere from start up to, but
            // not including, end. Within 5 px of the start edge the drag resizes the left edge and
            // within 5 px of the end edge the right one; events, audio and Ctrl-drags always move.
            if (kind.equals("events")&&Math.abs(x-timeX(start))<=7||x>=timeX(start)&&x<timeX(end)) { select(kind,id,-1,hasControlDown()); draggingClip=button==0; dragOriginalTime=start; resizeEdge=kind.equals("events")||kind.equals("audio")||hasControlDown()?0:Math.abs(x-timeX(start))<5?-1:Math.abs(x-timeX(end))<5?1:0; if (resizeEdge>0) dragOriginalTime=end; dragStartTime=mouseTime(x); dragPreviewTime=dragOriginalTime; playing=false; init(); return true; } }
        // A right click on empty space, or a second left click on the same row within 350 ms and 5
        // px, opens the type picker. Zeroing the timestamp keeps a third click from counting.
        double time=snap(mouseTime(x)); long now=System.nanoTime(); if (button==1||(button==0&&row==lastEmptyRow&&Math.abs(x-lastEmptyX)<5&&now-lastEmptyClick<350_000_000L)) { lastEmptyClick=0; trackPicker(row,time); } else if (button==0) { lastEmptyClick=now; lastEmptyRow=row; lastEmptyX=x; } return true; }

    /**
     * The resize height is the distance from the mouse to 20 px above the bottom. Key and clip
     * drags only update the preview: start 40, pressed at mouse time 52 and now at 70 gives 58.
     */
    @Override

    protected boolean handleContentDrag(double x,double y,int button,double dx,double dy) {
        if (draggingTimelineResize) { timelineHeight=SceneTimelinePanelLayout.clampHeight((int)Math.round(editorHeight()-20-y), editorHeight(), viewY()); clampTrackScroll(); init(); return true; }
        if (draggingTrackScroll) { SceneTimelinePanelLayout.Scrollbar bar=trackScrollbar(); trackScroll=bar.scrollFromMouse(y,trackScrollGrab); init(); return true; }
        if (draggingScroll) { scrollTo(x); return true; }
        if (draggingCursor) { playhead=snap(mouseTime(x)); return true; } if (!draggingKey && !draggingClip) return false; dragPreviewTime=snap(dragOriginalTime+mouseTime(x)-dragStartTime); return true; }

    /**
     * Nothing is written for moves of 0.001 ticks or less, or when the selection became locked. A
     * spot stores time relative to the clip as target − start + sampleStart. A left resize moves
     * start and sampleStart together, and sourceDuration is recorded the first time. A plain move
     * shifts every selected clip by the same delta.
     */
    @Override

    protected boolean handleContentRelease(double x,double y,int button) { if (draggingTimelineResize) { draggingTimelineResize=false; return true; } if (draggingTrackScroll) { draggingTrackScroll=false; return true; } if (draggingScroll) { draggingScroll=false; return true; } if (draggingCursor) { draggingCursor=false; return true; } if (!draggingKey && !draggingClip) return false; if (selectionLocked()) { draggingKey=draggingClip=false; return true; } boolean key=draggingKey; draggingKey=draggingClip=false; double delta=dragPreviewTime-dragOriginalTime; if (Math.abs(delta)>.001) edit(root -> { if (key) { JsonObject c=findClip(root,selectedId); c.getAsJsonArray("spots").get(selectedSpot).getAsJsonObject().addProperty("time",dragPreviewTime-num(c,"start",0)+num(c,"sampleStart",0)); } else if (resizeEdge!=0) { JsonObject c=findClip(root,selectedId); double start=num(c,"start",0),end=num(c,"end",0); c.addProperty("sourceDuration",num(c,"sourceDuration",end-start)); if (resizeEdge<0) { c.addProperty("sampleStart",num(c,"sampleStart",0)+delta); c.addProperty("start",start+delta); } else c.addProperty("end",end+delta); } else for (String id:selectedIds) { JsonObject c=findClip(root,id); if (c==null) continue; if (c.has("time")) c.addProperty("time",num(c,"time",0)+delta); else { c.addProperty("start",num(c,"start",0)+delta); c.addProperty("end",num(c,"end",0)+delta); } } }); resizeEdge=0; return true; }

    /**
     * Raw mouse y is divided by the render scale before comparing with the timeline. Each
     * horizontal scroll unit pans one twelfth of the visible span.
     */
    @Override

    public boolean mouseScrolled(double x,double y,double horizontal,double vertical) { double scale=EditorScale.renderScale(width,height,960,540); if (horizontal!=0&&!fileFlyoutOpen()&&!contentOverlayOpen()&&y/scale>=timelineY()) { windowStart+=horizontal*visibleTime()/12; clampWindow(); return true; } return super.mouseScrolled(x,y,horizontal,vertical); }

    /**
     * Over the timeline the wheel scrolls one track row, or with Ctrl zooms by 1.25 in or 0.8 out
     * within 1 to 128.
     */
    @Override
    protected boolean handleContentScroll(double x,double y,double delta) { if (y>=timelineY()) { if (!hasControlDown()) { trackScroll=SceneTimelinePanelLayout.clampScroll(trackScroll + (delta>0?-1:1), SceneTracks.count(history.current().json()), visibleTrackRows()); init(); return true; } zoom=SceneTimeline.clamp(zoom*(delta>0?1.25:.8),1,128); return true; } return false; }

    /**
     * Keeps the window start between 0 and the last start that still fills the view.
     */
    private void clampWindow() { windowStart=SceneTimeline.clamp(windowStart,0,Math.max(0,history.current().duration()-visibleTime())); }
    /**
     * Buffered inspector text is dropped so it is not applied onto the restored document.
     */
    private void undo() { history.undo(); inspectorValues.clear(); playing=false; init(); }
    private void redo() { history.redo(); inspectorValues.clear(); playing=false; init(); }

    /**
     * Text boxes, flyouts and overlays get keys first, so shortcuts never fire while typing.
     */
    @Override

    public boolean keyPressed(int key,int scan,int modifiers) { if (fileFlyoutOpen() || contentOverlayOpen() || getFocused() instanceof EditBox || getFocused() instanceof MultiLineEditBox) return super.keyPressed(key,scan,modifiers); if (hasControlDown()) switch (key) { case GLFW.GLFW_KEY_Z -> { if (hasShiftDown()) redo(); else undo(); return true; } case GLFW.GLFW_KEY_Y -> { redo(); return true; } case GLFW.GLFW_KEY_C -> { copy(); return true; } case GLFW.GLFW_KEY_V -> { paste(); return true; } default -> {} } switch (key) {
        case GLFW.GLFW_KEY_SPACE -> { if (applyInspector(false) && supportedAnchor()) { playing=!playing; clock=System.nanoTime(); init(); } return true; }
        case GLFW.GLFW_KEY_G -> { position(); return true; }
        case GLFW.GLFW_KEY_I -> { loopIn=playhead; return true; }
        case GLFW.GLFW_KEY_O -> { loopOut=Math.max(loopIn+1,playhead); return true; }
        // The arrow keys step one tick and stop playback.
        case GLFW.GLFW_KEY_LEFT -> { playhead=Math.max(0,playhead-1); playing=false; return true; }
        case GLFW.GLFW_KEY_RIGHT -> { playhead=Math.min(history.current().duration(),playhead+1); playing=false; return true; }
        case GLFW.GLFW_KEY_DELETE -> { delete(); return true; }
    default -> { return super.keyPressed(key,scan,modifiers); } } }
    /**
     * Keeps the game running so the world preview behind the editor stays live.
     */
    @Override public boolean isPauseScreen() { return false; }
    /**
     * Clearing the GUI cache makes previewDocument request the GUI file again, for instance after
     * returning from the GUI maker.
     */
    @Override public void added() { guiRequested=""; previewBase=null; super.added(); }
    /**
     * Ends every drag and overlay and the live preview when the screen closes.
     */
    @Override public void removed() { draggingCursor=draggingKey=draggingClip=draggingScroll=draggingTrackScroll=draggingTimelineResize=false; clipMenu=null; colorPicker=null; SceneClientRuntime.endPreview(this); super.removed(); }
    private static double num(JsonObject root,String key,double fallback) { return root.has(key)?root.get(key).getAsDouble():fallback; }
    /**
     * selectedIds holds only ids, so each clip's kind is inferred from its shape (spots → cameras,
     * time → events, type sound → audio, otherwise overlays) to find its track.
     */
    private boolean selectionLocked() {
        JsonObject root=history.current().json();
        for (String id:selectedIds) {
            JsonObject c=findClip(root,id);
            if (c==null) continue;
            String kind=c.has("spots")?"cameras":c.has("time")?"events":c.has("type")&&c.get("type").getAsString().equals("sound")?"audio":"overlays";
            if (lockedTracks.contains(track(kind,c))) return true;
        }
        return false;
    }
    /**
     * Follows a dotted path through nested objects and returns null at the first missing or
     * non-object step.
     */
    private static JsonElement fieldValue(JsonObject root,String path) {
        String[] parts=path.split("\\.");
        JsonElement value=root;
        for (String p:parts) {
            if (!value.isJsonObject() || !value.getAsJsonObject().has(p)) return null;
            value=value.getAsJsonObject().get(p);
        }
        return value;
    }
    /**
     * The text before the last dot is used as a single key on root, and that child object is
     * created if absent.
     */
    private static JsonObject fieldOwner(JsonObject root,String path) {
        int dot=path.lastIndexOf('.');
        if (dot<0) return root;
        String parent=path.substring(0,dot);
        if (!root.has(parent)) root.add(parent,new JsonObject());
        return root.getAsJsonObject(parent);
    }

    /**
     * The GUI is requested again only when the document's GUI path changes. The preview copy is
     * rebuilt only when the current document instance changes, and it receives the loaded GUI
     * under "_gui" or has that key removed.
     */
    private SceneDocument previewDocument() {
        SceneDocument current=history.current();
        String path=current.text("gui","");
        if (!path.equals(guiRequested)) {
            guiRequested=path;
            previewGui=path.equals("default_scene_gui.json") ? SceneGuiDefinition.defaults() : null;
            previewBase=null;
            if (!path.isBlank()) jsonPipeline.requestLoad("gui",path);
        }
        if (previewBase!=current) {
            JsonObject root=current.json();
            if (previewGui!=null) root.add("_gui",previewGui);
            else root.remove("_gui");
            previewDocument=new SceneDocument(root);
            previewBase=current;
        }
        return previewDocument;
    }
    /**
     * niceStep rounds to 1, 2 or 5 times a power of ten: 37 gives unit 3.7 and step 20. format
     * keeps at most two decimals and strips trailing zeros, so 2.50 becomes "2.5" and 3.00 becomes
     * "3".
     */
    private static double niceStep(double n) { double power=Math.pow(10,Math.floor(Math.log10(Math.max(1,n)))); double unit=n/power; return (unit<2?1:unit<5?2:5)*power; } private static String format(double n) { return String.format(Locale.ROOT,"%.2f",n).replaceAll("0+$","").replaceAll("\\.$",""); }
}
