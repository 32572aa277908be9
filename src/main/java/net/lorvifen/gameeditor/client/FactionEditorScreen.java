/*
 * Client-side editor for faction settings: a Gson JSON draft holds the settings, and a separate
 * JSON array, availableFactions, holds the managed faction definitions; every widget reads from
 * these and writes back into them. Callers run syncActiveTab before any rebuild so that typed
 * values reach the draft before init throws the widgets away. Loads and saves go through an
 * asynchronous JSON pipeline whose replies arrive in the receiveServer callbacks and are matched
 * against stored request ids. Catalog changes need an extra editor-action round trip. Flyout
 * widgets are appended after the base widgets so drawing and input can split each list at the
 * recorded overlay starts.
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
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import net.lorvifen.gameeditor.LorvifenGameEditorNetwork;
import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.api.client.DrmCustomBackgroundScreen;
import net.lorvifen.gameeditor.api.client.EditorFlyoutUi;
import net.lorvifen.gameeditor.api.client.EditorJsonViewer;
import net.lorvifen.gameeditor.api.client.EditorLabelUi;
import net.lorvifen.gameeditor.api.client.EditorMultilineScrollbar;
import net.lorvifen.gameeditor.api.client.EditorResizeBarUi;
import net.lorvifen.gameeditor.api.client.ServerJsonClientReceiver;
import net.lorvifen.gameeditor.dialogue.DialogueDocument;
import net.lorvifen.gameeditor.faction.CustomNpcFactionAdapter;
import net.lorvifen.gameeditor.faction.FactionOverviewFactory;
import net.lorvifen.gameeditor.faction.FactionSettings;
import net.lorvifen.gameeditor.faction.FactionStateResolver;
import net.lorvifen.gameeditor.faction.FactionTextStyleSupport;
import net.lorvifen.gameeditor.layout.EditorControlStyle;
import net.lorvifen.gameeditor.layout.EditorViewport;
import net.lorvifen.gameeditor.layout.LabelFlowLayout;
import net.lorvifen.gameeditor.text.TextBoxAlignment;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.lorvifen.gameeditor.client.compat.EditBox;
import net.lorvifen.gameeditor.client.compat.MultiLineEditBox;
import net.minecraft.client.gui.components.MultilineTextField;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.resources.language.I18n;
import org.lwjgl.glfw.GLFW;

/**
 * Builds every widget from scratch on each init, from the draft JSON and the current tab. Closing
 * and re-adding widgets on each change keeps what is shown tied to the draft.
 *
 * Editor screen for faction settings, with tabs for statuses, faction management, presentation and
 * the runtime screen, and a live status preview.
 *
 * Editor screen for faction settings. Edits go to the JSON draft, which is snapshotted into the
 * undo history after each change. The text-style and color-picker modals are open only while their
 * rect fields are non-null.
 *
 * Faction catalog editor.
 *
 * Editor screen for faction settings. All edits go into a JSON draft that starts from
 * FactionSettings defaults, and any change sets dirty.
 */
final class FactionEditorScreen extends DrmCustomBackgroundScreen implements ServerJsonClientReceiver {
    /**
     * Left-panel pages. addTabs creates one page button per constant in declaration order, 28 px
     * apart. init and syncActiveTab switch on the active value to build that page's widgets and to
     * read them back into the draft.
     */
    private enum Tab {
        STATUSES("lorvifen.faction_editor.tab.statuses"),
        FACTION_MANAGEMENT("lorvifen.faction_editor.tab.manage"),
        PRESENTATION("lorvifen.faction_editor.tab.presentation"),
        RUNTIME_SCREEN("lorvifen.faction_editor.tab.runtime_screen");

        /**
         * I18n key for the page caption, used both on the tab button and as the heading drawn at
         * the top of the left panel.
         */
        private final String translationKey;

        Tab(String translationKey) {
            this.translationKey = translationKey;
        }
    }

    /**
     * What the shared faction picker flyout edits. HOSTILE lets several factions be toggled into
     * the selected managed faction's hostileIds. STATE_SCOPE keeps exactly one faction, whose
     * state override the Statuses tab then edits.
     */
    private enum PickerPurpose {
        HOSTILE,
        STATE_SCOPE
    }

    /**
     * Panel geometry returned by factionLayout. top and bottom are shared by all three panels, and
     * each panel has its own x and width. The left panel holds the tab buttons, the main panel the
     * lists and the right panel the details and preview.
     */
    private record FactionLayout(
            int top,
            int bottom,
            int leftX,
            int leftW,
            int mainX,
            int mainW,
            int rightX,
            int rightW) {
    }

    /**
     * Centered modal or button bounds in editor coordinates. contains uses inside, so the right
     * and bottom edges are excluded, and a zero-sized rect matches nothing.
     */
    private record ModalRect(int x, int y, int width, int height) {
        private boolean contains(double mouseX, double mouseY) {
            return inside(mouseX, mouseY, x, y, width, height);
        }
    }

    /**
     * Geometry for the custom backdrop drawn under a single-line box. The box itself is drawn
     * unbordered. reflowFullForms writes the flowed y back into this object, so the backdrop
     * follows the box when the form flow moves it.
     */
    private static final class FieldStyle {
        EditBox box;
        int x;
        int y;
        int width;
        int height;

