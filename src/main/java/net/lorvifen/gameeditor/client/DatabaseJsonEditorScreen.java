/*
 * Provides the shared screen for editing one kind of JSON document that is stored on the server.
 * Subclasses supply the draft model and the form through abstract hooks, and this class supplies
 * the top bar, three modal flyouts (save-as, load, choice picker) and the load/save round-trips.
 * Every init clears all widgets and rebuilds them. Values and focus carry over a rebuild only for
 * guarded documents, through retainedFields. Input is divided by renderScale into a 960×540 editor
 * space and then tried against layers in a fixed priority order. Server replies arrive through the
 * ServerJsonClientReceiver callbacks.
 */
package net.lorvifen.gameeditor.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.api.client.EditorControlUi;
import net.lorvifen.gameeditor.api.client.EditorFlyoutUi;
import net.lorvifen.gameeditor.api.client.EditorLabelList;
import net.lorvifen.gameeditor.api.client.EditorLabelUi;
import net.lorvifen.gameeditor.api.client.EditorMultilineScrollbar;
import net.lorvifen.gameeditor.api.client.ServerJsonClientReceiver;
import net.lorvifen.gameeditor.client.compat.EditBox;
import net.lorvifen.gameeditor.client.compat.MultiLineEditBox;
import net.lorvifen.gameeditor.dialogue.DialogueDocument;
import net.lorvifen.gameeditor.layout.EditorControlStyle;
import net.lorvifen.gameeditor.layout.EditorViewport;
import net.lorvifen.gameeditor.layout.LabelFlowLayout;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/**
 * Subclasses provide the document kind, the draft conversions and the content layout. Everything
 * else, including when widgets are rebuilt, stays with this class.
 */
abstract class DatabaseJsonEditorScreen extends LorvifenEditorScreen implements ServerJsonClientReceiver {
    /**
     * Breadcrumb bar shown in the load and file-choice flyouts. It is cleared at the start of each
     * init and laid out again by addFilePathButtons.
     */
    private final EditorFilePathBar filePathBar = new EditorFilePathBar();
    /**
     * The document is the constructor's copy. It is handed on when the user opens the editor
     * selection screen.
     */
    protected final int entityId; protected final DialogueDocument document; protected final EditorJsonPipeline jsonPipeline;
    /**
     * boxes holds the single-line fields of the current build by key. savedDocumentJson and
     * savedFields are the snapshot draftIsSaved compares against. pendingSaveFields holds field
     * values captured at submit time, which are promoted only when the save succeeds.
     * retainedFields carries typed values across a rebuild, and builtFields records each field's
     * value as built.
     */
    protected final Map<String, EditBox> boxes = new LinkedHashMap<>(); private final EditorDocumentRequests documentRequests = new EditorDocumentRequests(); private String savedDocumentJson = ""; private final java.util.Map<String, String> savedFields = new java.util.LinkedHashMap<>(); private final java.util.Map<String, String> pendingSaveFields = new java.util.LinkedHashMap<>(); private boolean preserveNextFields; private int previousWidth = -1, previousHeight = -1; private final Map<String, String> retainedFields = new LinkedHashMap<>(), builtFields = new LinkedHashMap<>();
    /**
     * choiceAnchor is the last button pressed through addButton, used as the anchor for inline
     * dropdowns. formStyles maps a StyledButton to its form role (choice, page, checkbox, quiet).
     */
    private String retainedFocus = ""; private Button choiceAnchor; private final EditorFormStyle.Roles<StyledButton> formStyles = new EditorFormStyle.Roles<>();
    /**
     * The obscured lists are snapshots of the main controls taken when a flyout first opens. They
     * are painted behind the flyout even though those widgets are no longer registered.
     */
    private final Map<String, MultiLineEditBox> multilineBoxes = new LinkedHashMap<>(); private final List<StyledButton> styledButtons = new ArrayList<>(); private final List<FieldStyle> fieldStyles = new ArrayList<>(); private final List<MultilineFieldStyle>
            multilineFieldStyles = new ArrayList<>(); private final List<StyledButton> obscuredStyledButtons = new ArrayList<>(); private final List<FieldStyle> obscuredFieldStyles = new ArrayList<>(); private final List<MultilineFieldStyle>
            obscuredMultilineFieldStyles = new ArrayList<>(); private boolean obscuredControlsCaptured; private final List<String> jsonEntries = new ArrayList<>(); private final List<LoadRow> loadRows = new ArrayList<>();
    /**
     * Keyed by identity because Button may not define equals. completeButtonSources keeps each
     * button's authored rectangle, which stays fixed when the label flow moves the widget, so
     * sourceControlContains can find a button by where it was authored.
     */
    private final List<ChoiceEntry> choiceEntries = new ArrayList<>(); private final List<ChoiceRow> choiceRows = new ArrayList<>(); private final java.util.Map<Button, EditorOwnerFormFlow.Rect> completeButtonSources = new java.util.IdentityHashMap<>(), completeExtras = new java.util.IdentityHashMap<>();
    /**
     * completeLabels is the label flow that owns text, regions and native controls.
     * completeRegions prevents a panel region from being registered twice.
     */
    private final EditorOwnerTextFlow completeLabels = new EditorOwnerTextFlow(); private final java.util.Set<EditorOwnerFormFlow.Rect> completeRegions = new java.util.LinkedHashSet<>();
    /**
     * activeCompleteLists is cleared each frame and refilled by completeRows, so only lists drawn
     * in the current frame receive wheel and click events.
     */
    private final Map<Object, EditorLabelList> completeLists = new LinkedHashMap<>(); private final java.util.Set<Object> activeCompleteLists = new java.util.LinkedHashSet<>(); private final EditorLabelList completeLoadRows = new EditorLabelList(), completeChoiceRows = new EditorLabelList();
    /**
     * completeModalPaint is true while a flyout is painted. It disables flow clipping and flow
     * text. completeTextSequence numbers text keys per frame, and it is reset at the start of each
     * frame so the same draw order yields the same keys. completeSelected remembers the last
     * selected index per list.
     */
    private boolean completeModalPaint; private int completeTextSequence; protected int completeMouseX; protected int completeMouseY; private final Map<Object, Integer> completeSelected = new HashMap<>(); protected String loadedPath = "", status = ""; protected boolean statusError; private String loadSearch = ""; private int loadScroll;
    /**
     * loadSearch, loadFolder and choiceSearch mirror the search boxes, because those boxes are
     * destroyed on every rebuild.
     */
    private boolean loadOpen, saveAsOpen; private String saveAsName = ""; private boolean loadScrollbarDragging; private int loadScrollbarGrabOffset; private String choiceTitle = "", choiceContext = "", choiceCurrent = ""; private String choiceSearch = ""; private int choiceScroll; private boolean choiceOpen; private String loadFolder = "";
    /**
     * When choiceFileRoot is non-null the choice picker browses folders under that root.
     * choiceFilePath extracts the folder path of an entry, and a blank path means the entry is not
     * a file.
     */
    private boolean loadAncestors; private String choiceFileRoot; private java.util.function.Function<ChoiceEntry, String> choiceFilePath = ChoiceEntry::value; private String choiceFolder = ""; private boolean choicePathChoices;
    /**
     * choiceListKind is non-blank only for pickers fed by the server list, and it routes incoming
     * lists to replaceRemoteChoices. draggingRichLine and draggingRichMultiline are the rich
     * fields whose selection is being extended by a drag.
     */
    private boolean choiceModFilter; private final Set<String> choiceMods = new LinkedHashSet<>(); private boolean choiceScrollbarDragging; private int choiceScrollbarGrabOffset; private Consumer<String> choiceHandler; private String choiceListKind = ""; private java.util.function.Function<String, ChoiceEntry> choiceListMapper; private EditBox draggingRichLine; private MultiLineEditBox draggingRichMultiline;

    /**
     * A null document is replaced by an empty one. Otherwise the screen keeps document.copy()
     * rather than the instance passed in.
     */
    protected DatabaseJsonEditorScreen(int entityId, DialogueDocument document, String titleKey) {
        super(LorvifenGameEditorText.translatable(titleKey)); this.entityId = entityId;
        this.document = document == null ? DialogueDocument.empty() : document.copy(); this.jsonPipeline = EditorJsonPipeline.forEditor(entityId, this);
    }

