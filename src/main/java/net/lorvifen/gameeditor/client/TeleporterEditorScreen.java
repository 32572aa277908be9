/*
 * Runs a client screen that edits a teleporter set held as JSON in a TeleporterDocument draft:
 * categories, interaction conditions, destinations with their commands, and presentation settings
 * such as fades and sounds. Every rebuild goes through init(), which throws away all widgets,
 * labels, hit rows and viewports and lays them out again from fields, so any state that must
 * survive a rebuild lives in fields. When a modal layer (file flyout, picker, save-as or close
 * confirmation) is open, it takes over the widget set. Widget text reaches the draft only through
 * syncFields(), which writes the boxes back and then re-parses the whole document, so callers run
 * it before reading or changing the draft. Loads, lists and saves go out through
 * EditorJsonPipeline and come back in the receiveServerJson callbacks, which accept only the
 * request ids this screen tracks. Drawing is scaled by renderScale(), and mouse input is divided
 * by the same factor before any hit test.
 */
package net.lorvifen.gameeditor.client;

import net.lorvifen.gameeditor.client.compat.DrmTextColor;
import net.lorvifen.gameeditor.client.compat.DrmInput;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.api.client.EditorFlyoutUi;
import net.lorvifen.gameeditor.api.client.EditorLabelUi;
import net.lorvifen.gameeditor.api.client.EditorMultilineScrollbar;
import net.lorvifen.gameeditor.api.client.LorvifenRpgMakerClientApi;
import net.lorvifen.gameeditor.api.client.QuestCompatClientService;
import net.lorvifen.gameeditor.api.client.ServerJsonClientReceiver;
import net.lorvifen.gameeditor.dialogue.DialogueConditionGroup;
import net.lorvifen.gameeditor.dialogue.DialogueConditionGroupEditorModel;
import net.lorvifen.gameeditor.dialogue.DialogueConditionPanel;
import net.lorvifen.gameeditor.dialogue.DialogueDocument;
import net.lorvifen.gameeditor.layout.EditorControlStyle;
import net.lorvifen.gameeditor.layout.EditorViewport;
import net.lorvifen.gameeditor.layout.LabelFlowLayout;
import net.lorvifen.gameeditor.teleporter.TeleporterCommandTiming;
import net.lorvifen.gameeditor.teleporter.TeleporterDocument;
import net.lorvifen.gameeditor.teleporter.TeleporterMedia;
import net.lorvifen.gameeditor.teleporter.TeleporterSound;
import net.lorvifen.gameeditor.text.RichTextStyleSupport;
import net.lorvifen.gameeditor.text.TextBoxAlignment;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.lorvifen.gameeditor.client.compat.EditBox;
import net.lorvifen.gameeditor.client.compat.MultiLineEditBox;
import net.minecraft.client.gui.components.MultilineTextField;
import net.minecraft.client.gui.components.Whence;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.neoforged.fml.ModList;

/**
 * The screen builds labels, separators and hit rows into these lists on each layout pass and edits
 * the draft document in place.
 *
 * Editor screen for a teleporter document. The per-frame lists (labels, separators, styled
 * buttons, hit rows) are filled while widgets are built. Checked-item sets hold the live JSON
 * elements themselves, so entries only match while the same array instances are kept.
 *
 * Editor for a teleporter set held as TeleporterDocument JSON. Flyouts, the save-as dialog, the
 * close confirmation and pickers are modal states that init() rebuilds from these fields.
 *
 * Editor for a teleporter set. Every edit goes through syncFields, which copies widget text into
 * the draft and re-parses it.
 *
 * Client screen for editing a teleporter document, split into categories, interaction,
 * destinations and presentation sections. It also receives JSON sent by the server.
 */
final class TeleporterEditorScreen extends LorvifenEditorScreen implements ServerJsonClientReceiver {

    /**
     * Which file flyout is open. LOAD replaces the draft with the chosen set, IMPORT merges it in
     * according to importMode, and NONE shows the editor.
     */
    private enum FlyoutMode {
        NONE,
        LOAD,
        IMPORT
    }

    /**
     * FULL appends the source destinations and any missing categories. COORDINATES copies only one
     * chosen source destination's target onto the selected destination.
     */
    private enum ImportMode {
        FULL,
        COORDINATES
    }

    /**
     * Content of the middle and right panels, chosen by the left navigation buttons. Only the
     * active section's widgets exist at any time.
     */
    private enum Section {
        CATEGORIES,
        INTERACTION,
        DESTINATIONS,
        PRESENTATION
    }

    /**
     * Which picker is active. GUI, SOUND and IMPORT_COORDINATE show the modal list built by
     * addPickerWidgets. The two lock modes, DESTINATION_CATEGORY and COMMAND_TIMING set the mode
     * only briefly, then openPickerDropdown replaces it with an inline dropdown.
     */
    private enum PickerMode {
        NONE,
        GUI,
        GLOBAL_LOCK,
        DESTINATION_LOCK,
        DESTINATION_CATEGORY,
        COMMAND_TIMING,
        SOUND,
        IMPORT_COORDINATE
    }

    /**
     * Names the two transition sounds. jsonKey is the property under the transition object that
     * holds each TeleporterSound.
     */
    private enum SoundSlot {
        DEPARTURE("departureSound"),
        ARRIVAL("arrivalSound");

        private final String jsonKey;

        SoundSlot(String jsonKey) {
            this.jsonKey = jsonKey;
        }

        String jsonKey() {
            return jsonKey;
        }
    }

    /**
     * Scrollbar being dragged. Each constant maps to one viewport and one scroll field through
     * viewportForScroll, scrollForTarget and setScrollForTarget.
     */
    private enum ScrollTarget {
        NONE,
        CATEGORY,
        DESTINATION,
        INTERACTION_CONDITIONS,
        DESTINATION_CONDITIONS,
        COMMANDS,
        FILE,
        PICKER
    }

    /**
     * Tab shown in the right panel for the selected destination. It is part of the fullForms key,
     * so each tab keeps its own flowed layout.
     */
    private enum DestinationDetailTab {
        INFO,
        CONDITIONS,
        COMMANDS
    }

    /**
     * List being reordered by drag. Categories and destinations are tracked by entry id and
     * conditions by index.
     */
    private enum DragTarget {
        NONE,
        CATEGORY,
        DESTINATION,
        INTERACTION_CONDITION,
        DESTINATION_CONDITION
    }

    /**
     * Column geometry from editorLayout(), in editor (unscaled) pixels. top and bottom bound the
     * content panels, and each column has an x and a width.
     */
    private record EditorLayout(int top, int bottom, int leftX, int leftW, int middleX, int middleW, int rightX,
            int rightW) {
    }

    /**
     * Mutable label, so the form flows can move it. Reflow callbacks rewrite y and width after
     * measuring the wrapped text.
     */
    private static final class TextLabel {

        int x;

        int y;

        String text;

        /**
         * ARGB colour passed unchanged to EditorLabelUi.draw.
         */
        int color;
        /**
         * Wrap width. Integer.MAX_VALUE from the short constructor means the label sets no wrap
         * limit of its own; drawing still uses at least 12.
         */
        int width;

        private TextLabel(int x, int y, String text, int color, int width) {
            this.x = x;
            this.y = y;
            this.text = text;
            this.color = color;
            this.width = width;
        }

        int x() { return x; }
        int y() { return y; }
        String text() { return text; }
        int color() { return color; }
        int width() { return width; }

        /**
         * Label with no wrap width of its own; see width.
         */
        private TextLabel(int x, int y, String text, int color) {
            this(x, y, text, color, Integer.MAX_VALUE);
        }
    }

    /**
     * A caption followed by a divider that runs to x + width. A blank label makes the divider
     * start at x.
     */
    private record SectionSeparator(int x, int y, int width, String label) {
    }

    /**
     * Backdrop geometry for one single-line box, kept apart from the widget so
     * renderFieldBackdrops can draw the skinned frame behind it. y is rewritten by the reflow
     * callbacks.
     */
    private static final class FieldStyle
    {
        EditBox box;
        int x;
        int y;
        int width;
        int height;

        private FieldStyle(
                EditBox box,
                int x,
                int y,
                int width,
                int height
        )
        {
            this.box = box;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        EditBox box()
        {
            return box;
        }

        int x()
        {
            return x;
        }

        int y()
        {
            return y;
        }

        int width()
        {
            return width;
        }

        int height()
        {
            return height;
        }

    }

    /**
     * Backdrop geometry for one multiline box, used the same way as FieldStyle.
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
     * Draw data for a button. The native Control widget handles input, and renderButtons paints
     * this record over it. The fields are mutable for the form flows. Because equals is not
     * overridden, maps keyed by a StyledButton match only that exact instance.
     */
    private static final class StyledButton {
        int x;
        int y;
        int width;
        int height;
        String label;
        /**
         * Selected look used when no EditorFormStyle.State is registered for the button.
         */
        boolean active;

        private StyledButton(int x, int y, int width, int height, String label, boolean active) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.label = label;
            this.active = active;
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

        boolean active() {
            return active;
        }

        /**
         * Plain action button, never drawn as selected.
         */
        private StyledButton(int x, int y, int width, int height, String label) {
            this(x, y, width, height, label, false);
        }
    }

    /**
     * Hit rectangle for modals and for the text style menu. contains uses the same half-open test
     * as inside().
     */
    private record ModalRect(int x, int y, int width, int height) {
        boolean contains(double mouseX, double mouseY) {
            return TeleporterEditorScreen.inside(mouseX, mouseY, x, y, width, height);
        }
    }

    /**
     * Role and selected flag for each styled button. A button missing here draws as ACTION and
     * uses its own active flag.
     */
    private final EditorFormStyle.Roles<StyledButton> formStyles =
            new EditorFormStyle.Roles<>();
    /**
     * Used by normalizeDraftKeepingChecks to turn the draft into text before it is parsed again.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /**
     * While a request field holds this value, requestMatches accepts any reply id. This covers a
     * reply that is delivered before the pipeline call has returned its real id.
     */
    private static final long REQUEST_PENDING = -2L;
    /**
     * Minimum editor surface handed to EditorViewport. Windows smaller than this are scaled down
     * through renderScale().
     */
    private static final int TELEPORTER_MIN_WIDTH = 960;
    private static final int TELEPORTER_MIN_HEIGHT = 512;
    /**
     * Passed on to the GUI maker and to the editor select screen.
     */
    private final int entityId;
    /**
     * The dialogue document this screen works with, handed on unchanged whenever another editor
     * screen is opened from here.
     */
    private final DialogueDocument editorDocument;
    private final EditorJsonPipeline jsonPipeline;
    /** How the editor was opened: create_new, use_default or load_existing. */
    private final String sourceMode;
    /**
     * Single-line boxes of the current build, by key. syncFields writes a value back only when its
     * key is present, so sections that are not shown leave the draft untouched.
     */
    private final Map<String, EditBox> fields = new LinkedHashMap<>();
    /**
     * Multiline boxes of the current build, by key; read the same way as fields.
     */
    private final Map<String, MultiLineEditBox> multilineFields = new LinkedHashMap<>();
    private final List<FieldStyle> fieldStyles = new ArrayList<>();
    private final List<MultilineFieldStyle> multilineFieldStyles = new ArrayList<>();
    private final List<TextLabel> labels = new ArrayList<>();
    private final List<SectionSeparator> separators = new ArrayList<>();
    private final List<StyledButton> styledButtons = new ArrayList<>();
    /**
     * Measured row heights per list key (category, destination, command, interaction, conditions,
     * file, picker), filled by completeRows. Drag and insertion code read row tops from here.
     */
    private final Map<String, LabelFlowLayout.Rows> fullRowMetrics = new HashMap<>();
    /**
     * Scroll offsets after completeRows has clamped them. populateCompleteRows copies them back
     * into the scroll fields.
     */
    private final Map<String, Integer> fullRowOffsets = new HashMap<>();
    /**
     * Flow layout for the picker modal. It clips drawing and gates clicks to its region.
     */
    private final EditorOwnerFormFlow pickerForms = new EditorOwnerFormFlow();
    /**
     * Flow and hit regions for the text style menu. It is reset when completeStyleReady is false.
     */
    private final EditorOwnerTextFlow styleLabels = new EditorOwnerTextFlow();
    /**
     * False until renderTextStyleMenu has reset styleLabels for the current menu rectangle.
     */
    private boolean completeStyleReady;
    /**
     * Flow layout for the main editor panels, keyed by section and tab. Its clip and allows calls
     * keep drawing and clicks inside the panel that owns each piece.
     */
    private final EditorOwnerFormFlow fullForms = new EditorOwnerFormFlow();
    /**
     * Identity map from each draw record to its native widget. It is used for reflow, clipping and
     * the enabled state.
     */
    private final Map<StyledButton, Button> nativeFormButtons = new IdentityHashMap<>();
    private final List<HitRow> categoryRows = new ArrayList<>();
    /**
     * Checked destination ids. Ids are stored rather than objects, so the checks survive the
     * re-parse in syncFields.
     */
    private final Set<String> checkedDestinations = new HashSet<>();
    /**
     * Checked category ids, kept by id for the same reason as checkedDestinations.
     */
    private final Set<String> checkedCategories = new HashSet<>();
    /**
     * Identity set of command elements. After each re-parse, normalizeDraftKeepingChecks moves the
     * checks to the new instances by index.
     */
    private final Set<JsonElement> checkedCommands = Collections.newSetFromMap(new IdentityHashMap<>());
    private final List<HitRow> destinationRows = new ArrayList<>();
    private final List<HitRow> commandRows = new ArrayList<>();
    private final List<HitRow> fileRows = new ArrayList<>();
    private final List<HitRow> pickerRows = new ArrayList<>();
    private final List<ConditionHitRow> conditionRows = new ArrayList<>();
    /**
     * Sorted set file names from the last teleporter_set list reply; the save-as check and the
     * file flyout read it.
     */
    private final List<String> setFiles = new ArrayList<>();
    /**
     * Sorted GUI file names from the last gui list reply, shown by the GUI picker.
     */
    private final List<String> guiFiles = new ArrayList<>();
    /**
     * Sound instances started by previews, kept so stopSoundPreview can stop them.
     */
    private final List<SoundInstance> activeSoundPreviews = new ArrayList<>();
  /**
   * Working document. Every syncFields replaces it with a freshly parsed copy, so a JsonObject
   * taken from it must not be kept across a syncFields call.
   */
  private TeleporterDocument draft = TeleporterDocument.defaults();
    /**
     * Set path relative to the teleporters folder. Blank means the draft has never been saved, and
     * save() then opens save-as.
     */
    private String currentPath = "";
    /**
     * Id of the selected category, not an index. Blank means none.
     */
    private String selectedCategory = "";
    private String categorySearch = "";
    private String selectedDestination = "";
    private String destinationSearch = "";
    /**
     * Pixel offset into the category list once populateCompleteRows has run. The mouse wheel moves
     * it 30 at a time.
     */
    private int categoryScroll;
    private int destinationScroll;
    /**
     * Selected condition for each scope. setConditionIndex keeps it at zero or above.
     */
    private int interactionConditionIndex;
    private int destinationConditionIndex;
    private int interactionConditionScroll;
    private int destinationConditionScroll;
    private DestinationDetailTab destinationDetailTab = DestinationDetailTab.INFO;
    /**
     * -1 when the selected destination has no commands. ensureCommandSelection clamps it to the
     * command list.
     */
    private int selectedCommandIndex = -1;
    private int commandScroll;
    /**
     * Guards the first-open work in init(): the list request and the sourceMode handling run only
     * once.
     */
    private boolean initialized;
    /**
     * False while a load is outstanding. Box responders mark the draft dirty only when this is
     * true, so filling boxes from a load does not count as an edit.
     */
    private boolean loaded = true;
    private boolean dirty = false;
    private boolean closeConfirmOpen = false;
    /**
     * Set by the close dialog's save. The save reply closes the screen on success and clears the
     * flag on failure.
     */
    private boolean closeAfterSave = false;
    private FlyoutMode flyoutMode = FlyoutMode.NONE;
    private ImportMode importMode = ImportMode.FULL;
    private String fileSearch = "";
    private String selectedFile = "";
    private int fileScroll;
    private boolean saveAsOpen = false;
    private String saveAsName = "new_teleporter_set";
    /**
     * Id of the outstanding load. -1 at start, so no reply matches before a request is sent.
     */
    private long loadRequest = -1L;
    private long saveRequest = -1L;
    /**
     * Whether the pending load merges into the draft instead of replacing it.
     */
    private boolean importing;
    private String status = "";
    /**
     * List clicked last. In the destinations section, handleListClipboard uses it to choose
     * between destination, command and condition.
     */
    private String clipboardList = "category";
    private Section activeSection = Section.CATEGORIES;
    private PickerMode pickerMode = PickerMode.NONE;
    private String pickerSearch = "";
    /**
     * Sound namespaces the sound picker shows. An empty set means all of them.
     */
    private final Set<String> pickerNamespaces = new LinkedHashSet<>();
    /**
     * Identity set of checked condition elements for both scopes. It is rebuilt by index after
     * each re-parse.
     */
    private final Set<JsonElement> checkedConditions = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Frozen copy of this screen, drawn behind an open modal and built by prepareModalBackground.
     * Null when no modal is open.
     */
    private TeleporterEditorScreen modalBackground;
    private String pickerSelection = "";
    private int pickerScroll = 0;
  /**
   * Source document kept while the coordinate source picker is open.
   */
  private TeleporterDocument pendingCoordinateImport;
    private SoundSlot soundSlot = SoundSlot.DEPARTURE;
    private float pickerSoundVolume = 1.0F;
    private float pickerSoundPitch = 1.0F;
    /**
     * Position of the control that opened the picker. pickerRect places the modal 24 below it, or
     * centres it when the anchor is zero or less.
     */
    private int pickerAnchorX;
    private int pickerAnchorY;
    private int pickerAnchorWidth;
    /**
     * Viewports are null until their list is laid out in the current build, and every user checks
     * for null.
     */
    private ListViewport fileViewport;
    private ListViewport pickerViewport;
    private ListViewport categoryViewport;
    private ListViewport destinationViewport;
    private ListViewport interactionConditionViewport;
    private ListViewport destinationConditionViewport;
    private ListViewport commandViewport;
    private ScrollTarget scrollbarDragging = ScrollTarget.NONE;
    /**
     * Distance from the top of the thumb to the pointer when it was grabbed, so the thumb does not
     * jump under the pointer.
     */
    private int scrollbarGrabOffsetY;
    private DragTarget dragTarget = DragTarget.NONE;
    private String draggedEntryId = "";
    private int draggedConditionIndex = -1;
    /**
     * Insertion slot in the visible list, from 0 to the row count.
     */
    private int dragDropIndex = -1;
    private double dragStartX;
    private double dragStartY;
    private double dragGrabOffsetX;
    private double dragGrabOffsetY;
    private int dragSourceWidth;
    private int dragSourceHeight;
    private boolean dragMoved;
    private long lastDragAutoScrollMs;
    /**
     * True while a left press that started in the description box is being dragged. Drags and the
     * release then go to that box instead of the focused widget.
     */
    private boolean draggingDescriptionSelection;
    /**
     * Bounds of the open text style menu, or null when it is closed. The other rectangles are hit
     * areas recorded while the menu draws.
     */
    private ModalRect textStyleRect;
    private final EditorTextAlignmentControl textAlignment = new EditorTextAlignmentControl();
    private ModalRect textStylePaletteRect;
    private ModalRect textStyleBoldRect;
    private ModalRect textStyleItalicRect;
    private ModalRect textStyleUnderlineRect;
    private ModalRect textStyleStrikeRect;
    private ModalRect textStyleApplyRect;
    private ModalRect textStyleClearRect;
    private ModalRect textStyleCloseRect;
    /**
     * Character range of the description that the menu will style. -1 until the menu opens.
     */
    private int textStyleStart = -1;
    private int textStyleEnd = -1;
    /**
     * Colour components of the pending style, each from 0 to 255.
     */
    private int textStyleR = 224;
    private int textStyleG = 224;
    private int textStyleB = 224;
    private boolean textStyleBold;
    private boolean textStyleItalic;
    private boolean textStyleUnderline;
    private boolean textStyleStrike;
    /**
     * Set by the clear button, so that apply removes styles in the range instead of adding one.
     * Any other style change resets it.
     */
    private boolean textStyleClearPending;
    /**
     * Sound ids built once by soundIds(), then reused.
     */
    private Set<String> cachedSoundIds;

    /**
     * Keeps document.copy() of the dialogue document, or an empty document for null. sourceMode is
     * trimmed and lower-cased so init() can compare it with plain equals. ensureSelection runs
     * against the default draft, so a destination is selected before the first layout.
     */
    TeleporterEditorScreen(int entityId, DialogueDocument document, String sourceMode) {
        super(LorvifenGameEditorText.translatable("screen.lorvifen.teleporter_editor.title"));
        this.entityId = entityId;
        editorDocument = document == null ? DialogueDocument.empty() : document.copy();
        this.sourceMode = sourceMode == null ? "create_new" : sourceMode.trim().toLowerCase(Locale.ROOT);
        jsonPipeline = EditorJsonPipeline.forEditor(entityId, this);
        ensureSelection();
    }

    /**
     * Rebuilds the screen from its fields. Everything built per layout is cleared first. Then
     * exactly one of these is built: a modal's widgets, or the toolbar plus the active section,
     * followed by measured rows and the panel flow. Each modal branch returns early, so the order
     * of the checks also sets priority: flyout, picker, save-as, then close confirmation.
     */
    protected void init() {
        // Builds or drops the frozen background copy before anything else is cleared.
        prepareModalBackground();
        // Removes every child widget; boxes and buttons are created again below.
        clearTeleporterWidgets();
        fullForms.cancelCapture();
        pickerForms.cancelCapture();
        pickerViewport = null;
        fields.clear();
        multilineFields.clear();
        fieldStyles.clear();
        multilineFieldStyles.clear();
        textAlignment.reset();
        labels.clear();
        separators.clear();
        styledButtons.clear();
        nativeFormButtons.clear();
        formStyles.clear();
        categoryRows.clear();
        destinationRows.clear();
        commandRows.clear();
        fileRows.clear();
        pickerRows.clear();
        conditionRows.clear();
        categoryViewport = null;
        destinationViewport = null;
        interactionConditionViewport = null;
        destinationConditionViewport = null;
        commandViewport = null;
        textAlignment.reset();
        // First open: fetch the set list and honour the requested start mode.
        if (!initialized) {
            initialized = true;
            jsonPipeline.requestList("teleporter_set");
            if ("use_default".equals(sourceMode)) {
                // Returns before any widget is added. The load reply calls init() again, with
                // initialized already set.
                requestLoad("default_teleporter_set.json", false);
                return;
            }
            if ("load_existing".equals(sourceMode)) {
                flyoutMode = FlyoutMode.LOAD;
            }
        }
        // An open modal replaces the editor widgets.
        if (flyoutMode != FlyoutMode.NONE) {
            // Covers a flyout opened on this same pass by the load_existing start mode, which the
            // first prepareModalBackground call could not see yet.
            prepareModalBackground();
            addFileFlyoutWidgets();
            return;
        }
        if (pickerMode != PickerMode.NONE) {
            addPickerWidgets();
            return;
        }
        if (saveAsOpen) {
            addSaveAsWidgets();
            return;
        }
        if (closeConfirmOpen) {
            addCloseConfirmWidgets();
            return;
        }
        addToolbar();
        addEditorWidgets();
        // Replaces the fixed-height rows made by the section builders with rows measured from
        // their captions.
        populateCompleteRows();
        // Must follow populateCompleteRows, so the flow sees the final viewports and hit rows.
        reflowFullForms();
    }

    /**
     * Toolbar actions start at width 20 before EditorControlStyle.actionWidth adjusts them, and
     * step 26 pixels from x 68 after the shared navigation buttons. At y 16 they keep a fixed
     * height of 20. syncFields is passed on so that navigating away keeps pending edits.
     */
    private void addToolbar() {
        EditorNavigationButtons.add(this, this::addButton, this::syncFields);
        addButton(68, 16, 20, tr("lorvifen.teleporter_editor.button.editors"), button -> requestClose());
        addButton(94, 16, 20, tr("lorvifen.teleporter_editor.button.create_new"), button -> createNew());
        addButton(120, 16, 20, tr("lorvifen.teleporter_editor.button.load"), button -> openFileFlyout(FlyoutMode.LOAD));
        addButton(146, 16, 20, tr("lorvifen.teleporter_editor.button.save"), button -> save());
        addButton(172, 16, 20, tr("lorvifen.teleporter_editor.button.save_as"), button -> openSaveAs());
        addButton(198, 16, 20, tr("lorvifen.teleporter_editor.button.reset"), button -> resetDraft());
    }

    /**
     * Column content is inset 12 on each side of the panel frames. The left navigation stacks four
     * rows 24 pixels apart from y 64, and the switch adds the middle and right columns for the
     * active section.
     */
    private void addEditorWidgets() {
        EditorLayout layout = editorLayout();
        int leftX = layout.leftX() + 12;
        int leftW = layout.leftW() - 24;
        int middleX = layout.middleX() + 12;
        int middleW = layout.middleW() - 24;
        int rightX = layout.rightX() + 12;
        int rightW = layout.rightW() - 24;
        int top = layout.top();
        int navTop = 64;
        labels.add(new TextLabel(leftX, navTop, tr("lorvifen.teleporter_editor.nav.title"), -7489537));
        addNavButton(leftX, navTop + 24, leftW, Section.CATEGORIES, tr("lorvifen.teleporter_editor.nav.categories"));
        addNavButton(leftX, navTop + 48, leftW, Section.INTERACTION, tr("lorvifen.teleporter_editor.nav.interaction"));
        addNavButton(leftX, navTop + 72, leftW, Section.DESTINATIONS, tr("lorvifen.teleporter_editor.nav.destinations"));
        addNavButton(leftX, navTop + 96, leftW, Section.PRESENTATION, tr("lorvifen.teleporter_editor.nav.presentation"));
        switch (activeSection) {
            case CATEGORIES:
                addCategorySection(layout, middleX, middleW, rightX, rightW, top);
                break;
            case INTERACTION:
                addInteractionSection(layout, middleX, middleW, rightX, rightW, top);
                break;
            case DESTINATIONS:
                addDestinationSection(layout, middleX, middleW, rightX, rightW, top);
                break;
            case PRESENTATION:
                addPresentationSection(layout, middleX, middleW, rightX, rightW, top);
                break;
            default:
                break;
        }
    }

  /**
   * Lays out the set-wide fields in the middle column: display name, a read-only GUI path with a
   * picker button, and the locked presentation choice. Below them come the filtered category list
   * with select-all, add and delete. The right column holds the selected category's name and icon
   * buttons.
   */
  private void addCategorySection(EditorLayout layout, int middleX, int middleW, int rightX, int rightW, int top) {
    JsonObject root = draft.root();
    labels.add(new TextLabel(middleX, top + 14, tr("lorvifen.teleporter_editor.nav.categories"), -7489537));
    labels.add(new TextLabel(middleX, top + 44, tr("lorvifen.teleporter_editor.field.display_name"), DrmUiTextColors.primary()));
    addBox("set.displayName", middleX + 86, top + 38, Math.min(240, Math.max(90, middleW - 86)),
        TeleporterDocument.string(root, "displayName", "Teleporter Set"), 128);
    labels.add(new TextLabel(middleX, top + 72, tr("lorvifen.teleporter_editor.field.gui"), DrmUiTextColors.primary()));
    int guiFieldWidth = Math.max(72, middleW - 118);
    EditBox guiPathBox = addBox("set.gui.readonly", middleX + 86, top + 66, guiFieldWidth,
        TeleporterDocument.string(root, "gui", "default_teleporter_gui.json"), 256);
    // Read-only: the GUI path changes only through the picker and applyPickerSelection.
    guiPathBox.setEditable(false);
    addButton(middleX + 86 + guiFieldWidth + 8, top + 66, 24,
        EditorControlStyle.findLabel(tr("lorvifen.teleporter_editor.button.choose_gui")), button -> openGuiPicker());
    addButton(middleX, top + 92, Math.min(middleW, font.width(tr("lorvifen.teleporter_editor.button.open_gui_maker")) + 18),
        tr("lorvifen.teleporter_editor.button.open_gui_maker"), button -> openGuiMaker());
    labels.add(new TextLabel(middleX, top + 126, tr("lorvifen.teleporter_editor.field.locked_presentation"), DrmUiTextColors.primary()));
    // effectiveLockedMode is given an empty destination, so the label shows the set-wide mode.
    String lockedLabel = tr("lorvifen.teleporter_editor.locked_mode", TeleporterDocument.effectiveLockedMode(root, new JsonObject()));
    int lockedW = Math.min(middleW, font.width(lockedLabel) + 30);
    addChoice(middleX, top + 142, lockedW, lockedLabel, button -> openPicker(PickerMode.GLOBAL_LOCK, middleX, top + 142, lockedW));
    labels.add(new TextLabel(middleX, top + 180, tr("lorvifen.teleporter_editor.section.categories"), -7489537));
    // The search responder resets the scroll, syncs, and picks a category again if the current one
    // is filtered out. A full rebuild happens only when the selection changes, and the rebuilt
    // search box then gets focus back.
    EditBox categorySearchBox = addBox("category.search", middleX, top + 196, middleW, categorySearch, 96,
        value -> {
          categorySearch = value == null ? "" : value;
          categoryScroll = 0;
          String previousCategory = selectedCategory;
          syncFields();
          ensureCategorySelection();
          // The viewport is null until the first layout pass. While the selection stays, only its
          // total is updated here, without a full rebuild.
          if (categoryViewport != null) {
            categoryViewport = categoryViewport.withTotal(filteredCategories().size());
          }
          if (!previousCategory.equals(selectedCategory)) {
            init();
            EditBox rebuiltSearch = fields.get("category.search");
            if (rebuiltSearch != null) invokeFocus(rebuiltSearch);
          }
        });
    setBoxHint(categorySearchBox, LorvifenGameEditorText.translatable("lorvifen.teleporter_editor.field.search"));
    List<JsonObject> categories = filteredCategories();
    // Falls back to the first visible category when none is selected.
    if (selectedCategoryObject() == null && !categories.isEmpty()) {
      selectedCategory = TeleporterDocument.string(categories.get(0), "id", "");
    }
    int categoryActionY = top + 220;
    String addLabel = tr("lorvifen.teleporter_editor.button.add_category");
    String removeLabel = tr("lorvifen.teleporter_editor.button.remove_category");
    int addW = Math.min(middleW, font.width(addLabel) + 20);
    int removeW = Math.min(middleW, font.width(removeLabel) + 20);
    // Computed once per build and captured by the select-all button. One press clears all visible
    // checks when all were checked, and checks all visible categories otherwise. Categories hidden
    // by the search are not touched.
    boolean allCategories = !categories.isEmpty() && categories.stream()
        .allMatch(entry -> checkedCategories.contains(TeleporterDocument.string(entry, "id", "")));
    addSelectionCheck(middleX, categoryActionY, allCategories, button -> {
      syncFields();
      for (JsonObject entry : categories) {
        String id = TeleporterDocument.string(entry, "id", "");
        if (allCategories) {
          checkedCategories.remove(id);
        } else {
          checkedCategories.add(id);
        }
      }
      init();
    });
    addButton(middleX + 30, categoryActionY, addW, addLabel, button -> addCategory());
    // When add and delete do not fit side by side with their gaps, delete wraps to the next
    // 28-pixel row and the list moves down by the same amount. Example: middleW 236, addW 120 and
    // removeW 90 give 246 > 236, so delete wraps.
    boolean flowRemove = addW + removeW + 36 > middleW;
    addButton(flowRemove ? middleX + 30 : middleX + addW + 36, categoryActionY + (flowRemove ? 28 : 0), removeW, tr("lorvifen.common.delete"),
        button -> removeCategory()).active = !checkedCategories.isEmpty();
    int categoryListY = categoryActionY + (flowRemove ? 56 : 28);
    // The list is at least 23 high, room for one card. Rows are 26 apart with 23-pixel cards.
    // Example: a 300-pixel list gives 11 visible rows.
    int categoryListH = Math.max(23, layout.bottom() - categoryListY - 12);
    int visibleCategories = Math.max(1, categoryListH / 26);
    categoryViewport = new ListViewport(middleX, categoryListY, middleW, categoryListH,
        categories.size(), visibleCategories, 26);
    // Rows narrow by 8 when the list can scroll, which leaves room for the scrollbar.
    int categoryRowWidth = middleW - (categoryViewport.maxScroll() > 0 ? 8 : 0);
    // Fixed-height placeholder rows; populateCompleteRows replaces them with measured ones.
    for (int row = 0; row < visibleCategories && categoryScroll + row < categories.size(); row++) {
      categoryRows.add(new HitRow(middleX, categoryListY + row * 26, categoryRowWidth, 23, categoryScroll + row));
    }
    labels.add(new TextLabel(rightX, top + 14, tr("lorvifen.teleporter_editor.section.categories_edit"), -7489537));
    JsonObject category = selectedCategoryObject();
    // With no category selected (for example an empty list), the right column shows only help
    // text.
    if (category == null) {
      addWrappedLabels(rightX, top + 44, rightW, tr("lorvifen.teleporter_editor.category_all_help"), DrmUiTextColors.secondary());
      return;
    }
    labels.add(new TextLabel(rightX, top + 44, tr("lorvifen.teleporter_editor.field.name"), DrmUiTextColors.primary()));
    addBox("category.name", rightX + 74, top + 38, Math.min(240, Math.max(100, rightW - 74)),
        TeleporterDocument.string(category, "name", selectedCategory), 128);
    labels.add(new TextLabel(rightX, top + 78, tr("lorvifen.teleporter_editor.field.icon"), DrmUiTextColors.primary()));
    // Image icons go through the GUI maker media editor, and item icons through the item picker.
    addButton(rightX + 74, top + 72, 100, tr("lorvifen.gui_maker.option.media.image"), button -> openCategoryMedia());
    addButton(rightX + 182, top + 72, 100, tr("lorvifen.gui_maker.option.media.item"), button -> openIconItem(category));
    addWrappedLabels(rightX, top + 112, Math.min(520, rightW), tr("lorvifen.teleporter_editor.media.help"), DrmUiTextColors.secondary());
  }

