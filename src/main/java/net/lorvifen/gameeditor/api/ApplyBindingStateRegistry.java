/*
 * Collects Apply binding state providers under normalized ids and merges their answers for one
 * player and entity. Registering under an existing id replaces that provider but keeps its place
 * in iteration order. snapshot calls every provider in that order and drops null lists, null
 * states and providers that throw. It keeps one state per target id.
 */
package net.lorvifen.gameeditor.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;

public final class ApplyBindingStateRegistry {
    /**
     * Guarded by the class lock; insertion order decides which provider wins when two report the
     * same target id.
     */
    private static final Map<String, ApplyBindingStateProvider> PROVIDERS = new LinkedHashMap<>();

    private ApplyBindingStateRegistry() {
    }

    public static synchronized void register(String providerId, ApplyBindingStateProvider provider) {
        if (provider == null) {
            throw new IllegalArgumentException("apply binding state provider is null");
        }
        PROVIDERS.put(normalizeProviderId(providerId), provider);
    }

    /**
     * Invokes providers outside the registry lock, on a copy of the registered providers.
     */
    public static List<ApplyBindingState> snapshot(ServerPlayer player, int entityId) {
        List<ApplyBindingStateProvider> providers;
        synchronized (ApplyBindingStateRegistry.class) {
            providers = new ArrayList<>(PROVIDERS.values());
        }
        // Keyed by target id; a later state for the same target replaces an earlier one.
        Map<String, ApplyBindingState> states = new LinkedHashMap<>();
        for (ApplyBindingStateProvider provider : providers) {
            try {
                List<ApplyBindingState> provided = provider.snapshot(player, entityId);
                if (provided == null) {
                    continue;
                }
                for (ApplyBindingState state : provided) {
                    if (state != null) {
                        // Replacing an entry keeps the target's first position in the result but
                        // takes the later provider's state.
                        states.put(state.targetId(), state);
                    }
                }
            } catch (Exception ignored) {
                // A failing provider is skipped.
            }
        }
        // The list is immutable and is empty when no provider returns a state.
        return List.copyOf(states.values());
    }

    private static String normalizeProviderId(String value) {
        String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9_.:-]", "_");
        if (clean.isBlank()) {
            throw new IllegalArgumentException("apply binding provider id is blank");
        }
        return clean;
    }
}
