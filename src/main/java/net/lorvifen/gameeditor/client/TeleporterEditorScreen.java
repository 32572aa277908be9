package net.lorvifen.gameeditor.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.api.client.ServerJsonClientReceiver;
import net.lorvifen.gameeditor.dialogue.DialogueDocument;
import net.lorvifen.gameeditor.layout.LabelFlowLayout;
import net.lorvifen.gameeditor.teleporter.TeleporterDocument;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.resources.sounds.SoundInstance;

final class TeleporterEditorScreen extends LorvifenEditorScreen implements ServerJsonClientReceiver {

    private enum FlyoutMode {
        NONE,
        LOAD,
        IMPORT
    }

    private enum ImportMode {
        FULL,
        COORDINATES
    }

    private enum Section {
        CATEGORIES,
        INTERACTION,
        DESTINATIONS,
        PRESENTATION
    }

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
     * Each sound slot carries the JSON key string it is tied to.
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

    private enum DestinationDetailTab {
        INFO,
        CONDITIONS,
        COMMANDS
    }

    private enum DragTarget {
        NONE,
        CATEGORY,
        DESTINATION,
        INTERACTION_CONDITION,
        DESTINATION_CONDITION
    }

    /**
     * Bounds of the three editor columns (left, middle, right) with the shared vertical range top
     * to bottom.
     */
    private record EditorLayout(int top, int bottom, int leftX, int leftW, int middleX, int middleW, int rightX,
            int rightW) {
    }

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
         * The width defaults to Integer.MAX_VALUE, so a label made this way has effectively no
         * width bound.
         */
        private TextLabel(int x, int y, String text, int color) {
            this(x, y, text, color, Integer.MAX_VALUE);
        }
    }

    private record SectionSeparator(int x, int y, int width, String label) {
    }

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

    private static final class StyledButton {
        int x;
        int y;
        int width;
        int height;
        String label;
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

        private StyledButton(int x, int y, int width, int height, String label) {
            // Buttons made without an active flag start inactive.
            this(x, y, width, height, label, false);
        }
    }

    /**
     * Hit test for a modal area. contains shares the same inside check used by the rest of the
     * screen.
     */
    private record ModalRect(int x, int y, int width, int height) {
        boolean contains(double mouseX, double mouseY) {
            return TeleporterEditorScreen.inside(mouseX, mouseY, x, y, width, height);
        }
    }

    private final EditorFormStyle.Roles<StyledButton> formStyles =
            new EditorFormStyle.Roles<>();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /**
     * Sentinel kept apart from -1, which is the value loadRequest and saveRequest start with. The
     * two must never be equal.
     */
    private static final long REQUEST_PENDING = -2L;
    private static final int TELEPORTER_MIN_WIDTH = 960;
    private static final int TELEPORTER_MIN_HEIGHT = 512;
    private final int entityId;
    private final DialogueDocument editorDocument;
    private final EditorJsonPipeline jsonPipeline;
    /** How the editor was opened: create_new, use_default or load_existing. */
    private final String sourceMode;
    private final Map<String, EditBox> fields = new LinkedHashMap<>();
    private final Map<String, MultiLineEditBox> multilineFields = new LinkedHashMap<>();
    private final List<FieldStyle> fieldStyles = new ArrayList<>();
    private final List<MultilineFieldStyle> multilineFieldStyles = new ArrayList<>();
    private final List<TextLabel> labels = new ArrayList<>();
    private final List<SectionSeparator> separators = new ArrayList<>();
    private final List<StyledButton> styledButtons = new ArrayList<>();
    private final Map<String, LabelFlowLayout.Rows> fullRowMetrics = new HashMap<>();
    private final Map<String, Integer> fullRowOffsets = new HashMap<>();
    private final EditorOwnerFormFlow pickerForms = new EditorOwnerFormFlow();
    private final EditorOwnerTextFlow styleLabels = new EditorOwnerTextFlow();
    private boolean completeStyleReady;
    private final EditorOwnerFormFlow fullForms = new EditorOwnerFormFlow();
    /**
     * Keyed by button instance. StyledButton fields are mutable and it defines no equals of its
     * own.
     */
    private final Map<StyledButton, Button> nativeFormButtons = new IdentityHashMap<>();
    private final List<HitRow> categoryRows = new ArrayList<>();
    /**
     * Checked destinations and categories are tracked by id string, so duplicates of one id share
     * a single check state.
     */
    private final Set<String> checkedDestinations = new HashSet<>();
    private final Set<String> checkedCategories = new HashSet<>();
    /**
     * Commands are held by identity, not by equals. Gson's JsonElement compares by content, so two
     * commands with the same JSON would merge into one entry in a plain HashSet, and checking one
     * would check both.
     */
    private final Set<JsonElement> checkedCommands = Collections.newSetFromMap(new IdentityHashMap<>());
    private final List<HitRow> destinationRows = new ArrayList<>();
    private final List<HitRow> commandRows = new ArrayList<>();
    private final List<HitRow> fileRows = new ArrayList<>();
    private final List<HitRow> pickerRows = new ArrayList<>();
    private final List<ConditionHitRow> conditionRows = new ArrayList<>();
    private final List<String> setFiles = new ArrayList<>();
    private final List<String> guiFiles = new ArrayList<>();
    private final List<SoundInstance> activeSoundPreviews = new ArrayList<>();
    private TeleporterDocument draft = TeleporterDocument.defaults();
    private String currentPath = "";
    private String selectedCategory = "";
    private String categorySearch = "";
    private String selectedDestination = "";
    private String destinationSearch = "";
    private int categoryScroll;
    private int destinationScroll;
    private int interactionConditionIndex;
    private int destinationConditionIndex;
    private int interactionConditionScroll;
    private int destinationConditionScroll;
    private DestinationDetailTab destinationDetailTab = DestinationDetailTab.INFO;
    /**
     * -1 stands for no selected command. Valid indices start at 0.
     */
    private int selectedCommandIndex = -1;
    private int commandScroll;
    private boolean initialized;
    private boolean loaded = true;
    private boolean dirty = false;
    private boolean closeConfirmOpen = false;
    private boolean closeAfterSave = false;
    private FlyoutMode flyoutMode = FlyoutMode.NONE;
    private ImportMode importMode = ImportMode.FULL;
    private String fileSearch = "";
    private String selectedFile = "";
    private int fileScroll;
    private boolean saveAsOpen = false;
    private String saveAsName = "new_teleporter_set";
    private long loadRequest = -1L;
    private long saveRequest = -1L;
    private boolean importing;
    private String status = "";
    private String clipboardList = "category";
    private Section activeSection = Section.CATEGORIES;
    private PickerMode pickerMode = PickerMode.NONE;
    private String pickerSearch = "";
    private final Set<String> pickerNamespaces = new LinkedHashSet<>();
    /**
     * Identity set for the same reason as checkedCommands. Identical conditions must stay
     * separately checkable.
     */
    private final Set<JsonElement> checkedConditions = Collections.newSetFromMap(new IdentityHashMap<>());
    private TeleporterEditorScreen modalBackground;
    private String pickerSelection = "";
    private int pickerScroll = 0;
    private TeleporterDocument pendingCoordinateImport;
    private SoundSlot soundSlot = SoundSlot.DEPARTURE;
    private float pickerSoundVolume = 1.0F;
    private float pickerSoundPitch = 1.0F;
    private int pickerAnchorX;
    private int pickerAnchorY;
    private int pickerAnchorWidth;
    private ListViewport fileViewport;
    private ListViewport pickerViewport;
    private ListViewport categoryViewport;
    private ListViewport destinationViewport;
    private ListViewport interactionConditionViewport;
    private ListViewport destinationConditionViewport;
    private ListViewport commandViewport;
    private ScrollTarget scrollbarDragging = ScrollTarget.NONE;
    private int scrollbarGrabOffsetY;
    private DragTarget dragTarget = DragTarget.NONE;
    private String draggedEntryId = "";
    /**
     * -1 stands for no dragged condition.
     */
    private int draggedConditionIndex = -1;
    /**
     * -1 stands for no drop position yet.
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
    private boolean draggingDescriptionSelection;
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
    private int textStyleStart = -1;
    private int textStyleEnd = -1;
    private int textStyleR = 224;
    private int textStyleG = 224;
    private int textStyleB = 224;
    private boolean textStyleBold;
    private boolean textStyleItalic;
    private boolean textStyleUnderline;
    private boolean textStyleStrike;
    private boolean textStyleClearPending;
    private Set<String> cachedSoundIds;

    TeleporterEditorScreen(int entityId, DialogueDocument document, String sourceMode) {
        super(LorvifenGameEditorText.translatable("screen.lorvifen.teleporter_editor.title"));
        this.entityId = entityId;
        // A null document becomes an empty one, so later code never has to null-check
        // editorDocument.
        editorDocument = document == null ? DialogueDocument.empty() : document.copy();
        // A null mode becomes create_new. Otherwise the mode is trimmed and lower-cased with
        // Locale.ROOT, so " Use_Default " still matches "use_default" in init regardless of the
        // user's locale's case rules.
        this.sourceMode = sourceMode == null ? "create_new" : sourceMode.trim().toLowerCase(Locale.ROOT);
        jsonPipeline = EditorJsonPipeline.forEditor(entityId, this);
        ensureSelection();
    }

    /**
     * init runs again on every rebuild, so every widget list, hit-row list, style list and
     * viewport is cleared first. Without this, rows and buttons from the previous layout would
     * pile up and still take clicks.
     */
    protected void init() {
        prepareModalBackground();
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
            // Set before the requests below, so the list request and start-mode handling happen
            // only on the first init and not on later rebuilds.
            initialized = true;
            jsonPipeline.requestList("teleporter_set");
            if ("use_default".equals(sourceMode)) {
                // The default set is requested once. This first pass returns without building any
                // widgets.
                requestLoad("default_teleporter_set.json", false);
                return;
            }
            if ("load_existing".equals(sourceMode)) {
                // Only sets the mode. The flyout check just below then builds the load flyout in
                // this same pass.
                flyoutMode = FlyoutMode.LOAD;
            }
        }
        // An open modal replaces the editor widgets.
        if (flyoutMode != FlyoutMode.NONE) {
            prepareModalBackground();
            addFileFlyoutWidgets();
            return;
        }
        // Modes are checked in a fixed order: flyout, picker, save-as, close confirm. If several
        // are set, only the first gets widgets and the editor is not built.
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
        // Toolbar and section widgets must exist before populateCompleteRows and reflowFullForms,
        // which work on what those calls added.
        addToolbar();
        addEditorWidgets();
        populateCompleteRows();
        reflowFullForms();
    }

    private void addToolbar() {
        EditorNavigationButtons.add(this, this::addButton, this::syncFields);
        addButton(68, 16, 20, tr("lorvifen.teleporter_editor.button.editors"), button -> requestClose());
        addButton(94, 16, 20, tr("lorvifen.teleporter_editor.button.create_new"), button -> createNew());
        addButton(120, 16, 20, tr("lorvifen.teleporter_editor.button.load"), button -> openFileFlyout(FlyoutMode.LOAD));
        addButton(146, 16, 20, tr("lorvifen.teleporter_editor.button.save"), button -> save());
        addButton(172, 16, 20, tr("lorvifen.teleporter_editor.button.save_as"), button -> openSaveAs());
        addButton(198, 16, 20, tr("lorvifen.teleporter_editor.button.reset"), button -> resetDraft());
    }

    private void addEditorWidgets() {
        EditorLayout layout = editorLayout();
        // Each column is inset 12 on both sides, so the width loses 24. For example, a left column
        // at x 0 with width 200 gives content at x 12 with width 176.
        int leftX = layout.leftX() + 12;
        int leftW = layout.leftW() - 24;
        int middleX = layout.middleX() + 12;
        int middleW = layout.middleW() - 24;
        int rightX = layout.rightX() + 12;
        int rightW = layout.rightW() - 24;
        int top = layout.top();
        // Navigation starts at a fixed y of 64, not at layout.top(). Buttons step down by 24: 88,
        // 112, 136, 160.
        int navTop = 64;
        labels.add(new TextLabel(leftX, navTop, tr("lorvifen.teleporter_editor.nav.title"), -7489537));
        addNavButton(leftX, navTop + 24, leftW, Section.CATEGORIES, tr("lorvifen.teleporter_editor.nav.categories"));
        addNavButton(leftX, navTop + 48, leftW, Section.INTERACTION, tr("lorvifen.teleporter_editor.nav.interaction"));
        addNavButton(leftX, navTop + 72, leftW, Section.DESTINATIONS, tr("lorvifen.teleporter_editor.nav.destinations"));
        addNavButton(leftX, navTop + 96, leftW, Section.PRESENTATION, tr("lorvifen.teleporter_editor.nav.presentation"));
        // Only the active section's widgets are built. Switching section needs another init to
        // show the others.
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
}
