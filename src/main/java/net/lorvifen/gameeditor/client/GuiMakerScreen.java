/*
 * Holds a layout in two halves, a root JSON object with its "elements" array removed and a list of
 * element drafts, and joins them again in layoutJson whenever a save or a document draft needs the
 * whole layout. Edits replace drafts in the list, mark the state dirty through changed() and
 * usually call init(), which discards every widget and rebuilds the toolbar and inspector (or only
 * the flyout) from the current fields, so widget state lasts only until the next rebuild. The
 * first init() sends the pending layout load, and server replies come back through the
 * ServerJsonClientReceiver callbacks, which act only on this screen's storage kind, apply the
 * layout and rebuild. render paints panels, canvas, rail, inspector text and button skins itself
 * and puts the flyout on a later stratum; the mouse and key handlers give an open flyout first
 * claim, then widgets, then the rail lists and the canvas.
 */
package net.lorvifen.gameeditor.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.function.UnaryOperator;
import java.util.stream.IntStream;
import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.ServerJsonStorage;
import net.lorvifen.gameeditor.api.GuiComponentRegistry;
import net.lorvifen.gameeditor.api.GuiComponentType;
import net.lorvifen.gameeditor.api.GuiInspectorField;
import net.lorvifen.gameeditor.api.GuiTypeDescriptor;
import net.lorvifen.gameeditor.api.GuiTypeRegistry;
import net.lorvifen.gameeditor.api.client.EditorControlUi;
import net.lorvifen.gameeditor.api.client.EditorFlyoutUi;
import net.lorvifen.gameeditor.api.client.EditorLabelList;
import net.lorvifen.gameeditor.api.client.EditorLabelUi;
import net.lorvifen.gameeditor.api.client.GuiComponentClientRegistry;
import net.lorvifen.gameeditor.api.client.GuiComponentRenderContext;
import net.lorvifen.gameeditor.api.client.GuiMakerOpenRequest;
import net.lorvifen.gameeditor.api.client.ServerJsonClientReceiver;
import net.lorvifen.gameeditor.client.compat.DrmInput;
import net.lorvifen.gameeditor.client.compat.EditBox;
import net.lorvifen.gameeditor.dialogue.DialogueDocument;
import net.lorvifen.gameeditor.hud.HudComponentStorage;
import net.lorvifen.gameeditor.layout.ComponentTileRatio;
import net.lorvifen.gameeditor.layout.HudComposition;
import net.lorvifen.gameeditor.layout.HudCompositionStorage;
import net.lorvifen.gameeditor.layout.LayoutClipboardService;
import net.lorvifen.gameeditor.layout.LayoutDocument;
import net.lorvifen.gameeditor.layout.LayoutDragResizeController;
import net.lorvifen.gameeditor.layout.LayoutEditorState;
import net.lorvifen.gameeditor.layout.LayoutElementDraft;
import net.lorvifen.gameeditor.layout.LayoutElementMutationService;
import net.lorvifen.gameeditor.layout.LayoutElementRenderer;
import net.lorvifen.gameeditor.layout.LayoutInputController;
import net.lorvifen.gameeditor.layout.LayoutJsonMapper;
import net.lorvifen.gameeditor.layout.LayoutKeyboardController;
import net.lorvifen.gameeditor.layout.LayoutRuntimePreviewRenderer;
import net.lorvifen.gameeditor.layout.LayoutSelectionService;
import net.lorvifen.gameeditor.layout.LayoutStorageResolver;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/**
 * Generic layout editor for every GUI type in GuiTypeRegistry. The toolbar runs the file actions,
 * the left rail holds the component palette and the element list, the canvas shows the stage with
 * the live preview, and the inspector edits the selected element (or the layout itself when
 * nothing is selected). Layouts load and save through the JSON pipeline: kind "gui" for screen
 * layouts and "currency_hud_layout" for the currency HUD. When opened with an apply context (or
 * for a dialogue choice's FX), the inspector can switch to the Apply Manager, which edits the
 * context's media targets and previews them on the matching elements.
 */
class GuiMakerScreen extends LorvifenEditorScreen implements ServerJsonClientReceiver {
    /**
     * Pretty-printing makes both saved layout files and currency HUD JSON come out indented; the
     * instance is used only to serialise.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * The GUI type that switches the screen into currency HUD mode: a different storage kind, a
     * HUD set name in place of a file path, no New or Save As buttons, and Load that reloads the
     * set at once.
     */
    private static final String CURRENCY_HUD = "currency_hud";
    private static final int TOP_Y = 8;
    /**
     * Rail, canvas and inspector panels start here, under the 20 px toolbar row at TOP_Y;
     * inspector rows begin 44 px lower so the heading and the 22 px description fit above them.
     */
    private static final int BODY_Y = 36;
    private static final int RAIL_W = 156;
    private static final int INSPECTOR_W = 204;
    private static final int ROW_H = 18;
    /**
     * Wrap width of inspector row labels; the row's control starts LABEL_W + 4 to the right, and a
     * label that wraps to more lines makes its row taller.
     */
    private static final int LABEL_W = 66;
    /**
     * Height of one list row in the Load and Type flyouts, used both to draw the rows and to turn
     * a click's y back into an entry index, so the two stay in step.
     */
    private static final int FLYOUT_ROW_H = 14;

    /**
     * NONE is the normal editor; any other value makes init build only the flyout's widgets and
     * sends clicks to flyoutClicked.
     */
    private enum Flyout { NONE, LOAD, SAVE_AS, TYPE }

    private final int entityId;
    private final DialogueDocument document;
    private final GuiMakerWorkspaceProfile profile;
    private final Screen returnScreen;
    private final EditorJsonPipeline jsonPipeline;
    /**
     * Set when the screen edits a dialogue choice's FX; choiceNode and choiceIndex then locate
     * that choice in the document, and Back returns to it.
     */
    private final boolean choiceMode;
    private final String choiceNode;
    private final int choiceIndex;
    /**
     * Decides whether the toolbar offers the Type button; fixed in the constructor.
     */
    private final boolean typeSwitchable;
    /**
     * The Apply Manager's context; in choice mode init replaces it on every rebuild so its targets
     * follow the current elements.
     */
    private GuiMakerExternalApplyContext externalApply;
    private boolean applyOpen;
    /**
     * Index into externalApply's targets; applyTarget clamps it whenever the target list has
     * shrunk.
     */
    private int applyTargetIndex;
    /**
     * Called with the path after a successful save; starts as a no-op so the save reply can call
     * it unconditionally.
     */
    private Consumer<String> layoutSaved = path -> {};

    private String guiType;
    /**
     * Path of the file this layout is saved to; blank means unnamed, which makes Save open the
     * Save As flyout.
     */
    private String layoutPath;
    /**
     * The layout without its elements; applyLayout removes "elements" from it, and layoutJson adds
     * them back on a copy.
     */
    private JsonObject root = new JsonObject();
    /**
     * Element drafts in list order; selection indexes point into this list, while drawing order
     * comes from each draft's z.
     */
    private final List<LayoutElementDraft> elements = new ArrayList<>();
    /**
     * Selection, primary index, dirty flag and clipboard availability; each change yields a new
     * state object assigned back here.
     */
    private LayoutEditorState state = LayoutEditorState.initial();
    private List<LayoutElementDraft> clipboard = List.of();
    private LayoutDragResizeController.DragState drag = LayoutDragResizeController.DragState.idle();
    /**
     * Snapshot of all elements taken when a drag starts, so each drag event computes positions
     * from the start instead of adding up small moves.
     */
    private List<LayoutElementDraft> dragOrigin = List.of();
    /**
     * Whether the current drag changed anything, which decides if release rebuilds the inspector.
     */
    private boolean dragMoved;
    /**
     * Non-null only while the tooltip stage's corner grip is dragged.
     */
    private TooltipCanvasResizePolicy.Drag canvasResize;
    private boolean panning;
    /**
     * Canvas zoom factor, kept across layout loads while pan resets.
     */
    private double zoom = 1.0;
    private int panX;
    private int panY;
    /**
     * False until the load for layoutPath has been requested; init sends it on its next run and
     * sets this first.
     */
    private boolean initialLoadSent;
    private String status = "";
    /**
     * Loaded once, on the first draw of a HUD-overlay canvas, and kept for later frames.
     */
    private HudComposition hudComposition;

    private final TooltipMakerWorkspace tooltipWorkspace = new TooltipMakerWorkspace();
    private final GuiMakerLabelRegions labelRegions = new GuiMakerLabelRegions();
    private final GuiMakerPreviewScrollbars previewScrollbars = new GuiMakerPreviewScrollbars();
    /**
     * Prepared preview JSON per element id; cleared whenever the layout, the assets or an applied
     * target changes so previews are prepared again.
     */
    private final Map<String, GuiPreviewElementCache> previewCaches = new HashMap<>();
    /**
     * Buttons built by the last init with their label and layer; drawButtons paints their skins
     * because the widgets themselves are invisible.
     */
    private final List<StyledButton> styledButtons = new ArrayList<>();
    private final List<FieldFrame> fieldFrames = new ArrayList<>();
    private final List<RowLabel> rowLabels = new ArrayList<>();
    private List<PaletteEntry> palette = List.of();
    /**
     * Set while drawing the rail and read by mouseClicked, so clicks are hit-tested against the
     * last frame's lists.
     */
    private EditorLabelList paletteList;
    private EditorLabelList elementList;
    private int inspectorScroll;
    /**
     * Total height of the inspector rows from the last build, used to clamp inspectorScroll.
     */
    private int inspectorContentHeight;
    /**
     * The stepper button currently held; tick repeats its step until any mouse release clears it.
     */
    private HeldStep heldStep;

    private Flyout flyout = Flyout.NONE;
    /**
     * Rows of the Load or Type flyout: file paths from the server, or GUI type ids.
     */
    private List<String> flyoutEntries = List.of();
    private int flyoutScroll;
    /**
     * The file name box of the Save As flyout, or null when that flyout is not built.
     */
    private EditBox saveAsBox;

    GuiMakerScreen(GuiMakerOpenRequest request) {
        // Opens with the standard GUI maker profile and no apply context.
        this(request, GuiMakerWorkspaceProfile.GUI_MAKER);
    }

    GuiMakerScreen(GuiMakerOpenRequest request, GuiMakerWorkspaceProfile profile) {
        // No apply context and not in choice mode, so the Apply Manager is unavailable.
        this(request, profile, null, false, false, "", 0);
    }

    GuiMakerScreen(int entityId, DialogueDocument document, GuiMakerWorkspaceProfile profile) {
        // The profile's fixed GUI type is requested; the profile check in the main constructor
        // still decides the final type.
        this(GuiMakerOpenRequest.create(entityId, document, profile.fixedGuiType()), profile);
    }

    GuiMakerScreen(int entityId, DialogueDocument document) {
        // A blank type is not accepted by the profile check, so the main constructor falls back to
        // the profile's fixed type or "dialogue".
        this(entityId, document, "");
    }

    GuiMakerScreen(int entityId, DialogueDocument document, String guiType) {
        this(GuiMakerOpenRequest.create(entityId, document, guiType));
    }

    /**
     * Opened from a dialogue choice's image, entity or item FX: the dialogue layout is edited, the
     * Apply Manager writes the FX targets of that choice, and Back returns to the choice.
     */
    GuiMakerScreen(int entityId, DialogueDocument document, boolean choiceFx, String nodeName, int choiceIndex) {
        // choiceFx is passed as both openApplyManager and choiceMode, so the Apply Manager opens
        // at once exactly when a choice FX is edited; the context stays null because init builds
        // it from the choice.
        this(GuiMakerOpenRequest.create(entityId, document, "dialogue"), GuiMakerWorkspaceProfile.GUI_MAKER,
                null, choiceFx, choiceFx, nodeName, choiceIndex);
    }

    GuiMakerScreen(int entityId, DialogueDocument document, String guiType, String jsonPath,
                   GuiMakerExternalApplyContext context) {
        // Same as the next constructor with the Apply Manager closed at first; the toolbar can
        // still open it.
        this(entityId, document, guiType, jsonPath, context, false);
    }

    GuiMakerScreen(int entityId, DialogueDocument document, String guiType, String jsonPath,
                   GuiMakerExternalApplyContext context, boolean openApplyManager) {
        // The request carries no return screen, so the constructor takes the one from the context
        // when there is one.
        this(new GuiMakerOpenRequest(entityId, document, guiType, jsonPath, null), GuiMakerWorkspaceProfile.GUI_MAKER,
                context, openApplyManager, false, "", 0);
    }

