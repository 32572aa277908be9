/*
 * Keeps process-wide tables of dialogue action types and, for each id, at most one executor, which
 * is either a normal one or a flow one but never both. Types enter through register or the
 * runtime-only variants, and an executor can be attached only after its type is present. The
 * listing methods sort types by sort order then id, and ids() and routeIds() hide every id marked
 * runtime-only. Every public method is synchronized on the class, so the four static collections
 * are changed and read under one lock.
 */
package net.lorvifen.gameeditor.api;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public final class DialogueActionRegistry {
    /**
     * Ids whose executors can never be set: both executor-registration methods reject them,
     * although register itself still accepts a type with one of these ids.
     */
    private static final Set<String> BUILTIN_RUNTIME_TYPES = Set.of(
            "goto",
            "command",
            "go_shop",
            "go_bank",
            "go_teleporter",
            "tag",
            "close",
            "item",
            "faction_score",
            "advancement",
            "ftb_task",
            "ftb_complete",
            "gecko_animation");

    /**
     * Types keyed by the id the type itself reports; storing a type under an existing id replaces
     * the old one.
     */
    private static final Map<String, DialogueActionType> TYPES = new LinkedHashMap<>();
    /**
     * Normal and flow executors keyed by normalized id; the registration checks keep the two maps
     * disjoint, and nothing in this class ever removes an entry.
     */
    private static final Map<String, DialogueActionExecutor> EXECUTORS = new LinkedHashMap<>();
    private static final Map<String, DialogueFlowActionExecutor> FLOW_EXECUTORS = new LinkedHashMap<>();
    /**
     * Ids left out of ids() and routeIds() that still resolve through find and the executor
     * lookups.
     */
    private static final Set<String> RUNTIME_ONLY_TYPES = new LinkedHashSet<>();

    private DialogueActionRegistry() {
    }

    /**
     * Replaces any type stored under the same id and clears its runtime-only mark, so a plain
     * register after a runtime-only one makes the id listed again.
     */
    public static synchronized void register(DialogueActionType type) {
        TYPES.put(type.id(), type);
        RUNTIME_ONLY_TYPES.remove(type.id());
    }

    /**
     * The type is registered and marked runtime-only before the executor is attached. If attaching
     * fails, both steps are undone and the exception is rethrown: a type and runtime-only mark the
     * id had before are restored, and a new type is removed. A null type throws before anything
     * changes.
     */
    public static synchronized void registerRuntimeOnly(DialogueActionType type, DialogueActionExecutor executor) {
        if (type == null) {
            throw new IllegalArgumentException("runtime-only dialogue action type is null");
        }
        // Captured before register overwrites the entry, so a failed attach can put back exactly
        // what was there.
        DialogueActionType previousType = TYPES.get(type.id());
        boolean wasRuntimeOnly = RUNTIME_ONLY_TYPES.contains(type.id());
        register(type);
        // Must follow register, because register clears the mark.
        RUNTIME_ONLY_TYPES.add(type.id());
        try {
            // If this throws, the executor maps are unchanged, because putIfAbsent leaves an
            // existing entry in place; only the type and the mark need undoing.
            registerExecutor(type.id(), executor);
        } catch (RuntimeException exception) {
            undoRuntimeOnly(type, previousType, wasRuntimeOnly);
            throw exception;
        }
    }

    /**
     * Like {@link #registerRuntimeOnly} but with a flow executor. Registering a normal executor
     * for the same id after this call will throw.
     */
    public static synchronized void registerRuntimeOnlyFlow(
            DialogueActionType type,
            DialogueFlowActionExecutor executor) {
        if (type == null) {
            throw new IllegalArgumentException("runtime-only dialogue action type is null");
        }
        DialogueActionType previousType = TYPES.get(type.id());
        boolean wasRuntimeOnly = RUNTIME_ONLY_TYPES.contains(type.id());
        register(type);
        RUNTIME_ONLY_TYPES.add(type.id());
        try {
            registerFlowExecutor(type.id(), executor);
        } catch (RuntimeException exception) {
            undoRuntimeOnly(type, previousType, wasRuntimeOnly);
            throw exception;
        }
    }

    /** Restores the type and runtime-only mark the id had before a failed runtime-only registration. */
    private static void undoRuntimeOnly(DialogueActionType type, DialogueActionType previousType, boolean wasRuntimeOnly) {
        if (!wasRuntimeOnly) {
            RUNTIME_ONLY_TYPES.remove(type.id());
        }
        if (previousType != null) {
            TYPES.put(type.id(), previousType);
        } else {
            // The two-argument remove deletes the entry only while it still maps to this exact
            // type object.
            TYPES.remove(type.id(), type);
        }
    }

    /**
     * Returns an unmodifiable snapshot; types with sort orders 20, 10 and 10 and ids "b", "c" and
     * "a" come out as a(10), c(10), b(20).
     */
    public static synchronized List<DialogueActionType> all() {
        return TYPES.values().stream()
                .sorted(Comparator.comparing(DialogueActionType::sortOrder).thenComparing(DialogueActionType::id))
                .toList();
    }

    public static synchronized Optional<DialogueActionType> find(String id) {
        return Optional.ofNullable(TYPES.get(normalize(id)));
    }

    /**
     * The checks run in a fixed order: a missing type, a built-in id, a null executor, then an
     * existing flow executor, and each throws before anything is stored. Registering the same
     * executor instance again does nothing, while a different instance throws and leaves the first
     * in place. The id is trimmed and lower-cased first, so " Quest_Reward " is stored under
     * "quest_reward".
     */
    public static synchronized void registerExecutor(String id, DialogueActionExecutor executor) {
        String normalized = normalize(id);
        if (!TYPES.containsKey(normalized)) {
            throw new IllegalStateException("dialogue action type is not registered: " + normalized);
        }
        if (BUILTIN_RUNTIME_TYPES.contains(normalized)) {
            throw new IllegalArgumentException("built-in dialogue action cannot be overridden: " + normalized);
        }
        if (executor == null) {
            throw new IllegalArgumentException("dialogue action executor is null: " + normalized);
        }
        if (FLOW_EXECUTORS.containsKey(normalized)) {
            throw new IllegalStateException("dialogue flow action executor is already registered: " + normalized);
        }
        DialogueActionExecutor previous = EXECUTORS.putIfAbsent(normalized, executor);
        if (previous != null && previous != executor) {
            throw new IllegalStateException("dialogue action executor is already registered: " + normalized);
        }
    }

    public static synchronized Optional<DialogueActionExecutor> executor(String id) {
        return Optional.ofNullable(EXECUTORS.get(normalize(id)));
    }

    /**
     * Registers a flow executor for an action type. Flow executors cannot be combined with a
     * normal executor on the same action type.
     */
    public static synchronized void registerFlowExecutor(String id, DialogueFlowActionExecutor executor) {
        String normalized = normalize(id);
        if (!TYPES.containsKey(normalized)) {
            throw new IllegalStateException("dialogue action type is not registered: " + normalized);
        }
        if (BUILTIN_RUNTIME_TYPES.contains(normalized)) {
            throw new IllegalArgumentException("built-in dialogue action cannot be overridden: " + normalized);
        }
        if (executor == null) {
            throw new IllegalArgumentException("dialogue flow action executor is null: " + normalized);
        }
        // Mirrors the flow check in registerExecutor, so whichever kind of executor is attached
        // first blocks the other.
        if (EXECUTORS.containsKey(normalized)) {
            throw new IllegalStateException("dialogue action executor is already registered: " + normalized);
        }
        // As with normal executors, registering the same instance again passes silently.
        DialogueFlowActionExecutor previous = FLOW_EXECUTORS.putIfAbsent(normalized, executor);
        if (previous != null && previous != executor) {
            throw new IllegalStateException("dialogue flow action executor is already registered: " + normalized);
        }
    }

    public static synchronized Optional<DialogueFlowActionExecutor> flowExecutor(String id) {
        return Optional.ofNullable(FLOW_EXECUTORS.get(normalize(id)));
    }

    /**
     * The order follows all(), with runtime-only ids dropped.
     */
    public static synchronized String[] ids() {
        return all().stream()
                .filter(type -> !RUNTIME_ONLY_TYPES.contains(type.id()))
                .map(DialogueActionType::id)
                .toArray(String[]::new);
    }

    /**
     * Same as ids(), with an extra filter that keeps only types whose routeAction() is true.
     */
    public static synchronized String[] routeIds() {
        return all().stream()
                .filter(type -> !RUNTIME_ONLY_TYPES.contains(type.id()))
                .filter(DialogueActionType::routeAction)
                .map(DialogueActionType::id)
                .toArray(String[]::new);
    }

    public static synchronized boolean isRuntimeOnly(String id) {
        return RUNTIME_ONLY_TYPES.contains(normalize(id));
    }

    /**
     * Used by every lookup and executor registration; a null id becomes empty instead of throwing.
     */
    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
