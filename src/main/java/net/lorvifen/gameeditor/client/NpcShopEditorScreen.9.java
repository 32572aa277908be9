package net.lorvifen.gameeditor.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.LorvifenRegistryUtil;
import net.lorvifen.gameeditor.api.client.EditorLabelList;
import net.lorvifen.gameeditor.api.client.EditorLabelUi;
import net.lorvifen.gameeditor.api.client.ServerJsonClientReceiver;
import net.lorvifen.gameeditor.client.compat.DrmTextColor;
import net.lorvifen.gameeditor.compat.CobbleDollarsCompat;
import net.lorvifen.gameeditor.compat.NumismaticsCompat;
import net.lorvifen.gameeditor.shop.ShopBarterCosts;
import net.lorvifen.gameeditor.shop.ShopCurrencySpec;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import org.lwjgl.glfw.GLFW;

final class NpcShopEditorScreen extends LorvifenEditorScreen implements ServerJsonClientReceiver {

    private final Map<String, EditorLabelList> completeLists = new HashMap<>();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Identity-based so that two cost entries with equal JSON still keep separate checked state;
     * Gson's JsonObject compares by content, so a plain set would merge them.
     */
    private final Set<JsonObject> barterChecked = Collections.newSetFromMap(new IdentityHashMap<>());
    private final List<InventorySlotHit> inventorySlots = new ArrayList<>();
    private String shopGuiSource = "default";
    private String shopGuiJsonFileName = "default_shop_gui.json";
    private String shopGuiJsonPath = "default_shop_gui.json";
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
    private boolean barterOpen;
    private boolean clipboardCostsFocus;
    private JsonArray barterDraft = new JsonArray();
    private String shopGuiSearch = "";
    private int shopGuiScroll;
    private String shopGuiFolder = "";
    private String shopGuiSelectedPath = "";
    private boolean shopGuiPathChoices;
    private boolean closeConfirmOpen;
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
    private int draggedShopItemIndex = -1;
    private double shopItemDragGrabOffsetX;
    private double shopItemDragGrabOffsetY;
    private int shopItemDragWidth;
    private int shopItemDragHeight;
    private boolean shopItemDragMoved;
    private int itemListScroll;
    private boolean itemListScrollbarDragging;
    private int itemDetailsScroll;

    private record InventorySlotHit(int x, int y, int width, int height, int index) {
        boolean contains(double mouseX, double mouseY) {
            // Both edges are inclusive. A slot at x=10 with width 18 accepts 10 through 28, so
            // neighbouring slots share an edge pixel.
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }
    }

    private void drawShopItemDragGhost(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        List<ShopItem> source = activeItems();
        // Re-checks the index because the active list can shrink or switch while a drag is held.
        // Nothing is drawn until the pointer has moved.
        if (!draggingShopItem || !shopItemDragMoved || draggedShopItemIndex < 0
                || draggedShopItemIndex >= source.size()) {
            return;
        }
        ShopItem item = source.get(draggedShopItemIndex);
        int width = Math.max(120, shopItemDragWidth);
        int height = Math.max(20, shopItemDragHeight);
        EditorListDragUi.drawGhost(graphics, mouseX, mouseY, shopItemDragGrabOffsetX, shopItemDragGrabOffsetY,
                width, height, editorWidth(), editorHeight(), rect -> {
            ItemStack stack = stackWithNbt(stackFromItemId(item.itemId), item.nbt);
            if (!stack.isEmpty()) {
                ItemRenderUtil.renderWithCount(graphics, font, stack, rect.x() + 7, rect.y() + 7);
            }
            int previewText = -1;
            EditorLabelUi.drawControl(graphics, font,
                    LorvifenGameEditorText.literal(shopItemDisplayName(stack, item)), rect.x() + 30, rect.y() + 2,
                    Math.max(1, rect.width() - 34), Math.max(1, rect.height() - 4), 0, false, previewText, false);
        });
    }

    private int shopItemListX() {
        return 24;
    }

