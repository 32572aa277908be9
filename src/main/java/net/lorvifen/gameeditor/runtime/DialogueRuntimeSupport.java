/*
 * Evaluates and runs dialogue JSON on the server for one player talking to one NPC.
 * conditionsPassInternal combines a list of conditions with AND or OR, and conditionPassInternal
 * sends each one to a built-in check or to an addon evaluator from DialogueConditionRegistry.
 * filteredForOpen builds a per-player copy of a dialogue document: it resolves the GUI layout and
 * keeps only the choices the player may see. Actions enter through executeSideEffect, which calls
 * the API bootstrap before dispatching to the built-in handlers or to addon executors. The class
 * keeps no fields, so all state lives in the player, the NPC, the inventory and the loaded files.
 */
package net.lorvifen.gameeditor.runtime;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.lorvifen.gameeditor.LorvifenEditorPaths;
import net.lorvifen.gameeditor.LorvifenGameEditorFabric;
import net.lorvifen.gameeditor.LorvifenRegistryUtil;
import net.lorvifen.gameeditor.LorvifenSafePaths;
import net.lorvifen.gameeditor.ServerJsonStorage;
import net.lorvifen.gameeditor.api.DialogueActionOutcome;
import net.lorvifen.gameeditor.api.DialogueActionRegistry;
import net.lorvifen.gameeditor.api.DialogueConditionRegistry;
import net.lorvifen.gameeditor.api.DialogueFlowActionExecutor;
import net.lorvifen.gameeditor.api.LorvifenRpgMakerApi;
import net.lorvifen.gameeditor.api.compat.QuestCompatService;
import net.lorvifen.gameeditor.compat.DrmInventory;
import net.lorvifen.gameeditor.compat.DrmMinecraft;
import net.lorvifen.gameeditor.dialogue.DialogueConditionPanel;
import net.lorvifen.gameeditor.dialogue.DialogueDocument;
import net.lorvifen.gameeditor.dialogue.DialogueNodeGui;
import net.lorvifen.gameeditor.dialogue.DialogueTagOperation;
import net.lorvifen.gameeditor.faction.DnpcRelationBridge;
import net.lorvifen.gameeditor.npcmodel.NpcModelApi;
import net.lorvifen.gameeditor.quest.QuestJson;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/**
 * Holds only static helpers and cannot be instantiated; the non-private methods are
 * package-private, so only the runtime package can reach them.
 */
final class DialogueRuntimeSupport {
	private DialogueRuntimeSupport() {
	}

	/**
	 * A null node fails instead of passing. The node's "conditions" array and its "conditionMode"
	 * (default "and") are handed to DialogueRuleRuntime.
	 */
	static boolean nodeConditionsPass(ServerPlayer player, LivingEntity npc, JsonObject node) {
		if (node == null) {
			return false;
		}
		return DialogueRuleRuntime.conditionsPass(player, npc, DialogueDocument.array(node, "conditions"), DialogueDocument.string(node, "conditionMode", "and"));
	}

	/**
	 * Routes read their combine mode from "mode", not "conditionMode" as nodes and choices do, and
	 * a null route fails.
	 */
	static boolean routeConditionsPass(ServerPlayer player, LivingEntity npc, JsonObject route) {
		if (route == null) {
			return false;
		}
		return DialogueRuleRuntime.conditionsPass(player, npc, DialogueDocument.array(route, "conditions"), DialogueDocument.string(route, "mode", "and"));
	}

	/**
	 * Returns deep copies of the choices whose conditions pass, so the result can be changed
	 * without touching the document. Non-object entries are skipped, and a null node gives an
	 * empty array.
	 */
	static JsonArray visibleChoices(ServerPlayer player, LivingEntity npc, JsonObject node) {
		JsonArray visible = new JsonArray();
		if (node == null) {
			return visible;
		}
		JsonArray choices = DialogueDocument.array(node, "choice");
		for (JsonElement element : choices) {
			if (!element.isJsonObject()) {
				continue;
			}
			JsonObject choice = element.getAsJsonObject();
			if (choiceConditionsPass(player, npc, choice)) {
				visible.add(choice.deepCopy());
			}
		}
		return visible;
	}

	/**
	 * Works on a copy, so the shared document is never edited per player, and a null current is
	 * stored as "". A GUI file named by the current node replaces dialogueDefaultGui; otherwise
	 * the document-level default is inlined if it points to a file. The copy's choice list is then
	 * replaced by the visible choices, which are evaluated against the source node.
	 */
	static DialogueDocument filteredForOpen(DialogueDocument document, String current, ServerPlayer player, LivingEntity npc) {
		DialogueDocument copy = document.copy();
		copy.root().addProperty("current", current == null ? "" : current);
		JsonObject nodeGui = loadNodeGui(document.nodes().get(current));
		if (nodeGui == null) {
			inlineRuntimeGui(copy);
		} else {
			copy.root().add("dialogueDefaultGui", nodeGui);
		}
		JsonElement copyNode = copy.nodes().get(current);
		JsonElement sourceNode = document.nodes().get(current);
		// Both the copy and the source must hold an object for the current id; otherwise the copy
		// keeps its choices unfiltered.
		if (copyNode != null && copyNode.isJsonObject() && sourceNode != null && sourceNode.isJsonObject()) {
			copyNode.getAsJsonObject().add("choice", visibleChoices(player, npc, sourceNode.getAsJsonObject()));
		}
		return copy;
	}