  /**
   * Interaction conditions span the middle and right columns: the width is both column widths plus
   * the 24 pixels of insets between them. The editor is at least 160 high.
   */
  private void addInteractionSection(EditorLayout layout, int middleX, int middleW, int rightX, int rightW, int top) {
    int width = middleW + 24 + rightW;
    labels.add(new TextLabel(middleX, top + 14, tr("lorvifen.teleporter_editor.nav.interaction"), -7489537));
    addWrappedLabels(middleX, top + 38, Math.min(720, width), tr("lorvifen.teleporter_editor.interaction.help"), DrmUiTextColors.primary());
    addConditionEditor(ConditionScope.INTERACTION, middleX, top + 78, width, Math.max(160, layout.bottom() - top - 90));
  }

  /**
   * Middle column: destination search, select-all, add and delete, and the list. Right column: the
   * detail tabs, and for the info tab the name, description, icon, availability, locked mode,
   * position and rotation.
   */
  private void addDestinationSection(EditorLayout layout, int middleX, int middleW, int rightX, int rightW, int top) {
    labels.add(new TextLabel(middleX, top + 14, tr("lorvifen.teleporter_editor.section.destinations"), -7489537));
    // Same search flow as for categories: rebuild only when the selected destination changes, then
    // focus returns to the rebuilt search box.
    EditBox destinationSearchBox = addBox("destination.search", middleX, top + 32, middleW, destinationSearch, 96,
        value -> {
          destinationSearch = value == null ? "" : value;
          destinationScroll = 0;
          String previousDestination = selectedDestination;
          syncFields();
          ensureSelection();
          if (destinationViewport != null) {
            destinationViewport = destinationViewport.withTotal(filteredDestinations().size());
          }
          if (!previousDestination.equals(selectedDestination)) {
            init();
            EditBox rebuiltSearch = fields.get("destination.search");
            if (rebuiltSearch != null) invokeFocus(rebuiltSearch);
          }
        });
    setBoxHint(destinationSearchBox, LorvifenGameEditorText.translatable("lorvifen.teleporter_editor.field.search"));
    int actionY = top + 56;
    // Add and delete share the column after the 30-pixel select-all and a 6-pixel gap. Each is 48
    // to 76 wide. Example: middleW 236 gives (236 - 36) / 2 = 100, capped to 76.
    int actionW = Math.min(76, Math.max(48, (middleW - 36) / 2));
    List<JsonObject> visibleDestinations = filteredDestinations();
    boolean allDestinations = !visibleDestinations.isEmpty() && visibleDestinations.stream()
        .allMatch(entry -> checkedDestinations.contains(TeleporterDocument.string(entry, "id", "")));
    addSelectionCheck(middleX, actionY, allDestinations, button -> {
      syncFields();
      for (JsonObject entry : visibleDestinations) {
        String id = TeleporterDocument.string(entry, "id", "");
        if (allDestinations) {
          checkedDestinations.remove(id);
        } else {
          checkedDestinations.add(id);
        }
      }
      init();
    });
    addButton(middleX + 30, actionY, actionW, tr("lorvifen.teleporter_editor.button.add_destination"),
        button -> addDestination());
    addButton(middleX + 30 + actionW + 6, actionY, actionW, tr("lorvifen.common.delete"), button -> removeDestination())
        .active = !checkedDestinations.isEmpty();
    List<JsonObject> destinations = filteredDestinations();
    int listY = top + 84;
    // Destination rows are 34 apart with 30-pixel cards; at least one row.
    int visible = Math.max(1, (layout.bottom() - listY - 12) / 34);
    destinationViewport = new ListViewport(middleX, listY, middleW, Math.max(30, layout.bottom() - listY - 12),
        destinations.size(), visible, 34);
    int destinationRowWidth = middleW - (destinationViewport.maxScroll() > 0 ? 8 : 0);
    for (int row = 0; row < visible && destinationScroll + row < destinations.size(); row++) {
      destinationRows.add(new HitRow(middleX, listY + row * 34, destinationRowWidth, 30, destinationScroll + row));
    }
    labels.add(new TextLabel(rightX, top + 14, tr("lorvifen.teleporter_editor.section.destination"), -7489537));
    // Everything in the right column below the heading moves down 28 for the tab strip.
    top += 28;
    int tabGap = 4;
    int infoW = 58;
    int conditionsW = 88;
    int commandsW = 82;
    int tabX = rightX;
    addDetailTab(tabX, top + 8, infoW, DestinationDetailTab.INFO, tr("lorvifen.teleporter_editor.tab.info"));
    addDetailTab(tabX + infoW + tabGap, top + 8, conditionsW, DestinationDetailTab.CONDITIONS, tr("lorvifen.teleporter_editor.tab.conditions"));
    addDetailTab(tabX + infoW + conditionsW + tabGap * 2, top + 8, commandsW, DestinationDetailTab.COMMANDS,
        tr("lorvifen.teleporter_editor.tab.commands"));
    JsonObject destination = selectedDestination();
    // Without a selected destination, only the tabs and an empty message are shown.
    if (destination == null) {
      labels.add(new TextLabel(rightX, top + 44, tr("lorvifen.teleporter_editor.empty_destination"), DrmUiTextColors.secondary()));
      return;
    }
    if (destinationDetailTab == DestinationDetailTab.CONDITIONS) {
      addConditionEditor(ConditionScope.DESTINATION, rightX, top + 46, rightW, Math.max(150, layout.bottom() - top - 58));
      return;
    }
    if (destinationDetailTab == DestinationDetailTab.COMMANDS) {
      addDestinationCommandEditor(layout, rightX, rightW, top, destination);
      return;
    }
    int rowY = top + 48;
    labels.add(new TextLabel(rightX, rowY, tr("lorvifen.teleporter_editor.field.name"), DrmUiTextColors.primary()));
    addBox("destination.name", rightX + 88, rowY - 6, Math.min(380, Math.max(100, rightW - 88)),
        TeleporterDocument.string(destination, "name", "Destination"), 128);
    separators.add(new SectionSeparator(rightX, top + 78, rightW, tr("lorvifen.teleporter_editor.field.description")));
    int descriptionWidth = Math.min(560, rightW);
    // 90 high, at most 560 wide, limited to 4096 characters. Its responder, set in
    // addMultilineBox, keeps descriptionStyles in step with every edit.
    addMultilineBox("destination.description", rightX, top + 94, descriptionWidth, 90,
        TeleporterDocument.string(destination, "description", ""), 4096);
    // The alignment button sits just above the description's top-right corner. Choosing an
    // alignment stores it on the destination, marks the draft dirty and rebuilds. reflowFullForms
    // moves the button along with the box.
    textAlignment.register("destination.description", tr("lorvifen.teleporter_editor.field.description"),
        TextBoxAlignment.from(destination, TextBoxAlignment.key("description"), TextBoxAlignment.LEFT),
        rightX + descriptionWidth - EditorTextAlignmentControl.buttonWidth(), top + 94 - EditorTextAlignmentControl.buttonHeight(),
        next -> {
          JsonObject selected = selectedDestination();
          if (selected != null) {
            TextBoxAlignment.put(selected, TextBoxAlignment.key("description"), next);
            dirty = true;
            status = tr("lorvifen.text_alignment.changed");
          }
          init();
        });
    int detailControlW = Math.min(380, rightW);
    int detailControlRight = rightX + detailControlW;
    separators.add(new SectionSeparator(rightX, top + 192, detailControlW, tr("lorvifen.teleporter_editor.section.media")));
    rowY = top + 208;
    labels.add(new TextLabel(rightX, rowY + 6, tr("lorvifen.teleporter_editor.field.icon"), DrmUiTextColors.primary()));
    // The icon chooser is right-aligned within detailControlW and is 100 to 180 wide.
    int iconW = Math.min(180, Math.max(100, detailControlW - 88));
    addChoice(detailControlRight - iconW, rowY, iconW,
        mediaSummary(TeleporterMedia.from(destination, "iconMedia", "icon")), button -> openDestinationMedia());
    separators.add(new SectionSeparator(rightX, top + 238, detailControlW, tr("lorvifen.teleporter_editor.section.availability")));
    rowY = top + 254;
    int toggleW = 132;
    int categoryY = rowY;
    addToggle(rightX, rowY, toggleW, tr("lorvifen.editor.form.enabled"), TeleporterDocument.bool(destination, "enabled", true),
        button -> toggleDestinationEnabled());
    int categoryW = Math.min(240, Math.max(120, detailControlW - toggleW - 6));
    addChoice(rightX + toggleW + 6, rowY, categoryW,
        tr("lorvifen.teleporter_editor.category", categoryName(TeleporterDocument.string(destination, "categoryId", ""))),
        button -> openPicker(PickerMode.DESTINATION_CATEGORY, rightX + toggleW + 6, categoryY, categoryW));
    rowY += 28;
    int lockedW = detailControlW;
    int lockedY = rowY;
    addChoice(rightX, rowY, lockedW, tr("lorvifen.teleporter_editor.locked_mode", destinationLockedMode(destination)),
        button -> openPicker(PickerMode.DESTINATION_LOCK, rightX, lockedY, lockedW));
    separators.add(new SectionSeparator(rightX, top + 312, detailControlW, tr("lorvifen.teleporter_editor.section.position")));
    rowY = top + 330;
    JsonObject target = TeleporterDocument.object(destination, "target");
    int numericFieldW = 60;
    int numericFieldRightInset = 8;
    // Three slots of equal width, up to 118 each; the last slot ends at detailControlRight. Each
    // box sits 24 right of its axis letter.
    int coordinateSlotW = Math.min(118, detailControlW / 3);
    List<String> axes = List.of("x", "y", "z");
    for (int index = 0; index < axes.size(); index++) {
      String axis = axes.get(index);
      int slotX = rightX + coordinateSlotW * index;
      int slotRight = index == axes.size() - 1 ? detailControlRight : rightX + coordinateSlotW * (index + 1);
      labels.add(new TextLabel(slotX, rowY + 6, axis.toUpperCase(Locale.ROOT), DrmUiTextColors.primary()));
      // Missing target values show as 0.5, 64 and 0.5, the same fallbacks syncFields uses when
      // parsing.
      addBox("destination." + axis, slotX + 24, rowY, numericFieldW,
          numberText(TeleporterDocument.number(target, axis, "y".equals(axis) ? 64.0 : 0.5)), 24);
    }
    rowY += 32;
    // Yaw and pitch split the control width in two slots of up to 174.
    int rotationSlotW = Math.min(174, detailControlW / 2);
    labels.add(new TextLabel(rightX, rowY + 6, tr("lorvifen.teleporter_editor.field.yaw"), DrmUiTextColors.primary()));
    addBox("destination.yaw", rightX + 64, rowY, numericFieldW,
        numberText(TeleporterDocument.number(target, "yaw", 0.0)), 16);
    labels.add(new TextLabel(rightX + rotationSlotW, rowY + 6, tr("lorvifen.teleporter_editor.field.pitch"), DrmUiTextColors.primary()));
    addBox("destination.pitch", rightX + rotationSlotW + 64, rowY, numericFieldW,
        numberText(TeleporterDocument.number(target, "pitch", 0.0)), 16);
  }

  /**
   * The fade boxes accept 3 characters, and syncFields parses them with a fallback of 10 ticks.
   * The two sound rows start at top + 88 and top + 178, 90 pixels apart.
   */
  private void addPresentationSection(EditorLayout layout, int middleX, int middleW, int rightX, int rightW, int top) {
    JsonObject transition = TeleporterDocument.object(draft.root(), "transition");
    int width = middleW + 24 + rightW;
    labels.add(new TextLabel(middleX, top + 14, tr("lorvifen.teleporter_editor.nav.presentation"), -7489537));
    labels.add(new TextLabel(middleX, top + 44, tr("lorvifen.teleporter_editor.field.fade_out"), DrmUiTextColors.primary()));
    addBox("set.fadeOut", middleX + 112, top + 38, 64,
        Integer.toString(TeleporterDocument.integer(transition, "fadeOutTicks", 10)), 3);
    labels.add(new TextLabel(middleX + 208, top + 44, tr("lorvifen.teleporter_editor.field.fade_in"), DrmUiTextColors.primary()));
    addBox("set.fadeIn", middleX + 294, top + 38, 64,
        Integer.toString(TeleporterDocument.integer(transition, "fadeInTicks", 10)), 3);
    TeleporterSound departure = TeleporterSound.from(transition, "departureSound");
    TeleporterSound arrival = TeleporterSound.from(transition, "arrivalSound");
    addSoundRow(SoundSlot.DEPARTURE, middleX, top + 88, Math.min(620, width), departure);
    addSoundRow(SoundSlot.ARRIVAL, middleX, top + 178, Math.min(620, width), arrival);
    addWrappedLabels(middleX, top + 280, Math.min(720, width), tr("lorvifen.teleporter_editor.presentation.help"), DrmUiTextColors.secondary());
  }

  private enum ConditionScope {
    INTERACTION,
    DESTINATION
  }

    /**
     * Switching tabs syncs first, so edits on the old tab are kept, then rebuilds. Pressing the
     * current tab does nothing. The button is styled as a PAGE and shows as selected when it is
     * the current tab.
     */
    private void addDetailTab(int x, int y, int width, DestinationDetailTab tab, String label) {
        Button button = addRenderableWidget(new EditorOwnerFormFlow.Control(x, y, width, 20, pressed -> {
            if (destinationDetailTab != tab) {
                syncFields();
                destinationDetailTab = tab;
                init();
            }
        }));
        styledButtons.add(new StyledButton(x, y, width, 20, label, destinationDetailTab == tab));
        formStyles.put(styledButtons.get(styledButtons.size() - 1), new EditorFormStyle.State(EditorFormStyle.Role.PAGE, destinationDetailTab == tab));
    }

    /**
     * Lays out the command list of one destination with select-all, add, delete and a timing
     * choice, then a text editor for the selected command. Checks are identity matches against
     * checkedCommands, so select-all shows as checked only when every command element of this
     * destination is in the set.
     */
    private void addDestinationCommandEditor(EditorLayout layout, int x, int width, int top, JsonObject destination) {
        JsonArray commands = TeleporterDocument.commands(destination);
        ensureCommandSelection();
        JsonObject selected = selectedCommand();
        TeleporterCommandTiming timing = selected == null
            ? TeleporterCommandTiming.AFTER_TELEPORT
            : TeleporterCommandTiming.fromId(TeleporterDocument.string(selected, "timing", TeleporterCommandTiming.AFTER_TELEPORT.id()));
        labels.add(new TextLabel(x, top + 48, tr("lorvifen.teleporter_editor.command.section"), 0xFF8DB7FF));
        int buttonY = top + 68;
        // Starts false for an empty list, so select-all is unchecked when there are no commands.
        boolean allCommands = commands.size() > 0;
        for (JsonElement value : commands) {
            allCommands &= checkedCommands.contains(value);
        }
        // Copy for the lambda, since allCommands changes in the loop and is not effectively final.
        boolean clearCommands = allCommands;
        addSelectionCheck(x, buttonY, allCommands, pressed -> {
            syncFields();
            // Reads the commands again after syncFields, which replaced the draft and left the
            // earlier array stale.
            for (JsonElement commandValue : TeleporterDocument.commands(selectedDestination())) {
                if (clearCommands) {
                    checkedCommands.remove(commandValue);
                } else {
                    checkedCommands.add(commandValue);
                }
            }
            init();
        });
        addButton(x + 30, buttonY, 64, tr("lorvifen.teleporter_editor.command.add"), pressed -> addDestinationCommand());
        // Delete is active when any command of this destination is checked.
        addButton(x + 100, buttonY, 72, tr("lorvifen.common.delete"), pressed -> removeDestinationCommand()).active = commands.asList().stream().anyMatch(checkedCommands::contains);
        int timingX = x + 178;
        addChoice(timingX, buttonY, Math.max(80, width - 178),
            tr("lorvifen.teleporter_editor.command.timing", tr(timing.translationKey())),
            pressed -> openPicker(PickerMode.COMMAND_TIMING, timingX, buttonY, Math.max(80, width - 178)));
        int listY = top + 98;
        // The selected-command editor starts 116 above the bottom, but at least 42 below the list
        // top. Example: listY 200 and bottom 500 give max(242, 384) = 384; the list is then 384 -
        // 200 - 8 = 176 high, 5 rows.
        int editorY = Math.max(listY + 42, layout.bottom() - 116);
        int viewportHeight = Math.max(34, editorY - listY - 8);
        int visible = Math.max(1, viewportHeight / 34);
        commandViewport = new ListViewport(x, listY, width, viewportHeight, commands.size(), visible, 34);
        int rowWidth = width - (commandViewport.maxScroll() > 0 ? 8 : 0);
        for (int row = 0; row < visible && commandScroll + row < commands.size(); row++) {
            commandRows.add(new HitRow(x, listY + row * 34, rowWidth, 30, commandScroll + row));
        }
        // With no commands, only the empty hint is shown and no editor box is built.
        if (commands.size() == 0) {
            labels.add(new TextLabel(x + 8, listY + 8, tr("lorvifen.teleporter_editor.command.empty"), DrmUiTextColors.secondary()));
            return;
        }
        separators.add(new SectionSeparator(x, editorY, width, tr("lorvifen.teleporter_editor.command.selected")));
        addMultilineBox("destination.command", x, editorY + 20, width, 74, TeleporterDocument.string(selected, "command", ""), 2048);
    }

    /**
     * Box keys are sound.departure.* or sound.arrival.*, and syncSoundFields reads them back by
     * the same prefix. The id box is 170 to 330 wide, followed by find, play and stop buttons,
     * with volume and pitch boxes on the next row.
     */
    private void addSoundRow(SoundSlot slot, int x, int y, int width, TeleporterSound sound) {
        String prefix = slot == SoundSlot.DEPARTURE ? "departure" : "arrival";
        labels.add(new TextLabel(x, y, tr(slot == SoundSlot.DEPARTURE
            ? "lorvifen.teleporter_editor.field.departure_sound"
            : "lorvifen.teleporter_editor.field.arrival_sound"), 0xFF8DB7FF));
        int controlY = y + 18;
        int idWidth = Math.min(330, Math.max(170, width - 92));
        addBox("sound." + prefix + ".id", x, controlY, idWidth, sound.id(), 256);
        int selectX = x + idWidth + 8;
        addButton(selectX, controlY - 1, 24, EditorControlStyle.findLabel(tr("lorvifen.teleporter_editor.sound.select")),
            pressed -> openSoundPicker(slot, selectX, controlY - 1, 24));
        // Syncs first, so the preview plays what is typed: syncFields writes the boxes into the
        // transition object that previewStoredSound reads.
        addButton(selectX + 30, controlY - 1, 24, "▶", pressed -> {
            syncFields();
            previewStoredSound(slot);
        });
        addButton(selectX + 60, controlY - 1, 24, "■", pressed -> stopSoundPreview());
        int valuesY = controlY + 30;
        labels.add(new TextLabel(x, valuesY + 5, tr("lorvifen.teleporter_editor.sound.volume"), DrmUiTextColors.primary()));
        addBox("sound." + prefix + ".volume", x + 62, valuesY, 64, numberText(sound.volume()), 8);
        labels.add(new TextLabel(x + 150, valuesY + 5, tr("lorvifen.teleporter_editor.sound.pitch"), DrmUiTextColors.primary()));
        addBox("sound." + prefix + ".pitch", x + 198, valuesY, 64, numberText(sound.pitch()), 8);
    }

    /**
     * Builds one condition group editor: a toolbar (enabled, and/or mode, add, delete), the list
     * of conditions on the left and fields for the selected condition on the right. Every change
     * goes through mutateConditionGroup, updateConditionField or openConditionValueDropdown, which
     * write back into the draft.
     */
    private void addConditionEditor(ConditionScope scope, int x, int y, int width, int height) {
        DialogueConditionGroupEditorModel model = new DialogueConditionGroupEditorModel(conditionGroup(scope));
        // The model clamps the stored index, and the clamped value is stored back.
        model.select(conditionIndex(scope));
        setConditionIndex(scope, model.selectedIndex());
        separators.add(new SectionSeparator(x, y, width, tr("lorvifen.teleporter_editor.conditions.editor")));
        int buttonY = y + 18;
        addToggle(x, buttonY, 104, tr("lorvifen.editor.form.enabled"), model.enabled(),
            pressed -> mutateConditionGroup(scope, next -> next.setEnabled(!next.enabled())));
        addChoice(x + 112, buttonY, 88, tr("lorvifen.teleporter_editor.conditions.mode", model.mode().toUpperCase(Locale.ROOT)), pressed -> {
            syncFields();
            EditorDropdownLayer.open(this, font, pressed,
                java.util.Arrays.stream(new String[] {"and", "or"}).map(id -> new EditorInlineDropdown.Option(id, id.toUpperCase(Locale.ROOT))).toList(),
                model.mode(), editorWidth(), editorHeight(), renderScale(), id -> mutateConditionGroup(scope, next -> next.setMode(id)));
        });
        addButton(x + 208, buttonY, 64, tr("lorvifen.teleporter_editor.conditions.add"),
            pressed -> mutateConditionGroup(scope, DialogueConditionGroupEditorModel::add));
        Button deleteConditions = addButton(x + 280, buttonY, 58, tr("lorvifen.common.delete"), pressed -> removeCheckedConditions(scope));
        // Delete is active only when one of this group's conditions is checked; checks are
        // identity matches on the live elements.
        deleteConditions.active = conditionValues(scope).asList().stream().anyMatch(checkedConditions::contains);
        separators.add(new SectionSeparator(x, y + 46, width, ""));
        int contentY = y + 58;
        // The list column is a third of the width, held between 184 and 250.
        int listWidth = Math.min(250, Math.max(184, width / 3));
        JsonArray liveConditions = conditionValues(scope);
        boolean allChecked = !liveConditions.isEmpty() && liveConditions.asList().stream()
            .allMatch(checkedConditions::contains);
        addSelectionCheck(x, contentY - 4, allChecked, pressed -> {
            syncFields();
            for (JsonElement value : conditionValues(scope)) {
                if (allChecked) {
                    checkedConditions.remove(value);
                } else {
                    checkedConditions.add(value);
                }
            }
            init();
        });
        labels.add(new TextLabel(x + 30, contentY, tr("lorvifen.teleporter_editor.conditions.list"), DrmUiTextColors.primary()));
        int rowY = contentY + 22;
        int viewportHeight = Math.max(30, height - (rowY - y) - 8);
        int visible = Math.max(1, viewportHeight / 34);
        // Rows are built from the first condition here; populateCompleteRows later replaces them
        // with measured rows at the real scroll offset.
        int first = 0;
        ListViewport viewport = new ListViewport(x, rowY, listWidth, viewportHeight, model.size(), visible, 34);
        setConditionViewport(scope, viewport);
        int conditionRowWidth = listWidth - (viewport.maxScroll() > 0 ? 8 : 0);
        for (int row = 0; row < visible && first + row < model.size(); row++) {
            int index = first + row;
            model.conditionAt(index);
            conditionRows.add(new ConditionHitRow(x, rowY + row * 34, conditionRowWidth, 30, scope, index, index == model.selectedIndex()));
        }
        if (model.size() == 0) {
            labels.add(new TextLabel(x + 8, rowY + 8, tr("lorvifen.teleporter_editor.conditions.empty"), DrmUiTextColors.secondary()));
            return;
        }
        int editorX = x + listWidth + 16;
        int editorWidth = Math.max(120, width - listWidth - 16);
        int typeWidth = Math.min(132, Math.max(80, (editorWidth - 8) / 2));
        JsonObject condition = model.selected();
        // The type defaults to tag. The operators come from the type, and the default operator is
        // the first one, or == when the type has none.
        String type = DialogueConditionPanel.normalizeType(DialogueDocument.string(condition, "type", "tag"));
        String[] operators = DialogueConditionPanel.opsFor(type);
        String operator = DialogueDocument.string(condition, "op", operators.length == 0 ? "==" : operators[0]);
        labels.add(new TextLabel(editorX, contentY, tr("lorvifen.teleporter_editor.conditions.selected", model.selectedIndex() + 1, model.size()), DrmUiTextColors.primary()));
        addChoice(editorX, contentY + 18, typeWidth, tr("lorvifen.teleporter_editor.conditions.type", type), pressed -> {
            syncFields();
            List<EditorInlineDropdown.Option> options = java.util.Arrays.stream(DialogueConditionPanel.typeValues(true))
                .map(id -> new EditorInlineDropdown.Option(id, id)).toList();
            EditorDropdownLayer.open(this, font, pressed, options, type, editorWidth(), editorHeight(), renderScale(),
                id -> mutateConditionGroup(scope, next -> next.setSelectedType(id)));
        });
        addChoice(editorX + typeWidth + 8, contentY + 18, Math.min(106, editorWidth - typeWidth - 8),
            tr("lorvifen.teleporter_editor.conditions.operator", operator), pressed -> openConditionValueDropdown(pressed, scope, "op", operators, operator));
        int fieldY = contentY + 58;
        // The cnpc_stored_data type has its own layout: scope, key, an optional value type and
        // value, and a warning line.
        if ("cnpc_stored_data".equals(type)) {
            String scopeLabel = tr("screen.lorvifen.condition.scope");
            labels.add(new TextLabel(editorX, fieldY + 5, scopeLabel, DrmUiTextColors.primary()));
            int profileLabelWidth = Math.max(64, Math.min(96, font.width(scopeLabel) + 12));
            addChoice(editorX + profileLabelWidth, fieldY, 154, tr("screen.lorvifen.condition.scope."
                + DialogueConditionPanel.normalizeScope(DialogueDocument.string(condition, "scope", "player"))),
                pressed -> openConditionValueDropdown(pressed, scope, "scope", DialogueConditionPanel.scopeValues(type), "player"));
            int keyY = fieldY + 32;
            String keyLabel = conditionKeyLabel(type);
            labels.add(new TextLabel(editorX, keyY + 5, keyLabel, DrmUiTextColors.primary()));
            int keyLabelWidth = Math.max(64, Math.min(96, font.width(keyLabel) + 12));
            int keyWidth = Math.min(340, Math.max(110, editorWidth - keyLabelWidth - 8));
            addBox("condition." + scope.name().toLowerCase(Locale.ROOT) + ".key", editorX + keyLabelWidth, keyY,
                keyWidth, conditionKey(condition), 256, value -> updateConditionField(scope, "key", value));
            if (DialogueConditionPanel.needsValue(type, operator)) {
                int valueTypeY = keyY + 32;
                String valueTypeLabel = tr("screen.lorvifen.condition.value_type");
                labels.add(new TextLabel(editorX, valueTypeY + 5, valueTypeLabel, DrmUiTextColors.primary()));
                addButton(editorX + profileLabelWidth, valueTypeY, 154, tr("screen.lorvifen.condition.value_type."
                    + DialogueConditionPanel.normalizeValueType(DialogueDocument.string(condition, "valueType", "auto"))),
                    pressed -> openConditionValueDropdown(pressed, scope, "valueType", DialogueConditionPanel.valueTypeValues(type), "auto"));
                int valueY = valueTypeY + 32;
                String valueLabel = tr("screen.lorvifen.condition.expected_value");
                labels.add(new TextLabel(editorX, valueY + 5, valueLabel, DrmUiTextColors.primary()));
                addBox("condition." + scope.name().toLowerCase(Locale.ROOT) + ".value", editorX + keyLabelWidth, valueY,
                    Math.min(220, keyWidth), conditionValue(condition), 256, value -> updateConditionField(scope, "value", value));
            } else {
                labels.add(new TextLabel(editorX, keyY + 34, tr("screen.lorvifen.condition.presence_only"), DrmUiTextColors.secondary()));
            }
            // Warns when ModList reports the customnpcs mod as not loaded; otherwise warns when
            // the scope is context_entity; otherwise the warning is blank.
            String warning = !ModList.get().isLoaded("customnpcs")
                ? tr("screen.lorvifen.condition.customnpcs_unavailable")
                : "context_entity".equals(DialogueConditionPanel.normalizeScope(DialogueDocument.string(condition, "scope", "player")))
                ? tr("screen.lorvifen.condition.context_entity_required") : "";
            if (!warning.isBlank()) {
                // The warning goes below the last row: 132 under the key when the value rows are
                // shown, 58 when they are not.
                labels.add(new TextLabel(editorX, keyY + (DialogueConditionPanel.needsValue(type, operator) ? 132 : 58), warning, 0xFFFFB26B));
            }
            return;
        }
        String keyLabel = conditionKeyLabel(type);
        labels.add(new TextLabel(editorX, fieldY + 5, keyLabel, DrmUiTextColors.primary()));
        int labelWidth = Math.max(64, Math.min(96, font.width(keyLabel) + 12));
        // Item and quest keys get a 24-pixel find button, so their key box gives up 38 pixels
        // instead of 8.
        boolean itemKey = "item".equals(type);
        boolean questKey = "ftb".equals(type) || "ftb_task".equals(type);
        int keyWidth = Math.min(340, Math.max(80, editorWidth - labelWidth - (itemKey || questKey ? 38 : 8)));
        addBox("condition." + scope.name().toLowerCase(Locale.ROOT) + ".key", editorX + labelWidth, fieldY,
            keyWidth, conditionKey(condition), 256, value -> updateConditionField(scope, "key", value));
        if (itemKey || questKey) {
            addButton(editorX + labelWidth + keyWidth + 6, fieldY, 24, EditorControlStyle.findLabel(tr("screen.lorvifen.condition_editor.find")), pressed -> {
                syncFields();
                // Reads the key again from the live draft, because syncFields replaced the earlier
                // condition objects.
                String current = conditionKey(conditionValues(scope).get(conditionIndex(scope)).getAsJsonObject());
                Consumer<String> accept = registryId -> {
                    updateConditionField(scope, "key", registryId);
                    init();
                };
                // ftb and ftb_task keys open the quest picker; item keys open the item picker.
                // Either one stores the chosen id and rebuilds.
                if (questKey) {
                    QuestCompatClientService.openQuestPicker(this, current, accept);
                } else {
                    ConditionItemPicker.open(this, current, accept);
                }
            });
        }
        if (DialogueConditionPanel.needsValue(type, operator)) {
            int valueY = fieldY + 32;
            String valueLabel = tr("lorvifen.teleporter_editor.conditions.value");
            labels.add(new TextLabel(editorX, valueY + 5, valueLabel, DrmUiTextColors.primary()));
            addBox("condition." + scope.name().toLowerCase(Locale.ROOT) + ".value", editorX + labelWidth, valueY,
                Math.min(96, keyWidth), conditionValue(condition), 32, value -> updateConditionField(scope, "value", value));
        } else {
            labels.add(new TextLabel(editorX, fieldY + 34, tr("lorvifen.teleporter_editor.conditions.presence_help"), DrmUiTextColors.secondary()));
        }
    }
    /**
     * value is what gets stored; label is what is shown and searched.
     */
    private record PickerEntry(String value, String label) {}

    /**
     * Search edits reset the scroll and clear the selected file, so a file hidden by the filter
     * cannot stay selected. In IMPORT mode a toggle switches between full and coordinate import.
     * File rows are 22 apart and 20 high.
     */
    private void addFileFlyoutWidgets() {
        EditorFlyoutUi.LoadLayout layout = EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight());
        addBox("file.search", layout.searchX(), layout.searchY(), layout.searchWidth(), fileSearch, 128, value -> {
            fileSearch = value == null ? "" : value;
            fileScroll = 0;
            selectedFile = "";
        });
        if (flyoutMode == FlyoutMode.IMPORT) {
            addButton(layout.extensionX(), layout.extensionY(), Math.min(230, layout.extensionWidth()), tr(importMode == ImportMode.FULL
                    ? "lorvifen.teleporter_editor.import.full" : "lorvifen.teleporter_editor.import.coordinates"), button -> {
                importMode = importMode == ImportMode.FULL ? ImportMode.COORDINATES : ImportMode.FULL;
                init();
            });
        }
        List<String> filtered = filteredFiles();
        int visible = layout.visibleRows(22);
        for (int row = 0; row < visible && fileScroll + row < filtered.size(); row++) {
            fileRows.add(new HitRow(layout.listX(), layout.listY() + row * 22, layout.listWidth() - 8, 20,
                    fileScroll + row));
        }
        addButton(layout.primaryX(), layout.footerY(), layout.primaryWidth(),
                tr(flyoutMode == FlyoutMode.IMPORT ? "lorvifen.teleporter_editor.button.import" : "lorvifen.teleporter_editor.button.load"),
                button -> confirmFileFlyout());
        addButton(layout.cancelX(), layout.footerY(), layout.cancelWidth(),
                tr("lorvifen.teleporter_editor.button.cancel"), button -> closeFlyout());
    }

