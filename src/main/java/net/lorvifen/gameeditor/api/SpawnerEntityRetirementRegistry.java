/*
 * Keeps a static table of retirement guards keyed by a normalized id, and asks them in priority
 * order whether a spawner entity's retirement should be put off. register fills the table under
 * the class lock. shouldDefer copies the entries under that same lock, then sorts them and calls
 * the guards with the lock released.
 */
package net.lorvifen.gameeditor.api;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

/**
 * Priority-ordered extension guards that can defer spawner entity retirement.
 */
public final class SpawnerEntityRetirementRegistry {
    private static final Map<String, Entry> ENTRIES = new LinkedHashMap<>();

    private SpawnerEntityRetirementRegistry() {
    }

    public static synchronized void register(String id, int priority,
            SpawnerEntityRetirementGuard guard) {
        // Ids are compared after strip and lowercase, so " Arena " and "arena" name the same
        // guard.
        String normalized = id == null ? "" : id.strip().toLowerCase(Locale.ROOT);
        if (normalized.isBlank()) {
            throw new IllegalArgumentException("Spawner retirement guard id is blank");
        }
        if (guard == null) {
            throw new IllegalArgumentException("Spawner retirement guard is null: " + normalized);
        }
        // putIfAbsent keeps the first entry, so a repeated registration never changes the stored
        // priority.
        Entry previous = ENTRIES.putIfAbsent(normalized,
                new Entry(normalized, priority, guard));
        // This compares by reference: the same guard instance registered again passes silently,
        // while a different guard under a taken id throws.
        if (previous != null && previous.guard() != guard) {
            throw new IllegalStateException(
                    "Spawner retirement guard is already registered: " + normalized);
        }
    }

    /**
     * Returns whether any guard, checked from highest priority down, asks to defer.
     * A guard that fails is skipped.
     */
    public static boolean shouldDefer(ServerLevel level, Entity entity,
            SpawnerEntityRetirementGuard.Reason reason) {
        List<Entry> snapshot;
        synchronized (SpawnerEntityRetirementRegistry.class) {
            snapshot = new ArrayList<>(ENTRIES.values());
        }
        // Highest priority runs first, and equal priorities run in id order, so with priorities 10
        // ("b") and 10 ("a") and 5, the order is a, b, then the 5.
        snapshot.sort(Comparator.comparingInt(Entry::priority).reversed()
                .thenComparing(Entry::id));
        for (Entry entry : snapshot) {
            try {
                // The first guard that returns true ends the loop, so lower-priority guards are
                // not called.
                if (entry.guard().shouldDefer(level, entity, reason)) {
                    return true;
                }
            } catch (RuntimeException | LinkageError ignored) {
                // A failing guard counts as not deferring.
            }
        }
        return false;
    }

    private record Entry(String id, int priority, SpawnerEntityRetirementGuard guard) {
    }
}
