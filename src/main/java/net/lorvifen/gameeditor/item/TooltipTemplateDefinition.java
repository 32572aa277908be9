/*
 * Parses, builds and cleans item-tooltip templates kept as a Gson JSON tree. Both `defaults()` and
 * `fromJson` hand a root object to the private constructor, which deep-copies it and runs
 * `normalize()`. `normalize()` rewrites the tree into a fixed shape: format and version stamped,
 * id and display name filled in, a four-colour frame, and up to 64 validated components. Accessors
 * read that cleaned tree, and `root()` and `toJson()` normalize again first, so anything changed
 * through the live `components()` array is re-validated before it is handed out.
 */
package net.lorvifen.gameeditor.item;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Locale;
import java.util.Set;

/** Strict versioned item-tooltip template. */
public final class TooltipTemplateDefinition {
    /**
     * Written into the root on every normalize, replacing whatever format and version the input
     * carried.
     */
    public static final String FORMAT = "lorvifen_rpg_maker.item_tooltip_template";
    public static final int VERSION = 2;

    /**
     * Pretty printing applies only to `toJson()` output.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * A component whose type is not in this set is kept but turned into a "text" component.
     */
    private static final Set<String> TYPES = Set.of("section", "text", "pair", "divider", "spacer", "image");
    /**
     * A "section" component whose source is not in this set is dropped entirely during normalize.
     */
    private static final Set<String> SECTIONS = Set.of("set", "requirements", "bonuses", "scaling", "lore");

    public static final String DEFAULT_FILL = "#17202A";
    public static final String DEFAULT_BACKGROUND = "#F017202A";
    public static final String DEFAULT_BORDER_START = "#FF8DB7FF";
    public static final String DEFAULT_BORDER_END = "#FFA7FF70";

    private final JsonObject root;

    /**
     * Deep-copying means later edits to the caller's object never reach this template. A null root
     * becomes an empty object, which normalize fills with defaults such as the id
     * "tooltip_template".
     */
    private TooltipTemplateDefinition(JsonObject root) {
        this.root = root == null ? new JsonObject() : root.deepCopy();
        normalize();
    }

    /**
     * The frame colours here are set directly instead of coming from the DEFAULT_* constants. The
     * section entries carry only type and source, and the constructor's normalize adds their
     * textScalePercent.
     */
    public static TooltipTemplateDefinition defaults() {
        JsonObject root = new JsonObject();
        root.addProperty("format", FORMAT);
        root.addProperty("version", VERSION);
        root.addProperty("id", "classic_rpg");
        root.addProperty("displayName", "Classic RPG");
        root.addProperty("enabled", true);

        JsonObject frame = new JsonObject();
        frame.addProperty("backgroundStart", "#F0100010");
        frame.addProperty("backgroundEnd", "#F0100010");
        frame.addProperty("borderStart", "#FF505000");
        frame.addProperty("borderEnd", "#FF28007F");
        root.add("frame", frame);

        JsonArray components = new JsonArray();
        components.add(section("set"));
        components.add(divider());
        components.add(section("bonuses"));
        components.add(section("requirements"));
        components.add(section("scaling"));
        components.add(section("lore"));
        root.add("components", components);
        return new TooltipTemplateDefinition(root);
    }

    /**
     * Returns null instead of throwing for blank text, JSON that is not an object, or text that
     * fails to parse; the catch covers Gson's runtime parse exceptions.
     */
    public static TooltipTemplateDefinition fromJson(String json) {
        if (json == null || json.isBlank()) return null;
        try {
            JsonElement parsed = JsonParser.parseString(json);
            if (parsed == null || !parsed.isJsonObject()) return null;
            return new TooltipTemplateDefinition(parsed.getAsJsonObject());
        } catch (RuntimeException exception) {
            return null;
        }
    }

    public String id() { return TooltipJson.string(root, "id", ""); }
    public String displayName() { return TooltipJson.string(root, "displayName", id()); }
    public boolean enabled() { return TooltipJson.bool(root, "enabled", true); }
    public JsonObject frame() { return TooltipJson.object(root, "frame").deepCopy(); }
    /**
     * Unlike `frame()` and `layout()`, this returns the stored array itself, and it adds an empty
     * "components" array to the root if none is present.
     */
    public JsonArray components() { return array(root, "components"); }
    public JsonObject layout() { return TooltipJson.object(root, "layout").deepCopy(); }
    public JsonObject root() { normalize(); return root.deepCopy(); }

