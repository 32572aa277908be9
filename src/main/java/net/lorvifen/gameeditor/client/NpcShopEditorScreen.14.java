package net.lorvifen.gameeditor.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.api.client.ServerJsonClientReceiver;
import net.lorvifen.gameeditor.client.compat.DrmTextColor;
import net.lorvifen.gameeditor.client.compat.EditBox;
import net.lorvifen.gameeditor.layout.EditorControlStyle;
import net.lorvifen.gameeditor.shop.ShopCurrencySpec;
import net.lorvifen.gameeditor.shop.ShopDocument;
import net.lorvifen.gameeditor.shop.ShopRestockClock;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;

final class NpcShopEditorScreen extends LorvifenEditorScreen implements ServerJsonClientReceiver {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private final int entityId;

    private final List<ShopItem> items = new ArrayList<>();
    private final List<ShopItem> sellItems = new ArrayList<>();
    private final List<StyledButton> styledButtons = new ArrayList<>();
    private final List<FieldStyle> fieldStyles = new ArrayList<>();
    private final Map<String, EditBox> boxes = new HashMap<>();
    private WidgetClip activeWidgetClip;
    private JsonObject sourceRoot = new JsonObject();
    private String shopId = "npc_shop";
    private String title = "NPC Shop";
    private boolean titleTranslationKey;
    private String currencyMode = "item";
    private String currencyId = "";
    private boolean preserveLegacyRootCurrency;
    private String legacyRootCurrencyId = "";
    private String tradeMode = "buy_only";
    private ShopRestockClock restockTimeMode = ShopRestockClock.REAL_TICKS;
    private boolean itemDescriptionEnabled = true;
    private boolean itemSearchEnabled = true;
    private String itemListMode = "scroll";
    private String shopGuiSource = "default";
    private String shopGuiJsonFileName = "default_shop_gui.json";
    private String shopGuiJsonPath = "default_shop_gui.json";
    private boolean shopLoadOpen;
    private boolean shopSaveAsOpen;
    private boolean shopGuiPickerOpen;
    private boolean shopPreviewOpen;
    private boolean currencyModeFlyoutOpen;
    private boolean currencyPickerOpen;
    private boolean currencyItemPickerOpen;
    private boolean currencyJsonPickerOpen;
    private String savedSnapshot = "";
    private final EditorUndoHistory undoHistory = new EditorUndoHistory(80);
    private boolean restoringUndoSnapshot;
    private boolean closeConfirmOpen;
    private boolean returnToApplyUiPending;
    private int closeDiscardX;
    private int closeDiscardY;
    private int closeDiscardW;
    private int closeDiscardH;
    private int closeCancelX;
    private int closeCancelY;
    private int closeCancelW;
    private int closeCancelH;
    private boolean deleteConfirmOpen;
    private boolean forceClosing;
    private int itemDetailsScroll;
    private int itemDetailsViewportX;
    private int itemDetailsViewportY;
    private int itemDetailsViewportW;
    private int itemDetailsViewportH;

