/*
 * Wraps a popup's JSON configuration in a record that repairs the tree on construction: normalize
 * fills missing fields, cleans ids, clamps priority and timings, restricts conflict to known modes
 * and rebuilds styles, alignments and sound. Accessors read the stored tree with the same
 * fallbacks and bounds. The with, limit and map methods edit a deep copy of the tree and wrap it
 * in a new record, so every result passes through normalize again. The public static readers give
 * typed values with fallbacks and are also used by PopupLayoutContent.
 */
package net.lorvifen.gameeditor.popup;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.UnaryOperator;

import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.text.RichTextStyleSupport;
import net.lorvifen.gameeditor.text.TextBoxAlignment;

public record PopupDefinition(JsonObject root) {
    public static final String DEFAULT_GUI = "default_popup_gui.json";

    /**
     * Every instance, including one built from null, holds a normalized tree; a null source is
     * replaced by defaults().
     */
    public PopupDefinition { root = normalize(root); }

    public static PopupDefinition from(JsonObject root) { return new PopupDefinition(root); }

    /**
     * Builds a complete sample tree that normalize uses in place of a null source; its channel
     * "title" differs from the "system" fallback used when channel is missing.
     */
    public static JsonObject defaults() {
        JsonObject root = new JsonObject();
        root.addProperty("type", "popup_definition");
        root.addProperty("version", 6);
        root.addProperty("id", "area_title");
        root.addProperty("name", "Area Title");
        root.addProperty("enabled", true);
        root.addProperty("gui", DEFAULT_GUI);
        root.addProperty("channel", "title");
        root.addProperty("priority", 100);
        root.addProperty("conflict", "replace");
        root.addProperty("instanceKey", "area_title");
        JsonObject content = new JsonObject();
        content.addProperty("title", "Area Discovered"); content.addProperty("subtitle", ""); content.addProperty("text", "A new region has been discovered.");
        content.addProperty("titleTranslationKey", false); content.addProperty("subtitleTranslationKey", false); content.addProperty("textTranslationKey", false);
        content.add("titleStyles", new JsonArray()); content.add("subtitleStyles", new JsonArray()); content.add("textStyles", new JsonArray());
        content.addProperty(TextBoxAlignment.key("title"), TextBoxAlignment.CENTER.serializedName());
        content.addProperty(TextBoxAlignment.key("subtitle"), TextBoxAlignment.LEFT.serializedName());
        content.addProperty(TextBoxAlignment.key("text"), TextBoxAlignment.LEFT.serializedName());
        root.add("content", content);
        JsonObject timeline = new JsonObject();
        timeline.addProperty("fadeInTicks", 10); timeline.addProperty("holdTicks", 80); timeline.addProperty("fadeOutTicks", 20); root.add("timeline", timeline);
        root.add("sound", PopupSound.silent().toJson());
        return root;
    }

    /**
     * Returns a deep copy so callers cannot change the stored tree; content() and timeline() hand
     * out the live nested objects instead.
     */
    public JsonObject root() { return root.deepCopy(); }
    public String id() { return id(root, "id", "popup"); }
    public boolean enabled() { return bool(root, "enabled", true); }
    public String gui() { return jsonFile(string(root, "gui", DEFAULT_GUI), DEFAULT_GUI); }
    public String channel() { return id(root, "channel", "system"); }
    /**
     * Input like " Queue " becomes "queue" through id(); anything outside the four listed modes
     * reads as "replace".
     */
    public String conflict() { var value = id(root, "conflict", "replace"); return switch (value) { case "queue", "stack", "ignore", "refresh" -> value; default -> "replace"; }; }
    /**
     * Falls back to the cleaned popup id when no usable instanceKey is present.
     */
    public String instanceKey() { return id(root, "instanceKey", id()); }
    public int priority() { return clamp(integer(root, "priority", 100), -10000, 10000); }
    public JsonObject content() { return object(root, "content"); }
    public JsonObject timeline() { return object(root, "timeline"); }
    public int fadeInTicks() { return clamp(integer(timeline(), "fadeInTicks", 10), 0, 72000); }
    public int holdTicks() { return clamp(integer(timeline(), "holdTicks", 80), 0, 72000); }
    public int fadeOutTicks() { return clamp(integer(timeline(), "fadeOutTicks", 20), 0, 72000); }
    public PopupSound sound() { return PopupSound.from(root, "sound"); }
    /**
     * Title text defaults to centered and subtitle or text to left when TextBoxAlignment.from
     * falls back.
     */
    public TextBoxAlignment alignment(String contentKey) {
        var fallback = "title".equals(contentKey) ? TextBoxAlignment.CENTER : TextBoxAlignment.LEFT;
        return TextBoxAlignment.from(content(), TextBoxAlignment.key(contentKey), fallback);
    }

    public PopupDefinition withContentText(String text) { return withContentValue("text", text); }
    public PopupDefinition withContent(String title, String subtitle, String text) {
        // Each step builds an intermediate record, and style ranges are adjusted per field against
        // that field's previous text.
        return withContentValue("title", title).withContentValue("subtitle", subtitle).withContentValue("text", text);
    }

