package net.lorvifen.gameeditor.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.EditorDefaultSettings;
import net.lorvifen.gameeditor.api.client.EditorFlyoutUi;
import net.lorvifen.gameeditor.api.client.EditorLabelList;
import net.lorvifen.gameeditor.api.client.ServerJsonClientReceiver;
import net.lorvifen.gameeditor.client.compat.DrmTextColor;
import net.lorvifen.gameeditor.client.compat.EditBox;
import net.lorvifen.gameeditor.currency.CurrencyDefinition;
import net.lorvifen.gameeditor.dialogue.DialogueDocument;
import net.lorvifen.gameeditor.shop.ShopBarterCosts;
import net.lorvifen.gameeditor.shop.ShopDocument;
import net.lorvifen.gameeditor.shop.ShopItemFactory;
import net.lorvifen.gameeditor.shop.ShopRestockClock;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.world.item.ItemStack;

final class NpcShopEditorScreen extends LorvifenEditorScreen implements ServerJsonClientReceiver {
    private final int entityId;
    private final DialogueDocument document;
    private final EditorJsonPipeline jsonPipeline;
    private final List<ShopItem> items = new ArrayList<>();
    private final List<ShopItem> sellItems = new ArrayList<>();
    private final List<ItemRow> itemRows = new ArrayList<>();
    private final List<InventorySlotHit> inventorySlots = new ArrayList<>();
    private final List<ShopFileRow> shopFileRows = new ArrayList<>();
    private final List<CurrencyRow> currencyRows = new ArrayList<>();
    private final List<PreviewItemRow> previewItemRows = new ArrayList<>();
    private final List<OverlayButton> overlayButtons = new ArrayList<>();
    private final List<StyledButton> styledButtons = new ArrayList<>();
    private final List<FieldStyle> fieldStyles = new ArrayList<>();
    private final Map<String, EditBox> boxes = new HashMap<>();
    private WidgetClip activeWidgetClip;

