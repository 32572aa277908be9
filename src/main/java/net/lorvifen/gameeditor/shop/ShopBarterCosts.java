package net.lorvifen.gameeditor.shop;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/** Validated item costs for shop buy entries. */
public final class ShopBarterCosts {
    public static final String FIELD = "requiredItems";
    public static final int MAX_COSTS = 8;

    private ShopBarterCosts() {
    }

    public record Cost(String item, String nbt, int count) {
        public String key() {
            return "item:" + item + (nbt.isBlank() ? "" : "\u0000" + nbt);
        }

        public long amount(int quantity) {
            return Math.multiplyExact((long) this.count, quantity);
        }
    }

    public static boolean enabled(JsonObject product) {
        return product != null && product.has(FIELD);
    }

    public static List<Cost> read(JsonObject product) {
        if (!enabled(product)) return List.of();
        JsonElement raw = product.get(FIELD);
        if (!raw.isJsonArray() || raw.getAsJsonArray().isEmpty() || raw.getAsJsonArray().size() > MAX_COSTS) {
            throw new IllegalArgumentException("Invalid required item list");
        }

        List<Cost> result = new ArrayList<>();
        for (JsonElement value : raw.getAsJsonArray()) {
            if (!value.isJsonObject()) throw new IllegalArgumentException("Invalid required item");
            JsonObject row = value.getAsJsonObject();
            String item = ShopDocument.string(row, "item", "");
            JsonElement countValue = row.get("count");
            if (!ShopCurrencySpec.isValidItemId(item)
                || countValue == null || !countValue.isJsonPrimitive() || !countValue.getAsString().matches("[0-9]+")) {
                throw new IllegalArgumentException("Invalid required item/count");
            }

            long count = Long.parseLong(countValue.getAsString());
            if (count < 1L || count > Integer.MAX_VALUE) throw new IllegalArgumentException("Invalid required count");
            if (row.has("nbt")
                && (!row.get("nbt").isJsonPrimitive() || !row.getAsJsonPrimitive("nbt").isString())) {
                throw new IllegalArgumentException("Invalid required item data");
            }
            String nbt = ShopDocument.string(row, "nbt", "").trim();
            result.add(new Cost(item, nbt, (int) count));
        }
        return List.copyOf(result);
    }

    public static boolean valid(JsonObject product) {
        try {
            read(product);
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    public static JsonObject row(String item, String nbt, int count) {
        JsonObject row = new JsonObject();
        row.addProperty("item", item);
        row.addProperty("count", count);
        if (nbt != null && !nbt.isBlank()) row.addProperty("nbt", nbt);
        return row;
    }
}