    /**
     * The old text is read before it is overwritten so adjustForEdit can shift the style ranges
     * from before to after. A null value becomes "". The translation flag is cleared, but
     * normalize sets it again if the new text looks like a translation key.
     */
    private PopupDefinition withContentValue(String key, String value) {
        var copy = root();
        var content = object(copy, "content");
        var before = string(content, key, "");
        var after = value == null ? "" : value;
        content.add(stylesKey(key), RichTextStyleSupport.adjustForEdit(array(content, stylesKey(key)), before, after));
        content.addProperty(key, after);
        content.addProperty(key + "TranslationKey", false);
        return new PopupDefinition(copy);
    }

    /**
     * Only negatives are corrected here; the 72000-tick upper bound is applied by normalize when
     * the new record is built.
     */
    public PopupDefinition withTiming(int fadeIn, int hold, int fadeOut) {
        var copy = root();
        var t = object(copy, "timeline");
        t.addProperty("fadeInTicks", Math.max(0, fadeIn));
        t.addProperty("holdTicks", Math.max(0, hold));
        t.addProperty("fadeOutTicks", Math.max(0, fadeOut));
        return new PopupDefinition(copy);
    }

    /** Returns a copy whose timeline fits within the given tick budget, dropping the hold and scaling fades if needed. */
    public PopupDefinition limitDuration(int maxDurationTicks) {
        int maximum = Math.max(0, maxDurationTicks);
        int fadeIn = fadeInTicks();
        int hold = holdTicks();
        int fadeOut = fadeOutTicks();
        // Example with fades 10 and 20 and hold 80: a limit of 50 keeps both fades and sets the
        // hold to 20. A limit of 15 gives fadeIn round(15 × 10 / 30) = 5, fadeOut 10 and hold 0.
        // The sum is taken as a long before comparing.
        if ((long) fadeIn + hold + fadeOut > maximum) {
            int fadeTotal = fadeIn + fadeOut;
            // The fadeTotal > 0 test avoids dividing by zero; with no fades the else branch gives
            // the whole budget to the hold.
            if (fadeTotal > maximum && fadeTotal > 0) {
                fadeIn = Math.round(maximum * ((float) fadeIn / fadeTotal));
                fadeOut = Math.max(0, maximum - fadeIn);
                hold = 0;
            } else {
                hold = Math.max(0, maximum - fadeTotal);
            }
        }
        return new PopupDefinition(withTiming(fadeIn, hold, fadeOut).root());
    }

    /** Truncates content text and primitive variables to a character budget; translation keys are left whole. */
    public PopupDefinition limitText(int maxLength) {
        int maximum = Math.max(0, maxLength);
        var copy = root();
        var content = object(copy, "content");
        for (String key : List.of("title", "subtitle", "text")) {
            var before = string(content, key, "");
            // Text flagged or recognized as a translation key is kept whole, since cutting it
            // would break the lookup.
            boolean literal = bool(content, key + "TranslationKey", false) || LorvifenGameEditorText.looksLikeTranslationKey(before);
            var after = literal ? before : truncate(before, maximum);
            content.add(stylesKey(key), RichTextStyleSupport.adjustForEdit(array(content, stylesKey(key)), before, after));
            content.addProperty(key, after);
        }
        // object() adds an empty "variables" object when none exists, so the result always carries
        // one.
        var variables = object(copy, "variables");
        // Iterates over a snapshot because addProperty replaces entries in the same map. Any
        // primitive is rewritten as a string, so a number 12345 with a limit of 3 becomes "123".
        // Entries whose conversion throws are left as they were.
        for (var entry : List.copyOf(variables.entrySet())) {
            try { if (entry.getValue() != null && entry.getValue().isJsonPrimitive()) variables.addProperty(entry.getKey(), truncate(entry.getValue().getAsString(), maximum)); }
            catch (RuntimeException ignored) {}
        }
        return new PopupDefinition(copy);
    }

    /** Applies the mapper to the content text and to string variables. */
    public PopupDefinition mapPresentationText(UnaryOperator<String> mapper) {
        // A null mapper returns this same instance rather than a copy.
        if (mapper == null) return this;
        var copy = root();
        var content = object(copy, "content");
        for (String key : List.of("title", "subtitle", "text")) {
            var before = string(content, key, "");
            var after = mapper.apply(before);
            // A null result from the mapper is treated as empty text so the style adjustment and
            // stored value stay strings.
            if (after == null) after = "";
            content.add(stylesKey(key), RichTextStyleSupport.adjustForEdit(array(content, stylesKey(key)), before, after));
            content.addProperty(key, after);
        }
        var variables = object(copy, "variables");
        for (var entry : List.copyOf(variables.entrySet())) {
            try {
                // Only string primitives are mapped, so numbers and booleans keep their type,
                // unlike in limitText.
                if (entry.getValue() != null && entry.getValue().isJsonPrimitive() && entry.getValue().getAsJsonPrimitive().isString()) {
                    variables.addProperty(entry.getKey(), mapper.apply(entry.getValue().getAsString()));
                }
            } catch (RuntimeException ignored) {}
        }
        return new PopupDefinition(copy);
    }

