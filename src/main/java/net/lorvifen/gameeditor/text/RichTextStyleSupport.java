/*
 * Keeps styled character ranges, stored as JSON objects with start, end, color and four flags,
 * consistent with the text they describe. styles parses an array leniently into clamped Style
 * records, and normalize writes them back. adjustForEdit moves ranges after the text changes, and
 * replaceSelection swaps the ranges that touch a selection. At render time, resolvedStyles maps
 * ranges onto the displayed text and styleAt picks the range for one index, with later entries
 * taking precedence.
 */
package net.lorvifen.gameeditor.text;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class RichTextStyleSupport {

    /**
     * styles stops reading once this many valid ranges are collected, so any further entries in
     * the array are dropped.
     */
    public static final int MAX_STYLES = 256;

    private RichTextStyleSupport() {}

    /**
     * A half-open range [start, end) of string indices with a #RRGGBB colour and four formatting
     * flags.
     */
    public record Style(
            int start,
            int end,
            String color,
            boolean bold,
            boolean italic,
            boolean underline,
            boolean strikethrough
    ) {
        /**
         * A negative start becomes 0, an end below start is raised to start, and an invalid colour
         * becomes #E0E0E0; for example, (-3, -5, "abc123") becomes (0, 0, "#ABC123").
         */
        public Style {
            start = Math.max(0, start);
            end = Math.max(start, end);
            color = normalizeColor(color);
        }

        public JsonObject toJson() {
            JsonObject object = new JsonObject();
            object.addProperty("start", start);
            object.addProperty("end", end);
            object.addProperty("color", color);
            object.addProperty("bold", bold);
            object.addProperty("italic", italic);
            object.addProperty("underline", underline);
            object.addProperty("strikethrough", strikethrough);
            return object;
        }
    }

    /**
     * Round-trips through styles, so the output is clamped to textLength, drops empty and
     * malformed entries, fills in defaults and holds at most MAX_STYLES entries. A null source or
     * a non-positive length gives an empty array.
     */
    public static JsonArray normalize(JsonArray source, int textLength) {
        JsonArray result = new JsonArray();
        for (Style style : styles(source, textLength)) result.add(style.toJson());
        return result;
    }

    /**
     * Finds the one changed span by trimming the common prefix and common suffix of the old and
     * new text, then moves each range. For example, "abc" to "aXbc" gives prefix 1, oldEnd 1,
     * newEnd 2 and delta 1, so a range [2,3) over "c" becomes [3,4).
     */
    public static JsonArray adjustForEdit(JsonArray source, String oldRaw, String newRaw) {
        String before = oldRaw == null ? "" : oldRaw;
        String after = newRaw == null ? "" : newRaw;
        JsonArray input = source == null ? new JsonArray() : source;
        if (before.equals(after)) return normalize(input, after.length());
        int prefix = 0;
        int limit = Math.min(before.length(), after.length());
        while (prefix < limit && before.charAt(prefix) == after.charAt(prefix)) prefix++;
        int oldEnd = before.length();
        int newEnd = after.length();
        // The suffix scan stops at the prefix on both sides so the two never overlap; "aa" to
        // "aaa" gives prefix 2, oldEnd 2, newEnd 3.
        while (oldEnd > prefix && newEnd > prefix && before.charAt(oldEnd - 1) == after.charAt(newEnd - 1)) {
            oldEnd--;
            newEnd--;
        }
        int oldChanged = oldEnd - prefix;
        int newChanged = newEnd - prefix;
        int delta = newChanged - oldChanged;
        JsonArray adjusted = new JsonArray();
        for (Style style : styles(input, before.length())) {
            int start = style.start();
            int end = style.end();
            if (end <= prefix) {
                // Entire range remains untouched.
            } else if (start >= oldEnd) {
                start += delta;
                end += delta;
            } else {
                if (start > prefix) start = newEnd;
                end = end >= oldEnd ? end + delta : Math.min(end, newEnd);
            }
            // The start is clamped before the end so the end can never drop below it; empty
            // results are skipped.
            start = clamp(start, 0, after.length());
            end = clamp(end, start, after.length());
            if (end > start) adjusted.add(new Style(start, end, style.color(), style.bold(), style.italic(), style.underline(), style.strikethrough()).toJson());
        }
        return normalize(adjusted, after.length());
    }

    /**
     * Drops every stored entry that overlaps the selection in any way, including partly
     * overlapping ones, which are not trimmed. If a style is given and the selection is non-empty,
     * it then appends that style over the selection, so styleAt prefers it. Reversed bounds are
     * swapped and a negative start becomes 0. Kept entries are copied unchanged, and an entry
     * without a readable end reads as -1, so it never overlaps.
     */
    public static JsonArray replaceSelection(JsonArray source, int start, int end, Style style) {
        int safeStart = Math.max(0, Math.min(start, end));
        int safeEnd = Math.max(safeStart, Math.max(start, end));
        JsonArray next = new JsonArray();
        if (source != null) {
            for (JsonElement element : source) {
                if (element == null || !element.isJsonObject()) continue;
                JsonObject object = element.getAsJsonObject();
                int existingStart = integer(object, "start", -1);
                int existingEnd = integer(object, "end", -1);
                if (existingStart < safeEnd && existingEnd > safeStart) continue;
                next.add(object.deepCopy());
            }
        }
        if (style != null && safeEnd > safeStart) next.add(new Style(safeStart, safeEnd, style.color(), style.bold(), style.italic(), style.underline(), style.strikethrough()).toJson());
        return next;
    }

    /**
     * Reads entries in array order. A missing start becomes 0 after clamping, while a missing or
     * invalid end collapses onto the start, so that entry is skipped. The colour defaults to
     * #E0E0E0 and the flags default to false, and the returned list is unmodifiable.
     */
    public static List<Style> styles(JsonArray source, int textLength) {
        if (source == null || textLength <= 0) return List.of();
        List<Style> styles = new ArrayList<>();
        for (JsonElement element : source) {
            if (element == null || !element.isJsonObject()) continue;
            JsonObject object = element.getAsJsonObject();
            int start = clamp(integer(object, "start", -1), 0, textLength);
            int end = clamp(integer(object, "end", -1), start, textLength);
            if (end <= start) continue;
            styles.add(new Style(
                    start,
                    end,
                    string(object, "color", "#E0E0E0"),
                    bool(object, "bold"),
                    bool(object, "italic"),
                    bool(object, "underline"),
                    bool(object, "strikethrough")));
            if (styles.size() >= MAX_STYLES) break;
        }
        return List.copyOf(styles);
    }

    /**
     * Maps styles of the source text onto the resolved text. When the source was
     * rewritten, only ranges covering the whole source are kept, stretched over the
     * resolved text; all other ranges are dropped.
     */
    public static List<Style> resolvedStyles(JsonArray source,
                                             int sourceLength,
                                             int resolvedLength,
                                             boolean resourceRewritten) {
        return resolvedStyles(styles(source, Math.max(0, sourceLength)), sourceLength, resolvedLength, resourceRewritten);
    }

    /**
     * Example for the rewritten case: with source length 5 and resolved length 12, [0,5) becomes
     * [0,12) and [1,5) is dropped. Without rewriting, positions are kept but clamped to the
     * resolved length, so a range past the end shrinks or vanishes.
     */
    public static List<Style> resolvedStyles(List<Style> source,
                                             int sourceLength,
                                             int resolvedLengthValue,
                                             boolean resourceRewritten) {
        int safeSourceLength = Math.max(0, sourceLength);
        int resolvedLength = Math.max(0, resolvedLengthValue);
        if (!resourceRewritten) {
            List<Style> copied = new ArrayList<>();
            for (Style style : source == null ? List.<Style>of() : source) {
                int start = clamp(style.start(), 0, resolvedLength);
                int end = clamp(style.end(), start, resolvedLength);
                if (end > start) copied.add(new Style(start, end, style.color(), style.bold(), style.italic(), style.underline(), style.strikethrough()));
            }
            return List.copyOf(copied);
        }
        if (safeSourceLength == 0 || resolvedLength == 0) return List.of();
        List<Style> scale = new ArrayList<>();
        for (Style style : source == null ? List.<Style>of() : source) {
            if (style.start() == 0 && style.end() >= safeSourceLength) scale.add(new Style(0, resolvedLength, style.color(), style.bold(), style.italic(), style.underline(), style.strikethrough()));
        }
        return List.copyOf(scale);
    }

    /**
     * Checks every range and keeps the last one containing the index, so later entries override
     * earlier ones. It returns null when no range matches or the list is null.
     */
    public static Style styleAt(List<Style> styles, int character) {
        Style result = null;
        if (styles == null) return null;
        for (Style style : styles) {
            if (style.start() <= character && character < style.end()) result = style;
        }
        return result;
    }

    /**
     * Parses the digits after '#' and forces the alpha byte to opaque, so #FF8800 gives
     * 0xFFFF8800. On any parse failure the fallback is returned as given, with no alpha added.
     */
    public static int color(Style style, int fallback) {
        if (style == null) return fallback;
        try { return 0xFF000000 | Integer.parseInt(style.color().substring(1), 16); }
        catch (RuntimeException ignored) { return fallback; }
    }

    /**
     * A missing key gives the fallback, and so does a value Gson cannot read as an int, because
     * the exception is caught.
     */
    private static int integer(JsonObject object, String key, int fallback) {
        try { JsonElement element = object == null ? null : object.get(key); return element == null ? fallback : element.getAsInt(); }
        catch (RuntimeException ignored) { return fallback; }
    }

    private static String string(JsonObject object, String key, String fallback) {
        try { JsonElement element = object == null ? null : object.get(key); return element == null ? fallback : element.getAsString(); }
        catch (RuntimeException ignored) { return fallback; }
    }

    /**
     * Only a value readable as true counts; missing or unreadable values give false.
     */
    private static boolean bool(JsonObject object, String key) {
        try { JsonElement element = object == null ? null : object.get(key); return element != null && element.getAsBoolean(); }
        catch (RuntimeException ignored) { return false; }
    }

    /**
     * Accepts six hex digits with or without a leading '#' and surrounding spaces, and returns
     * them in upper case. Anything else, including three-digit forms and the empty string, becomes
     * #E0E0E0.
     */
    private static String normalizeColor(String value) {
        String color = value == null ? "" : value.trim();
        if (!color.startsWith("#")) color = "#" + color;
        return color.matches("#[0-9a-fA-F]{6}") ? color.toUpperCase(Locale.ROOT) : "#E0E0E0";
    }

    /**
     * If minimum exceeds maximum, minimum wins.
     */
    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
