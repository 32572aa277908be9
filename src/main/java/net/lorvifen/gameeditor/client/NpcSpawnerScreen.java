/*
 * Client-side editor for one NPC spawner block. It decodes a server state tag into three things: a
 * sorted catalogue of spawnable sources, the weighted pool assigned to this spawner, and a
 * settings draft. It shows them across four tabs (sources, spawn rules, target conditions, effects
 * and appearance) and sends edits through NpcSpawnerNetworking. Two copies of the settings are
 * kept: serverSettings as last received and settings as the local draft. Most controls replace the
 * draft with a new record and call init(), which throws away and recreates every widget, so text
 * fields are committed into the draft first. Rendering and input run in a scaled editor space, and
 * the load and selector flyouts take input ahead of everything else.
 */
package net.lorvifen.gameeditor.client;

import net.lorvifen.gameeditor.compat.DrmNbt;
import net.lorvifen.gameeditor.client.compat.DrmInput;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.api.DialogueConditionRegistry;
import net.lorvifen.gameeditor.api.client.EditorFlyoutUi;
import net.lorvifen.gameeditor.api.client.EditorLabelList;
import net.lorvifen.gameeditor.api.client.EditorLabelUi;
import net.lorvifen.gameeditor.dialogue.DialogueConditionGroupEditorModel;
import net.lorvifen.gameeditor.dialogue.DialogueConditionPanel;
import net.lorvifen.gameeditor.dialogue.DialogueDocument;
import net.lorvifen.gameeditor.layout.LabelFlowLayout;
import net.lorvifen.gameeditor.spawner.NpcSpawnerAppearance;
import net.lorvifen.gameeditor.spawner.NpcSpawnerNetworking;
import net.lorvifen.gameeditor.spawner.NpcSpawnerParticleType;
import net.lorvifen.gameeditor.spawner.NpcSpawnerRedstoneGate;
import net.lorvifen.gameeditor.spawner.NpcSpawnerSettings;
import net.lorvifen.gameeditor.spawner.NpcSpawnerSourceEntry;
import net.lorvifen.gameeditor.spawner.NpcSpawnerSourceRef;
import net.lorvifen.gameeditor.spawner.NpcSpawnerSourceSummary;
import net.lorvifen.gameeditor.spawner.NpcSpawnerSpawnMode;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.lorvifen.gameeditor.client.compat.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

final class NpcSpawnerScreen extends LorvifenEditorScreen {
    /**
     * The minimum logical editor size. It is passed with the window size to EditorScale, which
     * gives the scale and the editor width and height that every layout rectangle and mouse
     * conversion below uses.
     */
    private static final int MIN_WIDTH = 960;
    private static final int MIN_HEIGHT = 540;
    /**
     * Minimum row heights for the catalogue, pool and condition lists. Rows grow past these when
     * their wrapped labels need more height.
     */
    private static final int SOURCE_ROW_HEIGHT = 24;
    private static final int ASSIGNED_SOURCE_ROW_HEIGHT = 36;
    private static final int CONDITION_ROW_HEIGHT = 28;
    private static final int COMPACT_CONTROL_WIDTH = 240;
    private static final int COMPACT_FIELD_WIDTH = 112;
    /**
     * The order of these keys fixes the tab indices 0 to 3 that init, renderEditor, renderContext
     * and buildCaptionFlow switch on. The array length also bounds switchTab and the tab button
     * width.
     */
    private static final String[] TAB_KEYS = {
        "lorvifen.npc_spawner.tab.source", "lorvifen.npc_spawner.tab.spawn",
        "lorvifen.npc_spawner.tab.conditions", "lorvifen.npc_spawner.tab.effects"
    };

    /**
     * Lays out the current tab's fields, buttons, switches, captions and dividers inside regions,
     * and may move them. It is rebuilt by buildCaptionFlow at the end of each init. Rendering and
     * clicks consult it for clipping and for whether a widget may receive a point.
     */
    private final EditorOwnerFormFlow captionFlow = new EditorOwnerFormFlow();
    /**
     * Text label renderer keyed by strings or widgets. beginFrame is called once per frame and
     * again before each flyout draws. Clicks, drags, releases and wheel overflow are offered to it
     * before anything else.
     */
    private final LabelViewportGroup completeLabels = new LabelViewportGroup();
    /**
     * Caption and divider rectangles recorded during the collecting pass of buildCaptionFlow. The
     * drawing pass looks them up with the same keys, so captions appear where the flow placed
     * them.
     */
    private final Map<String, SpawnerCaption> captionGeometry = new LinkedHashMap<>();
    private final Map<String, EditorOwnerFormFlow.Rect> dividerGeometry = new LinkedHashMap<>();
    /**
     * While true, spawnerCaption and spawnerDivider only record geometry and return before
     * touching the graphics argument. This is what lets buildCaptionFlow call tab renderers with
     * null graphics.
     */
    private boolean collectingCaptions;
    /**
     * Scrollable, variable-height row layouts for the three main lists. They are reset to the top
     * whenever the underlying list is replaced or refiltered.
     */
    private final NpcLabelRows completeSourceRows = new NpcLabelRows();
    private final NpcLabelRows completeAssignedRows = new NpcLabelRows();
    private final NpcLabelRows completeConditionRows = new NpcLabelRows();
    private final EditorLabelList completeLoadRows = new EditorLabelList();
    private final EditorLabelList completeSelectorRows = new EditorLabelList();
    /**
     * Block position of the spawner. It is sent with every network request and shown in the
     * header.
     */
    private final BlockPos pos;
    /**
     * Per-init widget bookkeeping. init clears all of these, and the draw helpers paint custom
     * frames for the widgets recorded here.
     */
    private final List<StyledButton> styledButtons = new ArrayList<>();
    private final List<SwitchControl> switchControls = new ArrayList<>();
    private final List<FieldStyle> fieldStyles = new ArrayList<>();
    private final List<SourceRow> sourceRows = new ArrayList<>();
    private final List<AssignedSourceRow> assignedSourceRows = new ArrayList<>();
    private final List<ConditionRow> conditionRows = new ArrayList<>();
    private final List<LoadSourceRow> loadSourceRows = new ArrayList<>();
    /**
     * Numeric spawn-tab fields keyed by the ids that commitNumericFields reads back. The map is
     * empty unless the spawn tab is showing, which makes that commit a no-op on other tabs.
     */
    private final Map<String, EditBox> numericFields = new LinkedHashMap<>();
    /**
     * The sources list is the decoded catalogue (at most 512 entries, sorted). The assignedSources
     * list is the spawner's weighted pool. Both are replaced only by applyServerState.
     */
    private List<NpcSpawnerSourceSummary> sources = List.of();
    private List<NpcSpawnerSourceEntry> assignedSources = List.of();
    /**
     * The serverSettings value is the last settings received and the target of resetDraft. The
     * settings value is the editable draft that controls replace and that save and assign requests
     * send.
     */
    private NpcSpawnerSettings serverSettings = NpcSpawnerSettings.DEFAULT;
    private NpcSpawnerSettings settings = NpcSpawnerSettings.DEFAULT;
    /**
     * Editable view of the draft's target conditions. After each change, syncConditionSettings
     * writes its result back into settings.
     */
    private DialogueConditionGroupEditorModel conditionModel =
        new DialogueConditionGroupEditorModel(NpcSpawnerSettings.DEFAULT.targetConditions());
    /**
     * Selections are stored as source ids, not indices, so they survive filtering, resorting and
     * widget rebuilds. An empty string means nothing is selected.
     */
    private String selectedSourceId = "";
    private String selectedAssignedSourceId = "";
    private String sourceQuery = "";
    private String classificationFilter = "";
    /**
     * Status line state. The key is translated at draw time, the detail is appended after a colon,
     * and the colour follows statusSuccess.
     */
    private String statusKey = "";
    private String statusDetail = "";
    private boolean statusSuccess = true;
    /**
     * Runtime readings from the server, shown in the context panel: the number of active spawned
     * NPCs, whether a target is present, and a translation key for the last spawn outcome.
     */
    private int activeCount;
    private boolean targetPresent;
    private String lastReason = "";
    private int tab;
    private int sourceScroll;
    private int assignedSourceScroll;
    private int conditionScroll;
    private EditBox sourceSearch;
    private EditBox sourceWeightField;
    private EditBox conditionKeyField;
    private EditBox conditionValueField;
    private EditBox appearanceScaleField;
    /**
     * Condition drag state. The pending index is set when a row is pressed. The dragging index is
     * set once the pointer moves far enough. The drop index is the insertion position under the
     * pointer. All three are -1 when idle.
     */
    private int pendingConditionDragIndex = -1;
    private int draggingConditionIndex = -1;
    private int conditionDropIndex = -1;
    private double conditionDragStartX;
    private double conditionDragStartY;
    /**
     * The open option picker, or null. While it is open it takes clicks, keys, typed characters
     * and wheel input. Its search field is not a screen widget and is fed events by hand.
     */
    private SelectorFlyout selectorFlyout;
    private EditBox selectorSearchField;
    private String selectorQuery = "";
    private int selectorScroll;
    /**
     * State for the modal load flyout, which lists library sources. The selection here is separate
     * from selectedSourceId until the user confirms a load.
     */
    private boolean loadOpen;
    private EditBox loadSearchField;
    private String loadQuery = "";
    private String selectedLoadSourceId = "";
    private int loadScroll;
    private boolean loadScrollbarDragging;
    private int loadScrollbarGrabOffsetY;
    private ScrollbarTarget draggingScrollbar = ScrollbarTarget.NONE;
    private int scrollbarGrabOffsetY;

    /**
     * The minecraft field is still null during construction, so applyServerState only decodes
     * state here. The first widget build happens when the screen is initialised later.
     */
    NpcSpawnerScreen(BlockPos pos, boolean success, String messageKey, String detail, CompoundTag data) {
        super(Component.translatable("lorvifen.npc_spawner.title"));
        this.pos = pos == null ? BlockPos.ZERO : pos.immutable();
        applyServerState(success, messageKey, detail, data);
    }

    BlockPos spawnerPos() {
        return pos;
    }

    void applyServerState(boolean success, String messageKey, String detail, CompoundTag data) {
        // The old selections and pool ids are captured before the lists are replaced, so a
        // selection can be kept when it still exists and a newly added source can be found by
        // difference.
        String previousSelection = selectedSourceId;
        String previousAssignedSelection = selectedAssignedSourceId;
        Set<String> previousAssignedIds = assignedSources.stream()
            .map(value -> value.source().sourceId())
            .collect(Collectors.toSet());
        CompoundTag state = data == null ? new CompoundTag() : data;
        List<NpcSpawnerSourceSummary> decoded = new ArrayList<>();
        // Decodes at most 512 catalogue entries. Any entry whose decoding throws is dropped
        // without failing the whole response.
        ListTag entries = DrmNbt.list(state, "Entries", Tag.TAG_COMPOUND);
        for (int index = 0; index < entries.size() && decoded.size() < 512; index++) {
            try {
                decoded.add(NpcSpawnerSourceSummary.fromTag(entries.getCompoundOrEmpty(index)));
            } catch (RuntimeException ignored) {
                // Skip entries that fail to decode.
            }
        }
        // Sorts the catalogue by classification id, then by name ignoring case. Sources therefore
        // appear grouped by classification, and within a group "alpha" comes before "Beta".
        decoded.sort(Comparator.comparing(NpcSpawnerSourceSummary::classificationId)
            .thenComparing(NpcSpawnerSourceSummary::name, String.CASE_INSENSITIVE_ORDER));
        sources = List.copyOf(decoded);
        // A "Sources" list gives the full weighted pool. The older single "Source" compound is
        // read as a one-entry pool with weight 100 and no display name, and any failure to read it
        // leaves the pool empty.
        if (DrmNbt.contains(state, "Sources", Tag.TAG_LIST)) {
            assignedSources = NpcSpawnerSourceEntry.fromListTag(DrmNbt.list(state, "Sources", Tag.TAG_COMPOUND));
        } else if (DrmNbt.contains(state, "Source", Tag.TAG_COMPOUND)) {
            try {
                assignedSources = List.of(new NpcSpawnerSourceEntry(
                    NpcSpawnerSourceRef.fromTag(state.getCompoundOrEmpty("Source")), 100, ""));
            } catch (RuntimeException ignored) {
                assignedSources = List.of();
            }
        } else {
            assignedSources = List.of();
        }
        // If "Settings" is absent, the previous server settings are kept. In both cases the draft
        // and the condition model are reset to the server copy, discarding local unsaved edits.
        serverSettings = DrmNbt.contains(state, "Settings", Tag.TAG_COMPOUND)
            ? NpcSpawnerSettings.fromTag(state.getCompoundOrEmpty("Settings")) : serverSettings;
        settings = serverSettings;
        conditionModel = new DialogueConditionGroupEditorModel(settings.targetConditions());
        // A negative active count from the server is clamped to 0. The last reason is stripped and
        // cut to 160 characters before it is used as a translation key.
        activeCount = Math.max(0, state.getIntOr("ActiveCount", 0));
        targetPresent = state.getBooleanOr("TargetPresent", false);
        lastReason = clean(state.getStringOr("LastReason", ""), 160);
        // The catalogue selection is kept only if the same id is still in the new list; otherwise
        // nothing is selected.
        if (sources.stream().anyMatch(value -> value.sourceId().equals(previousSelection))) {
            selectedSourceId = previousSelection;
        } else {
            selectedSourceId = "";
        }
        // After a source_added result, the detail text is tried as the new pool selection. If that
        // id is not in the pool, the first id not present before the response is chosen instead.
        // For example, a pool of {a} that becomes {a, b} selects b.
        String responseSelection = "lorvifen.npc_spawner.result.source_added".equals(messageKey)
            ? clean(detail, 160) : previousAssignedSelection;
        if ("lorvifen.npc_spawner.result.source_added".equals(messageKey)
            && !containsAssignedSource(responseSelection)) {
            responseSelection = assignedSources.stream()
                .map(value -> value.source().sourceId())
                .filter(value -> !previousAssignedIds.contains(value))
                .findFirst()
                .orElse(responseSelection);
        }
        // Fallback chain for the pool selection: the response choice, then the previous selection
        // if it is still assigned, then the first pool entry, then empty for an empty pool.
        if (containsAssignedSource(responseSelection)) {
            selectedAssignedSourceId = responseSelection;
        } else if (assignedSources.stream().anyMatch(value -> value.source().sourceId()
            .equals(previousAssignedSelection))) {
            selectedAssignedSourceId = previousAssignedSelection;
        } else {
            selectedAssignedSourceId = assignedSources.isEmpty()
                ? "" : assignedSources.getFirst().source().sourceId();
        }
        statusSuccess = success;
        statusKey = clean(messageKey, 160);
        statusDetail = clean(detail, 256);
        // Lists are reset to the top because their contents may have changed length or order.
        sourceScroll = 0;
        completeSourceRows.reset();
        assignedSourceScroll = 0;
        completeAssignedRows.reset();
        conditionScroll = 0;
        completeConditionRows.reset();
        closeSelectorFlyout();
        stopScrollbarDrag();
        // Rebuilds widgets only when the screen is already open, so a server reply refreshes
        // controls and inspector values in place.
        if (minecraft != null) {
            init();
        }
    }

    /**
     * Only changes the status text. renderContext reads it every frame, so no widget rebuild is
     * needed.
     */
    void reportError(String messageKey, String detail) {
        statusSuccess = false;
        statusKey = clean(messageKey, 160);
        statusDetail = clean(detail, 256);
    }

