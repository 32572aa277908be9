package net.lorvifen.gameeditor.client;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.api.client.EditorLabelList;
import net.lorvifen.gameeditor.api.client.ServerJsonClientReceiver;
import net.lorvifen.gameeditor.currency.CurrencyDefinitionService;
import net.lorvifen.gameeditor.dialogue.DialogueDocument;
import net.lorvifen.gameeditor.layout.HudComposition;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import org.lwjgl.glfw.GLFW;

final class HudMakerScreen extends LorvifenEditorScreen implements ServerJsonClientReceiver {
    private static final int CONTROL_H = 18;
    private static final int TOPBAR_Y = 16;
    private static final String HEALTH_HUD_FILE = "health_bar.json";
    private static final String HEALTH_HUD_SERVER_PATH = "vanilla/health_bar.json";
    private static final String HUD_COMPONENTS_FILE = "hud_components";
    private static final String IRONS_MANA_SOURCE = "IRONS_SPELLBOOKS_MANA";
    private static final String COMBAT_ROLL_STAMINA_SOURCE = "COMBAT_ROLL_STAMINA";
    private static final List<String> HUD_BINDING_SOURCES = List.of("", "VANILLA_HEALTH", "VANILLA_ARMOR", "VANILLA_FOOD",
            "VANILLA_AIR", "VANILLA_EXPERIENCE", IRONS_MANA_SOURCE, COMBAT_ROLL_STAMINA_SOURCE,
            "CUSTOM_NPCS_TEMPDATA", "CUSTOM_NPCS_STOREDDATA");
    private static final List<HudTab> VISIBLE_TABS = List.of(
            HudTab.CURRENCY_LAYOUT,
            HudTab.HUD_DEFINITION,
            HudTab.VANILLA_HUD,
            HudTab.PREVIEW
    );

    private final int entityId;
    private final DialogueDocument document;
    private final EditorJsonPipeline jsonPipeline;
    private final List<CurrencyDefinitionService.Entry> currencyEntries = new ArrayList<>();
    private final Map<String, EditBox> boxes = new LinkedHashMap<>();
    private final List<FieldStyle> fieldStyles = new ArrayList<>();
    private final HudMakerLabelUi labelUi = new HudMakerLabelUi();
    private final EditorLabelList hudTreeRows = new EditorLabelList().editorEntries(true);
    private final EditorLabelList currencyRows = new EditorLabelList();
    private int hudTreeY;
    private Button hudListFocus;
    private boolean restoreHudListFocus;
    private final List<StyledButton> styledButtons = new ArrayList<>();

    private HudTab activeTab = HudTab.CURRENCY_LAYOUT;
    private String statusKey = "lorvifen.hud_maker.status.ready";
    private String statusText = "";
    private boolean dirty;
    private final EditorUndoHistory undoHistory = new EditorUndoHistory(80);
    private boolean restoringUndoSnapshot;
    private String savedUndoSnapshot = "";

    private CurrencyDefinitionService.Draft currencyDraft = CurrencyDefinitionService.Draft.defaults("new_currency");
    private int selectedCurrencyIndex;
    private int currencyScroll;
    private String currencySearch = "";
    private boolean serverCurrencyIndexRequested;
    private boolean serverCurrencyIndexLoaded;

    private JsonObject hudLayoutDraft;
    private boolean serverHudLayoutRequested;
    private boolean serverHudLayoutLoaded;
    private boolean layoutPreviewLiveBalances;
    private int previewRefreshSerial;

    private HudComposition composition = HudComposition.defaults();
    private boolean compositionLoaded;

    private JsonObject hudDefinitionDraft;
    private boolean hudDefinitionLoaded;
    private boolean serverHudDefinitionRequested;
    private String pendingExternalGaugeSource = "";
    private int selectedHudElementIndex = 1;
    private int labelMouseX;
    private int labelMouseY;

    HudMakerScreen(int entityId, DialogueDocument document) {
        super(LorvifenGameEditorText.translatable("lorvifen.hud_maker.title"));
        this.entityId = entityId;
        this.jsonPipeline = EditorJsonPipeline.forEditor(entityId, this);
        this.document = document == null ? DialogueDocument.defaults() : document.copy();
        // The initial state seeds the undo history and serves as the saved baseline. A null
        // document falls back to defaults.
        this.savedUndoSnapshot = currentUndoSnapshot();
        this.undoHistory.reset(savedUndoSnapshot);
    }

    static HudMakerScreen openCurrency(int entityId, DialogueDocument document) {
        HudMakerScreen screen = new HudMakerScreen(entityId, document);
        screen.activeTab = HudTab.CURRENCY;
        screen.statusKey = "lorvifen.hud_maker.status.currency";
        return screen;
    }

