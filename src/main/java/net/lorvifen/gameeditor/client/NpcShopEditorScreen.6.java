package net.lorvifen.gameeditor.client;

import com.google.gson.JsonArray;
import java.util.ArrayList;
import java.util.List;

import net.lorvifen.gameeditor.LorvifenEditorPaths;
import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.api.client.EditorFlyoutUi;
import net.lorvifen.gameeditor.api.client.EditorLabelList;
import net.lorvifen.gameeditor.api.client.ServerJsonClientReceiver;
import net.lorvifen.gameeditor.client.compat.DrmTextColor;
import net.lorvifen.gameeditor.compat.CobbleDollarsCompat;
import net.lorvifen.gameeditor.layout.LabelFlowLayout;
import net.lorvifen.gameeditor.shop.ShopCurrencySpec;
import net.lorvifen.gameeditor.shop.ShopDocument;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * Editor screen for NPC shops. The methods here draw its overlays: currency item picker, Save As,
 * currency mode flyout and shop preview.
 */
final class NpcShopEditorScreen extends LorvifenEditorScreen implements ServerJsonClientReceiver {
    private final LabelViewportGroup completeLabels = new LabelViewportGroup();
    private String shopId = "npc_shop";
    private String title = "NPC Shop";
    private String currencyMode = "item";
    private String itemListMode = "scroll";
    private final List<CurrencyRow> currencyRows = new ArrayList<>();
    private String shopGuiJsonFileName = "default_shop_gui.json";
    private boolean currencyModeFlyoutOpen;
    /**
     * "item" makes the mode flyout edit the selected item's payment. Any other value edits the
     * shop-wide currency.
     */
    private String currencyModeFlyoutTarget = "shop";
    private String shopSaveAsName = "";
    private int currencyItemPickerIndex;
    /**
     * Recomputed from the preview GUI on every preview draw, so this starting value only holds
     * until the first preview.
     */
    private int shopPreviewVisibleRows = 4;

    private void drawCurrencyItemPickerOverlay(GuiGraphicsExtractor graphics, int x, int y, int w, int h, int mouseX, int mouseY, float partialTick) {
        graphics.text(font, LorvifenGameEditorText.translate("lorvifen.editor.ui.select_currency_item_589a33"), x + 18, y + 16, DrmTextColor.legacy(0xFFA7FF70), false);
        graphics.text(font, LorvifenGameEditorText.translate("lorvifen.editor.ui.choose_an_item_from_the_player_inventory_ab33b4"), x + 18, y + 40, DrmTextColor.legacy(DrmUiTextColors.secondary()), DrmUiTextColors.shadowEnabled());
        graphics.text(font, LorvifenGameEditorText.translate("lorvifen.editor.select.search"), x + 18, y + 62, DrmTextColor.legacy(DrmUiTextColors.primary()), DrmUiTextColors.shadowEnabled());
        drawOverlayBox(graphics, "currencyItemSearch", mouseX, mouseY, partialTick);
        graphics.text(font, LorvifenGameEditorText.translate("lorvifen.editor.ui.item_name_id_or_nbt_518266"), x + 92, y + 80, DrmTextColor.legacy(DrmUiTextColors.secondary()), DrmUiTextColors.shadowEnabled());
        int listX = x + 18;
        int listY = y + 108;
        int listW = w - 36;
        int listH = h - 154;
        List<InventoryItemEntry> entries = filteredCurrencyItemEntries();
        // Keeps the selection inside the filtered list after the search text changes. With no
        // matches, max(0, -1) gives 0, so the index is 0 even though no entry exists.
        currencyItemPickerIndex = clamp(currencyItemPickerIndex, 0, Math.max(0, entries.size() - 1));
        EditorLabelList list = completeList(graphics, "currency-item", entries.stream()
                .map(e -> completeParagraphs(e.displayName(), e.itemId(), "inventory x" + Math.max(1, e.count())))
                .toList(), listX, listY, listW, listH, currencyItemPickerIndex, mouseX, mouseY, 30);
        // Remember the visible (clipped) row bounds for click hit-testing.
        currencyRows.clear();
        for (LabelFlowLayout.Cell row : list.visibleRows()) {
            int top = Math.max(listY, row.y());
            int bottom = Math.min(listY + listH, row.y() + row.height());
            // Rows scrolled fully outside the viewport clip to zero or negative height and are
            // dropped, so a click cannot select a hidden entry.
            if (bottom > top) {
                currencyRows.add(new CurrencyRow(row.x(), top, row.width(), bottom - top, row.index()));
            }
        }
        GuiPoseScissor.push(graphics, listX, listY, listW, listH);
        try {
            for (LabelFlowLayout.Cell row : list.visibleRows()) {
                // Row indices come from the list built from these same entries, so they index into
                // it directly.
                InventoryItemEntry entry = entries.get(row.index());
                ItemStack stack = stackWithNbt(stackFromItemId(entry.itemId()), entry.nbt());
                if (!stack.isEmpty()) {
                    ItemRenderUtil.renderWithCount(graphics, font, stack, row.x() + 10, row.y() + 6);
                }
            }
        } finally {
            graphics.nextStratum();
            graphics.disableScissor();
        }
        // Applies whatever currencyItemPickerIndex holds at click time, which is the index clamped
        // above.
        addOverlayButtonRect(x + w - 206, y + h - 30, 92, 20, "Select", () -> applySelectedCurrencyItem());
        addOverlayButtonRect(x + w - 106, y + h - 30, 88, 20, "Cancel", this::closeShopOverlay);
        drawOverlayButtons(graphics, mouseX, mouseY);
    }

