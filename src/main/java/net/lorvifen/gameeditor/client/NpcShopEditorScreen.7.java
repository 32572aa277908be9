package net.lorvifen.gameeditor.client;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;
import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.api.client.EditorLabelList;
import net.lorvifen.gameeditor.api.client.ServerJsonClientReceiver;
import net.lorvifen.gameeditor.client.compat.DrmTextColor;
import net.lorvifen.gameeditor.compat.CobbleDollarsCompat;
import net.lorvifen.gameeditor.currency.CurrencyDefinition;
import net.lorvifen.gameeditor.layout.LabelFlowLayout;
import net.lorvifen.gameeditor.shop.ShopCurrencySpec;
import net.lorvifen.gameeditor.shop.ShopDocument;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

final class NpcShopEditorScreen extends LorvifenEditorScreen implements ServerJsonClientReceiver {

    private final LabelViewportGroup completeLabels = new LabelViewportGroup();

    private final Map<String, EditorLabelList> completeLists = new HashMap<>();


    private final List<ShopItem> items = new ArrayList<>();

    private final List<PreviewItemRow> previewItemRows = new ArrayList<>();

    private String shopId = "npc_shop";

    private String title = "NPC Shop";

    private boolean titleTranslationKey;

    private String currency = "minecraft:emerald";

    private String currencyItemNbt = "";

    private String currencyMode = "item";

    private String itemEditMode = "buy";

    private String itemListMode = "scroll";

    private int selectedIndex;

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

