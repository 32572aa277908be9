/*
 * Keeps a static, ordered list of HUD data providers. register ignores null and repeated ids, so
 * the first provider registered for an id wins, and providers() returns an immutable copy.
 */
package net.lorvifen.gameeditor.hud;

import java.util.ArrayList;
import java.util.List;

public final class HudDataProviderRegistry {
    private static final List<HudDataProvider> PROVIDERS = new ArrayList<>();

    private HudDataProviderRegistry() {
    }

    public static void register(HudDataProvider provider) {
        if (provider == null || PROVIDERS.stream().anyMatch(existing -> existing.id().equals(provider.id()))) return;
        PROVIDERS.add(provider);
    }

    public static List<HudDataProvider> providers() {
        return List.copyOf(PROVIDERS);
    }
}
