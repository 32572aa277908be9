/*
 * Two render styles for UI layouts, each with its JSON spelling, read leniently from text or from
 * a root document's renderStyle field.
 */
package net.lorvifen.gameeditor.layout;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;

public enum UiRenderStyle {
    DRAWING("drawing"),
    /**
     * The serialized names "drawing" and "sprite" both parse back through from(String) to their
     * own constant.
     */
    TEXTURE("sprite");

    private final String serializedName;

    UiRenderStyle(String serializedName) {
        this.serializedName = serializedName;
    }

    public String serializedName() {
        return serializedName;
    }

    public boolean texture() {
        return this == TEXTURE;
    }

    public UiRenderStyle next() {
        return this == DRAWING ? TEXTURE : DRAWING;
    }

    public static UiRenderStyle from(String raw) {
        // Text is trimmed, lower-cased with the ROOT locale, and hyphens and spaces become
        // underscores; only the four texture spellings give TEXTURE, so null, empty or unknown
        // input gives DRAWING.
        String value = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
        return switch (value) {
            case "texture", "textured", "sprite", "sprites" -> TEXTURE;
            default -> DRAWING;
        };
    }

    public static UiRenderStyle from(JsonObject root) {
        if (root == null) return DRAWING;
        try {
            JsonElement element = root.get("renderStyle");
            // A missing or JSON-null field, or a value that getAsString rejects, falls back to
            // DRAWING.
            return element == null || element.isJsonNull() ? DRAWING : from(element.getAsString());
        } catch (RuntimeException ignored) {
            return DRAWING;
        }
    }
}
