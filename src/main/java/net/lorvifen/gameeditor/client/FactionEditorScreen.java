package net.lorvifen.gameeditor.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.api.client.DrmCustomBackgroundScreen;
import net.lorvifen.gameeditor.api.client.ServerJsonClientReceiver;
import net.lorvifen.gameeditor.dialogue.DialogueDocument;
import net.lorvifen.gameeditor.faction.FactionSettings;
import net.lorvifen.gameeditor.layout.LabelFlowLayout;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.resources.language.I18n;

/**
 * Builds every widget from scratch on each init, from the draft JSON and the current tab. Closing
 * and re-adding widgets on each change keeps what is shown tied to the draft.
 */
final class FactionEditorScreen extends DrmCustomBackgroundScreen implements ServerJsonClientReceiver {
    private enum Tab {
        STATUSES("lorvifen.faction_editor.tab.statuses"),
        FACTION_MANAGEMENT("lorvifen.faction_editor.tab.manage"),
        PRESENTATION("lorvifen.faction_editor.tab.presentation"),
        RUNTIME_SCREEN("lorvifen.faction_editor.tab.runtime_screen");

        private final String translationKey;

        Tab(String translationKey) {
            this.translationKey = translationKey;
        }
    }

    private enum PickerPurpose {
        HOSTILE,
        STATE_SCOPE
    }

    private record FactionLayout(int top, int bottom, int leftX, int leftW, int mainX, int mainW, int rightX,
            int rightW) {}

    private record ModalRect(int x, int y, int width, int height) {
        private boolean contains(double mouseX, double mouseY) {
            return inside(mouseX, mouseY, x, y, width, height);
        }
    }

    private static final class FieldStyle {
        private EditBox box;
        private int x, y, width, height;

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
        private MultiLineEditBox box;
        private int x, y, width, height;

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

    private static final class TextLabel {
        private int x, y, color, width;
        private String text;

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
         * A label made this way is given Integer.MAX_VALUE as its width.
         */
        private TextLabel(int x, int y, String text, int color) {
            this(x, y, text, color, Integer.MAX_VALUE);
        }
    }

    private final EditorFormStyle.Roles<StyledButton> formStyles = new EditorFormStyle.Roles<>();