    /**
     * A newly created currency starts dirty, so it counts as unsaved until saved.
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
     * The currency layout entry point opens GuiMakerScreen on "currency_hud", not this screen.
     */
    static Screen openCurrencyLayout(int entityId, DialogueDocument document) {
        return new GuiMakerScreen(entityId, document, "currency_hud");
    }

    @Override
    protected void init() {
        // Every rebuild records a snapshot, except one caused by an undo or redo restore, which
        // would otherwise push the restored state back as a new entry. The saved baseline only
        // moves while nothing is dirty.
        String undoSnapshot = currentUndoSnapshot();
        if (!restoringUndoSnapshot) {
            undoHistory.record(undoSnapshot);
            if (!dirty) {
                savedUndoSnapshot = undoSnapshot;
            }
        }
        // init rebuilds the whole screen, so widgets and the parallel style lists are emptied
        // together. Stale FieldStyle or StyledButton entries would otherwise keep drawing for
        // removed widgets.
        clearWidgets();
        boxes.clear();
        fieldStyles.clear();
        styledButtons.clear();
        // Any tab outside VISIBLE_TABS, such as CURRENCY or COMPOSITION, falls back to
        // CURRENCY_LAYOUT before any region or widget is built, so the rest of init only ever sees
        // a visible tab.
        normalizeActiveTab();
        HudLayout layout = hudLayout();
        labelUi.begin(activeTab.name());
        // The rail region is always registered, and the inspector region for every tab except
        // CURRENCY. The main area gets a full-height region for CURRENCY, COMPOSITION and
        // VANILLA_HUD. It gets a 70 px strip for the remaining tabs other than HUD_DEFINITION.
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
        labelUi.region(layout.mainX() + 12, layout.railY() + 34, layout.centerW() - 24, 70);
        }
        EditorNavigationButtons.add(this,
                (x, y, w, label, action) -> addButtonText(x, y, w, label, action::onPress),
                this::syncActiveFields);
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
        // Fields are synced before the help screen opens, and this screen is passed along so it
        // can come back to it.
        addToolbarButtonText(228, TOPBAR_Y, 20, "?", DrmUiSkinRenderer.ToolbarIcon.HELP, button -> {
            syncActiveFields();
            EditorGuiScaleGuard.openUnscaledScreen(new EditorShortcutHelpScreen(this));
        });

        // Tabs stack 28 px apart starting 34 px below the rail top, with an 18 px inset on each
        // side. For example, a 200 px rail gives 164 px buttons, and four tabs end at railY + 146.
        int tabY = layout.railY() + 34;
        int tabW = layout.railW() - 36;
        for (HudTab tab : VISIBLE_TABS) {
            // Field text is synced into the drafts before the tab changes, because init then
            // discards every edit box.
            addButtonText(layout.railX() + 18, tabY, tabW, tabButtonLabel(tab), button -> {
                syncActiveFields();
                activeTab = tab;
                markStatus(tab.statusKey, false);
                init();
            });
            tabY += 28;
        }
        // The external gauge buttons start 24 px below the last tab slot, leaving room for the
        // external gauges caption drawn in the rail.
        int externalGaugeButtonY = tabY + 24;
        addButtonText(layout.railX() + 18, externalGaugeButtonY, tabW,
                externalGaugeShortcutLabel(IRONS_MANA_SOURCE),
                button -> openExternalGauge(IRONS_MANA_SOURCE));
        addButtonText(layout.railX() + 18, externalGaugeButtonY + 24, tabW,
                externalGaugeShortcutLabel(COMBAT_ROLL_STAMINA_SOURCE),
                button -> openExternalGauge(COMBAT_ROLL_STAMINA_SOURCE));

        // Each tab ensures its draft exists before adding widgets that read it. The final branch
        // serves COMPOSITION.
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

