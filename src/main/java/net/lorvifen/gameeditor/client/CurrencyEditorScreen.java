package net.lorvifen.gameeditor.client;

import net.lorvifen.gameeditor.client.compat.DrmInput;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.LorvifenPlatform;
import net.lorvifen.gameeditor.api.client.LorvifenRpgMakerClientApi;
import net.lorvifen.gameeditor.api.client.EditorFlyoutUi;
import net.lorvifen.gameeditor.api.client.EditorJsonViewer;
import net.lorvifen.gameeditor.api.client.EditorLabelList;
import net.lorvifen.gameeditor.api.client.EditorLabelUi;
import net.lorvifen.gameeditor.api.client.ServerJsonClientReceiver;
import net.lorvifen.gameeditor.currency.CurrencyDefinition;
import net.lorvifen.gameeditor.currency.CurrencyDefinitionService;
import net.lorvifen.gameeditor.dialogue.DialogueDocument;
import net.lorvifen.gameeditor.layout.EditorControlStyle;
import net.lorvifen.gameeditor.layout.LabelFlowLayout;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.lorvifen.gameeditor.client.compat.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import org.lwjgl.glfw.GLFW;

final class CurrencyEditorScreen extends LorvifenEditorScreen implements ServerJsonClientReceiver {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String NEW_CURRENCY_ID = "new_currency";
    private static final String NEW_CURRENCY_NAME = "New Currency";

    private final int entityId;
    private final EditorJsonPipeline jsonPipeline;
    private final DialogueDocument document;
    private Screen returnScreen;
    private final List<CurrencyEntry> currencies = new ArrayList<>();
    private final List<StyledButton> styledButtons = new ArrayList<>();
    private final List<FieldStyle> fieldStyles = new ArrayList<>();
    private final List<StyledButton> obscuredStyledButtons = new ArrayList<>();
    private final List<FieldStyle> obscuredFieldStyles = new ArrayList<>();
    private final EditorLabelList completeCurrencies = new EditorLabelList();
    private final EditorLabelList completeItems = new EditorLabelList();
    private final EditorLabelList completeConversions = new EditorLabelList();
    private final EditorLabelList completeFilters = new EditorLabelList().centered(true);
    private final EditorOwnerTextFlow baseLabels = new EditorOwnerTextFlow();
    private final EditorOwnerTextFlow popupLabels = new EditorOwnerTextFlow();
    private EditorOwnerTextFlow activeLabels = baseLabels;
    private int completeCaptionSequence;
    private int completeMouseX;
    private int completeMouseY;
    private final List<HitRow> currencyRows = new ArrayList<>();
    private final List<HitRow> itemPickerRows = new ArrayList<>();
    private final List<HitRow> conversionRows = new ArrayList<>();
    private final List<HitRow> filterFlyoutRows = new ArrayList<>();
    private final List<ConversionDraft> conversionItems = new ArrayList<>();
    private final Map<String, EditBox> boxes = new LinkedHashMap<>();
    private final List<String> itemEntries = new ArrayList<>();
    private final Map<String, Integer> itemEntryCounts = new LinkedHashMap<>();
    private final Map<String, ItemStack> itemEntryStacks = new LinkedHashMap<>();
    private final Map<String, String> itemEntryNames = new LinkedHashMap<>();
    private final Map<String, String> conversionItemCategories = new LinkedHashMap<>();
    private final Set<String> selectedConversionKeys = new LinkedHashSet<>();
    private final Set<String> selectedPickerItemKeys = new LinkedHashSet<>();

    private int selectedIndex;
    private int currencyScroll;
    private int itemPickerScroll;
    private int itemPickerIndex;
    private int conversionScroll;
    private int conversionIndex;
    private String scrollbarDragTarget = "";
    private int scrollbarDragGrabOffsetY;
    private boolean itemPickerOpen;
    private boolean itemPickerForConversion;
    private boolean conversionEditorOpen;
    private boolean deleteConfirmOpen;
    private boolean currencySaveAsOpen;
    private boolean currencyLoadOpen;
    private String deleteConfirmId = "";
    private String currencySaveAsName = "";
    private String currencyLoadSearch = "";
    private String loadedCurrencyPath = "";
    private String itemSearch = "";
    private String conversionSearch = "";
    private String conversionModFilter = "all";
    private String conversionCategoryFilter = "all";
    private String conversionPriceInput = "1";
    private String itemPickerModFilter = "all";
    private String itemPickerCategoryFilter = "all";
    private String filterFlyoutTarget = "";
    private int filterFlyoutScroll;
    private String status = "";

    private String draftId = NEW_CURRENCY_ID;
    private String draftName = NEW_CURRENCY_NAME;
    private boolean draftNameTranslationKey;
    private String draftFormat = "%s";
    private String itemIcon = "";
    private String itemNbt = "";
    private String deathRule = "KEEP";
    private String deathLossPercent = "0";
    private boolean currencyEnabled = true;
    private boolean autoConvertOnPickup = true;
    private boolean physicalItemEnabled;
    private String physicalItemName = "Physical Currency";
    private String physicalItemId = NEW_CURRENCY_ID + "_item";
    private String physicalItemValue = "1";
    private String appliedCurrencySnapshot = "";
    private String pendingCurrencySnapshot = "";
    private static final String SCROLLBAR_PICKER = "item_picker";
    private static final String SCROLLBAR_CURRENCY = "currency";
    private static final String SCROLLBAR_CONVERSION = "conversion";
    private static final String SCROLLBAR_FILTER_FLYOUT = "filter_flyout";
    private static final double FILTER_FLYOUT_LAYER_Z = 500.0;
    private int currencyPage;
    private JsonObject editorDefaults = net.lorvifen.gameeditor.EditorDefaultSettings.clientRoot();
    private boolean defaultCurrencyEnabled = true;
    private boolean serverCurrencyIndexRequested;
    private boolean serverCurrencyIndexLoaded;
    private boolean serverDefaultsRequested;
    private boolean newDraftMode;
    private final EditorUndoHistory undoHistory = new EditorUndoHistory(80);
    private boolean restoringUndoSnapshot;

    CurrencyEditorScreen(int entityId, DialogueDocument document) {
        super(net.lorvifen.gameeditor.LorvifenGameEditorText.literal("Currency Editor"));
        this.entityId = entityId;
        this.jsonPipeline = net.lorvifen.gameeditor.client.EditorJsonPipeline.forEditor(entityId, this);
        this.document = document == null ? DialogueDocument.empty() : document.copy();
        this.undoHistory.reset(currentUndoSnapshot());
    }

    static CurrencyEditorScreen openCreateCurrency(int entityId, DialogueDocument document) {
        CurrencyEditorScreen screen = new CurrencyEditorScreen(entityId, document);
        screen.startNewCurrencyDraft();
        screen.status = "New currency draft.";
        return screen;
    }

    static CurrencyEditorScreen openLoadCurrency(int entityId, DialogueDocument document) {
        CurrencyEditorScreen screen = new CurrencyEditorScreen(entityId, document);
        screen.startNewCurrencyDraft();
        screen.currencyLoadOpen = true;
        screen.status = "Choose a currency JSON to load.";
        return screen;
    }

    static CurrencyEditorScreen openLoadCurrency(int entityId, DialogueDocument document, Screen returnScreen) {
        CurrencyEditorScreen screen = openLoadCurrency(entityId, document);
        screen.returnScreen = returnScreen;
        return screen;
    }

    @Override
    protected void init() {
        if (!restoringUndoSnapshot) {
            undoHistory.record(currentUndoSnapshot());
        }
        boolean overlayRebuild = itemPickerOpen || conversionEditorOpen || deleteConfirmOpen || currencySaveAsOpen || currencyLoadOpen;
        if (overlayRebuild && obscuredStyledButtons.isEmpty() && obscuredFieldStyles.isEmpty()) {
            obscuredStyledButtons.addAll(styledButtons);
            obscuredFieldStyles.addAll(fieldStyles);
        } else if (!overlayRebuild) {
            obscuredStyledButtons.clear();
            obscuredFieldStyles.clear();
        }
        clearWidgets();
        styledButtons.clear();
        formStyles.retain(obscuredStyledButtons);
        fieldStyles.clear();
        boxes.clear();
        currencyRows.clear();
        itemPickerRows.clear();
        conversionRows.clear();
        filterFlyoutRows.clear();
        reloadCurrencies();
        requestEditorDefaultsIfNeeded();
        defaultCurrencyEnabled = net.lorvifen.gameeditor.EditorDefaultSettings.currencyEnabled(editorDefaults);
        selectedIndex = clamp(selectedIndex, 0, Math.max(0, filteredCurrencyEntries().size() - 1));

        if (itemPickerOpen) {
            addItemPickerWidgets();
            prepareCompleteCurrencyFlow(true);
            return;
        }
        if (conversionEditorOpen) {
            addConversionEditorWidgets();
            prepareCompleteCurrencyFlow(true);
            return;
        }
        if (deleteConfirmOpen) {
            addDeleteConfirmWidgets();
            prepareCompleteCurrencyFlow(true);
            return;
        }
        if (currencySaveAsOpen) {
            addCurrencySaveAsWidgets();
            prepareCompleteCurrencyFlow(true);
            return;
        }
        if (currencyLoadOpen) {
            addCurrencyLoadWidgets();
            prepareCompleteCurrencyFlow(true);
            return;
        }

        EditorNavigationButtons.add(this, this::addButton, this::syncFields);
        addButton(68, 16, 20, LorvifenGameEditorText.translate("lorvifen.hud_maker.button.editors"), button -> {
            syncFields();
            EditorGuiScaleGuard.openUnscaledScreen(new EditorSelectScreen(entityId, document));
        });
        addButton(94, 16, 20, LorvifenGameEditorText.translate("lorvifen.hud_maker.button.create_new"), button -> {
            syncFields();
            startNewCurrencyDraft();
            status = "New currency draft.";
            init();
        });
        addButton(120, 16, 20, LorvifenGameEditorText.translate("lorvifen.hud_maker.button.load"), button -> openCurrencyLoad());
        boolean saveProtected = currentCurrencySaveProtected();
        if (saveProtected) {
            addDisabledButton(146, 16, 20, "Save");
        } else {
            addButton(146, 16, 20, LorvifenGameEditorText.translate("lorvifen.hud_maker.button.save"), button -> saveCurrency());
        }
        addButton(172, 16, 20, LorvifenGameEditorText.translate("lorvifen.hud_maker.button.save_as"), button -> {
            syncFields();
            currencySaveAsName = sanitizeId(firstNonBlank(currencySaveAsName, draftId, NEW_CURRENCY_ID));
            currencySaveAsOpen = true;
            itemPickerOpen = false;
            deleteConfirmOpen = false;
            init();
        });
        addButton(198, 16, 20, LorvifenGameEditorText.translate("lorvifen.hud_maker.button.reset"), button -> resetCurrencyDraft());
        int actionX = 228;
        int actionW = 58;
        addButton(actionX, 16, actionW, LorvifenGameEditorText.translate("lorvifen_rpg_maker.editor.dialogue.delete_current"), button -> promptDeleteCurrency());
        actionX += actionW + 8;
        addButton(actionX, 16, 72, LorvifenGameEditorText.translate("lorvifen.editor.ui.hud_gui_06380c"), button -> {
            syncFields();
            returnToHudMaker();
        });
        actionX += 80;
        addButton(actionX, 16, 20, "?", button -> {
            syncFields();
            EditorGuiScaleGuard.openUnscaledScreen(new net.lorvifen.gameeditor.client.EditorShortcutHelpScreen(this));
        });

        CurrencyLayout layout = currencyLayout();
        formCaptions.clear();
        String[] pages = {"currency.general", "currency.physical"};
        int navY = layout.top() + 18;
        for (int i = 0; i < pages.length; i++) {
            final int selected = i;
            addPage(layout.leftX() + 12, navY, layout.leftW() - 24, formText(pages[i]), currencyPage == i, b -> {
                syncFields();
                currencyPage = selected;
                init();
            });
            navY += 32;
        }

        EditorFormStyle.Form form = new EditorFormStyle.Form(font, layout.mainX() + 16, layout.top() + 18, layout.mainW() - 32, formCaptions);
        if (currencyPage == 0) {
            form.section(formText("currency.general"));
            EditorFormStyle.Rect row = form.row(formText("currency.enabled"), 40);
            addStandaloneSwitch(row.x(), row.y(), formText("currency.enabled"), currencyEnabled, b -> {
                syncFields();
                currencyEnabled = !currencyEnabled;
                init();
            });
            row = form.row(formText("currency.shared"), 40);
            addStandaloneSwitch(row.x(), row.y(), formText("currency.shared"), selectedDraftIsDefault() && defaultCurrencyEnabled, b -> setCurrencyAsDefault());
            row = form.row(LorvifenGameEditorText.translate("lorvifen.hud_maker.currency.name"), 280);
            addBox("name", row.x(), row.y(), row.width(), draftName, 128);
            row = form.row(LorvifenGameEditorText.translate("lorvifen.hud_maker.currency.format"), 120);
            addBox("displayFormat", row.x(), row.y(), row.width(), draftFormat, 64);
            form.note(formText("currency.format_help"));
            row = form.row(LorvifenGameEditorText.translate("lorvifen.editor.ui.death_rule_27ebec"), 180);
            addChoice(row.x(), row.y(), row.width(), formText("LOSE".equals(deathRule) ? "currency.lose" : "currency.keep"), b -> {
                syncFields();
                EditorDropdownLayer.open(this, font, b, List.of(
                        new EditorInlineDropdown.Option("KEEP", formText("currency.keep")),
                        new EditorInlineDropdown.Option("LOSE", formText("currency.lose"))
                ), deathRule, editorWidth(), editorHeight(), renderScale(), id -> {
                    deathRule = id;
                    if ("LOSE".equals(id) && deathLossPercentValue() <= 0) {
                        deathLossPercent = "100";
                    }
                    init();
                });
            });
            row = form.row(formText("currency.death_loss"), 64);
            addBox("deathLossPercent", row.x(), row.y(), row.width(), deathLossPercent, 3);
            form.section(formText("currency.conversion"));
            row = form.row(formText("currency.auto_convert"), 40);
            addStandaloneSwitch(row.x(), row.y(), formText("currency.auto_convert"), autoConvertOnPickup, b -> {
                syncFields();
                autoConvertOnPickup = !autoConvertOnPickup;
                init();
            });
            form.note(formText("currency.conversion_help"));
            row = form.row("", Math.min(280, font.width(conversionText("button", "Item Prices")) + 42));
            addButton(row.x(), row.y(), row.width(), conversionText("button", "Item Prices") + " (" + conversionItems.size() + ")", b -> openConversionEditor());
        } else {
            form.section(formText("currency.physical"));
            EditorFormStyle.Rect row = form.row(formText("currency.physical_enabled"), 40);
            addStandaloneSwitch(row.x(), row.y(), formText("currency.physical_enabled"), physicalItemEnabled, b -> {
                syncFields();
                physicalItemEnabled = !physicalItemEnabled;
                init();
            });
            row = form.row(physicalText("name", "Display Name"), 280);
            addBox("physicalItemName", row.x(), row.y(), row.width(), physicalItemName, 128);
            row = form.row(physicalText("id", "Unique ID"), 280);
            addBox("physicalItemId", row.x(), row.y(), row.width(), physicalItemId, 96);
            row = form.row(physicalText("value", "Value / Item"), 80);
            addBox("physicalItemValue", row.x(), row.y(), row.width(), physicalItemValue, 19);
            row = form.row("", Math.min(280, font.width(physicalText("get", "Get Physical Item")) + 20));
            if (canIssuePhysicalItem()) {
                addButton(row.x(), row.y(), row.width(), physicalText("get", "Get Physical Item"), b -> requestPhysicalCurrencyItem());
            } else {
                addDisabledButton(row.x(), row.y(), row.width(), physicalText("get", "Get Physical Item"));
            }
            form.note(formText("currency.physical_help"));
        }
        addButton(layout.rightX() + 12, layout.top() + 38, 24, EditorControlStyle.findLabel(LorvifenGameEditorText.translate("lorvifen.editor.ui.item_icon_da0c87")), b -> {
            syncFields();
            LorvifenRpgMakerClientApi.openItemStackPicker(this, itemIcon, itemNbt, 1, pick -> {
                itemIcon = pick.itemId();
                itemNbt = pick.nbt();
                init();
            });
        });
        prepareCompleteCurrencyFlow(false);
    }

    @Override
    public List<? extends GuiEventListener> children() {
        return super.children();
    }

