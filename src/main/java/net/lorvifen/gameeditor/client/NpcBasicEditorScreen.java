/*
 * Edits one NPC's basic data on the client: display, faction, combat and AI, inventory and model
 * renderer. The server's JSON arrives in receiveNpcBasicData and becomes the mutable draft held in
 * data. Save sends the whole pretty-printed draft back. Renderer changes also go to the server at
 * once as acknowledged actions, and receiveEditorActionResult settles them. Each frame pushes
 * changed draft values onto the live client entity by reflection to drive the preview. Modal
 * layers (help tour, confirms, color picker, drop table, flyout, death rules) take clicks, keys
 * and wheel input in a fixed priority order before the form widgets see them.
 */
package net.lorvifen.gameeditor.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import net.lorvifen.gameeditor.EditorFieldSyncState;
import net.lorvifen.gameeditor.LorvifenGameEditorMod;
import net.lorvifen.gameeditor.LorvifenGameEditorNetwork;
import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.LorvifenItemStackCompat;
import net.lorvifen.gameeditor.LorvifenRegistryUtil;
import net.lorvifen.gameeditor.api.client.EditorControlUi;
import net.lorvifen.gameeditor.api.client.EditorFlyoutUi;
import net.lorvifen.gameeditor.api.client.EditorLabelList;
import net.lorvifen.gameeditor.api.client.EditorLabelUi;
import net.lorvifen.gameeditor.api.client.NpcActorClientRegistry;
import net.lorvifen.gameeditor.client.compat.DrmEntityPreview;
import net.lorvifen.gameeditor.client.compat.DrmInput;
import net.lorvifen.gameeditor.client.compat.DrmTextColor;
import net.lorvifen.gameeditor.client.compat.EditBox;
import net.lorvifen.gameeditor.client.npcmodel.GeckoLibCompat;
import net.lorvifen.gameeditor.client.npcmodel.NpcAnimationClientRuntime;
import net.lorvifen.gameeditor.dialogue.DialogueConditionGroup;
import net.lorvifen.gameeditor.dialogue.DialogueDocument;
import net.lorvifen.gameeditor.layout.EditorControlStyle;
import net.lorvifen.gameeditor.layout.EditorViewport;
import net.lorvifen.gameeditor.layout.LabelFlowLayout;
import net.lorvifen.gameeditor.npcmodel.NpcAnimationBinding;
import net.lorvifen.gameeditor.npcmodel.NpcAttackTiming;
import net.lorvifen.gameeditor.npcmodel.NpcBundledModelCatalog;
import net.lorvifen.gameeditor.npcmodel.NpcModelAssetStore;
import net.lorvifen.gameeditor.npcmodel.NpcModelDisplayPolicy;
import net.lorvifen.gameeditor.npcmodel.NpcModelNetwork;
import net.lorvifen.gameeditor.npcmodel.NpcModelSettings;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;

/**
 * Editor screen for an NPC's display settings and its model renderer. Widgets are rebuilt from the
 * draft JSON on each init, so handlers write into the draft first and then call init.
 *
 * Editor for one NPC's basic data, held as a JsonObject addressed by dotted paths such as
 * "display.tint". The boxes are keyed by those paths and are walked in insertion order when
 * syncing.
 */
final class NpcBasicEditorScreen extends LorvifenEditorScreen {
    /**
     * Breadcrumb bar for the texture and model file browsers. init clears it, and
     * modelFileNavigation lays it out again each time a file flyout is drawn or clicked, so it
     * only holds geometry while such a flyout is open.
     */
    private final EditorFilePathBar filePathBar = new EditorFilePathBar();
    /**
     * Button whose press is currently being handled. The wrapper built in addRoleButton stores it
     * before running the handler. While it is set, openChoiceFlyout and non-searchable openFlyout
     * calls show an inline dropdown anchored to this button instead of a centred modal flyout.
     */
    private Button choiceAnchor;
    /**
     * Role and selected flag for each styled button. drawStyledButtons looks the state up by
     * button to choose the page, switch, checkbox, choice or action look. The map is cleared and
     * refilled on every init together with the button list.
     */
    private final EditorFormStyle.Roles<Button> basicRoles = new EditorFormStyle.Roles<>();
    /**
     * Checked rows of the global faction list, kept by object identity. JsonElement equality
     * compares content, so two rows with equal JSON would collapse into one entry in a normal set.
     * Identity keeps each row distinct and lets addGlobalFactionWidgets drop rows that are no
     * longer in the array by reference.
     */
    private final Set<JsonElement> checkedGlobalFactions = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Shared pretty-printing Gson. Snapshots in savedSnapshot and in the undo history are compared
     * as plain strings, so every snapshot must be produced by this same instance for equal drafts
     * to give equal text.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Category names. The array index is the value stored in tab, and init dispatches 0 to
     * display, 1 to faction, 2 to combat and AI, 3 to inventory, and any other value to the model
     * tab.
     */
    private static final String[] TABS = {"Display", "Faction", "Combat & AI", "Inventory", "Model"};
    private static final int DEFAULT_PREVIEW_SIZE = 80;
    /**
     * Minimum gap between two log lines with the same preview failure signature. A failure that
     * repeats every frame is therefore logged at most once per five seconds, while a different
     * signature is logged at once.
     */
    private static final long PREVIEW_FAILURE_LOG_INTERVAL_MILLIS = 5000L;
    private static final double HITBOX_PREVIEW_LAYER_Z = 500.0;
    /**
     * Behavior ids offered by the behavior picker. Each id becomes a key under
     * display.modelRenderer.behaviors once ensureModelBehavior creates a binding for it, and
     * modelBehaviorPath builds box keys from the selected id.
     */
    private static final String[] MODEL_BEHAVIORS = {"idle", "walk", "sprint", "attack", "hurt", "death", "sit",
            "sleep", "hug", "crouch", "dance", "aim", "crawl", "point", "cry", "wave", "bow", "no", "yes", "fly",
            "fly_idle", "static", "swim", "wag"};
    /**
     * Flow layout that can move captions, buttons, boxes, placeholders and swatches inside a
     * region. buildCaptionFlow begins it per tab and subtab, and drawing and click handling
     * consult it for clipping and for whether a widget is visible at a point.
     */
    private final EditorOwnerFormFlow captionFlow = new EditorOwnerFormFlow();
    /**
     * Entity and draft object the preview caches were built for. preparePreviewUpdates compares
     * both by reference and clears every preview cache when either changes, for example after a
     * reload or undo replaces data.
     */
    private LivingEntity lastPreviewTarget;
    private JsonObject lastPreviewDraft;
    /**
     * For each reflected target object, the last value pushed through each setter name or field
     * key. applyPreviewValue and applyPreviewField read it so the same value is not pushed by
     * reflection again on every frame.
     */
    private final IdentityHashMap<Object, Map<String, Object>> appliedPreviewValues = new IdentityHashMap<>();
    /**
     * Inventory JSON last pushed onto the preview entity. Together with previewEquipmentApplied
     * and previewEquipmentStacks it lets applyPreviewEquipment skip work when neither the draft
     * nor the entity's equipment has changed.
     */
    private JsonElement appliedPreviewEquipment;
    /**
     * Copy of the model JSON that parsedPreviewModel was parsed from. previewModelSettings
     * reparses only when the draft's model element no longer equals this copy, avoiding a parse
     * per frame.
     */
    private JsonElement measuredPreviewModel;
    private boolean previewEquipmentApplied;
    private final Map<EquipmentSlot, ItemStack> previewEquipmentStacks = new EnumMap<>(EquipmentSlot.class);
    private NpcModelSettings parsedPreviewModel;
    private final LabelViewportGroup completeLabels = new LabelViewportGroup();
    /**
     * Caption layouts keyed by captionKey. The layout pass in buildCaptionFlow fills them, the
     * flow's callbacks update their bounds, and basicCaption reads them back in the drawing pass.
     */
    private final Map<String, BasicCaption> captionGeometry = new LinkedHashMap<>();
    private final Map<String, EditorOwnerFormFlow.Rect> swatchGeometry = new LinkedHashMap<>();
    /**
     * True only while buildCaptionFlow runs drawLabels with a null graphics object to collect
     * caption geometry. Every drawing path reachable from drawLabels must check it before touching
     * graphics, which is why renderNpcPreview, drawInventoryTab and the lock panel return early.
     */
    private boolean collectingCaptions;
    private final EditorLabelList completeFlyoutRows = new EditorLabelList();
    private final EditorLabelList completeGlobalRows = new EditorLabelList();
    private final NpcLabelRows completeDropRows = new NpcLabelRows();
    private final NpcLabelRows completeDeathRows = new NpcLabelRows();
    /**
     * Search field of the open flyout and the flyout it was built for. ensureCompleteSearch
     * creates a new field whenever the recorded owner is not the current flyout, so each flyout
     * starts with its own field.
     */
    private EditBox completeSearchBox;
    private Flyout completeSearchOwner;
    /**
     * Target entity id. A negative id means there is no NPC target: the top bar shows Editors
     * instead of Clone, Delete and Apply UI, applyModelImmediately sends nothing, deletion only
     * reports, and no data request is made.
     */
    private final int entityId;
    private final DialogueDocument document;
    /**
     * Screen to go back to when leaving. When it is null, closeWithoutPrompt first releases the
     * editor for this entity on the server and then closes to the game.
     */
    private final Screen returnScreen;
    /**
     * Styled buttons, field styles and placeholders are cleared and rebuilt on every init and then
     * fed to the caption flow, so they always describe only the widgets of the current layout.
     */
    private final List<StyledButton> styledButtons = new ArrayList<>();
    private final List<FieldStyle> fieldStyles = new ArrayList<>();
    private final List<DisabledControl> disabledControls = new ArrayList<>();
    /**
     * Boxes whose key begins with inventory.dropChance. or globalFaction. are routed by syncFields
     * to their own writers, and display.tint and combat.rangedAccuracy get special parsing; every
     * other key is written through setFieldValue at its dotted path.
     */
    private final Map<String, EditBox> boxes = new LinkedHashMap<>();
    /**
     * Asked for each box in syncFields whether its text is written back. addBox registers each
     * box's initial text with it, and init clears it together with the boxes.
     */
    private final EditorFieldSyncState fieldSyncState = new EditorFieldSyncState();
    /**
     * Editable NPC draft. It is null before the server answers and after a failed parse; most
     * readers return early on null, but section() creates an empty object when asked, so writes
     * through section always land somewhere.
     */
    private JsonObject data;

    /**
     * Item stack JSON held at the cursor while assigning equipment or drops. A non-null value with
     * a blank item counts as carrying nothing in every check that reads it.
     */
    private JsonObject carriedStack;
    private Flyout flyout;
    private int flyoutScroll;
    private String flyoutSearch = "";
    /**
     * Model file browser state: the flyout instance it owns, the folder being shown, whether crumb
     * rows replace the listing, whether animation files rather than geometry are listed, and the
     * asset list object the rows were last built from.
     */
    private Flyout modelFileFlyout;
    private String modelFileFolder = "";
    private boolean modelFileAncestors;
    private boolean modelFileAnimation;
    private List<String> modelFileCatalog = List.of();
    private boolean flyoutSearchFocused;
    private boolean flyoutScrollbarDragging;
    private int flyoutScrollbarGrabOffsetY;
    /**
     * Help tour steps, rebuilt on each init. activeHelpStep is -1 when no tour is showing; the
     * Next and Close rectangles below are stored by renderHelpTour so handleHelpTourClick can
     * hit-test what was drawn.
     */
    private final List<TourStep> helpSteps = new ArrayList<>();
    private int activeHelpStep = -1;
    private int helpNextX;
    private int helpNextY;
    private int helpNextW;
    private int helpSkipX;
    private int helpSkipY;
    private int helpSkipW;
    private int tab;
    /**
     * Set once the basic data request has gone out, so the repeated init calls made by this screen
     * never send it again.
     */
    private boolean requested;
    private boolean dropTableOpen;
    private int dropTableScroll;
    private boolean dropTableScrollbarDragging;
    private int dropTableScrollbarGrabOffsetY;
    private boolean colorPickerOpen;
    private int dropEditingIndex = -1;
    private boolean deathRulesOpen;
    private int deathRulesScroll;
    private boolean deathRulesScrollbarDragging;
    private int deathRulesScrollbarGrabOffsetY;
    private int deathRuleEditingIndex = -1;
    private int factionSubTab;
    private int globalFactionIndex;
    private int combatAiScroll;
    private boolean combatAiScrollbarDragging;
    private int combatAiScrollbarGrabOffsetY;
    /**
     * Close flow flags: the unsaved-changes dialog, a pending return to the apply UI, a close
     * waiting for the save reply, and forceClosing, which lets later leave requests skip the
     * prompt once a close has begun.
     */
    private boolean closeConfirmOpen;
    private boolean returnToApplyUiPending;
    private boolean closeAfterSavePending;
    private boolean forceClosing;
    /**
     * Pretty JSON of the draft as last loaded or saved. hasUnsavedChanges compares the current
     * snapshot to it, and model apply replies patch its renderer section so applied renderers do
     * not count as unsaved.
     */
    private String savedSnapshot = "";
    /**
     * Undo stack holding at most 80 draft snapshots. init records into it before each rebuild, and
     * every load or failed load resets it to the loaded snapshot.
     */
    private final EditorUndoHistory undoHistory = new EditorUndoHistory(80);
    /**
     * Set while restoreUndoSnapshot calls init, so the rebuild does not record the restored
     * snapshot as a new undo step on top of the history being walked.
     */
    private boolean restoringUndoSnapshot;
    /**
     * Preview camera state. Follow mode turns the entity toward the cursor; otherwise previewYaw
     * and previewPitch set by orbit dragging are used. previewHitboxForeground draws the hitbox
     * over the entity instead of behind it.
     */
    private boolean previewFollowCursor = true;
    private boolean previewHitboxForeground = true;
    private boolean previewOrbitDragging;
    private float previewYaw;
    private float previewPitch;
    /**
     * Scale and ground line of the last main preview render. mainHitboxCanvas rebuilds the canvas
     * from them so clicks and drags hit exactly what was drawn; a base of -1 means no main render
     * has happened yet.
     */
    private int lastMainPreviewScale = 80;
    private int lastMainPreviewBaseY = -1;
    private long lastPreviewFailureLogMillis;
    private String lastPreviewFailureSignature = "";
    private boolean hitboxPolygonDrawMode;
    private int hitboxSelectedPoint = -1;
    private int hitboxDragPoint = -1;
    /**
     * Active hitbox drag: empty for none, "boxResize" or "eyeHeight". handleHitboxBoxClick sets it
     * on press, mouseDragged feeds it to updateHitboxDrag, and mouseReleased clears it and
     * rebuilds.
     */
    private String hitboxDragKind = "";
    /**
     * In-screen color picker state: the target path, its value when opened, and the RGB channels
     * set by clicking the palette. Only display.tint is handled as a target by the apply, clear
     * and restore methods.
     */
    private String colorPickerTarget = "";
    private String colorPickerOriginalValue = "";
    private int colorPickerR = 255;
    private int colorPickerG = 255;
    private int colorPickerB = 255;
    private String texturePickerTarget = "";
    private final TextureFolderCatalog textureFileCatalog = new TextureFolderCatalog();
    private Flyout textureFileFlyout;
    private String textureFileFolder = "";
    private boolean textureFileAncestors;
    private boolean textureFileLoading;
    private boolean deleteConfirmOpen;
    private boolean cloneDialogOpen;
    /**
     * Texture values last pushed onto the preview entity. applyPreviewDisplay compares the draft
     * against them to detect a real texture change before clearing the entity's cached texture
     * locations.
     */
    private String previewAppliedTextureMode = "";
    private String previewAppliedSkinTexture = "";
    private String previewAppliedSkinUrl = "";
    private String previewAppliedSkinPlayer = "";
    /**
     * Skin loading retry bookkeeping: the value last requested and the frames left before asking
     * again. Clearing the key forces a fresh request on the next frame.
     */
    private String previewUrlSkinRequestKey = "";
    private int previewUrlSkinRetryFrames;
    private String previewPlayerSkinRequestKey = "";
    private int previewPlayerSkinRetryFrames;
    private String status = "Loading NPC basic data...";
    /**
     * Deep copy of the data as loaded from the server. The preview pushes only values whose
     * current draft differs from this baseline, so an unedited NPC keeps exactly what the server
     * gave it.
     */
    private JsonObject previewBaselineData = new JsonObject();
    /**
     * Behavior whose binding the model tab edits, and the clip the local GeckoLib preview plays.
     * Both survive rebuilds; the clip is reset on first load, when blank, or when a behavior or
     * preset is picked.
     */
    private String modelBehaviorId = "idle";
    private String modelPreviewClip = "idle";
    /**
     * Model apply requests sent but not yet answered, keyed by request id, with the settings sent,
     * so a success can be folded into the saved snapshot even when later edits have changed the
     * draft.
     */
    private final Map<Long, PendingModelApply> pendingModelApplies = new LinkedHashMap<>();
    /**
     * Id of the newest apply request, or -1 when none is outstanding. Only the reply to this id
     * updates status, the animation preview and, on failure, the draft.
     */
    private long latestModelApplyRequestId = -1L;

    NpcBasicEditorScreen(int entityId, DialogueDocument document) {
        // Opens without a return screen, so leaving releases the editor on the server and returns
        // to the game.
        this(entityId, document, null);
    }

    NpcBasicEditorScreen(int entityId, DialogueDocument document, Screen returnScreen) {
        super(LorvifenGameEditorText.literal("NPC Basic Editor"));
        this.entityId = entityId;
        // Works on a copy of the dialogue document so nothing done here changes the caller's
        // instance; a null document becomes an empty one.
        this.document = document == null ? DialogueDocument.empty() : document.copy();
        this.returnScreen = returnScreen;
    }

    @Override
    protected boolean recordsNavigationOnAdded() {
        // Opts this screen out of the base screen's navigation recording when it is added.
        return false;
    }

    @Override
    protected void init() {
        // Breadcrumbs are cleared first; they are laid out again only while a file flyout is drawn
        // or clicked.
        filePathBar.clear();
        // An actor registered for this entity can take over with its own editor; when the registry
        // reports that it did, nothing of this screen is built.
        if (NpcActorClientRegistry.openBasicEditor(entityId)) return;
        // Records the draft before each rebuild, so any edit followed by init leaves an undo step;
        // skipped while an undo restore is itself rebuilding.
        if (!restoringUndoSnapshot) undoHistory.record(dataSnapshot());
        // All widgets are removed and every per-layout list and the box map cleared, because each
        // init builds the whole layout again from the draft.
        clearEditorWidgets();
        combatAiScroll = 0;
        styledButtons.clear(); basicRoles.clear(); fieldStyles.clear(); disabledControls.clear();
        boxes.clear(); fieldSyncState.clear(); helpSteps.clear();
        // The data request goes out once per screen and only for a real entity. The reply arrives
        // in receiveNpcBasicData, which calls init again with data present.
        if (!requested && entityId >= 0) { requested = true; LorvifenGameEditorNetwork.requestNpcBasic(entityId); }
        int w = editorWidth();
        int x = 22;
        // Navigation buttons get syncFields as their pre-navigation hook, so text typed into boxes
        // is kept in the draft before another screen opens.
        EditorNavigationButtons.add(this, this::addButton, this::syncFields);
        // Skip past the navigation buttons.
        x += 46;
        // With no entity the Editors button takes 68 and Save moves to 94, matching the help steps
        // added near the end of init for that case.
        if (entityId < 0) {
            addButton(x, 16, 20, LorvifenGameEditorText.translate("lorvifen.hud_maker.button.editors"), ignored -> {
                syncFields();
                EditorGuiScaleGuard.openUnscaledScreen(new EditorSelectScreen(entityId, document));
            });
            x += 26;
        }
        // A locked NPC shows Save as a placeholder in the same slot, so the top bar keeps its
        // positions.
        if (editorCustomizationLocked()) {
            disabledControls.add(new DisabledControl(x, 16, 20, 20, "Save Locked", true));
        } else {
            addButton(x, 16, 20, LorvifenGameEditorText.translate("lorvifen.hud_maker.button.save"), ignored -> save());
        }
        x += 30;
        // With an entity, Save sits at 68, Clone at 98 and Delete at 68 + 30 + 26 = 124, which
        // matches the help step x values below.
        if (entityId >= 0) {
            addButton(x, 16, 20, LorvifenGameEditorText.translateOrFallback("lorvifen.editor.topbar.clone", "Clone"), ignored -> LorvifenGameEditorNetwork.editorAction("npc_basic", entityId, "clone", "{}"));
            x += 26;
            addButton(x, 16, 20, LorvifenGameEditorText.translate("lorvifen_rpg_maker.editor.dialogue.delete_current"), ignored -> deleteNpc());
            x += 26;
            addButton(x, 16, 20, LorvifenGameEditorText.translateOrFallback("lorvifen.editor.topbar.apply_ui", "Apply UI"), ignored -> requestApplyUi());
            x += 30;
        }
        addButton(x, 16, 20, "?", ignored -> {
            syncFields();
            EditorGuiScaleGuard.openUnscaledScreen(new EditorShortcutHelpScreen(this, this::startHelpTour));
        });
        // Category buttons are stacked 28 pixels apart from y 72. Switching syncs fields first,
        // then closes the flyout, drop table and death rules, which belong to the old tab, before
        // rebuilding.
        int tabX = 22; int tabY = 72;
        for (int i = 0; i < TABS.length; i++) {
            int next = i;
            if (editorCustomizationLocked()) {
                disabledControls.add(new DisabledControl(tabX, tabY + i * 28, 174, 20, TABS[i], true));
            } else {
                addRoleButton(tabX, tabY + i * 28, 174, basicText(TABS[i]), EditorFormStyle.Role.PAGE, tab == i, ignored -> {
                    syncFields(); tab = next; flyout = null; flyoutScroll = 0; dropTableOpen = false; dropEditingIndex = -1; deathRulesOpen = false; deathRuleEditingIndex = -1;
                    init();
                });
            }
        }
        // The early returns below skip buildCaptionFlow, so the flow is begun here under an
        // inactive key and holds no stale layout from an earlier tab.
        if (data == null || editorCustomizationLocked()) captionFlow.begin("npc-basic:inactive");
        // Before data arrives only help steps for the top bar and the category list exist; the
        // form area shows the waiting message drawn by drawLabels.
        if (data == null) {
            addHelpStep(68, 16, 20, 22, entityId >= 0 ? "Save" : "Editors", entityId >= 0 ? "NPC data is loading. Save is available once server data arrives." : "Return to the editor selector.");
            addHelpStep(22, 72, 174, 140, "Categories", "NPC data is loading. Once loaded, use these categories to edit Display, Faction, Combat & AI, and Inventory.");
            return;
        }
        // A locked NPC shows only the lock panel; its message replaces any load status, and help
        // covers Save and Delete.
        if (editorCustomizationLocked()) {
            status = editorCustomizationLockMessage();
            addHelpStep(68, 16, 20, 22, "Save", "Managed NPC customization is locked. Delete remains available.");
            if (entityId >= 0) addHelpStep(124, 16, 20, 22, "Delete", "Deletes this managed NPC from the world.");
            return;
        }
        // Tab widgets are added before the help steps and the caption flow, because
        // buildCaptionFlow must see every widget to lay it out.
        if (tab == 0) addDisplayWidgets(); else if (tab == 1) addFactionWidgets(); else if (tab == 2) addCombatAiWidgets();
        else if (tab == 3) addInventoryWidgets(); else addModelWidgets();
        if (entityId < 0) {
            addHelpStep(68, 16, 20, 22, "Editors", "Go back to the editor selector.");
            addHelpStep(94, 16, 20, 22, "Save", "Applies every edited category to this NPC on the server.");
        } else {
            addHelpStep(68, 16, 20, 22, "Save", "Applies every edited category to this NPC on the server.");
        }
        if (entityId >= 0) addHelpStep(124, 16, 20, 22, "Delete", "Opens a confirmation before deleting the targeted NPC from the world.");
        addHelpStep(22, 72, 174, TABS.length * 28, "Categories", "Switch editor categories. Edits are kept locally while switching and are applied together on Save.");
        // Editor area help box width: at an editor width of 1280 it is max(260, 1280 - 560) = 720.
        addHelpStep(224, 70, Math.max(260, w - 560), editorHeight() - 92, "Editor Area", "Edit values directly or open flyouts for choices and assets.");
        addTabHelpSteps(w);
        combatAiScroll = 0;
        // Built last, because it registers every styled button, box, placeholder and remaining
        // child widget created above and then runs the label pass.
        buildCaptionFlow();
    }

    void receiveNpcBasicData(int packetEntityId, String json) {
        // Replies for other entities are ignored, since the network layer may deliver any NPC's
        // data to this screen.
        if (packetEntityId != entityId) return;
        boolean firstLoad = data == null;
        boolean closeAfterAcknowledgement = false;
        // The local preview size is kept across reloads, so a size applied before Save survives
        // the server's echo of the saved data.
        String previousPreviewSize = data == null ? "" : value("display.previewSize", "");
        try {
            // A null payload parses as an empty object, and a parsed value that is not an object
            // also becomes an empty object.
            JsonElement parsed = JsonParser.parseString(json == null ? "{}" : json);
            data = parsed != null && parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
            // Defaults are filled before the baseline copy is taken, so the preview reacts only to
            // the user's edits, not to normalization changes.
            normalizeDisplayDefaults(previousPreviewSize);
            normalizeModelDefaults();
            previewBaselineData = data.deepCopy();
            // The preview clip is reset only on first load or when blank, so a clip chosen while a
            // save was in flight stays selected.
            if (firstLoad || modelPreviewClip == null || modelPreviewClip.isBlank()) {
                modelPreviewClip = modelSettings().clip("idle");
            }
            // After a load the draft is the saved state: the saved snapshot and the undo history
            // both restart from it.
            savedSnapshot = dataSnapshot();
            undoHistory.reset(savedSnapshot);
            // Status explains render visibility: a legacy Day/Night setting that was migrated, an
            // opt-in that saving will perform, or a plain load message.
            if (boolValue("display.renderVisibility.migratedLegacy", false)) {
                status = LorvifenGameEditorText.translateOrFallback("lorvifen.npc_basic.render_visibility.migrated",
                        "Legacy Day/Night visibility was migrated to DRM render-only visibility.");
            } else if (!boolValue("display.renderVisibility.managed", false)) {
                status = LorvifenGameEditorText.translateOrFallback("lorvifen.npc_basic.render_visibility.opt_in",
                        "Saving opts this NPC into DRM render-only visibility; native Availability will no longer hide it.");
            } else {
                status = "Loaded from server NPC.";
            }
            // saveAndLeave sets closeAfterSavePending before saving; the server's echo of the save
            // lands here and triggers the close after the rebuild below.
            closeAfterAcknowledgement = closeAfterSavePending;
            closeAfterSavePending = false;
        } catch (RuntimeException exception) {
            data = null;
            previewBaselineData = null;
            savedSnapshot = dataSnapshot();
            undoHistory.reset(savedSnapshot);
            status = "NPC basic load failed: " + exception.getMessage();
        }
        // Rebuilds from the new draft before any close, so the widgets and snapshot are consistent
        // when leaveEditorWithoutPrompt runs.
        init();
        if (closeAfterAcknowledgement) leaveEditorWithoutPrompt();
    }

    /**
     * Caption measured during the layout pass. Bounds start one line high at the requested
     * position with the width left before the right margin, and the flow's callback replaces them
     * with the flowed rectangle.
     */
    private static final class BasicCaption {
        final String text;
        final int color;
        final boolean section;
        EditorOwnerFormFlow.Rect bounds;

        BasicCaption(String text, int color, boolean section, int x, int y, int width) {
            this.text = text;
            this.color = color;
            this.section = section;
            bounds = new EditorOwnerFormFlow.Rect(x, y, width, 10);
        }
    }

    /**
     * Geometry of a styled button as placed by the caption flow. The flow callback updates x, y,
     * width and height, and drawStyledButtons paints the button's role look at those values over
     * the plain control.
     */
    private static final class StyledButton {
        final Button button;
        int x;
        int y;
        int width;
        int height;
        final String label;

        StyledButton(Button button, int x, int y, int width, int height, String label) {
            this.button = button;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.label = label;
        }

    }

    /**
     * Geometry of a text box as placed by the caption flow; its callback updates the fields and
     * moves the box widget to match.
     */
    private static final class FieldStyle {
        final EditBox box;
        int x;
        int y;
        int width;
        int height;
        FieldStyle(EditBox box, int x, int y, int width, int height) {
            this.box = box;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Greyed text standing in for a control that cannot be used, drawn by drawDisabledControls.
     * overridden marks a lock or an external takeover rather than a limit of the renderer.
     */
    private static final class DisabledControl {
        int x;
        int y;
        int width;
        int height;
        final String text;
        final boolean overridden;

        DisabledControl(int x, int y, int width, int height, String text, boolean overridden) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.text = text;
            this.overridden = overridden;
        }
    }

    /**
     * Pending model apply: the settings copy sent, whether the behavior's clip should be previewed
     * on success, and the behavior selected when the request was sent.
     */
    private record PendingModelApply(NpcModelSettings settings, boolean previewAnimation, String behaviorId) {
    }

    /**
     * Modal list shown by renderFlyout. Identity matters, since textureFileFlyout and
     * modelFileFlyout are compared by reference to tell the file browsers apart from plain
     * flyouts.
     */
    private record Flyout(String title, List<FlyoutRow> rows, boolean searchable) {}

    private record TourStep(int x, int y, int width, int height, String title, String text) {}

    /**
     * Option of an int-valued choice; value is what setInt stores at the choice's path, and label
     * and detail are shown in the list.
     */
    private record Choice(int value, String label, String detail) {}
    /**
     * Flyout row. filePath and directory are read only by the file browsers; the three-argument
     * form builds a plain row with no path.
     */
    private record FlyoutRow(String label, String detail, Runnable action, String filePath, boolean directory) {
        FlyoutRow(String label, String detail, Runnable action) {
            this(label, detail, action, "", false);
        }
    }

    private void addDisplayWidgets() {
        // Layout: fieldX is 386 and fieldW is previewX minus 576, clamped to 260..430. At an
        // editor width of 1280, previewX is 954, fieldW is 378 and the right-hand buttons start at
        // buttonX 780.
        int x = 236;
        int y = 92;
        int fieldX = x + 150;
        int buttonW = 150;
        int previewX = this.editorWidth() - 326;
        int fieldW = Math.min(430, Math.max(260, previewX - fieldX - buttonW - 40));
        int buttonX = fieldX + fieldW + 16;
        NpcModelSettings modelSettings = modelSettings();
        String provider = modelSettings.provider;
        String managedLabel = NpcModelDisplayPolicy.managedLabel(provider);
        // Each display capability is asked of the renderer policy for the current provider. A
        // disallowed field becomes a placeholder in the same slot, so the grid keeps its shape
        // whichever renderer is active.
        boolean skinAllowed = NpcModelDisplayPolicy.allows(provider, NpcModelDisplayPolicy.Capability.SKIN);
        boolean capeAllowed = NpcModelDisplayPolicy.allows(provider, NpcModelDisplayPolicy.Capability.CAPE);
        boolean overlayAllowed = NpcModelDisplayPolicy.allows(
                provider, NpcModelDisplayPolicy.Capability.OVERLAY);
        boolean sizeAllowed = NpcModelDisplayPolicy.allows(provider, NpcModelDisplayPolicy.Capability.SIZE);
        boolean tintAllowed = NpcModelDisplayPolicy.allows(provider, NpcModelDisplayPolicy.Capability.TINT);
        this.addBox("display.name", fieldX, y, fieldW, this.value("display.name", ""), 128);
        this.addBox("display.title", fieldX, y + 38, fieldW, this.value("display.title", ""), 128);
        String mode = activeTextureMode(modelSettings);
        if (skinAllowed) {
            this.addChoiceButton(
                    fieldX,
                    y + 76,
                    170,
                    basicText("Texture") + ": " + basicText(this.textureModeLabel()),
                    b -> this.openTextureModeFlyout());
            // The texture row depends on the active mode: native has no field, url and player get
            // their own boxes, and any other mode edits skinTexture with a texture picker button.
            if ("native".equals(mode)) {
                this.addRendererManagedControl(
                        fieldX,
                        y + 114,
                        fieldW + buttonW + 16,
                        modelText("texture.native_detail", "Use the modded entity's original renderer texture."));
            } else if ("url".equals(mode)) {
                this.addBox("display.skinUrl", fieldX, y + 114, fieldW, value("display.skinUrl", ""), 512);
            } else if ("player".equals(mode)) {
                this.addBox("display.skinPlayer", fieldX, y + 114, Math.min(320, fieldW),
                        value("display.skinPlayer", ""), 128);
            } else {
                this.addBox("display.skinTexture", fieldX, y + 114, fieldW,
                        this.value("display.skinTexture", ""), 256);
                this.addButton(buttonX, y + 114, buttonW,
                        EditorControlStyle.findLabel(LorvifenGameEditorText.translate("screen.lorvifen_rpg_maker.remnant.picker.select")),
                        b -> this.openTextureSelector("Skin Texture", "display.skinTexture"));
            }
        } else {
            this.addRendererManagedControl(fieldX, y + 76, 170, managedLabel);
            this.addRendererManagedControl(fieldX, y + 114, fieldW, managedLabel);
            this.addRendererManagedControl(buttonX, y + 114, buttonW, "Unavailable");
        }
        if (capeAllowed) {
            this.addBox("display.capeTexture", fieldX, y + 152, fieldW,
                    this.value("display.capeTexture", ""), 256);
            this.addButton(buttonX, y + 152, buttonW,
                    EditorControlStyle.findLabel(LorvifenGameEditorText.translate("lorvifen.editor.ui.cape_select_0a064d")),
                    b -> this.openTextureSelector("Cape Texture", "display.capeTexture"));
        } else {
            this.addRendererManagedControl(fieldX, y + 152, fieldW, managedLabel);
            this.addRendererManagedControl(buttonX, y + 152, buttonW, "Unavailable");
        }
        if (overlayAllowed) {
            this.addBox("display.overlayTexture", fieldX, y + 190, fieldW,
                    this.value("display.overlayTexture", ""), 256);
            this.addButton(buttonX, y + 190, buttonW,
                    EditorControlStyle.findLabel(LorvifenGameEditorText.translate("lorvifen.editor.ui.overlay_select_99b867")),
                    b -> this.openTextureSelector("Overlay Texture", "display.overlayTexture"));
        } else {
            this.addRendererManagedControl(fieldX, y + 190, fieldW, managedLabel);
            this.addRendererManagedControl(buttonX, y + 190, buttonW, "Unavailable");
        }
        if (sizeAllowed) {
            this.addBox("display.size", fieldX, y + 228, 90, this.value("display.size", "5"), 6);
        } else {
            this.addRendererManagedControl(fieldX, y + 228, 90, "Managed");
        }
        if (tintAllowed) {
            // Tint is shown as #RRGGBB. The swatch reads the live box text every frame, falls back
            // to the stored tint when it does not parse, and ORs in an opaque alpha before
            // drawing.
            this.addBox("display.tint", fieldX, y + 266, 120,
                    hexColor(this.intValue("display.tint", 0xFFFFFF)), 8);
            this.addRenderableWidget(EditorControlUi.swatchButton(
                    fieldX + 128,
                    y + 266,
                    () -> 0xFF000000 | parseColor(this.boxes.get("display.tint").getValue(),
                            this.intValue("display.tint", 0xFFFFFF)),
                    LorvifenGameEditorText.literal(basicText("Tint")),
                    b -> this.openColorPicker("display.tint", this.boxes.get("display.tint").getValue())));
        } else {
            this.addRendererManagedControl(fieldX, y + 266, 120, "Managed by renderer");
            this.addRendererManagedControl(fieldX + 128, y + 266, 20, "");
        }
        String renderTitle = LorvifenGameEditorText.translateOrFallback(
                "lorvifen.npc_basic.render_visibility", "Render");
        Choice[] renderChoices = renderVisibilityChoices();
        this.addChoiceButton(
                buttonX,
                y,
                buttonW,
                choiceLabel(renderTitle, "display.renderVisibility.mode", renderChoices),
                b -> this.openChoiceFlyout(renderTitle, "display.renderVisibility.mode", renderChoices));
        this.addChoiceButton(
                buttonX,
                y + 38,
                buttonW,
                choiceLabel("Nameplate", "display.showName", nameplateChoices()),
                b -> this.openChoiceFlyout("Nameplate", "display.showName", nameplateChoices()));
        this.addChoiceButton(
                buttonX,
                y + 76,
                buttonW,
                choiceLabel("Bossbar", "display.bossbar", bossbarChoices()),
                b -> this.openChoiceFlyout("Bossbar", "display.bossbar", bossbarChoices()));
        this.addChoiceButton(
                buttonX,
                y + 228,
                buttonW,
                choiceLabel("Hitbox", "display.hitboxState", hitboxChoices()),
                b -> this.openChoiceFlyout("Hitbox", "display.hitboxState", hitboxChoices()));
        this.addSwitchButton(
                buttonX,
                y + 266,
                buttonW,
                "Invert visibility",
                "display.renderVisibility.inverted",
                b -> this.toggle("display.renderVisibility.inverted"));
        if (NpcModelDisplayPolicy.allows(
                provider, NpcModelDisplayPolicy.Capability.LIVING_ANIMATION)) {
            this.addSwitchButton(fieldX, y + 342, 140, "Living Anim", "display.livingAnimation",
                    b -> this.toggle("display.livingAnimation"));
        } else {
            this.addRendererManagedControl(fieldX, y + 342, 140, "Living Anim: Managed");
        }
        if (NpcModelDisplayPolicy.allows(provider, NpcModelDisplayPolicy.Capability.LAYERS)) {
            this.addSwitchButton(fieldX + 154, y + 342, 128, "Layers", "display.showLayers",
                    b -> this.toggle("display.showLayers"));
        } else {
            this.addRendererManagedControl(fieldX + 154, y + 342, 128, "Layers: Managed");
        }
        if (NpcModelDisplayPolicy.allows(provider, NpcModelDisplayPolicy.Capability.GLOW_OVERLAY)) {
            this.addSwitchButton(fieldX + 296, y + 342, 150, "Glow Overlay", "display.overlayGlowing",
                    b -> this.toggle("display.overlayGlowing"));
        } else {
            this.addRendererManagedControl(fieldX + 296, y + 342, 150, "Glow Overlay: Managed");
        }
        // Hitbox row width is at least 220 and otherwise the smaller of the field width and the
        // room left before the preview column.
        this.addHitboxEditorWidgets(fieldX, y + 370, Math.max(220, Math.min(fieldW, previewX - fieldX - 18)));
        this.addPreviewControlWidgets(previewX, 122);
        this.addHitboxPreviewWidgets(previewX, 122);
    }

