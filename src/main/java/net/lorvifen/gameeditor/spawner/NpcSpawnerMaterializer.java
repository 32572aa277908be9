/*
 * Turns a spawner's source reference into a live NPC. It resolves the template, rebuilds the
 * entity from its NBT, checks that the entity is a custom NPC of the expected classification,
 * looks for free space near the spawner, attaches lease data and adds the entity to the level.
 * Failed checks, IllegalArgumentException and IOException are returned as a Result with a
 * translation key. The finally block discards any entity that was built but not added to the
 * level.
 */
package net.lorvifen.gameeditor.spawner;

import java.io.IOException;
import java.util.UUID;

import net.lorvifen.gameeditor.LorvifenGameEditorUtil;
import net.lorvifen.gameeditor.LorvifenPlatform;
import net.lorvifen.gameeditor.api.NpcClassification;
import net.lorvifen.gameeditor.api.NpcClassificationRegistry;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityProcessor;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntitySpawnRequest;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public final class NpcSpawnerMaterializer {
    private NpcSpawnerMaterializer() {
    }

    public static Result spawn(ServerLevel level,
                               BlockPos owner,
                               NpcSpawnerSourceRef source,
                               UUID leaseId,
                               NpcSpawnerSettings settings) {
        Entity entity = null;
        try {
            var template = source.resolve();
            // Any required mod that is not loaded rejects the template before an entity is built.
            if (template.requiredMods().stream().anyMatch(id -> !LorvifenPlatform.isModLoaded(id))) {
                return Result.failure("lorvifen.npc_spawner.error.required_mod");
            }
            entity = EntityType.loadEntityRecursive(
                    template.entityNbt(),
                    level,
                    new EntitySpawnRequest(EntitySpawnReason.COMMAND, false),
                    EntityProcessor.NOP
            );
            if (!(entity instanceof LivingEntity living)
                    || !LorvifenGameEditorUtil.isCustomNpc(living)) {
                return Result.failure("lorvifen.npc_spawner.error.not_customnpc");
            }
            NpcClassification classification = NpcClassificationRegistry.classify(entity);
            if (!source.expectedClassificationId().equals(classification.id())) {
                return Result.failure("lorvifen.npc_spawner.error.classification_unavailable");
            }
            // A fresh UUID keeps repeated spawns of one template from sharing the UUID stored in
            // its NBT.
            entity.setUUID(UUID.randomUUID());
            entity.setDeltaMovement(Vec3.ZERO);
            NpcSpawnerSettings safe = settings == null
                    ? NpcSpawnerSettings.DEFAULT : settings;
            BlockPos origin = owner.offset(
                    safe.offsetX(), safe.offsetY(), safe.offsetZ());
            boolean foundSpace = false;
            // A radius of 0 means one try at the exact origin; otherwise up to 8 random tries.
            // nextInt(2r + 1) - r gives offsets from -r to r on x and z: radius 3 gives nextInt(7)
            // - 3, in -3..3, and y stays unchanged.
            int attempts = safe.spawnRadius() == 0 ? 1 : 8;
            for (int attempt = 0; attempt < attempts; attempt++) {
                int dx = safe.spawnRadius() == 0
                        ? 0 : level.getRandom().nextInt(safe.spawnRadius() * 2 + 1)
                        - safe.spawnRadius();
                int dz = safe.spawnRadius() == 0
                        ? 0 : level.getRandom().nextInt(safe.spawnRadius() * 2 + 1)
                        - safe.spawnRadius();
                // Each candidate is the bottom center of its block and is accepted only if it lies
                // inside the level's bounds and the world border and causes no collision.
                Vec3 spawn = Vec3.atBottomCenterOf(origin.offset(dx, 0, dz));
                entity.snapTo(spawn.x, spawn.y, spawn.z, 0, 0);
                if (level.isInWorldBounds(entity.blockPosition())
                        && level.getWorldBorder().isWithinBounds(entity.getBoundingBox())
                        && level.noCollision(entity)) {
                    foundSpace = true;
                    break;
                }
            }
            if (!foundSpace) {
                return Result.failure("lorvifen.npc_spawner.error.spawn_space");
            }
            // Mobs lose any target carried over from the template NBT and start at full health.
            if (entity instanceof Mob mob) {
                mob.setTarget(null);
                mob.setHealth(mob.getMaxHealth());
            }
            // Lease data is attached before the entity joins the level, so it is already present
            // when the level first sees the entity.
            NpcSpawnerLeaseData.attach(entity, owner, leaseId, template.sourceId());
            if (!level.addFreshEntity(entity)) {
                return Result.failure("lorvifen.npc_spawner.error.spawn_failed");
            }
            NpcSpawnerSpawnParticles.emit(level, entity, safe);
            UUID entityUuid = entity.getUUID();
            // Spawned successfully; keep the finally block from discarding it
            entity = null;
            return new Result(true, "", entityUuid);
        } catch (IllegalArgumentException ignored) {
            // An IllegalArgumentException from any step maps to invalid_source and an IOException
            // to source_missing; the finally block still runs.
            return Result.failure("lorvifen.npc_spawner.error.invalid_source");
        } catch (IOException ignored) {
            return Result.failure("lorvifen.npc_spawner.error.source_missing");
        } finally {
            // entity is non-null here only when it was loaded but not added, which covers every
            // failure after loading as well as any exception.
            if (entity != null) {
                entity.discard();
            }
        }
    }

    /**
     * reason is a translation key on failure and empty on success; entityUuid is the spawned
     * entity's UUID on success and null otherwise.
     */
    public record Result(boolean success, String reason, UUID entityUuid) {
        static Result failure(String reason) {
            return new Result(false, reason, null);
        }
    }
}