        private FieldStyle(EditBox box, int x, int y, int width, int height) {
            this.box = box;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        EditBox box() {
            return box;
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
    }

    /**
     * Backdrop geometry for a multiline box, kept for the same reason as FieldStyle.
     * renderMultilineWidgets also walks this list to draw the box text itself, so its order is the
     * draw order.
     */
    private static final class MultilineFieldStyle {
        MultiLineEditBox box;
        int x;
        int y;
        int width;
        int height;

        private MultilineFieldStyle(MultiLineEditBox box, int x, int y, int width, int height) {
            this.box = box;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        MultiLineEditBox box() {
            return box;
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
    }

    /**
     * Drawing data for a button added through addButton. The Button widget only receives clicks,
     * while renderButtons paints label, role and hover state from these fields. The fields are
     * mutable because the form flow may move or resize the control.
     */
    private static final class StyledButton {
        private Button button;
        private int x, y, width, height;
        private String label;
        private boolean disabled;

        private StyledButton(Button button, int x, int y, int width, int height, String label, boolean disabled) {
            this.button = button;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.label = label;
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

        boolean disabled() {
            return disabled;
        }
    }

    /**
     * A small button that shows a color preview. field is the fields key whose live text gives the
     * color, and fallbackColor is used when that box is missing or its text does not parse as six
     * hex digits.
     */
    private static final class ColorSwatchButton {
        private Button button;
        private int x, y, width, height;
        private String field;
        private String fallbackColor;

        private ColorSwatchButton(Button button, int x, int y, int width, int height, String field,
                String fallbackColor) {
            this.button = button;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.field = field;
            this.fallbackColor = fallbackColor;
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

        String field() {
            return field;
        }

        String fallbackColor() {
            return fallbackColor;
        }
    }

    /**
     * A static text line drawn through EditorLabelUi. width bounds the wrapping. The form flow may
     * rewrite y and width when it lays the label out.
     */
    private static final class TextLabel {
        int x;
        int y;
        String text;
        int color;
        int width;

        private TextLabel(int x, int y, String text, int color, int width) {
            this.x = x;
            this.y = y;
            this.text = text;
            this.color = color;
            this.width = width;
        }

        int x() {
            return x;
        }

        int y() {
            return y;
        }

        String text() {
            return text;
        }

        int color() {
            return color;
        }

        int width() {
            return width;
        }

        /**
         * Unbounded width for short labels; the form flow may still narrow it during reflow.
         */
        private TextLabel(int x, int y, String text, int color) {
            this(x, y, text, color, Integer.MAX_VALUE);
        }
    }

    /**
     * Role and selected flag per styled button (page, choice, switch, row). renderButtons and
     * reflowFullForms fall back to the ACTION role for buttons without an entry. The map is
     * cleared on every init together with styledButtons.
     */
    private final EditorFormStyle.Roles<StyledButton> formStyles = new EditorFormStyle.Roles<>();

    /**
     * Pretty-printing Gson without HTML escaping. It serializes saved files, preset files, the
     * catalog payload and every undo snapshot of the draft.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /**
     * Path of the live settings file, used with the faction_settings kind for the first load,
     * reloads and ordinary saves.
     */
    private static final String SETTINGS_FILE = "settings.json";
    /**
     * Sentinel entry in the load flyout that stands for the live settings file rather than a file
     * under presets.
     */
    private static final String ACTIVE_SETTINGS_ENTRY = "@active/settings.json";
    /**
     * Request fields use four states: -1 means nothing was ever requested, 0 means the last
     * request finished or was abandoned, this value means the call is still running, and anything
     * else is the id the pipeline returned.
     */
    private static final long REQUEST_PENDING_ASSIGNMENT = -2L;
    /**
     * Target entity passed to the pipeline, to the GUI maker and editor-select screens and to the
     * catalog apply action. Action results for a different entity id are ignored.
     */
    private final int entityId;
    /**
     * Private copy of the dialogue document, handed on to the screens this editor opens.
     */
    private final DialogueDocument document;
    /**
     * Pipeline for list, load and save requests; its replies come back through the
     * ServerJsonClientReceiver methods.
     */
    private final EditorJsonPipeline jsonPipeline;
    /**
     * Single-line boxes of the current build, keyed by field name such as state.name or
     * manage.color. The sync methods and value() read them back from here, so a key missing from
     * this map means the tab did not show that field.
     */
    private final Map<String, EditBox> fields = new LinkedHashMap<>();
    /**
     * Multiline boxes of the current build, keyed like fields; value() falls back to this map when
     * no single-line box has the key.
     */
    private final Map<String, MultiLineEditBox> multilineFields = new LinkedHashMap<>();
    /**
     * Backdrop entries in creation order. Entries from overlayFieldStyleStart on belong to the
     * open flyout.
     */
    private final List<FieldStyle> fieldStyles = new ArrayList<>();
    private final List<MultilineFieldStyle> multilineFieldStyles = new ArrayList<>();
    /**
     * Every button added through addButton, in creation order. Base controls come first and flyout
     * controls follow overlayButtonStart.
     */
    private final List<StyledButton> styledButtons = new ArrayList<>();
    /**
     * Swatch buttons in creation order, split at overlayColorSwatchStart like the other lists.
     */
    private final List<ColorSwatchButton> colorSwatchButtons = new ArrayList<>();
    /**
     * Text labels in creation order, split at overlayLabelStart.
     */
    private final List<TextLabel> labels = new ArrayList<>();
    /**
     * Row metrics per list key from completeRows. The faction-order drag uses them to turn a mouse
     * y into a row index and to place the insertion marker.
     */
    private final Map<String, LabelFlowLayout.Rows> fullRowMetrics = new HashMap<>();
    /**
     * Scroll offset per list key after completeRows clamped it. Callers copy it back into their
     * own scroll field.
     */
    private final Map<String, Integer> fullRowOffsets = new HashMap<>();
    /**
     * Layout and hit testing for the text-style modal's labels, swatch, palette and buttons.
     */
    private final EditorOwnerTextFlow styleLabels = new EditorOwnerTextFlow();
    /**
     * Whether styleLabels already has its region for the open text-style modal. It is cleared on
     * open and close, so the region is set once per opening.
     */
    private boolean completeStyleReady;
    /**
     * Flow that lays out, clips and reveals the widgets of the three panels; most clicks and draws
     * first ask it whether a point or widget is visible.
     */
    private final EditorOwnerFormFlow fullForms = new EditorOwnerFormFlow();
    /**
     * Click targets for the visible rows of each list, rebuilt by completeRows. HitRow.index is a
     * position in the list the renderer iterates, not a faction or state id.
     */
    private final List<HitRow> stateRows = new ArrayList<>();
    private final List<HitRow> managedFactionRows = new ArrayList<>();
    private final List<HitRow> factionRows = new ArrayList<>();
    private final List<HitRow> guiRows = new ArrayList<>();
    private final List<HitRow> settingsRows = new ArrayList<>();
    private final List<HitRow> factionPickerRows = new ArrayList<>();
    /**
     * GUI scan requests still waiting for a reply, mapping request id to file path. When the last
     * one is removed the picker status is updated.
     */
    private final Map<Long, String> guiScanRequests = new LinkedHashMap<>();
    /**
     * GUI files whose content FactionOverviewFactory accepted as a faction GUI; these are the
     * picker's choices.
     */
    private final Set<String> factionGuiFiles = new LinkedHashSet<>();
    /**
     * Snapshots of the serialized draft for undo and redo. It is reset whenever a settings file is
     * applied.
     */
    private final EditorUndoHistory undoHistory = new EditorUndoHistory(80);
    /**
     * Working copy of the settings. It starts from the defaults so the screen has valid data
     * before the first load answers.
     */
    private JsonObject draft = FactionSettings.defaults().toJson();
    /**
     * Managed faction definitions. Entries with id -1 are new, and entries with delete true are
     * hidden from lists but kept so the apply action can report the deletion.
     */
    private JsonArray availableFactions = new JsonArray();
    /**
     * Current page; changing it always goes through syncActiveTab and init.
     */
    private Tab activeTab = Tab.STATUSES;
    /**
     * Set on the first init, which sends the initial load and builds only toolbar and tabs.
     */
    private boolean requested;
    /**
     * Set once a settings file has been applied. Until then syncActiveTab, save and apply do
     * nothing and no tab content is built.
     */
    private boolean loaded;
    /**
     * Unsaved changes of any kind; it drives the unsaved marker and the close confirmation.
     */
    private boolean dirty;
    /**
     * The managed faction catalog changed. Such changes only reach the game through the apply
     * action, not through an ordinary save.
     */
    private boolean catalogDirty;
    /**
     * User-dragged width of the left panel; -1 selects the default of 190 px before factionLayout
     * clamps it.
     */
    private int resizedLeftWidth = -1;
    /**
     * Which resize rail is being dragged: 0 none, 1 the rail right of the left panel, 2 the rail
     * right of the main panel.
     */
    private int resizingPanel;
    /**
     * Right panel width per tab, since tabs use different default right widths.
     */
    private final Map<Tab, Integer> resizedRightWidths = new EnumMap<>(Tab.class);
    /**
     * Distance from the pointer to the dragged panel edge when the drag began, so the edge does
     * not jump to the pointer.
     */
    private double panelResizeGrabOffset;
    /**
     * Key of the box that had focus when a resize began. The rebuild after each resize step
     * restores focus to the box with this key.
     */
    private String panelResizeFocus = "";
    private boolean panelResizeMultiline;
    /**
     * Set by applyToGame so the save result continues into the apply path instead of the
     * plain-save path.
     */
    private boolean applyAfterSave;
    /**
     * Tells the reload after a plain save to keep the unapplied local catalog instead of replacing
     * it with the server's.
     */
    private boolean preserveCatalogAfterReload;
    /**
     * The current reload follows a successful apply; applySettingsJson then shows the applied
     * status.
     */
    private boolean refreshingAfterApply;
    /**
     * Flyout flags. init builds at most one flyout, checking close confirm, GUI picker, faction
     * picker, load and save-as in that order.
     */
    private boolean guiPickerOpen;
    private boolean factionPickerOpen;
    private boolean settingsLoadOpen;
    private boolean settingsSaveAsOpen;
    private boolean closeConfirmOpen;
    /**
     * Close the editor once the save (and apply, if needed) completes. Every failure path clears
     * it.
     */
    private boolean closeAfterSave;
    /**
     * Reported by the server with the settings. Without it, managed factions cannot be added,
     * pasted or applied.
     */
    private boolean customNpcsAvailable;
    /**
     * Pointer offset inside a scrollbar thumb during a drag, so the thumb keeps its grip point.
     */
    private boolean listScrollbarDragging;
    private int listScrollbarGrabOffsetY;
    private boolean guiScrollbarDragging;
    private int guiScrollbarGrabOffsetY;
    private boolean factionPickerScrollbarDragging;
    private int factionPickerScrollbarGrabOffsetY;
    /**
     * Current settings load, using the states described at REQUEST_PENDING_ASSIGNMENT.
     */
    private long settingsLoadRequest = -1L;
    /**
     * System.nanoTime after which tick abandons the load; 0 means no deadline.
     */
    private long settingsLoadDeadline;
    /**
     * Outstanding save request; only a save result with this id, or any id while still pending, is
     * accepted.
     */
    private long saveRequest = -1L;
    /**
     * Outstanding catalog apply action; receiveEditorActionResult checks it.
     */
    private long factionApplyRequest = -1L;
    /**
     * Kind and path of the outstanding load; replies for another kind or path are not treated as
     * the settings load.
     */
    private String settingsLoadKind = "faction_settings";
    private String settingsLoadPath = SETTINGS_FILE;
    private boolean settingsLoadIsPreset;
    /**
     * Kind and path of the outstanding save, compared with the save result together with the id.
     */
    private String saveKind = "faction_settings";
    private String savePath = SETTINGS_FILE;
    /**
     * Whether the outstanding save is a preset, which ends in a list refresh instead of a reload.
     */
    private boolean saveIsPreset;
    /**
     * The current reload follows a plain save; it chooses between the saved and catalog-pending
     * status.
     */
    private boolean refreshingAfterSave;
    /**
     * Revision of the live settings as last loaded. Presets and undo snapshots are stamped with it
     * so they carry the live revision.
     */
    private long activeRevision;
    /**
     * Selection and scroll for the three lists. After populateCompleteRows the scroll fields hold
     * the pixel offset that completeRows clamped.
     */
    private int selectedState;
    private int stateScroll;
    private int selectedFaction;
    private int factionScroll;
    private int selectedManagedFaction;
    private int managedFactionScroll;
    /**
     * Statuses tab edits a faction's override instead of the global states. It only has effect
     * while selectedStateFactionId is not negative.
     */
    private boolean factionStateScope;
    /**
     * Faction whose state override is edited; -1 means none chosen.
     */
    private int selectedStateFactionId = -1;
    private PickerPurpose factionPickerPurpose = PickerPurpose.HOSTILE;
    /**
     * Picker search text and pixel scroll. Opening the picker resets both.
     */
    private String factionPickerSearch = "";
    private int factionPickerScroll;
    /**
     * Faction ids ticked in the picker. Insertion order matters only for STATE_SCOPE, where the
     * first entry is taken.
     */
    private final Set<Integer> factionPickerSelection = new LinkedHashSet<>();
    /**
     * Drag state for reordering factions on the Presentation tab. factionOrderDragMoved stays
     * false until EditorListDragUi reports that the pointer moved far enough, so a plain click
     * only selects.
     */
    private boolean factionOrderDragging;
    private boolean factionOrderDragMoved;
    private int draggedFactionId = -1;
    private int factionOrderDropIndex = -1;
    /**
     * Drag origin and the pointer's offset inside the grabbed row; the ghost is drawn with this
     * offset so it does not jump.
     */
    private double factionOrderDragStartX, factionOrderDragStartY;
    private double factionOrderGrabOffsetX, factionOrderGrabOffsetY;
    private int factionOrderDragWidth;
    private int factionOrderDragHeight;
    /**
     * Time of the last edge auto-scroll; auto-scroll steps at most once per 120 ms.
     */
    private long lastFactionOrderAutoScrollMs;
    /**
     * GUI picker scroll in pixels, search text and the chosen file name.
     */
    private int guiScroll;
    private String guiSearch = "";
    private String selectedGui = "";
    /**
     * Preset file names from the last faction_preset list, capped at 1024.
     */
    private final List<String> settingsPresetFiles = new ArrayList<>();
    private int settingsScroll;
    private String settingsSearch = "";
    /**
     * Entry highlighted in the load flyout; either a preset name or ACTIVE_SETTINGS_ENTRY.
     */
    private String selectedSettingsEntry = ACTIVE_SETTINGS_ENTRY;
    /**
     * Raw name typed into the save-as box; sanitizePresetFile turns it into the file name.
     */
    private String settingsSaveAsName = "faction_settings";
    private boolean settingsScrollbarDragging;
    private int settingsScrollbarGrabOffsetY;
    /**
     * Bounds of the text-style modal; the modal is open exactly while this is non-null.
     */
    private ModalRect textStyleRect;
    /**
     * Alignment button and flyout for the presentation description; it is reset on each init and
     * registered again while the Presentation tab is built.
     */
    private final EditorTextAlignmentControl textAlignment = new EditorTextAlignmentControl();
    /**
     * Click areas of the text-style modal. renderTextStyleMenu assigns them while drawing, so
     * clicks test the positions of the last frame.
     */
    private ModalRect textStylePaletteRect;
    private ModalRect textStyleBoldRect;
    private ModalRect textStyleItalicRect;
    private ModalRect textStyleUnderlineRect;
    private ModalRect textStyleStrikeRect;
    private ModalRect textStyleApplyRect;
    private ModalRect textStyleClearRect;
    private ModalRect textStyleCloseRect;
    /**
     * Color-picker modal bounds and its click areas; the picker is open while colorPickerRect is
     * non-null.
     */
    private ModalRect colorPickerRect;
    private ModalRect colorPickerPaletteRect;
    private ModalRect colorPickerApplyRect;
    private ModalRect colorPickerCloseRect;
    /**
     * fields key whose box receives the picked color.
     */
    private String colorPickerField = "";
    /**
     * Picked color as 0xRRGGBB without alpha.
     */
    private int colorPickerRgb = 0xffffff;
    /**
     * Selected character range in the description when the style modal opened, end exclusive; -1
     * when unset.
     */
    private int textStyleStart = -1;
    private int textStyleEnd = -1;
    /**
     * Working color and flags shown in the style modal, seeded by initTextStyleDraft.
     */
    private int textStyleR = 224, textStyleG = 224, textStyleB = 224;
    /**
     * Set by the clear button; the next apply then removes styles in the range instead of adding
     * one.
     */
    private boolean textStyleBold, textStyleItalic, textStyleUnderline, textStyleStrike, textStyleClearPending;
    /**
     * Message in the footer; it is drawn red when its lowercase text contains "fail".
     */
    private String status = "";
    /**
     * Viewports of the flyout lists and of the three page lists, as returned by completeRows with
     * pixel totals.
     */
    private ListViewport guiViewport;
    private ListViewport settingsViewport;
    private ListViewport factionPickerViewport;
    private ListViewport stateViewport;
    private ListViewport managedFactionViewport;
    private ListViewport factionViewport;
    /**
     * Index where flyout entries begin in each widget list. Integer.MAX_VALUE means no flyout, and
     * baseEnd then treats the whole list as base.
     */
    private int overlayChildStart = Integer.MAX_VALUE;
    private int overlayFieldStyleStart = Integer.MAX_VALUE;
    private int overlayMultilineStyleStart = Integer.MAX_VALUE;
    private int overlayLabelStart = Integer.MAX_VALUE;
    private int overlayButtonStart = Integer.MAX_VALUE;
    private int overlayColorSwatchStart = Integer.MAX_VALUE;

    /**
     * The title comes from I18n. A null document becomes an empty one, otherwise a copy is kept.
     * The undo history is seeded with the default draft so undo has a baseline before the first
     * load.
     */
    FactionEditorScreen(int entityId, DialogueDocument document) {
        super(LorvifenGameEditorText.literal(I18n.get("screen.lorvifen.faction_editor.title")));
        this.entityId = entityId;
        this.document = document == null ? DialogueDocument.empty() : document.copy();
        this.jsonPipeline = EditorJsonPipeline.forEditor(entityId, this);
        this.undoHistory.reset(GSON.toJson(draft));
    }

    /**
     * Reports arrival to EditorNavigation after the superclass has done its part.
     */
    @Override
    public void added() {
        super.added();
        EditorNavigation.arrived(this);
    }

    /**
     * Builds everything in a fixed order: base toolbar and tabs, tab content, row layout, form
     * flow, then the flyout. Flyout widgets come last so markOverlayStarts can split every list at
     * the point where they begin. The flyout is added after reflowFullForms, so it stays outside
     * the panel flow.
     */
    @Override
    protected void init() {
        clearWidgets();
        fullForms.cancelCapture();
        fields.clear();
        multilineFields.clear();
        fieldStyles.clear();
        multilineFieldStyles.clear();
        textAlignment.reset();
        styledButtons.clear();
        formStyles.clear();
        colorSwatchButtons.clear();
        labels.clear();
        stateRows.clear();
        managedFactionRows.clear();
        factionRows.clear();
        guiRows.clear();
        settingsRows.clear();
        factionPickerRows.clear();
        stateViewport = null;
        managedFactionViewport = null;
        factionViewport = null;
        textAlignment.reset();
        overlayChildStart = Integer.MAX_VALUE;
        overlayFieldStyleStart = Integer.MAX_VALUE;
        overlayMultilineStyleStart = Integer.MAX_VALUE;
        overlayLabelStart = Integer.MAX_VALUE;
        overlayButtonStart = Integer.MAX_VALUE;
        overlayColorSwatchStart = Integer.MAX_VALUE;
        // Reordering exists only on the Presentation tab; leaving it drops any drag in progress.
        if (activeTab != Tab.PRESENTATION) {
            cancelFactionOrderDrag();
        }
        addToolbar();
        addTabs();
        // The first init only sends the load. Tab content waits for applySettingsJson, which sets
        // loaded and calls init again.
        if (!requested) {
            requested = true;
            status = tr("lorvifen.faction_editor.status.loading");
            requestSettingsLoad("faction_settings", SETTINGS_FILE, false);
            return;
        }
        if (loaded) {
            switch (activeTab) {
                case STATUSES -> addStatusWidgets();
                case FACTION_MANAGEMENT -> addFactionManagementWidgets();
                case PRESENTATION -> addPresentationWidgets();
                case RUNTIME_SCREEN -> addRuntimeWidgets();
            }
        }
        // Recomputes row hit targets from the lists that the tab builders just set up, before the
        // form flow registers their viewports.
        populateCompleteRows();
        reflowFullForms();
        // Marks where overlay entries begin before adding them, so base and flyout widgets can be
        // drawn and clicked separately.
        if (blockingFlyoutOpen()) {
            markOverlayStarts();
            if (closeConfirmOpen) addCloseConfirmWidgets();
            else if (guiPickerOpen) addGuiPickerWidgets();
            else if (factionPickerOpen) addFactionPickerWidgets();
            else if (settingsLoadOpen) addSettingsLoadWidgets();
            else if (settingsSaveAsOpen) addSettingsSaveAsWidgets();
        }
    }

    /**
     * Flyouts that own the screen's input. The text-style modal, color picker and alignment flyout
     * are tracked separately through their own state.
     */
    private boolean blockingFlyoutOpen() {
        return closeConfirmOpen || guiPickerOpen || factionPickerOpen || settingsLoadOpen || settingsSaveAsOpen;
    }

    /**
     * Records the current size of each list; entries added after this belong to the flyout.
     */
    private void markOverlayStarts() {
        overlayChildStart = children().size();
        overlayFieldStyleStart = fieldStyles.size();
        overlayMultilineStyleStart = multilineFieldStyles.size();
        overlayLabelStart = labels.size();
        overlayButtonStart = styledButtons.size();
        overlayColorSwatchStart = colorSwatchButtons.size();
    }

    /**
     * Toolbar buttons sit at y 16. Because addButton only grows buttons at y 50 and below, they
     * keep a height of 20.
     */
    private void addToolbar() {
        EditorNavigationButtons.add(this, this::addButton, this::syncActiveTab);
        addButton(68, 16, 20, tr("lorvifen.faction_editor.button.editors"), button -> requestClose());
        addButton(94, 16, 20, tr("lorvifen.faction_editor.button.create_new"), button -> createNewDraft());
        addButton(120, 16, 20, tr("lorvifen.faction_editor.button.load"), button -> openSettingsLoad());
        addButton(146, 16, 20, tr("lorvifen.faction_editor.button.save"), button -> save());
        addButton(172, 16, 20, tr("lorvifen.faction_editor.button.save_as"), button -> openSettingsSaveAs());
        addButton(198, 16, 20, tr("lorvifen.faction_editor.button.reset"), button -> resetDraft());
        addButton(228, 16, 70, tr("lorvifen.faction_editor.button.apply"), button -> applyToGame());
    }

    /**
     * Page buttons are stacked 28 px apart in the left panel below its heading.
     */
    private void addTabs() {
        FactionLayout layout = factionLayout();
        int x = layout.leftX() + 16, y = layout.top() + 46, width = layout.leftW() - 32;
        for (Tab tab : Tab.values()) {
            // Syncs first so that typed values of the current page land in the draft before init
            // throws its boxes away.
            addPage(x, y, width, tr(tab.translationKey), tab == activeTab, button -> {
                syncActiveTab();
                cancelFactionOrderDrag();
                activeTab = tab;
                init();
            });
            y += 28;
        }
    }

    /**
     * Scope controls come first. With a faction scope that has no override, only a hint and a
     * create button are shown. Otherwise mode and visibility choices are built, followed by native
     * or custom state editors for the active profile.
     */
    private void addStatusWidgets() {
        FactionLayout layout = factionLayout();
        int mainX = layout.mainX() + 12, mainW = layout.mainW() - 24;
        int rightX = layout.rightX() + 12, rightW = layout.rightW() - 24;
        int top = layout.top(), gap = 8;
        labels.add(new TextLabel(mainX, top + 12, tr("lorvifen.faction_editor.tab.statuses"), 0xFF8DB7FF));
        labels.add(new TextLabel(mainX, top + 36, tr("lorvifen.faction_editor.statuses.scope"),
                DrmUiTextColors.primary()));
        String scopeLabel = tr(factionStateScope ? "lorvifen.faction_editor.statuses.scope_faction"
                : "lorvifen.faction_editor.statuses.scope_global");
        // Widths fit the label but are bounded; the faction choice gets what is left after the
        // scope button and the gap, and never less than 24 px.
        int scopeW = compactButtonWidth(scopeLabel, 104, 180, mainW);
        // Switching into faction scope with no faction chosen picks the first catalog id, which
        // stays -1 when the catalog is empty. The selection is reset because the other profile may
        // have a different number of states.
        addChoice(mainX, top + 52, scopeW, scopeLabel, button -> { syncActiveTab(); factionStateScope = !factionStateScope; if (factionStateScope && selectedStateFactionId < 0) selectedStateFactionId = firstFactionId(); selectedState = 0; init(); });
        String factionLabel = stateScopeFactionLabel();
        int factionW = compactButtonWidth(factionLabel, 116, 220, Math.max(24, mainW - scopeW - gap));
        addChoice(mainX + scopeW + gap, top + 52, factionW, factionLabel,
                button -> openFactionPicker(PickerPurpose.STATE_SCOPE));
        labels.add(new TextLabel(rightX, top + 12, tr("lorvifen.faction_editor.statuses.preview"), 0xFF8DB7FF));
        labels.add(new TextLabel(rightX, top + 40, tr("lorvifen.faction_editor.statuses.sample_points"),
                DrmUiTextColors.primary()));
        // Sample point total for the preview; renderStatusPreview falls back to 850 when it does
        // not parse.
        addBox("samplePoints", rightX, top + 56, Math.min(132, rightW), "850", 12);
        // A faction scope without its own override has nothing to edit yet, so the page stops
        // after offering to create one.
        if (factionStateScope && !hasActiveStateOverride()) {
            labels.add(new TextLabel(mainX, top + 94, tr("lorvifen.faction_editor.statuses.using_global"),
                    DrmUiTextColors.secondary()));
            String createOverrideLabel = tr("lorvifen.faction_editor.statuses.create_override");
            addButton(rightX, top + 88, compactButtonWidth(createOverrideLabel, 112, 220, rightW),
                    createOverrideLabel,
                    button -> createStateOverride());
            return;
        }
        // In faction scope the override can be dropped, which returns the faction to the global
        // states.
        if (factionStateScope) {
            String useGlobalLabel = tr("lorvifen.faction_editor.statuses.use_global");
            addButton(rightX, top + 88, compactButtonWidth(useGlobalLabel, 104, 200, rightW), useGlobalLabel,
                    button -> removeStateOverride());
        }
        // The override of the scoped faction when it exists, otherwise the global draft.
        JsonObject profile = activeStateProfile();
        String modeLabel = tr("lorvifen.faction_editor.statuses.mode");
        String modeValue = tr("lorvifen.faction_editor.statuses.mode_value",
                string(profile, "mode", "native"));
        int modeW = compactButtonWidth(modeValue, 104, 180, mainW);
        // The visibility group starts after the wider of the mode button and the mode label, plus
        // 16 px.
        int modeGroupW = Math.max(modeW, font.width(modeLabel));
        int visibilityX = mainX + modeGroupW + 16;
        String visibilityLabel = tr("lorvifen.faction_editor.statuses.visibility");
        String visibilityValue = tr("lorvifen.faction_editor.statuses.visibility_value",
                string(draft, "visibilityMode", "known"));
        int visibilityW = compactButtonWidth(visibilityValue, 116, 220,
                Math.max(24, mainX + mainW - visibilityX));
        labels.add(new TextLabel(mainX, top + 84, modeLabel, DrmUiTextColors.primary()));
        // Mode is stored per profile and flips between native and custom; a missing value counts
        // as native.
        addChoice(mainX, top + 100, modeW, modeValue, button -> { syncActiveTab(); JsonObject active = activeStateProfile(); active.addProperty("mode", "custom".equals(string(active, "mode", "native")) ? "native" : "custom"); dirty = true; init(); });
        labels.add(new TextLabel(visibilityX, top + 84, visibilityLabel, DrmUiTextColors.primary()));
        // Visibility always lives on the global draft, even in faction scope, and flips between
        // known and all_visible.
        addChoice(visibilityX, top + 100, visibilityW, visibilityValue, button -> { syncActiveTab(); draft.addProperty("visibilityMode", "known".equals(string(draft, "visibilityMode", "known")) ? "all_visible" : "known"); dirty = true; init(); });
        if ("custom".equals(string(profile, "mode", "native"))) addCustomStateWidgets(layout);
        else addNativeStateWidgets(layout);
    }

    /**
     * One faction as listed in the editor: id, display name, color text and hidden flag, merged
     * from several sources by factionCatalog.
     */
    private record FactionCatalog(int id, String name, String color, boolean hidden) {
    }

    /**
     * Native mode has three fixed states. All three get list buttons, but only the selected one
     * gets editor boxes, keyed native.<id>.name, .color and .description.
     */
    private void addNativeStateWidgets(FactionLayout layout) {
        JsonObject nativeStates = object(activeStateProfile(), "nativeStates");
        int x = layout.mainX() + 12;
        int width = layout.mainW() - 24;
        int helpLines = addWrappedLabels(x, layout.top() + 136, width,
                tr("lorvifen.faction_editor.statuses.native_help"),
                DrmUiTextColors.secondary());
        // The list starts below the wrapped help text at 12 px per line; with two help lines it
        // begins at top + 136 + 24 + 12, which is top + 172.
        int listY = layout.top() + 136 + helpLines * 12 + 12;
        List<String> ids = List.of("unfriendly", "neutral", "friendly");
        selectedState = clamp(selectedState, 0, ids.size() - 1);
        int listW = Math.min(240, width);
        for (int index = 0; index < ids.size(); index++) {
            String id = ids.get(index);
            JsonObject state = object(nativeStates, id);
            String name = string(state, "name", id);
            // A row grows to fit a wrapped name and is at least 24 px tall; rows are spaced by
            // their height plus 4 px.
            int rowH = Math.max(24, EditorFormStyle.height(font, name, listW, EditorFormStyle.Role.ROW));
            int stateIndex = index;
            Button button = (Button) addRenderableWidget(new EditorOwnerFormFlow.Control(x, listY, listW, rowH, ignored -> {
                syncActiveTab();
                selectedState = stateIndex;
                init();
            }));
            button.setMessage(LorvifenGameEditorText.literal(name));
            StyledButton style = new StyledButton(button, x, listY, listW, rowH, name, false);
            styledButtons.add(style);
            formStyles.put(style, new EditorFormStyle.State(EditorFormStyle.Role.ROW, index == selectedState));
            listY += rowH + 4;
        }
        String id = ids.get(selectedState);
        JsonObject entry = object(nativeStates, id);
        int detailX = layout.rightX() + 12;
        int detailW = layout.rightW() - 24;
        int detailY = layout.top() + 144;
        labels.add(new TextLabel(detailX, detailY, tr("lorvifen.faction_editor.statuses.state_name"), DrmUiTextColors.primary()));
        addBox("native." + id + ".name", detailX, detailY + 16,
                Math.min(200, detailW), string(entry, "name", id), 128);
        labels.add(new TextLabel(detailX, detailY + 48, tr("lorvifen.faction_editor.statuses.color"), DrmUiTextColors.primary()));
        String field = "native." + id + ".color";
        // The color box allows 7 characters, enough for # plus six hex digits.
        addBox(field, detailX, detailY + 64, 82, string(entry, "color", ""), 7);
        addColorSwatchButton(detailX + 90, detailY + 64, 24, field, string(entry, "color", "#FFFFFF"),
                button -> openColorPicker(field, string(entry, "color", "#FFFFFF")));
        labels.add(new TextLabel(detailX, detailY + 96, tr("lorvifen.faction_editor.statuses.state_description"), DrmUiTextColors.secondary()));
        int descriptionY = detailY + 112;
        // The description fills the space above the status preview less an 8 px gap, bounded to
        // 36..96 px; with 60 px free it is 60 px tall, and with 200 px free it is 96.
        int descriptionH = Math.max(36, Math.min(96, statusPreviewY(layout) - 8 - descriptionY));
        addMultilineBox("native." + id + ".description", detailX, descriptionY, detailW, descriptionH,
                string(entry, "description", ""), 512);
    }

    /**
     * Custom mode: a scrollable list of the profile's states with add, remove, up and down buttons
     * below it, and the selected state's name, minimum points, color and description on the right.
     */
    private void addCustomStateWidgets(FactionLayout layout) {
        JsonArray states = array(activeStateProfile(), "states");
        selectedState = clamp(selectedState, 0, Math.max(0, states.size() - 1));
        int listX = layout.mainX() + 12;
        int listY = layout.top() + 144;
        int listW = layout.mainW() - 24;
        int actionY = layout.bottom() - 30;
        int viewportH = Math.max(28, actionY - listY - 8);
        int visible = Math.max(1, viewportH / 28);
        // These fixed 28 px rows are temporary; populateCompleteRows, run later in init, keeps
        // this viewport's bounds and rebuilds the rows with heights measured from each caption.
        stateViewport = new ListViewport(listX, listY, listW, viewportH, states.size(), visible);
        for (int row = 0; row < visible && stateScroll + row < states.size(); row++) {
            int index = stateScroll + row;
            stateRows.add(new HitRow(listX, listY + row * 28, listW - 10, 24, index));
        }
        int buttonGap = 6;
        String addLabel = tr("lorvifen.faction_editor.statuses.add");
        String removeLabel = tr("lorvifen.faction_editor.statuses.remove");
        String upLabel = tr("lorvifen.faction_editor.statuses.up");
        String downLabel = tr("lorvifen.faction_editor.statuses.down");
        // Each button's upper bound is the width left after the ones before it and their gaps, so
        // the four fit on one row when the list is wide enough.
        int addW = compactButtonWidth(addLabel, 60, 104, listW);
        int removeW = compactButtonWidth(removeLabel, 72, 116, listW - addW - buttonGap);
        int upW = compactButtonWidth(upLabel, 52, 88, listW - addW - removeW - buttonGap * 2);
        int downW = compactButtonWidth(downLabel, 60, 96,
                listW - addW - removeW - upW - buttonGap * 3);
        int buttonX = listX;
        addButton(buttonX, actionY, addW, addLabel, button -> addState());
        buttonX += addW + buttonGap;
        addButton(buttonX, actionY, removeW, removeLabel, button -> removeState());
        buttonX += removeW + buttonGap;
        addButton(buttonX, actionY, upW, upLabel, button -> moveState(-1));
        buttonX += upW + buttonGap;
        addButton(buttonX, actionY, downW, downLabel, button -> moveState(1));
        // selectedStateObject clamps the selection and, for an empty list, appends a default state
        // first.
        JsonObject selected = selectedStateObject();
        int detailX = layout.rightX() + 12;
        int detailW = layout.rightW() - 24;
        int detailY = layout.top() + 144;
        labels.add(new TextLabel(detailX, detailY, tr("lorvifen.faction_editor.statuses.state_name"), DrmUiTextColors.primary()));
        addBox("state.name", detailX, detailY + 16,
                Math.min(200, detailW), string(selected, "name", "State"), 128);
        // Two columns share the detail width with an 8 px gap, each at least 72 px.
        int halfW = Math.max(72, (detailW - 8) / 2);
        labels.add(new TextLabel(detailX, detailY + 50, tr("lorvifen.faction_editor.statuses.min_points"), DrmUiTextColors.primary()));
        addBox("state.minPoints", detailX, detailY + 66, halfW, Integer.toString(integer(selected, "minPoints", 0)), 12);
        labels.add(new TextLabel(detailX + halfW + 8, detailY + 50, tr("lorvifen.faction_editor.statuses.color"), DrmUiTextColors.primary()));
        int colorX = detailX + halfW + 8;
        int colorW = detailW - halfW - 8;
        // The box is 28 px narrower than its column so the 24 px swatch fits at the column's right
        // end.
        addBox("state.color", colorX, detailY + 66, colorW - 28,
                string(selected, "color", "#FFFFFF"), 7);
        addColorSwatchButton(colorX + colorW - 24, detailY + 66, 24, "state.color",
                string(selected, "color", "#FFFFFF"),
                button -> openColorPicker("state.color", string(selected, "color", "#FFFFFF")));
        labels.add(new TextLabel(detailX, detailY + 100, tr("lorvifen.faction_editor.statuses.state_description"), DrmUiTextColors.primary()));
        int descriptionY = detailY + 116;
        int descriptionH = Math.max(36, Math.min(96, statusPreviewY(layout) - 8 - descriptionY));
        addMultilineBox("state.description", detailX, descriptionY, detailW, descriptionH,
                string(selected, "description", ""), 512);
    }

    /**
     * A reorderable faction list, and for the selected faction its icon and banner media choices,
     * its description with an alignment button, and hints.
     */
    private void addPresentationWidgets() {
        FactionLayout layout = factionLayout();
        List<FactionCatalog> catalog = factionCatalog();
        selectedFaction = clamp(selectedFaction, 0, Math.max(0, catalog.size() - 1));
        int x = layout.mainX() + 12;
        int listW = layout.mainW() - 24;
        labels.add(new TextLabel(x, layout.top() + 12, tr("lorvifen.faction_editor.tab.presentation"), 0xFF8DB7FF));
        int hintLines = addWrappedLabels(x, layout.top() + 27, listW,
                tr("lorvifen.faction_editor.presentation.drag_hint"),
                DrmUiTextColors.secondary());
        // The list starts below the wrapped drag hint at 12 px per line.
        int y = layout.top() + 36 + hintLines * 12;
        int viewportH = Math.max(28, layout.bottom() - y - 12);
        int visible = Math.max(1, viewportH / 28);
        factionViewport = new ListViewport(x, y, listW, viewportH, catalog.size(), visible);
        for (int row = 0; row < visible && factionScroll + row < catalog.size(); row++) {
            int index = factionScroll + row;
            factionRows.add(new HitRow(x, y + row * 28, Math.max(48, listW - 10), 24, index));
        }
        int detailX = layout.rightX() + 12;
        int detailW = layout.rightW() - 24;
        FactionCatalog selected = selectedCatalog(catalog);
        // An empty catalog explains itself; the text depends on whether managed factions are
        // available at all.
        if (selected == null) {
            labels.add(new TextLabel(detailX, layout.top() + 12,
                    tr(customNpcsAvailable
                            ? "lorvifen.faction_editor.presentation.empty"
                            : "lorvifen.faction_editor.presentation.unavailable"),
                    0xFFFFA870));
            return;
        }
        JsonObject presentation = presentation(selected.id);
        int detailY = layout.top() + 12;
        labels.add(new TextLabel(detailX, detailY, selected.name + "  [" + selected.id + "]",
                parseColor(selected.color, 0xFF8DB7FF)));
        FactionSettings.Presentation mediaPresentation;
        // Parsing the whole draft can throw on invalid values; the tab still builds, with empty
        // media.
        try { mediaPresentation = FactionSettings.fromJson(draft).presentation(selected.id); }
        catch (RuntimeException ignored) { mediaPresentation = FactionSettings.Presentation.empty(); }
        labels.add(new TextLabel(detailX, detailY + 32, tr("lorvifen.faction_editor.presentation.icon"),
                DrmUiTextColors.primary()));
        FactionSettings.Media iconMedia = mediaPresentation.icon();
        int mediaSettingsW = 82;
        addChoice(detailX, detailY + 48, mediaSettingsW,
                tr("lorvifen.faction_editor.presentation.settings"),
                button -> openPresentationMedia(selected.id, "icon"));
        // The path label turns green when an image is set and uses the secondary color otherwise.
        labels.add(new TextLabel(detailX + mediaSettingsW + 10, detailY + 54,
                mediaPathLabel(iconMedia),
                iconMedia != null && !iconMedia.image().isBlank()
                        ? 0xFFA7FF70 : DrmUiTextColors.secondary()));
        labels.add(new TextLabel(detailX, detailY + 82, tr("lorvifen.faction_editor.presentation.banner"),
                DrmUiTextColors.primary()));
        FactionSettings.Media bannerMedia = mediaPresentation.banner();
        addChoice(detailX, detailY + 98, mediaSettingsW,
                tr("lorvifen.faction_editor.presentation.settings"),
                button -> openPresentationMedia(selected.id, "banner"));
        labels.add(new TextLabel(detailX + mediaSettingsW + 10, detailY + 104,
                mediaPathLabel(bannerMedia),
                bannerMedia != null && !bannerMedia.image().isBlank()
                        ? 0xFFA7FF70 : DrmUiTextColors.secondary()));
        labels.add(new TextLabel(detailX, detailY + 132, tr("lorvifen.faction_editor.presentation.description"), DrmUiTextColors.primary()));
        addMultilineBox("presentation.description", detailX, detailY + 148, detailW,
                104, string(presentation, "description", ""), 4096);
        // The alignment button sits just above the right end of the description box. Its callback
        // writes the new alignment into the presentation entry, records an undo step and rebuilds.
        textAlignment.register("presentation.description",
                tr("lorvifen.faction_editor.presentation.description"),
                TextBoxAlignment.from(presentation,
                        TextBoxAlignment.key("description"),
                        TextBoxAlignment.LEFT),
                detailX + detailW - EditorTextAlignmentControl.buttonWidth(),
                detailY + 148 - EditorTextAlignmentControl.buttonHeight(),
                next -> {
                    // Looked up again when the callback runs, so a recreated presentation object
                    // is found.
                    JsonObject selectedPresentation =
                            presentation(selected.id);
                    TextBoxAlignment.put(selectedPresentation,
                            TextBoxAlignment.key("description"), next);
                    dirty = true;
                    status = tr("lorvifen.text_alignment.changed");
                    undoHistory.record(GSON.toJson(draft), "description-alignment");
                    init();
                });
        labels.add(new TextLabel(detailX, detailY + 258, tr("lorvifen.faction_editor.presentation.text_help"),
                DrmUiTextColors.secondary()));
        addWrappedLabels(detailX, detailY + 278, detailW,
                tr("lorvifen.faction_editor.presentation.resource_hint"),
                DrmUiTextColors.secondary());
    }

    /**
     * The list shows managed factions not marked for deletion, with add and remove above it. The
     * right panel edits the selected one's name, color, point thresholds, switches and hostile
     * set. Each of its boxes marks the catalog dirty.
     */
    private void addFactionManagementWidgets() {
        FactionLayout layout = factionLayout();
        List<Integer> indexes = visibleManagedFactionIndexes();
        // indexes maps list positions to positions in availableFactions; deleted entries are
        // skipped, so the two can differ.
        selectedManagedFaction = clamp(selectedManagedFaction, 0, Math.max(0, indexes.size() - 1));

        int listX = layout.mainX() + 12;
        int listW = layout.mainW() - 24;
        labels.add(new TextLabel(listX, layout.top() + 12,
                tr("lorvifen.faction_editor.tab.manage"), 0xFF8DB7FF));
        String help = tr(customNpcsAvailable
                ? "lorvifen.faction_editor.manage.help"
                : "lorvifen.faction_editor.manage.unavailable");
        int helpLines = addWrappedLabels(listX, layout.top() + 28, listW, help,
                customNpcsAvailable ? DrmUiTextColors.secondary() : 0xFFFFA870);
        // Action buttons start below the wrapped help text, and the list 28 px below them.
        int actionY = layout.top() + 32 + helpLines * 12;
        int listY = actionY + 28;
        int viewportH = Math.max(28, layout.bottom() - listY - 12);
        int visible = Math.max(1, viewportH / 28);
        managedFactionViewport = new ListViewport(listX, listY, listW, viewportH, indexes.size(), visible);
        for (int row = 0; row < visible && managedFactionScroll + row < indexes.size(); row++) {
            int index = managedFactionScroll + row;
            managedFactionRows.add(new HitRow(listX, listY + row * 28, Math.max(48, listW - 10), 24, index));
        }

        int gap = 8;
        String addLabel = tr("lorvifen.faction_editor.manage.add");
        String removeLabel = tr("lorvifen.faction_editor.manage.remove");
        // Both buttons are sized to their text within fixed bounds. Remove gets at most the width
        // left after add and the gap.
        int addButtonW = EditorControlSizing.boundedContentWidth(
                font.width(addLabel), 24, 84, 132, listW);
        int removeButtonW = EditorControlSizing.boundedContentWidth(
                font.width(removeLabel), 24, 96, 152,
                Math.max(24, listW - addButtonW - gap));
        addButton(listX, actionY, addButtonW, addLabel, button -> addManagedFaction());
        addButton(listX + addButtonW + gap, actionY, removeButtonW, removeLabel,
                button -> removeManagedFaction());

        JsonObject selected = selectedManagedFaction();
        int detailX = layout.rightX() + 12;
        int detailW = layout.rightW() - 24;
        int detailY = layout.top() + 12;
        labels.add(new TextLabel(detailX, detailY, tr("lorvifen.faction_editor.manage.details"), 0xFF8DB7FF));
        if (selected == null) {
            labels.add(new TextLabel(detailX, detailY + 34,
                    tr("lorvifen.faction_editor.manage.empty"), DrmUiTextColors.secondary()));
            return;
        }

        int halfW = Math.max(72, (detailW - 8) / 2);
        labels.add(new TextLabel(detailX, detailY + 28,
                tr("lorvifen.faction_editor.manage.name"), DrmUiTextColors.primary()));
        // addManagedBox instead of addBox, so typing here also sets catalogDirty.
        addManagedBox("manage.name", detailX, detailY + 44, detailW,
                string(selected, "name", ""), 64);
        labels.add(new TextLabel(detailX, detailY + 78,
                tr("lorvifen.faction_editor.manage.color"), DrmUiTextColors.primary()));
        labels.add(new TextLabel(detailX + halfW + 8, detailY + 78,
                tr("lorvifen.faction_editor.manage.default_points"), DrmUiTextColors.primary()));
        // The catalog may store colors as a number or a #RRGGBB string; the box always shows the
        // normalized #RRGGBB form.
        addManagedBox("manage.color", detailX, detailY + 94, halfW - 28,
                managedFactionColor(selected), 7);
        addColorSwatchButton(detailX + halfW - 24, detailY + 94, 24, "manage.color",
                managedFactionColor(selected),
                button -> openColorPicker("manage.color", managedFactionColor(selected)));
        addManagedBox("manage.defaultPoints", detailX + halfW + 8, detailY + 94, detailW - halfW - 8,
                Integer.toString(integer(selected, "defaultPoints", 0)), 12);

        labels.add(new TextLabel(detailX, detailY + 128,
                tr("lorvifen.faction_editor.manage.neutral_points"), DrmUiTextColors.primary()));
        labels.add(new TextLabel(detailX + halfW + 8, detailY + 128,
                tr("lorvifen.faction_editor.manage.friendly_points"), DrmUiTextColors.primary()));
        addManagedBox("manage.neutralPoints", detailX, detailY + 144, halfW,
                Integer.toString(integer(selected, "neutralPoints", 0)), 12);
        addManagedBox("manage.friendlyPoints", detailX + halfW + 8, detailY + 144, detailW - halfW - 8,
                Integer.toString(integer(selected, "friendlyPoints", 0)), 12);

        // Switches toggle the flag straight in the selected faction object and rebuild.
        addToggle(detailX, detailY + 176,
                compactButtonWidth(tr("lorvifen.editor.form.faction.hidden"), 96, 220, detailW),
                tr("lorvifen.editor.form.faction.hidden"),
                bool(selected, "hidden", false),
                button -> toggleManagedFaction("hidden"));
        addToggle(detailX, detailY + 202,
                compactButtonWidth(tr("lorvifen.editor.form.faction.attacked"), 96, 220, detailW),
                tr("lorvifen.editor.form.faction.attacked"),
                bool(selected, "attackedByMobs", false),
                button -> toggleManagedFaction("attackedByMobs"));

        labels.add(new TextLabel(detailX, detailY + 220,
                tr("lorvifen.faction_editor.manage.hostile_ids"), DrmUiTextColors.primary()));
        // The hostile set is edited through the faction picker; the button caption lists the
        // chosen names.
        String hostileLabel = hostileFactionSummary(selected);
        addChoice(detailX, detailY + 236,
                compactButtonWidth(hostileLabel, 132, 260, detailW), hostileLabel,
                button -> openFactionPicker(PickerPurpose.HOSTILE));
        addWrappedLabels(detailX, detailY + 272, detailW,
                tr("lorvifen.faction_editor.manage.apply_help"), DrmUiTextColors.secondary());
    }

    /**
     * Runtime tab: the active GUI file with a finder and a button into the GUI maker, plus the
     * dialogue NPC faction hover switch on the right.
     */
    private void addRuntimeWidgets() {
        FactionLayout layout = factionLayout();
        int x = layout.mainX() + 12;
        int y = layout.top() + 12;
        int width = layout.mainW() - 24;
        // The find button is a quarter of the width, bounded to 72..92 px; at 400 px wide it is
        // 92.
        int findW = Math.min(92, Math.max(72, width / 4));
        labels.add(new TextLabel(x, y, tr("lorvifen.faction_editor.tab.runtime_screen"), 0xFF8DB7FF));
        labels.add(new TextLabel(x, y + 42, tr("lorvifen.faction_editor.runtime.active_gui"), DrmUiTextColors.primary()));
        addBox("runtime.activeGui", x, y + 58, width - findW - 8,
                string(draft, "activeGui", "default_faction_gui.json"), 256);
        addButton(x + width - findW, y + 58, findW,
                EditorControlStyle.findLabel(tr("lorvifen.faction_editor.runtime.find")), button -> openGuiPicker());
        String openGuiMakerLabel = tr("lorvifen.faction_editor.runtime.open_gui_maker");
        // Syncs first so an edited GUI name is in the draft when this editor comes back.
        addButton(x, y + 102, compactButtonWidth(openGuiMakerLabel, 112, 180, width), openGuiMakerLabel, button -> {
            syncActiveTab();
            EditorGuiScaleGuard.openEditorScreen(new GuiMakerScreen(entityId, document, "faction"));
        });

        int rightX = layout.rightX() + 12;
        int rightW = layout.rightW() - 24;
        labels.add(new TextLabel(rightX, y, tr("lorvifen.faction_editor.runtime.active_gui"), 0xFF8DB7FF));
        addWrappedLabels(rightX, y + 42, rightW, tr("lorvifen.faction_editor.runtime.help"), DrmUiTextColors.secondary());
        labels.add(new TextLabel(rightX, y + 72, "config/lorvifen_rpg_maker/gui/", 0xFF6FA8FF));
        labels.add(new TextLabel(rightX, y + 112, tr("lorvifen.faction_editor.runtime.dialogue_hover"), 0xFF8DB7FF));
        String dialogueHoverLabel = tr("lorvifen.faction_editor.runtime.dialogue_hover_value",
                bool(draft, "dialogueNpcFactionHover", false) ? "ON" : "OFF");
        addButton(rightX, y + 130, compactButtonWidth(dialogueHoverLabel, 112, 220, rightW), dialogueHoverLabel,
                button -> {
                    // Flips the flag in the draft; a missing value counts as off.
                    draft.addProperty("dialogueNpcFactionHover", !bool(draft, "dialogueNpcFactionHover", false));
                    dirty = true;
                    init();
                });
        addWrappedLabels(rightX, y + 158, rightW, tr("lorvifen.faction_editor.runtime.dialogue_hover_help"), DrmUiTextColors.secondary());
    }

    /**
     * The GUI picker uses the shared load layout: a search box and select and cancel buttons. The
     * file list itself is drawn by renderGuiPicker.
     */
    private void addGuiPickerWidgets() {
        EditorFlyoutUi.LoadLayout layout = EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight());
        EditBox search = addBox("gui.search", layout.searchX(), layout.searchY(), layout.searchWidth(), guiSearch, 128);
        // A new search returns the list to the top.
        setBoxResponder(search, value -> {
            guiSearch = value == null ? "" : value;
            guiScroll = 0;
        });
        addButton(layout.primaryX(), layout.footerY(), layout.primaryWidth(), tr("lorvifen.faction_editor.runtime.select"), button -> selectGui());
        addButton(layout.cancelX(), layout.footerY(), layout.cancelWidth(), tr("lorvifen.faction_editor.runtime.cancel"), button -> {
            guiPickerOpen = false;
            init();
        });
    }

    /**
     * Same layout as the GUI picker; done commits the ticked set through confirmFactionPicker.
     */
    private void addFactionPickerWidgets() {
        EditorFlyoutUi.LoadLayout layout = EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight());
        EditBox search = addBox("faction_picker.search", layout.searchX(), layout.searchY(), layout.searchWidth(), factionPickerSearch, 128);
        setBoxResponder(search, value -> {
            factionPickerSearch = value == null ? "" : value;
            factionPickerScroll = 0;
        });
        addButton(layout.primaryX(), layout.footerY(), layout.primaryWidth(), tr("lorvifen.faction_editor.faction_picker.done"), button -> confirmFactionPicker());
        addButton(layout.cancelX(), layout.footerY(), layout.cancelWidth(), tr("lorvifen.faction_editor.runtime.cancel"), button -> closeFactionPicker());
    }

    /**
     * Resets the search and preloads the selection. For HOSTILE it reads the selected faction's
     * hostileIds, skipping entries that are not integers or are negative, and returns without
     * opening when no managed faction exists. For STATE_SCOPE it preloads the current scoped
     * faction.
     */
    private void openFactionPicker(PickerPurpose purpose) {
        syncActiveTab();
        factionPickerPurpose = purpose;
        factionPickerSearch = "";
        factionPickerScroll = 0;
        factionPickerSelection.clear();
        if (purpose == PickerPurpose.HOSTILE) {
            JsonObject selected = selectedManagedFaction();
            if (selected == null) return;
            for (JsonElement element : array(selected, "hostileIds")) {
                try {
                    int id = element.getAsInt();
                    if (id >= 0) factionPickerSelection.add(id);
                } catch (RuntimeException ignored) {
                }
            }
        } else if (selectedStateFactionId >= 0) {
            factionPickerSelection.add(selectedStateFactionId);
        }
        factionPickerOpen = true;
        factionPickerScrollbarDragging = false;
        init();
    }

    /**
     * HOSTILE stores the ticked ids in ascending order and marks the catalog dirty. STATE_SCOPE
     * takes the one selected id; an empty selection gives -1, which turns faction scope off.
     */
    private void confirmFactionPicker() {
        if (factionPickerPurpose == PickerPurpose.HOSTILE) {
            JsonObject selected = selectedManagedFaction();
            if (selected != null) {
                JsonArray ids = new JsonArray();
                factionPickerSelection.stream().sorted().forEach(ids::add);
                selected.add("hostileIds", ids);
                catalogDirty = true;
                dirty = true;
            }
        } else {
            selectedStateFactionId = factionPickerSelection.stream().findFirst().orElse(-1);
            factionStateScope = selectedStateFactionId >= 0;
            selectedState = 0;
        }
        closeFactionPicker();
    }

    /**
     * Clears rows so clicks cannot hit stale picker rows before the next draw.
     */
    private void closeFactionPicker() {
        factionPickerOpen = false;
        factionPickerScrollbarDragging = false;
        factionPickerRows.clear();
        init();
    }

    /**
     * Load flyout: search, load and cancel. Entries are listed by renderSettingsLoad.
     */
    private void addSettingsLoadWidgets() {
        EditorFlyoutUi.LoadLayout layout = EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight());
        EditBox search = addBox("settings.search", layout.searchX(), layout.searchY(), layout.searchWidth(), settingsSearch, 128);
        setBoxResponder(search, value -> {
            settingsSearch = value == null ? "" : value;
            settingsScroll = 0;
        });
        addButton(layout.primaryX(), layout.footerY(), layout.primaryWidth(), tr("lorvifen.faction_editor.file.load_action"), button -> loadSelectedSettings());
        addButton(layout.cancelX(), layout.footerY(), layout.cancelWidth(), tr("lorvifen.faction_editor.runtime.cancel"), button -> closeSettingsFlyouts());
    }

    /**
     * Save-as flyout: the name box and save and cancel buttons; the resulting path preview is
     * drawn by renderSettingsSaveAs.
     */
    private void addSettingsSaveAsWidgets() {
        EditorFlyoutUi.SaveAsLayout layout = EditorFlyoutUi.jsonSaveAsLayout(editorWidth(), editorHeight());
        EditBox name = addBox("settings.save_as_name", layout.nameX(), layout.nameY(), layout.nameWidth(), settingsSaveAsName, 96);
        setBoxResponder(name, value -> settingsSaveAsName = value == null ? "" : value);
        addButton(layout.primaryX(), layout.footerY(), layout.primaryWidth(), tr("lorvifen.faction_editor.button.save_as"), button -> saveAsPreset());
        addButton(layout.cancelX(), layout.footerY(), layout.cancelWidth(), tr("lorvifen.faction_editor.runtime.cancel"), button -> closeSettingsFlyouts());
    }

    /**
     * Opens the load flyout over any other file flyout with the live file preselected, and asks
     * for the preset list, which receiveServerJsonList fills in later.
     */
    private void openSettingsLoad() {
        syncActiveTab();
        settingsLoadOpen = true;
        settingsSaveAsOpen = false;
        guiPickerOpen = false;
        closeConfirmOpen = false;
        settingsSearch = "";
        settingsScroll = 0;
        selectedSettingsEntry = "@active/settings.json";
        settingsScrollbarDragging = false;
        jsonPipeline.requestList("faction_preset");
        init();
    }

    /**
     * Starts the name from a fixed default and refreshes the preset list so duplicate names can be
     * detected.
     */
    private void openSettingsSaveAs() {
        syncActiveTab();
        settingsSaveAsOpen = true;
        settingsLoadOpen = false;
        guiPickerOpen = false;
        closeConfirmOpen = false;
        settingsSaveAsName = "faction_settings";
        jsonPipeline.requestList("faction_preset");
        init();
    }

    private void closeSettingsFlyouts() {
        settingsLoadOpen = false;
        settingsSaveAsOpen = false;
        settingsScrollbarDragging = false;
        settingsScrollbarGrabOffsetY = 0;
        init();
    }

    /**
     * The live entry reloads the live settings file. A preset must be in the last received list,
     * otherwise only a status is shown. The flyout closes before the request is sent.
     */
    private void loadSelectedSettings() {
        String selected = selectedSettingsEntry == null ? "" : selectedSettingsEntry;
        if ("@active/settings.json".equals(selected)) {
            settingsLoadOpen = false;
            status = tr("lorvifen.faction_editor.status.loading");
            init();
            requestSettingsLoad("faction_settings", "settings.json", false);
            return;
        }
        if (!settingsPresetFiles.contains(selected)) {
            status = tr("lorvifen.faction_editor.file.select_required");
            return;
        }
        settingsLoadOpen = false;
        status = tr("lorvifen.faction_editor.file.loading_preset", selected);
        init();
        requestSettingsLoad("faction_preset", selected, true);
    }

    /**
     * Refuses blank names and names already in the list, compared case-insensitively. The preset
     * is the validated draft stamped with the live revision, plus a copy of the managed faction
     * catalog, so loading it restores both.
     */
    private void saveAsPreset() {
        syncActiveTab();
        String file = sanitizePresetFile(settingsSaveAsName);
        if (file.isBlank()) {
            status = tr("lorvifen.faction_editor.file.name_required");
            return;
        }
        if (settingsPresetFiles.stream().anyMatch(file::equalsIgnoreCase)) {
            status = tr("lorvifen.faction_editor.file.exists", file);
            return;
        }
        try {
            FactionSettings validated = FactionSettings.fromJson(draft).withRevision(activeRevision);
            JsonObject preset = validated.toJson();
            preset.add("managedFactions", availableFactions.deepCopy());
            startSave("faction_preset", file, GSON.toJson(preset), true);
        } catch (RuntimeException exception) {
            status = tr("lorvifen.faction_editor.status.validation_failed", safeMessage(exception));
        }
    }

    /**
     * The live entry is listed first when the search is empty or matches its label or
     * settings.json. Matching presets follow, sorted case-insensitively. The list is immutable.
     */
    private List<String> filteredSettingsEntries() {
        String needle = settingsSearch == null ? "" : settingsSearch.trim().toLowerCase(Locale.ROOT);
        List<String> result = new ArrayList<>();
        if (needle.isBlank()
                || tr("lorvifen.faction_editor.file.active_settings").toLowerCase(Locale.ROOT).contains(needle)
                || "settings.json".contains(needle)) {
            result.add("@active/settings.json");
        }
        settingsPresetFiles.stream()
                .filter(path -> needle.isBlank() || path.toLowerCase(Locale.ROOT).contains(needle))
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .forEach(result::add);
        return List.copyOf(result);
    }

    /**
     * Presets are shown with a presets/ prefix; the live entry uses its translated label.
     */
    private String settingsEntryLabel(String entry) {
        return "@active/settings.json".equals(entry) ? tr("lorvifen.faction_editor.file.active_settings") : "presets/" + entry;
    }

    /**
     * Keeps only the last path segment, drops a .json ending, replaces characters outside letters,
     * digits, _ . and - with _, strips leading dots and caps the stem at 91 characters, so the
     * result fits the 96-character box. "foo\\bar/My Preset.JSON" becomes "My_Preset.json".
     */
    private static String sanitizePresetFile(String value) {
        String clean = value == null ? "" : value.trim().replace('\\', '/');
        int slash = clean.lastIndexOf('/');
        if (slash >= 0) clean = clean.substring(slash + 1);
        if (clean.toLowerCase(Locale.ROOT).endsWith(".json")) clean = clean.substring(0, clean.length() - 5);
        clean = clean.replaceAll("[^A-Za-z0-9_.-]", "_");
        while (clean.startsWith(".")) clean = clean.substring(1);
        if (clean.length() > 91) clean = clean.substring(0, 91);
        return clean.isBlank() ? "" : clean + ".json";
    }

    /**
     * Save, close and cancel are 82 px wide, right-aligned with 8 px gaps, 34 px above the modal's
     * bottom edge.
     */
    private void addCloseConfirmWidgets() {
        ModalRect modal = closeConfirmRect();
        int buttonY = modal.y() + modal.height() - 34;
        addButton(modal.x() + modal.width() - 282, buttonY, 82, tr("lorvifen.faction_editor.button.save"), button -> saveAndClose());
        addButton(modal.x() + modal.width() - 192, buttonY, 82, tr("lorvifen.faction_editor.button.close"), button -> discardAndClose());
        addButton(modal.x() + modal.width() - 102, buttonY, 82, tr("lorvifen.faction_editor.runtime.cancel"), button -> {
            closeConfirmOpen = false;
            init();
        });
    }

    /**
     * Clears earlier scan results and asks for the GUI file list; each listed file is then loaded
     * and checked in receiveServerJsonList and receiveServerJsonLoadResult.
     */
    private void openGuiPicker() {
        syncActiveTab();
        guiPickerOpen = true;
        closeConfirmOpen = false;
        guiScrollbarDragging = false;
        guiScrollbarGrabOffsetY = 0;
        guiSearch = "";
        selectedGui = string(draft, "activeGui", "default_faction_gui.json");
        factionGuiFiles.clear();
        guiScanRequests.clear();
        jsonPipeline.requestList("gui");
        init();
    }

    /**
     * Writes the chosen file into the draft's activeGui, which the runtime box then shows after
     * the rebuild.
     */
    private void selectGui() {
        if (selectedGui.isBlank()) {
            status = tr("lorvifen.faction_editor.runtime.select_required");
            return;
        }
        draft.addProperty("activeGui", selectedGui);
        dirty = true;
        guiPickerOpen = false;
        guiScrollbarDragging = false;
        status = tr("lorvifen.faction_editor.runtime.selected", selectedGui);
        init();
    }

    /**
     * Reads the widgets of the current page back into the draft. Before the first load there is
     * nothing to read.
     */
    private void syncActiveTab() {
        if (!loaded) return;
        switch (activeTab) {
            case STATUSES -> syncStatuses();
            case FACTION_MANAGEMENT -> syncManagedFaction();
            case PRESENTATION -> syncPresentation();
            case RUNTIME_SCREEN -> syncRuntime();
            default -> {
            }
        }
    }

    /**
     * Writes back the boxes that exist. In native mode only the selected state has boxes, so the
     * others are skipped. Custom-state boxes are written into the selected state; a minimum that
     * does not parse keeps the stored value.
     */
    private void syncStatuses() {
        // A faction scope without an override shows no state boxes, so there is nothing to copy.
        if (factionStateScope && !hasActiveStateOverride()) return;
        JsonObject profile = activeStateProfile();
        JsonObject nativeStates = object(profile, "nativeStates");
        for (String id : List.of("unfriendly", "neutral", "friendly")) {
            EditBox name = fields.get("native." + id + ".name");
            EditBox color = fields.get("native." + id + ".color");
            MultiLineEditBox description = multilineFields.get("native." + id + ".description");
            if (name == null && color == null && description == null) continue;
            JsonObject entry = object(nativeStates, id);
            if (name != null) entry.addProperty("name", getBoxValue(name));
            if (color != null) entry.addProperty("color", getBoxValue(color));
            if (description != null) entry.addProperty("description", getMultilineValue(description));
            nativeStates.add(id, entry);
        }
        profile.add("nativeStates", nativeStates);
        // selectedStateObject appends a default state when the list is empty, even when only
        // native boxes are shown.
        JsonObject state = selectedStateObject();
        if (fields.containsKey("state.name")) {
            state.addProperty("name", value("state.name"));
            state.addProperty("minPoints", parseInt(value("state.minPoints"), integer(state, "minPoints", 0)));
            state.addProperty("color", value("state.color"));
            state.addProperty("description", value("state.description"));
        }
    }

    /**
     * Copies the description into the selected faction's presentation entry. An entry with no
     * media, no text, no styles, sort order 0 and no category is removed, so unused factions leave
     * no empty objects in the draft.
     */
    private void syncPresentation() {
        List<FactionCatalog> catalog = factionCatalog();
        FactionCatalog selected = selectedCatalog(catalog);
        if (selected == null || !multilineFields.containsKey("presentation.description")) return;
        JsonObject factions = object(draft, "factions");
        // Works on a copy and stores it afterwards, so the emptiness check sees the new
        // description.
        JsonObject entry = presentation(selected.id).deepCopy();
        entry.addProperty("description", value("presentation.description"));
        boolean empty = presentationMedia(entry, "icon").emptyValue()
                && presentationMedia(entry, "banner").emptyValue()
                && string(entry, "description", "").isBlank()
                && array(entry, "descriptionStyles").size() == 0
                && integer(entry, "sortOrder", 0) == 0
                && string(entry, "category", "").isBlank();
        if (empty) factions.remove(Integer.toString(selected.id));
        else factions.add(Integer.toString(selected.id), entry);
        draft.add("factions", factions);
    }

    /**
     * Writes the name trimmed, the color as an integer and the three thresholds. A color or number
     * that does not parse keeps the stored value.
     */
    private void syncManagedFaction() {
        JsonObject selected = selectedManagedFaction();
        if (selected == null || !fields.containsKey("manage.name")) return;
        selected.addProperty("name", value("manage.name").trim());
        selected.addProperty("color", parseColorValue(value("manage.color"), managedFactionColorValue(selected)));
        selected.addProperty("defaultPoints", parseInt(value("manage.defaultPoints"), integer(selected, "defaultPoints", 0)));
        selected.addProperty("neutralPoints", parseInt(value("manage.neutralPoints"), integer(selected, "neutralPoints", 0)));
        selected.addProperty("friendlyPoints", parseInt(value("manage.friendlyPoints"), integer(selected, "friendlyPoints", 0)));
        if (fields.containsKey("manage.hostileIds")) {
            JsonArray hostileIds = new JsonArray();
            for (String part : value("manage.hostileIds").split("[,\\s]+")) {
                if (!part.isBlank()) hostileIds.add(parseInt(part, 0));
            }
            selected.add("hostileIds", hostileIds);
        }
    }

    /**
     * Needs managed factions to be available. The new faction gets the first free generated name,
     * found by raising the suffix from 1 until managedFactionNameExists is false. Its id stays -1
     * until the server assigns one. It is selected as the last visible row, since new entries are
     * appended.
     */
    private void addManagedFaction() {
        syncActiveTab();
        if (!customNpcsAvailable) {
            status = tr("lorvifen.faction_editor.status.customnpcs_required");
            return;
        }
        int suffix = 1;
        String name;
        do {
            name = tr("lorvifen.faction_editor.manage.new_name", suffix++);
        } while (managedFactionNameExists(name));
        JsonObject faction = new JsonObject();
        faction.addProperty("id", -1);
        faction.addProperty("name", name);
        faction.addProperty("color", 0xFFFFFF);
        faction.addProperty("defaultPoints", 0);
        faction.addProperty("neutralPoints", 0);
        faction.addProperty("friendlyPoints", 0);
        faction.addProperty("hidden", false);
        faction.addProperty("attackedByMobs", false);
        faction.add("hostileIds", new JsonArray());
        availableFactions.add(faction);
        selectedManagedFaction = Math.max(0, visibleManagedFactionIndexes().size() - 1);
        catalogDirty = true;
        dirty = true;
        status = tr("lorvifen.faction_editor.status.faction_added");
        init();
    }

    /**
     * A faction with id -1 was never applied and is dropped from the array. An applied one is only
     * marked delete, and its presentation, state override, order position and every hostile
     * reference to it are removed from the draft and the catalog.
     */
    private void removeManagedFaction() {
        syncActiveTab();
        JsonObject selected = selectedManagedFaction();
        if (selected == null) return;
        int id = integer(selected, "id", -1);
        if (id < 0) {
            List<Integer> indexes = visibleManagedFactionIndexes();
            if (!indexes.isEmpty()) availableFactions.remove(indexes.get(selectedManagedFaction).intValue());
        } else {
            selected.addProperty("delete", true);
            object(draft, "factions").remove(Integer.toString(id));
            object(draft, "stateOverrides").remove(Integer.toString(id));
            removeFactionFromOrder(id);
            removeHostileFactionReference(id);
        }
        // Clamped because the visible list just shrank by one.
        selectedManagedFaction = clamp(selectedManagedFaction, 0, Math.max(0, visibleManagedFactionIndexes().size() - 1));
        catalogDirty = true;
        dirty = true;
        status = tr("lorvifen.faction_editor.status.faction_removed");
        init();
    }

    /**
     * Flips a boolean property of the selected managed faction; a missing value counts as false.
     */
    private void toggleManagedFaction(String key) {
        syncActiveTab();
        JsonObject selected = selectedManagedFaction();
        if (selected == null) return;
        selected.addProperty(key, !bool(selected, key, false));
        catalogDirty = true;
        dirty = true;
        init();
    }

    /**
     * Walks backwards so that removing an entry does not shift entries not yet checked. Entries
     * that are not integers are left in place.
     */
    private void removeFactionFromOrder(int factionId) {
        JsonArray order = array(draft, "factionOrder");
        for (int index = order.size() - 1; index >= 0; index--) {
            try {
                if (order.get(index).getAsInt() == factionId) order.remove(index);
            } catch (RuntimeException ignored) {
            }
        }
        draft.add("factionOrder", order);
    }

    /**
     * Rebuilds each faction's hostileIds without the given id. Entries that are not integers are
     * dropped from the rebuilt array.
     */
    private void removeHostileFactionReference(int factionId) {
        for (JsonElement element : availableFactions) {
            if (element == null || !element.isJsonObject()) continue;
            JsonObject faction = element.getAsJsonObject();
            JsonArray filtered = new JsonArray();
            for (JsonElement hostile : array(faction, "hostileIds")) {
                try {
                    if (hostile.getAsInt() != factionId) filtered.add(hostile.deepCopy());
                } catch (RuntimeException ignored) {
                }
            }
            faction.add("hostileIds", filtered);
        }
    }

    /**
     * Syncs first so that the parse sees the typed description. It then opens the GUI maker with
     * icon and banner targets seeded from the current media. Applying there calls
     * applyPresentationMedia for this faction. A draft that fails to parse only sets the status.
     */
    private void openPresentationMedia(int factionId, String initialTarget) {
        syncPresentation();
        FactionSettings.Presentation presentation;
        try {
            presentation = FactionSettings.fromJson(draft).presentation(factionId);
        } catch (RuntimeException exception) {
            status = exception.getMessage() == null ? "Invalid faction presentation." : exception.getMessage();
            return;
        }
        List<GuiMakerExternalApplyContext.Target> targets = List.of(
                new GuiMakerExternalApplyContext.Target("icon", tr("lorvifen.faction_editor.presentation.icon"),
                        List.of("faction_icon", "faction_list"), externalMediaValue(presentation.icon())),
                new GuiMakerExternalApplyContext.Target("banner", tr("lorvifen.faction_editor.presentation.banner"),
                        List.of("faction_banner"), externalMediaValue(presentation.banner())));
        FactionCatalog selected = selectedCatalog(factionCatalog());
        String title = tr("lorvifen.faction_editor.presentation.apply_title",
                selected == null ? Integer.toString(factionId) : selected.name);
        GuiMakerExternalApplyContext context = new GuiMakerExternalApplyContext(title, this,
                initialTarget, targets, change -> applyPresentationMedia(factionId, change));
        EditorGuiScaleGuard.openEditorScreen(new GuiMakerScreen(entityId, document, "faction",
                string(draft, "activeGui", "default_faction_gui.json"), context, true));
    }

    /**
     * Only the icon and banner targets are accepted. The media goes under <key>Media, and
     * <key>Texture gets the image path in image mode and an empty string otherwise, so an
     * item-mode banner leaves bannerTexture empty.
     */
    private void applyPresentationMedia(int factionId, GuiMakerExternalApplyContext.Change change) {
        if (change == null || (!"icon".equals(change.targetKey()) && !"banner".equals(change.targetKey()))) return;
        GuiMakerExternalApplyContext.MediaValue value = change.media();
        FactionSettings.Media media = new FactionSettings.Media(value.mode(),
                value.image(), value.imageFit(), value.cropEnabled(), value.cropX(), value.cropY(),
                value.cropW(), value.cropH(), value.sourceW(), value.sourceH(), value.itemId(),
                value.itemCount(), value.itemSize());
        JsonObject entry = presentation(factionId);
        entry.add(change.targetKey() + "Media", media.toJson());
        entry.addProperty(change.targetKey() + "Texture", "image".equals(media.mode()) ? media.image() : "");
        dirty = true;
    }

    /**
     * Converts draft media into the GUI maker's value type; missing media becomes empty stretch
     * media.
     */
    private GuiMakerExternalApplyContext.MediaValue externalMediaValue(
            FactionSettings.Media media
    ) {
        FactionSettings.Media safe = media == null
                ? FactionSettings.Media.empty("stretch")
                : media;
        return new GuiMakerExternalApplyContext.MediaValue(
                safe.mode(), safe.image(), safe.imageFit(),
                safe.cropEnabled(), safe.cropX(), safe.cropY(), safe.cropW(), safe.cropH(),
                safe.sourceW(), safe.sourceH(), safe.itemId(), safe.itemCount(), safe.itemSize()
        );
    }

    /**
     * Reads <key>Media together with the <key>Texture string.
     */
    private FactionSettings.Media presentationMedia(JsonObject entry, String key) {
        return FactionSettings.Media.fromJson(
                object(entry, key + "Media"), string(entry, key + "Texture", ""), "Faction " + key
        );
    }

    /**
     * Label priority: an image path, then the item id in item mode, then the empty text.
     */
    private String mediaPathLabel(FactionSettings.Media media) {
        FactionSettings.Media safe = media == null
                ? FactionSettings.Media.empty("stretch")
                : media;
        if (!safe.image().isBlank()) {
            return safe.image();
        }
        if ("item".equals(safe.mode()) && !safe.itemId().isBlank()) {
            return tr("lorvifen.faction_editor.presentation.media_item", safe.itemId());
        }
        return tr("lorvifen.faction_editor.presentation.media_empty");
    }

    /**
     * Copies the runtime box into activeGui when that box exists.
     */
    private void syncRuntime() {
        if (fields.containsKey("runtime.activeGui")) {
            draft.addProperty("activeGui", value("runtime.activeGui"));
        }
    }

    /**
     * Copy and paste for the Statuses and Management lists. It only acts with no modal or flyout
     * open and when EditorListClipboard recognizes the shortcut. Copy is taken when the key is C
     * and paste otherwise. On the management tab it also requires managed factions.
     */
    private boolean handleListClipboard(int key, int modifiers) {
        if ((activeTab != Tab.STATUSES && activeTab != Tab.FACTION_MANAGEMENT) || !loaded
                || blockingFlyoutOpen() || textStyleRect != null || colorPickerRect != null
                || textAlignment.isOpen()
                || !EditorListClipboard.shortcut(this, key, modifiers)) {
            return false;
        }
        syncActiveTab();
        if (activeTab == Tab.FACTION_MANAGEMENT) {
            if (!customNpcsAvailable) {
                return false;
            }
            if (key == GLFW.GLFW_KEY_C) {
                JsonObject selected = selectedManagedFaction();
                if (selected != null) {
                    EditorListClipboard.copy("faction.definitions", List.of(selected));
                }
            } else {
                // Pasted factions become new: the id is reset to -1, the delete mark is dropped,
                // and names get " Copy", then " Copy 2", " Copy 3" until unique, so "Guards"
                // becomes "Guards Copy".
                for (JsonElement value : EditorListClipboard.read("faction.definitions")) {
                    JsonObject row = value.getAsJsonObject();
                    row.addProperty("id", -1);
                    row.remove("delete");
                    String base = string(row, "name", "Faction") + " Copy";
                    String name = base;
                    int n = 2;
                    while (managedFactionNameExists(name)) {
                        name = base + " " + n++;
                    }
                    row.addProperty("name", name);
                    availableFactions.add(row);
                }
                selectedManagedFaction = Math.max(0, visibleManagedFactionIndexes().size() - 1);
                catalogDirty = true;
                dirty = true;
                init();
            }
            return true;
        }
        // Statuses paste works on the active profile's custom states, stops at 32 states and gives
        // each pasted state a fresh id.
        JsonArray states = array(activeStateProfile(), "states");
        if (key != GLFW.GLFW_KEY_C) {
            for (JsonElement value : EditorListClipboard.read("faction.states")) {
                if (states.size() >= 32) {
                    break;
                }
                JsonObject row = value.getAsJsonObject();
                row.addProperty("id", uniqueStateId(states));
                states.add(row);
            }
            selectedState = Math.max(0, states.size() - 1);
            dirty = true;
            init();
            return true;
        }
        // Copies only the selected state.
        if (selectedState >= 0 && selectedState < states.size()) {
            EditorListClipboard.copy("faction.states", List.of(states.get(selectedState)));
        }
        return true;
    }

    /**
     * A new state sits 100 points above the last one's minimum, so after a state at 600 it starts
     * at 700; the first state starts at 0. At most 32 states are allowed.
     */
    private void addState() {
        syncActiveTab();
        JsonArray states = array(activeStateProfile(), "states");
        if (states.size() >= 32) {
            status = tr("lorvifen.faction_editor.statuses.max_states");
            return;
        }
        JsonObject last = states.size() == 0 ? new JsonObject() : states.get(states.size() - 1).getAsJsonObject();
        int min = states.size() == 0 ? 0 : integer(last, "minPoints", 0) + 100;
        JsonObject state = new JsonObject();
        state.addProperty("id", uniqueStateId(states));
        state.addProperty("minPoints", min);
        state.addProperty("name", tr("lorvifen.faction_editor.statuses.new_state"));
        state.addProperty("color", "#FFFFFF");
        state.addProperty("description", "");
        states.add(state);
        selectedState = states.size() - 1;
        dirty = true;
        init();
    }

    /**
     * At least one state must remain. The selection stays at the same position, clamped to the
     * shorter list.
     */
    private void removeState() {
        syncActiveTab();
        JsonArray states = array(activeStateProfile(), "states");
        if (states.size() <= 1) {
            status = tr("lorvifen.faction_editor.statuses.min_states");
            return;
        }
        states.remove(clamp(selectedState, 0, states.size() - 1));
        selectedState = clamp(selectedState, 0, states.size() - 1);
        dirty = true;
        init();
    }

    /**
     * Swaps the state with its neighbour and also swaps their minimum points, so thresholds keep
     * their order by position. Moving B(100) above A(0) gives B(0), A(100). Moves past either end
     * do nothing.
     */
    private void moveState(int direction) {
        syncActiveTab();
        JsonArray states = array(activeStateProfile(), "states");
        int from = clamp(selectedState, 0, Math.max(0, states.size() - 1));
        int to = clamp(from + direction, 0, Math.max(0, states.size() - 1));
        if (from == to) {
            return;
        }
        JsonObject moving = states.get(from).getAsJsonObject();
        JsonObject displaced = states.get(to).getAsJsonObject();
        int movingMin = integer(moving, "minPoints", 0);
        int displacedMin = integer(displaced, "minPoints", 0);
        moving.addProperty("minPoints", displacedMin);
        displaced.addProperty("minPoints", movingMin);
        states.set(from, displaced);
        states.set(to, moving);
        selectedState = to;
        dirty = true;
        init();
    }

    /**
     * Replaces the draft with defaults but keeps its revision. Setting the load request to 0 makes
     * a reply still in flight be ignored. The managed catalog is left as it is.
     */
    private void createNewDraft() {
        if (!loaded) {
            return;
        }
        settingsLoadRequest = 0L;
        settingsLoadDeadline = 0L;
        cancelFactionOrderDrag();
        long revision = longValue(draft, "revision", 0L);
        draft = FactionSettings.defaults().withRevision(revision).toJson();
        selectedState = 0;
        selectedFaction = 0;
        factionStateScope = false;
        selectedStateFactionId = -1;
        dirty = true;
        status = tr("lorvifen.faction_editor.status.new_draft");
        init();
    }

    /**
     * Same as a new draft; only the status text differs.
     */
    private void resetDraft() {
        createNewDraft();
        status = tr("lorvifen.faction_editor.status.reset");
    }

    /**
     * Marks the request pending before calling the pipeline, so a reply delivered during the call
     * is matched by requestMatches. The id is stored only if no reply already ended the request.
     * tick abandons the load after 15 seconds.
     */
    private void requestSettingsLoad(String kind, String path, boolean preset) {
        settingsLoadKind = kind;
        settingsLoadPath = path;
        settingsLoadIsPreset = preset;
        settingsLoadRequest = REQUEST_PENDING_ASSIGNMENT;
        settingsLoadDeadline = System.nanoTime() + 15_000_000_000L;
        long requestId = jsonPipeline.requestLoad(kind, path);
        if (settingsLoadRequest == REQUEST_PENDING_ASSIGNMENT) {
            settingsLoadRequest = requestId;
        }
    }

    /**
     * Plain save; the catalog is not applied.
     */
    private void save() {
        if (!loaded) return;
        applyAfterSave = false;
        saveSettings();
    }

    /**
     * Catalog changes cannot be applied without managed faction support, so that case stops here
     * and also cancels a pending close.
     */
    private void applyToGame() {
        if (!loaded) return;
        if (catalogDirty && !customNpcsAvailable) {
            closeAfterSave = false;
            status = tr("lorvifen.faction_editor.status.customnpcs_required");
            return;
        }
        applyAfterSave = true;
        saveSettings();
    }

    /**
     * The draft is parsed first. The file gets the normalized JSON of the parsed settings, not the
     * raw draft, and a parse error cancels any pending close or apply.
     */
    private void saveSettings() {
        syncActiveTab();
        try {
            FactionSettings validated = FactionSettings.fromJson(draft);
            startSave("faction_settings", "settings.json", GSON.toJson(validated.toJson()), false);
        } catch (RuntimeException exception) {
            closeAfterSave = false;
            applyAfterSave = false;
            status = tr("lorvifen.faction_editor.status.validation_failed", safeMessage(exception));
        }
    }

    /**
     * Same pending-id handling as requestSettingsLoad.
     */
    private void startSave(String kind, String path, String json, boolean preset) {
        saveKind = kind;
        savePath = path;
        saveIsPreset = preset;
        saveRequest = REQUEST_PENDING_ASSIGNMENT;
        status = preset
                ? tr("lorvifen.faction_editor.file.saving_preset", path)
                : tr("lorvifen.faction_editor.status.saving");
        long requestId = jsonPipeline.save(kind, path, json);
        if (saveRequest == REQUEST_PENDING_ASSIGNMENT) {
            saveRequest = requestId;
        }
    }

    /**
     * Unsaved changes open the close confirmation; otherwise the editor selector opens right away.
     */
    private void requestClose() {
        cancelFactionOrderDrag();
        syncActiveTab();
        if (dirty) {
            closeConfirmOpen = true;
            guiPickerOpen = false;
            init();
            return;
        }
        openEditorsNow();
    }

    /**
     * With catalog changes the save goes through apply, because the plain save path closes only
     * when no catalog change is pending.
     */
    private void saveAndClose() {
        closeConfirmOpen = false;
        closeAfterSave = true;
        init();
        if (catalogDirty) {
            applyToGame();
        } else {
            save();
        }
    }

    /**
     * Clears dirty and leaves without writing anything.
     */
    private void discardAndClose() {
        closeConfirmOpen = false;
        closeAfterSave = false;
        dirty = false;
        openEditorsNow();
    }

    private void openEditorsNow() {
        EditorGuiScaleGuard.openUnscaledScreen(new EditorSelectScreen(entityId, document));
    }

    /**
     * Preset lists replace settingsPresetFiles (blank names dropped, at most 1024) and refresh an
     * open file flyout. GUI lists are used only while the GUI picker is open: each file, up to
     * 1024, is loaded so its content can be checked.
     */
    @Override
    public void receiveServerJsonList(String kind, List<String> entries) {
        if ("faction_preset".equals(kind)) {
            settingsPresetFiles.clear();
            if (entries != null) {
                entries.stream()
                        .filter(entryPath -> entryPath != null && !entryPath.isBlank())
                        .limit(1024)
                        .forEach(settingsPresetFiles::add);
            }
            settingsScroll = clamp(
                    settingsScroll, 0, Math.max(0, settingsPresetFiles.size() - 1)
            );
            if (settingsLoadOpen || settingsSaveAsOpen) {
                init();
            }
            return;
        }
        if (!guiPickerOpen || !"gui".equals(kind)) return;
        factionGuiFiles.clear();
        guiScanRequests.clear();
        List<String> safeEntries = entries == null ? List.of() : entries.stream().limit(1024).toList();
        for (String path : safeEntries) {
            long request = jsonPipeline.requestLoad("gui", path);
            guiScanRequests.put(request, path);
        }
        // An empty list finishes at once; otherwise the status is set when the last scan reply
        // arrives.
        if (safeEntries.isEmpty()) {
            status = tr("lorvifen.faction_editor.runtime.none_found");
            init();
        }
    }

    /**
     * A reply is taken as the settings load only when id, kind and path all match. Any other reply
     * is checked against the outstanding GUI scans.
     */
    @Override
    public void receiveServerJsonLoadResult(
            long requestId, String kind, String path, boolean success, String json, String message
    ) {
        if (("faction_settings".equals(kind) || "faction_preset".equals(kind))
                && requestMatches(settingsLoadRequest, requestId)
                && kind.equals(settingsLoadKind) && path.equals(settingsLoadPath)) {
            settingsLoadRequest = 0L;
            if (success) {
                applySettingsJson(json, settingsLoadIsPreset, path);
            } else {
                status = tr("lorvifen.faction_editor.status.load_failed", safeMessage(message));
                init();
            }
            return;
        }
        String scannedPath = guiScanRequests.remove(requestId);
        if (scannedPath == null) return;
        // A file is offered only if it loaded and FactionOverviewFactory accepts it as a faction
        // GUI.
        if (success && FactionOverviewFactory.isFactionGui(json)) {
            factionGuiFiles.add(scannedPath);
        }
        if (guiScanRequests.isEmpty()) {
            status = factionGuiFiles.isEmpty()
                    ? tr("lorvifen.faction_editor.runtime.none_found")
                    : tr("lorvifen.faction_editor.runtime.found", factionGuiFiles.size());
            init();
        }
    }

    /**
     * Data that arrives without a request id is accepted only while a load is outstanding and kind
     * and path match; it then ends the request like a successful load result.
     */
    @Override
    public void receiveServerJsonData(String kind, String path, String json) {
        if (settingsLoadRequest == 0L || settingsLoadRequest == -1L
                || !settingsLoadKind.equals(kind)
                || !settingsLoadPath.equals(path)) {
            return;
        }
        settingsLoadRequest = 0L;
        applySettingsJson(json, settingsLoadIsPreset, path);
    }

    /**
     * Abandons a load that has not answered by its deadline; clearing the request makes a late
     * reply be ignored.
     */
    @Override
    public void tick() {
        super.tick();
        if (settingsLoadDeadline != 0L
                && settingsLoadRequest != 0L
                && settingsLoadRequest != -1L
                && System.nanoTime() >= settingsLoadDeadline) {
            settingsLoadRequest = 0L;
            settingsLoadDeadline = 0L;
            status = tr("lorvifen.faction_editor.status.load_timeout");
            init();
        }
    }

    /**
     * Handles the outcome of the outstanding save. Presets refresh the preset list. Apply with
     * catalog changes sends the catalog as a second request. Apply without them counts as applied.
     * A plain save with catalog changes still pending stays dirty. Every path that does not close
     * reloads the live file.
     */
    @Override
    public void receiveServerJsonSaveResult(
            long requestId, String kind, String path, boolean success, String message
    ) {
        if (!requestMatches(saveRequest, requestId) || !kind.equals(saveKind) || !path.equals(savePath)) {
            return;
        }
        saveRequest = 0L;
        if (success) {
            if (saveIsPreset) {
                settingsSaveAsOpen = false;
                status = tr("lorvifen.faction_editor.file.saved_preset", path);
                jsonPipeline.requestList("faction_preset");
                init();
            } else if (applyAfterSave && catalogDirty) {
                applyAfterSave = false;
                JsonObject payload = new JsonObject();
                payload.add("factions", availableFactions.deepCopy());
                status = tr("lorvifen.faction_editor.status.applying");
                factionApplyRequest = REQUEST_PENDING_ASSIGNMENT;
                long actionRequestId = LorvifenGameEditorNetwork.editorActionAcknowledged(
                        "faction", entityId, "apply_catalog", "catalog", GSON.toJson(payload)
                );
                if (factionApplyRequest == REQUEST_PENDING_ASSIGNMENT) {
                    factionApplyRequest = actionRequestId;
                }
                dirty = true;
                init();
            } else if (applyAfterSave) {
                applyAfterSave = false;
                dirty = false;
                status = tr("lorvifen.faction_editor.status.applied");
                if (closeAfterSave) {
                    closeAfterSave = false;
                    openEditorsNow();
                } else {
                    refreshingAfterApply = true;
                    requestSettingsLoad("faction_settings", "settings.json", false);
                }
            } else {
                // A plain save leaves catalog changes unapplied, so dirty stays set while they
                // exist, and the reload keeps the local catalog.
                dirty = catalogDirty;
                status = tr(catalogDirty
                        ? "lorvifen.faction_editor.status.catalog_pending"
                        : "lorvifen.faction_editor.status.saved");
                if (closeAfterSave && !catalogDirty) {
                    closeAfterSave = false;
                    openEditorsNow();
                } else {
                    preserveCatalogAfterReload = catalogDirty;
                    refreshingAfterSave = true;
                    requestSettingsLoad("faction_settings", "settings.json", false);
                }
            }
        } else {
            closeAfterSave = false;
            applyAfterSave = false;
            status = tr("lorvifen.faction_editor.status.save_failed", safeMessage(message));
        }
    }

    /**
     * Accepts only the result of the outstanding catalog apply for this entity, editor, action and
     * target. Success clears both dirty flags and either closes or reloads the live settings.
     * Failure keeps the edits and cancels a pending close.
     */
    void receiveEditorActionResult(
            long requestId,
            int resultEntityId,
            String editorId,
            String actionId,
            String targetId,
            boolean success,
            String message
    ) {
        if (!requestMatches(factionApplyRequest, requestId)
                || resultEntityId != entityId
                || !"faction".equals(editorId)
                || !"apply_catalog".equals(actionId)
                || !"catalog".equals(targetId)) {
            return;
        }
        factionApplyRequest = 0L;
        if (!success) {
            closeAfterSave = false;
            dirty = true;
            status = tr("lorvifen.faction_editor.status.apply_failed", safeMessage(message));
            init();
            return;
        }
        catalogDirty = false;
        dirty = false;
        status = tr("lorvifen.faction_editor.status.applied");
        if (closeAfterSave) {
            closeAfterSave = false;
            openEditorsNow();
        } else {
            refreshingAfterApply = true;
            requestSettingsLoad("faction_settings", "settings.json", false);
        }
    }

    /**
     * A live file replaces draft, revision and availability, and also the catalog unless a save
     * asked to keep local catalog changes. A preset is stamped with the live revision and brings
     * its own catalog, which then counts as unapplied. Anything that fails to parse only sets the
     * status.
     */
    private void applySettingsJson(String json, boolean preset, String path) {
        try {
            JsonElement parsed = JsonParser.parseString(json == null ? "" : json);
            if (parsed == null || !parsed.isJsonObject()) {
                throw new IllegalArgumentException("settings root is not an object");
            }
            JsonObject received = parsed.getAsJsonObject();
            cancelFactionOrderDrag();
            FactionSettings parsedSettings = FactionSettings.fromJson(received);
            if (!preset) {
                if (!preserveCatalogAfterReload) {
                    availableFactions = array(received, "availableFactions").deepCopy();
                    catalogDirty = false;
                }
                customNpcsAvailable = bool(received, "customNpcsAvailable", false);
                activeRevision = parsedSettings.revision();
                draft = parsedSettings.toJson();
            } else {
                draft = parsedSettings.withRevision(activeRevision).toJson();
                JsonElement managed = received.get("managedFactions");
                if (managed != null && managed.isJsonArray()) {
                    availableFactions = managed.getAsJsonArray().deepCopy();
                    catalogDirty = true;
                }
            }
            // Presets and unapplied catalog changes leave the editor dirty. The undo history
            // restarts from the loaded draft.
            loaded = true;
            dirty = preset || catalogDirty;
            undoHistory.reset(GSON.toJson(draft));
            settingsLoadOpen = false;
            status = preset
                    ? tr("lorvifen.faction_editor.file.loaded_preset", path)
                    : refreshingAfterApply
                    ? tr("lorvifen.faction_editor.status.applied")
                    : refreshingAfterSave && catalogDirty
                    ? tr("lorvifen.faction_editor.status.catalog_pending")
                    : refreshingAfterSave
                    ? tr("lorvifen.faction_editor.status.saved")
                    : tr("lorvifen.faction_editor.status.loaded");
            refreshingAfterSave = false;
            refreshingAfterApply = false;
            preserveCatalogAfterReload = false;
            init();
        } catch (RuntimeException exception) {
            status = tr("lorvifen.faction_editor.status.load_failed", safeMessage(exception));
        }
    }

    // -2 marks a request that was sent but whose id has not been returned yet.
    private static boolean requestMatches(long expected, long actual) {
        return expected == REQUEST_PENDING_ASSIGNMENT || expected == actual;
    }

    /**
     * Starts a label frame and draws the whole screen scaled.
     */
    @Override
    public void render(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        GuiComponentLabelViewport.beginFrame(this);
        renderScaled(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Mouse positions are converted into editor coordinates. Within 1 % of scale 1 the pose is
     * left untouched.
     */
    private void renderScaled(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        double scale = renderScale();
        int editorMouseX = (int) Math.round(toEditorMouse(mouseX));
        int editorMouseY = (int) Math.round(toEditorMouse(mouseY));
        if (Math.abs(scale - 1.0D) < 0.01D) {
            renderScreen(graphics, editorMouseX, editorMouseY, partialTick);
            return;
        }
        graphics.pose().pushMatrix();
        graphics.pose().scale((float) scale, (float) scale);
        renderScreen(graphics, editorMouseX, editorMouseY, partialTick);
        graphics.pose().popMatrix();
    }

    /**
     * Draws the base screen, then at most one overlay inside an EditorFlyoutUi frame. The
     * alignment flyout is checked first and close confirm last; end runs even when drawing throws.
     */
    private void renderScreen(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        renderEditorSurface(graphics, mouseX, mouseY, partialTick);
        if (guiPickerOpen || factionPickerOpen || closeConfirmOpen || settingsLoadOpen
                || settingsSaveAsOpen || textStyleRect != null || colorPickerRect != null
                || textAlignment.isOpen()) {
            EditorFlyoutUi.begin(graphics, editorWidth(), editorHeight());
            try {
                if (textAlignment.isOpen()) {
                    textAlignment.renderFlyout(
                            graphics,
                            font,
                            mouseX,
                            mouseY,
                            new EditorTextAlignmentControl.Labels(
                                    tr("lorvifen.text_alignment.title"),
                                    tr("lorvifen.text_alignment.left"),
                                    tr("lorvifen.text_alignment.center"),
                                    tr("lorvifen.text_alignment.right")
                            )
                    );
                } else if (guiPickerOpen) renderGuiPicker(graphics, mouseX, mouseY);
                else if (factionPickerOpen) renderFactionPicker(graphics, mouseX, mouseY);
                else if (settingsLoadOpen) renderSettingsLoad(graphics, mouseX, mouseY);
                else if (settingsSaveAsOpen) renderSettingsSaveAs(graphics, mouseX, mouseY);
                else if (textStyleRect != null) renderTextStyleMenu(graphics, mouseX, mouseY);
                else if (colorPickerRect != null) renderColorPicker(graphics, mouseX, mouseY);
                else renderCloseConfirm(graphics, mouseX, mouseY, partialTick);
            } finally {
                EditorFlyoutUi.end(graphics);
            }
        }
    }

    /**
     * Draws background, panels, base widgets and texts, then status and unsaved marker, then the
     * form flow and drag ghost. Each widget list is drawn only up to its overlay start, so flyout
     * widgets appear only inside the flyout. Rows are recomputed each frame so they match current
     * scroll and content.
     */
    private void renderEditorSurface(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        populateCompleteRows();
        int screenWidth = editorWidth();
        int screenHeight = editorHeight();
        FactionLayout layout = factionLayout();
        graphics.fill(0, 0, screenWidth, screenHeight, 0xee111820);
        DrmUiSkinRenderer.drawClientMainPanel(
                graphics, 12, 50, screenWidth - 24, screenHeight - 62, 0xb51f2228, 0xff3a3f4a);
        EditorTopbarLayout.drawDivider(graphics, screenWidth);
        graphics.text(
                this.font,
                "factions/settings.json",
                36,
                86,
                DrmUiTextColors.secondary(),
                DrmUiTextColors.shadowEnabled());
        drawPanel(graphics, layout.leftX(), layout.top(), layout.leftW(), layout.bottom() - layout.top());
        drawPanel(graphics, layout.mainX(), layout.top(), layout.mainW(), layout.bottom() - layout.top());
        drawPanel(graphics, layout.rightX(), layout.top(), layout.rightW(), layout.bottom() - layout.top());
        drawPanelResizeBars(graphics, layout, mouseX, mouseY);
        graphics.text(
                this.font,
                tr(activeTab.translationKey),
                layout.leftX() + 14,
                layout.top() + 14,
                0xff8db7ff,
                false);
        int baseFieldEnd = baseEnd(overlayFieldStyleStart, fieldStyles.size());
        int baseMultilineEnd = baseEnd(overlayMultilineStyleStart, multilineFieldStyles.size());
        int baseLabelEnd = baseEnd(overlayLabelStart, labels.size());
        int baseChildEnd = baseEnd(overlayChildStart, children().size());
        int baseButtonEnd = baseEnd(overlayButtonStart, styledButtons.size());
        int baseSwatchEnd = baseEnd(overlayColorSwatchStart, colorSwatchButtons.size());

        renderFieldBackdrops(graphics, 0, baseFieldEnd);
        for (int index = 0; index < baseMultilineEnd; index++) {
            MultilineFieldStyle field = multilineFieldStyles.get(index);
            boolean focused = isFocusedWidget(field.box);
            if (!DrmUiSkinRenderer.drawClientTextField(
                    graphics,
                    field.x,
                    field.y,
                    field.width,
                    field.height,
                    focused)) {
                graphics.fill(
                        field.x,
                        field.y,
                        field.x + field.width,
                        field.y + field.height,
                        focused ? 0xff101d2c : 0xff080d14);
                graphics.outline(
                        field.x,
                        field.y,
                        field.width,
                        field.height,
                        focused ? 0xff9dc5ff : 0xff5a6573);
            }
        }
        renderStateRows(graphics, mouseX, mouseY);
        renderManagedFactionRows(graphics, mouseX, mouseY);
        renderFactionRows(graphics, mouseX, mouseY);
        drawListScrollbar(
                graphics,
                stateViewport,
                stateScroll,
                listScrollbarDragging && activeTab == Tab.STATUSES);
        drawListScrollbar(
                graphics,
                managedFactionViewport,
                managedFactionScroll,
                listScrollbarDragging && activeTab == Tab.FACTION_MANAGEMENT);
        drawListScrollbar(
                graphics,
                factionViewport,
                factionScroll,
                listScrollbarDragging && activeTab == Tab.PRESENTATION);
        for (int index = 0; index < baseLabelEnd; index++) {
            TextLabel label = labels.get(index);
            boolean labelClip = fullForms.clip(graphics, label);
            EditorLabelUi.draw(
                    graphics,
                    this.font,
                    LorvifenGameEditorText.literal(label.text),
                    label.x,
                    label.y,
                    Math.max(12, label.width),
                    label.color,
                    false);
            fullForms.unclip(graphics, labelClip);
        }
        renderStatusPreview(graphics);
        renderWidgetsExceptMultiline(graphics, mouseX, mouseY, partialTick, 0, baseChildEnd);
        renderMultilineWidgets(graphics, 0, baseMultilineEnd);
        renderButtons(graphics, mouseX, mouseY, 0, baseButtonEnd, 0, baseSwatchEnd);
        boolean completeAlignmentClip = fullForms.clip(
                graphics,
                multilineFields.get("presentation.description"));
        try {
            textAlignment.renderButtons(graphics, this.font, mouseX, mouseY);
        } finally {
            fullForms.unclip(graphics, completeAlignmentClip);
        }
        if (!status.isBlank()) {
            // Status color is chosen by looking for "fail" in the lowercase text.
            int color = status.toLowerCase(Locale.ROOT).contains("fail") ? 0xffff7070 : 0xffa7ff70;
            // Width is a multiple of 6 and at least 120; at a width of 960 it is (700 / 6) * 6 =
            // 696.
            boundedLabel(
                    graphics,
                    "faction.83562",
                    status,
                    24,
                    screenHeight - 20,
                    Math.max(12, Math.max(20, (screenWidth - 260) / 6) * 6),
                    20,
                    color,
                    false);
        }
        if (dirty) {
            // The marker is right-aligned 24 px from the edge but never starts left of x 24.
            String unsaved = tr("lorvifen.faction_editor.status.unsaved");
            graphics.text(
                    this.font,
                    unsaved,
                    Math.max(24, screenWidth - 24 - this.font.width(unsaved)),
                    22,
                    0xffffc970,
                    false);
        }
        fullForms.draw(graphics);
        renderFactionOrderDragGhost(graphics, mouseX, mouseY);
    }

    private void renderFieldBackdrops(GuiGraphicsExtractor graphics) {
        renderFieldBackdrops(graphics, 0, fieldStyles.size());
    }

    /**
     * Draws backdrops for a slice of fieldStyles, clamping both ends so a stale overlay index
     * cannot overrun. Each backdrop is clipped to its box's form region. The skin renderer is
     * tried first, and a plain fill and outline are used when it draws nothing.
     */
    private void renderFieldBackdrops(GuiGraphicsExtractor graphics, int fromIndex, int toIndex) {
        int from = clamp(fromIndex, 0, fieldStyles.size());
        int to = clamp(toIndex, from, fieldStyles.size());
        for (int index = from; index < to; index++) {
            FieldStyle field = fieldStyles.get(index);
            boolean formClip = fullForms.clip(graphics, field.box);
            try {
                boolean focused = isFocusedWidget(field.box);
                if (!DrmUiSkinRenderer.drawClientTextField(
                        graphics,
                        field.x,
                        field.y,
                        field.width,
                        field.height,
                        focused)) {
                    graphics.fill(
                            field.x,
                            field.y,
                            field.x + field.width,
                            field.y + field.height,
                            focused ? 0xff162538 : 0xff141b25);
                    graphics.fill(
                            field.x + 1,
                            field.y + 1,
                            field.x + field.width - 1,
                            field.y + 4,
                            focused ? 0x553a7bff : 0x221f5c9a);
                    graphics.outline(
                            field.x,
                            field.y,
                            field.width,
                            field.height,
                            focused ? 0xff9dc5ff : 0xff5a6573);
                }
            } finally {
                fullForms.unclip(graphics, formClip);
            }
        }
    }

    /**
     * Draws the custom-state cards inside the list viewport. Rows whose index no longer exists in
     * the profile are skipped. Each card uses the state's color as its accent, or a fallback when
     * that does not parse.
     */
    private void renderStateRows(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        boolean ownerClip = fullForms.clip(graphics, "states");
        try {
            if (stateViewport == null) {
                return;
            }
            GuiPoseScissor.push(graphics, stateViewport.x(), stateViewport.y(), stateViewport.width(), stateViewport.height());
            try {
                JsonArray states = array(activeStateProfile(), "states");
                for (HitRow row : stateRows) {
                    if (row.index < 0 || row.index >= states.size()) {
                        continue;
                    }
                    JsonObject state = states.get(row.index).getAsJsonObject();
                    boolean selected = row.index == selectedState;
                    boolean hovered = row.contains(mouseX, mouseY);
                    drawEditorListCard(
                            graphics,
                            row,
                            selected,
                            hovered,
                            parseColor(string(state, "color", "#607D9F"), 0xff607d9f));
                    String text = string(state, "name", "State") + "  [" + integer(state, "minPoints", 0) + "]";
                    drawCompleteCaption(graphics, text, row.x + 6, row.y + 6, row.width - 14, 0xfff1f5f9);
                }
            } finally {
                graphics.disableScissor();
            }
        } finally {
            fullForms.unclip(graphics, ownerClip);
        }
    }

    /**
     * Draws the faction cards. The dragged faction is shown selected with a green accent, hidden
     * factions have grey text, and during a moved drag an insertion marker shows the drop row.
     */
    private void renderFactionRows(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        boolean ownerClip = fullForms.clip(graphics, "factions");
        try {
            if (factionViewport == null) {
                return;
            }
            GuiPoseScissor.push(graphics, factionViewport.x(), factionViewport.y(), factionViewport.width(), factionViewport.height());
            try {
                List<FactionCatalog> catalog = factionCatalog();
                for (HitRow row : factionRows) {
                    if (row.index < 0 || row.index >= catalog.size()) {
                        continue;
                    }
                    FactionCatalog faction = catalog.get(row.index);
                    boolean dragged = factionOrderDragging && faction.id == draggedFactionId;
                    boolean selected = row.index == selectedFaction;
                    boolean hovered = row.contains(mouseX, mouseY);
                    drawEditorListCard(
                            graphics,
                            row,
                            selected || dragged,
                            hovered,
                            dragged ? 0xffa7ff70 : parseColor(faction.color, 0xff607d9f));
                    graphics.text(this.font, "::", row.x + 6, row.y + 8, dragged ? 0xffa7ff70 : 0xff8db7ff, false);
                    drawCompleteCaption(
                            graphics,
                            faction.name + "  [" + faction.id + "]",
                            row.x + 22,
                            row.y + 6,
                            row.width - 30,
                            faction.hidden ? 0xff8a929e : 0xfff1f5f9);
                }
                if (factionOrderDragging && factionOrderDragMoved && factionViewport != null && factionOrderDropIndex >= 0) {
                    int visibleIndex = factionOrderDropIndex;
                    if (visibleIndex >= 0 && visibleIndex < factionCatalog().size()) {
                        LabelFlowLayout.Rows rows = fullRowMetrics.get("factions");
                        // The marker uses the drop row's top from the row metrics, less the pixel
                        // scroll.
                        int markerY = factionViewport.y() + (rows == null ? 0 : rows.top(visibleIndex)) - factionScroll;
                        EditorListDragUi.drawInsertionMarker(
                                graphics,
                                factionViewport.x(),
                                markerY + 1,
                                factionViewport.width() - 9);
                    }
                }
            } finally {
                graphics.disableScissor();
            }
        } finally {
            fullForms.unclip(graphics, ownerClip);
        }
    }

    /**
     * Draws the managed faction cards. New factions show a badge instead of #id, and the accent
     * uses the stored color with full alpha.
     */
    private void renderManagedFactionRows(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        boolean ownerClip = fullForms.clip(graphics, "managed");
        try {
            if (managedFactionViewport == null) {
                return;
            }
            GuiPoseScissor.push(graphics, managedFactionViewport.x(), managedFactionViewport.y(), managedFactionViewport.width(), managedFactionViewport.height());
            try {
                List<Integer> indexes = visibleManagedFactionIndexes();
                for (HitRow row : managedFactionRows) {
                    if (row.index < 0 || row.index >= indexes.size()) {
                        continue;
                    }
                    JsonElement element = availableFactions.get(indexes.get(row.index));
                    if (element == null || !element.isJsonObject()) {
                        continue;
                    }
                    JsonObject faction = element.getAsJsonObject();
                    boolean selected = row.index == selectedManagedFaction;
                    boolean hovered = row.contains(mouseX, mouseY);
                    drawEditorListCard(
                            graphics,
                            row,
                            selected,
                            hovered,
                            0xff000000 | managedFactionColorValue(faction));
                    int id = integer(faction, "id", -1);
                    String suffix = id < 0 ? tr("lorvifen.faction_editor.manage.new_badge") : "#" + id;
                    String text = string(faction, "name", "Faction") + "  [" + suffix + "]";
                    drawCompleteCaption(
                            graphics,
                            text,
                            row.x + 6,
                            row.y + 6,
                            row.width - 14,
                            bool(faction, "hidden", false) ? 0xff8a929e : 0xfff1f5f9);
                }
            } finally {
                graphics.disableScissor();
            }
        } finally {
            fullForms.unclip(graphics, ownerClip);
        }
    }

    /**
     * Resolves the state that the sample points would reach, using the draft and the scoped
     * faction's thresholds, and draws it as a card above the bottom of the right panel.
     */
    private void renderStatusPreview(GuiGraphicsExtractor graphics) {
        if (activeTab != Tab.STATUSES || !loaded) {
            return;
        }
        // A sample that does not parse uses 850 points.
        int points = parseInt(value("samplePoints"), 850);
        try {
            FactionSettings settings = FactionSettings.fromJson(draft);
            int factionId = factionStateScope && selectedStateFactionId >= 0
                    ? selectedStateFactionId
                    : -1;
            CustomNpcFactionAdapter.FactionDefinition sample = previewFaction(factionId);
            FactionStateResolver.Result result = FactionStateResolver.resolve(settings, sample, points);
            FactionLayout layout = factionLayout();
            int x = layout.rightX() + 12;
            int width = layout.rightW() - 24;
            int y = statusPreviewY(layout);
            int accent = parseColor(result.color(), 0xff607d9f);
            if (!DrmUiSkinRenderer.drawClientListCard(
                    graphics,
                    x,
                    y,
                    width,
                    38,
                    false,
                    false)) {
                graphics.fill(x, y, x + width, y + 38, 0xff18212b);
                graphics.outline(x, y, width, 38, accent);
            } else {
                graphics.fill(x, y + 4, x + 2, y + 34, accent);
            }
            // With no next threshold the text says the top state is reached; otherwise it shows
            // the points still needed.
            String next = result.nextMinPoints() == null
                    ? tr("lorvifen.faction_editor.statuses.top_state")
                    : tr("lorvifen.faction_editor.statuses.next_in", result.pointsToNext());
            GuiComponentLabelViewport.drawParagraphs(
                    graphics,
                    this.font,
                    "faction.status.preview",
                    List.of(
                            LorvifenGameEditorText.color(
                                    LorvifenGameEditorText.literal(
                                            result.name() + "  (" + points + ")"),
                                    parseColor(result.color(), DrmUiTextColors.primary())),
                            LorvifenGameEditorText.color(
                                    LorvifenGameEditorText.literal(next),
                                    DrmUiTextColors.secondary())),
                    x + 8,
                    y + 6,
                    width - 16,
                    26,
                    DrmUiTextColors.primary(),
                    1.0F,
                    false,
                    null);
        } catch (RuntimeException ignored) {
            // The preview is skipped when the draft cannot be resolved.
        }
    }

    /**
     * Skinned cards get a 2 px accent bar on the left. Without a skin the card is a plain fill,
     * darker or lighter by state, outlined in the accent.
     */
    private void drawEditorListCard(
            GuiGraphicsExtractor graphics,
            HitRow row,
            boolean selected,
            boolean hovered,
            int accent) {
        if (!DrmUiSkinRenderer.drawClientListCard(
                graphics,
                row.x,
                row.y,
                row.width,
                row.height,
                selected,
                hovered)) {
            int fill = selected ? 0xff4a4f57 : hovered ? 0xff2b3b50 : 0xff18212b;
            graphics.fill(row.x, row.y, row.x + row.width, row.y + row.height, fill);
            graphics.outline(row.x, row.y, row.width, row.height, accent);
            return;
        }
        graphics.fill(row.x, row.y + 4, row.x + 2, row.y + row.height - 4, accent);
    }

    /**
     * Rows are laid out again each frame from the filtered files with a 14 px inset, and the
     * clamped scroll is kept. Rows are drawn clipped to the list area, followed by the scrollbar
     * and the flyout widgets.
     */
    private void renderGuiPicker(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        EditorFlyoutUi.LoadLayout layout = EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight());
        EditorFlyoutUi.drawPanel(graphics, layout.x(), layout.y(), layout.width(), layout.height());
        graphics.text(
                this.font,
                tr("lorvifen.faction_editor.runtime.picker_title"),
                layout.titleX(),
                layout.titleY(),
                0xffa7ff70,
                false);
        graphics.text(
                this.font,
                tr("lorvifen.faction_editor.runtime.picker_filter"),
                layout.extensionX(),
                layout.extensionY() + 6,
                DrmUiTextColors.secondary(),
                DrmUiTextColors.shadowEnabled());
        List<String> files = filteredGuiFiles();
        // completeRows returns a viewport whose total and visible are in pixels, so maxScroll and
        // wheel steps are pixel values.
        guiViewport = completeRows(
                "guiViewport",
                new ListViewport(
                        layout.listX(),
                        layout.listY(),
                        layout.listWidth(),
                        layout.listHeight(),
                        0,
                        layout.listHeight()),
                guiRows,
                files,
                guiScroll,
                14);
        guiScroll = fullRowOffsets.getOrDefault("guiViewport", 0);
        GuiPoseScissor.push(graphics, layout.listX(), layout.listY(), layout.listWidth(), layout.listHeight());
        try {
            for (HitRow hit : guiRows) {
                int index = hit.index;
                String file = files.get(index);
                drawFlyoutListRow(graphics, hit, file.equals(selectedGui), hit.contains(mouseX, mouseY));
                drawCompleteCaption(graphics, file, hit.x + 6, hit.y + 6, hit.width - 14, 0xfff1f5f9);
            }
        } finally {
            graphics.disableScissor();
        }
        drawListScrollbar(graphics, guiViewport, guiScroll, guiScrollbarDragging);
        renderOverlayControls(graphics, mouseX, mouseY, 0.0F);
    }

    /**
     * The title and help depend on the purpose. Each row has a 12 px tick box marked x when
     * selected, bordered in the faction color. Placeholder entries for missing factions are drawn
     * grey.
     */
    private void renderFactionPicker(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        EditorFlyoutUi.LoadLayout layout = EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight());
        EditorFlyoutUi.drawPanel(graphics, layout.x(), layout.y(), layout.width(), layout.height());
        String titleKey = factionPickerPurpose == PickerPurpose.HOSTILE
                ? "lorvifen.faction_editor.faction_picker.hostile_title"
                : "lorvifen.faction_editor.faction_picker.scope_title";
        String helpKey = factionPickerPurpose == PickerPurpose.HOSTILE
                ? "lorvifen.faction_editor.faction_picker.hostile_help"
                : "lorvifen.faction_editor.faction_picker.scope_help";
        graphics.text(font, tr(titleKey), layout.titleX(), layout.titleY(), 0xFFA7FF70, false);
        graphics.text(font, tr(helpKey), layout.extensionX(), layout.extensionY() + 6, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
        var entries = filteredFactionPickerEntries();
        factionPickerViewport = completeRows("factionPickerViewport", new ListViewport(layout.listX(), layout.listY(), layout.listWidth(), layout.listHeight(), 0, layout.listHeight()), factionPickerRows, entries.stream().map(entry -> entry.name + "  [#" + entry.id + "]").toList(), factionPickerScroll, 30);
        factionPickerScroll = fullRowOffsets.getOrDefault("factionPickerViewport", 0);
        GuiPoseScissor.push(graphics, layout.listX(), layout.listY(), layout.listWidth(), layout.listHeight()); try {
        for (HitRow hit : factionPickerRows) {
            int index = hit.index; FactionCatalog entry = entries.get(index); boolean checked = factionPickerSelection.contains(entry.id); boolean hovered = hit.contains(mouseX, mouseY);
            drawEditorListCard(graphics, hit, checked, hovered, parseColor(entry.color, 0xFF6E747D));
            graphics.fill(hit.x + 4, hit.y + 5, hit.x + 16, hit.y + 17, checked ? 0xFF4A4F57 : 0xFF141B25);
            graphics.outline(hit.x + 4, hit.y + 5, 12, 12, parseColor(entry.color, 0xFF6E747D));
            if (checked) graphics.text(font, "x", hit.x + 7, hit.y + 7, 0xFFF1F5F9, false);
            String label = entry.name + "  [#" + entry.id + "]";
            drawCompleteCaption(graphics, label, hit.x + 22, hit.y + 6, hit.width - 30, entry.hidden ? 0xFF8A929E : 0xFFF1F5F9);
        }
        } finally { graphics.disableScissor(); }
        drawListScrollbar(graphics, factionPickerViewport, factionPickerScroll, factionPickerScrollbarDragging);
        renderOverlayControls(graphics, mouseX, mouseY, 0);
    }

    /**
     * Lists the live entry and the presets, highlighting selectedSettingsEntry.
     */
    private void renderSettingsLoad(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        EditorFlyoutUi.LoadLayout layout = EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight());
        EditorFlyoutUi.drawPanel(graphics, layout.x(), layout.y(), layout.width(), layout.height());
        graphics.text(font, tr("lorvifen.faction_editor.file.load_title"), layout.titleX(), layout.titleY(), 0xFFA7FF70, false);
        graphics.text(font, tr("lorvifen.faction_editor.file.load_help"), layout.extensionX(), layout.extensionY() + 6, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
        var entries = filteredSettingsEntries();
        settingsViewport = completeRows("settingsViewport", new ListViewport(layout.listX(), layout.listY(), layout.listWidth(), layout.listHeight(), 0, layout.listHeight()), settingsRows, entries.stream().map(this::settingsEntryLabel).toList(), settingsScroll, 14);

        settingsScroll = fullRowOffsets.getOrDefault("settingsViewport", 0);
        GuiPoseScissor.push(graphics, layout.listX(), layout.listY(), layout.listWidth(), layout.listHeight()); try {
        for (HitRow hit : settingsRows) {
            int index = hit.index; String entry = entries.get(index); drawFlyoutListRow(graphics, hit, entry.equals(selectedSettingsEntry), hit.contains(mouseX, mouseY)); String label = settingsEntryLabel(entry);
            drawCompleteCaption(graphics, label, hit.x + 6, hit.y + 6, hit.width - 14, 0xFFF1F5F9);
        }
        } finally { graphics.disableScissor(); }
        drawListScrollbar(graphics, settingsViewport, settingsScroll, settingsScrollbarDragging);
        renderOverlayControls(graphics, mouseX, mouseY, 0);
    }

    /**
     * Flyout rows use the JSON viewer's row style.
     */
    private static void drawFlyoutListRow(GuiGraphicsExtractor graphics, HitRow row, boolean selected, boolean hovered) {
        EditorJsonViewer.drawRow(graphics, new EditorJsonViewer.RowRect(row.x, row.y, row.width, row.height), selected, hovered);
    }

    /**
     * Shows the path the typed name would be saved under; an unusable name shows a placeholder.
     */
    private void renderSettingsSaveAs(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        EditorFlyoutUi.SaveAsLayout layout = EditorFlyoutUi.jsonSaveAsLayout(editorWidth(), editorHeight());
        EditorFlyoutUi.drawPanel(graphics, layout.x(), layout.y(), layout.width(), layout.height());
        graphics.text(font, tr("lorvifen.faction_editor.file.save_as_title"), layout.titleX(), layout.titleY(), 0xFFA7FF70, false);
        graphics.text(font, tr("lorvifen.faction_editor.file.name"), layout.nameLabelX(), layout.nameLabelY(), DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        graphics.text(font, tr("lorvifen.faction_editor.file.path"), layout.pathLabelX(), layout.pathLabelY(), DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        String file = sanitizePresetFile(settingsSaveAsName);
        String path = "factions/presets/" + (file.isBlank() ? "<name>.json" : file);
        // Width is a multiple of 6 and at least 48; height is a fifth of the flyout and at least
        // 18.
        boundedLabel(graphics, "faction.99512", path, layout.pathX(), layout.pathY(), Math.max(12, Math.max(8, layout.pathWidth() / 6) * 6), Math.max(18, layout.height() / 5), DrmUiTextColors.secondary(), false);
        renderOverlayControls(graphics, mouseX, mouseY, 0);
    }

    /**
     * A right click inside the Presentation description opens the style modal for its selection.
     * Without a selection only a hint is set, and the click still counts as handled. A reversed
     * selection is normalized and clamped to the text. The modal is centered, at most 520 px wide
     * and 276 tall.
     */
    private boolean openDescriptionTextStyleMenu(double mouseX, double mouseY) {
        if (activeTab != Tab.PRESENTATION) return false;
        MultiLineEditBox box = multilineFields.get("presentation.description");
        if (box == null || !inside(mouseX, mouseY, box.getX(), box.getY(), box.getWidth(), box.getHeight())) return false;
        MultilineTextField textField = multilineTextField(box);
        if (textField == null || !multilineTextHasSelection(textField)) { status = tr("lorvifen.faction_editor.text.select_first"); return true; }
        var selection = multilineTextSelection(textField);
        int start = Math.min(stringViewBegin(selection), stringViewEnd(selection));
        int end = Math.max(stringViewBegin(selection), stringViewEnd(selection));
        String text = multilineTextValue(textField); start = clamp(start, 0, text.length()); end = clamp(end, start, text.length());
        if (end <= start) { status = tr("lorvifen.faction_editor.text.select_first"); return true; }
        textStyleStart = start; textStyleEnd = end; initTextStyleDraft();
        int width = Math.min(520, editorWidth() - 40);
        int height = 276;
        textStyleRect = new ModalRect((editorWidth() - width) / 2, (editorHeight() - height) / 2, width, height); completeStyleReady = false;
        return true;
    }

    /**
     * Starts from light grey and no flags. The styles come from the draft for the current text
     * length. Style ranges are half-open: a style over 5..10 does not touch a selection starting
     * at 10.
     */
    private void initTextStyleDraft() {
        textStyleR = 0xE0; textStyleG = 0xE0; textStyleB = 0xE0; textStyleBold = false; textStyleItalic = false; textStyleUnderline = false; textStyleStrike = false; textStyleClearPending = false;
        var styles = descriptionStyles(value("presentation.description").length());
        FactionSettings.TextStyle selected = null;
        // The last style overlapping the selection wins.
        for (FactionSettings.TextStyle style : styles) if (style.start() < textStyleEnd && style.end() > textStyleStart) selected = style;
        if (selected == null) return;
        int color = parseColor(selected.color(), 0xFFE0E0E0);
        // Splits the ARGB value into its channels; alpha is dropped.
        textStyleR = (color >> 16) & 0xFF; textStyleG = (color >> 8) & 0xFF; textStyleB = color & 0xFF;
        textStyleBold = selected.bold(); textStyleItalic = selected.italic(); textStyleUnderline = selected.underline(); textStyleStrike = selected.strikethrough();
    }

    /**
     * styleLabels gets the first chance, for its own scrolling. A click outside the modal or with
     * another button closes it. Palette clicks recolor. Every click is consumed while the modal is
     * open.
     */
    private boolean handleTextStyleMenuClick(double mouseX, double mouseY, int button) {
        if (textStyleRect == null) return false;
        if (styleLabels.click(mouseX, mouseY, button)) return true;
        if (!textStyleRect.contains(mouseX, mouseY)) { closeTextStyleMenu(); return true; }
        if (button != 0) { closeTextStyleMenu(); return true; }
        if (styleLabels.allows("palette", mouseX, mouseY) && updateTextStylePalette(mouseX, mouseY)) return true;
        // Action indexes follow the labels in renderTextStyleMenu: 0–3 toggle bold, italic,
        // underline and strike and cancel a pending clear, 4 applies or clears, 5 arms the clear,
        // 6 closes.
        if (styleLabels.allows("action:0", mouseX, mouseY) && textStyleBoldRect.contains(mouseX, mouseY)) { textStyleBold = !textStyleBold; textStyleClearPending = false; }
        else if (styleLabels.allows("action:1", mouseX, mouseY) && textStyleItalicRect.contains(mouseX, mouseY)) { textStyleItalic = !textStyleItalic; textStyleClearPending = false; }
        else if (styleLabels.allows("action:2", mouseX, mouseY) && textStyleUnderlineRect.contains(mouseX, mouseY)) { textStyleUnderline = !textStyleUnderline; textStyleClearPending = false; }
        else if (styleLabels.allows("action:3", mouseX, mouseY) && textStyleStrikeRect.contains(mouseX, mouseY)) { textStyleStrike = !textStyleStrike; textStyleClearPending = false; }
        else if (styleLabels.allows("action:4", mouseX, mouseY) && textStyleApplyRect.contains(mouseX, mouseY)) applyTextStyleToSelection(textStyleClearPending);
        else if (styleLabels.allows("action:5", mouseX, mouseY) && textStyleClearRect.contains(mouseX, mouseY)) textStyleClearPending = true;
        else if (styleLabels.allows("action:6", mouseX, mouseY) && textStyleCloseRect.contains(mouseX, mouseY) || !textStyleRect.contains(mouseX, mouseY)) closeTextStyleMenu();
        return true;
    }

    /**
     * Maps the click into the palette's own coordinates and takes the color there; a manual pick
     * cancels a pending clear.
     */
    private boolean updateTextStylePalette(double mouseX, double mouseY) {
        if (textStylePaletteRect == null || !textStylePaletteRect.contains(mouseX, mouseY)) return false;
        int rgb = textStyleColorFromPalette((int) Math.round(mouseX) - textStylePaletteRect.x(), (int) Math.round(mouseY) - textStylePaletteRect.y(), textStylePaletteRect.width(), textStylePaletteRect.height());
        textStyleR = (rgb >> 16) & 0xFF; textStyleG = (rgb >> 8) & 0xFF; textStyleB = rgb & 0xFF; textStyleClearPending = false;
        return true;
    }

    /**
     * Replaces styles in the saved range, or only removes them when clearing, records an undo step
     * and closes. With no faction or an empty range it just closes.
     */
    private void applyTextStyleToSelection(boolean clearOnly) {
        FactionCatalog selected = selectedCatalog(factionCatalog());
        if (selected == null || textStyleEnd <= textStyleStart) { closeTextStyleMenu(); return; }
        JsonObject entry = presentation(selected.id);
        FactionSettings.TextStyle replacement = clearOnly ? null : new FactionSettings.TextStyle(textStyleStart, textStyleEnd, textStyleHexColor(), textStyleBold, textStyleItalic, textStyleUnderline, textStyleStrike);
        entry.add("descriptionStyles", FactionTextStyleSupport.replaceSelection(array(entry, "descriptionStyles"), textStyleStart, textStyleEnd, replacement));
        dirty = true; undoHistory.record(GSON.toJson(draft), "description-style"); status = tr(clearOnly ? "lorvifen.faction_editor.text.style_cleared" : "lorvifen.faction_editor.text.style_applied"); closeTextStyleMenu();
    }

    /**
     * Nulls every rect so the modal counts as closed and stale click areas are gone.
     */
    private void closeTextStyleMenu() {
        textStyleRect = null; completeStyleReady = false; textStylePaletteRect = null; textStyleBoldRect = null; textStyleItalicRect = null; textStyleUnderlineRect = null; textStyleStrikeRect = null; textStyleApplyRect = null; textStyleClearRect = null; textStyleCloseRect = null;
    }

    /**
     * Sets the modal region once per opening, then draws through styleLabels. The palette and
     * button rects are recorded from the positions styleLabels hands to each content callback,
     * which is what the click handler tests. The pose push keeps the modal on its own layer.
     */
    private void renderTextStyleMenu(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        if (textStyleRect == null) return;
        int x = textStyleRect.x(), y = textStyleRect.y(), w = textStyleRect.width();
        if (!completeStyleReady) { styleLabels.reset("faction.style"); styleLabels.region(x + 8, y + 8, w - 16, textStyleRect.height() - 16); completeStyleReady = true; }
        styleLabels.beginFrame(); graphics.pose().pushMatrix(); graphics.nextStratum(); try {
        EditorFlyoutUi.drawInnerPanel(graphics, x, y, w, textStyleRect.height());
        styleLabels.text("title", font, tr("lorvifen.faction_editor.text.palette"), x + 16, y + 14, w - 32, 0xFFA7FF70, false, false);
        styleLabels.text("target", font, tr("lorvifen.faction_editor.text.target"), x + 16, y + 32, w - 32, DrmUiTextColors.secondary(), false, false);
        styleLabels.text("rgb", font, "R " + textStyleR + "   G " + textStyleG + "   B " + textStyleB, x + 16, y + 52, w - 32, DrmUiTextColors.primary(), false, false);
        styleLabels.content("swatch", x+16,y+72,w-32,26,r->{int color=0xFF000000|(textStyleR<<16)|(textStyleG<<8)|textStyleB; graphics.fill(r.x(),r.y(),r.x()+r.width(),r.y()+r.height(),color); EditorLabelUi.drawControl(graphics,font,LorvifenGameEditorText.literal(textStyleHexColor()),r.x(),r.y(),r.width(),r.height(),4,true,textStyleReadableColor(),false);});
        styleLabels.content("palette",x+16,y+108,w-32,122,r->{textStylePaletteRect=new ModalRect(r.x(),r.y(),r.width(),r.height());drawTextStylePalette(graphics);});
        List<String> labels=List.of("B","I","U","S",tr("lorvifen.faction_editor.text.apply"),tr("lorvifen.faction_editor.text.clear"),tr("lorvifen.faction_editor.text.close"));
        // Buttons flow left to right at 36 px spacing and wrap within the modal width.
        LabelFlowLayout.Flow flow=LabelFlowLayout.actions(labels,x+16,y+242,w-32,6,36,w-32,font::width);
        for(LabelFlowLayout.Cell cell:flow.cells()){int i=cell.index();styleLabels.content("action:"+i,cell.x(),cell.y(),cell.width(),cell.height(),r->{ModalRect rect=new ModalRect(r.x(),r.y(),r.width(),r.height());switch(i){case 0->textStyleBoldRect=rect;case 1->textStyleItalicRect=rect;case 2->textStyleUnderlineRect=rect;case 3->textStyleStrikeRect=rect;case 4->textStyleApplyRect=rect;case 5->textStyleClearRect=rect;default->textStyleCloseRect=rect;}boolean selected=i==0?textStyleBold:i==1?textStyleItalic:i==2?textStyleUnderline:i==3?textStyleStrike:i==5&&textStyleClearPending;drawTextStyleButton(graphics,rect,labels.get(i),selected,mouseX,mouseY);});}
        styleLabels.text("guide",font,tr(textStyleClearPending?"lorvifen.faction_editor.text.clear_pending":"lorvifen.faction_editor.text.apply_help"),x+16,flow.bottom()+12,w-32,DrmUiTextColors.secondary(),false,false); styleLabels.draw(graphics,font);
        } finally { graphics.pose().popMatrix(); }
    }

    /**
     * Fills the recorded palette rect with the shared RGB palette.
     */
    private void drawTextStylePalette(GuiGraphicsExtractor graphics) {
        EditorRgbPalette.draw(graphics, textStylePaletteRect.x(), textStylePaletteRect.y(), textStylePaletteRect.width(), textStylePaletteRect.height());
    }

    /**
     * Shared button look for the style and color modals; hover or an active toggle gives the
     * highlighted skin.
     */
    private void drawTextStyleButton(GuiGraphicsExtractor graphics, ModalRect rect, String label, boolean active, int mouseX, int mouseY) {
        boolean hovered = rect.contains(mouseX, mouseY);
        int fill = hovered ? 0xFF2E4A70 : active ? 0xFF345A32 : 0xFF20252D;
        DrmUiSkinRenderer.drawClientControl(graphics, rect.x(), rect.y(), rect.width(), rect.height(), true, hovered || active);
        EditorLabelUi.drawControl(graphics, font, LorvifenGameEditorText.literal(label),
                rect.x(), rect.y(), rect.width(), rect.height(), 3, true, 0xFFFFFFFF, false);
    }

    /**
     * "#RRGGBB" in upper case; R, G, B of 224 give "#E0E0E0".
     */
    private String textStyleHexColor() {
        return String.format(Locale.ROOT, "#%02X%02X%02X", textStyleR, textStyleG, textStyleB);
    }

    /**
     * Weighted luminance of the working color; at 150 or more the label uses dark text, so the
     * default 224 grey gets dark text.
     */
    private int textStyleReadableColor() {
        double luminance = 0.2126 * textStyleR + 0.7152 * textStyleG + 0.0722 * textStyleB;
        return luminance >= 150 ? 0xFF111820 : 0xFFFFFFFF;
    }

    /**
     * Delegates to the shared palette so the color under the pointer matches what is drawn.
     */
    private static int textStyleColorFromPalette(int x, int y, int width, int height) {
        return EditorRgbPalette.colorAt(x, y, width, height);
    }

    /**
     * Opens a centered picker (at most 500 by 250) for a fields key, starting from that box's
     * color, or white if it does not parse.
     */
    private void openColorPicker(String field, String currentColor) {
        colorPickerField = field == null ? "" : field;
        colorPickerRgb = parseColorValue(currentColor, 0xFFFFFF);
        int width = Math.min(500, editorWidth() - 40);
        int height = 250;
        colorPickerRect = new ModalRect((editorWidth() - width) / 2, (editorHeight() - height) / 2, width, height);
        layoutColorPickerRects();
    }

    /**
     * Palette below the header; apply and close are 62 by 22, right-aligned with 8 px between them
     * and 38 px above the bottom.
     */
    private void layoutColorPickerRects() {
        if (this.colorPickerRect == null) return;
        final int modalX = this.colorPickerRect.x();
        final int modalY = this.colorPickerRect.y();
        final int modalWidth = this.colorPickerRect.width();
        this.colorPickerPaletteRect = new ModalRect(modalX + 16, modalY + 72, modalWidth - 32, 116);
        this.colorPickerApplyRect = new ModalRect(modalX + modalWidth - 148, modalY + this.colorPickerRect.height() - 38, 62, 22);
        this.colorPickerCloseRect = new ModalRect(modalX + modalWidth - 78, modalY + this.colorPickerRect.height() - 38, 62, 22);
    }

    /**
     * Any button other than left closes. A palette hit recolors, apply writes to the box, and
     * close or a click outside closes. Every click is consumed.
     */
    private boolean handleColorPickerClick(double mouseX, double mouseY, int button) {
        if (this.colorPickerRect == null) return false;
        if (button != 0) {
            closeColorPicker();
            return true;
        }
        if (updateColorPicker(mouseX, mouseY)) return true;
        if (this.colorPickerApplyRect != null && this.colorPickerApplyRect.contains(mouseX, mouseY)) {
            applyColorPicker();
        } else if ((this.colorPickerCloseRect != null && this.colorPickerCloseRect.contains(mouseX, mouseY)) || !this.colorPickerRect.contains(mouseX, mouseY)) {
            closeColorPicker();
        }
        return true;
    }

    /**
     * Used both for clicks and drags, so dragging across the palette updates live.
     */
    private boolean updateColorPicker(double mouseX, double mouseY) {
        if (this.colorPickerPaletteRect != null && this.colorPickerPaletteRect.contains(mouseX, mouseY)) {
            this.colorPickerRgb = EditorRgbPalette.colorAt((int) Math.round(mouseX) - this.colorPickerPaletteRect.x(),
                    (int) Math.round(mouseY) - this.colorPickerPaletteRect.y(),
                    this.colorPickerPaletteRect.width(), this.colorPickerPaletteRect.height());
            return true;
        }
        return false;
    }

    /**
     * Writes the hex into the target box and syncs, so the draft takes the color the same way
     * typed text would. Management colors also mark the catalog dirty. If the box no longer
     * exists, nothing is written.
     */
    private void applyColorPicker() {
        final EditBox target = this.fields.get(this.colorPickerField);
        if (target != null) {
            setBoxValue(target, EditorRgbPalette.hex(this.colorPickerRgb));
            syncActiveTab();
            this.dirty = true;
            if (this.colorPickerField.startsWith("manage.")) this.catalogDirty = true;
            this.undoHistory.record(GSON.toJson(this.draft), "color-picker");
        }
        closeColorPicker();
    }

    private void closeColorPicker() {
        this.colorPickerRect = null;
        this.colorPickerPaletteRect = null;
        this.colorPickerApplyRect = null;
        this.colorPickerCloseRect = null;
        this.colorPickerField = "";
    }

    /**
     * Lays out again before drawing so the rects match the current modal bounds. The preview
     * swatch shows the hex in a readable contrast color.
     */
    private void renderColorPicker(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        if (this.colorPickerRect == null) return;
        layoutColorPickerRects();
        final int modalX = this.colorPickerRect.x();
        final int modalY = this.colorPickerRect.y();
        final int width = this.colorPickerRect.width();
        EditorFlyoutUi.drawPanel(graphics, modalX, modalY, width, this.colorPickerRect.height());
        graphics.text(this.font, tr("lorvifen.faction_editor.color_picker.title"), modalX + 16, modalY + 14, 0xffa7ff70, false);
        graphics.text(this.font, tr("lorvifen.faction_editor.color_picker.target"), modalX + 16, modalY + 34, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
        final int previewX = modalX + width - 140;
        graphics.fill(previewX, modalY + 28, modalX + width - 16, modalY + 62, 0xff000000 | this.colorPickerRgb);
        graphics.outline(previewX, modalY + 28, width - 16 - previewX, 34, 0xff9dc5ff);
        graphics.text(this.font, EditorRgbPalette.hex(this.colorPickerRgb), previewX + 8, modalY + 40,
                DrmTextColor.legacy(EditorRgbPalette.readableTextColor(this.colorPickerRgb)), false);
        EditorRgbPalette.draw(graphics, this.colorPickerPaletteRect.x(), this.colorPickerPaletteRect.y(),
                this.colorPickerPaletteRect.width(), this.colorPickerPaletteRect.height());

        drawTextStyleButton(graphics, this.colorPickerApplyRect, tr("lorvifen.faction_editor.text.apply"), false, mouseX, mouseY);
        drawTextStyleButton(graphics, this.colorPickerCloseRect, tr("lorvifen.faction_editor.text.close"), false, mouseX, mouseY);
    }

    /**
     * Modal panel with the unsaved heading and the editor title; its buttons are the overlay
     * widgets.
     */
    private void renderCloseConfirm(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        final ModalRect modal = closeConfirmRect();
        EditorFlyoutUi.drawPanel(graphics, modal.x, modal.y, modal.width, modal.height);
        graphics.text(this.font, tr("lorvifen.faction_editor.status.unsaved"), modal.x + 18, modal.y + 18, 0xffa7ff70, false);
        boundedLabel(graphics, "faction.115520",
                tr("screen.lorvifen.faction_editor.title"), modal.x + 18, modal.y + 48,
                Math.max(12, 324), 24, DrmUiTextColors.primary(), false);
        // 層モーダルは表紙 child を再度描画しない
        renderOverlayControls(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Draws only the overlay part of each list, from its recorded start to its end, in the same
     * layer order as the base.
     */
    private void renderOverlayControls(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        final int fieldStart = baseEnd(this.overlayFieldStyleStart, this.fieldStyles.size());
        final int multilineStart = baseEnd(this.overlayMultilineStyleStart, this.multilineFieldStyles.size());
        final int childStart = baseEnd(this.overlayChildStart, children().size());
        final int buttonStart = baseEnd(this.overlayButtonStart, this.styledButtons.size());
        final int swatchStart = baseEnd(this.overlayColorSwatchStart, this.colorSwatchButtons.size());
        renderFieldBackdrops(graphics, fieldStart, this.fieldStyles.size());
        renderMultilineFieldBackdrops(graphics, multilineStart, this.multilineFieldStyles.size());
        renderWidgetsExceptMultiline(graphics, mouseX, mouseY, partialTick, childStart, children().size());
        renderMultilineWidgets(graphics, multilineStart, this.multilineFieldStyles.size());
        renderButtons(graphics, mouseX, mouseY, buttonStart, this.styledButtons.size(), swatchStart, colorSwatchButtons.size());
    }

    private void renderMultilineFieldBackdrops(GuiGraphicsExtractor graphics, int fromIndex, int toIndex) {
        final int from = clamp(fromIndex, 0, this.multilineFieldStyles.size());
        final int to = clamp(toIndex, from, this.multilineFieldStyles.size());
        for (int index = from; index < to; index++) {
            final MultilineFieldStyle field = this.multilineFieldStyles.get(index);
            final boolean formClip = fullForms.clip(graphics, field.box);
            try {
                final boolean focused = isFocusedWidget(field.box);
                if (!DrmUiSkinRenderer.drawClientTextField(graphics, field.x, field.y, field.width, field.height, focused)) {
                    graphics.fill(field.x, field.y, field.x + field.width, field.y + field.height,
                            focused ? 0xff101d2c : 0xff080d14);
                    graphics.outline(field.x, field.y, field.width, field.height, focused ? 0xff9dc5ff : 0xff5a6573);
                }
            } finally { fullForms.unclip(graphics, formClip); }
        }
    }

    private void renderButtons(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        renderButtons(graphics, mouseX, mouseY, 0, this.styledButtons.size(), 0, this.colorSwatchButtons.size());
    }

    /**
     * Draws each styled button through EditorFormStyle with its role, falling back to ACTION.
     * Disabled buttons never show hover. Swatches are drawn after the buttons.
     */
    private void renderButtons(GuiGraphicsExtractor graphics, int mouseX, int mouseY, int buttonFrom, int buttonTo,
                               int swatchFrom, int swatchTo) {
        final int from = clamp(buttonFrom, 0, this.styledButtons.size());
        final int to = clamp(buttonTo, from, this.styledButtons.size());
        for (int index = from; index < to; index++) {
            final StyledButton button = this.styledButtons.get(index);
            final boolean formClip = fullForms.clip(graphics, button.button);
            try {
                final boolean hovered = !button.disabled && inside(mouseX, mouseY, button.x, button.y, button.width, button.height);
                final EditorFormStyle.State style = this.formStyles.get(button);
                EditorFormStyle.draw(graphics, this.font, button.x, button.y, button.width, button.height,
                        button.label, style == null ? EditorFormStyle.Role.ACTION : style.role(),
                        style != null && style.selected(), !button.disabled, hovered);
            } finally { fullForms.unclip(graphics, formClip); }
        }
        renderColorSwatchButtons(graphics, mouseX, mouseY, swatchFrom, swatchTo);
    }

    private void renderColorSwatchButtons(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        renderColorSwatchButtons(graphics, mouseX, mouseY, 0, this.colorSwatchButtons.size());
    }

    /**
     * Each swatch shows the live box color, so it updates while typing. The box value is parsed
     * first, then the stored fallback, then white. The outline uses a contrast color.
     */
    private void renderColorSwatchButtons(GuiGraphicsExtractor graphics, int mouseX, int mouseY, int fromIndex, int toIndex) {
        final int from = clamp(fromIndex, 0, this.colorSwatchButtons.size());
        final int to = clamp(toIndex, from, this.colorSwatchButtons.size());
        for (int index = from; index < to; index++) {
            final ColorSwatchButton swatch = this.colorSwatchButtons.get(index);
            final boolean formClip = fullForms.clip(graphics, swatch.button);
            try {
                final boolean hovered = inside(mouseX, mouseY, swatch.x, swatch.y, swatch.width, swatch.height);
                final int fallback = parseColorValue(swatch.fallbackColor, 0xffffff);
                final EditBox field = this.fields.get(swatch.field);
                final int rgb = parseColorValue(field == null ? swatch.fallbackColor : getBoxValue(field), fallback);
                final int contrast = EditorRgbPalette.readableTextColor(rgb);
                DrmUiSkinRenderer.drawClientControl(graphics, swatch.x, swatch.y, swatch.width, swatch.height, true, hovered);
                graphics.fill(swatch.x + 4, swatch.y + 4, swatch.x + swatch.width - 4, swatch.y + swatch.height - 4,
                        0xff000000 | rgb);
                graphics.outline(swatch.x + 3, swatch.y + 3, Math.max(1, swatch.width - 6), Math.max(1, swatch.height - 6), contrast);
            } finally { fullForms.unclip(graphics, formClip); }
        }
    }

    private void renderWidgetsExceptMultiline(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        renderWidgetsExceptMultiline(graphics, mouseX, mouseY, partialTick, 0, children().size());
    }

    /**
     * Multiline boxes are skipped here; renderMultilineWidgets draws their text so that
     * description styles can be shown.
     */
    private void renderWidgetsExceptMultiline(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick,
                                              int fromIndex, int toIndex) {
        final List<? extends GuiEventListener> childList = children();
        final int from = clamp(fromIndex, 0, childList.size());
        final int to = clamp(toIndex, from, childList.size());
        for (int index = from; index < to; index++) {
            final GuiEventListener listener = childList.get(index);
            final boolean formClip = fullForms.clip(graphics, listener);
            try { if (!(listener instanceof MultiLineEditBox)) renderChildWidget(listener, graphics, mouseX, mouseY, partialTick); }
            finally { fullForms.unclip(graphics, formClip); }
        }
    }

    private void renderMultilineWidgets(GuiGraphicsExtractor graphics) {
        renderMultilineWidgets(graphics, 0, this.multilineFieldStyles.size());
    }

    /**
     * Draws the text of a slice of multiline boxes, each clipped to its form region.
     */
    private void renderMultilineWidgets(GuiGraphicsExtractor graphics, int fromIndex, int toIndex) {
        final int from = clamp(fromIndex, 0, this.multilineFieldStyles.size());
        final int to = clamp(toIndex, from, this.multilineFieldStyles.size());
        for (int index = from; index < to; index++) {
            final MultiLineEditBox box = this.multilineFieldStyles.get(index).box;
            final boolean clip = fullForms.clip(graphics, box);
            try { renderMultilineWidgetText(graphics, box); }
            finally { fullForms.unclip(graphics, clip); }
        }
    }

    /**
     * With no overlay the whole list is base; otherwise the start is clamped to the list size.
     */
    private static int baseEnd(int overlayStart, int size) {
        return overlayStart == Integer.MAX_VALUE ? size : clamp(overlayStart, 0, size);
    }

    /**
     * Draws the box text line by line at 9 px per line, shifted by its scroll and clipped to the
     * inner area. It adds the selection highlight, the blinking cursor and, for the Presentation
     * description, styled segments, then the box's scrollbar.
     */
    private void renderMultilineWidgetText(GuiGraphicsExtractor graphics, MultiLineEditBox box) {
        final MultilineTextField textField = multilineTextField(box);
        final String value = multilineTextValue(textField);
        final Iterable<?> lines = multilineTextLines(textField);
        if (textField == null || lines == null) return;
        final int x = box.getX() + 4;
        final int y = box.getY() + 4;
        final int width = Math.max(1, box.getWidth() - 8);
        final int height = Math.max(1, box.getHeight() - 8);
        final int scroll = (int) Math.round(multilineScrollAmount(box));
        final int cursor = multilineTextCursor(textField);
        final boolean focused = isFocusedWidget(box);
        // The cursor shows for 300 ms and hides for 300 ms while focused.
        final boolean showCursor = focused && (System.currentTimeMillis() / 300L % 2L) == 0L;
        final Object selection = multilineTextHasSelection(textField) ? multilineTextSelection(textField) : null;
        final int selectionStart = selection == null ? -1 : stringViewBegin(selection);
        final int selectionEnd = selection == null ? -1 : stringViewEnd(selection);
        boolean cursorDrawn = false;
        int lineIndex = 0;
        enableEditorScissor(graphics, x, y, x + width, y + height);
        try {
            for (Object line : lines) {
                final int begin = clamp(stringViewBegin(line), 0, value.length());
                final int end = clamp(stringViewEnd(line), begin, value.length());
                final int lineY = y + lineIndex++ * 9 - scroll;
                // Lines entirely above or below the visible area are skipped.
                if (lineY + 9 < y || lineY > y + height) continue;
                if (selection != null) {
                    // Highlights the overlap of the line and the selection; a line over 10..30 and
                    // a selection of 25..40 highlight 25..30.
                    final int highlightStart = Math.max(begin, Math.min(selectionStart, selectionEnd));
                    final int highlightEnd = Math.min(end, Math.max(selectionStart, selectionEnd));
                    if (highlightStart < highlightEnd) {
                        final int highlightX1 = x + this.font.width(value.substring(begin, highlightStart));
                        final int highlightX2 = x + this.font.width(value.substring(begin, highlightEnd));
                        graphics.fill(highlightX1, lineY - 1, highlightX2, lineY + 9, 0x993a7bff);
                    }
                }
                if (end > begin) {
                    if (box == multilineFields.get("presentation.description")) drawStyledDescriptionRange(graphics, value, begin, end, x, lineY, 0xffe0e0e0);
                    else drawStyledSegment(graphics, value.substring(begin, end), null, x, lineY, 0xffe0e0e0);
                }
                final int safeCursor = clamp(cursor, 0, value.length());
                // At a line boundary both lines contain the cursor offset; only the first draws
                // it.
                if (!cursorDrawn && showCursor && safeCursor >= begin && safeCursor <= end) {
                    int cursorX = x + this.font.width(value.substring(begin, safeCursor));
                    // Keeps the cursor inside the box even when the line is wider.
                    cursorX = Math.min(x + width - 1, Math.max(x, cursorX));
                    graphics.fill(cursorX, lineY - 1, cursorX + 1, lineY + 10, 0xffffffff);
                    cursorDrawn = true;
                }
            }
        } finally { disableEditorScissor(graphics); }
        EditorMultilineScrollbar.draw(graphics, box);
    }

    /**
     * Walks the range by code point so surrogate pairs are not split. A segment is drawn each time
     * the style changes, advancing x by the width of what was drawn.
     */
    private void drawStyledDescriptionRange(GuiGraphicsExtractor graphics, String text, int start, int end,
                                            int x, int y, int defaultColor) {
        final List<FactionSettings.TextStyle> styles = descriptionStyles(text == null ? 0 : text.length());
        int segmentStart = start;
        FactionSettings.TextStyle active = FactionTextStyleSupport.styleAt(styles, start);
        int cursorX = x;
        for (int offset = start; offset < end; offset += Character.charCount(text.codePointAt(offset))) {
            final FactionSettings.TextStyle next = FactionTextStyleSupport.styleAt(styles, offset);
            if (!sameTextStyle(active, next)) {
                cursorX += drawStyledSegment(graphics, text.substring(segmentStart, offset), active, cursorX, y, defaultColor);
                segmentStart = offset;
                active = next;
            }
        }
        if (segmentStart < end) drawStyledSegment(graphics, text.substring(segmentStart, end), active, cursorX, y, defaultColor);
    }

    /**
     * Draws a segment with formatting codes for its flags and returns its width. Underline and
     * strike are also drawn as 1 px bars at y+10 and y+5 in the segment color.
     */
    private int drawStyledSegment(GuiGraphicsExtractor graphics, String segment, FactionSettings.TextStyle style,
                                  int x, int y, int defaultColor) {
        if (segment == null || segment.isEmpty()) return 0;
        final String render = textStylePrefix(style) + segment;
        final int color = style == null ? defaultColor : FactionEditorScreen.parseColor(style.color(), defaultColor);
        graphics.text(this.font, render, x, y, DrmTextColor.legacy(color), false);
        final int width = this.font.width(render);
        if (style != null && style.underline()) graphics.fill(x, y + 10, x + width, y + 11, color);
        if (style != null && style.strikethrough()) graphics.fill(x, y + 5, x + width, y + 6, color);
        return width;
    }

    /**
     * Styles for the selected faction's description, limited to the given text length; with no
     * faction the list is empty.
     */
    private java.util.List<FactionSettings.TextStyle> descriptionStyles(int textLength) {
        final FactionCatalog selected = selectedCatalog(factionCatalog());
        return selected == null ? java.util.List.of()
                : FactionTextStyleSupport.styles(array(presentation(selected.id), "descriptionStyles"), textLength);
    }

    /**
     * Compares styles by value. The identity check covers two nulls, and otherwise both must be
     * non-null with equal color and flags.
     */
    private static boolean sameTextStyle(FactionSettings.TextStyle left, FactionSettings.TextStyle right) {
        return left == right || left != null && right != null && left.color().equals(right.color())
                && left.bold() == right.bold() && left.italic() == right.italic()
                && left.underline() == right.underline() && left.strikethrough() == right.strikethrough();
    }

    /**
     * Prepends the platform's legacy formatting codes for bold, italic, underline and
     * strikethrough.
     */
    private static String textStylePrefix(FactionSettings.TextStyle style) {
        if (style == null) return "";
        final StringBuilder out = new StringBuilder();
        if (style.bold()) out.append('§').append('l');
        if (style.italic()) out.append('§').append('o');
        if (style.underline()) out.append('§').append('n');
        if (style.strikethrough()) out.append('§').append('m');
        return out.toString();
    }

    /**
     * Only renderable listeners are drawn.
     */
    private static void renderChildWidget(GuiEventListener listener, GuiGraphicsExtractor graphics,
                                          int mouseX, int mouseY, float partialTick) {
        if (listener instanceof Renderable renderable) {
            renderable.extractRenderState(graphics, mouseX, mouseY, partialTick);
        }
    }

    @Override
    public List<? extends GuiEventListener> children() { return super.children(); }

    /**
     * All click handling runs in editor coordinates, inside handleMouseClicked.
     */
    @Override public boolean mouseClicked(double mouseX, double mouseY, int button) { return handleMouseClicked(mouseX, mouseY, button); }

    /**
     * Handles a click in priority order. First come label viewports, panel resize, the alignment
     * flyout and button, then the text-style and color modals, then each blocking flyout, which
     * consumes every click. After that come the description style menu, list scrollbars, the form
     * flow, widgets, and finally list rows.
     */
    private boolean handleMouseClicked(double mouseX, double mouseY, int button) {
        if (GuiComponentLabelViewport.clicked(this, mouseX, mouseY, button)) {
            return true;
        }
        double editorX = toEditorMouse(mouseX);
        double editorY = toEditorMouse(mouseY);
        if (beginPanelResize(editorX, editorY, button)) {
            return true;
        }
        // An open alignment flyout takes every press.
        if (textAlignment.isOpen()) {
            return textAlignment.clickFlyout(editorX, editorY, button);
        }
        if (fullForms.allows(multilineFields.get("presentation.description"), editorX, editorY)
                && textAlignment.clickButton(editorX, editorY, button, editorWidth(), editorHeight())) {
            return true;
        }
        if (textStyleRect != null) {
            return handleTextStyleMenuClick(editorX, editorY, button);
        }
        if (colorPickerRect != null) {
            return handleColorPickerClick(editorX, editorY, button);
        }
        // The close confirmation passes clicks only to its own buttons.
        if (closeConfirmOpen) {
            dispatchOverlayChildren(editorX, editorY, button);
            return true;
        }
        // Rows only change the highlighted entry; loading waits for the load button or Enter.
        if (settingsLoadOpen) {
            if (button == 0 && beginSettingsScrollbarDrag(editorX, editorY)) {
                return true;
            }
            if (dispatchOverlayChildren(editorX, editorY, button)) {
                return true;
            }
            if (button == 0) {
                List<String> filteredSettings = filteredSettingsEntries();
                for (HitRow row : settingsRows) {
                    if (row.contains(editorX, editorY)
                            && row.index >= 0
                            && row.index < filteredSettings.size()
                    ) {
                        selectedSettingsEntry = filteredSettings.get(row.index);
                        return true;
                    }
                }
            }
            return true;
        }
        if (settingsSaveAsOpen) {
            dispatchOverlayChildren(editorX, editorY, button);
            return true;
        }
        if (guiPickerOpen) {
            if (button == 0 && beginGuiScrollbarDrag(editorX, editorY)) {
                return true;
            }
            if (dispatchOverlayChildren(editorX, editorY, button)) {
                return true;
            }
            if (button == 0) {
                List<String> files = filteredGuiFiles();
                for (HitRow row : guiRows) {
                    if (row.contains(editorX, editorY) && row.index >= 0 && row.index < files.size()) {
                        selectedGui = files.get(row.index);
                        return true;
                    }
                }
            }
            return true;
        }
        if (factionPickerOpen) {
            if (button == 0 && beginFactionPickerScrollbarDrag(editorX, editorY)) {
                return true;
            }
            if (dispatchOverlayChildren(editorX, editorY, button)) {
                return true;
            }
            if (button == 0) {
                List<FactionCatalog> entries = filteredFactionPickerEntries();
                for (HitRow row : factionPickerRows) {
                    if (row.contains(editorX, editorY)
                            && row.index >= 0
                            && row.index < entries.size()
                    ) {
                        int id = entries.get(row.index).id;
                        // A state scope holds a single faction; hostile picks toggle.
                        if (factionPickerPurpose == PickerPurpose.STATE_SCOPE) {
                            factionPickerSelection.clear();
                            factionPickerSelection.add(id);
                        } else if (!factionPickerSelection.remove(id)) {
                            factionPickerSelection.add(id);
                        }
                        return true;
                    }
                }
            }
            return true;
        }
        if (fullForms.allows(multilineFields.get("presentation.description"), editorX, editorY)
                && textAlignment.clickButton(editorX, editorY, button, editorWidth(), editorHeight())) {
            closeTextStyleMenu();
            return true;
        }
        // A right click on the description opens the style menu for its selection.
        if (button == 1 && openDescriptionTextStyleMenu(editorX, editorY)) {
            return true;
        }
        if (button == 0 && beginListScrollbarDrag(editorX, editorY)) {
            return true;
        }
        if (fullForms.click(editorX, editorY, button)) {
            return true;
        }
        if (dispatchChildren(editorX, editorY, button)) {
            return true;
        }
        // State and managed rows select and rebuild. A faction row syncs and starts a possible
        // reorder drag; its selection is shown without a rebuild.
        if (button == 0) {
            for (HitRow row : stateRows) {
                if (!fullForms.allows("states", editorX, editorY) || !row.contains(editorX, editorY)) {
                    continue;
                }
                syncActiveTab();
                selectedState = row.index;
                init();
                return true;
            }
            for (HitRow row : managedFactionRows) {
                if (!fullForms.allows("managed", editorX, editorY) || !row.contains(editorX, editorY)) {
                    continue;
                }
                syncActiveTab();
                selectedManagedFaction = row.index;
                init();
                return true;
            }
            for (HitRow row : factionRows) {
                if (!fullForms.allows("factions", editorX, editorY) || !row.contains(editorX, editorY)) {
                    continue;
                }
                syncActiveTab();
                beginFactionOrderDrag(row, editorX, editorY);
                return true;
            }
        }
        return false;
    }

    /**
     * All children, base and overlay.
     */
    private boolean dispatchChildren(double x, double y, int button) {
        return dispatchChildren(x, y, button, 0, children().size());
    }

    /**
     * Only the flyout's own widgets.
     */
    private boolean dispatchOverlayChildren(double x, double y, int button) {
        return dispatchChildren(x, y, button, baseEnd(overlayChildStart, children().size()), children().size());
    }

    /**
     * Iterates over a copy because a click handler may run init, which clears and rebuilds the
     * children. The first widget that accepts the click is focused and revealed in the form flow.
     */
    private boolean dispatchChildren(double x, double y, int button, int fromInclusive, int toExclusive) {
        List<? extends GuiEventListener> listeners = List.copyOf(children());
        int from = clamp(fromInclusive, 0, listeners.size());
        int to = clamp(toExclusive, from, listeners.size());
        for (int index = from; index < to; index++) {
            GuiEventListener listener = listeners.get(index);
            // Only listeners the full-form flow allows at this point receive the click.
            if (fullForms.allows(listener, x, y) && invokeMouseClicked(listener, x, y, button)) {
                invokeFocus(listener);
                return true;
            }
        }
        return false;
    }

    /**
     * A panel resize drag takes precedence, then styleLabels, multiline scrollbars and the
     * alignment flyout; everything else goes to handleMouseDragged.
     */
    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (resizingPanel != 0 && button == 0) {
            resizePanels(toEditorMouse(mouseX));
            return true;
        } else if (styleLabels.drag(toEditorMouse(mouseX), toEditorMouse(mouseY), button)) {
            return true;
        }
        for (MultilineFieldStyle field : multilineFieldStyles) {
            if (EditorMultilineScrollbar.dragged(
                    field.box,
                    toEditorMouse(mouseX),
                    toEditorMouse(mouseY),
                    button
            )) {
                return true;
            }
        }
        if (textAlignment.dragFlyout(toEditorMouse(mouseX), toEditorMouse(mouseY), button)) {
            return true;
        }
        return handleMouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    /**
     * Ends a panel resize and passes the release to styleLabels, multiline scrollbars and the
     * alignment flyout before the general release handling.
     */
    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (resizingPanel != 0 && button == 0) {
            resizingPanel = 0;
            return true;
        } else if (styleLabels.release(button)) {
            return true;
        }
        boolean internalReleaseWasConsumed = false;
        // The release goes to every multiline scrollbar, not only to the first one that consumes it.
        for (MultilineFieldStyle field : multilineFieldStyles) {
            internalReleaseWasConsumed |= EditorMultilineScrollbar.released(field.box, button);
        }
        if (internalReleaseWasConsumed) {
            return true;
        }
        if (textAlignment.releaseFlyout(button)) {
            return true;
        }
        return handleMouseReleased(mouseX, mouseY, button);
    }

    /**
     * Only the left button drags. Drags update, in order, the form flow, the color picker, a
     * faction reorder, a scrollbar or the focused widget. A focused widget outside an open flyout
     * is blocked.
     */
    private boolean handleMouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (GuiComponentLabelViewport.dragged(this, mouseX, mouseY, button)) {
            return true;
        }
        if (button != 0) {
            return false;
        }
        double editorX = toEditorMouse(mouseX);
        double editorY = toEditorMouse(mouseY);
        if (fullForms.drag(editorX, editorY, button)) {
            return true;
        }
        if (colorPickerRect != null) {
            updateColorPicker(editorX, editorY);
            return true;
        } else if (factionOrderDragging) {
            // The reorder only starts following the pointer once it has moved past the drag
            // threshold from its start point.
            if (!factionOrderDragMoved && EditorListDragUi.activated(
                    factionOrderDragStartX,
                    factionOrderDragStartY,
                    editorX,
                    editorY
            )) {
                factionOrderDragMoved = true;
            }
            if (factionOrderDragMoved) {
                updateFactionOrderDrag(editorX, editorY);
            }
            return true;
        } else if (guiScrollbarDragging) {
            updateGuiScrollFromMouse(editorY);
            return true;
        } else if (settingsScrollbarDragging) {
            updateSettingsScrollFromMouse(editorY);
            return true;
        } else if (factionPickerScrollbarDragging) {
            updateFactionPickerScrollFromMouse(editorY);
            return true;
        } else if (listScrollbarDragging) {
            updateListScrollFromMouse(editorY);
            return true;
        } else {
            GuiEventListener focused = focusedWidget();
            // While an overlay is open, only its own widgets receive drags.
            if (blockingFlyoutOpen() && !isOverlayChild(focused)) {
                return true;
            }
            // The drag delta is converted into editor units like the position.
            return focused != null
                    && invokeMouseDragged(
                    focused,
                    editorX,
                    editorY,
                    button,
                    deltaX / renderScale(),
                    deltaY / renderScale()
            );
        }
    }

    /**
     * Finishes whatever the left press started: a form-flow drag, a faction reorder or a scrollbar
     * drag, which resets every scrollbar drag flag and grip. Without any of these the release goes
     * to the focused widget, blocked like drags while a flyout is open.
     */
    private boolean handleMouseReleased(double mouseX, double mouseY, int button) {
        if (GuiComponentLabelViewport.released(this, button)) {
            return true;
        }
        if (button != 0) {
            return false;
        } else if (fullForms.release(button)) {
            return true;
        } else if (factionOrderDragging) {
            if (factionOrderDragMoved) {
                updateFactionOrderDrag(toEditorMouse(mouseX), toEditorMouse(mouseY));
            }
            finishFactionOrderDrag();
            return true;
        } else if (!guiScrollbarDragging
                && !listScrollbarDragging
                && !settingsScrollbarDragging
                && !factionPickerScrollbarDragging) {
            GuiEventListener focused = focusedWidget();
            if (blockingFlyoutOpen() && !isOverlayChild(focused)) {
                return true;
            }
            return focused != null && invokeMouseReleased(focused, toEditorMouse(mouseX), toEditorMouse(mouseY), button);
        } else {
            guiScrollbarDragging = false;
            listScrollbarDragging = false;
            settingsScrollbarDragging = false;
            factionPickerScrollbarDragging = false;
            guiScrollbarGrabOffsetY = 0;
            listScrollbarGrabOffsetY = 0;
            settingsScrollbarGrabOffsetY = 0;
            factionPickerScrollbarGrabOffsetY = 0;
            return true;
        }
    }

    /**
     * An open style modal sends the wheel to its label flow; the alignment flyout comes next.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double delta) {
        if (textStyleRect != null) {
            styleLabels.wheel(toEditorMouse(mouseX), toEditorMouse(mouseY), delta);
            return true;
        } else if (textAlignment.wheelFlyout(toEditorMouse(mouseX), toEditorMouse(mouseY), delta)) {
            return true;
        }
        return handleMouseScrolled(mouseX, mouseY, delta);
    }

    /**
     * One wheel notch scrolls 30 px, and wheel up scrolls toward the top. Open flyouts take the
     * wheel over their list, and the page lists take it over their viewport; otherwise the form
     * flow gets it. The close confirmation takes no wheel input.
     */
    private boolean handleMouseScrolled(double mouseX, double mouseY, double deltaY) {
        if (GuiComponentLabelViewport.wheel(this, mouseX, mouseY, deltaY)) {
            return true;
        }
        double editorX = toEditorMouse(mouseX);
        double editorY = toEditorMouse(mouseY);
        int notches = deltaY > 0.0 ? -1 : deltaY < 0.0 ? 1 : 0;
        if (notches == 0 || closeConfirmOpen) {
            return false;
        } else if (settingsLoadOpen) {
            EditorFlyoutUi.LoadLayout layout = EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight());
            if (inside(editorX, editorY, layout.listX(), layout.listY(), layout.listWidth(), layout.listHeight())) {
                settingsScroll = clamp(
                        settingsScroll + notches * 30,
                        0,
                        settingsViewport == null ? 0 : settingsViewport.maxScroll()
                );
            }
            return true;
        } else if (guiPickerOpen) {
            EditorFlyoutUi.LoadLayout layout = EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight());
            if (!inside(editorX, editorY, layout.listX(), layout.listY(), layout.listWidth(), layout.listHeight())) {
                return true;
            }
            guiScroll = clamp(guiScroll + notches * 30, 0, guiViewport == null ? 0 : guiViewport.maxScroll());
            return true;
        } else if (factionPickerOpen) {
            EditorFlyoutUi.LoadLayout layout = EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight());
            if (inside(editorX, editorY, layout.listX(), layout.listY(), layout.listWidth(), layout.listHeight())) {
                factionPickerScroll = clamp(
                        factionPickerScroll + notches * 30,
                        0,
                        factionPickerViewport == null ? 0 : factionPickerViewport.maxScroll()
                );
            }
            return true;
        } else if (settingsSaveAsOpen || textStyleRect != null || colorPickerRect != null) {
            return true;
        } else {
            if (activeTab == Tab.STATUSES
                    && stateViewport != null
                    && stateViewport.contains(editorX, editorY)
            ) {
                stateScroll = clamp(stateScroll + notches * 30, 0, stateViewport.maxScroll());
                populateCompleteRows();
                return true;
            } else if (activeTab == Tab.FACTION_MANAGEMENT
                    && managedFactionViewport != null
                    && managedFactionViewport.contains(editorX, editorY)
            ) {
                managedFactionScroll = clamp(
                        managedFactionScroll + notches * 30,
                        0,
                        managedFactionViewport.maxScroll()
                );
                populateCompleteRows();
                return true;
            } else if (activeTab == Tab.PRESENTATION
                    && factionViewport != null
                    && factionViewport.contains(editorX, editorY)
            ) {
                factionScroll = clamp(factionScroll + notches * 30, 0, factionViewport.maxScroll());
                populateCompleteRows();
                return true;
            }
            return fullForms.wheel(editorX, editorY, deltaY);
        }
    }

    /**
     * Handles keys in order: list clipboard, Escape (256), modal blocking, undo, redo, Enter (257
     * or keypad 335) for the file flyouts, save, Tab traversal, and finally the focused widget.
     * Undo, redo and save are off while any blocking flyout is open.
     */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (handleListClipboard(keyCode, modifiers)) {
            return true;
        } else if (keyCode == 256) {
            // Escape closes the alignment flyout first, then the screen.
            if (textAlignment.isOpen()) {
                textAlignment.close();
            } else {
                onClose();
            }
            return true;
        } else if (textStyleRect != null || colorPickerRect != null || textAlignment.isOpen()) {
            return true;
        } else if (!settingsLoadOpen
                && !settingsSaveAsOpen
                && !guiPickerOpen
                && !factionPickerOpen
                && !closeConfirmOpen
                && EditorShortcutController.undo(this, keyCode, modifiers, this::undoEditorChange)
        ) {
            return true;
        } else if (!settingsLoadOpen
                && !settingsSaveAsOpen
                && !guiPickerOpen
                && !factionPickerOpen
                && !closeConfirmOpen
                && EditorShortcutController.redo(this, keyCode, modifiers, this::redoEditorChange)
        ) {
            return true;
        } else if ((keyCode == 257 || keyCode == 335) && settingsLoadOpen) {
            // Enter or keypad Enter confirms the open settings dialog.
            loadSelectedSettings();
            return true;
        } else if ((keyCode == 257 || keyCode == 335) && settingsSaveAsOpen) {
            saveAsPreset();
            return true;
        } else if (!settingsLoadOpen
                && !settingsSaveAsOpen
                && !guiPickerOpen
                && !factionPickerOpen
                && !closeConfirmOpen
                && EditorShortcutController.save(this, keyCode, modifiers, this::save)
        ) {
            return true;
        } else if (EditorFocusTraversal.handleTabWidgets(this, inputWidgets(), keyCode, modifiers)) {
            return true;
        } else {
            GuiEventListener focused = focusedWidget();
            if (blockingFlyoutOpen() && !isOverlayChild(focused)) {
                return true;
            }
            boolean consumed = focused != null && invokeKeyPressed(focused, keyCode, scanCode, modifiers);
            // Typing in a flyout search box updates that flyout's filter and returns its list to
            // the top; typing elsewhere records an undo snapshot.
            if (consumed && settingsLoadOpen) {
                settingsSearch = value("settings.search");
                settingsScroll = 0;
            } else if (consumed && guiPickerOpen) {
                guiSearch = value("gui.search");
                guiScroll = 0;
            } else if (consumed && factionPickerOpen) {
                factionPickerSearch = value("faction_picker.search");
                factionPickerScroll = 0;
            } else if (consumed) {
                recordTextEdit();
            }
            return consumed;
        }
    }

    /**
     * Typed characters go only to the focused widget. Modals and the close confirmation swallow
     * them, and a flyout accepts only its own boxes.
     */
    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (textStyleRect != null || colorPickerRect != null || closeConfirmOpen || textAlignment.isOpen()) {
            return true;
        }
        GuiEventListener focused = focusedWidget();
        if (blockingFlyoutOpen() && !isOverlayChild(focused)) {
            return true;
        }
        boolean consumed = focused != null && invokeCharTyped(focused, codePoint, modifiers);
        if (consumed && settingsLoadOpen) {
            settingsSearch = value("settings.search");
            settingsScroll = 0;
        } else if (consumed && guiPickerOpen) {
            guiSearch = value("gui.search");
            guiScroll = 0;
        } else if (consumed && factionPickerOpen) {
            factionPickerSearch = value("faction_picker.search");
            factionPickerScroll = 0;
        } else if (consumed) {
            recordTextEdit();
        }
        return consumed;
    }

    /**
     * Syncs the typed value into the draft and records a snapshot, one per consumed key or
     * character.
     */
    private void recordTextEdit() {
        syncActiveTab();
        undoHistory.record(GSON.toJson(draft), "text-input");
    }

    /**
     * The history receives the current draft JSON as well, and returns the snapshot to restore or
     * null.
     */
    private void undoEditorChange() {
        syncActiveTab();
        restoreUndoSnapshot(undoHistory.undo(GSON.toJson(draft)));
    }

    private void redoEditorChange() {
        syncActiveTab();
        restoreUndoSnapshot(undoHistory.redo(GSON.toJson(draft)));
    }

    /**
     * Replaces the draft with the snapshot but stamps the live revision, marks it dirty and
     * rebuilds. A snapshot that is empty or not an object leaves the draft alone.
     */
    private void restoreUndoSnapshot(String json) {
        if (json == null || json.isBlank()) {
            return;
        }
        try {
            JsonElement parsed = JsonParser.parseString(json);
            if (parsed == null || !parsed.isJsonObject()) {
                throw new IllegalArgumentException("undo snapshot root is not an object");
            }
            draft = parsed.getAsJsonObject().deepCopy();
            // The restored snapshot keeps the revision currently active on the server.
            draft.addProperty("revision", activeRevision);
            dirty = true;
            status = tr("lorvifen.faction_editor.status.unsaved");
            init();
        } catch (RuntimeException exception) {
            status = tr("lorvifen.faction_editor.status.validation_failed", safeMessage(exception));
        }
    }

    // While a blocking flyout is open only the inputs added for it take part.
    private List<GuiEventListener> inputWidgets() {
        // The flyout's part starts at its overlay start; without a flyout all children are
        // included.
        List<GuiEventListener> result = new ArrayList<>();
        List<? extends GuiEventListener> childList = children();
        int from = blockingFlyoutOpen() ? baseEnd(overlayChildStart, childList.size()) : 0;
        for (int index = from; index < childList.size(); index++) {
            GuiEventListener listener = childList.get(index);
            if (listener instanceof EditBox || listener instanceof MultiLineEditBox) result.add(listener);
        }
        return result;
    }

    /**
     * True only while a blocking flyout is open and the listener was added for it.
     */
    private boolean isOverlayChild(GuiEventListener listener) {
        if (listener == null || !blockingFlyoutOpen()) return false;
        List<? extends GuiEventListener> childList = children();
        int from = baseEnd(overlayChildStart, childList.size());
        for (int index = from; index < childList.size(); index++) {
            if (childList.get(index) == listener) return true;
        }
        return false;
    }

    // Escape closes the innermost open overlay first; only then the screen itself.
    @Override
    public void onClose() {
        if (closeConfirmOpen) {
            closeConfirmOpen = false;
            init();
            return;
        }
        if (guiPickerOpen) {
            guiPickerOpen = false;
            guiScrollbarDragging = false;
            init();
            return;
        }
        if (factionPickerOpen) {
            closeFactionPicker();
            return;
        }
        if (settingsLoadOpen || settingsSaveAsOpen) {
            closeSettingsFlyouts();
            return;
        }
        if (textAlignment.isOpen()) {
            textAlignment.close();
            return;
        }
        if (textStyleRect != null) {
            closeTextStyleMenu();
            return;
        }
        if (colorPickerRect != null) {
            closeColorPicker();
            return;
        }
        requestClose();
    }

    /**
     * Measures each caption's wrapped height plus 12 px, at least 24, with 4 px between rows. It
     * clamps the scroll to the content and rebuilds hits for the rows that intersect the viewport.
     * A label 20 px high gives a 32 px row.
     */
    private ListViewport completeRows(String key, ListViewport viewport, List<HitRow> hits, List<String> captions, int scroll, int inset) {
        if (viewport == null) return null;
        List<Integer> heights = new ArrayList<>();
        for (String caption : captions) {
            heights.add(Math.max(24, EditorLabelUi.height(font, LorvifenGameEditorText.literal(caption), Math.max(12, viewport.width() - inset - 12)) + 12));
        }
        LabelFlowLayout.Rows metrics = new LabelFlowLayout.Rows(heights, 4);
        fullRowMetrics.put(key, metrics);
        int offset = metrics.clampScroll(scroll, viewport.height());
        fullRowOffsets.put(key, offset);
        hits.clear();
        for (int index = 0; index < captions.size(); index++) {
            int y = viewport.y() + metrics.top(index) - offset;
            int height = metrics.height(index);
            // Only rows that intersect the viewport become hit targets.
            if (y + height > viewport.y() && y < viewport.y() + viewport.height()) {
                // Each hit is clipped to the viewport, so the hidden part of a partly visible row
                // cannot be clicked.
                hits.add(new HitRow(viewport.x(), y, viewport.width() - 10, height, index, viewport.y(), viewport.y() + viewport.height()));
            }
        }
        // The returned viewport measures total and visible in pixels, so maxScroll is content
        // height minus viewport height.
        return new ListViewport(viewport.x(), viewport.y(), viewport.width(), viewport.height(), metrics.totalHeight(), viewport.height());
    }

    /**
     * Bounded, wrapping label drawn through GuiComponentLabelViewport; width is at least 12 and
     * height at least 10.
     */
    private void boundedLabel(GuiGraphicsExtractor graphics, Object key, String text, int x, int y, int width, int height, int color, boolean center) {
        GuiComponentLabelViewport.draw(
                graphics,
                font,
                key,
                text,
                x,
                y,
                Math.max(12, width),
                Math.max(10, height),
                color,
                1f,
                center,
                null
        );
    }

    /**
     * One caption drawn with EditorLabelUi, at least 12 px wide.
     */
    private void drawCompleteCaption(GuiGraphicsExtractor graphics, String text, int x, int y, int width, int color) {
        EditorLabelUi.draw(graphics, font, LorvifenGameEditorText.literal(text), x, y, Math.max(12, width), color, false);
    }

    /**
     * Rebuilds rows for the state, faction and managed lists from the data and writes back each
     * clamped scroll. Lists whose viewport the current tab did not create are left alone, because
     * completeRows returns null for them. It runs from init, on every frame and after each scroll.
     */
    private void populateCompleteRows() {
        java.util.List<String> captions = new java.util.ArrayList<>();
        for (JsonElement element : array(activeStateProfile(), "states")) {
            JsonObject state = element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
            captions.add(string(state, "name", "") + "  [" + integer(state, "minPoints", 0) + "]");
        }
        stateViewport = completeRows("states", stateViewport, stateRows, captions, stateScroll, 14);
        stateScroll = fullRowOffsets.getOrDefault("states", 0);
        captions = new java.util.ArrayList<>();
        for (FactionCatalog faction : factionCatalog()) captions.add(faction.name + "  [" + faction.id + "]");
        factionViewport = completeRows("factions", factionViewport, factionRows, captions, factionScroll, 30);
        factionScroll = fullRowOffsets.getOrDefault("factions", 0);
        captions = new java.util.ArrayList<>();
        for (int index : visibleManagedFactionIndexes()) {
            JsonObject faction = availableFactions.get(index).getAsJsonObject();
            int id = integer(faction, "id", -1);
            captions.add(string(faction, "name", "") + "  [" + (id < 0 ? tr("lorvifen.faction_editor.manage.new_badge") : "#" + id) + "]");
        }
        managedFactionViewport = completeRows("managed", managedFactionViewport, managedFactionRows, captions, managedFactionScroll, 14);
        managedFactionScroll = fullRowOffsets.getOrDefault("managed", 0);
    }

    /**
     * Registers the three panel regions and every base widget, label, swatch and list viewport
     * with the form flow, then lets it place them. Each callback writes the flowed position back
     * into the drawing data, so backdrops, labels and hit rows follow their widgets. The right
     * region on the Statuses tab stops above the status preview.
     */
    private void reflowFullForms() {
        FactionLayout layout = factionLayout();
        fullForms.begin(activeTab.name());
        fullForms.region(layout.leftX() + 8, layout.top() + 38, layout.leftW() - 16, layout.bottom() - layout.top() - 46);
        fullForms.region(layout.mainX() + 8, layout.top() + 8, layout.mainW() - 16, layout.bottom() - layout.top() - 16);
        int rightBottom = activeTab == Tab.STATUSES ? statusPreviewY(layout) - 8 : layout.bottom() - 8;
        fullForms.region(layout.rightX() + 8, layout.top() + 8, layout.rightW() - 16, Math.max(20, rightBottom - layout.top() - 8));
        for (FieldStyle field : fieldStyles) {
            fullForms.add(field.box, field.x, field.y, field.width, field.height, field.height, "", false, rect -> {
                field.y = rect.y();
                EditorOwnerFormFlow.widget(field.box, rect);
            });
        }
        for (MultilineFieldStyle field : multilineFieldStyles) {
            fullForms.add(field.box, field.x, field.y, field.width, field.height, field.height, "", false, rect -> {
                field.y = rect.y();
                EditorOwnerFormFlow.widget(field.box, rect);
                // The alignment button follows the description box when it moves.
                if (field.box == multilineFields.get("presentation.description")) {
                    textAlignment.move(
                            "presentation.description",
                            rect.x() + rect.width() - EditorTextAlignmentControl.buttonWidth(),
                            rect.y() - EditorTextAlignmentControl.buttonHeight()
                    );
                }
            });
        }
        for (StyledButton control : styledButtons) {
            Button button = control.button;
            if (button == null) continue;
            EditorFormStyle.State style = formStyles.get(control);
            // Buttons at y 50 or below, except find buttons, grow to fit a wrapped label; toolbar
            // and find buttons stay 20 px high.
            int captionHeight = control.y >= 50 && !EditorControlStyle.isFind(control.label)
                    ? EditorFormStyle.height(font, control.label, control.width, style == null ? EditorFormStyle.Role.ACTION : style.role())
                    : 20;
            fullForms.add(button, control.x, control.y, control.width, control.height, captionHeight, control.label, false, rect -> {
                control.x = rect.x();
                control.y = rect.y();
                control.width = rect.width();
                control.height = rect.height();
                EditorOwnerFormFlow.widget(button, rect);
            });
        }
        for (TextLabel label : labels) fullForms.add(label, label.x, label.y, label.width, 10, 10, label.text, true, rect -> {
            label.y = rect.y();
            label.width = rect.width();
        });
        for (ColorSwatchButton control : colorSwatchButtons) {
            fullForms.add(control.button, control.x, control.y, control.width, control.height, control.height, "", false, rect -> {
                control.y = rect.y();
                EditorOwnerFormFlow.widget(control.button, rect);
            });
        }
        addFormViewport("states", stateViewport, stateRows, viewport -> stateViewport = viewport);
        addFormViewport("managed", managedFactionViewport, managedFactionRows, viewport -> managedFactionViewport = viewport);
        addFormViewport("factions", factionViewport, factionRows, viewport -> factionViewport = viewport);
        fullForms.finish(font);
    }

    /**
     * Registers a list viewport as one flow item. When the flow moves it, all its hit rows and
     * their clip bands shift by the same amount and the stored viewport is replaced with the new
     * y.
     */
    private void addFormViewport(String key, ListViewport viewport, List<HitRow> rows, Consumer<ListViewport> update) {
        if (viewport == null) return;
        int[] previousY = {viewport.y()};
        fullForms.add(key, viewport.x(), viewport.y(), viewport.width(), viewport.height(), viewport.height(), "", false, rect -> {
            int dy = rect.y() - previousY[0];
            previousY[0] = rect.y();
            for (int index = 0; index < rows.size(); index++) {
                HitRow row = rows.get(index);
                rows.set(index, new HitRow(row.x(), row.y() + dy, row.width(), row.height(), row.index(), row.clipTop + dy, row.clipBottom + dy));
            }
            update.accept(new ListViewport(viewport.x(), rect.y(), viewport.width(), viewport.height(), viewport.total(), viewport.visible()));
        });
    }

    /**
     * Widens the label through EditorControlStyle, at least 24 px. Lower buttons may be taller for
     * wrapped labels. Find buttons get their description as the widget message. Each button is
     * also added to styledButtons for drawing.
     */
    private Button addButton(int x, int y, int width, String label, Button.OnPress onPress) {
        width = EditorControlStyle.actionWidth(label, width);
        int safeWidth = Math.max(24, width);
        int captionHeight = y >= 50 && !EditorControlStyle.isFind(label)
                ? EditorFormStyle.height(font, label, safeWidth, EditorFormStyle.Role.ACTION)
                : 20;
        Button button = addRenderableWidget(new EditorOwnerFormFlow.Control(x, y, safeWidth, captionHeight, onPress));
        if (EditorControlStyle.isFind(label)) button.setMessage(LorvifenGameEditorText.literal(EditorControlStyle.description(label)));
        styledButtons.add(new StyledButton(button, x, y, safeWidth, captionHeight, label, false));
        return button;
    }

    /**
     * Label width plus padding, within the given bounds and the space available.
     */
    private int compactButtonWidth(String label, int minimumWidth, int maximumWidth, int availableWidth) {
        return EditorControlSizing.boundedContentWidth(font.width(label == null ? "" : label), 24, minimumWidth, maximumWidth, availableWidth);
    }

    /**
     * A 20 px high swatch, at least 20 px wide, tied to a fields key; a null key or color becomes
     * empty or white.
     */
    private Button addColorSwatchButton(int x, int y, int width, String field, String fallbackColor, Button.OnPress onPress) {
        int safeWidth = Math.max(20, width);
        Button button = addRenderableWidget(new EditorOwnerFormFlow.Control(x, y, safeWidth, 20, onPress));
        colorSwatchButtons.add(new ColorSwatchButton(button, x, y, safeWidth, 20, field == null ? "" : field, fallbackColor == null ? "#FFFFFF" : fallbackColor));
        return button;
    }

    /**
     * A 20 px unbordered box, at least 24 px wide, with a backdrop entry. Typing marks the editor
     * dirty only after loading and outside the GUI picker. Flyouts replace this responder for
     * their search boxes.
     */
    private EditBox addBox(String key, int x, int y, int width, String value, int maxLength) {
        EditBox box = new EditorTextField(font, x, y, Math.max(24, width), 20, LorvifenGameEditorText.literal(key));
        setBoxBordered(box, false);
        setBoxMaxLength(box, Math.max(1, maxLength));
        setBoxValue(box, value);
        setBoxResponder(box, text -> {
            if (loaded && !guiPickerOpen) dirty = true;
        });
        fields.put(key, box);
        fieldStyles.add(new FieldStyle(box, x, y, Math.max(24, width), 20));
        return addRenderableWidget(box);
    }

    /**
     * Replaces the responder so edits to managed faction fields also mark the catalog as needing
     * apply.
     */
    private EditBox addManagedBox(String key, int x, int y, int width, String value, int maxLength) {
        EditBox box = addBox(key, x, y, width, value, maxLength);
        setBoxResponder(box, text -> {
            if (loaded) {
                catalogDirty = true;
                dirty = true;
            }
        });
        return box;
    }

    /**
     * The box is at least 48 by 36. For the Presentation description the listener shifts the style
     * ranges to follow the edit, comparing the stored text with the new one, and only then stores
     * the new text, so styles stay on the characters they covered.
     */
    private MultiLineEditBox addMultilineBox(String key, int x, int y, int width, int height, String value, int maxLength) {
        MultiLineEditBox box = new EditorMultilineField(
                font,
                x,
                y,
                Math.max(48, width),
                Math.max(36, height),
                LorvifenGameEditorText.literal(key),
                LorvifenGameEditorText.literal("")
        );
        setMultilineMaxLength(box, Math.max(1, maxLength));
        setMultilineValue(box, value);
        setMultilineValueListener(box, text -> {
            if (loaded && !guiPickerOpen) {
                dirty = true;
            }
            if ("presentation.description".equals(key) && activeTab == Tab.PRESENTATION) {
                FactionCatalog selected = selectedCatalog(factionCatalog());
                if (selected != null) {
                    JsonObject presentation = presentation(selected.id);
                    String old = string(presentation, "description", "");
                    presentation.add(
                            "descriptionStyles",
                            FactionTextStyleSupport.adjustForEdit(array(presentation, "descriptionStyles"), old, text)
                    );
                    presentation.addProperty("description", text == null ? "" : text);
                }
            }
        });
        multilineFields.put(key, box);
        multilineFieldStyles.add(new MultilineFieldStyle(box, x, y, Math.max(48, width), Math.max(36, height)));
        return addRenderableWidget(box);
    }

    /**
     * Adds one wrapped label and returns how many 12 px lines it takes, rounded up and at least 1;
     * a height of 25 gives 3.
     */
    private int addWrappedLabels(int x, int y, int width, String text, int color) {
        String value = text == null ? "" : text;
        labels.add(new TextLabel(x, y, value, color, Math.max(12, width)));
        return Math.max(1, (EditorLabelUi.height(
                font,
                LorvifenGameEditorText.literal(value),
                Math.max(12, width)
        ) + 11) / 12);
    }

    private List<String> wrapLabel(String text, int width) {
        String value = text == null ? "" : text.trim();
        if (value.isEmpty()) return List.of("");
        List<String> result = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : value.split("\\s+")) {
            String candidate = line.length() == 0 ? word : line + " " + word;
            if (line.length() == 0 || font.width(candidate) <= width) {
                line.setLength(0);
                line.append(candidate);
            } else {
                result.add(line.toString());
                line.setLength(0);
                line.append(word);
            }
        }
        if (line.length() > 0) result.add(line.toString());
        return result.isEmpty() ? List.of("") : List.copyOf(result);
    }