    private void addRendererManagedControl(int x, int y, int width, String text) {
        // Placeholder at least 20 wide and 20 high; null text is shown empty, any other text goes
        // through basicText, and overridden is false because the renderer, not a lock, manages it.
        this.disabledControls.add(new DisabledControl(
                x, y, Math.max(20, width), 20, text == null ? "" : basicText(text), false));
    }

    private void addModelWidgets() {
        // Layout: fieldX is 348 and fieldW is previewX minus 416, clamped to 220..360. At an
        // editor width of 1280, fieldW is 360 and the Find buttons start at actionX 716.
        int x = 236;
        int y = 112;
        int labelW = 112;
        int fieldX = x + labelW;
        int previewX = this.editorWidth() - 326;
        int actionW = 56;
        int fieldW = Math.max(220, Math.min(360, previewX - fieldX - actionW - 12));
        int actionX = fieldX + fieldW + 8;
        NpcModelSettings settings = modelSettings();
        boolean geckoProvider = "geckolib".equals(settings.provider);
        boolean entityProvider = "entity".equals(settings.provider);
        this.addChoiceButton(
                fieldX,
                y,
                Math.min(246, actionX + actionW - fieldX),
                modelText("model.provider", "Renderer")
                        + ": " + modelProviderLabel(settings.provider),
                button -> this.openModelProviderPicker());
        // Only the geckolib and entity providers have further settings; any other provider shows
        // just the Renderer choice button.
        if (!geckoProvider && !entityProvider) return;
        // A geckolib draft without the library installed shows a placeholder under the Renderer
        // button and stops there.
        if (geckoProvider && !GeckoLibCompat.isAvailable()) {
            this.disabledControls.add(new DisabledControl(
                    fieldX, y + 36, 246, 20,
                    modelText("model.unavailable_button", "GeckoLib not installed"),
                    false));
            return;
        }
        this.addBox("display.modelRenderer.model", fieldX, y + 36, fieldW, settings.model, 512);
        if (geckoProvider) {
            this.addButton(actionX, y + 36, actionW,
                    EditorControlStyle.findLabel(modelText("model.find", "Find")),
                    button -> this.openModelAssetPicker(false));
            this.addBox("display.modelRenderer.animation", fieldX, y + 70, fieldW,
                    settings.animation, 512);
            this.addButton(actionX, y + 70, actionW,
                    EditorControlStyle.findLabel(modelText("model.find", "Find")),
                    button -> this.openModelAssetPicker(true));
        } else if (entityProvider) {
            this.addButton(actionX, y + 36, actionW,
                    EditorControlStyle.findLabel(modelText("model.find", "Find")),
                    button -> this.openModdedEntityModelPicker());
        }
        // May add an empty binding for the selected behavior to the draft, so the clip, playback
        // and speed controls below always have a binding to read.
        NpcAnimationBinding binding = ensureModelBehavior(settings);
        this.addChoiceButton(fieldX, y + 108, Math.min(190, fieldW + actionW + 8),
                modelBehaviorLabel(this.modelBehaviorId), button -> this.openModelBehaviorPicker());
        this.addBox(modelBehaviorPath("clip"), fieldX, y + 142, fieldW, binding.clip, 96);
        if (geckoProvider || entityProvider) {
            this.addButton(actionX, y + 142, actionW,
                    EditorControlStyle.findLabel(modelText("model.find", "Find")),
                    button -> this.openModelClipPicker());
        }
        boolean attackBehavior = "attack".equals(this.modelBehaviorId);
        // With attack sync on for the attack behavior, playback and speed are shown as
        // placeholders because the attack timing drives them.
        boolean attackTimelineEnabled = attackBehavior && binding.attackTiming.enabled;
        int playbackButtonW = Math.min(210, fieldW);
        if (attackTimelineEnabled) {
            this.disabledControls.add(new DisabledControl(
                    fieldX, y + 176, playbackButtonW, 20,
                    playbackLabel(binding.playback), false));
        } else {
            this.addChoiceButton(fieldX, y + 176, playbackButtonW,
                    playbackLabel(binding.playback), button -> this.cycleModelPlayback());
        }
        int speedButtonX = fieldX + playbackButtonW + 8;
        int speedButtonW = Math.max(140, actionX + actionW - speedButtonX);
        if (attackTimelineEnabled) {
            this.disabledControls.add(new DisabledControl(
                    speedButtonX, y + 176, speedButtonW, 20,
                    speedPolicyLabel(binding), false));
        } else {
            this.addChoiceButton(speedButtonX, y + 176, speedButtonW, speedPolicyLabel(binding),
                    button -> this.cycleModelSpeedPolicy());
        }
        this.addBox(modelBehaviorPath("speedMultiplier"), fieldX, y + 210, 76,
                Double.toString(binding.speedMultiplier), 12);
        // Reference walking speed matters only when the speed follows NPC movement, so its box
        // appears only for that speed policy.
        if (binding.followsCustomNpcMovement()) {
            this.addBox(modelBehaviorPath("referenceWalkingSpeed"), fieldX + 166, y + 210, 76,
                    Double.toString(binding.referenceWalkingSpeed), 12);
        }
        int providerExtrasY = y + 244;
        // Attack extras take one row: the sync switch plus duration and hit tick boxes, after
        // which the GeckoLib row moves down 34.
        if (attackBehavior) {
            this.addRoleButton(fieldX, providerExtrasY, 172,
                    modelText("model.attack_sync", "Attack sync"),
                    EditorFormStyle.Role.SWITCH, binding.attackTiming.enabled,
                    button -> this.toggleModelAttackTiming());
            this.addBox(modelBehaviorPath("attackTiming.durationTicks"), fieldX + 238, providerExtrasY,
                    48, Integer.toString(binding.attackTiming.durationTicks), 4);
            this.addBox(modelBehaviorPath("attackTiming.hitTick"), fieldX + 336, providerExtrasY,
                    48, Integer.toString(binding.attackTiming.hitTick), 4);
            providerExtrasY += 34;
        }
        if (geckoProvider) {
            this.addBox("display.modelRenderer.assetScale", fieldX, providerExtrasY, 76,
                    Double.toString(settings.assetScale), 12);
            this.addButton(fieldX + 92, providerExtrasY,
                    Math.max(110, actionX + actionW - fieldX - 92),
                    modelText("model.preview_selected", "Preview selected"),
                    button -> {
                        // Syncs first so the clip box's typed text, not the stored value, becomes
                        // the preview clip before the preview restarts.
                        this.syncFields();
                        this.modelPreviewClip = this.value(
                                modelBehaviorPath("clip"), binding.clip);
                        GeckoLibCompat.restartPreview();
                    });
            this.renderModelAssetRequestHint(fieldX, providerExtrasY + 34);
        }
    }

    private void renderModelAssetRequestHint(int x, int y) {
        // An empty client asset list means none has arrived yet, so a hint placeholder tells the
        // user to open the model pickers, which request it.
        if (NpcAnimationClientRuntime.assetList().isEmpty()) {
            this.disabledControls.add(new DisabledControl(
                    x, y, 280, 20,
                    modelText("model.asset_loading",
                            "Open Models to request the server asset list"),
                    false));
        }
    }

    private void normalizeModelDefaults() {
        // Round-trips modelRenderer through NpcModelSettings so missing fields get defaults; a
        // missing or non-object value is replaced by the default settings.
        JsonObject display = this.section("display");
        JsonElement element = display.get("modelRenderer");
        NpcModelSettings settings = element != null && element.isJsonObject()
                ? NpcModelSettings.fromJson(element.getAsJsonObject()) : NpcModelSettings.defaults();
        display.add("modelRenderer", settings.toJson());
    }

    private NpcModelSettings modelSettings() {
        // Parses a fresh settings object on every call. Changes to the returned object reach the
        // draft only when written back with section("display").add("modelRenderer",
        // settings.toJson()), which every editing method here does.
        JsonElement model = this.element("display.modelRenderer");
        return model != null && model.isJsonObject()
                ? NpcModelSettings.fromJson(model.getAsJsonObject()) : NpcModelSettings.defaults();
    }

    private NpcAnimationBinding ensureModelBehavior(NpcModelSettings settings) {
        // When the current behavior has no binding, a new one is created and the whole settings
        // object is written back so the draft holds it.
        NpcAnimationBinding binding = settings.behavior(this.modelBehaviorId);
        if (binding == null) {
            binding = new NpcAnimationBinding();
            settings.behaviors.put(this.modelBehaviorId, binding);
            this.section("display").add("modelRenderer", settings.toJson());
        }
        return binding;
    }

    private String modelBehaviorPath(String property) {
        // Builds a dotted path into the current behavior; behavior attack and property clip give
        // display.modelRenderer.behaviors.attack.clip.
        return "display.modelRenderer.behaviors." + this.modelBehaviorId + "." + property;
    }

    private String modelProviderLabel(String provider) {
        // Null and unknown providers share the default label, matching the default provider row of
        // the picker.
        return switch (provider == null ? "" : provider) {
            case "geckolib" -> "GeckoLib";
            case "entity" -> "Modded Entity";
            default -> "CustomNPCs";
        };
    }

    private void openModelProviderPicker() {
        this.syncFields();
        List<FlyoutRow> rows = new ArrayList<>();
        rows.add(new FlyoutRow("CustomNPCs",
                "Use the normal NPC renderer.",
                () -> this.chooseModelProvider("customnpcs")));
        rows.add(new FlyoutRow("GeckoLib",
                GeckoLibCompat.isAvailable()
                        ? "Use server-owned Gecko geometry and animations."
                        : "Optional GeckoLib 4.8.4 is not installed.",
                () -> this.chooseModelProvider("geckolib")));
        rows.add(new FlyoutRow("Modded Entity",
                "Use another living entity renderer.",
                () -> this.chooseModelProvider("entity")));
        this.openFlyout(modelText("model.provider", "Renderer"), rows, false);
    }

    private void chooseModelProvider(String provider) {
        // Choosing geckolib without the library leaves the draft unchanged and only reports it in
        // the status.
        if ("geckolib".equals(provider) && !GeckoLibCompat.isAvailable()) {
            this.flyout = null;
            this.status = modelText("model.unavailable",
                    "GeckoLib is not installed. CustomNPCs rendering remains active.");
            this.init();
            return;
        }
        this.syncFields();
        NpcModelSettings settings = modelSettings();
        String previousProvider = settings.provider;
        settings.provider = provider;
        // Switching to geckolib from another provider loads the default zombie geometry and
        // animation; staying on geckolib keeps existing paths unless they are blank.
        if ("geckolib".equals(provider)) {
            if (!"geckolib".equals(previousProvider) || settings.model.isBlank()) {
                settings.model = "geometry/default_zombie.geo.json";
            }
            if (!"geckolib".equals(previousProvider) || settings.animation.isBlank()) {
                settings.animation = "animations/default_zombie.animation.json";
            }
            GeckoLibCompat.requestSettings(settings);
        } else if ("customnpcs".equals(provider)) {
            settings.model = "";
            settings.animation = "";
        } else if (!"entity".equals(previousProvider)) {
            settings.model = "";
            settings.animation = "";
            settings.entityTextureMode = "native";
        }
        this.section("display").add("modelRenderer", settings.toJson());
        this.flyout = null;
        this.status = modelText("model.provider.selected",
                "Renderer applied immediately to the NPC.") + " "
                + this.modelProviderLabel(provider);
        // entity opens the type picker without syncing again and without applying; the apply
        // happens when a type is picked in selectModdedEntityModel.
        if ("entity".equals(provider)) {
            this.openModdedEntityModelPicker(false);
        } else {
            this.applyModelImmediately(false);
            this.init();
        }
    }

    private void openModdedEntityModelPicker() {
        this.openModdedEntityModelPicker(true);
    }

    private void openModdedEntityModelPicker(boolean syncDraftFields) {
        if (syncDraftFields) this.syncFields();
        Entity target = clientEntity();
        // The picker lists the types the catalog offers for the live client entity; without that
        // entity on this client only a status message is shown.
        if (target instanceof LivingEntity living) {
            List<FlyoutRow> rows = new ArrayList<>();
            for (ModdedEntityModelCatalog.Entry entry : ModdedEntityModelCatalog.entries(living)) {
                rows.add(new FlyoutRow(entry.label(), entry.id(),
                        () -> this.selectModdedEntityModel(entry.id())));
            }
            if (rows.isEmpty()) {
                this.flyout = null;
                this.status = modelText("model.entity_empty", "No modded entity types are registered.");
                return;
            }
            this.openFlyout(modelText("model.entity_choose", "Choose modded entity model"),
                    rows, true);
            return;
        }
        this.flyout = null;
        this.status = modelText("model.entity_target_missing",
                "The target NPC is not available on this client.");
    }

    private void selectModdedEntityModel(String entityTypeId) {
        this.syncFields();
        NpcModelSettings settings = modelSettings();
        settings.provider = "entity";
        settings.model = entityTypeId == null ? "" : entityTypeId;
        settings.animation = "";
        this.section("display").add("modelRenderer", settings.toJson());
        this.flyout = null;
        this.status = modelText("model.entity_selected", "Applying modded entity model:")
                + " " + settings.model;
        this.applyModelImmediately(false);
        this.init();
    }

    private void openModelAssetPicker(boolean animation) {
        this.syncFields();
        // The asset list request is best effort: the flyout opens with whatever list is cached
        // now, and filteredModelFileRows swaps the rows in when a new list object arrives.
        try {
            NpcModelNetwork.requestAssetList();
        } catch (RuntimeException ignored) {
        }
        this.modelFileAnimation = animation;
        this.modelFileCatalog = NpcAnimationClientRuntime.assetList();
        this.openModelFileFlyout(animation
                ? modelText("model.animation", "Animation JSON")
                : modelText("model.geometry", "Geometry JSON"), modelFileEntries());
    }

    private List<FlyoutRow> modelFileEntries() {
        // Rows are keyed by path in insertion order. In geometry mode bundled presets come first,
        // and putIfAbsent keeps a catalog file from duplicating a preset with the same path.
        Map<String, FlyoutRow> rows = new LinkedHashMap<>();
        if (!this.modelFileAnimation) {
            for (NpcBundledModelCatalog.Preset preset : NpcBundledModelCatalog.all()) {
                rows.put(preset.modelPath(), new FlyoutRow(preset.fallbackName(), preset.modelPath(),
                        () -> this.chooseBundledPreset(preset), preset.modelPath(), false));
            }
        }
        for (String path : this.modelFileCatalog) {
            boolean matches = this.modelFileAnimation
                    ? NpcModelAssetStore.isAnimationPath(path)
                    : NpcModelAssetStore.isGeometryPath(path);
            if (matches)
                rows.putIfAbsent(path, new FlyoutRow(path, path,
                        () -> this.chooseModelAsset(this.modelFileAnimation, path),
                        path, false));
        }
        return new ArrayList<>(rows.values());
    }

    private void chooseBundledPreset(NpcBundledModelCatalog.Preset preset) {
        NpcModelSettings settings = modelSettings();
        // A preset sets provider, model and animation; when it carries a texture id, the texture
        // mode also switches to texture with that skin.
        applyBundledPreset(settings, preset);
        JsonObject display = this.section("display");
        display.add("modelRenderer", settings.toJson());
        if (!preset.textureId().isBlank()) {
            display.addProperty("textureMode", "texture");
            display.addProperty("skinTexture", preset.textureId());
        }
        this.modelPreviewClip = settings.clip("idle");
        GeckoLibCompat.requestSettings(settings);
        this.flyout = null;
        this.applyModelImmediately(false);
        this.init();
    }

    private void applyBundledPreset(NpcModelSettings settings, NpcBundledModelCatalog.Preset preset) {
        settings.provider = "geckolib";
        settings.model = preset.modelPath();
        settings.animation = preset.animationPath();
        preset.applyTo(settings);
    }

    private void chooseModelAsset(boolean animation, String path) {
        NpcModelSettings settings = modelSettings();
        if (animation) {
            settings.animation = path;
        } else {
            settings.model = path;
            // Choosing geometry also picks its companion animation when the asset list contains
            // it, so a matching pair loads together.
            String companion = NpcModelAssetStore.companionAnimationPath(path);
            if (NpcAnimationClientRuntime.assetList().contains(companion)) {
                settings.animation = companion;
            }
        }
        section("display").add("modelRenderer", settings.toJson());
        GeckoLibCompat.reload(path);
        flyout = null;
        status = modelText("model.applying", "Applying renderer to the NPC...");
        applyModelImmediately(false);
        init();
    }

    private void applyModelImmediately(boolean previewSelectedAnimation) {
        // Nothing is sent without a draft, without a target entity or while customization is
        // locked.
        if (data == null || entityId < 0 || editorCustomizationLocked()) {
            return;
        }
        // modelRendererExplicit marks the renderer section as set by the user rather than
        // defaulted.
        section("display").addProperty("modelRendererExplicit", true);
        // A copy is stored as pending, so later draft edits cannot change what is folded into the
        // saved snapshot when the server confirms.
        NpcModelSettings settings = modelSettings().copy();
        long requestId = LorvifenGameEditorNetwork.editorActionAcknowledged("npc_basic", entityId,
                "apply_model", "model", GSON.toJson(settings.toJson()));
        pendingModelApplies.put(requestId,
                new PendingModelApply(settings, previewSelectedAnimation, modelBehaviorId));
        latestModelApplyRequestId = requestId;
        status = modelText("model.applying", "Applying renderer to the NPC...");
    }

    void receiveEditorActionResult(long requestId, int packetEntityId, String editorId, String actionId,
                                   String targetId, boolean success, String message) {
        // Only apply_model replies for this entity's model target are handled here; other action
        // results are ignored.
        if (packetEntityId != entityId || !"npc_basic".equals(editorId)
                || !"apply_model".equals(actionId) || !"model".equals(targetId)) {
            return;
        }
        // Removing the id first means duplicate or unknown replies find nothing and are ignored.
        PendingModelApply pending = pendingModelApplies.remove(requestId);
        if (pending == null) {
            return;
        }
        // Every success is folded into the saved snapshot, even for an older request, because the
        // server now holds that renderer.
        if (success) {
            markModelAsApplied(pending.settings());
        }
        // Only the most recent request updates the status and preview.
        if (requestId != latestModelApplyRequestId) {
            return;
        }
        latestModelApplyRequestId = -1L;
        if (success) {
            status = modelText("model.applied", "Renderer applied to the NPC.");
            if (pending.previewAnimation()) {
                previewModelAnimation(pending.settings(), pending.behaviorId());
            }
        } else {
            // When the newest request fails, the draft's renderer goes back to the saved one, so
            // the form matches what the server still has.
            restoreModelDraftFromSavedSnapshot();
            status = modelText("model.apply_failed", "Renderer apply failed:") + " "
                    + (message == null || message.isBlank() ? "Unknown server error." : message);
        }
        init();
    }

    private void previewModelAnimation(NpcModelSettings settings, String behaviorId) {
        if (settings == null) {
            return;
        }
        NpcAnimationBinding binding = settings.behavior(behaviorId);
        if (binding == null || binding.clip == null || binding.clip.isBlank()) {
            return;
        }
        JsonObject payload = new JsonObject();
        payload.addProperty("provider", binding.resolvedProvider(settings));
        payload.addProperty("animation", binding.clip);
        payload.addProperty("playback", binding.playback);
        payload.addProperty("speed", (double) binding.speedMultiplier);
        // Attack with sync on previews for its durationTicks; every other behavior previews for
        // 600 ticks.
        int previewDuration = "attack".equals(behaviorId) && binding.attackTiming != null
                && binding.attackTiming.enabled ? binding.attackTiming.durationTicks : 600;
        payload.addProperty("durationTicks", previewDuration);
        LorvifenGameEditorNetwork.editorAction("npc_basic", entityId, "preview_model_animation", GSON.toJson(payload));
    }

    private void restoreModelDraftFromSavedSnapshot() {
        // Copies only modelRenderer and modelRendererExplicit from the saved snapshot; all other
        // draft edits are kept. Unreadable snapshots leave the draft untouched.
        if (savedSnapshot == null || savedSnapshot.isBlank()) {
            return;
        }
        try {
            JsonElement parsed = JsonParser.parseString(savedSnapshot);
            if (!parsed.isJsonObject()) {
                return;
            }
            JsonElement savedDisplayElement = parsed.getAsJsonObject().get("display");
            if (savedDisplayElement == null || !savedDisplayElement.isJsonObject()) {
                return;
            }
            JsonElement savedModel = savedDisplayElement.getAsJsonObject().get("modelRenderer");
            if (savedModel != null && savedModel.isJsonObject()) {
                section("display").add("modelRenderer", savedModel.deepCopy());
            }
            section("display").addProperty("modelRendererExplicit",
                    DialogueDocument.bool(savedDisplayElement.getAsJsonObject(), "modelRendererExplicit", false));
        } catch (RuntimeException ignored) {
        }
    }

    private void markModelAsApplied(NpcModelSettings settings) {
        // Patches the saved snapshot's renderer section and explicit flag so hasUnsavedChanges
        // does not count a renderer the server already applied; a missing display object is
        // created.
        if (settings == null || savedSnapshot == null || savedSnapshot.isBlank()) {
            return;
        }
        try {
            JsonElement parsed = JsonParser.parseString(savedSnapshot);
            if (!parsed.isJsonObject()) {
                return;
            }
            JsonObject saved = parsed.getAsJsonObject();
            JsonElement displayElement = saved.get("display");
            JsonObject display = displayElement != null && displayElement.isJsonObject()
                    ? displayElement.getAsJsonObject() : new JsonObject();
            saved.add("display", display);
            display.add("modelRenderer", settings.toJson());
            display.addProperty("modelRendererExplicit", true);
            savedSnapshot = GSON.toJson(saved);
        } catch (RuntimeException ignored) {
        }
    }

    private void openModelBehaviorPicker() {
        syncFields();
        List<FlyoutRow> rows = new ArrayList<>();
        for (String behavior : MODEL_BEHAVIORS) {
            // Picking a behavior also resets the preview clip to that behavior's configured clip
            // before rebuilding.
            rows.add(new FlyoutRow(modelBehaviorLabel(behavior), behavior, () -> {
                modelBehaviorId = behavior;
                modelPreviewClip = modelSettings().clip(behavior);
                flyout = null;
                init();
            }));
        }
        openFlyout(modelText("model.behavior", "Behavior"), rows, false);
    }

    private void openModelClipPicker() {
        syncFields();
        NpcModelSettings settings = modelSettings();
        List<String> names;
        if ("entity".equals(settings.provider)) {
            // Entity provider clips come from the live entity and the chosen type; other providers
            // ask GeckoLib to load the settings first and then read its animation names.
            names = clientEntity() instanceof LivingEntity living ? ModdedEntityModelCatalog.animationNames(living, settings.model) : List.of();
        } else {
            GeckoLibCompat.requestSettings(settings);
            names = GeckoLibCompat.animationNames(settings);
        }
        // Names may be empty while GeckoLib data is still loading after requestSettings (or when
        // the Modded Entity type has no animations); the picker stays closed and the user retries.
        if (names.isEmpty()) {
            status = modelText("model.clip_loading", "Animation data is loading. Try Clips again.");
            return;
        }
        List<FlyoutRow> rows = new ArrayList<>();
        for (String name : names) {
            // Each row writes the clip, restarts the preview and applies the renderer with an
            // animation preview of the new clip.
            rows.add(new FlyoutRow(name, settings.animation, () -> {
                set(modelBehaviorPath("clip"), name);
                modelPreviewClip = name;
                GeckoLibCompat.restartPreview();
                flyout = null;
                status = modelText("model.clip_selected", "Animation clip selected; applying") + ": " + name;
                applyModelImmediately(true);
                init();
            }));
        }
        openFlyout(modelText("model.clips", "Clips"), rows, true);
    }

    private String modelBehaviorLabel(String behavior) {
        // Null or blank means idle, and the first letter is upper-cased, so sprint shows Behavior:
        // Sprint.
        String clean = behavior == null || behavior.isBlank() ? "idle" : behavior;
        return modelText("model.behavior", "Behavior") + ": "
                + Character.toUpperCase(clean.charAt(0)) + clean.substring(1);
    }

    private String playbackLabel(String playback) {
        return modelText("model.playback", "Playback") + ": "
                + (playback == null || playback.isBlank() ? "loop" : playback);
    }

    private String speedPolicyLabel(NpcAnimationBinding binding) {
        boolean movement = binding != null && binding.followsCustomNpcMovement();
        return modelText("model.speed_policy", "Speed") + ": "
                + (movement ? modelText("model.speed_policy.movement", "NPC movement")
                : modelText("model.speed_policy.fixed", "Fixed"));
    }

    private String attackTimelineLabel(NpcAnimationBinding binding) {
        boolean enabled = binding != null && binding.attackTiming != null && binding.attackTiming.enabled;
        return modelText("model.attack_timeline", "Attack sync") + ": " + (enabled ? "ON" : "OFF");
    }

    private void cycleModelPlayback() {
        syncFields();
        NpcModelSettings settings = modelSettings();
        NpcAnimationBinding binding = ensureModelBehavior(settings);
        // Cycles loop, once, hold_last and back to loop; any unknown value becomes loop.
        binding.playback = switch (binding.playback) {
            case "loop" -> "once";
            case "once" -> "hold_last";
            default -> "loop";
        };
        section("display").add("modelRenderer", settings.toJson());
        GeckoLibCompat.restartPreview();
        applyModelImmediately(true);
        init();
    }

    private void cycleModelSpeedPolicy() {
        syncFields();
        NpcModelSettings settings = modelSettings();
        NpcAnimationBinding binding = ensureModelBehavior(settings);
        // Flips between fixed and customnpcs_movement, the value followsCustomNpcMovement reports.
        binding.speedPolicy = binding.followsCustomNpcMovement()
                ? "fixed" : "customnpcs_movement";
        section("display").add("modelRenderer", settings.toJson());
        applyModelImmediately(false);
        init();
    }

    private void toggleModelAttackTiming() {
        syncFields();
        NpcModelSettings settings = modelSettings();
        // Works on the attack binding; when it is missing, ensureModelBehavior creates one for the
        // current behavior, which is attack whenever this switch is shown.
        NpcAnimationBinding binding = settings.behavior("attack");
        if (binding == null) {
            binding = ensureModelBehavior(settings);
        }
        if (binding.attackTiming == null) {
            binding.attackTiming = new NpcAttackTiming();
        }
        binding.attackTiming.enabled = !binding.attackTiming.enabled;
        // Enabling forces durationTicks to at least 1, hitTick below it and playback once.
        // Duration 0 with hitTick 5 becomes duration 1 and hitTick 0.
        if (binding.attackTiming.enabled) {
            binding.attackTiming.durationTicks = Math.max(1, binding.attackTiming.durationTicks);
            binding.attackTiming.hitTick = Math.min(binding.attackTiming.hitTick,
                    binding.attackTiming.durationTicks - 1);
            binding.playback = "once";
        }
        binding.attackTiming.clamp();
        section("display").add("modelRenderer", settings.toJson());
        // Only enabling asks for an animation preview once the apply succeeds.
        applyModelImmediately(binding.attackTiming.enabled);
        init();
    }

    private String modelText(String suffix, String fallback) {
        // Every translation key here shares one prefix; the fallback is shown when no translation
        // exists.
        return LorvifenGameEditorText.translateOrFallback(
                "screen.lorvifen_rpg_maker.npc_basic." + suffix, fallback);
    }

    private void addHitboxEditorWidgets(int x, int y, int width) {
        // Sizes: a width of 378 gives shapeW min(116, max(94, 216)) = 116 and numberW max(44,
        // min(52, 81)) = 52, so the three boxes start at x + 124 and sit 57 apart.
        int safeWidth = Math.max(220, width);
        int shapeW = Math.min(116, Math.max(94, safeWidth - 162));
        int numberW = Math.max(44, Math.min(52, (safeWidth - shapeW - 18) / 3));
        int numberX = x + shapeW + 8;
        // The shape is always a box, so its slot holds a placeholder rather than a choice.
        disabledControls.add(new DisabledControl(x, y, shapeW, 20,
                LorvifenGameEditorText.translateOrFallback("screen.lorvifen_rpg_maker.npc_basic.hitbox.shape_box", "Shape: Box"),
                false));
        addBox("display.hitboxWidth", numberX, y, numberW, formatHitboxFloat(hitboxWidth()), 8);
        addBox("display.hitboxHeight", numberX + numberW + 5, y, numberW, formatHitboxFloat(hitboxHeight()), 8);
        addBox("display.hitboxDepth", numberX + (numberW + 5) * 2, y, numberW, formatHitboxFloat(hitboxDepth()), 8);
        addButton(x, y + 28, shapeW, LorvifenGameEditorText.translate("lorvifen.editor.ui.reset_box_e9e9ec"),
                button -> resetHitboxBox());
        addBox("display.hitboxEyeHeight", numberX, y + 28, numberW, formatHitboxFloat(hitboxEyeHeight()), 8);
    }

    private void addHitboxPreviewWidgets(int previewX, int previewY) {
        // Toggles whether the hitbox is drawn over or under the entity in the preview, then
        // rebuilds to relabel the button.
        addButton(previewX + 16, previewY + 60, 218,
                previewHitboxForeground ? modelText("hitbox.preview_front", "Hitbox: Front")
                        : modelText("hitbox.preview_back", "Hitbox: Back"),
                button -> {
                    syncFields();
                    previewHitboxForeground = !previewHitboxForeground;
                    init();
                });
    }

    private void addFactionWidgets() {
        int x = 236;
        int y = 92;
        // Two subtabs: 0 is this NPC's faction settings, 1 the global faction list.
        addRoleButton(x, y, 150, basicText("NPC Faction"), EditorFormStyle.Role.PAGE, factionSubTab == 0,
                button -> {
                    syncFields();
                    factionSubTab = 0;
                    init();
                });
        addRoleButton(x + 164, y, 170, basicText("Global Factions"), EditorFormStyle.Role.PAGE, factionSubTab == 1,
                button -> {
                    syncFields();
                    factionSubTab = 1;
                    init();
                });
        if (factionSubTab == 1) {
            addGlobalFactionWidgets(x, y + 48);
            return;
        }
        int formY = y + 58;
        addChoiceButton(x + 150, formY, 460, factionLabel(),
                button -> openFactionFlyout("Faction", "faction.id", "faction.name"));
        addSwitchButton(x + 150, formY + 58, 220, "Attack hostile factions",
                "faction.attackHostileFactions", button -> toggle("faction.attackHostileFactions"));
        addSwitchButton(x + 430, formY + 58, 220, "Defend faction members",
                "faction.defendFactionMembers", button -> toggle("faction.defendFactionMembers"));
        addButton(x + 150, formY + 132, 220,
                String.format(Locale.ROOT, LorvifenGameEditorText.translate("lorvifen.npc_basic.table.death_count"), deathRules().size()),
                button -> openDeathRules());
    }

    private void addGlobalFactionWidgets(int x, int y) {
        syncGlobalFactionIndex();
        JsonArray factions = globalFactions();
        // Drop checked rows that are no longer part of the faction list.
        checkedGlobalFactions.removeIf(row -> {
            for (JsonElement current : factions) {
                if (current == row) return false;
            }
            return true;
        });
        List<Integer> indexes = visibleGlobalFactionIndexes();
        addButton(x, y, 130, LorvifenGameEditorText.translate("lorvifen.faction_editor.manage.add"),
                button -> addGlobalFactionDraft());
        JsonObject selected = selectedGlobalFaction();
        Button delete = addButton(x + font.width(LorvifenGameEditorText.translate("lorvifen.faction_editor.manage.add")) + 26, y,
                130, basicText("Delete"), button -> deleteCheckedGlobalFactions());
        // Delete acts on checked rows, so it is enabled only while some are checked.
        delete.active = !checkedGlobalFactions.isEmpty();

        // Select-all checkbox: checked when every visible row is checked. Pressing clears all
        // checks when all are checked, otherwise checks every visible row.
        addRoleButton(x, y + 28, 20, "", EditorFormStyle.Role.CHECKBOX,
                !indexes.isEmpty() && indexes.stream().allMatch(i -> checkedGlobalFactions.contains(factions.get(i))),
                b -> {
                    syncFields();
                    if (!indexes.isEmpty() && indexes.stream().allMatch(i -> checkedGlobalFactions.contains(factions.get(i))))
                        checkedGlobalFactions.clear();
                    else for (int i : indexes) checkedGlobalFactions.add(factions.get(i));
                    init();
                });
        int listY = y + 56;
        // List row i is visible row i, whose index in the full array is indexes.get(i).
        completeGlobalRows.checkedRows(i -> checkedGlobalFactions.contains(factions.get(indexes.get(i))))
                .wrapped(true);
        completeGlobalRows.entries(indexes.stream().map(index -> {
            JsonObject entry = factions.get(index).getAsJsonObject();
            return List.of(LorvifenGameEditorText.literal(text(entry, "name", "Faction")
                    + " (#" + intFrom(entry, "id", -1) + ")"));
        }).toList());
        completeGlobalRows.bounds(font, x, listY, 280, Math.max(1, editorHeight() - listY - 64));
        completeGlobalRows.reveal(globalFactionIndex);

        int detailX = x + 306;
        // Without a selected faction the detail form is not built.
        if (selected == null) return;
        addBox("globalFaction.name", detailX + 128, y + 42, 280, text(selected, "name", ""), 64);
        addBox("globalFaction.color", detailX + 128, y + 80, 120, hexColor(intFrom(selected, "color", 0xFFFFFF)), 8);
        addRenderableWidget(EditorControlUi.swatchButton(detailX + 258, y + 80,
                () -> EditorControlUi.parseColor(boxes.get("globalFaction.color").getValue(), 0xFFFFFFFF),
                LorvifenGameEditorText.literal(LorvifenGameEditorText.translate("lorvifen.controls.color")),
                b -> { syncFields(); EditorColorPickerScreen.open(this,
                        LorvifenGameEditorText.literal(LorvifenGameEditorText.translate("lorvifen.controls.color")),
                        boxes.get("globalFaction.color").getValue(),
                        chosen -> { boxes.get("globalFaction.color").setValue(chosen);
                            // The picker result goes both into the box and into the faction JSON,
                            // masked to RGB.
                            selected.addProperty("color", EditorControlUi.parseColor(chosen, 0xFFFFFFFF) & 0xFFFFFF); });
                }));
        addBox("globalFaction.defaultPoints", detailX + 128, y + 118, 96, Integer.toString(intFrom(selected, "defaultPoints", 0)), 8);
        addBox("globalFaction.neutralPoints", detailX + 128, y + 156, 96, Integer.toString(intFrom(selected, "neutralPoints", 0)), 8);
        addBox("globalFaction.friendlyPoints", detailX + 128, y + 194, 96, Integer.toString(intFrom(selected, "friendlyPoints", 0)), 8);
        addRoleButton(detailX + 128, y + 236, 160, basicText("Hidden"), EditorFormStyle.Role.SWITCH,
                boolFrom(selected, "hidden", false), button -> toggleGlobalFactionBool("hidden"));
        addRoleButton(detailX + 302, y + 236, 190, basicText("Attacked by mobs"), EditorFormStyle.Role.SWITCH,
                boolFrom(selected, "attackedByMobs", false), button -> toggleGlobalFactionBool("attackedByMobs"));
        // Hostile ids are edited as comma-separated text and parsed back by
        // syncGlobalFactionField.
        addBox("globalFaction.hostileIds", detailX + 128, y + 278, 360, hostileIdsText(selected), 160);
    }

    private void addCombatWidgets() {
        int x = 236;
        int y = 92;
        addBox("combat.maxHealth", x + 160, y, 120, value("combat.maxHealth", "20"), 8);
        addBox("combat.aggroRange", x + 460, y, 120, value("combat.aggroRange", "16"), 8);
        addBox("combat.healthRegen", x + 160, y + 42, 120, value("combat.healthRegen", "0"), 8);
        addBox("combat.combatRegen", x + 460, y + 42, 120, value("combat.combatRegen", "0"), 8);
        addBox("combat.respawnTime", x + 160, y + 84, 120, value("combat.respawnTime", "20"), 8);
        addChoiceButton(x + 460, y + 84, 160, creatureTypeLabel(), button -> openCreatureFlyout());
        addSwitchButton(x + 160, y + 126, 150, "Fire Immune", "combat.immuneToFire", button -> toggle("combat.immuneToFire"));
        addSwitchButton(x + 326, y + 126, 150, "Can Drown", "combat.canDrown", button -> toggle("combat.canDrown"));
        addSwitchButton(x + 492, y + 126, 150, "Fall Damage", "combat.noFallDamage", button -> toggle("combat.noFallDamage"));
        addSwitchButton(x + 658, y + 126, 150, "Potion Immune", "combat.potionImmune", button -> toggle("combat.potionImmune"));
        addSwitchButton(x + 160, y + 166, 150, "Burns In Sun", "combat.burnInSun", button -> toggle("combat.burnInSun"));
        addSwitchButton(x + 326, y + 166, 150, "Cobweb Ignore", "combat.ignoreCobweb", button -> toggle("combat.ignoreCobweb"));
        addBox("combat.meleeStrength", x + 160, y + 238, 120, value("combat.meleeStrength", "2"), 8);
        addBox("combat.meleeDelay", x + 460, y + 238, 120, value("combat.meleeDelay", "20"), 8);
        addBox("combat.meleeRange", x + 160, y + 280, 120, value("combat.meleeRange", "2"), 8);
        addBox("combat.meleeKnockback", x + 460, y + 280, 120, value("combat.meleeKnockback", "0"), 8);
        addBox("combat.rangedStrength", x + 160, y + 356, 120, value("combat.rangedStrength", "2"), 8);
        addBox("combat.rangedSpeed", x + 460, y + 356, 120, value("combat.rangedSpeed", "10"), 8);
        addBox("combat.rangedRange", x + 160, y + 398, 120, value("combat.rangedRange", "16"), 8);
        addBox("combat.rangedAccuracy", x + 460, y + 398, 120, value("combat.rangedAccuracy", "60"), 8);
        addBox("combat.rangedMinDelay", x + 160, y + 440, 120, value("combat.rangedMinDelay", "20"), 8);
        addBox("combat.rangedMaxDelay", x + 460, y + 440, 120, value("combat.rangedMaxDelay", "40"), 8);
        addBox("combat.rangedBurst", x + 160, y + 482, 120, value("combat.rangedBurst", "1"), 8);
        addBox("combat.rangedShotCount", x + 460, y + 482, 120, value("combat.rangedShotCount", "1"), 8);
        addSwitchButton(x + 658, y + 482, 150, "Aim Anim", "combat.rangedAimAnimation", button -> toggle("combat.rangedAimAnimation"));
    }

