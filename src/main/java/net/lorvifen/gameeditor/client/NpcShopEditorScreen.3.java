package net.lorvifen.gameeditor.client;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.lorvifen.gameeditor.LorvifenGameEditorNetwork;
import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.api.client.EditorFlyoutUi;
import net.lorvifen.gameeditor.api.client.EditorJsonViewer;
import net.lorvifen.gameeditor.api.client.EditorLabelList;
import net.lorvifen.gameeditor.api.client.ServerJsonClientReceiver;
import net.lorvifen.gameeditor.client.compat.EditBox;
import net.lorvifen.gameeditor.dialogue.DialogueDocument;
import net.lorvifen.gameeditor.shop.ShopDocument;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

/**
 * Editor screen for one NPC's shop. Every state change calls init(), which clears and rebuilds all
 * widgets and hit lists from the current fields. Mouse input is converted to editor coordinates
 * before any hit test.
 */
final class NpcShopEditorScreen extends LorvifenEditorScreen implements ServerJsonClientReceiver {
    private final EditorFilePathBar filePathBar = new EditorFilePathBar();
    private final LabelViewportGroup completeLabels = new LabelViewportGroup();
    private final List<EditorLabelList> activeCompleteLists = new ArrayList<>();
    private final Map<String, EditorMultilineField> multilineBoxes = new HashMap<>();
    private final int entityId;
    private final DialogueDocument document;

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

    private String shopId = "npc_shop";
    private boolean shopLoadOpen;
    private boolean shopSaveAsOpen;
    private boolean shopGuiPickerOpen;
    private boolean shopPreviewOpen;
    private boolean currencyModeFlyoutOpen;
    private boolean currencyPickerOpen;
    private boolean currencyItemPickerOpen;
    private boolean currencyJsonPickerOpen;
    private boolean barterOpen;
    private JsonArray barterDraft = new JsonArray();
    private String shopSaveAsName = "";
    private String shopLoadSearch = "";
    private String shopGuiSearch = "";
    private String currencyItemSearch = "";
    private String currencyJsonSearch = "";
    private int shopLoadScroll;
    private int shopLoadIndex;
    private boolean shopLoadScrollbarDragging;
    private boolean shopGuiScrollbarDragging;
    private boolean shopPreviewScrollbarDragging;
    private final EditorUndoHistory undoHistory = new EditorUndoHistory(80);
    private boolean restoringUndoSnapshot;
    private boolean closeConfirmOpen;
    private boolean returnToApplyUiPending;
    private boolean forceClosing;
    /**
     * Starts at Integer.MIN_VALUE. A drag always clamps it to 16 or more.
     */
    private int inventoryPanelX = Integer.MIN_VALUE;
    private int inventoryPanelY = Integer.MIN_VALUE;
    private int renderedInventoryPanelW;
    private int renderedInventoryPanelH;
    private boolean draggingInventoryPanel;
    private int inventoryDragOffsetX;
    private int inventoryDragOffsetY;
    private boolean draggingShopItem;
    private int itemListScroll;
    private boolean itemListScrollbarDragging;
    private int itemDetailsScroll;
    private boolean itemDetailsScrollbarDragging;

    private record ItemRow(int x, int y, int width, int height, int index) {
        boolean contains(double mouseX, double mouseY) { return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height; }
    }

    private record InventorySlotHit(int x, int y, int width, int height, int index) {
        boolean contains(double mouseX, double mouseY) { return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height; }
    }

