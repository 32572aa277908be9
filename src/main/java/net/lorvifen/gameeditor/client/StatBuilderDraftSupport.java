/*
 * Headless helpers used by the stat builder. They generate unique ids, copy a draft for saving
 * under a new id, check form field text, delete checked rows while keeping a selection, and test
 * whether JSON text looks like a stat set. Problems are reported through return values, not
 * exceptions.
 */
package net.lorvifen.gameeditor.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.lorvifen.gameeditor.stat.StatSetDefinition;

/** Headless helpers for stat set drafts in the stat builder. */
final class StatBuilderDraftSupport {
    private StatBuilderDraftSupport() {}

    /**
     * For example, "Fire Resist!" becomes "fire_resist_" followed by the 32 hex digits of a random
     * UUID. Runs of characters other than ASCII letters and digits become one underscore, and edge
     * underscores are trimmed. An empty result becomes "stat_set", and the slug is cut to 40
     * characters.
     */
    static String newId(String label) {
        String slug = (label == null ? "" : label).toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9]+", "_")
                .replaceAll("^_+|_+$", "");
        if (slug.isBlank()) slug = "stat_set";
        if (slug.length() > 40) slug = slug.substring(0, 40);
        return slug + "_" + UUID.randomUUID().toString().replace("-", "");
    }

    static JsonObject copyForSave(JsonObject source, String path) {
        // The deep copy leaves the source untouched; the new id comes from the path with a
        // trailing ".json" removed, matched case-insensitively.
        JsonObject copy = source.deepCopy();
        copy.addProperty("id", newId(path.replaceFirst("(?i)\\.json$", "")));
        return copy;
    }

    /**
     * Returns the first failing field as Error(key, kind), or null when every present field
     * passes; absent keys are not errors. Integer fields are parsed first, so the re-parsing in
     * the range check cannot throw. A null value fails inside the try and reports "integer".
     */
    static Error validate(Map<String, String> fields) {
        for (String key : new String[]{"min", "max", "default"}) {
            if (fields.containsKey(key)) {
                try { Integer.parseInt(fields.get(key).trim()); } catch (RuntimeException failure) {
                    return new Error(key, "integer");
                }
            }
        }
        // Range checks need both min and max; default is range-checked only then.
        if (fields.containsKey("min") && fields.containsKey("max")) {
            int min = Integer.parseInt(fields.get("min").trim());
            int max = Integer.parseInt(fields.get("max").trim());
            if (max < min) return new Error("max", "range");
            if (fields.containsKey("default")) {
                int initial = Integer.parseInt(fields.get("default").trim());
                if (initial < min || initial > max) return new Error("default", "range");
            }
        }
        for (String key : new String[]{"costBase", "costStep"}) {
            if (fields.containsKey(key)) {
                try {
                    long value = Long.parseLong(fields.get(key).trim());
                    // costBase must be at least 1 and costStep at least 0; both failures use the
                    // kind "nonnegative".
                    if (value < (key.equals("costBase") ? 1 : 0)) return new Error(key, "nonnegative");
                } catch (RuntimeException failure) { return new Error(key, "integer"); }
            }
        }
        for (String key : new String[]{"costMultiplier", "effectBase", "effectPerPoint"}) {
            if (fields.containsKey(key)) {
                try {
                    double value = Double.parseDouble(fields.get(key).trim());
                    // Rejects NaN and the infinities, which parseDouble otherwise accepts from
                    // text.
                    if (!Double.isFinite(value)) return new Error(key, "number");
                    if (key.equals("costMultiplier") && value < 0.0) return new Error(key, "nonnegative");
                } catch (RuntimeException failure) { return new Error(key, "number"); }
            }
        }
        return null;
    }

    /** Removes all checked references and selects the nearest surviving row. */
    static int deleteChecked(JsonArray rows, Set<JsonElement> checked, int selected) {
        // Walks from the end so removals don't shift the rows still to visit; each match is also
        // taken out of checked. The previously selected row is then found again by identity. If it
        // was deleted, the old index is clamped: selected 5 with 3 rows left gives 2, and an empty
        // array gives 0.
        JsonElement active = selected >= 0 && selected < rows.size() ? rows.get(selected) : null;
        for (int i = rows.size() - 1; i >= 0; i--) {
            if (checked.remove(rows.get(i))) rows.remove(i);
        }
        for (int i = 0; i < rows.size(); i++) if (rows.get(i) == active) return i;
        return Math.max(0, Math.min(selected, rows.size() - 1));
    }

    static boolean validDocument(String json) {
        try {
            JsonElement value = JsonParser.parseString(json);
            if (!value.isJsonObject()) return false;
            JsonObject root = value.getAsJsonObject();
            // Requires the exact format string, a "stats" array and an id accepted by
            // StatSetDefinition.isValidId; any parse error yields false.
            return "lorvifen_rpg_maker.stat_set".equals(StatSetDefinition.string(root, "format", ""))
                    && root.has("stats") && root.get("stats").isJsonArray()
                    && StatSetDefinition.isValidId(StatSetDefinition.string(root, "id", ""));
        } catch (RuntimeException failure) { return false; }
    }

    record Error(String key, String kind) {}
}
