package net.lorvifen.gameeditor.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.lorvifen.gameeditor.LorvifenEditorPaths;
import net.lorvifen.gameeditor.LorvifenGameEditorNetwork;
import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.ServerJsonStorage;
import net.lorvifen.gameeditor.api.client.EditorFlyoutUi;
import net.lorvifen.gameeditor.api.client.EditorJsonViewer;
import net.lorvifen.gameeditor.api.client.EditorLabelList;
import net.lorvifen.gameeditor.api.client.ServerJsonClientReceiver;
import net.lorvifen.gameeditor.client.compat.EditBox;
import net.lorvifen.gameeditor.currency.CurrencyDefinition;
import net.lorvifen.gameeditor.layout.EditorControlStyle;
import net.lorvifen.gameeditor.shop.ShopBarterCosts;
import net.lorvifen.gameeditor.shop.ShopCurrencySpec;
import net.lorvifen.gameeditor.shop.ShopDocument;
import net.lorvifen.gameeditor.shop.ShopItemFactory;
import net.minecraft.client.gui.GuiGraphicsExtractor;

final class NpcShopEditorScreen extends LorvifenEditorScreen implements ServerJsonClientReceiver
{
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final EditorJsonPipeline jsonPipeline;
    private final int entityId;
    private final Map<String, EditBox> boxes = new HashMap<>();
    private final List<ShopItem> items = new ArrayList<>();
    private final List<ShopItem> sellItems = new ArrayList<>();
    private final List<Path> shopLoadFiles = new ArrayList<>();
    private final List<Path> shopGuiFiles = new ArrayList<>();
    private final Map<String, EditorLabelList> completeLists = new HashMap<>();
    private final EditorFilePathBar filePathBar = new EditorFilePathBar();

    private ShopTab shopTab = ShopTab.PRODUCT;
    private String savedSnapshot = "";
    private String shopId = "npc_shop";
    private String title = "NPC Shop";
    private boolean titleTranslationKey;
    private String currency = "minecraft:emerald";
    private String currencyItemNbt = "";
    private String currencyMode = "item";
    private String currencyId = "";
    private boolean preserveLegacyRootCurrency;
    private String tradeMode = "buy_only";
    private String itemListMode = "scroll";
    private String shopGuiSource = "default";
    private String shopGuiJsonFileName = "default_shop_gui.json";
    private String shopGuiJsonPath = "default_shop_gui.json";
    private boolean loadedShopSaveProtected;
    private boolean shopLoadOpen;
    private boolean shopSaveAsOpen;
    private boolean shopGuiPickerOpen;
    private String shopSaveAsName = "";
    private String shopLoadSearch = "";
    private String shopGuiSearch = "";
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

    private enum ShopTab
    {
        SHOP,
        PRODUCT,
        PAYMENT,
        RESTOCK
    }

