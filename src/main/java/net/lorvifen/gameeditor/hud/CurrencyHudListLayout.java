/*
 * Holds the clamped text, icon and offset sizes for the currency list HUD, read from layout JSON
 * and written back to it. fromJson accepts older key names as fallbacks and works out defaults;
 * the compact constructor clamps every value. applyDefaults adds missing keys to JSON using the
 * same parsing. The icon rect methods place the icon either centred in a well or at the left of a
 * row.
 */
package net.lorvifen.gameeditor.hud;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/** Text and icon metrics for the currency list HUD. */
public record CurrencyHudListLayout(
    int baseTextSize,
    int amountTextSize,
    int deltaTextSize,
    int iconSize,
    int iconOffsetX,
    int iconOffsetY,
    int iconAmountGap,
    int amountOffsetX,
    int amountOffsetY,
    int deltaOffsetX,
    int deltaOffsetY
) {
    public CurrencyHudListLayout {
        // Text sizes are kept within 6..24.
        baseTextSize = clamp(baseTextSize, 6, 24);
        amountTextSize = clamp(amountTextSize, 6, 24);
        deltaTextSize = clamp(deltaTextSize, 6, 24);
        iconSize = clamp(iconSize, 1, 128);
        iconOffsetX = clamp(iconOffsetX, -128, 128);
        iconOffsetY = clamp(iconOffsetY, -64, 64);
        iconAmountGap = clamp(iconAmountGap, 0, 96);
        amountOffsetX = clamp(amountOffsetX, -128, 128);
        amountOffsetY = clamp(amountOffsetY, -64, 64);
        deltaOffsetX = clamp(deltaOffsetX, -128, 128);
        deltaOffsetY = clamp(deltaOffsetY, -64, 64);
    }

    public static CurrencyHudListLayout fromJson(JsonObject object) {
        // textSize wins over fontSize, and 6 is used when neither key is set.
        int text = intValue(object, "textSize", intValue(object, "fontSize", 6));
        // Default icon size, from the unclamped text size: text 6 gives max(18, 14) - 2 = 16; text
        // 24 gives 30; text 40 gives 46, which is still inside 8..64.
        int icon = intValue(
            object,
            "iconSize",
            intValue(object, "currencyIconSize", Math.max(8, Math.min(64, Math.max(18, text + 8) - 2)))
        );
        // Amount and delta text follow the base text size unless set themselves. deltaOffsetY
        // defaults to -10. Every value is clamped by the compact constructor, so a text size of 40
        // becomes 24.
        return new CurrencyHudListLayout(
            text,
            intValue(object, "amountTextSize", text),
            intValue(object, "deltaTextSize", text),
            icon,
            intValue(object, "iconOffsetX", intValue(object, "currencyIconOffsetX", 0)),
            intValue(object, "iconOffsetY", intValue(object, "currencyIconOffsetY", 0)),
            intValue(object, "iconAmountGap", 0),
            intValue(object, "amountOffsetX", 0),
            intValue(object, "amountOffsetY", 0),
            intValue(object, "deltaOffsetX", 0),
            intValue(object, "deltaOffsetY", -10)
        );
    }

    public void writeTo(JsonObject object) {
        if (object == null) {
            return;
        }
        // Only the primary key names are written, never fontSize or the currency-prefixed aliases,
        // and the values are the clamped ones.
        object.addProperty("textSize", baseTextSize);
        object.addProperty("amountTextSize", amountTextSize);
        object.addProperty("deltaTextSize", deltaTextSize);
        object.addProperty("iconSize", iconSize);
        object.addProperty("iconOffsetX", iconOffsetX);
        object.addProperty("iconOffsetY", iconOffsetY);
        object.addProperty("iconAmountGap", iconAmountGap);
        object.addProperty("amountOffsetX", amountOffsetX);
        object.addProperty("amountOffsetY", amountOffsetY);
        object.addProperty("deltaOffsetX", deltaOffsetX);
        object.addProperty("deltaOffsetY", deltaOffsetY);
    }

    /** Centres the icon in the given area, then applies the icon offsets. */
    public IconRect iconRectInWell(int x, int y, int width, int height) {
        // Example: width 20 and iconSize 16 give x + 2 before the offset. A well narrower than the
        // icon gives a negative shift.
        return new IconRect(
            x + (Math.max(1, width) - iconSize) / 2 + iconOffsetX,
            y + (Math.max(1, height) - iconSize) / 2 + iconOffsetY,
            iconSize,
            iconSize
        );
    }

    public IconRect iconRectInRow(int x, int rowY, int rowHeight) {
        return new IconRect(
            x + iconOffsetX,
            rowY + (Math.max(1, rowHeight) - iconSize) / 2 - 1 + iconOffsetY,
            iconSize,
            iconSize
        );
    }

    /** Adds only absent keys, filled with the parsed or default values. */
    public static void applyDefaults(JsonObject object) {
        if (object == null) {
            return;
        }
        // Parsing through fromJson means alias keys such as fontSize feed the defaults. Keys that
        // already exist are kept as they are, even when their values are outside the clamp range.
        CurrencyHudListLayout value = fromJson(object);
        addIfMissing(object, "textSize", value.baseTextSize);
        addIfMissing(object, "amountTextSize", value.amountTextSize);
        addIfMissing(object, "deltaTextSize", value.deltaTextSize);
        addIfMissing(object, "iconSize", value.iconSize);
        addIfMissing(object, "iconOffsetX", value.iconOffsetX);
        addIfMissing(object, "iconOffsetY", value.iconOffsetY);
        addIfMissing(object, "iconAmountGap", value.iconAmountGap);
        addIfMissing(object, "amountOffsetX", value.amountOffsetX);
        addIfMissing(object, "amountOffsetY", value.amountOffsetY);
        addIfMissing(object, "deltaOffsetX", value.deltaOffsetX);
        addIfMissing(object, "deltaOffsetY", value.deltaOffsetY);
    }

    private static void addIfMissing(JsonObject object, String key, int value) {
        if (!object.has(key)) {
            object.addProperty(key, value);
        }
    }

    private static int intValue(JsonObject object, String key, int fallback) {
        if (object == null || key == null || !object.has(key)) {
            return fallback;
        }
        JsonElement value = object.get(key);
        try {
            // Objects, arrays, JSON null and primitives that getAsInt rejects all fall back to the
            // default.
            return value != null && value.isJsonPrimitive() ? value.getAsInt() : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Pixel rectangle in screen coordinates; width and height are always the icon size.
     */
    public record IconRect(int x, int y, int width, int height) {
    }
}