    private void addAiWidgets() {
        int x = 236;
        int y = 92;
        addBox("ai.walkingSpeed", x + 160, y, 120, value("ai.walkingSpeed", "5"), 8);
        addBox("ai.wanderingRange", x + 460, y, 120, value("ai.wanderingRange", "10"), 8);
        addChoiceButton(x + 160, y + 42, 190, choiceLabel("Movement", "ai.movingType", movingChoices()), button -> openChoiceFlyout("Movement", "ai.movingType", movingChoices()));
        addChoiceButton(x + 370, y + 42, 190, choiceLabel("Idle", "ai.standingType", standingChoices()), button -> openChoiceFlyout("Idle", "ai.standingType", standingChoices()));
        addChoiceButton(x + 580, y + 42, 190, choiceLabel("Animation", "ai.animation", animationChoices()), button -> openChoiceFlyout("Animation", "ai.animation", animationChoices()));
        addChoiceButton(x + 160, y + 84, 190, choiceLabel("Enemy", "ai.retaliateType", retaliateChoices()), button -> openChoiceFlyout("Enemy Response", "ai.retaliateType", retaliateChoices()));
        addChoiceButton(x + 370, y + 84, 190, choiceLabel("Doors", "ai.doorInteract", doorChoices()), button -> openChoiceFlyout("Door Interact", "ai.doorInteract", doorChoices()));
        addChoiceButton(x + 580, y + 84, 190, choiceLabel("Shelter", "ai.sheltersFrom", shelterChoices()), button -> openChoiceFlyout("Shelter From", "ai.sheltersFrom", shelterChoices()));
        addSwitchButton(x + 160, y + 152, 160, "Can Swim", "ai.canSwim", button -> toggle("ai.canSwim"));
        addSwitchButton(x + 336, y + 152, 160, "Must See Target", "ai.attackLOS", button -> toggle("ai.attackLOS"));
        addSwitchButton(x + 512, y + 152, 160, "Returns Home", "ai.returnsHome", button -> toggle("ai.returnsHome"));
        addSwitchButton(x + 688, y + 152, 160, "Avoid Water", "ai.avoidsWater", button -> toggle("ai.avoidsWater"));
        addSwitchButton(x + 160, y + 194, 160, "Leap Target", "ai.leapAtTarget", button -> toggle("ai.leapAtTarget"));
        addSwitchButton(x + 336, y + 194, 160, "Attack Invis", "ai.attackInvisible", button -> toggle("ai.attackInvisible"));
        addSwitchButton(x + 512, y + 194, 160, "NPC Interact", "ai.interactWithNPCs", button -> toggle("ai.interactWithNPCs"));
        addSwitchButton(x + 688, y + 194, 160, "Stop Interact", "ai.stopOnInteract", button -> toggle("ai.stopOnInteract"));
        addSwitchButton(x + 160, y + 236, 160, "Can Sprint", "ai.canSprint", button -> toggle("ai.canSprint"));
        addSwitchButton(x + 336, y + 236, 160, "Avoid Sun", "ai.avoidsSun", button -> toggle("ai.avoidsSun"));
    }

    private void addCombatAiWidgets() {
        // Positions are offset by combatAiScroll from combatAiContentTop, which moves down when
        // the taczFire banner is shown.
        combatAiScroll = clamp(combatAiScroll, 0, maxCombatAiScroll());
        int x = 236;
        int y = combatAiContentTop() - combatAiScroll;
        addCombatAiBox("combat.maxHealth", x + 160, y, 120, value("combat.maxHealth", "20"), 8);
        addCombatAiBox("combat.aggroRange", x + 460, y, 120, value("combat.aggroRange", "16"), 8);
        addCombatAiBox("combat.healthRegen", x + 160, y + 42, 120, value("combat.healthRegen", "0"), 8);
        addCombatAiBox("combat.combatRegen", x + 460, y + 42, 120, value("combat.combatRegen", "0"), 8);
        addCombatAiBox("combat.respawnTime", x + 160, y + 84, 120, value("combat.respawnTime", "20"), 8);
        addCombatAiButton("combat.creatureType", x + 460, y + 84, 160, creatureTypeLabel(), button -> openCreatureFlyout());

        addCombatAiButton("combat.immuneToFire", x + 160, y + 126, 150, labelBool("Fire Immune", "combat.immuneToFire"), button -> toggle("combat.immuneToFire"));
        addCombatAiButton("combat.canDrown", x + 326, y + 126, 150, labelBool("Can Drown", "combat.canDrown"), button -> toggle("combat.canDrown"));
        addCombatAiButton("combat.noFallDamage", x + 492, y + 126, 150, labelBool("Fall Damage", "combat.noFallDamage"), button -> toggle("combat.noFallDamage"));
        addCombatAiButton("combat.potionImmune", x + 658, y + 126, 150, labelBool("Potion Immune", "combat.potionImmune"), button -> toggle("combat.potionImmune"));
        addCombatAiButton("combat.burnInSun", x + 160, y + 166, 150, labelBool("Burns In Sun", "combat.burnInSun"), button -> toggle("combat.burnInSun"));
        addCombatAiButton("combat.ignoreCobweb", x + 326, y + 166, 150, labelBool("Cobweb Ignore", "combat.ignoreCobweb"), button -> toggle("combat.ignoreCobweb"));

        // Melee and ranged enable switches default to on; their fields become placeholders when
        // they are off.
        addCombatAiButton("combat.meleeEnabled", x + 658, y + 220, 150, attackEnabledLabel("combat.melee", "Melee", "combat.meleeEnabled"), button -> toggle("combat.meleeEnabled"));
        addCombatAiBox("combat.meleeStrength", x + 160, y + 248, 120, value("combat.meleeStrength", "2"), 8);
        addCombatAiBox("combat.meleeDelay", x + 460, y + 248, 120, value("combat.meleeDelay", "20"), 8);
        addCombatAiBox("combat.meleeRange", x + 160, y + 290, 120, value("combat.meleeRange", "2"), 8);
        addCombatAiBox("combat.meleeKnockback", x + 460, y + 290, 120, value("combat.meleeKnockback", "0"), 8);

        addCombatAiButton("combat.rangedEnabled", x + 658, y + 348, 150, attackEnabledLabel("combat.ranged", "Ranged", "combat.rangedEnabled"), button -> toggle("combat.rangedEnabled"));
        addCombatAiBox("combat.rangedStrength", x + 160, y + 376, 120, value("combat.rangedStrength", "2"), 8);
        addCombatAiBox("combat.rangedSpeed", x + 460, y + 376, 120, value("combat.rangedSpeed", "10"), 8);
        addCombatAiBox("combat.rangedRange", x + 160, y + 418, 120, value("combat.rangedRange", "16"), 8);
        addCombatAiBox("combat.rangedAccuracy", x + 460, y + 418, 120, value("combat.rangedAccuracy", "60"), 8);
        addCombatAiBox("combat.rangedMinDelay", x + 160, y + 460, 120, value("combat.rangedMinDelay", "20"), 8);
        addCombatAiBox("combat.rangedMaxDelay", x + 460, y + 460, 120, value("combat.rangedMaxDelay", "40"), 8);
        addCombatAiBox("combat.rangedBurst", x + 160, y + 502, 120, value("combat.rangedBurst", "1"), 8);
        addCombatAiBox("combat.rangedShotCount", x + 460, y + 502, 120, value("combat.rangedShotCount", "1"), 8);
        addCombatAiButton("combat.rangedAimAnimation", x + 658, y + 502, 150, labelBool("Aim Anim", "combat.rangedAimAnimation"), button -> toggle("combat.rangedAimAnimation"));

        // The AI block starts 606 below the top of the combat block.
        int aiY = y + 606;
        addCombatAiBox("ai.walkingSpeed", x + 160, aiY, 120, value("ai.walkingSpeed", "5"), 8);
        addCombatAiBox("ai.wanderingRange", x + 460, aiY, 120, value("ai.wanderingRange", "10"), 8);
        addCombatAiButton("ai.movingType", x + 160, aiY + 42, 190, choiceLabel("Movement", "ai.movingType", movingChoices()), button -> openChoiceFlyout("Movement", "ai.movingType", movingChoices()));
        addCombatAiButton("ai.standingType", x + 370, aiY + 42, 190, choiceLabel("Idle", "ai.standingType", standingChoices()), button -> openChoiceFlyout("Idle", "ai.standingType", standingChoices()));
        addCombatAiButton("ai.animation", x + 580, aiY + 42, 190, choiceLabel("Animation", "ai.animation", animationChoices()), button -> openChoiceFlyout("Animation", "ai.animation", animationChoices()));
        addCombatAiButton("ai.retaliateType", x + 160, aiY + 84, 190, choiceLabel("Enemy", "ai.retaliateType", retaliateChoices()), button -> openChoiceFlyout("Enemy Response", "ai.retaliateType", retaliateChoices()));
        addCombatAiButton("ai.doorInteract", x + 370, aiY + 84, 190, choiceLabel("Doors", "ai.doorInteract", doorChoices()), button -> openChoiceFlyout("Door Interact", "ai.doorInteract", doorChoices()));
        addCombatAiButton("ai.sheltersFrom", x + 580, aiY + 84, 190, choiceLabel("Shelter", "ai.sheltersFrom", shelterChoices()), button -> openChoiceFlyout("Shelter From", "ai.sheltersFrom", shelterChoices()));
        addCombatAiButton("ai.canSwim", x + 160, aiY + 152, 160, labelBool("Can Swim", "ai.canSwim"), button -> toggle("ai.canSwim"));
        addCombatAiButton("ai.attackLOS", x + 336, aiY + 152, 160, labelBool("Must See Target", "ai.attackLOS"), button -> toggle("ai.attackLOS"));
        addCombatAiButton("ai.returnsHome", x + 512, aiY + 152, 160, labelBool("Returns Home", "ai.returnsHome"), button -> toggle("ai.returnsHome"));
        addCombatAiButton("ai.avoidsWater", x + 688, aiY + 152, 160, labelBool("Avoid Water", "ai.avoidsWater"), button -> toggle("ai.avoidsWater"));
        addCombatAiButton("ai.leapAtTarget", x + 160, aiY + 194, 160, labelBool("Leap Target", "ai.leapAtTarget"), button -> toggle("ai.leapAtTarget"));
        addCombatAiButton("ai.attackInvisible", x + 336, aiY + 194, 160, labelBool("Attack Invis", "ai.attackInvisible"), button -> toggle("ai.attackInvisible"));
        addCombatAiButton("ai.interactWithNPCs", x + 512, aiY + 194, 160, labelBool("NPC Interact", "ai.interactWithNPCs"), button -> toggle("ai.interactWithNPCs"));
        addCombatAiButton("ai.stopOnInteract", x + 688, aiY + 194, 160, labelBool("Stop Interact", "ai.stopOnInteract"), button -> toggle("ai.stopOnInteract"));
        addCombatAiButton("ai.canSprint", x + 160, aiY + 236, 160, labelBool("Can Sprint", "ai.canSprint"), button -> toggle("ai.canSprint"));
        addCombatAiButton("ai.avoidsSun", x + 336, aiY + 236, 160, labelBool("Avoid Sun", "ai.avoidsSun"), button -> toggle("ai.avoidsSun"));
    }

    private EditBox addCombatAiBox(String key, int x, int y, int width, String value, int maxLength) {
        if (!combatAiWidgetVisible(y, 20)) {
            return null;
        }
        // Checks run in order: the taczFire override, a disabled attack mode, then delays driven
        // by attack sync. Each shows the current value as a placeholder instead of a box.
        if (isTaczOverridden(key)) {
            disabledControls.add(new DisabledControl(x, y, Math.max(24, width), 20, value == null ? "" : value, true));
            return null;
        }
        if (attackModeDisabled(key)) {
            disabledControls.add(new DisabledControl(x, y, Math.max(24, width), 20, value == null ? "" : value, false));
            return null;
        }
        if (attackTimelineManagesDelay(key)) {
            NpcAnimationBinding attack = modelSettings().behavior("attack");
            // Shows the attack sync duration in ticks, 20 when no timing exists, in place of the
            // delay.
            int duration = attack != null && attack.attackTiming != null ? attack.attackTiming.durationTicks : 20;
            String managedValue = modelText("model.attack_managed_delay", "Attack sync") + ": " + duration + "t";
            disabledControls.add(new DisabledControl(x, y, Math.max(24, width), 20, managedValue, true));
            return null;
        }
        return addBox(key, x, y, width, value, maxLength);
    }

    private Button addCombatAiButton(String key, int x, int y, int width, String label, Button.OnPress press) {
        if (!combatAiWidgetVisible(y, 20)) {
            return null;
        }
        if (isTaczOverridden(key) || attackModeDisabled(key)) {
            disabledControls.add(new DisabledControl(x, y, Math.max(24, width), 20, label, isTaczOverridden(key)));
            return null;
        }
        // Choice keys are drawn as choice buttons; the rest are switches whose state defaults to
        // true for keys ending in Enabled and false otherwise.
        boolean choice = Set.of("combat.creatureType", "ai.movingType", "ai.standingType", "ai.animation", "ai.retaliateType", "ai.doorInteract", "ai.sheltersFrom").contains(key);
        return addRoleButton(x, y, width, label, choice ? EditorFormStyle.Role.CHOICE : EditorFormStyle.Role.SWITCH, choice ? false : boolValue(key, key.endsWith("Enabled")), press);
    }

    private boolean attackModeDisabled(String key) {
        // Enable switches are never disabled. Melee and ranged fields are disabled when their
        // enable flag is false, which defaults to true.
        if (key == null || key.endsWith("Enabled")) {
            return false;
        }
        if (key.startsWith("combat.melee")) {
            return !boolValue("combat.meleeEnabled", true);
        }
        return key.startsWith("combat.ranged") && !boolValue("combat.rangedEnabled", true);
    }

    private boolean attackTimelineManagesDelay(String key) {
        // Only the melee delay and the ranged min and max delays are replaced while attack sync is
        // on.
        if (!"combat.meleeDelay".equals(key)
                && !"combat.rangedMinDelay".equals(key)
                && !"combat.rangedMaxDelay".equals(key)) {
            return false;
        }
        NpcAnimationBinding attack = modelSettings().behavior("attack");
        return attack != null && attack.attackTiming != null && attack.attackTiming.enabled;
    }

    private boolean combatAiWidgetVisible(int y, int height) {
        return true;
    }

    private boolean taczFireManaged() {
        return boolValue("taczFire.managed", false);
    }

    private boolean editorCustomizationLocked() {
        // Any of three flags locks customization: editorLocked, taczFire.managed or
        // ctfNpc.managed.
        return boolValue("editorLocked", false) || taczFireManaged() || boolValue("ctfNpc.managed", false);
    }

    private String editorCustomizationLockMessage() {
        // Takes the first non-blank of the explicit lock message, the taczFire message, the ctfNpc
        // message and a fixed default.
        return firstNonBlank(
                value("editorLockMessage", ""),
                text(section("taczFire"), "message", ""),
                text(section("ctfNpc"), "message", ""),
                "This NPC is managed by another system. Delete remains available."
        );
    }

    private boolean isTaczOverridden(String key) {
        if (!taczFireManaged() || key == null) {
            return false;
        }
        // With taczFire managing, every ai., combat.melee and combat.ranged key is overridden,
        // including the enable switches.
        return key.startsWith("ai.")
                || key.startsWith("combat.melee")
                || key.startsWith("combat.ranged");
    }

    private int combatAiContentTop() {
        // Content starts lower while the taczFire banner, drawn from y 94 to 118, is shown.
        return taczFireManaged() ? 156 : 118;
    }

    private int combatAiContentHeight() {
        return 900;
    }

    private int combatAiViewportTop() {
        return 92;
    }

    private int combatAiViewportBottom() {
        return editorHeight() - 58;
    }

    private int maxCombatAiScroll() {
        return 0;
    }

    private void addInventoryWidgets() {
        int x = 236;
        int y = 92;
        int previewX = editorWidth() - 326;
        // The header wraps into two rows when previewX is under 1246, that is an editor width
        // under 1572, moving Loot mode and Drop table below the EXP boxes.
        boolean wrapHeader = wrapInventoryHeader(previewX);
        int actionY = wrapHeader ? y + 42 : y;
        int lootX = wrapHeader ? x + 120 : x + 640;
        int dropX = wrapHeader ? x + 300 : x + 830;
        addBox("inventory.minExp", x + 120, y, 96, value("inventory.minExp", "0"), 8);
        addBox("inventory.maxExp", x + 390, y, 96, value("inventory.maxExp", "0"), 8);
        addChoiceButton(lootX, actionY, 160, lootModeLabel(), button -> openLootModeFlyout());
        addButton(dropX, actionY, 150, LorvifenGameEditorText.translate("lorvifen.editor.ui.drop_table_0812b2"), button -> {
            syncFields();
            // Drops are edited on a separate list screen; its result replaces inventory.drops and
            // rebuilds this screen.
            EditorGuiScaleGuard.openUnscaledScreen(new NpcBasicListEditorScreen(
                    this,
                    NpcBasicListEditorScreen.Kind.DROPS,
                    ensureArray(section("inventory"), "drops", 0),
                    new JsonArray(),
                    rows -> {
                        section("inventory").add("drops", rows);
                        init();
                    }
            ));
        });
        addPreviewControlWidgets(previewX, 122);
    }

    private boolean wrapInventoryHeader(int previewX) {
        return previewX < 1246;
    }

    private int inventoryEquipmentSlotY(int baseY) {
        // Equipment slots sit 128 below the base when the header wraps and 86 otherwise; player
        // slots sit 122 below them.
        return baseY + (wrapInventoryHeader(editorWidth() - 326) ? 128 : 86);
    }

    private int inventoryPlayerSlotY(int baseY) {
        return inventoryEquipmentSlotY(baseY) + 122;
    }

    private void addPreviewControlWidgets(int previewX, int previewY) {
        // Preview size is a draft value; Apply clamps it and stores it, and Follow toggles cursor
        // tracking.
        addBox("display.previewSize", previewX + 16, previewY + 34, 54, value("display.previewSize", Integer.toString(80)), 4);
        addButton(previewX + 78, previewY + 34, 60, "Apply", button -> applyPreviewScale());
        addRoleButton(previewX + 148, previewY + 34, 84, basicText("Follow"), EditorFormStyle.Role.SWITCH, previewFollowCursor, button -> {
            syncFields();
            previewFollowCursor = !previewFollowCursor;
            init();
        });
    }

    private void save() {
        // Box text is synced first so the snapshot sent includes typed values.
        syncFields();
        if (data == null) {
            status = "No NPC data loaded.";
            return;
        }
        if (editorCustomizationLocked()) {
            status = editorCustomizationLockMessage();
            return;
        }
        status = "Saving NPC basic data...";
        String saveSnapshot = dataSnapshot();
        LorvifenGameEditorNetwork.saveNpcBasic(entityId, saveSnapshot);
        // The sent snapshot becomes the saved one at once, so the screen counts as saved before
        // the server replies.
        savedSnapshot = saveSnapshot;
    }

    private void saveAndLeave() {
        syncFields();
        if (data == null) {
            status = "No NPC data loaded.";
            return;
        }
        if (editorCustomizationLocked()) {
            status = editorCustomizationLockMessage();
            return;
        }
        // The actual close happens in receiveNpcBasicData once the server echoes the save.
        closeAfterSavePending = true;
        closeConfirmOpen = false;
        status = modelText("close.saving", "Saving before close...");
        save();
    }

    private void deleteNpc() {
        // Delete only opens the confirm dialog; confirmDeleteNpc sends the action.
        if (entityId < 0) {
            status = "No NPC target.";
            return;
        }
        syncFields();
        deleteConfirmOpen = true;
        activeHelpStep = -1;
    }

    private void confirmDeleteNpc() {
        if (entityId < 0) {
            status = "No NPC target.";
            deleteConfirmOpen = false;
            return;
        }
        // The delete is sent without acknowledgement and the screen closes to the game at once.
        LorvifenGameEditorNetwork.editorAction("npc_basic", entityId, "delete", "{}");
        status = "NPC delete sent.";
        deleteConfirmOpen = false;
        Minecraft.getInstance().gui.setScreen(null);
    }

    private void applyPreviewScale() {
        syncFields();
        String raw = value("display.previewSize", "").trim();
        // Blank or unparsable text means 80, and the result is clamped to 24..140, so 200 becomes
        // 140 and abc becomes 80.
        int scale = clamp(raw.isBlank() ? 80 : parseInt(raw, 80), 24, 140);
        set("display.previewSize", Integer.toString(scale));
        status = "Preview scale applied: " + scale;
        init();
    }

    private void syncFields() {
        if (data == null) {
            return;
        }
        boolean modelChanged = false;
        // Tint accepts hex text, ranged accuracy is clamped to 1..100, and drop chances and global
        // faction fields go to their own writers.
        for (Map.Entry<String, EditBox> entry : boxes.entrySet()) {
            String raw = entry.getValue().getValue();
            String key = entry.getKey();
            if (!fieldSyncState.shouldSynchronize(key, raw)) {
                continue;
            }
            // Records whether any model renderer field was written in this pass.
            modelChanged |= key.startsWith("display.modelRenderer.");
            if ("display.tint".equals(key)) {
                setInt(key, parseColor(raw, intValue(key, 0xFFFFFF)));
            } else if ("combat.rangedAccuracy".equals(key)) {
                setInt(key, clamp(parseInt(raw, intValue(key, 60)), 1, 100));
            } else if (key.startsWith("inventory.dropChance.")) {
                setDropChance(parseTrailingIndex(key), raw);
            } else if (key.startsWith("globalFaction.")) {
                syncGlobalFactionField(key, raw);
            } else {
                setFieldValue(key, raw);
            }
        }
        // After raw box writes the renderer section is normalized through NpcModelSettings and
        // marked explicit.
        if (modelChanged) {
            section("display").add("modelRenderer", modelSettings().toJson());
            section("display").addProperty("modelRendererExplicit", true);
        }
    }

    private void setFieldValue(String path, String raw) {
        // Keeps the stored JSON type: a number stays a number when the text parses, a boolean
        // stays boolean for true or false, and anything else is stored as trimmed text. With 20
        // stored, "25.5" stores 25.5 and "abc" stores a string.
        JsonElement current = element(path);
        String clean = raw == null ? "" : raw.trim();
        if (current != null && current.isJsonPrimitive()) {
            if (current.getAsJsonPrimitive().isNumber()) {
                try {
                    // BigDecimal keeps the typed digits exactly instead of going through a binary
                    // float.
                    setNumber(path, new BigDecimal(clean));
                    return;
                } catch (NumberFormatException ignored) {
                    // Not a number: stored as text below.
                }
            } else if (current.getAsJsonPrimitive().isBoolean() && ("true".equalsIgnoreCase(clean) || "false".equalsIgnoreCase(clean))) {
                setBool(path, Boolean.parseBoolean(clean));
                return;
            }
        }
        set(path, clean);
    }

    private JsonObject section(String name) {
        // Creates the draft when absent, and replaces a missing or non-object section with a new
        // empty object stored in the draft.
        if (data == null) {
            data = new JsonObject();
        }
        JsonElement element = data.get(name);
        if (element != null && element.isJsonObject()) {
            return element.getAsJsonObject();
        }
        JsonObject object = new JsonObject();
        data.add(name, object);
        return object;
    }

    private void normalizeDisplayDefaults(String previousPreviewSize) {
        JsonObject display = section("display");
        // Preview size priority: the local value kept across reloads, then the stored value, then
        // 80.
        String previewSize = previousPreviewSize != null && !previousPreviewSize.isBlank()
                ? previousPreviewSize
                : text(display, "previewSize", "");
        if (previewSize == null || previewSize.isBlank()) {
            previewSize = Integer.toString(80);
        }
        display.addProperty("previewSize", previewSize);
        int showName = intFrom(display, "showName", 0);
        // showName is clamped to 0..2, the three nameplate choices.
        display.addProperty("showName", clamp(showName, 0, 2));
        JsonElement renderElement = display.get("renderVisibility");
        JsonObject renderVisibility = renderElement != null && renderElement.isJsonObject()
                ? renderElement.getAsJsonObject()
                : new JsonObject();
        display.add("renderVisibility", renderVisibility);
        // Mode defaults from the legacy availability.daytime clamped to 0..2, and the result is
        // clamped to 0..3, the four render visibility choices.
        int legacyMode = 0;
        JsonElement availabilityElement = display.get("availability");
        if (availabilityElement != null && availabilityElement.isJsonObject()) {
            legacyMode = clamp(intFrom(availabilityElement.getAsJsonObject(), "daytime", 0), 0, 2);
        }
        renderVisibility.addProperty("mode", clamp(intFrom(renderVisibility, "mode", legacyMode), 0, 3));
        // inverted defaults to true only when the legacy display.visible is 1.
        renderVisibility.addProperty("inverted", boolFrom(renderVisibility, "inverted", intFrom(display, "visible", 0) == 1));
        JsonElement conditionElement = renderVisibility.get("conditionGroup");
        renderVisibility.add("conditionGroup", DialogueConditionGroup.normalizeCopy(conditionElement != null && conditionElement.isJsonObject()
                ? conditionElement.getAsJsonObject()
                : null));
        normalizeHitboxDefaults(display);
    }

    private void normalizeHitboxDefaults(JsonObject display) {
        if (display == null) {
            return;
        }
        // The hitbox is always a box: polygon and sweep points are removed and the shape forced.
        display.addProperty("hitboxShape", "box");
        display.remove("hitboxSweepPoints");
        display.remove("hitboxPolygonPoints");
        float defaultWidth = defaultHitboxWidth();
        float defaultHeight = defaultHitboxHeight();
        float defaultDepth = defaultHitboxDepth(defaultWidth);
        if (!display.has("hitboxWidth")) {
            display.addProperty("hitboxWidth", formatHitboxFloat(defaultWidth));
        }
        if (!display.has("hitboxHeight")) {
            display.addProperty("hitboxHeight", formatHitboxFloat(defaultHeight));
        }
        // Eye height default and Y offset use the stored height clamped to 0.05..8, or the default
        // height when unreadable.
        float boxHeight = defaultHeight;
        try {
            boxHeight = clampFloat(display.get("hitboxHeight").getAsFloat(), 0.05F, 8.0F);
        } catch (RuntimeException ignored) {
            // Unreadable height: keep the default height.
        }
        if (!display.has("hitboxDepth")) {
            display.addProperty("hitboxDepth", formatHitboxFloat(defaultDepth));
        }
        if (!display.has("hitboxEyeHeight")) {
            display.addProperty("hitboxEyeHeight", formatHitboxFloat(defaultHitboxEyeHeight(boxHeight)));
        }
        // Offsets are always reset: X and Z to 0 and Y to half the height, so a 1.80 box gets
        // offsetY 0.90 and sits on the ground; its eye height defaults to 1.53.
        display.addProperty("hitboxOffsetX", "0.00");
        display.addProperty("hitboxOffsetY", formatHitboxFloat(boxHeight * 0.5F));
        display.addProperty("hitboxOffsetZ", "0.00");
    }

    private float hitboxWidth() {
        return hitboxFloat("hitboxWidth", defaultHitboxWidth(), 0.05F, 6.0F);
    }

    private float hitboxHeight() {
        return hitboxFloat("hitboxHeight", defaultHitboxHeight(), 0.05F, 8.0F);
    }

    private float hitboxDepth() {
        return hitboxFloat("hitboxDepth", defaultHitboxDepth(hitboxWidth()), 0.05F, 6.0F);
    }

    private float hitboxEyeHeight() {
        return hitboxFloat("hitboxEyeHeight", defaultHitboxEyeHeight(hitboxHeight()), 0.0F, 8.0F);
    }

    private float hitboxOffsetX() {
        return hitboxFloat("hitboxOffsetX", 0.0F, -3.0F, 3.0F);
    }

    private float hitboxOffsetY() {
        // This fallback is used only when the stored text is unreadable; normally normalization
        // has stored half the height.
        return hitboxFloat("hitboxOffsetY", Math.max(0.55F, hitboxHeight() * 0.52F), -1.0F, 8.0F);
    }

    private float hitboxOffsetZ() {
        return hitboxFloat("hitboxOffsetZ", 0.0F, -3.0F, 3.0F);
    }

    private float hitboxFloat(String key, float fallback, float min, float max) {
        // Reads the value as text, so both stored strings like "0.60" and numbers parse; NaN and
        // infinite values become the fallback before clamping.
        float value = parseFloat(value("display." + key, ""), fallback);
        if (!Float.isFinite(value)) {
            value = fallback;
        }
        return clampFloat(value, min, max);
    }

    private float defaultHitboxWidth() {
        // Scale is size / 5 with size at least 1; state 1 is small, 2 large, any other normal.
        // Size 10 normal gives width 1.2 and height 3.6.
        float scale = Math.max(1, intValue("display.size", 5)) / 5.0F;
        int state = intValue("display.hitboxState", 0);
        if (state == 1) {
            return 0.22F * scale;
        }
        if (state == 2) {
            return 1.1F * scale;
        }
        return 0.6F * scale;
    }

    private float defaultHitboxHeight() {
        float scale = Math.max(1, intValue("display.size", 5)) / 5.0F;
        int state = intValue("display.hitboxState", 0);
        if (state == 1) {
            return 0.7F * scale;
        }
        if (state == 2) {
            return 2.4F * scale;
        }
        return 1.8F * scale;
    }

    private float defaultHitboxDepth(float width) {
        // Depth defaults to the width, never under 0.05.
        return Math.max(0.05F, width);
    }

    private float defaultHitboxEyeHeight(float height) {
        // Eye height defaults to 85% of the height, clamped to 0..8, so 1.8 gives 1.53.
        return clampFloat(height * 0.85F, 0.0F, 8.0F);
    }

    private void resetHitboxBox() {
        syncFields();
        JsonObject display = section("display");
        display.addProperty("hitboxWidth", formatHitboxFloat(defaultHitboxWidth()));
        float height = defaultHitboxHeight();
        display.addProperty("hitboxHeight", formatHitboxFloat(height));
        // Depth follows the default width, not the stored width.
        display.addProperty("hitboxDepth", formatHitboxFloat(defaultHitboxDepth(defaultHitboxWidth())));
        display.addProperty("hitboxEyeHeight", formatHitboxFloat(defaultHitboxEyeHeight(height)));
        display.addProperty("hitboxOffsetX", "0.00");
        display.addProperty("hitboxOffsetY", formatHitboxFloat(height * 0.5F));
        display.addProperty("hitboxOffsetZ", "0.00");
        status = "Hitbox box values reset.";
        init();
    }

    private JsonArray array(JsonObject object, String key) {
        // A missing or non-array value yields a detached new array; callers that need it stored
        // use ensureArray.
        JsonElement element = object == null ? null : object.get(key);
        return element != null && element.isJsonArray() ? element.getAsJsonArray() : new JsonArray();
    }

    private JsonArray ensureArray(JsonObject object, String key, int size) {
        JsonArray array = array(object, key);
        // Pads with empty objects up to size and stores the array back, so armor always has four
        // entries.
        while (array.size() < size) {
            array.add(new JsonObject());
        }
        object.add(key, array);
        return array;
    }