    /**
     * Copies the edit boxes into the model. The order of steps matters: the root currency is
     * captured before it is overwritten, and item fields are read only after the shop-level
     * fields.
     */
    private void syncFields()
    {
        // These are snapshots of the root currency taken before this sync. Without them the
        // legacy-preservation check below could not tell whether anything changed.
        String previousRootCurrency = currency;
        String previousRootCurrencyNbt = currencyItemNbt;
        String previousRootCurrencyId = currencyId;
        boolean wasPreservingLegacyRootCurrency = preserveLegacyRootCurrency;
        shopId = sanitize(firstNonBlank(field("shopId"), shopId, "npc_shop"));
        title = firstNonBlank(field("title"), title, "NPC Shop");
        titleTranslationKey = LorvifenGameEditorText.looksLikeTranslationKey(title);
        shopGuiSource = normalizeShopGuiSource(shopGuiSource);
        shopGuiJsonPath = normalizeShopLayout(firstNonBlank(field("shopGuiJson"), shopGuiJsonPath));
        shopGuiJsonFileName = EditorJsonViewer.fileName(shopGuiJsonPath);
        currencyMode = normalizeCurrencyMode(currencyMode);
        tradeMode = ShopDocument.normalizeTradeMode(tradeMode);
        // In currency modes the shop's payment item and NBT come from the currency definition. If
        // there is no definition, or its icon is blank, the previous item and NBT are kept.
        if ("currency".equals(currencyMode) || "currency_system".equals(currencyMode))
        {
            currencyId = sanitizeCurrencyId(firstNonBlank(field("currencyId"), currencyId));
            CurrencyDefinition currencyDefinition = selectedCurrencyDefinition();
            if (currencyDefinition != null && !currencyDefinition.itemIcon().isBlank())
            {
                currency = sanitizeResource(currencyDefinition.itemIcon());
                currencyItemNbt = ShopCurrencySpec.sanitizeItemNbt(currencyDefinition.itemNbt());
            }
        }
        else if ("item".equals(currencyMode))
        {
            currency = sanitizeResource(firstNonBlank(field("currency"), currency, "minecraft:emerald"));
            currencyItemNbt = ShopCurrencySpec.sanitizeItemNbt(rawFieldOr("currencyItemNbt", currencyItemNbt));
            currencyId = "";
        }
        else
        {
            // In any other mode only the currency id is cleared. The last payment item and NBT
            // stay as they were.
            currencyId = "";
        }
        // The legacy root currency stops being preserved only when item, NBT or id actually
        // changed. A sync that changes nothing leaves it preserved.
        if (wasPreservingLegacyRootCurrency
                && (!currency.equals(previousRootCurrency)
                || !currencyItemNbt.equals(previousRootCurrencyNbt)
                || !currencyId.equals(previousRootCurrencyId)))
        {
            markRootCurrencyExplicit();
        }
        ShopItem item = selectedItem();
        if (item == null)
        {
            return;
        }
        item.itemId = sanitizeResource(firstNonBlank(field("itemId"), item.itemId, "minecraft:stone"));
        item.name = rawFieldOr("name", item.name).trim();
        item.nameTranslationKey = LorvifenGameEditorText.looksLikeTranslationKey(item.name);
        item.price = Math.max(0, parseInt(field("price"), item.price));
        item.nbt = rawFieldOr("nbt", item.nbt).trim();
        // Sell items have no stock, restock or description. Those fields are forced to fixed
        // values, and this return skips the per-item currency and barter sync.
        if (editingSellItems())
        {
            // Clamped to 1..64, so 0 becomes 1 and 100 becomes 64.
            item.count = clamp(parseInt(field("count"), item.count), 1, 64);
            item.stock = -1;
            item.maxStock = -1;
            item.restockEnabled = false;
            item.restockIntervalTicks = 0;
            item.restockAmount = 0;
            item.nextRestockGameTime = 0L;
            item.description = "";
            return;
        }
        syncSelectedItemCurrency(item);
        item.count = clamp(parseInt(field("count"), item.count), 1, 64);
        // -1 is the lowest value allowed here. Any smaller input is raised to -1.
        item.stock = Math.max(-1, parseInt(field("stock"), item.stock));
        item.maxStock = Math.max(-1, parseInt(rawFieldOr("maxStock", String.valueOf(item.maxStock)), item.maxStock));
        item.restockIntervalTicks = Math.max(0, parseInt(rawFieldOr("restockTicks", String.valueOf(item.restockIntervalTicks)), item.restockIntervalTicks));
        item.restockAmount = Math.max(0, parseInt(rawFieldOr("restockAmount", String.valueOf(item.restockAmount)), item.restockAmount));
        // Runs after all the raw restock numbers are parsed, so it sees this sync's values.
        normalizeRestockFields(item);
        String description = rawFieldOr("description", item.description);
        // The description key is dropped only when the text was edited. An unchanged description
        // keeps its key.
        if (!description.equals(item.description))
        {
            item.descriptionKey = "";
            item.descriptionTranslationKey = LorvifenGameEditorText.looksLikeTranslationKey(description);
        }
        item.description = description;
        // Barter fields are synced only while the payment tab is shown and barter is enabled for
        // this item.
        if (shopTab == ShopTab.PAYMENT && ShopBarterCosts.enabled(item.source))
        {
            syncBarterFields();
        }
    }

