package net.lorvifen.gameeditor.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.lorvifen.gameeditor.LorvifenGameEditorNetwork;
import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.EditorFieldSyncState;
import net.lorvifen.gameeditor.api.client.EditorLabelList;
import net.lorvifen.gameeditor.api.client.NpcActorClientRegistry;
import net.lorvifen.gameeditor.client.compat.EditBox;
import net.lorvifen.gameeditor.dialogue.DialogueDocument;
import net.lorvifen.gameeditor.npcmodel.NpcModelSettings;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

final class NpcBasicEditorScreen extends LorvifenEditorScreen {
    private final EditorFilePathBar filePathBar = new EditorFilePathBar();
    private Button choiceAnchor;
    private final EditorFormStyle.Roles<Button> basicRoles = new EditorFormStyle.Roles<>();
    /**
     * Identity-based, so two faction entries with equal JSON content are still tracked as separate
     * checked items.
     */
    private final Set<JsonElement> checkedGlobalFactions = Collections.newSetFromMap(new IdentityHashMap<>());
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String[] TABS = {"Display", "Faction", "Combat & AI", "Inventory", "Model"};
    private static final int DEFAULT_PREVIEW_SIZE = 80;
    private static final long PREVIEW_FAILURE_LOG_INTERVAL_MILLIS = 5000L;
    private static final double HITBOX_PREVIEW_LAYER_Z = 500.0;
    private static final String[] MODEL_BEHAVIORS = {"idle", "walk", "sprint", "attack", "hurt", "death", "sit",
            "sleep", "hug", "crouch", "dance", "aim", "crawl", "point", "cry", "wave", "bow", "no", "yes", "fly",
            "fly_idle", "static", "swim", "wag"};
    private final EditorOwnerFormFlow captionFlow = new EditorOwnerFormFlow();
    private LivingEntity lastPreviewTarget;
    private JsonObject lastPreviewDraft;
    /**
     * Keyed by object identity, so distinct preview objects never share an entry even if they
     * compare equal.
     */
    private final IdentityHashMap<Object, Map<String, Object>> appliedPreviewValues = new IdentityHashMap<>();
    private JsonElement appliedPreviewEquipment;
    private JsonElement measuredPreviewModel;
    private boolean previewEquipmentApplied;
    private final Map<EquipmentSlot, ItemStack> previewEquipmentStacks = new EnumMap<>(EquipmentSlot.class);
    private NpcModelSettings parsedPreviewModel;
    private final LabelViewportGroup completeLabels = new LabelViewportGroup();
    private final Map<String, BasicCaption> captionGeometry = new LinkedHashMap<>();
    private final Map<String, EditorOwnerFormFlow.Rect> swatchGeometry = new LinkedHashMap<>();
    private boolean collectingCaptions;
    private final EditorLabelList completeFlyoutRows = new EditorLabelList();
    private final EditorLabelList completeGlobalRows = new EditorLabelList();
    private final NpcLabelRows completeDropRows = new NpcLabelRows();
    private final NpcLabelRows completeDeathRows = new NpcLabelRows();
    private EditBox completeSearchBox;
    private Flyout completeSearchOwner;
    private final int entityId;
    private final DialogueDocument document;
    private final Screen returnScreen;
    private final List<StyledButton> styledButtons = new ArrayList<>();
    private final List<FieldStyle> fieldStyles = new ArrayList<>();
    private final List<DisabledControl> disabledControls = new ArrayList<>();
    private final Map<String, EditBox> boxes = new LinkedHashMap<>();
    private final EditorFieldSyncState fieldSyncState = new EditorFieldSyncState();
    private JsonObject data;

