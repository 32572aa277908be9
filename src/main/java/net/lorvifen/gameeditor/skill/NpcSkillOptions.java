/*
 * Turns skill options into a bounded string-to-string map. Keys are lowercased and must be 1–48
 * characters from [a-z0-9_.-], values are trimmed and cut to 256 characters, and at most 32
 * entries are kept. The builder methods add entries to an insertion-ordered map that snapshot
 * copies. parse accepts a builder, a Map, or text holding either a JSON object or comma- or
 * semicolon-separated key=value or key:value pairs. The builder drops bad input without a word,
 * while parse throws IllegalArgumentException on oversized or malformed input.
 */
package net.lorvifen.gameeditor.skill;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** Bounded per-invocation options supplied by JavaScript or drmSkill.options(). */
public final class NpcSkillOptions {
    private final LinkedHashMap<String, String> values = new LinkedHashMap<>();

    /**
     * An invalid key is ignored, and a null value removes the key. Once 32 keys exist, new keys
     * are ignored but existing keys can still be overwritten. A non-primitive value leaves any
     * existing entry untouched.
     */
    public NpcSkillOptions set(String key, Object value) {
        String normalizedKey = normalizeKey(key);
        if (normalizedKey.isBlank()) return this;
        if (value == null) {
            values.remove(normalizedKey);
            return this;
        }
        if (values.size() >= 32 && !values.containsKey(normalizedKey)) {
            return this;
        }
        String normalized = primitiveText(value);
        if (normalized != null) {
            values.put(normalizedKey, boundedValue(normalized));
        }
        return this;
    }

    public NpcSkillOptions affectNpcs(boolean value) {
        // Stored as the text true or false under the normalised key affectnpcs.
        return set("affectNpcs", value);
    }

    public NpcSkillOptions clear() {
        values.clear();
        return this;
    }

    public int size() {
        return values.size();
    }

    Map<String, String> snapshot() {
        // Map.copyOf returns an immutable copy, so later set or clear calls don't change a
        // snapshot already taken.
        return values.isEmpty() ? Map.of() : Map.copyOf(values);
    }

    /**
     * Any type other than these, including a bare number, is rejected.
     */
    static Map<String, String> parse(Object raw) {
        if (raw == null) return Map.of();
        if (raw instanceof NpcSkillOptions options) return options.snapshot();
        if (raw instanceof Map<?, ?> map) return parseMap(map);
        if (raw instanceof CharSequence text) return parseText(text.toString());
        throw new IllegalArgumentException(
                "skill options must be a JavaScript object, drmSkill.options(), or key=value text");
    }

    private static Map<String, String> parseMap(Map<?, ?> map) {
        // The raw entry count is checked before any filtering, so 33 entries fail even if some
        // would be dropped.
        if (map.size() > 32) {
            throw new IllegalArgumentException("too many skill options");
        }
        LinkedHashMap<String, String> result = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            put(result, entry.getKey() == null ? "" : entry.getKey().toString(), entry.getValue());
        }
        return result.isEmpty() ? Map.of() : Map.copyOf(result);
    }

    private static Map<String, String> parseText(String text) {
        String stripped = text == null ? "" : text.trim();
        if (stripped.isBlank()) return Map.of();
        // The limit applies after trimming.
        if (stripped.length() > 2048) {
            throw new IllegalArgumentException("skill options text is too long");
        }
        // Brace-wrapped text is tried as JSON first. If parsing fails or gives a non-object, the
        // braces are stripped and the inside is read as pairs, so {a=1} is read as a=1.
        if (stripped.startsWith("{") && stripped.endsWith("}")) {
            try {
                JsonElement parsed = JsonParser.parseString(stripped);
                if (parsed.isJsonObject()) return parseJson(parsed.getAsJsonObject());
            } catch (RuntimeException ignored) {
                // Fall back to simple key/value pairs inside the braces.
            }
            stripped = stripped.substring(1, stripped.length() - 1).trim();
        }
        return parsePairs(stripped);
    }

    private static Map<String, String> parseJson(JsonObject object) {
        if (object.size() > 32) {
            throw new IllegalArgumentException("too many skill options");
        }
        LinkedHashMap<String, String> result = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            JsonElement value = entry.getValue();
            // Nested objects, arrays and JSON nulls are skipped; numbers and booleans become text
            // through getAsString.
            if (value == null || value.isJsonNull() || !value.isJsonPrimitive()) continue;
            put(result, entry.getKey(), value.getAsString());
        }
        return result.isEmpty() ? Map.of() : Map.copyOf(result);
    }

    private static Map<String, String> parsePairs(String text) {
        LinkedHashMap<String, String> result = new LinkedHashMap<>();
        if (text.isBlank()) return Map.of();
        // Splitting on commas and semicolons means no value can contain either character.
        for (String segment : text.split("[,;]")) {
            String trimmed = segment.trim();
            if (trimmed.isBlank()) continue;
            int equals = trimmed.indexOf('=');
            int colon = trimmed.indexOf(':');
            // The earlier of = and : separates key from value; time:12=3 gives key time and value
            // 12=3.
            int split = equals < 0 ? colon : colon < 0 ? equals : Math.min(equals, colon);
            // 0 means an empty key and -1 means no separator; both are rejected.
            if (split <= 0) {
                throw new IllegalArgumentException("skill option must use key=value");
            }
            String key = stripQuotes(trimmed.substring(0, split).trim());
            String value = stripQuotes(trimmed.substring(split + 1).trim());
            put(result, key, value);
            // Checked after each insert, so a 33rd distinct key throws; a repeated key overwrites
            // the earlier value and doesn't add to the count.
            if (result.size() > 32) {
                throw new IllegalArgumentException("too many skill options");
            }
        }
        return result.isEmpty() ? Map.of() : Map.copyOf(result);
    }

    private static void put(Map<String, String> output, String key, Object value) {
        String normalizedKey = normalizeKey(key);
        String rawValue = primitiveText(value);
        // Bad keys and non-primitive values are dropped silently on every parse path.
        if (normalizedKey.isBlank() || rawValue == null) return;
        output.put(normalizedKey, boundedValue(rawValue));
    }

    private static String normalizeKey(String value) {
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        // A key that doesn't match becomes empty, which every caller treats as "drop"; Fire Rate
        // fails because of its space.
        return normalized.matches("[a-z0-9_.-]{1,48}") ? normalized : "";
    }

    private static String primitiveText(Object value) {
        if (value instanceof CharSequence || value instanceof Number
                || value instanceof Boolean || value instanceof Character) {
            return value.toString();
        }
        return null;
    }

    private static String boundedValue(String value) {
        String normalized = value == null ? "" : value.trim();
        // Trimming happens before the cut, so the 256 characters kept start at the first non-blank
        // character.
        return normalized.length() > 256
                ? normalized.substring(0, 256)
                : normalized;
    }

    private static String stripQuotes(String value) {
        if (value == null || value.length() < 2) return value == null ? "" : value;
        char first = value.charAt(0);
        char last = value.charAt(value.length() - 1);
        // Only one pair of matching outer quotes is removed; 'fast' becomes fast, while mismatched
        // quotes are kept.
        if ((first == '"' && last == '"') || (first == '\'' && last == '\'')) {
            return value.substring(1, value.length() - 1);
        }
        return value;
    }
}
