package net.lorvifen.gameeditor.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.EditorDefaultSettings;
import net.lorvifen.gameeditor.ServerJsonStorage;
import net.lorvifen.gameeditor.api.client.EditorJsonViewer;
import net.lorvifen.gameeditor.api.client.ServerJsonClientReceiver;
import net.lorvifen.gameeditor.currency.CurrencyDefinition;
import net.lorvifen.gameeditor.shop.ShopCurrencySpec;
import net.lorvifen.gameeditor.shop.ShopDocument;
import net.lorvifen.gameeditor.shop.ShopRestockClock;
import net.lorvifen.gameeditor.shop.ShopRestockService;

/**
 * Editor screen for NPC shop JSON. The server answers list, load, save and data requests
 * asynchronously through the ServerJsonClientReceiver callbacks below, so every reply is checked
 * against the request the screen is waiting for.
 */
final class NpcShopEditorScreen extends LorvifenEditorScreen implements ServerJsonClientReceiver {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private final EditorJsonPipeline jsonPipeline;

    private JsonObject sourceRoot = new JsonObject();
    private String shopId = "npc_shop";
    /**
     * An empty path means no NPC shop save is waiting for a result. The snapshot holds the exact
     * text that was sent with that save.
     */
    private String pendingJsonSavePath = "";
    private String pendingJsonSaveSnapshot = "";
    /**
     * A draft counts as unchanged when this equals currentSnapshot().
     */
    private String savedSnapshot = "";
    private final EditorUndoHistory undoHistory = new EditorUndoHistory(80);
    private boolean deleteConfirmOpen;
    private Path deleteConfirmPath;
    private String deleteConfirmKind = "";
    private String deleteConfirmLabel = "";
    private JsonObject editorDefaults = EditorDefaultSettings.clientRoot();
    private boolean serverDefaultsRequested;
    private void promptDeleteShopJson() {
        deleteSelectedShopJson();
    }

    /**
     * This only opens the confirmation step and deletes nothing. The label falls back to the whole
     * path when the path has no file-name part.
     */
    private void promptDeleteJson(Path file, String kind) {
        if (file == null) {
            showStatus("No JSON file selected.");
            return;
        }
        deleteConfirmPath = file;
        deleteConfirmKind = kind;
        deleteConfirmLabel = file.getFileName() == null ? file.toString() : file.getFileName().toString();
        deleteConfirmOpen = true;
    }

    private void deleteSelectedShopJsonConfirmed(Path file) {
        if (file == null) {
            showStatus("No NPC shop files to delete.");
            return;
        }
        // Protected defaults are matched by file name only, so the same name in another folder is
        // also refused.
        if (ServerJsonStorage.isProtectedDefault("npc_shop", file.getFileName() == null ? file.toString() : file.getFileName().toString())) {
            showStatus("Default NPC shop JSON cannot be deleted.");
            init();
            return;
        }
        // Paths are sent with forward slashes so Windows separators still match the server's
        // entries.
        this.jsonPipeline.delete("npc_shop", file.toString().replace('\\', '/'));
        // The local list drops the entry at once, before the server confirms the delete.
        shopLoadFiles.removeIf(path -> path.toString().replace('\\', '/').equals(file.toString().replace('\\', '/')));
        // Math.max(0, ...) keeps the upper bound at zero or above, so an emptied list leaves the
        // index at 0.
        shopLoadIndex = clamp(shopLoadIndex, 0, Math.max(0, shopLoadFiles.size() - 1));
        showStatus("NPC shop delete requested: " + file.getFileName());
        init();
    }

    private void applySelectedShopGuiJson() {
        Path file = selectedShopGuiFile();
        if (file == null) {
            return;
        }
        String selectedPath = file.toString().replace('\\', '/');
        // The path is recorded first so that receiveServerJsonData accepts GUI data only for this
        // request. The selection changes only after the file passes the NPC shop GUI type check.
        requestedShopGuiJsonPath = selectedPath;
        showStatus("Validating shop GUI: " + selectedPath);
        this.jsonPipeline.requestLoad("gui", selectedPath);
    }