    private JsonObject sourceRoot = new JsonObject();
    private String shopId = "npc_shop";
    private String title = "NPC Shop";
    private boolean titleTranslationKey;
    private String currency = "minecraft:emerald";
    private String currencyItemNbt = "";
    private String currencyMode = "item";
    private String currencyId = "";
    private boolean preserveLegacyRootCurrency;
    private String legacyRootCurrencyId = "";
    private String tradeMode = "buy_only";
    private ShopRestockClock restockTimeMode = ShopRestockClock.REAL_TICKS;
    private String itemEditMode = "buy";
    private boolean itemDescriptionEnabled = true;
    private boolean itemSearchEnabled = true;
    private String itemListMode = "scroll";
    private String shopGuiSource = "default";
    private String shopGuiJsonFileName = "default_shop_gui.json";
    private String shopGuiJsonPath = "default_shop_gui.json";
    private boolean loadedShopSaveProtected;
    private int selectedIndex;
    private int selectedSellIndex;
    private boolean shopLoadOpen;
    private boolean shopSaveAsOpen;
    private boolean shopGuiPickerOpen;
    private boolean shopPreviewOpen;
    private Button currencyModeAnchor;
    private boolean currencyModeFlyoutOpen;
    private String currencyModeFlyoutTarget = "shop";
    private boolean currencyPickerOpen;
    private boolean currencyItemPickerOpen;
    private boolean currencyJsonPickerOpen;
    private String currencyPickerTarget = "shop";
    private boolean barterOpen;
    private boolean clipboardCostsFocus;
    /**
     * -1 means no row is picked.
     */
    private int barterPickerIndex = -1;
    private JsonArray barterDraft = new JsonArray();
    private String barterError = "";
    private String shopSaveAsName = "";
    private String shopLoadSearch = "";
    private String shopGuiSearch = "";
    private String currencyItemSearch = "";
    private String currencyJsonSearch = "";
    private String requestedShopGuiJsonPath = "";
    private String requestedCurrencyJsonPath = "";
    private String pendingJsonSavePath = "";
    private String pendingJsonSaveSnapshot = "";
    private int shopLoadScroll;
    private int shopLoadIndex;
    private boolean shopLoadScrollbarDragging;
    private int shopLoadScrollbarGrabOffsetY;
    private int shopGuiScroll;
    private String shopGuiFolder = "";
    private String shopGuiSelectedPath = "";
    private boolean shopGuiPathChoices;
    private boolean shopGuiScrollbarDragging;
    private int shopGuiScrollbarGrabOffsetY;
    private int currencyPickerScroll;
    private int currencyPickerIndex;
    private int currencyItemPickerScroll;
    private int currencyItemPickerIndex;
    private int currencyJsonPickerScroll;
    private int currencyJsonPickerIndex;
    private int shopPreviewPage;
    private int shopPreviewScroll;
    private int shopPreviewSelectedIndex;
    private int shopPreviewVisibleRows = 4;
    private boolean shopPreviewScrollbarDragging;
    private int shopPreviewScrollbarX;
    private int shopPreviewScrollbarY;
    private int shopPreviewScrollbarW;
    private int shopPreviewScrollbarH;
    private int shopPreviewScrollbarTotal;
    private int shopPreviewScrollbarVisible;
    private ItemStack shopPreviewTooltipStack = ItemStack.EMPTY;
    private final List<Path> shopLoadFiles = new ArrayList<>();
    private final List<Path> shopGuiFiles = new ArrayList<>();
    private final List<CurrencyDefinition> currencyPickerEntries = new ArrayList<>();
    private final List<InventoryItemEntry> currencyItemPickerEntries = new ArrayList<>();
    private final List<Path> currencyJsonFiles = new ArrayList<>();
    private String savedSnapshot = "";
    private final EditorUndoHistory undoHistory = new EditorUndoHistory(80);
    private boolean restoringUndoSnapshot;
    private boolean closeConfirmOpen;
    private boolean returnToApplyUiPending;
    private int closeConfirmX;
    private int closeConfirmY;
    private int closeConfirmW;
    private int closeConfirmH;
    private int closeDiscardX;
    private int closeDiscardY;
    private int closeDiscardW;
    private int closeDiscardH;
    private int closeCancelX;
    private int closeCancelY;
    private int closeCancelW;
    private int closeCancelH;
    private boolean deleteConfirmOpen;
    private Path deleteConfirmPath;
    private String deleteConfirmKind = "";
    private String deleteConfirmLabel = "";
    private int deleteConfirmX;
    private int deleteConfirmY;
    private int deleteConfirmW;
    private int deleteConfirmH;
    private int deleteConfirmYesX;
    private int deleteConfirmYesY;
    private int deleteConfirmYesW;
    private int deleteConfirmYesH;
    private int deleteConfirmCancelX;
    private int deleteConfirmCancelY;
    private int deleteConfirmCancelW;
    private int deleteConfirmCancelH;
    private boolean forceClosing;
    private JsonObject editorDefaults = EditorDefaultSettings.clientRoot();
    private boolean serverDefaultsRequested;
    private int inventoryPanelX = Integer.MIN_VALUE;
    private int inventoryPanelY = Integer.MIN_VALUE;
    private int renderedInventoryPanelX;
    private int renderedInventoryPanelY;
    private int renderedInventoryPanelW;
    private int renderedInventoryPanelH;
    private boolean draggingInventoryPanel;
    private int inventoryDragOffsetX;
    private int inventoryDragOffsetY;
    private boolean draggingShopItem;
    /**
     * -1 means no shop item is being dragged.
     */
    private int draggedShopItemIndex = -1;
    private int shopItemDropIndex = -1;
    private double shopItemDragStartX;
    private double shopItemDragStartY;
    private double shopItemDragGrabOffsetX;
    private double shopItemDragGrabOffsetY;
    private int shopItemDragWidth;
    private int shopItemDragHeight;
    private boolean shopItemDragMoved;
    private int itemListScroll;
    private boolean itemListScrollbarDragging;
    private int itemDetailsScroll;
    private int itemDetailsContentHeight;
    private int itemDetailsViewportX;
    private int itemDetailsViewportY;
    private int itemDetailsViewportW;
    private int itemDetailsViewportH;
    private boolean itemDetailsScrollbarDragging;
    private int itemDetailsScrollbarGrabOffsetY;
    private final LabelViewportGroup completeLabels = new LabelViewportGroup();
    private final List<EditorLabelList> activeCompleteLists = new ArrayList<>();
    private final List<FormLabel> formLabels = new ArrayList<>();
    private final List<FormCostRow> formCostRows = new ArrayList<>();
    private final List<int[]> formRules = new ArrayList<>();
    /**
     * Identity-based set, because JsonObject equality compares content. Two cost rows with the
     * same item, nbt and count stay separate, so checking one does not check the other.
     */
    private final Set<JsonObject> barterChecked = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Map<String, EditorMultilineField> multilineBoxes = new HashMap<>();
    private boolean queueScaledTooltip;
    private ItemStack queuedTooltipStack = ItemStack.EMPTY;
    private int queuedTooltipMouseX;
    private int queuedTooltipMouseY;