    /**
     * The sound picker adds the current sound, a namespace filter, volume and pitch boxes with
     * play and stop, and starts the list at rect y + 108; other pickers start it at y + 66. At
     * most six rows are built, then reflowPickerLabels flows the contents.
     */
    private void addPickerWidgets() {
        ModalRect rect = pickerRect();
        int x = rect.x() + 10;
        int width = rect.width() - 20;
        boolean soundPicker = pickerMode == PickerMode.SOUND;
        int searchY = rect.y() + 38;
        labels.add(new TextLabel(x, rect.y() + 8, pickerTitle(), 0xFFA7FF70));
        if (soundPicker) {
            TeleporterSound current = TeleporterSound.from(TeleporterDocument.object(draft.root(), "transition"), soundSlot.jsonKey());
            labels.add(new TextLabel(x, rect.y() + 22, tr("lorvifen.teleporter_editor.sound.current", current.id()),
                    0xFF8DB7FF));
        }
        labels.add(new TextLabel(x, rect.y() + 43, tr("lorvifen.teleporter_editor.field.search"), DrmUiTextColors.primary()));
        int searchX = x + 60;
        // The sound picker keeps 214 pixels for the namespace filter. Example: width 440 gives
        // min(340, max(170, 226)) = 226.
        int searchWidth = soundPicker ? Math.min(340, Math.max(170, width - 214)) : width - 60;
        addBox("picker.search", searchX, searchY, searchWidth, pickerSearch, 128, value -> {
            pickerSearch = value == null ? "" : value;
            pickerScroll = 0;
        });
        int listY = rect.y() + 66;
        if (soundPicker) {
            int filterX = searchX + searchWidth + 8;
            addChoice(filterX, searchY - 1, Math.max(82, rect.x() + rect.width() - 10 - filterX),
                    tr("lorvifen.teleporter_editor.sound.filter",
                            pickerNamespaces.isEmpty() ? tr("lorvifen.teleporter_editor.sound.filter_all") : String.join(", ", pickerNamespaces)),
                    this::openSoundFilter);
            labels.add(new TextLabel(x, rect.y() + 64,
                    tr("lorvifen.teleporter_editor.sound.selected", pickerSelection), DrmUiTextColors.primary()));
            labels.add(new TextLabel(x, rect.y() + 84, tr("lorvifen.teleporter_editor.sound.volume"),
                    DrmUiTextColors.primary()));
            // Text that does not parse, or parses to a non-finite number, keeps the previous
            // value.
            addBox("sound.volume", x + 68, rect.y() + 79, 54, numberText(pickerSoundVolume), 8,
                    value -> pickerSoundVolume = parseFloat(value, pickerSoundVolume));
            labels.add(new TextLabel(x + 144, rect.y() + 84,
                    tr("lorvifen.teleporter_editor.sound.pitch"), DrmUiTextColors.primary()));
            addBox("sound.pitch", x + 194, rect.y() + 79, 54, numberText(pickerSoundPitch), 8,
                    value -> pickerSoundPitch = parseFloat(value, pickerSoundPitch));
            addButton(x + 260, rect.y() + 78, 24, "▶", button -> previewPickerSound());
            addButton(x + 290, rect.y() + 78, 24, "■", button -> stopSoundPreview());
            listY = rect.y() + 108;
        }
        int footerY = rect.y() + rect.height() - 34;
        List<PickerEntry> entries = pickerEntries();
        // Rows 26 apart, at least 1 and at most 6.
        int visible = Math.min(6, Math.max(1, (footerY - listY - 8) / 26));
        for (int row = 0; row < visible && pickerScroll + row < entries.size(); row++) {
            pickerRows.add(new HitRow(x, listY + row * 26, width, 23, pickerScroll + row));
        }
        addButton(rect.x() + rect.width() - 148, footerY, 64, tr("lorvifen.teleporter_editor.button.apply"),
                button -> applyPickerSelection());
        addButton(rect.x() + rect.width() - 76, footerY, 66, tr("lorvifen.teleporter_editor.button.cancel"),
                button -> closePicker());
        reflowPickerLabels();
    }

    /**
     * Cancel also drops closeAfterSave, so a later save does not close the screen.
     */
    private void addSaveAsWidgets() {
        EditorFlyoutUi.SaveAsLayout layout = EditorFlyoutUi.jsonSaveAsLayout(editorWidth(), editorHeight());
        addBox("save_as.name", layout.nameX(), layout.nameY(), layout.nameWidth(), saveAsName, 128, value -> saveAsName = value == null ? "" : value);
        addButton(layout.primaryX(), layout.footerY(), layout.primaryWidth(), tr("lorvifen.teleporter_editor.button.save"),
                button -> confirmSaveAs());
        addButton(layout.cancelX(), layout.footerY(), layout.cancelWidth(), tr("lorvifen.teleporter_editor.button.cancel"),
                button -> { saveAsOpen = false; closeAfterSave = false; init(); });
    }

    /**
     * Save sets closeAfterSave before calling save(). If the draft has no path, save() opens
     * save-as instead, and the flag is carried through to the reply of that save.
     */
    private void addCloseConfirmWidgets() {
        ModalRect rect = closeConfirmRect();
        addButton(rect.x() + 18, rect.y() + rect.height() - 38, 92, tr("lorvifen.teleporter_editor.button.save"),
                button -> { closeAfterSave = true; closeConfirmOpen = false; save(); });
        addButton(rect.x() + 118, rect.y() + rect.height() - 38, 92, tr("lorvifen.teleporter_editor.button.discard"),
                button -> closeNow());
        addButton(rect.x() + rect.width() - 104, rect.y() + rect.height() - 38, 86, tr("lorvifen.teleporter_editor.button.cancel"),
                button -> { closeConfirmOpen = false; init(); });
    }

    /**
     * Refuses while there are unsaved edits. Otherwise replaces the draft with the defaults, drops
     * the path and the selection, and leaves the draft clean.
     */
    private void createNew() {
        if (dirty) { status = tr("lorvifen.teleporter_editor.status.unsaved_first"); return; }
        draft = TeleporterDocument.defaults();
        checkedDestinations.clear();
        checkedCommands.clear();
        currentPath = "";
        selectedCategory = "";
        selectedDestination = "";
        destinationSearch = "";
        dirty = false;
        ensureSelection();
        status = tr("lorvifen.teleporter_editor.status.new_set");
        init();
    }

    /**
     * Same reset as createNew, but without the unsaved check. It marks the result dirty, so the
     * close dialog still asks before discarding.
     */
    private void resetDraft() {
        draft = TeleporterDocument.defaults();
        checkedDestinations.clear();
        checkedCommands.clear();
        currentPath = "";
        selectedCategory = "";
        selectedDestination = "";
        destinationSearch = "";
        dirty = true;
        ensureSelection();
        status = tr("lorvifen.teleporter_editor.status.reset");
        init();
    }

    /**
     * Without a path this opens save-as; confirming save-as sets the path and calls back here.
     */
    private void save() {
        syncFields();
        if (currentPath.isBlank()) { openSaveAs(); return; }
        saveRequest = REQUEST_PENDING;
        saveRequest = jsonPipeline.save("teleporter_set", currentPath, draft.toJson());
        status = tr("lorvifen.teleporter_editor.status.saving", currentPath);
    }

    /**
     * Suggests the current file name without .json, or the setId of an unsaved draft. Example:
     * currentPath town/hub.json suggests hub.
     */
    private void openSaveAs() {
        syncFields();
        saveAsName = currentPath.isBlank()
                ? TeleporterDocument.string(draft.root(), "setId", "new_teleporter_set")
                : stripJson(currentPath.substring(currentPath.lastIndexOf('/') + 1));
        saveAsOpen = true;
        init();
    }

    /**
     * The name is cleaned through TeleporterDocument.identifier, and a blank result is refused. A
     * name matching an existing file from the last list reply, ignoring case, is refused too.
     * setId takes the cleaned name before the save.
     */
    private void confirmSaveAs() {
        String name = TeleporterDocument.identifier(saveAsName, "");
        if (name.isBlank()) { status = tr("lorvifen.teleporter_editor.status.name_required"); return; }
        String path = name + ".json";
        if (setFiles.stream().anyMatch(path::equalsIgnoreCase)) {
            status = tr("lorvifen.teleporter_editor.status.file_exists", path); return;
        }
        syncFields();
        draft.root().addProperty("setId", name);
        currentPath = path;
        saveAsOpen = false;
        save();
        init();
    }

    /**
     * Anchors the picker under the GUI path box and asks the server for GUI files. The list reply
     * rebuilds the picker while it is still open.
     */
    private void openGuiPicker() {
        syncFields();
        pickerMode = PickerMode.GUI;
        pickerSearch = "";
        pickerSelection = TeleporterDocument.string(draft.root(), "gui", "default_teleporter_gui.json");
        pickerScroll = 0;
        EditorLayout layout = editorLayout();
        pickerAnchorX = layout.middleX() + 98;
        pickerAnchorY = layout.top() + 66;
        pickerAnchorWidth = Math.max(120, layout.middleW() - 110);
        jsonPipeline.requestList("gui");
        init();
    }

    /**
     * Opens the GUI maker on the set's GUI file, without an apply context.
     */
    private void openGuiMaker() {
        syncFields();
        net.lorvifen.gameeditor.client.EditorGuiScaleGuard.openEditorScreen(new GuiMakerScreen(entityId, editorDocument, "teleporter",
                TeleporterDocument.string(draft.root(), "gui", "default_teleporter_gui.json"), null));
    }

    /**
     * Opens the media editor for the selected category's icon; does nothing when no category is
     * selected.
     */
    private void openCategoryMedia() {
        syncFields();
        JsonObject category = selectedCategoryObject();
        if (category != null) openMediaEditor(category, "lorvifen.teleporter_editor.teleporter_category_icon", "teleporter_category_list");
    }

    /**
     * Stores an item-mode media object for the chosen item id on the selected category, and
     * removes the icon key.
     */
    private void openIconItem(JsonObject owner) {
        syncFields();
        JsonObject current = selectedCategoryObject();
        if (current == null) return;
        LorvifenRpgMakerClientApi.openItemPicker(this,
                TeleporterMedia.from(current, "iconMedia", "icon").itemId(), id -> {
                    JsonObject icon = TeleporterMedia.empty().toJson();
                    icon.addProperty("mode", "item");
                    icon.addProperty("itemId", id);
                    current.add("iconMedia", icon);
                    current.remove("icon");
                    dirty = true;
                });
    }

    private void openDestinationMedia() {
        syncFields();
        JsonObject destination = selectedDestination();
        if (destination != null) openMediaEditor(destination, "lorvifen.teleporter_editor.teleporter_destination_icon", "teleporter_destination_list");
    }

    /**
     * Hands the owner's current icon media to the GUI maker through an apply context. When a
     * change comes back, the owner captured here gets a new iconMedia object, loses its icon key,
     * and the draft is marked dirty.
     */
    private void openMediaEditor(JsonObject owner, String titleKey, String previewType) {
        TeleporterMedia media = TeleporterMedia.from(owner, "iconMedia", "icon");
        GuiMakerExternalApplyContext.MediaValue value = new GuiMakerExternalApplyContext.MediaValue(
                media.mode(), media.image(), media.imageFit(), media.cropEnabled(), media.cropX(), media.cropY(),
                media.cropW(), media.cropH(), media.sourceW(), media.sourceH(), media.itemId(), media.itemCount(), media.itemSize());
        // Destination icons also offer the teleporter_destination_icon preview type.
        List<String> previewTypes = titleKey.contains("destination")
                ? List.of(previewType, "teleporter_destination_icon") : List.of(previewType);
        GuiMakerExternalApplyContext.Target target = new GuiMakerExternalApplyContext.Target("icon", tr("lorvifen.teleporter_editor.field.icon"), previewTypes, value);
        GuiMakerExternalApplyContext context = new GuiMakerExternalApplyContext(tr("lorvifen.teleporter_editor.media.apply_title", tr(titleKey)),
                this, "icon", List.of(target), change -> {
                    GuiMakerExternalApplyContext.MediaValue next = change.media();
                    TeleporterMedia updated = new TeleporterMedia(next.mode(), next.image(), next.imageFit(),
                            next.cropEnabled(), next.cropX(), next.cropY(), next.cropW(), next.cropH(),
                            next.sourceW(), next.sourceH(), next.itemId(), next.itemCount(), next.itemSize());
                    owner.add("iconMedia", updated.toJson());
                    owner.remove("icon");
                    dirty = true;
                });
        net.lorvifen.gameeditor.client.EditorGuiScaleGuard.openEditorScreen(new GuiMakerScreen(entityId, editorDocument, "teleporter",
                TeleporterDocument.string(draft.root(), "gui", "default_teleporter_gui.json"), context, true));
    }

    /**
     * Seeds pickerSelection with the stored value for the mode. The lock, category and timing
     * modes then open an inline dropdown; the others rebuild to show the modal list. The lock
     * fallbacks here match the ones applyPickerSelection writes for a blank choice.
     */
    private void openPicker(PickerMode mode, int anchorX, int anchorY, int anchorWidth) {
        if (mode == PickerMode.SOUND) cachedSoundIds = null;
        syncFields();
        pickerMode = mode;
        pickerAnchorX = anchorX;
        pickerAnchorY = anchorY;
        pickerAnchorWidth = anchorWidth;
        pickerSearch = "";
        pickerScroll = 0;
        String selection = switch (mode) {
            case GLOBAL_LOCK -> TeleporterDocument.string(TeleporterDocument.object(draft.root(), "lockedPresentation"), "mode", "dimmed");
            case DESTINATION_LOCK -> {
                JsonObject destination = selectedDestination();
                yield destination == null ? "inherit" : TeleporterDocument.string(TeleporterDocument.object(destination, "lockedPresentation"), "mode", "inherit");
            }
            case DESTINATION_CATEGORY -> {
                JsonObject destination = selectedDestination();
                yield destination == null ? "" : TeleporterDocument.string(destination, "categoryId", "");
            }
            case COMMAND_TIMING -> {
                JsonObject command = selectedCommand();
                yield command == null ? TeleporterCommandTiming.AFTER_TELEPORT.id() : TeleporterDocument.string(command, "timing", TeleporterCommandTiming.AFTER_TELEPORT.id());
            }
            default -> "";
        };
        pickerSelection = selection;
        if (mode == PickerMode.GLOBAL_LOCK || mode == PickerMode.DESTINATION_LOCK
                || mode == PickerMode.DESTINATION_CATEGORY || mode == PickerMode.COMMAND_TIMING) {
            openPickerDropdown();
        } else {
            init();
        }
    }

    /**
     * Starts from the slot's stored id, volume and pitch, with no namespace filter.
     */
    private void openSoundPicker(SoundSlot slot, int anchorX, int anchorY, int anchorWidth) {
        syncFields();
        soundSlot = slot;
        TeleporterSound sound = TeleporterSound.from(TeleporterDocument.object(draft.root(), "transition"), slot.jsonKey());
        pickerSelection = sound.id();
        pickerSoundVolume = sound.volume();
        pickerSoundPitch = sound.pitch();
        pickerMode = PickerMode.SOUND;
        pickerSearch = "";
        pickerNamespaces.clear();
        pickerScroll = 0;
        pickerAnchorX = anchorX;
        pickerAnchorY = anchorY;
        pickerAnchorWidth = anchorWidth;
        init();
    }

    /**
     * Stops any preview and drops a pending coordinate import before rebuilding.
     */
    private void closePicker() {
        stopSoundPreview();
        pickerMode = PickerMode.NONE;
        pendingCoordinateImport = null;
        pickerRows.clear();
        init();
    }

    /**
     * Writes the choice for the active mode, then marks the draft dirty, stops previews and closes
     * the picker. With mode NONE it returns without doing either. Blank choices become the mode's
     * default: the default GUI file, dimmed, or inherit.
     */
    private void applyPickerSelection() {
        switch (pickerMode) {
            case GUI -> draft.root().addProperty("gui", pickerSelection.isBlank() ? "default_teleporter_gui.json" : pickerSelection);
            case GLOBAL_LOCK -> TeleporterDocument.object(draft.root(), "lockedPresentation").addProperty("mode", pickerSelection.isBlank() ? "dimmed" : pickerSelection);
            case DESTINATION_LOCK -> {
                JsonObject destination = selectedDestination();
                if (destination != null) TeleporterDocument.object(destination, "lockedPresentation").addProperty("mode", pickerSelection.isBlank() ? "inherit" : pickerSelection);
            }
            case DESTINATION_CATEGORY -> {
                JsonObject destination = selectedDestination();
                if (destination != null) destination.addProperty("categoryId", pickerSelection);
            }
            case COMMAND_TIMING -> {
                JsonObject command = selectedCommand();
                // The value stored is the id of the TeleporterCommandTiming that fromId returns.
                if (command != null) command.addProperty("timing", TeleporterCommandTiming.fromId(pickerSelection).id());
            }
            case SOUND -> TeleporterDocument.object(draft.root(), "transition")
                    .add(soundSlot.jsonKey(), new TeleporterSound(pickerSelection, pickerSoundVolume, pickerSoundPitch).toJson());
            // The coordinate import sets its own status; dirty is set below as for every other
            // mode.
            case IMPORT_COORDINATE -> applyCoordinateImport(pickerSelection);
            case NONE -> { return; }
        }
        dirty = true;
        stopSoundPreview();
        pickerMode = PickerMode.NONE;
        pendingCoordinateImport = null;
        init();
    }

    /**
     * Flips enabled, which is read as true when missing, on the selected destination.
     */
    private void toggleDestinationEnabled() {
        syncFields();
        JsonObject destination = selectedDestination();
        if (destination != null) {
            destination.addProperty("enabled", !TeleporterDocument.bool(destination, "enabled", true));
            dirty = true;
            init();
        }
    }

  /**
   * Copies or pastes list entries with the editor clipboard shortcuts. The target list follows the
   * section: categories, interaction conditions, or in the destinations section the list clicked
   * last. Key 67 copies the checked entries plus the active one, and any other shortcut pastes.
   * Pasted categories and destinations get fresh ids and become the only checked entries; commands
   * and conditions are appended through EditorListClipboard.append.
   */
  private boolean handleListClipboard(int key, int modifiers) {
    if (!EditorListClipboard.shortcut(this, key, modifiers)) return false;
    syncFields();
    // Presentation has no list, so the key is left for the focused widget.
    if (activeSection == Section.PRESENTATION) return false;
    String focus = activeSection == Section.CATEGORIES
        ? "category"
        : activeSection == Section.INTERACTION
            ? "interaction"
            : "category".equals(clipboardList) || "interaction".equals(clipboardList) ? "destination" : clipboardList;
    boolean category = "category".equals(focus);
    boolean destination = "destination".equals(focus);
    boolean command = "command".equals(focus);
    // Lists that belong to a destination need a selected destination.
    if ((destination || command || "condition".equals(focus)) && selectedDestination() == null) return false;
    ConditionScope scope = "interaction".equals(focus) ? ConditionScope.INTERACTION : ConditionScope.DESTINATION;
    JsonArray values = category ? draft.categories() : destination ? draft.destinations()
        : command ? TeleporterDocument.commands(selectedDestination()) : conditionValues(scope);
    // Identity set, because the clipboard targets are matched against these exact elements.
    Set<JsonElement> checked = Collections.newSetFromMap(new IdentityHashMap<>());
    int active = command ? selectedCommandIndex : conditionIndex(scope);
    // Categories and destinations keep their checks by id, so the checked elements and the active
    // index are found by scanning ids. active stays -1 when the selection is not in the list.
    if (category || destination) {
      Set<String> ids = category ? this.checkedCategories : this.checkedDestinations;
      String selected = category ? selectedCategory : this.selectedDestination;
      active = -1;
      for (int i = 0; i < values.size(); i++) {
        String id = TeleporterDocument.string(values.get(i).getAsJsonObject(), "id", "");
        if (ids.contains(id)) checked.add(values.get(i));
        if (id.equals(selected)) active = i;
      }
    } else checked.addAll(command ? this.checkedCommands : this.checkedConditions);
    String type = category ? "teleporter.category" : destination ? "teleporter.destination"
        : command ? "teleporter.command" : "drm.conditions";
    if (key == 67) EditorListClipboard.copy(type, EditorListClipboard.targets(values, checked, active));
    else {
      JsonArray pasted = EditorListClipboard.read(type);
      if (pasted.isEmpty()) return true;
      if (category || destination) {
        Set<String> ids = category ? categoryIds() : destinationIds();
        Set<String> selected = category ? this.checkedCategories : this.checkedDestinations;
        selected.clear();
        for (JsonElement value : pasted) {
          JsonObject copy = value.getAsJsonObject();
          // Each pasted entry gets a fresh id, and the id set is updated, so entries pasted in one
          // batch cannot collide with each other.
          String id = internalId(category ? "category" : "destination", ids);
          ids.add(id);
          copy.addProperty("id", id);
          values.add(copy);
          selected.add(id);
        }
      } else EditorListClipboard.append(values, pasted,
          command ? this.checkedCommands : this.checkedConditions);
      dirty = true;
      init();
    }
    return true;
  }

  /**
   * The new category gets a random unique id, a name numbered with the current count plus one, and
   * an empty icon, and becomes selected. Example: with 3 categories the name is numbered 4.
   */
  private void addCategory() {
    syncFields();
    JsonArray categories = draft.categories();
    Set<String> ids = categoryIds();
    String id = internalId("category", ids);
    JsonObject category = new JsonObject();
    category.addProperty("id", id);
    category.addProperty("name", tr("lorvifen.teleporter_editor.new_category", categories.size() + 1));
    category.addProperty("nameTranslationKey", false);
    category.add("iconMedia", TeleporterMedia.empty().toJson());
    categories.add(category);
    selectedCategory = id;
    dirty = true;
    init();
  }

  /**
   * Deletes every checked category, walking backwards so the remaining indices stay valid.
   * Destinations that pointed at a removed id become uncategorized.
   */
  private void removeCategory() {
    syncFields();
    if (checkedCategories.isEmpty()) {
      status = tr("lorvifen.teleporter_editor.status.select_category");
      return;
    }
    JsonArray categories = draft.categories();
    for (int index = categories.size() - 1; index >= 0; index--) {
      JsonObject category = categories.get(index).isJsonObject() ? categories.get(index).getAsJsonObject() : null;
      if (category != null && checkedCategories.contains(TeleporterDocument.string(category, "id", ""))) categories.remove(index);
    }
    for (JsonElement element : draft.destinations()) {
      if (element != null && element.isJsonObject()) {
        JsonObject destination = element.getAsJsonObject();
        if (checkedCategories.contains(TeleporterDocument.string(destination, "categoryId", ""))) destination.addProperty("categoryId", "");
      }
    }
    checkedCategories.clear();
    selectedCategory = "";
    dirty = true;
    ensureSelection();
    init();
  }

  /**
   * The new destination is enabled, placed in the selected category, and has an empty description
   * and styles, a normalized default target, default access conditions and no commands. The
   * selection moves to it on the info tab.
   */
  private void addDestination() {
    syncFields();
    JsonArray destinations = draft.destinations();
    Set<String> ids = destinationIds();
    String id = internalId("destination", ids);
    JsonObject destination = new JsonObject();
    destination.addProperty("id", id);
    destination.addProperty("enabled", true);
    destination.addProperty("categoryId", selectedCategory);
    destination.addProperty("name", tr("lorvifen.teleporter_editor.new_destination", destinations.size() + 1));
    destination.addProperty("description", "");
    destination.addProperty("nameTranslationKey", false);
    destination.addProperty("descriptionTranslationKey", false);
    destination.add("descriptionStyles", new JsonArray());
    destination.add("iconMedia", TeleporterMedia.empty().toJson());
    destination.add("target", TeleporterDocument.normalizeTarget(null));
    destination.add("accessConditions", DialogueConditionGroup.defaults());
    destination.add("commands", new JsonArray());
    destinations.add(destination);
    selectedDestination = id;
    destinationConditionIndex = 0;
    destinationDetailTab = DestinationDetailTab.INFO;
    selectedCommandIndex = -1;
    commandScroll = 0;
    dirty = true;
    init();
  }

  /**
   * Deletes checked destinations, walking backwards. All command checks are cleared too, since
   * they may belong to removed destinations.
   */
  private void removeDestination() {
    syncFields();
    if (checkedDestinations.isEmpty()) return;
    JsonArray destinations = draft.destinations();
    for (int index = destinations.size() - 1; index >= 0; index--) {
      JsonObject destination = destinations.get(index).isJsonObject() ? destinations.get(index).getAsJsonObject() : null;
      if (destination != null && checkedDestinations.contains(TeleporterDocument.string(destination, "id", ""))) destinations.remove(index);
    }
    checkedDestinations.clear();
    checkedCommands.clear();
    destinationConditionIndex = 0;
    dirty = true;
    ensureSelection();
    init();
  }

  /**
   * Copies every box of this build into the draft, then re-parses the draft. Keys missing from
   * fields are skipped, so only the visible section is written. With no boxes at all it returns at
   * once and skips the re-parse.
   */
  private void syncFields() {
    if (fields.isEmpty() && multilineFields.isEmpty()) return;
    JsonObject root = draft.root();
    if (fields.containsKey("set.displayName")) setString(root, "displayName", value("set.displayName"));
    if (fields.containsKey("set.gui")) setString(root, "gui", value("set.gui"));
    JsonObject transition = TeleporterDocument.object(root, "transition");
    // Fade text that does not parse falls back to 10 ticks.
    if (fields.containsKey("set.fadeOut")) transition.addProperty("fadeOutTicks", parseInt(value("set.fadeOut"), 10));
    if (fields.containsKey("set.fadeIn")) transition.addProperty("fadeInTicks", parseInt(value("set.fadeIn"), 10));
    syncSoundFields(transition, SoundSlot.DEPARTURE, "departure"); syncSoundFields(transition, SoundSlot.ARRIVAL, "arrival");

    JsonObject category = selectedCategoryObject();
    if (category != null && fields.containsKey("category.name")) {
      String before = TeleporterDocument.string(category, "name", "");
      String after = value("category.name");
      setString(category, "name", after);
      // The translation-key flag is recomputed only when the name text changed; an unchanged name
      // keeps a flag that was already true. Example: flag true and the same text stays true even
      // if the text does not look like a key.
      category.addProperty("nameTranslationKey", before.equals(after)
          ? TeleporterDocument.bool(category, "nameTranslationKey", false) || LorvifenGameEditorText.looksLikeTranslationKey(after)
          : LorvifenGameEditorText.looksLikeTranslationKey(after));
    }
    JsonObject destination = selectedDestination();
    if (destination != null) {
      if (fields.containsKey("destination.name")) {
        String before = TeleporterDocument.string(destination, "name", "");
        String after = value("destination.name");
        setString(destination, "name", after);
        destination.addProperty("nameTranslationKey", before.equals(after)
            ? TeleporterDocument.bool(destination, "nameTranslationKey", false) || LorvifenGameEditorText.looksLikeTranslationKey(after)
            : LorvifenGameEditorText.looksLikeTranslationKey(after));
      }
      // Same flag rule for the description. The text itself is already written through by the
      // box's responder.
      if (multilineFields.containsKey("destination.description")) {
        String before = TeleporterDocument.string(destination, "description", "");
        String after = multilineValue("destination.description");
        destination.addProperty("description", after);
        destination.addProperty("descriptionTranslationKey", before.equals(after)
            ? TeleporterDocument.bool(destination, "descriptionTranslationKey", false) || LorvifenGameEditorText.looksLikeTranslationKey(after)
            : LorvifenGameEditorText.looksLikeTranslationKey(after));
      }
      JsonObject target = TeleporterDocument.object(destination, "target");
      // All five target values are written together, keyed off destination.x, because the info tab
      // builds all five boxes at once.
      if (fields.containsKey("destination.x")) {
        target.addProperty("x", parseDouble(value("destination.x"), 0.5d));
        target.addProperty("y", parseDouble(value("destination.y"), 64.0d));
        target.addProperty("z", parseDouble(value("destination.z"), 0.5d));
        target.addProperty("yaw", parseDouble(value("destination.yaw"), 0.0d));
        target.addProperty("pitch", parseDouble(value("destination.pitch"), 0.0d));
      }
      JsonObject command = selectedCommand();
      if (command != null && multilineFields.containsKey("destination.command")) {
        command.addProperty("command", multilineValue("destination.command"));
      }
    }
    // The re-parse runs last, so it includes every write above.
    normalizeDraftKeepingChecks(root);
  }

  /**
   * Round-trips the draft through JSON text. Every element is new afterwards, so identity-keyed
   * checks would be lost. Command and condition checks are therefore saved as index lists per
   * destination id, with the interaction group under the empty key, and put back on the elements
   * at the same indices.
   */
  private void normalizeDraftKeepingChecks(JsonObject root) {
    Map<String, List<Integer>> selection = new HashMap<>();
    Map<String, List<Integer>> conditionSelection = new HashMap<>();
    conditionSelection.put("", checkedConditionIndices(TeleporterDocument.object(root, "interactionConditions")));
    for (JsonElement value : draft.destinations()) {
      if (value.isJsonObject()) {
        JsonObject destination = value.getAsJsonObject();
        JsonArray commands = TeleporterDocument.commands(destination);
        List<Integer> indices = new ArrayList<>();
        for (int i = 0; i < commands.size(); i++) if (checkedCommands.contains(commands.get(i))) indices.add(i);
        selection.put(TeleporterDocument.string(destination, "id", ""), indices);
        conditionSelection.put(TeleporterDocument.string(destination, "id", ""), checkedConditionIndices(TeleporterDocument.object(destination, "accessConditions")));
      }
    }
    // Every JsonObject taken from the old draft is stale after this assignment.
    draft = TeleporterDocument.fromJson(GSON.toJson(root));
    checkedCommands.clear();
    checkedConditions.clear();
    restoreConditionChecks(TeleporterDocument.object(draft.root(), "interactionConditions"), conditionSelection.getOrDefault("", List.of()));
    for (JsonElement value : draft.destinations()) {
      if (value.isJsonObject()) {
        JsonObject destination = value.getAsJsonObject();
        JsonArray commands = TeleporterDocument.commands(destination);
        restoreConditionChecks(TeleporterDocument.object(destination, "accessConditions"), conditionSelection.getOrDefault(TeleporterDocument.string(destination, "id", ""), List.of()));
        // Indices past the end of the new list are dropped.
        for (int i : selection.getOrDefault(TeleporterDocument.string(destination, "id", ""), List.of())) if (i < commands.size()) checkedCommands.add(commands.get(i));
      }
    }
  }

  /**
   * At most 64 commands per destination. The new command runs after teleport, starts with empty
   * text and becomes selected.
   */
  private void addDestinationCommand() {
    syncFields();
    JsonObject destination = selectedDestination();
    if (destination == null) return;
    JsonArray commands = TeleporterDocument.commands(destination);
    if (commands.size() >= 64) {
      status = tr("lorvifen.teleporter_editor.command.limit", 64);
      return;
    }
    JsonObject command = new JsonObject();
    command.addProperty("timing", TeleporterCommandTiming.AFTER_TELEPORT.id());
    command.addProperty("command", "");
    commands.add(command);
    selectedCommandIndex = commands.size() - 1;
    // Scrolls past the measured rows before the new command, so it comes into view; the offset
    // is clamped when the rows are rebuilt.
    LabelFlowLayout.Rows commandMetrics = fullRowMetrics.get("command");
    commandScroll = commandMetrics == null ? 0 : commandMetrics.totalHeight();
    dirty = true;
    init();
  }

  /**
   * Removes the checked commands of the selected destination, walking backwards. The previously
   * selected command is then found by identity so it stays selected. If it was removed, the old
   * index is clamped to the last remaining command, or -1 when none are left.
   */
  private void removeDestinationCommand() {
    syncFields();
    JsonObject destination = selectedDestination();
    JsonArray commands = destination == null ? null : TeleporterDocument.commands(destination);
    if (commands == null || checkedCommands.isEmpty()) return;
    JsonElement active = selectedCommandIndex >= 0 && selectedCommandIndex < commands.size() ? commands.get(selectedCommandIndex) : null;
    for (int i = commands.size() - 1; i >= 0; i--) if (checkedCommands.remove(commands.get(i))) commands.remove(i);
    for (int i = 0; i < commands.size(); i++) if (commands.get(i) == active) selectedCommandIndex = i;
    selectedCommandIndex = commands.size() == 0 ? -1 : Math.min(selectedCommandIndex, commands.size() - 1);
    commandScroll = clamp(commandScroll, 0, Math.max(0, commands.size() - 1));
    dirty = true;
    init();
  }