    private void applyShopGuiSelection(String selectedPath) {
        // Reached only from a validated "gui" reply. Clearing the pending path keeps later GUI
        // data from being applied again.
        shopGuiJsonPath = normalizeShopLayout(selectedPath);
        shopGuiJsonFileName = EditorJsonViewer.fileName(shopGuiJsonPath);
        shopGuiSource = "custom";
        shopGuiPickerOpen = false;
        requestedShopGuiJsonPath = "";
        showStatus("Selected shop GUI: " + shopGuiJsonPath);
        init();
    }

    private void deleteSelectedShopGuiJson() {
        Path file = selectedShopGuiFile();
        if (file == null) {
            return;
        }
        promptDeleteJson(file, "gui");
    }

    private void promptDeleteShopGuiJson() {
        deleteSelectedShopGuiJson();
    }

    private void deleteSelectedShopGuiJsonConfirmed(Path file) {
        if (file == null) {
            showStatus("No GUI JSON files to delete.");
            return;
        }
        this.jsonPipeline.delete("gui", file.toString().replace('\\', '/'));
        shopGuiFiles.removeIf(path -> path.toString().replace('\\', '/').equals(file.toString().replace('\\', '/')));
        showStatus("GUI delete requested: " + file.getFileName());
        init();
    }

    @Override
    public void receiveServerJsonList(String kind, List<String> entries) {
        if (!isServerJsonKind(kind)) {
            return;
        }
        // A null list is treated as empty, which clears the local list.
        List<String> safeEntries = entries == null ? List.of() : entries;
        if ("npc_shop".equals(kind)) {
            shopLoadFiles.clear();
            for (String entry : safeEntries) {
                shopLoadFiles.add(Path.of(entry));
            }
            shopLoadIndex = clamp(shopLoadIndex, 0, Math.max(0, shopLoadFiles.size() - 1));
            // The screen is rebuilt only while the matching picker is open. Otherwise the list is
            // just stored for later.
            if (shopLoadOpen) {
                init();
            }
        } else if ("gui".equals(kind)) {
            shopGuiFiles.clear();
            for (String entry : safeEntries) {
                shopGuiFiles.add(Path.of(entry));
            }
            if (shopGuiPickerOpen) {
                init();
            }
        } else if ("currency".equals(kind)) {
            currencyJsonFiles.clear();
            for (String entry : safeEntries) {
                currencyJsonFiles.add(Path.of(entry));
            }
            // Currency files are sorted case-insensitively. Shop and GUI files keep the order the
            // server sent.
            currencyJsonFiles.sort(Comparator.comparing(path -> path.toString().toLowerCase(Locale.ROOT)));
            currencyJsonPickerIndex = clamp(currencyJsonPickerIndex, 0, Math.max(0, currencyJsonFiles.size() - 1));
            if (currencyJsonPickerOpen) {
                init();
            }
        }
    }

    @Override
    public void receiveServerJsonLoadResult(long requestId, String kind, String path, boolean success, String json,
            String message) {
        // Successful loads are ignored here, because their content arrives through
        // receiveServerJsonData.
        if (!success && ("npc_shop".equals(kind) || "gui".equals(kind) || "currency".equals(kind)
                || "currency_index".equals(kind) || "settings".equals(kind))) {
            // A failed load clears the matching pending request so a later response is not mistaken for it.
            if ("gui".equals(kind)) {
                requestedShopGuiJsonPath = "";
            } else if ("currency".equals(kind)) {
                requestedCurrencyJsonPath = "";
            }
            showStatus("JSON load failed: " + errorDetail(message));
            return;
        }
    }

