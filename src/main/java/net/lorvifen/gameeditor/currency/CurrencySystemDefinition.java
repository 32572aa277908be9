package net.lorvifen.gameeditor.currency;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A currency system is a currency whose money is the items themselves: a set of units (coins)
 * held in the inventory, each worth a whole number of the base unit. Its definition lists them
 * under "units" as {"itemId", "nbt", "value"} and may name the base unit in "unitName". A
 * definition without a usable unit is a plain currency.
 */
public final class CurrencySystemDefinition {
    private CurrencySystemDefinition() {
    }

    public static boolean isSystem(CurrencyDefinition definition) {
        return !units(definition).isEmpty();
    }

    /**
     * The units in the order they are listed. Entries without an item id or with a value below 1
     * are skipped.
     */
    public static List<Unit> units(CurrencyDefinition definition) {
        JsonElement element = definition == null ? null : definition.root().get("units");
        if (element == null || !element.isJsonArray()) return List.of();
        List<Unit> units = new ArrayList<>();
        for (JsonElement entry : element.getAsJsonArray()) {
            if (entry == null || !entry.isJsonObject()) continue;
            JsonObject object = entry.getAsJsonObject();
            Unit unit = new Unit(string(object, "itemId"), string(object, "nbt"), longValue(object, "value"));
            if (!unit.itemId().isBlank() && unit.value() > 0L) units.add(unit);
        }
        return List.copyOf(units);
    }

    /** The name amounts of the system are counted in: "unitName", else the currency name or id. */
    public static String unitName(CurrencyDefinition definition) {
        if (definition == null) return "";
        String unitName = string(definition.root(), "unitName");
        if (!unitName.isBlank()) return unitName;
        return definition.name().isBlank() ? definition.id() : definition.name().trim();
    }

    private static String string(JsonObject object, String key) {
        JsonElement element = object == null ? null : object.get(key);
        if (element == null || element.isJsonNull()) return "";
        try {
            return element.getAsString().trim();
        } catch (RuntimeException ignored) {
            return "";
        }
    }

    private static long longValue(JsonObject object, String key) {
        JsonElement element = object == null ? null : object.get(key);
        if (element == null || element.isJsonNull()) return 0L;
        try {
            return element.getAsLong();
        } catch (RuntimeException ignored) {
            return 0L;
        }
    }

    /** One coin of a system: the item (and NBT, blank for any) and what it is worth in base units. */
    public record Unit(String itemId, String nbt, long value) {
        public Unit {
            itemId = itemId == null ? "" : itemId.trim();
            nbt = nbt == null ? "" : nbt.trim();
        }
    }
}