    private static JsonObject normalize(JsonObject source) {
        // Copying first leaves the caller's object untouched.
        var root = source == null ? defaults() : source.deepCopy();
        // The id is written before instanceKey is derived, so the instanceKey fallback uses the
        // cleaned id.
        root.addProperty("type", "popup_definition"); root.addProperty("version", 6); root.addProperty("id", id(root, "id", "popup")); root.addProperty("name", string(root, "name", "Popup")); root.addProperty("enabled", bool(root, "enabled", true)); root.addProperty("gui", jsonFile(string(root, "gui", DEFAULT_GUI), DEFAULT_GUI)); root.addProperty("channel", id(root, "channel", "system")); root.addProperty("priority", clamp(integer(root, "priority", 100), -10000, 10000));
        var conflict = id(root, "conflict", "replace"); if (!Set.of("replace", "queue", "stack", "ignore", "refresh").contains(conflict)) conflict = "replace"; root.addProperty("conflict", conflict); root.addProperty("instanceKey", id(root, "instanceKey", id(root, "id", "popup")));
        var content = object(root, "content");
        for (var key : List.of("title", "subtitle", "text")) {
            // A true translation flag is never reset, and text that looks like a key sets it.
            // Style ranges are normalized against the text's length.
            var text = string(content, key, ""); content.addProperty(key, text); content.addProperty(key + "TranslationKey", bool(content, key + "TranslationKey", false) || LorvifenGameEditorText.looksLikeTranslationKey(text)); content.add(stylesKey(key), RichTextStyleSupport.normalize(array(content, stylesKey(key)), text.length()));
            var fallback = "title".equals(key) ? TextBoxAlignment.CENTER : TextBoxAlignment.LEFT;
            TextBoxAlignment.put(content, TextBoxAlignment.key(key), TextBoxAlignment.from(content, TextBoxAlignment.key(key), fallback));
        }
        // Timings are clamped to 0..72000, the sound entry is rebuilt through PopupSound, and any
        // "timer" entry is removed.
        var timeline = object(root, "timeline"); timeline.addProperty("fadeInTicks", clamp(integer(timeline, "fadeInTicks", 10), 0, 72000)); timeline.addProperty("holdTicks", clamp(integer(timeline, "holdTicks", 80), 0, 72000)); timeline.addProperty("fadeOutTicks", clamp(integer(timeline, "fadeOutTicks", 20), 0, 72000)); root.add("sound", PopupSound.from(root, "sound").toJson()); root.remove("timer");
        return root;
    }

    /**
     * A missing or wrong-typed value is replaced in the parent by an empty object, so this read
     * can also write. A null root gets a detached empty object. array() behaves the same way for
     * arrays.
     */
    public static JsonObject object(JsonObject root, String key) { var e = root == null ? null : root.get(key); if (e != null && e.isJsonObject()) return e.getAsJsonObject(); var o = new JsonObject(); if (root != null) root.add(key, o); return o; }
    public static JsonArray array(JsonObject root, String key) { var e = root == null ? null : root.get(key); if (e != null && e.isJsonArray()) return e.getAsJsonArray(); var a = new JsonArray(); if (root != null) root.add(key, a); return a; }
    public static String stylesKey(String key) { return (key == null ? "" : key.trim()) + "Styles"; }
    /**
     * A value that cannot be converted, including a nested object or JSON null, yields the
     * fallback. integer and bool follow the same pattern.
     */
    public static String string(JsonObject root, String key, String fallback) { try { var e = root == null ? null : root.get(key); return e == null ? fallback : e.getAsString(); } catch (RuntimeException ignored) { return fallback; } }
    public static int integer(JsonObject root, String key, int fallback) { try { var e = root == null ? null : root.get(key); return e == null ? fallback : e.getAsInt(); } catch (RuntimeException ignored) { return fallback; } }
    public static boolean bool(JsonObject root, String key, boolean fallback) { try { var e = root == null ? null : root.get(key); return e == null ? fallback : e.getAsBoolean(); } catch (RuntimeException ignored) { return fallback; } }
    /**
     * " Area Title! " becomes "area_title_". A blank result returns the fallback unchanged.
     */
    public static String id(JsonObject root, String key, String fallback) { var value = string(root, key, fallback).trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.:-]", "_"); return value.isBlank() ? fallback : value; }
    /**
     * "\Popups\Big" becomes "Popups/Big", then "Popups/Big.json". Case is kept; only the extension
     * check ignores case, so "A.JSON" stays as it is.
     */
    public static String jsonFile(String value, String fallback) { var clean = value == null ? "" : value.trim().replace('\\', '/'); if (clean.isBlank()) clean = fallback; while (clean.startsWith("/")) clean = clean.substring(1); return clean.toLowerCase(Locale.ROOT).endsWith(".json") ? clean : clean + ".json"; }
    /**
     * The cut is made by char count; a limit of 0 yields an empty string.
     */
    private static String truncate(String value, int max) { var text = value == null ? "" : value; return text.length() <= max ? text : text.substring(0, max); }
    private static int clamp(int value, int lower, int upper) { return Math.max(lower, Math.min(upper, value)); }
}