    /**
     * Removes each child through removeWidget, iterating over a copy because removal changes the
     * list.
     */
    @Override
    protected void clearWidgets() {
        for (net.minecraft.client.gui.components.events.GuiEventListener child : List.copyOf(super.children())) {
            removeWidget(child);
        }
    }

    private void drawPanel(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        DrmUiSkinRenderer.drawClientPanel(graphics, x, y, width, height, -1256250840, -12959926);
    }

    /**
     * Clips to the owning list's form region, chosen by which viewport is passed; flyout lists use
     * the modal key. Nothing is drawn when the content fits. A plain track and thumb are drawn
     * when no skin handles it.
     */
    private void drawListScrollbar(GuiGraphicsExtractor graphics, ListViewport viewport, int scroll, boolean dragging) {
        boolean clipped = fullForms.clip(graphics, viewport == stateViewport ? "states" : viewport == factionViewport ? "factions" : viewport == managedFactionViewport ? "managed" : "modal");
        try {
        if (viewport == null) return;
        ListScrollbar scrollbar = viewport.scrollbar(scroll);
        if (!scrollbar.visible()) return;
        if (DrmUiSkinRenderer.drawClientScrollbar(graphics, scrollbar.x(), scrollbar.y(), scrollbar.width(), scrollbar.height(), scrollbar.thumbY(), scrollbar.thumbHeight(), true, dragging)) {
            return;
        }
        graphics.fill(scrollbar.x(), scrollbar.y(), scrollbar.x() + scrollbar.width(), scrollbar.y() + scrollbar.height(), 1712396320);
        graphics.fill(scrollbar.x(), scrollbar.thumbY(), scrollbar.x() + scrollbar.width(), scrollbar.thumbY() + scrollbar.thumbHeight(), dragging ? -5767312 : -9459457);
        } finally {
            fullForms.unclip(graphics, clipped);
        }
    }

