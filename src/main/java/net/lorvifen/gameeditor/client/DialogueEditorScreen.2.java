package net.lorvifen.gameeditor.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.api.client.EditorHoverTextController;
import net.lorvifen.gameeditor.api.client.EditorLabelList;
import net.lorvifen.gameeditor.api.client.EditorLabelUi;
import net.lorvifen.gameeditor.api.client.ServerJsonClientReceiver;
import net.lorvifen.gameeditor.dialogue.DialogueDocument;
import net.lorvifen.gameeditor.dialogue.DialogueListSelection;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;

/**
 * Dialogue editor screen. Every widget, caption and decoration is laid out through two flows:
 * completeForm for the page and completeOverlay for modal popups. Each input handler sends events
 * only to the flow that matches hasModalOverlay().
 */
final class DialogueEditorScreen extends LorvifenEditorScreen implements ServerJsonClientReceiver {
    private static final class ImportEntryCard {
        final String name;
        final Path path;
        final boolean selected;
        int x;
        int y;
        int width;
        int height;

        ImportEntryCard(int x, int y, int width, int height, String name, Path path, boolean selected) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.name = name;
            this.path = path;
            this.selected = selected;
        }

        /**
         * The bounds are inclusive on all four edges, so a point on the right or bottom border
         * still counts as a hit.
         */
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }

        /**
         * The delete hitbox is a 16x16 square near the card's top-right corner, 6 px in from the
         * right and 5 px down from the top. For a card at x=0, width 200, it spans x 178..194.
         */
        boolean deleteContains(double mouseX, double mouseY) {
            return mouseX >= x + width - 22 && mouseX <= x + width - 6
                    && mouseY >= y + 5 && mouseY <= y + 21;
        }
    }

    private static final class BlueprintRect {
        int x, y, width, height;

        BlueprintRect(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }
    }

    private static final class Label {
        int x, y;
        String text;
        /**
         * The width of 1000 is only a placeholder. addCompleteCaption narrows it to the free space
         * on the label's row before the label is added to a flow.
         */
        int width = 1000, height = 10;
        final int color;

        Label(int x, int y, String text) {
            this(x, y, text, 0xD8DDE8);
        }

        Label(int x, int y, String text, int color) {
            this.x = x;
            this.y = y;
            this.text = text;
            this.color = color;
        }
    }

    private final EditorOwnerFormFlow completeForm = new EditorOwnerFormFlow();

    private final EditorOwnerFormFlow completeOverlay = new EditorOwnerFormFlow();

    private final LabelViewportGroup completeLabels = new LabelViewportGroup();

    /**
     * Insertion order is kept because the wheel, click and drag handlers walk the lists in this
     * order and stop at the first one that consumes the event.
     */
    private final Map<String, FlowList> completeLists = new LinkedHashMap<>();

    /**
     * This map is keyed by identity, so a row widget belongs to exactly one FlowList even when two
     * widgets compare equal. Anything found here is hit-tested and clipped through its list, not
     * on its own.
     */
    private final Map<Object, FlowList> rowOwners = new IdentityHashMap<>();

    private final EditorLabelList completeCommandRows = new EditorLabelList();

    private static final class Layout {
        final int left;
        final int top;
        final int width;
        final int height;
        final int sidebarWidth;
        final int mainX;
        final int mainWidth;
        Layout(int left, int top, int width, int height, int sidebarWidth, int mainX, int mainWidth) {
            this.left = left; this.top = top; this.width = width; this.height = height;
            this.sidebarWidth = sidebarWidth; this.mainX = mainX; this.mainWidth = mainWidth;
        }
    }

    private static final class StreamButton {
        final Button button;
        final String text;
        final int chars;

        StreamButton(Button button, String text, int chars) {
            this.button = button;
            this.text = text;
            this.chars = chars;
        }
    }

    private static final class StyledButton {
        final Button button;
        int x;
        int y;
        int width;
        int height = 20;
        String label;
        boolean overlay;
        boolean disabled;

        StyledButton(Button button, int x, int y, int width, String label, boolean overlay) {
            this(button, x, y, width, label, overlay, false);
        }

        StyledButton(Button button, int x, int y, int width, String label, boolean overlay, boolean disabled) {
            this.button = button;
            this.x = x;
            this.y = y;
            this.width = width;
            this.label = label;
            this.overlay = overlay;
            this.disabled = disabled;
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

    private static final class MultilineFieldStyle {
        final MultiLineEditBox box;
        int x;
        int y;
        int width;
        int height;

        MultilineFieldStyle(MultiLineEditBox box, int x, int y, int width, int height) {
            this.box = box;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }
    }

    private static final class ButtonHighlight {
        int x;
        int y;
        int width;
        int height;
        final int color;

        ButtonHighlight(int x, int y, int width, int height, int color) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.color = color;
        }
    }

    /**
     * The callback writes the flow's relaid geometry back into the rect, so later hit tests see
     * the position the flow chose.
     */
    private void addCompleteDecoration(BlueprintRect rect) { completeForm.add(rect, rect.x, rect.y, rect.width, rect.height, rect.height, "", false, r -> { rect.x = r.x(); rect.y = r.y(); rect.width = r.width(); rect.height = r.height(); }); }
    private void addCompleteCaption(EditorOwnerFormFlow flow, Label label, List<Label> peers, Layout l) {
        // Sets the caption's right limit by region. Labels within 50 px of the top run to the
        // screen edge minus 12. Sidebar labels stop 4 px past the sidebar. Main-column labels stop
        // 20 px short of the column's right edge.
        int right = label.y < l.top + 50 ? l.left + l.width - 12 : label.x < l.mainX ? l.left + l.sidebarWidth + 4 : l.mainX + l.mainWidth - 20;
        // Page 6 is "Blueprint" in PAGES. Labels inside the detail panel are clamped to that panel
        // instead of the main column.
        if (page == 6 && blueprintDetailRect != null && label.x >= blueprintDetailRect.x) right = blueprintDetailRect.x + blueprintDetailRect.width - 12;
        // Overlay captions are clamped to whichever popup is open. The check order is file flyout,
        // select flyout, delete confirm, then close confirm.
        if (peers == overlayLabels) { BlueprintRect rect = fileFlyoutRect != null ? fileFlyoutRect : selectFlyoutRect != null ? selectFlyoutRect : deleteConfirmRect != null ? deleteConfirmRect : closeConfirmRect; if (rect != null) right = rect.x + rect.width - 16; }
        // A caption stops 6 px before the next label on the same row (within 4 px vertically) to
        // its right. Labels owned by a FlowList are ignored because they scroll separately.
        for (Label other : peers) if (other != label && !rowOwners.containsKey(other) && Math.abs(other.y - label.y) <= 4 && other.x > label.x) right = Math.min(right, other.x - 6);
        // Buttons and fields count as on the same row within 10 px vertically, and only those in
        // the same layer (page or overlay) as the caption are checked.
        for (StyledButton b : styledButtons) if (!rowOwners.containsKey(b) && b.overlay == (peers == overlayLabels) && Math.abs(b.y - label.y) <= 10 && b.x > label.x) right = Math.min(right, b.x - 6);
        for (FieldStyle f : fieldStyles) if (overlayBoxes.contains(f.box) == (peers == overlayLabels) && Math.abs(f.y - label.y) <= 10 && f.x > label.x) right = Math.min(right, f.x - 6);
        // A caption is never narrower than 12 px. For example, a label at x=100 with a button at
        // x=180 gets right=174 and width 74.
        label.width = Math.max(12, right - label.x);
        // Caption height is always 10. The callback copies back the position and size the flow
        // assigned.
        flow.add(label, label.x, label.y, label.width, 10, 10, label.text, true, r -> { label.x = r.x(); label.y = r.y(); label.width = r.width(); label.height = r.height(); });
    }
    private EditorOwnerFormFlow activeCompleteForm() { return hasModalOverlay() ? completeOverlay : completeForm; }
    /**
     * A row owned by a FlowList accepts input only if three things hold: its list is in the active
     * layer, the point is inside the list's row viewport, and the active form allows the list
     * itself.
     */
    private boolean completeAllows(Object key, double x, double y) { FlowList list = rowOwners.get(key); if (list == null) return activeCompleteForm().allows(key, x, y); return list.overlay == hasModalOverlay() && list.rows.contains(x, y) && activeCompleteForm().allows(list, x, y); }
    /**
     * Returns how many scissor regions were pushed: 0 or 1 for a free widget, and 1 or 2 for a
     * list row, since the row viewport is always clipped. Pass this count to completeUnclip.
     */
    private int completeClip(GuiGraphics g, Object key) { FlowList list = rowOwners.get(key); EditorOwnerFormFlow form = list == null ? (!overlayLabels.contains(key) && !overlayBoxes.contains(key) && !overlayButtons.contains(key) ? completeForm : completeOverlay) : (list.overlay ? completeOverlay : completeForm); boolean clipped = form.clip(g, list == null ? key : list); if (list != null) { list.rows.clip(g); return clipped ? 2 : 1; } return clipped ? 1 : 0; }
    /**
     * The flush draws buffered geometry while the scissor is still active. Disabling first would
     * let queued drawing escape the clip.
     */
    private void completeUnclip(GuiGraphics g, int count) { while (count-- > 0) { g.flush(); g.disableScissor(); } }
    /**
     * finally pops the scissor even if drawing throws, so later draws are not left clipped.
     */
    private void drawCompleteCaption(GuiGraphics g, Label label) { int clipped = completeClip(g, label); try { EditorLabelUi.draw(g, font, LorvifenGameEditorText.literal(label.text), label.x, label.y, label.width, label.color, false); } finally { completeUnclip(g, clipped); } }
    /**
     * Wheel priority runs in this order: command preview (only while command input is focused),
     * multiline boxes (only without a modal overlay), label overflow, FlowLists in the active
     * layer, then the form's own scroll. The first handler that consumes the event wins. update()
     * resyncs a list after its rows move.
     */
    private boolean completeWheel(double x, double y, double delta) { if (commandPreviewRect != null && isCommandInputFocused() && commandPreviewRect.contains(x, y)) return completeCommandRows.wheel(x, y, delta); if (!hasModalOverlay()) for (MultiLineEditBox box : multilineBoxes.values()) if (completeAllows(box, x, y) && inside(x, y, widgetX(box, 0), widgetY(box, 0), widgetWidth(box, 1), widgetHeight(box, 1)) && invokeMouseScrolled(box, x, y, 0.0D, delta)) return true; if (completeLabels.wheelOverflow(x, y, delta)) return true; for (FlowList list : completeLists.values()) if (list.overlay == hasModalOverlay() && activeCompleteForm().allows(list, x, y) && list.rows.wheel(x, y, delta)) { list.update(); return true; } return activeCompleteForm().wheel(x, y, delta); }
    private boolean completeClick(double x, double y, int button) { if (completeLabels.clicked(x, y, button)) return true; for (FlowList list : completeLists.values()) if (list.overlay == hasModalOverlay() && activeCompleteForm().allows(list, x, y) && list.rows.click(x, y, button)) { list.update(); return true; } return activeCompleteForm().click(x, y, button); }
    /**
     * Unlike wheel and click, dragging is not filtered by layer or hit test, so every list is
     * offered the drag.
     */
    private boolean completeDrag(double x, double y, int button) { if (completeLabels.dragged(x, y, button) || completeCommandRows.mouseDragged(x, y, button)) return true; for (FlowList list : completeLists.values()) if (list.rows.drag(x, y, button)) { list.update(); return true; } return activeCompleteForm().drag(x, y, button); }
    /**
     * The non-short-circuit | makes every handler see the release even after one has consumed it,
     * so no drag state is left active.
     */
    private boolean completeRelease(int button) { boolean result = completeLabels.released(button) | completeForm.release(button) | completeOverlay.release(button) | completeCommandRows.mouseReleased(button); for (FlowList list : completeLists.values()) result |= list.rows.release(button); return result; }
    /**
     * Each list's scrollbar is drawn inside that list's clip in the flow for its layer. The flow
     * itself is drawn afterwards, over the bars.
     */
    private void drawCompleteBars(GuiGraphics g, boolean overlay) { for (FlowList list : completeLists.values()) if (list.overlay == overlay) { boolean clip = (overlay ? completeOverlay : completeForm).clip(g, list); list.rows.drawBar(g); (overlay ? completeOverlay : completeForm).unclip(g, clip); } if (overlay) completeOverlay.draw(g); else completeForm.draw(g); }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String SET_EXPORT_FILE = "dialogue_set.json";
    /**
     * The index into this array is the page number. Code that checks page == 6 depends on
     * "Blueprint" staying last.
     */
    private static final String[] PAGES = {"Info", "Text", "Routes", "Choices", "Actions", "FX/GUI", "Blueprint"};
    private static final String[] LOGIC_MODES = {"and", "or"};
    private static final String[] LINK_MODES = {"internal"};
    private static final String[] CONDITION_OPS = {"==", "!=", ">", ">=", "<", "<="};
    private static final String[] TAG_CONDITION_OPS = {"has", "not"};
    private static final String[] ITEM_CONDITION_OPS = {"has", "not", ">=", "<=", "==", "!=", ">", "<"};
    private static final String[] FTB_CONDITION_OPS = {"completed", "started", "not_completed", "not_started"};
    private static final String[] ACTION_TAG_OPS = {"add", "remove"};
    private static final String[] ACTION_ITEM_OPS = {"give", "take", "set"};
    private static final String[] ACTION_FACTION_OPS = {"add", "take", "set"};
    private static final String[] ACTION_ADVANCEMENT_OPS = {"grant", "revoke"};
    private static final String[] ACTION_GECKO_PLAYBACK = {"once", "loop", "hold_last"};
    private static final String[] MONEY_OPS = {"add", "remove", "set"};
    private static final String[] GUI_SOURCES = {"default", "custom"};
    private static final String[] CHOICE_FX_TYPES = {"image", "entity", "item", "sound"};
    private static final int SELECT_VISIBLE_ROWS = 6;
    private static final String ROUTE_ADDON_JSON_KEY = "route.addonJson";
    private static final String ACTION_ADDON_JSON_KEY = "action.addonJson";
    private static final int FTB_SEARCH_RESULT_LIMIT = 160;
    private static final long SAVE_REQUEST_ID_PENDING_ASSIGNMENT = -1L;

    /**
     * This matches a whole run of 8 to 16 hex digits. "1A2B3C4D" matches, but a run of 17 hex
     * digits does not, because \b finds no boundary inside it.
     */
    private static final Pattern FTB_HEX_ID_PATTERN = Pattern.compile("\\b[0-9A-Fa-f]{8,16}\\b");
    /**
     * These static fields are shared by every instance of the screen, so the sound catalog
     * outlives a single open editor.
     */
    private static String[] cachedSoundAssetIds = new String[0];
    private static String[] cachedSoundNamespaces = new String[0];
    private static long cachedSoundAssetIdsAt;
    private static boolean soundAssetCatalogReady;

    private final int entityId;
    private final DialogueDocument draft;
    private final EditorJsonPipeline jsonPipeline;
    private final List<Label> labels = new ArrayList<>();
    private final List<Label> overlayLabels = new ArrayList<>();
    private final EditorFormStyle.Roles<StyledButton> formStyles = new EditorFormStyle.Roles<>();
    /**
     * This is an identity set, so membership means this exact Button instance.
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
    private final List<net.minecraft.client.resources.sounds.SoundInstance> activeSoundPreviews = new ArrayList<>();
    private final List<ImportEntry> serverDialogueSetEntries = new ArrayList<>();
    private final List<ImportEntry> serverGuiEntries = new ArrayList<>();
    private String requestedDialogueGuiPath = "";
    private com.google.gson.JsonObject editorDefaults = net.lorvifen.gameeditor.EditorDefaultSettings.clientRoot();
    private String[] serverShopIds = new String[0];
    private String[] serverTeleporterIds = new String[0];
    private final Set<String> requestedAddonJsonKinds = new java.util.LinkedHashSet<>();
    private FtbQuestEntry[] ftbQuestCache;
    private final List<Label> scrollableLabels = new ArrayList<>();
    private final List<StyledButton> scrollableButtons = new ArrayList<>();
    private final List<GuiEventListener> scrollableWidgets = new ArrayList<>();
    private final List<BlueprintCard> blueprintCards = new ArrayList<>();
    private final List<NodeRow> nodeRows = new ArrayList<>();
    private final DialogueListSelection checkedRows = new DialogueListSelection();
    private final List<RouteRow> routeRows = new ArrayList<>();
    private final List<ChoiceRow> choiceRows = new ArrayList<>();
    private final List<ConditionRow> conditionRows = new ArrayList<>();
    private final List<ActionRow> actionRows = new ArrayList<>();
    private final List<BlueprintRect> sectionRules = new ArrayList<>();
    private final Map<String, EditBox> boxes = new HashMap<>();
    private final Map<String, MultiLineEditBox> multilineBoxes = new HashMap<>();
    private final ClientCommandCompletion commandCompletion = new ClientCommandCompletion();
    private EditBox commandInputBox;
    private final List<String> commandPreviewSuggestions = new ArrayList<>();
    private String commandPreviewQuery;
    private int commandPreviewSelectedIndex;
    private BlueprintRect commandPreviewRect;
    private boolean commandPreviewGuideOnly;
    private BlueprintRect blueprintDetailRect;
    private BlueprintRect blueprintGraphRect;
    private BlueprintRect dialogueSetCardRect;
    private Button dialogueSetPanelTargetButton;
    private BlueprintRect fileFlyoutRect;
    private BlueprintRect selectFlyoutRect;
    private final ApplyManager applyManager = new ApplyManager();
    private String lastPreviewSoundId = "";
    private String dynamicTextHelp = "";
    private int dynamicTextHelpX;
    private int dynamicTextHelpColor = 0xAEB7C5;
    private BlueprintRect textStyleRect;
    private final EditorTextAlignmentControl textAlignment = new EditorTextAlignmentControl();
    private final EditorHoverTextController hoverText = new EditorHoverTextController();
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
    private BlueprintRect textStyleStrikeRect;
    private BlueprintRect textStyleApplyRect;
    private BlueprintRect textStyleClearRect;
    private BlueprintRect textStyleCloseRect;
    private EditBox textStyleHexBox;
    /**
     * -1 in both fields means no text range is selected for styling.
     */
    private int textStyleStart = -1;
    private int textStyleEnd = -1;
    private int textStyleR = 255;
    private int textStyleG = 255;
    private int textStyleB = 255;
    private boolean textStyleBold;
    private boolean textStyleItalic;
    private boolean textStyleUnderline;
    private boolean textStyleStrike;
    private boolean textStyleClearPending;
    private boolean draggingNodeTextSelection;
    private boolean dialogueSetPasteTargetSelected;
    private final LinkedHashSet<String> selectedNodeNames = new LinkedHashSet<>();
    private final LinkedHashSet<String> nodeSelectionDragVisited = new LinkedHashSet<>();
    private boolean draggingNodeSelection;
    private boolean nodeSelectionDragTargetState;
    private final LinkedHashSet<String> recentlyPastedNodeNames = new LinkedHashSet<>();
    private long recentlyPastedUntil;
    private String clipboardList = "";
    private String clipboardOwner = "";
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
    private boolean draggingSelectScrollbar;
    private boolean draggingFileFlyoutScrollbar;
    private int selectScrollbarGrabOffsetY;
    private int fileFlyoutScrollbarGrabOffsetY;
    private int selectFlyoutX;
    private int selectFlyoutY;
    private int selectFlyoutWidth;
    private String selectPendingValue;
    private String selectFlyoutSearch;
    private String selectSoundVolume = "1";
    private String selectSoundPitch = "1";
    private String selectSoundNamespaceFilter = "";
    private final Set<String> selectedSoundNamespaces = new java.util.LinkedHashSet<>();
    private boolean soundNamespaceListOpen;
    private String draggingBlueprintName = "";
    private double draggingBlueprintOffsetX;
    private double draggingBlueprintOffsetY;
    private boolean blueprintDragMoved;
    private String draggingListType = "";
    private String draggingListOwner = "";
    /**
     * -1 means no list row is being dragged.
     */
    private int draggingListFromIndex = -1;
    private int draggingListTargetIndex = -1;
    private double draggingListStartX;
    private double draggingListStartY;
    private double draggingListGrabOffsetX;
    private double draggingListGrabOffsetY;
    private int draggingListWidth;
    private int draggingListHeight;
    private boolean draggingListMoved;
    private double blueprintZoom = 1.0D;
    private int pageScroll;
    private int maxPageScroll;
    private boolean draggingPageScrollbar;
    private int pageScrollbarGrabOffsetY;
    private boolean choicesFolded;
    private boolean conditionsFolded;
    private boolean actionsFolded;
    private int choiceEditorSection;
    private String savedSnapshot = "";
    private final EditorUndoHistory undoHistory = new EditorUndoHistory(80);
    private boolean restoringUndoSnapshot;
    private boolean closeConfirmOpen;
    private boolean returnToApplyUiPending;
    private boolean serverDefaultsRequested;
    private boolean localDefaultsLoaded;
    private boolean defaultDialogueGuiChecked;
    private BlueprintRect closeConfirmRect;
    private BlueprintRect closeDiscardRect;
    private BlueprintRect closeCancelRect;
    private boolean deleteConfirmOpen;
    private String deleteConfirmTarget = "";
    private BlueprintRect deleteConfirmRect;
    private BlueprintRect deleteConfirmYesRect;
    private BlueprintRect deleteConfirmCancelRect;
    private boolean forceClosing;
    private int sidebarWidthPreference;
    private boolean draggingSidebarResize;
    private int sidebarResizeGrabOffsetX;
    private boolean sidebarResizeHasPendingNodeName;
    private String sidebarResizePendingNodeName = "";
    private long sidebarResizeLastLayoutNanos;
    private long pendingServerSaveRequestId;
    private String pendingServerSaveSnapshot = "";
    private String pendingServerSaveSetName = "";
    private boolean closeAfterPendingSave;
    private String[] soundFilterSource;
    private String[] soundFilterResult;

    /**
     * Opens on the page remembered in EditorSessionMemory. All scroll offsets, indexes and flags
     * start at zero, empty or false.
     */
    DialogueEditorScreen(int entityId, DialogueDocument document) {
        this(entityId, document, EditorSessionMemory.dialoguePage(), 0, 0, 0, 0, 0, 0, 0,
                false, false, "", 0, "", "", 0, 0, 0, 0, "", "", 0, false, false, false, "", false);
    }

}
