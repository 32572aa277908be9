package net.lorvifen.gameeditor.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.lorvifen.gameeditor.LorvifenEditorPaths;
import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.LorvifenSafePaths;
import net.lorvifen.gameeditor.api.client.ServerJsonClientReceiver;
import net.lorvifen.gameeditor.client.compat.DrmTextColor;
import net.lorvifen.gameeditor.compat.DrmInventory;
import net.lorvifen.gameeditor.currency.CurrencyDefinition;
import net.lorvifen.gameeditor.currency.CurrencySystemDefinition;
import net.lorvifen.gameeditor.currency.CurrencySystemInventory;
import net.lorvifen.gameeditor.shop.ShopCurrencySpec;
import net.lorvifen.gameeditor.shop.ShopDocument;
import net.lorvifen.gameeditor.shop.ShopInventoryService;
import net.lorvifen.gameeditor.shop.ShopItemFactory;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.locale.Language;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * Shop editor that keeps separate buy and sell item lists, switched by itemEditMode, and supports
 * reordering either list by dragging rows.
 */
final class NpcShopEditorScreen extends LorvifenEditorScreen implements ServerJsonClientReceiver {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String DEFAULT_SHOP_GUI_FILE_NAME = "shop_gui_default.json";
    private static final String BUNDLED_DEFAULT_SHOP_GUI_FILE_NAME = "default_shop_gui.json";
    private static final String GUI_PREFIX_SLASH = "gui/";

    private String currency = "minecraft:emerald";
    private String currencyItemNbt = "";
    private String currencyMode = "item";

    private final List<ShopItem> items = new ArrayList<>();
    private final List<ShopItem> sellItems = new ArrayList<>();
    private final List<ItemRow> itemRows = new ArrayList<>();
    private String itemEditMode = "buy";
    private int selectedIndex;
    private int selectedSellIndex;
    private boolean clipboardCostsFocus;
    private boolean draggingShopItem;
    /**
     * Drag state stays at -1 while no drag is active. resetShopItemDrag puts every drag field back
     * to its idle value.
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
    private int itemDetailsScroll;

    /**
     * Screen rectangle of one drawn product row. index is the row's position in the active list.
     */
    private record ItemRow(int x, int y, int width, int height, int index) {
        boolean contains(double mouseX, double mouseY) {
            // Both edges are inclusive, so a point on the shared border of two stacked rows hits
            // the upper row when rows are searched in order.
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }
    }

    private JsonObject loadPreviewGuiJsonFile(JsonObject gui) {
        // guiJsonPath takes priority over guiJsonFileName.
        String raw = firstNonBlank(
                ShopDocument.string(gui, "guiJsonPath", ""),
                ShopDocument.string(gui, "guiJsonFileName", ""));
        if (raw.isBlank()) {
            return null;
        }
        // Candidates are tried in order, and the first regular file that parses to an object with
        // "elements" wins. A read or parse failure moves on to the next location instead of
        // failing the preview.
        for (Path candidate : guiFileCandidates(raw)) {
            if (candidate != null && Files.isRegularFile(candidate)) {
                try {
                    JsonObject parsed = GSON.fromJson(Files.readString(candidate, StandardCharsets.UTF_8), JsonObject.class);
                    if (parsed != null && parsed.has("elements")) {
                        return parsed;
                    }
                } catch (IOException | RuntimeException ignored) {
                    // Try the next candidate location.
                }
            }
        }
        return null;
    }

