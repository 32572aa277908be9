/*
 * Shared field logic for dialogue conditions that check a quest objective: it reads and writes the
 * quest and objective ids on the condition JSON and picks a validation warning for the editor. A
 * quest catalog is kept per editor screen in a weak map. requestCatalog marks a screen and asks
 * the server once, and receiveCatalog or updateCatalog only fill screens that were already marked.
 * warning checks the ids against that screen's catalog and skips the catalog checks while none has
 * arrived.
 */
package net.lorvifen.gameeditor.client;

import com.google.gson.JsonObject;

import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.dialogue.DialogueDocument;
import net.lorvifen.gameeditor.dialogue.DialogueQuestAction;
import net.lorvifen.gameeditor.quest.QuestJson;
import net.lorvifen.gameeditor.quest.QuestNetwork;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Shared dialogue quest/objective condition fields and live catalog editor state. */
final class QuestObjectiveConditionUi {
	static final String TYPE = "quest_objective";
	static final String QUEST_LABEL = "lorvifen.dialogue.quest.id";
	static final String OBJECTIVE_LABEL = "screen.lorvifen.condition_editor.objective_id";
	private static final String QUEST_REQUIRED = "screen.lorvifen.condition_editor.objective_quest_required";
	private static final String OBJECTIVE_REQUIRED = "screen.lorvifen.condition_editor.objective_required";
	private static final String UNKNOWN_QUEST = "screen.lorvifen.condition_editor.objective_unknown_quest";
	static final String UNKNOWN_OBJECTIVE = "screen.lorvifen.condition_editor.objective_unknown";
	/**
	 * Weak keys let a closed editor screen drop its entry. A key holding null means a catalog was
	 * requested but has not arrived yet.
	 */
	private static final Map<Screen, DrmQuestCatalog> catalogs = new WeakHashMap<>();

	private QuestObjectiveConditionUi() {
	}

	static String questId(JsonObject condition) {
		return DialogueQuestAction.questId(condition);
	}

	static String objectiveId(JsonObject condition) {
		String id = DialogueDocument.string(condition, "objective", "").trim();
		// The "objective" key wins, and "objectiveId" is read only when the first is empty after
		// trimming.
		return id.isEmpty() ? DialogueDocument.string(condition, "objectiveId", "").trim() : id;
	}

	static void setQuestId(JsonObject condition, String value) {
		// Writes only when the trimmed value differs from the current id, so an unchanged field
		// leaves the JSON as it is. The value must not be null.
		if (!questId(condition).equals(value.trim())) {
			DialogueQuestAction.setQuestId(condition, value);
		}
	}

	static void setObjectiveId(JsonObject condition, String value) {
		if (!objectiveId(condition).equals(value.trim())) {
			DialogueQuestAction.setObjectiveId(condition, value);
		}
	}

	static void requestCatalog(Screen editor) {
		// Uses containsKey rather than get, so the pending null entry stops a second request for
		// the same screen. Nothing is requested without a server connection.
		if (ClientServerContext.hasServerConnection() && !catalogs.containsKey(editor)) {
			catalogs.put(editor, null);
			QuestNetwork.requestCatalog();
		}
	}

	static void receiveCatalog(Screen editor, String payload) {
		// Catalogs for screens that never requested one are ignored.
		if (catalogs.containsKey(editor)) {
			catalogs.put(editor, DrmQuestCatalog.parse(payload));
		}
	}

	static void updateCatalog(Screen editor, DrmQuestCatalog catalog) {
		if (catalogs.containsKey(editor)) {
			catalogs.put(editor, catalog);
		}
	}

	static Component warning(Screen editor, String quest, String objective) {
		String key = warningKey(catalogs.get(editor), quest, objective);
		return key.isEmpty() ? LorvifenGameEditorText.literal("") : LorvifenGameEditorText.translatable(key);
	}

	/**
	 * Checks run in order: missing quest, missing objective, then catalog lookups. An empty key
	 * means there is nothing to warn about.
	 */
	static String warningKey(DrmQuestCatalog catalog, String quest, String objective) {
		if (quest.isBlank()) {
			return QUEST_REQUIRED;
		}
		if (objective.isBlank()) {
			return OBJECTIVE_REQUIRED;
		}
		// With no catalog yet, existence is not judged, so quests are not flagged as unknown
		// before the server replies.
		if (catalog == null) {
			return "";
		}
		Optional<DrmQuestCatalog.Entry> entry = catalog.findQuest(quest);
		if (entry.isEmpty()) {
			return UNKNOWN_QUEST;
		}
		// The objective is reduced with QuestJson.localId before it is compared with the catalog's
		// objective ids.
		String id = QuestJson.localId(objective);
		return entry.get().objectives().stream().anyMatch(value -> value.id().equals(id))
				? "" : UNKNOWN_OBJECTIVE;
	}
}