	/**
	 * Takes the node's GUI path, loads it from the "gui" server storage and parses it as a layout.
	 * A blank path or any IO or runtime failure gives null, which makes filteredForOpen fall back
	 * to the document default.
	 */
	private static JsonObject loadNodeGui(JsonElement node) {
		String path = DialogueNodeGui.path(node);
		if (path.isBlank()) {
			return null;
		}
		try {
			return DialogueNodeGui.parseLayout(ServerJsonStorage.load("gui", path));
		} catch (IOException | RuntimeException ignored) {
			return null;
		}
	}

	/**
	 * A default GUI that already has an "elements" array counts as inline and is left alone.
	 * Otherwise the file it points to is loaded, and only a loaded object with an "elements" array
	 * replaces it. The four pointer keys are carried over so the inline copy still records its
	 * source.
	 */
	private static void inlineRuntimeGui(DialogueDocument document) {
		if (document == null) {
			return;
		}
		JsonObject gui = DialogueDocument.object(document.root(), "dialogueDefaultGui");
		if (gui.has("elements") && gui.get("elements").isJsonArray()) {
			return;
		}
		JsonObject loaded = loadServerGuiJson(gui);
		if (loaded == null || !loaded.has("elements") || !loaded.get("elements").isJsonArray()) {
			return;
		}
		JsonObject inline = loaded.deepCopy();
		copyGuiPointer(gui, inline, "guiSource");
		copyGuiPointer(gui, inline, "guiJsonPath");
		copyGuiPointer(gui, inline, "guiJsonFileName");
		copyGuiPointer(gui, inline, "guiJsonSubPath");
		document.root().add("dialogueDefaultGui", inline);
	}

	/**
	 * Copies a key only when the source has it and the target does not, so values already in the
	 * loaded file win. The deep copy keeps the two trees independent.
	 */
	private static void copyGuiPointer(JsonObject source, JsonObject target, String key) {
		if (source == null || target == null || !source.has(key) || target.has(key)) {
			return;
		}
		target.add(key, source.get(key).deepCopy());
	}

	/**
	 * Takes the path from guiJsonPath, else from the sub path joined with the file name, else from
	 * the file name alone. Candidates are tried in order; the first regular file that parses to an
	 * object with an "elements" array wins. Unreadable or malformed files are skipped silently,
	 * and null means nothing matched.
	 */
	private static JsonObject loadServerGuiJson(JsonObject gui) {
		if (gui == null) {
			return null;
		}
		// Example: with no guiJsonPath, guiJsonSubPath "menus" and guiJsonFileName "shop" give
		// "menus/shop", which serverGuiCandidates turns into "menus/shop.json".
		String raw = firstNonBlank(DialogueDocument.string(gui, "guiJsonPath", ""), joinGuiPath(DialogueDocument.string(gui, "guiJsonSubPath", ""), DialogueDocument.string(gui, "guiJsonFileName", "")), DialogueDocument.string(gui, "guiJsonFileName", ""));
		if (raw.isBlank()) {
			return null;
		}
		for (Path candidate : serverGuiCandidates(raw)) {
			if (candidate == null || !Files.isRegularFile(candidate)) {
				continue;
			}
			try {
				JsonElement element = JsonParser.parseString(readGuiJson(candidate));
				if (element == null || !element.isJsonObject()) {
					continue;
				}
				JsonObject object = element.getAsJsonObject();
				if (object.has("elements") && object.get("elements").isJsonArray()) {
					return object;
				}
			} catch (IOException | RuntimeException ignored) {
			}
		}
		return null;
	}

	/**
	 * Files under editorRoot/gui are read through ServerJsonStorage, using their path relative to
	 * that folder, so they come from the same storage as node GUIs. Any other file is read
	 * directly as UTF-8.
	 */
	private static String readGuiJson(Path candidate) throws IOException {
		Path editorRoot = LorvifenEditorPaths.editorRoot();
		Path guiRoot = editorRoot.resolve("gui").normalize();
		Path normalized = candidate.toAbsolutePath().normalize();
		if (normalized.startsWith(guiRoot)) {
			// Example: editorRoot/gui/menus/shop.json becomes the key "menus/shop.json";
			// backslashes become slashes so the key has the same form on every OS.
			String path = guiRoot.relativize(normalized).toString().replace('\\', '/');
			return ServerJsonStorage.load("gui", path);
		}
		return Files.readString(normalized, StandardCharsets.UTF_8);
	}