  /**
   * Selects the first command when none is selected and clamps a stale index. Example: 3 commands
   * and index 5 gives 2. With no commands the index is -1 and the scroll resets.
   */
  private void ensureCommandSelection() {
    JsonObject destination = selectedDestination();
    JsonArray commands = destination == null ? null : TeleporterDocument.commands(destination);
    if (commands == null || commands.size() == 0) {
      selectedCommandIndex = -1;
      commandScroll = 0;
      return;
    }
    selectedCommandIndex = clamp(selectedCommandIndex < 0 ? 0 : selectedCommandIndex, 0, commands.size() - 1);
  }

  /**
   * Null when there is no destination, the index is out of range, or the element is not an object.
   */
  private JsonObject selectedCommand() {
    JsonObject destination = selectedDestination();
    if (destination == null) return null;
    JsonArray commands = TeleporterDocument.commands(destination);
    return selectedCommandIndex >= 0 && selectedCommandIndex < commands.size() && commands.get(selectedCommandIndex).isJsonObject()
        ? commands.get(selectedCommandIndex).getAsJsonObject() : null;
  }

  /**
   * Runs only when the presentation section built this slot's id box. Volume or pitch text that
   * does not parse keeps the stored value, and the whole sound object is replaced.
   */
  private void syncSoundFields(JsonObject transition, SoundSlot slot, String prefix) {
    String idKey = "sound." + prefix + ".id";
    if (!fields.containsKey(idKey)) return;
    TeleporterSound current = TeleporterSound.from(transition, slot.jsonKey());
    float volume = parseFloat(value("sound." + prefix + ".volume"), current.volume());
    float pitch = parseFloat(value("sound." + prefix + ".pitch"), current.pitch());
    transition.add(slot.jsonKey(), new TeleporterSound(value(idKey), volume, pitch).toJson());
  }

  /**
   * Asks for the file list each time; the list reply rebuilds the flyout.
   */
  private void openFileFlyout(FlyoutMode mode) {
    syncFields();
    flyoutMode = mode;
    fileSearch = "";
    selectedFile = "";
    fileScroll = 0;
    jsonPipeline.requestList("teleporter_set");
    init();
  }

  /**
   * Needs a selected file; IMPORT mode turns the load into an import.
   */
  private void confirmFileFlyout() {
    if (selectedFile.isBlank()) {
      status = tr("lorvifen.teleporter_editor.status.select_file");
      return;
    }
    requestLoad(selectedFile, flyoutMode == FlyoutMode.IMPORT);
  }

  /**
   * loaded goes false, so box responders stop marking the draft dirty until the reply arrives.
   */
  private void requestLoad(String path, boolean importDocument) {
    this.importing = importDocument;
    this.loaded = false;
    this.loadRequest = REQUEST_PENDING;
    this.loadRequest = jsonPipeline.requestLoad("teleporter_set", path);
    this.status = tr(importDocument ? "lorvifen.teleporter_editor.status.importing" : "lorvifen.teleporter_editor.status.loading", path);
  }

  /**
   * importMode is kept for the next time the flyout opens.
   */
  private void closeFlyout() {
    flyoutMode = FlyoutMode.NONE;
    fileSearch = "";
    selectedFile = "";
    init();
  }

  /**
   * COORDINATES needs a selected destination and a source with destinations; it opens the
   * coordinate picker with the first source destination preselected and changes nothing yet. FULL
   * copies missing categories, then appends deep copies of the source destinations with fresh ids,
   * up to 1024 destinations in total, and re-parses.
   */
  private void importDocument(TeleporterDocument source) {
    syncFields();
    if (source == null) return;
    if (importMode == ImportMode.COORDINATES) {
      if (selectedDestination() == null || source.destinations().isEmpty()) {
        status = tr("lorvifen.teleporter_editor.status.coordinate_import_unavailable");
        return;
      }
      pendingCoordinateImport = source;
      // The load reply's init() then shows this picker.
      pickerMode = PickerMode.IMPORT_COORDINATE;
      pickerSearch = "";
      pickerScroll = 0;
      JsonObject first = source.destinations().get(0).isJsonObject() ? source.destinations().get(0).getAsJsonObject() : null;
      pickerSelection = first == null ? "" : TeleporterDocument.string(first, "id", "");
      status = tr("lorvifen.teleporter_editor.status.choose_coordinate_source");
      return;
    }
    copyMissingCategories(source.categories());
    JsonArray targetDestinations = draft.destinations();
    Set<String> ids = destinationIds();
    int imported = 0;
    for (JsonElement element : source.destinations()) {
      // Once the draft holds 1024 destinations, the rest of the source is skipped.
      if (element == null || !element.isJsonObject() || targetDestinations.size() >= 1_024) continue;
      JsonObject sourceDestination = element.getAsJsonObject();
      JsonObject copy = sourceDestination.deepCopy();
      copy.addProperty("id", internalId("destination", ids));
      ids.add(TeleporterDocument.string(copy, "id", ""));
      targetDestinations.add(copy);
      imported++;
    }
    normalizeDraftKeepingChecks(draft.root());
    // Stays dirty if it already was, even when nothing was imported.
    dirty = imported > 0 || dirty;
    ensureSelection();
    status = tr("lorvifen.teleporter_editor.status.imported", imported, 0);
  }

  /**
   * Copies only the normalized target, position and rotation, of the chosen source destination
   * onto the selected one. The name and every other field stay as they were.
   */
  private void applyCoordinateImport(String sourceId) {
    JsonObject current = selectedDestination();
    JsonObject source = pendingCoordinateImport == null ? null : pendingCoordinateImport.destination(sourceId);
    if (current == null || source == null) {
      status = tr("lorvifen.teleporter_editor.status.coordinate_import_unavailable");
      return;
    }
    current.add("target", TeleporterDocument.normalizeTarget(TeleporterDocument.object(source, "target")));
    status = tr("lorvifen.teleporter_editor.status.coordinates_imported", TeleporterDocument.string(source, "name", sourceId));
  }

    /**
     * Track and thumb geometry from ListViewport.scrollbar. visible is false when the list cannot
     * scroll, and every test then fails.
     */
    private record ListScrollbar(
            int x, int y, int width, int height, int thumbY, int thumbHeight, boolean visible
    ) {

        /**
         * The hit area reaches 6 pixels past each side of the 4-pixel track, so it is easier to
         * grab.
         */
        boolean contains(double mx, double my) {
            return visible && mx >= x - 6 && mx <= x + width + 6
                    && my >= y && my <= y + height;
        }

        boolean thumbContains(double my) {
            return visible && my >= thumbY && my <= thumbY + thumbHeight;
        }

        /**
         * Example: thumbY 120, thumb height 30 and the pointer at 131 give 11.
         */
        int grabOffset(double my) {
            return clamp((int) Math.round(my) - thumbY, 0, thumbHeight);
        }
    }

	/**
	 * Adds each source category whose id is non-blank and not yet present, as a deep copy that
	 * keeps its id, while the draft holds fewer than 256 categories. ids.add both tests and
	 * records, so a duplicate inside the source is added only once.
	 */
	private void copyMissingCategories(JsonArray sourceCategories) {
		Set<String> ids = categoryIds();
		for (JsonElement element : sourceCategories) {
			if (element == null || !element.isJsonObject()
				|| draft.categories().size() >= 256) {
				continue;
			}
			JsonObject category = element.getAsJsonObject();
			String id = TeleporterDocument.string(category, "id", "");
			if (!id.isBlank() && ids.add(id)) {
				draft.categories().add(category.deepCopy());
			}
		}
	}

	/**
	 * Keeps the GUI and teleporter set lists without blank names, sorted ignoring case. It
	 * rebuilds only when the picker or flyout that shows the list is open.
	 */
	@Override
	public void receiveServerJsonList(String kind, List<String> entries) {
		if ("gui".equals(kind)) {
			guiFiles.clear();
			if (entries != null) {
				entries.stream().filter(path -> path != null && !path.isBlank())
					.sorted(String.CASE_INSENSITIVE_ORDER)
					.forEach(guiFiles::add);
			}
			if (pickerMode == PickerMode.GUI) {
				init();
			}
			return;
		}
		if (!"teleporter_set".equals(kind)) {
			return;
		}
		setFiles.clear();
		if (entries != null) {
			entries.stream().filter(path -> path != null && !path.isBlank())
				.sorted(String.CASE_INSENSITIVE_ORDER)
				.forEach(setFiles::add);
		}
		if (flyoutMode != FlyoutMode.NONE) {
			init();
		}
	}

	/**
	 * Handles only teleporter_set replies for the tracked load request.
	 */
	@Override
	public void receiveServerJsonLoadResult(
		long requestId,
		String kind,
		String path,
		boolean success,
		String json,
		String message
	) {
		if (!"teleporter_set".equals(kind) || !requestMatches(loadRequest, requestId)) {
			return;
		}
		// Cleared before the success check so a failed load does not leave the screen waiting.
		// A failed load rebuilds too: the use_default first pass built no widgets.
		loaded = true;
		if (!success) {
			status = tr("lorvifen.teleporter_editor.status.load_failed", safeMessage(message));
			init();
			return;
		}
		// Null means the text did not parse into a document.
		TeleporterDocument loadedDocument = TeleporterDocument.fromRuntimeJson(json);
		if (loadedDocument == null) {
			status = tr("lorvifen.teleporter_editor.status.load_failed", "Invalid JSON");
			init();
			return;
		}
		// An import merges into the current draft. A plain load replaces the draft, takes the
		// server's path as the current path and leaves the draft clean.
		if (importing) {
			importDocument(loadedDocument);
		} else {
			draft = loadedDocument;
			checkedDestinations.clear();
			checkedCommands.clear();
			currentPath = TeleporterDocument.normalizeSetPath(path);
			dirty = false;
			selectedCategory = "";
			selectedDestination = "";
			destinationSearch = "";
			ensureSelection();
			status = tr("lorvifen.teleporter_editor.status.loaded", currentPath);
		}
		// Closes the flyout in both cases. A coordinate picker opened by the import still shows,
		// since it uses pickerMode.
		importing = false;
		flyoutMode = FlyoutMode.NONE;
		init();
	}

	@Override
	public void receiveServerJsonData(String kind, String path, String json) {
	}

	/**
	 * On success the path is taken from the reply, the draft becomes clean and the file list is
	 * refreshed, so save-as sees the new name. A pending close runs only after a successful save.
	 */
	@Override
	public void receiveServerJsonSaveResult(
		long requestId,
		String kind,
		String path,
		boolean success,
		String message
	) {
		if (!"teleporter_set".equals(kind) || !requestMatches(saveRequest, requestId)) {
			return;
		}
		if (success) {
			currentPath = TeleporterDocument.normalizeSetPath(path);
			dirty = false;
			status = tr("lorvifen.teleporter_editor.status.saved", currentPath);
			jsonPipeline.requestList("teleporter_set");
			if (closeAfterSave) {
				closeAfterSave = false;
				closeNow();
				return;
			}
		} else {
			closeAfterSave = false;
			status = tr("lorvifen.teleporter_editor.status.save_failed", safeMessage(message));
		}
		init();
	}

	/**
	 * beginFrame runs before any bounded label is drawn this frame.
	 */
	@Override
	public void render(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		GuiComponentLabelViewport.beginFrame(this);
		renderScaled(graphics, mouseX, mouseY, partialTick);
	}

	/**
	 * Mouse positions are divided by the scale before drawing. At a scale within 0.01 of 1 no pose
	 * is pushed; otherwise everything, the dropdown included, is drawn under a scale transform.
	 * The dropdown always gets the real editor mouse position.
	 */
	private void renderScaled(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		double scale = renderScale();
		int editorMouseX = (int) Math.round(toEditorMouse(mouseX));
		int editorMouseY = (int) Math.round(toEditorMouse(mouseY));
		// While a dropdown is open the surface gets an off-screen mouse so nothing below shows hover.
		if (Math.abs(scale - 1.0D) < 0.01D) {
			renderScreen(graphics,
				EditorDropdownLayer.isOpen(this) ? -1000 : editorMouseX,
				EditorDropdownLayer.isOpen(this) ? -1000 : editorMouseY,
				partialTick);
			EditorDropdownLayer.render(this, graphics, editorMouseX, editorMouseY);
			return;
		}
		graphics.pose().pushMatrix();
		graphics.pose().scale((float) scale, (float) scale);
		renderScreen(graphics,
			EditorDropdownLayer.isOpen(this) ? -1000 : editorMouseX,
			EditorDropdownLayer.isOpen(this) ? -1000 : editorMouseY,
			partialTick);
		EditorDropdownLayer.render(this, graphics, editorMouseX, editorMouseY);
		graphics.pose().popMatrix();
	}

	/**
	 * With a modal open, the frozen background copy draws the editor surface with the mouse far
	 * off-screen, so nothing behind the modal shows hover. One overlay is drawn on top, in
	 * priority order: alignment flyout, text style menu, file flyout, picker, save-as, then close
	 * confirmation.
	 */
	private void renderScreen(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		if (modalBackground != null) {
			modalBackground.renderEditorSurface(graphics, -10000, -10000, partialTick);
		} else {
			renderEditorSurface(graphics, mouseX, mouseY, partialTick);
		}
		if (flyoutMode != FlyoutMode.NONE || pickerMode != PickerMode.NONE || saveAsOpen
			|| closeConfirmOpen || textStyleRect != null || textAlignment.isOpen()) {
			EditorFlyoutUi.begin(graphics, editorWidth(), editorHeight());
			try {
				if (textAlignment.isOpen()) {
					textAlignment.renderFlyout(graphics, font, mouseX, mouseY,
						new EditorTextAlignmentControl.Labels(
							tr("lorvifen.text_alignment.title"),
							tr("lorvifen.text_alignment.left"),
							tr("lorvifen.text_alignment.center"),
							tr("lorvifen.text_alignment.right")));
				} else if (textStyleRect != null) {
					renderTextStyleMenu(graphics, mouseX, mouseY);
				} else if (flyoutMode != FlyoutMode.NONE) {
					renderFileFlyout(graphics, mouseX, mouseY, partialTick);
				} else if (pickerMode != PickerMode.NONE) {
					renderPicker(graphics, mouseX, mouseY, partialTick);
				} else if (saveAsOpen) {
					renderSaveAs(graphics, mouseX, mouseY, partialTick);
				} else {
					renderCloseConfirm(graphics, mouseX, mouseY, partialTick);
				}
			} finally {
				EditorFlyoutUi.end(graphics);
			}
		}
	}

	/**
	 * Draws in layers: backgrounds and panels, the path line, separators, field backdrops, list
	 * rows, scrollbars, the drag insertion line, labels, text widgets, styled buttons, flow
	 * decorations, the alignment button, status, the unsaved marker and last the dragged card.
	 * populateCompleteRows runs first, so the hit rows match the current scroll.
	 */
	private void renderEditorSurface(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		populateCompleteRows();
		int width = editorWidth();
		int height = editorHeight();
		EditorLayout layout = editorLayout();
		graphics.fill(0, 0, width, height, -300869600);
		EditorTopbarLayout.drawDivider(graphics, width);
		DrmUiSkinRenderer.drawClientMainPanel(graphics, 12, 50, width - 24, height - 62, -1256250840, -12959926);
		drawPanel(graphics, layout.leftX(), 50, layout.leftW(), height - 62);
		int mainRight = layout.rightX() + layout.rightW();
		drawPanel(graphics, layout.middleX(), 50, mainRight - layout.middleX(), 52);
		drawPanel(graphics, layout.middleX(), layout.top(), mainRight - layout.middleX(), layout.bottom() - layout.top());
		DrmUiSkinRenderer.drawClientMainFrame(graphics, 12, 50, width - 24, height - 62, -12959926);
		DrmUiSkinRenderer.drawClientVerticalDivider(graphics, layout.middleX() - 4, layout.top() + 8, layout.bottom() - layout.top() - 16, -12959926);
		DrmUiSkinRenderer.drawClientDivider(graphics, layout.middleX() + 8, 102, Math.max(0, mainRight - layout.middleX() - 16), -12959926);
		// The extra column divider only appears in sections where the middle and right columns
		// hold separate content.
		if (activeSection == Section.CATEGORIES || activeSection == Section.DESTINATIONS) {
			int dividerX = layout.rightX() - 4;
			DrmUiSkinRenderer.drawClientVerticalDivider(graphics, dividerX, layout.top() + 8,
				layout.bottom() - layout.top() - 16, -12959926);
		}
		String path = currentPath.isBlank()
			? tr("lorvifen.teleporter_editor.status.unsaved_document")
			: "teleporters/" + currentPath;
		// Shows the set path under the teleporters folder, or the unsaved text for a draft without
		// a path.
		boundedLabel(graphics, "teleporter.83766", path, layout.middleX() + 12, 84, Math.max(12, Math.max(30, (mainRight - layout.middleX() - 24) / 6) * 6), 24,
			DrmUiTextColors.secondary(), false);
		renderSeparators(graphics);
		renderFieldBackdrops(graphics);
		renderCategoryRows(graphics, mouseX, mouseY);
		renderDestinationRows(graphics, mouseX, mouseY);
		renderCommandRows(graphics, mouseX, mouseY);
		renderConditionRows(graphics, mouseX, mouseY);
		drawConditionBoundary(graphics, interactionConditionViewport, "interaction");
		drawConditionBoundary(graphics, destinationConditionViewport, "conditions");
		drawListScrollbar(graphics, categoryViewport, categoryScroll,
			scrollbarDragging == ScrollTarget.CATEGORY);
		drawListScrollbar(graphics, destinationViewport, destinationScroll,
			scrollbarDragging == ScrollTarget.DESTINATION);
		drawListScrollbar(graphics, interactionConditionViewport, interactionConditionScroll,
			scrollbarDragging == ScrollTarget.INTERACTION_CONDITIONS);
		drawListScrollbar(graphics, destinationConditionViewport, destinationConditionScroll,
			scrollbarDragging == ScrollTarget.DESTINATION_CONDITIONS);
		drawListScrollbar(graphics, commandViewport, commandScroll,
			scrollbarDragging == ScrollTarget.COMMANDS);
		renderDragInsertion(graphics);
		for (TextLabel label : labels) {
			boolean labelClip = fullForms.clip(graphics, label);
			boolean pickerClip = pickerForms.clip(graphics, label);
			EditorLabelUi.draw(graphics, font, LorvifenGameEditorText.literal(label.text),
				label.x, label.y, Math.max(12, label.width), label.color, false);
			pickerForms.unclip(graphics, pickerClip);
			fullForms.unclip(graphics, labelClip);
		}
		// Text widgets draw here only when no modal is open; each modal renderer draws its own.
		if (flyoutMode == FlyoutMode.NONE && pickerMode == PickerMode.NONE && !saveAsOpen && !closeConfirmOpen) {
			renderWidgets(graphics, mouseX, mouseY, partialTick);
		}
		renderButtons(graphics, mouseX, mouseY);
		fullForms.draw(graphics);
		// The alignment button is clipped with the description box's flow owner, so it disappears
		// when the box is scrolled out.
		boolean completeAlignmentClip = fullForms.clip(graphics,
			multilineFields.get("destination.description"));
		try {
			textAlignment.renderButtons(graphics, font, mouseX, mouseY);
		} finally {
			fullForms.unclip(graphics, completeAlignmentClip);
		}
		if (!status.isBlank()) {
			boundedLabel(graphics, "teleporter.85725", status, 24, height - 20, Math.max(12, Math.max(20, (width - 220) / 6) * 6), 20,
				status.toLowerCase(Locale.ROOT).contains("fail") ? -36752 : -5767312, false);
		}
		if (dirty) {
			String unsaved = tr("lorvifen.teleporter_editor.status.unsaved");
			graphics.text(font, unsaved, Math.max(24, width - 24 - font.width(unsaved)), 22,
				-13968, false);
		}
		// Drawn last, so the dragged card stays above everything else.
		renderDraggedListCard(graphics, mouseX, mouseY);
	}

