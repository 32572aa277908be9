/*
 * Holds a teleporter set as a Gson JSON tree and enforces its shape. The constructor always passes
 * input through normalize, which deep-copies it, overwrites schemaVersion, sanitizes ids, paths,
 * names, targets, transitions and commands, caps list sizes and deduplicates ids. fromJson falls
 * back to defaults() on a parse error, while fromRuntimeJson returns null. Accessors such as
 * categories() and array() return live nodes and attach missing ones in place, so edits through
 * them change root directly. effectiveLockedMode and effectiveTransition resolve per-destination
 * overrides against the set-wide values.
 */
package net.lorvifen.gameeditor.teleporter;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import net.lorvifen.gameeditor.dialogue.DialogueConditionGroup;
import net.lorvifen.gameeditor.text.RichTextStyleSupport;
import net.lorvifen.gameeditor.text.TextBoxAlignment;

public final class TeleporterDocument {
	/**
	 * normalize writes this value over any stored schemaVersion.
	 */
	public static final int SCHEMA_VERSION = 3;
	/**
	 * Entries past these caps are skipped during normalize. Over-long command text is cut to
	 * MAX_COMMAND_LENGTH characters.
	 */
	public static final int MAX_CATEGORIES = 256;
	public static final int MAX_DESTINATIONS = 1024;
	public static final int MAX_DESTINATION_COMMANDS = 64;
	public static final int MAX_COMMAND_LENGTH = 2048;
	public static final String DEFAULT_SET = "default_teleporter_set.json";
	public static final String DEFAULT_GUI = "default_teleporter_gui.json";

	/**
	 * HTML escaping is disabled, so characters such as <, > and = in commands and descriptions are
	 * written literally.
	 */
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

	private final JsonObject root;

	private TeleporterDocument(JsonObject root) {
		// normalize works on a deep copy, so the object passed in is left as it was.
		this.root = normalize(root);
	}

	/**
	 * Builds one "towns" category and one "spawn" destination in it. The result still goes through
	 * normalize like any other input.
	 */
	public static TeleporterDocument defaults() {
		JsonObject root = new JsonObject();
		root.addProperty("schemaVersion", SCHEMA_VERSION);
		root.addProperty("setId", "new_teleporter_set");
		root.addProperty("displayName", "New Teleporter Set");
		root.addProperty("gui", DEFAULT_GUI);
		root.add("interactionConditions", DialogueConditionGroup.defaults());
		JsonObject locked = new JsonObject();
		locked.addProperty("mode", "dimmed");
		root.add("lockedPresentation", locked);
		JsonObject transition = new JsonObject();
		transition.addProperty("fadeOutTicks", 10);
		transition.addProperty("fadeInTicks", 10);
		transition.add("departureSound", TeleporterSound.of("minecraft:block.portal.travel").toJson());
		transition.add("arrivalSound", TeleporterSound.of("minecraft:block.portal.trigger").toJson());
		root.add("transition", transition);
		JsonArray categories = new JsonArray();
		JsonObject category = new JsonObject();
		category.addProperty("id", "towns");
		category.addProperty("name", "Towns");
		category.add("iconMedia", TeleporterMedia.empty().toJson());
		categories.add(category);
		root.add("categories", categories);
		JsonArray destinations = new JsonArray();
		JsonObject destination = new JsonObject();
		destination.addProperty("id", "spawn");
		destination.addProperty("enabled", true);
		destination.addProperty("categoryId", "towns");
		destination.addProperty("name", "Spawn");
		destination.addProperty("description", "Default teleporter destination");
		destination.add("descriptionStyles", new JsonArray());
		destination.add("iconMedia", TeleporterMedia.empty().toJson());
		JsonObject target = new JsonObject();
		target.addProperty("x", 0.5);
		target.addProperty("y", 64.0);
		target.addProperty("z", 0.5);
		target.addProperty("yaw", 0.0F);
		target.addProperty("pitch", 0.0F);
		destination.add("target", target);
		destination.add("accessConditions", DialogueConditionGroup.defaults());
		destination.add("commands", new JsonArray());
		destinations.add(destination);
		root.add("destinations", destinations);
		return new TeleporterDocument(root);
	}