    private void drawShopSaveAsOverlay(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        EditorFlyoutUi.SaveAsLayout saveAs = EditorFlyoutUi.jsonSaveAsLayout(editorWidth(), editorHeight());
        graphics.text(font, LorvifenGameEditorText.translate("lorvifen.editor.ui.save_npc_shop_as_919e3e"), saveAs.titleX(), saveAs.titleY(), DrmTextColor.legacy(0xFFA7FF70), false);
        graphics.text(font, LorvifenGameEditorText.translate("lorvifen.hud_maker.currency.name"), saveAs.nameLabelX(), saveAs.nameLabelY(), DrmTextColor.legacy(DrmUiTextColors.primary()), DrmUiTextColors.shadowEnabled());
        drawOverlayBox(graphics, "shopSaveAsName", mouseX, mouseY, partialTick);
        // The shown path uses the typed name, then shopSaveAsName, then shopId, then "npc_shop",
        // and sanitizes it before display.
        String folder = LorvifenEditorPaths.display("npc_shops/" + sanitize(rawFieldOr("shopSaveAsName", firstNonBlank(shopSaveAsName, shopId, "npc_shop"))) + ".json");
        graphics.text(font, LorvifenGameEditorText.translate("lorvifen.faction_editor.file.path"), saveAs.pathLabelX(), saveAs.pathLabelY(), DrmTextColor.legacy(DrmUiTextColors.primary()), DrmUiTextColors.shadowEnabled());
        completeText(graphics, "save-folder", folder, saveAs.pathX(), saveAs.pathY(), saveAs.pathWidth(), 16, DrmUiTextColors.secondary(), false);
        addOverlayButtonRect(saveAs.primaryX(), saveAs.footerY(), saveAs.primaryWidth(), saveAs.buttonHeight(), "Save As", () -> saveShopJsonAs(rawFieldOr("shopSaveAsName", shopSaveAsName)));
        addOverlayButtonRect(saveAs.cancelX(), saveAs.footerY(), saveAs.cancelWidth(), saveAs.buttonHeight(), "Cancel", this::closeShopOverlay);
        drawOverlayButtons(graphics, mouseX, mouseY);
    }