	/**
	 * Builds the lookup order after appending ".json" where missing. First comes the non-null
	 * result of LorvifenSafePaths.absolute, then the value against the editor root and against its
	 * gui folder, then the prefix-stripped value against both roots. Example: "gui/shop" gives
	 * (editorRoot, "gui/shop.json"), (guiRoot, "gui/shop.json"), (editorRoot, "shop.json") and
	 * (guiRoot, "shop.json").
	 */
	private static List<Path> serverGuiCandidates(String raw) {
		List<Path> candidates = new ArrayList<>();
		String clean = ensureJson(raw == null ? "" : raw.trim().replace('\\', '/'));
		if (clean.isBlank()) {
			return candidates;
		}
		Path direct = LorvifenSafePaths.absolute(clean);
		if (direct != null) {
			candidates.add(direct);
		}
		Path editorRoot = LorvifenEditorPaths.editorRoot();
		Path guiRoot = editorRoot.resolve("gui").normalize();
		String stripped = stripGuiPrefix(clean);
		LorvifenSafePaths.addResolved(candidates, editorRoot, clean);
		LorvifenSafePaths.addResolved(candidates, guiRoot, clean);
		if (!stripped.equals(clean)) {
			LorvifenSafePaths.addResolved(candidates, editorRoot, stripped);
			LorvifenSafePaths.addResolved(candidates, guiRoot, stripped);
		}
		return candidates;
	}

	/**
	 * Calls LorvifenRpgMakerApi.bootstrap before every dispatch; executeSideEffectInternal is the
	 * same without that call.
	 */
	static DialogueActionOutcome executeSideEffect(ServerPlayer player, LivingEntity npc, JsonObject action) {
		LorvifenRpgMakerApi.bootstrap();
		return executeSideEffectInternal(player, npc, action);
	}

	/**
	 * A null player or action does nothing and lets the dialogue continue. Built-in types match by
	 * exact, case-sensitive string. Other types go first to a registered flow executor, whose
	 * outcome is returned (null becomes CONTINUE, and an exception is logged and becomes
	 * KEEP_DIALOGUE). Failing that, a plain executor runs, its exceptions are logged, and the
	 * result is CONTINUE. A type with no executor at all does nothing.
	 */
	static DialogueActionOutcome executeSideEffectInternal(ServerPlayer player, LivingEntity npc, JsonObject action) {
		if (player == null || action == null) {
			return DialogueActionOutcome.CONTINUE;
		}
		String type = DialogueDocument.string(action, "type", "");
		if ("command".equals(type)) {
			// The command text comes from "command", else from "value", and the NPC is passed
			// along to ContextCommandRuntime.
			runCommand(player, npc, firstNonBlank(DialogueDocument.string(action, "command", ""), DialogueDocument.string(action, "value", "")));
		} else if ("gecko_animation".equals(type) || "geckolib_animation".equals(type)) {
			playGeckoAnimation(npc, action);
		} else if ("item".equals(type)) {
			applyItem(player, action);
		} else if ("faction_score".equals(type)) {
			applyFactionScore(player, action);
		} else if ("advancement".equals(type)) {
			applyAdvancement(player, action);
		} else if ("gecko_animation".equals(type)) {
			playGeckoAnimation(npc, action);
		} else if ("tag".equals(type)) {
			applyTag(player, action);
		} else if ("ftb_task".equals(type)) {
			// The task index defaults to 0 when "task" is missing.
			QuestCompatService.completeTask(player, questId(action), DialogueDocument.intValue(action, "task", 0));
		} else if ("ftb_complete".equals(type)) {
			QuestCompatService.completeQuest(player, questId(action));
		} else {
			Optional<DialogueFlowActionExecutor> flowExecutor = DialogueActionRegistry.flowExecutor(type);
			if (flowExecutor.isPresent()) {
				try {
					DialogueActionOutcome outcome = flowExecutor.get().execute(player, npc, action);
					return outcome == null ? DialogueActionOutcome.CONTINUE : outcome;
				} catch (RuntimeException exception) {
					LorvifenGameEditorFabric.LOGGER.warn("Dialogue addon flow action failed type={} player={}: {}", type, player.getGameProfile().name(), exception.getMessage());
					return DialogueActionOutcome.KEEP_DIALOGUE;
				}
			}
			DialogueActionRegistry.executor(type).ifPresent(executor -> {
				try {
					executor.execute(player, npc, action);
				} catch (RuntimeException exception) {
					LorvifenGameEditorFabric.LOGGER.warn("Dialogue addon action failed type={} player={}: {}", type, player.getGameProfile().name(), exception.getMessage());
				}
			});
		}
		return DialogueActionOutcome.CONTINUE;
	}

