/*
 * Turns comma-separated text into a set of lowercase tokens and back again. Both decode and encode
 * run each token through normalizeValue, drop rejected tokens, remove duplicates and cap how many
 * are kept. encode also sorts the tokens and caps the total length, so canonicalize gives one
 * stable string for each set. matches and retainAvailable are built on decode.
 */
package net.lorvifen.gameeditor.asset;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Normalizes comma-separated allow-list fields.
 *
 * <p>An empty stored value means that no explicit restriction has been authored, so every
 * candidate matches. A non-empty value restricts matches to the listed values.</p>
 */
public final class DrmAssetFilterCodec {
    /**
     * Caps the distinct tokens kept by encode and decode: adding the 256th new token ends the
     * loop, so any later tokens are dropped.
     */
    public static final int MAX_VALUES = 256;
    public static final int MAX_VALUE_CHARS = 128;
    /**
     * Caps the total length of encoded text, counting the separating commas.
     */
    public static final int MAX_ENCODED_CHARS = 32 * 1024;

    private DrmAssetFilterCodec() {
    }

    public static String canonicalize(String encoded) {
        // Decoding then encoding maps " B,a,b " to "a,b", so inputs that differ only in case,
        // spacing, order or duplicates give the same string.
        return encode(decode(encoded));
    }

    public static String encode(Collection<String> values) {
        if (values == null || values.isEmpty()) return "";
        LinkedHashSet<String> normalized = new LinkedHashSet<>();
        for (String value : values) {
            String clean = normalizeValue(value);
            // normalizeValue returns "" for rejected tokens, so "all", overlong tokens and tokens
            // with disallowed characters are skipped rather than encoded.
            if (clean.isBlank()) continue;
            if (normalized.add(clean) && normalized.size() >= MAX_VALUES) {
                break;
            }
        }
        ArrayList<String> sorted = new ArrayList<>(normalized);
        sorted.sort(Comparator.naturalOrder());
        StringBuilder out = new StringBuilder();
        for (String value : sorted) {
            // A comma is counted before every value except the first: after "ab", the value "cde"
            // needs 4 more characters, for 6 in all. The first value that would pass the cap ends
            // the loop, so it and all later sorted values are dropped whole.
            int additional = value.length() + (out.isEmpty() ? 0 : 1);
            if (out.length() + additional > MAX_ENCODED_CHARS) break;
            if (!out.isEmpty()) out.append(',');
            out.append(value);
        }
        return out.toString();
    }

    public static Set<String> decode(String encoded) {
        if (encoded == null || encoded.isBlank()) return Set.of();
        // Longer text is cut before it is split, so the last token may come out shortened; encode
        // never produces text this long.
        if (encoded.length() > MAX_ENCODED_CHARS) encoded = encoded.substring(0, MAX_ENCODED_CHARS);
        LinkedHashSet<String> values = new LinkedHashSet<>();
        // split drops trailing empty strings, and blank middle tokens are skipped below, so
        // "a,,b," yields a and b.
        for (String raw : encoded.split(",")) {
            String clean = normalizeValue(raw);
            if (clean.isBlank()) continue;
            if (values.add(clean) && values.size() >= MAX_VALUES) break;
        }
        // The set keeps first-seen order, not the sorted order that encode uses.
        return values.isEmpty() ? Set.of() : Collections.unmodifiableSet(values);
    }

    public static boolean matches(String encoded, String value) {
        Set<String> allowed = decode(encoded);
        // When the list is not empty, the candidate is normalized first, so " Hero " matches a
        // stored "hero". A null, "all" or invalid candidate normalizes to "" and never matches.
        return allowed.isEmpty() || allowed.contains(normalizeValue(value));
    }

    public static String retainAvailable(String encoded, Collection<String> available) {
        if (encoded == null || encoded.isBlank()) return "";
        LinkedHashSet<String> candidates = new LinkedHashSet<>();
        if (available != null) {
            for (String value : available) {
                String clean = normalizeValue(value);
                if (!clean.isBlank()) candidates.add(clean);
            }
        }
        // Keeps the decoded order, and encode below sorts again. For example, "b,a,c" with
        // available ["A","c"] keeps a and c and returns "a,c".
        LinkedHashSet<String> retained = new LinkedHashSet<>(decode(encoded));
        // When no listed value is available, the stored list is kept as is, because encode would
        // return "", which decode treats as no restriction.
        retained.retainAll(candidates);
        if (retained.isEmpty()) return canonicalize(encoded);
        return encode(retained);
    }

    /** Lower-cases and trims a value; returns "" for "all", overlong or disallowed characters. */
    public static String normalizeValue(String value) {
        // Locale.ROOT makes lower-casing independent of the default locale.
        String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        if (clean.isBlank() || "all".equals(clean) || clean.length() > MAX_VALUE_CHARS
                || !clean.matches("[a-z0-9_.-]+")) {
            return "";
        }
        return clean;
    }
}
