/*
 * Reads a quest journal layout from a JSON object into stage size, colours, background image
 * settings and a list of positioned elements, without touching live quest data. from deep-copies
 * the input, so later edits to the caller's JSON do not change the profile. Stage settings come
 * from the nested "stage" object, and several colour lookups fall back from stage to root to a
 * built-in hex value. Each element keeps its own copy of its JSON, and the static readers at the
 * bottom turn missing, null or wrongly typed values into the supplied fallback instead of
 * throwing.
 */
package net.lorvifen.gameeditor.quest;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.lorvifen.gameeditor.layout.LayoutImageFit;
import net.lorvifen.gameeditor.layout.UiRenderProfile;
import net.lorvifen.gameeditor.layout.UiRenderStyle;

/** Static quest journal presentation profile. It never resolves live quest/progress values. */
public final class QuestJournalUiProfile {
    /**
     * Filter keys offered by the journal. QuestJournalViewModel.Entry.matches gives "in_progress"
     * and "finished" a grouped meaning, while "available" is compared with the state directly.
     */
    public static final List<String> FILTERS = List.of("all", "in_progress", "available", "finished");

    private final JsonObject root;
    private final JsonObject stage;
    private final List<Element> elements;

    private QuestJournalUiProfile(JsonObject root) {
        // Null input yields an empty profile whose getters all return their defaults.
        this.root = root == null ? new JsonObject() : root.deepCopy();
        this.stage = object(this.root, "stage");
        List<Element> parsed = new ArrayList<>();
        JsonElement rawElements = this.root.get("elements");
        if (rawElements != null && rawElements.isJsonArray()) {
            for (JsonElement value : rawElements.getAsJsonArray()) {
                // Array entries that are not objects are skipped, so element order follows the
                // JSON order of the object entries only.
                if (value != null && value.isJsonObject()) parsed.add(new Element(value.getAsJsonObject()));
            }
        }
        this.elements = Collections.unmodifiableList(parsed);
    }

    public static QuestJournalUiProfile from(JsonObject root) { return new QuestJournalUiProfile(root); }

    /**
     * Width defaults to 800 and is held within 320..4096, so 100 becomes 320 and 9000 becomes
     * 4096.
     */
    public int stageWidth() { return clamp(integer(stage, "width", 800), 320, 4096); }
    public UiRenderStyle renderStyle() {
        return UiRenderStyle.from(root);
    }
    public UiRenderProfile renderProfile() {
        return UiRenderProfile.from(root);
    }
    /**
     * Height defaults to 450 and is held within 240..4096.
     */
    public int stageHeight() { return clamp(integer(stage, "height", 450), 240, 4096); }
    public int backdropColor() {
        String color = firstNonBlank(string(stage, "screenBackdropColor", ""),
                string(root, "screenBackdropColor", ""), "#0A0D12");
        // Opacity is a percent, and the stage value wins over the root value. The default 89 gives
        // alpha 89*255/100 = 226 (0xE2), matching the top byte of the fallback colour.
        int opacity = integer(stage, "screenBackdropOpacity", integer(root, "screenBackdropOpacity", 89));
        return color(color, opacity, 0xE20A0D12);
    }
    public int stageColor() {
        String color = firstNonBlank(string(stage, "backgroundColor", ""),
                string(root, "backgroundColor", ""), "#10151C");
        // The default of 95 percent gives alpha 242 (0xF2), matching the fallback's top byte.
        int opacity = integer(stage, "backgroundOpacity", integer(root, "backgroundOpacity", 95));
        return color(color, opacity, 0xF210151C);
    }
    public int stageBorderColor() {
        // A six-digit border colour is always fully opaque; only an eight-digit value can carry
        // its own alpha.
        return color(firstNonBlank(string(stage, "borderColor", ""), string(root, "borderColor", ""), "#4B5362"), 100, 0xFF4B5362);
    }
    public String backgroundImage() {
        // Returns "" when neither key holds a non-blank string; firstNonBlank trims the result.
        return firstNonBlank(string(stage, "backgroundImage", ""), string(stage, "backgroundImagePath", ""));
    }
    public String backgroundImageFit() { return normalizeFit(string(stage, "backgroundImageFit", "stretch")); }
    /**
     * Returns a copy, or an empty object when the key is missing or not an object.
     */
    public JsonObject backgroundImageCrop() { return object(stage, "backgroundImageCrop"); }

    /**
     * Scans in list order and returns the first element whose id or type equals the trimmed
     * argument. An id match on a later element therefore does not beat a type match on an earlier
     * one.
     */
    public Element element(String idOrType, Element fallback) {
        String target = clean(idOrType);
        for (Element element : elements) {
            if (target.equals(element.id()) || target.equals(element.type())) return element;
        }
        return fallback;
    }

    public List<Element> elements() { return elements; }

