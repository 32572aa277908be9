/*
 * Collects errors and warnings, each tagged with a path, while a quest pack is checked. The pack
 * counts as valid as long as no error was recorded, however many warnings there are. summary and
 * toJson are both derived from the same list, and QuestRegistry uses valid and summary to reject
 * packs.
 */
package net.lorvifen.gameeditor.quest;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/** Collects validation errors and warnings for a quest pack. */
public final class QuestValidationReport {
    private final List<Issue> issues = new ArrayList<>();

    public void error(String path, String message) {
        issues.add(new Issue(Severity.ERROR, clean(path), clean(message)));
    }

    public void warning(String path, String message) {
        issues.add(new Issue(Severity.WARNING, clean(path), clean(message)));
    }

    public boolean valid() {
        return issues.stream().noneMatch(issue -> issue.severity == Severity.ERROR);
    }

    public List<Issue> issues() {
        // Returns a copy, so callers see the issues recorded so far and cannot add to the report
        // through it.
        return List.copyOf(issues);
    }

    public String summary() {
        long errors = issues.stream().filter(issue -> issue.severity == Severity.ERROR).count();
        // Every issue that is not an error is a warning, so three issues with one error give "1
        // error(s), 2 warning(s)".
        long warnings = issues.size() - errors;
        return errors + " error(s), " + warnings + " warning(s)";
    }

    public JsonObject toJson() {
        JsonObject root = new JsonObject();
        root.addProperty("valid", valid());
        root.addProperty("summary", summary());
        JsonArray array = new JsonArray();
        for (Issue issue : issues) {
            JsonObject json = new JsonObject();
            json.addProperty("severity", issue.severity.name().toLowerCase());
            json.addProperty("path", issue.path);
            json.addProperty("message", issue.message);
            array.add(json);
        }
        root.add("issues", array);
        return root;
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }

    public enum Severity {ERROR, WARNING}

    public record Issue(Severity severity, String path, String message) {}
}
