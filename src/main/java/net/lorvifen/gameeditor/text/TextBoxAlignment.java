/*
 * Defines three horizontal alignments, each with a lowercase name stored in JSON and a
 * one-character icon, and computes where rendered text starts inside a box. Parsing ignores case,
 * accepts synonyms and falls back to the given value, or LEFT when that is null. The JSON key for
 * an alignment is built by appending "Alignment" to a content key, and put and from read and write
 * that key.
 */
package net.lorvifen.gameeditor.text;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;

/**
 * Horizontal placement of a text box inside its bounds.
 */
public enum TextBoxAlignment {
    LEFT("left", "≪"),
    CENTER("center", "≡"),
    RIGHT("right", "≫");

    private final String serializedName;
    private final String icon;

    TextBoxAlignment(String serializedName, String icon) {
        this.serializedName = serializedName;
        this.icon = icon;
    }

    public String serializedName() { return serializedName; }
    public String icon() { return icon; }

    /**
     * Free space is clamped at zero, so text wider than the box starts at boxX for every
     * alignment. For a box at 10, width 100 and text 41 wide, CENTER gives 10 + 59/2 = 39 and
     * RIGHT gives 69.
     */
    public int x(int boxX, int boxWidth, int renderedWidth) {
        int freeSpace = Math.max(0, boxWidth - Math.max(0, renderedWidth));
        return switch (this) {
            case LEFT -> boxX;
            case CENTER -> boxX + freeSpace / 2;
            case RIGHT -> boxX + freeSpace;
        };
    }

    /**
     * " title " gives "titleAlignment", and null gives just "Alignment".
     */
    public static String key(String contentKey) {
        String root = contentKey == null ? "" : contentKey.trim();
        return root + "Alignment";
    }

    /**
     * Case and surrounding spaces are ignored; unknown or null input returns the fallback.
     */
    public static TextBoxAlignment from(String value, TextBoxAlignment fallback) {
        TextBoxAlignment safeFallback = fallback == null ? LEFT : fallback;
        String normalised = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        return switch (normalised) {
            case "center", "centre", "middle" -> CENTER;
            case "right", "end" -> RIGHT;
            case "left", "start" -> LEFT;
            default -> safeFallback;
        };
    }

    public static TextBoxAlignment from(JsonObject object, String key, TextBoxAlignment fallback) {
        try {
            JsonElement element = object == null ? null : object.get(key);
            // A missing key gives the fallback. A value that cannot be read as a string throws,
            // and the exception is caught so the fallback is returned too.
            return element == null ? (fallback == null ? LEFT : fallback) : from(element.getAsString(), fallback);
        } catch (RuntimeException ignored) {
            return fallback == null ? LEFT : fallback;
        }
    }

    /**
     * Does nothing without an object or a non-blank key; a null alignment is written as "left".
     */
    public static void put(JsonObject object, String key, TextBoxAlignment alignment) {
        if (object == null || key == null || key.isBlank()) return;
        object.addProperty(key, (alignment == null ? LEFT : alignment).serializedName());
    }
}
