package net.lorvifen.gameeditor.hud;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.lorvifen.gameeditor.currency.CurrencyDefinition;
import net.lorvifen.gameeditor.currency.CurrencyDisplayFormatter;

/**
 * How one currency HUD element shows its currency. These per-element keys replace the per-currency
 * hud* keys that CurrencyDefinition drops: "enabled", "alwaysVisible", "showOnChange",
 * "showInInventory", "changeTicks" (how long a change stays shown, 1..1200 ticks), "amountFormat"
 * (compact, full or inherit) and "displayFormat" (blank uses the currency's own format).
 */
public record CurrencyHudElementPolicy(
        boolean enabled,
        boolean alwaysVisible,
        boolean showOnChange,
        boolean showInInventory,
        int changeTicks,
        String amountFormat,
        String displayFormat
) {
    /** 80 ticks is the change window the overlay uses where no element sets one. */
    private static final int DEFAULT_CHANGE_TICKS = 80;

    public CurrencyHudElementPolicy {
        changeTicks = Math.max(1, Math.min(1200, changeTicks));
        amountFormat = CurrencyDisplayFormatter.normalizeMode(amountFormat);
        displayFormat = displayFormat == null ? "" : displayFormat.trim();
    }

    /** A missing key keeps its default: every flag on, 80 ticks, the currency's own formatting. */
    public static CurrencyHudElementPolicy from(JsonObject element) {
        return new CurrencyHudElementPolicy(
                bool(element, "enabled", true),
                bool(element, "alwaysVisible", true),
                bool(element, "showOnChange", true),
                bool(element, "showInInventory", true),
                integer(element, "changeTicks", DEFAULT_CHANGE_TICKS),
                string(element, "amountFormat"),
                string(element, "displayFormat"));
    }

    public String formatAmount(CurrencyDefinition definition, long amount) {
        return CurrencyDisplayFormatter.format(definition, amount, amountFormat, displayFormat);
    }

    private static boolean bool(JsonObject object, String key, boolean fallback) {
        JsonElement element = object == null ? null : object.get(key);
        if (element == null || element.isJsonNull()) return fallback;
        try { return element.getAsBoolean(); } catch (RuntimeException ignored) { return fallback; }
    }

    private static int integer(JsonObject object, String key, int fallback) {
        JsonElement element = object == null ? null : object.get(key);
        if (element == null || element.isJsonNull()) return fallback;
        try { return element.getAsInt(); } catch (RuntimeException ignored) { return fallback; }
    }

    private static String string(JsonObject object, String key) {
        JsonElement element = object == null ? null : object.get(key);
        if (element == null || element.isJsonNull()) return "";
        try { return element.getAsString(); } catch (RuntimeException ignored) { return ""; }
    }
}
