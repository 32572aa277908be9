/*
 * Builds a tool descriptor whose id and editor id are normalized keys and are never blank. The
 * label falls back to the id.
 */
package net.lorvifen.gameeditor.api.client;

import java.util.Locale;

/** Client-only descriptor for a third-party editor reachable from an NPC editor. */
public record NpcToolDescriptor(String id, String buttonLabel, String editorId, int sortOrder) {
    public NpcToolDescriptor {
        id = normalizeRequired(id, "NPC tool id");
        // This relies on id being normalized on the line above, so a blank label shows the cleaned
        // id.
        buttonLabel = buttonLabel == null || buttonLabel.isBlank() ? id : buttonLabel.trim();
        editorId = normalizeRequired(editorId, "NPC tool editor id");
    }

    private static String normalizeRequired(String value, String name) {
        // Example: " My Tool! " is trimmed, lowercased and becomes "my_tool_". Input made only of
        // symbols, such as "!!", becomes "__" and is accepted.
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9_.:-]", "_");
        if (normalized.isBlank()) {
            throw new IllegalArgumentException(name + " is blank");
        }
        return normalized;
    }
}