    /**
     * Brings an item's currency fields into line with its mode. A null mode counts as INHERIT.
     */
    private void syncSelectedItemCurrency(ShopItem item)
    {
        if (item == null)
        {
            return;
        }
        ShopCurrencySpec.Mode mode = item.currencyMode == null ? ShopCurrencySpec.Mode.INHERIT : item.currencyMode;
        if (mode == ShopCurrencySpec.Mode.INHERIT)
        {
            item.currencyKind = ShopCurrencySpec.Kind.NONE;
            item.currencyItem = "";
            item.currencyItemNbt = "";
            item.currencyId = "";
            return;
        }
        if (mode == ShopCurrencySpec.Mode.COBBLEDOLLARS)
        {
            item.currencyKind = ShopCurrencySpec.Kind.COBBLEDOLLARS;
            item.currencyItem = "";
            item.currencyItemNbt = "";
            item.currencyId = "";
            return;
        }
        // A LEGACY item whose kind is not CURRENCY is treated as an item payment. A LEGACY item
        // with kind CURRENCY falls through below.
        if (mode == ShopCurrencySpec.Mode.ITEM || (mode == ShopCurrencySpec.Mode.LEGACY && item.currencyKind != ShopCurrencySpec.Kind.CURRENCY))
        {
            item.currencyKind = ShopCurrencySpec.Kind.ITEM;
            item.currencyItem = ShopCurrencySpec.sanitizeItemId(rawFieldOr("itemCurrencyItem", item.currencyItem));
            item.currencyItemNbt = ShopCurrencySpec.sanitizeItemNbt(rawFieldOr("itemCurrencyNbt", item.currencyItemNbt));
            item.currencyId = "";
            return;
        }
        item.currencyKind = ShopCurrencySpec.Kind.CURRENCY;
        item.currencyId = ShopCurrencySpec.sanitizeCurrencyId(rawFieldOr("itemCurrencyId", item.currencyId));
        // Only CURRENCY mode refreshes the icon and NBT from the definition, and a missing
        // definition blanks them. LEGACY currency items keep their stored icon and NBT.
        if (mode == ShopCurrencySpec.Mode.CURRENCY)
        {
            CurrencyDefinition definition = selectedItemCurrencyDefinition(item);
            item.currencyItem = definition == null ? "" : ShopCurrencySpec.sanitizeItemId(definition.itemIcon());
            item.currencyItemNbt = definition == null ? "" : ShopCurrencySpec.sanitizeItemNbt(definition.itemNbt());
        }
    }

    private String itemListModeLabel()
    {
        return "page".equals(ShopDocument.normalizeItemListMode(itemListMode))
                ? LorvifenGameEditorText.translate("lorvifen.editor.labels.page_fb0627")
                : LorvifenGameEditorText.translate("lorvifen.editor.labels.scroll_090a3c");
    }

    private String tradeModeLabel()
    {
        return switch (ShopDocument.normalizeTradeMode(tradeMode))
        {
            case "sell_only" -> LorvifenGameEditorText.translate("lorvifen.editor.labels.sell_only_982e3a");
            case "buy_sell" -> LorvifenGameEditorText.translate("lorvifen.editor.labels.buy_sell_cc4fbf");
            default -> LorvifenGameEditorText.translate("lorvifen.editor.labels.buy_only_3cd126");
        };
    }

    /**
     * With an entity id of 0 or more, the document goes to that entity over the network and the
     * snapshot is taken at send time. With a negative id, it is written as a JSON file instead.
     */
    private void saveShop()
    {
        if (currentShopSaveProtected())
        {
            showStatus("Default NPC shop JSON is read-only. Use Save As.");
            return;
        }
        // This validation also runs syncFields, so the document is built from the current box
        // values.
        if (!validatePaymentNbt())
        {
            return;
        }
        if (entityId >= 0)
        {
            LorvifenGameEditorNetwork.saveShop(entityId, toShopDocument());
            savedSnapshot = currentSnapshot();
            showStatus("NPC shop save sent.");
        }
        else
        {
            saveShopJson();
        }
    }

    private boolean currentShopSaveProtected()
    {
        // Protected if the loaded file was a protected default, or if the file named by the
        // current shop id is one.
        return loadedShopSaveProtected || ServerJsonStorage.isProtectedDefault("npc_shop", sanitize(shopId) + ".json");
    }

    // A path is protected if either its full relative path or its bare file name is a default shop.
    private boolean protectedShopPath(String path)
    {
        if (path == null || path.isBlank())
        {
            return false;
        }
        String normalized = path.replace('\\', '/');
        int slash = normalized.lastIndexOf('/');
        String fileName = slash >= 0 ? normalized.substring(slash + 1) : normalized;
        return ServerJsonStorage.isProtectedDefault("npc_shop", normalized)
                || ServerJsonStorage.isProtectedDefault("npc_shop", fileName);
    }