    /**
     * HTML escaping is off so characters such as <, > and & are written literally instead of as
     * unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final String SETTINGS_FILE = "settings.json";
    /**
     * The settings list starts with this entry selected, before any preset file is chosen.
     */
    private static final String ACTIVE_SETTINGS_ENTRY = "@active/settings.json";
    /**
     * This is kept distinct from -1, the starting value of the load, save and apply request ids.
     */
    private static final long REQUEST_PENDING_ASSIGNMENT = -2L;
    private final int entityId;
    private final DialogueDocument document;
    private final EditorJsonPipeline jsonPipeline;
    /**
     * Insertion-ordered maps keep fields in the order the widgets were built.
     */
    private final Map<String, EditBox> fields = new LinkedHashMap<>();
    private final Map<String, MultiLineEditBox> multilineFields = new LinkedHashMap<>();
    private final List<FieldStyle> fieldStyles = new ArrayList<>();
    private final List<MultilineFieldStyle> multilineFieldStyles = new ArrayList<>();
    private final List<StyledButton> styledButtons = new ArrayList<>();
    private final List<ColorSwatchButton> colorSwatchButtons = new ArrayList<>();
    private final List<TextLabel> labels = new ArrayList<>();
    private final Map<String, LabelFlowLayout.Rows> fullRowMetrics = new HashMap<>();
    private final Map<String, Integer> fullRowOffsets = new HashMap<>();
    private final EditorOwnerTextFlow styleLabels = new EditorOwnerTextFlow();
    private boolean completeStyleReady;
    private final EditorOwnerFormFlow fullForms = new EditorOwnerFormFlow();
    private final List<HitRow> stateRows = new ArrayList<>();
    private final List<HitRow> managedFactionRows = new ArrayList<>();
    private final List<HitRow> factionRows = new ArrayList<>();
    private final List<HitRow> guiRows = new ArrayList<>();
    private final List<HitRow> settingsRows = new ArrayList<>();
    private final List<HitRow> factionPickerRows = new ArrayList<>();
    /**
     * Insertion order keeps the scan requests in the order they were sent.
     */
    private final Map<Long, String> guiScanRequests = new LinkedHashMap<>();
    private final Set<String> factionGuiFiles = new LinkedHashSet<>();
    private final EditorUndoHistory undoHistory = new EditorUndoHistory(80);
    private JsonObject draft = FactionSettings.defaults().toJson();
    private JsonArray availableFactions = new JsonArray();
    private Tab activeTab = Tab.STATUSES;
    private boolean requested;
    private boolean loaded;
    private boolean dirty;
    private boolean catalogDirty;
    private int resizedLeftWidth = -1;
    private int resizingPanel;
    /**
     * Right panel widths are stored per tab, so resizing on one tab leaves the others unchanged.
     */
    private final Map<Tab, Integer> resizedRightWidths = new EnumMap<>(Tab.class);
    private double panelResizeGrabOffset;
    private String panelResizeFocus = "";
    private boolean panelResizeMultiline;
    private boolean applyAfterSave;
    private boolean preserveCatalogAfterReload;
    private boolean refreshingAfterApply;
    private boolean guiPickerOpen;
    private boolean factionPickerOpen;
    private boolean settingsLoadOpen;
    private boolean settingsSaveAsOpen;
    private boolean closeConfirmOpen;
    private boolean closeAfterSave;
    private boolean customNpcsAvailable;
    private boolean listScrollbarDragging;
    private int listScrollbarGrabOffsetY;
    private boolean guiScrollbarDragging;
    private int guiScrollbarGrabOffsetY;
    private boolean factionPickerScrollbarDragging;
    private int factionPickerScrollbarGrabOffsetY;
    private long settingsLoadRequest = -1L;
    private long settingsLoadDeadline;
    private long saveRequest = -1L;
    private long factionApplyRequest = -1L;
    private String settingsLoadKind = "faction_settings";
    private String settingsLoadPath = SETTINGS_FILE;
    private boolean settingsLoadIsPreset;
    private String saveKind = "faction_settings";
    private String savePath = SETTINGS_FILE;
    private boolean saveIsPreset;
    private boolean refreshingAfterSave;
    private long activeRevision;
    private int selectedState;
    private int stateScroll;
    private int selectedFaction;
    private int factionScroll;
    private int selectedManagedFaction;
    private int managedFactionScroll;
    private boolean factionStateScope;
    private int selectedStateFactionId = -1;
    private PickerPurpose factionPickerPurpose = PickerPurpose.HOSTILE;
    private String factionPickerSearch = "";
    private int factionPickerScroll;
    private final Set<Integer> factionPickerSelection = new LinkedHashSet<>();
    private boolean factionOrderDragging;
    private boolean factionOrderDragMoved;
    private int draggedFactionId = -1;
    private int factionOrderDropIndex = -1;
    private double factionOrderDragStartX, factionOrderDragStartY;
    private double factionOrderGrabOffsetX, factionOrderGrabOffsetY;
    private int factionOrderDragWidth;
    private int factionOrderDragHeight;
    private long lastFactionOrderAutoScrollMs;
    private int guiScroll;
    private String guiSearch = "";
    private String selectedGui = "";
    private final List<String> settingsPresetFiles = new ArrayList<>();
    private int settingsScroll;
    private String settingsSearch = "";
    private String selectedSettingsEntry = ACTIVE_SETTINGS_ENTRY;
    private String settingsSaveAsName = "faction_settings";
    private boolean settingsScrollbarDragging;
    private int settingsScrollbarGrabOffsetY;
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
    private ModalRect colorPickerRect;
    private ModalRect colorPickerPaletteRect;
    private ModalRect colorPickerApplyRect;
    private ModalRect colorPickerCloseRect;
    private String colorPickerField = "";
    private int colorPickerRgb = 0xFFFFFF;
    private int textStyleStart = -1;
    private int textStyleEnd = -1;
    private int textStyleR = 224, textStyleG = 224, textStyleB = 224;
    private boolean textStyleBold, textStyleItalic, textStyleUnderline, textStyleStrike, textStyleClearPending;
    private String status = "";
    private ListViewport guiViewport;
    private ListViewport settingsViewport;
    private ListViewport factionPickerViewport;
    private ListViewport stateViewport;
    private ListViewport managedFactionViewport;
    private ListViewport factionViewport;
    private int overlayChildStart = Integer.MAX_VALUE;
    private int overlayFieldStyleStart = Integer.MAX_VALUE;
    private int overlayMultilineStyleStart = Integer.MAX_VALUE;
    private int overlayLabelStart = Integer.MAX_VALUE;
    private int overlayButtonStart = Integer.MAX_VALUE;
    private int overlayColorSwatchStart = Integer.MAX_VALUE;