    /**
     * Immutable view of one layout element; source keeps the full JSON so renderers can read extra
     * keys through the helper methods below.
     */
    public record Element(JsonObject source, String id, String type, int x, int y, int width, int height, boolean visible) {
        public Element(JsonObject source) {
            this(source == null ? new JsonObject() : source.deepCopy(),
                    QuestJournalUiProfile.string(source, "id", ""),
                    QuestJournalUiProfile.string(source, "type", ""),
                    QuestJournalUiProfile.integer(source, "x", 0),
                    QuestJournalUiProfile.integer(source, "y", 0),
                    QuestJournalUiProfile.dimension(source, "w", "width", 16),
                    QuestJournalUiProfile.dimension(source, "h", "height", 16),
                    QuestJournalUiProfile.bool(source, "visible", true));
        }

        public static Element fallback(String id, String type, int x, int y, int width, int height) {
            // Writes the values into a fresh source so that string and integer lookups on this
            // element see the same numbers as its record components.
            JsonObject source = new JsonObject();
            source.addProperty("id", id); source.addProperty("type", type);
            source.addProperty("x", x); source.addProperty("y", y);
            source.addProperty("w", width); source.addProperty("h", height);
            return new Element(source, id, type, x, y, width, height, true);
        }

        public String string(String key, String fallback) { return QuestJournalUiProfile.string(source, key, fallback); }
        public int integer(String key, int fallback) { return QuestJournalUiProfile.integer(source, key, fallback); }
        public boolean bool(String key, boolean fallback) { return QuestJournalUiProfile.bool(source, key, fallback); }
        /**
         * Reads the key at full opacity; only an eight-digit string can supply a different alpha.
         */
        public int color(String key, int fallback) { return QuestJournalUiProfile.color(string(key, ""), 100, fallback); }
        public int fillColor(int fallback) {
            // A fillNone flag returns 0, a fully transparent colour, before any colour key is
            // read.
            if (bool("fillNone", false)) return 0;
            // Opacity comes from fillOpacity, then opacity, then 100. For example, fill "#FF0000"
            // with opacity 50 gives alpha 127, so 0x7FFF0000.
            return QuestJournalUiProfile.color(QuestJournalUiProfile.firstNonBlank(string("fillColor", ""), string("fill", "")),
                    integer("fillOpacity", integer("opacity", 100)), fallback);
        }
        public int borderColor(int fallback) {
            // borderNone returns 0 before "borderColor", then "border", is tried.
            if (bool("borderNone", false)) return 0;
            return QuestJournalUiProfile.color(QuestJournalUiProfile.firstNonBlank(string("borderColor", ""), string("border", "")), 100, fallback);
        }
    }

    /**
     * Accepts an optional leading '#'. Eight hex digits are taken as ARGB and ignore opacity; six
     * digits get their alpha from opacity clamped to 0..100; any other length or non-hex text
     * returns fallback. "#112233" at 100 percent gives 0xFF112233.
     */
    public static int color(String value, int opacity, int fallback) {
        String clean = value == null ? "" : value.trim();
        if (clean.startsWith("#")) clean = clean.substring(1);
        try {
            // Parsed as a long because values such as FF112233 exceed Integer.MAX_VALUE; the cast
            // keeps the low 32 bits.
            if (clean.length() == 8) return (int) Long.parseLong(clean, 16);
            if (clean.length() != 6) return fallback;
            int rgb = Integer.parseInt(clean, 16);
            return (clamp(opacity, 0, 100) * 255 / 100) << 24 | rgb;
        } catch (NumberFormatException ignored) { return fallback; }
    }

    private static int dimension(JsonObject source, String modern, String legacy, int fallback) {
        // If the modern key exists but cannot be read, the result is fallback rather than the
        // legacy key's value. Either way the size is at least 1.
        if (source != null && source.has(modern)) return Math.max(1, integer(source, modern, fallback));
        return Math.max(1, integer(source, legacy, fallback));
    }

    private static JsonObject object(JsonObject source, String key) {
        JsonElement value = source == null ? null : source.get(key);
        return value != null && value.isJsonObject() ? value.getAsJsonObject().deepCopy() : new JsonObject();
    }
    private static int integer(JsonObject source, String key, int fallback) {
        // Any conversion failure, such as an object where a number was expected, yields fallback.
        try { JsonElement value = source == null ? null : source.get(key);
            return value != null && !value.isJsonNull() ? value.getAsInt() : fallback;
        } catch (RuntimeException ignored) { return fallback; }
    }
    private static boolean bool(JsonObject source, String key, boolean fallback) {
        try { JsonElement value = source == null ? null : source.get(key);
            return value != null && !value.isJsonNull() ? value.getAsBoolean() : fallback;
        } catch (RuntimeException ignored) { return fallback; }
    }
    private static String string(JsonObject source, String key, String fallback) {
        try { JsonElement value = source == null ? null : source.get(key);
            return value != null && !value.isJsonNull() ? value.getAsString() : fallback;
        } catch (RuntimeException ignored) { return fallback; }
    }
    private static String firstNonBlank(String... values) {
        // Returns the first non-blank value trimmed, or "" when every value is null or blank.
        if (values != null) for (String value : values) if (value != null && !value.trim().isBlank()) return value.trim();
        return "";
    }
    private static String normalizeFit(String value) {
        return LayoutImageFit.normalize(value);
    }
    private static String clean(String value) { return value == null ? "" : value.trim(); }
    private static int clamp(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }
}
