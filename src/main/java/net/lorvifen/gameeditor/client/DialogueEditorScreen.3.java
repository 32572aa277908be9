package net.lorvifen.gameeditor.client;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import net.lorvifen.gameeditor.LorvifenGameEditorNetwork;
import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.api.client.ServerJsonClientReceiver;
import net.lorvifen.gameeditor.dialogue.DialogueDocument;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;

/**
 * Editor screen for one dialogue draft, tied to an entity id, which also receives server JSON
 * through the editor pipeline. Every edit goes to the draft, and init() rebuilds the whole widget
 * tree from it.
 */
final class DialogueEditorScreen extends LorvifenEditorScreen implements ServerJsonClientReceiver {
    private static final String[] PAGES = {"Info", "Text", "Routes", "Choices", "Actions", "FX/GUI", "Blueprint"};
    private final int entityId;
    private final DialogueDocument draft;
    private final EditorJsonPipeline jsonPipeline;
    private final List<Label> labels = new ArrayList<>();
    private final List<Label> overlayLabels = new ArrayList<>();
    private final EditorFormStyle.Roles<StyledButton> formStyles = new EditorFormStyle.Roles<>();

    /**
     * Buttons are tracked by identity, so two distinct widget instances are never merged even if
     * they compare equal.
     */
    private final Set<Button> nodeListButtons = Collections.newSetFromMap(new IdentityHashMap<>());
    private final List<StreamButton> streamButtons = new ArrayList<>();
    private final List<StyledButton> styledButtons = new ArrayList<>();
    private final List<FieldStyle> fieldStyles = new ArrayList<>();
    private final List<MultilineFieldStyle> multilineFieldStyles = new ArrayList<>();
    private final List<ButtonHighlight> buttonHighlights = new ArrayList<>();
    private final List<ButtonHighlight> overlayHighlights = new ArrayList<>();
    private final List<Button> overlayButtons = new ArrayList<>();
    private final List<EditBox> overlayBoxes = new ArrayList<>();
    private final List<ImportEntryCard> importEntryCards = new ArrayList<>();
    private final List<SelectEntryCard> selectEntryCards = new ArrayList<>();
    private final List<Label> scrollableLabels = new ArrayList<>();
    private final List<StyledButton> scrollableButtons = new ArrayList<>();
    private final List<GuiEventListener> scrollableWidgets = new ArrayList<>();
    private final List<BlueprintCard> blueprintCards = new ArrayList<>();
    private final List<NodeRow> nodeRows = new ArrayList<>();
    private final List<RouteRow> routeRows = new ArrayList<>();
    private final List<ChoiceRow> choiceRows = new ArrayList<>();
    private final List<ConditionRow> conditionRows = new ArrayList<>();
    private final List<ActionRow> actionRows = new ArrayList<>();
    private final List<BlueprintRect> sectionRules = new ArrayList<>();
    private final Map<String, EditBox> boxes = new HashMap<>();

    private final Map<String, EditBox> completeSearchBoxes = new HashMap<>();
    private final Map<String, FlowList> completeLists = new LinkedHashMap<>();
    /**
     * Row objects are keyed by identity, and these maps are cleared at the start of every init.
     */
    private final Map<Object, List<Label>> declaredRowLabels = new IdentityHashMap<>();
    private final Map<Object, List<StyledButton>> declaredRowControls = new IdentityHashMap<>();
    private final Map<Object, FlowList> rowOwners = new IdentityHashMap<>();

    private final Map<String, MultiLineEditBox> multilineBoxes = new HashMap<>();

    private final ClientCommandCompletion commandCompletion = new ClientCommandCompletion();
    private EditBox commandInputBox;

    private final List<String> commandPreviewSuggestions = new ArrayList<>();
    private String commandPreviewQuery = null;

    private int commandPreviewSelectedIndex = 0;

    private BlueprintRect commandPreviewRect;