    @Override
    public void render(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        renderScaled(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (net.lorvifen.gameeditor.client.EditorDropdownLayer.click(this, mouseX, mouseY, button)) {
            return true;
        }
        return handleMouseClicked(mouseX, mouseY, button);
    }

    private boolean handleMouseClicked(double mouseX, double mouseY, int button) {
        double editorMouseX = toEditorMouse(mouseX);
        double editorMouseY = toEditorMouse(mouseY);
        if (GuiComponentLabelViewport.clicked(this, mouseX, mouseY, button)) {
            return true;
        }
        EditorLabelList fullList = activeCompleteList();
        if (fullList != null && (!filterFlyoutTarget.isBlank() || popupLabels.allows(activeCompleteKey(), editorMouseX, editorMouseY))
                && fullList.mouseClicked(editorMouseX, editorMouseY, button)) {
            return true;
        }
        if ((itemPickerOpen || conversionEditorOpen ? popupLabels : baseLabels).click(editorMouseX, editorMouseY, button)) {
            return true;
        }
        if (deleteConfirmOpen) {
            for (GuiEventListener listener : children()) {
                if ((itemPickerOpen || conversionEditorOpen || currencyLoadOpen || currencySaveAsOpen || deleteConfirmOpen ? popupLabels : baseLabels).allows(listener, editorMouseX, editorMouseY) && invokeMouseClicked(listener, editorMouseX, editorMouseY, button)) {
                    invokeFocus(listener);
                    return true;
                }
            }
            return true;
        }
        if (currencyLoadOpen) {
            return handleCurrencyLoadClick(editorMouseX, editorMouseY, button);
        }
        if (!filterFlyoutTarget.isBlank()) {
            return handleFilterFlyoutClick(editorMouseX, editorMouseY, button);
        }
        if (button == 0 && beginScrollbarDrag(editorMouseX, editorMouseY)) {
            return true;
        }
        if (itemPickerOpen) {
            return handlePickerClick(editorMouseX, editorMouseY, button);
        }
        if (conversionEditorOpen) {
            return handleConversionEditorClick(editorMouseX, editorMouseY, button);
        }
        for (GuiEventListener listener : children()) {
            if ((itemPickerOpen || conversionEditorOpen || currencyLoadOpen || currencySaveAsOpen || deleteConfirmOpen ? popupLabels : baseLabels).allows(listener, editorMouseX, editorMouseY) && invokeMouseClicked(listener, editorMouseX, editorMouseY, button)) {
                invokeFocus(listener);
                return true;
            }
        }
        if (invokeStyledButtonAt(editorMouseX, editorMouseY, button)) {
            return true;
        }
        return button == 0;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (GuiComponentLabelViewport.dragged(this, mouseX, mouseY, button)) {
            return true;
        }
        double x = toEditorMouse(mouseX), y = toEditorMouse(mouseY);
        for (EditorLabelList list : List.of(completeFilters, completeItems, completeConversions, completeCurrencies)) {
            if (list.mouseDragged(x, y, button)) return true;
        }
        if (popupLabels.drag(x, y, button) || baseLabels.drag(x, y, button)) return true;
        if (net.lorvifen.gameeditor.client.EditorDropdownLayer.drag(this, mouseY)) {
            return true;
        }
        if (button == 0 && !scrollbarDragTarget.isBlank()) {
            updateScrollbarDrag(toEditorMouse(mouseY));
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {

        boolean used = GuiComponentLabelViewport.released(this, button) | popupLabels.release(button) | baseLabels.release(button);
        for (EditorLabelList list : List.of(completeFilters, completeItems, completeConversions, completeCurrencies)) {
            used |= list.mouseReleased(button);
        }
        if (used) return true;
        if (net.lorvifen.gameeditor.client.EditorDropdownLayer.release(this)) {
            return true;
        }
        if (button == 0 && !scrollbarDragTarget.isBlank()) {
            scrollbarDragTarget = "";
            scrollbarDragGrabOffsetY = 0;
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double delta) {
        if (GuiComponentLabelViewport.wheel(this, mouseX, mouseY, delta)) {
            return true;
        }
        double x = toEditorMouse(mouseX), y = toEditorMouse(mouseY);
        EditorLabelList list = activeCompleteList();
        if (list != null) {
            if ((!filterFlyoutTarget.isBlank() || popupLabels.allows(activeCompleteKey(), x, y)) && list.wheel(x, y, delta)) {
                return true;
            }
            popupLabels.wheel(x, y, delta);
            return true;
        }
        return (currencyLoadOpen || currencySaveAsOpen || deleteConfirmOpen) ? true : baseLabels.wheel(x, y, delta);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!net.lorvifen.gameeditor.client.EditorDropdownLayer.isOpen(this)
                && handleListClipboard(keyCode, modifiers)) return true;
        if (net.lorvifen.gameeditor.client.EditorDropdownLayer.key(this, keyCode)) {
            return true;
        }
        if (!filterFlyoutTarget.isBlank()) {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                closeFilterFlyout();
            }
            return true;
        }
        if (net.lorvifen.gameeditor.client.EditorShortcutController.undo(this, keyCode, modifiers, this::undoEditorChange)) {
            return true;
        }
        if (net.lorvifen.gameeditor.client.EditorShortcutController.redo(this, keyCode, modifiers, this::redoEditorChange)) {
            return true;
        }
        if (net.lorvifen.gameeditor.client.EditorShortcutController.save(this, keyCode, modifiers, () -> {
            if (!currentCurrencySaveProtected()) {
                saveCurrency();
            }
        })) {
            return true;
        }

        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            if (itemPickerOpen) {
                closePickers();
                return true;
            }
            if (conversionEditorOpen || deleteConfirmOpen || currencySaveAsOpen || currencyLoadOpen) {
                closeOverlays();
                return true;
            }
            syncFields();
            if (returnScreen != null) {
                returnToHudMaker();
                return true;
            }
            EditorGuiScaleGuard.openUnscaledScreen(new EditorSelectScreen(entityId, document));
            return true;
        }
        if (net.lorvifen.gameeditor.client.EditorFocusTraversal.handleTab(this, boxes.values(), keyCode, modifiers)) {
            return true;
        }

        GuiEventListener focused = focusedWidget();
        boolean handled = focused != null && invokeKeyPressed(focused, keyCode, scanCode, modifiers);
        if (handled && itemPickerOpen) {
            syncItemSearch();
            itemPickerScroll = 0;
            completeItems.reset();
        }
        if (handled && currencyLoadOpen) {
            syncCurrencyLoadSearch();
            currencyScroll = 0;
            completeCurrencies.reset();
            selectedIndex = 0;
        }
        if (handled && conversionEditorOpen && isFocusedWidget(boxes.get("conversionSearch"))) {
            syncConversionEditorInputs();
            conversionScroll = 0;
            completeConversions.reset();
            conversionIndex = 0;
        }
        return handled;
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (net.lorvifen.gameeditor.client.EditorDropdownLayer.character(this)) {
            return true;
        }
        return handleCharTyped(codePoint, modifiers);
    }

    private boolean handleCharTyped(char codePoint, int modifiers) {
        if (!filterFlyoutTarget.isBlank()) {
            return true;
        }
        GuiEventListener focused = focusedWidget();
        boolean handled = focused != null && invokeCharTyped(focused, codePoint, modifiers);
        if (handled && itemPickerOpen) {
            syncItemSearch();
            itemPickerScroll = 0;
            completeItems.reset();
        }
        if (handled && currencyLoadOpen) {
            syncCurrencyLoadSearch();
            currencyScroll = 0;
            completeCurrencies.reset();
            selectedIndex = 0;
        }
        if (handled && conversionEditorOpen && isFocusedWidget(boxes.get("conversionSearch"))) {
            syncConversionEditorInputs();
            conversionScroll = 0;
            completeConversions.reset();
            conversionIndex = 0;
        }
        return handled;
    }

    private void renderScaled(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        GuiComponentLabelViewport.beginFrame(this);
        double scale = renderScale();
        int editorMouseX = (int) Math.round(toEditorMouse(mouseX));
        int editorMouseY = (int) Math.round(toEditorMouse(mouseY));
        if (Math.abs(scale - 1.0D) < 0.01D) {
            renderScreen(graphics, net.lorvifen.gameeditor.client.EditorDropdownLayer.isOpen(this) ? -1000 : editorMouseX, net.lorvifen.gameeditor.client.EditorDropdownLayer.isOpen(this) ? -1000 : editorMouseY, partialTick);
            net.lorvifen.gameeditor.client.EditorDropdownLayer.render(this, graphics, editorMouseX, editorMouseY);
            return;
        }

        graphics.pose().pushMatrix();
        graphics.pose().scale((float) scale, (float) scale);
        renderScreen(graphics, net.lorvifen.gameeditor.client.EditorDropdownLayer.isOpen(this) ? -1000 : editorMouseX, net.lorvifen.gameeditor.client.EditorDropdownLayer.isOpen(this) ? -1000 : editorMouseY, partialTick);
        net.lorvifen.gameeditor.client.EditorDropdownLayer.render(this, graphics, editorMouseX, editorMouseY);
        graphics.pose().popMatrix();
    }

    private void renderScreen(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        baseLabels.beginFrame();
        popupLabels.beginFrame();
        activeLabels = baseLabels;
        completeCaptionSequence = 0;
        completeMouseX = mouseX; completeMouseY = mouseY;
        int screenWidth = editorWidth();
        int screenHeight = editorHeight();
        CurrencyLayout layout = currencyLayout();
        int top = layout.top();
        int panelBottom = layout.panelBottom();
        int leftX = layout.leftX();
        int leftW = layout.leftW();
        int mainX = layout.mainX();
        int mainW = layout.mainW();
        int rightX = layout.rightX();
        int rightW = layout.rightW();
        int fieldX = layout.fieldX();
        int fieldW = layout.fieldW();

        graphics.fill(0, 0, screenWidth, screenHeight, 0xEE111820);
        net.lorvifen.gameeditor.client.DrmUiSkinRenderer.drawClientMainPanel(graphics, 12, 50, screenWidth - 24, screenHeight - 62, 0xB51F2228, 0xFF3A3F4A);
        EditorTopbarLayout.drawDivider(graphics, screenWidth);
        currencyCaption(graphics, LorvifenGameEditorText.translate("lorvifen.editor.ui.currency_definition_json_a80497"), 36, 90, completeCaptionWidth(36), net.lorvifen.gameeditor.client.DrmUiTextColors.secondary(), net.lorvifen.gameeditor.client.DrmUiTextColors.shadowEnabled());

        drawPanel(graphics, leftX, top, leftW, panelBottom - top);
        drawPanel(graphics, mainX, top, mainW, panelBottom - top);
        drawPanel(graphics, rightX, top, rightW, panelBottom - top);
        net.lorvifen.gameeditor.client.DrmUiSkinRenderer.drawClientVerticalDivider(graphics, mainX - 4, top, panelBottom - top, 0xFF556172);
        net.lorvifen.gameeditor.client.DrmUiSkinRenderer.drawClientVerticalDivider(graphics, rightX - 4, top, panelBottom - top, 0xFF556172);

        for (EditorFormStyle.Caption caption : formCaptions) {
            baseLabels.text("form:" + completeCaptionSequence++, font, caption.text(), caption.x(), caption.y(), caption.width(), caption.section() ? 0xFF8DB7FF : net.lorvifen.gameeditor.client.DrmUiTextColors.secondary(), false, false);
        }
        int infoY = top + 142;
        for (String line : EditorFormStyle.wrap(font, loadedCurrencyPath.isBlank() ? formText("unsaved") : loadedCurrencyPath, leftW - 24)) {
            currencyCaption(graphics, line, leftX + 12, infoY, completeCaptionWidth(leftX + 12), net.lorvifen.gameeditor.client.DrmUiTextColors.secondary(), false);
            infoY += 11;
        }
        infoY += 16;
        currencyCaption(graphics, "ID", leftX + 12, infoY, completeCaptionWidth(leftX + 12), 0xFF8DB7FF, false);
        for (String line : EditorFormStyle.wrap(font, draftId, leftW - 24)) {
            infoY += 11;
            currencyCaption(graphics, line, leftX + 12, infoY, completeCaptionWidth(leftX + 12), net.lorvifen.gameeditor.client.DrmUiTextColors.secondary(), false);
        }

        currencyCaption(graphics, LorvifenGameEditorText.translate("lorvifen.editor.ui.item_icon_da0c87"), rightX + 12, top + 18, completeCaptionWidth(rightX + 12), 0xFF8DB7FF, false);
        activeLabels.content("icon", rightX + 12, top + 72, 72, 72, r -> drawIconPreview(graphics, r.x(), r.y()));
        int iconY = top + 154;
        for (String line : EditorFormStyle.wrap(font, itemIcon, rightW - 24)) {
            currencyCaption(graphics, line, rightX + 12, iconY, completeCaptionWidth(rightX + 12), net.lorvifen.gameeditor.client.DrmUiTextColors.secondary(), false);
            iconY += 11;
        }
        currencyCaption(graphics, "HUD", rightX + 12, Math.max(top + 202, iconY + 20), completeCaptionWidth(rightX + 12), 0xFF8DB7FF, false);
        int noteY = Math.max(top + 224, iconY + 42);
        for (String line : EditorFormStyle.wrap(font, formText("currency.hud_help"), rightW - 24)) {
            currencyCaption(graphics, line, rightX + 12, noteY, completeCaptionWidth(rightX + 12), net.lorvifen.gameeditor.client.DrmUiTextColors.secondary(), false);
            noteY += 11;
        }

        boolean overlayOpen = itemPickerOpen || conversionEditorOpen || deleteConfirmOpen || currencySaveAsOpen || currencyLoadOpen;
        if (!status.isBlank()) {
            currencyCaption(graphics, status, 36, screenHeight - 18, completeCaptionWidth(36), 0xFFA7FF70, false);
        }
        baseLabels.draw(graphics, font);

        if (overlayOpen) {
            renderObscuredControls(graphics, mouseX, mouseY, partialTick);
            activeLabels = popupLabels;
            EditorFlyoutUi.begin(graphics, screenWidth, screenHeight);
            try {
                if (itemPickerOpen) {
                    drawItemPicker(graphics);
                }
                if (conversionEditorOpen && !itemPickerOpen) {
                    drawConversionEditor(graphics);
                }
                if (deleteConfirmOpen) {
                    drawDeleteConfirm(graphics);
                }
                if (currencySaveAsOpen) {
                    drawCurrencySaveAs(graphics);
                }
                if (currencyLoadOpen) {
                    drawCurrencyLoad(graphics);
                }
                popupLabels.draw(graphics, font);
                drawFieldBackdrops(graphics);
                renderCompleteCurrencyWidgets(graphics, mouseX, mouseY, partialTick);
                drawStyledButtons(graphics, mouseX, mouseY);
                if (!filterFlyoutTarget.isBlank()) {
                    drawFilterFlyoutLayer(graphics);
                }
            } finally {
                EditorFlyoutUi.end(graphics);
            }
            return;
        }

        drawFieldBackdrops(graphics);
        renderCompleteCurrencyWidgets(graphics, mouseX, mouseY, partialTick);
        drawStyledButtons(graphics, mouseX, mouseY);
    }

    private void drawFilterFlyoutLayer(GuiGraphicsExtractor graphics) {
        graphics.nextStratum();
        graphics.pose().pushMatrix();
        graphics.pose().translate(0.0F, 0.0F);
        try {
            drawFilterFlyout(graphics);
            graphics.nextStratum();
        } finally {
            graphics.pose().popMatrix();
        }
    }

    private void drawCurrencyRows(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        activeLabels.content("currency-list", x, y, width, height, r -> {
        List<CurrencyEntry> entries = filteredCurrencyEntries();
        String defaultCurrencyId = net.lorvifen.gameeditor.EditorDefaultSettings.defaultCurrencyId(editorDefaults);
        completeCurrencies.padding(0, 0);
        completeCurrencies.entries(entries.stream().map(v -> {
            List<Component> lines = new ArrayList<>();
            lines.add(LorvifenGameEditorText.literal(currencyDisplayName(v.root, v.id)));
            lines.add(LorvifenGameEditorText.literal(v.id));
            lines.add(LorvifenGameEditorText.literal(v.fileName));
            if (v.id.equals(defaultCurrencyId)) lines.add(LorvifenGameEditorText.literal(formText("currency.shared")));
            return lines;
        }).toList());
        completeCurrencies.bounds(font, r.x(), r.y(), r.width(), r.height());
        completeCurrencies.draw(graphics, font, selectedIndex, completeMouseX, completeMouseY);
        completeHitRows(currencyRows, completeCurrencies, r);
        });
    }

    private void drawIconPreview(GuiGraphicsExtractor graphics, int x, int y) {
        if (!net.lorvifen.gameeditor.client.DrmUiSkinRenderer.drawClientScaledItemSlot(graphics, x, y, 72, 72)) {
            graphics.fill(x, y, x + 72, y + 72, 0xFF121923);
            graphics.outline(x, y, 72, 72, 0xFF3A3F4A);
        }
        ItemStack stack = stackFromItemId(itemIcon, itemNbt);
        if (!stack.isEmpty()) {
            net.lorvifen.gameeditor.client.ItemRenderUtil.renderScaled(graphics, stack, x + 4, y + 4, 64);
        }
    }

    private void addItemPickerWidgets() {
        int x = pickerX();
        int y = pickerY();
        int w = pickerW();
        addBox("itemSearch", x + 92, y + 50, w - 184, itemSearch, 96);
        if (itemPickerForConversion) {
            addButton(x + 18, y + 80, 200, itemPickerModFilterLabel(), button -> {
                syncItemSearch();
                openFilterFlyout("picker_mod");
            });
            addButton(x + 226, y + 80, 220, itemPickerCategoryFilterLabel(), button -> {
                syncItemSearch();
                openFilterFlyout("picker_category");
            });
            addButton(x + 454, y + 80, 128, conversionText("select_visible", "Select Visible"), button -> selectVisiblePickerItems());
            if (selectedPickerItemKeys.isEmpty()) {
                addDisabledButton(x + 590, y + 80, 152, conversionText("clear_selection", "Clear Selection"));
                addDisabledButton(x + w - 190, y + 16, 116, conversionText("add_selected", "Add Selected"));
            } else {
                addButton(x + 590, y + 80, 152, conversionText("clear_selection", "Clear Selection"), button -> clearPickerItemSelection());
                addButton(x + w - 190, y + 16, 116, conversionText("add_selected", "Add Selected") + " (" + selectedPickerItemKeys.size() + ")", button -> {
                    syncItemSearch();
                    applySelectedItem();
                    closePickers();
                });
            }
        } else {
            addButton(x + w - 138, y + 16, 62, LorvifenGameEditorText.translate("lorvifen.config.apply"), button -> {
                syncItemSearch();
                applySelectedItem();
                closePickers();
            });
        }
        addButton(x + w - 68, y + 16, 52, LorvifenGameEditorText.translate("lorvifen.hud_maker.button.close"), button -> closePickers());
    }

    private void addConversionEditorWidgets() {
        int x = pickerX();
        int y = pickerY();
        int w = pickerW();
        int h = pickerH();
        pruneConversionSelection();
        EditBox search = addBox("conversionSearch", x + 92, y + 50, w - 184, conversionSearch, 96);
        search.setHint(LorvifenGameEditorText.literal(LorvifenGameEditorText.translateOrFallback("lorvifen.editor.select.search", "Search")));
        addChoice(x + 18, y + 80, 200, conversionModFilterLabel(), button -> {
            syncConversionEditorInputs();
            openFilterFlyout("conversion_mod");
        });
        addChoice(x + 226, y + 80, 220, conversionCategoryFilterLabel(), button -> {
            syncConversionEditorInputs();
            openFilterFlyout("conversion_category");
        });
        addButton(x + 18, y + 112, 128, conversionText("select_visible", "Select Visible"), button -> selectVisibleConversions());
        if (selectedConversionKeys.isEmpty()) {
            addDisabledButton(x + 154, y + 112, 128, conversionText("clear_selection", "Clear Selection"));
        } else {
            addButton(x + 154, y + 112, 128, conversionText("clear_selection", "Clear Selection"), button -> clearConversionSelection());
        }
        addBox("conversionPrice", x + w - 292, y + 112, 96, conversionPriceInput, 19);
        if (selectedConversionKeys.isEmpty()) {
            addDisabledButton(x + w - 188, y + 112, 170, conversionText("apply_price", "Apply Selected"));
            addDisabledButton(x + 18, y + h - 34, 120, conversionText("remove_selected", "Remove Selected"));
        } else {
            addButton(x + w - 188, y + 112, 170, conversionText("apply_price", "Apply Selected"), button -> applyConversionPrice());
            addButton(x + 18, y + h - 34, 120, conversionText("remove_selected", "Remove Selected"), button -> removeSelectedConversion());
        }
        addButton(x + w - 218, y + h - 34, 100, conversionText("add_item", "Add Item"), button -> openConversionItemPicker());
        addButton(x + w - 110, y + h - 34, 92, conversionText("close", "Close"), button -> {
            conversionEditorOpen = false;
            init();
        });
    }

    private void addDeleteConfirmWidgets() {
        int w = Math.min(420, editorWidth() - 120);
        int h = 128;
        int x = (editorWidth() - w) / 2;
        int y = (editorHeight() - h) / 2;
        addButton(x + w - 206, y + h - 34, 92, LorvifenGameEditorText.translate("lorvifen_rpg_maker.editor.dialogue.delete_current"), button -> {
            deleteConfirmOpen = false;
            deleteCurrencyConfirmed(deleteConfirmId);
        });
        addButton(x + w - 106, y + h - 34, 88, LorvifenGameEditorText.translate("lorvifen.editor.select.cancel"), button -> {
            deleteConfirmOpen = false;
            deleteConfirmId = "";
            init();
        });
    }

    private void addCurrencySaveAsWidgets() {
        EditorFlyoutUi.SaveAsLayout layout = EditorFlyoutUi.jsonSaveAsLayout(editorWidth(), editorHeight());
        addBox("currencySaveAsName", layout.nameX(), layout.nameY(), layout.nameWidth(), firstNonBlank(currencySaveAsName, draftId, NEW_CURRENCY_ID), 96);
        addButton(layout.primaryX(), layout.footerY(), layout.primaryWidth(), LorvifenGameEditorText.translate("lorvifen.hud_maker.button.save_as"), button -> {
            currencySaveAsName = rawFieldOr("currencySaveAsName", currencySaveAsName);
            saveCurrencyAs(currencySaveAsName);
        });
        addButton(layout.cancelX(), layout.footerY(), layout.cancelWidth(), LorvifenGameEditorText.translate("lorvifen.editor.select.cancel"), button -> {
            currencySaveAsOpen = false;
            init();
        });
    }

    private void addCurrencyLoadWidgets() {
        EditorFlyoutUi.LoadLayout layout = EditorJsonViewer.layout(editorWidth(), editorHeight());
        EditBox search = addBox("currencyLoadSearch", layout.searchX(), layout.searchY(), layout.searchWidth(), currencyLoadSearch, 96);
        search.setHint(LorvifenGameEditorText.literal(LorvifenGameEditorText.translateOrFallback("lorvifen.editor.select.search", "Search")));
        List<CurrencyEntry> entries = filteredCurrencyEntries();
        if (entries.isEmpty()) {
            addDisabledButton(layout.primaryX(), layout.footerY(), layout.primaryWidth(), "Load");
        } else {
            addButton(layout.primaryX(), layout.footerY(), layout.primaryWidth(), LorvifenGameEditorText.translate("lorvifen.hud_maker.button.load"), button -> loadSelectedCurrency());
        }
        addButton(layout.cancelX(), layout.footerY(), layout.cancelWidth(), LorvifenGameEditorText.translate("lorvifen.editor.select.cancel"), button -> {
            currencyLoadOpen = false;
            init();
        });
    }

    private void drawItemPicker(GuiGraphicsExtractor graphics) {
        int w = Math.min(760, editorWidth() - 120);
        int h = Math.min(440, editorHeight() - 110);
        int x = (editorWidth() - w) / 2;
        int y = (editorHeight() - h) / 2;
        drawModal(graphics, x, y, w, h);
        currencyCaption(graphics, itemPickerForConversion ? conversionText("picker_title", "Add Pickup Item") : "Item Icon Picker", x + 18, y + 18, completeCaptionWidth(x + 18), 0xA7FF70, false);
        currencyCaption(graphics, conversionText("search", "Search"), x + 18, y + 55, completeCaptionWidth(x + 18), net.lorvifen.gameeditor.client.DrmUiTextColors.primary(), net.lorvifen.gameeditor.client.DrmUiTextColors.shadowEnabled());
        if (itemPickerForConversion) {
            currencyCaption(graphics, conversionText("selected_count", "Selected") + ": " + selectedPickerItemKeys.size(), x + w - 330, y + 22, Math.max(12, 84), net.lorvifen.gameeditor.client.DrmUiTextColors.secondary(), net.lorvifen.gameeditor.client.DrmUiTextColors.shadowEnabled());
        }
        drawPickerRows(graphics, filteredItemEntries(), itemPickerRows, x + 18, y + 108, w - 36, h - 132, itemPickerScroll, itemPickerIndex, true);
    }

    private void drawConversionEditor(GuiGraphicsExtractor graphics) {
        int x = pickerX();
        int y = pickerY();
        int w = pickerW();
        int h = pickerH();
        drawModal(graphics, x, y, w, h);
        currencyCaption(graphics, conversionText("title", "Pickup Conversion Items"), x + 18, y + 18, completeCaptionWidth(x + 18), 0xFFA7FF70, false);
        currencyCaption(graphics, conversionText("search", "Search"), x + 18, y + 55, completeCaptionWidth(x + 18), net.lorvifen.gameeditor.client.DrmUiTextColors.primary(), net.lorvifen.gameeditor.client.DrmUiTextColors.shadowEnabled());
        currencyCaption(graphics, conversionText("selected_count", "Selected") + ": " + selectedConversionKeys.size(), x + 290, y + 117, Math.max(12, 78), net.lorvifen.gameeditor.client.DrmUiTextColors.secondary(), net.lorvifen.gameeditor.client.DrmUiTextColors.shadowEnabled());
        currencyCaption(graphics, conversionText("price", "Value / Item"), x + w - 384, y + 117, completeCaptionWidth(x + w - 384), net.lorvifen.gameeditor.client.DrmUiTextColors.primary(), net.lorvifen.gameeditor.client.DrmUiTextColors.shadowEnabled());
        net.lorvifen.gameeditor.client.DrmUiSkinRenderer.drawClientDivider(graphics, x + 18, y + 141, w - 36, 0xFF556172);
        drawConversionRows(graphics, x + 18, y + 144, w - 36, h - 188);
    }

    private void drawConversionRows(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        activeLabels.content("conversion-list", x, y, width, height, r -> {
        List<ConversionDraft> entries = filteredConversionItems();
        completeConversions.padding(50, 0);
        completeConversions.entries(entries.stream().map(draft -> {
            ItemStack draftStack = stackFromItemId(draft.itemId(), draft.nbt());
            return List.of(LorvifenGameEditorText.literal(displayName(draftStack, draft.itemId())), LorvifenGameEditorText.literal(draft.itemId() + (draft.nbt().isBlank() ? "" : " + NBT")), LorvifenGameEditorText.literal(conversionText("price", "Value / Item") + ": " + draft.unitValue()));
        }).toList());
        completeConversions.bounds(font, r.x(), r.y(), r.width(), r.height()); completeConversions.draw(graphics, font, -1, completeMouseX, completeMouseY); completeHitRows(conversionRows, completeConversions, r);
        net.lorvifen.gameeditor.client.GuiPoseScissor.push(graphics, r.x(), r.y(), r.width(), r.height());
        try {
            for (LabelFlowLayout.Cell row : completeConversions.visibleRows()) {
                ConversionDraft v = entries.get(row.index());
                drawConversionCheckbox(graphics, row.x() + 4, row.y() + 6, selectedConversionKeys.contains(v.key()));
                ItemStack stack = stackFromItemId(v.itemId(), v.nbt());
                if (!stack.isEmpty()) {
                    net.lorvifen.gameeditor.client.ItemRenderUtil.renderWithCount(graphics, font, stack, row.x() + 24, row.y() + 6);
                }
            }
        } finally { graphics.nextStratum(); graphics.disableScissor(); }
        });
    }

    private void drawDeleteConfirm(GuiGraphicsExtractor graphics) {
        int w = Math.min(420, editorWidth() - 120);
        int h = 128;
        int x = (editorWidth() - w) / 2;
        int y = (editorHeight() - h) / 2;
        drawModal(graphics, x, y, w, h);
        currencyCaption(graphics, LorvifenGameEditorText.translate("lorvifen.editor.ui.delete_json_dfc79c"), x + 18, y + 18, completeCaptionWidth(x + 18), -20368, false);
        currencyCaption(graphics, deleteConfirmId, x + 18, y + 48, Math.max(12, Math.max(12, (w - 36) / 6) * 6), net.lorvifen.gameeditor.client.DrmUiTextColors.primary(), net.lorvifen.gameeditor.client.DrmUiTextColors.shadowEnabled());
        currencyCaption(graphics, LorvifenGameEditorText.translate("lorvifen.editor.ui.this_will_permanently_delete_the_loaded_currency_json_9d7d09"), x + 18, y + 66, completeCaptionWidth(x + 18), net.lorvifen.gameeditor.client.DrmUiTextColors.secondary(), net.lorvifen.gameeditor.client.DrmUiTextColors.shadowEnabled());
    }

    private void drawCurrencySaveAs(GuiGraphicsExtractor graphics) {
        EditorFlyoutUi.SaveAsLayout layout = EditorFlyoutUi.jsonSaveAsLayout(editorWidth(), editorHeight());
        drawModal(graphics, layout.x(), layout.y(), layout.width(), layout.height());
        currencyCaption(graphics, LorvifenGameEditorText.translate("lorvifen.editor.ui.save_currency_as_52d1ad"), layout.titleX(), layout.titleY(), completeCaptionWidth(layout.titleX()), 0xFFA7FF70, false);
        currencyCaption(graphics, LorvifenGameEditorText.translate("screen.lorvifen.quest_editor.currency_id"), layout.nameLabelX(), layout.nameLabelY(), completeCaptionWidth(layout.nameLabelX()), net.lorvifen.gameeditor.client.DrmUiTextColors.primary(), net.lorvifen.gameeditor.client.DrmUiTextColors.shadowEnabled());
        currencyCaption(graphics, LorvifenGameEditorText.translate("lorvifen.faction_editor.file.path"), layout.pathLabelX(), layout.pathLabelY(), completeCaptionWidth(layout.pathLabelX()), net.lorvifen.gameeditor.client.DrmUiTextColors.primary(), net.lorvifen.gameeditor.client.DrmUiTextColors.shadowEnabled());
        String path = "Path: currency/definitions/" + sanitizeId(firstNonBlank(currencySaveAsName, draftId, NEW_CURRENCY_ID)) + ".json";
        currencyCaption(graphics, path, layout.pathX(), layout.pathY(), Math.max(12, Math.max(12, layout.pathWidth() / 6) * 6), net.lorvifen.gameeditor.client.DrmUiTextColors.secondary(), net.lorvifen.gameeditor.client.DrmUiTextColors.shadowEnabled());
    }

    private void drawCurrencyLoad(GuiGraphicsExtractor graphics) {
        EditorFlyoutUi.LoadLayout layout = EditorJsonViewer.layout(editorWidth(), editorHeight());
        EditorJsonViewer.drawShell(graphics, layout);
        currencyCaption(graphics, LorvifenGameEditorText.translate("lorvifen.editor.ui.load_currency_json_9d0c32"), layout.titleX(), layout.titleY(), completeCaptionWidth(layout.titleX()), 0xA7FF70, false);
        currencyCaption(graphics, LorvifenGameEditorText.translate("lorvifen.editor.ui.one_json_file_contains_one_currency_f2f2f2"), layout.extensionX(), layout.extensionY() + 5, completeCaptionWidth(layout.extensionX()), net.lorvifen.gameeditor.client.DrmUiTextColors.secondary(), net.lorvifen.gameeditor.client.DrmUiTextColors.shadowEnabled());
        drawCurrencyRows(graphics, layout.listX(), layout.listY(), layout.listWidth(), layout.listHeight());
    }

    private void drawPickerRows(GuiGraphicsExtractor graphics, List<String> entries, List<HitRow> rows, int x, int y, int w, int h, int scroll, int selected, boolean showId) {
        activeLabels.content("item-list", x, y, w, h, r -> {
        completeItems.padding(itemPickerForConversion ? 50 : 28, 0);
        completeItems.entries(entries.stream().map(entry -> { String id = itemEntryId(entry); ItemStack e = itemEntryStacks.getOrDefault(entry, stackFromItemId(id, itemEntryNbt(entry), 1)); return List.of(LorvifenGameEditorText.literal(itemEntryNames.getOrDefault(entry, displayName(e, id))), LorvifenGameEditorText.literal(id)); }).toList());
        completeItems.bounds(font, r.x(), r.y(), r.width(), r.height()); completeItems.draw(graphics, font, itemPickerForConversion ? -1 : selected, completeMouseX, completeMouseY); completeHitRows(rows, completeItems, r);
        net.lorvifen.gameeditor.client.GuiPoseScissor.push(graphics, r.x(), r.y(), r.width(), r.height());
        try {
            for (LabelFlowLayout.Cell row : completeItems.visibleRows()) {
                String entry = entries.get(row.index());
                String id = itemEntryId(entry);
                ItemStack e = itemEntryStacks.getOrDefault(entry, stackFromItemId(id, itemEntryNbt(entry), Math.max(1, itemEntryCounts.getOrDefault(entry, 1))));
                if (itemPickerForConversion) drawConversionCheckbox(graphics, row.x() + 4, row.y() + 6, selectedPickerItemKeys.contains(entry));
                if (!e.isEmpty()) net.lorvifen.gameeditor.client.ItemRenderUtil.renderWithCount(graphics, font, e, row.x() + (itemPickerForConversion ? 24 : 4), row.y() + 6);
            }
        } finally { graphics.nextStratum(); graphics.disableScissor(); }
        });
    }

    private boolean handlePickerClick(double mouseX, double mouseY, int button) {
        if (button != 0) {
            return true;
        }
        for (GuiEventListener listener : children()) {
            if (popupLabels.allows(listener, mouseX, mouseY) && invokeMouseClicked(listener, mouseX, mouseY, button)) {
                invokeFocus(listener);
                return true;
            }
        }
        if (invokeStyledButtonAt(mouseX, mouseY, button)) {
            return true;
        }
        if (itemPickerOpen) {
            syncItemSearch();
            List<String> filtered = filteredItemEntries();
            for (HitRow row : itemPickerRows) {
                if (popupLabels.allows("item-list", mouseX, mouseY) && row.contains(mouseX, mouseY)) {
                    itemPickerIndex = row.index;
                    if (itemPickerForConversion && row.index >= 0 && row.index < filtered.size()) {
                        String key = filtered.get(row.index);
                        if (!selectedPickerItemKeys.add(key)) {
                            selectedPickerItemKeys.remove(key);
                        }
                    }
                    init();
                    return true;
                }
            }
        }
        if (!inside(mouseX, mouseY, pickerX(), pickerY(), pickerW(), pickerH())) {
            closePickers();
        }
        return true;
    }

    private boolean handleCurrencyLoadClick(double mouseX, double mouseY, int button) {
        if (button != 0) {
            return true;
        }
        if (beginScrollbarDrag(mouseX, mouseY)) {
            return true;
        }
        for (GuiEventListener listener : children()) {
            if (popupLabels.allows(listener, mouseX, mouseY) && invokeMouseClicked(listener, mouseX, mouseY, button)) {
                invokeFocus(listener);
                return true;
            }
        }
        if (invokeStyledButtonAt(mouseX, mouseY, button)) {
            return true;
        }
        syncCurrencyLoadSearch();
        for (HitRow row : currencyRows) {
            if (popupLabels.allows("currency-list", mouseX, mouseY) && row.contains(mouseX, mouseY)) {
                selectedIndex = row.index;
                init();
                return true;
            }
        }
        if (!inside(mouseX, mouseY, currencyLoadX(), currencyLoadY(), currencyLoadW(), currencyLoadH())) {
            currencyLoadOpen = false;
            init();
        }
        return true;
    }

    private boolean handleConversionEditorClick(double mouseX, double mouseY, int button) {
        if (button != 0) {
            return true;
        }
        for (GuiEventListener listener : children()) {
            if (popupLabels.allows(listener, mouseX, mouseY) && invokeMouseClicked(listener, mouseX, mouseY, button)) {
                invokeFocus(listener);
                return true;
            }
        }
        if (invokeStyledButtonAt(mouseX, mouseY, button)) {
            return true;
        }
        syncConversionEditorInputs();
        List<ConversionDraft> filtered = filteredConversionItems();
        for (HitRow row : conversionRows) {
            if (popupLabels.allows("conversion-list", mouseX, mouseY) && row.contains(mouseX, mouseY)) {
                conversionIndex = row.index;
                if (row.index >= 0 && row.index < filtered.size()) {
                    ConversionDraft entry = filtered.get(row.index);
                    boolean wasEmpty = selectedConversionKeys.isEmpty();
                    if (!selectedConversionKeys.add(entry.key())) {
                        selectedConversionKeys.remove(entry.key());
                    } else if (wasEmpty) {
                        conversionPriceInput = Long.toString(entry.unitValue());
                    }
                }
                init();
                return true;
            }
        }
        return true;
    }

    private void applySelectedItem() {
        List<String> entries = filteredItemEntries();
        if (itemPickerForConversion) {
            int added = addSelectedPickerItems();
            status = conversionText("added_status", "Pickup conversion item added.") + " (" + added + ")";
            return;
        }
        if (entries.isEmpty()) {
            return;
        }
        itemPickerIndex = clamp(itemPickerIndex, 0, entries.size() - 1);
        String selected = entries.get(itemPickerIndex);
        itemIcon = itemEntryId(selected);
        itemNbt = itemEntryNbt(selected);
        status = "Selected item icon: " + itemEntryNames.getOrDefault(selected, itemIcon);
    }

    private void closePickers() {
        itemPickerOpen = false;
        itemPickerForConversion = false;
        selectedPickerItemKeys.clear();
        closeFilterFlyoutState();
        init();
    }

    private void closeOverlays() {
        itemPickerOpen = false;
        itemPickerForConversion = false;
        selectedPickerItemKeys.clear();
        closeFilterFlyoutState();
        conversionEditorOpen = false;
        deleteConfirmOpen = false;
        currencySaveAsOpen = false;
        currencyLoadOpen = false;
        init();
    }

    private void openConversionEditor() {
        syncFields();
        conversionEditorOpen = true;
        conversionSearch = "";
        conversionModFilter = "all";
        conversionCategoryFilter = "all";
        selectedConversionKeys.clear();
        conversionPriceInput = conversionItems.isEmpty() ? "1" : Long.toString(conversionItems.get(0).unitValue());
        conversionScroll = 0;
        completeConversions.reset();
        conversionIndex = 0;
        init();
    }

    private void openConversionItemPicker() {
        syncConversionEditorInputs();
        itemPickerForConversion = true;
        itemPickerOpen = true;
        itemPickerScroll = 0;
        completeItems.reset();
        itemPickerIndex = 0;
        itemSearch = "";
        itemPickerModFilter = "all";
        itemPickerCategoryFilter = "all";
        selectedPickerItemKeys.clear();
        closeFilterFlyoutState();
        refreshItemEntries();
        init();
    }

    private int addSelectedPickerItems() {
        if (selectedPickerItemKeys.isEmpty()) {
            return 0;
        }
        Set<String> existing = new LinkedHashSet<>();
        for (ConversionDraft entry : conversionItems) {
            existing.add(entry.key());
        }
        int added = 0;
        for (String selected : selectedPickerItemKeys) {
            String itemId = itemEntryId(selected);
            String nbt = itemEntryNbt(selected);
            String key = itemEntryKey(itemId, nbt);
            if (itemFromId(itemId) == null) {
                continue;
            }
            if (existing.add(key)) {
                conversionItems.add(new ConversionDraft(itemId, nbt, 1L));
                added = added + 1;
            }
            selectedConversionKeys.add(key);
        }
        conversionItems.sort(Comparator.comparing(ConversionDraft::itemId).thenComparing(ConversionDraft::nbt));
        return added;
    }

    private void selectVisiblePickerItems() {
        syncItemSearch();
        selectedPickerItemKeys.addAll(filteredItemEntries());
        status = conversionText("picker_selected_status", "Selected visible registry items.") + " (" + selectedPickerItemKeys.size() + ")";
        init();
    }

    private void clearPickerItemSelection() {
        syncItemSearch();
        selectedPickerItemKeys.clear();
        status = conversionText("picker_selection_cleared_status", "Cleared registry item selection.");
        init();
    }

    private void applyConversionPrice() {
        syncConversionEditorInputs();
        pruneConversionSelection();
        if (selectedConversionKeys.isEmpty()) {
            return;
        }
        long price = physicalItemValueValue(conversionPriceInput);
        int updated = 0;
        for (int i = 0; i < conversionItems.size(); i++) {
            ConversionDraft entry = conversionItems.get(i);
            if (selectedConversionKeys.contains(entry.key())) {
                conversionItems.set(i, new ConversionDraft(entry.itemId(), entry.nbt(), price));
                updated = updated + 1;
            }
        }
        conversionPriceInput = Long.toString(price);
        status = conversionText("price_status_bulk", "Updated selected item prices.") + " (" + updated + ")";
        init();
    }

    private void removeSelectedConversion() {
        pruneConversionSelection();
        if (selectedConversionKeys.isEmpty()) {
            return;
        }
        int before = conversionItems.size();
        conversionItems.removeIf(entry -> selectedConversionKeys.contains(entry.key()));
        int removed = before - conversionItems.size();
        selectedConversionKeys.clear();
        conversionIndex = clamp(conversionIndex, 0, Math.max(0, filteredConversionItems().size() - 1));
        conversionScroll = clamp(conversionScroll, 0, Math.max(0, filteredConversionItems().size() - conversionVisibleRows()));
        status = conversionText("removed_status_bulk", "Removed selected pickup items.") + " (" + removed + ")";
        init();
    }

    private boolean handleListClipboard(int key, int modifiers) {
        if (!conversionEditorOpen || itemPickerOpen || !filterFlyoutTarget.isBlank()
                || !net.lorvifen.gameeditor.client.EditorListClipboard.shortcut(this, key, modifiers)) return false;
        if (key == GLFW.GLFW_KEY_C) {
            List<JsonElement> values = new ArrayList<>();
            for (ConversionDraft value : conversionItems) {
                if (selectedConversionKeys.contains(value.key())) values.add(GSON.toJsonTree(value));
            }
            if (values.isEmpty()) {
                List<ConversionDraft> filtered = filteredConversionItems();
                if (conversionIndex >= 0 && conversionIndex < filtered.size()) {
                    values.add(GSON.toJsonTree(filtered.get(conversionIndex)));
                }
            }
            net.lorvifen.gameeditor.client.EditorListClipboard.copy("currency.conversions", values);
        } else {
            for (JsonElement value : net.lorvifen.gameeditor.client.EditorListClipboard.read("currency.conversions")) {
                ConversionDraft row = GSON.fromJson(value, ConversionDraft.class);
                upsertConversionItem(row.itemId(), row.nbt(), row.unitValue());
            }
            init();
        }
        return true;
    }

    private void upsertConversionItem(String itemId, String nbt, long unitValue) {
        ConversionDraft next = new ConversionDraft(itemId, nbt, unitValue);
        conversionItems.removeIf(entry -> entry.key().equals(next.key()));
        conversionItems.add(next);
        conversionItems.sort(Comparator.comparing(ConversionDraft::itemId).thenComparing(ConversionDraft::nbt));
        selectedConversionKeys.add(next.key());
        conversionPriceInput = Long.toString(next.unitValue());
        List<ConversionDraft> filtered = filteredConversionItems();
        conversionIndex = Math.max(0, filtered.indexOf(next));
    }

    private List<ConversionDraft> filteredConversionItems() {
        String search = EditorJsonViewer.normalizeSearch(conversionSearch);
        List<ConversionDraft> out = new ArrayList<>();
        for (ConversionDraft entry : conversionItems) {
            if (!"all".equals(conversionModFilter)
                    && !conversionModFilter.equals(itemNamespace(entry.itemId()))) {
                continue;
            }
            if (!"all".equals(conversionCategoryFilter)
                    && !conversionCategoryFilter.equals(conversionCategory(entry))) {
                continue;
            }
            ItemStack stack = stackFromItemId(entry.itemId(), entry.nbt());
            String searchable = entry.itemId() + " " + entry.nbt() + " " + displayName(stack, entry.itemId());
            if (!search.isBlank() && !searchable.toLowerCase(Locale.ROOT).contains(search)) {
                continue;
            }
            out.add(entry);
        }
        return out;
    }

    private void syncConversionSearch() {
        conversionSearch = rawFieldOr("conversionSearch", conversionSearch).trim();
    }

    private void syncConversionEditorInputs() {
        syncConversionSearch();
        conversionPriceInput = rawFieldOr("conversionPrice", conversionPriceInput).trim();
    }

    private void drawConversionCheckbox(GuiGraphicsExtractor graphics, int x, int y, boolean checked) {
        if (net.lorvifen.gameeditor.client.DrmUiSkinRenderer.drawClientCheckbox(graphics, x, y, 14, 14, checked)) {
            return;
        }
        graphics.fill(x, y, x + 14, y + 14, checked ? 0xFF203A2A : 0xFF171C23);
        graphics.outline(x, y, 14, 14, checked ? 0xFFA7FF70 : 0xFF687180);
        if (checked) {
            EditorLabelUi.drawControl(graphics, font, LorvifenGameEditorText.literal("x"), x, y, 14, 14, 0, true, 0xFFA7FF70, false);
        }
    }

    private void selectVisibleConversions() {
        syncConversionEditorInputs();
        for (ConversionDraft entry : filteredConversionItems()) {
            selectedConversionKeys.add(entry.key());
        }
        status = conversionText("selected_status", "Selected visible pickup items.") + " (" + selectedConversionKeys.size() + ")";
        init();
    }

    private void clearConversionSelection() {
        syncConversionEditorInputs();
        selectedConversionKeys.clear();
        status = conversionText("selection_cleared_status", "Cleared pickup item selection.");
        init();
    }

    private void pruneConversionSelection() {
        Set<String> valid = new LinkedHashSet<>();
        for (ConversionDraft entry : conversionItems) {
            valid.add(entry.key());
        }
        selectedConversionKeys.retainAll(valid);
        List<String> mods = conversionModOptions();
        if (!mods.contains(conversionModFilter)) {
            conversionModFilter = "all";
        }
        if (!conversionCategoryOptions().contains(conversionCategoryFilter)) {
            conversionCategoryFilter = "all";
        }
    }

    private List<String> conversionModOptions() {
        Set<String> namespaces = new LinkedHashSet<>();
        for (ConversionDraft entry : conversionItems) {
            namespaces.add(itemNamespace(entry.itemId()));
        }
        List<String> sorted = new ArrayList<>(namespaces);
        sorted.removeIf(String::isBlank);
        sorted.sort(String.CASE_INSENSITIVE_ORDER);
        sorted.add(0, "all");
        return sorted;
    }

    private List<String> itemPickerModOptions() {
        refreshItemEntries();
        Set<String> namespaces = new LinkedHashSet<>();
        for (String entry : itemEntries) {
            namespaces.add(itemNamespace(itemEntryId(entry)));
        }
        List<String> sorted = new ArrayList<>(namespaces);
        sorted.removeIf(String::isBlank);
        sorted.sort(String.CASE_INSENSITIVE_ORDER);
        sorted.add(0, "all");
        return sorted;
    }

    private static List<String> conversionCategoryOptions() {
        return List.of("all", "building", "equipment", "tools", "combat", "food", "potions", "materials", "other");
    }

    private String conversionModFilterLabel() {
        return modFilterLabel(conversionModFilter);
    }

    private String conversionCategoryFilterLabel() {
        return categoryFilterLabel(conversionCategoryFilter);
    }

    private String itemPickerModFilterLabel() {
        return modFilterLabel(itemPickerModFilter);
    }

    private String itemPickerCategoryFilterLabel() {
        return categoryFilterLabel(itemPickerCategoryFilter);
    }

    private String modFilterLabel(String filter) {
        String value = "all".equals(filter) ? conversionText("filter_all", "All") : modDisplayName(filter);
        return conversionText("filter_mod", "Mod") + ": " + value;
    }

    private String categoryFilterLabel(String filter) {
        return conversionText("filter_category", "Category") + ": " + conversionCategoryText(filter);
    }

    private void openFilterFlyout(String target) {
        filterFlyoutTarget = target == null ? "" : target;
        filterFlyoutScroll = 0;
        List<net.lorvifen.gameeditor.client.EditorInlineDropdown.Option> options = filterFlyoutOptions().stream()
                .map(value -> new net.lorvifen.gameeditor.client.EditorInlineDropdown.Option(value, filterFlyoutOptionLabel(value))).toList();
        String current = currentFilterFlyoutValue();
        boolean category = filterFlyoutTarget.endsWith("_category");
        Button anchor = new EditorOwnerFormFlow.Control(pickerX() + (category ? 226 : 18), pickerY() + 80, category ? 220 : 200, 20, b -> {});
        String selectedTarget = filterFlyoutTarget;
        filterFlyoutTarget = "";
        net.lorvifen.gameeditor.client.EditorDropdownLayer.open(this, font, anchor, options, current, editorWidth(), editorHeight(), renderScale(), value -> {
            filterFlyoutTarget = selectedTarget;
            applyFilterFlyoutOption(value);
            closeFilterFlyoutState();
            init();
        });
    }

    private void closeFilterFlyout() {
        closeFilterFlyoutState();
        init();
    }

    private void closeFilterFlyoutState() {
        filterFlyoutTarget = "";
        filterFlyoutScroll = 0;
        filterFlyoutRows.clear();
        if (SCROLLBAR_FILTER_FLYOUT.equals(scrollbarDragTarget)) {
            scrollbarDragTarget = "";
            scrollbarDragGrabOffsetY = 0;
        }
    }

    private boolean handleFilterFlyoutClick(double mouseX, double mouseY, int button) {
        if (button != 0) {
            return true;
        }
        String sourceTarget = filterButtonTargetAt(mouseX, mouseY);
        if (!sourceTarget.isBlank()) {
            if (sourceTarget.equals(filterFlyoutTarget)) {
                closeFilterFlyout();
            } else {
                openFilterFlyout(sourceTarget);
            }
            return true;
        }
        if (beginFilterFlyoutScrollbarDrag(mouseX, mouseY)) {
            return true;
        }
        List<String> options = filterFlyoutOptions();
        for (HitRow row : filterFlyoutRows) {
            if (row.contains(mouseX, mouseY) && row.index >= 0 && row.index < options.size()) {
                applyFilterFlyoutOption(options.get(row.index));
                closeFilterFlyout();
                return true;
            }
        }
        FilterFlyoutLayout layout = filterFlyoutLayout(options.size());
        if (!inside(mouseX, mouseY, layout.x(), layout.y(), layout.width(), layout.height())) {
            closeFilterFlyout();
        }
        return true;
    }

    private String filterButtonTargetAt(double mouseX, double mouseY) {
        int x = pickerX();
        int y = pickerY() + 80;
        String prefix;
        if (itemPickerOpen && itemPickerForConversion) {
            prefix = "picker_";
        } else if (conversionEditorOpen) {
            prefix = "conversion_";
        } else {
            return "";
        }
        if (inside(mouseX, mouseY, x + 18, y, 200, 20)) {
            return prefix + "mod";
        }
        if (inside(mouseX, mouseY, x + 226, y, 220, 20)) {
            return prefix + "category";
        }
        return "";
    }

    private void applyFilterFlyoutOption(String option) {
        String clean = option == null || option.isBlank() ? "all" : option;
        switch (filterFlyoutTarget) {
            case "conversion_mod" -> conversionModFilter = clean;
            case "conversion_category" -> conversionCategoryFilter = clean;
            case "picker_mod" -> itemPickerModFilter = clean;
            case "picker_category" -> itemPickerCategoryFilter = clean;
            default -> {
                return;
            }
        }
        if (filterFlyoutTarget.startsWith("conversion_")) {
            conversionScroll = 0;
            completeConversions.reset();
            conversionIndex = 0;
        } else {
            itemPickerScroll = 0;
            completeItems.reset();
            itemPickerIndex = 0;
        }
    }

    private List<String> filterFlyoutOptions() {
        return switch (filterFlyoutTarget) {
            case "conversion_mod" -> conversionModOptions();
            case "picker_mod" -> itemPickerModOptions();
            case "conversion_category", "picker_category" -> conversionCategoryOptions();
            default -> List.of();
        };
    }

    private String currentFilterFlyoutValue() {
        return switch (filterFlyoutTarget) {
            case "conversion_mod" -> conversionModFilter;
            case "picker_mod" -> itemPickerModFilter;
            case "conversion_category" -> conversionCategoryFilter;
            case "picker_category" -> itemPickerCategoryFilter;
            default -> "all";
        };
    }

    private String filterFlyoutOptionLabel(String option) {
        if (filterFlyoutTarget.endsWith("_mod")) {
            return "all".equals(option) ? conversionText("filter_all", "All") : modDisplayName(option);
        }
        return conversionCategoryText(option);
    }

    private FilterFlyoutLayout filterFlyoutLayout(int optionCount) {
        int width = filterFlyoutTarget.endsWith("_category") ? 220 : 200;
        int x = pickerX() + (filterFlyoutTarget.endsWith("_category") ? 226 : 18);
        int y = pickerY() + 102;
        int headerHeight = 28;
        int rowHeight = 22;
        int desiredRows = Math.max(1, Math.min(9, optionCount));
        int maxHeight = Math.max(80, pickerY() + pickerH() - 48 - y);
        int height = Math.min(headerHeight + desiredRows * rowHeight + 8, maxHeight);
        int visibleRows = Math.max(1, (height - headerHeight - 8) / rowHeight);
        return new FilterFlyoutLayout(x, y, width, height, headerHeight, rowHeight, visibleRows);
    }

    private void drawFilterFlyout(GuiGraphicsExtractor graphics) {
        List<String> options = filterFlyoutOptions();
        FilterFlyoutLayout layout = filterFlyoutLayout(options.size());
        drawModal(graphics, layout.x(), layout.y(), layout.width(), layout.height());
        String title = filterFlyoutTarget.endsWith("_mod") ? conversionText("filter_select_mod", "Select Mod") : conversionText("filter_select_category", "Select Category");
        GuiComponentLabelViewport.draw(graphics, font, "currency.filter.title", title, layout.x() + 10, layout.y() + 6, layout.width() - 20, layout.headerHeight() - 8, 0xFFA7FF70, 1.0F, true, null);
        completeFilters.padding(22, 0);
        completeFilters.entries(options.stream().map(v -> List.of(LorvifenGameEditorText.literal(filterFlyoutOptionLabel(v)))).toList());
        int listY = layout.y() + layout.headerHeight();
        int listH = Math.max(20, layout.height() - layout.headerHeight() - 5);
        completeFilters.bounds(font, layout.x() + 4, listY, layout.width() - 8, listH);
        completeFilters.draw(graphics, font, options.indexOf(currentFilterFlyoutValue()), completeMouseX, completeMouseY);
        completeHitRows(filterFlyoutRows, completeFilters, new EditorOwnerFormFlow.Rect(layout.x() + 4, listY, layout.width() - 8, listH));
        net.lorvifen.gameeditor.client.GuiPoseScissor.push(graphics, layout.x() + 4, listY, layout.width() - 8, listH);
        try {
            for (LabelFlowLayout.Cell row : completeFilters.visibleRows()) {
                drawConversionCheckbox(graphics, row.x() + 3, row.y() + 6, options.get(row.index()).equals(currentFilterFlyoutValue()));
            }
        } finally { graphics.nextStratum(); graphics.disableScissor(); }
    }

    private String conversionCategoryText(String category) {
        String clean = category == null || category.isBlank() ? "all" : category;
        String fallback = switch (clean) {
            case "building" -> "Building";
            case "equipment" -> "Equipment";
            case "tools" -> "Tools";
            case "combat" -> "Combat";
            case "food" -> "Food";
            case "potions" -> "Potions";
            case "materials" -> "Materials";
            case "other" -> "Other";
            default -> "All";
        };
        return LorvifenGameEditorText.translateOrFallback("lorvifen_rpg_maker.currency_editor.conversion.category." + clean, fallback);
    }

    private static String modDisplayName(String namespace) {
        String clean = namespace == null ? "" : namespace.trim();
        if (clean.isBlank()) {
            return "?";
        }
        try {
            return LorvifenPlatform.modDisplayName(clean);
        } catch (RuntimeException | LinkageError ignored) {
            return clean;
        }
    }

    private static String itemNamespace(String itemId) {
        try {
            Identifier location = Identifier.tryParse(itemId == null ? "" : itemId.trim());
            return location == null ? "" : location.getNamespace();
        } catch (RuntimeException ignored) {
            return "";
        }
    }

    private String conversionCategory(ConversionDraft entry) {
        return conversionItemCategories.computeIfAbsent(entry.itemId(), ignored -> minecraftItemCategory(stackFromItemId(entry.itemId(), entry.nbt())));
    }

    private String itemPickerCategory(String entry) {
        String itemId = itemEntryId(entry);
        return conversionItemCategories.computeIfAbsent(itemId, ignored -> {
            ItemStack stack = itemEntryStacks.getOrDefault(entry, stackFromItemId(itemId, itemEntryNbt(entry)));
            return minecraftItemCategory(stack);
        });
    }

    private static String minecraftItemCategory(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return "other";
        }
        var item = stack.getItem();
        String itemType = item.getClass().getSimpleName().toLowerCase(Locale.ROOT);
        if (item instanceof net.minecraft.world.item.PotionItem || itemType.contains("potion")) {
            return "potions";
        }
        if (stack.has(net.minecraft.core.component.DataComponents.EQUIPPABLE)
                || itemType.contains("armor") || itemType.contains("elytra")) {
            return "equipment";
        }
        if (stack.has(net.minecraft.core.component.DataComponents.FOOD)) {
            return "food";
        }
        if (containsAny(itemType, "sword", "bow", "crossbow", "trident", "shield", "arrow")) {
            return "combat";
        }
        if (containsAny(itemType, "pickaxe", "axe", "shovel", "hoe", "shears", "fishingrod",
                "flintandsteel", "compass", "clock", "brush", "bucket")) {
            return "tools";
        }
        if (item instanceof net.minecraft.world.item.BlockItem) {
            return "building";
        }
        if (containsAny(itemType, "spawnegg", "commandblock", "debugstick")) {
            return "other";
        }
        return "materials";
    }