    private List<Path> guiFileCandidates(String raw) {
        List<Path> candidates = new ArrayList<>();
        String clean = ensureJson(raw == null ? "" : raw.trim().replace('\\', '/'));
        if (clean.isBlank()) {
            return candidates;
        }
        // An absolute path is tried first. Relative names are then resolved against the game root,
        // the editor root and the gui folder.
        Path direct = LorvifenSafePaths.absolute(clean);
        if (direct != null) {
            candidates.add(direct);
        }
        Path root = gameDirectory();
        String stripped = stripGuiPrefix(clean);
        LorvifenSafePaths.addResolved(candidates, root, clean);
        LorvifenSafePaths.addResolved(candidates, LorvifenEditorPaths.editorRoot(root), clean);
        LorvifenSafePaths.addResolved(candidates, LorvifenEditorPaths.gui(root), clean);
        // The default shop GUI name also maps to the bundled default file name inside the gui
        // folder.
        if (DEFAULT_SHOP_GUI_FILE_NAME.equalsIgnoreCase(stripped)) {
            LorvifenSafePaths.addResolved(candidates, LorvifenEditorPaths.gui(root), BUNDLED_DEFAULT_SHOP_GUI_FILE_NAME);
        }
        // The name with display, legacy and gui/ prefixes removed is tried only when it differs,
        // so the same lookups are not repeated.
        if (!stripped.equals(clean)) {
            LorvifenSafePaths.addResolved(candidates, LorvifenEditorPaths.editorRoot(root), stripped);
            LorvifenSafePaths.addResolved(candidates, LorvifenEditorPaths.gui(root), stripped);
        }
        LorvifenSafePaths.addResolved(candidates, root.resolve("customnpcs").resolve("dc_data").resolve("dc_gui"), clean);
        return candidates;
    }