	public static TeleporterDocument fromJson(String json) {
		try {
			JsonElement parsed = JsonParser.parseString(json == null ? "{}" : json);
			// A parsed value that is valid but not an object, such as an array, becomes a
			// normalized empty object with setId "teleporter_set". Only a parse exception returns
			// defaults().
			return new TeleporterDocument(parsed != null && parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject());
		} catch (RuntimeException ignored) {
			return defaults();
		}
	}

	/**
	 * Unlike fromJson, null, malformed or non-object input returns null rather than a usable
	 * document.
	 */
	public static TeleporterDocument fromRuntimeJson(String json) {
		try {
			JsonElement parsed = JsonParser.parseString(json == null ? "" : json);
			if (parsed == null || !parsed.isJsonObject())
				return null;
			return new TeleporterDocument(parsed.getAsJsonObject());
		} catch (RuntimeException ignored) {
			return null;
		}
	}

	/**
	 * Returns the live tree, not a copy. Writes through it are re-normalized only by toJson or
	 * copy.
	 */
	public JsonObject root() {
		return root;
	}

	public TeleporterDocument copy() {
		return new TeleporterDocument(root.deepCopy());
	}

	public String toJson() {
		// Normalizes a copy at output time. Invalid edits are corrected in the printed JSON, but
		// the in-memory root keeps them.
		return GSON.toJson(normalize(root));
	}

	/**
	 * If the key is missing or not an array, array() attaches a new empty array to root and
	 * returns it.
	 */
	public JsonArray categories() {
		return array(root, "categories");
	}

	public JsonArray destinations() {
		return array(root, "destinations");
	}

	public JsonObject interactionConditions() {
		return object(root, "interactionConditions");
	}

	public static JsonArray commands(JsonObject destination) {
		return array(destination, "commands");
	}

	/**
	 * Only the request is trimmed, and the comparison is case-sensitive. Since normalize
	 * lowercases ids, "Spawn" finds nothing unless root was edited afterwards. Returns the first
	 * match, or null.
	 */
	public JsonObject destination(String destinationId) {
		String requested = destinationId == null ? "" : destinationId.trim();
		for (JsonElement element : destinations()) {
			if (element == null || !element.isJsonObject())
				continue;
			JsonObject destination = element.getAsJsonObject();
			if (requested.equals(string(destination, "id", "")))
				return destination;
		}
		return null;
	}