    /**
     * Both edges are inclusive, so two rows that share a boundary both match on that pixel.
     */
    private record PreviewItemRow(int x, int y, int width, int height, int index) {
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }
    }

    private void drawShopPreviewRows(GuiGraphicsExtractor graphics, int x, int y, int width, int height, boolean pageMode,
                                     boolean withHeader, int mouseX, int mouseY) {
        int header = withHeader ? 24 : 0;
        // Row count assumes 34 px per row after the header and 8 px of padding, capped at 1..8.
        // For example, height 200 with a header gives (200 - 24 - 8) / 34 = 4 rows.
        shopPreviewVisibleRows = Math.max(1, Math.min(8, (height - header - 8) / 34));
        normalizeShopPreviewViewport(items.size(), shopPreviewVisibleRows, pageMode);
        // Page mode hands the list only the current page's slice. Scroll mode hands it every item
        // and lets the list scroll itself.
        int first = pageMode ? shopPreviewFirstIndex(true, shopPreviewVisibleRows) : 0;
        int end = pageMode ? Math.min(items.size(), first + shopPreviewVisibleRows) : items.size();
        List<Integer> source = IntStream.range(first, end).boxed().toList();
        if (withHeader) {
            completeText(graphics, "preview-items-header",
                    LorvifenGameEditorText.translate("lorvifen_rpg_maker.runtime.shop.shop_items"), x + 8, y + 4, width - 16, 18,
                    -7489537, false);
        }
        int listY = y + header;
        int listH = Math.max(1, height - header);
        // indexOf gives -1 when the selected item is not in this slice, so no row is highlighted
        // on other pages.
        EditorLabelList list = completeList(graphics, "preview-products", source.stream().map(i -> {
            ShopItem item1 = items.get(i);
            List<Component> text = new ArrayList<>(completeParagraphs(
                    shopItemDisplayName(shopPreviewStack(item1), item1),
                    "x" + item1.count + "  stock " + stockText(item1.stock),
                    previewFullPrice(item1)));
            // The two blank paragraphs reserve height for the quantity and buy buttons drawn
            // below. This width test must match the one that draws them, or the buttons overlap
            // the text.
            if (i == shopPreviewSelectedIndex && width >= 430) {
                text.addAll(completeParagraphs(" ", " "));
            }
            return List.copyOf(text);
        }).toList(), x, listY, width, listH, source.indexOf(shopPreviewSelectedIndex), mouseX, mouseY, 46);
        previewItemRows.clear();
        GuiPoseScissor.push(graphics, x, listY, width, listH);
        try {
        for (LabelFlowLayout.Cell row : list.visibleRows()) {
            // row.index() is a position within source, so it is mapped back to the index in items.
            int index = source.get(row.index());
            ShopItem item = items.get(index);
            boolean selected = index == shopPreviewSelectedIndex;
            drawPreviewCheckbox(graphics, row.x() + 6, row.y() + 8, selected);
            ItemStack stack = shopPreviewStack(item);
            if (!stack.isEmpty()) {
                ItemRenderUtil.renderWithCount(graphics, font, stack, row.x() + 26, row.y() + 7);
                if (inside(mouseX, mouseY, row.x() + 26, row.y() + 7, 16, 16) && list.contains(mouseX, mouseY)) {
                    shopPreviewTooltipStack = stack;
                }
            }
            // Hit rectangles are clipped to the list viewport, so a partly scrolled-out row only
            // responds in its visible part. Rows fully outside are skipped.
            int top = Math.max(listY, row.y());
            int bottom = Math.min(listY + listH, row.y() + row.height());
            if (bottom > top) {
                previewItemRows.add(new PreviewItemRow(row.x(), top, row.width(), bottom - top, index));
            }
            if (selected && width >= 430) {
                // Puts the 18 px buttons in the bottom 24 px of the row, inside the space reserved
                // by the blank paragraphs.
                int cy = row.y() + row.height() - 24;
                drawPreviewButton(graphics, row.x() + 50, cy, 26, 18, "-", false);
                drawPreviewButton(graphics, row.x() + 82, cy, 40, 18, "1", false);
                drawPreviewButton(graphics, row.x() + 128, cy, 26, 18, "+", false);
                drawPreviewButton(graphics, row.x() + 160, cy, 64, 18, LorvifenGameEditorText.translate("lorvifen.editor.labels.buy_7ceca5"), true);
            }
        }
        } finally {
            graphics.nextStratum();
            graphics.disableScissor();
        }
        // A zero height turns off the drag hit test in beginShopPreviewScrollbarDrag until
        // drawShopPreviewScrollbar sets the geometry again.
        shopPreviewScrollbarH = 0;
    }

    private void drawShopPreviewDescription(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        graphics.fill(x, y, x + width, y + height, -871229149);
        graphics.outline(x, y, width, height, -11837576);
        ShopItem selected = previewSelectedItem();
        List<Component> text = selected == null
                ? completeParagraphs(LorvifenGameEditorText.translate("lorvifen.editor.ui.no_item_selected_bc2fea"))
                : completeParagraphs(shopItemDisplayName(shopPreviewStack(selected), selected),
                firstNonBlank(previewDescription(selected), previewFullPrice(selected)));
        completeLabels.drawAligned(graphics, font, "preview-description",
                text, x + 8, y + 6, width - 16, height - 12, DrmUiTextColors.primary(), false, false, null, 1.0F);
    }

    private void drawShopPreviewPageSelector(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        int safeH = Math.max(18, height);
        int buttonW = Math.min(28, Math.max(22, width / 5));
        int fieldX = x + buttonW + 6;
        int fieldW = Math.max(28, width - buttonW * 2 - 12);
        // Centers the 20 px buttons vertically. The offset never goes negative when the height is
        // only the 18 px minimum.
        addOverlayButtonRect(x + 2, y + Math.max(0, (safeH - 20) / 2), buttonW - 2, 20, "<",
                () -> nudgeShopPreview(-1));
        addOverlayButtonRect(x + width - buttonW, y + Math.max(0, (safeH - 20) / 2), buttonW - 2, 20, ">",
                () -> nudgeShopPreview(1));
        graphics.fill(fieldX, y + Math.max(2, (safeH - 20) / 2), fieldX + fieldW,
                y + Math.max(2, (safeH - 20) / 2) + 20, -871294944);
        graphics.outline(fieldX, y + Math.max(2, (safeH - 20) / 2), fieldW, 20, -6437377);
        // The stored page is zero-based, so it is shown plus one.
        String page = String.valueOf(shopPreviewPage + 1);
        graphics.text(font, page, fieldX + Math.max(4, (fieldW - font.width(page)) / 2),
                y + Math.max(7, safeH / 2 - 3), DrmTextColor.legacy(-5767312), false);
        // Shows the page count. For example, 10 items at 4 rows gives max page 2, shown as "/3".
        String max = "/" + (maxShopPreviewPage(items.size(), Math.max(1, shopPreviewVisibleRows)) + 1);
        graphics.text(font, max, Math.min(x + width - 34, fieldX + fieldW + 4),
                y + Math.max(7, safeH / 2 - 3), DrmTextColor.legacy(DrmUiTextColors.secondary()), DrmUiTextColors.shadowEnabled());
    }

    private void drawShopPreviewSearchBar(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        int safeH = Math.max(18, height);
        graphics.fill(x, y, x + width, y + safeH, -871294944);
        graphics.outline(x, y, width, safeH, -6437377);
        completeText(graphics, "preview-search", LorvifenGameEditorText.translate("lorvifen.editor.select.search"),
                x + 8, y + 4, width - 16, safeH - 8, DrmUiTextColors.secondary(), false);
    }

    private void drawShopPreviewQuantitySelector(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        int buttonW = Math.min(28, Math.max(18, width / 5));
        int fieldX = x + buttonW + 6;
        int fieldW = Math.max(28, width - buttonW * 2 - 12);
        drawPreviewButton(graphics, x + 2, y + 4, buttonW - 2, Math.max(14, height - 8), "<", false);
        drawPreviewButton(graphics, fieldX, y + 4, fieldW, Math.max(14, height - 8), "1", false);
        drawPreviewButton(graphics, x + width - buttonW, y + 4, buttonW - 2, Math.max(14, height - 8), ">", false);
    }

    private void drawShopPreviewCurrency(GuiGraphicsExtractor graphics, int x, int y, int width, int height, ShopDocument preview) {
        ShopItem selected = previewSelectedItem();
        // A per-item currency replaces the shop currency only when its spec is valid. Otherwise
        // the shop-level settings are used.
        ShopCurrencySpec selectedSpec = selected == null ? null : effectiveItemCurrencySpec(selected);
        boolean useSelected = selectedSpec != null && selectedSpec.valid();
        ItemStack currencyStack = useSelected ? previewCurrencyStack(selected) : previewCurrencyStack();
        boolean numismatics = useSelected ? selectedSpec.kind() == ShopCurrencySpec.Kind.NUMISMATICS : "numismatics".equals(currencyMode);
        int iconX = x + 8;
        int iconY = y + Math.max(4, (height - 16) / 2);
        if (!currencyStack.isEmpty()) {
            if (numismatics) {
                NumismaticsMoneyUi.icon(graphics, iconX, iconY, 16);
            } else {
                ItemRenderUtil.renderWithCount(graphics, font, currencyStack, iconX, iconY);
            }
        }
        CurrencyDefinition definition = useSelected
                ? (selectedSpec.kind() == ShopCurrencySpec.Kind.CURRENCY ? editorCurrencyDefinitionById(selectedSpec.currencyId()) : null)
                : selectedCurrencyDefinition();
        // Icon item fallback order: the currency definition's icon, then the spec's item, then the
        // shop currency, then emerald.
        String itemId = useSelected
                ? firstNonBlank(definition == null ? "" : definition.itemIcon(), selectedSpec.itemId(), currency, "minecraft:emerald")
                : firstNonBlank(ShopDocument.string(preview.root(), "currencyItem", ""), currency, "minecraft:emerald");
        String itemNbt = useSelected
                ? firstNonBlank(definition == null ? "" : definition.itemNbt(), selectedSpec.itemNbt())
                : definition == null ? currencyItemNbt : definition.itemNbt();
        boolean cobbleDollars = useSelected ? selectedSpec.kind() == ShopCurrencySpec.Kind.COBBLEDOLLARS : "cobbledollars".equals(currencyMode);
        if (cobbleDollars && currencyStack.isEmpty()) {
            graphics.text(font, "CB", iconX, iconY + 4, DrmTextColor.legacy(-5767312), false);
        }
        String name = cobbleDollars
                ? "CobbleDollars"
                : useSelected ? previewCurrencyUnit(selected) : previewCurrencyName(definition, itemId);
        net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.getInstance();
        long owned = cobbleDollars
                ? CobbleDollarsCompat.balance(minecraft == null ? null : minecraft.player)
                : previewOwnedCurrency(definition, itemId, itemNbt);
        // Numismatics replaces the name and owned amount computed above, whichever branch produced
        // them.
        if (useSelected ? selectedSpec.kind() == ShopCurrencySpec.Kind.NUMISMATICS : "numismatics".equals(currencyMode)) {
            name = "";
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
            owned = net.lorvifen.gameeditor.currency.CurrencySystemInventory.inventoryValue(
                    mc != null && mc.player != null ? mc.player.getInventory() : null,
                    net.lorvifen.gameeditor.compat.NumismaticsCompat.units());
        }
        String ownedText = fullAmount(owned) + (cobbleDollars ? " CB" : "");
        completeText(graphics, "preview-currency",
                name + " " + LorvifenGameEditorText.translate("lorvifen_rpg_maker.runtime.shop.owned") + " " + ownedText,
                x + 30, y + 4, Math.max(1, width - 34), Math.max(1, height - 8), -5767312, false);
    }

    private void drawShopPreviewInventory(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        graphics.text(font, LorvifenGameEditorText.translate("lorvifen.editor.ui.player_inventory_92352b"), x + 10, y + 8,
                DrmTextColor.legacy(-7489537), false);
        net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.getInstance();
        net.minecraft.world.entity.player.Inventory inventory = minecraft != null && minecraft.player != null
                ? minecraft.player.getInventory()
                : null;
        // The grid is capped at 9 by 4 slots. Slots are filled in inventory order at row * cols +
        // col, so a narrow panel shows fewer slots per row. For example, width 120 gives (120 -
        // 20) / 18 = 5 columns.
        int cols = Math.min(9, Math.max(1, (width - 20) / 18));
        int rows = Math.min(4, Math.max(1, (height - 28) / 18));
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                int index = row * cols + col;
                int slotX = x + 10 + col * 18;
                int slotY = y + 26 + row * 18;
                graphics.fill(slotX, slotY, slotX + 16, slotY + 16, -871689696);
                graphics.outline(slotX, slotY, 16, 16, -11116173);
                // The bounds check leaves slots beyond the non-equipment list, or with no player,
                // empty.
                if (inventory != null && index < inventory.getNonEquipmentItems().size()) {
                    ItemStack stack = inventory.getNonEquipmentItems().get(index);
                    if (stack != null && !stack.isEmpty()) {
                        ItemRenderUtil.renderWithCount(graphics, font, stack, slotX, slotY);
                    }
                }
            }
        }
    }

    private void drawShopPreviewTransactionViewer(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        String title = LorvifenGameEditorText.translate("lorvifen.editor.hover.component.shop_transaction_viewer");
        // The header fits the wrapped title but takes at most a third of the height, and never
        // less than 18 px.
        int header = Math.min(Math.max(18, ShopTextLayout.flow(title, width - 20, 1.0F, font::width).height() + 8), Math.max(18, height / 3));
        completeText(graphics, "preview-transaction-header", title, x + 8, y + 4, width - 16, header - 4, -7489537, false);
        ShopItem selected = previewSelectedItem();
        // Fixed sample rows are shown. With nothing selected the first row uses sample text, and
        // -1 selects no row.
        completeList(graphics, "preview-transaction", List.of(
                completeParagraphs(selected == null ? "Stone x8" : shopItemDisplayName(shopPreviewStack(selected), selected),
                        selected == null ? "80" : previewFullPrice(selected)),
                completeParagraphs("Bread x3", "Receive 12")), x + 4, y + header, width - 8, Math.max(1, height - header - 4), -1, -1, -1, 0);
    }

    private void drawPreviewCheckbox(GuiGraphicsExtractor graphics, int x, int y, boolean checked) {
        DrmUiSkinRenderer.drawClientCheck(graphics, x, y, 14, checked);
    }

    private void drawPreviewButton(GuiGraphicsExtractor graphics, int x, int y, int width, int height, String label, boolean active) {
        DrmUiSkinRenderer.drawClientControl(graphics, x, y, width, height, true, active);
        // The label key includes the position, so each button keeps its own entry in the label
        // cache.
        completeText(graphics, "preview-button:" + x + ":" + y, label, x + 3, y + 3, Math.max(1, width - 6), Math.max(1, height - 6),
                active ? -1 : DrmUiTextColors.primary(), true);
    }

    private void drawCenteredPreviewText(GuiGraphicsExtractor graphics, String text, int x, int y, int width, int height, int color) {
        completeText(graphics, "preview-centered:" + x + ":" + y, text, x + 4, y + 4, Math.max(1, width - 8), Math.max(1, height - 8), color, true);
    }

    private void drawShopPreviewScrollbar(GuiGraphicsExtractor graphics, int x, int y, int width, int height, int total, int visible) {
        shopPreviewScrollbarX = x;
        shopPreviewScrollbarY = y;
        shopPreviewScrollbarW = width;
        shopPreviewScrollbarH = height;
        shopPreviewScrollbarTotal = total;
        shopPreviewScrollbarVisible = visible;
        // Kept at 1 or more so the division below never divides by zero. For example, height 100,
        // visible 4 and total 10 give a thumb of 40, travel of 60, and scroll 3 of 6 puts the
        // thumb at y + 30.
        int maxScroll = Math.max(1, total - visible);
        int thumbH = Math.max(18, height * visible / Math.max(1, total));
        int travel = Math.max(1, height - thumbH);
        int thumbY = y + travel * clamp(shopPreviewScroll, 0, maxScroll) / maxScroll;
        // When the skin renderer draws the scrollbar, the plain fallback fill is skipped.
        if (DrmUiSkinRenderer.drawClientScrollbar(graphics, x, y, width, height, thumbY, thumbH, true, shopPreviewScrollbarDragging)) {
            return;
        }
        graphics.fill(x, y, x + width, y + height, 1713383990);
        graphics.fill(x, thumbY, x + width, thumbY + thumbH, shopPreviewScrollbarDragging ? -5767312 : -9459457);
    }

    private boolean beginShopPreviewScrollbarDrag(double mouseX, double mouseY) {
        // Dragging starts only when content overflows. The hit area is widened 3 px on each side
        // of the bar.
        if (shopPreviewScrollbarH > 0 && shopPreviewScrollbarTotal > shopPreviewScrollbarVisible
                && inside(mouseX, mouseY, shopPreviewScrollbarX - 3, shopPreviewScrollbarY,
                        shopPreviewScrollbarW + 6, shopPreviewScrollbarH)) {
            shopPreviewScrollbarDragging = true;
            updateShopPreviewScrollFromMouse(mouseY);
            return true;
        }
        return false;
    }

    private void updateShopPreviewScrollFromMouse(double mouseY) {
        // Unlike the drawing code, this can be 0. In that case the scroll resets instead of
        // dividing.
        int maxScroll = Math.max(0, shopPreviewScrollbarTotal - shopPreviewScrollbarVisible);
        if (maxScroll <= 0 || shopPreviewScrollbarH <= 0) {
            shopPreviewScroll = 0;
            return;
        }
        int thumbH = Math.max(18, shopPreviewScrollbarH * shopPreviewScrollbarVisible / Math.max(1, shopPreviewScrollbarTotal));
        int travel = Math.max(1, shopPreviewScrollbarH - thumbH);
        // Subtracting half the thumb keeps the thumb centered under the cursor while dragging.
        float relative = (float) clamp((int) Math.round(mouseY) - shopPreviewScrollbarY - thumbH / 2, 0, travel) / travel;
        shopPreviewScroll = clamp(Math.round(relative * maxScroll), 0, maxScroll);
        // The page is derived from the scroll, so a later switch to page mode starts near the same
        // items. init() rebuilds the screen.
        shopPreviewPage = shopPreviewScroll / Math.max(1, shopPreviewScrollbarVisible);
        init();
    }

    /**
     * The 32 px subtraction matches the 24 px header plus 8 px padding used in
     * drawShopPreviewRows, so both give the same row count for the same height.
     */
    private int previewRowsPerPage(PreviewShopGui gui) {
        if (gui != null) {
            for (PreviewGuiElement element : gui.elements) {
                if (element.itemSlots()) {
                    return Math.max(1, Math.min(8, (element.h - 32) / 34));
                }
            }
        }
        return Math.max(1, shopPreviewVisibleRows);
    }

    private void nudgeShopPreview(int delta) {
        boolean pageMode = "page".equals(ShopDocument.normalizeItemListMode(itemListMode));
        int rows = Math.max(1, shopPreviewVisibleRows);
        if (pageMode) {
            shopPreviewPage = clamp(shopPreviewPage + delta, 0, maxShopPreviewPage(items.size(), rows));
            // Keeps the scroll aligned with the page start so the viewport normalization stays
            // consistent.
            shopPreviewScroll = shopPreviewPage * rows;
            EditorLabelList complete = completeLists.get("preview-products");
            if (complete != null) {
                // Reset so the list does not keep a scroll offset from the previous page.
                complete.reset();
            }
            int first = shopPreviewFirstIndex(pageMode, rows);
            if (!items.isEmpty()) {
                // Paging moves the selection to the first item of the new page, and the editor
                // selection follows it.
                shopPreviewSelectedIndex = clamp(first, 0, items.size() - 1);
                selectedIndex = shopPreviewSelectedIndex;
            }
            init();
            return;
        }
        EditorLabelList list = completeLists.get("preview-products");
        if (list != null) {
            // In scroll mode, paging is left to the list itself.
            list.page(delta);
        }
    }

    private void normalizeShopPreviewViewport(int itemCount, int rows, boolean pageMode) {
        int safeRows = Math.max(1, rows);
        // An empty list sets the index to 0, so callers must still check for emptiness before
        // using items.get.
        shopPreviewSelectedIndex = itemCount <= 0 ? 0 : clamp(shopPreviewSelectedIndex, 0, itemCount - 1);
        if (pageMode) {
            shopPreviewPage = clamp(shopPreviewPage, 0, maxShopPreviewPage(itemCount, safeRows));
            shopPreviewScroll = shopPreviewPage * safeRows;
        } else {
            // Scroll stays within 0..itemCount - rows, so the last view is full whenever there are
            // enough items.
            shopPreviewScroll = clamp(shopPreviewScroll, 0, Math.max(0, itemCount - safeRows));
            shopPreviewPage = shopPreviewScroll / safeRows;
        }
    }

    private int shopPreviewFirstIndex(boolean pageMode, int rows) {
        int safeRows = Math.max(1, rows);
        return pageMode ? shopPreviewPage * safeRows : shopPreviewScroll;
    }

    private int maxShopPreviewPage(int itemCount, int rows) {
        int safeRows = Math.max(1, rows);
        // Ceiling division minus one. 0 items gives page 0, and 8 items at 4 rows gives page 1.
        return Math.max(0, (Math.max(0, itemCount) + safeRows - 1) / safeRows - 1);
    }

    private ShopItem previewSelectedItem() {
        if (items.isEmpty()) {
            return null;
        }
        // Writes the clamped index back, so a shrunken item list cannot leave a stale index.
        shopPreviewSelectedIndex = clamp(shopPreviewSelectedIndex, 0, items.size() - 1);
        return items.get(shopPreviewSelectedIndex);
    }

    private String previewTitle() {
        // Falls back to the shop id, then to the fixed name, when the title is blank.
        return firstNonBlank(LorvifenGameEditorText.translateIfKey(title, titleTranslationKey), shopId, "NPC Shop");
    }

    private String previewDescription(ShopItem item) {
        if (item == null) {
            return "";
        }
        // Free text wins over the key. Either one is translated if it is flagged or looks like a
        // translation key.
        String description = firstNonBlank(item.description, item.descriptionKey);
        return LorvifenGameEditorText.translateIfKey(description,
                item.descriptionTranslationKey || LorvifenGameEditorText.looksLikeTranslationKey(description));
    }

    private static String previewElementText(PreviewGuiElement element, String fallback) {
        if (element == null) {
            // With no element the fallback is used as-is, trimmed, and null becomes an empty
            // string.
            return fallback == null ? "" : fallback.trim();
        }
        return firstNonBlank(LorvifenGameEditorText.translateIfKey(element.text, element.textTranslationKey), fallback);
    }

    private PreviewShopGui loadPreviewShopGui(ShopDocument preview) {
        JsonObject gui = ShopDocument.object(preview.root(), "shopDefaultGui");
        JsonObject source = loadPreviewGuiJsonFile(gui);
        // Falls back to the bundled GUI when no file is referenced or the file cannot be loaded.
        if (source == null) {
            source = loadBundledShopGui();
        }
        return PreviewShopGui.fromJson(source, itemEditMode);
    }

}
