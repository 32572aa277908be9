/*
 * Immutable description of one editable inspector property: key, label, kind, default text, an
 * integer range, select options and sort order. The compact constructor validates and cleans every
 * input, and the static factories fix the kind and range for each field type.
 */
package net.lorvifen.gameeditor.api;

import java.util.List;

public record GuiInspectorField(
        String key,
        String label,
        GuiInspectorFieldKind kind,
        String defaultValue,
        int minValue,
        int maxValue,
        List<String> options,
        int sortOrder
) {
    public GuiInspectorField {
        // Keys keep their case but must be non-blank and use only letters, digits, underscore,
        // dot, colon or dash, or construction throws.
        key = normalizeKey(key);
        label = label == null || label.isBlank() ? key : label.trim();
        kind = kind == null ? GuiInspectorFieldKind.TEXT : kind;
        defaultValue = defaultValue == null ? "" : defaultValue;
        // A reversed range is swapped, so min 10 and max 0 become 0 to 10.
        if (maxValue < minValue) {
            int swap = minValue;
            minValue = maxValue;
            maxValue = swap;
        }
        // Options are trimmed, nulls and blanks dropped and duplicates removed in first-seen
        // order, so " a", "a", "" gives ["a"].
        options = options == null ? List.of() : options.stream()
                .filter(value -> value != null && !value.isBlank())
                .map(String::trim)
                .distinct()
                .toList();
    }

    public static GuiInspectorField text(String key, String label, String defaultValue, int sortOrder) {
        // Non-numeric kinds take the full int range.
        return new GuiInspectorField(key, label, GuiInspectorFieldKind.TEXT, defaultValue, Integer.MIN_VALUE, Integer.MAX_VALUE, List.of(), sortOrder);
    }

    public static GuiInspectorField integer(String key, String label, int defaultValue, int minValue, int maxValue, int sortOrder) {
        // The integer default is stored as text and turned back into a number by
        // GuiComponentType.defaultElement.
        return new GuiInspectorField(key, label, GuiInspectorFieldKind.INTEGER, String.valueOf(defaultValue), minValue, maxValue, List.of(), sortOrder);
    }

    public static GuiInspectorField bool(String key, String label, boolean defaultValue, int sortOrder) {
        // A boolean gets the range 0 to 1 and stores "true" or "false" as its default text.
        return new GuiInspectorField(key, label, GuiInspectorFieldKind.BOOLEAN, String.valueOf(defaultValue), 0, 1, List.of(), sortOrder);
    }

    public static GuiInspectorField color(String key, String label, String defaultValue, int sortOrder) {
        return new GuiInspectorField(key, label, GuiInspectorFieldKind.COLOR, defaultValue, Integer.MIN_VALUE, Integer.MAX_VALUE, List.of(), sortOrder);
    }

    public static GuiInspectorField asset(String key, String label, String defaultValue, int sortOrder) {
        return new GuiInspectorField(key, label, GuiInspectorFieldKind.ASSET, defaultValue, Integer.MIN_VALUE, Integer.MAX_VALUE, List.of(), sortOrder);
    }

    public static GuiInspectorField item(String key, String label, String defaultValue, int sortOrder) {
        return new GuiInspectorField(key, label, GuiInspectorFieldKind.ITEM, defaultValue, Integer.MIN_VALUE, Integer.MAX_VALUE, List.of(), sortOrder);
    }

    public static GuiInspectorField select(String key, String label, String defaultValue, List<String> options, int sortOrder) {
        // Select is the only factory that passes options; every other factory gives an empty list.
        return new GuiInspectorField(key, label, GuiInspectorFieldKind.SELECT, defaultValue, Integer.MIN_VALUE, Integer.MAX_VALUE, options, sortOrder);
    }

    private static String normalizeKey(String value) {
        String clean = value == null ? "" : value.trim();
        if (clean.isBlank() || !clean.matches("[A-Za-z0-9_.:-]+")) {
            throw new IllegalArgumentException("GUI inspector field key is invalid: " + clean);
        }
        return clean;
    }
}