	public static JsonObject normalize(JsonObject source) {
		JsonObject input = source == null ? new JsonObject() : source.deepCopy();
		input.addProperty("schemaVersion", SCHEMA_VERSION);
		// For example " My Set! " becomes "my_set_". A blank id falls back to "teleporter_set".
		input.addProperty("setId", identifier(string(input, "setId", "teleporter_set"), "teleporter_set"));
		input.addProperty("displayName", bounded(string(input, "displayName", "Teleporter Set"), 128));
		// A blank gui path, or one containing ".." or ":", becomes DEFAULT_GUI.
		input.addProperty("gui", jsonPath(string(input, "gui", DEFAULT_GUI), DEFAULT_GUI));
		input.add("interactionConditions", DialogueConditionGroup.normalizeCopy(objectOrNull(input, "interactionConditions")));
		JsonObject locked = objectOrNull(input, "lockedPresentation");
		locked = locked == null ? new JsonObject() : locked.deepCopy();
		// Any mode outside the accepted list becomes "dimmed".
		locked.addProperty("mode", lockedMode(string(locked, "mode", "dimmed")));
		input.add("lockedPresentation", locked);
		input.add("transition", normalizeTransition(objectOrNull(input, "transition")));

		JsonArray categories = new JsonArray();
		Set<String> categoryIds = new LinkedHashSet<>();
		JsonArray sourceCategories = arrayOrEmpty(input, "categories");
		for (JsonElement element : sourceCategories) {
			// Skipped nulls and non-objects don't use up a slot or a fallback number, because both
			// count only kept categories.
			if (categories.size() >= MAX_CATEGORIES || element == null || !element.isJsonObject())
				continue;
			JsonObject category = element.getAsJsonObject().deepCopy();
			// The fallback id follows the kept position: a third kept category with no id gets
			// "category_3". A repeated id gets a suffix from uniqueId.
			String id = uniqueId(identifier(string(category, "id", "category_" + (categories.size() + 1)), "category_" + (categories.size() + 1)), categoryIds);
			categoryIds.add(id);
			category.addProperty("id", id);
			category.addProperty("name", bounded(string(category, "name", id), 128));
			// TeleporterMedia.from is given both the "iconMedia" and "icon" keys. "icon" is then
			// removed, so only "iconMedia" is written.
			category.add("iconMedia", TeleporterMedia.from(category, "iconMedia", "icon").toJson());
			category.remove("icon");
			categories.add(category);
		}
		input.add("categories", categories);

		JsonArray destinations = new JsonArray();
		Set<String> destinationIds = new LinkedHashSet<>();
		JsonArray sourceDestinations = arrayOrEmpty(input, "destinations");
		for (JsonElement element : sourceDestinations) {
			if (destinations.size() >= MAX_DESTINATIONS || element == null || !element.isJsonObject())
				continue;
			JsonObject destination = element.getAsJsonObject().deepCopy();
			String fallbackId = "destination_" + (destinations.size() + 1);
			String id = uniqueId(identifier(string(destination, "id", fallbackId), fallbackId), destinationIds);
			destinationIds.add(id);
			destination.addProperty("id", id);
			destination.addProperty("enabled", bool(destination, "enabled", true));
			// Unlike id, a blank categoryId stays blank instead of taking a fallback. The value is
			// not checked against the kept category ids.
			destination.addProperty("categoryId", identifierOrBlank(string(destination, "categoryId", "")));
			destination.addProperty("name", bounded(string(destination, "name", id), 128));
			String description = bounded(string(destination, "description", ""), 4096);
			destination.addProperty("description", description);
			// The description is truncated to 4096 characters first, and style normalization is
			// given the truncated length.
			destination.add("descriptionStyles", RichTextStyleSupport.normalize(arrayOrEmpty(destination, "descriptionStyles"), description.length()));
			TextBoxAlignment.put(destination, TextBoxAlignment.key("description"), TextBoxAlignment.from(destination, TextBoxAlignment.key("description"), TextBoxAlignment.LEFT));
			destination.add("iconMedia", TeleporterMedia.from(destination, "iconMedia", "icon").toJson());
			destination.remove("icon");
			destination.add("target", normalizeTarget(objectOrNull(destination, "target")));
			destination.add("accessConditions", DialogueConditionGroup.normalizeCopy(objectOrNull(destination, "accessConditions")));
			destination.add("commands", normalizeCommands(arrayOrEmpty(destination, "commands")));
			JsonObject destinationLocked = objectOrNull(destination, "lockedPresentation");
			// A destination lockedPresentation is kept only if it is already an object. A missing
			// mode becomes "inherit", which defers to the set-wide mode.
			if (destinationLocked != null) {
				destinationLocked = destinationLocked.deepCopy();
				destinationLocked.addProperty("mode", lockedMode(string(destinationLocked, "mode", "inherit")));
				destination.add("lockedPresentation", destinationLocked);
			}
			JsonObject destinationTransition = objectOrNull(destination, "transition");
			if (destinationTransition != null) {
				// Only the keys actually present survive. An override that ends up with no keys,
				// such as {}, is removed entirely.
				JsonObject overrides = normalizeTransitionOverrides(destinationTransition);
				if (overrides.size() == 0)
					destination.remove("transition");
				else
					destination.add("transition", overrides);
			}
			destinations.add(destination);
		}
		input.add("destinations", destinations);
		return input;
	}

