package net.lorvifen.gameeditor.item;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.lorvifen.gameeditor.stat.StatSetDefinition;

/**
 * JSON readers for tooltip templates and layouts. The value readers and the id rule are the ones
 * of StatSetDefinition, which the item definitions use too.
 */
public final class TooltipJson {
    private TooltipJson() {
    }

    public static String string(JsonObject object, String key, String fallback) {
        return StatSetDefinition.string(object, key, fallback);
    }

    public static int integer(JsonObject object, String key, int fallback) {
        return StatSetDefinition.integer(object, key, fallback);
    }

    public static boolean bool(JsonObject object, String key, boolean fallback) {
        return StatSetDefinition.bool(object, key, fallback);
    }

    /**
     * The object stored under key, or a new empty one that is not attached to the parent, so
     * reading never changes the layout it reads.
     */
    public static JsonObject object(JsonObject parent, String key) {
        JsonElement value = parent == null ? null : parent.get(key);
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : new JsonObject();
    }

    /** " My Layout " gives "my_layout"; an id that is still invalid gives "". */
    public static String normalizeId(String value) {
        return StatSetDefinition.normalizeId(value);
    }
}
