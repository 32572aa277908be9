package net.lorvifen.gameeditor.api;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

/**
 * Extension-owned spawner retirement protection.
 *
 * <p>A guard can defer the retirement of a spawner entity for the given reason.</p>
 */
@FunctionalInterface
public interface SpawnerEntityRetirementGuard {
    /**
     * Return true to keep the entity for now. The registry treats a thrown exception as false.
     */
    boolean shouldDefer(ServerLevel level, Entity entity, Reason reason);

    enum Reason {
        SPAWNER_DISABLED,
        TRIGGER_INACTIVE,
        SOURCE_CHANGED,
        LIMIT_REDUCED,
        BLOCK_REMOVED
    }
}