    private static boolean containsAny(String value, String... needles) {
        for (String needle : needles) {
            if (value.contains(needle)) {
                return true;
            }
        }
        return false;
    }

    private void returnToHudMaker() {
        if (returnScreen instanceof GuiMakerScreen hudMaker) {
            hudMaker.prepareCurrencyEditorReturn();
            EditorGuiScaleGuard.openEditorScreen(hudMaker);
            return;
        }
        EditorGuiScaleGuard.openEditorScreen(new GuiMakerScreen(entityId, document, "currency_hud"));
    }

    private void openCurrencyLoad() {
        syncFields();
        reloadCurrencies();
        currencyLoadOpen = true;
        currencyLoadSearch = "";
        currencyScroll = 0;
        completeCurrencies.reset();
        selectedIndex = 0;
        itemPickerOpen = false;
        deleteConfirmOpen = false;
        currencySaveAsOpen = false;
        status = currencies.isEmpty() ? "No currency JSON files." : "Choose a currency JSON to load.";
        init();
    }

    private void saveCurrency() {
        syncFields();
        String id = sanitizeId(draftId);
        if (id.isBlank()) {
            status = "Currency ID required.";
            return;
        }
        String fileName = loadedCurrencyPath.isBlank() ? currencyFileNameForId(id) : sanitizeCurrencyFileName(loadedCurrencyPath);
        if (fileName.isBlank()) {
            fileName = currencyFileNameForId(id);
        }
        if (loadedCurrencyPath.isBlank() && currencyFileExists(fileName)) {
            status = "Currency JSON already exists. Use Load or Save As.";
            return;
        }
        saveCurrencyTo(fileName, id, false);
    }

