/*
 * Names a dialogue condition kind with a label, description and sort order; the sort order
 * defaults to 1000 and the label to the normalized id.
 */
package net.lorvifen.gameeditor.api;

import java.util.Locale;

public record DialogueConditionType(String id, String label, String description, int sortOrder) {

    public DialogueConditionType(String id, String label, String description) {
        this(id, label, description, 1000);
    }

    public DialogueConditionType {
        id = normalize(id);
        label = label == null || label.isBlank() ? id : label.trim();
        description = description == null ? "" : description.trim();
    }

    private static String normalize(String value) {
        String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        // Null or blank ids throw; "Faction Score" becomes "faction_score".
        clean = clean.replaceAll("[^a-z0-9_.:-]", "_");
        if (clean.isBlank()) {
            throw new IllegalArgumentException("dialogue condition id is blank");
        }
        return clean;
    }
}