    /**
     * Starts a drag when the press hits the scrollbar of the current tab's list. Grabbing the
     * thumb keeps the grip point; clicking the track centers the thumb on the pointer.
     */
    private boolean beginListScrollbarDrag(double mouseX, double mouseY) {
        ListViewport viewport = activeTab == Tab.STATUSES ? stateViewport : activeTab == Tab.FACTION_MANAGEMENT ? managedFactionViewport : activeTab == Tab.PRESENTATION ? factionViewport : null;
        if (viewport == null) return false;
        int currentScroll = activeTab == Tab.STATUSES ? stateScroll : activeTab == Tab.FACTION_MANAGEMENT ? managedFactionScroll : factionScroll;
        ListScrollbar scrollbar = viewport.scrollbar(currentScroll);
        if (!scrollbar.contains(mouseX, mouseY)) return false;
        listScrollbarDragging = true;
        listScrollbarGrabOffsetY = scrollbar.thumbContains(mouseY) ? scrollbar.grabOffset(mouseY) : scrollbar.thumbHeight() / 2;
        updateListScrollFromMouse(mouseY);
        return true;
    }

    /**
     * Moves the current tab's list and rebuilds rows only when the offset actually changed.
     */
    private void updateListScrollFromMouse(double mouseY) {
        ListViewport viewport = activeTab == Tab.STATUSES ? stateViewport : activeTab == Tab.FACTION_MANAGEMENT ? managedFactionViewport : activeTab == Tab.PRESENTATION ? factionViewport : null;
        if (viewport == null) return;
        int next = viewport.scrollFromMouse(mouseY, listScrollbarGrabOffsetY);
        if (activeTab == Tab.STATUSES) {
            if (stateScroll == next) return;
            stateScroll = next;
        } else if (activeTab == Tab.FACTION_MANAGEMENT) {
            if (managedFactionScroll == next) return;
            managedFactionScroll = next;
        } else {
            if (factionScroll == next) return;
            factionScroll = next;
        }
        populateCompleteRows();
    }