    private void saveCurrencyTo(String fileName, String id, boolean saveAs) {
        if (itemFromId(itemIcon) == null) {
            status = "Invalid item icon.";
            return;
        }
        for (ConversionDraft conversion : conversionItems) {
            if (itemFromId(conversion.itemId()) == null) {
                status = conversionText("invalid_item", "Invalid pickup conversion item: ") + conversion.itemId();
                return;
            }
            if (conversionItemExistsInOtherFile(conversion.itemId(), conversion.nbt(), fileName)) {
                status = conversionText("duplicate_item", "Pickup conversion item is already used by another currency: ") + conversion.itemId();
                return;
            }
        }
        fileName = sanitizeCurrencyFileName(fileName);
        if (fileName.isBlank()) {
            status = "Currency file name required.";
            return;
        }
        if (saveAs && currencyFileExists(fileName) && !sameCurrencyFile(fileName, loadedCurrencyPath)) {
            status = "Currency JSON already exists: " + fileName;
            return;
        }
        if (currencyIdExistsInOtherFile(id, fileName)) {
            status = "Currency ID already exists in another JSON: " + id;
            return;
        }
        String cleanPhysicalItemId = sanitizeId(physicalItemId);
        if (physicalItemEnabled && cleanPhysicalItemId.isBlank()) {
            status = physicalText("invalid_id", "Physical item unique ID is invalid.");
            return;
        }
        if (physicalItemEnabled && physicalItemIdExistsInOtherFile(cleanPhysicalItemId, fileName)) {
            status = physicalText("duplicate_id", "Physical item unique ID is already used by another currency.");
            return;
        }
        physicalItemId = cleanPhysicalItemId;
        physicalItemValue = Long.toString(physicalItemValueValue());

        String savedItemNbt = normalizeCurrencyItemNbt(itemIcon, itemNbt, id);
        itemNbt = savedItemNbt;
        JsonObject root = buildCurrencyRoot(id, savedItemNbt);
        String json = GSON.toJson(root);
        pendingCurrencySnapshot = json;
        loadedCurrencyPath = fileName;
        EditorSessionMemory.rememberJsonSourceForActive("currency", fileName, "");
        newDraftMode = false;
        upsertCurrencyEntry(new CurrencyEntry(id, fileName, root.deepCopy()));
        selectedIndex = indexOfCurrencyFile(fileName);
        serverCurrencyIndexRequested = false;
        serverCurrencyIndexLoaded = false;
        status = "Saving currency JSON: " + fileName;
        this.jsonPipeline.save("currency", fileName, json);
        init();
    }

