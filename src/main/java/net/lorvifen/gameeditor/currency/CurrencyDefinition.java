package net.lorvifen.gameeditor.currency;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class CurrencyDefinition {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final char ITEM_PRICE_KEY_SEPARATOR = '\u0000';
    public static final String DEFAULT_ITEM_ICON = "";
    public static final String HUD_AMOUNT_COMPACT = "compact";
    public static final String HUD_AMOUNT_FULL = "full";
    private final JsonObject root;

    private CurrencyDefinition(JsonObject root) {
        this.root = root == null ? new JsonObject() : root;
        clamp();
    }

    public static CurrencyDefinition create(String id, String name) {
        JsonObject root = new JsonObject();
        root.addProperty("type", "currency");
        root.addProperty("id", id == null ? "" : id);
        root.addProperty("name", name == null ? "" : name);
        root.addProperty("enabled", true);
        root.addProperty("nameTranslationKey", false);
        root.addProperty("iconType", "item");
        root.addProperty("itemIcon", DEFAULT_ITEM_ICON);
        root.addProperty("itemNbt", "");
        root.addProperty("itemBacked", true);
        root.addProperty("autoConvertOnPickup", true);
        root.addProperty("displayFormat", "%s");
        root.addProperty("deathRule", "KEEP");
        root.addProperty("deathLossPercent", 0);
        return new CurrencyDefinition(root);
    }

    public static CurrencyDefinition fromJson(String json) {
        if (json == null || json.isBlank()) return null;
        try {
            JsonElement element = JsonParser.parseString(json);
            if (element == null || !element.isJsonObject()) return null;
            return new CurrencyDefinition(element.getAsJsonObject());
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    public String id() {
        return string("id");
    }

    public String name() {
        return string("name");
    }

    public boolean nameTranslationKey() {
        return boolValue(root, "nameTranslationKey", false);
    }

    public boolean enabled() {
        clamp();
        return boolValue(root, "enabled", true);
    }

    public String nameColor() {
        return firstNonBlank(string("nameColor"), string("textColor"));
    }

    public String itemIcon() {
        return string("itemIcon");
    }

    public String itemNbt() {
        return string("itemNbt");
    }

    public boolean itemBacked() {
        clamp();
        return boolValue(root, "itemBacked", false);
    }

    public boolean autoConvertOnPickup() {
        clamp();
        return boolValue(root, "autoConvertOnPickup", true);
    }

    public boolean physicalItemEnabled() {
        clamp();
        return boolValue(object("physicalItem"), "enabled", false);
    }

    public String physicalItemId() {
        clamp();
        return string(object("physicalItem"), "id");
    }

    public String physicalItemName() {
        clamp();
        return string(object("physicalItem"), "name");
    }

    public boolean physicalItemNameTranslationKey() {
        clamp();
        return boolValue(object("physicalItem"), "nameTranslationKey", false);
    }

    public long physicalItemValue() {
        clamp();
        return normalizePhysicalItemValue(longValue(object("physicalItem"), "unitValue", 1L));
    }

    /**
     * Returns the items accepted by this currency and the value each one adds. Several entries
     * can share one item id when their NBT differs.
     */
    public List<ItemConversion> conversionItems() {
        clamp();
        List<ItemConversion> out = new ArrayList<>();
        JsonElement element = root.get("conversionItems");
        if (element == null || !element.isJsonArray()) return List.of();
        for (JsonElement entry : element.getAsJsonArray()) {
            if (entry == null || !entry.isJsonObject()) continue;
            JsonObject object = entry.getAsJsonObject();
            String itemId = string(object, "itemId");
            if (itemId.isBlank()) continue;
            out.add(new ItemConversion(
                    itemId,
                    string(object, "nbt"),
                    normalizePhysicalItemValue(longValue(object, "unitValue", 1L))
            ));
        }
        return List.copyOf(out);
    }

    /**
     * Finds the configured value for a physical signature. Exact NBT matches win. A NBT-less
     * conversion row is only used as a fallback when no explicit NBT row matched the item id.
     */
    public long conversionValue(String itemId, String itemNbt) {
        String cleanId = itemId == null ? "" : itemId.trim();
        String cleanNbt = itemNbt == null ? "" : itemNbt.trim();
        long idOnlyValue = 0L;
        for (ItemConversion conversion : conversionItems()) {
            if (!conversion.itemId().equals(cleanId)) continue;
            if (!conversion.nbt().isBlank() && conversion.nbt().equals(cleanNbt)) return conversion.unitValue();
            if (conversion.nbt().isBlank() && idOnlyValue == 0L) idOnlyValue = conversion.unitValue();
        }
        return idOnlyValue;
    }

    public String displayFormat() {
        return string("displayFormat");
    }

    /** True when the definition lists item units, see CurrencySystemDefinition. */
    public boolean isCurrencySystem() {
        return CurrencySystemDefinition.isSystem(this);
    }

    public String deathRule() {
        return normalizeDeathRule(string("deathRule"));
    }

    public int deathLossPercent() {
        clamp();
        return normalizeDeathLossPercent(intValue(root, "deathLossPercent", "LOSE".equals(deathRule()) ? 100 : 0));
    }

    public JsonObject root() {
        clamp();
        return root;
    }

    public void setName(String name) {
        root.addProperty("name", name == null ? "" : name.trim());
        clamp();
    }

    public void setNameTranslationKey(boolean enabled) {
        root.addProperty("nameTranslationKey", enabled);
        clamp();
    }

    public void setEnabled(boolean enabled) {
        root.addProperty("enabled", enabled);
        clamp();
    }

    public void setNameColor(String nameColor) {
        String clean = nameColor == null ? "" : nameColor.trim();
        if (clean.isBlank()) root.remove("nameColor");
        else root.addProperty("nameColor", clean);
        clamp();
    }

    public void setItemIcon(String itemId) {
        setItemIcon(itemId, "");
    }

    public void setItemIcon(String itemId, String itemNbt) {
        root.addProperty("iconType", "item");
        root.addProperty("itemIcon", itemId == null ? "" : itemId.trim());
        root.addProperty("itemNbt", itemNbt == null ? "" : itemNbt.trim());
        clamp();
    }

    public void setItemBacked(boolean itemBacked) {
        root.addProperty("itemBacked", itemBacked);
        clamp();
    }

    public void setAutoConvertOnPickup(boolean autoConvertOnPickup) {
        root.addProperty("autoConvertOnPickup", autoConvertOnPickup);
        clamp();
    }

    public void setPhysicalItem(boolean enabled, String physicalItemId, long unitValue) {
        setPhysicalItem(enabled, physicalItemId, physicalItemName(), physicalItemNameTranslationKey(), unitValue);
    }

    public void setPhysicalItem(boolean enabled, String physicalItemId, String displayName,
                                boolean nameTranslationKey, long unitValue) {
        JsonObject physicalItem = object("physicalItem");
        physicalItem.addProperty("enabled", enabled);
        physicalItem.addProperty("id", physicalItemId == null ? "" : physicalItemId.trim());
        physicalItem.addProperty("name", displayName == null ? "" : displayName.trim());
        physicalItem.addProperty("nameTranslationKey", nameTranslationKey);
        physicalItem.addProperty("unitValue", normalizePhysicalItemValue(unitValue));
        clamp();
    }

    public void setConversionItems(List<ItemConversion> conversions) {
        root.add("conversionItems", conversionArray(conversions));
        clamp();
    }

    public void setDisplayFormat(String displayFormat) {
        root.addProperty("displayFormat", displayFormat == null ? "" : displayFormat.trim());
        clamp();
    }

    public void setDeathRule(String deathRule) {
        root.addProperty("deathRule", normalizeDeathRule(deathRule));
        clamp();
    }

    public void setDeathLossPercent(int percent) {
        root.addProperty("deathLossPercent", normalizeDeathLossPercent(percent));
        clamp();
    }

    public String toJson() {
        clamp();
        return GSON.toJson(root);
    }

    /**
     * Composite key for an item with an NBT signature. NBT-less rows use the bare item id.
     */
    public static String itemPriceKey(String itemId, String itemNbt) {
        String cleanItem = itemId == null ? "" : itemId.trim();
        String cleanNbt = itemNbt == null ? "" : itemNbt.trim();
        if (cleanItem.isBlank()) return "";
        return cleanNbt.isBlank() ? cleanItem : cleanItem + ITEM_PRICE_KEY_SEPARATOR + cleanNbt;
    }

    public static String itemPriceItemId(String key) {
        String value = key == null ? "" : key.trim();
        int split = value.indexOf(ITEM_PRICE_KEY_SEPARATOR);
        return split < 0 ? value : value.substring(0, split).trim();
    }

    public static String itemPriceNbt(String key) {
        String value = key == null ? "" : key.trim();
        int split = value.indexOf(ITEM_PRICE_KEY_SEPARATOR);
        return split < 0 ? "" : value.substring(split + 1).trim();
    }

    private void clamp() {
        root.addProperty("type", "currency");
        if (!root.has("id")) root.addProperty("id", "");
        if (string("name").isBlank()) root.addProperty("name", string("id"));
        root.addProperty("enabled", boolValue(root, "enabled", true));
        if (!root.has("nameTranslationKey")) root.addProperty("nameTranslationKey", false);
        root.addProperty("iconType", "item");
        if (string("itemIcon").isBlank()) root.addProperty("itemIcon", "");
        if (!root.has("itemNbt")) root.addProperty("itemNbt", "");
        root.addProperty("itemBacked", boolValue(root, "itemBacked", true));
        root.addProperty("autoConvertOnPickup", boolValue(root, "autoConvertOnPickup", true));
        JsonObject physicalItem = object("physicalItem");
        physicalItem.addProperty("enabled", boolValue(physicalItem, "enabled", false));
        if (!physicalItem.has("id")) physicalItem.addProperty("id", "");
        if (string(physicalItem, "name").isBlank()) {
            physicalItem.addProperty("name", firstNonBlank(string("name"), string("id"), "Physical Currency"));
        }
        physicalItem.addProperty("nameTranslationKey", boolValue(physicalItem, "nameTranslationKey", false));
        physicalItem.addProperty("unitValue", normalizePhysicalItemValue(longValue(physicalItem, "unitValue", 1L)));
        root.remove("textureIcon");
        if (string("displayFormat").isBlank()) root.addProperty("displayFormat", "%s");
        // Legacy HUD settings are dropped.
        root.remove("hudAmountFormat");
        root.remove("amountDisplayMode");
        String normalizedDeathRule = normalizeDeathRule(string("deathRule"));
        root.addProperty("deathRule", normalizedDeathRule);
        root.addProperty("deathLossPercent", normalizeDeathLossPercent(intValue(
                root, "deathLossPercent", "LOSE".equals(normalizedDeathRule) ? 100 : 0
        )));
        root.remove("hudAlwaysVisible");
        root.remove("hudShowOnPickup");
        root.remove("hudShowInInventory");
        root.remove("hudPickupTicks");
        normalizeConversionItems();
    }

    private void normalizeConversionItems() {
        Map<String, ItemConversion> normalized = new LinkedHashMap<>();
        boolean hasExplicitList = root.has("conversionItems") && root.get("conversionItems").isJsonArray();
        JsonElement conversions = root.get("conversionItems");
        if (conversions != null && conversions.isJsonArray()) {
            for (JsonElement entry : conversions.getAsJsonArray()) {
                if (entry == null || !entry.isJsonObject()) continue;
                JsonObject object = entry.getAsJsonObject();
                addConversion(normalized, string(object, "itemId"), string(object, "nbt"),
                        longValue(object, "unitValue", 1L));
            }
        }
        // Migrates legacy "itemPrices" entries into the conversion list.
        JsonElement legacyPrices = root.get("itemPrices");
        if (legacyPrices != null && legacyPrices.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : legacyPrices.getAsJsonObject().entrySet()) {
                long value;
                try {
                    value = entry.getValue().getAsLong();
                } catch (RuntimeException ignored) {
                    continue;
                }
                addConversion(normalized, itemPriceItemId(entry.getKey()), itemPriceNbt(entry.getKey()), value);
            }
        }
        if (!hasExplicitList && normalized.isEmpty() && boolValue(root, "itemBacked", true)) {
            addConversion(normalized, string("itemIcon"), string("itemNbt"), 1L);
        }
        root.add("conversionItems", conversionArray(List.copyOf(normalized.values())));
        root.remove("itemPrices");
    }

    private static void addConversion(Map<String, ItemConversion> target,
                                      String itemId, String nbt, long unitValue) {
        String key = itemPriceKey(itemId, nbt);
        if (key.isBlank()) return;
        target.put(key, new ItemConversion(itemPriceItemId(key), itemPriceNbt(key),
                normalizePhysicalItemValue(unitValue)));
    }

    private static JsonArray conversionArray(List<ItemConversion> conversions) {
        JsonArray array = new JsonArray();
        for (ItemConversion conversion : conversions == null ? List.<ItemConversion>of() : conversions) {
            if (conversion == null || conversion.itemId().isBlank()) continue;
            JsonObject entry = new JsonObject();
            entry.addProperty("itemId", conversion.itemId());
            entry.addProperty("nbt", conversion.nbt());
            entry.addProperty("unitValue", conversion.unitValue());
            array.add(entry);
        }
        return array;
    }

    private JsonObject object(String key) {
        JsonElement element = root.get(key);
        if (element != null && element.isJsonObject()) return element.getAsJsonObject();
        JsonObject object = new JsonObject();
        root.add(key, object);
        return object;
    }

    private static int intValue(JsonObject object, String key, int fallback) {
        JsonElement element = object == null ? null : object.get(key);
        if (element == null || element.isJsonNull()) return fallback;
        try { return element.getAsInt(); } catch (RuntimeException ignored) { return fallback; }
    }

    private static long longValue(JsonObject object, String key, long fallback) {
        JsonElement element = object == null ? null : object.get(key);
        if (element == null || element.isJsonNull()) return fallback;
        try { return element.getAsLong(); } catch (RuntimeException ignored) { return fallback; }
    }

    private static boolean boolValue(JsonObject object, String key, boolean fallback) {
        JsonElement element = object == null ? null : object.get(key);
        if (element == null || element.isJsonNull()) return fallback;
        try { return element.getAsBoolean(); } catch (RuntimeException ignored) { return fallback; }
    }

    private String string(String key) {
        JsonElement element = root.get(key);
        if (element == null || element.isJsonNull()) return "";
        try { return element.getAsString(); } catch (RuntimeException ignored) { return ""; }
    }

    private static String string(JsonObject object, String key) {
        JsonElement element = object == null ? null : object.get(key);
        if (element == null || element.isJsonNull()) return "";
        try { return element.getAsString(); } catch (RuntimeException ignored) { return ""; }
    }

    public static String normalizeDeathRule(String value) {
        String clean = value == null ? "" : value.trim().toUpperCase(Locale.ROOT);
        return "LOSE".equals(clean) ? "LOSE" : "KEEP";
    }

    public static int normalizeDeathLossPercent(int value) {
        return Math.max(0, Math.min(100, value));
    }

    public static long normalizePhysicalItemValue(long value) {
        return Math.max(1L, value);
    }

    public static String normalizeHudAmountFormat(String value) {
        String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        return switch (clean) {
            case "full", "whole", "plain", "exact" -> HUD_AMOUNT_FULL;
            default -> HUD_AMOUNT_COMPACT;
        };
    }

    private static String firstNonBlank(String... values) {
        if (values == null) return "";
        for (String value : values) {
            if (value != null && !value.isBlank()) return value.trim();
        }
        return "";
    }

    public record ItemConversion(String itemId, String nbt, long unitValue) {
        public ItemConversion {
            itemId = itemId == null ? "" : itemId.trim();
            nbt = nbt == null ? "" : nbt.trim();
            unitValue = normalizePhysicalItemValue(unitValue);
        }
    }
}