    private BlueprintRect blueprintDetailRect;
    private BlueprintRect blueprintGraphRect;
    private BlueprintRect dialogueSetCardRect;
    private Button dialogueSetPanelTargetButton;
    private BlueprintRect fileFlyoutRect;
    private BlueprintRect selectFlyoutRect;
    private String dynamicTextHelp = "";
    private BlueprintRect textStyleRect;
    private final EditorTextAlignmentControl textAlignment = new EditorTextAlignmentControl();
    private BlueprintRect textStylePaletteRect;
    private BlueprintRect textStyleHexRect;
    private BlueprintRect textStyleCopyRect;
    private BlueprintRect textStylePasteRect;
    private BlueprintRect choicePulsePaletteRect;
    private BlueprintRect choicePulseSwatchRect;
    private boolean draggingChoicePulsePalette;
    private BlueprintRect textStyleBoldRect;
    private BlueprintRect textStyleItalicRect;
    private BlueprintRect textStyleUnderlineRect;
    private int textStyleStart = -1;

    private int page;

    private int nodeListOffset;

    private int nodeConditionIndex;

    private int routeIndex;

    private int routeConditionIndex;

    private int choiceIndex;

    private int choiceConditionIndex;

    private int actionIndex;

    private boolean setsCollapsed;
    private boolean utilCollapsed;
    private String fileFlyoutMode;
    private int fileFlyoutScroll;
    private String importSelectedPath;
    private String selectFlyoutKey;
    private int selectFlyoutScroll;
    private int selectFlyoutX;
    private int selectFlyoutY;
    private int selectFlyoutWidth;
    private String selectPendingValue;
    private String selectFlyoutSearch;
    private double blueprintZoom = 1.0D;
    private int pageScroll;
    private boolean choicesFolded;
    private boolean conditionsFolded;
    private boolean actionsFolded;

    private int choiceEditorSection;
    private String savedSnapshot = "";
    private final EditorUndoHistory undoHistory = new EditorUndoHistory(80);

    private boolean closeConfirmOpen;

    private int sidebarWidthPreference;

    /**
     * A null document starts empty. The page comes from session memory, and the "import" mode
     * opens the load flyout at once.
     */
    static DialogueEditorScreen openLoadDialogue(int entityId, DialogueDocument document) {
        return new DialogueEditorScreen(entityId,
                document == null ? DialogueDocument.empty() : document.copy(),
                EditorSessionMemory.dialoguePage(), 0, 0, 0, 0, 0, 0, 0,
                false, false, "import", 0, "", "", 0, 0, 0, 0, "", "",
                0, false, false, false, "", false);
    }

    /**
     * The remembered JSON source is cleared so a later save is not tied to a previously loaded
     * file.
     */
    static DialogueEditorScreen openCreateDialogue(int entityId) {
        EditorSessionMemory.clearJsonSource();
        return new DialogueEditorScreen(entityId, newDialogueSetDocument(newDialogueSetId()), 0, 0, 0, 0, 0, 0, 0, 0,
                false, false, "create", 0, "", "", 0, 0, 0, 0, "", "", 0, false, false, false, "", false);
    }

    /**
     * Builds a document with exactly one set. The registry, selected scope, active set and each
     * node's meta.setName all hold the same sanitised id.
     */
    private static DialogueDocument newDialogueSetDocument(String setId) {
        String cleanId = sanitizeSetName(setId);
        DialogueDocument document = DialogueDocument.empty();
        JsonObject root = document.root();
        JsonArray sets = new JsonArray();
        sets.add(cleanId);
        root.add("setRegistry", sets);
        root.addProperty("selectedSetScope", cleanId);
        root.addProperty("activeSet", cleanId);
        JsonObject nodes = document.nodes();
        for (String nodeName : nodes.keySet()) {
            JsonElement element = nodes.get(nodeName);
            if (element != null && element.isJsonObject()) {
                DialogueDocument.object(element.getAsJsonObject(), "meta").addProperty("setName", cleanId);
            }
        }
        document.clamp();
        return document;
    }

