/*
 * Adds a text body to a GUI layout whose elements include none of popup_text, popup_title or
 * popup_subtitle. The body is sized to fit inside the enabled element with id popup_panel and type
 * panel, and only when that panel has blank text. In every other case the input object is returned
 * as it is; otherwise a deep copy gets the new element.
 */
package net.lorvifen.gameeditor.popup;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/** Adds a text body inside the popup panel when the layout has no popup text element of its own. */
public final class PopupLayoutContent {
    private PopupLayoutContent() {}

    public static JsonObject withBodyFallback(JsonObject gui) {
        if (gui == null || !gui.has("elements") || !gui.get("elements").isJsonArray()) return gui;
        JsonObject panel = null;
        for (JsonElement element : gui.getAsJsonArray("elements")) {
            if (!element.isJsonObject()) continue;
            var object = element.getAsJsonObject();
            var type = PopupDefinition.string(object, "type", "");
            // Returns as soon as any popup text element is seen, even after a panel was found.
            // When several panels match, the last one wins.
            if (type.equals("popup_text") || type.equals("popup_title") || type.equals("popup_subtitle")) return gui;
            if ("popup_panel".equals(PopupDefinition.string(object, "id", "")) && "panel".equals(type) && PopupDefinition.bool(object, "enabled", true)) panel = object;
        }
        if (panel == null || !PopupDefinition.string(panel, "text", "").isBlank()) return gui;
        int width = Math.max(1, PopupDefinition.integer(panel, "w", 1));
        int height = Math.max(1, PopupDefinition.integer(panel, "h", 1));
        int padding = Math.max(0, PopupDefinition.integer(panel, "padding", 12));
        // The inset is capped at (size - 1) / 2 so the body stays at least 1 unit wide or high:
        // with w 10 and padding 12, the inset is 4 and the body width is 2.
        int insetX = Math.min(padding, (width - 1) / 2);
        int insetY = Math.min(padding, (height - 1) / 2);
        var body = new JsonObject();
        body.addProperty("id", "popup_panel_body");
        body.addProperty("type", "popup_text");
        body.addProperty("anchor", PopupDefinition.string(panel, "anchor", "top_left"));
        body.addProperty("x", PopupDefinition.integer(panel, "x", 0) + insetX);
        body.addProperty("y", PopupDefinition.integer(panel, "y", 0) + insetY);
        body.addProperty("w", width - insetX * 2); body.addProperty("h", height - insetY * 2);
        body.addProperty("z", PopupDefinition.integer(panel, "z", 0));
        body.addProperty("textColor", PopupDefinition.string(panel, "textColor", "#E8EDF7"));
        // The body draws no fill or border of its own, so the panel behind it shows through.
        body.addProperty("fillNone", true); body.addProperty("borderNone", true);
        var result = gui.deepCopy(); result.getAsJsonArray("elements").add(body); return result;
    }
}