    private void promptDeleteCurrency() {
        if (loadedCurrencyPath.isBlank()) {
            status = "No loaded currency JSON to delete.";
            return;
        }
        String fileName = sanitizeCurrencyFileName(loadedCurrencyPath);
        if (fileName.isBlank()) {
            status = "Invalid currency file.";
            return;
        }
        deleteConfirmId = fileName;
        deleteConfirmOpen = true;
        init();
    }

    private void deleteCurrencyConfirmed(String fileName) {
        fileName = sanitizeCurrencyFileName(fileName);
        if (fileName.isBlank()) {
            status = "Invalid currency file.";
            init();
            return;
        }
        String deletedId = sanitizeId(draftId);
        deleteConfirmId = "";
        clearSharedDefaultIfDeleted(deletedId);
        this.jsonPipeline.delete("currency", fileName);
        removeCurrencyEntry(fileName);
        startNewCurrencyDraft();
        serverCurrencyIndexRequested = false;
        serverCurrencyIndexLoaded = false;
        status = "Currency delete requested: " + fileName;
        init();
    }

    private void clearSharedDefaultIfDeleted(String id) {
        if (!isDefaultCurrencyId(id)) {
            return;
        }
        defaultCurrencyEnabled = false;
        editorDefaults = net.lorvifen.gameeditor.EditorDefaultSettings.withDefaultCurrency(editorDefaults, "", "");
        editorDefaults = net.lorvifen.gameeditor.EditorDefaultSettings.withCurrencyEnabled(editorDefaults, false);
        net.lorvifen.gameeditor.EditorDefaultSettings.setClientRoot(editorDefaults);
        this.jsonPipeline.save("settings", "defaults.json", net.lorvifen.gameeditor.EditorDefaultSettings.toJson(editorDefaults));
    }

    private void reloadCurrencies() {
        if (!serverCurrencyIndexRequested && !serverCurrencyIndexLoaded) {
            serverCurrencyIndexRequested = true;
            this.jsonPipeline.requestLoad("currency_index", "");
        }
    }

    private void requestEditorDefaultsIfNeeded() {
        if (!serverDefaultsRequested) {
            serverDefaultsRequested = true;
            this.jsonPipeline.requestLoad("settings", "defaults.json");
        }
    }