    @Override
    public void receiveServerJsonSaveResult(long requestId, String kind, String path, boolean success, String message) {
        // A save result is matched by kind and by path, with slashes normalized and case ignored.
        // Results for other paths fall through untouched.
        if ("npc_shop".equals(kind) && (path == null ? "" : path).replace('\\', '/')
                .equalsIgnoreCase(pendingJsonSavePath.replace('\\', '/'))) {
            // Both values are copied before the pending fields are cleared.
            String savedPath = pendingJsonSavePath;
            String snapshot = pendingJsonSaveSnapshot;
            pendingJsonSavePath = "";
            pendingJsonSaveSnapshot = "";
            if (success) {
                // The saved baseline is the text that was sent, not the current draft. Edits made
                // while the save was in flight therefore still show as unsaved.
                savedSnapshot = snapshot;
                showStatus("Saved NPC shop: " + savedPath);
            } else {
                showStatus("NPC shop save failed: " + errorDetail(message));
            }
            return;
        }
    }

    @Override
    public void receiveServerJsonData(String kind, String path, String json) {
        if ("settings".equals(kind)) {
            editorDefaults = EditorDefaultSettings.fromJson(json);
            EditorDefaultSettings.setClientRoot(editorDefaults);
            // Records that server defaults have arrived.
            serverDefaultsRequested = true;
            // Only an untouched new draft picks up the server's default currency.
            if (savedSnapshot.equals(currentSnapshot()) && shopDraftLooksNew()
                    && !"currency_system".equals(currencyMode) && !"numismatics".equals(currencyMode)) {
                applyDefaultCurrencyToDraft();
                // The snapshot is taken again so the applied default currency does not count as an
                // unsaved edit.
                savedSnapshot = currentSnapshot();
                init();
            }
            return;
        }
        if ("npc_shop".equals(kind)) {
            try {
                loadShop(ShopDocument.fromJson(json));
                loadedShopSaveProtected = protectedShopPath(path);
                shopLoadOpen = false;
                // A loaded shop becomes the clean baseline, and the undo history restarts from it.
                savedSnapshot = currentSnapshot();
                undoHistory.reset(savedSnapshot);
                EditorSessionMemory.rememberJsonSourceForActive("npc_shop", path, "");
                showStatus("Loaded server NPC shop: " + path);
                init();
            } catch (RuntimeException e) {
                // Any RuntimeException from parsing or loading is reported only as a status
                // message.
                showStatus("Server NPC shop load failed: " + e.getMessage());
            }
        } else if ("gui".equals(kind)) {
            String cleanPath = path == null ? "" : path.trim().replace('\\', '/');
            // GUI data that does not answer the pending request is dropped.
            if (requestedShopGuiJsonPath.isBlank() || !requestedShopGuiJsonPath.equals(cleanPath)) {
                return;
            }
            if (!EditorJsonViewer.matchesGuiTypeJson(json, "npc_shop")) {
                requestedShopGuiJsonPath = "";
                showStatus("Selected GUI JSON is not an NPC Shop GUI: " + cleanPath);
                return;
            }
            applyShopGuiSelection(cleanPath);
        } else if ("currency".equals(kind)) {
            String cleanPath = path == null ? "" : path.trim().replace('\\', '/');
            // With no pending request, any currency data is accepted. With one pending, only data
            // for that path is accepted.
            if (!requestedCurrencyJsonPath.isBlank() && !requestedCurrencyJsonPath.equals(cleanPath)) {
                return;
            }
            try {
                JsonObject root = GSON.fromJson(json, JsonObject.class);
                applyCurrencyJsonDefinition(cleanPath, root);
            } catch (RuntimeException e) {
                requestedCurrencyJsonPath = "";
                showStatus("Server currency JSON load failed: " + e.getMessage());
            }
        } else if ("currency_index".equals(kind)) {
            // The picker is emptied before parsing, so a parse failure leaves it empty.
            currencyPickerEntries.clear();
            List<String> definitionJsons = new ArrayList<>();
            try {
                JsonObject root = GSON.fromJson(json, JsonObject.class);
                JsonArray files = root == null ? new JsonArray() : ShopDocument.array(root, "files");
                for (JsonElement element : files) {
                    if (element != null && element.isJsonObject()) {
                        JsonObject entry = element.getAsJsonObject();
                        JsonObject definitionJson = ShopDocument.object(entry, "json");
                        String definitionText = GSON.toJson(definitionJson);
                        CurrencyDefinition definition = CurrencyDefinition.fromJson(definitionText);
                        // Entries whose JSON gives no definition are skipped. definitionJsons
                        // holds only the texts of accepted definitions.
                        if (definition != null) {
                            currencyPickerEntries.add(definition);
                            definitionJsons.add(definitionText);
                        }
                    }
                }
                // The overlay gets the definitions in index order. The sort below changes only the
                // picker.
                CurrencyHudOverlay.update(CurrencyHudOverlay.snapshot(), definitionJsons, false);
                currencyPickerEntries.sort(Comparator.comparing(CurrencyDefinition::id));
                currencyPickerIndex = clamp(currencyPickerIndex, 0, Math.max(0, currencyPickerEntries.size() - 1));
                // refreshLegacyRootCurrencyPresentation() is the left operand, so it always runs,
                // even when the picker is already open.
                if (refreshLegacyRootCurrencyPresentation() || currencyPickerOpen) {
                    init();
                }
            } catch (RuntimeException e) {
                showStatus("Server currency list failed: " + e.getMessage());
            }
        }
    }