    NpcShopEditorScreen(int entityId, DialogueDocument document) {
        this(entityId, document, ShopDocument.defaults());
    }

    NpcShopEditorScreen(int entityId, DialogueDocument document, ShopDocument shopDocument) {
        this(entityId, document, shopDocument, "");
    }

    static NpcShopEditorScreen openLoadShop(int entityId, DialogueDocument document,
            ShopDocument shopDocument) {
        NpcShopEditorScreen screen = new NpcShopEditorScreen(entityId, document,
                shopDocument == null ? ShopDocument.defaults() : shopDocument.copy());
        // The file list is refreshed before the load picker is shown. Every other overlay is
        // forced closed, so only the picker is open.
        screen.refreshShopLoadFiles();
        screen.shopLoadOpen = true;
        screen.shopSaveAsOpen = false;
        screen.shopGuiPickerOpen = false;
        screen.shopPreviewOpen = false;
        screen.currencyPickerOpen = false;
        screen.currencyItemPickerOpen = false;
        screen.currencyJsonPickerOpen = false;
        screen.shopLoadScroll = 0;
        screen.shopLoadIndex = 0;
        screen.shopLoadSearch = "";
        return screen;
    }

    static NpcShopEditorScreen openCreateShop(int entityId, DialogueDocument document) {
        NpcShopEditorScreen screen = new NpcShopEditorScreen(entityId, document, ShopDocument.empty());
        // The save-as name starts as the shop id left after loading the empty document.
        screen.shopSaveAsName = screen.shopId;
        return screen;
    }

    private NpcShopEditorScreen(int entityId, DialogueDocument document, ShopDocument shopDocument,
            String savedSnapshot) {
        super(LorvifenGameEditorText.literal("Lorvifen RPG Maker - NPC Shop"));
        this.entityId = entityId;
        jsonPipeline = EditorJsonPipeline.forEditor(entityId, this);
        this.document = document == null ? DialogueDocument.defaults() : document.copy();
        loadShop(shopDocument == null ? ShopDocument.defaults() : shopDocument.copy());
        // Reopens in sell mode when session memory says the last screen for this NPC shop was the
        // sell editor.
        if ("editor_sell".equals(EditorSessionMemory.resumableEditorScreenId("npc_shop", entityId))) {
            itemEditMode = "sell";
        }
        loadInventoryPanelUi();
        // A blank snapshot falls back to the state just loaded, so a freshly opened screen starts
        // with no unsaved changes.
        this.savedSnapshot = savedSnapshot != null && !savedSnapshot.isBlank()
                ? savedSnapshot : currentSnapshot();
        // Undo starts from the loaded state, so the first undo cannot step back before it.
        undoHistory.reset(currentSnapshot());
    }

