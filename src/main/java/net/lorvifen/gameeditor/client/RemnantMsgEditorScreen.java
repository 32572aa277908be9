package net.lorvifen.gameeditor.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.api.client.DrmCustomBackgroundScreen;
import net.lorvifen.gameeditor.api.client.EditorHoverTextController;
import net.lorvifen.gameeditor.api.client.EditorLabelList;
import net.lorvifen.gameeditor.api.client.EditorMultilineScrollbar;
import net.lorvifen.gameeditor.api.client.QuestCompatClientService;
import net.lorvifen.gameeditor.api.client.ServerJsonClientReceiver;
import net.lorvifen.gameeditor.dialogue.DialogueDocument;
import net.lorvifen.gameeditor.remnant.RemnantMsgDefinition;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.MultilineTextField;
import net.minecraft.client.gui.components.events.GuiEventListener;

public final class RemnantMsgEditorScreen extends DrmCustomBackgroundScreen implements ServerJsonClientReceiver {
    private record RemnantLayout(int top, int bottom, int leftX, int leftW, int mainX, int mainW,
                                 int rightX, int rightW) {}

    private static final class FieldStyle {
        EditBox box; int x, y, width, height;
        /**
         * A mutable holder for an edit box and the position and size it was laid out with.
         */
        private FieldStyle(EditBox box, int x, int y, int width, int height) { this.box = box; this.x = x; this.y = y; this.width = width; this.height = height; }
        EditBox box() { return box; } int x() { return x; } int y() { return y; } int width() { return width; } int height() { return height; }
    }

    private record BlueprintRect(int x, int y, int width, int height) {
        boolean contains(double mouseX, double mouseY) {
            return RemnantMsgEditorScreen.inside(mouseX, mouseY, x, y, width, height);
        }
    }

    private static final class FtbQuestEntry {
        final String id;
        final String title;
        /**
         * Null id or title is stored as an empty string, so later text matching never sees null.
         */
        FtbQuestEntry(String id, String title) { this.id = id == null ? "" : id; this.title = title == null ? "" : title; }
    }

    private final EditorFormStyle.Roles<StyledButton> formStyles = new EditorFormStyle.Roles<>();
    /**
     * Resolved reflectively by field type, not by name. The value is null when no field of that
     * type exists.
     */
    private static final Field MULTILINE_TEXT_FIELD = findFieldByType(MultiLineEditBox.class, MultilineTextField.class);
    private static final Field MULTILINE_SCROLL_AMOUNT = findFieldByType(MultiLineEditBox.class, double.class);