    private String value(String path, String fallback) {
        JsonElement element = element(path);
        if (element == null || element.isJsonNull()) {
            return fallback;
        }
        try {
            // Values that cannot be read as a string fall back.
            return element.getAsString();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private JsonElement element(String path) {
        if (data == null || path == null || path.isBlank()) {
            return null;
        }
        JsonElement current = data;
        // Walks the dotted path; any missing part or non-object parent gives null.
        for (String part : path.split("\\.")) {
            if (current == null || !current.isJsonObject()) {
                return null;
            }
            current = current.getAsJsonObject().get(part);
        }
        return current;
    }

    private boolean previewValueChanged(String path) {
        JsonElement current = elementAt(data, path);
        JsonElement baseline = elementAt(previewBaselineData, path);
        // Deep equality against the baseline; a value missing from both counts as unchanged, so
        // the preview sees only edits.
        return current == null ? baseline != null : !current.equals(baseline);
    }

    private boolean previewSectionChanged(String name) {
        JsonElement current = data == null ? null : data.get(name);
        JsonElement baseline = previewBaselineData == null ? null : previewBaselineData.get(name);
        return current == null ? baseline != null : !current.equals(baseline);
    }

    private static JsonElement elementAt(JsonObject root, String path) {
        if (root == null || path == null || path.isBlank()) {
            return null;
        }
        String[] parts = path.split("\\.");
        JsonElement current = root;
        for (String part : parts) {
            if (current == null || !current.isJsonObject()) {
                return null;
            }
            current = current.getAsJsonObject().get(part);
        }
        return current;
    }

    private void set(String path, String value) {
        String[] parts = path == null ? new String[0] : path.split("\\.");
        JsonObject parent = pathParent(parts);
        if (parent == null) {
            return;
        }
        // The last path part becomes a property of the parent; the value is trimmed and null
        // stored as empty.
        parent.addProperty(parts[parts.length - 1], value == null ? "" : value.trim());
    }

    private void setBool(String path, boolean value) {
        String[] parts = path == null ? new String[0] : path.split("\\.");
        JsonObject parent = pathParent(parts);
        if (parent != null) {
            parent.addProperty(parts[parts.length - 1], value);
        }
    }

    private void setInt(String path, int value) {
        String[] parts = path == null ? new String[0] : path.split("\\.");
        JsonObject parent = pathParent(parts);
        if (parent != null) {
            parent.addProperty(parts[parts.length - 1], value);
        }
    }

    private void setNumber(String path, Number value) {
        String[] parts = path == null ? new String[0] : path.split("\\.");
        JsonObject parent = pathParent(parts);
        if (parent != null) {
            parent.addProperty(parts[parts.length - 1], value);
        }
    }

    private JsonObject pathParent(String[] parts) {
        // Needs a section and a key, so single-part paths give null and the setters ignore them.
        // Missing or non-object middle parts are replaced by new objects, so
        // display.renderVisibility.mode creates renderVisibility when absent.
        if (parts == null || parts.length < 2) {
            return null;
        }
        JsonObject current = section(parts[0]);
        for (int index = 1; index < parts.length - 1; index++) {
            JsonElement child = current.get(parts[index]);
            if (child != null && child.isJsonObject()) {
                current = child.getAsJsonObject();
            } else {
                JsonObject nested = new JsonObject();
                current.add(parts[index], nested);
                current = nested;
            }
        }
        return current;
    }

    private int intValue(String path, int fallback) {
        JsonElement element = element(path);
        if (element == null || element.isJsonNull()) {
            return fallback;
        }
        try {
            // Numbers are read directly, then text is parsed after trimming, so " 42 " gives 42,
            // while "4.5" as text gives the fallback.
            return element.getAsInt();
        } catch (RuntimeException ignored) {
        }
        try {
            return Integer.parseInt(element.getAsString().trim());
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static int parseInt(String value, int fallback) {
        try {
            return Integer.parseInt(value == null ? "" : value.trim());
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static float parseFloat(String value, float fallback) {
        try {
            return Float.parseFloat(value == null ? "" : value.trim());
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static String formatHitboxFloat(float value) {
        // Two decimals with Locale.ROOT, so 0.6 is always "0.60" with a dot whatever the user's
        // locale.
        return String.format(Locale.ROOT, "%.2f", value);
    }

    private boolean boolValue(String path, boolean fallback) {
        JsonElement element = element(path);
        if (element == null || element.isJsonNull()) {
            return fallback;
        }
        try {
            // If the element cannot be read as a boolean, its string form counts as true for 1,
            // true or on.
            return element.getAsBoolean();
        } catch (RuntimeException ignored) {
        }
        String value = value(path, Boolean.toString(fallback));
        return "1".equals(value) || "true".equalsIgnoreCase(value) || "on".equalsIgnoreCase(value);
    }

    private void toggle(String path) {
        syncFields();
        // A missing value counts as false, so the first toggle stores true.
        setBool(path, !boolValue(path, false));
        init();
    }

    private void cycleInt(String path, int min, int max) {
        syncFields();
        int next = intValue(path, min) + 1;
        if (next > max) {
            next = min;
        }
        setInt(path, next);
        init();
    }

    private String labelBool(String label, String path) {
        return basicText(label);
    }

    private String attackEnabledLabel(String key, String fallback, String path) {
        return modelText(key, fallback);
    }

    private String labelInt(String label, String path) {
        return basicText(label) + ": " + intValue(path, 0);
    }

    private String factionLabel() {
        JsonObject faction = section("faction");
        String name = text(faction, "name", "Unknown");
        int id = intValue("faction.id", 0);
        return "Faction: " + name + " (#" + id + ")";
    }

    private String deathFactionLabel() {
        int id = intValue("faction.deathFactionId", intValue("faction.id", 0));
        JsonObject match = factionOption(id);
        String name = text(match, "name", "#" + id);
        return "Death target: " + name;
    }

    private JsonArray deathRules() {
        JsonObject faction = section("faction");
        // An existing array is returned as is; otherwise legacy single-rule fields migrate into a
        // new stored array.
        JsonElement existing = faction.get("deathRules");
        if (existing != null && existing.isJsonArray()) {
            return existing.getAsJsonArray();
        }
        JsonArray rules = new JsonArray();
        // Legacy deathPoints becomes a decrease rule with the absolute value, so -5 gives op
        // decrease and points 5, targeting deathFactionId or else the NPC's faction.
        if (boolValue("faction.deathPointsEnabled", false)) {
            JsonObject rule = new JsonObject();
            rule.addProperty("factionId", intValue("faction.deathFactionId", intValue("faction.id", 0)));
            rule.addProperty("op", "decrease");
            rule.addProperty("points", Math.abs(intValue("faction.deathPoints", 0)));
            rules.add(rule);
        }
        // The array is stored even when empty, so later calls return this same instance.
        faction.add("deathRules", rules);
        return rules;
    }

    private JsonObject deathRule(int index) {
        JsonArray rules = deathRules();
        // Out-of-range indexes give a detached empty object, so writes to it are lost.
        if (index >= 0 && index < rules.size() && rules.get(index).isJsonObject()) {
            return rules.get(index).getAsJsonObject();
        }
        return new JsonObject();
    }

    private void openDeathRules() {
        syncFields();
        // Rules are edited on a list screen with the faction options; its result replaces
        // deathRules and rebuilds.
        EditorGuiScaleGuard.openUnscaledScreen(new NpcBasicListEditorScreen(
                this,
                NpcBasicListEditorScreen.Kind.DEATH,
                deathRules(),
                array(section("faction"), "options"),
                rows -> {
                    section("faction").add("deathRules", rows);
                    init();
                }));
    }

    private void addDeathRule() {
        syncFields();
        JsonObject rule = new JsonObject();
        rule.addProperty("factionId", intValue("faction.id", 0));
        rule.addProperty("op", "increase");
        rule.addProperty("points", 1);
        JsonArray rules = deathRules();
        rules.add(rule);
        deathRuleEditingIndex = rules.size() - 1;
        // Scroll jumps so the new last rule is visible.
        deathRulesScroll = Math.max(0, rules.size() - deathRulesVisibleRows(deathRulesModalHeight()));
        status = "On death faction rule added.";
    }

    private void deleteDeathRule(int index) {
        syncFields();
        JsonArray rules = deathRules();
        if (index < 0 || index >= rules.size()) {
            return;
        }
        rules.remove(index);
        // Keeps the editing index on the same rule: cleared if that rule was removed, shifted down
        // if it came after.
        if (deathRuleEditingIndex == index) {
            deathRuleEditingIndex = -1;
        } else if (deathRuleEditingIndex > index) {
            deathRuleEditingIndex--;
        }
        deathRulesScroll = clamp(
                deathRulesScroll,
                0,
                Math.max(0, rules.size() - deathRulesVisibleRows(deathRulesModalHeight())));
        status = "On death faction rule deleted.";
    }

    private void cycleDeathRuleOp(int index) {
        syncFields();
        JsonObject rule = deathRule(index);
        String op = deathRuleOp(rule);
        // Cycles increase, decrease, set and back to increase.
        String next = "increase".equals(op) ? "decrease" : "decrease".equals(op) ? "set" : "increase";
        rule.addProperty("op", next);
    }

    private void openDeathRuleFactionFlyout(int index) {
        syncFields();
        JsonArray options = array(section("faction"), "options");
        List<FlyoutRow> rows = new ArrayList<>();
        for (EditorValueProvider.FactionEntry entry : EditorValueProvider.factionEntries(options)) {
            int id = entry.id();
            String name = entry.name();
            rows.add(new FlyoutRow(name, "#" + id, () -> {
                JsonObject rule = deathRule(index);
                rule.addProperty("factionId", id);
                flyout = null;
                init();
            }));
        }
        if (rows.isEmpty()) {
            status = "No CustomNPCs faction list found.";
            return;
        }
        openFlyout("On Death Faction", rows, true);
    }

    private String deathRuleFactionLabel(JsonObject rule) {
        int id = intFrom(rule, "factionId", intValue("faction.id", 0));
        JsonObject match = factionOption(id);
        String name = text(match, "name", "Faction " + id);
        return name + " (#" + id + ")";
    }

    private String deathRuleOp(JsonObject rule) {
        String op = text(rule, "op", "increase").trim().toLowerCase(Locale.ROOT);
        if ("set".equals(op)) {
            return "set";
        }
        // take, remove and subtract are read as decrease; unknown values as increase.
        if ("decrease".equals(op) || "take".equals(op) || "remove".equals(op) || "subtract".equals(op)) {
            return "decrease";
        }
        return "increase";
    }

    private String deathRuleOpLabel(JsonObject rule) {
        String op = deathRuleOp(rule);
        if ("set".equals(op)) {
            return "Set";
        }
        return "decrease".equals(op) ? "Decrease" : "Increase";
    }

    private String deathRulePointsValue(int index) {
        JsonObject rule = deathRule(index);
        return text(rule, "points", "0");
    }

    private void setDeathRulePoints(int index, String value) {
        JsonObject rule = deathRule(index);
        String clean = value == null ? "" : value.trim();
        // Blank and a lone minus are stored as text so typing a negative value can continue.
        if (clean.isBlank() || "-".equals(clean)) {
            rule.addProperty("points", clean);
            return;
        }
        // Other text is stored as an int, keeping the previous points when it does not parse.
        rule.addProperty("points", parseInt(clean, intFrom(rule, "points", 0)));
    }

    private JsonObject factionOption(int id) {
        JsonArray options = array(section("faction"), "options");
        // Returns the option's own object when the id matches, else a detached empty object.
        for (EditorValueProvider.FactionEntry entry : EditorValueProvider.factionEntries(options)) {
            if (entry.id() == id) {
                return entry.source();
            }
        }
        return new JsonObject();
    }

    private JsonArray globalFactions() {
        JsonObject faction = section("faction");
        JsonArray global = array(faction, "globalFactions");
        // An empty global list is seeded with a deep copy of the faction options, and the list is
        // always stored back so the returned array is the stored one.
        if (global.size() == 0) {
            JsonArray options = array(faction, "options");
            if (options.size() > 0) {
                global = options.deepCopy();
                faction.add("globalFactions", global);
            }
        }
        faction.add("globalFactions", global);
        return global;
    }

    private List<Integer> visibleGlobalFactionIndexes() {
        JsonArray factions = globalFactions();
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < factions.size(); i++) {
            JsonElement element = factions.get(i);
            // Rows marked delete are hidden; the returned indexes point into the full array.
            if (element != null && element.isJsonObject() && !boolFrom(element.getAsJsonObject(), "delete", false)) {
                indexes.add(i);
            }
        }
        return indexes;
    }

    private void syncGlobalFactionIndex() {
        List<Integer> indexes = visibleGlobalFactionIndexes();
        // Keeps the selection within the visible rows, at 0 when there are none.
        globalFactionIndex = clamp(globalFactionIndex, 0, Math.max(0, indexes.size() - 1));
    }

    private JsonObject selectedGlobalFaction() {
        List<Integer> indexes = visibleGlobalFactionIndexes();
        if (indexes.isEmpty()) {
            return null;
        }
        globalFactionIndex = clamp(globalFactionIndex, 0, indexes.size() - 1);
        JsonElement element = globalFactions().get(indexes.get(globalFactionIndex));
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    private void addGlobalFactionDraft() {
        syncFields();
        JsonArray factions = globalFactions();
        int next = 1;
        String name;
        do {
            // Picks the first free name among new_faction_1, new_faction_2 and so on, compared
            // case-insensitively.
            name = "new_faction_" + next++;
        } while (globalFactionNameExists(name));
        JsonObject entry = new JsonObject();
        // id -1 marks a draft the server has not created yet; color 16777215 equals 0xFFFFFF.
        entry.addProperty("id", -1);
        entry.addProperty("name", name);
        entry.addProperty("color", 16777215);
        entry.addProperty("defaultPoints", 0);
        entry.addProperty("neutralPoints", 0);
        entry.addProperty("friendlyPoints", 0);
        entry.addProperty("hidden", false);
        entry.addProperty("attackedByMobs", false);
        entry.add("hostileIds", new JsonArray());
        factions.add(entry);
        // The new row is last, so the last visible index selects it.
        globalFactionIndex = visibleGlobalFactionIndexes().size() - 1;
        status = "New global faction draft added. Save applies it to CustomNPCs.";
        init();
    }

    private boolean globalFactionNameExists(String name) {
        for (JsonElement element : globalFactions())
            if (element != null && element.isJsonObject() && name.equalsIgnoreCase(text(element.getAsJsonObject(), "name", "")))
                return true;
        return false;
    }

    private void deleteCheckedGlobalFactions() {
        syncFields();
        JsonArray factions = globalFactions();
        // Walks backwards so removing a row does not shift rows still to be visited. Drafts with a
        // negative id are removed outright; saved factions are flagged delete for the server.
        for (int i = factions.size() - 1; i >= 0; i--) {
            if (checkedGlobalFactions.contains(factions.get(i))) {
                JsonObject row = factions.get(i).getAsJsonObject();
                if (intFrom(row, "id", -1) < 0) factions.remove(i);
                else row.addProperty("delete", true);
            }
        }
        checkedGlobalFactions.clear();
        syncGlobalFactionIndex();
        init();
    }

    private void deleteSelectedGlobalFaction() {
        syncFields();
        JsonObject selected = selectedGlobalFaction();
        if (selected == null) return;
        int id = intFrom(selected, "id", -1);
        if (id < 0) {
            JsonArray factions = globalFactions();
            List<Integer> indexes = visibleGlobalFactionIndexes();
            if (!indexes.isEmpty()) factions.remove(indexes.get(globalFactionIndex).intValue());
        } else selected.addProperty("delete", true);
        globalFactionIndex = clamp(globalFactionIndex, 0, Math.max(0, visibleGlobalFactionIndexes().size() - 1));
        status = "Global faction delete marked. Save applies it to CustomNPCs.";
        init();
    }

    private void toggleGlobalFactionBool(String key) {
        syncFields();
        JsonObject selected = selectedGlobalFaction();
        if (selected == null) return;
        selected.addProperty(key, !boolFrom(selected, key, false));
        init();
    }

    private void syncGlobalFactionField(String key, String raw) {
        JsonObject selected = selectedGlobalFaction();
        if (selected == null) return;
        // Writes the form field to the selected faction; unparsable numbers keep the old value.
        String field = key.substring("globalFaction.".length());
        if ("name".equals(field)) selected.addProperty("name", raw == null ? "" : raw.trim());
        else if ("color".equals(field)) selected.addProperty("color", parseColor(raw, intFrom(selected, "color", 16777215)));
        else if ("defaultPoints".equals(field) || "neutralPoints".equals(field) || "friendlyPoints".equals(field)) selected.addProperty(field, parseInt(raw, intFrom(selected, field, 0)));
        else if ("hostileIds".equals(field)) {
            JsonArray ids = new JsonArray();
            // Splits on commas and whitespace; "3, 7 x" gives [3, 7, 0], since an unparsable part
            // becomes 0.
            for (String part : (raw == null ? "" : raw).split("[,\\s]+")) if (!part.isBlank()) ids.add(parseInt(part, 0));
            selected.add("hostileIds", ids);
        }
    }

    private String hostileIdsText(JsonObject selected) {
        // Entries that are not ints are skipped when building the text.
        JsonArray ids = array(selected, "hostileIds");
        List<String> values = new ArrayList<>();
        for (JsonElement element : ids) {
            try {
                values.add(Integer.toString(element.getAsInt()));
            } catch (RuntimeException ignored) {
            }
        }
        return String.join(", ", values);
    }

    private void openTextureModeFlyout() {
        syncFields();
        List<FlyoutRow> rows = new ArrayList<>();
        // Native Entity is offered only for the entity provider.
        if ("entity".equals(modelSettings().provider)) rows.add(new FlyoutRow(modelText("texture.native", "Native Entity"), modelText("texture.native_detail", "Use the modded entity's original renderer texture."), () -> selectTextureMode("native")));
        rows.add(new FlyoutRow("Texture", "CustomNPCs texture/resource path", () -> selectTextureMode("texture")));
        rows.add(new FlyoutRow("URL", "Skin URL", () -> selectTextureMode("url")));
        rows.add(new FlyoutRow("Player Skin", "Minecraft player skin name", () -> selectTextureMode("player")));
        openFlyout("Texture Type", rows, false);
    }

    private void selectTextureMode(String mode) {
        syncFields();
        NpcModelSettings settings = modelSettings();
        if ("entity".equals(settings.provider)) {
            // For the entity provider the choice sets entityTextureMode to native or override and
            // is applied to the server at once.
            settings.entityTextureMode = "native".equalsIgnoreCase(mode) ? "native" : "override";
            section("display").add("modelRenderer", settings.toJson());
        }
        // Native leaves textureMode untouched, so the previous skin mode returns when override is
        // chosen again.
        if (!"native".equalsIgnoreCase(mode)) set("display.textureMode", mode);
        flyout = null;
        if ("entity".equals(settings.provider)) applyModelImmediately(false);
        init();
    }

    private void openTextureSelector(String title, String path) {
        syncFields();
        texturePickerTarget = path;
        String current = value(path, "");
        String texture = TextureFolderCatalog.path(current);
        int slash = texture.lastIndexOf('/');
        // Starts in the folder of the current value when it is a png path, else at the root.
        textureFileFolder = !current.isBlank() && current.toLowerCase(Locale.ROOT).endsWith(".png") && slash >= 0 ? texture.substring(0, slash) : "";
        textureFileAncestors = false;
        textureFileFlyout = null;
        openTexturePickerFlyout(title);
    }

    private void openTexturePickerFlyout(String title) {
        // An already open texture browser is kept, so picking a texture does not reset it.
        if (isTextureFileFlyout()) return;
        // Rows are empty here; filteredTextureFileRows supplies them from the catalog each frame.
        openFlyout(title, List.of(), true);
        textureFileFlyout = flyout;
        completeFlyoutRows.reset();
    }

    private void openFactionFlyout(String title, String idPath, String namePath) {
        syncFields();
        JsonArray options = array(section("faction"), "options");
        List<FlyoutRow> rows = new ArrayList<>();
        for (EditorValueProvider.FactionEntry entry : EditorValueProvider.factionEntries(options)) {
            int id = entry.id();
            String name = entry.name();
            rows.add(new FlyoutRow(name, "#" + id, () -> {
                setInt(idPath, id);
                if (namePath != null) set(namePath, name);
                flyout = null;
                init();
            }));
        }
        if (rows.isEmpty()) {
            status = "No CustomNPCs faction list found.";
            return;
        }
        openFlyout(title, rows, false);
    }

    private void openChoiceFlyout(String title, String path, Choice[] choices) {
        syncFields();
        if (choiceAnchor != null) {
            // With an anchor, the choices show as an inline dropdown whose values are the choice
            // ints as strings.
            List<EditorInlineDropdown.Option> options = Arrays.stream(choices)
                .map(choice -> new EditorInlineDropdown.Option(Integer.toString(choice.value), basicText(choice.label)))
                .toList();
            EditorDropdownLayer.open(this, font, choiceAnchor, options, Integer.toString(intValue(path, 0)),
                editorWidth(), editorHeight(), renderScale(), value -> {
                    setInt(path, Integer.parseInt(value));
                    init();
                });
            return;
        }
        List<FlyoutRow> rows = new ArrayList<>();
        for (Choice choice : choices) rows.add(new FlyoutRow(choice.label, choice.detail, () -> {
            setInt(path, choice.value);
            flyout = null;
            init();
        }));
        openFlyout(title, rows, false);
    }

    private void openFlyout(String title, List<FlyoutRow> rows, boolean searchable) {
        // Non-searchable lists with an anchor become a dropdown keyed by row index; searchable or
        // empty lists open as a modal flyout with scroll and search reset.
        if (!searchable && choiceAnchor != null && !rows.isEmpty()) {
            ArrayList<EditorInlineDropdown.Option> options = new ArrayList<>();
            for (int i = 0; i < rows.size(); i++)
                options.add(new EditorInlineDropdown.Option(Integer.toString(i), rows.get(i).label));
            EditorDropdownLayer.open(this, font, choiceAnchor, options, "", editorWidth(),
                editorHeight(), renderScale(), value -> rows.get(Integer.parseInt(value)).action.run());
            return;
        }
        flyout = new Flyout(title, rows, searchable);
        flyoutScroll = 0;
        flyoutSearch = "";
        flyoutSearchFocused = false;
        flyoutScrollbarDragging = false;
    }

    private void openCreatureFlyout() {
        openChoiceFlyout("Creature Type", "combat.creatureType", creatureChoices());
    }

    private void openLootModeFlyout() {
        openChoiceFlyout("Loot Mode", "inventory.lootMode", lootChoices());
    }

    private void setStringChoice(String path, String value) {
        set(path, value);
        refreshPreviewEntity();
        flyout = null;
        init();
    }

    private void chooseTextureValue(String title, String path, String value) {
        set(path, value);
        // Reloads the texture asset and pushes it onto the preview entity at once.
        DrmTextureAssetCache.reload(value);
        refreshPreviewEntity();
        status = "Previewing " + value + ". Save applies it to the NPC.";
        // Display texture targets keep the browser open for further picks; other targets close it
        // and rebuild.
        if (path != null && path.startsWith("display.")) {
            openTexturePickerFlyout(title);
            return;
        }
        flyout = null;
        init();
    }

    private boolean texturePreviewFlyout() {
        // Display texture pickers get the wider flyout with a live preview column.
        return isTextureFileFlyout() && texturePickerTarget.startsWith("display.");
    }

    private boolean isTextureFileFlyout() {
        return flyout != null && flyout == textureFileFlyout;
    }

    private boolean isFileAssetFlyout() {
        return isModelFileFlyout() || isTextureFileFlyout();
    }

    private void refreshPreviewEntity() {
        Entity entity = clientEntity();
        if (entity instanceof LivingEntity living) {
            applyPreviewDisplay(living);
            applyPreviewEquipment(living);
        }
    }

    void receiveDrmTextureAssetPage() {
        receiveDrmTextureAssetList();
    }

    void receiveDrmTextureAssetList() {
    }

    void receiveDrmTextureAssetData(String id) {
        // A texture arriving re-pushes the draft onto the preview and restarts the GeckoLib
        // preview so the texture is used.
        refreshPreviewEntity();
        GeckoLibCompat.restartPreview();
    }

    private Identifier parseResourceLocation(String value) {
        if (value == null || value.isBlank() || value.startsWith("http")) return null;
        return Identifier.tryParse(value);
    }

    private String resourceNamespace(Identifier location) {
        return location == null ? "" : location.getNamespace();
    }

    private String resourcePath(Identifier location) {
        return location == null ? "" : location.getPath();
    }

    private String activeTextureMode(NpcModelSettings settings) {
        // The entity provider without a texture override renders natively; otherwise textureMode
        // decides, defaulting to texture.
        if (settings != null && "entity".equals(settings.provider) && !settings.usesEntityTextureOverride()) return "native";
        return value("display.textureMode", "texture");
    }

    private String textureModeLabel() {
        String mode = activeTextureMode(modelSettings());
        if ("native".equals(mode)) return modelText("texture.native", "Native Entity");
        if ("url".equals(mode)) return "URL";
        if ("player".equals(mode)) return "Player";
        return "Texture";
    }

    private String creatureTypeLabel() {
        return choiceLabel("Creature", "combat.creatureType", creatureChoices());
    }

    private String lootModeLabel() {
        return choiceLabel("Loot", "inventory.lootMode", lootChoices());
    }

    private String choiceLabel(String label, String path, Choice[] choices) {
        // The stored value defaults to the first choice; a value matching no choice is labelled
        // Custom.
        int value = intValue(path, choices.length == 0 ? 0 : choices[0].value);
        for (Choice choice : choices) if (choice.value == value) return basicText(label) + ": " + basicText(choice.label);
        return basicText(label) + ": " + basicText("Custom");
    }

    private static Choice[] movingChoices() {
        return new Choice[] {
            new Choice(0, "Standing", "NPC stays around its home point."),
            new Choice(1, "Wandering", "NPC wanders within range."),
            new Choice(2, "Moving Path", "Uses CustomNPCs moving path data.")
        };
    }

    private static Choice[] standingChoices() {
        return new Choice[] {
            new Choice(0, "Normal", "Default idle behavior."),
            new Choice(1, "Manual", "Keeps the configured facing."),
            new Choice(2, "Rotation", "Rotates while idle.")
        };
    }

    private static Choice[] animationChoices() {
        return new Choice[] {
            new Choice(0, "Normal", "Default living animation."),
            new Choice(1, "Sitting", "Sitting pose."),
            new Choice(2, "Lying", "Lying pose."),
            new Choice(3, "Sneaking", "Sneaking pose."),
            new Choice(4, "Dancing", "Dancing animation."),
            new Choice(5, "Crawling", "Crawling pose.")
        };
    }

    private static Choice[] retaliateChoices() {
        return new Choice[] {
            new Choice(0, "Retaliate", "Attacks back when attacked."),
            new Choice(1, "Panic", "Runs from enemies."),
            new Choice(2, "Ignore", "Does not react to enemies.")
        };
    }

    private static Choice[] doorChoices() {
        return new Choice[] {
            new Choice(0, "Disabled", "Does not use doors."),
            new Choice(1, "Open", "Can open doors."),
            new Choice(2, "Break", "Can break doors if supported.")
        };
    }

    private static Choice[] shelterChoices() {
        return new Choice[] {
            new Choice(0, "Disabled", "No shelter behavior."),
            new Choice(1, "Sun", "Shelters from sun."),
            new Choice(2, "Dark", "Shelters from darkness.")
        };
    }

    private static Choice[] creatureChoices() {
        return new Choice[] {
            new Choice(0, "Normal", "CustomNPCs normal creature type."),
            new Choice(1, "Undead", "Undead creature type."),
            new Choice(2, "Arthropod", "Arthropod creature type.")
        };
    }

    private static Choice[] lootChoices() {
        return new Choice[] {
            new Choice(0, "Normal", "Uses CustomNPCs normal inventory drops."),
            new Choice(1, "Keep", "Keeps inventory items if supported."),
            new Choice(2, "Drop All", "Drops all configured items if supported.")
        };
    }

    private Choice[] renderVisibilityChoices() {
        // Values 0..3 match the clamp applied in normalizeDisplayDefaults.
        return new Choice[] {
            new Choice(0, LorvifenGameEditorText.translateOrFallback("lorvifen.npc_basic.render_visibility.always", "Always"),
                LorvifenGameEditorText.translateOrFallback("lorvifen.npc_basic.render_visibility.always.help", "Render for the local player at all times.")),
            new Choice(1, LorvifenGameEditorText.translateOrFallback("lorvifen.npc_basic.render_visibility.night", "Night"),
                LorvifenGameEditorText.translateOrFallback("lorvifen.npc_basic.render_visibility.night.help", "Render while local world time is night.")),
            new Choice(2, LorvifenGameEditorText.translateOrFallback("lorvifen.npc_basic.render_visibility.day", "Day"),
                LorvifenGameEditorText.translateOrFallback("lorvifen.npc_basic.render_visibility.day.help", "Render while local world time is day.")),
            new Choice(3, LorvifenGameEditorText.translateOrFallback("lorvifen.npc_basic.render_visibility.conditions", "Conditions"),
                LorvifenGameEditorText.translateOrFallback("lorvifen.npc_basic.render_visibility.conditions.help", "Render from the synchronized per-player condition result."))
        };
    }

    private String renderInversionLabel() {
        String title = LorvifenGameEditorText.translateOrFallback("lorvifen.npc_basic.render_visibility.result", "Result");
        String value = boolValue("display.renderVisibility.inverted", false)
            ? LorvifenGameEditorText.translateOrFallback("lorvifen.npc_basic.render_visibility.result.fail", "Fail")
            : LorvifenGameEditorText.translateOrFallback("lorvifen.npc_basic.render_visibility.result.pass", "Pass");
        return title + ": " + value;
    }

    private static Choice[] nameplateChoices() {
        return new Choice[] {
            new Choice(0, "Shown", "Render the NPC nameplate."),
            new Choice(1, "Hidden", "Do not render the nameplate."),
            new Choice(2, "When Attacking", "Render the nameplate while the NPC is attacking.")
        };
    }

    private static Choice[] bossbarChoices() {
        return new Choice[] {
            new Choice(0, "Hidden", "Do not show a boss bar."),
            new Choice(1, "Shown", "Always show the boss bar when supported."),
            new Choice(2, "When Hit", "Show the boss bar after this NPC takes damage.")
        };
    }

    private static Choice[] hitboxChoices() {
        return new Choice[] {
            new Choice(0, "Normal", "Use the normal CustomNPCs hitbox."),
            new Choice(1, "Small", "Use a smaller hitbox profile."),
            new Choice(2, "Large", "Use a larger hitbox profile.")
        };
    }

    private void setDropChance(int index, String value) {
        // Out-of-range indexes are ignored; the chance is stored as trimmed text, null as 100, and
        // a non-object row becomes an object.
        if (index < 0) return;
        JsonArray drops = ensureArray(section("inventory"), "drops", 0);
        if (index >= drops.size()) return;
        JsonObject drop = drops.get(index).isJsonObject() ? drops.get(index).getAsJsonObject() : new JsonObject();
        drop.addProperty("chance", value == null ? "100" : value.trim());
        drops.set(index, drop);
    }

    private void setStackTarget(String target, JsonObject stack) {
        JsonObject inventory = section("inventory");
        // Stores a copy, so later changes to the carried stack do not alter the slot.
        JsonObject copy = stack == null ? emptyStack() : stack.deepCopy();
        if (target.startsWith("armor.")) {
            int index = parseTrailingIndex(target);
            JsonArray armor = ensureArray(inventory, "armor", 4);
            if (index >= 0 && index < armor.size()) armor.set(index, copy);
        } else if (target.startsWith("drop.")) {
            int index = parseTrailingIndex(target);
            JsonArray drops = ensureArray(inventory, "drops", 0);
            if (index >= 0 && index < drops.size()) {
                JsonObject existing = drops.get(index).isJsonObject() ? drops.get(index).getAsJsonObject() : new JsonObject();
                if (existing.has("chance")) copy.add("chance", existing.get("chance").deepCopy());
                else copy.addProperty("chance", "100");
                drops.set(index, copy);
            }
        } else inventory.add(target, copy);
    }

    private JsonObject getStackTarget(String target) {
        JsonObject inventory = section("inventory");
        if (target.startsWith("armor.")) {
            int index = parseTrailingIndex(target);
            JsonArray armor = ensureArray(inventory, "armor", 4);
            // Returns the live stored object when present, so edits by callers change the draft;
            // otherwise a detached empty stack.
            return index >= 0 && index < armor.size() && armor.get(index).isJsonObject() ? armor.get(index).getAsJsonObject() : emptyStack();
        }
        if (target.startsWith("drop.")) {
            int index = parseTrailingIndex(target);
            JsonArray drops = ensureArray(inventory, "drops", 0);
            return index >= 0 && index < drops.size() && drops.get(index).isJsonObject() ? drops.get(index).getAsJsonObject() : emptyStack();
        }
        JsonElement element = inventory.get(target);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : emptyStack();
    }

    private JsonObject emptyStack() {
        // Empty stack: blank item, count 0, blank nbt; a blank item means empty everywhere.
        JsonObject object = new JsonObject();
        object.addProperty("item", "");
        object.addProperty("count", 0);
        object.addProperty("nbt", "");
        return object;
    }

    /**
     * Right-click (button 1) with nothing carried picks the slot's stack up into carriedStack and
     * empties the slot. Any click while carrying an item places it, replacing whatever the slot
     * held. A left-click with nothing carried opens the item picker.
     */
    private void clickTargetSlot(String target, int button) {
        syncFields();
        if (button == 1 && (carriedStack == null || text(carriedStack, "item", "").isBlank())) {
            JsonObject existing = getStackTarget(target);
            if (!text(existing, "item", "").isBlank()) {
                carriedStack = existing.deepCopy();
                setStackTarget(target, emptyStack());
                status = "Picked from " + targetLabel(target) + ".";
            }
            init();
            return;
        }
        JsonObject existing = getStackTarget(target);
        if (carriedStack != null && !text(carriedStack, "item", "").isBlank()) {
            String itemName = text(carriedStack, "item", "");
            setStackTarget(target, carriedStack);
            carriedStack = null;
            status = "Assigned " + itemName + " to " + targetLabel(target) + ".";
            init();
            return;
        }
        // carriedStack may be non-null with a blank item; a left click then skips the picker and
        // falls through to the pick-up below, as do other buttons.
        if (button == 0 && carriedStack == null) {
            EditorItemPickerScreen.open(this, new EditorItemPickerScreen.Selection(
                text(existing, "item", ""), text(existing, "nbt", ""), Math.max(1, intFrom(existing, "count", 1))), chosen -> {
                    // The picker result is applied to a copy of the existing row, so fields such
                    // as a drop's chance are kept.
                    JsonObject copy = existing.deepCopy();
                    copy.addProperty("item", chosen.itemId());
                    copy.addProperty("nbt", chosen.nbt());
                    copy.addProperty("count", chosen.count());
                    setStackTarget(target, copy);
                    init();
                });
            return;
        }
        if (!text(existing, "item", "").isBlank()) {
            carriedStack = existing.deepCopy();
            setStackTarget(target, emptyStack());
            status = "Picked from " + targetLabel(target) + ".";
            init();
        }
    }

    private void clickPlayerSlot(int inventorySlot) {
        // Clicking the inventory while carrying drops the carried item without assigning it.
        if (carriedStack != null && !text(carriedStack, "item", "").isBlank()) {
            carriedStack = null;
            status = "Cleared carried item.";
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.player == null) {
            return;
        }

        Inventory inventory = minecraft.player.getInventory();
        if (inventorySlot < 0 || inventorySlot >= inventory.getNonEquipmentItems().size()) {
            return;
        }

        ItemStack stack = inventory.getNonEquipmentItems().get(inventorySlot);
        if (stack == null || stack.isEmpty()) {
            return;
        }
        // Carries a JSON copy of the stack; the player's inventory itself is not changed.
        carriedStack = stackJson(stack);
        status = "Carrying " + text(carriedStack, "item", "") + " x" + intFrom(carriedStack, "count", 1) + ".";
    }

    private String targetLabel(String target) {
        if ("rightHand".equals(target)) {
            return "Right Hand";
        }
        if ("leftHand".equals(target)) {
            return "Left Hand";
        }
        if ("projectile".equals(target)) {
            return "Projectile";
        }
        if (target.startsWith("armor.")) {
            // armor.0 to armor.3 are Head, Chest, Legs and Boots; drop.N shows 1-based, so drop.0
            // is Drop 1.
            int index = parseTrailingIndex(target);
            String[] armorNames = {"Head", "Chest", "Legs", "Boots"};
            return index >= 0 && index < armorNames.length ? armorNames[index] : "Armor " + (index + 1);
        }
        if (target.startsWith("drop.")) {
            return "Drop " + (parseTrailingIndex(target) + 1);
        }
        return target;
    }

    private int parseTrailingIndex(String value) {
        // "armor.2" gives 2; no dot, a trailing dot or a non-number gives -1, so "rightHand" gives
        // -1.
        int index = value == null ? -1 : value.lastIndexOf('.');
        if (index < 0 || index + 1 >= value.length()) {
            return -1;
        }
        try {
            return Integer.parseInt(value.substring(index + 1));
        } catch (RuntimeException ignored) {
            return -1;
        }
    }

    private static int intFrom(JsonObject object, String key, int defaultValue) {
        JsonElement element = object == null ? null : object.get(key);
        if (element == null || element.isJsonNull()) {
            return defaultValue;
        }
        try {
            return element.getAsInt();
        } catch (RuntimeException ignored) {
            return defaultValue;
        }
    }

    private static boolean boolFrom(JsonObject object, String key, boolean defaultValue) {
        JsonElement element = object == null ? null : object.get(key);
        if (element == null || element.isJsonNull()) {
            return defaultValue;
        }
        try {
            return element.getAsBoolean();
        } catch (RuntimeException ignored) {
            // Fall back to parsing text values.
        }
        // Text fallback reads 1, true and on as true and 0, false and off as false; anything else
        // gives the default.
        String textValue = text(object, key, Boolean.toString(defaultValue));
        if ("1".equals(textValue) || "true".equalsIgnoreCase(textValue) || "on".equalsIgnoreCase(textValue)) {
            return true;
        }
        if ("0".equals(textValue) || "false".equalsIgnoreCase(textValue) || "off".equalsIgnoreCase(textValue)) {
            return false;
        }
        return defaultValue;
    }

    private static String text(JsonObject object, String key, String defaultValue) {
        JsonElement element = object == null ? null : object.get(key);
        if (element == null || element.isJsonNull()) {
            return defaultValue;
        }
        try {
            return element.getAsString();
        } catch (RuntimeException ignored) {
            return defaultValue;
        }
    }

    private static String firstNonBlank(String... values) {
        if (values == null) {
            return "";
        }
        for (String value : values) {
            // Returns the first value with non-whitespace content, trimmed.
            if (value != null && !value.trim().isBlank()) {
                return value.trim();
            }
        }
        return "";
    }

    @Override
    public void render(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        renderScreen(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public List<? extends GuiEventListener> children() {
        return super.children();
    }

    public boolean shouldCloseOnEsc() {
        return true;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // An open inline dropdown gets clicks before anything else.
        if (EditorDropdownLayer.click(this, mouseX, mouseY, button)) {
            return true;
        }
        return handleMouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // The dropdown, then undo, redo and save shortcuts are tried first; save does nothing
        // while locked.
        if (EditorDropdownLayer.key(this, keyCode)) {
            return true;
        }
        if (EditorShortcutController.undo(this, keyCode, modifiers, this::undoEditorChange)) {
            return true;
        }
        if (EditorShortcutController.redo(this, keyCode, modifiers, this::redoEditorChange)) {
            return true;
        }
        if (EditorShortcutController.save(this, keyCode, modifiers, () -> {
            if (!editorCustomizationLocked()) {
                save();
            }
        })) {
            return true;
        }
        // Key code 256 closes the innermost open layer, in order help, delete confirm, close
        // confirm, color picker, drop table, flyout and death rules; with none open it syncs and
        // asks to close.
        if (keyCode == 256) {
            if (activeHelpStep >= 0) {
                activeHelpStep = -1;
                return true;
            }
            if (deleteConfirmOpen) {
                deleteConfirmOpen = false;
                return true;
            }
            if (closeConfirmOpen) {
                closeConfirmOpen = false;
                returnToApplyUiPending = false;
                return true;
            }
            if (colorPickerOpen) {
                colorPickerOpen = false;
                init();
                return true;
            }
            if (dropTableOpen) {
                dropTableOpen = false;
                dropEditingIndex = -1;
                carriedStack = null;
                init();
                return true;
            }
            if (flyout != null) {
                // Closing a texture preview flyout rebuilds, since that flyout changed the layout.
                boolean rebuild = texturePreviewFlyout();
                flyout = null;
                flyoutScroll = 0;
                flyoutSearch = "";
                flyoutSearchFocused = false;
                flyoutScrollbarDragging = false;
                if (rebuild) {
                    init();
                }
                return true;
            }
            if (deathRulesOpen) {
                deathRulesOpen = false;
                deathRuleEditingIndex = -1;
                init();
                return true;
            }
            syncFields();
            requestClose();
            return true;
        }
        // Any other key just ends the help tour.
        if (activeHelpStep >= 0) {
            activeHelpStep = -1;
            return true;
        }

        if (deleteConfirmOpen) {
            // Key codes 257 and 335 confirm the open dialog; other keys are swallowed.
            if (keyCode == 257 || keyCode == 335) {
                confirmDeleteNpc();
            }
            return true;
        }
        if (closeConfirmOpen) {
            if (keyCode == 257 || keyCode == 335) {
                saveAndLeave();
            }
            return true;
        }
        // Drop table and death rules take keys directly, because their chance and points fields
        // are not text widgets.
        if (dropTableOpen) {
            return editDropChanceKey(keyCode);
        }
        if (deathRulesOpen && flyout == null) {
            return editDeathRuleKey(keyCode);
        }
        if (colorPickerOpen) {
            return true;
        }
        // A focused flyout search routes keys to its field.
        if (flyout != null && flyout.searchable() && flyoutSearchFocused) {
            if (completeSearchBox != null) {
                completeSearchBox.keyPressed(keyCode, scanCode, modifiers);
            }
            return true;
        }
        // Tab traversal across the boxes runs before the focused widget sees the key.
        if (EditorFocusTraversal.handleTab(this, boxes.values(), keyCode, modifiers)) {
            return true;
        }
        GuiEventListener focused = focusedWidget();
        return focused != null && DrmInput.keyPressed(focused, keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // Typing follows the same layer order as keyPressed, so modals swallow characters.
        if (EditorDropdownLayer.character(this)) {
            return true;
        }
        if (activeHelpStep >= 0) {
            return true;
        }
        if (deleteConfirmOpen) {
            return true;
        }
        if (closeConfirmOpen) {
            return true;
        }
        if (dropTableOpen) {
            return editDropChanceChar(codePoint);
        }
        if (deathRulesOpen && flyout == null) {
            return editDeathRuleChar(codePoint);
        }
        if (colorPickerOpen) {
            return true;
        }
        if (flyout != null && flyout.searchable() && flyoutSearchFocused) {
            if (completeSearchBox != null) {
                completeSearchBox.charTyped(codePoint, modifiers);
            }
            return true;
        }
        GuiEventListener focused = focusedWidget();
        return focused != null && DrmInput.charTyped(focused, codePoint, modifiers);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Mouse coordinates are divided by renderScale to give editor coordinates.
        double px = mouseX / renderScale();
        double py = mouseY / renderScale();
        if (completeLabels.wheelOverflow(px, py, scrollY)) {
            return true;
        }
        // The caption flow scrolls only when no modal and no help tour is open.
        if (!modalOpen() && activeHelpStep < 0 && captionFlow.wheel(px, py, scrollY)) {
            return true;
        }
        if (EditorDropdownLayer.wheel(this, scrollY)) {
            return true;
        }
        double direction = scrollY;
        if (activeHelpStep >= 0) {
            return true;
        }
        if (deleteConfirmOpen || closeConfirmOpen) {
            return true;
        }
        if (dropTableOpen) {
            return completeDropRows.wheel(px, py, direction);
        }
        if (colorPickerOpen) {
            return false;
        }
        if (flyout != null) {
            return completeFlyoutRows.wheel(px, py, direction);
        }
        if (deathRulesOpen) {
            return completeDeathRows.wheel(px, py, direction);
        }
        if (tab == 1 && factionSubTab == 1 && completeGlobalRows.wheel(px, py, direction)) {
            return true;
        }
        if (tab == 2 && flyout == null) {
            // Combat and AI scroll 32 per notch, clamped to maxCombatAiScroll, and rebuild because
            // positions are fixed at init.
            combatAiScroll = clamp(combatAiScroll + (direction < 0 ? 32 : -32), 0, maxCombatAiScroll());
            init();
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        double px = mouseX / renderScale();
        double py = mouseY / renderScale();
        // List and layout components get drags first, then the dropdown, then scrollbars, hitbox
        // handles and preview orbit.
        if (completeLabels.dragged(px, py, button)
                || captionFlow.drag(px, py, button)
                || completeFlyoutRows.mouseDragged(px, py, button)
                || completeGlobalRows.mouseDragged(px, py, button)
                || completeDropRows.drag(px, py, button)
                || completeDeathRows.drag(px, py, button)) {
            return true;
        }
        if (EditorDropdownLayer.drag(this, mouseY)) {
            return true;
        }
        if (button == 0 && flyoutScrollbarDragging) {
            updateFlyoutScrollbarDrag(mouseY / renderScale());
            return true;
        }
        if (button == 0 && combatAiScrollbarDragging) {
            updateCombatAiScrollbarDrag(mouseY / renderScale());
            return true;
        }
        if (button == 0 && dropTableScrollbarDragging) {
            updateDropTableScrollbarDrag(mouseY / renderScale());
            return true;
        }
        if (button == 0 && deathRulesScrollbarDragging) {
            updateDeathRulesScrollbarDrag(mouseY / renderScale());
            return true;
        }
        if (button == 0 && !hitboxDragKind.isBlank()) {
            updateHitboxDrag(mouseX / renderScale(), mouseY / renderScale());
            return true;
        }
        if (button == 0 && previewOrbitDragging) {
            double scale = renderScale();
            // Orbit: yaw falls by 0.8 per editor pixel dragged right, wrapped to -180..180, and
            // pitch rises 0.55 per pixel down, clamped to ±30; a 10 pixel right drag changes yaw
            // by -8.
            previewYaw = wrapPreviewYaw(previewYaw - (float) (dragX / scale) * 0.80F);
            previewPitch = clampPreviewAngle(previewPitch + (float) (dragY / scale) * 0.55F, -30.0F, 30.0F);
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Uses | rather than ||, so every component gets the release even after one handles it.
        boolean releasedLabel = completeLabels.released(button)
                | captionFlow.release(button)
                | completeFlyoutRows.mouseReleased(button)
                | completeGlobalRows.mouseReleased(button)
                | completeDropRows.release(button)
                | completeDeathRows.release(button);
        if (releasedLabel) {
            return true;
        }
        if (EditorDropdownLayer.release(this)) {
            return true;
        }
        if (button == 0 && flyoutScrollbarDragging) {
            flyoutScrollbarDragging = false;
            flyoutScrollbarGrabOffsetY = 0;
            return true;
        }
        if (button == 0 && combatAiScrollbarDragging) {
            combatAiScrollbarDragging = false;
            combatAiScrollbarGrabOffsetY = 0;
            return true;
        }
        if (button == 0 && dropTableScrollbarDragging) {
            dropTableScrollbarDragging = false;
            dropTableScrollbarGrabOffsetY = 0;
            return true;
        }
        if (button == 0 && deathRulesScrollbarDragging) {
            deathRulesScrollbarDragging = false;
            deathRulesScrollbarGrabOffsetY = 0;
            return true;
        }
        // Ending a hitbox drag rebuilds so the boxes show the dragged values.
        if (button == 0 && !hitboxDragKind.isBlank()) {
            hitboxDragKind = "";
            init();
            return true;
        }
        if (button == 0 && previewOrbitDragging) {
            previewOrbitDragging = false;
            return true;
        }
        return false;
    }

    @Override
    public void onClose() {
        requestClose();
    }

    private void requestClose() {
        // A plain close clears any pending return to the apply UI.
        returnToApplyUiPending = false;
        requestLeaveEditor();
    }

    private void requestApplyUi() {
        if (entityId < 0) {
            return;
        }
        returnToApplyUiPending = true;
        requestLeaveEditor();
    }

    private void requestLeaveEditor() {
        syncFields();
        // Unsaved changes open the confirm dialog and close every other layer and the carried
        // item.
        if (!forceClosing && hasUnsavedChanges()) {
            closeConfirmOpen = true;
            deleteConfirmOpen = false;
            colorPickerOpen = false;
            dropTableOpen = false;
            deathRulesOpen = false;
            deathRuleEditingIndex = -1;
            carriedStack = null;
            flyout = null;
            activeHelpStep = -1;
            return;
        }
        leaveEditorWithoutPrompt();
    }

    private void leaveEditorWithoutPrompt() {
        // Apply UI returns to the NPC apply screen instead of closing.
        if (returnToApplyUiPending) {
            returnToApplyUiPending = false;
            closeConfirmOpen = false;
            LorvifenGameEditorClient.returnToNpcApplyScreen(entityId);
            return;
        }
        closeWithoutPrompt();
    }

    private void closeWithoutPrompt() {
        // Set first so any later leave request skips the unsaved-changes prompt.
        forceClosing = true;
        if (returnScreen == null) {
            LorvifenGameEditorNetwork.releaseEditor(entityId);
        }
        Minecraft.getInstance().gui.setScreen(returnScreen);
    }

    private boolean hasUnsavedChanges() {
        if (data == null) {
            return false;
        }
        // Compares pretty JSON strings, so a difference only in key order counts as a change.
        return !dataSnapshot().equals(savedSnapshot == null ? "" : savedSnapshot);
    }

    private String dataSnapshot() {
        return data == null ? "" : GSON.toJson(data);
    }

    private void undoEditorChange() {
        // Syncs first so typed text is part of the snapshot handed to the history.
        syncFields();
        restoreUndoSnapshot(undoHistory.undo(dataSnapshot()));
    }

    private void redoEditorChange() {
        syncFields();
        restoreUndoSnapshot(undoHistory.redo(dataSnapshot()));
    }

    private void restoreUndoSnapshot(String snapshot) {
        if (snapshot == null || snapshot.isBlank()) {
            return;
        }
        try {
            // The model JSON before restoring is kept to detect a renderer change.
            String previousModel = GSON.toJson(modelSettings().toJson());
            JsonElement parsed = JsonParser.parseString(snapshot);
            if (!parsed.isJsonObject()) {
                return;
            }
            restoringUndoSnapshot = true;
            data = parsed.getAsJsonObject();
            // The restored draft is normalized like a load, keeping the current preview size.
            normalizeDisplayDefaults(value("display.previewSize", ""));
            closeConfirmOpen = false;
            deleteConfirmOpen = false;
            colorPickerOpen = false;
            dropTableOpen = false;
            deathRulesOpen = false;
            init();
            String restoredModel = GSON.toJson(modelSettings().toJson());
            // When the renderer changed, it is sent to the server so the live NPC matches the
            // restored draft.
            if (!restoredModel.equals(previousModel)) {
                applyModelImmediately(false);
            }
        } catch (RuntimeException ignored) {
        } finally {
            restoringUndoSnapshot = false;
        }
    }

    private boolean handleMouseClicked(double mouseX, double mouseY, int button) {
        double mx = mouseX / renderScale();
        double my = mouseY / renderScale();
        // Click order: overflow labels, help tour, delete confirm, close confirm, color picker,
        // drop table, flyout, death rules, global list, widgets, hitbox, orbit, inventory slots.
        if (completeLabels.clicked(mx, my, button)) {
            return true;
        }
        if (activeHelpStep >= 0) {
            return handleHelpTourClick(mx, my, button);
        }
        if (deleteConfirmOpen) {
            return handleDeleteConfirmClick(mx, my, button);
        }
        if (closeConfirmOpen) {
            return handleCloseConfirmClick(mx, my, button);
        }
        if (colorPickerOpen) {
            return handleColorPickerClick(mx, my, button);
        }
        if (dropTableOpen) {
            return handleDropTableClick(mx, my, button);
        }
        if (flyout != null) {
            return handleFlyoutClick(mx, my, button);
        }
        if (deathRulesOpen) {
            return handleDeathRulesClick(mx, my, button);
        }
        if (tab == 1 && factionSubTab == 1) {
            if (completeGlobalRows.mouseClicked(mx, my, button)) {
                return true;
            }
            int rowIndex = completeGlobalRows.at(mx, my);
            if (button == 0 && rowIndex >= 0) {
                LabelFlowLayout.Cell row = completeGlobalRows.rowBounds(rowIndex);
                JsonElement global = globalFactions().get(visibleGlobalFactionIndexes().get(rowIndex));
                // The first 24 pixels of a row toggle its checkbox; the rest selects the row.
                if (mx < row.x() + 24) {
                    syncFields();
                    // Checkbox state is tracked by object identity.
                    if (!checkedGlobalFactions.remove(global)) {
                        checkedGlobalFactions.add(global);
                    }
                    init();
                } else {
                    syncFields();
                    globalFactionIndex = rowIndex;
                    init();
                }
                return true;
            }
        }
        if (completeLabels.clicked(mx, my, button) || captionFlow.click(mx, my, button)) {
            return true;
        }
        if (tab == 2 && button == 0 && combatAiScrollbarContains(mx, my)) {
            combatAiScrollbarGrabOffsetY = combatAiScrollbarGrabOffset(my);
            combatAiScrollbarDragging = true;
            updateCombatAiScrollbarDrag(my);
            return true;
        }
        for (GuiEventListener child : children()) {
            // Widgets receive the click only where the caption flow shows them.
            if (captionFlow.allows(child, mx, my) && DrmInput.mouseClicked(child, mx, my, button)) {
                setFocused(child);
                return true;
            }
        }
        if (tab == 0 && data != null && handleHitboxPreviewClick(mx, my, button)) {
            return true;
        }
        // Orbit is offered on the display, inventory and model tabs.
        if (data != null && tab != 1 && tab != 2 && handlePreviewOrbitClick(mx, my, button)) {
            return true;
        }
        if (tab == 3 && data != null) {
            String target = targetSlotAt(mx, my);
            if (target != null) {
                clickTargetSlot(target, button);
                return true;
            }
            int inventorySlot = playerSlotAt(mx, my);
            if (inventorySlot >= 0 && button == 0) {
                clickPlayerSlot(inventorySlot);
                return true;
            }
        }
        return false;
    }

    private boolean handlePreviewOrbitClick(double mx, double my, int button) {
        int x = editorWidth() - 326;
        int y = 122;
        int innerX = x + 12;
        int innerY = y + 86;
        int innerW = 226;
        int innerH = 232;
        // Inner area of the preview panel: 226 by 232 at x + 12, y + 86.
        if (button != 0 || !inside(mx, my, innerX, innerY, innerW, innerH)) {
            return false;
        }
        previewOrbitDragging = true;
        // Dragging switches follow mode off so the orbit angles are used.
        if (previewFollowCursor) {
            previewFollowCursor = false;
            init();
        }
        status = "NPC preview angle unlocked. Drag inside the preview to rotate.";
        return true;
    }

    private record ModelPathButton(int x, int y, int width, String caption, boolean available, Runnable choose) {
        boolean contains(double mouseX, double mouseY) {
            // Half-open on the right and bottom edges, 20 high.
            return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + 20;
        }
    }

    /**
     * Geometry of the hitbox view: the clip rectangle, the entity's centre column, the ground line
     * baseY, the grid's ground plane line and the scale in pixels per block.
     */
    private static final class HitboxCanvas {
        final int clipX;
        final int clipY;
        final int clipW;
        final int clipH;
        final int centerX;
        final int baseY;
        final int planeY;
        final float pixelsPerBlock;

        HitboxCanvas(int clipX, int clipY, int clipW, int clipH,
                int centerX, int baseY, int planeY, float pixelsPerBlock) {
            this.clipX = clipX;
            this.clipY = clipY;
            this.clipW = clipW;
            this.clipH = clipH;
            this.centerX = centerX;
            this.baseY = baseY;
            this.planeY = planeY;
            this.pixelsPerBlock = pixelsPerBlock;
        }
    }

    // ── Hitbox canvas ────────────────────────────────────────────────────
    private boolean handleHitboxPreviewClick(double mouseX, double mouseY, int button) {
        HitboxCanvas canvas = mainHitboxCanvas();
        if (canvas != null && inside(mouseX, mouseY, canvas.clipX, canvas.clipY, canvas.clipW, canvas.clipH)) {
            // Syncs so box values typed but not yet written are used for hit testing.
            syncFields();
            return handleHitboxBoxClick(canvas, mouseX, mouseY, button);
        }

        return false;
    }

    private boolean handleHitboxBoxClick(HitboxCanvas canvas, double mouseX, double mouseY, int button) {
        if (button != 0 /* left button */) {
            return false;
        }

        final float w = hitboxWidth();
        final float h = hitboxHeight();
        final float ox = hitboxOffsetX();
        final float oy = hitboxOffsetY();
        final int eyeY = Math.round(canvas.baseY - hitboxEyeHeight() * canvas.pixelsPerBlock);
        // The eye height handle, a 24 pixel square around the marker, is tested before the box
        // handle.
        if (inside(mouseX, mouseY, canvas.centerX - 12, eyeY - 12, 24, 24)) {
            hitboxDragKind = "eyeHeight";
            status = "Dragging NPC eye height.";
            return true;
        }

        final int right = Math.round(canvas.centerX + (ox + w * 0.5F) * canvas.pixelsPerBlock);
        final int top = Math.round(canvas.baseY - (oy + h * 0.5F) * canvas.pixelsPerBlock);
        final int left = Math.round(canvas.centerX + (ox - w * 0.5F) * canvas.pixelsPerBlock);
        final int bottom = Math.round(canvas.baseY - (oy - h * 0.5F) * canvas.pixelsPerBlock);
        final int boxWidth = Math.abs(right - left);
        final int boxHeight = Math.abs(bottom - top);
        final int targetWidth = Math.max(28, boxWidth);
        final int targetHeight = Math.max(28, boxHeight);
        final int targetLeft = (left + right - targetWidth) / 2;
        final int targetTop = (top + bottom - targetHeight) / 2;
        // Boxes under 28 pixels on a side get a centred 28 pixel target; at 57.6 pixels per block
        // a 0.22 wide box is about 13 pixels wide and uses it.
        final boolean tinyBoxTarget = (boxWidth < 28 || boxHeight < 28)
                && inside(mouseX, mouseY, targetLeft, targetTop, targetWidth, targetHeight);
        if (inside(mouseX, mouseY, right - 12, top - 12, 24, 24) || tinyBoxTarget) {
            hitboxDragKind = "boxResize";
            status = "Dragging hitbox size.";
            return true;
        }

        return false;
    }

    private void updateHitboxDrag(double mouseX, double mouseY) {
        HitboxCanvas canvas = mainHitboxCanvas();
        if (canvas == null) {
            return;
        }

        // Converts the mouse into blocks relative to the centre column and ground, with Y upward.
        final float worldX = (float) ((mouseX - canvas.centerX) / canvas.pixelsPerBlock);
        final float worldY = (float) ((canvas.baseY - mouseY) / canvas.pixelsPerBlock);
        final JsonObject display = section("display");
        if ("boxResize".equals(hitboxDragKind)) {
            final float offsetX = hitboxOffsetX();
            final float offsetY = hitboxOffsetY();
            // The size is twice the distance from the centre, so the box grows symmetrically; 46
            // pixels right at 57.6 pixels per block with offset 0 gives width 1.60.
            display.addProperty("hitboxWidth", formatHitboxFloat(clampFloat(Math.abs(worldX - offsetX) * 2.0F, 0.05F, 6.0F)));
            display.addProperty("hitboxHeight", formatHitboxFloat(clampFloat(Math.abs(worldY - offsetY) * 2.0F, 0.05F, 8.0F)));
            // Keeps the box bottom at world Y=0.
            display.addProperty("hitboxOffsetY", formatHitboxFloat(hitboxHeight() * 0.5F));
        } else if ("eyeHeight".equals(hitboxDragKind)) {
            // Eye height is the mouse height above ground, clamped to 0..8.
            display.addProperty("hitboxEyeHeight", formatHitboxFloat(clampFloat(worldY, 0.0F, 8.0F)));
        }
    }

    private HitboxCanvas mainHitboxCanvas() {
        // Only the display tab with data has a hitbox canvas.
        if (tab != 0 || data == null) {
            return null;
        }

        final int x = editorWidth() - 326;
        final int y = 122;
        final int width = 250;
        final int height = 330;
        // Rebuilt from the last rendered scale and ground line so hits match what was drawn;
        // without a render the base defaults to y + 286.
        final int scale = clamp(lastMainPreviewScale, 4, 140);
        final int centerX = x + Math.max(120, width) / 2;
        final int defaultBaseY = y + Math.max(180, height) - 44;
        final int baseY = lastMainPreviewBaseY < 0 ? defaultBaseY : clamp(lastMainPreviewBaseY, y + 86, y + Math.max(180, height) - 8);
        return hitboxCanvas(x, y, Math.max(120, width), Math.max(180, height), centerX, baseY, scale);
    }

    private boolean handleDeleteConfirmClick(double mouseX, double mouseY, int button) {
        // The dialog swallows every click; only its two buttons act.
        if (button /* left button */ != 0) {
            return true;
        }

        final int w = 460;
        final int h = 164;
        final int x = (editorWidth() - w) / 2;
        final int y = (editorHeight() - h) / 2;
        // Button rectangles match renderDeleteConfirm.
        if (inside(mouseX, mouseY, x + w - 214, y + h - 44, 92, 26)) {
            confirmDeleteNpc();
            return true;
        }

        if (inside(mouseX, mouseY, x + w - 106, y + h - 44, 88, 26)) {
            deleteConfirmOpen = false;
            return true;
        }

        return true;
    }

    private boolean handleCloseConfirmClick(double mouseX, double mouseY, int button) {
        if (button != 0) {
            return true;
        }

        final int w = 500;
        final int h = 164;
        final int x = (editorWidth() - w) / 2;
        final int y = (editorHeight() - h) / 2;
        // Buttons match renderCloseConfirm: Save & Close, Discard, Cancel.
        if (inside(mouseX, mouseY, x + w - 344, y + h - 44, 118, 26)) {
            saveAndLeave();
            return true;
        }

        if (inside(mouseX, mouseY, x + w - 214, y + h - 44, 104, 26)) {
            // Discard leaves without saving; the draft is dropped with the screen.
            leaveEditorWithoutPrompt();
            return true;
        }

        if (inside(mouseX, mouseY, x + w - 98, y + h - 44, 80, 26)) {
            closeConfirmOpen = false;
            returnToApplyUiPending = false;
            return true;
        }

        return true;
    }

    private boolean handleColorPickerClick(double mouseX, double mouseY, int button) {
        if (button != 0) {
            return true;
        }

        final int screenWidth = editorWidth();
        final int screenHeight = editorHeight();
        final int w = Math.min(640, screenWidth - 120);
        final int h = 360;
        final int x = (screenWidth - w) / 2;
        final int y = (screenHeight - h) / 2;
        // Apply, Clear and Cancel match renderColorPicker and each closes the picker.
        if (inside(mouseX, mouseY, x + w - 204, y + h - 38, 88, 24)) {
            applyColorPickerValue();
            colorPickerOpen = false;
            init();
            return true;
        }

        if (inside(mouseX, mouseY, x + w - 304, y + h - 38, 88, 24)) {
            clearColorPickerValue();
            colorPickerOpen = false;
            init();
            return true;
        }

        if (inside(mouseX, mouseY, x + w - 104, y + h - 38, 88, 24)) {
            restoreColorPickerValue();
            colorPickerOpen = false;
            init();
            return true;
        }

        int paletteX = x + 18;
        int paletteY = y + 112;
        int paletteW = w - 36;
        // Palette height 154 matches renderColorPicker's h - 206 with h 360.
        int paletteH = 154;
        if (inside(mouseX, mouseY, paletteX, paletteY, paletteW, paletteH)) {
            // A palette click sets RGB only; Apply writes it.
            int rgb = colorFromPalette((int) mouseX - paletteX, (int) mouseY - paletteY, paletteW, paletteH);
            colorPickerR = rgb >> 16 & 255;
            colorPickerG = rgb >> 8 & 255;
            colorPickerB = rgb & 255;
        }

        return true;
    }

    private boolean handleFlyoutClick(double mouseX, double mouseY, int button) {
        if (button != 0) {
            return true;
        }

        int w = flyoutWidth();
        int previewW = flyoutPreviewWidth();
        flyoutRowHeight();
        // Prepares rows and list bounds exactly as rendering does before any hit test.
        List<FlyoutRow> rows = prepareCompleteFlyoutRows();
        int h = flyoutHeight();
        int x = (editorWidth() - w) / 2;
        int y = (editorHeight() - h) / 2;
        int contentOffset = flyoutContentOffset();
        if (inside(mouseX, mouseY, x + w - 116, y + 18, 88, 24)) {
            boolean rebuild = texturePreviewFlyout();
            flyout = null;
            flyoutScroll = 0;
            flyoutSearch = "";
            flyoutSearchFocused = false;
            flyoutScrollbarDragging = false;
            // Widgets are rebuilt only when a texture preview flyout closes.
            if (rebuild) {
                init();
            }

            return true;
        }

        if (isFileAssetFlyout()) {
            // The path bar gets the click first, then the parent button.
            for (ModelPathButton control : modelFileNavigation(x + 26, y + 46, w - 52)) {
                if (filePathBar.click(mouseX, mouseY, button)) {
                    return true;
                }

                if (control.contains(mouseX, mouseY)) {
                    if (button == 0 && control.available()) {
                        control.choose().run();
                    }

                    return true;
                }
            }
        }

        if (flyout.searchable()) {
            final int searchX = x + 96;
            final int searchY = y + 56 + contentOffset;
            final int searchW = Math.max(120, w - 240 - previewW);
            // Focusing the search in a file browser creates the field before forwarding the click.
            if (inside(mouseX, mouseY, searchX, searchY, searchW, 20)) {
                flyoutSearchFocused = true;
                if (isFileAssetFlyout()) {
                    ensureCompleteSearch(searchX, searchY, searchW);
                    completeSearchBox.setFocused(true);
                }

                if (completeSearchBox != null) {
                    completeSearchBox.mouseClicked(mouseX, mouseY, button);
                }

                return true;
            }
        }

        if (completeLabels.clicked(mouseX, mouseY, button) || completeFlyoutRows.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }

        flyoutSearchFocused = false;
        // A click outside the search unfocuses it; a row click runs the row's action.
        int index = completeFlyoutRows.at(mouseX, mouseY);
        if (index >= 0 && index < rows.size()) {
            rows.get(index).action.run();
        }

        return true;
    }

    private boolean handleDeathRulesClick(double mouseX, double mouseY, int button) {
        if (button != 0) {
            return true;
        }

        final int w = Math.min(780, editorWidth() - 160);
        final int h = deathRulesModalHeight();
        final int x = (editorWidth() - w) / 2;
        final int y = (editorHeight() - h) / 2;
        if (inside(mouseX, mouseY, x + w - 116, y + 18, 88, 24)) {
            deathRulesOpen = false;
            deathRuleEditingIndex = -1;
            init();
            return true;
        }

        if (inside(mouseX, mouseY, x + w - 224, y + 18, 92, 24)) {
            addDeathRule();
            return true;
        }

        JsonArray rules = deathRules();
        int listX = x + 26;
        int listY = y + 96;
        // Row heights are computed as in renderDeathRules so hit rectangles match the drawn rows.
        List<Integer> rowHeights = new ArrayList<>();
        for (int i = 0; i < rules.size(); i++) {
            rowHeights.add(Math.max(42, Math.max(
                    EditorLabelUi.height(font, LorvifenGameEditorText.literal(deathRuleFactionLabel(deathRule(i))), 252),
                    EditorLabelUi.height(font, LorvifenGameEditorText.literal(deathRuleOpLabel(deathRule(i))), 104)) + 16));
        }

        completeDeathRows.bounds(listX, listY, w - 52, Math.max(1, h - 120), rowHeights);
        if (completeDeathRows.click(mouseX, mouseY, button)) {
            return true;
        }

        if (completeDeathRows.contains(mouseX, mouseY)) {
            for (LabelFlowLayout.Cell cell : completeDeathRows.visible()) {
                int index = cell.index();
                int rowY = cell.y();
                int rowH = cell.height();
                // Columns: faction button, op button, points field and Delete, in order.
                if (inside(mouseX, mouseY, listX, rowY + 8, 260, Math.max(24, rowH - 16))) {
                    openDeathRuleFactionFlyout(index);
                    return true;
                }

                if (inside(mouseX, mouseY, listX + 278, rowY + 8, 112, Math.max(24, rowH - 16))) {
                    cycleDeathRuleOp(index);
                    return true;
                }

                if (inside(mouseX, mouseY, listX + 410, rowY + 9, 96, 22)) {
                    deathRuleEditingIndex = index;
                    return true;
                }

                int deleteX = x + w - 128;
                if (inside(mouseX, mouseY, deleteX, rowY + 8, 76, Math.max(24, rowH - 16))) {
                    deleteDeathRule(index);
                    return true;
                }
            }
        }

        // A click on nothing ends points editing.
        deathRuleEditingIndex = -1;
        return true;
    }

    private boolean handleDropTableClick(double mouseX, double mouseY, int button) {
        final int w = Math.min(860, editorWidth() - 160);
        final int h = Math.min(560, editorHeight() - 80);
        final int x = (editorWidth() - w) / 2;
        final int y = (editorHeight() - h) / 2;
        if (button == 0 && inside(mouseX, mouseY, x + w - 116, y + 18, 88, 24)) {
            dropTableOpen = false;
            dropEditingIndex = -1;
            carriedStack = null;
            init();
            return true;
        }

        if (button == 0 && inside(mouseX, mouseY, x + w - 224, y + 18, 92, 24)) {
            addDropEntry();
            return true;
        }

        JsonArray drops = ensureArray(section("inventory"), "drops", 0);
        int listX = x + 34;
        int listY = y + 92;
        List<Integer> rowHeights = new ArrayList<>();
        for (int i = 0; i < drops.size(); i++) {
            JsonObject item = drops.get(i).isJsonObject() ? drops.get(i).getAsJsonObject() : new JsonObject();
            String id = text(item, "item", "");
            rowHeights.add(Math.max(54, EditorLabelUi.height(font,
                    LorvifenGameEditorText.literal(id.isBlank() ? "Empty drop " + (i + 1) : id), Math.max(1, w - 352)) + 30));
        }

        completeDropRows.bounds(listX, listY, w - 72, Math.max(1, h - 240), rowHeights);
        if (completeDropRows.click(mouseX, mouseY, button)) {
            return true;
        }

        if (completeDropRows.contains(mouseX, mouseY)) {
            for (LabelFlowLayout.Cell cell : completeDropRows.visible()) {
                int index = cell.index();
                int rowY = cell.y();
                cell.height();
                // The slot icon works like an inventory target, so carrying, picking and the item
                // picker all apply to drop rows.
                if (inside(mouseX, mouseY, listX + 12, rowY + 6, 36, 36)) {
                    clickTargetSlot("drop." + index, button);
                    return true;
                }

                if (button == 0 && inside(mouseX, mouseY, listX + w - 278, rowY + 15, 72, 22)) {
                    dropEditingIndex = index;
                    return true;
                }

                if (button == 0 && inside(mouseX, mouseY, listX + w - 184, rowY + 14, 68, 24)) {
                    deleteDropEntry(index);
                    return true;
                }
            }
        }

        // Player inventory under the list, at the same place renderDropTable draws it.
        int playerSlot = modalPlayerSlotAt(mouseX, mouseY, x + 34, y + h - 112);
        if (button == 0 && playerSlot >= 0) {
            clickPlayerSlot(playerSlot);
            return true;
        }

        dropEditingIndex = -1;
        return true;
    }

    private boolean editDeathRuleKey(int keyCode) {
        if (deathRuleEditingIndex < 0) {
            return true;
        }

        String value = deathRulePointsValue(deathRuleEditingIndex);
        if (keyCode == 259 /* backspace */) {
            // Backspace drops one character; Delete clears; Enter ends editing; other keys are
            // swallowed.
            setDeathRulePoints(deathRuleEditingIndex, value.isEmpty() ? "" : value.substring(0, value.length() - 1));
            return true;
        }

        if (keyCode == 261 /* delete */) {
            setDeathRulePoints(deathRuleEditingIndex, "");
            return true;
        }

        if (keyCode == 257 /* enter */ || keyCode == 335 /* keypad enter */) {
            deathRuleEditingIndex = -1;
            return true;
        }

        return true;
    }

    private boolean editDeathRuleChar(char codePoint) {
        if (deathRuleEditingIndex < 0) {
            return true;
        }

        JsonObject rule = deathRule(deathRuleEditingIndex);
        String value = deathRulePointsValue(deathRuleEditingIndex);
        // Digits append up to eight characters.
        if (codePoint >= '0' && codePoint <= '9') {
            if (value.length() < 8) {
                setDeathRulePoints(deathRuleEditingIndex, value + codePoint);
            }

            return true;
        }

        // A minus is accepted only for set rules and only as the first character.
        if (codePoint == '-' && "set".equals(deathRuleOp(rule)) && value.isBlank()) {
            setDeathRulePoints(deathRuleEditingIndex, "-");
        }

        return true;
    }

    private void addDropEntry() {
        syncFields();
        JsonArray drops = ensureArray(section("inventory"), "drops", 0);
        final JsonObject entry = emptyStack();
        entry.addProperty("chance", "100");
        drops.add(entry);
        dropEditingIndex = drops.size() - 1;
        // Scroll jumps so the new last entry is visible.
        dropTableScroll = Math.max(0, drops.size() - dropVisibleRows(Math.min(560, editorHeight() - 80)));
        status = "Drop entry added.";
    }

    private void deleteDropEntry(int index) {
        syncFields();
        JsonArray drops = ensureArray(section("inventory"), "drops", 0);
        if (index >= 0 && index < drops.size()) {
            drops.remove(index);
            // Keeps the editing index on the same entry after removal.
            if (dropEditingIndex == index) {
                dropEditingIndex = -1;
            } else if (dropEditingIndex > index) {
                dropEditingIndex--;
            }

            dropTableScroll = clamp(dropTableScroll, 0, Math.max(0, drops.size() - dropVisibleRows(Math.min(560, editorHeight() - 80))));
            status = "Drop entry deleted.";
        }
    }

    private boolean editDropChanceKey(int keyCode) {
        if (dropEditingIndex < 0) {
            return true;
        }

        String value = dropChanceValue(dropEditingIndex);
        if (keyCode == 259 /* backspace */) {
            setDropChance(dropEditingIndex, value.isEmpty() ? "" : value.substring(0, value.length() - 1));
            return true;
        }

        if (keyCode == 261 /* delete */) {
            setDropChance(dropEditingIndex, "");
            return true;
        }

        if (keyCode == 257 /* enter */ || keyCode == 335 /* keypad enter */) {
            dropEditingIndex = -1;
            return true;
        }

        return true;
    }

    private boolean editDropChanceChar(char codePoint) {
        if (dropEditingIndex < 0) {
            return true;
        }

        // Digits and one decimal point, up to eight characters, such as 12.5.
        if ((codePoint >= '0' && codePoint <= '9') || codePoint == '.') {
            String value = dropChanceValue(dropEditingIndex);
            if (value.length() < 8 && (codePoint != '.' || !value.contains("."))) {
                setDropChance(dropEditingIndex, value + codePoint);
            }
        }

        return true;
    }

    private String dropChanceValue(int index) {
        final JsonArray drops = ensureArray(section("inventory"), "drops", 0);
        final JsonObject drop = index >= 0 && index < drops.size() && drops.get(index).isJsonObject()
                ? drops.get(index).getAsJsonObject()
                : new JsonObject();
        // A missing chance reads as 100.
        return text(drop, "chance", "100");
    }

    private void renderScreen(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        double scale = renderScale();
        // Mouse coordinates become editor coordinates and the pose is scaled, so everything below
        // draws in the 1280 by 680 design space.
        int editorMouseX = (int) Math.round(mouseX / scale);
        int editorMouseY = (int) Math.round(mouseY / scale);
        graphics.pose().pushMatrix();
        graphics.pose().scale((float) scale, (float) scale);
        int screenWidth = editorWidth();
        int screenHeight = editorHeight();
        // Resets the label group for this frame; modal layers reset it again so their labels are
        // tracked separately.
        completeLabels.beginFrame();
        graphics.fill(0, 0, screenWidth, screenHeight, -267250405);
        drawPanel(graphics, 12, 10, screenWidth - 24, 52);
        EditorTopbarLayout.drawDivider(graphics, screenWidth);
        drawPanel(graphics, 12, 70, 196, screenHeight - 92);
        drawPanel(graphics, 224, 70, screenWidth - 248, screenHeight - 92);
        drawWorkAreaDividers(graphics, screenWidth, screenHeight);
        int titleX = entityId >= 0 ? 470 : 320;
        graphics.text(font, LorvifenGameEditorText.translate("lorvifen.editor.ui.display_faction_combat_ai_inventory_model_role_is_excluded_43dfbb"), titleX, 36, DrmTextColor.legacy(DrmUiTextColors.secondary()), DrmUiTextColors.shadowEnabled());
        graphics.text(font, basicText("Current") + ": " + basicText(TABS[Math.max(0, Math.min(TABS.length - 1, tab))]),
                236, 82, DrmTextColor.legacy(0x8DBBFF), false);
        drawLabels(graphics, editorMouseX, editorMouseY, partialTick);
        if (tab == 1 && factionSubTab == 1) {
            completeGlobalRows.draw(graphics, font, globalFactionIndex, editorMouseX, editorMouseY);
        }
        drawFieldBackdrops(graphics);
        drawDisabledControls(graphics);
        // Works on a copy of the children, since drawing may change the list.
        for (GuiEventListener child : List.copyOf(children())) {
            if (child instanceof AbstractWidget widget) {
                // Each widget is clipped to where the caption flow placed it.
                boolean clip = captionFlow.clip(graphics, child);
                widget.extractRenderState(graphics, editorMouseX, editorMouseY, partialTick);
                captionFlow.unclip(graphics, clip);
            }
        }
        captionFlow.draw(graphics);
        // Styled buttons are painted over the widgets using their role.
        drawStyledButtons(graphics, editorMouseX, editorMouseY);
        if (tab == 2) drawCombatAiScrollbar(graphics);
        completeLabels.draw(graphics, font, "status", status, 236, screenHeight - 46, screenWidth - 284, 26, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled(), false, null);
        // Modal layers are drawn between begin and end in a fixed order, with end in finally so
        // the modal state is closed even when drawing throws.
        if (modalOpen()) {
            completeLabels.beginFrame();
            EditorFlyoutUi.begin(graphics, screenWidth, screenHeight);
            try {
                if (dropTableOpen) renderDropTable(graphics, editorMouseX, editorMouseY);
                if (deathRulesOpen) renderDeathRules(graphics, editorMouseX, editorMouseY);
                if (flyout != null) renderFlyout(graphics, editorMouseX, editorMouseY);
                if (colorPickerOpen) renderColorPicker(graphics, editorMouseX, editorMouseY);
                if (deleteConfirmOpen) renderDeleteConfirm(graphics, editorMouseX, editorMouseY);
                if (closeConfirmOpen) renderCloseConfirm(graphics, editorMouseX, editorMouseY);
                renderCarriedStack(graphics, editorMouseX, editorMouseY);
            } finally {
                EditorFlyoutUi.end(graphics);
            }
        } else if (tab == 3 && activeHelpStep < 0) {
            renderCarriedStack(graphics, editorMouseX, editorMouseY);
        }
        if (activeHelpStep >= 0) {
            completeLabels.beginFrame();
            EditorFlyoutUi.begin(graphics, screenWidth, screenHeight);
            try {
                renderHelpTour(graphics, editorMouseX, editorMouseY);
            } finally {
                EditorFlyoutUi.end(graphics);
            }
        }
        // The dropdown is drawn last, over everything else.
        EditorDropdownLayer.render(this, graphics, editorMouseX, editorMouseY);
        graphics.pose().popMatrix();
    }

    /**
     * Key of text and position, so the same text at two places is two captions.
     */
    private String captionKey(String text, int x, int y) { return x + ":" + y + ":" + text; }

    private void basicCaption(GuiGraphicsExtractor g, String text, int x, int y, int color, boolean section) {
        String key = captionKey(text, x, y);
        if (collectingCaptions) {
            // Layout pass: register the caption so the flow can reposition it.
            BasicCaption caption = new BasicCaption(text, color, section, x, y, Math.max(12, editorWidth() - x - 48));
            captionGeometry.put(key, caption);
            captionFlow.add(caption, x, y, caption.bounds.width(), section ? 16 : 10, 10, text, true, rect -> caption.bounds = rect);
            return;
        }
        // Drawing pass: a registered caption draws at its flowed bounds, an unregistered one at
        // its original place.
        BasicCaption caption = captionGeometry.get(key);
        if (caption == null) {
            EditorLabelUi.draw(g, font, LorvifenGameEditorText.literal(text), x, y, Math.max(1, editorWidth() - x - 48), color, false);
            return;
        }
        boolean clip = captionFlow.clip(g, caption);
        EditorOwnerFormFlow.Rect r = caption.bounds;
        EditorLabelUi.draw(g, font, LorvifenGameEditorText.literal(text), r.x(), r.y(), r.width(), color, false);
        // Section titles get a divider under their bounds.
        if (section) DrmUiSkinRenderer.drawClientDivider(g, r.x(), r.y() + r.height() - 1, r.width(), 1429880650);
        captionFlow.unclip(g, clip);
    }

    private void buildCaptionFlow() {
        captionFlow.begin("npc-basic:" + tab + ":" + factionSubTab);
        captionGeometry.clear(); swatchGeometry.clear();
        // Regions per tab: full height for combat and AI, the detail column for global factions, a
        // 104 high header for inventory, and the form column left of the preview otherwise.
        int height = editorHeight() - 150, right = editorWidth() - 348;
        if (tab == 2) captionFlow.region(236, 92, editorWidth() - 284, height);
        else if (tab == 1 && factionSubTab != 0) captionFlow.region(542, 146, editorWidth() - 590, Math.max(1, editorHeight() - 208));
        else if (tab == 3) captionFlow.region(236, 92, Math.max(1, right - 236), 104);
        else captionFlow.region(236, 92, Math.max(1, right - 236), height);
        // Buttons and boxes are registered with their styled geometry; the identity set keeps them
        // from being registered again as plain widgets.
        Set<Object> registered = Collections.newSetFromMap(new IdentityHashMap<>());
        for (StyledButton style : styledButtons) {
            Button b = style.button; registered.add(b);
            int measured = 20;
            captionFlow.add(b, style.x, style.y, style.width, style.height, measured, style.label, false, r -> {
                style.x = r.x(); style.y = r.y(); style.width = r.width(); style.height = r.height(); EditorOwnerFormFlow.widget(b, r);
            });
        }
        for (FieldStyle f : fieldStyles) {
            registered.add(f.box);
            captionFlow.add(f.box, f.x, f.y, f.width, f.height, f.height, "", false, r -> { f.x = r.x(); f.y = r.y(); f.width = r.width(); f.height = r.height(); EditorOwnerFormFlow.widget(f.box, new EditorOwnerFormFlow.Rect(r.x(), r.y(), r.width(), r.height())); });
        }
        for (DisabledControl c : disabledControls) {
            // Placeholders measure at least their wrapped text height.
            captionFlow.add(c, c.x, c.y, c.width, c.height, Math.max(c.height, EditorLabelUi.height(font, LorvifenGameEditorText.literal(c.text), c.width)), c.text, false, r -> { c.x = r.x(); c.y = r.y(); c.width = r.width(); c.height = r.height(); });
        }
        // Remaining widgets, such as swatch buttons added directly, are registered with their own
        // geometry.
        for (GuiEventListener child : children()) {
            if (child instanceof AbstractWidget widget && !registered.contains(child)) {
                captionFlow.add(widget, widget.getX(), widget.getY(), widget.getWidth(), widget.getHeight(), widget.getHeight(), "", false, r -> EditorOwnerFormFlow.widget(widget, r));
            }
        }
        // Run the label pass without drawing to collect caption geometry.
        collectingCaptions = true;
        try { drawLabels(null, 0, 0, 0f); } finally { collectingCaptions = false; }
        // Finishing lets the flow compute positions and call each registered callback.
        captionFlow.finish(font);
    }

    private void drawWorkAreaDividers(GuiGraphicsExtractor graphics, int width, int height) {
        DrmUiSkinRenderer.drawClientVerticalDivider(graphics, 216, 70, Math.max(0, height - 92), -10919569);
        if (data == null) return;
        if (tab == 1 && factionSubTab == 1) {
            DrmUiSkinRenderer.drawClientVerticalDivider(graphics, 528, 138, Math.max(0, height - 196), -10919569);
        }
        // The preview divider appears on the tabs that show the preview.
        if (tab == 0 || tab == 3 || tab == 4) {
            DrmUiSkinRenderer.drawClientVerticalDivider(graphics, width - 338, 80, Math.max(0, height - 150), -10919569);
        }
    }

    private void renderCarriedStack(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        if (carriedStack == null || text(carriedStack, "item", "").isBlank()) return;
        ItemStack stack = stackFromJson(carriedStack);
        // Drawn centred on the cursor.
        if (!stack.isEmpty()) ItemRenderUtil.renderWithCount(graphics, font, stack, mouseX - 8, mouseY - 8);
    }

    /**
     * Any of these open means modal input handling and modal drawing.
     */
    private boolean modalOpen() { return dropTableOpen || deathRulesOpen || flyout != null || colorPickerOpen || deleteConfirmOpen || closeConfirmOpen; }

    private void addHelpStep(int x, int y, int width, int height, String title, String text) {
        // Steps are at least 12 by 12.
        helpSteps.add(new TourStep(x, y, Math.max(12, width), Math.max(12, height), title, text));
    }

    private void addTabHelpSteps(int screenWidth) {
        int editorW = Math.max(260, screenWidth - 560);
        if (tab == 0) {
            addHelpStep(236, 102, editorW, 128, "Display Fields", "Render visibility is local-player visual state only. It does not despawn the NPC or disable interaction, targeting, dialogue, shops, or battles.");
            addHelpStep(Math.max(236, screenWidth - 336), 112, 300, 250, "NPC Preview", "Preview renders the target NPC with the edited display values. Preview scale is local until Save applies the full NPC data.");
            addHelpStep(236, 520, editorW, 92, "Asset Selectors", "Texture, cape, overlay, and RGB palette buttons open flyouts. Search and scroll there; selected values update this draft before Save.");
        } else if (tab == 1) {
            addHelpStep(236, 104, editorW, 80, "Faction", "Choose the CustomNPCs faction for this NPC. The selected faction controls normal faction relations and can be changed through the faction flyout.");
            addHelpStep(236, 190, editorW, 88, "Faction Behavior", "Attack hostile factions makes this NPC attack hostile faction members. Defend faction members makes it help allies.");
            addHelpStep(236, 300, editorW, 96, "On Death", "Add faction point rules applied to the player who killed this NPC.");
        } else if (tab == 2) {
            addHelpStep(236, 104, editorW, 116, "Core Combat", "Set max health, aggro range, idle/combat regen, respawn time, and creature type. Creature type opens a clear choice flyout.");
            addHelpStep(236, 240, editorW, 98, "Damage Rules", "Toggle fire immunity, drowning, fall damage, sun burning, potion immunity, and cobweb handling.");
            addHelpStep(236, 380, editorW, 172, "Melee / Ranged", "Set melee strength, delay, range, knockback, plus ranged strength, speed, range, accuracy, delay, burst, shots, and aim animation.");
        } else if (tab == 3) {
            addHelpStep(236, 104, editorW, 92, "EXP / Loot Mode", "Set min/max experience and choose the CustomNPCs loot mode. Drop table opens the list drop editor.");
            addHelpStep(236, 220, editorW, 110, "Equipment", "Use Right Hand, Left Hand, Projectile, Head, Chest, Legs, and Boots slots. Drag from player inventory and place/clear slots.");
            addHelpStep(236, 430, editorW, 110, "Player Inventory", "Inventory slots render counts and support carrying an item at the cursor while assigning NPC equipment or drops.");
        }
    }

    private void startHelpTour() {
        if (helpSteps.isEmpty()) { status = "No help steps available."; return; }
        activeHelpStep = 0;
    }

    private boolean handleHelpTourClick(double mouseX, double mouseY, int button) {
        if (button != 0) return true;
        // Uses the button rectangles saved by the last renderHelpTour.
        if (inside(mouseX, mouseY, helpSkipX, helpSkipY, helpSkipW, 24)) { activeHelpStep = -1; return true; }
        if (inside(mouseX, mouseY, helpNextX, helpNextY, helpNextW, 24)) {
            activeHelpStep++;
            // Past the last step the tour ends.
            if (activeHelpStep >= helpSteps.size()) activeHelpStep = -1;
            return true;
        }
        return true;
    }

    private void renderHelpTour(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        if (helpSteps.isEmpty()) { activeHelpStep = -1; return; }
        // Clamps the step in case the list shrank after a rebuild.
        activeHelpStep = clamp(activeHelpStep, 0, helpSteps.size() - 1);
        TourStep step = helpSteps.get(activeHelpStep);
        EditorFlyoutUi.drawScrim(graphics, editorWidth(), editorHeight());
        graphics.outline(step.x - 4, step.y - 4, step.width + 8, step.height + 8, -5767312);
        int w = Math.min(360, editorWidth() - 60), h = 126;
        // The panel goes right of the step, clamped to the screen.
        int x = clamp(step.x + step.width + 18, 24, editorWidth() - w - 24);
        int y = clamp(step.y, 24, editorHeight() - h - 24);
        // Move the panel to the left side if it would cover the highlighted step.
        if (inside(step.x, step.y, x, y, w, h) || inside(step.x + step.width, step.y + step.height, x, y, w, h)) x = clamp(step.x - w - 18, 24, editorWidth() - w - 24);
        drawModalPanel(graphics, x, y, w, h);
        graphics.text(font, (activeHelpStep + 1) + " / " + helpSteps.size(), x + w - 62, y + 18, DrmTextColor.legacy(-7488513), false);
        EditorLabelUi.draw(graphics, font, LorvifenGameEditorText.literal(step.title), x + 18, y + 14, w - 104, -5767312, false);
        completeLabels.draw(graphics, font, "tour-body", step.text, x + 18, y + 42, w - 36, Math.max(12, h - 84), DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled(), false, null);
        helpSkipW = 80; helpSkipX = x + w - 178; helpSkipY = y + h - 34;
        helpNextW = 80; helpNextX = x + w - 90; helpNextY = y + h - 34;
        drawSimpleButton(graphics, "Close", helpSkipX, helpSkipY, helpSkipW, 24, inside(mouseX, mouseY, helpSkipX, helpSkipY, helpSkipW, 24));
        drawSimpleButton(graphics, activeHelpStep == helpSteps.size() - 1 ? "Done" : "Next", helpNextX, helpNextY, helpNextW, 24, inside(mouseX, mouseY, helpNextX, helpNextY, helpNextW, 24));
    }

    private void drawLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        int x = 236, y = 92;
        if (data == null) {
            // Before data nothing is collected and only a waiting message is drawn.
            if (collectingCaptions) return;
            graphics.text(font, LorvifenGameEditorText.translate("lorvifen.editor.ui.waiting_for_server_data_430446"), x, y, DrmTextColor.legacy(0xAEB7C5), false); return;
        }
        if (editorCustomizationLocked()) { drawManagedNpcLock(graphics, x, y); return; }
        if (tab == 0) {
            // Labels sit 5 below each row's y so they line up with 20 high controls.
            label(graphics, "Name", x, y + 5); label(graphics, "Title", x, y + 43);
            label(graphics, "Texture type", x, y + 81); label(graphics, textureModeFieldLabel(), x, y + 119);
            label(graphics, "Cape", x, y + 157); label(graphics, "Overlay", x, y + 195);
            label(graphics, "Size", x, y + 233); label(graphics, "Tint", x, y + 271);
            label(graphics, "Hitbox / W H D", x, y + 375); label(graphics, modelText("hitbox.eye_height", "Eye height"), x, y + 403); renderNpcPreview(graphics, mouseX, mouseY, partialTick);
        } else if (tab == 1) {
            if (factionSubTab == 0) {
                label(graphics, "Faction", x, y + 83);
                label(graphics, "On death", x, y + 195);
            } else {
                label(graphics, "Global list", x + 28, y + 80);
                JsonObject selected = selectedGlobalFaction();
                if (selected != null) {
                    int detailX = x + 306;
                    label(graphics, "Name", detailX, y + 95);
                    label(graphics, "Color", detailX, y + 133);
                label(graphics, "Default pts", detailX, y + 171);
                label(graphics, "Neutral pts", detailX, y + 209);
                label(graphics, "Friendly pts", detailX, y + 247);
                label(graphics, "Hostile IDs", detailX, y + 331);
            }
        }
        } else if (tab == 2) {
            drawCombatAiLabels(graphics);
        } else if (tab == 3) {
            drawInventoryTab(graphics, mouseX, mouseY, partialTick);
        } else {
            drawModelLabels(graphics);
            renderNpcPreview(graphics, mouseX, mouseY, partialTick);
        }
    }

    private void drawModelLabels(GuiGraphicsExtractor graphics) {
        int x = 236, y = 104;
        label(graphics, modelText("model.provider", "Renderer"), x, y + 5);
        NpcModelSettings settings = modelSettings();
        // The customnpcs provider has no fields beyond Renderer.
        if ("customnpcs".equals(settings.provider)) return;
        label(graphics, "geckolib".equals(settings.provider) ? modelText("model.geometry", "Geometry JSON") : "Entity type", x, y + 39);
        if ("geckolib".equals(settings.provider)) {
            label(graphics, modelText("model.animation", "Animation JSON"), x, y + 73);
            label(graphics, modelText("model.clip", "Animation clip"), x, y + 151);
            label(graphics, modelText("model.speed", "Speed / Scale"), x, y + 185);
        }
    }

    private void drawCombatAiLabels(GuiGraphicsExtractor graphics) {
        int leftX = 236;
        int y = combatAiContentTop() - combatAiScroll;
        // The taczFire banner is drawn only in the drawing pass.
        if (!collectingCaptions && taczFireManaged()) {
            graphics.fill(leftX, 94, editorWidth() - 54, 118, 1429025080);
            graphics.outline(leftX, 94, editorWidth() - leftX - 54, 24, -7696488);
            graphics.text(font, LorvifenGameEditorText.translate("lorvifen.editor.ui.overridden_by_tacz_fire_dc72a8"), leftX + 12, 102, DrmTextColor.legacy(-11398), false);
        }
        sectionTitle(graphics, "Core Combat", leftX, y - 26);
        combatLabel(graphics, "Max health", leftX, y + 5);
        combatLabel(graphics, "Aggro range", leftX + 300, y + 5);
        combatLabel(graphics, "Idle regen", leftX, y + 47);
        combatLabel(graphics, "Combat regen", leftX + 300, y + 47);
        combatLabel(graphics, "Respawn", leftX, y + 89);
        combatLabel(graphics, "Creature", leftX + 300, y + 89);
        sectionTitle(graphics, "Damage Rules", leftX, y + 208);
        sectionTitle(graphics, "Melee", leftX, y + 224);
        combatLabel(graphics, "Strength", leftX, y + 253);
        combatLabel(graphics, "Delay", leftX + 300, y + 253);
        combatLabel(graphics, "Range", leftX, y + 295);
        combatLabel(graphics, "Knockback", leftX + 300, y + 295);
        sectionTitle(graphics, "Ranged", leftX, y + 352);
        combatLabel(graphics, "Strength", leftX, y + 381);
        combatLabel(graphics, "Speed", leftX + 300, y + 381);
        combatLabel(graphics, "Range", leftX, y + 423);
        combatLabel(graphics, "Accuracy (1-100)", leftX + 300, y + 423);
        combatLabel(graphics, "Delay min", leftX, y + 465);
        combatLabel(graphics, "Delay max", leftX + 300, y + 465);
        combatLabel(graphics, "Burst", leftX, y + 507);
        combatLabel(graphics, "Shots", leftX + 300, y + 507);
        y += 606;
        sectionTitle(graphics, "AI", leftX, y - 30);
        combatLabel(graphics, "Walk speed", leftX, y + 5);
        combatLabel(graphics, "Wander range", leftX + 300, y + 5);
    }

    private void drawManagedNpcLock(GuiGraphicsExtractor graphics, int x, int y) {
        // The lock panel draws only in the drawing pass.
        if (collectingCaptions) {
            return;
        }
        int width = Math.max(360, editorWidth() - x - 86);
        graphics.fill(x, y, x + width, y + 108, 1714237752);
        graphics.outline(x, y, width, 108, -7696488);
        graphics.text(font, LorvifenGameEditorText.translate("lorvifen.editor.ui.managed_npc_471c4c"), x + 16, y + 16, DrmTextColor.legacy(-11398), false);
        completeLabels.drawParagraphs(graphics, font, "managed-lock", List.of(
                LorvifenGameEditorText.literal(editorCustomizationLockMessage()),
                LorvifenGameEditorText.literal(LorvifenGameEditorText.translate("lorvifen.editor.ui.only_delete_and_clone_are_available_81a4d8"))
        ), x + 16, y + 34, width - 32, 58, DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled(), false, null, 1.0F);
        if (entityId >= 0) {
            graphics.text(font, LorvifenGameEditorText.translate("lorvifen.editor.ui.use_the_top_buttons_to_delete_this_npc_or_save_it_as_a_customnpcs_clone_923d70"), x + 16, y + 76, DrmTextColor.legacy(DrmUiTextColors.secondary()), DrmUiTextColors.shadowEnabled());
        }
    }

    private void sectionTitle(GuiGraphicsExtractor graphics, String title, int x, int y) {
        basicCaption(graphics, basicText(title), x, y, -7488513, true);
    }

    private void combatLabel(GuiGraphicsExtractor graphics, String value, int x, int y) {
        label(graphics, value, x, y);
    }

    private String textureModeFieldLabel() {
        NpcModelSettings settings = modelSettings();
        String renderer = activeTextureMode(settings);
        return "native".equals(renderer) ? modelText("texture.native", "Native Entity") : ("url".equals(renderer) ? "Skin URL" : ("player".equals(renderer) ? "Skin player" : "Skin texture"));
    }

    private void renderNpcPreview(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        if (collectingCaptions) {
            return;
        }
        // Main preview panel: 250 by 330 at previewX, y 122.
        renderNpcPreviewAt(graphics, editorWidth() - 326, 122, 250, 330, mouseX, mouseY);
    }

    private void renderNpcPreviewAt(GuiGraphicsExtractor graphics, int x, int y, int width, int height, int mouseX, int mouseY) {
        int panelWidth = Math.max(120, width);
        int panelHeight = Math.max(180, height);
        drawNpcPreviewPanel(graphics, x, y, panelWidth, panelHeight);
        graphics.text(font, LorvifenGameEditorText.translate("lorvifen.editor.ui.npc_preview_5b2aa0"), x + 16, y + 14, DrmTextColor.legacy(9288703), false);
        Entity previewed = clientEntity();
        if (previewed instanceof LivingEntity living) {
            // Draft values are pushed onto the live entity before drawing, except while locked.
            if (!editorCustomizationLocked()) {
                applyPreviewDisplay(living);
                applyPreviewEquipment(living);
            }
            NpcModelSettings previewSettings = previewModelSettings();
            // A geckolib texture-mode preview is drawn by GeckoLib and ends here.
            if (renderLocalGeckoDisplayPreview(graphics, living, previewSettings, x, y, panelWidth, panelHeight, mouseX, mouseY)) {
                return;
            }
            // Player skins wait for the profile's textures, showing a loading note.
            if (!previewPlayerSkinReady(living)) {
                help(graphics, "Loading player skin...", x + 16, y + panelHeight - 16);
                return;
            }
            // Preview size comes from the draft, 80 when not positive, clamped to 24..140, then
            // reduced to fit.
            int fitScale = intValue("display.previewSize", 80);
            if (fitScale <= 0) {
                fitScale = 80;
            }
            fitScale = clamp(fitScale, 24, 140);
            boolean moddedPreview = previewSettings.usesModdedEntity();
            // A modded model draws its surrogate entity; without one the NPC itself is used and
            // the miss is logged.
            LivingEntity renderEntity = moddedPreview ? previewModelEntity(living) : living;
            if (moddedPreview && renderEntity == living) {
                reportPreviewModelUnavailable(living);
            }
            syncPreviewModelEquipment(living, renderEntity);
            fitScale = fittedPreviewScale(renderEntity, fitScale, panelWidth, panelHeight);
            // Only the display tab's main panel records scale and base for hitbox hit testing.
            boolean hitboxPreview = mainHitboxPreview(x, y, width, height);
            if (hitboxPreview) {
                lastMainPreviewScale = fitScale;
            }
            int centerX = x + panelWidth / 2;
            int baseY = y + panelHeight - 44;
            if (hitboxPreview) {
                lastMainPreviewBaseY = baseY;
            }
            // Follow mode turns the entity 0.38° per pixel from the centre, clamped to ±75, so a
            // cursor 100 pixels right gives 38°.
            float yaw = previewFollowCursor ? clampPreviewAngle((mouseX - centerX) * 0.38F, -75.0F, 75.0F) : previewYaw;
            float pitch = previewFollowCursor ? clampPreviewAngle((mouseY - (y + panelHeight / 2.0F)) * 0.2F, -30.0F, 30.0F) : previewPitch;
            RuntimeException failure = null;
            try {
                graphics.nextStratum();
                float guiScale = (float) renderScale();
                // Scissor corners are multiplied by renderScale into screen pixels.
                int clipLeft = Math.round((x + 8) * guiScale);
                int clipTop = Math.round((y + 36) * guiScale);
                int clipRight = Math.round((x + panelWidth - 8) * guiScale);
                int clipBottom = Math.round((y + panelHeight - 8) * guiScale);
                graphics.enableScissor(clipLeft, clipTop, clipRight, clipBottom);
                if (renderEntity != living) {
                    syncPreviewModelEquipment(living, renderEntity);
                }
                // Strata order: grid and back hitbox, then entity, then front hitbox, so the
                // hitbox can appear behind or in front.
                HitboxCanvas canvas = null;
                if (hitboxPreview) {
                    canvas = hitboxCanvas(x, y, panelWidth, panelHeight, centerX, baseY, fitScale);
                    drawHitboxGrid(graphics, canvas);
                    if (!previewHitboxForeground) {
                        drawHitboxBox(graphics, canvas, mouseX, mouseY);
                    }
                    graphics.nextStratum();
                }
                renderNativeNpcEntity(graphics, living, x, y, panelWidth, panelHeight, mouseX, mouseY, fitScale, yaw);
                graphics.nextStratum();
                if (canvas != null && previewHitboxForeground) {
                    renderHitboxForeground(graphics, canvas, mouseX, mouseY);
                }
            } catch (RuntimeException exception) {
                failure = exception;
            } finally {
                // Scissor is always disabled, even after a failure.
                graphics.disableScissor();
            }
            if (failure != null) {
                reportPreviewFailure(living, failure);
                help(graphics, "Preview unavailable. Check latest.log.", x + 16, y + panelHeight - 16);
            }
        } else {
            help(graphics, "Target NPC is not visible on this client.", x + 16, y + panelHeight - 16);
        }
    }

    private boolean renderLocalGeckoDisplayPreview(GuiGraphicsExtractor graphics, LivingEntity living, NpcModelSettings settings, int x, int y, int panelWidth, int panelHeight, int mouseX, int mouseY) {
        // Handles only geckolib models in texture mode, and returns true whenever it handles the
        // panel, even if drawing fails, so the native path is skipped.
        if (settings == null || !settings.usesGeckoLib() || !"texture".equalsIgnoreCase(activeTextureMode(settings))) {
            return false;
        }
        // Falls back to the idle clip, then resolves the name against the loaded animations.
        String requestedClip = modelPreviewClip == null || modelPreviewClip.isBlank() ? settings.clip("idle") : modelPreviewClip;
        requestedClip = GeckoLibCompat.resolvePreviewClip(settings, requestedClip);
        float yaw = previewFollowCursor ? clampPreviewAngle((mouseX - (x + panelWidth / 2.0F)) * 0.38F, -75.0F, 75.0F) : previewYaw;
        int modelWidth = Math.max(104, panelWidth - 16);
        int modelHeight = Math.max(136, panelHeight - 44);
        // Reference scale is a third of the smaller model side, at least 18; a 250 by 330 panel
        // gives 234 by 286 and about 74.3.
        float referenceScale = Math.max(18.0F, Math.min(modelWidth, modelHeight) / 3.15F);
        HitboxCanvas canvas = null;
        if (mainHitboxPreview(x, y, panelWidth, panelHeight)) {
            int centerX = x + panelWidth / 2;
            // Ground sits below the model centre by referenceScale times assetScale, clamped into
            // the panel.
            int baseY = clamp(Math.round(y + 36 + modelHeight / 2.0F + referenceScale * (float) settings.assetScale), y + 86, y + panelHeight - 8);
            lastMainPreviewScale = clamp(Math.round(referenceScale), 4, 140);
            lastMainPreviewBaseY = baseY;
            canvas = hitboxCanvas(x, y, panelWidth, panelHeight, centerX, baseY, lastMainPreviewScale);
            drawHitboxGrid(graphics, canvas);
            if (!previewHitboxForeground) {
                drawHitboxBox(graphics, canvas, mouseX, mouseY);
            }
            graphics.nextStratum();
        }
        String texture = value("display.skinTexture", "");
        boolean rendered = GeckoLibCompat.renderPreview(graphics, settings, living, texture, x + 8, y + 36, modelWidth, modelHeight, requestedClip, yaw);
        if (canvas != null && previewHitboxForeground) {
            renderHitboxForeground(graphics, canvas, mouseX, mouseY);
        }
        if (!rendered) {
            help(graphics, modelText("model.preview_unavailable", "Gecko preview unavailable."), x + 16, y + panelHeight - 16);
        }
        return true;
    }

    private int fittedPreviewScale(LivingEntity entity, int requested, int panelWidth, int panelHeight) {
        // Fits the entity: width needs 1.65 times its bounding width and height 1.08 times its
        // height. A 0.6 by 1.8 entity in 250 by 330 allows about 220 and 116, so a request of 80
        // stays 80.
        float entityWidth = Math.max(0.35F, entity.getBbWidth());
        float entityHeight = Math.max(0.35F, entity.getBbHeight());
        float byWidth = Math.max(4.0F, (panelWidth - 32.0F) / (entityWidth * 1.65F));
        float byHeight = Math.max(4.0F, (panelHeight - 104.0F) / (entityHeight * 1.08F));
        return clamp((int) Math.floor(Math.min(requested, Math.min(byWidth, byHeight))), 4, 140);
    }

    private void drawNpcPreviewPanel(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        if (!DrmUiSkinRenderer.drawClientNpcPreviewPanel(graphics, x, y, width, height)) {
            drawPanel(graphics, x, y, width, height);
        }
    }
    private LivingEntity previewModelEntity(LivingEntity npc) {
        // Reads modelData reflectively and calls its getEntity(npc); any result that is not a
        // LivingEntity, or a failure, gives the NPC itself.
        Object modelData = previewField(npc, "modelData");
        Method getter = findCompatibleMethod(modelData == null ? null : modelData.getClass(), "getEntity", new Object[] { npc });
        if (getter != null) {
            try {
                Object result = getter.invoke(modelData, npc);
                return result instanceof LivingEntity living ? living : npc;
            } catch (ReflectiveOperationException | IllegalArgumentException ignored) {
                return npc;
            }
        }
        return npc;
    }

    private void syncPreviewModelEquipment(LivingEntity source, LivingEntity rendered) {
        if (source == null || rendered == null || source == rendered) {
            return;
        }
        // Copies every slot so the surrogate wears the NPC's edited equipment.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            rendered.setItemSlot(slot, source.getItemBySlot(slot).copy());
        }
    }

    private void reportPreviewModelUnavailable(LivingEntity npc) {
        String entityClass = npc == null ? "null" : npc.getClass().getName();
        NpcModelSettings settings = previewModelSettings();
        String signature = entityClass + "|model-unavailable|" + settings.model;
        long now = System.currentTimeMillis();
        // The same signature logs at most once per five seconds.
        if (signature.equals(lastPreviewFailureSignature) && now - lastPreviewFailureLogMillis < PREVIEW_FAILURE_LOG_INTERVAL_MILLIS) {
            return;
        }
        lastPreviewFailureSignature = signature;
        lastPreviewFailureLogMillis = now;
        LorvifenGameEditorMod.log("[DRM_NPC_PREVIEW] model.unavailable"
                + " entityClass=" + entityClass
                + " renderer=" + settings.provider
                + " model=" + settings.model
                + " reason=CustomNPCs ModelData did not provide a LivingEntity surrogate yet");
    }

    private void reportPreviewFailure(LivingEntity renderedEntity, RuntimeException exception) {
        String entityClass = renderedEntity == null ? "null" : renderedEntity.getClass().getName();
        String signature = entityClass + "|" + exception.getClass().getName() + "|" + exception.getMessage();
        long now = System.currentTimeMillis();
        if (signature.equals(lastPreviewFailureSignature) && now - lastPreviewFailureLogMillis < PREVIEW_FAILURE_LOG_INTERVAL_MILLIS) {
            return;
        }
        lastPreviewFailureSignature = signature;
        lastPreviewFailureLogMillis = now;
        NpcModelSettings settings = modelSettings();
        LorvifenGameEditorMod.log("[DRM_NPC_PREVIEW] render.failed"
                + " entityClass=" + entityClass
                + " renderer=" + settings.provider
                + " model=" + settings.model
                + " type=" + exception.getClass().getSimpleName()
                + " message=" + exception.getMessage());
        // The stack trace goes to standard error alongside the log line.
        exception.printStackTrace(System.err);
    }

    private void renderNativeNpcEntity(GuiGraphicsExtractor graphics, LivingEntity entity, int x, int y, int width, int height, int mouseX, int mouseY, int scale, float yaw) {
        // Pitch uses 0.2° per pixel from the panel's middle, clamped to ±30, unless follow mode is
        // off.
        float pitch = previewFollowCursor ? clampPreviewAngle((mouseY - y - height / 2.0F) * 0.2F, -30.0F, 30.0F) : previewPitch;
        DrmEntityPreview.draw(graphics, entity, x + width / 2, y + height - 44, scale, new Vector3f(), new Quaternionf().rotationZ((float) Math.PI).rotateX((float) Math.toRadians(pitch)), new Quaternionf());
    }

    private boolean mainHitboxPreview(int x, int y, int width, int height) {
        // Only the display tab's full-size panel at the main position shows the hitbox.
        return tab == 0 && width >= 220 && height >= 280
            && x == editorWidth() - 326 && y == 122;
    }

    private HitboxCanvas hitboxCanvas(int x, int y, int width, int height, int centerX, int baseY, int previewScale) {
        int clipX = x + 12;
        int clipY = y + 86;
        int clipWidth = Math.max(48, width - 24);
        int clipHeight = Math.max(76, height - 106);
        // At least 18 pixels per block; a scale of 80 gives 57.6.
        float pixelsPerBlock = Math.max(18.0F, previewScale * 0.72F);
        // The grid plane follows the box centre height above the base line.
        int planeY = Math.round(baseY - hitboxOffsetY() * pixelsPerBlock);
        return new HitboxCanvas(clipX, clipY, clipWidth, clipHeight, centerX, baseY, planeY, pixelsPerBlock);
    }

    private void renderHitboxPreview(GuiGraphicsExtractor graphics, int x, int y, int width, int height, int centerX, int baseY, int previewScale, int mouseX, int mouseY) {
        HitboxCanvas canvas = hitboxCanvas(x, y, width, height, centerX, baseY, previewScale);
        drawHitboxGrid(graphics, canvas);
        drawHitboxBox(graphics, canvas, mouseX, mouseY);
    }

    private void renderHitboxForeground(GuiGraphicsExtractor graphics, HitboxCanvas canvas, int mouseX, int mouseY) {
        graphics.pose().pushMatrix();
        try {
            graphics.nextStratum();
            drawHitboxBox(graphics, canvas, mouseX, mouseY);
            graphics.nextStratum();
        } finally {
            graphics.pose().popMatrix();
        }
    }

    private void drawHitboxGrid(GuiGraphicsExtractor graphics, HitboxCanvas canvas) {
        int faint = 574313844;
        int strong = 1431009448;
        int axis = -1434859521;
        int floor = 1719722378;
        // Grid spacing is a quarter block clamped to 8..18 pixels, so 57.6 pixels per block gives
        // 14. Lines start from the centre so one passes through it, and every fourth line is
        // strong.
        int spacing = clamp(Math.round(canvas.pixelsPerBlock / 4.0F), 8, 18);
        int left = canvas.clipX;
        int top = canvas.clipY;
        int right = canvas.clipX + canvas.clipW - 1;
        int bottom = canvas.clipY + canvas.clipH - 1;
        int startX = canvas.centerX - Math.round((canvas.centerX - left) / (float) spacing) * spacing;
        for (int x = startX; x <= right; x += spacing) {
            int color = Math.abs(x - canvas.centerX) < 1 ? axis : (Math.abs(x - canvas.centerX) / spacing % 4 == 0 ? strong : faint);
            drawSharpLine(graphics, x, top, x, bottom, color, canvas);
        }
        int startY = canvas.planeY - Math.round((canvas.planeY - top) / (float) spacing) * spacing;
        for (int y = startY; y <= bottom; y += spacing) {
            int color = Math.abs(y - canvas.planeY) < 1 ? floor : (Math.abs(y - canvas.planeY) / spacing % 4 == 0 ? strong : faint);
            drawSharpLine(graphics, left, y, right, y, color, canvas);
        }
    }

    private void drawHitboxBox(GuiGraphicsExtractor graphics, HitboxCanvas canvas, int mouseX, int mouseY) {
        float width = hitboxWidth();
        float height = hitboxHeight();
        float length = hitboxDepth();
        float centerOffsetX = hitboxOffsetX();
        float centerOffsetY = hitboxOffsetY();
        float centerOffsetZ = hitboxOffsetZ();
        int frontLeft = Math.round(canvas.centerX + (centerOffsetX - width * 0.5F) * canvas.pixelsPerBlock);
        int frontRight = Math.round(canvas.centerX + (centerOffsetX + width * 0.5F) * canvas.pixelsPerBlock);
        int frontTop = Math.round(canvas.baseY - (centerOffsetY + height * 0.5F) * canvas.pixelsPerBlock);
        int frontBottom = Math.round(canvas.baseY - (centerOffsetY - height * 0.5F) * canvas.pixelsPerBlock);
        // Depth is shown obliquely: the back face moves left by 0.34 and up by 0.18 of depth plus
        // Z offset; depth 0.6 at 57.6 gives 12 pixels left and 6 up.
        int shiftX = Math.round((centerOffsetZ + length) * canvas.pixelsPerBlock * 0.34F);
        int shiftY = -Math.round((centerOffsetZ + length) * canvas.pixelsPerBlock * 0.18F);
        int backLeft = frontLeft - shiftX;
        int backRight = frontRight - shiftX;
        int backTop = frontTop + shiftY;
        int backBottom = frontBottom + shiftY;
        int edge = -6881429;
        int backEdge = -1435969025;
        int active = -3990;
        drawRectOutline(graphics, backLeft, backTop, backRight, backBottom, backEdge, canvas);
        drawRectOutline(graphics, frontLeft, frontTop, frontRight, frontBottom, edge, canvas);
        drawSharpLine(graphics, frontLeft, frontTop, backLeft, backTop, backEdge, canvas);
        drawSharpLine(graphics, frontRight, frontTop, backRight, backTop, backEdge, canvas);
        drawSharpLine(graphics, frontLeft, frontBottom, backLeft, backBottom, backEdge, canvas);
        drawSharpLine(graphics, frontRight, frontBottom, backRight, backBottom, backEdge, canvas);
        // The resize handle at the top-right corner highlights while dragging or hovered.
        boolean activeResize = "boxResize".equals(hitboxDragKind) || inside(mouseX, mouseY, frontRight - 12, frontTop - 12, 24, 24);
        drawHandle(graphics, frontRight, frontTop, activeResize ? active : edge, canvas);
        drawEyeHeightMarker(graphics, canvas, mouseX, mouseY);
    }

    private void drawEyeHeightMarker(GuiGraphicsExtractor graphics, HitboxCanvas canvas, int mouseX, int mouseY) {
        int eyeY = Math.round(canvas.baseY - hitboxEyeHeight() * canvas.pixelsPerBlock);
        boolean highlighted = "eyeHeight".equals(hitboxDragKind)
                || inside(mouseX, mouseY, canvas.centerX - 12, eyeY - 12, 24, 24);
        int color = highlighted ? 0xFFFFF06A : 0xFFFF6BD6;
        drawSharpLine(graphics, canvas.centerX - 9, eyeY, canvas.centerX + 9, eyeY, color, canvas);
        drawSharpLine(graphics, canvas.centerX, eyeY - 5, canvas.centerX, eyeY + 5, color, canvas);
        drawHandle(graphics, canvas.centerX, eyeY, color, canvas);
    }

    private void drawRectOutline(GuiGraphicsExtractor graphics, int left, int top, int right, int bottom, int color, HitboxCanvas canvas) {
        drawSharpLine(graphics, left, top, right, top, color, canvas);
        drawSharpLine(graphics, right, top, right, bottom, color, canvas);
        drawSharpLine(graphics, right, bottom, left, bottom, color, canvas);
        drawSharpLine(graphics, left, bottom, left, top, color, canvas);
    }

    private void drawHandle(GuiGraphicsExtractor graphics, int x, int y, int color, HitboxCanvas canvas) {
        drawFilledClipped(graphics, x - 3, y - 3, x + 4, y + 4, 0xFF101820, canvas);
        drawFilledClipped(graphics, x - 2, y - 2, x + 3, y + 3, color, canvas);
    }

    private void drawSharpLine(GuiGraphicsExtractor graphics, int x1, int y1, int x2, int y2, int color, HitboxCanvas canvas) {
        // Vertical and horizontal lines are single fills; other lines are stepped pixel by pixel
        // with Bresenham's algorithm.
        if (x1 == x2) {
            drawFilledClipped(graphics, x1, Math.min(y1, y2), x1 + 1, Math.max(y1, y2) + 1, color, canvas);
            return;
        }

        if (y1 == y2) {
            drawFilledClipped(graphics, Math.min(x1, x2), y1, Math.max(x1, x2) + 1, y1 + 1, color, canvas);
            return;
        }

        int dx = Math.abs(x2 - x1);
        int dy = Math.abs(y2 - y1);
        int sx = x1 < x2 ? 1 : -1;
        int sy = y1 < y2 ? 1 : -1;
        int err = dx - dy;
        int x = x1;
        int y = y1;
        while (true) {
            drawPixel(graphics, x, y, color, canvas);
            if (x == x2 && y == y2) {
                return;
            }
            int e2 = err * 2;
            if (e2 > -dy) {
                err -= dy;
                x += sx;
            }
            if (e2 < dx) {
                err += dx;
                y += sy;
            }
        }
    }

    private void drawPixel(GuiGraphicsExtractor graphics, int x, int y, int color, HitboxCanvas canvas) {
        // Pixels outside the clip are skipped.
        if (x < canvas.clipX || x >= canvas.clipX + canvas.clipW
                || y < canvas.clipY || y >= canvas.clipY + canvas.clipH) {
            return;
        }

        graphics.fill(x, y, x + 1, y + 1, color);
    }

    private void drawFilledClipped(GuiGraphicsExtractor graphics, int left, int top, int right, int bottom, int color, HitboxCanvas canvas) {
        // Rectangles are clamped to the clip and skipped when nothing remains.
        int x1 = clamp(left, canvas.clipX, canvas.clipX + canvas.clipW);
        int y1 = clamp(top, canvas.clipY, canvas.clipY + canvas.clipH);
        int x2 = clamp(right, canvas.clipX, canvas.clipX + canvas.clipW);
        int y2 = clamp(bottom, canvas.clipY, canvas.clipY + canvas.clipH);
        if (x2 > x1 && y2 > y1) {
            graphics.fill(x1, y1, x2, y2, color);
        }
    }

    private void applyPreviewEquipment(LivingEntity living) {
        // Equipment is pushed only after the inventory differs from the loaded baseline.
        if (living == null || data == null || editorCustomizationLocked() || !previewSectionChanged("inventory")) {
            return;
        }

        preparePreviewUpdates(living);
        JsonElement equipment = element("inventory");
        // Skips when the same inventory JSON was already applied and the entity still holds the
        // cached stacks.
        if (previewEquipmentApplied && Objects.equals(appliedPreviewEquipment, equipment) && previewEquipmentMatches(living)) {
            return;
        }

        // armor.0 to armor.3 map to head, chest, legs and feet; projectile has no preview slot.
        setPreviewSlot(living, EquipmentSlot.MAINHAND, stackFromJson(getStackTarget("rightHand")));
        setPreviewSlot(living, EquipmentSlot.OFFHAND, stackFromJson(getStackTarget("leftHand")));
        setPreviewSlot(living, EquipmentSlot.HEAD, stackFromJson(getStackTarget("armor.0")));
        setPreviewSlot(living, EquipmentSlot.CHEST, stackFromJson(getStackTarget("armor.1")));
        setPreviewSlot(living, EquipmentSlot.LEGS, stackFromJson(getStackTarget("armor.2")));
        setPreviewSlot(living, EquipmentSlot.FEET, stackFromJson(getStackTarget("armor.3")));
        appliedPreviewEquipment = equipment == null ? null : equipment.deepCopy();
        previewEquipmentApplied = true;
    }

    private void setPreviewSlot(LivingEntity living, EquipmentSlot slot, ItemStack stack) {
        living.setItemSlot(slot, stack == null ? ItemStack.EMPTY : stack);
        // Caches a copy for previewEquipmentMatches.
        previewEquipmentStacks.put(slot, stack == null ? ItemStack.EMPTY : stack.copy());
    }

    private void applyPreviewDisplay(LivingEntity living) {
        if (living == null || data == null || editorCustomizationLocked()) {
            return;
        }

        preparePreviewUpdates(living);
        // The NPC's display object is read by reflection; without it nothing is pushed.
        Object display = previewField(living, "display");
        if (display == null) {
            return;
        }
        NpcModelSettings settings = previewModelSettings();
        String provider = settings.provider;
        String textureMode = activeTextureMode(settings);
        // A local GeckoLib texture preview never pushes the skin onto the entity.
        boolean localGeckoTexturePreview = settings.usesGeckoLib()
                && "texture".equalsIgnoreCase(textureMode);
        boolean skinAllowed = NpcModelDisplayPolicy.allows(provider, NpcModelDisplayPolicy.Capability.SKIN)
                && NpcModelDisplayPolicy.appliesNpcSkin(settings)
                && !localGeckoTexturePreview;
        String skinUrl = value("display.skinUrl", "");
        String skinTexture = value("display.skinTexture", "").trim();
        String skinPlayer = value("display.skinPlayer", "").trim();
        boolean textureDraftChanged = previewValueChanged("display.textureMode")
                || previewValueChanged("display.skinTexture")
                || previewValueChanged("display.skinUrl")
                || previewValueChanged("display.skinPlayer");
        // A texture change counts only when the draft differs from the baseline and from what was
        // last pushed for the active mode.
        boolean textureChanged = skinAllowed && textureDraftChanged && (
                !textureMode.equals(previewAppliedTextureMode)
                        || "texture".equals(textureMode) && !skinTexture.equals(previewAppliedSkinTexture)
                        || "url".equals(textureMode) && !skinUrl.equals(previewAppliedSkinUrl)
                        || "player".equals(textureMode) && !skinPlayer.equals(previewAppliedSkinPlayer));
        if (textureChanged) {
            // Clears cached texture locations and skin retry state so the new skin is loaded.
            clearPreviewTextureLocations(living);
            previewUrlSkinRequestKey = "";
            previewUrlSkinRetryFrames = 0;
            previewPlayerSkinRequestKey = "";
            previewPlayerSkinRetryFrames = 0;
        }
        // Each remaining field is pushed only when it differs from the loaded baseline.
        if (previewValueChanged("display.name")) {
            applyPreviewValue(display, "setName", value("display.name", ""));
        }
        if (previewValueChanged("display.title")) {
            applyPreviewValue(display, "setTitle", value("display.title", ""));
        }
        if (skinAllowed && textureDraftChanged) {
            applyPreviewField(display, "skinType", previewSkinType(textureMode));
            if ("url".equals(textureMode)) {
                applyPreviewValue(display, "setSkinUrl", skinUrl);
            } else if ("player".equals(textureMode)) {
                // Player skins are set and loaded only on a real change, not on every frame.
                if (textureChanged) {
                    applyPreviewValue(display, "setSkinPlayer", skinPlayer);
                    loadPreviewPlayerProfile(display);
                }
            } else {
                applyPreviewValue(display, "setSkinTexture", skinTexture);
            }
            previewAppliedTextureMode = textureMode;
            previewAppliedSkinTexture = "texture".equals(textureMode) ? skinTexture : "";
            previewAppliedSkinUrl = "url".equals(textureMode) ? skinUrl : "";
            previewAppliedSkinPlayer = "player".equals(textureMode) ? skinPlayer : "";
        }
        if (previewValueChanged("display.capeTexture")) {
            applyPreviewValue(display, "setCapeTexture", value("display.capeTexture", ""));
        }
        if (previewValueChanged("display.overlayTexture")) {
            applyPreviewValue(display, "setOverlayTexture", value("display.overlayTexture", ""));
        }
        if (previewValueChanged("display.showName")) {
            applyPreviewValue(display, "setShowName", intValue("display.showName", 0));
        }
        if (previewValueChanged("display.size")) {
            applyPreviewValue(display, "setSize", intValue("display.size", 5));
        }
        if (previewValueChanged("display.tint")) {
            applyPreviewValue(display, "setTint", intValue("display.tint", 0xFFFFFF));
        }
        if (previewValueChanged("display.bossbar")) {
            applyPreviewValue(display, "setBossbar", intValue("display.bossbar", 0));
        }
        if (previewValueChanged("display.hitboxState")) {
            applyPreviewValue(display, "setHitboxState", intValue("display.hitboxState", 0));
        }
        if (previewValueChanged("display.livingAnimation")) {
            applyPreviewValue(display, "setHasLivingAnimation", boolValue("display.livingAnimation", true));
        }
        if (previewValueChanged("display.showLayers")) {
            applyPreviewValue(display, "setShowLayers", boolValue("display.showLayers", true));
        }
        if (previewValueChanged("display.overlayGlowing")) {
            applyPreviewValue(display, "setOverlayGlowing", boolValue("display.overlayGlowing", false));
        }
    }

    private int previewSkinType(String mode) {
        // Skin types: url 2, player 1, anything else 0.
        if ("url".equalsIgnoreCase(mode)) {
            return 2;
        }

        return "player".equalsIgnoreCase(mode) ? 1 : 0;
    }

    private boolean previewPlayerSkinReady(LivingEntity living) {
        // Not player mode, a blank name or no display object all count as ready.
        if (!"player".equalsIgnoreCase(activeTextureMode(previewModelSettings()))) {
            return true;
        }

        String skinPlayer = value("display.skinPlayer", "").trim();
        if (skinPlayer.isBlank()) {
            return true;
        }

        Object display = previewField(living, "display");
        if (display == null) {
            return true;
        }

        Object profile = previewField(display, "playerProfile");
        if (previewProfileHasTextures(profile)) {
            previewPlayerSkinRequestKey = "";
            return true;
        }

        // Retries about every 20 frames, or at once when the name changed, clearing textures each
        // time.
        if (!skinPlayer.equals(previewPlayerSkinRequestKey) || previewPlayerSkinRetryFrames-- <= 0) {
            previewPlayerSkinRequestKey = skinPlayer;
            previewPlayerSkinRetryFrames = 20;
            clearPreviewTextureLocations(living);
            loadPreviewPlayerProfile(display);
        }
        return false;
    }

    private void loadPreviewPlayerProfile(Object display) {
        setPreviewMethod(display, "loadProfile");
    }

    private boolean previewProfileHasTextures(Object profile) {
        if (profile == null) {
            return false;
        }

        try {
            // Reflectively checks getProperties().containsKey("textures"); any failure counts as
            // not ready.
            Method getProperties = findCompatibleMethod(profile.getClass(), "getProperties", new Object[0]);
            if (getProperties == null) {
                return false;
            }
            Object properties = getProperties.invoke(profile);
            Method containsKey = findCompatibleMethod(properties == null ? null : properties.getClass(), "containsKey",
                    new Object[]{"textures"});
            return containsKey != null && Boolean.TRUE.equals(containsKey.invoke(properties, "textures"));
        } catch (ReflectiveOperationException | IllegalArgumentException ignored) {
            return false;
        }
    }

    private boolean previewTextureRegistered(Identifier location) {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft != null && location != null
                && minecraft.getTextureManager().getTexture(location) != null;
    }

    private Identifier defaultPlayerSkinLocation() {
        return DefaultPlayerSkin.getDefaultTexture();
    }

    private void clearPreviewTextureLocations(LivingEntity living) {
        // Nulls the entity's texture, glow and cloak location fields so they are resolved again.
        setPreviewAny(living, "textureLocation", null);
        setPreviewAny(living, "textureGlowLocation", null);
        setPreviewAny(living, "textureCloakLocation", null);
    }

    private Object previewField(Object target, String fieldName) {
        if (target == null || fieldName == null || fieldName.isBlank()) {
            return null;
        }

        try {
            Field field = NpcPreviewReflection.field(target.getClass(), fieldName);
            // Any reflective failure gives null.
            return field == null ? null : field.get(target);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    private void setPreviewAny(Object target, String fieldName, Object value) {
        if (target == null) {
            return;
        }
        Class<?> type = target.getClass();
        // Walks up superclasses until one declares the field and the set succeeds.
        while (type != null) {
            try {
                Field field = type.getDeclaredField(fieldName);
                field.setAccessible(true);
                field.set(target, coerceValue(field.getType(), value));
                return;
            } catch (ReflectiveOperationException | IllegalArgumentException ignored) {
                type = type.getSuperclass();
            }
        }
    }

    private void setPreviewMethod(Object target, String methodName, Object... args) {
        if (target == null || methodName == null || methodName.isBlank()) {
            return;
        }

        Method method = findCompatibleMethod(target.getClass(), methodName, args);
        if (method == null) {
            return;
        }
        try {
            // Arguments are coerced to the parameter types; a failing call is ignored.
            method.invoke(target, coerceArguments(method.getParameterTypes(), args));
        } catch (ReflectiveOperationException ignored) {
        }
    }

    private Method findCompatibleMethod(Class<?> type, String methodName, Object[] args) {
        return NpcPreviewReflection.compatible(type, methodName, args, this::parametersMatch);
    }

    private boolean parametersMatch(Class<?>[] parameterTypes, Object[] args) {
        for (int i = 0; i < parameterTypes.length; i++) {
            // Null arguments match any type; numbers match numeric and boolean parameters, and
            // String parameters accept anything.
            if (args[i] == null) {
                continue;
            }
            Class<?> expected = wrap(parameterTypes[i]);
            if (!expected.isInstance(args[i]) && !(args[i] instanceof Number && Number.class.isAssignableFrom(expected))
                    && !(expected == Boolean.class && args[i] instanceof Number) && expected != String.class
                    && !expected.isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private Object[] coerceArguments(Class<?>[] parameterTypes, Object[] args) {
        Object[] converted = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            converted[i] = coerceValue(parameterTypes[i], args[i]);
        }
        return converted;
    }

    private Object coerceValue(Class<?> targetType, Object value) {
        if (value == null) {
            return null;
        }
        Class<?> expected = wrap(targetType);
        // Numbers convert to the target numeric type, or to boolean by non-zero; other values
        // become String when needed, and text becomes boolean with parseBoolean. An Integer 1 for
        // a boolean parameter becomes true.
        if (expected.isInstance(value)) {
            return value;
        }
        if (value instanceof Number number) {
            if (expected == Byte.class) return number.byteValue();
            if (expected == Short.class) return number.shortValue();
            if (expected == Integer.class) return number.intValue();
            if (expected == Long.class) return number.longValue();
            if (expected == Float.class) return number.floatValue();
            if (expected == Double.class) return number.doubleValue();
            if (expected == Boolean.class) return number.intValue() != 0;
        }
        if (expected == String.class) {
            return String.valueOf(value);
        }
        if (expected == Boolean.class && value instanceof String text) {
            return Boolean.parseBoolean(text);
        }
        return value;
    }

    private Class<?> wrap(Class<?> type) {
        // Boxes primitives so isInstance works against argument objects.
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == int.class) return Integer.class;
        if (type == boolean.class) return Boolean.class;
        if (type == float.class) return Float.class;
        if (type == double.class) return Double.class;
        if (type == long.class) return Long.class;
        if (type == short.class) return Short.class;
        if (type == byte.class) return Byte.class;
        if (type == char.class) return Character.class;
        return type;
    }

    private Entity clientEntity() {
        Minecraft minecraft = Minecraft.getInstance();
        // No level or a lookup failure gives null.
        if (minecraft == null || minecraft.level == null) {
            return null;
        }
        try {
            return minecraft.level.getEntity(entityId);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private void drawInventoryTab(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        int x = 236;
        int y = 92;
        int previewX = editorWidth() - 326;
        boolean wrapHeader = wrapInventoryHeader(previewX);
        int actionY = wrapHeader ? y + 42 : y;
        int lootLabelX = wrapHeader ? x : x + 540;
        int lootX = wrapHeader ? x + 120 : x + 640;
        int dropX = wrapHeader ? x + 300 : x + 830;
        int equipmentSlotY = inventoryEquipmentSlotY(y);
        int playerSlotY = inventoryPlayerSlotY(y);
        label(graphics, "Min EXP", x, y + 5);
        label(graphics, "Max EXP", x + 250, y + 5);
        label(graphics, "Loot mode", lootLabelX, actionY + 5);
        if (!wrapHeader) {
            label(graphics, "Drops", dropX - 54, actionY + 5);
        }

        if (collectingCaptions) {
            return;
        }

        // The configured count is of drops with a non-blank item.
        graphics.text(font, String.format(Locale.ROOT, LorvifenGameEditorText.translate("lorvifen.npc_basic.table.configured"), configuredDropCount()),
                dropX, actionY + 32, DrmTextColor.legacy(DrmUiTextColors.secondary()), DrmUiTextColors.shadowEnabled());

        graphics.text(font, basicText("Equipment"), x, equipmentSlotY - 28, DrmTextColor.legacy(0x8DBBFF), false);
        drawTargetSlot(graphics, "rightHand", x, equipmentSlotY);
        drawTargetSlot(graphics, "leftHand", x + 86, equipmentSlotY);
        drawTargetSlot(graphics, "projectile", x + 172, equipmentSlotY);
        // Armor slots are 64 apart from x + 300 and hands and projectile 86 apart from x, matching
        // targetSlotAt.
        for (int i = 0; i < 4; i++) {
            drawTargetSlot(graphics, "armor." + i, x + 300 + i * 64, equipmentSlotY);
        }

        DrmUiSkinRenderer.drawClientVerticalDivider(graphics, x + 258, equipmentSlotY - 8, 72, 0xFF313945);

        renderNpcPreview(graphics, mouseX, mouseY, partialTick);

        graphics.text(font, basicText("Player Inventory"), x, playerSlotY - 28, DrmTextColor.legacy(0x8DBBFF), false);
        drawPlayerInventory(graphics, x, playerSlotY);
    }

    private int configuredDropCount() {
        JsonArray drops = ensureArray(section("inventory"), "drops", 0);
        int count = 0;
        for (JsonElement element : drops) {
            if (element.isJsonObject() && !text(element.getAsJsonObject(), "item", "").isBlank()) {
                count++;
            }
        }
        return count;
    }

    private void drawTargetSlot(GuiGraphicsExtractor graphics, String target, int x, int y) {
        drawTargetSlot(graphics, target, x, y, true);
    }

    private void drawTargetSlot(GuiGraphicsExtractor graphics, String target, int x, int y, boolean showLabel) {
        if (!DrmUiSkinRenderer.drawClientItemSlot(graphics, x, y, 36, 36)) {
            graphics.fill(x, y, x + 36, y + 36, 0xFF141B25);
            graphics.outline(x, y, 36, 36, 0xFF48515F);
        }
        ItemStack stack = stackFromJson(getStackTarget(target));
        if (!stack.isEmpty()) {
            ItemRenderUtil.renderWithCount(graphics, font, stack, x + 10, y + 10);
        }
        if (showLabel) {
            EditorLabelUi.draw(graphics, font, LorvifenGameEditorText.literal(basicText(targetLabel(target))), x, y + 42, 60,
                    DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
        }
    }

    private void drawPlayerInventory(GuiGraphicsExtractor graphics, int x, int y) {
        Minecraft minecraft = Minecraft.getInstance();
        Inventory inventory = minecraft != null && minecraft.player != null ? minecraft.player.getInventory() : null;
        // 36 slots in rows of 9 with a 24 pixel pitch, so slot 9 starts the second row; order
        // follows getNonEquipmentItems.
        for (int slot = 0; slot < 36; slot++) {
            int sx = x + (slot % 9) * 24;
            int sy = y + (slot / 9) * 24;
            if (!DrmUiSkinRenderer.drawClientItemSlot(graphics, sx, sy, 22, 22)) {
                graphics.fill(sx, sy, sx + 22, sy + 22, 0xFF141B25);
                graphics.outline(sx, sy, 22, 22, 0xFF48515F);
            }
            if (inventory == null || slot >= inventory.getNonEquipmentItems().size()) {
                continue;
            }
            ItemStack stack = inventory.getNonEquipmentItems().get(slot);
            if (stack == null || stack.isEmpty()) {
                continue;
            }
            ItemRenderUtil.renderWithCount(graphics, this.font, stack, sx + 3, sy + 3);
        }
    }

    private void renderDeleteConfirm(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        int w = 460;
        int h = 164;
        int x = (editorWidth() - w) / 2;
        int y = (editorHeight() - h) / 2;
        EditorFlyoutUi.drawScrim(graphics, editorWidth(), editorHeight());
        drawModalPanel(graphics, x, y, w, h);
        graphics.text(this.font, LorvifenGameEditorText.translate("lorvifen.editor.ui.delete_npc_44c178"), x + 24, y + 22, DrmTextColor.legacy(0xFFA7FF70), false);
        graphics.text(this.font, LorvifenGameEditorText.translate("lorvifen.editor.ui.really_delete_this_customnpcs_npc_3fe0eb"), x + 24, y + 58, DrmTextColor.legacy(0xFFE8ECF5), false);
        graphics.text(this.font, LorvifenGameEditorText.translate("lorvifen.editor.ui.this_removes_the_targeted_npc_entity_after_confirmation_dea57e"), x + 24, y + 78, DrmTextColor.legacy(DrmUiTextColors.secondary()), DrmUiTextColors.shadowEnabled());
        drawSimpleButton(graphics, "Delete", x + w - 214, y + h - 44, 92, 26, inside(mouseX, mouseY, x + w - 214, y + h - 44, 92, 26));
        drawSimpleButton(graphics, "Cancel", x + w - 106, y + h - 44, 88, 26, inside(mouseX, mouseY, x + w - 106, y + h - 44, 88, 26));
    }

    private void renderCloseConfirm(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        int w = 500;
        int h = 164;
        int x = (editorWidth() - w) / 2;
        int y = (editorHeight() - h) / 2;
        EditorFlyoutUi.drawScrim(graphics, editorWidth(), editorHeight());
        drawModalPanel(graphics, x, y, w, h);
        graphics.text(this.font, modelText("close.title", "Unsaved Changes"), x + 24, y + 22, DrmTextColor.legacy(0xFFA7FF70), false);
        graphics.text(this.font, modelText("close.message", "There are unsaved NPC Basic changes."), x + 24, y + 58, DrmTextColor.legacy(0xFFE8ECF5), false);
        graphics.text(this.font, modelText("close.help", "Save changes, discard them, or return to editing."), x + 24, y + 78, DrmTextColor.legacy(DrmUiTextColors.secondary()), DrmUiTextColors.shadowEnabled());
        drawSimpleButton(graphics, modelText("close.save", "Save & Close"), x + w - 344, y + h - 44, 118, 26, inside(mouseX, mouseY, x + w - 344, y + h - 44, 118, 26));
        drawSimpleButton(graphics, modelText("close.discard", "Discard"), x + w - 214, y + h - 44, 104, 26, inside(mouseX, mouseY, x + w - 214, y + h - 44, 104, 26));
        drawSimpleButton(graphics, modelText("close.cancel", "Cancel"), x + w - 98, y + h - 44, 80, 26, inside(mouseX, mouseY, x + w - 98, y + h - 44, 80, 26));
    }

    private void drawModalTextField(GuiGraphicsExtractor graphics, String value, int x, int y, int width, boolean focused) {
        DrmUiSkinRenderer.drawClientTextField(graphics, x, y, width, 22, focused);
        // A focused field shows a trailing underscore as its cursor.
        String display = (value == null ? "" : value) + (focused ? "_" : "");
        GuiPoseScissor.push(graphics, x + 4, y + 2, Math.max(1, width - 8), 18);
        // Text scrolls left so its end stays visible.
        int offset = Math.max(0, this.font.width(display) - (width - 12));
        graphics.text(this.font, display, x + 6 - offset, y + 7, DrmTextColor.legacy(0xFFE8ECF5), false);
        graphics.nextStratum();
        graphics.disableScissor();
    }

    private void renderDeathRules(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        int w = Math.min(780, editorWidth() - 160);
        int h = deathRulesModalHeight();
        int x = (editorWidth() - w) / 2;
        int y = (editorHeight() - h) / 2;
        EditorFlyoutUi.drawScrim(graphics, editorWidth(), editorHeight());
        drawModalPanel(graphics, x, y, w, h);
        graphics.text(this.font, LorvifenGameEditorText.translate("lorvifen.editor.ui.npc_on_death_faction_rules_0a3ed1"), x + 26, y + 24, DrmTextColor.legacy(0xFFA7FF70), false);
        graphics.text(this.font, LorvifenGameEditorText.translate("lorvifen.editor.ui.each_row_is_applied_to_the_player_who_killed_this_npc_0ae2a6"), x + 26, y + 48, DrmTextColor.legacy(DrmUiTextColors.secondary()), DrmUiTextColors.shadowEnabled());
        drawSimpleButton(graphics, "Add", x + w - 224, y + 18, 92, 24, inside(mouseX, mouseY, x + w - 224, y + 18, 92, 24));
        drawSimpleButton(graphics, "Close", x + w - 116, y + 18, 88, 24, inside(mouseX, mouseY, x + w - 116, y + 18, 88, 24));
        JsonArray rules = deathRules();
        int listX = x + 26;
        int listY = y + 96;
        List<Integer> rowHeights = new ArrayList<>();
        // Rows are at least 42 high, growing with wrapped label height plus 16.
        for (int index = 0; index < rules.size(); index++) rowHeights.add(Math.max(42, Math.max(EditorLabelUi.height(this.font, LorvifenGameEditorText.literal(deathRuleFactionLabel(deathRule(index))), 252), EditorLabelUi.height(this.font, LorvifenGameEditorText.literal(deathRuleOpLabel(deathRule(index))), 104)) + 16));
        this.completeDeathRows.bounds(listX, listY, w - 52, Math.max(1, h - 120), rowHeights);
        graphics.text(this.font, LorvifenGameEditorText.translate("screen.lorvifen.condition_editor.faction"), listX + 8, listY - 20, DrmTextColor.legacy(0xFF8DBBFF), false);
        graphics.text(this.font, LorvifenGameEditorText.translate("lorvifen.hud_maker.currency.mode"), listX + 286, listY - 20, DrmTextColor.legacy(0xFF8DBBFF), false);
        graphics.text(this.font, LorvifenGameEditorText.translate("lorvifen.editor.ui.points_4b2a6a"), listX + 416, listY - 20, DrmTextColor.legacy(0xFF8DBBFF), false);
        if (rules.size() == 0) {
            graphics.text(this.font, LorvifenGameEditorText.translate("lorvifen.editor.ui.no_rules_press_add_to_create_one_c52488"), listX + 8, listY + 18, DrmTextColor.legacy(DrmUiTextColors.secondary()), DrmUiTextColors.shadowEnabled());
        }
        this.completeDeathRows.clip(graphics);
        try {
            for (LabelFlowLayout.Cell cell : completeDeathRows.visible()) {
                int ruleIndex = cell.index();
                int ry = cell.y();
                int rowH = cell.height();
                JsonObject rule = deathRule(ruleIndex);
                boolean cardHover = inside(mouseX, mouseY, listX, ry, w - 72, rowH - 6);
                if (!DrmUiSkinRenderer.drawClientListCard(graphics, listX, ry, w - 62, rowH - 6, false, cardHover)) {
                    graphics.fill(listX, ry, x + w - 36, ry + rowH - 6, cardHover ? 0xFF263A5A : 0xFF20252D);
                    graphics.outline(listX, ry, w - 62, rowH - 6, cardHover ? 0xFF9DC5FF : 0xFF48515F);
                }
                drawSimpleButton(graphics, deathRuleFactionLabel(rule), listX, ry + 8, 260, Math.max(24, rowH - 16), inside(mouseX, mouseY, listX, ry + 8, 260, Math.max(24, rowH - 16)));
                drawSimpleButton(graphics, deathRuleOpLabel(rule), listX + 278, ry + 8, 112, Math.max(24, rowH - 16), inside(mouseX, mouseY, listX + 278, ry + 8, 112, Math.max(24, rowH - 16)));
                drawModalTextField(graphics, deathRulePointsValue(ruleIndex), listX + 410, ry + 9, 96, ruleIndex == deathRuleEditingIndex);
                int deleteX = x + w - 128;
                drawSimpleButton(graphics, "Delete", deleteX, ry + 8, 76, Math.max(24, rowH - 16), inside(mouseX, mouseY, deleteX, ry + 8, 76, Math.max(24, rowH - 16)));
            }
        } finally {
            this.completeDeathRows.endClip(graphics);
        }
        this.completeDeathRows.drawBar(graphics);
    }

    private int deathRulesModalHeight() {
        return Math.min(520, editorHeight() - 80);
    }

    private int deathRulesVisibleRows(int modalHeight) {
        // 4..9 rows of 42; a 520 high modal gives 400 / 42 = 9.
        return Math.max(4, Math.min(9, (modalHeight - 120) / deathRulesRowHeight()));
    }

    private int deathRulesRowHeight() {
        return 42;
    }

    private boolean deathRulesScrollbarContains(double mouseX, double mouseY, int x, int y, int w, int visible, int total) {
        if (total <= visible) return false;
        int trackX = x + w - 42;
        int trackY = y + 96;
        return inside(mouseX, mouseY, trackX - 5, trackY, 16, visible * deathRulesRowHeight());
    }

    private void updateDeathRulesScrollbarDrag(double mouseY) {
        int h = deathRulesModalHeight();
        int y = (editorHeight() - h) / 2;
        JsonArray rules = deathRules();
        int visible = deathRulesVisibleRows(h);
        int maxScroll = Math.max(0, rules.size() - visible);
        if (maxScroll <= 0) {
            this.deathRulesScroll = 0;
            this.deathRulesScrollbarDragging = false;
            return;
        }
        int trackY = y + 96;
        int trackH = visible * deathRulesRowHeight();
        // The thumb is proportional to visible rows, at least 18; the grab offset keeps it under
        // the cursor, and its position maps linearly over travel to 0..maxScroll.
        int thumbH = Math.max(18, trackH * Math.max(1, visible) / Math.max(1, rules.size()));
        int travel = Math.max(1, trackH - thumbH);
        int relative = clamp((int) Math.round(mouseY) - trackY - clamp(this.deathRulesScrollbarGrabOffsetY, 0, thumbH), 0, travel);
        this.deathRulesScroll = clamp(Math.round((float) (relative * maxScroll) / travel), 0, maxScroll);
    }

    private void drawDeathRulesScrollbar(GuiGraphicsExtractor graphics, int x, int y, int w, int visible, int total) {
        if (total <= visible || visible <= 0) return;
        int trackX = x + w - 40;
        int trackY = y + 96;
        int trackH = visible * deathRulesRowHeight();
        int thumbH = Math.max(18, trackH * Math.max(1, visible) / Math.max(1, total));
        int travel = Math.max(1, trackH - thumbH);
        int thumbY = trackY + travel * this.deathRulesScroll / Math.max(1, total - visible);
        if (DrmUiSkinRenderer.drawClientScrollbar(graphics, trackX, trackY, 6, trackH, thumbY, thumbH, true, this.deathRulesScrollbarDragging)) return;
        graphics.fill(trackX, trackY, trackX + 6, trackY + trackH, 0xAA0B111A);
        graphics.fill(trackX, thumbY, trackX + 6, thumbY + thumbH, this.deathRulesScrollbarDragging ? 0xFFA7FF70 : 0xFF6FA8FF);
    }

    private void renderDropTable(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        int w = Math.min(860, editorWidth() - 160);
        int h = Math.min(560, editorHeight() - 80);
        int x = (editorWidth() - w) / 2;
        int y = (editorHeight() - h) / 2;
        EditorFlyoutUi.drawScrim(graphics, editorWidth(), editorHeight());
        drawModalPanel(graphics, x, y, w, h);
        graphics.text(this.font, LorvifenGameEditorText.translate("lorvifen.editor.ui.npc_drop_table_8e949d"), x + 26, y + 24, DrmTextColor.legacy(0xFFA7FF70), false);
        graphics.text(this.font, LorvifenGameEditorText.translate("lorvifen.editor.ui.list_entries_can_be_added_edited_reordered_by_delete_add_or_removed_be8ab6"), x + 26, y + 48, DrmTextColor.legacy(DrmUiTextColors.secondary()), DrmUiTextColors.shadowEnabled());
        drawSimpleButton(graphics, "Add", x + w - 224, y + 18, 92, 24, inside(mouseX, mouseY, x + w - 224, y + 18, 92, 24));
        drawSimpleButton(graphics, "Close", x + w - 116, y + 18, 88, 24, inside(mouseX, mouseY, x + w - 116, y + 18, 88, 24));
        JsonArray drops = ensureArray(section("inventory"), "drops", 0);
        int listX = x + 34;
        int listY = y + 92;
        List<Integer> rowHeights = new ArrayList<>();
        for (int index = 0; index < drops.size(); index++) {
            JsonObject item = drops.get(index).isJsonObject() ? drops.get(index).getAsJsonObject() : new JsonObject();
            String itemName = text(item, "item", "");
            // Rows are at least 54 high, growing with the wrapped item label plus 30.
            rowHeights.add(Math.max(54, EditorLabelUi.height(this.font, LorvifenGameEditorText.literal(itemName.isBlank() ? "Empty drop " + (index + 1) : itemName), Math.max(1, w - 352)) + 30));
        }
        this.completeDropRows.bounds(listX, listY, w - 72, Math.max(1, h - 240), rowHeights);
        graphics.text(this.font, LorvifenGameEditorText.translate("lorvifen.hud_maker.currency.item"), listX + 12, listY - 18, DrmTextColor.legacy(0xFF8DBBFF), false);
        graphics.text(this.font, LorvifenGameEditorText.translate("lorvifen.editor.ui.chance_2f75a3"), listX + w - 278, listY - 18, DrmTextColor.legacy(0xFF8DBBFF), false);
        if (drops.size() == 0) {
            graphics.text(this.font, LorvifenGameEditorText.translate("lorvifen.editor.ui.no_drops_press_add_to_create_the_first_list_entry_35c6c6"), listX + 12, listY + 16, DrmTextColor.legacy(DrmUiTextColors.secondary()), DrmUiTextColors.shadowEnabled());
        }
        this.completeDropRows.clip(graphics);
        try {
            for (LabelFlowLayout.Cell cell : completeDropRows.visible()) {
                int index = cell.index();
                int ry = cell.y();
                int rowH = cell.height();
                boolean cardHover = inside(mouseX, mouseY, listX, ry, w - 90, rowH - 6);
                if (!DrmUiSkinRenderer.drawClientListCard(graphics, listX, ry, w - 90, rowH - 6, false, cardHover)) {
                    graphics.fill(listX, ry, x + w - 56, ry + rowH - 6, cardHover ? 0xFF263A5A : 0xFF20252D);
                    graphics.outline(listX, ry, w - 90, rowH - 6, cardHover ? 0xFF9DC5FF : 0xFF48515F);
                }
                drawTargetSlot(graphics, "drop." + index, listX + 12, ry + 6, false);

                JsonObject drop = drops.get(index).isJsonObject() ? drops.get(index).getAsJsonObject() : new JsonObject();
                String itemId = text(drop, "item", "");
                EditorLabelUi.draw(graphics, this.font, LorvifenGameEditorText.literal(itemId.isBlank() ? "Empty drop " + (index + 1) : itemId), listX + 62, ry + 9, Math.max(1, w - 352), itemId.isBlank() ? 0xFF8F9AAA : 0xFFE8ECF5, false);
                graphics.text(this.font, "x" + Math.max(0, intFrom(drop, "count", 0)), listX + 62, ry + 12 + EditorLabelUi.height(this.font, LorvifenGameEditorText.literal(itemId.isBlank() ? "Empty drop " + (index + 1) : itemId), Math.max(1, w - 352)), DrmTextColor.legacy(DrmUiTextColors.secondary()), DrmUiTextColors.shadowEnabled());
                boolean focused = index == dropEditingIndex;
                int chanceX = listX + w - 278;
                if (!DrmUiSkinRenderer.drawClientTextField(graphics, chanceX, ry + 15, 72, 22, focused)) {
                    graphics.fill(chanceX, ry + 15, chanceX + 72, ry + 37, focused ? 0xFF162538 : 0xFF141B25);
                    graphics.outline(chanceX, ry + 15, 72, 22, focused ? 0xFF9DC5FF : 0xFF5A6573);
                }
                graphics.text(this.font, dropChanceValue(index), chanceX + 8, ry + 22, DrmTextColor.legacy(0xFFE8ECF5), false);
                drawSimpleButton(graphics, "Delete", listX + w - 184, ry + 14, 68, 24, inside(mouseX, mouseY, listX + w - 184, ry + 14, 68, 24));
            }
        } finally {
            this.completeDropRows.endClip(graphics);
        }
        this.completeDropRows.drawBar(graphics);

        graphics.text(this.font, LorvifenGameEditorText.translate("lorvifen.editor.ui.player_inventory_92352b"), x + 34, y + h - 134, DrmTextColor.legacy(0xFF8DBBFF), false);
        drawPlayerInventory(graphics, x + 34, y + h - 112);
    }

    private int dropVisibleRows(int modalHeight) {
        // Rows fit between the list top and the player inventory: a 560 high modal gives (412 -
        // 92) / 54 = 5, clamped to 3..7.
        int playerTop = modalHeight - 148;
        return Math.max(3, Math.min(7, (playerTop - 92) / dropRowHeight()));
    }

    private int dropRowHeight() {
        return 54;
    }

    private boolean dropScrollbarContains(double mouseX, double mouseY, int x, int y, int w, int h, int visible, int total) {
        if (total <= visible) return false;
        int trackX = x + w - 50;
        int trackY = y + 92;
        return inside(mouseX, mouseY, trackX - 5, trackY, 16, visible * dropRowHeight());
    }

    private void updateDropTableScrollbarDrag(double mouseY) {
        int modalH = Math.min(560, editorHeight() - 80);
        int modalY = (editorHeight() - modalH) / 2;
        JsonArray drops = ensureArray(section("inventory"), "drops", 0);
        int visible = dropVisibleRows(modalH);
        int maxScroll = Math.max(0, drops.size() - visible);
        if (maxScroll <= 0) {
            dropTableScroll = 0;
            dropTableScrollbarDragging = false;
            return;
        }
        int trackY = modalY + 92;
        int trackH = visible * dropRowHeight();
        int thumbH = Math.max(18, trackH * Math.max(1, visible) / Math.max(1, drops.size()));
        int travel = Math.max(1, trackH - thumbH);
        int relative = clamp((int) Math.round(mouseY) - trackY - clamp(dropTableScrollbarGrabOffsetY, 0, thumbH), 0, travel);
        dropTableScroll = clamp(Math.round((float) (relative * maxScroll) / travel), 0, maxScroll);
    }

    private void drawDropTableScrollbar(GuiGraphicsExtractor graphics, int x, int y, int w, int h, int visible, int total) {
        if (total <= visible || visible <= 0) return;
        int trackX = x + w - 48;
        int trackY = y + 92;
        int trackH = visible * dropRowHeight();
        int thumbH = Math.max(18, trackH * Math.max(1, visible) / Math.max(1, total));
        int travel = Math.max(1, trackH - thumbH);
        int thumbY = trackY + travel * dropTableScroll / Math.max(1, total - visible);
        if (DrmUiSkinRenderer.drawClientScrollbar(graphics, trackX, trackY, 6, trackH, thumbY, thumbH, true, dropTableScrollbarDragging)) return;
        graphics.fill(trackX, trackY, trackX + 6, trackY + trackH, 0xAA0B111A);
        graphics.fill(trackX, thumbY, trackX + 6, thumbY + thumbH, dropTableScrollbarDragging ? 0xFFA7FF70 : 0xFF6FA8FF);
    }

    private String targetSlotAt(double mouseX, double mouseY) {
        int slotX = 236;
        int slotY = inventoryEquipmentSlotY(92);
        String[] equipment = new String[]{"rightHand", "leftHand", "projectile"};
        // Matches the slot positions drawn by drawInventoryTab.
        for (int index = 0; index < equipment.length; index++) if (inside(mouseX, mouseY, slotX + index * 86, slotY, 36, 36)) return equipment[index];
        for (int index = 0; index < 4; index++) if (inside(mouseX, mouseY, slotX + 300 + index * 64, slotY, 36, 36)) return "armor." + index;
        return null;
    }

    private int playerSlotAt(double mouseX, double mouseY) {
        int x = 236;
        int y = inventoryPlayerSlotY(92);
        // Same 9 by 4 grid as drawPlayerInventory, with 22 pixel cells.
        for (int slot = 0; slot < 36; slot++) {
            int sx = x + (slot % 9) * 24;
            int sy = y + (slot / 9) * 24;
            if (inside(mouseX, mouseY, sx, sy, 22, 22)) return slot;
        }
        return -1;
    }

    private int modalPlayerSlotAt(double mouseX, double mouseY, int x, int y) {
        for (int slot = 0; slot < 36; slot++) {
            int sx = x + (slot % 9) * 24;
            int sy = y + (slot / 9) * 24;
            if (inside(mouseX, mouseY, sx, sy, 22, 22)) return slot;
        }
        return -1;
    }

private void drawColorSwatch(GuiGraphicsExtractor graphics, int x, int y, String color) {
    String key = x + ":" + y;
    // The layout pass registers the swatch; drawing uses the flowed position when one exists.
    if (collectingCaptions) {
        var rect = new EditorOwnerFormFlow.Rect(x, y, 14, 14);
        swatchGeometry.put(key, rect);
        captionFlow.add(key, x, y, 14, 14, 14, "", false,
                r -> swatchGeometry.put(key, r));
        return;
    }
    var moved = swatchGeometry.get(key);
    if (moved != null) {
        x = moved.x();
        y = moved.y();
    }
    // An unparsable color falls back to white.
    int rgb = parseColor(color, 0xFFFFFF);
    graphics.fill(x, y, x + 14, y + 14, 0xFF000000 | rgb);
    graphics.outline(x, y, 14, 14, 0xFF9DC5FF);
    graphics.outline(x + 1, y + 1, 12, 12, 0x66111820);
}

private void renderColorPicker(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
    int sw = editorWidth();
    int sh = editorHeight();
    int w = Math.min(640, sw - 120), h = 360, x = (sw - w) / 2, y = (sh - h) / 2;
    EditorFlyoutUi.drawScrim(graphics, sw, sh);
    drawModalPanel(graphics, x, y, w, h);
    graphics.text(font, LorvifenGameEditorText.translate("lorvifen.faction_editor.text.palette"), x + 18, y + 18, DrmTextColor.legacy(0xFFA7FF70), false);
    graphics.text(font, "Target: " + colorPickerLabel(), x + 18, y + 38, DrmTextColor.legacy(DrmUiTextColors.secondary()), DrmUiTextColors.shadowEnabled());
    graphics.text(font, "R " + colorPickerR + "   G " + colorPickerG + "   B " + colorPickerB, x + 18, y + 70, DrmTextColor.legacy(DrmUiTextColors.primary()), DrmUiTextColors.shadowEnabled());

    int preview = colorPickerArgb();
    int swatchX = x + w - 184, swatchY = y + 58;
    graphics.text(font, LorvifenGameEditorText.translate("lorvifen.hud_maker.hud.selected"), swatchX, swatchY - 14, DrmTextColor.legacy(DrmUiTextColors.primary()), DrmUiTextColors.shadowEnabled());
    graphics.fill(swatchX, swatchY, x + w - 28, swatchY + 46, preview);
    graphics.outline(swatchX, swatchY, x + w - 28 - swatchX, 46, 0xFF9DC5FF);
    graphics.text(font, colorPickerHex(), swatchX + 10, swatchY + 18, DrmTextColor.legacy(colorPickerReadableTextColor()), false);

    // The palette is drawn in 3 pixel cells; the last cell is cut at the edge.
    int paletteX = x + 18, paletteY = y + 112, paletteW = w - 36, paletteH = h - 206, step = 3;
    for (int py = 0; py < paletteH; py += step)
        for (int px = 0; px < paletteW; px += step) {
            int rgb = colorFromPalette(px, py, paletteW, paletteH);
            graphics.fill(paletteX + px, paletteY + py, paletteX + Math.min(paletteW, px + step), paletteY + Math.min(paletteH, py + step), 0xFF000000 | rgb);
        }
    graphics.outline(paletteX, paletteY, paletteW, paletteH, 0xFF9DC5FF);
    graphics.text(font, LorvifenGameEditorText.translate("lorvifen.editor.ui.pick_from_the_spectrum_apply_or_clear_to_default_white_60598f"), x + 18, y + h - 58, DrmTextColor.legacy(DrmUiTextColors.secondary()), DrmUiTextColors.shadowEnabled());
    drawSimpleButton(graphics, "Clear", x + w - 304, y + h - 38, 88, 24, inside(mouseX, mouseY, x + w - 304, y + h - 38, 88, 24));
    drawSimpleButton(graphics, "Apply", x + w - 204, y + h - 38, 88, 24, inside(mouseX, mouseY, x + w - 204, y + h - 38, 88, 24));
    drawSimpleButton(graphics, "Cancel", x + w - 104, y + h - 38, 88, 24, inside(mouseX, mouseY, x + w - 104, y + h - 38, 88, 24));
}

private void renderFlyout(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
    int w = flyoutWidth();
    int previewW = flyoutPreviewWidth();
    int h = flyoutHeight();
    int x = (editorWidth() - w) / 2;
    int y = (editorHeight() - h) / 2;
    int offset = flyoutContentOffset();
    EditorFlyoutUi.drawScrim(graphics, editorWidth(), editorHeight());
    drawModalPanel(graphics, x, y, w, h);
    EditorLabelUi.draw(graphics, font, LorvifenGameEditorText.literal(NpcBasicEditorScreen.basicText(flyout.title)), x + 26, y + 18, w - 166, 0xFFA7FF70, false);
    drawSimpleButton(graphics, "Close", x + w - 116, y + 18, 88, 24, inside(mouseX, mouseY, x + w - 116, y + 18, 88, 24));
    if (isFileAssetFlyout()) {
        List<ModelPathButton> pathControls = modelFileNavigation(x + 26, y + 46, w - 52);
        filePathBar.draw(graphics, mouseX, mouseY);
        for (ModelPathButton control : pathControls) {
            DrmUiSkinRenderer.drawClientControl(graphics, control.x(), control.y(), control.width(), 20, control.available(), control.available() && control.contains(mouseX, mouseY));
            EditorLabelUi.drawControl(graphics, font, LorvifenGameEditorText.literal(control.caption()), control.x(), control.y(), control.width(), 20, 4, true, DrmUiTextColors.primary(), false);
        }
    }
    if (flyout.searchable()) {
        int sx = x + 96, sy = y + 56 + offset, sw = Math.max(120, w - 240 - previewW);
        ensureCompleteSearch(sx, sy, sw);
        completeSearchBox.setFocused(flyoutSearchFocused);
        completeSearchBox.extractRenderState(graphics, mouseX, mouseY, 0);
        EditorLabelUi.draw(graphics, font, LorvifenGameEditorText.literal(NpcBasicEditorScreen.basicText("Search")), x + 26, sy + 4, 64, DrmUiTextColors.primary(), false);
    }
    // List geometry matches prepareCompleteFlyoutRows.
    int lx = x + 26, ly = y + 92 + (flyout.searchable() ? 24 : 0) + offset, lw = Math.max(160, w - 52 - previewW), lh = flyoutVisibleRows() * flyoutRowHeight() - 4;
    List<FlyoutRow> rows = prepareCompleteFlyoutRows();
    completeFlyoutRows.draw(graphics, font, -1, mouseX, mouseY);
    if (isFileAssetFlyout()) completeFlyoutRows.drawFileIcons(graphics, index -> rows.get(index).directory());
    if (isTextureFileFlyout() && rows.isEmpty()) {
        String hint = textureFileLoading
                ? LorvifenGameEditorText.translate("lorvifen_rpg_maker.gui_maker.image_picker_loading")
                : LorvifenGameEditorText.translate("screen.lorvifen.condition_editor.no_matches");
        EditorLabelUi.draw(graphics, font, LorvifenGameEditorText.literal(hint), lx + 10, ly + 10, lw - 20, DrmUiTextColors.secondary(), false);
    }
    // Texture picker flyouts show the live preview in the right column.
    if (previewW > 0) renderNpcPreviewAt(graphics, x + w - previewW + 8, ly, previewW - 34, lh, mouseX, mouseY);
}

private List<FlyoutRow> prepareCompleteFlyoutRows() {
    int w = flyoutWidth();
    int previewW = flyoutPreviewWidth();
    int h = flyoutHeight();
    int x = (editorWidth() - w) / 2;
    int y = (editorHeight() - h) / 2;
    int offset = flyoutContentOffset();
    int lx = x + 26, ly = y + 92 + (flyout.searchable() ? 24 : 0) + offset, lw = Math.max(160, w - 52 - previewW), lh = flyoutVisibleRows() * flyoutRowHeight() - 4;
    // Rows come from the file browsers or the search filter; each becomes one or two label lines
    // in the list.
    List<FlyoutRow> values = filteredFlyoutRows();
    // File browsers leave room on the left for the folder/file icons
    completeFlyoutRows.padding(isFileAssetFlyout() ? 19 : 0, 0).entries(values.stream()
            .map(row -> row.detail() != null && !row.detail().isBlank()
                    ? List.of(LorvifenGameEditorText.literal(row.label()), LorvifenGameEditorText.literal(row.detail()))
                    : List.of(LorvifenGameEditorText.literal(row.label())))
            .toList());
    completeFlyoutRows.bounds(font, lx, ly, lw, lh);
    return values;
}

private void ensureCompleteSearch(int x, int y, int width) {
    // A new field is created per flyout; its responder stores the query, leaves crumb view and
    // resets the list.
    if (completeSearchOwner != flyout || completeSearchBox == null) {
        completeSearchOwner = flyout;
        EditorTextField field = new EditorTextField(font, x, y, Math.max(24, width), 18,
                LorvifenGameEditorText.literal(NpcBasicEditorScreen.basicText("Search")));
        field.limit(80);
        field.value(flyoutSearch);
        field.responder(value -> {
            flyoutSearch = value;
            if (isModelFileFlyout()) modelFileAncestors = false;
            if (isTextureFileFlyout()) textureFileAncestors = false;
            completeFlyoutRows.reset();
        });
        completeSearchBox = field;
    }
    // The field is repositioned on every call.
    EditorOwnerFormFlow.widget(completeSearchBox, new EditorOwnerFormFlow.Rect(x, y, Math.max(24, width), 18));
}

@Override
public void tick() {
    super.tick();
    // While browsing textures, the catalog is refreshed each tick with bundled preset textures
    // pinned.
    if (isTextureFileFlyout() && (!textureFileAncestors || !flyoutSearch.isBlank())) {
        List<String> pinned = NpcBundledModelCatalog.all().stream()
                .flatMap(preset -> preset.textureIds().stream())
                .toList();
        textureFileCatalog.refresh(pinned, textureFileFolder, flyoutSearch, false, "", "");
    }
}

private List<FlyoutRow> filteredTextureFileRows() {
    // Crumb view lists ancestor folders when no search is typed.
    if (textureFileAncestors && flyoutSearch.isBlank()) {
        return EditorFileRows.crumbs(textureFileFolder, "textures").stream()
                .map(crumb -> textureFolderRow(crumb.path(), crumb.label()))
                .toList();
    }
    TextureFolderCatalog.View view = textureFileCatalog.view(textureFileFolder, flyoutSearch, false, "", "");
    // Records whether the catalog is still loading for the empty hint.
    textureFileLoading = view.loading();
    return view.rows().stream().map(row -> {
        if (row.item() == null) return textureFolderRow(row.path(), row.label());
        String asset = row.item();
        // File rows pick the texture for the current target.
        return new FlyoutRow(row.label(), "", () -> chooseTextureValue(flyout.title(), texturePickerTarget, asset), asset, false);
    }).toList();
}

private FlyoutRow textureFolderRow(String path, String label) {
    return new FlyoutRow(label + "/", "", () -> navigateTextureFileFolder(path), path, true);
}

private void navigateTextureFileFolder(String path) {
    textureFileFolder = path;
    textureFileAncestors = false;
    // Entering a folder clears the search and resets the list.
    resetModelBrowserView();
}

private boolean isModelFileFlyout() {
    return flyout != null && flyout == modelFileFlyout;
}

private void openModelFileFlyout(String title, List<FlyoutRow> entries) {
    modelFileFolder = "";
    modelFileAncestors = false;
    openFlyout(title, entries, true);
    modelFileFlyout = flyout;
    completeFlyoutRows.reset();
}

private List<FlyoutRow> filteredModelFileRows() {
    List<String> catalog = NpcAnimationClientRuntime.assetList();
    // A new asset list object means a fresh list arrived; rows are rebuilt in place, which needs
    // the mutable list from modelFileEntries.
    if (catalog != modelFileCatalog) {
        modelFileCatalog = catalog;
        flyout.rows().clear();
        flyout.rows().addAll(NpcBasicEditorScreen.this.modelFileEntries());
    }
    if (modelFileAncestors) {
        return EditorFileRows.crumbs(modelFileFolder, "mobs").stream()
                .map(crumb -> modelFolderRow(crumb.path(), crumb.label()))
                .toList();
    }
    // Browses rows by file path within the folder and search; folder rows navigate, file rows keep
    // their action.
    return EditorFileRows.browse(flyout.rows(), FlyoutRow::filePath,
            row -> row.label().equals(row.filePath()) ? "" : row.label(),
            modelFileFolder, flyoutSearch).stream()
            .map(row -> {
                if (row.item() == null) return NpcBasicEditorScreen.this.modelFolderRow(row.path(), row.label());
                FlyoutRow file = row.item();
                // File rows labelled by their own path show just the browse label; preset rows
                // keep their name with the path as detail.
                if (file.label().equals(file.filePath()) || file.filePath().endsWith("/" + file.label()))
                    return new FlyoutRow(row.label(), "", file.action(), file.filePath(), false);
                return new FlyoutRow(file.label(), row.label(), file.action(), file.filePath(), false);
            })
            .toList();
}

private FlyoutRow modelFolderRow(String path, String label) {
    return new FlyoutRow(label + "/", "", () -> navigateModelFolder(path), path, true);
}

private void navigateModelFolder(String folder) {
    modelFileFolder = folder;
    modelFileAncestors = false;
    resetModelBrowserView();
}

private void resetModelBrowserView() {
    flyoutSearch = "";
    flyoutSearchFocused = false;
    completeSearchOwner = null;
    completeFlyoutRows.reset();
}

private List<ModelPathButton> modelFileNavigation(int x, int y, int width) {
    boolean texture = isTextureFileFlyout();
    String root = texture ? "textures" : "mobs";
    String folder = texture ? textureFileFolder : modelFileFolder;
    Consumer<String> navigate = texture ? this::navigateTextureFileFolder : this::navigateModelFolder;
    List<EditorFileRows.Crumb> crumbs = EditorFileRows.crumbs(folder, root);
    ArrayList<ModelPathButton> controls = new ArrayList<>();
    String up = "↑ " + LorvifenGameEditorText.translate("screen.lorvifen_rpg_maker.npc_basic.texture_picker.parent");
    // The parent is the second-to-last crumb, or the only crumb at the root.
    String parent = crumbs.get(Math.max(0, crumbs.size() - 2)).path();
    int end = x + width;
    // The parent button is available only below the root; the path bar fills the remaining width.
    x = addModelPathControl(controls, x, y, up, !folder.isEmpty(), () -> navigate.accept(parent));
    filePathBar.layout(font, x + 4, y, end - x - 4, root, folder, navigate);
    return controls;
}

private int modelPathWidth(String caption) {
    return Math.max(24, font.width(caption) + 20);
}

private int addModelPathControl(List<ModelPathButton> controls, int x, int y,
                                String caption, boolean available, Runnable choose) {
    int width = modelPathWidth(caption);
    controls.add(new ModelPathButton(x, y, width, caption, available, choose));
    return x + width + 4;
}

private int flyoutRowHeight() {
    return 46;
}

private int flyoutPreviewWidth() {
    return texturePreviewFlyout() ? 230 : 0;
}

private int flyoutWidth() {
    int available = Math.max(420, editorWidth() - 160);
    // Texture preview flyouts may be 980 wide, others 760, never wider than the editor minus 160
    // and never narrower than 420.
    return Math.min(texturePreviewFlyout() ? 980 : 760, available);
}

private int flyoutTopSpace() {
    // Top space grows by 24 for search and by 26 for file navigation.
    return (flyout != null && flyout.searchable() ? 134 : 110) + flyoutContentOffset();
}

private int flyoutContentOffset() {
    return isFileAssetFlyout() ? 26 : 0;
}

private int flyoutVisibleRows() {
    int topSpace = flyoutTopSpace();
    // 3..8 rows of 46; at height 680 a plain flyout fits (680 - 120 - 110) / 46 = 9, so 8 rows and
    // a height of 478.
    int maxRows = Math.max(3, (editorHeight() - 120 - topSpace) / flyoutRowHeight());
    return Math.max(3, Math.min(8, maxRows));
}

private int flyoutHeight() {
    return flyoutTopSpace() + flyoutVisibleRows() * flyoutRowHeight();
}

private List<FlyoutRow> filteredFlyoutRows() {
    if (flyout == null) return new ArrayList<>();
    if (isModelFileFlyout()) return filteredModelFileRows();
    if (isTextureFileFlyout()) return filteredTextureFileRows();
    // Plain flyouts filter by label or detail containing the lower-cased query; non-searchable
    // flyouts show all rows.
    String query = flyout.searchable() ? flyoutSearch.trim().toLowerCase(Locale.ROOT) : "";
    if (query.isBlank()) return flyout.rows();
    List<FlyoutRow> rows = new ArrayList<>();
    for (FlyoutRow row : flyout.rows()) {
        // Parent-folder rows stay visible whatever the query
        boolean parent = row.label() != null && row.label().startsWith("↑");
        String label = row.label() == null ? "" : row.label().toLowerCase(Locale.ROOT);
        String detail = row.detail() == null ? "" : row.detail().toLowerCase(Locale.ROOT);
        if (!parent && !label.contains(query) && !detail.contains(query)) continue;
        rows.add(row);
    }
    return rows;
}

private boolean editFlyoutSearchKey(int keyCode) {
    if (keyCode == GLFW.GLFW_KEY_BACKSPACE) {
        if (!flyoutSearch.isEmpty()) {
            flyoutSearch = flyoutSearch.substring(0, flyoutSearch.length() - 1);
            flyoutScroll = 0;
        }
        return true;
    }
    if (keyCode == GLFW.GLFW_KEY_DELETE) {
        flyoutSearch = "";
        flyoutScroll = 0;
        return true;
    }
    if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
        flyoutSearchFocused = false;
        return true;
    }
    return true;
}

private boolean editFlyoutSearchChar(char codePoint) {
    if (codePoint >= 32 && codePoint != 127 && flyoutSearch.length() < 80) {
        flyoutSearch += codePoint;
        flyoutScroll = 0;
    }
    return true;
}

private void drawFlyoutScrollBar(GuiGraphicsExtractor graphics, int listX, int listY, int listW, int visible, int rowH, int total) {
    if (total <= visible || visible <= 0) return;
    int listH = visible * rowH - 4, trackX = listX + listW - 10;
    int thumbH = Math.max(18, listH * Math.max(1, visible) / Math.max(total, 1));
    int travel = Math.max(1, listH - thumbH);
    int thumbY = listY + travel * flyoutScroll / Math.max(1, total - visible);
    if (DrmUiSkinRenderer.drawClientScrollbar(graphics, trackX, listY, 6, listH,
            thumbY, thumbH, true, flyoutScrollbarDragging)) return;
    graphics.fill(trackX, listY, trackX + 6, listY + listH, 0xAA0B111A);
    graphics.fill(trackX, thumbY, trackX + 6, thumbY + thumbH, flyoutScrollbarDragging ? 0xFFA7FF70 : 0xFF6FA8FF);
}

private boolean flyoutScrollbarContains(double mouseX, double mouseY, List<FlyoutRow> rows, int visible, int listX, int listY, int listW, int rowH) {
    if (rows.size() <= visible) return false;
    int listH = visible * rowH - 4;
    int trackX = listX + listW - 14;
    return inside(mouseX, mouseY, trackX, listY, 16, listH);
}

private void updateFlyoutScrollbarDrag(double mouseY) {
    if (flyout == null) {
        flyoutScrollbarDragging = false;
        return;
    }
    int rowH = flyoutRowHeight();
    List<FlyoutRow> rows = prepareCompleteFlyoutRows();
    int h = flyoutHeight();
    int y = (editorHeight() - h) / 2;
    int listY = y + 92 + (flyout.searchable() ? 24 : 0) + flyoutContentOffset();
    int visible = flyoutVisibleRows();
    int maxScroll = Math.max(0, rows.size() - visible);
    if (maxScroll <= 0) {
        flyoutScroll = 0;
        return;
    }
    int listH = visible * rowH - 4;
    int thumbH = Math.max(18, listH * Math.max(1, visible) / Math.max(rows.size(), 1));
    int travel = Math.max(1, listH - thumbH);
    int relative = clamp((int) Math.round(mouseY) - listY - clamp(flyoutScrollbarGrabOffsetY, 0, thumbH), 0, travel);
    flyoutScroll = clamp(Math.round((float) (relative * maxScroll) / travel), 0, maxScroll);
}

private void label(GuiGraphicsExtractor graphics, String text, int x, int y) {
    basicCaption(graphics, NpcBasicEditorScreen.basicText(text), x, y, 0xFFD8DDE8, false);
}

private void help(GuiGraphicsExtractor graphics, String text, int x, int y) {
    basicCaption(graphics, text, x, y, 0xFF8F9AAA, false);
}

private Button addButton(int x, int y, int width, String label, Button.OnPress press) {
    return addRoleButton(x, y, width, NpcBasicEditorScreen.basicText(label), EditorFormStyle.Role.ACTION, false, press);
}

    private Button addRoleButton(int x, int y, int width, String label, EditorFormStyle.Role role, boolean selected, Button.OnPress press) {
        // Preferred width per role: page keeps the given width, checkbox 20, switch text + 48,
        // choice text + 24, top bar icon buttons 20, others text + 18.
        int preferred = role == EditorFormStyle.Role.PAGE ? width
                : role == EditorFormStyle.Role.CHECKBOX ? 20
                : role == EditorFormStyle.Role.SWITCH ? font.width(label) + 48
                : role == EditorFormStyle.Role.CHOICE ? font.width(label) + 24
                : (y == 16 && width == 20) ? 20 : font.width(label) + 18;
        int safeWidth = EditorControlStyle.actionWidth(label, Math.max(24, preferred));
        // The press wrapper records the button as choiceAnchor before running the handler.
        Button button = addRenderableWidget(new EditorOwnerFormFlow.Control(x, y, safeWidth, 20, clicked -> {
            choiceAnchor = clicked;
            press.onPress(clicked);
        }));
        button.setMessage(LorvifenGameEditorText.literal(EditorControlStyle.description(label)));
        styledButtons.add(new StyledButton(button, x, y, safeWidth, 20, label));
        basicRoles.put(button, new EditorFormStyle.State(role, selected));
        return button;
    }

    private Button addChoiceButton(int x, int y, int width, String label, Button.OnPress press) {
        return addRoleButton(x, y, width, label, EditorFormStyle.Role.CHOICE, false, press);
    }

    private Button addSwitchButton(int x, int y, int width, String label, String path, Button.OnPress press) {
        // Switch state is read from the path, defaulting to off.
        return addRoleButton(x, y, width, basicText(label), EditorFormStyle.Role.SWITCH, boolValue(path, false), press);
    }

    private static String basicText(String text) { return NpcBasicUi.text(text); }

    private EditBox addBox(String key, int x, int y, int width, String value, int maxLength) {
        // Boxes are 18 high and at least 24 wide; the key becomes the box's narration text.
        EditorTextField box = new EditorTextField(font, x, y, Math.max(24, width), 18, LorvifenGameEditorText.literal(key));
        box.limit(maxLength);
        String initialValue = value == null ? "" : value;
        box.value(initialValue);
        boxes.put(key, box);
        // The initial text is registered for syncFields.
        fieldSyncState.track(key, initialValue);
        fieldStyles.add(new FieldStyle(box, x, y, Math.max(24, width), 18));
        return addRenderableWidget(box);
    }

    private void drawPanel(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        DrmUiSkinRenderer.drawClientPanel(graphics, x, y, width, height, -1256250840, -12959926);
    }

    private void drawModalPanel(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        EditorFlyoutUi.drawPanel(graphics, x, y, width, height);
    }

    private void drawFieldBackdrops(GuiGraphicsExtractor graphics) {
    }

    private void drawDisabledControls(GuiGraphicsExtractor graphics) {
        // Greyed text, clipped to the flowed position.
        for (DisabledControl c : disabledControls) {
            boolean clip = captionFlow.clip(graphics, c);
            EditorLabelUi.draw(graphics, font, LorvifenGameEditorText.literal(c.text), c.x, c.y + 4, c.width, -6511698, false);
            captionFlow.unclip(graphics, clip);
        }
    }

    private void drawCombatAiScrollbar(GuiGraphicsExtractor graphics) {
        int maxScroll = maxCombatAiScroll();
        if (maxScroll <= 0) return;
        int trackX = editorWidth() - 42;
        int trackY = combatAiViewportTop();
        int trackH = Math.max(40, combatAiViewportBottom() - combatAiViewportTop());
        // Thumb size is track squared over content height, at least 24; with a zero maximum scroll
        // nothing is drawn.
        int thumbH = Math.max(24, trackH * trackH / Math.max(trackH, combatAiContentHeight()));
        int travel = Math.max(1, trackH - thumbH);
        int thumbY = trackY + Math.round(travel * ((float) combatAiScroll / maxScroll));
        if (DrmUiSkinRenderer.drawClientScrollbar(graphics, trackX, trackY, 8, trackH, thumbY, thumbH, true, combatAiScrollbarDragging)) return;
        graphics.fill(trackX, trackY, trackX + 8, trackY + trackH, -1442115302);
        graphics.fill(trackX, thumbY, trackX + 8, thumbY + thumbH, combatAiScrollbarDragging ? -5767312 : -9459457);
    }

    private boolean combatAiScrollbarContains(double mouseX, double mouseY) {
        return maxCombatAiScroll() > 0 && inside(mouseX, mouseY, editorWidth() - 48, combatAiViewportTop(), 20, combatAiViewportBottom() - combatAiViewportTop());
    }

    private void updateCombatAiScrollbarDrag(double mouseY) {
        int maxScroll = maxCombatAiScroll();
        if (maxScroll <= 0) {
            combatAiScroll = 0;
            combatAiScrollbarDragging = false;
            return;
        }
        int trackY = combatAiViewportTop();
        int trackH = Math.max(40, combatAiViewportBottom() - combatAiViewportTop());
        int thumbH = Math.max(24, trackH * trackH / Math.max(trackH, combatAiContentHeight()));
        int travel = Math.max(1, trackH - thumbH);
        int relative = clamp((int) Math.round(mouseY) - trackY - clamp(combatAiScrollbarGrabOffsetY, 0, thumbH), 0, travel);
        combatAiScroll = clamp(Math.round((float) (relative * maxScroll) / travel), 0, maxScroll);
        init();
    }

    private int combatAiScrollbarGrabOffset(double mouseY) {
        int maxScroll = maxCombatAiScroll();
        if (maxScroll <= 0) return 0;
        int trackY = combatAiViewportTop();
        int trackH = Math.max(40, combatAiViewportBottom() - combatAiViewportTop());
        int thumbH = Math.max(24, trackH * trackH / Math.max(trackH, combatAiContentHeight()));
        int travel = Math.max(1, trackH - thumbH);
        int thumbY = trackY + Math.round(travel * ((float) combatAiScroll / maxScroll));
        return clamp((int) Math.round(mouseY) - thumbY, 0, thumbH);
    }

    private int listScrollbarGrabOffset(int scroll, int trackY, int trackH, int total, int visible, double mouseY) {
        int maxScroll = Math.max(0, total - visible);
        if (maxScroll <= 0 || trackH <= 0 || visible <= 0) return 0;
        int thumbH = Math.max(18, trackH * Math.max(1, visible) / Math.max(total, 1));
        int travel = Math.max(1, trackH - thumbH);
        int thumbY = trackY + travel * clamp(scroll, 0, maxScroll) / Math.max(1, maxScroll);
        return clamp((int) Math.round(mouseY) - thumbY, 0, thumbH);
    }

    private void drawStyledButtons(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        for (StyledButton button : styledButtons) {
            boolean clip = captionFlow.clip(graphics, button.button);
            // Hover also needs the flow to show the button at the mouse.
            boolean hover = captionFlow.allows(button.button, mouseX, mouseY)
                    && inside(mouseX, mouseY, button.x, button.y, button.width, button.height);
            var state = basicRoles.get(button.button);
            if (state != null) EditorFormStyle.draw(graphics, font, button.x, button.y, button.width, button.height,
                    button.label, state.role(), state.selected(), button.button.active, hover);
            else drawSimpleButton(graphics, button.label, button.x, button.y, button.width, button.height, hover);
            captionFlow.unclip(graphics, clip);
        }
    }

    private void drawSimpleButton(GuiGraphicsExtractor graphics, String label, int x, int y, int width, int height, boolean active) {
        if (label == null || label.isBlank()) return;
        if (DrmUiSkinRenderer.drawClientToolbarButton(graphics, font, x, y, width, height, label, true, active)) return;
        DrmUiSkinRenderer.drawClientControl(graphics, x, y, width, height, true, active);
        // Labels that fit draw normally; otherwise only the first wrapped line is drawn, centred.
        if (EditorLabelUi.height(font, LorvifenGameEditorText.literal(label), Math.max(1, width - 8)) + 4 <= height) {
            EditorLabelUi.drawControl(graphics, font, LorvifenGameEditorText.literal(label), x, y, width, height, 4, true, DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        } else {
            // Label does not fit: draw only its first wrapped line, vertically centred.
            EditorLabelUi.drawFlow(graphics, font, (FormattedCharSequence) EditorLabelUi.lines(font, LorvifenGameEditorText.literal(label), Integer.MAX_VALUE).get(0), x + 4, y + (height - 9) / 2, Math.max(1, width - 8), true, DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        }
    }

    private boolean isTabLabel(String label) {
        for (String tabName : TABS) if (tabName.equals(label)) return true;
        return false;
    }

    private void clearEditorWidgets() {
        // Removes a copy of the children, since removing changes the list.
        for (var child : List.copyOf(super.children())) removeWidget(child);
    }

    private int editorWidth() { return EditorViewport.width(width, renderScale(), 1280); }
    private int editorHeight() { return EditorViewport.height(height, renderScale(), 680); }
    /**
     * The design canvas is 1280 by 680; the scale never exceeds the ratio of the window to it.
     */
    private double renderScale() { return Math.min(EditorScale.renderScale(width, height, 1280, 680), Math.min(width / 1280.0, height / 680.0)); }

    private boolean isFocusedWidget(GuiEventListener listener) {
        return focusedWidget() == listener;
    }

    private GuiEventListener focusedWidget() { return getFocused(); }

    private JsonObject stackJson(ItemStack stack) {
        JsonObject object = new JsonObject();
        // Empty stacks give the empty JSON; nbt uses the legacy tag string.
        if (stack == null || stack.isEmpty()) return emptyStack();
        Identifier id = LorvifenRegistryUtil.itemId(stack.getItem());
        object.addProperty("item", id == null ? "" : id.toString());
        object.addProperty("count", stack.getCount());
        object.addProperty("nbt", LorvifenItemStackCompat.legacyTagString(stack));
        return object;
    }
    private ItemStack stackFromJson(JsonObject object) {
        String itemId = text(object, "item", "");
        // Unknown items give the empty stack; count is at least 1 and nbt is applied when present.
        if (itemId.isBlank()) return ItemStack.EMPTY;
        Item item = LorvifenRegistryUtil.item(Identifier.tryParse(itemId));
        if (item == null) return ItemStack.EMPTY;
        ItemStack stack = new ItemStack(item, Math.max(1, intFrom(object, "count", 1)));
        String nbt = text(object, "nbt", "");
        if (!nbt.isBlank()) LorvifenItemStackCompat.applyLegacyTag(stack, nbt);
        return stack;
    }

    private static int parseColor(String value, int fallback) {
        String clean = value == null ? "" : value.trim();
        // Strips # or 0x; exactly six characters are read as hex, anything else as decimal, so
        // #FF8800 and 123456 are hex and 16777215 is decimal; failures give the fallback.
        if (clean.startsWith("#")) clean = clean.substring(1);
        if (clean.startsWith("0x") || clean.startsWith("0X")) clean = clean.substring(2);
        try {
            if (clean.length() == 6) return Integer.parseInt(clean, 16);
            return Integer.parseInt(clean);
        } catch (RuntimeException ignored) {
            return fallback;
        }

    }
    /**
     * Masks to RGB and formats #RRGGBB, so 0xFF8800 gives #FF8800.
     */
    private static String hexColor(int color) { return String.format("#%06X", color & 0xffffff); }

    private void openColorPicker(String target, String initialColor) {
        syncFields();
        EditorColorPickerScreen.open(this, LorvifenGameEditorText.literal(basicText("Tint")), initialColor, chosen -> {
            // The chosen color is masked to RGB before storing.
            setInt(target, EditorControlUi.parseColor(chosen, -1) & 0xffffff);
            init();
        });
    }

    private int colorPickerArgb() { return 0xff000000 | (clamp(colorPickerR, 0, 255) << 16) | (clamp(colorPickerG, 0, 255) << 8) | clamp(colorPickerB, 0, 255); }
    private String colorPickerHex() { return String.format(Locale.ROOT, "#%02X%02X%02X", clamp(colorPickerR, 0, 255), clamp(colorPickerG, 0, 255), clamp(colorPickerB, 0, 255)); }

    private int colorPickerReadableTextColor() {
        int r = clamp(colorPickerR, 0, 255);
        int g = clamp(colorPickerG, 0, 255);
        int b = clamp(colorPickerB, 0, 255);
        // Luminance weights 299, 587 and 114 per thousand; above 150 uses dark text on the swatch,
        // else white.
        int luminance = (r * 299 + g * 587 + b * 114) / 1000;
        return luminance > 150 ? -15656928 : -1;
    }

    private String colorPickerLabel() {
        if ("display.tint".equals(colorPickerTarget)) return "NPC display tint";
        return "color";
    }

    private void applyColorPickerValue() {
        // Only display.tint is a known target for apply, clear and restore.
        if ("display.tint".equals(colorPickerTarget)) setInt(colorPickerTarget, colorPickerArgb() & 0xffffff);
    }

    private void clearColorPickerValue() {
        if ("display.tint".equals(colorPickerTarget)) setInt(colorPickerTarget, 0xffffff);
    }

    private void restoreColorPickerValue() {
        if ("display.tint".equals(colorPickerTarget) && !colorPickerOriginalValue.isBlank()) {
            setInt(colorPickerTarget, parseColor(colorPickerOriginalValue, intValue(colorPickerTarget, 0xffffff)));
        }
    }

    private int colorFromPalette(int x, int y, int width, int height) {
        // Horizontal position is hue; going down lowers saturation to 0.38 and value to 0.72 at
        // the bottom edge.
        float hue = clampFloat((float) x / Math.max(1, width - 1), 0.0f, 1.0f);
        float vertical = clampFloat((float) y / Math.max(1, height - 1), 0.0f, 1.0f);
        float saturation = 1.0f - (vertical * 0.62f);
        float value = 1.0f - (vertical * 0.28f);
        return hsvToRgb(hue, saturation, value);
    }

    private int hsvToRgb(float hue, float saturation, float value) {
        // Standard HSV to RGB: six hue sectors of 60°, each channel scaled to 0..255.
        float h = (hue % 1.0f) * 6.0f;
        int sector = (int) Math.floor(h);
        float fraction = h - sector;
        float p = value * (1.0f - saturation);
        float q = value * (1.0f - (fraction * saturation));
        float t = value * (1.0f - ((1.0f - fraction) * saturation));
        float r;
        float g;
        float b;
        switch (sector) {
            case 0 -> { r = value; g = t; b = p; }
            case 1 -> { r = q; g = value; b = p; }
            case 2 -> { r = p; g = value; b = t; }
            case 3 -> { r = p; g = q; b = value; }
            case 4 -> { r = t; g = p; b = value; }
            default -> { r = value; g = p; b = q; }
        }
        return (clamp(Math.round(r * 255.0f), 0, 255) << 16)
                | (clamp(Math.round(g * 255.0f), 0, 255) << 8)
                | clamp(Math.round(b * 255.0f), 0, 255);
    }

    private float clampFloat(float value, float min, float max) { return Math.max(min, Math.min(max, value)); }
    private static float clampPreviewAngle(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
    private static float wrapPreviewYaw(float value) {
        // Wraps into -180..180, so 190 becomes -170.
        float wrapped = value % 360.0f;
        if (wrapped < -180.0f) return wrapped + 360.0f;
        if (wrapped > 180.0f) return wrapped - 360.0f;
        return wrapped;
    }

    private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
        // Edges are inclusive on all sides.
        return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
    }

    private static int clamp(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }

    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public void removed() {
        // Closes any dropdown left open on this screen.
        EditorDropdownLayer.close(this);
        super.removed();
    }

    private void preparePreviewUpdates(LivingEntity target) {
        // Caches reset only when the entity or the draft object changes, as after a reload or
        // undo.
        if (lastPreviewTarget == target && lastPreviewDraft == data) return;
        lastPreviewTarget = target;
        lastPreviewDraft = data;
        appliedPreviewValues.clear();
        appliedPreviewEquipment = null;
        previewEquipmentApplied = false;
        previewEquipmentStacks.clear();
        measuredPreviewModel = null;
        parsedPreviewModel = null;
    }

    private NpcModelSettings previewModelSettings() {
        JsonElement model = element("display.modelRenderer");
        // Reparses only when the model element no longer equals the copy.
        if (parsedPreviewModel == null || !Objects.equals(measuredPreviewModel, model)) {
            parsedPreviewModel = model != null && model.isJsonObject()
                    ? NpcModelSettings.fromJson(model.getAsJsonObject())
                    : NpcModelSettings.defaults();
            measuredPreviewModel = model == null ? null : model.deepCopy();
        }
        return parsedPreviewModel;
    }

    private boolean previewEquipmentMatches(LivingEntity living) {
        // Needs all six slots cached and each still matching the entity.
        if (previewEquipmentStacks.size() != 6) return false;
        for (var entry : previewEquipmentStacks.entrySet()) {
            if (!ItemStack.matches(living.getItemBySlot(entry.getKey()), entry.getValue())) return false;
        }
        return true;
    }

    // Skips the setter call when the cached value is unchanged and the live getter still reports it.
    private void applyPreviewValue(Object target, String setter, Object value) {
        Map<String, Object> values = appliedPreviewValues.computeIfAbsent(target, ignored -> new HashMap<>());
        if (values.containsKey(setter) && Objects.equals(values.get(setter), value)) {
            // The getter name comes from the setter, so setName gives getName; without a getter a
            // cached equal value is trusted.
            Method getter = findCompatibleMethod(target.getClass(), "get" + setter.substring(3), new Object[0]);
            if (getter == null) return;
            try {
                if (Objects.equals(getter.invoke(target), value)) return;
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                return;
            }
        }
        setPreviewMethod(target, setter, value);
        values.put(setter, value);
    }

    private void applyPreviewField(Object target, String name, Object value) {
        Map<String, Object> values = appliedPreviewValues.computeIfAbsent(target, ignored -> new HashMap<>());
        String key = "field:" + name;
        // Skips when the cached value and the live field both equal the new value.
        if (values.containsKey(key) && Objects.equals(values.get(key), value)
                && Objects.equals(previewField(target, name), value)) return;
        setPreviewAny(target, name, value);
        values.put(key, value);
    }
}