    /**
     * The id has second resolution, e.g. "dialogue_YYYYMMDD_HHMMSS". Two creates within the same
     * second get the same id. Locale.ROOT keeps the digits ASCII whatever the default locale is.
     */
    private static String newDialogueSetId() {
        LocalDateTime now = LocalDateTime.now();
        return String.format(Locale.ROOT, "dialogue_%04d%02d%02d_%02d%02d%02d",
                now.getYear(), now.getMonthValue(), now.getDayOfMonth(), now.getHour(), now.getMinute(), now.getSecond());
    }

    /**
     * Opens on Choices (page 3) with the choice editor on section 2. The node becomes current only
     * if it exists, and a negative choice index becomes 0.
     */
    static DialogueEditorScreen reopenChoiceFx(int entityId, DialogueDocument document, String nodeName, int choiceIndex) {
        DialogueDocument next = (document == null ? DialogueDocument.defaults() : document).copy();
        String node = nodeName == null ? "" : nodeName.trim();
        if (!node.isBlank() && next.nodes().has(node)) {
            next.root().addProperty("current", node);
        }
        DialogueEditorScreen screen = new DialogueEditorScreen(entityId, next, 3, 0, 0, 0, 0, Math.max(0, choiceIndex), 0, 0,
                false, false, "", 0, "", "", 0, 0, 0, 0, "", "", 0, false, false, false, "", false);
        // Set after construction because the constructor takes no section argument.
        screen.choiceEditorSection = 2;
        return screen;
    }

    /**
     * Arguments are positional and follow the field order. The static factories pass them by
     * position, so any insertion or reordering has to be applied to every call.
     */
    private DialogueEditorScreen(int entityId, DialogueDocument document, int page, int nodeListOffset, int nodeConditionIndex,
                                 int routeIndex, int routeConditionIndex, int choiceIndex, int choiceConditionIndex, int actionIndex,
                                 boolean setsCollapsed, boolean utilCollapsed, String fileFlyoutMode, int fileFlyoutScroll,
                                 String importSelectedPath, String selectFlyoutKey, int selectFlyoutScroll,
                                 int selectFlyoutX, int selectFlyoutY, int selectFlyoutWidth, String selectPendingValue,
                                 String selectFlyoutSearch, int pageScroll, boolean choicesFolded, boolean conditionsFolded,
                                 boolean actionsFolded, String savedSnapshot, boolean closeConfirmOpen) {
        super(LorvifenGameEditorText.literal("Lorvifen RPG Maker"));
        Minecraft minecraft = Minecraft.getInstance();
        DialogueNodeClipboard.bindWorld(minecraft == null ? null : minecraft.level);
        this.entityId = entityId;
        this.jsonPipeline = EditorJsonPipeline.forEditor(entityId, this);
        this.draft = (document == null ? DialogueDocument.defaults() : document).copy();

        // 166 is the fallback width passed in when no stored preference is loaded.
        this.sidebarWidthPreference = DialogueEditorUiState.loadSidebarWidth(gameDirectory(), 166);

        // The zoom is stored in the document as an integer percent. 100 gives 1.0, 250 is clamped
        // to 1.60 and 40 to 0.60.
        this.blueprintZoom = clampDouble(DialogueDocument.intValue(this.draft.root(), "blueprintZoom", 100) / 100.0D, 0.60D, 1.60D);
        this.page = clamp(page, 0, PAGES.length - 1);
        this.nodeListOffset = Math.max(0, nodeListOffset);
        this.nodeConditionIndex = Math.max(0, nodeConditionIndex);
        this.routeIndex = Math.max(0, routeIndex);
        this.routeConditionIndex = Math.max(0, routeConditionIndex);
        this.choiceIndex = Math.max(0, choiceIndex);
        this.choiceConditionIndex = Math.max(0, choiceConditionIndex);
        this.actionIndex = Math.max(0, actionIndex);
        this.setsCollapsed = setsCollapsed;
        this.utilCollapsed = utilCollapsed;
        this.fileFlyoutMode = fileFlyoutMode == null ? "" : fileFlyoutMode;
        this.fileFlyoutScroll = Math.max(0, fileFlyoutScroll);
        this.importSelectedPath = importSelectedPath == null ? "" : importSelectedPath;
        this.selectFlyoutKey = selectFlyoutKey == null ? "" : selectFlyoutKey;
        this.selectFlyoutScroll = Math.max(0, selectFlyoutScroll);
        this.selectFlyoutX = selectFlyoutX;
        this.selectFlyoutY = selectFlyoutY;
        this.selectFlyoutWidth = Math.max(0, selectFlyoutWidth);
        this.selectPendingValue = selectPendingValue == null ? "" : selectPendingValue;
        this.selectFlyoutSearch = selectFlyoutSearch == null ? "" : selectFlyoutSearch;
        this.pageScroll = Math.max(0, pageScroll);
        this.choicesFolded = choicesFolded;
        this.conditionsFolded = conditionsFolded;
        this.actionsFolded = actionsFolded;
        // A blank snapshot means the screen starts clean, with the draft as loaded counted as
        // saved.
        this.savedSnapshot = savedSnapshot == null || savedSnapshot.isBlank() ? currentSnapshot() : savedSnapshot;
        // Undo starts from the current state, so the first undo cannot step back past the loaded
        // document.
        this.undoHistory.reset(this.currentSnapshot());
        this.closeConfirmOpen = closeConfirmOpen;
        EditorSessionMemory.rememberDialoguePage(this.page);
    }