    private void normalizeActiveTab() {
        if (!VISIBLE_TABS.contains(activeTab)) {
            activeTab = HudTab.CURRENCY_LAYOUT;
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Everything draws in a scaled pose, so mouse coordinates are divided by the same factor
        // to match hit areas. At scale 0.5 a mouse x of 300 becomes 600. Flushing before the pop
        // keeps buffered draws under the scaled pose. The pop sits in finally so the pose stack
        // stays balanced if drawing throws.
        double scale = renderScale();
        graphics.pose().pushPose();
        try {
            graphics.pose().scale((float) scale, (float) scale, 1.0F);
            renderScreen(graphics,
                    (int) Math.round(mouseX / scale),
                    (int) Math.round(mouseY / scale),
                    partialTick);
            graphics.flush();
        } finally {
            graphics.pose().popPose();
        }
    }

    @Override
    public List<? extends GuiEventListener> children() {
        return super.children();
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // While the HUD list holds focus, its key handling runs before the undo, redo, save and
        // escape shortcuts.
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
        // Escape returns to the editor select screen instead of closing, and syncs pending field
        // text first.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            syncActiveFields();
            EditorGuiScaleGuard.openUnscaledScreen(new EditorSelectScreen(entityId, document));
            return true;
        }
        // After tab traversal the label area scrolls to reveal the newly focused widget.
        if (EditorFocusTraversal.handleTabWidgets(this, children(), keyCode, modifiers)) {
            labelUi.reveal(focusedWidget());
            return true;
        }
        GuiEventListener focused = focusedWidget();
        // The focused box key is read before the event is dispatched, because the widget may move
        // focus while handling it. Follow-up input handling must target the box that actually got
        // the keystroke.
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

    @Override
    public void receiveServerJsonLoadResult(long requestId, String kind, String path, boolean success,
                                            String json, String message) {
        // Successful loads arrive through receiveServerJsonData, so this callback only handles
        // failures.
        if (success) {
            return;
        }
        // Each failed kind clears its requested flag and marks itself loaded where it has one.
        // That way the ensure step does not request it again on the next init. Layout and HUD
        // definition fall back to local defaults. A failed "currency" load only updates the
        // status, and unknown kinds are ignored.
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
        // A missing HUD set folder counts as a fresh set rather than an error. It replaces the
        // editor layout with the default layout and shows the default-layout status.
        if (("currency_hud_layout".equals(kind) || "currency_hud".equals(kind))
                && message != null && message.startsWith("HUD set folder not found:")) {
            hudLayoutDraft = CurrencyHudOverlay.defaultHudLayout();
            statusText = tr("lorvifen.hud_maker.status.layout_default");
        } else {
            statusText = tr("lorvifen.hud_maker.status.hud_io_error") + " " + errorDetail(message);
        }
        // When a pending external gauge request is applied here, init is skipped at this point.
        if ("hud_definition".equals(kind) && applyPendingExternalGauge()) {
            return;
        }
        init();
    }

    @Override
    public void receiveServerJsonSaveResult(long requestId, String kind, String path, boolean success, String message) {
        if (!"currency".equals(kind) && !"currency_hud_layout".equals(kind) && !"hud_definition".equals(kind)) {
            return;
        }
        // A failed save marks the screen dirty again, so the unsaved state stays flagged.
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

    @Override
    public void receiveServerJsonData(String kind, String path, String json) {
        if ("currency_hud_layout".equals(kind) || "currency_hud".equals(kind)) {
            receiveHudLayoutJson(path, json);
            return;
        }
        if ("hud_definition".equals(kind)) {
            try {
                // A loaded HUD definition becomes the clean baseline: dirty is cleared and the
                // undo boundary reset. The selection is clamped because the new document may hold
                // fewer elements.
                hudDefinitionDraft = parseHudDefinitionRoot(json);
                hudDefinitionLoaded = true;
                serverHudDefinitionRequested = false;
                dirty = false;
                clampSelectedHudElement();
                resetUndoBoundary();
                statusText = tr("lorvifen.hud_maker.status.hud_loaded")
                        + " " + firstNonBlank(path, HEALTH_HUD_SERVER_PATH);
            } catch (RuntimeException e) {
                // On a parse failure only the request flag is cleared, and hudDefinitionLoaded is
                // left unchanged.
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
            // The upper bound never drops below 0, so an empty filtered list still yields index 0.
            // With 3 entries the index stays within 0..2.
            selectedCurrencyIndex = clamp(selectedCurrencyIndex, 0, Math.max(0, filteredCurrencyEntries().size() - 1));
            // An existing draft is kept. A new one is only built from the index when none exists.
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
        try {
            JsonElement element = JsonParser.parseString(json);
            // A root that is not a JSON object is rejected before loadCurrencyRoot runs.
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
     * Mouse values stored here are already in scaled coordinates. Draw order matters: background,
     * panels, workspace and inspector, dividers and labels, then field backdrops and widgets, with
     * styled buttons last so they sit on top.
     */
    private void renderScreen(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        HudLayout layout = hudLayout();
        labelUi.frame();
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
     * A FieldStyle is the draw rectangle behind one edit box. These are rebuilt on every init.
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
     * All positions are in the scaled coordinate space used by renderScreen.
     */
    private record HudLayout(int screenWidth, int screenHeight, int panelBottom, int railX, int railY, int railW,
                             int mainX, int centerW, int inspectorX, int inspectorW) {
    }

    private static final class StyledButton {
        final Button button;
        int x;
        int y;
        int width;
        int height;
        final String label;
        final boolean disabled;
        final DrmUiSkinRenderer.ToolbarIcon toolbarIcon;

        /**
         * Buttons built through this constructor carry no toolbar icon, so toolbarIcon stays null.
         */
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
}