	/**
	 * Draws the visible category rows, clipped to the viewport. Hit rows whose index is outside
	 * the filtered list are skipped. The skin's card is tried first, with a plain fill, top strip
	 * and outline when the skin declines.
	 */
	private void renderCategoryRows(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
		boolean ownerClip = fullForms.clip(graphics, "category");
		try {
			if (categoryViewport == null) {
				return;
			}
			GuiPoseScissor.push(graphics, categoryViewport.x(), categoryViewport.y(), categoryViewport.width(),
				categoryViewport.height());
			try {
				List<JsonObject> categories = filteredCategories();
				for (HitRow row : categoryRows) {
					if (row.index() >= 0 && row.index() < categories.size()) {
						JsonObject category = categories.get(row.index());
						String id = TeleporterDocument.string(category, "id", "");
						TeleporterDocument.string(category, "name", id);
						boolean active = selectedCategory.equals(id);
						boolean hovered = row.contains(mouseX, mouseY);
						int fill = active ? -14337190 : hovered ? -13880256 : -14670547;
						int border = active ? -6437377 : hovered ? -9800055 : -12037793;
						// Fallback drawing when the skin has no list card.
						if (!DrmUiSkinRenderer.drawClientListCard(graphics, row.x(), row.y(), row.width(), row.height(),
							active, hovered)) {
							graphics.fill(row.x(), row.y(), row.x() + row.width(), row.y() + row.height(), fill);
							graphics.fill(row.x() + 1, row.y() + 1, row.x() + row.width() - 1, row.y() + 4,
								active ? 1715108863 : hovered ? 860786175 : 572480666);
							graphics.outline(row.x(), row.y(), row.width(), row.height(), border);
						}
						EditorFormStyle.draw(graphics, font, row.x() + 4, row.y() + (row.height() - 20) / 2, 20, 20, "",
							EditorFormStyle.Role.CHECKBOX, checkedCategories.contains(id), true, hovered);
						// The caption is centred vertically from its wrapped height at width minus
						// 36.
						drawCompleteCaption(graphics, categoryCaption(categories.get(row.index())), row.x() + 30,
							row.y() + (row.height()
								- captionHeight(categoryCaption(categories.get(row.index())), row.width() - 36)) / 2,
							row.width() - 36, -1709326);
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
	 * The divider starts 10 after the caption, and is left out when the caption fills the whole
	 * width.
	 */
	private void renderSeparators(GuiGraphicsExtractor graphics) {
		for (SectionSeparator separator : separators) {
			int labelWidth = font.width(separator.label());
			graphics.text(font, separator.label(), separator.x(), separator.y() - 4, -7489537, false);
			int lineX = separator.x() + (separator.label().isBlank() ? 0 : labelWidth + 10);
			if (lineX < separator.x() + separator.width()) {
				DrmUiSkinRenderer.drawClientDivider(graphics, lineX, separator.y(),
					separator.x() + separator.width() - lineX, -12959926);
			}
		}
	}

	/**
	 * Chooses the flow owner key from which viewport this is, so the bar is clipped along with its
	 * list; the picker viewport is also clipped by the picker flow. Null viewports and lists that
	 * cannot scroll draw nothing.
	 */
	private void drawListScrollbar(GuiGraphicsExtractor graphics, ListViewport viewport, int scroll, boolean dragging) {
		boolean pickerClip = viewport == pickerViewport && pickerForms.clip(graphics, "picker-list");
		try {
			boolean ownerClip = fullForms.clip(graphics,
				viewport == categoryViewport ? "category"
					: viewport == destinationViewport ? "destination"
					: viewport == commandViewport ? "command"
					: viewport == interactionConditionViewport ? "interaction"
					: viewport == destinationConditionViewport ? "conditions" : "modal");
			try {
				if (viewport == null) {
					return;
				}
				ListScrollbar bar = viewport.scrollbar(scroll);
				if (!bar.visible()) {
					return;
				}
				// The skin draws the scrollbar itself when it can; otherwise a plain track and thumb.
				if (DrmUiSkinRenderer.drawClientScrollbar(graphics, bar.x(), bar.y(), bar.width(), bar.height(),
					bar.thumbY(), bar.thumbHeight(), true, dragging)) {
					return;
				}
				graphics.fill(bar.x(), bar.y(), bar.x() + bar.width(), bar.y() + bar.height(), 1712396320);
				graphics.fill(bar.x(), bar.thumbY(), bar.x() + bar.width(), bar.thumbY() + bar.thumbHeight(),
					dragging ? -5767312 : -9459457);
			} finally {
				fullForms.unclip(graphics, ownerClip);
			}
		} finally {
			pickerForms.unclip(graphics, pickerClip);
		}
	}

    /**
     * Draws the insertion line at the top of the row at dragDropIndex, or below the last row when
     * the index is past the end, moved by the scroll and clamped to the viewport. Example: row
     * tops 0, 28 and 56, drop index 2, scroll 10 and viewport y 200 give y 246.
     */
    private void renderDragInsertion(GuiGraphicsExtractor graphics) {
        if (!dragMoved || dragTarget == DragTarget.NONE || dragDropIndex < 0) {
            return;
        }
        ListViewport viewport = viewportForDrag(dragTarget);
        if (viewport == null) {
            return;
        }
        int scroll = scrollForDrag(dragTarget);
        LabelFlowLayout.Rows metrics = fullRowMetrics.get(fullDragKey(dragTarget));
        int y = clamp(viewport.y() + (metrics == null ? 0 : dragDropIndex >= metrics.size()
                        ? metrics.totalHeight() : metrics.top(dragDropIndex)) - scroll,
                viewport.y(), viewport.y() + viewport.height());
        int right = viewport.x() + viewport.width() - 8;
        EditorListDragUi.drawInsertionMarker(graphics, viewport.x(), y,
                Math.max(1, right + 2 - viewport.x()));
    }

    /**
     * Same card drawing as categories; disabled destinations draw their caption in the dimmer
     * colour.
     */
    private void renderDestinationRows(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        boolean ownerClip = fullForms.clip(graphics, "destination");
        try {
            if (destinationViewport == null) return;
            GuiPoseScissor.push(graphics, destinationViewport.x(), destinationViewport.y(),
                    destinationViewport.width(), destinationViewport.height());
            try {
                List<JsonObject> destinations = filteredDestinations();
                for (HitRow row : destinationRows) {
                    if (row.index() < 0 || row.index() >= destinations.size()) continue;
                    JsonObject destination = destinations.get(row.index());
                    String id = TeleporterDocument.string(destination, "id", "");
                    boolean active = selectedDestination.equals(id);
                    boolean hovered = row.contains(mouseX, mouseY);
                    int fill = active ? 0xFF253B5A : hovered ? 0xFF2C3440 : 0xFF20252D;
                    int border = active ? 0xFF9DC5FF : hovered ? 0xFF6A7689 : 0xFF48515F;
                    if (!DrmUiSkinRenderer.drawClientListCard(graphics, row.x(), row.y(), row.width(),
                            row.height(), active, hovered)) {
                        graphics.fill(row.x(), row.y(), row.x() + row.width(), row.y() + row.height(), fill);
                        graphics.fill(row.x() + 1, row.y() + 1, row.x() + row.width() - 1, row.y() + 4, active
                                ? 0x663A7BFF : hovered ? 0x334E8DFF : 0x221F5C9A);
                        graphics.outline(row.x(), row.y(), row.width(), row.height(), border);
                    }
                    TeleporterDocument.string(destination, "name", id);
                    categoryName(TeleporterDocument.string(destination, "categoryId", ""));
                    EditorFormStyle.draw(graphics, font, row.x() + 4, row.y() + (row.height() - 20) / 2,
                            20, 20, "", EditorFormStyle.Role.CHECKBOX,
                            checkedDestinations.contains(id), true, hovered);
                    drawCompleteCaption(graphics, destinationCaption(destination), row.x() + 30,
                            row.y() + (row.height() - captionHeight(destinationCaption(destination),
                                    row.width() - 38)) / 2,
                            row.width() - 38, TeleporterDocument.bool(destination, "enabled", true)
                                    ? 0xFFF1F5F9 : 0xFF888F99);
                }
            } finally {
                graphics.disableScissor();
            }
        } finally {
            fullForms.unclip(graphics, ownerClip);
        }
    }

    /**
     * Draws the selected destination's command rows; the selected command's caption uses the
     * highlight colour.
     */
    private void renderCommandRows(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        boolean ownerClip = fullForms.clip(graphics, "command");
        try {
            if (commandViewport == null) return;
            GuiPoseScissor.push(graphics, commandViewport.x(), commandViewport.y(),
                    commandViewport.width(), commandViewport.height());
            try {
                JsonObject destination = selectedDestination();
                JsonArray commands = destination == null ? null : TeleporterDocument.commands(destination);
                if (commands == null) return;
                for (HitRow row : commandRows) {
                    if (row.index() < 0 || row.index() >= commands.size()
                            || !commands.get(row.index()).isJsonObject()) continue;
                    JsonObject command = commands.get(row.index()).getAsJsonObject();
                    TeleporterCommandTiming timing = TeleporterCommandTiming.fromId(
                            TeleporterDocument.string(command, "timing", TeleporterCommandTiming.AFTER_TELEPORT.id()));
                    boolean active = row.index() == selectedCommandIndex;
                    boolean hovered = row.contains(mouseX, mouseY);
                    if (!DrmUiSkinRenderer.drawClientListCard(graphics, row.x(), row.y(), row.width(),
                            row.height(), active, hovered)) {
                        int fill = active ? 0xFF253B5A : hovered ? 0xFF2C3440 : 0xFF20252D;
                        int border = active ? 0xFF9DC5FF : hovered ? 0xFF6A7689 : 0xFF48515F;
                        graphics.fill(row.x(), row.y(), row.x() + row.width(), row.y() + row.height(), fill);
                        graphics.outline(row.x(), row.y(), row.width(), row.height(), border);
                    }
                    tr("lorvifen.teleporter_editor.command.row",
                            row.index() + 1, tr(timing.translationKey()));
                    EditorFormStyle.draw(graphics, font, row.x() + 4, row.y() + (row.height() - 20) / 2,
                            20, 20, "", EditorFormStyle.Role.CHECKBOX,
                            checkedCommands.contains(command), true, hovered);
                    drawCompleteCaption(graphics, commandCaption(command, row.index()), row.x() + 30,
                            row.y() + (row.height() - 9) / 2, row.width() - 38,
                            active ? 0xFFA7FF70 : DrmUiTextColors.primary());
                }
            } finally {
                graphics.disableScissor();
            }
        } finally {
            fullForms.unclip(graphics, ownerClip);
        }
    }

    /**
     * Each row sets its own scissor from its scope's viewport. The checkbox lights on hover only
     * in the leftmost 28 pixels, the area that toggles the check.
     */
    private void renderConditionRows(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        for (ConditionHitRow row : conditionRows) {
            ListViewport rowViewport = row.scope() == ConditionScope.INTERACTION
                    ? interactionConditionViewport : destinationConditionViewport;
            if (rowViewport == null) continue;
            GuiPoseScissor.push(graphics, rowViewport.x(), rowViewport.y(), rowViewport.width(), rowViewport.height());
            try {
                DialogueConditionGroupEditorModel model = new DialogueConditionGroupEditorModel(conditionGroup(row.scope()));
                JsonObject condition = model.conditionAt(row.index());
                // continue still runs the finally block, so the scissor is always released.
                if (condition == null) continue;
                boolean hovered = row.contains(mouseX, mouseY);
                int fill = row.active() ? 0xFF253B5A : hovered ? 0xFF2C3440 : 0xFF20252D;
                int border = row.active() ? 0xFFA7FF70 : hovered ? 0xFF6A7689 : 0xFF48515F;
                if (row.active()) {
                    graphics.outline(row.x() - 2, row.y() - 2, row.width() + 4, row.height() + 4,
                            0xFF4E8DFF);
                }
                if (!DrmUiSkinRenderer.drawClientListCard(graphics, row.x(), row.y(), row.width(), row.height(),
                        row.active(), hovered)) {
                    graphics.fill(row.x(), row.y(), row.x() + row.width(), row.y() + row.height(), fill);
                    graphics.fill(row.x() + 1, row.y() + 1, row.x() + row.width() - 1, row.y() + 4,
                            row.active() ? 0x663A7BFF : hovered ? 0x334E8DFF : 0x221F5C9A);
                    graphics.outline(row.x(), row.y(), row.width(), row.height(), border);
                }

                DialogueConditionPanel.normalizeType(DialogueDocument.string(condition, "type", "tag"));
                DialogueDocument.string(condition, "op", "==");
                EditorFormStyle.draw(graphics, font, row.x() + 4, row.y() + 4, 20, 20, "",
                        EditorFormStyle.Role.CHECKBOX,
                        checkedConditions.contains(conditionValues(row.scope()).get(row.index())),
                        true, hovered && mouseX < row.x() + 28);
                drawCompleteCaption(graphics, conditionCaption(condition, row.index()),
                        row.x() + 30, row.y() + 6, row.width() - 38,
                        row.active() ? 0xFFA7FF70 : DrmUiTextColors.primary());
            } finally {
                graphics.disableScissor();
            }
        }
    }

    /**
     * Relies on populateCompleteRows above to set fileViewport while the flyout is open.
     */
    private void renderFileFlyout(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        populateCompleteRows();
        EditorFlyoutUi.LoadLayout layout = EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight());
        EditorFlyoutUi.drawPanel(graphics, layout.x(), layout.y(), layout.width(), layout.height());
        graphics.text(font, tr(flyoutMode == FlyoutMode.IMPORT
                        ? "lorvifen.teleporter_editor.file.import_title"
                        : "lorvifen.teleporter_editor.file.load_title"),
                layout.titleX(), layout.titleY(), 0xFFA7FF70, false);
        if (flyoutMode != FlyoutMode.IMPORT) {
            graphics.text(font, tr("lorvifen.teleporter_editor.file.load_help"),
                    layout.extensionX(), layout.extensionY() + 6, DrmUiTextColors.secondary(),
                    DrmUiTextColors.shadowEnabled());
        }

        List<String> filtered = filteredFiles();
        GuiPoseScissor.push(graphics, fileViewport.x(), fileViewport.y(), fileViewport.width(), fileViewport.height());
        try {
            for (HitRow row : fileRows) {
                if (row.index() < 0 || row.index() >= filtered.size()) continue;
                String path = filtered.get(row.index());
                boolean selected = path.equals(selectedFile);
                boolean hovered = row.contains(mouseX, mouseY);
                int fill = selected ? 0xFF345A78 : hovered ? 0xFF2B3B50 : 0xFF18212B;
                if (!DrmUiSkinRenderer.drawClientListCard(graphics, row.x(), row.y(), row.width(),
                        row.height(), selected, hovered)) {
                    graphics.fill(row.x(), row.y(), row.x() + row.width(), row.y() + row.height(), fill);
                }
                drawCompleteCaption(graphics, path, row.x() + 7, row.y() + 6, row.width() - 14,
                        selected ? 0xFFA7FF70 : DrmUiTextColors.primary());
            }
        } finally {
            graphics.disableScissor();
        }
        drawListScrollbar(graphics, fileViewport, fileScroll, scrollbarDragging == ScrollTarget.FILE);

        renderFieldBackdrops(graphics);
        renderWidgets(graphics, mouseX, mouseY, partialTick);
        renderButtons(graphics, mouseX, mouseY);
    }

    /**
     * Relies on populateCompleteRows above to create pickerViewport while a picker is open.
     */
    private void renderPicker(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        populateCompleteRows();
        ModalRect rect = pickerRect();
        EditorFlyoutUi.drawPanel(graphics, rect.x(), rect.y(), rect.width(), rect.height());

        List<PickerEntry> entries = pickerEntries();
        boolean pickerListClip = pickerForms.clip(graphics, "picker-list");
        GuiPoseScissor.push(graphics, pickerViewport.x(), pickerViewport.y(),
                pickerViewport.width(), pickerViewport.height());
        try {
            for (HitRow row : pickerRows) {
                if (row.index() < 0 || row.index() >= entries.size()) continue;
                PickerEntry entry = entries.get(row.index());
                boolean selected = entry.value().equals(pickerSelection);
                boolean hovered = row.contains(mouseX, mouseY);
                int fill = selected ? 0xFF253B5A : hovered ? 0xFF2C3440 : 0xFF20252D;
                int border = selected ? 0xFF9DC5FF : hovered ? 0xFF6A7689 : 0xFF48515F;
                if (!DrmUiSkinRenderer.drawClientListCard(graphics, row.x(), row.y(), row.width(),
                        row.height(), selected, hovered)) {
                    graphics.fill(row.x(), row.y(), row.x() + row.width(), row.y() + row.height(), fill);
                    graphics.fill(row.x() + 1, row.y() + 1, row.x() + row.width() - 1, row.y() + 4, selected
                            ? 0x663A7BFF : hovered ? 0x334E8DFF : 0x221F5C9A);
                    graphics.outline(row.x(), row.y(), row.width(), row.height(), border);
                }
                drawCompleteCaption(graphics, entry.label(), row.x() + 7, row.y() + 6, row.width() - 14,
                        selected ? 0xFFA7FF70 : DrmUiTextColors.primary());
            }
        } finally {
            graphics.disableScissor();
        }
        pickerForms.unclip(graphics, pickerListClip);
        drawListScrollbar(graphics, pickerViewport, pickerScroll, scrollbarDragging == ScrollTarget.PICKER);

        for (TextLabel label : labels) {
            boolean labelClip = fullForms.clip(graphics, label);
            boolean pickerClip = pickerForms.clip(graphics, label);
            EditorLabelUi.draw(graphics, font, LorvifenGameEditorText.literal(label.text),
                    label.x, label.y, Math.max(12, label.width), label.color, false);
            pickerForms.unclip(graphics, pickerClip);
            fullForms.unclip(graphics, labelClip);
        }
        renderFieldBackdrops(graphics);
        renderWidgets(graphics, mouseX, mouseY, partialTick);
        renderButtons(graphics, mouseX, mouseY);
        pickerForms.draw(graphics);
    }

    /**
     * The path preview shows the name the way identifier() will clean it, or <name> when it cleans
     * to blank.
     */
    private void renderSaveAs(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        EditorFlyoutUi.SaveAsLayout layout = EditorFlyoutUi.jsonSaveAsLayout(editorWidth(), editorHeight());
        EditorFlyoutUi.drawPanel(graphics, layout.x(), layout.y(), layout.width(), layout.height());
        graphics.text(font, tr("lorvifen.teleporter_editor.file.save_as_title"),
                layout.titleX(), layout.titleY(), 0xFFA7FF70, false);
        graphics.text(font, tr("lorvifen.teleporter_editor.file.name"),
                layout.nameLabelX(), layout.nameLabelY(), DrmUiTextColors.primary(),
                DrmUiTextColors.shadowEnabled());
        graphics.text(font, tr("lorvifen.teleporter_editor.file.path"),
                layout.pathLabelX(), layout.pathLabelY(), DrmUiTextColors.primary(),
                DrmUiTextColors.shadowEnabled());
        graphics.text(font, "teleporters/" + TeleporterDocument.identifier(saveAsName, "<name>") + ".json",
                layout.pathX(), layout.pathY(), DrmUiTextColors.secondary(),
                DrmUiTextColors.shadowEnabled());
        renderFieldBackdrops(graphics);
        renderWidgets(graphics, mouseX, mouseY, partialTick);
        renderButtons(graphics, mouseX, mouseY);
    }

    /**
     * A fixed message plus the save, discard and cancel buttons from addCloseConfirmWidgets.
     */
    private void renderCloseConfirm(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        ModalRect rect = closeConfirmRect();
        EditorFlyoutUi.drawPanel(graphics, rect.x(), rect.y(), rect.width(), rect.height());
        graphics.text(font, tr("lorvifen.teleporter_editor.status.unsaved"),
                rect.x() + 18, rect.y() + 18, 0xFFA7FF70, false);
        graphics.text(font, tr("lorvifen.teleporter_editor.close_help"),
                rect.x() + 18, rect.y() + 46, DrmUiTextColors.primary(),
                DrmUiTextColors.shadowEnabled());
        renderWidgets(graphics, mouseX, mouseY, partialTick);
        renderButtons(graphics, mouseX, mouseY);
    }

    /**
     * On a right click inside the description box, opens the style menu for its selected text.
     * Without a selection it only sets a status, but still consumes the click. The range is
     * ordered and clamped to the text. The 276-high menu opens at the pointer but is kept on
     * screen.
     */
    private boolean openDescriptionTextStyleMenu(double mouseX, double mouseY) {
        if (activeSection != Section.DESTINATIONS || destinationDetailTab != DestinationDetailTab.INFO) {
            return false;
        }
        MultiLineEditBox box = multilineFields.get("destination.description");
        if (box == null || !inside(mouseX, mouseY, widgetX(box, 0), widgetY(box, 0),
                widgetWidth(box, 120), widgetHeight(box, 48))) {
            return false;
        }
        MultilineTextField textField = multilineTextField(box);
        if (textField == null || !multilineTextHasSelection(textField)) {
            status = tr("lorvifen.teleporter_editor.text.select_first");
            return true;
        }
        Object selection = multilineTextSelection(textField);
        String text = multilineTextValue(textField);
        // Example: a selection from 12 back to 5 in a 20-character text gives start 5 and end 12.
        int start = clamp(Math.min(stringViewBegin(selection), stringViewEnd(selection)),
                0, text.length());
        int end = clamp(Math.max(stringViewBegin(selection), stringViewEnd(selection)),
                start, text.length());
        if (end <= start) {
            status = tr("lorvifen.teleporter_editor.text.select_first");
            return true;
        }
        textStyleStart = start;
        textStyleEnd = end;
        initTextStyleDraft();
        int width = Math.min(520, editorWidth() - 40);
        int height = 276;
        textStyleRect = new ModalRect(clamp((int) Math.round(mouseX), 8, editorWidth() - width - 8),
                clamp((int) Math.round(mouseY), 50, editorHeight() - height - 8), width, height);
        completeStyleReady = false;
        return true;
    }

    /**
     * Starts from the default colour with no flags, then copies the last stored style that
     * overlaps the selection, so the menu shows the existing styling.
     */
    private void initTextStyleDraft() {
        textStyleR = 0xe0;
        textStyleG = 0xe0;
        textStyleB = 0xe0;
        textStyleBold = false;
        textStyleItalic = false;
        textStyleUnderline = false;
        textStyleStrike = false;
        textStyleClearPending = false;
        RichTextStyleSupport.Style selected = null;
        String text = multilineValue("destination.description");
        for (RichTextStyleSupport.Style style : descriptionStyles(text.length())) {
            // Ends are exclusive: a style on 4 to 8 and a selection on 8 to 10 do not overlap.
            if (style.start() < textStyleEnd && style.end() > textStyleStart) {
                selected = style;
            }
        }
        if (selected == null) {
            return;
        }
        int color = RichTextStyleSupport.color(selected, 0xffe0e0e0);
        textStyleR = color >> 16 & 0xff;
        textStyleG = color >> 8 & 0xff;
        textStyleB = color & 0xff;
        textStyleBold = selected.bold();
        textStyleItalic = selected.italic();
        textStyleUnderline = selected.underline();
        textStyleStrike = selected.strikethrough();
    }

    /**
     * Every click is consumed while the menu is open. A click outside the menu, or with another
     * button, closes it. The toggles flip one flag and cancel a pending clear; apply adds the
     * style, or removes styles when clear was pressed first.
     */
    private boolean handleTextStyleMenuClick(double mouseX, double mouseY, int button) {
        if (textStyleRect == null) {
            return false;
        }
        // The flow handles clicks on its own scrolling parts first.
        if (styleLabels.click(mouseX, mouseY, button)) {
            return true;
        }
        if (!textStyleRect.contains(mouseX, mouseY)) {
            closeTextStyleMenu();
            return true;
        }
        if (button != 0) {
            closeTextStyleMenu();
            return true;
        }
        // allows checks that the region is visible in the flow before the recorded rectangle is
        // used.
        if (styleLabels.allows("palette", mouseX, mouseY) && updateTextStylePalette(mouseX, mouseY)) {
            return true;
        }

        if (styleLabels.allows("action:0", mouseX, mouseY) && textStyleBoldRect.contains(mouseX, mouseY)) {
            textStyleBold = !textStyleBold;
            textStyleClearPending = false;
        } else if (styleLabels.allows("action:1", mouseX, mouseY) && textStyleItalicRect.contains(mouseX, mouseY)) {
            textStyleItalic = !textStyleItalic;
            textStyleClearPending = false;
        } else if (styleLabels.allows("action:2", mouseX, mouseY) && textStyleUnderlineRect.contains(mouseX, mouseY)) {
            textStyleUnderline = !textStyleUnderline;
            textStyleClearPending = false;
        } else if (styleLabels.allows("action:3", mouseX, mouseY) && textStyleStrikeRect.contains(mouseX, mouseY)) {
            textStyleStrike = !textStyleStrike;
            textStyleClearPending = false;
        } else if (styleLabels.allows("action:4", mouseX, mouseY) && textStyleApplyRect.contains(mouseX, mouseY)) {
            applyTextStyleToSelection(textStyleClearPending);
        } else if (styleLabels.allows("action:5", mouseX, mouseY) && textStyleClearRect.contains(mouseX, mouseY)) {
            textStyleClearPending = true;
        } else if (styleLabels.allows("action:6", mouseX, mouseY) && textStyleCloseRect.contains(mouseX, mouseY)
                || !textStyleRect.contains(mouseX, mouseY)) {
            closeTextStyleMenu();
        }
        return true;
    }

    /**
     * Turns a point in the palette into RGB through EditorRgbPalette.colorAt, relative to the
     * palette's top-left corner. Dragging also calls it, so the colour follows the pointer.
     */
    private boolean updateTextStylePalette(double mouseX, double mouseY) {
        if (textStylePaletteRect != null && textStylePaletteRect.contains(mouseX, mouseY)) {
            int rgb = EditorRgbPalette.colorAt((int) Math.round(mouseX) - textStylePaletteRect.x(),
                    (int) Math.round(mouseY) - textStylePaletteRect.y(),
                    textStylePaletteRect.width(), textStylePaletteRect.height());
            textStyleR = rgb >> 16 & 0xff;
            textStyleG = rgb >> 8 & 0xff;
            textStyleB = rgb & 0xff;
            textStyleClearPending = false;
            return true;
        }
        return false;
    }

    /**
     * Replaces the style runs covering the range with one new run, or with none when clearOnly,
     * through RichTextStyleSupport.replaceSelection, then closes the menu and rebuilds.
     */
    private void applyTextStyleToSelection(boolean clearOnly) {
        JsonObject destination = selectedDestination();
        if (destination == null || textStyleEnd <= textStyleStart) {
            closeTextStyleMenu();
            return;
        }
        RichTextStyleSupport.Style replacement = clearOnly ? null
                : new RichTextStyleSupport.Style(textStyleStart, textStyleEnd, textStyleHexColor(),
                textStyleBold, textStyleItalic, textStyleUnderline, textStyleStrike);
        destination.add("descriptionStyles", RichTextStyleSupport.replaceSelection(
                TeleporterDocument.array(destination, "descriptionStyles"), textStyleStart, textStyleEnd, replacement));
        dirty = true;
        status = tr(clearOnly
                ? "lorvifen.teleporter_editor.text.style_cleared"
                : "lorvifen.teleporter_editor.text.style_applied");
        closeTextStyleMenu();
        init();
    }

    /**
     * Drops every hit rectangle so none from the last frame can take clicks. Clearing
     * completeStyleReady makes the next menu reset its flow.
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
     * Draws through styleLabels, whose content callbacks run at the flowed positions. The hit
     * rectangles are recorded inside those callbacks, so they exist only after the menu has drawn
     * once. nextStratum places the menu above the editor.
     */
    private void renderTextStyleMenu(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        if (textStyleRect == null) {
            return;
        }
        int x = textStyleRect.x();
        int y = textStyleRect.y();
        int w = textStyleRect.width();
        if (!completeStyleReady) {
            styleLabels.reset("teleporter.style");
            styleLabels.region(x + 8, y + 8, w - 16, textStyleRect.height() - 16);
            completeStyleReady = true;
        }
        styleLabels.beginFrame();
        graphics.pose().pushMatrix();
        graphics.nextStratum();
        try {
            EditorFlyoutUi.drawInnerPanel(graphics, x, y, w, textStyleRect.height());
            styleLabels.text("title", font, tr("lorvifen.teleporter_editor.text.palette"),
                    x + 16, y + 14, w - 32, 0xffa7ff70, false, false);
            styleLabels.text("target", font, tr("lorvifen.teleporter_editor.text.target"),
                    x + 16, y + 32, w - 32, DrmUiTextColors.secondary(), false, false);
            styleLabels.text("rgb", font,
                    "R " + textStyleR + "   G " + textStyleG + "   B " + textStyleB,
                    x + 16, y + 52, w - 32, DrmUiTextColors.primary(), false, false);
            styleLabels.content("swatch", x + 16, y + 72, w - 32, 26, r -> {
                // The swatch shows the colour, with its hex code in a readable text colour.
                int color = 0xff000000 | textStyleR << 16 | textStyleG << 8 | textStyleB;
                graphics.fill(r.x(), r.y(), r.x() + r.width(), r.y() + r.height(), color);
                EditorLabelUi.drawControl(graphics, font, LorvifenGameEditorText.literal(textStyleHexColor()),
                        r.x(), r.y(), r.width(), r.height(), 4, true, textStyleReadableColor(), false);
            });
            styleLabels.content("palette", x + 16, y + 108, w - 32, 122, r -> {
                textStylePaletteRect = new ModalRect(r.x(), r.y(), r.width(), r.height());
                EditorRgbPalette.draw(graphics, textStylePaletteRect.x(), textStylePaletteRect.y(),
                        textStylePaletteRect.width(), textStylePaletteRect.height());
            });
            List<String> labels = List.of("B", "I", "U", "S",
                    tr("lorvifen.teleporter_editor.text.apply"),
                    tr("lorvifen.teleporter_editor.text.clear"),
                    tr("lorvifen.teleporter_editor.text.close"));
            // Seven action cells flowed into rows. Their index order (B, I, U, S, apply, clear,
            // close) decides which rectangle each cell records.
            LabelFlowLayout.Flow flow = LabelFlowLayout.actions(labels,
                    x + 16, y + 242, w - 32, 6, 36, w - 32, font::width);
            for (LabelFlowLayout.Cell cell : flow.cells()) {
                int i = cell.index();
                styleLabels.content("action:" + i, cell.x(), cell.y(), cell.width(), cell.height(), r -> {
                    ModalRect rect = new ModalRect(r.x(), r.y(), r.width(), r.height());
                    switch (i) {
                        case 0 -> textStyleBoldRect = rect;
                        case 1 -> textStyleItalicRect = rect;
                        case 2 -> textStyleUnderlineRect = rect;
                        case 3 -> textStyleStrikeRect = rect;
                        case 4 -> textStyleApplyRect = rect;
                        case 5 -> textStyleClearRect = rect;
                        default -> textStyleCloseRect = rect;
                    }
                    // Only the four style toggles and a pending clear are drawn as selected.
                    boolean selected = i == 0 ? textStyleBold
                            : i == 1 ? textStyleItalic
                            : i == 2 ? textStyleUnderline
                            : i == 3 ? textStyleStrike
                            : i == 5 && textStyleClearPending;
                    drawTextStyleButton(graphics, rect, labels.get(i), selected, mouseX, mouseY);
                });
            }
            styleLabels.text("guide", font,
                    tr(textStyleClearPending
                            ? "lorvifen.teleporter_editor.text.clear_pending"
                            : "lorvifen.teleporter_editor.text.apply_help"),
                    x + 16, flow.bottom() + 12, w - 32, DrmUiTextColors.secondary(), false, false);
            styleLabels.draw(graphics, font);
        } finally {
            graphics.pose().popMatrix();
        }
    }

    /**
     * The control lights when it is hovered or selected.
     */
    private void drawTextStyleButton(GuiGraphicsExtractor graphics, ModalRect rect, String label,
                                     boolean active, int mouseX, int mouseY) {
        boolean hovered = rect != null && rect.contains(mouseX, mouseY);
        int fill = hovered ? 0xff2e4a70 : active ? 0xff345a32 : 0xff20252d;
        DrmUiSkinRenderer.drawClientControl(graphics, rect.x(), rect.y(), rect.width(), rect.height(),
                true, hovered || active);
        EditorLabelUi.drawControl(graphics, font, LorvifenGameEditorText.literal(label), rect.x(), rect.y(),
                rect.width(), rect.height(), 3, true, 0xffffffff, false);
    }

    /**
     * Example: 224, 224, 224 gives #E0E0E0.
     */
    private String textStyleHexColor() {
        return String.format(Locale.ROOT, "#%02X%02X%02X",
                textStyleR, textStyleG, textStyleB);
    }

    /**
     * Weighted brightness of the colour; at 150 or above the text is dark. Example: white gives
     * 255, so dark text; pure blue gives about 18, so white text.
     */
    private int textStyleReadableColor() {
        double luminance = 0.2126 * textStyleR + 0.7152 * textStyleG + 0.0722 * textStyleB;
        return luminance >= 150.0 ? 0xff111820 : 0xffffffff;
    }

    /**
     * The skin's text field frame is tried first, with a plain fill, strip and outline when it
     * declines. Single-line backdrops are clipped by both flows.
     */
    private void renderFieldBackdrops(GuiGraphicsExtractor graphics) {
        for (FieldStyle style : fieldStyles) {
            boolean formClip = fullForms.clip(graphics, style.box());
            boolean pickerClip = pickerForms.clip(graphics, style.box());
            try {
                boolean focused = isFocusedWidget(style.box());
                if (!DrmUiSkinRenderer.drawClientTextField(graphics, style.x(), style.y(),
                        style.width(), style.height(), focused)) {
                    graphics.fill(style.x(), style.y(), style.x() + style.width(), style.y() + style.height(), focused ? 0xff162538 : 0xff141b25);
                    graphics.fill(style.x() + 1, style.y() + 1, style.x() + style.width() - 1, style.y() + 4, focused ? 0x553a7bff : 0x221f5c9a);
                    graphics.outline(style.x(), style.y(), style.width(), style.height(), focused ? 0xff9dc5ff : 0xff5a6573);
                }
            } finally {
                pickerForms.unclip(graphics, pickerClip);
                fullForms.unclip(graphics, formClip);
            }
        }
        for (MultilineFieldStyle style : multilineFieldStyles) {
            boolean focused = isFocusedWidget(style.box());
            if (!DrmUiSkinRenderer.drawClientTextField(graphics, style.x(), style.y(),
                    style.width(), style.height(), focused)) {
                graphics.fill(style.x(), style.y(), style.x() + style.width(), style.y() + style.height(),
                        focused ? 0xff101d2c : 0xff080d14);
                graphics.fill(style.x() + 1, style.y() + 1, style.x() + style.width() - 1,
                        style.y() + 4, focused ? 0x553a7bff : 0x221f5c9a);
                graphics.outline(style.x(), style.y(), style.width(), style.height(),
                        focused ? 0xff9dc5ff : 0xff5a6573);
            }
        }
    }

    /**
     * Single-line boxes draw themselves; multiline boxes go through renderMultilineText so the
     * description styles show.
     */
    private void renderWidgets(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        for (GuiEventListener listener : children()) {
            boolean formClip = fullForms.clip(graphics, listener);
            boolean pickerClip = pickerForms.clip(graphics, listener);
            try {
                if (listener instanceof EditBox box) {
                    box.extractRenderState(graphics, mouseX, mouseY, partialTick);
                } else if (listener instanceof MultiLineEditBox box) {
                    renderMultilineText(graphics, box);
                }
            } finally {
                pickerForms.unclip(graphics, pickerClip);
                fullForms.unclip(graphics, formClip);
            }
        }
    }

    /**
     * Draws the text line by line, 9 pixels per line, under the box's scroll, with the selection
     * highlight, styled runs and a blinking cursor. When the text field cannot be reached, the box
     * draws itself. Lines entirely outside the box are skipped.
     */
    private void renderMultilineText(GuiGraphicsExtractor graphics, MultiLineEditBox box) {
        MultilineTextField textField = multilineTextField(box);
        if (textField == null) {
            box.extractRenderState(graphics, 0, 0, 0f);
            return;
        }
        Iterable<?> lines = textField.iterateLines();
        String value = textField.value();
        int x = box.getX() + 5;
        int y = box.getY() + 6;
        int width = Math.max(1, box.getWidth() - 10);
        int height = Math.max(1, box.getHeight() - 10);
        int scroll = (int) Math.round(multilineScrollAmount(box));
        int cursor = clamp(textField.cursor(), 0, value.length());
        Object selection = multilineTextHasSelection(textField)
                ? multilineTextSelection(textField)
                : null;
        int selectionStart = selection == null ? -1 : stringViewBegin(selection);
        int selectionEnd = selection == null ? -1 : stringViewEnd(selection);
        // The cursor blinks on a 600 ms cycle: shown for 300, hidden for 300.
        boolean showCursor = isFocusedWidget(box) && System.currentTimeMillis() / 300L % 2L == 0L;
        boolean cursorDrawn = false;
        int lineIndex = 0;
        enableEditorScissor(graphics, x, y, x + width, y + height);
        try {
            for (Object line : lines) {
                int begin = clamp(stringViewBegin(line), 0, value.length());
                int end = clamp(stringViewEnd(line), begin, value.length());
                int lineY = y + lineIndex++ * 9 - scroll;
                if (lineY + 9 < y || lineY > y + height) {
                    continue;
                }
                if (selection != null) {
                    int highlightStart = Math.max(begin, Math.min(selectionStart, selectionEnd));
                    int highlightEnd = Math.min(end, Math.max(selectionStart, selectionEnd));
                    if (highlightStart < highlightEnd) {
                        int highlightX1 = x + font.width(value.substring(begin, highlightStart));
                        int highlightX2 = x + font.width(value.substring(begin, highlightEnd));
                        graphics.fill(highlightX1, lineY - 1, highlightX2, lineY + 9, 0x993a7bff);
                    }
                }
                if (end > begin) {
                    drawStyledDescriptionRange(graphics, value, begin, end, x, lineY, 0xffe0e6ef);
                }
                // At a line break the cursor offset falls on two lines; cursorDrawn keeps it on
                // the first one.
                if (!cursorDrawn && showCursor && cursor >= begin && cursor <= end) {
                    int cursorX = x + font.width(value.substring(begin, cursor));
                    graphics.fill(Math.min(x + width - 1, cursorX), lineY - 1,
                            Math.min(x + width, cursorX + 1), lineY + 10, 0xffffffff);
                    cursorDrawn = true;
                }
            }
        } finally {
            graphics.disableScissor();
        }
        EditorMultilineScrollbar.draw(graphics, box);
    }

    /**
     * Splits the line into runs of equal style and draws each run after the width of the previous
     * ones. It steps by code point, so surrogate pairs are never split. Example: bold on 0 to 3 in
     * hello draws hel bold, then lo plain starting at hel's width.
     */
    private void drawStyledDescriptionRange(GuiGraphicsExtractor graphics, String text, int start, int end,
                                            int x, int y, int defaultColor) {
        List<RichTextStyleSupport.Style> styles = descriptionStyles(text == null ? 0 : text.length());
        int segmentStart = start;
        int cursorX = x;
        RichTextStyleSupport.Style active = RichTextStyleSupport.styleAt(styles, start);
        for (int offset = start; offset < end; offset += Character.charCount(text.codePointAt(offset))) {
            RichTextStyleSupport.Style next = RichTextStyleSupport.styleAt(styles, offset);
            if (sameTextStyle(active, next)) {
                continue;
            }
            cursorX += drawStyledSegment(graphics, text.substring(segmentStart, offset), active, cursorX, y, defaultColor);
            segmentStart = offset;
            active = next;
        }
        if (segmentStart < end) {
            drawStyledSegment(graphics, text.substring(segmentStart, end), active, cursorX, y, defaultColor);
        }
    }

    /**
     * Bold and italic go in as § codes in front of the text; underline and strikethrough are
     * 1-pixel fills at y + 9 and y + 5. Returns the width font.width gives for the prefixed text.
     */
    private int drawStyledSegment(GuiGraphicsExtractor graphics, String segment, RichTextStyleSupport.Style style,
                                  int x, int y, int defaultColor) {
        if (segment == null || segment.isEmpty()) {
            return 0;
        }
        String render = textStylePrefix(style) + segment;
        int color = RichTextStyleSupport.color(style, defaultColor);
        graphics.text(font, render, x, y, DrmTextColor.legacy(color), false);
        int width = font.width(render);
        if (style != null && style.underline()) {
            graphics.fill(x, y + 9, x + width, y + 10, color);
        }
        if (style != null && style.strikethrough()) {
            graphics.fill(x, y + 5, x + width, y + 6, color);
        }
        return width;
    }

    /**
     * Styles of the selected destination, limited to the text length by
     * RichTextStyleSupport.styles; empty when none is selected.
     */
    private List<RichTextStyleSupport.Style> descriptionStyles(int textLength) {
        JsonObject destination = selectedDestination();
        return destination == null
                ? List.of()
                : RichTextStyleSupport.styles(TeleporterDocument.array(destination, "descriptionStyles"), textLength);
    }

    /**
     * True for the same instance, or both non-null with equal colour and flags. Ranges are not
     * compared, so neighbouring runs that look the same are drawn as one.
     */
    private static boolean sameTextStyle(RichTextStyleSupport.Style left, RichTextStyleSupport.Style right) {
        return left == right || left != null && right != null
                && left.color().equals(right.color())
                && left.bold() == right.bold()
                && left.italic() == right.italic()
                && left.underline() == right.underline()
                && left.strikethrough() == right.strikethrough();
    }

    /**
     * Prefix of § codes for bold and italic; the other flags are drawn as lines by
     * drawStyledSegment.
     */
    private static String textStylePrefix(RichTextStyleSupport.Style style) {
        if (style == null) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        if (style.bold()) {
            out.append('§').append('l');
        }
        if (style.italic()) {
            out.append('§').append('o');
        }
        return out.toString();
    }

    /**
     * Scissor takes screen coordinates, so editor coordinates are multiplied by the scale, floored
     * at the start and rounded up at the end to keep the edge pixels.
     */
    private void enableEditorScissor(GuiGraphicsExtractor graphics, int x1, int y1, int x2, int y2) {
        double scale = renderScale();
        graphics.enableScissor((int) Math.floor(x1 * scale), (int) Math.floor(y1 * scale),
                (int) Math.ceil(x2 * scale), (int) Math.ceil(y2 * scale));
    }
    /**
     * Each button uses its registered role and selected flag, or ACTION with its own active flag.
     */
    private void renderButtons(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        for (StyledButton button : styledButtons) {
            boolean formClip = fullForms.clip(graphics, nativeFormButtons.get(button));
            boolean pickerClip = pickerForms.clip(graphics, nativeFormButtons.get(button));
            try {
                boolean hovered = inside(mouseX, mouseY, button.x, button.y, button.width, button.height);
                EditorFormStyle.State style = formStyles.get(button);
                // The enabled state comes from the native widget; a button without one draws
                // enabled.
                EditorFormStyle.draw(
                        graphics,
                        font,
                        button.x,
                        button.y,
                        button.width,
                        button.height,
                        button.label,
                        style == null ? EditorFormStyle.Role.ACTION : style.role(),
                        style == null ? button.active : style.selected(),
                        nativeFormButtons.get(button) == null || nativeFormButtons.get(button).active,
                        hovered
                );
            } finally {
                pickerForms.unclip(graphics, pickerClip);
                fullForms.unclip(graphics, formClip);
            }
        }
    }
    /**
     * These helpers return the fallback when the box is missing.
     */
    private static int widgetX(MultiLineEditBox widget, int fallback) { return widget == null ? fallback : widget.getX(); }
    private static int widgetY(MultiLineEditBox widget, int fallback) { return widget == null ? fallback : widget.getY(); }
    private static int widgetWidth(MultiLineEditBox widget, int fallback) { return widget == null ? fallback : widget.getWidth(); }
    private static int widgetHeight(MultiLineEditBox widget, int fallback) { return widget == null ? fallback : widget.getHeight(); }
    /**
     * Inner text field reached through MultilineEditBoxAccess. It may be null, and the helpers
     * below handle that.
     */
    private static MultilineTextField multilineTextField(MultiLineEditBox box) {
        return MultilineEditBoxAccess.textField(box);
    }
    private static String multilineTextValue(MultilineTextField field) { return field == null ? "" : field.value(); }
    private static Iterable<?> multilineTextLines(MultilineTextField field) { return field == null ? null : field.iterateLines(); }
    private static boolean multilineTextHasSelection(MultilineTextField field) { return field != null && field.hasSelection(); }
    private static Object multilineTextSelection(MultilineTextField field) { return field == null ? null : field.getSelected(); }
    private static int stringViewBegin(Object view) {
        return MultilineEditBoxAccess.beginIndex(view);
    }
    private static int stringViewEnd(Object view) { return MultilineEditBoxAccess.endIndex(view); }
    private static double multilineScrollAmount(MultiLineEditBox box) { return MultilineEditBoxAccess.scrollAmount(box); }
    @Override
    public List<? extends GuiEventListener> children() {
        return super.children();
    }
    /**
     * An open dropdown gets the first chance at every click.
     */
    @Override public boolean mouseClicked(double mx, double my, int button) {
        return EditorDropdownLayer.click(this, mx, my, button) || handleMouseClicked(mx, my, button);
    }
    /**
     * Order matters: label viewports, then, on scaled coordinates, the picker flow, the alignment
     * flyout and button, the style menu, the right-click style menu, the description drag,
     * scrollbars, the main flow, child widgets, and last the list rows. An open modal swallows
     * every click that reaches its branch, so nothing behind it responds.
     */
    private boolean handleMouseClicked(double mx, double my, int button) {if(GuiComponentLabelViewport.clicked(this,mx,my,button))return true;mx=toEditorMouse(mx);my=toEditorMouse(my);
        if (pickerMode != PickerMode.NONE && pickerForms.click(mx, my, button)) return true;
        if (textAlignment.isOpen()) return textAlignment.clickFlyout(mx, my, button);
        if (fullForms.allows(multilineFields.get("destination.description"), mx, my)
                && textAlignment.clickButton(mx, my, button, editorWidth(), editorHeight())) {
            closeTextStyleMenu();
            return true;
        }
        if (textStyleRect != null) return handleTextStyleMenuClick(mx, my, button);
        if (button == 1 && openDescriptionTextStyleMenu(mx, my)) return true;
        if (button == 0 && beginDescriptionSelectionDrag(mx, my)) return true;
        // In picker mode, a left click on a row only changes the selection and rebuilds, and apply
        // commits it. Every other click in picker mode is consumed.
        if (button == 0 && beginScrollbarDrag(mx, my)) return true;if(flyoutMode==FlyoutMode.NONE&&pickerMode==PickerMode.NONE&&!saveAsOpen&&!closeConfirmOpen&&fullForms.click(mx,my,button))return true;if(dispatchChildren(mx,my,button))return true;if(pickerMode!=PickerMode.NONE){if(button==0){List<PickerEntry>entries=pickerEntries();for(HitRow row:pickerRows)if(pickerForms.allows("picker-list",mx,my)&&row.contains(mx,my)&&row.index()>=0&&row.index()<entries.size()){pickerSelection=entries.get(row.index()).value();init();return true;}}return true;}
        // File rows select without a rebuild, since the flyout reads selectedFile every frame.
        if (flyoutMode != FlyoutMode.NONE) { if (button == 0) { List<String> filtered = filteredFiles(); for (HitRow row : fileRows) if (row.contains(mx,my) && row.index()>=0 && row.index()<filtered.size()) { selectedFile = filtered.get(row.index()); return true; } } return true; }
        // The leftmost 28 pixels of a row toggle its check mark instead of selecting it.
        if(saveAsOpen||closeConfirmOpen)return true;if(button==0){List<JsonObject>categories=filteredCategories();for(HitRow row:categoryRows)if(fullForms.allows("category",mx,my)&&row.contains(mx,my)&&row.index()>=0&&row.index()<categories.size()){syncFields();clipboardList="category";String clickedCategory=TeleporterDocument.string(categories.get(row.index()),"id","");if(mx<row.x()+28){if(!checkedCategories.add(clickedCategory))checkedCategories.remove(clickedCategory);init();return true;}selectedCategory=clickedCategory;beginListDrag(DragTarget.CATEGORY,selectedCategory,-1,mx,my,row.index());init();return true;}
        // Selecting a destination resets its condition index and command selection, then starts a
        // possible drag. The drag only starts moving past EditorListDragUi's threshold.
        List<JsonObject>destinations=filteredDestinations();for(HitRow row:destinationRows)if(fullForms.allows("destination",mx,my)&&row.contains(mx,my)&&row.index()>=0&&row.index()<destinations.size()){syncFields();clipboardList="destination";String clickedId=TeleporterDocument.string(destinations.get(row.index()),"id","");if(mx<row.x()+28){if(!checkedDestinations.add(clickedId))checkedDestinations.remove(clickedId);init();return true;}selectedDestination=clickedId;destinationConditionIndex=0;selectedCommandIndex=-1;commandScroll=0;beginListDrag(DragTarget.DESTINATION,selectedDestination,-1,mx,my,row.index());init();return true;}
        // Command rows only check or select; they cannot be dragged.
        JsonObject destination=selectedDestination();JsonArray commands=destination==null?null:TeleporterDocument.commands(destination);for(HitRow row:commandRows)if(fullForms.allows("command",mx,my)&&commands!=null&&row.contains(mx,my)&&row.index()>=0&&row.index()<commands.size()){syncFields();clipboardList="command";if(mx<row.x()+28){JsonElement target=TeleporterDocument.commands(selectedDestination()).get(row.index());if(!checkedCommands.add(target))checkedCommands.remove(target);init();return true;}selectedCommandIndex=row.index();init();return true;}
        // Condition rows toggle their check in the left 28 pixels; elsewhere they select and start
        // a drag by index. clipboardList becomes condition for destination conditions, so a paste
        // goes to that list.
        for (ConditionHitRow row : conditionRows) if (fullForms.allows(row.scope() == ConditionScope.INTERACTION ? "interaction" : "conditions",mx,my)&&row.contains(mx,my)){syncFields();if(mx<row.x()+28){clipboardList=row.scope()==ConditionScope.INTERACTION?"interaction":"condition";JsonElement value=conditionValues(row.scope()).get(row.index());if(!checkedConditions.add(value))checkedConditions.remove(value);init();return true;}clipboardList=row.scope()==ConditionScope.INTERACTION?"interaction":"condition";selectCondition(row.scope(), row.index()); beginListDrag(row.scope()==ConditionScope.INTERACTION?DragTarget.INTERACTION_CONDITION:DragTarget.DESTINATION_CONDITION,"",row.index(),mx,my,row.index()); return true; }} return false; }
    /**
     * The style menu flow, multiline scrollbars, the alignment flyout and the dropdown get the
     * drag before the screen's own handling.
     */
    @Override public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        if (styleLabels.drag(toEditorMouse(mx), toEditorMouse(my), button)) return true;
        for (MultilineFieldStyle field : multilineFieldStyles) if (EditorMultilineScrollbar.dragged(field.box, toEditorMouse(mx), toEditorMouse(my), button)) return true;
        if (textAlignment.dragFlyout(toEditorMouse(mx), toEditorMouse(my), button)) return true;
        if (EditorDropdownLayer.drag(this, my)) return true;
        return handleMouseDragged(mx, my, button, dx, dy);
    }
    /**
     * Only the left button drags. Order: the flows, the style palette, a scrollbar, a list
     * reorder, the description selection, then the focused widget. Deltas are divided by the
     * scale, like positions.
     */
    private boolean handleMouseDragged(double mx, double my, int button, double dx, double dy) {if(GuiComponentLabelViewport.dragged(this,mx,my,button))return true;if(button!=0)return false;mx=toEditorMouse(mx);my=toEditorMouse(my);if(pickerForms.drag(mx,my,button))return true;if(fullForms.drag(mx,my,button))return true;if(textStyleRect!=null){updateTextStylePalette(mx,my);return true;}if(scrollbarDragging!=ScrollTarget.NONE){updateScrollbarFromMouse(my);return true;}if(dragTarget!=DragTarget.NONE){if(!dragMoved&&EditorListDragUi.activated(dragStartX,dragStartY,mx,my))dragMoved=true;if(dragMoved)updateListDrag(mx,my);return true;}if (draggingDescriptionSelection) { MultiLineEditBox box=multilineFields.get("destination.description"); return box!=null&&invokeMouseDragged(box,mx,my,button,dx/renderScale(),dy/renderScale()); } GuiEventListener focused=focusedWidget();return focused!=null&&invokeMouseDragged(focused,mx,my,button,dx/renderScale(),dy/renderScale());}
    @Override public boolean mouseReleased(double mx, double my, int button) { if (styleLabels.release(button)) return true; boolean multilineUsed = false; for (MultilineFieldStyle field : multilineFieldStyles) multilineUsed |= EditorMultilineScrollbar.released(field.box, button); if (multilineUsed) return true; if (textAlignment.releaseFlyout(button)) return true; if (EditorDropdownLayer.release(this)) return true; return handleMouseReleased(mx, my, button); }
    /**
     * A release ends one drag: a list reorder is committed after a last position update, a
     * scrollbar drag simply ends, and a description drag forwards the release to the box.
     */
    private boolean handleMouseReleased(double mx, double my, int button) {
        if (pickerForms.release(button)) return true;
        if(GuiComponentLabelViewport.released(this,button))return true;if(button!=0)return false;mx=toEditorMouse(mx);my=toEditorMouse(my);if(fullForms.release(button))return true;if(dragTarget!=DragTarget.NONE){if(dragMoved)updateListDrag(mx,my);finishListDrag();return true;}if(scrollbarDragging!=ScrollTarget.NONE){scrollbarDragging=ScrollTarget.NONE;scrollbarGrabOffsetY=0;return true;}if (draggingDescriptionSelection) { draggingDescriptionSelection=false;MultiLineEditBox box=multilineFields.get("destination.description");return box!=null&&invokeMouseReleased(box,mx,my,button); } GuiEventListener focused=focusedWidget();return focused!=null&&invokeMouseReleased(focused,mx,my,button);}
    /**
     * The wheel moves the list under the pointer 30 pixels per notch, clamped to the viewport; sy
     * above zero scrolls up. A modal scrolls only its own list or flow. With no list under the
     * pointer, the main flow scrolls.
     */
    @Override public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        if (textStyleRect != null) { styleLabels.wheel(toEditorMouse(mx), toEditorMouse(my), sy); return true; }
        if (textAlignment.wheelFlyout(toEditorMouse(mx), toEditorMouse(my), sy)) return true;
        if (GuiComponentLabelViewport.wheel(this,mx,my,sy)) return true;
        if (EditorDropdownLayer.wheel(this, sy)) return true;
        mx=toEditorMouse(mx);my=toEditorMouse(my);int direction=sy>0?-1:sy<0?1:0;if(direction==0)return false;if(textStyleRect!=null)return true;if(flyoutMode!=FlyoutMode.NONE){EditorFlyoutUi.LoadLayout layout=EditorFlyoutUi.jsonLoadLayout(editorWidth(),editorHeight());if(inside(mx,my,layout.listX(),layout.listY(),layout.listWidth(),layout.listHeight()))fileScroll=clamp(fileScroll+direction*30,0,fileViewport==null?0:fileViewport.maxScroll());else return true;populateCompleteRows();return true;}if(pickerMode!=PickerMode.NONE){if(pickerViewport!=null&&pickerForms.allows("picker-list",mx,my)&&pickerViewport.contains(mx,my))pickerScroll=clamp(pickerScroll+direction*30,0,pickerViewport.maxScroll());else{pickerForms.wheel(mx,my,sy);return true;}populateCompleteRows();return true;}if(categoryViewport!=null&&categoryViewport.contains(mx,my))categoryScroll=clamp(categoryScroll+direction*30,0,categoryViewport.maxScroll());else if(destinationViewport!=null&&destinationViewport.contains(mx,my))destinationScroll=clamp(destinationScroll+direction*30,0,destinationViewport.maxScroll());
else if(interactionConditionViewport!=null&&interactionConditionViewport.contains(mx,my))interactionConditionScroll=clamp(interactionConditionScroll+direction*30,0,interactionConditionViewport.maxScroll());
else if(destinationConditionViewport!=null&&destinationConditionViewport.contains(mx,my))destinationConditionScroll=clamp(destinationConditionScroll+direction*30,0,destinationConditionViewport.maxScroll());
else if(commandViewport!=null&&commandViewport.contains(mx,my))commandScroll=clamp(commandScroll+direction*30,0,commandViewport.maxScroll());else return fullForms.wheel(mx,my,sy);populateCompleteRows();return true;}
    /**
     * An open dropdown takes keys first.
     */
    @Override public boolean keyPressed(int keyCode, int scanCode, int modifiers) { return EditorDropdownLayer.key(this, keyCode) || handleKeyPressed(keyCode, scanCode, modifiers); }

    /**
     * Clipboard shortcuts apply only with no modal, style menu or alignment flyout open. Key 256
     * closes the topmost open layer, and with none open it requests a close. Keys 257 and 335
     * apply the picker choice. Tab moves only between text boxes.
     */
    private boolean handleKeyPressed(int keyCode, int scanCode, int modifiers) {
        if (flyoutMode == FlyoutMode.NONE && pickerMode == PickerMode.NONE && !saveAsOpen
                && !closeConfirmOpen && textStyleRect == null && !textAlignment.isOpen()
                && handleListClipboard(keyCode, modifiers)) {
            return true;
        }
        if (EditorShortcutController.save(this, keyCode, modifiers, this::save)) {
            return true;
        }
        if (keyCode == 256) {
            if (textAlignment.isOpen()) {
                textAlignment.close();
            } else if (textStyleRect != null) {
                closeTextStyleMenu();
            } else if (flyoutMode != FlyoutMode.NONE) {
                closeFlyout();
            } else if (pickerMode != PickerMode.NONE) {
                closePicker();
            } else if (saveAsOpen) {
                saveAsOpen = false;
                closeAfterSave = false;
                init();
            } else if (closeConfirmOpen) {
                closeConfirmOpen = false;
                init();
            } else {
                requestClose();
            }
            return true;
        }
        if ((keyCode == 257 || keyCode == 335) && pickerMode != PickerMode.NONE) {
            applyPickerSelection();
            return true;
        }
        if (EditorFocusTraversal.handleTabWidgets(this, inputWidgets(), keyCode, modifiers)) {
            return true;
        }
        GuiEventListener focused = focusedWidget();
        return focused != null && invokeKeyPressed(focused, keyCode, scanCode, modifiers);
    }

    /**
     * Typing is swallowed while the close dialog, style menu or alignment flyout is open, so text
     * never reaches boxes behind them.
     */
    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (EditorDropdownLayer.character(this)) {
            return true;
        }
        if (closeConfirmOpen || textStyleRect != null || textAlignment.isOpen()) {
            return true;
        }
        GuiEventListener focused = focusedWidget();
        return focused != null && invokeCharTyped(focused, codePoint, modifiers);
    }

    /**
     * Sends the platform's close through requestClose, so unsaved edits still ask first.
     */
    @Override
    public void onClose() {
        requestClose();
    }

    /**
     * Syncs first, so edits still sitting in the boxes count as unsaved.
     */
    private void requestClose() {
        syncFields();
        if (dirty) {
            closeConfirmOpen = true;
            init();
        } else {
            closeNow();
        }
    }

    /**
     * Returns to the editor select screen without saving.
     */
    private void closeNow() {
        EditorGuiScaleGuard.openUnscaledScreen(new EditorSelectScreen(entityId, editorDocument));
    }

    /**
     * Measures each caption's wrapped height plus 12, at least 24, stores the metrics and the
     * clamped scroll under key, and builds hit rows only for rows that overlap the viewport, each
     * clipped to it. Example: a caption measured 30 high gives a 42-pixel row; one measured 8 gets
     * the 24 minimum.
     */
    private ListViewport completeRows(String key, ListViewport v, List<HitRow> hits,
            List<String> captions, int scroll, int inset) {
        if (v == null) {
            return null;
        }
        List<Integer> heights = new ArrayList<>();
        for (String caption : captions) {
            heights.add(Math.max(24, EditorLabelUi.height(font, LorvifenGameEditorText.literal(caption),
                    Math.max(12, v.width() - inset - 12)) + 12));
        }
        LabelFlowLayout.Rows metrics = new LabelFlowLayout.Rows(heights, 4);
        fullRowMetrics.put(key, metrics);
        int offset = metrics.clampScroll(scroll, v.height());
        fullRowOffsets.put(key, offset);
        hits.clear();
        for (int i = 0; i < captions.size(); i++) {
            int y = v.y() + metrics.top(i) - offset;
            int h = metrics.height(i);
            if (y + h > v.y() && y < v.y() + v.height()) {
                hits.add(new HitRow(v.x(), y, v.width() - 10, h, i, v.y(), v.y() + v.height()));
            }
        }
        // total and visible are now the total row height and the viewport height, so maxScroll and
        // every scroll value are in pixels.
        return new ListViewport(v.x(), v.y(), v.width(), v.height(), metrics.totalHeight(),
                v.height(), v.rowHeight());
    }

    private String fullDragKey(DragTarget target) {
        return switch (target) {
            case NONE -> "";
            case CATEGORY -> "category";
            case DESTINATION -> "destination";
            case INTERACTION_CONDITION -> "interaction";
            case DESTINATION_CONDITION -> "conditions";
        };
    }

    /**
     * Draws through GuiComponentLabelViewport, which keeps state per key; the width is at least 12
     * and the height at least 10.
     */
    private void boundedLabel(GuiGraphicsExtractor g, Object key, String text, int x, int y, int w, int h,
            int color, boolean center) {
        GuiComponentLabelViewport.draw(g, font, key, text, x, y, Math.max(12, w), Math.max(10, h),
                color, 1f, center, null);
    }

    private void drawCompleteCaption(GuiGraphicsExtractor g, String text, int x, int y, int width, int color) {
        EditorLabelUi.draw(g, font, LorvifenGameEditorText.literal(text), x, y,
                Math.max(12, width), color, false);
    }

    private int captionHeight(String text, int width) {
        return Math.max(9, EditorLabelUi.wrappedHeight(font, LorvifenGameEditorText.literal(text), width));
    }

    private String categoryCaption(JsonObject v) {
        return TeleporterDocument.string(v, "name", TeleporterDocument.string(v, "id", ""));
    }

    /**
     * Two lines: the name, or the id without one, then the category name.
     */
    private String destinationCaption(JsonObject v) {
        return TeleporterDocument.string(v, "name", TeleporterDocument.string(v, "id", ""))
                + "\n" + categoryName(TeleporterDocument.string(v, "categoryId", ""));
    }

    private String commandCaption(JsonObject v, int index) {
        TeleporterCommandTiming timing = TeleporterCommandTiming.fromId(
                TeleporterDocument.string(v, "timing", TeleporterCommandTiming.AFTER_TELEPORT.id()));
        return tr("lorvifen.teleporter_editor.command.row", index + 1, tr(timing.translationKey()));
    }

    /**
     * Example: index 0, type tag, op == and key vip give "1  tag  ==" with vip on the next line.
     */
    private String conditionCaption(JsonObject v, int i) {
        String key = conditionKey(v);
        return (i + 1) + "  "
                + DialogueConditionPanel.normalizeType(DialogueDocument.string(v, "type", "tag"))
                + "  " + DialogueDocument.string(v, "op", "==") + "\n"
                + (key.isBlank() ? tr("lorvifen.teleporter_editor.conditions.empty_key") : key);
    }

    /**
     * Replaces the fixed-height rows from the builders with measured rows for every list that has
     * a viewport, and writes the clamped scroll offsets back. It runs from init and on every
     * frame, so rows follow edits and scrolling.
     */
    private void populateCompleteRows() {
        categoryViewport = completeRows("category", categoryViewport, categoryRows,
                filteredCategories().stream().map(this::categoryCaption).toList(),
                categoryScroll, 40);
        categoryScroll = fullRowOffsets.getOrDefault("category", 0);
        destinationViewport = completeRows("destination", destinationViewport, destinationRows,
                filteredDestinations().stream().map(this::destinationCaption).toList(),
                destinationScroll, 40);
        destinationScroll = fullRowOffsets.getOrDefault("destination", 0);
        List<String> captions = new ArrayList<>();
        JsonObject selected = selectedDestination();
        JsonArray commands = selected == null ? new JsonArray() : TeleporterDocument.commands(selected);
        for (int i = 0; i < commands.size(); i++) {
            captions.add(commandCaption(commands.get(i).isJsonObject()
                    ? commands.get(i).getAsJsonObject() : new JsonObject(), i));
        }
        commandViewport = completeRows("command", commandViewport, commandRows, captions,
                commandScroll, 40);
        commandScroll = fullRowOffsets.getOrDefault("command", 0);
        // Rows of both condition scopes are rebuilt below, so the list is cleared once before the
        // loop.
        conditionRows.clear();
        for (ConditionScope scope : ConditionScope.values()) {
            ListViewport v = scope == ConditionScope.INTERACTION
                    ? interactionConditionViewport : destinationConditionViewport;
            if (v != null) {
                DialogueConditionGroupEditorModel model = new DialogueConditionGroupEditorModel(conditionGroup(scope));
                model.select(conditionIndex(scope));
                captions = new ArrayList<>();
                for (int i = 0; i < model.size(); i++) {
                    captions.add(conditionCaption(model.conditionAt(i), i));
                }
                List<HitRow> rows = new ArrayList<>();
                v = completeRows(scope == ConditionScope.INTERACTION ? "interaction" : "conditions", v,
                        rows, captions, conditionScroll(scope), 40);
                setConditionScroll(scope, fullRowOffsets.getOrDefault(
                        scope == ConditionScope.INTERACTION ? "interaction" : "conditions", 0));
                setConditionViewport(scope, v);
                for (HitRow row : rows) {
                    conditionRows.add(new ConditionHitRow(row.x, row.y, row.width, row.height,
                            scope, row.index, row.index == model.selectedIndex(), row.clipTop,
                            row.clipBottom));
                }
            }
        }
        if (flyoutMode != FlyoutMode.NONE) {
            EditorFlyoutUi.LoadLayout l = EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight());
            fileViewport = completeRows("file", new ListViewport(l.listX(), l.listY(), l.listWidth(),
                    l.listHeight(), 0, l.listHeight(), 26), fileRows, filteredFiles(),
                    fileScroll, 16);
            fileScroll = fullRowOffsets.getOrDefault("file", 0);
        }
        // The picker viewport is created here on first use; reflowPickerLabels may move it later.
        if (pickerMode != PickerMode.NONE) {
            ModalRect r = pickerRect();
            int y = r.y() + (pickerMode == PickerMode.SOUND ? 108 : 66);
            // Example: a sound picker at rect y 100 and height 300 gives y 208 and h = 100 + 300 -
            // 42 - 208 = 150.
            int h = Math.max(24, r.y() + r.height() - 42 - y);
            pickerViewport = completeRows("picker", pickerViewport == null
                    ? new ListViewport(r.x() + 10, y, r.width() - 20, h, 0, h, 26)
                    : pickerViewport, pickerRows,
                    pickerEntries().stream().map(PickerEntry::label).toList(), pickerScroll, 16);
            pickerScroll = fullRowOffsets.getOrDefault("picker", 0);
        }
    }