    private JsonObject carriedStack;
    private Flyout flyout;
    private int flyoutScroll;
    private String flyoutSearch = "";
    private Flyout modelFileFlyout;
    private String modelFileFolder = "";
    private boolean modelFileAncestors;
    private boolean modelFileAnimation;
    private List<String> modelFileCatalog = List.of();
    private boolean flyoutSearchFocused;
    private boolean flyoutScrollbarDragging;
    private int flyoutScrollbarGrabOffsetY;
    private final List<TourStep> helpSteps = new ArrayList<>();
    /**
     * -1 means no help tour step is active.
     */
    private int activeHelpStep = -1;
    private int helpNextX;
    private int helpNextY;
    private int helpNextW;
    private int helpSkipX;
    private int helpSkipY;
    private int helpSkipW;
    private int tab;
    private boolean requested;
    private boolean dropTableOpen;
    private int dropTableScroll;
    private boolean dropTableScrollbarDragging;
    private int dropTableScrollbarGrabOffsetY;
    private boolean colorPickerOpen;
    /**
     * -1 means no drop row is being edited. Tab switches reset it to this.
     */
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
    private boolean closeConfirmOpen;
    private boolean returnToApplyUiPending;
    private boolean closeAfterSavePending;
    private boolean forceClosing;
    private String savedSnapshot = "";
    private final EditorUndoHistory undoHistory = new EditorUndoHistory(80);
    private boolean restoringUndoSnapshot;
    private boolean previewFollowCursor = true;
    private boolean previewHitboxForeground = true;
    private boolean previewOrbitDragging;
    private float previewYaw;
    private float previewPitch;
    /**
     * Starts at the same value as DEFAULT_PREVIEW_SIZE.
     */
    private int lastMainPreviewScale = 80;
    private int lastMainPreviewBaseY = -1;
    private long lastPreviewFailureLogMillis;
    private String lastPreviewFailureSignature = "";
    private boolean hitboxPolygonDrawMode;
    private int hitboxSelectedPoint = -1;
    private int hitboxDragPoint = -1;
    private String hitboxDragKind = "";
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
    private String previewAppliedTextureMode = "";
    private String previewAppliedSkinTexture = "";
    private String previewAppliedSkinUrl = "";
    private String previewAppliedSkinPlayer = "";
    private String previewUrlSkinRequestKey = "";
    private int previewUrlSkinRetryFrames;
    private String previewPlayerSkinRequestKey = "";
    private int previewPlayerSkinRetryFrames;
    private String status = "Loading NPC basic data...";
    private JsonObject previewBaselineData = new JsonObject();
    private String modelBehaviorId = "idle";
    private String modelPreviewClip = "idle";
    /**
     * Insertion order follows the order in which requests were issued, keyed by request id.
     */
    private final Map<Long, PendingModelApply> pendingModelApplies = new LinkedHashMap<>();
    private long latestModelApplyRequestId = -1L;

    NpcBasicEditorScreen(int entityId, DialogueDocument document) {
        this(entityId, document, null);
    }

    NpcBasicEditorScreen(int entityId, DialogueDocument document, Screen returnScreen) {
        super(LorvifenGameEditorText.literal("NPC Basic Editor"));
        this.entityId = entityId;
        // The document is copied so edits here do not change the caller's instance. A null
        // document becomes an empty one.
        this.document = document == null ? DialogueDocument.empty() : document.copy();
        this.returnScreen = returnScreen;
    }

    @Override
    protected boolean recordsNavigationOnAdded() {
        return false;
    }

