/*
 * Turns a response body into a Failure (path and message). It uses the first entry in the body's
 * "issues" array that is an object with severity "error" and a non-blank message. If there is no
 * such entry, it uses the fallback message with an empty path.
 */
package net.lorvifen.gameeditor.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.lorvifen.gameeditor.quest.QuestJson;

final class QuestEditorSaveFeedback {
	private QuestEditorSaveFeedback() {
	}

	/**
	 * Any runtime exception from parsing ends the scan, including a body that is not a JSON
	 * object. Entries that are not objects, issues of other severities, and blank messages are
	 * skipped, so later issues can still match.
	 */
	static Failure failure(String fallbackMessage, String body) {
		try {
			JsonObject object = JsonParser.parseString(body).getAsJsonObject();
			for (JsonElement element : QuestJson.array(object, "issues")) {
				if (!element.isJsonObject()) {
					continue;
				}
				JsonObject issue = element.getAsJsonObject();
				if (!"error".equals(QuestJson.string(issue, "severity", ""))) {
					continue;
				}
				String message = QuestJson.string(issue, "message", "");
				if (!message.isBlank()) {
					return new Failure(QuestJson.string(issue, "path", ""), message);
				}
			}
		} catch (RuntimeException ignored) {
			// Body is not a JSON report; use the fallback message below.
		}
		// A null fallback becomes an empty string, so the returned message is never null.
		return new Failure("", fallbackMessage == null ? "" : fallbackMessage);
	}

	record Failure(String path, String message) {
	}
}