    /**
     * Feeds the picker's boxes, buttons, labels and list above the footer into pickerForms, whose
     * callbacks move each piece to its flowed position. Rows are measured before and after,
     * because moving the list viewport moves its rows.
     */
    private void reflowPickerLabels() {
        if (pickerMode == PickerMode.NONE) {
            return;
        }
        populateCompleteRows();
        ModalRect bounds = pickerRect();
        int footer = bounds.y() + bounds.height() - 34;
        pickerForms.begin("picker:" + pickerMode);
        pickerForms.region(bounds.x() + 8, bounds.y() + 6, bounds.width() - 16,
                Math.max(20, footer - bounds.y() - 10));
        for (int i = 0; i < fieldStyles.size(); i++) {
            FieldStyle f = fieldStyles.get(i);
            // Footer buttons stay outside the flow, at their fixed positions.
            if (f.y < footer) {
                pickerForms.add(f.box, f.x, f.y, f.width, f.height, f.height, "", false,
                        r -> {
                            f.y = r.y();
                            EditorOwnerFormFlow.widget(f.box, r);
                        });
            }
        }
        for (int i = 0; i < styledButtons.size(); i++) {
            StyledButton b = styledButtons.get(i);
            Button nativeButton = nativeFormButtons.get(b);
            if (nativeButton != null && b.y < footer) {
                int h = EditorControlStyle.isFind(b.label) ? 20
                        : EditorFormStyle.height(font, b.label, b.width, EditorFormStyle.Role.ACTION);
                pickerForms.add(nativeButton, b.x, b.y, b.width, b.height, h, b.label, false, r -> {
                    b.y = r.y(); b.height = r.height();
                    EditorOwnerFormFlow.widget(nativeButton, r);
                });
            }
        }
        for (int i = 0; i < labels.size(); i++) {
            TextLabel caption = labels.get(i);
            if (caption.y < footer) {
                pickerForms.add(caption, caption.x, caption.y, Math.min(caption.width,
                        bounds.x() + bounds.width() - caption.x - 12), 10, 10, caption.text, true,
                        r -> { caption.y = r.y(); caption.width = r.width(); });
            }
        }
        ListViewport original = pickerViewport;
        if (original != null) {
            pickerForms.add("picker-list", original.x(), original.y(), original.width(),
                    original.height(), original.height(), "", false,
                    r -> pickerViewport = new ListViewport(original.x(), r.y(), original.width(),
                            original.height(), original.total(), original.visible(), original.rowHeight()));
        }
        pickerForms.finish(font);
        populateCompleteRows();
    }

    /**
     * Keyed by section and tab, so each layout keeps its own scroll. The left navigation is one
     * region; interaction and presentation use one wide region, categories and destinations one
     * per column. Callbacks copy each flowed position back into the draw records and widgets.
     */
    private void reflowFullForms() {
        EditorLayout l = editorLayout();
        fullForms.begin(activeSection.name() + ":" + destinationDetailTab);
        fullForms.region(l.leftX() + 8, 58, l.leftW() - 16, l.bottom() - 66);
        if (activeSection == Section.INTERACTION || activeSection == Section.PRESENTATION) {
            fullForms.region(l.middleX() + 8, l.top() + 8, l.rightX() + l.rightW() - l.middleX() - 16,
                    l.bottom() - l.top() - 16);
        } else {
            fullForms.region(l.middleX() + 8, l.top() + 8, l.middleW() - 16, l.bottom() - l.top() - 16);
            fullForms.region(l.rightX() + 8, l.top() + 8, l.rightW() - 16, l.bottom() - l.top() - 16);
        }
        for (FieldStyle f : fieldStyles) {
            fullForms.add(f.box, f.x, f.y, f.width, f.height, f.height, "", false,
                    r -> { f.y = r.y(); EditorOwnerFormFlow.widget(f.box, r); });
        }
        for (MultilineFieldStyle f : multilineFieldStyles) {
            fullForms.add(f.box, f.x, f.y, f.width, f.height, f.height, "", false, r -> {
                f.y = r.y(); EditorOwnerFormFlow.widget(f.box, r);
                // The alignment button follows the description box.
                if (f.box == multilineFields.get("destination.description")) {
                    textAlignment.move("destination.description",
                            r.x() + r.width() - EditorTextAlignmentControl.buttonWidth(),
                            r.y() - EditorTextAlignmentControl.buttonHeight());
                }
            });
        }
        for (StyledButton b : styledButtons) {
            Button nativeButton = nativeFormButtons.get(b);
            if (nativeButton == null) {
                continue;
            }
            EditorFormStyle.State state = formStyles.get(b);
            // Buttons in the content area, y 50 and below, take the measured caption height; find
            // buttons and the toolbar stay 20 high.
            int h = b.y >= 50 && !EditorControlStyle.isFind(b.label)
                    ? EditorFormStyle.height(font, b.label, b.width,
                    state == null ? EditorFormStyle.Role.ACTION : state.role()) : 20;
            fullForms.add(nativeButton, b.x, b.y, b.width, b.height, h, b.label, false, r -> {
                b.x = r.x();
                b.y = r.y();
                b.width = r.width();
                b.height = r.height();
                EditorOwnerFormFlow.widget(nativeButton, r);
            });
        }
        for (TextLabel caption : labels) {
            fullForms.add(caption, caption.x, caption.y, caption.width, 10, 10, caption.text, true,
                    r -> { caption.y = r.y(); caption.width = r.width(); });
        }
        addFormViewport("category", categoryViewport, categoryRows, v -> categoryViewport = v);
        addFormViewport("destination", destinationViewport, destinationRows,
                v -> destinationViewport = v);
        addFormViewport("command", commandViewport, commandRows, v -> commandViewport = v);
        addConditionFormViewport("interaction", interactionConditionViewport, ConditionScope.INTERACTION,
                v -> interactionConditionViewport = v);
        addConditionFormViewport("conditions", destinationConditionViewport, ConditionScope.DESTINATION,
                v -> destinationConditionViewport = v);
        fullForms.finish(font);
    }

    /**
     * When the flow moves a list, every hit row moves by the same delta, clip bounds included.
     * oldY is an array so the callback can update it between calls. Example: a viewport moved from
     * y 200 to 180 shifts every row by -20.
     */
    private void addFormViewport(String key, ListViewport viewport, List<HitRow> rows,
            Consumer<ListViewport> save) {
        if (viewport == null) {
            return;
        }
        int[] oldY = {viewport.y()};
        fullForms.add(key, viewport.x(), viewport.y(), viewport.width(), viewport.height(),
                viewport.height(), "", false, r -> {
                    int dy = r.y() - oldY[0];
                    oldY[0] = r.y();
                    for (int i = 0; i < rows.size(); i++) {
                        HitRow row = rows.get(i);
                        rows.set(i, new HitRow(row.x(), row.y() + dy, row.width(), row.height(),
                                row.index(), row.clipTop + dy, row.clipBottom + dy));
                    }
                    save.accept(new ListViewport(viewport.x(), r.y(), viewport.width(),
                            viewport.height(), viewport.total(), viewport.visible(),
                            viewport.rowHeight()));
                });
    }

    /**
     * Same as addFormViewport, but shifts only the condition rows of this scope, since both scopes
     * share conditionRows.
     */
    private void addConditionFormViewport(
            String key,
            ListViewport viewport,
            ConditionScope scope,
            Consumer<ListViewport> save
    )
    {
        if (viewport == null) return;
        int[] oldY = { viewport.y() };
        fullForms.add(key, viewport.x(), viewport.y(), viewport.width(), viewport.height(), viewport.height(), "", false, r -> {
            int dy = r.y() - oldY[0];
            oldY[0] = r.y();
            for (int i = 0; i < conditionRows.size(); i++) {
                ConditionHitRow row = conditionRows.get(i);
                if (row.scope() == scope) conditionRows.set(i, new ConditionHitRow(row.x(), row.y() + dy, row.width(), row.height(), row.scope(), row.index(), row.active(), row.clipTop + dy, row.clipBottom + dy));
            }
            save.accept(new ListViewport(viewport.x(), r.y(), viewport.width(), viewport.height(), viewport.total(), viewport.visible(), viewport.rowHeight()));
        });
    }

    /**
     * A 24-wide button drawn as a checkbox; its message carries the select-all text for narration.
     */
    private Button addSelectionCheck(int x, int y, boolean checked, Button.OnPress press)
    {
        Button button = addButton(x, y, 24, "", press);
        button.setMessage(LorvifenGameEditorText.translatable("lorvifen_rpg_maker.editor.dialogue.select_all"));
        formStyles.put(styledButtons.get(styledButtons.size() - 1), new EditorFormStyle.State(EditorFormStyle.Role.CHECKBOX, checked));
        return button;
    }

    /**
     * Widens to fit the label through actionWidth, at least 24. Buttons at y 50 or lower on screen
     * get a height that fits their wrapped caption; find buttons and toolbar buttons stay 20 high.
     * A find label gets its widget message from EditorControlStyle.description.
     */
    private Button addButton(int x, int y, int width, String label, Button.OnPress press)
    {
        width = EditorControlStyle.actionWidth(label, width);
        int safeWidth = Math.max(24, width);
        int captionH = y >= 50 && !EditorControlStyle.isFind(label) ? EditorFormStyle.height(font, label, safeWidth, EditorFormStyle.Role.ACTION) : 20;
        Button button = addRenderableWidget(new EditorOwnerFormFlow.Control(x, y, safeWidth, captionH, press));
        if (EditorControlStyle.isFind(label)) button.setMessage(LorvifenGameEditorText.literal(EditorControlStyle.description(label)));
        styledButtons.add(new StyledButton(x, y, safeWidth, captionH, label));
        nativeFormButtons.put(styledButtons.get(styledButtons.size() - 1), button);
        EditorSoundPreviewUi.narrate(button, label);
        return button;
    }

    /**
     * Switching sections syncs first, so edits in the old section are kept.
     */
    private Button addNavButton(int x, int y, int width, Section section, String label)
    {
        int safeWidth = Math.max(24, width);
        int captionH = y >= 50 && !EditorControlStyle.isFind(label) ? EditorFormStyle.height(font, label, safeWidth, EditorFormStyle.Role.ACTION) : 20;
        Button button = addRenderableWidget(new EditorOwnerFormFlow.Control(x, y, safeWidth, captionH, ignored -> {
            if (activeSection != section) {
                syncFields();
                activeSection = section;
                init();
            }
        }));
        styledButtons.add(new StyledButton(x, y, safeWidth, captionH, label, activeSection == section));
        nativeFormButtons.put(styledButtons.get(styledButtons.size() - 1), button);
        formStyles.put(styledButtons.get(styledButtons.size() - 1), new EditorFormStyle.State(EditorFormStyle.Role.PAGE, activeSection == section));
        return button;
    }

    /**
     * The default responder marks the draft dirty for any edit made after loading, except in
     * search boxes.
     */
    private EditBox addBox(String key, int x, int y, int width, String value, int maxLength)
    {
        return addBox(key, x, y, width, value, maxLength, next -> {
            if (loaded && !key.endsWith(".search")) dirty = true;
        });
    }

    /**
     * Boxes are 20 high, drawn without a border (renderFieldBackdrops draws the frame), at least
     * 24 wide and at least 1 character long. The value is set before the responder, so filling the
     * box does not fire it.
     */
    private EditBox addBox(String key, int x, int y, int width, String value, int maxLength, Consumer<String> responder)
    {
        EditBox box = new EditorTextField(font, x, y, Math.max(24, width), 20, LorvifenGameEditorText.literal(key));
        setBoxBordered(box, false);
        setBoxMaxLength(box, Math.max(1, maxLength));
        setBoxValue(box, value);
        setBoxResponder(box, responder);
        fields.put(key, box);
        fieldStyles.add(new FieldStyle(box, x, y, Math.max(24, width), 20));
        return addRenderableWidget(box);
    }

    /**
     * For the description, the responder writes through to the draft at once: adjustForEdit shifts
     * the style ranges to match the edit and the translation-key flag is recomputed, so styles
     * stay aligned while typing. The value is set before the listener here as well.
     */
    private MultiLineEditBox addMultilineBox(String key, int x, int y, int width, int height, String value, int maxLength)
    {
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
        setMultilineResponder(box, next -> {
            if (loaded) dirty = true;
            if ("destination.description".equals(key)) {
                JsonObject destination = selectedDestination();
                if (destination != null) {
                    String before = TeleporterDocument.string(destination, "description", "");
                    String after = next == null ? "" : next;
                    destination.add("descriptionStyles", RichTextStyleSupport.adjustForEdit(
                            TeleporterDocument.array(destination, "descriptionStyles"),
                            before,
                            after
                    ));
                    destination.addProperty("description", after);
                    destination.addProperty("descriptionTranslationKey", LorvifenGameEditorText.looksLikeTranslationKey(after));
                }
            }
        });
        multilineFields.put(key, box);
        multilineFieldStyles.add(new MultilineFieldStyle(box, x, y, Math.max(48, width), Math.max(36, height)));
        return addRenderableWidget(box);
    }