    private JsonObject loadBundledShopGui() {
        try (InputStream stream = bundledGuiStream(BUNDLED_DEFAULT_SHOP_GUI_FILE_NAME, DEFAULT_SHOP_GUI_FILE_NAME)) {
            if (stream == null) {
                return null;
            }
            JsonObject parsed = GSON.fromJson(new String(stream.readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
            return parsed != null && parsed.has("elements") ? parsed : null;
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Returns the first bundled resource found among the given names. The caller owns and closes
     * the stream.
     */
    private static InputStream bundledGuiStream(String... fileNames) {
        ClassLoader loader = NpcShopEditorScreen.class.getClassLoader();
        for (String fileName : fileNames) {
            if (fileName == null || fileName.isBlank()) {
                continue;
            }
            InputStream stream = loader.getResourceAsStream("lorvifen_rpg_maker_defaults/gui/" + fileName);
            if (stream != null) {
                return stream;
            }
        }
        return null;
    }

    private ItemStack previewCurrencyStack() {
        if ("numismatics".equals(currencyMode)) {
            return ShopItemFactory.currencyStack("numismatics:spur", "");
        }
        if ("cobbledollars".equals(currencyMode)) {
            return ItemStack.EMPTY;
        }
        CurrencyDefinition definition = selectedCurrencyDefinition();
        String fallback = sanitizeResource(firstNonBlank(currency, "minecraft:emerald"));
        String itemId = definition == null ? fallback : firstNonBlank(definition.itemIcon(), fallback);
        String itemNbt = definition == null ? currencyItemNbt : firstNonBlank(definition.itemNbt(), currencyItemNbt);
        ItemStack stack = stackFromItemId(itemId);
        return stackWithNbt(stack, itemNbt);
    }

    private ItemStack previewCurrencyStack(ShopItem item) {
        // Numismatics is checked before validity, so it always previews as a spur.
        if (effectiveItemCurrencySpec(item).kind() == ShopCurrencySpec.Kind.NUMISMATICS) {
            return ShopItemFactory.currencyStack("numismatics:spur", "");
        }
        ShopCurrencySpec spec = effectiveItemCurrencySpec(item);
        if (spec == null || !spec.valid()) {
            return ItemStack.EMPTY;
        }
        CurrencyDefinition definition = spec.kind() == ShopCurrencySpec.Kind.CURRENCY
                ? editorCurrencyDefinitionById(spec.currencyId())
                : spec.mode() == ShopCurrencySpec.Mode.LEGACY
                ? editorCurrencyDefinitionByItem(spec.itemId(), spec.itemNbt())
                : null;
        // A matching currency definition's icon and NBT override the spec's own item. Blank fields
        // fall back to the spec.
        String itemId = definition == null ? spec.itemId() : firstNonBlank(definition.itemIcon(), spec.itemId());
        String itemNbt = definition == null ? spec.itemNbt() : firstNonBlank(definition.itemNbt(), spec.itemNbt());
        return stackWithNbt(stackFromItemId(itemId), itemNbt);
    }

    private boolean previewUsesCobbleDollars(ShopItem item) {
        ShopCurrencySpec spec = effectiveItemCurrencySpec(item);
        return spec != null && spec.valid() && spec.kind() == ShopCurrencySpec.Kind.COBBLEDOLLARS;
    }

    private String previewPriceText(ShopItem item) {
        String amount = fullAmount(item == null ? 0L : item.price);
        // Amounts are grouped with commas. CobbleDollars prices get a " CB" suffix.
        return previewUsesCobbleDollars(item) ? amount + " CB" : amount;
    }

    private String previewCurrencyUnit(ShopItem item) {
        // Currency systems are checked first and are named by their unit.
        CurrencyDefinition systemDefinition = editorCurrencyDefinitionById(effectiveItemCurrencySpec(item).currencyId());
        if (systemDefinition != null && systemDefinition.isCurrencySystem()) {
            return CurrencySystemDefinition.unitName(systemDefinition);
        }
        if (effectiveItemCurrencySpec(item).kind() == ShopCurrencySpec.Kind.NUMISMATICS) {
            return "Create: Numismatics";
        }
        ShopCurrencySpec spec = effectiveItemCurrencySpec(item);
        if (spec == null || !spec.valid()) {
            return shopEditorText("shop_currency.label", "Shop Currency");
        }
        if (spec.kind() == ShopCurrencySpec.Kind.COBBLEDOLLARS) {
            return "CB";
        }
        CurrencyDefinition definition = spec.kind() == ShopCurrencySpec.Kind.CURRENCY
                ? editorCurrencyDefinitionById(spec.currencyId())
                : spec.mode() == ShopCurrencySpec.Mode.LEGACY
                ? editorCurrencyDefinitionByItem(spec.itemId(), spec.itemNbt())
                : null;
        if (definition != null) {
            return firstNonBlank(currencyDisplayName(definition), definition.id(), shopEditorText("shop_currency.label", "Shop Currency"));
        }
        return displayName(previewCurrencyStack(item), firstNonBlank(spec.itemId(), shopEditorText("shop_currency.label", "Shop Currency")));
    }

    private String previewRootCurrencyUnit() {
        if ("numismatics".equals(currencyMode)) {
            return "Create: Numismatics";
        }
        if ("cobbledollars".equals(currencyMode)) {
            return "CB";
        }
        CurrencyDefinition definition = selectedCurrencyDefinition();
        String itemId = firstNonBlank(currency, "minecraft:emerald");
        return previewCurrencyName(definition, itemId);
    }

    private String previewCurrencyName(CurrencyDefinition definition, String itemId) {
        if (definition != null && definition.isCurrencySystem()) {
            return CurrencySystemDefinition.unitName(definition);
        }
        if (definition == null) {
            definition = CurrencyHudOverlay.definitionForItemIcon(itemId, currencyItemNbt);
        }
        if (definition != null) {
            return firstNonBlank(currencyDisplayName(definition), definition.id(), itemId);
        }
        return displayName(stackWithNbt(stackFromItemId(itemId), currencyItemNbt), itemId);
    }

    private static String currencyDisplayName(CurrencyDefinition definition) {
        if (definition == null) {
            return "";
        }
        String translatedName = LorvifenGameEditorText.translateIfKey(definition.name(), definition.nameTranslationKey());
        return firstNonBlank(translatedName, definition.id());
    }

    private static String shopItemDisplayName(ItemStack stack, ShopItem item) {
        if (item == null) {
            return displayName(stack, "");
        }
        String translatedName = LorvifenGameEditorText.translateIfKey(item.name, item.nameTranslationKey);
        return translatedName.isBlank() ? displayName(stack, item.itemId) : translatedName;
    }

    private long previewOwnedCurrency(CurrencyDefinition definition, String itemId, String itemNbt) {
        // Currency systems sum the value of their units in the inventory. Other definitions read
        // the HUD snapshot. Plain items count matching stacks in the main inventory and offhand.
        // With no player, the result is 0.
        if (definition != null && definition.isCurrencySystem()) {
            Minecraft mc = Minecraft.getInstance();
            return CurrencySystemInventory.inventoryValue(mc == null || mc.player == null ? null : mc.player.getInventory(), CurrencySystemDefinition.units(definition));
        }
        if (definition != null) {
            return CurrencyHudOverlay.snapshot().getOrDefault(definition.id(), 0L);
        }
        ItemStack prototype = ShopItemFactory.currencyStack(itemId, itemNbt);
        Minecraft minecraft = Minecraft.getInstance();
        if (prototype.isEmpty() || minecraft == null || minecraft.player == null) {
            return 0L;
        }
        long count = 0L;
        // NBT is compared only when the currency names some, so a bare item id matches stacks with
        // any data.
        boolean matchNbt = itemNbt != null && !itemNbt.isBlank();
        Inventory inventory = minecraft.player.getInventory();
        for (ItemStack stack : inventory.getNonEquipmentItems()) {
            if (ShopInventoryService.matchesItemCurrency(stack, prototype, matchNbt)) {
                count += stack.getCount();
            }
        }
        for (ItemStack stack : DrmInventory.offhand(inventory)) {
            if (ShopInventoryService.matchesItemCurrency(stack, prototype, matchNbt)) {
                count += stack.getCount();
            }
        }
        return count;
    }

    private ItemStack shopPreviewStack(ShopItem item) {
        return item == null ? ItemStack.EMPTY : stackWithNbt(stackFromItemId(item.itemId, item.count), item.nbt);
    }

    private static String ensureJson(String value) {
        String clean = value == null ? "" : value.trim();
        // The extension check ignores case, so "Shop.JSON" is left as it is.
        if (clean.isBlank() || clean.toLowerCase(Locale.ROOT).endsWith(".json")) {
            return clean;
        }
        return clean + ".json";
    }

    private static String stripGuiPrefix(String value) {
        String clean = value == null ? "" : value.trim().replace('\\', '/');
        // Prefixes are stripped in a fixed order. Example:
        // "./config/lorvifen_rpg_maker/gui/shop.json" becomes "shop.json".
        while (clean.startsWith("./")) {
            clean = clean.substring(2);
        }
        String displayPrefix = "config/lorvifen_rpg_maker/";
        if (clean.startsWith(displayPrefix)) {
            clean = clean.substring(displayPrefix.length());
        }
        String legacyPrefix = "lorvifen_rpg_maker/";
        if (clean.startsWith(legacyPrefix)) {
            clean = clean.substring(legacyPrefix.length());
        }
        if (clean.startsWith(GUI_PREFIX_SLASH)) {
            clean = clean.substring(GUI_PREFIX_SLASH.length());
        }
        return clean;
    }

    private static String translateOrFallback(String key, String fallback) {
        String cleanKey = key == null ? "" : key.trim();
        String cleanFallback = fallback == null ? "" : fallback.trim();
        if (cleanKey.isBlank()) {
            return cleanFallback;
        }
        // The key is checked first, because I18n.get returns the key itself when no translation
        // exists.
        if (!Language.getInstance().has(cleanKey)) {
            return cleanFallback;
        }
        String value = I18n.get(cleanKey);
        return value.isBlank() || value.equals(cleanKey) ? cleanFallback : value;
    }

    private static String fullAmount(long amount) {
        // Negative amounts show as 0. Locale.ROOT keeps the separator a comma in every locale, for
        // example 1234567 becomes "1,234,567".
        return String.format(Locale.ROOT, "%,d", Math.max(0L, amount));
    }

    private static int previewColor(String hex, int fallback, int alphaPercent) {
        String clean = hex == null ? "" : hex.trim();
        if (clean.startsWith("#")) {
            clean = clean.substring(1);
        }
        // Only six-digit RGB is accepted. Three-digit or eight-digit forms return the fallback.
        if (clean.length() != 6) {
            return fallback;
        }
        try {
            int rgb = Integer.parseInt(clean, 16) & 0x00FFFFFF;
            // The alpha percent is clamped to 0–100 and scaled to a byte, for example 50 gives
            // round(127.5) = 128.
            int alpha = clamp(Math.round(255.0F * clamp(alphaPercent, 0, 100) / 100.0F), 0, 255);
            return (alpha << 24) | rgb;
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    private boolean editingSellItems() {
        return "sell".equals(itemEditMode);
    }

    private List<ShopItem> activeItems() {
        return editingSellItems() ? sellItems : items;
    }

    private int activeSelectedIndex() {
        return editingSellItems() ? selectedSellIndex : selectedIndex;
    }

    private void setActiveSelectedIndex(int index) {
        int previous = editingSellItems() ? selectedSellIndex : selectedIndex;
        if (editingSellItems()) {
            selectedSellIndex = index;
        } else {
            selectedIndex = index;
        }
        // Clipboard focus and details scroll reset only when the selection really changes, so
        // reselecting the same row keeps the details position.
        if (previous != index) {
            clipboardCostsFocus = false;
            itemDetailsScroll = 0;
        }
    }

    private void toggleItemEditMode() {
        // Runs before the mode flips, so it still sees the list being left.
        syncFields();
        itemEditMode = editingSellItems() ? "buy" : "sell";
        itemListScroll = 0;
        itemDetailsScroll = 0;
        ensureSelectedItemVisible();
        showStatus(editingSellItems() ? "Editing NPC sell item prices." : "Editing NPC buy items.");
        init();
    }

    private int productRowHeight(ShopItem item) {
        int lines = font.split(LorvifenGameEditorText.literal(shopItemDisplayName(shopPreviewStack(item), item)), 166).size();
        // Names wrap at 166 px, the same width used when drawing them. Example: three wrapped
        // lines at a 9 px line height give 27 + 26 = 53, and any row is at least 36 tall.
        return Math.max(36, lines * font.lineHeight + 26);
    }

    private void drawItemRows(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        List<ShopItem> source = activeItems();
        int visible = visibleShopItemRows();
        // Scroll is clamped so the last page is still full. A list shorter than one page scrolls
        // to 0.
        itemListScroll = clamp(itemListScroll, 0, Math.max(0, source.size() - visible));
        int yy = y + 4;
        enableEditorScissor(graphics, x, y, x + width, y + height);
        try {
            for (int index = itemListScroll; index < source.size(); index++) {
                ShopItem item = source.get(index);
                int rh = productRowHeight(item);
                // The first visible row is always drawn, even if it is taller than the area, so an
                // item with a very long name never leaves the list blank.
                if (yy + rh > y + height && index > itemListScroll) {
                    break;
                }
                boolean selected = index == activeSelectedIndex();
                if (!DrmUiSkinRenderer.drawClientListCard(graphics, x + 4, yy, width - 16, rh - 4, selected, false)) {
                    graphics.fill(x + 4, yy, x + width - 12, yy + rh - 4, selected ? 0xFF233758 : 0xFF202A34);
                }
                ItemStack stack = shopPreviewStack(item);
                ItemRenderUtil.renderWithCount(graphics, font, stack, x + 8, yy + 6);
                String name = shopItemDisplayName(stack, item);
                graphics.textWithWordWrap(
                        font,
                        LorvifenGameEditorText.literal(name),
                        x + 30,
                        yy + 6,
                        166,
                        DrmTextColor.legacy(selected ? -1 : DrmUiTextColors.primary()));
                String detail = ui("quantity") + ": " + item.count;
                graphics.text(font, detail, x + 30, yy + rh - 17, DrmTextColor.legacy(DrmUiTextColors.secondary()), false);
                // The hit box height is clipped to the list bottom, so a partly visible row does
                // not catch clicks below the list.
                itemRows.add(new ItemRow(x + 4, yy, width - 16, Math.min(rh - 4, y + height - yy), index));
                yy += rh;
            }
        } finally {
            disableEditorScissor(graphics);
        }
        drawShopItemDropMarker(graphics, x + 4, y + 4, width - 16, visible);
        drawShopItemScrollbar(graphics, x + width - 6, y + 4, 6, height - 8, source.size(), visible);
    }

    private void startShopItemDrag(int index, double mouseX, double mouseY) {
        List<ShopItem> activeItems = activeItems();
        if (activeItems.isEmpty()) {
            resetShopItemDrag();
            return;
        }
        draggingShopItem = true;
        // The index is clamped so an out-of-range click still drags a real item.
        draggedShopItemIndex = clamp(index, 0, activeItems.size() - 1);
        shopItemDropIndex = draggedShopItemIndex;
        shopItemDragStartX = mouseX;
        shopItemDragStartY = mouseY;
        ItemRow source = itemRows.stream()
                .filter(row -> row.index == draggedShopItemIndex)
                .findFirst()
                .orElse(null);
        // The grab offset is taken relative to the clicked row's corner. When the row was not
        // drawn, the ghost falls back to the list width and a 30 px height.
        shopItemDragGrabOffsetX = source == null ? 0.0 : mouseX - source.x;
        shopItemDragGrabOffsetY = source == null ? 0.0 : mouseY - source.y;
        shopItemDragWidth = source == null ? Math.max(120, shopItemListWidth() - 8) : source.width;
        shopItemDragHeight = source == null ? 30 : source.height;
        shopItemDragMoved = false;
    }

    private void updateShopItemDrag(double mouseX, double mouseY) {
        if (!shopItemDragMoved && EditorListDragUi.activated(shopItemDragStartX, shopItemDragStartY, mouseX, mouseY)) {
            shopItemDragMoved = true;
        }
        // The drop gap is tracked only after the pointer has moved past the activation threshold,
        // so small jitter during a click cannot reorder items.
        if (shopItemDragMoved) {
            updateShopItemDropIndex(mouseY);
        }
    }

    private void updateShopItemDropIndex(double mouseY) {
        if (!draggingShopItem) {
            shopItemDropIndex = -1;
            return;
        }
        // With no row above the pointer, the drop goes to the gap before the first visible row.
        // Each row whose vertical midpoint is above the pointer moves the gap past that row. This
        // relies on itemRows being in ascending row order.
        shopItemDropIndex = itemListScroll;
        for (ItemRow row : itemRows) {
            if (mouseY >= row.y + row.height / 2.0) {
                shopItemDropIndex = row.index + 1;
            }
        }
    }

    private void finishShopItemDrag() {
        // Drag state is copied out first because resetShopItemDrag clears it before the list is
        // changed.
        int source = draggedShopItemIndex;
        int target = shopItemDropIndex;
        boolean dragMoved = shopItemDragMoved;
        resetShopItemDrag();
        List<ShopItem> activeItems = activeItems();
        if (source < 0 || source >= activeItems.size() || target < 0) {
            return;
        }
        // target is an insertion gap counted before the removal. Removing the source shifts every
        // later item down one place. Example: moving item 1 to gap 4 in a five-item list inserts
        // at index 3 after removal.
        int insertIndex = target > source ? target - 1 : target;
        insertIndex = clamp(insertIndex, 0, activeItems.size());
        // Dropping into the gap just above or just below the item leaves the order unchanged. A
        // click that never passed the drag threshold also lands here, because the drop index was
        // seeded with the dragged index, so the click only selects the row.
        if (insertIndex == source) {
            setActiveSelectedIndex(source);
            return;
        }
        ShopItem moved = activeItems.remove(source);
        insertIndex = clamp(insertIndex, 0, activeItems.size());
        activeItems.add(insertIndex, moved);
        setActiveSelectedIndex(insertIndex);
        showStatus("Moved shop item to #" + (insertIndex + 1) + ".");
        init();
    }

    private void resetShopItemDrag() {
        draggingShopItem = false;
        draggedShopItemIndex = -1;
        shopItemDropIndex = -1;
        shopItemDragStartX = 0.0;
        shopItemDragStartY = 0.0;
        shopItemDragGrabOffsetX = 0.0;
        shopItemDragGrabOffsetY = 0.0;
        shopItemDragWidth = 0;
        shopItemDragHeight = 0;
        shopItemDragMoved = false;
    }

    private void drawShopItemDropMarker(GuiGraphicsExtractor graphics, int x, int y, int width, int visible) {
        if (!draggingShopItem || shopItemDropIndex < 0) {
            return;
        }
        // The marker sits at the bottom edge of the last drawn row before the drop gap, or at the
        // list top when the gap comes before every drawn row.
        int yy = y;
        for (ItemRow row : itemRows) {
            if (row.index >= shopItemDropIndex) {
                break;
            }
            yy = row.y + row.height;
        }
        EditorListDragUi.drawInsertionMarker(graphics, x, yy, width);
    }
}