    private void drawCurrencyModeFlyout(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        int x = currencyModeFlyoutX();
        int y = currencyModeFlyoutY();
        int w = currencyModeFlyoutW();
        int h = currencyModeFlyoutH();
        EditorFlyoutUi.drawPanel(graphics, x, y, w, h);
        String title = "item".equals(currencyModeFlyoutTarget)
                ? shopEditorText("item_currency.label", "Payment")
                : shopEditorText("shop_currency.label", "Shop Currency");
        graphics.text(font, title, x + 12, y + 10, DrmTextColor.legacy(0xFFA7FF70), false);
        int optionY = y + 30;
        if ("item".equals(currencyModeFlyoutTarget)) {
            // Closes the flyout first so it is not left open behind the barter editor.
            addOverlayButtonRect(x + 12, optionY, w - 24, 20, ui("required_items"), () -> { currencyModeFlyoutOpen = false; openBarterEditor(); });
            optionY += 26;
            addCurrencyModeOption(x + 12, optionY, w - 24, ShopCurrencySpec.Mode.INHERIT, shopEditorText("item_currency.mode.inherit", "Inherit Shop"));
            optionY += 24;
            addCurrencyModeOption(x + 12, optionY, w - 24, ShopCurrencySpec.Mode.ITEM, shopEditorText("item_currency.mode.item", "Override: Item"));
            optionY += 24;
            addCurrencyModeOption(x + 12, optionY, w - 24, ShopCurrencySpec.Mode.CURRENCY, shopEditorText("item_currency.mode.currency", "Override: Currency"));
            optionY += 24;
            // The CobbleDollars option appears only when that mod is installed.
            // currencyModeFlyoutH counts it under the same condition, so both must change
            // together.
            if (CobbleDollarsCompat.isInstalled()) addCurrencyModeOption(x + 12, optionY, w - 24, ShopCurrencySpec.Mode.COBBLEDOLLARS, shopEditorText("item_currency.mode.cobbledollars", "Override: CobbleDollars"));
        } else {
            addCurrencyModeOption(x + 12, optionY, w - 24, ShopCurrencySpec.Mode.ITEM, shopEditorText("shop_currency.mode.item", "Item"));
            optionY += 24;
            addCurrencyModeOption(x + 12, optionY, w - 24, ShopCurrencySpec.Mode.CURRENCY, shopEditorText("shop_currency.mode.currency", "DRM Currency"));
            optionY += 24;
            if (CobbleDollarsCompat.isInstalled()) addCurrencyModeOption(x + 12, optionY, w - 24, ShopCurrencySpec.Mode.COBBLEDOLLARS, shopEditorText("shop_currency.mode.cobbledollars", "CobbleDollars"));
        }
        drawOverlayButtons(graphics, mouseX, mouseY);
    }

    private void addCurrencyModeOption(int x, int y, int width, ShopCurrencySpec.Mode mode, String label) {
        // The active mode is marked with a "* " prefix on its button label.
        boolean active = currentCurrencyModeForFlyout() == mode;
        addOverlayButtonRect(x, y, width, 18, (active ? "* " : "") + label, () -> selectCurrencyMode(mode));
    }

    private ShopCurrencySpec.Mode currentCurrencyModeForFlyout() {
        if ("item".equals(currencyModeFlyoutTarget)) {
            ShopItem selected = selectedItem();
            // A missing selection or a null mode reads as INHERIT.
            ShopCurrencySpec.Mode mode = selected == null || selected.currencyMode == null ? ShopCurrencySpec.Mode.INHERIT : selected.currencyMode;
            // Legacy items are shown as the matching explicit override.
            if (mode == ShopCurrencySpec.Mode.LEGACY) {
                // LEGACY items with kind CURRENCY show as CURRENCY. Every other legacy kind shows
                // as ITEM.
                return selected != null && selected.currencyKind == ShopCurrencySpec.Kind.CURRENCY ? ShopCurrencySpec.Mode.CURRENCY : ShopCurrencySpec.Mode.ITEM;
            }
            return mode;
        }
        // Unknown shop modes fall back to ITEM. CURRENCY_SYSTEM and NUMISMATICS are recognized
        // here but have no option in the flyout, so no option is marked active for them.
        return switch (normalizeCurrencyMode(currencyMode)) {
            case "currency_system" -> ShopCurrencySpec.Mode.CURRENCY_SYSTEM;
            case "numismatics" -> ShopCurrencySpec.Mode.NUMISMATICS;
            case "currency" -> ShopCurrencySpec.Mode.CURRENCY;
            case "cobbledollars" -> ShopCurrencySpec.Mode.COBBLEDOLLARS;
            default -> ShopCurrencySpec.Mode.ITEM;
        };
    }

    /**
     * Centers the flyout. Integer division puts odd leftovers on the right or bottom.
     */
    private int currencyModeFlyoutX() { return (editorWidth() - currencyModeFlyoutW()) / 2; }
    private int currencyModeFlyoutY() { return (editorHeight() - currencyModeFlyoutH()) / 2; }