    private boolean isServerJsonKind(String kind) {
        return "npc_shop".equals(kind) || "gui".equals(kind) || "currency".equals(kind);
    }

    private static String errorDetail(String message) {
        // Null or blank messages become "unknown error".
        return message != null && !message.isBlank() ? message.trim() : "unknown error";
    }

    private final List<ShopItem> items = new ArrayList<>();
    private final List<ShopItem> sellItems = new ArrayList<>();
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
    private boolean currencyModeFlyoutOpen;
    private boolean currencyPickerOpen;
    private boolean currencyItemPickerOpen;
    private boolean currencyJsonPickerOpen;
    private String shopSaveAsName = "";
    private String requestedShopGuiJsonPath = "";
    private String requestedCurrencyJsonPath = "";
    private int shopLoadIndex;
    private int currencyPickerIndex;
    private int currencyJsonPickerIndex;
    private final List<Path> shopLoadFiles = new ArrayList<>();
    private final List<Path> shopGuiFiles = new ArrayList<>();
    private final List<CurrencyDefinition> currencyPickerEntries = new ArrayList<>();
    private final List<Path> currencyJsonFiles = new ArrayList<>();
    private int itemListScroll;
    private int itemDetailsScroll;

    /**
     * Copies the document so the caller's object is never changed. Null loads the defaults.
     */
    private void loadShop(ShopDocument document) {
        itemDetailsScroll = 0;
        ShopDocument source = document == null ? ShopDocument.defaults() : document.copy();
        JsonObject root = source.root();
        sourceRoot = root.deepCopy();
        // A missing id or title keeps the current value, and falls back to the literal only when
        // that is blank too.
        shopId = firstNonBlank(ShopDocument.string(root, "id", ""), shopId, "npc_shop");
        title = firstNonBlank(ShopDocument.string(root, "title", ""), title, "NPC Shop");
        // A title that looks like a translation key is treated as one even without the flag.
        titleTranslationKey = ShopDocument.boolValue(root, "titleTranslationKey", false)
                || LorvifenGameEditorText.looksLikeTranslationKey(title);
        // currencyItem wins over currency.
        currency = firstNonBlank(ShopDocument.string(root, "currencyItem", ""), ShopDocument.string(root, "currency", ""), currency, "minecraft:emerald");
        JsonObject shopGui = ShopDocument.object(root, "shopDefaultGui");
        shopGuiSource = normalizeShopGuiSource(ShopDocument.string(shopGui, "guiSource", "default"));
        shopGuiJsonPath = normalizeShopLayout(firstNonBlank(
                ShopDocument.string(shopGui, "guiJsonPath", ""),
                ShopDocument.string(shopGui, "guiJsonFileName", "")));
        shopGuiJsonFileName = EditorJsonViewer.fileName(shopGuiJsonPath);
        // An explicit tradeMode wins. Otherwise it is derived from buyEnabled (default true) and
        // sellEnabled (default false).
        tradeMode = ShopDocument.normalizeTradeMode(ShopDocument.string(root, "tradeMode",
                ShopDocument.tradeModeFromBooleans(ShopDocument.boolValue(root, "buyEnabled", true), ShopDocument.boolValue(root, "sellEnabled", false))));
        JsonObject display = ShopDocument.object(root, "display");
        itemDescriptionEnabled = ShopDocument.boolValue(display, "itemDescription", true);
        itemSearchEnabled = ShopDocument.boolValue(display, "itemSearchBar", true);
        itemListMode = ShopDocument.normalizeItemListMode(ShopDocument.string(display, "itemListMode", "scroll"));
        restockTimeMode = ShopRestockClock.of(source);
        ShopCurrencySpec rootCurrency = ShopCurrencySpec.parseRoot(root);
        currencyItemNbt = ShopCurrencySpec.sanitizeItemNbt(rootCurrency.itemNbt());
        preserveLegacyRootCurrency = rootCurrency.mode() == ShopCurrencySpec.Mode.LEGACY;
        legacyRootCurrencyId = preserveLegacyRootCurrency ? rootCurrency.currencyId() : "";
        // The currency index loads asynchronously. On a first load the lookups below may find no
        // definition until the index arrives.
        if (currencyPickerEntries.isEmpty()) {
            this.jsonPipeline.requestLoad("currency_index", "");
        }
        CurrencyDefinition definition = rootCurrency.kind() == ShopCurrencySpec.Kind.CURRENCY
                ? editorCurrencyDefinitionById(rootCurrency.currencyId()) : null;
        if (definition == null && rootCurrency.mode() == ShopCurrencySpec.Mode.LEGACY
                && rootCurrency.kind() == ShopCurrencySpec.Kind.ITEM) {
            definition = editorCurrencyDefinitionByItem(currency, currencyItemNbt);
        }
        // LEGACY mode counts as a virtual currency only when a matching definition was found.
        boolean virtualCurrency = rootCurrency.kind() == ShopCurrencySpec.Kind.CURRENCY
                || (rootCurrency.mode() == ShopCurrencySpec.Mode.LEGACY && definition != null);
        if (rootCurrency.kind() == ShopCurrencySpec.Kind.COBBLEDOLLARS) {
            currencyMode = "cobbledollars";
            currencyId = "";
        } else if (virtualCurrency) {
            currencyMode = "currency";
            currencyId = definition == null
                    ? rootCurrency.currencyId()
                    : definition.id();
            // A definition with an icon replaces the root currency item and NBT for display.
            if (definition != null && !definition.itemIcon().isBlank()) {
                currency = sanitizeResource(definition.itemIcon());
                currencyItemNbt = ShopCurrencySpec.sanitizeItemNbt(definition.itemNbt());
            }
        } else {
            currencyMode = "item";
            currencyId = "";
        }
        // These modes are checked last, so they override the kind-based choice above.
        if (rootCurrency.mode() == ShopCurrencySpec.Mode.CURRENCY_SYSTEM) {
            currencyMode = "currency_system";
            currencyId = rootCurrency.currencyId();
        }
        if (rootCurrency.mode() == ShopCurrencySpec.Mode.NUMISMATICS) {
            currencyMode = "numismatics";
            currencyId = "";
        }

        items.clear();
        JsonArray array = source.items();
        for (int i = 0; i < array.size(); i++) {
            if (array.get(i).isJsonObject()) {
                JsonObject item = array.get(i).getAsJsonObject();
                JsonObject restock = ShopDocument.object(item, "restock");
                // Stock values below -1 are raised to -1. A missing maxStock defaults to this
                // stock.
                int stock = Math.max(-1, ShopDocument.intValue(item, "stock", -1));
                ShopCurrencySpec itemCurrency = ShopCurrencySpec.parseItem(item);
                items.add(new ShopItem(
                        ShopDocument.string(item, "productId", ""),
                        sanitizeResource(ShopDocument.string(item, "item", "minecraft:stone")),
                        clamp(ShopDocument.intValue(item, "count", 1), 1, 64),
                        Math.max(0, ShopDocument.intValue(item, "price", 0)),
                        stock,
                        Math.max(-1, ShopDocument.intValue(item, "maxStock", stock)),
                        ShopDocument.boolValue(restock, "enabled", false),
                        Math.max(0, ShopDocument.intValue(restock, "intervalTicks", 0)),
                        ShopRestockService.restockAmount(item),
                        Math.max(0L, ShopDocument.longValue(restock, "nextGameTime", 0L)),
                        ShopDocument.string(item, "action", ""),
                        ShopDocument.string(item, "nbt", ""),
                        ShopDocument.string(item, "name", ""),
                        ShopDocument.boolValue(item, "nameTranslationKey", false),
                        "",
                        firstNonBlank(
                                ShopDocument.string(item, "descriptionKey", ""),
                                ShopDocument.string(item, "description", ""),
                                ShopDocument.string(item, "text", "")),
                        itemCurrency.mode(), itemCurrency.kind(), itemCurrency.itemId(), itemCurrency.itemNbt(),
                        itemCurrency.currencyId(), item
                ));
            }
        }

        sellItems.clear();
        JsonArray sellArray = source.sellItems();
        for (int i = 0; i < sellArray.size(); i++) {
            if (sellArray.get(i).isJsonObject()) {
                JsonObject item = sellArray.get(i).getAsJsonObject();
                // Sell entries never carry stock, restock, action or description, and they always
                // inherit the shop currency.
                sellItems.add(new ShopItem(
                        ShopDocument.string(item, "productId", ""),
                        sanitizeResource(ShopDocument.string(item, "item", "minecraft:stone")),
                        clamp(ShopDocument.intValue(item, "count", 1), 1, 64),
                        Math.max(0, ShopDocument.intValue(item, "price", 0)),
                        -1,
                        -1,
                        false,
                        0,
                        0,
                        0L,
                        "",
                        ShopDocument.string(item, "nbt", ""),
                        ShopDocument.string(item, "name", ""),
                        ShopDocument.boolValue(item, "nameTranslationKey", false),
                        "",
                        "",
                        ShopCurrencySpec.Mode.INHERIT, ShopCurrencySpec.Kind.NONE, "", "",
                        "", item
                ));
            }
        }
        selectedIndex = clamp(selectedIndex, 0, items.size() - 1);
        selectedSellIndex = clamp(selectedSellIndex, 0, sellItems.size() - 1);
    }

    /**
     * syncFields() runs before the reset overwrites the fields.
     */
    private void resetShopDraft() {
        syncFields();
        loadShop(ShopDocument.defaults());
        // Defaults are not a loaded file, so save protection is lifted.
        loadedShopSaveProtected = false;
        // Applied after loadShop so the configured default currency replaces the built-in one.
        applyDefaultCurrencyToDraft();
        selectedIndex = 0;
        itemListScroll = 0;
        shopLoadOpen = false;
        shopSaveAsOpen = false;
        shopGuiPickerOpen = false;
        shopPreviewOpen = false;
        currencyModeFlyoutOpen = false;
        currencyPickerOpen = false;
        currencyJsonPickerOpen = false;
        currencyItemPickerOpen = false;
        deleteConfirmOpen = false;
        // Save-as is prefilled with the default shop id.
        shopSaveAsName = shopId;
        showStatus("NPC shop draft reset to defaults.");
        init();
    }

    private ShopDocument toShopDocument() {
        // Going through JSON text gives a document that shares no objects with the tree from
        // toJson().
        return ShopDocument.fromJson(GSON.toJson(toJson()));
    }
}
