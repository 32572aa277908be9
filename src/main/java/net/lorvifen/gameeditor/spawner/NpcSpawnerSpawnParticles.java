/*
 * Shows a burst of PARTICLE_COUNT particles at a spawned entity's mid-height when its settings
 * enable spawn particles, with the spread scaled to the entity's bounding box.
 */
package net.lorvifen.gameeditor.spawner;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

final class NpcSpawnerSpawnParticles {
    private static final int PARTICLE_COUNT = 32;

    private NpcSpawnerSpawnParticles() {
    }

    static void emit(ServerLevel level, Entity entity, NpcSpawnerSettings settings) {
        if (level == null || entity == null || settings == null || !settings.spawnParticles()) {
            return;
        }
        // Floors keep small mobs visible: width 0.6 gives 0.33, raised to 0.35, and height 1.8
        // gives 0.63, which is above the 0.55 floor.
        double horizontalSpread = Math.max(0.35, entity.getBbWidth() * 0.55);
        double verticalSpread = Math.max(0.55, entity.getBbHeight() * 0.35);
        level.sendParticles(
                settings.spawnParticleType().particle(),
                entity.getX(),
                entity.getY() + entity.getBbHeight() * 0.5,
                entity.getZ(),
                PARTICLE_COUNT,
                horizontalSpread,
                verticalSpread,
                horizontalSpread,
                0.03);
    }
}