    /**
     * Handles list keyboard shortcuts. It is called from keyPressed only while no flyout is open.
     */
    protected boolean handleListShortcut(int key, int modifiers) { return false; }
    protected abstract String jsonKind(); protected abstract String titleText(); protected abstract String subtitleText();
    protected abstract void resetDraft(); protected abstract void syncDraft(); protected abstract String currentJson();
    protected abstract String suggestedFileName(); protected abstract void applyLoadedJson(String path, String json); protected abstract void buildContentWidgets();
    protected abstract void renderContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick);
    protected boolean handleContentClick(double mouseX, double mouseY, int button) { return false; }
    protected boolean handleContentScroll(double mouseX, double mouseY, double delta) { return false; }
    protected boolean handleContentDrag(double mouseX, double mouseY, int button, double dragX, double dragY) { return false; }
    protected boolean handleContentRelease(double mouseX, double mouseY, int button) { return false; }
    protected boolean contentOverlayOpen() { return false; }
    protected void renderContentOverlay(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) { }
    protected void renderContentForeground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) { }
    protected boolean handleContentOverlayClick(double mouseX, double mouseY, int button) { return false; }
    protected boolean handleContentOverlayDrag(double mouseX, double mouseY, int button, double dragX, double dragY) { return false; }
    /**
     * Returns true by default, so while an overlay is open the wheel is consumed even when the
     * subclass does nothing.
     */
    protected boolean handleContentOverlayScroll(double x, double y, double delta) { return true; }
    protected boolean handleContentOverlayRelease(double x, double y, int button) { return true; }
    protected boolean closeContentOverlay() { return false; }
    /**
     * Rich-text keys get the RichTextEditBox and RichTextMultiLineEditBox variants, whose text is
     * painted by drawRichTextFields instead of by the widget.
     */
    protected boolean isRichTextField(String key) { return false; }
    protected java.util.List<net.lorvifen.gameeditor.text.RichTextStyleSupport.Style> richTextStyles(String key, String text) { return java.util.List.of(); }
    /**
     * Maps a widget key to the key under which draftIsSaved and saveToPath store and compare saved
     * values.
     */
    protected String savedFieldKey(String key) { return key; }
    /**
     * A guarded document turns on request tracking, retention of field values across rebuilds, and
     * the canNavigateDraft check on buttons.
     */
    protected boolean guardedDocument() { return false; }
    protected boolean canNavigateDraft() { return true; }
    protected boolean validLoadedJson(String json) { return true; }
    protected void choiceClosed() { }
    /**
     * Starts a new document generation: the request tracker is invalidated and the saved snapshot
     * and pending fields are dropped. Load, create new and reset all call it before replacing the
     * draft.
     */
    protected final void newDocumentGeneration() { documentRequests.invalidate(); savedDocumentJson = ""; savedFields.clear(); pendingSaveFields.clear(); }
    /**
     * Registers a load id only for guarded screens and only when the kind matches this editor's
     * kind.
     */
    final void expectDocumentLoad(String kind, long id) { if (guardedDocument() && jsonKind().equals(kind)) documentRequests.load(id); }
    /**
     * beginLoad runs before the request is sent and the returned id is registered after it, so the
     * tracker knows a load is pending before its id exists.
     */
    protected final long requestDocumentLoad(String path) { if (guardedDocument()) documentRequests.beginLoad(); long id = jsonPipeline.requestLoad(jsonKind(), path); expectDocumentLoad(jsonKind(), id); return id; }
    /**
     * The retained key may name either a single-line or a multiline field, so the single-line map
     * is checked first.
     */
    private void restoreRetainedFocus() { var retained = boxes.containsKey(retainedFocus) ? boxes.get(retainedFocus) : multilineBoxes.get(retainedFocus); if (retained != null) invokeFocus(retained); }
    /**
     * Sets the flag that init consumes, so a guarded screen keeps what the user typed through this
     * rebuild.
     */
    protected final void rebuildKeepingDraft() { preserveNextFields = true; init(); }
    /**
     * The draft counts as saved only with a loaded path, no save in flight and JSON equal to the
     * snapshot. Each field must then equal its saved value, or its built value if no save has
     * recorded one. After a load, savedFields is empty, so a field counts as saved while it is
     * unchanged since the last init.
     */
    protected final boolean draftIsSaved() {
        if (loadedPath.isBlank() || documentRequests.saving() || !currentJson().equals(savedDocumentJson)) return false;
        for (var e : boxes.entrySet()) if (!e.getValue().getValue().equals(savedFields.getOrDefault(savedFieldKey(e.getKey()), builtFields.get(e.getKey())))) return false;
        for (var e : multilineBoxes.entrySet()) if (!e.getValue().getValue().equals(savedFields.getOrDefault(savedFieldKey(e.getKey()), builtFields.get(e.getKey())))) return false;
        return true;
    }
    /**
     * Checks only fields that exist in this build. On failure it shows the range, focuses the box
     * and scrolls it into view. With minimum 1 and maximum 64 the status reads the translated
     * message followed by "1–64".
     */
    protected final boolean validateInteger(String key, int minimum, int maximum) { if (boxes.containsKey(key) && !ItemEditorDraftSupport.integer(field(key, ""), minimum, maximum)) { statusError = true; status = tr("lorvifen.item_editor.validation.integer") + " " + minimum + "–" + maximum; invokeFocus(boxes.get(key)); completeLabels.reveal(boxes.get(key)); return false; } return true; }
    /**
     * Works like validateInteger with a decimal check and no range in the message.
     */
    protected final boolean validateDecimal(String key) { if (boxes.containsKey(key) && !ItemEditorDraftSupport.decimal(field(key, ""))) { statusError = true; status = tr("lorvifen.item_editor.validation.number"); invokeFocus(boxes.get(key)); completeLabels.reveal(boxes.get(key)); return false; } return true; }
    /**
     * Subclasses may add top-bar buttons here. The start x is 228, just right of the built-in
     * reset button.
     */
    protected void addTopbarActions(int startX) { }
    /**
     * Rebuilds every widget from scratch. The step order matters: values are captured first, then
     * old state is cleared, then either one flyout or the full form is built.
     */
    @Override protected final void init() {
        filePathBar.clear();
        // Values are kept when a rebuild was requested or when the size changed after the first
        // init. previousWidth starts at -1, so the first init keeps nothing.
        boolean guardedPreserve = guardedDocument() && (preserveNextFields
                || previousWidth >= 0 && (previousWidth != width || previousHeight != height)); preserveNextFields = false;
        previousWidth = width; previousHeight = height; retainedFields.clear(); retainedFocus = "";
        // Values and focus are read from the old widgets before clearWidgets destroys them, and
        // syncDraft pushes them into the draft so the rebuilt form starts from them.
        if (guardedPreserve) { boxes.forEach((key, box) -> { retainedFields.put(key, box.getValue()); if (box.isFocused()) retainedFocus = key; }); multilineBoxes.forEach((key, box) -> { retainedFields.put(key, box.getValue()); if (box.isFocused()) retainedFocus = key; }); syncDraft(); }
        builtFields.clear();
        // Obscured controls are captured only on the first init after a flyout opens. Later
        // rebuilds inside the flyout, such as a search refresh, hold only flyout widgets and must
        // not overwrite the snapshot.
        boolean blockingFlyout = saveAsOpen || loadOpen || choiceOpen;
        if (blockingFlyout && !obscuredControlsCaptured) {
            obscuredStyledButtons.addAll(styledButtons);
            obscuredFieldStyles.addAll(fieldStyles);
            obscuredMultilineFieldStyles.addAll(multilineFieldStyles);
            obscuredControlsCaptured = true;
        } else if (!blockingFlyout) {
            obscuredStyledButtons.clear(); obscuredFieldStyles.clear(); obscuredMultilineFieldStyles.clear(); obscuredControlsCaptured = false;
        }
        // Drag targets point at widgets about to be discarded, so they are dropped here.
        draggingRichLine = null; draggingRichMultiline = null;
        // formStyles keeps only the entries of obscured buttons, so those buttons still paint with
        // their choice, page or other role behind a flyout.
        clearWidgets(); styledButtons.clear(); completeExtras.clear(); completeButtonSources.clear(); formStyles.retain(obscuredStyledButtons); fieldStyles.clear(); multilineFieldStyles.clear(); boxes.clear(); multilineBoxes.clear(); loadRows.clear(); choiceRows.clear();
        // A flyout builds only its own widgets and returns. The main form, top bar and label flow
        // are not built while it is open.
        if (saveAsOpen) { buildSaveAsWidgets(); restoreRetainedFocus(); return; }
        if (loadOpen) { buildLoadWidgets(); restoreRetainedFocus(); return; }
        if (choiceOpen) { buildChoiceWidgets(); restoreRetainedFocus(); return; }
        // The navigation buttons run only when canNavigateDraft allows it, and they sync the draft
        // first so edits travel with it.
        EditorNavigationButtons.addChecked(this, this::addButton, () -> {
            // Returning false leaves the navigation check unsatisfied.
            if (!canNavigateDraft()) return false;
            // Pushes the visible fields into the draft before navigation continues.
            syncDraft(); return true;
        }, 16, 16);
        // Top-bar buttons sit at y 16, 26 pixels apart. Because y is below 50, addButton gives
        // them fixed height 20 and prepareCompleteLabels leaves them out of the flow.
        addButton(68, 16, 20, tr("lorvifen.editor.button.editors"), button -> openEditors());
        // Create new syncs the draft and starts a new generation before clearing the loaded path
        // and resetting, then rebuilds with a status message.
        addButton(94, 16, 20, tr("lorvifen.editor.button.create_new"), button -> { syncDraft(); newDocumentGeneration(); loadedPath = ""; resetDraft(); status = tr("lorvifen.database_editor.status.new"); init(); });
        addButton(120, 16, 20, tr("lorvifen.editor.button.load"), button -> openLoad());
        addButton(146, 16, 20, tr("lorvifen.editor.button.save"), button -> save(false));
        addButton(172, 16, 20, tr("lorvifen.editor.button.save_as"), button -> openSaveAs());
        // Reset does not sync first, so unsaved field edits are discarded along with the draft.
        addButton(198, 16, 20, tr("lorvifen.editor.button.reset"), button -> { newDocumentGeneration(); resetDraft(); status = tr("lorvifen.database_editor.status.reset"); init(); });
        addTopbarActions(228);
        // prepareCompleteLabels must follow buildContentWidgets so every field and button of this
        // build is registered with the flow before focus is restored.
        buildContentWidgets(); prepareCompleteLabels(); restoreRetainedFocus();
    }
    /**
     * Mouse positions are divided by the scale into editor space. At scale 2 a window x of 400
     * becomes 200. While a dropdown is open the content receives -1000 so nothing beneath shows
     * hover.
     */
    @Override public final void render(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        GuiComponentLabelViewport.beginFrame(this); double scale = renderScale();
        int editorMouseX = (int) Math.round(toEditorMouse(mouseX)); int editorMouseY = (int) Math.round(toEditorMouse(mouseY));
        // Near scale 1 the pose push and scale are skipped. The dropdown layer is drawn last in
        // both branches so it sits on top.
        if (Math.abs(scale - 1.0D) < 0.01D) {
            renderScreen(graphics, EditorDropdownLayer.isOpen(this) ? -1000 : editorMouseX, EditorDropdownLayer.isOpen(this) ? -1000 : editorMouseY, partialTick);
            EditorDropdownLayer.render(this, graphics, editorMouseX, editorMouseY); return;
        }
        graphics.pose().pushMatrix(); graphics.pose().scale((float) scale, (float) scale);
        renderScreen(graphics, EditorDropdownLayer.isOpen(this) ? -1000 : editorMouseX, EditorDropdownLayer.isOpen(this) ? -1000 : editorMouseY, partialTick);
        EditorDropdownLayer.render(this, graphics, editorMouseX, editorMouseY); graphics.pose().popMatrix();
    }
    /**
     * Per-frame flow state is reset here: text keys restart at zero and the active list set is
     * emptied, ready for the draw calls that follow.
     */
    private void renderScreen(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        completeLabels.beginFrame(); activeCompleteLists.clear(); completeModalPaint = false; completeTextSequence = 0;
        completeMouseX = mouseX; completeMouseY = mouseY;
        int screenWidth = editorWidth(); int screenHeight = editorHeight();
        // The full viewport is darkened, then the main panel is drawn with 12 px side margins
        // starting below the top bar at y 50.
        graphics.fill(0, 0, screenWidth, screenHeight, 0xEE111820); DrmUiSkinRenderer.drawClientMainPanel(graphics, 12, 50, Math.max(1, screenWidth - 24), Math.max(1, screenHeight - 62), 0xB51F2228, 0xFF3A3F4A);
        // The status line sits 18 px above the bottom edge: red for errors, green otherwise.
        EditorTopbarLayout.drawDivider(graphics, screenWidth); drawTextWithinWidth(graphics, subtitleText(), 36, 82, Math.max(1, editorWidth() - 72), DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled()); renderContent(graphics, mouseX, mouseY, partialTick); completeLabels.draw(graphics, font); if (!status.isBlank()) drawTextWithinWidth(graphics, status, 36, screenHeight - 18, Math.max(1, screenWidth - 72), statusError ? 0xFFFF8A80 : 0xFFA7FF70, false);
        // With a flyout open the paint order is: main controls from the snapshot, then modal mode,
        // then flyout panel, then the flyout's own widgets. The finally block always ends the
        // flyout layer.
        if (saveAsOpen || loadOpen || choiceOpen) {
            renderObscuredControls(graphics, mouseX, mouseY, partialTick);
            completeModalPaint = true;
            EditorFlyoutUi.begin(graphics, screenWidth, screenHeight);
            try {
                if (saveAsOpen) {
                    renderSaveAs(graphics);
                } else if (loadOpen) {
                    renderLoad(graphics, mouseX, mouseY);
                } else {
                    renderChoice(graphics, mouseX, mouseY);
                }
                drawFieldBackdrops(graphics);
                renderCompleteNative(graphics, mouseX, mouseY, partialTick);
                drawRichTextFields(graphics);
                drawStyledButtons(graphics, mouseX, mouseY);
            } finally {
                EditorFlyoutUi.end(graphics);
            }
        } else {
            drawFieldBackdrops(graphics);
            renderCompleteNative(graphics, mouseX, mouseY, partialTick);
            drawRichTextFields(graphics);
            drawStyledButtons(graphics, mouseX, mouseY);
        }
        // Subclass foreground is drawn only when neither a flyout nor an overlay covers the form.
        if (!saveAsOpen && !loadOpen && !choiceOpen && !contentOverlayOpen()) {
            renderContentForeground(graphics, mouseX, mouseY, partialTick);
        }
        if (contentOverlayOpen()) {
            EditorFlyoutUi.begin(graphics, screenWidth, screenHeight);
            try {
                renderContentOverlay(graphics, mouseX, mouseY, partialTick);
            } finally {
                EditorFlyoutUi.end(graphics);
            }
        }
    }
    @Override public List<? extends GuiEventListener> children() { return super.children(); }
    /**
     * The dropdown layer sees the click first, so an open dropdown can take it before anything
     * underneath.
     */
    @Override public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (EditorDropdownLayer.click(this, mouseX, mouseY, button)) return true;
        return handleMouseClicked(mouseX, mouseY, button);
    }
    /**
     * The click goes to the first layer that takes it, in this order: path bar, overlay, viewport
     * labels, flyout rows, flow lists and labels, multiline scrollbars, widgets, flyout rows by
     * rectangle, then content. Left clicks that nothing takes are still reported as handled.
     */
    private boolean handleMouseClicked(double mouseX, double mouseY, int button) {
        double editorMouseX = toEditorMouse(mouseX); double editorMouseY = toEditorMouse(mouseY);
        if (filePathBar.click(editorMouseX, editorMouseY, button)) return true;
        // Any new click ends a rich-text drag selection started earlier.
        draggingRichLine = null; draggingRichMultiline = null;
        // An open overlay swallows every click, whatever its handler returns.
        if (contentOverlayOpen()) { handleContentOverlayClick(editorMouseX, editorMouseY, button); return true; }
        if (GuiComponentLabelViewport.clicked(this, mouseX, mouseY, button)) return true;
        if (loadOpen && completeLoadRows.mouseClicked(editorMouseX, editorMouseY, button)) return true;
        if (choiceOpen && completeChoiceRows.mouseClicked(editorMouseX, editorMouseY, button)) return true;
        if ((!saveAsOpen && !loadOpen && !choiceOpen) && (completeListClick(editorMouseX, editorMouseY, button) || completeLabels.click(editorMouseX, editorMouseY, button))) return true;
        // Right clicks reach content before the widgets. Left and middle clicks reach content only
        // after the widgets decline them.
        if ((!saveAsOpen && !loadOpen && !choiceOpen) && button == 1 && handleContentClick(editorMouseX, editorMouseY, button)) return true;
        for (var field : multilineFieldStyles) {
            // Without a flyout, a scrollbar is clickable only where the label flow shows that
            // field.
            if ((saveAsOpen || loadOpen || choiceOpen || completeLabels.allows(field.box, editorMouseX, editorMouseY))
                    && EditorMultilineScrollbar.clicked(field.box, editorMouseX, editorMouseY, button)) return true;
        }
        // Iterates over a copy because a widget's press handler can call init, which replaces the
        // children list.
        for (var listener : List.copyOf(children())) {
            if ((saveAsOpen || loadOpen || choiceOpen || completeLabels.allows(listener, editorMouseX, editorMouseY))
                    && invokeMouseClicked(listener, editorMouseX, editorMouseY, button)) {
                // If the handler rebuilt the screen, the clicked listener is gone and focus is
                // cleared instead.
                invokeFocus(children().contains(listener) ? listener : null);
                if (!saveAsOpen && !loadOpen && !choiceOpen) completeLabels.reveal(listener);
                // A left click on a rich field also places the cursor and starts a drag selection.
                if (button == 0) beginRichSelection(listener, editorMouseX, editorMouseY);
                return true;
            }
        }
        // The save-as flyout consumes left clicks that land outside its widgets.
        if (saveAsOpen) return button == 0;
        // A row ending in "/" is a folder. For "quests/" the code navigates to "quests" with the
        // slash removed. Any other row starts a tracked load of that path.
        if (loadOpen) { loadLayout(); for (var row : loadRows) if (row.contains(editorMouseX, editorMouseY) && button == 0) { if (browsesSceneFiles() && row.path().endsWith("/")) navigateSceneFiles(row.path().substring(0, row.path().length() - 1)); else { requestDocumentLoad(row.path()); status = tr("lorvifen.database_editor.status.loading"); } return true; } return button == 0; }
        // The handler is read before closeChoice, because closeChoice clears it. Folder values in
        // a file picker navigate inside the picker instead of choosing.
        if (choiceOpen) { choiceLayout(); for (var row : choiceRows) if (row.contains(editorMouseX, editorMouseY) && button == 0) { var handler = choiceHandler; String value = row.entry().value(); if (choiceFileRoot != null && value.endsWith("/")) { navigateChoiceFolder(value.substring(0, value.length() - 1)); return true; } closeChoice(); if (handler != null) handler.accept(value); init(); return true; } return button == 0; }
        if (button != 1 && handleContentClick(editorMouseX, editorMouseY, button)) return true;
        return button == 0;
    }
    /**
     * Wheel events go to the dropdown, then overlay, then viewport labels, then flyout lists. Open
     * flyouts consume the wheel even where no list takes it.
     */
    @Override public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double delta) {
        if (EditorDropdownLayer.wheel(this, delta)) return true;
        double x = toEditorMouse(mouseX); double y = toEditorMouse(mouseY);
        if (contentOverlayOpen()) { handleContentOverlayScroll(x, y, delta); return true; }
        if (GuiComponentLabelViewport.wheel(this, mouseX, mouseY, delta)) return true;
        if (loadOpen) { completeLoadRows.wheel(x, y, delta); return true; }
        if (choiceOpen) { completeChoiceRows.wheel(x, y, delta); return true; }
        if (saveAsOpen) return true;
        if (completeListWheel(x, y, delta)) return true;
        // A multiline field scrolls only when the pointer is within its current rectangle and the
        // flow allows that field at the point.
        for (var field : multilineFieldStyles) if (completeLabels.allows(field.box, x, y) && inside(x, y, field.x, field.y, field.width, field.height) && invokeMouseScrolled(field.box, x, y, delta)) return true;
        if (completeLabels.wheel(x, y, delta)) return true;
        return handleContentScroll(x, y, delta);
    }
    /**
     * Scrollbar drags are checked before anything else, unless an overlay is open.
     */
    @Override public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (!contentOverlayOpen()) for (var field : multilineFieldStyles) if (EditorMultilineScrollbar.dragged(field.box, toEditorMouse(mouseX), toEditorMouse(mouseY), button)) return true;
        if (!contentOverlayOpen()) {
            if (GuiComponentLabelViewport.dragged(this, mouseX, mouseY, button)) return true;
            double x = toEditorMouse(mouseX); double y = toEditorMouse(mouseY);
            // Both flyout lists are offered the drag even when their flyout is closed.
            if (completeLoadRows.mouseDragged(x, y, button) || completeChoiceRows.mouseDragged(x, y, button)) return true;
            for (var list : completeLists.values()) if (list.mouseDragged(x, y, button)) return true;
            if (completeLabels.drag(x, y, button)) return true;
        }
        if (EditorDropdownLayer.drag(this, mouseY)) return true;
        if (button != 0) return false;
        // Drag deltas arrive in window pixels and are divided by the scale so handlers receive
        // editor units.
        double scale = renderScale();
        double editorMouseX = toEditorMouse(mouseX); double editorMouseY = toEditorMouse(mouseY);
        if (contentOverlayOpen()) {
            handleContentOverlayDrag(editorMouseX, editorMouseY, button, dragX / scale, dragY / scale);
            return true;
        }
        // Inside save-as only the focused widget, normally the name box, receives drags.
        if (saveAsOpen) {
            for (GuiEventListener listener : children()) {
                if (isFocusedWidget(listener) && invokeMouseDragged(listener, editorMouseX, editorMouseY, button, dragX / scale, dragY / scale)) return true;
            }
            return true;
        }
        if (loadOpen && loadScrollbarDragging) {
            var layout = loadLayout();
            int visible = layout.visibleRows(22);
            loadScroll = EditorFlyoutUi.loadScrollFromMouse(layout, filteredEntries().size(), visible, editorMouseY, loadScrollbarGrabOffset);
            return true;
        }
        if (choiceOpen && choiceScrollbarDragging) {
            var layout = choiceLayout();
            int visible = layout.visibleRows(choiceRowHeight());
            choiceScroll = EditorFlyoutUi.loadScrollFromMouse(layout, filteredChoices().size(), visible, editorMouseY, choiceScrollbarGrabOffset);
            return true;
        }
        // A rich line drag extends the selection using the field's current text and styles,
        // because the widget does not lay out its own text.
        if (button == 0 && draggingRichLine != null) {
            String key = lineKey(draggingRichLine);
            String value = field(key, "");
            EditorRichTextLineFieldRenderer.extendSelectionTo(draggingRichLine, font, value, richTextStyles(key, value), editorMouseX);
            return true;
        }
        if (button == 0 && draggingRichMultiline != null) {
            String key = multilineKey(draggingRichMultiline);
            String value = field(key, "");
            EditorRichTextFieldRenderer.extendSelectionTo(draggingRichMultiline, font, value, richTextStyles(key, value), editorMouseX, editorMouseY);
            return true;
        }
        if (handleContentDrag(editorMouseX, editorMouseY, button, dragX / scale, dragY / scale)) return true;
        // Without other takers, only the focused widget receives the drag.
        for (GuiEventListener listener : children()) {
            if (isFocusedWidget(listener) && invokeMouseDragged(listener, editorMouseX, editorMouseY, button, dragX / scale, dragY / scale)) return true;
        }
        return false;
    }
    /**
     * Release events are offered in a fixed order: multiline scrollbars, then flow components,
     * dropdown, overlay, flyout, scrollbar state, rich drag, content, and finally the focused
     * widget.
     */
    @Override public boolean mouseReleased(double mouseX, double mouseY, int button) {
        boolean multilineUsed = false;
        // Uses |= so every multiline field is told about the release, not only the first that
        // reacts.
        for (var field : multilineFieldStyles) multilineUsed |= EditorMultilineScrollbar.released(field.box, button);
        if (multilineUsed) return true;
        if (!contentOverlayOpen()) {
            // Non-short-circuit | makes sure each component ends its own drag state.
            boolean used = GuiComponentLabelViewport.released(this, button) | completeLoadRows.mouseReleased(button) | completeChoiceRows.mouseReleased(button) | completeLabels.release(button);
            for (var list : completeLists.values()) used |= list.mouseReleased(button);
            if (used) return true;
        }
        if (EditorDropdownLayer.release(this)) return true;
        if (contentOverlayOpen()) { handleContentOverlayRelease(toEditorMouse(mouseX), toEditorMouse(mouseY), button); return true; }
        if (saveAsOpen) {
            double editorMouseX = toEditorMouse(mouseX); double editorMouseY = toEditorMouse(mouseY);
            for (GuiEventListener listener : children()) {
                if (isFocusedWidget(listener) && invokeMouseReleased(listener, editorMouseX, editorMouseY, button)) return true;
            }
            return true;
        }
        // Clears both scrollbar drag states and their grab offsets together.
        if (button == 0 && (loadScrollbarDragging || choiceScrollbarDragging)) {
            loadScrollbarDragging = false;
            choiceScrollbarDragging = false;
            loadScrollbarGrabOffset = 0;
            choiceScrollbarGrabOffset = 0;
            return true;
        }
        double editorMouseX = toEditorMouse(mouseX); double editorMouseY = toEditorMouse(mouseY);
        // The rich drag target gets the release directly and both drag references are cleared, so
        // the next drag starts fresh.
        if (button == 0 && (draggingRichLine != null || draggingRichMultiline != null)) {
            GuiEventListener target = draggingRichLine != null ? draggingRichLine : draggingRichMultiline;
            invokeMouseReleased(target, editorMouseX, editorMouseY, button);
            draggingRichLine = null; draggingRichMultiline = null;
            return true;
        }
        if (handleContentRelease(editorMouseX, editorMouseY, button)) return true;
        for (GuiEventListener listener : children()) {
            if (isFocusedWidget(listener) && invokeMouseReleased(listener, editorMouseX, editorMouseY, button)) return true;
        }
        return false;
    }
    /**
     * Key 256 is GLFW's Escape. Escape closes an overlay first, or else all three flyouts at once
     * followed by a rebuild. Other keys are swallowed while an overlay is open.
     */
    @Override public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (EditorDropdownLayer.key(this, keyCode)) return true;
        // The save shortcut works only on screens that opt in through supportsSaveShortcut.
        if (supportsSaveShortcut() && EditorShortcutController.save(this, keyCode, modifiers, () -> save(false))) return true;
        if (keyCode == 256 && contentOverlayOpen()) return closeContentOverlay();
        if (contentOverlayOpen()) return true;
        if (keyCode == 256 && (saveAsOpen || loadOpen || choiceOpen)) { saveAsOpen = false; loadOpen = false; closeChoice(); init(); return true; }
        if (!loadOpen && !saveAsOpen && !choiceOpen && handleListShortcut(keyCode, modifiers)) return true;
        return super.keyPressed(keyCode, scanCode, modifiers);
    }
    protected boolean supportsSaveShortcut() { return false; }
    /**
     * The focused widget gets the character first. If it declines, every unfocused widget is
     * offered it in turn.
     */
    @Override public boolean charTyped(char codePoint, int modifiers) {
        if (EditorDropdownLayer.character(this)) return true;
        if (contentOverlayOpen()) return true;
        for (GuiEventListener listener : children()) {
            if (isFocusedWidget(listener) && invokeCharTyped(listener, codePoint, modifiers)) return true;
        }
        for (GuiEventListener listener : children()) if (!isFocusedWidget(listener) && invokeCharTyped(listener, codePoint, modifiers)) return true;
        return false;
    }
    /**
     * A picker waiting for the same list kind takes the list and stops here. Otherwise only lists
     * of this editor's kind replace the load entries, with null giving an empty list, sorted
     * case-insensitively.
     */
    @Override public void receiveServerJsonList(String kind, List<String> entries) {
        if (choiceOpen && !choiceListKind.isBlank() && choiceListKind.equals(kind)) { replaceRemoteChoices(entries); return; }
        if (!jsonKind().equals(kind)) return;
        jsonEntries.clear();
        if (entries != null) jsonEntries.addAll(entries);
        jsonEntries.sort(String.CASE_INSENSITIVE_ORDER);
    }
    /**
     * For guarded screens, replies the tracker does not accept are dropped, so a stale load cannot
     * overwrite newer work.
     */
    @Override public void receiveServerJsonLoadResult(long requestId, String kind, String path, boolean success, String json, String message) {
        if (!jsonKind().equals(kind)) return;
        // A failed load only reports the error and leaves the draft and path unchanged.
        if (!success) { if (guardedDocument() && !documentRequests.acceptLoad(requestId)) return; statusError = true; status = tr("lorvifen.database_editor.status.load_failed") + ": " + clean(message); return;
        }
        if (guardedDocument() && !documentRequests.acceptLoad(requestId)) return;
        if (!validLoadedJson(json)) { statusError = true; status = tr("lorvifen.database_editor.status.invalid_json"); return; }
        // The snapshot is taken with currentJson after applyLoadedJson, so draftIsSaved compares
        // against the draft as the editor serializes it. The load flyout is closed before the
        // rebuild.
        newDocumentGeneration(); applyLoadedJson(path, json); savedDocumentJson = currentJson(); loadedPath = path == null ? "" : path; loadOpen = false; statusError = false;
        status = tr("lorvifen.database_editor.status.loaded") + ": " + loadedPath; init();
    }
    /**
     * For guarded screens, acceptSave returns the JSON submitted with that request, or null for a
     * request it does not accept, and such replies are ignored.
     */
    @Override public void receiveServerJsonSaveResult(long requestId, String kind, String path, boolean success, String message) {
        if (!jsonKind().equals(kind)) return; String submitted = guardedDocument() ? documentRequests.acceptSave(requestId) : ""; if (guardedDocument() && submitted == null) return;
        // The submitted JSON becomes the snapshot, not the current draft, because the user may
        // have kept editing while the save was in flight. A null path keeps the loaded path.
        if (success) { if (guardedDocument()) { savedDocumentJson = submitted; savedFields.clear(); savedFields.putAll(pendingSaveFields); } loadedPath = path == null ? loadedPath : path; statusError = false; status = tr("lorvifen.database_editor.status.saved") + ": " + loadedPath; afterSuccessfulSave(); }
        else { statusError = true; status = tr("lorvifen.database_editor.status.save_failed") + ": " + clean(message);
            afterFailedSave(); }
    }
    protected void afterSuccessfulSave() { }
    protected boolean canSaveDraft() { return true; }
    protected String jsonForSave(String path) { return currentJson(); }
    protected void afterFailedSave() { }
    protected final boolean fileFlyoutOpen() { return saveAsOpen || loadOpen || choiceOpen; }
    /**
     * The width is adjusted by actionWidth, with a minimum of 20. Buttons at y 50 or lower take
     * their height from the form style, so a long label can wrap taller. Top-bar and find buttons
     * stay 20 high.
     */
    protected final Button addButton(int x, int y, int width, String label, Button.OnPress press) {
        width = EditorControlStyle.actionWidth(label, width);
        int safeWidth = Math.max(20, width); int completeH = y >= 50 && !EditorControlStyle.isFind(label) ? EditorFormStyle.height(font, label, safeWidth, EditorFormStyle.Role.ACTION) : 20;
        // Each press records the button as the dropdown anchor. On guarded screens outside flyouts
        // and overlays, a press is dropped when canNavigateDraft refuses, except for create new
        // and reset.
        var button = addRenderableWidget(new EditorOwnerFormFlow.Control(x, y, safeWidth, completeH, clicked -> { choiceAnchor = clicked; if (guardedDocument() && !fileFlyoutOpen() && !contentOverlayOpen()
                && !label.equals(tr("lorvifen.editor.button.create_new")) && !label.equals(tr("lorvifen.editor.button.reset"))
                && !canNavigateDraft()) return; press.onPress(clicked);
        }));
        // Records the authored rectangle for sourceControlContains, and a StyledButton that
        // prepareCompleteLabels and drawStyledButtons use.
        completeButtonSources.put(button, new EditorOwnerFormFlow.Rect(x, y, safeWidth, completeH));
        styledButtons.add(new StyledButton(button, x, y, safeWidth, completeH, label, false, false));
        EditorSoundPreviewUi.narrate(button, label);
        return button;
    }
    /**
     * Switches have a minimum width of 38 without a label and 72 with one. Their press runs
     * directly, without the guarded-document check that addButton applies.
     */
    protected final Button addSwitch(int x, int y, int width, String label, boolean active, Button.OnPress press) {
        int safeWidth = Math.max(label.isBlank() ? 38 : 72, width); int completeH = y >= 50 && !EditorControlStyle.isFind(label) ? EditorFormStyle.height(font, label, safeWidth, EditorFormStyle.Role.SWITCH) : 20;
        Button button = addRenderableWidget(new EditorOwnerFormFlow.Control(x, y, safeWidth, completeH, press)); completeButtonSources.put(button, new EditorOwnerFormFlow.Rect(x, y, safeWidth, completeH));
        styledButtons.add(new StyledButton(button, x, y, safeWidth, completeH, label, active, true));
        return button;
    }
    /**
     * The text box gives up 36 px to a 20 px swatch set 28 px from the right edge. At x 10 and
     * width 120 the box is 84 wide and the swatch starts at 102.
     */
    protected EditBox addColorBox(String key, int x, int y, int width, String value, int maxLength) {
        EditBox box = addBox(key, x, y, Math.max(36, width - 36), value, maxLength);
        // The draft is synced before the picker opens and again after a color is written back into
        // the box.
        Button completeSwatch = addRenderableWidget(EditorControlUi.swatchButton(x + width - 28, y, () -> EditorControlUi.parseColor(box.getValue(), 0xFFFFFFFF), LorvifenGameEditorText.literal(LorvifenGameEditorText.translate("lorvifen.controls.color")), b -> { syncDraft();
            EditorColorPickerScreen.open(this, LorvifenGameEditorText.literal(LorvifenGameEditorText.translate("lorvifen.controls.color")), box.getValue(), chosen -> { box.setValue(chosen); syncDraft(); }); }));
        completeExtras.put(completeSwatch, new EditorOwnerFormFlow.Rect(x + width - 28, y, 20, 20));
        return box;
    }
    protected final EditBox addBox(String key, int x, int y, int width, String value, int maxLength) {
        return addBox(key, x, y, width, value, maxLength, null);
    }
    /**
     * A rich field uses a borderless inner box inset by 6 and 5 with height 10. Its FieldStyle
     * keeps the outer rectangle for the backdrop.
     */
    protected final EditBox addBox(String key, int x, int y, int width, String value, int maxLength, Consumer<String> valueListener) {
        EditBox box = isRichTextField(key) ? new RichTextEditBox(font, x + 6, y + 5, Math.max(12, width - 12), 10, LorvifenGameEditorText.literal(key))
                : new EditorTextField(font, x, y, Math.max(24, width), 20, LorvifenGameEditorText.literal(key)); box.setBordered(false); box.setMaxLength(Math.max(Math.max(1, maxLength), value == null ? 0 : value.length())); box.setValue(value == null ? "" : value);
        if (valueListener != null) box.setResponder(valueListener);
        // A retained value overrides the passed one. builtFields records the final value as the
        // baseline draftIsSaved falls back to.
        if (retainedFields.containsKey(key)) box.setValue(retainedFields.get(key)); if (key.equals(retainedFocus)) box.setFocused(true); builtFields.put(key, box.getValue()); boxes.put(key, box);
        fieldStyles.add(new FieldStyle(key, box, x, y, Math.max(24, width), 20));
        return addRenderableWidget(box);
    }
    protected final MultiLineEditBox addMultilineBox(String key, int x, int y, int width, int height, String value, int maxLength) {
        return addMultilineBox(key, x, y, width, height, value, maxLength, null);
    }
    /**
     * Multiline fields have a minimum size of 48 by 36. The rich variant is inset by 2 on every
     * side. Unlike addBox, the character limit is not raised to fit the value.
     */
    protected final MultiLineEditBox addMultilineBox(String key, int x, int y, int width, int height, String value, int maxLength, Consumer<String> valueListener) { int safeWidth = Math.max(48, width);
        int safeHeight = Math.max(36, height); MultiLineEditBox box = isRichTextField(key) ? new RichTextMultiLineEditBox(font, x + 2, y + 2, safeWidth - 4, safeHeight - 4, LorvifenGameEditorText.literal(key), LorvifenGameEditorText.literal("")) : createMultilineField(key, x, y, safeWidth, safeHeight, value, maxLength);
        box.setCharacterLimit(Math.max(1, maxLength)); box.setValue(value == null ? "" : value); if (valueListener != null) box.setValueListener(valueListener); if (retainedFields.containsKey(key)) box.setValue(retainedFields.get(key)); if (key.equals(retainedFocus)) box.setFocused(true); builtFields.put(key, box.getValue()); multilineBoxes.put(key, box);
        multilineFieldStyles.add(new MultilineFieldStyle(key, box, x, y, safeWidth, safeHeight));
        return addRenderableWidget(box);
    }

    /**
     * Subclasses may supply their own multiline field type here. Rich-text keys do not use this
     * hook.
     */
    protected EditorMultilineField createMultilineField(String key, int x, int y, int width, int height, String value, int limit) {
        return new EditorMultilineField(font, x, y, width, height, LorvifenGameEditorText.literal(key), limit, value);
    }
    protected final MultiLineEditBox multilineBox(String key) { return multilineBoxes.get(key); }
    /**
     * Only affects single-line fields, and missing keys are ignored.
     */
    protected final void setField(String key, String value) { EditBox box = boxes.get(key); if (box != null) box.setValue(value); }
    /**
     * Multiline fields are checked first. A missing key yields the fallback, or "" when the
     * fallback is null.
     */
    protected final String field(String key, String fallback) { MultiLineEditBox multiline = multilineBoxes.get(key); if (multiline != null) return multiline.getValue(); EditBox box = boxes.get(key); return box == null ? (fallback == null ? "" : fallback) : box.getValue(); }

    protected final void openChoice(String title, String context, String current, List<ChoiceEntry> entries, Consumer<String> handler) {
        openChoice(title, context, current, entries, handler, "", null, null, ChoiceEntry::value);
    }
    protected final void openFileChoice(String root, String title, String context, String current, List<ChoiceEntry> entries, Consumer<String> handler, java.util.function.Function<ChoiceEntry, String> pathOf) {
        openChoice(title, context, current, entries, handler, "", null, root, pathOf);
    }
    /**
     * Resets all picker state, closes the load flyout and rebuilds. The title, context and current
     * value are stored as "" when null.
     */
    private void openChoice(String title, String context, String current, List<ChoiceEntry> entries, Consumer<String> handler, String listKind, java.util.function.Function<String, ChoiceEntry> mapper, String fileRoot, java.util.function.Function<ChoiceEntry, String> pathOf) {
        loadOpen = false; choiceOpen = true; choiceFileRoot = fileRoot; choiceFilePath = pathOf; choiceFolder = ""; choicePathChoices = false; choiceModFilter = false; choiceMods.clear(); choiceTitle = title == null ? "" : title; choiceContext = context == null ? "" : context; choiceCurrent = current == null ? "" : current; choiceSearch = ""; choiceScroll = 0; completeChoiceRows.reset(); choiceHandler = handler; choiceListKind = listKind; choiceListMapper = mapper;
        choiceEntries.clear(); if (entries != null) choiceEntries.addAll(entries); init();
    }
    /**
     * Applies only when the open picker was opened with this exact handler instance. It keeps the
     * typed search and resets the scroll.
     */
    protected final boolean updateChoiceEntries(Consumer<String> handler, List<ChoiceEntry> entries, String context) {
        if (!choiceOpen || choiceHandler != handler) return false; choiceSearch = field("choiceSearch", choiceSearch); choiceEntries.clear(); choiceEntries.addAll(entries); choiceContext = context; choiceScroll = 0; init(); return true;
    }
    /**
     * The cached list is shown at once while a fresh list is requested. When it arrives,
     * receiveServerJsonList hands it to replaceRemoteChoices. The "gui" kind is browsed as a
     * folder tree rooted at "gui".
     */
    protected final void openJsonChoice(String kind, String title, String context, String current, java.util.function.Function<String, ChoiceEntry> mapper, Consumer<String> handler) {
        List<String> cached = ClientServerJsonListCache.get(kind); List<ChoiceEntry> entries = mapChoices(cached, mapper);
        String normalizedKind = clean(kind); openChoice(title, context, current, entries, handler, normalizedKind, mapper, "gui".equals(normalizedKind) ? "gui" : null, ChoiceEntry::value); jsonPipeline.requestList(kind);
    }
    /**
     * Values are trimmed, blanks are dropped, and each value doubles as its title. The result
     * opens as an inline dropdown when an anchor button exists.
     */
    protected final void openStringChoice(String title, String context, String current, List<String> values, Consumer<String> handler) {
        List<ChoiceEntry> entries = new ArrayList<>(); if (values != null) for (String value : values) { String cleanValue = clean(value); if (!cleanValue.isBlank()) entries.add(new ChoiceEntry(cleanValue, cleanValue, "", "")); }
        openDropdownChoice(title, context, current, entries, handler);
    }
    protected static ChoiceEntry choice(String value, String title, String subtitle) { return new ChoiceEntry(clean(value), title == null ? "" : title, subtitle == null ? "" : subtitle, ""); }
    /**
     * Unlike choice, the trimmed value also becomes the itemId, so the row shows that item's icon.
     */
    protected static ChoiceEntry itemChoice(String value, String title, String subtitle) { return new ChoiceEntry(clean(value), title == null ? "" : title, subtitle == null ? "" : subtitle, clean(value)); }
    /**
     * Screen width in the virtual 960×540 editor space at the current scale.
     */
    protected final int editorWidth() { return EditorViewport.width(width, renderScale(), 960); }
    protected final int editorHeight() { return EditorViewport.height(height, renderScale(), 540); }
    /**
     * Outside modal painting, a panel whose inner point is in the flow registers its interior as a
     * flow region once per build. A panel at 20,100 sized 300×200 gives the region 28,104 sized
     * 284×188.
     */
    protected final void drawPanel(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        if (!completeModalPaint && completeFlowAt(x + 8, y + 8)) { var r = new EditorOwnerFormFlow.Rect(x + 8, y + 4, Math.max(1, width - 16), Math.max(1, height - 12)); if (completeRegions.add(r)) completeLabels.region(r.x(), r.y(), r.width(), r.height()); }
        DrmUiSkinRenderer.drawClientPanel(graphics, x, y, width, height, 0xB51F2228, 0xFF3A3F4A);
    }
    protected final void drawListRow(GuiGraphicsExtractor graphics, int x, int y, int width, int height, boolean selected, String title, String subtitle) {
        // Falls back to a plain fill and outline when the skin does not draw the card. The
        // subtitle needs a row at least 28 high.
        if (!DrmUiSkinRenderer.drawClientListCard(graphics, x, y, width, height, selected, false)) { graphics.fill(x, y, x + width, y + height, selected ? 0xEE233758 : 0xCC20242C); graphics.outline(x, y, width, height, selected ? 0xFF9DC5FF : 0xFF3A3F4A); }
        drawTextWithinWidth(graphics, title, x + 8, y + 6, Math.max(1, width - 16), selected ? 0xFFFFFFFF : DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled()); if (subtitle != null && !subtitle.isBlank() && height >= 28) drawTextWithinWidth(graphics, subtitle, x + 8, y + 18, Math.max(1, width - 16), selected ? 0xFFA7FF70 : DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
    }
    protected final void completeFormCaptions(GuiGraphicsExtractor graphics, List<EditorFormStyle.Caption> captions) {
        // Section captions get a divider 3 px below the measured text height, keyed by the
        // caption's position so it stays stable across frames.
        for (var c : captions) { int height = EditorLabelUi.height(font, LorvifenGameEditorText.literal(c.text()), c.width()); completeLabels.text(c, font, c.text(), c.x(), c.y(), c.width(), c.section() ? 0xFF8DB7FF : DrmUiTextColors.secondary(), false, false); if (c.section()) completeLabels.content("section:" + c.x() + ":" + c.y(), c.x(), c.y() + height + 3, c.width(), 1, r -> DrmUiSkinRenderer.drawClientDivider(graphics, r.x(), r.y(), r.width(), 0xFF556172)); }
    }
    protected final void completeRegion(int x, int y, int width, int height) { var r = new EditorOwnerFormFlow.Rect(x, y, Math.max(1, width), Math.max(1, height)); if (completeRegions.add(r)) completeLabels.region(r.x(), r.y(), r.width(), r.height()); }
    protected boolean completeFlowAt(int x, int y) { return true; }
    /**
     * Captions join the flow only between y 100 and 28 px above the bottom. Elsewhere
     * drawTextWithinWidth draws them directly.
     */
    protected boolean completeCaptionFlowAt(int x, int y) { return y >= 100 && y < editorHeight() - 28 && completeFlowAt(x, y); }
    protected int completeAuthoredTextHeight(int x, int y) { return y < 100 ? 14 : 18; }
    protected boolean completeNativeFlowAt(int x, int y, int width, int height) { return completeFlowAt(x, y); }
    protected void movedContentField(String key, int x, int y, int width, int height) { }
    protected final void labelContent(Object key, int x, int y, int width, int height, java.util.function.Consumer<EditorOwnerFormFlow.Rect> render) { completeLabels.content(key, x, y, width, height, render); }
    protected final boolean labelAllows(Object key, double x, double y) { return completeLabels.allows(key, x, y); }
    /**
     * Finds the first button authored at exactly these source coordinates, then tests the pointer
     * against its current, possibly moved, rectangle.
     */
    protected final boolean sourceControlContains(int sourceX, int sourceY, double x, double y) { for (var button : styledButtons) { var source = completeButtonSources.get(button.button); if (source != null && source.x() == sourceX && source.y() == sourceY) return completeLabels.allows(button.button, x, y) && inside(x, y, button.x, button.y, button.width, button.height); } return false; }
    protected final boolean fieldAllows(String key, double x, double y) { Object widget = boxes.containsKey(key) ? boxes.get(key) : multilineBoxes.get(key); return completeLabels.allows(widget, x, y); }
    protected final void completeRows(GuiGraphicsExtractor graphics, Object key, EditorLabelList list, List<? extends List<? extends net.minecraft.network.chat.Component>> entries, int x, int y, int width, int height, int selected, int mx, int my, java.util.function.Consumer<List<LabelFlowLayout.Cell>> rows) {
        // The flow decides where the list goes, and entries and bounds are applied to that
        // rectangle. Map.put returns the previous index, so reveal runs only when the selection
        // changes. The rows callback receives the visible cells for hit-testing.
        completeLists.put(key, list); activeCompleteLists.add(key); completeLabels.content(key, x, y, width, height, r -> { list.entries(entries); list.bounds(font, r.x(), r.y(), r.width(), r.height()); if (!Objects.equals(completeSelected.put(key, selected), selected)) list.reveal(selected); list.draw(graphics, font, selected, mx, my); rows.accept(list.visibleRows()); });
    }
    /**
     * Registers every native widget of this build with the flow. The callbacks write the assigned
     * rectangle back into the style record and the widget, then tell the subclass through
     * movedContentField.
     */
    private void prepareCompleteLabels() {
        completeLabels.reset(getClass().getName()); completeRegions.clear();
        for (var entry : completeExtras.entrySet()) { var r = entry.getValue(); completeLabels.nativeControl(entry.getKey(), r.x(), r.y(), r.width(), r.height(), r.height(), "", v -> EditorOwnerFormFlow.widget(entry.getKey(), v)); }
        for (var f : fieldStyles) completeLabels.nativeControl(f.box, f.x, f.y, f.width, f.height, f.height, "", rect -> { f.x = rect.x(); f.y = rect.y(); f.width = rect.width(); f.height = rect.height(); EditorOwnerFormFlow.widget(f.box, rect); movedContentField(f.key, rect.x(), rect.y(), rect.width(), rect.height()); });
        // Rich multiline widgets are placed 2 px inside their rectangle, matching the inset used
        // in addMultilineBox.
        for (var f : multilineFieldStyles) completeLabels.nativeControl(f.box, f.x, f.y, f.width, f.height, f.height, "", rect -> { f.x = rect.x(); f.y = rect.y(); f.width = rect.width(); f.height = rect.height(); int inset = isRichTextField(f.key) ? 2 : 0; EditorOwnerFormFlow.widget(f.box, new EditorOwnerFormFlow.Rect(rect.x() + inset, rect.y() + inset, rect.width() - inset * 2, rect.height() - inset * 2)); movedContentField(f.key, rect.x(), rect.y(), rect.width(), rect.height()); });
        // Top-bar buttons above y 50 and buttons the subclass excludes stay where they were
        // authored.
        for (var b : styledButtons) { if (b.y < 50 || !completeNativeFlowAt(b.x, b.y, b.width, b.height)) continue; var state = formStyles.get(b); var role = b.switchStyle ? EditorFormStyle.Role.SWITCH : state == null ? EditorFormStyle.Role.ACTION : state.role();
            int h = EditorControlStyle.isFind(b.label) ? 20 : EditorFormStyle.height(font, b.label, b.width, role); completeLabels.nativeControl(b.button, b.x, b.y, b.width, 20, h, b.label, rect -> { b.x = rect.x(); b.y = rect.y(); b.width = rect.width(); b.height = rect.height(); EditorOwnerFormFlow.widget(b.button, rect); });
        }
    }
    /**
     * Returns the width up to 4 px before the right edge of the first region containing x, or else
     * up to 28 px before the viewport edge, with a minimum of 12. For a region at 28 with width
     * 284, x 40 gives 268.
     */
    protected final int completeTextWidth(int x) { for (var r : completeRegions) if (x >= r.x() && x < r.x() + r.width()) return Math.max(12, r.x() + r.width() - x - 4); return Math.max(12, editorWidth() - x - 28); }
    /**
     * Only lists drawn this frame whose area the flow shows at the pointer get the wheel.
     */
    private boolean completeListWheel(double x, double y, double delta) { for (Object key : activeCompleteLists) { var list = completeLists.get(key); if (completeLabels.allows(key, x, y) && list.wheel(x, y, delta)) return true; } return false; }
    private boolean completeListClick(double x, double y, int button) { for (Object key : activeCompleteLists) { var list = completeLists.get(key); if (completeLabels.allows(key, x, y) && list.mouseClicked(x, y, button)) return true; } return false; }
    /**
     * Each widget is clipped to its flow area, except during modal painting. The finally block
     * undoes the clip even if rendering throws.
     */
    private void renderCompleteNative(GuiGraphicsExtractor graphics, int mx, int my, float tick) {
        for (var f : fieldStyles) { boolean clip = completeModalPaint ? false : completeLabels.clip(graphics, f.box); try { f.box.extractRenderState(graphics, mx, my, tick); } finally { completeLabels.unclip(graphics, clip); } }
        for (var f : multilineFieldStyles) { boolean clip = completeModalPaint ? false : completeLabels.clip(graphics, f.box); try { f.box.extractRenderState(graphics, mx, my, tick); } finally { completeLabels.unclip(graphics, clip); } }
        for (var button : completeExtras.keySet()) { boolean clip = completeModalPaint ? false : completeLabels.clip(graphics, button); try { button.extractRenderState(graphics, mx, my, tick); } finally { completeLabels.unclip(graphics, clip); } }
    }
    protected final String tr(String key) { return LorvifenGameEditorText.translate(key); }
    protected final void drawTextWithinWidth(GuiGraphicsExtractor graphics, String value, int x, int y, int maxWidth, int color, boolean shadow) {
        // Each call consumes a sequence key. Text in a flow region goes into the label flow, and
        // other text is drawn through the viewport with a fixed line height.
        String text = value == null ? "" : value; Object key = "database.caption:" + completeTextSequence++; if (!completeModalPaint && completeCaptionFlowAt(x, y)) completeLabels.text(key, font, text, x, y, Math.max(1, maxWidth), color, shadow, false);
        else GuiComponentLabelViewport.draw(graphics, font, key, text, x, y, Math.max(1, maxWidth), completeAuthoredTextHeight(x, y), color, 1.0F, false, null);
    }
    protected final void drawCenteredTextWithinWidth(GuiGraphicsExtractor graphics, String value, int x, int y, int width, int height, int color, boolean shadow) {
        GuiComponentLabelViewport.draw(graphics, font, "database.center:" + completeTextSequence++, value, x, y, width, height, color, 1.0F, true, null);
    }
    protected final int integer(String value, int fallback) { try { return Integer.parseInt(clean(value)); } catch (NumberFormatException ignored) { return fallback; } }
    /**
     * Trims before parsing. NaN and infinities are rejected and the fallback is returned.
     */
    protected final double decimal(String value, double fallback) { try { double result = Double.parseDouble(clean(value)); return Double.isFinite(result) ? result : fallback; } catch (NumberFormatException ignored) { return fallback; } }
    protected final long longValue(String value, long fallback) { try { return Long.parseLong(clean(value)); } catch (NumberFormatException ignored) { return fallback; } }
    /**
     * The value is trimmed and lowercased, then every character outside a–z, 0–9, _, . and -
     * becomes "_". "My Quest!" becomes "my_quest_.json". A blank result takes the fallback
     * unchanged, and ".json" is added unless already present.
     */
    protected final String sanitizeFile(String value, String fallback) {
        String clean = clean(value).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.-]", "_");
        if (clean.isBlank()) clean = fallback; return clean.endsWith(".json") ? clean : clean + ".json";
    }
    private void openEditors() { syncDraft(); EditorGuiScaleGuard.openUnscaledScreen(new EditorSelectScreen(entityId, document)); }
    /**
     * Closes save-as, resets search, folder and scroll, and asks the server for the current file
     * list.
     */
    protected final void openLoad() { syncDraft(); saveAsOpen = false; loadOpen = true; loadSearch = ""; loadFolder = ""; loadAncestors = false; loadScroll = 0; completeLoadRows.reset(); jsonPipeline.requestList(jsonKind()); init(); }
    /**
     * Guarded screens stop here when canSaveDraft refuses. The loaded path is reused unless the
     * suggested name is forced.
     */
    private void save(boolean forceSuggested) { if (guardedDocument() && !canSaveDraft()) return; syncDraft(); String path = !forceSuggested && !loadedPath.isBlank() ? loadedPath : suggestedFileName(); saveToPath(path); }
    private void openSaveAs() { syncDraft(); loadOpen = false; closeChoice(); saveAsName = stripJson(suggestedFileName()); saveAsOpen = true; init(); }
    /**
     * The typed name is read before init destroys the box. The flyout closes before the save is
     * sent.
     */
    private void confirmSaveAs() { saveAsName = field("saveAsName", saveAsName); String path = sanitizeFile(saveAsName, stripJson(suggestedFileName())); saveAsOpen = false; init(); saveToPath(path); }
    /**
     * A path equal to the loaded path is used verbatim, and any other path is sanitized with
     * "definition" as the fallback. Field values are captured before sending so a successful reply
     * records exactly what was submitted.
     */
    private void saveToPath(String rawPath) {
        if (!canSaveDraft()) return;
        // beginSave marks a save in flight before the request goes out, which makes draftIsSaved
        // return false until the reply.
        String path = !loadedPath.isBlank() && loadedPath.equals(rawPath) ? loadedPath : sanitizeFile(rawPath, "definition"); String json = jsonForSave(path); pendingSaveFields.clear(); boxes.keySet().forEach(key -> pendingSaveFields.put(savedFieldKey(key), field(key, ""))); multilineBoxes.keySet().forEach(key -> pendingSaveFields.put(savedFieldKey(key), field(key, ""))); if (guardedDocument()) documentRequests.beginSave(json); statusError = false;
        status = tr("lorvifen.database_editor.status.saving"); long requestId = jsonPipeline.save(jsonKind(), path, json); if (guardedDocument()) documentRequests.save(requestId, json);
    }
    /**
     * Cancel keeps the typed name so reopening save-as in the same session could reuse it.
     */
    private void buildSaveAsWidgets() { var layout = saveAsLayout(); addBox("saveAsName", layout.nameX(), layout.nameY(), layout.nameWidth(), saveAsName, 128); addButton(layout.primaryX(), layout.footerY(), layout.primaryWidth(), tr("lorvifen.editor.button.save_as"), button -> confirmSaveAs()); addButton(layout.cancelX(), layout.footerY(), layout.cancelWidth(), tr("lorvifen.editor.select.cancel"), button -> { saveAsName = field("saveAsName", saveAsName); saveAsOpen = false; init(); }); }
    /**
     * The name is re-read from the box every frame, so the path preview follows typing live.
     */
    private void renderSaveAs(GuiGraphicsExtractor graphics) { saveAsName = field("saveAsName", saveAsName); var layout = saveAsLayout(); EditorFlyoutUi.drawPanel(graphics, layout.x(), layout.y(), layout.width(), layout.height()); drawTextWithinWidth(graphics, tr("lorvifen.editor.button.save_as"), layout.titleX(), layout.titleY(), completeTextWidth(layout.titleX()), 0xFFA7FF70, false); drawTextWithinWidth(graphics, tr("lorvifen.common.name"), layout.nameLabelX(), layout.nameLabelY(), completeTextWidth(layout.nameLabelX()), DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        drawTextWithinWidth(graphics, tr("lorvifen.database_editor.load.path"), layout.pathLabelX(), layout.pathLabelY(), completeTextWidth(layout.pathLabelX()), DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        // Previews the target as the kind, a slash and the sanitized name.
        drawTextWithinWidth(graphics, jsonKind() + "/" + sanitizeFile(saveAsName, stripJson(suggestedFileName())), layout.pathX(), layout.pathY(), layout.pathWidth(), DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
    }
    private void buildLoadWidgets() {
        // Scene documents get folder navigation. Its second action toggles the view listing the
        // ancestor folders.
        var layout = loadLayout(); if (browsesSceneFiles()) addFilePathButtons(layout, "scene", loadFolder, this::navigateSceneFiles, () -> { loadAncestors = !loadAncestors; resetSceneFiles(); });
        addBox("loadSearch", layout.searchX(), layout.searchY(), layout.searchWidth(), loadSearch, 128); addButton(layout.cancelX(), layout.footerY(), layout.cancelWidth(), tr("lorvifen.editor.select.cancel"), button -> { loadSearch = field("loadSearch", loadSearch); loadOpen = false; init(); });
    }
    /**
     * The picker opens first and then rebuilds once more, so the mod filter button appears.
     */
    protected final void openAttributeChoice(String title, String context, String current, List<ChoiceEntry> entries, Consumer<String> handler) { openChoice(title, context, current, entries, handler); choiceModFilter = true; init(); }
    private void openChoiceModDropdown(Button anchor) {
        // Options are "All" plus each distinct namespace before ':', sorted. Entries "foo:a",
        // "bar:b" and "c" give All, bar and foo.
        List<EditorInlineDropdown.Option> options = new ArrayList<>(); options.add(new EditorInlineDropdown.Option("", tr("lorvifen.gui_maker.asset_picker.filter_all"))); choiceEntries.stream().map(v -> v.value().contains(":") ? v.value().substring(0, v.value().indexOf(':')) : "").filter(v -> !v.isBlank()).distinct().sorted().forEach(v -> options.add(new EditorInlineDropdown.Option(v, v)));
        EditorDropdownLayer.openChecks(this, font, anchor, options, v -> v.isBlank() ? choiceMods.isEmpty() : choiceMods.contains(v), editorWidth(), editorHeight(), renderScale(), v -> {
            // "All" clears the selection. Any other namespace is added, or removed if already
            // selected.
            choiceSearch = field("choiceSearch", choiceSearch); if (v.isBlank()) choiceMods.clear(); else if (!choiceMods.add(v)) choiceMods.remove(v);
            completeChoiceRows.reset(); init();
        });
    }
    private void buildChoiceWidgets() {
        var layout = choiceLayout();
        if (choiceFileRoot != null) addChoicePathButtons(layout);
        // The filter button shows the selected namespaces and is at most 300 px wide.
        if (choiceModFilter) { String label = tr("lorvifen.gui_maker.asset_picker.filter_mod_title") + ": " + (choiceMods.isEmpty() ? tr("lorvifen.gui_maker.asset_picker.filter_all") : String.join(", ", choiceMods)); addChoice(layout.extensionX(), layout.extensionY() - 2, Math.min(300, font.width(label) + 24), label, this::openChoiceModDropdown); }
        addBox("choiceSearch", layout.searchX(), layout.searchY(), layout.searchWidth(), choiceSearch, 128); addButton(layout.cancelX(), layout.footerY(), layout.cancelWidth(), tr("lorvifen.editor.select.cancel"), button -> { choiceSearch = field("choiceSearch", choiceSearch); closeChoice(); init(); });
    }
    /**
     * The search is read from the box each frame. For scenes, a changed query leaves the ancestor
     * view and resets the list.
     */
    private void renderLoad(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        String query = field("loadSearch", loadSearch);
        if (browsesSceneFiles() && !query.equals(loadSearch)) { loadAncestors = false; completeLoadRows.reset(); }
        loadSearch = query; var layout = loadLayout(); EditorFlyoutUi.drawPanel(graphics, layout.x(), layout.y(), layout.width(), layout.height()); drawTextWithinWidth(graphics, tr("lorvifen.database_editor.load.title"), layout.titleX(), layout.titleY(), completeTextWidth(layout.titleX()), 0xFFA7FF70, false);
        if (!browsesSceneFiles()) drawTextWithinWidth(graphics, tr("lorvifen.database_editor.load.path") + " " + jsonKind(), layout.extensionX(), layout.extensionY() + 6, completeTextWidth(layout.extensionX()), DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
        // Scene rows get 19 px of padding for folder and file icons.
        List<String> filtered = filteredEntries(); completeLoadRows.padding(browsesSceneFiles() ? 19 : 0, 0).entries(filtered.stream().map(v -> List.of(LorvifenGameEditorText.literal(browsesSceneFiles() ? sceneFileLabel(v) : v))).toList()); completeLoadRows.bounds(font, layout.listX(), layout.listY(), layout.listWidth(), layout.listHeight()); completeLoadRows.draw(graphics, font, -1, mouseX, mouseY);
        // Click rows are rebuilt each frame from the visible rows, carrying the list's vertical
        // clip band.
        if (browsesSceneFiles()) completeLoadRows.drawFileIcons(graphics, index -> filtered.get(index).endsWith("/")); loadRows.clear(); for (var row : completeLoadRows.visibleRows()) loadRows.add(new LoadRow(row.x(), row.y(), row.width(), row.height(), filtered.get(row.index()), layout.listY(), layout.listY() + layout.listHeight())); if (filtered.isEmpty()) drawTextWithinWidth(graphics, tr("lorvifen.database_editor.load.empty"), layout.listX() + 8, layout.listY() + 8, completeTextWidth(layout.listX() + 8), DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
        filePathBar.draw(graphics, mouseX, mouseY);
    }
    private void renderChoice(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // In file pickers a changed query leaves the breadcrumb view and resets the list.
        String search = field("choiceSearch", choiceSearch); if (choiceFileRoot != null && !search.equals(choiceSearch)) { choicePathChoices = false; completeChoiceRows.reset(); } choiceSearch = search;
        var layout = choiceLayout(); EditorFlyoutUi.drawPanel(graphics, layout.x(), layout.y(), layout.width(), layout.height());
        drawTextWithinWidth(graphics, choiceTitle, layout.titleX(), layout.titleY(), layout.width() - 48, 0xFFA7FF70, false); if (choiceFileRoot == null && !choiceModFilter && !choiceContext.isBlank()) drawTextWithinWidth(graphics, choiceContext, layout.extensionX(), layout.extensionY() + 6, Math.max(1, layout.width() - 48), DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
        // Padding is 15 for file trees, 24 when any entry shows an item icon, and otherwise none.
        List<ChoiceEntry> filtered = filteredChoices(); boolean icons = filtered.stream().anyMatch(v -> !v.itemId().isBlank()); completeChoiceRows.padding(choiceFileRoot == null ? (icons ? 24 : 0) : 15, 0);
        completeChoiceRows.entries(filtered.stream().map(v -> v.subtitle().isBlank() ? List.of(LorvifenGameEditorText.literal(v.title())) : List.of(LorvifenGameEditorText.literal(v.title()), LorvifenGameEditorText.literal(v.subtitle()))).toList());
        completeChoiceRows.bounds(font, layout.listX(), layout.listY(), layout.listWidth(), layout.listHeight());
        // When values repeat, the last matching entry is the one highlighted.
        int selected = -1; for (int i = 0; i < filtered.size(); i++) if (filtered.get(i).value().equals(choiceCurrent)) selected = i;
        completeChoiceRows.draw(graphics, font, selected, mouseX, mouseY);
        // File rows get an icon when they are folders or have a file path. The second predicate
        // tells folders apart.
        if (choiceFileRoot != null) completeChoiceRows.drawFileIcons(graphics, index -> { var value = filtered.get(index).value(); return value.endsWith("/") || !choiceFilePath.apply(filtered.get(index)).isBlank(); }, index -> filtered.get(index).value().endsWith("/"));
        // Item icons are clipped to the list area. nextStratum in the finally block makes later
        // drawing layer above them.
        choiceRows.clear(); GuiPoseScissor.push(graphics, layout.listX(), layout.listY(), layout.listWidth(), layout.listHeight());
        try {
            for (var row : completeChoiceRows.visibleRows()) { var entry = filtered.get(row.index()); choiceRows.add(new ChoiceRow(row.x(), row.y(), row.width(), row.height(), entry, layout.listY(), layout.listY() + layout.listHeight())); if (!entry.itemId().isBlank()) { var stack = stackFromId(entry.itemId()); if (!stack.isEmpty()) ItemRenderUtil.renderWithCount(graphics, font, stack, row.x() + 4, row.y() + 5); } }
        } finally { graphics.nextStratum(); graphics.disableScissor(); }
        if (filtered.isEmpty()) drawTextWithinWidth(graphics, tr("lorvifen.database_editor.load.empty"), layout.listX() + 8, layout.listY() + 8, completeTextWidth(layout.listX() + 8), DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
        filePathBar.draw(graphics, mouseX, mouseY);
    }

    private int choiceRowHeight() { return choiceEntries.stream().anyMatch(entry -> entry != null && !entry.itemId().isBlank()) ? 36 : 22; }

    /**
     * Only the "scene" kind uses folder browsing in the load flyout.
     */
    private boolean browsesSceneFiles() { return "scene".equals(jsonKind()); }

    private void navigateSceneFiles(String path) { loadFolder = path; loadAncestors = false; resetSceneFiles(); }

    private void resetSceneFiles() { loadSearch = ""; completeLoadRows.reset(); init(); }

    /**
     * Folder rows show their last segment with a slash: "a/b/" gives "b/", and the root "/" gives
     * "scene/". File rows drop the current folder prefix and its slash.
     */
    private String sceneFileLabel(String value) {
        if (value.endsWith("/")) {
            String folder = value.substring(0, value.length() - 1); return (folder.isEmpty() ? "scene" : folder.substring(folder.lastIndexOf('/') + 1)) + "/";
        }
        return loadFolder.isEmpty() ? value : value.substring(loadFolder.length() + 1);
    }

    /**
     * Scene lists show either the ancestor folders or the current folder's contents filtered by
     * search. Other kinds match the search as a case-insensitive substring, and an empty query
     * returns a copy of every entry.
     */
    private List<String> filteredEntries() {
        if (browsesSceneFiles()) {
            if (loadAncestors) return EditorFileRows.crumbs(loadFolder, "scene").stream()
                    .map(c -> c.path() + "/").toList();
            return EditorFileRows.browse(jsonEntries, p -> p, p -> "", loadFolder, loadSearch)
                    .stream().map(row -> row.item() == null ? row.path() + "/" : row.item()).toList();
        }
        String query = clean(loadSearch).toLowerCase(Locale.ROOT); if (query.isBlank()) return List.copyOf(jsonEntries);
        return jsonEntries.stream().filter(value -> value.toLowerCase(Locale.ROOT).contains(query)).toList();
    }
    /**
     * With the mod filter and selected namespaces {foo}, "foo:x" and "plain" pass but "bar:y" does
     * not. The search then matches value, title and subtitle case-insensitively.
     */
    private List<ChoiceEntry> filteredChoices() {
        if (choiceFileRoot != null) return browseFileChoices();
        String query = clean(choiceSearch).toLowerCase(Locale.ROOT); return choiceEntries.stream().filter(entry -> !choiceModFilter || choiceMods.isEmpty() || !entry.value().contains(":") || choiceMods.contains(entry.value().substring(0, entry.value().indexOf(':')))).filter(entry -> (entry.value() + " " + entry.title() + " " + entry.subtitle()).toLowerCase(Locale.ROOT).contains(query)).toList();
    }

    /**
     * Entries with a blank file path are listed only at the root and only when they match the
     * search. Entries with a path are browsed as a tree under choiceFolder.
     */
    private List<ChoiceEntry> browseFileChoices() {
        if (choicePathChoices) return EditorFileRows.crumbs(choiceFolder, choiceFileRoot).stream().map(crumb -> folderChoice(crumb.path(), crumb.label())).toList();
        var files = new ArrayList<ChoiceEntry>(); var visible = new ArrayList<ChoiceEntry>();
        String query = choiceSearch.trim().toLowerCase(Locale.ROOT);
        for (ChoiceEntry entry : choiceEntries) {
            if (!choiceFilePath.apply(entry).isBlank()) files.add(entry);
            else if (choiceFolder.isEmpty() && (entry.title() + " " + entry.subtitle() + " " + entry.value()).toLowerCase(Locale.ROOT).contains(query)) visible.add(entry);
        }
        visible.addAll(EditorFileRows.browse(files, choiceFilePath, entry ->
                entry.title().equals(entry.value()) ? "" : entry.title(), choiceFolder, choiceSearch).stream()
                .map(row -> { var file = row.item(); if (file == null) return folderChoice(row.path(), row.label());
                    // A file whose title just repeats its value shows the row label instead, and
                    // then keeps its own subtitle.
                    String title = file.title().equals(file.value()) ? row.label() : file.title();
                    String subtitle = title.equals(row.label()) ? file.subtitle() : row.label();
                    // A subtitle that only repeats the root-qualified value is dropped.
                    if (subtitle.equals(choiceFileRoot + "/" + file.value())) subtitle = "";
                    return new ChoiceEntry(file.value(), title, subtitle, file.itemId()); }).toList());
        return visible;
    }

    /**
     * The trailing slash marks the entry as a folder for the click handler and the icon
     * predicates.
     */
    private static ChoiceEntry folderChoice(String path, String label) { return new ChoiceEntry(path + "/", label + "/", "", ""); }

    private void navigateChoiceFolder(String path) { choiceFolder = path; choicePathChoices = false; refreshChoicePath(); }

    private void refreshChoicePath() { choiceSearch = ""; completeChoiceRows.reset(); init(); }

    private void addChoicePathButtons(EditorFlyoutUi.LoadLayout layout) {
        addFilePathButtons(layout, choiceFileRoot, choiceFolder, this::navigateChoiceFolder, () -> {
            choicePathChoices = !choicePathChoices; refreshChoicePath();
        });
    }

    /**
     * The up button goes to the second-to-last crumb. With crumbs root, a and a/b it leads to a.
     * It is disabled at the root, and the path bar takes the remaining width.
     */
    private void addFilePathButtons(EditorFlyoutUi.LoadLayout layout, String rootLabel, String folder, java.util.function.Consumer<String> navigate, Runnable showAncestors) {
        var crumbs = EditorFileRows.crumbs(folder, rootLabel);
        int x = layout.extensionX(), y = layout.extensionY();
        String up = "↑ " + tr("screen.lorvifen_rpg_maker.npc_basic.texture_picker.parent");
        int upWidth = choicePathWidth(up);
        String parent = crumbs.get(Math.max(0, crumbs.size() - 2)).path();
        addButton(x, y, upWidth, up, button -> navigate.accept(parent)).active = !folder.isEmpty(); x += upWidth + 4;
        filePathBar.layout(font, x + 4, y, layout.extensionX() + layout.extensionWidth() - x - 4, rootLabel, folder, navigate);
    }

    private int choicePathWidth(String caption) { return Math.max(24, font.width(caption) + 24); }

    private void drawChoiceRow(GuiGraphicsExtractor graphics, int x, int y, int width, int height, boolean selected, ChoiceEntry entry) {
        // Rows without an item fall back to drawListRow. Item rows center the 16 px icon
        // vertically and start text at x + 27.
        if (entry.itemId().isBlank()) { drawListRow(graphics, x, y, width, height, selected, entry.title(), entry.subtitle()); return; }
        if (!DrmUiSkinRenderer.drawClientListCard(graphics, x, y, width, height, selected, false)) { graphics.fill(x, y, x + width, y + height, selected ? 0xEE233758 : 0xCC20242C); graphics.outline(x, y, width, height, selected ? 0xFF9DC5FF : 0xFF3A3F4A); }
        ItemStack stack = stackFromId(entry.itemId()); if (!stack.isEmpty()) ItemRenderUtil.renderWithCount(graphics, font, stack, x + 5, y + (height - 16) / 2);
        int textX = x + 27; drawTextWithinWidth(graphics, entry.title(), textX, y + 5, Math.max(1, width - 34), selected ? 0xFFFFFFFF : DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        if (!entry.subtitle().isBlank()) drawTextWithinWidth(graphics, entry.subtitle(), textX, y + 17, Math.max(1, width - 34), selected ? 0xFFA7FF70 : DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
    }
    /**
     * Returns an empty stack when the trimmed id does not parse, when the lookup yields null, or
     * when either throws.
     */
    private static ItemStack stackFromId(String itemId) { try { var id = Identifier.tryParse(clean(itemId)); var item = id == null ? null : BuiltInRegistries.ITEM.getValue(id); return item == null ? ItemStack.EMPTY : new ItemStack(item); } catch (RuntimeException ignored) { return ItemStack.EMPTY; } }
    private EditorFlyoutUi.LoadLayout loadLayout() { return EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight()); }
    /**
     * Uses the same layout as the load flyout, so both flyouts place their search box, list and
     * footer alike.
     */
    private EditorFlyoutUi.LoadLayout choiceLayout() { return EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight()); }
    private EditorFlyoutUi.SaveAsLayout saveAsLayout() { return EditorFlyoutUi.jsonSaveAsLayout(editorWidth(), editorHeight()); }
    /**
     * Removes a ".json" suffix without regard to case: "Quest.JSON" becomes "Quest".
     */
    private static String stripJson(String value) { String clean = clean(value); return clean.toLowerCase(Locale.ROOT).endsWith(".json") ? clean.substring(0, clean.length() - ".json".length()) : clean; }
    /**
     * The subclass hook runs first, while the picker state is still set. Then the entries, handler
     * and list mapping are cleared.
     */
    private void closeChoice() { choiceClosed(); choiceOpen = false; choiceFileRoot = null; choiceEntries.clear(); choiceRows.clear(); choiceHandler = null; choiceListKind = ""; choiceListMapper = null; }
    /**
     * The cache is updated, the entries remapped and the scroll clamped to the new size: with 10
     * filtered entries, 15 becomes 9.
     */
    private void replaceRemoteChoices(List<String> entries) { ClientServerJsonListCache.update(choiceListKind, entries); choiceEntries.clear(); choiceEntries.addAll(mapChoices(entries, choiceListMapper)); choiceScroll = clamp(choiceScroll, 0, Math.max(0, filteredChoices().size() - 1)); }
    /**
     * Values are trimmed and blanks skipped. A mapper returning null or a blank value drops that
     * entry. Without a mapper, the value doubles as the title.
     */
    private static List<ChoiceEntry> mapChoices(List<String> values, java.util.function.Function<String, ChoiceEntry> mapper) { List<ChoiceEntry> entries = new ArrayList<>(); if (values == null) return entries; for (String value : values) { String cleanValue = clean(value); if (cleanValue.isBlank()) continue; ChoiceEntry entry = mapper == null ? new ChoiceEntry(cleanValue, cleanValue, "", "") : mapper.apply(cleanValue); if (entry != null && !entry.value().isBlank()) entries.add(entry); } return entries; }

    /**
     * Removes over a copy because removeWidget changes the children list during iteration.
     */
    @Override protected void clearWidgets() { for (var child : java.util.List.copyOf(super.children())) removeWidget(child); }
    private void drawFieldBackdrops(GuiGraphicsExtractor graphics) { drawFieldBackdrops(graphics, fieldStyles, multilineFieldStyles); }
    private void drawFieldBackdrops(GuiGraphicsExtractor graphics, List<FieldStyle> lineFields,
                                   List<MultilineFieldStyle> multilineFields) {
        // Falls back to a plain fill and outline when the skin does not draw the field. Focused
        // fields use brighter colors.
        for (var field : lineFields) { boolean completeClip = completeModalPaint ? false : completeLabels.clip(graphics, field.box); try { boolean focused = field.box.isFocused(); if (!DrmUiSkinRenderer.drawClientTextField(graphics, field.x, field.y, field.width, field.height, focused)) { graphics.fill(field.x, field.y, field.x + field.width, field.y + field.height, focused ? 0xFF162538 : 0xFF141B25); graphics.outline(field.x, field.y, field.width, field.height, focused ? 0xFF9DC5FF : 0xFF5A6573); } } finally { completeLabels.unclip(graphics, completeClip); } }
        for (var field : multilineFields) { boolean completeClip = completeModalPaint ? false : completeLabels.clip(graphics, field.box); try { boolean focused = field.box.isFocused(); if (!DrmUiSkinRenderer.drawClientTextField(graphics, field.x, field.y, field.width, field.height, focused)) { graphics.fill(field.x, field.y, field.x + field.width, field.y + field.height, focused ? 0xFF162538 : 0xFF141B25); graphics.outline(field.x, field.y, field.width, field.height, focused ? 0xFF9DC5FF : 0xFF5A6573); } } finally { completeLabels.unclip(graphics, completeClip); } }
    }
    private void drawRichTextFields(GuiGraphicsExtractor graphics) { drawRichTextFields(graphics, fieldStyles, multilineFieldStyles, false); }
    private void drawRichTextFields(GuiGraphicsExtractor graphics, List<FieldStyle> lineFields,
                                    List<MultilineFieldStyle> multilineFields, boolean directValues) {
        // Obscured fields are read directly from their boxes, because after the flyout rebuild
        // they are no longer in the boxes map. The continue still runs the finally that undoes the
        // clip.
        for (var field : lineFields) { boolean completeClip = completeModalPaint ? false : completeLabels.clip(graphics, field.box); try { if (!isRichTextField(field.key)) continue; String value = directValues ? lineValue(field.box) : field(field.key, ""); EditorRichTextLineFieldRenderer.render(graphics, font, field.box, field.x, field.y, field.width, field.height, value, richTextStyles(field.key, value)); } finally { completeLabels.unclip(graphics, completeClip); } }
        for (var field : multilineFields) { boolean completeClip = completeModalPaint ? false : completeLabels.clip(graphics, field.box); try { if (!isRichTextField(field.key)) continue; String value = directValues ? multilineValue(field.box) : field(field.key, ""); EditorRichTextFieldRenderer.renderText(graphics, font, field.box, value, richTextStyles(field.key, value)); EditorMultilineScrollbar.draw(graphics, field.box); } finally { completeLabels.unclip(graphics, completeClip); } }
    }
    private void drawStyledButtons(GuiGraphicsExtractor graphics, int mouseX, int mouseY) { drawStyledButtons(graphics, mouseX, mouseY, styledButtons); }
    private void drawStyledButtons(GuiGraphicsExtractor graphics, int mouseX, int mouseY, List<StyledButton> buttons) {
        // A form state supplies the role and selected flag. Otherwise switches use their own flag
        // and plain buttons draw as actions.
        for (var b : buttons) { boolean completeClip = completeModalPaint ? false : completeLabels.clip(graphics, b.button); try { boolean hover = inside(mouseX, mouseY, b.x, b.y, b.width, b.height); var style = formStyles.get(b); EditorFormStyle.draw(graphics, font, b.x, b.y, b.width, b.height, b.label, b.switchStyle ? EditorFormStyle.Role.SWITCH : (style == null ? EditorFormStyle.Role.ACTION : style.role()), style == null ? b.active : style.selected(), b.button.active, hover); } finally { completeLabels.unclip(graphics, completeClip); } }
    }
    /**
     * Draws the snapshot without flow clipping, since these controls are only a backdrop behind
     * the flyout.
     */
    private void renderObscuredControls(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        if (!obscuredControlsCaptured) return;
        drawFieldBackdrops(graphics, obscuredFieldStyles, obscuredMultilineFieldStyles);
        for (var field : obscuredFieldStyles) field.box.extractRenderState(graphics, mouseX, mouseY, partialTick);
        for (var field : obscuredMultilineFieldStyles) field.box.extractRenderState(graphics, mouseX, mouseY, partialTick);
        drawRichTextFields(graphics, obscuredFieldStyles, obscuredMultilineFieldStyles, true);
        drawStyledButtons(graphics, mouseX, mouseY, obscuredStyledButtons);
    }
    private static String lineValue(EditBox box) { return box == null ? "" : box.getValue(); }
    private static String multilineValue(MultiLineEditBox box) { return box == null ? "" : box.getValue(); }
    private static boolean invokeMouseClicked(GuiEventListener target, double mouseX, double mouseY, int button) { return target != null && net.lorvifen.gameeditor.client.compat.DrmInput.mouseClicked(target, mouseX, mouseY, button); }
    private static boolean invokeMouseScrolled(GuiEventListener listener, double mouseX, double mouseY, double delta) { return listener != null && listener.mouseScrolled(mouseX, mouseY, 0.0D, delta); }
    private static boolean invokeMouseDragged(GuiEventListener listener, double mouseX, double mouseY, int button, double dragX, double dragY) { return listener != null && net.lorvifen.gameeditor.client.compat.DrmInput.mouseDragged(listener, mouseX, mouseY, button, dragX, dragY); }
    private static boolean invokeMouseReleased(GuiEventListener listener, double mouseX, double mouseY, int button) { return listener != null && net.lorvifen.gameeditor.client.compat.DrmInput.mouseReleased(listener, mouseX, mouseY, button); }
    /**
     * Sets the screen's focus and updates every child's focused flag, so only the target shows as
     * focused.
     */
    private void invokeFocus(GuiEventListener listener) { setFocused(listener); for (GuiEventListener child : children()) setWidgetFocused(child, child == listener); }
    private void beginRichSelection(GuiEventListener listener, double mouseX, double mouseY) {
        // The cursor is placed from the styled layout, and the field is remembered so mouseDragged
        // can extend the selection.
        if (listener instanceof EditBox box) { String key = lineKey(box); if (isRichTextField(key)) { String value = field(key, ""); EditorRichTextLineFieldRenderer.placeCursorAt(box, font, value, richTextStyles(key, value), mouseX); draggingRichLine = box; } }
        else if (listener instanceof MultiLineEditBox multiline) { String key = multilineKey(multiline); if (isRichTextField(key)) { String value = field(key, ""); EditorRichTextFieldRenderer.placeCursorAt(multiline, font, value, richTextStyles(key, value), mouseX, mouseY); draggingRichMultiline = multiline; } }
    }
    /**
     * Finds the key by identity, or returns "" when the box is not in the current build.
     */
    private String lineKey(EditBox box) { for (var entry : boxes.entrySet()) if (entry.getValue() == box) return entry.getKey(); return ""; }
    private String multilineKey(MultiLineEditBox box) { for (var entry : multilineBoxes.entrySet()) if (entry.getValue() == box) return entry.getKey(); return ""; }
    private static void setWidgetFocused(GuiEventListener widget, boolean focused) { if (widget != null) widget.setFocused(focused); }
    private boolean isFocusedWidget(GuiEventListener listener) { return getFocused() == listener; }
    private static boolean invokeCharTyped(GuiEventListener listener, char codePoint, int modifiers) { return listener != null && net.lorvifen.gameeditor.client.compat.DrmInput.charTyped(listener, codePoint, modifiers); }
    private double toEditorMouse(double value) { return value / renderScale(); }
    /**
     * Computed from the window size against the 960×540 design size and the current GUI scale.
     */
    private double renderScale() { return EditorViewport.scale(width, height, 960, 540, Minecraft.getInstance().getWindow().getGuiScale()); }
    protected static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) { return mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height; }
    protected static int clamp(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }
    protected static String clean(String value) { return value == null ? "" : value.trim(); }

    /**
     * Fields are mutable because the label flow moves and resizes buttons after build. active is
     * the drawn on-state of a switch, separate from whether the button can be pressed.
     */
    private static final class StyledButton {
        Button button; int x; int y; int width; int height; String label; boolean active; boolean switchStyle;
        private StyledButton(Button button, int x, int y, int width, int height, String label, boolean active, boolean switchStyle) {
            this.button = button; this.x = x; this.y = y; this.width = width; this.height = height; this.label = label;
            this.active = active; this.switchStyle = switchStyle;
        }
        Button button() { return button; }
        int x() { return x; }
        int y() { return y; }
        int width() { return width; }
        int height() { return height; }
        String label() { return label; }
        boolean active() { return active; }
        boolean switchStyle() { return switchStyle; }
    }

    private static final class FieldStyle {
        String key; EditBox box; int x; int y; int width; int height;
        private FieldStyle(String key, EditBox box, int x, int y, int width, int height) { this.key = key; this.box = box; this.x = x; this.y = y; this.width = width; this.height = height; }
        String key() { return key; }
        EditBox box() { return box; }
        int x() { return x; }
        int y() { return y; }
        int width() { return width; }
        int height() { return height; }
    }

    private static final class MultilineFieldStyle {
        String key; MultiLineEditBox box; int x; int y; int width; int height;
        private MultilineFieldStyle(String key, MultiLineEditBox box, int x, int y, int width, int height) { this.key = key; this.box = box; this.x = x; this.y = y; this.width = width; this.height = height; }
        String key() { return key; }
        MultiLineEditBox box() { return box; }
        int x() { return x; }
        int y() { return y; }
        int width() { return width; }
        int height() { return height; }
    }

    /**
     * Skips background drawing, and reports its rectangle from the current position so moved
     * widgets hit-test where they are drawn.
     */
    private static final class SkinnedMultiLineEditBox extends MultiLineEditBox {
        private final int screenX;
        private final int screenY;
        private final int screenWidth;
        private final int screenHeight;
        private SkinnedMultiLineEditBox(Font font, int x, int y, int width, int height, net.minecraft.network.chat.Component message, net.minecraft.network.chat.Component placeholder) { super(font, x, y, width, height, message, placeholder); this.screenX = x; this.screenY = y; this.screenWidth = width; this.screenHeight = height; }
        public ScreenRectangle getRectangle() { return new ScreenRectangle(getX(), getY(), getWidth(), getHeight()); }
        protected void extractBackground(GuiGraphicsExtractor graphics) { }
    }

    /**
     * Draws nothing of its own. drawRichTextFields paints the styled text, while the box still
     * handles input and cursor state.
     */
    private static final class RichTextEditBox extends EditBox {
        private final int screenX;
        private final int screenY;
        private final int screenWidth;
        private final int screenHeight;
        private RichTextEditBox(Font font, int x, int y, int width, int height, net.minecraft.network.chat.Component message) { super(font, x, y, width, height, message); this.screenX = x; this.screenY = y; this.screenWidth = width; this.screenHeight = height; }
        public ScreenRectangle getRectangle() { return new ScreenRectangle(getX(), getY(), getWidth(), getHeight()); }
        @Override public void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) { }
    }

    /**
     * Suppresses contents and background and draws only the scrollbar. The styled text comes from
     * drawRichTextFields.
     */
    private static final class RichTextMultiLineEditBox extends EditorMultilineField {
        private final int screenX;
        private final int screenY;
        private final int screenWidth;
        private final int screenHeight;
        private RichTextMultiLineEditBox(Font font, int x, int y, int width, int height, net.minecraft.network.chat.Component message, net.minecraft.network.chat.Component placeholder) { super(font, x, y, width, height, message, placeholder); this.screenX = x; this.screenY = y; this.screenWidth = width; this.screenHeight = height; }
        @Override protected void renderFieldContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float tick) { }
        @Override public ScreenRectangle getRectangle() { return new ScreenRectangle(getX(), getY(), getWidth(), getHeight()); }
        protected void extractBackground(GuiGraphicsExtractor graphics) { }
        @Override protected void renderContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) { }
        protected void extractDecorations(GuiGraphicsExtractor graphics) { renderRichTextScrollBar(graphics); }
        private void renderRichTextScrollBar(GuiGraphicsExtractor graphics) {
            EditorMultilineScrollbar.draw(graphics, this);
        }
    }

    /**
     * A row accepts a point only inside its rectangle and within the list's vertical clip band, so
     * rows scrolled partly out of view are not clickable outside the list. The short constructor
     * leaves the band unbounded.
     */
    private record LoadRow(int x, int y, int width, int height, String path, int clipTop, int clipBottom) { LoadRow(int x,int y,int width,int height,String path){this(x,y,width,height,path,Integer.MIN_VALUE,Integer.MAX_VALUE);} boolean contains(double mx,double my){return my>=clipTop&&my<clipBottom&&inside(mx,my,x,y,width,height);} }
    /**
     * value is what handlers receive and ends with "/" for folders. A blank itemId means the row
     * has no item icon.
     */
    protected record ChoiceEntry(String value, String title, String subtitle, String itemId) {}
    private record ChoiceRow(int x, int y, int width, int height, ChoiceEntry entry, int clipTop, int clipBottom) { ChoiceRow(int x,int y,int width,int height,ChoiceEntry entry){this(x,y,width,height,entry,Integer.MIN_VALUE,Integer.MAX_VALUE);} boolean contains(double mx,double my){return my>=clipTop&&my<clipBottom&&inside(mx,my,x,y,width,height);} }

    protected final Button addChoice(int x, int y, int width, String label, Button.OnPress press) {
        // The width is at least the label width plus 22, capped at 96 for that minimum.
        var button = addButton(x, y, Math.max(width, Math.min(96, font.width(label) + 22)), label, press);
        // The role attaches to the StyledButton that addButton just appended as the last element.
        formStyles.put(styledButtons.get(styledButtons.size() - 1), new EditorFormStyle.State(EditorFormStyle.Role.CHOICE, false));
        return button;
    }
    protected final Button addPage(int x, int y, int width, String label, boolean selected, Button.OnPress press) {
        var button = addButton(x, y, width, label, press);
        formStyles.put(styledButtons.get(styledButtons.size() - 1), new EditorFormStyle.State(EditorFormStyle.Role.PAGE, selected));
        return button;
    }
    protected final Button addSelectionCheckbox(int x, int y, boolean selected, Button.OnPress press) {
        // The label passed to addButton is blank. The message is set afterwards to the select-all
        // text.
        var button = addButton(x, y, 24, "", press);
        button.setMessage(LorvifenGameEditorText.translatable("lorvifen_rpg_maker.editor.dialogue.select_all"));
        formStyles.put(styledButtons.get(styledButtons.size() - 1), new EditorFormStyle.State(EditorFormStyle.Role.CHECKBOX, selected));
        return button;
    }
    protected final Button addQuiet(int x, int y, int width, String label, Button.OnPress press) {
        var button = addButton(x, y, width, label, press);
        formStyles.put(styledButtons.get(styledButtons.size() - 1), new EditorFormStyle.State(EditorFormStyle.Role.QUIET, false));
        return button;
    }
    protected final void openDropdownChoice(String title, String context, String current, List<ChoiceEntry> entries, Consumer<String> handler) {
        // Before any button has been pressed there is no anchor, so the full picker opens instead
        // of an inline dropdown.
        if (choiceAnchor == null) { openChoice(title, context, current, entries, handler); return; }
        var options = entries.stream().map(entry -> new EditorInlineDropdown.Option(entry.value(), entry.title())).toList();
        // The dropdown is anchored to the last pressed button. After the handler runs, the screen
        // is rebuilt.
        EditorDropdownLayer.open(this, font, choiceAnchor, options, current, editorWidth(), editorHeight(), renderScale(), value -> {
            handler.accept(value); init();
        });
    }
    /**
     * Closes any open dropdown before the screen is removed.
     */
    @Override public void removed() { EditorDropdownLayer.close(this); super.removed(); }
}
