/*
 * Edits four kinds of HUD data on one screen: currency definitions, the currency HUD layout, a HUD
 * definition element tree, and the HUD composition with its vanilla and mod hide flags. init()
 * drops and rebuilds every widget for the active tab from the current drafts, and nearly every
 * change calls it; render draws panels, previews and button chrome at a scaled size. Drafts travel
 * through jsonPipeline, and replies arrive in the receiveServerJson callbacks, which store data,
 * clear request flags and call init(). Sync methods copy edit-box text into the drafts before
 * anything rebuilds the boxes, and each init records a JSON snapshot for undo.
 */
package net.lorvifen.gameeditor.client;

import net.lorvifen.gameeditor.client.compat.DrmInput;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import net.lorvifen.gameeditor.LorvifenEditorPaths;
import net.lorvifen.gameeditor.LorvifenGameEditorNetwork;
import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.api.client.EditorControlUi;
import net.lorvifen.gameeditor.api.client.EditorLabelList;
import net.lorvifen.gameeditor.api.client.HudLabelFlow;
import net.lorvifen.gameeditor.api.client.ServerJsonClientReceiver;
import net.lorvifen.gameeditor.currency.CurrencyDefinition;
import net.lorvifen.gameeditor.currency.CurrencyDefinitionService;
import net.lorvifen.gameeditor.dialogue.DialogueDocument;
import net.lorvifen.gameeditor.hud.CompiledLayout;
import net.lorvifen.gameeditor.hud.CompiledLayoutElement;
import net.lorvifen.gameeditor.hud.CurrencyHudListLayout;
import net.lorvifen.gameeditor.hud.HudComponentStorage;
import net.lorvifen.gameeditor.hud.LayoutCompiler;
import net.lorvifen.gameeditor.hudmaker.DrmHudSkinRenderer;
import net.lorvifen.gameeditor.hudmaker.HudMakerRuntime;
import net.lorvifen.gameeditor.layout.ConfigFormLayout;
import net.lorvifen.gameeditor.layout.HudComposition;
import net.lorvifen.gameeditor.layout.HudCompositionStorage;
import net.lorvifen.gameeditor.layout.LabelFlowLayout;
import net.lorvifen.gameeditor.layout.LayoutStorageResolver;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.lorvifen.gameeditor.client.compat.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/**
 * Focused HUD maker for vanilla HUD replacement and custom-currency HUDs.
 *
 * Editor screen for currencies, the currency HUD layout, the HUD definition and the HUD
 * composition. Load, save, reset and create-new each act on the active tab, and server replies
 * arrive through the JSON receiver.
 *
 * Editor screen for currency definitions and HUD layout. Widgets and their style records are
 * rebuilt by init() after each change.
 */
final class HudMakerScreen extends LorvifenEditorScreen implements ServerJsonClientReceiver {
    /**
     * Height of the toolbar icon buttons and of ordinary buttons placed at y 50 or lower on the
     * screen; addButtonText gives any button above y 50 a height of 20 instead.
     */
    private static final int CONTROL_H = 18;
    private static final int TOPBAR_Y = 16;
    /**
     * File name that hudDefinitionFile joins onto the vanilla HUD definitions folder of the game
     * directory.
     */
    private static final String HEALTH_HUD_FILE = "health_bar.json";
    /**
     * Shown in the load status line when a hud_definition reply comes back with a blank path.
     */
    private static final String HEALTH_HUD_SERVER_PATH = "vanilla/health_bar.json";
    private static final String HUD_COMPONENTS_FILE = "hud_components";
    private static final String IRONS_MANA_SOURCE = "IRONS_SPELLBOOKS_MANA";
    private static final String COMBAT_ROLL_STAMINA_SOURCE = "COMBAT_ROLL_STAMINA";
    /**
     * Order that cycleHudBindingSource steps through. The empty first entry means no binding. A
     * current source that is not in the list has index -1, so the next press lands on that empty
     * entry: (-1 + 1 + 10) % 10 = 0.
     */
    private static final List<String> HUD_BINDING_SOURCES = List.of("", "VANILLA_HEALTH", "VANILLA_ARMOR", "VANILLA_FOOD",
            "VANILLA_AIR", "VANILLA_EXPERIENCE", IRONS_MANA_SOURCE, COMBAT_ROLL_STAMINA_SOURCE,
            "CUSTOM_NPCS_TEMPDATA", "CUSTOM_NPCS_STOREDDATA");
    /**
     * Tabs that get rail buttons, in this order. normalizeActiveTab sends any other tab to
     * CURRENCY_LAYOUT. externalGaugeRailTitleY uses the count of four to place the external gauge
     * heading below these buttons.
     */
    private static final List<HudTab> VISIBLE_TABS = List.of(HudTab.CURRENCY_LAYOUT, HudTab.HUD_DEFINITION,
            HudTab.VANILLA_HUD, HudTab.PREVIEW);

    /**
     * Entity id handed to the JSON pipeline, to the screens opened from here, to the server-JSON
     * mode check and to the network release call.
     */
    private final int entityId;
    /**
     * Private copy of the dialogue document, passed on unchanged to the editor-select and canvas
     * screens.
     */
    private final DialogueDocument document;
    /**
     * Sends load and save requests. Because the constructor passes this screen as the receiver,
     * replies come back through the receiveServerJson methods.
     */
    private final EditorJsonPipeline jsonPipeline;
    /**
     * Currency catalog built from the server index and kept in step with local loads and saves by
     * upsert. filteredCurrencyEntries narrows it by currencySearch for the list.
     */
    private final List<CurrencyDefinitionService.Entry> currencyEntries = new ArrayList<>();
    /**
     * Edit boxes of the current tab, keyed by field name and cleared at each init. rawFieldOr
     * reads them and returns the draft value when a key has no box on this tab.
     */
    private final Map<String, EditBox> boxes = new LinkedHashMap<>();
    /**
     * Backdrop rectangles for the edit boxes, painted by drawFieldBackdrops. labelUi callbacks
     * update them whenever it relocates a field.
     */
    private final List<FieldStyle> fieldStyles = new ArrayList<>();
    /**
     * Lays out captions, summaries and widgets into the regions registered during init, and clips
     * drawing, hover and clicks to those regions.
     */
    private final HudMakerLabelUi labelUi = new HudMakerLabelUi();
    /**
     * Rows of the flattened HUD element tree. drawHudDefinitionWorkspace refills and draws them
     * each frame, and the mouse handlers hit-test them.
     */
    private final EditorLabelList hudTreeRows = new EditorLabelList().editorEntries(true);
    private final EditorLabelList currencyRows = new EditorLabelList();
    /**
     * Top of the tree list. addHudDefinitionWidgets sets it and the draw pass reads it, so the
     * tree caption sits 18 px above the list.
     */
    private int hudTreeY;
    /**
     * Invisible button that holds keyboard focus for the tree or the currency list. While it has
     * focus, keyPressed sends navigation keys to handleHudListKey first.
     */
    private Button hudListFocus;
    /**
     * Set by selectHudList so that the next addHudListFocus, during the rebuild, gives focus back
     * to the new list button.
     */
    private boolean restoreHudListFocus;
    /**
     * Chrome records for every button added through this screen. drawStyledButtons paints them
     * after the widgets.
     */
    private final List<StyledButton> styledButtons = new ArrayList<>();

    private HudTab activeTab = HudTab.CURRENCY_LAYOUT;
    /**
     * Translation key that status() shows whenever statusText is blank.
     */
    private String statusKey = "lorvifen.hud_maker.status.ready";
    /**
     * Literal status text that takes precedence over statusKey; markStatus clears it.
     */
    private String statusText = "";
    /**
     * True when the drafts differ from what was last loaded or saved. markStatus can raise it but
     * never lowers it; the load, save and reset paths assign it directly.
     */
    private boolean dirty;
    /**
     * Undo and redo steps are JSON strings built by currentUndoSnapshot.
     */
    private final EditorUndoHistory undoHistory = new EditorUndoHistory(80);
    /**
     * Raised by restoreUndoSnapshot while it calls init, so that init does not record the restored
     * state as a new undo step.
     */
    private boolean restoringUndoSnapshot;
    /**
     * Snapshot of the last loaded or saved state. restoreUndoSnapshot compares against it to
     * recompute dirty.
     */
    private String savedUndoSnapshot = "";

    /**
     * Currency being edited. Its loadedFileName stays blank until the draft has been loaded or
     * saved.
     */
    private CurrencyDefinitionService.Draft currencyDraft = CurrencyDefinitionService.Draft.defaults("new_currency");
    /**
     * Index into the filtered currency list shown in the inspector.
     */
    private int selectedCurrencyIndex;
    private int currencyScroll;
    private String currencySearch = "";
    /**
     * These two flags gate the index request. ensureCurrencyCatalog sends a request only when
     * neither is set, and a reply or a failure sets loaded and clears requested.
     */
    private boolean serverCurrencyIndexRequested;
    private boolean serverCurrencyIndexLoaded;

    /**
     * Currency HUD layout draft. It starts from the overlay's editor layout and server replies
     * replace it.
     */
    private JsonObject hudLayoutDraft;
    private boolean serverHudLayoutRequested;
    private boolean serverHudLayoutLoaded;
    /**
     * When true and the overlay holds balances, previews show a real balance instead of the sample
     * amount.
     */
    private boolean layoutPreviewLiveBalances;
        /**
         * Counts preview refreshes. Its parity switches the preview outline colour, and its value
         * is added to the sample amount.
         */
        private int previewRefreshSerial;

    /**
     * Composition read from and saved to the game directory through HudCompositionStorage. The
     * toggle methods replace it through its with... methods rather than changing it in place.
     */
    private HudComposition composition = HudComposition.defaults();
    /**
     * Stops ensureComposition from reading the file again on every init.
     */
    private boolean compositionLoaded;

    /**
     * HUD definition tree. Elements can nest through children arrays, and the editor reaches all
     * of them through the flattened list from hudEditorElements.
     */
    private JsonObject hudDefinitionDraft;
    private boolean hudDefinitionLoaded;
    private boolean serverHudDefinitionRequested;
    /**
     * External gauge requested while the definition was still loading. applyPendingExternalGauge
     * handles it once the definition arrives or its load fails.
     */
    private String pendingExternalGaugeSource = "";
    /**
     * Position in the flattened element list. It starts at the second row and is clamped whenever
     * the list is read.
     */
    private int selectedHudElementIndex = 1;
    /**
     * Mouse position of the current frame in scaled units, used for list hover while drawing.
     */
    private int labelMouseX;
    private int labelMouseY;

    /**
     * Builds the pipeline, treats a null document as the default document, and takes the first
     * snapshot as both the saved state and the undo baseline, so the screen opens clean.
     */
    HudMakerScreen(int entityId, DialogueDocument document) {
        super(LorvifenGameEditorText.translatable("lorvifen.hud_maker.title"));
        this.entityId = entityId;
        this.jsonPipeline = EditorJsonPipeline.forEditor(entityId, this);
        this.document = document == null ? DialogueDocument.defaults() : document.copy();
        this.savedUndoSnapshot = currentUndoSnapshot();
        this.undoHistory.reset(savedUndoSnapshot);
    }

    /**
     * Creates a fresh screen set to the CURRENCY tab and its status key; the two currency
     * factories below build on it.
     */
    static HudMakerScreen openCurrency(int entityId, DialogueDocument document) {
        HudMakerScreen screen = new HudMakerScreen(entityId, document);
        screen.activeTab = HudTab.CURRENCY;
        screen.statusKey = "lorvifen.hud_maker.status.currency";
        return screen;
    }

    /**
     * Starts from a fresh default draft and marks the screen dirty, because nothing has been saved
     * yet.
     */
    static HudMakerScreen openCurrencyCreate(int entityId, DialogueDocument document) {
        HudMakerScreen screen = openCurrency(entityId, document);
        screen.currencyDraft = CurrencyDefinitionService.Draft.defaults("new_currency");
        screen.statusKey = "lorvifen.hud_maker.status.currency_new";
        screen.dirty = true;
        return screen;
    }

    static HudMakerScreen openCurrencyLoad(int entityId, DialogueDocument document) {
        HudMakerScreen screen = openCurrency(entityId, document);
        screen.statusKey = "lorvifen.hud_maker.status.currency_select";
        return screen;
    }

    /**
     * Opens the canvas layout editor for the currency_hud GUI type instead of this screen.
     */
    static Screen openCurrencyLayout(int entityId, DialogueDocument document) {
        return new GuiMakerScreen(entityId, document, "currency_hud");
    }

    /**
     * Rebuilds the whole screen for the active tab. The undo step comes first, from draft state
     * that the caller has already updated. Widgets, boxes and button styles are then dropped and
     * added again, so any widget reference taken before this call is stale afterwards.
     */
    @Override
    protected void init() {
        String undoSnapshot = currentUndoSnapshot();
        if (!restoringUndoSnapshot) {
            undoHistory.record(undoSnapshot);
            // The saved baseline only moves while the screen is clean, so the state right after a
            // load or save stays the reference for dirty.
            if (!dirty) {
                savedUndoSnapshot = undoSnapshot;
            }
        }
        clearWidgets();
        boxes.clear();
        fieldStyles.clear();
        styledButtons.clear();
        // Runs before any layout so that a tab without a rail button never gets widgets.
        normalizeActiveTab();
        HudLayout layout = hudLayout();
        labelUi.begin(activeTab.name());
        // Rail region with 12 px side margins, starting 30 px below the rail top, under the rail
        // title.
        labelUi.region(layout.railX() + 12, layout.railY() + 30, layout.railW() - 24, layout.panelBottom() - layout.railY() - 40);
        if (activeTab != HudTab.CURRENCY) {
        labelUi.region(layout.inspectorX() + 12, layout.railY() + 34, layout.inspectorW() - 24, layout.panelBottom() - layout.railY() - 44);
        }
        // The HUD definition tab registers no label region for the main workspace.
        if (activeTab == HudTab.CURRENCY
                || activeTab == HudTab.COMPOSITION
                || activeTab == HudTab.VANILLA_HUD) {
        labelUi.region(layout.mainX() + 12, layout.railY() + 34, layout.centerW() - 24, layout.panelBottom() - layout.railY() - 44);
        } else if (activeTab != HudTab.HUD_DEFINITION) {
        // The remaining tabs get a short 70 px main region at the top that covers their action
        // buttons.
        labelUi.region(layout.mainX() + 12, layout.railY() + 34, layout.centerW() - 24, 70);
        }
        // Navigation buttons sync the active tab's boxes before they act, so typed values reach
        // the drafts.
        EditorNavigationButtons.add(this,
                (x, y, w, label, action) -> addButtonText(x, y, w, label, action::onPress),
                this::syncActiveFields);
        // Toolbar buttons sit 26 px apart from x 68 on the TOPBAR_Y row; the help button follows
        // after a 30 px step.
        addToolbarButton(68, TOPBAR_Y, 20, "lorvifen.hud_maker.button.editors", DrmUiSkinRenderer.ToolbarIcon.EDITORS, button -> {
            EditorGuiScaleGuard.openUnscaledScreen(new EditorSelectScreen(entityId, document));
        });
        addToolbarButton(94, TOPBAR_Y, 20, "lorvifen.hud_maker.button.create_new", DrmUiSkinRenderer.ToolbarIcon.CREATE_NEW, button -> {
            handleCreateNew();
        });
        addToolbarButton(120, TOPBAR_Y, 20, "lorvifen.hud_maker.button.load", DrmUiSkinRenderer.ToolbarIcon.LOAD, button -> {
            handleLoad();
        });
        addToolbarButton(146, TOPBAR_Y, 20, "lorvifen.hud_maker.button.save", DrmUiSkinRenderer.ToolbarIcon.SAVE, button -> {
            handleSave(false);
        });
        addToolbarButton(172, TOPBAR_Y, 20, "lorvifen.hud_maker.button.save_as", DrmUiSkinRenderer.ToolbarIcon.SAVE_AS, button -> {
            handleSave(true);
        });
        addToolbarButton(198, TOPBAR_Y, 20, "lorvifen.hud_maker.button.reset", DrmUiSkinRenderer.ToolbarIcon.RESET, button -> {
            handleReset();
        });
        addToolbarButtonText(228, TOPBAR_Y, 20, "?", DrmUiSkinRenderer.ToolbarIcon.HELP, button -> {
            // Syncs before another screen opens, so typed values are already in the drafts.
            syncActiveFields();
            EditorGuiScaleGuard.openUnscaledScreen(new EditorShortcutHelpScreen(this));
        });

        // Tab buttons stack from railY + 34 in 28 px steps; with four tabs the last one starts at
        // railY + 118.
        int tabY = layout.railY() + 34;
        int tabW = layout.railW() - 36;
        for (HudTab tab : VISIBLE_TABS) {
            addButtonText(layout.railX() + 18, tabY, tabW, tabButtonLabel(tab), button -> {
                // Sync before switching, because init drops the old tab's boxes together with
                // their text.
                syncActiveFields();
                activeTab = tab;
                markStatus(tab.statusKey, false);
                init();
            });
            tabY += 28;
        }
        // The gauge shortcuts sit 24 px below the slot after the last tab, at railY + 170 and
        // railY + 194, under the heading that externalGaugeRailTitleY places at railY + 154.
        int externalGaugeButtonY = tabY + 24;
        addButtonText(layout.railX() + 18, externalGaugeButtonY, tabW,
                externalGaugeShortcutLabel(IRONS_MANA_SOURCE),
                button -> openExternalGauge(IRONS_MANA_SOURCE));
        addButtonText(layout.railX() + 18, externalGaugeButtonY + 24, tabW,
                externalGaugeShortcutLabel(COMBAT_ROLL_STAMINA_SOURCE),
                button -> openExternalGauge(COMBAT_ROLL_STAMINA_SOURCE));

        // Each branch makes sure its draft exists, which may send a first server load, before
        // adding widgets that read that draft.
        if (activeTab == HudTab.CURRENCY) {
            ensureCurrencyCatalog();
            addCurrencyWidgets(layout);
        } else if (activeTab == HudTab.HUD_DEFINITION) {
            ensureHudDefinitionDraft();
            addHudDefinitionWidgets(layout);
        } else if (activeTab == HudTab.CURRENCY_LAYOUT) {
            ensureHudLayoutDraft();
            addLayoutWidgets(layout);
        } else if (activeTab == HudTab.VANILLA_HUD) {
            ensureComposition();
            addVanillaOverrideWidgets(layout);
        } else if (activeTab == HudTab.PREVIEW) {
            ensureHudLayoutDraft();
            addPreviewWidgets(layout);
        } else {
            ensureComposition();
            addCompositionWidgets(layout);
        }
    }

    /**
     * Any tab set elsewhere that has no rail button falls back to the currency layout tab.
     */
    private void normalizeActiveTab() {
        if (!VISIBLE_TABS.contains(activeTab)) {
            activeTab = HudTab.CURRENCY_LAYOUT;
        }
    }

    /**
     * Draws in editor units. The pose is scaled by renderScale and the mouse position is divided
     * by it, so all layout math below works in unscaled units. popMatrix sits in finally, so an
     * exception while drawing cannot leave the scale applied.
     */
    @Override
    public void render(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        double scale = renderScale();
        graphics.pose().pushMatrix();
        try {
            graphics.pose().scale((float) scale, (float) scale);
            renderScreen(graphics,
                    (int) Math.round(mouseX / scale),
                    (int) Math.round(mouseY / scale),
                    partialTick);
            graphics.nextStratum();
        } finally {
            graphics.pose().popMatrix();
        }
    }

    @Override
    public List<? extends GuiEventListener> children() {
        return super.children();
    }

