/*
 * Wraps one stat-set JSON tree and keeps it in a normalized shape. Every construction path copies
 * its input and runs clamp, which rewrites format and version, fills missing fields with defaults,
 * lowercases and validates ids, drops non-object and duplicate stats, and bounds numbers. create
 * and defaults build fresh sets, while fromJson parses text and returns null instead of throwing.
 * stats() and stat() hand out live objects from the internal tree, so edits through them change
 * this instance and are only normalized again on the next root() or toJson() call. The typed
 * readers at the end return a fallback for missing, null or unreadable values.
 */
package net.lorvifen.gameeditor.stat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * One standalone stat set.
 */
public final class StatSetDefinition {
    public static final String FORMAT = "lorvifen_rpg_maker.stat_set";
    public static final int VERSION = 1;
    public static final String DEFAULT_GUI = "default_stat_gui.json";
    /**
     * A namespace of lowercase letters, digits, underscore, dot or hyphen, optionally followed by
     * ":" and a path that may also contain "/". "strength" and "minecraft:iron_sword" match;
     * "Strength" only matches after lowercasing.
     */
    private static final Pattern ID = Pattern.compile("[a-z0-9_.-]+(?::[a-z0-9_/.-]+)?");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final JsonObject root;

    private StatSetDefinition(JsonObject root) {
        // The deep copy keeps later edits to the caller's object out of this instance. A null
        // input becomes an empty object, which clamp turns into an enabled set with id
        // "default_stats" and no stats.
        this.root = root == null ? new JsonObject() : root.deepCopy();
        clamp();
    }

    public static StatSetDefinition create(String id, String name) {
        JsonObject root = new JsonObject();
        root.addProperty("format", FORMAT);
        root.addProperty("version", VERSION);
        // normalizeId yields "" for an invalid id, and clamp then replaces the blank id with
        // "default_stats".
        root.addProperty("id", normalizeId(id));
        root.addProperty("name", clean(name));
        root.addProperty("enabled", true);
        root.addProperty("allowKeybindOpen", true);
        root.addProperty("gui", DEFAULT_GUI);
        root.add("stats", new JsonArray());
        return new StatSetDefinition(root);
    }

    public static StatSetDefinition defaults() {
        // Stats are appended through the live array returned by stats(), so they bypass the clamp
        // that ran in the constructor.
        StatSetDefinition definition = create("default_stats", "Default Stats");
        definition.stats().add(defaultStat("strength", "Strength", "minecraft:iron_sword"));
        definition.stats().add(defaultStat("dexterity", "Dexterity", "minecraft:bow"));
        JsonObject vitality = defaultStat("vitality", "Vitality", "minecraft:golden_apple");
        // Vitality is the only default stat with an effect: plus 2.0 max health per allocated
        // point.
        vitality.getAsJsonArray("effects").add(attributeEffect("minecraft:generic.max_health", 2.0D));
        definition.stats().add(vitality);
        definition.stats().add(defaultStat("endurance", "Endurance", "minecraft:leather_boots"));
        // Runs again so the stats added above get the same normalization as loaded ones.
        definition.clamp();
        return definition;
    }