	/**
	 * Rebuilds the target from scratch, dropping extra keys. Unreadable or non-finite values take
	 * their defaults, and out-of-range values are clamped. For example y 5000 becomes 2048, and an
	 * x of "abc" becomes 0.5.
	 */
	public static JsonObject normalizeTarget(JsonObject source) {
		JsonObject target = new JsonObject();
		target.addProperty("x", finite(number(source, "x", 0.5), 0.5, -30000000.0, 30000000.0));
		target.addProperty("y", finite(number(source, "y", 64.0), 64.0, -2048.0, 2048.0));
		target.addProperty("z", finite(number(source, "z", 0.5), 0.5, -30000000.0, 30000000.0));
		// Yaw is clamped to ±3600 and not wrapped. Yaw and pitch are stored as float.
		target.addProperty("yaw", (float)finite(number(source, "yaw", 0.0), 0.0, -3600.0, 3600.0));
		target.addProperty("pitch", (float)finite(number(source, "pitch", 0.0), 0.0, -90.0, 90.0));
		return target;
	}

	public static JsonObject normalizeTransition(JsonObject source) {
		// Unlike normalizeTarget, this starts from a copy, so unknown keys are kept.
		JsonObject transition = source == null ? new JsonObject() : source.deepCopy();
		// For example 500 becomes 200, -5 becomes 0, and a non-numeric value becomes 10 because
		// integer() catches the parse failure.
		transition.addProperty("fadeOutTicks", clamp(integer(transition, "fadeOutTicks", 10), 0, 200));
		transition.addProperty("fadeInTicks", clamp(integer(transition, "fadeInTicks", 10), 0, 200));
		transition.add("departureSound", TeleporterSound.from(transition, "departureSound").toJson());
		transition.add("arrivalSound", TeleporterSound.from(transition, "arrivalSound").toJson());
		return transition;
	}

	/**
	 * Presence-based: the default of 10 applies only when a fade key exists but can't be read as
	 * an int.
	 */
	public static JsonObject normalizeTransitionOverrides(JsonObject source) {
		JsonObject overrides = new JsonObject();
		if (source == null)
			return overrides;
		if (source.has("fadeOutTicks"))
			overrides.addProperty("fadeOutTicks", clamp(integer(source, "fadeOutTicks", 10), 0, 200));
		if (source.has("fadeInTicks"))
			overrides.addProperty("fadeInTicks", clamp(integer(source, "fadeInTicks", 10), 0, 200));
		JsonObject departure = objectOrNull(source, "departureSound");
		if (departure != null || source.has("departureSound"))
			overrides.add("departureSound", TeleporterSound.from(source, "departureSound").toJson());
		JsonObject arrival = objectOrNull(source, "arrivalSound");
		if (arrival != null || source.has("arrivalSound"))
			overrides.add("arrivalSound", TeleporterSound.from(source, "arrivalSound").toJson());
		return overrides;
	}

	/**
	 * Each command is rebuilt with only "timing" and "command", so extra fields are dropped. An
	 * empty command string is still kept. The cap counts only kept entries.
	 */
	public static JsonArray normalizeCommands(JsonArray source) {
		JsonArray commands = new JsonArray();
		if (source == null)
			return commands;
		for (JsonElement element : source) {
			if (commands.size() >= MAX_DESTINATION_COMMANDS || element == null || !element.isJsonObject())
				continue;
			JsonObject input = element.getAsJsonObject();
			JsonObject command = new JsonObject();
			// An unknown or unreadable timing becomes after_teleport.
			command.addProperty("timing", TeleporterCommandTiming.fromId(string(input, "timing", TeleporterCommandTiming.AFTER_TELEPORT.id())).id());
			command.addProperty("command", bounded(string(input, "command", ""), MAX_COMMAND_LENGTH));
			commands.add(command);
		}
		return commands;
	}

