/*
 * Pairs the snapshot parsed from a quest pack import with the issues found while parsing, and
 * writes both as JSON under "snapshot" and a "report" array of issue objects.
 */
package net.lorvifen.gameeditor.quest;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Result of a quest pack import parse, together with the issues found.
 */
public record QuestImportPreview(
    QuestPackSnapshot snapshot,
    List<QuestImportPreview.Issue> issues
) {
  /**
   * A snapshot is required. The issues are copied into an unmodifiable list, with null treated as
   * empty, so later changes to the caller's list do not show here.
   */
  public QuestImportPreview {
    if (snapshot == null) throw new IllegalArgumentException("import snapshot is null");
    issues = Collections.unmodifiableList(new ArrayList<>(issues == null ? List.of() : issues));
  }

  public JsonObject toJson() {
    JsonObject root = new JsonObject();
    root.add("snapshot", snapshot.toJsonObject());
    JsonArray array = new JsonArray();
    for (Issue issue : issues) {
      JsonObject object = new JsonObject();
      object.addProperty("status", issue.status());
      object.addProperty("sourceId", issue.sourceId());
      object.addProperty("path", issue.path());
      object.addProperty("message", issue.message());
      array.add(object);
    }
    root.add("report", array);
    return root;
  }

  public record Issue(String status, String sourceId, String path, String message) {
    /**
     * Every field is trimmed and null becomes "". The status is also uppercased, so " warn "
     * becomes "WARN".
     */
    public Issue {
      status = clean(status).toUpperCase(java.util.Locale.ROOT);
      sourceId = clean(sourceId);
      path = clean(path);
      message = clean(message);
    }

    private static String clean(String value) {
      return value == null ? "" : value.trim();
    }
  }
}