    public static StatSetDefinition fromJson(String json) {
        // Blank text, malformed JSON (Gson's parse errors are runtime exceptions) and a top-level
        // array or primitive all give null.
        if (json == null || json.isBlank()) return null;
        try {
            com.google.gson.JsonElement parsed = JsonParser.parseString(json);
            return parsed != null && parsed.isJsonObject() ? new StatSetDefinition(parsed.getAsJsonObject()) : null;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    public String id() { return string(root, "id", ""); }
    /**
     * Falls back to the id, although clamp already stores the id as the name when the name is
     * blank.
     */
    public String name() { return string(root, "name", id()); }
    public boolean enabled() { return bool(root, "enabled", true); }
    public String gui() { return string(root, "gui", DEFAULT_GUI); }
    public boolean allowKeybindOpen() { return bool(root, "allowKeybindOpen", true); }
    /**
     * If "stats" is missing or not an array, an empty array is attached to root first, so callers
     * can always add to the result and see it stored.
     */
    public JsonArray stats() {
        com.google.gson.JsonElement value = root.get("stats");
        if (value != null && value.isJsonArray()) return value.getAsJsonArray();
        JsonArray result = new JsonArray();
        root.add("stats", result);
        return result;
    }
    public JsonObject stat(String statId) {
        // The lookup id goes through the same normalization as stored ids, so "Strength " finds
        // "strength". The scan is linear and returns the first match.
        String cleanId = normalizeId(statId);
        for (com.google.gson.JsonElement element : stats()) {
            if (element.isJsonObject() && cleanId.equals(string(element.getAsJsonObject(), "id", ""))) return element.getAsJsonObject();
        }
        return null;
    }
    /**
     * clamp runs before copying, so the caller gets a normalized snapshot that it can edit without
     * touching this instance.
     */
    public JsonObject root() { clamp(); return root.deepCopy(); }
    public String toJson() { clamp(); return GSON.toJson(root); }

    /**
     * Trims and lowercases before matching, so " Foo " counts as valid even though the stored form
     * comes from normalizeId.
     */
    public static boolean isValidId(String value) { return value != null && ID.matcher(value.trim().toLowerCase(Locale.ROOT)).matches(); }
    public static String normalizeId(String value) {
        // Example: "Default Stats" becomes "default_stats". "a b!" becomes "a_b!", which fails the
        // pattern and returns "".
        String clean = clean(value).toLowerCase(Locale.ROOT).replace(' ', '_');
        return isValidId(clean) ? clean : "";
    }

    /**
     * Template for a new stat: range 0 to 99, default 0, experience cost with base 1, step 0 and
     * multiplier 1, and no effects.
     */
    public static JsonObject defaultStat(String id, String name, String iconItem) {
        JsonObject stat = new JsonObject();
        stat.addProperty("id", normalizeId(id));
        stat.addProperty("name", clean(name));
        stat.addProperty("nameTranslationKey", false);
        stat.addProperty("description", "");
        stat.addProperty("descriptionTranslationKey", false);
        stat.addProperty("iconItem", clean(iconItem));
        stat.addProperty("enabled", true);
        stat.addProperty("min", 0);
        stat.addProperty("max", 99);
        stat.addProperty("default", 0);
        JsonObject cost = new JsonObject();
        cost.addProperty("provider", "experience");
        cost.addProperty("currencyId", "");
        cost.addProperty("itemId", "");
        cost.addProperty("base", 1L);
        cost.addProperty("step", 0L);
        cost.addProperty("multiplier", 1.0D);
        stat.add("cost", cost);
        stat.add("effects", new JsonArray());
        return stat;
    }

    /**
     * Builds an additive attribute effect with base 0. perPoint is stored as given, without a
     * finiteness check.
     */
    public static JsonObject attributeEffect(String attributeId, double perPoint) {
        JsonObject effect = new JsonObject();
        effect.addProperty("type", "attribute");
        effect.addProperty("attribute", clean(attributeId));
        effect.addProperty("operation", "add");
        effect.addProperty("base", 0.0D);
        effect.addProperty("perPoint", perPoint);
        return effect;
    }

    /**
     * Rewrites root in place. The constructor, defaults(), root() and toJson() call it, so any
     * value read through them reflects these rules.
     */
    private void clamp() {
        root.addProperty("format", FORMAT);
        root.addProperty("version", VERSION);
        String id = normalizeId(string(root, "id", ""));
        // An id that is missing or fails the pattern falls back to "default_stats", so after clamp
        // the set id is never blank.
        root.addProperty("id", id.isBlank() ? "default_stats" : id);
        if (string(root, "name", "").isBlank()) root.addProperty("name", root.get("id").getAsString());
        root.addProperty("enabled", bool(root, "enabled", true));
        root.addProperty("allowKeybindOpen", bool(root, "allowKeybindOpen", true));
        // Backslashes become forward slashes: "guis\\stats.json" is stored as "guis/stats.json". A
        // blank path falls back to the default GUI file.
        String gui = clean(string(root, "gui", DEFAULT_GUI)).replace('\\', '/');
        root.addProperty("gui", gui.isBlank() ? DEFAULT_GUI : gui);

        // Stats are rebuilt into a new array instead of edited in place. The first entry for each
        // normalized id wins: with "Strength" followed by "strength", the second entry is dropped.
        JsonArray source = stats();
        JsonArray normalized = new JsonArray();
        Set<String> used = new HashSet<>();
        for (com.google.gson.JsonElement element : source) {
            if (!element.isJsonObject()) continue;
            // Each stat is copied, so the normalized array shares no objects with the array it
            // replaces.
            JsonObject stat = element.getAsJsonObject().deepCopy();
            String statId = normalizeId(string(stat, "id", ""));
            if (statId.isBlank() || !used.add(statId)) continue;
            stat.addProperty("id", statId);
            if (string(stat, "name", "").isBlank()) stat.addProperty("name", statId);
            stat.addProperty("nameTranslationKey", bool(stat, "nameTranslationKey", false));
            stat.addProperty("description", string(stat, "description", ""));
            stat.addProperty("descriptionTranslationKey", bool(stat, "descriptionTranslationKey", false));
            stat.addProperty("iconItem", string(stat, "iconItem", ""));
            stat.addProperty("enabled", bool(stat, "enabled", true));
            int min = integer(stat, "min", 0);
            // max is raised to at least min. For example, min 10 and max 5 become 10..10. A
            // missing default becomes min, and a default of 200 in 0..99 becomes 99.
            int max = Math.max(min, integer(stat, "max", 99));
            stat.addProperty("min", min);
            stat.addProperty("max", max);
            stat.addProperty("default", clamp(integer(stat, "default", min), min, max));
            // object() attaches an empty cost object when "cost" is missing or not an object, and
            // the lines below fill that object with defaults.
            JsonObject cost = object(stat, "cost");
            cost.addProperty("provider", normalizeCostProvider(string(cost, "provider", "experience")));
            cost.addProperty("currencyId", string(cost, "currencyId", ""));
            cost.addProperty("itemId", string(cost, "itemId", ""));
            // base is at least 1, step and multiplier are at least 0, and decimal has already
            // replaced NaN or infinite multipliers with 1.0.
            cost.addProperty("base", Math.max(1L, longValue(cost, "base", 1L)));
            cost.addProperty("step", Math.max(0L, longValue(cost, "step", 0L)));
            cost.addProperty("multiplier", Math.max(0.0D, decimal(cost, "multiplier", 1.0D)));
            stat.add("cost", cost);
            // An existing effects array is kept as it is. Its entries are not checked.
            if (!stat.has("effects") || !stat.get("effects").isJsonArray()) stat.add("effects", new JsonArray());
            normalized.add(stat);
        }
        root.add("stats", normalized);
    }

    private static String normalizeCostProvider(String value) {
        // Aliases and unknown values all map to "experience". Only "currency" and "item" (after
        // trimming and lowercasing) are kept distinct.
        return switch (clean(value).toLowerCase(Locale.ROOT)) {
            case "currency" -> "currency";
            case "item" -> "item";
            case "experience", "xp", "level", "levels", "free" -> "experience";
            default -> "experience";
        };
    }
    /**
     * Returns the existing child object, or else a new empty object that is attached under the
     * key. With a null parent, the new object is returned unattached.
     */
    public static JsonObject object(JsonObject parent, String key) { com.google.gson.JsonElement e = parent == null ? null : parent.get(key); if (e != null && e.isJsonObject()) return e.getAsJsonObject(); JsonObject o = new JsonObject(); if (parent != null) parent.add(key, o); return o; }
    /**
     * A value that Gson cannot read as a string (for example an object) throws, and the catch
     * turns that into the fallback.
     */
    public static String string(JsonObject o, String key, String fallback) { try { com.google.gson.JsonElement e = o == null ? null : o.get(key); return e == null || e.isJsonNull() ? fallback : e.getAsString(); } catch (RuntimeException ignored) { return fallback; } }
    public static int integer(JsonObject o, String key, int fallback) { try { com.google.gson.JsonElement e = o == null ? null : o.get(key); return e == null || e.isJsonNull() ? fallback : e.getAsInt(); } catch (RuntimeException ignored) { return fallback; } }
    public static long longValue(JsonObject o, String key, long fallback) { try { com.google.gson.JsonElement e = o == null ? null : o.get(key); return e == null || e.isJsonNull() ? fallback : e.getAsLong(); } catch (RuntimeException ignored) { return fallback; } }
    /**
     * Non-finite values are treated like missing ones, so NaN or Infinity never reach the caller.
     */
    public static double decimal(JsonObject o, String key, double fallback) { try { com.google.gson.JsonElement e = o == null ? null : o.get(key); double value = e == null || e.isJsonNull() ? fallback : e.getAsDouble(); return Double.isFinite(value) ? value : fallback; } catch (RuntimeException ignored) { return fallback; } }
    public static boolean bool(JsonObject o, String key, boolean fallback) { try { com.google.gson.JsonElement e = o == null ? null : o.get(key); return e == null || e.isJsonNull() ? fallback : e.getAsBoolean(); } catch (RuntimeException ignored) { return fallback; } }
    private static String clean(String value) { return value == null ? "" : value.trim(); }
    /**
     * Pins value into min..max: clamp(120, 0, 99) is 99 and clamp(-5, 0, 99) is 0.
     */
    private static int clamp(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }
}
