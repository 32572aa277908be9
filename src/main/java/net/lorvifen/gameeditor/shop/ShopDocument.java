/*
 * Holds an NPC shop definition as a Gson JSON tree and normalizes it into one canonical shape.
 * Every construction path ends in clamp(), which fills defaults, moves legacy keys into their
 * current places, makes product ids unique and bounds numbers; toJson and write run it again
 * before serializing. fromJson falls back to the default document on bad input, while
 * fromRuntimeJson rejects malformed input with null. Stock values remembered per product id and a
 * restock-clock change flag are kept beside the tree, and toDefinitionJson and definitionCopy use
 * the stocks and strip restock timestamps to produce the definition form. Network transfer uses a
 * length-prefixed UTF-8 body capped at MAX_JSON_BYTES.
 */
package net.lorvifen.gameeditor.shop;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.EditorDefaultSettings;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;

public final class ShopDocument {
    /**
     * 1024 * 1024 = 1,048,576 bytes, measured on the UTF-8 encoding rather than on character
     * count; write, read and fromRuntimeJson all enforce it.
     */
    public static final int MAX_JSON_BYTES = 1024 * 1024;
    /**
     * clamp overwrites schemaVersion with this value on every pass, so a stored version number is
     * replaced rather than compared.
     */
    public static final int SCHEMA_VERSION = 2;
    public static final String ITEM_LIST_SCROLL = "scroll";
    public static final String ITEM_LIST_PAGE = "page";
    public static final String TRADE_BUY_ONLY = "buy_only";
    public static final String TRADE_SELL_ONLY = "sell_only";
    public static final String TRADE_BUY_SELL = "buy_sell";

    /**
     * Interval used for sample items and whenever restocking is enabled without an explicit
     * interval; 24000 ticks is one Minecraft day.
     */
    private static final int DEFAULT_RESTOCK_INTERVAL_TICKS = 24000;

    /**
     * Pretty-printing applies to every string this class produces, including the network payload,
     * so size checks count the indentation bytes too.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Not final because clamp replaces it with a fresh default tree when null; root() hands out
     * this live object.
     */
    private JsonObject root;
    /**
     * Maps productId to a stock value recorded by rememberDefinitionStock; restoreDefinitionStocks
     * writes these back over the current stock when producing a definition. Only buy-list items
     * are looked up.
     */
    private final Map<String, Integer> definitionStocks = new HashMap<>();
    /**
     * Set by markRestockClockChanged and cleared only by consumeRestockClockChanged; copy() does
     * not carry it over.
     */
    private boolean restockClockChanged;

    public ShopDocument() {
        this(defaultRoot());
    }

    private ShopDocument(JsonObject root) {
        // A null root, as fromJson passes on bad input, becomes the full default tree with sample
        // items rather than an empty one; clamp then normalizes whatever was supplied.
        this.root = root == null ? defaultRoot() : root;
        clamp();
    }

    public static ShopDocument defaults() {
        return new ShopDocument();
    }

    /**
     * Same as defaults but with the sample buy list removed; the sell list is already empty in the
     * default tree.
     */
    public static ShopDocument empty() {
        return new ShopDocument(emptyRoot());
    }

    /**
     * Blank, unparsable or non-object input never throws here and yields the default document
     * instead.
     */
    public static ShopDocument fromJson(String json) {
        JsonObject parsed = null;
        if (json != null && !json.isBlank()) {
            try {
                JsonElement element = JsonParser.parseString(json);
                if (element != null && element.isJsonObject()) parsed = element.getAsJsonObject();
            } catch (RuntimeException ignored) {
                parsed = null;
            }
        }
        return new ShopDocument(parsed);
    }


    /**
     * Returns null instead of falling back. Size is checked in UTF-8 bytes before parsing, "type"
     * may be absent but if present must be a primitive equal to npc_shop ignoring case and
     * surrounding spaces, "items" is required while "sellItems" is optional, and every entry in
     * both lists must pass validRuntimeItems. Only then is the tree normalized by the
     * constructor's clamp.
     */
    public static ShopDocument fromRuntimeJson(String json) {
        if (json == null || json.isBlank() || json.getBytes(StandardCharsets.UTF_8).length > MAX_JSON_BYTES) return null;
        try {
            JsonElement element = JsonParser.parseString(json);
            if (element == null || !element.isJsonObject()) return null;
            JsonObject parsed = element.getAsJsonObject();
            JsonElement type = parsed.get("type");
            if (type != null && (!type.isJsonPrimitive()
                    || !"npc_shop".equalsIgnoreCase(type.getAsString().trim()))) return null;
            // ShopRestockClock.valid receives the raw element, which is null when the key is
            // absent.
            if (!ShopRestockClock.valid(parsed.get("restockTimeMode"))) return null;
            JsonElement items = parsed.get("items");
            if (items == null || !items.isJsonArray() || !validRuntimeItems(items.getAsJsonArray())) return null;
            JsonElement sellItems = parsed.get("sellItems");
            if (sellItems != null && (!sellItems.isJsonArray()
                    || !validRuntimeItems(sellItems.getAsJsonArray()))) return null;
            return new ShopDocument(parsed.deepCopy());
        } catch (RuntimeException ignored) {
            // Malformed JSON surfaces as a Gson runtime exception and is mapped to null like any
            // other rejection.
            return null;
        }
    }