    private int shopItemListY() {
        return 124;
    }

    private int shopItemListContentY() {
        return shopItemListY() + shopItemListPaddingTop();
    }

    private int shopItemListHeight() {
        return editorHeight() - 154;
    }

    private int shopItemListContentHeight() {
        return Math.max(1, shopItemListHeight() - shopItemListPaddingTop() - shopItemListPaddingBottom());
    }

    private int shopItemListWidth() {
        return 224;
    }

    private int shopItemListPaddingLeft() {
        return 4;
    }

    private int shopItemListPaddingRight() {
        return 4;
    }

    private int shopItemListPaddingTop() {
        return 4;
    }

    private int shopItemListPaddingBottom() {
        return 4;
    }

    private int shopItemRowStep() {
        return 34;
    }

    /**
     * Counts how many rows from the current scroll fit the content height, and never returns less
     * than 1. Example: editorHeight 300 gives list height 146 and content 138; 34px rows fit 4
     * (136), and a fifth would need 170.
     */
    private int visibleShopItemRows() {
        int used = 0;
        int count = 0;
        List<ShopItem> source = activeItems();
        // The start is clamped to the last index, so a stale scroll past the end still counts from
        // a real row.
        for (int i = Math.min(itemListScroll, Math.max(0, source.size() - 1)); i < source.size(); i++) {
            int row = productRowHeight(source.get(i));
            // At least one row is always counted, even if it overflows the list.
            if (used + row > shopItemListContentHeight() && count > 0) {
                break;
            }
            used += row;
            count++;
        }
        return Math.max(1, count);
    }

    /**
     * Clamps the selection, writes it back, and scrolls just enough to show it. Example: 4
     * visible, scroll 2, selected 9 gives scroll 6.
     */
    private void ensureSelectedItemVisible() {
        int visible = visibleShopItemRows();
        List<ShopItem> source = activeItems();
        int maxScroll = Math.max(0, source.size() - visible);
        if (source.isEmpty()) {
            itemListScroll = 0;
            return;
        }
        int selected = clamp(activeSelectedIndex(), 0, source.size() - 1);
        setActiveSelectedIndex(selected);
        if (selected < itemListScroll) {
            itemListScroll = selected;
        } else if (selected >= itemListScroll + visible) {
            itemListScroll = selected - visible + 1;
        }
        itemListScroll = clamp(itemListScroll, 0, maxScroll);
    }

    /**
     * The hit area is 12px wide starting 10px in from the right edge, so it reaches 2px past the
     * list. It only exists while items outnumber visible rows.
     */
    private boolean shopItemScrollbarContains(double mouseX, double mouseY) {
        int visible = visibleShopItemRows();
        return activeItems().size() > visible
                && inside(mouseX, mouseY, shopItemListX() + shopItemListWidth() - 10, shopItemListContentY(), 12,
                        shopItemListContentHeight());
    }

    /**
     * Centres the handle on the cursor, using the same handle math as drawShopItemScrollbar so
     * drag and drawing agree. Example: trackH 138, 4 visible of 10 gives handleH 55 and travel 83.
     * Cursor 69px down yields 42/83 ≈ 0.506, times maxScroll 6, rounds to 3.
     */
    private void updateItemListScrollFromMouse(double mouseY) {
        int visible = visibleShopItemRows();
        List<ShopItem> source = activeItems();
        int maxScroll = Math.max(0, source.size() - visible);
        if (maxScroll <= 0) {
            itemListScroll = 0;
            return;
        }
        int trackY = shopItemListContentY();
        int trackH = shopItemListContentHeight();
        int handleH = Math.max(18, trackH * visible / Math.max(1, source.size()));
        // At least 1 to avoid dividing by zero when the handle fills the track.
        int travel = Math.max(1, trackH - handleH);
        float ratio = (float) clamp((int) Math.round(mouseY) - trackY - handleH / 2, 0, travel) / travel;
        itemListScroll = clamp(Math.round(ratio * maxScroll), 0, maxScroll);
    }

