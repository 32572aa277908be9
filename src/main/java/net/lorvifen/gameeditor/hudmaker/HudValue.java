/*
 * Immutable result of a value provider: named string fields plus ready text and a number; the
 * constructor copies the map and replaces nulls.
 */
package net.lorvifen.gameeditor.hudmaker;

import java.util.Map;

public record HudValue(Map<String, String> fields, String text, float number) {
    public HudValue {
        fields = fields == null ? Map.of() : Map.copyOf(fields);
        text = text == null ? "" : text;
    }

    public static HudValue empty() {
        return new HudValue(Map.of(), "", 0.0F);
    }

    public String field(String key) {
        if (key == null || key.isBlank()) {
            return "";
        }
        return fields.getOrDefault(key, "");
    }
}