    public String toJson() {
        normalize();
        return GSON.toJson(root);
    }

    /**
     * The id is set before the display name because a blank display name falls back to the id
     * already stored in the root.
     */
    private void normalize() {
        root.addProperty("format", FORMAT);
        root.addProperty("version", VERSION);
        String id = TooltipJson.normalizeId(TooltipJson.string(root, "id", ""));
        root.addProperty("id", id.isBlank() ? "tooltip_template" : id);
        String displayName = limit(TooltipJson.string(root, "displayName", ""), 128);
        root.addProperty("displayName", displayName.isBlank() ? root.get("id").getAsString() : displayName);
        root.addProperty("enabled", TooltipJson.bool(root, "enabled", true));
        // The frame is rebuilt with only the four colour keys, so any other frame keys are
        // discarded, and each invalid colour falls back to its default.
        JsonObject sourceFrame = TooltipJson.object(root, "frame");
        JsonObject frame = new JsonObject();
        frame.addProperty("backgroundStart", color(sourceFrame, "backgroundStart", DEFAULT_BACKGROUND));
        frame.addProperty("backgroundEnd", color(sourceFrame, "backgroundEnd", DEFAULT_BACKGROUND));
        frame.addProperty("borderStart", color(sourceFrame, "borderStart", DEFAULT_BORDER_START));
        frame.addProperty("borderEnd", color(sourceFrame, "borderEnd", DEFAULT_BORDER_END));
        root.add("frame", frame);

        JsonArray normalized = new JsonArray();
        // The source array is read before the rebuilt array replaces it. Non-object entries are
        // skipped, and once 64 components are kept the rest are ignored.
        for (JsonElement value : components()) {
            if (!value.isJsonObject() || normalized.size() >= 64) continue;
            JsonObject input = value.getAsJsonObject();
            // Type matching ignores case and surrounding spaces: " Pair " becomes "pair", and a
            // missing type becomes "text".
            String type = TooltipJson.string(input, "type", "text").trim().toLowerCase(Locale.ROOT);
            if (!TYPES.contains(type)) type = "text";
            JsonObject component = new JsonObject();
            component.addProperty("type", type);
            switch (type) {
                case "section" -> {
                    String source = TooltipJson.string(input, "source", "lore").trim().toLowerCase(Locale.ROOT);
                    // This `continue` applies to the enclosing for loop, so a section with an
                    // unknown source such as "stats" is left out of the result.
                    if (!SECTIONS.contains(source)) continue;
                    component.addProperty("source", SECTIONS.contains(source) ? source : "lore");
                    component.addProperty("textScalePercent", TooltipTextScale.normalize(TooltipJson.integer(
                            input, "textScalePercent", TooltipTextScale.DEFAULT_PERCENT)));
                }
                case "text" -> {
                    component.addProperty("text", limit(TooltipJson.string(input, "text", ""), 1024));
                    component.addProperty("translationKey", TooltipJson.bool(input, "translationKey", false));
                    component.addProperty("color", color(input, "color", "#D8DDE8"));
                    component.addProperty("font", resource(TooltipJson.string(input, "font", "")));
                    component.addProperty("textScalePercent", TooltipTextScale.normalize(TooltipJson.integer(
                            input, "textScalePercent", TooltipTextScale.DEFAULT_PERCENT)));
                }
                case "pair" -> {
                    component.addProperty("left", limit(TooltipJson.string(input, "left", ""), 512));
                    component.addProperty("right", limit(TooltipJson.string(input, "right", ""), 512));
                    component.addProperty("leftTranslationKey", TooltipJson.bool(input, "leftTranslationKey", false));
                    component.addProperty("rightTranslationKey", TooltipJson.bool(input, "rightTranslationKey", false));
                    component.addProperty("leftColor", color(input, "leftColor", "#D8DDE8"));
                    component.addProperty("rightColor", color(input, "rightColor", "#A7FF70"));
                    component.addProperty("font", resource(TooltipJson.string(input, "font", "")));
                    component.addProperty("textScalePercent", TooltipTextScale.normalize(TooltipJson.integer(
                            input, "textScalePercent", TooltipTextScale.DEFAULT_PERCENT)));
                    // For example, a gap of 100 is stored as 64 and a gap of -5 as 0.
                    component.addProperty("gap", clamp(TooltipJson.integer(input, "gap", 12), 0, 64));
                }
                case "divider" -> {
                    component.addProperty("color", color(input, "color", "#80556172"));
                    // A width of 0 passes the clamp and is kept as 0.
                    component.addProperty("width", clamp(TooltipJson.integer(input, "width", 0), 0, 1024));
                    component.addProperty("thickness", clamp(TooltipJson.integer(input, "thickness", 1), 1, 4));
                }
                case "spacer" -> component.addProperty("height", clamp(TooltipJson.integer(input, "height", 4), 1, 64));
                case "image" -> {
                    component.addProperty("texture", resource(TooltipJson.string(input, "texture", "")));
                    component.addProperty("width", clamp(TooltipJson.integer(input, "width", 16), 1, 512));
                    component.addProperty("height", clamp(TooltipJson.integer(input, "height", 16), 1, 512));
                    // The texture offsets are floored at 0 but have no upper bound.
                    component.addProperty("u", Math.max(0, TooltipJson.integer(input, "u", 0)));
                    component.addProperty("v", Math.max(0, TooltipJson.integer(input, "v", 0)));
                    component.addProperty("textureWidth", clamp(TooltipJson.integer(input, "textureWidth", 256), 1, 4096));
                    component.addProperty("textureHeight", clamp(TooltipJson.integer(input, "textureHeight", 256), 1, 4096));
                }
                default -> {}
            }
            normalized.add(component);
        }
        root.add("components", normalized);
        // The layout object is copied through without any check of its contents, and a layout
        // value that is not an object is left where it is.
        JsonElement layoutValue = root.get("layout");
        if (layoutValue != null && layoutValue.isJsonObject()) root.add("layout", layoutValue.getAsJsonObject().deepCopy());
    }

