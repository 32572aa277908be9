/*
 * Holds runtime interaction providers under trimmed, lowercase ids with priorities, and asks them
 * in order when a player interacts with an NPC. A different provider under a taken id is rejected.
 * resolve returns the first result that claims the interaction, or a pass result.
 */
package net.lorvifen.gameeditor.api;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public final class NpcRuntimeInteractionRegistry {
    private static final Map<String, Entry> ENTRIES = new LinkedHashMap<>();

    private NpcRuntimeInteractionRegistry() {
    }

    public static synchronized void register(
            String providerId,
            int priority,
            NpcRuntimeInteractionProvider provider) {
        String id = normalize(providerId);
        if (id.isBlank()) {
            throw new IllegalArgumentException("NPC runtime interaction provider id is blank");
        }
        if (provider == null) {
            throw new IllegalArgumentException(
                    "NPC runtime interaction provider is null: " + id);
        }
        // Registering the same instance again does nothing and keeps the first priority; another
        // provider under the same id throws.
        Entry previous = ENTRIES.putIfAbsent(id, new Entry(id, priority, provider));
        if (previous != null && previous.provider() != provider) {
            throw new IllegalStateException(
                    "NPC runtime interaction provider is already registered: " + id);
        }
    }

    public static NpcRuntimeInteractionProvider.Result resolve(
            ServerPlayer player,
            LivingEntity npc) {
        List<Entry> snapshot;
        // Copies the entries under the lock; the providers are called after the lock is released.
        synchronized (NpcRuntimeInteractionRegistry.class) {
            snapshot = new ArrayList<>(ENTRIES.values());
        }
        // Highest priority first, ties broken by id ascending.
        snapshot.sort(Comparator.comparingInt(Entry::priority).reversed()
                .thenComparing(Entry::id));
        for (Entry entry : snapshot) {
            // An exception from a provider is not caught here and leaves resolve.
            NpcRuntimeInteractionProvider.Result result =
                    entry.provider().resolve(player, npc);
            // Null and PASS results both move on to the next provider; the first OPEN_DIALOGUE or
            // CONSUME result wins.
            if (result != null && result.owned()) {
                return result;
            }
        }
        // No provider claimed the interaction, which includes the case where none are registered.
        return NpcRuntimeInteractionProvider.Result.pass();
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    private record Entry(
            String id,
            int priority,
            NpcRuntimeInteractionProvider provider) {
    }
}
