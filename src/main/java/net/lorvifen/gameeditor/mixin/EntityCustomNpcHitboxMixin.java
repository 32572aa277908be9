/*
 * Lets a living entity's display hitbox replace its vanilla bounding box. Whenever the game builds
 * an entity's box, NpcDisplayHitbox.bounds is asked first, and the box it returns is used if there
 * is one.
 */
package net.lorvifen.gameeditor.mixin;

import net.lorvifen.gameeditor.hitbox.NpcDisplayHitbox;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Entity.class)
public abstract class EntityCustomNpcHitboxMixin {
    @Inject(method = "makeBoundingBox", at = @At("HEAD"), cancellable = true)
    private void lorvifenRpgMaker$makeDisplayHitbox(CallbackInfoReturnable<AABB> callback) {
        Object self = this;
        if (self instanceof LivingEntity living) {
            AABB custom = NpcDisplayHitbox.bounds(living);
            // Null means there is no custom hitbox, so the vanilla size-based box is built.
            if (custom != null) {
                callback.setReturnValue(custom);
            }
        }
    }
}