    private void addMultilineBox(String key, int x, int y, int width, int height,
            String value, int limit) {
        ShopItem product = selectedItem();
        // The description box is styled only while a product is selected. Its styles live in the
        // product's "descriptionStyles".
        EditorMultilineField box = "description".equals(key) && product != null
                ? new EditorStyledMultilineField(font, x, y, width, height,
                LorvifenGameEditorText.literal(ui("description")), limit, value,
                () -> product.source.has("descriptionStyles") && product.source.get("descriptionStyles").isJsonArray()
                        ? product.source.getAsJsonArray("descriptionStyles") : new JsonArray(),
                styles -> product.source.add("descriptionStyles", styles))
                : new EditorMultilineField(font, x, y, width, height,
                LorvifenGameEditorText.literal(key), limit, value);
        // The box is stored even when it is clipped out, so descriptionField() and value syncing
        // still find it.
        multilineBoxes.put(key, box);
        // A widget is added only when it lies wholly inside the active clip. The check counts 8 px
        // beyond the box width, so a box within 8 px of the clip's right edge is also left out. A
        // box that is left out is neither drawn nor given input.
        if (activeWidgetClip == null
                || activeWidgetClip.fullyContains(x, y, width + 8, height)) {
            addRenderableWidget(box);
        }
    }

    private EditorStyledMultilineField descriptionField() {
        // Null when there is no description box or it is the plain field.
        return multilineBoxes.get("description") instanceof EditorStyledMultilineField field
                ? field : null;
    }

    private boolean descriptionStyleOpen() {
        return descriptionField() != null && descriptionField().styleOpen();
    }

    private List<GuiEventListener> visibleEditorFields() {
        List<GuiEventListener> visible = new ArrayList<>(visibleFieldBoxes());
        for (EditorMultilineField box : multilineBoxes.values()) {
            // Only boxes that passed the clip check are in children(), so boxes clipped out are
            // skipped here.
            if (children().contains(box)) visible.add(box);
        }
        return visible;
    }

    private Button listCheckbox(int x, int y, String narration,
            BooleanSupplier value, Runnable action) {
        Button b = ShopEditorControls.create(x, y, 20, narration,
                ShopEditorControls.Kind.ROW_CHECKBOX, value, clicked -> {
                    // The clicked button is recorded before the action runs, so the action sees it
                    // as currencyModeAnchor.
                    currencyModeAnchor = clicked;
                    action.run();
                });
        // Same clip rule as the multiline boxes, using the checkbox's fixed 20x20 size.
        if (activeWidgetClip == null
                || activeWidgetClip.fullyContains(x, y, 20, 20)) addRenderableWidget(b);
        return b;
    }

    private void drawRequiredItemRows(GuiGraphicsExtractor g, int mx, int my) {
        for (FormCostRow r : formCostRows) {
            DrmUiSkinRenderer.drawClientListCard(g, r.x, r.y, r.width, r.height,
                    barterChecked.contains(r.row), inside(mx, my, r.x, r.y, r.width, r.height));
            int x = r.x + 28;
            int y = r.y + 2;
            // Falls back to a plain bordered 28x28 slot when the skin does not draw one.
            if (!DrmUiSkinRenderer.drawClientScaledItemSlot(g, x, y, 28, 28)) {
                g.fill(x, y, x + 28, y + 28, 0xFF17212B);
                g.outline(x, y, 28, 28, 0xFF445264);
            }
            ItemStack stack = ShopItemFactory.currencyStack(
                    ShopDocument.string(r.row, "item", ""),
                    ShopDocument.string(r.row, "nbt", ""));
            // A zero, negative or missing count is shown as 1.
            stack.setCount(Math.max(1, ShopDocument.intValue(r.row, "count", 1)));
            // The 1 px inset clips to the slot's 26x26 interior. At 1.5x scale a 16 px item
            // becomes 24 px. Drawn at +2 it ends at x+26, inside the clip that ends at x+27.
            GuiPoseScissor.push(g, x + 1, y + 1, 26, 26);
            g.pose().pushMatrix();
            try {
                g.pose().translate(x + 2, y + 2);
                g.pose().scale(1.5F, 1.5F);
                ItemRenderUtil.renderWithCount(g, font, stack, 0, 0);
            } finally {
                g.nextStratum();
                g.pose().popMatrix();
                g.disableScissor();
            }
        }
        // Each rule is {x, y, width, height}.
        for (int[] line : formRules) {
            g.fill(line[0], line[1], line[0] + line[2], line[1] + line[3], 0xFF3A4654);
        }
        g.nextStratum();
    }