    @Override
    protected void init() {
        filePathBar.clear();
        // Every rebuild records an undo snapshot, except while a snapshot is being restored, so
        // undo/redo never pushes its own result back onto the history.
        if (!restoringUndoSnapshot) undoHistory.record(currentSnapshot());
        // Remembers buy or sell mode per entity so the editor can reopen on the same tab.
        EditorSessionMemory.rememberActiveEditorScreen("npc_shop", editingSellItems() ? "editor_sell" : "editor_buy", entityId);
        clearScreenWidgets();
        boxes.clear();
        multilineBoxes.clear();
        itemRows.clear();
        inventorySlots.clear();
        shopFileRows.clear();
        currencyRows.clear();
        previewItemRows.clear();
        overlayButtons.clear();
        styledButtons.clear();
        fieldStyles.clear();
        activeWidgetClip = null;

        requestEditorDefaultsIfNeeded();
        EditorNavigationButtons.add(this, this::addButton, this::syncFields);

        addButton(68, 16, 20, LorvifenGameEditorText.translate("lorvifen.hud_maker.button.editors"), button -> {
            syncFields();
            EditorGuiScaleGuard.openUnscaledScreen(new EditorSelectScreen(entityId, document));
        });
        addButton(94, 16, 20, LorvifenGameEditorText.translate("lorvifen.hud_maker.button.create_new"), button -> {
            syncFields();
            EditorSessionMemory.clearJsonSource();
            loadShop(ShopDocument.empty());
            applyDefaultCurrencyToDraft();
            shopLoadOpen = false;
            shopSaveAsOpen = false;
            shopGuiPickerOpen = false;
            shopPreviewOpen = false;
            currencyModeFlyoutOpen = false;
            currencyPickerOpen = false;
            currencyItemPickerOpen = false;
            currencyJsonPickerOpen = false;
            shopSaveAsName = shopId;
            showStatus("Created new blank NPC shop.");
            // Overlay flags are cleared before init() so the rebuild adds no overlay boxes for the
            // new blank shop.
            init();
        });
        addButton(120, 16, 20, LorvifenGameEditorText.translate("lorvifen.hud_maker.button.load"), button -> {
            syncFields();
            refreshShopLoadFiles();
            shopLoadOpen = true;
            shopSaveAsOpen = false;
            shopGuiPickerOpen = false;
            shopPreviewOpen = false;
            currencyModeFlyoutOpen = false;
            currencyPickerOpen = false;
            currencyItemPickerOpen = false;
            currencyJsonPickerOpen = false;
            shopLoadScroll = 0;
            shopLoadIndex = 0;
            shopLoadSearch = "";
            init();
        });
        // Protected shops show a disabled Save; Save As stays available.
        if (currentShopSaveProtected()) {
            addDisabledButton(146, 16, 20, "Save");
        } else {
            addButton(146, 16, 20, LorvifenGameEditorText.translate("lorvifen.hud_maker.button.save"), button -> {
                syncFields();
                saveShop();
            });
        }
        addButton(172, 16, 20, LorvifenGameEditorText.translate("lorvifen.hud_maker.button.save_as"), button -> {
            syncFields();
            // Save As name falls back from the last Save As name to the shop id, then to
            // "npc_shop".
            shopSaveAsName = sanitize(firstNonBlank(shopSaveAsName, shopId, "npc_shop"));
            shopSaveAsOpen = true;
            shopLoadOpen = false;
            shopGuiPickerOpen = false;
            shopPreviewOpen = false;
            currencyModeFlyoutOpen = false;
            currencyPickerOpen = false;
            currencyItemPickerOpen = false;
            currencyJsonPickerOpen = false;
            init();
        });
        addButton(198, 16, 20, LorvifenGameEditorText.translate("lorvifen.hud_maker.button.reset"), button -> resetShopDraft());
        int actionX = 228;
        addButton(actionX, 16, 70, LorvifenGameEditorText.translate("lorvifen.hud_maker.tab.preview"), button -> openShopPreview());
        actionX += 78;
        addButton(actionX, 16, 20, "?", button -> {
            syncFields();
            EditorGuiScaleGuard.openUnscaledScreen(new EditorShortcutHelpScreen(this));
        });
        // Apply UI is offered only when the editor is bound to an entity (non-negative id).
        if (entityId >= 0) {
            actionX += 28;
            addButton(actionX, 16, 78, LorvifenGameEditorText.translateOrFallback("lorvifen.editor.topbar.apply_ui", "Apply UI"), button -> requestApplyUi());
        }

        buildShopWorkspace();
        int screenWidth = editorWidth();
        int screenHeight = editorHeight();
        if (barterOpen) {
            EditorFlyoutUi.LoadLayout layout = EditorJsonViewer.layout(screenWidth, screenHeight);
            for (int i = 0; i < barterDraft.size(); i++) {
                JsonObject row = barterDraft.get(i).getAsJsonObject();
                // Barter rows sit 26 px apart starting 88 px below the flyout top; row 2 is at top
                // + 140. Box keys barterItem{i}/barterCount{i} are read back by index.
                int y = layout.y() + 88 + i * 26;
                addBox("barterItem" + i, layout.x() + 70, y, 390, ShopDocument.string(row, "item", ""), 160);
                addBox("barterCount" + i, layout.x() + 470, y, 64, ShopDocument.string(row, "count", "1"), 10);
            }
        }
        if (shopLoadOpen) {
            EditorFlyoutUi.LoadLayout loadLayout = EditorJsonViewer.layout(screenWidth, screenHeight);
            EditBox search = addBox("shopLoadSearch", loadLayout.searchX(), loadLayout.searchY(), loadLayout.searchWidth(), shopLoadSearch, 96);
            search.setHint(Component.literal(LorvifenGameEditorText.translateOrFallback("lorvifen.editor.select.search", "Search")));
        }
        if (shopSaveAsOpen) {
            EditorFlyoutUi.SaveAsLayout saveAs = EditorFlyoutUi.jsonSaveAsLayout(screenWidth, screenHeight);
            addBox("shopSaveAsName", saveAs.nameX(), saveAs.nameY(), saveAs.nameWidth(), firstNonBlank(shopSaveAsName, shopId, "npc_shop"), 96);
        }
        if (shopGuiPickerOpen) {
            EditorFlyoutUi.LoadLayout layout = EditorJsonViewer.layout(screenWidth, screenHeight);
            EditBox search = addBox("shopGuiSearch", layout.searchX(), layout.searchY(), layout.searchWidth(), shopGuiSearch, 96);
            search.setHint(LorvifenGameEditorText.literal(LorvifenGameEditorText.translateOrFallback("lorvifen.editor.select.search", "Search")));
        }
        if (currencyItemPickerOpen) {
            // Width is screen minus 80, clamped to 320..460, and centered. A 1000 px screen gives
            // w 460 and x 270.
            int w = Math.min(460, Math.max(320, screenWidth - 80));
            int x = (screenWidth - w) / 2;
            int y = 92;
            addBox("currencyItemSearch", x + 92, y + 58, w - 128, currencyItemSearch, 96);
        }
        if (currencyJsonPickerOpen) {
            // Same layout with a 360..620 width range.
            int w = Math.min(620, Math.max(360, screenWidth - 80));
            int x = (screenWidth - w) / 2;
            int y = 92;
            addBox("currencyJsonSearch", x + 92, y + 58, w - 128, currencyJsonSearch, 96);
        }
    }