	/**
	 * Without an NPC there is nothing to animate. The clip comes from "animation", "clip" or
	 * "value", and playback defaults to "once". Speed is clamped to 0–32, falling back to 1.0 when
	 * unparsable, and duration is clamped to 1–600 ticks with 600 as the default. Example: speed
	 * "50" becomes 32 and durationTicks 0 becomes 1.
	 */
	private static void playGeckoAnimation(LivingEntity npc, JsonObject action) {
		if (npc == null) {
			return;
		}
		String clip = firstNonBlank(
				DialogueDocument.string(action, "animation", ""),
				DialogueDocument.string(action, "clip", ""),
				DialogueDocument.string(action, "value", ""));
		String playback = firstNonBlank(DialogueDocument.string(action, "playback", ""), "once");
		double speed = Math.max(0.0, Math.min(32.0, parseDouble(DialogueDocument.string(action, "speed", "1.0"), 1.0)));
		int durationTicks = Math.max(1, Math.min(600, DialogueDocument.intValue(action, "durationTicks", 600)));
		NpcModelApi.playAnimation(npc, "geckolib", clip, playback, speed, durationTicks);
	}

	private static boolean choiceConditionsPass(ServerPlayer player, LivingEntity npc, JsonObject choice) {
		return DialogueRuleRuntime.conditionsPass(player, npc, DialogueDocument.array(choice, "conditions"), DialogueDocument.string(choice, "conditionMode", "and"));
	}

	/**
	 * With no player the check fails; a null or empty list passes. Mode "or" (any case) returns
	 * true on the first passing entry, and any other mode is AND, returning false on the first
	 * failing entry. Non-object entries are ignored. Example: OR over [false, false] is false,
	 * while OR over only non-objects is true because valid stays 0.
	 */
	static boolean conditionsPassInternal(ServerPlayer player, LivingEntity npc, JsonArray conditions, String mode) {
		if (player == null) {
			return false;
		}
		if (conditions == null || conditions.size() == 0) {
			return true;
		}
		boolean useOr = "or".equalsIgnoreCase(mode);
		int valid = 0;
		for (JsonElement element : conditions) {
			if (!element.isJsonObject()) {
				continue;
			}
			valid++;
			boolean result = conditionPassInternal(player, npc, element.getAsJsonObject());
			if (useOr && result) {
				return true;
			}
			if (!useOr && !result) {
				return false;
			}
		}
		return valid == 0 || !useOr;
	}

	/**
	 * The type defaults to "tag" and is normalized by DialogueConditionPanel, then lowercased, so
	 * case variants reach the same branch. A faction_score condition evaluates to false here, and
	 * unlisted types go to the addon registry.
	 */
	static boolean conditionPassInternal(ServerPlayer player, LivingEntity npc, JsonObject condition) {
		String type = DialogueConditionPanel.normalizeType(DialogueDocument.string(condition, "type", "tag")).toLowerCase(Locale.ROOT);
		return switch (type) {
			case "tag" -> tagCondition(player, condition);
			case "item" -> itemCondition(player, condition);
			case "faction_score" -> false;
			case "scoreboard" -> scoreboardCondition(player, condition);
			case "advancement" -> advancementCondition(player, condition);
			case "cnpc_stored_data" -> CustomNpcStoredDataCondition.test(player, npc, condition);
			case "ftb" -> ftbCondition(player, condition, false);
			case "ftb_task" -> ftbCondition(player, condition, true);
			default -> customConditionPass(player, npc, type, condition);
		};
	}

	/**
	 * A missing evaluator, or one that throws, counts as a failed condition; a throw is logged
	 * with the type and the player name.
	 */
	private static boolean customConditionPass(ServerPlayer player, LivingEntity npc, String type, JsonObject condition) {
		return DialogueConditionRegistry.evaluator(type)
				.map(evaluator -> {
					try {
						return evaluator.test(player, npc, condition);
					} catch (RuntimeException exception) {
						LorvifenGameEditorFabric.LOGGER.warn("Dialogue addon condition failed type={} player={}: {}", type, player.getGameProfile().name(), exception.getMessage());
						return false;
					}
				})
				.orElse(false);
	}

	/**
	 * A blank key counts as absent, so "not" on a blank key passes. Any op other than "not" means
	 * "has".
	 */
	private static boolean tagCondition(ServerPlayer player, JsonObject condition) {
		String key = key(condition);
		boolean present = !key.isBlank() && player.entityTags().contains(key);
		String op = DialogueDocument.string(condition, "op", "has");
		return "not".equals(op) ? !present : present;
	}

	/**
	 * Counts the item across the main inventory, armor and offhand, and an unknown id counts as 0.
	 * "not" means none held, and comparison ops compare against "value" (default 1). Any other op,
	 * including "has", means at least one. Example: holding 5 with ">=" and value 3 gives true.
	 */
	private static boolean itemCondition(ServerPlayer player, JsonObject condition) {
		String itemId = key(condition);
		int count = countItem(player, itemId);
		String op = DialogueDocument.string(condition, "op", "has");
		return switch (op) {
			case "not" -> count <= 0;
			case ">=" -> count >= DialogueDocument.intValue(condition, "value", 1);
			case "<=" -> count <= DialogueDocument.intValue(condition, "value", 1);
			case "==" -> count == DialogueDocument.intValue(condition, "value", 1);
			case "!=" -> count != DialogueDocument.intValue(condition, "value", 1);
			case ">" -> count > DialogueDocument.intValue(condition, "value", 1);
			case "<" -> count < DialogueDocument.intValue(condition, "value", 1);
			default -> count > 0;
		};
	}

