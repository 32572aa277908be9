/*
 * Holds quest entries read from a JSON payload and supports lookup by id and free-text search in
 * the editor. parse reads the "quests" array, skips elements that are not objects, uses "" for
 * missing strings and flattens each quest's objectives into one search string. withDrafts overlays
 * draft entries by id, and findQuest resolves either a pack-qualified id or a bare id. Both record
 * types trim their text fields and make immutable copies of their lists.
 */
package net.lorvifen.gameeditor.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.lorvifen.gameeditor.quest.QuestJson;

/**
 * The editor-side quest catalog.
 */
record DrmQuestCatalog(List<Entry> entries) {
    DrmQuestCatalog {
        // A null list becomes an empty catalog.
        entries = List.copyOf(entries == null ? List.of() : entries);
    }

    DrmQuestCatalog withDrafts(final List<Entry> drafts) {
        // The LinkedHashMap keeps first-seen order, so with entries [a, b] and drafts [b', c] the
        // result is [a, b', c]. A replaced id keeps its original position, and duplicate ids
        // collapse to the last value.
        Map<String, Entry> values = new LinkedHashMap<>();
        this.entries.forEach(entry -> values.put(entry.id(), entry));
        drafts.forEach(entry -> values.put(entry.id(), entry));
        return new DrmQuestCatalog(new ArrayList<>(values.values()));
    }

    static DrmQuestCatalog parse(final String payload) {
        // A null or blank payload yields an empty catalog. Malformed JSON makes JsonParser throw,
        // and a non-object root throws below.
        JsonElement parsed = JsonParser.parseString(payload == null || payload.isBlank() ? "{}" : payload);
        if (!parsed.isJsonObject()) {
            throw new IllegalArgumentException("DRM quest catalog root must be an object.");
        }

        List<Entry> entries = new ArrayList<>();
        for (JsonElement element : QuestJson.array(parsed.getAsJsonObject(), "quests")) {
            if (!element.isJsonObject()) continue;
            JsonObject source = element.getAsJsonObject();
            List<String> objectiveSearch = new ArrayList<>();
            List<Objective> objectives = new ArrayList<>();
            for (JsonElement objectiveElement : QuestJson.array(source, "objectives")) {
                if (!objectiveElement.isJsonObject()) continue;
                JsonObject objective = objectiveElement.getAsJsonObject();
                String objectiveId = QuestJson.string(objective, "id", "");
                String objectiveTitle = QuestJson.string(objective, "title", "");
                // Each objective adds "id title" to the quest's search text.
                objectiveSearch.add(objectiveId + " " + objectiveTitle);
                objectives.add(new Objective(objectiveId, objectiveTitle));
            }
            entries.add(new Entry(
                QuestJson.string(source, "id", ""),
                QuestJson.string(source, "title", ""),
                QuestJson.string(source, "chapter", ""),
                QuestJson.string(source, "description", ""),
                objectives,
                String.join(" ", objectiveSearch)
            ));
        }
        return new DrmQuestCatalog(entries);
    }

    Optional<Entry> findQuest(final String questId) {
        String id = clean(questId).toLowerCase(java.util.Locale.ROOT);
        int separator = id.indexOf(':');
        // An id with a colon is split at the first colon into pack and rest, rebuilt through
        // QuestJson.fullQuestId and matched exactly; the first equal entry wins.
        if (separator >= 0) {
            String fullId = QuestJson.fullQuestId(id.substring(0, separator), id.substring(separator + 1));
            return this.entries.stream().filter(entry -> entry.id().equals(fullId)).findFirst();
        }

        // A bare id matches an entry with that exact id or any pack's ":id" suffix. If two packs
        // share it, e.g. "a:intro" and "b:intro" for "intro", the result is empty instead of a guess.
        Entry match = null;
        for (Entry entry : this.entries) {
            if (!entry.id().equals(id) && !entry.id().endsWith(":" + id)) continue;
            if (match != null) return Optional.empty();
            match = entry;
        }
        // Empty when nothing matched.
        return Optional.ofNullable(match);
    }

    private static String clean(final String value) {
        return value == null ? "" : value.trim();
    }

    record Entry(
        String id,
        String title,
        String chapter,
        String description,
        List<Objective> objectives,
        String objectiveSearch
    ) {
        Entry {
            id = clean(id);
            title = clean(title);
            chapter = clean(chapter);
            description = clean(description);
            objectives = List.copyOf(objectives == null ? List.of() : objectives);
            objectiveSearch = clean(objectiveSearch);
        }

        boolean matches(final String query) {
            // Matching ignores case because both the query and the search text are lowercased. An
            // empty or blank query matches every entry.
            String needle = clean(query).toLowerCase(java.util.Locale.ROOT);
            return needle.isEmpty() || searchText().contains(needle);
        }

        String searchText() {
            // Fields are joined with spaces, so a query can match text that spans two adjacent
            // fields.
            return (this.id + " " + this.title + " " + this.chapter + " " +
                this.description + " " + this.objectiveSearch).toLowerCase(java.util.Locale.ROOT);
        }

        String packId() {
            int separator = this.id.indexOf(':');
            // "a:intro" gives "a"; an id with no colon, or one that starts with a colon, gives "".
            return separator <= 0 ? "" : this.id.substring(0, separator);
        }
    }

    record Objective(String id, String title) {
        /**
         * Null values become "", like every other text field cleaned in this catalog.
         */
        Objective {
            id = clean(id);
            title = clean(title);
        }
    }
}