    @Override
    protected void init() {
        this.completeLists.clear();
        this.rowOwners.clear();
        this.declaredRowLabels.clear();
        this.declaredRowControls.clear();
        try {
        DrmTextureGuiFrameCache.invalidate(this);
        // Restoring an undo snapshot rebuilds the screen. Recording it again would push the
        // restored state back onto the history.
        if (!restoringUndoSnapshot) {
            undoHistory.record(currentSnapshot());
        }
        // Order matters here. The draft is clamped and normalised to one set and one start node,
        // and the selection is pruned, before any widget reads from it.
        this.clearScreenWidgets();
        this.draft.clamp();
        this.requestEditorDefaultsIfNeeded();
        this.normalizeSingleSet();
        this.enforceSingleStart();
        this.pruneNodeSelection();
        // A hidden Actions page (4) falls back to Choices (3). Any other hidden page falls back to
        // Info (0).
        if (!pageVisible(page)) page = page == 4 ? 3 : 0;
        EditorSessionMemory.rememberDialoguePage(this.page);
        labels.clear();
        overlayLabels.clear();
        streamButtons.clear();
        styledButtons.clear();
        formStyles.clear();
        nodeListButtons.clear();
        fieldStyles.clear();
        multilineFieldStyles.clear();
        buttonHighlights.clear();
        overlayHighlights.clear();
        overlayButtons.clear();
        overlayBoxes.clear();
        importEntryCards.clear();
        selectEntryCards.clear();
        scrollableLabels.clear();
        scrollableButtons.clear();
        scrollableWidgets.clear();
        blueprintCards.clear();
        nodeRows.clear();
        routeRows.clear();
        choiceRows.clear();
        conditionRows.clear();
        actionRows.clear();
        sectionRules.clear();
        textStyleRect = null;
        textAlignment.reset();
textStylePaletteRect = null;
        textStyleHexRect = null;
        textStyleCopyRect = null;
        textStylePasteRect = null;
        choicePulsePaletteRect = null;
        choicePulseSwatchRect = null;
draggingChoicePulsePalette = false;
        textStyleBoldRect = null;
        textStyleItalicRect = null;
        textStyleUnderlineRect = null;
        textStyleStrikeRect = null;
        textStyleApplyRect = null;
        textStyleClearRect = null;
        textStyleCloseRect = null;
        textStyleHexBox = null;
        textStyleStart = -1;
        textStyleEnd = -1;
        textStyleClearPending = false;
        draggingNodeTextSelection = false;
        blueprintDetailRect = null;
        blueprintGraphRect = null;
        dialogueSetCardRect = null;
        dialogueSetPanelTargetButton = null;
        fileFlyoutRect = null;
        selectFlyoutRect = null;
        dynamicTextHelp = "";
        // The flyout search boxes are handed to completeSearchBoxes before boxes is cleared, so
        // their instances survive the rebuild.
        for (String key : List.of("fileFlyoutSearch", "selectSearch")) {
            EditBox existing = boxes.get(key);
            if (existing != null) {
                completeSearchBoxes.put(key, existing);
            }
        }
        boxes.clear();
        multilineBoxes.clear();
        commandCompletion.cancel();
        this.commandInputBox = null;
        this.commandPreviewSuggestions.clear();
        this.commandPreviewQuery = null;
        this.commandPreviewSelectedIndex = 0;
        this.commandPreviewRect = null;

        Layout layout = layout();
        buildTopbar(layout);
        // The Blueprint page (6) uses the full width with 20-pixel margins and no sidebar, utility
        // or section tabs.
        if (page == 6) {
            buildBlueprintPage(layout.left + 20, layout.top + 58, layout.width - 40);
            // While the delete confirmation is open, the file and select flyouts and the close
            // confirmation are not built.
            if (deleteConfirmOpen) {
                buildDeleteConfirmOverlay(layout);
            } else {
                buildFileFlyout(layout);
                buildSelectFlyout(layout);
                buildCloseConfirmOverlay(layout);
            }
            return;
        }

        buildSidebar(layout);
        buildUtility(layout);
        buildGlobalCompatibility(layout);
        buildSectionTabs(layout);
        // The title is added before the marks below are taken, so it stays fixed while the page
        // content scrolls.
        labels.add(new Label(layout.mainX + 12, contentOriginTop(layout) + 4, pageTitle(page), 0xFFFFFF));
        // Sizes are captured before buildPage so only the widgets it adds are copied into the
        // scrollable lists.
        int labelStart = labels.size();
        int buttonStart = styledButtons.size();
        int childStart = children().size();
        buildPage(layout);
        scrollableLabels.addAll(labels.subList(labelStart, labels.size()));
        scrollableButtons.addAll(styledButtons.subList(buttonStart, styledButtons.size()));
        List<? extends GuiEventListener> currentChildren = children();
        for (int i = childStart; i < currentChildren.size(); i++) scrollableWidgets.add(currentChildren.get(i));
        // The scroll limit is computed after the page content exists and before the overlays, so
        // overlays never count toward it.
        updatePageScrollLimit(layout);
        // Overlays are built last, after the scrollable ranges are taken, so they sit above page
        // widgets and do not scroll.
        if (deleteConfirmOpen) {
            buildDeleteConfirmOverlay(layout);
        } else {
            buildFileFlyout(layout);
            buildSelectFlyout(layout);
            buildCloseConfirmOverlay(layout);
        }
        } finally {
            // This runs from finally so the flow list is rebuilt even after the early return on
            // the Blueprint page or an exception in a build step.
            buildCompleteDialogueFlow();
        }
    }