	/**
	 * The id comes from "advancement", else from key(). An unknown or unparsable id counts as not
	 * done, so "not" then passes.
	 */
	private static boolean advancementCondition(ServerPlayer player, JsonObject condition) {
		String advancement = firstNonBlank(DialogueDocument.string(condition, "advancement", ""), key(condition));
		boolean done = advancementDone(player, advancement);
		String op = DialogueDocument.string(condition, "op", "has");
		return "not".equals(op) ? !done : done;
	}

	/**
	 * A blank objective name or an unknown objective fails for every op, and a player with no
	 * score reads as 0. The expected value is "value", then "amount", then 0, and the op defaults
	 * to ">=". Example: score 7, value 10 and op "<" gives true.
	 */
	private static boolean scoreboardCondition(ServerPlayer player, JsonObject condition) {
		String objectiveId = firstNonBlank(DialogueDocument.string(condition, "objective", ""), key(condition));
		if (objectiveId.isBlank()) {
			return false;
		}
		net.minecraft.world.scores.Objective objective = player.level().getScoreboard().getObjective(objectiveId);
		if (objective == null) {
			return false;
		}
		net.minecraft.world.scores.ReadOnlyScoreInfo score = player.level().getScoreboard().getPlayerScoreInfo(player, objective);
		int actual = score == null ? 0 : score.value();
		int expected = DialogueDocument.intValue(condition, "value", DialogueDocument.intValue(condition, "amount", 0));
		// Both ints go to compare as decimal strings; for "==" and "!=" this text comparison
		// agrees with numeric equality.
		return compare(Integer.toString(actual), Integer.toString(expected), DialogueDocument.string(condition, "op", ">="));
	}

	/**
	 * The id is trimmed before tryParse. A malformed id, a missing server, an unknown advancement
	 * or any runtime exception all mean not done.
	 */
	private static boolean advancementDone(ServerPlayer player, String advancementId) {
		if (player == null || advancementId == null || advancementId.isBlank()) {
			return false;
		}
		try {
			net.minecraft.resources.Identifier id = net.minecraft.resources.Identifier.tryParse(advancementId.trim());
			if (id == null) {
				return false;
			}
			if (player.level().getServer() == null) {
				return false;
			}
			net.minecraft.advancements.AdvancementHolder advancement = player.level().getServer().getAdvancements().get(id);
			return advancement != null && player.getAdvancements().getOrStartProgress(advancement).isDone();
		} catch (RuntimeException ignored) {
			return false;
		}
	}

	/**
	 * The op defaults to "completed" and is passed to QuestCompatService, which decides what the
	 * state means. When "value" is present, the result is whether the state equals that boolean,
	 * so value false inverts the check.
	 */
	private static boolean ftbCondition(ServerPlayer player, JsonObject condition, boolean taskCondition) {
		String op = DialogueDocument.string(condition, "op", "completed");
		boolean state = taskCondition
				? QuestCompatService.taskState(player, questId(condition), DialogueDocument.intValue(condition, "task", 0), op)
				: QuestCompatService.questState(player, questId(condition), op);
		if (condition.has("value")) {
			return state == DialogueDocument.bool(condition, "value", true);
		}
		return state;
	}

	/**
	 * A blank key does nothing. DialogueTagOperation.removes decides from the op (default "add")
	 * and whether the tag is already present; every other outcome adds the tag.
	 */
	private static void applyTag(ServerPlayer player, JsonObject action) {
		String key = key(action);
		if (key.isBlank()) {
			return;
		}
		String op = DialogueDocument.string(action, "op", "add");
		if (DialogueTagOperation.removes(op, player.entityTags().contains(key))) {
			player.removeTag(key);
		} else {
			player.addTag(key);
		}
	}

	/**
	 * The id comes from "itemId", else "key". The count comes from "count", then "amount", then 1,
	 * with a floor of 0. An unknown item does nothing. "set" moves to the target: holding 10 with
	 * count 4 takes 6, and holding 2 with count 5 gives 3. "take" and "remove" take the count, and
	 * any other op gives it.
	 */
	private static void applyItem(ServerPlayer player, JsonObject action) {
		String itemId = firstNonBlank(DialogueDocument.string(action, "itemId", ""), DialogueDocument.string(action, "key", ""));
		int count = Math.max(0, DialogueDocument.intValue(action, "count", DialogueDocument.intValue(action, "amount", 1)));
		net.minecraft.world.item.Item item = itemFromId(itemId);
		if (item == null) {
			return;
		}
		String op = DialogueDocument.string(action, "itemOp", "give");
		if ("set".equals(op)) {
			int current = countItem(player, item);
			if (count > current) {
				giveItem(player, item, count - current);
			} else if (count < current) {
				takeItem(player, item, current - count);
			}
			return;
		}
		if ("take".equals(op) || "remove".equals(op)) {
			takeItem(player, item, count);
			return;
		}
		giveItem(player, item, count);
	}

