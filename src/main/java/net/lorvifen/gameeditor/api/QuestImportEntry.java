/*
 * One selectable item from an import source; the constructor trims all four text fields and turns
 * null into an empty string.
 */
package net.lorvifen.gameeditor.api;

public record QuestImportEntry(String id, String category, String title, String description) {
    public QuestImportEntry {
        id = clean(id);
        category = clean(category);
        title = clean(title);
        description = clean(description);
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }
}
