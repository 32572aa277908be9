package net.lorvifen.gameeditor;

import java.util.LinkedHashMap;
import java.util.Map;

/** Client-side field sync bookkeeping independent of Minecraft focus objects. */
public final class EditorFieldSyncState {
    /**
     * Insertion-ordered map from field id to the last tracked text. Values are never null because
     * clean() turns null into the empty string.
     */
    private final Map<String, String> syncedValues = new LinkedHashMap<>();

    public void clear() {
        syncedValues.clear();
    }

    public void track(String fieldId, String text) {
        if (fieldId != null) syncedValues.put(fieldId, clean(text));
    }

    /**
     * Records the value and returns {@code true} when the field is seen for the
     * first time or its value differs from the last tracked one.
     */
    public boolean shouldSynchronize(String fieldId, String text) {
        if (fieldId == null) return false;
        String value = clean(text);
        boolean first = !syncedValues.containsKey(fieldId);
        String previous = syncedValues.put(fieldId, value);
        // The first sighting returns true even for empty text. After that, null and empty text
        // compare as equal.
        return first || !value.equals(previous);
    }

    private static String clean(String text) {
        return text == null ? "" : text;
    }
}