    @Override
    protected void init() {
        filePathBar.clear();
        // When openBasicEditor reports true for this entity, init stops here and builds no
        // widgets, requests or help steps.
        if (NpcActorClientRegistry.openBasicEditor(entityId)) return;
        // Skipped while an undo snapshot is being restored, so re-running init for the restored
        // state does not push that state back as a new entry.
        if (!restoringUndoSnapshot) undoHistory.record(dataSnapshot());
        clearEditorWidgets();
        combatAiScroll = 0;
        styledButtons.clear(); basicRoles.clear(); fieldStyles.clear(); disabledControls.clear();
        boxes.clear(); fieldSyncState.clear(); helpSteps.clear();
        // init runs again on every tab switch, so the requested flag keeps this to one request per
        // screen. A negative entityId never requests anything.
        if (!requested && entityId >= 0) { requested = true; LorvifenGameEditorNetwork.requestNpcBasic(entityId); }
        int w = editorWidth();
        int x = 22;
        EditorNavigationButtons.add(this, this::addButton, this::syncFields);
        // Skip past the navigation buttons.
        x += 46;
        // Only screens without an entity get the Editors button. Save then moves to 68 + 26 = 94,
        // which matches the Save help step used in that case.
        if (entityId < 0) {
            addButton(x, 16, 20, LorvifenGameEditorText.translate("lorvifen.hud_maker.button.editors"), ignored -> {
                syncFields();
                EditorGuiScaleGuard.openUnscaledScreen(new EditorSelectScreen(entityId, document));
            });
            x += 26;
        }
        // The disabled placeholder takes Save's slot, so the x advance after it keeps the rest of
        // the top bar in the same place whether or not editing is locked.
        if (editorCustomizationLocked()) {
            disabledControls.add(new DisabledControl(x, 16, 20, 20, "Save Locked", true));
        } else {
            addButton(x, 16, 20, LorvifenGameEditorText.translate("lorvifen.hud_maker.button.save"), ignored -> save());
        }
        x += 30;
        // The extra 26 leaves a gap after Save. With an entity, Save sits at 68 and Delete at 68 +
        // 30 + 26 = 124, which matches the help step x values below.
        if (entityId >= 0) {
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
        int tabX = 22; int tabY = 72;
        // Tabs are stacked 28 pixels apart from y 72. Five tabs span 5 * 28 = 140, the height
        // hard-coded in the loading-state Categories help step.
        for (int i = 0; i < TABS.length; i++) {
            // Copy of the loop index so the lambda captures a fixed value per tab.
            int next = i;
            if (editorCustomizationLocked()) {
                disabledControls.add(new DisabledControl(tabX, tabY + i * 28, 174, 20, TABS[i], true));
            } else {
                addRoleButton(tabX, tabY + i * 28, 174, basicText(TABS[i]), EditorFormStyle.Role.PAGE, tab == i, ignored -> {
                    // Fields are synced before tab changes so typed values survive the rebuild.
                    // Open flyouts and drop or death-rule editors are closed because they belong
                    // to the old tab.
                    syncFields(); tab = next; flyout = null; flyoutScroll = 0; dropTableOpen = false; dropEditingIndex = -1; deathRulesOpen = false; deathRuleEditingIndex = -1;
                    init();
                });
            }
        }
        // The inactive caption flow stands in when no tab content is built. The normal path calls
        // buildCaptionFlow at the end instead.
        if (data == null || editorCustomizationLocked()) captionFlow.begin("npc-basic:inactive");
        // A null data means the server reply has not arrived or failed to parse. Only help steps
        // are added, and no tab widgets.
        if (data == null) {
            addHelpStep(68, 16, 20, 22, entityId >= 0 ? "Save" : "Editors", entityId >= 0 ? "NPC data is loading. Save is available once server data arrives." : "Return to the editor selector.");
            addHelpStep(22, 72, 174, 140, "Categories", "NPC data is loading. Once loaded, use these categories to edit Display, Faction, Combat & AI, and Inventory.");
            return;
        }
        if (editorCustomizationLocked()) {
            status = editorCustomizationLockMessage();
            addHelpStep(68, 16, 20, 22, "Save", "Managed NPC customization is locked. Delete remains available.");
            if (entityId >= 0) addHelpStep(124, 16, 20, 22, "Delete", "Deletes this managed NPC from the world.");
            return;
        }
        // Any tab index other than 0 to 3 falls through to the Model tab.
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
        addHelpStep(224, 70, Math.max(260, w - 560), editorHeight() - 92, "Editor Area", "Edit values directly or open flyouts for choices and assets.");
        addTabHelpSteps(w);
        combatAiScroll = 0;
        buildCaptionFlow();
    }

    void receiveNpcBasicData(int packetEntityId, String json) {
        // Replies for a different entity are ignored, since a reply can arrive after the target
        // changed.
        if (packetEntityId != entityId) return;
        boolean firstLoad = data == null;
        boolean closeAfterAcknowledgement = false;
        // The old preview size is read before data is replaced, so normalizeDisplayDefaults can
        // see the previous value.
        String previousPreviewSize = data == null ? "" : value("display.previewSize", "");
        try {
            // A null payload is treated as an empty object, and any non-object JSON also becomes
            // an empty object rather than failing.
            JsonElement parsed = JsonParser.parseString(json == null ? "{}" : json);
            data = parsed != null && parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
            normalizeDisplayDefaults(previousPreviewSize);
            normalizeModelDefaults();
            // The baseline is copied after normalization, so defaults filled in here count as part
            // of the loaded state.
            previewBaselineData = data.deepCopy();
            // A reload keeps the user's chosen preview clip unless there is none yet.
            if (firstLoad || modelPreviewClip == null || modelPreviewClip.isBlank()) {
                modelPreviewClip = modelSettings().clip("idle");
            }
            // The snapshot and undo history restart from the loaded data, so a fresh load counts
            // as unmodified and undo cannot step back past it.
            savedSnapshot = dataSnapshot();
            undoHistory.reset(savedSnapshot);
            if (boolValue("display.renderVisibility.migratedLegacy", false)) {
                status = LorvifenGameEditorText.translateOrFallback("lorvifen.npc_basic.render_visibility.migrated",
                        "Legacy Day/Night visibility was migrated to DRM render-only visibility.");
            } else if (!boolValue("display.renderVisibility.managed", false)) {
                status = LorvifenGameEditorText.translateOrFallback("lorvifen.npc_basic.render_visibility.opt_in",
                        "Saving opts this NPC into DRM render-only visibility; native Availability will no longer hide it.");
            } else {
                status = "Loaded from server NPC.";
            }
            // A pending close-after-save is consumed only on a successful parse. On a parse
            // failure the flag stays set and the screen remains open.
            closeAfterAcknowledgement = closeAfterSavePending;
            closeAfterSavePending = false;
        } catch (RuntimeException exception) {
            // Clearing data puts init back into the loading layout, and the snapshot is then taken
            // of the empty state.
            data = null;
            previewBaselineData = null;
            savedSnapshot = dataSnapshot();
            undoHistory.reset(savedSnapshot);
            status = "NPC basic load failed: " + exception.getMessage();
        }
        // Widgets are rebuilt before any close so the screen state matches the new data even if it
        // is left immediately.
        init();
        if (closeAfterAcknowledgement) leaveEditorWithoutPrompt();
    }

    /**
     * Caption bounds always have a fixed height of 10.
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

    private record PendingModelApply(NpcModelSettings settings, boolean previewAnimation, String behaviorId) {}

    private record Flyout(String title, List<FlyoutRow> rows, boolean searchable) {}

    private record TourStep(int x, int y, int width, int height, String title, String text) {}
}
