/*
 * Edits one remnant message draft kept as a Gson JsonObject in draftRoot, and exchanges it with
 * the server through an EditorJsonPipeline. The pipeline lists, loads and saves message files, and
 * loads a layout file from the shared "gui" folder to check it before use. Nearly every edit
 * follows the same cycle: syncFields() copies widget text into draftRoot, the draft is changed,
 * and init() clears and rebuilds every widget from it, recording an undo snapshot on the way.
 * Input handlers turn window coordinates into editor space with toEditorMouse, then offer the
 * event in turn to the dropdown layer, overlays, flyouts, label flows and finally the widgets.
 * Server replies arrive through the ServerJsonClientReceiver callbacks, which replace the draft or
 * the file lists and then rebuild.
 */
package net.lorvifen.gameeditor.client;

import net.lorvifen.gameeditor.client.compat.DrmTextColor;
import net.lorvifen.gameeditor.client.compat.DrmInput;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.tree.CommandNode;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.LorvifenPlatform;
import net.lorvifen.gameeditor.RemnantMsgNetwork;
import net.lorvifen.gameeditor.api.client.DrmCustomBackgroundScreen;
import net.lorvifen.gameeditor.api.client.EditorFlyoutUi;
import net.lorvifen.gameeditor.api.client.EditorHoverTextController;
import net.lorvifen.gameeditor.api.client.EditorJsonViewer;
import net.lorvifen.gameeditor.api.client.EditorLabelList;
import net.lorvifen.gameeditor.api.client.EditorLabelUi;
import net.lorvifen.gameeditor.api.client.EditorMultilineScrollbar;
import net.lorvifen.gameeditor.api.client.LorvifenRpgMakerClientApi;
import net.lorvifen.gameeditor.api.client.QuestCompatClientService;
import net.lorvifen.gameeditor.api.client.ServerJsonClientReceiver;
import net.lorvifen.gameeditor.dialogue.DialogueConditionPanel;
import net.lorvifen.gameeditor.dialogue.DialogueDocument;
import net.lorvifen.gameeditor.layout.EditorControlStyle;
import net.lorvifen.gameeditor.layout.EditorViewport;
import net.lorvifen.gameeditor.layout.LabelFlowLayout;
import net.lorvifen.gameeditor.remnant.RemnantMsgActionPanel;
import net.lorvifen.gameeditor.remnant.RemnantMsgConditionPanel;
import net.lorvifen.gameeditor.remnant.RemnantMsgDefinition;
import net.lorvifen.gameeditor.remnant.RemnantMsgDocumentService;
import net.lorvifen.gameeditor.remnant.RemnantMsgEditorController;
import net.lorvifen.gameeditor.remnant.RemnantMsgJsonMapper;
import net.lorvifen.gameeditor.remnant.RemnantMsgStorageAdapter;
import net.lorvifen.gameeditor.text.TextBoxAlignment;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.lorvifen.gameeditor.client.compat.EditBox;
import net.lorvifen.gameeditor.client.compat.MultiLineEditBox;
import net.minecraft.client.gui.components.MultilineTextField;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.Whence;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/**
 * Editor screen for one remnant message. The draft lives in draftRoot as JSON, and most changes
 * call init() to rebuild every widget from it. There are four pages: message, use_conditions,
 * message_conditions and message_actions.
 *
 * Editor screen for remnant messages. Among other things it provides the select
 * flyout (value lists, search, titles and row layout) and the command preview
 * popup that suggests and applies command completions while typing.
 *
 * Editor screen for remnant message JSON drafts. It keeps one draft in memory and exchanges files
 * and listings with the server through the JSON pipeline. It also picks a GUI layout from the
 * shared "gui" folder.
 *
 * Editor for a Remnant Message JSON document. Rule lists are edited in place inside draftRoot, and
 * init() rebuilds the widgets after each change.
 */
public final class RemnantMsgEditorScreen extends DrmCustomBackgroundScreen implements ServerJsonClientReceiver {
    /**
     * Column geometry in editor-space pixels, built by remnantLayout(). That method always gives
     * the right column zero width, so mainW runs from the end of the left column to 24 px short of
     * the editor's right edge.
     */
    private record RemnantLayout(int top, int bottom, int leftX, int leftW, int mainX, int mainW, int rightX,
            int rightW) {}

    /**
     * Position record for one text box. It is mutable because the nativeControl callback in
     * prepareCompleteRemnant rewrites x, y and height when the label flow moves the box. Backdrops
     * and the command preview read these stored coordinates, not the box's own fields.
     */
    private static final class FieldStyle {
        EditBox box; int x; int y; int width; int height;
        private FieldStyle(EditBox box, int x, int y, int width, int height) { this.box = box; this.x = x; this.y = y; this.width = width; this.height = height; }
        EditBox box() { return box; }
        int x() { return x; }
        int y() { return y; }
        int width() { return width; }
        int height() { return height; }
    }

    /**
     * Rectangle in editor space used for flyouts, the style menu and its buttons. Hits are
     * inclusive on all four edges because contains delegates to inside().
     */
    private record BlueprintRect(int x, int y, int width, int height) {
        boolean contains(
                double mouseX,
                double mouseY) {
            return inside(
                    mouseX,
                    mouseY,
                    x,
                    y,
                    width,
                    height
            );
        }
    }

    /**
     * One quest entry for the quest picker, built from objects read by reflection. Null id or
     * title becomes an empty string, so sorting and display never have to check for null.
     */
    private static final class FtbQuestEntry {
        final String id;
        final String title;

        FtbQuestEntry(String id, String title) {
            this.id = id == null ? "" : id;
            this.title = title == null ? "" : title;
        }
    }

    /**
     * Maps each StyledButton to its form role and selected flag. addChoice, addPage and
     * addRuleSelectionCheck fill it; init clears it. Buttons with no entry are drawn with the
     * ACTION role.
     */
    private final EditorFormStyle.Roles<StyledButton> formStyles = new EditorFormStyle.Roles<>();
    /**
     * Reflective handles into MultiLineEditBox, taken as the first field whose type matches. The
     * box helpers read the text field and the first double field through them. Either handle can
     * be null, and then multilineTextField returns null and multilineScrollAmount returns 0.
     */
    private static final Field MULTILINE_TEXT_FIELD = findFieldByType(MultiLineEditBox.class, MultilineTextField.class);
    private static final Field MULTILINE_SCROLL_AMOUNT = findFieldByType(MultiLineEditBox.class, double.class);