    /**
     * A null document is replaced with DialogueDocument.empty(). Otherwise the screen keeps the
     * result of copy() instead of the caller's instance.
     */
    FactionEditorScreen(int entityId, DialogueDocument document) {
        super(LorvifenGameEditorText.literal(I18n.get("screen.lorvifen.faction_editor.title")));
        this.entityId = entityId;
        this.document = document == null ? DialogueDocument.empty() : document.copy();
        this.jsonPipeline = EditorJsonPipeline.forEditor(entityId, this);
        // The undo history starts from the serialized defaults, so the first undo returns to the
        // state the screen opened with.
        this.undoHistory.reset(GSON.toJson(draft));
    }

    @Override
    public void added() {
        super.added();
        EditorNavigation.arrived(this);
    }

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
        // Every overlay start is set back to MAX_VALUE so a rebuild without a flyout leaves no
        // stale boundary from the previous layout.
        overlayChildStart = Integer.MAX_VALUE;
        overlayFieldStyleStart = Integer.MAX_VALUE;
        overlayMultilineStyleStart = Integer.MAX_VALUE;
        overlayLabelStart = Integer.MAX_VALUE;
        overlayButtonStart = Integer.MAX_VALUE;
        overlayColorSwatchStart = Integer.MAX_VALUE;
        // A faction-order drag survives a rebuild only while the presentation tab is shown. Any
        // other tab drops it.
        if (activeTab != Tab.PRESENTATION) {
            cancelFactionOrderDrag();
        }
        addToolbar();
        addTabs();
        // The first init only starts the settings load and returns before any tab widgets are
        // built, because nothing is loaded yet. Later rebuilds skip this branch, so the load is
        // requested only once per screen.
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
        populateCompleteRows();
        reflowFullForms();
        // Overlay widgets are added after the tab content and the full-row reflow, so their marks
        // come after everything underneath. Only one flyout is built, and the close confirmation
        // takes priority over the pickers and settings dialogs.
        if (blockingFlyoutOpen()) {
            markOverlayStarts();
            if (closeConfirmOpen) addCloseConfirmWidgets();
            else if (guiPickerOpen) addGuiPickerWidgets();
            else if (factionPickerOpen) addFactionPickerWidgets();
            else if (settingsLoadOpen) addSettingsLoadWidgets();
            else if (settingsSaveAsOpen) addSettingsSaveAsWidgets();
        }
    }

    private boolean blockingFlyoutOpen() {
        return closeConfirmOpen || guiPickerOpen || factionPickerOpen || settingsLoadOpen || settingsSaveAsOpen;
    }

    /**
     * Records how many children, styles, labels, buttons and swatches exist before the flyout adds
     * its own. Entries at or past these indices belong to the overlay. Integer.MAX_VALUE means no
     * overlay is open.
     */
    private void markOverlayStarts() {
        overlayChildStart = children().size();
        overlayFieldStyleStart = fieldStyles.size();
        overlayMultilineStyleStart = multilineFieldStyles.size();
        overlayLabelStart = labels.size();
        overlayButtonStart = styledButtons.size();
        overlayColorSwatchStart = colorSwatchButtons.size();
    }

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

    private void addTabs() {
        FactionLayout layout = factionLayout();
        // Tab buttons stack down the left panel 28 px apart, starting 46 px below the top and
        // inset 16 px on each side.
        int x = layout.leftX() + 16, y = layout.top() + 46, width = layout.leftW() - 32;
        for (Tab tab : Tab.values()) {
            // syncActiveTab runs before activeTab changes, so it still acts on the tab being left.
            // The drag is cancelled before the switch.
            addPage(x, y, width, tr(tab.translationKey), tab == activeTab, button -> {
                syncActiveTab();
                cancelFactionOrderDrag();
                activeTab = tab;
                init();
            });
            y += 28;
        }
    }

