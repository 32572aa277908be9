/*
 * Keeps a process-wide map from normalized objective type id to its progress handler, and another
 * to the event kinds that handler wants. Every method is synchronized on the class, so
 * registration and lookup can run from different threads. Ids pass through QuestJson.typeId on
 * both registration and lookup, so any spelling that normalizes to the same id finds the same
 * entry.
 */
package net.lorvifen.gameeditor.quest;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public final class QuestObjectiveRuntimeRegistry {
    private static final Map<String, QuestObjectiveRuntimeHandler> HANDLERS = new LinkedHashMap<>();
    private static final Map<String, Set<QuestProgressEvent.Kind>> INTERESTS = new LinkedHashMap<>();

    private QuestObjectiveRuntimeRegistry() {
    }

    /**
     * Subscribes the handler to every event kind.
     */
    public static synchronized void register(String id, QuestObjectiveRuntimeHandler handler) {
        register(id, EnumSet.allOf(QuestProgressEvent.Kind.class), handler);
    }

    public static synchronized void register(String id, Set<QuestProgressEvent.Kind> interests,
                                             QuestObjectiveRuntimeHandler handler) {
        String normalized = QuestJson.typeId(id);
        if (normalized.isBlank() || handler == null || interests == null || interests.isEmpty()) {
            throw new IllegalArgumentException("invalid quest objective runtime registration: " + id);
        }
        // Registering the same handler instance again with equal interests is accepted silently. A
        // different handler or a different interest set for an id already taken throws.
        QuestObjectiveRuntimeHandler previous = HANDLERS.putIfAbsent(normalized, handler);
        if (previous != null && previous != handler) {
            throw new IllegalStateException("quest objective runtime already registered: " + normalized);
        }
        Set<QuestProgressEvent.Kind> normalizedInterests = Set.copyOf(interests);
        Set<QuestProgressEvent.Kind> previousInterests = INTERESTS.putIfAbsent(normalized, normalizedInterests);
        if (previousInterests != null && !previousInterests.equals(normalizedInterests)) {
            throw new IllegalStateException("quest objective interests already registered: " + normalized);
        }
    }

    public static synchronized Optional<QuestObjectiveRuntimeHandler> find(String id) {
        return Optional.ofNullable(HANDLERS.get(QuestJson.typeId(id)));
    }

    public static synchronized boolean interested(String id, QuestProgressEvent.Kind kind) {
        Set<QuestProgressEvent.Kind> interests = INTERESTS.get(QuestJson.typeId(id));
        // An unknown id or a null kind yields false.
        return kind != null && interests != null && interests.contains(kind);
    }
}