    // Returns the first field (searching up the hierarchy) whose type matches, made accessible.
    private static Field findFieldByType(Class<?> type, Class<?> fieldType) {
        // Walks from the given class up through its superclasses and checks each class's own
        // declared fields, including private ones. The first field whose type equals or extends
        // fieldType is returned. If making that field accessible throws, the search stops and
        // returns null instead of trying later fields.
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            for (Field field : current.getDeclaredFields()) {
                if (field.getType() == fieldType || fieldType.isAssignableFrom(field.getType())) {
                    try {
                        field.setAccessible(true);
                        return field;
                    } catch (RuntimeException ignored) {
                        return null;
                    }
                }
            }
        }
        return null;
    }
    /**
     * Pretty-printing Gson, used to serialize undo snapshots and the default GUI layout built in
     * code.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String PAGE_MESSAGE = "message";
    private static final String PAGE_USE_CONDITIONS = "use_conditions";
    private static final String PAGE_MESSAGE_CONDITIONS = "message_conditions";
    private static final String PAGE_MESSAGE_ACTIONS = "message_actions";
    /**
     * Trigger ids offered by the message trigger dropdown on the actions page. triggerLabel
     * translates each one and falls back to the id itself.
     */
    private static final String[] VIEW_TRIGGERS = {"every_view", "once_per_player"};
    private static final String DEFAULT_REMNANT_MSG_FILE = "sample_message.json";
    private static final String DEFAULT_REMNANT_GUI_FILE = "default_remnant_msg_gui.json";
    /**
     * A whole-word run of 8 to 16 hex digits. cleanFtbQuestId takes the first such run in a string
     * and pads it to 16 digits.
     */
    private static final Pattern FTB_HEX_ID_PATTERN = Pattern.compile("\\b[0-9A-Fa-f]{8,16}\\b");
    /**
     * Cap on quest matches collected by filteredSelectValues while a search query is active, so a
     * large quest list does not fill the flyout.
     */
    private static final int FTB_SEARCH_RESULT_LIMIT = 160;
    /**
     * Upper bound on select flyout rows shown at once. addSelectFlyoutWidgets and
     * selectVisibleRows also lower it when the flyout is short.
     */
    private static final int SELECT_VISIBLE_ROWS = 6;
    /**
     * Vertical pitch of edit list rows. The rows themselves are 24 px tall, leaving a 4 px gap
     * between them.
     */
    private static final int EDIT_LIST_ROW_HEIGHT = 28;

    /**
     * Passed on to EditorSelectScreen when the Editors button leaves this screen.
     */
    private final int entityId;
    /**
     * Built with serverOnly(this), so every list, load and save reply comes back through the
     * receive* callbacks on this screen.
     */
    private final EditorJsonPipeline jsonPipeline;
    /**
     * Private copy of the dialogue document (empty when none was given). It is only passed on to
     * EditorSelectScreen.
     */
    private final DialogueDocument document;
    /**
     * Remnant message file paths from the latest "remnant_msg" listing, in the order the server
     * sent them. selectedFile and loadView index into this list.
     */
    private final List<String> files = new ArrayList<>();
 /**
  * Layout file paths from the latest "gui" listing, sorted case-insensitively when they arrive.
  * selectedGuiFile indexes into it.
  */
 private final List<String> guiFiles = new ArrayList<>();
    private final EditorTextAlignmentControl textAlignmentControl = new EditorTextAlignmentControl();
    private final EditorHoverTextController hoverText = new EditorHoverTextController();
    /**
     * Widgets made by addButton, addSwitch and addBox during the current init. These lists drive
     * custom drawing, click handling and label flow registration.
     */
    private final List<StyledButton> styledButtons = new ArrayList<>();
    private final List<FieldStyle> fieldStyles = new ArrayList<>();
    /**
     * Copies of the widget lists taken when a load, save-as or GUI overlay opens.
     * renderObscuredControls uses them to keep drawing the page behind the overlay after
     * clearWidgets has removed the real widgets.
     */
    private final List<StyledButton> obscuredStyledButtons = new ArrayList<>();
    private final List<FieldStyle> obscuredFieldStyles = new ArrayList<>();
    private boolean obscuredMessageBoxVisible;
    private MultiLineEditBox obscuredMessageBox;
    /**
     * Label flows that lay out captions and clip widgets: baseLabels for the page, popupLabels for
     * overlays and the select flyout, and styleLabels for the text style menu. activeLabels is
     * switched while drawing so captions and clipping go to the right flow.
     */
    private final EditorOwnerTextFlow baseLabels = new EditorOwnerTextFlow();
    private final EditorOwnerTextFlow popupLabels = new EditorOwnerTextFlow();
    private final EditorOwnerTextFlow styleLabels = new EditorOwnerTextFlow();
    private EditorOwnerTextFlow activeLabels = baseLabels;
    /**
     * One EditorLabelList per page id, so each page keeps its own list scroll and state.
     * prepareCompleteRemnant swaps completeEdit to the current page's entry.
     */
    private final Map<String, EditorLabelList> completeEditPages = new LinkedHashMap<>();
    private EditorLabelList completeEdit = new EditorLabelList();
    private final EditorLabelList completeLoad = new EditorLabelList();
    private final EditorLabelList completeGui = new EditorLabelList();
    private final EditorLabelList completeSelect = new EditorLabelList();
    private final EditorLabelList completeCommand = new EditorLabelList();
    /**
     * Widgets owned by popupLabels, compared by identity. Rendering and click routing use
     * membership to decide which flow clips a widget and which widgets may take input while a
     * flyout is open.
     */
    private final Set<Object> popupNativeKeys = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Identity token that places the text alignment button in baseLabels, and that clicks are
     * checked against.
     */
    private final Object alignmentKey = new Object();
    /**
     * completeCaptionSequence gives every caption drawn in a frame a unique key and is reset in
     * renderScreen. The mouse fields keep the frame's mouse position for list draws made inside
     * content callbacks.
     */
    private int completeCaptionSequence, completeMouseX, completeMouseY;
    /**
     * Row index the edit list should scroll into view on its next draw; -1 means none.
     * drawCompleteEditList consumes it and resets it.
     */
    private int completeEditReveal = -1;
    /**
     * False until styleLabels has been reset and given its region for the menu that is open now.
     * This keeps the reset to once per opening rather than once per frame.
     */
    private boolean completeStyleReady;
    /**
     * Bounds of the message box as placed by baseLabels. The nativeControl callback updates it,
     * and mouseScrolled checks it to send the wheel to the box.
     */
    private EditorOwnerFormFlow.Rect messageRect;
    /**
     * Hit rows rebuilt while drawing. Each maps a screen rectangle to an index into the source
     * list or array.
     */
    private final List<HitRow> editRows = new ArrayList<>();
 private final List<HitRow> loadRows = new ArrayList<>();
 private final List<HitRow> guiFindRows = new ArrayList<>();
 private final List<SelectRow> selectRows = new ArrayList<>();
    /**
     * Text boxes by key, for the current build only. rawFieldOr reads them, and syncFields writes
     * back only the keys present here.
     */
    private final Map<String, EditBox> boxes = new LinkedHashMap<>();
 /**
  * The draft being edited. It starts from defaults and is replaced when a server load arrives, on
  * undo and redo, and on create or reset.
  */
 private JsonObject draftRoot = RemnantMsgDefinition.defaults("sample_message");
 private MultiLineEditBox messageBox; private EditBox saveAsBox, loadSearchBox, guiFindSearchBox, selectSearchBox, commandInputBox;
    private final ClientCommandCompletion commandCompletion = new ClientCommandCompletion();
    /**
     * True while the first message load is still pending. Message page widgets are not built and
     * saveTo refuses to save until it clears.
     */
    private boolean awaitingInitialMessage;
    /**
     * File that Save writes to. It changes only when a load reply arrives, on Save As, or on
     * Create New.
     */
    private String loadedFile = "sample_message.json";
 private String page = "message";
 private String status = "";
 /**
  * Key of the open select flyout, such as "condition.quest"; blank means no flyout is open. Many
  * handlers branch on this.
  */
 private String selectFlyoutKey = "";
 private String selectFlyoutSearch = "";
 private QuestCompatClientService.SearchMode ftbQuestSearchMode = QuestCompatClientService.SearchMode.NAME;
 private boolean loadOpen;
 private String loadSearch = "";
 private int loadScroll;
 private boolean loadScrollbarDragging;
 private int loadScrollbarGrabOffsetY;
 private boolean guiFindOpen;
 private String guiFindSearch = "";
 private int guiFindScroll;
 private boolean guiFindScrollbarDragging;
 private int guiFindScrollbarGrabOffsetY;
 /**
  * Index into guiFiles of the highlighted layout row.
  */
 private int selectedGuiFile;
 /**
  * Layout path that is being loaded for checking. Replies for any other path are ignored, and it
  * is cleared once the check finishes or fails.
  */
 private String requestedGuiPath = "";
 /**
  * Each default-file check runs only once per screen, so the relisting it triggers cannot loop
  * back into another save.
  */
 private boolean saveAsOpen; private boolean remnantMsgDefaultChecked, remnantGuiDefaultChecked;
    private int selectedFile;
 /**
  * Checked rows of the three rule arrays, held as the JSON elements themselves in an identity set.
  * Equal-looking rules are therefore checked one by one, and ensureModernSchema has to carry the
  * marks over when normalization replaces the elements.
  */
 private final Set<JsonElement> checkedRules = Collections.newSetFromMap(new IdentityHashMap<>()); private int selectedUseCondition, selectedMessageCondition, selectedMessageAction, useConditionScroll, messageConditionScroll, messageActionScroll;
 /**
  * Scrollbar geometry built by rebuildEditRows, and null on pages without an edit list.
  * updateEditListScrollFromMouse reads it while the bar is dragged.
  */
 private EditorListScrollbar.Geometry editListScrollbar;
 private boolean editListScrollbarDragging;
 private int editListScrollbarGrabOffsetY;
    private int selectFlyoutX, selectFlyoutY, selectFlyoutWidth, selectFlyoutScroll;
 private int commandPreviewSelectedIndex;
 /**
  * True when the preview only shows usage hints. Enter, Tab and clicks then do not write the hint
  * into the command box.
  */
 private boolean commandPreviewGuideOnly; private BlueprintRect selectFlyoutRect, commandPreviewRect, textStyleRect, textStylePaletteRect, textStyleBoldRect, textStyleItalicRect, textStyleUnderlineRect, textStyleStrikeRect, textStyleApplyRect, textStyleClearRect, textStyleCloseRect;
 /**
  * Quest entries gathered once by reflection and reused for every later lookup and search.
  */
 private FtbQuestEntry[] ftbQuestCache;
 private final List<String> commandPreviewSuggestions = new ArrayList<>();
 private String commandPreviewQuery;
    /**
     * Text style menu state: the half-open character range [start, end) captured when the menu
     * opened, the RGB and flag draft, and whether Clear was pressed so the next Apply removes
     * styles.
     */
    private int textStyleStart = -1, textStyleEnd = -1, textStyleR = 255, textStyleG = 255, textStyleB = 255; private boolean textStyleBold, textStyleItalic, textStyleUnderline, textStyleStrike, textStyleClearPending;
 private boolean draggingMessageTextSelection;
    /**
     * Holds draft snapshots as JSON strings. init records one on every rebuild, and the history is
     * reset after each load.
     */
    private final EditorUndoHistory undoHistory = new EditorUndoHistory(80);
 /**
  * Set while restoreUndoSnapshot runs, so the init it triggers does not record the restored state
  * as a new step.
  */
 private boolean restoringUndoSnapshot;

    /**
     * Public entry point. It always starts loading the default sample message.
     */
    public RemnantMsgEditorScreen(int entityId, DialogueDocument document) { this(entityId, document, true); }

    /**
     * Asks for both file listings at once. When loadDefaultJson is set, it also asks for
     * loadedFile's content and marks the message as pending. The undo history then starts from the
     * placeholder defaults.
     */
    RemnantMsgEditorScreen(int entityId, DialogueDocument document, boolean loadDefaultJson) {
        super(LorvifenGameEditorText.translatable("lorvifen.editor.name.remnant_msg")); this.entityId = entityId; this.jsonPipeline = EditorJsonPipeline.serverOnly(this); this.document = document == null ? DialogueDocument.empty() : document.copy();
        jsonPipeline.requestList("remnant_msg"); jsonPipeline.requestList("gui");
        if (loadDefaultJson) { awaitingInitialMessage = true; jsonPipeline.requestLoad("remnant_msg", loadedFile); }
        undoHistory.reset(currentUndoSnapshot());
    }

    /**
     * Tells EditorNavigation that this screen is now showing.
     */
    @Override public void added() { super.added(); EditorNavigation.arrived(this); }

    /**
     * Loads a remembered message file into an editor opened without one. The message fields wait
     * for it as they do for the first message. Returns the load's request id.
     */
    long beginMessageLoad(String path) {
        // A null or blank path keeps the current loadedFile. The returned id is the one the
        // pipeline assigned to the request, and init hides the message fields until the reply
        // arrives.
        awaitingInitialMessage = true;
        loadedFile = ensureJson(path == null || path.isBlank() ? loadedFile : path);
        long requestId = jsonPipeline.requestLoad("remnant_msg", loadedFile);
        init();
        return requestId;
    }

    @Override
    protected void init() {
        // Every rebuild is an undo point, so the draft is recorded before any widget changes.
        // Restores skip this so they are not recorded twice.
        if (!restoringUndoSnapshot) undoHistory.record(currentUndoSnapshot());
        boolean blockingRebuild = guiFindOpen || loadOpen || saveAsOpen;
        // Captures the page widgets only on the first rebuild after an overlay opens. Rebuilds
        // while the overlay stays open keep that first copy, and closing the overlay releases it.
        if (blockingRebuild && obscuredStyledButtons.isEmpty() && obscuredFieldStyles.isEmpty()) {
            obscuredStyledButtons.addAll(styledButtons); obscuredFieldStyles.addAll(fieldStyles); obscuredMessageBoxVisible = PAGE_MESSAGE.equals(page) && messageBox != null; obscuredMessageBox = messageBox;
        } else if (!blockingRebuild) { obscuredStyledButtons.clear(); obscuredFieldStyles.clear(); obscuredMessageBoxVisible = false; obscuredMessageBox = null; }
        // Clears every widget list, hit list and popup reference before rebuilding.
        // ensureModernSchema then normalizes draftRoot and reapplies the checked marks, so new
        // widgets read a normalized draft.
        clearWidgets(); styledButtons.clear(); formStyles.clear(); fieldStyles.clear(); textAlignmentControl.reset(); editRows.clear(); editListScrollbar = null; loadRows.clear(); guiFindRows.clear(); selectRows.clear(); boxes.clear(); commandCompletion.cancel(); commandPreviewSuggestions.clear(); commandPreviewQuery = null; commandPreviewRect = null; selectFlyoutRect = null; selectSearchBox = loadSearchBox = guiFindSearchBox = null; commandInputBox = null; ensureModernSchema();
        // The text style menu and the selection drag only make sense on the message page, so
        // leaving that page closes them.
        if (!PAGE_MESSAGE.equals(page)) { closeTextStyleMenu(); draggingMessageTextSelection = false; }
        // Overlays shut out the rest of the screen: only the overlay's own widgets are built. GUI
        // find is checked first, then load, then save-as.
        if (guiFindOpen) { addGuiFindOverlayWidgets(); prepareCompleteRemnant(); return; }
        if (loadOpen) { addLoadOverlayWidgets(); prepareCompleteRemnant(); return; }
        if (saveAsOpen) { addSaveAsOverlayWidgets(); prepareCompleteRemnant(); return; }
        // The page content is chosen by page id; any id other than the three rule pages builds the
        // message page.
        addTopbarWidgets(); addPageButtons(); RemnantLayout layout = remnantLayout();
        switch (page) {
            case PAGE_USE_CONDITIONS -> addConditionWidgets(layout, true);
            case PAGE_MESSAGE_CONDITIONS -> addConditionWidgets(layout, false);
            case PAGE_MESSAGE_ACTIONS -> addActionWidgets(layout);
            default -> addMessageWidgets(layout);
        }
        // The flyout's widgets are added last so they come after the page widgets in children(),
        // and prepareCompleteRemnant can give them to popupLabels.
        if (!selectFlyoutKey.isBlank()) addSelectFlyoutWidgets();
        // Must run after every widget is added, because it registers each one with a label flow
        // and records which ones belong to the popup.
        prepareCompleteRemnant();
    }

    /**
     * Closes any open dropdown and cancels an async command completion, so no late result comes
     * back to a screen that has gone.
     */
    @Override public void removed() { EditorDropdownLayer.close(this); commandCompletion.cancel(); super.removed(); }

    @Override public List<? extends GuiEventListener> children() { return super.children(); }

    @Override public void render(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) { renderScaled(graphics, mouseX, mouseY, partialTick); }

    /**
     * An open dropdown gets the first chance at every click, ahead of all editor routing.
     */
    @Override public boolean mouseClicked(double mouseX, double mouseY, int button) { if (EditorDropdownLayer.click(this, mouseX, mouseY, button)) return true; return handleMouseClicked(mouseX, mouseY, button); }

    @Override public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double delta) {
        // Wheel routing checks one layer at a time, from the dropdown and alignment flyout down to
        // the page. Once the style menu, an overlay or a select flyout is open, the wheel is
        // consumed even if nothing scrolls.
        if (EditorDropdownLayer.wheel(this, delta)) return true; double x = toEditorMouse(mouseX), y = toEditorMouse(mouseY);
        if (textAlignmentControl.wheelFlyout(x, y, delta)) return true;
        if (textStyleRect != null) { styleLabels.wheel(x, y, delta); return true; }
        if (GuiComponentLabelViewport.wheel(this, mouseX, mouseY, delta)) return true;
        if (guiFindOpen) { completeGui.wheel(x, y, delta); return true; }
        if (loadOpen) { completeLoad.wheel(x, y, delta); return true; }
        if (saveAsOpen) return true;
        // Inside the flyout's list the wheel scrolls the options. Anywhere else it scrolls the
        // popup flow, and it never reaches the page below.
        if (!selectFlyoutKey.isBlank()) { if (popupLabels.allows("select-list", x, y) && completeSelect.wheel(x, y, delta)) return true; popupLabels.wheel(x, y, delta); return true; }
        if (commandPreviewRect != null && commandPreviewRect.contains(x, y)) { completeCommand.wheel(x, y, delta); return true; }
        // Scrolls the rule list only when the pointer is inside the region baseLabels exposes for
        // it.
        if (hasEditableListPage() && baseLabels.allows("edit-list", x, y) && completeEdit.wheel(x, y, delta)) return true;
        // The message box is scrolled through scrollCompleteMessage, which calls its mouseScrolled
        // by reflection. Whatever that returns becomes the result here.
        if (messageBox != null && messageRect != null && messageRect.contains(x, y) && baseLabels.allows(messageBox, x, y)) return scrollCompleteMessage(x, y, delta);
        return baseLabels.wheel(x, y, delta);
    }

    /**
     * Drags are offered in a fixed order: the message scrollbar, alignment flyout, label
     * viewports, label lists, label flows and dropdown come first. Custom scrollbars and the text
     * selection drag come after them.
     */
    @Override public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (messageBox != null && EditorMultilineScrollbar.dragged(messageBox, toEditorMouse(mouseX), toEditorMouse(mouseY), button)) return true;
        if (textAlignmentControl.dragFlyout(toEditorMouse(mouseX), toEditorMouse(mouseY), button)) return true;
        if (GuiComponentLabelViewport.dragged(this, mouseX, mouseY, button)) return true;
        double completeX = toEditorMouse(mouseX), completeY = toEditorMouse(mouseY);
        for (EditorLabelList list : List.of(completeLoad, completeGui, completeSelect, completeEdit, completeCommand)) if (list.mouseDragged(completeX, completeY, button)) return true;
        if (styleLabels.drag(completeX, completeY, button) || popupLabels.drag(completeX, completeY, button) || baseLabels.drag(completeX, completeY, button)) return true;
        if (EditorDropdownLayer.drag(this, mouseY)) return true;
        double editorMouseX = toEditorMouse(mouseX);
        double editorMouseY = toEditorMouse(mouseY);
        // While the alignment flyout is open, drags the flyout did not take are still consumed, so
        // nothing behind it moves.
        if (textAlignmentControl.isOpen()) return true;
        // Dragging across the palette updates the draft color live, the same way a click does.
        if (textStyleRect != null && button == 0 && updateTextStylePaletteFromMouse(editorMouseX, editorMouseY)) return true;
        if (loadScrollbarDragging && button == 0) { updateLoadScrollFromMouse(editorMouseY); return true; }
        if (guiFindScrollbarDragging && button == 0) { updateGuiFindScrollFromMouse(editorMouseY); return true; }
        if (editListScrollbarDragging && button == 0) { updateEditListScrollFromMouse(editorMouseY); return true; }
        if (draggingMessageTextSelection && messageBox != null) {
            // The drag deltas are divided by the render scale too, so the box sees movement in the
            // same editor space as its position.
            boolean handled = invokeMouseDragged(messageBox, editorMouseX, editorMouseY, button, dragX / renderScale(), dragY / renderScale());
            // Dragging can change the selection but not the text. Syncing keeps draftRoot equal to
            // the box either way.
            syncMessageBoxText();
            return handled || isFocusedWidget(messageBox);
        }
        return false;
    }

    @Override public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (messageBox != null && EditorMultilineScrollbar.released(messageBox, button)) return true;
        if (textAlignmentControl.releaseFlyout(button)) return true;
        // Uses non-short-circuit | so every viewport and flow receives the release and ends its
        // own drag, even when an earlier one already reported one.
        boolean completeUsed = GuiComponentLabelViewport.released(this, button) | styleLabels.release(button) | popupLabels.release(button) | baseLabels.release(button);
        for (EditorLabelList list : List.of(completeLoad, completeGui, completeSelect, completeEdit, completeCommand)) completeUsed |= list.mouseReleased(button);
        if (completeUsed) return true;
        if (EditorDropdownLayer.release(this)) return true;
        double editorMouseX = toEditorMouse(mouseX);
        double editorMouseY = toEditorMouse(mouseY);
        if (textAlignmentControl.isOpen()) return true;
        if (loadScrollbarDragging && button == 0) { loadScrollbarDragging = false; return true; }
        if (guiFindScrollbarDragging && button == 0) { guiFindScrollbarDragging = false; return true; }
        // The grab offset is reset with the drag flag, so the next drag starts without an offset
        // left from this one.
        if (editListScrollbarDragging && button == 0) { editListScrollbarDragging = false; editListScrollbarGrabOffsetY = 0; return true; }
        if (draggingMessageTextSelection && messageBox != null) {
            draggingMessageTextSelection = false;
            syncMessageBoxText();
            return invokeMouseReleased(messageBox, editorMouseX, editorMouseY, button) || isFocusedWidget(messageBox);
        }
        // Clears the selection drag flag even when no handler claimed the release, so a drag can
        // never stay active.
        draggingMessageTextSelection = false;
        return false;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // The list copy and paste shortcut only applies when no overlay, flyout, style menu or
        // alignment flyout is open.
        if (!loadOpen && !guiFindOpen && !saveAsOpen && selectFlyoutKey.isBlank() && textStyleRect == null
                && !textAlignmentControl.isOpen() && handleListClipboard(keyCode, modifiers)) {
            return true;
        }
        if (EditorDropdownLayer.key(this, keyCode)) {
            return true;
        }
        // While the alignment flyout is open it takes every key. Escape closes it, and all other
        // keys are dropped.
        if (textAlignmentControl.isOpen()) {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                textAlignmentControl.close();
            }
            return true;
        }
        // In the GUI finder only Escape is special. Any key a widget handles re-reads the search
        // text and returns to the top of the filtered list.
        if (guiFindOpen) {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                closeGuiFind();
                return true;
            }
            boolean handled = super.keyPressed(keyCode, scanCode, modifiers);
            if (handled) {
                guiFindSearch = rawFieldOr("guiFindSearch", guiFindSearch);
                guiFindScroll = 0;
            }
            return handled;
        }
        // Undo, redo and save shortcuts run before the widgets see the key. The save shortcut
        // calls save(), which writes to loadedFile.
        if (EditorShortcutController.undo(this, keyCode, modifiers, this::undoEditorChange)) return true;
        if (EditorShortcutController.redo(this, keyCode, modifiers, this::redoEditorChange)) return true;
        if (EditorShortcutController.save(this, keyCode, modifiers, this::save)) return true;
        // Escape closes the innermost layer first: the select flyout, then the load or save-as
        // overlay. Otherwise it falls through to the widgets.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            if (!selectFlyoutKey.isBlank()) {
                closeSelectFlyout();
                init();
                return true;
            }
            if (loadOpen || saveAsOpen) {
                loadOpen = false;
                saveAsOpen = false;
                init();
                return true;
            }
        }
        // Arrow, Enter and Tab keys for the command preview are handled before the widgets, so
        // they never reach the command box.
        if (handleCommandPreviewKey(keyCode)) return true;
        // The quest picker filters only on Enter, not on every key, because refreshSelectSearch
        // skips quest keys.
        if ((keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER)
                && isFtbQuestSelectKey(selectFlyoutKey) && selectSearchBox != null && isFocusedWidget(selectSearchBox)) {
            commitSelectSearch();
            return true;
        }
        // After a widget handles the key, the message text, search fields, select filter and
        // command preview are all refreshed, since any of them may have changed.
        boolean handled = super.keyPressed(keyCode, scanCode, modifiers);
        if (handled && messageBox != null) syncMessageBoxText();
        if (handled) {
            if (loadOpen) {
                loadSearch = rawFieldOr("loadSearch", loadSearch);
                loadScroll = 0;
            }
            if (guiFindOpen) {
                guiFindSearch = rawFieldOr("guiFindSearch", guiFindSearch);
                guiFindScroll = 0;
            }
            refreshSelectSearch();
            refreshCommandPreviewSuggestions();
        }
        return handled;
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (EditorDropdownLayer.character(this)) return true;
        if (textAlignmentControl.isOpen()) return true;
        // Offers the character to the focused widget first and to the others after. Any child that
        // accepts it ends the search.
        boolean handled = invokeCharTypedForChildren(codePoint, modifiers);
        if (handled && messageBox != null) syncMessageBoxText();
        if (handled) {
            if (loadOpen) {
                loadSearch = rawFieldOr("loadSearch", loadSearch);
                loadScroll = 0;
            }
            refreshSelectSearch();
            refreshCommandPreviewSuggestions();
        }
        return handled;
    }

    /**
     * Clicks are handled in editor space. Overlays and the select flyout come before the page, and
     * a left click is consumed even when nothing handles it.
     */
    private boolean handleMouseClicked(double mouseX, double mouseY, int button) {
        double editorMouseX = toEditorMouse(mouseX);
        double editorMouseY = toEditorMouse(mouseY);
        if (GuiComponentLabelViewport.clicked(this, mouseX, mouseY, button)) return true;
        if (textAlignmentControl.isOpen()) {
            return textAlignmentControl.clickFlyout(editorMouseX, editorMouseY, button);
        }
        // Overlay label lists and the flyout list get the click before their hit rows and widgets.
        if (guiFindOpen && completeGui.mouseClicked(editorMouseX, editorMouseY, button)) return true;
        if (loadOpen && completeLoad.mouseClicked(editorMouseX, editorMouseY, button)) return true;
        if (!selectFlyoutKey.isBlank() && (completeSelect.mouseClicked(editorMouseX, editorMouseY, button)
                || popupLabels.click(editorMouseX, editorMouseY, button))) {
            return true;
        }
        // baseLabels handles clicks on its own controls only when no popup is open, so a hidden
        // page control cannot react.
        if (selectFlyoutKey.isBlank() && !loadOpen && !guiFindOpen && !saveAsOpen
                && baseLabels.click(editorMouseX, editorMouseY, button)) {
            return true;
        }
        // In the GUI finder a left click on a row selects it by the row's source index into
        // guiFiles, not by its filtered position. Other clicks go to the overlay's widgets.
        if (guiFindOpen) {
            if (button == 0) {
                guiFindSearch = rawFieldOr("guiFindSearch", guiFindSearch);
                EditorJsonViewer.layout(editorWidth(), editorHeight());
                for (HitRow row : guiFindRows) {
                    if (row.contains(editorMouseX, editorMouseY)) {
                        selectedGuiFile = row.index();
                        init();
                        return true;
                    }
                }
            }
            return handleChildOrStyledClick(editorMouseX, editorMouseY, button);
        }
        // An open style menu takes every click after the GUI finder, including clicks outside it,
        // which close it.
        if (handleTextStyleMenuClick(editorMouseX, editorMouseY, button)) return true;
        // The load overlay works like the GUI finder: a left click on a row records its index into
        // files, and other clicks go to the overlay widgets.
        if (loadOpen) {
            if (button == 0) {
                loadSearch = rawFieldOr("loadSearch", loadSearch);
                EditorJsonViewer.layout(editorWidth(), editorHeight());
                HitRow selected = loadRows.stream().filter(row -> row.contains(editorMouseX, editorMouseY)).findFirst().orElse(null);
                if (selected != null) {
                    selectedFile = selected.index();
                    init();
                    return true;
                }
            }
            return handleChildOrStyledClick(editorMouseX, editorMouseY, button);
        }
        if (saveAsOpen) {
            return handleChildOrStyledClick(editorMouseX, editorMouseY, button);
        }
        // Clicking the alignment button opens its flyout and closes the style menu, so the two
        // menus are never open together.
        if (baseLabels.allows(alignmentKey, editorMouseX, editorMouseY)
                && textAlignmentControl.clickButton(
                editorMouseX, editorMouseY, button, editorWidth(), editorHeight())) {
            closeTextStyleMenu();
            return true;
        }
        // Right-clicking inside the message box opens the style menu, but only when the box has a
        // non-empty selection.
        if (button == 1 && baseLabels.allows(messageBox, editorMouseX, editorMouseY)
                && openMessageTextStyleMenu(editorMouseX, editorMouseY)) {
            return true;
        }
        // The selection drag takes both the raw and the editor-space coordinates.
        if (button == 0 && baseLabels.allows(messageBox, editorMouseX, editorMouseY)
                && beginMessageTextSelectionDrag(mouseX, mouseY, editorMouseX, editorMouseY)) {
            return true;
        }
        // With a select flyout open, a click on an option or outside the flyout is handled there.
        // Any other click goes to the flyout's own widgets and is always reported as handled, so
        // the page never sees it.
        if (!selectFlyoutKey.isBlank()) {
            if (handleSelectFlyoutClick(editorMouseX, editorMouseY, button)) {
                return true;
            }
            handleChildOrStyledClick(editorMouseX, editorMouseY, button);
            return true;
        }
        if (handleCommandPreviewClick(editorMouseX, editorMouseY, button)) return true;
        if (selectFlyoutKey.isBlank() && baseLabels.allows("edit-list", editorMouseX, editorMouseY)
                && completeEdit.mouseClicked(editorMouseX, editorMouseY, button)) {
            return true;
        }
        // The row index is a position in the current page's rule array. syncFields runs first, so
        // the open detail fields are saved before the selection moves.
        if (button == 0) {
            for (HitRow row : editRows) {
                if (selectFlyoutKey.isBlank() && baseLabels.allows("edit-list", editorMouseX, editorMouseY) && row.contains(editorMouseX, editorMouseY)) {
                    syncFields();
                    // The leftmost part of a row toggles its check mark; the rest selects it.
                    if (editorMouseX < row.x() + 24) {
                        JsonElement value = editingRules().get(row.index());
                        // add returns false when the element is already checked, and then the
                        // element is removed. One call toggles the mark.
                        if (!checkedRules.add(value)) {
                            checkedRules.remove(value);
                        }
                    } else {
                        selectEditRow(row.index());
                    }
                    init();
                    return true;
                }
            }
        }
        if (handleChildOrStyledClick(editorMouseX, editorMouseY, button)) {
            return true;
        }
        // Left clicks report handled even when nothing took them, so the screen never passes them
        // on. Other buttons report false.
        return button == 0;
    }

    private boolean handleChildOrStyledClick(double mouseX, double mouseY, int button) {
        // While a select flyout is open, only its own widgets take clicks.
        for (GuiEventListener listener : children()) {
            if (!selectFlyoutKey.isBlank() && !popupNativeKeys.contains(listener)) {
                continue;
            }
            if (nativeLabels(listener).allows(listener, mouseX, mouseY)
                    && invokeMouseClicked(listener, mouseX, mouseY, button)) {
                // A click handler may have run init() and replaced every widget, so focus and
                // reveal apply only when the listener is still a child.
                if (children().contains(listener)) {
                    invokeFocus(listener);
                    nativeLabels(listener).reveal(listener);
                }
                return true;
            }
        }
        // Styled buttons are checked last, as a fallback. The label flow may have moved a button,
        // and invokeStyledButtonAt hit-tests the stored coordinates.
        if (invokeStyledButtonAt(mouseX, mouseY, button)) {
            return true;
        }
        return false;
    }

    /**
     * All top bar buttons sit at y = 16. addButton therefore gives them a fixed 20 px height, and
     * prepareCompleteRemnant leaves any button above y = 50 out of the label flow.
     */
    private void addTopbarWidgets() {
        EditorNavigationButtons.add(this, this::addButton, this::syncFields);
        addButton(68, 16, 20, LorvifenGameEditorText.translate("lorvifen.hud_maker.button.editors"), button -> {
            // Copies pending field text into the draft before this screen is replaced. Nothing is
            // saved to the server here.
            syncFields();
            EditorGuiScaleGuard.openUnscaledScreen(new EditorSelectScreen(entityId, document));
        });
        addButton(94, 16, 20, LorvifenGameEditorText.translate("lorvifen.hud_maker.button.create_new"), button -> createNew());
        addButton(120, 16, 20, LorvifenGameEditorText.translate("lorvifen.hud_maker.button.load"), button -> openLoad());
        addButton(146, 16, 20, LorvifenGameEditorText.translate("lorvifen.hud_maker.button.save"), button -> save());
        addButton(172, 16, 20, LorvifenGameEditorText.translate("lorvifen.hud_maker.button.save_as"), button -> openSaveAs());
        addButton(198, 16, 20, LorvifenGameEditorText.translate("lorvifen.hud_maker.button.reset"), button -> resetDraft());
        addButton(228, 16, 86, LorvifenGameEditorText.translate("lorvifen.editor.ui.world_list_453e7b"), button -> RemnantMsgNetwork.requestWorldList());
        addButton(322, 16, 20, "?", button -> {
            syncFields();
            EditorGuiScaleGuard.openUnscaledScreen(new EditorShortcutHelpScreen(this));
        });
    }

    /**
     * Four page buttons stacked 28 px apart in the left column. Each is drawn with the PAGE role,
     * selected when its page is current.
     */
    private void addPageButtons() {
        RemnantLayout layout = remnantLayout();
        int x = layout.leftX() + 16;
        int y = layout.top() + 36;
        int w = layout.leftW() - 32;
        addPage(x, y, w, LorvifenGameEditorText.translate("lorvifen.editor.labels.message_68f414"), "message".equals(page),
                button -> switchPage("message"));
        addPage(x, y + 28, w, LorvifenGameEditorText.translate("lorvifen.editor.labels.interact_conditions_a40bbe"),
                "use_conditions".equals(page), button -> switchPage("use_conditions"));
        addPage(x, y + 56, w, LorvifenGameEditorText.translate("lorvifen.editor.labels.view_conditions_88a786"),
                "message_conditions".equals(page), button -> switchPage("message_conditions"));
        addPage(x, y + 84, w, LorvifenGameEditorText.translate("lorvifen.editor.labels.view_actions_982064"),
                "message_actions".equals(page), button -> switchPage("message_actions"));
    }

    /**
     * Works only on the three rule pages. Copy sends the checked rules, or the active one, under a
     * type tag: actions use "remnant.actions" and both condition lists use "drm.conditions". Any
     * other shortcut pastes clipboard entries onto the end of the current array.
     */
    private boolean handleListClipboard(int key, int modifiers) {
        if ("message".equals(page) || !EditorListClipboard.shortcut(this, key, modifiers)) return false;
        syncFields();
        // Works out which array and which active index belong to the current page; anything other
        // than an actions page or the use conditions page means the message conditions.
        boolean action = "message_actions".equals(page);
        boolean use = "use_conditions".equals(page);
        JsonArray values = array(action ? "messageActions" : use ? "useConditions" : "messageConditions");
        int active = action ? selectedMessageAction : use ? selectedUseCondition : selectedMessageCondition;
        String type = action ? "remnant.actions" : "drm.conditions";
        if (key == GLFW.GLFW_KEY_C) {
            EditorListClipboard.copy(type, EditorListClipboard.targets(values, checkedRules, active));
        } else {
            EditorListClipboard.append(values, EditorListClipboard.read(type), checkedRules);
            init();
        }
        return true;
    }

    /**
     * Builds the message page: an enabled switch, name and GUI boxes with a Find button, and the
     * multiline message editor with its alignment control. Nothing is built until the first load
     * arrives.
     */
    private void addMessageWidgets(RemnantLayout layout) {
        if (awaitingInitialMessage) return;
        int x = layout.mainX();
        int y = layout.top();
        int fieldX = x + 112;
        // The field column starts 112 px into the main column and is at least 140 px wide. For
        // mainW 716 it is 716 - 142 = 574.
        int fieldW = Math.max(140, layout.mainW() - 142);
        String enabledLabel = LorvifenGameEditorText.translate("lorvifen.editor.labels.enable_20063a");
        addSwitch(fieldX, y + 14, font.width(enabledLabel) + 44, enabledLabel, bool("enabled", true),
                button -> {
                    syncFields();
                    putBool("enabled", !bool("enabled", true));
                    init();
                });
        addBox("name", fieldX, y + 52, Math.min(280, fieldW), string("name", "Remnant Message"), 160);
        int findW = 24;
        // Leaves room for the 24 px Find button and an 8 px gap, within 72 to 360 px. For fieldW
        // 574 this gives min(360, 542) = 360.
        int guiFieldW = Math.min(360, Math.max(72, fieldW - findW - 8));
        addBox("gui", fieldX, y + 84, guiFieldW, string("gui", "default_remnant_msg_gui.json"), 160);
        addButton(fieldX + guiFieldW + 8, y + 84, findW,
                EditorControlStyle.findLabel(translated("screen.lorvifen_rpg_maker.remnant.picker.find", "Find")),
                button -> openGuiFind());
        int messageY = y + 138;
        // The box fills down to 30 px above the panel bottom and is at least 116 px tall. With top
        // 112 and bottom 516, messageY is 250 and the height is 236.
        int messageH = Math.max(116, layout.bottom() - messageY - 30);
        messageBox = new EditorMultilineField(font, fieldX, messageY,
                Math.max(120, fieldW), messageH, LorvifenGameEditorText.literal(LorvifenGameEditorText.translate("lorvifen.editor.labels.message_68f414")),
                LorvifenGameEditorText.literal(""));
        setMultilineMaxLength(messageBox, 4096);
        setMultilineValue(messageBox, string("message", ""));
        // On every change the listener first shifts the style spans for the edit, then stores the
        // new text. The spans stay in line with the characters they cover.
        setMultilineValueListener(messageBox, next -> {
            String before = string("message", "");
            String after = next == null ? "" : next;
            adjustMessageStylesForEdit(draftRoot, before, after);
            putString("message", after);
        });
        addRenderableWidget(messageBox);
        // Registers the alignment button so it sits just above the top-right corner of the message
        // box. Choosing an alignment writes it into draftRoot and rebuilds.
        textAlignmentControl.register(TextBoxAlignment.key("message"), translated(
                        "lorvifen.text_alignment.field.remnant_message",
                        LorvifenGameEditorText.translate("lorvifen.editor.labels.message_68f414")),
                TextBoxAlignment.from(draftRoot, TextBoxAlignment.key("message"),
                        TextBoxAlignment.LEFT),
                fieldX + fieldW - EditorTextAlignmentControl.buttonWidth(),
                messageY - EditorTextAlignmentControl.buttonHeight(), next -> {
                    TextBoxAlignment.put(draftRoot, TextBoxAlignment.key("message"), next);
                    status = translated("lorvifen.text_alignment.changed", "Text alignment updated.");
                    init();
                });
    }

    /**
     * Builds one rule page for either use conditions or message conditions. The layout has a
     * toolbar, a list of rules on the left, and detail fields for the selected rule on the right.
     */
    private void addConditionWidgets(RemnantLayout layout, boolean useConditions) {
        int x = layout.mainX(), y = layout.top();
        String enabledKey = useConditions ? "useConditionsEnabled" : "messageConditionsEnabled";
        String modeKey = useConditions ? "useConditionMode" : "messageConditionMode";
        String arrayKey = useConditions ? "useConditions" : "messageConditions";
        JsonArray conditions = array(arrayKey);
        clampSelections();
        // Pressing the switch negates the stored flag, with false as the default when it is
        // missing.
        addSwitch(x + 204, y + 42, 104, LorvifenGameEditorText.translate("lorvifen.editor.labels.enable_20063a"),
                bool(enabledKey, false), button -> {
                    syncFields();
                    putBool(enabledKey, !bool(enabledKey, false));
                    init();
                });
        // Opens an inline dropdown offering "and" and "or". The chosen id is written to this
        // page's mode key.
        addChoice(x + 316, y + 42, 100, modeLabel(string(modeKey, "and")), button -> {
            syncFields();
            EditorDropdownLayer.open(this, font, button,
                    Arrays.stream(new String[]{"and", "or"})
                            .map(id -> new EditorInlineDropdown.Option(id, modeLabel(id)))
                            .toList(),
                    string(modeKey, "and"), editorWidth(), editorHeight(), renderScale(),
                    id -> {
                putString(modeKey, id);
                        init();
                    });
        });
        // Reads the array again when pressed because the draft may have been normalized since the
        // page was built. The new condition becomes the selection and is scrolled into view.
        addButton(x + 16, y + 42, 64, LorvifenGameEditorText.translate("lorvifen.teleporter_editor.conditions.add"), button -> {
            syncFields();
            JsonArray liveConditions = array(arrayKey);
            liveConditions.add(defaultCondition());
            setConditionIndex(useConditions, liveConditions.size() - 1);
            ensureEditSelectionVisible(liveConditions.size(), liveConditions.size() - 1);
            status = "Condition added.";
            init();
        });
        // Deletes every checked condition, not just the selected one, then clamps the selection
        // and the list scroll.
        Button deleteRules = addButton(x + 88, y + 42, 64,
                LorvifenGameEditorText.translate("lorvifen_rpg_maker.editor.dialogue.delete_current"), button -> {
                    syncFields();
                    deleteSelectedCondition(useConditions);
                    init();
                });
        // The delete button is enabled only while at least one condition in this array is checked.
        deleteRules.active = conditions.asList().stream().anyMatch(checkedRules::contains);
        addRuleSelectionCheck(x + 16, y + 72, conditions);
        // Rebuilds the visible hit rows and the scrollbar geometry for the list.
        rebuildEditRows(layout, conditions.size());

        JsonObject selected = selectedCondition(useConditions);
        if (selected == null) return;
        // Detail fields start 290 px into the main column and are 110 to 360 px wide. With mainW
        // 716: 716 - 290 - 20 = 406, capped at 360.
        int fieldX = x + 204 + 86, fieldW = Math.min(360, Math.max(110, layout.mainW() - (fieldX - x) - 20));
        addConditionDetailWidgets(selected, fieldX, y + 90, fieldW, useConditions);
    }

    /**
     * Builds the actions page, which mirrors the condition pages but adds a trigger dropdown and
     * uses the single messageActions array.
     */
    private void addActionWidgets(RemnantLayout layout) {
        int x = layout.mainX();
        int y = layout.top();
        JsonArray actions = array("messageActions");
        clampSelections();
        addSwitch(x + 204, y + 42, 112, LorvifenGameEditorText.translate("lorvifen.editor.labels.enable_20063a"),
                bool("messageActionsEnabled", false), button -> {
            syncFields();
            putBool("messageActionsEnabled", !bool("messageActionsEnabled", false));
            init();
        });
        // Opens a dropdown with the ids in VIEW_TRIGGERS; the chosen one is stored as
        // messageTrigger.
        addChoice(x + 324, y + 42, 160, triggerLabel(), button -> {
            syncFields();
            EditorDropdownLayer.open(this, font, button,
                    Arrays.stream(VIEW_TRIGGERS).map(id -> new EditorInlineDropdown.Option(id, triggerLabel(id)))
                    .toList(), string("messageTrigger", "every_view"), editorWidth(), editorHeight(), renderScale(),
                    id -> {
                putString("messageTrigger", id);
                init();
            });
        });
        addButton(x + 16, y + 42, 64, LorvifenGameEditorText.translate("lorvifen.teleporter_editor.conditions.add"),
                button -> {
            syncFields();
            JsonArray liveActions = array("messageActions");
            liveActions.add(defaultAction());
            selectedMessageAction = liveActions.size() - 1;
            ensureEditSelectionVisible(liveActions.size(), selectedMessageAction);
            status = "Action added.";
            init();
        });
        Button deleteRules = addButton(x + 88, y + 42, 64,
                LorvifenGameEditorText.translate("lorvifen_rpg_maker.editor.dialogue.delete_current"), button -> {
            syncFields();
            JsonArray liveActions = array("messageActions");
            // Deleting does nothing on an empty array. Otherwise it removes the checked actions
            // and clamps the selection to the last index that remains.
            if (liveActions.size() > 0) {
                deleteCheckedRules(liveActions);
                selectedMessageAction = clamp(selectedMessageAction, 0, Math.max(0, liveActions.size() - 1));
                clampEditListScroll(liveActions.size());
                status = "Action deleted.";
            }
            init();
        });
        deleteRules.active = actions.asList().stream().anyMatch(checkedRules::contains);
        addRuleSelectionCheck(x + 16, y + 72, actions);
        rebuildEditRows(layout, actions.size());
        JsonObject selected = selectedAction();
        if (selected == null) {
            return;
        }
        int detailX = x + 204;
        int fieldX = detailX + 86;
        int fieldW = Math.min(360, Math.max(110, layout.mainW() - (fieldX - x) - 20));
        addActionDetailWidgets(selected, fieldX, y + 90, fieldW);
    }

    /**
     * The type and op selectors always come first. The rows below them depend on the condition
     * type, starting at rowY, 64 px lower.
     */
    private void addConditionDetailWidgets(JsonObject selected, int fieldX, int y, int fieldW, boolean useConditions) {
        String type = conditionType(selected);
        addSelectButton("condition.type", fieldX, y, Math.min(180, fieldW),
                LorvifenGameEditorText.translate("screen.lorvifen.condition_editor.type"), type);
        addSelectButton("condition.op", fieldX, y + 32, Math.min(180, fieldW),
                LorvifenGameEditorText.translate("lorvifen.editor.ui.op_1e5c03"), conditionOp(selected));
        int rowY = y + 64;
        // Stored-data conditions get a scope selector and a key box. A value type selector and a
        // value box are added only when needsValue says the chosen op needs a value.
        if ("cnpc_stored_data".equals(type)) {
            addSelectButton("condition.scope", fieldX, rowY, Math.min(180, fieldW),
                    translated("screen.lorvifen.condition.scope", "Scope"),
                    DialogueConditionPanel.normalizeScope(string(selected, "scope", "player")));
            addBox("condition.key", fieldX, rowY + 32, fieldW, string(selected, "key", ""), 256);
            if (DialogueConditionPanel.needsValue(type, conditionOp(selected))) {
                addSelectButton("condition.valueType", fieldX, rowY + 64, Math.min(180, fieldW),
                        translated("screen.lorvifen.condition.value_type", "Value Type"),
                        DialogueConditionPanel.normalizeValueType(string(selected, "valueType", "auto")));
                addBox("condition.value", fieldX, rowY + 96, fieldW, string(selected, "value", ""), 256);
            }
            return;
        }
        switch (type) {
            case "item" -> {
                // Leaves 76 px to the right for the 68 px picker and its 8 px gap, and keeps the
                // box at least 80 px wide.
                int boxW = Math.max(80, fieldW - 76);
                addBox("condition.key", fieldX, rowY, boxW, string(selected, "key", defaultConditionKey(selected)),
                        160);
                addPickerButton("condition.key", fieldX + boxW + 8, rowY, 68,
                        EditorControlStyle.findLabel(LorvifenGameEditorText.translate("screen.lorvifen_rpg_maker.remnant.picker.select")));
                addBox("condition.value", fieldX, rowY + 32, fieldW,
                        string(selected, "value", defaultConditionValue(selected)), 96);
            }
            case "tag" -> {
                addBox("condition.key", fieldX, rowY, Math.min(240, fieldW),
                        string(selected, "key", defaultConditionKey(selected)), 160);
                addBox("condition.value", fieldX, rowY + 32, Math.min(100, fieldW),
                        string(selected, "value", defaultConditionValue(selected)), 96);
            }
            case "faction_score" -> {
                int boxW = Math.max(80, fieldW - 76);
                // Shows faction, falling back to key, because applySelectValue and
                // writeConditionFields store the faction under both names.
                addBox("condition.faction", fieldX, rowY, boxW,
                        firstNonBlank(string(selected, "faction", ""), string(selected, "key", "")), 128);
                addPickerButton("condition.faction", fieldX + boxW + 8, rowY, 68,
                        EditorControlStyle.findLabel(LorvifenGameEditorText.translate("screen.lorvifen_rpg_maker.remnant.picker.select")));
                // Shows value, falling back to amount, because writeConditionFields stores the
                // typed number under both names.
                addBox("condition.value", fieldX, rowY + 32, fieldW,
                        string(selected, "value", string(selected, "amount", "0")), 96);
            }
            case "advancement" -> {
                int boxW = Math.max(80, fieldW - 76);
                addBox("condition.advancement", fieldX, rowY, boxW,
                        firstNonBlank(string(selected, "advancement", ""), string(selected, "key", "")), 160);
                addPickerButton("condition.advancement", fieldX + boxW + 8, rowY, 68,
                        EditorControlStyle.findLabel(LorvifenGameEditorText.translate("lorvifen_rpg_maker.editor.shop.item_currency.find")));
            }
            // Quest conditions share a box and a Find picker. ftb_task adds a 60 px task number
            // box after them. For fieldW 360 the quest box is 360 - 58 - 60 - 16 = 226 px wide for
            // ftb_task and 360 - 58 - 8 = 294 px for ftb.
            case "ftb", "ftb_task" -> {
                int taskW = "ftb_task".equals(type) ? 60 : 0;
                int findW = 58;
                int boxW = Math.max(80, fieldW - findW - taskW - ("ftb_task".equals(type) ? 16 : 8));
                addBox("condition.quest", fieldX, rowY, boxW, string(selected, "quest", ""), 128);
                addPickerButton("condition.quest", fieldX + boxW + 8, rowY, findW,
                        EditorControlStyle.findLabel(LorvifenGameEditorText.translate("lorvifen_rpg_maker.editor.shop.item_currency.find")));
                if ("ftb_task".equals(type)) {
                    // The task box sits after the quest box, the 8 px gap, the 58 px picker and
                    // another 8 px gap.
                    addBox("condition.task", fieldX + boxW + findW + 16, rowY, taskW, string(selected, "task", "0"),
                            32);
                }
            }
            // Any other type gets plain key and value boxes, filled from the type's defaults when
            // the draft has no value yet.
            default -> {
                addBox("condition.key", fieldX, rowY, fieldW,
                        string(selected, "key", defaultConditionKey(selected)), 160);
                addBox("condition.value", fieldX, rowY + 32, fieldW,
                        string(selected, "value", defaultConditionValue(selected)), 160);
            }
        }
    }

    /**
     * Builds the detail fields for the selected action. Type and op come first, then rows that
     * depend on the type, starting 64 px lower.
     */
    private void addActionDetailWidgets(JsonObject selected, int fieldX, int y, int fieldW) {
        String type = actionType(selected);
        addSelectButton("action.type", fieldX, y, Math.min(180, fieldW),
                LorvifenGameEditorText.translate("screen.lorvifen.condition_editor.type"), type);
        addSelectButton("action.op", fieldX, y + 32, Math.min(180, fieldW),
                LorvifenGameEditorText.translate("lorvifen.editor.ui.op_1e5c03"), actionOp(selected));
        int rowY = y + 64;
        switch (type) {
            case "command" -> {
                // The command box shows "command", falling back to "value", and allows up to 512
                // characters. It also becomes the input that the command preview watches.
                EditBox box = addBox("action.value", fieldX, rowY, fieldW,
                        firstNonBlank(string(selected, "command", ""), string(selected, "value", "")), 512);
                attachCommandPreview(box);
            }
            case "tag" -> addBox("action.key", fieldX, rowY, fieldW, string(selected, "key", ""), 160);
            case "item" -> {
                int boxW = Math.max(80, fieldW - 76);
                addBox("action.itemId", fieldX, rowY, boxW, string(selected, "itemId", ""), 160);
                addPickerButton("action.itemId", fieldX + boxW + 8, rowY, 68,
                        EditorControlStyle.findLabel(LorvifenGameEditorText.translate("screen.lorvifen_rpg_maker.remnant.picker.select")));
                addBox("action.count", fieldX, rowY + 32, fieldW, string(selected, "count", "1"), 32);
            }
            case "faction_score" -> {
                int boxW = Math.max(80, fieldW - 76);
                addBox("action.faction", fieldX, rowY, boxW, string(selected, "faction", ""), 128);
                addPickerButton("action.faction", fieldX + boxW + 8, rowY, 68,
                        EditorControlStyle.findLabel(LorvifenGameEditorText.translate("screen.lorvifen_rpg_maker.remnant.picker.select")));
                addBox("action.amount", fieldX, rowY + 32, fieldW, string(selected, "amount", "0"), 48);
            }
            case "advancement" -> {
                int boxW = Math.max(80, fieldW - 76);
                addBox("action.advancement", fieldX, rowY, boxW, string(selected, "advancement", ""), 160);
                addPickerButton("action.advancement", fieldX + boxW + 8, rowY, 68,
                        EditorControlStyle.findLabel(LorvifenGameEditorText.translate("lorvifen_rpg_maker.editor.shop.item_currency.find")));
            }
            // Quest actions use the same box, picker and task layout as quest conditions, but are
            // keyed under "action.".
            case "ftb_task", "ftb_complete" -> {
                int taskW = "ftb_task".equals(type) ? 60 : 0;
                int findW = 58;
                int boxW = Math.max(80, fieldW - findW - taskW - ("ftb_task".equals(type) ? 16 : 8));
                addBox("action.quest", fieldX, rowY, boxW, string(selected, "quest", ""), 128);
                addPickerButton("action.quest", fieldX + boxW + 8, rowY, findW,
                        EditorControlStyle.findLabel(LorvifenGameEditorText.translate("lorvifen_rpg_maker.editor.shop.item_currency.find")));
                if ("ftb_task".equals(type)) {
                    addBox("action.task", fieldX + boxW + findW + 16, rowY, taskW, string(selected, "task", "0"),
                            32);
                }
            }
            default -> addBox("action.value", fieldX, rowY, fieldW, string(selected, "value", ""), 240);
        }
    }

    /**
     * Load overlay widgets: a search box holding the last query, a Load button and a Cancel
     * button, placed by the shared viewer layout.
     */
    private void addLoadOverlayWidgets() {
        EditorFlyoutUi.LoadLayout layout = EditorJsonViewer.layout(editorWidth(), editorHeight());
        loadSearchBox = addBox("loadSearch", layout.searchX(), layout.searchY(), layout.searchWidth(), loadSearch, 96);
        addButton(layout.primaryX(), layout.footerY(), layout.primaryWidth(),
                LorvifenGameEditorText.translate("lorvifen.hud_maker.button.load"), button -> loadSelected());
        addButton(layout.cancelX(), layout.footerY(), layout.cancelWidth(),
                LorvifenGameEditorText.translate("lorvifen.editor.select.cancel"), button -> {
            loadOpen = false;
            loadScrollbarDragging = false;
            init();
        });
    }

    /**
     * GUI finder widgets: a search box with a hint, a Select button that starts the check, and a
     * Cancel button that keeps the search text.
     */
    private void addGuiFindOverlayWidgets() {
        EditorFlyoutUi.LoadLayout layout = EditorJsonViewer.layout(editorWidth(), editorHeight());
        guiFindSearchBox = addBox("guiFindSearch", layout.searchX(), layout.searchY(), layout.searchWidth(),
                guiFindSearch, 160);
        guiFindSearchBox.setSuggestion(translated("screen.lorvifen_rpg_maker.remnant.picker.search", "Search"));
        addButton(layout.primaryX(), layout.footerY(), layout.primaryWidth(),
                translated("screen.lorvifen_rpg_maker.remnant.picker.select", "Select"), button -> applySelectedGuiJson());
        addButton(layout.cancelX(), layout.footerY(), layout.cancelWidth(),
                translated("screen.lorvifen_rpg_maker.remnant.picker.cancel", "Cancel"), button -> closeGuiFind());
    }

    private void addSaveAsOverlayWidgets() {
        EditorFlyoutUi.SaveAsLayout saveAs = EditorFlyoutUi.jsonSaveAsLayout(editorWidth(), editorHeight());
        // The name box starts with the current file name minus its extension, so pressing Save As
        // at once keeps the same name.
        saveAsBox = addBox("saveAs", saveAs.nameX(), saveAs.nameY(), saveAs.nameWidth(), stripJson(loadedFile), 96);
        addButton(saveAs.primaryX(), saveAs.footerY(), saveAs.primaryWidth(),
                LorvifenGameEditorText.translate("lorvifen.hud_maker.button.save_as"), button -> saveAs());
        addButton(saveAs.cancelX(), saveAs.footerY(), saveAs.cancelWidth(),
                LorvifenGameEditorText.translate("lorvifen.editor.select.cancel"), button -> {
            saveAsOpen = false;
            init();
        });
    }

    /**
     * A choice button whose label shows the current value through displaySelectValue. Pressing it
     * opens an inline dropdown of selectValues, and choosing a value applies it and rebuilds.
     */
    private void addSelectButton(String selectKey, int x, int y, int width, String label, String currentValue) {
        // Uses the given value unless it is blank, and then asks currentSelectValue for the
        // draft's value.
        String value = firstNonBlank(currentValue, currentSelectValue(selectKey));
        addChoice(x, y, width, label + ": " + displaySelectValue(selectKey, value), button -> {
            syncFields();
            List<EditorInlineDropdown.Option> options = Arrays.stream(selectValues(selectKey))
                    .map(id -> new EditorInlineDropdown.Option(id, displaySelectValue(selectKey, id))).toList();
            EditorDropdownLayer.open(this, font, button, options, currentSelectValue(selectKey), editorWidth(),
                    editorHeight(), renderScale(), id -> {
                applySelectValue(selectKey, id);
                init();
            });
        });
    }

    /**
     * Picks the picker by key. An item condition's key opens the condition item picker, and an
     * action's item id opens the shared item picker. Every other key opens the select flyout just
     * below the button.
     */
    private void addPickerButton(String selectKey, int x, int y, int width, String label) {
        addButton(x, y, width, label, button -> {
            syncFields();
            if ("condition.key".equals(selectKey)
                    && "item".equals(conditionType(selectedCondition("use_conditions".equals(page))))) {
                ConditionItemPicker.open(this, currentSelectValue(selectKey), id -> {
                    applySelectValue(selectKey, id);
                    init();
                });
                return;
            }
            if ("action.itemId".equals(selectKey)) {
                LorvifenRpgMakerClientApi.openItemPicker(this, currentSelectValue(selectKey), id -> {
                    applySelectValue(selectKey, id);
                    init();
                });
                return;
            }
            // The flyout is at least 260 px wide: a 68 px button gives max(260, 272) = 272.
            // addSelectFlyoutWidgets later limits it to 420 px and the screen edges.
            openSelectFlyout(selectKey, x, y + 22, Math.max(260, width * 4));
        });
    }

    /**
     * Opens a fresh flyout with an empty search and the list at the top. Only the anchor position
     * is kept; the size is worked out again when the widgets are built.
     */
    private void openSelectFlyout(String key, int x, int y, int width) {
        selectFlyoutKey = key == null ? "" : key;
        selectFlyoutSearch = "";
        selectFlyoutScroll = 0;
        selectFlyoutX = x;
        selectFlyoutY = y;
        selectFlyoutWidth = width;
        init();
    }

    /**
     * Only clears the flyout state; the callers run init() themselves when they need a rebuild.
     */
    private void closeSelectFlyout() {
        selectFlyoutKey = "";
        selectFlyoutSearch = "";
        selectFlyoutScroll = 0;
        selectFlyoutRect = null;
        selectRows.clear();
    }

    /**
     * Sizes the flyout from the editor size and row height, then adds its search box, an optional
     * quest search mode button and a Close button. It also builds first-pass hit rows, which
     * drawSelectFlyout later replaces.
     */
    private void addSelectFlyoutWidgets() {
        String[] values = filteredSelectValues(selectValues(selectFlyoutKey));
        int rowH = selectRowHeight(selectFlyoutKey);
        remnantLayout();
        int width = Math.min(420, editorWidth() - 32);
        int maxHeight = Math.min(360, editorHeight() - 32);
        int x = Math.max(16, Math.min(editorWidth() - width - 16, selectFlyoutX));
        int y = Math.max(16, Math.min(editorHeight() - maxHeight - 16, selectFlyoutY));
        // With editorHeight 540: maxHeight is 360; for 30 px rows (360 - 90) / 30 = 9, which
        // SELECT_VISIBLE_ROWS cuts to 6, so the height is min(360, 72 + 180 + 18) = 270.
        int viewportRows = Math.max(1, Math.min(SELECT_VISIBLE_ROWS, Math.max(1, (maxHeight - 90) / rowH)));
        int visible = Math.min(viewportRows, values.length);
        int height = Math.min(maxHeight, 72 + viewportRows * rowH + 18);
        selectFlyoutRect = new BlueprintRect(x, y, width, height);
        boolean ftbPicker = isFtbQuestSelectKey(selectFlyoutKey);
        // The quest picker saves 210 px for its mode and Close buttons, other pickers save 120. At
        // width 420 the search box is 210 or 300 px wide.
        int searchW = Math.max(72, width - (ftbPicker ? 210 : 120));
        selectSearchBox = addBox("selectSearch", x + 62, y + 38, searchW, selectFlyoutSearch, 96);
        if (ftbPicker) {
            // Keeps the text typed so far, steps to the next search mode and rebuilds. It then
            // puts focus back in the new search box, which replaced the old one.
            addButton(x + 70 + searchW, y + 38, 82, ftbQuestSearchModeLabel(), button -> {
                selectFlyoutSearch = getBoxValue(selectSearchBox);
                ftbQuestSearchMode = ftbQuestSearchMode.next();
                selectFlyoutScroll = 0;
                init();
                focusSelectSearchBox();
            });
        }
        addButton(x + width - 52, y + 38, 44, LorvifenGameEditorText.translate("lorvifen.hud_maker.button.close"),
                button -> {
            closeSelectFlyout();
            init();
        });
        // Clamps the scroll so the last page is still full: 20 values with 6 visible rows allow
        // offsets 0 to 14.
        int maxScroll = Math.max(0, values.length - visible);
        selectFlyoutScroll = clamp(selectFlyoutScroll, 0, maxScroll);
        int rowX = x + 8;
        int rowY = selectRowY();
        int rowW = width - 16;
        selectRows.clear();
        int end = Math.min(values.length, selectFlyoutScroll + visible);
        for (int i = selectFlyoutScroll; i < end; i++) {
            selectRows.add(new SelectRow(rowX, rowY + (i - selectFlyoutScroll) * rowH, rowW, rowH - 4, values[i]));
        }
    }

    /**
     * Makes this box the one the command preview watches, and builds suggestions at once in case
     * it already has focus.
     */
    private void attachCommandPreview(EditBox box) {
        commandInputBox = box;
        refreshCommandPreviewSuggestions();
    }

    /**
     * A left click on a visible option applies it and closes the flyout, and a click outside the
     * flyout closes it without a change. A click inside the flyout but not on an option returns
     * false, so the caller can pass it to the flyout's widgets.
     */
    private boolean handleSelectFlyoutClick(double mouseX, double mouseY, int button) {
        if (!selectFlyoutKey.isBlank() && button == 0) {
            for (SelectRow row : selectRows) {
                if (popupLabels.allows("select-list", mouseX, mouseY) && row.contains(mouseX, mouseY)) {
                    applySelectValue(selectFlyoutKey, row.value());
                    closeSelectFlyout();
                    init();
                    return true;
                }
            }
            if (selectFlyoutRect != null && !selectFlyoutRect.contains(mouseX, mouseY)) {
                closeSelectFlyout();
                init();
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Filters on every keystroke for all keys except quest keys. A rebuild replaces the search
     * box, so focus moves to the new one to let typing go on.
     */
    private void refreshSelectSearch() {
        if (selectSearchBox == null || selectFlyoutKey.isBlank()) {
            return;
        }
        if (isFtbQuestSelectKey(
                selectFlyoutKey
        )) {
            return;
        }
        final String next = getBoxValue(
                selectSearchBox
        );
        if (Objects.equals(
                next,
                selectFlyoutSearch
        )) {
            return;
        }
        selectFlyoutSearch = next == null ? "" : next;
        selectFlyoutScroll = 0;
        init(
        );
        final EditBox nextBox = boxes.get(
                "selectSearch"
        );
        if (nextBox != null) {
            invokeFocus(
                    nextBox
            );
            setWidgetFocused(
                    nextBox,
                    true
            );
        }
    }

    /**
     * Reads the current draft value for a flyout or dropdown key. When nothing is selected it
     * returns the type's default ("tag", "has", "player", "auto", "command", "run") or an empty
     * string.
     */
    private String currentSelectValue(String key) {
        final JsonObject condition = selectedCondition(
                "use_conditions".equals(
                        page
                )
        );
        final JsonObject action = selectedAction(
        );
        return switch (key) {
            case "condition.type" -> condition == null ? "tag" : conditionType(condition);
            case "condition.op" -> condition == null ? "has" : conditionOp(condition);
            case "condition.scope" ->
                    condition == null ? "player" : DialogueConditionPanel.normalizeScope(string(
                            condition,
                            "scope",
                            "player"
                    ));
            case "condition.valueType" ->
                    condition == null ? "auto" : DialogueConditionPanel.normalizeValueType(string(
                            condition,
                            "valueType",
                            "auto"
                    ));
            case "condition.key" -> condition == null ? "" : string(
                    condition,
                    "key",
                    ""
            );
            case "condition.faction" ->
                    condition == null ? "" : firstNonBlank(string(
                            condition,
                            "faction",
                            ""
                    ), string(
                            condition,
                            "key",
                            ""
                    ));
            case "condition.advancement" -> condition == null ? "" : firstNonBlank(string(
                    condition,
                    "advancement",
                    ""
            ), string(
                    condition,
                    "key",
                    ""
            ));
            case "condition.quest" -> condition == null ? "" : string(
                    condition,
                    "quest",
                    ""
            );
            case "action.type" -> action == null ? "command" : actionType(action);
            case "action.op" -> action == null ? "run" : actionOp(action);
            case "action.itemId" -> action == null ? "" : string(
                    action,
                    "itemId",
                    ""
            );
            case "action.faction" -> action == null ? "" : string(
                    action,
                    "faction",
                    ""
            );
            case "action.advancement" -> action == null ? "" : string(
                    action,
                    "advancement",
                    ""
            );
            case "action.quest" -> action == null ? "" : string(
                    action,
                    "quest",
                    ""
            );
            default -> "";
        };
    }

    /**
     * Lists the options for a key, always with the current value first, so a value that is no
     * longer offered stays visible. Keys it does not know give only the current value.
     */
    private String[] selectValues(String key) {
        final JsonObject condition = selectedCondition(
                "use_conditions".equals(
                        page
                )
        );
        final JsonObject action = selectedAction(
        );
        return switch (key) {
            case "condition.type" ->
                    withCurrent(currentSelectValue(key), RemnantMsgConditionPanel.typeValues(true));
            case "condition.op" -> withCurrent(currentSelectValue(key), conditionOps(condition == null ? "tag" : conditionType(condition)));
            case "condition.scope" ->
                    withCurrent(currentSelectValue(key), DialogueConditionPanel.scopeValues("cnpc_stored_data"));
            case "condition.valueType" ->
                    withCurrent(currentSelectValue(key), DialogueConditionPanel.valueTypeValues("cnpc_stored_data"));
            case "action.type" ->
                    withCurrent(currentSelectValue(key), RemnantMsgActionPanel.typeValues(true));
            case "action.op" -> withCurrent(currentSelectValue(key), actionOps(action == null ? "command" : actionType(action)));
            case "condition.key", "action.itemId" -> withCurrent(currentSelectValue(key), itemSelectValues());
            case "condition.faction", "action.faction" ->
                    withCurrent(currentSelectValue(key), factionSelectValues());
            case "condition.advancement", "action.advancement" ->
                    withCurrent(currentSelectValue(key), EditorValueProvider.advancementIds());
            case "condition.quest", "action.quest" -> withCurrent(currentSelectValue(key), ftbQuestIds());
            default -> withCurrent(currentSelectValue(key), new String[0]);
        };
    }

    /**
     * A blank query returns every value. Otherwise matches are case-insensitive substring hits on
     * the raw id or the display text, and quest keys use QuestCompatClientService.matches with the
     * chosen search mode.
     */
    private String[] filteredSelectValues(String[] values) {
        final String query = selectFlyoutSearch == null ? "" : selectFlyoutSearch.trim().toLowerCase(
                Locale.ROOT
        );
        if (query.isBlank()) {
            return values == null ? new String[0] : values;
        }
        final List<String> out = new ArrayList<>(
        );
        if (values != null) {
            for (final String value : values) {
                final String clean = value == null ? "" : value;
                final String display = displaySelectValue(
                        selectFlyoutKey,
                        clean
                );
                final boolean matches = isFtbQuestSelectKey(
                        selectFlyoutKey
                ) ? QuestCompatClientService.matches(
                        clean,
                        display,
                        query,
                        ftbQuestSearchMode
                ) : clean.toLowerCase(
                        Locale.ROOT
                ).contains(
                        query
                ) || display.toLowerCase(
                        Locale.ROOT
                ).contains(
                        query
                );
                if (matches) {
                    out.add(
                            clean
                    );
                    // Only quest keys are capped: collection stops after FTB_SEARCH_RESULT_LIMIT
                    // matches.
                    if (selectFlyoutKey.contains(
                            "quest"
                    ) && out.size(
                    ) >= FTB_SEARCH_RESULT_LIMIT) {
                        break;
                    }
                }
            }
        }
        return out.toArray(
                new String[0]
        );
    }

    /**
     * Picks the display by substring of the key, so "action.itemId" gets the item name while
     * "condition.key" falls through to the trimmed raw value. A blank value shows as empty.
     */
    private String displaySelectValue(String key, String value) {
        final String clean = value == null ? "" : value.trim(
        );
        if (clean.isBlank()) {
            return "";
        }
        if (key.contains(
                "item"
        )) {
            return itemDisplay(
                    clean
            );
        }
        if (key.contains(
                "faction"
        )) {
            return factionDisplay(
                    clean
            );
        }
        if (key.contains(
                "quest"
        )) {
            return ftbQuestTitle(
                    clean
            );
        }
        return clean;
    }

    /**
     * Writes a chosen value into the selected rule, trimmed, with null as empty. Changing a type
     * also applies that type's defaults. Faction and advancement values are copied into "key" as
     * well, and an action op is stored under the key that actionOpKey chooses for the type.
     */
    private void applySelectValue(String key, String value) {
        final String clean = value == null ? "" : value.trim(
        );
        if (key.startsWith(
                "condition."
        )) {
            final JsonObject condition = selectedCondition(
                    "use_conditions".equals(
                            page
                    )
            );
            if (condition == null) {
                return;
            }
            switch (key) {
                case "condition.type" -> {
                    put(
                            condition,
                            "type",
                            clean
                    );
                    applyConditionDefaults(
                            condition
                    );
                }
                case "condition.op" -> put(
                        condition,
                        "op",
                        clean
                );
                case "condition.scope" -> put(
                        condition,
                        "scope",
                        DialogueConditionPanel.normalizeScope(
                                clean
                        )
                );
                case "condition.valueType" -> put(
                        condition,
                        "valueType",
                        DialogueConditionPanel.normalizeValueType(
                                clean
                        )
                );
                case "condition.key" -> put(
                        condition,
                        "key",
                        clean
                );
                case "condition.faction" -> {
                    put(
                            condition,
                            "faction",
                            clean
                    );
                    put(
                            condition,
                            "key",
                            clean
                    );
                }
                case "condition.advancement" -> {
                    put(
                            condition,
                            "advancement",
                            clean
                    );
                    put(
                            condition,
                            "key",
                            clean
                    );
                }
                case "condition.quest" -> put(
                        condition,
                        "quest",
                        clean
                );
                default -> {
                }
            }
            return;
        }
        final JsonObject action = selectedAction(
        );
        if (action == null) {
            return;
        }
        switch (key) {
            case "action.type" -> {
                put(
                        action,
                        "type",
                        clean
                );
                applyActionDefaults(
                        action
                );
            }
            case "action.op" -> put(
                    action,
                    actionOpKey(
                            actionType(
                                    action
                            )
                    ),
                    clean
            );
            case "action.itemId" -> put(
                    action,
                    "itemId",
                    clean
            );
            case "action.faction" -> put(
                    action,
                    "faction",
                    clean
            );
            case "action.advancement" -> put(
                    action,
                    "advancement",
                    clean
            );
            case "action.quest" -> put(
                    action,
                    "quest",
                    clean
            );
            default -> {
            }
        }
    }

    /**
     * Inventory currency items come first, then every known item id. The insertion-ordered set
     * drops duplicates and blanks while keeping the inventory items at the top.
     */
    private String[] itemSelectValues() {
        final Set<String> ids = new LinkedHashSet<>(
        );
        for (final EditorValueProvider.InventoryItemEntry entry : EditorValueProvider.inventoryCurrencyItems(
        )) {
            if (entry != null && entry.itemId(
            ) != null && !entry.itemId(
            ).isBlank()) {
                ids.add(
                        entry.itemId(
                        )
                );
            }
        }
        for (final String id : EditorValueProvider.itemIds(
        )) {
            if (id != null && !id.isBlank()) {
                ids.add(
                        id
                );
            }
        }
        return ids.toArray(
                new String[0]
        );
    }

    /**
     * Shows "Name [id]" for inventory currency items whose display name differs from the id. Other
     * ids are shown trimmed as they are.
     */
    private String itemDisplay(String itemId) {
        final String clean = itemId == null ? "" : itemId.trim(
        );
        for (final EditorValueProvider.InventoryItemEntry entry : EditorValueProvider.inventoryCurrencyItems(
        )) {
            if (entry != null && clean.equals(
                    entry.itemId(
                    )
            )) {
                final String name = firstNonBlank(
                        entry.displayName(
                        ),
                        clean
                );
                return name.equals(
                        clean
                ) ? clean : name + " [" + clean + "]";
            }
        }
        return clean;
    }

    /**
     * Faction ids as strings, in the order factionSelectEntries sorts them.
     */
    private String[] factionSelectValues() {
        final List<FactionSelectEntry> entries = factionSelectEntries(
        );
        final String[] ids = new String[entries.size(
        )];
        for (int i = 0; i < entries.size(
        ); i++) {
            ids[i] = String.valueOf(
                    entries.get(
                            i
                    ).id(
                    )
            );
        }
        return ids;
    }

    /**
     * Matches the value against a faction's numeric id or, ignoring case, its name. It returns
     * "Name [id]", or just the id when the name is blank, and the trimmed value when nothing
     * matches.
     */
    private String factionDisplay(String value) {
        final String clean = value == null ? "" : value.trim(
        );
        for (final FactionSelectEntry entry : factionSelectEntries(
        )) {
            if (clean.equals(
                    String.valueOf(
                            entry.id(
                            )
                    )
            ) || clean.equalsIgnoreCase(
                    entry.name(
                    )
            )) {
                return entry.name(
                ).isBlank() ? String.valueOf(
                        entry.id(
                        )
                ) : entry.name(
                ) + " [" + entry.id(
                ) + "]";
            }
        }
        return clean;
    }

    /**
     * Copies the catalog entries and sorts them by numeric id, with equal ids ordered by name
     * ignoring case.
     */
    private List<FactionSelectEntry> factionSelectEntries() {
        final List<FactionSelectEntry> entries = new ArrayList<>(
        );
        for (final CustomNpcFactionCatalog.Entry faction : CustomNpcFactionCatalog.entries(
        )) {
            entries.add(
                    new FactionSelectEntry(
                            faction.id(
                            ),
                            faction.name(
                            )
                    )
            );
        }
        entries.sort(
                Comparator.comparingInt(FactionSelectEntry::id
                ).thenComparing(
                        FactionSelectEntry::name,
                        String.CASE_INSENSITIVE_ORDER
                )
        );
        return entries;
    }

    /**
     * Item, faction, advancement and quest rows are 30 px tall to fit a second line with the raw
     * id; other rows are 24 px.
     */
    private int selectRowHeight(String key) {
        return wideSelectKey(
                key
        ) ? 30 : 24;
    }

    private boolean wideSelectKey(String key) {
        final String clean = key == null ? "" : key;
        return clean.contains(
                "item"
        ) || clean.contains(
                "faction"
        ) || clean.contains(
                "advancement"
        ) || clean.contains(
                "quest"
        );
    }

    /**
     * Uses the built flyout height when it exists: 270 px with 30 px rows allows (270 - 90) / 30 =
     * 6 rows. The result never exceeds count and never drops below zero.
     */
    private int selectVisibleRows(int count) {
        int max = SELECT_VISIBLE_ROWS;
        if (selectFlyoutRect != null) {
            max = Math.max(
                    1,
                    (selectFlyoutRect.height(
                    ) - 90) / selectRowHeight(
                            selectFlyoutKey
                    )
            );
        }
        return Math.min(
                max,
                Math.max(
                        0,
                        count
                )
        );
    }

    /**
     * Any key containing "quest" counts as a quest picker, for condition and action alike.
     */
    private boolean isFtbQuestSelectKey(String key) {
        return key != null && key.contains(
                "quest"
        );
    }

    private String ftbQuestSearchModeLabel() {
        return ftbQuestSearchMode == QuestCompatClientService.SearchMode.ID
                ? LorvifenGameEditorText.translateOrFallback(
                "lorvifen.editor.quest_search.mode.id",
                "ID"
        ) : LorvifenGameEditorText.translateOrFallback(
                "lorvifen.editor.quest_search.mode.name",
                "Name"
        );
    }

    /**
     * Applies the quest search typed so far, rebuilds from the top of the list, and puts focus
     * back in the new search box.
     */
    private void commitSelectSearch() {
        selectFlyoutSearch = getBoxValue(
                selectSearchBox
        );
        selectFlyoutScroll = 0;
        init(
        );
        focusSelectSearchBox(
        );
    }

    private void focusSelectSearchBox() {
        final EditBox nextBox = boxes.get(
                "selectSearch"
        );
        if (nextBox != null) {
            invokeFocus(
                    nextBox
            );
            setWidgetFocused(
                    nextBox,
                    true
            );
        }
    }

    /**
     * Option rows start 66 px below the flyout's top, under the title, search row and buttons. The
     * stored anchor is used when the flyout has not been built yet.
     */
    private int selectRowY() {
        return selectFlyoutRect == null ? selectFlyoutY + 66 : selectFlyoutRect.y(
        ) + 66;
    }

    /**
     * Trims every entry, drops blanks and keeps the first copy of each. For current "custom" and
     * values {"has", "missing", "has"} the result is {"custom", "has", "missing"}.
     */
    private String[] withCurrent(String current, String[] values) {
        final Set<String> out = new LinkedHashSet<>(
        );
        if (current != null && !current.isBlank()) {
            out.add(
                    current.trim(
                    )
            );
        }
        if (values != null) {
            for (final String value : values) {
                if (value != null && !value.isBlank()) {
                    out.add(
                            value.trim(
                            )
                    );
                }
            }
        }
        return out.toArray(
                new String[0]
        );
    }

    /**
     * Draws the flyout on popupLabels: the panel, title, search label and the option list. It
     * rebuilds selectRows from the rows the list really shows, then draws the flyout's own widgets
     * above. activeLabels goes back to baseLabels at the end.
     */
    private void drawSelectFlyout(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        if (selectFlyoutRect == null) {
            return;
        }
        final BlueprintRect rect = selectFlyoutRect;
        EditorFlyoutUi.drawPanel(
                graphics,
                rect.x(
                ),
                rect.y(
                ),
                rect.width(
                ),
                rect.height(
                )
        );
        activeLabels = popupLabels;
        popupLabels.text("select.title",
                font,
                selectFlyoutTitle(
                        selectFlyoutKey
                ),
                rect.x(
                ) + 10,
                rect.y(
                ) + 10,
                rect.width(
                ) - 20,
                -5767312,
                false,
                false
        );
        popupLabels.text("select.search",
                font,
                LorvifenGameEditorText.translate(
                        "lorvifen.editor.select.search"
                ),
                rect.x(
                ) + 10,
                rect.y(
                ) + 44,
                48,
                DrmUiTextColors.secondary(
                ),
                false,
                false
        );
        final String[] values = filteredSelectValues(
                selectValues(
                        selectFlyoutKey
                )
        );
        final String current = currentSelectValue(
                selectFlyoutKey
        );
        popupLabels.content("select-list",
                rect.x(
                ) + 8,
                selectRowY(
                ),
                rect.width(
                ) - 16,
                Math.max(
                        16,
                        rect.y(
                        ) + rect.height(
                        ) - 8 - selectRowY(
                        )
                ),
                r -> {
                    // On wide keys an option gets two lines, display text then raw id, but only
                    // when they differ. Other options show one line.
                    completeSelect.entries(
                            Arrays.stream(
                                    values
                            ).map(v -> {
                                final String display = displaySelectValue(
                                        selectFlyoutKey,
                                        v
                                );
                                return wideSelectKey(
                                        selectFlyoutKey
                                ) && !display.equals(
                                        v
                                ) ? List.of(
                                        LorvifenGameEditorText.literal(
                                                display
                                        ),
                                        LorvifenGameEditorText.literal(
                                                v
                                        )
                                ) : List.of(
                                        LorvifenGameEditorText.literal(
                                                display
                                        )
                                );
                            }).toList(
                            )
                    );
                    completeSelect.bounds(
                            font,
                            r.x(
                            ),
                            r.y(
                            ),
                            r.width(
                            ),
                            r.height(
                            )
                    );
                    // The current value is highlighted by its position in the filtered array; -1
                    // highlights nothing when the filter has hidden it.
                    completeSelect.draw(
                            graphics,
                            font,
                            Arrays.asList(
                                    values
                            ).indexOf(
                                    current
                            ),
                            mouseX,
                            mouseY
                    );
                    // Hit rows are rebuilt from the visible cells and clipped to the list's
                    // content rectangle, so a row that is partly scrolled out can only be clicked
                    // on its visible part.
                    selectRows.clear(
                    );
                    for (final LabelFlowLayout.Cell row : completeSelect.visibleRows(
                    )) {
                        selectRows.add(
                                new SelectRow(
                                        row.x(
                                        ),
                                        row.y(
                                        ),
                                        row.width(
                                        ),
                                        row.height(
                                        ),
                                        values[row.index(
                                        )],
                                        r.y(
                                        ),
                                        r.y(
                                        ) + r.height(
                                        )
                                )
                        );
                    }
                }
        );
        popupLabels.draw(
                graphics,
                font
        );
        drawFieldBackdrops(
                graphics
        );
        renderRegisteredWidgets(
                graphics,
                mouseX,
                mouseY,
                0.0F
        );
        drawStyledButtons(
                graphics,
                mouseX,
                mouseY
        );
        activeLabels = baseLabels;
    }

    private String selectFlyoutTitle(String key) {
        return switch (key) {
            case "condition.type" -> "Select Condition Type";
            case "condition.op" -> "Select Condition Op";
            case "condition.key" -> "Select Item";
            case "condition.faction" -> "Select Faction";
            case "condition.advancement" -> "Select Advancement";
            case "condition.quest" -> "Select FTB Quest";
            case "action.type" -> "Select Action Type";
            case "action.op" -> "Select Action Op";
            case "action.itemId" -> "Select Item";
            case "action.faction" -> "Select Faction";
            case "action.advancement" -> "Select Advancement";
            case "action.quest" -> "Select FTB Quest";
            default -> "Select Value";
        };
    }

    /**
     * Works only while the command box has focus. Arrow keys move the highlight and wrap around,
     * showing the guide first if there is nothing else. With 5 suggestions, Down from 4 gives 0
     * and Up from 0 gives (0 - 1 + 5) % 5 = 4.
     */
    private boolean handleCommandPreviewKey(int keyCode) {
        if (!isCommandInputFocused()) {
            return false;
        }
        refreshCommandPreviewSuggestions(
        );
        if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_DOWN || keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_UP) {
            ensureCommandPreviewGuide(
            );
            if (!commandPreviewSuggestions.isEmpty()) {
                commandPreviewSelectedIndex = keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_DOWN
                        ? (commandPreviewSelectedIndex + 1) % commandPreviewSuggestions.size(
                ) : (commandPreviewSelectedIndex - 1 + commandPreviewSuggestions.size(
                )) % commandPreviewSuggestions.size(
                );
            }
            completeCommand.reveal(
                    commandPreviewSelectedIndex
            );
            return true;
        }
        // Enter and Tab are consumed whenever suggestions are shown. Only real suggestions are
        // applied; guide lines are left alone.
        if (!commandPreviewSuggestions.isEmpty() && (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_ENTER || keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_KP_ENTER || keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_TAB)) {
            if (!commandPreviewGuideOnly) {
                applyCommandPreviewSuggestion(
                        commandPreviewSuggestions.get(
                                commandPreviewSelectedIndex
                        )
                );
            }
            return true;
        }
        return false;
    }

    /**
     * Handles left clicks inside the preview panel. The list's own controls get the click first. A
     * click on a row selects it and, unless guide mode is on, applies it. Every click inside the
     * panel is consumed.
     */
    private boolean handleCommandPreviewClick(double x, double y, int button) {
        if (button != org.lwjgl.glfw.GLFW.GLFW_MOUSE_BUTTON_LEFT || commandPreviewRect == null || !commandPreviewRect.contains(
                x,
                y
        )) {
            return false;
        }
        if (completeCommand.mouseClicked(
                x,
                y,
                button
        )) {
            return true;
        }
        final int i = completeCommand.at(
                x,
                y
        );
        if (i >= 0 && i < commandPreviewSuggestions.size()) {
            commandPreviewSelectedIndex = i;
            if (!commandPreviewGuideOnly) {
                applyCommandPreviewSuggestion(
                        commandPreviewSuggestions.get(
                                i
                        )
                );
            }
        }
        return true;
    }

    /**
     * Rebuilds suggestions when the query text changes. Without focus everything is cleared and
     * pending work is cancelled, and an unchanged query keeps the current list.
     */
    private void refreshCommandPreviewSuggestions() {
        if (!isCommandInputFocused() || commandInputBox == null) {
            commandCompletion.cancel(
            );
            commandPreviewSuggestions.clear(
            );
            commandPreviewQuery = null;
            commandPreviewRect = null;
            commandPreviewGuideOnly = false;
            return;
        }
        final String query = currentCommandQuery(
        );
        if (query.equals(
                commandPreviewQuery
        )) {
            return;
        }
        commandPreviewQuery = query;
        commandCompletion.cancel(
        );
        commandPreviewSuggestions.clear(
        );
        commandPreviewRect = null;
        commandPreviewGuideOnly = false;
        // Without a space only root command names are suggested; otherwise ask the dispatcher.
        if (!query.contains(
                " "
        )) {
            final String lowerQuery = query.toLowerCase(
                    Locale.ROOT
            );
            for (final String name : rootCommandNames(
            )) {
                if (!lowerQuery.isBlank() && !name.toLowerCase(
                        Locale.ROOT
                ).startsWith(
                        lowerQuery
                )) {
                    continue;
                }
                commandPreviewSuggestions.add(
                        "/" + name
                );
                if (commandPreviewSuggestions.size(
                ) >= 8) {
                    break;
                }
            }
            updateCommandPreviewSelection(
            );
            return;
        }
        // Once a space is typed, the dispatcher completes the text asynchronously. The guide is
        // shown as a placeholder until the reply arrives.
        final CommandDispatcher<?> dispatcher = clientCommandDispatcher(
        );
        final Object source = clientCommandSource(
        );
        ensureCommandPreviewGuide(
        );
        commandCompletion.request(
                query,
                dispatcher,
                source,
                this::acceptCommandCompletion
        );
    }

    private record FactionSelectEntry(int id, String name) {
    }

    /**
     * Applies an async completion result, but only when this screen is still showing and the
     * command box still has focus. The result's query must also equal both the last requested
     * query and the box's current text; anything else is out of date and ignored.
     */
    private void acceptCommandCompletion(ClientCommandCompletion.Result result) {
        Minecraft minecraft = Minecraft.getInstance();
        // Ignore stale results whose query no longer matches the input box.
        if (result == null || minecraft == null || minecraft.screen != this || !this.isCommandInputFocused()
                || this.commandInputBox == null || !result.query().equals(this.commandPreviewQuery)
                || !result.query().equals(this.currentCommandQuery())) {
            return;
        }
        this.commandPreviewSuggestions.clear();
        this.commandPreviewSuggestions.addAll(result.suggestions());
        this.commandPreviewGuideOnly = false;
        // An empty result falls back to the usage guide, so the panel still shows how the command
        // is written.
        if (this.commandPreviewSuggestions.isEmpty()) {
            this.ensureCommandPreviewGuide();
        }
        this.updateCommandPreviewSelection();
    }

    /**
     * Keeps the highlight in range after the list changes: with 3 suggestions an index of 7
     * becomes 2, and an empty list resets it to 0.
     */
    private void updateCommandPreviewSelection() {
        this.commandPreviewSelectedIndex = this.commandPreviewSuggestions.isEmpty() ? 0
                : clamp(this.commandPreviewSelectedIndex, 0, this.commandPreviewSuggestions.size() - 1);
    }

    private boolean isCommandInputFocused() {
        return this.commandInputBox != null && this.isFocusedWidget(this.commandInputBox);
    }

    private String currentCommandQuery() {
        String raw = this.commandInputBox == null ? "" : RemnantMsgEditorScreen.getBoxValue(this.commandInputBox);
        String query = raw == null ? "" : raw.stripLeading();
        while (query.startsWith("/")) {
            query = query.substring(1);
        }
        return query;
    }

    /**
     * Fills an empty suggestion list with usage guides for the current query and marks it as guide
     * only, so the hints are shown but never written into the box.
     */
    private void ensureCommandPreviewGuide() {
        if (!this.commandPreviewSuggestions.isEmpty() || !this.isCommandInputFocused()) {
            return;
        }
        this.commandPreviewSuggestions.addAll(this.commandUsageGuideSuggestions(this.currentCommandQuery()));
        if (!this.commandPreviewSuggestions.isEmpty()) {
            this.commandPreviewGuideOnly = true;
            this.commandPreviewSelectedIndex = clamp(this.commandPreviewSelectedIndex, 0, this.commandPreviewSuggestions.size() - 1);
        }
    }

    /**
     * Writes the suggestion into the command box with one trailing space, stores it in both
     * "command" and "value" of the selected action, and then asks for suggestions for the next
     * argument.
     */
    private void applyCommandPreviewSuggestion(String suggestion) {
        if (this.commandInputBox == null || suggestion == null || suggestion.isBlank()) {
            return;
        }
        String value = suggestion.endsWith(" ") ? suggestion : suggestion + " ";
        RemnantMsgEditorScreen.setBoxValue(this.commandInputBox, value);
        JsonObject action = this.selectedAction();
        if (action != null) {
            RemnantMsgEditorScreen.put(action, "command", value);
            RemnantMsgEditorScreen.put(action, "value", value);
        }
        this.commandPreviewSelectedIndex = 0;
        this.commandPreviewGuideOnly = false;
        this.refreshCommandPreviewSuggestions();
    }

    private List<String> commandUsageGuideSuggestions(String command) {
        CommandDispatcher<?> dispatcher = this.clientCommandDispatcher();
        Object source = this.clientCommandSource();
        return ClientCommandCompletion.usageGuides(command, dispatcher, source);
    }

    /**
     * Names of the dispatcher's top-level nodes, skipping null or blank ones, sorted ignoring
     * case. It returns an empty list when no dispatcher can be found.
     */
    private List<String> rootCommandNames() {
        CommandDispatcher<?> dispatcher = this.clientCommandDispatcher();
        if (dispatcher == null) {
            return List.of();
        }
        ArrayList<String> names = new ArrayList<String>();
        for (CommandNode<?> child : dispatcher.getRoot().getChildren()) {
            if (child == null || child.getName() == null || child.getName().isBlank()) continue;
            names.add(child.getName());
        }
        names.sort(String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    /**
     * Gets the client connection by one of two method names. It then calls the first public
     * no-argument method whose return type is a CommandDispatcher and that gives one back; failing
     * methods are skipped.
     */
    private CommandDispatcher<?> clientCommandDispatcher() {
        Object connection = RemnantMsgEditorScreen.invokeNoArgOptional(Minecraft.getInstance(), "m_91403_", "getConnection");
        if (connection == null) {
            return null;
        }
        for (Method method : connection.getClass().getMethods()) {
            if (method.getParameterCount() != 0 || !CommandDispatcher.class.isAssignableFrom(method.getReturnType())) continue;
            try {
                Object result = method.invoke(connection, new Object[0]);
                if (result instanceof CommandDispatcher) {
                    return (CommandDispatcher<?>)result;
                }
            }
            catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }
        return null;
    }

    /**
     * Tries each source in turn and takes the first found: the connection's suggestions provider
     * by name, a provider-like value found on the connection, the player's command source stack, a
     * provider-like value found on the player, and finally the player object itself.
     */
    private Object clientCommandSource() {
        Object source;
        Object connection = RemnantMsgEditorScreen.invokeNoArgOptional(Minecraft.getInstance(), "m_91403_", "getConnection");
        Object provider = RemnantMsgEditorScreen.invokeNoArgOptional(connection, "m_105137_", "getSuggestionsProvider");
        if (provider != null) {
            return provider;
        }
        provider = this.findCommandSuggestionSource(connection);
        if (provider != null) {
            return provider;
        }
        Minecraft minecraft = Minecraft.getInstance();
        Object player = minecraft == null ? null : minecraft.player;
        Object stack = RemnantMsgEditorScreen.invokeNoArgOptional(player, "m_235130_", "createCommandSourceStack");
        if (stack != null) {
            return stack;
        }
        source = this.findCommandSuggestionSource(player);
        return source != null ? source : player;
    }

    /**
     * Returns the target itself if its type looks like a suggestion source. Otherwise it returns
     * the first non-null result of a public no-argument method whose return type does.
     */
    private Object findCommandSuggestionSource(Object target) {
        if (target == null) {
            return null;
        }
        if (this.looksLikeCommandSuggestionSource(target.getClass())) {
            return target;
        }
        for (Method method : target.getClass().getMethods()) {
            Object value;
            if (method.getParameterCount() != 0 || method.getReturnType() == Void.TYPE || !this.looksLikeCommandSuggestionSource(method.getReturnType())) continue;
            try {
                value = method.invoke(target, new Object[0]);
                if (value == null) continue;
                return value;
            }
            catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }
        return null;
    }

    /**
     * A type qualifies when its class name contains "SuggestionProvider", or when any of its
     * interfaces or superclasses qualifies, checked recursively up to Object.
     */
    private boolean looksLikeCommandSuggestionSource(Class<?> type) {
        if (type == null) {
            return false;
        }
        String name = type.getName();
        if (name.contains("SuggestionProvider") || name.contains("SharedSuggestionProvider")) {
            return true;
        }
        for (Class iface : type.getInterfaces()) {
            if (!this.looksLikeCommandSuggestionSource((Class<?>)iface)) continue;
            return true;
        }
        return this.looksLikeCommandSuggestionSource(type.getSuperclass());
    }

    /**
     * Draws the suggestion panel below the command box, clamped to the editor area. For
     * editorHeight 540 and a box at y 300 that is 20 px tall, y is 324 and h is min(220, max(40,
     * 208)) = 208; 324 + 208 is not past 532, so y stays 324.
     */
    private void drawCommandPreviewSuggestions(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        if (this.commandInputBox == null || !this.isCommandInputFocused() || this.commandPreviewSuggestions.isEmpty()) {
            this.commandPreviewRect = null;
            return;
        }
        FieldStyle field = this.fieldStyle(this.commandInputBox);
        int w = Math.min(this.editorWidth() - 32, Math.max(180, field == null ? 240 : field.width()));
        int x = Math.max(8, Math.min(this.editorWidth() - w - 8, field == null ? 24 : field.x()));
        int y = field == null ? 120 : field.y() + field.height() + 4;
        int h = Math.min(220, Math.max(40, this.editorHeight() - y - 8));
        if (y + h > this.editorHeight() - 8) {
            y = Math.max(8, this.editorHeight() - h - 8);
        }
        this.commandPreviewRect = new BlueprintRect(x, y, w, h);
        EditorFlyoutUi.drawPanel(graphics, x, y, w, h);
        String header = this.commandPreviewGuideOnly
                ? LorvifenGameEditorText.translateOrFallback("lorvifen_rpg_maker.editor.command_guide",
                "Command guide - @s = player, @npc = current NPC context")
                : LorvifenGameEditorText.translateOrFallback("lorvifen_rpg_maker.editor.command_preview",
                "Command preview - @s = current player");
        // The header may wrap to several lines, but never takes more than half the panel, and is
        // at least 10 px tall.
        int titleH = Math.min(Math.max(10, h / 2), EditorLabelUi.height(this.font, LorvifenGameEditorText.literal(header), w - 16));
        GuiComponentLabelViewport.draw(graphics, this.font, "remnant.command.header", header, x + 8, y + 6, w - 16, titleH, 0xFF8DB7FF, 1.0f, false, null);
        this.completeCommand.entries(this.commandPreviewSuggestions.stream().map(v -> List.of(LorvifenGameEditorText.literal((String)v))).toList());
        this.completeCommand.bounds(this.font, x + 4, y + titleH + 10, w - 8, Math.max(10, h - titleH - 14));
        this.completeCommand.draw(graphics, this.font, this.commandPreviewSelectedIndex, mouseX, mouseY);
    }

    /**
     * Finds the stored placement for a box by identity, or null when the box was not made by
     * addBox in this build.
     */
    private FieldStyle fieldStyle(EditBox box) {
        if (box == null) {
            return null;
        }
        for (FieldStyle style : this.fieldStyles) {
            if (style.box() != box) continue;
            return style;
        }
        return null;
    }

    private String[] ftbQuestIds() {
        FtbQuestEntry[] entries = this.ftbQuestEntries();
        String[] ids = new String[entries.length];
        for (int i = 0; i < entries.length; ++i) {
            ids[i] = entries[i].id;
        }
        return ids;
    }

    /**
     * Builds the quest list once and caches it. Entries are sorted by lower-cased title, or by id
     * when the title is blank, with the id breaking ties.
     */
    private FtbQuestEntry[] ftbQuestEntries() {
        if (this.ftbQuestCache != null) {
            return this.ftbQuestCache;
        }
        LinkedHashMap<String, FtbQuestEntry> entries = new LinkedHashMap<String, FtbQuestEntry>();
        this.collectRuntimeFtbQuestEntries(entries);
        ArrayList<FtbQuestEntry> sorted = new ArrayList<FtbQuestEntry>(entries.values());
        sorted.sort(Comparator.comparing((FtbQuestEntry entry) -> firstNonBlank(entry.title, entry.id).toLowerCase(Locale.ROOT)).thenComparing(entry -> entry.id));
        this.ftbQuestCache = sorted.toArray(new FtbQuestEntry[0]);
        return this.ftbQuestCache;
    }

    /**
     * Does nothing unless the mod id "ftbquests" is loaded. Quests are read with collect(Class)
     * first, and read from getAllObjects() instead when that call fails or finds nothing.
     */
    private void collectRuntimeFtbQuestEntries(Map<String, FtbQuestEntry> entries) {
        if (!LorvifenPlatform.isModLoaded("ftbquests")) {
            return;
        }
        if (!this.tryCollectFtbQuestEntries(entries) || entries.isEmpty()) {
            this.tryCollectFtbAllObjects(entries);
        }
    }

    /**
     * Calls collect with the Quest class on the quest file and adds each item it returns. Any
     * Throwable, including a missing class, counts as failure.
     */
    private boolean tryCollectFtbQuestEntries(Map<String, FtbQuestEntry> entries) {
        try {
            Object file = this.ftbQuestFile();
            if (file == null) {
                return false;
            }
            Class<?> questClass = Class.forName("dev.ftb.mods.ftbquests.quest.Quest");
            Method collectMethod = RemnantMsgEditorScreen.findMethodInHierarchy(file.getClass(), "collect", "collect", Class.class);
            Object collected = collectMethod.invoke(file, questClass);
            if (collected instanceof Iterable) {
                for (Object quest : (Iterable)collected) {
                    this.addFtbQuestObjectEntry(entries, quest);
                }
            }
            return true;
        }
        catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Fallback that walks every object the quest file returns and keeps only Quest instances.
     * Failures leave the map as it is.
     */
    private void tryCollectFtbAllObjects(Map<String, FtbQuestEntry> entries) {
        try {
            Object file = this.ftbQuestFile();
            if (file == null) {
                return;
            }
            Class<?> questClass = Class.forName("dev.ftb.mods.ftbquests.quest.Quest");
            Method allObjectsMethod = RemnantMsgEditorScreen.findMethodInHierarchy(file.getClass(), "getAllObjects", "getAllObjects", (Class<?>[])new Class[0]);
            Object allObjects = allObjectsMethod.invoke(file, new Object[0]);
            if (allObjects instanceof Iterable) {
                for (Object object : (Iterable)allObjects) {
                    if (!questClass.isInstance(object)) continue;
                    this.addFtbQuestObjectEntry(entries, object);
                }
            }
        }
        catch (Throwable throwable) {
        }
    }

    private Object ftbQuestFile() {
        return ClientFtbQuestAccess.questFile();
    }

    /**
     * The first entry with a given id wins, and objects whose id cannot be read or cleaned are
     * skipped.
     */
    private void addFtbQuestObjectEntry(Map<String, FtbQuestEntry> entries, Object object) {
        String id = this.ftbQuestObjectId(object);
        if (id.isBlank() || entries.containsKey(id)) {
            return;
        }
        entries.put(id, new FtbQuestEntry(id, this.ftbQuestObjectTitle(object)));
    }

    /**
     * A numeric id is written as 16 upper-case hex digits: 255 gives "00000000000000FF". Any other
     * value goes through cleanFtbQuestId. When the getId call fails, an "id" field is tried, and
     * when that fails too the result is empty.
     */
    private String ftbQuestObjectId(Object object) {
        if (object == null) {
            return "";
        }
        try {
            Method method = RemnantMsgEditorScreen.findMethodInHierarchy(object.getClass(), "getId", "getId", (Class<?>[])new Class[0]);
            Object id = method.invoke(object, new Object[0]);
            if (id instanceof Number) {
                Number number = (Number)id;
                return String.format(Locale.ROOT, "%016X", number.longValue());
            }
            return this.cleanFtbQuestId(String.valueOf(id));
        }
        catch (ReflectiveOperationException | RuntimeException ignored) {
            try {
                Field field = RemnantMsgEditorScreen.findFieldInHierarchy(object.getClass(), "id", "id");
                Object id = field.get(object);
                if (id instanceof Number) {
                    Number number = (Number)id;
                    return String.format(Locale.ROOT, "%016X", number.longValue());
                }
                return this.cleanFtbQuestId(String.valueOf(id));
            }
            catch (ReflectiveOperationException | RuntimeException ignored2) {
                return "";
            }
        }
    }

    /**
     * Tries the getters first, then the fields, in the listed order, and returns the first one
     * that is non-blank after cleaning. If every one is blank it returns an empty string.
     */
    private String ftbQuestObjectTitle(Object object) {
        String[] parts = new String[]{this.invokeStringNoArg(object, "getCustomTitle"), this.invokeStringNoArg(object, "getRawCustomTitle"), this.invokeStringNoArg(object, "getRawTitle"), this.invokeStringNoArg(object, "getTitle"), this.invokeStringNoArg(object, "getName"), this.invokeStringNoArg(object, "getDisplayName"), this.readStringField(object, "customTitle"), this.readStringField(object, "rawTitle"), this.readStringField(object, "title"), this.readStringField(object, "name")};
        for (String part : parts) {
            String clean = this.cleanDisplayText(part);
            if (clean.isBlank()) continue;
            return clean;
        }
        return "";
    }

    /**
     * Returns "Title [ID]" for a known quest and the cleaned id for an unknown one. Input with no
     * usable hex id comes back unchanged.
     */
    private String ftbQuestTitle(String rawId) {
        String id = this.cleanFtbQuestId(rawId);
        if (id.isBlank()) {
            return rawId == null ? "" : rawId;
        }
        for (FtbQuestEntry entry : this.ftbQuestEntries()) {
            if (!id.equals(entry.id)) continue;
            return RemnantMsgEditorScreen.firstNonBlank(entry.title, id) + (entry.title.isBlank() ? "" : " [" + id + "]");
        }
        return id;
    }

    /**
     * Takes the first run of 8 to 16 hex digits and upper-cases it. For "quest 1a2b3c4d" the run
     * is "1A2B3C4D", which is padded to "000000001A2B3C4D"; input with no such run gives an empty
     * string.
     */
    private String cleanFtbQuestId(String raw) {
        String id = raw == null ? "" : raw.trim();
        if (id.isBlank()) {
            return "";
        }
        Matcher matcher = FTB_HEX_ID_PATTERN.matcher(id);
        if (!matcher.find()) {
            return "";
        }
        String clean = matcher.group().toUpperCase(Locale.ROOT);
        // Left-pad shorter hex ids with zeros to 16 digits.
        return clean.length() < 16 ? String.format(Locale.ROOT, "%16s", clean).replace(' ', '0') : clean;
    }

    /**
     * Calls a no-argument method by name and turns the result into text. A missing method or any
     * exception gives an empty string.
     */
    private String invokeStringNoArg(Object object, String methodName) {
        if (object == null) {
            return "";
        }
        try {
            Method method = RemnantMsgEditorScreen.findMethodInHierarchy(object.getClass(), methodName, methodName, (Class<?>[])new Class[0]);
            return this.stringifyDisplayValue(method.invoke(object, new Object[0]));
        }
        catch (ReflectiveOperationException | RuntimeException ignored) {
            return "";
        }
    }

    /**
     * Reads a field by name anywhere in the class hierarchy and turns its value into text; empty
     * on any failure.
     */
    private String readStringField(Object object, String fieldName) {
        if (object == null) {
            return "";
        }
        try {
            Field field = RemnantMsgEditorScreen.findFieldInHierarchy(object.getClass(), fieldName, fieldName);
            return this.stringifyDisplayValue(field.get(object));
        }
        catch (ReflectiveOperationException | RuntimeException ignored) {
            return "";
        }
    }

    /**
     * Prefers the text a component gives through componentString, and falls back to String.valueOf
     * when that text is blank.
     */
    private String stringifyDisplayValue(Object value) {
        if (value == null) {
            return "";
        }
        String component = RemnantMsgEditorScreen.componentString(value).trim();
        return component.isBlank() ? String.valueOf(value) : component;
    }

    /**
     * Calls the first public no-argument method of the two names that exists and returns its
     * result as a string. When neither works it returns the object's toString.
     */
    private static String componentString(Object component) {
        if (component == null) {
            return "";
        }
        for (String name : new String[]{"getString", "m_7532_"}) {
            try {
                Object value = component.getClass().getMethod(name, new Class[0]).invoke(component, new Object[0]);
                return value == null ? "" : String.valueOf(value);
            }
            catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }
        return String.valueOf(component);
    }

    /**
     * Trims, removes section-sign formatting codes, and then drops one pair of braces around the
     * whole text. "§a{Find the Cave}" becomes "Find the Cave".
     */
    private String cleanDisplayText(String raw) {
        String value = raw == null ? "" : raw.trim();
        if (value.isBlank()) {
            return "";
        }
        // Strip section-sign formatting codes.
        value = value.replaceAll("(?i)\\x{00A7}[0-9A-FK-OR]", "").trim();
        if (value.length() >= 2 && value.startsWith("{") && value.endsWith("}")) {
            value = value.substring(1, value.length() - 1).trim();
        }
        return value;
    }

    /**
     * Copies the text of widgets that exist in this build into draftRoot, after normalizing it.
     * Keys without a box keep their draft values, and only the rule on the current page is
     * written. Type is forced to "remnant_msg" and legacy keys are removed last.
     */
    private void syncFields() {
        this.ensureModernSchema();
        if (this.boxes.containsKey("id")) {
            this.putString("id", RemnantMsgDefinition.sanitizeId(this.rawFieldOr("id", this.string("id", RemnantMsgEditorScreen.stripJson(this.loadedFile)))));
        }
        if (this.boxes.containsKey("name")) {
            this.putString("name", this.rawFieldOr("name", this.string("name", "Remnant Message")).trim());
        }
        if (this.boxes.containsKey("gui")) {
            this.putString("gui", RemnantMsgDefinition.ensureJson(this.rawFieldOr("gui", this.string("gui", "default_remnant_msg_gui.json"))));
        }
        if (this.messageBox != null) {
            this.syncMessageBoxText();
        }
        if ("use_conditions".equals(this.page)) {
            this.writeConditionFields(this.selectedCondition(true));
        } else if ("message_conditions".equals(this.page)) {
            this.writeConditionFields(this.selectedCondition(false));
        } else if ("message_actions".equals(this.page)) {
            this.writeActionFields(this.selectedAction());
        }
        this.draftRoot.addProperty("type", "remnant_msg");
        this.removeLegacyKeys();
    }

    /**
     * Serializes the draft; when it is null, defaults named after the loaded file are serialized
     * instead.
     */
    private String currentUndoSnapshot() {
        return GSON.toJson(this.draftRoot == null ? RemnantMsgDefinition.defaults(RemnantMsgEditorScreen.stripJson(this.loadedFile)) : this.draftRoot);
    }

    /**
     * Syncs first so text typed since the last rebuild is part of the snapshot handed to the
     * history. Redo works the same way.
     */
    private void undoEditorChange() {
        this.syncFields();
        this.restoreUndoSnapshot(this.undoHistory.undo(this.currentUndoSnapshot()));
    }

    private void redoEditorChange() {
        this.syncFields();
        this.restoreUndoSnapshot(this.undoHistory.redo(this.currentUndoSnapshot()));
    }

    private static final String MESSAGE_PAGE = "message";
    private static final String DEFAULT_GUI_FILE = "default_remnant_msg_gui.json";
    private static final String DEFAULT_MESSAGE_FILE = "sample_message.json";
    private static final String DEFAULT_MESSAGE_RESOURCE = "lorvifen_rpg_maker_defaults/remnant_msg/messages/sample_message.json";
    private static final String DEFAULT_GUI_RESOURCE = "lorvifen_rpg_maker_defaults/gui/default_remnant_msg_gui.json";
    private static final String REMNANT_GUI_KIND = "gui";
    /**
     * Replaces the draft with a normalized copy of the snapshot, closes overlays, the flyout and
     * the style menu, and rebuilds. Blank, non-object or unreadable snapshots are ignored, and the
     * flag is always cleared in finally.
     */
    private void restoreUndoSnapshot(String snapshot) {
        if (snapshot == null || snapshot.isBlank()) return;
        try {
            JsonElement parsed = JsonParser.parseString(snapshot);
            if (!parsed.isJsonObject()) return;
            restoringUndoSnapshot = true;
            draftRoot = RemnantMsgJsonMapper.normalizeMessageRoot(parsed.getAsJsonObject(), loadedFile);
            loadOpen = false;
            saveAsOpen = false;
            closeSelectFlyout();
            closeTextStyleMenu();
            draggingMessageTextSelection = false;
            init();
        } catch (RuntimeException ignored) {
        } finally {
            restoringUndoSnapshot = false;
        }
    }

    /**
     * Shifts the style spans for the change between the stored text and the box text before
     * storing the new text. It is called after drags and typed keys, so the spans stay aligned.
     */
    private void syncMessageBoxText() {
        if (messageBox == null) return;
        String before = string("message", "");
        String after = getMultilineValue(messageBox);
        adjustMessageStylesForEdit(draftRoot, before, after);
        putString("message", after);
    }

    /**
     * Writes each box that exists into the condition. "value" is also written to "amount". Faction
     * and advancement values are also written to "key", and because they run after the key box
     * they overwrite it.
     */
    private void writeConditionFields(JsonObject condition) {
        if (condition == null) return;
        if (boxes.containsKey("condition.key")) put(condition, "key", rawFieldOr("condition.key", string(condition, "key", "")));
        if (boxes.containsKey("condition.value")) {
            String value = rawFieldOr("condition.value", string(condition, "value", ""));
            put(condition, "value", value);
            put(condition, "amount", value);
        }
        if (boxes.containsKey("condition.faction")) {
            String value = rawFieldOr("condition.faction", string(condition, "faction", ""));
            put(condition, "faction", value);
            put(condition, "key", value);
        }
        if (boxes.containsKey("condition.advancement")) {
            String value = rawFieldOr("condition.advancement", string(condition, "advancement", ""));
            put(condition, "advancement", value);
            put(condition, "key", value);
        }
        if (boxes.containsKey("condition.quest")) put(condition, "quest", rawFieldOr("condition.quest", string(condition, "quest", "")));
        if (boxes.containsKey("condition.task")) put(condition, "task", rawFieldOr("condition.task", string(condition, "task", "0")));
    }

    /**
     * Writes each action box that exists. A command action keeps "command" and "value" the same,
     * and gets a "command" copied from "value" when it has none.
     */
    private void writeActionFields(JsonObject action) {
        if (action == null) return;
        String type = actionType(action);
        if (boxes.containsKey("action.value")) {
            String value = rawFieldOr("action.value", firstNonBlank(string(action, "command", ""), string(action, "value", "")));
            if ("command".equals(type)) put(action, "command", value);
            put(action, "value", value);
        }
        if (boxes.containsKey("action.key")) put(action, "key", rawFieldOr("action.key", string(action, "key", "")));
        if (boxes.containsKey("action.itemId")) put(action, "itemId", rawFieldOr("action.itemId", string(action, "itemId", "")));
        if (boxes.containsKey("action.count")) put(action, "count", rawFieldOr("action.count", string(action, "count", "1")));
        if (boxes.containsKey("action.faction")) put(action, "faction", rawFieldOr("action.faction", string(action, "faction", "")));
        if (boxes.containsKey("action.amount")) put(action, "amount", rawFieldOr("action.amount", string(action, "amount", "0")));
        if (boxes.containsKey("action.advancement")) put(action, "advancement", rawFieldOr("action.advancement", string(action, "advancement", "")));
        if (boxes.containsKey("action.quest")) put(action, "quest", rawFieldOr("action.quest", string(action, "quest", "")));
        if (boxes.containsKey("action.task")) put(action, "task", rawFieldOr("action.task", string(action, "task", "0")));
        if ("command".equals(type) && !action.has("command")) {
            String value = string(action, "value", "");
            put(action, "command", value);
        }
    }

    /**
     * Keeps pending text for the undo record, forgets the remembered JSON source, and starts a
     * default draft named new_remnant_msg on the message page. The initial-load wait is cleared so
     * the fields show.
     */
    private void createNew() {
        syncFields();
        EditorSessionMemory.clearJsonSource();
        closeSelectFlyout();
        closeTextStyleMenu();
        awaitingInitialMessage = false;
        loadedFile = "new_remnant_msg.json";
        draftRoot = RemnantMsgDefinition.defaults("new_remnant_msg");
        page = MESSAGE_PAGE;
        status = "New remnant message draft.";
        loadOpen = false;
        saveAsOpen = false;
        init();
    }

    /**
     * Opens the load overlay with an empty search and asks for a fresh listing. The status
     * reflects the list already held; the reply updates the rows when it arrives.
     */
    private void openLoad() {
        syncFields();
        closeSelectFlyout();
        closeTextStyleMenu();
        guiFindOpen = false;
        loadOpen = true;
        loadSearch = "";
        loadScroll = 0;
        saveAsOpen = false;
        jsonPipeline.requestList("remnant_msg");
        status = files.isEmpty() ? "No remnant message JSON files." : "Choose a remnant message JSON.";
        init();
    }

    /**
     * Opens the layout finder with the current "gui" value preselected, and asks for a fresh "gui"
     * listing.
     */
    private void openGuiFind() {
        syncFields();
        closeSelectFlyout();
        closeTextStyleMenu();
        guiFindOpen = true;
        guiFindSearch = "";
        guiFindScroll = 0;
        guiFindScrollbarDragging = false;
        requestedGuiPath = "";
        selectedGuiFile = indexOfGuiFile(string("gui", DEFAULT_GUI_FILE));
        loadOpen = false;
        saveAsOpen = false;
        jsonPipeline.requestList(REMNANT_GUI_KIND);
        status = guiFiles.isEmpty()
            ? translated("screen.lorvifen_rpg_maker.remnant.picker.empty", "No matching entries")
            : translated("screen.lorvifen_rpg_maker.remnant.picker.gui.context", "Choose a Remnant Message GUI JSON from the shared GUI folder.");
        init();
    }

    /**
     * Keeps the typed search for the next opening and cancels any pending check by clearing
     * requestedGuiPath.
     */
    private void closeGuiFind() {
        guiFindSearch = rawFieldOr("guiFindSearch", guiFindSearch);
        guiFindOpen = false;
        guiFindScrollbarDragging = false;
        requestedGuiPath = "";
        init();
    }

    private void openSaveAs() {
        syncFields();
        closeSelectFlyout();
        closeTextStyleMenu();
        guiFindOpen = false;
        saveAsOpen = true;
        loadOpen = false;
        init();
    }

    /**
     * Does not set the layout yet. It loads the chosen file so receiveServerJsonData can check
     * that it is a remnant message layout first. With no match or no selection, only the status
     * changes.
     */
    private void applySelectedGuiJson() {
        guiFindSearch = rawFieldOr("guiFindSearch", guiFindSearch);
        EditorJsonViewer.View<String> view = guiFindView();
        if (view.total() <= 0 || view.selectedSourceIndex() < 0) {
            status = translated("screen.lorvifen_rpg_maker.remnant.picker.empty", "No matching entries");
            return;
        }
        selectedGuiFile = view.selectedSourceIndex();
        String selectedPath = EditorJsonViewer.normalizeRelativeJsonPath(guiFiles.get(selectedGuiFile), DEFAULT_GUI_FILE);
        requestedGuiPath = selectedPath;
        status = translated("screen.lorvifen_rpg_maker.remnant.picker.gui.validating", "Validating Remnant Message GUI: ") + selectedPath;
        jsonPipeline.requestLoad(REMNANT_GUI_KIND, selectedPath);
    }

    /**
     * Discards text typed since the last rebuild, because there is no syncFields here. The draft
     * goes back to defaults named after the loaded file, which stays the save target.
     */
    private void resetDraft() {
        closeSelectFlyout();
        closeTextStyleMenu();
        draftRoot = RemnantMsgDefinition.defaults(stripJson(loadedFile));
        page = MESSAGE_PAGE;
        status = "Draft reset.";
        init();
    }

    private void save() {
        syncFields();
        saveTo(loadedFile);
    }

    /**
     * A blank name keeps the overlay open and sets a status. Otherwise the name gets a ".json"
     * extension and becomes the new save target.
     */
    private void saveAs() {
        syncFields();
        String name = saveAsBox == null ? rawFieldOr("saveAs", "") : getBoxValue(saveAsBox);
        if (name.isBlank()) {
            status = "File name required.";
            return;
        }
        saveAsOpen = false;
        saveTo(ensureJson(name));
        init();
    }

    /**
     * Does nothing while the first load is pending, so the placeholder defaults cannot overwrite
     * the real file. The target becomes loadedFile, the source is remembered, and a fresh listing
     * is requested.
     */
    private void saveTo(String file) {
        if (awaitingInitialMessage) return;
        syncFields();
        loadedFile = ensureJson(file);
        RemnantMsgStorageAdapter.ServerJsonPayload payload = RemnantMsgStorageAdapter.messageSavePayload(loadedFile, draftRoot);
        jsonPipeline.save(payload.kind(), payload.path(), payload.json());
        EditorSessionMemory.rememberJsonSourceForActive(payload.kind(), payload.path(), "");
        jsonPipeline.requestList("remnant_msg");
        status = "Saved remnant message JSON: " + loadedFile;
    }

    /**
     * Loads the highlighted file by its index into files, not by its filtered row. loadedFile
     * changes only when the reply arrives.
     */
    private void loadSelected() {
        loadSearch = rawFieldOr("loadSearch", loadSearch);
        EditorJsonViewer.View<String> view = loadView();
        if (view.total() <= 0 || view.selectedSourceIndex() < 0) {
            status = "No remnant message JSON files.";
            return;
        }
        closeSelectFlyout();
        closeTextStyleMenu();
        selectedFile = view.selectedSourceIndex();
        // loadedFile keeps the current file until the selection's content arrives through the
        // pipeline.
        String selectedPath = files.get(selectedFile);
        jsonPipeline.requestLoad("remnant_msg", selectedPath);
        loadOpen = false;
        page = MESSAGE_PAGE;
        status = "Loading " + selectedPath;
        init();
    }

    /**
     * Handles listings. For "gui" it sorts and stores the paths, keeps the selection in range, and
     * on an open finder reselects the current layout unless the user is searching. For
     * "remnant_msg" it stores the paths and rebuilds only if the load overlay is open. Other kinds
     * are ignored.
     */
    @Override
    public void receiveServerJsonList(String kind, List<String> entries) {
        if (REMNANT_GUI_KIND.equals(kind)) {
            ensureDefaultRemnantGuiJson(entries);
            guiFiles.clear();
            if (entries != null) guiFiles.addAll(entries);
            guiFiles.sort(String.CASE_INSENSITIVE_ORDER);
            // Clamps the selection to the new list: with 3 entries a stored 5 becomes 2, and an
            // empty list gives 0.
            selectedGuiFile = clamp(selectedGuiFile, 0, Math.max(0, guiFiles.size() - 1));
            if (guiFindOpen) {
                int current = indexOfGuiFile(string("gui", DEFAULT_GUI_FILE));
                if (current >= 0 && guiFindSearch.isBlank()) selectedGuiFile = current;
                init();
            }
            return;
        }
        if (!"remnant_msg".equals(kind)) return;
        ensureDefaultRemnantMsgJson(entries);
        files.clear();
        loadSearch = rawFieldOr("loadSearch", loadSearch);
        if (entries != null) files.addAll(entries);
        selectedFile = clamp(selectedFile, 0, Math.max(0, files.size() - 1));
        if (loadOpen) init();
    }

    /**
     * Checks once per screen whether the sample message exists. If it is missing, it saves the
     * bundled copy and lists again; that second listing finds the flag set and returns at once.
     */
    private void ensureDefaultRemnantMsgJson(List<String> entries) {
        if (remnantMsgDefaultChecked) return;
        remnantMsgDefaultChecked = true;
        if (hasEntry(entries, DEFAULT_MESSAGE_FILE)) return;
        jsonPipeline.save("remnant_msg", DEFAULT_MESSAGE_FILE, defaultRemnantMsgJson());
        jsonPipeline.requestList("remnant_msg");
    }

    private void ensureDefaultRemnantGuiJson(List<String> entries) {
        if (remnantGuiDefaultChecked) return;
        remnantGuiDefaultChecked = true;
        if (hasEntry(entries, DEFAULT_GUI_FILE)) return;
        jsonPipeline.save(REMNANT_GUI_KIND, DEFAULT_GUI_FILE, defaultRemnantGuiJson());
        jsonPipeline.requestList(REMNANT_GUI_KIND);
    }

    /**
     * Compares ignoring case, with backslashes turned into slashes, and matches either the whole
     * entry or its last path part. "remnant/Sample_Message.json" matches "sample_message.json".
     */
    private static boolean hasEntry(List<String> entries, String fileName) {
        String target = fileName == null ? "" : fileName.replace('\\', '/').toLowerCase(Locale.ROOT);
        if (target.isBlank() || entries == null) return false;
        for (String entry : entries) {
            String clean = entry == null ? "" : entry.replace('\\', '/').toLowerCase(Locale.ROOT);
            if (clean.equals(target) || clean.endsWith("/" + target)) return true;
        }
        return false;
    }

    /**
     * Compares normalized paths ignoring case. When nothing matches it returns 0, or -1 only when
     * there are no layout files.
     */
    private int indexOfGuiFile(String value) {
        String target = EditorJsonViewer.normalizeRelativeJsonPath(value, DEFAULT_GUI_FILE);
        for (int i = 0; i < guiFiles.size(); i++) {
            String candidate = EditorJsonViewer.normalizeRelativeJsonPath(guiFiles.get(i), DEFAULT_GUI_FILE);
            if (target.equalsIgnoreCase(candidate)) return i;
        }
        return guiFiles.isEmpty() ? -1 : 0;
    }

    /**
     * Reads the bundled sample from the classpath as UTF-8, and falls back to the mapper's
     * built-in JSON when the resource is missing or cannot be read.
     */
    private String defaultRemnantMsgJson() {
        String resource = DEFAULT_MESSAGE_RESOURCE;
        try (InputStream input = RemnantMsgEditorScreen.class.getClassLoader().getResourceAsStream(resource)) {
            if (input != null) return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception ignored) {
        }
        return RemnantMsgJsonMapper.defaultMessageJson();
    }

    /**
     * Reads the bundled layout when present. Otherwise it builds one in code: a 420 by 190 stage
     * holding an invisible panel, a dialog text area showing the {message} placeholder, and a
     * close button whose label is a translation key.
     */
    private String defaultRemnantGuiJson() {
        String resource = DEFAULT_GUI_RESOURCE;
        try (InputStream input = RemnantMsgEditorScreen.class.getClassLoader().getResourceAsStream(resource)) {
            if (input != null) return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception ignored) {
        }
        JsonObject root = new JsonObject();
        root.addProperty("guiType", "remnant_msg");
        root.addProperty("layoutVersion", 1);
        root.addProperty("id", "default_remnant_msg_gui");
        root.addProperty("designPreset", "standard");
        JsonObject buttonConfig = new JsonObject();
        JsonArray vanillaButtons = new JsonArray();
        buttonConfig.add("vanillaButtons", vanillaButtons);
        root.add("buttonConfig", buttonConfig);

        JsonObject style = new JsonObject();
        style.addProperty("enabled", true);
        style.addProperty("fillColor", "#181D24");
        style.addProperty("fillOpacity", 87);
        style.addProperty("borderColor", "#8DB7FF");
        style.addProperty("outlineGlow", 20);
        root.add("defaultUiStyle", style);

        JsonObject stage = new JsonObject();
        stage.addProperty("width", 420);
        stage.addProperty("height", 190);
        stage.addProperty("runtimeScalePercent", 100);
        stage.addProperty("backgroundColor", "");
        stage.addProperty("backgroundColorNone", true);
        stage.addProperty("backgroundFrameNone", true);
        stage.addProperty("backgroundOverlayColor", "");
        stage.addProperty("backgroundOverlayColorNone", true);
        stage.addProperty("backgroundOverlayOpacity", 0);
        stage.addProperty("backgroundImageOpacity", 100);
        stage.addProperty("backgroundBlur", 0);
        JsonObject grid = new JsonObject();
        grid.addProperty("width", 4);
        grid.addProperty("height", 4);
        stage.add("grid", grid);
        root.add("stage", stage);

        JsonArray elements = new JsonArray();
        JsonObject panel = new JsonObject();
        panel.addProperty("id", "message_panel");
        panel.addProperty("type", "panel");
        panel.addProperty("enabled", true);
        panel.addProperty("x", 0);
        panel.addProperty("y", 0);
        panel.addProperty("w", 420);
        panel.addProperty("h", 190);
        panel.addProperty("opacity", 0);
        panel.addProperty("fill", "");
        panel.addProperty("fillColor", "");
        panel.addProperty("fillOpacity", 0);
        panel.addProperty("fillNone", true);
        panel.addProperty("border", "");
        panel.addProperty("borderColor", "");
        panel.addProperty("borderNone", true);
        panel.addProperty("outlineGlow", 0);
        panel.addProperty("borderGlow", 0);
        panel.addProperty("effect", "none");
        panel.addProperty("effectOpacity", 0);
        elements.add(panel);

        JsonObject text = new JsonObject();
        text.addProperty("id", "message_text");
        text.addProperty("type", "dialog");
        text.addProperty("enabled", true);
        text.addProperty("x", 18);
        text.addProperty("y", 48);
        text.addProperty("w", 384);
        text.addProperty("h", 108);
        text.addProperty("text", "{message}");
        text.addProperty("fillNone", true);
        text.addProperty("borderNone", true);
        text.addProperty("dialogTextAnim", "none");
        text.addProperty("dialogCursorStyle", "none");
        elements.add(text);

        JsonObject close = new JsonObject();
        close.addProperty("id", "close_button");
        close.addProperty("type", "remnant_close_button");
        close.addProperty("enabled", true);
        close.addProperty("x", 338);
        close.addProperty("y", 160);
        close.addProperty("w", 64);
        close.addProperty("h", 20);
        close.addProperty("text", "lorvifen_rpg_maker.runtime.remnant_msg.close");
        close.addProperty("textTranslationKey", true);
        close.addProperty("fillColor", "#243D63");
        close.addProperty("fillOpacity", 100);
        close.addProperty("fillColorInherited", false);
        close.addProperty("fillOpacityInherited", false);
        close.addProperty("borderColor", "#8DB7FF");
        close.addProperty("borderNone", false);
        close.addProperty("outlineGlow", 0);
        elements.add(close);

        root.add("elements", elements);
        return GSON.toJson(root);
    }

    /**
     * For "gui" replies, only the path being checked is accepted. A file whose guiType is not
     * remnant_msg is rejected with a status; a valid one becomes the draft's "gui" and closes the
     * finder. For "remnant_msg" replies, the draft is replaced and the wait ends. Other kinds are
     * ignored.
     */
    @Override
    public void receiveServerJsonData(String kind, String path, String json) {
        if ("gui".equals(kind)) {
            String cleanPath = EditorJsonViewer.normalizeRelativeJsonPath(
                    path,
                    "default_remnant_msg_gui.json");
            if (requestedGuiPath.isBlank() || !requestedGuiPath.equalsIgnoreCase(cleanPath)) {
                return;
            }
            if (!EditorJsonViewer.matchesGuiTypeJson(json, "remnant_msg")) {
                requestedGuiPath = "";
                status = translated(
                        "screen.lorvifen_rpg_maker.remnant.picker.gui.invalid",
                        "Selected GUI JSON is not a Remnant Message GUI: ") + cleanPath;
                init();
                return;
            }
            putString("gui", cleanPath);
            requestedGuiPath = "";
            guiFindOpen = false;
            guiFindScrollbarDragging = false;
            status = translated(
                    "screen.lorvifen_rpg_maker.remnant.picker.gui.selected",
                    "Selected Remnant Message GUI: ") + cleanPath;
            init();
            return;
        }
        if (!"remnant_msg".equals(kind)) {
            return;
        }
        awaitingInitialMessage = false;
        // The reply's path becomes the save target, and a blank path keeps the old one.
        loadedFile = ensureJson(path == null || path.isBlank() ? loadedFile : path);
        try {
            draftRoot = RemnantMsgJsonMapper.readMessageRoot(json, loadedFile);
            EditorSessionMemory.rememberJsonSourceForActive(kind, loadedFile, "");
            status = "";
        } catch (RuntimeException exception) {
            draftRoot = RemnantMsgDefinition.defaults(stripJson(loadedFile));
            status = "Load failed. Reset to defaults.";
        }
        // Each loaded file starts a new undo history, so undo cannot go back to a different file's
        // draft.
        undoHistory.reset(currentUndoSnapshot());
        init();
    }

    @Override
    public void receiveServerJsonLoadResult(
            long requestId,
            String kind,
            String path,
            boolean success,
            String json,
            String message) {
        // A failed first load ends the wait and shows the server's message, so the fields appear
        // instead of waiting forever.
        if (awaitingInitialMessage && "remnant_msg".equals(kind) && !success) {
            awaitingInitialMessage = false;
            status = message == null ? "" : message;
            init();
        }
        // A failed load of the layout being checked ends the check and shows the failure; failures
        // for other paths are ignored.
        if (!success && "gui".equals(kind) && !requestedGuiPath.isBlank()) {
            String cleanPath = EditorJsonViewer.normalizeRelativeJsonPath(
                    path,
                    "default_remnant_msg_gui.json");
            if (!requestedGuiPath.equalsIgnoreCase(cleanPath)) {
                return;
            }
            requestedGuiPath = "";
            status = translated(
                    "screen.lorvifen_rpg_maker.remnant.picker.gui.load_failed",
                    "GUI JSON load failed: ") + (message == null ? "" : message);
            init();
        }
    }

    /**
     * Saves pending text, closes every popup and drag, and rebuilds for the new page. Each page
     * keeps its own selection and scroll.
     */
    private void switchPage(String nextPage) {
        syncFields();
        closeSelectFlyout();
        closeTextStyleMenu();
        draggingMessageTextSelection = false;
        editListScrollbarDragging = false;
        editListScrollbarGrabOffsetY = 0;
        page = nextPage;
        init();
    }

    /**
     * Stores the row as the selected index for the current page's list; the message page has no
     * list and nothing changes.
     */
    private void selectEditRow(int index) {
        if ("use_conditions".equals(page)) {
            selectedUseCondition = index;
        } else if ("message_conditions".equals(page)) {
            selectedMessageCondition = index;
        } else if ("message_actions".equals(page)) {
            selectedMessageAction = index;
        }
    }

    /**
     * Deletes the checked conditions and keeps the selection at its old position, clamped to what
     * is left. Deleting from 5 conditions while index 4 is selected and leaving 3 moves the
     * selection to 2.
     */
    private void deleteSelectedCondition(boolean useConditions) {
        JsonArray conditions = array(useConditions ? "useConditions" : "messageConditions");
        if (conditions.size() <= 0) {
            return;
        }
        int index = clamp(conditionIndex(useConditions), 0, conditions.size() - 1);
        deleteCheckedRules(conditions);
        setConditionIndex(useConditions, clamp(index, 0, Math.max(0, conditions.size() - 1)));
        clampEditListScroll(conditions.size());
        status = "Condition deleted.";
    }

    /**
     * Steps the selected condition's type to the next one in the type list, wrapping at the end,
     * and then applies that type's defaults.
     */
    private void cycleConditionType(boolean useConditions) {
        syncFields();
        JsonObject condition = selectedCondition(useConditions);
        if (condition == null) {
            return;
        }
        put(condition, "type", nextValue(
                RemnantMsgConditionPanel.typeValues(true),
                conditionType(condition),
                "tag"));
        applyConditionDefaults(condition);
        init();
    }

    /**
     * Steps the op through the ops for the condition's type. An unknown op jumps to the first one.
     */
    private void cycleConditionOp(boolean useConditions) {
        syncFields();
        JsonObject condition = selectedCondition(useConditions);
        if (condition == null) {
            return;
        }
        put(condition, "op", nextValue(conditionOps(conditionType(condition)), conditionOp(condition), defaultConditionOp(conditionType(condition))));
        init();
    }

    /**
     * Steps the selected action's type and applies the new type's defaults.
     */
    private void cycleActionType() {
        syncFields();
        JsonObject action = selectedAction();
        if (action == null) {
            return;
        }
        put(action, "type", nextValue(
                RemnantMsgActionPanel.typeValues(true),
                actionType(action),
                "command"));
        applyActionDefaults(action);
        init();
    }

    /**
     * The op is stored under the key that actionOpKey gives for the type, so different action
     * types may keep their op in different fields.
     */
    private void cycleActionOp() {
        syncFields();
        JsonObject action = selectedAction();
        if (action == null) {
            return;
        }
        String key = actionOpKey(actionType(action));
        put(action, key, nextValue(actionOps(actionType(action)), actionOp(action), defaultActionOp(actionType(action))));
        init();
    }

    /**
     * Stores the next value after the draft's current one, with fallback used when the key is
     * missing.
     */
    private void cycleValue(String key, String[] values, String fallback) {
        putString(key, nextValue(values, string(key, fallback), fallback));
    }

    /**
     * Clamps the page's stored index to the array and saves it back. An entry that is not an
     * object is replaced in the array by a default condition, which is returned. An empty array
     * gives null.
     */
    private JsonObject selectedCondition(boolean useConditions) {
        JsonArray conditions = array(useConditions ? "useConditions" : "messageConditions");
        if (conditions.size() == 0) {
            return null;
        }
        int index = clamp(conditionIndex(useConditions), 0, conditions.size() - 1);
        setConditionIndex(useConditions, index);
        JsonElement element = conditions.get(index);
        if (element != null && element.isJsonObject()) {
            return element.getAsJsonObject();
        }
        JsonObject replacement = defaultCondition();
        conditions.set(index, replacement);
        return replacement;
    }

    /**
     * Same as selectedCondition for the actions array: it clamps selectedMessageAction, replaces a
     * non-object entry with a default action, and returns null for an empty array.
     */
    private JsonObject selectedAction() {
        JsonArray actions = array("messageActions");
        if (actions.size() == 0) {
            return null;
        }
        selectedMessageAction = clamp(selectedMessageAction, 0, actions.size() - 1);
        JsonElement element = actions.get(selectedMessageAction);
        if (element != null && element.isJsonObject()) {
            return element.getAsJsonObject();
        }
        JsonObject replacement = defaultAction();
        actions.set(selectedMessageAction, replacement);
        return replacement;
    }

    private JsonObject defaultCondition() {
        return RemnantMsgConditionPanel.defaultCondition();
    }

    private JsonObject defaultAction() {
        return RemnantMsgActionPanel.defaultAction();
    }

    private void applyConditionDefaults(JsonObject condition) {
        RemnantMsgConditionPanel.applyDefaults(condition);
    }

    private void applyActionDefaults(JsonObject action) {
        RemnantMsgActionPanel.applyDefaults(action);
    }

    /**
     * Normalizing may replace the rule elements, and checkedRules matches by identity, so checked
     * rows are saved by position first and marked again afterwards. Positions 0 and 2 of
     * useConditions stay checked; a position past the new size is dropped.
     */
    private void ensureModernSchema() {
        Map<String, List<Integer>> selected = new HashMap<>();
        for (String key : List.of("useConditions", "messageConditions", "messageActions")) {
            JsonArray values = DialogueDocument.array(draftRoot, key);
            List<Integer> indices = new ArrayList<>();
            for (int i = 0; i < values.size(); i++) {
                if (checkedRules.contains(values.get(i))) {
                    indices.add(i);
                }
            }
            selected.put(key, indices);
        }
        draftRoot = RemnantMsgJsonMapper.normalizeMessageRoot(draftRoot, loadedFile);
        checkedRules.clear();
        for (Map.Entry<String, List<Integer>> entry : selected.entrySet()) {
            JsonArray values = DialogueDocument.array(draftRoot, entry.getKey());
            for (int index : entry.getValue()) {
                if (index < values.size()) {
                    checkedRules.add(values.get(index));
                }
            }
        }
    }

    /**
     * Every page other than the two condition pages maps to messageActions.
     */
    private JsonArray editingRules() {
        return array("use_conditions".equals(page)
                ? "useConditions"
                : "message_conditions".equals(page)
                        ? "messageConditions"
                        : "messageActions");
    }

    /**
     * Walks backwards so removing an element does not shift the indices still to be visited. Each
     * removed element also leaves checkedRules.
     */
    private void deleteCheckedRules(JsonArray values) {
        for (int i = values.size() - 1; i >= 0; i--) {
            if (checkedRules.remove(values.get(i))) {
                values.remove(i);
            }
        }
    }

    /**
     * Header checkbox for the list, shown checked only when the array is non-empty and every rule
     * is checked. A click unchecks all when all were checked, and checks all otherwise.
     */
    private void addRuleSelectionCheck(int x, int y, JsonArray values) {
        boolean all = values.size() > 0;
        for (JsonElement value : values) {
            all &= checkedRules.contains(value);
        }
        boolean clear = all;
        addButton(x, y, 20, "", button -> {
            syncFields();
            for (JsonElement value : editingRules()) {
                if (clear) {
                    checkedRules.remove(value);
                } else {
                    checkedRules.add(value);
                }
            }
            init();
        });
        // Tags the button addButton just appended as a CHECKBOX so it is drawn as one.
        formStyles.put(styledButtons.get(styledButtons.size() - 1),
                new EditorFormStyle.State(EditorFormStyle.Role.CHECKBOX, all));
    }

    private void removeLegacyKeys() {
        RemnantMsgDocumentService.removeLegacyMessageKeys(draftRoot);
    }

    private void ensureArray(String key) {
        RemnantMsgDocumentService.ensureArray(draftRoot, key);
    }

    private JsonArray array(String key) {
        return RemnantMsgDocumentService.array(draftRoot, key);
    }

    /**
     * Clamps each page's stored selection to its array size by
     * RemnantMsgEditorController.clampIndex, so rebuilding never reads past an array.
     */
    private void clampSelections() {
        selectedUseCondition = RemnantMsgEditorController.clampIndex(
                selectedUseCondition,
                array("useConditions").size());
        selectedMessageCondition = RemnantMsgEditorController.clampIndex(
                selectedMessageCondition,
                array("messageConditions").size());
        selectedMessageAction = RemnantMsgEditorController.clampIndex(
                selectedMessageAction,
                array("messageActions").size());
    }

    private int conditionIndex(boolean useConditions) {
        return useConditions ? selectedUseCondition : selectedMessageCondition;
    }

    private void setConditionIndex(boolean useConditions, int index) {
        if (useConditions) {
            selectedUseCondition = index;
        } else {
            selectedMessageCondition = index;
        }
    }

    private String conditionType(JsonObject condition) {
        return RemnantMsgConditionPanel.type(condition);
    }

    private String conditionOp(JsonObject condition) {
        return RemnantMsgConditionPanel.op(condition);
    }

    private String[] conditionOps(String type) {
        return RemnantMsgConditionPanel.opsFor(type);
    }

    private String defaultConditionOp(String type) {
        return RemnantMsgConditionPanel.defaultOp(type);
    }

    private String defaultConditionKey(JsonObject condition) {
        return RemnantMsgConditionPanel.defaultKey(condition);
    }

    private String defaultConditionValue(JsonObject condition) {
        return RemnantMsgConditionPanel.defaultValue(condition);
    }

    private String actionType(JsonObject action) {
        return RemnantMsgActionPanel.type(action);
    }

    private String actionOp(JsonObject action) {
        return RemnantMsgActionPanel.op(action);
    }

    private String actionOpKey(String type) {
        return RemnantMsgActionPanel.opKey(type);
    }

    private String[] actionOps(String type) {
        return RemnantMsgActionPanel.opsFor(type);
    }

    private String defaultActionOp(String type) {
        return RemnantMsgActionPanel.defaultOp(type);
    }

    /**
     * At a scale within 0.01 of 1 it draws directly; otherwise it scales the pose. While a
     * dropdown is open, the screen gets a mouse position far off screen so nothing behind it shows
     * hover, and the dropdown gets the real position.
     */
    private void renderScaled(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        GuiComponentLabelViewport.beginFrame(this);
        double scale = renderScale();
        int editorMouseX = (int) Math.round(toEditorMouse(mouseX));
        int editorMouseY = (int) Math.round(toEditorMouse(mouseY));
        // While a dropdown is open the screen below gets an off-screen mouse so nothing shows hover.
        if (Math.abs(scale - 1.0) < 0.01) {
            renderScreen(graphics, EditorDropdownLayer.isOpen(this) ? -1000 : editorMouseX, EditorDropdownLayer.isOpen(this) ? -1000 : editorMouseY, partialTick);
            EditorDropdownLayer.render(this, graphics, editorMouseX, editorMouseY);
            return;
        }
        graphics.pose().pushMatrix();
        graphics.pose().scale((float) scale, (float) scale);
        renderScreen(graphics, EditorDropdownLayer.isOpen(this) ? -1000 : editorMouseX, EditorDropdownLayer.isOpen(this) ? -1000 : editorMouseY, partialTick);
        EditorDropdownLayer.render(this, graphics, editorMouseX, editorMouseY);
        graphics.pose().popMatrix();
    }

    /**
     * Draws one frame: the backdrop and panels, page captions, then the widgets, popups and style
     * menu. While a blocking overlay is open, the page controls from before it opened are drawn
     * first and the overlay is drawn on top.
     */
    private void renderScreen(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        baseLabels.beginFrame();
        popupLabels.beginFrame();
        activeLabels = baseLabels;
        completeCaptionSequence = 0;
        completeMouseX = mouseX;
        completeMouseY = mouseY;
        int screenWidth = editorWidth();
        int screenHeight = editorHeight();
        RemnantLayout layout = remnantLayout();
        graphics.fill(0, 0, screenWidth, screenHeight, 0xEE111820);
        DrmUiSkinRenderer.drawClientMainPanel(graphics, 12,
                50, screenWidth - 24, screenHeight - 62, 0xB51F2228,
                0xFF3A3F4A);
        EditorTopbarLayout.drawDivider(graphics, screenWidth);
        int panelRight = layout.rightX() + layout.rightW();
        drawPanel(graphics, layout.leftX(), layout.top(), panelRight - layout.leftX(),
                layout.bottom() - layout.top());
        int dividerHeight = layout.bottom() - layout.top();
        // Each divider sits in the middle of the gap between columns. With leftX 24, leftW 184 and
        // mainX 220 the gap is 12, so the left divider is at x 214.
        int leftDividerX = layout.leftX() + layout.leftW()
                + Math.max(1, (layout.mainX() - layout.leftX() - layout.leftW()) / 2);
        int rightDividerX = layout.mainX() + layout.mainW()
                + Math.max(1, (layout.rightX() - layout.mainX() - layout.mainW()) / 2);
        DrmUiSkinRenderer.drawClientVerticalDivider(graphics, leftDividerX, layout.top(),
                dividerHeight, 0xFF556172);
        drawLeftPanel(graphics, layout);
        drawMainPanel(graphics, layout, mouseX, mouseY);
        baseLabels.draw(graphics, font);
        drawRulePanelBoundaries(graphics, layout);
        boolean blockingFlyout = guiFindOpen || loadOpen || saveAsOpen;
        if (!blockingFlyout) {
            drawFieldBackdrops(graphics);
            renderRegisteredWidgets(graphics, mouseX, mouseY, partialTick);
            drawStyledButtons(graphics, mouseX, mouseY);
            // The alignment buttons are clipped to their baseLabels region, and the clip is always
            // undone in finally.
            boolean alignmentClip = baseLabels.clip(graphics, alignmentKey);
            try {
                textAlignmentControl.renderButtons(graphics, font, mouseX, mouseY);
            } finally {
                baseLabels.unclip(graphics, alignmentClip);
            }
            drawCommandPreviewSuggestions(graphics, mouseX, mouseY);
            if (!selectFlyoutKey.isBlank()) {
                drawSelectFlyout(graphics, mouseX, mouseY);
            }
            drawTextStyleMenu(graphics, mouseX, mouseY);
        }
        if (!status.isBlank()) {
            // Status width rounds down to a multiple of 6 px: editorWidth 960 gives (960 - 72) / 6
            // = 148 steps, which is 888 px.
            remnantCaption(graphics, status, 36, screenHeight - 18,
                    Math.max(12, Math.max(24, (screenWidth - 72) / 6) * 6), 0xFFA7FF70,
                    false);
        }
        // Overlay content uses popupLabels and is wrapped in EditorFlyoutUi.begin and end, so it
        // draws above the page.
        if (blockingFlyout) {
            renderObscuredControls(graphics, mouseX, mouseY, partialTick);
            activeLabels = popupLabels;
            EditorFlyoutUi.begin(graphics, screenWidth, screenHeight);
            try {
                if (guiFindOpen) {
                    drawGuiFindOverlay(graphics);
                } else if (loadOpen) {
                    drawLoadOverlay(graphics);
                } else {
                    drawSaveAsOverlay(graphics);
                }
                popupLabels.draw(graphics, font);
                drawFieldBackdrops(graphics);
                renderRegisteredWidgets(graphics, mouseX, mouseY, partialTick);
                drawStyledButtons(graphics, mouseX, mouseY);
            } finally {
                EditorFlyoutUi.end(graphics);
            }
        } else if (textAlignmentControl.isOpen()) {
            EditorFlyoutUi.begin(graphics, screenWidth, screenHeight);
            try {
                textAlignmentControl.renderFlyout(
                        graphics, font, mouseX, mouseY, textAlignmentLabels());
            } finally {
                EditorFlyoutUi.end(graphics);
            }
        }
    }

    private static EditorTextAlignmentControl.Labels textAlignmentLabels() {
        return new EditorTextAlignmentControl.Labels(
                LorvifenGameEditorText.translateOrFallback(
                        "lorvifen.text_alignment.title", "Text alignment"),
                LorvifenGameEditorText.translateOrFallback("lorvifen.text_alignment.left", "Left"),
                LorvifenGameEditorText.translateOrFallback("lorvifen.text_alignment.center", "Center"),
                LorvifenGameEditorText.translateOrFallback("lorvifen.text_alignment.right", "Right"));
    }

    /**
     * Draws only the text boxes owned by the active flow, each clipped by it. The message box is
     * drawn by renderMessageBoxText, and only for baseLabels.
     */
    private void renderRegisteredWidgets(
            GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        for (FieldStyle field : fieldStyles) {
            if ((activeLabels == popupLabels)
                    != popupNativeKeys.contains(field.box)) {
                continue;
            }
            boolean clip = activeLabels.clip(graphics, field.box);
            try {
                field.box.extractRenderState(graphics, mouseX, mouseY, partialTick);
            } finally {
                activeLabels.unclip(graphics, clip);
            }
        }
        if (activeLabels == baseLabels && messageBox != null) {
            boolean clip = baseLabels.clip(graphics, messageBox);
            try {
                renderMessageBoxText(graphics);
            } finally {
                baseLabels.unclip(graphics, clip);
            }
        }
    }
    /**
     * Edit list placement. contentWidth keeps 10 px for the scrollbar when rows overflow: 166 px
     * becomes 156 once there are more rows than fit.
     */
    private record EditListLayout(int x, int y, int width, int height, int visibleRows) {
        boolean contains(double mouseX, double mouseY) {
            return RemnantMsgEditorScreen.inside(mouseX, mouseY, x, y, width, height);
        }

        int contentWidth(int total) {
            return Math.max(24, width - (total > visibleRows ? 10 : 0));
        }
    }
    /**
     * One styled run of the message text over the half-open range [start, end).
     */
    private record EditorTextStyleSpan(int start, int end, int color, boolean bold, boolean italic, boolean underline, boolean strikethrough) {}

    /**
     * Draws the saved page controls behind an overlay. renderMessageBoxText reads the messageBox
     * field, so the saved box is swapped in for the draw and always swapped back.
     */
    private void renderObscuredControls(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        drawFieldBackdrops(graphics, obscuredFieldStyles);
        for (FieldStyle field : obscuredFieldStyles) {
            field.box().extractRenderState(graphics, mouseX, mouseY, partialTick);
        }
        if (obscuredMessageBoxVisible && obscuredMessageBox != null) {
            MultiLineEditBox current = messageBox;
            messageBox = obscuredMessageBox;
            try {
                renderMessageBoxText(graphics);
            } finally {
                messageBox = current;
            }
        }
        drawStyledButtons(graphics, mouseX, mouseY, obscuredStyledButtons);
    }

    /**
     * Left column: a "Pages" caption, then, 164 px down below the page buttons, the wrapped file
     * name (or an unsaved label) and the draft's id.
     */
    private void drawLeftPanel(GuiGraphicsExtractor graphics, RemnantLayout layout) {
        int x = layout.leftX() + 12;
        int y = layout.top() + 12;
        int w = layout.leftW() - 24;
        remnantCaption(graphics, LorvifenGameEditorText.translate("lorvifen.editor.ui.pages_600584"), x, y, completeCaptionWidth(x), -7489537, false);
        int ty = y + 164;
        String file = loadedFile.isBlank() ? LorvifenGameEditorText.translate("lorvifen.editor.form.unsaved") : loadedFile;
        for (String line : EditorFormStyle.wrap(font, file, w)) {
            remnantCaption(graphics, line, x, ty, completeCaptionWidth(x), DrmUiTextColors.secondary(), false);
            ty += 11;
        }
        ty += 16;
        remnantCaption(graphics, "ID", x, ty, completeCaptionWidth(x), -7489537, false);
        ty += 16;
        for (String line : EditorFormStyle.wrap(font, string("id", ""), w)) {
            remnantCaption(graphics, line, x, ty, completeCaptionWidth(x), DrmUiTextColors.secondary(), false);
            ty += 11;
        }
    }

    /**
     * Draws the page's own panel first, then the page title caption at the top of the main column.
     */
    private void drawMainPanel(GuiGraphicsExtractor graphics, RemnantLayout layout, int mouseX, int mouseY) {
        int x = layout.mainX();
        int y = layout.top();
        if ("use_conditions".equals(page)) {
            drawConditionPanel(graphics, layout, true, mouseX, mouseY);
        } else if ("message_conditions".equals(page)) {
            drawConditionPanel(graphics, layout, false, mouseX, mouseY);
        } else if ("message_actions".equals(page)) {
            drawActionPanel(graphics, layout, mouseX, mouseY);
        } else {
            drawMessagePanel(graphics, layout);
        }
        remnantCaption(graphics, pageTitle(), x + 12, y + 12, completeCaptionWidth(x + 12), -7489537, false);
    }

    private void drawMessagePanel(GuiGraphicsExtractor graphics, RemnantLayout layout) {
        // While the first load is pending, only a loading caption is shown where the fields will
        // appear.
        if (awaitingInitialMessage) {
            remnantCaption(graphics, LorvifenGameEditorText.translate("lorvifen.editor.list.loading"),
                    layout.mainX() + 18, layout.top() + 58, 240, DrmUiTextColors.secondary(), false);
            return;
        }

        int x = layout.mainX();
        int y = layout.top();
        remnantCaption(graphics, LorvifenGameEditorText.translate("lorvifen.hud_maker.currency.name"), x + 18, y + 58, completeCaptionWidth(x + 18), DrmUiTextColors.primary(), false);
        remnantCaption(graphics, LorvifenGameEditorText.translate("lorvifen.teleporter_editor.field.gui"), x + 18, y + 90, completeCaptionWidth(x + 18), DrmUiTextColors.primary(), false);
        remnantCaption(graphics, LorvifenGameEditorText.translate("screen.lorvifen_rpg_maker.remnant.message"), x + 18, y + 144, completeCaptionWidth(x + 18), DrmUiTextColors.primary(), false);
    }

    /**
     * On rule pages it draws a divider under the toolbar and a vertical divider between the list
     * and the details, 192 px into the main column.
     */
    private void drawRulePanelBoundaries(GuiGraphicsExtractor graphics, RemnantLayout layout) {
        if (!hasEditableListPage()) {
            return;
        }
        DrmUiSkinRenderer.drawClientDivider(
                graphics,
                layout.mainX() + 8,
                layout.top() + 66,
                layout.mainW() - 16,
                -11181710);
        DrmUiSkinRenderer.drawClientVerticalDivider(
                graphics,
                layout.mainX() + 192,
                layout.top() + 70,
                Math.max(1, layout.bottom() - layout.top() - 78),
                -11181710);
    }

    /**
     * Draws the list caption and, when the array is empty, an empty-list caption, then the rule
     * list. It then draws detail labels lined up with the fields that the matching add* method
     * built.
     */
    private void drawConditionPanel(GuiGraphicsExtractor graphics, RemnantLayout layout, boolean useConditions, int mouseX, int mouseY) {
        int x = layout.mainX();
        int y = layout.top();
        String arrayKey = useConditions ? "useConditions" : "messageConditions";
        JsonArray conditions = array(arrayKey);
        EditListLayout list = editListLayout(layout);
        int listX = list.x();
        int listY = list.y();
        list.contentWidth(conditions.size());
        remnantCaption(graphics, LorvifenGameEditorText.translate("lorvifen.teleporter_editor.conditions.list"), listX + 28, y + 74, completeCaptionWidth(listX + 28), DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        if (conditions.size() == 0) {
            remnantCaption(graphics, LorvifenGameEditorText.translate("lorvifen.editor.ui.no_conditions_e3c598"), listX, listY + 12, completeCaptionWidth(listX), DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
        }
        drawCompleteEditList(graphics, list, conditions, false, conditionIndex(useConditions));
        int detailX = x + 204;
        remnantCaption(graphics, LorvifenGameEditorText.translate("lorvifen.editor.ui.condition_detail_956a30"), detailX, y + 74, completeCaptionWidth(detailX), DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        JsonObject selected = selectedCondition(useConditions);
        if (selected == null) {
            return;
        }
        drawDetailLabels(graphics, detailX, y + 96, conditionDetailLabels(selected));
        // For stored-data conditions a warning appears when the mod "customnpcs" is not loaded, or
        // when the scope is context_entity.
        if ("cnpc_stored_data".equals(conditionType(selected))) {
            String warning = !LorvifenPlatform.isModLoaded("customnpcs")
                    ? translated("screen.lorvifen.condition.customnpcs_unavailable", "CustomNPCs is unavailable; this condition evaluates false.")
                    : "context_entity".equals(DialogueConditionPanel.normalizeScope(string(selected, "scope", "player")))
                    ? translated("screen.lorvifen.condition.context_entity_required", "Context Entity requires an NPC-driven check.")
                    : "";
            if (!warning.isBlank()) {
                remnantCaption(graphics, warning, detailX, y + 288, completeCaptionWidth(detailX), -19861, false);
            }
        }
    }

    private void drawActionPanel(GuiGraphicsExtractor graphics, RemnantLayout layout, int mouseX, int mouseY) {
        int x = layout.mainX();
        int y = layout.top();
        JsonArray actions = array("messageActions");
        EditListLayout list = editListLayout(layout);
        int listX = list.x();
        int listY = list.y();
        list.contentWidth(actions.size());
        remnantCaption(graphics, LorvifenGameEditorText.translate("lorvifen.editor.ui.action_list_67f349"), listX + 28, y + 74, completeCaptionWidth(listX + 28), DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        if (actions.size() == 0) {
            remnantCaption(graphics, LorvifenGameEditorText.translate("lorvifen.editor.ui.no_actions_b6403c"), listX, listY + 12, completeCaptionWidth(listX), DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
        }
        drawCompleteEditList(graphics, list, actions, true, selectedMessageAction);
        int detailX = x + 204;
        remnantCaption(graphics, LorvifenGameEditorText.translate("lorvifen.editor.ui.action_detail_8c01e1"), detailX, y + 74, completeCaptionWidth(detailX), DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        JsonObject selected = selectedAction();
        if (selected == null) {
            return;
        }
        drawDetailLabels(graphics, detailX, y + 96, actionDetailLabels(selected));
    }

    private String[] conditionDetailLabels(JsonObject condition) {
        return RemnantMsgConditionPanel.detailLabels(condition);
    }

    private String[] actionDetailLabels(JsonObject action) {
        return RemnantMsgActionPanel.detailLabels(action);
    }

    /**
     * Labels are 32 px apart so each one lines up with a field row from addConditionDetailWidgets
     * or addActionDetailWidgets.
     */
    private void drawDetailLabels(GuiGraphicsExtractor graphics, int x, int y, String... labels) {
        for (int i = 0; i < labels.length; i++) {
            remnantCaption(graphics, labels[i], x, y + i * 32, completeCaptionWidth(x), DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        }
    }

    /**
     * Summary column of the draft: name, enabled state, layout, each gate's state and mode, rule
     * counts, and the trigger. It shows only a heading while a select flyout is open.
     */
    private void drawRightPanel(GuiGraphicsExtractor graphics, RemnantLayout layout) {
        int x = layout.rightX() + 12;
        int y = layout.top() + 12;
        int w = layout.rightW() - 24;
        if (!selectFlyoutKey.isBlank()) {
            remnantCaption(graphics, LorvifenGameEditorText.translate("lorvifen.editor.ui.select_value_9f8937"), x, y, completeCaptionWidth(x), -7489537, false);
            return;
        }
        remnantCaption(graphics, LorvifenGameEditorText.translate("lorvifen.editor.ui.json_static_09e46c"), x, y, completeCaptionWidth(x), -7489537, false);
        remnantCaption(graphics, string("name", ""), x, y + 38, Math.max(12, Math.max(8, w / 6) * 6), -5767312, false);
        remnantCaption(graphics, LorvifenGameEditorText.translate("lorvifen.editor.labels.enabled_0af149") + onOff(bool("enabled", true)), x, y + 54, completeCaptionWidth(x), DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        remnantCaption(graphics, "GUI: " + string("gui", ""), x, y + 70, completeCaptionWidth(x), DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        remnantCaption(graphics, LorvifenGameEditorText.translate("lorvifen.editor.labels.use_gate_bb71ab") + onOff(bool("useConditionsEnabled", false)) + " / " + modeText("useConditionMode"), x, y + 110, completeCaptionWidth(x), -19861, false);
        remnantCaption(graphics, LorvifenGameEditorText.translate("lorvifen.editor.labels.use_conditions_5f1c23") + array("useConditions").size(), x, y + 126, completeCaptionWidth(x), DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        remnantCaption(graphics, LorvifenGameEditorText.translate("lorvifen.editor.labels.view_gate_d80db9") + onOff(bool("messageConditionsEnabled", false)) + " / " + modeText("messageConditionMode"), x, y + 158, completeCaptionWidth(x), -19861, false);
        remnantCaption(graphics, LorvifenGameEditorText.translate("lorvifen.editor.labels.view_conditions_4bb4e7") + array("messageConditions").size(), x, y + 174, completeCaptionWidth(x), DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        remnantCaption(graphics, LorvifenGameEditorText.translate("lorvifen.editor.labels.view_actions_74799b") + onOff(bool("messageActionsEnabled", false)), x, y + 206, completeCaptionWidth(x), -19861, false);
        remnantCaption(graphics, triggerLabel(), x, y + 222, completeCaptionWidth(x), DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        remnantCaption(graphics, LorvifenGameEditorText.translate("lorvifen.editor.labels.actions_5ae924") + array("messageActions").size(), x, y + 238, completeCaptionWidth(x), DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
    }

    /**
     * Draws every renderable child except the message box.
     */
    private void renderWidgetsExceptMessageBox(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        for (GuiEventListener listener : children()) {
            if (listener == messageBox) {
                continue;
            }
            renderChildWidget(listener, graphics, mouseX, mouseY, partialTick);
        }
    }

    private void renderChildWidget(GuiEventListener listener, GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        if (listener instanceof Renderable renderable) {
            renderable.extractRenderState(graphics, mouseX, mouseY, partialTick);
        }
    }

    /**
     * Draws the message box by hand: a backdrop, then each wrapped line with selection highlight
     * and style spans, then a blinking cursor and the scrollbar. Lines are 9 px apart, and lines
     * outside the text area are skipped.
     */
    private void renderMessageBoxText(GuiGraphicsExtractor graphics) {
        if (messageBox == null) {
            return;
        }
        int x = widgetX(messageBox, 0);
        int y = widgetY(messageBox, 0);
        int w = Math.max(32, widgetWidth(messageBox, 120));
        int h = Math.max(32, widgetHeight(messageBox, 48));
        boolean focused = isFocusedWidget(messageBox);
        if (!DrmUiSkinRenderer.drawClientTextField(graphics, x - 2, y - 2, w + 4, h + 4, focused)) {
            graphics.fill(x - 2, y - 2, x + w + 2, y + h + 2, focused ? -15325896 : -16249580);
            graphics.outline(x - 2, y - 2, w + 4, h + 4, focused ? -6437377 : -10853005);
        }
        MultilineTextField textField = multilineTextField(messageBox);
        String value = multilineTextValue(textField);
        Iterable<?> lines = multilineTextLines(textField);
        if (textField == null || lines == null) {
            return;
        }

        int textX = x + 4;
        int textY = y + 4;
        int textW = Math.max(1, w - 8);
        int textH = Math.max(1, h - 8);
        int scroll = (int) Math.round(multilineScrollAmount(messageBox));
        int cursor = multilineTextCursor(textField);
        // The cursor shows during even 300 ms periods and hides during odd ones, so it blinks at a
        // steady rate while the box has focus.
        boolean showCursor = focused && (System.currentTimeMillis() / 300L) % 2L == 0L;
        Object selection = multilineTextHasSelection(textField) ? multilineTextSelection(textField) : null;
        int selectionStart = selection == null ? -1 : stringViewBegin(selection);
        int selectionEnd = selection == null ? -1 : stringViewEnd(selection);
        int lineIndex = 0;
        boolean cursorDrawn = false;
        for (Object line : lines) {
            int begin = stringViewBegin(line);
            int end = stringViewEnd(line);
            int lineY = textY + lineIndex * 9 - scroll;
            lineIndex++;
            if (lineY + 9 < textY || lineY > textY + textH) {
                continue;
            }

            int safeBegin = clamp(begin, 0, value.length());
            int safeEnd = clamp(end, safeBegin, value.length());
            if (selection != null) {
                // Highlights only the part of the selection on this line: for line [10, 30) and
                // selection 25 to 40 the highlight covers 25 to 30.
                int highlightStart = Math.max(safeBegin, Math.min(selectionStart, selectionEnd));
                int highlightEnd = Math.min(safeEnd, Math.max(selectionStart, selectionEnd));
                if (highlightStart < highlightEnd) {
                    int highlightX1 = textX + font.width(value.substring(safeBegin, highlightStart));
                    int highlightX2 = textX + font.width(value.substring(safeBegin, highlightEnd));
                    graphics.fill(highlightX1, lineY - 1, highlightX2, lineY + 9, -1724220417);
                }
            }
            if (safeBegin < safeEnd) {
                drawStyledMessageTextRange(graphics, value, safeBegin, safeEnd, textX, lineY, 0xFFE0E0E0);
            }

            int safeCursor = clamp(cursor, 0, value.length());
            // A cursor at a wrap point falls at the end of one line and the start of the next.
            // Only the first of these is drawn.
            if (!cursorDrawn && showCursor && safeCursor >= safeBegin && safeCursor <= safeEnd) {
                int cursorX = textX + font.width(value.substring(safeBegin, safeCursor));
                cursorX = Math.min(textX + textW - 1, Math.max(textX, cursorX));
                graphics.fill(cursorX, lineY - 1, cursorX + 1, lineY + 10, 0xFFFFFFFF);
                cursorDrawn = true;
            }
        }
        EditorMultilineScrollbar.draw(graphics, messageBox);
    }

    /**
     * Splits the range into runs that share a style, stepping by code point so surrogate pairs
     * stay together, and draws each run after the previous one.
     */
    private void drawStyledMessageTextRange(GuiGraphicsExtractor graphics, String text, int start, int end, int x, int y, int defaultColor) {
        List<EditorTextStyleSpan> spans = messageTextStyleSpans(text == null ? 0 : text.length());
        int segmentStart = start;
        EditorTextStyleSpan active = messageStyleAt(spans, start);
        int cursorX = x;
        for (int offset = start; offset < end; ) {
            EditorTextStyleSpan nextStyle = messageStyleAt(spans, offset);
            if (!sameMessageTextStyle(active, nextStyle)) {
                cursorX += drawStyledMessageSegment(graphics, text.substring(segmentStart, offset), active, cursorX, y, defaultColor);
                segmentStart = offset;
                active = nextStyle;
            }
            offset += Character.charCount(text.codePointAt(offset));
        }
        if (segmentStart < end) {
            drawStyledMessageSegment(graphics, text.substring(segmentStart, end), active, cursorX, y, defaultColor);
        }
    }

    /**
     * Draws one run with formatting codes for its flags, in the span's RGB at full opacity, or in
     * the default color when unstyled. Underline and strike lines are filled over the whole
     * measured width, and that width is returned.
     */
    private int drawStyledMessageSegment(GuiGraphicsExtractor graphics, String segment, EditorTextStyleSpan style, int x, int y, int defaultColor) {
        if (segment == null || segment.isEmpty()) {
            return 0;
        }
        String render = messageStylePrefix(style) + segment;
        int color = style == null ? defaultColor : 0xFF000000 | (style.color() & 0x00FFFFFF);
        graphics.text(font, render, x, y, DrmTextColor.legacy(color), false);
        int width = font.width(render);
        if (style != null && style.underline()) {
            graphics.fill(x, y + 10, x + width, y + 11, color);
        }
        if (style != null && style.strikethrough()) {
            graphics.fill(x, y + 5, x + width, y + 6, color);
        }
        return width;
    }

    /**
     * Turns messageStyles into spans clamped to the text length. Entries that are not objects, and
     * spans that end up empty, are skipped; a bad color becomes light grey.
     */
    private List<EditorTextStyleSpan> messageTextStyleSpans(int textLength) {
        List<EditorTextStyleSpan> spans = new ArrayList<>();
        for (JsonElement element : array("messageStyles")) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject object = element.getAsJsonObject();
            int start = clamp(DialogueDocument.intValue(object, "start", -1), 0, textLength);
            int end = clamp(DialogueDocument.intValue(object, "end", -1), start, textLength);
            if (end <= start) {
                continue;
            }
            spans.add(new EditorTextStyleSpan(
                    start,
                    end,
                    parseEditorHexColor(DialogueDocument.string(object, "color", "#E0E0E0"), 0xE0E0E0),
                    DialogueDocument.bool(object, "bold", false),
                    DialogueDocument.bool(object, "italic", false),
                    DialogueDocument.bool(object, "underline", false),
                    DialogueDocument.bool(object, "strikethrough", false)
            ));
        }
        return spans;
    }

    /**
     * Where spans overlap, the one listed last wins.
     */
    private static EditorTextStyleSpan messageStyleAt(List<EditorTextStyleSpan> spans, int index) {
        EditorTextStyleSpan found = null;
        for (EditorTextStyleSpan span : spans) {
            if (span.start() <= index && index < span.end()) {
                found = span;
            }
        }
        return found;
    }

    /**
     * Same when both are null or all style fields match; the positions are not compared.
     */
    private static boolean sameMessageTextStyle(EditorTextStyleSpan left, EditorTextStyleSpan right) {
        if (left == right) {
            return true;
        }
        if (left == null || right == null) {
            return false;
        }
        return left.color() == right.color()
                && left.bold() == right.bold()
                && left.italic() == right.italic()
                && left.underline() == right.underline()
                && left.strikethrough() == right.strikethrough();
    }

    /**
     * Builds the section-sign codes for bold (l), italic (o), underline (n) and strikethrough (m),
     * in that order.
     */
    private static String messageStylePrefix(EditorTextStyleSpan style) {
        if (style == null) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        if (style.bold()) {
            out.append('\u00a7').append('l');
        }
        if (style.italic()) {
            out.append('\u00a7').append('o');
        }
        if (style.underline()) {
            out.append('\u00a7').append('n');
        }
        if (style.strikethrough()) {
            out.append('\u00a7').append('m');
        }
        return out.toString();
    }

    /**
     * Starts a selection drag on the message page when no style menu is open. The box gets the
     * click, the cursor is moved to the exact character under the mouse, and the box takes focus.
     */
    private boolean beginMessageTextSelectionDrag(double rawMouseX, double rawMouseY, double editorMouseX, double editorMouseY) {
        if (!"message".equals(page) || textStyleRect != null || messageBox == null) {
            return false;
        }
        int x = widgetX(messageBox, 0);
        int y = widgetY(messageBox, 0);
        int width = widgetWidth(messageBox, 120);
        int height = widgetHeight(messageBox, 48);
        if (!inside(editorMouseX, editorMouseY, x, y, width, height)) {
            return false;
        }
        boolean handledByBox = invokeMouseClicked(messageBox, editorMouseX, editorMouseY, 0);
        placeMultilineCursorAt(messageBox, editorMouseX, editorMouseY);
        invokeFocus(messageBox);
        setWidgetFocused(messageBox, true);
        draggingMessageTextSelection = true;
        return handledByBox || isFocusedWidget(messageBox);
    }

    /**
     * Opens only for a non-empty selection inside the message box. It syncs first so the offsets
     * match the draft text, loads the draft from the last style that overlaps, and places the menu
     * at the mouse.
     */
    private boolean openMessageTextStyleMenu(double mouseX, double mouseY) {
        if (!"message".equals(page) || messageBox == null) {
            return false;
        }
        int x = widgetX(messageBox, 0);
        int y = widgetY(messageBox, 0);
        int width = widgetWidth(messageBox, 120);
        int height = widgetHeight(messageBox, 48);
        if (!inside(mouseX, mouseY, x, y, width, height)) {
            return false;
        }
        MultilineTextField textField = multilineTextField(messageBox);
        if (textField == null || !multilineTextHasSelection(textField)) {
            return false;
        }
        Object selection = multilineTextSelection(textField);
        int start = Math.min(stringViewBegin(selection), stringViewEnd(selection));
        int end = Math.max(stringViewBegin(selection), stringViewEnd(selection));
        String text = multilineTextValue(textField);
        start = clamp(start, 0, text.length());
        end = clamp(end, start, text.length());
        if (start == end) {
            return false;
        }
        syncMessageBoxText();
        textStyleStart = start;
        textStyleEnd = end;
        textStyleClearPending = false;
        initTextStyleDraftFromSelection();
        int menuWidth = Math.max(80, Math.min(420, editorWidth() - 8));
        int menuHeight = Math.max(50, Math.min(360, editorHeight() - 8));
        // Keeps the menu 4 px inside the editor: a 420 px menu on a 960 px editor gets an x
        // between 4 and 536.
        int menuX = clamp((int) Math.round(mouseX), 4, editorWidth() - menuWidth - 4);
        int menuY = clamp((int) Math.round(mouseY), 4, editorHeight() - menuHeight - 4);
        textStyleRect = new BlueprintRect(menuX, menuY, menuWidth, menuHeight);
        completeStyleReady = false;
        return true;
    }

    /**
     * Clears the menu and all its button rectangles, so no click can land on a button from an
     * older frame.
     */
    private void closeTextStyleMenu() {
        textStyleRect = null;
        completeStyleReady = false;
        textStylePaletteRect = null;
        textStyleBoldRect = null;
        textStyleItalicRect = null;
        textStyleUnderlineRect = null;
        textStyleStrikeRect = null;
        textStyleApplyRect = null;
        textStyleClearRect = null;
        textStyleCloseRect = null;
    }

    /**
     * Starts from white with no flags. When a style overlaps the selection, the last one listed is
     * copied into the draft.
     */
    private void initTextStyleDraftFromSelection() {
        textStyleR = 255;
        textStyleG = 255;
        textStyleB = 255;
        textStyleBold = false;
        textStyleItalic = false;
        textStyleUnderline = false;
        textStyleStrike = false;
        JsonObject style = lastOverlappingTextStyle(textStyleStart, textStyleEnd);
        if (style == null) {
            return;
        }
        int color = parseEditorHexColor(DialogueDocument.string(style, "color", "#FFFFFF"), 0xFFFFFF);
        textStyleR = (color >> 16) & 0xFF;
        textStyleG = (color >> 8) & 0xFF;
        textStyleB = color & 0xFF;
        textStyleBold = DialogueDocument.bool(style, "bold", false);
        textStyleItalic = DialogueDocument.bool(style, "italic", false);
        textStyleUnderline = DialogueDocument.bool(style, "underline", false);
        textStyleStrike = DialogueDocument.bool(style, "strikethrough", false);
    }

    /**
     * Overlap is half-open: a style [0, 5) does not overlap a selection starting at 5.
     */
    private JsonObject lastOverlappingTextStyle(int start, int end) {
        JsonObject found = null;
        for (JsonElement element : array("messageStyles")) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject style = element.getAsJsonObject();
            int styleStart = DialogueDocument.intValue(style, "start", -1);
            int styleEnd = DialogueDocument.intValue(style, "end", -1);
            if (styleStart < end && styleEnd > start) {
                found = style;
            }
        }
        return found;
    }

    /**
     * While the menu is open it takes every click. A right click or a click outside closes it.
     * Inside, the palette sets the color, B, I, U and S toggle flags, Apply writes the draft,
     * Clear arms removal for the next Apply, and Close dismisses it.
     */
    private boolean handleTextStyleMenuClick(double mouseX, double mouseY, int button) {
        if (textStyleRect == null) {
            return false;
        }
        if (styleLabels.click(mouseX, mouseY, button)) {
            return true;
        }
        if (button != 0) {
            closeTextStyleMenu();
            return true;
        }
        if (!textStyleRect.contains(mouseX, mouseY)) {
            closeTextStyleMenu();
            return true;
        }
        if (styleLabels.allows("palette", mouseX, mouseY) && updateTextStylePaletteFromMouse(mouseX, mouseY)) {
            return true;
        }
        if (styleLabels.allows("action:0", mouseX, mouseY) && textStyleBoldRect != null && textStyleBoldRect.contains(mouseX, mouseY)) {
            textStyleBold = !textStyleBold;
            textStyleClearPending = false;
            return true;
        }
        if (styleLabels.allows("action:1", mouseX, mouseY) && textStyleItalicRect != null && textStyleItalicRect.contains(mouseX, mouseY)) {
            textStyleItalic = !textStyleItalic;
            textStyleClearPending = false;
            return true;
        }
        if (styleLabels.allows("action:2", mouseX, mouseY) && textStyleUnderlineRect != null && textStyleUnderlineRect.contains(mouseX, mouseY)) {
            textStyleUnderline = !textStyleUnderline;
            textStyleClearPending = false;
            return true;
        }
        if (styleLabels.allows("action:3", mouseX, mouseY) && textStyleStrikeRect != null && textStyleStrikeRect.contains(mouseX, mouseY)) {
            textStyleStrike = !textStyleStrike;
            textStyleClearPending = false;
            return true;
        }
        if (styleLabels.allows("action:4", mouseX, mouseY) && textStyleApplyRect != null && textStyleApplyRect.contains(mouseX, mouseY)) {
            applyTextStyleToSelection(textStyleClearPending, true);
            return true;
        }
        if (styleLabels.allows("action:5", mouseX, mouseY) && textStyleClearRect != null && textStyleClearRect.contains(mouseX, mouseY)) {
            textStyleClearPending = true;
            return true;
        }
        if (styleLabels.allows("action:6", mouseX, mouseY) && textStyleCloseRect != null && textStyleCloseRect.contains(mouseX, mouseY)) {
            closeTextStyleMenu();
            return true;
        }
        if (!textStyleRect.contains(mouseX, mouseY)) {
            closeTextStyleMenu();
        }
        return true;
    }

    /**
     * Sets the draft color from the point under the mouse, relative to the palette's top-left
     * corner, and cancels a pending clear.
     */
    private boolean updateTextStylePaletteFromMouse(double mouseX, double mouseY) {
        if (textStyleRect == null || textStylePaletteRect == null) {
            return false;
        }
        if (!textStylePaletteRect.contains(mouseX, mouseY)) {
            return false;
        }
        int rgb = textStyleColorFromPalette((int) Math.round(mouseX) - textStylePaletteRect.x(), (int) Math.round(mouseY) - textStylePaletteRect.y(), textStylePaletteRect.width(), textStylePaletteRect.height());
        textStyleR = (rgb >> 16) & 0xFF;
        textStyleG = (rgb >> 8) & 0xFF;
        textStyleB = rgb & 0xFF;
        textStyleClearPending = false;
        return true;
    }

    /**
     * Removes every stored span that overlaps the selection, whole, and adds a single new span
     * unless clearing. With [0, 5) and [3, 10) stored and [4, 8) selected, both go and only [4, 8)
     * is added.
     */
    private void applyTextStyleToSelection(boolean clearOnly, boolean closeAfter) {
        if (textStyleStart < 0 || textStyleEnd <= textStyleStart) {
            closeTextStyleMenu();
            return;
        }
        JsonArray styles = array("messageStyles");
        JsonArray next = new JsonArray();
        for (JsonElement element : styles) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject style = element.getAsJsonObject();
            int start = DialogueDocument.intValue(style, "start", -1);
            int end = DialogueDocument.intValue(style, "end", -1);
            if (start < textStyleEnd && end > textStyleStart) {
                continue;
            }
            next.add(style);
        }
        if (!clearOnly) {
            JsonObject style = new JsonObject();
            style.addProperty("start", textStyleStart);
            style.addProperty("end", textStyleEnd);
            style.addProperty("color", textStyleHexColor());
            style.addProperty("bold", textStyleBold);
            style.addProperty("italic", textStyleItalic);
            style.addProperty("underline", textStyleUnderline);
            style.addProperty("strikethrough", textStyleStrike);
            next.add(style);
        }
        draftRoot.add("messageStyles", next);
        if (closeAfter) {
            closeTextStyleMenu();
        }
        status = clearOnly ? "Text style cleared." : "Text style applied.";
    }

    /**
     * Finds the changed region as the text between the common prefix and the common suffix, then
     * moves, stretches or drops the spans. "Hello world" to "Hello big world" gives prefix 6 and
     * delta 4: span [6, 11) moves to [10, 15), [0, 5) stays, and [0, 11) grows to [0, 15).
     */
    private void adjustMessageStylesForEdit(JsonObject root, String before, String after) {
        if (root == null) {
            return;
        }
        String oldText = before == null ? "" : before;
        String newText = after == null ? "" : after;
        if (oldText.equals(newText) || !root.has("messageStyles")) {
            return;
        }
        int prefix = 0;
        int min = Math.min(oldText.length(), newText.length());
        while (prefix < min && oldText.charAt(prefix) == newText.charAt(prefix)) {
            prefix++;
        }
        int oldSuffix = oldText.length();
        int newSuffix = newText.length();
        while (oldSuffix > prefix && newSuffix > prefix && oldText.charAt(oldSuffix - 1) == newText.charAt(newSuffix - 1)) {
            oldSuffix--;
            newSuffix--;
        }
        int oldChanged = oldSuffix - prefix;
        int newChanged = newSuffix - prefix;
        int delta = newChanged - oldChanged;
        int changedEnd = prefix + oldChanged;
        JsonArray adjusted = new JsonArray();
        for (JsonElement element : DialogueDocument.array(root, "messageStyles")) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject style = element.getAsJsonObject();
            int start = DialogueDocument.intValue(style, "start", -1);
            int end = DialogueDocument.intValue(style, "end", -1);
            if (start < 0 || end <= start) {
                continue;
            }
            if (end <= prefix) {
                // Edit is at/after this range: keep it as-is.
            } else if (start >= changedEnd) {
                // Spans wholly after the change move by its size.
                start += delta;
                end += delta;
            } else {
                // Text inserted/deleted inside a styled range grows/shrinks that range.
                if (start > prefix) {
                    start = prefix + newChanged;
                }
                // A span that runs past the change moves its end by the delta. One that ends
                // inside the change is cut at the end of the new text.
                end = end >= changedEnd ? end + delta : Math.min(end, newSuffix);
            }
            start = clamp(start, 0, newText.length());
            end = clamp(end, start, newText.length());
            if (end <= start) {
                continue;
            }
            style.addProperty("start", start);
            style.addProperty("end", end);
            adjusted.add(style);
        }
        root.add("messageStyles", adjusted);
    }

    /**
     * Draws the style menu on its own stratum: title, RGB readout, swatch, palette, action buttons
     * and a guide line. Button rectangles are worked out again in the layout callbacks every
     * frame, so clicks always match what is drawn.
     */
    private void drawTextStyleMenu(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        if (textStyleRect == null) {
            return;
        }
        int x = textStyleRect.x();
        int y = textStyleRect.y();
        int w = textStyleRect.width();
        if (!completeStyleReady) {
            styleLabels.reset("editor.style");
            styleLabels.region(x + 8, y + 8, w - 16, textStyleRect.height() - 16);
            completeStyleReady = true;
        }
        styleLabels.beginFrame();
        graphics.pose().pushMatrix();
        graphics.nextStratum();
        try {
            EditorFlyoutUi.drawInnerPanel(graphics, x, y, w, textStyleRect.height());
            styleLabels.text("title", font, styleText("title", "RGB Palette"), x + 16, y + 14, w - 32, 0xFFA7FF70, false, false);
            styleLabels.text("target", font, styleText("target", "Selected message text"), x + 16, y + 32, w - 32, DrmUiTextColors.secondary(), false, false);
            styleLabels.text("rgb", font, "R " + textStyleR + "   G " + textStyleG + "   B " + textStyleB, x + 16, y + 52, w - 32, DrmUiTextColors.primary(), false, false);
            styleLabels.content("swatch", x + 16, y + 72, w - 32, 26, r -> {
                int color = 0xFF000000 | (textStyleR << 16) | (textStyleG << 8) | textStyleB;
                graphics.fill(r.x(), r.y(), r.x() + r.width(), r.y() + r.height(), color);
                EditorLabelUi.drawControl(graphics, font, LorvifenGameEditorText.literal(textStyleHexColor()), r.x(), r.y(), r.width(), r.height(), 4, true, textStyleReadableTextColor(), false);
            });
            styleLabels.content("palette", x + 16, y + 108, w - 32, 122, r -> {
                textStylePaletteRect = new BlueprintRect(r.x(), r.y(), r.width(), r.height());
                drawTextStylePalette(graphics);
            });
            List<String> labels = List.of("B", "I", "U", "S", styleText("apply", "Apply"), styleText("clear", "Clear"), styleText("close", "Close"));
            // Lays the seven buttons out in rows of at least 36 px, wrapping to fit the menu
            // width.
            LabelFlowLayout.Flow flow = LabelFlowLayout.actions(labels, x + 16, y + 242, w - 32, 6, 36, w - 32, font::width);
            for (LabelFlowLayout.Cell cell : flow.cells()) {
                int i = cell.index();
                styleLabels.content("action:" + i, cell.x(), cell.y(), cell.width(), cell.height(), r -> {
                    BlueprintRect rect = new BlueprintRect(r.x(), r.y(), r.width(), r.height());
                    switch (i) {
                        case 0 -> textStyleBoldRect = rect;
                        case 1 -> textStyleItalicRect = rect;
                        case 2 -> textStyleUnderlineRect = rect;
                        case 3 -> textStyleStrikeRect = rect;
                        case 4 -> textStyleApplyRect = rect;
                        case 5 -> textStyleClearRect = rect;
                        default -> textStyleCloseRect = rect;
                    }
                    // Only the four flag buttons have an on state; Apply, Clear and Close are
                    // plain buttons.
                    boolean selected = i == 0 ? textStyleBold : i == 1 ? textStyleItalic : i == 2 ? textStyleUnderline : i == 3 && textStyleStrike;
                    if (i < 4) {
                        drawTextStyleToggle(graphics, rect, labels.get(i), selected, mouseX, mouseY);
                    } else {
                        // Apply is drawn green. Clear turns a stronger red while a clear is
                        // pending, to show that the next Apply removes styles.
                        drawTextStyleButton(graphics, rect, labels.get(i), mouseX, mouseY, i == 4 ? 0xFF2D4A34 : i == 5 ? (textStyleClearPending ? 0xFF6A3030 : 0xFF4A2D34) : 0xFF20252D);
                    }
                });
            }
            styleLabels.text("guide", font, styleText(textStyleClearPending ? "clear_pending" : "apply_guide", textStyleClearPending ? "Clear pending. Press Apply to remove style." : "Pick style, then press Apply to save it."), x + 16, flow.bottom() + 12, w - 32, DrmUiTextColors.secondary(), false, false);
            styleLabels.draw(graphics, font);
            renderTextStyleButtonTooltip(graphics, mouseX, mouseY);
        } finally {
            graphics.pose().popMatrix();
        }
    }

    private String styleText(String key, String fallback) {
        return LorvifenGameEditorText.translateOrFallback("screen.lorvifen_rpg_maker.remnant.style." + key, fallback);
    }

    /**
     * Fills the palette in 3 px blocks, each colored from its top-left corner, then outlines it.
     */
    private void drawTextStylePalette(GuiGraphicsExtractor graphics) {
        if (textStylePaletteRect == null) {
            return;
        }
        int step = 3;
        for (int py = 0; py < textStylePaletteRect.height(); py += step) {
            for (int px = 0; px < textStylePaletteRect.width(); px += step) {
                int rgb = textStyleColorFromPalette(px, py, textStylePaletteRect.width(), textStylePaletteRect.height());
                graphics.fill(
                        textStylePaletteRect.x() + px,
                        textStylePaletteRect.y() + py,
                        textStylePaletteRect.x() + Math.min(textStylePaletteRect.width(), px + step),
                        textStylePaletteRect.y() + Math.min(textStylePaletteRect.height(), py + step),
                        0xFF000000 | rgb
                );
            }
        }
        graphics.outline(textStylePaletteRect.x(), textStylePaletteRect.y(), textStylePaletteRect.width(), textStylePaletteRect.height(), 0xFF9DC5FF);
    }

    private void drawTextStyleToggle(GuiGraphicsExtractor graphics, BlueprintRect rect, String label, boolean active, int mouseX, int mouseY) {
        drawTextStyleButton(graphics, rect, label, mouseX, mouseY, active ? 0xFF345A32 : 0xFF20252D);
    }

    /**
     * The skin control is drawn first and then covered by a flat fill, blue when hovered, so the
     * label stays readable.
     */
    private void drawTextStyleButton(GuiGraphicsExtractor graphics, BlueprintRect rect, String label, int mouseX, int mouseY, int baseFill) {
        if (rect == null) {
            return;
        }
        boolean hovered = rect.contains(mouseX, mouseY);
        int fill = hovered ? 0xFF2E4A70 : baseFill;
        DrmUiSkinRenderer.drawClientControl(graphics, rect.x(), rect.y(), rect.width(), rect.height(), true, hovered);
        graphics.fill(rect.x(), rect.y(), rect.x() + rect.width(), rect.y() + rect.height(), fill);
        EditorLabelUi.drawControl(graphics, font, LorvifenGameEditorText.literal(label), rect.x(), rect.y(), rect.width(), rect.height(), 6, true, 0xFFFFFFFF, false);
    }

    /**
     * Hover regions are rebuilt every frame from the current button rectangles, then the tooltip
     * for the hovered one is drawn.
     */
    private void renderTextStyleButtonTooltip(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        hoverText.clearRegions();
        addTextStyleHover(textStyleBoldRect, "lorvifen.editor.hover.text_style.bold");
        addTextStyleHover(textStyleItalicRect, "lorvifen.editor.hover.text_style.italic");
        addTextStyleHover(textStyleUnderlineRect, "lorvifen.editor.hover.text_style.underline");
        addTextStyleHover(textStyleStrikeRect, "lorvifen.editor.hover.text_style.strikethrough");
        addTextStyleHover(textStyleApplyRect, "lorvifen.editor.hover.text_style.apply");
        addTextStyleHover(textStyleClearRect, "lorvifen.editor.hover.text_style.clear");
        addTextStyleHover(textStyleCloseRect, "lorvifen.editor.hover.text_style.close");
        hoverText.render(graphics, font, mouseX, mouseY, editorWidth(), editorHeight(), false);
    }

    private void addTextStyleHover(BlueprintRect rect, String key) {
        if (rect == null) return;
        hoverText.addRegion(rect.x(), rect.y(), rect.width(), rect.height(),
                () -> LorvifenGameEditorText.translateIfKey(key, true));
    }

    /**
     * Formats the draft color as "#RRGGBB", with each channel clamped to 0 to 255.
     */
    private String textStyleHexColor() {
        return String.format(java.util.Locale.ROOT, "#%02X%02X%02X",
                clamp(textStyleR, 0, 255), clamp(textStyleG, 0, 255), clamp(textStyleB, 0, 255));
    }

    private int textStyleReadableTextColor() {
        int r = clamp(textStyleR, 0, 255);
        int g = clamp(textStyleG, 0, 255);
        int b = clamp(textStyleB, 0, 255);
        // Perceived brightness decides between dark and white text.
        int luminance = (int) ((0.299F * r) + (0.587F * g) + (0.114F * b));
        return luminance > 150 ? 0xFF101116 : 0xFFFFFFFF;
    }

    /**
     * Left to right sweeps the hue. Top to bottom lowers saturation to 0.38 and value to 0.72, so
     * the bottom row is paler and darker.
     */
    private int textStyleColorFromPalette(int x, int y, int width, int height) {
        float hue = clampFloat((float) x / (float) Math.max(1, width - 1), 0.0F, 1.0F);
        float vertical = clampFloat((float) y / (float) Math.max(1, height - 1), 0.0F, 1.0F);
        float saturation = 1.0F - vertical * 0.62F;
        float value = 1.0F - vertical * 0.28F;
        return textStyleHsvToRgb(hue, saturation, value);
    }

    /**
     * Standard HSV to RGB by sixths of the hue circle: hue 0 with full saturation and value gives
     * 0xFF0000.
     */
    private int textStyleHsvToRgb(float hue, float saturation, float value) {
        float h = (hue % 1.0F) * 6.0F;
        int sector = (int) Math.floor(h);
        float fraction = h - sector;
        float p = value * (1.0F - saturation);
        float q = value * (1.0F - fraction * saturation);
        float t = value * (1.0F - (1.0F - fraction) * saturation);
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
        return (clamp(Math.round(r * 255.0F), 0, 255) << 16)
                | (clamp(Math.round(g * 255.0F), 0, 255) << 8)
                | clamp(Math.round(b * 255.0F), 0, 255);
    }

    private static float clampFloat(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Accepts exactly six hex digits, with or without a leading "#", and returns them masked to 24
     * bits. "#FFF" or anything that fails to parse gives the fallback.
     */
    private static int parseEditorHexColor(String value, int fallback) {
        String clean = value == null ? "" : value.trim();
        if (clean.startsWith("#")) clean = clean.substring(1);
        if (clean.length() != 6) return fallback;
        try {
            return Integer.parseInt(clean, 16) & 0x00FFFFFF;
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Draws the load overlay shell and captions, re-reads the search box, and lists matching
     * files.
     */
    private void drawLoadOverlay(GuiGraphicsExtractor graphics) {
        EditorFlyoutUi.LoadLayout layout = EditorJsonViewer.layout(editorWidth(), editorHeight());
        EditorJsonViewer.drawShell(graphics, layout);
        remnantCaption(graphics, LorvifenGameEditorText.translate("lorvifen.editor.ui.load_remnant_msg_json_f3d37f"), layout.titleX(), layout.titleY(), completeCaptionWidth(layout.titleX()), 0xFFA7FF70, false);
        remnantCaption(graphics, LorvifenGameEditorText.translate("lorvifen.editor.ui.choose_a_message_json_7e6aac"), layout.extensionX(), layout.extensionY() + 5, completeCaptionWidth(layout.extensionX()), DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        loadSearch = rawFieldOr("loadSearch", loadSearch);
        drawCompleteFiles(graphics, false);
    }

    private void drawGuiFindOverlay(GuiGraphicsExtractor graphics) {
        EditorFlyoutUi.LoadLayout layout = EditorJsonViewer.layout(editorWidth(), editorHeight());
        EditorJsonViewer.drawShell(graphics, layout);
        remnantCaption(graphics, translated("screen.lorvifen_rpg_maker.remnant.picker.gui", "Select Remnant Message GUI JSON"), layout.titleX(), layout.titleY(), completeCaptionWidth(layout.titleX()), 0xFFA7FF70, false);
        remnantCaption(graphics, translated("screen.lorvifen_rpg_maker.remnant.picker.gui.context", "Choose a Remnant Message GUI JSON from the shared GUI folder."), layout.extensionX(), layout.extensionY() + 5, completeCaptionWidth(layout.extensionX()), DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        guiFindSearch = rawFieldOr("guiFindSearch", guiFindSearch);
        drawCompleteFiles(graphics, true);
    }

    /**
     * Filters files by the live search text and keeps the selection and scroll. The view's
     * selectedSourceIndex is what loadSelected uses.
     */
    private EditorJsonViewer.View<String> loadView() {
        return EditorJsonViewer.view(files, rawFieldOr("loadSearch", loadSearch), value -> value, selectedFile, loadScroll, EditorJsonViewer.layout(editorWidth(), editorHeight()));
    }

    /**
     * Drags set the scroll from the mouse's y, less the offset where the bar was grabbed.
     */
    private void updateLoadScrollFromMouse(double mouseY) {
        EditorFlyoutUi.LoadLayout layout = EditorJsonViewer.layout(editorWidth(), editorHeight());
        loadScroll = EditorJsonViewer.scrollFromMouse(layout, loadView().total(), mouseY, loadScrollbarGrabOffsetY);
    }

    private EditorJsonViewer.View<String> guiFindView() {
        return EditorJsonViewer.view(guiFiles, rawFieldOr("guiFindSearch", guiFindSearch), value -> value, selectedGuiFile, guiFindScroll, EditorJsonViewer.layout(editorWidth(), editorHeight()));
    }

    private void updateGuiFindScrollFromMouse(double mouseY) {
        EditorFlyoutUi.LoadLayout layout = EditorJsonViewer.layout(editorWidth(), editorHeight());
        guiFindScroll = EditorJsonViewer.scrollFromMouse(layout, guiFindView().total(), mouseY, guiFindScrollbarGrabOffsetY);
    }

    /**
     * Shows where the file will go: "remnant_msg/messages/" plus the typed name with ".json"
     * added.
     */
    private void drawSaveAsOverlay(GuiGraphicsExtractor graphics) {
        EditorFlyoutUi.SaveAsLayout saveAs = EditorFlyoutUi.jsonSaveAsLayout(editorWidth(), editorHeight());
        drawModal(graphics, saveAs.x(), saveAs.y(), saveAs.width(), saveAs.height());
        remnantCaption(graphics, LorvifenGameEditorText.translate("lorvifen.editor.ui.save_remnant_msg_as_2ddac6"), saveAs.titleX(), saveAs.titleY(), completeCaptionWidth(saveAs.titleX()), 0xFFA7FF70, false);
        remnantCaption(graphics, LorvifenGameEditorText.translate("lorvifen.editor.ui.file_name_09979a"), saveAs.nameLabelX(), saveAs.nameLabelY(), completeCaptionWidth(saveAs.nameLabelX()), DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        remnantCaption(graphics, LorvifenGameEditorText.translate("lorvifen.faction_editor.file.path"), saveAs.pathLabelX(), saveAs.pathLabelY(), completeCaptionWidth(saveAs.pathLabelX()), DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        String path = "remnant_msg/messages/" + ensureJson(rawFieldOr("saveAs", stripJson(loadedFile)));
        remnantCaption(graphics, path, saveAs.pathX(), saveAs.pathY(), Math.max(12, Math.max(12, saveAs.pathWidth() / 6) * 6), DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
    }

    /**
     * Flow that owns a widget: popupLabels for popup widgets, baseLabels for everything else.
     */
    private EditorOwnerTextFlow nativeLabels(Object key) { return popupNativeKeys.contains(key) ? popupLabels : baseLabels; }

    /**
     * Registers regions and widgets with the label flows after init. Overlays and the select
     * flyout claim their widgets for popupLabels. The flow's callbacks write moved positions back
     * into FieldStyle, StyledButton, messageRect and the alignment button.
     */
    private void prepareCompleteRemnant() {
        completeEdit = completeEditPages.computeIfAbsent(page, key -> new EditorLabelList());
        popupNativeKeys.clear();
        boolean blocking = guiFindOpen || loadOpen || saveAsOpen;
        RemnantLayout l = remnantLayout();
        if (!blocking) {
            baseLabels.reset("remnant:" + page);
            baseLabels.region(l.leftX() + 8, l.top() + 8, l.leftW() - 16, l.bottom() - l.top() - 16);
            if (hasEditableListPage()) {
                baseLabels.region(l.mainX() + 8, l.top() + 8, l.mainW() - 16, l.bottom() - l.top() - 16);
                baseLabels.region(l.mainX() + 8, l.top() + 70, 180, l.bottom() - l.top() - 78);
                baseLabels.region(l.mainX() + 196, l.top() + 70, l.mainW() - 204, l.bottom() - l.top() - 78);
            } else baseLabels.region(l.mainX() + 8, l.top() + 8, l.mainW() - 16, l.bottom() - l.top() - 16);
        }
        popupLabels.reset("remnant.popup:" + loadOpen + ":" + guiFindOpen + ":" + saveAsOpen + ":" + selectFlyoutKey);
        if (selectFlyoutRect != null) { BlueprintRect r = selectFlyoutRect; popupLabels.region(r.x()+8,r.y()+8,r.width()-16,r.height()-16); }
        for (FieldStyle f : fieldStyles) {
            // A field belongs to the popup when an overlay is open, or when its top-left corner
            // lies inside the select flyout.
            boolean popup = blocking || (selectFlyoutRect != null && selectFlyoutRect.contains(f.x, f.y));
            EditorOwnerTextFlow flow = popup ? popupLabels : baseLabels;
            if (popup) popupNativeKeys.add(f.box);
            flow.nativeControl(f.box,f.x,f.y,f.width,f.height,f.height,"", rect -> { f.x=rect.x(); f.y=rect.y(); f.height=rect.height(); EditorOwnerFormFlow.widget(f.box,rect); });
        }
        for (StyledButton button : styledButtons) {
            boolean popup = blocking || (selectFlyoutRect != null && selectFlyoutRect.contains(button.x, button.y));
            if (popup) popupNativeKeys.add(button.button);
            // Buttons above y = 50 belong to the top bar and stay where they are; they are still
            // marked as popup widgets when an overlay is open.
            if (button.y < 50) continue;
            EditorFormStyle.State style = formStyles.get(button);
            EditorFormStyle.Role role = button.switchStyle ? EditorFormStyle.Role.SWITCH : style == null ? EditorFormStyle.Role.ACTION : style.role();
            int h = EditorFormStyle.height(font, button.label, button.width, role);
            (popup?popupLabels:baseLabels).nativeControl(button.button,button.x,button.y,button.width,20,h,button.label,rect -> { button.x=rect.x(); button.y=rect.y(); button.height=rect.height(); EditorOwnerFormFlow.widget(button.button,rect); });
        }
        if (!blocking && messageBox != null) {
            GuiEventListener retainedMessageBox = messageBox;
            int x = widgetX(messageBox,0), y = widgetY(messageBox,0), w = widgetWidth(messageBox,120), h = widgetHeight(messageBox,48);
            messageRect = new EditorOwnerFormFlow.Rect(x,y,w,h);
            // Registers the message box and the alignment button with baseLabels. When the flow
            // moves the box, messageRect and the button follow it.
            baseLabels.nativeControl(messageBox,x,y,w,h,h,"", rect -> { messageRect=rect; EditorOwnerFormFlow.widget(retainedMessageBox,rect); });
            baseLabels.nativeControl(alignmentKey,x+w+6-EditorTextAlignmentControl.buttonWidth(),y-6-EditorTextAlignmentControl.buttonHeight(),EditorTextAlignmentControl.buttonWidth(),EditorTextAlignmentControl.buttonHeight(),EditorTextAlignmentControl.buttonHeight(),"", rect -> textAlignmentControl.move(TextBoxAlignment.key("message"), rect.x(), rect.y()));
        }
    }

    /**
     * Caption width up to the right edge of the region that contains x, at least 12 px. On rule
     * pages, captions left of mainX + 196 stop at the list column's edge.
     */
    private int completeCaptionWidth(int x) {
        if (activeLabels == popupLabels) {
            if (selectFlyoutRect != null) return Math.max(12, selectFlyoutRect.x() + selectFlyoutRect.width() - 12 - x);
            EditorFlyoutUi.LoadLayout l = EditorJsonViewer.layout(editorWidth(), editorHeight());
            return Math.max(12, l.x() + l.width() - 16 - x);
        }
        RemnantLayout l = remnantLayout();
        if (x < l.mainX()) return Math.max(12, l.leftX() + l.leftW() - 12 - x);
        if (hasEditableListPage() && x < l.mainX() + 196) return Math.max(12, l.mainX() + 190 - x);
        return Math.max(12, l.mainX() + l.mainW() - 16 - x);
    }

    /**
     * Captions above the content area, in the bottom 28 px, or in a blocking overlay are drawn
     * through GuiComponentLabelViewport with a fixed 18 px height. All others go through the
     * active flow with a key that is unique for the frame.
     */
    private void remnantCaption(GuiGraphicsExtractor graphics, Object value, int x, int y, int width, int color, boolean shadow) {
        String text = value instanceof Component component ? component.getString() : String.valueOf(value);
        String key = "remnant.caption:" + completeCaptionSequence++;
        if (y < remnantLayout().top() || y >= editorHeight() - 28 || (activeLabels == popupLabels && (loadOpen || guiFindOpen || saveAsOpen))) {
            GuiComponentLabelViewport.draw(graphics,font,key,text,x,y,Math.max(12,width),18,color,1.0F,false,null);
        } else activeLabels.text(key,font,text,x,y,Math.max(12,width),color,shadow,false);
    }

    /**
     * Maps each visible list row to a hit row clipped to the list rectangle. sources turns a
     * filtered row index back into a source index; without it the row index is kept.
     */
    private void completeRowHits(java.util.List<HitRow> out, EditorLabelList list, EditorOwnerFormFlow.Rect rect, java.util.List<Integer> sources) {
        out.clear();
        for (LabelFlowLayout.Cell row : list.visibleRows()) out.add(new HitRow(row.x(),row.y(),row.width(),row.height(), sources == null ? row.index() : sources.get(row.index()), rect.y(), rect.y()+rect.height()));
    }

    /**
     * Fills the page list with two lines per rule, the type and a summary, with non-object entries
     * shown as defaults. It marks checked rows, applies a pending reveal, and rebuilds editRows
     * from the rows that are visible.
     */
    private void drawCompleteEditList(GuiGraphicsExtractor graphics, EditListLayout list, JsonArray values, boolean actions, int selected) {
        baseLabels.content("edit-list", list.x(), list.y(), list.width(), list.height(), r -> {
            List<List<Component>> rows = new ArrayList<>();
            for (JsonElement element : values) {
                JsonObject v = element.isJsonObject() ? element.getAsJsonObject() : actions ? defaultAction() : defaultCondition();
                rows.add(List.of(LorvifenGameEditorText.literal(actions ? actionType(v) : conditionType(v)), LorvifenGameEditorText.literal(actions ? RemnantMsgActionPanel.summary(v) : conditionOp(v) + " " + RemnantMsgConditionPanel.summary(v))));
            }
            completeEdit.entries(rows);
            completeEdit.checkedRows(index -> index < values.size() && checkedRules.contains(values.get(index)));
            completeEdit.bounds(font, r.x(), r.y(), r.width(), r.height());
            if (completeEditReveal >= 0) {
                completeEdit.reveal(completeEditReveal);
                completeEditReveal = -1;
            }
            completeEdit.draw(graphics, font, selected, completeMouseX, completeMouseY);
            completeRowHits(editRows, completeEdit, r, null);
        });
    }

    /**
     * Draws the load or layout file list from the filtered view, highlighting the row that holds
     * the selected source index, and rebuilds the matching hit rows.
     */
    private void drawCompleteFiles(GuiGraphicsExtractor graphics, boolean gui) {
        EditorFlyoutUi.LoadLayout l = EditorJsonViewer.layout(editorWidth(), editorHeight());
        EditorJsonViewer.View<String> view = gui ? guiFindView() : loadView();
        List<EditorJsonViewer.IndexedEntry<String>> entries = view.matches();
        EditorLabelList list = gui ? completeGui : completeLoad;
        int source = gui ? selectedGuiFile : selectedFile;
        int selected = -1;
        for (int i = 0; i < entries.size(); i++) if (entries.get(i).sourceIndex() == source) selected = i;
        list.entries(entries.stream().map(v -> List.<Component>of(LorvifenGameEditorText.literal(v.value()))).toList());
        list.bounds(font, l.listX(), l.listY(), l.listWidth(), l.listHeight());
        list.draw(graphics, font, selected, completeMouseX, completeMouseY);
        completeRowHits(gui ? guiFindRows : loadRows, list, new EditorOwnerFormFlow.Rect(l.listX(), l.listY(), l.listWidth(), l.listHeight()), entries.stream().map(v -> v.sourceIndex()).toList());
    }

    // mouseScrolled is looked up by reflection so both the three- and four-argument signatures work.
    private boolean scrollCompleteMessage(double x, double y, double delta) {
        try {
            for (Method method : messageBox.getClass().getMethods()) {
                if ((method.getName().equals("mouseScrolled") || method.getName().equals("m_6050_")) && (method.getParameterCount() == 3 || method.getParameterCount() == 4)) {
                    method.setAccessible(true);
                    Object result = method.getParameterCount() == 4
                            ? method.invoke(messageBox, x, y, 0D, delta)
                            : method.invoke(messageBox, x, y, delta);
                    return Boolean.TRUE.equals(result);
                }
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
        return false;
    }

    /**
     * Adjusts the width for the label, keeps it at least 24 px, and records the button for custom
     * drawing. Buttons below the top bar get a height that fits the wrapped label; top bar and
     * Find buttons stay 20 px.
     */
    private Button addButton(int x, int y, int width, String label, Button.OnPress press) {
        width = EditorControlStyle.actionWidth(label, width);
        int safeWidth = Math.max(24, width);
        int completeH = y >= 50 && !EditorControlStyle.isFind(label)
                ? EditorFormStyle.height(font, label, safeWidth, EditorFormStyle.Role.ACTION) : 20;
        Button button = addRenderableWidget(new EditorOwnerFormFlow.Control(x, y, safeWidth, completeH, press));
        if (EditorControlStyle.isFind(label)) button.setMessage(LorvifenGameEditorText.literal(EditorControlStyle.description(label)));
        styledButtons.add(new StyledButton(button, x, y, safeWidth, completeH, label, press, false, false, false));
        return button;
    }

    private Button addSwitch(int x, int y, int width, String label, boolean active, Button.OnPress press) {
        // Labelled switches are at least 72 px wide, and switches with no label at least 38 px.
        int safeWidth = Math.max(label.isBlank() ? 38 : 72, width);
        int completeH = y >= 50 && !EditorControlStyle.isFind(label)
                ? EditorFormStyle.height(font, label, safeWidth, EditorFormStyle.Role.SWITCH) : 20;
        Button button = addRenderableWidget(new EditorOwnerFormFlow.Control(x, y, safeWidth, completeH, press));
        if (EditorControlStyle.isFind(label)) button.setMessage(LorvifenGameEditorText.literal(EditorControlStyle.description(label)));
        styledButtons.add(new StyledButton(button, x, y, safeWidth, completeH, label, press, true, active, false));
        return button;
    }

    /**
     * Makes a borderless text box of height 20 and records it by key and placement;
     * drawFieldBackdrops draws the visible frame separately.
     */
    private EditBox addBox(String key, int x, int y, int width, String value, int maxLength) {
        EditBox box = new EditorTextField(font, x, y, Math.max(24, width), 20, LorvifenGameEditorText.literal(key));
        box.setBordered(false);
        box.setMaxLength(maxLength);
        box.setValue(value == null ? "" : value);
        boxes.put(key, box);
        fieldStyles.add(new FieldStyle(box, x, y, Math.max(24, width), 20));
        return addRenderableWidget(box);
    }

    @Override
    protected void clearWidgets() {
        // Also drops the references that init would otherwise leave pointing at removed widgets.
        super.clearWidgets();
        messageBox = null;
        saveAsBox = null;
        loadSearchBox = null;
    }

    private void drawFieldBackdrops(GuiGraphicsExtractor graphics) { drawFieldBackdrops(graphics, fieldStyles); }

    /**
     * Draws the frame only for fields owned by the active flow, clipped by it. When the skin draws
     * nothing, a plain fill, top highlight and outline are used, brighter for the focused field.
     */
    private void drawFieldBackdrops(GuiGraphicsExtractor graphics, List<FieldStyle> fields) {
        for (FieldStyle field : fields) {
            if ((activeLabels == popupLabels) != popupNativeKeys.contains(field.box)) continue;
            boolean completeClip = activeLabels.clip(graphics, field.box);
            try {
                boolean focused = isFocusedWidget(field.box());
                if (!DrmUiSkinRenderer.drawClientTextField(graphics, field.x(), field.y(), field.width(), field.height(), focused)) {
                    graphics.fill(field.x(), field.y(), field.x() + field.width(), field.y() + field.height(), focused ? -15325896 : -15459547);
                    graphics.fill(field.x() + 1, field.y() + 1, field.x() + field.width() - 1, field.y() + 4, focused ? 1429896191 : 572480666);
                    graphics.outline(field.x(), field.y(), field.width(), field.height(), focused ? -6437377 : -10853005);
                }
            } finally {
                activeLabels.unclip(graphics, completeClip);
            }
        }
    }

    private void drawStyledButtons(GuiGraphicsExtractor graphics, int mouseX, int mouseY) { drawStyledButtons(graphics, mouseX, mouseY, styledButtons); }

    /**
     * Draws buttons owned by the active flow with their form role. A saved selected flag overrides
     * the button's own active flag, and hover is tested with the stored coordinates.
     */
    private void drawStyledButtons(GuiGraphicsExtractor graphics, int mouseX, int mouseY, List<StyledButton> buttons) {
        for (StyledButton b : buttons) {
            if ((activeLabels == popupLabels) != popupNativeKeys.contains(b.button)) continue;
            boolean completeClip = activeLabels.clip(graphics, b.button);
            try {
                EditorFormStyle.State style = formStyles.get(b);
                EditorFormStyle.draw(graphics, font, b.x(), b.y(), b.width(), b.height(), b.label(),
                        b.switchStyle() ? EditorFormStyle.Role.SWITCH : style == null ? EditorFormStyle.Role.ACTION : style.role(), style == null ? b.active() : style.selected(), !b.disabled(), !b.disabled() && inside(mouseX, mouseY, b.x(), b.y(), b.width(), b.height()));
            } finally {
                activeLabels.unclip(graphics, completeClip);
            }
        }
    }

    private void drawPanel(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        DrmUiSkinRenderer.drawClientPanel(graphics, x, y, width, height, -1256250840, -12959926);
    }

    private void drawModal(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        EditorFlyoutUi.drawPanel(graphics, x, y, width, height);
    }

    private void drawFlyoutPanel(GuiGraphicsExtractor graphics, BlueprintRect rect) {
        if (rect == null) {
            return;
        }
        DrmUiSkinRenderer.drawClientInnerPanel(graphics, rect.x(), rect.y(), rect.width(), rect.height(), -233431511, -7489537);
    }

    /**
     * Fixed columns in editor space: for editorWidth 960 the left column is 24 to 208, the main
     * column starts at 220 and is 716 wide, and content runs from y 112 to editorHeight - 24.
     */
    private RemnantLayout remnantLayout() {
        int leftX = 24;
        int leftW = 184;
        int mainX = leftX + leftW + 12;
        int rightX = editorWidth() - 24;
        return new RemnantLayout(112, editorHeight() - 24, leftX, leftW, mainX, rightX - mainX, rightX, 0);
    }

    /**
     * Turns editor-space corners into scaled screen pixels, rounding outward so the clip covers at
     * least the region asked for.
     */
    private void enableEditorScissor(GuiGraphicsExtractor graphics, int x1, int y1, int x2, int y2) {
        double scale = renderScale();
        graphics.enableScissor((int) Math.floor(x1 * scale), (int) Math.floor(y1 * scale), (int) Math.ceil(x2 * scale), (int) Math.ceil(y2 * scale));
    }

    private void disableEditorScissor(GuiGraphicsExtractor graphics) {
        graphics.disableScissor();
    }

    /**
     * The list is 166 px wide and sits 88 px below the top. With top 112 and bottom 516, its
     * height is 516 - 200 - 12 = 304, which fits 304 / 28 = 10 rows.
     */
    private EditListLayout editListLayout(RemnantLayout layout) {
        int x = layout.mainX() + 16;
        int y = layout.top() + 88;
        int width = 166;
        int height = Math.max(EDIT_LIST_ROW_HEIGHT, layout.bottom() - y - 12);
        return new EditListLayout(x, y, width, height, Math.max(1, height / EDIT_LIST_ROW_HEIGHT));
    }

    private boolean hasEditableListPage() {
        return "use_conditions".equals(page) || "message_conditions".equals(page) || "message_actions".equals(page);
    }

    private int editListSize() {
        return switch (page) {
            case "use_conditions" -> array("useConditions").size();
            case "message_conditions" -> array("messageConditions").size();
            case "message_actions" -> array("messageActions").size();
            default -> 0;
        };
    }

    /**
     * Each rule page keeps its own scroll offset; the message page always reads 0.
     */
    private int editListScroll() {
        return switch (page) {
            case "use_conditions" -> useConditionScroll;
            case "message_conditions" -> messageConditionScroll;
            case "message_actions" -> messageActionScroll;
            default -> 0;
        };
    }

    /**
     * Negative offsets become 0; writes on the message page are dropped.
     */
    private void setEditListScroll(int value) {
        int clean = Math.max(0, value);
        switch (page) {
            case "use_conditions" -> useConditionScroll = clean;
            case "message_conditions" -> messageConditionScroll = clean;
            case "message_actions" -> messageActionScroll = clean;
            default -> {
            }
        }
    }

    /**
     * Scrolling stops when the last row reaches the bottom: 15 rules with 10 visible rows give a
     * maximum of 5.
     */
    private int editListMaxScroll() {
        EditListLayout list = editListLayout(remnantLayout());
        return Math.max(0, editListSize() - list.visibleRows());
    }

    /**
     * Clamps the page scroll, then adds 24 px hit rows at a 28 px pitch for the visible range.
     * Each row carries its array index, and the scrollbar geometry is rebuilt too.
     */
    private void rebuildEditRows(RemnantLayout layout, int total) {
        EditListLayout list = editListLayout(layout);
        int scroll = clamp(editListScroll(), 0, Math.max(0, total - list.visibleRows()));
        setEditListScroll(scroll);
        int contentWidth = list.contentWidth(total);
        int end = Math.min(total, scroll + list.visibleRows());
        for (int i = scroll; i < end; i++) {
            editRows.add(new HitRow(list.x(), list.y() + (i - scroll) * EDIT_LIST_ROW_HEIGHT, contentWidth, 24, i));
        }
        editListScrollbar = EditorListScrollbar.of(list.x(), list.y(), list.width(), list.height(), total, list.visibleRows(), scroll);
    }

    /**
     * Stores the row for drawCompleteEditList to reveal on its next draw.
     */
    private void ensureEditSelectionVisible(int total, int selected) {
        completeEditReveal = selected;
    }

    private void clampEditListScroll(int total) {
        EditListLayout list = editListLayout(remnantLayout());
        setEditListScroll(clamp(editListScroll(), 0, Math.max(0, total - list.visibleRows())));
    }

    /**
     * When no scrollbar is visible, the scroll resets to 0. Otherwise the screen rebuilds only
     * when the dragged offset differs from the current one.
     */
    private void updateEditListScrollFromMouse(double mouseY) {
        if (editListScrollbar == null || !editListScrollbar.visible()) {
            setEditListScroll(0);
            return;
        }
        int next = EditorListScrollbar.scrollFromMouse(editListScrollbar, mouseY, editListScrollbarGrabOffsetY);
        if (next != editListScroll()) {
            setEditListScroll(next);
            init();
        }
    }

    /**
     * Editor space is a virtual canvas based on 960 by 540. The scale and the logical width and
     * height come from EditorViewport for the current window and GUI scale.
     */
    private double renderScale() { return EditorViewport.scale(width, height, 960, 540, Minecraft.getInstance().getWindow().getGuiScale()); }
    private double toEditorMouse(double value) { return value / renderScale(); }
    private int editorWidth() { return EditorViewport.width(width, renderScale(), 960); }
    private int editorHeight() { return EditorViewport.height(height, renderScale(), 540); }
    private int loadW() { return EditorJsonViewer.layout(editorWidth(), editorHeight()).width(); }
    private int loadH() { return EditorJsonViewer.layout(editorWidth(), editorHeight()).height(); }
    private int loadX() { return EditorJsonViewer.layout(editorWidth(), editorHeight()).x(); }
    private int loadY() { return EditorJsonViewer.layout(editorWidth(), editorHeight()).y(); }

    private String pageTitle() {
        return switch (page) {
            case "use_conditions" -> LorvifenGameEditorText.translate("lorvifen.editor.labels.use_conditions_3f56a7");
            case "message_conditions" -> LorvifenGameEditorText.translate("lorvifen.editor.labels.message_conditions_e12fae");
            case "message_actions" -> LorvifenGameEditorText.translate("lorvifen.editor.labels.message_actions_4467ad");
            default -> LorvifenGameEditorText.translate("lorvifen.editor.labels.message_cfc6df");
        };
    }

    /**
     * Marks the current page's label with "> ".
     */
    private String pageButtonLabel(String label, String targetPage) {
        return page.equals(targetPage) ? "> " + label : label;
    }

    /**
     * Any mode other than "or", ignoring case, is shown as "and".
     */
    private String modeLabel(String mode) { return LorvifenGameEditorText.translate("lorvifen.editor.labels.mode_fc04a4") + modeTextValue(mode); }
    private String modeText(String key) { return modeTextValue(string(key, "and")); }
    private String modeTextValue(String value) { return "or".equalsIgnoreCase(value) ? LorvifenGameEditorText.translate("lorvifen.editor.labels.or_f579c5") : LorvifenGameEditorText.translate("lorvifen.editor.labels.and_c2f934"); }

    /**
     * Reads the screen's focused child through one of two method names, compared by identity; a
     * failed lookup counts as not focused.
     */
    private boolean isFocusedWidget(GuiEventListener listener) {
        try {
            Method method = findMethodInHierarchy(this.getClass(), "m_7222_", "getFocused");
            return method.invoke(this) == listener;
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }

    /**
     * Offers the character to the focused child first, then to the others in order, stopping at
     * the first that accepts it.
     */
    private boolean invokeCharTypedForChildren(char codePoint, int modifiers) {
        for (GuiEventListener listener : children()) {
            if (isFocusedWidget(listener) && invokeCharTyped(listener, codePoint, modifiers)) {
                return true;
            }
        }
        for (GuiEventListener listener : children()) {
            if (!isFocusedWidget(listener) && invokeCharTyped(listener, codePoint, modifiers)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Moves focus through EditorFocusTraversal, which is given the current children.
     */
    private void invokeFocus(GuiEventListener listener) {
        EditorFocusTraversal.focusWidget(this, children(), listener);
    }

    /**
     * Calls setFocused(boolean) by either name on the widget; missing methods and errors are
     * ignored.
     */
    private void setWidgetFocused(Object widget, boolean focused) {
        if (widget == null) {
            return;
        }
        try {
            Method method = findMethodInHierarchy(widget.getClass(), "m_93692_", "setFocused", boolean.class);
            method.invoke(widget, focused);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
    }

    /**
     * Left clicks only. A button is skipped when it is disabled, when its owning flow does not
     * expose the point, or when a flyout is open and the button is not one of the flyout's own.
     */
    private boolean invokeStyledButtonAt(double mouseX, double mouseY, int button) {
        if (button != 0) return false;
        for (StyledButton styledButton : styledButtons) {
            if (styledButton.disabled() || !nativeLabels(styledButton.button()).allows(styledButton.button(), mouseX, mouseY) || !selectFlyoutKey.isBlank() != popupNativeKeys.contains(styledButton.button()) && !selectFlyoutKey.isBlank()) continue;
            if (inside(mouseX, mouseY, styledButton.x(), styledButton.y(), styledButton.width(), styledButton.height())) {
                invokeButtonPress(styledButton.press(), styledButton.button());
                return true;
            }
        }
        return false;
    }

    /**
     * Runs the press callback directly, so styled buttons act even when the widget itself did not
     * get the click.
     */
    private static void invokeButtonPress(Button.OnPress press, Button button) {
        if (press != null && button != null) {
            press.onPress(button);
        }
    }

    private static boolean invokeMouseClicked(GuiEventListener listener, double mouseX, double mouseY, int button) {
        return listener != null && DrmInput.mouseClicked(listener, mouseX, mouseY, button);
    }

    private static boolean invokeMouseDragged(GuiEventListener listener, double mouseX, double mouseY, int button, double dragX, double dragY) {
        return listener != null && DrmInput.mouseDragged(listener, mouseX, mouseY, button, dragX, dragY);
    }

    private static boolean invokeMouseReleased(GuiEventListener listener, double mouseX, double mouseY, int button) {
        return listener != null && DrmInput.mouseReleased(listener, mouseX, mouseY, button);
    }

    private static boolean invokeCharTyped(GuiEventListener listener, char codePoint, int modifiers) {
        return listener != null && DrmInput.charTyped(listener, codePoint, modifiers);
    }

    /**
     * Calls a no-argument method found by either name on the target's class hierarchy; a null
     * target or any failure gives null.
     */
    private static Object invokeNoArgOptional(Object target, String runtimeName, String mappedName) {
        if (target == null) {
            return null;
        }
        try {
            Method method = findMethodInHierarchy(target.getClass(), runtimeName, mappedName);
            return method.invoke(target);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Reads the box's text field through the cached handle, or returns null.
     */
    private static MultilineTextField multilineTextField(MultiLineEditBox box) {
        if (box == null || MULTILINE_TEXT_FIELD == null) {
            return null;
        }
        try {
            return (MultilineTextField) MULTILINE_TEXT_FIELD.get(box);
        } catch (IllegalAccessException | RuntimeException ignored) {
            return null;
        }
    }

    private static String multilineTextValue(MultilineTextField textField) {
        return textField == null ? "" : textField.value();
    }

    private static Iterable<?> multilineTextLines(MultilineTextField textField) {
        return textField == null ? null : textField.iterateLines();
    }

    private static int multilineTextCursor(MultilineTextField textField) {
        return textField == null ? 0 : textField.cursor();
    }

    private static boolean multilineTextHasSelection(MultilineTextField textField) {
        return textField != null && textField.hasSelection();
    }

    private static Object multilineTextSelection(MultilineTextField textField) {
        return textField == null ? null : textField.getSelected();
    }

    /**
     * Reads the cached double field of the box; a missing handle or a failed read gives 0.
     */
    private static double multilineScrollAmount(MultiLineEditBox box) {
        if (box == null || MULTILINE_SCROLL_AMOUNT == null) {
            return 0.0D;
        }
        try {
            return MULTILINE_SCROLL_AMOUNT.getDouble(box);
        } catch (IllegalAccessException | RuntimeException ignored) {
            return 0.0D;
        }
    }

    /**
     * Reads a line view's begin and end through accessors or fields, each found by one of two
     * names.
     */
    private static int stringViewBegin(Object view) {
        return stringViewIndex(view, "f_238590_", "beginIndex");
    }

    private static int stringViewEnd(Object view) {
        return stringViewIndex(view, "f_238654_", "endIndex");
    }

    // Reads a line view index through its accessor, falling back to the backing field.
    private static int stringViewIndex(Object view, String runtimeName, String mappedName) {
        Object value = invokeNoArgOptional(view, runtimeName, mappedName);
        if (value instanceof Number number) {
            return number.intValue();
        }
        try {
            Field field = findFieldInHierarchy(view.getClass(), runtimeName, mappedName);
            return field.getInt(view);
        } catch (ReflectiveOperationException ignored) {
            return 0;
        }
    }

    /**
     * Works out the line from the mouse's y: with no scroll, a point 20 px below the text top is
     * line floor(20 / 9) = 2. It then finds the column inside that line. A point below every line
     * puts the cursor at the end of the text, and a point above them at 0.
     */
    private boolean placeMultilineCursorAt(MultiLineEditBox box, double mouseX, double mouseY) {
        MultilineTextField textField = multilineTextField(box);
        Iterable<?> lines = multilineTextLines(textField);
        String value = multilineTextValue(textField);
        if (textField == null || lines == null) {
            return false;
        }

        int textX = widgetX(box, 0) + 4;
        int textY = widgetY(box, 0) + 4;
        int scroll = (int) Math.round(multilineScrollAmount(box));
        int targetLine = Math.max(0, (int) Math.floor((mouseY - textY + scroll) / 9.0D));

        int lineIndex = 0;
        int lastEnd = 0;
        for (Object line : lines) {
            int begin = clamp(stringViewBegin(line), 0, value.length());
            int end = clamp(stringViewEnd(line), begin, value.length());
            lastEnd = end;
            if (lineIndex == targetLine) {
                return setMultilineCursor(textField, cursorIndexForLine(value, begin, end, textX, mouseX));
            }
            lineIndex++;
        }

        int fallback = targetLine <= 0 ? 0 : Math.max(lastEnd, value.length());
        return setMultilineCursor(textField, fallback);
    }

    /**
     * Moves right until the mouse passes the middle of the next character. Clicking past the
     * middle of a character puts the cursor after it; clicking left of the text gives the line
     * start.
     */
    private int cursorIndexForLine(String value, int begin, int end, int textX, double mouseX) {
        if (mouseX <= textX || begin >= end) {
            return begin;
        }
        int previousWidth = 0;
        for (int i = begin; i < end; i++) {
            int nextWidth = font.width(value.substring(begin, i + 1));
            double midpoint = textX + (previousWidth + nextWidth) / 2.0D;
            if (mouseX < midpoint) {
                return i;
            }
            previousWidth = nextWidth;
        }
        return end;
    }

    /**
     * Ends any selection, then seeks to the absolute index, with negative values treated as 0.
     */
    private static boolean setMultilineCursor(MultilineTextField textField, int cursor) {
        if (textField == null) {
            return false;
        }
        textField.setSelecting(false);
        textField.seekCursor(Whence.ABSOLUTE, Math.max(0, cursor));
        return true;
    }

    /**
     * Sets the first int field that can be set under any of the names, and reports whether one was
     * set.
     */
    private static boolean setIntFieldAny(Object target, int value, String... names) {
        for (String name : names) {
            try {
                if (target == null) {
                    return false;
                }
                Field field = findFieldInHierarchy(target.getClass(), name, name);
                field.setInt(target, value);
                return true;
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // Try the next field name.
            }
        }
        return false;
    }

    /**
     * Runs the first Runnable stored in a field under any of the names; names whose value is not a
     * Runnable are skipped.
     */
    private static void invokeRunnableFieldAny(Object target, String... names) {
        for (String name : names) {
            try {
                if (target == null) {
                    return;
                }
                Field field = findFieldInHierarchy(target.getClass(), name, name);
                Object value = field.get(target);
                if (value instanceof Runnable runnable) {
                    runnable.run();
                    return;
                }
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // Try the next field name.
            }
        }
    }

    /**
     * Calls the first no-argument method found under any of the names; null when none can be
     * called.
     */
    private static Object invokeNoArgAny(Object target, String... names) {
        for (String name : names) {
            try {
                if (target == null) {
                    return null;
                }
                Method method = findMethodInHierarchy(target.getClass(), name, name);
                return method.invoke(target);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // Try the next method name.
            }
        }
        return null;
    }

    private static Object staticField(Class<?> type, String fieldName) throws ReflectiveOperationException {
        Field field = findFieldInHierarchy(type, fieldName, fieldName);
        return field.get(null);
    }

    private static Object fieldValue(Object target, String fieldName) throws ReflectiveOperationException {
        if (target == null) {
            return null;
        }
        Field field = findFieldInHierarchy(target.getClass(), fieldName, fieldName);
        return field.get(target);
    }

    /**
     * Tries the method first and then the field. A number is used as is and any other value is
     * parsed as text; if both attempts fail, the fallback is returned.
     */
    private static int intValue(Object target, String methodName, String fieldName, int fallback) {
        if (target == null) {
            return fallback;
        }
        try {
            Method method = findMethodInHierarchy(target.getClass(), methodName, methodName);
            Object value = method.invoke(target);
            if (value instanceof Number number) {
                return number.intValue();
            }
            return Integer.parseInt(String.valueOf(value));
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            try {
                Object value = fieldValue(target, fieldName);
                if (value instanceof Number number) {
                    return number.intValue();
                }
                return Integer.parseInt(String.valueOf(value));
            } catch (ReflectiveOperationException | RuntimeException ignoredToo) {
                return fallback;
            }
        }
    }

    /**
     * Tries the method first and then the field, turning the value into trimmed component text;
     * empty on failure or null.
     */
    private static String stringValue(Object target, String methodName, String fieldName) {
        if (target == null) {
            return "";
        }
        try {
            Method method = findMethodInHierarchy(target.getClass(), methodName, methodName);
            Object value = method.invoke(target);
            return value == null ? "" : componentString(value).trim();
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            try {
                Object value = fieldValue(target, fieldName);
                return value == null ? "" : componentString(value).trim();
            } catch (ReflectiveOperationException | RuntimeException ignoredToo) {
                return "";
            }
        }
    }

    /**
     * In each class it looks up the first name, then the second, among declared methods including
     * non-public ones, before moving to the superclass. It throws only when no class in the chain
     * has either name.
     */
    private static Method findMethodInHierarchy(Class<?> type, String runtimeName, String mappedName, Class<?>... parameterTypes) throws NoSuchMethodException {
        Class<?> current = type;
        while (current != null) {
            try {
                Method method = current.getDeclaredMethod(runtimeName, parameterTypes);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException runtimeMissing) {
                try {
                    Method method = current.getDeclaredMethod(mappedName, parameterTypes);
                    method.setAccessible(true);
                    return method;
                } catch (NoSuchMethodException mappedMissing) {
                    current = current.getSuperclass();
                }
            }
        }
        throw new NoSuchMethodException(runtimeName);
    }

    /**
     * Same search as findMethodInHierarchy, but for declared fields.
     */
    private static Field findFieldInHierarchy(Class<?> type, String runtimeName, String mappedName) throws NoSuchFieldException {
        Class<?> current = type;
        while (current != null) {
            try {
                Field field = current.getDeclaredField(runtimeName);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException runtimeMissing) {
                try {
                    Field field = current.getDeclaredField(mappedName);
                    field.setAccessible(true);
                    return field;
                } catch (NoSuchFieldException mappedMissing) {
                    current = current.getSuperclass();
                }
            }
        }
        throw new NoSuchFieldException(runtimeName);
    }

    /**
     * Returns a box's current text, or the fallback (null treated as empty) when this build has no
     * box for the key.
     */
    private String rawFieldOr(String key, String fallback) {
        EditBox box = boxes.get(key);
        if (box == null) {
            return fallback == null ? "" : fallback;
        }
        Object value = box.getValue();
        return value == null ? (fallback == null ? "" : fallback) : value.toString();
    }

    private String string(String key, String fallback) {
        return string(draftRoot, key, fallback);
    }

    /**
     * A missing or JSON null value gives the fallback, and so does a value that getAsString
     * rejects, such as an object or array.
     */
    private static String string(JsonObject object, String key, String fallback) {
        try {
            JsonElement element = object == null ? null : object.get(key);
            return element == null || element.isJsonNull() ? fallback : element.getAsString();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * A missing, null or non-boolean value gives the fallback.
     */
    private boolean bool(String key, boolean fallback) {
        try {
            JsonElement element = draftRoot == null ? null : draftRoot.get(key);
            return element == null || element.isJsonNull() ? fallback : element.getAsBoolean();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private void putString(String key, String value) {
        draftRoot.addProperty(key, value == null ? "" : value);
    }

    private void putBool(String key, boolean value) {
        draftRoot.addProperty(key, value);
    }

    private static void put(JsonObject object, String key, String value) {
        object.addProperty(key, value == null ? "" : value);
    }

    /**
     * Returns the value after the current one, wrapping and ignoring case. With {"and", "or"},
     * "AND" gives "or" and "or" gives "and". An unknown value gives the first entry, and an empty
     * array gives the fallback.
     */
    private static String nextValue(String[] values, String current, String fallback) {
        if (values.length == 0) {
            return fallback;
        }
        String clean = current == null || current.isBlank() ? fallback : current;
        for (int i = 0; i < values.length; i++) {
            if (values[i].equalsIgnoreCase(clean)) {
                return values[(i + 1) % values.length];
            }
        }
        return values[0];
    }

    private static String ensureJson(String value) {
        return RemnantMsgEditorController.ensureJson(value);
    }

    private static String stripJson(String value) {
        return RemnantMsgEditorController.stripJson(value);
    }

    /**
     * Returns the first non-blank value trimmed, or an empty string.
     */
    private static String firstNonBlank(String... values) {
        for (String value : values) {
            if (value != null && !value.isBlank()) {
                return value.trim();
            }
        }
        return "";
    }

    private static String translated(String key, String fallback) {
        return LorvifenGameEditorText.translateOrFallback(key, fallback);
    }

    private static String onOff(boolean value) {
        return value
            ? LorvifenGameEditorText.translate("lorvifen.editor.labels.on_387d7a")
            : LorvifenGameEditorText.translate("lorvifen.editor.labels.off_ad5048");
    }

    /**
     * Inclusive on every edge: a 10 px wide box at x 0 accepts mouseX 10.
     */
    private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static void setMultilineMaxLength(MultiLineEditBox box, int maxLength) {
        box.setCharacterLimit(maxLength);
    }

    private static void setMultilineValue(MultiLineEditBox box, String value) {
        box.setValue(value == null ? "" : value);
    }

    private static void setMultilineValueListener(MultiLineEditBox box, Consumer<String> listener) {
        box.setValueListener(listener);
    }

    private static String getMultilineValue(MultiLineEditBox box) {
        return box == null ? "" : box.getValue();
    }

    private static int widgetX(Object widget, int fallback) {
        return intField(widget, "f_93620_", "x", fallback);
    }

    private static int widgetY(Object widget, int fallback) {
        return intField(widget, "f_93621_", "y", fallback);
    }

    private static int widgetWidth(Object widget, int fallback) {
        return intField(widget, "f_93618_", "width", fallback);
    }

    private static int widgetHeight(Object widget, int fallback) {
        return intField(widget, "f_93619_", "height", fallback);
    }

    /**
     * Reads an int field by either name anywhere in the class hierarchy, or returns the fallback
     * when it cannot be read.
     */
    private static int intField(Object target, String runtimeName, String mappedName, int fallback) {
        if (target == null) {
            return fallback;
        }
        try {
            Field field = findFieldInHierarchy(target.getClass(), runtimeName, mappedName);
            return field.getInt(target);
        } catch (ReflectiveOperationException ignored) {
            return fallback;
        }
    }

    private static String getBoxValue(EditBox box) {
        return box == null ? "" : box.getValue();
    }

    private static void setBoxValue(EditBox box, String value) {
        if (box != null) {
            box.setValue(value == null ? "" : value);
        }
    }

    /**
     * Record of one custom-drawn button. x, y and height change when the label flow moves the
     * button; the press callback is kept so clicks can be routed without the widget.
     */
    private static final class StyledButton {
        Button button;
        int x;
        int y;
        int width;
        int height;
        String label;
        Button.OnPress press;
        boolean switchStyle;
        boolean active;
        boolean disabled;

        private StyledButton(Button button, int x, int y, int width, int height, String label, Button.OnPress press, boolean switchStyle, boolean active, boolean disabled) {
            this.button = button;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.label = label;
            this.press = press;
            this.switchStyle = switchStyle;
            this.active = active;
            this.disabled = disabled;
        }

        Button button() {
            return button;
        }

        int x() {
            return x;
        }

        int y() {
            return y;
        }

        int width() {
            return width;
        }

        int height() {
            return height;
        }

        String label() {
            return label;
        }

        Button.OnPress press() {
            return press;
        }

        boolean switchStyle() {
            return switchStyle;
        }

        boolean active() {
            return active;
        }

        boolean disabled() {
            return disabled;
        }
    }

    /**
     * Clickable list row in editor space. clipTop and clipBottom limit hits to the visible part of
     * the list, top inclusive and bottom exclusive, and are unbounded by default.
     */
    private static final class HitRow {
        int x;
        int y;
        int width;
        int height;
        int index;
        int clipTop;
        int clipBottom;

        HitRow(int x, int y, int width, int height, int index) {
            this(x, y, width, height, index, Integer.MIN_VALUE, Integer.MAX_VALUE);
        }

        private HitRow(int x, int y, int width, int height, int index, int clipTop, int clipBottom) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.index = index;
            this.clipTop = clipTop;
            this.clipBottom = clipBottom;
        }

        int x() {
            return x;
        }

        int y() {
            return y;
        }

        int width() {
            return width;
        }

        int height() {
            return height;
        }

        int index() {
            return index;
        }

        int clipTop() {
            return clipTop;
        }

        int clipBottom() {
            return clipBottom;
        }

        boolean contains(double mx, double my) {
            return my >= clipTop && my < clipBottom && inside(mx, my, x, y, width, height);
        }
    }

    /**
     * Clickable option in the select flyout, carrying the raw value to apply. Its clip bounds work
     * as in HitRow.
     */
    private static final class SelectRow {
        int x;
        int y;
        int width;
        int height;
        String value;
        int clipTop;
        int clipBottom;

        SelectRow(int x, int y, int width, int height, String value) {
            this(x, y, width, height, value, Integer.MIN_VALUE, Integer.MAX_VALUE);
        }

        private SelectRow(int x, int y, int width, int height, String value, int clipTop, int clipBottom) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.value = value;
            this.clipTop = clipTop;
            this.clipBottom = clipBottom;
        }

        int x() {
            return x;
        }

        int y() {
            return y;
        }

        int width() {
            return width;
        }

        int height() {
            return height;
        }

        String value() {
            return value;
        }

        int clipTop() {
            return clipTop;
        }

        int clipBottom() {
            return clipBottom;
        }

        boolean contains(double mx, double my) {
            return my >= clipTop && my < clipBottom && inside(mx, my, x, y, width, height);
        }
    }

    /**
     * A button drawn as a CHOICE, not selected, used for dropdown triggers.
     */
    private Button addChoice(int x, int y, int width, String label, Button.OnPress press) {
        Button button = addButton(x, y, width, label, press);
        formStyles.put(styledButtons.get(styledButtons.size() - 1),
            new EditorFormStyle.State(EditorFormStyle.Role.CHOICE, false));
        return button;
    }

    /**
     * A button drawn as a PAGE tab, shown selected for the current page.
     */
    private Button addPage(int x, int y, int width, String label, boolean selected, Button.OnPress press) {
        Button button = addButton(x, y, width, label, press);
        formStyles.put(styledButtons.get(styledButtons.size() - 1),
            new EditorFormStyle.State(EditorFormStyle.Role.PAGE, selected));
        return button;
    }

    private String triggerLabel() {
        return triggerLabel(string("messageTrigger", "every_view"));
    }

    /**
     * Trigger label prefix followed by the translated trigger. An id with no translation is shown
     * as it is.
     */
    private String triggerLabel(String trigger) {
        return LorvifenGameEditorText.translate("lorvifen.editor.labels.trigger_231bd4")
            + LorvifenGameEditorText.translateOrFallback("lorvifen.remnant.trigger." + trigger, trigger);
    }
}