    private int currencyModeFlyoutW() { return 236; }
    /**
     * Height is 40 plus 24 per option. The item target counts the Required Items button plus three
     * modes. For example, item target with CobbleDollars: 40 + 5 * 24 = 160. Shop target without
     * it: 40 + 2 * 24 = 88.
     */
    private int currencyModeFlyoutH() {
        int options = "item".equals(currencyModeFlyoutTarget) ? 4 : 2;
        if (CobbleDollarsCompat.isInstalled()) options++;
        return 40 + options * 24;
    }

    private void drawShopPreviewOverlay(GuiGraphicsExtractor graphics, int x, int y, int w, int h, int mouseX, int mouseY) {
        ShopDocument preview = toShopDocument();
        PreviewShopGui gui = loadPreviewShopGui(preview);
        JsonArray previewItems = preview.items();
        // Visible rows must be refreshed before normalizing the viewport, because the GUI file
        // decides how many rows fit.
        shopPreviewVisibleRows = previewRowsPerPage(gui);
        boolean pageMode = "page".equals(preview.itemListMode());
        normalizeShopPreviewViewport(previewItems.size(), shopPreviewVisibleRows, pageMode);
        graphics.text(font, LorvifenGameEditorText.translate("lorvifen.editor.ui.npc_shop_preview_e5e022"), x + 18, y + 16, DrmTextColor.legacy(0xFFA7FF70), false);
        completeText(graphics, "preview-source", title + " / " + shopGuiJsonFileName, x + 18, y + 32, w - 36, 24, DrmUiTextColors.secondary(), false);
        // The summary column appears only when the overlay is at least 760 wide. It takes 220 plus
        // a 16 gap from the canvas.
        int summaryW = w >= 760 ? 220 : 0;
        int canvasX = x + 18;
        int canvasY = y + 60;
        int canvasW = w - 36 - (summaryW > 0 ? summaryW + 16 : 0);
        // Leaves 60 above for the heading and source line and room below for the footer buttons at
        // h - 30.
        int canvasH = h - 106;
        drawPanel(graphics, canvasX, canvasY, canvasW, canvasH);
        // A GUI layout is used only if it defines elements. Otherwise the built-in layout is
        // drawn.
        if (gui != null && !gui.elements.isEmpty()) {
            drawShopGuiLayoutPreview(graphics, canvasX + 8, canvasY + 8, canvasW - 16, canvasH - 16, preview, gui, pageMode, mouseX, mouseY);
        } else {
            drawNativeShopPreview(graphics, canvasX + 8, canvasY + 8, canvasW - 16, canvasH - 16, preview, pageMode, mouseX, mouseY);
        }
        if (summaryW > 0) {
            drawShopPreviewSummary(graphics, canvasX + canvasW + 16, canvasY, summaryW, canvasH, preview, pageMode);
        }
        int bottomY = y + h - 30;
        // Paging buttons appear only when there are more items than fit in the visible rows.
        if (previewItems.size() > shopPreviewVisibleRows) {
            addOverlayButtonRect(x + 18, bottomY, 86, 20, pageMode ? "Page -" : "Rows -", () -> nudgeShopPreview(-1));
            addOverlayButtonRect(x + 112, bottomY, 86, 20, pageMode ? "Page +" : "Rows +", () -> nudgeShopPreview(1));
        }
        addOverlayButtonRect(x + w - 106, bottomY, 88, 20, "Close", this::closeShopOverlay);
        drawOverlayButtons(graphics, mouseX, mouseY);
    }

