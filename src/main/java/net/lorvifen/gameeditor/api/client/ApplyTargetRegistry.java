/*
 * Static, class-synchronized registry of apply target descriptors keyed by lowercased id, with
 * lookups by id or by server JSON kind. Listings are ordered by sortOrder, then id.
 */
package net.lorvifen.gameeditor.api.client;

import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

public final class ApplyTargetRegistry {
    private static final Map<String, ApplyTargetDescriptor> TARGETS =
            new LinkedHashMap<>();

    private ApplyTargetRegistry() {
    }

    public static synchronized void register(ApplyTargetDescriptor descriptor) {
        if (descriptor == null) {
            throw new IllegalArgumentException("apply target descriptor is null");
        }
        // A later descriptor with the same id replaces the earlier one.
        TARGETS.put(normalize(descriptor.id()), descriptor);
    }

    public static synchronized Optional<ApplyTargetDescriptor> get(String id) {
        return Optional.ofNullable(TARGETS.get(normalize(id)));
    }

    public static synchronized Optional<ApplyTargetDescriptor> byServerJsonKind(String kind) {
        String normalized = normalize(kind);
        // When several targets share a kind, the one first in sortOrder, then id, wins. A null or
        // blank kind matches targets that have no server JSON kind.
        return sortedCopy(TARGETS.values()).stream()
                .filter(target -> normalized.equals(target.serverJsonKind()))
                .findFirst();
    }

    public static synchronized List<ApplyTargetDescriptor> all() {
        return sortedCopy(TARGETS.values());
    }

    private static List<ApplyTargetDescriptor> sortedCopy(
            Collection<ApplyTargetDescriptor> targets) {
        // Stream.toList gives an unmodifiable list, so callers cannot change the registry through
        // it.
        return targets.stream()
                .sorted(Comparator.comparingInt(ApplyTargetDescriptor::sortOrder)
                        .thenComparing(ApplyTargetDescriptor::id))
                .toList();
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