    /**
     * Top bar buttons are spaced 26 pixels apart. Apply UI appears only for a non-negative entity
     * id and moves the help button right by 78.
     */
    private void buildTopbar(Layout layout) {
        int y = 16;
        EditorNavigationButtons.add(this, this::addButton, this::syncVisibleFields);
        // Field contents are written into the draft before leaving, so unsynced typing is carried
        // to the next screen.
        addButton(68, y, 20, LorvifenGameEditorText.translate("lorvifen.hud_maker.button.editors"), b -> { syncVisibleFields(); EditorGuiScaleGuard.openUnscaledScreen(new EditorSelectScreen(entityId, draft)); });
        addButton(94, y, 20, LorvifenGameEditorText.translate("lorvifen.hud_maker.button.create_new"), b -> EditorGuiScaleGuard.openEditorScreen(DialogueEditorScreen.openCreateDialogue(entityId)));
        addButton(120, y, 20, LorvifenGameEditorText.translate("lorvifen.hud_maker.button.load"), b -> {
            syncVisibleFields();
            // The list request goes out before the rebuild, so the import flyout opens while the
            // server answer is pending.
            jsonPipeline.requestList("dialogue_set");
            fileFlyoutMode = "import"; fileFlyoutScroll = 0; importSelectedPath = "";
            selectFlyoutKey = ""; selectFlyoutSearch = "";
            reopen(page);
        });
        // A protected dialogue gets a disabled Save, so only Save As can write it.
        if (currentDialogueSaveProtected()) addDisabledButton(146, y, 20, "Save");
        else addButton(146, y, 20, LorvifenGameEditorText.translate("lorvifen.hud_maker.button.save"), b -> quickSave());
        addButton(172, y, 20, LorvifenGameEditorText.translate("lorvifen.hud_maker.button.save_as"), b -> {
            syncVisibleFields();
            fileFlyoutMode = "export"; fileFlyoutScroll = 0; importSelectedPath = "";
            selectFlyoutKey = ""; reopen(page);
        });
        addButton(198, y, 20, LorvifenGameEditorText.translate("lorvifen.hud_maker.button.reset"), b -> resetDialogueDraft());
        int rightX = 228;
        if (entityId >= 0) {
            addButton(rightX, y, 70, LorvifenGameEditorText.translateOrFallback("lorvifen.editor.topbar.apply_ui", "Apply UI"), b -> requestApplyUi());
            rightX += 78;
        }
        addButton(rightX, y, 20, "?", b -> {
            syncVisibleFields();
            EditorGuiScaleGuard.openUnscaledScreen(new EditorShortcutHelpScreen(this));
        });
    }

