/*
 * Keeps dialogue condition types and optional evaluators, all guarded by the class lock. A type
 * must be registered before an evaluator can be added for it, built-in ids refuse evaluators, and
 * each id takes at most one evaluator. all and ids return types ordered by sort order, then by id.
 */
package net.lorvifen.gameeditor.api;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public final class DialogueConditionRegistry {
    /**
     * Ids for which registerEvaluator refuses to add an evaluator.
     */
    private static final Set<String> BUILTIN_RUNTIME_TYPES = Set.of(
            "tag", "stored", "cnpc_stored_data", "item", "faction_score",
            "scoreboard", "advancement", "ftb", "ftb_task");
    private static final Map<String, DialogueConditionType> TYPES = new LinkedHashMap<>();
    private static final Map<String, DialogueConditionEvaluator> EVALUATORS = new LinkedHashMap<>();

    private DialogueConditionRegistry() {
    }

    public static synchronized void register(DialogueConditionType type) {
        // A type with an existing id replaces the earlier type; any evaluator already registered
        // for that id stays.
        TYPES.put(type.id(), type);
    }

    public static synchronized List<DialogueConditionType> all() {
        // For example, sort orders 10 "b", 10 "a" and 5 "c" come back as c, a, b.
        return TYPES.values().stream()
                .sorted(Comparator.comparing(DialogueConditionType::sortOrder)
                        .thenComparing(DialogueConditionType::id))
                .toList();
    }

    public static synchronized Optional<DialogueConditionType> find(String id) {
        return Optional.ofNullable(TYPES.get(normalize(id)));
    }

    public static synchronized void registerEvaluator(String id, DialogueConditionEvaluator evaluator) {
        String normalized = normalize(id);
        if (!TYPES.containsKey(normalized)) {
            throw new IllegalStateException("dialogue condition type is not registered: " + normalized);
        }
        if (BUILTIN_RUNTIME_TYPES.contains(normalized)) {
            throw new IllegalArgumentException(
                    "built-in dialogue condition cannot be overridden: " + normalized);
        }
        if (evaluator == null) {
            throw new IllegalArgumentException("dialogue condition evaluator is null: " + normalized);
        }
        // Registering the same instance again is accepted; a different instance for an id already
        // taken throws and leaves the first one in place.
        DialogueConditionEvaluator previous = EVALUATORS.putIfAbsent(normalized, evaluator);
        if (previous != null && previous != evaluator) {
            throw new IllegalStateException(
                    "dialogue condition evaluator is already registered: " + normalized);
        }
    }

    public static synchronized Optional<DialogueConditionEvaluator> evaluator(String id) {
        return Optional.ofNullable(EVALUATORS.get(normalize(id)));
    }

    public static synchronized String[] ids() {
        // This calls the synchronized all() while already holding the same lock, which Java allows
        // because monitors are reentrant.
        return all().stream().map(DialogueConditionType::id).toArray(String[]::new);
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