    @Override
    public void onClose() {
        // A normal close goes through requestClose(). Only a forced close releases the editor hold
        // on the entity and actually closes.
        if (!forceClosing) {
            requestClose();
            return;
        }
        LorvifenGameEditorNetwork.releaseEditor(entityId);
        super.onClose();
    }

    @Override
    public void render(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        renderScaled(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public List<? extends GuiEventListener> children() {
        return super.children();
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The dropdown layer sees clicks before any other handler.
        if (EditorDropdownLayer.click(this, mouseX, mouseY, button)) return true;
        return handleMouseClicked(mouseX, mouseY, button);
    }

    private boolean handleMouseClicked(double mouseX, double mouseY, int button) {
        double editorMouseX = toEditorMouse(mouseX);
        double editorMouseY = toEditorMouse(mouseY);
        // Completion lists take clicks first, except while the close confirmation is open. That
        // confirmation then consumes every click.
        if (!closeConfirmOpen && completeClick(editorMouseX, editorMouseY, button)) return true;
        if (closeConfirmOpen) return handleCloseConfirmClick(editorMouseX, editorMouseY);
        if (shopOverlayOpen()) {
            return handleShopOverlayClick(editorMouseX, editorMouseY, button);
        }
        // A right click on the description field opens its style popup instead of passing through
        // to widgets.
        if (button == 1 && descriptionField() != null && descriptionField().openStyle(editorMouseX, editorMouseY, editorWidth(), editorHeight())) {
            syncFields();
            return true;
        }
        if (button == 0 && beginItemDetailsScrollbarDrag(editorMouseX, editorMouseY)) return true;
        // Iterate over a copy because a listener's click handler may call init(), which clears and
        // refills children() mid-loop.
        for (GuiEventListener listener : List.copyOf(children())) {
            if (invokeMouseClicked(listener, editorMouseX, editorMouseY, button)) {
                // Focus the listener only if it survived that rebuild; otherwise clear focus so no
                // detached widget holds it.
                invokeFocus(children().contains(listener) ? listener : null);
                return true;
            }
        }
        // Everything below reacts to the left button only.
        if (button != 0) return false;
        if (shopItemScrollbarContains(editorMouseX, editorMouseY)) {
            itemListScrollbarDragging = true;
            updateItemListScrollFromMouse(editorMouseY);
            return true;
        }
        for (ItemRow row : itemRows) {
            if (row.contains(editorMouseX, editorMouseY)) {
                syncFields();
                setActiveSelectedIndex(row.index);
                startShopItemDrag(row.index, editorMouseX, editorMouseY);
                init();
                return true;
            }
        }
        for (InventorySlotHit slot : inventorySlots) {
            if (slot.contains(editorMouseX, editorMouseY)) {
                // A filled slot is applied to the selected item. An empty slot acts as a grip for
                // moving the panel.
                if (!inventoryStackAt(slot.index).isEmpty()) {
                    applyInventorySlot(slot.index);
                    return true;
                }
                return startInventoryPanelDrag(editorMouseX, editorMouseY);
            }
        }
        if (startInventoryPanelDrag(editorMouseX, editorMouseY)) return true;
        return false;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (EditorDropdownLayer.drag(this, mouseY)) return true;
        return handleMouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    private boolean handleMouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Drag priority: completion labels, the style popup, multiline boxes, then scrollbars,
        // item drag and panel drag.
        if (completeLabels.dragged(toEditorMouse(mouseX), toEditorMouse(mouseY), button)) return true;
        for (EditorLabelList list : activeCompleteLists) {
            if (list.mouseDragged(toEditorMouse(mouseX), toEditorMouse(mouseY), button)) return true;
        }
        if (descriptionStyleOpen()) return descriptionField().dragStyle(toEditorMouse(mouseX), toEditorMouse(mouseY), button);
        if (!shopOverlayOpen() && !closeConfirmOpen) {
            for (EditorMultilineField box : multilineBoxes.values()) {
                // Only boxes currently registered as children may take the drag.
                if (children().contains(box) && box.drag(toEditorMouse(mouseX), toEditorMouse(mouseY), button, toEditorMouse(dragX), toEditorMouse(dragY))) return true;
            }
        }
        if (itemDetailsScrollbarDragging && button == 0) {
            updateItemDetailsScrollFromMouse(toEditorMouse(mouseY));
            return true;
        }
        if (itemListScrollbarDragging && button == 0) {
            updateItemListScrollFromMouse(toEditorMouse(mouseY));
            return true;
        }
        if (shopPreviewScrollbarDragging && button == 0) {
            updateShopPreviewScrollFromMouse(toEditorMouse(mouseY));
            return true;
        }
        if (shopLoadScrollbarDragging && button == 0) {
            updateShopLoadScrollFromMouse(toEditorMouse(mouseY));
            return true;
        }
        if (shopGuiScrollbarDragging && button == 0) {
            updateShopGuiScrollFromMouse(toEditorMouse(mouseY));
            return true;
        }
        if (draggingShopItem && button == 0) {
            updateShopItemDrag(toEditorMouse(mouseX), toEditorMouse(mouseY));
            return true;
        }
        if (draggingInventoryPanel && button == 0) {
            // Before the panel has been rendered its size is unknown, so 204x104 is used. The
            // max(...) keeps the range non-empty when the panel is larger than the screen. With
            // editorWidth 400 and width 204, x is clamped to 16..180.
            int panelW = renderedInventoryPanelW <= 0 ? 204 : renderedInventoryPanelW;
            int panelH = renderedInventoryPanelH <= 0 ? 104 : renderedInventoryPanelH;
            int maxX = Math.max(16, editorWidth() - panelW - 16);
            int maxY = Math.max(56, editorHeight() - panelH - 16);
            // Subtracting the grab offset keeps the point first clicked under the cursor.
            int nextX = (int) Math.round(toEditorMouse(mouseX)) - inventoryDragOffsetX;
            int nextY = (int) Math.round(toEditorMouse(mouseY)) - inventoryDragOffsetY;
            inventoryPanelX = clamp(nextX, 16, maxX);
            inventoryPanelY = clamp(nextY, 56, maxY);
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (EditorDropdownLayer.release(this)) return true;
        return handleMouseReleased(mouseX, mouseY, button);
    }

    private boolean handleMouseReleased(double mouseX, double mouseY, int button) {
        // Use |= rather than || so every list receives the release, even after one has consumed
        // it.
        boolean completeRelease = completeLabels.released(button);
        for (EditorLabelList list : activeCompleteLists) completeRelease |= list.mouseReleased(button);
        if (completeRelease) return true;
        if (!shopOverlayOpen() && !closeConfirmOpen) {
            // All multiline boxes get the release and it is never consumed here, so a selection
            // drag ends even if the pointer left the box.
            for (EditorMultilineField box : multilineBoxes.values()) box.release(toEditorMouse(mouseX), toEditorMouse(mouseY), button);
        }
        if (itemDetailsScrollbarDragging && button == 0) {
            itemDetailsScrollbarDragging = false;
            return true;
        }
        if (itemListScrollbarDragging && button == 0) {
            itemListScrollbarDragging = false;
            return true;
        }
        if (shopPreviewScrollbarDragging && button == 0) {
            shopPreviewScrollbarDragging = false;
            return true;
        }
        if (shopLoadScrollbarDragging && button == 0) {
            shopLoadScrollbarDragging = false;
            return true;
        }
        if (shopGuiScrollbarDragging && button == 0) {
            shopGuiScrollbarDragging = false;
            return true;
        }
        if (draggingShopItem && button == 0) {
            // Apply the release position once more before finishing, so the drop lands where the
            // button was let go.
            updateShopItemDrag(toEditorMouse(mouseX), toEditorMouse(mouseY));
            finishShopItemDrag();
            return true;
        }
        if (draggingInventoryPanel && button == 0) {
            draggingInventoryPanel = false;
            // Persist the panel position only once the drag ends.
            saveInventoryPanelUi();
            return true;
        }
        return false;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // List clipboard shortcuts are skipped while a dropdown is open, so the dropdown gets
        // those keys.
        if (!EditorDropdownLayer.isOpen(this) && handleListClipboard(keyCode, modifiers)) return true;
        if (EditorDropdownLayer.key(this, keyCode)) return true;
        if (descriptionStyleOpen()) {
            // 256 is the GLFW escape key. While the style popup is open it swallows every key.
            if (keyCode == 256) descriptionField().closeStyle();
            return true;
        }
        if (barterOpen) {
            if (keyCode == 256) {
                closeShopOverlay();
                return true;
            }
            // Tab order runs row by row, item box then count box, matching the keys created in
            // init().
            List<EditBox> fields = new ArrayList<>();
            for (int i = 0; i < barterDraft.size(); i++) {
                fields.add(boxes.get("barterItem" + i));
                fields.add(boxes.get("barterCount" + i));
            }
            if (EditorFocusTraversal.handleTab(this, fields, keyCode, modifiers)) return true;
            return super.keyPressed(keyCode, scanCode, modifiers);
        }
        if (EditorShortcutController.undo(this, keyCode, modifiers, this::undoEditorChange)) return true;
        if (EditorShortcutController.redo(this, keyCode, modifiers, this::redoEditorChange)) return true;
        if (EditorShortcutController.save(this, keyCode, modifiers, () -> {
            // On a protected shop the save shortcut is still consumed but does nothing, matching
            // the disabled Save button.
            if (!currentShopSaveProtected()) {
                syncFields();
                saveShop();
            }
        })) return true;
        if (keyCode == 256) return handleEscapeKey();
        if (EditorFocusTraversal.handleTabWidgets(this, visibleEditorFields(), keyCode, modifiers)) return true;
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * Escape cancels the innermost state first: drags, then the close confirmation, then any
     * overlay, and only then requests closing. It always consumes the key.
     */
    private boolean handleEscapeKey() {
        if (itemDetailsScrollbarDragging) {
            itemDetailsScrollbarDragging = false;
            return true;
        }
        if (draggingShopItem) {
            resetShopItemDrag();
            return true;
        }
        if (itemListScrollbarDragging) {
            itemListScrollbarDragging = false;
            return true;
        }
        if (closeConfirmOpen) {
            closeConfirmOpen = false;
            // Cancelling the confirmation also drops a pending return to Apply UI.
            returnToApplyUiPending = false;
            init();
            return true;
        }
        if (shopOverlayOpen()) {
            closeShopOverlay();
            return true;
        }
        requestClose();
        return true;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double delta) {
        if (EditorDropdownLayer.wheel(this, delta)) return true;
        double editorMouseX = toEditorMouse(mouseX);
        double editorMouseY = toEditorMouse(mouseY);
        if (!closeConfirmOpen && completeWheel(editorMouseX, editorMouseY, delta)) return true;
        if (descriptionStyleOpen()) {
            return true;
        }
        if (barterOpen) {
            return true;
        }
        if (!shopOverlayOpen() && !closeConfirmOpen) {
            for (EditorMultilineField box : multilineBoxes.values()) {
                if (children().contains(box) && box.wheel(editorMouseX, editorMouseY, delta)) return true;
            }
        }
        if (shopPreviewOpen && shopOverlayRectContains(editorMouseX, editorMouseY)) {
            // Wheel down (negative delta) moves the preview forward one step, wheel up moves it
            // back.
            nudgeShopPreview(delta < 0 ? 1 : -1);
            return true;
        }
        if (shopOverlayOpen() && shopOverlayRectContains(editorMouseX, editorMouseY)) {
            if (shopLoadOpen) {
                // Read the typed search text into shopLoadSearch before init(), because init()
                // recreates the search box from this field and would otherwise drop the edit.
                shopLoadSearch = rawFieldOr("shopLoadSearch", shopLoadSearch).trim();
            }
            int visible = activeOverlayVisibleRows();
            // Scroll range is list size minus visible rows, floored at 0. For example, 30 files
            // with 10 visible rows allow scroll 0..20.
            int maxScroll = Math.max(0, activeOverlayListSize() - visible);
            int next = clamp(activeOverlayScroll() + (delta < 0 ? 1 : -1), 0, maxScroll);
            setActiveOverlayScroll(next);
            // The currency item picker is not rebuilt on scroll, so its search box is not
            // recreated.
            if (!currencyItemPickerOpen) init();
            return true;
        }
        if (!shopOverlayOpen() && !closeConfirmOpen && itemDetailsScrollAreaContains(editorMouseX, editorMouseY)) {
            // Each wheel notch moves details by 24 px. Fields are synced before init() because the
            // rebuilt boxes take their text from the draft.
            int next = clamp(itemDetailsScroll + (delta < 0 ? 24 : -24), 0, itemDetailsMaxScroll());
            if (next != itemDetailsScroll) {
                syncFields();
                itemDetailsScroll = next;
                init();
            }
            // Consume the wheel only when the details area can actually scroll.
            return itemDetailsMaxScroll() > 0;
        }
        if (!shopOverlayOpen() && !closeConfirmOpen && inside(editorMouseX, editorMouseY, shopItemListX(), shopItemListY(), shopItemListWidth(), shopItemListHeight())) {
            int visible = visibleShopItemRows();
            int maxScroll = Math.max(0, activeItems().size() - visible);
            // The item list scrolls one row per notch without a rebuild. Any held item drag is
            // reset, since the rows under it have shifted.
            int next = clamp(itemListScroll + (delta < 0 ? 1 : -1), 0, maxScroll);
            if (next != itemListScroll) {
                itemListScroll = next;
                resetShopItemDrag();
                return true;
            }
        }
        return false;
    }

}