    private void setCurrencyAsDefault() {
        syncFields();
        String id = sanitizeId(draftId);
        if (id.isBlank()) {
            status = "Currency ID required.";
            init();
            return;
        }
        String item = itemIcon == null ? "" : itemIcon.trim();
        boolean disablingCurrentDefault = isDefaultCurrencyId(id) && defaultCurrencyEnabled;
        if (disablingCurrentDefault) {
            defaultCurrencyEnabled = false;
            editorDefaults = net.lorvifen.gameeditor.EditorDefaultSettings.withCurrencyEnabled(editorDefaults, false);
        } else {
            defaultCurrencyEnabled = true;
            editorDefaults = net.lorvifen.gameeditor.EditorDefaultSettings.withDefaultCurrency(editorDefaults, id, item);
            editorDefaults = net.lorvifen.gameeditor.EditorDefaultSettings.withCurrencyEnabled(editorDefaults, true);
        }
        net.lorvifen.gameeditor.EditorDefaultSettings.setClientRoot(editorDefaults);
        status = disablingCurrentDefault ? "Disabling shared shop currency..." : "Setting shared shop currency: " + id;
        this.jsonPipeline.save("settings", "defaults.json", net.lorvifen.gameeditor.EditorDefaultSettings.toJson(editorDefaults));
        init();
    }

    private boolean selectedDraftIsDefault() {
        return isDefaultCurrencyId(draftId);
    }

    private boolean currentCurrencySaveProtected() {
        return false;
    }

    private boolean isDefaultCurrencyId(String id) {
        String clean = sanitizeId(id);
        String defaultId = net.lorvifen.gameeditor.EditorDefaultSettings.defaultCurrencyId(editorDefaults);
        return !clean.isBlank() && clean.equals(defaultId);
    }

    private void startNewCurrencyDraft() {
        EditorSessionMemory.clearJsonSource();
        loadedCurrencyPath = "";
        selectedIndex = 0;
        newDraftMode = true;
        draftId = nextCurrencyDraftId();
        draftName = NEW_CURRENCY_NAME;
        draftNameTranslationKey = false;
        draftFormat = "%s";
        itemIcon = "";
        itemNbt = "";
        deathRule = "KEEP";
        deathLossPercent = "0";
        currencyEnabled = true;
        autoConvertOnPickup = true;
        physicalItemEnabled = false;
        physicalItemName = NEW_CURRENCY_NAME;
        physicalItemId = draftId + "_item";
        physicalItemValue = "1";
        conversionItems.clear();
        selectedConversionKeys.clear();
        conversionItemCategories.clear();
        conversionSearch = "";
        conversionModFilter = "all";
        conversionCategoryFilter = "all";
        conversionPriceInput = "1";
        conversionScroll = 0;
        completeConversions.reset();
        conversionIndex = 0;
        selectedPickerItemKeys.clear();
        itemPickerModFilter = "all";
        itemPickerCategoryFilter = "all";
        closeFilterFlyoutState();
        appliedCurrencySnapshot = "";
        pendingCurrencySnapshot = "";
        itemPickerOpen = false;
        itemPickerForConversion = false;
        conversionEditorOpen = false;
        deleteConfirmOpen = false;
        currencySaveAsOpen = false;
        currencyLoadOpen = false;
    }

    private void loadCurrencyEntry(CurrencyEntry entry) {
        if (entry == null) {
            status = "No currency JSON selected.";
            return;
        }
        loadCurrencyRoot(entry.fileName, entry.root);
        undoHistory.reset(currentUndoSnapshot());
        currencyLoadOpen = false;
        status = "Loaded currency JSON: " + entry.fileName;
        init();
    }

    private void loadCurrencyRoot(String fileName, JsonObject root) {
        loadedCurrencyPath = sanitizeCurrencyFileName(fileName);
        EditorSessionMemory.rememberJsonSourceForActive("currency", loadedCurrencyPath, "");
        newDraftMode = false;
        draftId = string(root, "id", stripJson(loadedCurrencyPath));
        draftName = string(root, "name", draftId);
        draftNameTranslationKey = boolValue(root, "nameTranslationKey", false) || LorvifenGameEditorText.looksLikeTranslationKey(draftName);
        draftFormat = string(root, "displayFormat", "%s");
        itemIcon = string(root, "itemIcon", "");
        itemNbt = string(root, "itemNbt", "");
        deathRule = "LOSE".equalsIgnoreCase(string(root, "deathRule", "KEEP")) ? "LOSE" : "KEEP";
        deathLossPercent = Integer.toString(loadDeathLossPercent(root, deathRule));
        currencyEnabled = boolValue(root, "enabled", true);
        autoConvertOnPickup = boolValue(root, "autoConvertOnPickup", true);
        JsonObject physicalItem = objectValue(root, "physicalItem");
        physicalItemEnabled = boolValue(physicalItem, "enabled", false);
        physicalItemName = string(physicalItem, "name", firstNonBlank(draftName, draftId, "Physical Currency"));
        physicalItemId = string(physicalItem, "id", draftId + "_item");
        physicalItemValue = Long.toString(Math.max(1L, longValue(physicalItem, "unitValue", 1L)));
        conversionItems.clear();
        selectedConversionKeys.clear();
        conversionItemCategories.clear();
        conversionSearch = "";
        conversionModFilter = "all";
        conversionCategoryFilter = "all";
        conversionScroll = 0;
        completeConversions.reset();
        conversionIndex = 0;
        selectedPickerItemKeys.clear();
        itemPickerModFilter = "all";
        itemPickerCategoryFilter = "all";
        closeFilterFlyoutState();
        CurrencyDefinition definition = CurrencyDefinition.fromJson(GSON.toJson(root));
        if (definition != null) {
            for (CurrencyDefinition.ItemConversion conversion : definition.conversionItems()) {
                conversionItems.add(new ConversionDraft(conversion.itemId(), conversion.nbt(), conversion.unitValue()));
            }
        }
        conversionPriceInput = conversionItems.isEmpty() ? "1" : Long.toString(conversionItems.get(0).unitValue());
        itemPickerOpen = false;
        itemPickerForConversion = false;
        conversionEditorOpen = false;
        deleteConfirmOpen = false;
        currencySaveAsOpen = false;
        currencyLoadOpen = false;
        appliedCurrencySnapshot = GSON.toJson(buildCurrencyRoot(draftId, itemNbt));
        pendingCurrencySnapshot = "";
    }

    private void resetCurrencyDraft() {
        syncFields();
        if (loadedCurrencyPath.isBlank()) {
            startNewCurrencyDraft();
            status = "New currency draft reset.";
            init();
            return;
        }
        status = "Reloading currency JSON: " + loadedCurrencyPath;
        this.jsonPipeline.requestLoad("currency", loadedCurrencyPath);
    }

    private String nextCurrencyDraftId() {
        String base = NEW_CURRENCY_ID;
        if (indexOfCurrency(base) < 0) {
            return base;
        }
        for (int i = 2; i < 1000; i++) {
            String candidate = base + "_" + i;
            if (indexOfCurrency(candidate) < 0) {
                return candidate;
            }
        }
        return base + "_" + System.currentTimeMillis();
    }

    private void loadSelectedCurrency() {
        List<CurrencyEntry> entries = filteredCurrencyEntries();
        if (entries.isEmpty()) {
            status = "No currency JSON files.";
            return;
        }
        selectedIndex = clamp(selectedIndex, 0, entries.size() - 1);
        loadCurrencyEntry(entries.get(selectedIndex));
    }

    private JsonObject buildCurrencyRoot(String id, String savedItemNbt) {
        JsonObject root = new JsonObject();
        root.addProperty("type", "currency");
        root.addProperty("id", id);
        root.addProperty("name", firstNonBlank(draftName, id));
        root.addProperty("enabled", currencyEnabled);
        root.addProperty("nameTranslationKey", draftNameTranslationKey || LorvifenGameEditorText.looksLikeTranslationKey(draftName));
        root.addProperty("iconType", "item");
        root.addProperty("itemIcon", itemIcon == null ? "" : itemIcon.trim());
        root.addProperty("itemNbt", savedItemNbt);
        root.addProperty("itemBacked", true);
        root.addProperty("autoConvertOnPickup", autoConvertOnPickup);
        root.addProperty("displayFormat", firstNonBlank(draftFormat, "%s"));
        root.addProperty("deathRule", deathRule);
        root.addProperty("deathLossPercent", deathLossPercentValue());
        JsonObject physicalItem = new JsonObject();
        physicalItem.addProperty("enabled", physicalItemEnabled);
        physicalItem.addProperty("name", firstNonBlank(physicalItemName, draftName, draftId, "Physical Currency"));
        physicalItem.addProperty("nameTranslationKey", LorvifenGameEditorText.looksLikeTranslationKey(physicalItemName));
        physicalItem.addProperty("id", sanitizeId(physicalItemId));
        physicalItem.addProperty("unitValue", physicalItemValueValue());
        root.add("physicalItem", physicalItem);
        JsonArray conversions = new JsonArray();
        for (ConversionDraft conversion : conversionItems) {
            JsonObject entry = new JsonObject();
            entry.addProperty("itemId", conversion.itemId());
            entry.addProperty("nbt", conversion.nbt());
            entry.addProperty("unitValue", conversion.unitValue());
            conversions.add(entry);
        }
        root.add("conversionItems", conversions);
        return root;
    }

    private List<CurrencyEntry> filteredCurrencyEntries() {
        String search = EditorJsonViewer.normalizeSearch(currencyLoadSearch);
        if (search.isBlank()) {
            return new ArrayList<>(currencies);
        }
        List<CurrencyEntry> out = new ArrayList<>();
        for (CurrencyEntry entry : currencies) {
            String searchable = entry.id + " " + entry.fileName + " " + currencyDisplayName(entry.root, entry.id);
            if (searchable.toLowerCase(Locale.ROOT).contains(search)) {
                out.add(entry);
            }
        }
        return out;
    }

    private void syncCurrencyLoadSearch() {
        currencyLoadSearch = rawFieldOr("currencyLoadSearch", currencyLoadSearch).trim();
    }

    private void upsertCurrencyEntry(CurrencyEntry next) {
        removeCurrencyEntry(next.fileName);
        currencies.add(next);
        currencies.sort(Comparator.comparing(entry -> entry.id.toLowerCase(Locale.ROOT)));
    }

    private void removeCurrencyEntry(String fileName) {
        String clean = sanitizeCurrencyFileName(fileName);
        currencies.removeIf(entry -> sameCurrencyFile(entry.fileName, clean));
    }

    private void syncFields() {
        draftId = rawFieldOr("id", draftId).trim();
        String nextName = rawFieldOr("name", draftName).trim();
        if (!nextName.equals(draftName)) {
            draftNameTranslationKey = LorvifenGameEditorText.looksLikeTranslationKey(nextName);
        }
        draftName = nextName;
        draftFormat = rawFieldOr("displayFormat", draftFormat).trim();
        deathLossPercent = Integer.toString(deathLossPercentValue(rawFieldOr("deathLossPercent", deathLossPercent)));
        physicalItemName = rawFieldOr("physicalItemName", physicalItemName).trim();
        physicalItemId = rawFieldOr("physicalItemId", physicalItemId).trim();
        physicalItemValue = Long.toString(physicalItemValueValue(rawFieldOr("physicalItemValue", physicalItemValue)));
    }

    private String currentUndoSnapshot() {
        return GSON.toJson(buildCurrencyRoot(firstNonBlank(draftId, NEW_CURRENCY_ID), itemNbt == null ? "" : itemNbt));
    }

    private void undoEditorChange() {
        syncFields();
        restoreUndoSnapshot(undoHistory.undo(currentUndoSnapshot()));
    }

    private void redoEditorChange() {
        syncFields();
        restoreUndoSnapshot(undoHistory.redo(currentUndoSnapshot()));
    }

    private void restoreUndoSnapshot(String snapshot) {
        if (snapshot == null || snapshot.isBlank()) {
            return;
        }
        try {
            com.google.gson.JsonElement parsed = com.google.gson.JsonParser.parseString(snapshot);
            if (!parsed.isJsonObject()) {
                return;
            }
            restoringUndoSnapshot = true;
            String path = loadedCurrencyPath;
            boolean wasNewDraft = newDraftMode;
            String appliedSnapshot = appliedCurrencySnapshot;
            String pendingSnapshot = pendingCurrencySnapshot;
            loadCurrencyRoot(path, parsed.getAsJsonObject());
            loadedCurrencyPath = path;
            newDraftMode = wasNewDraft;
            appliedCurrencySnapshot = appliedSnapshot;
            pendingCurrencySnapshot = pendingSnapshot;
            closeOverlays();
            init();
        } catch (RuntimeException ignored) {
        } finally {
            restoringUndoSnapshot = false;
        }
    }

    private List<String> filteredItemEntries() {
        refreshItemEntries();
        String search = rawFieldOr("itemSearch", itemSearch).toLowerCase(Locale.ROOT).trim();
        List<String> out = new ArrayList<>();
        for (String item : itemEntries) {
            if (itemPickerForConversion
                    && !"all".equals(itemPickerModFilter)
                    && !itemPickerModFilter.equals(itemNamespace(itemEntryId(item)))) {
                continue;
            }
            if (itemPickerForConversion
                    && !"all".equals(itemPickerCategoryFilter)
                    && !itemPickerCategoryFilter.equals(itemPickerCategory(item))) {
                continue;
            }
            String searchable = itemEntryId(item) + " " + itemEntryNames.getOrDefault(item, "") + " " + itemEntryNbt(item);
            if (!search.isBlank() && !searchable.toLowerCase(Locale.ROOT).contains(search)) {
                continue;
            }
            out.add(item);
        }
        return out;
    }