    private void drawShopItemScrollbar(GuiGraphicsExtractor graphics, int x, int y, int width, int height, int total,
            int visible) {
        if (total <= visible || visible <= 0) {
            return;
        }
        // At least 1 so the handle position never divides by zero.
        int maxScroll = Math.max(1, total - visible);
        int handleH = Math.max(18, height * visible / Math.max(1, total));
        int travel = Math.max(1, height - handleH);
        int handleY = y + travel * clamp(itemListScroll, 0, maxScroll) / maxScroll;
        if (DrmUiSkinRenderer.drawClientScrollbar(graphics, x, y, width, height, handleY, handleH, true,
                itemListScrollbarDragging)) {
            return;
        }
        graphics.fill(x, y, x + width, y + height, 1713383990);
        graphics.fill(x, handleY, x + width, handleY + handleH,
                itemListScrollbarDragging ? -5767312 : -9459457);
    }

    /**
     * Draws the first 36 non-equipment slots as a 9x4 grid of 18px cells. Each call appends one
     * hit box per slot to inventorySlots. Returns the hovered non-empty stack, or EMPTY.
     */
    private ItemStack drawPlayerInventoryPanel(GuiGraphicsExtractor graphics, int x, int y, int width,
            int mouseX, int mouseY) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.player == null) {
            return ItemStack.EMPTY;
        }
        // 184 wide and 104 tall fit the 10px inset, the 28px header and four 18px rows (28 + 72 =
        // 100).
        int panelW = Math.max(184, width);
        int panelH = 104;
        drawPanel(graphics, x, y, panelW, panelH);
        graphics.text(font, LorvifenGameEditorText.translate("lorvifen.editor.ui.player_inventory_92352b"), x + 10, y + 10, DrmTextColor.legacy(9287679), false);
        Inventory inventory = minecraft.player.getInventory();
        ItemStack hovered = ItemStack.EMPTY;
        int originX = x + 10;
        int originY = y + 28;
        for (int i = 0; i < 36 && i < inventory.getNonEquipmentItems().size(); i++) {
            int col = i % 9;
            int row = i / 9;
            int slotX = originX + col * 18;
            int slotY = originY + row * 18;
            boolean slotHovered = inside(mouseX, mouseY, slotX, slotY, 18, 18);
            if (!DrmUiSkinRenderer.drawClientItemSlot(graphics, slotX, slotY, 18, 18)) {
                graphics.fill(slotX, slotY, slotX + 18, slotY + 18, slotHovered ? -870042032 : -1441654493);
                graphics.outline(slotX, slotY, 18, 18, slotHovered ? -5767312 : -12959926);
            }
            ItemStack stack = inventory.getNonEquipmentItems().get(i);
            if (stack != null && !stack.isEmpty()) {
                ItemRenderUtil.renderWithCount(graphics, font, stack, slotX + 1, slotY + 1);
                if (slotHovered) {
                    hovered = stack;
                }
            }
            inventorySlots.add(new InventorySlotHit(slotX, slotY, 18, 18, i));
        }
        return hovered;
    }

    /**
     * Keeps the grab offset so the panel doesn't jump under the cursor. Copies the rendered
     * position in as the drag start.
     */
    private boolean startInventoryPanelDrag(double mouseX, double mouseY) {
        if (!inside(mouseX, mouseY, renderedInventoryPanelX, renderedInventoryPanelY, renderedInventoryPanelW,
                renderedInventoryPanelH)) {
            return false;
        }
        draggingInventoryPanel = true;
        inventoryDragOffsetX = (int) Math.round(mouseX) - renderedInventoryPanelX;
        inventoryDragOffsetY = (int) Math.round(mouseY) - renderedInventoryPanelY;
        inventoryPanelX = renderedInventoryPanelX;
        inventoryPanelY = renderedInventoryPanelY;
        return true;
    }

    private ItemStack inventoryStackAt(int slotIndex) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.player == null) {
            return ItemStack.EMPTY;
        }
        Inventory inventory = minecraft.player.getInventory();
        if (slotIndex < 0 || slotIndex >= inventory.getNonEquipmentItems().size()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = inventory.getNonEquipmentItems().get(slotIndex);
        return stack == null ? ItemStack.EMPTY : stack;
    }

    /**
     * A syncFields failure is reported instead of aborting the add. Sell and buy entries differ
     * only in the third constructor argument (0 vs 10).
     */
    private void addItem() {
        try {
            syncFields();
        } catch (RuntimeException e) {
            showStatus("Kept existing shop fields while adding item.");
        }
        List<ShopItem> source = activeItems();
        if (editingSellItems()) {
            source.add(new ShopItem("minecraft:stone", 1, 0, -1, ""));
        } else {
            source.add(new ShopItem("minecraft:stone", 1, 10, -1, ""));
        }
        setActiveSelectedIndex(source.size() - 1);
        ensureSelectedItemVisible();
        reopenSelf();
    }

    private void applyInventorySlot(int slotIndex) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.player == null) {
            return;
        }
        Inventory inventory = minecraft.player.getInventory();
        if (slotIndex < 0 || slotIndex >= inventory.getNonEquipmentItems().size()) {
            return;
        }
        ItemStack stack = inventory.getNonEquipmentItems().get(slotIndex);
        if (stack == null || stack.isEmpty()) {
            return;
        }
        // Unlike addItem, an exception here is not caught.
        syncFields();
        ShopItem selected = selectedItem();
        if (selected == null) {
            showStatus("Add a shop item first.");
            return;
        }
        Identifier key = LorvifenRegistryUtil.itemId(stack.getItem());
        if (key == null) {
            return;
        }
        selected.itemId = key.toString();
        // A sell entry keeps its own count (0 or less becomes 1), while a buy entry takes the
        // stack's count. Both are clamped to 1..64.
        selected.count = editingSellItems()
                ? clamp(selected.count <= 0 ? 1 : selected.count, 1, 64)
                : clamp(stack.getCount(), 1, 64);
        selected.nbt = nbtString(stack);
        if (editingSellItems()) {
            showStatus("Selected sell item: " + selected.itemId);
        } else {
            showStatus("Selected inventory item: " + selected.itemId);
        }
        init();
    }

    /**
     * Returning false lets the key go to other handlers. That happens when the shortcut doesn't
     * match, when the close confirmation is showing, or when an overlay is open in the product
     * branch.
     */
    private boolean handleListClipboard(int key, int modifiers) {
        if (!EditorListClipboard.shortcut(this, key, modifiers) || closeConfirmOpen) return false;
        // Products are copied unless the barter editor is open or the focused item's required costs are.
        if (!barterOpen && (shopOverlayOpen() || !clipboardCostsFocus
                || selectedItem() == null || !ShopBarterCosts.enabled(selectedItem().source))) {
            if (shopOverlayOpen()) return false;
            syncFields();
            if (key == GLFW.GLFW_KEY_C) {
                ShopItem selected = selectedItem();
                if (selected != null) EditorListClipboard.copy("shop.products", List.of(GSON.toJsonTree(selected.copy())));
            } else {
                for (JsonElement element : EditorListClipboard.read("shop.products")) {
                    activeItems().add(GSON.fromJson(element, ShopItem.class).copy());
                }
                setActiveSelectedIndex(Math.max(0, activeItems().size() - 1));
                ensureSelectedItemVisible();
                init();
            }
            return true;
        }
        if (barterOpen) syncBarterFields(); else syncFields();
        // A failed validation still consumes the key (returns true), so nothing is copied or
        // pasted.
        if (!validateRequiredItemDraft(true)) return true;
        if (key == GLFW.GLFW_KEY_C) {
            List<JsonElement> copied = new ArrayList<>();
            // Only checked entries are copied, in draft order, matched by object identity.
            for (JsonElement element : barterDraft) if (barterChecked.contains(element)) copied.add(element);
            EditorListClipboard.copy("shop.costs", copied);
        } else {
            for (JsonElement element : EditorListClipboard.read("shop.costs")) {
                // The draft holds at most 8 cost entries, and extra pasted entries are dropped.
                if (barterDraft.size() >= 8) break;
                barterDraft.add(element);
                // Pasted entries start checked. getAsJsonObject throws if the clipboard holds a
                // non-object element.
                barterChecked.add(element.getAsJsonObject());
            }
            init();
        }
        return true;
    }

    private void duplicateItem() {
        syncFields();
        ShopItem selected = selectedItem();
        if (selected == null) {
            return;
        }
        List<ShopItem> source = activeItems();
        // The copy goes at the end of the list, not next to the original.
        source.add(selected.copy());
        setActiveSelectedIndex(source.size() - 1);
        ensureSelectedItemVisible();
        init();
    }

    private void deleteItem() {
        List<ShopItem> source = activeItems();
        if (source.isEmpty()) {
            return;
        }
        syncFields();
        // The removed index is clamped first, so a stale selection still removes a real entry.
        source.remove(clamp(activeSelectedIndex(), 0, source.size() - 1));
        setActiveSelectedIndex(clamp(activeSelectedIndex(), 0, source.size() - 1));
        itemDetailsScroll = 0;
        ensureSelectedItemVisible();
        init();
    }

    /**
     * Returns null on an empty list. It also writes the clamped index back as a side effect.
     */
    private ShopItem selectedItem() {
        List<ShopItem> source = activeItems();
        if (source.isEmpty()) {
            return null;
        }
        int selected = clamp(activeSelectedIndex(), 0, source.size() - 1);
        setActiveSelectedIndex(selected);
        return source.get(selected);
    }

    /**
     * Switching back to default resets the file name and path. Switching to custom keeps the
     * previous values.
     */
    private void toggleShopGuiSource() {
        syncFields();
        shopGuiSource = "custom".equals(shopGuiSource) ? "default" : "custom";
        if ("default".equals(shopGuiSource)) {
            shopGuiJsonFileName = "default_shop_gui.json";
            shopGuiJsonPath = shopGuiJsonFileName;
        }
        showStatus("Shop GUI source: " + shopGuiSource);
        init();
    }

    /**
     * Closes every other overlay so only the picker is open.
     */
    private void openShopGuiPicker() {
        syncFields();
        refreshShopGuiFiles();
        shopGuiPickerOpen = true;
        shopLoadOpen = false;
        shopSaveAsOpen = false;
        shopPreviewOpen = false;
        currencyModeFlyoutOpen = false;
        currencyPickerOpen = false;
        currencyJsonPickerOpen = false;
        currencyItemPickerOpen = false;
        shopGuiScroll = 0;
        shopGuiSearch = "";
        shopGuiSelectedPath = normalizeShopLayout(shopGuiJsonPath);
        int slash = shopGuiSelectedPath.lastIndexOf('/');
        // The folder is the path up to the last slash: "shops/a/b.json" gives "shops/a", and a
        // path with no slash gives "".
        shopGuiFolder = slash < 0 ? "" : shopGuiSelectedPath.substring(0, slash);
        shopGuiPathChoices = false;
        if (completeLists.containsKey("shop-gui")) completeLists.get("shop-gui").reset();
        init();
    }

    private void openCurrencyModeFlyout(String target) {
        syncFields();
        String cleanTarget = "item".equals(target) ? "item" : "shop";
        // This guard also keeps selectedItem() non-null for the "required" check below.
        if ("item".equals(cleanTarget) && (editingSellItems() || selectedItem() == null)) return;
        currencyModeFlyoutTarget = cleanTarget;
        currencyModeFlyoutOpen = false;
        shopLoadOpen = false;
        shopSaveAsOpen = false;
        shopGuiPickerOpen = false;
        shopPreviewOpen = false;
        currencyPickerOpen = false;
        currencyJsonPickerOpen = false;
        currencyItemPickerOpen = false;
        clearDeleteConfirm();
        List<EditorInlineDropdown.Option> options = new ArrayList<>();
        for (ShopCurrencySpec.Mode mode : List.of(ShopCurrencySpec.Mode.INHERIT,
                ShopCurrencySpec.Mode.ITEM, ShopCurrencySpec.Mode.CURRENCY,
                ShopCurrencySpec.Mode.COBBLEDOLLARS, ShopCurrencySpec.Mode.CURRENCY_SYSTEM,
                ShopCurrencySpec.Mode.NUMISMATICS)) {
            // Numismatics stays listed when it is already the current mode, even if the mod is
            // absent, so the current value can still be shown. INHERIT is offered only for a
            // single item.
            if ((mode == ShopCurrencySpec.Mode.NUMISMATICS
                    && !NumismaticsCompat.isInstalled()
                    && currentCurrencyModeForFlyout() != ShopCurrencySpec.Mode.NUMISMATICS)
                    || (mode == ShopCurrencySpec.Mode.COBBLEDOLLARS
                    && !CobbleDollarsCompat.isInstalled())
                    || ("shop".equals(cleanTarget)
                    && mode == ShopCurrencySpec.Mode.INHERIT)) continue;
            String key = ("item".equals(cleanTarget) ? "item_currency.mode." : "shop_currency.mode.")
                    + mode.name().toLowerCase(Locale.ROOT);
            options.add(new EditorInlineDropdown.Option(mode.name(),
                    "shop".equals(cleanTarget) && mode == ShopCurrencySpec.Mode.ITEM
                            ? ui("same_required_items") : shopEditorText(key, mode.name())));
            if ("item".equals(cleanTarget) && mode == ShopCurrencySpec.Mode.INHERIT) {
                options.add(new EditorInlineDropdown.Option("required", ui("required_items")));
            }
            if ("shop".equals(cleanTarget) && mode == ShopCurrencySpec.Mode.ITEM) {
                options.add(new EditorInlineDropdown.Option("individual",
                        ui("individual_required_items")));
            }
        }
        // The flyout marks "required" as current when the item uses its own required costs.
        String current = "item".equals(cleanTarget) && ShopBarterCosts.enabled(selectedItem().source)
                ? "required" : currentCurrencyModeForFlyout().name();
        // The callback sets the target again because it runs later, after selectCurrencyMode may
        // have reset it to "shop". "individual" and "required" are not Mode names, so they must be
        // handled before valueOf, which would throw on them.
        EditorDropdownLayer.open(this, font, currencyModeAnchor, options, current, editorWidth(), editorHeight(),
                renderScale(), id -> { currencyModeFlyoutTarget = cleanTarget; if ("individual".equals(id)) openIndividualRequiredItems(); else if ("required".equals(id)) openBarterEditor(); else selectCurrencyMode(ShopCurrencySpec.Mode.valueOf(id)); });
    }

    private void selectCurrencyMode(ShopCurrencySpec.Mode mode) {
        syncFields();
        if (mode == ShopCurrencySpec.Mode.COBBLEDOLLARS && !CobbleDollarsCompat.isInstalled()) {
            currencyModeFlyoutOpen = false;
            currencyModeFlyoutTarget = "shop";
            init();
            return;
        }
        // Removing "requiredItems" first means the chosen mode replaces any per-item required
        // costs.
        if ("item".equals(currencyModeFlyoutTarget)) {
            if (selectedItem() != null) {
                selectedItem().source.remove("requiredItems");
            }
            applyItemCurrencyMode(mode);
            ShopItem item = selectedItem();
            showStatus(shopEditorText("item_currency.status", "Buy item currency")
                    + ": " + itemCurrencyModeLabel(item));
        } else {
            applyShopCurrencyMode(mode);
            showStatus(shopEditorText("shop_currency.label", "Shop Currency") + ": " + currencyModeLabel());
        }
        currencyModeFlyoutOpen = false;
        currencyModeFlyoutTarget = "shop";
        init();
    }
}
