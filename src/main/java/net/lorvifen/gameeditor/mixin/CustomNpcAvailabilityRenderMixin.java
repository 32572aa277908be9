package net.lorvifen.gameeditor.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import net.lorvifen.gameeditor.api.CustomNpcVisibilityService;
import net.lorvifen.gameeditor.client.NpcRenderVisibilityClient;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LevelRenderer.class)
public abstract class CustomNpcAvailabilityRenderMixin {
    /**
     * Only living custom NPCs are filtered here; every other entity renders as usual.
     */
    @Inject(method = "renderEntity", at = @At("HEAD"), cancellable = true)
    private void lorvifen$skipUnavailableCustomNpc(
            Entity entity,
            double cameraX,
            double cameraY,
            double cameraZ,
            float tickDelta,
            PoseStack poseStack,
            MultiBufferSource buffers,
            CallbackInfo callback
    ) {
        if (!(entity instanceof LivingEntity living) || !CustomNpcVisibilityService.isCustomNpc(entity)) {
            return;
        }
        // With no local player the NPC is never skipped, so it still renders.
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null && !NpcRenderVisibilityClient.shouldRender(living, player)) {
            callback.cancel();
        }
    }
}