    private JsonObject toJson() {
        // The copy keeps every key the editor doesn't manage. The fields below overwrite only the
        // keys they own, so the stored source is never mutated.
        JsonObject root = sourceRoot == null ? new JsonObject() : sourceRoot.deepCopy();
        String resolvedCurrency = resolvedCurrencyItemForSave();
        String resolvedCurrencyNbt = resolvedCurrencyItemNbtForSave();
        root.addProperty("type", "npc_shop");
        root.addProperty("schemaVersion", 2);
        root.addProperty("id", sanitize(shopId));
        root.addProperty("title", title);
        root.addProperty("titleTranslationKey", titleTranslationKey || LorvifenGameEditorText.looksLikeTranslationKey(title));
        root.addProperty("currency", resolvedCurrency);
        root.addProperty("currencyItem", resolvedCurrency);
        if (resolvedCurrencyNbt.isBlank()) {
            root.remove("currencyItemNbt");
        } else {
            root.addProperty("currencyItemNbt", resolvedCurrencyNbt);
        }
        // Legacy mode drops currencyType and writes back only the original root currencyId, or
        // removes it when blank.
        if (preserveLegacyRootCurrency) {
            root.remove("currencyType");
            if (legacyRootCurrencyId.isBlank()) {
                root.remove("currencyId");
            } else {
                root.addProperty("currencyId", legacyRootCurrencyId);
            }
        } else {
            root.addProperty("currencyType", normalizeCurrencyMode(currencyMode));
            // Only the two currency-system modes carry an id. Every other mode writes an empty
            // string.
            root.addProperty("currencyId", "currency".equals(currencyMode) || "currency_system".equals(currencyMode) ? currencyId : "");
        }
        // The mode is normalized once, so tradeMode, buyEnabled and sellEnabled always agree with
        // each other.
        String normalizedTradeMode = ShopDocument.normalizeTradeMode(tradeMode);
        root.addProperty("tradeMode", normalizedTradeMode);
        root.addProperty("restockTimeMode", restockTimeMode.id());
        root.addProperty("buyEnabled", ShopDocument.tradeModeBuyEnabled(normalizedTradeMode));
        root.addProperty("sellEnabled", ShopDocument.tradeModeSellEnabled(normalizedTradeMode));
        JsonObject display = ShopDocument.object(root, "display");
        display.addProperty("itemDescription", itemDescriptionEnabled);
        display.addProperty("itemSearchBar", itemSearchEnabled);
        display.addProperty("itemListMode", ShopDocument.normalizeItemListMode(itemListMode));
        // Re-adding makes sure the object is attached to root whether the helper returned an
        // existing child or a new one.
        root.add("display", display);
        JsonObject shopGui = ShopDocument.object(root, "shopDefaultGui");
        shopGui.addProperty("guiSource", normalizeShopGuiSource(shopGuiSource));
        shopGui.addProperty("guiJsonFileName", sanitizeGuiJsonFile(shopGuiJsonFileName));
        shopGui.addProperty("guiJsonPath", normalizeShopLayout(shopGuiJsonPath));
        JsonObject shopGuis = ShopDocument.object(root, "shopGuis");
        updateShopGuiObject(ShopDocument.object(shopGuis, "buy"), shopGui);
        updateShopGuiObject(ShopDocument.object(shopGuis, "sell"), shopGui);
        JsonArray array = new JsonArray();
        Set<String> usedProductIds = new HashSet<>();
        for (int i = 0; i < items.size(); i++) {
            ShopItem item = items.get(i);
            JsonObject object = item.source == null ? new JsonObject() : item.source.deepCopy();
            // Writing the deduplicated id back onto the item means every call renames duplicates
            // in the model. Because hasUnsavedChanges and undo build snapshots through this
            // method, even checking for changes can rename duplicates. For example, three items
            // with id "a" become "a", "a_2" and "a_3".
            item.productId = uniqueProductId(item.productId, i, usedProductIds);
            object.addProperty("productId", item.productId);
            object.addProperty("item", item.itemId);
            object.addProperty("count", item.count);
            object.addProperty("price", item.price);
            // This runs before stock and maxStock are written, so the file gets the normalized
            // values.
            normalizeRestockFields(item);
            object.addProperty("stock", item.stock);
            object.addProperty("maxStock", item.maxStock);
            JsonObject restock = ShopDocument.object(object, "restock");
            restock.addProperty("enabled", item.restockEnabled);
            restock.addProperty("amount", item.restockAmount);
            restock.addProperty("intervalTicks", item.restockIntervalTicks);
            // Runtime restock timers from the source are dropped, so they never reach the saved
            // file or a snapshot comparison.
            restock.remove("nextGameTime");
            object.remove("nextRestockGameTime");
            if (!item.nbt.isBlank()) {
                object.addProperty("nbt", item.nbt);
            } else {
                object.remove("nbt");
            }
            if (!item.name.isBlank()) {
                object.addProperty("name", item.name);
                object.addProperty("nameTranslationKey", item.nameTranslationKey || LorvifenGameEditorText.looksLikeTranslationKey(item.name));
            } else {
                object.remove("name");
                object.remove("nameTranslationKey");
            }
            // The legacy keys descriptionKey and text are always stripped. The description key is
            // the only one written.
            object.remove("descriptionKey");
            object.remove("text");
            if (!item.description.isBlank()) {
                object.addProperty("description", item.description);
                object.addProperty("descriptionTranslationKey", item.descriptionTranslationKey || LorvifenGameEditorText.looksLikeTranslationKey(item.description));
            } else {
                object.remove("description");
                object.remove("descriptionTranslationKey");
            }
            writeItemCurrency(object, item);
            array.add(object);
        }
        root.add("items", array);
        JsonArray sellArray = new JsonArray();
        Set<String> usedSellProductIds = new HashSet<>();
        for (int i = 0; i < sellItems.size(); i++) {
            ShopItem item = sellItems.get(i);
            JsonObject object = item.source == null ? new JsonObject() : item.source.deepCopy();
            // Sell ids use their own set, so a sell entry may share an id with a buy entry. A
            // blank id falls back to "sell_item_N", which is 1-based.
            item.productId = uniqueProductId(firstNonBlank(item.productId, "sell_item_" + (i + 1)), i, usedSellProductIds);
            object.addProperty("productId", item.productId);
            object.addProperty("item", item.itemId);
            // A sell count is held to 1..64 and its price to at least 0. Stock, restock,
            // description and currency are not written here, but copied source keys survive.
            object.addProperty("count", clamp(item.count, 1, 64));
            object.addProperty("price", Math.max(0, item.price));
            if (!item.nbt.isBlank()) {
                object.addProperty("nbt", item.nbt);
            } else {
                object.remove("nbt");
            }
            if (!item.name.isBlank()) {
                object.addProperty("name", item.name);
                object.addProperty("nameTranslationKey", item.nameTranslationKey || LorvifenGameEditorText.looksLikeTranslationKey(item.name));
            } else {
                object.remove("name");
                object.remove("nameTranslationKey");
            }
            sellArray.add(object);
        }
        root.add("sellItems", sellArray);
        return root;
    }

