// Stand-in for Minecraft's ProjectileUtil: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    private ProjectileUtil() {
    }

    /** The nearest entity in the search box whose (slightly grown) box the segment from -> to crosses. */
    public static EntityHitResult getEntityHitResult(Entity shooter, Vec3 from, Vec3 to, AABB search, Predicate<Entity> filter, double maxDistanceSqr) {
        double best = maxDistanceSqr;
        Entity hitEntity = null;
        Vec3 hitPoint = null;
        for (Entity entity : shooter.level().getEntities(shooter, search, filter)) {
            AABB box = entity.getBoundingBox().inflate(entity.getPickRadius());
            Optional<Vec3> clip = box.clip(from, to);
            if (box.contains(from)) {
                if (best >= 0.0) {
                    hitEntity = entity;
                    hitPoint = clip.orElse(from);
                    best = 0.0;
                }
            } else if (clip.isPresent()) {
                double distance = from.distanceToSqr(clip.get());
                if (distance < best || best == 0.0 && hitEntity == null) {
                    hitEntity = entity;
                    hitPoint = clip.get();
                    best = distance;
                }
            }
        }
        return hitEntity == null ? null : new EntityHitResult(hitEntity, hitPoint);
    }
}