    /**
     * An empty draft passes only when `emptyAllowed` is true. Otherwise every row must parse and
     * resolve to a non-empty currency stack.
     */
    private boolean validateRequiredItemDraft(boolean emptyAllowed) {
        if (emptyAllowed && barterDraft.isEmpty()) {
            barterError = "";
            return true;
        }
        // Wraps the draft under "requiredItems" so ShopBarterCosts.read can parse it the same way
        // it reads a product.
        JsonObject product = new JsonObject();
        product.add("requiredItems", barterDraft);
        try {
            for (ShopBarterCosts.Cost cost : ShopBarterCosts.read(product)) {
                if (ShopItemFactory.currencyStack(cost.item(), cost.nbt()).isEmpty()) {
                    // An unresolvable item is turned into the same failure path as a parse error.
                    throw new IllegalArgumentException();
                }
            }
            barterError = "";
            return true;
        } catch (RuntimeException invalid) {
            barterError = shopEditorText("barter.invalid", "Invalid required items");
            showStatus(barterError);
            return false;
        }
    }

    private void removeRequiredItems(JsonObject only) {
        syncFields();
        // Nothing is removed while the draft is invalid. The error is set and shown, and the rows
        // stay as they were.
        if (!validateRequiredItemDraft(false)) return;
        // Walks backwards so that removing index i does not shift the rows still to be visited.
        for (int i = barterDraft.size() - 1; i >= 0; i--) {
            JsonObject row = barterDraft.get(i).getAsJsonObject();
            // Reads as `only == row || (only == null && checked)`. A non-null `only` removes just
            // that exact row object. A null `only` removes every checked row.
            if (only == row || only == null && barterChecked.contains(row)) {
                barterChecked.remove(row);
                barterDraft.remove(i);
            }
        }
        // Re-runs init so the cost rows and widgets are rebuilt from the shortened draft.
        init();
    }