    private void addStatusWidgets() {
        FactionLayout layout = factionLayout();
        // The main and right columns are inset 12 px on each side of their panels, hence +12 on x
        // and -24 on width.
        int mainX = layout.mainX() + 12, mainW = layout.mainW() - 24;
        int rightX = layout.rightX() + 12, rightW = layout.rightW() - 24;
        int top = layout.top(), gap = 8;
        labels.add(new TextLabel(mainX, top + 12, tr("lorvifen.faction_editor.tab.statuses"), 0xFF8DB7FF));
        labels.add(new TextLabel(mainX, top + 36, tr("lorvifen.faction_editor.statuses.scope"),
                DrmUiTextColors.primary()));
        String scopeLabel = tr(factionStateScope ? "lorvifen.faction_editor.statuses.scope_faction"
                : "lorvifen.faction_editor.statuses.scope_global");
        int scopeW = compactButtonWidth(scopeLabel, 104, 180, mainW);
        // Switching into faction scope with no faction chosen (id below 0) picks the first
        // faction. The state selection resets to 0 because the state list differs between scopes.
        addChoice(mainX, top + 52, scopeW, scopeLabel, button -> { syncActiveTab(); factionStateScope = !factionStateScope; if (factionStateScope && selectedStateFactionId < 0) selectedStateFactionId = firstFactionId(); selectedState = 0; init(); });
        String factionLabel = stateScopeFactionLabel();
        // The faction button gets what is left after the scope button and the gap, never less than
        // 24. For example, mainW 400 and scopeW 104 leave 400 - 104 - 8 = 288.
        int factionW = compactButtonWidth(factionLabel, 116, 220, Math.max(24, mainW - scopeW - gap));
        addChoice(mainX + scopeW + gap, top + 52, factionW, factionLabel,
                button -> openFactionPicker(PickerPurpose.STATE_SCOPE));
        labels.add(new TextLabel(rightX, top + 12, tr("lorvifen.faction_editor.statuses.preview"), 0xFF8DB7FF));
        labels.add(new TextLabel(rightX, top + 40, tr("lorvifen.faction_editor.statuses.sample_points"),
                DrmUiTextColors.primary()));
        addBox("samplePoints", rightX, top + 56, Math.min(132, rightW), "850", 12);
        // In faction scope without an override, only the create-override button is offered. The
        // method returns before the mode, visibility and state widgets, so nothing edits a profile
        // that does not exist.
        if (factionStateScope && !hasActiveStateOverride()) {
            labels.add(new TextLabel(mainX, top + 94, tr("lorvifen.faction_editor.statuses.using_global"),
                    DrmUiTextColors.secondary()));
            String createOverrideLabel = tr("lorvifen.faction_editor.statuses.create_override");
            addButton(rightX, top + 88, compactButtonWidth(createOverrideLabel, 112, 220, rightW),
                    createOverrideLabel,
                    button -> createStateOverride());
            return;
        }
        // This is reached in faction scope only when an override exists, so the button can drop it
        // back to the global profile.
        if (factionStateScope) {
            String useGlobalLabel = tr("lorvifen.faction_editor.statuses.use_global");
            addButton(rightX, top + 88, compactButtonWidth(useGlobalLabel, 104, 200, rightW), useGlobalLabel,
                    button -> removeStateOverride());
        }
        JsonObject profile = activeStateProfile();
        String modeLabel = tr("lorvifen.faction_editor.statuses.mode");
        String modeValue = tr("lorvifen.faction_editor.statuses.mode_value",
                string(profile, "mode", "native"));
        int modeW = compactButtonWidth(modeValue, 104, 180, mainW);
        int modeGroupW = Math.max(modeW, font.width(modeLabel));
        // The visibility group starts 16 px after the wider of the mode button and its label, and
        // gets the rest of the main column, at least 24. For example, with mainW 300 and
        // modeGroupW 120, visibilityX is mainX + 136 and the space passed is 164.
        int visibilityX = mainX + modeGroupW + 16;
        String visibilityLabel = tr("lorvifen.faction_editor.statuses.visibility");
        String visibilityValue = tr("lorvifen.faction_editor.statuses.visibility_value",
                string(draft, "visibilityMode", "known"));
        int visibilityW = compactButtonWidth(visibilityValue, 116, 220,
                Math.max(24, mainX + mainW - visibilityX));
        labels.add(new TextLabel(mainX, top + 84, modeLabel, DrmUiTextColors.primary()));
        // Any mode other than "custom", including a missing one, which reads as "native", becomes
        // "custom". "custom" becomes "native". The change goes to the active profile, so in
        // faction scope it touches only that faction's override.
        addChoice(mainX, top + 100, modeW, modeValue, button -> { syncActiveTab(); JsonObject active = activeStateProfile(); active.addProperty("mode", "custom".equals(string(active, "mode", "native")) ? "native" : "custom"); dirty = true; init(); });
        labels.add(new TextLabel(visibilityX, top + 84, visibilityLabel, DrmUiTextColors.primary()));
        // visibilityMode lives on the draft itself, not the state profile, so it is shared by
        // every scope. Only "known", or a missing value, switches to "all_visible". Every other
        // value becomes "known".
        addChoice(visibilityX, top + 100, visibilityW, visibilityValue, button -> { syncActiveTab(); draft.addProperty("visibilityMode", "known".equals(string(draft, "visibilityMode", "known")) ? "all_visible" : "known"); dirty = true; init(); });
        if ("custom".equals(string(profile, "mode", "native"))) addCustomStateWidgets(layout);
        else addNativeStateWidgets(layout);
    }

}
