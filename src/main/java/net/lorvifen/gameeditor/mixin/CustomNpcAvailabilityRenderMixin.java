/*
 * Hooks the client's per-entity render check so that custom NPCs the local player should not see
 * are culled before drawing. Non-living entities and ordinary mobs pass through untouched. For
 * custom NPCs the decision goes to NpcRenderVisibilityClient together with the current local
 * player.
 */
package net.lorvifen.gameeditor.mixin;

import net.lorvifen.gameeditor.api.CustomNpcVisibilityService;
import net.lorvifen.gameeditor.client.NpcRenderVisibilityClient;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(EntityRenderDispatcher.class)
public abstract class CustomNpcAvailabilityRenderMixin {
    @Inject(method = "shouldRender", at = @At("HEAD"), cancellable = true)
    private void lorvifen$skipUnavailableCustomNpc(
            Entity entity,
            Frustum frustum,
            double cameraX,
            double cameraY,
            double cameraZ,
            CallbackInfoReturnable<Boolean> callback
    ) {
        // Returning without setting a value lets the vanilla frustum and distance check decide.
        if (!(entity instanceof LivingEntity living) || !CustomNpcVisibilityService.isCustomNpc(entity)) {
            return;
        }
        LocalPlayer player = Minecraft.getInstance().player;
        // With no local player nothing is hidden, and the hook only ever forces false, so it can
        // hide an NPC but never force one to draw.
        if (player != null && !NpcRenderVisibilityClient.shouldRender(living, player)) {
            callback.setReturnValue(false);
        }
    }
}