	/**
	 * Builds "advancement grant|revoke <name> only <id>", plus the trimmed criterion if any, and
	 * runs it without the NPC. Any advancementOp other than "revoke" grants. Example: player_1
	 * with id "a:b" gives "advancement grant player_1 only a:b".
	 */
	private static void applyAdvancement(ServerPlayer player, JsonObject action) {
		String advancement = firstNonBlank(DialogueDocument.string(action, "advancement", ""), DialogueDocument.string(action, "value", ""));
		if (advancement.isBlank()) {
			return;
		}
		String op = "revoke".equals(DialogueDocument.string(action, "advancementOp", "grant")) ? "revoke" : "grant";
		String criterion = DialogueDocument.string(action, "criterion", "");
		String command = "advancement " + op + " " + commandTargetName(player) + " only " + advancement;
		if (!criterion.isBlank()) {
			command += " " + criterion.trim();
		}
		runCommand(player, null, command);
	}

	/**
	 * Only runs when scoreSource is "dnpc"; the default source and every other value do nothing.
	 * The relation group, the op (default "add") and a long amount (default 0) go to
	 * DnpcRelationBridge with the player's UUID.
	 */
	private static void applyFactionScore(ServerPlayer player, JsonObject action) {
		if (player == null || !"dnpc".equals(DialogueDocument.string(action, "scoreSource", "customnpcs"))) {
			return;
		}
		DnpcRelationBridge.apply(player.level().getServer(), player.getUUID(), DialogueDocument.string(action, "relationGroup", ""), DialogueDocument.string(action, "factionOp", "add"), QuestJson.longValue(action, "amount", 0L));
	}

	/**
	 * Every dialogue command runs through ContextCommandRuntime under the "Dialogue" label; npc
	 * may be null.
	 */
	private static void runCommand(ServerPlayer player, LivingEntity npc, String command) {
		ContextCommandRuntime.execute(player, npc, command, "Dialogue");
	}

	private static String commandTargetName(ServerPlayer player) {
		try {
			String name = player.getName().getString();
			return sanitizeCommandTarget(name);
		} catch (RuntimeException ignored) {
			return "@s";
		}
	}

	private static String sanitizeCommandTarget(String value) {
		String clean = value == null ? "" : value.replaceAll("[^A-Za-z0-9_]", "");
		return clean.isBlank() ? "@s" : clean;
	}

	/**
	 * A blank or unknown id counts as 0.
	 */
	private static int countItem(ServerPlayer player, String itemId) {
		net.minecraft.world.item.Item item = itemFromId(itemId);
		if (item == null) {
			return 0;
		}
		return countItem(player, item);
	}

	/**
	 * Flattens the main inventory, armor and offhand through collectStacks, then sums the counts
	 * of stacks whose item is exactly this one. Stack components are not compared.
	 */
	private static int countItem(ServerPlayer player, net.minecraft.world.item.Item item) {
		if (player == null || item == null) {
			return 0;
		}
		List<ItemStack> stacks = new ArrayList<>();
		collectStacks(player.getInventory().getNonEquipmentItems(), stacks);
		collectStacks(DrmInventory.armor(player.getInventory()), stacks);
		collectStacks(DrmInventory.offhand(player.getInventory()), stacks);
		int count = 0;
		for (ItemStack stack : stacks) {
			if (stack != null && !stack.isEmpty() && stack.getItem() == item) {
				count += stackCount(stack);
			}
		}
		return count;
	}

	/**
	 * Zero or negative amounts do nothing, and the inventory is synced once after all stacks are
	 * handed out.
	 */
	private static void giveItem(ServerPlayer player, net.minecraft.world.item.Item item, int amount) {
		if (player == null || item == null || amount <= 0) {
			return;
		}
		int remaining = amount;
		while (remaining > 0) {
			// The amount is handed out in stacks of at most the item's max stack size, so 150 of a
			// 64-stack item becomes 64, 64 and 22. Whatever does not fit is dropped at the player.
			int stackSize = Math.min(item.getDefaultMaxStackSize(), remaining);
			ItemStack stack = new ItemStack(item, stackSize);
			player.getInventory().add(stack);
			if (!stack.isEmpty()) {
				DrmMinecraft.drop(player, stack, false);
			}
			remaining -= stackSize;
		}
		syncPlayerInventory(player);
	}

	/**
	 * Takes from the main inventory, then the offhand, then armor, so worn items go last. When the
	 * player holds too few, everything found is taken and the shortfall is dropped. Example:
	 * taking 10 with 6 in the main inventory and 3 in the offhand empties both and leaves 1
	 * untaken.
	 */
	private static void takeItem(ServerPlayer player, net.minecraft.world.item.Item item, int amount) {
		if (player == null || item == null || amount <= 0) {
			return;
		}
		net.minecraft.world.entity.player.Inventory inventory = player.getInventory();
		int remaining = amount;
		remaining = takeFromStacks(inventory.getNonEquipmentItems(), item, remaining);
		remaining = takeFromStacks(DrmInventory.offhand(inventory), item, remaining);
		remaining = takeFromStacks(DrmInventory.armor(inventory), item, remaining);
		syncPlayerInventory(player);
	}