    private static JsonObject section(String source) {
        JsonObject value = new JsonObject();
        value.addProperty("type", "section");
        value.addProperty("source", source);
        return value;
    }

    private static JsonObject divider() {
        JsonObject value = new JsonObject();
        value.addProperty("type", "divider");
        value.addProperty("color", "#80556172");
        value.addProperty("width", 0);
        value.addProperty("thickness", 1);
        return value;
    }

    /**
     * When the key is missing or not an array, a new empty array is attached to the object under
     * that key, so later reads find it.
     */
    private static JsonArray array(JsonObject object, String key) {
        JsonElement value = object == null ? null : object.get(key);
        if (value != null && value.isJsonArray()) return value.getAsJsonArray();
        JsonArray result = new JsonArray();
        if (object != null) object.add(key, result);
        return result;
    }

    /**
     * Case and the leading '#' are made uniform before checking: "ff8db7ff" becomes "#FF8DB7FF".
     * Only 6 or 8 hex digits pass, so "#12345" returns the fallback, and the fallback itself is
     * not checked.
     */
    private static String color(JsonObject object, String key, String fallback) {
        String clean = TooltipJson.string(object, key, fallback).trim().toUpperCase(Locale.ROOT);
        if (!clean.startsWith("#")) clean = "#" + clean;
        return clean.matches("#[0-9A-F]{6}([0-9A-F]{2})?") ? clean : fallback;
    }

    /**
     * Accepts only lowercase "namespace:path" ids after trimming: "Foo:Items/Gem.png" becomes
     * "foo:items/gem.png". A value without a colon, or one with spaces, becomes "".
     */
    private static String resource(String value) {
        String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        return clean.matches("[a-z0-9_.-]+:[a-z0-9_./-]+") ? clean : "";
    }

    /**
     * The value is trimmed before the length check, and the length is counted in UTF-16 chars, so
     * a cut can split a surrogate pair.
     */
    private static String limit(String value, int max) {
        String clean = value == null ? "" : value.trim();
        return clean.length() <= max ? clean : clean.substring(0, max);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
