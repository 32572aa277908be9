/*
 * Keeps, per player UUID, the animation ids that player reported for two providers,
 * "player_animator" and "better_combat". The map is concurrent. replace overwrites both lists
 * together, available reads one list by provider name, and clear or clearAll drop entries. Every
 * stored list is cleaned by sanitize.
 */
package net.lorvifen.gameeditor.npcmodel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

public final class NpcClientAnimationCatalogStore {
    private static final int MAX_ENTRIES = 2048;
    private static final Map<UUID, Catalog> CATALOGS = new ConcurrentHashMap<>();
    private NpcClientAnimationCatalogStore() {}

    public static void replace(ServerPlayer player, List<String> playerAnimator, List<String> betterCombat) {
        if (player == null) return;
        CATALOGS.put(player.getUUID(), new Catalog(sanitize(playerAnimator), sanitize(betterCombat)));
    }

    public static List<String> available(ServerPlayer player, String provider) {
        if (player == null) return List.of();
        Catalog catalog = CATALOGS.get(player.getUUID());
        if (catalog == null) return List.of();
        // Provider names must match exactly; any other name gets an empty list.
        if ("player_animator".equals(provider)) return catalog.playerAnimator();
        if ("better_combat".equals(provider)) return catalog.betterCombat();
        return List.of();
    }

    public static void clear(ServerPlayer player) {
        if (player != null) CATALOGS.remove(player.getUUID());
    }

    public static void clearAll() { CATALOGS.clear(); }

    private static List<String> sanitize(List<String> values) {
        if (values == null || values.isEmpty()) return List.of();
        // Initial capacity never exceeds the cap.
        List<String> clean = new ArrayList<>(Math.min(values.size(), MAX_ENTRIES));
        for (String value : values) {
            String animation = value == null ? "" : value.trim();
            // Entries are skipped if they are longer than 96 characters, rejected by
            // isUsableAnimationId, or already kept after trimming.
            if (animation.length() > 96 || !ModdedEntityAnimationSupport.isUsableAnimationId(animation) || clean.contains(animation)) continue;
            clean.add(animation);
            // Once 2048 ids are kept, the remaining input is ignored.
            if (clean.size() >= MAX_ENTRIES) break;
        }
        return clean.isEmpty() ? List.of() : List.copyOf(clean);
    }

    private record Catalog(List<String> playerAnimator, List<String> betterCombat) {}
}
