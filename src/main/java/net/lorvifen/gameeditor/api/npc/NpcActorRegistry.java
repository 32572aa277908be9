/*
 * Keeps up to 64 NPC providers, each tied to its own id and entity type, and maps an entity to the
 * most specific provider whose type it extends. Lookups are cached per concrete class, and the
 * cache is cleared whenever a registration is added or removed. find builds an NpcActor from the
 * matching factory and falls back to the built-in CustomNPCs bridge only when no provider matches.
 */
package net.lorvifen.gameeditor.api.npc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

import net.minecraft.world.entity.LivingEntity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registry of NPC providers keyed by entity type, with a cached type lookup.
 */
public final class NpcActorRegistry {
    public static final int API_VERSION = 1;
    public static final String CUSTOM_NPCS = "customnpcs:npc";
    /**
     * Insertion order is kept, so providerIds lists providers in registration order.
     */
    private static final Map<String, Entry> ENTRIES = new LinkedHashMap<>();
    /**
     * Caches empty results too, so repeated lookups for non-NPC classes skip the scan.
     */
    private static final Map<Class<?>, Optional<Entry>> TYPES = new HashMap<>();
    private static final Logger LOGGER = LoggerFactory.getLogger(NpcActorRegistry.class);

    private NpcActorRegistry() {
    }

    /**
     * The id is trimmed and must be namespaced, and CUSTOM_NPCS is reserved. The returned handle
     * removes only this exact entry, so closing a stale handle after the same id is registered
     * again leaves the new entry alone.
     */
    public static synchronized <T extends LivingEntity> AutoCloseable register(
            String id, Class<T> type, Function<T, ? extends NpcActorAccess> factory) {
        String key = id == null ? "" : id.trim();
        if (!key.matches("[a-z0-9_.-]+:[a-z0-9_./-]+") || CUSTOM_NPCS.equals(key)) {
            throw new IllegalArgumentException("npc_provider_id");
        }
        Objects.requireNonNull(type, "actorType");
        Objects.requireNonNull(factory, "factory");
        // At most 64 providers, each with its own id and entity type.
        if (ENTRIES.size() >= 64 || ENTRIES.containsKey(key)
                || ENTRIES.values().stream().anyMatch(existing -> existing.type == type)) {
            throw new IllegalStateException("npc_provider_duplicate_or_limit");
        }

        // The cast cannot fail for entities reached through provider, which only picks entries
        // whose type the entity's class is assignable to.
        Entry entry = new Entry(key, type, entity -> factory.apply(type.cast(entity)));
        ENTRIES.put(key, entry);
        TYPES.clear();
        return () -> {
            synchronized (NpcActorRegistry.class) {
                if (ENTRIES.remove(key, entry)) TYPES.clear();
            }
        };
    }

    private static synchronized Optional<Entry> provider(Class<?> type) {
        Optional<Entry> cached = TYPES.get(type);
        if (cached != null) return cached;
        Entry chosen = null;
        for (Entry entry : ENTRIES.values()) {
            if (!entry.type.isAssignableFrom(type)) continue;
            // Example: with entries for A and its subclass B, a class C extending B matches both,
            // and B wins because A is assignable from B. For two unrelated matching types the
            // first registered stays chosen.
            if (chosen == null || chosen.type.isAssignableFrom(entry.type)) chosen = entry;
        }
        Optional<Entry> result = Optional.ofNullable(chosen);
        // At 2048 cached classes the whole cache is dropped rather than evicting single entries.
        if (TYPES.size() >= 2048) TYPES.clear();
        TYPES.put(type, result);
        return result;
    }

    public static boolean isCustomNpc(LivingEntity entity) {
        // CustomNPCs is optional, so its entities are recognized by package name.
        return entity != null && entity.getClass().getName().startsWith("noppes.npcs.entity.");
    }

    public static boolean isNpc(LivingEntity entity) {
        return entity != null && (isCustomNpc(entity) || provider(entity.getClass()).isPresent());
    }

    /**
     * Resolves the registered provider for the entity, falling back to the
     * built-in CustomNPCs bridge.
     */
    public static Optional<NpcActor> find(LivingEntity entity) {
        if (entity == null) return Optional.empty();
        // A provider that throws or returns null gives empty here and does not fall back to the
        // CustomNPCs bridge.
        Optional<Entry> entry = provider(entity.getClass());
        if (entry.isPresent()) {
            try {
                NpcActorAccess access = entry.get().factory.apply(entity);
                return access == null ? Optional.empty()
                        : Optional.of(new NpcActor(entry.get().id, entity, access));
            } catch (RuntimeException | LinkageError exception) {
                LOGGER.error("NPC provider {} failed for {}", entry.get().id,
                        entity.getClass().getName(), exception);
                return Optional.empty();
            }
        }
        return isCustomNpc(entity)
                ? Optional.of(new NpcActor(CUSTOM_NPCS, entity, new CustomNpcActorAccess(entity)))
                : Optional.empty();
    }

    /** Like {@link #find}, but only for registered providers, never the CustomNPCs bridge. */
    public static Optional<NpcActor> extension(LivingEntity entity) {
        return entity != null && provider(entity.getClass()).isPresent() ? find(entity) : Optional.empty();
    }

    public static synchronized List<String> providerIds() {
        ArrayList<String> ids = new ArrayList<>();
        // CUSTOM_NPCS is always listed first, whether or not that mod is present.
        ids.add(CUSTOM_NPCS);
        ids.addAll(ENTRIES.keySet());
        return List.copyOf(ids);
    }

    private record Entry(String id, Class<? extends LivingEntity> type,
                         Function<LivingEntity, ? extends NpcActorAccess> factory) {
    }
}
