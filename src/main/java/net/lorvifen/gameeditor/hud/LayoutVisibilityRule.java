/*
 * Describes when a layout element is shown: a normalized mode word, an optional expression, and
 * whether the editor preview shows it. from() reads these from element JSON and returns one shared
 * always-visible instance when none of them is set.
 */
package net.lorvifen.gameeditor.hud;

import com.google.gson.JsonObject;

import java.util.Locale;

import net.lorvifen.gameeditor.dialogue.DialogueDocument;

public record LayoutVisibilityRule(String mode, String expression, boolean editorPreviewVisible) {
    private static final LayoutVisibilityRule ALWAYS = new LayoutVisibilityRule("always", "", true);

    /**
     * The mode is lowercased, with hyphens and spaces turned into underscores, and a blank mode
     * becomes always, so from() can pass an empty mode.
     */
    public LayoutVisibilityRule {
        mode = normalize(mode);
        if (mode.isBlank()) mode = "always";
        expression = expression == null ? "" : expression.trim();
    }

    public static LayoutVisibilityRule always() {
        return ALWAYS;
    }

    public static LayoutVisibilityRule from(JsonObject object) {
        if (object == null) return always();
        // visibleWhen wins over visibility, and a hidden flag set to true is used only when both
        // are blank; for example, {"hidden": true} alone gives the mode hidden.
        String mode = firstNonBlank(
                DialogueDocument.string(object, "visibleWhen", ""),
                DialogueDocument.string(object, "visibility", ""),
                DialogueDocument.bool(object, "hidden", false) ? "hidden" : ""
        );
        String expression = firstNonBlank(
                DialogueDocument.string(object, "visibilityRule", ""),
                DialogueDocument.string(object, "visibleIf", "")
        );
        boolean editorPreviewVisible = DialogueDocument.bool(object, "editorPreviewVisible", true);
        if (mode.isBlank() && expression.isBlank() && editorPreviewVisible) return always();
        return new LayoutVisibilityRule(mode, expression, editorPreviewVisible);
    }

    /**
     * Ignores editorPreviewVisible, so a rule with mode always, no expression and the preview
     * hidden still reports true.
     */
    public boolean alwaysVisible() {
        return "always".equals(mode) && expression.isBlank();
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
    }

    private static String firstNonBlank(String... values) {
        if (values == null) return "";
        for (String value : values) {
            if (value != null && !value.isBlank()) return value.trim();
        }
        return "";
    }
}