    /**
     * Scrollbar geometry of a ListViewport. Its hit area reaches 6 px beyond each side of the 4 px
     * track so it is easier to grab.
     */
    private record ListScrollbar(int x, int y, int width, int height, int thumbY, int thumbHeight,
                                 boolean visible) {

        private boolean contains(double mouseX, double mouseY) {
            return visible && mouseX >= x - 6 && mouseX <= x + width + 6 && mouseY >= y && mouseY <= y + height;
        }

        private boolean thumbContains(double mouseY) {
            return visible && mouseY >= thumbY && mouseY <= thumbY + thumbHeight;
        }

        /**
         * Offset of the pointer inside the thumb, clamped to the thumb.
         */
        private int grabOffset(double mouseY) {
            return clamp((int) Math.round(mouseY) - thumbY, 0, thumbHeight);
        }
    }

    /**
     * Same drag start as the page lists, for the GUI picker list.
     */
    private boolean beginGuiScrollbarDrag(double mouseX, double mouseY) {
        if (guiViewport == null) return false;
        ListScrollbar bar = guiViewport.scrollbar(guiScroll);
        if (!bar.contains(mouseX, mouseY)) return false;
        guiScrollbarDragging = true;
        guiScrollbarGrabOffsetY = bar.thumbContains(mouseY)
                ? bar.grabOffset(mouseY)
                : bar.thumbHeight() / 2;
        updateGuiScrollFromMouse(mouseY);
        return true;
    }