    /**
     * Key routing order matters. A focused list takes navigation keys first, then the undo, redo
     * and save shortcuts, then Escape, Tab traversal and finally the focused widget. Escape syncs
     * the fields before it opens the editor selection screen.
     */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (focusedWidget() == hudListFocus && handleHudListKey(keyCode)) {
            return true;
        }
        if (EditorShortcutController.undo(this, keyCode, modifiers, this::undoEditorChange)) {
            return true;
        }
        if (EditorShortcutController.redo(this, keyCode, modifiers, this::redoEditorChange)) {
            return true;
        }
        if (EditorShortcutController.save(this, keyCode, modifiers, () -> handleSave(false))) {
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            syncActiveFields();
            EditorGuiScaleGuard.openUnscaledScreen(new EditorSelectScreen(entityId, document));
            return true;
        }
        if (EditorFocusTraversal.handleTabWidgets(this, children(), keyCode, modifiers)) {
            // Scrolls the label layout so that the newly focused widget is visible.
            labelUi.reveal(focusedWidget());
            return true;
        }
        GuiEventListener focused = focusedWidget();
        // The key is taken before dispatch, so handleActiveBoxInput is told which box received the
        // key even if handling it moves the focus.
        String focusedKey = focusedBoxKey();
        boolean handled = focused != null && invokeKeyPressed(focused, keyCode, scanCode, modifiers);
        if (handled) {
            handleActiveBoxInput(focusedKey);
        }
        labelUi.reveal(focusedWidget());
        return handled;
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        return handleCharTyped(codePoint, modifiers);
    }

    /**
     * Same pattern as keyPressed: after the focused widget accepts a character, the box it came
     * from is synced or marked as changed.
     */
    private boolean handleCharTyped(char codePoint, int modifiers) {
        GuiEventListener focused = focusedWidget();
        String focusedKey = focusedBoxKey();
        boolean handled = focused != null && invokeCharTyped(focused, codePoint, modifiers);
        if (handled) {
            handleActiveBoxInput(focusedKey);
        }
        return handled;
    }

    @Override
    public void receiveServerJsonList(String kind, List<String> entries) {
    }

    /**
     * Handles only failures; successful data arrives through receiveServerJsonData. Each known
     * kind clears its request flag and falls back. The index counts as loaded with whatever
     * catalog is present, the layout takes the overlay's editor layout, and the definition takes
     * the bundled file. Unknown kinds are ignored, and a failed single-currency load only updates
     * the status.
     */
    @Override
    public void receiveServerJsonLoadResult(long requestId, String kind, String path, boolean success,
                                            String json, String message) {
        if (success) {
            return;
        }
        if ("currency_index".equals(kind)) {
            serverCurrencyIndexRequested = false;
            serverCurrencyIndexLoaded = true;
        } else if ("currency_hud_layout".equals(kind) || "currency_hud".equals(kind)) {
            serverHudLayoutRequested = false;
            serverHudLayoutLoaded = true;
            hudLayoutDraft = CurrencyHudOverlay.editorHudLayout();
        } else if ("hud_definition".equals(kind)) {
            serverHudDefinitionRequested = false;
            hudDefinitionDraft = loadBundledHudDefinition();
            hudDefinitionLoaded = true;
            clampSelectedHudElement();
        } else if (!"currency".equals(kind)) {
            return;
        }
        // A missing HUD set folder is treated as a new set: the default layout replaces the editor
        // layout, and the status reports that instead of an error.
        if (("currency_hud_layout".equals(kind) || "currency_hud".equals(kind))
                && message != null && message.startsWith("HUD set folder not found:")) {
            hudLayoutDraft = CurrencyHudOverlay.defaultHudLayout();
            statusText = tr("lorvifen.hud_maker.status.layout_default");
        } else {
            statusText = tr("lorvifen.hud_maker.status.hud_io_error") + " " + errorDetail(message);
        }
        // A gauge shortcut waiting on this load now runs against the fallback definition. It calls
        // init itself, so returning here avoids a second rebuild.
        if ("hud_definition".equals(kind) && applyPendingExternalGauge()) {
            return;
        }
        init();
    }

    /**
     * Only currency, layout and definition saves are handled. The save methods clear dirty when
     * they send the request, so a failure sets it again and shows the server message.
     */
    @Override
    public void receiveServerJsonSaveResult(long requestId, String kind, String path, boolean success, String message) {
        if (!"currency".equals(kind) && !"currency_hud_layout".equals(kind) && !"hud_definition".equals(kind)) {
            return;
        }
        if (!success) {
            dirty = true;
            statusText = tr("lorvifen.hud_maker.status.hud_io_error") + " " + errorDetail(message);
        } else if ("currency".equals(kind)) {
            statusText = tr("lorvifen.hud_maker.status.currency_saved") + " " + path;
        } else if ("currency_hud_layout".equals(kind)) {
            statusText = tr("lorvifen.hud_maker.status.layout_saved");
        } else {
            statusText = tr("lorvifen.hud_maker.status.hud_saved") + " " + path;
        }
        init();
    }

    /**
     * Dispatches loaded JSON by kind. Definition, currency and layout loads become the clean state
     * and reset the undo history; the index reply only refreshes the catalog. Every path ends in
     * init, or in the init that selectOrCreateExternalGauge runs for a waiting shortcut.
     */
    @Override
    public void receiveServerJsonData(String kind, String path, String json) {
        if ("currency_hud_layout".equals(kind) || "currency_hud".equals(kind)) {
            receiveHudLayoutJson(path, json);
            return;
        }
        if ("hud_definition".equals(kind)) {
            // A parse failure keeps the previous draft but still clears the request flag, so a
            // later Load can ask again.
            try {
                hudDefinitionDraft = parseHudDefinitionRoot(json);
                hudDefinitionLoaded = true;
                serverHudDefinitionRequested = false;
                dirty = false;
                clampSelectedHudElement();
                resetUndoBoundary();
                statusText = tr("lorvifen.hud_maker.status.hud_loaded")
                        + " " + firstNonBlank(path, HEALTH_HUD_SERVER_PATH);
            } catch (RuntimeException e) {
                serverHudDefinitionRequested = false;
                statusText = tr("lorvifen.hud_maker.status.hud_io_error") + " " + e.getMessage();
            }
            if (applyPendingExternalGauge()) {
                return;
            }
            init();
            return;
        }
        if ("currency_index".equals(kind)) {
            currencyEntries.clear();
            currencyEntries.addAll(CurrencyDefinitionService.parseServerIndex(json));
            serverCurrencyIndexRequested = false;
            serverCurrencyIndexLoaded = true;
            // Clamps the selection against the filtered list: with 3 matches, selection 5 becomes
            // 2, and an empty list gives 0.
            selectedCurrencyIndex = clamp(selectedCurrencyIndex, 0, Math.max(0, filteredCurrencyEntries().size() - 1));
            if (currencyDraft == null) {
                currencyDraft = CurrencyDefinitionService.newDraft(currencyEntries);
            }
            markStatus("lorvifen.hud_maker.status.currency_index_loaded", false);
            init();
            return;
        }
        if (!"currency".equals(kind)) {
            return;
        }
        // A single currency file. Non-object JSON only reports an error; an object is loaded and
        // upserted into the catalog.
        try {
            JsonElement element = JsonParser.parseString(json);
            if (element == null || !element.isJsonObject()) {
                statusText = tr("lorvifen.hud_maker.status.currency_invalid_json");
                init();
                return;
            }
            loadCurrencyRoot(path, element.getAsJsonObject(), true);
            resetUndoBoundary();
            statusText = tr("lorvifen.hud_maker.status.currency_loaded") + " "
                    + CurrencyDefinitionService.sanitizeCurrencyFileName(path);
        } catch (RuntimeException e) {
            statusText = tr("lorvifen.hud_maker.status.currency_load_failed") + " " + e.getMessage();
        }
        init();
    }

    /**
     * Draws back to front: background, then panels and captions for the rail, workspace and
     * inspector, then labelUi.finish, the edit-box backdrops, the widgets and finally the button
     * chrome. labelUi.frame runs before any caption is passed to labelUi, and labelUi.finish runs
     * after the last one.
     */
    private void renderScreen(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        HudLayout layout = hudLayout();
        labelUi.frame();
        // Stored for the list drawers called below, which need the scaled mouse position for
        // hover.
        labelMouseX = mouseX;
        labelMouseY = mouseY;
        graphics.fill(0, 0, layout.screenWidth(), layout.screenHeight(), 0xEE111820);

        EditorTopbarLayout.drawDivider(graphics, layout.screenWidth());
        DrmUiSkinRenderer.drawClientMainPanel(graphics, 12, 50, layout.screenWidth() - 24, layout.screenHeight() - 62, 0xCC161C24, 0xFF2C3442);
        drawHudProse(graphics, "renderScreen.620", tr("lorvifen.hud_maker.subtitle"), 36, 90, layout.screenWidth() - 72, 14, 0xAEB7C5, false);
        drawHudProse(graphics, "renderScreen.717", dirty ? tr("lorvifen.hud_maker.dirty") : tr("lorvifen.hud_maker.clean"),
                layout.screenWidth() - 174, 22, 150, 18, dirty ? 0xFFFFB070 : 0xFFA7FF70, false);

        drawPanel(graphics, layout.railX(), layout.railY(), layout.railW(), layout.panelBottom() - layout.railY());
        drawHudProse(graphics, "renderScreen.1029", tr("lorvifen.hud_maker.rail.title"), layout.railX() + 12, layout.railY() + 12, hudCaptionWidth(layout.railX() + 12), 14, 0x8DB7FF, false);
        drawHudFormText(graphics, tr("lorvifen.hud_maker.rail.external_gauges"), layout.railX() + 18, externalGaugeRailTitleY(layout), 0xFF8DB7FF, false);

        drawPanel(graphics, layout.mainX(), layout.railY(), layout.centerW(), layout.panelBottom() - layout.railY());
        drawHudProse(graphics, "renderScreen.1454", tr(activeTab.headingKey), layout.mainX() + 14, layout.railY() + 14, hudCaptionWidth(layout.mainX() + 14), 14, 0x8DB7FF, false);
        if (activeTab == HudTab.COMPOSITION) {
            drawCompositionWorkspace(graphics, layout);
        } else if (activeTab == HudTab.CURRENCY) {
            drawCurrencyWorkspace(graphics, layout);
        } else if (activeTab == HudTab.HUD_DEFINITION) {
            drawHudDefinitionWorkspace(graphics, layout);
        } else if (activeTab == HudTab.CURRENCY_LAYOUT) {
            drawLayoutWorkspace(graphics, layout);
        } else if (activeTab == HudTab.VANILLA_HUD) {
            drawVanillaOverrideWorkspace(graphics, layout);
        } else {
            drawPreviewWorkspace(graphics, layout);
        }

        drawPanel(graphics, layout.inspectorX(), layout.railY(), layout.inspectorW(), layout.panelBottom() - layout.railY());
        drawHudProse(graphics, "renderScreen.2330", tr("lorvifen.hud_maker.inspector.title"), layout.inspectorX() + 12, layout.railY() + 12, hudCaptionWidth(layout.inspectorX() + 12), 14, 0x8DB7FF, false);
        if (activeTab == HudTab.COMPOSITION) {
            drawCompositionInspector(graphics, layout);
        } else if (activeTab == HudTab.CURRENCY) {
            drawCurrencyInspector(graphics, layout);
        } else if (activeTab == HudTab.HUD_DEFINITION) {
            drawHudDefinitionInspector(graphics, layout);
        } else if (activeTab == HudTab.CURRENCY_LAYOUT) {
            drawLayoutInspector(graphics, layout);
        } else if (activeTab == HudTab.VANILLA_HUD) {
            drawVanillaInspector(graphics, layout);
        } else {
            drawPreviewInspector(graphics, layout);
        }

        int dividerHeight = layout.panelBottom() - layout.railY();
        DrmUiSkinRenderer.drawClientVerticalDivider(graphics, layout.mainX() - 8, layout.railY(), dividerHeight, 0xFF556172);
        DrmUiSkinRenderer.drawClientVerticalDivider(graphics, layout.inspectorX() - 8, layout.railY(), dividerHeight, 0xFF556172);
        labelUi.finish(graphics, font);

        drawFieldBackdrops(graphics);
        renderHudWidgets(graphics, mouseX, mouseY, partialTick);
        drawStyledButtons(graphics, mouseX, mouseY);
    }

    /**
     * Backdrop rectangle for one edit box. Position and size are mutable because labelUi reports
     * the box's final place through a callback after layout.
     */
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

    /**
     * Column geometry from hudLayout(): rail on the left, main workspace in the middle and
     * inspector on the right, all sharing railY and panelBottom.
     */
    private record HudLayout(int screenWidth, int screenHeight, int panelBottom, int railX, int railY, int railW,
                             int mainX, int centerW, int inspectorX, int inspectorW) {
    }

    /**
     * Chrome for one button. The widget handles clicks, and this record tells drawStyledButtons
     * where and how to paint it. toolbarIcon is null for ordinary buttons.
     */
    private static final class StyledButton {
        final Button button;
        int x;
        int y;
        int width;
        int height;
        final String label;
        final boolean disabled;
        final DrmUiSkinRenderer.ToolbarIcon toolbarIcon;

        StyledButton(Button button, int x, int y, int width, int height, String label, boolean disabled) {
            this(button, x, y, width, height, label, disabled, null);
        }

        StyledButton(Button button, int x, int y, int width, int height, String label,
                     boolean disabled, DrmUiSkinRenderer.ToolbarIcon toolbarIcon) {
            this.button = button;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.label = label;
            this.disabled = disabled;
            this.toolbarIcon = toolbarIcon;
        }
    }

    /**
     * Last selection revealed in the tree. The draw pass scrolls to a new selection once, instead
     * of every frame, which would override manual scrolling.
     */
    private int lastHudSelection = -1;

    /**
     * One row of the flattened element tree: the element, its nesting depth, its id and upper-case
     * type, plus the array holding it and its index there, so edits can change that array
     * directly.
     */
    private record HudEditorElement(JsonObject object, int depth, String id, String type, JsonArray parent,
                                    int index) {
    }

    /**
     * Lays out the currency form. Below a row width of 350 the three action buttons wrap into two
     * rows and the form moves down 30 px. With centerW 416 the row is 380 wide, so the one-row
     * layout is used and labels take 78 px.
     */
    private void addCurrencyWidgets(HudLayout layout) {
        int formX = layout.mainX + 18;
        int actionY = layout.railY + 40;
        int rowW = layout.centerW - 36;
        int formY = actionY + 28;
        int labelW = layout.centerW < 430 ? 78 : 104;
        int fieldX = formX + labelW;
        // Field width is at least 112 px; with centerW 416 and a 78 px label it is 416 - 78 - 44 =
        // 294.
        int fieldW = Math.max(112, layout.centerW - labelW - 44);
        CurrencyDefinitionService.Draft draft = currencyDraftOrDefault();
        if (rowW < 350) {
            int halfW = Math.max(82, (rowW - 8) / 2);
            addButton(formX, actionY, Math.min(rowW, 112), "lorvifen.hud_maker.currency.new",
                    button -> startNewCurrencyDraft());
            addButtonText(formX, actionY + 26, halfW,
                    currencyToggleLabel("lorvifen.hud_maker.currency.enabled", draft.enabled()),
                    button -> toggleCurrencyEnabled());
            addButtonText(formX + halfW + 8, actionY + 26, Math.max(82, rowW - halfW - 8),
                    currencyToggleLabel("lorvifen.hud_maker.currency.convert", draft.autoConvertOnPickup()),
                    button -> toggleCurrencyConvert());
            formY = actionY + 58;
        } else {
            addButton(formX, actionY, 88, "lorvifen.hud_maker.currency.new", button -> startNewCurrencyDraft());
            addButtonText(formX + 96, actionY, 118,
                    currencyToggleLabel("lorvifen.hud_maker.currency.enabled", draft.enabled()),
                    button -> toggleCurrencyEnabled());
            addButtonText(formX + 222, actionY, 128,
                    currencyToggleLabel("lorvifen.hud_maker.currency.convert", draft.autoConvertOnPickup()),
                    button -> toggleCurrencyConvert());
        }
        addBox("currencyId", fieldX, formY, fieldW, draft.id(), 96);
        addBox("currencyName", fieldX, formY + 30, fieldW, draft.name(), 128);
        addBox("currencyFormat", fieldX, formY + 60, fieldW, draft.displayFormat(), 64);
        addBox("currencyItemIcon", fieldX, formY + 98, fieldW, draft.itemIcon(), 128);
        addBox("currencyItemNbt", fieldX, formY + 128, fieldW, draft.itemNbt(), 512);
        // Death-rule button width is fieldW - 78, kept between 92 and 126, which leaves room for
        // the 62 px loss box 8 px to its right.
        int deathButtonW = Math.min(126, Math.max(92, fieldW - 78));
        addButtonText(fieldX, formY + 166, deathButtonW, currencyDeathRuleLabel(draft),
                button -> toggleCurrencyDeathRule());
        // Percent box limited to three characters, enough for 100.
        addBox("currencyDeathLoss", fieldX + deathButtonW + 8, formY + 166, 62,
                Integer.toString(draft.deathLossPercent()), 3);
        int searchX = layout.inspectorX + 12;
        // Search box in the inspector. Each keystroke in it rebuilds the screen through
        // handleCurrencyBoxInput.
        addBox("currencySearch", searchX, layout.railY + 48, layout.inspectorW - 24, currencySearch, 96);
        addCurrencyRowButtons(layout);
    }

    /**
     * Two rows of layout actions. Each button is a third of the row minus gaps, kept between 54
     * and 104 px: with rowW 380 that is (380 - 16) / 3 = 121, capped at 104.
     */
    private void addLayoutWidgets(HudLayout layout) {
        int x = layout.mainX + 18;
        int y = layout.railY + 42;
        int rowW = layout.centerW - 36;
        int actionW = Math.max(54, Math.min(104, (rowW - 16) / 3));
        int gap = 8;
        addButton(x, y, actionW, "lorvifen.hud_maker.layout.open_canvas", button -> openHudLayoutCanvas());
        addButton(x + actionW + gap, y, actionW, "lorvifen.hud_maker.layout.load",
                button -> loadHudLayoutDraft(true));
        addButton(x + (actionW + gap) * 2, y, actionW, "lorvifen.hud_maker.layout.save",
                button -> saveHudLayoutDraft());
        addButton(x, y + 24, actionW, "lorvifen.hud_maker.layout.use_default",
                button -> resetHudLayoutDraft());
        addButtonText(x + actionW + gap, y + 24, Math.min(132, actionW * 2 + gap),
                tr(layoutPreviewLiveBalances
                        ? "lorvifen.hud_maker.layout.preview_live"
                        : "lorvifen.hud_maker.layout.preview_sample"),
                button -> toggleLayoutPreviewSource());
    }

    /**
     * Builds the element editor: an action flow above the tree, an invisible focus target over the
     * tree, and inspector boxes chosen by the selected element's type. syncHudDefinitionFields
     * reads back exactly these box keys, so the two methods must change together.
     */
    private void addHudDefinitionWidgets(HudLayout layout) {
        ensureHudDefinitionDraft();
        List<HudEditorElement> elements = hudEditorElements();
        selectedHudElementIndex = clamp(selectedHudElementIndex, 0, Math.max(0, elements.size() - 1));
        int treeX = layout.mainX + 18;
        int actionY = layout.railY + 82;
        int treeY = layout.railY + 130;
        int treeW = Math.min(210, Math.max(150, layout.centerW / 3));
        List<String> labels = List.of(
                tr("lorvifen.hud_maker.hud.add_text"),
                tr("lorvifen.hud_maker.hud.add_bar"),
                tr("lorvifen.hud_maker.hud.add_image"),
                tr("lorvifen.hud_maker.hud.duplicate"),
                tr("lorvifen.hud_maker.hud.delete"),
                tr("lorvifen.hud_maker.hud.up"),
                tr("lorvifen.hud_maker.hud.down")
        );
        List<Consumer<Button>> actions = List.of(
                button -> addHudElement("TEXT"),
                button -> addHudElement("BAR"),
                button -> addHudElement("IMAGE"),
                button -> duplicateSelectedHudElement(),
                button -> deleteSelectedHudElement(),
                button -> moveSelectedHudElement(-1),
                button -> moveSelectedHudElement(1)
        );
        // Action area height is half of the space below actionY minus 80, kept between 76 and 132.
        // With panelBottom 516 and railY 116 it is (516 - 198 - 80) / 2 = 119.
        int actionViewportHeight = Math.max(76, Math.min(132, (layout.panelBottom - actionY - 80) / 2));
        labelUi.region(treeX, actionY, treeW, actionViewportHeight);
        LabelFlowLayout.Flow flow = LabelFlowLayout.actions(labels, treeX, actionY, treeW,
                6, 30, Math.min(112, treeW), font::width);
        // cell.index maps each flowed cell back to its label and to the action at the same
        // position.
        for (LabelFlowLayout.Cell cell : flow.cells()) {
            addFlowButtonText(cell.x(), cell.y(), cell.width(), cell.height(),
                    labels.get(cell.index()), actions.get(cell.index()));
        }
        // The tree starts 20 px below the action area and keeps a height of at least 32 px.
        hudTreeY = actionY + actionViewportHeight + 20;
        addHudListFocus(treeX, hudTreeY, treeW, Math.max(32, layout.panelBottom - hudTreeY - 46), true);
        JsonObject selected = selectedHudElement();
        if (selected == null) {
            return;
        }
        JsonObject transform = objectValue(selected, "transform");
        JsonObject renderer = objectValue(selected, "renderer");
        JsonObject binding = objectValue(selected, "binding");
        // An element without a type counts as GROUP and gets only the transform boxes.
        String type = stringValue(selected, "type", "GROUP").trim().toUpperCase(Locale.ROOT);
        String source = hudBindingSource(binding);
        int x = layout.inspectorX + 12;
        int fieldX = x + 64;
        int fieldW = Math.max(70, layout.inspectorW - 88);
        int y = layout.railY + 96;
        // Transform boxes take five characters each: X and Y on one row, W and H below. Width and
        // height fall back to 1.
        addBox("hudX", fieldX, y, 54, Integer.toString(intValue(transform, "x", 0)), 5);
        addBox("hudY", fieldX + 62, y, 54, Integer.toString(intValue(transform, "y", 0)), 5);
        addBox("hudW", fieldX, y + 26, 54, Integer.toString(intValue(transform, "width", 1)), 5);
        addBox("hudH", fieldX + 62, y + 26, 54, Integer.toString(intValue(transform, "height", 1)), 5);
        if ("TEXT".equals(type)) {
            addButtonText(fieldX, y + 70, fieldW, hudBindingSourceLabel(source),
                    button -> cycleHudBindingSource());
            int textY = y + 96;
            // Custom NPC sources need a data key, a max key and a max value; these three rows push
            // the text fields down by 78 px.
            if (isCustomNpcBinding(source)) {
                JsonObject params = objectValue(binding, "params");
                addBox("hudBindingKey", fieldX, y + 96, fieldW, stringValue(params, "key", ""), 128);
                addBox("hudBindingMaxKey", fieldX, y + 122, fieldW, stringValue(params, "maxKey", ""), 128);
                addBox("hudBindingMax", fieldX, y + 148, fieldW, stringValue(params, "max", "100"), 24);
                textY = y + 174;
            }
            // Bound text shows the binding's format string; unbound text shows the renderer text.
            addBox("hudText", fieldX, textY,
                    fieldW, stringValue(binding, "format", stringValue(renderer, "text", "")), 96);
            addBox("hudTextColor", fieldX, textY + 26, fieldW, stringValue(renderer, "color", "#FFFFFF"), 16);
            return;
        }
        if ("IMAGE".equals(type)) {
            addButtonText(fieldX, y + 70, fieldW, stringValue(renderer, "skin", "NONE"), button -> cycleHudSkin());
            addBox("hudImage", fieldX, y + 96, fieldW, stringValue(renderer, "image", ""), 160);
            addBox("hudBackgroundColor", fieldX, y + 122, fieldW,
                    stringValue(renderer, "backgroundColor", "#221118"), 16);
            addBox("hudFrameColor", fieldX, y + 148, fieldW,
                    stringValue(renderer, "frameColor", "#8848515F"), 16);
            JsonObject crop = objectValue(renderer, "imageCrop");
            addButtonText(fieldX, y + 174, fieldW,
                    hudToggleLabel("lorvifen.hud_maker.hud.crop", boolValue(crop, "enabled", false)),
                    button -> toggleHudImageCrop());
            addBox("hudCropX", fieldX, y + 200, 54, Integer.toString(intValue(crop, "x", 0)), 5);
            addBox("hudCropY", fieldX + 62, y + 200, 54, Integer.toString(intValue(crop, "y", 0)), 5);
            // The crop size defaults to 256 by 256 when the element has no crop yet.
            addBox("hudCropW", fieldX, y + 226, 54, Integer.toString(intValue(crop, "w", 256)), 5);
            addBox("hudCropH", fieldX + 62, y + 226, 54, Integer.toString(intValue(crop, "h", 256)), 5);
            return;
        }
        if ("BAR".equals(type)) {
            addButtonText(fieldX, y + 70, fieldW, hudBindingSourceLabel(source),
                    button -> cycleHudBindingSource());
            // Same binding rows as TEXT, followed by skin, fill mode, four colours and the two
            // loss timings.
            int rendererY = y + 96;
            if (isCustomNpcBinding(source)) {
                JsonObject params = objectValue(binding, "params");
                addBox("hudBindingKey", fieldX, y + 96, fieldW, stringValue(params, "key", ""), 128);
                addBox("hudBindingMaxKey", fieldX, y + 122, fieldW, stringValue(params, "maxKey", ""), 128);
                addBox("hudBindingMax", fieldX, y + 148, fieldW, stringValue(params, "max", "100"), 24);
                rendererY = y + 174;
            }
            addButtonText(fieldX, rendererY, fieldW,
                    stringValue(renderer, "skin", "NONE"), button -> cycleHudSkin());
            addButtonText(fieldX, rendererY + 26, fieldW,
                    stringValue(renderer, "fillMode", "HORIZONTAL_LEFT_TO_RIGHT"),
                    button -> cycleHudFillMode());
            addBox("hudFillColor", fieldX, rendererY + 52, fieldW,
                    stringValue(renderer, "fillColor", "#FF7070"), 16);
            addBox("hudLossColor", fieldX, rendererY + 78, fieldW,
                    stringValue(renderer, "lossColor", "#FFFFD45C"), 16);
            addBox("hudBackgroundColor", fieldX, rendererY + 104, fieldW,
                    stringValue(renderer, "backgroundColor", "#221118"), 16);
            addBox("hudFrameColor", fieldX, rendererY + 130, fieldW,
                    stringValue(renderer, "frameColor", "#00000000"), 16);
            addBox("hudLossDelay", fieldX, rendererY + 156, 54,
                    Integer.toString(intValue(renderer, "lossDelayTicks", 4)), 4);
            addBox("hudLossDuration", fieldX + 62, rendererY + 156, 54,
                    Integer.toString(intValue(renderer, "lossDurationTicks", 10)), 4);
        }
    }

    /**
     * Same sizing as the layout tab, but capped at 112 px, with all three actions on one row.
     */
    private void addPreviewWidgets(HudLayout layout) {
        int x = layout.mainX + 18;
        int y = layout.railY + 42;
        int rowW = layout.centerW - 36;
        int actionW = Math.max(54, Math.min(112, (rowW - 16) / 3));
        int gap = 8;
        addButton(x, y, actionW, "lorvifen.hud_maker.action.preview_refresh", button -> refreshHudPreview());
        addButton(x + actionW + gap, y, actionW, "lorvifen.hud_maker.layout.open_canvas", button -> openHudLayoutCanvas());
        addButtonText(x + (actionW + gap) * 2, y, actionW,
                tr(layoutPreviewLiveBalances
                        ? "lorvifen.hud_maker.layout.preview_live"
                        : "lorvifen.hud_maker.layout.preview_sample"),
                button -> toggleLayoutPreviewSource());
    }

    /**
     * One row per layer, 54 px apart from railY + 174: an enabled toggle on the left and order
     * buttons aligned to the right edge. upX stays at least 8 px right of the toggle when the row
     * is narrow.
     */
    private void addCompositionWidgets(HudLayout layout) {
        int x = layout.mainX + 18;
        int rowW = layout.centerW - 36;
        addButtonText(x, layout.railY + 98, rowW,
                currencyToggleLabel("lorvifen.hud_maker.composition.render_in_creative",
                        composition.renderSurvivalHudInCreative()),
                button -> toggleCreativeHudRendering());
        int y = layout.railY + 174;
        for (HudComposition.HudLayer layer : composition.layers()) {
            int toggleW = Math.min(132, Math.max(96, rowW / 3));
            int upW = 64;
            int downW = 74;
            int downX = x + rowW - downW;
            int upX = Math.max(x + toggleW + 8, downX - upW - 8);
            addButtonText(x, y, toggleW,
                    currencyToggleLabel("lorvifen.hud_maker.composition.enabled", layer.enabled()),
                    button -> toggleLayerEnabled(layer.id()));
            addButtonText(upX, y, upW, tr("lorvifen.hud_maker.composition.order_up"),
                    button -> moveLayer(layer.id(), -1));
            addButtonText(downX, y, downW, tr("lorvifen.hud_maker.composition.order_down"),
                    button -> moveLayer(layer.id(), 1));
            y += 54;
        }
    }

    private void addVanillaOverrideWidgets(HudLayout layout) {
        int x = layout.mainX + 18;
        int y = layout.railY + 72;
        // Two-column grid of hide toggles in 28 px rows. Each column is half the workspace minus
        // margins, kept between 136 and 172; centerW 416 gives (416 - 46) / 2 = 185, capped at
        // 172. The two mod toggles share the sixth row, and the canvas button spans both columns
        // below them.
        int buttonW = Math.min(172, Math.max(136, (layout.centerW - 46) / 2));
        int gapX = buttonW + 12;
        // 큐레이션된 MC·모드 토글만 노출합니다. 임의 오버레이 ID 입력 UI는 두지 않습니다.
        addVanillaButton(x, y, buttonW, "lorvifen.hud_maker.vanilla.health", "hideHealth");
        addVanillaButton(x + gapX, y, buttonW, "lorvifen.hud_maker.vanilla.armor", "hideArmor");
        addVanillaButton(x, y + 28, buttonW, "lorvifen.hud_maker.vanilla.food", "hideFood");
        addVanillaButton(x + gapX, y + 28, buttonW, "lorvifen.hud_maker.vanilla.air", "hideAir");
        addVanillaButton(x, y + 56, buttonW, "lorvifen.hud_maker.vanilla.experience_bar", "hideExperienceBar");
        addVanillaButton(x + gapX, y + 56, buttonW, "lorvifen.hud_maker.vanilla.experience_level", "hideExperienceLevel");
        addVanillaButton(x, y + 84, buttonW, "lorvifen.hud_maker.vanilla.hotbar", "hideHotbar");
        addVanillaButton(x + gapX, y + 84, buttonW, "lorvifen.hud_maker.vanilla.crosshair", "hideCrosshair");
        addVanillaButton(x, y + 112, buttonW, "lorvifen.hud_maker.vanilla.bossbar", "hideBossBar");
        addModButton(x, y + 140, buttonW, "lorvifen.hud_maker.mod.irons_mana", "hideIronsSpellbooksMana");
        addModButton(x + gapX, y + 140, buttonW, "lorvifen.hud_maker.mod.combat_roll", "hideCombatRollHud");
        int canvasW = Math.min(layout.centerW - 36, buttonW * 2 + 12);
        addButtonText(x, y + 176, canvasW, tr("lorvifen.hud_maker.layout.open_canvas"),
                button -> openHudLayoutCanvas());
    }

    private void addVanillaButton(int x, int y, int width, String labelKey, String option) {
        addButtonText(x, y, width, currencyToggleLabel(labelKey, vanillaOption(option)),
                button -> toggleVanillaOption(option));
    }

    private void addModButton(int x, int y, int width, String labelKey, String option) {
        addButtonText(x, y, width, currencyToggleLabel(labelKey, modOption(option)),
                button -> toggleModOption(option));
    }

    /**
     * drawCurrencyInspector draws the currency list itself. This method adds only its invisible
     * focus target, over the same area above the summary block.
     */
    private void addCurrencyRowButtons(HudLayout layout) {
        addHudListFocus(layout.inspectorX + 12, layout.railY + 92, layout.inspectorW - 24,
                Math.max(64, layout.panelBottom - 124 - (layout.railY + 92) - 12), false);
    }

    /**
     * Draws the captions of the currency form from the one-row origin railY + 68. Each caption
     * sits 5 px below the top of its box. Help lines follow, and the saved path or an unsaved note
     * appears at the bottom.
     */
    private void drawCurrencyWorkspace(GuiGraphicsExtractor graphics, HudLayout layout) {
        CurrencyDefinitionService.Draft draft = currencyDraftOrDefault();
        int x = layout.mainX + 18;
        int y = layout.railY + 44;
        int labelW = layout.centerW < 430 ? 78 : 104;
        int formY = layout.railY + 68;
        int fieldX = x + labelW;
        int fieldW = Math.max(112, layout.centerW - labelW - 44);
        drawHudFormText(graphics, tr("lorvifen.hud_maker.summary.currency"), x, y,
                DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        drawHudFormText(graphics, tr("lorvifen.hud_maker.currency.id"), x, formY + 5,
                DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        drawHudFormText(graphics, tr("lorvifen.hud_maker.currency.name"), x, formY + 35,
                DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        drawHudFormText(graphics, tr("lorvifen.hud_maker.currency.format"), x, formY + 65,
                DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        drawHudFormText(graphics, tr("lorvifen.hud_maker.currency.format_help"), fieldX, formY + 84,
                DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
        drawHudFormText(graphics, tr("lorvifen.hud_maker.currency.item"), x, formY + 103,
                DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        drawHudFormText(graphics, tr("lorvifen.hud_maker.currency.item_nbt"), x, formY + 133,
                DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        drawHudFormText(graphics, tr("lorvifen.hud_maker.currency.death"), x, formY + 171,
                DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        drawHudFormText(graphics, tr("lorvifen.hud_maker.currency.death_help"), fieldX, formY + 188,
                DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
        drawHudFormText(graphics, tr("lorvifen.hud_maker.currency.hud"), x, formY + 209, 0xFF8DB7FF, false);
        drawHudFormText(graphics, tr("lorvifen.hud_maker.currency.flash_ticks"), fieldX + Math.min(142, fieldW), formY + 217,
                DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        // Shows where the draft lives once it has been saved.
        String file = draft.loadedFileName().isBlank() ? tr("lorvifen.hud_maker.currency.unsaved")
                : "currency/definitions/" + draft.loadedFileName();
        drawHudFormText(graphics, file, x, layout.panelBottom - 22,
                draft.loadedFileName().isBlank() ? 0xFFFFB070 : 0xFFA7FF70, false);
        drawHudFormText(graphics, status(), x, layout.panelBottom - 38, 0xFFA7FF70, false);
    }

    /**
     * Draws the tree caption, the tree list and a 960 by 540 preview stage to the right of the
     * tree. The tree rows are refilled from the draft each frame, so edits appear at once.
     */
    private void drawHudDefinitionWorkspace(GuiGraphicsExtractor graphics, HudLayout layout) {
        JsonObject draft = hudDefinitionDraftOrDefault();
        int x = layout.mainX + 18;
        int y = layout.railY + 44;
        int width = layout.centerW - 36;
        int treeW = Math.min(210, Math.max(150, layout.centerW / 3));
        int previewX = x + treeW + 14;
        int previewW = Math.max(120, width - treeW - 14);
        int previewY = layout.railY + 130;
        int previewH = Math.max(142, layout.panelBottom - previewY - 48);
        drawHudProse(graphics, "drawHudDefinitionWorkspace.559", tr("lorvifen.hud_maker.summary.hud_definition"), x, y,
                hudCaptionWidth(x), 14, DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        drawHudProse(graphics, "drawHudDefinitionWorkspace.727", "hud/definitions/vanilla/health_bar.json", x, y + 16,
                hudCaptionWidth(x), 14, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
        drawHudProse(graphics, "drawHudDefinitionWorkspace.902", tr("lorvifen.hud_maker.hud.tree"),
                x, hudTreeY - 18, treeW, 14, 0xFF8DB7FF, false);
        List<HudEditorElement> elements = hudEditorElements();
        List<List<Component>> entries = new ArrayList<>();
        for (HudEditorElement element : elements) {
            // Indent is two spaces per depth level, capped at 12 levels.
            entries.add(List.of(
                    LorvifenGameEditorText.literal("  ".repeat(Math.min(12, element.depth())) + element.id()),
                    LorvifenGameEditorText.literal(element.type())));
        }
        hudTreeRows.entries(entries);
        hudTreeRows.bounds(font, x, hudTreeY, treeW, Math.max(32, layout.panelBottom - hudTreeY - 46));
        hudTreeRows.draw(graphics, font, selectedHudElementIndex, labelMouseX, labelMouseY);
        if (lastHudSelection != selectedHudElementIndex) {
            lastHudSelection = selectedHudElementIndex;
            hudTreeRows.reveal(selectedHudElementIndex);
        }
        drawHudProse(graphics, "drawHudDefinitionWorkspace.1688", tr("lorvifen.hud_maker.hud.preview_canvas"), previewX, previewY - 18, previewW, 14, 0xFF8DB7FF, false);
        drawPanel(graphics, previewX, previewY, previewW, previewH);
        drawHudDefinitionCanvas(graphics, draft, previewX + 10, previewY + 10, previewW - 20, previewH - 20);
        drawHudProse(graphics, "drawHudDefinitionWorkspace.1993", status(), x, layout.panelBottom - 38, hudCaptionWidth(x), 14, 0xFFA7FF70, false);
    }
    /**
     * Same role as lastHudSelection, for the currency list.
     */
    private int lastCurrencySelection = -1;

    /**
     * Draws the captions that match addHudDefinitionWidgets. Each caption sits 5 px below its box
     * top (transform boxes at railY + 96, captions at railY + 101). The type branches mirror that
     * method, so a layout change in one must be repeated in the other.
     */
    private void drawHudDefinitionInspector(GuiGraphicsExtractor graphics, HudLayout layout) {
        JsonObject selected = selectedHudElement();
        int x = layout.inspectorX() + 12;
        int y = layout.railY() + 42;
        int width = layout.inspectorW() - 24;
        drawHudFormText(graphics, tr("lorvifen.hud_maker.hud.selected"), x, y, DrmUiTextColors.primary(),
                DrmUiTextColors.shadowEnabled());
        if (selected == null) {
            drawHudFormText(graphics, tr("lorvifen.hud_maker.hud.no_selection"), x, y + 16, -20368, false);
            return;
        }
        String type = stringValue(selected, "type", "GROUP").trim().toUpperCase(Locale.ROOT);
        JsonObject bindingForSource = objectValue(selected, "binding");
        String source = hudBindingSource(bindingForSource);
        drawHudFormText(graphics, stringValue(selected, "id", "element") + " / " + type, x, y + 16, -5767312, false);
        drawHudFormText(graphics, tr("lorvifen.hud_maker.hud.transform"), x, y + 44, -7489537, false);
        int labelY = y + 59;
        drawHudFormText(graphics, "X", x, labelY, DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        drawHudFormText(graphics, "Y", x + 118, labelY, DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        drawHudFormText(graphics, "W", x, labelY - -26, DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        drawHudFormText(graphics, "H", x + 118, labelY - -26, DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        int rendererY = y + 122;
        // Groups have only a transform, so only a hint follows.
        if ("GROUP".equals(type)) {
            drawHudFormText(graphics, tr("lorvifen.hud_maker.hud.group_hint"), x, rendererY, DrmUiTextColors.secondary(),
                    DrmUiTextColors.shadowEnabled());
            return;
        }
        drawHudFormText(graphics, tr("lorvifen.hud_maker.hud.renderer"), x, rendererY, -7489537, false);
        if ("TEXT".equals(type)) {
            drawHudFormText(graphics, tr("lorvifen.hud_maker.hud.source"), x, rendererY + 7, DrmUiTextColors.primary(),
                    DrmUiTextColors.shadowEnabled());
            int textLabelY = rendererY + 33;
            if (isCustomNpcBinding(source)) {
                drawHudFormText(graphics, tr("lorvifen.hud_maker.hud.data_key"), x, rendererY + 33,
                        DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
                drawHudFormText(graphics, tr("lorvifen.hud_maker.hud.max_key"), x, rendererY + 59,
                        DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
                drawHudFormText(graphics, tr("lorvifen.hud_maker.hud.max_value"), x, rendererY + 85,
                        DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
                textLabelY = rendererY + 111;
            }
            drawHudFormText(graphics, tr("lorvifen.hud_maker.hud.text"), x, textLabelY, DrmUiTextColors.primary(),
                    DrmUiTextColors.shadowEnabled());
            drawHudFormText(graphics, tr("lorvifen.hud_maker.hud.color"), x, textLabelY - -26, DrmUiTextColors.primary(),
                    DrmUiTextColors.shadowEnabled());
            return;
        }
        if ("IMAGE".equals(type)) {
            drawHudFormText(graphics, tr("lorvifen.hud_maker.hud.skin"), x, rendererY + 7, DrmUiTextColors.primary(),
                    DrmUiTextColors.shadowEnabled());
            drawHudFormText(graphics, tr("lorvifen.hud_maker.hud.image"), x, rendererY + 33, DrmUiTextColors.primary(),
                    DrmUiTextColors.shadowEnabled());
            drawHudFormText(graphics, tr("lorvifen.hud_maker.hud.background"), x, rendererY + 59,
                    DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
            drawHudFormText(graphics, tr("lorvifen.hud_maker.hud.border"), x, rendererY + 85, DrmUiTextColors.primary(),
                    DrmUiTextColors.shadowEnabled());
            drawHudFormText(graphics, tr("lorvifen.hud_maker.hud.crop_rect"), x, rendererY + 111,
                    DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
            drawHudFormText(graphics, "X", x, rendererY + 137, DrmUiTextColors.primary(),
                    DrmUiTextColors.shadowEnabled());
            drawHudFormText(graphics, "Y", x + 118, rendererY + 137, DrmUiTextColors.primary(),
                    DrmUiTextColors.shadowEnabled());
            drawHudFormText(graphics, "W", x, rendererY + 163, DrmUiTextColors.primary(),
                    DrmUiTextColors.shadowEnabled());
            drawHudFormText(graphics, "H", x + 118, rendererY + 163, DrmUiTextColors.primary(),
                    DrmUiTextColors.shadowEnabled());
            return;
        }
        drawHudFormText(graphics, tr("lorvifen.hud_maker.hud.source"), x, rendererY + 7, DrmUiTextColors.primary(),
                DrmUiTextColors.shadowEnabled());
        int barLabelY = rendererY + 33;
        if (isCustomNpcBinding(source)) {
            drawHudFormText(graphics, tr("lorvifen.hud_maker.hud.data_key"), x, rendererY + 33, DrmUiTextColors.primary(),
                    DrmUiTextColors.shadowEnabled());
            drawHudFormText(graphics, tr("lorvifen.hud_maker.hud.max_key"), x, rendererY + 59, DrmUiTextColors.primary(),
                    DrmUiTextColors.shadowEnabled());
            drawHudFormText(graphics, tr("lorvifen.hud_maker.hud.max_value"), x, rendererY + 85, DrmUiTextColors.primary(),
                    DrmUiTextColors.shadowEnabled());
            barLabelY = rendererY + 111;
        }
        drawHudFormText(graphics, tr("lorvifen.hud_maker.hud.skin"), x, barLabelY, DrmUiTextColors.primary(),
                DrmUiTextColors.shadowEnabled());
        drawHudFormText(graphics, tr("lorvifen.hud_maker.hud.fill_mode"), x, barLabelY - -26, DrmUiTextColors.primary(),
                DrmUiTextColors.shadowEnabled());
        drawHudFormText(graphics, tr("lorvifen.hud_maker.hud.fill"), x, barLabelY - -52, DrmUiTextColors.primary(),
                DrmUiTextColors.shadowEnabled());
        drawHudFormText(graphics, tr("lorvifen.hud_maker.hud.loss"), x, barLabelY - -78, DrmUiTextColors.primary(),
                DrmUiTextColors.shadowEnabled());
        drawHudFormText(graphics, tr("lorvifen.hud_maker.hud.background"), x, barLabelY - -104, DrmUiTextColors.primary(),
                DrmUiTextColors.shadowEnabled());
        drawHudFormText(graphics, tr("lorvifen.hud_maker.hud.border"), x, barLabelY - -130, DrmUiTextColors.primary(),
                DrmUiTextColors.shadowEnabled());
        drawHudFormText(graphics, tr("lorvifen.hud_maker.hud.loss_delay"), x, barLabelY - -156, DrmUiTextColors.primary(),
                DrmUiTextColors.shadowEnabled());
        drawHudFormText(graphics, tr("lorvifen.hud_maker.hud.loss_duration"), x + 118, barLabelY - -156,
                DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
    }

    /**
     * Fits a fixed 960 by 540 stage into the box, keeping its aspect, clamping the scale to 0.1..4
     * and centring it. For a 400 by 300 box the scale is min(0.417, 0.556) = 0.417, so the canvas
     * is 400 by 225 and starts 37 px down.
     */
    private void drawHudDefinitionCanvas(GuiGraphicsExtractor graphics, JsonObject draft, int x, int y, int width, int height) {
        final int stageW = 960;
        final int stageH = 540;
        float scale = Math.min((float) width / stageW, (float) height / stageH);
        scale = Math.max(0.1f, Math.min(4.0f, scale));
        int canvasW = Math.max(1, Math.round(stageW * scale));
        int canvasH = Math.max(1, Math.round(stageH * scale));
        int canvasX = x + Math.max(0, (width - canvasW) / 2);
        int canvasY = y + Math.max(0, (height - canvasH) / 2);
        graphics.fill(canvasX, canvasY, canvasX + canvasW, canvasY + canvasH, -15722718);
        graphics.outline(canvasX, canvasY, canvasW, canvasH, -10853005);
        // Scissors to the stage so elements placed outside it are clipped; the finally block
        // releases the scissor even on an exception.
        GuiPoseScissor.push(graphics, canvasX, canvasY, canvasW, canvasH);
        try {
            PreviewRect root = new PreviewRect(0, 0, stageW, stageH);
            List<HudEditorElement> elements = hudEditorElements();
            JsonObject selected = selectedHudElement();
            // Root elements are placed inside the full stage rectangle, and each child recurses
            // inside its parent's placed rectangle.
            drawHudDefinitionSiblings(graphics, arrayValue(draft, "elements"), root, selected, canvasX, canvasY, scale);
            graphics.text(font, stageW + " x " + stageH, canvasX + 8, canvasY + 8,
                    DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
            // Count of all flattened elements, nested ones included.
            graphics.text(font, Integer.toString(elements.size()), canvasX + 8, canvasY + 20, -7489537, false);
        } finally {
            graphics.nextStratum();
            graphics.disableScissor();
        }
    }

    /**
     * Draws one element at its flowed rectangle, then its children inside that rectangle. Bars try
     * the gauge skin first and fall back to flat fills shown 82 % full. Text is centred
     * vertically, and images fall back to their background and frame.
     */
    private void drawHudDefinitionElement(GuiGraphicsExtractor graphics, JsonObject element, PreviewRect container,
                                  JsonObject selected, int canvasX, int canvasY, float scale, PreviewRect forcedRect) {
        PreviewRect rect = forcedRect == null ? hudPreviewRect(element, container) : forcedRect;
        String type = stringValue(element, "type", "GROUP").trim().toUpperCase(Locale.ROOT);
        int x = canvasX + Math.round(rect.x() * scale);
        int y = canvasY + Math.round(rect.y() * scale);
        int w = Math.max(2, Math.round(rect.width() * scale));
        int h = Math.max(2, Math.round(rect.height() * scale));
        JsonObject renderer = objectValue(element, "renderer");
        // Identity check, because the selected object comes from the same draft tree.
        boolean isSelected = element == selected;
        if ("BAR".equals(type)) {
            int bg = hudColor(stringValue(renderer, "backgroundColor", "#221118"), -871294944);
            int fill = hudColor(stringValue(renderer, "fillColor", "#FF7070"), -36752);
            int frame = hudColor(stringValue(renderer, "frameColor", "#8848515F"), -2008526497);
            int loss = hudColor(stringValue(renderer, "lossColor", "#FFFFD45C"), -11172);
            boolean drmGauge = "DRM_GAUGE".equals(
                    DrmHudSkinRenderer.normalizeSkin(stringValue(renderer, "skin", "NONE")));
            if (!drmGauge || !DrmHudSkinRenderer.drawGauge(graphics, x, y, w, h, 0.72f, 0.84f,
                    stringValue(renderer, "fillMode", "HORIZONTAL_LEFT_TO_RIGHT"), fill, bg, loss, frame)) {
                graphics.fill(x, y, x + w, y + h, bg);
                graphics.fill(x, y, x + Math.max(1, Math.round(w * 0.82f)), y + h, fill);
                graphics.outline(x, y, w, h, frame);
            }
        } else if ("TEXT".equals(type) || "NUMBER".equals(type)) {
            graphics.outline(x, y, w, h, 1715108863);
            String text = hudDefinitionPreviewText(element);
            // Text is measured at canvas scale so it can be centred: with a box 20 px high and
            // text 9 px high it starts 5 px down.
            int textHeight = HudLabelFlow.measure(font, text, w, scale).height();
            HudLabelFlow.draw(graphics, font, text, x, y + Math.max(0, (h - textHeight) / 2), w,
                    scale, hudColor(stringValue(renderer, "color", "#FFFFFF"), -1),
                    boolValue(renderer, "shadow", false), stringValue(renderer, "align", "LEFT"));
        } else if ("IMAGE".equals(type)) {
            String skin = stringValue(renderer, "skin", "NONE");
            if (!DrmHudSkinRenderer.drawImageSkin(graphics, skin, x, y, w, h)) {
                graphics.fill(x, y, x + w, y + h,
                        hudColor(stringValue(renderer, "backgroundColor", "#221118"), 1713508632));
                graphics.outline(x, y, w, h,
                        hudColor(stringValue(renderer, "frameColor", "#8848515F"), -2008526497));
            }
        } else {
            graphics.outline(x, y, w, h, 1430802783);
        }
        if (isSelected) {
            graphics.outline(x - 1, y - 1, w + 2, h + 2, -20368);
        }
        JsonArray children = arrayValue(element, "children");
        drawHudDefinitionSiblings(graphics, children, rect, selected, canvasX, canvasY, scale);
    }

    /**
     * The anchor picks the origin inside the container, and x/y offset from that origin; scale
     * resizes the box but not the offset. BOTTOM_RIGHT in a 960 by 540 stage with x -100, y -20
     * and width 80 at scale 1.5 gives origin (860, 520) and width 120.
     */
    private PreviewRect hudPreviewRect(JsonObject element, PreviewRect container) {
        JsonObject transform = objectValue(element, "transform");
        String anchor = stringValue(transform, "anchor", "TOP_LEFT").trim().toUpperCase(Locale.ROOT);
        float scale = Math.max(0.05f, floatValue(transform, "scale", 1.0f));
        int width = Math.max(1, Math.round(intValue(transform, "width", 1) * scale));
        int height = Math.max(1, Math.round(intValue(transform, "height", 1) * scale));
        int x = anchorBaseX(anchor, container) + intValue(transform, "x", 0);
        int y = anchorBaseY(anchor, container) + intValue(transform, "y", 0);
        return new PreviewRect(x, y, width, height);
    }

    /**
     * Unknown anchors act as left or top. A null container counts as an empty rectangle at the
     * origin.
     */
    private static int anchorBaseX(String anchor, PreviewRect container) {
        PreviewRect safe = container == null ? new PreviewRect(0, 0, 0, 0) : container;
        return switch (anchor) {
            case "TOP_CENTER", "CENTER", "BOTTOM_CENTER" -> safe.x() + safe.width() / 2;
            case "TOP_RIGHT", "CENTER_RIGHT", "BOTTOM_RIGHT" -> safe.x() + safe.width();
            default -> safe.x();
        };
    }

    private static int anchorBaseY(String anchor, PreviewRect container) {
        PreviewRect safe = container == null ? new PreviewRect(0, 0, 0, 0) : container;
        return switch (anchor) {
            case "CENTER_LEFT", "CENTER", "CENTER_RIGHT" -> safe.y() + safe.height() / 2;
            case "BOTTOM_LEFT", "BOTTOM_CENTER", "BOTTOM_RIGHT" -> safe.y() + safe.height();
            default -> safe.y();
        };
    }

    /**
     * Parses #RRGGBB as opaque and #AARRGGBB as given; other lengths or bad digits return the
     * fallback. "#FF7070" gives 0xFFFF7070, and "80FF7070" keeps alpha 0x80.
     */
    private static int hudColor(String raw, int fallback) {
        String clean = raw == null ? "" : raw.trim();
        if (clean.startsWith("#")) {
            clean = clean.substring(1);
        }
        try {
            if (clean.length() == 6) {
                return 0xff000000 | Integer.parseInt(clean, 16) & 0xffffff;
            }
            if (clean.length() == 8) {
                return (int) Long.parseLong(clean, 16);
            }
        } catch (NumberFormatException ignored) {
        }
        return fallback;
    }

    /**
     * Lists each layer with its id, layout and order on a tinted row 48 px high plus a 6 px gap,
     * matching the 54 px spacing of the buttons from addCompositionWidgets.
     */
    private void drawCompositionWorkspace(GuiGraphicsExtractor graphics, HudLayout layout) {
        int x = layout.mainX() + 18, y = layout.railY() + 44, w = layout.centerW() - 36;
        drawHudFormText(graphics, tr("lorvifen.hud_maker.summary.composition"), x, y, DrmUiTextColors.primary(),
                DrmUiTextColors.shadowEnabled());
        drawHudFormText(graphics, tr("lorvifen.hud_maker.composition.creative_title"), x, y + 24, -7489537, false);
        drawHudFormText(graphics, tr("lorvifen.hud_maker.composition.creative_hint"), x, y + 40,
                DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
        // One row per layer, tinted by whether it is enabled.
        drawHudFormText(graphics, tr("lorvifen.hud_maker.composition.layers"), x, y + 78, -7489537, false);
        int rowY = y + 106;
        for (HudComposition.HudLayer layer : composition.layers()) {
            labelUi.decoration(x, rowY, w, 48, layer.enabled()
                    ? 857548338 : 858399261, layer.enabled() ? 1430802783 : 1442820208);
            int stateW = Math.min(86, Math.max(60, w / 4));
            int labelW = Math.max(10, (w - stateW - 22) / 6);
            drawHudFormText(graphics, layer.id() + " / " + layer.layout(), x, rowY + 6,
                    layer.enabled() ? -5767312 : -20368, false);
            drawHudFormText(graphics, tr("lorvifen.hud_maker.composition.order") + ": " + layer.order(), x + w - stateW, rowY + 6, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
            rowY += 48 + 6;
        }
        drawHudFormText(graphics, status(), x, layout.panelBottom() - 38, -5767312, false);
    }

    /**
     * Draws only the heading, a scope note below the toggle grid and the status; the toggles
     * themselves are widgets.
     */
    private void drawVanillaOverrideWorkspace(GuiGraphicsExtractor graphics, HudLayout layout) {
        int x = layout.mainX() + 18, y = layout.railY() + 44, w = layout.centerW() - 36;
        drawHudFormText(graphics, tr("lorvifen.hud_maker.summary.vanilla_hud"), x, y, DrmUiTextColors.primary(),
                DrmUiTextColors.shadowEnabled());
        drawHudFormText(graphics, tr("lorvifen.hud_maker.vanilla.safe_scope"), x, y + 176, DrmUiTextColors.secondary(),
                DrmUiTextColors.shadowEnabled());
        drawHudFormText(graphics, status(), x, layout.panelBottom() - 38, -5767312, false);
    }

    /**
     * Draws the search caption, the filtered list and a summary pinned near the bottom. The
     * summary starts 124 px above panelBottom but never less than 80 px below the list top; the
     * list gets the space between them, at least 64 px.
     */
    private void drawCurrencyInspector(GuiGraphicsExtractor graphics, HudLayout layout) {
        int x = layout.inspectorX() + 12;
        int y = layout.railY() + 34;
        int width = layout.inspectorW() - 24;
        int listY = layout.railY() + 92;
        int summaryY = Math.max(listY + 80, layout.panelBottom() - 124);
        drawHudProse(graphics, "currency.search",
                tr("lorvifen.hud_maker.currency.search"),
                x, y, width, 14, DrmUiTextColors.primary(),
                DrmUiTextColors.shadowEnabled());
        drawHudProse(graphics, "currency.list.title",
                tr("lorvifen.hud_maker.currency.json_list"), x, layout.railY() + 76,
                width, 14, -7489537, false);
        // Rows are rebuilt from the filtered entries each frame, so a search change shows at once.
        List<CurrencyDefinitionService.Entry> entries = filteredCurrencyEntries();
        List<List<Component>> labels = new ArrayList<>();
        for (CurrencyDefinitionService.Entry entry : entries) {
            labels.add(List.of(
                    LorvifenGameEditorText.literal(
                            CurrencyDefinitionService.displayName(
                                    entry.root(), entry.id())),
                    LorvifenGameEditorText.literal(entry.fileName())));
        }
        currencyRows.entries(labels);
        currencyRows.bounds(font, x, listY, width,
                Math.max(64, summaryY - listY - 12));
        currencyRows.draw(graphics, font, selectedCurrencyIndex, labelMouseX, labelMouseY);
        if (lastCurrencySelection != selectedCurrencyIndex) {
            lastCurrencySelection = selectedCurrencyIndex;
            currencyRows.reveal(selectedCurrencyIndex);
        }
        CurrencyDefinitionService.Draft draft = currencyDraftOrDefault();
        labelUi.beginSummary();
        labelUi.summary(tr("lorvifen.hud_maker.currency.current"), -7489537);
        labelUi.summary(draft.id(), -5767312);
        labelUi.summary(draft.itemIcon().isBlank()
                        ? tr("lorvifen.hud_maker.currency.no_item") : draft.itemIcon(),
                draft.itemIcon().isBlank() ? -20368 : DrmUiTextColors.primary());
        labelUi.summary(draft.deathRule(), DrmUiTextColors.secondary());
        labelUi.summary(tr("lorvifen.hud_maker.currency.mode") + ": "
                + tr(serverJson()
                ? "lorvifen.hud_maker.currency.mode_server"
                : "lorvifen.hud_maker.currency.mode_local"), -7489537);
        labelUi.summary(tr("lorvifen.hud_maker.storage.currency"), DrmUiTextColors.secondary());
        labelUi.endSummary(graphics, font, "currency.summary", x, summaryY,
                width, Math.max(32,
                        layout.panelBottom() - summaryY - 12));
    }

    /**
     * Shows the compiled layout preview in a panel starting at railY + 116 and at least 120 px
     * tall, with the status and a save hint below it.
     */
    private void drawLayoutWorkspace(GuiGraphicsExtractor graphics, HudLayout layout) {
        JsonObject draft = hudLayoutDraftOrDefault();
        int x = layout.mainX() + 18;
        int y = layout.railY() + 116;
        int w = layout.centerW() - 36;
        int h = Math.max(120, layout.panelBottom() - y - 58);
        drawHudFormText(graphics, tr("lorvifen.hud_maker.summary.currency_layout"), x,
                layout.railY() + 92, DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        drawPanel(graphics, x, y, w, h);
        drawHudProse(graphics, "drawLayoutWorkspace.545",
                tr("lorvifen.hud_maker.layout.canvas"), x + 10, y + 10,
                hudCaptionWidth(x + 10), 14, -7489537, false);
        drawHudLayoutCanvasPreview(graphics, draft, x + 14, y + 30, w - 28, h - 44);
        drawHudProse(graphics, "drawLayoutWorkspace.742",
                status(), x, layout.panelBottom() - 38, hudCaptionWidth(x),
                14, -5767312, false);
        drawHudProse(graphics, "drawLayoutWorkspace.841",
                tr("lorvifen.hud_maker.layout.save_as_hint"), x,
                layout.panelBottom() - 22, hudCaptionWidth(x), 14,
                DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
    }

    /**
     * paintLayoutInspector queues the summary lines and endSummary lays them out in the inspector.
     * Only the order and colour of the collectHudSummary calls count; their x and y arguments are
     * not read.
     */
    private void drawLayoutInspector(GuiGraphicsExtractor graphics, HudLayout layout) {
        labelUi.beginSummary();
        paintLayoutInspector(graphics, layout);
        labelUi.endSummary(graphics, font, "drawLayoutInspector",
                layout.inspectorX() + 12,
                layout.railY() + 34,
                layout.inspectorW() - 24,
                layout.panelBottom() - layout.railY() - 46);
    }

    /**
     * The constructor clamps negative sizes to 0; positions may still be negative.
     */
    private record PreviewRect(int x, int y, int width, int height) {
        private PreviewRect {
            width = Math.max(0, width);
            height = Math.max(0, height);
        }
    }

    /**
     * Scale of the layout preview being drawn. drawHudLayoutCanvasPreview sets it before drawing
     * elements, and drawHudPreviewElement and drawPreviewBar read it instead of taking a
     * parameter.
     */
    private float previewDrawingScale = 1F;

    /**
     * Queues the layout summary: profile, storage kind, stage size, element count, number of
     * placeholder elements and preview source.
     */
    private void paintLayoutInspector(GuiGraphicsExtractor graphics, HudLayout layout) {
        JsonObject draft = hudLayoutDraftOrDefault();
        int x = layout.inspectorX() + 12;
        int y = layout.railY() + 42;
        int width = layout.inspectorW() - 24;
        collectHudSummary(graphics, tr("lorvifen.hud_maker.layout.profile"), x, y, DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        collectHudSummary(graphics, LorvifenGameEditorText.translate("lorvifen.editor.ui.hud_overlay_hud_27c208"), x, y + 14, 0xFFA7FF70, false);
        collectHudSummary(graphics, tr("lorvifen.hud_maker.layout.storage_kind"), x, y + 44, DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        collectHudSummary(graphics, "hud/sets", x, y + 58, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
        collectHudSummary(graphics, tr("lorvifen.hud_maker.layout.stage"), x, y + 88, DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        // Stage size falls back to 99 by 24 when the draft has none.
        collectHudSummary(graphics, layoutStageWidth(draft) + " x " + layoutStageHeight(draft), x, y + 102, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
        collectHudSummary(graphics, tr("lorvifen.hud_maker.layout.elements"), x, y + 132, DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        collectHudSummary(graphics, Integer.toString(layoutElements(draft).size()), x, y + 146, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
        collectHudSummary(graphics, tr("lorvifen.hud_maker.layout.currency_list"), x, y + 176, DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        collectHudSummary(graphics, Integer.toString(countHudPlaceholderElements(draft)), x, y + 190, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
        collectHudSummary(graphics, tr("lorvifen.hud_maker.layout.preview_source"), x, y + 220, DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        collectHudSummary(graphics, tr(layoutPreviewLiveBalances ? "lorvifen.hud_maker.layout.preview_live" : "lorvifen.hud_maker.layout.preview_sample"), x, y + 234, layoutPreviewLiveBalances ? 0xFF8DB7FF : 0xFFA7FF70, false);
        collectHudSummary(graphics, tr("lorvifen.hud_maker.layout.open_canvas_hint"), x, layout.panelBottom() - 42, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
    }

    private void drawCompositionInspector(GuiGraphicsExtractor graphics, HudLayout layout) {
        labelUi.beginSummary();
        paintCompositionInspector(graphics, layout);
        labelUi.endSummary(graphics, font, "drawCompositionInspector", layout.inspectorX() + 12, layout.railY() + 34,
                layout.inspectorW() - 24, layout.panelBottom() - layout.railY() - 46);
    }

    /**
     * Queues the composition id, file path, layer count, runtime scope and creative-mode flag.
     */
    private void paintCompositionInspector(GuiGraphicsExtractor graphics, HudLayout layout) {
        int x = layout.inspectorX() + 12;
        int y = layout.railY() + 42;
        int width = layout.inspectorW() - 24;
        collectHudSummary(graphics, tr("lorvifen.hud_maker.composition.schema"), x, y, DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        collectHudSummary(graphics, composition.id(), x, y + 14, 0xFFA7FF70, false);
        collectHudSummary(graphics, tr("lorvifen.hud_maker.composition.path"), x, y + 44, DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        collectHudSummary(graphics, "hud/hud_composition.json", x, y + 58, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
        collectHudSummary(graphics, tr("lorvifen.hud_maker.composition.layer_count"), x, y + 88, DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        collectHudSummary(graphics, Integer.toString(composition.layers().size()), x, y + 102, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
        collectHudSummary(graphics, tr("lorvifen.hud_maker.composition.runtime_scope"), x, y + 132, DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        collectHudSummary(graphics, tr("lorvifen.hud_maker.composition.runtime_scope_value"), x, y + 146, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
        collectHudSummary(graphics, tr("lorvifen.hud_maker.composition.render_in_creative"), x, y + 176, DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        collectHudSummary(graphics, tr(composition.renderSurvivalHudInCreative() ? "lorvifen.hud_maker.value.on" : "lorvifen.hud_maker.value.off"), x, y + 190, composition.renderSurvivalHudInCreative() ? 0xFFA7FF70 : 0xFFFFB070, false);
    }

    private void drawVanillaInspector(GuiGraphicsExtractor graphics, HudLayout layout) {
        labelUi.beginSummary();
        paintVanillaInspector(graphics, layout);
        labelUi.endSummary(graphics, font, "drawVanillaInspector", layout.inspectorX() + 12, layout.railY() + 34,
                layout.inspectorW() - 24, layout.panelBottom() - layout.railY() - 46);
    }

    /**
     * Counts the nine vanilla hide flags. The mod flags are not included, so the display ranges
     * from 0 / 9 to 9 / 9.
     */
    private void paintVanillaInspector(GuiGraphicsExtractor graphics, HudLayout layout) {
        int x = layout.inspectorX() + 12;
        int y = layout.railY() + 42;
        int width = layout.inspectorW() - 24;
        HudComposition.VanillaOverrides overrides = composition.vanillaOverrides();
        int enabled = 0;
        enabled += overrides.hideHealth() ? 1 : 0;
        enabled += overrides.hideArmor() ? 1 : 0;
        enabled += overrides.hideFood() ? 1 : 0;
        enabled += overrides.hideAir() ? 1 : 0;
        enabled += overrides.hideExperienceBar() ? 1 : 0;
        enabled += overrides.hideExperienceLevel() ? 1 : 0;
        enabled += overrides.hideHotbar() ? 1 : 0;
        enabled += overrides.hideCrosshair() ? 1 : 0;
        enabled += overrides.hideBossBar() ? 1 : 0;
        collectHudSummary(graphics, tr("lorvifen.hud_maker.vanilla.enabled_count"), x, y, DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        collectHudSummary(graphics, enabled + " / 9", x, y + 14, enabled > 0 ? 0xFFFFB070 : 0xFFA7FF70, false);
        collectHudSummary(graphics, tr("lorvifen.hud_maker.composition.path"), x, y + 44, DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        collectHudSummary(graphics, "hud/hud_composition.json", x, y + 58, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
        collectHudSummary(graphics, tr("lorvifen.hud_maker.vanilla.safe_scope"), x, y + 92, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
    }

    /**
     * Works like the layout tab, with a 130 px minimum. The outline colour switches on each
     * refresh through the parity of previewRefreshSerial, so a refresh is visible even when
     * nothing else changes.
     */
    private void drawPreviewWorkspace(GuiGraphicsExtractor graphics, HudLayout layout) {
        JsonObject draft = hudLayoutDraftOrDefault();
        int x = layout.mainX() + 18;
        int y = layout.railY() + 116;
        int w = layout.centerW() - 36;
        int h = Math.max(130, layout.panelBottom() - y - 52);
        drawHudFormText(graphics, tr("lorvifen.hud_maker.summary.preview"), x, layout.railY() + 92, DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        drawPanel(graphics, x, y, w, h);
        graphics.outline(x, y, w, h, (previewRefreshSerial & 1) == 0 ? 0xFF2C3442 : 0xFF9DC5FF);
        drawHudLayoutCanvasPreview(graphics, draft, x + 12, y + 12, w - 24, h - 24);
        drawHudProse(graphics, "drawPreviewWorkspace.725", status(), x, layout.panelBottom() - 34, hudCaptionWidth(x), 14, 0xFFA7FF70, false);
    }

    private void drawPreviewInspector(GuiGraphicsExtractor graphics, HudLayout layout) {
        labelUi.beginSummary();
        paintPreviewInspector(graphics, layout);
        labelUi.endSummary(graphics, font, "drawPreviewInspector", layout.inspectorX() + 12, layout.railY() + 34,
                layout.inspectorW() - 24, layout.panelBottom() - layout.railY() - 46);
    }

    private void paintPreviewInspector(GuiGraphicsExtractor graphics, HudLayout layout) {
        paintLayoutInspector(graphics, layout);
    }

    /**
     * Compiles the layout draft and draws it scaled into the box. Scale and centring work as in
     * drawHudDefinitionCanvas, and stage sizes of 0 are raised to 1. Background and overlay fills
     * are layered on a dark base, and the elements are flowed and drawn inside a scissor that the
     * finally block releases.
     */
    private void drawHudLayoutCanvasPreview(GuiGraphicsExtractor graphics, JsonObject draft, int x, int y, int width, int height) {
        CompiledLayout compiled = LayoutCompiler.compile(draft);
        int stageW = Math.max(1, compiled.stageWidth());
        int stageH = Math.max(1, compiled.stageHeight());
        float scale = Math.min((float) width / stageW, (float) height / stageH);
        scale = Math.max(0.1F, Math.min(4F, scale));
        int canvasW = Math.max(1, Math.round(stageW * scale));
        int canvasH = Math.max(1, Math.round(stageH * scale));
        int canvasX = x + Math.max(0, (width - canvasW) / 2);
        int canvasY = y + Math.max(0, (height - canvasH) / 2);
        graphics.fill(canvasX, canvasY, canvasX + canvasW, canvasY + canvasH, 0xFF101722);
        if (!compiled.backgroundColorNone()) {
            graphics.fill(canvasX, canvasY, canvasX + canvasW, canvasY + canvasH, compiled.backgroundColor());
        }
        if (!compiled.backgroundOverlayColorNone()) {
            graphics.fill(canvasX, canvasY, canvasX + canvasW, canvasY + canvasH, compiled.backgroundOverlayColor());
        }
        graphics.outline(canvasX, canvasY, canvasW, canvasH, 0xFF5A6573);
        GuiPoseScissor.push(graphics, canvasX, canvasY, canvasW, canvasH);
        try {
        // Set before any element is drawn, because the element drawers read this field.
        previewDrawingScale = scale;
        List<HudLabelFlow.Box> authored = new ArrayList<>();
        List<Integer> fullHeights = new ArrayList<>();
        for (CompiledLayoutElement element : compiled.elements()) {
            // Authored box: the anchor origin on the stage plus the element's offset.
            authored.add(new HudLabelFlow.Box(element.anchorOriginX(stageW) + element.x(),
                    element.anchorOriginY(stageH) + element.y(), element.width(), element.height()));
            // Height the preview content needs, never less than the authored height.
            fullHeights.add(compiledPreviewHeight(element));
        }
        // Flow the authored boxes so elements taller than authored push the ones below them down.
        List<HudLabelFlow.Box> placed = HudLabelFlow.place(authored, fullHeights);
        for (int elementIndex = 0; elementIndex < compiled.elements().size(); elementIndex++) {
            CompiledLayoutElement element = compiled.elements().get(elementIndex);
            // placed runs parallel to compiled.elements().
            HudLabelFlow.Box actual = placed.get(elementIndex);
                int ex = canvasX + Math.round(actual.x() * scale);
                int ey = canvasY + Math.round(actual.y() * scale);
                int ew = Math.max(2, Math.round(actual.width() * scale));
                int eh = Math.max(2, Math.round(actual.height() * scale));
                if (!element.fillNone()) {
                    DrmUiSkinRenderer.drawSurfaceBackground(graphics,
                            compiled.renderStyle(), ex, ey, ew, eh, element.fillColor());
                }
                if (!element.borderNone()) {
                    graphics.outline(ex, ey, ew, eh, element.borderColor());
                }
                drawHudPreviewElement(graphics, element, ex, ey, ew, eh);
            }
        } finally {
            graphics.nextStratum();
            graphics.disableScissor();
        }
    }

    /**
     * Draws placeholder content for one compiled element in canvas pixels. Boxes 8 px or smaller
     * in either direction stay blank. Text sizes come from hudAuthoredTextScale multiplied by the
     * canvas scale, and a text colour of 0 counts as unset and is replaced by the primary colour.
     */
    private void drawHudPreviewElement(GuiGraphicsExtractor graphics, CompiledLayoutElement element,
                                       int x, int y, int width, int height) {
        if (width <= 8 || height <= 8) {
            return;
        }
        String type = element.type();
        JsonObject source = element.source();
        int textColor = element.textColorNone() ? 0 : element.textColor();
        float canvasScale = Math.max(0.001F, previewDrawingScale);
        float fontScale = hudAuthoredTextScale(intValue(source, "textSize", 6)) * canvasScale;
        if ("currency_list".equals(type)) {
            CurrencyHudListLayout layout = CurrencyHudListLayout.fromJson(source);
            boolean showIcon = boolValue(source, "showIcon", true);
            boolean showName = boolValue(source, "showName", false);
            boolean showAmount = boolValue(source, "showAmount", true);
            // The text column starts after a 6 px margin, plus icon size, icon gap and 2 px when
            // the icon is shown; with icon 16 and gap 4 that is 28 logical px.
            int left = 6 + (showIcon ? layout.iconSize() + layout.iconAmountGap() + 2 : 0);
            int logicalWidth = element.width();
            // Name and amount are laid out in logical units and scaled by canvasScale when drawn.
            HudLabelFlow.Pair pair = HudLabelFlow.pair(font, previewCurrencyName(),
                    formatPreviewAmount(previewCurrencyAmount()),
                    Math.max(1, logicalWidth - left - 6 - Math.max(0, layout.amountOffsetX())),
                    hudAuthoredTextScale(layout.baseTextSize()),
                    hudAuthoredTextScale(layout.amountTextSize()), showName, showAmount);
            // Rows begin 6 logical px below the top; a shown title moves them down by its drawn
            // height plus 6.
            int rowY = y + Math.round(6 * canvasScale);
            if (boolValue(source, "showTitle", false)) {
                rowY += HudLabelFlow.draw(graphics, font, stringValue(source, "text", "Currency"),
                        x + Math.round(6 * canvasScale), rowY, Math.max(1, width - Math.round(12 * canvasScale)),
                        hudAuthoredTextScale(layout.baseTextSize()) * canvasScale,
                        textColor == 0 ? DrmUiTextColors.primary() : textColor, false,
                        "LEFT") + Math.round(6 * canvasScale);
            }
            // Row height is the larger of icon + 2 and the pair height plus any positive amount
            // offset plus 8, at least 18, then scaled.
            int rowHeight = Math.round(Math.max(layout.iconSize() + 2,
                    Math.max(18, pair.height() + Math.max(0, layout.amountOffsetY()) + 8)) * canvasScale);
            if (showIcon) {
                int size = Math.max(1, Math.round(layout.iconSize() * canvasScale));
                int ix = x + Math.round((6 + layout.iconOffsetX()) * canvasScale);
                int iy = rowY + Math.max(0, (rowHeight - size) / 2)
                        + Math.round(layout.iconOffsetY() * canvasScale);
                graphics.fill(ix, iy, ix + size, iy + size, 0xFF3A7B45);
                graphics.outline(ix, iy, size, size, 0xFFA7FF70);
            }
            int textX = x + Math.round(left * canvasScale);
            if (showName) {
                HudLabelFlow.draw(graphics, font, previewCurrencyName(), textX, rowY,
                        Math.max(1, Math.round(pair.nameWidth() * canvasScale)),
                        hudAuthoredTextScale(layout.baseTextSize()) * canvasScale,
                        textColor == 0 ? DrmUiTextColors.primary() : textColor, false, "LEFT");
            }
            if (showAmount) {
                HudLabelFlow.draw(graphics, font, formatPreviewAmount(previewCurrencyAmount()),
                        textX + Math.round((pair.amountX() + layout.amountOffsetX()) * canvasScale),
                        rowY + Math.round((pair.amountY() + layout.amountOffsetY()) * canvasScale),
                        Math.max(1, Math.round(pair.amountWidth() * canvasScale)),
                        hudAuthoredTextScale(layout.amountTextSize()) * canvasScale,
                        hudLayoutPreviewColor(stringValue(source, "amountColor", "#A7FF70"), 0xFFA7FF70),
                        false, "LEFT");
            }
            return;
        }
        if ("currency_icon".equals(type)) {
            // Square icon 4 px smaller than the shorter side, at least 6 px, centred with an inset
            // of at least 2 px.
            int size = Math.max(6, Math.min(width, height) - 4);
            int iconX = x + Math.max(2, (width - size) / 2);
            int iconY = y + Math.max(2, (height - size) / 2);
            graphics.fill(iconX, iconY, iconX + size, iconY + size, 0xFF3A7B45);
            graphics.outline(iconX, iconY, size, size, 0xFFA7FF70);
            return;
        }
        String label;
        // Player stat types draw a bar with fixed sample text and fill ratios.
        if ("player_health".equals(type)) {
            drawPreviewBar(graphics, x, y, width, height, "HP 18/20", 0.90F,
                    hudLayoutPreviewColor(stringValue(source, "amountColor", "#FF7070"), 0xFFFF7070), fontScale);
            return;
        }
        if ("player_food".equals(type)) {
            drawPreviewBar(graphics, x, y, width, height, "Food 16/20", 0.80F,
                    hudLayoutPreviewColor(stringValue(source, "amountColor", "#FFB45C"), 0xFFFFB45C), fontScale);
            return;
        }
        if ("player_armor".equals(type)) {
            drawPreviewBar(graphics, x, y, width, height, "Armor 12", 0.60F,
                    hudLayoutPreviewColor(stringValue(source, "amountColor", "#8DB7FF"), 0xFF8DB7FF), fontScale);
            return;
        }
        if ("player_air".equals(type)) {
            drawPreviewBar(graphics, x, y, width, height, "Air 300", 0.75F,
                    hudLayoutPreviewColor(stringValue(source, "amountColor", "#7EE7FF"), 0xFF7EE7FF), fontScale);
            return;
        }
        // Other types show sample text; an unknown type shows its own type name.
        label = switch (type) {
            case "currency_name" -> previewCurrencyName();
            case "currency_amount" -> formatPreviewAmount(previewCurrencyAmount());
            case "currency_delta" -> "+20";
            case "player_xp_level" -> "Lv 12";
            default -> type;
        };
        HudLabelFlow.draw(graphics, font, label, x + Math.round(2 * canvasScale),
                y + Math.round(2 * canvasScale),
                Math.max(1, width - Math.round(4 * canvasScale)), fontScale,
                textColor == 0 ? DrmUiTextColors.primary() : textColor, false, "LEFT");
    }

    // Accepts RRGGBB (made opaque) or AARRGGBB, with an optional leading '#'.
    private static int hudLayoutPreviewColor(String value, int fallback) {
        String clean = value == null ? "" : value.trim();
        try {
            if (clean.startsWith("#")) {
                clean = clean.substring(1);
            }
            if (clean.length() == 6) {
                return 0xFF000000 | Integer.parseInt(clean, 16);
            }
            if (clean.length() != 8) {
                return fallback;
            }
            return (int) Long.parseLong(clean, 16);
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * The bar is a third of the box height, kept between 4 and 8, and sits 3 px above the bottom.
     * A 30 px box gives an 8 px bar at y + 19, filled to ratio times (width - 6).
     */
    private void drawPreviewBar(GuiGraphicsExtractor graphics, int x, int y, int width, int height, String label, float ratio,
                                int color, float labelScale) {
        int barH = Math.max(4, Math.min(8, height / 3));
        int barY = y + height - barH - 3;
        graphics.fill(x + 3, barY, x + width - 3, barY + barH, 0xCC111820);
        graphics.fill(x + 3, barY, x + 3 + Math.round(Math.max(1, width - 6) * ratio), barY + barH, color);
        HudLabelFlow.draw(graphics, font, label, x + Math.round(2 * previewDrawingScale),
                y + Math.round(2 * previewDrawingScale), Math.max(1, width - Math.round(4 * previewDrawingScale)),
                labelScale, DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled(), "LEFT");
    }

    /**
     * The active tab is prefixed with "> ".
     */
    private String tabButtonLabel(HudTab tab) {
        return (tab == activeTab ? "> " : "") + tr(tab.key);
    }

    /**
     * Matches init: tabs start at railY + 34 with 28 px per tab, and the heading sits 8 px below
     * the last tab slot.
     */
    private static int externalGaugeRailTitleY(HudLayout layout) {
        return layout.railY() + 34 + VISIBLE_TABS.size() * 28 + 8;
    }

    /**
     * Queues the tab summary, surface and storage captions and the status into one block that ends
     * 12 px above panelBottom.
     */
    private void drawCenterSummary(GuiGraphicsExtractor graphics, int x, int y, int width) {
        labelUi.beginSummary();
        labelUi.summary(tr(activeTab.summaryKey), DrmUiTextColors.primary());
        labelUi.summary(tr("lorvifen.hud_maker.surface.currency"), DrmUiTextColors.secondary());
        labelUi.summary(tr("lorvifen.hud_maker.storage.currency"), DrmUiTextColors.secondary());
        labelUi.summary(status(), 0xFFA7FF70);
        labelUi.endSummary(graphics, font, "center.summary", x, y, width,
                Math.max(32, hudLayout().panelBottom() - y - 12));
    }

    /**
     * Shows the active tab and the lower-cased domain and surface kind of the currency_hud storage
     * profile.
     */
    private void drawInspector(GuiGraphicsExtractor graphics, int x, int y, int width) {
        drawHudProse(graphics, "drawInspector.88", tr("lorvifen.hud_maker.inspector.active"), x, y, hudCaptionWidth(x), 14,
                DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        drawHudProse(graphics, "drawInspector.234", tr(activeTab.key), x, y + 14, hudCaptionWidth(x), 14,
                0xFFA7FF70, false);
        drawHudProse(graphics, "drawInspector.323", tr("lorvifen.hud_maker.inspector.domain"), x, y + 44, hudCaptionWidth(x), 14,
                DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        drawHudProse(graphics, "drawInspector.474",
                LayoutStorageResolver.profileForGuiType("currency_hud").domain().name().toLowerCase(Locale.ROOT), x, y + 58,
                hudCaptionWidth(x), 14, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
        drawHudProse(graphics, "drawInspector.701", tr("lorvifen.hud_maker.inspector.surface"), x, y + 88, hudCaptionWidth(x), 14,
                DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        drawHudProse(graphics, "drawInspector.853",
                LayoutStorageResolver.profileForGuiType("currency_hud").surfaceKind().name().toLowerCase(Locale.ROOT), x, y + 102,
                hudCaptionWidth(x), 14, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
    }

    /**
     * Load for the active tab. Currency forces a fresh index request and shows a select prompt;
     * layout and definition force server requests; composition reads its file again. The preview
     * tab only sets a reloaded status, which render shows on the next frame.
     */
    private void handleLoad() {
        if (activeTab == HudTab.CURRENCY) {
            // Sync first so the draft keeps the typed values while the catalog reloads.
            syncCurrencyFields();
            refreshCurrencyCatalog(true);
            statusText = tr("lorvifen.hud_maker.status.currency_select");
            init();
            return;
        }
        if (activeTab == HudTab.CURRENCY_LAYOUT) {
            loadHudLayoutDraft(true);
            return;
        }
        if (activeTab == HudTab.HUD_DEFINITION) {
            loadHudDefinitionDraft(true);
            return;
        }
        if (activeTab == HudTab.COMPOSITION || activeTab == HudTab.VANILLA_HUD) {
            loadComposition();
            return;
        }
        markStatus("lorvifen.hud_maker.status.reloaded", false);
    }

    /**
     * Save for the active tab. saveAs is passed to planSave on the currency tab, opens the canvas
     * on the layout and preview tabs, and is not passed on elsewhere.
     */
    private void handleSave(boolean saveAs) {
        if (activeTab == HudTab.CURRENCY) {
            saveCurrencyDraft(saveAs);
            return;
        }
        if (activeTab == HudTab.CURRENCY_LAYOUT || activeTab == HudTab.PREVIEW) {
            // On the layout and preview tabs, "save as" opens the canvas editor instead of writing anything.
            if (saveAs) {
                openHudLayoutCanvas();
            } else {
                saveHudLayoutDraft();
            }
            return;
        }
        if (activeTab == HudTab.HUD_DEFINITION) {
            saveHudDefinitionDraft();
            return;
        }
        if (activeTab == HudTab.COMPOSITION || activeTab == HudTab.VANILLA_HUD) {
            saveComposition();
            return;
        }
        markStatus(saveAs ? "lorvifen.hud_maker.status.saved_as" : "lorvifen.hud_maker.status.saved", false);
    }

    /**
     * Reset for the active tab. On a tab not handled above, dirty is cleared and the screen
     * returns to the currency layout tab.
     */
    private void handleReset() {
        if (activeTab == HudTab.CURRENCY) {
            resetCurrencyDraft();
            return;
        }
        if (activeTab == HudTab.CURRENCY_LAYOUT) {
            resetHudLayoutDraft();
            return;
        }
        if (activeTab == HudTab.HUD_DEFINITION) {
            resetHudDefinitionDraft();
            return;
        }
        if (activeTab == HudTab.COMPOSITION || activeTab == HudTab.VANILLA_HUD) {
            resetComposition();
            return;
        }
        dirty = false;
        activeTab = HudTab.CURRENCY_LAYOUT;
        markStatus("lorvifen.hud_maker.status.reset", false);
        init();
    }

    /**
     * Create-new uses the same default reset as Reset on the layout and definition tabs. On the
     * preview tab it switches to the currency layout tab first, and resetHudLayoutDraft rebuilds
     * the screen there.
     */
    private void handleCreateNew() {
        if (activeTab == HudTab.CURRENCY) {
            startNewCurrencyDraft();
            return;
        }
        if (activeTab == HudTab.CURRENCY_LAYOUT) {
            resetHudLayoutDraft();
            return;
        }
        if (activeTab == HudTab.HUD_DEFINITION) {
            resetHudDefinitionDraft();
            return;
        }
        if (activeTab == HudTab.COMPOSITION || activeTab == HudTab.VANILLA_HUD) { resetComposition(); return; }
        activeTab = HudTab.CURRENCY_LAYOUT;
        resetHudLayoutDraft();
    }

    /**
     * Asks for the server index once per screen unless Load forces it again; the draft is created
     * from the current catalog only when missing.
     */
    private void ensureCurrencyCatalog() {
        if (!serverCurrencyIndexRequested && !serverCurrencyIndexLoaded) {
            serverCurrencyIndexRequested = true;
            jsonPipeline.requestLoad("currency_index", "");
        }
        if (currencyDraft == null) {
            currencyDraft = CurrencyDefinitionService.newDraft(currencyEntries);
        }
    }

    private void refreshCurrencyCatalog(boolean forceServer) {
        // With forceServer the loaded flag is cleared as well, so the catalog counts as pending
        // until the reply.
        if (forceServer || (!serverCurrencyIndexRequested && !serverCurrencyIndexLoaded)) {
            serverCurrencyIndexRequested = true;
            serverCurrencyIndexLoaded = false;
            jsonPipeline.requestLoad("currency_index", "");
        }
    }

    /**
     * Shows the overlay's editor layout at once, then asks the server once for the draft copy of
     * the active HUD set.
     */
    private void ensureHudLayoutDraft() {
        if (hudLayoutDraft == null) {
            hudLayoutDraft = CurrencyHudOverlay.editorHudLayout();
        }
        if (!serverHudLayoutRequested && !serverHudLayoutLoaded) {
            serverHudLayoutRequested = true;
            jsonPipeline.requestLoad("currency_hud_layout", draftHudSetPath());
        }
    }

    private void loadHudLayoutDraft(boolean forceServer) {
        // Without forceServer a request is sent only when none has been sent or answered.
        if (forceServer || (!serverHudLayoutRequested && !serverHudLayoutLoaded)) {
            serverHudLayoutRequested = true;
            jsonPipeline.requestLoad("currency_hud_layout", draftHudSetPath());
            statusText = tr("lorvifen.hud_maker.status.layout_load_sent");
        }
    }

    /**
     * Applies a layout reply. The draft is rebuilt from the root through layoutFromHudRoot, and a
     * non-object reply passes null to it. The result becomes the clean state and undo baseline.
     * Any exception keeps the previous draft and still marks the layout as loaded, so
     * ensureHudLayoutDraft stops asking.
     */
    private void receiveHudLayoutJson(String path, String json) {
        try {
            // Draft loads only fill the editor; other loads are also applied to the live overlay.
            boolean draftLoad = path != null && path.trim().toLowerCase(Locale.ROOT)
                    .startsWith("draft:");
            if (!draftLoad) {
                CurrencyHudOverlay.applyServerHudJson(json);
            }
            var element = JsonParser.parseString(json);
            JsonObject root = element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
            hudLayoutDraft = CurrencyHudOverlay.layoutFromHudRoot(root);
            serverHudLayoutRequested = false;
            serverHudLayoutLoaded = true;
            dirty = false;
            resetUndoBoundary();
            statusText = tr("lorvifen.hud_maker.status.layout_loaded") + " " + activeHudSetName();
            init();
        } catch (RuntimeException e) {
            serverHudLayoutRequested = false;
            serverHudLayoutLoaded = true;
            statusText = tr("lorvifen.hud_maker.status.layout_invalid") + " " + e.getMessage();
            init();
        }
    }

    /**
     * Saves under the active set name, without the draft: prefix, and applies the same JSON to the
     * live overlay right away. dirty is cleared when the request is sent;
     * receiveServerJsonSaveResult sets it again if the save fails.
     */
    private void saveHudLayoutDraft() {
        JsonObject layout = hudLayoutDraftOrDefault();
        JsonObject root = CurrencyHudOverlay.hudRootForLayout(layout);
        jsonPipeline.save("currency_hud_layout", activeHudSetName(),
                CurrencyDefinitionService.toJson(root));
        CurrencyHudOverlay.applyServerHudJson(CurrencyDefinitionService.toJson(root));
        dirty = false;
        statusText = tr("lorvifen.hud_maker.status.layout_save_sent");
        init();
    }

    /**
     * Replaces the draft with the default layout and marks it unsaved.
     */
    private void resetHudLayoutDraft() {
        hudLayoutDraft = CurrencyHudOverlay.defaultHudLayout();
        dirty = true;
        statusText = tr("lorvifen.hud_maker.status.layout_default");
        init();
    }

    /**
     * Asks for the draft again even when a request is pending, and bumps the serial, which changes
     * the sample amount and the outline colour.
     */
    private void refreshHudPreview() {
        serverHudLayoutRequested = true;
        jsonPipeline.requestLoad("currency_hud_layout", draftHudSetPath());
        previewRefreshSerial++;
        statusKey = "lorvifen.hud_maker.status.preview";
        statusText = tr("lorvifen.hud_maker.status.preview") + " #" + previewRefreshSerial;
        init();
    }

    private void toggleLayoutPreviewSource() {
        layoutPreviewLiveBalances = !layoutPreviewLiveBalances;
        markStatus("lorvifen.hud_maker.status.layout_preview_mode", false);
        init();
    }

    private void openHudLayoutCanvas() {
        EditorGuiScaleGuard.openEditorScreen(new GuiMakerScreen(entityId, document, "currency_hud"));
    }

    /**
     * The overlay's active set name, passed through the storage sanitizer before it is used in
     * paths.
     */
    private String activeHudSetName() {
        return HudComponentStorage.sanitizeSetName(CurrencyHudOverlay.activeHudSetName());
    }

    private String draftHudSetPath() {
        return "draft:" + activeHudSetName();
    }

    /**
     * Reads the composition file once; later calls keep the copy in memory.
     */
    private void ensureComposition() {
        if (!compositionLoaded) {
            composition = HudCompositionStorage.loadOrDefaults(gameDirectory());
            compositionLoaded = true;
        }
    }

    /**
     * Reloads from disk and makes the result the clean state and the undo baseline.
     */
    private void loadComposition() { composition = HudCompositionStorage.loadOrDefaults(gameDirectory()); compositionLoaded = true; dirty = false; resetUndoBoundary(); statusText = tr("lorvifen.hud_maker.status.composition_loaded"); init(); }
    /**
     * Writes straight into the game directory. On an I/O or runtime error dirty stays set and the
     * message is shown.
     */
    private void saveComposition() { ensureComposition(); try { HudCompositionStorage.save(gameDirectory(), composition); dirty = false; statusText = tr("lorvifen.hud_maker.status.composition_saved"); init(); } catch (IOException | RuntimeException e) { statusText = tr("lorvifen.hud_maker.status.composition_io_error") + " " + e.getMessage(); init(); } }
    /**
     * Replaces the composition with defaults without writing; Save stores them.
     */
    private void resetComposition() { composition = HudComposition.defaults(); compositionLoaded = true; dirty = true; statusText = tr("lorvifen.hud_maker.status.composition_default"); init(); }
    /**
     * Finds the layer by id and replaces it with a copy whose enabled flag is flipped. An unknown
     * id changes nothing and does not rebuild.
     */
    private void toggleLayerEnabled(String layerId) { ensureComposition(); for (HudComposition.HudLayer layer : composition.layers()) if (layer.id().equals(layerId)) { composition = composition.withLayer(layer.withEnabled(!layer.enabled())); markStatus("lorvifen.hud_maker.status.composition_changed", true); init(); return; } }
    private void toggleCreativeHudRendering() { ensureComposition(); composition = composition.withRenderSurvivalHudInCreative(!composition.renderSurvivalHudInCreative()); markStatus("lorvifen.hud_maker.status.composition_changed", true); init(); }
    /**
     * Only the matching layer's order number moves by delta, so order 2 moved up becomes 1; the
     * other layers keep their numbers.
     */
    private void moveLayer(String layerId, int delta) { ensureComposition(); java.util.List<HudComposition.HudLayer> next = new java.util.ArrayList<>(); for (HudComposition.HudLayer layer : composition.layers()) next.add(layer.id().equals(layerId) ? layer.withOrder(layer.order() + delta) : layer); composition = composition.withLayers(next); markStatus("lorvifen.hud_maker.status.composition_changed", true); init(); }
    /**
     * Builds a new overrides record with only the named flag flipped. An unknown option keeps the
     * record as it is but still marks the composition as changed.
     */
    private void toggleVanillaOption(String option) { ensureComposition(); HudComposition.VanillaOverrides current = composition.vanillaOverrides(); HudComposition.VanillaOverrides next = switch (option) { case "hideHealth" -> new HudComposition.VanillaOverrides(!current.hideHealth(), current.hideArmor(), current.hideFood(), current.hideAir(), current.hideExperienceBar(), current.hideExperienceLevel(), current.hideHotbar(), current.hideCrosshair(), current.hideBossBar()); case "hideArmor" -> new HudComposition.VanillaOverrides(current.hideHealth(), !current.hideArmor(), current.hideFood(), current.hideAir(), current.hideExperienceBar(), current.hideExperienceLevel(), current.hideHotbar(), current.hideCrosshair(), current.hideBossBar()); case "hideFood" -> new HudComposition.VanillaOverrides(current.hideHealth(), current.hideArmor(), !current.hideFood(), current.hideAir(), current.hideExperienceBar(), current.hideExperienceLevel(), current.hideHotbar(), current.hideCrosshair(), current.hideBossBar()); case "hideAir" -> new HudComposition.VanillaOverrides(current.hideHealth(), current.hideArmor(), current.hideFood(), !current.hideAir(), current.hideExperienceBar(), current.hideExperienceLevel(), current.hideHotbar(), current.hideCrosshair(), current.hideBossBar()); case "hideExperienceBar" -> new HudComposition.VanillaOverrides(current.hideHealth(), current.hideArmor(), current.hideFood(), current.hideAir(), !current.hideExperienceBar(), current.hideExperienceLevel(), current.hideHotbar(), current.hideCrosshair(), current.hideBossBar()); case "hideExperienceLevel" -> new HudComposition.VanillaOverrides(current.hideHealth(), current.hideArmor(), current.hideFood(), current.hideAir(), current.hideExperienceBar(), !current.hideExperienceLevel(), current.hideHotbar(), current.hideCrosshair(), current.hideBossBar()); case "hideHotbar" -> new HudComposition.VanillaOverrides(current.hideHealth(), current.hideArmor(), current.hideFood(), current.hideAir(), current.hideExperienceBar(), current.hideExperienceLevel(), !current.hideHotbar(), current.hideCrosshair(), current.hideBossBar()); case "hideCrosshair" -> new HudComposition.VanillaOverrides(current.hideHealth(), current.hideArmor(), current.hideFood(), current.hideAir(), current.hideExperienceBar(), current.hideExperienceLevel(), current.hideHotbar(), !current.hideCrosshair(), current.hideBossBar()); case "hideBossBar" -> new HudComposition.VanillaOverrides(current.hideHealth(), current.hideArmor(), current.hideFood(), current.hideAir(), current.hideExperienceBar(), current.hideExperienceLevel(), current.hideHotbar(), current.hideCrosshair(), !current.hideBossBar()); default -> current; }; composition = composition.withVanillaOverrides(next); markStatus("lorvifen.hud_maker.status.composition_changed", true); init(); }
    /**
     * Same pattern for the two mod flags.
     */
    private void toggleModOption(String option) { ensureComposition(); HudComposition.ModOverrides current = composition.modOverrides(); HudComposition.ModOverrides next = switch (option) { case "hideIronsSpellbooksMana" -> new HudComposition.ModOverrides(!current.hideIronsSpellbooksMana(), current.hideCombatRollHud()); case "hideCombatRollHud" -> new HudComposition.ModOverrides(current.hideIronsSpellbooksMana(), !current.hideCombatRollHud()); default -> current; }; composition = composition.withModOverrides(next); markStatus("lorvifen.hud_maker.status.composition_changed", true); init(); }
    /**
     * Reads the named flag for a button label; unknown options read as off.
     */
    private boolean vanillaOption(String option) { HudComposition.VanillaOverrides current = composition.vanillaOverrides(); return switch (option) { case "hideHealth" -> current.hideHealth(); case "hideArmor" -> current.hideArmor(); case "hideFood" -> current.hideFood(); case "hideAir" -> current.hideAir(); case "hideExperienceBar" -> current.hideExperienceBar(); case "hideExperienceLevel" -> current.hideExperienceLevel(); case "hideHotbar" -> current.hideHotbar(); case "hideCrosshair" -> current.hideCrosshair(); case "hideBossBar" -> current.hideBossBar(); default -> false; }; }
    private boolean modOption(String option) { HudComposition.ModOverrides current = composition.modOverrides(); return switch (option) { case "hideIronsSpellbooksMana" -> current.hideIronsSpellbooksMana(); case "hideCombatRollHud" -> current.hideCombatRollHud(); default -> false; }; }

    /**
     * Syncs only the search text, so field edits to the previous draft are dropped. The new draft
     * comes from newDraft, which is given the current catalog.
     */
    private void startNewCurrencyDraft() {
        syncCurrencySearchOnly();
        currencyDraft = CurrencyDefinitionService.newDraft(currencyEntries);
        selectedCurrencyIndex = 0;
        dirty = true;
        statusText = "";
        statusKey = "lorvifen.hud_maker.status.currency_new";
        init();
    }

    /**
     * Loads a catalog entry without a server round trip and makes it the clean undo baseline. A
     * null entry only sets a status and does not rebuild.
     */
    private void loadCurrencyEntry(CurrencyDefinitionService.Entry entry) {
        if (entry == null) {
            statusText = tr("lorvifen.hud_maker.status.currency_no_selection");
            return;
        }
        loadCurrencyRoot(entry.fileName(), entry.root(), false);
        statusText = tr("lorvifen.hud_maker.status.currency_loaded") + " " + entry.fileName();
        dirty = false;
        resetUndoBoundary();
        init();
    }

    /**
     * Turns a root into the draft. With upsert, the catalog gains or replaces the matching entry
     * with a deep copy, so later draft edits do not change the stored root.
     */
    private void loadCurrencyRoot(String fileName, JsonObject root, boolean upsert) {
        currencyDraft = CurrencyDefinitionService.draftFromRoot(fileName, root);
        if (upsert) {
            List<CurrencyDefinitionService.Entry> updated = new ArrayList<>(CurrencyDefinitionService.withUpsert(
                    currencyEntries,
                    new CurrencyDefinitionService.Entry(currencyDraft.id(), currencyDraft.loadedFileName(), root.deepCopy())));
            currencyEntries.clear();
            currencyEntries.addAll(updated);
        }
        selectedCurrencyIndex = CurrencyDefinitionService.indexOfFile(currencyEntries, currencyDraft.loadedFileName());
        dirty = false;
    }

    /**
     * Syncs the form, then asks planSave for the file, id and JSON; a failed plan shows its status
     * and sends nothing. On success the overlay gets the definition at once, the server gets the
     * save, and the draft and catalog are rebuilt from the planned root.
     */
    private void saveCurrencyDraft(boolean saveAs) {
        syncCurrencyFields();
        CurrencyDefinitionService.SavePlan plan = CurrencyDefinitionService.planSave(currencyEntries, currencyDraft, saveAs);
        if (!plan.ok()) {
            statusText = saveError(plan.status());
            init();
            return;
        }
        CurrencyHudOverlay.upsertDefinitionJson(plan.json());
        jsonPipeline.save("currency", plan.fileName(), plan.json());
        currencyDraft = CurrencyDefinitionService.draftFromRoot(plan.fileName(), plan.root());
        List<CurrencyDefinitionService.Entry> updated = new ArrayList<>(CurrencyDefinitionService.withUpsert(
                currencyEntries,
                new CurrencyDefinitionService.Entry(plan.id(), plan.fileName(), plan.root().deepCopy())));
        currencyEntries.clear();
        currencyEntries.addAll(updated);
        selectedCurrencyIndex = CurrencyDefinitionService.indexOfFile(currencyEntries, plan.fileName());
        dirty = false;
        statusText = tr("lorvifen.hud_maker.status.currency_save_sent") + " " + plan.fileName();
        init();
    }

    /**
     * An unsaved draft restarts as new. A saved one is requested from the server again, and the
     * reply replaces the draft and rebuilds the screen.
     */
    private void resetCurrencyDraft() {
        syncCurrencyFields();
        if (currencyDraftOrDefault().loadedFileName().isBlank()) {
            startNewCurrencyDraft();
            return;
        }
        String fileName = currencyDraft.loadedFileName();
        jsonPipeline.requestLoad("currency", fileName);
        statusText = tr("lorvifen.hud_maker.status.currency_reload_sent") + " " + fileName;
    }

    /**
     * Requests the definition only while none is loaded.
     */
    private void ensureHudDefinitionDraft() {
        if (!hudDefinitionLoaded) {
            loadHudDefinitionDraft(false);
        }
    }

    /**
     * With refreshScreen the request is always sent and the screen is rebuilt; without it, a
     * request already in flight is not repeated. The path is fixed to the vanilla health bar
     * definition.
     */
    private void loadHudDefinitionDraft(boolean refreshScreen) {
        if (refreshScreen || !serverHudDefinitionRequested) {
            serverHudDefinitionRequested = true;
            jsonPipeline.requestLoad(
                    "hud_definition",
                    "vanilla/health_bar.json");
            statusText = tr("lorvifen.hud_maker.status.hud_load_sent");
        }
        if (refreshScreen) {
            init();
        }
    }

    /**
     * Syncs the inspector, sets userManaged to true on the draft itself and sends it, then calls
     * HudMakerRuntime.invalidate after the send.
     */
    private void saveHudDefinitionDraft() {
        ensureHudDefinitionDraft();
        syncHudDefinitionFields();
        try {
            JsonObject draft = hudDefinitionDraftOrDefault();
            draft.addProperty("userManaged", true);
            jsonPipeline.save(
                    "hud_definition",
                    "vanilla/health_bar.json",
                    CurrencyDefinitionService.toJson(draft));
            statusText = tr("lorvifen.hud_maker.status.hud_save_sent")
                    + " "
                    + "vanilla/health_bar.json";
            HudMakerRuntime.invalidate();
            dirty = false;
            init();
        } catch (RuntimeException e) {
            statusText = tr("lorvifen.hud_maker.status.hud_io_error") + " " + e.getMessage();
            init();
        }
    }

    /**
     * Loads the bundled definition as an unsaved draft and selects the second row, clamped for
     * shorter trees.
     */
    private void resetHudDefinitionDraft() {
        hudDefinitionDraft = loadBundledHudDefinition();
        hudDefinitionLoaded = true;
        selectedHudElementIndex = 1;
        clampSelectedHudElement();
        dirty = true;
        statusText = tr("lorvifen.hud_maker.status.hud_default");
        init();
    }

    private Path hudDefinitionFile() {
        return LorvifenEditorPaths
                .hudVanillaDefinitions(gameDirectory())
                .resolve(HEALTH_HUD_FILE);
    }

    /**
     * Falls back to the bundled definition on first use, so readers never get null.
     */
    private JsonObject hudDefinitionDraftOrDefault() {
        if (hudDefinitionDraft == null) {
            hudDefinitionDraft = loadBundledHudDefinition();
            hudDefinitionLoaded = true;
        }
        return hudDefinitionDraft;
    }

    /**
     * Reads the bundled definition from the classpath. A missing resource, a read error or bad
     * JSON gives the built-in fallback with an empty element list.
     */
    private JsonObject loadBundledHudDefinition() {
        try (InputStream input = HudMakerScreen.class.getClassLoader().getResourceAsStream(
                "lorvifen_rpg_maker_defaults/hud/definitions/vanilla/health_bar.json")) {
            if (input != null) {
                return parseHudDefinitionRoot(new String(input.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (IOException | RuntimeException ignored) {
        }
        // Built-in definition used when the bundled resource is missing or unreadable.
        JsonObject fallback = new JsonObject();
        fallback.addProperty("id", "lorvifen_rpg_maker:custom_health_bar");
        fallback.addProperty("name", "Custom Health Bar");
        fallback.addProperty("mode", "VANILLA_REPLACEMENT");
        fallback.addProperty("replaceVanilla", "HEALTH");
        fallback.addProperty("version", 1);
        fallback.addProperty("enabled", false);
        fallback.add("elements", new JsonArray());
        return fallback;
    }

    /**
     * Null or blank JSON and non-object roots throw; callers catch the exception and report an I/O
     * error.
     */
    private JsonObject parseHudDefinitionRoot(String json) {
        var element = JsonParser.parseString(json == null ? "" : json);
        if (element == null || !element.isJsonObject()) {
            throw new IllegalArgumentException("invalid hud json");
        }
        return element.getAsJsonObject().deepCopy();
    }

    private void clampSelectedHudElement() {
        List<HudEditorElement> elements = hudEditorElements();
        selectedHudElementIndex = clamp(selectedHudElementIndex, 0, Math.max(0, elements.size() - 1));
    }

    /**
     * Flattens the tree depth-first in document order, parents before children. mutableArray adds
     * an empty array under any missing elements or children key, so listing the tree also writes
     * those keys into the draft.
     */
    private List<HudEditorElement> hudEditorElements() {
        JsonObject draft = hudDefinitionDraftOrDefault();
        List<HudEditorElement> elements = new ArrayList<>();
        JsonArray rootElements = mutableArray(draft, "elements");
        for (int index = 0; index < rootElements.size(); index++) {
            JsonElement element = rootElements.get(index);
            if (element != null && element.isJsonObject()) {
                collectHudElements(elements, element.getAsJsonObject(), 0, rootElements, index);
            }
        }
        return elements;
    }

    private void collectHudElements(List<HudEditorElement> out, JsonObject element, int depth, JsonArray parent, int index) {
        if (element == null) {
            return;
        }
        String id = stringValue(element, "id", "element");
        String type = stringValue(element, "type", "GROUP").trim().toUpperCase(Locale.ROOT);
        out.add(new HudEditorElement(element, depth, id, type, parent, index));
        JsonArray children = mutableArray(element, "children");
        for (int childIndex = 0; childIndex < children.size(); childIndex++) {
            JsonElement child = children.get(childIndex);
            if (child != null && child.isJsonObject()) {
                collectHudElements(out, child.getAsJsonObject(), depth + 1, children, childIndex);
            }
        }
    }

    /**
     * Returns the selected element and clamps the stored index as a side effect; it returns null
     * only for an empty tree.
     */
    private JsonObject selectedHudElement() {
        List<HudEditorElement> elements = hudEditorElements();
        if (elements.isEmpty()) {
            return null;
        }
        selectedHudElementIndex = clamp(selectedHudElementIndex, 0, elements.size() - 1);
        return elements.get(selectedHudElementIndex).object();
    }

    private HudEditorElement selectedHudEditorElement() {
        List<HudEditorElement> elements = hudEditorElements();
        if (elements.isEmpty()) {
            return null;
        }
        selectedHudElementIndex = clamp(selectedHudElementIndex, 0, elements.size() - 1);
        return elements.get(selectedHudElementIndex);
    }

    /**
     * Adds the new element inside the selected GROUP, or at root level otherwise, then selects it
     * and rebuilds. The ordinal is the element count plus one: 4 existing elements give hud_text_5
     * at offset 18, 18.
     */
    private void addHudElement(String type) {
        syncHudDefinitionFields();
        String cleanType = type == null ? "TEXT" : type.trim().toUpperCase(Locale.ROOT);
        JsonObject selected = selectedHudElement();
        JsonArray target = selected != null && "GROUP".equals(stringValue(selected, "type", "").trim().toUpperCase(Locale.ROOT))
                ? mutableArray(selected, "children")
                : mutableArray(hudDefinitionDraftOrDefault(), "elements");
        JsonObject next = defaultHudElement(cleanType, hudEditorElements().size() + 1);
        target.add(next);
        selectedHudElementIndex = indexOfHudObject(next);
        markStatus("lorvifen.hud_maker.status.hud_changed", true);
        this.init();
    }

    /**
     * Switches to the definition tab and selects or creates a bar bound to the source. If the
     * definition is not loaded or a load is in flight, the source waits in
     * pendingExternalGaugeSource until a reply arrives.
     */
    private void openExternalGauge(String source) {
        if (!isExternalGaugeShortcutSource(source)) {
            return;
        }
        syncActiveFields();
        activeTab = HudTab.HUD_DEFINITION;
        if (hudDefinitionLoaded && !serverHudDefinitionRequested) {
            selectOrCreateExternalGauge(source);
        } else {
            pendingExternalGaugeSource = source;
            ensureHudDefinitionDraft();
            this.init();
        }
    }

    /**
     * Clears the pending source before using it, so it runs at most once. Returns true when it has
     * handled the rebuild itself.
     */
    private boolean applyPendingExternalGauge() {
        String source = pendingExternalGaugeSource;
        pendingExternalGaugeSource = "";
        if (!isExternalGaugeShortcutSource(source) || !hudDefinitionLoaded) {
            return false;
        }
        activeTab = HudTab.HUD_DEFINITION;
        selectOrCreateExternalGauge(source);
        return true;
    }

    /**
     * Selects the first BAR in flattened order that is bound to the source. If there is none, adds
     * a new root bar with a unique id and the source as its binding type.
     */
    private void selectOrCreateExternalGauge(String source) {
        List<HudEditorElement> elements = hudEditorElements();
        for (int index = 0; index < elements.size(); index++) {
            JsonObject element = elements.get(index).object();
            if ("BAR".equals(stringValue(element, "type", "").trim().toUpperCase(Locale.ROOT))
                    && source.equals(hudBindingSource(objectValue(element, "binding")))) {
                selectedHudElementIndex = index;
                markStatus("lorvifen.hud_maker.status.hud_selected", false);
                this.init();
                return;
            }
        }
        JsonObject next = defaultHudElement("BAR", elements.size() + 1);
        next.addProperty("id", uniqueHudElementId(externalGaugeElementId(source)));
        JsonObject binding = mutableObject(next, "binding");
        binding.addProperty("type", source);
        binding.addProperty("field", "ratio");
        mutableArray(hudDefinitionDraftOrDefault(), "elements").add(next);
        selectedHudElementIndex = indexOfHudObject(next);
        markStatus("lorvifen.hud_maker.status.hud_changed", true);
        this.init();
    }

    /**
     * Marks a shortcut with "> " while the definition tab is active and the selected element is
     * bound to its source.
     */
    private String externalGaugeShortcutLabel(String source) {
        String selectedPrefix = activeTab == HudTab.HUD_DEFINITION && selectedHudElementUsesSource(source) ? "> " : "";
        return selectedPrefix + hudBindingSourceLabel(source);
    }

    private boolean selectedHudElementUsesSource(String source) {
        // Reads hudDefinitionDraft directly, so checking a label never loads the bundled fallback.
        if (hudDefinitionDraft == null || !isExternalGaugeShortcutSource(source)) {
            return false;
        }
        JsonObject selected = selectedHudElement();
        return selected != null && source.equals(hudBindingSource(objectValue(selected, "binding")));
    }

    private static boolean isExternalGaugeShortcutSource(String source) {
        return "IRONS_SPELLBOOKS_MANA".equals(source) || "COMBAT_ROLL_STAMINA".equals(source);
    }

    private static String externalGaugeElementId(String source) {
        // Any source other than mana gets the stamina id; callers pass only the two shortcut
        // sources.
        return "IRONS_SPELLBOOKS_MANA".equals(source) ? "irons_spellbooks_mana_bar" : "combat_roll_stamina_bar";
    }

    /**
     * Appends a deep copy with a fresh id at the end of the selected element's own parent array,
     * not directly after it; "bar" becomes "bar_copy", or "bar_copy_2" when that id is taken.
     */
    private void duplicateSelectedHudElement() {
        syncHudDefinitionFields();
        HudEditorElement selected = selectedHudEditorElement();
        if (selected == null || selected.parent() == null) {
            return;
        }
        JsonObject copy = selected.object().deepCopy();
        copy.addProperty("id", uniqueHudElementId(stringValue(copy, "id", "element") + "_copy"));
        selected.parent().add(copy);
        selectedHudElementIndex = indexOfHudObject(copy);
        markStatus("lorvifen.hud_maker.status.hud_changed", true);
        this.init();
    }

    /**
     * Refuses to remove the only element at root level and shows why. Otherwise removes the
     * element from its parent and selects the row before it; deleting row 0 keeps row 0.
     */
    private void deleteSelectedHudElement() {
        syncHudDefinitionFields();
        HudEditorElement selected = selectedHudEditorElement();
        if (selected == null || selected.parent() == null || (selected.parent().size() <= 1 && selected.depth() == 0)) {
            statusText = tr("lorvifen.hud_maker.status.hud_keep_root");
            this.init();
            return;
        }
        selected.parent().remove(selected.index());
        selectedHudElementIndex = clamp(selectedHudElementIndex - 1, 0, Math.max(0, hudEditorElements().size() - 1));
        markStatus("lorvifen.hud_maker.status.hud_changed", true);
        this.init();
    }

    /**
     * Swaps the element with its neighbour in the same parent array; moves past either end are
     * ignored.
     */
    private void moveSelectedHudElement(int delta) {
        syncHudDefinitionFields();
        HudEditorElement selected = selectedHudEditorElement();
        if (selected == null || selected.parent() == null) {
            return;
        }
        int nextIndex = selected.index() + delta;
        if (nextIndex < 0 || nextIndex >= selected.parent().size()) {
            return;
        }
        JsonElement current = selected.parent().get(selected.index());
        JsonElement other = selected.parent().get(nextIndex);
        selected.parent().set(selected.index(), other);
        selected.parent().set(nextIndex, current);
        // Follow the moved element; siblings with children shift the flat index by more than delta.
        selectedHudElementIndex = indexOfHudObject(selected.object());
        markStatus("lorvifen.hud_maker.status.hud_changed", true);
        this.init();
    }

    /**
     * Creates a new element of the given type; unknown types become TEXT. Offsets step 2 px per
     * ordinal from 8 and zIndex equals the ordinal, so ordinal 3 sits at 14, 14. New bars bind to
     * the VANILLA_HEALTH ratio with the gauge skin, and groups get an empty children array.
     */
    private JsonObject defaultHudElement(String type, int ordinal) {
        JsonObject element = new JsonObject();
        String cleanType = switch (type) {
            case "BAR", "IMAGE", "GROUP" -> type;
            default -> "TEXT";
        };
        element.addProperty("id", uniqueHudElementId("hud_" + cleanType.toLowerCase(Locale.ROOT) + "_" + ordinal));
        element.addProperty("type", cleanType);
        JsonObject transform = new JsonObject();
        transform.addProperty("anchor", "TOP_LEFT");
        transform.addProperty("x", 8 + ordinal * 2);
        transform.addProperty("y", 8 + ordinal * 2);
        transform.addProperty("width", "TEXT".equals(cleanType) ? 80 : 96);
        transform.addProperty("height", "TEXT".equals(cleanType) ? 12 : 16);
        transform.addProperty("scale", 1.0F);
        transform.addProperty("rotation", 0.0F);
        transform.addProperty("zIndex", ordinal);
        element.add("transform", transform);
        if ("BAR".equals(cleanType)) {
            JsonObject binding = new JsonObject();
            binding.addProperty("type", "VANILLA_HEALTH");
            binding.addProperty("field", "ratio");
            element.add("binding", binding);
        }
        JsonObject renderer = new JsonObject();
        renderer.addProperty("type", cleanType);
        if ("BAR".equals(cleanType)) {
            renderer.addProperty("skin", "DRM_GAUGE");
            renderer.addProperty("fillMode", "HORIZONTAL_LEFT_TO_RIGHT");
            renderer.addProperty("backgroundColor", "#CC111820");
            renderer.addProperty("fillColor", "#FFFF7070");
            renderer.addProperty("frameColor", "#8848515F");
            renderer.addProperty("lossColor", "#FFFFD45C");
            renderer.addProperty("lossDelayTicks", 4);
            renderer.addProperty("lossDurationTicks", 10);
        } else if ("IMAGE".equals(cleanType)) {
            renderer.addProperty("skin", "NONE");
            renderer.addProperty("backgroundColor", "#66221118");
            renderer.addProperty("frameColor", "#8848515F");
        } else {
            renderer.addProperty("text", "");
            renderer.addProperty("color", "#FFFFFF");
            renderer.addProperty("shadow", true);
        }
        element.add("renderer", renderer);
        if ("GROUP".equals(cleanType)) {
            element.add("children", new JsonArray());
        }
        return element;
    }

    /**
     * Null or blank bases become hud_element and spaces become underscores; then _2, _3 and so on
     * are tried until no element in the whole tree uses the id.
     */
    private String uniqueHudElementId(String base) {
        String clean = base == null || base.isBlank() ? "hud_element" : base.trim().replace(' ', '_');
        List<HudEditorElement> elements = hudEditorElements();
        String candidate = clean;
        int suffix = 2;
        while (hudElementIdExists(elements, candidate)) {
            candidate = clean + "_" + suffix++;
        }
        return candidate;
    }

    private boolean hudElementIdExists(List<HudEditorElement> elements, String id) {
        for (HudEditorElement element : elements) {
            if (element != null && element.id().equals(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Finds the row by object identity. If the object is absent, returns the last row, or 0 for an
     * empty tree.
     */
    private int indexOfHudObject(JsonObject object) {
        List<HudEditorElement> elements = hudEditorElements();
        for (int index = 0; index < elements.size(); index++) {
            if (elements.get(index).object() == object) {
                return index;
            }
        }
        return Math.max(0, elements.size() - 1);
    }

    /**
     * Copies the current tab's boxes into its draft; only the currency and definition tabs have
     * text fields.
     */
    private void syncActiveFields() {
        if (activeTab == HudTab.CURRENCY) {
            syncCurrencyFields();
        } else if (activeTab == HudTab.HUD_DEFINITION) {
            syncHudDefinitionFields();
        }
    }

    /**
     * Serialises every draft into one JSON string, with deep copies so later edits cannot change
     * the snapshot. Drafts that do not exist leave their key out, and a null composition is stored
     * as defaults.
     */
    private String currentUndoSnapshot() {
        JsonObject root = new JsonObject();
        if (hudLayoutDraft != null) {
            root.add("layout", hudLayoutDraft.deepCopy());
        }
        if (hudDefinitionDraft != null) {
            root.add("definition", hudDefinitionDraft.deepCopy());
        }
        if (currencyDraft != null) {
            root.add("currency", CurrencyDefinitionService.rootFromDraft(currencyDraft));
        }
        root.add("composition", composition == null ? HudComposition.defaults().toRoot() : composition.toRoot());
        return root.toString();
    }

    /**
     * Makes the current state both the saved reference and the only undo step; the load paths call
     * it.
     */
    private void resetUndoBoundary() {
        savedUndoSnapshot = currentUndoSnapshot();
        undoHistory.reset(savedUndoSnapshot);
    }

    /**
     * Syncs first, so the current snapshot handed to the history includes typed text.
     */
    private void undoEditorChange() {
        syncActiveFields();
        restoreUndoSnapshot(undoHistory.undo(currentUndoSnapshot()));
    }

    private void redoEditorChange() {
        syncActiveFields();
        restoreUndoSnapshot(undoHistory.redo(currentUndoSnapshot()));
    }

    /**
     * Restores every draft from a snapshot. Missing layout or definition keys set those drafts to
     * null, and they are loaded or defaulted again when next needed. The currency draft keeps its
     * current file name. dirty is recomputed against the saved snapshot, and a runtime error stops
     * the restore without a message.
     */
    private void restoreUndoSnapshot(String snapshot) {
        if (snapshot == null || snapshot.isBlank()) {
            return;
        }
        try {
            JsonElement parsed = JsonParser.parseString(snapshot);
            if (!parsed.isJsonObject()) {
                return;
            }
            restoringUndoSnapshot = true;
            JsonObject root = parsed.getAsJsonObject();
            hudLayoutDraft = root.has("layout") && root.get("layout").isJsonObject()
                    ? root.getAsJsonObject("layout").deepCopy()
                    : null;
            hudDefinitionDraft = root.has("definition") && root.get("definition").isJsonObject()
                    ? root.getAsJsonObject("definition").deepCopy()
                    : null;
            // The definition counts as loaded only when the snapshot contained one.
            hudDefinitionLoaded = hudDefinitionDraft != null;
            if (root.has("currency") && root.get("currency").isJsonObject()) {
                String fileName = currencyDraft == null ? "" : currencyDraft.loadedFileName();
                currencyDraft = CurrencyDefinitionService.draftFromRoot(fileName, root.getAsJsonObject("currency"));
            }
            composition = root.has("composition") && root.get("composition").isJsonObject()
                    ? HudComposition.fromRoot(root.getAsJsonObject("composition"))
                    : HudComposition.defaults();
            compositionLoaded = true;
            dirty = !currentUndoSnapshot().equals(savedUndoSnapshot);
            clampSelectedHudElement();
            this.init();
        } catch (RuntimeException ignored) {
        } finally {
            restoringUndoSnapshot = false;
        }
    }

    /**
     * Routes a keystroke in a box to the handler of the active tab.
     */
    private void handleActiveBoxInput(String key) {
        if (activeTab == HudTab.CURRENCY) {
            handleCurrencyBoxInput(key);
        } else if (activeTab == HudTab.HUD_DEFINITION) {
            handleHudDefinitionBoxInput(key);
        }
    }

    /**
     * Writes the inspector boxes into the selected element. Missing boxes keep stored values
     * through rawFieldOr, bad numbers keep the old number, and width and height stay at least 1.
     * The binding type is rewritten upper-case, and BAR bindings always read the ratio field.
     */
    private void syncHudDefinitionFields() {
        if (activeTab != HudTab.HUD_DEFINITION) {
            return;
        }
        JsonObject selected = selectedHudElement();
        if (selected == null) {
            return;
        }
        // mutableObject creates transform when it is missing, so the writes below land in the
        // element.
        JsonObject transform = mutableObject(selected, "transform");
        transform.addProperty("x",
                parseInt(rawFieldOr("hudX", Integer.toString(intValue(transform, "x", 0))), intValue(transform, "x", 0)));
        transform.addProperty("y",
                parseInt(rawFieldOr("hudY", Integer.toString(intValue(transform, "y", 0))), intValue(transform, "y", 0)));
        transform.addProperty("width", Math.max(1,
                parseInt(rawFieldOr("hudW", Integer.toString(intValue(transform, "width", 1))), intValue(transform, "width", 1))));
        transform.addProperty("height", Math.max(1,
                parseInt(rawFieldOr("hudH", Integer.toString(intValue(transform, "height", 1))), intValue(transform, "height", 1))));
        String type = stringValue(selected, "type", "GROUP").trim().toUpperCase(Locale.ROOT);
        if ("GROUP".equals(type)) {
            return;
        }
        JsonObject bindingConfig = objectValue(selected, "binding");
        String bindingSource = hudBindingSource(bindingConfig);
        if (!bindingSource.isBlank()) {
            JsonObject mutableBinding = mutableObject(selected, "binding");
            mutableBinding.addProperty("type", bindingSource);
            if ("BAR".equals(type)) {
                mutableBinding.addProperty("field", "ratio");
            }
            if (isCustomNpcBinding(bindingSource)) {
                JsonObject params = mutableObject(mutableBinding, "params");
                params.addProperty("key", rawFieldOr("hudBindingKey", stringValue(params, "key", "")).trim());
                params.addProperty("maxKey", rawFieldOr("hudBindingMaxKey", stringValue(params, "maxKey", "")).trim());
                params.addProperty("max", rawFieldOr("hudBindingMax", stringValue(params, "max", "100")).trim());
            }
        }
        JsonObject renderer = mutableObject(selected, "renderer");
        renderer.addProperty("type", type);
        if ("TEXT".equals(type)) {
            // Reads the current text the same way the text box was filled: binding format first,
            // then renderer text.
            String currentText = stringValue(objectValue(selected, "binding"), "format", stringValue(renderer, "text", ""));
            String text = rawFieldOr("hudText", currentText);
            JsonObject binding = objectValue(selected, "binding");
            // Bound text elements keep their text as the binding's format string.
            if (!stringValue(binding, "type", "").isBlank()) {
                mutableObject(selected, "binding").addProperty("format", text);
            } else {
                renderer.addProperty("text", text);
            }
            renderer.addProperty("color", rawFieldOr("hudTextColor", stringValue(renderer, "color", "#FFFFFF")).trim());
            return;
        }
        if ("IMAGE".equals(type)) {
            // The skin is written back unchanged, defaulting to NONE, because a button sets it
            // rather than a box.
            renderer.addProperty("skin", stringValue(renderer, "skin", "NONE"));
            renderer.addProperty("image", rawFieldOr("hudImage", stringValue(renderer, "image", "")).trim());
            renderer.addProperty("backgroundColor",
                    rawFieldOr("hudBackgroundColor", stringValue(renderer, "backgroundColor", "#221118")).trim());
            renderer.addProperty("frameColor",
                    rawFieldOr("hudFrameColor", stringValue(renderer, "frameColor", "#8848515F")).trim());
            JsonObject crop = mutableObject(renderer, "imageCrop");
            crop.addProperty("x",
                    parseInt(rawFieldOr("hudCropX", Integer.toString(intValue(crop, "x", 0))), intValue(crop, "x", 0)));
            crop.addProperty("y",
                    parseInt(rawFieldOr("hudCropY", Integer.toString(intValue(crop, "y", 0))), intValue(crop, "y", 0)));
            crop.addProperty("w", Math.max(1,
                    parseInt(rawFieldOr("hudCropW", Integer.toString(intValue(crop, "w", 256))), intValue(crop, "w", 256))));
            crop.addProperty("h", Math.max(1,
                    parseInt(rawFieldOr("hudCropH", Integer.toString(intValue(crop, "h", 256))), intValue(crop, "h", 256))));
            return;
        }
        if ("BAR".equals(type)) {
            renderer.addProperty("skin", stringValue(renderer, "skin", "NONE"));
            renderer.addProperty("fillColor",
                    rawFieldOr("hudFillColor", stringValue(renderer, "fillColor", "#FF7070")).trim());
            renderer.addProperty("lossColor",
                    rawFieldOr("hudLossColor", stringValue(renderer, "lossColor", "#FFFFD45C")).trim());
            renderer.addProperty("backgroundColor",
                    rawFieldOr("hudBackgroundColor", stringValue(renderer, "backgroundColor", "#221118")).trim());
            renderer.addProperty("frameColor",
                    rawFieldOr("hudFrameColor", stringValue(renderer, "frameColor", "#8848515F")).trim());
            // Loss delay may be 0; loss duration is kept at 1 or more.
            renderer.addProperty("lossDelayTicks", Math.max(0,
                    parseInt(rawFieldOr("hudLossDelay", Integer.toString(intValue(renderer, "lossDelayTicks", 4))),
                            intValue(renderer, "lossDelayTicks", 4))));
            renderer.addProperty("lossDurationTicks", Math.max(1,
                    parseInt(rawFieldOr("hudLossDuration", Integer.toString(intValue(renderer, "lossDurationTicks", 10))),
                            intValue(renderer, "lossDurationTicks", 10))));
        }
    }

    /**
     * Only boxes whose key starts with hud count. Each keystroke syncs, so the preview follows
     * typing, and marks the draft as changed.
     */
    private void handleHudDefinitionBoxInput(String key) {
        if (activeTab == HudTab.HUD_DEFINITION && key != null && key.startsWith("hud")) {
            syncHudDefinitionFields();
            markStatus("lorvifen.hud_maker.status.hud_changed", true);
        }
    }

    /**
     * Flips imageCrop.enabled, creating renderer and imageCrop when they are missing.
     */
    private void toggleHudImageCrop() {
        syncHudDefinitionFields();
        JsonObject selected = selectedHudElement();
        if (selected == null) {
            return;
        }
        JsonObject crop = mutableObject(mutableObject(selected, "renderer"), "imageCrop");
        crop.addProperty("enabled", !boolValue(crop, "enabled", false));
        markStatus("lorvifen.hud_maker.status.hud_changed", true);
        this.init();
    }

    /**
     * Steps to the next of four fill modes and wraps around; an unknown mode has index -1 and
     * becomes the first. VERTICAL_TOP_TO_BOTTOM at index 3 wraps to (3 + 1 + 4) % 4 = 0.
     */
    private void cycleHudFillMode() {
        syncHudDefinitionFields();
        JsonObject selected = selectedHudElement();
        if (selected == null) {
            return;
        }
        JsonObject renderer = mutableObject(selected, "renderer");
        String current = stringValue(renderer, "fillMode", "HORIZONTAL_LEFT_TO_RIGHT").trim().toUpperCase(Locale.ROOT);
        List<String> modes = List.of("HORIZONTAL_LEFT_TO_RIGHT", "HORIZONTAL_RIGHT_TO_LEFT", "VERTICAL_BOTTOM_TO_TOP",
                "VERTICAL_TOP_TO_BOTTOM");
        int index = modes.indexOf(current);
        renderer.addProperty("fillMode", modes.get((index + 1 + modes.size()) % modes.size()));
        markStatus("lorvifen.hud_maker.status.hud_changed", true);
        this.init();
    }

    /**
     * Steps BAR and TEXT elements to the next binding source. Moving to none removes the binding,
     * keeping a TEXT format as renderer text. Moving to a source keeps the binding object and its
     * other keys; TEXT gets a format from the renderer text or {current}/{max}, and custom NPC
     * sources get an empty key and maxKey and a max of 100 unless already present.
     */
    private void cycleHudBindingSource() {
        syncHudDefinitionFields();
        JsonObject selected = selectedHudElement();
        if (selected == null) return;
        String elementType = stringValue(selected, "type", "GROUP").trim().toUpperCase(Locale.ROOT);
        if (!"BAR".equals(elementType) && !"TEXT".equals(elementType)) return;
        JsonObject currentBinding = objectValue(selected, "binding");
        String current = hudBindingSource(currentBinding);
        int index = HUD_BINDING_SOURCES.indexOf(current);
        String next = HUD_BINDING_SOURCES.get((index + 1 + HUD_BINDING_SOURCES.size()) % HUD_BINDING_SOURCES.size());
        JsonObject renderer = mutableObject(selected, "renderer");
        if (next.isBlank()) {
            if ("TEXT".equals(elementType)) {
                renderer.addProperty("text", stringValue(currentBinding, "format", stringValue(renderer, "text", "")));
            }
            selected.remove("binding");
        } else {
            JsonObject binding = mutableObject(selected, "binding");
            binding.addProperty("type", next);
            if ("BAR".equals(elementType)) {
                binding.addProperty("field", "ratio");
            } else if (stringValue(binding, "format", "").isBlank()) {
                binding.addProperty("format", firstNonBlank(stringValue(renderer, "text", ""), "{current}/{max}"));
            }
            if (isCustomNpcBinding(next)) {
                JsonObject params = mutableObject(binding, "params");
                if (!params.has("key")) params.addProperty("key", "");
                if (!params.has("maxKey")) params.addProperty("maxKey", "");
                if (!params.has("max")) params.addProperty("max", "100");
            }
        }
        markStatus("lorvifen.hud_maker.status.hud_changed", true);
        init();
    }

    /**
     * Trimmed and upper-cased; a missing binding or type gives an empty string.
     */
    private static String hudBindingSource(JsonObject binding) {
        return stringValue(binding, "type", "").trim().toUpperCase(Locale.ROOT);
    }

    private static boolean isCustomNpcBinding(String source) {
        return "CUSTOM_NPCS_TEMPDATA".equals(source) || "CUSTOM_NPCS_STOREDDATA".equals(source);
    }

    /**
     * Unknown sources are shown as their raw value.
     */
    private String hudBindingSourceLabel(String source) {
        return switch (source == null ? "" : source) {
            case "VANILLA_HEALTH" -> tr("lorvifen.hud_maker.hud.source.health");
            case "VANILLA_ARMOR" -> tr("lorvifen.hud_maker.hud.source.armor");
            case "VANILLA_FOOD" -> tr("lorvifen.hud_maker.hud.source.food");
            case "VANILLA_AIR" -> tr("lorvifen.hud_maker.hud.source.air");
            case "VANILLA_EXPERIENCE" -> tr("lorvifen.hud_maker.hud.source.experience");
            case "IRONS_SPELLBOOKS_MANA" -> tr("lorvifen.hud_maker.hud.source.irons_mana");
            case "COMBAT_ROLL_STAMINA" -> tr("lorvifen.hud_maker.hud.source.combat_roll");
            case "CUSTOM_NPCS_TEMPDATA" -> tr("lorvifen.hud_maker.hud.source.cnpc_tempdata");
            case "CUSTOM_NPCS_STOREDDATA" -> tr("lorvifen.hud_maker.hud.source.cnpc_storeddata");
            case "" -> tr("lorvifen.hud_maker.hud.source.none");
            default -> source;
        };
    }

    /**
     * Bars cycle between NONE and DRM_GAUGE, other types among four skins. The current skin is
     * normalised before its position is looked up; a skin not in the list restarts at NONE.
     */
    private void cycleHudSkin() {
        syncHudDefinitionFields();
        JsonObject selected = selectedHudElement();
        if (selected == null) return;
        String type = stringValue(selected, "type", "GROUP").trim().toUpperCase(Locale.ROOT);
        JsonObject renderer = mutableObject(selected, "renderer");
        List<String> skins = "BAR".equals(type)
                ? List.of("NONE", "DRM_GAUGE")
                : List.of("NONE", "DRM_PORTRAIT", "DRM_CURRENCY_PANEL", "DRM_CURRENCY_ICON");
        String current = DrmHudSkinRenderer.normalizeSkin(stringValue(renderer, "skin", "NONE"));
        int index = skins.indexOf(current);
        renderer.addProperty("skin", skins.get((index + 1 + skins.size()) % skins.size()));
        markStatus("lorvifen.hud_maker.status.hud_changed", true);
        init();
    }

    private String hudToggleLabel(String labelKey, boolean value) {
        return currencyToggleLabel(labelKey, value);
    }

    /**
     * Filtering is left to CurrencyDefinitionService, using the synced search text.
     */
    private List<CurrencyDefinitionService.Entry> filteredCurrencyEntries() {
        return CurrencyDefinitionService.filter(currencyEntries, currencySearch);
    }

    /**
     * Rebuilds the draft from the form boxes on the currency tab; flags and physical-item data
     * come from the existing draft. nameTranslationKey is recomputed from the typed name, and a
     * non-numeric death loss keeps the old percent.
     */
    private void syncCurrencyFields() {
        if (activeTab != HudTab.CURRENCY || currencyDraft == null) return;
        syncCurrencySearchOnly();
        String id = rawFieldOr("currencyId", currencyDraft.id()).trim();
        String name = rawFieldOr("currencyName", currencyDraft.name()).trim();
        currencyDraft = new CurrencyDefinitionService.Draft(
                currencyDraft.loadedFileName(),
                id,
                name,
                LorvifenGameEditorText.looksLikeTranslationKey(name),
                rawFieldOr("currencyFormat", currencyDraft.displayFormat()).trim(),
                rawFieldOr("currencyItemIcon", currencyDraft.itemIcon()).trim(),
                rawFieldOr("currencyItemNbt", currencyDraft.itemNbt()).trim(),
                currencyDraft.deathRule(),
                parseInt(rawFieldOr("currencyDeathLoss", Integer.toString(currencyDraft.deathLossPercent())), currencyDraft.deathLossPercent()),
                currencyDraft.enabled(),
                currencyDraft.autoConvertOnPickup(),
                currencyDraft.physicalItemEnabled(),
                currencyDraft.physicalItemName(),
                currencyDraft.physicalItemNameTranslationKey(),
                currencyDraft.physicalItemId(),
                currencyDraft.physicalItemValue(),
                currencyDraft.conversionItems());
    }

    private void syncCurrencySearchOnly() {
        currencySearch = rawFieldOr("currencySearch", currencySearch).trim();
    }

    /**
     * The search box filters again at once and resets the scroll. Other currency boxes only mark
     * the draft as changed, because syncCurrencyFields reads them later.
     */
    private void handleCurrencyBoxInput(String key) {
        if (activeTab != HudTab.CURRENCY || key == null || key.isBlank()) return;
        if ("currencySearch".equals(key)) {
            syncCurrencySearchOnly();
            currencyScroll = 0;
            init();
            return;
        }
        if (key.startsWith("currency")) {
            dirty = true;
            statusKey = "lorvifen.hud_maker.status.currency_changed";
            statusText = "";
        }
    }

    /**
     * Syncs the boxes first so typed values survive, then copies the draft with enabled flipped.
     */
    private void toggleCurrencyEnabled() {
        syncCurrencyFields();
        CurrencyDefinitionService.Draft d = currencyDraftOrDefault();
        currencyDraft = new CurrencyDefinitionService.Draft(d.loadedFileName(), d.id(), d.name(), d.nameTranslationKey(), d.displayFormat(), d.itemIcon(), d.itemNbt(),
                d.deathRule(), d.deathLossPercent(), !d.enabled(), d.autoConvertOnPickup(), d.physicalItemEnabled(), d.physicalItemName(),
                d.physicalItemNameTranslationKey(), d.physicalItemId(), d.physicalItemValue(), d.conversionItems());
        markStatus("lorvifen.hud_maker.status.currency_changed", true);
        init();
    }

    /**
     * Same as toggleCurrencyEnabled, flipping autoConvertOnPickup instead.
     */
    private void toggleCurrencyConvert() {
        syncCurrencyFields();
        CurrencyDefinitionService.Draft d = currencyDraftOrDefault();
        currencyDraft = new CurrencyDefinitionService.Draft(d.loadedFileName(), d.id(), d.name(), d.nameTranslationKey(), d.displayFormat(), d.itemIcon(), d.itemNbt(),
                d.deathRule(), d.deathLossPercent(), d.enabled(), !d.autoConvertOnPickup(), d.physicalItemEnabled(), d.physicalItemName(),
                d.physicalItemNameTranslationKey(), d.physicalItemId(), d.physicalItemValue(), d.conversionItems());
        markStatus("lorvifen.hud_maker.status.currency_changed", true);
        init();
    }

    /**
     * Flips between KEEP and LOSE. Switching to LOSE with a loss of 0 or less sets 100; otherwise
     * the percent is kept. KEEP with 0 becomes LOSE with 100, and LOSE with 25 becomes KEEP with
     * 25.
     */
    private void toggleCurrencyDeathRule() {
        syncCurrencyFields();
        CurrencyDefinitionService.Draft d = currencyDraftOrDefault();
        String next = "LOSE".equals(d.deathRule()) ? "KEEP" : "LOSE";
        int loss = "LOSE".equals(next) && d.deathLossPercent() <= 0 ? 100 : d.deathLossPercent();
        currencyDraft = new CurrencyDefinitionService.Draft(d.loadedFileName(), d.id(), d.name(), d.nameTranslationKey(), d.displayFormat(), d.itemIcon(), d.itemNbt(),
                next, loss, d.enabled(), d.autoConvertOnPickup(), d.physicalItemEnabled(), d.physicalItemName(),
                d.physicalItemNameTranslationKey(), d.physicalItemId(), d.physicalItemValue(), d.conversionItems());
        markStatus("lorvifen.hud_maker.status.currency_changed", true);
        init();
    }

    private CurrencyDefinitionService.Draft currencyDraftOrDefault() {
        if (currencyDraft == null) currencyDraft = CurrencyDefinitionService.newDraft(currencyEntries);
        return currencyDraft;
    }

    private JsonObject hudLayoutDraftOrDefault() {
        if (hudLayoutDraft == null) hudLayoutDraft = CurrencyHudOverlay.editorHudLayout();
        return hudLayoutDraft;
    }

    /**
     * Decides only the mode label in the currency summary.
     */
    private boolean serverJson() {
        return ClientServerContext.useServerJson(entityId);
    }

    /**
     * Falls back to the working directory when no client instance exists.
     */
    private Path gameDirectory() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft == null ? Path.of(".") : minecraft.gameDirectory.toPath();
    }

    private String currencyToggleLabel(String labelKey, boolean value) {
        return tr(labelKey) + ": " + tr(value ? "lorvifen.hud_maker.value.on" : "lorvifen.hud_maker.value.off");
    }

    private String currencyDeathRuleLabel(CurrencyDefinitionService.Draft draft) {
        return "LOSE".equals(draft.deathRule()) ? tr("lorvifen.hud_maker.currency.death_lose") : tr("lorvifen.hud_maker.currency.death_keep");
    }

    /**
     * Picks the id for previews: the draft's id, then the first overlay balance, then the selected
     * catalog entry, then new_currency.
     */
    private String previewCurrencyId() {
        CurrencyDefinitionService.Draft draft = currencyDraft;
        if (draft != null && !draft.id().isBlank()) return draft.id();
        Map<String, Long> balances = CurrencyHudOverlay.snapshot();
        if (!balances.isEmpty()) return balances.keySet().iterator().next();
        if (!currencyEntries.isEmpty()) {
            CurrencyDefinitionService.Entry entry = currencyEntries.get(clamp(selectedCurrencyIndex, 0, currencyEntries.size() - 1));
            if (entry != null && !entry.id().isBlank()) return entry.id();
        }
        return "new_currency";
    }

    /**
     * Name from the draft, else from the overlay's definition for the preview id, else the id
     * itself, else Currency.
     */
    private String previewCurrencyName() {
        CurrencyDefinitionService.Draft draft = currencyDraft;
        if (draft != null && !draft.name().isBlank()) return draft.name();
        String id = previewCurrencyId();
        CurrencyDefinition definition = CurrencyHudOverlay.definitionForId(id);
        if (definition != null && !definition.name().isBlank()) return definition.name();
        return id == null || id.isBlank() ? "Currency" : id;
    }

    /**
     * With live balances on and any present, uses the preview currency's balance or else the first
     * balance, never below 0. Otherwise returns 1234 plus the refresh count, so after three
     * refreshes the sample reads 1,237.
     */
    private long previewCurrencyAmount() {
        Map<String, Long> balances = CurrencyHudOverlay.snapshot();
        if (layoutPreviewLiveBalances && !balances.isEmpty()) {
            String id = previewCurrencyId();
            Long exact = balances.get(id);
            if (exact != null) return Math.max(0L, exact);
            Long first = balances.values().iterator().next();
            return Math.max(0L, first == null ? 0L : first);
        }
        return 1234L + Math.max(0, previewRefreshSerial);
    }

    /**
     * Grouped with commas in the root locale and never negative: 1234567 shows as 1,234,567.
     */
    private String formatPreviewAmount(long amount) {
        return String.format(Locale.ROOT, "%,d", Math.max(0L, amount));
    }

    /**
     * Maps a planSave status to its message; the switch covers every status, including OK.
     */
    private String saveError(CurrencyDefinitionService.SaveStatus status) {
        return switch (status) {
            case OK -> tr("lorvifen.hud_maker.status.currency_saved");
            case INVALID_ID -> tr("lorvifen.hud_maker.status.currency_invalid_id");
            case INVALID_ITEM -> tr("lorvifen.hud_maker.status.currency_invalid_item");
            case INVALID_PHYSICAL_ID -> tr("lorvifen.hud_maker.status.currency_invalid_physical_id");
            case DUPLICATE_PHYSICAL_ID -> tr("lorvifen.hud_maker.status.currency_duplicate_physical_id");
            case FILE_REQUIRED -> tr("lorvifen.hud_maker.status.currency_file_required");
            case DUPLICATE_FILE -> tr("lorvifen.hud_maker.status.currency_duplicate_file");
            case DUPLICATE_ID -> tr("lorvifen.hud_maker.status.currency_duplicate_id");
            case IO_ERROR -> tr("lorvifen.hud_maker.status.currency_io_error");
        };
    }

    private Button addButton(int x, int y, int width, String key, Consumer<Button> action) {
        return addButtonText(x, y, width, tr(key), action);
    }

    private Button addToolbarButton(int x, int y, int width, String key, DrmUiSkinRenderer.ToolbarIcon icon, Consumer<Button> action) {
        return addToolbarButtonText(x, y, width, tr(key), icon, action);
    }

    /**
     * Toolbar buttons are invisible click targets at least 24 px wide; their look comes from the
     * StyledButton that carries the icon.
     */
    private Button addToolbarButtonText(int x, int y, int width, String text, DrmUiSkinRenderer.ToolbarIcon icon, Consumer<Button> action) {
        int safeWidth = Math.max(24, width);
        Button button = addRenderableWidget(new InvisibleButton(x, y, safeWidth, CONTROL_H, b -> action.accept(b)));
        styledButtons.add(new StyledButton(button, x, y, safeWidth, CONTROL_H, text == null ? "" : text, false, icon));
        return button;
    }

    /**
     * Buttons with y under 50 are 20 px tall; the others use CONTROL_H.
     */
    private Button addButtonText(int x, int y, int width, String text, Consumer<Button> action) {
        return addFlowButtonText(x, y, width, y < 50 ? 20 : CONTROL_H, text, action);
    }

    /**
     * Adds the click widget and its chrome record and registers both with labelUi. labelUi may
     * place the button elsewhere, and the callback moves the chrome to match.
     */
    private Button addFlowButtonText(int x, int y, int width, int height, String text, Consumer<Button> action) {
        int safeWidth = Math.max(24, width);
        Button button = addRenderableWidget(new EditorOwnerFormFlow.Control(x, y, safeWidth, height, b -> action.accept(b)));
        button.setMessage(LorvifenGameEditorText.literal(text == null ? "" : text));
        StyledButton style = new StyledButton(button, x, y, safeWidth, height, text == null ? "" : text, false);
        styledButtons.add(style);
        labelUi.control(font, button, x, y, safeWidth, height, style.label, y < 50,
                r -> { style.x = r.x(); style.y = r.y(); style.width = r.width(); style.height = r.height(); });
        return button;
    }

    /**
     * The five colour keys get a colour field with a picker swatch; every other key gets a plain
     * field.
     */
    private EditBox addBox(String key, int x, int y, int width, String value, int maxLength) {
        if (Set.of("hudTextColor", "hudBackgroundColor", "hudFrameColor", "hudFillColor", "hudLossColor")
                .contains(key)) return addColorBox(key, x, y, width, value, maxLength);
        return addPlainBox(key, x, y, width, value, maxLength);
    }

    /**
     * Narrows the text field by 36 px and puts a 20 px swatch at the right end. The swatch syncs
     * before opening the picker, and the chosen colour is written into the box and synced again,
     * so it reaches the draft.
     */
    private EditBox addColorBox(String key, int x, int y, int width, String value, int maxLength) {
        EditBox box = addPlainBox(key, x, y, Math.max(36, width - 36), value, maxLength);
        Button swatch = addRenderableWidget(EditorControlUi.swatchButton(
                x + width - 28, y, () -> EditorControlUi.parseColor(box.getValue(), -1),
                LorvifenGameEditorText.literal(LorvifenGameEditorText.translate("lorvifen.controls.color")), b -> {
                    syncActiveFields();
                    EditorColorPickerScreen.open(this,
                            LorvifenGameEditorText.literal(LorvifenGameEditorText.translate("lorvifen.controls.color")),
                            box.getValue(), chosen -> { box.setValue(chosen); syncActiveFields(); });
                }));
        labelUi.control(font, swatch, x + width - 28, y, 20, 20, "", true, r -> {});
        return box;
    }

    /**
     * The box itself is borderless and sits 5 px right and 4 px down inside an 18 px backdrop
     * drawn from FieldStyle. Each call replaces any earlier box under the same key in the map.
     */
    private EditBox addPlainBox(String key, int x, int y, int width, String value, int maxLength) {
        EditBox box = new EditBox(font, x + 5, y + 4, Math.max(12, width - 10), 10, LorvifenGameEditorText.literal(key));
        box.setBordered(false);
        box.setMaxLength(maxLength);
        box.setValue(value == null ? "" : value);
        boxes.put(key, box);
        FieldStyle style = new FieldStyle(box, x, y, Math.max(24, width), 18);
        fieldStyles.add(style);
        labelUi.field(box, x, y, Math.max(24, width), 18,
                r -> { style.x = r.x(); style.y = r.y(); style.width = r.width(); style.height = r.height(); });
        return addRenderableWidget(box);
    }

    /**
     * Shows a key-based status. dirty can only be raised here, never cleared.
     */
    private void markStatus(String key, boolean markDirty) {
        statusKey = key;
        statusText = "";
        dirty = dirty || markDirty;
    }

    /**
     * Literal status text takes precedence over the key.
     */
    private String status() {
        return statusText != null && !statusText.isBlank() ? statusText : tr(statusKey);
    }

    /**
     * Tells the network layer to release the editor for this entity, then closes the screen.
     */
    private void closeEditor() {
        LorvifenGameEditorNetwork.releaseEditor(entityId);
        onClose();
    }

    /**
     * Each backdrop is clipped like its box. The skin is tried first; the fallback is a flat fill
     * with a top highlight and an outline, brighter when the box has focus.
     */
    private void drawFieldBackdrops(GuiGraphicsExtractor graphics) {
        for (FieldStyle field : fieldStyles) {
            boolean flowClipped = labelUi.clip(graphics, field.box);
            try {
            boolean focused = isFocusedWidget(field.box);
            if (!DrmUiSkinRenderer.drawClientTextField(graphics, field.x, field.y, field.width, field.height, focused)) {
                graphics.fill(field.x, field.y, field.x + field.width, field.y + field.height, focused ? 0xFF162538 : 0xFF141B25);
                graphics.fill(field.x + 1, field.y + 1, field.x + field.width - 1, field.y + 4, focused ? 0x553A7BFF : 0x221F5C9A);
                graphics.outline(field.x, field.y, field.width, field.height, focused ? 0xFF9DC5FF : 0xFF5A6573);
            }
            } finally {
                labelUi.unclip(graphics, flowClipped);
            }
        }
    }

    /**
     * Paints chrome over each button. Hover needs both labelUi's permission and the pointer inside
     * the button. Toolbar skins draw their own label; otherwise the label is wrapped to width - 10
     * and centred, 10 px per line.
     */
    private void drawStyledButtons(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        for (StyledButton button : styledButtons) {
            boolean flowClipped = labelUi.clip(graphics, button.button);
            try {
            boolean hovered = !button.disabled && labelUi.allows(button.button, mouseX, mouseY) && mouseX >= button.x && mouseX <= button.x + button.width && mouseY >= button.y && mouseY <= button.y + button.height;
            int fill = button.disabled ? 0xFF1B1F25 : hovered ? 0xFF2C3440 : 0xFF20252D;
            int border = button.disabled ? 0xFF303742 : hovered ? 0xFF9DC5FF : 0xFF48515F;
            boolean toolbarTextured = button.toolbarIcon == null
                    ? DrmUiSkinRenderer.drawClientToolbarButton(graphics, font, button.x, button.y, button.width, button.height, button.label, !button.disabled, hovered)
                    : DrmUiSkinRenderer.drawClientToolbarButton(graphics, font, button.x, button.y, button.width, button.height, button.toolbarIcon, button.label, !button.disabled, hovered);
            if (!toolbarTextured && !DrmUiSkinRenderer.drawClientButton(graphics, button.x, button.y, button.width, button.height, !button.disabled, hovered)) {
                graphics.fill(button.x, button.y, button.x + button.width, button.y + button.height, fill);
                graphics.fill(button.x + 1, button.y + 1, button.x + button.width - 1, button.y + 4, button.disabled ? 0x111F5C9A : hovered ? 0x334E8DFF : 0x221F5C9A);
                graphics.outline(button.x, button.y, button.width, button.height, border);
            }
            if (!toolbarTextured) {
            List<String> lines = ConfigFormLayout.wrap(button.label, Math.max(1, button.width - 10), font::width);
            int textY = button.y + Math.max(4, (button.height - lines.size() * 10) / 2);
            for (String line : lines) {
                graphics.text(font, line, button.x + (button.width - font.width(line)) / 2, textY, button.disabled ? 0xFF7F8896 : hovered ? 0xFFFFFFFF : DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
                textY += 10;
            }
            }
            } finally {
                labelUi.unclip(graphics, flowClipped);
            }
        }
    }

    /**
     * Width from x to the right edge of the column containing x, minus an inner margin. In the 960
     * px layout, x 276 in the workspace gives 264 + 416 - 22 - 276 = 382.
     */
    private int hudCaptionWidth(int x) {
        HudLayout layout = hudLayout();
        int right = x >= layout.inspectorX() ? layout.inspectorX() + layout.inspectorW() - 20
                : x >= layout.mainX() ? layout.mainX() + layout.centerW() - 22
                : layout.railX() + layout.railW() - 20;
        return Math.max(1, right - x);
    }

    private void drawHudFormText(GuiGraphicsExtractor graphics, String text, int x, int y, int color, boolean shadow) {
        labelUi.caption(text, x, y, hudCaptionWidth(x), color, shadow);
    }

    /**
     * Queues a summary line; position, graphics and shadow arguments are ignored, only call order
     * and colour count.
     */
    private void collectHudSummary(GuiGraphicsExtractor graphics, String text, int x, int y, int color, boolean shadow) {
        labelUi.summary(text, color);
    }

    private void drawHudProse(GuiGraphicsExtractor graphics, Object key, String text, int x, int y, int width, int height, int color, boolean shadow) {
        labelUi.prose(graphics, font, key, text, x, y, Math.max(1, width), Math.max(2, height), color, shadow);
    }

    /**
     * Draws each renderable child inside labelUi's clip for it; unclip runs even if a widget
     * throws.
     */
    private void renderHudWidgets(GuiGraphicsExtractor graphics, int mx, int my, float partialTick) {
        for (GuiEventListener child : children()) {
            if (child instanceof Renderable drawable) {
                boolean clipped = labelUi.clip(graphics, child);
                try {
                    drawable.extractRenderState(graphics, mx, my, partialTick);
                } finally {
                    labelUi.unclip(graphics, clipped);
                }
            }
        }
    }

    /**
     * Adds an invisible button over the list as its keyboard focus target; its narration names the
     * list and the selected row.
     */
    private void addHudListFocus(int x, int y, int width, int height, boolean tree) {
        hudListFocus = addRenderableWidget(new InvisibleButton(x, y, width, height, ignored -> {}));
        String narration = tree ? tr("lorvifen.hud_maker.hud.tree") : tr("lorvifen.hud_maker.currency.json_list");
        if (tree) {
            List<HudEditorElement> rows = hudEditorElements();
            if (selectedHudElementIndex >= 0 && selectedHudElementIndex < rows.size()) {
                HudEditorElement row = rows.get(selectedHudElementIndex);
                narration = narration + " " + row.id() + " " + row.type();
            }
        } else {
            List<CurrencyDefinitionService.Entry> rows = filteredCurrencyEntries();
            if (selectedCurrencyIndex >= 0 && selectedCurrencyIndex < rows.size()) {
                CurrencyDefinitionService.Entry row = rows.get(selectedCurrencyIndex);
                narration = narration + " " + CurrencyDefinitionService.displayName(row.root(), row.id()) + " " + row.fileName();
            }
        }
        hudListFocus.setMessage(LorvifenGameEditorText.literal(narration));
        if (restoreHudListFocus) {
            setFocused(hudListFocus);
            restoreHudListFocus = false;
        }
    }

    /**
     * Selects a row in the tree or in the currency list. Fields are synced before the index
     * changes, so edits go to the previous element or draft. In the currency list, selecting also
     * loads that entry as the clean draft.
     */
    private void selectHudList(int index) {
        if (activeTab == HudTab.HUD_DEFINITION) {
            List<HudEditorElement> values = hudEditorElements();
            if (index < 0 || index >= values.size()) {
                return;
            }
            syncHudDefinitionFields();
            selectedHudElementIndex = index;
            markStatus("lorvifen.hud_maker.status.hud_selected", false);
            restoreHudListFocus = true;
            init();
            hudTreeRows.reveal(index);
        } else if (activeTab == HudTab.CURRENCY) {
            List<CurrencyDefinitionService.Entry> values = filteredCurrencyEntries();
            if (index < 0 || index >= values.size()) {
                return;
            }
            syncCurrencyFields();
            selectedCurrencyIndex = index;
            restoreHudListFocus = true;
            // loadCurrencyEntry rebuilds the screen, so reveal acts on the rebuilt list.
            loadCurrencyEntry(values.get(index));
            currencyRows.reveal(index);
        }
    }

    /**
     * Down and Up step by one, Home and End jump, Page keys scroll without moving the selection,
     * and Enter and Space select the current row again. The result is clamped, so Up on row 0
     * stays on 0. Empty lists and other tabs pass the key on.
     */
    private boolean handleHudListKey(int key) {
        boolean tree = activeTab == HudTab.HUD_DEFINITION;
        if (!tree && activeTab != HudTab.CURRENCY) {
            return false;
        }
        EditorLabelList rows = tree ? hudTreeRows : currencyRows;
        int count = tree ? hudEditorElements().size() : filteredCurrencyEntries().size();
        int selected = tree ? selectedHudElementIndex : selectedCurrencyIndex;
        if (count == 0) {
            return false;
        }
        int next = selected;
        if (key == GLFW.GLFW_KEY_DOWN) {
            next += 1;
        } else if (key == GLFW.GLFW_KEY_UP) {
            next -= 1;
        } else if (key == GLFW.GLFW_KEY_HOME) {
            next = 0;
        } else if (key == GLFW.GLFW_KEY_END) {
            next = count - 1;
        } else if (key == GLFW.GLFW_KEY_PAGE_UP || key == GLFW.GLFW_KEY_PAGE_DOWN) {
            rows.page(key == GLFW.GLFW_KEY_PAGE_UP ? -1 : 1);
            return true;
        } else if (key != GLFW.GLFW_KEY_ENTER && key != GLFW.GLFW_KEY_KP_ENTER && key != GLFW.GLFW_KEY_SPACE) {
            return false;
        }
        selectHudList(clamp(next, 0, count - 1));
        return true;
    }

    /**
     * Sample text for text elements: the format or text with {current} replaced by 18 and {max} by
     * 20, so "{current}/{max} HP" shows 18/20 HP.
     */
    private String hudDefinitionPreviewText(JsonObject element) {
        JsonObject renderer = objectValue(element, "renderer");
        return stringValue(objectValue(element, "binding"), "format", stringValue(renderer, "text", "18/20"))
                .replace("{current}", "18").replace("{max}", "20");
    }

    /**
     * Places a set of siblings. Each gets its anchored rectangle, and text elements get the height
     * their sample text needs at scale 1. HudLabelFlow.place then resolves the boxes, and each
     * element is drawn with its placed rectangle.
     */
    private void drawHudDefinitionSiblings(GuiGraphicsExtractor graphics, JsonArray children,
                                           PreviewRect container, JsonObject selected,
                                           int canvasX, int canvasY, float scale) {
        List<JsonObject> values = new ArrayList<>();
        List<HudLabelFlow.Box> original = new ArrayList<>();
        List<Integer> heights = new ArrayList<>();
        for (JsonElement value : children) {
            if (value == null || !value.isJsonObject()) {
                continue;
            }
            JsonObject element = value.getAsJsonObject();
            PreviewRect rect = hudPreviewRect(element, container);
            String type = stringValue(element, "type", "GROUP");
            values.add(element);
            original.add(new HudLabelFlow.Box(rect.x(), rect.y(), rect.width(), rect.height()));
            heights.add("TEXT".equalsIgnoreCase(type) || "NUMBER".equalsIgnoreCase(type)
                    ? HudLabelFlow.measure(font, hudDefinitionPreviewText(element), rect.width(), 1.0F).height()
                    : rect.height());
        }
        List<HudLabelFlow.Box> placed = HudLabelFlow.place(original, heights);
        for (int i = 0; i < values.size(); i++) {
            HudLabelFlow.Box box = placed.get(i);
            drawHudDefinitionElement(graphics, values.get(i), container, selected, canvasX,
                    canvasY, scale, new PreviewRect(box.x(), box.y(), box.width(), box.height()));
        }
    }

    /**
     * Turns an authored text size into a font scale of size / 9, kept between 0.5 and 3; the
     * default size 6 gives about 0.67, and 9 gives 1.
     */
    private static float hudAuthoredTextScale(int size) {
        return Math.max(0.5F, Math.min(3.0F, size / 9.0F));
    }

    /**
     * Sample text per compiled type, matching what drawHudPreviewElement shows, so measured
     * heights fit the drawn text.
     */
    private String compiledPreviewText(CompiledLayoutElement element) {
        return switch (element.type()) {
            case "currency_amount" -> formatPreviewAmount(previewCurrencyAmount());
            case "currency_delta" -> "+20";
            case "currency_name" -> previewCurrencyName();
            case "player_xp_level" -> "Lv 12";
            case "player_health" -> "HP 18/20";
            case "player_food" -> "Food 16/20";
            case "player_armor" -> "Armor 12";
            case "player_air" -> "Air 300";
            default -> element.type();
        };
    }

    /**
     * Height an element needs for its preview, never less than authored. Icons and panels keep
     * their height. Currency lists add title, row and 12 px of padding. Other types measure their
     * sample text plus 12 px for the player bar types, which draw a bar under the label, or 4 px
     * otherwise.
     */
    private int compiledPreviewHeight(CompiledLayoutElement element) {
        JsonObject source = element.source();
        int width = element.width();
        float size = hudAuthoredTextScale(intValue(source, "textSize", 6));
        if ("currency_icon".equals(element.type()) || "panel".equals(element.type())) {
            return element.height();
        }
        if ("currency_list".equals(element.type())) {
            CurrencyHudListLayout layout = CurrencyHudListLayout.fromJson(source);
            int left = 6 + (boolValue(source, "showIcon", true)
                    ? layout.iconSize() + layout.iconAmountGap() + 2 : 0);
            HudLabelFlow.Pair pair = HudLabelFlow.pair(font, previewCurrencyName(),
                    formatPreviewAmount(previewCurrencyAmount()),
                    Math.max(1, width - left - 6 - Math.max(0, layout.amountOffsetX())),
                    hudAuthoredTextScale(layout.baseTextSize()),
                    hudAuthoredTextScale(layout.amountTextSize()),
                    boolValue(source, "showName", false), boolValue(source, "showAmount", true));
            int title = boolValue(source, "showTitle", false)
                    ? Math.max(16, HudLabelFlow.measure(font, stringValue(source, "text", "Currency"),
                    Math.max(1, width - 12), hudAuthoredTextScale(layout.baseTextSize())).height() + 6) : 0;
            return Math.max(element.height(), title + Math.max(layout.iconSize() + 2,
                    Math.max(18, pair.height() + Math.max(0, layout.amountOffsetY()) + 8)) + 12);
        }
        int reserve = element.type().startsWith("player_") && !"player_xp_level".equals(element.type()) ? 12 : 4;
        return Math.max(element.height(), HudLabelFlow.measure(font, compiledPreviewText(element),
                Math.max(1, width - 4), size).height() + reserve);
    }

    private void drawPanel(GuiGraphicsExtractor graphics, int x, int y, int w, int h) {
        DrmUiSkinRenderer.drawClientPanel(graphics, x, y, w, h, -870966236, -13880254);
    }

    /**
     * Scale from the window size against a 960 by 540 design, shared by drawing and input.
     */
    private double renderScale() {
        return EditorScale.renderScale(width, height, 960, 540);
    }

    /**
     * Divides mouse input by the render scale to match the drawn layout. The order is labelUi,
     * then the active list's own handling and row hit test, then children that labelUi allows. A
     * left click on a child also starts dragging.
     */
    @Override
    public boolean mouseClicked(double x, double y, int button) {
        double scale = renderScale();
        x /= scale;
        y /= scale;
        if (labelUi.click(x, y, button)) {
            return true;
        }
        EditorLabelList list = activeTab == HudTab.HUD_DEFINITION ? hudTreeRows
                : activeTab == HudTab.CURRENCY ? currencyRows : null;
        if (list != null) {
            if (list.mouseClicked(x, y, button)) {
                return true;
            }
            int index = list.at(x, y);
            if (button == 0 && index >= 0) {
                selectHudList(index);
                return true;
            }
        }
        for (GuiEventListener child : children()) {
            if (labelUi.allows(child, x, y) && DrmInput.mouseClicked(child, x, y, button)) {
                setFocused(child);
                if (button == 0) {
                    setDragging(true);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Uses | instead of || so every handler sees the release and none keeps a drag state.
     */
    @Override
    public boolean mouseReleased(double x, double y, int button) {
        boolean consumed = labelUi.release(button) | hudTreeRows.mouseReleased(button)
                | currencyRows.mouseReleased(button);
        return consumed || super.mouseReleased(x / renderScale(), y / renderScale(), button);
    }

    @Override
    public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        double scale = renderScale();
        return labelUi.drag(x / scale, y / scale, button)
                || hudTreeRows.mouseDragged(x / scale, y / scale, button)
                || currencyRows.mouseDragged(x / scale, y / scale, button)
                || super.mouseDragged(x / scale, y / scale, button, dx / scale, dy / scale);
    }

    /**
     * The wheel goes to labelUi first, then to the list of the active tab; nothing else scrolls.
     */
    @Override
    public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        double scale = renderScale();
        if (labelUi.wheel(x / scale, y / scale, vertical)) {
            return true;
        }
        if (activeTab == HudTab.HUD_DEFINITION && hudTreeRows.wheel(x / scale, y / scale, vertical)) {
            return true;
        }
        if (activeTab == HudTab.CURRENCY && currencyRows.wheel(x / scale, y / scale, vertical)) {
            return true;
        }
        return false;
    }

    /**
     * Column geometry in scaled editor units. A 960 by 540 editor gives an inspector min(260,
     * max(210, 240)) = 240 wide at x 696, a workspace from 264 that is 416 wide, and panels ending
     * at 516.
     */
    private HudLayout hudLayout() {
        int screenWidth = EditorScale.editorWidth(width, renderScale(), 960);
        int screenHeight = EditorScale.editorHeight(height, renderScale(), 540);
        int panelBottom = screenHeight - 24;
        int railX = 24;
        int railY = 116;
        int railW = 224;
        int mainX = railX + railW + 16;
        int inspectorW = Math.min(260, Math.max(210, screenWidth / 4));
        int inspectorX = screenWidth - inspectorW - 24;
        int centerW = Math.max(220, inspectorX - mainX - 16);
        return new HudLayout(screenWidth, screenHeight, panelBottom, railX, railY, railW,
                mainX, centerW, inspectorX, inspectorW);
    }

    /**
     * Reads a box of the current tab. When the key has no box, as for fields of other tabs, the
     * fallback is returned, so syncs leave stored values untouched.
     */
    private String rawFieldOr(String key, String fallback) {
        EditBox box = boxes.get(key);
        if (box == null) {
            return fallback == null ? "" : fallback;
        }
        String value = box.getValue();
        return value == null ? (fallback == null ? "" : fallback) : value;
    }

    private GuiEventListener focusedWidget() {
        return getFocused();
    }

    /**
     * Finds the key of the focused box, or an empty string when the focused widget is not a box.
     */
    private String focusedBoxKey() {
        GuiEventListener focused = focusedWidget();
        if (focused == null) {
            return "";
        }
        for (Map.Entry<String, EditBox> entry : boxes.entrySet()) {
            if (entry.getValue() == focused) {
                return entry.getKey();
            }
        }
        return "";
    }

    private boolean isFocusedWidget(GuiEventListener listener) {
        return getFocused() == listener;
    }

    private static boolean invokeKeyPressed(GuiEventListener listener, int keyCode, int scanCode, int modifiers) {
        return listener != null && DrmInput.keyPressed(listener, keyCode, scanCode, modifiers);
    }

    private static boolean invokeCharTyped(GuiEventListener listener, char codePoint, int modifiers) {
        return listener != null && DrmInput.charTyped(listener, codePoint, modifiers);
    }

    private String tr(String key) {
        return I18n.get(key, new Object[0]);
    }

    /**
     * Trims before parsing: " 12 " gives 12, while blank or non-numeric text gives the fallback.
     */
    private static int parseInt(String value, int fallback) {
        try {
            return Integer.parseInt(value == null ? "" : value.trim());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Callers pass max(0, size - 1) as the upper bound, so empty lists clamp to 0.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static int layoutStageWidth(JsonObject layout) {
        JsonObject stage = objectValue(layout, "stage");
        return Math.max(1, intValue(stage, "width", 99));
    }

    private static int layoutStageHeight(JsonObject layout) {
        JsonObject stage = objectValue(layout, "stage");
        return Math.max(1, intValue(stage, "height", 24));
    }

    /**
     * Entries that are not objects are skipped.
     */
    private static List<JsonObject> layoutElements(JsonObject layout) {
        List<JsonObject> out = new ArrayList<>();
        JsonArray array = arrayValue(layout, "elements");
        for (JsonElement element : array) {
            if (element != null && element.isJsonObject()) {
                out.add(element.getAsJsonObject());
            }
        }
        return out;
    }

    /**
     * Counts elements whose type is one of the placeholder types listed in isHudPlaceholderType.
     */
    private static int countHudPlaceholderElements(JsonObject layout) {
        int count = 0;
        for (JsonObject element : layoutElements(layout)) {
            if (isHudPlaceholderType(stringValue(element, "type", ""))) {
                count++;
            }
        }
        return count;
    }

    private static boolean isHudPlaceholderType(String type) {
        return "currency_list".equals(type)
                || "currency_icon".equals(type)
                || "currency_amount".equals(type)
                || "currency_delta".equals(type)
                || "currency_name".equals(type)
                || "player_health".equals(type)
                || "player_food".equals(type)
                || "player_armor".equals(type)
                || "player_air".equals(type)
                || "player_xp_level".equals(type);
    }

    /**
     * Returns a detached empty object when the key is missing or not an object. Writes to it are
     * lost, so editing code uses mutableObject instead.
     */
    private static JsonObject objectValue(JsonObject object, String key) {
        JsonElement element = object == null ? null : object.get(key);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
    }

    /**
     * Returns the child object, creating and attaching it when it is missing or has another type;
     * a null parent gives a detached object.
     */
    private static JsonObject mutableObject(JsonObject object, String key) {
        if (object == null) {
            return new JsonObject();
        }
        JsonElement element = object.get(key);
        if (element != null && element.isJsonObject()) {
            return element.getAsJsonObject();
        }
        JsonObject child = new JsonObject();
        object.add(key, child);
        return child;
    }

    private static JsonArray arrayValue(JsonObject object, String key) {
        JsonElement element = object == null ? null : object.get(key);
        return element != null && element.isJsonArray() ? element.getAsJsonArray() : new JsonArray();
    }

    private static JsonArray mutableArray(JsonObject object, String key) {
        if (object == null) {
            return new JsonArray();
        }
        JsonElement element = object.get(key);
        if (element != null && element.isJsonArray()) {
            return element.getAsJsonArray();
        }
        JsonArray array = new JsonArray();
        object.add(key, array);
        return array;
    }

    /**
     * Returns the fallback for missing, null or non-numeric values instead of throwing; the three
     * readers below behave the same way.
     */
    private static int intValue(JsonObject object, String key, int fallback) {
        try {
            JsonElement element = object == null ? null : object.get(key);
            return element == null || element.isJsonNull() ? fallback : element.getAsInt();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static float floatValue(JsonObject object, String key, float fallback) {
        try {
            JsonElement element = object == null ? null : object.get(key);
            return element == null || element.isJsonNull() ? fallback : element.getAsFloat();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static boolean boolValue(JsonObject object, String key, boolean fallback) {
        try {
            JsonElement element = object == null ? null : object.get(key);
            return element == null || element.isJsonNull() ? fallback : element.getAsBoolean();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static String stringValue(JsonObject object, String key, String fallback) {
        try {
            JsonElement element = object == null ? null : object.get(key);
            return element == null || element.isJsonNull() ? fallback : element.getAsString();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Returns the first value with non-space content, trimmed, or an empty string when there is
     * none.
     */
    private static String firstNonBlank(String... values) {
        for (String value : values) {
            if (value != null && !value.isBlank()) {
                return value.trim();
            }
        }
        return "";
    }

    /**
     * Blank or null server messages become "unknown error".
     */
    private static String errorDetail(String message) {
        return message == null || message.isBlank() ? "unknown error" : message.trim();
    }

    /**
     * Each tab carries four translation keys: rail label, workspace heading, summary and the
     * status shown when the tab is selected.
     */
    private enum HudTab {
        COMPOSITION("lorvifen.hud_maker.tab.composition", "lorvifen.hud_maker.heading.composition", "lorvifen.hud_maker.summary.composition", "lorvifen.hud_maker.status.composition"),
        HUD_DEFINITION("lorvifen.hud_maker.tab.hud_definition", "lorvifen.hud_maker.heading.hud_definition", "lorvifen.hud_maker.summary.hud_definition", "lorvifen.hud_maker.status.hud_definition"),
        CURRENCY("lorvifen.hud_maker.tab.currency", "lorvifen.hud_maker.heading.currency", "lorvifen.hud_maker.summary.currency", "lorvifen.hud_maker.status.currency"),
        CURRENCY_LAYOUT("lorvifen.hud_maker.tab.currency_layout", "lorvifen.hud_maker.heading.currency_layout", "lorvifen.hud_maker.summary.currency_layout", "lorvifen.hud_maker.status.layout"),
        VANILLA_HUD("lorvifen.hud_maker.tab.vanilla_hud", "lorvifen.hud_maker.heading.vanilla_hud", "lorvifen.hud_maker.summary.vanilla_hud", "lorvifen.hud_maker.status.vanilla"),
        PREVIEW("lorvifen.hud_maker.tab.preview", "lorvifen.hud_maker.heading.preview", "lorvifen.hud_maker.summary.preview", "lorvifen.hud_maker.status.preview");

        final String key;
        final String headingKey;
        final String summaryKey;
        final String statusKey;

        HudTab(String key, String headingKey, String summaryKey, String statusKey) {
            this.key = key;
            this.headingKey = headingKey;
            this.summaryKey = summaryKey;
            this.statusKey = statusKey;
        }
    }
}