    private void refreshItemEntries() {
        if (!itemEntries.isEmpty()) {
            return;
        }
        itemEntries.clear();
        itemEntryCounts.clear();
        itemEntryStacks.clear();
        itemEntryNames.clear();
        try {
            for (String itemId : EditorValueProvider.itemIds()) {
                ItemStack stack = stackFromItemId(itemId, "", 1);
                if (stack == null || stack.isEmpty()) {
                    continue;
                }
                String key = itemEntryKey(itemId, "");
                itemEntries.add(key);
                itemEntryCounts.put(key, 1);
                itemEntryStacks.put(key, stack);
                itemEntryNames.put(key, displayName(stack, itemId));
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
        itemEntries.sort(Comparator.comparing((String itemEntry) -> itemEntryNames.getOrDefault(itemEntry, itemEntryId(itemEntry)), String.CASE_INSENSITIVE_ORDER)
                .thenComparing(CurrencyEditorScreen::itemEntryId)
                .thenComparing(CurrencyEditorScreen::itemEntryNbt));
    }

    private void syncItemSearch() {
        itemSearch = rawFieldOr("itemSearch", itemSearch).trim();
    }

    @Override
    public void receiveServerJsonList(String kind, List<String> fileNames) {
    }

    @Override
    public void receiveServerJsonLoadResult(long requestId, String kind, String fileName, boolean success, String json, String message) {
        if (!success && ("currency".equals(kind) || "currency_index".equals(kind) || "settings".equals(kind))) {
            if ("currency_index".equals(kind)) {
                serverCurrencyIndexRequested = false;
                serverCurrencyIndexLoaded = true;
            }
            status = "JSON load failed: " + errorDetail(message);
            init();
        }
    }

    @Override
    public void receiveServerJsonSaveResult(long requestId, String kind, String fileName, boolean success, String message) {
        if ("currency".equals(kind)) {
            if (success) {
                appliedCurrencySnapshot = pendingCurrencySnapshot;
            }
            pendingCurrencySnapshot = "";
            status = success ? "Saved currency JSON: " + sanitizeCurrencyFileName(fileName)
                    : "Currency save failed: " + errorDetail(message);
            init();
        } else if ("settings".equals(kind) && !success) {
            status = "Default config save failed: " + errorDetail(message);
            init();
        }
    }

    @Override
    public void receiveServerJsonData(String kind, String fileName, String json) {
        if ("settings".equals(kind)) {
            editorDefaults = net.lorvifen.gameeditor.EditorDefaultSettings.fromJson(json);
            net.lorvifen.gameeditor.EditorDefaultSettings.setClientRoot(editorDefaults);
            defaultCurrencyEnabled = net.lorvifen.gameeditor.EditorDefaultSettings.currencyEnabled(editorDefaults);
            serverDefaultsRequested = true;
            init();
            return;
        }
        if ("currency".equals(kind)) {
            try {
                JsonObject root = GSON.fromJson(json, JsonObject.class);
                if (root == null) {
                    status = "Currency JSON is empty.";
                    init();
                    return;
                }
                loadCurrencyRoot(fileName, root);
                undoHistory.reset(currentUndoSnapshot());
                status = "Loaded currency JSON: " + sanitizeCurrencyFileName(fileName);
            } catch (RuntimeException e) {
                status = "Currency load failed: " + e.getMessage();
            }
            init();
            return;
        }
        if (!"currency_index".equals(kind)) {
            return;
        }
        currencies.clear();
        serverCurrencyIndexRequested = false;
        serverCurrencyIndexLoaded = true;
        List<String> definitionJsons = new ArrayList<>();
        try {
            JsonObject root = GSON.fromJson(json, JsonObject.class);
            JsonElement filesElement = root == null ? null : root.get("files");
            JsonArray files = filesElement == null || !filesElement.isJsonArray() ? new JsonArray() : filesElement.getAsJsonArray();
            for (JsonElement element : files) {
                if (element == null || !element.isJsonObject()) {
                    continue;
                }
                JsonObject entry = element.getAsJsonObject();
                JsonElement definitionElement = entry.get("json");
                if (definitionElement == null || !definitionElement.isJsonObject()) {
                    continue;
                }
                JsonObject definition = definitionElement.getAsJsonObject();
                String entryFileName = sanitizeCurrencyFileName(string(entry, "file", ""));
                String id = string(definition, "id", stripJson(entryFileName));
                if (!id.isBlank()) {
                    definitionJsons.add(GSON.toJson(definition));
                    currencies.add(new CurrencyEntry(id, entryFileName, definition.deepCopy()));
                }
            }
            CurrencyHudOverlay.update(CurrencyHudOverlay.snapshot(), definitionJsons, false);
            currencies.sort(Comparator.comparing(entry -> entry.id.toLowerCase(Locale.ROOT)));
            selectedIndex = clamp(selectedIndex, 0, Math.max(0, filteredCurrencyEntries().size() - 1));
            init();
        } catch (RuntimeException e) {
            status = "Currency index load failed: " + e.getMessage();
            serverCurrencyIndexLoaded = true;
            init();
        }
    }

    private static final class StyledButton {
        Button button; int x, y, width, height; String label; Button.OnPress press; boolean switchStyle, active, disabled;
        private StyledButton(Button button, int x, int y, int width, int height, String label, Button.OnPress press, boolean switchStyle, boolean active, boolean disabled) {
            this.button = button; this.x = x; this.y = y; this.width = width; this.height = height; this.label = label; this.press = press; this.switchStyle = switchStyle; this.active = active; this.disabled = disabled;
        }
        Button button() { return button; } int x() { return x; } int y() { return y; } int width() { return width; } int height() { return height; } String label() { return label; } Button.OnPress press() { return press; } boolean switchStyle() { return switchStyle; } boolean active() { return active; } boolean disabled() { return disabled; }
    }
    private static final class FieldStyle {
        EditBox box; int x, y, width, height;
        private FieldStyle(EditBox box, int x, int y, int width, int height) { this.box = box; this.x = x; this.y = y; this.width = width; this.height = height; }
        EditBox box() { return box; } int x() { return x; } int y() { return y; } int width() { return width; } int height() { return height; }
    }
    private record FilterFlyoutLayout(int x, int y, int width, int height, int headerHeight, int rowHeight, int visibleRows) {
    }

    private void completeHitRows(List<HitRow> out, EditorLabelList list, EditorOwnerFormFlow.Rect viewport) {
        out.clear(); for (LabelFlowLayout.Cell row : list.visibleRows()) out.add(new HitRow(row.x(), row.y(), row.width(), row.height(), row.index(), viewport.y(), viewport.y() + viewport.height()));
    }
    private EditorLabelList activeCompleteList() { return !filterFlyoutTarget.isBlank() ? completeFilters : itemPickerOpen ? completeItems : conversionEditorOpen ? completeConversions : currencyLoadOpen ? completeCurrencies : null; }
    private String activeCompleteKey() { return itemPickerOpen ? "item-list" : conversionEditorOpen ? "conversion-list" : "currency-list"; }
    private void prepareCompleteCurrencyFlow(boolean popup) {
        EditorOwnerTextFlow flow = popup ? popupLabels : baseLabels; flow.reset(popup ? "currency.popup:" + itemPickerOpen + ":" + conversionEditorOpen + ":" + currencyLoadOpen : "currency:" + currencyPage);
        if (popup) { if (!itemPickerOpen && !conversionEditorOpen) return; flow.region(pickerX() + 12, pickerY() + 40, pickerW() - 24, Math.max(30, pickerH() - 82)); }
        else { CurrencyLayout l = currencyLayout(); flow.region(l.leftX() + 8, l.top() + 8, l.leftW() - 16, l.panelBottom() - l.top() - 16); flow.region(l.mainX() + 8, l.top() + 8, l.mainW() - 16, l.panelBottom() - l.top() - 16); flow.region(l.rightX() + 8, l.top() + 8, l.rightW() - 16, l.panelBottom() - l.top() - 16); }
        for (FieldStyle f : fieldStyles) { if (popup && f.y >= pickerY() + pickerH() - 42) continue; flow.nativeControl(f.box, f.x, f.y, f.width, f.height, f.height, "", r -> { f.y = r.y(); EditorOwnerFormFlow.widget(f.box, r); }); }
        for (StyledButton b : styledButtons) { if (b.y < 50 || (popup && b.y >= pickerY() + pickerH() - 42)) continue; EditorFormStyle.State state = formStyles.get(b); EditorFormStyle.Role role = b.switchStyle ? EditorFormStyle.Role.SWITCH : state == null ? EditorFormStyle.Role.ACTION : state.role(); int h = EditorControlStyle.isFind(b.label) ? 20 : EditorFormStyle.height(font, b.label, b.width, role); Object key = b.button == null ? b : b.button; flow.nativeControl(key, b.x, b.y, b.width, b.height, h, b.label, r -> { b.y = r.y(); b.height = r.height(); if (b.button != null) EditorOwnerFormFlow.widget(b.button, r); }); }
    }
    private void currencyCaption(GuiGraphicsExtractor g, Object text, int x, int y, int width, int color, boolean shadow) {
        String full = text instanceof Component component ? component.getString() : String.valueOf(text); String key = "currency.text:" + completeCaptionSequence++; boolean popup = activeLabels == popupLabels;
        if (!popup && (y < currencyLayout().top() || y >= editorHeight() - 28) || popup && (!itemPickerOpen && !conversionEditorOpen || y < pickerY() + 40 || y >= pickerY() + pickerH() - 42)) GuiComponentLabelViewport.draw(g, font, key, full, x, y, Math.max(12, width), 18, color, 1.0F, false, null);
        else activeLabels.text(key, font, full, x, y, Math.max(12, width), color, shadow, false);
    }
    private int completeCaptionWidth(int x) { if (activeLabels == popupLabels) return currencyLoadOpen ? Math.max(12, EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight()).x() + EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight()).width() - 18 - x) : Math.max(12, pickerX() + pickerW() - 18 - x); CurrencyLayout l = currencyLayout(); int end = x < l.mainX() ? l.leftX() + l.leftW() : x < l.rightX() ? l.mainX() + l.mainW() : l.rightX() + l.rightW(); return Math.max(12, end - x - 12); }
    private void renderCompleteCurrencyWidgets(GuiGraphicsExtractor graphics, int mx, int my, float tick) { for (FieldStyle f : fieldStyles) { boolean clip = activeLabels.clip(graphics, f.box); try { f.box.extractRenderState(graphics, mx, my, tick); } finally { activeLabels.unclip(graphics, clip);} } }
    private Button addButton(int x, int y, int width, String label, Button.OnPress press) {
        int safeWidth = Math.max(24, width);
        int h = y >= 50 && !EditorControlStyle.isFind(label) ? EditorFormStyle.height(font, label, safeWidth, EditorFormStyle.Role.ACTION) : 20; Button button = addRenderableWidget(new EditorOwnerFormFlow.Control(x, y, safeWidth, h, press));
        styledButtons.add(new StyledButton(button, x, y, safeWidth, h, label, press, false, false, false));
        button.setMessage(LorvifenGameEditorText.literal(EditorControlStyle.isFind(label) ? EditorControlStyle.description(label) : label));
        return button;
    }

    private static String errorDetail(String message) {
        return message == null || message.isBlank() ? "unknown error" : message.trim();
    }

    private void addDisabledButton(int x, int y, int width, String label) {
        styledButtons.add(new StyledButton(null, x, y, Math.max(24, width), 20, label, null, false, false, true));
    }