	/**
	 * A destination mode other than "inherit" wins. For example a destination mode of "bogus" maps
	 * to "dimmed" and returns without consulting root. An absent or "inherit" mode falls back to
	 * the root mode, then to "dimmed".
	 */
	public static String effectiveLockedMode(JsonObject root, JsonObject destination) {
		JsonObject local = objectOrNull(destination, "lockedPresentation");
		String localMode = local == null ? "inherit" : lockedMode(string(local, "mode", "inherit"));
		if (!"inherit".equals(localMode))
			return localMode;
		JsonObject global = objectOrNull(root, "lockedPresentation");
		return lockedMode(global == null ? "dimmed" : string(global, "mode", "dimmed"));
	}

	/**
	 * Local keys replace global ones whole, including entire sound objects, and the merge is
	 * normalized again. For example global fadeOutTicks 20 with local 5 gives 5, while fadeInTicks
	 * comes from global. A non-object local transition returns the global one.
	 */
	public static JsonObject effectiveTransition(JsonObject root, JsonObject destination) {
		JsonObject global = normalizeTransition(objectOrNull(root, "transition"));
		JsonObject local = objectOrNull(destination, "transition");
		if (local == null)
			return global;
		JsonObject merged = global.deepCopy();
		for (String key : local.keySet())
			merged.add(key, local.get(key).deepCopy());
		return normalizeTransition(merged);
	}

	/**
	 * Returns the live child, or creates and attaches an empty one. With a null parent, the new
	 * object is not attached to anything.
	 */
	public static JsonObject object(JsonObject parent, String key) {
		JsonObject value = objectOrNull(parent, key);
		if (value != null)
			return value;
		JsonObject created = new JsonObject();
		if (parent != null)
			parent.add(key, created);
		return created;
	}

	public static JsonArray array(JsonObject parent, String key) {
		if (parent != null) {
			JsonElement value = parent.get(key);
			if (value != null && value.isJsonArray())
				return value.getAsJsonArray();
		}
		JsonArray created = new JsonArray();
		if (parent != null)
			parent.add(key, created);
		return created;
	}

	/**
	 * A number or boolean value comes back as its text. An object value throws inside Gson and
	 * yields the fallback.
	 */
	public static String string(JsonObject object, String key, String fallback) {
		try {
			JsonElement value = object == null ? null : object.get(key);
			return value == null || value.isJsonNull() ? fallback : value.getAsString();
		} catch (RuntimeException ignored) {
			return fallback;
		}
	}

	/**
	 * A string value goes through Boolean.parseBoolean, so "yes" or a number gives false rather
	 * than the fallback.
	 */
	public static boolean bool(JsonObject object, String key, boolean fallback) {
		try {
			JsonElement value = object == null ? null : object.get(key);
			return value == null || value.isJsonNull() ? fallback : value.getAsBoolean();
		} catch (RuntimeException ignored) {
			return fallback;
		}
	}

	public static int integer(JsonObject object, String key, int fallback) {
		try {
			JsonElement value = object == null ? null : object.get(key);
			return value == null || value.isJsonNull() ? fallback : value.getAsInt();
		} catch (RuntimeException ignored) {
			return fallback;
		}
	}

	public static double number(JsonObject object, String key, double fallback) {
		try {
			JsonElement value = object == null ? null : object.get(key);
			return value == null || value.isJsonNull() ? fallback : value.getAsDouble();
		} catch (RuntimeException ignored) {
			return fallback;
		}
	}

	/**
	 * For example "Dark..Cave/Entry" becomes "dark..cave_entry", and then "dark.cave_entry" once
	 * the repeated dots are collapsed. The loop turns "..." into "..", then into ".". The fallback
	 * itself is returned unsanitized.
	 */
	public static String identifier(String raw, String fallback) {
		String clean = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
		clean = clean.replaceAll("[^a-z0-9_.-]", "_");
		while (clean.contains(".."))
			clean = clean.replace("..", ".");
		return clean.isBlank() ? fallback : bounded(clean, 128);
	}

