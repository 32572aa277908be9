/*
 * Keeps registered GUI component types in a static, synchronized map from normalized id to a list,
 * so one id can carry several types as long as their GUI type sets do not overlap. Lookups return
 * the first type for an id, or the first one available for a given GUI type, in registration
 * order. Listings flatten every list and sort by sort order, then id.
 */
package net.lorvifen.gameeditor.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.lorvifen.gameeditor.layout.LayoutDomain;

public final class GuiComponentRegistry {
    private static final Map<String, List<GuiComponentType>> COMPONENTS = new LinkedHashMap<>();

    private GuiComponentRegistry() {
    }

    public static synchronized void register(GuiComponentType type) {
        if (type == null) {
            throw new IllegalArgumentException("GUI component type is null");
        }
        String id = normalize(type.id());
        List<GuiComponentType> registered = COMPONENTS.computeIfAbsent(id, ignored -> new ArrayList<>());
        for (GuiComponentType existing : registered) {
            // An identical type registered again is ignored; a different type whose GUI types
            // intersect, or where either side covers every GUI type, is rejected; anything else is
            // appended.
            if (existing.equals(type)) {
                return;
            }
            if (existing.overlaps(type)) {
                throw new IllegalStateException("GUI component is already registered for an overlapping GUI type: " + id + " [" + type.guiType() + "]");
            }
        }
        registered.add(type);
    }

    public static synchronized Optional<GuiComponentType> get(String id) {
        List<GuiComponentType> values = COMPONENTS.get(normalize(id));
        // Returns the earliest registered type for the id, whatever its GUI types.
        return values == null || values.isEmpty() ? Optional.empty() : Optional.of(values.get(0));
    }

    public static synchronized Optional<GuiComponentType> get(String id, String guiType) {
        List<GuiComponentType> values = COMPONENTS.get(normalize(id));
        if (values == null) {
            return Optional.empty();
        }
        // The requested type goes through LayoutDomain's normalization, then isAvailableFor
        // matches it against each type's own set or the "*" wildcard.
        String active = LayoutDomain.normalizeGuiType(guiType);
        return values.stream()
                .filter(value -> value.isAvailableFor(active))
                .findFirst();
    }

    public static synchronized List<GuiComponentType> all() {
        return sorted(COMPONENTS.values().stream()
                .flatMap(Collection::stream)
                .toList());
    }

    public static synchronized List<GuiComponentType> forGuiType(String guiType) {
        String active = LayoutDomain.normalizeGuiType(guiType);
        return sorted(COMPONENTS.values().stream()
                .flatMap(Collection::stream)
                .filter(type -> type.isAvailableFor(active))
                .toList());
    }

    private static List<GuiComponentType> sorted(List<GuiComponentType> values) {
        // Ties on sortOrder fall back to the normalized id; types sharing an id keep their stream
        // order because a sorted ordered stream is stable.
        return values.stream()
                .sorted(Comparator.comparingInt(GuiComponentType::sortOrder).thenComparing(GuiComponentType::id))
                .toList();
    }

    private static String normalize(String value) {
        // The same key as GuiComponentType.normalizeId, so "quest log" finds the stored "quest_log";
        // a blank id gives "", which no registered type has.
        return value == null || value.isBlank() ? "" : GuiComponentType.normalizeId(value);
    }
}