    /**
     * Accepts an entry only if it is an object with a string "item" that parses as a resource
     * identifier. Numeric fields may be absent, but when present must be whole numbers, as JSON
     * numbers or numeric strings, inside the listed inclusive ranges: count at least 1, price at
     * least 0, stock and maxStock at least -1. It is also applied to sellItems, so sell entries
     * face the same bounds.
     */
    private static boolean validRuntimeItems(JsonArray items) {
        for (JsonElement element : items) {
            if (element == null || !element.isJsonObject()) return false;
            JsonElement itemId = element.getAsJsonObject().get("item");
            if (itemId == null || !itemId.isJsonPrimitive()
                    || !itemId.getAsJsonPrimitive().isString()) return false;
            try {
                String rawItemId = itemId.getAsString().trim();
                // The id is trimmed first, so " minecraft:stone " passes; tryParse returns null
                // for an invalid identifier, and the catch turns any other exception into a
                // rejection.
                if (rawItemId.isBlank()
                        || Identifier.tryParse(rawItemId) == null) {
                    return false;
                }
            } catch (RuntimeException ignored) {
                return false;
            }
            JsonObject item = element.getAsJsonObject();
            // Barter cost fields are checked by ShopBarterCosts before the numeric bounds.
            if (!ShopBarterCosts.valid(item)) return false;
            if (!validIntegerField(item, "count", 1, Integer.MAX_VALUE)
                    || !validIntegerField(item, "price", 0, Integer.MAX_VALUE)
                    || !validIntegerField(item, "stock", -1, Integer.MAX_VALUE)
                    || !validIntegerField(item, "maxStock", -1, Integer.MAX_VALUE)) {
                return false;
            }
            JsonElement restockElement = item.get("restock");
            if (restockElement != null) {
                if (!restockElement.isJsonObject()) return false;
                JsonObject restock = restockElement.getAsJsonObject();
                if (!validBooleanField(restock, "enabled")
                        || !validIntegerField(restock, "amount", 0, Integer.MAX_VALUE)
                        || !validIntegerField(restock, "intervalTicks", 0, Integer.MAX_VALUE)
                        || !validIntegerField(restock, "nextGameTime", 0, Long.MAX_VALUE)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Absent keys pass. The raw text must be an optional minus followed by digits only, so 3, "3"
     * and " 3 " pass while 3.0, "1e2" and true fail. Digit strings beyond long range match the
     * pattern but fail parseLong, and the catch turns that into false.
     */
    private static boolean validIntegerField(JsonObject object, String key, long minimum, long maximum) {
        JsonElement element = object == null ? null : object.get(key);
        if (element == null) return true;
        if (!element.isJsonPrimitive()
                || (!element.getAsJsonPrimitive().isNumber()
                && !element.getAsJsonPrimitive().isString())) return false;
        String raw;
        try {
            raw = element.getAsString().trim();
        } catch (RuntimeException ignored) {
            return false;
        }
        if (!raw.matches("-?[0-9]+")) return false;
        try {
            long value = Long.parseLong(raw);
            return value >= minimum && value <= maximum;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    /**
     * Accepts JSON booleans and strings equal to true or false in any case after trimming; a
     * number such as 1 reads as "1" and fails, and absent keys pass.
     */
    private static boolean validBooleanField(JsonObject object, String key) {
        JsonElement element = object == null ? null : object.get(key);
        if (element == null) return true;
        if (!element.isJsonPrimitive()) return false;
        String raw;
        try {
            raw = element.getAsString().trim();
        } catch (RuntimeException ignored) {
            return false;
        }
        return "true".equalsIgnoreCase(raw) || "false".equalsIgnoreCase(raw);
    }

    /**
     * Deep-copies the tree and the remembered stocks; the restock-clock flag and previous time
     * start fresh in the copy, and the constructor runs clamp on the copied tree.
     */
    public ShopDocument copy() {
        ShopDocument copy = new ShopDocument(root == null ? null : root.deepCopy());
        copy.definitionStocks.putAll(definitionStocks);
        return copy;
    }

    /**
     * Live reference: edits through it change this document directly and are normalized only on
     * the next clamp, toJson or write.
     */
    public JsonObject root() {
        return root;
    }

    /**
     * array() attaches an empty "items" array if the key is missing or not an array, so this
     * getter can modify root.
     */
    public JsonArray items() {
        return array(root(), "items");
    }

    public JsonArray sellItems() {
        return array(root(), "sellItems");
    }

    /**
     * Looks the item up in the sellItems list; see sellItemIntValue for the matching order.
     */
    public int sellItemPrice(String itemId, String itemNbt) {
        return sellItemPrice(root(), itemId, itemNbt);
    }

    public int sellItemCount(String itemId, String itemNbt) {
        return sellItemCount(root(), itemId, itemNbt);
    }

    /**
     * Normalizes root in place first, so serializing also modifies this document.
     */
    public String toJson() {
        clamp();
        return GSON.toJson(root);
    }

    /**
     * Works on a deep copy after clamp: remembered stocks are written back onto the copy, and
     * restock timestamps and the restock clock are removed from it, leaving this document's
     * runtime values in place.
     */
    public String toDefinitionJson() {
        clamp();
        JsonObject definition = root.deepCopy();
        restoreDefinitionStocks(definition);
        removeRuntimeTimes(definition);
        return GSON.toJson(definition);
    }

    /**
     * Returns the definition form as a document; its remembered stocks are cleared after being
     * applied so they cannot be applied again, and clamp runs once more because restored stock
     * values can change maxStock and restock fields.
     */
    public ShopDocument definitionCopy() {
        ShopDocument definition = copy();
        restoreDefinitionStocks(definition.root);
        definition.definitionStocks.clear();
        removeRuntimeTimes(definition.root);
        definition.clamp();
        return definition;
    }

    /**
     * Keyed by productId with a blank fallback, so items without an id share the "" slot; a
     * missing stock records -1, and a later call for the same id overwrites the earlier value.
     */
    void rememberDefinitionStock(JsonObject item) {
        definitionStocks.put(string(item, "productId", ""), intValue(item, "stock", -1));
    }

    /**
     * Only the "items" list is walked; entries whose productId was never remembered keep their
     * current stock.
     */
    private void restoreDefinitionStocks(JsonObject definition) {
        for (JsonElement value : array(definition, "items")) {
            if (!value.isJsonObject()) continue;
            JsonObject item = value.getAsJsonObject();
            Integer stock = definitionStocks.get(string(item, "productId", ""));
            if (stock != null) item.addProperty("stock", stock);
        }
    }

    /**
     * null is treated as "{}", malformed JSON propagates Gson's exception, and a non-object
     * throws. No clamp runs, so only the restock time fields are removed and everything else
     * passes through unchanged.
     */
    public static String sanitizeDefinitionJson(String json) {
        JsonElement parsed = JsonParser.parseString(json == null ? "{}" : json);
        if (!parsed.isJsonObject()) {
            throw new IllegalArgumentException("NPC shop definition must be a JSON object");
        }
        JsonObject definition = parsed.getAsJsonObject();
        removeRuntimeTimes(definition);
        return GSON.toJson(definition);
    }

    /**
     * Removes the root "restockClock" and, in both lists, the flat "nextRestockGameTime" and the
     * nested restock "nextGameTime"; non-array lists and non-object entries are skipped, not
     * repaired.
     */
    private static void removeRuntimeTimes(JsonObject definition) {
        definition.remove("restockClock");
        for (String list : new String[] {"items", "sellItems"}) {
            JsonElement values = definition.get(list);
            if (values == null || !values.isJsonArray()) continue;
            for (JsonElement value : values.getAsJsonArray()) {
                if (value == null || !value.isJsonObject()) continue;
                JsonObject item = value.getAsJsonObject();
                item.remove("nextRestockGameTime");
                JsonElement restock = item.get("restock");
                if (restock != null && restock.isJsonObject()) {
                    restock.getAsJsonObject().remove("nextGameTime");
                }
            }
        }
    }

    /**
     * -1 means no previous time is recorded; consumeRestockClockChanged restores that value.
     */
    private long restockClockPreviousTime = -1L;

    /**
     * A second call before consumption overwrites the earlier previous time, so only the latest
     * one is reported.
     */
    void markRestockClockChanged(long previousTime) {
        restockClockChanged = true;
        restockClockPreviousTime = previousTime;
    }

    long previousRestockTime() {
        return restockClockPreviousTime;
    }

    public boolean restockClockChanged() {
        return restockClockChanged;
    }

    /**
     * Read-and-reset: returns the flag and clears both it and the previous time, so each change is
     * reported once.
     */
    boolean consumeRestockClockChanged() {
        boolean changed = restockClockChanged;
        restockClockChanged = false;
        restockClockPreviousTime = -1L;
        return changed;
    }

    /**
     * Runs on construction and before every serialization. Order matters: legacy keys are read
     * before they are removed, and product ids are made unique per list in array order, so an
     * earlier entry keeps its id and later duplicates get suffixes.
     */
    public void clamp() {
        if (root == null) root = defaultRoot();
        root.addProperty("type", "npc_shop");
        root.addProperty("schemaVersion", SCHEMA_VERSION);
        // restockTimeMode is rewritten on every pass from ShopRestockClock.of(this).
        root.addProperty("restockTimeMode", ShopRestockClock.of(this).id());
        if (string(root, "id", "").isBlank()) root.addProperty("id", "npc_shop");
        if (string(root, "title", "").isBlank()) root.addProperty("title", "NPC Shop");
        if (!root.has("titleTranslationKey")) root.addProperty("titleTranslationKey", false);
        // Currency defaults come from EditorDefaultSettings; only the currency NBT is handled
        // here, trimmed, and removed when blank instead of being stored empty.
        EditorDefaultSettings.fillBlankShopCurrency(root);
        String currencyItemNbt = string(root, "currencyItemNbt", "").trim();
        if (currencyItemNbt.isBlank()) root.remove("currencyItemNbt");
        else root.addProperty("currencyItemNbt", currencyItemNbt);

        // Precedence is tradeMode, then shopMode, then the buyEnabled and sellEnabled pair, which
        // default to buy on and sell off. Example: {"sellEnabled":true} with no mode strings gives
        // buy_sell, and {"buyEnabled":false,"sellEnabled":true} gives sell_only. The booleans are
        // then rewritten from the mode, so afterwards they agree with it.
        String tradeMode = normalizeTradeMode(firstNonBlank(string(root, "tradeMode", ""), string(root, "shopMode", ""),
                tradeModeFromBooleans(boolValue(root, "buyEnabled", true), boolValue(root, "sellEnabled", false))));
        root.addProperty("tradeMode", tradeMode);
        root.addProperty("buyEnabled", tradeModeBuyEnabled(tradeMode));
        root.addProperty("sellEnabled", tradeModeSellEnabled(tradeMode));
        // These two sell-price flags are removed without being read.
        root.remove("sellUseDefaultPrices");
        root.remove("useDefaultSellPrices");

        // Legacy top-level display flags are moved into the "display" object.
        JsonObject display = object(root, "display");
        // A value already inside "display" wins over the root keys; with none present the default
        // is true. The root keys are removed just below, so the next pass sees only the nested
        // value.
        display.addProperty("itemDescription", boolValue(display, "itemDescription", boolValue(root, "showItemDescription", boolValue(root, "itemDescription", true))));
        display.addProperty("itemSearchBar", boolValue(display, "itemSearchBar", boolValue(root, "itemSearchBar", boolValue(root, "searchBar", true))));
        // Example: a root "itemFlow" of "pagination" with no other list mode becomes
        // display.itemListMode "page"; anything unrecognized becomes scroll.
        display.addProperty("itemListMode", normalizeItemListMode(firstNonBlank(string(display, "itemListMode", ""), string(root, "itemListMode", ""), string(root, "itemFlow", ""), ITEM_LIST_SCROLL)));
        root.remove("showItemDescription");
        root.remove("itemDescription");
        root.remove("itemSearchBar");
        root.remove("searchBar");
        root.remove("itemListMode");
        root.remove("itemFlow");

        // Blank fields get defaults, and the file name shop_gui_default.json, compared ignoring
        // case, is rewritten to default_shop_gui.json. Unlike ensureShopGui, a blank path here
        // always gets the fixed default name rather than the file name.
        JsonObject gui = object(root, "shopDefaultGui");
        if (string(gui, "guiSource", "").isBlank()) gui.addProperty("guiSource", "default");
        if (string(gui, "guiJsonFileName", "").isBlank()) gui.addProperty("guiJsonFileName", "default_shop_gui.json");
        else if ("shop_gui_default.json".equalsIgnoreCase(string(gui, "guiJsonFileName", "")))
            gui.addProperty("guiJsonFileName", "default_shop_gui.json");
        if (string(gui, "guiJsonPath", "").isBlank()) gui.addProperty("guiJsonPath", "default_shop_gui.json");
        else if ("shop_gui_default.json".equalsIgnoreCase(string(gui, "guiJsonPath", "")))
            gui.addProperty("guiJsonPath", "default_shop_gui.json");

        // object() creates the buy and sell GUI objects if missing before ensureShopGui fills
        // them.
        JsonObject shopGuis = object(root, "shopGuis");
        ensureShopGui(object(shopGuis, "buy"));
        ensureShopGui(object(shopGuis, "sell"));

        // The id sets are separate per list, so the same productId may appear once in items and
        // once in sellItems.
        JsonArray items = array(root, "items");
        Set<String> usedProductIds = new HashSet<>();
        for (int i = 0; i < items.size(); i++) {
            JsonElement element = items.get(i);
            // A non-object entry such as a number or JSON null is replaced in place by a default
            // item; that item keeps productId item_1, or item_1_2, item_1_3 and so on if item_1 is
            // already taken.
            if (!element.isJsonObject()) {
                JsonObject item = defaultItem();
                normalizeItem(item, i, usedProductIds);
                items.set(i, item);
                continue;
            }
            normalizeItem(element.getAsJsonObject(), i, usedProductIds);
        }

        JsonArray sellItems = array(root, "sellItems");
        Set<String> usedSellProductIds = new HashSet<>();
        for (int i = 0; i < sellItems.size(); i++) {
            JsonElement element = sellItems.get(i);
            // Same replacement for sell entries; the default keeps productId sell_item_1, suffixed
            // _2, _3 and so on if that id is taken.
            if (!element.isJsonObject()) {
                JsonObject item = defaultSellItem();
                normalizeSellItem(item, i, usedSellProductIds);
                sellItems.set(i, item);
                continue;
            }
            normalizeSellItem(element.getAsJsonObject(), i, usedSellProductIds);
        }
    }

    /**
     * Frame is a 4-byte length followed by the UTF-8 JSON; the size check runs after clamp and
     * pretty-printing, so the limit applies to the exact bytes sent, and an oversized document
     * throws before anything is written to the buffer.
     */
    public void write(FriendlyByteBuf buffer) {
        byte[] bytes = toJson().getBytes(StandardCharsets.UTF_8);
        if (bytes.length > MAX_JSON_BYTES) throw new IllegalArgumentException("NPC shop document is too large: " + bytes.length);
        buffer.writeInt(bytes.length);
        buffer.writeBytes(bytes);
    }

    /**
     * Derived from the tradeMode string rather than the stored sellEnabled boolean; a missing mode
     * counts as buy only.
     */
    public boolean sellEnabled() {
        return tradeModeSellEnabled(string(root(), "tradeMode", TRADE_BUY_ONLY));
    }

    public boolean buyEnabled() {
        return tradeModeBuyEnabled(string(root(), "tradeMode", TRADE_BUY_ONLY));
    }

    public String tradeMode() {
        return normalizeTradeMode(string(root(), "tradeMode", TRADE_BUY_ONLY));
    }

    /**
     * object() attaches an empty "display" when missing, so this read can add a key to root.
     */
    public boolean itemDescriptionEnabled() {
        return boolValue(object(root(), "display"), "itemDescription", true);
    }

    public boolean itemSearchBarEnabled() {
        return boolValue(object(root(), "display"), "itemSearchBar", true);
    }

    public String itemListMode() {
        return normalizeItemListMode(string(object(root(), "display"), "itemListMode", ITEM_LIST_SCROLL));
    }

    /**
     * The length is validated before allocating, so a negative or oversized prefix throws instead;
     * the body then goes through fromJson, so invalid JSON yields the default document rather than
     * an error.
     */
    public static ShopDocument read(FriendlyByteBuf buffer) {
        int length = buffer.readInt();
        if (length < 0 || length > MAX_JSON_BYTES) {
            throw new IllegalArgumentException("Invalid NPC shop document size: " + length);
        }
        byte[] bytes = new byte[length];
        buffer.readBytes(bytes);
        return fromJson(new String(bytes, StandardCharsets.UTF_8));
    }

    /**
     * Template for a new buy entry with stock and maxStock of -1 and restock disabled; clamp
     * suffixes productId item_1 if it collides.
     */
    public static JsonObject defaultItem() {
        JsonObject item = new JsonObject();
        item.addProperty("productId", "item_1");
        item.addProperty("item", "minecraft:stone");
        item.addProperty("count", 1);
        item.addProperty("price", 0);
        item.addProperty("stock", -1);
        item.addProperty("maxStock", -1);
        JsonObject restock = new JsonObject();
        restock.addProperty("enabled", false);
        restock.addProperty("amount", 0);
        restock.addProperty("intervalTicks", 0);
        restock.addProperty("nextGameTime", 0L);
        item.add("restock", restock);
        item.addProperty("action", "");
        item.addProperty("description", "shop.sample.item_1.description");
        item.addProperty("descriptionTranslationKey", true);
        return item;
    }

    /**
     * Sell entries carry no stock, restock or action fields; normalizeSellItem removes stock and
     * action if present.
     */
    public static JsonObject defaultSellItem() {
        JsonObject item = new JsonObject();
        item.addProperty("productId", "sell_item_1");
        item.addProperty("item", "minecraft:stone");
        item.addProperty("count", 1);
        item.addProperty("price", 0);
        return item;
    }

    /**
     * Returns the existing child object, or creates one and attaches it, replacing any non-object
     * value under that key: "display": "x" becomes {}. With a null parent the new object is
     * returned unattached.
     */
    public static JsonObject object(JsonObject parent, String key) {
        JsonElement element = parent == null ? null : parent.get(key);
        if (element != null && element.isJsonObject()) return element.getAsJsonObject();
        JsonObject object = new JsonObject();
        if (parent != null) parent.add(key, object);
        return object;
    }

    /**
     * Same contract as object() for arrays: a non-array value is replaced by an empty attached
     * array.
     */
    public static JsonArray array(JsonObject parent, String key) {
        JsonElement element = parent == null ? null : parent.get(key);
        if (element != null && element.isJsonArray()) return element.getAsJsonArray();
        JsonArray array = new JsonArray();
        if (parent != null) parent.add(key, array);
        return array;
    }

    /**
     * Numbers and booleans come back in their text form; a value that cannot be read as a string,
     * such as an object, returns the fallback.
     */
    public static String string(JsonObject object, String key, String fallback) {
        JsonElement element = object == null ? null : object.get(key);
        if (element == null || element.isJsonNull()) return fallback;
        try { return element.getAsString(); } catch (RuntimeException ignored) { return fallback; }
    }

    /**
     * Gson's conversion accepts a numeric string such as "5"; a value that cannot be read as an
     * int, such as "abc" or an object, returns the fallback.
     */
    public static int intValue(JsonObject object, String key, int fallback) {
        JsonElement element = object == null ? null : object.get(key);
        if (element == null || element.isJsonNull()) return fallback;
        try { return element.getAsInt(); } catch (RuntimeException ignored) { return fallback; }
    }

    /**
     * Long counterpart of intValue, used for game-time values that can exceed int range.
     */
    public static long longValue(JsonObject object, String key, long fallback) {
        JsonElement element = object == null ? null : object.get(key);
        if (element == null || element.isJsonNull()) return fallback;
        try { return element.getAsLong(); } catch (RuntimeException ignored) { return fallback; }
    }

    /**
     * Gson parses a string primitive here, so "TRUE" reads as true while other text such as "yes"
     * reads as false rather than the fallback.
     */
    public static boolean boolValue(JsonObject object, String key, boolean fallback) {
        JsonElement element = object == null ? null : object.get(key);
        if (element == null || element.isJsonNull()) return fallback;
        try { return element.getAsBoolean(); } catch (RuntimeException ignored) { return fallback; }
    }

    /**
     * Starter document with four sample buy items and an empty sell list; restockTimeMode is not
     * set here and is added by clamp.
     */
    private static JsonObject defaultRoot() {
        JsonObject root = new JsonObject();
        root.addProperty("type", "npc_shop");
        root.addProperty("schemaVersion", SCHEMA_VERSION);
        root.addProperty("id", "npc_shop");
        root.addProperty("title", "NPC Shop");
        root.addProperty("titleTranslationKey", false);
        EditorDefaultSettings.applyDefaultCurrencyToShop(root);
        root.addProperty("tradeMode", TRADE_BUY_ONLY);
        root.addProperty("buyEnabled", true);
        root.addProperty("sellEnabled", false);

        JsonObject display = new JsonObject();
        display.addProperty("itemDescription", true);
        display.addProperty("itemSearchBar", true);
        display.addProperty("itemListMode", ITEM_LIST_SCROLL);
        root.add("display", display);

        JsonObject gui = new JsonObject();
        gui.addProperty("guiSource", "default");
        gui.addProperty("guiJsonFileName", "default_shop_gui.json");
        gui.addProperty("guiJsonPath", "default_shop_gui.json");
        root.add("shopDefaultGui", gui);

        JsonObject shopGuis = new JsonObject();
        JsonObject buyGui = new JsonObject();
        ensureShopGui(buyGui);
        JsonObject sellGui = new JsonObject();
        ensureShopGui(sellGui);
        shopGuis.add("buy", buyGui);
        shopGuis.add("sell", sellGui);
        root.add("shopGuis", shopGuis);

        JsonArray items = new JsonArray();
        // Traced through sampleItem: stock 8 gives maxStock 8 and restock enabled with amount 8
        // every 24000 ticks; the arrows' stock of -1 gives maxStock -1, restock disabled and
        // interval 0.
        items.add(sampleItem("item_1", "minecraft:lantern", 1, 6, 8,
                "shop.sample.lantern.description", "say The road is kinder when you carry your own light."));
        items.add(sampleItem("item_2", "minecraft:bread", 3, 4, 12,
                "shop.sample.bread.description", "say Three loaves. Enough to reach the next gate."));
        items.add(sampleItem("item_3", "minecraft:iron_sword", 1, 28, 2,
                "shop.sample.iron_sword.description", "say Keep it sheathed until the road asks otherwise."));
        items.add(sampleItem("item_4", "minecraft:arrow", 16, 10, -1,
                "shop.sample.arrow.description", "say Count them before dusk."));
        root.add("items", items);
        root.add("sellItems", new JsonArray());
        return root;
    }

    /**
     * maxStock always equals the starting stock; restock is enabled for any stock of 0 or more,
     * but with stock 0 the amount is 0, which normalizeStockAndRestock turns back to disabled.
     */
    private static JsonObject sampleItem(String productId, String itemId, int count, int price, int stock, String description, String action) {
        JsonObject item = new JsonObject();
        item.addProperty("productId", productId);
        item.addProperty("item", itemId);
        item.addProperty("count", count);
        item.addProperty("price", price);
        item.addProperty("stock", stock);
        item.addProperty("maxStock", stock);
        JsonObject restock = new JsonObject();
        restock.addProperty("enabled", stock >= 0);
        restock.addProperty("amount", stock > 0 ? stock : 0);
        restock.addProperty("intervalTicks", stock >= 0 ? DEFAULT_RESTOCK_INTERVAL_TICKS : 0);
        restock.addProperty("nextGameTime", 0L);
        item.add("restock", restock);
        item.addProperty("description", description);
        // The flag is only added when the description looks like a translation key; otherwise it
        // stays absent and normalizeItem decides it.
        if (LorvifenGameEditorText.looksLikeTranslationKey(description)) item.addProperty("descriptionTranslationKey", true);
        item.addProperty("action", action);
        return item;
    }

    /**
     * Removes from the end so the remaining indices stay valid while the array shrinks.
     */
    private static JsonObject emptyRoot() {
        JsonObject root = defaultRoot();
        JsonArray items = array(root, "items");
        while (items.size() > 0) items.remove(items.size() - 1);
        return root;
    }

    /**
     * Normalizes one buy entry in place; usedProductIds accumulates across the list, so ids
     * assigned to earlier entries constrain later ones.
     */
    private static void normalizeItem(JsonObject item, int index, Set<String> usedProductIds) {
        String productId = sanitizeProductId(string(item, "productId", ""));
        if (productId.isBlank()) productId = sanitizeProductId(string(item, "id", ""));
        // The fallback uses the 1-based position, so the third entry with no usable id becomes
        // item_3.
        if (productId.isBlank()) productId = "item_" + (index + 1);
        String base = productId;
        int suffix = 2;
        // Append a numeric suffix until the product id is unique within the list.
        while (usedProductIds != null && !usedProductIds.add(productId)) productId = base + "_" + suffix++;
        item.addProperty("productId", productId);
        if (string(item, "item", "").isBlank()) item.addProperty("item", "minecraft:stone");
        // A blank name removes both the name and its translation flag; a present name is trimmed
        // and keeps an existing flag, or gets false.
        String name = string(item, "name", "");
        if (name.isBlank()) {
            item.remove("name");
            item.remove("nameTranslationKey");
        } else {
            item.addProperty("name", name.trim());
            if (!item.has("nameTranslationKey")) item.addProperty("nameTranslationKey", false);
        }
        // Count is forced into 1..64, so 0 becomes 1 and 100 becomes 64; a negative price becomes
        // 0.
        item.addProperty("count", clamp(intValue(item, "count", 1), 1, 64));
        item.addProperty("price", Math.max(0, intValue(item, "price", 0)));
        normalizeStockAndRestock(item);
        if (!item.has("action")) item.addProperty("action", "");
        // Source order: a non-blank descriptionKey, trimmed, overrides everything; otherwise a
        // non-blank description is trimmed; otherwise the "text" value is used as stored.
        // descriptionKey is removed afterwards.
        String description = string(item, "description", "");
        String legacyDescriptionKey = string(item, "descriptionKey", "");
        if (!legacyDescriptionKey.isBlank()) description = legacyDescriptionKey.trim();
        else if (description.isBlank()) description = string(item, "text", "");
        else description = description.trim();
        item.remove("descriptionKey");
        item.addProperty("description", description);
        // True only for a non-blank description that came from descriptionKey, was already
        // flagged, or looks like a translation key; a blank description always sets false.
        item.addProperty("descriptionTranslationKey", !description.isBlank()
                && (!legacyDescriptionKey.isBlank() || boolValue(item, "descriptionTranslationKey", false) || LorvifenGameEditorText.looksLikeTranslationKey(description)));
        // Blank per-item currency fields are removed rather than kept empty, and the per-item
        // currency NBT is trimmed.
        if (string(item, "currencyItem", "").isBlank()) item.remove("currencyItem");
        String currencyItemNbt = string(item, "currencyItemNbt", "").trim();
        if (currencyItemNbt.isBlank()) item.remove("currencyItemNbt");
        else item.addProperty("currencyItemNbt", currencyItemNbt);
    }

    /**
     * Stock below -1 becomes -1, and a negative stock forces maxStock to -1; otherwise maxStock
     * defaults to stock and is raised to at least stock, so stock 5 with maxStock 3 gives maxStock
     * 5.
     */
    private static void normalizeStockAndRestock(JsonObject item) {
        int stock = Math.max(-1, intValue(item, "stock", -1));
        int maxStock = Math.max(-1, intValue(item, "maxStock", stock));
        if (stock < 0) maxStock = -1;
        else if (maxStock < stock) maxStock = stock;
        item.addProperty("stock", stock);
        item.addProperty("maxStock", maxStock);

        JsonObject restock = object(item, "restock");
        // Nested restock fields win over the flat keys restockEnabled, restockIntervalTicks and
        // nextRestockGameTime, which are removed at the end once read.
        boolean legacyEnabled = boolValue(item, "restockEnabled", false);
        boolean enabled = boolValue(restock, "enabled", legacyEnabled);
        // amount defaults to a full refill of maxStock and is capped at maxStock, so maxStock 10
        // with amount 25 gives 10.
        int legacyFullAmount = maxStock > 0 ? maxStock : 0;
        int amount = Math.max(0, intValue(restock, "amount", legacyFullAmount));
        if (maxStock >= 0) amount = Math.min(amount, maxStock);
        // An enabled restock with no interval anywhere gets 24000 ticks; a disabled one gets 0.
        int intervalFallback = enabled || legacyEnabled ? DEFAULT_RESTOCK_INTERVAL_TICKS : 0;
        int interval = Math.max(0, intValue(restock, "intervalTicks",
                intValue(item, "restockIntervalTicks", intervalFallback)));
        long next = Math.max(0L, longValue(restock, "nextGameTime",
                longValue(item, "nextRestockGameTime", 0L)));
        // Restocking needs limited stock, a positive cap, amount and interval.
        if (stock < 0 || maxStock <= 0 || amount <= 0 || interval <= 0) {
            enabled = false;
            next = 0L;
        } else if (!enabled || stock >= maxStock) {
            next = 0L;
        }

        restock.addProperty("enabled", enabled);
        restock.addProperty("amount", amount);
        restock.addProperty("intervalTicks", interval);
        restock.addProperty("nextGameTime", next);
        item.remove("restockEnabled");
        item.remove("restockIntervalTicks");
        item.remove("nextRestockGameTime");
    }

    /**
     * Same id, name, count and price rules as normalizeItem with a sell_item_ prefix; stock and
     * action are removed, and the nbt filter is trimmed or removed when blank.
     */
    private static void normalizeSellItem(JsonObject item, int index, Set<String> usedProductIds) {
        String productId = sanitizeProductId(string(item, "productId", ""));
        if (productId.isBlank()) productId = sanitizeProductId(string(item, "id", ""));
        if (productId.isBlank()) productId = "sell_item_" + (index + 1);
        String base = productId;
        int suffix = 2;
        while (usedProductIds != null && !usedProductIds.add(productId)) productId = base + "_" + suffix++;
        item.addProperty("productId", productId);
        if (string(item, "item", "").isBlank()) item.addProperty("item", "minecraft:stone");
        String name = string(item, "name", "");
        if (name.isBlank()) {
            item.remove("name");
            item.remove("nameTranslationKey");
        } else {
            item.addProperty("name", name.trim());
            if (!item.has("nameTranslationKey")) item.addProperty("nameTranslationKey", false);
        }
        item.addProperty("count", clamp(intValue(item, "count", 1), 1, 64));
        item.addProperty("price", Math.max(0, intValue(item, "price", 0)));
        item.remove("stock");
        item.remove("action");
        String nbt = string(item, "nbt", "").trim();
        if (nbt.isBlank()) item.remove("nbt");
        else item.addProperty("nbt", nbt);
    }

    public static int sellItemPrice(JsonObject root, String itemId, String itemNbt) {
        return sellItemIntValue(root, itemId, itemNbt, "price", 0);
    }

    public static int sellItemCount(JsonObject root, String itemId, String itemNbt) {
        // sellItemIntValue already floors at 0, so a stored count of 0 or below becomes 1 here,
        // and 100 becomes 64.
        return clamp(sellItemIntValue(root, itemId, itemNbt, "count", 1), 1, 64);
    }

    // An exact NBT match wins; otherwise the first entry without NBT for the same item is used.
    private static int sellItemIntValue(JsonObject root, String itemId, String itemNbt, String key, int fallback) {
        // Example: entries stone with no nbt at price 2 and stone with nbt {a:1} at price 5. A
        // query for {a:1} passes the first entry, remembers 2, then returns 5 on the exact match;
        // a query for {b:1} ends with 2; a query without nbt returns 2 at once. An item with no
        // entry returns the fallback.
        String cleanItem = itemId == null ? "" : itemId.trim();
        String cleanNbt = itemNbt == null ? "" : itemNbt.trim();
        if (cleanItem.isBlank()) return fallback;
        // array() attaches an empty sellItems list to root if it is missing, so this lookup can
        // modify the tree.
        JsonArray sellItems = array(root, "sellItems");
        int itemOnlyFallback = -1;
        for (int i = 0; i < sellItems.size(); i++) {
            JsonElement element = sellItems.get(i);
            if (element == null || !element.isJsonObject()) continue;
            JsonObject sellItem = element.getAsJsonObject();
            // The query is trimmed but the stored item id is compared as stored, case-sensitively.
            if (!cleanItem.equals(string(sellItem, "item", ""))) continue;
            String sellNbt = string(sellItem, "nbt", "").trim();
            // Each matching value is floored at 0 before use, so a negative stored price reads as
            // 0.
            int value = Math.max(0, intValue(sellItem, key, fallback));
            if (sellNbt.equals(cleanNbt)) return value;
            if (sellNbt.isBlank() && itemOnlyFallback < 0) itemOnlyFallback = value;
        }
        return itemOnlyFallback < 0 ? fallback : Math.max(0, itemOnlyFallback);
    }

    /**
     * The file name is fixed before the path because a blank path copies it, so a custom file name
     * also becomes the default path; a null gui is ignored.
     */
    private static void ensureShopGui(JsonObject gui) {
        if (gui == null) return;
        if (string(gui, "guiSource", "").isBlank()) gui.addProperty("guiSource", "default");
        if (string(gui, "guiJsonFileName", "").isBlank()) gui.addProperty("guiJsonFileName", "default_shop_gui.json");
        else if ("shop_gui_default.json".equalsIgnoreCase(string(gui, "guiJsonFileName", "")))
            gui.addProperty("guiJsonFileName", "default_shop_gui.json");
        if (string(gui, "guiJsonPath", "").isBlank()) gui.addProperty("guiJsonPath", string(gui, "guiJsonFileName", "default_shop_gui.json"));
        else if ("shop_gui_default.json".equalsIgnoreCase(string(gui, "guiJsonPath", "")))
            gui.addProperty("guiJsonPath", "default_shop_gui.json");
    }

    /**
     * Accepts page, pages and pagination after trimming and lowercasing; every other value,
     * including null, means scroll.
     */
    public static String normalizeItemListMode(String value) {
        String clean = value == null ? "" : value.trim().toLowerCase();
        return "page".equals(clean) || "pages".equals(clean) || "pagination".equals(clean) ? ITEM_LIST_PAGE : ITEM_LIST_SCROLL;
    }

    /**
     * Example: " Buy-Sell " becomes buy_sell and maps to buy_sell, "Sell Only" becomes sell_only,
     * and null or unknown text such as "trade" falls back to buy_only.
     */
    public static String normalizeTradeMode(String value) {
        String clean = value == null ? "" : value.trim().toLowerCase();
        clean = clean.replace('-', '_').replace(' ', '_');
        return switch (clean) {
            case "sell", "sell_only", "selling", "sales" -> TRADE_SELL_ONLY;
            case "both", "buy_sell", "buy_and_sell", "sell_buy", "all" -> TRADE_BUY_SELL;
            default -> TRADE_BUY_ONLY;
        };
    }

    /**
     * True for buy_only and buy_sell, which includes every unrecognized value because those
     * normalize to buy_only.
     */
    public static boolean tradeModeBuyEnabled(String value) {
        String mode = normalizeTradeMode(value);
        return !TRADE_SELL_ONLY.equals(mode);
    }

    public static boolean tradeModeSellEnabled(String value) {
        String mode = normalizeTradeMode(value);
        return TRADE_SELL_ONLY.equals(mode) || TRADE_BUY_SELL.equals(mode);
    }

    /**
     * Both false maps to buy_only, so a derived mode always enables at least one direction.
     */
    public static String tradeModeFromBooleans(boolean buyEnabled, boolean sellEnabled) {
        if (buyEnabled && sellEnabled) return TRADE_BUY_SELL;
        if (!buyEnabled && sellEnabled) return TRADE_SELL_ONLY;
        return TRADE_BUY_ONLY;
    }

    /**
     * If min exceeded max the lower bound would win; every call here passes 1 and 64.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Returns minecraft:emerald for blank, "money" in any case, or any value without a colon;
     * otherwise the trimmed value.
     */
    private static String currencyItemFallback(String value) {
        String clean = value == null ? "" : value.trim();
        if (clean.isBlank() || "money".equalsIgnoreCase(clean) || !clean.contains(":")) return "minecraft:emerald";
        return clean;
    }

    /**
     * Returns the first non-null, non-blank value trimmed, or "" when none qualifies.
     */
    private static String firstNonBlank(String... values) {
        for (String value : values) {
            if (value != null && !value.isBlank()) return value.trim();
        }
        return "";
    }

    // Replaces every character outside [A-Za-z0-9_.-] with an underscore.
    private static String sanitizeProductId(String value) {
        // Example: " Gold Ingot! " trims to "Gold Ingot!" and becomes Gold_Ingot_; a blank input
        // returns "" so callers fall back to the "id" key or a positional id.
        String clean = value == null ? "" : value.trim();
        if (clean.isBlank()) return "";
        StringBuilder out = new StringBuilder(clean.length());
        for (int i = 0; i < clean.length(); i++) {
            char c = clean.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == '-' || c == '.') out.append(c);
            else out.append('_');
        }
        return out.toString();
    }
}