    private void updateGuiScrollFromMouse(double mouseY) {
        if (guiViewport != null) guiScroll = guiViewport.scrollFromMouse(
                mouseY, guiScrollbarGrabOffsetY);
    }

    /**
     * Same drag start for the faction picker list.
     */
    private boolean beginFactionPickerScrollbarDrag(double mouseX, double mouseY) {
        if (factionPickerViewport == null) return false;
        ListScrollbar bar = factionPickerViewport.scrollbar(factionPickerScroll);
        if (!bar.contains(mouseX, mouseY)) return false;
        factionPickerScrollbarDragging = true;
        factionPickerScrollbarGrabOffsetY = bar.thumbContains(mouseY)
                ? bar.grabOffset(mouseY)
                : bar.thumbHeight() / 2;
        updateFactionPickerScrollFromMouse(mouseY);
        return true;
    }

    private void updateFactionPickerScrollFromMouse(double mouseY) {
        if (factionPickerViewport != null) factionPickerScroll = factionPickerViewport.scrollFromMouse(
                mouseY, factionPickerScrollbarGrabOffsetY);
    }

    /**
     * Same drag start for the load flyout list.
     */
    private boolean beginSettingsScrollbarDrag(double mouseX, double mouseY) {
        if (settingsViewport == null) return false;
        ListScrollbar bar = settingsViewport.scrollbar(settingsScroll);
        if (!bar.contains(mouseX, mouseY)) return false;
        settingsScrollbarDragging = true;
        settingsScrollbarGrabOffsetY = bar.thumbContains(mouseY)
                ? bar.grabOffset(mouseY)
                : bar.thumbHeight() / 2;
        updateSettingsScrollFromMouse(mouseY);
        return true;
    }

