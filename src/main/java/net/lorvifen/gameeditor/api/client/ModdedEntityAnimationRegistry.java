/*
 * Dispatches animation requests for NPC model entities to registered adapters, then to the
 * built-in support. Registration keeps one shared list ordered by descending priority, then id.
 * Play and maintain stop at the first adapter that supports the pair and reports success. The
 * animation list merges names from every supporting adapter.
 */
package net.lorvifen.gameeditor.api.client;

import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import net.lorvifen.gameeditor.npcmodel.ModdedEntityAnimationSupport;
import net.lorvifen.gameeditor.npcmodel.NpcAnimationBinding;
import net.minecraft.world.entity.LivingEntity;

/** Thread-safe global registry; adapters may target any entity from any mod. */
public final class ModdedEntityAnimationRegistry {
    /**
     * Iterating this list works on a snapshot, so a registration from another thread does not
     * disturb a loop already running.
     */
    private static final List<Entry> ENTRIES = new CopyOnWriteArrayList<>();

    private ModdedEntityAnimationRegistry() {
    }

    public static synchronized void register(ModdedEntityAnimationAdapter adapter, int priority) {
        if (adapter == null || adapter.id() == null || adapter.id().isBlank()) {
            throw new IllegalArgumentException("modded entity animation adapter and id are required");
        }
        // Registering an id again replaces the earlier adapter instead of adding a second one. The
        // sort then puts priority 10 ahead of 5, and two adapters at priority 5 in id order.
        ENTRIES.removeIf(entry -> entry.adapter().id().equals(adapter.id()));
        ENTRIES.add(new Entry(adapter, priority));
        ENTRIES.sort(Comparator.comparingInt(Entry::priority).reversed()
                .thenComparing(entry -> entry.adapter().id()));
    }

    public static boolean play(LivingEntity npc, LivingEntity modelEntity, String animation, double speed) {
        // A caller that gives no playback mode gets "once".
        return play(npc, modelEntity, animation, "once", speed);
    }

    public static boolean play(LivingEntity npc, LivingEntity modelEntity, String animation,
            String playback, double speed) {
        if (npc == null || modelEntity == null || animation == null || animation.isBlank()) return false;
        String cleanPlayback = normalizePlayback(playback);
        // An adapter that is unsupported, returns false or throws a RuntimeException is skipped,
        // and the next one by priority is tried.
        for (Entry entry : ENTRIES) {
            try {
                if (entry.adapter().supports(npc, modelEntity)
                        && entry.adapter().play(npc, modelEntity, animation,
                        cleanPlayback, clampSpeed(speed))) {
                    return true;
                }
            } catch (RuntimeException ignored) {
                // One incompatible optional bridge must not break another mod's NPC.
            }
        }
        // Fall back to the built-in support when no adapter handled it.
        return ModdedEntityAnimationSupport.play(modelEntity, animation.trim(),
                cleanPlayback, clampSpeed(speed));
    }

    /**
     * Mirrors play, but calls each adapter's maintain, which defaults to false. An adapter that
     * does not override it therefore leaves the request to the built-in support.
     */
    public static boolean maintain(LivingEntity npc, LivingEntity modelEntity, String animation,
            String playback, double speed) {
        if (npc == null || modelEntity == null || animation == null || animation.isBlank()) return false;
        String cleanPlayback = normalizePlayback(playback);
        for (Entry entry : ENTRIES) {
            try {
                if (entry.adapter().supports(npc, modelEntity)
                        && entry.adapter().maintain(npc, modelEntity, animation,
                        cleanPlayback, clampSpeed(speed))) {
                    return true;
                }
            } catch (RuntimeException ignored) {
            }
        }
        return ModdedEntityAnimationSupport.maintain(modelEntity, animation.trim(),
                cleanPlayback, clampSpeed(speed));
    }

    public static List<String> animations(LivingEntity npc, LivingEntity modelEntity) {
        if (npc == null || modelEntity == null) return List.of();
        Set<String> ids = new LinkedHashSet<>();
        // Unlike play, this asks every supporting adapter. The LinkedHashSet keeps first-seen
        // order and drops duplicates, so adapter names come in priority order ahead of built-in
        // ones.
        for (Entry entry : ENTRIES) {
            try {
                if (entry.adapter().supports(npc, modelEntity)) ids.addAll(
                        entry.adapter().animations(npc, modelEntity));
            } catch (RuntimeException ignored) {
            }
        }
        ModdedEntityAnimationSupport.collect(modelEntity, ids);
        // Removes blank or null names from adapters and from the built-in collector before the
        // immutable copy is made.
        ids.removeIf(id -> id == null || id.isBlank());
        return List.copyOf(ids);
    }

    private static double clampSpeed(double speed) {
        // For example, 50 becomes 32 and -1 becomes 0, while NaN or infinity resets to 1.0.
        return Double.isFinite(speed) ? Math.max(0.0, Math.min(32.0, speed)) : 1.0;
    }

    private static String normalizePlayback(String playback) {
        // Any name for which playbackFromName yields null falls back to "once".
        String normalized = NpcAnimationBinding.playbackFromName(playback);
        return normalized == null ? "once" : normalized;
    }

    private record Entry(ModdedEntityAnimationAdapter adapter, int priority) {
    }
}