    private String multilineValue(String key)
    {
        MultiLineEditBox box = multilineFields.get(key);
        return box == null ? "" : box.getValue();
    }

    private static void setMultilineMaxLength(MultiLineEditBox box, int length)
    {
        box.setCharacterLimit(length);
    }

    private static void setMultilineValue(MultiLineEditBox box, String value)
    {
        box.setValue(value == null ? "" : value);
    }

    private static void setMultilineResponder(MultiLineEditBox box, Consumer<String> responder)
    {
        box.setValueListener(responder);
    }

    /**
     * Example: text measured 30 high gives (30 + 11) / 12 = 3 lines.
     */
    private int addWrappedLabels(int x, int y, int width, String value, int color)
    {
        String full = value == null ? "" : value;
        labels.add(new TextLabel(x, y, full, color, Math.max(12, width)));
        // Number of 12px lines the wrapped text occupies, rounded up.
        return Math.max(1, (EditorLabelUi.height(font, LorvifenGameEditorText.literal(full), Math.max(12, width)) + 11) / 12);
    }

    private void clearTeleporterWidgets()
    {
        // Removes from a copy, since removeWidget changes the child list.
        for (GuiEventListener child : List.copyOf(super.children())) removeWidget(child);
    }

    /**
     * Gives the click to the first child that both flows allow at that point and that accepts it,
     * then focuses that child. Looping over a copy lets a handler change the widget list.
     */
    private boolean dispatchChildren(double x, double y, int button)
    {
        for (GuiEventListener listener : List.copyOf(children())) {
            if (fullForms.allows(listener, x, y) && pickerForms.allows(listener, x, y) && invokeMouseClicked(listener, x, y, button)) {
                invokeFocus(listener);
                return true;
            }
        }
        return false;
    }

    /**
     * After the box's own click, the cursor is moved to the pointer using the same line math as
     * renderMultilineText, then the box is focused and the selection drag begins.
     */
    private boolean beginDescriptionSelectionDrag(double mouseX, double mouseY)
    {
        if (activeSection != Section.DESTINATIONS || destinationDetailTab != DestinationDetailTab.INFO || textStyleRect != null) return false;
        MultiLineEditBox box = multilineFields.get("destination.description");
        if (box == null || !inside(mouseX, mouseY, widgetX(box, 0), widgetY(box, 0), widgetWidth(box, 120), widgetHeight(box, 48))) return false;

        boolean handled = invokeMouseClicked(box, mouseX, mouseY, 0);
        placeMultilineCursorAt(box, mouseX, mouseY);
        invokeFocus(box);
        setWidgetFocused(box, true);
        draggingDescriptionSelection = true;
        return handled || isFocusedWidget(box);
    }

    private boolean placeMultilineCursorAt(MultiLineEditBox box, double mouseX, double mouseY)
    {
        MultilineTextField textField = multilineTextField(box);
        Iterable<?> lines = multilineTextLines(textField);
        String value = multilineTextValue(textField);
        if (textField == null || lines == null) return false;

        int textX = widgetX(box, 0) + 5;
        int textY = widgetY(box, 0) + 6;
        int scroll = (int) Math.round(multilineScrollAmount(box));
        int targetLine = Math.max(0, (int) Math.floor((mouseY - textY + scroll) / 9.0));

        int lineIndex = 0;
        int lastEnd = 0;
        for (Object line : lines) {
            int begin = clamp(stringViewBegin(line), 0, value.length());
            int end = clamp(stringViewEnd(line), begin, value.length());
            lastEnd = end;
            if (lineIndex == targetLine) return setMultilineCursor(textField, cursorIndexForLine(value, begin, end, textX, mouseX), box);
            lineIndex++;
        }
        return setMultilineCursor(textField, targetLine <= 0 ? 0 : Math.max(lastEnd, value.length()), box);
    }

    /**
     * Returns the first character whose midpoint lies right of the pointer. Example: character
     * widths 6 and 6 with the pointer 4 right of textX: 4 is past the first midpoint 3, so index
     * begin + 1.
     */
    private int cursorIndexForLine(String value, int begin, int end, int textX, double mouseX)
    {
        if (mouseX <= textX || begin >= end) return begin;
        int previousWidth = 0;
        for (int index = begin; index < end; index++) {
            int nextWidth = font.width(value.substring(begin, index + 1));
            if (mouseX < textX + (previousWidth + nextWidth) / 2.0) return index;
            previousWidth = nextWidth;
        }
        return end;
    }

    /**
     * Turns selecting off before seeking, so the move collapses any selection.
     */
    private static boolean setMultilineCursor(MultilineTextField textField, int cursor, MultiLineEditBox box)
    {
        if (textField == null) return false;
        int safeCursor = clamp(cursor, 0, textField.value().length());
        textField.setSelecting(false);
        textField.seekCursor(Whence.ABSOLUTE, safeCursor);
        box.setFocused(true);
        return true;
    }

    private void setWidgetFocused(Object widget, boolean focused)
    {
        if (widget instanceof GuiEventListener listener) listener.setFocused(focused);
    }

    /**
     * Fixed 184-pixel left column. The middle column is 2/5 of the main width, held between 236
     * and 280, and the right column takes the rest, at least 280. Example: width 1200 gives
     * middleX 204, mainW 984, middleW 280, rightX 492 and rightW 696.
     */
    private EditorLayout editorLayout()
    {
        int margin = 12;
        int gap = 8;
        int top = 110;
        int bottom = editorHeight() - 12;
        int leftW = 184;
        int leftX = margin;
        int middleX = leftX + leftW + gap;
        int mainW = Math.max(560, editorWidth() - middleX - margin);
        int middleW = Math.min(280, Math.max(236, mainW * 2 / 5));
        int rightX = middleX + middleW + gap;
        int rightW = Math.max(280, editorWidth() - margin - rightX);
        return new EditorLayout(top, bottom, leftX, leftW, middleX, middleW, rightX, rightW);
    }

    /**
     * A 440 by 140 dialog centred on the editor surface.
     */
    private ModalRect closeConfirmRect()
    {
        int width = 440;
        int height = 140;
        return new ModalRect((editorWidth() - width) / 2, (editorHeight() - height) / 2, width, height);
    }

    /**
     * The size depends on the mode and is capped to leave 8 on each side. The rect goes 24 below
     * the anchor when there is one, centred otherwise, then clamped to stay on screen and at or
     * below y 50. Example: anchor y 108 gives y 132 before clamping.
     */
    private ModalRect pickerRect()
    {
        boolean sound = pickerMode == PickerMode.SOUND;
        boolean wide = sound || pickerMode == PickerMode.GUI || pickerMode == PickerMode.IMPORT_COORDINATE;
        int width = sound ? Math.min(580, Math.max(460, editorWidth() / 2)) : wide ? Math.min(540, Math.max(360, editorWidth() / 2)) : 380;
        width = Math.min(width, editorWidth() - 16);
        int height = sound ? 328 : wide ? 300 : 248;
        height = Math.min(height, editorHeight() - 16);
        int preferredX = pickerAnchorX > 0 ? pickerAnchorX : (editorWidth() - width) / 2;
        int preferredY = pickerAnchorY > 0 ? pickerAnchorY + 24 : (editorHeight() - height) / 2;
        int x = clamp(preferredX, 8, Math.max(8, editorWidth() - width - 8));
        int y = clamp(preferredY, 50, Math.max(50, editorHeight() - height - 8));
        return new ModalRect(x, y, width, height);
    }

    /**
     * Case-insensitive substring search on name and description; a blank search keeps all. Entries
     * that are not objects are skipped.
     */
    private List<JsonObject> filteredDestinations()
    {
        String needle = destinationSearch == null ? "" : destinationSearch.trim().toLowerCase(Locale.ROOT);
        List<JsonObject> result = new ArrayList<>();
        for (JsonElement element : draft.destinations()) {
            if (element == null || !element.isJsonObject()) continue;
            JsonObject destination = element.getAsJsonObject();
            String name = TeleporterDocument.string(destination, "name", "").toLowerCase(Locale.ROOT);
            String description = TeleporterDocument.string(destination, "description", "").toLowerCase(Locale.ROOT);
            if (needle.isBlank() || name.contains(needle) || description.contains(needle)) result.add(destination);
        }
        return result;
    }

    /**
     * Case-insensitive search on id and name, the name defaulting to the id.
     */
    private List<JsonObject> filteredCategories()
    {
        String needle = categorySearch == null ? "" : categorySearch.trim().toLowerCase(Locale.ROOT);
        List<JsonObject> result = new ArrayList<>();
        for (JsonElement element : draft.categories()) {
            if (element == null || !element.isJsonObject()) continue;
            JsonObject category = element.getAsJsonObject();
            String id = TeleporterDocument.string(category, "id", "").toLowerCase(Locale.ROOT);
            String name = TeleporterDocument.string(category, "name", id).toLowerCase(Locale.ROOT);
            if (needle.isBlank() || id.contains(needle) || name.contains(needle)) result.add(category);
        }
        return result;
    }

    /**
     * Only the scrollbars of the open layer are tested. A press on the thumb keeps the pointer's
     * offset within it; a press on the track centres the thumb on the pointer, and the list jumps
     * there at once.
     */
    private boolean beginScrollbarDrag(double mouseX, double mouseY)
    {
        List<ScrollTarget> targets = flyoutMode != FlyoutMode.NONE ? List.of(ScrollTarget.FILE) : pickerMode != PickerMode.NONE ? List.of(ScrollTarget.PICKER) : List.of(ScrollTarget.CATEGORY, ScrollTarget.DESTINATION, ScrollTarget.INTERACTION_CONDITIONS, ScrollTarget.DESTINATION_CONDITIONS, ScrollTarget.COMMANDS);
        for (ScrollTarget target : targets) {
            ListViewport viewport = viewportForScroll(target);
            if (viewport == null) continue;
            ListScrollbar bar = viewport.scrollbar(scrollForTarget(target));
            if (!bar.contains(mouseX, mouseY)) continue;
            scrollbarDragging = target;
            scrollbarGrabOffsetY = bar.thumbContains(mouseY) ? bar.grabOffset(mouseY) : bar.thumbHeight() / 2;
            updateScrollbarFromMouse(mouseY);
            return true;
        }
        return false;
    }

    /**
     * Re-measures the rows so hit rows follow the new offset.
     */
    private void updateScrollbarFromMouse(double mouseY)
    {
        ListViewport viewport = viewportForScroll(scrollbarDragging);
        if (viewport == null) return;
        int next = viewport.scrollFromMouse(mouseY, scrollbarGrabOffsetY);
        setScrollForTarget(scrollbarDragging, next);
        populateCompleteRows();
    }

    private ListViewport viewportForScroll(ScrollTarget target)
    {
        return switch (target) {
            case NONE -> null;
            case CATEGORY -> categoryViewport;
            case DESTINATION -> destinationViewport;
            case INTERACTION_CONDITIONS -> interactionConditionViewport;
            case DESTINATION_CONDITIONS -> destinationConditionViewport;
            case COMMANDS -> commandViewport;
            case FILE -> fileViewport;
            case PICKER -> pickerViewport;
        };
    }

    private int scrollForTarget(ScrollTarget target) {
        return switch (target) {
            case NONE -> 0;
            case CATEGORY -> categoryScroll;
            case DESTINATION -> destinationScroll;
            case INTERACTION_CONDITIONS -> interactionConditionScroll;
            case DESTINATION_CONDITIONS -> destinationConditionScroll;
            case COMMANDS -> commandScroll;
            case FILE -> fileScroll;
            case PICKER -> pickerScroll;
        };
    }

    /**
     * Clamps at zero only; populateCompleteRows clamps the upper end.
     */
    private void setScrollForTarget(ScrollTarget target, int value) {
        int safe = Math.max(0, value);
        switch (target) {
            case CATEGORY -> categoryScroll = safe;
            case DESTINATION -> destinationScroll = safe;
            case INTERACTION_CONDITIONS -> interactionConditionScroll = safe;
            case DESTINATION_CONDITIONS -> destinationConditionScroll = safe;
            case COMMANDS -> commandScroll = safe;
            case FILE -> fileScroll = safe;
            case PICKER -> pickerScroll = safe;
            case NONE -> { }
        }
    }

    /**
     * Records the source and the grab geometry. Nothing moves until dragMoved is set past the
     * threshold.
     */
    private void beginListDrag(DragTarget target, String entryId, int conditionIndex, double mouseX, double mouseY, int sourceIndex) {
        this.dragTarget = target == null ? DragTarget.NONE : target;
        this.draggedEntryId = entryId == null ? "" : entryId;
        this.draggedConditionIndex = conditionIndex;
        this.dragDropIndex = Math.max(0, sourceIndex);
        this.dragStartX = mouseX;
        this.dragStartY = mouseY;
        captureListDragGeometry(mouseX, mouseY, sourceIndex);
        this.dragMoved = false;
        this.lastDragAutoScrollMs = 0L;
    }

    /**
     * Auto-scrolls, then finds the hovered row in the measured metrics and turns it into an
     * insertion slot. Above the list gives 0, below it gives the end.
     */
    private void updateListDrag(double mouseX, double mouseY) {
        ListViewport viewport = viewportForDrag(dragTarget);
        if (viewport == null) return;
        autoScrollListDrag(viewport, mouseY);
        viewport = viewportForDrag(dragTarget);
        if (viewport == null) return;

        int scroll = scrollForDrag(dragTarget);
        int total = totalForDrag(dragTarget);
        LabelFlowLayout.Rows metrics = fullRowMetrics.get(fullDragKey(dragTarget));
        int row = metrics == null ? -1 : metrics.at(mouseY - viewport.y() + scroll);
        int target = row < 0 ? (mouseY < viewport.y() ? 0 : total) : row;
        // Past the middle of the hovered row, drop after it.
        if (row >= 0 && mouseY >= viewport.y() + metrics.top(row) - scroll + metrics.height(row) / 2.0) target++;
        dragDropIndex = clamp(target, 0, total);
    }

    /**
     * Within 10 to 20 pixels of either edge (a fifth of the height), the list moves 24 pixels, at
     * most once every 120 ms.
     */
    private void autoScrollListDrag(ListViewport viewport, double mouseY) {
        long now = System.currentTimeMillis();
        int edge = Math.min(20, Math.max(10, viewport.height() / 5));
        int scroll = scrollForDrag(dragTarget);
        int next = scroll;
        if (mouseY < viewport.y() + edge) next -= 24;
        else if (mouseY >= viewport.y() + viewport.height() - edge) next += 24;
        next = clamp(next, 0, viewport.maxScroll());
        if (next != scroll && now - lastDragAutoScrollMs >= 120L) {
            setScrollForDrag(dragTarget, next);
            lastDragAutoScrollMs = now;
            populateCompleteRows();
        }
    }

    /**
     * Commits only after a real move; init() runs either way so the rows show the result.
     */
    private void finishListDrag() {
        DragTarget target = dragTarget;
        boolean changed = false;
        if (dragMoved && dragDropIndex >= 0) changed = switch (target) {
            case NONE -> false;
            case CATEGORY -> moveFilteredEntry("categories", draggedEntryId, filteredCategories(), dragDropIndex);
            case DESTINATION -> moveFilteredEntry("destinations", draggedEntryId, filteredDestinations(), dragDropIndex);
            case INTERACTION_CONDITION -> moveCondition(ConditionScope.INTERACTION, draggedConditionIndex, dragDropIndex);
            case DESTINATION_CONDITION -> moveCondition(ConditionScope.DESTINATION, draggedConditionIndex, dragDropIndex);
        };
        cancelListDrag();
        if (changed) {
            dirty = true;
            status = tr("lorvifen.teleporter_editor.status.order_changed");
        }
        init();
    }

    private void cancelListDrag() {
        dragTarget = DragTarget.NONE;
        draggedEntryId = "";
        draggedConditionIndex = -1;
        dragDropIndex = -1;
        dragMoved = false;
    }

    /**
     * Nothing is drawn before the drag moves or without a source size.
     */
    private void renderDraggedListCard(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        if (!dragMoved || dragTarget == DragTarget.NONE || dragSourceWidth <= 0 || dragSourceHeight <= 0) return;

        EditorListDragUi.drawGhost(
                graphics,
                mouseX,
                mouseY,
                dragGrabOffsetX,
                dragGrabOffsetY,
                dragSourceWidth,
                dragSourceHeight,
                editorWidth(),
                editorHeight(),
                rect -> renderDraggedListCardContents(graphics, rect)
        );
    }

    /**
     * Finds the dragged entry by id, or the condition by index, and draws its caption lines on the
     * ghost card.
     */
    private void renderDraggedListCardContents(GuiGraphicsExtractor graphics, EditorListDragUi.GhostRect rect) {
        if (dragTarget == DragTarget.CATEGORY) {
            JsonObject category = filteredCategories().stream()
                    .filter(value -> draggedEntryId.equals(TeleporterDocument.string(value, "id", "")))
                    .findFirst()
                    .orElse(null);
            if (category != null) {
                String id = TeleporterDocument.string(category, "id", "");
                String name = TeleporterDocument.string(category, "name", id);
                boundedLabel(graphics, "teleporter.165462", name, rect.x() + 6, rect.y() + 6, Math.max(12, Math.max(4, (rect.width() - 12) / 6) * 6), 24, 0xFFFFFFFF, false);
            }
            return;
        }

        if (dragTarget == DragTarget.DESTINATION) {
            JsonObject destination = filteredDestinations().stream()
                    .filter(value -> draggedEntryId.equals(TeleporterDocument.string(value, "id", "")))
                    .findFirst()
                    .orElse(null);
            if (destination != null) {
                String id = TeleporterDocument.string(destination, "id", "");
                String name = TeleporterDocument.string(destination, "name", id);
                String category = categoryName(TeleporterDocument.string(destination, "categoryId", ""));
                boundedLabel(graphics, "teleporter.166248", name, rect.x() + 7, rect.y() + 5, Math.max(12, Math.max(4, (rect.width() - 16) / 6) * 6), 24, 0xFFFFFFFF, false);
                boundedLabel(graphics, "teleporter.166413", category, rect.x() + 7, rect.y() + 17, Math.max(12, Math.max(4, (rect.width() - 16) / 6) * 6), 24, 0xFFA7FF70, false);
            }
            return;
        }

        ConditionScope scope = dragTarget == DragTarget.INTERACTION_CONDITION ? ConditionScope.INTERACTION : ConditionScope.DESTINATION;
        DialogueConditionGroupEditorModel model = new DialogueConditionGroupEditorModel(conditionGroup(scope));
        JsonObject condition = model.conditionAt(draggedConditionIndex);
        if (condition == null) return;
        String type = DialogueConditionPanel.normalizeType(DialogueDocument.string(condition, "type", "tag"));
        String op = DialogueDocument.string(condition, "op", "==");
        boundedLabel(graphics, "teleporter.167199", (draggedConditionIndex + 1) + "  " + type + "  " + op, rect.x() + 8, rect.y() + 6, Math.max(12, Math.max(8, (rect.width() - 18) / 6) * 6), 24, 0xFFFFFFFF, false);
        String key = conditionKey(condition);
        boundedLabel(graphics, "teleporter.167451", key.isBlank() ? tr("lorvifen.teleporter_editor.conditions.empty_key") : key, rect.x() + 8, rect.y() + 18, Math.max(12, Math.max(8, (rect.width() - 18) / 6) * 6), 24, 0xFFA7FF70, false);
    }

    /**
     * Reorders an entry in the full array while the user sees only the filtered list. The slot
     * counts visible entries; it maps to the raw position of the visible entry that will follow
     * the moved one, or just after the last visible entry. Example: raw A B C D, filter showing A
     * C D, D dropped at slot 1 (before C): the remaining list is A C, so D goes before C, giving A
     * B D C.
     */
    private boolean moveFilteredEntry(String key, String sourceId, List<JsonObject> filtered, int insertionIndex) {
        JsonArray source = TeleporterDocument.array(draft.root(), key);
        int sourceRaw = rawIndexById(source, sourceId);
        int sourceVisible = visibleIndexById(filtered, sourceId);
        if (sourceRaw < 0 || sourceVisible < 0) return false;

        List<JsonElement> raw = new ArrayList<>();
        for (JsonElement element : source) raw.add(element);
        JsonElement moved = raw.remove(sourceRaw);

        // Map the insertion index in the filtered view back to a position in the full array.
        List<String> remainingIds = new ArrayList<>();
        for (JsonObject entry : filtered) {
            String id = TeleporterDocument.string(entry, "id", "");
            if (!sourceId.equals(id)) remainingIds.add(id);
        }
        // Removing the source shifts the later slots down by one.
        int adjusted = insertionIndex - (sourceVisible < insertionIndex ? 1 : 0);
        adjusted = clamp(adjusted, 0, remainingIds.size());

        int rawInsertion;
        if (remainingIds.isEmpty()) rawInsertion = clamp(sourceRaw, 0, raw.size());
        else if (adjusted >= remainingIds.size()) rawInsertion = rawIndexById(raw, remainingIds.get(remainingIds.size() - 1)) + 1;
        else rawInsertion = rawIndexById(raw, remainingIds.get(adjusted));
        rawInsertion = clamp(rawInsertion, 0, raw.size());
        // Returns false when the entry would land where it already was.
        if (sourceRaw == rawInsertion) return false;

        raw.add(rawInsertion, moved);
        JsonArray reordered = new JsonArray();
        raw.forEach(reordered::add);
        // The array is replaced, so any reference to the old array is stale.
        draft.root().add(key, reordered);
        return true;
    }

    /**
     * Same slot arithmetic on indices, then selects the moved condition and scrolls to the row
     * above it. Example: with 4 conditions, moving index 0 to slot 3 gives target 2.
     */
    private boolean moveCondition(ConditionScope scope, int sourceIndex, int insertionIndex) {
        JsonObject group = conditionGroup(scope);
        JsonArray conditions = TeleporterDocument.array(group, "conditions");
        if (sourceIndex < 0 || sourceIndex >= conditions.size()) return false;
        List<JsonElement> values = new ArrayList<>();
        for (JsonElement condition : conditions) values.add(condition);
        JsonElement moved = values.remove(sourceIndex);
        int target = insertionIndex - (sourceIndex < insertionIndex ? 1 : 0);
        target = clamp(target, 0, values.size());
        if (target == sourceIndex) return false;
        values.add(target, moved);
        JsonArray reordered = new JsonArray();
        values.forEach(reordered::add);
        group.add("conditions", reordered);
        setConditionIndex(scope, target);
        LabelFlowLayout.Rows conditionMetrics = fullRowMetrics.get(scope == ConditionScope.INTERACTION ? "interaction" : "conditions");
        setConditionScroll(scope, conditionMetrics == null ? 0 : conditionMetrics.top(Math.max(0, target - 1)));
        return true;
    }

    /**
     * Raw index of the object entry with this id, or -1.
     */
    private static int rawIndexById(JsonArray values, String id) {
        for (int index = 0; values != null && index < values.size(); index++) {
            JsonElement element = values.get(index);
            if (element != null && element.isJsonObject() && id.equals(TeleporterDocument.string(element.getAsJsonObject(), "id", ""))) return index;
        }
        return -1;
    }

    private static int rawIndexById(List<JsonElement> values, String id) {
        for (int index = 0; values != null && index < values.size(); index++) {
            JsonElement element = values.get(index);
            if (element != null && element.isJsonObject() && id.equals(TeleporterDocument.string(element.getAsJsonObject(), "id", ""))) return index;
        }
        return -1;
    }

    private static int visibleIndexById(List<JsonObject> values, String id) {
        for (int index = 0; values != null && index < values.size(); index++) {
            if (id.equals(TeleporterDocument.string(values.get(index), "id", ""))) return index;
        }
        return -1;
    }

    private ListViewport viewportForDrag(DragTarget target) {
        return switch (target) {
            case NONE -> null;
            case CATEGORY -> categoryViewport;
            case DESTINATION -> destinationViewport;
            case INTERACTION_CONDITION -> interactionConditionViewport;
            case DESTINATION_CONDITION -> destinationConditionViewport;
        };
    }

    private int scrollForDrag(DragTarget target) {
        return switch (target) {
            case NONE -> 0;
            case CATEGORY -> categoryScroll;
            case DESTINATION -> destinationScroll;
            case INTERACTION_CONDITION -> interactionConditionScroll;
            case DESTINATION_CONDITION -> destinationConditionScroll;
        };
    }

    private void setScrollForDrag(DragTarget target, int value) {
        switch (target) {
            case CATEGORY -> categoryScroll = value;
            case DESTINATION -> destinationScroll = value;
            case INTERACTION_CONDITION -> interactionConditionScroll = value;
            case DESTINATION_CONDITION -> destinationConditionScroll = value;
            case NONE -> { }
        }
    }

    private int totalForDrag(DragTarget target) {
        return switch (target) {
            case NONE -> 0;
            case CATEGORY -> filteredCategories().size();
            case DESTINATION -> filteredDestinations().size();
            case INTERACTION_CONDITION -> new DialogueConditionGroupEditorModel(conditionGroup(ConditionScope.INTERACTION)).size();
            case DESTINATION_CONDITION -> new DialogueConditionGroupEditorModel(conditionGroup(ConditionScope.DESTINATION)).size();
        };
    }

    /**
     * Looked up by id in the current draft on every call, so it stays valid after a re-parse.
     */
    private JsonObject selectedDestination() { return draft.destination(selectedDestination); }

    /**
     * Null for a blank id or an id not found in the draft.
     */
    private JsonObject selectedCategoryObject() {
        if (selectedCategory == null || selectedCategory.isBlank()) return null;
        for (JsonElement element : draft.categories()) {
            if (element == null || !element.isJsonObject()) continue;
            JsonObject category = element.getAsJsonObject();
            if (selectedCategory.equals(TeleporterDocument.string(category, "id", ""))) return category;
        }
        return null;
    }

    /**
     * Keeps the selection while it is still visible under the search; otherwise picks the first
     * visible destination, or none.
     */
    private void ensureSelection() {
        if (selectedDestination() != null && filteredDestinations().contains(selectedDestination())) return;
        List<JsonObject> filtered = filteredDestinations();
        selectedDestination = filtered.isEmpty() ? "" : TeleporterDocument.string(filtered.get(0), "id", "");
    }

    /**
     * Same rule for categories under the category search.
     */
    private void ensureCategorySelection() {
        JsonObject selected = selectedCategoryObject();
        List<JsonObject> filtered = filteredCategories();
        if (selected != null && filtered.contains(selected)) return;
        selectedCategory = filtered.isEmpty() ? "" : TeleporterDocument.string(filtered.get(0), "id", "");
    }

    /**
     * Case-insensitive substring filter on the last list reply.
     */
    private List<String> filteredFiles() {
        String needle = fileSearch == null ? "" : fileSearch.trim().toLowerCase(Locale.ROOT);
        return setFiles.stream()
                .filter(path -> needle.isBlank() || path.toLowerCase(Locale.ROOT).contains(needle))
                .toList();
    }

    /**
     * Builds the option list for the mode, then filters it by label, ignoring case. The
     * DESTINATION_CATEGORY and SOUND lists begin with a blank value that means uncategorized or no
     * sound.
     */
    private List<PickerEntry> pickerEntries() {
        String needle = pickerSearch == null ? "" : pickerSearch.trim().toLowerCase(Locale.ROOT);
        List<PickerEntry> result = new ArrayList<>();
        switch (pickerMode) {
            case GUI -> guiFiles.forEach(path -> result.add(new PickerEntry(path, path)));
            case GLOBAL_LOCK -> addLockEntries(result, false);
            case DESTINATION_LOCK -> addLockEntries(result, true);
            case DESTINATION_CATEGORY -> {
                result.add(new PickerEntry("", tr("lorvifen.teleporter_editor.category_uncategorized")));
                for (JsonElement element : draft.categories()) {
                    if (element == null || !element.isJsonObject()) continue;
                    JsonObject category = element.getAsJsonObject();
                    result.add(new PickerEntry(TeleporterDocument.string(category, "id", ""), TeleporterDocument.string(category, "name", "Category")));
                }
            }
            case COMMAND_TIMING -> {
                for (TeleporterCommandTiming timing : TeleporterCommandTiming.values()) {
                    result.add(new PickerEntry(timing.id(), tr(timing.translationKey())));
                }
            }
            case SOUND -> {
                result.add(new PickerEntry("", tr("lorvifen.teleporter_editor.sound.none")));
                List<String> sounds = new ArrayList<>();
                for (String id : soundIds()) {
                    int separator = id.indexOf(':');
                    // An id without a namespace counts as minecraft for the filter. Example:
                    // mymod:step gives mymod, and step alone gives minecraft.
                    String namespace = separator > 0 ? id.substring(0, separator) : "minecraft";
                    if (!pickerNamespaces.isEmpty() && !pickerNamespaces.contains(namespace)) continue;
                    sounds.add(id);
                }
                sounds.sort(String.CASE_INSENSITIVE_ORDER);
                sounds.forEach(id -> result.add(new PickerEntry(id, id)));
            }
            case IMPORT_COORDINATE -> {
                if (pendingCoordinateImport != null) {
                    for (JsonElement element : pendingCoordinateImport.destinations()) {
                        if (element == null || !element.isJsonObject()) continue;
                        JsonObject destination = element.getAsJsonObject();
                        result.add(new PickerEntry(TeleporterDocument.string(destination, "id", ""), TeleporterDocument.string(destination, "name", "Destination")));
                    }
                }
            }
            default -> {
            }
        }
        if (needle.isBlank()) return result;
        return result.stream().filter(entry -> entry.label().toLowerCase(Locale.ROOT).contains(needle)).toList();
    }

    /**
     * inherit is offered only for a destination, which can fall back to the set-wide mode.
     */
    private void addLockEntries(List<PickerEntry> entries, boolean includeInherit) {
        if (includeInherit) entries.add(new PickerEntry("inherit", tr("lorvifen.teleporter_editor.lock.inherit")));
        entries.add(new PickerEntry("visible", tr("lorvifen.teleporter_editor.lock.visible")));
        entries.add(new PickerEntry("dimmed", tr("lorvifen.teleporter_editor.lock.dimmed")));
        entries.add(new PickerEntry("hidden", tr("lorvifen.teleporter_editor.lock.hidden")));
        entries.add(new PickerEntry("unknown", tr("lorvifen.teleporter_editor.lock.unknown")));
        entries.add(new PickerEntry("custom", tr("lorvifen.teleporter_editor.lock.custom")));
    }

    private String pickerTitle() {
        return tr(switch (this.pickerMode) {
            case NONE -> "screen.lorvifen.teleporter_editor.title";
            case GUI -> "lorvifen.teleporter_editor.picker.gui";
            case GLOBAL_LOCK, DESTINATION_LOCK -> "lorvifen.teleporter_editor.picker.lock";
            case DESTINATION_CATEGORY -> "lorvifen.teleporter_editor.picker.category";
            case COMMAND_TIMING -> "lorvifen.teleporter_editor.command.section";
            case SOUND -> "lorvifen.teleporter_editor.picker.sound";
            case IMPORT_COORDINATE -> "lorvifen.teleporter_editor.picker.coordinate_source";
        });
    }

    /**
     * Multi-select dropdown of sound namespaces. The blank option clears the filter and shows as
     * checked while the filter is empty; any other option toggles its namespace.
     */
    private void openSoundFilter(Button anchor) {
        List<EditorInlineDropdown.Option> options = new ArrayList<>();
        options.add(new EditorInlineDropdown.Option("", tr("lorvifen.teleporter_editor.sound.filter_all")));
        soundIds().stream()
            .map(id -> id.substring(0, id.indexOf(':')))
            .distinct()
            .sorted()
            .forEach(id -> options.add(new EditorInlineDropdown.Option(id, id)));
        EditorDropdownLayer.openChecks(this, this.font, anchor, options,
            id -> id.isEmpty() ? this.pickerNamespaces.isEmpty() : this.pickerNamespaces.contains(id),
            editorWidth(), editorHeight(), renderScale(), id -> {
                if (id.isEmpty()) {
                    this.pickerNamespaces.clear();
                } else if (!this.pickerNamespaces.add(id)) {
                    this.pickerNamespaces.remove(id);
                }
                this.pickerScroll = 0;
                init();
            });
    }