    private void updateSettingsScrollFromMouse(double mouseY) {
        if (settingsViewport != null) settingsScroll = settingsViewport.scrollFromMouse(
                mouseY, settingsScrollbarGrabOffsetY);
    }

    private GuiEventListener focusedWidget() { return getFocused(); }

    private boolean isFocusedWidget(GuiEventListener listener) { return getFocused() == listener; }

    /**
     * Focuses through EditorFocusTraversal and scrolls the form flow so the widget is visible.
     */
    private void invokeFocus(GuiEventListener listener) {
        EditorFocusTraversal.focusWidget(this, children(), listener);
        fullForms.reveal(listener);
    }

    /**
     * Input goes through DrmInput; a null listener handles nothing.
     */
    private static boolean invokeMouseClicked(GuiEventListener listener, double mouseX, double mouseY, int button) {
        return listener != null && DrmInput.mouseClicked(listener, mouseX, mouseY, button);
    }

    private static boolean invokeKeyPressed(GuiEventListener listener, int keyCode, int scanCode, int modifiers) {
        return listener != null && DrmInput.keyPressed(listener, keyCode, scanCode, modifiers);
    }

    private static boolean invokeCharTyped(GuiEventListener listener, char codePoint, int modifiers) {
        return listener != null && DrmInput.charTyped(listener, codePoint, modifiers);
    }

    private static boolean invokeMouseDragged(GuiEventListener listener, double mouseX, double mouseY,
            int button, double dragX, double dragY) {
        return listener != null && DrmInput.mouseDragged(listener, mouseX, mouseY, button, dragX, dragY);
    }

    private static boolean invokeMouseReleased(GuiEventListener listener, double mouseX, double mouseY, int button) {
        return listener != null && DrmInput.mouseReleased(listener, mouseX, mouseY, button);
    }

    private static void setBoxResponder(EditBox box, Consumer<String> responder) {
        box.setResponder(responder);
    }

    private static void setBoxMaxLength(EditBox box, int maxLength) {
        box.setMaxLength(maxLength);
    }

    private static void setBoxBordered(EditBox box, boolean bordered) {
        box.setBordered(bordered);
    }

    private static void setBoxValue(EditBox box, String value) {
        box.setValue(value == null ? "" : value);
    }