    /**
     * Validates again, which re-syncs shopId before the file name is derived from it.
     */
    private void saveShopJson()
    {
        if (!validatePaymentNbt())
        {
            return;
        }
        String file = sanitize(shopId) + ".json";
        if (currentShopSaveProtected() || ServerJsonStorage.isProtectedDefault("npc_shop", file))
        {
            showStatus("Default NPC shop JSON is read-only. Use Save As.");
            return;
        }
        EditorSessionMemory.rememberJsonSourceForActive("npc_shop", file, "");
        pendingJsonSavePath = file;
        // Stored as pending here. savedSnapshot is not touched by this method.
        pendingJsonSaveSnapshot = currentSnapshot();
        showStatus("Saving NPC shop: " + file);
        jsonPipeline.save("npc_shop", file, GSON.toJson(toJson()));
    }

    /**
     * The name falls back in order: argument, Save As box, current id, then "npc_shop".
     */
    private void saveShopJsonAs(String name)
    {
        try
        {
            if (!validatePaymentNbt())
            {
                return;
            }
            shopId = sanitize(firstNonBlank(name, shopSaveAsName, shopId, "npc_shop"));
            shopSaveAsName = shopId;
            // Clears the loaded-file protection so a default can be saved under a new name. A new
            // name that is itself a protected default is still refused in saveShopJson.
            loadedShopSaveProtected = false;
            saveShopJson();
            shopSaveAsOpen = false;
            init();
        }
        catch (RuntimeException ex)
        {
            showStatus("NPC shop Save As failed: " + ex.getMessage());
        }
    }

    /**
     * Syncs first, then checks product NBT and barter, then sell NBT, then shop payment NBT, then
     * per-product payment NBT. It stops at the first failure. Non-blank payment NBT is rewritten
     * in canonical form as a side effect.
     */
    private boolean validatePaymentNbt()
    {
        syncFields();
        for (ShopItem item : items)
        {
            if (!ShopItemFactory.isValidNbt(item.nbt))
            {
                showStatus(shopEditorText("item_currency.invalid_nbt", "Invalid NBT"));
                return false;
            }
            if (ShopBarterCosts.enabled(item.source) && !ShopBarterCosts.valid(item.source))
            {
                showStatus(shopEditorText("barter.invalid", "Invalid required items"));
                return false;
            }
        }
        for (ShopItem item : sellItems)
        {
            if (!ShopItemFactory.isValidNbt(item.nbt))
            {
                showStatus(shopEditorText("item_currency.invalid_nbt", "Invalid NBT"));
                return false;
            }
        }
        if (!ShopItemFactory.isValidNbt(currencyItemNbt))
        {
            showStatus(shopEditorText("item_currency.invalid_nbt", "Invalid payment NBT") + ": shop");
            return false;
        }
        if (!currencyItemNbt.isBlank())
        {
            // Canonicalized only after it passed the validity check above.
            currencyItemNbt = ShopItemFactory.canonicalNbt(currencyItemNbt);
        }
        for (int i = 0; i < items.size(); i++)
        {
            ShopItem item = items.get(i);
            if (item != null && !ShopItemFactory.isValidNbt(item.currencyItemNbt))
            {
                showStatus(shopEditorText("item_currency.invalid_nbt", "Invalid payment NBT")
                        + ": " + firstNonBlank(item.productId, "item_" + (i + 1)));
                return false;
            }
            if (item != null && !item.currencyItemNbt.isBlank())
            {
                item.currencyItemNbt = ShopItemFactory.canonicalNbt(item.currencyItemNbt);
            }
        }
        return true;
    }

    private void refreshShopLoadFiles()
    {
        // The old entries are dropped before the request is made.
        shopLoadFiles.clear();
        jsonPipeline.requestList("npc_shop");
    }

    private void refreshShopGuiFiles()
    {
        shopGuiFiles.clear();
        jsonPipeline.requestList("gui");
    }

    /**
     * null becomes "" and backslashes become slashes. One leading display-gui prefix is stripped,
     * so a prefixed path and a bare relative path normalize alike. "default_shop_gui.json" is
     * passed as the fallback.
     */
    private static String normalizeShopLayout(String raw)
    {
        String value = raw == null ? "" : raw.trim().replace('\\', '/');
        String prefix = LorvifenEditorPaths.display("gui") + "/";
        if (value.startsWith(prefix))
        {
            value = value.substring(prefix.length());
        }
        return EditorJsonViewer.normalizeRelativeJsonPath(value, "default_shop_gui.json");
    }