    /**
     * Registry sound events plus the sounds the sound manager knows, in insertion order, cached
     * after the first call. If the sound manager part fails, the registry ids are kept.
     */
    private Set<String> soundIds() {
        if (this.cachedSoundIds != null) {
            return this.cachedSoundIds;
        }
        Set<String> ids = new LinkedHashSet<>();
        BuiltInRegistries.SOUND_EVENT.keySet()
            .stream()
            .filter(Objects::nonNull)
            .map(Identifier::toString)
            .forEach(ids::add);
        try {
            Minecraft minecraft = Minecraft.getInstance();
            SoundManager manager = minecraft == null ? null : minecraft.getSoundManager();
            if (manager != null) {
                for (Identifier id : manager.getAvailableSounds()) {
                    if (id != null) {
                        ids.add(id.toString());
                    }
                }
            }
        } catch (RuntimeException ignored) {
            // Fall back to the registry ids only.
        }
        this.cachedSoundIds = Collections.unmodifiableSet(ids);
        return this.cachedSoundIds;
    }

    private void previewPickerSound() {
        previewSound(new TeleporterSound(this.pickerSelection, this.pickerSoundVolume, this.pickerSoundPitch));
    }

    private void previewStoredSound(SoundSlot slot) {
        previewSound(TeleporterSound.from(
            TeleporterDocument.object(this.draft.root(), "transition"), slot.jsonKey()));
    }

    /**
     * One preview at a time: earlier previews stop first. A blank id plays nothing.
     */
    private void previewSound(TeleporterSound sound) {
        stopSoundPreview();
        if (sound == null || sound.id().isBlank()) {
            return;
        }
        try {
            SoundInstance instance = TeleporterSoundPlayback.play(
                sound.id(),
                sound.volume(),
                sound.pitch());
            if (instance != null) {
                this.activeSoundPreviews.add(instance);
            }
        } catch (RuntimeException ignored) {
            // Preview failures are ignored.
        }
    }

    /**
     * Stops every tracked preview, ignoring failures, then forgets them all.
     */
    private void stopSoundPreview() {
        Minecraft minecraft = Minecraft.getInstance();
        SoundManager manager = minecraft == null ? null : minecraft.getSoundManager();
        if (manager != null) {
            for (SoundInstance instance : new ArrayList<>(this.activeSoundPreviews)) {
                try {
                    manager.stop(instance);
                } catch (LinkageError | RuntimeException ignored) {
                    // Failures while stopping a preview are ignored.
                }
            }
        }
        this.activeSoundPreviews.clear();
    }

    /**
     * Item mode with an id names the item; otherwise an image names the file part after the last
     * slash or backslash; otherwise none. Example: textures/gui/tp.png shows tp.png.
     */
    private String mediaSummary(TeleporterMedia media) {
        if (media != null && "item".equals(media.mode()) && !media.itemId().isBlank()) {
            return tr("lorvifen.teleporter_editor.media.item", media.itemId());
        }
        if (media != null && !media.image().isBlank()) {
            String path = media.image();
            int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
            return tr("lorvifen.teleporter_editor.media.image", slash >= 0 ? path.substring(slash + 1) : path);
        }
        return tr("lorvifen.teleporter_editor.media.none");
    }

    /**
     * Indices of this group's checked conditions, used to carry checks across a re-parse.
     */
    private List<Integer> checkedConditionIndices(JsonObject group) {
        List<Integer> indices = new ArrayList<>();
        JsonArray values = TeleporterDocument.array(group, "conditions");
        for (int i = 0; i < values.size(); i++) {
            if (this.checkedConditions.contains(values.get(i))) {
                indices.add(i);
            }
        }
        return indices;
    }

    /**
     * Checks the conditions at the given indices; indices past the end are ignored.
     */
    private void restoreConditionChecks(JsonObject group, List<Integer> indices) {
        JsonArray values = TeleporterDocument.array(group, "conditions");
        for (int index : indices) {
            if (index < values.size()) {
                this.checkedConditions.add(values.get(index));
            }
        }
    }

    private JsonArray conditionValues(ConditionScope scope) {
        return TeleporterDocument.array(conditionGroup(scope), "conditions");
    }

    /**
     * Remembers the selected element, removes checked ones backwards, and selects the same element
     * again by identity if it survived. Otherwise the old index is clamped to the new size.
     */
    private void removeCheckedConditions(ConditionScope scope) {
        syncFields();
        JsonArray values = conditionValues(scope);
        JsonElement selected = values.isEmpty()
            ? null
            : values.get(Math.min(conditionIndex(scope), values.size() - 1));
        for (int i = values.size() - 1; i >= 0; i--) {
            if (this.checkedConditions.remove(values.get(i))) {
                values.remove(i);
            }
        }
        int next = Math.min(conditionIndex(scope), Math.max(0, values.size() - 1));
        for (int i = 0; i < values.size(); i++) {
            if (values.get(i) == selected) {
                next = i;
            }
        }
        setConditionIndex(scope, next);
        this.dirty = true;
        init();
    }

    /**
     * A divider 8 right of the list, reaching 24 above it to cover the list header.
     */
    private void drawConditionBoundary(GuiGraphicsExtractor graphics, ListViewport viewport, String owner) {
        if (viewport == null) {
            return;
        }
        boolean clip = this.fullForms.clip(graphics, owner);
        try {
            DrmUiSkinRenderer.drawClientVerticalDivider(
                graphics,
                viewport.x() + viewport.width() + 8,
                viewport.y() - 24,
                viewport.height() + 24,
                0xFF556172);
        } finally {
            this.fullForms.unclip(graphics, clip);
        }
    }

    /**
     * Builds, once per modal, a second screen holding a copy of the draft and the view state, so
     * the editor behind the modal draws as it was while this screen's widgets belong to the modal.
     * Identity-based checks are moved by index onto the copy's elements. The copy is dropped when
     * no modal is open.
     */
    private void prepareModalBackground() {
        boolean modal = this.flyoutMode != FlyoutMode.NONE
            || this.pickerMode != PickerMode.NONE
            || this.saveAsOpen
            || this.closeConfirmOpen;
        if (!modal) {
            this.modalBackground = null;
            return;
        }
        if (this.modalBackground != null) {
            return;
        }
        // With create_new and initialized set, the copy issues no list request and loads nothing.
        TeleporterEditorScreen background = new TeleporterEditorScreen(
            this.entityId, this.editorDocument, "create_new");
        background.initialized = true;
        background.draft = this.draft.copy();
        background.loaded = this.loaded;
        background.dirty = this.dirty;
        background.currentPath = this.currentPath;
        background.status = this.status;
        background.activeSection = this.activeSection;
        background.destinationDetailTab = this.destinationDetailTab;
        background.selectedCategory = this.selectedCategory;
        background.selectedDestination = this.selectedDestination;
        background.categorySearch = this.categorySearch;
        background.destinationSearch = this.destinationSearch;
        background.categoryScroll = this.categoryScroll;
        background.destinationScroll = this.destinationScroll;
        background.interactionConditionIndex = this.interactionConditionIndex;
        background.destinationConditionIndex = this.destinationConditionIndex;
        background.interactionConditionScroll = this.interactionConditionScroll;
        background.destinationConditionScroll = this.destinationConditionScroll;
        background.selectedCommandIndex = this.selectedCommandIndex;
        background.commandScroll = this.commandScroll;
        background.checkedDestinations.addAll(this.checkedDestinations);
        background.checkedCategories.addAll(this.checkedCategories);
        background.fullForms.copyScrollFrom(this.fullForms);
        for (ConditionScope scope : ConditionScope.values()) {
            background.restoreConditionChecks(
                background.conditionGroup(scope),
                checkedConditionIndices(conditionGroup(scope)));
        }
        // Command checks are copied only for the selected destination, since only its commands are
        // drawn.
        JsonObject current = selectedDestination();
        JsonObject copy = background.selectedDestination();
        if (current != null && copy != null) {
            JsonArray before = TeleporterDocument.commands(current);
            JsonArray after = TeleporterDocument.commands(copy);
            for (int i = 0; i < Math.min(before.size(), after.size()); i++) {
                if (this.checkedCommands.contains(before.get(i))) {
                    background.checkedCommands.add(after.get(i));
                }
            }
        }
        background.init(this.minecraft, this.width, this.height);
        this.modalBackground = background;
    }

    /**
     * For the destination scope with nothing selected, returns a new default group that is not
     * part of the draft.
     */
    private JsonObject conditionGroup(ConditionScope scope) {
        if (scope == ConditionScope.INTERACTION) {
            return TeleporterDocument.object(this.draft.root(), "interactionConditions");
        }
        JsonObject destination = selectedDestination();
        return destination == null
            ? DialogueConditionGroup.defaults()
            : TeleporterDocument.object(destination, "accessConditions");
    }

    /**
     * Stores a normalized copy of the group, but moves each condition's content into the live
     * object at the same index and puts that object into the new array. Identity-based checks
     * therefore keep pointing at elements that stay in the draft.
     */
    private void replaceConditionGroup(ConditionScope scope, JsonObject group) {
        JsonObject normalized = DialogueConditionGroup.normalizeCopy(group);
        JsonArray previous = conditionValues(scope);
        JsonArray next = normalized.getAsJsonArray("conditions");
        for (int i = 0; i < Math.min(previous.size(), next.size()); i++) {
            if (previous.get(i).isJsonObject() && next.get(i).isJsonObject()) {
                JsonObject live = previous.get(i).getAsJsonObject();
                JsonObject value = next.get(i).getAsJsonObject();
                live.entrySet().clear();
                for (Map.Entry<String, JsonElement> entry : value.entrySet()) {
                    live.add(entry.getKey(), entry.getValue());
                }
                next.set(i, live);
            }
        }
        if (scope == ConditionScope.INTERACTION) {
            this.draft.root().add("interactionConditions", normalized);
            return;
        }
        JsonObject destination = selectedDestination();
        if (destination != null) {
            destination.add("accessConditions", normalized);
        }
    }

    private int conditionIndex(ConditionScope scope) {
        return scope == ConditionScope.INTERACTION
            ? this.interactionConditionIndex : this.destinationConditionIndex;
    }

    /**
     * Negative indexes are stored as zero.
     */
    private void setConditionIndex(ConditionScope scope, int index) {
        if (scope == ConditionScope.INTERACTION) {
            this.interactionConditionIndex = Math.max(0, index);
        } else {
            this.destinationConditionIndex = Math.max(0, index);
        }
    }

    private int conditionScroll(ConditionScope scope) {
        return scope == ConditionScope.INTERACTION
            ? this.interactionConditionScroll : this.destinationConditionScroll;
    }

    /**
     * Negative offsets are stored as zero.
     */
    private void setConditionScroll(ConditionScope scope, int value) {
        if (scope == ConditionScope.INTERACTION) {
            this.interactionConditionScroll = Math.max(0, value);
        } else {
            this.destinationConditionScroll = Math.max(0, value);
        }
    }

    private void setConditionViewport(ConditionScope scope, ListViewport viewport) {
        if (scope == ConditionScope.INTERACTION) {
            this.interactionConditionViewport = viewport;
        } else {
            this.destinationConditionViewport = viewport;
        }
    }

    /**
     * Applies an edit to a model of the live group with the stored selection, keeps the model's
     * selection, writes the result through replaceConditionGroup, marks the draft dirty and
     * rebuilds.
     */
    private void mutateConditionGroup(
        ConditionScope scope, Consumer<DialogueConditionGroupEditorModel> mutation) {
        syncFields();
        DialogueConditionGroupEditorModel model =
            new DialogueConditionGroupEditorModel(conditionGroup(scope));
        model.select(conditionIndex(scope));
        mutation.accept(model);
        setConditionIndex(scope, model.selectedIndex());
        replaceConditionGroup(scope, model.result());
        this.dirty = true;
        init();
    }

    /**
     * Selection only: the draft is not changed or marked dirty.
     */
    private void selectCondition(ConditionScope scope, int index) {
        DialogueConditionGroupEditorModel model =
            new DialogueConditionGroupEditorModel(conditionGroup(scope));
        model.select(index);
        setConditionIndex(scope, model.selectedIndex());
        init();
    }

    private void cycleConditionType(ConditionScope scope) {
        mutateConditionGroup(scope, model -> {
            JsonObject condition = model.selected();
            if (condition == null) {
                return;
            }
            String[] values = DialogueConditionPanel.typeValues(true);
            if (values.length == 0) {
                values = new String[] {"tag", "item", "faction_score", "advancement"};
            }
            String current = DialogueConditionPanel.normalizeType(
                DialogueDocument.string(condition, "type", "tag"));
            int index = 0;
            for (int i = 0; i < values.length; i++) {
                if (current.equals(values[i])) {
                    index = i;
                    break;
                }
            }
            model.setSelectedType(values[(index + 1) % values.length]);
        });
    }

    private void cycleConditionOperator(ConditionScope scope) {
        mutateConditionGroup(scope, model -> {
            JsonObject condition = model.selected();
            if (condition == null) {
                return;
            }
            String[] values = DialogueConditionPanel.opsFor(condition);
            if (values.length == 0) {
                return;
            }
            String current = DialogueDocument.string(condition, "op", values[0]);
            int index = 0;
            for (int i = 0; i < values.length; i++) {
                if (current.equals(values[i])) {
                    index = i;
                    break;
                }
            }
            model.setSelectedOperator(values[(index + 1) % values.length]);
        });
    }

    /**
     * Called from box responders on every keystroke, so it writes through without init(); a
     * rebuild would replace the box being typed in. For the ftb and ftb_task types the key is also
     * stored as quest.
     */
    private void updateConditionField(ConditionScope scope, String key, String value) {
        DialogueConditionGroupEditorModel model =
            new DialogueConditionGroupEditorModel(conditionGroup(scope));
        model.select(conditionIndex(scope));
        JsonObject condition = model.selected();
        if (condition == null) {
            return;
        }
        condition.addProperty(key, value == null ? "" : value);
        String type = DialogueConditionPanel.normalizeType(
            DialogueDocument.string(condition, "type", ""));
        if ("key".equals(key) && ("ftb".equals(type) || "ftb_task".equals(type))) {
            condition.addProperty("quest", value == null ? "" : value);
        }
        replaceConditionGroup(scope, model.result());
        this.dirty = true;
    }

    private void cycleConditionValue(
        ConditionScope scope, String key, String[] values, String fallback) {
        DialogueConditionGroupEditorModel model =
            new DialogueConditionGroupEditorModel(conditionGroup(scope));
        model.select(conditionIndex(scope));
        JsonObject condition = model.selected();
        if (condition == null || values == null || values.length == 0) {
            return;
        }
        String current = DialogueDocument.string(condition, key, fallback);
        int index = -1;
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(current)) {
                index = i;
                break;
            }
        }
        condition.addProperty(key, values[(index + 1 + values.length) % values.length]);
        replaceConditionGroup(scope, model.result());
        this.dirty = true;
        init();
    }

    /**
     * First non-blank of key, tag, item, faction, advancement and quest, so conditions that keep
     * their key under a type-specific name still show it.
     */
    private String conditionKey(JsonObject condition) {
        for (String key : List.of("key", "tag", "item", "faction", "advancement", "quest")) {
            String value = DialogueDocument.string(condition, key, "");
            if (!value.isBlank()) {
                return value;
            }
        }
        return "";
    }

    /**
     * Falls back to amount, then to 0, when value is blank.
     */
    private String conditionValue(JsonObject condition) {
        String value = DialogueDocument.string(condition, "value", "");
        return value.isBlank() ? DialogueDocument.string(condition, "amount", "0") : value;
    }

    private String conditionKeyLabel(String type) {
        return tr(switch (DialogueConditionPanel.normalizeType(type)) {
            case "tag" -> "lorvifen.teleporter_editor.conditions.key.tag";
            case "item" -> "lorvifen.teleporter_editor.conditions.key.item";
            case "faction_score" -> "lorvifen.teleporter_editor.conditions.key.faction";
            case "advancement" -> "lorvifen.teleporter_editor.conditions.key.advancement";
            case "ftb", "ftb_task" -> "lorvifen.teleporter_editor.conditions.key.quest";
            default -> "lorvifen.teleporter_editor.conditions.key.generic";
        });
    }

    /**
     * Ids in draft order; entries without an id add one blank id.
     */
    private Set<String> categoryIds() {
        Set<String> ids = new LinkedHashSet<>();
        for (JsonElement element : this.draft.categories()) {
            if (element != null && element.isJsonObject()) {
                ids.add(TeleporterDocument.string(element.getAsJsonObject(), "id", ""));
            }
        }
        return ids;
    }

    private Set<String> destinationIds() {
        Set<String> ids = new LinkedHashSet<>();
        for (JsonElement element : this.draft.destinations()) {
            if (element != null && element.isJsonObject()) {
                ids.add(TeleporterDocument.string(element.getAsJsonObject(), "id", ""));
            }
        }
        return ids;
    }

    /**
     * A blank id means uncategorized; an id that is not found is shown as itself.
     */
    private String categoryName(String id) {
        if (id == null || id.isBlank()) {
            return tr("lorvifen.teleporter_editor.category_uncategorized");
        }
        for (JsonElement element : this.draft.categories()) {
            if (element != null && element.isJsonObject()) {
                JsonObject category = element.getAsJsonObject();
                if (id.equals(TeleporterDocument.string(category, "id", ""))) {
                    return TeleporterDocument.string(category, "name", id);
                }
            }
        }
        return id;
    }

    /**
     * inherit when the destination has no lockedPresentation object.
     */
    private String destinationLockedMode(JsonObject destination) {
        JsonElement value = destination == null ? null : destination.get("lockedPresentation");
        if (value == null || !value.isJsonObject()) {
            return "inherit";
        }
        return TeleporterDocument.string(value.getAsJsonObject(), "mode", "inherit");
    }

    private String value(String key) {
        EditBox box = this.fields.get(key);
        return box == null ? "" : getBoxValue(box);
    }

    /**
     * Scale from EditorViewport that fits the 960 by 512 minimum surface into the window at the
     * current GUI scale.
     */
    private double renderScale() {
        Minecraft minecraft = Minecraft.getInstance();
        double guiScale = minecraft == null ? 1.0 : minecraft.getWindow().getGuiScale();
        return EditorViewport.scale(this.width, this.height, TELEPORTER_MIN_WIDTH, TELEPORTER_MIN_HEIGHT, guiScale);
    }

    private double toEditorMouse(double value) {
        return value / renderScale();
    }

    private int editorWidth() {
        return EditorViewport.width(this.width, renderScale(), TELEPORTER_MIN_WIDTH);
    }

    private int editorHeight() {
        return EditorViewport.height(height, renderScale(), TELEPORTER_MIN_HEIGHT);
    }

    private void drawPanel(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        DrmUiSkinRenderer.drawClientPanel(graphics, x, y, width, height, -1256250840, -12959926);
    }

    // Builds a random identifier with the given prefix that is not yet in the existing set.
    private static String internalId(String prefix, Set<String> existing) {
        // Example: prefix destination gives the cleaned prefix, an underscore and the first 12 hex
        // digits of a random UUID; it is redrawn while it collides.
        Set<String> safe = existing == null ? Set.of() : existing;
        String candidate;
        do {
            candidate = TeleporterDocument.identifier(prefix, "entry") + "_"
                    + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        } while (safe.contains(candidate));
        return candidate;
    }

    /**
     * Values are trimmed, and null is stored as an empty string.
     */
    private static void setString(JsonObject target, String key, String value) {
        if (target == null) return;
        target.addProperty(key, value == null ? "" : value.trim());
    }

    private static int parseInt(String value, int fallback) {
        try {
            return Integer.parseInt(value == null ? "" : value.trim());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * NaN and infinities count as unparsable and give the fallback.
     */
    private static double parseDouble(String value, double fallback) {
        try {
            double parsed = Double.parseDouble(value == null ? "" : value.trim());
            return Double.isFinite(parsed) ? parsed : fallback;
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Parses as a double with parseDouble's fallbacks, then narrows to float.
     */
    private static float parseFloat(String value, float fallback) {
        double parsed = parseDouble(value, fallback);
        return Double.isFinite(parsed) ? (float) parsed : fallback;
    }

    /**
     * Whole numbers print without a decimal part: 64.0 gives 64, while 0.5 stays 0.5.
     */
    private static String numberText(double value) {
        if (value == Math.rint(value)) {
            return Long.toString(Math.round(value));
        }
        return Double.toString(value);
    }

    /**
     * Drops a .json suffix in any case.
     */
    private static String stripJson(String text) {
        String value = text == null ? "" : text.trim();
        return value.toLowerCase(Locale.ROOT).endsWith(".json") ? value.substring(0, value.length() - 5) : value;
    }

    // A pending value of -2 accepts any response.
    private static boolean requestMatches(long pending, long response) {
        return pending == REQUEST_PENDING || pending == response;
    }

    private static String safeMessage(String value) {
        return value == null || value.isBlank() ? "unknown" : value;
    }

    /**
     * Half-open on the right and bottom edges; empty rectangles never contain a point.
     */
    private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
        return width > 0 && height > 0 && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    /**
     * When min is above max, min wins.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static String tr(String key, Object... args) {
        return I18n.get(key, args);
    }

    private String sectionTitle() {
        return tr(
                switch (activeSection) {
                    case CATEGORIES -> "lorvifen.teleporter_editor.nav.categories";
                    case INTERACTION ->
                            "lorvifen.teleporter_editor.nav.interaction";
                    case DESTINATIONS ->
                            "lorvifen.teleporter_editor.nav.destinations";
                    case PRESENTATION ->
                            "lorvifen.teleporter_editor.nav.presentation";
                });
    }

    private static void setBoxBordered(EditBox box, boolean bordered) {
        box.setBordered(bordered);
    }

    private static void setBoxMaxLength(EditBox box, int length) {
        box.setMaxLength(length);
    }

    private static void setBoxValue(EditBox box, String value) {
        box.setValue(value == null ? "" : value);
    }

    private static String getBoxValue(EditBox box) {
        return box == null ? "" : box.getValue();
    }

    private static void setBoxResponder(EditBox box, Consumer<String> responder) {
        box.setResponder(responder);
    }

    private static void setBoxHint(EditBox box, Component hint) {
        box.setHint(hint);
    }

    /**
     * Tab order: single-line boxes in creation order, then multiline boxes.
     */
    private List<GuiEventListener> inputWidgets() {
        List<GuiEventListener> inputs = new ArrayList<>();
        inputs.addAll(fields.values());
        inputs.addAll(multilineFields.values());
        return inputs;
    }

    private GuiEventListener focusedWidget() {
        return getFocused();
    }

    private boolean isFocusedWidget(GuiEventListener widget) {
        return focusedWidget() == widget;
    }

    private static boolean invokeMouseClicked(GuiEventListener widget, double mouseX, double mouseY, int button) {
        return widget != null && DrmInput.mouseClicked(widget, mouseX, mouseY, button);
    }

    private static boolean invokeMouseDragged(
            GuiEventListener widget, double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        return widget != null && DrmInput.mouseDragged(widget, mouseX, mouseY, button, deltaX, deltaY);
    }

    private static boolean invokeMouseReleased(GuiEventListener widget, double mouseX, double mouseY, int button) {
        return widget != null && DrmInput.mouseReleased(widget, mouseX, mouseY, button);
    }

    private static boolean invokeKeyPressed(GuiEventListener widget, int keyCode, int scanCode, int modifiers) {
        return widget != null && DrmInput.keyPressed(widget, keyCode, scanCode, modifiers);
    }

    private static boolean invokeCharTyped(GuiEventListener widget, char codePoint, int modifiers) {
        return widget != null && DrmInput.charTyped(widget, codePoint, modifiers);
    }

    /**
     * Focuses the widget and scrolls the main flow so it is visible.
     */
    private void invokeFocus(GuiEventListener field) {
        EditorFocusTraversal.focusWidget(this, children(), field);
        fullForms.reveal(field);
    }

    /**
     * Turns the picker into an inline dropdown. The options are built while the mode is still set,
     * then pickerMode is cleared so no modal draws; the callback restores it just before
     * applyPickerSelection needs it. A throwaway anchor at the stored anchor position places the
     * dropdown.
     */
    private void openPickerDropdown() {
        PickerMode mode = pickerMode;
        List<EditorInlineDropdown.Option> options = pickerEntries().stream()
                .map(entry -> new EditorInlineDropdown.Option(entry.value(), entry.label()))
                .toList();
        String current = pickerSelection;
        pickerMode = PickerMode.NONE;
        Button anchor = new EditorOwnerFormFlow.Control(
                pickerAnchorX, pickerAnchorY, pickerAnchorWidth, 20, ignored -> {});
        EditorDropdownLayer.open(
                this,
                font,
                anchor,
                options,
                current,
                editorWidth(),
                editorHeight(),
                renderScale(),
                id -> {
                    pickerMode = mode;
                    pickerSelection = id;
                    applyPickerSelection();
                });
    }

    /**
     * scope and valueType options show translated labels, other keys their raw values. The choice
     * goes through mutateConditionGroup: op uses the model's operator setter, and anything else is
     * written as a plain property.
     */
    private void openConditionValueDropdown(
            Button anchor,
            ConditionScope scope,
            String key,
            String[] options,
            String fallback) {
        syncFields();
        DialogueConditionGroupEditorModel groups =
                new DialogueConditionGroupEditorModel(conditionGroup(scope));
        groups.select(conditionIndex(scope));
        String current = DialogueDocument.string(groups.selected(), key, fallback);
        List<EditorInlineDropdown.Option> entries = Arrays.stream(options)
                .map(
                        option ->
                                new EditorInlineDropdown.Option(
                                        option,
                                        "scope".equals(key)
                                                ? tr("screen.lorvifen.condition.scope." + option)
                                                : "valueType".equals(key)
                                                ? tr(
                                                "screen.lorvifen.condition.value_type."
                                                        + option)
                                                : option))
                .toList();
        EditorDropdownLayer.open(
                this,
                font,
                anchor,
                entries,
                current,
                editorWidth(),
                editorHeight(),
                renderScale(),
                id ->
                        mutateConditionGroup(
                                scope,
                                model -> {
                                    if ("op".equals(key)) {
                                        model.setSelectedOperator(id);
                                    } else {
                                        model.selected().addProperty(key, id);
                                    }
                                }));
    }

    /**
     * Closes any dropdown owned by this screen when it leaves.
     */
    @Override
    public void removed() {
        EditorDropdownLayer.close(this);
        super.removed();
    }

    /**
     * Clickable row; index is its position in the list being drawn. clipTop and clipBottom bound
     * where clicks count, so a row partly scrolled out responds only in its visible part. The
     * short constructor leaves clicks unbounded.
     */
    private static final class HitRow {
        int x, y, width, height, index;
        int clipTop;
        int clipBottom;

        private HitRow(int x, int y, int width, int height, int index) {
            this(x, y, width, height, index, Integer.MIN_VALUE, Integer.MAX_VALUE);
        }

        private HitRow(int x, int y, int width, int height, int index,
                       int clipTop, int clipBottom) {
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
            return my >= clipTop && my < clipBottom
                    && inside(mx, my, x, y, width, height);
        }
    }

    /**
     * Like HitRow, plus the condition scope and whether this row is the selected condition.
     */
    private static final class ConditionHitRow {
        int x, y, width, height, index;
        ConditionScope scope;
        boolean active;
        int clipTop;
        int clipBottom;

        private ConditionHitRow(int x, int y, int width, int height, ConditionScope scope, int index, boolean active) {
            this(x, y, width, height, scope, index, active,
                    Integer.MIN_VALUE, Integer.MAX_VALUE);
        }

        private ConditionHitRow(int x, int y, int width, int height,
                                ConditionScope scope, int index, boolean active,
                                int clipTop, int clipBottom) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.scope = scope;
            this.index = index;
            this.active = active;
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

        ConditionScope scope() {
            return scope;
        }

        int index() {
            return index;
        }

        boolean active() {
            return active;
        }

        int clipTop() {
            return clipTop;
        }

        int clipBottom() {
            return clipBottom;
        }

        boolean contains(double mx, double my) {
            return my >= clipTop && my < clipBottom
                    && inside(mx, my, x, y, width, height);
        }
    }

    /**
     * A list area. Before populateCompleteRows, total and visible count rows; afterwards
     * completeRows sets them to the total pixel height and the viewport height, so scroll is in
     * pixels.
     */
    private record ListViewport(
            int x, int y, int width, int height, int total, int visible, int rowHeight
    ) {
        /**
         * Negative totals are stored as zero.
         */
        ListViewport withTotal(int newTotal) {
            return new ListViewport(x, y, width, height, Math.max(0, newTotal), visible, rowHeight);
        }

        boolean contains(double mx, double my) {
            return inside(mx, my, x, y, width, height);
        }

        /**
         * Zero when everything fits; visible counts as at least 1.
         */
        int maxScroll() {
            return Math.max(0, total - Math.max(1, visible));
        }

        /**
         * The thumb size follows the visible share, at least 18, and its position follows scroll
         * over maxScroll along the free travel. Example: height 204 (a 200 track), total 600 and
         * visible 200 give a 66 thumb and 134 travel; scroll 200 of 400 puts the thumb 67 down.
         */
        ListScrollbar scrollbar(int scroll) {
            int barX = x + width - 5;
            int barY = y + 2;
            int barWidth = 4;
            int barHeight = Math.max(1, height - 4);
            int max = maxScroll();
            if (max <= 0) {
                return new ListScrollbar(barX, barY, barWidth, barHeight, barY, barHeight, false);
            }
            int thumbHeight = Math.max(18, barHeight * Math.max(1, visible) / Math.max(1, total));
            int travel = Math.max(1, barHeight - thumbHeight);
            int clamped = clamp(scroll, 0, max);
            return new ListScrollbar(barX, barY, barWidth, barHeight,
                    barY + travel * clamped / max, thumbHeight, true);
        }

        /**
         * Inverse of scrollbar: the pointer minus the grab offset gives a thumb position, scaled
         * back to a scroll value. Example with the numbers above: the pointer 100 below the track
         * top with offset 33 gives thumb 67 and scroll round(67 * 400 / 134) = 200.
         */
        int scrollFromMouse(double mouseY, int grabOffset) {
            ListScrollbar bar = scrollbar(0);
            int max = maxScroll();
            if (!bar.visible() || max <= 0) return 0;
            int travel = Math.max(1, bar.height - bar.thumbHeight);
            int desiredThumbY = clamp((int) Math.round(mouseY)
                    - bar.y - clamp(grabOffset, 0, bar.thumbHeight), 0, travel);
            return clamp(Math.round((float) (desiredThumbY * max) / travel),
                    0, max);
        }
    }

    /**
     * Takes the dragged row's rectangle from the current hit rows, so the ghost card keeps the
     * pointer at the same spot within it.
     */
    private void captureListDragGeometry(double mouseX, double mouseY,
                                         int index) {
        int sourceX = 0;
        int sourceY = 0;
        int sourceWidth = 0;
        int sourceHeight = 0;
        if (dragTarget == DragTarget.CATEGORY || dragTarget == DragTarget.DESTINATION) {
            List<HitRow> source = dragTarget == DragTarget.CATEGORY
                    ? categoryRows : destinationRows;
            for (HitRow row : source) {
                if (row.index() == index) {
                    sourceX = row.x();
                    sourceY = row.y();
                    sourceWidth = row.width();
                    sourceHeight = row.height();
                    break;
                }
            }
        } else {
            ConditionScope scope = dragTarget == DragTarget.INTERACTION_CONDITION
                    ? ConditionScope.INTERACTION : ConditionScope.DESTINATION;
            for (ConditionHitRow row : conditionRows) {
                if (row.scope() == scope && row.index() == index) {
                    sourceX = row.x();
                    sourceY = row.y();
                    sourceWidth = row.width();
                    sourceHeight = row.height();
                    break;
                }
            }
        }
        // Without a matching row, a row-sized box at the viewport origin is used instead, or 140
        // by 24 without a viewport.
        ListViewport viewport = viewportForDrag(dragTarget);
        // Without a matching row, fall back to a row-sized box at the viewport origin.
        if (sourceWidth <= 0 || sourceHeight <= 0) {
            sourceX = viewport == null ? 0 : viewport.x();
            sourceY = viewport == null ? 0 : viewport.y();
            sourceWidth = viewport == null ? 140 : Math.max(40, viewport.width - 8);
            sourceHeight = viewport == null ? 24 : Math.max(20, viewport.rowHeight - 4);
        }
        dragGrabOffsetX = mouseX - sourceX;
        dragGrabOffsetY = mouseY - sourceY;
        dragSourceWidth = sourceWidth;
        dragSourceHeight = sourceHeight;
    }

    /**
     * An action button drawn in the CHOICE role, never as selected.
     */
    private Button addChoice(int x, int y, int width, String label,
                             Button.OnPress pressed) {
        Button button = addButton(x, y, width, label, pressed);
        formStyles.put(styledButtons.get(styledButtons.size() - 1),
                new EditorFormStyle.State(EditorFormStyle.Role.CHOICE, false));
        return button;
    }

    private Button addPage(int x, int y, int width, String label,
                           boolean selected, Button.OnPress pressed) {
        Button button = addButton(x, y, width, label, pressed);
        formStyles.put(styledButtons.get(styledButtons.size() - 1),
                new EditorFormStyle.State(EditorFormStyle.Role.PAGE, selected));
        return button;
    }

    /**
     * An action button drawn as a SWITCH that shows the given on or off state.
     */
    private Button addToggle(int x, int y, int width, String label,
                             boolean enabled, Button.OnPress pressed) {
        Button button = addButton(x, y, width, label, pressed);
        formStyles.put(styledButtons.get(styledButtons.size() - 1),
                new EditorFormStyle.State(EditorFormStyle.Role.SWITCH, enabled));
        return button;
    }
}
