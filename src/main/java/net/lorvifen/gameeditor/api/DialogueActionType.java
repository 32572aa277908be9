/*
 * Names a dialogue action kind with a label, description, sort order and route flag; the canonical
 * constructor normalizes the id and fills in defaults.
 */
package net.lorvifen.gameeditor.api;

import java.util.Locale;

public record DialogueActionType(String id, String label, String description, int sortOrder,
        boolean routeAction) {

    /** Non-route action with the default sort order 1000. */
    public DialogueActionType(String id, String label, String description) {
        this(id, label, description, 1000, false);
    }

    /**
     * Non-route action with the given sort order.
     */
    public DialogueActionType(String id, String label, String description, int sortOrder) {
        this(id, label, description, sortOrder, false);
    }

    public DialogueActionType {
        id = normalize(id);
        // A null or blank label falls back to the normalized id; for example, id "Give Item" is
        // labelled "give_item".
        label = label == null || label.isBlank() ? id : label.trim();
        description = description == null ? "" : description.trim();
    }

    private static String normalize(String value) {
        String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        clean = clean.replaceAll("[^a-z0-9_.:-]", "_");
        if (clean.isBlank()) {
            throw new IllegalArgumentException("dialogue action id is blank");
        }
        return clean;
    }
}