    private static void updateShopGuiObject(JsonObject target, JsonObject source) {
        if (target == null || source == null) {
            return;
        }
        // Missing source keys fall back to the default GUI file and the "default" source.
        target.addProperty("guiSource", ShopDocument.string(source, "guiSource", "default"));
        target.addProperty("guiJsonFileName", ShopDocument.string(source, "guiJsonFileName", "default_shop_gui.json"));
        target.addProperty("guiJsonPath", ShopDocument.string(source, "guiJsonPath", "default_shop_gui.json"));
    }

    private static void writeItemCurrency(JsonObject object, ShopItem item) {
        if (object == null || item == null) {
            return;
        }
        // A null mode is treated as INHERIT. When writeItem doesn't handle the mode, any item
        // override is cleared and only currencyType is written.
        ShopCurrencySpec.Mode mode = item.currencyMode == null ? ShopCurrencySpec.Mode.INHERIT : item.currencyMode;
        if (ShopCurrencySpec.writeItem(object, mode, item.currencyItem, item.currencyItemNbt, item.currencyId)) {
            return;
        }
        ShopCurrencySpec.clearItemOverride(object);
        object.addProperty("currencyType", mode.wireName());
    }

    private static String uniqueProductId(String productId, int index, Set<String> usedProductIds) {
        // The fallback id is 1-based, so index 0 becomes "item_1". The blank check also covers
        // input that sanitizes to nothing.
        String base = sanitizeProductId(firstNonBlank(productId, "item_" + (index + 1)));
        if (base.isBlank()) {
            base = "item_" + (index + 1);
        }
        String value = base;
        int suffix = 2;
        // A null set skips deduplication and returns the base id. Suffixes start at 2 and keep
        // counting until add succeeds. If "a_2" is already taken, a later "a" becomes "a_3".
        while (usedProductIds != null && !usedProductIds.add(value)) {
            value = base + "_" + suffix++;
        }
        return value;
    }