    private void drawShopWorkspace(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // The hit lists are cleared every frame and refilled while drawing, so clicks test against
        // the latest layout.
        completeLabels.beginFrame();
        activeCompleteLists.clear();
        int sw = editorWidth();
        int sh = editorHeight();
        itemRows.clear();
        inventorySlots.clear();
        renderedInventoryPanelH = 0;
        renderedInventoryPanelW = 0;
        // The preview tooltip is reset each frame and only set again if something is hovered this
        // frame.
        shopPreviewTooltipStack = ItemStack.EMPTY;
        graphics.fill(0, 0, sw, sh, 0xFF111820);
        graphics.nextStratum();
        EditorTopbarLayout.drawDivider(graphics, sw);
        DrmUiSkinRenderer.drawClientMainPanel(graphics, 12, 50, sw - 24, sh - 62, 0xFF181E26, 0xFF3A3F4A);
        DrmUiSkinRenderer.drawClientPanel(graphics, 16, 54, 238, sh - 70, 0xB51F2228, 0xFF3A3F4A);
        DrmUiSkinRenderer.drawClientPanel(graphics, 268, 54, sw - 284, sh - 70, 0xB51F2228, 0xFF3A3F4A);
        DrmUiSkinRenderer.drawClientVerticalDivider(graphics, 260, 64, sh - 88, 0xFF556172);
        graphics.nextStratum();
        drawItemRows(graphics, 24, 124, 224, sh - 154);
        graphics.nextStratum();
        graphics.pose().pushMatrix();
        graphics.pose().translate(0.0F, 0.0F);
        try {
            // Clips cost rows and labels to the details viewport so content scrolled out of view
            // is not drawn over other panels.
            enableEditorScissor(graphics, itemDetailsViewportX, itemDetailsViewportY,
                    itemDetailsViewportX + itemDetailsViewportW, itemDetailsViewportY + itemDetailsViewportH);
            try {
                drawRequiredItemRows(graphics, mouseX, mouseY);
                for (FormLabel label : formLabels) {
                    graphics.textWithWordWrap(font, LorvifenGameEditorText.literal(label.text), label.x, label.y,
                            label.width, DrmTextColor.legacy(label.color));
                }
            } finally {
                disableEditorScissor(graphics);
            }
            drawItemDetailsScrollbar(graphics);
            // While an overlay is open, move the mouse off-screen so underlying widgets show no hover.
            super.render(graphics, shopOverlayOpen() ? -1000 : mouseX,
                    shopOverlayOpen() ? -1000 : mouseY, partialTick);
            drawStyledButtons(graphics, shopOverlayOpen() ? -1000 : mouseX,
                    shopOverlayOpen() ? -1000 : mouseY);
            // No drag ghost is drawn over an open overlay.
            if (!shopOverlayOpen()) {
                drawShopItemDragGhost(graphics, mouseX, mouseY);
            }
        } finally {
            graphics.nextStratum();
            graphics.pose().popMatrix();
        }
        // Overlays are drawn after the pose is popped, above the workspace. The close confirmation
        // comes last, so it sits above any overlay.
        if (shopOverlayOpen()) {
            EditorFlyoutUi.begin(graphics, sw, sh);
            try {
                drawShopOverlay(graphics, mouseX, mouseY, partialTick);
            } finally {
                EditorFlyoutUi.end(graphics);
            }
        }
        if (closeConfirmOpen) {
            EditorFlyoutUi.begin(graphics, sw, sh);
            try {
                drawCloseConfirm(graphics, mouseX, mouseY);
            } finally {
                EditorFlyoutUi.end(graphics);
            }
        }
    }

    private record StyledButton(Button button, int x, int y, int width, int height, String label, boolean disabled) {}

    private record FormLabel(String text, int x, int y, int width, int color) {}

    private record FormCostRow(JsonObject row, int x, int y, int width, int height) {}

    private record FieldStyle(EditBox box, int x, int y, int width, int height) {}

    private record ItemRow(int x, int y, int width, int height, int index) {
        /**
         * Edges are inclusive, so the right and bottom pixel lines also count as inside.
         */
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }
    }

    private static final class WidgetClip {
        final int x;
        final int y;
        final int width;
        final int height;

        WidgetClip(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            // Width and height are at least 1, so a zero or negative clip still has an area.
            this.width = Math.max(1, width);
            this.height = Math.max(1, height);
        }

        /**
         * The other rectangle's size is also raised to at least 1 before the containment test.
         */
        boolean fullyContains(int otherX, int otherY, int otherWidth, int otherHeight) {
            return otherX >= x && otherY >= y
                    && otherX + Math.max(1, otherWidth) <= x + width
                    && otherY + Math.max(1, otherHeight) <= y + height;
        }
    }

    private record InventorySlotHit(int x, int y, int width, int height, int index) {
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }
    }

    private record PreviewItemRow(int x, int y, int width, int height, int index) {
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }
    }

    private record ShopFileRow(int x, int y, int width, int height, int index) {
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }
    }

    private record CurrencyRow(int x, int y, int width, int height, int index) {
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }
    }

    private record InventoryItemEntry(String itemId, String nbt, int count, String displayName) {}

    private record OverlayButton(int x, int y, int width, int height, String label, Runnable action) {
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }
    }
}
