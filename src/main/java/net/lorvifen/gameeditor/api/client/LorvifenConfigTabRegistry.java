/*
 * Static, class-synchronized registry of config tab descriptors keyed by lowercased id.
 * Registration is filtered by DrmExtensionOwnership, and all returns the tabs ordered by
 * sortOrder, then id.
 */
package net.lorvifen.gameeditor.api.client;

import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.lorvifen.gameeditor.api.DrmExtensionOwnership;

public final class LorvifenConfigTabRegistry {
    private static final Map<String, LorvifenConfigTabDescriptor> TABS = new LinkedHashMap<>();

    private LorvifenConfigTabRegistry() {
    }

    public static synchronized void register(LorvifenConfigTabDescriptor descriptor) {
        if (descriptor == null) {
            throw new IllegalArgumentException("config tab descriptor is null");
        }
        String id = normalize(descriptor.id());
        // A descriptor whose id is turned down is dropped without an error.
        if (!DrmExtensionOwnership.accepts(id)) {
            return;
        }
        // Registering the same id again replaces the earlier descriptor.
        TABS.put(id, descriptor);
    }

    public static synchronized Optional<LorvifenConfigTabDescriptor> get(String id) {
        return Optional.ofNullable(TABS.get(normalize(id)));
    }

    public static synchronized List<LorvifenConfigTabDescriptor> all() {
        return sortedCopy(TABS.values());
    }

    private static List<LorvifenConfigTabDescriptor> sortedCopy(
            Collection<LorvifenConfigTabDescriptor> tabs) {
        // Lower sortOrder comes first, so tabs at 0 come before tabs at 10, and tabs with equal
        // order are listed by id. The returned list is unmodifiable.
        return tabs.stream()
                .sorted(Comparator.comparingInt(LorvifenConfigTabDescriptor::sortOrder)
                        .thenComparing(LorvifenConfigTabDescriptor::id))
                .toList();
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