    private static String getBoxValue(EditBox box) {
        return box == null ? "" : box.getValue();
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

    /**
     * Reaches the inner text field of a MultiLineEditBox through MultilineEditBoxAccess.
     */
    private static MultilineTextField multilineTextField(MultiLineEditBox box) {
        return MultilineEditBoxAccess.textField(box);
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

    private static double multilineScrollAmount(MultiLineEditBox box) {
        return MultilineEditBoxAccess.scrollAmount(box);
    }

    /**
     * Start and end offsets of a line or selection view, read through MultilineEditBoxAccess.
     */
    private static int stringViewBegin(Object view) {
        return MultilineEditBoxAccess.beginIndex(view);
    }

    private static int stringViewEnd(Object view) {
        return MultilineEditBoxAccess.endIndex(view);
    }

    /**
     * In faction scope, the faction's override object if it exists, otherwise the global draft.
     * object() adds an empty stateOverrides object to the draft when none is there.
     */
    private JsonObject activeStateProfile() {
        if (factionStateScope && selectedStateFactionId >= 0) {
            JsonObject overrides = object(draft, "stateOverrides");
            JsonElement value = overrides.get(Integer.toString(selectedStateFactionId));
            return value != null && value.isJsonObject() ? value.getAsJsonObject() : draft;
        }
        return draft;
    }

    /**
     * True only in faction scope with a chosen faction that already has an override.
     */
    private boolean hasActiveStateOverride() {
        return factionStateScope && selectedStateFactionId >= 0
                && object(draft, "stateOverrides").has(Integer.toString(selectedStateFactionId));
    }

    /**
     * Copies the global mode, native states and custom states into a new override for the scoped
     * faction, so it starts equal to the global setup.
     */
    private void createStateOverride() {
        if (selectedStateFactionId < 0) {
            status = tr("lorvifen.faction_editor.statuses.select_faction_first");
            return;
        }
        syncActiveTab();
        JsonObject profile = new JsonObject();
        profile.addProperty("mode", string(draft, "mode", "native"));
        profile.add("nativeStates", object(draft, "nativeStates").deepCopy());
        profile.add("states", array(draft, "states").deepCopy());
        JsonObject overrides = object(draft, "stateOverrides");
        overrides.add(Integer.toString(selectedStateFactionId), profile);
        draft.add("stateOverrides", overrides);
        selectedState = 0;
        dirty = true;
        status = tr("lorvifen.faction_editor.statuses.override_created");
        init();
    }

    /**
     * Drops the override; the faction uses the global states again.
     */
    private void removeStateOverride() {
        if (selectedStateFactionId < 0) return;
        JsonObject overrides = object(draft, "stateOverrides");
        overrides.remove(Integer.toString(selectedStateFactionId));
        draft.add("stateOverrides", overrides);
        selectedState = 0;
        dirty = true;
        status = tr("lorvifen.faction_editor.statuses.override_removed");
        init();
    }

    /**
     * First id in display order, or -1 for an empty catalog.
     */
    private int firstFactionId() {
        return factionCatalog().stream().mapToInt(FactionCatalog::id).findFirst().orElse(-1);
    }

    /**
     * The scoped faction's name and id, or a prompt when none is chosen.
     */
    private String stateScopeFactionLabel() {
        if (selectedStateFactionId < 0) return tr("lorvifen.faction_editor.statuses.select_faction");
        return factionName(selectedStateFactionId) + "  [#" + selectedStateFactionId + "]";
    }

    /**
     * Name from the catalog, or a generated name for ids not in it.
     */
    private String factionName(int factionId) {
        for (FactionCatalog entry : factionCatalog()) if (entry.id == factionId) return entry.name;
        return "Faction " + factionId;
    }

    /**
     * Thresholds for the preview come from the managed faction with that id. Missing neutral and
     * friendly values default to 600 and 800, and an unknown id gets a preview faction with those
     * defaults.
     */
    private CustomNpcFactionAdapter.FactionDefinition previewFaction(int factionId) {
        for (JsonElement element : availableFactions) {
            if (element == null || !element.isJsonObject()) continue;
            JsonObject faction = element.getAsJsonObject();
            if (integer(faction, "id", -1) != factionId) continue;
            return new CustomNpcFactionAdapter.FactionDefinition(
                    factionId,
                    string(faction, "name", "Preview"),
                    managedFactionColorValue(faction),
                    integer(faction, "defaultPoints", 0),
                    integer(faction, "neutralPoints", 600),
                    integer(faction, "friendlyPoints", 800),
                    bool(faction, "hidden", false));
        }
        return new CustomNpcFactionAdapter.FactionDefinition(
                factionId, "Preview", 0x8DB7FF, 0, 600, 800, false);
    }

    /**
     * Guarantees at least one custom state by appending a neutral one to an empty list, then
     * returns the clamped selection.
     */
    private JsonObject selectedStateObject() {
        JsonArray states = array(activeStateProfile(), "states");
        if (states.size() == 0) {
            JsonObject state = new JsonObject();
            state.addProperty("id", "neutral");
            state.addProperty("minPoints", 0);
            state.addProperty("name", "Neutral");
            state.addProperty("color", "#D4D4D4");
            state.addProperty("description", "");
            states.add(state);
        }
        selectedState = clamp(selectedState, 0, states.size() - 1);
        return states.get(selectedState).getAsJsonObject();
    }

    /**
     * Positions in availableFactions of objects not marked delete, in array order.
     */
    private List<Integer> visibleManagedFactionIndexes() {
        List<Integer> indexes = new ArrayList<>();
        for (int index = 0; index < availableFactions.size(); index++) {
            JsonElement element = availableFactions.get(index);
            if (element != null && element.isJsonObject()
                    && !bool(element.getAsJsonObject(), "delete", false)) {
                indexes.add(index);
            }
        }
        return indexes;
    }

    /**
     * The managed faction under the clamped selection, or null when none is visible.
     */
    private JsonObject selectedManagedFaction() {
        List<Integer> indexes = visibleManagedFactionIndexes();
        if (indexes.isEmpty()) return null;
        selectedManagedFaction = clamp(selectedManagedFaction, 0, indexes.size() - 1);
        JsonElement element = availableFactions.get(indexes.get(selectedManagedFaction));
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    /**
     * Case-insensitive match among factions not marked delete.
     */
    private boolean managedFactionNameExists(String name) {
        for (JsonElement element : availableFactions) {
            if (element != null && element.isJsonObject()
                    && !bool(element.getAsJsonObject(), "delete", false)
                    && name.equalsIgnoreCase(string(element.getAsJsonObject(), "name", ""))) return true;
        }
        return false;
    }

    /**
     * Reads a color stored either as "#RRGGBB" or as a number and masks it to 24 bits; "#FF8000"
     * gives 0xFF8000 and 16711680 gives 0xFF0000. A null or unreadable value gives white.
     */
    private static int managedFactionColorValue(JsonObject faction) {
        JsonElement value = faction == null ? null : faction.get("color");
        if (value == null || value.isJsonNull()) return 0xFFFFFF;
        try {
            String text = value.getAsString().trim();
            if (text.startsWith("#") && text.length() == 7) return Integer.parseInt(text.substring(1), 16) & 0xFFFFFF;
            return value.getAsInt() & 0xFFFFFF;
        } catch (RuntimeException ignored) {
            return 0xFFFFFF;
        }
    }

    /**
     * Normalized "#RRGGBB" text for display.
     */
    private static String managedFactionColor(JsonObject faction) {
        return String.format(Locale.ROOT, "#%06X", managedFactionColorValue(faction));
    }

    /**
     * Accepts exactly six hex digits, with or without #, as 0xRRGGBB; "#FFF" or non-hex text gives
     * the fallback.
     */
    private static int parseColorValue(String value, int fallback) {
        String clean = value == null ? "" : value.trim();
        try {
            if (clean.startsWith("#")) clean = clean.substring(1);
            return clean.length() == 6 ? Integer.parseInt(clean, 16) & 0xFFFFFF : fallback;
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    private static String hostileIdsText(JsonObject faction) {
        List<String> ids = new ArrayList<>();
        for (JsonElement element : array(faction, "hostileIds")) {
            try { ids.add(Integer.toString(element.getAsInt())); } catch (RuntimeException ignored) { }
        }
        return String.join(", ", ids);
    }

    /**
     * Names and ids of the hostile factions; ids missing from the catalog use the generated name,
     * and entries that are not integers are skipped.
     */
    private String hostileFactionSummary(JsonObject faction) {
        List<String> names = new ArrayList<>();
        for (JsonElement element : array(faction, "hostileIds")) {
            try {
                int id = element.getAsInt();
                names.add(factionName(id) + " [#" + id + "]");
            } catch (RuntimeException ignored) { }
        }
        if (names.isEmpty()) {
            return tr("lorvifen.faction_editor.faction_picker.none_selected");
        }
        return tr("lorvifen.faction_editor.faction_picker.selected_count", names.size(), String.join(", ", names));
    }

    /**
     * Catalog entries except the faction being edited, since a faction cannot be hostile to
     * itself. Selected ids missing from the catalog get a hidden placeholder so they can still be
     * unticked. Search matches the name or the id's digits, and results are sorted by name, then
     * id.
     */
    private List<FactionCatalog> filteredFactionPickerEntries() {
        Map<Integer, FactionCatalog> entries = new LinkedHashMap<>();
        int excludedId = factionPickerPurpose == PickerPurpose.HOSTILE
                ? integer(selectedManagedFaction(), "id", -1)
                : -1;
        for (FactionCatalog entry : factionCatalog()) {
            if (entry.id != excludedId) entries.put(entry.id, entry);
        }
        for (int id : factionPickerSelection) {
            if (id >= 0 && id != excludedId) {
                entries.putIfAbsent(id, new FactionCatalog(
                        id, "Missing faction " + id, "#6E747D", true));
            }
        }
        String query = factionPickerSearch == null ? "" : factionPickerSearch.trim().toLowerCase(Locale.ROOT);
        return entries.values().stream()
                .filter(entry -> query.isBlank()
                        || entry.name.toLowerCase(Locale.ROOT).contains(query)
                        || Integer.toString(entry.id).contains(query))
                .sorted(Comparator.comparing(
                        (FactionCatalog entry) -> entry.name,
                        String.CASE_INSENSITIVE_ORDER)
                        .thenComparingInt(FactionCatalog::id))
                .toList();
    }

    /**
     * Merges applied managed factions with ids that appear only in presentations or overrides.
     * Order comes from factionOrder, then the older sortOrder values, then name and id. With order
     * [5, 2], faction 7 is listed after 5 and 2.
     */
    private List<FactionCatalog> factionCatalog() {
        Map<Integer, FactionCatalog> result = new LinkedHashMap<>();
        for (JsonElement element : availableFactions) {
            if (element == null || !element.isJsonObject()) continue;
            JsonObject entry = element.getAsJsonObject();
            int id = integer(entry, "id", -1);
            if (id >= 0 && !bool(entry, "delete", false)) {
                result.put(id, new FactionCatalog(id, string(entry, "name", "Faction " + id),
                        managedFactionColor(entry), bool(entry, "hidden", false)));
            }
        }
        for (String key : object(draft, "factions").keySet()) {
            int id = parseInt(key, -1);
            if (id >= 0) result.putIfAbsent(id, new FactionCatalog(id, "Faction " + id, "#FFFFFF", false));
        }
        for (String key : object(draft, "stateOverrides").keySet()) {
            int id = parseInt(key, -1);
            if (id >= 0) result.putIfAbsent(id, new FactionCatalog(id, "Faction " + id, "#FFFFFF", false));
        }
        Map<Integer, Integer> explicitOrder = new LinkedHashMap<>();
        JsonElement orderElement = draft.get("factionOrder");
        if (orderElement != null && orderElement.isJsonArray()) {
            int rank = 0;
            for (JsonElement element : orderElement.getAsJsonArray()) {
                try {
                    int id = element.getAsInt();
                    // A repeated id keeps its first rank.
                    if (id >= 0) explicitOrder.putIfAbsent(id, rank++);
                } catch (RuntimeException ignored) { }
            }
        }
        Map<Integer, Integer> legacyOrder = new LinkedHashMap<>();
        JsonObject presentations = object(draft, "factions");
        for (String key : presentations.keySet()) {
            int id = parseInt(key, -1);
            JsonElement element = presentations.get(key);
            if (id >= 0 && element != null && element.isJsonObject()) {
                legacyOrder.put(id, integer(element.getAsJsonObject(), "sortOrder", 0));
            }
        }
        return result.values().stream()
                .sorted(Comparator.comparingInt(
                        (FactionCatalog entry) -> explicitOrder.getOrDefault(entry.id, Integer.MAX_VALUE))
                        .thenComparingInt(entry -> legacyOrder.getOrDefault(entry.id, 0))
                        .thenComparing(entry -> entry.name, String.CASE_INSENSITIVE_ORDER)
                        .thenComparingInt(entry -> entry.id))
                .toList();
    }

    /**
     * Selects the pressed faction and records where and how it was grabbed. Nothing moves until
     * the pointer passes the drag threshold; an invalid row cancels instead.
     */
    private void beginFactionOrderDrag(HitRow row, double mouseX, double mouseY) {
        List<FactionCatalog> catalog = factionCatalog();
        int index = row == null ? -1 : row.index;
        if (index < 0 || index >= catalog.size()) {
            cancelFactionOrderDrag();
            return;
        }
        selectedFaction = index;
        factionOrderDragging = true;
        factionOrderDragMoved = false;
        draggedFactionId = catalog.get(index).id;
        factionOrderDropIndex = index;
        factionOrderDragStartX = mouseX;
        factionOrderDragStartY = mouseY;
        factionOrderGrabOffsetX = mouseX - row.x;
        factionOrderGrabOffsetY = mouseY - row.y;
        factionOrderDragWidth = row.width;
        factionOrderDragHeight = row.height;
        lastFactionOrderAutoScrollMs = 0L;
    }

    /**
     * Auto-scrolls 24 px, at most every 120 ms, while the pointer is in an edge band of a fifth of
     * the viewport, bounded to 10..20 px (16 px for an 80 px list). It then turns the pointer y
     * into a drop row; above the list means first, below means last.
     */
    private void updateFactionOrderDrag(double mouseX, double mouseY) {
        if (!factionOrderDragging || factionViewport == null) return;
        // Auto-scroll the list while the pointer stays near its top or bottom edge.
        long now = System.currentTimeMillis();
        int edge = Math.min(20, Math.max(10, factionViewport.height() / 5));
        int nextScroll = factionScroll;
        if (mouseY < factionViewport.y() + edge) nextScroll -= 24;
        else if (mouseY >= factionViewport.y() + factionViewport.height() - edge) nextScroll += 24;
        nextScroll = clamp(nextScroll, 0, factionViewport.maxScroll());
        if (nextScroll != factionScroll && now - lastFactionOrderAutoScrollMs >= 120L) {
            factionScroll = nextScroll;
            lastFactionOrderAutoScrollMs = now;
            populateCompleteRows();
        }
        List<FactionCatalog> catalog = factionCatalog();
        if (catalog.isEmpty()) {
            factionOrderDropIndex = -1;
            return;
        }
        LabelFlowLayout.Rows metrics = fullRowMetrics.get("factions");
        int row = metrics == null ? -1 : metrics.at(mouseY - factionViewport.y() + factionScroll);
        factionOrderDropIndex = clamp(row, 0, catalog.size() - 1);
        if (row < 0) factionOrderDropIndex = mouseY < factionViewport.y() ? 0 : catalog.size() - 1;
    }

    /**
     * Moves the dragged faction to the drop row when the drag really moved, and writes the new
     * order. It then keeps the same faction selected at its new position and rebuilds. A click
     * without movement only selects.
     */
    private void finishFactionOrderDrag() {
        List<FactionCatalog> catalog = new ArrayList<>(factionCatalog());
        int source = -1;
        for (int index = 0; index < catalog.size(); index++) {
            if (catalog.get(index).id == draggedFactionId) { source = index; break; }
        }
        int target = clamp(factionOrderDropIndex, 0, Math.max(0, catalog.size() - 1));
        int selectedId = draggedFactionId;
        boolean changed = factionOrderDragMoved && source >= 0 && target >= 0 && source != target;
        if (changed) {
            FactionCatalog moved = catalog.remove(source);
            catalog.add(clamp(target, 0, catalog.size()), moved);
            writeFactionOrder(catalog);
            status = tr("lorvifen.faction_editor.status.order_changed");
        }
        cancelFactionOrderDrag();
        for (int index = 0; index < catalog.size(); index++) {
            if (catalog.get(index).id == selectedId) { selectedFaction = index; break; }
        }
        init();
    }
    /**
     * List bounds with total and visible in the same unit, pixels after completeRows. maxScroll is
     * total minus visible, never negative.
     */
    private record ListViewport(int x, int y, int width, int height, int total, int visible) {
        private boolean contains(double mouseX, double mouseY) { return inside(mouseX, mouseY, x, y, width, height); }
        private int maxScroll() { return Math.max(0, total - Math.max(1, visible)); }
        /**
         * The track sits 5 px inside the right edge. The thumb is proportional and at least 18 px:
         * with a 96 px track, 100 visible and 300 total it is 32 px, and scroll 100 of 200 puts it
         * 32 px down.
         */
        private ListScrollbar scrollbar(int scroll) {
            int trackX = x + width - 5; int trackY = y + 2; int trackW = 4; int trackH = Math.max(1, height - 4); int maxScroll = maxScroll();
            if (maxScroll <= 0) return new ListScrollbar(trackX, trackY, trackW, trackH, trackY, trackH, false);
            int thumbH = Math.max(18, trackH * Math.max(1, visible) / Math.max(1, total)); int travel = Math.max(1, trackH - thumbH);
            int thumbY = trackY + travel * clamp(scroll, 0, maxScroll) / maxScroll; return new ListScrollbar(trackX, trackY, trackW, trackH, thumbY, thumbH, true);
        }
        /**
         * Inverse of scrollbar: the thumb top, less the grip offset, is mapped over the travel
         * onto 0..maxScroll and rounded.
         */
        private int scrollFromMouse(double mouseY, int grabOffset) {
            ListScrollbar bar = scrollbar(0); int maxScroll = maxScroll();
            if (!bar.visible() || maxScroll <= 0) return 0; int travel = Math.max(1, bar.height() - bar.thumbHeight());
            int relative = clamp((int) Math.round(mouseY) - bar.y() - clamp(grabOffset, 0, bar.thumbHeight()), 0, travel);
            return clamp(Math.round((float) (relative * maxScroll) / travel), 0, maxScroll);
        }
    }
    /**
     * A clickable row with a vertical clip band. contains requires the point inside both the row
     * and the band, and the five-argument constructor leaves the band unbounded.
     */
    private static final class HitRow { int x; int y; int width; int height; int index; int clipTop; int clipBottom; private HitRow(int x, int y, int width, int height, int index, int clipTop, int clipBottom) { this.x = x; this.y = y; this.width = width; this.height = height; this.index = index; this.clipTop = clipTop; this.clipBottom = clipBottom; } int x() { return x; } int y() { return y; } int width() { return width; } int height() { return height; } int index() { return index; } int clipTop() { return clipTop; } int clipBottom() { return clipBottom; } private HitRow(int x, int y, int width, int height, int index) { this(x, y, width, height, index, Integer.MIN_VALUE, Integer.MAX_VALUE); } boolean contains(double mx, double my) { return my >= clipTop && my < clipBottom && inside(mx, my, x, y, width, height); } }

    /**
     * Stores the full order as factionOrder and also writes each position as sortOrder into the
     * faction's presentation, creating presentation entries where none existed.
     */
    private void writeFactionOrder(List<FactionCatalog> catalog) { JsonArray order = new JsonArray(); JsonObject presentations = object(draft, "factions"); for (int index = 0; index < catalog.size(); index++) { FactionCatalog faction = catalog.get(index); order.add(faction.id); object(presentations, Integer.toString(faction.id)).addProperty("sortOrder", index); } draft.add("factionOrder", order); dirty = true; }
    /**
     * Clears all drag state so no ghost, marker or drop remains.
     */
    private void cancelFactionOrderDrag() { factionOrderDragging = false; factionOrderDragMoved = false; draggedFactionId = -1; factionOrderDropIndex = -1; factionOrderDragStartX = 0; factionOrderDragStartY = 0; factionOrderGrabOffsetX = 0; factionOrderGrabOffsetY = 0; factionOrderDragWidth = 0; factionOrderDragHeight = 0; lastFactionOrderAutoScrollMs = 0L; }
    /**
     * Draws the dragged row under the pointer, at the grab offset, while a moved drag is active
     * and the faction still exists; the label width is a multiple of 6, at least 24.
     */
    private void renderFactionOrderDragGhost(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        if (!factionOrderDragging || !factionOrderDragMoved || factionOrderDragWidth <= 0 || factionOrderDragHeight <= 0) return;
        FactionCatalog dragged = factionCatalog().stream().filter(entry -> entry.id == draggedFactionId).findFirst().orElse(null); if (dragged == null) return;
        EditorListDragUi.drawGhost(graphics, mouseX, mouseY, factionOrderGrabOffsetX, factionOrderGrabOffsetY, factionOrderDragWidth, factionOrderDragHeight, editorWidth(), editorHeight(), rect -> { graphics.text(font, "::", rect.x() + 6, rect.y() + 8, 0xFFA7FF70, false); boundedLabel(graphics, "faction.183911", dragged.name + "  [" + dragged.id + "]", rect.x() + 22, rect.y() + 8, Math.max(12, Math.max(4, (rect.width() - 30) / 6) * 6), 24, -1, false); });
    }
    /**
     * The faction under the clamped selection, or null for an empty catalog.
     */
    private FactionCatalog selectedCatalog(List<FactionCatalog> catalog) { return catalog == null || catalog.isEmpty() ? null : catalog.get(clamp(selectedFaction, 0, catalog.size() - 1)); }
    /**
     * The faction's presentation object, created and attached to the draft if missing.
     */
    private JsonObject presentation(int factionId) { return object(object(draft, "factions"), Integer.toString(factionId)); }
    /**
     * GUI files matching the search, sorted case-insensitively.
     */
    private List<String> filteredGuiFiles() { String needle = guiSearch == null ? "" : guiSearch.trim().toLowerCase(Locale.ROOT); return factionGuiFiles.stream().filter(path -> needle.isBlank() || path.toLowerCase(Locale.ROOT).contains(needle)).sorted(String.CASE_INSENSITIVE_ORDER).toList(); }
    /**
     * First free "state_N" counting up from the list size plus one; three states using ids up to
     * state_4 give state_5.
     */
    private String uniqueStateId(JsonArray states) { Set<String> ids = new LinkedHashSet<>(); for (JsonElement e : states) if (e != null && e.isJsonObject()) ids.add(string(e.getAsJsonObject(), "id", "")); int i = states.size() + 1; while (ids.contains("state_" + i)) i++; return "state_" + i; }
    /**
     * Text of the single-line or multiline box with this key, or an empty string when the tab has
     * no such box.
     */
    private String value(String key) { EditBox box = fields.get(key); if (box != null) return getBoxValue(box); MultiLineEditBox multiline = multilineFields.get(key); return multiline == null ? "" : getMultilineValue(multiline); }
    /**
     * Splits the editor width less 80 px into three panels with 16 px gaps. At a width of 960
     * outside Presentation: left 190 and right 280 give main 410 at x 230, and right at x 656.
     * Presentation gives the main list at least 260 px and the remainder to the right panel.
     */
    private FactionLayout factionLayout() { int available = editorWidth() - 80; int minimumMain = activeTab == Tab.PRESENTATION ? 260 : 280; int leftW = clamp(resizedLeftWidth < 0 ? 190 : resizedLeftWidth, 170, Math.max(170, Math.min(400, available - minimumMain - 240)));
        int defaultRight = activeTab == Tab.PRESENTATION ? available - leftW - clamp(Math.round((available - leftW) * 0.28f), 260, 300) : 280;
        int rightW = clamp(resizedRightWidths.getOrDefault(activeTab, defaultRight), 240, Math.max(240, available - leftW - minimumMain));
        int mainX = 24 + leftW + 16; int mainW = available - leftW - rightW; return new FactionLayout(112, editorHeight() - 24, 24, leftW, mainX, mainW, mainX + mainW + 16, rightW); }
    /**
     * Each rail is 8 px wide and starts 4 px right of the panel it resizes, inside the 16 px gap.
     */
    private boolean panelResizeContains(FactionLayout l, int panel, double x, double y) { int rail = panel == 1 ? l.leftX() + l.leftW() + 4 : l.mainX() + l.mainW() + 4; return inside(x, y, rail, l.top(), 8, l.bottom() - l.top()); }
    /**
     * Rails highlight on hover only when no blocking flyout is open.
     */
    private void drawPanelResizeBars(GuiGraphicsExtractor graphics, FactionLayout l, int mouseX, int mouseY) { for (int panel = 1; panel <= 2; panel++) EditorResizeBarUi.draw(graphics, panel == 1 ? l.leftX() + l.leftW() + 4 : l.mainX() + l.mainW() + 4, l.top(), 8, l.bottom() - l.top(), false, !blockingFlyoutOpen() && panelResizeContains(l, panel, mouseX, mouseY), resizingPanel == panel); }
    /**
     * Starts a resize on a left press on either rail, unless a modal, flyout or dropdown is open.
     * Edits are synced first, and the focused box's key is remembered so each rebuild can focus it
     * again.
     */
    private boolean beginPanelResize(double x, double y, int button) { if (button != 0 || blockingFlyoutOpen() || textAlignment.isOpen() || textStyleRect != null || colorPickerRect != null || EditorDropdownLayer.isOpen(this)) return false; FactionLayout l = factionLayout(); int panel = panelResizeContains(l, 1, x, y) ? 1 : panelResizeContains(l, 2, x, y) ? 2 : 0; if (panel == 0) return false; syncActiveTab(); resizingPanel = panel; panelResizeGrabOffset = x - (panel == 1 ? l.leftX() + l.leftW() : l.rightX()); panelResizeFocus = ""; GuiEventListener focus = focusedWidget(); for (var e : fields.entrySet()) if (e.getValue() == focus) { panelResizeFocus = e.getKey(); panelResizeMultiline = false; } for (var e : multilineFields.entrySet()) if (e.getValue() == focus) { panelResizeFocus = e.getKey(); panelResizeMultiline = true; } return true; }
    // Rebuilds the widgets at the new panel widths and restores the focus remembered when the drag began.
    private void resizePanels(double x) { syncActiveTab(); int boundary = (int) Math.round(x - panelResizeGrabOffset); if (resizingPanel == 1) resizedLeftWidth = boundary - 24; else resizedRightWidths.put(activeTab, editorWidth() - 24 - boundary); init(); GuiEventListener focus = panelResizeMultiline ? multilineFields.get(panelResizeFocus) : fields.get(panelResizeFocus); if (focus != null) invokeFocus(focus); }
    /**
     * The status preview starts 50 px above the panel bottom; the right form region and the
     * description boxes stay above it.
     */
    private static int statusPreviewY(FactionLayout layout) { return layout.bottom() - 50; }
    /**
     * Converts editor coordinates to scaled ones for the scissor, rounding outward so edge pixels
     * are kept.
     */
    private void enableEditorScissor(GuiGraphicsExtractor graphics, int x1, int y1, int x2, int y2) { double scale = renderScale(); graphics.enableScissor((int) Math.floor(x1 * scale), (int) Math.floor(y1 * scale), (int) Math.ceil(x2 * scale), (int) Math.ceil(y2 * scale)); }
    private static void disableEditorScissor(GuiGraphicsExtractor graphics) { graphics.disableScissor(); }
    /**
     * Close confirmation, centered, at most 420 wide and 140 tall.
     */
    private ModalRect closeConfirmRect() { int width = Math.min(420, editorWidth() - 40), height = 140; return new ModalRect((editorWidth() - width) / 2, (editorHeight() - height) / 2, width, height); }
    /**
     * Editor scale from the window size and GUI scale, computed by EditorViewport.
     */
    private double renderScale() { return EditorViewport.scale(width, height, 960, 540, Minecraft.getInstance().getWindow().getGuiScale()); }
    /**
     * Mouse and screen values divided by the render scale are editor coordinates.
     */
    private double toEditorMouse(double value) { return value / renderScale(); }
    private int editorWidth() { return EditorViewport.width(width, renderScale(), 960); }
    private int editorHeight() { return EditorViewport.height(height, renderScale(), 540); }

    /**
     * Returns the object under key. A missing or non-object value is replaced by a new empty
     * object that is attached to root, so reads can add keys to the draft.
     */
    private static JsonObject object(JsonObject root, String key) { JsonElement value = root == null ? null : root.get(key); if (value != null && value.isJsonObject()) return value.getAsJsonObject(); JsonObject created = new JsonObject(); if (root != null) root.add(key, created); return created; }
    /**
     * Same as object for arrays: a missing or non-array value becomes an attached empty array.
     */
    private static JsonArray array(JsonObject root, String key) { JsonElement value = root == null ? null : root.get(key); if (value != null && value.isJsonArray()) return value.getAsJsonArray(); JsonArray created = new JsonArray(); if (root != null) root.add(key, created); return created; }
    /**
     * Primitive values are read as text; anything else, or a failure, gives the fallback.
     */
    private static String string(JsonObject root, String key, String fallback) { try { JsonElement value = root == null ? null : root.get(key); return value != null && value.isJsonPrimitive() ? value.getAsString() : fallback; } catch (RuntimeException ignored) { return fallback; } }
    /**
     * Primitive values are read as int; text that does not convert gives the fallback.
     */
    private static int integer(JsonObject root, String key, int fallback) { try { JsonElement value = root == null ? null : root.get(key); return value != null && value.isJsonPrimitive() ? value.getAsInt() : fallback; } catch (RuntimeException ignored) { return fallback; } }
    private static long longValue(JsonObject root, String key, long fallback) { try { JsonElement value = root == null ? null : root.get(key); return value != null && value.isJsonPrimitive() ? value.getAsLong() : fallback; } catch (RuntimeException ignored) { return fallback; } }
    private static boolean bool(JsonObject root, String key, boolean fallback) { try { JsonElement value = root == null ? null : root.get(key); return value != null && value.isJsonPrimitive() ? value.getAsBoolean() : fallback; } catch (RuntimeException ignored) { return fallback; } }
    /**
     * Trims before parsing; null or bad text gives the fallback.
     */
    private static int parseInt(String value, int fallback) { try { return Integer.parseInt(value == null ? "" : value.trim()); } catch (NumberFormatException ignored) { return fallback; } }
    /**
     * Six hex digits become an opaque ARGB color; "#8DB7FF" gives 0xFF8DB7FF.
     */
    private static int parseColor(String value, int fallback) { String clean = value == null ? "" : value.trim(); try { if (clean.startsWith("#")) clean = clean.substring(1); return clean.length() == 6 ? 0xFF000000 | Integer.parseInt(clean, 16) : fallback; } catch (NumberFormatException ignored) { return fallback; } }
    /**
     * A throwable gives its message or its class name; any other value gives its trimmed text or
     * "unknown error".
     */
    private static String safeMessage(Object value) { if (value instanceof Throwable throwable) { String message = throwable.getMessage(); return message == null || message.isBlank() ? throwable.getClass().getSimpleName() : message; } String text = value == null ? "" : value.toString().trim(); return text.isBlank() ? "unknown error" : text; }
    private static String tr(String key, Object... arguments) { return I18n.get(key, arguments); }
    /**
     * Half-open rectangle test; a zero or negative size contains nothing.
     */
    private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) { return width > 0 && height > 0 && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height; }
    private static int clamp(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }
    /**
     * Adds a button, then tags the StyledButton that addButton just appended with its role; the
     * same holds for addPage and addToggle.
     */
    private Button addChoice(int x, int y, int width, String label, Button.OnPress press) { Button button = addButton(x, y, width, label, press); formStyles.put(styledButtons.get(styledButtons.size() - 1), new EditorFormStyle.State(EditorFormStyle.Role.CHOICE, false)); return button; }
    private Button addPage(int x, int y, int width, String label, boolean selected, Button.OnPress press) { Button button = addButton(x, y, width, label, press); formStyles.put(styledButtons.get(styledButtons.size() - 1), new EditorFormStyle.State(EditorFormStyle.Role.PAGE, selected)); return button; }
    private Button addToggle(int x, int y, int width, String label, boolean selected, Button.OnPress press) { Button button = addButton(x, y, width, label, press); formStyles.put(styledButtons.get(styledButtons.size() - 1), new EditorFormStyle.State(EditorFormStyle.Role.SWITCH, selected)); return button; }
}