	public static String identifierOrBlank(String raw) {
		String clean = raw == null ? "" : raw.trim();
		// Blank input stays blank. Non-blank input is always sanitized, for example "!!" becomes
		// "__".
		return clean.isBlank() ? "" : identifier(clean, "");
	}

	public static String normalizeSetPath(String raw) {
		return jsonPath(raw, "");
	}

	public static String resolveSetPath(String raw) {
		String clean = raw == null ? "" : raw.trim();
		// A blank path, or "bound" or "bound.json" in any case, resolves to DEFAULT_SET. Any other
		// rejected path resolves to "".
		if (clean.isBlank() || "bound".equalsIgnoreCase(clean) || "bound.json".equalsIgnoreCase(clean))
			return DEFAULT_SET;
		return normalizeSetPath(clean);
	}

	private static JsonObject objectOrNull(JsonObject parent, String key) {
		JsonElement value = parent == null ? null : parent.get(key);
		return value != null && value.isJsonObject() ? value.getAsJsonObject() : null;
	}

	private static JsonArray arrayOrEmpty(JsonObject parent, String key) {
		JsonElement value = parent == null ? null : parent.get(key);
		return value != null && value.isJsonArray() ? value.getAsJsonArray() : new JsonArray();
	}

	/**
	 * If "spawn" is taken, the next candidates are "spawn_2", then "spawn_3". The base is cut to
	 * 116 characters, so a 128-character base gives 116 + "_2" = 118 characters.
	 */
	private static String uniqueId(String requested, Set<String> existing) {
		String base = requested == null || requested.isBlank() ? "entry" : requested;
		String candidate = base;
		int suffix = 2;
		while (existing.contains(candidate))
			candidate = bounded(base, 116) + "_" + suffix++;
		return candidate;
	}

	/**
	 * Blank and unrecognized values, for example "faded", become "dimmed".
	 */
	private static String lockedMode(String raw) {
		String clean = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
		return switch (clean) {
			case "visible", "hidden", "unknown", "custom", "inherit" -> clean;
			default -> "dimmed";
		};
	}

	/**
	 * Does the same checks as TeleporterBindingStorage.normalize, but the 256 cap applies to the
	 * final string, including the appended ".json".
	 */
	private static String jsonPath(String raw, String fallback) {
		String clean = raw == null ? "" : raw.trim().replace('\\', '/');
		while (clean.startsWith("/"))
			clean = clean.substring(1);
		if (clean.contains("..") || clean.contains(":"))
			return fallback;
		if (clean.isBlank())
			return fallback;
		if (!clean.toLowerCase(Locale.ROOT).endsWith(".json"))
			clean = clean + ".json";
		return bounded(clean, 256);
	}

	private static String resourceId(String raw, String fallback) {
		String clean = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
		// Requires a namespace:path form. For example "Minecraft:Block.Portal.Travel" passes once
		// lowercased, while "portal" returns the fallback.
		return clean.matches("[a-z0-9_.-]+:[a-z0-9_./-]+") ? bounded(clean, 256) : fallback;
	}

	private static String resourceIdOrBlank(String raw) {
		String clean = raw == null ? "" : raw.trim();
		return clean.isBlank() ? "" : resourceId(clean, "");
	}

	private static String bounded(String value, int maxLength) {
		String clean = value == null ? "" : value;
		// Counts UTF-16 chars. A null value becomes "".
		return clean.length() <= maxLength ? clean : clean.substring(0, maxLength);
	}

	private static double finite(double value, double fallback, double min, double max) {
		// NaN and infinities take the fallback. Other values are clamped into [min, max].
		if (!Double.isFinite(value))
			return fallback;
		return Math.max(min, Math.min(max, value));
	}

	private static int clamp(int value, int min, int max) {
		return Math.max(min, Math.min(max, value));
	}
}