    private Button addSwitch(int x, int y, int width, String label, boolean active, Button.OnPress press) {
        int safeWidth = Math.max(label.isBlank() ? 38 : 72, width); Button button = addRenderableWidget(new EditorOwnerFormFlow.Control(x, y, safeWidth, 20, press));
        styledButtons.add(new StyledButton(button, x, y, safeWidth, 20, label, press, true, active, false));
        return button;
    }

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
        for (GuiEventListener child : List.copyOf(super.children())) removeWidget(child);
    }

    private String rawFieldOr(String key, String fallback) {
        EditBox box = boxes.get(key);
        return box == null ? fallback == null ? "" : fallback : box.getValue();
    }

    private String formatHelpText() {
        return "%s inserts the balance. HUD-specific formatting is configured in HUD GUI.";
    }

    private String deathRuleButtonLabel() {
        return "LOSE".equals(deathRule) ? "Death: LOSE " + deathLossPercentValue() + "%" : "Death: KEEP 0%";
    }

    private String deathRuleHelpText() {
        return "KEEP loses 0%. LOSE removes the configured percent from this currency on death.";
    }

    private String deathRuleStatus() {
        return "LOSE".equals(deathRule)
                ? "Death rule: LOSE, " + deathLossPercentValue() + "% balance loss."
                : "Death rule: KEEP, 0% balance loss.";
    }

    private int deathLossPercentValue() {
        return deathLossPercentValue(deathLossPercent);
    }

    private int deathLossPercentValue(String value) {
        return clamp(parseInt(value, "LOSE".equals(deathRule) ? 100 : 0), 0, 100);
    }

    private static int loadDeathLossPercent(JsonObject root, String deathRule) {
        int fallback = "LOSE".equals(deathRule) ? 100 : 0;
        return clamp(intValue(root, "deathLossPercent", fallback), 0, 100);
    }

    private void drawFieldBackdrops(GuiGraphicsExtractor graphics) {
        drawFieldBackdrops(graphics, fieldStyles);
    }

    private void drawFieldBackdrops(GuiGraphicsExtractor graphics, List<FieldStyle> fields) {
        for (FieldStyle field : fields) {
            boolean clip = activeLabels.clip(graphics, field.box);
            try {
                boolean focused = isFocusedWidget(field.box);
                if (!net.lorvifen.gameeditor.client.DrmUiSkinRenderer.drawClientTextField(graphics, field.x, field.y, field.width, field.height, focused)) {
                    graphics.fill(field.x, field.y, field.x + field.width, field.y + field.height, focused ? 0xFF162538 : 0xFF141B25);
                    graphics.fill(field.x + 1, field.y + 1, field.x + field.width - 1, field.y + 4, focused ? 0x553A7BFF : 0x221F5C9A);
                    graphics.outline(field.x, field.y, field.width, field.height, focused ? 0xFF9DC5FF : 0xFF5A6573);
                }
            } finally {
                activeLabels.unclip(graphics, clip);
            }
        }
    }

    private void drawStyledButtons(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        drawStyledButtons(graphics, mouseX, mouseY, styledButtons);
    }

    private void drawStyledButtons(GuiGraphicsExtractor graphics, int mouseX, int mouseY, List<StyledButton> buttons) {
        for (StyledButton b : buttons) {
            boolean clip = activeLabels.clip(graphics, b.button == null ? b : b.button);
            try {
                EditorFormStyle.State style = formStyles.get(b);
                EditorFormStyle.draw(graphics, font, b.x(), b.y(), b.width(), b.height(), b.label(), b.switchStyle() ? EditorFormStyle.Role.SWITCH : style == null ? EditorFormStyle.Role.ACTION : style.role(), style == null ? b.active() : style.selected(), !b.disabled(), !b.disabled() && activeLabels.allows(b.button == null ? b : b.button, mouseX, mouseY) && inside(mouseX, mouseY, b.x(), b.y(), b.width(), b.height())); }
            finally { activeLabels.unclip(graphics, clip); }
        }
    }

    private void renderObscuredControls(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        drawFieldBackdrops(graphics, obscuredFieldStyles);
        for (FieldStyle field : obscuredFieldStyles) {
            field.box.extractRenderState(graphics, mouseX, mouseY, partialTick);
        }
        drawStyledButtons(graphics, mouseX, mouseY, obscuredStyledButtons);
    }

    private void saveCurrencyAs(String rawId) {
        syncFields();
        String id = sanitizeId(rawId);
        if (id.isBlank()) {
            status = "Currency ID required.";
            return;
        }
        String previousId = draftId;
        draftId = id;
        currencySaveAsName = id;
        currencySaveAsOpen = false;
        saveCurrencyTo(currencyFileNameForId(id), id, true);
        // A local save reports its result at once, so its statuses also mean the save went ahead.
        if (!status.startsWith("Saving currency JSON: ") && !status.startsWith("Saved currency JSON: ")
                && !status.startsWith("Currency save failed: ")) {
            draftId = previousId;
            currencySaveAsOpen = true;
            init();
        }
    }

    private void drawPanel(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        net.lorvifen.gameeditor.client.DrmUiSkinRenderer.drawClientPanel(graphics, x, y, width, height, 0xB51F2228, 0xFF3A3F4A);
    }

    private void drawModal(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        EditorFlyoutUi.drawPanel(graphics, x, y, width, height);
    }

    private void drawScrollBar(GuiGraphicsExtractor graphics, int x, int y, int width, int height, int total, int visible, int scroll) {
        if (total <= visible || visible <= 0) {
            return;
        }
        int thumbH = Math.max(18, height * visible / Math.max(1, total));
        int maxOffset = Math.max(1, height - thumbH);
        int thumbY = y + maxOffset * scroll / Math.max(1, total - visible);
        if (!net.lorvifen.gameeditor.client.DrmUiSkinRenderer.drawClientScrollbar(graphics, x, y, width, height, thumbY, thumbH, true, false)) {
            graphics.fill(x, y, x + width, y + height, 0x66111820);
            graphics.fill(x, thumbY, x + width, thumbY + thumbH, 0xFF6FA8FF);
        }
    }

    private boolean beginScrollbarDrag(double x, double y) {
        EditorLabelList list = activeCompleteList();
        return list != null && (!filterFlyoutTarget.isBlank() || popupLabels.allows(activeCompleteKey(), x, y)) && list.mouseClicked(x, y, 0);
    }

    private boolean beginFilterFlyoutScrollbarDrag(double x, double y) {
        return completeFilters.mouseClicked(x, y, 0);
    }

    private void updateScrollbarDrag(double mouseY) {
        switch (scrollbarDragTarget) {
            case SCROLLBAR_PICKER -> {
                List<String> entries = filteredItemEntries();
                int listY = pickerY() + 108;
                int listH = pickerH() - 132;
                int visible = pickerVisibleRows();
                itemPickerScroll = scrollFromMouse(mouseY, listY + 4, listH - 8, entries.size(), visible);
                itemPickerIndex = clamp(itemPickerIndex, 0, Math.max(0, entries.size() - 1));
                init();
            }
            case SCROLLBAR_CURRENCY -> {
                EditorFlyoutUi.LoadLayout layout = EditorJsonViewer.layout(editorWidth(), editorHeight());
                int listY = layout.listY();
                int listH = layout.listHeight();
                int visible = currencyLoadVisibleRows();
                currencyScroll = scrollFromMouse(mouseY, listY + 3, listH - 6, filteredCurrencyEntries().size(), visible);
            }
            case SCROLLBAR_CONVERSION -> {
                int listY = pickerY() + 144;
                int listH = pickerH() - 188;
                int visible = conversionVisibleRows();
                conversionScroll = scrollFromMouse(mouseY, listY + 24, listH - 28, filteredConversionItems().size(), visible);
            }
            case SCROLLBAR_FILTER_FLYOUT -> {
                List<String> options = filterFlyoutOptions();
                FilterFlyoutLayout layout = filterFlyoutLayout(options.size());
                int trackY = layout.y() + layout.headerHeight() + 2;
                int trackH = Math.max(1, layout.height() - layout.headerHeight() - 6);
                filterFlyoutScroll = scrollFromMouse(mouseY, trackY, trackH, options.size(), layout.visibleRows());
            }
        }
    }

    private int scrollFromMouse(double mouseY, int trackY, int trackH, int total, int visible) {
        int maxScroll = Math.max(0, total - visible);
        if (maxScroll <= 0 || trackH <= 0 || visible <= 0) {
            return 0;
        }
        int thumbH = Math.max(18, trackH * visible / Math.max(1, total));
        int travel = Math.max(1, trackH - thumbH);
        float relative = (float) clamp((int) Math.round(mouseY) - trackY - clamp(scrollbarDragGrabOffsetY, 0, thumbH), 0, travel) / travel;
        return clamp(Math.round(relative * maxScroll), 0, maxScroll);
    }

    private int scrollbarGrabOffset(int scroll, int trackY, int trackH, int total, int visible, double mouseY) {
        int maxScroll = Math.max(0, total - visible);
        if (maxScroll <= 0 || trackH <= 0 || visible <= 0) {
            return 0;
        }
        int thumbH = Math.max(18, trackH * visible / Math.max(1, total));
        int travel = Math.max(1, trackH - thumbH);
        int thumbY = trackY + travel * clamp(scroll, 0, maxScroll) / Math.max(1, maxScroll);
        return clamp((int) Math.round(mouseY) - thumbY, 0, thumbH);
    }

    private int pickerVisibleRows() {
        return Math.max(1, (pickerH() - 132) / 42);
    }

    private int pickerW() {
        return Math.min(760, editorWidth() - 120);
    }

    private int pickerH() {
        return Math.min(440, editorHeight() - 110);
    }

    private int pickerX() {
        return (editorWidth() - pickerW()) / 2;
    }

    private int pickerY() {
        return (editorHeight() - pickerH()) / 2;
    }

    private int conversionVisibleRows() {
        return Math.max(1, (pickerH() - 208) / 42);
    }

    private int currencyLoadVisibleRows() {
        return Math.max(1, EditorJsonViewer.layout(editorWidth(), editorHeight()).listHeight() / 42);
    }

    private int currencyLoadW() {
        return EditorJsonViewer.layout(editorWidth(), editorHeight()).width();
    }

    private int currencyLoadH() {
        return EditorJsonViewer.layout(editorWidth(), editorHeight()).height();
    }

    private int currencyLoadX() {
        return EditorJsonViewer.layout(editorWidth(), editorHeight()).x();
    }

    private int currencyLoadY() {
        return EditorJsonViewer.layout(editorWidth(), editorHeight()).y();
    }

    private CurrencyLayout currencyLayout() {
        int top = 112;
        int bottom = editorHeight() - 24;
        int leftX = 24;
        int leftW = 184;
        int mainX = leftX + leftW + 8;
        int rightW = 180;
        int rightX = editorWidth() - 24 - rightW;
        int mainW = rightX - mainX - 8;
        return new CurrencyLayout(top, bottom, leftX, leftW, mainX, mainW, rightX, rightW, mainX + 16, mainW - 32);
    }

    private double renderScale() { return net.lorvifen.gameeditor.layout.EditorViewport.scale(width, height, 960, 540, net.minecraft.client.Minecraft.getInstance().getWindow().getGuiScale()); }
    private double toEditorMouse(double value) { return value / renderScale(); }
    private int editorWidth() { return net.lorvifen.gameeditor.layout.EditorViewport.width(width, renderScale(), 960); }
    private int editorHeight() { return net.lorvifen.gameeditor.layout.EditorViewport.height(height, renderScale(), 540); }

    private record CurrencyLayout(int top, int panelBottom, int leftX, int leftW, int mainX, int mainW, int rightX, int rightW, int fieldX, int fieldW) {
    }

    private boolean isFocusedWidget(GuiEventListener listener) { return getFocused() == listener; }
    private GuiEventListener focusedWidget() { return getFocused(); }
    private void invokeFocus(GuiEventListener listener) { net.lorvifen.gameeditor.client.EditorFocusTraversal.focusWidget(this, children(), listener); }
    private boolean invokeStyledButtonAt(double mouseX, double mouseY, int button) { if (button != 0) return false; for (StyledButton styledButton : styledButtons) if (!styledButton.disabled && (itemPickerOpen || conversionEditorOpen || currencyLoadOpen || currencySaveAsOpen || deleteConfirmOpen ? popupLabels : baseLabels).allows(styledButton.button, mouseX, mouseY) && inside(mouseX, mouseY, styledButton.x, styledButton.y, styledButton.width, styledButton.height)) { invokeButtonPress(styledButton.press, styledButton.button); return true; } return false; }
    private static void invokeButtonPress(Button.OnPress press, Button button) { if (press != null && button != null) press.onPress(button); }
    private static boolean invokeMouseClicked(GuiEventListener listener, double mouseX, double mouseY, int button) { return listener != null && DrmInput.mouseClicked(listener, mouseX, mouseY, button); }
    private static boolean invokeKeyPressed(GuiEventListener listener, int keyCode, int scanCode, int modifiers) { return listener != null && DrmInput.keyPressed(listener, keyCode, scanCode, modifiers); }
    private static boolean invokeCharTyped(GuiEventListener listener, char codePoint, int modifiers) { return listener != null && DrmInput.charTyped(listener, codePoint, modifiers); }

    private static Item itemFromId(String itemId) {
        Identifier id = Identifier.tryParse(itemId == null ? "" : itemId.trim());
        return id == null ? null : BuiltInRegistries.ITEM.getOptional(id).orElse(null);
    }

    private static ItemStack stackFromItemId(String itemId) {
        Item item = itemFromId(itemId);
        return item == null ? ItemStack.EMPTY : new ItemStack(item);
    }

    private static ItemStack stackFromItemId(String itemId, int count) {
        Item item = itemFromId(itemId);
        return item == null ? ItemStack.EMPTY : new ItemStack(item, Math.max(1, Math.min(64, count)));
    }

    private static ItemStack stackFromItemId(String itemId, String nbt) {
        return stackFromItemId(itemId, nbt, 1);
    }

    private static ItemStack stackFromItemId(String itemId, String nbt, int count) {
        ItemStack stack = stackFromItemId(itemId, count);
        return stackWithNbt(stack, nbt);
    }

    private static ItemStack stackWithNbt(ItemStack stack, String nbt) {
        if (stack == null || stack.isEmpty() || nbt == null || nbt.isBlank()) {
            return stack == null ? ItemStack.EMPTY : stack;
        }
        try {
            CompoundTag parsed = parseTag(nbt);
            CompoundTag customData = net.lorvifen.gameeditor.compat.DrmNbt.contains(parsed, "tag", net.minecraft.nbt.Tag.TAG_COMPOUND)
                    ? parsed.getCompoundOrEmpty("tag").copy()
                    : parsed.copy();
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(customData));
        } catch (CommandSyntaxException | RuntimeException ignored) {
        }
        return stack;
    }

    private static String normalizeCurrencyItemNbt(String itemId, String nbt, String currencyId) {
        return nbt == null ? "" : nbt.trim();
    }

    private static String nbtString(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return "";
        }
        CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
        return customData == null || customData.isEmpty() ? "" : customData.copyTag().toString();
    }

    private static String displayName(ItemStack stack, String fallback) {
        return net.lorvifen.gameeditor.client.ItemDisplayNameResolver.displayName(stack, fallback);
    }

    private static String currencyDisplayName(JsonObject root, String fallbackId) {
        return CurrencyDefinitionService.displayName(root, fallbackId);
    }

    private static CompoundTag parseTag(String nbt) throws CommandSyntaxException {
        return TagParser.parseCompoundFully(nbt);
    }

    private static String itemEntryKey(String itemId, String nbt) {
        return CurrencyDefinition.itemPriceKey(itemId, nbt);
    }

    private static String itemEntryId(String key) {
        String value = key == null ? "" : key;
        int split = value.indexOf('\u0000');
        return split < 0 ? value : value.substring(0, split);
    }

    private static String itemEntryNbt(String key) {
        String value = key == null ? "" : key;
        int split = value.indexOf('\u0000');
        return split < 0 ? "" : value.substring(split + 1);
    }

    private int indexOfCurrency(String id) {
        for (int i = 0; i < currencies.size(); i++) {
            if (currencies.get(i).id.equals(id)) {
                return i;
            }
        }
        return -1;
    }

    private int indexOfCurrencyFile(String fileName) {
        String clean = sanitizeCurrencyFileName(fileName);
        for (int i = 0; i < currencies.size(); i++) {
            if (sameCurrencyFile(currencies.get(i).fileName, clean)) {
                return i;
            }
        }
        return currencies.isEmpty() ? 0 : currencies.size() - 1;
    }

    private boolean currencyFileExists(String fileName) {
        String clean = sanitizeCurrencyFileName(fileName);
        if (clean.isBlank()) {
            return false;
        }
        for (CurrencyEntry entry : currencies) {
            if (sameCurrencyFile(entry.fileName, clean)) {
                return true;
            }
        }
        return false;
    }

    private boolean currencyIdExistsInOtherFile(String id, String fileName) {
        String cleanId = sanitizeId(id);
        String cleanFile = sanitizeCurrencyFileName(fileName);
        if (cleanId.isBlank()) {
            return false;
        }
        for (CurrencyEntry entry : currencies) {
            if (cleanId.equals(entry.id) && !sameCurrencyFile(entry.fileName, cleanFile)) {
                return true;
            }
        }
        return false;
    }

    private boolean physicalItemIdExistsInOtherFile(String physicalId, String fileName) {
        String cleanId = sanitizeId(physicalId);
        String cleanFile = sanitizeCurrencyFileName(fileName);
        if (cleanId.isBlank()) return false;
        for (CurrencyEntry entry : currencies) {
            JsonObject physicalItem = objectValue(entry.root, "physicalItem");
            if (boolValue(physicalItem, "enabled", false) && cleanId.equals(sanitizeId(string(physicalItem, "id", ""))) && !sameCurrencyFile(entry.fileName, cleanFile)) return true;
        }
        return false;
    }

    private boolean conversionItemExistsInOtherFile(String itemId, String nbt, String fileName) {
        String key = CurrencyDefinition.itemPriceKey(itemId, nbt);
        String cleanFile = sanitizeCurrencyFileName(fileName);
        if (key.isBlank()) return false;
        for (CurrencyEntry entry : currencies) {
            if (sameCurrencyFile(entry.fileName, cleanFile)) continue;
            CurrencyDefinition definition = CurrencyDefinition.fromJson(GSON.toJson(entry.root));
            if (definition == null) continue;
            for (CurrencyDefinition.ItemConversion conversion : definition.conversionItems()) {
                if (key.equals(CurrencyDefinition.itemPriceKey(conversion.itemId(), conversion.nbt()))) return true;
            }
        }
        return false;
    }

    private boolean canIssuePhysicalItem() {
        if (!currencyEnabled || !physicalItemEnabled || loadedCurrencyPath.isBlank() || sanitizeId(physicalItemId).isBlank()
                || appliedCurrencySnapshot.isBlank() || !pendingCurrencySnapshot.isBlank()) return false;
        try {
            com.google.gson.JsonElement applied = com.google.gson.JsonParser.parseString(appliedCurrencySnapshot);
            return applied.isJsonObject() && applied.getAsJsonObject().equals(buildCurrencyRoot(sanitizeId(draftId), itemNbt));
        } catch (RuntimeException ignored) { return false; }
    }

    private void requestPhysicalCurrencyItem() {
        syncFields();
        if (!canIssuePhysicalItem()) {
            status = physicalText("save_first", "Save and apply the physical item settings first.");
            init();
            return;
        }
        net.lorvifen.gameeditor.LorvifenGameEditorNetwork.requestPhysicalCurrencyItem(sanitizeId(draftId));
        status = physicalText("requested", "Physical currency item requested from server.");
        init();
    }

    private static String string(JsonObject object, String key, String fallback) {
        try {
            JsonElement element = object.get(key);
            return element == null || element.isJsonNull() ? fallback : element.getAsString();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static int intValue(JsonObject object, String key, int fallback) {
        try {
            JsonElement element = object == null ? null : object.get(key);
            return element == null || element.isJsonNull() ? fallback : element.getAsInt();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static long longValue(JsonObject object, String key, long fallback) {
        try {
            JsonElement element = object == null ? null : object.get(key);
            return element == null || element.isJsonNull() ? fallback : element.getAsLong();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static JsonObject objectValue(JsonObject object, String key) {
        try {
            JsonElement element = object == null ? null : object.get(key);
            return element == null || !element.isJsonObject() ? new JsonObject() : element.getAsJsonObject();
        } catch (RuntimeException ignored) {
            return new JsonObject();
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

    private static int parseInt(String value, int fallback) {
        try {
            return Integer.parseInt(value == null ? "" : value.trim());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    private long physicalItemValueValue() {
        return physicalItemValueValue(physicalItemValue);
    }

    private static long physicalItemValueValue(String value) {
        try {
            return Math.max(1L, Long.parseLong(value == null ? "" : value.trim()));
        } catch (NumberFormatException ignored) {
            return 1L;
        }
    }

    private static String physicalText(String key, String fallback) { return LorvifenGameEditorText.translateOrFallback("lorvifen_rpg_maker.currency_editor.physical_item." + key, fallback); }

    private static String conversionText(String key, String fallback) { return LorvifenGameEditorText.translateOrFallback("lorvifen_rpg_maker.currency_editor.conversion." + key, fallback); }

    private static boolean inside(double x, double y, int left, int top, int width, int height) {
        return x >= left && x <= left + width && y >= top && y <= top + height;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static String sanitizeId(String value) { return CurrencyDefinitionService.sanitizeId(value); }

    private static String currencyFileNameForId(String id) { return CurrencyDefinitionService.currencyFileNameForId(id); }

    private static String sanitizeCurrencyFileName(String value) { return CurrencyDefinitionService.sanitizeCurrencyFileName(value); }

    private static String stripJson(String value) { return CurrencyDefinitionService.stripJson(value); }

    private static boolean sameCurrencyFile(String a, String b) { return CurrencyDefinitionService.sameCurrencyFile(a, b); }

    private static String firstNonBlank(String... values) {
        for (String value : values) {
            if (value != null && !value.isBlank()) {
                return value.trim();
            }
        }
        return "";
    }

    private static String onOff(boolean value) {
        return value ? "ON" : "OFF";
    }

    private record CurrencyEntry(String id, String fileName, JsonObject root) {
    }

    private record ConversionDraft(String itemId, String nbt, long unitValue) {
        private ConversionDraft {
            itemId = itemId == null ? "" : itemId.trim();
            nbt = nbt == null ? "" : nbt.trim();
            unitValue = Math.max(1L, unitValue);
        }

        String key() {
            return CurrencyDefinition.itemPriceKey(itemId, nbt);
        }
    }

    private static final class HitRow {
        int x, y, width, height, index, clipTop, clipBottom;
        private HitRow(int x, int y, int width, int height, int index, int clipTop, int clipBottom) { this.x = x; this.y = y; this.width = width; this.height = height; this.index = index; this.clipTop = clipTop; this.clipBottom = clipBottom; }
        int x() { return x; } int y() { return y; } int width() { return width; } int height() { return height; } int index() { return index; } int clipTop() { return clipTop; } int clipBottom() { return clipBottom; }

        HitRow(int x, int y, int width, int height, int index) { this(x, y, width, height, index, Integer.MIN_VALUE, Integer.MAX_VALUE); }

        boolean contains(double mx, double my) {
            return my >= clipTop && my < clipBottom && inside(mx, my, x, y, width, height);
        }
    }

    private final EditorFormStyle.Roles<StyledButton> formStyles = new EditorFormStyle.Roles<>();
    private final java.util.List<EditorFormStyle.Caption> formCaptions = new java.util.ArrayList<>();
    private static String formText(String key) { return LorvifenGameEditorText.translate("lorvifen.editor.form." + key); }
    private Button addChoice(int x, int y, int width, String label, Button.OnPress press) { Button b = addButton(x, y, Math.max(width, Math.min(96, font.width(label) + 22)), label, press); formStyles.put(styledButtons.get(styledButtons.size() - 1), new EditorFormStyle.State(EditorFormStyle.Role.CHOICE, false)); return b; }
    private Button addPage(int x, int y, int width, String label, boolean selected, Button.OnPress press) { Button b = addButton(x, y, width, label, press); formStyles.put(styledButtons.get(styledButtons.size() - 1), new EditorFormStyle.State(EditorFormStyle.Role.PAGE, selected)); return b; }
    private Button addStandaloneSwitch(int x, int y, String narration, boolean active, Button.OnPress press) { Button b = addSwitch(x, y, 40, "", active, press); b.setMessage(LorvifenGameEditorText.literal(narration)); return b; }
    @Override public void removed() { net.lorvifen.gameeditor.client.EditorDropdownLayer.close(this); super.removed(); }
}
