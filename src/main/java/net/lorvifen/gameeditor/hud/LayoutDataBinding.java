/*
 * Builds a layout element's data binding (a key, a target id and a row index) from its JSON. For
 * each part it tries several alternative field names in a fixed priority order. When no key field
 * is set, a key inferred from the element's "type" is used instead. The compact constructor trims
 * both strings, turns null into "", and clamps the index at 0. An element with nothing bound
 * collapses to the shared empty instance.
 */
package net.lorvifen.gameeditor.hud;

import com.google.gson.JsonObject;

import java.util.Locale;

import net.lorvifen.gameeditor.dialogue.DialogueDocument;

public record LayoutDataBinding(String key, String targetId, int index) {
    /**
     * Shared empty binding returned by none(); present() is false for it.
     */
    private static final LayoutDataBinding NONE = new LayoutDataBinding("", "", 0);

    public LayoutDataBinding {
        key = key == null ? "" : key.trim();
        targetId = targetId == null ? "" : targetId.trim();
        // Negative indices are clamped, so -3 is stored as 0 and reads as "no index" in present().
        index = Math.max(0, index);
    }

    public static LayoutDataBinding none() {
        return NONE;
    }

    public static LayoutDataBinding from(JsonObject object) {
        if (object == null) return none();
        String type = normalize(DialogueDocument.string(object, "type", ""));
        // The first non-blank candidate wins, so "dataBinding" beats "binding", "bind" and
        // "dataKey". The inferred key is used only when all four are blank. Example: type "
        // Currency_Amount " normalizes to "currency_amount" and yields "currency.amount".
        String key = firstNonBlank(
                DialogueDocument.string(object, "dataBinding", ""),
                DialogueDocument.string(object, "binding", ""),
                DialogueDocument.string(object, "bind", ""),
                DialogueDocument.string(object, "dataKey", ""),
                inferredKey(type)
        );
        String targetId = firstNonBlank(
                DialogueDocument.string(object, "targetId", ""),
                DialogueDocument.string(object, "currencyId", ""),
                DialogueDocument.string(object, "sourceId", "")
        );
        // Each lookup's result is passed as the default of the enclosing one, so "rowIndex" is
        // consulted first, then "currencyIndex", then "dataIndex", then 0.
        int index = DialogueDocument.intValue(object, "rowIndex",
                DialogueDocument.intValue(object, "currencyIndex",
                        DialogueDocument.intValue(object, "dataIndex", 0)));
        // A fully empty result returns the shared NONE instead of a new record.
        if (key.isBlank() && targetId.isBlank() && index == 0) return none();
        return new LayoutDataBinding(key, targetId, index);
    }

    public boolean present() {
        // The index counts only when positive, which matches the clamping in the constructor.
        return !key.isBlank() || !targetId.isBlank() || index > 0;
    }

    private static String inferredKey(String type) {
        return switch (type) {
            case "dialog" -> "dialogue.text";
            case "choice" -> "dialogue.choices";
            case "currency_amount" -> "currency.amount";
            case "currency_delta" -> "currency.delta";
            case "currency_name" -> "currency.name";
            case "currency_icon" -> "currency.icon";
            case "currency_list" -> "currency.list";
            case "currency_title" -> "currency.title";
            case "shop_rows", "item_slots" -> "shop.getNonEquipmentItems()";
            case "item_description" -> "shop.item_description";
            case "search_bar" -> "search.query";
            case "page_selector" -> "pagination";
            default -> "";
        };
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Returns the trimmed first value that is not null or blank. Returns "" when the array is null
     * or every entry is blank.
     */
    private static String firstNonBlank(String... values) {
        if (values == null) return "";
        for (String value : values) {
            if (value != null && !value.isBlank()) return value.trim();
        }
        return "";
    }
}