    private void resetDialogueDraft() {
        syncVisibleFields();
        JsonObject root = draft.root();
        JsonObject defaults = DialogueDocument.defaults().root();

        // Resets the draft in place, keeping the existing root object.
        for (String key : new ArrayList<>(root.keySet())) root.remove(key);
        // Defaults are deep-copied so the draft never shares JSON elements with the defaults
        // document.
        for (Map.Entry<String, JsonElement> entry : defaults.entrySet()) {
            root.add(entry.getKey(), entry.getValue() == null ? JsonNull.INSTANCE : entry.getValue().deepCopy());
        }

        // All navigation, flyout and fold state goes back to its initial values so no index points
        // past the reset draft.
        page = 0;
        nodeListOffset = 0;
        nodeConditionIndex = 0;
        routeIndex = 0;
        routeConditionIndex = 0;
        choiceIndex = 0;
        choiceConditionIndex = 0;
        actionIndex = 0;
        fileFlyoutMode = "";
        selectFlyoutKey = "";
        pageScroll = 0;
        choicesFolded = false;
        conditionsFolded = false;
        actionsFolded = false;
        closeConfirmOpen = false;
        showStatus("Dialogue draft reset to defaults.");
        reopen(0);
    }

    @Override
    public void onClose() {
        // Without forceClosing the close is routed through requestClose, and the editor release
        // below is skipped.
        if (!forceClosing) { requestClose(); return; }
        commandCompletion.cancel();
        // The editor is released only on a forced close.
        LorvifenGameEditorNetwork.releaseEditor(entityId);
        super.onClose();
    }

    /**
     * removed() also runs when this screen is replaced by another one. Dropdowns and pending
     * completions are closed there, not only in onClose.
     */
    @Override public void removed() {
        EditorDropdownLayer.close(this);
        commandCompletion.cancel();
        super.removed();
    }
}