    private List<EditorFileRows.Row<Path>> shopGuiRows()
    {
        String query = rawFieldOr("shopGuiSearch", shopGuiSearch).trim();
        // With path choices on and no query, the rows are breadcrumbs. Rows with a null item are
        // folders.
        if (shopGuiPathChoices && query.isEmpty())
        {
            return EditorFileRows.crumbs(shopGuiFolder, "gui").stream()
                    .map(crumb -> new EditorFileRows.Row<Path>(crumb.path(), crumb.label(), null))
                    .toList();
        }
        return EditorFileRows.browse(shopGuiFiles, file -> file.toString().replace('\\', '/'), file -> "", shopGuiFolder, query);
    }

    private void syncShopGuiQuery()
    {
        String query = rawFieldOr("shopGuiSearch", shopGuiSearch).trim();
        // Does nothing unless the query changed. A change clears the selection and leaves
        // path-choice mode.
        if (query.equals(shopGuiSearch))
        {
            return;
        }
        shopGuiSearch = query;
        shopGuiPathChoices = false;
        shopGuiSelectedPath = "";
        if (completeLists.containsKey("shop-gui"))
        {
            completeLists.get("shop-gui").reset();
        }
    }

    private void chooseShopGuiRow(int row)
    {
        List<EditorFileRows.Row<Path>> rows = shopGuiRows();
        // Out-of-range rows are ignored. Folder rows navigate; file rows only select.
        if (row < 0 || row >= rows.size())
        {
            return;
        }
        EditorFileRows.Row<Path> selected = rows.get(row);
        if (selected.item() == null)
        {
            navigateShopGuiFolder(selected.path());
        }
        else
        {
            shopGuiSelectedPath = selected.path();
        }
    }

    private Path selectedShopGuiFile()
    {
        // Resolved against the current rows. A selection hidden by the filter yields null.
        return shopGuiRows().stream()
                .filter(row -> row.item() != null && row.path().equals(shopGuiSelectedPath))
                .map(EditorFileRows.Row::item)
                .findFirst()
                .orElse(null);
    }

    private void navigateShopGuiFolder(String folder)
    {
        shopGuiFolder = folder;
        shopGuiPathChoices = false;
        resetShopGuiBrowser();
    }

    private void resetShopGuiBrowser()
    {
        shopGuiSearch = "";
        shopGuiSelectedPath = "";
        shopGuiScroll = 0;

        EditBox filter = boxes.get("shopGuiSearch");
        if (filter != null)
        {
            filter.setValue("");
        }
        if (completeLists.containsKey("shop-gui"))
        {
            completeLists.get("shop-gui").reset();
        }
    }

    private void drawShopGuiPathControls(GuiGraphicsExtractor graphics, EditorFlyoutUi.LoadLayout layout)
    {
        List<EditorFileRows.Crumb> crumbs = EditorFileRows.crumbs(shopGuiFolder, "gui");
        int x = layout.extensionX();
        int y = layout.extensionY();
        String parent = "\u2191 " + LorvifenGameEditorText.translate("screen.lorvifen_rpg_maker.npc_basic.texture_picker.parent");
        // Targets the crumb before the last one, and Math.max keeps index 0 when only one crumb
        // exists. The button is disabled when the folder is already "".
        x = shopGuiPathButton(graphics, x, y, parent, !shopGuiFolder.isEmpty(), () -> navigateShopGuiFolder(crumbs.get(Math.max(0, crumbs.size() - 2)).path()));
        int buttonGap = 4;
        // The path bar takes the width left from x to the right edge of the extension, minus the
        // gap.
        filePathBar.layout(font, x + buttonGap, y, layout.extensionX() + layout.extensionWidth() - x - buttonGap, "gui", shopGuiFolder, this::navigateShopGuiFolder);
    }

    private int shopGuiPathWidth(String label)
    {
        // The width is at least 24, otherwise the text width plus 16.
        return EditorControlStyle.actionWidth(label, Math.max(24, font.width(label) + 16));
    }

    /**
     * An enabled button registers a clickable overlay. A disabled one is only drawn. Either way it
     * returns the next x, leaving a 4-pixel gap.
     */
    private int shopGuiPathButton(GuiGraphicsExtractor graphics, int x, int y, String label, boolean enabled, Runnable action)
    {
        int width = shopGuiPathWidth(label);
        if (enabled)
        {
            addOverlayButtonRect(x, y, width, 20, label, action);
        }
        else
        {
            EditorFormStyle.draw(graphics, font, x, y, width, 20, label, EditorFormStyle.Role.ACTION, false, false, false);
        }
        return x + width + 4;
    }