    private void drawShopGuiLayoutPreview(GuiGraphicsExtractor graphics, int x, int y, int width, int height, ShopDocument preview, PreviewShopGui gui, boolean pageMode, int mouseX, int mouseY) {
        graphics.fill(x, y, x + width, y + height, 0xAA000000);
        PreviewFrame frame = gui.frame(x + 8, y + 8, width - 16, height - 16);
        graphics.fill(frame.x, frame.y, frame.x + frame.width, frame.y + frame.height, 0xDD111820);
        boolean drewItems = false;
        boolean drewDescription = false;
        boolean drewCurrency = false;
        boolean drewPage = false;
        for (PreviewGuiElement element : gui.elements) {
            // Skips page selectors outside page mode, and description or search elements the shop
            // has disabled.
            if ((element.pageSelector() && !pageMode) || (element.itemDescription() && !preview.itemDescriptionEnabled()) || (element.searchBar() && !preview.itemSearchBarEnabled())) continue;
            PreviewRect rect = frame.rect(element);
            drawPreviewElementBase(graphics, rect, element);
            if (element.itemSlots()) {
                drawShopPreviewRows(graphics, rect.x, rect.y, rect.w, rect.h, pageMode, true, mouseX, mouseY);
                drewItems = true;
            } else if (element.itemDescription()) {
                drawShopPreviewDescription(graphics, rect.x, rect.y, rect.w, rect.h);
                drewDescription = true;
            } else if (element.pageSelector()) {
                drawShopPreviewPageSelector(graphics, rect.x, rect.y, rect.w, rect.h);
                drewPage = true;
            } else if (element.searchBar()) {
                drawShopPreviewSearchBar(graphics, rect.x, rect.y, rect.w, rect.h);
            } else if (element.quantitySelector()) {
                drawShopPreviewQuantitySelector(graphics, rect.x, rect.y, rect.w, rect.h);
            } else if (element.buyButton()) {
                // Inset by 4 on each side so the button sits inside the element's border.
                drawPreviewButton(graphics, rect.x + 4, rect.y + 4, rect.w - 8, rect.h - 8, previewElementText(element, LorvifenGameEditorText.translate("lorvifen.editor.labels.buy_7ceca5")), true);
            } else if (element.currencyIcon()) {
                drawShopPreviewCurrency(graphics, rect.x, rect.y, rect.w, rect.h, preview);
                drewCurrency = true;
            } else if (element.transactionViewer()) {
                drawShopPreviewTransactionViewer(graphics, rect.x, rect.y, rect.w, rect.h);
            } else if (element.playerInventory()) {
                drawShopPreviewInventory(graphics, rect.x, rect.y, rect.w, rect.h);
            } else if (element.entityPreview()) {
                drawCenteredPreviewText(graphics, "NPC", rect.x, rect.y, rect.w, rect.h, 0xFF8DB7FF);
            } else if (element.panel()) {
                // The key includes the rect position, so several panel elements each get their own
                // text key.
                completeText(graphics, "preview-title:" + rect.x + ":" + rect.y, firstNonBlank(previewTitle(), previewElementText(element, ""), "NPC Shop"), rect.x + 8, rect.y + 6, rect.w - 16, Math.max(1, Math.min(rect.h - 12, 24)), 0xFFA7FF70, false);
            } else if (!previewElementText(element, "").isBlank()) {
                completeText(graphics, "preview-element:" + rect.x + ":" + rect.y, previewElementText(element, ""), rect.x + 8, rect.y + 6, rect.w - 16, rect.h - 12, DrmUiTextColors.secondary(), false);
            }
        }
        // Fall back to default positions for parts the GUI layout does not define.
        if (!drewCurrency) drawShopPreviewCurrency(graphics, frame.x + 18, frame.y + 18, 160, 34, preview);
        // Default item rows are at least 260 by 110, even if the frame is smaller.
        if (!drewItems) drawShopPreviewRows(graphics, frame.x + 24, frame.y + 72, Math.max(260, frame.width - 48), Math.max(110, frame.height - 170), pageMode, true, mouseX, mouseY);
        // The default description and page selector only appear when the shop enables them and the
        // layout lacks them.
        if (!drewDescription && preview.itemDescriptionEnabled()) drawShopPreviewDescription(graphics, frame.x + 24, frame.y + frame.height - 84, Math.max(260, frame.width - 48), 42);
        if (!drewPage && pageMode) drawShopPreviewPageSelector(graphics, frame.x + Math.max(24, frame.width - 176), frame.y + frame.height - 44, 136, 28);
    }

