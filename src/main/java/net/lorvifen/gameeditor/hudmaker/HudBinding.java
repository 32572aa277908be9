/*
 * Describes where a HUD element's value comes from: a type, a field, string parameters and a
 * format, read from JSON and trimmed, with present reporting whether any binding is configured.
 */
package net.lorvifen.gameeditor.hudmaker;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

public record HudBinding(
        String type,
        String field,
        Map<String, String> params,
        String format
) {
    public HudBinding {
        type = type == null ? "" : type.trim();
        field = field == null ? "" : field.trim();
        // Map.copyOf rejects null keys and values and makes params unmodifiable, so from filters
        // out JSON nulls before building.
        params = params == null ? Map.of() : Map.copyOf(params);
        format = format == null ? "" : format.trim();
    }

    public static HudBinding none() {
        return new HudBinding("", "", Map.of(), "");
    }

    public static HudBinding from(JsonObject root) {
        if (root == null) return none();
        Map<String, String> params = new LinkedHashMap<>();
        JsonObject paramRoot = JsonUtil.object(root, "params");
        for (Map.Entry<String, JsonElement> entry : paramRoot.entrySet()) {
            JsonElement value = entry.getValue();
            if (entry.getKey() != null && value != null && !value.isJsonNull()) {
                // Values are stored through getAsString, so numbers and booleans keep their JSON
                // text.
                params.put(entry.getKey(), value.getAsString());
            }
        }
        return new HudBinding(
                JsonUtil.string(root, "type", ""),
                JsonUtil.string(root, "field", ""),
                params,
                JsonUtil.string(root, "format", "")
        );
    }

    /**
     * A blank type means no binding, even when field, params or format are set.
     */
    public boolean present() {
        return !type.isBlank();
    }
}