    private static String sanitizeProductId(String value) {
        // The input is trimmed, and every character outside ASCII letters, digits, '_', '-' and
        // '.' becomes '_'. Length is preserved, so "Gold Coin!" becomes "Gold_Coin_". Null or
        // blank input gives "".
        String clean = value == null ? "" : value.trim();
        if (clean.isBlank()) {
            return "";
        }
        StringBuilder out = new StringBuilder(clean.length());
        for (int i = 0; i < clean.length(); i++) {
            char c = clean.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == '-' || c == '.') {
                out.append(c);
            } else {
                out.append('_');
            }
        }
        return out.toString();
    }

    private void requestClose() {
        // Clearing the flag stops an earlier apply request from redirecting a plain close.
        returnToApplyUiPending = false;
        requestLeaveEditor();
    }

    private void requestApplyUi() {
        // A negative entity id leaves no NPC to return to, so the request is ignored.
        if (entityId < 0) {
            return;
        }
        returnToApplyUiPending = true;
        requestLeaveEditor();
    }

    private void requestLeaveEditor() {
        // Text box edits must be pulled into fields first, or unsaved changes typed into a box
        // would go unnoticed.
        syncFields();
        if (hasUnsavedChanges()) {
            closeConfirmOpen = true;
            shopLoadOpen = false;
            shopSaveAsOpen = false;
            shopGuiPickerOpen = false;
            shopPreviewOpen = false;
            currencyModeFlyoutOpen = false;
            currencyPickerOpen = false;
            currencyJsonPickerOpen = false;
            currencyItemPickerOpen = false;
            // Every popup is closed and the widgets are rebuilt, so the confirm dialog is the only
            // interactive layer.
            init();
            return;
        }
        leaveEditorWithoutPrompt();
    }

    private void leaveEditorWithoutPrompt() {
        if (returnToApplyUiPending) {
            // The flag is cleared before navigating, so a later close cannot reuse it.
            returnToApplyUiPending = false;
            closeConfirmOpen = false;
            LorvifenGameEditorClient.returnToNpcApplyScreen(entityId);
            return;
        }
        closeWithoutPrompt();
    }

    private void closeWithoutPrompt() {
        forceClosing = true;
        onClose();
    }

    private boolean hasUnsavedChanges() {
        return !currentSnapshot().equals(savedSnapshot);
    }

    private String currentSnapshot() {
        return GSON.toJson(toJson());
    }

    private void undoEditorChange() {
        syncFields();
        restoreUndoSnapshot(undoHistory.undo(currentSnapshot()));
    }

    private void redoEditorChange() {
        syncFields();
        restoreUndoSnapshot(undoHistory.redo(currentSnapshot()));
    }

    private void restoreUndoSnapshot(String snapshot) {
        // A null or blank snapshot means there is no history entry in that direction.
        if (snapshot == null || snapshot.isBlank()) {
            return;
        }
        try {
            // The flag stays set for the whole load. The finally block clears it even when the
            // snapshot throws.
            restoringUndoSnapshot = true;
            loadShop(ShopDocument.fromJson(snapshot));
            closeConfirmOpen = false;
            deleteConfirmOpen = false;
            shopLoadOpen = false;
            shopSaveAsOpen = false;
            shopGuiPickerOpen = false;
            shopPreviewOpen = false;
            currencyModeFlyoutOpen = false;
            currencyPickerOpen = false;
            currencyItemPickerOpen = false;
            currencyJsonPickerOpen = false;
            init();
        } catch (RuntimeException ignored) {
            // Snapshots that fail to load are ignored.
        } finally {
            restoringUndoSnapshot = false;
        }
    }

    private boolean handleCloseConfirmClick(double mouseX, double mouseY) {
        if (inside(mouseX, mouseY, closeDiscardX, closeDiscardY, closeDiscardW, closeDiscardH)) {
            leaveEditorWithoutPrompt();
            return true;
        }
        if (inside(mouseX, mouseY, closeCancelX, closeCancelY, closeCancelW, closeCancelH)) {
            closeConfirmOpen = false;
            // Cancel also drops a pending apply request, so the next close is a plain close.
            returnToApplyUiPending = false;
            init();
            return true;
        }
        // This always returns true, so while the dialog is open, clicks outside both buttons are
        // swallowed instead of reaching widgets underneath.
        return true;
    }

    private Button addButton(int x, int y, int width, String label, Button.OnPress press) {
        width = EditorControlStyle.actionWidth(label, width);
        // Widths are at least 24 and heights are fixed at 20. A button not fully inside the active
        // clip is not created, and null is returned, so callers must handle null.
        int safeWidth = Math.max(24, width);
        if (activeWidgetClip != null && !activeWidgetClip.fullyContains(x, y, safeWidth, 20)) {
            return null;
        }
        // The widget itself is invisible. Its look comes from the matching StyledButton entry
        // drawn in drawStyledButtons.
        Button button = addRenderableWidget(new InvisibleButton(x, y, safeWidth, 20, press));
        if (EditorControlStyle.isFind(label)) {
            button.setMessage(LorvifenGameEditorText.literal(EditorControlStyle.description(label)));
        }
        button.setMessage(LorvifenGameEditorText.literal(EditorControlStyle.description(label)));
        styledButtons.add(new StyledButton(button, x, y, safeWidth, 20, label == null ? "" : label, false));
        return button;
    }

    private void addDisabledButton(int x, int y, int width, String label) {
        width = EditorControlStyle.actionWidth(label, width);
        if (activeWidgetClip != null && !activeWidgetClip.fullyContains(x, y, Math.max(24, width), 20)) {
            return;
        }
        // Only a style entry is recorded and no widget is created, so a disabled button cannot
        // receive clicks.
        styledButtons.add(new StyledButton(null, x, y, Math.max(24, width), 20, label == null ? "" : label, true));
    }

    private EditBox addBox(String key, int x, int y, int width, String value, int maxLength) {
        int safeWidth = Math.max(24, width);
        EditBox box = new EditorTextField(font, x, y, safeWidth, 18, LorvifenGameEditorText.literal(key));
        setBoxMaxLength(box, maxLength);
        setBoxBordered(box, false);
        setBoxValue(box, value);
        boxes.put(key, box);
        // The box is registered under its key even when clipped, so its value stays readable. It
        // just isn't styled, drawn or focusable.
        if (activeWidgetClip != null && !activeWidgetClip.fullyContains(x, y, safeWidth, 18)) {
            return box;
        }
        fieldStyles.add(new FieldStyle(box, x, y, safeWidth, 18));
        addRenderableWidget(box);
        return box;
    }

    private static int centeredButtonToFieldY(int fieldY) {
        // A 20-high button placed one pixel above an 18-high field sits centered on it.
        return fieldY - 1;
    }

    private List<EditBox> visibleFieldBoxes() {
        List<EditBox> visible = new ArrayList<>();
        for (FieldStyle field : fieldStyles) {
            if (field != null && field.box != null) {
                visible.add(field.box);
            }
        }
        return visible;
    }

    private void drawFieldBackdrops(GuiGraphicsExtractor graphics) {
    }

    private void drawStyledButtons(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        StyledButton hoveredToolbarButton = null;
        for (StyledButton button : styledButtons) {
            // Hover bounds include the right and bottom edges. Disabled buttons never count as
            // hovered.
            boolean hovered = !button.disabled && mouseX >= button.x && mouseX <= button.x + button.width && mouseY >= button.y && mouseY <= button.y + button.height;
            int fill = button.disabled ? -14999771 : (hovered ? -13880256 : -14670547);
            int border = button.disabled ? -13617342 : (hovered ? -6437377 : -12037793);
            // When checkbox content handles the label, the button's background and text are
            // skipped entirely.
            if (DrmUiSkinRenderer.drawClientCheckboxContent(graphics, font, button.x, button.y, button.width, button.height, button.label, DrmUiTextColors.primary())) {
                continue;
            }
            boolean toolbarTextured = DrmUiSkinRenderer.drawClientToolbarButton(
                    graphics,
                    font,
                    button.x,
                    button.y,
                    button.width,
                    button.height,
                    button.label,
                    !button.disabled,
                    hovered,
                    false);
            if (toolbarTextured && hovered) {
                hoveredToolbarButton = button;
            }
            DrmUiSkinRenderer.ArrowDirection arrow = DrmUiSkinRenderer.arrowDirection(button.label);
            boolean arrowTextured = arrow != null
                    && DrmUiSkinRenderer.drawClientArrowButton(graphics, button.x, button.y, button.width, button.height, arrow, !button.disabled);
            // Fallback order is toolbar texture, then arrow texture, then skinned button, then
            // flat fill and outline.
            if (!toolbarTextured && !arrowTextured && !DrmUiSkinRenderer.drawClientButton(graphics, button.x, button.y, button.width, button.height, !button.disabled, hovered)) {
                graphics.fill(button.x, button.y, button.x + button.width, button.y + button.height, fill);
                graphics.fill(button.x + 1, button.y + 1, button.x + button.width - 1, button.y + 4, button.disabled ? 287267994 : (hovered ? 860786175 : 572480666));
                graphics.outline(button.x, button.y, button.width, button.height, border);
            }
            if (!toolbarTextured && !arrowTextured) {
                int color = button.disabled ? -8419178 : (hovered ? -1 : DrmUiTextColors.primary());
                if (!DrmUiSkinRenderer.drawClientCheckboxContent(graphics, font, button.x, button.y, button.width, button.height, button.label, color)) {
                    String text = button.label;
                    // The text is inset at least 4 px, so a label wider than the button starts at
                    // the left edge instead of spilling past it.
                    int textX = button.x + Math.max(4, (button.width - font.width(text)) / 2);
                    graphics.text(font, text, textX, button.y + 6, DrmTextColor.legacy(color), false);
                }
            }
        }
        // The tooltip is drawn after the loop so it sits above every button. If several toolbar
        // buttons report hover, the last one wins.
        if (hoveredToolbarButton != null) {
            DrmUiSkinRenderer.drawClientToolbarTooltip(
                    graphics,
                    font,
                    hoveredToolbarButton.x,
                    hoveredToolbarButton.y,
                    hoveredToolbarButton.width,
                    hoveredToolbarButton.height,
                    hoveredToolbarButton.label,
                    !hoveredToolbarButton.disabled,
                    true);
        }
    }

    private void drawPanel(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        DrmUiSkinRenderer.drawClientPanel(graphics, x, y, width, height, -1256250840, -12959926);
    }

    private void updateItemDetailsViewport(int mainX, int formW, int top, int panelBottom) {
        itemDetailsViewportX = mainX + 8;
        // The viewport top is fixed at 108 whatever top is passed. Width is at least 80 and height
        // at least 24.
        itemDetailsViewportY = 108;
        itemDetailsViewportW = Math.max(80, formW - 20);
        itemDetailsViewportH = Math.max(24, panelBottom - 108);
        // Scroll is clamped after the size changes, so shrinking the viewport cannot leave it past
        // the end.
        itemDetailsScroll = clamp(itemDetailsScroll, 0, itemDetailsMaxScroll());
    }

    private ShopItemFormLayout shopItemFormLayout(int mainX, int formW, int top) {
        // Subtracting the scroll moves every row up together as the details pane scrolls.
        int baseY = shopRootFormLayout(top).itemBaseY() - itemDetailsScroll;
        MetricGrid metrics = metricGrid(mainX, formW);
        if (editingSellItems()) {
            // Sell mode has no payment or restock rows, so those coordinates are -1 and must not
            // be drawn.
            return new ShopItemFormLayout(baseY, baseY + 24, baseY + 54, baseY + 90, baseY + 116, -1, -1, -1, -1, -1, -1, -1, baseY + 154, baseY + 180, -1, itemFormContentHeight(true), metrics);
        }
        return new ShopItemFormLayout(baseY, baseY + 24, baseY + 54, baseY + 90, baseY + 116, baseY + 154, baseY + 180, baseY + 208, baseY + 236, baseY + 268, baseY + 294, baseY + 322, baseY + 360, baseY + 386, baseY + 414, itemFormContentHeight(false), metrics);
    }

    private static int itemFormContentHeight(boolean sellMode) {
        // Each value is the last row's offset plus 28. Sell ends with nbtY at +180, giving 208,
        // and buy ends with descriptionY at +414, giving 442.
        return sellMode ? 208 : 442;
    }

    private static ShopRootFormLayout shopRootFormLayout(int top) {
        return new ShopRootFormLayout(
                top + 12,
                top + 42,
                top + 74,
                top + 106,
                top + 128,
                top + 150,
                top + 176,
                top + 204,
                top + 234,
                top + 266,
                top + 304,
                top + 328,
                top + 334);
    }

    private record ShopRootFormLayout(int identitySectionY, int shopIdY, int titleY, int guiY, int guiPathY,
                                      int tradeSectionY, int currencyY, int currencyDetailY, int tradeModeY, int displayY,
                                      int selectedSectionY, int detailsViewportY, int itemBaseY) {
    }

    private record ShopItemFormLayout(int itemSectionY, int itemIdY, int nameY, int offerSectionY, int metricsY,
                                      int paymentSectionY, int paymentY, int paymentNbtY, int effectiveY,
                                      int restockSectionY, int timeModeY, int restockY, int contentSectionY,
                                      int nbtY, int descriptionY, int contentHeight, MetricGrid metrics) {
    }

    private record MetricGrid(MetricCell count, MetricCell price, MetricCell stock, MetricCell max) {
    }

    private record FieldStyle(EditBox box, int x, int y, int width, int height) {
    }

    private record StyledButton(Button button, int x, int y, int width, int height, String label, boolean disabled) {
    }
}