    // Returns the first field (searching up the hierarchy) whose type matches, made accessible.
    private static Field findFieldByType(Class<?> type, Class<?> fieldType) {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            for (Field field : current.getDeclaredFields()) {
                // An exact match is tested first. For a primitive field type such as double,
                // isAssignableFrom only matches the same primitive, so boxed Double fields are not
                // picked up.
                if (field.getType() == fieldType || fieldType.isAssignableFrom(field.getType())) {
                    try {
                        field.setAccessible(true);
                        return field;
                    } catch (RuntimeException ignored) {
                        // If accessibility is refused the search stops and yields null. It does
                        // not look for a later matching field. Users of these fields must tolerate
                        // null.
                        return null;
                    }
                }
            }
        }
        return null;
    }
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String PAGE_MESSAGE = "message";
    private static final String PAGE_USE_CONDITIONS = "use_conditions";
    private static final String PAGE_MESSAGE_CONDITIONS = "message_conditions";
    private static final String PAGE_MESSAGE_ACTIONS = "message_actions";
    private static final String[] VIEW_TRIGGERS = {"every_view", "once_per_player"};
    private static final String DEFAULT_REMNANT_MSG_FILE = "sample_message.json";
    private static final String DEFAULT_REMNANT_GUI_FILE = "default_remnant_msg_gui.json";
    /**
     * Matches a standalone hex token of 8 to 16 digits, for example "1A2B3C4D" but not
     * "1A2B3C4DX".
     */
    private static final Pattern FTB_HEX_ID_PATTERN = Pattern.compile("\\b[0-9A-Fa-f]{8,16}\\b");
    private static final int FTB_SEARCH_RESULT_LIMIT = 160;
    private static final int SELECT_VISIBLE_ROWS = 6;
    private static final int EDIT_LIST_ROW_HEIGHT = 28;

    private final int entityId;
    private final EditorJsonPipeline jsonPipeline;
    private final DialogueDocument document;
    private final List<String> files = new ArrayList<>(); private final List<String> guiFiles = new ArrayList<>();
    private final EditorTextAlignmentControl textAlignmentControl = new EditorTextAlignmentControl();
    private final EditorHoverTextController hoverText = new EditorHoverTextController();
    private final List<StyledButton> styledButtons = new ArrayList<>();
    private final List<FieldStyle> fieldStyles = new ArrayList<>();
    private final List<StyledButton> obscuredStyledButtons = new ArrayList<>();
    private final List<FieldStyle> obscuredFieldStyles = new ArrayList<>();
    private boolean obscuredMessageBoxVisible;
    private final EditorOwnerTextFlow baseLabels = new EditorOwnerTextFlow();
    private final EditorOwnerTextFlow popupLabels = new EditorOwnerTextFlow();
    private final EditorOwnerTextFlow styleLabels = new EditorOwnerTextFlow();
    private EditorOwnerTextFlow activeLabels = baseLabels;
    private final Map<String, EditorLabelList> completeEditPages = new LinkedHashMap<>();
    private EditorLabelList completeEdit = new EditorLabelList();
    private final EditorLabelList completeLoad = new EditorLabelList();
    private final EditorLabelList completeGui = new EditorLabelList();
    private final EditorLabelList completeSelect = new EditorLabelList();
    private final EditorLabelList completeCommand = new EditorLabelList();
    /**
     * Keys are compared by reference, so two equal but distinct key objects stay separate entries.
     */
    private final Set<Object> popupNativeKeys = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Object alignmentKey = new Object();
    private int completeCaptionSequence, completeMouseX, completeMouseY;
    private int completeEditReveal = -1;
    private boolean completeStyleReady;
    private EditorOwnerFormFlow.Rect messageRect;
    private final List<HitRow> editRows = new ArrayList<>(); private final List<HitRow> loadRows = new ArrayList<>(); private final List<HitRow> guiFindRows = new ArrayList<>(); private final List<SelectRow> selectRows = new ArrayList<>();
    private final Map<String, EditBox> boxes = new LinkedHashMap<>(); private JsonObject draftRoot = RemnantMsgDefinition.defaults("sample_message"); private MultiLineEditBox messageBox; private EditBox saveAsBox, loadSearchBox, guiFindSearchBox, selectSearchBox, commandInputBox;
    private final ClientCommandCompletion commandCompletion = new ClientCommandCompletion();
    private boolean awaitingInitialMessage;
    private String loadedFile = "sample_message.json"; private String page = "message"; private String status = ""; private String selectFlyoutKey = ""; private String selectFlyoutSearch = ""; private QuestCompatClientService.SearchMode ftbQuestSearchMode = QuestCompatClientService.SearchMode.NAME; private boolean loadOpen; private String loadSearch = ""; private int loadScroll; private boolean loadScrollbarDragging; private int loadScrollbarGrabOffsetY; private boolean guiFindOpen; private String guiFindSearch = ""; private int guiFindScroll; private boolean guiFindScrollbarDragging; private int guiFindScrollbarGrabOffsetY; private int selectedGuiFile; private String requestedGuiPath = ""; private boolean saveAsOpen; private boolean remnantMsgDefaultChecked, remnantGuiDefaultChecked;
    /**
     * Identity-based because JsonElement equality is structural. Two rules with identical content
     * must still be checked separately.
     */
    private int selectedFile; private final Set<JsonElement> checkedRules = Collections.newSetFromMap(new IdentityHashMap<>()); private int selectedUseCondition, selectedMessageCondition, selectedMessageAction, useConditionScroll, messageConditionScroll, messageActionScroll; private EditorListScrollbar.Geometry editListScrollbar; private boolean editListScrollbarDragging; private int editListScrollbarGrabOffsetY;
    private int selectFlyoutX, selectFlyoutY, selectFlyoutWidth, selectFlyoutScroll; private int commandPreviewSelectedIndex; private boolean commandPreviewGuideOnly; private BlueprintRect selectFlyoutRect, commandPreviewRect, textStyleRect, textStylePaletteRect, textStyleBoldRect, textStyleItalicRect, textStyleUnderlineRect, textStyleStrikeRect, textStyleApplyRect, textStyleClearRect, textStyleCloseRect; private FtbQuestEntry[] ftbQuestCache; private final List<String> commandPreviewSuggestions = new ArrayList<>(); private String commandPreviewQuery;
    private int textStyleStart = -1, textStyleEnd = -1, textStyleR = 255, textStyleG = 255, textStyleB = 255; private boolean textStyleBold, textStyleItalic, textStyleUnderline, textStyleStrike, textStyleClearPending; private boolean draggingMessageTextSelection;
    private final EditorUndoHistory undoHistory = new EditorUndoHistory(80); private boolean restoringUndoSnapshot;

    public RemnantMsgEditorScreen(int entityId, DialogueDocument document) { this(entityId, document, true); }

    RemnantMsgEditorScreen(int entityId, DialogueDocument document, boolean loadDefaultJson) {
        // The document is copied so edits here do not change the caller's instance. Null becomes
        // an empty document.
        super(LorvifenGameEditorText.translatable("lorvifen.editor.name.remnant_msg")); this.entityId = entityId; this.jsonPipeline = EditorJsonPipeline.serverOnly(this); this.document = document == null ? DialogueDocument.empty() : document.copy();
        jsonPipeline.requestList("remnant_msg"); jsonPipeline.requestList("gui");
        // The flag is set before the load request so the reply can be recognized as the initial
        // message.
        if (loadDefaultJson) { awaitingInitialMessage = true; jsonPipeline.requestLoad("remnant_msg", loadedFile); }
        // The undo baseline is taken after all fields are set, so the first undo returns to this
        // state.
        undoHistory.reset(currentUndoSnapshot());
    }

    @Override public void added() { super.added(); EditorNavigation.arrived(this); }

    @Override
    protected void init() {
        // Every rebuild records an undo step, except when the rebuild comes from restoring a
        // snapshot. That case must be skipped so the restore is not recorded as a new edit.
        if (!restoringUndoSnapshot) undoHistory.record(currentUndoSnapshot());
        boolean blockingRebuild = guiFindOpen || loadOpen || saveAsOpen;
        // Snapshot the page widgets only when an overlay first opens. A later rebuild with the
        // overlay still open, such as after a resize, would otherwise overwrite the snapshot with
        // overlay widgets.
        if (blockingRebuild && obscuredStyledButtons.isEmpty() && obscuredFieldStyles.isEmpty()) {
            // The message box counts as visible underneath the overlay only on the message page.
            obscuredStyledButtons.addAll(styledButtons); obscuredFieldStyles.addAll(fieldStyles); obscuredMessageBoxVisible = PAGE_MESSAGE.equals(page) && messageBox != null;
        } else if (!blockingRebuild) { obscuredStyledButtons.clear(); obscuredFieldStyles.clear(); obscuredMessageBoxVisible = false; }
        // Every widget list and cached rect is cleared before anything is added, so stale hit
        // areas from the previous layout cannot take input. The schema is upgraded before any page
        // reads draftRoot.
        clearWidgets(); styledButtons.clear(); formStyles.clear(); fieldStyles.clear(); textAlignmentControl.reset(); editRows.clear(); editListScrollbar = null; loadRows.clear(); guiFindRows.clear(); selectRows.clear(); boxes.clear(); commandCompletion.cancel(); commandPreviewSuggestions.clear(); commandPreviewQuery = null; commandPreviewRect = null; selectFlyoutRect = null; selectSearchBox = loadSearchBox = guiFindSearchBox = null; commandInputBox = null; ensureModernSchema();
        if (!PAGE_MESSAGE.equals(page)) { closeTextStyleMenu(); draggingMessageTextSelection = false; }
        // Overlays replace the page widgets entirely, checked in a fixed order: GUI find, then
        // load, then save-as.
        if (guiFindOpen) { addGuiFindOverlayWidgets(); prepareCompleteRemnant(); return; }
        if (loadOpen) { addLoadOverlayWidgets(); prepareCompleteRemnant(); return; }
        if (saveAsOpen) { addSaveAsOverlayWidgets(); prepareCompleteRemnant(); return; }
        addTopbarWidgets(); addPageButtons(); RemnantLayout layout = remnantLayout();
        switch (page) {
            case PAGE_USE_CONDITIONS -> addConditionWidgets(layout, true);
            case PAGE_MESSAGE_CONDITIONS -> addConditionWidgets(layout, false);
            case PAGE_MESSAGE_ACTIONS -> addActionWidgets(layout);
            default -> addMessageWidgets(layout);
        }
        if (!selectFlyoutKey.isBlank()) addSelectFlyoutWidgets();
        prepareCompleteRemnant();
    }

    @Override public void removed() { EditorDropdownLayer.close(this); commandCompletion.cancel(); super.removed(); }

    @Override public List<? extends GuiEventListener> children() { return super.children(); }

    @Override public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) { renderScaled(graphics, mouseX, mouseY, partialTick); }

    /**
     * An open dropdown gets the click before any editor widget.
     */
    @Override public boolean mouseClicked(double mouseX, double mouseY, int button) { if (EditorDropdownLayer.click(this, mouseX, mouseY, button)) return true; return handleMouseClicked(mouseX, mouseY, button); }

    @Override public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double delta) {
        // The dropdown layer gets the raw scroll first. Everything after works in editor
        // coordinates.
        if (EditorDropdownLayer.wheel(this, delta)) return true; double x = toEditorMouse(mouseX), y = toEditorMouse(mouseY);
        if (textAlignmentControl.wheelFlyout(x, y, delta)) return true;
        // The text-style menu is modal for the wheel: scrolling is always consumed, even outside
        // the menu.
        if (textStyleRect != null) { styleLabels.wheel(x, y, delta); return true; }
        // The viewport takes raw screen coordinates, not converted ones.
        if (GuiComponentLabelViewport.wheel(this, mouseX, mouseY, delta)) return true;
        if (guiFindOpen) { completeGui.wheel(x, y, delta); return true; }
        if (loadOpen) { completeLoad.wheel(x, y, delta); return true; }
        // The save-as overlay has no scrollable content but still blocks scrolling of the page
        // behind it.
        if (saveAsOpen) return true;
        // Inside the select flyout, the result list scrolls only when the pointer is in its
        // region. Otherwise the popup flow scrolls. The wheel is consumed either way.
        if (!selectFlyoutKey.isBlank()) { if (popupLabels.allows("select-list", x, y) && completeSelect.wheel(x, y, delta)) return true; popupLabels.wheel(x, y, delta); return true; }
        if (commandPreviewRect != null && commandPreviewRect.contains(x, y)) { completeCommand.wheel(x, y, delta); return true; }
        if (hasEditableListPage() && baseLabels.allows("edit-list", x, y) && completeEdit.wheel(x, y, delta)) return true;
        // The message box scrolls only when the pointer is inside its rect and the label flow does
        // not cover it there.
        if (messageBox != null && messageRect != null && messageRect.contains(x, y) && baseLabels.allows(messageBox, x, y)) return scrollCompleteMessage(x, y, delta);
        return baseLabels.wheel(x, y, delta);
    }

    @Override public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (messageBox != null && EditorMultilineScrollbar.dragged(messageBox, toEditorMouse(mouseX), toEditorMouse(mouseY), button)) return true;
        if (textAlignmentControl.dragFlyout(toEditorMouse(mouseX), toEditorMouse(mouseY), button)) return true;
        if (GuiComponentLabelViewport.dragged(this, mouseX, mouseY, button)) return true;
        double completeX = toEditorMouse(mouseX), completeY = toEditorMouse(mouseY);
        // Label lists get the drag in a fixed order, and the first one that consumes it wins.
        for (EditorLabelList list : List.of(completeLoad, completeGui, completeSelect, completeEdit, completeCommand)) if (list.mouseDragged(completeX, completeY, button)) return true;
        if (styleLabels.drag(completeX, completeY, button) || popupLabels.drag(completeX, completeY, button) || baseLabels.drag(completeX, completeY, button)) return true;
        if (EditorDropdownLayer.drag(this, mouseY)) return true;
        double editorMouseX = toEditorMouse(mouseX);
        double editorMouseY = toEditorMouse(mouseY);
        // While the alignment flyout is open, it swallows all drags, even ones it did not handle.
        if (textAlignmentControl.isOpen()) return true;
        if (textStyleRect != null && button == 0 && updateTextStylePaletteFromMouse(editorMouseX, editorMouseY)) return true;
        if (loadScrollbarDragging && button == 0) { updateLoadScrollFromMouse(editorMouseY); return true; }
        if (guiFindScrollbarDragging && button == 0) { updateGuiFindScrollFromMouse(editorMouseY); return true; }
        if (editListScrollbarDragging && button == 0) { updateEditListScrollFromMouse(editorMouseY); return true; }
        if (draggingMessageTextSelection && messageBox != null) {
            // Drag deltas are divided by the render scale so they are in the same editor space as
            // the converted coordinates.
            boolean handled = invokeMouseDragged(messageBox, editorMouseX, editorMouseY, button, dragX / renderScale(), dragY / renderScale());
            syncMessageBoxText();
            // A drag over the focused message box is consumed even when the box itself did not
            // handle it, so it does not fall through to widgets behind.
            return handled || isFocusedWidget(messageBox);
        }
        return false;
    }

    @Override public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (messageBox != null && EditorMultilineScrollbar.released(messageBox, button)) return true;
        if (textAlignmentControl.releaseFlyout(button)) return true;
        // Single '|' is used on purpose so that every flow and the viewport receive the release.
        // Short-circuiting would leave later flows stuck in a drag state.
        boolean completeUsed = GuiComponentLabelViewport.released(this, button) | styleLabels.release(button) | popupLabels.release(button) | baseLabels.release(button);
        for (EditorLabelList list : List.of(completeLoad, completeGui, completeSelect, completeEdit, completeCommand)) completeUsed |= list.mouseReleased(button);
        if (completeUsed) return true;
        if (EditorDropdownLayer.release(this)) return true;
        double editorMouseX = toEditorMouse(mouseX);
        double editorMouseY = toEditorMouse(mouseY);
        if (textAlignmentControl.isOpen()) return true;
        if (loadScrollbarDragging && button == 0) { loadScrollbarDragging = false; return true; }
        if (guiFindScrollbarDragging && button == 0) { guiFindScrollbarDragging = false; return true; }
        // The grab offset is reset so the next drag starts from the thumb position where it is
        // grabbed.
        if (editListScrollbarDragging && button == 0) { editListScrollbarDragging = false; editListScrollbarGrabOffsetY = 0; return true; }
        if (draggingMessageTextSelection && messageBox != null) {
            draggingMessageTextSelection = false;
            syncMessageBoxText();
            return invokeMouseReleased(messageBox, editorMouseX, editorMouseY, button) || isFocusedWidget(messageBox);
        }
        // Any release that reaches this point ends a text-selection drag, so a release outside the
        // box cannot leave the drag active.
        draggingMessageTextSelection = false;
        return false;
    }
}