	/**
	 * Shrinks matching stacks in iteration order and returns how many are still owed, stopping
	 * once that reaches 0. Stacks are shrunk in place, so this changes the inventory only when the
	 * iterable yields its live stacks.
	 */
	private static int takeFromStacks(Iterable<ItemStack> stacks, net.minecraft.world.item.Item item, int amount) {
		int remaining = amount;
		for (ItemStack stack : stacks) {
			if (remaining <= 0) {
				return 0;
			}
			if (stack == null || stack.isEmpty() || stack.getItem() != item) {
				continue;
			}
			int take = Math.min(stack.getCount(), remaining);
			stack.shrink(take);
			remaining -= take;
		}
		return remaining;
	}

	/**
	 * Marks the inventory changed and broadcasts the player menu, plus any other open container
	 * menu, so open screens show the new counts.
	 */
	private static void syncPlayerInventory(ServerPlayer player) {
		if (player == null) {
			return;
		}
		player.getInventory().setChanged();
		if (player.inventoryMenu != null) {
			player.inventoryMenu.broadcastChanges();
		}
		if (player.containerMenu != null && player.containerMenu != player.inventoryMenu) {
			player.containerMenu.broadcastChanges();
		}
	}

	/**
	 * A blank id gives null. Otherwise the id parsed by tryParse, which is null when malformed,
	 * goes to LorvifenRegistryUtil.item.
	 */
	private static net.minecraft.world.item.Item itemFromId(String itemId) {
		String clean = itemId == null ? "" : itemId.trim();
		if (clean.isBlank()) {
			return null;
		}
		return LorvifenRegistryUtil.item(net.minecraft.resources.Identifier.tryParse(clean));
	}

	/**
	 * Recursively flattens an ItemStack, an Iterable or an object array into the list, so
	 * inventory sections of any of these shapes are counted the same way. Nulls and other types
	 * add nothing.
	 */
	private static void collectStacks(Object value, List<ItemStack> stacks) {
		if (value == null) {
			return;
		}
		if (value instanceof ItemStack stack) {
			stacks.add(stack);
			return;
		}
		if (value instanceof Iterable<?>) {
			for (Object item : (Iterable<?>) value) {
				collectStacks(item, stacks);
			}
			return;
		}
		if (value.getClass().isArray()) {
			for (Object item : (Object[]) value) {
				collectStacks(item, stacks);
			}
		}
	}

	private static int stackCount(ItemStack stack) {
		return stack == null ? 0 : stack.getCount();
	}

	/**
	 * Ordering ops parse both sides as doubles, with 0 for unparsable text. "!=" means the strings
	 * differ, and every other op, including "==", means the strings are equal. Example: "7" "<="
	 * "7.0" is true, but "7" "==" "7.0" is false.
	 */
	private static boolean compare(String actual, String expected, String op) {
		if (">".equals(op) || ">=".equals(op) || "<".equals(op) || "<=".equals(op)) {
			double left = parseDouble(actual, 0.0D);
			double right = parseDouble(expected, 0.0D);
			return switch (op) {
				case ">" -> left > right;
				case ">=" -> left >= right;
				case "<" -> left < right;
				default -> left <= right;
			};
		}
		return "!=".equals(op) ? !actual.equals(expected) : actual.equals(expected);
	}

	/**
	 * Checks "key", "tag", "quest" and "value" in that order and returns the first non-blank
	 * entry, trimmed, or "" when all are blank.
	 */
	private static String key(JsonObject object) {
		return firstNonBlank(DialogueDocument.string(object, "key", ""), DialogueDocument.string(object, "tag", ""), DialogueDocument.string(object, "quest", ""), DialogueDocument.string(object, "value", ""));
	}

	/**
	 * Uses the same fallback as key() but starts with "quest", then "key", then "value".
	 */
	private static String questId(JsonObject object) {
		return firstNonBlank(DialogueDocument.string(object, "quest", ""), DialogueDocument.string(object, "key", ""), DialogueDocument.string(object, "value", ""));
	}

	/**
	 * When either side is blank the other is returned. Otherwise exactly one slash joins them:
	 * "menus/" or "menus" with "shop" both give "menus/shop".
	 */
	private static String joinGuiPath(String folder, String file) {
		String cleanFolder = folder == null ? "" : folder.trim().replace('\\', '/');
		String cleanFile = file == null ? "" : file.trim().replace('\\', '/');
		if (cleanFolder.isBlank()) {
			return cleanFile;
		}
		if (cleanFile.isBlank()) {
			return cleanFolder;
		}
		return cleanFolder.endsWith("/") ? cleanFolder + cleanFile : cleanFolder + "/" + cleanFile;
	}

