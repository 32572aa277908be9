/*
 * Holds NPC classification providers under lowercase ids, each with a priority. classify copies
 * the entries under the class lock, then asks the providers from highest priority down until one
 * returns a non-null classification. If none does, it falls back to a generic classification built
 * from the entity's display name.
 */
package net.lorvifen.gameeditor.api;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.world.entity.Entity;

/** NPC分類provider登録口。 */
public final class NpcClassificationRegistry {
    private static final Map<String, Entry> ENTRIES = new LinkedHashMap<>();

    private NpcClassificationRegistry() {
    }

    public static synchronized void register(
            String providerId,
            int priority,
            NpcClassificationProvider provider) {
        // Strips and lowercases the id, so " Guards " and "guards" name the same provider.
        String id = normalizeProviderId(providerId);
        if (id.isBlank()) {
            throw new IllegalArgumentException("NPC classification provider id is blank");
        }
        if (provider == null) {
            throw new IllegalArgumentException(
                    "NPC classification provider is null: " + id);
        }
        // Registering the same instance again under an id does nothing and keeps the first
        // priority; a different provider under a taken id throws.
        Entry previous = ENTRIES.putIfAbsent(id,
                new Entry(id, priority, provider));
        if (previous != null && previous.provider() != provider) {
            throw new IllegalStateException(
                    "NPC classification provider is already registered: " + id);
        }
    }

    public static NpcClassification classify(Entity entity) {
        List<Entry> snapshot;
        // Only the copy is made under the lock, so providers run without holding it.
        synchronized (NpcClassificationRegistry.class) {
            snapshot = new ArrayList<>(ENTRIES.values());
        }
        // Highest priority runs first and ties go by id: priorities 10 "c", 5 "b" and 5 "a" run as
        // c, a, b.
        snapshot.sort(Comparator.comparingInt(Entry::priority).reversed()
                .thenComparing(Entry::id));
        for (Entry entry : snapshot) {
            try {
                NpcClassification result = entry.provider().classify(entity);
                // A null result means this provider has no answer, so the next one is asked.
                if (result == null) {
                    continue;
                }
                return result;
            } catch (RuntimeException | LinkageError ignored) {
                // 壊れたprovider1件で分類全体を失敗させない。
            }
        }
        // Reached when no provider answered or every provider threw; a null entity gives an empty
        // name.
        String name = entity == null ? "" : entity.getDisplayName().getString();
        return NpcClassification.generic(name);
    }

    /**
     * Returns ids in registration order, as an unmodifiable copy.
     */
    public static synchronized List<String> providerIds() {
        return List.copyOf(ENTRIES.keySet());
    }

    private static String normalizeProviderId(String value) {
        return value == null ? "" : value.strip().toLowerCase(Locale.ROOT);
    }

    private record Entry(String id,
                         int priority,
                         NpcClassificationProvider provider) {
    }
}
