/*
 * Validates and normalizes picker settings in the constructor, so any picker that exists has a
 * usable action id, property name and server JSON kind.
 */
package net.lorvifen.gameeditor.api;

import java.util.Locale;

/**
 * Describes a JSON picker for one property of a dialogue action, with choices of a server JSON kind.
 */
public record DialogueActionJsonPicker(
        String actionId,
        String property,
        String label,
        String serverJsonKind,
        String defaultValue) {

    public DialogueActionJsonPicker {
        // The action id and server JSON kind are lower-cased, with other characters mapped to
        // underscores; for example " Open Shop " becomes "open_shop", and blank input throws.
        actionId = normalizeIdentifier(actionId, "dialogue action id");
        property = property == null ? "" : property.trim();
        // The property must look like an identifier: "targetFile" passes, while "target-file" or
        // an empty name throws.
        if (!property.matches("[A-Za-z_][A-Za-z0-9_]*")) {
            throw new IllegalArgumentException("dialogue action JSON property is invalid: " + property);
        }
        label = label == null || label.isBlank() ? property : label.trim();
        serverJsonKind = normalizeIdentifier(serverJsonKind, "server JSON kind");
        defaultValue = defaultValue == null ? "" : defaultValue.trim();
    }

    private static String normalizeIdentifier(String value, String name) {
        String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        clean = clean.replaceAll("[^a-z0-9_.:-]", "_");
        if (clean.isBlank()) {
            throw new IllegalArgumentException(name + " is blank");
        }
        return clean;
    }
}