	/**
	 * The suffix check ignores case, so "Shop.JSON" stays as it is and "shop" becomes "shop.json";
	 * blank input gives "".
	 */
	private static String ensureJson(String value) {
		String clean = value == null ? "" : value.trim().replace('\\', '/');
		if (clean.isBlank()) {
			return "";
		}
		return clean.toLowerCase(Locale.ROOT).endsWith(".json") ? clean : clean + ".json";
	}

	/**
	 * Removes leading "./" repeatedly. Then config/lorvifen_rpg_maker/, lorvifen_rpg_maker/ and gui/ are
	 * each removed once, in that order. "./config/lorvifen_rpg_maker/gui/a.json" becomes "a.json".
	 */
	private static String stripGuiPrefix(String value) {
		String clean = value == null ? "" : value.trim().replace('\\', '/');
		while (clean.startsWith("./")) {
			clean = clean.substring(2);
		}
		String displayPrefix = "config/lorvifen_rpg_maker/";
		if (clean.startsWith(displayPrefix)) {
			clean = clean.substring(displayPrefix.length());
		}
		String legacyPrefix = "lorvifen_rpg_maker/";
		if (clean.startsWith(legacyPrefix)) {
			clean = clean.substring(legacyPrefix.length());
		}
		if (clean.startsWith("gui/")) {
			clean = clean.substring("gui/".length());
		}
		return clean;
	}

	/**
	 * Returns the first value that is neither null nor blank, trimmed, or "" when there is none;
	 * every multi-key fallback above relies on this.
	 */
	private static String firstNonBlank(String... values) {
		for (String value : values) {
			if (value != null && !value.isBlank()) {
				return value.trim();
			}
		}
		return "";
	}

	/**
	 * Accepts "1" exactly, and "true", "yes" or "on" in any case; everything else, including null,
	 * is false.
	 */
	private static boolean truthy(String value) {
		return "1".equals(value) || "true".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value) || "on".equalsIgnoreCase(value);
	}

	/**
	 * Null and unparsable text both give the fallback.
	 */
	private static double parseDouble(String value, double fallback) {
		try {
			return Double.parseDouble(value);
		} catch (NumberFormatException | NullPointerException ignored) {
			return fallback;
		}
	}

	/**
	 * Values within 0.0001 of their truncated long print as that integer. Example: 3.00001 gives
	 * "3" and 3.5 gives "3.5".
	 */
	private static String formatNumber(double value) {
		long whole = (long) value;
		return Math.abs(value - whole) < 0.0001D ? String.valueOf(whole) : String.valueOf(value);
	}

	/**
	 * Walks from the given type up through its superclasses and returns the first declared field
	 * with the name, so private inherited fields are found. It throws NoSuchFieldException when no
	 * class has the field.
	 */
	private static java.lang.reflect.Field findField(Class<?> type, String name) throws NoSuchFieldException {
		Class<?> cursor = type;
		while (cursor != null) {
			try {
				return cursor.getDeclaredField(name);
			} catch (NoSuchFieldException ignored) {
				cursor = cursor.getSuperclass();
			}
		}
		throw new NoSuchFieldException(name);
	}

	/**
	 * A null target or null names gives null without calling anything. Otherwise it finds a method
	 * with one of the names and the right argument count, makes it accessible and invokes it. Null
	 * args count as zero arguments and are sent as an empty array.
	 */
	private static Object invokeAny(Object target, String[] names, Object... args) throws ReflectiveOperationException {
		if (target == null || names == null) {
			return null;
		}
		java.lang.reflect.Method method = findAnyMethod(target.getClass(), names, args == null ? 0 : args.length);
		method.setAccessible(true);
		return method.invoke(target, args == null ? new Object[0] : args);
	}

	/**
	 * For each class, public methods, including inherited ones, are checked before declared ones,
	 * then the walk moves to the superclass. Only the name and parameter count are matched, so
	 * with overloads of the same count the first one reflection lists wins. The exception names
	 * the starting type.
	 */
	private static java.lang.reflect.Method findAnyMethod(Class<?> type, String[] names, int argCount) throws NoSuchMethodException {
		Class<?> cursor = type;
		while (cursor != null) {
			for (java.lang.reflect.Method method : cursor.getMethods()) {
				if (method.getParameterCount() == argCount && nameMatches(method.getName(), names)) {
					return method;
				}
			}
			for (java.lang.reflect.Method method : cursor.getDeclaredMethods()) {
				if (method.getParameterCount() == argCount && nameMatches(method.getName(), names)) {
					return method;
				}
			}
			cursor = cursor.getSuperclass();
		}
		throw new NoSuchMethodException(type.getName());
	}

	/**
	 * Exact, case-sensitive match against any non-null candidate.
	 */
	private static boolean nameMatches(String name, String[] names) {
		for (String candidate : names) {
			if (candidate != null && candidate.equals(name)) {
				return true;
			}
		}
		return false;
	}
}