    /**
     * The match is case-insensitive on the file name or the slash-normalized path, and a blank
     * search matches everything. It returns indices into shopLoadFiles.
     */
    private List<Integer> filteredShopLoadIndices()
    {
        String search = rawFieldOr("shopLoadSearch", shopLoadSearch).trim().toLowerCase(Locale.ROOT);
        List<Integer> indices = new ArrayList<>();
        for (int i = 0; i < shopLoadFiles.size(); i++)
        {
            Path file = shopLoadFiles.get(i);
            // getFileName can be null, and then the whole path string is used.
            String name = file.getFileName() == null ? file.toString() : file.getFileName().toString();
            String path = file.toString().replace('\\', '/');
            if (search.isBlank()
                    || name.toLowerCase(Locale.ROOT).contains(search)
                    || path.toLowerCase(Locale.ROOT).contains(search))
            {
                indices.add(i);
            }
        }
        return indices;
    }

    private boolean beginShopLoadScrollbarDrag(double mouseX, double mouseY)
    {
        if (!shopLoadOpen)
        {
            return false;
        }
        EditorFlyoutUi.LoadLayout layout = EditorJsonViewer.layout(editorWidth(), editorHeight());
        List<Integer> visible = filteredShopLoadIndices();
        // Built from the filtered count so the scrollbar matches what is listed. The grab offset
        // keeps the thumb from jumping under the cursor.
        EditorFlyoutUi.Scrollbar scrollbar = EditorJsonViewer.scrollbar(layout, visible.size(), shopLoadScroll);
        if (!scrollbar.contains(mouseX, mouseY))
        {
            return false;
        }
        shopLoadScrollbarDragging = true;
        shopLoadScrollbarGrabOffsetY = scrollbar.grabOffset(mouseY);
        updateShopLoadScrollFromMouse(mouseY);
        return true;
    }

    private void updateShopLoadScrollFromMouse(double mouseY)
    {
        EditorFlyoutUi.LoadLayout layout = EditorJsonViewer.layout(editorWidth(), editorHeight());
        int visibleCount = filteredShopLoadIndices().size();
        shopLoadScroll = EditorJsonViewer.scrollFromMouse(layout, visibleCount, mouseY, shopLoadScrollbarGrabOffsetY);
    }

    private boolean beginShopGuiScrollbarDrag(double mouseX, double mouseY)
    {
        if (!shopGuiPickerOpen)
        {
            return false;
        }
        EditorFlyoutUi.LoadLayout layout = EditorJsonViewer.layout(editorWidth(), editorHeight());
        int totalItems = shopGuiRows().size();
        EditorFlyoutUi.Scrollbar scrollbar = EditorJsonViewer.scrollbar(layout, totalItems, shopGuiScroll);
        if (!scrollbar.contains(mouseX, mouseY))
        {
            return false;
        }
        shopGuiScrollbarDragging = true;
        shopGuiScrollbarGrabOffsetY = scrollbar.grabOffset(mouseY);
        updateShopGuiScrollFromMouse(mouseY);
        return true;
    }

    private void updateShopGuiScrollFromMouse(double mouseY)
    {
        EditorFlyoutUi.LoadLayout layout = EditorJsonViewer.layout(editorWidth(), editorHeight());
        int totalItems = shopGuiRows().size();
        shopGuiScroll = EditorJsonViewer.scrollFromMouse(layout, totalItems, mouseY, shopGuiScrollbarGrabOffsetY);
    }

    private void loadSelectedShopJson()
    {
        if (shopLoadFiles.isEmpty())
        {
            showStatus("No NPC shop files to load.");
            return;
        }
        // Clamped because the list may have shrunk since the index was set. The index points into
        // shopLoadFiles, not into the filtered list.
        shopLoadIndex = clamp(shopLoadIndex, 0, shopLoadFiles.size() - 1);
        Path file = shopLoadFiles.get(shopLoadIndex);
        jsonPipeline.requestLoad("npc_shop", file.toString().replace('\\', '/'));
    }

    private void deleteSelectedShopJson()
    {
        if (shopLoadFiles.isEmpty())
        {
            showStatus("No NPC shop files to delete.");
            return;
        }
        shopLoadIndex = clamp(shopLoadIndex, 0, shopLoadFiles.size() - 1);
        Path file = shopLoadFiles.get(shopLoadIndex);
        // Only the bare file name is checked against protected defaults here.
        if (ServerJsonStorage.isProtectedDefault("npc_shop", file.getFileName() == null ? file.toString() : file.getFileName().toString()))
        {
            showStatus("Default NPC shop JSON cannot be deleted.");
            return;
        }
        promptDeleteJson(file, "shop");
    }
}