    /**
     * Every public constructor ends here; it settles the GUI type, the return screen and whether
     * the first layout comes from a document draft or from a file load.
     */
    private GuiMakerScreen(GuiMakerOpenRequest request, GuiMakerWorkspaceProfile profile,
                           GuiMakerExternalApplyContext context, boolean openApplyManager,
                           boolean choiceMode, String choiceNode, int choiceIndex) {
        super(LorvifenGameEditorText.literal(LorvifenGameEditorText.translateOrFallback(
                profile.titleKey(), profile.titleFallback())));
        this.entityId = request.entityId();
        this.document = request.document();
        this.profile = profile;
        this.externalApply = context;
        this.choiceMode = choiceMode;
        // A null node name becomes blank, and surrounding spaces are dropped so node lookup uses
        // the plain name.
        this.choiceNode = choiceNode == null ? "" : choiceNode.trim();
        // A negative choice index becomes 0, so currentChoice can index without a lower bound
        // check.
        this.choiceIndex = Math.max(0, choiceIndex);
        // The request's return screen wins; without it the context's is used, and with neither
        // Back falls through to navigation or the editor list.
        this.returnScreen = request.returnScreen() != null ? request.returnScreen()
                : context == null ? null : context.returnScreen();
        // Only a maker opened on its own (editor list, API) may switch GUI types; a caller that
        // named a type or a file and waits for the layout keeps it.
        this.typeSwitchable = !profile.fixedPurpose() && context == null && !choiceMode && returnScreen == null
                && request.jsonPath().isBlank();
        // Opening the Apply Manager is honoured only when there is something to apply: an external
        // context or a choice FX.
        this.applyOpen = openApplyManager && (context != null || choiceMode);
        // Replies for this pipeline come back to this screen's receive methods.
        this.jsonPipeline = EditorJsonPipeline.forEditor(entityId, this);
        // The requested type is kept if the profile accepts it; otherwise a fixed-purpose profile
        // gets its own type and any other gets "dialogue". A request for an unaccepted type in the
        // general maker therefore opens the dialogue layout.
        this.guiType = profile.acceptsGuiType(request.guiType()) ? request.guiType()
                : profile.fixedPurpose() ? profile.fixedGuiType() : "dialogue";
        if (context != null) {
            // Picks the target whose key matches the context's initial key; with several matches
            // the last one wins, and with none the index stays 0.
            for (int i = 0; i < context.targets().size(); i++) {
                if (context.targets().get(i).key.equals(context.initialTargetKey())) applyTargetIndex = i;
            }
        }
        // A draft left in the document by an earlier visit wins over the file, unless the caller
        // named a file.
        JsonElement draft = document.root().get(profile.draftKey());
        // A draft is used only when no file was named and its normalised guiType equals the chosen
        // type, so a draft of another GUI type is ignored.
        if (request.jsonPath().isBlank() && draft != null && draft.isJsonObject()
                && guiType.equals(LayoutStorageResolver.normalizeGuiType(
                        DialogueDocument.string(draft.getAsJsonObject(), "guiType", "")))) {
            applyLayout(draft.getAsJsonObject());
            // The path is set to the type's default file, so a later Save writes there unless it
            // is protected.
            layoutPath = LayoutStorageResolver.defaultFileName(guiType);
            // Marked as sent so the first init does not load the file over the draft.
            initialLoadSent = true;
        } else {
            // Otherwise the preset shows at once and the first init requests the named or default
            // file.
            startLayout(guiType, request.jsonPath().isBlank() ? LayoutStorageResolver.defaultFileName(guiType)
                    : request.jsonPath());
        }
        // Neither a draft nor a preset counts as an unsaved edit, so the title starts without the
        // dirty mark.
        state = state.withDirty(false);
    }

    /** Called with the saved path after each successful save. */
    GuiMakerScreen onLayoutSaved(Consumer<String> listener) {
        // A null listener is replaced by a no-op, keeping the call in receiveServerJsonSaveResult
        // simple.
        this.layoutSaved = listener == null ? path -> {} : listener;
        return this;
    }

    /** A texture catalog page arrived: prepared previews are rebuilt so new asset sizes apply. */
    void receiveDrmTextureAssetPage() {
        previewCaches.clear();
    }

    void receiveDrmTextureAssetData(String assetId) {
        // Any asset arriving clears every element's cache, not only those that show that asset.
        previewCaches.clear();
    }

    /** The real vanilla HUD is hidden while a HUD overlay is edited; the canvas draws a sample. */
    boolean suppressesVanillaHudBehindEditor() {
        // Decided by the layout profile of the current GUI type, so it follows type switches.
        return LayoutStorageResolver.profileForGuiType(guiType).hudOverlay();
    }