    @Override
    protected void init() {
        // Every call starts from an empty widget set and recreates all controls from the current
        // draft. Any text typed but not committed is therefore lost, which is why callers commit
        // before calling init.
        clearWidgets();
        styledButtons.clear();
        switchControls.clear();
        fieldStyles.clear();
        sourceRows.clear();
        assignedSourceRows.clear();
        conditionRows.clear();
        loadSourceRows.clear();
        numericFields.clear();
        // Field references are cleared so that commits run after a tab change do not read boxes
        // that belonged to the previous tab. Only the tab that is built below reassigns its own
        // fields.
        sourceSearch = null;
        sourceWeightField = null;
        conditionKeyField = null;
        conditionValueField = null;
        appearanceScaleField = null;
        loadSearchField = null;
        Layout layout = layout();
        // The navigation buttons receive commitCurrentFields along with a factory that builds them
        // through this screen's addButton.
        EditorNavigationButtons.add(this, (x, y, w, label, action) ->
            addButton(x, y, w, Component.literal(label), action), this::commitCurrentFields);
        addButton(68, 16, 20, tr("lorvifen.editor.topbar.editors"),
            button -> LorvifenGameEditorClient.returnToLocalEditorSelectScreen());
        Button create = addButton(94, 16, 20, tr("lorvifen.editor.topbar.create_new"), button -> {});
        create.active = false;
        addButton(120, 16, 20, tr("lorvifen.editor.topbar.load"), button -> openLoadFlyout());
        addButton(146, 16, 20, tr("lorvifen.editor.topbar.save"), button -> saveSettings());
        Button saveAs = addButton(172, 16, 20, tr("lorvifen.editor.topbar.save_as"), button -> {});
        saveAs.active = false;
        addButton(198, 16, 20, tr("lorvifen.editor.topbar.reset"), button -> resetDraft());

        int tabGap = 8;
        // Splits the tab strip evenly, clamped to 92 to 124 pixels. For an editor 960 wide,
        // mainWidth is 932 and (932 - 24 - 24) / 4 = 221, so each tab is 124 wide.
        int tabWidth = Math.min(124, Math.max(92, (layout.mainWidth() - 24 - tabGap * (TAB_KEYS.length - 1)) / TAB_KEYS.length));
        int tabX = layout.mainX() + 12;
        for (int index = 0; index < TAB_KEYS.length; index++) {
            int target = index;
            // Tab buttons are flagged as tab buttons, and the current tab is marked selected,
            // which draws it highlighted.
            addButton(tabX + index * (tabWidth + tabGap), layout.tabsY(), tabWidth,
                LorvifenGameEditorText.literal("[ " + tr(TAB_KEYS[index]).getString() + " ]"),
                button -> switchTab(target), true, index == tab);
        }
        // The enabled switch appears on every tab at the context panel's right edge. Its action
        // commits fields first because init replaces them.
        addSwitch(layout.mainX() + layout.mainWidth() - 196, layout.contextY() + 14, 180,
            tr("lorvifen.npc_spawner.enabled"), settings.enabled(), button -> {
                commitCurrentFields();
                settings = settings.withEnabled(!settings.enabled());
                init();
            });

        // An out-of-range tab index falls back to the source tab and is corrected to 0.
        switch (tab) {
            case 0 -> initSourceTab(layout);
            case 1 -> initSpawnTab(layout);
            case 2 -> initConditionsTab(layout);
            case 3 -> initEffectsTab(layout);
            default -> {
                tab = 0;
                initSourceTab(layout);
            }
        }
        // Runs after every widget exists, because the caption flow registers each field, button
        // and switch and may reposition them.
        buildCaptionFlow();
        // The load flyout's search field is added after the tab widgets, so it is recreated on
        // every init while the flyout is open.
        if (loadOpen) {
            initLoadFlyout();
        }
    }

