/*
 * Reads and changes FTB Quests progress for a player, reaching the mod only through reflection and
 * only once it is loaded and its server quest file exists. snapshot flattens every quest and its
 * tasks into one JSON array sorted by chapter and quest title, with task entries keyed
 * "questId|taskId". apply and validTarget take that same id form, resolve the quest through the
 * quest file and the task inside it, and apply takes a complete or reset action and then flushes
 * the team data. Reads go through invokeOptional, which treats a missing method as absent but
 * turns a failing call into IllegalStateException. Optional side steps go through tryInvoke, which
 * swallows failures. Ids are written as unsigned hex by id and read back by parseId.
 */
package net.lorvifen.gameeditor.admin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

import net.lorvifen.gameeditor.LorvifenPlatform;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public final class FtbQuestAdminService {
	private FtbQuestAdminService() {}

	/**
	 * Both checks must pass, and a LinkageError or RuntimeException from either counts as
	 * unavailable. snapshot, apply and validTarget each call this before any other reflective
	 * access.
	 */
	public static boolean available() {
		try {
			return LorvifenPlatform.isModLoaded("ftbquests") && questFile() != null;
		} catch (LinkageError | RuntimeException ignored) {
			return false;
		}
	}

	/**
	 * With a player, done and started come from that player's team data. With a null player they
	 * are copied from the matching entries of previous, matched by id, and default to false.
	 */
	public static JsonArray snapshot(ServerPlayer player, JsonArray previous) {
		if (!available()) return new JsonArray();
		// The previous snapshot is indexed only when there is no player, because live team data
		// replaces it otherwise.
		Map<String, JsonObject> old = player == null ? byId(previous) : Map.of();
		JsonArray result = new JsonArray();
		// teamData throws instead of returning null, so data is null only when there is no player,
		// and a team lookup failure propagates out of snapshot.
		Object data = player == null ? null : teamData(player);
		for (QuestRow row : questRows(quests())) {
			Object quest = row.quest;
			String id = row.id;
			if (id.isBlank()) continue;
			String chapterId = row.chapterId;
			String chapterTitle = row.chapterTitle;
			String title = row.title;
			JsonObject oldQuest = old.get(id);
			JsonObject q = new JsonObject();
			q.addProperty("id", id);
			q.addProperty("title", title);
			q.addProperty("questTitle", title);
			q.addProperty("chapterId", chapterId);
			q.addProperty("chapterTitle", chapterTitle);
			boolean done = data == null ? bool(oldQuest, "done", false) : completed(data, quest);
			q.addProperty("done", done);
			q.addProperty("started", data == null ? bool(oldQuest, "started", false) : started(data, quest));
			q.addProperty("kind", "quest");
			q.addProperty("subtitle", done ? "completed" : "not completed");
			DrmAdminReadBudget.add(result, q);
			for (Object task : tasks(quest)) {
				String taskId = id(task);
				if (taskId.isBlank()) continue;
				// Task targets join the quest id and task id with "|". For example, quest "1a2b"
				// and task "3c" give "1a2b|3c", which apply and validTarget split back apart.
				String targetId = id + "|" + taskId;
				JsonObject oldTask = old.get(targetId);
				JsonObject t = new JsonObject();
				t.addProperty("id", targetId);
				t.addProperty("questId", id);
				t.addProperty("taskId", taskId);
				t.addProperty("title", title(task, taskId));
				t.addProperty("questTitle", title);
				t.addProperty("chapterId", chapterId);
				t.addProperty("chapterTitle", chapterTitle);
				boolean taskDone = data == null ? bool(oldTask, "done", false) : completed(data, task);
				t.addProperty("done", taskDone);
				t.addProperty("started", data == null ? bool(oldTask, "started", false) : started(data, task));
				t.addProperty("kind", "task");
				t.addProperty("subtitle", taskDone ? "completed" : "not completed");
				DrmAdminReadBudget.add(result, t);
			}
		}
		return result;
	}

	/**
	 * Returns a failure code instead of throwing for an offline player, a missing mod, an unknown
	 * quest or task, a bad action, or a reflective error during the change.
	 */
	public static Result apply(ServerPlayer player, String action, String rawQuestId) {
		if (player == null) return Result.fail("player_offline");
		if (!available()) return Result.fail("ftb_unavailable");
		// Splits only at the first "|". "1a2b|3c|x" gives quest "1a2b" and task "3c|x", which
		// fails parseId and ends as unknown_task.
		String[] parts = clean(rawQuestId).split("\\|", 2);
		Object quest = quest(parts[0]);
		// This lookup runs before the try block, so an IllegalStateException from teamData is not
		// turned into a Result.
		Object data = teamData(player);
		if (quest == null || data == null) return Result.fail("unknown_quest");
		// The action is checked after the quest lookup, so an unknown quest is reported before an
		// invalid action.
		boolean reset = "reset".equals(clean(action));
		if (!reset && !"complete".equals(clean(action))) return Result.fail("invalid_action");
		try {
			if (parts.length == 2) {
				Object task = task(quest, parts[1]);
				if (task == null) return Result.fail("unknown_task");
				if (reset) resetTask(data, task);
				else completeTask(data, quest, task);
			} else {
				forceQuest(player, data, quest, reset);
			}
			// Team data is flushed only after the change completed without throwing.
			flush(data);
			return Result.ok(reset ? "reset" : "completed");
		} catch (ReflectiveOperationException | RuntimeException e) {
			// A reset that cannot clear completion throws NoSuchMethodException in resetTask,
			// which ends here as reset_unsupported.
			return Result.fail(reset ? "reset_unsupported" : "ftb_error");
		}
	}

	/**
	 * Uses the same parsing as apply: a bare quest id only needs the quest to exist, and
	 * "quest|task" also needs the task to belong to that quest.
	 */
	public static boolean validTarget(String rawQuestId) {
		if (!available()) return false;
		String[] parts = clean(rawQuestId).split("\\|", 2);
		Object quest = quest(parts[0]);
		return quest != null && (parts.length == 1 || task(quest, parts[1]) != null);
	}

	/**
	 * Tries each file-level getter in turn and stops at the first one that yields at least one
	 * quest. Only if all of them yield none does it walk chapters instead.
	 */
	private static List<Object> quests() {
		Object file = questFile();
		if (file == null) return List.of();
		// Keyed by id, so a quest reached twice keeps its first position but holds the last object
		// seen.
		LinkedHashMap<String, Object> out = new LinkedHashMap<>();
		for (String method : new String[] {"getAllQuests", "getQuests", "getAllObjects"}) {
			collectQuests(invokeOptional(file, method), out);
			if (!out.isEmpty()) break;
		}
		if (out.isEmpty()) {
			// Every chapter from one getter is gathered before the emptiness check, so the second
			// getter runs only when the first yielded no quests at all.
			for (String method : new String[] {"getAllChapters", "getChapters"}) {
				for (Object chapter : values(invokeOptional(file, method))) {
					Object quests = invokeOptional(chapter, "getQuests");
					if (quests == null) quests = invokeOptional(chapter, "getQuestsAsList");
					collectQuests(quests, out);
				}
				if (!out.isEmpty()) break;
			}
		}
		return new ArrayList<>(out.values());
	}

	/**
	 * Resolves each quest's id, title and chapter once, then sorts case-insensitively by chapter
	 * title, then quest title, and finally by id as a plain string tiebreak.
	 */
	static List<QuestRow> questRows(List<Object> quests) {
		DrmAdminReadBudget.collectionSize(quests.size());
		// Chapter id and title are cached per chapter object by identity, so shared chapters are
		// read once. A quest with no chapter maps the null key to two empty strings.
		IdentityHashMap<Object, String[]> chapters = new IdentityHashMap<>();
		List<QuestRow> out = new ArrayList<>(quests.size());
		for (Object quest : quests) {
			DrmAdminReadBudget.check();
			String id = id(quest);
			Object chapter = chapter(quest);
			String[] ref = chapters.computeIfAbsent(chapter, chapterObject -> {
				String chapterId = id(chapterObject);
				return new String[] {chapterId, title(chapterObject, chapterId)};
			});
			out.add(new QuestRow(quest, id, title(quest, id), ref[0], ref[1]));
		}
		out.sort(Comparator.comparing(QuestRow::chapterTitle, String.CASE_INSENSITIVE_ORDER)
			.thenComparing(QuestRow::title, String.CASE_INSENSITIVE_ORDER)
			.thenComparing(QuestRow::id));
		return out;
	}

	/**
	 * Holds the quest object next to its resolved text so sorting and snapshot need no further
	 * reflective calls.
	 */
	record QuestRow(Object quest, String id, String title, String chapterId, String chapterTitle) {}

	/**
	 * Falls back to getQuestChapter only when getChapter is absent or returns null.
	 */
	private static Object chapter(Object quest) {
		Object chapter = invokeOptional(quest, "getChapter");
		return chapter == null ? invokeOptional(quest, "getQuestChapter") : chapter;
	}

	/**
	 * Falls back to the chapter id when the chapter has no usable raw title.
	 */
	private static String chapterTitle(Object quest) {
		Object chapter = chapter(quest);
		return title(chapter, id(chapter));
	}

	private static void collectQuests(Object source, Map<String, Object> out) {
		for (Object value : values(source)) {
			// Matches the exact runtime class name, so subclasses and other quest objects such as
			// chapters or tasks are skipped. Entries with a blank id are dropped.
			if (value != null && value.getClass().getName().equals("dev.ftb.mods.ftbquests.quest.Quest")) {
				String id = id(value);
				if (!id.isBlank()) out.put(id, value);
			}
		}
	}

	/**
	 * Turns the shapes a getter may return into a list. Optionals are unwrapped recursively, maps
	 * give their values, and any other single object becomes a one-element list.
	 */
	private static List<Object> values(Object source) {
		if (source == null) return List.of();
		if (source instanceof Optional<?> optional) return optional.map(FtbQuestAdminService::values).orElse(List.of());
		if (source instanceof Map<?, ?> map) {
			DrmAdminReadBudget.collectionSize(map.size());
			return new ArrayList<>(map.values());
		}
		if (source instanceof Collection<?> values) {
			DrmAdminReadBudget.collectionSize(values.size());
			return new ArrayList<>(values);
		}
		if (source instanceof Iterable<?> values) {
			List<Object> out = new ArrayList<>();
			values.forEach(value -> {
				// An Iterable has no size up front, so the running count is passed to the budget
				// before each element is added.
				DrmAdminReadBudget.collectionSize(out.size() + 1);
				out.add(value);
			});
			return out;
		}
		if (source instanceof Stream<?> stream) {
			try (stream) {
				// The limit keeps toList finite on an unbounded stream, and try-with-resources
				// closes the stream.
				List<Object> out = stream.limit(20001L).<Object>map(value -> value).toList();
				DrmAdminReadBudget.collectionSize(out.size());
				return out;
			}
		}
		if (source.getClass().isArray()) {
			DrmAdminReadBudget.collectionSize(Array.getLength(source));
			List<Object> out = new ArrayList<>();
			for (int i = 0; i < Array.getLength(source); i++) out.add(Array.get(source, i));
			return out;
		}
		return List.of(source);
	}

	/**
	 * Returns null for an unparseable id or a missing quest file, and otherwise whatever
	 * getQuest(long) returns.
	 */
	private static Object quest(String rawId) {
		long id = parseId(rawId);
		Object file = questFile();
		return file == null || id == Long.MIN_VALUE ? null : invokeOptional(file, "getQuest", new Class<?>[] {long.class}, id);
	}

	private static Object task(Object quest, String rawId) {
		long id = parseId(rawId);
		if (id == Long.MIN_VALUE) return null;
		// The quest's own task list is searched first, comparing parsed ids so that differently
		// formatted hex strings still match.
		for (Object task : tasks(quest)) if (parseId(id(task)) == id) return task;
		Object file = questFile();
		Object direct = invokeOptional(file, "getTask", new Class<?>[] {long.class}, id);
		// A task found through the file is accepted only if its getQuest is this same quest
		// object, so a task id from another quest is rejected.
		return direct != null && invokeOptional(direct, "getQuest") == quest ? direct : null;
	}

	private static List<Object> tasks(Object quest) {
		return values(invokeOptional(quest, "getTasksAsList"));
	}

	/**
	 * Completes the task by setting its progress to getMaxProgress. Marking it completed and
	 * rechecking the quest's auto-completion are then attempted, and failures in those steps are
	 * ignored.
	 */
	private static void completeTask(Object data, Object quest, Object task) throws ReflectiveOperationException {
		Class<?> taskClass = DrmAdminReflection.type("dev.ftb.mods.ftbquests.quest.task.Task");
		Class<?> questClass = DrmAdminReflection.type("dev.ftb.mods.ftbquests.quest.Quest");
		long max = ((Number) task.getClass().getMethod("getMaxProgress").invoke(task)).longValue();
		data.getClass().getMethod("setProgress", taskClass, long.class).invoke(data, task, max);
		tryInvoke(data, "markTaskCompleted", new Class<?>[] {taskClass}, task);
		tryInvoke(data, "checkAutoCompletion", new Class<?>[] {questClass}, quest);
	}

	/**
	 * Sets progress to zero, then clears completion with markTaskIncomplete, or with resetProgress
	 * only if that call did not succeed.
	 */
	private static void resetTask(Object data, Object task) throws ReflectiveOperationException {
		Class<?> taskClass = DrmAdminReflection.type("dev.ftb.mods.ftbquests.quest.task.Task");
		boolean markerAvailable = hasMethod(data, "markTaskIncomplete", taskClass)
			|| hasMethod(data, "resetProgress", taskClass);
		// Fails before progress is touched when the task is completed and neither marker method
		// exists, so an unsupported reset leaves the task unchanged.
		if (completed(data, task) && !markerAvailable) {
			throw new NoSuchMethodException("FTB task reset API is unavailable");
		}
		data.getClass().getMethod("setProgress", taskClass, long.class).invoke(data, task, 0L);
		boolean clearedCompletionState = tryInvoke(data, "markTaskIncomplete", new Class<?>[] {taskClass}, task)
			|| tryInvoke(data, "resetProgress", new Class<?>[] {taskClass}, task);
		// If no marker call succeeded and the task still reads as completed, progress is already
		// zero but the reset is reported as unsupported.
		if (!clearedCompletionState && completed(data, task)) {
			throw new NoSuchMethodException("FTB task reset API is unavailable");
		}
	}

	/**
	 * Whole quests go through the quest's own forceProgress with a ProgressChange. Auto-completion
	 * is rechecked only when completing.
	 */
	private static void forceQuest(ServerPlayer player, Object data, Object quest, boolean reset) throws ReflectiveOperationException {
		Class<?> dataType = DrmAdminReflection.type("dev.ftb.mods.ftbquests.quest.TeamData");
		Class<?> changeType = DrmAdminReflection.type("dev.ftb.mods.ftbquests.util.ProgressChange");
		Object change = progressChange(player, quest, reset);
		quest.getClass().getMethod("forceProgress", dataType, changeType).invoke(quest, data, change);
		if (!reset) tryInvoke(data, "checkAutoCompletion", new Class<?>[] {DrmAdminReflection.type("dev.ftb.mods.ftbquests.quest.Quest")}, quest);
	}

	/**
	 * Builds a ProgressChange from the quest file, the target and the player's UUID. The results
	 * of setReset and withNotifications are kept, so whatever object those calls return is what
	 * forceProgress receives.
	 */
	private static Object progressChange(ServerPlayer player, Object target, boolean reset) throws ReflectiveOperationException {
		Class<?> changeType = DrmAdminReflection.type("dev.ftb.mods.ftbquests.util.ProgressChange");
		Constructor<?> constructor = changeType.getConstructor(
			DrmAdminReflection.type("dev.ftb.mods.ftbquests.quest.BaseQuestFile"),
			DrmAdminReflection.type("dev.ftb.mods.ftbquests.quest.QuestObjectBase"), UUID.class);
		Object change = constructor.newInstance(questFile(), target, player.getUUID());
		change = changeType.getMethod("setReset", boolean.class).invoke(change, reset);
		return changeType.getMethod("withNotifications").invoke(change);
	}

	/**
	 * Calls the static TeamData.get(Player). A null result throws inside the try and is rewrapped
	 * by the catch, so every failure surfaces as "FTB team API unavailable" with the cause
	 * attached.
	 */
	private static Object teamData(ServerPlayer player) {
		try {
			Class<?> dataType = DrmAdminReflection.type("dev.ftb.mods.ftbquests.quest.TeamData");
			Object data = DrmAdminReflection.require(dataType, "get", Player.class).invoke(null, player);
			if (data == null) throw new IllegalStateException("FTB team is not available for this player");
			return data;
		} catch (ReflectiveOperationException | RuntimeException e) {
			throw new IllegalStateException("FTB team API unavailable", e);
		}
	}

	private static boolean completed(Object data, Object object) {
		return boolCall(data, "isCompleted", object);
	}

	private static boolean started(Object data, Object object) {
		return boolCall(data, "isStarted", object);
	}

	/**
	 * A null data or object gives false without any call. A method that is missing, fails or
	 * returns a non-Boolean all become IllegalStateException naming the method, and this
	 * propagates to snapshot.
	 */
	private static boolean boolCall(Object data, String name, Object value) {
		if (data == null || value == null) return false;
		try {
			Class<?> objectType = DrmAdminReflection.type("dev.ftb.mods.ftbquests.quest.QuestObject");
			Object result = DrmAdminReflection.require(data.getClass(), name, objectType).invoke(data, value);
			if (result instanceof Boolean bool) return bool;
			throw new IllegalStateException("FTB progress API returned no state");
		} catch (ReflectiveOperationException | RuntimeException e) {
			throw new IllegalStateException("FTB progress API unavailable: " + name, e);
		}
	}

	/**
	 * Both calls are optional, and each runs and fails independently of the other.
	 */
	private static void flush(Object data) {
		tryInvoke(data, "markDirty", new Class<?>[0]);
		tryInvoke(data, "saveIfChanged", new Class<?>[0]);
	}

	/**
	 * Any failure, including a missing class, gives null, which makes available report false.
	 */
	private static Object questFile() {
		try {
			Class<?> type = DrmAdminReflection.type("dev.ftb.mods.ftbquests.quest.ServerQuestFile");
			Field field = type.getField("INSTANCE");
			return field.get(null);
		} catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
			return null;
		}
	}

	/**
	 * A numeric getId becomes unsigned hex with no leading zeros, so 439041101 gives "1a2b3c4d"
	 * and -1 gives sixteen "f"s, and parseId reads both back. Without a number, the trimmed
	 * getCodeString is used, or an empty string.
	 */
	private static String id(Object object) {
		if (object == null) return "";
		Object id = invokeOptional(object, "getId");
		if (id instanceof Number n) return Long.toHexString(n.longValue());
		Object code = invokeOptional(object, "getCodeString");
		return code == null ? "" : clean(code.toString());
	}

	/**
	 * The raw title is used only when it is a non-blank String. Otherwise the fallback is
	 * returned, or an empty string when both the object and the fallback are null.
	 */
	private static String title(Object object, String fallback) {
		if (object == null) return fallback == null ? "" : fallback;
		Object title = invokeOptional(object, "getRawTitle");
		return title instanceof String text && !text.isBlank() ? text : fallback;
	}

	/**
	 * Returns Long.MIN_VALUE for blank or unparseable input, and callers treat that value as "no
	 * such id". A value of 1 to 16 hex digits is read as unsigned hex, so "0x1A2B3C4D" gives
	 * 439041101 and "ffffffffffffffff" gives -1. A digits-only value is therefore read as hex,
	 * not decimal.
	 */
	private static long parseId(String raw) {
		String value = clean(raw);
		try {
			// Only a lowercase "0x" prefix is stripped, so "0X1f" fails both parses and gives
			// Long.MIN_VALUE.
			if (value.startsWith("0x")) value = value.substring(2);
			// Input that is not 1 to 16 hex digits is tried as signed decimal, so "-5" gives -5
			// and a 17-digit number is read as decimal.
			return value.matches("[0-9A-Fa-f]{1,16}") ? Long.parseUnsignedLong(value, 16) : Long.parseLong(value);
		} catch (NumberFormatException ignored) {
			return Long.MIN_VALUE;
		}
	}

	/**
	 * Non-object elements and entries without a usable id are skipped. A repeated id keeps the
	 * last entry.
	 */
	private static Map<String, JsonObject> byId(JsonArray previous) {
		Map<String, JsonObject> out = new LinkedHashMap<>();
		if (previous == null) return out;
		for (JsonElement element : previous) {
			if (!element.isJsonObject()) continue;
			JsonObject item = element.getAsJsonObject();
			String id = string(item, "id", "");
			if (!id.isBlank()) out.put(id, item);
		}
		return out;
	}

	/**
	 * A missing key, a null object or a value Gson cannot read as a boolean gives the fallback.
	 */
	private static boolean bool(JsonObject object, String key, boolean fallback) {
		JsonElement value = object == null ? null : object.get(key);
		try {
			return value == null ? fallback : value.getAsBoolean();
		} catch (RuntimeException ignored) {
			return fallback;
		}
	}

	private static String string(JsonObject object, String key, String fallback) {
		JsonElement value = object == null ? null : object.get(key);
		try {
			return value == null ? fallback : value.getAsString();
		} catch (RuntimeException ignored) {
			return fallback;
		}
	}

	/**
	 * Shorthand for a no-argument call.
	 */
	private static Object invokeOptional(Object target, String name) {
		return invokeOptional(target, name, new Class<?>[0]);
	}

	/**
	 * A missing target or method gives null, but a method that exists and fails throws
	 * IllegalStateException, so reads fail loudly instead of looking empty.
	 */
	private static Object invokeOptional(Object target, String name, Class<?>[] parameters, Object... args) {
		if (target == null) return null;
		Method method = DrmAdminReflection.find(target.getClass(), name, parameters);
		if (method == null) return null;
		try {
			return method.invoke(target, args);
		} catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
			throw new IllegalStateException("FTB read failed: " + name, e);
		}
	}

	/**
	 * Returns true only when the method exists and returns normally. A missing method and any
	 * exception it throws both give false.
	 */
	private static boolean tryInvoke(Object target, String name, Class<?>[] parameters, Object... args) {
		if (target == null) return false;
		try {
			Method method = DrmAdminReflection.find(target.getClass(), name, parameters);
			if (method == null) return false;
			method.invoke(target, args);
			return true;
		} catch (ReflectiveOperationException | RuntimeException ignored) {
			return false;
		}
	}

	/**
	 * Checks only whether the method exists and never calls it.
	 */
	private static boolean hasMethod(Object target, String name, Class<?>... parameters) {
		return target != null && DrmAdminReflection.find(target.getClass(), name, parameters) != null;
	}

	private static String clean(String raw) {
		return raw == null ? "" : raw.trim();
	}

	/**
	 * code is the short status string returned by apply, such as "completed", "reset" or
	 * "unknown_task".
	 */
	public record Result(boolean success, String code) {
		static Result ok(String code) {
			return new Result(true, code);
		}

		static Result fail(String code) {
			return new Result(false, code);
		}
	}
}