    /** Readies this instance to be shown again after the currency editor it opened. */
    void prepareCurrencyEditorReturn() {
        // Only transient interaction state is reset here; elements, selection and the dirty flag
        // stay as they were.
        flyout = Flyout.NONE;
        drag = LayoutDragResizeController.DragState.idle();
        canvasResize = null;
        heldStep = null;
        previewCaches.clear();
        // The status line tells the user where they came back from; init is not called here.
        status = tr("status.currency_return", "Back from the currency editor.");
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    // ---- layout data

    private boolean currencyHud() {
        return CURRENCY_HUD.equals(guiType);
    }

    /** The tooltip layout also carries the workspace's flags and entrance animation. */
    private boolean tooltip() {
        return "tooltip".equals(guiType);
    }

    private String storageKind() {
        // The server storage kind for the current type, used for lists, loads, saves and the path
        // shown under the canvas.
        return LayoutStorageResolver.storageKind(guiType);
    }

    /** Shows the type's preset at once; the file, when it exists, replaces it when it arrives. */
    private void startLayout(String type, String path) {
        // The type is set first because currencyHud() below reads it to pick the preset.
        guiType = type;
        layoutPath = path == null ? "" : path;
        // The currency HUD starts from the overlay's editor layout; other types start from the
        // registry preset for their layout profile, converted to JSON.
        applyLayout(currencyHud() ? CurrencyHudOverlay.editorHudLayout()
                : LayoutJsonMapper.write(LayoutDocument.preset(LayoutStorageResolver.profileForGuiType(type))));
        // Cleared so the next init requests the file at the new path.
        initialLoadSent = false;
    }

    private void requestLayoutLoad(String path) {
        if (currencyHud()) {
            // The currency HUD ignores the path and loads the draft of the active HUD set; the
            // "draft:" prefix is part of the requested name.
            jsonPipeline.requestLoad(LayoutStorageResolver.CURRENCY_HUD_LAYOUT_STORAGE_KIND, "draft:" + hudSetName());
        } else if (!path.isBlank()) {
            // A blank path sends no request, leaving the preset in place.
            jsonPipeline.requestLoad(storageKind(), path);
        }
    }

    private static String hudSetName() {
        return HudComponentStorage.sanitizeSetName(CurrencyHudOverlay.activeHudSetName());
    }

    /**
     * Takes a layout root. Its guiType is adopted only when it names one and this workspace
     * accepts it, so a file without guiType keeps the type it was opened for.
     */
    private void applyLayout(JsonObject layout) {
        // A null layout becomes an empty object, so the mapper always receives an object.
        LayoutDocument parsed = LayoutJsonMapper.read(layout == null ? new JsonObject() : layout);
        String declared = DialogueDocument.string(parsed.root(), "guiType", "");
        // The parsed type is taken only when the raw JSON names one the profile accepts; otherwise
        // guiType stays as it was.
        if (!declared.isBlank() && profile.acceptsGuiType(declared)) guiType = parsed.guiType();
        root = parsed.root();
        elements.clear();
        // The elements become drafts and are then removed from root, so root never holds a second,
        // stale copy of them.
        elements.addAll(LayoutJsonMapper.readDraftElements(root));
        root.remove("elements");
        // The tooltip workspace reads its flags and animation settings from the same root.
        if (tooltip()) tooltipWorkspace.loadLayout(root);
        // Selection and dirty flag reset with a new layout, but clipboard availability is carried
        // over because the clipboard outlives the layout.
        state = LayoutEditorState.initial().withClipboardAvailable(!clipboard.isEmpty());
        previewCaches.clear();
        inspectorScroll = 0;
        // Pan is reset so the new stage appears centred; zoom stays.
        panX = 0;
        panY = 0;
    }

    private JsonObject layoutJson() {
        // A deep copy is changed so root itself never gains guiType or elements.
        JsonObject out = root.deepCopy();
        out.addProperty("guiType", guiType);
        out.add("elements", LayoutJsonMapper.writeDraftElements(elements));
        if (tooltip()) tooltipWorkspace.writeLayout(out);
        return out;
    }

    /** Keeps the working layout in the document, so the editor that opened this one gets it back. */
    private void writeDraft() {
        // Replaces any earlier draft under the profile's key with the complete current layout.
        document.root().add(profile.draftKey(), layoutJson());
    }

    private int stageWidth() {
        // The stage object's width, falling back to the type's default; anything below 16 is
        // raised to 16.
        return Math.max(16, DialogueDocument.intValue(stage(), "width", defaultStage(true)));
    }

    private int stageHeight() {
        return Math.max(16, DialogueDocument.intValue(stage(), "height", defaultStage(false)));
    }

    private JsonObject stage() {
        JsonElement stage = root.get("stage");
        // Null when root has no stage object or "stage" is not an object.
        return stage != null && stage.isJsonObject() ? stage.getAsJsonObject() : null;
    }

    private int defaultStage(boolean width) {
        // A registered type gives its own default stage size; others fall back to 320x120 for HUD
        // overlays and 800x450 for screens.
        GuiTypeDescriptor descriptor = GuiTypeRegistry.get(guiType).orElse(null);
        if (descriptor != null) return width ? descriptor.defaultStageWidth() : descriptor.defaultStageHeight();
        boolean hud = LayoutStorageResolver.profileForGuiType(guiType).hudOverlay();
        return width ? (hud ? 320 : 800) : (hud ? 120 : 450);
    }

    private void setStageSize(int width, int height) {
        // The stage size and the base resolution are written together, so both always hold the
        // same numbers after an edit here.
        JsonObject stage = DialogueDocument.object(root, "stage");
        stage.addProperty("width", width);
        stage.addProperty("height", height);
        JsonObject base = DialogueDocument.object(stage, "baseResolution");
        base.addProperty("width", width);
        base.addProperty("height", height);
        // Marks the layout dirty; callers decide whether to rebuild.
        changed();
    }

    // ---- selection and edits

    private int primaryIndex() {
        Set<Integer> selection = state.selectedIndexes();
        // -1 when nothing is selected or the list is empty.
        if (elements.isEmpty() || selection.isEmpty()) return -1;
        // The remembered primary index is used if it is still selected; otherwise the service
        // picks one from the selection, for example after the primary was toggled off.
        return selection.contains(state.selectedIndex()) ? state.selectedIndex()
                : LayoutSelectionService.firstSelected(selection, state.selectedIndex(), elements.size());
    }

    private LayoutElementDraft selected() {
        int index = primaryIndex();
        return index < 0 ? null : elements.get(index);
    }

    private void select(int index, boolean toggle) {
        // Control-click toggles the index in the selection; a plain click replaces the selection
        // with this index alone.
        Set<Integer> next = toggle ? LayoutSelectionService.toggle(state.selectedIndexes(), index, elements.size())
                : LayoutSelectionService.selectOnly(index, elements.size());
        // The primary index is clamped to the list, and the inspector scroll resets because the
        // rows change.
        state = state.withSelection(LayoutSelectionService.clampIndex(index, elements.size()), next);
        inspectorScroll = 0;
    }

    private void clearSelection() {
        // An empty selection; the primary index is set to 0, which primaryIndex ignores because
        // the selection is empty.
        state = state.withSelection(0, Set.of());
        inspectorScroll = 0;
    }

    private void changed() {
        // Only sets the dirty flag; the title shows " *" from the next frame on.
        state = state.withDirty(true);
    }

    private void replaceSelected(LayoutElementDraft next) {
        int index = primaryIndex();
        // Does nothing when nothing is selected or the replacement is null.
        if (index < 0 || next == null) return;
        elements.set(index, next);
        changed();
    }

    private void updateSelected(UnaryOperator<LayoutElementDraft> change) {
        LayoutElementDraft element = selected();
        // The change receives the current primary element and its result takes that element's
        // place.
        if (element != null) replaceSelected(change.apply(element));
    }

    private void setProperty(String key, JsonElement value) {
        LayoutElementDraft element = selected();
        if (element == null) return;
        // The source is deep-copied before the key is set, so the previous draft's JSON is left
        // untouched.
        JsonObject source = element.source().deepCopy();
        source.add(key, value);
        // Geometry, id, type and z are carried over; only the source JSON differs.
        replaceSelected(new LayoutElementDraft(element.id(), element.type(), element.x(), element.y(),
                element.width(), element.height(), element.z(), source));
    }

    private String uniqueId(String base) {
        // Blank bases become "element", and colons become underscores.
        String clean = base == null || base.isBlank() ? "element" : base.trim().replace(':', '_');
        String id = clean;
        // Suffixes start at 2: with "image" and "image_2" taken the result is "image_3".
        for (int n = 2; idTaken(id); n++) id = clean + "_" + n;
        return id;
    }

    private boolean idTaken(String id) {
        return elements.stream().anyMatch(element -> element.id().equals(id));
    }

    private int nextZ() {
        // One above the highest z, or 1 for an empty layout, so a new element draws on top.
        return elements.stream().mapToInt(LayoutElementDraft::z).max().orElse(0) + 1;
    }

    private void addComponent(PaletteEntry entry) {
        // How many elements of this type the layout already has, used by both the HUD limits and
        // the singleton check.
        long existing = elements.stream().filter(element -> element.type().equals(entry.type())).count();
        // In the currency HUD, addable HUD parts obey per-type limits; when a part cannot be added
        // the status explains whether it is a one-only part or at its limit.
        if (currencyHud() && CurrencyHudToolProfile.isAddableHudType(entry.type())
                && !CurrencyHudToolProfile.canAddHudType(entry.type(), (int) existing)) {
            status = CurrencyHudToolProfile.isSingletonHudType(entry.type())
                    ? CurrencyHudToolProfile.singletonStatus(entry.type())
                    : CurrencyHudToolProfile.limitStatus(entry.type());
            return;
        }
        // A singleton component may appear once in any layout; a second add only sets the status.
        if (entry.component() != null && entry.component().singleton() && existing > 0) {
            status = entry.label() + " " + tr("status.singleton", "already exists.");
            return;
        }
        JsonObject json = entry.component() == null ? new JsonObject() : entry.component().defaultElement();
        json.addProperty("type", entry.type());
        // Images, items and entities default to 64x64; other components default to 120x24 in the
        // currency HUD and 160x48 elsewhere, unless the component's default element sets w or h.
        boolean media = Set.of("image", "item", "entity").contains(entry.type());
        int w = DialogueDocument.intValue(json, "w", media ? 64 : currencyHud() ? 120 : 160);
        int h = DialogueDocument.intValue(json, "h", media ? 64 : currencyHud() ? 24 : 48);
        json.addProperty("w", w);
        json.addProperty("h", h);
        // Without a default position the element lands in the middle of the stage.
        if (!json.has("x")) json.addProperty("x", Math.max(0, (stageWidth() - w) / 2));
        if (!json.has("y")) json.addProperty("y", Math.max(0, (stageHeight() - h) / 2));
        // The index passed to fromJson is replaced below anyway: the id becomes a unique one built
        // from the type and z goes on top.
        LayoutElementDraft draft = LayoutElementDraft.fromJson(json, elements.size() + 1);
        draft = new LayoutElementDraft(uniqueId(entry.type()), draft.type(), draft.x(), draft.y(),
                draft.width(), draft.height(), nextZ(), draft.source());
        // The position is passed through move with the stage size before the element is added.
        elements.add(LayoutElementMutationService.move(draft, draft.x(), draft.y(), stageWidth(), stageHeight()));
        // The new element becomes the only selection and its fields fill the inspector after init.
        select(elements.size() - 1, false);
        changed();
        status = tr("status.added", "Added") + " " + draft.id();
        init();
    }

    private void deleteSelection() {
        List<Integer> indexes = new ArrayList<>(state.selectedIndexes());
        if (indexes.isEmpty()) return;
        // Indexes are removed from the highest down, so earlier removals do not shift later ones:
        // with {1, 3}, removing 1 first would move element 3 to index 2.
        indexes.sort(Comparator.reverseOrder());
        for (int index : indexes) if (index >= 0 && index < elements.size()) elements.remove(index);
        clearSelection();
        changed();
        // The count is the number of selected indexes, including any that were out of range and
        // skipped.
        status = tr("status.deleted", "Deleted") + " " + indexes.size();
        init();
    }

    private void copySelection() {
        clipboard = LayoutClipboardService.copy(elements, state.selectedIndexes());
        // An empty copy marks the clipboard unavailable, so paste then does nothing.
        state = state.withClipboardAvailable(!clipboard.isEmpty());
        status = tr("status.copied", "Copied") + " " + clipboard.size();
    }

    private void pasteClipboard() {
        if (!state.clipboardAvailable()) return;
        int first = elements.size();
        // The service returns the whole new list, with pasted copies offset by 8 px.
        List<LayoutElementDraft> next = LayoutClipboardService.paste(elements, clipboard, 8);
        elements.clear();
        elements.addAll(next);
        // The new selection is every index from the old list size upward, which makes the pasted
        // elements selected.
        state = state.withSelection(first, LayoutEditorState.orderedSelection(
                IntStream.range(first, elements.size()).boxed().toList()));
        changed();
        init();
    }

    private void duplicateSelected() {
        LayoutElementDraft element = selected();
        if (element == null) return;
        // The copy gets a unique id ending in "_copy" (or "_copy_2" and so on) and an 8 px offset
        // within the stage.
        LayoutElementDraft copy = LayoutElementMutationService.duplicate(element, uniqueId(element.id() + "_copy"), 8,
                stageWidth(), stageHeight());
        // The copy is rebuilt with a z above everything, so it draws and hit-tests on top of its
        // original.
        elements.add(new LayoutElementDraft(copy.id(), copy.type(), copy.x(), copy.y(), copy.width(), copy.height(),
                nextZ(), copy.source()));
        select(elements.size() - 1, false);
        changed();
        init();
    }

    /** Arrow keys move the selection; with Control they resize the primary element instead. */
    private void nudge(int dx, int dy, boolean resize) {
        // Resizing changes only the primary element; replaceSelected marks the layout dirty.
        if (resize) {
            LayoutElementDraft element = selected();
            if (element != null) replaceSelected(LayoutElementMutationService.resize(element,
                    element.width() + dx, element.height() + dy, stageWidth(), stageHeight()));
        } else {
            // Moving shifts every selected element by the same amount, each passed through move
            // with the stage size.
            for (int index : state.selectedIndexes()) {
                if (index < 0 || index >= elements.size()) continue;
                LayoutElementDraft element = elements.get(index);
                elements.set(index, LayoutElementMutationService.move(element, element.x() + dx, element.y() + dy,
                        stageWidth(), stageHeight()));
            }
            changed();
        }
        // Rebuilds so the inspector's X, Y, W and H boxes show the new values.
        init();
    }

    // ---- file actions

    private void save() {
        // The currency HUD saves under its HUD set name, not a file path, and skips the draft and
        // the read-only check.
        if (currencyHud()) {
            // The editor layout is converted to the HUD's own JSON form before saving.
            JsonObject hudRoot = CurrencyHudOverlay.hudRootForLayout(layoutJson());
            String json = GSON.toJson(hudRoot);
            jsonPipeline.save(LayoutStorageResolver.CURRENCY_HUD_LAYOUT_STORAGE_KIND, hudSetName(), json);
            // The live overlay takes the layout at once, as the HUD maker does.
            CurrencyHudOverlay.applyServerHudJson(json);
            status = tr("status.saving", "Saving...");
            return;
        }
        // An unnamed layout or a protected default file cannot be saved in place, so the Save As
        // flyout opens instead; the read-only message shows only for the protected case.
        if (layoutPath.isBlank() || ServerJsonStorage.isProtectedDefault(storageKind(), fileName(layoutPath))) {
            status = layoutPath.isBlank() ? "" : tr("status.read_only", "Default GUI JSON is read-only. Use Save As.");
            openFlyout(Flyout.SAVE_AS);
            return;
        }
        // The document draft is written first, so it matches what was sent to the server.
        writeDraft();
        jsonPipeline.save(storageKind(), layoutPath, GSON.toJson(layoutJson()));
        // Dirty stays set until the save reply reports success.
        status = tr("status.saving", "Saving...") + " " + layoutPath;
    }

    private void saveAs(String name) {
        // The name is normalised first, so the checks below see the final path.
        String path = normalizePath(name);
        if (path.isBlank()) {
            status = tr("status.name_needed", "Enter a file name.");
            return;
        }
        // A protected default stays refused even through Save As; the flyout stays open with the
        // message.
        if (ServerJsonStorage.isProtectedDefault(storageKind(), fileName(path))) {
            status = tr("status.read_only", "Default GUI JSON is read-only. Use Save As.");
            return;
        }
        layoutPath = path;
        // The layout id becomes the file name without its five-character ".json" ending, which
        // normalizePath guarantees: "menus/shop" gives "menus/shop.json" and id "shop".
        root.addProperty("id", path.substring(path.lastIndexOf('/') + 1, path.length() - 5));
        flyout = Flyout.NONE;
        // save() repeats the protection check on the new path and sends the file.
        save();
        // Rebuilds the main widgets now that the flyout is closed.
        init();
    }

    private static String fileName(String path) {
        // Backslashes count as separators too; a path without a slash is returned whole.
        String clean = path == null ? "" : path.replace('\\', '/');
        return clean.substring(clean.lastIndexOf('/') + 1);
    }

    /** Keeps letters, digits and "_ . / -", drops leading slashes and "..", and ends in ".json". */
    static String normalizePath(String raw) {
        // Surrounding spaces are trimmed and any other character becomes "_": " ../My File "
        // becomes "../My_File", then "./My_File", then "./My_File.json".
        String clean = raw == null ? "" : raw.trim().replace('\\', '/').replaceAll("[^A-Za-z0-9_./-]", "_");
        while (clean.contains("..")) clean = clean.replace("..", ".");
        while (clean.startsWith("/")) clean = clean.substring(1);
        // A blank result or one ending in a slash names no file and returns "".
        if (clean.isBlank() || clean.endsWith("/")) return "";
        // A name already ending in ".json" in any letter case is kept as it is.
        return clean.toLowerCase(Locale.ROOT).endsWith(".json") ? clean : clean + ".json";
    }

    private void newLayout() {
        // The preset of the current type with no path, so Save leads to Save As.
        startLayout(guiType, "");
        // Marked as sent so no file is loaded over the new layout.
        initialLoadSent = true;
        // Marked dirty because the new layout exists only in the editor.
        state = state.withDirty(true);
        status = tr("status.new", "New layout. Save As names it.");
        init();
    }

    private void switchType(String type) {
        // The new type's preset shows at once; its default file is requested on the init below.
        startLayout(type, LayoutStorageResolver.defaultFileName(type));
        flyout = Flyout.NONE;
        status = typeTitle(type);
        init();
    }

    private void openFlyout(Flyout next) {
        flyout = next;
        flyoutScroll = 0;
        flyoutEntries = List.of();
        // The file list arrives later through receiveServerJsonList; the flyout shows its empty
        // note until then.
        if (next == Flyout.LOAD) jsonPipeline.requestList(storageKind());
        // The Type flyout lists the selectable registry types this profile accepts.
        if (next == Flyout.TYPE) flyoutEntries = GuiTypeRegistry.selectable().stream().map(GuiTypeDescriptor::id)
                .filter(profile::acceptsGuiType).toList();
        init();
    }

    private void goBack() {
        // The draft is written before leaving, so the screen returned to finds the current layout
        // in the document.
        writeDraft();
        if (choiceMode) {
            // Choice mode rebuilds the dialogue editor on the same choice rather than reusing a
            // stored screen.
            EditorGuiScaleGuard.openEditorScreen(DialogueEditorScreen.reopenChoiceFx(entityId, document, choiceNode, choiceIndex));
        } else if (returnScreen != null) {
            EditorGuiScaleGuard.openEditorScreen(returnScreen);
        } else if (EditorNavigation.canBack(this)) {
            EditorNavigation.back(this);
        } else {
            // Without anywhere to return, the editor list opens at the player's own GUI scale.
            EditorGuiScaleGuard.openUnscaledScreen(new EditorSelectScreen(entityId, document));
        }
    }

    // ---- JSON replies

    private boolean ownsKind(String kind) {
        // The currency HUD accepts both its layout storage kind and the plain currency HUD kind;
        // other types accept only their own storage kind, and every receive method ignores other
        // kinds.
        return currencyHud() ? LayoutStorageResolver.CURRENCY_HUD_LAYOUT_STORAGE_KIND.equals(kind) || CURRENCY_HUD.equals(kind)
                : storageKind().equals(kind);
    }

    @Override
    public void receiveServerJsonList(String kind, List<String> paths) {
        // The list is kept only while the Load flyout is open; a null list becomes empty.
        if (flyout == Flyout.LOAD && ownsKind(kind)) flyoutEntries = paths == null ? List.of() : List.copyOf(paths);
    }

    @Override
    public void receiveServerJsonLoadResult(long requestId, String kind, String path, boolean success, String json,
                                            String message) {
        // Successful loads arrive through receiveServerJsonData; a missing file keeps the preset.
        if (!success && ownsKind(kind)) {
            // The preset or the previous layout stays on the canvas; only the status changes.
            status = tr("status.load_failed", "Not loaded; the default layout is shown:") + " "
                    + (message == null ? "" : message);
        }
    }

    @Override
    public void receiveServerJsonData(String kind, String path, String json) {
        // Data for another kind is ignored, leaving the layout and status untouched.
        if (!ownsKind(kind)) return;
        JsonObject parsed;
        try {
            // A null reply is parsed as an empty string.
            JsonElement element = JsonParser.parseString(json == null ? "" : json);
            parsed = element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (RuntimeException exception) {
            // Invalid JSON leaves the current layout in place and reports the parser's message.
            status = tr("status.invalid", "Invalid layout JSON:") + " " + exception.getMessage();
            return;
        }
        if (currencyHud()) {
            // The HUD root is converted back to the editor layout; the HUD path is not stored in
            // layoutPath.
            applyLayout(CurrencyHudOverlay.layoutFromHudRoot(parsed));
        } else {
            // A reply that parses to something other than an object is dropped without a message.
            if (parsed == null) return;
            applyLayout(parsed);
            // The loaded path becomes the save target, and the session remembers it as the active
            // JSON source.
            layoutPath = path == null ? "" : path;
            EditorSessionMemory.rememberJsonSourceForActive(kind, layoutPath, "");
        }
        status = tr("status.loaded", "Loaded") + " " + (currencyHud() ? hudSetName() : layoutPath);
        // A successful load closes the Load flyout that requested it.
        if (flyout == Flyout.LOAD) flyout = Flyout.NONE;
        init();
    }

    @Override
    public void receiveServerJsonSaveResult(long requestId, String kind, String path, boolean success, String message) {
        if (!ownsKind(kind)) return;
        // On failure the dirty flag stays set and the message goes to the status line.
        if (!success) {
            status = tr("status.save_failed", "Save failed:") + " " + (message == null ? "" : message);
            return;
        }
        state = state.withDirty(false);
        status = tr("status.saved", "Saved") + " " + kind + "/" + path;
        // Only file layouts are recorded in session memory; the currency HUD has no file path to
        // remember.
        if (!currencyHud()) EditorSessionMemory.rememberJsonSourceForActive(kind, path, "");
        layoutSaved.accept(path);
    }

    // ---- Apply Manager

    /** The dialogue choice's FX as an apply context: one target for each element of the FX's kind. */
    private GuiMakerExternalApplyContext choiceApplyContext() {
        JsonObject choice = currentChoice();
        // With no such choice or no FX object, fx is null and the FX type falls back to image.
        JsonObject fx = choice == null ? null : childObject(choice, "fx");
        String fxType = choiceFxType(fx);
        List<GuiMakerExternalApplyContext.Target> targets = new ArrayList<>();
        for (LayoutElementDraft element : elements) {
            if (!fxType.equals(element.type())) continue;
            // Target keys are element id, a dot and the FX type, for example "portrait.image" for
            // an element "portrait" when the FX is an image.
            String key = element.id() + "." + fxType;
            // Each target's starting media comes from the FX entry already aimed at that key,
            // found without creating one.
            targets.add(new GuiMakerExternalApplyContext.Target(key, element.id() + " - " + fxType, List.of(),
                    mediaOf(choiceFxItem(fx, fxType, key, false))));
        }
        // The context has no return screen, and every change is written straight into the choice
        // FX.
        return new GuiMakerExternalApplyContext(tr("apply.choice", "Choice FX"), null, "", targets, this::writeChoiceFx);
    }

    private JsonObject currentChoice() {
        JsonObject node = childObject(document.nodes(), choiceNode);
        JsonElement choices = node == null ? null : node.get("choice");
        // Null when the node or its "choice" array is missing, or the index is past the end.
        if (choices == null || !choices.isJsonArray() || choiceIndex >= choices.getAsJsonArray().size()) return null;
        JsonElement choice = choices.getAsJsonArray().get(choiceIndex);
        return choice != null && choice.isJsonObject() ? choice.getAsJsonObject() : null;
    }

    private static String choiceFxType(JsonObject fx) {
        // Anything other than "entity" or "item", after trimming and lower-casing, counts as
        // "image".
        String type = DialogueDocument.string(fx, "editorType", "image").trim().toLowerCase(Locale.ROOT);
        return "entity".equals(type) || "item".equals(type) ? type : "image";
    }

    /**
     * The FX entry of this kind aimed at the target. When writing, an entry of the kind that aims
     * at nothing yet (as the dialogue editor creates them) is taken before a new one is added.
     */
    private static JsonObject choiceFxItem(JsonObject fx, String fxType, String target, boolean create) {
        if (fx == null) return null;
        // When only reading, an FX without an "items" array returns null before the array is
        // touched.
        if (!create && !(fx.get("items") instanceof JsonArray)) return null;
        JsonObject untargeted = null;
        for (JsonElement entry : DialogueDocument.array(fx, "items")) {
            if (entry == null || !entry.isJsonObject()
                    || !fxType.equals(DialogueDocument.string(entry.getAsJsonObject(), "fxType", ""))) continue;
            String aim = DialogueDocument.string(entry.getAsJsonObject(), "target", "");
            // An entry aimed at this exact target wins, even if an untargeted one came earlier.
            if (target.equals(aim)) return entry.getAsJsonObject();
            // Only the first untargeted entry of this kind is remembered.
            if (aim.isBlank() && untargeted == null) untargeted = entry.getAsJsonObject();
        }
        if (!create) return null;
        // When writing, an untargeted entry is reused before a new empty entry is appended to
        // "items".
        if (untargeted != null) return untargeted;
        JsonObject item = new JsonObject();
        DialogueDocument.array(fx, "items").add(item);
        return item;
    }

    private static GuiMakerExternalApplyContext.MediaValue mediaOf(JsonObject item) {
        // Reads an FX entry into apply media; the crop defaults to disabled with zero bounds.
        JsonObject crop = childObject(item, "imageCrop");
        String itemId = DialogueDocument.string(item, "itemId", "");
        return new GuiMakerExternalApplyContext.MediaValue(
                DialogueDocument.string(item, "mode", itemId.isBlank() ? "image" : "item"),
                DialogueDocument.string(item, "image", DialogueDocument.string(item, "imagePath", "")),
                DialogueDocument.string(item, "imageFit", "stretch"),
                DialogueDocument.bool(crop, "enabled", false),
                DialogueDocument.intValue(crop, "x", 0), DialogueDocument.intValue(crop, "y", 0),
                DialogueDocument.intValue(crop, "w", 0), DialogueDocument.intValue(crop, "h", 0),
                DialogueDocument.intValue(crop, "sourceW", 0), DialogueDocument.intValue(crop, "sourceH", 0),
                itemId, DialogueDocument.intValue(item, "count", 1), DialogueDocument.intValue(item, "itemSize", 48));
    }

    /** Writes one target's media into the choice FX entry that points at it. */
    private void writeChoiceFx(GuiMakerExternalApplyContext.Change change) {
        JsonObject choice = currentChoice();
        // If the choice is gone from the document, the change is dropped.
        if (choice == null) return;
        JsonObject fx = DialogueDocument.object(choice, "fx");
        String fxType = choiceFxType(fx);
        // With create set, an entry is always returned: the matching one, the first untargeted one
        // or a new one.
        JsonObject item = choiceFxItem(fx, fxType, change.targetKey(), true);
        GuiMakerExternalApplyContext.MediaValue media = change.media();
        // Several values are written under more than one key (fxType, type and renderType; image
        // and imagePath; itemId and item; count and itemCount), so each pair holds the same value
        // after a write.
        item.addProperty("fxType", fxType);
        item.addProperty("type", fxType);
        item.addProperty("renderType", fxType);
        item.addProperty("target", change.targetKey());
        item.addProperty("targetType", "gui_target");
        item.addProperty("targetProperty", fxType);
        item.addProperty("mode", media.mode());
        item.addProperty("image", media.image());
        item.addProperty("imagePath", media.image());
        item.addProperty("imageFit", media.imageFit());
        // A new crop object replaces any earlier one whole, so keys it does not write are dropped.
        JsonObject crop = new JsonObject();
        crop.addProperty("enabled", media.cropEnabled());
        crop.addProperty("x", media.cropX());
        crop.addProperty("y", media.cropY());
        crop.addProperty("w", media.cropW());
        crop.addProperty("h", media.cropH());
        crop.addProperty("sourceW", media.sourceW());
        crop.addProperty("sourceH", media.sourceH());
        item.add("imageCrop", crop);
        item.addProperty("itemId", media.itemId());
        item.addProperty("item", media.itemId());
        item.addProperty("count", media.itemCount());
        item.addProperty("itemCount", media.itemCount());
        item.addProperty("itemSize", media.itemSize());
    }

    private GuiMakerExternalApplyContext.Target applyTarget() {
        if (externalApply == null || externalApply.targets().isEmpty()) return null;
        // The index is clamped and stored back: with four targets shrunk to two, index 3 becomes
        // 1.
        applyTargetIndex = Math.max(0, Math.min(applyTargetIndex, externalApply.targets().size() - 1));
        return externalApply.targets().get(applyTargetIndex);
    }

    private boolean previews(GuiMakerExternalApplyContext.Target target, LayoutElementDraft element) {
        // A target previews on elements of the types it names, or on the one element whose id and
        // type form its key.
        return target != null && (target.previews(element.type()) || target.key.equals(element.id() + "." + element.type()));
    }

    // ---- screen building

    @Override
    protected void init() {
        // The flag is set before the request, so a load reply that rebuilds the screen does not
        // request again.
        if (!initialLoadSent) {
            initialLoadSent = true;
            requestLayoutLoad(layoutPath);
        }
        // Rebuilt each time, so elements added or removed since the last build appear as targets.
        if (choiceMode) externalApply = choiceApplyContext();
        // Focus is dropped before the widgets it might point at are removed.
        setFocused(null);
        clearWidgets();
        // These lists are refilled by the builders below, so they describe only the widgets now on
        // screen.
        styledButtons.clear();
        fieldFrames.clear();
        rowLabels.clear();
        saveAsBox = null;
        // An open flyout replaces the toolbar and inspector widgets entirely.
        if (flyout != Flyout.NONE) {
            buildFlyout();
            return;
        }
        buildToolbar();
        // Recomputed on every rebuild, so a type switch shows the new type's components.
        palette = paletteEntries();
        int x = width - INSPECTOR_W - 8;
        // The inspector column starts 8 px inside its panel, below the heading and description,
        // and ends 16 px above the screen bottom.
        buildInspector(x + 8, BODY_Y + 44, INSPECTOR_W - 16, height - 16);
    }

    private void buildToolbar() {
        // Buttons are laid out left to right; each call returns the x for the next.
        int x = 8;
        x = toolbarButton(x, tr("button.back", "Back"), this::goBack);
        if (typeSwitchable) x = toolbarButton(x, tr("button.type", "Type") + ": " + typeTitle(guiType), () -> openFlyout(Flyout.TYPE));
        if (!currencyHud()) x = toolbarButton(x, tr("button.new", "New"), this::newLayout);
        x = toolbarButton(x, tr("button.load", "Load"), () -> {
            // In the currency HUD, Load reloads the active HUD set at once instead of listing
            // files.
            if (currencyHud()) requestLayoutLoad(""); else openFlyout(Flyout.LOAD);
        });
        x = toolbarButton(x, tr("button.save", "Save"), this::save);
        if (!currencyHud()) x = toolbarButton(x, tr("button.save_as", "Save As"), () -> openFlyout(Flyout.SAVE_AS));
        if (externalApply != null) {
            x = toolbarButton(x, applyOpen ? tr("button.layout", "Layout") : tr("button.apply_manager", "Apply Manager"), () -> {
                // Switches the inspector between element rows and the Apply Manager rows; the
                // label flips to name the other view.
                applyOpen = !applyOpen;
                inspectorScroll = 0;
                init();
            });
        }
        if (currencyHud()) {
            x = toolbarButton(x, tr("button.currencies", "Currencies"), () -> {
                // The draft is written so this layout survives the trip, and this screen is passed
                // on as the one to return to.
                writeDraft();
                EditorGuiScaleGuard.openEditorScreen(CurrencyEditorScreen.openLoadCurrency(entityId, document, this));
            });
        }
        if (tooltip()) {
            x = toolbarButton(x, tr("button.entrance", "Entrance") + ": " + (tooltipWorkspace.entranceEnabled() ? "On" : "Off"), () -> {
                // The entrance flag is part of the tooltip layout, so toggling it marks the layout
                // dirty.
                tooltipWorkspace.toggleEntranceEnabled();
                changed();
                init();
            });
            // Last button, so its returned x is not needed.
            toolbarButton(x, tr("button.replay", "Replay"), tooltipWorkspace::restartPreviewAnimation);
        }
    }

    private int toolbarButton(int x, String label, Runnable action) {
        // Width is the label plus 16 px padding; buttons are spaced 4 px apart.
        int w = font.width(label) + 16;
        addButton(x, TOP_Y, w, 20, label, action, false);
        return x + w + 4;
    }

    private Button addButton(int x, int y, int w, int h, String label, Runnable action, boolean flyoutLayer) {
        // The invisible widget handles clicks and focus; drawButtons paints its look from
        // styledButtons.
        Button button = addRenderableWidget(new InvisibleButton(x, y, w, h, b -> action.run()));
        button.setMessage(LorvifenGameEditorText.literal(label));
        // flyoutLayer decides whether the button is painted with the main screen or above the
        // flyout scrim.
        styledButtons.add(new StyledButton(button, label, flyoutLayer));
        return button;
    }

    /** Components the palette offers for the active type; the currency HUD lists its HUD parts. */
    private List<PaletteEntry> paletteEntries() {
        List<PaletteEntry> entries = new ArrayList<>();
        // The currency HUD lists its addable HUD parts first, each with its own button label and
        // registered component if any.
        if (currencyHud()) {
            for (CurrencyHudToolProfile.HudType type : CurrencyHudToolProfile.addableTypes()) {
                entries.add(new PaletteEntry(type.componentType(), type.buttonLabel(),
                        GuiComponentRegistry.get(type.componentType(), guiType).orElse(null)));
            }
        }
        for (GuiComponentType type : GuiComponentRegistry.forGuiType(guiType)) {
            // Addable HUD parts were listed above and internal currency parts are never offered,
            // so neither shows twice.
            if (currencyHud() && (CurrencyHudToolProfile.isAddableHudType(type.id())
                    || CurrencyHudToolProfile.isInternalCurrencyPart(type.id()))) continue;
            entries.add(new PaletteEntry(type.id(), "+ " + LorvifenGameEditorText.translateIfKey(type.label()), type));
        }
        return entries;
    }

    /**
     * component is null for a HUD part without a registered component; addComponent then starts
     * from an empty JSON object.
     */
    private record PaletteEntry(String type, String label, GuiComponentType component) {
    }

    /**
     * Builds a row's widgets into the space right of its label.
     */
    private interface RowControl {
        void build(int x, int y, int w);
    }

    private record Row(String label, RowControl control) {
    }

    /**
     * Rows stack 4 px apart; a label that wraps grows its row, and GuiMakerFormFlow moves the rows
     * below it down. Rows outside the inspector are not built.
     */
    private void buildInspector(int x, int top, int w, int bottom) {
        // The Apply Manager rows take precedence while it is open, then the selected element's
        // rows, then the layout's own rows.
        List<Row> rows = applyOpen && externalApply != null ? applyRows()
                : selected() != null ? elementRows(selected()) : layoutRows();
        List<GuiMakerFormFlow.Part> parts = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            // A label's wrapped height plus 6 px is its row's measured height; one line keeps the
            // row at ROW_H.
            int measured = EditorLabelUi.wrappedHeight(font, LorvifenGameEditorText.literal(rows.get(i).label()), LABEL_W) + 6;
            // Rows are first placed 22 px apart (row 3 at 66); the flow then moves rows down below
            // any taller one.
            parts.add(new GuiMakerFormFlow.Part(i * (ROW_H + 4), ROW_H, Math.max(ROW_H, measured)));
        }
        GuiMakerFormFlow.Layout flow = GuiMakerFormFlow.layout(parts);
        inspectorContentHeight = flow.bottom();
        // The scroll is clamped to the content height minus the visible height, and to 0 when
        // everything fits.
        inspectorScroll = Math.max(0, Math.min(inspectorScroll, inspectorContentHeight - (bottom - top)));
        for (int i = 0; i < rows.size(); i++) {
            int y = top + flow.at(parts.get(i).y()) - inspectorScroll;
            // A row that is even partly outside the inspector is skipped whole, so no clipping is
            // needed.
            if (y < top || y + ROW_H > bottom) continue;
            rowLabels.add(new RowLabel(x, y + 5, rows.get(i).label()));
            rows.get(i).control().build(x + LABEL_W + 4, y, w - LABEL_W - 4);
        }
    }

    private List<Row> layoutRows() {
        List<Row> rows = new ArrayList<>();
        // Shows the root's id, or the type's default layout id when the root has none; each edit
        // writes the id into root.
        rows.add(new Row(tr("field.layout_id", "Layout ID"), (x, y, w) -> textBox(tr("field.layout_id", "Layout ID"), x, y, w,
                DialogueDocument.string(root, "id", LayoutStorageResolver.defaultLayoutId(guiType)),
                value -> { root.addProperty("id", value); changed(); })));
        // Stage size is limited to 16..4096 through intRow's clamp, and setStageSize keeps the
        // base resolution equal.
        rows.add(intRow("stageWidth", tr("field.stage_w", "Stage W"), 16, 4096, this::stageWidth,
                value -> setStageSize(value, stageHeight())));
        rows.add(intRow("stageHeight", tr("field.stage_h", "Stage H"), 16, 4096, this::stageHeight,
                value -> setStageSize(stageWidth(), value)));
        if (tooltip()) {
            // Tooltip entrance timings, each limited to 0..5000 ms; every change marks the layout
            // dirty.
            TooltipMakerWorkspace t = tooltipWorkspace;
            rows.add(intRow("surfaceDelayMs", "Surface delay", 0, 5000, t::surfaceDelayMs, v -> { t.surfaceDelayMs(v); changed(); }));
            rows.add(intRow("surfaceDurationMs", "Surface duration", 0, 5000, t::surfaceDurationMs, v -> { t.surfaceDurationMs(v); changed(); }));
            rows.add(intRow("frameDelayMs", "Frame delay", 0, 5000, t::frameDelayMs, v -> { t.frameDelayMs(v); changed(); }));
            rows.add(intRow("frameDurationMs", "Frame duration", 0, 5000, t::frameDurationMs, v -> { t.frameDurationMs(v); changed(); }));
            rows.add(intRow("itemDelayMs", "Item delay", 0, 5000, t::itemDelayMs, v -> { t.itemDelayMs(v); changed(); }));
            rows.add(intRow("itemDurationMs", "Item duration", 0, 5000, t::itemDurationMs, v -> { t.itemDurationMs(v); changed(); }));
            rows.add(intRow("contentDelayMs", "Content delay", 0, 5000, t::contentDelayMs, v -> { t.contentDelayMs(v); changed(); }));
            rows.add(intRow("contentDurationMs", "Content duration", 0, 5000, t::contentDurationMs, v -> { t.contentDurationMs(v); changed(); }));
        }
        return rows;
    }

    /** Position, size and text for every element, then the fields its component type declares. */
    private List<Row> elementRows(LayoutElementDraft element) {
        List<Row> rows = new ArrayList<>();
        rows.add(new Row("ID", (x, y, w) -> textBox("ID", x, y, w, element.id(), value -> {
            // A blank id or one already used by an element is not applied.
            if (!value.isBlank() && !idTaken(value.trim())) updateSelected(e -> e.withId(value));
        })));
        // Position and size go through the mutation service with the stage size; width and height
        // start at 1 while X and Y start at 0.
        rows.add(intRow("x", "X", 0, 4096, element::x,
                v -> updateSelected(e -> LayoutElementMutationService.move(e, v, e.y(), stageWidth(), stageHeight()))));
        rows.add(intRow("y", "Y", 0, 4096, element::y,
                v -> updateSelected(e -> LayoutElementMutationService.move(e, e.x(), v, stageWidth(), stageHeight()))));
        rows.add(intRow("w", "W", 1, 4096, element::width,
                v -> updateSelected(e -> LayoutElementMutationService.resize(e, v, e.height(), stageWidth(), stageHeight()))));
        rows.add(intRow("h", "H", 1, 4096, element::height,
                v -> updateSelected(e -> LayoutElementMutationService.resize(e, e.width(), v, stageWidth(), stageHeight()))));
        GuiComponentType component = GuiComponentRegistry.get(element.type(), guiType).orElse(null);
        List<GuiInspectorField> fields = component == null ? List.of() : component.inspectorFields();
        // A generic Text row appears only when the component declares no "text" field of its own.
        if (fields.stream().noneMatch(field -> field.key().equals("text"))) {
            rows.add(new Row(tr("field.text", "Text"), (x, y, w) -> textBox(tr("field.text", "Text"), x, y, w,
                    DialogueDocument.string(element.source(), "text", ""), value -> setProperty("text", new JsonPrimitive(value)))));
        }
        for (GuiInspectorField field : fields) rows.add(fieldRow(element, field));
        rows.add(new Row("", (x, y, w) -> {
            // The two halves are w / 2 - 2 and w - w / 2 - 2 wide with a 4 px gap, so an odd width
            // still fills the row: 101 gives 48 and 49.
            addButton(x, y, w / 2 - 2, ROW_H, tr("button.duplicate", "Duplicate"), this::duplicateSelected, false);
            addButton(x + w / 2 + 2, y, w - w / 2 - 2, ROW_H, tr("button.delete", "Delete"), this::deleteSelection, false);
        }));
        return rows;
    }

    private Row fieldRow(LayoutElementDraft element, GuiInspectorField field) {
        String label = LorvifenGameEditorText.translateIfKey(field.label());
        JsonElement raw = element.source().get(field.key());
        // Primitive values are read as strings; objects, arrays and a missing key fall back to the
        // field's default.
        String value = raw != null && raw.isJsonPrimitive() ? raw.getAsString() : field.defaultValue();
        return switch (field.kind()) {
            case INTEGER -> intRow(field.key(), label, field.minValue(), field.maxValue(),
                    () -> parseInt(currentValue(field), 0), v -> setProperty(field.key(), new JsonPrimitive(v)));
            // Flips the value captured when the row was built; init rebuilds the row so the next
            // click sees the new value.
            case BOOLEAN -> new Row(label, (x, y, w) -> addButton(x, y, w, ROW_H, Boolean.parseBoolean(value) ? "On" : "Off", () -> {
                setProperty(field.key(), new JsonPrimitive(!Boolean.parseBoolean(value)));
                init();
            }, false));
            case SELECT -> new Row(label, (x, y, w) -> addButton(x, y, w, ROW_H, value, () -> {
                List<String> options = field.options();
                if (options.isEmpty()) return;
                // Steps to the next option and wraps around: with options a, b, c, "c" goes to
                // "a", and a value not in the list gives the first option.
                setProperty(field.key(), new JsonPrimitive(options.get((options.indexOf(value) + 1) % options.size())));
                init();
            }, false));
            default -> new Row(label, (x, y, w) -> textBox(label, x, y, w, value,
                    text -> setProperty(field.key(), new JsonPrimitive(text))));
        };
    }

    private String currentValue(GuiInspectorField field) {
        // Reads the selected element at call time rather than at row build, so the value reflects
        // later edits.
        LayoutElementDraft element = selected();
        JsonElement raw = element == null ? null : element.source().get(field.key());
        return raw != null && raw.isJsonPrimitive() ? raw.getAsString() : field.defaultValue();
    }

    /** Media of the chosen target; every change goes straight to the context's listener. */
    private List<Row> applyRows() {
        List<Row> rows = new ArrayList<>();
        GuiMakerExternalApplyContext.Target target = applyTarget();
        // The target button cycles through the targets in order and wraps from the last to the
        // first.
        rows.add(new Row(tr("apply.target", "Target"), (x, y, w) -> addButton(x, y, w, ROW_H,
                target == null ? tr("apply.none", "No targets") : target.label, () -> {
                    if (externalApply.targets().isEmpty()) return;
                    applyTargetIndex = (applyTargetIndex + 1) % externalApply.targets().size();
                    init();
                }, false)));
        // With no targets only the Target row shows.
        if (target == null) return rows;
        rows.add(new Row(tr("apply.mode", "Mode"), (x, y, w) -> addButton(x, y, w, ROW_H, target.mode, () -> {
            // Switches between item and image media; the rows below change with the mode after the
            // rebuild.
            target.mode = "item".equals(target.mode) ? "image" : "item";
            applied(target);
            init();
        }, false)));
        if ("item".equals(target.mode)) {
            rows.add(new Row(tr("apply.item", "Item"), (x, y, w) -> textBox(tr("apply.item", "Item"), x, y, w, target.itemId,
                    value -> { target.itemId = value; applied(target); })));
            // Item count is limited to 1..999 and item size to 8..256 by intRow's clamp.
            rows.add(intRow("itemCount", tr("apply.count", "Count"), 1, 999, () -> target.itemCount,
                    v -> { target.itemCount = v; applied(target); }));
            rows.add(intRow("itemSize", tr("apply.size", "Size"), 8, 256, () -> target.itemSize,
                    v -> { target.itemSize = v; applied(target); }));
            return rows;
        }
        rows.add(new Row(tr("apply.image", "Image"), (x, y, w) -> textBox(tr("apply.image", "Image"), x, y, w, target.image,
                value -> { target.image = value; applied(target); })));
        rows.add(new Row(tr("apply.fit", "Fit"), (x, y, w) -> addButton(x, y, w, ROW_H, target.imageFit, () -> {
            target.imageFit = "contain".equals(target.imageFit) ? "stretch" : "contain";
            applied(target);
            init();
        }, false)));
        rows.add(new Row(tr("apply.crop", "Crop"), (x, y, w) -> addButton(x, y, w, ROW_H, target.cropEnabled ? "On" : "Off", () -> {
            target.cropEnabled = !target.cropEnabled;
            applied(target);
            init();
        }, false)));
        // Crop bounds appear only while crop is on; each is limited to 0..4096.
        if (target.cropEnabled) {
            rows.add(intRow("cropX", "Crop X", 0, 4096, () -> target.cropX, v -> { target.cropX = v; applied(target); }));
            rows.add(intRow("cropY", "Crop Y", 0, 4096, () -> target.cropY, v -> { target.cropY = v; applied(target); }));
            rows.add(intRow("cropW", "Crop W", 0, 4096, () -> target.cropW, v -> { target.cropW = v; applied(target); }));
            rows.add(intRow("cropH", "Crop H", 0, 4096, () -> target.cropH, v -> { target.cropH = v; applied(target); }));
        }
        return rows;
    }

    private void applied(GuiMakerExternalApplyContext.Target target) {
        // The context writes the change where it belongs; in choice mode that is writeChoiceFx.
        externalApply.changed(target);
        // Caches are cleared so previews with this target pick up the new media on the next frame.
        previewCaches.clear();
        status = tr("apply.applied", "Applied to") + " " + target.label;
    }

    /** An integer box with - and + steppers that repeat, faster the longer they are held. */
    private Row intRow(String key, String label, int min, int max, IntSupplier value, IntConsumer apply) {
        return new Row(label, (x, y, w) -> {
            // The box is 36 px narrower to make room for two 16 px steppers with a 2 px gap
            // between them.
            EditBox box = textBox(label, x, y, w - 36, Integer.toString(value.getAsInt()), text -> {
                Integer parsed = parseIntOrNull(text);
                // Text that is not a number is ignored; a number out of range is clamped before it
                // is applied, while the box keeps the typed text until the next rebuild.
                if (parsed != null) apply.accept(Math.max(min, Math.min(max, parsed)));
            });
            addButton(x + w - 34, y, 16, ROW_H, "-", () -> beginStep(box, key, min, max, -1), false);
            addButton(x + w - 16, y, 16, ROW_H, "+", () -> beginStep(box, key, min, max, 1), false);
        });
    }

    private EditBox textBox(String label, int x, int y, int w, String value, Consumer<String> apply) {
        // The box is inset 4 px left and 5 px down inside its 18 px frame, at least 12 px wide;
        // the frame itself is painted in drawInspector.
        EditBox box = new EditBox(font, x + 4, y + 5, Math.max(12, w - 8), 10, LorvifenGameEditorText.literal(label));
        box.setBordered(false);
        box.setMaxLength(512);
        // The value is set before the responder is attached, so filling the box does not count as
        // an edit.
        box.setValue(value == null ? "" : value);
        box.setResponder(apply);
        fieldFrames.add(new FieldFrame(box, x, y, w));
        return addRenderableWidget(box);
    }

    private void beginStep(EditBox box, String key, int min, int max, int direction) {
        heldStep = new HeldStep(box, key, min, max, direction, System.currentTimeMillis());
        // One step happens immediately; repeats wait for the stepper's initial delay, counted from
        // the press.
        step(heldStep, 0L);
        heldStep.nextAt = heldStep.startedAt + RegisteredInspectorNumericStepper.INITIAL_REPEAT_DELAY_MS;
    }

    private static void step(HeldStep held, long heldMs) {
        // Reads the box text, falling back to the minimum when it is not a number.
        int current = parseInt(held.box.getValue(), held.min);
        // The stepped value is written to the box text, not to the element directly.
        held.box.setValue(Integer.toString(RegisteredInspectorNumericStepper.nextValue(
                held.key, current, held.min, held.max, held.direction, heldMs)));
    }

    @Override
    public void tick() {
        super.tick();
        // Copied to a local so the check and the step work on the same held step.
        HeldStep held = heldStep;
        long now = System.currentTimeMillis();
        if (held != null && now >= held.nextAt) {
            // Hold time decides both the step size and the next interval, so a long hold speeds
            // up.
            long heldMs = now - held.startedAt;
            step(held, heldMs);
            held.nextAt = now + RegisteredInspectorNumericStepper.repeatIntervalMs(heldMs);
        }
    }

    private void buildFlyout() {
        if (flyout == Flyout.SAVE_AS) {
            EditorFlyoutUi.SaveAsLayout layout = EditorFlyoutUi.jsonSaveAsLayout(width, height);
            saveAsBox = new EditBox(font, layout.nameX() + 4, layout.nameY() + 5, layout.nameWidth() - 8, 10,
                    LorvifenGameEditorText.literal(tr("field.file_name", "File name")));
            saveAsBox.setBordered(false);
            saveAsBox.setMaxLength(128);
            // Suggests the current path unless it is blank or a protected default, in which case a
            // name based on the type is offered.
            String suggested = layoutPath.isBlank() || ServerJsonStorage.isProtectedDefault(storageKind(), fileName(layoutPath))
                    ? uniqueFileName() : layoutPath;
            saveAsBox.setValue(suggested);
            fieldFrames.add(new FieldFrame(saveAsBox, layout.nameX(), layout.nameY(), layout.nameWidth()));
            addRenderableWidget(saveAsBox);
            // The name box takes focus so typing goes straight into it.
            setFocused(saveAsBox);
            addButton(layout.primaryX(), layout.footerY(), layout.primaryWidth(), layout.buttonHeight(),
                    tr("button.save", "Save"), () -> saveAs(saveAsBox.getValue()), true);
            addButton(layout.cancelX(), layout.footerY(), layout.cancelWidth(), layout.buttonHeight(),
                    tr("button.cancel", "Cancel"), this::closeFlyout, true);
            return;
        }
        // Load and Type get only a Cancel widget; their list rows are drawn and hit-tested by
        // hand.
        EditorFlyoutUi.LoadLayout layout = EditorFlyoutUi.jsonLoadLayout(width, height);
        addButton(layout.cancelX(), layout.footerY(), layout.cancelWidth(), layout.buttonHeight(),
                tr("button.cancel", "Cancel"), this::closeFlyout, true);
    }

    private String uniqueFileName() {
        // Builds the name from the type's default layout id without "default_": an id
        // "default_shop" suggests "shop_layout.json".
        String base = LayoutStorageResolver.defaultLayoutId(guiType).replace("default_", "") + "_layout";
        return base + ".json";
    }

    private void closeFlyout() {
        flyout = Flyout.NONE;
        init();
    }

    private static String typeTitle(String type) {
        // Falls back to the raw type id when the registry has no descriptor for it.
        return GuiTypeRegistry.get(type).map(d -> LorvifenGameEditorText.translateIfKey(d.title())).orElse(type);
    }

    // ---- drawing

    private record Canvas(int x, int y, int w, int h, int stageX, int stageY, double scale) {
    }

    private Canvas canvas() {
        int x = RAIL_W + 16;
        int y = BODY_Y;
        // The canvas fills the space between the rail and the inspector, never narrower or shorter
        // than 40 px.
        int w = Math.max(40, width - INSPECTOR_W - 16 - x);
        int h = Math.max(40, height - BODY_Y - 8);
        int sw = stageWidth();
        int sh = stageHeight();
        if (tooltip()) {
            // The tooltip canvas floats in a wider workspace, so it can be resized past its frame.
            double scale = TooltipWorkspaceViewport.scale(sw, sh, w, h, zoom);
            return new Canvas(x, y, w, h,
                    TooltipWorkspaceViewport.origin(x, w, sw, scale, TooltipWorkspaceViewport.centeredScroll(sw, w, scale)) + panX,
                    TooltipWorkspaceViewport.origin(y, h, sh, scale, TooltipWorkspaceViewport.centeredScroll(sh, h, scale)) + panY,
                    scale);
        }
        // Other stages are fitted into the canvas with an 8 px margin on each side, times the
        // zoom.
        double scale = LayoutRuntimePreviewRenderer.fitScale(w - 16, h - 16, sw, sh, zoom);
        // The scaled stage is centred: a 400 px canvas with an 800 px stage at scale 0.5 gives
        // stageX = canvas x, before pan.
        return new Canvas(x, y, w, h, x + (w - (int) Math.round(sw * scale)) / 2 + panX,
                y + (h - (int) Math.round(sh * scale)) / 2 + panY, scale);
    }

    @Override
    public void render(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Label regions record this frame's hit areas, which the input handlers use until the next
        // frame.
        labelRegions.beginFrame(mouseX, mouseY);
        graphics.fill(0, 0, width, height, 0xFF0E1218);
        DrmUiSkinRenderer.drawClientPanel(graphics, 8, BODY_Y, RAIL_W, height - BODY_Y - 8, 0xEE111820, 0xFF3A3F4A);
        DrmUiSkinRenderer.drawClientPanel(graphics, width - INSPECTOR_W - 8, BODY_Y, INSPECTOR_W, height - BODY_Y - 8,
                0xEE111820, 0xFF3A3F4A);
        drawCanvas(graphics, mouseX, mouseY, partialTick);
        drawRail(graphics);
        drawInspector(graphics);
        // A dirty layout adds " *" to the title at the top right.
        String title = getTitle().getString() + (state.dirty() ? " *" : "");
        graphics.text(font, title, width - 8 - font.width(title), TOP_Y + 6, 0xFF8DB7FF, false);
        // Main-layer button skins are painted before the flyout, so the scrim covers them.
        drawButtons(graphics, mouseX, mouseY, false);
        if (flyout != Flyout.NONE) {
            labelRegions.newLayer();
            // The flyout goes on a later stratum so it draws over everything painted so far.
            graphics.nextStratum();
            EditorFlyoutUi.drawScrim(graphics, width, height);
            EditorFlyoutUi.begin(graphics, width, height);
            try {
                drawFlyout(graphics, mouseX, mouseY);
                drawButtons(graphics, mouseX, mouseY, true);
            } finally {
                // The flyout drawing scope is closed even if drawing throws.
                EditorFlyoutUi.end(graphics);
            }
        }
        // Drawn last, so the edit boxes appear above the frames painted in drawInspector.
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    private void drawCanvas(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        Canvas c = canvas();
        graphics.fill(c.x(), c.y(), c.x() + c.w(), c.y() + c.h(), 0xFF161B22);
        // Everything inside is clipped to the canvas and drawn in stage coordinates after the
        // translate and scale.
        graphics.enableScissor(c.x(), c.y(), c.x() + c.w(), c.y() + c.h());
        graphics.pose().pushMatrix();
        try {
            graphics.pose().translate(c.stageX(), c.stageY());
            graphics.pose().scale((float) c.scale(), (float) c.scale());
            int sw = stageWidth();
            int sh = stageHeight();
            graphics.fill(0, 0, sw, sh, 0xFF202734);
            if (suppressesVanillaHudBehindEditor()) {
                // The HUD composition is loaded from the game directory once and reused on later
                // frames.
                if (hudComposition == null) hudComposition = HudCompositionStorage.loadOrDefaults(minecraft.gameDirectory.toPath());
                VanillaHudEditorRenderer.draw(graphics, sw, sh, hudComposition.vanillaOverrides(), partialTick);
            }
            previewScrollbars.beginFrame();
            // A target is shown only while the Apply Manager is open, and only on elements it
            // previews.
            GuiMakerExternalApplyContext.Target target = applyOpen ? applyTarget() : null;
            // Elements draw in ascending z, so later draws cover earlier ones.
            for (int index : drawOrder()) drawElement(graphics, elements.get(index), previews(target, elements.get(index)) ? target : null);
            for (int index : state.selectedIndexes()) {
                if (index < 0 || index >= elements.size()) continue;
                LayoutElementDraft element = elements.get(index);
                LayoutElementRenderer.drawBounds(graphics, element.x(), element.y(), element.width(), element.height(), 0xFFA7FF70);
                // Every selected element gets an outline, but only the primary one shows a resize
                // handle.
                if (index == primaryIndex()) {
                    LayoutElementRenderer.drawResizeHandle(graphics, element.x(), element.y(), element.width(), element.height(), 0xFFA7FF70);
                }
            }
            graphics.outline(0, 0, sw, sh, 0xFF8DB7FF);
            // A 6 px square at the stage's bottom-right corner marks the tooltip's resize grip,
            // matching the 4 px reach that mouseClicked tests.
            if (tooltip()) graphics.fill(sw - 3, sh - 3, sw + 3, sh + 3, 0xFF8DB7FF);
        } finally {
            // The pose and scissor are restored even when drawing throws, so the text below draws
            // unscaled.
            graphics.pose().popMatrix();
            graphics.disableScissor();
        }
        // Shows stage size, zoom percentage and where the layout is stored; an unnamed layout
        // shows "-".
        String info = stageWidth() + "x" + stageHeight() + "  " + Math.round(c.scale() * 100) + "%  " + storageKind() + "/"
                + (currencyHud() ? hudSetName() : layoutPath.isBlank() ? "-" : layoutPath);
        graphics.text(font, info, c.x() + 4, c.y() + c.h() - 20, 0xFFAEB7C5, false);
        if (!status.isBlank()) graphics.text(font, status, c.x() + 4, c.y() + c.h() - 10, 0xFFA7FF70, false);
    }

    private List<Integer> drawOrder() {
        // A stable sort keeps list order among equal z values, which hitTest relies on to prefer
        // the later element.
        return IntStream.range(0, elements.size()).boxed()
                .sorted(Comparator.comparingInt(index -> elements.get(index).z())).toList();
    }

    /** The type's registered preview renderer draws the element; without one a labelled box stands in. */
    private void drawElement(GuiGraphicsExtractor graphics, LayoutElementDraft element, GuiMakerExternalApplyContext.Target target) {
        JsonObject json = previewJson(element, target);
        // Tooltip previews also get the workspace's animation context.
        if (tooltip()) tooltipWorkspace.writePreviewContext(json);
        // The render context is built only if a renderer is registered for this type; when it
        // drew, only the media badge is added.
        if (GuiComponentClientRegistry.renderPreviewLazy(element.type(), guiType, () -> new GuiComponentRenderContext(
                graphics, json, element.x(), element.y(), element.width(), element.height()))) {
            if (target != null) drawMediaBadge(graphics, element, target);
            return;
        }
        int x = element.x();
        int y = element.y();
        HudComponentVisualProfile hud = HudComponentVisualProfile.of(element.type());
        boolean active = state.selectedIndexes().contains(elements.indexOf(element));
        // Currency HUD parts with a visual profile draw as tinted boxes with a badge and their
        // display label.
        if (hud.present()) {
            graphics.fill(x, y, x + element.width(), y + element.height(), hud.fill(active));
            graphics.outline(x, y, element.width(), element.height(), hud.border(active));
            graphics.text(font, hud.badge(), x + 3, y + 3, hud.accent(), false);
            graphics.text(font, CurrencyHudToolProfile.displayLabel(element.type()), x + 6 + font.width(hud.badge()), y + 3, 0xFFF1F5F9, false);
            return;
        }
        boolean fillNone = DialogueDocument.bool(json, "fillNone", false);
        // A plain box is filled with the element's colour or a translucent grey, unless fillNone
        // is set.
        if (!fillNone) graphics.fill(x, y, x + element.width(), y + element.height(),
                EditorControlUi.parseColor(DialogueDocument.string(json, "fillColor", ""), 0x99303846));
        graphics.outline(x, y, element.width(), element.height(), 0xFF6F7C91);
        String text = LorvifenGameEditorText.translateIfKey(DialogueDocument.string(json, "text", ""));
        String image = DialogueDocument.string(json, "image", "");
        // Shows the text if any, else the type and image path, else the id and type.
        String body = !text.isBlank() ? text : !image.isBlank() ? "[" + element.type() + "] " + image : element.id() + " (" + element.type() + ")";
        drawScrollingText(graphics, element, body);
        if (target != null) drawMediaBadge(graphics, element, target);
    }

    /** Text that overflows its element scrolls inside it, with a scrollbar drawn in the preview. */
    private void drawScrollingText(GuiGraphicsExtractor graphics, LayoutElementDraft element, String text) {
        int x = element.x() + 4;
        int y = element.y() + 4;
        // The text area is inset 4 px and loses 12 px of width, leaving room for the 3 px
        // scrollbar on the right.
        int w = Math.max(1, element.width() - 12);
        int h = Math.max(1, element.height() - 8);
        Component component = LorvifenGameEditorText.literal(text);
        int contentH = EditorLabelUi.wrappedHeight(font, component, w);
        ShopScrollbarGeometry.Geometry bar = ShopScrollbarGeometry.of(element.x(), element.y() + 2, element.width() - 2,
                element.height() - 4, 3, 1, 8, contentH, h, previewScrollbars.offset(element.id()));
        previewScrollbars.record(graphics, element.id(), bar, element.x(), element.y(), element.width(), element.height());
        GuiPoseScissor.push(graphics, x, y, w, h);
        try {
            // The text is shifted up by the scroll offset inside the scissored area.
            EditorLabelUi.drawWrapped(graphics, font, component, x, y - previewScrollbars.offset(element.id()), w, 0xFFF1F5F9, false);
        } finally {
            graphics.disableScissor();
        }
        // The track and thumb are drawn only when the text overflows.
        if (bar.visible()) {
            graphics.fill(bar.trackX(), bar.trackY(), bar.trackX() + bar.trackW(), bar.trackY() + bar.trackH(), 0x66111820);
            graphics.fill(bar.trackX(), bar.thumbY(), bar.trackX() + bar.trackW(), bar.thumbY() + bar.thumbH(), 0xFF6FA8FF);
        }
    }

    private void drawMediaBadge(GuiGraphicsExtractor graphics, LayoutElementDraft element, GuiMakerExternalApplyContext.Target target) {
        String media = "item".equals(target.mode) ? "[item] " + target.itemId : "[image] " + target.image;
        // An 11 px strip across the element's bottom holds the target's media, cut to the
        // element's width.
        graphics.fill(element.x(), element.y() + element.height() - 11, element.x() + element.width(), element.y() + element.height(), 0xCC10141A);
        graphics.text(font, font.plainSubstrByWidth(media, Math.max(1, element.width() - 4)), element.x() + 2,
                element.y() + element.height() - 10, 0xFFFFD166, false);
    }

    /**
     * The element as the preview renderer sees it, prepared once per change. A target previewed on
     * the element replaces its image, fit and crop.
     */
    private JsonObject previewJson(LayoutElementDraft element, GuiMakerExternalApplyContext.Target target) {
        JsonObject source = element.source();
        JsonObject crop = childObject(source, "imageCrop");
        // The state lists every value the preview depends on; with a target, the target's image,
        // fit and crop replace the element's own, and the last flag is true.
        GuiPreviewElementCache.State state = target == null
                ? new GuiPreviewElementCache.State(element.id(), element.type(), element.x(), element.y(),
                        element.width(), element.height(), DialogueDocument.string(source, "text", ""),
                        DialogueDocument.string(source, "image", DialogueDocument.string(source, "imagePath", "")),
                        DialogueDocument.string(source, "imageFit", "stretch"), ComponentTileRatio.from(source),
                        DialogueDocument.bool(crop, "enabled", false),
                        DialogueDocument.intValue(crop, "x", 0), DialogueDocument.intValue(crop, "y", 0),
                        DialogueDocument.intValue(crop, "w", 0), DialogueDocument.intValue(crop, "h", 0),
                        DialogueDocument.intValue(crop, "sourceW", 0), DialogueDocument.intValue(crop, "sourceH", 0),
                        DialogueDocument.string(source, "fillColor", ""), DialogueDocument.intValue(source, "fillOpacity", 100),
                        DialogueDocument.bool(source, "fillNone", false), DialogueDocument.string(source, "borderColor", ""),
                        DialogueDocument.bool(source, "borderNone", false), false)
                : new GuiPreviewElementCache.State(element.id(), element.type(), element.x(), element.y(),
                        element.width(), element.height(), DialogueDocument.string(source, "text", ""),
                        target.image, target.imageFit, ComponentTileRatio.from(source), target.cropEnabled,
                        target.cropX, target.cropY, target.cropW, target.cropH, target.sourceW, target.sourceH,
                        DialogueDocument.string(source, "fillColor", ""), DialogueDocument.intValue(source, "fillOpacity", 100),
                        DialogueDocument.bool(source, "fillNone", false), DialogueDocument.string(source, "borderColor", ""),
                        DialogueDocument.bool(source, "borderNone", false), true);
        // One cache per element id, created on first use.
        return previewCaches.computeIfAbsent(element.id(), id -> new GuiPreviewElementCache()).prepare(source, state);
    }

    private void drawRail(GuiGraphicsExtractor graphics) {
        int x = 12;
        int w = RAIL_W - 8;
        // The palette and the element list each take half of the rail below the headings: a 480 px
        // screen gives 198 px each.
        int listH = (height - BODY_Y - 48) / 2;
        graphics.text(font, tr("rail.add", "Add component"), x + 2, BODY_Y + 6, 0xFF8DB7FF, false);
        List<List<Component>> paletteRows = palette.stream()
                .map(entry -> List.<Component>of(LorvifenGameEditorText.literal(entry.label()))).toList();
        // The returned lists are stored for mouseClicked; the palette highlights nothing.
        paletteList = labelRegions.list(graphics, font, "palette", paletteRows, x, BODY_Y + 18, w, listH, -1, 0, 0, false);
        int elementsY = BODY_Y + 26 + listH;
        graphics.text(font, tr("rail.elements", "Elements") + " (" + elements.size() + ")", x + 2, elementsY, 0xFF8DB7FF, false);
        List<List<Component>> elementRows = elements.stream()
                .map(element -> List.<Component>of(LorvifenGameEditorText.literal(element.id() + " (" + element.type() + ")"))).toList();
        // The element list highlights the primary element.
        elementList = labelRegions.list(graphics, font, "elements", elementRows, x, elementsY + 12, w,
                height - 12 - elementsY - 12, primaryIndex(), 0, 0, false);
    }

    private void drawInspector(GuiGraphicsExtractor graphics) {
        int x = width - INSPECTOR_W;
        LayoutElementDraft element = selected();
        // The heading names the Apply Manager's context, the selected element, or the layout's
        // type, cut to the inspector width.
        String heading = applyOpen && externalApply != null ? externalApply.title()
                : element != null ? tr("inspector.element", "Element") + ": " + element.id()
                : tr("inspector.layout", "Layout") + ": " + typeTitle(guiType);
        graphics.text(font, font.plainSubstrByWidth(heading, INSPECTOR_W - 16), x, BODY_Y + 6, 0xFF8DB7FF, false);
        GuiComponentType component = element == null ? null : GuiComponentRegistry.get(element.type(), guiType).orElse(null);
        String description = component == null ? "" : LorvifenGameEditorText.translateIfKey(component.description());
        // The component's description is hidden while the Apply Manager is open.
        if (!description.isBlank() && !(applyOpen && externalApply != null)) {
            labelRegions.document(graphics, font, "description", description, x, BODY_Y + 18, INSPECTOR_W - 16, 22,
                    0xFFAEB7C5, false, false);
        }
        for (FieldFrame frame : fieldFrames) {
            // The Save As box gets its own frame in drawFlyout, so it is skipped here.
            if (frame.box() == saveAsBox) continue;
            graphics.fill(frame.x(), frame.y(), frame.x() + frame.w(), frame.y() + ROW_H, 0xFF0B0F15);
            // A focused box gets a green outline, the rest grey.
            graphics.outline(frame.x(), frame.y(), frame.w(), ROW_H, frame.box().isFocused() ? 0xFFA7FF70 : 0xFF48515F);
        }
        for (RowLabel label : rowLabels) {
            EditorLabelUi.drawWrapped(graphics, font, LorvifenGameEditorText.literal(label.text()), label.x(), label.y(),
                    LABEL_W, 0xFFD8DDE8, false);
        }
    }

    private void drawButtons(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean flyoutLayer) {
        for (StyledButton styled : styledButtons) {
            // Each pass paints only the buttons of its own layer.
            if (styled.flyout() != flyoutLayer) continue;
            Button b = styled.button();
            boolean hovered = b.isMouseOver(mouseX, mouseY);
            DrmUiSkinRenderer.drawClientControl(graphics, b.getX(), b.getY(), b.getWidth(), b.getHeight(), true, hovered);
            EditorLabelUi.drawControl(graphics, font, LorvifenGameEditorText.literal(styled.label()), b.getX(), b.getY(),
                    b.getWidth(), b.getHeight(), 4, true, DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        }
    }

    private void drawFlyout(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        if (flyout == Flyout.SAVE_AS) {
            EditorFlyoutUi.SaveAsLayout layout = EditorFlyoutUi.jsonSaveAsLayout(width, height);
            EditorFlyoutUi.drawPanel(graphics, layout.x(), layout.y(), layout.width(), layout.height());
            graphics.text(font, tr("flyout.save_as", "Save layout as"), layout.titleX(), layout.titleY(), 0xFF8DB7FF, false);
            graphics.text(font, tr("field.file_name", "File name"), layout.nameLabelX(), layout.nameLabelY(), 0xFFD8DDE8, false);
            graphics.fill(layout.nameX(), layout.nameY(), layout.nameX() + layout.nameWidth(), layout.nameY() + ROW_H, 0xFF0B0F15);
            graphics.outline(layout.nameX(), layout.nameY(), layout.nameWidth(), ROW_H, 0xFFA7FF70);
            // Shows the normalised path as it would be saved, updated while typing.
            String path = saveAsBox == null ? "" : storageKind() + "/" + normalizePath(saveAsBox.getValue());
            graphics.text(font, tr("field.path", "Path"), layout.pathLabelX(), layout.pathLabelY(), 0xFFD8DDE8, false);
            graphics.text(font, path, layout.pathX(), layout.pathY(), 0xFFAEB7C5, false);
            // A refusal such as the read-only message appears under the path.
            if (!status.isBlank()) graphics.text(font, status, layout.pathX(), layout.pathY() + 14, 0xFFFFD166, false);
            return;
        }
        EditorFlyoutUi.LoadLayout layout = EditorFlyoutUi.jsonLoadLayout(width, height);
        EditorFlyoutUi.drawPanel(graphics, layout.x(), layout.y(), layout.width(), layout.height());
        graphics.text(font, flyout == Flyout.TYPE ? tr("flyout.type", "GUI type") : tr("flyout.load", "Load layout"),
                layout.titleX(), layout.titleY(), 0xFF8DB7FF, false);
        graphics.text(font, flyout == Flyout.TYPE ? "" : storageKind() + "/", layout.extensionX(), layout.extensionY(), 0xFFAEB7C5, false);
        EditorFlyoutUi.drawInnerPanel(graphics, layout.listX(), layout.listY(), layout.listWidth(), layout.listHeight());
        int visible = layout.visibleRows(FLYOUT_ROW_H);
        // The scroll is clamped when drawing, because entries can arrive or shrink after the user
        // scrolled.
        flyoutScroll = Math.max(0, Math.min(flyoutScroll, flyoutEntries.size() - visible));
        for (int i = 0; i < visible && flyoutScroll + i < flyoutEntries.size(); i++) {
            int rowY = layout.listY() + 4 + i * FLYOUT_ROW_H;
            String entry = flyoutEntries.get(flyoutScroll + i);
            // The hover area stops 12 px short of the right edge, leaving the scrollbar out.
            boolean hovered = mouseX >= layout.listX() && mouseX < layout.listX() + layout.listWidth() - 12
                    && mouseY >= rowY && mouseY < rowY + FLYOUT_ROW_H;
            if (hovered) graphics.fill(layout.listX() + 4, rowY, layout.listX() + layout.listWidth() - 12, rowY + FLYOUT_ROW_H, 0xFF2A3446);
            String text = flyout == Flyout.TYPE ? typeTitle(entry) : entry;
            // The current type or loaded file is shown in green.
            graphics.text(font, text, layout.listX() + 8, rowY + 3, entry.equals(flyout == Flyout.TYPE ? guiType : layoutPath)
                    ? 0xFFA7FF70 : 0xFFD8DDE8, false);
        }
        if (flyoutEntries.isEmpty()) graphics.text(font, tr("flyout.empty", "Nothing to list yet."), layout.listX() + 8,
                layout.listY() + 7, 0xFFAEB7C5, false);
        EditorFlyoutUi.drawLoadScrollbar(graphics, layout, flyoutEntries.size(), visible, flyoutScroll, false);
    }

    // ---- input

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // While a flyout is open, clicks never reach the editor below.
        if (flyout != Flyout.NONE) return flyoutClicked(mouseX, mouseY, button);
        for (GuiEventListener child : children()) {
            if (DrmInput.mouseClicked(child, mouseX, mouseY, button)) {
                // A button may have rebuilt the screen; only a widget still on it takes focus.
                if (children().contains(child)) setFocused(child);
                return true;
            }
        }
        // Focus is dropped when no widget took the click, so keys go to the editor shortcuts.
        setFocused(null);
        if (labelRegions.clicked(mouseX, mouseY, button)) return true;
        if (button == 0 && paletteList != null && paletteList.at(mouseX, mouseY) >= 0) {
            int index = paletteList.at(mouseX, mouseY);
            // An index past the palette, possible when the list and palette differ, is ignored but
            // still consumes the click.
            if (index < palette.size()) addComponent(palette.get(index));
            return true;
        }
        if (button == 0 && elementList != null && elementList.at(mouseX, mouseY) >= 0) {
            int index = elementList.at(mouseX, mouseY);
            if (index < elements.size()) {
                // Control toggles the element in the selection instead of replacing it.
                select(index, hasControlDown());
                init();
            }
            return true;
        }
        Canvas c = canvas();
        // Clicks outside the canvas go nowhere further.
        if (mouseX < c.x() || mouseX >= c.x() + c.w() || mouseY < c.y() || mouseY >= c.y() + c.h()) return false;
        if (previewScrollbars.clicked(mouseX, mouseY, button)) return true;
        if (button == 1) {
            // Right button pans the canvas until it is released.
            panning = true;
            return true;
        }
        if (button != 0) return false;
        LayoutInputController.Pointer p = LayoutInputController.toStage(mouseX, mouseY, c.stageX(), c.stageY(), c.scale());
        // Within 4 stage units of the tooltip stage's bottom-right corner, the click starts a
        // canvas resize instead of selecting.
        if (tooltip() && Math.abs(p.x() - stageWidth()) <= 4 && Math.abs(p.y() - stageHeight()) <= 4) {
            canvasResize = new TooltipCanvasResizePolicy.Drag(stageWidth(), stageHeight(), mouseX, mouseY, c.scale());
            return true;
        }
        int hit = hitTest(p.x(), p.y());
        if (hit < 0) {
            // Clicking empty stage clears the selection unless Control is held.
            if (!hasControlDown()) clearSelection();
            init();
            return true;
        }
        // Control-click toggles the element and starts no drag.
        if (hasControlDown()) {
            select(hit, true);
            init();
            return true;
        }
        // A click on an unselected element selects only it; on a selected one the group stays and
        // the clicked element becomes primary, so the whole group can be dragged.
        if (!state.selectedIndexes().contains(hit)) select(hit, false);
        state = state.withSelection(hit, state.selectedIndexes());
        LayoutElementDraft element = elements.get(hit);
        // The bottom-right 8x8 stage pixels of the element start a resize; anywhere else starts a
        // move.
        boolean corner = p.x() >= element.x() + element.width() - 8 && p.y() >= element.y() + element.height() - 8;
        drag = corner ? LayoutDragResizeController.beginResize(p.x(), p.y(), element.x(), element.y(), element.width(), element.height())
                : LayoutDragResizeController.beginDrag(p.x(), p.y(), element.x(), element.y());
        // Snapshot of all elements at the press, used by mouseDragged.
        dragOrigin = List.copyOf(elements);
        dragMoved = false;
        init();
        return true;
    }

    /** The topmost element under the stage point: highest z, and the later one on a tie. */
    private int hitTest(int x, int y) {
        List<Integer> order = drawOrder();
        // Walks the draw order backwards, so the first hit is the one drawn on top.
        for (int i = order.size() - 1; i >= 0; i--) {
            LayoutElementDraft element = elements.get(order.get(i));
            if (x >= element.x() && x < element.x() + element.width() && y >= element.y() && y < element.y() + element.height()) {
                return order.get(i);
            }
        }
        return -1;
    }

    private boolean flyoutClicked(double mouseX, double mouseY, int button) {
        for (GuiEventListener child : children()) {
            if (DrmInput.mouseClicked(child, mouseX, mouseY, button)) {
                // A button may have rebuilt the screen; only a widget still on it takes focus.
                if (children().contains(child)) setFocused(child);
                return true;
            }
        }
        // Clicks that are not left clicks on the Load or Type list are swallowed.
        if (flyout == Flyout.SAVE_AS || button != 0) return true;
        EditorFlyoutUi.LoadLayout layout = EditorFlyoutUi.jsonLoadLayout(width, height);
        int visible = layout.visibleRows(FLYOUT_ROW_H);
        EditorFlyoutUi.Scrollbar bar = EditorFlyoutUi.loadScrollbar(layout, flyoutEntries.size(), visible, flyoutScroll);
        if (bar.contains(mouseX, mouseY)) {
            // Dragging starts by clicking the scrollbar; the grab offset keeps the thumb from
            // jumping under the pointer.
            flyoutScroll = EditorFlyoutUi.loadScrollFromMouse(layout, flyoutEntries.size(), visible, mouseY, bar.grabOffset(mouseY));
            return true;
        }
        if (mouseX < layout.listX() || mouseX >= layout.listX() + layout.listWidth() || mouseY < layout.listY() + 4) return true;
        // Rows start 4 px below the list top: with the list at 100, a click at 133 gives row (133
        // - 104) / 14 = 2.
        int index = flyoutScroll + (int) ((mouseY - layout.listY() - 4) / FLYOUT_ROW_H);
        // Clicks below the last visible row or past the last entry do nothing.
        if (index < 0 || index >= flyoutEntries.size() || index - flyoutScroll >= visible) return true;
        String entry = flyoutEntries.get(index);
        if (flyout == Flyout.TYPE) {
            switchType(entry);
        } else {
            status = tr("status.loading", "Loading") + " " + entry;
            // The flyout stays open until the data arrives; receiveServerJsonData closes it.
            jsonPipeline.requestLoad(storageKind(), entry);
        }
        return true;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dx, double dy) {
        if (flyout != Flyout.NONE) return super.mouseDragged(mouseX, mouseY, button, dx, dy);
        // Label regions and preview scrollbars get drags first.
        if (labelRegions.dragged(mouseX, mouseY, button) || previewScrollbars.dragged(mouseX, mouseY, button)) return true;
        if (panning && button == 1) {
            // The pan follows the mouse movement, rounded to whole pixels.
            panX += (int) Math.round(dx);
            panY += (int) Math.round(dy);
            return true;
        }
        if (canvasResize != null && button == 0) {
            TooltipCanvasResizePolicy.Size size = canvasResize.at(mouseX, mouseY);
            // Each drag event writes the stage size, which also marks the layout dirty.
            setStageSize(size.width(), size.height());
            return true;
        }
        if (drag.active() && button == 0) {
            int index = primaryIndex();
            // If the list no longer matches the snapshot, the drag does nothing but is still
            // consumed.
            if (index < 0 || index >= dragOrigin.size()) return true;
            Canvas c = canvas();
            LayoutInputController.Pointer p = LayoutInputController.toStage(mouseX, mouseY, c.stageX(), c.stageY(), c.scale());
            LayoutElementDraft origin = dragOrigin.get(index);
            // A move starts from the snapshot element, while a resize continues from the current
            // element.
            LayoutElementDraft moved = LayoutDragResizeController.apply(drag.resizing() ? elements.get(index) : origin,
                    drag, p.x(), p.y(), stageWidth(), stageHeight());
            elements.set(index, moved);
            if (!drag.resizing()) {
                // The rest of the selection follows the primary element by the same offset.
                int offsetX = moved.x() - origin.x();
                int offsetY = moved.y() - origin.y();
                for (int other : state.selectedIndexes()) {
                    if (other == index || other < 0 || other >= dragOrigin.size()) continue;
                    LayoutElementDraft start = dragOrigin.get(other);
                    elements.set(other, LayoutElementMutationService.move(start, start.x() + offsetX, start.y() + offsetY,
                            stageWidth(), stageHeight()));
                }
            }
            dragMoved = true;
            // The inspector is rebuilt only on release, so its boxes show stale values during the
            // drag.
            changed();
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // A non-short-circuit or, so both the label regions and the preview scrollbars see every
        // release.
        boolean handled = labelRegions.released(button) | previewScrollbars.released(button);
        // Any release ends a held stepper.
        heldStep = null;
        if (button == 1 && panning) {
            panning = false;
            return true;
        }
        if (canvasResize != null || drag.active()) {
            // Only a drag that moved something, or any canvas resize, triggers the rebuild.
            boolean refresh = dragMoved || canvasResize != null;
            canvasResize = null;
            drag = LayoutDragResizeController.DragState.idle();
            dragMoved = false;
            // The inspector boxes show the final position and size.
            if (refresh) init();
            return true;
        }
        return handled || super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        if (flyout == Flyout.LOAD || flyout == Flyout.TYPE) {
            // List flyouts scroll three rows per wheel notch; drawFlyout clamps the upper end.
            flyoutScroll = Math.max(0, flyoutScroll - (int) Math.signum(vertical) * 3);
            return true;
        }
        // The Save As flyout swallows the wheel.
        if (flyout != Flyout.NONE) return true;
        if (labelRegions.wheel(mouseX, mouseY, vertical) || previewScrollbars.wheel(mouseX, mouseY, vertical)) return true;
        if (mouseX >= width - INSPECTOR_W - 8) {
            // Inspector rows scroll 22 px per notch, and init rebuilds them at the new positions.
            inspectorScroll = Math.max(0, inspectorScroll - (int) Math.round(vertical * 22));
            init();
            return true;
        }
        Canvas c = canvas();
        if (mouseX >= c.x() && mouseX < c.x() + c.w() && mouseY >= c.y() && mouseY < c.y() + c.h()) {
            // The wheel over the canvas changes the zoom, limited by the scroll policy.
            zoom = TooltipCanvasScrollPolicy.zoom(zoom, vertical);
            return true;
        }
        return false;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        boolean control = hasControlDown();
        // Escape closes an open flyout first, and only otherwise leaves the editor.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            if (flyout != Flyout.NONE) closeFlyout(); else goBack();
            return true;
        }
        GuiEventListener focused = getFocused();
        if (focused instanceof EditBox box && box.isFocused()) {
            // Enter in the Save As box saves under the typed name.
            if (flyout == Flyout.SAVE_AS && (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER)) {
                saveAs(box.getValue());
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_TAB) {
                // Leaving a box rebuilds the inspector, so clamped values show what was applied.
                setFocused(null);
                init();
                return true;
            }
            // Other keys go to the focused box, so editor shortcuts do not fire while typing.
            return DrmInput.keyPressed(box, keyCode, scanCode, modifiers);
        }
        // With a flyout open and no box focused, shortcuts are off.
        if (flyout != Flyout.NONE) return false;
        if (LayoutKeyboardController.save(keyCode, control)) {
            save();
            return true;
        }
        if (LayoutKeyboardController.selectAll(keyCode, control)) {
            // Select all makes every element selected, with index 0 as primary.
            state = state.withSelection(0, LayoutEditorState.orderedSelection(IntStream.range(0, elements.size()).boxed().toList()));
            init();
            return true;
        }
        if (LayoutKeyboardController.copy(keyCode, control)) {
            copySelection();
            return true;
        }
        if (LayoutKeyboardController.paste(keyCode, control)) {
            pasteClipboard();
            return true;
        }
        if (LayoutKeyboardController.duplicate(keyCode, control)) {
            duplicateSelected();
            return true;
        }
        if (LayoutKeyboardController.delete(keyCode)) {
            deleteSelection();
            return true;
        }
        // Shift makes arrow keys move or resize by 10 instead of 1.
        int step = hasShiftDown() ? 10 : 1;
        // Arrow keys act only with a selection; other keys are not consumed.
        if (primaryIndex() >= 0) {
            switch (keyCode) {
                case GLFW.GLFW_KEY_LEFT -> nudge(-step, 0, control);
                case GLFW.GLFW_KEY_RIGHT -> nudge(step, 0, control);
                case GLFW.GLFW_KEY_UP -> nudge(0, -step, control);
                case GLFW.GLFW_KEY_DOWN -> nudge(0, step, control);
                default -> {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    // ---- small helpers

    private static JsonObject childObject(JsonObject parent, String key) {
        // Null when the parent is null, the key is missing or the value is not an object.
        JsonElement child = parent == null ? null : parent.get(key);
        return child != null && child.isJsonObject() ? child.getAsJsonObject() : null;
    }

    private static Integer parseIntOrNull(String value) {
        try {
            // Surrounding spaces are ignored; a null value is parsed as an empty string and yields
            // null.
            return Integer.parseInt(value == null ? "" : value.trim());
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    private static int parseInt(String value, int fallback) {
        Integer parsed = parseIntOrNull(value);
        return parsed == null ? fallback : parsed;
    }

    private static String tr(String key, String fallback) {
        // Every key of this screen is looked up under the "lorvifen.gui_maker." prefix, with the
        // English text as fallback.
        return LorvifenGameEditorText.translateOrFallback("lorvifen.gui_maker." + key, fallback);
    }

    /**
     * A button with its label and the layer that paints it.
     */
    private record StyledButton(Button button, String label, boolean flyout) {
    }

    /**
     * The outer frame of an edit box; the box itself sits inset inside it.
     */
    private record FieldFrame(EditBox box, int x, int y, int w) {
    }

    private record RowLabel(int x, int y, String text) {
    }

    /**
     * A stepper held down: the box it writes, the field key that picks the step size, the range,
     * the direction, the press time and when the next repeat is due.
     */
    private static final class HeldStep {
        final EditBox box;
        final String key;
        final int min;
        final int max;
        final int direction;
        final long startedAt;
        /**
         * The only mutable field; tick moves it forward after each repeat.
         */
        long nextAt;

        HeldStep(EditBox box, String key, int min, int max, int direction, long startedAt) {
            this.box = box;
            this.key = key;
            this.min = min;
            this.max = max;
            this.direction = direction;
            this.startedAt = startedAt;
        }
    }
}