    private void initLoadFlyout() {
        EditorFlyoutUi.LoadLayout layout = EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight());
        // The search box is inset 6 and 5 pixels inside the flyout's search frame, and is
        // unbordered because the frame is drawn separately.
        loadSearchField = new EditBox(font, layout.searchX() + 6, layout.searchY() + 5,
            Math.max(12, layout.searchWidth() - 12), 10, Component.empty());
        loadSearchField.setBordered(false);
        loadSearchField.setMaxLength(128);
        loadSearchField.setValue(loadQuery);
        loadSearchField.setHint(tr("lorvifen.editor.select.search"));
        // Each edit of the query returns the list to the top and clears the chosen source, so a
        // source that is now filtered out cannot stay selected.
        loadSearchField.setResponder(value -> {
            loadQuery = value == null ? "" : value;
            loadScroll = 0;
            completeLoadRows.reset();
            selectedLoadSourceId = "";
            rebuildLoadSourceRows();
        });
        addRenderableWidget(loadSearchField);
        loadSearchField.setFocused(true);
        rebuildLoadSourceRows();
    }

    private void rebuildLoadSourceRows() {
        loadSourceRows.clear();
        EditorFlyoutUi.LoadLayout layout =
            EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight());
        List<NpcSpawnerSourceSummary> filtered = filteredLoadSources();
        int visible = layout.visibleRows(22);
        loadScroll = clamp(loadScroll, 0, Math.max(0, filtered.size() - visible));
        int rowWidth = layout.listWidth() - (filtered.size() > visible ? 10 : 0);
        int end = Math.min(filtered.size(), loadScroll + visible);
        for (int index = loadScroll; index < end; index++) {
            loadSourceRows.add(new LoadSourceRow(filtered.get(index), layout.listX(),
                layout.listY() + (index - loadScroll) * 22, rowWidth, 20));
        }
    }

    /**
     * Builds the source tab: a search box and classification filter over the catalogue on the
     * left, and the pool inspector on the right with weight editing and add, remove and clear-all
     * actions.
     */
    private void initSourceTab(Layout layout) {
        int filterWidth = 172;
        int searchX = layout.mainX() + 16;
        int searchY = layout.contextY() + 70;
        // The search box gets the panel width left after the filter button and margins, but never
        // less than 180.
        int searchWidth = Math.max(180, layout.mainWidth() - filterWidth - 52);
        sourceSearch = addField(searchX, searchY, searchWidth, sourceQuery, 96);
        sourceSearch.setHint(tr("lorvifen.npc_spawner.source.search"));
        // Typing refilters the catalogue and scrolls it to the top. The catalogue selection is
        // left unchanged even if it becomes hidden.
        sourceSearch.setResponder(value -> {
            sourceQuery = value == null ? "" : value;
            sourceScroll = 0;
            completeSourceRows.reset();
            rebuildSourceRows();
        });
        addButton(searchX + searchWidth + 12, searchY - 1, filterWidth, selectorLabel(classificationLabel()),
            this::openClassificationFlyout);

        int inspectorX = sourceInspectorX(layout);
        int inspectorWidth = layout.mainX() + layout.mainWidth() - inspectorX;
        int contentBottom = layout.contentY() + layout.contentHeight();
        // The weight row and action row are anchored 76 and 42 pixels above the content bottom,
        // matching the weight caption and the caption-flow region in buildCaptionFlow.
        int weightY = contentBottom - 76;
        NpcSpawnerSourceEntry selectedAssigned = selectedAssignedSource();
        // The weight box shows the selected pool entry's weight and accepts up to 5 characters.
        // With no pool selection it is empty and neither active nor editable.
        sourceWeightField = addField(inspectorX + 92, weightY, 72,
            selectedAssigned == null ? "" : Integer.toString(selectedAssigned.weight()), 5);
        sourceWeightField.active = selectedAssigned != null;
        sourceWeightField.setEditable(selectedAssigned != null);
        Button applyWeight = addButton(inspectorX + 172, weightY, Math.max(72, inspectorWidth - 184),
            tr("lorvifen.npc_spawner.source.apply_weight"), button -> applySourceWeight());
        applyWeight.active = selectedAssigned != null;
        int actionGap = 6;
        int actionY = contentBottom - 42;
        // Three equal action buttons with two gaps between them. For example, an inspector 336
        // wide gives (336 - 24 - 12) / 3 = 100 pixels each.
        int actionWidth = Math.max(72, (inspectorWidth - 24 - actionGap * 2) / 3);
        Button add = addButton(inspectorX + 12, actionY, actionWidth, tr("lorvifen.npc_spawner.source.add"),
            button -> assignSelected());
        // Each action is enabled only when it has something to act on: add needs a catalogue
        // selection, remove needs a pool selection, and clear needs a non-empty pool.
        add.active = !selectedSourceId.isBlank();
        Button remove = addButton(inspectorX + 12 + actionWidth + actionGap, actionY, actionWidth,
            tr("lorvifen.npc_spawner.source.remove"), button -> removeSelectedSource());
        remove.active = selectedAssigned != null;
        Button clear = addButton(inspectorX + 12 + (actionWidth + actionGap) * 2, actionY, actionWidth,
            tr("lorvifen.npc_spawner.source.clear_all"), button -> clearSources());
        clear.active = !assignedSources.isEmpty();
        rebuildSourceRows();
        rebuildAssignedSourceRows(layout);
    }

    /**
     * Builds the spawn tab as two columns. The left holds the mode and redstone selectors and two
     * switches; the right holds eight numeric fields. The rendering of this tab uses the same
     * coordinates for its labels.
     */
    private void initSpawnTab(Layout layout) {
        int leftX = layout.mainX() + 16;
        int gap = 24;
        // Column width is half of the usable width, with at least 260 each. With mainWidth 932
        // this is (932 - 48 - 24) / 2 = 430, putting the right column at 14 + 16 + 430 + 24 = 484.
        int columnWidth = Math.max(260, (layout.mainWidth() - 48 - gap) / 2);
        int rightX = leftX + columnWidth + gap;
        int firstY = layout.contentY() + 42;
        int controlWidth = Math.min(COMPACT_CONTROL_WIDTH, columnWidth);
        addButton(leftX, firstY, controlWidth, selectorLabel(Component.translatable("lorvifen.npc_spawner.spawn.mode",
            tr("lorvifen.npc_spawner.mode." + settings.spawnMode().id()))), this::openSpawnModeFlyout);
        addButton(leftX, firstY + 30, controlWidth, selectorLabel(Component.translatable(
            "lorvifen.npc_spawner.spawn.redstone", tr("lorvifen.npc_spawner.redstone." + settings.redstoneGate().id()))),
            this::openRedstoneFlyout);
        addSwitch(leftX, firstY + 76, controlWidth, tr("lorvifen.npc_spawner.spawn.require_target_label"),
            settings.requireTarget(), button -> {
                commitCurrentFields();
                settings = copy(settings.spawnMode(), settings.redstoneGate(), !settings.requireTarget(),
                    settings.removeWhenInactive(), settings.visible(), settings.spawnParticles(),
                    settings.spawnParticleType());
                init();
            });
        addSwitch(leftX, firstY + 104, controlWidth, tr("lorvifen.npc_spawner.spawn.remove_inactive_label"),
            settings.removeWhenInactive(), button -> {
                commitCurrentFields();
                settings = copy(settings.spawnMode(), settings.redstoneGate(), settings.requireTarget(),
                    !settings.removeWhenInactive(), settings.visible(), settings.spawnParticles(),
                    settings.spawnParticleType());
                init();
            });

        int fieldX = rightX + 132;
        // Numeric fields sit 132 pixels into the right column and are at most 112 wide. They
        // shrink toward 84 only when the column is narrow.
        int fieldWidth = Math.min(COMPACT_FIELD_WIDTH, Math.max(84, columnWidth - 132));
        // The ids passed here must match the ids read by commitNumericFields, or typed values
        // would never reach the draft.
        addNumeric("cooldown", fieldX, firstY, fieldWidth, settings.cooldownTicks());
        addNumeric("maxActive", fieldX, firstY + 28, fieldWidth, settings.maxActive());
        addNumeric("waveSize", fieldX, firstY + 56, fieldWidth, settings.waveSize());
        addNumeric("targetRadius", fieldX, firstY + 84, fieldWidth, settings.targetRadius());
        int positionY = layout.contentY() + 202;
        addNumeric("offsetX", fieldX, positionY, fieldWidth, settings.offsetX());
        addNumeric("offsetY", fieldX, positionY + 28, fieldWidth, settings.offsetY());
        addNumeric("offsetZ", fieldX, positionY + 56, fieldWidth, settings.offsetZ());
        addNumeric("spawnRadius", fieldX, positionY + 84, fieldWidth, settings.spawnRadius());
    }

    /**
     * Builds the conditions tab: mode, add, duplicate, remove and reorder controls above a
     * condition list on the left, and an inspector for the selected condition on the right.
     */
    private void initConditionsTab(Layout layout) {
        // The list column is 42% of the main width clamped to 260 to 300. At mainWidth 932 this
        // gives 300, leaving 276 inside and (276 - 12) / 3 = 88 per action button.
        int leftWidth = conditionListWidth(layout);
        int leftX = layout.mainX();
        int top = layout.contentY();
        int innerX = leftX + 12;
        int innerWidth = leftWidth - 24;
        int gap = 6;
        addButton(innerX, top + 38, Math.min(COMPACT_CONTROL_WIDTH, innerWidth), selectorLabel(conditionModeLabel()),
            this::openConditionModeFlyout);
        int actionWidth = (innerWidth - gap * 2) / 3;
        addButton(innerX, top + 66, actionWidth, tr("screen.lorvifen.condition_editor.add"), button -> {
            // Add and duplicate do nothing once 32 conditions exist. Remove has no such check.
            if (conditionModel.size() < 32) {
                mutateConditions(DialogueConditionGroupEditorModel::add);
            }
        });
        addButton(innerX + actionWidth + gap, top + 66, actionWidth,
            tr("screen.lorvifen.condition_editor.duplicate"), button -> {
                if (conditionModel.size() < 32) {
                    mutateConditions(DialogueConditionGroupEditorModel::duplicateSelected);
                }
            });
        addButton(innerX + (actionWidth + gap) * 2, top + 66, actionWidth,
            tr("screen.lorvifen.condition_editor.remove"),
            button -> mutateConditions(DialogueConditionGroupEditorModel::removeSelected));
        int reorderWidth = (innerWidth - gap) / 2;
        addButton(innerX, top + 94, reorderWidth, tr("screen.lorvifen.condition_editor.up"), button -> {
            // Field text is written into the selected condition before it moves, then the list is
            // scrolled so the moved row stays visible.
            commitConditionFields();
            conditionModel.moveSelected(-1);
            syncConditionSettings();
            ensureConditionSelectionVisible(layout);
            init();
        });
        addButton(innerX + reorderWidth + gap, top + 94, reorderWidth,
            tr("screen.lorvifen.condition_editor.down"), button -> {
                commitConditionFields();
                conditionModel.moveSelected(1);
                syncConditionSettings();
                ensureConditionSelectionVisible(layout);
                init();
            });

        rebuildConditionRows(layout);
        JsonObject selected = conditionModel.selected();
        // Without a selected condition the inspector has no widgets; drawConditionCaptions
        // likewise draws nothing.
        if (selected == null) {
            return;
        }
        int inspectorX = layout.mainX() + leftWidth + 24;
        int labelWidth = 112;
        int fieldX = inspectorX + labelWidth;
        int availableWidth = Math.max(140, layout.mainX() + layout.mainWidth() - fieldX - 24);
        // The operator shown defaults to the type's first allowed operator when the condition has
        // no "op" property.
        String type = conditionType(selected);
        addButton(fieldX, top + 48, Math.min(280, availableWidth), selectorLabel(conditionTypeLabel(type)),
            this::openConditionTypeFlyout);
        addButton(fieldX, top + 78, Math.min(280, availableWidth),
            selectorLabel(LorvifenGameEditorText.literal(DialogueDocument.string(selected, "op", defaultOperator(type)))),
            this::openConditionOperatorFlyout);
        conditionKeyField = addField(fieldX, top + 124, Math.min(300, availableWidth), conditionKey(selected, type), 256);
        String operator = DialogueDocument.string(selected, "op", defaultOperator(type));
        // A value field is added only when the type and operator need one. Numeric value types get
        // a narrower 160-pixel box.
        if (showsConditionValue(type, operator)) {
            conditionValueField = addField(fieldX, top + 154,
                Math.min(numericConditionValue(type) ? 160 : 300, availableWidth),
                conditionValue(selected, type), 512);
        }
    }

    /**
     * Builds the effects tab: visibility, particle switches and particle type on the left, and
     * appearance selection, scale, billboard and item transform on the right.
     */
    private void initEffectsTab(Layout layout) {
        int gap = 24;
        int leftX = layout.mainX() + 16;
        int columnWidth = Math.max(260, (layout.mainWidth() - 48 - gap) / 2);
        int rightX = leftX + columnWidth + gap;
        int y = layout.contentY() + 48;
        int controlWidth = Math.min(COMPACT_CONTROL_WIDTH, columnWidth);
        addSwitch(leftX, y, controlWidth, tr("lorvifen.npc_spawner.effects.visible_label"), settings.visible(), button -> {
            commitCurrentFields();
            settings = copy(settings.spawnMode(), settings.redstoneGate(), settings.requireTarget(),
                settings.removeWhenInactive(), !settings.visible(), settings.spawnParticles(),
                settings.spawnParticleType());
            init();
        });
        addSwitch(leftX, y + 28, controlWidth, tr("lorvifen.npc_spawner.effects.particles_label"),
            settings.spawnParticles(), button -> {
                commitCurrentFields();
                settings = copy(settings.spawnMode(), settings.redstoneGate(), settings.requireTarget(),
                    settings.removeWhenInactive(), settings.visible(), !settings.spawnParticles(),
                    settings.spawnParticleType());
                init();
            });
        Button particle = addButton(leftX, y + 62, controlWidth, selectorLabel(Component.translatable(
            "lorvifen.npc_spawner.effects.particle_type", tr("lorvifen.npc_spawner.particle." + settings.spawnParticleType().id()))),
            this::openParticleFlyout);
        // The particle type stays visible but cannot be clicked while particles are off.
        particle.active = settings.spawnParticles();

        NpcSpawnerAppearance appearance = settings.appearance();
        addButton(rightX, y, controlWidth, Component.translatable(
            "lorvifen.npc_spawner.appearance.select", tr("lorvifen.npc_spawner.appearance." + appearance.type())),
            button -> openAppearancePicker());
        int fieldX = rightX + 112;
        int fieldWidth = Math.min(COMPACT_FIELD_WIDTH, Math.max(84, columnWidth - 112));
        // Scale text uses Float.toString. It can be edited only for custom appearances, which is
        // also the only case in which commitAppearanceScale reads it back.
        appearanceScaleField = addField(fieldX, y + 60, fieldWidth, Float.toString(appearance.scale()), 12);
        appearanceScaleField.active = appearance.custom();
        appearanceScaleField.setEditable(appearance.custom());
        Button billboard = addButton(rightX, y + 90, controlWidth, selectorLabel(Component.translatable(
            "lorvifen.npc_spawner.appearance.billboard", appearance.billboard())), this::openBillboardFlyout);
        billboard.active = appearance.custom();
        Button transform = addButton(rightX, y + 120, controlWidth, selectorLabel(Component.translatable(
            "lorvifen.npc_spawner.appearance.item_transform", appearance.itemTransform())), this::openItemTransformFlyout);
        // The item transform applies only when the appearance type is exactly "item".
        transform.active = "item".equals(appearance.type());
    }

    /**
     * Recomputes the visible catalogue rows from the filtered list. It runs each frame and before
     * clicks on the source tab, so hit areas always match what was drawn.
     */
    private void rebuildSourceRows() {
        sourceRows.clear();
        Layout l = layout();
        List<NpcSpawnerSourceSummary> values = filteredSources();
        int width = sourceInspectorX(l) - l.mainX() - 24;
        // The classification column is 35% of the table clamped to 116 to 168. A 572-wide table
        // gives 200, which is clamped to 168.
        int classWidth = sourceClassificationWidth(width);
        List<Integer> heights = new ArrayList<>();
        for (NpcSpawnerSourceSummary value : values) {
            String name = value.displayName().isBlank() ? value.name() : value.displayName();
            // Each row is at least 24 high and otherwise 14 pixels taller than the taller of its
            // wrapped name and wrapped classification. The name falls back to the plain name when
            // the display name is blank.
            heights.add(Math.max(SOURCE_ROW_HEIGHT, Math.max(
                labelHeight(name, width - classWidth - 26),
                labelHeight(classificationText(value.classificationId()), classWidth - 20)) + 14));
        }
        completeSourceRows.bounds(l.mainX() + 12, sourceListY(l), width,
            Math.max(1, l.contentY() + l.contentHeight() - 12 - sourceListY(l)), heights);
        // Cells index into the filtered list, so rows must be rebuilt whenever the filter, query
        // or scroll changes.
        for (LabelFlowLayout.Cell row : completeSourceRows.visible()) {
            sourceRows.add(new SourceRow(values.get(row.index()), row.x(), row.y(), row.width(), row.height()));
        }
    }

    /**
     * Recomputes visible pool rows. Each row stacks the source label above its expected
     * classification, so its height is the two wrapped heights plus 16, with at least 36.
     */
    private void rebuildAssignedSourceRows(Layout layout) {
        assignedSourceRows.clear();
        int x = sourceInspectorX(layout) + 12;
        int width = layout.mainX() + layout.mainWidth() - x - 12;
        List<Integer> heights = new ArrayList<>();
        for (NpcSpawnerSourceEntry value : assignedSources) {
            heights.add(Math.max(ASSIGNED_SOURCE_ROW_HEIGHT,
                labelHeight(assignedSourceLabel(value), Math.max(1, width - 130))
                    + labelHeight(classificationText(value.source().expectedClassificationId()),
                        Math.max(1, width - 130)) + 16));
        }
        // The pool list ends 84 pixels above the content bottom, leaving room for the weight and
        // action rows.
        completeAssignedRows.bounds(x, assignedSourceListY(layout), width,
            Math.max(1, layout.contentY() + layout.contentHeight() - 84 - assignedSourceListY(layout)),
            heights);
        for (LabelFlowLayout.Cell row : completeAssignedRows.visible()) {
            assignedSourceRows.add(new AssignedSourceRow(assignedSources.get(row.index()),
                row.x(), row.y(), row.width(), row.height()));
        }
    }

    /**
     * Recomputes visible condition rows from the model. Each row holds a one-line summary with a
     * 42-pixel allowance for the handle glyph and padding, at least 28 high.
     */
    private void rebuildConditionRows(Layout layout) {
        conditionRows.clear();
        int width = conditionListWidth(layout) - 24;
        List<Integer> heights = new ArrayList<>();
        for (int index = 0; index < conditionModel.size(); index++) {
            heights.add(Math.max(CONDITION_ROW_HEIGHT,
                labelHeight(conditionSummary(index), Math.max(1, width - 42)) + 16));
        }
        completeConditionRows.bounds(layout.mainX() + 12, conditionListY(layout), width,
            Math.max(1, layout.contentY() + layout.contentHeight() - 44 - conditionListY(layout)), heights);
        for (LabelFlowLayout.Cell row : completeConditionRows.visible()) {
            conditionRows.add(new ConditionRow(row.index(), row.x(), row.y(), row.width(), row.height()));
        }
    }

    /**
     * Draws everything in editor units under a scaling matrix. The mouse is divided by the same
     * scale and rounded, so at scale 0.75 a pointer at x 600 is treated as editor x 800.
     */
    @Override
    public void render(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        double scale = renderScale();
        int editorMouseX = (int) Math.round(mouseX / scale);
        int editorMouseY = (int) Math.round(mouseY / scale);
        graphics.pose().pushMatrix();
        graphics.pose().scale((float) scale, (float) scale);
        renderEditor(graphics, editorMouseX, editorMouseY, partialTick);
        graphics.pose().popMatrix();
    }

    /**
     * Draw order matters. Backgrounds and panels come first, then context and tab content, then
     * field frames, button and switch skins, then the real widgets on top of their frames, then
     * flowed captions, and finally the flyouts so they cover everything.
     */
    private void renderEditor(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        Layout layout = layout();
        int width = editorWidth();
        int height = editorHeight();
        graphics.fill(0, 0, width, height, -804253418);
        EditorTopbarLayout.drawDivider(graphics, width);
        DrmUiSkinRenderer.drawClientMainPanel(graphics, 6, 6, width - 12, height - 12, -266855132, -9800055);
        drawPanel(graphics, layout.mainX(), layout.contextY(), layout.mainWidth(), layout.contextHeight());
        drawPanel(graphics, layout.mainX(), layout.contentY(), layout.mainWidth(), layout.contentHeight());

        graphics.text(font, title, 612, 22, -6437377, false);
        graphics.text(font, Component.translatable(
            "lorvifen.npc_spawner.position", pos.getX(), pos.getY(), pos.getZ()), 612, 36, -6576200, false);

        // Label keys are reset once per frame before any tab draws. The flyouts reset them again
        // so their labels do not collide with the page's.
        completeLabels.beginFrame();
        if (tab == 0) {
            rebuildSourceRows();
            rebuildAssignedSourceRows(layout);
        } else if (tab == 2) {
            rebuildConditionRows(layout);
        }
        renderContext(graphics, layout);
        switch (tab) {
            case 0 -> renderSourceTab(graphics, layout, mouseX, mouseY);
            case 1 -> renderSpawnTab(graphics, layout);
            case 2 -> renderConditionsTab(graphics, layout, mouseX, mouseY);
            case 3 -> renderEffectsTab(graphics, layout);
            default -> {
            }
        }
        drawFieldStyles(graphics);
        drawStyledButtons(graphics, mouseX, mouseY);
        drawSwitches(graphics, mouseX, mouseY);
        // Iterates a snapshot of the children, clipping each widget to the region the caption flow
        // assigned to it.
        for (GuiEventListener child : List.copyOf(children())) {
            if (child instanceof AbstractWidget widget) {
                boolean clipped = captionFlow.clip(graphics, child);
                widget.extractRenderState(graphics, mouseX, mouseY, partialTick);
                captionFlow.unclip(graphics, clipped);
            }
        }
        captionFlow.draw(graphics);
        renderSelectorFlyout(graphics, mouseX, mouseY);
        renderLoadFlyout(graphics, mouseX, mouseY);
    }

    /**
     * Draws the load flyout when open. Each catalogue entry of library origin becomes a two-line
     * row: its best name, then its id and classification.
     */
    private void renderLoadFlyout(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        if (!loadOpen) {
            return;
        }
        EditorFlyoutUi.LoadLayout l =
            EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight());
        completeLabels.beginFrame();
        EditorFlyoutUi.begin(graphics, editorWidth(), editorHeight());
        try {
            EditorFlyoutUi.drawPanel(graphics, l.x(), l.y(), l.width(), l.height());
            completeLabels.draw(graphics, font, "load-title",
                tr("lorvifen.npc_spawner.load.title").getString(), l.titleX(), l.titleY(),
                l.width() - 36, 20, -5767312, false, false, null);
            completeLabels.draw(graphics, font, "load-help",
                tr("lorvifen.npc_spawner.load.help").getString(), l.extensionX(), l.extensionY(),
                l.extensionWidth(), 24, -5326907, false, false, null);
            DrmUiSkinRenderer.drawClientTextField(graphics, l.searchX(), l.searchY(), l.searchWidth(),
                l.searchHeight(), loadSearchField != null && loadSearchField.isFocused());
            if (loadSearchField != null) {
                loadSearchField.extractRenderState(graphics, mouseX, mouseY, 0.0F);
            }

            List<NpcSpawnerSourceSummary> values = filteredLoadSources();
            completeLoadRows.entries(values.stream().map(e -> List.of(
                LorvifenGameEditorText.literal(firstNonBlank(e.displayName(), firstNonBlank(
                    e.name(), e.sourceId()))),
                LorvifenGameEditorText.literal(e.sourceId() + " \u00b7 "
                    + classificationText(e.classificationId())))) .toList());
            completeLoadRows.bounds(font, l.listX(), l.listY(), l.listWidth(), l.listHeight());
            int selected = -1;
            // Finds the highlighted row by matching the stored id against the current filtered
            // list. When nothing matches, -1 is passed and no row is highlighted.
            for (int i = 0; i < values.size(); i++) {
                if (values.get(i).sourceId().equals(selectedLoadSourceId)) {
                    selected = i;
                }
            }
            completeLoadRows.draw(graphics, font, selected, mouseX, mouseY);

            // The load button is drawn active only while a row is selected. Clicking it with no
            // selection returns early in loadSelectedSource.
            drawLoadFlyoutButton(graphics, l.primaryX(), l.footerY(), l.primaryWidth(),
                tr("lorvifen.editor.topbar.load"), !selectedLoadSourceId.isBlank(), mouseX, mouseY);
            drawLoadFlyoutButton(graphics, l.cancelX(), l.footerY(), l.cancelWidth(),
                tr("lorvifen.editor.select.cancel"), true, mouseX, mouseY);
        } finally {
            EditorFlyoutUi.end(graphics);
        }
    }

    /**
     * Hover is shown only on active buttons. The label key includes x so the load and cancel
     * buttons keep separate label entries.
     */
    private void drawLoadFlyoutButton(GuiGraphicsExtractor graphics, int x, int y, int width,
                                      Component label, boolean active, int mouseX, int mouseY) {
        boolean hover = active && inside(mouseX, mouseY, x, y, width, 20);
        DrmUiSkinRenderer.drawClientControl(graphics, x, y, width, 20, active, hover);
        completeLabels.draw(graphics, font, "load-button:" + x, label.getString(),
            x + 4, y + 2, width - 8, 16, active ? -2564632 : -8419178, false, true, null);
    }

    /**
     * Draws the shared context panel. On the left are the tab title, the pool size out of 64 and
     * the total weight; in the middle are runtime readings; help and status lines appear below.
     */
    private void renderContext(GuiGraphicsExtractor graphics, Layout layout) {
        int x = layout.mainX() + 16;
        int y = layout.contextY() + 12;
        int enabledX = layout.mainX() + layout.mainWidth() - 196;
        int runtimeX = enabledX - 220;
        String key = switch (tab) {
            case 1 -> "lorvifen.npc_spawner.spawn.title";
            case 2 -> "lorvifen.npc_spawner.conditions.title";
            case 3 -> "lorvifen.npc_spawner.effects.title";
            default -> "lorvifen.npc_spawner.source.title";
        };
        completeLabels.drawParagraphs(graphics, font, "pool", List.of(tr(key),
            tr("lorvifen.npc_spawner.source.pool_summary", assignedSources.size(), 64),
            tr("lorvifen.npc_spawner.source.total_weight",
                NpcSpawnerSourceEntry.totalWeight(assignedSources))),
            x, y, Math.max(1, runtimeX - x - 16), 54, -2564632, false, false, null, 1.0F);
        List<Component> runtime = new ArrayList<>();
        runtime.add(tr("lorvifen.npc_spawner.summary.active", activeCount));
        runtime.add(tr("lorvifen.npc_spawner.summary.target",
            tr(targetPresent ? "lorvifen.common.on" : "lorvifen.common.off")));
        if (!lastReason.isBlank()) {
            // The last reason from the server is used as a translation key, not displayed as
            // literal text.
            runtime.add(tr("lorvifen.npc_spawner.summary.last_reason", tr(lastReason)));
        }
        completeLabels.drawParagraphs(graphics, font, "runtime", runtime,
            runtimeX, y, Math.max(1, enabledX - runtimeX - 8), 54, -6576200, false,
            false, null, 1.0F);
        // Only the conditions and effects tabs show a help line, at context offset 72. The status
        // line sits at 96 and is at least 12 high.
        if (tab == 2 || tab == 3) {
            completeLabels.draw(graphics, font, "tab-help", tr(tab == 2
                ? "lorvifen.npc_spawner.conditions.help" : "lorvifen.npc_spawner.effects.help").getString(),
                x, layout.contextY() + 72, layout.mainWidth() - 32, 20, -5326907, false,
                false, null);
        }
        if (!statusText().isBlank()) {
            completeLabels.draw(graphics, font, "status", statusText(), x, layout.contextY() + 96,
                layout.mainWidth() - 32, Math.max(12, layout.tabsY() - layout.contextY() - 102),
                statusSuccess ? -5767312 : -29317, false, false, null);
        }
    }

    /**
     * Draws the source tab: the catalogue table with headings and a classification column, and the
     * pool table with each entry's share of the total weight.
     */
    private void renderSourceTab(GuiGraphicsExtractor graphics, Layout layout, int mouseX, int mouseY) {
        int inspectorX = sourceInspectorX(layout);
        graphics.fill(inspectorX, layout.contentY() + 1, inspectorX + 1,
            layout.contentY() + layout.contentHeight() - 1, -12168865);
        graphics.text(font, tr("lorvifen.npc_spawner.source.list"),
            layout.mainX() + 12, layout.contentY() + 14, -7489537, false);
        graphics.text(font, tr("lorvifen.npc_spawner.source.pool"),
            inspectorX + 12, layout.contentY() + 14, -7489537, false);

        int tableX = layout.mainX() + 12;
        int tableWidth = inspectorX - layout.mainX() - 24;
        int classificationWidth = sourceClassificationWidth(tableWidth);
        // The divider marks where the classification column starts, at the table's right edge
        // minus that column's width, matching the split used when row heights were computed.
        int divider = tableX + tableWidth - classificationWidth;
        int headingHeight = sourceHeadingHeight(layout);
        int headingY = sourceListY(layout) - headingHeight;
        graphics.fill(tableX, headingY, tableX + tableWidth, sourceListY(layout), -14670547);
        graphics.outline(tableX, headingY, tableWidth, headingHeight, -12037793);
        graphics.fill(divider, headingY, divider + 1, sourceListY(layout), -12037793);
        EditorLabelUi.drawControl(graphics, font, tr("lorvifen.npc_spawner.source.column.name"),
            tableX + 8, headingY, Math.max(1, tableWidth - classificationWidth - 16),
            headingHeight, 0, false, -5326907, false);
        int classificationCenterX = divider + classificationWidth / 2;
        EditorLabelUi.drawControl(graphics, font, tr("lorvifen.npc_spawner.source.column.classification"),
            classificationCenterX - (classificationWidth - 16) / 2, headingY,
            classificationWidth - 16, headingHeight,
            2, true, -5326907, false);
        // Rows are drawn inside the list's clip area, and the clip is always ended in finally so a
        // failing draw cannot leave later drawing clipped.
        completeSourceRows.clip(graphics);
        try {
            for (SourceRow row : sourceRows) {
                boolean selected = row.summary().sourceId().equals(selectedSourceId);
                // Catalogue rows already in the pool are detected by id, so they can be styled as
                // assigned.
                boolean currentRow = assignedSources.stream().anyMatch(entry -> row.summary().sourceId().equals(
                    entry.source().sourceId()));
                boolean hovered = inside(mouseX, mouseY, row.x(), row.y(), row.width(), row.height());
                int fill = selected ? -14337190 : hovered ? -13880256 : -1256250840;
                int border = currentRow ? -5767312 : selected ? -8669697 : -12168865;
                DrmUiSkinRenderer.drawClientRow(graphics, row.x(), row.y(), row.width(),
                    row.height(), selected, hovered);
                graphics.fill(row.x(), row.y() + row.height() - 1,
                    row.x() + row.width(), row.y() + row.height(), -12959926);
                graphics.fill(row.x() + row.width() - classificationWidth, row.y(),
                    row.x() + row.width() - classificationWidth + 1, row.y() + row.height(), -12037793);
                String label = row.summary().displayName().isBlank() ? row.summary().name()
                    : row.summary().displayName();
                EditorLabelUi.draw(graphics, font, LorvifenGameEditorText.literal(label),
                    row.x() + 8, row.y() + 7,
                    row.width() - classificationWidth - 16, -1906448, false);
                EditorLabelUi.drawControl(graphics, font, LorvifenGameEditorText.literal(classificationText(row.summary().classificationId())),
                    row.x() + row.width() - classificationWidth / 2 - (classificationWidth - 16) / 2,
                    row.y() + 7, classificationWidth - 16, Math.max(1, row.height() - 14),
                    2, true, -7489537, false);
            }
        } finally {
            completeSourceRows.endClip(graphics);
        }
        if (sourceRows.isEmpty()) {
            graphics.text(font, tr("lorvifen.npc_spawner.source.empty"),
                layout.mainX() + 20, sourceListY(layout) + 8, -5326907, false);
        }
        completeSourceRows.drawBar(graphics);

        int assignedX = inspectorX + 12;
        int assignedWidth = layout.mainX() + layout.mainWidth() - assignedX - 12;
        int chanceWidth = Math.min(104, Math.max(84, assignedWidth * 34 / 100));
        int assignedDivider = assignedX + assignedWidth - chanceWidth;
        graphics.fill(assignedX, assignedSourceListY(layout) - 20,
            assignedX + assignedWidth, assignedSourceListY(layout), -14670547);
        graphics.outline(assignedX, assignedSourceListY(layout) - 20,
            assignedWidth, 20, -12037793);
        graphics.fill(assignedDivider, assignedSourceListY(layout) - 20,
            assignedDivider + 1, assignedSourceListY(layout), -12037793);
        graphics.text(font, tr("lorvifen.npc_spawner.source.column.assigned"),
            assignedX + 8, assignedSourceListY(layout) - 14, -5326907, false);
        graphics.centeredText(font, tr("lorvifen.npc_spawner.source.column.chance"),
            assignedDivider + chanceWidth / 2, assignedSourceListY(layout) - 14, -5326907);
        // Total weight is computed once for all rows. Each row shows its weight as a percentage of
        // that total.
        int totalWeight = NpcSpawnerSourceEntry.totalWeight(assignedSources);
        completeAssignedRows.clip(graphics);
        try {
            for (AssignedSourceRow row : assignedSourceRows) {
                NpcSpawnerSourceEntry entry = row.entry();
                boolean selected = entry.source().sourceId().equals(selectedAssignedSourceId);
                boolean hovered = inside(mouseX, mouseY, row.x(), row.y(), row.width(), row.height());
                DrmUiSkinRenderer.drawClientRow(graphics, row.x(), row.y(), row.width(),
                    row.height(), selected, hovered);
                graphics.fill(row.x(), row.y() + row.height() - 1,
                    row.x() + row.width(), row.y() + row.height(), -12959926);
                graphics.fill(row.x() + row.width() - chanceWidth, row.y(),
                    row.x() + row.width() - chanceWidth + 1, row.y() + row.height(), -12037793);
                EditorLabelUi.draw(graphics, font,
                    LorvifenGameEditorText.literal(assignedSourceLabel(entry)), row.x() + 8,
                    row.y() + 6, row.width() - chanceWidth - 16, -1906448, false);
                // The classification line is placed 9 pixels below the top plus the wrapped height
                // of the label above it, using the same width as that label, so the two lines
                // never overlap.
                EditorLabelUi.draw(graphics, font,
                    LorvifenGameEditorText.literal(classificationText(entry.source().expectedClassificationId())),
                    row.x() + 8,
                    row.y() + 9 + labelHeight(assignedSourceLabel(entry),
                        row.width() - chanceWidth - 16),
                    row.width() - chanceWidth - 16, -7489537, false);
                // Formats the share with one decimal place and a dot separator via Locale.ROOT.
                // Weights of 30 and 90 show as "25.0% (30)" and "75.0% (90)". A zero total shows
                // "0.0%" to avoid dividing by zero.
                String chance = totalWeight <= 0 ? "0.0%" : String.format(Locale.ROOT,
                    "%.1f%%", entry.weight() * 100.0 / totalWeight);
                EditorLabelUi.drawControl(graphics, font,
                    LorvifenGameEditorText.literal(chance + " (" + entry.weight() + ")"),
                    row.x() + row.width() - chanceWidth / 2 - (chanceWidth - 8) / 2,
                    row.y() + 12, chanceWidth - 8, 20, 2, true, -5767312, false);
            }
        } finally {
            completeAssignedRows.endClip(graphics);
        }
        if (assignedSourceRows.isEmpty()) {
            graphics.text(font, tr("lorvifen.npc_spawner.source.pool_empty"),
                assignedX + 8, assignedSourceListY(layout) + 8, -5326907, false);
        }
        completeAssignedRows.drawBar(graphics);
        // The weight caption sits 71 pixels above the content bottom, level with the weight field
        // created 76 pixels up.
        spawnerCaption(graphics, tr("lorvifen.npc_spawner.source.weight"), assignedX,
            layout.contentY() + layout.contentHeight() - 71, 80, -2564632);
    }

    /**
     * Draws the spawn tab's headings, dividers and field labels. buildCaptionFlow also calls it
     * with null graphics, so every draw here must go through spawnerCaption, spawnerDivider or
     * drawFieldLabel, which do not touch graphics while collecting.
     */
    private void renderSpawnTab(GuiGraphicsExtractor graphics, Layout layout) {
        int leftX = layout.mainX() + 16;
        int gap = 24;
        int columnWidth = Math.max(260, (layout.mainWidth() - 48 - gap) / 2);
        int rightX = leftX + columnWidth + gap;
        int firstY = layout.contentY() + 42;
        spawnerCaption(graphics, tr("lorvifen.npc_spawner.spawn.general"), leftX, layout.contentY() + 16, 0, -7489537);
        spawnerCaption(graphics, tr("lorvifen.npc_spawner.spawn.limits"), rightX, layout.contentY() + 16, 0, -7489537);
        spawnerDivider(graphics, leftX, layout.contentY() + 31, leftX + columnWidth, layout.contentY() + 32, -12959926);
        spawnerDivider(graphics, rightX, layout.contentY() + 31, rightX + columnWidth,
            layout.contentY() + 32, -12959926);
        spawnerDivider(graphics, leftX + columnWidth + gap / 2, layout.contentY() + 12,
            leftX + columnWidth + gap / 2 + 1, layout.contentY() + layout.contentHeight() - 12, -12959926);

        spawnerDivider(graphics, leftX, firstY + 61, leftX + columnWidth, firstY + 62, -12959926);
        // Label offsets of 5, 33, 61 and 89 sit 5 pixels below the field rows at 0, 28, 56 and 84
        // in initSpawnTab. Both methods must change together.
        drawFieldLabel(graphics, "lorvifen.npc_spawner.field.cooldown", rightX, firstY + 5);
        drawFieldLabel(graphics, "lorvifen.npc_spawner.field.max_active", rightX, firstY + 33);
        drawFieldLabel(graphics, "lorvifen.npc_spawner.field.wave_size", rightX, firstY + 61);
        drawFieldLabel(graphics, "lorvifen.npc_spawner.field.target_radius", rightX, firstY + 89);
        // The position block starts 202 pixels into the content area, the same offset initSpawnTab
        // uses for the offset and radius fields.
        int positionY = layout.contentY() + 202;
        spawnerCaption(graphics, tr("lorvifen.npc_spawner.spawn.position"), rightX, positionY - 24, 0, -7489537);
        spawnerDivider(graphics, rightX, positionY - 10, rightX + columnWidth, positionY - 9, -12959926);
        drawFieldLabel(graphics, "lorvifen.npc_spawner.field.offset_x", rightX, positionY + 5);
        drawFieldLabel(graphics, "lorvifen.npc_spawner.field.offset_y", rightX, positionY + 33);
        drawFieldLabel(graphics, "lorvifen.npc_spawner.field.offset_z", rightX, positionY + 61);
        drawFieldLabel(graphics, "lorvifen.npc_spawner.field.spawn_radius", rightX, positionY + 89);
    }

    /**
     * Draws the condition list with a handle glyph and summary per row, a drop marker during
     * drags, an empty message, and the inspector captions.
     */
    private void renderConditionsTab(GuiGraphicsExtractor graphics, Layout layout, int mouseX, int mouseY) {
        int leftWidth = conditionListWidth(layout);
        int dividerX = layout.mainX() + leftWidth;
        graphics.fill(dividerX, layout.contentY() + 1, dividerX + 1,
            layout.contentY() + layout.contentHeight() - 1, -12168865);
        graphics.text(font, tr("screen.lorvifen.condition_editor.list"),
            layout.mainX() + 12, layout.contentY() + 14, -7489537, false);
        EditorLabelUi.draw(graphics, font, LorvifenGameEditorText.literal(
            tr("lorvifen.npc_spawner.conditions.drag_hint").getString()),
            layout.mainX() + 104,
            layout.contentY() + 14, Math.max(20, leftWidth - 112), -8419178, false);
        graphics.text(font, tr("screen.lorvifen.condition_editor.details"),
            dividerX + 16, layout.contentY() + 14, -7489537, false);
        completeConditionRows.clip(graphics);
        try {
            for (ConditionRow row : conditionRows) {
                boolean selected = row.index() == conditionModel.selectedIndex();
                boolean hovered = inside(mouseX, mouseY, row.x(), row.y(), row.width(), row.height());
                int fill = selected ? -869381008 : hovered ? -869584581 : -1440733648;
                if (row.index() == draggingConditionIndex) {
                    fill = -2008786318;
                }
                int border = selected ? -8669697 : hovered ? -9865076 : -12168865;
                DrmUiSkinRenderer.drawClientRow(graphics, row.x(), row.y(), row.width(),
                    row.height(), selected, hovered);
                graphics.text(font, "\u2261", row.x() + 7, row.y() + 8, -7489537, false);
                EditorLabelUi.draw(graphics, font, LorvifenGameEditorText.literal(conditionSummary(row.index())),
                    row.x() + 22, row.y() + 8,
                    row.width() - 32, -1906448, false);
            }
        } finally {
            completeConditionRows.endClip(graphics);
        }
        // The marker is drawn after the list clip ends, so it is not clipped at the list edges.
        drawConditionDropMarker(graphics);
        if (conditionModel.size() == 0) {
            graphics.text(font, tr("screen.lorvifen.condition_editor.empty"),
                layout.mainX() + 20, conditionListY(layout) + 8, -5326907, false);
        }
        completeConditionRows.drawBar(graphics);
        drawConditionCaptions(graphics, layout);
    }

    /**
     * Draws the effects tab's headings, dividers and appearance captions. Like renderSpawnTab, it
     * is also called with null graphics during caption collection, so it uses only the caption and
     * divider helpers.
     */
    private void renderEffectsTab(GuiGraphicsExtractor graphics, Layout layout) {
        int gap = 24;
        int leftX = layout.mainX() + 16;
        int columnWidth = Math.max(260, (layout.mainWidth() - 48 - gap) / 2);
        int rightX = leftX + columnWidth + gap;
        int y = layout.contentY() + 48;
        spawnerCaption(graphics, tr("lorvifen.npc_spawner.effects.spawn_effect"), leftX, layout.contentY() + 16, 0, -6437377);
        spawnerCaption(graphics, tr("lorvifen.npc_spawner.appearance.title"), rightX, layout.contentY() + 16, 0, -6437377);
        spawnerDivider(graphics, leftX, layout.contentY() + 31, leftX + columnWidth, layout.contentY() + 32, -12959926);
        spawnerDivider(graphics, rightX, layout.contentY() + 31, rightX + columnWidth, layout.contentY() + 32, -12959926);
        spawnerDivider(graphics, leftX + columnWidth + gap / 2, layout.contentY() + 12,
            leftX + columnWidth + gap / 2 + 1, layout.contentY() + layout.contentHeight() - 12, -12959926);
        NpcSpawnerAppearance appearance = settings.appearance();
        spawnerCaption(graphics, tr("lorvifen.npc_spawner.appearance.registry_id"), rightX, y + 35, 0, -2564632);
        // A blank registry id is shown as the translated default label instead of an empty line.
        spawnerCaption(graphics, appearance.registryId().isBlank()
            ? tr("lorvifen.npc_spawner.appearance.default").getString() : appearance.registryId(),
            rightX + 108, y + 35, columnWidth - 112, -7489537);
        spawnerCaption(graphics, tr("lorvifen.npc_spawner.appearance.scale"), rightX, y + 65, 0, -2564632);
    }

    /**
     * Routes a press in editor units. The load flyout and then the selector flyout take it
     * exclusively. Otherwise the label, caption-flow and list components get the first chance,
     * then widgets, then row selection on the source and conditions tabs.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        double x = mouseX / renderScale();
        double y = mouseY / renderScale();
        if (loadOpen) {
            return handleLoadFlyoutClick(x, y, button);
        }
        if (selectorFlyout != null) {
            return handleSelectorFlyoutClick(x, y, button);
        }
        // Rows are rebuilt before hit testing so they reflect the current filter and scroll, not
        // the last frame's layout.
        if (tab == 0) {
            rebuildSourceRows();
            rebuildAssignedSourceRows(layout());
        } else if (tab == 2) {
            rebuildConditionRows(layout());
        }
        if (completeLabels.clicked(x, y, button) || captionFlow.click(x, y, button)) {
            return true;
        }
        // The list components get the left press first. If one consumes it, row selection below
        // does not run for that press.
        if (button == 0 && ((tab == 0 && (completeSourceRows.click(x, y, button)
            || completeAssignedRows.click(x, y, button)))
            || (tab == 2 && completeConditionRows.click(x, y, button)))) {
            return true;
        }
        if (button == 0) {
            resetConditionDrag();
            layout();
        }
        for (GuiEventListener listener : children()) {
            // A widget receives the press only where the caption flow allows it, so a control
            // clipped out of its region cannot be hit through a neighbouring one.
            if (captionFlow.allows(listener, x, y) && DrmInput.mouseClicked(listener, x, y, button)) {
                setFocused(listener);
                return true;
            }
        }
        if (button == 0 && tab == 0) {
            for (SourceRow row : sourceRows) {
                // Requiring the point to be inside the list viewport stops presses on parts of
                // rows that are scrolled out of view from selecting them.
                if (completeSourceRows.contains(x, y) && inside(x, y, row.x(), row.y(), row.width(), row.height())) {
                    selectedSourceId = row.summary().sourceId();
                    // A new selection changes which buttons are enabled and what the weight box
                    // shows, so the widgets are rebuilt.
                    init();
                    return true;
                }
            }
            for (AssignedSourceRow row : assignedSourceRows) {
                if (completeAssignedRows.contains(x, y) && inside(x, y, row.x(), row.y(), row.width(), row.height())) {
                    selectedAssignedSourceId = row.entry().source().sourceId();
                    init();
                    return true;
                }
            }
        }
        if (button == 0 && tab == 2) {
            for (ConditionRow row : conditionRows) {
                if (completeConditionRows.contains(x, y)
                    && inside(x, y, row.x(), row.y(), row.width(), row.height())) {
                    // The outgoing condition's fields are committed before the selection changes,
                    // because init then builds the inspector fields for the new selection.
                    commitConditionFields();
                    conditionModel.select(row.index());
                    syncConditionSettings();
                    init();
                    // A press only arms a drag. mouseDragged turns it into a real drag, and
                    // mouseReleased either drops it or clears it.
                    pendingConditionDragIndex = row.index();
                    conditionDragStartX = x;
                    conditionDragStartY = y;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Offers the drag to labels, the caption flow and every list first. Then the load flyout
     * swallows drags, and the selector flyout swallows drags. On the conditions tab an armed row
     * press becomes a reorder drag.
     */
    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        double scale = renderScale();
        double x = mouseX / scale;
        double y = mouseY / scale;
        if (completeLabels.dragged(x, y, button) || captionFlow.drag(x, y, button)
            || completeSourceRows.drag(x, y, button) || completeAssignedRows.drag(x, y, button)
            || completeConditionRows.drag(x, y, button) || completeLoadRows.mouseDragged(x, y, button)
            || completeSelectorRows.mouseDragged(x, y, button)) {
            return true;
        }
        if (loadOpen) {
            if (button == 0 && loadScrollbarDragging) {
                updateLoadScrollFromMouse(y);
            }
            return true;
        }
        if (button == 0 && draggingScrollbar != ScrollbarTarget.NONE) {
            updateScrollbarDrag(y);
            return true;
        }
        if (selectorFlyout != null) {
            return true;
        }
        if (button == 0 && tab == 2 && pendingConditionDragIndex >= 0) {
            if (draggingConditionIndex < 0) {
                double dx = x - conditionDragStartX;
                double dy = y - conditionDragStartY;
                // A drag starts only once the pointer has moved at least 4 pixels.
                if (dx * dx + dy * dy < 16.0) {
                    return true;
                }
                draggingConditionIndex = pendingConditionDragIndex;
            }
            // Within 10 pixels of the list's top or bottom edge, a half-step wheel delta is passed
            // to the list so it scrolls while a row is held there. The pointer is clamped into the
            // list first so the wheel lands on it.
            Layout layout = layout();
            int listTop = conditionListY(layout);
            int listBottom = layout.contentY() + layout.contentHeight() - 44;
            double edgeDelta = y < listTop + 10 ? 0.5
                : y > listBottom - 10 ? -0.5 : 0.0;
            if (edgeDelta != 0.0) {
                completeConditionRows.wheel(layout.mainX() + 16,
                    Math.max(listTop, Math.min(listBottom - 1, y)), edgeDelta);
            }
            // Rows are rebuilt after any auto-scroll so the insertion index is measured against
            // the rows now visible.
            rebuildConditionRows(layout);
            conditionDropIndex = conditionInsertionAt(y);
            return true;
        }
        // Falls back to the base class with position and deltas converted to editor units.
        return super.mouseDragged(x, y, button, dragX / scale, dragY / scale);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        double scale = renderScale();
        double x = mouseX / scale;
        double y = mouseY / scale;
        // Uses non-short-circuit | so every component receives the release, even after an earlier
        // one reports it was dragging. Otherwise a later component could be left in a dragging
        // state.
        if (completeLabels.released(button) | captionFlow.release(button)
                | completeSourceRows.release(button) | completeAssignedRows.release(button)
                | completeConditionRows.release(button) | completeLoadRows.mouseReleased(button)
                | completeSelectorRows.mouseReleased(button)) {
            return true;
        }
        if (loadOpen) {
            if (button == 0) {
                loadScrollbarDragging = false;
                loadScrollbarGrabOffsetY = 0;
            }
            return true;
        }
        if (button == 0 && draggingScrollbar != ScrollbarTarget.NONE) {
            stopScrollbarDrag();
            return true;
        }
        if (selectorFlyout != null) {
            return true;
        }
        if (button == 0 && pendingConditionDragIndex >= 0) {
            // A drop happens only if the press became a drag and a valid insertion was found. The
            // values are captured before resetConditionDrag clears them.
            boolean dragged = draggingConditionIndex >= 0 && conditionDropIndex >= 0;
            int insertion = conditionDropIndex;
            resetConditionDrag();
            if (dragged) {
                // Only the selected condition can be moved, which works because the press that
                // armed the drag also selected that row.
                conditionModel.moveSelectedTo(insertion);
                syncConditionSettings();
                ensureConditionSelectionVisible(layout());
                init();
            }
            return true;
        }
        return super.mouseReleased(x, y, button);
    }

    /**
     * Wheel input goes to overflowing labels first. The load flyout and selector flyout then take
     * it exclusively. Otherwise it goes to the caption flow and then to the lists of the current
     * tab.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        double x = mouseX / renderScale();
        double y = mouseY / renderScale();
        if (completeLabels.wheelOverflow(x, y, scrollY)) {
            return true;
        }
        if (loadOpen) {
            return completeLoadRows.wheel(x, y, scrollY);
        }
        if (selectorFlyout != null) {
            return completeSelectorRows.wheel(x, y, scrollY);
        }
        if (captionFlow.wheel(x, y, scrollY)) {
            return true;
        }
        if (tab == 0) {
            return completeSourceRows.wheel(x, y, scrollY)
                || completeAssignedRows.wheel(x, y, scrollY);
        }
        if (tab == 2) {
            return completeConditionRows.wheel(x, y, scrollY);
        }
        return false;
    }

    /**
     * While a flyout is open, every key is consumed. Escape closes it, Enter confirms a load, and
     * other keys go to its search field, so nothing reaches the widgets behind.
     */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (loadOpen) {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                closeLoadFlyout();
            } else if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
                loadSelectedSource();
            } else if (loadSearchField != null) {
                loadSearchField.keyPressed(keyCode, scanCode, modifiers);
            }
            return true;
        }
        if (selectorFlyout != null) {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                closeSelectorFlyout();
            } else if (selectorSearchField != null) {
                selectorSearchField.keyPressed(keyCode, scanCode, modifiers);
            }
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * Typed characters go only to the open flyout's search field, if any, and are consumed even
     * when the flyout has no search field.
     */
    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (loadOpen) {
            if (loadSearchField != null) {
                loadSearchField.charTyped(codePoint, modifiers);
            }
            return true;
        }
        if (selectorFlyout != null) {
            if (selectorSearchField != null) {
                selectorSearchField.charTyped(codePoint, modifiers);
            }
            return true;
        }
        return super.charTyped(codePoint, modifiers);
    }

    /**
     * Commits the outgoing tab's fields and ends any drag, flyout or scrollbar interaction before
     * rebuilding for the new tab.
     */
    private void switchTab(int target) {
        commitCurrentFields();
        resetConditionDrag();
        closeSelectorFlyout();
        stopScrollbarDrag();
        tab = clamp(target, 0, TAB_KEYS.length - 1);
        init();
    }

    /**
     * Restores the draft and conditions from the last server copy without committing, so typed
     * text is discarded with the rest of the local edits. Nothing is sent to the server.
     */
    private void resetDraft() {
        settings = serverSettings;
        conditionModel = new DialogueConditionGroupEditorModel(serverSettings.targetConditions());
        conditionScroll = 0;
        completeConditionRows.reset();
        init();
    }

    /**
     * Commits fields and opens the load flyout with an empty query and no selection. init then
     * adds its search field.
     */
    private void openLoadFlyout() {
        commitCurrentFields();
        closeSelectorFlyout();
        stopScrollbarDrag();
        loadOpen = true;
        loadQuery = "";
        selectedLoadSourceId = "";
        loadScroll = 0;
        completeLoadRows.reset();
        loadScrollbarDragging = false;
        loadScrollbarGrabOffsetY = 0;
        init();
    }

    private void closeLoadFlyout() {
        loadOpen = false;
        loadSearchField = null;
        loadQuery = "";
        selectedLoadSourceId = "";
        loadScroll = 0;
        completeLoadRows.reset();
        loadScrollbarDragging = false;
        loadScrollbarGrabOffsetY = 0;
        init();
    }

    /**
     * Copies the chosen library source into the catalogue selection and assigns it through
     * assignSelected, which sends the draft settings and then the assign request.
     */
    private void loadSelectedSource() {
        if (selectedLoadSourceId.isBlank()) {
            return;
        }
        selectedSourceId = selectedLoadSourceId;
        loadOpen = false;
        loadSearchField = null;
        loadScrollbarDragging = false;
        assignSelected();
    }

    /**
     * Every press is consumed while the flyout is open. Right presses are ignored. A press in the
     * search area focuses it, a row press only selects, and the footer buttons load or cancel.
     * Presses elsewhere leave the flyout open.
     */
    private boolean handleLoadFlyoutClick(double mouseX, double mouseY, int button) {
        if (button != 0) {
            return true;
        }
        EditorFlyoutUi.LoadLayout layout =
            EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight());
        if (loadSearchField != null && inside(mouseX, mouseY, layout.searchX(),
            layout.searchY(), layout.searchWidth(), layout.searchHeight())) {
            loadSearchField.mouseClicked(mouseX, mouseY, button);
            loadSearchField.setFocused(true);
            return true;
        }
        if (loadSearchField != null) {
            loadSearchField.setFocused(false);
        }
        if (completeLabels.clicked(mouseX, mouseY, button)
            || completeLoadRows.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        // Row hits are resolved against the same filtered list the flyout draws, so the index maps
        // to the entry under the pointer.
        int selected = completeLoadRows.at(mouseX, mouseY);
        List<NpcSpawnerSourceSummary> values = filteredLoadSources();
        if (selected >= 0 && selected < values.size()) {
            selectedLoadSourceId = values.get(selected).sourceId();
            return true;
        }
        if (inside(mouseX, mouseY, layout.primaryX(), layout.footerY(),
            layout.primaryWidth(), 20)) {
            loadSelectedSource();
            return true;
        }
        if (inside(mouseX, mouseY, layout.cancelX(), layout.footerY(),
            layout.cancelWidth(), 20)) {
            closeLoadFlyout();
            return true;
        }
        return true;
    }

    private void updateLoadScrollFromMouse(double mouseY) {
        EditorFlyoutUi.LoadLayout layout =
            EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight());
        int visible = layout.visibleRows(22);
        loadScroll = EditorFlyoutUi.loadScrollFromMouse(layout, filteredLoadSources().size(),
            visible, mouseY, loadScrollbarGrabOffsetY);
        rebuildLoadSourceRows();
    }

    /**
     * Commits fields and sends the entire draft. The screen's values refresh when the server's
     * reply reaches applyServerState.
     */
    private void saveSettings() {
        commitCurrentFields();
        NpcSpawnerNetworking.updateSettings(pos, settings);
    }

    /**
     * Requires a catalogue selection; without one, only an error status is shown and nothing is
     * sent.
     */
    private void assignSelected() {
        commitCurrentFields();
        if (selectedSourceId.isBlank()) {
            reportError("lorvifen.npc_spawner.error.select_source", "");
            return;
        }
        // Send the current settings before adding the selected source.
        NpcSpawnerNetworking.updateSettings(pos, settings);
        NpcSpawnerNetworking.assign(pos, selectedSourceId);
    }

    /**
     * Sends the draft settings, then asks the server to clear the pool, so pending setting edits
     * are not lost by the clear.
     */
    private void clearSource() {
        commitCurrentFields();
        NpcSpawnerNetworking.updateSettings(pos, settings);
        NpcSpawnerNetworking.clear(pos);
    }

    /**
     * Requires a pool selection. The draft is sent before the removal request, as with adding.
     */
    private void removeSelectedSource() {
        commitCurrentFields();
        if (selectedAssignedSourceId.isBlank()) {
            reportError("lorvifen.npc_spawner.error.select_assigned_source", "");
            return;
        }
        NpcSpawnerNetworking.updateSettings(pos, settings);
        NpcSpawnerNetworking.removeSource(pos, selectedAssignedSourceId);
    }

    private void clearSources() {
        clearSource();
    }

    /**
     * Validates the typed weight on the client before sending. Unparsable text becomes -1 and goes
     * through validWeight like any other value. Only the weight update is sent, not the draft
     * settings.
     */
    private void applySourceWeight() {
        NpcSpawnerSourceEntry selected = selectedAssignedSource();
        if (selected == null || sourceWeightField == null) {
            reportError("lorvifen.npc_spawner.error.select_assigned_source", "");
            return;
        }
        int weight = parseInt(sourceWeightField.getValue(), -1);
        if (!NpcSpawnerSourceEntry.validWeight(weight)) {
            reportError("lorvifen.npc_spawner.error.invalid_weight", "");
            return;
        }
        NpcSpawnerNetworking.updateSourceWeight(pos, selected.source().sourceId(), weight);
    }

    /**
     * Writes numeric fields, then scale, then condition fields into the draft. Conditions are
     * synced last because commitConditionFields edits the selected condition object in place, and
     * only the sync copies the result into settings.
     */
    private void commitCurrentFields() {
        commitNumericFields();
        commitAppearanceScale();
        commitConditionFields();
        syncConditionSettings();
    }

    private void commitNumericFields() {
        if (numericFields.isEmpty()) {
            return;
        }
        // Rebuilds the settings record with each numeric value from its field. An unparsable or
        // missing field keeps the draft's previous value, so "abc" in the cooldown box leaves
        // cooldown unchanged.
        settings = new NpcSpawnerSettings(
            settings.enabled(), settings.visible(), settings.spawnMode(),
            settings.redstoneGate(), settings.requireTarget(), settings.removeWhenInactive(),
            settings.spawnParticles(), settings.spawnParticleType(),
            value("cooldown", settings.cooldownTicks()),
            value("maxActive", settings.maxActive()),
            value("waveSize", settings.waveSize()),
            value("targetRadius", settings.targetRadius()),
            value("offsetX", settings.offsetX()),
            value("offsetY", settings.offsetY()),
            value("offsetZ", settings.offsetZ()),
            value("spawnRadius", settings.spawnRadius()),
            settings.targetConditionsJson(),
            settings.appearance());
    }

    private void commitAppearanceScale() {
        if (appearanceScaleField == null || !settings.appearance().custom()) {
            return;
        }
        try {
            float value = Float.parseFloat(appearanceScaleField.getValue().trim());
            // Accepts only finite scales from 0.05 to 16. Values outside that range, and text that
            // does not parse, are ignored, and the previous scale stays.
            if (Float.isFinite(value) && value >= 0.05F && value <= 16.0F) {
                settings = settings.withAppearance(settings.appearance().withScale(value));
            }
        } catch (NumberFormatException ignored) {
            // Keep the previous scale when the text is not a number.
        }
    }

    /**
     * Writes the key and value fields into the selected condition's JSON. The property name
     * depends on the type; for example, faction_score stores the key under "faction" and ftb_task
     * stores an integer "task", with 0 when unparsable.
     */
    private void commitConditionFields() {
        JsonObject selected = conditionModel.selected();
        if (selected == null) {
            return;
        }
        String type = conditionType(selected);
        if (conditionKeyField != null) {
            String value = conditionKeyField.getValue().trim();
            switch (type) {
                case "faction_score" -> selected.addProperty("faction", value);
                case "advancement" -> selected.addProperty("advancement", value);
                case "ftb", "ftb_task" -> selected.addProperty("quest", value);
                default -> selected.addProperty("key", value);
            }
        }
        if (conditionValueField != null) {
            String value = conditionValueField.getValue().trim();
            if ("ftb_task".equals(type)) {
                selected.addProperty("task", parseInt(value, 0));
            } else {
                selected.addProperty("value", value);
            }
        }
    }

    private void syncConditionSettings() {
        settings = settings.withTargetConditions(conditionModel.result());
    }

    /**
     * Common wrapper for list edits: commit the inspector fields, change the model, copy
     * conditions into the draft, scroll the selection into view, then rebuild widgets.
     */
    private void mutateConditions(ConditionMutation mutation) {
        commitConditionFields();
        mutation.apply(conditionModel);
        syncConditionSettings();
        ensureConditionSelectionVisible(layout());
        init();
    }

    /**
     * Returns a draft in which only the seven given fields change. Enabled, numeric values,
     * conditions and appearance are taken from the current settings, so numeric text must be
     * committed before calling this.
     */
    private NpcSpawnerSettings copy(
        NpcSpawnerSpawnMode mode, NpcSpawnerRedstoneGate gate, boolean requireTarget,
        boolean removeInactive, boolean visible, boolean particles, NpcSpawnerParticleType particle
    ) {
        return new NpcSpawnerSettings(
            settings.enabled(), visible, mode, gate, requireTarget, removeInactive,
            particles, particle, settings.cooldownTicks(), settings.maxActive(), settings.waveSize(),
            settings.targetRadius(), settings.offsetX(), settings.offsetY(), settings.offsetZ(),
            settings.spawnRadius(), settings.targetConditionsJson(), settings.appearance());
    }

    /**
     * Fields are committed before leaving for the picker. Its callback replaces only the
     * appearance type and registry id, then rebuilds this screen.
     */
    private void openAppearancePicker() {
        commitCurrentFields();
        NpcSpawnerAppearance appearance = settings.appearance();
        RegistryAssetPickerScreen.open(
            this, appearance.type(), appearance.registryId(), (type, registryId) -> {
                settings = settings.withAppearance(
                    settings.appearance().withTypeAndId(type, registryId));
                init();
            });
    }

    private void openClassificationFlyout(Button anchor) {
        // Collects classification ids in catalogue order, which is grouped by classification, with
        // duplicates dropped by the set.
        Set<String> ids = new LinkedHashSet<>();
        sources.forEach(value -> ids.add(value.classificationId()));
        List<SelectorOption> options = new ArrayList<>();
        // The "all" option has an empty id so that it is highlighted when no filter is set. Every
        // option resets the catalogue scroll because the filtered list changes.
        options.add(new SelectorOption("", tr("lorvifen.npc_spawner.source.filter_all"), () -> {
            classificationFilter = "";
            sourceScroll = 0;
            completeSourceRows.reset();
            init();
        }));
        for (String id : ids) {
            options.add(new SelectorOption(id, LorvifenGameEditorText.literal(classificationText(id)), () -> {
                classificationFilter = id;
                sourceScroll = 0;
                completeSourceRows.reset();
                init();
            }));
        }
        openSelectorFlyout(anchor, classificationLabel(), classificationFilter, options);
    }

    private void openSpawnModeFlyout(Button anchor) {
        List<SelectorOption> options = new ArrayList<>();
        for (NpcSpawnerSpawnMode value : NpcSpawnerSpawnMode.values()) {
            options.add(new SelectorOption(value.id(),
                tr("lorvifen.npc_spawner.mode." + value.id()), () -> {
                    settings = copy(value, settings.redstoneGate(), settings.requireTarget(),
                        settings.removeWhenInactive(), settings.visible(), settings.spawnParticles(),
                        settings.spawnParticleType());
                    init();
                }));
        }
        openSelectorFlyout(anchor, Component.translatable("lorvifen.npc_spawner.spawn.mode",
            tr("lorvifen.npc_spawner.mode." + settings.spawnMode().id())), settings.spawnMode().id(), options);
    }

    private void openRedstoneFlyout(Button anchor) {
        List<SelectorOption> options = new ArrayList<>();
        for (NpcSpawnerRedstoneGate value : NpcSpawnerRedstoneGate.values()) {
            options.add(new SelectorOption(value.id(),
                tr("lorvifen.npc_spawner.redstone." + value.id()), () -> {
                    settings = copy(settings.spawnMode(), value, settings.requireTarget(),
                        settings.removeWhenInactive(), settings.visible(), settings.spawnParticles(),
                        settings.spawnParticleType());
                    init();
                }));
        }
        openSelectorFlyout(anchor, Component.translatable("lorvifen.npc_spawner.spawn.redstone",
            tr("lorvifen.npc_spawner.redstone." + settings.redstoneGate().id())), settings.redstoneGate().id(), options);
    }

    /**
     * Offers "disabled" plus the two combining modes. Picking a mode also re-enables the group,
     * and the current choice is highlighted by the same ids.
     */
    private void openConditionModeFlyout(Button anchor) {
        List<SelectorOption> options = new ArrayList<>();
        options.add(new SelectorOption("disabled", tr("lorvifen.npc_spawner.conditions.mode.disabled"), () -> {
            conditionModel.setEnabled(false);
            syncConditionSettings();
            init();
        }));
        for (String mode : new String[] {"and", "or"}) {
            options.add(new SelectorOption(mode,
                LorvifenGameEditorText.literal(mode.toUpperCase(Locale.ROOT)), () -> {
                    conditionModel.setEnabled(true);
                    conditionModel.setMode(mode);
                    syncConditionSettings();
                    init();
                }));
        }
        String selected = conditionModel.enabled() ? conditionModel.mode() : "disabled";
        openSelectorFlyout(anchor, conditionModeLabel(), selected, options);
    }

    private void openConditionTypeFlyout(Button anchor) {
        JsonObject selected = conditionModel.selected();
        if (selected == null) {
            return;
        }
        List<SelectorOption> options = new ArrayList<>();
        // Type options come from DialogueConditionPanel with false passed in. Changing the type
        // goes through the model's setSelectedType.
        for (String type : DialogueConditionPanel.typeValues(false)) {
            options.add(new SelectorOption(type, conditionTypeLabel(type), () -> {
                conditionModel.setSelectedType(type);
                syncConditionSettings();
                init();
            }));
        }
        String current = conditionType(selected);
        openSelectorFlyout(anchor, conditionTypeLabel(current), current, options);
    }

    private void openConditionOperatorFlyout(Button anchor) {
        JsonObject selected = conditionModel.selected();
        if (selected == null) {
            return;
        }
        String type = conditionType(selected);
        String current = DialogueDocument.string(selected, "op", defaultOperator(type));
        List<SelectorOption> options = new ArrayList<>();
        // Operators offered depend on the selected condition's current type.
        for (String operator : DialogueConditionPanel.opsFor(type)) {
            options.add(new SelectorOption(operator, LorvifenGameEditorText.literal(operator), () -> {
                conditionModel.setSelectedOperator(operator);
                syncConditionSettings();
                init();
            }));
        }
        openSelectorFlyout(anchor, LorvifenGameEditorText.literal(current), current, options);
    }

    /**
     * The particle list is the only searchable selector on this screen, so it is the only one that
     * shows a search field.
     */
    private void openParticleFlyout(Button anchor) {
        List<SelectorOption> options = new ArrayList<>();
        for (NpcSpawnerParticleType value : NpcSpawnerParticleType.values()) {
            options.add(new SelectorOption(value.id(),
                tr("lorvifen.npc_spawner.particle." + value.id()), () -> {
                    settings = copy(settings.spawnMode(), settings.redstoneGate(),
                        settings.requireTarget(), settings.removeWhenInactive(), settings.visible(),
                        settings.spawnParticles(), value);
                    init();
                }));
        }
        openSelectorFlyout(anchor, Component.translatable("lorvifen.npc_spawner.effects.particle_type",
            tr("lorvifen.npc_spawner.particle." + settings.spawnParticleType().id())),
            settings.spawnParticleType().id(), options, true);
    }

    private void openBillboardFlyout(Button anchor) {
        NpcSpawnerAppearance appearance = settings.appearance();
        List<SelectorOption> options = new ArrayList<>();
        for (String value : NpcSpawnerAppearance.billboardValues()) {
            options.add(new SelectorOption(value, LorvifenGameEditorText.literal(value), () -> {
                settings = settings.withAppearance(settings.appearance().withBillboard(value));
                init();
            }));
        }
        openSelectorFlyout(anchor, Component.translatable("lorvifen.npc_spawner.appearance.billboard",
            appearance.billboard()), appearance.billboard(), options);
    }

    private void openItemTransformFlyout(Button anchor) {
        NpcSpawnerAppearance appearance = settings.appearance();
        List<SelectorOption> options = new ArrayList<>();
        for (String value : NpcSpawnerAppearance.itemTransformValues()) {
            options.add(new SelectorOption(value, LorvifenGameEditorText.literal(value), () -> {
                settings = settings.withAppearance(settings.appearance().withItemTransform(value));
                init();
            }));
        }
        openSelectorFlyout(anchor, Component.translatable("lorvifen.npc_spawner.appearance.item_transform",
            appearance.itemTransform()), appearance.itemTransform(), options);
    }

    private void openSelectorFlyout(Button anchor, Component title, String selectedId, List<SelectorOption> options) {
        openSelectorFlyout(anchor, title, selectedId, options, false);
    }

    /**
     * Ignores a missing anchor or an empty option list. Otherwise it commits fields, snapshots the
     * options and anchor geometry, and sets an initial scroll so the current choice is visible.
     */
    private void openSelectorFlyout(
        Button anchor, Component title, String selectedId, List<SelectorOption> options, boolean searchable
    ) {
        if (anchor == null || options == null || options.isEmpty()) {
            return;
        }
        commitCurrentFields();
        selectorFlyout = new SelectorFlyout(title == null ? Component.empty() : title,
            selectedId == null ? "" : selectedId, List.copyOf(options), anchor.getX(), anchor.getY(),
            anchor.getWidth(), searchable);
        selectorQuery = "";
        selectorSearchField = null;
        // The search field is created here but not added as a screen widget. renderSelectorFlyout
        // draws it, and the key and character handlers feed it by hand.
        if (searchable) {
            SelectorFlyoutLayout layout = selectorFlyoutLayout();
            selectorSearchField = new EditBox(font, layout.searchX() + 6, layout.searchY() + 5,
                Math.max(12, layout.searchWidth() - 12), 10, Component.empty());
            selectorSearchField.setBordered(false);
            selectorSearchField.setMaxLength(96);
            selectorSearchField.setHint(tr("lorvifen.editor.select.search"));
            selectorSearchField.setResponder(value -> {
                selectorQuery = value == null ? "" : value;
                selectorScroll = 0;
                completeSelectorRows.reset();
            });
            selectorSearchField.setFocused(true);
        }
        // Finds the first option whose id matches the current choice, falling back to index 0.
        int selectedIndex = 0;
        for (int index = 0; index < selectorFlyout.options().size(); index++) {
            if (selectorFlyout.options().get(index).id().equals(selectorFlyout.selectedId())) {
                selectedIndex = index;
                break;
            }
        }
        SelectorFlyoutLayout layout = selectorFlyoutLayout();
        // Scrolls so the current choice sits one row below the top when possible. With 10 options,
        // 8 visible rows and the choice at index 5, clamp(4, 0, 2) gives a scroll of 2.
        selectorScroll = clamp(selectedIndex - 1, 0, Math.max(
            0, selectorFlyout.options().size() - layout.visibleRows()));
        stopScrollbarDrag();
    }

    /**
     * Clears the picker and its search state. A scrollbar drag is stopped only if it belonged to
     * the picker.
     */
    private void closeSelectorFlyout() {
        selectorFlyout = null;
        selectorSearchField = null;
        selectorQuery = "";
        selectorScroll = 0;
        completeSelectorRows.reset();
        if (draggingScrollbar == ScrollbarTarget.SELECTOR) {
            stopScrollbarDrag();
        }
    }

    private Component selectorLabel(Component label) {
        // Appends a down-arrow marker to the label so selector buttons look like drop-downs. A
        // null label yields just the marker.
        return Component.empty().append(label == null ? Component.empty() : label).append("  ▾");
    }

    /**
     * Numeric fields accept up to 8 characters and are registered for commitNumericFields.
     */
    private EditBox addNumeric(String id, int x, int y, int width, int value) {
        EditBox box = addField(x, y, width, Integer.toString(value), 8);
        numericFields.put(id, box);
        return box;
    }

    /**
     * Creates a text box inset 6 pixels right and 5 pixels down inside a frame at least 60 wide
     * and 18 high. The frame is recorded in fieldStyles and drawn by drawFieldStyles; the box
     * itself has no border.
     */
    private EditBox addField(int x, int y, int width, String value, int maxLength) {
        int safeWidth = Math.max(60, width);
        EditBox box = new EditBox(font, x + 6, y + 5, Math.max(12, safeWidth - 12), 10, Component.empty());
        box.setMaxLength(Math.max(1, maxLength));
        box.setValue(value == null ? "" : value);
        box.setBordered(false);
        addRenderableWidget(box);
        fieldStyles.add(new FieldStyle(box, x, y, safeWidth, 18));
        return box;
    }

    private Button addButton(int x, int y, int width, Component label, Button.OnPress press) {
        return addButton(x, y, width, label, press, false, false);
    }

    /**
     * Buttons are caption-flow controls at least 24 wide and 20 high. The selected flag makes the
     * control draw in its highlighted state.
     */
    private Button addButton(int x, int y, int width, Component label, Button.OnPress press,
        boolean tabButton, boolean selected) {
        EditorOwnerFormFlow.Control button = new EditorOwnerFormFlow.Control(x, y, Math.max(24, width), 20, press);
        addRenderableWidget(button);
        styledButtons.add(new StyledButton(button, label == null ? Component.empty() : label, tabButton, selected));
        return button;
    }

    /**
     * Switches are at least 64 wide, leaving room for the label and the 36-pixel track drawn on
     * the right.
     */
    private Button addSwitch(int x, int y, int width, Component label, boolean value, Button.OnPress press) {
        EditorOwnerFormFlow.Control button = new EditorOwnerFormFlow.Control(x, y, Math.max(64, width), 20, press);
        addRenderableWidget(button);
        switchControls.add(new SwitchControl(button, label == null ? Component.empty() : label, value));
        return button;
    }

    private void drawPanel(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        DrmUiSkinRenderer.drawClientPanel(graphics, x, y, width, height, -1256250840, -12959926);
    }

    private void drawFieldStyles(GuiGraphicsExtractor graphics) {
        for (FieldStyle style : fieldStyles) {
            boolean clip = captionFlow.clip(graphics, style.box());
            boolean focus = style.box().isFocused();
            // The skin renderer may draw the text field frame itself. When it reports false, a
            // plain filled frame with a focus-dependent outline is drawn instead.
            if (!DrmUiSkinRenderer.drawClientTextField(graphics, style.x(), style.y(),
                style.width(), style.height(), focus)) {
                graphics.fill(style.x(), style.y(), style.x() + style.width(), style.y()
                    + style.height(), -15459547);
                graphics.outline(style.x(), style.y(), style.width(), style.height(),
                    focus ? -6437377 : -10853005);
            }
            captionFlow.unclip(graphics, clip);
        }
    }

    private void drawStyledButtons(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        for (StyledButton styled : styledButtons) {
            Button b = styled.button();
            boolean clipped = captionFlow.clip(graphics, b);
            boolean hover = b.active && captionFlow.allows(b, mouseX, mouseY)
                && inside(mouseX, mouseY, b.getX(), b.getY(), b.getWidth(), b.getHeight());
            // The skin may draw the whole button as a toolbar button. When it does, the generic
            // control and label drawing is skipped.
            boolean toolbar = DrmUiSkinRenderer.drawClientToolbarButton(graphics, font, b.getX(),
                b.getY(), b.getWidth(), b.getHeight(), styled.label().getString(), b.active, hover);
            if (toolbar) {
                captionFlow.unclip(graphics, clipped);
                continue;
            }
            DrmUiSkinRenderer.drawClientControl(graphics, b.getX(), b.getY(), b.getWidth(),
                b.getHeight(), b.active, hover || styled.selected());
            // A clipped button draws its label directly so it stays within the clip. Otherwise the
            // label goes through the shared label renderer, keyed by the button.
            if (clipped) {
                EditorLabelUi.drawControl(graphics, font, styled.label(), b.getX(), b.getY(),
                    b.getWidth(), b.getHeight(), 4, true,
                    b.active ? -2564632 : -8419178, false);
            } else {
                completeLabels.draw(graphics, font, b, styled.label().getString(),
                    b.getX() + 4, b.getY() + 2, b.getWidth() - 8, b.getHeight() - 4,
                    b.active ? -2564632 : -8419178, false, true, null);
            }
            captionFlow.unclip(graphics, clipped);
        }
    }

    private void drawSwitches(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        for (SwitchControl c : switchControls) {
            Button b = c.button();
            boolean clip = captionFlow.clip(graphics, b);
            boolean hover = b.active && captionFlow.allows(b, mouseX, mouseY)
                && inside(mouseX, mouseY, b.getX(), b.getY(), b.getWidth(), b.getHeight());
            // The label takes the switch width minus 46 pixels, and the track is right-aligned and
            // vertically centred.
            EditorLabelUi.drawControl(graphics, font, c.label(), b.getX(), b.getY(),
                b.getWidth() - 46, b.getHeight(), 0, false,
                b.active ? -2564632 : -8419178, false);
            int trackX = b.getX() + b.getWidth() - 36;
            int trackY = b.getY() + (b.getHeight() - 12) / 2;
            if (!DrmUiSkinRenderer.drawClientSwitch(graphics, trackX, trackY, 36, 12,
                c.value(), b.active)) {
                graphics.fill(trackX, trackY, trackX + 36, trackY + 12,
                    c.value() ? -12027031 : -13287342);
                // Fallback knob: a 10-pixel block at offset 24 when on and offset 2 when off.
                graphics.fill(trackX + (c.value() ? 24 : 2), trackY + 2,
                    trackX + (c.value() ? 34 : 12), trackY + 10, -5712704);
            }
            captionFlow.unclip(graphics, clip);
        }
    }

    private void renderSelectorFlyout(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        if (selectorFlyout == null) {
            return;
        }
        SelectorFlyoutLayout l = selectorFlyoutLayout();
        List<SelectorOption> values = filteredSelectorOptions();
        completeLabels.beginFrame();
        EditorFlyoutUi.begin(graphics, editorWidth(), editorHeight());
        try {
            EditorFlyoutUi.drawPanel(graphics, l.x(), l.y(), l.width(), l.height());
            completeLabels.draw(graphics, font, "selector-title",
                selectorFlyout.title().getString(), l.x() + 10, l.y() + 8, l.width() - 20, 24,
                -5767312, false, false, null);
            if (selectorSearchField != null) {
                DrmUiSkinRenderer.drawClientTextField(graphics, l.searchX(), l.searchY(),
                    l.searchWidth(), 18, selectorSearchField.isFocused());
                selectorSearchField.extractRenderState(graphics, mouseX, mouseY, 0.0F);
            }
            // The row list is refilled every frame from the filtered options, so typing in the
            // search field changes the rows at once.
            completeSelectorRows.entries(values.stream().map(e -> List.of(e.label())).toList());
            completeSelectorRows.bounds(font, l.listX(), l.listY(), l.listWidth(), l.listHeight());
            int selected = -1;
            for (int i = 0; i < values.size(); i++) {
                if (values.get(i).id().equals(selectorFlyout.selectedId())) {
                    selected = i;
                }
            }
            completeSelectorRows.draw(graphics, font, selected, mouseX, mouseY);
            if (values.isEmpty()) {
                completeLabels.draw(graphics, font, "selector-empty",
                    tr("screen.lorvifen.condition_editor.no_matches").getString(), l.listX() + 8,
                    l.listY() + 6, Math.max(1, l.listWidth() - 16),
                    Math.max(1, l.listHeight() - 12), -5326907, false, false, null);
            }
        } finally {
            EditorFlyoutUi.end(graphics);
        }
    }

    /**
     * While a picker is open it consumes every press. Right presses are ignored. A row press
     * closes the picker and then runs the option. A press outside the panel closes it, and a press
     * elsewhere inside leaves it open.
     */
    private boolean handleSelectorFlyoutClick(double mouseX, double mouseY, int button) {
        if (selectorFlyout == null) {
            return false;
        }
        if (button != 0) {
            return true;
        }
        SelectorFlyoutLayout layout = selectorFlyoutLayout();
        if (selectorSearchField != null
            && inside(mouseX, mouseY, layout.searchX(), layout.searchY(), layout.searchWidth(), 18)) {
            selectorSearchField.mouseClicked(mouseX, mouseY, button);
            selectorSearchField.setFocused(true);
            return true;
        }
        if (selectorSearchField != null) {
            selectorSearchField.setFocused(false);
        }
        if (completeLabels.clicked(mouseX, mouseY, button)
                || completeSelectorRows.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        int selected = completeSelectorRows.at(mouseX, mouseY);
        List<SelectorOption> values = filteredSelectorOptions();
        if (selected >= 0 && selected < values.size()) {
            // The action is captured before the picker closes. It runs with no picker open, so the
            // init it calls builds a normal screen.
            Runnable action = values.get(selected).action();
            closeSelectorFlyout();
            action.run();
            return true;
        }
        if (!inside(mouseX, mouseY, layout.x(), layout.y(), layout.width(), layout.height())) {
            closeSelectorFlyout();
        }
        return true;
    }

    /**
     * Sizes and places the picker. With 5 options and no search field, the height is 36 + 5 × 22 =
     * 146 pixels. It opens 22 pixels below its anchor if that fits, otherwise above it, clamped 8
     * pixels inside the editor.
     */
    private SelectorFlyoutLayout selectorFlyoutLayout() {
        int optionCount = selectorFlyout == null ? 1 : Math.max(
            1, filteredSelectorOptions().size());
        boolean searchable = selectorFlyout != null && selectorFlyout.searchable();
        int rowHeight = 22;
        int visibleRows = Math.min(8, optionCount);
        int width = selectorFlyout == null ? 220
            : clamp(Math.max(220, selectorFlyout.anchorWidth()), 220, Math.max(220, Math.min(380, editorWidth() - 16)));
        int searchHeight = searchable ? 26 : 0;
        int height = 36 + searchHeight + visibleRows * rowHeight;
        int anchorX = selectorFlyout == null ? 8 : selectorFlyout.anchorX();
        int anchorY = selectorFlyout == null ? 8 : selectorFlyout.anchorY();
        int x = clamp(anchorX, 8, Math.max(8, editorWidth() - width - 8));
        int belowY = anchorY + 22;
        int y = belowY + height <= editorHeight() - 8
            ? belowY : clamp(anchorY - height - 2, 8, Math.max(8, editorHeight() - height - 8));
        return new SelectorFlyoutLayout(
            x, y, width, height, x + 8, y + 30 + searchHeight, width - 16,
            visibleRows * rowHeight, x + 8, y + 30, width - 16, rowHeight, visibleRows);
    }

    private ScrollbarGeometry sourceScrollbar(Layout layout) {
        return scrollbarGeometry(sourceInspectorX(layout) - 7, sourceListY(layout),
            Math.max(24, layout.contentY() + layout.contentHeight() - sourceListY(layout) - 12),
            filteredSources().size(), visibleSourceRows(layout), sourceScroll);
    }

    private ScrollbarGeometry assignedSourceScrollbar(Layout layout) {
        return scrollbarGeometry(layout.mainX() + layout.mainWidth() - 19, assignedSourceListY(layout),
            Math.max(24, assignedSourceListBottom(layout) - assignedSourceListY(layout)),
            assignedSources.size(), visibleAssignedSourceRows(layout), assignedSourceScroll);
    }

    private ScrollbarGeometry conditionScrollbar(Layout layout) {
        return scrollbarGeometry(layout.mainX() + conditionListWidth(layout) - 7, conditionListY(layout),
            Math.max(24, layout.contentY() + layout.contentHeight() - conditionListY(layout) - 12),
            conditionModel.size(), visibleConditionRows(layout), conditionScroll);
    }

    private ScrollbarGeometry selectorScrollbar(SelectorFlyoutLayout layout) {
        int total = selectorFlyout == null ? 0 : filteredSelectorOptions().size();
        return scrollbarGeometry(layout.listX() + layout.listWidth() - 5, layout.listY(),
            layout.listHeight(), total, layout.visibleRows(), selectorScroll);
    }

    private ScrollbarGeometry scrollbarGeometry(
        int x, int y, int height, int total, int visible, int scroll
    ) {
        int trackHeight = Math.max(1, height);
        int safeVisible = Math.max(1, visible);
        int maxScroll = Math.max(0, total - safeVisible);
        if (maxScroll <= 0) {
            return new ScrollbarGeometry(x, y, 3, trackHeight, y, trackHeight, 0, 0);
        }
        int thumbHeight = clamp(Math.max(18, trackHeight * safeVisible / Math.max(1, total)),
            1, trackHeight);
        int travel = Math.max(1, trackHeight - thumbHeight);
        int thumbY = y + (travel * clamp(scroll, 0, maxScroll) / maxScroll);
        return new ScrollbarGeometry(x, y, 3, trackHeight, thumbY, thumbHeight, maxScroll, travel);
    }

    private void drawScrollbar(GuiGraphicsExtractor graphics, ScrollbarGeometry geometry,
        ScrollbarTarget target) {
        if (!geometry.visible()) {
            return;
        }
        DrmUiSkinRenderer.drawClientScrollTrack(graphics, false, geometry.y(), geometry.x(), geometry.height(),
            geometry.width(), geometry.thumbY(), geometry.thumbHeight(), draggingScrollbar == target);
    }

    private void beginScrollbarDrag(ScrollbarTarget target, ScrollbarGeometry geometry, double mouseY) {
        if (target == ScrollbarTarget.NONE || geometry == null || !geometry.visible()) {
            return;
        }
        draggingScrollbar = target;
        scrollbarGrabOffsetY = geometry.thumbContains(mouseY)
            ? geometry.grabOffset(mouseY) : geometry.thumbHeight() / 2;
        updateScrollbarDrag(mouseY);
    }

    private void updateScrollbarDrag(double mouseY) {
        switch (draggingScrollbar) {
            case SOURCE -> {
                Layout layout = layout();
                sourceScroll = sourceScrollbar(layout).scrollFromMouse(mouseY, scrollbarGrabOffsetY);
                rebuildSourceRows();
            }
            case ASSIGNED_SOURCE -> {
                Layout layout = layout();
                assignedSourceScroll = assignedSourceScrollbar(layout)
                    .scrollFromMouse(mouseY, scrollbarGrabOffsetY);
                rebuildAssignedSourceRows(layout);
            }
            case CONDITIONS -> {
                Layout layout = layout();
                conditionScroll = conditionScrollbar(layout).scrollFromMouse(mouseY, scrollbarGrabOffsetY);
                rebuildConditionRows(layout);
            }
            case SELECTOR -> {
                if (selectorFlyout == null) {
                    stopScrollbarDrag();
                    return;
                }
                selectorScroll = selectorScrollbar(selectorFlyoutLayout())
                    .scrollFromMouse(mouseY, scrollbarGrabOffsetY);
            }
            default -> {
            }
        }
    }

    private void stopScrollbarDrag() {
        draggingScrollbar = ScrollbarTarget.NONE;
        scrollbarGrabOffsetY = 0;
    }

    /**
     * Applies the classification filter by exact id, then a case-insensitive substring search. The
     * search runs over the id, name, display name and subject joined with spaces, so "guard"
     * matches a source whose subject contains "Guard".
     */
    private List<NpcSpawnerSourceSummary> filteredSources() {
        String query = sourceQuery.strip().toLowerCase(Locale.ROOT);
        return sources.stream()
            .filter(value -> classificationFilter.isBlank()
                || value.classificationId().equals(classificationFilter))
            .filter(value -> query.isBlank() || (value.sourceId() + " "
                + value.name() + " " + value.displayName() + " " + value.subject())
                .toLowerCase(Locale.ROOT).contains(query))
            .toList();
    }

    /**
     * Lists only library-origin sources. Its search also covers the classification id, unlike the
     * catalogue search.
     */
    private List<NpcSpawnerSourceSummary> filteredLoadSources() {
        String query = loadQuery.strip().toLowerCase(Locale.ROOT);
        return sources.stream()
            .filter(value -> value.origin() == NpcSpawnerSourceRef.Origin.LIBRARY)
            .filter(value -> query.isBlank() || (value.sourceId() + " "
                + value.name() + " " + value.displayName() + " " + value.subject() + " "
                + value.classificationId()).toLowerCase(Locale.ROOT).contains(query))
            .toList();
    }

    private NpcSpawnerSourceSummary selectedSource() {
        return sources.stream()
            .filter(value -> value.sourceId().equals(selectedSourceId))
            .findFirst()
            .orElse(null);
    }

    private NpcSpawnerSourceEntry selectedAssignedSource() {
        return assignedSources.stream()
            .filter(value -> value.source().sourceId().equals(selectedAssignedSourceId))
            .findFirst()
            .orElse(null);
    }

    /**
     * Null or blank ids never count as assigned.
     */
    private boolean containsAssignedSource(String sourceId) {
        return sourceId != null && !sourceId.isBlank() && assignedSources.stream()
            .anyMatch(value -> value.source().sourceId().equals(sourceId));
    }

    /**
     * Label fallback for a pool entry: its own display name, then the catalogue's display name or
     * name for the same id, then the raw source id.
     */
    private String assignedSourceLabel(NpcSpawnerSourceEntry entry) {
        if (entry == null) {
            return "";
        }
        if (!entry.displayName().isBlank()) {
            return entry.displayName();
        }
        return sources.stream()
            .filter(value -> value.sourceId().equals(entry.source().sourceId()))
            .map(value -> value.displayName().isBlank() ? value.name() : value.displayName())
            .filter(value -> !value.isBlank())
            .findFirst()
            .orElse(entry.source().sourceId());
    }

    private Component classificationLabel() {
        return Component.translatable("lorvifen.npc_spawner.source.filter",
            classificationFilter.isBlank() ? tr("lorvifen.npc_spawner.source.filter_all")
                : classificationText(classificationFilter));
    }

    private Component conditionModeLabel() {
        Component value = conditionModel.enabled()
            ? LorvifenGameEditorText.literal(conditionModel.mode().toUpperCase(Locale.ROOT))
            : tr("lorvifen.npc_spawner.conditions.mode.disabled");
        return tr("screen.lorvifen.condition_editor.mode", value);
    }

    /**
     * Only searchable pickers filter. The query matches against the option id and its label text
     * together, ignoring case.
     */
    private List<SelectorOption> filteredSelectorOptions() {
        if (selectorFlyout == null) {
            return List.of();
        }
        String query = selectorQuery.strip().toLowerCase(Locale.ROOT);
        if (!selectorFlyout.searchable() || query.isBlank()) {
            return selectorFlyout.options();
        }
        return selectorFlyout.options().stream()
            .filter(option -> (option.id() + " " + option.label().getString())
                .toLowerCase(Locale.ROOT).contains(query))
            .toList();
    }

    private String classificationText(String id) {
        // Three known classification ids map to translated names. Any other id is shown unchanged,
        // and null becomes an empty string.
        return switch (id == null ? "" : id) {
            case "cobble_npc:trainer" ->
                tr("lorvifen.npc_spawner.classification.trainer").getString();
            case "cobble_npc:pokemon" ->
                tr("lorvifen.npc_spawner.classification.pokemon").getString();
            case "lorvifen_rpg_maker:npc" ->
                tr("lorvifen.npc_spawner.classification.npc").getString();
            default -> id == null ? "" : id;
        };
    }

    /**
     * Builds the one-line row text: type, operator, key if not blank, and value only when shown
     * and not blank, separated by two spaces. Missing operators use the type's default.
     */
    private String conditionSummary(int index) {
        JsonObject condition = conditionModel.conditionAt(index);
        if (condition == null) {
            return "";
        }
        String type = conditionType(condition);
        String key = conditionKey(condition, type);
        String operator = DialogueDocument.string(condition, "op", defaultOperator(type));
        String value = conditionValue(condition, type);
        return type + "  " + operator + (key.isBlank() ? "" : "  " + key)
            + (showsConditionValue(type, operator) && !value.isBlank() ? "  " + value : "");
    }

    private Component conditionTypeLabel(String type) {
        // Uses the registered condition's label with its id in brackets, or the raw type when the
        // registry has no entry.
        return DialogueConditionRegistry.find(type)
            .map(value -> LorvifenGameEditorText.literal(value.label() + "  [" + value.id() + "]"))
            .orElseGet(() -> LorvifenGameEditorText.literal(type));
    }

    private Component conditionKeyLabel(String type) {
        String labelKey = switch (type) {
            case "item" -> "screen.lorvifen.condition_editor.item_id";
            case "faction_score" -> "screen.lorvifen.condition_editor.faction";
            case "advancement" -> "screen.lorvifen.condition_editor.advancement";
            case "ftb", "ftb_task" -> "screen.lorvifen.condition_editor.quest";
            default -> "screen.lorvifen.condition_editor.key";
        };
        return tr(labelKey);
    }

    private Component conditionValueLabel(String type) {
        String labelKey = switch (type) {
            case "item" -> "screen.lorvifen.condition_editor.count";
            case "faction_score" -> "screen.lorvifen.condition_editor.score";
            case "ftb_task" -> "screen.lorvifen.condition_editor.task";
            default -> "screen.lorvifen.condition_editor.value";
        };
        return tr(labelKey);
    }

    /**
     * Rows are rebuilt so reveal sees current heights, then rebuilt again so the visible rows
     * reflect the scroll that reveal may have changed.
     */
    private void ensureConditionSelectionVisible(Layout layout) {
        rebuildConditionRows(layout);
        completeConditionRows.reveal(conditionModel.selectedIndex());
        rebuildConditionRows(layout);
    }

    /**
     * Maps a pointer y to an insertion index. The upper half of a row inserts before it and the
     * lower half after it. For a row with index 3 at y 100 and height 28, y 110 gives 3 and y 120
     * gives 4. Below all rows, it inserts after the last visible row, capped at the model size.
     */
    private int conditionInsertionAt(double mouseY) {
        if (conditionRows.isEmpty()) {
            return -1;
        }
        for (ConditionRow row : conditionRows) {
            if (mouseY < row.y() + row.height() / 2.0) {
                return row.index();
            }
            if (mouseY < row.y() + row.height()) {
                return row.index() + 1;
            }
        }
        return Math.min(conditionModel.size(),
            conditionRows.get(conditionRows.size() - 1).index() + 1);
    }

    /**
     * Draws the insertion line at the top of the first visible row whose index is at least the
     * drop index, or at the bottom of the last visible row. Small ticks are drawn at both ends.
     */
    private void drawConditionDropMarker(GuiGraphicsExtractor graphics) {
        if (draggingConditionIndex < 0 || conditionDropIndex < 0 || conditionRows.isEmpty()) {
            return;
        }
        ConditionRow first = conditionRows.get(0);
        ConditionRow last = conditionRows.get(conditionRows.size() - 1);
        int markerY = first.y();
        if (conditionDropIndex > first.index()) {
            markerY = last.y() + last.height();
            for (ConditionRow row : conditionRows) {
                if (conditionDropIndex <= row.index()) {
                    markerY = row.y();
                    break;
                }
            }
        }
        graphics.fill(first.x(), markerY - 1, first.x() + first.width(), markerY + 1, -5767312);
        graphics.fill(first.x(), markerY - 3, first.x() + 4, markerY + 3, -5767312);
        graphics.fill(first.x() + first.width() - 4, markerY - 3,
            first.x() + first.width(), markerY + 3, -5767312);
    }

    private void resetConditionDrag() {
        pendingConditionDragIndex = -1;
        draggingConditionIndex = -1;
        conditionDropIndex = -1;
    }

    /**
     * A recorded caption. Its bounds are mutable because the caption flow reports moved bounds
     * through a callback after finish.
     */
    private static final class SpawnerCaption {
        final String text;
        final Component component;
        EditorOwnerFormFlow.Rect bounds;
        final int color;
        SpawnerCaption(Component text, int x, int y, int width, int color) {
            this.component = text; this.text = text.getString(); this.bounds = new EditorOwnerFormFlow.Rect(x, y, width, 10);
            this.color = color;
        }
    }

    private int labelHeight(String value, int width) {
        return EditorLabelUi.height(font, LorvifenGameEditorText.literal(value), Math.max(1, width));
    }

    /**
     * Captions are keyed by their original position and text, so the collecting pass and the
     * drawing pass, which compute the same values, find the same entry.
     */
    private String captionKey(int x, int y, String text) { return x + ":" + y + ":" + text; }

    /**
     * In the collecting pass, registers a caption with the flow. A width of 0 stretches it to 24
     * pixels short of the main panel's right edge. In the drawing pass, it draws at the flowed
     * bounds, or through the label renderer if the caption was never recorded.
     */
    private void spawnerCaption(GuiGraphicsExtractor g, Object value, int x, int y, int width, int color) {
        Component text = value instanceof Component c ? c : LorvifenGameEditorText.literal(String.valueOf(value));
        String key = captionKey(x, y, text.getString());
        if (collectingCaptions) {
            SpawnerCaption caption = new SpawnerCaption(text, x, y,
                width > 0 ? width : Math.max(12, layout().mainX() + layout().mainWidth() - x - 24), color);
            captionGeometry.put(key, caption);
            captionFlow.add(caption, x, y, caption.bounds.width(), 10, 10, caption.text, true, updated -> caption.bounds = updated);
            return;
        }
        SpawnerCaption caption = captionGeometry.get(key);
        if (caption != null) {
            boolean clip = captionFlow.clip(g, caption);
            EditorOwnerFormFlow.Rect r = caption.bounds;
            EditorLabelUi.draw(g, font, caption.component, r.x(), r.y(), r.width(), color, false);
            captionFlow.unclip(g, clip);
        } else {
            completeLabels.draw(g, font, key, text.getString(), x, y, Math.max(1, width),
                20, color, false, false, null);
        }
    }

    /**
     * Dividers are recorded during collection, but only thin ones (2 pixels high or less) join the
     * caption flow. Vertical dividers keep their original rectangle. When drawing, the flowed
     * rectangle is used, or the raw coordinates if none was recorded.
     */
    private void spawnerDivider(GuiGraphicsExtractor g, int x1, int y1, int x2, int y2, int color) {
        String key = x1 + ":" + y1 + ":" + x2 + ":" + y2;
        if (collectingCaptions) {
            EditorOwnerFormFlow.Rect rect = new EditorOwnerFormFlow.Rect(x1, y1, Math.max(1, x2 - x1), Math.max(1, y2 - y1));
            dividerGeometry.put(key, rect);
            if (rect.height() <= 2) captionFlow.add(key, x1, y1, rect.width(), rect.height(), rect.height(), "", false, updated -> dividerGeometry.put(key, updated));
            return;
        }
        EditorOwnerFormFlow.Rect r = dividerGeometry.getOrDefault(key, new EditorOwnerFormFlow.Rect(x1, y1, x2 - x1, y2 - y1));
        g.fill(r.x(), r.y(), r.x() + r.width(), r.y() + r.height(), color);
    }

    /**
     * Inspector captions for the selected condition. Each sits 6 pixels below the matching control
     * row built in initConditionsTab, and the value caption appears only when the value field
     * does.
     */
    private void drawConditionCaptions(GuiGraphicsExtractor g, Layout l) {
        JsonObject selected = conditionModel.selected();
        if (selected == null) return;
        int x = l.mainX() + conditionListWidth(l) + 24;
        String type = conditionType(selected);
        String operator = DialogueDocument.string(selected, "op", defaultOperator(type));
        spawnerCaption(g, tr("screen.lorvifen.condition_editor.type"), x, l.contentY() + 54, 0, -2564632);
        spawnerCaption(g, tr("screen.lorvifen.condition_editor.operator"), x, l.contentY() + 84, 0, -2564632);
        spawnerCaption(g, conditionKeyLabel(type), x, l.contentY() + 130, 0, -2564632);
        if (showsConditionValue(type, operator)) spawnerCaption(g, conditionValueLabel(type), x, l.contentY() + 160, 0, -2564632);
        spawnerCaption(g, tr("screen.lorvifen.condition_editor.type_help", type), x, l.contentY() + 204, l.mainX() + l.mainWidth() - x - 24, -5326907);
    }

    /**
     * Rebuilds the flow for the current tab. It opens the tab's regions, registers all fields,
     * buttons and switches with callbacks that move them, records captions and dividers by running
     * the tab drawing code without graphics, and then finishes the layout.
     */
    private void buildCaptionFlow() {
        Layout l = layout(); captionFlow.begin("spawner:" + tab); captionGeometry.clear(); dividerGeometry.clear();
        // The column width formula (mainWidth - 72) / 2 equals the (mainWidth - 48 - 24) / 2 used
        // by the spawn and effects tabs, so the regions match their columns; 932 gives 430 for
        // both.
        int left = l.mainX() + 16, column = Math.max(260, (l.mainWidth() - 72) / 2), right = left + column + 24;
        if (tab == 1 || tab == 3) { captionFlow.region(left, l.contentY() + 12, column, l.contentHeight() - 24); captionFlow.region(right, l.contentY() + 12, column, l.contentHeight() - 24); }
        else if (tab == 2) { int x = l.mainX() + conditionListWidth(l) + 16; captionFlow.region(x, l.contentY() + 42, l.mainX() + l.mainWidth() - x - 12, l.contentHeight() - 54); }
        else { int x = sourceInspectorX(l) + 12; captionFlow.region(x, l.contentY() + l.contentHeight() - 76, l.mainX() + l.mainWidth() - x - 12, 64); }
        // Every tab also gets a region for the enabled switch at the context panel's right edge.
        captionFlow.region(l.mainX() + l.mainWidth() - 196, l.contextY() + 14, 180, 52);
        // When the flow moves a field frame, the frame values are updated and the text box is
        // placed 6 and 5 pixels inside it again, matching addField.
        for (FieldStyle f : fieldStyles) captionFlow.add(f.box(), f.x, f.y, f.width, f.height, f.height, "", false, r -> { f.x = r.x(); f.y = r.y(); f.width = r.width(); f.height = r.height(); EditorOwnerFormFlow.widget(f.box(), new EditorOwnerFormFlow.Rect(r.x() + 6, r.y() + 5, Math.max(12, r.width() - 12), 10)); });
        for (StyledButton s : styledButtons) { Button b = s.button(); int h = EditorLabelUi.controlHeight(font, s.label(), b.getWidth(), 8); captionFlow.add(b, b.getX(), b.getY(), b.getWidth(), b.getHeight(), h, s.label().getString(), false, r -> EditorOwnerFormFlow.widget(b, r)); }
        for (SwitchControl s : switchControls) { Button b = s.button(); int h = EditorLabelUi.controlHeight(font, s.label(), b.getWidth(), 52); captionFlow.add(b, b.getX(), b.getY(), b.getWidth(), b.getHeight(), h, s.label().getString(), false, r -> EditorOwnerFormFlow.widget(b, r)); }
        // The tab renderers run with no graphics here and only record caption and divider geometry.
        collectingCaptions = true;
        // The collecting flag is cleared in finally, so an exception during collection cannot
        // leave later rendering stuck in record-only mode.
        try {
            if (tab == 1) renderSpawnTab(null, l);
            else if (tab == 3) renderEffectsTab(null, l);
            else if (tab == 2) drawConditionCaptions(null, l);
            else spawnerCaption(null, tr("lorvifen.npc_spawner.source.weight"), sourceInspectorX(l) + 12, l.contentY() + l.contentHeight() - 71, 80, -2564632);
        } finally { collectingCaptions = false; }
        // Finish is called after all regions and items are registered, and needs the font to
        // measure caption text.
        captionFlow.finish(font);
    }

    private Component boolLabel(String key, boolean enabled) {
        return Component.translatable(key, tr(enabled ? "lorvifen.common.on" : "lorvifen.common.off"));
    }

    private Component enabledLabel() {
        return tr(settings.enabled() ? "lorvifen.npc_spawner.action.disable" : "lorvifen.npc_spawner.action.enable");
    }

    /**
     * Combines the translated status key with its detail after a colon. With no key, nothing is
     * shown.
     */
    private String statusText() {
        if (statusKey.isBlank()) {
            return "";
        }
        String base = tr(statusKey).getString();
        return statusDetail.isBlank() ? base : base + ": " + statusDetail;
    }

    private void drawFieldLabel(GuiGraphicsExtractor graphics, String key, int x, int y) {
        spawnerCaption(graphics, tr(key), x, y, 0, -2564632);
    }

    /**
     * Returns the field's trimmed integer. A missing box or unparsable text returns the fallback.
     */
    private int value(String id, int fallback) {
        EditBox box = numericFields.get(id);
        try {
            return box == null ? fallback : Integer.parseInt(box.getValue().trim());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Fixed panel offsets within the editor. At the 960 by 540 minimum, the main panel is 932 wide
     * and the content area runs from y 220 with a height of 540 - 220 - 14 = 306.
     */
    private Layout layout() {
        int width = editorWidth();
        int height = editorHeight();
        int mainX = 14;
        int mainWidth = width - 28;
        int contextY = 56;
        int contextHeight = 158;
        int tabsY = 176;
        int contentY = 220;
        int contentHeight = height - contentY - 14;
        return new Layout(mainX, mainWidth, contextY, contextHeight, tabsY, contentY, contentHeight);
    }

    private int sourceInspectorX(Layout layout) {
        // The catalogue gets 64% of the main width but at least 384 pixels, and the pool inspector
        // takes the rest.
        return layout.mainX() + Math.max(384, (layout.mainWidth() * 64) / 100);
    }

    /**
     * The heading row is at least 20 high and grows to the taller wrapped column title plus 8, so
     * long translations push the list down.
     */
    private int sourceHeadingHeight(Layout layout) {
        int tableWidth = sourceInspectorX(layout) - layout.mainX() - 24;
        int classificationWidth = sourceClassificationWidth(tableWidth);
        int required = Math.max(
            EditorLabelUi.height(font, tr("lorvifen.npc_spawner.source.column.name"),
                Math.max(1, tableWidth - classificationWidth - 16)),
            EditorLabelUi.height(font, tr("lorvifen.npc_spawner.source.column.classification"),
                Math.max(1, classificationWidth - 20)));
        return Math.max(20, required + 8);
    }

    private int sourceListY(Layout layout) {
        return layout.contentY() + 38 + sourceHeadingHeight(layout);
    }

    private int assignedSourceListY(Layout layout) { return layout.contentY() + 58; }

    private int assignedSourceListBottom(Layout layout) {
        return layout.contentY() + layout.contentHeight() - 94;
    }

    /**
     * The classification column is 35% of the row width, kept between 116 and 168 pixels.
     */
    private int sourceClassificationWidth(int rowWidth) {
        return Math.min(168, Math.max(116, rowWidth * 35 / 100));
    }

    private int visibleSourceRows(Layout layout) {
        return Math.max(1, (layout.contentY() + layout.contentHeight() - sourceListY(layout) - 12) / SOURCE_ROW_HEIGHT);
    }

    private int visibleAssignedSourceRows(Layout layout) {
        return Math.max(
            1, (assignedSourceListBottom(layout) - assignedSourceListY(layout)) / ASSIGNED_SOURCE_ROW_HEIGHT);
    }

    private int conditionListWidth(Layout layout) {
        // The condition list column is 42% of the main width, kept between 260 and 300 pixels.
        return Math.min(300, Math.max(260, (layout.mainWidth() * 42) / 100));
    }

    private int conditionListY(Layout layout) {
        return layout.contentY() + 126;
    }

    private int visibleConditionRows(Layout layout) {
        return Math.max(1, (layout.contentY() + layout.contentHeight() - conditionListY(layout) - 12) / CONDITION_ROW_HEIGHT);
    }

    private Component tr(String key, Object... args) {
        return Component.translatable(key, args);
    }

    private double renderScale() {
        return EditorScale.renderScale(width, height, MIN_WIDTH, MIN_HEIGHT);
    }

    private int editorWidth() {
        return EditorScale.editorWidth(width, renderScale(), MIN_WIDTH);
    }

    private int editorHeight() {
        return EditorScale.editorHeight(height, renderScale(), MIN_HEIGHT);
    }

    private static String conditionType(JsonObject condition) {
        // A missing type reads as "tag" before normalisation, and a blank result after trimming
        // and lowercasing also becomes "tag".
        String type = DialogueConditionPanel.normalizeType(
            DialogueDocument.string(condition, "type", "tag")).trim().toLowerCase(Locale.ROOT);
        return type.isBlank() ? "tag" : type;
    }

    private static String defaultOperator(String type) {
        // An empty operator list makes the default "==".
        String[] operators = DialogueConditionPanel.opsFor(type);
        return operators.length == 0 ? "==" : operators[0];
    }

    /**
     * Reads the key from the type's own property: faction_score and advancement fall back to "key"
     * when their property is blank, while ftb types read only "quest".
     */
    private static String conditionKey(JsonObject condition, String type) {
        return switch (type) {
            case "faction_score" -> firstNonBlank(
                DialogueDocument.string(condition, "faction", ""),
                DialogueDocument.string(condition, "key", ""));
            case "advancement" -> firstNonBlank(
                DialogueDocument.string(condition, "advancement", ""),
                DialogueDocument.string(condition, "key", ""));
            case "ftb", "ftb_task" -> DialogueDocument.string(condition, "quest", "");
            default -> DialogueDocument.string(condition, "key", "");
        };
    }

    /**
     * An ftb_task value comes from its integer "task". Other types use the "value" string, falling
     * back to the integer "amount" as text, which is "0" when both are missing.
     */
    private static String conditionValue(JsonObject condition, String type) {
        if ("ftb_task".equals(type)) {
            return Integer.toString(DialogueDocument.intValue(condition, "task", 0));
        }
        return DialogueDocument.string(
            condition, "value", Integer.toString(DialogueDocument.intValue(condition, "amount", 0)));
    }

    private static boolean showsConditionValue(String type, String operator) {
        // ftb_task always shows a value field, for its task number. Other types defer to the
        // panel's rule for the type and operator.
        return "ftb_task".equals(type) || DialogueConditionPanel.needsValue(type, operator);
    }

    private static boolean numericConditionValue(String type) {
        return "item".equals(type) || "faction_score".equals(type) || "ftb_task".equals(type);
    }

    private static boolean inside(
        double mouseX, double mouseY, int x, int y, int width, int height
    ) {
        // Half-open bounds: a point on the right or bottom edge is outside, so adjacent rows never
        // both claim it.
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    private static int parseInt(String value, int fallback) {
        try {
            return Integer.parseInt(value == null ? "" : value.trim());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Strips whitespace and cuts the text to at most max characters. Null becomes an empty string.
     */
    private static String clean(String value, int max) {
        String result = value == null ? "" : value.strip();
        return result.length() <= max ? result : result.substring(0, max);
    }

    private static String firstNonBlank(String first, String second) {
        return first != null && !first.isBlank() ? first : second == null ? "" : second;
    }

    /**
     * Panel rectangles in editor units: the main panel's x and width, the context panel's top and
     * height, the tab strip's y, and the content area's top and height.
     */
    private record Layout(
        int mainX, int mainWidth, int contextY, int contextHeight, int tabsY,
        int contentY, int contentHeight
    ) {
    }

    private enum ScrollbarTarget {
        NONE, SOURCE, ASSIGNED_SOURCE, CONDITIONS, SELECTOR
    }

    /**
     * One picker entry. The id drives highlighting and search, and the action runs after the
     * picker closes.
     */
    private record SelectorOption(String id, Component label, Runnable action) {
    }

    /**
     * A snapshot taken when the picker opens, holding the anchor button's position and width for
     * placement.
     */
    private record SelectorFlyout(
        Component title, String selectedId, List<SelectorOption> options, int anchorX,
        int anchorY, int anchorWidth, boolean searchable
    ) {
    }

    private record SelectorFlyoutLayout(
        int x, int y, int width, int height, int listX, int listY, int listWidth, int listHeight,
        int searchX, int searchY, int searchWidth, int rowHeight, int visibleRows
    ) {
    }

    private record ScrollbarGeometry(
        int x, int y, int width, int height, int thumbY, int thumbHeight, int maxScroll, int travel
    ) {
        boolean visible() {
            return maxScroll > 0 && height > 0;
        }

        boolean contains(double mouseX, double mouseY, int horizontalPadding) {
            int padding = Math.max(0, horizontalPadding);
            return visible() && mouseX >= x - padding && mouseX <= x + width + padding
                && mouseY >= y && mouseY <= y + height;
        }

        boolean thumbContains(double mouseY) {
            return visible() && mouseY >= thumbY && mouseY <= thumbY + thumbHeight;
        }

        int grabOffset(double mouseY) {
            return NpcSpawnerScreen.clamp(
                (int) Math.round(mouseY) - thumbY, 0, thumbHeight);
        }

        int scrollFromMouse(double mouseY, int grabOffset) {
            if (!visible() || travel <= 0) {
                return 0;
            }
            int relative = NpcSpawnerScreen.clamp(
                (int) Math.round(mouseY) - y
                    - NpcSpawnerScreen.clamp(grabOffset, 0, thumbHeight),
                0, travel);
            return NpcSpawnerScreen.clamp(
                Math.round((float) (relative * maxScroll) / travel), 0, maxScroll);
        }
    }

    private record StyledButton(Button button, Component label, boolean tabButton, boolean selected) {
    }

    private record SwitchControl(Button button, Component label, boolean value) {
    }

    /**
     * Mutable because the caption flow can move a field after creation. drawFieldStyles and the
     * flow callback read the current values.
     */
    private static final class FieldStyle {
        final EditBox box;
        int x, y, width, height;

        FieldStyle(EditBox box, int x, int y, int width, int height) {
            this.box = box; this.x = x; this.y = y; this.width = width; this.height = height;
        }

        EditBox box() { return box; }
        int x() { return x; }
        int y() { return y; }
        int width() { return width; }
        int height() { return height; }
    }

    /**
     * Visible row geometry in editor units, used for drawing and for hit testing presses on that
     * row.
     */
    private record SourceRow(NpcSpawnerSourceSummary summary, int x, int y, int width, int height) {
    }

    private record AssignedSourceRow(
        NpcSpawnerSourceEntry entry, int x, int y, int width, int height
    ) {
    }

    /**
     * Holds the model index, not a copy of the condition, so the row always reflects the model's
     * current contents.
     */
    private record ConditionRow(int index, int x, int y, int width, int height) {
    }

    private record LoadSourceRow(
        NpcSpawnerSourceSummary summary, int x, int y, int width, int height
    ) {
    }

    /**
     * Lets model operations such as add, duplicateSelected and removeSelected be passed as method
     * references to mutateConditions, which wraps them in commit, sync and rebuild.
     */
    @FunctionalInterface
    private interface ConditionMutation {
        boolean apply(DialogueConditionGroupEditorModel model);
    }
}
