/*
 * Holds at most one JSON picker per dialogue action id, guarded by the class lock. A picker can be
 * registered only once DialogueActionRegistry.find returns its action, and a second picker for the
 * same action replaces the first.
 */
package net.lorvifen.gameeditor.api;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

public final class DialogueActionJsonPickerRegistry {
    private static final Map<String, DialogueActionJsonPicker> PICKERS = new LinkedHashMap<>();

    private DialogueActionJsonPickerRegistry() {
    }

    public static synchronized void register(DialogueActionJsonPicker picker) {
        if (picker == null) {
            throw new IllegalArgumentException("dialogue action JSON picker is null");
        }
        if (DialogueActionRegistry.find(picker.actionId()).isEmpty()) {
            throw new IllegalStateException("dialogue action type is not registered: " + picker.actionId());
        }
        PICKERS.put(picker.actionId(), picker);
    }

    public static synchronized Optional<DialogueActionJsonPicker> find(String actionId) {
        // The lookup only trims and lower-cases the id before matching it against stored
        // normalized ids; null becomes the empty string, which no picker can have.
        return Optional.ofNullable(PICKERS.get(normalize(actionId)));
    }

    public static synchronized List<DialogueActionJsonPicker> all() {
        // Immutable snapshot in registration order.
        return List.copyOf(PICKERS.values());
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