    private void drawNativeShopPreview(GuiGraphicsExtractor graphics, int x, int y, int width, int height, ShopDocument preview, boolean pageMode, int mouseX, int mouseY) {
        graphics.fill(x, y, x + width, y + height, 0xAA000000);
        // The panel is 360 to 768 wide and 300 to 480 tall. On small areas the minimum wins and
        // the panel can overrun the area, while the left and top offsets stay at least 8.
        int panelW = Math.min(768, Math.max(360, width - 48));
        int panelH = Math.min(480, Math.max(300, height - 32));
        int left = x + Math.max(8, (width - panelW) / 2);
        int top = y + Math.max(8, (height - panelH) / 2);
        graphics.fill(left, top, left + panelW, top + panelH, 0xF0181D24);
        graphics.outline(left, top, panelW, panelH, 0xFF6A7689);
        completeText(graphics, "native-preview-title", previewTitle(), left + 18, top + 10, panelW - 36, 16, 0xFFA7FF70, false);
        drawShopPreviewCurrency(graphics, left + 18, top + 28, panelW - 36, 28, preview);
        if (preview.itemSearchBarEnabled()) drawShopPreviewSearchBar(graphics, left + Math.max(180, panelW - 226), top + 52, 180, 20);
        // Reserves 198 below the rows with a description or 150 without, and keeps at least 92.
        // For example, panelH 480 with a description gives 480 - 198 = 282.
        int rowsH = Math.max(92, panelH - (preview.itemDescriptionEnabled() ? 198 : 150));
        drawShopPreviewRows(graphics, left + 18, top + 78, panelW - 36, rowsH, pageMode, false, mouseX, mouseY);
        // Starts 6 below the rows, which begin at top + 78.
        if (preview.itemDescriptionEnabled()) drawShopPreviewDescription(graphics, left + 18, top + 84 + rowsH, panelW - 36, 48);
        // Anchored to the panel bottom rather than following the rows.
        drawShopPreviewTransactionViewer(graphics, left + 18, top + panelH - 104, panelW - 36, 88);
        if (pageMode) drawShopPreviewPageSelector(graphics, left + Math.max(18, panelW - 252), top + panelH - 58, 136, 28);
    }

    private void drawShopPreviewSummary(GuiGraphicsExtractor graphics, int x, int y, int width, int height, ShopDocument preview, boolean pageMode) {
        drawPanel(graphics, x, y, width, height);
        ShopItem selected = previewSelectedItem();
        List<Component> paragraphs = new ArrayList<>(completeParagraphs(LorvifenGameEditorText.translate("lorvifen.editor.ui.shop_55de88"), previewTitle(), "Items " + preview.items().size(), "Mode " + itemListMode, "GUI " + shopGuiJsonFileName));
        if (selected != null) {
            paragraphs.addAll(completeParagraphs(
                    shopItemDisplayName(shopPreviewStack(selected), selected),
                    "x" + selected.count + " / " + previewFullPrice(selected),
                    previewDescription(selected)));
        }
        completeLabels.drawAligned(graphics, font, "preview-summary", paragraphs, x + 10, y + 10, width - 20, height - 20, DrmUiTextColors.primary(), false, false, null, 1.0F);
    }

    private void drawPreviewElementBase(GuiGraphicsExtractor graphics, PreviewRect rect, PreviewGuiElement element) {
        // Fill uses the element's own opacity. The border always passes 100.
        int fill = previewColor(element.fill, 0xAA20242C, element.opacity);
        int border = previewColor(element.border, 0xFF3A3F4A, 100);
        graphics.fill(rect.x, rect.y, rect.x + rect.w, rect.y + rect.h, fill);
        graphics.outline(rect.x, rect.y, rect.w, rect.h, border);
    }

    private String previewFullPrice(ShopItem item) {
        return previewPriceText(item);
    }

    private record CurrencyRow(int x, int y, int width, int height, int index) {
        boolean contains(double mouseX, double mouseY) {
            // Inclusive on all four edges, so a point on a shared boundary matches both adjacent
            // rows.
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }
    }

    /**
     * Maps GUI-file coordinates onto the on-screen frame by scale. For example, at scale 0.5 an
     * element x of 33 gives round(16.5) = 17 past the frame origin.
     */
    private record PreviewFrame(int x, int y, int width, int height, double scale) {
        PreviewRect rect(PreviewGuiElement element) {
            return new PreviewRect(
                    x + (int) Math.round(element.x * scale),
                    y + (int) Math.round(element.y * scale),
                    Math.max(1, (int) Math.round(element.w * scale)),
                    Math.max(1, (int) Math.round(element.h * scale)));
        }
    }

    private record PreviewRect(int x, int y, int w, int h) {
    }

    private record InventoryItemEntry(String itemId, String nbt, int count, String displayName) {
    }
}
